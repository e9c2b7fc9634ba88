package dalnerio.flow.sollevex;
import sollevex.RPCParameter;
import sollevex.RemoteCaller;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.ColumnProperty;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;
import org.kxml.kdom.Element;
import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.RBAC.RBAC_cache;
import dalnerio.User;
import dalnerio.flow.applet.RBAC_Operation;
import dalnerio.flow.applet.UserInfo;
import dalnerio.formdesign.rpc.DBConfigAnalyse;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.ChineseComparator;
import dalnerio.util.DirCopyUtil;
import dalnerio.util.FF;

public  class  LoadFlowFormConfig  extends RemoteCaller{

    public static  DataStore_2 CreateSqlDataStore(Element   e ,String GUID, String HomeURL ,
                                                     User user , String templateid , int billType , int flowID , String action , String onCommissionURL){
        DataStore_2 ds=null;
        DBF dbf = DBF.getInstance();
        Connection   con=null;
        try{
            TimeMark tm = new TimeMark(true);
            int templateID = FF.String2Int(   templateid);
            Element sqle = e.getElement("sql");
            if (   sqle== null ) return null;
            String sql = sqle.getText();
            sql = sql.replaceAll("@guid@" ,GUID);
            sql = sql.replaceAll("@GUID@" ,GUID);
            String cons =  e.getAttributeValue("connection","default");
            tm.stamp("=====开始CreateSQLDataStore , cons="+cons);
            String dsn = e.getAttributeValue("name","");
            boolean autoTrim= e.getAttributeValue("autotrim",true);
            String pk = e.getAttributeValue("primarykey","").trim();
            String table = e.getAttributeValue("table","").trim();
            if(table.equals("")) table=dsn;

            con   = dbf.getConnection(cons);
            if (   con==null  ){
                return  null;
            }
            String sC = DBF.getConnectionDatabaseCharset(cons);
            String  tC = DBF.getConnectionClientCharset(cons);
            int timeout = DBF.getConnectMaximumActiveTime(cons);
            long l1 = System.currentTimeMillis();
            sql = FF.removeInvalidCharOfSQL(   sql);
            ds =DataStoreFactory.newDataStore( con, sql, sC, tC,timeout );

            ds.setDBPoolName(cons);

            ds.setAutoTrim(autoTrim);
            if (  ! pk.equals("")){
                ds.setUpdateProperty(table, pk,"*",pk);
            }
            tm.stamp(" sql  DataStore 创建成功："+sql);
            long l2 = System.currentTimeMillis() ;

            Element [] es = e.getElements("column");
            for (int ei=0;ei<es.length;ei++){
                Element ce = es[ei];
                String colname = ce.getAttributeValue("name","").toLowerCase().trim();
                String collabel = ce.getAttributeValue("label",colname).toLowerCase().trim();
                ColumnProperty CP=  ds.getColumnProperty(colname);
                if (   CP!= null){
                    CP.setColumnLabel(collabel);
                    CP.setProperty("usedAsGroupCol", ce.getAttributeValue("usedAsGroupCol", false));
                    CP.setProperty("usedAsAggregateCol", ce.getAttributeValue("usedAsAggregateCol", false));
                }
            }
            tm.stamp("开始创建计算列");
            createComputer(   ds,  e);


            String autoRetrieve =  e.getAttributeValue("autoretrieve", "false");
            if ( user!= null){
                RBAC_cache rbac = RBAC_cache.getInstance(con, user.getUnit());

                int resID = 0;
                 String unvisibleColumns ="";
                String editableColumns ="";
                String columnChecknullResName="";
                 if ( flowID >0){
                     String columnVisibleResName= RBAC_cache.buildTemplateResourceName(templateID,  billType , flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_VIEW ,  dsn,"all-columns",action);
                     resID = rbac.rbacResourceName2Id(con , columnVisibleResName);
                     unvisibleColumns = rbac.getRoleResourceConfig(0 , resID);

                     String columnEditableResName= RBAC_cache.buildTemplateResourceName(templateID,  billType , flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_EDIT ,  dsn,"all-columns",action);
                     resID = rbac.rbacResourceName2Id(con , columnEditableResName);
                     editableColumns = rbac.getRoleResourceConfig(0 , resID);
                }
                boolean isBill = (onCommissionURL.indexOf("bill_frame.jsp")>=0);
                 for (int i=0;i<ds.getColumnCount();i++){
                     ColumnProperty CP=  ds.getColumnProperty(i);
                     String colName = CP.getName();
                     if ( flowID ==0){
                         String resName = RBAC_cache.buildTemplateResourceName(templateID,  billType , flowID, RBAC_cache.RESOURCE_TYPE_COLUMN ,  dsn,colName,"view");
                          CP.setProperty( "column_visible",new Boolean(user.onCommission(resName,false,onCommissionURL,isBill?RBAC_Operation.$viewBill:0)));
                         resName = RBAC_cache.buildTemplateResourceName(templateID,  billType , flowID, RBAC_cache.RESOURCE_TYPE_COLUMN ,  dsn,colName,"edit");
                         CP.setProperty( "column_editable",new Boolean(user.onCommission(resName,false,onCommissionURL,isBill?RBAC_Operation.$editBill:0)));
                     }
                     else{
                          CP.setProperty( "column_visible", new Boolean(  unvisibleColumns.indexOf("," + colName +",")<0   ));
                          CP.setProperty( "column_editable", new Boolean(   editableColumns.indexOf("," + colName +",")>=0  ));
                      }
                 }
            }
            tm.stamp("开始检索数据");
            if (   autoRetrieve.equalsIgnoreCase("true")){
                ds.retrieve();
                tm.stamp( " 结果集是自动检索");
            }
            tm.stamp( " sql DataStore 结束　");
        }catch(Exception err){
            err.printStackTrace();
            FF.log(err.getMessage());
        } finally{
            dbf.ReleaseConnection(con);
        }
        if (   ds != null)
            ds.setRemoteFactoryURL(HomeURL);
        return ds;
    }

