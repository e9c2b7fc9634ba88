/*
 * Builds a tagged text fragment of per-user flow counts for the members of one oa_myfriend group.
 * Statistics reads the group's user ids, hands them with the caller's filters to
 * FlowReportByExecutor.prepare, queries the viewname2 view that prepare names, drops both views,
 * and renders each row through append and FlowReportByExecutor.buildButton. The views are dropped
 * only after retrieve, once the result rows are held in the data store.
 */
package dalnerio.flow.statistics;

import java.sql.Connection;
import java.util.HashMap;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.report.FlowReportByExecutor;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class FlowStatisticsByGroup extends RemoteScripting {
	@Override
	public void log(String msg) {

	}

	/**
	 * Returns "<ok>true</ok>" followed by the fragment, or "<ok>false</ok><error>message</error>"
	 * when any step throws; the connection is released either way.
	 */
	public String Statistics(String rq1, String rq2, String bmid, String flowtype, String keys, String allFlow, String groupCode) {
		String ret = "";
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		user.getUnit();
		try {
			con = dbf.getConnection();
			// the group id is written into the SQL text, so only a number is accepted
			if (bmid != null && !bmid.trim().matches("-?\\d+")) {
				throw new IllegalArgumentException("invalid group id");
			}
			DataStore_2 tds = DataStoreFactory
					.newDataStore(con, "select user_id  from oa_myfriend where group_id=" + bmid + " "
							+ " order by displayorder");
			tds.retrieve();
			// Starting from ",-1" keeps the list non-empty for a group with no members; members 5
			// and 8 give ",-1,5,8".
			String ids = ",-1";
			for (int i = 0; i < tds.getRowCount(); i++) {
				ids = ids + "," + tds.getInt(i, "user_id");
			}

			// The other filters and the user go through unchanged; prepare returns the view names
			// under the keys viewname1 and viewname2.
			HashMap map = FlowReportByExecutor.prepare(con, rq1, rq2, "", ids, flowtype, keys, allFlow, groupCode,user);
			StringBuffer sql = new StringBuffer(1024);
			String viewName = (String) map.get("viewname1");
			String viewName2 = (String) map.get("viewname2");

			// Only users with oa=1 and freezed=0 that have a row in viewname2 are listed; username
			// is showname, "&nbsp;(", name and ")" joined by DBFunction.dbf_plus.
			sql.append(
					"select " + " " + DBFunction.dbf_plus(con, "a.showname ", "'&nbsp;('", "a.name", "')' ") + "  as  username  " + " ,   "
							+ " c.userid  , c.c1, c.c2, c.c3, c.c4 , c.c5 , c.c6 , c.c7   " + " from  news_user  a ,  " + viewName2
							+ "  c   where  a.oa=1 and a.freezed=0 and  a.id= c.userid " + " order by a.showname_firstchar"

			);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql.toString());
			ds.retrieve();

			FF.SafeExecute(con, "drop view " + viewName);
			FF.SafeExecute(con, "drop view " + viewName2);

			StringBuffer sb = new StringBuffer(1024);
			// Keys carry the row index after a leading count element, so row 2 yields name2 and
			// c12 through c72.
			append(sb, "count", String.valueOf(ds.getRowCount()));
			for (int i = 0; i < ds.getRowCount(); i++) {
				int uid = ds.getInt(i, "userid");
				append(sb, "name" + i, ds.getString(i, "username"));

				// Each cell passes buildButton a userid condition, with c2 to c7 adding one flag
				// column such as aqbj=1, plus that column's count.
				append(sb, ("c1" + i), (FlowReportByExecutor.buildButton(" userid=" + uid, ds.getInt(i, "c1"))));
				append(sb, ("c2" + i), (FlowReportByExecutor.buildButton(" aqbj=1  and  userid=" + uid, ds.getInt(i, "c2"))));
				append(sb, ("c3" + i), (FlowReportByExecutor.buildButton(" yqbj=1  and  userid=" + uid, ds.getInt(i, "c3"))));
				append(sb, ("c4" + i), (FlowReportByExecutor.buildButton(" gqbj=1  and  userid=" + uid, ds.getInt(i, "c4"))));
				append(sb, ("c5" + i), (FlowReportByExecutor.buildButton(" zqwj=1  and  userid=" + uid, ds.getInt(i, "c5"))));
				append(sb, ("c6" + i), (FlowReportByExecutor.buildButton(" gqwj=1  and  userid=" + uid, ds.getInt(i, "c6"))));
				append(sb, ("c7" + i), (FlowReportByExecutor.buildButton(" zz=1  and  userid=" + uid, ds.getInt(i, "c7"))));
				sb.append("</tr>");
			}

			ret = "<ok>true</ok>" + sb.toString();
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Wraps value in a tag named key, so key "count" and value "3" give <count>3</count>.
	 */
	private void append(StringBuffer sb, String key, String value) {
		sb.append("<").append(key).append(">").append(value).append("</").append(key).append(">");

	}

}
