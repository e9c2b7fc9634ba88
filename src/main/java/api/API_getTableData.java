/*
 * Returns rows of a flow's detail table for one gguid, ordered by inner_xh, as a data array; when
 * id is given, only rows with that id are returned. The detail table name comes from FlowUtil for
 * the flowid, and errors become success false with the message.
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

/**
 * 获取明细数据，id 不为空则取一条
 */
public class API_getTableData {

	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		param.getString("token", "");
		WorkFlow.getUserId(param, request);
		int flowid = param.getInt("flowid", 0);
		String gguid = param.getString("gguid", "");
		String id = param.getString("id", "");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			String detailTable = FlowUtil.getDetailTableofFlow(con, flowid);
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from " + detailTable + " where gguid='" + gguid.replace("'", "''")
							+ "'  order by inner_xh asc ");
			// An empty id retrieves every row of the gguid; otherwise the id filter is added to
			// the gguid query.
			if (id.equals("")) {
				ds.retrieve();
			} else {
				ds.retrieve(" id='" + id.replace("'", "''") + "'");
			}
			JSONArray datas = new JSONArray();
			for (int di = 0; di < ds.getRowCount(); di++) {
				datas.put(ds.getJSON(di, false));
			}
			ret.put("data", datas);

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
