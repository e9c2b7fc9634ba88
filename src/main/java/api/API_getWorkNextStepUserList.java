/*
 * Lists the candidate executors for one edge, named by fromguid and toguid, of the work given by
 * workid. It reads the work record for the flow and owner, finds the flow's end node, loads that
 * edge with its target node's settings, and feeds row 0 to FE_Util.getUserList. Unlike
 * API_getWorkNextStepAndUser, the -2 entry stays in the list and is relabelled. Errors return
 * success false with the message.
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

public class API_getWorkNextStepUserList {

	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		String token = param.getString("token", "");
		int userid = WorkFlow.getUserId(param, request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		
		try {
			con = dbf.getConnection();
			int workid = param.getInt("workid", 0);
			String from_guid = param.getString("fromguid", "");
			// Both default to an empty string when the key is absent.
			String to_guid = param.getString("toguid", "");
			
			DataStore_2 ds;

			String sql = "select * from oa_mywork where id=" + workid;
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			int flowid = ds.getInt(0, "flowid");
			int ThisWorkID = workid;
			int ThisWorkOwner = ds.getInt(0, "userid");

			String MyWorkGUID = ds.getString(0, "guid");
			String ThisFlowStartNodeGuid = FlowUtil.GetFlowStartGUID(con, flowid);
			// The end node guid is passed to FE_Util.getUserList.
			String ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, flowid);
			
			// 获取指定连线的目标节点配置
			sql = "select   a.to_guid "
					+ ", from_guid"
					+ ", name  , name2 ,a.comment_, b.needdays, b.executorid ,b.sameaslastcount, b.groupid , b.executoridscript ,   b.excludeexecutoridscript "
					+ ",b.type_   "
					+ ", b.sameasguid , b.sameasexecutor, b.sameasworkmate,  b.sameasmasterleader, b.sameasotherleader ,   b.sameasparentleader, b.sameasparentotherleader ,b.sameasparentmasterleader,  b.sameasdirectotherleader, b.sameasdirectmasterleader ,   b.relativeguid, b.relativegroup,b.relativegrouplimitbm ,   "
					+ "b.relativegrouplimitdw" + ", a.script  " + ", a.script2" + ",a.checked " + ",b.multiprocess " + " ,b.multisession "
					+ " from oa_flow_edge a , oa_flow_node b  where   a.to_guid = b.guid"
					+ " and  a.to_guid ='" + to_guid.replace("'", "''") + "' and a.from_guid='" + from_guid.replace("'", "''") + "'"
					+ "  order by groupno asc "
			;
			// The edge is found by its two guids alone, with single quotes in each doubled. Only
			// row 0 is used, so if several edges share the pair, the lowest groupno wins.
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();

			// Flags count as true only when the column equals 1; the current user is wrapped in a
			// new User with fixed extra fields.
			ArrayList<Integer> list = FE_Util.getUserList(con, to_guid, ds.getString(0, "executorid"), ds.getInt(0, "sameaslastcount"), ds.getString(0, "groupid"), ds.getString(0, "sameasguid"),
					ds.getInt(0, "sameasexecutor") == 1, ds.getInt(0, "sameasworkmate") == 1,
					ds.getInt(0, "sameasmasterleader") == 1, ds.getInt(0, "sameasotherleader") == 1, ds.getInt(0, "sameasparentleader") == 1,
					ds.getInt(0, "sameasparentmasterleader") == 1, ds.getInt(0, "sameasparentotherleader") == 1, ds.getInt(0, "sameasdirectmasterleader") == 1,
					ds.getInt(0, "sameasdirectotherleader") == 1, ds.getString(0, "relativeguid"), ds.getString(0, "relativegroup"), ds.getInt(0, "relativegrouplimitbm") == 1,
					ds.getInt(0, "relativegrouplimitdw") == 1,
					ds.getString(0, "name2"), ds.getString(0, "comment_"), ds.getInt(0, "needdays"), ThisFlowEndNodeGuid, new User(userid, 1, User.UserID2Name(userid), User.UserID2ShowName(userid), 1, "", "", 1, "",
							true), ThisWorkID, ThisWorkOwner);
			
			JSONArray ja = new JSONArray();
			ret.put("items", ja);

			// Each id becomes one item with id, showname and user_image, in the order the list
			// returns.
			for (int i = 0; i < list.size(); i++) {
				JSONObject info = new JSONObject();
				int id = list.get(i);

				info.put("id", id);

				info.put("showname", User.UserID2ShowName(id));
				info.put("user_image", MyselfInfo.getImg(request, id));
				// The -2 entry stays in items, but its display name is replaced by the fixed
				// label.
				if (id == -2) {
					info.put("showname","添加");
				}
				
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
