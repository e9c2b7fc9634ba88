/*
 * Builds a JavaScript snippet that draws a two-level dTree of resource classes and their items for
 * the current user's unit, and stores it in TreeHTML. The constructor takes the user from the
 * request and borrows a pooled connection. It calls the private BuildTreeHTML, which adds the root
 * node and then calls the public overload with pid 0. That overload writes one folder node per
 * class row and calls AddLeaf to write that class's item rows under it. Any exception is
 * swallowed, so TreeHTML stays null when loading fails.
 */
package dalnerio.news.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class ResourceConfig {

  private User user;
  private HttpServletRequest request;
  public String TreeHTML;
  /**
   * The pid that top-level class rows carry; BuildTreeHTML passes it to the overload as the parent
   * id to list.
   */
  int root=0;


  public ResourceConfig(HttpServletRequest req) {
	    this.request=req; 
	    this.user=User.getUserFromRequest( req  );
    
  DBF dbf = DBF.getInstance();Connection con = null;
  try {
    con = dbf.getConnection();

      // Stays null when anything in the build throws, because the catch below is empty.
      TreeHTML = BuildTreeHTML(con);

  } catch(Exception e) {
  }finally{
    // Runs whether the build succeeded or threw, so the borrowed connection goes back to the pool.
    dbf.ReleaseConnection(con);
  }


  }



  private  String BuildTreeHTML(Connection con ) {

    StringBuffer html = new StringBuffer(1024);

    html.append("var forumConfigTree = new dTree('forumConfigTree','tree/');\n");

    html.append("var d=forumConfigTree  ;\n");

    // The root node uses id 'root' with parent -1, and each top-level class node names 'root' as
    // its parent.
    html.append("d.add('root',-1,'公共资源','system_resource_addclass.jsp','','system_template' );\n");


    // This overload does not call itself, so the tree has only classes under the root and items
    // under each class.
    BuildTreeHTML(html, root, "root", con);

    html.append("document.write(d);\n");

    return html.toString();
  }



  public  void BuildTreeHTML(StringBuffer html, int pid, String pnode, Connection con)
  {
      // Classes are limited to the user's unit and to children of pid, ordered by no.
      String sql = "select * from oa_resource   where  unit=" + this.user.getUnit() +  "  and   pid=" + String.valueOf(pid)  + "  order by no";

      DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);ds.retrieve();


      for (int i = 0; i < ds.getRowCount(); i++) {

            int id = ds.getInt(i, "id" );
          // The item_ prefix keeps class node ids apart from the code_ ids that AddLeaf gives item
          // nodes.
          String node = "item_" + String.valueOf(id);

          String iframeSrc = "system_resource_class.jsp";

          String name = ds.getString(i,"name");

          // A negative no marks the row as disabled, and a red label is added after its name.
          if(ds.getInt(i,"no")<0){
            name=name+"&nbsp;<font color=red>禁用</font>";
          }

          html.append( "d.add('" + node + "','" + pnode + "','" + name + "','" + iframeSrc + "?id=" +  String.valueOf(id) + "','','system_template' ," +
                                               "'image/folderclosed.gif', 'image/folderopened.gif')     ;\n");
           // Must come right after the class node is added, so the items are written beneath the
           // node they attach to.
           AddLeaf(html,id,node,con);
      }
   }


   private  void AddLeaf(StringBuffer html,int classid,String pnode ,Connection con)
   {
     String iframeSrc="system_resource_item.jsp";


             // Items are selected by parent class only, in ascending no.
             String sql= "select   *  from oa_resource    where  pid=" + classid + "    order by no  asc ";

               DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);ds.retrieve();


             for (int i = 0; i < ds.getRowCount(); i++) {

                   int id = ds.getInt(i, "id" );

                 String node = "code_" + String.valueOf(id);

                 String name = ds.getString(i,"name");

                 if(ds.getInt(i,"no")<0){
                    name=name+"&nbsp;<font color=red>禁用</font>";
                 }


                 // The link carries both the item id and pid=classid, which ResourceItemInfo reads
                 // as "id" and "pid".
                 html.append( "d.add('" + node + "','" + pnode + "','" + name + "','" + iframeSrc + "?id=" +  String.valueOf(id) + "&pid="+classid+"','','system_template' ,"+
                                                                                                                 "'image/bdmgr.gif' )     ;\n"        );
             }

   }

}
