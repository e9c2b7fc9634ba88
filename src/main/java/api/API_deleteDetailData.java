/*
 * Deletes one row of a flow's detail table by its id. The flow id selects the detail table through
 * FlowUtil, the row is retrieved by id, removed and written back with update. Errors become
 * success false with the message.
 */
package api;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class API_deleteDetailData {

	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);

		param.getString("token", "");
		WorkFlow.getUserId(param, request);

		int flowid = param.getInt("flowid", 0);
		String id = param.getString("id", "");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			String detailTable = FlowUtil.getDetailTableofFlow(con, flowid);
			FF.log(param.toString());
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from " + detailTable);
			ds.setUpdateProperty(detailTable, "id", "*", "id");
			// The filter narrows the table query to rows with this id; deleteRow(0) then acts on
			// the first retrieved row.
			ds.retrieve(" id='" + id.replace("'", "''") + "'");
			ds.deleteRow(0);
			ds.update(true);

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
