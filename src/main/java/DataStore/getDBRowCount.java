/*
 * Returns the unpaged row count of a DataStore query. The call is accepted only when the encrypted
 * id, decrypted with the control name as key, gives back that name. The template id is decrypted
 * the same way and used to load the template's server-side function list and table or query
 * definitions from FormCache. If the template defines a function named after the control plus
 * DBRowCountOnServer, the count comes from running that script. Otherwise getRowCount counts the
 * select on the dsn connection, trying a wrapped count query, then a temporary view, then walking
 * every row.
 */
package DataStore;

import renrevia.FormCache;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.impl.DataStoreFactory;
import jun.db.impl.SingleSqlParse;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;
import dalnerio.util.TimeStamp;

/**
 * 取得DataStore不分页的总行数。
 *
 */
@WebServlet(name = "getDBRowCount", urlPatterns = { "/DataStore/getDBRowCount" })
public class getDBRowCount extends RPC {
	@Override
	protected JSONObject execute(HttpServletRequest request, HttpServletResponse response, JSONObject parm) throws ServletException, IOException {

		TimeStamp tm = new TimeStamp(true);
		JSONObject ret = new JSONObject();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			String name = parm.getString("name", "");//控件名称
			String identify = parm.getString("id", "");//控件加密后的名称
			String templateid = parm.getString("templateid", "");//加密后的templateid
			String currentGUID = parm.getString("currentGUID", "");
			JSONObject retrieveContext = parm.getJSONObject("retrieveContext", new JSONObject());
			FF.JSONEncodeForSQL(retrieveContext);

			if (!FF.DecryptString(identify, name).equals(name)) {
				throw new Exception("非常访问");
			}

			templateid = FF.DecryptString(templateid, name);
			JSONArray functionList = new JSONArray(FormCache.getCacheForFunctionListOnServer(templateid));
			ArrayList<String> functionListOnServer = functionList.toArrayList();

			String scriptID = templateid;
			String dsn = parm.getString("dsn", "");
			String dsname = parm.getString("name", "");
			String select = parm.getString("select", "");
			String where = parm.getString("where", "");

			// A select that does not begin with the word select is treated as encrypted and is
			// decrypted with the RenreVia key.
			if (!select.trim().toLowerCase().startsWith("select")) {
				select = FF.DecryptString(select, renrevia.RenreVia.KEY);
			}
			tm.stamp(" getDBRowCount  sql:" + select);
			tm.stamp(" getDBRowCount  where:" + where);
			JSONArray additionalWhere = parm.getJSONArray("additionalWhere", new JSONArray());

			JSONObject tableAndQuery = FormCache.getTableOrQueryInTemplate(templateid);
			if (tableAndQuery == null) {
				throw FormCache.TABLE_OR_QUERY_DEFINE_NOT_EXISTS;
			}

			// For example, a control named orders is counted by script only if the list holds
			// ordersDBRowCountOnServer.
			boolean retrieveByScript = functionListOnServer.contains(dsname + "DBRowCountOnServer");
			String dynamicWhereOnServer = retrieve.buildDynamicWhereOnServer(request, response, scriptID, tableAndQuery, name, currentGUID, templateid, retrieveContext, tm);
			tm.stamp("服务端动态条件：" + dynamicWhereOnServer);
			where = FF.appendWhere(where, dynamicWhereOnServer, "and");
			if (retrieveByScript) {
				Object v = FF.runFunction(scriptID, "functionWrap_dataStoreDBRowCountOnServer", new JSONArray().put(dsn).put(dsname).put(select).put(additionalWhere.toString()), request, response, currentGUID, templateid);
				// The count defaults to 0 when the script returns null; otherwise the result must
				// be JSON text, and a success of false in it is rethrown with its message.
				ret.put("DBRowCount", 0);
				ret.put("success", true);
				if (v != null) {
					JSONObject js = new JSONObject(v.toString());
					if (js != null) {
						if (!js.getBoolean("success", true)) {
							throw new Exception(js.getString("message", ""));
						}
						JSONArray data = js.getJSONArray("data", new JSONArray());
						ret.put("DBRowCount", js.getInt("DBRowCount", 0));
						ret.put("success", true);
					}
				}
			} else {
				con = dbf.getConnection(dsn);
				DataStoreFactory.newDataStore(con, select);
				// Zero means getRowCount sets no query timeout.
				int timeout = 0;
				ret.put("DBRowCount", getRowCount(select, con, timeout));
				ret.put("success", true);
			}

		} catch (Exception e) {
			tm.stamp(" getDBRowCount  error:" + e.getMessage());
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	public static int getRowCount(String select, Connection con, int timeout) throws Exception {
		String sql = select.trim();
		// Text not starting with select, such as a stored procedure call, is refused.
		if (!sql.toLowerCase().startsWith("select")) {
			throw new Exception(" getRowCount 对存储过程不支持。");
		}
		int ret = 0;
		ResultSet rs = null;
		Statement cmd = null;
		try {
			try {
				// For example, select a from t becomes select count(*) from ( select a from t)
				// followed by the fixed alias.
				String dbSql = "select count(*) from ( " + sql + ")   table19741211";
				// On SQL Server, a query whose normalized text contains ORDER BY after its start
				// is first rebuilt through LinkUpWhere with an empty condition.
				if (DBFunction.isSqlServer(con) && SingleSqlParse.normalize_orderby(sql).indexOf("ORDER BY") > 0) {
					dbSql = DataStoreFactory.LinkUpWhere(sql, "", true);
					dbSql = "select count(*) from ( " + dbSql + ")   table19741211";
				}
				cmd = con.createStatement();
				if (timeout > 0) {
					cmd.setQueryTimeout(timeout);
				}
				rs = cmd.executeQuery(dbSql);
				// The count is read from the first column of the first row; a non-numeric value
				// leaves the result at 0.
				rs.next();
				Object v = rs.getObject(1);
				if (v != null && v instanceof Number) {
					ret = ((Number) v).intValue();
				}
			} catch (Exception e) {
				// 子查询计数失败时，改用临时视图计数，再不行就逐行数
				SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				// The view name is v, then a millisecond timestamp, then a random number below
				// 10000, so concurrent calls are unlikely to collide.
				String viewName = "v" + SDF.format(new Date()) + new Random().nextInt(10000);
				try {
					try {
						cmd.execute(" create  view  " + viewName + " as " + sql);
						String dbSql = "select count(*) from    " + viewName;
						rs = cmd.executeQuery(dbSql);
						rs.next();
						Object v = rs.getObject(1);
						if (v != null && v instanceof Number) {
							ret = ((Number) v).intValue();
						}
					} catch (Exception e2) {
						try {
							// As a last resort, runs the query itself and counts rows one by one;
							// if this also fails, the error is swallowed and the result stays 0.
							String dbSql = sql;
							rs = cmd.executeQuery(dbSql);
							int rc = 0;
							while (rs.next()) {
								rc++;
							}
							ret = rc;
						} catch (Exception e1) {
						}
					}
				} finally {
					try {
						// The view is dropped even when creating it failed, and errors from the
						// drop are ignored.
						cmd.execute("drop view " + viewName);
					} catch (Exception e1) {
					}
				}
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (cmd != null) {
					cmd.close();
				}
				rs = null;
				cmd = null;
			} catch (Exception e) {
			}
		}
		return ret;
	}
}
