/*
 * Looks up the caller's pending process record for a work item and returns the outgoing edges of
 * its current node as JSON "items", each joined with the target node's settings. Any exception
 * becomes success false with its message, and the pooled connection is released in finally on
 * every path.
 */
package api;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.flow.engine.ui.FlowUtil;

public class API_getWorkNextStep {

	/**
	 * The reply always holds an empty "data" array; the results go in "items", "processid" and
	 * "nodename".
	 */
	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		String token = param.getString("token", "");
		int userid = WorkFlow.getUserId(param, request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONArray list = new JSONArray();//列表
		ret.put("data", list);
		try {
			con = dbf.getConnection();
			int workid = param.getInt("workid", 0);
			DataStore_2 ds;

			// Only the user's unprocessed (state 0) records on this work count, and only row 0 is
			// read, so with several pending records the first one returned fixes the current node.
			String sql = "select * from oa_mywork_process where workid=" + workid + "  and state=0 " + " and executorid=" + userid;
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			String nodeGuid = ds.getString(0, "nodeguid");

			int flowid = ds.getInt(0, "flowid");// 流程id
			ret.put("processid", ds.getInt(0, "id"));
			ret.put("nodename", FlowUtil.GUID2NodeName(con, nodeGuid));

			// Fetched once so that each edge below can be compared with it.
			String ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, flowid);

			// 获取当前节点的下一步节点列表
			sql = "select   a.to_guid as toguid , a.from_guid  as fromguid ,  name  , name2 ,a.comment_, b.needdays, b.executorid ,b.sameaslastcount, b.groupid , b.executoridscript ,   b.excludeexecutoridscript ,b.type_   "
					+ ", b.sameasguid , b.sameasexecutor, b.sameasworkmate,  b.sameasmasterleader, b.sameasotherleader ,   b.sameasparentleader, b.sameasparentotherleader ,b.sameasparentmasterleader,  b.sameasdirectotherleader, b.sameasdirectmasterleader ,   b.relativeguid, b.relativegroup,b.relativegrouplimitbm ,   "
					+ "b.relativegrouplimitdw" + ", a.script  " + ", a.script2" + ",a.checked " + ",b.multiprocess " + " ,b.multisession "
					+ " from oa_flow_edge a , oa_flow_node b  where   a.to_guid = b.guid"
					+ " and  a.flowid=" + flowid + " and a.from_guid='" + nodeGuid + "'  order by groupno asc "
			;
			// Edges come back ordered by groupno, and items keep that order.
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();

			JSONArray ja = new JSONArray();
			ret.put("items", ja);
			for (int i = 0; i < ds.getRowCount(); i++) {
				JSONObject info = ds.getJSON(i, true);
				// For example, an edge whose toguid equals ThisFlowEndNodeGuid gets isEndNode
				// true; every other edge gets false.
				info.put("isEndNode", ds.getString(i, "toguid").equals(ThisFlowEndNodeGuid));
				ja.put(info);
			}

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally {
			// This runs on success and on failure, including the early return in catch.
			dbf.ReleaseConnection(con);
		}

		return ret;
	}
}
