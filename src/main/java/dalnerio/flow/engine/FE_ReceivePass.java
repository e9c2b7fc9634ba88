/*
 * Signs for a pending pass, the hand-off of work from one process to the next, and then creates
 * the receiver's process. First the pass row is marked received. Then the source process gets its
 * processing date, the working days it actually took, and its on-time flag. Finally, a process for
 * the receiver is created. A flowid of -99 always gets a new process with an empty node. Any other
 * flow gets a task at the pass's target node only if FlowUtil.ConditionPass allows it.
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
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class FE_ReceivePass {


	public static String ReceivePass(HttpServletRequest request, HttpServletResponse response, String id) {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		String ret = "";

		// An empty id becomes -1 so that Long.parseLong gets a number instead of throwing on the
		// empty string.
		if (id.equals("")) {
			id = "-1";
		}

		try {
			con = dbf.getConnection();
			ret = ReceivePass(id, con, user.getId(), user.getUnit());
			Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Returns "<ok>true</ok>" followed by the new process's id and, on the normal path, its
	 * thirddata. It throws on every failure it detects.
	 */
	public static String ReceivePass(String passid, Connection con, int userid, int unit) throws Exception {
		String ret = "";
		// The state<>1 filter skips passes that are already received, so signing twice hits the
		// no-row error.
		String sql = "select  *  from oa_mywork_pass   where state<>1 and  id=" + Long.parseLong(passid.trim());
		DataStore_2 dsPass = DataStoreFactory.newDataStore(con, sql);
		dsPass.retrieve();
		if (dsPass.getRowCount() == 0) {
			throw new Exception("签收失败，可能是原因是该递交在您做签收时已经被递交人收回");
		}

		// userid_to is the executor of any new process; it can differ from the signing userid in
		// the free parent-to-child case.
		int executorid = dsPass.getInt(0, "userid_to");
		int owner_id = dsPass.getInt(0, "owner_id");
		String nodeguid_to = dsPass.getString(0, "nodeguid_to");

		dsPass.setUpdateProperty("oa_mywork_pass", "id", "*", "id");

		dsPass.setValue(0, "relayreceive", 0); // 不是自由父转子，那么此域置零
		dsPass.setValue(0, "removed", 1); // 不是自由父转子，那么标记为已移除
		// For example, when user 8 signs a pass addressed to user 5, relayreceive becomes 8 and
		// removed stays 0; when user 5 signs it, relayreceive is 0 and removed is 1.
		if (executorid != userid) {// 如果是自由父转子，因为userid_to是发起父转子的人，
			// 但是实际的经手人是userid
			dsPass.setValue(0, "relayreceive", userid);
			dsPass.setValue(0, "removed", 0); // 是自由父转子，那么不删除明细
		}

		dsPass.setValue(0, "state", 1); // receive as 1
		Date receiveDate = new Date();
		dsPass.setValue(0, "receivedate", receiveDate);
		// The pass is saved before the source process is touched, so a later failure leaves it
		// already marked received.
		if (!dsPass.update(true)) {
			throw new Exception(dsPass.getError().getMessage());
		}

		// 更新递交源处理记录
		String process_guid_from = dsPass.getString(0, "process_guid_from");
		sql = "select  *  from oa_mywork_process   where  guid='" + process_guid_from + "'";
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		ds.setUpdateProperty("oa_mywork_process", "id", "*", "id");
		ds.retrieve();
		if (ds.getRowCount() == 0) {
			throw new Exception("接收递交时发现源处理信息已经被删除了");
		}
		ds.setValue(0, "processdate", receiveDate);

		// needdays is the allowed time limit. realdays counts working days from the source's
		// commit date to this receive date, using the receiver's unit. WorkOnTimeTest compares the
		// two to set ontime.
		int needdays = ds.getInt(0, "needdays"); // 用时限控制
		// 实际用时需要确定在哪天签收
		int dodays = FE_Util.getWorkDays(con, receiveDate, ds.getDate(0, "commitdate"), unit);
		ds.setValue(0, "realdays", dodays);
		ds.setValue(0, "ontime", FE_Util.WorkOnTimeTest(needdays, dodays));
		if (!ds.update(true)) {
			throw new Exception(ds.getError().getMessage());
		}

		int workid = ds.getInt(0, "workid");
		int flowid = ds.getInt(0, "flowid");
		// Branches on the free parent-to-child marker; other flows go through the normal node path
		// below.
		if (flowid == -99) {
			// 接收自由父转子
			DataStore_2 dsProcess = DataStoreFactory.newDataStore(con, "select  * from oa_mywork_process ");
			dsProcess.setUpdateProperty("oa_mywork_process", "id", "*|~id", "id");
			int row = dsProcess.insertRow(0);
			String processGUID = DataStoreFactory.newGUID();
			dsProcess.setValue(row, "guid", processGUID);
			dsProcess.setValue(row, "workid", workid);
			dsProcess.setValue(row, "flowid", flowid);
			dsProcess.setValue(row, "nodeguid", "");
			dsProcess.setValue(row, "executorid", executorid);
			dsProcess.setValue(row, "executorid_origin", executorid);
			dsProcess.setValue(row, "owner_id", owner_id);
			dsProcess.setValue(row, "commitdate", new Date());
			dsProcess.setValue(row, "isfirst", 0);
			dsProcess.setValue(row, "state", 0);
			// The new process gets a fixed limit of 1 day and starts in state 0, not overdue.
			dsProcess.setValue(row, "needdays", 1);
			dsProcess.setValue(row, "ontime", 0); // 不超时
			dsProcess.setValue(row, "needdayslog", "");
			// Linking the pass to the new GUID is saved by the second update(false) call below,
			// since the pass was already saved once.
			dsPass.setValue(0, "process_guid_to", processGUID);
			// The process row is saved before the pass, so the pass is never saved pointing at a
			// process that failed to save.
			if ((!dsProcess.update(false)) || (!dsPass.update(false))) {
				throw new Exception(dsProcess.getError().getMessage() + dsPass.getError().getMessage());
			}
			dsProcess.resetUpdate();
			dsPass.resetUpdate();

			// The process is looked up again by its GUID to read the id the database assigned to
			// it.
			dsProcess.retrieve("guid='" + processGUID + "'");
			if (dsProcess.getRowCount() == 1) {
				int processID = dsProcess.getInt(0, "id");
				ret += "<processid>" + processID + "</processid>";

				// 自由父转子的工作是否需要自动委托给其他人
				// 如果需要则做变更
				FE_Delegate.AutoDelegateTest(con, flowid, processID, "", executorid); // 无论自由父转是谁转的，都是转给某个人
			}

			FE_Util.checkWorkState(con,workid, userid );
		} else { // 普通处理递交
			StringBuffer reason = new StringBuffer(1024);
			// When ConditionPass is false, no process is created and the pass stays marked
			// received; only a log line records this.
			boolean b = FlowUtil.ConditionPass(con, workid, flowid, executorid, nodeguid_to, reason);
			if (b) {
				int processID = FE_Util.CreateWorkProcessTask(con, workid, flowid, executorid,
						owner_id, nodeguid_to);

				// Auto-fill dates from earlier visits to this node are cleared for the new task.
				FE_Util.clearHistoryAutoFillDate(con, workid, flowid, nodeguid_to);

				ret += "<processid>" + processID + "</processid>" + "<thirddata>"
						+ FF.GetStringFromSQL(con, "select thirddata from oa_mywork_process where id=" + processID)
						+ "</thirddata>";
			} else {
				FF.log("工作 id=" + workid + " flowid=" + flowid + " 在签收后检测是否能够进行nodeguid=" + nodeguid_to
						+ "受理时，条件不满足，因此无法生成受理记录。该工作被标记为已经签收但仍不能受理。");
			}
		}

		ret = "<ok>true</ok>" + ret;
		return ret;
	}
}
