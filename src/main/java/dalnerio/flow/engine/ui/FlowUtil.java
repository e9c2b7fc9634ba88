/*
 * Static helpers for a workflow engine that query flow, node, work and group tables through
 * DataStore_2 and either return a value or append user ids to a list the caller passes in. The
 * addSameAs… and relative-group methods first find the latest executor of a referenced node in a
 * work, then resolve a group and add colleagues or leaders, skipping ids already in the list;
 * several climb the group tree through oa_mygroup.pid until a level matches or the parent is 0.
 * ConditionPass builds an arithmetic expression from a node's entry conditions and allHQPassedToMe
 * results, and JEP evaluates it. RightVerify runs a chain of access checks that also reach parent
 * and child works. The template helpers read a template's db.xml to pick master and detail tables.
 * Every method except CanAccessThisWork uses the connection the caller supplies.
 */
package dalnerio.flow.engine.ui;

import flow.ZDataParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Escape;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;
import org.nfunk.jep.JEP;

import org.mozilla.javascript.Context;

import dalnerio.CommonScriptEngine;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.RhinoTools;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.jsprpc.FlowManage;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class FlowUtil {
	/**
	 * 将最近由 fromUserId 递交到下一步骤的人员加入列表，按最近递交时间排序，
	 * 不足 sameaslastcount 个时，以该步骤的其他接收人员补足
	 *
	 * @param con
	 * @param sameaslastcount
	 * @param fromUserId
	 * @param nextNodeGuid
	 * @param toList
	 */
	public static void addSameAsLastToList(Connection con, int sameaslastcount, int fromUserId, String nextNodeGuid,
			ArrayList toList) {
		// The first query groups passes from fromUserId into nextNodeGuid by receiver and keeps
		// each receiver's latest commitdate, so the newest receivers come first.
		DataStore_2 tds = null;
		tds = DataStoreFactory.newDataStore(
				con,
				" select userid_to from ( select userid_to,max(commitdate) as commitdate  from oa_mywork_pass where nodeguid_to='"
						+ nextNodeGuid + "'  and  userid_from=" + fromUserId + "  group by userid_to ) a  "
						+ "order by commitdate desc ");
		tds.setOnceRetrieveCount(sameaslastcount);
		int n = tds.retrieve();
		// The list starts with -1 so the NOT IN clause below is never empty; for example,
		// receivers 7 and 9 give "-1,7,9", and with no receivers it stays "-1".
		String s = "-1";
		for (int i = 0; i < n; i++) {
			int id = tds.getInt(i, "userid_to");
			s += "," + id;
			if (!toList.contains(new Integer(id)))
				toList.add(new Integer(id));
		}
		int n2 = 0;
		// When fromUserId supplied fewer receivers than requested, the rest are taken from
		// anyone's passes into the same node, newest first, leaving out the ids already found.
		if (n < sameaslastcount) {
			tds
					.setSelect(" select userid_to from ( select userid_to,max(commitdate) as commitdate  from "
							+ "oa_mywork_pass where nodeguid_to='"
							+ nextNodeGuid
							+ "'  and not ( userid_to in ("
							+ s
							+ ")) "
							+ "  group by userid_to ) a  order by commitdate desc ");
			// n2 stays 0 when the first query already produced enough rows, so the fill-up loop
			// below does nothing in that case.
			n2 = tds.retrieve();
		}
		// At most sameaslastcount - n extra rows are taken. For example, with count 3, n = 1 and
		// n2 = 5, only rows 0 and 1 are used. Ids already in toList are skipped, so the list can
		// grow by fewer than sameaslastcount.
		for (int i = 0; i < sameaslastcount - n && i < n2; i++) {
			int id = tds.getInt(i, "userid_to");
			if (!toList.contains(new Integer(id)))
				toList.add(new Integer(id));
		}
	}

	/**
	 * Adds only the most recent executor of node sameasguid in this work, leaving out process rows
	 * whose content carries the automatic-submit message.
	 */
	public static void addSameAsExecutorToList(Connection con, int workid, String sameasguid, ArrayList toList) {
		DataStore_2 tds = null;
		tds = DataStoreFactory.newDataStore(con, "select  executorid  from oa_mywork_process where workid=" + workid
				+ " and nodeguid='" + sameasguid + "'  order by commitdate desc ");
		// Null content is turned into '-' before the NOT LIKE test. A NULL compared with NOT LIKE
		// is not true in SQL, so without this those rows would be filtered out.
		tds.retrieve(DBFunction.dbf_isnull(con) + "(content,'-')  not like '%在受理工作后，其它人不需要受理而被系统自动递交%'");
		if (tds.getRowCount() > 0) {
			int id = tds.getInt(0, "executorid");
			if (!toList.contains(new Integer(id)))
				toList.add(new Integer(id));

		}
	}

	// 选择同事
	public static void addSameAsWorkmateToList(Connection con, int unit, int currentGroupId, int workid,
			String sameasguid, ArrayList toList) {
		// Rows are ordered newest first, so row 0 is the most recent executor of sameasguid in
		// this work.
		DataStore_2 tds = DataStoreFactory.newDataStore(con,
				"select  executorid ,  group_id , state from oa_mywork_process where workid=" + workid
						+ " and nodeguid='" + sameasguid + "'  order by commitdate desc ");
		tds.retrieve();
		if (tds.getRowCount() > 0) {
			int id = tds.getInt(0, "executorid");
			int gid = tds.getInt(0, "group_id");
			if (tds.getInt(0, "state") == 0) {// 在多重进程中，避免直接该匹配第一个找到的取，而应该优先取未结束的进程上的人员,
												// 新的子流程中start节点,state=0
				gid = currentGroupId;
			}
			// A group id of 0 means the process row names no group, so the executor's own
			// department is used instead.
			if (gid == 0) {
				gid = User.getDepartmentIdOfSomeone(con, id);
			}
			// This selects the other members of group gid, excluding the executor and any member
			// who has a row in oa_group_master for that same group, whatever their ismaster value.
			String sql = " select  user_id  from oa_myfriend where user_id<>" + id
					+ " and not exists (select id from oa_group_master where "
					+ " oa_group_master.group_id =oa_myfriend.group_id and  oa_group_master.user_id =oa_myfriend.user_id  ) and  "
					+ "group_id =" + gid;
			tds.setSelect(sql);
			tds.retrieve();
			for (int ti = 0; ti < tds.getRowCount(); ti++) {
				int tid = tds.getInt(ti, "user_id");
				if (!toList.contains(new Integer(tid)))
					toList.add(new Integer(tid));
			}
		}
	}

	/**
	 * Starting from the executor's group, this climbs parents until a group has a master with
	 * ismaster = 1, and adds only the first such user. If the executor is that master of their own
	 * group, the executor itself is added.
	 */
	public static void addSameAsMasterLeaderToList(Connection con, int unit, int currentGroupId, int workid,
			String sameasguid, ArrayList toList) {
		DataStore_2 tds = DataStoreFactory.newDataStore(con,
				"select  executorid ,group_id , state  from oa_mywork_process where workid=" + workid
						+ " and nodeguid='" + sameasguid + "'  order by commitdate desc ");
		tds.retrieve();
		if (tds.getRowCount() > 0) {
			int id = tds.getInt(0, "executorid");
			int gid = tds.getInt(0, "group_id");
			if (tds.getInt(0, "state") == 0) {// 在多重进程中，避免直接该匹配第一个找到的取，而应该优先取未结束的进程上的人员,
												// 新的子流程中start节点,state=0
				gid = currentGroupId;
			}
			if (gid == 0) {
				gid = User.getDepartmentIdOfSomeone(con, id);
			}
			// The climb ends when the parent id read from oa_mygroup is 0. For example, group 12
			// has no master, its parent 5 has master 88, so 88 is added and the loop breaks.
			while (gid != 0) {
				String sql = "select  user_id  from oa_group_master where  " + DBFunction.dbf_isnull(con)
						+ "(ismaster,0)=1 and group_id=    " + gid;
				tds.setSelect(sql);
				tds.retrieve();
				if (tds.getRowCount() > 0) {
					id = tds.getInt(0, "user_id");
					if (!toList.contains(new Integer(id)))
						toList.add(new Integer(id));
					break;
				}
				gid = FF.GetIntFromSQL(con, " select pid from oa_mygroup where id=" + gid);
			}
		}
	}

	/**
	 * This works like addSameAsMasterLeaderToList, but it starts one level higher when the
	 * executor is listed as a master of their own group, so the executor is not picked as their
	 * own leader.
	 */
	public static void addSameAsDirectMasterLeaderToList(Connection con, int unit, int currentGroupId, int workid,
			String sameasguid, ArrayList toList) {
		DataStore_2 tds = DataStoreFactory.newDataStore(con,
				"select  executorid ,group_id , state  from oa_mywork_process where workid=" + workid
						+ " and nodeguid='" + sameasguid + "'  order by commitdate desc ");
		tds.retrieve();
		if (tds.getRowCount() > 0) {
			int id = tds.getInt(0, "executorid");
			int gid = tds.getInt(0, "group_id");
			if (tds.getInt(0, "state") == 0) {// 在多重进程中，避免直接该匹配第一个找到的取，而应该优先取未结束的进程上的人员,
												// 新的子流程中start节点,state=0
				gid = currentGroupId;
			}
			// Here any non-positive group id falls back to the executor's department, not only 0.
			if (gid <= 0) {
				gid = User.getDepartmentIdOfSomeone(con, id);
			}
			// Any row in oa_group_master for this user and group counts here, whatever its
			// ismaster value.
			if (FF
					.GetIntFromSQL(con, "select  count(*)  from oa_group_master where   group_id=    " + gid
							+ " and user_id=" + id) > 0) {
				gid = FF.GetIntFromSQL(con, "select pid from oa_mygroup where id=" + gid);
			}
			while (gid != 0) {
				String sql = "select  user_id  from oa_group_master where  " + DBFunction.dbf_isnull(con)
						+ "(ismaster,0)=1 and group_id=    " + gid;
				tds.setSelect(sql);
				tds.retrieve();
				if (tds.getRowCount() > 0) {
					id = tds.getInt(0, "user_id");
					if (!toList.contains(new Integer(id)))
						toList.add(new Integer(id));
					break;
				}
				gid = FF.GetIntFromSQL(con, " select pid from oa_mygroup where id=" + gid);
			}
		}
	}

	// 选择直属部门的非主要领导（处理人本身是该部门领导时从上级部门开始）
	public static void addSameAsDirectOtherLeaderToList(Connection con, int unit, int currentGroupId, int workid,
			String sameasguid, ArrayList toList) {
		DataStore_2 tds = DataStoreFactory.newDataStore(con,
				"select  executorid ,group_id , state  from oa_mywork_process where workid=" + workid
						+ " and nodeguid='" + sameasguid + "'  order by commitdate desc ");
		tds.retrieve();
		if (tds.getRowCount() > 0) {
			int id = tds.getInt(0, "executorid");
			int gid = tds.getInt(0, "group_id");
			if (tds.getInt(0, "state") == 0) {// 在多重进程中，避免直接该匹配第一个找到的取，而应该优先取未结束的进程上的人员,
												// 新的子流程中start节点,state=0
				gid = currentGroupId;
			}
			if (gid <= 0) {
				gid = User.getDepartmentIdOfSomeone(con, id);
			}
			if (FF
					.GetIntFromSQL(con, "select  count(*)  from oa_group_master where   group_id=    " + gid
							+ " and user_id=" + id) > 0) {
				gid = FF.GetIntFromSQL(con, "select pid from oa_mygroup where id=" + gid);
			}
			// Only masters with ismaster = 0 are collected. Every such user of the first group
			// that has any is added, and higher groups are not searched after that.
			while (gid != 0) {
				String sql = "select  user_id  from oa_group_master where  " + DBFunction.dbf_isnull(con)
						+ "(ismaster,0)=0 and group_id= " + gid;
				tds.setSelect(sql);
				tds.retrieve();
				for (int ti = 0; ti < tds.getRowCount(); ti++) {
					int tid = tds.getInt(ti, "user_id");
					if (!toList.contains(new Integer(tid)))
						toList.add(new Integer(tid));
				}
				if (tds.getRowCount() > 0)
					break;
				gid = FF.GetIntFromSQL(con, " select pid from oa_mygroup where id=" + gid);
			}
		}
	}

	/**
	 * This always skips the executor's own group: the search for an ismaster = 1 master starts at
	 * the parent group and climbs from there.
	 */
	public static void addSameAsParentMasterLeaderToList(Connection con, int unit, int currentGroupId, int workid,
			String sameasguid, ArrayList toList) {
		DataStore_2 tds = DataStoreFactory.newDataStore(con,
				"select  executorid ,group_id , state  from oa_mywork_process where workid=" + workid
						+ " and nodeguid='" + sameasguid + "'  order by commitdate desc ");
		tds.retrieve();
		if (tds.getRowCount() > 0) {
			int id = tds.getInt(0, "executorid");
			int gid = tds.getInt(0, "group_id");
			if (tds.getInt(0, "state") == 0) {// 在多重进程中，避免直接该匹配第一个找到的取，而应该优先取未结束的进程上的人员,
												// 新的子流程中start节点,state=0
				gid = currentGroupId;
			}
			if (gid == 0) {
				gid = User.getDepartmentIdOfSomeone(con, id);
			}
			// If the starting group has no parent (pid 0), the loop never runs and nothing is
			// added.
			gid = FF.GetIntFromSQL(con, "select pid from oa_mygroup where id=" + gid);
			while (gid != 0) {
				String sql = "select  user_id  from oa_group_master where  " + DBFunction.dbf_isnull(con)
						+ "(ismaster,0)=1 and group_id=    " + gid;
				tds.setSelect(sql);
				tds.retrieve();
				if (tds.getRowCount() > 0) {
					id = tds.getInt(0, "user_id");
					if (!toList.contains(new Integer(id)))
						toList.add(new Integer(id));
					break;
				}
				gid = FF.GetIntFromSQL(con, " select pid from oa_mygroup where id=" + gid);
			}
		}
	}

	// 逐级向上查找部门的非主要领导
	public static void addSameAsOtherLeaderToList(Connection con, int unit, int currentGroupId, int workid,
			String sameasguid, ArrayList toList) {
		// Unlike the Direct variant, this starts at the executor's own group even when the
		// executor is a master there, and it stops at the first level that has any ismaster = 0
		// users.
		DataStore_2 tds = DataStoreFactory.newDataStore(con,
				"select  executorid  ,group_id , state  from oa_mywork_process where workid=" + workid
						+ " and nodeguid='" + sameasguid + "'  order by commitdate desc ");
		tds.retrieve();
		if (tds.getRowCount() > 0) {
			int id = tds.getInt(0, "executorid");
			int gid = tds.getInt(0, "group_id");
			if (tds.getInt(0, "state") == 0) {// 在多重进程中，避免直接该匹配第一个找到的取，而应该优先取未结束的进程上的人员,
												// 新的子流程中start节点,state=0
				gid = currentGroupId;
			}
			if (gid == 0) {
				gid = User.getDepartmentIdOfSomeone(con, id);
			}
			while (gid != 0) {
				String sql = "select  user_id  from oa_group_master where  " + DBFunction.dbf_isnull(con)
						+ "(ismaster,0)=0 and group_id= " + gid;
				tds.setSelect(sql);
				tds.retrieve();
				for (int ti = 0; ti < tds.getRowCount(); ti++) {
					int tid = tds.getInt(ti, "user_id");
					if (!toList.contains(new Integer(tid)))
						toList.add(new Integer(tid));
				}
				if (tds.getRowCount() > 0)
					break;
				gid = FF.GetIntFromSQL(con, " select pid from oa_mygroup where id=" + gid);
			}
		}
	}

	/*
	 * 从上级部门开始逐级向上查找部门的非主要领导
	 */
	public static void addSameAsParentOtherLeaderToList(Connection con, int unit, int currentGroupId, int workid,
			String sameasguid, ArrayList toList) {
		DataStore_2 tds = DataStoreFactory.newDataStore(con,
				"select  executorid  ,group_id , state  from oa_mywork_process where workid=" + workid
						+ " and nodeguid='" + sameasguid + "'  order by commitdate desc ");
		tds.retrieve();
		if (tds.getRowCount() > 0) {
			int id = tds.getInt(0, "executorid");
			int gid = tds.getInt(0, "group_id");
			if (tds.getInt(0, "state") == 0) {// 在多重进程中，避免直接该匹配第一个找到的取，而应该优先取未结束的进程上的人员,
												// 新的子流程中start节点,state=0
				gid = currentGroupId;
			}
			if (gid == 0) {
				gid = User.getDepartmentIdOfSomeone(con, id);
			}
			// The executor's own group is skipped unconditionally, so the search begins at the
			// parent group.
			gid = FF.GetIntFromSQL(con, "select pid from oa_mygroup where id=" + gid);

			while (gid != 0) {
				String sql = "select  user_id  from oa_group_master where  " + DBFunction.dbf_isnull(con)
						+ "(ismaster,0)=0 and group_id= " + gid;
				tds.setSelect(sql);
				tds.retrieve();
				for (int ti = 0; ti < tds.getRowCount(); ti++) {
					int tid = tds.getInt(ti, "user_id");
					if (!toList.contains(new Integer(tid)))
						toList.add(new Integer(tid));
				}
				if (tds.getRowCount() > 0)
					break;
				gid = FF.GetIntFromSQL(con, " select pid from oa_mygroup where id=" + gid);
			}
		}
	}

	/**
	 * Collects users marked ismaster = 2 who also exist in news_user. It starts at the executor's
	 * own group, not its parent, and climbs until some level has such users.
	 */
	public static void addSameAsParentLeaderToList(Connection con, int unit, int currentGroupId, int workid,
			String sameasguid, ArrayList toList) {
		DataStore_2 tds = DataStoreFactory.newDataStore(con,
				"select  executorid  ,group_id , state  from oa_mywork_process where workid=" + workid
						+ " and nodeguid='" + sameasguid + "'  order by commitdate desc ");
		tds.retrieve();
		if (tds.getRowCount() > 0) {
			int id = tds.getInt(0, "executorid");
			int gid = tds.getInt(0, "group_id");
			if (tds.getInt(0, "state") == 0) {// 在多重进程中，避免直接该匹配第一个找到的取，而应该优先取未结束的进程上的人员,
				// 新的子流程中start节点,state=0
				gid = currentGroupId;
			}
			if (gid == 0) {
				gid = User.getDepartmentIdOfSomeone(con, id);
			}
			while (gid != 0) {
				String sql = "select  user_id  from oa_group_master where  " + DBFunction.dbf_isnull(con)
						+ "(ismaster,0)=2 and "
						+ "    exists ( select id from news_user where news_user.id=oa_group_master.user_id) and group_id= "
						+ gid;
				// The generated SQL is logged at each level of the climb.
				FF.log("人员：" + id + "的部门：" + gid + "分管领导：" + sql);
				tds.setSelect(sql);
				tds.retrieve();
				for (int ti = 0; ti < tds.getRowCount(); ti++) {
					int tid = tds.getInt(ti, "user_id");
					if (!toList.contains(new Integer(tid)))
						toList.add(new Integer(tid));
				}
				if (tds.getRowCount() > 0) {
					break;
				}else{
					gid = FF.GetIntFromSQL(con, " select pid from oa_mygroup where id=" + gid);
					FF.log("继续找上级部门的分管领导");
				}
			}
		}
	}

	/**
	 * Each comma-separated token is processed separately by the private overload. Because that
	 * overload appends without checking toList, a user found through two tokens can appear twice.
	 */
	public static void addRelativeGroupUserToList(Connection con, int unit, int workid, String relativeGuid,
			String relativeGroups, boolean limitBM, boolean limitDW, ArrayList toList) {
		// 逐个处理逗号分隔的相对群组id
		StringTokenizer stk = new StringTokenizer(relativeGroups, ",");
		while (stk.hasMoreElements()) {
			String t = stk.nextToken().trim();
			if (t.equals(""))
				continue;
			// Tokens that convert to 0 are skipped, and so are blank ones.
			int relativeGroup = FF.String2Int(t);
			if (relativeGroup == 0)
				continue;
			addRelativeGroupUserToList(con, unit, workid, relativeGuid, relativeGroup, limitBM, limitDW, toList);
		}
	}

	/**
	 * Resolves the latest executor of relativeGuid to a department and group code, maps
	 * relativeGroup onto the matching group for that code, and appends that group's members after
	 * optional department or code filtering.
	 */
	private static void addRelativeGroupUserToList(Connection con, int unit, int workid, String relativeGuid,
			int relativeGroup, boolean limitBM, boolean limitDW, ArrayList toList) {
		DataStore_2 tds = DataStoreFactory.newDataStore(con,
				"select  executorid  from oa_mywork_process where workid=" + workid + " and nodeguid='" + relativeGuid
						+ "'  order by commitdate desc ");
		tds.retrieve();
		if (tds.getRowCount() == 0)
			return;
		int id = tds.getInt(0, "executorid");
		// The department is the smallest positive id among the unit-level groups (userid = 0) of
		// this unit that the executor belongs to.
		String sql = "select  groupcode,code ,id  from oa_mygroup  where  id= ( "
				+ " select  min(oa_mygroup.id)  from oa_mygroup  " + " join oa_myfriend  on ( oa_myfriend.group_id= "
				+ "oa_mygroup.id and oa_myfriend.user_id=" + id + ") " + " where oa_mygroup.userid=0 and oa_mygroup.unit=" + unit
				+ "  and oa_mygroup.id>0 ) ";
		tds.setSelect(sql);
		tds.retrieve();
		// Without exactly one department row, nothing is added.
		if (tds.getRowCount() != 1)
			return;
		String groupCode = tds.getString(0, "groupcode");
		tds.getString(0, "code");
		int bmId = tds.getInt(0, "id");

		// getRelativeGroup may return relativeGroup unchanged, or 0 when that group does not
		// exist, and then the member query below finds nobody.
		int groupid = getRelativeGroup(con, groupCode, relativeGroup);

		DataStore_2 dsGroupUser = null;
		dsGroupUser = DataStoreFactory.newDataStore(con, "select user_id from oa_myfriend ");
		dsGroupUser.retrieve(" group_id = " + groupid);

		// Department and group code are looked up once per member before filtering, so each member
		// costs two extra lookups.
		HashMap userid2bmid = new HashMap();
		HashMap userid2groupcode = new HashMap();
		for (int k = 0; k < dsGroupUser.getRowCount(); k++) {
			id = dsGroupUser.getInt(k, "user_id");
			int did = User.getDepartmentIdOfSomeone(con, id);
			userid2bmid.put(new Integer(id), new Integer(did));
			userid2groupcode.put(new Integer(id), User.groupCodeOfSomeone(con, id));
		}
		ArrayList tempList = new ArrayList();
		for (int k = 0; k < dsGroupUser.getRowCount(); k++) {
			id = dsGroupUser.getInt(k, "user_id");
			// With limitBM, only members whose department equals the executor's department are
			// kept. With limitDW, only members whose group code equals the executor's are kept.
			// When both are set, a member must pass both checks.
			if (limitBM) {
				Integer key = new Integer(id);
				if (((Integer) userid2bmid.get(key)).intValue() != bmId)
					continue;
			}
			if (limitDW) {
				Integer key = new Integer(id);
				if (!((String) userid2groupcode.get(key)).equals(groupCode))
					continue;
			}
			if (!tempList.contains(new Integer(id))) {
				tempList.add(new Integer(id));
			}
		}
		// tempList removes duplicates within this group only; addAll does not check what toList
		// already holds.
		if (tempList.size() > 0)
			toList.addAll(tempList);
	}

	/**
	 * 将群组成员加入列表，bmId 不为0时只取该部门的成员，否则 groupCode 不为空时只取该单位编码的成员
	 * 
	 * @param con
	 * @param groupid
	 * @param bmId
	 * @param groupCode
	 * @param toList
	 */
	public static void addSomeUserToList(Connection con, int groupid, int bmId, String groupCode, ArrayList toList) {
		// groupCode must not be null: equals is called on it below.
		DataStore_2 dsGroupUser = null;
		dsGroupUser = DataStoreFactory.newDataStore(con, "select user_id from oa_myfriend ");
		dsGroupUser.retrieve(" group_id = " + groupid);
		HashMap userid2bmid = new HashMap();
		HashMap userid2groupcode = new HashMap();
		// With no filter, every member is added, skipping ids already in toList.
		if (bmId == 0 && groupCode.equals("")) {
			for (int k = 0; k < dsGroupUser.getRowCount(); k++) {
				int id = dsGroupUser.getInt(k, "user_id");
				if (!toList.contains(new Integer(id)))
					toList.add(new Integer(id));
			}
			return;
		}
		for (int k = 0; k < dsGroupUser.getRowCount(); k++) {
			int id = dsGroupUser.getInt(k, "user_id");
			int did = User.getDepartmentIdOfSomeone(con, id);
			userid2bmid.put(new Integer(id), new Integer(did));
			userid2groupcode.put(new Integer(id), User.groupCodeOfSomeone(con, id));
		}
		ArrayList tempList = new ArrayList();
		// A non-zero bmId takes precedence, and groupCode is then ignored. Matches go through
		// tempList and are appended without checking toList.
		if (bmId != 0) {
			for (int k = 0; k < dsGroupUser.getRowCount(); k++) {
				int id = dsGroupUser.getInt(k, "user_id");
				Integer key = new Integer(id);
				if (((Integer) userid2bmid.get(key)).intValue() == bmId) {
					if (!tempList.contains(new Integer(id))) {
						tempList.add(new Integer(id));
					}
				}
			}
			toList.addAll(tempList);
			return;
		}
		// The code is trimmed only here, after the no-filter check. A groupCode of spaces
		// therefore skips that check, becomes empty here, and adds nobody.
		groupCode = groupCode.trim();
		if (!groupCode.equals("")) {
			for (int k = 0; k < dsGroupUser.getRowCount(); k++) {
				int id = dsGroupUser.getInt(k, "user_id");
				Integer key = new Integer(id);
				if (((String) userid2groupcode.get(key)).equals(groupCode)) {
					if (!tempList.contains(new Integer(id))) {
						tempList.add(new Integer(id));
					}
				}
			}
			toList.addAll(tempList);
			return;
		}
	}

	/**
	 * 在指定单位编码下，按群组的编码(或名称)路径查找与 groupid 对应的群组
	 * 
	 * @param con
	 * @param groupCode 单位编码
	 * @param groupid 相对群组id
	 * @return 对应群组的id，找不到时返回 groupid，群组不存在时返回0
	 */
	public static int getRelativeGroup(Connection con, String groupCode, int groupid) {
		// If groupid already belongs to groupCode, it is returned unchanged.
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id  from oa_mygroup where id= " + groupid
				+ " and groupcode='" + groupCode + "'");
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return groupid;
		}
		ArrayList codeList = new ArrayList();
		// codeList[0] holds groupid's own code, and later entries hold ancestors. The chain only
		// continues through non-positive ids, so a positive groupid gives a single entry.
		getFullPathCodeList(con, groupid, codeList);
		if (codeList.size() == 0) {
			return 0;
		}
		// The topmost code is matched by code or name within groupCode, then the path is followed
		// downward by pid. For example, with ["sales","north"], "north" finds id 40, then a child
		// of 40 named "sales" finds id 52, and 52 is returned. If any step has no match, the
		// original groupid is returned.
		String code = (String) codeList.get(codeList.size() - 1);
		ds.setSelect("select id from oa_mygroup where groupcode='" + groupCode + "' and ( code='" + code
				+ "' or  name='" + code + "')");
		ds.retrieve();
		if (ds.getRowCount() == 0) {
			return groupid;
		}

		int gid = ds.getInt(0, "id");
		for (int i = codeList.size() - 2; i >= 0; i--) {
			code = (String) codeList.get(i);
			ds.setSelect("select id from oa_mygroup where pid=" + gid + " and ( code='" + code + "' or  name='" + code
					+ "')");
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				return groupid;
			}
			gid = ds.getInt(0, "id");
		}
		return gid;
	}

	/**
	 * Appends bmid's code, or its name when the code is empty, then recurses into the parent only
	 * while the id is not positive. A 0 id or a missing row adds nothing.
	 */
	public static void getFullPathCodeList(Connection con, int bmid, ArrayList codeList) {
		if (bmid == 0) {
			return;
		}
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id, pid , code ,name  from oa_mygroup  where id="
				+ bmid);
		ds.retrieve();
		if (ds.getRowCount() == 0) {
			return;
		}
		String code = ds.getString(0, "code");
		String name = ds.getString(0, "name");
		if (code.equals(""))
			code = name;
		codeList.add(code);
		if (bmid > 0)// id大于0的群组不再向上追溯
			return;
		int pid = ds.getInt(0, "pid");
		getFullPathCodeList(con, pid, codeList);
	}

	/**
	 * 判断流程节点的转入条件是否满足
	 * 
	 * @param con
	 * @param workid
	 * @param flowid
	 * @param executorid
	 * @param nodeGuid
	 * @param reason
	 * @return
	 */
	public static boolean ConditionPass(Connection con, int workid, int flowid, int executorid, String nodeGuid,
			StringBuffer reason) {
		// The node's condition is stored escaped. ZDataParser reads it as a grid with "rowcount"
		// and cells named rNcM.
		String condition = GetNodeCondition(con, nodeGuid);
		// These are the passes in state 1 into this node for this executor whose target process is
		// not yet set, i.e. arrivals still waiting.
		DataStore_2 ds = DataStoreFactory
				.newDataStore(con,
						"select  nodeguid_from , process_guid_from   from oa_mywork_pass where state=1 and  ( process_guid_to "
								+ " =''  or  process_guid_to is null  )   and  nodeguid_to='" + nodeGuid + "'  and userid_to="
								+ executorid + "  and workid=" + workid);

		ds.retrieve();
		ZDataParser dp = new ZDataParser(condition);
		int rc = dp.get("rowcount", 0);
		if (rc == 0) { // 尚未设置转出条件，只有当该步骤前一步的最后进程的全部结束才能开始
			for (int hi = 0; hi < ds.getRowCount(); hi++) {
				if (!allHQPassedToMe(con, ds.getString(hi, "nodeguid_from"), ds.getString(hi, "process_guid_from"),
						nodeGuid, workid, executorid)) {
					FF.log("等待其它会签人递交后才允许进行受理。");
					return false;
				}
			}
			// With no condition, the node is enterable only if at least one waiting pass exists
			// and every one of them passes allHQPassedToMe.
			if (ds.getRowCount() > 0) {
				return true;
			} else {
				return false;
			}
		}
		StringBuffer sb = new StringBuffer(1024);
		// Each condition row has four cells. c0 and c2 are copied as they are; c1 names a source
		// node and becomes 1 or 0; c3 joins to the next row as * for "and" or + for "or", and is
		// dropped on the last row. For example, cells "(", A, "", "and" then "", B, ")", "" with A
		// arrived and B not give "( 1 * 0 )", which is 0.
		for (int i = 0; i < rc; i++) {
			for (int j = 0; j < 4; j++) {
				String t = dp.get("r" + String.valueOf(i) + "c" + String.valueOf(j), "");
				if (j == 1) {
					// This searches rows 0 to 9999 of the waiting passes for one from node t. A
					// negative result means no such pass, so the term becomes 0.
					int fr = ds.find("nodeguid_from==\"" + t + "\"", 0, 9999);
					if (fr >= 0) {
						String nodeguid_from = ds.getString(fr, "nodeguid_from");
						String process_guid_from = ds.getString(fr, "process_guid_from");
						boolean b = allHQPassedToMe(con, nodeguid_from, process_guid_from, nodeGuid, workid, executorid);
						if (b) {
							sb.append(" 1 ");
						} else {
							sb.append(" 0 ");
						}
					} else {
						sb.append(" 0 ");
					}
				} else {
					if (j == 3) {
						if (i < rc - 1) {
							if (t.equals("and")) {
								sb.append(" * ");
							}
							if (t.equals("or")) {
								sb.append(" + ");
							}
						}
					} else {
						sb.append(t);
					}
				}
			}
		}
		// A positive value means the condition is met. A null value or any parse or evaluation
		// exception is treated as met.
		try {
			JEP jep = new JEP();
			jep.parseExpression(sb.toString());
			Object obj = jep.getValueAsObject();
			if (obj == null) {
				return true;
			}
			boolean b = Double.valueOf(obj.toString()).doubleValue() > 0;
			return b;
		} catch (Exception e) {
			return true;
		}

	}

	/**
	 * 检查转给我的多条线是否全部都递交了，检查同一个会签父进程path的全部转出进程
	 * 
	 * @param con
	 * @param nodeguid_from
	 * @param process_guid_from
	 * @param nodeGuid
	 * @param workid
	 * @param executorid
	 * @return
	 */
	public static boolean allHQPassedToMe(Connection con, String nodeguid_from, String process_guid_from,
			String nodeGuid, int workid, int executorid) {
		// Sources that cannot run multiple processes never make the receiver wait.
		if (!FE_Util.isCanMultiProcess(con, nodeguid_from)) {
			return true;
		}
		// The session of the pass that created process_guid_from groups its sibling branches. c1
		// counts every pass in that session. c2 counts those whose created process has itself
		// passed, in state 1, to this node and executor.
		String sessionid = FF.GetStringFromSQL(con, "select sessionid from oa_mywork_pass where workid=" + workid
				+ " and process_guid_to='" + process_guid_from + "'");
		// 获取全部需要递交的个数，即该父进程下面递交的线路
		int c1 = FF.GetIntFromSQL(con, "select count(*) from oa_mywork_pass where workid=" + workid + " and sessionid='"
				+ sessionid + "' ");
		// 获取已经递交的个数
		String sql = " select count(*)  from oa_mywork_pass a,  oa_mywork_process b , oa_mywork_pass c   where a.workid="
				+ workid + " and b.workid=" + workid + " and  a.sessionid='" + sessionid + "'  and "
				+ " a.process_guid_to = b.guid and  b.guid= c.process_guid_from and   " + " c.nodeguid_to='" + nodeGuid
				+ "'  and c.userid_to=" + executorid + " and c.state=1  and c.workid=" + workid;
		FF.log(sql);
		int c2 = FF.GetIntFromSQL(con, sql);
		if (c1 != c2) {
			FF.log("");
		}
		// All branches have arrived only when the counts match. For example, a session of 3 passes
		// with 2 arrived returns false.
		if (c1 == c2) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * When no single node row matches, the input guid itself is returned; NodeGuid2NodePG below
	 * behaves the same way.
	 */
	public static String NodeGuid2NodeInnerGuid(Connection con, String guid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  innerguid  from oa_flow_node where guid='" + guid
				+ "' ");
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getString(0, "innerguid");
		}
		return guid;
	}

	public static String NodeGuid2NodePG(Connection con, String guid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  pg  from oa_flow_node where guid='" + guid + "' ");
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getString(0, "pg");
		}
		return guid;
	}

	/**
	 * This and the two flag readers below treat only the value 1 as true.
	 */
	public static boolean nodePermitOver(Connection con, String guid) {
		DataStore_2 ds = DataStoreFactory
				.newDataStore(con, "select  permitover  from oa_flow_node where guid='" + guid + "' ");
		ds.retrieve();
		if (ds.getInt(0, "permitover") == 1) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean nodePermitPassToMultiNext(Connection con, String guid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  multisubmitpermit  from oa_flow_node where guid='"
				+ guid + "' ");
		ds.retrieve();
		if (ds.getInt(0, "multisubmitpermit") == 1) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean nodeSilenceMode(Connection con, String guid) {
		DataStore_2 ds = DataStoreFactory
				.newDataStore(con, "select  silencemode  from oa_flow_node where guid='" + guid + "' ");
		ds.retrieve();
		if (ds.getInt(0, "silencemode") == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The fixed label "办理" is returned when the guid does not match exactly one node;
	 * GUID2NodeName2 uses the same fallback.
	 */
	public static String GUID2NodeName(Connection con, String guid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  guid,   name  from oa_flow_node where guid='" + guid
				+ "' ");
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getString(0, "name");
		}
		return "办理";
	}
	public static String GUID2NodeComment(Connection con, String guid) {
		return FF.GetStringFromSQL(con, "select comment_ from oa_flow_node where guid='" + guid+"'");
	}

	public static String GUID2NodeName2(Connection con, String guid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  guid,   name2  from oa_flow_node where guid='"
				+ guid + "' ");
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getString(0, "name2");
		}
		return "办理";
	}

	/**
	 * 获取步骤的处理要求工作日天数
	 * 
	 * @param con
	 * @param nodeguid
	 * @return
	 */
	public static int NodeNeedDays(Connection con, String nodeguid) {
		// Returns 1 when the node is not found.
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  needdays  from oa_flow_node  where guid='" + nodeguid
				+ "'  ");
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getInt(0, "needdays");
		}
		return 1;
	}

	/**
	 * 获得该工作中该步骤另行设定的处理工作日天数，没有设定则采用流程图中设定的值
	 * 
	 * @param con
	 * @param nodeguid
	 * @param workid
	 * @return
	 */
	public static int NodeNeedDays(Connection con, String nodeguid, int workid) {
		// A per-work override in oa_mywork_needdays wins. Without one, the node's setting is used,
		// and if the node is missing too, the result is 1.
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select  needdays  from oa_mywork_needdays    where   workid= " + workid + " and  nodeguid='" + nodeguid
						+ "'  ");
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getInt(0, "needdays");
		}
		return NodeNeedDays(con, nodeguid);
	}

	/**
	 * The stored condition is unescaped before it is returned; an empty string is returned when
	 * the node is missing.
	 */
	public static String GetNodeCondition(Connection con, String guid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  condition_  from oa_flow_node  where  guid='" + guid
				+ "'");
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return Escape.unescape(ds.getString(0, "condition_"));
		}
		return "";
	}

	public static boolean ExistWorkProcess(Connection con, int workid, String fromguid, String toguid) {
		// Joins each process to its parent through pguid. The result is true when some process at
		// toguid in this work was spawned directly by a process at fromguid.
		String sql = "select  a.id  from oa_mywork_process a , oa_mywork_process b where  a.workid="
				+ String.valueOf(workid) + "  and   a.pguid= b.guid and a.nodeguid='" + toguid + "' and b.nodeguid='"
				+ fromguid + "'";
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		ds.retrieve();
		if (ds.getRowCount() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * A cycle exists only when a path runs in both directions between the two nodes.
	 */
	public static boolean FlowExistCycleOn(Connection con, int flowid, String node1, String node2) {
		if (!FlowExistPathOn(con, flowid, node1, node2))
			return false;
		if (!FlowExistPathOn(con, flowid, node2, node1))
			return false;
		return true;
	}

	public static boolean FlowExistPathOn(Connection con, int flowid, String node1, String node2) {
		ArrayList hadCheckedNode = new ArrayList();
		return FlowExistPathOn(con, flowid, node1, node2, hadCheckedNode);
	}

	/**
	 * Depth-first search over oa_flow_edge. hadCheckedNode stops nodes from being revisited, so
	 * loops in the graph end the search. For A→B→A, a search from A to A visits A, recurses into
	 * B, and finds the edge back to A, so it returns true.
	 */
	public static boolean FlowExistPathOn(Connection con, int flowid, String node1, String node2, ArrayList hadCheckedNode) {
		if (hadCheckedNode.contains(node1))
			return false;
		hadCheckedNode.add(node1);
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  to_guid  from oa_flow_edge  where  flowid="
				+ String.valueOf(flowid) + "  and from_guid='" + node1 + "'");
		ds.retrieve();
		for (int i = 0; i < ds.getRowCount(); i++) {
			String to_guid = ds.getString(i, "to_guid");
			if (to_guid.equals(node2))
				return true;
			if (FlowExistPathOn(con, flowid, to_guid, node2, hadCheckedNode))
				return true;
		}
		return false;
	}

	/**
	 * Returns 0 when the process row is not found.
	 */
	public static int GetProcessState(Connection con, String processGuid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  state  from oa_mywork_process  where guid='"
				+ processGuid + "' ");
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getInt(0, "state");
		}
		return 0;
	}

	public static int getTemplateIDOfFlow(Connection con, int flowid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "Select  template_id from oa_flow where id= " + flowid);
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getInt(0, "template_id");
		}
		return 0;
	}

	/**
	 * A non-negative templateID is looked up directly; a negative one uses the flow's own
	 * template_id.
	 */
	public static HashMap GetFlowTemplate(Connection con, int flowid, int templateID) {
		DataStore_2 ds = DataStoreFactory.newDataStore();
		ds.setConnection(con);
		if (templateID >= 0) {
			ds.setSelect("select *   from oa_document_template where id= " + String.valueOf(templateID));
		} else {
			ds.setSelect("select *   from oa_document_template where id=(Select  template_id from oa_flow where id= " + String.valueOf(flowid) + ")");
		}

		ds.retrieve();
		// If the query does not return exactly one row, a row with type_ "free" is inserted at
		// position 0. Row 0 therefore exists for the return below.
		if (ds.getRowCount() != 1) {
			ds.insertRow(0);
			ds.setValue(0, "type_", "free");
		}
		return (HashMap) ds.getData().get(0);
	}

	/**
	 * Returns 1 when the flow is missing; isFlowShowHeader below returns true in that case.
	 */
	public static int GetFlowTType(Connection con, int id) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  ttype from oa_flow where id=" + String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getInt(0, "ttype");
		}
		return 1;
	}

	public static boolean isFlowShowHeader(Connection con, int id) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  showheader  from oa_flow where id=" + String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			if (ds.getInt(0, "showheader") == 1)
				return true;
			else
				return false;
		}
		return true;
	}

	public static String GetFlowStartGUID(Connection con, int id) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  firststepguid  from oa_flow where id=" + String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getString(0, "firststepguid");
		}
		return "";
	}

	public static String getNodePermitCommitScript(Connection con, String nodeguid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  permitcommitscript  from oa_flow_node  where guid='"
				+ nodeguid + "'");
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getString(0, "permitcommitscript");
		}
		return "";
	}

	public static int getWorkOwner(Connection con, int workid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  userid  from oa_mywork  where id=" + String.valueOf(workid));
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getInt(0, "userid");
		}
		return 0;

	}

	public static boolean GetFlowIsViewPublic(Connection con, int id) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  viewpublic    from oa_flow  where   id="
				+ String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			if (ds.getInt(0, "viewpublic") == 1) {
				return true;
			} else
				return false;
		}
		return false;
	}

	public static boolean GetFlowIsRunInMobile(Connection con, int id) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  newonmobileenable    from oa_flow  where   id="
				+ String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			if (ds.getInt(0, "newonmobileenable") == 1) {
				return true;
			} else
				return false;
		}
		return false;
	}

	/**
	 * The morecanview setting is expanded by NewsUtil into user ids. An empty setting grants
	 * nothing.
	 */
	public static boolean MoreCanViewIncludeMe(Connection con, int flowid, int userid) {
		FF.log("flowid=" + flowid);
		String s = FF.GetStringFromSQL(con, "select morecanview from oa_flow where id=" + flowid);
		if (s.equals(""))
			return false;
		ArrayList actorList = new ArrayList();
		NewsUtil.getUserListByConfig(con, s, "", actorList);
		return actorList.contains(new Integer(userid));
	}

	/**
	 * The script runs only when it is enabled and not blank. It is called as canView(userid,
	 * workid).
	 */
	public static boolean MoreCanViewWithScript(Connection con, int flowid, int userid, int workid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select morecanviewscriptenabled ,morecanviewscript from oa_flow where id=" + flowid);
		ds.retrieve();
		if (ds.getRowCount() == 0)
			return false;
		if (ds.getInt(0, "morecanviewscriptenabled") == 0)
			return false;
		String script = ds.getString(0, "morecanviewscript").trim();
		if (script.equals(""))
			return false;
		CommonScriptEngine cse = new CommonScriptEngine(null, script);
		Object v = cse.RunScript("canView", new Object[] { new Integer(userid), new Integer(workid) }, 300);
		if (v == null)
			return false;
		// The Rhino result is converted to Java and then to Boolean. A non-convertible value makes
		// the cast or conversion throw, and that yields false. Context.exit in finally pairs with
		// Context.enter.
		try {
			Context cx = Context.enter();
			v = RhinoTools.jsToJava(v, cx);
			v = ObjectTool.ChangeType(v, "java.lang.Boolean");
			return ((Boolean) v).booleanValue();
		} catch (Exception e) {
			return false;
		} finally {
			Context.exit();
		}
	}

	/**
	 * 获取工作流的第一步步骤的guid
	 * 
	 * @param con
	 * @param id,flowid
	 * @return
	 */
	public static String GetFlowFirstStepGUID(Connection con, int id) {
		// The start node is the single node with type_ = 1. An empty string is returned when there
		// is no such node or there is more than one.
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select   guid  from oa_flow_node  where  type_=1 and  flowid="
				+ String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getString(0, "guid");
		}
		return "";
	}

	/**
	 * This overload takes no connection and passes only the SQL to the helper.
	 */
	public static String GetFlowFirstStepGUID(int id) {
		return FF.GetStringFromSQL("select   guid  from oa_flow_node  where  type_=1 and  flowid=" + String.valueOf(id));
	}

	public static String GetFlowAutoTitleDefine(Connection con, int id) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  autotitle  from oa_flow  where id=" + id);
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getString(0, "autotitle");
		}
		return "";
	}

	/**
	 * 获取工作流的结束步骤的guid
	 * 
	 * @param con
	 * @param id,flowid
	 * @return
	 */
	public static String GetFlowEndGUID(Connection con, int id) {
		// The end node is the single node with type_ = -1.
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select   guid  from oa_flow_node  where  type_=-1 and  flowid="
				+ String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getString(0, "guid");
		}
		return "";
	}

	/**
	 * 获取工作流要求处理完成天数
	 * 
	 * @param con
	 * @param id,flowid
	 * @return
	 */
	public static int GetFlowNeeddays(Connection con, int id) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  needdays  from oa_flow   where id=" + id);
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getInt(0, "needdays");
		}
		return 0;
	}

	/**
	 * 判断流程查看权限
	 * 
	 * @param req
	 * @param workid
	 * @return
	 */
	public static boolean CanAccessThisWork(HttpServletRequest req, int workid) {
		// Borrows a connection from DBF and returns it in finally, including when RightVerify
		// returns normally. Any exception is logged and gives false.
		User user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			int userid = user.getId();
			int unit = user.getUnit();
			return RightVerify(req, con, userid, workid, false, unit);

		} catch (Exception e) {
			FF.log("CanAccessThisWork 发生错误： " + e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return false;
	}
	

	/**
	 * Runs the checks in order and returns true at the first one that succeeds. isnewFlow skips
	 * all of them. A missing work returns false.
	 */
	public static boolean RightVerify(HttpServletRequest req, Connection con, int userid, int workid,
			boolean isnewFlow, int unit) {
		if (isnewFlow)
			return true;
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select userid , flowid ,pworkid from oa_mywork  where id="
				+ workid);
		ds.retrieve();
		if (ds.getRowCount() == 0)
			return false;
		int owner = ds.getInt(0, "userid");
		int flowid = ds.getInt(0, "flowid");
		int pworkid = ds.getInt(0, "pworkid");
		// The work owner always has access, as does everyone when the flow is marked viewpublic.
		if (owner == userid) {
			return true;
		}
		if (FlowUtil.GetFlowIsViewPublic(con, flowid)) {
			return true;
		}

		if (FlowUtil.MoreCanViewIncludeMe(con, flowid, userid)) {
			return true;
		}
		if (FlowUtil.MoreCanViewWithScript(con, flowid, userid, workid)) {
			return true;
		}
		// 参与过流程进程
		ds.setSelect("select id from oa_mywork_process where workid=" + workid + "   and  ( executorid=" + userid
				+ "  or  owner_id=" + userid + ")");
		ds.retrieve();
		if (ds.getRowCount() > 0) {
			return true;
		}
		ds.setSelect("select id from oa_mywork_pass where workid=" + workid + "   and  ( userid_from= " + userid
				+ "  or  userid_to=" + userid + "  or  userid_to_origin=" + userid + "  or  owner_id=" + userid + ")");
		ds.retrieve();
		if (ds.getRowCount() > 0) {
			return true;
		}
		// 用户组负责人可查看组员参与的工作
		ds
				.setSelect("select count(a.id) from oa_group_user  a  , oa_group_master b  ,oa_mywork_process  c   where"
						+ "\ta.groupid = b.group_id and b.user_id= " + userid
						+ " and (  a.userid= c.executorid  or a.userid= c.owner_id)   and c.workid= " + workid);
		ds.retrieve();
		if (ds.getInt(0, 0) > 0) {
			return true;
		}
		// 流程管理员
		if (req != null) {
			// The user name is looked up in the managers list with indexOf, so any occurrence
			// counts. This check is skipped when there is no request.
			if (System_BaseInfo.getInstance(req).FlowManagerList.indexOf(User.UserID2Name(userid)) >= 0) {
				return true;
			}
		}
		// 撤回记录
		ds.setSelect("select id from oa_mywork_withdraw  where workid=" + workid + " and executorid=" + userid);
		ds.retrieve();
		if (ds.getRowCount() > 0) {
			return true;
		}

		// 获得该流程的批示权限
		ds.setSelect("select id from oa_mywork_postil  where workid=" + workid + " and executorid=" + userid);
		ds.retrieve();
		if (ds.getRowCount() > 0) {
			return true;
		}
		// 获得转办权限
		ds.setSelect("select id from oa_mywork_delegateapply where workid=" + workid + " and ( userid_from=" + userid
				+ " or  userid_to=" + userid + ")");
		ds.retrieve();
		if (ds.getRowCount() > 0) {
			return true;
		}
		// 获得转办权限
		ds.setSelect("select id from oa_mywork_delegatehistory where workid=" + workid + " and ( userid_from=" + userid
				+ " or  userid_to=" + userid + ")");
		ds.retrieve();
		if (ds.getRowCount() > 0) {
			return true;
		}
		// 判断延时递交能否被读取
		ds.setSelect("select id from oa_mywork_defer where workid=" + workid + " and ( userid_from=" + userid
				+ " or  userid_to=" + userid + ")");
		ds.retrieve();
		if (ds.getRowCount() > 0) {
			return true;
		}
		// Access to the parent work grants access to this one. After that, every child work whose
		// pworkid is this work is checked the same way.
		if (pworkid > 0 && RightVerify(req, con, userid, pworkid, false, unit)) {
			return true;
		}
		ds.setSelect("select id from oa_mywork where pworkid=" + workid);
		ds.retrieve();
		for (int i = 0; i < ds.getRowCount(); i++) {
			int subWorkid = ds.getInt(i, "id");
			if (RightVerify(req, con, userid, subWorkid, false, unit)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps the on-time code to its display label; codes other than 0 to 3 give an empty string.
	 */
	public static String WorkOnTime(int ontime) {
		switch (ontime) {
		case 0:
			return ("受理中");
		case 1:
			return ("按时");
		case 2:
			return ("逾期");
		case 3:
			return ("提前完成");
		default:
			return ("");
		}
	}

	/**
	 * 获取工作进程递交到哪些用户
	 * 
	 * @param con
	 * @param guid
	 * @return
	 */
	public static String CommitToUserNameList(Connection con, String guid) {
		// Builds one HTML link per child process (pguid equal to guid), pointing at
		// #process_id_<id> and showing the executor's full name. The result is empty when there
		// are no children.
		StringBuffer sb = new StringBuffer(1024);
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id , executorid    from oa_mywork_process  where  pguid='"
				+ guid + "'");
		ds.retrieve();
		for (int i = 0; i < ds.getRowCount(); i++) {
			sb.append("&nbsp;<a  href='#process_id_" + ds.getString(i, "id") + "'>"
					+ User.UserID2FullName(ds.getInt(i, "executorid")) + "</a>");
		}
		return sb.toString();
	}

	public static String getTemplateMasteTable(HttpServletRequest request, String templateid, String ttype, int unit) {
		// Both values become directory names in the template path, so each must be a single path
		// component.
		if (!isTemplatePathPart(templateid) || !isTemplatePathPart(ttype)) {
			return "";
		}
		String path = LoadFlowFormConfig.getTemplatePath(unit, templateid, ttype);
		byte[] db = FF.readBytesFromFile(path + "/db.xml");
		if (db.length == 0) {
			return "";
		}

		try {
			KXML xml = KXML.newInstance(db);
			Document document = new Document();
			document.parse(xml);
			Element[] dsc = document.getRootElement().getElements("datasource");
			String firstTable = "";
			String firstDSN = "";
			String masterTableName = "";
			// This records the first datasource name, the first single-row table on the default
			// connection, and the table flagged master. With no break, the last flagged table
			// wins.
			for (int di = 0; di < dsc.length; di++) {
				Element e = dsc[di];
				String dsname = e.getAttributeValue("name", "");
				if (firstDSN.equals(""))
					firstDSN = dsname;
				String type = e.getAttributeValue("type", "table");
				if (type.equalsIgnoreCase("table")) {
					boolean isMultiRow = e.getAttributeValue("rowcount", "single").equals("multi");
					e.getAttributeValue("defaultrowcount", 0);
					Element tableE = e.getElement("table");
					String cons = e.getAttributeValue("connection", "default");
					String tablename = tableE.getAttributeValue("name", "");
					if (cons.equals("default") && firstTable.equals("") && !isMultiRow)
						firstTable = tablename;
					if (tableE.getAttributeValue("master", false)) {
						masterTableName = tablename;
					}
				}
			}
			// Without a master flag, this falls back to the first table, then to the first
			// datasource name, and stores the choice through FlowManage. An explicitly flagged
			// master is not stored.
			if (masterTableName.equals("")) {
				masterTableName = firstTable;
				if (firstTable.equals(""))
					masterTableName = firstDSN;
				FlowManage.setMasterTable(request, unit, ttype, templateid, masterTableName);
			}
			return masterTableName;
		} catch (Exception e) {
			// 异常时，返回空字符串
			return "";
		}
	}

	/**
	 * A user may start a flow when it is public, when the user is listed in oa_flow_executor2, or
	 * when the user is a direct member (directly = 1) of a group in oa_flow_executor.
	 */
	public static boolean canNewSomeWork(Connection con, int userid, int flowid) {
		int ispublic = FF.GetIntFromSQL(con, "select ispublic from oa_flow  where id=" + flowid);
		if (ispublic == 1) {
			return true;
		}
		// 指定用户
		if (FF.GetIntFromSQL(con, "select userid from oa_flow_executor2 where flowid=" + flowid + "  and  userid="
				+ userid) > 0)
			return true;
		// 是指定用户组的直属成员
		int c = FF.GetIntFromSQL(con,
				" select  count( *)   from oa_group_user where groupid in   (select   groupid  from oa_flow_executor  where flowid="
						+ flowid + ") " + "\t and  userid=" + userid + " and directly=1");
		if (c > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 获得流程的名称
	 * 
	 * @param con
	 * @param id
	 * @return
	 */
	public static String getFlowName(Connection con, int id) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select name from oa_flow  where id=" + String.valueOf(id));
		ds.retrieve();
		ds.insertRow(999);
		return ds.getString(0, "name");
	}

	/**
	 * 获取流程的照片命名格式
	 * 
	 * @return
	 */
	public static ArrayList getPhotoNameListForTemplate(HttpServletRequest request) {
		// The list holds the trimmed, non-blank lines of photoname.txt from the template folder,
		// always followed by "随机命名". Invalid path parts return only that last entry.
		ArrayList list = new ArrayList();
		User user = User.getUserFromRequest(request);
		String templateid = FF.GetStringFromRequest(request, "templateid", "");
		String type = FF.GetStringFromRequest(request, "ttype", "form");
		if (!isTemplatePathPart(templateid) || !isTemplatePathPart(type)) {
			list.add("随机命名");
			return list;
		}
		String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, type);
		String file = path + File.separator + "photoname.txt";
		// The file's charset is detected first and used to decode it.
		String charsetName = DataStoreFactory.charsetDetect(file);
		// A read failure is ignored, so any lines read before it stay in the list.
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.equals("")) {
					continue;
				}
				list.add(line);
			}
			in.close();
		} catch (Exception e) {

		}
		list.add("随机命名");
		return list;
	}

	/**
	 * Rejects null, values containing '/', '\\' or NUL, and "." or "..", so the value cannot step
	 * out of the template directory when joined to a path.
	 */
	private static boolean isTemplatePathPart(String name) {
		if (name == null) {
			return false;
		}
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0 && !name.equals(".")
				&& !name.equals("..");
	}
	
	//获得主表
	public static String getMasterTableofFlow(Connection con,int flowid){
		// A non-empty mastertablename already stored for the flow's template is returned without
		// reading the file.
		String sql="select mastertablename from oa_workbook_template where id=( select template_id from oa_flow where id="+flowid+")";
		String table=FF.GetStringFromSQL(con,sql);
		if (!table.equals("")){
			return table;
		}
		int templateid=FF.GetIntFromSQL(con," select template_id from oa_flow where id="+flowid);
		// The path is built for unit 1 and the form type, using the flow's template id.
		String path=LoadFlowFormConfig.getTemplatePath(1, templateid+"", MyFile.FORM);
		byte[] db=FF.readBytesFromFile(path+"/db.xml");
		String masterTableName="";
		try{
			KXML xml = KXML.newInstance(db);
			Document document = new Document();
			document.parse(xml);
			Element[] dsc = document.getRootElement().getElements("datasource");
			String firstTable = "";
			for (int di = 0; di < dsc.length; di++) {
				Element e = dsc[di];
				e.getAttributeValue("name", "");
				String type = e.getAttributeValue("type", "table");
				if (type.equalsIgnoreCase("table")) {
					boolean isMultiRow = e.getAttributeValue("rowcount", "single").equals("multi");
					e.getAttributeValue("defaultrowcount", 0);
					Element tableE = e.getElement("table");
					String cons = e.getAttributeValue("connection", "default");
					String tablename = tableE.getAttributeValue("name", "");
					if (cons.equals("default") && firstTable.equals("")&&!isMultiRow)
						firstTable = tablename;
					if (tableE.getAttributeValue("master", false)) {
						masterTableName = tablename; 
					}
					// Unlike getTemplateMasteTable, this stops at the first table flagged master.
					if (!masterTableName.equals(""))break;
				}
			}
			// Without a flag, the first single-row default-connection table is used. There is no
			// fallback to a datasource name here.
			if (masterTableName.equals("")) {
				masterTableName=firstTable;
			}
		} catch (Exception e) {
			// 异常时，返回空字符串
			return "";
		}
		// The result is written back even when it is empty. Because only a non-empty stored name
		// is returned early, an empty name means the file is read again next time. Exceptions
		// return before anything is written.
		FF.SafeExecute(con,"update oa_workbook_template set mastertablename='"+masterTableName+"' where id="+templateid);
		return masterTableName;
	}
	
	
	//获得明细表
	public static String getDetailTableofFlow(Connection con,int flowid){
		//先获得主表
		String masterTableName=getMasterTableofFlow(con, flowid);
		// Reads db.xml again and returns the first table datasource whose table name differs from
		// the master. If the master is empty, that is simply the first table. Returns "" when
		// there is none or parsing fails.
		int templateid=FF.GetIntFromSQL(con," select template_id from oa_flow where id="+flowid);
		String path=LoadFlowFormConfig.getTemplatePath(1, templateid+"", MyFile.FORM);
		byte[] db=FF.readBytesFromFile(path+"/db.xml");
		try{
			KXML xml = KXML.newInstance(db);
			Document document = new Document();
			document.parse(xml);
			Element[] dsc = document.getRootElement().getElements("datasource");
			for (int di = 0; di < dsc.length; di++) {
				Element e = dsc[di];
				e.getAttributeValue("name", "");
				String type = e.getAttributeValue("type", "table");
				if (type.equalsIgnoreCase("table")) {
					e.getAttributeValue("rowcount", "single").equals("multi");
					e.getAttributeValue("defaultrowcount", 0);
					Element tableE = e.getElement("table");
					String tablename = tableE.getAttributeValue("name", "");
					if (!tablename.equals(masterTableName)) {
						return tablename;
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
	
	/**
	 * Reads billtype from the master-table row whose gguid matches the work's guid; with no master
	 * table, it logs the fact and returns "".
	 */
	public static String getBillTypeOfOneWork(Connection con,int workid,int flowid){
		String table=getMasterTableofFlow(con, flowid);
		if (table.equals("")){
			FF.log("流程"+flowid+"似乎没有定义表单或没有定义主表");
			return "";
		}
		// The table name comes from the template configuration and is placed directly in the SQL
		// text.
		String sql=" select billtype from "+table+" where gguid=( select guid from oa_mywork where id="+workid+")";
		String bt=FF.GetStringFromSQL(con,sql);
		return bt;
	}
}
