/*
 * Saves one row of a flow's master or detail table for the work identified by gguid. If a master
 * row arrives before any work exists, it first creates an empty work shell. The work id is looked
 * up in oa_mywork by guid, and detail saves without a work are rejected. A new master work is
 * created through MyFlowManage.Edit, whose reply is read with ZDataParser. The row is then found
 * or inserted by id, every field from data is copied onto it, and the DataStore is updated;
 * failures become success false with the message.
 */
package api;

import flow.ZDataParser;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.flow.jsprpc.MyFlowManage;
import dalnerio.util.FF;

/**
 * 保存明细数据,如果有主表id，并且id=0 ，则创建工作
 */
public class API_dataSave {

	public static JSONObject run(final JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		param.getString("token", "");
		int userid = WorkFlow.getUserId(param, request);
		int flowid = param.getInt("flowid", 0);
		String table = param.getString("table", "");
		JSONObject data = param.getJSONObject("data", null);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			String gguid = param.getString("gguid", "");
			// Single quotes are doubled so the gguid stays one SQL string literal in the queries
			// built below.
			String sqlGguid = gguid.replace("'", "''");

			int templateid = FlowUtil.getTemplateIDOfFlow(con, flowid);

			// 根据 guid 获取workid
			int workid = FF.GetIntFromSQL(con, "select id from oa_mywork where guid='" + sqlGguid + "'");

			String detailTable = FlowUtil.getDetailTableofFlow(con, flowid);
			String masterTable = FlowUtil.getMasterTableofFlow(con, flowid);
			// 如果存储明细数据，而工作id为0 ，就提示先保存主表数据
			if (workid == 0 && table.equalsIgnoreCase(detailTable)) {
				throw new Exception("保存明细表之前，需要先保存主表");
			}
			// 如果存储主表数据，而工作id为0 ,则创建一个空白的工作。
			// 空壳子
			if (workid == 0 && table.equalsIgnoreCase(masterTable)) {

				// The subject joins the user's show name, this date and the flow name with
				// hyphens, and the same date string is also passed to Edit.
				String rq = FF.Get_yyyyMMdd_Date(new Date());

				String subject = User.UserID2ShowName(userid) + "-" + rq + "-" + FlowUtil.getFlowName(con, flowid);
				String s = MyFlowManage.Edit(request, con, userid, "0", flowid + "", templateid + "", "", subject, "0",
						"", gguid, "0", rq, "", "", "", 0);
				ZDataParser zdp = new ZDataParser(s);
				// A missing ok counts as true; any other value aborts with the reply's error text,
				// otherwise id carries the new work id.
				if (!zdp.get("ok", "true").equalsIgnoreCase("true")) {
					throw new Exception(zdp.get("error", ""));
				}
				workid = zdp.get("id", 0);
				ret.put("workid", workid);
			}

			String id = data.getString("id", "");
			int inner_xh = 0;
			// An empty id means a new row: master rows reuse the gguid as their id, and detail
			// rows get a fresh GUID plus the next inner_xh, e.g. an existing maximum of 3 gives 4.
			if (id.equals("")) {
				// 主表id 和gguid 一致。
				if (table.equalsIgnoreCase(masterTable)) {

					id = gguid;
				} else {
					id = DataStoreFactory.newGUID();
					// 找到gguid下面的最大inner_xh +1
					inner_xh = FF.GetIntFromSQL(con,
							"select max(inner_xh ) from  " + table + " where  gguid='" + sqlGguid + "'") + 1;
				}
			}
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from " + table + " where gguid='" + sqlGguid + "'    ");
			ds.setUpdateProperty(table, "id", "*", "id");
			// The id filter narrows the gguid query to one row; with zero rows a new one is
			// inserted, and only that new row gets id and inner_xh set, so an existing row keeps
			// its inner_xh.
			ds.retrieve("id='" + id.replace("'", "''") + "' ");
			if (ds.getRowCount() == 0) {
				ds.insertRow(0);
				ds.setValue(0, "id", id);
				ds.setValue(0, "inner_xh", inner_xh);
			}
			ds.setValue(0, "gguid", gguid);

			// Every key in data is written as a string value, so each key must name a column of
			// the table.
			for (Object ox : data.getMap().keySet()) {
				String col = (String) ox;
				String value = data.getString(col);
				ds.setValue(0, col, value);
			}
			// update reports failure by returning false, so its error is rethrown here for the
			// catch to report.
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			ret.put("workid", workid);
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