    public static void createComputer(DataStore_2 ds,  Element e){

         Element [] cs = e.getElements("computer");
         for (int ei=0;ei<cs.length;ei++){
             Element ce = cs[ei];
             String colname = ce.getAttributeValue("name","").toLowerCase().trim();
             String collabel = ce.getAttributeValue("label",colname).toLowerCase().trim();
             String expression = ce.getAttributeValue("expression","");
             String fillback = ce.getAttributeValue("fillback","").toLowerCase().trim();
             String aggregatetype = ce.getAttributeValue("aggregatetype","").toLowerCase().trim();
             //无聚合类型时建普通计算列，否则按 sum/max/min/avg 建聚合列
             if (   aggregatetype.equals("")  ){
                 ds.createComputer(   colname,expression);
            }
            if (   aggregatetype.equals("sum")  ){
                 ds.createAggregate(0,0, colname,expression);
            }
             if ( aggregatetype.equals("max")  ){
                 ds.createAggregate(6,0, colname,expression);
            }
             if ( aggregatetype.equals("min")  ){
                 ds.createAggregate(7,0, colname,expression);
            }
             if ( aggregatetype.equals("avg")  ){
                 ds.createAggregate(8,0, colname,expression);
            }
             ColumnProperty CP=  ds.getColumnProperty(colname);
             if (   CP!= null){
                 CP.setColumnLabel(collabel);
                 CP.setProperty("search", Boolean.FALSE);
                 CP.setProperty("modifylog", Boolean.FALSE);
                 CP.setFillBack(  fillback);
                 CP.setProperty("usedAsGroupCol", ce.getAttributeValue("usedAsGroupCol", false));
                CP.setProperty("usedAsAggregateCol", ce.getAttributeValue("usedAsAggregateCol", false));
            }
        }
     }
   
  
   
   

