/*
 * Looks up and applies delegation rules for workflow tasks, and records delegation applications
 * and approvals. GetSomeDelegateToOther finds the active oa_delegate rule for a user.
 * AutoPassDelegateTest and AutoDelegateTest follow chains of such rules and hand each hop to
 * $PassDelegateAuto (a pass row held in memory) or $DelegateAuto (a process row changed in the
 * database). $DelegateApply stores a pending application, and $Delegate carries out an approved
 * one. The methods that write history rows add an HTML tip, and every write method catches its own
 * exceptions, reporting failure as false, an empty string or the last user reached.
 */
package dalnerio.flow.engine;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

/**
 * The class holds no state; every method is static, works on the caller's Connection and never
 * closes it.
 */
public class FE_Delegate {

	/**
	 * 如果任务转给某人后该人预先设置了委托。
	 */

	public static int AutoPassDelegateTest(Connection con, int flowid,
			DataStore_2 dsPass, int dsRow, String nodeguid, int userid) {
		// ret starts as the incoming user, so a caller with no matching rule gets the same id
		// back.
		int ret = userid;
		try {
			// already records every user visited so that a rule cycle ends the loop; with rules
			// A→B and B→A, the work goes to B, then back to A, and A is returned because it is
			// already in the list.
			ArrayList already = new ArrayList();
			already.add(new Integer(userid));

			while (true) {
				DelegateInfo DI = FE_Delegate
						.GetSomeDelegateToOther(con, flowid, nodeguid, userid);
				if (DI == null) {
					break;
				}
				int userid_to = DI.userid_to;
				int type = DI.type;
				// A rule that points at a user who does not exist still moves the chain on, but
				// ret keeps the previous recipient.
				if (User.ExistsUser(con, DI.userid_to)) {
					// The boolean result is not checked, so ret moves to userid_to even when this
					// call returned false.
					$PassDelegateAuto(con, dsPass, dsRow, userid_to, type);
					ret = userid_to;
				}
				if (already.contains(new Integer(userid_to))) {
					return ret;
				}
				already.add(new Integer(userid_to));
				userid = userid_to;
			}
		} catch (Exception e) {
			FF.log(e.getMessage());
		}
		return ret;
	}

	/**
	 * 自动做委托
	 */

	public static void AutoDelegateTest(Connection con, int flowid,
			int processID, String nodeguid, int userid) {
		try {
			// This is the same cycle guard as in AutoPassDelegateTest; each hop reassigns the
			// process row again.
			ArrayList already = new ArrayList();
			already.add(new Integer(userid));

			while (true) {
				DelegateInfo DI = FE_Delegate
						.GetSomeDelegateToOther(con, flowid, nodeguid, userid);
				if (DI == null) {
					break;
				}
				int userid_to = DI.userid_to;
				// Ids of zero or below are skipped for reassignment but still extend the chain.
				if (userid_to > 0) {
					if (User.ExistsUser(con, userid_to)) {
						$DelegateAuto(con, String.valueOf(processID),
								String.valueOf(userid_to), DI.type);
					}
				}
				if (already.contains(new Integer(userid_to))) {
					return;
				}
				already.add(new Integer(userid_to));
				userid = userid_to;
			}
		} catch (Exception e) {
			FF.log(e.getMessage());
		}
	}

