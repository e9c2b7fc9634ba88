/*
 * Loads, for the category id in the request's "id" parameter, that category's row, its
 * slash-separated path and an HTML option list of the user's unit's category tree, and exposes
 * them as public fields for a page to read. The constructor opens one connection, passes it to
 * GetPath and BuildGroupTreeHTML, and releases it in finally. Both static helpers walk the pid
 * column recursively on that same connection. If any step throws, the exception is swallowed and
 * the fields it had not yet reached stay null.
 */
package dalnerio.formdesign.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class WorkBookTemplateClassInfo {
	private User user;
	private HttpServletRequest request;
	public int groupID; // 参数，当前ID
	public HashMap groupInfo;
	public String groupPath;
	public String groupTreeHTML;

	public WorkBookTemplateClassInfo(HttpServletRequest request) {
		this.request = request;
		this.user = User.getUserFromRequest(request);
		this.groupID = FF.GetIntFromRequest(request, "id", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select *  from oa_workbook_class  where    id="
									+ String.valueOf(this.groupID));
			ds.retrieve();
			// For id 0 or an id with no row, a blank row is inserted with id 0, pid 0, the user's
			// unit and an empty name, so ret.get(0) below has a row to read.
			if (ds.getRowCount() == 0) {
				ds.insertRow(0);
				ds.setValue(0, "id", 0.0);
				ds.setValue(0, "pid", 0.0);
				ds.setValue(0, "unit", this.user.getUnit());
				ds.setValue(0, "name", "");
			}
			ArrayList ret = ds.getData();
			this.groupInfo = (HashMap) ret.get(0); // 分类信息

			this.groupPath = GetPath(this.groupID, con); // 分类路径
			this.groupTreeHTML = BuildGroupTreeHTML(this.groupID, con,
					this.user.getUnit());
		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Recurses up the pid chain. Id 0 gives "/", a row with pid 0 gives "/" plus its name, and any
	 * other row appends "/name" to its parent's path. Example: B (pid 3) under A (id 3, pid 0)
	 * gives "/A/B". An id with no row returns "", so a missing ancestor just drops out of the
	 * prefix.
	 */
	public static String GetPath(int id, Connection con) {
		if (id == 0) {
			return "/";
		}
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select id, pid , name  from oa_workbook_class   where id="
								+ String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount() == 0) {
			return "";
		}
		String ret;
		if (ds.getInt(0, "pid") != 0) {
			ret = GetPath(ds.getInt(0, "pid"), con) + "/"
					+ ds.getString(0, "name");
		} else {
			ret = "/" + ds.getString(0, "name");
		}
		return ret;
	}

	/**
	 * Starts with a fixed top-level option of value 0, then walks the tree from pid 0. exceptID is
	 * excluded from every level, so that category and everything beneath it never appear.
	 */
	public static String BuildGroupTreeHTML(int exceptID, Connection con,
			int unit) {
		String ret = "<option value=\"0\">顶级分类</option>\n"
				+ BuildGroupTreetHTML(0, 0, "&nbsp;", exceptID, con, unit);
		return ret;
	}

	/**
	 * Emits one option per child of pid in the unit, ordered by no, each followed at once by its
	 * own subtree. preLine builds the indentation: the last child gets └ and passes two spaces
	 * down, and earlier children get ├ and pass │. So a child of a non-last top-level node is
	 * prefixed "&nbsp;│&nbsp;".
	 */
	public static String BuildGroupTreetHTML(int pid, int level,
			String preLine, int exceptID, Connection con, int unit) {
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select   id, name  from oa_workbook_class   where    id<>"
								+ String.valueOf(exceptID) + "   "
								+ "and pid="
								+ String.valueOf(pid) + " order by no  asc");

		ds.retrieve("unit=" + unit);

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
			html.append("<option value=\"" + String.valueOf(id) + "\">"
					+ preLine + line + ds.getString(i, "name") + "</option>\n");
			html.append(BuildGroupTreetHTML(id, level + 1, preLine + subLine,
					exceptID, con, unit));
		}
		return html.toString();
	}
}
