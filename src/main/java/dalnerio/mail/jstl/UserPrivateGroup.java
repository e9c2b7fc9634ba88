/*
 * Builds HTML option elements that list a user's private groups as an indented tree for a select
 * box. The public BuildGroupHTML first adds an option with value 0. The private overload then
 * recurses from pid 0, querying the children of each group owned by that user. It draws tree-line
 * glyphs before each name.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class UserPrivateGroup {

	private User user;
	private HttpServletRequest request;
	public String groupHTML;

	public UserPrivateGroup(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			groupHTML = BuildGroupHTML(con,user.getId());
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public static String BuildGroupHTML(Connection con,int owner) {
		String s="<option   value=\"0\"   title=\"\">临时选择人员</option>\n";
		return s+BuildGroupHTML(con, 0,0,"&nbsp;",owner);
	}

	private static String BuildGroupHTML(Connection con,
			int pid, int level, String preLine, int owner) {

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select   id, name  from oa_mygroup  where  pid=" + String.valueOf(pid)
				+"  and  userid="+owner+
				" order by no  asc");
		ds.retrieve();
		StringBuffer html = new StringBuffer(1024);
		int n=ds.getRowCount();
		for (int i = 0; i < n; i++) {
			int id = ds.getInt(i, "id");
			// The last child gets a corner glyph and a blank continuation, so the lines below it
			// stop. Other children get a tee and a vertical bar, which preLine carries down. With
			// children A and B, where B has child C, C's prefix is blank rather than a bar.
			String line="├&nbsp;";
			String subLine="│&nbsp;";
			if (i==n-1) {
				line="└&nbsp;";
				subLine="&nbsp;&nbsp;";
			}
			String name = ds.getString(i, "name");
			html.append("<option   value=\"" + String.valueOf(id)
					+ "\"  title=\""+htmlEncode(name)+"\">"+preLine+line + htmlEncode(name) + FF.HTMLSpace(18-name.length())
					+ "</option>\n");
			html.append(BuildGroupHTML(con, id, level + 1, preLine+subLine,owner));
		}
		return html.toString();
	}
	/**
	 * Pads s to n characters with HTMLSpace.
	 */
	public static String FixLengthString(String s,int n) {
		String ret = s+FF.HTMLSpace(n-s.length());
		return ret;
	}

	private static String htmlEncode(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