	/**
	 * 获得某个工作派往其它人时有关的委托。
	 */
	public static DelegateInfo GetSomeDelegateToOther(Connection con,
			int flowid, String nodeguid, int userid) {
		DelegateInfo ret = new DelegateInfo();

		SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		// The current time is cut to the minute with seconds fixed at ":00" and compared as text
		// against startdate and enddate, so both bounds are inclusive.
		String td = SDF.format(new Date()) + ":00";

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select  * from oa_delegate   ");
		// The first lookup matches only an active (state=1) rule for this exact flow and node.
		String where = " state=1 and  userid_from=" + userid + " and flowid="
				+ flowid + "  and nodeguid='" + nodeguid + "'  and "
				+ "  startdate<='" + td + "'  and   enddate>='" + td + "'";
		ds.retrieve(where);

		if (ds.getRowCount() > 0) {
			// Only row 0 is used, and the query has no ORDER BY, so when several rules match at
			// one level the choice follows the database's row order.
			ret.userid_to = ds.getInt(0, "userid_to");
			ret.type = ds.getInt(0, "type_");
			return ret;
		}

		where = "  state=1 and  userid_from=" + userid + " and flowid="
				+ flowid + "  and nodeguid='-1'  and " + "  startdate<='" + td
				+ "'  and   enddate>='" + td + "'";
		// The second lookup falls back to a rule for this flow on any node, marked by nodeguid
		// '-1'.
		ds.retrieve(where);

		if (ds.getRowCount() > 0) {
			ret.userid_to = ds.getInt(0, "userid_to");
			ret.type = ds.getInt(0, "type_");
			return ret;
		}

		where = "  state=1 and  userid_from=" + userid
				+ " and flowid=-1 and   nodeguid='-1'  and " + "  startdate<='"
				+ td + "'  and   enddate>='" + td + "'";
		// The last lookup matches a rule for any flow and any node, so a more specific rule always
		// wins over a broader one.
		ds.retrieve(where);

		if (ds.getRowCount() > 0) {
			ret.userid_to = ds.getInt(0, "userid_to");
			ret.type = ds.getInt(0, "type_");
			return ret;
		}

		// null means no level matched; both chain methods stop on null.
		return null;

	}

	/**
	 * Redirects row `row` of the caller's pass DataStore to userid_to after writing a history row;
	 * the new userid_to, and owner_id for type 2, are only set in memory, so saving them is left
	 * to the caller.
	 */
	public static boolean $PassDelegateAuto(Connection con, DataStore_2 ds,
			int row, int userid_to, int type) {
		boolean ret = true;
		try {

			int flowid = ds.getInt(row, "flowid");
			int workid = ds.getInt(row, "workid");
			String processGuid_to = ds.getString(row, "process_guid_to");
			String nodeguid_to = ds.getString(row, "nodeguid_to");
			int userid_from = ds.getInt(row, "userid_from");
			int oldUserID = ds.getInt(row, "userid_to"); // 工作原来的归属(执行者)。
			int ownerID = ds.getInt(row, "owner_id"); // 原来的所属人(在统计时需要进行过滤)。

			// If the target is already the row's executor, nothing is written and false is
			// returned.
			if (String.valueOf(oldUserID).equals(String.valueOf(userid_to))) {
				throw new Exception(" 不能自己委托给自己");
			}

			DataStore_2 dsHistory = DataStoreFactory.newDataStore(con,
					"select * from oa_mywork_delegatehistory");

			dsHistory.setUpdateProperty("oa_mywork_delegatehistory", "id",
					"*|~id", "id");
			// dsHistory was never retrieved, so the inserted row 0 is its only row.
			dsHistory.insertRow(0);
			dsHistory.setValue(0, "flowid", flowid);
			dsHistory.setValue(0, "workid", workid);
			dsHistory.setValue(0, "process_guid", processGuid_to);
			dsHistory.setValue(0, "delegatedate", new Date());
			dsHistory.setValue(0, "userid_from", oldUserID);
			dsHistory.setValue(0, "userid_to", userid_to);

			StringBuffer tip = new StringBuffer(1024);
			tip
					.append("<b>" + User.UserID2FullName(oldUserID) + "</b>");

			tip.append("在收到来自于");

			tip.append("<b>" + User.UserID2FullName(userid_from) + "</b>");

			tip.append("的递交");

			// Type 1 is worded as a delegation in the tip; any other type is worded as an
			// assignment.
			tip.append("时，由于预先做了<font color=red>"
					+ (type == 1 ? "委托" : "指派") + "</font>申请(已批准)，系统自动将工作转交给");

			tip.append("<b>" + User.UserID2FullName(userid_to) + "</b>");

			tip.append("做：");

			tip
					.append(FlowUtil.GUID2NodeName(con,
							nodeguid_to));
			
			// The tip names who the work counts for: userid_to for type 2, otherwise the row's
			// existing owner_id, which matches the owner_id change made below.
			if (type == 2) {
				ownerID = userid_to;
			}
			tip.append("。本工作在计算工作量时，算作是<b>"
					+ User.UserID2ShowName(ownerID) + "</b>受理的工作。");
			
			
			dsHistory.setValue(0, "tip", tip.toString());

			con.createStatement();

			// The pass row is changed only after the history insert succeeds, so a failed insert
			// leaves the row with its old executor.
			if (!dsHistory.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}

			ds.setValue(row, "userid_to", userid_to);
			
			if (type == 2) {
				ds.setValue(row, "owner_id", userid_to);
			}

			ret = true;
		} catch (Exception e) {
		
			// Every failure ends here as false, with no log entry.
			ret = false;
		}
		return ret;
	}

