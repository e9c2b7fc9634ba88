/*
 * Serves a user's workflow items as JSON: counts per box, a paged list of works, a work's
 * processing history, the outgoing steps from the user's pending node, and the candidate executors
 * for one step. The instance methods read the current user from the request and then call the
 * static versions, which take a user id and can be called without a request. Each method takes a
 * pooled connection from DBF and releases it in finally. Each method also starts from a reply with
 * success true and, on any exception, returns it with success false and the exception message.
 */
package weixin;

import java.sql.Connection;
import java.util.ArrayList;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.DalnerioTask;
import dalnerio.ZRPC;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.MyselfInfo;
import dalnerio.util.FF;

public class MyWork extends ZRPC {

	/**
	 * Resolves the caller from the request and delegates, so clients cannot ask for another user's
	 * counts.
	 */
	public JSONObject getWorkCount(JSONObject t) {
		User user = User.getUserFromRequest(request);
		return getWorkCount(user.getId());
	}

	public static JSONObject getWorkCount(int userid) {
		JSONObject ret = new JSONObject(
				"{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		// The unit property gives the day window; a missing or non-numeric value parses to 0 and
		// falls back to 90, so dn 90 keeps works dated within the last 90 days.
		int dn = FF.String2Int(DalnerioTask
				.$getUnitProperty(1, "移动工作台只统计几天内的工作"));
		if (dn == 0) {
			dn = 90;
		}
		Connection con = null;
		FF.log(dn);
		try {
			con = dbf.getConnection();

			// Counts pending process rows (state 0) assigned to this user, so a work with two
			// pending rows for the user counts twice.
			ret.put("todo", FF
					.GetIntFromSQL(
							con,
							"select count(*)  from oa_mywork_process a , oa_flow b , oa_mywork c  where  a.state=0 and a.executorid="
									+ userid
									+ "  and a.workid=c.id and c.flowid=b.id and b.newonmobileenable=1 "));
			// Counts distinct works that are still open (work state 0) where the user has a
			// finished process row, so several finished rows on one work count once.
			ret.put(
					"donedoing",
					FF.GetIntFromSQL(
							con,
							"select count(distinct c.id )  from oa_mywork_process a ,  oa_flow b ,   oa_mywork c   where  b.id=c.flowid  and  b.newonmobileenable=1 and  c.state=0 and a.state=1  and a.executorid="
									+ userid
									+ "  and a.workid=c.id  and c.rq> getdate() - "
									+ dn + ""));
			// Same as donedoing but for finished works (work state 1).
			ret.put(
					"doneend",
					FF.GetIntFromSQL(
							con,
							"select count( distinct c.id)  from oa_mywork_process a ,   oa_flow b ,  oa_mywork c  where   b.id=c.flowid  and  b.newonmobileenable=1 and  c.state=1 and a.state=1 and a.executorid="
									+ userid
									+ "  and a.workid=c.id and  c.rq> getdate() - "
									+ dn + ""));

			return ret;
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	public JSONObject getWorkList(JSONObject JSONReq) {
		User user = User.getUserFromRequest(request);
		return getWorkList(JSONReq, user.getId(), true);
	}

	/**
	 * Builds one page of works for a box and returns items, the next offset and a nomore flag;
	 * forMobile adds the newonmobileenable filter to the extra where clause.
	 */
	public static JSONObject getWorkList(JSONObject JSONReq, int userid,
			boolean forMobile) {

		JSONObject ret = new JSONObject(
				"{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		int dn = FF.String2Int(DalnerioTask
				.$getUnitProperty(1, "移动工作台只统计几天内的工作"));
		if (dn == 0) {
			dn = 90;
		}
		Connection con = null;

		JSONArray ja = new JSONArray();
		ret.put("items", ja);

		try {
			con = dbf.getConnection();
			// ignore is the number of rows already delivered and is read without a default, unlike
			// the other fields; once is the page size, default 10.
			int ignore = JSONReq.getInt("ignore");
			int once = JSONReq.getInt("once", 10);
			String box = JSONReq.getString("box", "");
			String key = JSONReq.getString("key", "");
			int fromgroupid = JSONReq.getInt("fromgroupid", 0);

			JSONReq.getInt("fromgroupid", 0);
			int templateid = JSONReq.getInt("templateid", 0);

			String nodeguid = JSONReq.getString("nodeguid", "");

			String backto = JSONReq.getString("backto", "");
			// backto is returned Base32-encoded rather than as sent.
			backto = Base32Coder.encode(backto);
			ret.put("backto", backto);

			// Optional filters go into this separate clause, which is handed to retrieve rather
			// than built into the box query.
			String where = "";

			if (forMobile) {
				where = FF.appendWhere(where, "  b.newonmobileenable=1 ", "and");
			}

			// Single quotes are doubled so the subject search text stays inside the SQL literal.
			if (!key.equals("")) {
				where = FF.appendWhere(where, "c.subject   like '%" + key.replace("'", "''")
						+ "%'", "and");
			}

			// Keeps rows where a user of group fromgroupid passed the work on to this process, or
			// was the first executor of it.
			if (fromgroupid > 0) {
				where = FF
						.appendWhere(
								where,
								" (  exists (select p.id  from oa_mywork_pass p     where p.userid_from = d.id and  d.groupid= "
										+ fromgroupid
										+ " and p.workid= a.workid and p.process_guid_to = a.guid  )  "
										+ "      or (  a.executorid=d.id and a.isfirst=1 and  d.groupid= "
										+ fromgroupid
										+ ")"
										+ "  )  ", "and");
			}

			String sql = "";

			if (box.equals("todo")) {
				sql = "select    b.name as flowname , c.id , c.flowid ,c.userid, c.rq, d.showname, c.subject ,c.lasttip  from    oa_flow b , oa_mywork c  , news_user d  where  c.flowid=b.id  and c.userid=d.id  and exists ( select id from oa_mywork_process a where a.executorid="
						+ userid
						+ "  and a.workid=c.id and a.state=0 )   order by c.flowid, c.rq  desc ";

				if (!nodeguid.equals("")) {
					sql = "select    b.name as flowname , c.id , c.flowid ,c.userid, c.rq, d.showname, c.subject ,c.lasttip  from    oa_flow b , oa_mywork c  , news_user d  where  c.flowid=b.id  and c.userid=d.id  and exists ( select id from oa_mywork_process a where a.executorid="
							+ userid
							+ "  and a.workid=c.id and a.state=0  and a.nodeguid='"
							+ nodeguid.replace("'", "''")
							+ "'  )   order by c.flowid, c.rq  desc ";
				}
			}
			// donedoing and doneend require a finished process row for this user and differ only
			// in the work state, 0 or 1, both limited to the dn-day window.
			if (box.equals("donedoing")) {
				sql = "select    b.name as flowname , c.id , c.flowid ,c.userid, c.rq, d.showname, c.subject ,c.lasttip  from    oa_flow b , oa_mywork c  , news_user d  where  c.flowid=b.id  and c.userid=d.id  and exists ( select id from oa_mywork_process a where a.executorid="
						+ userid
						+ "  and a.workid=c.id and a.state=1 ) and c.state=0  and c.rq> getdate() - "
						+ dn + "   order by c.flowid, c.rq  desc ";
			}

			// A box other than the three known ones leaves sql empty.
			if (box.equals("doneend")) {
				sql = "select    b.name as flowname , c.id , c.flowid ,c.userid, c.rq, d.showname, c.subject ,c.lasttip  from    oa_flow b , oa_mywork c  , news_user d  where  c.flowid=b.id  and c.userid=d.id  and exists ( select id from oa_mywork_process a where a.executorid="
						+ userid
						+ "  and a.workid=c.id and a.state=1 ) and c.state=1  and c.rq> getdate() - "
						+ dn + "   order by c.flowid, c.rq  desc ";
			}

			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			// Skips the first ignore rows and fetches at most once rows, giving offset-based
			// paging.
			ds.ignoreTopRow(ignore);
			ds.setOnceRetrieveCount(once);

			int n = ds.retrieve(where);
			
			
			FF.log(ds.getSelectLastRetrieved());
			
			for (int i = 0; i < ds.getRowCount(); i++) {
				JSONObject info = ds.getJSON(i, true);
				// Each row gets the avatar of the work's starter (userid), not of the current
				// user.
				info.put("headimg", MyselfInfo.getImg(null, ds.getInt(i, "userid")));
				ja.put(info);
			}

			ret.put("ph", DataStoreFactory.newGUID());
			
			// The client sends this back as the next ignore; with ignore 20 and 10 rows returned
			// it becomes 30, and a page of 0 rows sets nomore.
			ret.put("ignore", ignore + n);
			ret.put("nomore", n == 0);
			ret.put("noExpertLink", false);
			return ret;
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;

		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Lists every process row of work id with its node name and executor, ordered by commit date
	 * and then process date; each item also gets user_image and s_processdate, the process date
	 * formatted as yyyyMMdd HHmm.
	 */
	public JSONObject getWorkHistory(JSONObject JSONReq) {
		JSONObject ret = new JSONObject(
				"{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;

		try {

			con = dbf.getConnection();
			int userid = user.getId();

			int workid = JSONReq.getInt("id", 0);

			String sql = "select b.name as nodename , a.executorid, a.state , c.id, c.showname, a.commitdate, a.processdate , a.content from oa_mywork_process a , oa_flow_node b, news_user c where  a.workid="
					+ workid
					+ " and a.nodeguid=b.guid "
					+ " and a.executorid=c.id "
					+ " order by a.commitdate ,a.processdate ";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();

			JSONArray ja = new JSONArray();
			ret.put("items", ja);
			for (int i = 0; i < ds.getRowCount(); i++) {
				JSONObject info = ds.getJSON(i, true);

				info.put("user_image", MyselfInfo.getImg(request,
						ds.getInt(i, "executorid")));
				info.put("s_processdate",
						FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i,
								"processdate")));

				ja.put(info);
			}

			return ret;
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;

		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Resolves who can execute the step along the edge from_guid to to_guid of work id, returning
	 * items with id, showname and user_image.
	 */
	public JSONObject getWorkNextStepUserList(JSONObject JSONReq) {
		JSONObject ret = new JSONObject(
				"{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;

		try {

			con = dbf.getConnection();
			int userid = user.getId();

			int workid = JSONReq.getInt("id", 0);

			String from_guid = JSONReq.getString("from_guid", "");
			String to_guid = JSONReq.getString("to_guid", "");

			// The work row supplies the flow id and the owner, which the executor rules are
			// evaluated against.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from oa_mywork where id=" + workid);
			ds.retrieve();

			int flowid = ds.getInt(0, "flowid");
			int ThisWorkID = workid;
			int ThisWorkOwner = ds.getInt(0, "userid");

			String ThisFlowStartNodeGuid = ds.getString(0, "guid");

			String ThisFlowStartGUID = FlowUtil.GetFlowStartGUID(con, flowid);
			String ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, flowid);

			// Joins the edge to its target node to get the node's executor rules; only the first
			// row, in groupno order, is used below.
			String sql = "select   a.to_guid , from_guid, name  , name2 ,a.comment_, b.needdays, b.executorid ,b.sameaslastcount, b.groupid , b.executoridscript ,   b.excludeexecutoridscript ,b.type_   , b.sameasguid , b.sameasexecutor, b.sameasworkmate,  b.sameasmasterleader, b.sameasotherleader ,   b.sameasparentleader, b.sameasparentotherleader ,b.sameasparentmasterleader,  b.sameasdirectotherleader, b.sameasdirectmasterleader ,   b.relativeguid, b.relativegroup,b.relativegrouplimitbm ,   b.relativegrouplimitdw, a.script  , a.script2,a.checked ,b.multiprocess  ,b.multisession  from oa_flow_edge a , oa_flow_node b  where   a.to_guid = b.guid and  a.to_guid ='"
					+ to_guid.replace("'", "''")
					+ "' and a.from_guid='"
					+ from_guid.replace("'", "''")
					+ "'  order by groupno asc ";
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();

			// The node's 0/1 flag columns are turned into booleans, and the result is a list of
			// user ids.
			ArrayList<Integer> list = FE_Util
					.getUserList(con, to_guid, ds.getString(0, "executorid"),
							ds.getInt(0, "sameaslastcount"),
							ds.getString(0, "groupid"),
							ds.getString(0, "sameasguid"),
							ds.getInt(0, "sameasexecutor") == 1,
							ds.getInt(0, "sameasworkmate") == 1,
							ds.getInt(0, "sameasmasterleader") == 1,
							ds.getInt(0, "sameasotherleader") == 1,
							ds.getInt(0, "sameasparentleader") == 1,
							ds.getInt(0, "sameasparentmasterleader") == 1,
							ds.getInt(0, "sameasparentotherleader") == 1,
							ds.getInt(0, "sameasdirectmasterleader") == 1,
							ds.getInt(0, "sameasdirectotherleader") == 1,
							ds.getString(0, "relativeguid"),
							ds.getString(0, "relativegroup"),
							ds.getInt(0, "relativegrouplimitbm") == 1,
							ds.getInt(0, "relativegrouplimitdw") == 1,
							ds.getString(0, "name2"),
							ds.getString(0, "comment_"),
							ds.getInt(0, "needdays"), ThisFlowEndNodeGuid,
							user, ThisWorkID, ThisWorkOwner);

			JSONArray ja = new JSONArray();
			ret.put("items", ja);
			for (int i = 0; i < list.size(); i++) {
				JSONObject info = new JSONObject();
				int id = list.get(i);
				info.put("id", id);
				info.put("showname", User.UserID2ShowName(id));
				info.put("user_image", MyselfInfo.getImg(request, id));
				// The id -2 is shown with a fixed label in place of a user name.
				if (id == -2) {
					info.put("showname", "添加");
				}
				ja.put(info);
			}

			return ret;
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;

		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Lists the edges leaving the node where the current user has a pending process row on work
	 * id, each with isEndNode set when the edge leads to the flow's end node.
	 */
	public JSONObject getWorkNextStep(JSONObject JSONReq) {
		JSONObject ret = new JSONObject(
				"{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;

		try {

			con = dbf.getConnection();
			int userid = user.getId();

			int workid = JSONReq.getInt("id", 0);

			// Only the first pending row is used; it supplies the current node and the flow id for
			// the edge query.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from oa_mywork_process where workid=" + workid
							+ "  and state=0  and executorid=" + userid + "");
			ds.retrieve();

			String nodeGuid = ds.getString(0, "nodeguid");
			int flowid = ds.getInt(0, "flowid");

			String ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, flowid);

			// Edges are filtered by both flow id and source node, in groupno order.
			String sql = "select   a.to_guid , a.from_guid,  name  , name2 ,a.comment_, b.needdays, b.executorid ,b.sameaslastcount, b.groupid , b.executoridscript ,   b.excludeexecutoridscript ,b.type_   , b.sameasguid , b.sameasexecutor, b.sameasworkmate,  b.sameasmasterleader, b.sameasotherleader ,   b.sameasparentleader, b.sameasparentotherleader ,b.sameasparentmasterleader,  b.sameasdirectotherleader, b.sameasdirectmasterleader ,   b.relativeguid, b.relativegroup,b.relativegrouplimitbm ,   b.relativegrouplimitdw, a.script  , a.script2,a.checked ,b.multiprocess  ,b.multisession  from oa_flow_edge a , oa_flow_node b  where   a.to_guid = b.guid and  a.flowid="
					+ flowid
					+ " and a.from_guid='"
					+ nodeGuid
					+ "'  order by groupno asc ";
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();

			JSONArray ja = new JSONArray();
			ret.put("items", ja);
			for (int i = 0; i < ds.getRowCount(); i++) {
				JSONObject info = ds.getJSON(i, true);
				info.put("isEndNode",
						ds.getString(i, "to_guid").equals(ThisFlowEndNodeGuid));
				ja.put(info);
			}

			return ret;
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;

		} finally {
			dbf.ReleaseConnection(con);
		}
	}

}
