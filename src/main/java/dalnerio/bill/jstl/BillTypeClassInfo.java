/*
 * Loads one bill category for an edit form, along with its path and option elements for choosing a
 * parent category. When the id is 0 or absent from the table, a blank row with id 0, pid 0 and the
 * user's unit is inserted so groupInfo is still filled. The parent options leave out the edited
 * category. Exceptions are swallowed, leaving the public fields null.
 */
package dalnerio.bill.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class BillTypeClassInfo {
	private User user;

	private HttpServletRequest request;

	public int groupID;
	public HashMap groupInfo;
	public String groupPath;
	public String groupTreeHTML;

	public BillTypeClassInfo(HttpServletRequest req) {
		
		this.request = req;
		
		
		user = User.getUserFromRequest(req);
		groupID = FF.GetIntFromRequest(req, "id", 0);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory
					.newDataStore(con, "select *  from oa_billtype  where    id=" + String.valueOf(groupID));
			ds.retrieve();
			if (ds.getRowCount() == 0){
				ds.insertRow(0);
				ds.setValue(0, "id", 0.0);
				ds.setValue(0, "pid", 0.0);
				ds.setValue(0, "unit", user.getUnit());
				ds.setValue(0, "name", "");
			}
			
			ArrayList ret = ds.getData();
			groupInfo = (HashMap) ret.get(0);

			groupPath = GetPath(groupID, con);
			groupTreeHTML = BuildGroupTreeHTML(groupID, con, user.getUnit());
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Builds a slash path by walking pid links upward, one query per level. Example: category 5
	 * named B with pid 3, and category 3 named A with pid 0, gives /A/B. Id 0 gives / and an
	 * unknown id gives an empty string. If an ancestor row is missing, the path starts at the next
	 * level found, so the example would give /B.
	 */
	public static String GetPath(int id, Connection con) {
		if (id == 0)
			return "/";

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select id, pid , name  from oa_billtype   where id=" + String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount() == 0)
			return "";
		if ((ds.getInt(0, "pid")) != 0) {
			return GetPath(ds.getInt(0, "pid"), con) + "/" + ds.getString(0, "name");
		} else {
			return "/" + ds.getString(0, "name");
		}
	}

	/**
	 * Prepends a top-level option with value 0, then lists the unit's categories from pid 0
	 * downward, indented by tree lines.
	 */
	public static String BuildGroupTreeHTML(int exceptID, Connection con, int unit) {
		return "<option value=\"0\">顶级分类</option>\n" + BuildGroupTreetHTML(0, 0, "&nbsp;", exceptID, con, unit);
	}

	/**
	 * The last sibling gets └ and passes blank spacing to its descendants; other siblings get ├
	 * and pass │. For example, the last child of a non-last top item gets the prefix
	 * "&nbsp;│&nbsp;└&nbsp;".
	 */
	public static String BuildGroupTreetHTML(int pid, int level, String preLine, int exceptID, Connection con, int unit) {
		// Excluding exceptID here also drops its whole subtree, because the recursion reaches
		// nodes only through their listed parents.
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select   id, name  from oa_billtype   where    id<>" + String.valueOf(exceptID) + "   and   unit="
						+ unit + " and   pid=" + String.valueOf(pid) + " order by no  asc");
		ds.retrieve();

		StringBuffer html = new StringBuffer(1024);

		int n = ds.getRowCount();

		for (int i = 0; i < n; i++) {
			int id = ds.getInt(i, "id");
			String line = "├&nbsp;";

			String subLine = "│&nbsp;";

			if (i == n - 1) {
				line = "└&nbsp;";
				subLine = "&nbsp;&nbsp;";
			}

			html.append("<option value=\"" + String.valueOf(id) + "\">" + preLine + line + escapeHtml(ds.getString(i, "name")) + "</option>\n");
			html.append(BuildGroupTreetHTML(id, level + 1, preLine + subLine, exceptID, con, unit));

		}
		return html.toString();
	}

	/**
	 * Escapes markup characters and both quote kinds for HTML text. No JavaScript escapes are
	 * applied because the output is plain option markup.
	 */
	private static String escapeHtml(String s) {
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
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