 public RPCParameter Save(RPCParameter param){
     RPCParameter   ret =new RPCParameter();
    HttpServletRequest  request = (HttpServletRequest) param.request();
     User user = User.getUserFromRequest(request);
     DBF dbf = DBF.getInstance();
     Connection con=null;
     try{
         con   = dbf.getConnection( );
         String templateid = param.get("templateid","");
         String ttype = param.get("ttype","");
         if (    ttype.equals("form")  ){
                DataStore_2 ds =   DataStoreFactory.newDataStore(   con,   "SELECT a.name as flowname , b.name as templatename , b.id FROM oa_workbook_template b left join oa_flow a  on ( a.ttype=2 and a.template_id =b.id  ) where b.id="+  FF.String2Int(templateid)  );
                ds.retrieve();
                StringBuffer sb = new StringBuffer(1024);
                if (   ds.getRowCount()>0)
                 {
                    sb.append(    templateid+"[" +ds.getString(0, "templatename")+"]用于");
                }
               for (int i=0;i<ds.getRowCount();i++){
                   sb.append( "[" +ds.getString(i,  "flowname") +"]") ;
                }
                FF.makeSignFile(getFlowFormRoot() +"/"+user.getUnit(),  sb.toString());

         }
                String path = getTemplatePath(user.getUnit(),templateid,ttype);
                if (   ttype.equals(MyFile.FORM  ) ){
                    backSomeOneFlowForm(path,user.getUnit(),templateid);
                }
                FF.SaveToFile(     path, "ui.xml" , ( String)param.get( "ui")  );
                FF.SaveToFile(   path   ,   "bind.xml"  , ( String)param.get("bind")  );
                FF.SaveToFile(    path   , "brick.xml"  , ( String)param.get("brick")  );
                FF.SaveToFile(    path   , "cellclick.xml"  , ( String)param.get("cellclick")  );
                FF.SaveToFile(    path   , "editstyle.xml"  , ( String)param.get("editstyle")  );
                final String final_path = path;
                final int   final_unit = user.getUnit();
                final  String  final_template = templateid;
                java.util.Timer  timer = new java.util.Timer( true);
                    timer.schedule(new java.util.TimerTask(){
                        public void run(){
                            DBConfigAnalyse.analyse(  final_path  ,  final_unit , final_template);
                        }
                        } ,1000);              //等待1秒钟之后才执行。
          ret.Success   =true;
      }
      catch(Exception e){
         ret.Success   =false;
         ret.ErrorText  = e.getMessage();
          return   ret;
      }
     finally{
         dbf.ReleaseConnection(   con);
     }
  return   ret;
 }


    
   
    public static void backSomeOneFlowForm(String fromPath, int unit , String templateid){
       String toPath = System_BaseInfo.GetFileRoot() +"/flowform_backup/flowform"+ System_BaseInfo.GetFlowFormSubPath()+"/"+unit +"/"+templateid+"/"+
               FF.Get_yyyyMMddHHmmss_noDotFormatedString( new Date());
        FF.MkDirs(toPath);
        try{
            DirCopyUtil .copy(new File(   Encoding.FileName4ReadWrite(fromPath)), new File(   Encoding.FileName4ReadWrite(toPath)));
        }catch(Exception e){
        }

    }

 public RPCParameter SaveDBConfig(RPCParameter param){
     RPCParameter   ret =new RPCParameter();
     HttpServletRequest  request = (HttpServletRequest) param.request();
     User user = User.getUserFromRequest(request);
    try{
        String templateid = param.get("templateid","");
         String ttype = param.get("ttype","form");
         String path = getTemplatePath(user.getUnit(),templateid,ttype);
         FF.SaveToFile(     path, "db.xml" , ( String)param.get( "db")  );
          ret.Success   =true;
      }
    catch(Exception e){
        ret.Success =false;
        ret.ErrorText  = e.getMessage();
      }
  return   ret;
 }

     public RPCParameter SaveScript(RPCParameter param){
     RPCParameter   ret =new RPCParameter();
     HttpServletRequest  request = (HttpServletRequest) param.request();
     User user = User.getUserFromRequest(request);
    try{
        String templateid = param.get("templateid","");
         String ttype = param.get("ttype","form");
         String path = getTemplatePath(user.getUnit(),templateid,ttype);
            FF.SaveToFile(     path, "script.js" , ( String)param.get( "script")  );
          ret.Success   =true;
      }
    catch(Exception e){
        ret.Success =false;
        ret.ErrorText  = e.getMessage();
      }
  return   ret;
 }

