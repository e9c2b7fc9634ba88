/*
 * Generates dTree JavaScript that shows the class tree of document templates. The tree belongs
 * either to the current user or, for an administrator in system mode, to the public owner 0. The
 * constructor picks the owner and the link base. BuildTreeHTML then writes a root node and walks
 * oa_document_class depth first from pid 0, and each node links to the link base with its class
 * id. The script ends with document.write(d), so it has to be emitted where a script runs.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/**显示模板树
 *
 *
 */
public class DocTemplateClass
{
 private User user;
 private HttpServletRequest request;

 private String userGroupHTML = "";
 private String iframeSrc;

 public String TreeHTML;

 private int OwnerID;

 public boolean IsSystemTemplate = false;

 int root=0;

 public DocTemplateClass(HttpServletRequest req , boolean isSystem,String url)
 {
  request = req;
  user = User.getUserFromRequest(req);

  // Example: url list.jsp gives links such as list.jsp?owner=private&id=5.
  iframeSrc=url+"?owner=private";
  OwnerID = user.getId();

  // System mode takes effect only when the user's role is 1. Otherwise the tree falls back to the
  // user's own classes.
  if(isSystem&&user.getRole()==1)
  {
   iframeSrc = url+"?owner=public";
   OwnerID = 0;
   IsSystemTemplate = true;
  }


  DBF dbf = DBF.getInstance();
  Connection con = null;

  try
  {
   con = dbf.getConnection();

   this.TreeHTML   = this.BuildTreeHTML(con);

  }
  catch (Exception e)
  {
  }
  finally
  {
   dbf.ReleaseConnection(con);
  }

 }

 private String BuildTreeHTML(Connection con)
 {
  StringBuffer html = new StringBuffer(1024);

  html.append("d = new dTree('d','tree/');\n");
  html.append("d.add('root',-1,'根目录','"+iframeSrc+"&id=0','','system_template' );\n");

  this.BuildTreeHTML(html , root , "root" , con);

  html.append("document.write(d);\n");

  return html.toString();
 }

 /**
  * Each class row becomes node item_<id> under pnode and is followed at once by its own subtree,
  * so a child always comes after its parent. The pid links must form a tree, because the recursion
  * stops only at classes that have no children.
  */
 public void BuildTreeHTML(StringBuffer html ,  int pid , String pnode , Connection con)
 {
  String sql = "select * from oa_document_class  where userid=" + String.valueOf(OwnerID)  + "  and  pid=" + String.valueOf(pid) + "  order by no";
  FF.log(sql);
  DataStore_2 ds = DataStoreFactory.newDataStore(con , sql);
  // The current user's unit is passed to retrieve as a condition, on top of the owner and parent
  // filter in the SQL.
  ds.retrieve("unit=" + user.getUnit());


  for(int i=0;i<ds.getRowCount();i++)
  {
   int id = ds.getInt(i,"id");
   
   
   String node = "item_" + String.valueOf(id);   
    html.append("d.add('"+node+"','"+pnode+"','"+FF.Escape(ds.getString(i , "name"))+"','"+iframeSrc+"&id="+String.valueOf(id)+"','','system_template' )     ;\n");
    this.BuildTreeHTML(html,id,node,con);     //循环遍历
   
   
  }
 }

 /**
  * Adds the templates of one class as leaves named template_<id>, ordered by displayorder, each
  * linking to system_template_set.jsp with its id.
  */
 private void AddLeaf(StringBuffer html,int classid,String pnode,Connection con)
 {
   String sql = "select  id , name , forwhat  from oa_document_template  where class_id=" + String.valueOf(classid)+"  order by displayorder  asc ";

   DataStore_2 ds = DataStoreFactory.newDataStore(con , sql);
   ds.retrieve();

   for(int i=0 ; i<ds.getRowCount(); i++)
   {
     int    id      = ds.getInt(i,"id");
     String node    = "template_"+String.valueOf(id);

     
     //添加图标
     String img="image/th_horizontal.gif";
     if(ds.getInt(i,"forwhat")==2)
     img="image/bdmgr.gif";//forwhat 为 2 时用另一个图标
     
     html.append("d.add('"+node+"','"+pnode+"','"+FF.Escape(ds.getString(i , "name"))+"','system_template_set.jsp?id="+String.valueOf(id)+"','','system_template' ,'"+img+"' )     ;\n");
    
   }

 }


}
