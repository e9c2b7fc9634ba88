/*
 * Builds JavaScript for a dTree named d in TreeHTML, used to pick favourite classes and entries to
 * edit. A root node links to iframeSrc?id=0, each class of the current user to iframeSrc?id=<class
 * id>, and each favourite to myfavorite_edit.jsp with its class and id, all opening in the
 * system_template frame; the tree is then written with document.write. On a database exception
 * TreeHTML stays null.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MyFavoriteClass {
	private User user;
	private HttpServletRequest request;
	
	private String userGroupHTML="";
	private  String iframeSrc;
	public String TreeHTML;
	int root=0;
    public MyFavoriteClass(HttpServletRequest req,String url){
    	request=req;
    	user= User.getUserFromRequest(req);
    	// iframeSrc must be set before the tree is built, since every class link starts with it.
    	this.iframeSrc=url;
    	DBF dbf = DBF.getInstance();
    	Connection con = null;
    	try {
        	con = dbf.getConnection();
           
            TreeHTML = BuildTreeHTML(con);
           
            
        } catch (Exception e) {
            return;
        } finally {
            dbf.ReleaseConnection(con);
        }
        
        
    }
    private String BuildTreeHTML(Connection con){
        StringBuffer html=new StringBuffer(1024);
        html.append("d = new dTree('d','tree/');\n");
        html.append("d.add('root',-1,'根目录','"+iframeSrc+"?id=0','','system_template' );\n");

        
        BuildTreeHTML(html,root,"root",con);
        html.append("document.write(d);\n");
        return html.toString();
    }
    
    public void BuildTreeHTML(StringBuffer html,int pid,String pnode,Connection con){
     
    	String sql="select * from oa_favorite_class   where  pid="+pid+"  order by no";    	
    	  
      DataStore_2 ds = DataStoreFactory
        .newDataStore(
            con,
            sql
        );
      ds.retrieve(" owner="+this.user.getId());
      for(int i=0;i<ds.getRowCount();i++){
      	  
      	  int id=ds.getInt(i,"id");
      	  // The item_ and leaf_ prefixes keep class and favourite node ids apart when their
      	  // numeric ids coincide.
      	  String node="item_"+id;
      	  html.append("d.add('"+node+"','"+pnode+"','"+ FF.SafeHTMLSource(null, ds.getString(i, "name"), false)+"'," +
      	  		"'"+iframeSrc+"?id="+id+"','','system_template'" +
          		"  )     ;\n");
      	  
      	  BuildTreeHTML(html,id,node,con);
      	  
      	  
        	// Favourites are added per class after that class's subtree, so favourites with
        	// class_id 0 never appear under the root.
        	BuildTreeLeafHTML(html,id,node,con);
       	   
         }
      
        
    }
    public void BuildTreeLeafHTML(StringBuffer html,int classid,String pnode,Connection con){
        String sql="select * from oa_favorite   where  class_id="+classid  +"  order by no";
        DataStore_2 ds = DataStoreFactory
          .newDataStore(
              con,
              sql
          );
        
        ds.retrieve();
        for(int i=0;i<ds.getRowCount();i++){
        	  int id=ds.getInt(i,"id");
          	  String node="leaf_"+id;
          	html.append("d.add('"+node+"','"+pnode+"','"+ FF.SafeHTMLSource(null, ds.getString(i, "name"), false)+"'," +
          			 "'myfavorite_edit.jsp?classid="+classid+"&id="+id+"','','system_template' " +
          		",'image/ie.gif'" +
          		")     ;\n");
        }
        
        
 
    }
}
