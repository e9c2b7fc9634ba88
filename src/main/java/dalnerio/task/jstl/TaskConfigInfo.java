/*
 * Loads what a task configuration page needs from the id request parameter: the oa_task row as a
 * map, the slash-separated path of its task type, an HTML option list of all task types, and the
 * unit's page-config items. All of it is computed in the constructor on one pooled connection and
 * exposed as public fields. An unknown id yields a default row instead of an error. Exceptions are
 * swallowed, leaving later fields as they were.
 */
package dalnerio.task.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class TaskConfigInfo {
	private User user;
	private HttpServletRequest request;

	public int groupID;
	public HashMap groupInfo;
	public String groupPath;
	public String groupTreeHTML;
	public ArrayList itemList = new ArrayList();

	public TaskConfigInfo(HttpServletRequest req) {

		this.request = req;
		this.user = User.getUserFromRequest(req);

		groupID = FF.GetIntFromRequest(req, "id", 0);

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *    from oa_task    where  id=" + groupID);

			ds.retrieve();

			// Defaults for a task not yet saved: id 0, top level, frequency unit 60, script type.
			if (ds.getRowCount() == 0) {
				ds.insertRow(0);

				ds.setValue(0, "id", 0.0);
				ds.setValue(0, "pid", 0.0);
				ds.setValue(0, "name", "");
				ds.setValue(0, "frequenceunit", 60.0);
				ds.setValue(0, "tasktype", "script");
				ds.setValue(0, "tasklevel", 0.0);
				ds.setValue(0, "dontcallinglog", 0.0);

			}

			ArrayList ret = ds.getData();
			groupInfo = (HashMap) ret.get(0);

			this.groupPath = GetPath(ds.getInt(0, "typeid"), con);
			this.groupTreeHTML = BuildGroupTreeHTML(ds.getInt(0, "typeid"), con);

			// Tasks not yet saved (id 0) stop here, so itemList stays the empty list it was
			// initialised with.
			if (ds.getInt(0, "id") == 0) {
				return;
			}
			ds = DataStoreFactory
					.newDataStore(
							con,
							"select  *   from oa_task_pageconfig  where    unit = "
									+ this.user.getUnit());

			int rc = ds.retrieve();

			// Walks backwards so deleteRow(i) does not shift rows still to be visited. Items with
			// an empty name or url are dropped; others get ? or & appended so parameters can
			// follow, e.g. a.jsp becomes a.jsp? and a.jsp?x=1 becomes a.jsp?x=1&, and
			// system_report.jsp links also get toolbarvisible=false&.
			for (int i = rc - 1; i >= 0; i--) {
				if (ds.getString(i, "name").equals("")
						|| ds.getString(i, "url").equals("")) {
					ds.deleteRow(i);
					continue;
				}
				String url = ds.getString(i, "url");
				if (url.indexOf("?") < 0) {
					url = url + "?";
				} else {
					url = url + "&";
				}

				if (url.indexOf("system_report.jsp") >= 0) {
					url = url + "toolbarvisible=false&";
				}

				ds.setValue(i, "url", url);
			}
			this.itemList = ds.getData();

		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Recurses through pid links up to the root: type C under B under top-level A gives /A/B/C. Id
	 * 0 is the root "/", and a missing row gives an empty string, so the chain must end at pid 0
	 * or a missing row.
	 */
	public static String GetPath(int id, Connection con) {
		if (id == 0) {
			return "/";
		}

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select id, pid , name  from oa_tasktype   where id="
						+ String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount() == 0) {
			return "";
		}

		if (ds.getInt(0, "pid") != 0) {
			return GetPath(ds.getInt(0, "pid"), con) + "/"
					+ ds.getString(0, "name");
		}
		return "/" + ds.getString(0, "name");
	}

	/**
	 * Puts a value-0 no-category option before the tree of all types, starting from the top level.
	 */
	public static String BuildGroupTreeHTML(int exceptID, Connection con) {

		return "<option value=\"0\">无类别</option>\n"
				+ BuildGroupTreetHTML(0, 0, "&nbsp;", con);

	}

	/**
	 * Depth-first: each type becomes an option followed by its children with a longer prefix. The
	 * last sibling uses └ and passes blank padding down, others use ├ and pass │ so the line
	 * continues beside later siblings.
	 */
	public static String BuildGroupTreetHTML(int pid, int level,
			String preLine, Connection con) {

		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select   id, name  from oa_tasktype   where  pid="
								+ String.valueOf(pid) + " order by no  asc");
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
			html.append("<option value=\"" + String.valueOf(id) + "\">"
					+ preLine + line + ds.getString(i, "name") + "</option>\n");
			html.append(BuildGroupTreetHTML(id, level + 1, preLine + subLine,
					con));
		}

		return html.toString();
	}

}
