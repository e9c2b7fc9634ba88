/*
 * Cancels a rejection: starting from a pass in state -2, it restores every pass of the same
 * session in one transaction. A pass with a next step goes to state 1 and that step's process goes
 * to 0. A pass without one goes to 0 and is received again through FE_ReceivePass. Each pass's
 * sender gets a desktop refresh. After the commit, the sender of the requested pass is mailed that
 * the rejection was withdrawn. Any failure rolls back and returns an <ok>false</ok><error> reply.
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

public class FE_UntreadReverse {

	public static String UntreadReverse(HttpServletRequest request,
			HttpServletResponse response, String id) {
		String ret;
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		if (id.equals("")) {
			id = "-1";
		}
		String ProcessGuidFrom = "";
		try {
			con = dbf.getConnection();
			dbf.setAutoCommit(con, false);

			// 仅接受数字 id
			id = String.valueOf(Integer.parseInt(id.trim()));

			/*
			 * 取消退回：只处理状态为 -2 的传递记录，
			 * 有下一步骤时将传递记录恢复为 1、下一步骤恢复为 0；
			 * 没有下一步骤时将传递记录恢复为 0 并签收。
			 */
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from oa_mywork_pass   ");
			// Only a pass still in state -2 qualifies; if it is gone, the current user's own
			// desktop is told to refresh before the failure is raised.
			ds.retrieve(" state=-2 and  id=" + id);
			if (ds.getRowCount() == 0) {
				Server.SystemFeedbackAction(user.getId(),
						ChatApplet.ACTION_RefreshWorkFlow);
				throw new Exception("已经被签收或被拒绝了，新返回列表重新打开本工作");
			}

			int workid = ds.getInt(0, "workid");
			String subject = FE_Util.getMyWorkSubject(con, workid);

			// The sender of the requested pass is kept for the final mail, while each loop pass
			// notifies its own sender.
			int Untread_userid = ds.getInt(0, "userid_from");

			// 同一 session 可能有多条传递记录，逐条恢复。
			DataStore_2 hq_ds = DataStoreFactory
					.newDataStore(
							con,
							"select  *  from oa_mywork_pass  where  sessionid=( select sessionid from oa_mywork_pass where   id="
									+ id + ")");
			hq_ds.retrieve();
			if (hq_ds.getRowCount() == 0) {
				throw new Exception("数据库异常，对应的传递记录不存在，无法处理。");
			}
			for (int hi = 0; hi < hq_ds.getRowCount(); hi++) {
				id = hq_ds.getString(hi, "id");

				// ds is reused by re-retrieving each session pass by id; the -2 state is not
				// checked again for these rows.
				ds.retrieve("id=" + id);

				ds.getInt(0, "flowid");
				int userid_from = ds.getInt(0, "userid_from");

				ProcessGuidFrom = ds.getString(0, "process_guid_from");
				String processGuidTo = ds.getString(0, "process_guid_to").trim();

				ds.setUpdateProperty("oa_mywork_pass", "id", "*", "id");

				if (!processGuidTo.equals("")) {

					ds.setValue(0, "state", 1.0);// 没办法，只有设置为1才能取消
												// state=-2 的状态。对应的process表应该为0
					if (!ds.update(true)) {
						throw new Exception(ds.getError().getMessage());
					}

					DataStore_2 dsProcess = DataStoreFactory
							.newDataStore(
									con,
									"select  id,  executorid , state , nodeguid from oa_mywork_process where guid='"
											+ processGuidTo + "'");
					dsProcess.retrieve();
					if (dsProcess.getRowCount() != 1) {
						throw new Exception("无法取得下一步骤的记录信息");
					}

					dsProcess.getInt(0, "id");
					dsProcess.setUpdateProperty("oa_mywork_process", "id", "*",
							"id");
					// State 0 puts the next step back to awaiting receipt.
					dsProcess.setValue(0, "state", 0.0);
					if (!dsProcess.update(true)) {
						throw new Exception(dsProcess.getError().getMessage());
					}

				} else {
					// 没有下一步骤的记录时，直接签收
					ds.setValue(0, "state", 0.0);
					// State 0 is written before FE_ReceivePass runs on the same connection and
					// receives the pass for the current user and unit.
					if (!ds.update(true)) {
						throw new Exception(ds.getError().getMessage());
					}

					// 模拟一下签收过程。
					FE_ReceivePass.ReceivePass("" + id, con, user.getId(),
							user.getUnit());

				}

				// 通知对方刷新工作列表。
				Server.SystemFeedbackAction(userid_from, user.getId(),
						ChatApplet.ACTION_RefreshWorkFlow);

			}
			// The work-state check runs before commit, so its changes belong to the same
			// transaction.
			FE_Util.checkWorkState(con, workid, user.getId());
			dbf.commit(con);

			// Sent only after every pass is restored and committed; it goes to the sender of the
			// pass named in the request.
			FE_Util.SendAlarmInfoAndMail(
					user.getId(),
					user.getName(),
					con,
					Untread_userid,
					subject + "被" + user.getShowName() + "退回，但他/她又取消了退回。",
					"<a  target='_blank' href='flow_step.jsp?id=" + workid
							+ "&toolbar=0&action=step'>" + subject + "</a>"
							+ "被" + user.getShowName() + "退回，但他/她又取消了退回。");

			ret = "<ok>true</ok>";
		} catch (Exception e) {
			// Rollback discards all restored passes and processes from this call.
			dbf.rollback(con);
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}
}
