/*
 * Serves autocomplete suggestions. It decrypts a JSON definition that holds an SQL expression and
 * the names of a show column and a data column. It then evaluates that expression with JEP, using
 * each field of the data object as a string variable, runs the resulting SQL and returns the rows
 * as items with show and data values. Any exception becomes success false with its message, and
 * the pooled connection is released in finally on every path.
 */
package api;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nfunk.jep.JEP;

import dalnerio.DBF;
import dalnerio.util.FF;

/**
 * 返回自动完成数据
 */

/*

## 入参  
token: 登录令牌   
define: {sql: "select id as data,name as show ",showCol:"show" ,dataCol:"data" }  (加密后传入)
data:  {fieldx: "寻途"  }   

## 出参 
  items :[{show:"概率性"，data:"12223"} ] 

*/
public class API_autoComplete {
	public static JSONObject run(final JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		param.getString("token", "");
		// The returned user id is not used in this method.
		WorkFlow.getUserId(param, request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String define = param.getString("define", "");

			JSONObject data = param.getJSONObject("data", null);
			FF.log("define=" + define);
			FF.log("data=" + data.toString());
			// 解密 define
			define = FF.DecryptString(define);

			JSONObject def = new JSONObject(define);
			String sql = def.getString("sql", "");
			FF.log(" sql= " + sql);

			String showCol = def.getString("showCol", "");
			String dataCol = def.getString("dataCol", "'");

			// 用 data 中的字段作为变量计算出最终的 sql
			JEP p = new JEP();
			// Each data key becomes a JEP variable holding a string, so the sql expression can
			// refer to it by name; the expression must evaluate to a String or the cast after
			// parsing fails.
			for (Object ox : data.getMap().keySet()) {
				String col = (String) ox;
				String val = data.getString(col, "");
				p.addVariableAsObject(col, val);
			}
			p.parseExpression(sql);
			sql = (String) p.getValueAsObject();
			FF.log("autocomplete  sql= " + sql);

			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.setOnceRetrieveCount(50);
			ds.retrieve();

			JSONArray ja = new JSONArray();
			ret.put("items", ja);
			// Each row maps dataCol to data and showCol to show, matching the items shape
			// described above the class.
			for (int i = 0; i < ds.getRowCount(); i++) {
				JSONObject info = new JSONObject();
				info.put("data", ds.getString(i, dataCol));
				info.put("show", ds.getString(i, showCol));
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
