/*
 * Produces d.add(...) statements for a favourites tree into TreeHTML without creating d or writing
 * it, so the page must supply both. Starting from class 0 it recursively emits each class of the
 * user, then the favourites filed directly in that class, and can mirror the same tree into a
 * config list of maps. The request constructor runs init at once; after the no-argument
 * constructor TreeHTML stays null until init is called.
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

public class MyFavorite {
	private String userGroupHTML="";
	private  String iframeSrc;
	public String TreeHTML;
	int root=0;
    public MyFavorite(HttpServletRequest req){
    	
    	User user= User.getUserFromRequest(req);
    	this.init(user.getId(),null);
    }
    public MyFavorite(){
    	
    	
    }
    public void init(int userid,ArrayList config){
    	DBF dbf = DBF.getInstance();
    	Connection con = null;
    	try {
        	con = dbf.getConnection();
           
            TreeHTML = BuildTreeHTML(con,userid,config);
            
        } catch (Exception e) {
            return;
        } finally {
            dbf.ReleaseConnection(con);
        }
        
        
    }
    private String BuildTreeHTML(Connection con,int userid,ArrayList config){
        StringBuffer html=new StringBuffer(1024);
        BuildTreeHTML(html,root,"",con,userid,config);
        
        return html.toString();
    }
    
    public void BuildTreeHTML(StringBuffer html,int pid,String pnode,Connection con,int userid,ArrayList config){
     
    	String sql="select * from oa_favorite_class   where  pid="+pid+"  order by no";    	
    	 
    	  
      DataStore_2 ds = DataStoreFactory
        .newDataStore(
            con,
            sql
        );
      // Rows are retrieved with the condition owner=userid added, so only this user's classes are
      // listed.
      ds.retrieve(" owner="+userid);
      for(int i=0;i<ds.getRowCount();i++){
      	  
      	  int id=ds.getInt(i,"id");
      	  String name=ds.getString(i, "name");
      	  String node="favorite_item_"+id;
      	  html.append("d.add('"+node+"','"+pnode+"','"+ FF.SafeHTMLSource(null, name, false)+"'" +
        		"  )     "+
          		";\n");
      	
      	 // With a config list, each class adds a map whose "name" is the class name and whose
      	 // "value" is a new list filled by the recursive call, so config becomes a nested tree;
      	 // with null config the list stays null all the way down.
      	 ArrayList list=null;
      	 if(config!=null){
      		HashMap map=new HashMap();
      		list=new ArrayList();
      		map.put("name", name);
      		map.put("value", list);
      		config.add(map);
      	 }
      	  
      	  BuildTreeHTML(html,id,node,con,userid,list);
        }
      
      // Favourites follow the subclasses of the same level; at the top this includes favourites
      // with class_id 0, attached to the empty parent id.
      BuildTreeLeafHTML(html,pid,pnode,con,userid,config);
    }
    public void BuildTreeLeafHTML(StringBuffer html,int classid,String pnode,Connection con,int userid,ArrayList config){
        String sql="select * from oa_favorite   where  class_id="+classid  +"  order by no";
        DataStore_2 ds = DataStoreFactory
          .newDataStore(
              con,
              sql
          );
        
        ds.retrieve();
        for(int i=0;i<ds.getRowCount();i++){
        	  int id=ds.getInt(i,"id");
          	  String name=ds.getString(i, "name");
          	  String node="favorite_leaf_"+id;
          	  String url=ds.getString(i,"url");
          	  // The url goes into a single-quoted JavaScript string, so backslashes become slashes
          	  // and both quote kinds are removed, e.g. C:\a\b.htm becomes C:/a/b.htm.
          	  url=url.replaceAll("\\\\","/");
          	  url=url.replaceAll("\"","");
          	  url=url.replaceAll("'","");
          	  String target=ds.getString(i,"target");
          	  // An empty target falls back to the frame named mainFrame.
          	  if(target.equals("")) target="mainFrame";
          	  String title=FF.HTML2Text(name).toString();
          	 
          	html.append("d.add('"+node+"','"+pnode+"','"+ FF.SafeHTMLSource(null, name, false)+"','"+url +"','"+title+"','"+target+"' ," +
          			 
          		"'image/ie.gif'" +
          		")     ;\n");
          	if(config!=null){
        		HashMap map=new HashMap();
        		map.put("name", name);
        		// Leaf maps carry the url as "value", where class maps carry a list.
        		map.put("value", url);
        		config.add(map);
        	 }
        }
    }
}
