/*
 * Lets a pending deferral request be withdrawn by deleting its row. Only state 0 rows are found,
 * so an approved or rejected request cannot be withdrawn and the caller gets an error. After the
 * delete is saved, the work state check runs and both parties' workflow views are refreshed. The
 * approver is then alerted that the request was taken back. The result uses the same ok and error
 * fragment.
 */
package dalnerio.flow.engine;

import IM.client.ChatApplet;
import IM.server.Server;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

/**
 * 取消/收回延期申请
 */
public class FE_DeferApplyReverse {
	/**
	 * 取消申请
	 * 
	 * @param request
	 * @param response
	 * @param id :      延期申请ID
	 */
	public static String DeferApplyReverse(HttpServletRequest request, HttpServletResponse response, String id) {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);

		String ret;
		Connection con = null;
		try {
			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from oa_mywork_defer   where state=0  and  id = "
					+ Long.parseLong(id.trim()));
			ds.retrieve();
			if (ds.getRowCount() != 1) {
				throw new Exception("该申请已经被批复，不允许取消。请重新打开本工作。");
			}
			// The work id and user ids are read before deleteRow, because row 0 is no longer
			// readable as data after deletion.
			int workid = ds.getInt(0, "workid");

			int userid_from = ds.getInt(0, "userid_from");
			int userid_to = ds.getInt(0, "userid_to");
			ds.setUpdateProperty("oa_mywork_defer", "id", "*|~id", "id");

			// deleteRow only marks the row; the deletion reaches the database when update is
			// called.
			ds.deleteRow(0);
			boolean ok = ds.update(true);
			if (!ok)
				throw new Exception("取消申请保存失败" + ds.getError().getMessage());

			// This runs after the delete, so the state check no longer sees the pending request.
			FE_Util.checkWorkState(con, workid, user.getId());

			Server.SystemFeedbackAction(userid_from, userid_to, ChatApplet.ACTION_RefreshWorkFlow);

			// 发送提醒
			FE_Util.SendAlarmInfoAndMail(
					user.getId(),
					user.getName(),
					con,
					userid_to,
					"等待您审批的一项延期申请被" + user.getShowName() + "收回了。",
					"");
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
}
