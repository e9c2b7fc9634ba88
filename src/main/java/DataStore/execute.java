/*
 * Runs the statements in the sqls array on the connection pool named by dsn, screening each one
 * with SQLSafe.isSafe. Ordinary statements are queued and run by a single executeBatch. Entries
 * beginning with updateblob are skipped there and written afterwards through the data adapter's
 * clobModify. The reply is success true, or success false naming the statement that was current
 * when the failure happened.
 */
package DataStore;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataAdapter;
import jun.db.impl.DataStoreFactory;
import jun.db.util.ZDataParser;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;

@WebServlet(name = "execute", urlPatterns = { "/DataStore/execute" })
public class execute extends RPC {

	@Override
	protected JSONObject execute(HttpServletRequest request, HttpServletResponse response, JSONObject parm) throws ServletException, IOException {

		JSONObject ret = new JSONObject();

		DBF dbf = DBF.getInstance();
		Connection con = null;
		// Holds the statement in progress so the error message can quote it; it stays empty if the
		// failure comes before the loop.
		String sql = "";
		try {

			String dbpool = parm.getString("dsn", "");

			boolean executeBatch = true;
			con = dbf.getConnection(dbpool);

			Statement cmd = con.createStatement();
			JSONArray sqlList = parm.getJSONArray("sqls");
			boolean printSQL = false;
			boolean includeUpdateBlob = false;

			for (int h = 0; h < sqlList.length(); h++) {
				sql = sqlList.getString(h);
				if (!SQLSafe.isSafe(sql)) {
					throw new Exception(sql + "，禁止执行");
				}
				// The prefix test is case-sensitive and runs on the untrimmed text.
				if (sql.startsWith("updateblob")) {
					includeUpdateBlob = true;
				} else {
					if (executeBatch) {
						cmd.addBatch(sql);
					} else {
						cmd.execute(sql);
					}
				}
			}

			// All queued statements run here, before any updateblob entry is written.
			cmd.executeBatch();

			if (includeUpdateBlob) {
				DataAdapter da = DataStoreFactory.createDataAdapter(con);
				for (int h = 0; h < sqlList.length(); h++) {
					sql = (String) sqlList.get(h);
					if (!SQLSafe.isSafe(sql)) {
						throw new Exception(sql + "，禁止执行");
					}
					if (sql.startsWith("updateblob")) {
						// The text after the prefix is parsed into table, col, where and value,
						// each empty when absent.
						ZDataParser zdp = new ZDataParser(sql.substring("updateblob".length()));
						String table = zdp.get("table", "");
						String col = zdp.get("col", "");
						String where = zdp.get("where", "");
						String value = zdp.get("value", "");
						da.clobModify(con, table, col, where, value, printSQL);
					}
				}
			}

			ret.put("success", true);
			ret.put("message", "");
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", "语句是:" + sql + "\n错误是：" + e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
}