  public static String getDDLBsystemLevelPath(HttpServletRequest  request ){
      return FF.GetAppRootRealPath(request) +"/globaleditstyle/ddlb";
  }

  public static String getDDLBappLevelPath(HttpServletRequest   request   ){
      return getFlowFormRoot()+"/editstyle/ddlb";
  }

  public static String getDDLBunitLevelPath(HttpServletRequest  request, int unit){
      return getFlowFormRoot()+"/"+unit+"/editstyle/ddlb";
  }

  public static TreeMap getDDLBs( String path , TreeMap ddlbNames){
    File ff = new File(path);
    String [] files = ff.list();
    if (   files == null   )
        return ddlbNames;
    for (int i=0;i< files.length;i++){
        String s = files[i];
        s = Encoding.FileName4Show(s);
        if (   s.endsWith(".xml")    ){
            s = s.substring(0, s.length()-4);
            ddlbNames.put(s , Encoding.FileName4Show(path));
        }
    }
     return ddlbNames;
  }

  public RPCParameter LoadDBLBNameList(RPCParameter param){
     RPCParameter   ret =new RPCParameter();
      HttpServletRequest  request = (HttpServletRequest) param.request();
      User user = User.getUserFromRequest(request);
      String  filter = param.get("filter","");
      ret.Success=true;
      ret.put("ddlbnamelist" , LoadDBLBNameList(request,  filter,user.getUnit()));
      return   ret;
  }

  public static   String LoadDBLBNameList(     HttpServletRequest  request,  int unit){
      return LoadDBLBNameList(   request ,  "",unit);
  }
  public static   String LoadDBLBNameList(  HttpServletRequest  request, String filter,int unit){

    try{
        TreeMap   ddlbNames= new TreeMap(new ChineseComparator());         //排序
           String path = getDDLBsystemLevelPath(request);
            getDDLBs( path , ddlbNames);
            path = getDDLBappLevelPath(request);
            getDDLBs( path , ddlbNames);
            path = getDDLBunitLevelPath(request,  unit);
            getDDLBs( path , ddlbNames);
              StringBuffer sb = new StringBuffer(1024);
            if (   ddlbNames.size()==0)
                return "";
              for (Iterator it = ddlbNames.keySet().iterator(); it.hasNext();  ){
                 String s = (String)it.next();
                 if (    filter.length()>0 && s.indexOf(   filter)<0)
                     continue;
                sb.append("<option  value='"+s+"'>"+s+"</option>");
            }
          return  sb.toString();
    }catch (Exception e){  }
      return "";
  }

   public static String GetUserNameAndState(Connection con,String userids ){
        int n=0;
        StringTokenizer stk = new StringTokenizer(userids,",");
        StringBuffer sb = new StringBuffer(1024);
         while ( stk.hasMoreElements() ){
                String s = stk.nextToken().trim();
                if (   s.equals("")   )
                    continue;
                s+="; ";
                String [] ss = s.split(";");
                String info = ss[1].trim();
                if (! info.equals(""))  info= "<br>【" + info+"】";
                String t = ss[0];
                int userid   = new Double(ss[0]).intValue();
                if (   ! User.ExistsUser(con,  userid))
                    continue;
                n++;
                sb.append("<id"+n+">"+ userid +"</id"+n+">");
                sb.append("<name"+n+">"+User.UserID2FullName(userid)+info +"</name"+n+">");
                sb.append("<state"+n+">"+User.GetWorkState(   con,userid)+"</state"+n+">");
        }
     sb.append("<count>"+  n +"</count>");
    if (   n==0)
        return "";
      return sb.toString();
    }


