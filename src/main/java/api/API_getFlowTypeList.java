/*
 * Lists flows marked newonmobileenable=1 as id and name objects under flowtypes, ordered by
 * displayorder. The array is attached to ret before the query runs, so a failure still returns the
 * flowtypes collected so far along with success false.
 */
package api;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;

public class API_getFlowTypeList {
	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		param.getString("token", "");
		WorkFlow.getUserId(param, request);
		
		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONArray list = new JSONArray();
		ret.put("flowtypes", list);
		try {
			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select id,name  from oa_flow where newonmobileenable=1 order by displayorder asc ");
			// The value returned by retrieve serves as the row count for the loop.
			int n = ds.retrieve();
			for (int i = 0; i < n; i++) {
				list.put(ds.getJSON(i, false));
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
