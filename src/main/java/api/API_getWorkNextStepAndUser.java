/*
 * Builds the same next-step list as API_getWorkNextStep, but also resolves the candidate executors
 * for each outgoing edge. run reads the work record for the flow and owner, then the caller's
 * pending process record for the current node and its config, then the edges. It calls getUserList
 * once per edge row, with the same open connection, so each item gets its "users" before it is
 * appended. Any exception becomes success false with the message, and the connection is released
 * in finally.
 */
package api;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.MyselfInfo;

public class API_getWorkNextStepAndUser {

	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);

		int userid = WorkFlow.getUserId(param, request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONArray list = new JSONArray();//列表
		ret.put("data", list);
		try {
			con = dbf.getConnection();
			int workid = param.getInt("workid", 0);
			DataStore_2 ds;

			// Row 0 of the work record supplies flowid and the owner's userid, and both are passed
			// to every user lookup.
			String sql = "select * from oa_mywork where id=" + workid;
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			int flowid = ds.getInt(0, "flowid");
			int ThisWorkID = workid;
			int ThisWorkOwner = ds.getInt(0, "userid");

			String MyWorkGUID = ds.getString(0, "guid");
			String ThisFlowStartNodeGuid = FlowUtil.GetFlowStartGUID(con, flowid);
			String ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, flowid);

			sql = "select * from oa_mywork_process where workid=" + workid + "  and state=0 " + " and executorid=" + userid;
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			String nodeGuid = ds.getString(0, "nodeguid");

			ret.put("processid", ds.getInt(0, "id"));
			ret.put("nodename", FlowUtil.GUID2NodeName(con, nodeGuid));
			// nodeConfig is row 0 of the current node's configuration, serialised the same way as
			// the edge rows.
			ret.put("nodeConfig", FE_Util.getFlowNodeConfig(con, nodeGuid).getJSON(0, true));
			// 获取当前节点的下一步节点列表
			sql = "select   a.to_guid as toguid " + ",b.code" + ", a.from_guid  as fromguid ,  name  , name2 ,a.comment_, b.needdays, b.executorid ,b.sameaslastcount, b.groupid , b.executoridscript ,   b.excludeexecutoridscript "
					+ ",b.type_   "
					+ ", b.sameasguid , b.sameasexecutor, b.sameasworkmate,  b.sameasmasterleader, b.sameasotherleader ,   b.sameasparentleader, b.sameasparentotherleader ,b.sameasparentmasterleader,  b.sameasdirectotherleader, b.sameasdirectmasterleader ,   b.relativeguid, b.relativegroup,b.relativegrouplimitbm ,   "
					+ "b.relativegrouplimitdw" + ", a.script   " + ", a.script2   " + ",a.checked " + ",b.multiprocess " + " ,b.multisession "
					+ " from oa_flow_edge a , oa_flow_node b  where   a.to_guid = b.guid"
					+ " and  a.flowid=" + flowid + " and a.from_guid='" + nodeGuid + "'  order by groupno asc "
			;
			// Same edge query as API_getWorkNextStep, plus b.code, still ordered by groupno.
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();

			JSONArray ja = new JSONArray();
			ret.put("items", ja);

			for (int i = 0; i < ds.getRowCount(); i++) {
				JSONObject info = ds.getJSON(i, true);
				info.put("isEndNode", ds.getString(i, "toguid").equals(ThisFlowEndNodeGuid));
				// Passes the data store and row index instead of values, so getUserList can read
				// that edge's assignment columns itself.
				getUserList(request, con, userid, ThisWorkID, ThisWorkOwner, info, ds, i, ThisFlowEndNodeGuid);
				ja.put(info);
			}

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Turns one edge row's executor-assignment columns into FE_Util.getUserList arguments. Flag
	 * columns are ints and count as true only when they equal 1, so a stored 2 reads as false. The
	 * caller is wrapped in a new User built from the id and names, with the other fields fixed. ds
	 * must be the edge query, with its toguid and fromguid aliases.
	 */
	public static void getUserList(HttpServletRequest request, Connection con, int userid, int ThisWorkID, int ThisWorkOwner, JSONObject info, DataStore_2 ds, int row, String ThisFlowEndNodeGuid) {
		String NodeGUID = ds.getString(row, "fromguid");
		String to_guid = ds.getString(row, "toguid");
		ArrayList<Integer> list = FE_Util.getUserList(con, to_guid, ds.getString(row, "executorid"), ds.getInt(row, "sameaslastcount"), ds.getString(row, "groupid"), ds.getString(row, "sameasguid"),
				ds.getInt(row, "sameasexecutor") == 1, ds.getInt(row, "sameasworkmate") == 1,
				ds.getInt(row, "sameasmasterleader") == 1, ds.getInt(row, "sameasotherleader") == 1, ds.getInt(row, "sameasparentleader") == 1,
				ds.getInt(row, "sameasparentmasterleader") == 1, ds.getInt(row, "sameasparentotherleader") == 1, ds.getInt(row, "sameasdirectmasterleader") == 1,
				ds.getInt(row, "sameasdirectotherleader") == 1, ds.getString(row, "relativeguid"), ds.getString(row, "relativegroup"), ds.getInt(row, "relativegrouplimitbm") == 1,
				ds.getInt(row, "relativegrouplimitdw") == 1,
				ds.getString(row, "name2"), ds.getString(row, "comment_"), ds.getInt(row, "needdays"), ThisFlowEndNodeGuid, new User(userid, 1, User.UserID2Name(userid), User.UserID2ShowName(userid), 1, "", "", 1, "",
						true), ThisWorkID, ThisWorkOwner);
		JSONArray ja = new JSONArray();
		// Attached before it is filled; the later ja.put calls still show in info because info
		// holds this same array object.
		info.put("users", ja);

		for (int i = 0; i < list.size(); i++) {
			JSONObject one = new JSONObject();
			int id = list.get(i);

			one.put("id", id);
			one.put("showname", User.UserID2ShowName(id));
			one.put("user_image", MyselfInfo.getImg(request, id));
			// The -2 marker is looked up like the others but kept out of users. selectUser is only
			// ever set to true, so the key is absent when no -2 appears.
			if (id == -2) {
				// -2 表示需要手动选择执行人
				info.put("selectUser", true);
			} else {
				ja.put(one);
			}

		}
	}

}
