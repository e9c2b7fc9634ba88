package dalnerio.flow.sollevex;

import System.WiseScript;
import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import flow.ZDataParser;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import org.kxml.io.XmlWriter;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.jsprpc.MyFlowManage;
import dalnerio.util.FF;

public class LoadFlowFormConfig extends RemoteCaller {
    
    public static void TruncateTable(Connection con,String table,String logFile)
    {
        DBF dbf=DBF.getInstance();
        String dbTable=table;
        dbf.commit(con);
        dbf.setAutoCommit(con, true);//关闭事务模式    
        try 
        {
            appendLog(logFile," 数据清除："+table,null,null);
           FF.SafeExecute(con, "truncate table  "+table);
        }
        catch (Exception e) 
        {
            appendLog(logFile," 数据清除："+table+"发生异常：",null,null);
            appendLog(logFile,e.getMessage(),null,null);
         }
    }
    
    
    public RPCParameter getUnitProperty(RPCParameter param)
    {
       RPCParameter ret=new RPCParameter();
       DBF dbf=DBF.getInstance();
       Connection con=null;
       try{
       int unit =param.get("unit",0);
       String name =param.get("property","");   
       con=dbf.getConnection();
       DataStore_2 ds=DataStoreFactory.newDataStore(con,"select value from oa_unit_property where unit="+unit+" and name='"+name.replace("'","''")+"'");
       ds.retrieve();
       if(ds.getRowCount()>0)
       {
           ret.put("value",ds.getString(0,"value"));
       }
       ret.Success=true; 
       return ret;
       }catch(Exception e)
       {
           ret.Success=false;
           ret.ErrorText=e.getMessage();
           return ret;
       } 
       finally
       {
            dbf.ReleaseConnection(con);
       }
       
    }
    
    public static  RPCParameter CreateWork(HttpServletRequest request,RPCParameter param,Connection con)
    {
       RPCParameter ret=new RPCParameter();
       try{
            String id="0";
            String noflow="0";
            String flowid=param.get("flowid","");
            String templateid=param.get("templateid","");
            int owner=param.get("owner",-1);
            if(owner<=0)
            {
                throw new Exception("非法的工作起草人。");
            }
            String subject=param.get("subject","");
            String querymobile=param.get("querymobile","");
            String guid=param.get("guid","");
            String level=param.get("level","0");
            String rq=param.get("rq",FF.GetChineseFormatedDate(new Date()));
            String data=param.get("data","");
            String thirdData=param.get("thirddata","");
            String firstStepThirdData=param.get("firststepthirddata","");
            int pworkid=param.get("pworkid",0);
            
            if(ObjectTool.ChangeType(rq, "java.util.Date")==null)
            {
                rq=FF.Get_yyyyMMdd_Date(new Date());
            }
           String s=MyFlowManage.Edit(request, con, owner, id, flowid, templateid, "", subject, noflow, querymobile, guid, level, rq, data, thirdData, firstStepThirdData,pworkid);
           ZDataParser zdp=new ZDataParser(s);
           if(!zdp.get("ok","true").equalsIgnoreCase("true"))
           {
               throw new Exception(zdp.get("error",""));
           }
           ret.put("id",zdp.get("id",0));
           ret.Success=true;
            
       }catch(Exception e)
       {
           ret.Success=false;
           FF.log(e.getMessage());
           ret.ErrorText=e.getMessage();
       }
       return ret;
    }
    
