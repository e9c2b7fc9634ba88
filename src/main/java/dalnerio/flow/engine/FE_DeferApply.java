/*
 * Records a new pending deferral request for one work process and alerts the chosen approver. The
 * request is refused if a pending row (state 0) already exists for the same process guid. The row
 * is saved first, then the work state check runs, then the approver gets a workflow refresh and an
 * alarm or mail. The result is a small XML-like fragment, either ok true or ok false with the
 * exception text. The connection is always released in the finally block.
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

/**
 * 工作延期申请
 */
public class FE_DeferApply {
	public static String DeferApply(HttpServletRequest request, HttpServletResponse response, String flowid,
			String workid, String processguid, String userid_to, String deferdays, String why) {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);

		String ret;
		Connection con = null;
		try {
			con = dbf.getConnection();

			// 转义单引号，防止拼接SQL被注入
			String safeGuid = processguid == null ? null : processguid.replace("'", "''");
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from oa_mywork_defer   where state=0  and  process_guid ='"
					+ safeGuid + "' ");
			ds.retrieve();
			// A pending row for this process blocks a second request, so the applicant must
			// withdraw the first one.
			if (ds.getRowCount() == 1) {
				throw new Exception("已经存在一个尚未被批准的延期申请，如果需要重新申请，请先删除已经存在的申请。");
			}

			ds.setUpdateProperty("oa_mywork_defer", "id", "*|~id", "id");

			// The new row goes in at index 0, so every following setValue targets it.
			ds.insertRow(0);
			ds.setValue(0, "flowid", flowid);
			ds.setValue(0, "workid", workid);
			ds.setValue(0, "process_guid", processguid);
			ds.setValue(0, "applydate", new Date());
			ds.setValue(0, "userid_from", user.getId());
			ds.setValue(0, "userid_to", userid_to);
			ds.setValue(0, "reason", why);
			// State 0 marks the request as pending; the approve path sets it to 1 and the reject
			// path sets it to -1.
			ds.setValue(0, "state", 0.0);

			// An applyid of 0 keeps createDeferSummary from adding its batch-request link, which
			// needs a value above 0.
			ds.setValue(0, "applyid", 0.0);
			ds.setValue(0, "deferdays", deferdays);
			boolean ok = ds.update(true);
			if (!ok)
				throw new Exception("申请保存失败" + ds.getError().getMessage());

			// This runs after the insert succeeds, so the check sees the new pending request,
			// matching the reject and withdraw paths.
			FE_Util.checkWorkState(con, new Integer(workid), user.getId());
			// 发送提醒
			int userid_to_ = new Integer(userid_to);
			Server.SystemFeedbackAction(user.getId(), userid_to_, ChatApplet.ACTION_RefreshWorkFlow);
			FE_Util.SendAlarmInfoAndMail(
					user.getId(),
					user.getName(),
					con,
					userid_to_,
					user.getShowName() + "有一项工作申请延期，请您审批。",
					"");
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			// Any exception, including the duplicate check or a non-numeric workid, ends here, and
			// finally still releases the connection.
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

}
