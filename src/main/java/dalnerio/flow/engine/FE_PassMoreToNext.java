/*
 * Submits several selected work processes to the next step in one batch, then tells each next
 * recipient that work is waiting to be signed for. It first runs read-only checks on every
 * selected process, and any failure stops the batch before anything is submitted. Only after the
 * checks pass does it hand each id in turn to FE_PassToNext.PassToSomeNext. It then opens a second
 * connection, finds the distinct recipients of the passes made from these processes, and alerts
 * and refreshes each of them.
 */
package dalnerio.flow.engine;

import IM.client.ChatApplet;
import IM.server.Server;

import java.sql.Connection;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FE_PassMoreToNext {


	public static String PassMoreToNext(HttpServletRequest request, HttpServletResponse response, String ids,
			String toNodeList, String commet) {
		String ret = "<ok>true</ok>";
		Connection con = null;
		DBF dbf = DBF.getInstance();
		//预处理
		try {
			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"  select guid ,workid ,nodeguid from oa_mywork_process   where    id   in  (0" + numericIdList(ids) + ") ");
			ds.retrieve();
			// The first row's node is the reference; the loop below requires every selected row to
			// share it.
			String nodeguid = ds.getString(0, "nodeguid");

			String sql = "select disablebenchsubmit from oa_flow_node where guid='" + nodeguid + "'";
			int disableBenchSubmit = FF.GetIntFromSQL(con, sql);
			if (disableBenchSubmit == 1) {
				throw new Exception("当前处理被设置成禁止批量递交，所以不允许执行批量递交。");
			}

			for (int i = 0; i < ds.getRowCount(); i++) {
				if (!ds.getString(i, "nodeguid").equals(nodeguid)) {
					throw new Exception("选中的工作下一步处理不相同，不允许批量递交。");
				}

				String processGuid = ds.getString(i, "guid");
				// 检查工作是否在延期状态，如果在那么不能快速提交
				if (FE_PassToNext.processDefered(con, processGuid)) {
					throw new Exception(FE_Util.getWorkSubject(con, ds.getInt(i, "workid"))
							+ " 已经提交了延期申请，不允许快速提交，除非先撤销延期申请。");
				}
				// 如果提交了委托申请，那么不能提交
				if (FE_PassToNext.processdsDelegateApplied(con, processGuid)) {
					throw new Exception(FE_Util.getWorkSubject(con, ds.getInt(i, "workid"))
							+ " 工作已经提交了委托申请，不允许快速提交，除非先撤销委托申请。");
				}
			}
		} catch (Exception e) {
			// Any failed check returns the error XML before any process is submitted; the finally
			// block still releases the connection.
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}

		User user = User.getUserFromRequest(request);
		int userid = user.getId();
		String username = user.getShowName();
		StringTokenizer stk = new StringTokenizer(ids, ",");
		while (stk.hasMoreElements()) {
			String t = stk.nextToken().trim();
			if (t.equals("")) {
				continue;
			}

			// Each call overwrites ret, so the method returns the XML of the last submission only.
			ret = FE_PassToNext.PassToSomeNext(request, response, "id=" + t, toNodeList, false, commet);

			try {
				// 等待0.5秒
				Thread.sleep(500);
			} catch (Exception e) {
				;
			}
		}

		// Only the submitting user gets the refresh here; each recipient is refreshed in the loop
		// below.
		Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);

		try { // 通知下一步处理人签收
			con = dbf.getConnection();
			// The batch's processes are now the source side of the new pass rows, so their
			// distinct targets are the users who must sign for the work.
			DataStore_2 ds = DataStoreFactory
					.newDataStore(con,
							" select  distinct  userid_to  from oa_mywork_pass   where process_guid_from  in ( select guid   from oa_mywork_process   where    id   in  (0"
									+ numericIdList(ids) + "))");
			ds.retrieve();
			for (int i = 0; i < ds.getRowCount(); i++) {
				int userid_to = ds.getInt(i, "userid_to");

				FE_Util.SendAlarmInfoAndMail(userid, username, con, userid_to, "有一批工作等待您签收。", "有一批工作等待您签收。");

				Server.SystemFeedbackAction(userid_to, ChatApplet.ACTION_RefreshWorkFlow);
			}
		} catch (Exception e) {
			// Failures while notifying are ignored, so the result of the submissions is returned
			// anyway.
			;
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Rebuilds the comma list with each token parsed as a long, for example " 5,,9 " becomes
	 * ",5,9". A non-numeric token throws NumberFormatException, which the first try block turns
	 * into the error XML.
	 */
	private static String numericIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		StringTokenizer stk = new StringTokenizer(ids, ",");
		while (stk.hasMoreTokens()) {
			String t = stk.nextToken().trim();
			if (t.equals("")) {
				continue;
			}
			sb.append(',').append(Long.parseLong(t));
		}
		return sb.toString();
	}
}
