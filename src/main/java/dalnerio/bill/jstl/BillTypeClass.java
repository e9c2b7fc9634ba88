/*
 * Generates JavaScript that builds a dTree of bill categories for the user's unit. A fixed root
 * node links with id=0, and categories are then added depth first starting from pid 0. The script
 * ends by writing the tree into the page. Exceptions are swallowed, leaving TreeHTML null.
 */
package dalnerio.bill.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class BillTypeClass {
	private User user;

	private HttpServletRequest request;
	private String userGroupHTML = "";
	private String iframeSrc;
	public String TreeHTML;

	/**
	 * Top-level categories have pid 0, which is where the recursion starts.
	 */
	int root = 0;

	public BillTypeClass(HttpServletRequest req, String url) {
		this.request = req;
		user = User.getUserFromRequest(req);
		// Used as each node's link target, with ?id= and the category id appended.
		iframeSrc = url;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			TreeHTML = BuildTreeHTML(con);
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	private String BuildTreeHTML(Connection con) {
		StringBuffer html = new StringBuffer(1024);
		html.append("d = new dTree('d','tree/');\n");

		html.append("d.add('root',-1,'根目录','" + iframeSrc + "?id=0','','system_template' );\n");

		BuildTreeHTML(html, root, "root", con);
		html.append("document.write(d);\n");
		return html.toString();
	}

	/**
	 * Appends one d.add call per child of pid, ordered by no, and recurses into each child right
	 * after adding it, so descendants follow their parent. Node ids are item_ plus the category
	 * id, and pnode ties each node to its parent node.
	 */
	public void BuildTreeHTML(StringBuffer html, int pid, String pnode, Connection con) {
		String name;

		String sql = "select * from oa_billtype   where  pid=" + String.valueOf(pid) + "  order by no";

		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		ds.retrieve(" unit=" + user.getUnit());

		for (int i = 0; i < ds.getRowCount(); i++) {
			int id = ds.getInt(i, "id");
			String node = "item_" + String.valueOf(id);
			name = ds.getString(i, "name");
			html.append("d.add('" + node + "','" + pnode + "','" + escapeName(name) + "','" + iframeSrc + "?id=" + String.valueOf(id)
					+ "','','system_template' )     ;\n");
			BuildTreeHTML(html, id, node, con);

		}
	}

	/**
	 * The name sits inside a single-quoted JavaScript string that is later written as HTML. Markup
	 * characters become entities, while backslash and line breaks get JavaScript escapes; for
	 * example, O'Neil becomes O&#39;Neil. A null name returns null.
	 */
	private static String escapeName(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
