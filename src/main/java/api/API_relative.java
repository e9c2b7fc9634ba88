/*
 * Runs a lookup query defined by an encrypted JSON definition and returns selected columns under
 * new names. The definition's "sql" entry is a JEP expression, evaluated with each request data
 * value as a string variable to produce the SQL text. Each row is then mapped through the "copyto"
 * list into "items". Errors return success false with the message.
 */
package api;

import java.sql.Connection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nfunk.jep.JEP;

import dalnerio.DBF;
import dalnerio.util.FF;

public class API_relative {

	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		String token = param.getString("token", "");
		int user_id = WorkFlow.getUserId(param, request);

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {

			con = dbf.getConnection();
			String define = param.getString("define", "");
			JSONObject data = param.getJSONObject("data", null);

			// The decrypted text must be a JSON object; "sql" and "copyto" are read from it.
			define = FF.DecryptString(define);
			JSONObject def;
			def = new JSONObject(define);

			String sql = def.getString("sql", "");

			// sql 定义是一个表达式，用 data 中的值作为变量求值
			JEP p = new JEP();
			Iterator it = data.getMap().keySet().iterator();
			while (it.hasNext()) {
				String col = (String) it.next();
				String val = data.getString(col, "");
				// Single quotes in each value are doubled before the expression uses it.
				p.addVariableAsObject(col, val.replace("'", "''"));
			}
			p.parseExpression(sql);
			// The expression must evaluate to a String, or the cast fails.
			sql = (String) p.getValueAsObject();

			FF.log("autocomplete  sql= " + sql);

			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.setOnceRetrieveCount(50);
			ds.retrieve();
			// With no rows, one blank row is inserted, so items always holds at least one object.
			if (ds.getRowCount() == 0) {
				ds.insertRow(0);
			}

			JSONArray ja = new JSONArray();
			ret.put("items", ja);
			JSONArray copyto = def.getJSONArray("copyto", null);

			for (int i = 0; i < ds.getRowCount(); i++) {
				JSONObject oneInfo = new JSONObject();
				// Each copyto entry maps one column. For example, {fromCol:"name", toCol:"title"}
				// copies column name into key title, and a null value becomes "".
				for (int j = 0; j < copyto.length(); j++) {
					String fromCol = copyto.getJSONObject(j).getString("fromCol", "");
					String toCol = copyto.getJSONObject(j).getString("toCol", "");
					Object v = ds.getValue(i, fromCol);
					if (v == null) {
						v = "";
					}
					oneInfo.put(toCol, v);
				}
				ja.put(oneInfo);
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
