/*
 * Builds the script for an administration tree of all flow types in the current user's unit: a
 * root node plus one node per type, each linking to the given page with its id and opening in the
 * system_template frame. The constructor does the whole build on one pooled connection. The
 * recursion walks down from pid 0 and carries a disabled flag into each subtree.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class FlowTypeClass {
	
	private User user;
	private HttpServletRequest request;
	
	private String userGroupHTML = "";
	private String iframeSrc;
	public String TreeHTML;

	int root = 0;

	public FlowTypeClass( HttpServletRequest req  , String url) {	
		
		request = req;
		user = User.getUserFromRequest(req);
		
		iframeSrc = url;
		
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			
			this.TreeHTML = BuildTreeHTML(con);
			
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}

	}
	
	
	private String  BuildTreeHTML(Connection con) {

		StringBuffer html = new StringBuffer(1024);
		html.append("d = new dTree('d','tree/');\n");
		// The root links to id 0, and the recursion then starts at type pid 0 under node root.
		html.append("d.add('root',-1,'根目录','" + iframeSrc + "?id=0','','system_template' );\n");  
		BuildTreeHTML(html, root, "root", con, false);
		html.append("document.write(d);\n");

		return html.toString();
	}
	
	/**
	 * Each type gets node id item_ plus its id. A type whose no is not positive, and every
	 * descendant of such a type, is shown with a red marker before its name.
	 */
	public void BuildTreeHTML(StringBuffer html, int pid, String pnode, Connection con, boolean parentDisabled) {
			
		String sql = "select * from oa_flowtype   where  pid=" + String.valueOf(pid) + "  order by no";
		
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql );
		ds.retrieve(" unit=" + user.getUnit() );
		
		for (int i = 0; i < ds.getRowCount(); i++) {
			int id = ds.getInt(i, "id");
			String node =  "item_" + String.valueOf(id) ;
			String name = htmlText(ds.getString(i, "name"));
			
			boolean thisDisabled = parentDisabled || ds.getInt(i, "no")<=0 ;
			if ( thisDisabled ) name = "<font color=red>[禁用]</font>" + name;
			
			html.append("d.add('" + node +  "','"
					+ pnode + "','" + name  + "','"+
						iframeSrc+"?id=" + String.valueOf(id) + "','','system_template' )     ;\n");
			
			BuildTreeHTML( html , id , node , con , thisDisabled);
						
		}		

	}

	/**
	 * Uses the same entity escaping as FlowTreeList.htmlText, applied to type names before they go
	 * into the script.
	 */
	private static String htmlText(String s) {
		if (s == null) return "";
		StringBuffer sb = new StringBuffer(s.length() + 16);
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
			case '\u2028': sb.append("&#8232;"); break;
			case '\u2029': sb.append("&#8233;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	

	


}