     public RPCParameter GetUserNameAndState(RPCParameter param){
        RPCParameter   ret =new RPCParameter();
        HttpServletRequest  request = (HttpServletRequest) param.request();
        DBF dbf = DBF.getInstance();
        Connection   con=null;
        User user = User.getUserFromRequest(request);
        int unit = user.getUnit();
        try{
            con   = dbf.getConnection();
            String  userids = param.get("userids","");
            String s =GetUserNameAndState(  con ,userids );
            ret.put("ret",s);
            ret.Success=true;
         } catch(Exception e){
            ret.Success =false;
            FF.log(e.getMessage());
            ret.ErrorText  = e.getMessage();
            return   ret;
         } finally{
             dbf.ReleaseConnection(con);
         }
     return   ret;
    }
     
      public RPCParameter   GetUserInfo(RPCParameter param){
        RPCParameter   ret =new RPCParameter();
        HttpServletRequest  request = (HttpServletRequest) param.request();
        DBF dbf = DBF.getInstance();
        Connection   con=null;
        User user = User.getUserFromRequest(request);
        int unit = user.getUnit();
        try{
            con   = dbf.getConnection();
             ArrayList idlist  = (ArrayList)param.get(  "idlist");
             String ids="-1";
             for (int ii=0;ii<idlist.size();ii++){
                 Integer id  = (Integer) idlist.get(ii);
                 ids+="," +id.toString();
             }
             DataStore_2 ds = DataStoreFactory.newDataStore( con, "select id, name , showname , ssoname from news_user where id in ("+ ids  +") order by showname asc");
             ds.retrieve();
             ArrayList  uilist = new ArrayList();
             for (int i=0;i<ds.getRowCount();i++){
                   UserInfo ui = new UserInfo();
                   ui.id = ds.getInt(i,"id");
                   ui.name   = ds.getString(i,"name");
                   ui.showname = ds.getString(i ,"showname");
                   ui.ssoname = ds.getString(i ,"ssoname");
                   uilist.add(ui);
            }
             ret.put("list",uilist);
            ret.Success=true;
            return ret;
        } catch(Exception e){
            ret.Success =false;
            FF.log(e.getMessage());
            ret.ErrorText  = e.getMessage();
            return   ret;
         } finally{
             dbf.ReleaseConnection(con);
         }
    }

       public RPCParameter   getAlreadyPGList(RPCParameter param){
        RPCParameter   ret =new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection   con=null;
        try{
            String processGuid  = param.get(  "ProcessGUID","");
            String table =  param.get("table","");
            String col =  param.get("col","");
            if (   !isSqlIdentifier(table, true) || !isSqlIdentifier(col, false) ){
                throw new IllegalArgumentException("invalid table or column name");
            }
               con   = dbf.getConnection();

                DataStore_2 ds = DataStoreFactory.newDataStore( con, "select  distinct  "+  col+"  from  "+ table +
                    " ,  oa_mywork    "+
                    " where  oa_mywork.state=0 and  oa_mywork.guid= "+table+".gguid  and "+
                    " oa_mywork.flowid = ( select flowid from oa_mywork_process where guid='" + processGuid.replace("'", "''") +"' ) "+
                    " " );
                 ds.retrieve();
                 ArrayList idlist = new ArrayList();
                 for (int i=0;i<ds.getRowCount();i++){
                    int hcfzrid  = ds.getInt(i,col);
                     idlist.add(new Integer(hcfzrid));
                }
                 ret.put("list",idlist);
                 ret.Success=true;
                 return ret;
            } catch(Exception e){
                 ret.Success =false;
                 FF.log(e.getMessage());
                ret.ErrorText  = e.getMessage();
                return   ret;
            } finally{
                dbf.ReleaseConnection(con);
            }
          
    }

    private static boolean isSqlIdentifier(String name, boolean allowDot){
        if (   name == null || name.length()==0 ) return false;
        for (int i=0;i<name.length();i++){
            char c = name.charAt(i);
            if (   Character.isLetterOrDigit(c) || c=='_' || c=='$' ) continue;
            if (   allowDot && c=='.' && i>0 && i<name.length()-1 && name.charAt(i-1)!='.' ) continue;
            return false;
        }
        return true;
    }

}
