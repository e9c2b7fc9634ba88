/*
 * Loads one SMS service row, chosen by the request's "id" parameter, into public fields a page
 * reads: the row map, the path of its category, an HTML option list of every category, and its
 * list of parameter types. The constructor does all the work on one pooled connection, which the
 * finally block releases. GetPath walks up the category table and BuildGroupTreetHTML walks down
 * it, both on that same connection. If no row matches, a blank row with id and pid 0 and an empty
 * name is inserted, so the row-0 reads that follow still have a row. An exception stops the
 * filling, and the fields after that point keep their defaults.
 */
package dalnerio.sms.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class SMSConfigInfo
{
   private User   user;

   private HttpServletRequest request;
   
   public int groupID;
   public HashMap groupInfo; 
   public String groupPath;
   public String groupTreeHTML;
   /**
    * Holds one type token per SMS parameter, padded with "n" entries up to the row's paramcount.
    */
   public ArrayList smsParams=new ArrayList();
   
   public SMSConfigInfo( HttpServletRequest req )
   {
      request = req;
      user = User.getUserFromRequest(request);
      groupID=FF.GetIntFromRequest(request,"id",0);//需要编辑的短信  

      DBF dbf = DBF.getInstance();
      Connection con = null;
      try
      {
         con = dbf.getConnection();
         
         DataStore_2 ds = DataStoreFactory.newDataStore( con,  "select  *    from oa_sms_service    where  id="+String.valueOf(groupID) );
         ds.retrieve();
      
         if(ds.getRowCount()==0){
           ds.insertRow(0);
           ds.setValue(0,"id",0.0);
           ds.setValue(0,"pid",0.0);
           ds.setValue(0,"name","");
         }
         ArrayList ret=ds.getData();
         groupInfo=( HashMap )ret.get(0); 
         groupPath=GetPath(ds.getInt(0,"typeid"),con);
         groupTreeHTML=BuildGroupTreeHTML(ds.getInt(0,"typeid"),con);
         
         // paramtype is a space-separated list; for example "s  n" gives ["s","n"], because empty
         // tokens are skipped.
         String s=ds.getString(0,"paramtype");
         StringTokenizer stk = new StringTokenizer(s, " ");
         while (stk.hasMoreElements()) {
            String t = stk.nextToken().trim();
            if(t.equals("")) continue;
            smsParams.add(t);
         }
         //自动补齐参数个数
         for(int i=smsParams.size();i<ds.getInt(0,"paramcount");i++){
            smsParams.add("n");
         }
      }
      catch( Exception e )
      {
      }
      finally
      {
         dbf.ReleaseConnection( con );
      }
   }  
   
   
   /**
    * 功能：获取群发短信分组的树型路径，以'/'分隔
    * @return  树型路径
    */
   public static String GetPath(int id,Connection con){
      // Id 0 is the root and yields "/"; an id with no oa_smstype row yields an empty string.
      if(id==0) return "/";
      DataStore_2 ds = DataStoreFactory.newDataStore( con,  "select id, pid , name  from oa_smstype   where id="+String.valueOf(id));
      ds.retrieve();
      if(ds.getRowCount()==0){
        return "";
      }
      // Recurses through pid until it reaches a row whose pid is 0; for example id 5 (pid 2, name
      // B) under id 2 (pid 0, name A) gives "/A/B".
      if(ds.getInt(0,"pid")!=0)
        return GetPath(ds.getInt(0,"pid"),con)+'/'+ds.getString(0,"name");
      else
        return '/'+ds.getString(0,"name");
   }
   
   /**
    * 功能：获取群发短信分组的树型结构的HTML代码
    * @param exceptID   未使用
    */
   public static String BuildGroupTreeHTML(int exceptID,Connection con){
      // Adds a value-0 option first, then the whole tree from pid 0, with "&nbsp;" as the starting
      // indent.
      return "<option value=\"0\">无类别</option>\n"+BuildGroupTreetHTML(0,0,"&nbsp;",con);
   }
   
   /**
    * Emits one option for each child of pid, ordered by no, each followed depth-first by its own
    * subtree. preLine grows by one connector column per level: "│&nbsp;" under a sibling that is
    * not the last, blanks under the last one, so the descendants of a last child get no vertical
    * bar. level is only passed down.
    */
   public static String BuildGroupTreetHTML(int pid,int level,String preLine,Connection con){
      DataStore_2 ds = DataStoreFactory.newDataStore( con,  "select   id, name  from oa_smstype   where  pid="+String.valueOf(pid)+"" +
              " order by no  asc");
       ds.retrieve();
       StringBuffer html=new StringBuffer(1024);  
       int id;
       String line,subLine;
       int n=ds.getRowCount();
       for(int i=0;i<n;i++){
         id=ds.getInt(i,"id"); 
         line="├&nbsp;";
         subLine="│&nbsp;";
         if(i==n-1){
            line="└&nbsp;";
            subLine="&nbsp;&nbsp;";
         }
         html.append("<option value=\""+String.valueOf(id)+"\">"+preLine+line+ds.getString(i,"name")+"</option>\n"); 
         html.append(BuildGroupTreetHTML(id,level+1,preLine+subLine,con));
       
       }
       return html.toString();
   }

}
