/*
 * Lists the earlier passes a work item can be sent back along, giving each sender's pass id, name,
 * user id, node name and avatar under "items". One of two queries is chosen from the work record's
 * owner and state. Errors return success false with the message.
 */
package api;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.mail.jstl.MyselfInfo;

public class API_getWorkUntreadList {

	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		String token = param.getString("token", "");
		int userid = WorkFlow.getUserId(param, request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONArray list = new JSONArray();
		try {
			con = dbf.getConnection();
			int workid = param.getInt("workid", 0);
			String sql = "";
			DataStore_2 ds;
		 sql = "select id,userid,flowid, state  from oa_mywork  where id="+workid;
		 ds =   DataStoreFactory.newDataStore(con, sql);
		 ds.retrieve();
			int flowid = ds.getInt(0, "flowid"); 
			// Both conditions are needed. For example, the owner of a work whose state is 0 takes
			// the else branch, like any other user. The true branch reads passes into process
			// records at the flow's node of type_ -1.
			if( ds.getInt(0, "userid")==userid&& ds.getInt(0, "state")==1) {
				// 工作发起人且工作已结束：取结束节点的退回来源
				 sql =
				" select a.id as passid , u.showname as username, u.id as userid,  b.name as nodename "
				+ " from oa_mywork_pass a "
				+ " join news_user u on ( a.userid_from = u.id) "
				+ " join oa_flow_node b on (a.nodeguid_from =b.guid) "
				+ " where process_guid_to in ( "
				+ " select  guid from oa_mywork_process where workid=  "
				+  workid 
				+ "   and nodeguid = " +
				"    ( select guid from oa_flow_node where flowid="+flowid +" and type_=-1 " +
				"    ) "+
				"  ) "
				;
				
			}else {
			// Passes into the caller's own pending (state 0) process records on this work.
			sql =
			" select a.id as passid , u.showname as username, u.id as userid, b.name as nodename "
			+ " from oa_mywork_pass a "
			+ " join news_user u on ( a.userid_from = u.id) "
			+ " join oa_flow_node b on (a.nodeguid_from =b.guid) "
			+ " where process_guid_to in ( "
			+ " select  guid from oa_mywork_process where workid=  "
			+  workid + " "
			+ "  and executorid=" + userid+" and state=0" + " ) "
			;
			}
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();

			JSONArray ja = new JSONArray();
			ret.put("items", ja);
			for (int i = 0; i < ds.getRowCount(); i++) {
				JSONObject info = ds.getJSON(i, true);
				// The avatar is looked up from the sender's userid column in the result.
				info.put("user_image", MyselfInfo.getImg(request, ds.getInt(i, "userid")));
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
}