    public RPCParameter SavePrintConfig(RPCParameter param)
    {
       RPCParameter ret=new RPCParameter();
       DBF dbf=DBF.getInstance();
       Connection con=null;
       try{
           String guid=param.get("guid","");
           String hostName=param.get("hostName","");
           String printScale=param.get("printscale","");
          String templateid= param.get("templateid","0");
          String set=param.get("set","");
          String device=param.get("servicename","");
          con=dbf.getConnection();
          DataStore_2 ds= DataStoreFactory.newDataStore(con,"select * from oa_template_printsetting");
          ds.setUpdateProperty("oa_template_printsetting","id","*|~id","id");
          ds.retrieve("templateid="+templateid+" and sheetguid='"+guid.replace("'","''")+"'");
                  if(ds.getRowCount()==0)
                   {
                       ds.insertRow(0);
                   }
                   ds.setValue(0,"templateid",templateid);
                   ds.setValue(0,"hostname",hostName);
                   ds.setValue(0,"sheetguid",guid);
                   ds.setValue(0,"paper",set);
                   ds.setValue(0,"printdevice",device);
                   ds.setValue(0,"printscale",printScale);
                   ds.setValue(0,"userid",User.getUserFromRequest((HttpServletRequest)param.request()).getId());
                   ds.setValue(0,"setdate",new Date());
                   if(!ds.update(true))
                   {
                       throw new Exception(ds.getError().getMessage());
                   }
          WiseScript.SetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+hostName+"\\paper",  set);
          WiseScript.SetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+hostName+"\\service",  device);
          WiseScript.SetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+hostName+"\\printscale",  printScale);
           ret.Success=true; 
           return ret;
       }catch(Exception e)
       {
           ret.Success=false;
           ret.ErrorText=e.getMessage();
           return ret;
       } 
       finally
       {
            dbf.ReleaseConnection(con);
       }
       
    }
    public RPCParameter LoadPrintConfig(RPCParameter param)
    {
       RPCParameter ret=new RPCParameter();
       DBF dbf=DBF.getInstance();
       Connection con=null;
       try{
           String guid=param.get("guid","");
           String host=param.get("host","");
           String hostName=param.get("hostName","");
           con=dbf.getConnection();
           String set= WiseScript.GetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+hostName+"\\paper");
           if(set.equals(""))
           {
            set= WiseScript.GetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\paper");
           }
           String device= WiseScript.GetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+hostName+"\\service");
           ret.put("set",set);
           ret.put("servicename",device);
           ret.Success=true; 
           return ret;
       }catch(Exception e)
       {
           ret.Success=false;
           ret.ErrorText=e.getMessage();
           return ret;
       } 
       finally
       {
            dbf.ReleaseConnection(con);
       }
       
    }
    public RPCParameter LoadPrintScale(RPCParameter param)
    {
       RPCParameter ret=new RPCParameter();
       DBF dbf=DBF.getInstance();
       Connection con=null;
       try{
           int sheetCount=param.get("count",1);
           String host=param.get("host","");
           String hostName=param.get("hostName","");
           con=dbf.getConnection();
           for(int i=0;i<sheetCount;i++)
           {
            String guid=param.get("guid"+i,"");
            String printScale=WiseScript.GetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+hostName+"\\printscale");
           if(printScale.equals(""))
           {
               printScale=WiseScript.GetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+host+"\\printscale");
           }
           if(printScale.equals(""))
           {
               printScale=WiseScript.GetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\printscale");
           }
            ret.put(guid,printScale);
           }
           ret.Success=true;
           return ret;
       }catch(Exception e)
       {
           ret.Success=false;
           ret.ErrorText=e.getMessage();
           return ret;
       } 
       finally
       {
            dbf.ReleaseConnection(con);
       }
       
    }
    
    public  RPCParameter getProcessOwnerId(RPCParameter param)
    {
       RPCParameter ret=new RPCParameter(); 
       DBF dbf=DBF.getInstance();
       Connection conn=null;
        try
        {
           String workGuid=param.get("workguid","");
           String nodeGuid=param.get("nodeguid","");
           conn=dbf.getConnection();
          
            String sql=  new StringBuilder( "select owner_id  from  oa_mywork_process where nodeguid='")
            .append(nodeGuid.replace("'","''")).append("' and  ")
            .append("  workid = ( select id from oa_mywork where guid='").append(workGuid.replace("'","''")).append("'  )  order by oa_mywork_process.commitdate desc ").toString(); ;
            DataStore_2 ds=DataStoreFactory.newDataStore(conn,  sql);
            ds.retrieve();
            if (ds.getRowCount() <= 0)
            {
                throw new Exception("无法取得");
            } 
            ret.Success=true;
            ret.put("ownerid",ds.getInt(0, "owner_id"));
        }catch(Exception e)
        {
           ret.Success=false;
           ret.ErrorText=e.getMessage();
        }
        finally
        {
            dbf.ReleaseConnection(conn);
        }
        return ret;
    }


    /**
     *  建新表
    传入参数
            1. table       (表名)
            2. multirow    (单行或者多行，默认为false : 单行表)
            3. master      （主表或者子表， 默认为 false : 子表）
            4. defaultrowcount(缺省的行数, 默认为1)
            4. connection  (连接名, 默认为 default)
            5. comment     (描述)
            6. autoTrim    (缺省为true)
            7. templateid :模板id
     */

    public RPCParameter newTable(RPCParameter param)
    {
         HttpServletRequest request = (HttpServletRequest)param.request();
         boolean isMultiRow=param.get("multirow",false);
         RPCParameter ret=$newTable(param,request);
         
         String HomeURL = param.get("homeurl", "");
         Element datasourceE=(Element)ret.get("datasourceElement");
         String table=param.get("table","");
         ret.put(table,CreateTableDataStore(datasourceE,"","new","",isMultiRow,0,HomeURL,null,"",0,0,"",""));
         return ret;
    }
    
    public static RPCParameter $newTable(RPCParameter param , HttpServletRequest request)
    {
       RPCParameter ret=new RPCParameter();
       DBF dbf=DBF.getInstance();
       Connection con=null;
      User user=User.getUserFromRequest(request);
       try
       {
          con=dbf.getConnection();
          String table=param.get("table","");
          boolean isMaster = param.get("master",false);
          boolean isMultiRow=param.get("multirow",false);
          String comment= param.get("comment","主表");
          String connection=param.get("connection","default");
          int defaultrowcount=param.get("defaultrowcount",1);
          boolean autoTrim = param.get("autotrim",true);
          String templateid=param.get("templateid","");
          String ttype=param.get("ttype","form");
          if(!isPlainPathName(templateid) || !isPlainPathName(ttype))
          {
              throw new Exception("非法的模板参数。");
          }
          String path=getTemplatePath(user.getUnit(), templateid, ttype);
          byte[] db=FF.readBytesFromFile(path+"/db.xml");
          Document document = new Document();
          Element root =null;
          boolean tableExistsInDB=false;
          boolean newdbfile=false;
          try{
                KXML xml = KXML.newInstance(db);
                document.parse(xml);
                root =document.getRootElement();
                Element[] dsc = root.getElements("datasource");
                for (int di= 0; di<dsc.length; di++)
                {
                       Element e=dsc[di];
                       String dsname=e.getAttributeValue("name","");
                       if(dsname.equals(table))
                       {
                           tableExistsInDB=true;
                           break;
                       }
                }
            } catch(Exception e)
            {
                root=new Element();
                root.setName("workbook");
                document.addChild(4,root);
                newdbfile=true;
            }
            if(tableExistsInDB)
            {
                throw new Exception("已经存在名为"+table+"的数据源，请重新命名");
            }
            else
            {
                Element datasourceE =new Element();
                datasourceE.setName("datasource");
                datasourceE.setValue("name", table);
                datasourceE.setValue("comment", comment);
                datasourceE.setValue("autotrim", autoTrim ? "true" : "false");
                datasourceE.setValue("connection",  connection);
                datasourceE.setValue("type",  "table");
                datasourceE.setValue("updatable",  "true");
                datasourceE.setValue("rowcount",  isMultiRow ? "multi" : "single");
                datasourceE.setValue("type",  "table");
                datasourceE.setValue("defaultrowcount",  String.valueOf(defaultrowcount));
                root.addChild(4,datasourceE);
                
                Element tableE =new Element();
                tableE.setName("table");
                tableE.setValue("name", table);
                tableE.setValue("comment", comment);
                tableE.setValue("updatable", "true");
                tableE.setValue("primarykey", "id");
                tableE.setValue("\tupdatablecolumns", "*");
                tableE.setValue("whereclause", "id");
                tableE.setValue("master", isMaster?"true":"false");
                tableE.setValue("orderby", "inner_xh asc");
                datasourceE.addChild(4,tableE);
                
                Element colE =new Element();
                colE.setName("column");
                colE.setValue("name", "id");
                colE.setValue("type", "varchar(40)");
                colE.setValue("label", "主键");
                colE.setValue("defaultvalue", "=randomGuid()");
                colE.setValue("search", "false");
                colE.setValue("modifylog", "false");
                colE.setValue("reserved", "true");
                tableE.addChild(4,colE);
                
                colE =new Element();
                colE.setName("column");
                colE.setValue("name", "gguid");
                colE.setValue("type", "varchar(40)");
                colE.setValue("label", "对应工作记录的标识");
                colE.setValue("search", "false");
                colE.setValue("modifylog", "false");
                colE.setValue("reserved", "true");
                tableE.addChild(4,colE);
                
                colE =new Element();
                colE.setName("column");
                colE.setValue("name", "wise_parent_id");
                colE.setValue("type", "varchar(40)");
                colE.setValue("label", "对应上级表的id(如果有上级表的话)");
                colE.setValue("search", "false");
                colE.setValue("modifylog", "false");
                colE.setValue("reserved", "true");
                tableE.addChild(4,colE);
                
                colE =new Element();
                colE.setName("column");
                colE.setValue("name", "wiseoalastmodifydate");
                colE.setValue("type", "datetime");
                colE.setValue("label", "用于保存本行数据最后修改时间(内部使用)");
                colE.setValue("search", "false");
                colE.setValue("modifylog", "false");
                colE.setValue("reserved", "true");
                tableE.addChild(4,colE);
                
                
                colE =new Element();
                colE.setName("column");
                colE.setValue("name", "inner_xh");
                colE.setValue("type", "int");
                colE.setValue("label", "用于保持记录顺序(内部使用)");
                colE.setValue("search", "false");
                colE.setValue("modifylog", "false");
                colE.setValue("reserved", "true");
                tableE.addChild(4,colE);
                
                colE =new Element();
                colE.setName("computer");
                colE.setValue("name", "inner_c_xh");
                colE.setValue("label", "自动生成序号(内部使用)");
                colE.setValue("expression", " thisrow()+1");
                colE.setValue("fillback", "inner_xh");
                colE.setValue("reserved", "true");
                tableE.addChild(4,colE);
                
                
                StringWriter sw=new StringWriter();
                XmlWriter xw=new XmlWriter(sw);
                if(newdbfile)
                {
                    xw.writeLegacy(32,"xml version=\"1.0\" encoding=\"UTF-8\"");
                }
                document.write(xw);
                backSomeOneFlowForm(path, user.getUnit(), templateid);
                FF.DeleteFile(path+"/db.xml");
                FileOutputStream fos=new FileOutputStream(new File(path+"/db.xml"));
                fos.write(sw.toString().getBytes("UTF-8"));
                fos.flush();
                fos.close();
                ret.put("datasourceElement",datasourceE);
                ret.Success=true;
            }

       }catch(Exception e)
       {
           ret.Success=false;
           ret.ErrorText=e.getMessage();
       }
       finally
       {
            dbf.ReleaseConnection(con);
       }
       return ret;
    }
    private static boolean isPlainPathName(String name)
    {
        return name.indexOf('/')<0 && name.indexOf('\\')<0 && name.indexOf("..")<0 && name.indexOf('\0')<0;
    }
    /**
     * 新建一列
     */
    public RPCParameter newColumn(RPCParameter param)
    {
         HttpServletRequest request = (HttpServletRequest)param.request();
         return newColumn(param, request);
   }

}
