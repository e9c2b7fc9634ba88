/*
 * Generates dTree JavaScript for a template picker whose leaves call SelectTemplate or
 * SelectWorkBookTemplate on the parent window. Request flags choose between the workbook class
 * tree and the document class tree. For the document tree they also set which owner's classes
 * appear, which forwhat value templates must have, and whether the top level is narrowed to one
 * public class. Each class node is written first, then its subclasses, then its templates, so
 * within a parent the subclasses come before the template leaves.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.rpc.Admin_System_template_class;
import dalnerio.util.FF;

public class DocTemplateHelp
{
 private User user;
 private HttpServletRequest request;

 public String TreeHTML;


 int rootLimit=0;
 int forwhat=2;


 public DocTemplateHelp(HttpServletRequest req)
 {
  request = req;

  user = User.getUserFromRequest(req);

   // sys defaults to 1, so without the flag the tree shows the public classes of owner 0.
   boolean sys = FF.GetIntFromRequest(req ,"sys", 1) == 1 ;//是否管理员系统时候：显示系统的模板

   boolean workbook = FF.GetIntFromRequest(req ,"workbook", 0) == 1 ;
  
  // Templates in the document tree must match this forwhat. It defaults to 2.
  forwhat        = FF.GetIntFromRequest(req ,"forwhat",2) ;
  
  


  DBF dbf = DBF.getInstance();
  Connection con = null;

  try
  {
   con = dbf.getConnection();
   
   if(workbook)
     this.TreeHTML=BuildWorkBookTreeHTML(con);
   else
   {
    
    // In noflow mode the public class with the fixed name is looked up and created on first use,
    // and its id then becomes rootLimit.
    if(FF.GetStringFromRequest(req,"root","").equals("noflow"))
    {
     //显示无流程目录
     String name="无固定流程工作流模板";
     DataStore_2 ds  = DataStoreFactory.newDataStore(con,"select id from oa_document_class  where  userid=0  and   name='"+name+"'");
     ds.retrieve(); 
     if(ds.getRowCount()==0)
     {
      Admin_System_template_class.AddSubGroup(con , "0" , name , "public" , user);
      // The second retrieve picks up the class just created. If it still finds none, rootLimit
      // stays 0 and the full tree is shown.
      ds.retrieve();
     }
      if(ds.getRowCount()>0)
       rootLimit=ds.getInt(0,"id");
    }
    
     TreeHTML = this.BuildTreeHTML(con, sys ? 0 : user.getId() );
   }
  
  }
  catch (Exception e)
  {
  }
  finally
  {
   dbf.ReleaseConnection(con);
  }
 }

 private String BuildTreeHTML(Connection con , int OwnerID)
 {
  StringBuffer html = new StringBuffer(1024);

  html.append("d = new dTree('d','tree/');\n");
  html.append("d.add('root',-1,'根目录','','','' );\n");
  
  this.BuildTreeHTML(html , 0 , "root" , con , OwnerID);

  html.append("document.write(d);\n");
  
  return html.toString();
 }

 public void BuildTreeHTML(StringBuffer html ,  int pid , String pnode , Connection con , int OwnerID)
 {
  String sql = "select * from oa_document_class  where userid=" + String.valueOf(OwnerID) + "  and  pid=" + String.valueOf(pid) + "  order by no";

  DataStore_2 ds = DataStoreFactory.newDataStore(con , sql);
  
  // Only the top level is narrowed to the one class. The deeper levels under it load all their
  // children.
  if(pid==0&&this.rootLimit!=0) //模板树 只显示一个 pid= 0 的子树
   ds.retrieve(" id= "+rootLimit);
  else
   ds.retrieve();
  
  for(int i=0;i<ds.getRowCount();i++)
  {
   int id = ds.getInt(i,"id");

   String node = "item_" + String.valueOf(id);
    html.append("d.add('"+node+"','"+pnode+"','"+FF.Escape(ds.getString(i , "name"))+"','','','' )     ;\n");
    this.BuildTreeHTML(html,id,node,con,OwnerID);     //循环遍历

    AddDoc(html,id,node,con,OwnerID);//增加具体模板
   
   
  }
 }

 private void AddDoc(StringBuffer html,int classid,String pnode,Connection con , int OwnerID)
 {
  String sql = "select  id , name  from oa_document_template  where class_id=" + String.valueOf(classid);

   DataStore_2 ds = DataStoreFactory.newDataStore(con , sql);
   
   // The forwhat condition is passed to retrieve, so the SQL itself returns every template of the
   // class.
   ds.retrieve(" forwhat="+forwhat);

   for(int i=0 ; i<ds.getRowCount(); i++)
   {
     int    id      = ds.getInt(i,"id");
     String node    = "doc_"+String.valueOf(id);

     // The label is an HTML span inside a single-quoted JavaScript string, so the quotes around
     // the onclick argument are written as \' in the output. The escaped name is used both as the
     // argument and as the visible text.
     html.append("d.add('"+node+"','"+pnode+"','"+
       "<span class=asbutton onclick=\"parent.SelectTemplate("+id+" , \\'"+ FF.Escape(ds.getString(i , "name"))+"\\');\">"+FF.Escape(ds.getString(i , "name"))+"</span>"
       +"','','','' )     ;\n");
    
   }
  
  
 }

 private String BuildWorkBookTreeHTML(Connection con)
 {
  StringBuffer html = new StringBuffer(1024);

  html.append("d = new dTree('d','tree/');\n");
  html.append("d.add('root',-1,'根目录','','','' );\n");
  
  this.BuildWorkBookTreeHTML(html , 0 , "root" , con);

  html.append("document.write(d);\n");
  
  return html.toString();
 }

 public void BuildWorkBookTreeHTML(StringBuffer html ,  int pid , String pnode , Connection con)
 {
  // Workbook classes have no owner filter. The current user's unit is passed to retrieve, and each
  // class's templates are added without a forwhat filter.
  String sql = "select * from oa_workbook_class  where   pid=" + String.valueOf(pid) + "  order by no";

  DataStore_2 ds = DataStoreFactory.newDataStore(con , sql);
  ds.retrieve("unit=" + user.getUnit());

  for(int i=0;i<ds.getRowCount();i++)
  {
   int id = ds.getInt(i,"id");

   String node = "item_" + String.valueOf(id);
    html.append("d.add('"+node+"','"+pnode+"','"+FF.Escape(ds.getString(i , "name"))+"','','','' )     ;\n");
    this.BuildWorkBookTreeHTML(html,id,node,con);     //循环遍历

    AddWorkBookDoc(html,id,node,con);//增加具体模板
   
   
  }
 }

 private void AddWorkBookDoc(StringBuffer html,int classid,String pnode,Connection con)
 {
  String sql = "select  id , name  from oa_workbook_template  where class_id=" + String.valueOf(classid);

   DataStore_2 ds = DataStoreFactory.newDataStore(con , sql);
   
   ds.retrieve();

   for(int i=0 ; i<ds.getRowCount(); i++)
   {
     int    id      = ds.getInt(i,"id");
     String node    = "doc_"+String.valueOf(id);

     html.append("d.add('"+node+"','"+pnode+"','"+
       "<span class=asbutton onclick=\"parent.SelectWorkBookTemplate("+id+" , \\'"+ FF.Escape(ds.getString(i , "name"))+"\\');\">"+
       FF.Escape(ds.getString(i , "name"))+"</span>"
       +"','','','' )     ;\n");
    
   }
  
 }

}
