/*
 * Approves one pending deferral request inside a single transaction. The request row is marked
 * approved with its assessment date and a generated HTML summary. The same datastore is then
 * reloaded with the matching process row, and the deferred days are added to its needed days. For
 * a started process it also recomputes ontime and appends a line to the log. Both updates commit
 * together, or everything rolls back on any exception, before the applicant and approver are
 * notified.
 */
package dalnerio.flow.engine;

import IM.client.ChatApplet;
import IM.server.Server;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/**
 * 批准工作延期申请<br>
 * <li>把申请的天数加到需要工作日上
 * <li>如果处理已经开始，重新计算 onTime 并写日志
 */
public class FE_DeferApplyPermit {
	public static String DeferApplyPermit(HttpServletRequest request, HttpServletResponse response, String id) {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);

		String ret;
		Connection con = null;
		try {
			con = dbf.getConnection();
			// Autocommit is off, so both updates are committed together at the commit below or
			// undone by the rollback in the catch.
			dbf.setAutoCommit(con, false);
			///////////////////////////////////////////
			// 修改工作流申请
			///////////////////////////////////////////

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from oa_mywork_defer   where state=0  and  id = "
					+ Long.parseLong(id.trim()));
			ds.retrieve();
			// The state=0 filter means a request already approved, rejected or withdrawn is not
			// found.
			if (ds.getRowCount() != 1) {
				throw new Exception("该申请可能已经被申请人取消了，请重新打开本工作。");
			}

			ds.setUpdateProperty("oa_mywork_defer", "id", "*|~id", "id");

			ds.setValue(0, "state", 1.0);
			ds.setValue(0, "assessdate", new Date());

			int userid_from = ds.getInt(0, "userid_from");
			int userid_to = ds.getInt(0, "userid_to");

			// The summary is built after assessdate is set, since it prints that date. Its summary
			// value is written by the same update call.
			createDeferSummary(ds, 0, con);

			boolean ok = ds.update(true);
			if (!ok)
				throw new Exception("保存失败" + ds.getError().getMessage());
			///////////////////////////////////////////
			// 修改工作流当前节点
			///////////////////////////////////////////
			String processguid = ds.getString(0, "process_guid");
			// These values are read before setSelect replaces the datastore's rows with the
			// process row.
			int deferdays = ds.getInt(0, "deferdays");

			ds.setSelect("select * from oa_mywork_process where guid='" + escapeQuotes(processguid) + "'");
			ds.retrieve();
			if (ds.getRowCount() != 1)
				throw new Exception("无法取得处理记录。");

			// From here, update writes to oa_mywork_process and is keyed on id.
			ds.setUpdateProperty("oa_mywork_process", "id", "*", "id");

			int needdays = ds.getInt(0, "needdays");
			int oldNeedDays = needdays;
			int state = ds.getInt(0, "state");
			// /////////////////////////////////
			// 重新调整需要工作日
			// /////////////////////////////////
			needdays += deferdays;
			// For example, needdays 5 with deferdays 3 becomes 8.
			ds.setValue(0, "needdays", needdays);
			if (state != 0) { // 0表示尚未开始运行，因此不需要重新进行计算
				int dodays = ds.getInt(0, "realdays");
				// ontime is recomputed from the new needed days and the days already spent.
				ds.setValue(0, "ontime", FE_Util.WorkOnTimeTest(needdays, dodays));
				// 记录日志
				StringBuffer sb = new StringBuffer(ds.getString(0, "needdayslog"));
				// Log entries are separated by br, with none before the first entry.
				if (sb.length() > 0) {
					sb.append("<br>");
				}
				// Each entry holds a timestamp, the approver's display name and the old and new
				// day counts, for example 5 and 8.
				sb.append(FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date())).append(user.getShowName())
						.append("将工作日由");
				sb.append(oldNeedDays).append("改为").append(needdays);

				ds.setValue(0, "needdayslog", sb.toString());
			}

			ok = ds.update(true);
			if (!ok)
				throw new Exception("保存失败" + ds.getError().getMessage());
			// Notification happens only after the commit, so the refreshed views load committed
			// data.
			dbf.commit(con);
			//////////////////////////////
			// 发信息
			//////////////////////////////
			Server.SystemFeedbackAction(user.getId(), userid_from, userid_to, ChatApplet.ACTION_RefreshWorkFlow);
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			dbf.rollback(con);
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Builds an HTML sentence describing one request row: applicant, apply date, node name,
	 * approver, days, reason in red and approval date. It stores the sentence in that row's
	 * summary column and also returns it. A row index past the end returns an empty string and
	 * writes nothing. The node name comes from a nested select keyed by the row's process guid.
	 * When applyid is above 0, a link to the batch request view page is appended.
	 */
	public static String createDeferSummary(DataStore_2 ds, int row, Connection con) {
		if (row >= ds.getRowCount())
			return "";
		int userid_from = ds.getInt(row, "userid_from");
		int userid_to = ds.getInt(row, "userid_to");
		StringBuffer sb = new StringBuffer(1024);
		sb.append(User.UserID2FullName(userid_from));
		sb.append("在").append(FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(row, "applydate")));
		// 取得节点名称
		String nodename = FF.GetStringFromSQL(con, "select name from oa_flow_node where guid= (select nodeguid from oa_mywork_process where guid='"
				+ escapeQuotes(ds.getString(row, "process_guid")) + "')");

		sb.append("做“").append(nodename);
		sb.append("“时向").append(User.UserID2FullName(userid_to));
		sb.append("申请延期").append(ds.getInt(row, "deferdays")).append("个工作日。原因是<font color=red>");
		sb.append(ds.getString(row, "reason")).append("</font>");
		sb.append("，该申请在").append(FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(row, "assessdate")));
		sb.append("被批准。");
		int applyID = ds.getInt(row, "applyid");
		if (applyID > 0) {
			sb.append("<font color=red>[注]</font>：本延期申请由<a href='flow_defer_edit.jsp?id=").append(applyID)
					.append("&action=view' ")
					.append("  target='_blank' title='点击这里查看该延期申请'>批量延期申请</a>自动产生");
		}

		ds.setValue(row, "summary", sb.toString());
		return sb.toString();
	}

	/**
	 * Doubles single quotes for use inside quoted SQL literals. A null input stays null and, when
	 * concatenated, becomes the text null.
	 */
	private static String escapeQuotes(String s) {
		return s == null ? null : s.replace("'", "''");
	}

}
