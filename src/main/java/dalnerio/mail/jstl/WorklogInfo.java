/*
 * Prepares one oa_mylog row for an edit form, plus an HTML select of log classes. The date for a
 * new entry comes from the year, month and day parameters, each defaulting to today's part via
 * DateTool. When no row has the given id, a blank row is built in memory with that date, the
 * current user, the request's schedule_run_id, and only viewbyleader among the visibility flags
 * set to 1. The log text passes through Escape.escape before being exposed in info.
 */
package dalnerio.mail.jstl;

import java.io.BufferedReader;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Escape;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;

public class WorklogInfo {

	private User user;
	private HttpServletRequest request;
	public HashMap info;
	public String classHTML;

	public WorklogInfo(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);
		int id = FF.GetIntFromRequest(req, "id", 0);
		Date d = new Date();
		DateTool dt = new DateTool();

		// Any part missing from the request falls back to today's value, so only the given parts
		// change the date.
		int y = FF.GetIntFromRequest(req, "year", dt.getYear(d));
		int m = FF.GetIntFromRequest(req, "month", dt.getMonth(d));
		int day = FF.GetIntFromRequest(req, "day", dt.getDayOfMonth(d));
		d = dt.createDate(y + "", m + "", day + "");

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  oa_mylog.*, ''  as s_rq  ,'' as s_rqserver  from oa_mylog where id=" + id);
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				ds.insertRow(0);
				// Id 0 lets the form tell a new entry from an existing one.
				ds.setValue(0, "id", 0.0);

				ds.setValue(0, "rq", FF.Get_yyyyMMdd_Date(d));
				ds.setValue(0, "rqserver", new Date());
				ds.setValue(0, "class_id", 0.0);
				ds.setValue(0, "schedule_run_id", FF.GetIntFromRequest(req, "schedule_run_id", 0));

				ds.setValue(0, "guid", DataStoreFactory.newGUID());
				ds.setValue(0, "user_id", user.getId());
				ds.setValue(0, "revert_", 0.0);
				// Defaults for a new entry: not visible to logged-in users or workmates, visible
				// to leaders.
				ds.setValue(0, "viewbyloginer", 0.0);
				ds.setValue(0, "viewbyworkmate", 0.0);
				ds.setValue(0, "viewbyleader", 1.0);

			}

			String s = ds.getString(0, "log");
			// Applies to existing and new rows alike, so info always holds the escaped log text.
			ds.setValue(0, "log", Escape.escape(s));
			d = ds.getDate(0, "rq");
			ds.setValue(0, "s_rq", FF.Get_yyyyMMdd_Date(d));
			d = ds.getDate(0, "rqserver");
			ds.setValue(0, "s_rqserver", FF.Get_yyyyMMdd_HHmm_FormatedDate(d));
			info = (HashMap) ds.getData().get(0);

			// The select is named class_id, matching the row column it edits.
			classHTML = buildClassHTML(con, "class_id");

		} catch (Exception ex) {
			return;
		}

		finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Builds a select whose id and name are tagName. It starts with two fixed options valued 0 and
	 * -1, then adds oa_mylog_class rows in displayorder. Any exception returns an empty string
	 * instead of partial HTML.
	 */
	public static String buildClassHTML(Connection con, String tagName) {
		BufferedReader br = null;
		try {

			StringBuffer sb = new StringBuffer();

			sb.append("<span class='selectspan' >");
			sb.append("<select    id='" + tagName + "'   name='" + tagName + "'    style='font-size:12px' >");
			sb.append("<option value='0' >自由日志</option>");
			sb.append("<option value='-1' >学习心得</option>");

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select   id, name  from oa_mylog_class order by displayorder asc ");
			ds.retrieve();

			for (int i = 0; i < ds.getRowCount(); i++) {

				String id = ds.getString(i, "id");
				String data = ds.getString(i, "name");

				// Classes with an empty name get no option.
				if(data.equals("")) continue;
				sb.append("<option value='" + id + "'   >" + data + "</option>");
			}

			sb.append("</select>");
			sb.append("</span>");
			return sb.toString();
		} catch (Exception ex) {
			return "";
		}

	}

}