	/**
	 * Reassigns the oa_mywork_process row with this id to userid_to in the database, with a
	 * history row first, then executorid, owner_id for type 2, and the matching oa_mywork_pass
	 * rows.
	 */
	public static boolean $DelegateAuto(Connection con, String id,
			String userid_to, int type) {
		boolean ret = true;
		// An empty id becomes -1 so the query stays well-formed; unless a row has id -1, this ends
		// in the "deleted" exception and false.
		if (id.equals("")) {
			id = "-1";
		}
		try {

			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  *  from oa_mywork_process   where id="
									+ id);

			ds.retrieve();

			if (ds.getRowCount() == 0) {
				throw new Exception("已经被删除了");
			}

			int flowid = ds.getInt(0, "flowid");
			int workid = ds.getInt(0, "workid");
			String processGuid = ds.getString(0, "guid");
			String nodeguid = ds.getString(0, "nodeguid");
			int oldUserID = ds.getInt(0, "executorid");

			ds.setUpdateProperty("oa_mywork_process", "id", "*", "id");

			// The check compares text, so a userid_to of "07" would not match executor 7.
			if (String.valueOf(oldUserID).equals(userid_to)) {
				throw new Exception(" 不能自己委托给自己");
			}

			DataStore_2 dsHistory = DataStoreFactory.newDataStore(con,
					"select * from oa_mywork_delegatehistory");

			dsHistory.setUpdateProperty("oa_mywork_delegatehistory", "id",
					"*|~id", "id");
			dsHistory.insertRow(0);
			dsHistory.setValue(0, "flowid", flowid);
			dsHistory.setValue(0, "workid", workid);
			dsHistory.setValue(0, "process_guid", processGuid);
			dsHistory.setValue(0, "delegatedate", new Date());
			dsHistory.setValue(0, "userid_from", oldUserID);
			dsHistory.setValue(0, "userid_to", userid_to);

			StringBuffer tip = new StringBuffer(1024);
			tip
					.append("<b>" + User.UserID2FullName(oldUserID) + "</b>");
			tip.append("在做");
			tip.append(FlowUtil.GUID2NodeName(con, nodeguid));
			tip
					.append("时，由于预先做了委托申请(已批准)，系统自动将工作委托给");

			tip
					.append("<b>" + User.UserID2FullName(new Integer(userid_to).intValue())
							+ "</b>");

			tip.append("处理");

			dsHistory.setValue(0, "tip", tip.toString());

			con.createStatement();

			if (!dsHistory.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}

			// These updates run only after the history row is saved, in this order, each as a
			// separate statement.
			FF.SafeExecute(con,
					"update oa_mywork_process  set  executorid=" + userid_to
							+ "  where  id=" + id);

			if (type == 2) {
				FF.SafeExecute(con,
						"update oa_mywork_process  set  owner_id=" + userid_to
								+ "  where  id=" + id);
			}

			// Pass rows that hand work to this process are pointed at the new executor too, so the
			// incoming hand-off shows the same person as the process row.
			FF.SafeExecute(con,
					"update oa_mywork_pass  set  userid_to=" + userid_to
							+ "  where  process_guid_to='" + processGuid + "'");

			ret = true;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * 任务委托申请。
	 */

	public static String $DelegateApply(Connection con, String id,
			String userid_to, String userid_assess, String why, String type_) {
		// The method returns the new application's guid, or "" on any failure, including an id
		// that is not an integer.
		String ret = "";

		if (id.equals("")) {
			id = "-1";
		}
		try {
			// id 会拼入 SQL，只接受整数。
			id = String.valueOf(Integer.parseInt(id.trim()));

			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  *  from oa_mywork_process   where id="
									+ id);

			ds.retrieve();

			if (ds.getRowCount() == 0) {
				throw new Exception("已经被删除了");
			}

			int flowid = ds.getInt(0, "flowid");
			int workid = ds.getInt(0, "workid");
			String processGuid = ds.getString(0, "guid");
			String nodeguid = ds.getString(0, "nodeguid");
			int oldUserID = ds.getInt(0, "executorid");

			if (String.valueOf(oldUserID).equals(userid_to)) {
				throw new Exception(" 不能自己委托给自己");
			}

			DataStore_2 dsApply = DataStoreFactory.newDataStore(con,
					"select * from oa_mywork_delegateapply");

			// Only one pending (state 0) application may exist per process guid; a second request
			// fails until the first is removed.
			dsApply.retrieve(" state=0 and process_guid='" + processGuid + "'");

			if (dsApply.getRowCount() > 0) {
				throw new Exception("已经存在一个委托尚未被审批，请删除它后再做新的申请。");
			}

			dsApply.setUpdateProperty("oa_mywork_delegateapply", "id", "*|~id",
					"id");
			dsApply.insertRow(0);
			dsApply.setValue(0, "flowid", flowid);
			dsApply.setValue(0, "workid", workid);
			dsApply.setValue(0, "process_guid", processGuid);
			dsApply.setValue(0, "delegatedate", new Date());
			dsApply.setValue(0, "userid_from", oldUserID);
			dsApply.setValue(0, "userid_to", userid_to);
			dsApply.setValue(0, "userid_assess", userid_assess);
			// New applications start as state 0, which is the pending state the check above looks
			// for.
			dsApply.setValue(0, "state", 0.0);
			dsApply.setValue(0, "reason", why);
			dsApply.setValue(0, "type_", type_);

			// The guid is generated here so the caller can find the stored row again without
			// knowing its database id.
			String selfGuid = DataStoreFactory.newGUID();

			dsApply.setValue(0, "guid", selfGuid);

			StringBuffer tip = new StringBuffer(1024);
			tip.append("<b>" + User.UserID2FullName(oldUserID) + "</b>");
			tip.append("在做");
			tip.append(FlowUtil.GUID2NodeName(con, nodeguid));
			tip.append("时，因<font color=red>");
			tip.append(why);
			tip.append("</font>，向");
			// A userid_assess that is not numeric throws here, so the method returns "".
			tip.append(User.UserID2FullName(new Integer(userid_assess)
					.intValue()));
			tip.append("申请");

			// Only type "1" names the target user in the tip; other types describe a general
			// reassignment.
			if (type_.equals("1")) {
				tip.append("将工作委托给");
				tip.append("<b>"
						+ User.UserID2FullName(new Integer(userid_to).intValue())
						+ "</b>");
				tip.append("处理");
			} else {
				tip.append("将工作指派给他人处理。");
			}

			dsApply.setValue(0, "tip", tip.toString());

			if (!dsApply.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}

			dsApply.retrieve(" guid='" + selfGuid + "'");

			FE_Util.checkWorkState(con, workid, 1);

			ret = selfGuid;
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	/**
	 * Carries out the approved application in row 0 of dsApply: it finds the process by guid,
	 * writes a history row that includes the assessor details, and then reassigns the executor,
	 * owner_id for type 2, and the pass rows. It returns false on any failure.
	 */
	public static boolean $Delegate(Connection con, DataStore_2 dsApply) {
		boolean ret = true;
		try {

			int flowid = dsApply.getInt(0, "flowid");
			int workid = dsApply.getInt(0, "workid");
			String processGuid = dsApply.getString(0, "process_guid");
			int userid_to = dsApply.getInt(0, "userid_to");
			int userid_from = dsApply.getInt(0, "userid_from");

			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  *  from oa_mywork_process   where guid='"
									+ processGuid + "'");

			ds.retrieve();

			if (ds.getRowCount() == 0) {
				throw new Exception("已经被删除了");
			}

			String nodeguid = ds.getString(0, "nodeguid");
			int oldUserID = ds.getInt(0, "executorid");

			String why = dsApply.getString(0, "reason");
			int type_ = dsApply.getInt(0, "type_");

			ds.setUpdateProperty("oa_mywork_process", "id", "*", "id");

			// The method refuses when the application's target already executes the process.
			if (String.valueOf(oldUserID).equals(String.valueOf(userid_to))) {
				throw new Exception(" 不能自己委托给自己");
			}

			DataStore_2 dsHistory = DataStoreFactory.newDataStore(con,
					"select * from oa_mywork_delegatehistory");

			dsHistory.setUpdateProperty("oa_mywork_delegatehistory", "id",
					"*|~id", "id");
			dsHistory.insertRow(0);
			dsHistory.setValue(0, "flowid", flowid);
			dsHistory.setValue(0, "workid", workid);
			dsHistory.setValue(0, "process_guid", processGuid);
			dsHistory.setValue(0, "delegatedate", new Date());
			dsHistory.setValue(0, "userid_from", oldUserID);
			dsHistory.setValue(0, "userid_to", userid_to);
			// The assessor, assessment date and assessment tip are copied from the application
			// into the history row.
			dsHistory.setValue(0, "userid_assess", dsApply.getInt(0,
					"userid_assess"));
			dsHistory.setValue(0, "assessdate", dsApply.getValue(0,
					"assessdate"));
			dsHistory.setValue(0, "assesstip", dsApply.getInt(0, "assesstip"));
			dsHistory.setValue(0, "type_", type_);
			dsHistory.setValue(0, "reason", why);

			StringBuffer tip = new StringBuffer(1024);
			// The tip names the application's userid_from, while the history row's userid_from is
			// the process's current executor.
			tip.append("<b>" + User.UserID2FullName(userid_from) + "</b>");
			tip.append("在做");
			tip.append(FlowUtil.GUID2NodeName(con, nodeguid));
			tip.append("时因<font color=red>");
			tip.append(why);
			tip.append("</font>，向");
			tip.append(User.UserID2FullName(dsApply.getInt(0, "userid_assess")));
			tip.append("申请");

			if (type_ == 1) {
				tip.append("将工作委托给");
				tip.append("<b>"
						+ User.UserID2FullName(new Integer(userid_to).intValue())
						+ "</b>");
				tip.append("处理。");
			} else {
				tip.append("将工作指派给他人处理。");
			}

			// The approval sentence names the assessor and the assessment date formatted by FF.
			tip.append(User.UserID2FullName(dsApply.getInt(0, "userid_assess")));
			tip.append("在");

			tip.append(FF.Get_MMdd_HHmm_FormatedDate(dsApply.getValue(0,
					"assessdate")));
			tip.append("批准了该申请。");

			// For type 2 the target is named only after the approval sentence, because the earlier
			// text does not name anyone.
			if (type_ == 2) {
				tip.append("将工作指派给<b>"
						+ User.UserID2FullName(new Integer(userid_to).intValue())
						+ "</b>处理。");
			}

			dsHistory.setValue(0, "tip", tip.toString());

			if (!dsHistory.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}

			// These are the same three updates as in $DelegateAuto, matched by guid instead of id.
			FF.SafeExecute(con,
					"update oa_mywork_process  set  executorid=" + userid_to
							+ "  where  guid='" + processGuid + "'");

			if (type_ == 2) {
				FF.SafeExecute(con,
						"update oa_mywork_process  set  owner_id=" + userid_to
								+ "  where  guid='" + processGuid + "'");
			}

			FF.SafeExecute(con,
					"update oa_mywork_pass  set  userid_to=" + userid_to
							+ "  where  process_guid_to='" + processGuid + "'");

			ret = true;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
}
