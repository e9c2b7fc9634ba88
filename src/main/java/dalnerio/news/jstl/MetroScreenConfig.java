/*
 * Builds JavaScript that draws the split-screen layout as a dTree in the browser. The tree has a
 * root node, one folder per top-level oa_metroscreen row of the user's unit, and one leaf per
 * entry under each folder. The constructor reads formobile, opens a connection and calls the
 * private BuildTreeHTML. That method writes the tree header and lets the public overload append
 * the folders, each of which calls AddLeaf for its children. formobile is both a query filter and
 * part of every link, so the tree and the pages it opens stay on one layout kind.
 */
package dalnerio.news.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

/*
 * 为分屏布局构造树
 * 

 */

public class MetroScreenConfig {


        private User user;
        private HttpServletRequest request;

        /**
         * Script text ending in document.write(d), meant to be written inside a script element. It
         * stays null if the build throws.
         */
        public String TreeHTML;
        /**
         * Compared with the formobile column, where a null column value counts as 0.
         */
        public int formobile;
        
        public MetroScreenConfig(HttpServletRequest req) {
                request = req;
                user = User.getUserFromRequest(req);
                this.formobile = FF.GetIntFromRequest(req, "formobile", 0);
        
                DBF dbf = DBF.getInstance();
                Connection con = null;  
                try {      
                    con = dbf.getConnection();
                 
                    TreeHTML = BuildTreeHTML( con);
        
                } catch (Exception e) {

                }finally
                {
                        dbf.ReleaseConnection(con);
                }
        
        
        
        
        }
        
        
        
        
        
        
        
        private String BuildTreeHTML (Connection con) {

       		StringBuffer html = new StringBuffer(1024);


       		
       		html.append("var forumConfigTree = new dTree('forumConfigTree','tree/');\n");
       		// d is the short alias that every later d.add line uses, including those appended by
       		// the overload and by AddLeaf.
       		html.append("var d=forumConfigTree  ;\n");

       		// The root uses parent -1 and links to the page that adds a directory, with the same
       		// formobile value.
       		html.append("d.add('root',-1,'分屏布局','system_metro_screen_addclass.jsp?formobile="+formobile+"','','system_template' );\n");
       		// Folders are attached under the id "root", so the root node must be added before this
       		// call.
       		this.BuildTreeHTML(html, "root",  con);

       	    // document.write(d) renders the tree once, so it must come after every node is added.
       	    html.append ("document.write(d);\n");
       		return html.toString();       
       }


        /**
         * Appends one folder node per top-level row (pid=0) of the user's unit, ordered by no.
         * After each folder, it appends that folder's leaves, so the script lists each folder
         * directly followed by its children.
         */
        public void  BuildTreeHTML(StringBuffer html, String pnode,  Connection con) {

                       
                                  
			       // The database-specific null function turns a null formobile into 0. A row with
			       // null formobile therefore appears only when formobile is 0.
			       String sql = "select * from oa_metroscreen   where  unit="+user.getUnit()+"  and pid=0 and  "+DBFunction.dbf_isnull(con)+"(formobile,0)="+formobile+"   order by no";
			    
			       DataStore_2 ds = DataStoreFactory.newDataStore(con, sql );
			                   ds.retrieve();
			            
		          int id;
		          String node;
		          String iframeSrc;
				  String name_;
			
		         for (int i = 0; i <  ds.getRowCount(); i++) { 
		      
		                    id = ds.getInt(i, "id");
		                    // Folder ids get the prefix item_ and leaves get code_, so folder 5
		                    // and leaf 5 become item_5 and code_5 and never clash.
		                    node = "item_"+String.valueOf(id);
		                    iframeSrc = "system_metro_screen_class.jsp?formobile="+formobile;
		                    name_ =  encodeName(ds.getString(i, "name"));
		                    // A negative no marks a disabled folder. The red marker is appended
		                    // after escaping, so its markup is kept as HTML.
		                    if( ds.getInt(i, "no")<0 )
		                            name_  += "&nbsp;<font color=red>禁用</font>";
		       
		                    html.append ( "d.add('"+node+"','"+pnode+"','" +name_+ "','"+iframeSrc+"&id="+String.valueOf(id)+"','','system_template' ,'image/folderclosed.gif', 'image/folderopened.gif')     ;\n");
				       
		                    AddLeaf( html, id, node, con);  
		         }
        }


	/**
	 * Escapes a name before it goes into a single-quoted JavaScript string in d.add. Quotes, a
	 * backslash or a line break would otherwise end that string or split the script line. A null
	 * name becomes the text "null". Example: O'Neil becomes O&#39;Neil.
	 */
	private static String encodeName(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case '\\': sb.append("&#92;"); break;
			case '\r': sb.append("&#13;"); break;
			case '\n': sb.append("&#10;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Appends the leaves of one folder. These are oa_metroscreen rows whose pid is the folder id,
	 * joined to oa_favorite_metro through favorite_id. Each leaf is labelled with the name from
	 * the system class or the system entry, whichever its type_ names.
	 */
	private void AddLeaf(StringBuffer html, int classid,  String pnode , Connection con   )
	{

                      // Each left join matches only when type_ names its table, so at most one of
                      // b.name and c.name is filled, and the null function picks that one.
                      String sql = "  select z.id,  a.ref_id ,  "+DBFunction.dbf_isnull(con)+" (b.name,c.name) as name ,type_    from oa_metroscreen z,  oa_favorite_metro a  left join oa_favorite_sys_class b on ( a.ref_id=b.id and a.type_='oa_favorite_sys_class')" 
                           +" left join oa_favorite_sys c on ( a.ref_id=c.id and a.type_='oa_favorite_sys') where a.ref_id<>0 and z.favorite_id=a.ref_id and z.pid="
                            + classid+ "  order by z.no  ";
                    DataStore_2 ds = DataStoreFactory.newDataStore(con, sql );
                    ds.retrieve(); 
              
                      int id; 
                      String node;
			          String name_ ; 
						for(int i=0; i<ds.getRowCount(); i++ ){
								id = ds.getInt(i , "id");
		                         // For example, id 12 becomes code_12, a child of the folder node
		                         // passed in as pnode.
		                         node = "code_"+String.valueOf(id);
		                         name_ =  encodeName(ds.getString(i, "name"));
		                        
		                         if( ds.getInt(i, "no")<0 )
		                                 name_  += "&nbsp;<font color=red>禁用</font>";
		                        	
		  			       // The link carries the folder id as pid, so the item page can show the
		  			       // folder name as its title.
		  			       html.append (  "d.add('"+node+"','"+pnode+"','"+name_+"','system_metro_screen_item.jsp?formobile="+formobile+"&id="+String.valueOf(id)+"&pid="+classid+"','','system_template' ,'image/bdmgr.gif' )     ;\n");
						}
	}
}
