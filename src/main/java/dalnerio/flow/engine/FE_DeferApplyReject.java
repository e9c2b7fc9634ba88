/*
 * Rejects one pending deferral request by setting its state to -1, storing the rejection reason in
 * assess_tip and stamping the assessment date. After the save it runs the work state check for the
 * work id stored on the row. It then refreshes the applicant's workflow view and sends the
 * applicant an alarm or mail. There is no explicit transaction, and the result uses the same ok
 * and error fragment.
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
 * 拒绝工作延期申请
 */
public class FE_DeferApplyReject {
	public static String DeferApplyReject(HttpServletRequest request, HttpServletResponse response, String id,
			String reason) {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);

		String ret;
		Connection con = null;
		try {
			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from oa_mywork_defer   where state=0  and  id = "
					+ Long.parseLong(id.trim()));
			ds.retrieve();
			// Only pending rows match, so a request withdrawn or already decided fails with this
			// message.
			if (ds.getRowCount() != 1) {
				throw new Exception("该申请可能已经被申请人取消了，请重新打开本工作。");
			}

			ds.setUpdateProperty("oa_mywork_defer", "id", "*|~id", "id");

			ds.setValue(0, "state", -1.0);
			ds.setValue(0, "assess_tip", reason);
			ds.setValue(0, "assessdate", new Date());
			boolean ok = ds.update(true);
			if (!ok)
				throw new Exception("取消申请保存失败" + ds.getError().getMessage());
			// The work id is taken from the stored request, not from the caller.
			int workid = ds.getInt(0, "workid");
			FE_Util.checkWorkState(con, workid, user.getId());

			int userid_from = ds.getInt(0, "userid_from");
			// Only the applicant receives the refresh, since the rejection changes their work.
			Server.SystemFeedbackAction(userid_from, ChatApplet.ACTION_RefreshWorkFlow);

			// 发送提醒
			FE_Util.SendAlarmInfoAndMail(
					user.getId(),
					user.getName(),
					con,
					userid_from,
					"您的一项延期申请被" + user.getShowName() + "拒绝",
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
