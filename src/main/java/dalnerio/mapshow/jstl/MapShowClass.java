/*
 * Builds a JavaScript snippet that creates a dTree named d, adds a fixed root node and then adds
 * the oa_mapshowtype rows reachable from pid 0 as nested nodes, ending with document.write(d). The
 * constructor takes one pooled connection, walks the type table depth-first and releases the
 * connection in finally. Every node link is the given url with ?id= and the type id appended. If
 * the walk throws, TreeHTML stays null.
 */
package dalnerio.mapshow.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class MapShowClass {
	private User user;
	private 	HttpServletRequest request ;
	private 	String userGroupHTML="";
	private   String iframeSrc ;
	public  String TreeHTML ;
	
	public   MapShowClass( HttpServletRequest  req,    String url )  {
		request = req;
		user = User.getUserFromRequest(req);
		iframeSrc= url; 
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			TreeHTML=BuildTreeHTML( con );
			
		}catch (Exception e) {
		}finally {
			dbf.ReleaseConnection(con);
		}
		
		
		
		
	}
	
	
	/**
	 * Parent id of top-level types; rows with pid 0 are hung under the node named root.
	 */
	int root = 0;
	private String BuildTreeHTML( Connection con ) {
		StringBuffer html = new StringBuffer(1024);
		html.append("d = new dTree('d','tree/');\n");
		// The root node's link carries id 0, and -1 as parent marks it as the top of the dTree.
		html.append("d.add('root',-1,'根目录','" + this.iframeSrc+"?id="+"0"  +"','','system_template' );\n");
		BuildTreeHTML(html, root,"root",  con);
		html.append("document.write(d);\n");
		return html.toString();
	}

	/**
	 * Appends one d.add line per type whose pid equals pid, ordered by column no, and recurses
	 * into each row before its next sibling, so a node's subtree directly follows it. Node names
	 * are item_ plus the id: a row with id 7 becomes item_7, and its children name item_7 as their
	 * parent.
	 */
	public void BuildTreeHTML(StringBuffer html, int pid,String pnode,
			 Connection con) {
		String sql = "select * from oa_mapshowtype   where  pid="+String.valueOf(pid)+"  order by no";
		DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
		// Rows are retrieved with a unit condition built from the current user's unit.
		ds.retrieve(" unit="+this.user.getUnit());
		for	(int i=0;i< ds.getRowCount();i++) {
			   int id = ds.getInt(i, "id");
				String node = "item_"+String.valueOf(id) ;
		   	html.append("d.add('" + node + "','" + pnode + "','" + nodeText(ds.getString(i, "name"))+"','"+this.iframeSrc+"?id="+String.valueOf(id)  +"','','system_template' )     ;\n");
		   	
			BuildTreeHTML(html, id,node,	 con);
		}
	}

	/**
	 * The name ends up inside a single-quoted JS string that dTree writes as HTML, so both HTML
	 * specials and JS string breakers are escaped. For example, O'Brien becomes O&#39;Brien.
	 * U+2028 and U+2029 would end a JS string literal if left raw. A null name becomes "null".
	 */
	private static String nodeText(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length() + 16);
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
