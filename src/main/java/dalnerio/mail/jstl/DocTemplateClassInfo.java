/*
 * Loads one template class for editing and supplies shared helpers for class paths and indented
 * option lists. The constructor resolves the owner and reads the class row, or a blank
 * placeholder. It then fills groupPath and an option list that leaves the class itself out.
 * GetPath and the option builders are static and work on the caller's connection, so other pages
 * reuse them.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class DocTemplateClassInfo
{
 private User user;
 private HttpServletRequest request;

 public int groupID;
 public String groupPath;
 public HashMap groupInfo;
 public String groupTreeHTML;
 public boolean isPublicClass;
 public String ownerID;

 public DocTemplateClassInfo(HttpServletRequest req,boolean  isPublic)
 {
  request = req;

  isPublicClass=isPublic;

  user = User.getUserFromRequest(req);
  // Only a role-1 user asking for a public class works as owner 0. Everyone else works on their
  // own classes, even when a public class is requested.
  if(isPublicClass)
  {
   ownerID="0";
   if(user.getRole()!=1)//不是管理人员
    ownerID=String.valueOf(user.getId());
  }
  else
   ownerID=String.valueOf(user.getId());



  groupID = FF.GetIntFromRequest(req , "id" , 0);

  DBF dbf = DBF.getInstance();
  Connection con = null;

  try
  {
   con = dbf.getConnection();

   DataStore_2 ds = DataStoreFactory.newDataStore(con, "select *  from oa_document_class  where    id=" + String.valueOf(this.groupID) + "  and userid="+ownerID);
   ds.retrieve();

   //新增分类
   if (ds.getRowCount() == 0)
   {
    // A missing class yields a placeholder with id, pid and userid 0 and an empty name, which
    // stands for a new top-level class.
    ds.insertRow(0);

    ds.setValue(0 , "id" , (double)0);
    ds.setValue(0 , "pid"    , (double)0);
    ds.setValue(0 , "userid" , (double)0);
    ds.setValue(0 , "name" , "");
   }

   ArrayList ret = ds.getData();
   this.groupInfo = (HashMap) ret.get(0);

   this.groupPath = this.GetPath(groupID , con);

   // Passing the current id as the one to exclude drops that class and its whole subtree, because
   // children are only reached through their parent.
   this.groupTreeHTML = BuildGroupTreeHTML(this.groupID,con,ownerID);

  }
  catch (Exception e)
  {
  }
  finally
  {
   dbf.ReleaseConnection(con);
  }

 }

 /**
  * Builds the slash path by recursing up the pid chain. Example: class 7 named B with pid 3, and
  * class 3 named A with pid 0, give /A/B. Id 0 gives /. A missing id gives an empty string, so a
  * missing ancestor yields a path that starts at the first class found, such as /B.
  */
 public static String GetPath(int id , Connection con)
 {
  if(id==0)return "/";

  DataStore_2 ds = DataStoreFactory.newDataStore(con , "select id, pid , name  from oa_document_class   where id=" + String.valueOf(id));
  ds.retrieve();

  if(ds.getRowCount()==0)return"";

  if(ds.getInt(0,"pid")!=0)
  {
   return GetPath(ds.getInt(0,"pid"),con)+"/"+ds.getString(0,"name");
  }
  else
  {
   return"/"+ds.getString(0,"name");
  }

 }

 public static String BuildGroupTreeHTML(int exceptID , Connection con,String OwnerID)
 {
  // The fixed top option has value 0, so choosing it means no parent class.
  return "<option value=\"0\">顶级分类</option>\n" + BuildGroupTreetHTML(0 , 0 , "&nbsp;"  ,exceptID,con,OwnerID);
 }

 /**
  * Each level's prefix grows by one column: a bar under a child that has later siblings, and blank
  * space under the last child. Example: A with child C, followed by B, gives &nbsp;├&nbsp;A, then
  * &nbsp;│&nbsp;└&nbsp;C, then &nbsp;└&nbsp;B.
  */
 public static String BuildGroupTreetHTML(int pid , int level , String preLine , int exceptID,Connection con,String OwnerID)
 {
  DataStore_2 ds = DataStoreFactory.newDataStore(con , "select   id, name  from oa_document_class   where   userid=" + OwnerID   +"  and  id<>"+String.valueOf(exceptID)+"   and pid=" + String.valueOf(pid) + " order by no  asc");
  ds.retrieve();

  StringBuffer html = new StringBuffer(1024);

  int n = ds.getRowCount();

  for(int i=0; i<n; i++)
  {
   int id = ds.getInt(i,"id");

   String line    = "├&nbsp;";
   String subLine = "│&nbsp;";

   if(i==n-1)
   {
    line = "└&nbsp;";
    subLine = "&nbsp;&nbsp;";
   }

   html.append("<option value=\""+String.valueOf(id)+"\">"+preLine+line+htmlEncode(ds.getString(i,"name"))+"</option>\n");

   html.append(BuildGroupTreetHTML(id , level+1 , preLine+subLine ,exceptID,con,OwnerID));
  }

  return html.toString();
 }

 private static String htmlEncode(String s)
 {
  // A null name becomes the text null through String.valueOf.
  String v = String.valueOf(s);
  StringBuffer sb = new StringBuffer(v.length() + 16);
  for (int i = 0; i < v.length(); i++)
  {
   char c = v.charAt(i);
   switch (c)
   {
    case '&': sb.append("&amp;"); break;
    case '<': sb.append("&lt;"); break;
    case '>': sb.append("&gt;"); break;
    case '"': sb.append("&quot;"); break;
    case '\'': sb.append("&#39;"); break;
    default: sb.append(c);
   }
  }
  return sb.toString();
 }


}
