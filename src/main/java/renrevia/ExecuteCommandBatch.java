/*
 * Turns a JSON batch of row commands into SQL and runs it against one or more named connection
 * pools, with optional server-side script hooks around the work. execute checks the request
 * parameters and hands the template id and currentGUID to $execute. $execute asks buildInsert,
 * buildDelete or buildUpdate for each command's SQL and gathers each pool's statements, with any
 * hook SQL before and after them. It runs each pool's list on a worker thread under a timeout,
 * then commits, applies updateblob entries and releases connections. A session JSON object
 * returned by the hooks is passed from call to call, so the order of the calls matters.
 */
package renrevia;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataAdapter;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class ExecuteCommandBatch extends RPCBase {

	/**
	 * Reads authorizationTemplate and currentGUID from param, passes both through FF.DecryptString
	 * and calls $execute; any exception becomes a {success:false, message} result instead of
	 * propagating.
	 */
	public JSONObject execute(JSONObject param) {
		User.getUserFromRequest(request);
		try {

			String authorizationURL = param.getString("authorizationURL", "");
			String authorizationTemplate = param.getString("authorizationTemplate", "");
			// The emptiness test runs on the raw parameter, before the FF.DecryptString call.
			if (authorizationTemplate.equals("")) {
				throw new Exception("authorizationTemplate不合法，非法访问");
			}
			authorizationURL = FF.DecryptString(authorizationURL);
			authorizationTemplate = FF.DecryptString(authorizationTemplate);
			String currentGUID = FF.DecryptString(param.getString("currentGUID", "", true));
			// This test runs on the value returned by FF.DecryptString, so an empty result also
			// rejects the call.
			if (currentGUID.equals("")) {
				throw new Exception("参数被非法篡改，操作被禁止。");
			}
			// The template id also serves as the script id for every hook call in $execute.
			String templateid = authorizationTemplate;
			return $execute(param, templateid, currentGUID, request, response);
		} catch (Exception e) {
			JSONObject ret = new JSONObject();
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		}
	}

	/**
	 * Exceptions thrown before the inner try propagate to the caller, such as a missing definition
	 * or a hook returning success:false; no connection is open yet at that point. Later failures
	 * are caught and recorded in ret.
	 */
	public static JSONObject $execute(JSONObject param, String templateid, String currentGUID, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 从缓存中调取表和查询的定义
		JSONObject tableAndQuery = FormCache.getTableOrQueryInTemplate(templateid);
		if (tableAndQuery == null) {
			throw new Exception("数据库定义不存在");
		}
		// Names of the hooks defined for this template; each contains() check below decides
		// whether FF.runFunction is called for that hook.
		ArrayList<String> functionListOnServer = new JSONArray(FormCache.getCacheForFunctionListOnServer(templateid)).toArrayList();
		boolean saveSuccessfull = false;
		JSONObject ret = new JSONObject("{success:true,message:\"\"}");
		// Expected shape: keys are pool names, and each value is an array of arrays of command
		// objects with a "command" of insert, delete, update or updateblob.
		JSONObject sqlListMap = param.getJSONObject("sql", null);
		int timeout = 0;
		// The wait limit is the largest value over all pools: pools reporting 30 and 60 give 60.
		// If every pool reports 0, timeout stays 0 and the later wait has no limit.
		Iterator<String> it = sqlListMap.getMap().keySet().iterator();
		while (it.hasNext()) {
			String dbpool = (String) it.next();
			// 取各连接池中最大的超时秒数
			timeout = Math.max(timeout, DBF.getConnectMaximumActiveTime(dbpool));
		}
		ArrayList<String> sqlList = new ArrayList();
		DBF dbf = DBF.getInstance();
		HashMap<String, Connection> conMap = new HashMap();
		HashMap<String, DataAdapter> daMap = new HashMap();
		HashMap<String, Statement> cmdMap = new HashMap();
		boolean allowMultiNonQuery = false;
		boolean needToLocalSyntax = param.getBoolean("needToLocalSyntax", false);
		JSONObject beforeUpdateRunSQL = new JSONObject();
		String scriptID = templateid;
		JSONObject session = new JSONObject();
		// Runs before any connection is opened. A result with success false aborts the save; its
		// "sql" object (pool name to statement array) is run ahead of that pool's statements, and
		// its "session" replaces the shared one.
		if (functionListOnServer.contains("beforeBillSaveOnServer")) {
			Object v = FF.runFunction(scriptID, "functionWrap_beforeBillSaveOnServer", new JSONArray().put(currentGUID).put(session.toString()), request, response, FF.EncryptString(currentGUID), templateid);
			if (v != null) {
				JSONObject js = new JSONObject(v.toString());
				if (js != null) {
					if (js.getBoolean("success", true) == false) {// 自定义函数中出现错误
						throw new Exception(js.getString("message", ""));
					}
					beforeUpdateRunSQL = js.getJSONObject("sql", beforeUpdateRunSQL);
					session = js.getJSONObject("session", session);
				}
			}
		}
		JSONObject afterUpdateRunSQL = new JSONObject();
		// Also runs here, before anything is executed, so its "sql" is known in advance and
		// appended after each pool's built statements; it receives the session the before hook
		// returned.
		if (functionListOnServer.contains("afterBillSaveOnServer")) {
			Object v = FF.runFunction(scriptID, "functionWrap_afterBillSaveOnServer", new JSONArray().put(currentGUID).put(session.toString()), request, response, FF.EncryptString(currentGUID), templateid);
			if (v != null) {
				JSONObject js = new JSONObject(v.toString());
				if (js != null) {
					if (js.getBoolean("success", true) == false) {// 自定义函数中出现错误
						throw new Exception(js.getString("message", ""));
					}
					afterUpdateRunSQL = js.getJSONObject("sql", afterUpdateRunSQL);
					session = js.getJSONObject("session", session);
				}
			}
		}
		try {
			// Every pool's connection and Statement is opened before any SQL runs, so a missing
			// pool fails before any writes.
			it = sqlListMap.getMap().keySet().iterator();
			while (it.hasNext()) {// 逐个处理
				String dbpool = (String) it.next();
				Connection con = dbf.getConnection(dbpool);
				if (con == null) {
					throw new Exception(dbpool + "连接不存在");
				}
				DataAdapter da = DataStoreFactory.createDataAdapter(con);
				conMap.put(dbpool, con);
				daMap.put(dbpool, da);
				Statement cmd = con.createStatement();
				cmdMap.put(dbpool, cmd);
			}
			it = sqlListMap.getMap().keySet().iterator();
			// Autocommit is left alone only when there is one pool, no hook SQL and at most one
			// command entry in total. One pool holding [[a],[b]] counts 2, which forces a
			// transaction. Updateblob entries count too.
			if (sqlListMap.getMap().keySet().size() <= 1 && afterUpdateRunSQL.length() <= 0 && beforeUpdateRunSQL.length() <= 0) {// 只有一个执行的
				// The labelled break leaves both loops as soon as the count passes 1.
				it:
				while (it.hasNext()) {
					String dbpool = (String) it.next();
					JSONArray sqlListList = sqlListMap.getJSONArray(dbpool, null);
					int totalSqlCount = 0;
					for (int si = 0; si < sqlListList.length(); si++) {
						JSONArray sqlList1 = sqlListList.getJSONArray(si);
						totalSqlCount += sqlList1.length();
						if (totalSqlCount > 1) {
							allowMultiNonQuery = true;
							break it;
						}
					}
				}
			} else {
				allowMultiNonQuery = true;
			}
			// One instance is reused for every pool: init sets the Statement and list, and the
			// loop waits on that future before the next init.
			class FutureStatement implements Callable {
				private Statement cmd;
				private JSONArray sqls;

				public FutureStatement() {

				}

				public void init(Statement cmd, JSONArray sqls) {
					this.cmd = cmd;
					this.sqls = sqls;
				}

				/**
				 * Runs the statements in list order. sql keeps the statement being run, so the
				 * wrapped error names the one that failed.
				 */
				public Object call() throws Exception {
					String sql = "";
					try {
						// 逐条执行语句
						for (int i = 0; i < sqls.length(); i++) {
							sql = sqls.getString(i);
							cmd.execute(sql);
						}
					} catch (Exception e) {
						throw new Exception("语句执行异常：" + "\n" + sql + " \n 提示信息：" + e.getMessage());
					}
					return true;
				}
			}
			FutureStatement futureCmd = new FutureStatement();
			// Set when any updateblob entry is seen; those entries are applied only after the
			// commit step.
			boolean includeUpdateBlob = false;
			it = sqlListMap.getMap().keySet().iterator();
			while (it.hasNext()) {
				String dbpool = (String) it.next();
				Connection con = conMap.get(dbpool);
				// In transaction mode autocommit is switched off on every pool before its
				// statements run, so the catch below can roll back all of them.
				if (allowMultiNonQuery) {
					// 开启事务
					dbf.setAutoCommit(con, false);
				}
				Statement cmd = cmdMap.get(dbpool);
				// Order per pool: the before hook's SQL, then the built statements in array order,
				// then the after hook's SQL.
				JSONArray sqls = new JSONArray();
				JSONArray ja = beforeUpdateRunSQL.getJSONArray(dbpool, new JSONArray());
				for (int bi = 0; bi < ja.length(); bi++) {
					sqls.put(ja.getString(bi));
				}
				JSONArray sqlListList = sqlListMap.getJSONArray(dbpool, null);
				for (int si = 0; si < sqlListList.length(); si++) {
					JSONArray sqlList1 = sqlListList.getJSONArray(si);
					for (int qi = 0; qi < sqlList1.length(); qi++) {
						JSONObject one = sqlList1.getJSONObject(qi);
						String command = one.getString("command", "");
						if (command.equals("updateblob")) {
							includeUpdateBlob = true;
							continue;
						}
						String sql = "";
						// Each builder returns the SQL and a possibly updated session, which feeds
						// the next builder call.
						if (command.equals("insert")) {
							JSONObject oneResult = buildInsert(one, templateid, currentGUID, tableAndQuery, request, response, functionListOnServer, session);
							sql = oneResult.getString("sql", "");
							session = oneResult.getJSONObject("session", session);
						}
						if (command.equals("delete")) {
							JSONObject oneResult = buildDelete(one, templateid, currentGUID, tableAndQuery, request, response, functionListOnServer, session);
							sql = oneResult.getString("sql", "");
							session = oneResult.getJSONObject("session", session);
						}
						if (command.equals("update")) {
							JSONObject oneResult = buildUpdate(one, templateid, currentGUID, tableAndQuery, request, response, functionListOnServer, session);
							sql = oneResult.getString("sql", "");
							session = oneResult.getJSONObject("session", session);
						}
						// Builders return "" when the command has nothing to do or is refused, and
						// nothing is queued for it.
						if (sql.equals("")) {// 没有操作，不提交sql
							continue;
						}
						// nativeSQL applies the JDBC driver's escape conversion; the DataAdapter's
						// toLocalSyntax then runs only when the request asked for it.
						sql = con.nativeSQL(sql);
						if (needToLocalSyntax) {
							sql = daMap.get(dbpool).toLocalSyntax(sql);
						}
						sqls.put(sql);
					}
				}
				ja = afterUpdateRunSQL.getJSONArray(dbpool, new JSONArray());
				for (int bi = 0; bi < ja.length(); bi++) {
					sqls.put(ja.getString(bi));
				}
				// 执行前回调自定义函数预览语句
				if (functionListOnServer.contains("sqlPreviewWhenBillSaveOnServer")) {
					Object v = FF.runFunction(scriptID, "functionWrap_sqlPreviewWhenBillSaveOnServer", new JSONArray().put(dbpool).put(sqls.toString()).put(session.toString()), request, response, FF.EncryptString(currentGUID), templateid);
					if (v != null) {
						JSONObject js = new JSONObject(v.toString());
						if (js != null) {
							if (js.getBoolean("success", true) == false) {// 自定义函数中出现错误
								throw new Exception(js.getString("message", ""));
							}
						}
					}
				}
				futureCmd.init(cmd, sqls);
				// Each pool gets its own single-thread executor, shut down in the finally below
				// whatever the outcome.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				Future future = executor.submit(futureCmd);
				try {
					if (timeout > 0) {
						future.get(timeout, TimeUnit.SECONDS);
					} else {
						future.get();
					}
				} catch (InterruptedException e) {
					FF.log(e);
					future.cancel(true);
					throw e;
				} catch (ExecutionException e) {
					FF.log(e);
					future.cancel(true);
					throw e;
				} catch (TimeoutException e) {
					String tip = FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date()) + ".ExecuteCommandBatch执行超时((RemoteCaller Timeout=" + timeout + " ，系统强制终止";
					FF.timeoutLog(tip);
					future.cancel(true);
					throw new Exception(dbpool + "连接中执行超时");
				} finally {
					executor.shutdown();
					// The outer finally closes this Statement again; under JDBC, closing an
					// already-closed Statement has no effect.
					cmd.close();
				}
			}
			// Commits start only after every pool's batch has run, and proceed pool by pool in key
			// order.
			if (allowMultiNonQuery) {// 都执行了，提交事务
				it = sqlListMap.getMap().keySet().iterator();
				while (it.hasNext()) {
					String dbpool = (String) it.next();
					Connection con = conMap.get(dbpool);
					dbf.commit(con);
				}
			}
			// Runs after the commit step, applying clobModify for each updateblob entry.
			if (includeUpdateBlob) {
				it = sqlListMap.getMap().keySet().iterator();
				while (it.hasNext()) {
					String dbpool = (String) it.next();
					Connection con = conMap.get(dbpool);
					DataAdapter da = daMap.get(dbpool);
					JSONArray sqlListList = sqlListMap.getJSONArray(dbpool, null);
					for (int si = 0; si < sqlListList.length(); si++) {
						JSONArray sqlList1 = sqlListList.getJSONArray(si);
						for (int qi = 0; qi < sqlList1.length(); qi++) {
							JSONObject one = sqlList1.getJSONObject(qi);
							String command = one.getString("command", "");
							if (command.equals("updateblob")) {
								String table = one.getString("table", "");
								String col = one.getString("col", "");
								String value = one.getString("value", "");
								JSONArray wheres = one.getJSONArray("where", null);
								// An updateblob entry with no "where" array is skipped.
								if (wheres == null) {
									continue;
								}
								StringBuilder sb = new StringBuilder();
								for (int wi = 0; wi < wheres.length(); wi++) {
									sb.append(wheres.getString(wi) + " and ");
								}
								// Conditions are joined with "and" and then tied to the document:
								// ["a=1","b=2"] gives "a=1 and b=2 and  gguid='G'".
								sb.append(" gguid='" + currentGUID + "'");
								String where = sb.toString();
								da.clobModify(con, table, col, where, value, false);
							}
						}
					}
				}
			}
			// Reached only when every batch, the commits and the blob updates finished; it gates
			// the success hook.
			saveSuccessfull = true;
		} catch (Exception e) {
			FF.log(e);
			ret.put("success", false);
			ret.put("message", e.getMessage());
			it = sqlListMap.getMap().keySet().iterator();
			if (allowMultiNonQuery) {
				while (it.hasNext()) {
					String dbpool = (String) it.next();
					Connection con = conMap.get(dbpool);
					dbf.rollback(con);
				}
			}
		} finally {
			// Cleans up every pool key. Close errors are swallowed so that the connection release
			// still runs.
			it = sqlListMap.getMap().keySet().iterator();
			while (it.hasNext()) {// 关闭所有的cmd
				String dbpool = (String) it.next();
				Connection con = conMap.get(dbpool);
				Statement cmd = cmdMap.get(dbpool);
				try {
					cmd.close();
				} catch (Exception e) {
				}
				dbf.ReleaseConnection(con);
			}
			conMap.clear();
			cmdMap.clear();
			// Runs after the connections are released, and its return value is ignored. It
			// receives the session object itself rather than its string form.
			if (saveSuccessfull) {
				if (functionListOnServer.contains("afterBillSaveSuccessfulOnServer")) {
					FF.runFunction(scriptID, "functionWrap_afterBillSaveSuccessfulOnServer", new JSONArray().put(currentGUID).put(session), request, response, FF.EncryptString(currentGUID), templateid);
				}
			}
		}
		return ret;
	}

	/**
	 * Values in "value" are put into the SQL as given, so each must already be a SQL literal.
	 * {name:"'x'", gguid:"'G'"} on table T gives insert into T(name,gguid) values ('x','G').
	 * Column order follows the object's key iteration.
	 */
	public static JSONObject buildInsert(JSONObject one, String templateid, String currentGUID, JSONObject tableAndQuery, HttpServletRequest request, HttpServletResponse response, ArrayList<String> functionListOnServer, JSONObject session) throws Exception {
		String table = one.getString("table", "");
		StringBuilder sb = new StringBuilder();
		JSONObject values = one.getJSONObject("value", null);
		// A null value means no work; the caller skips the empty SQL.
		if (values == null) {// no operation 没有实质的操作
			return new JSONObject().put("sql", "").put("session", session);
		}
		String scriptID = templateid;
		// The hook can veto the insert or replace the column data and the session before the SQL
		// is built.
		if (functionListOnServer.contains("insertCheckWhenBillSaveOnServer")) {
			Object v = FF.runFunction(scriptID, "functionWrap_insertCheckWhenBillSaveOnServer", new JSONArray().put(table).put(currentGUID).put(values.toString()).put(session.toString()), request, response, FF.EncryptString(currentGUID), templateid);
			if (v != null) {
				JSONObject js = new JSONObject(v.toString());
				if (js != null) {
					if (js.getBoolean("success", true) == false) {// 自定义函数中出现错误
						throw new Exception(js.getString("message", ""));
					}
					values = js.getJSONObject("data", values);
					session = js.getJSONObject("session", session);
				}
			}
		}
		sb.append("insert into " + table + "(");
		Iterator<String> it = values.keys();
		StringBuilder sb_col = new StringBuilder();
		StringBuilder sb_value = new StringBuilder();
		while (it.hasNext()) {
			String col = it.next();
			String value = values.getString(col, "");
			// The gguid column, in any letter case, must hold exactly the quoted currentGUID. A
			// row without that column skips this check.
			if (col.equalsIgnoreCase("gguid")) {
				if (!value.equals("'" + currentGUID + "'")) {
					throw new Exception("gguid不正确或被非法篡改，禁止保存");
				}
			}
			sb_col.append(col + ",");
			sb_value.append(value + ",");
		}
		// Removes the trailing comma left by the loop, for both the column list and the value
		// list.
		sb_col.deleteCharAt(sb_col.length() - 1);
		sb_value.deleteCharAt(sb_value.length() - 1);
		sb.append(sb_col.toString() + ") values (");
		sb.append(sb_value.toString() + ")");
		return new JSONObject().put("sql", sb.toString()).put("session", session);
	}

	/**
	 * Needs a non-empty primaryKey.id and a "where" array. With where ["s=1"] the result is:
	 * delete  from T where s=1 and  gguid='G' and  id='I'. An empty array leaves only the gguid
	 * and id conditions.
	 */
	public static JSONObject buildDelete(JSONObject one, String templateid, String currentGUID, JSONObject tableAndQuery, HttpServletRequest request, HttpServletResponse response, ArrayList<String> functionListOnServer, JSONObject session) throws Exception {
		String table = one.getString("table", "");
		JSONObject primarhKey = one.getJSONObject("primaryKey");
		String id = primarhKey.getString("id", "");
		if (id.equals("")) {
			throw new Exception("删除怎么能没有ID字段");
		}
		StringBuilder sb = new StringBuilder();
		JSONArray wheres = one.getJSONArray("where", null);
		if (wheres == null) {// no operation 没有实质的操作
			return new JSONObject().put("sql", "").put("session", session);
		}
		String scriptID = templateid;
		if (functionListOnServer.contains("deleteCheckWhenBillSaveOnServer")) {
			Object v = FF.runFunction(scriptID, "functionWrap_deleteCheckWhenBillSaveOnServer", new JSONArray().put(table).put(currentGUID).put(primarhKey.toString()).put(wheres.toString()).put(session.toString()), request, response, FF.EncryptString(currentGUID), templateid);
			if (v != null) {
				String t = v.toString();
				// A hook result whose text is "null" is treated as no answer, and the original
				// where and session stay.
				if (!t.equalsIgnoreCase("null")) {
					JSONObject js = new JSONObject(t);
					if (js != null) {
						if (js.getBoolean("success", true) == false) {// 自定义函数中出现错误
							throw new Exception(js.getString("message", ""));
						}
						wheres = js.getJSONArray("where", wheres);
						session = js.getJSONObject("session", session);
					}
				}
			}
		}
		// Checked again after the hook, since the hook's result may have replaced wheres.
		if (wheres == null) {
			FF.log("删除没有定义where条件，操作被禁止");
			return new JSONObject().put("sql", "").put("session", session);
		}
		sb.append("delete  from " + table + " where ");
		for (int i = 0; i < wheres.length(); i++) {
			sb.append(wheres.getString(i) + " and ");
		}
		sb.append(" gguid='" + currentGUID + "'");
		sb.append(" and  id='" + id + "'");
		return new JSONObject().put("sql", sb.toString()).put("session", session);
	}

	/**
	 * Builds an update from "value", leaving out id and gguid columns in any case. {name:"'x'",
	 * id:"'I'"} gives: update  T set name = 'x' where ...  gguid='G'  and  id='I'.
	 */
	public static JSONObject buildUpdate(JSONObject one, String templateid, String currentGUID, JSONObject tableAndQuery, HttpServletRequest request, HttpServletResponse response, ArrayList<String> functionListOnServer, JSONObject session) throws Exception {
		String table = one.getString("table", "");
		JSONObject primarhKey = one.getJSONObject("primaryKey");
		String id = primarhKey.getString("id", "");
		if (id.equals("")) {
			throw new Exception("更新怎么能没有ID字段");
		}
		StringBuilder sb = new StringBuilder();
		JSONObject newValue = one.getJSONObject("value", null);
		// oldValue is used only as an argument to the update hook.
		JSONObject oldValue = one.getJSONObject("oldValue", null);
		if (newValue == null) {// no operation 没有实质的操作
			return new JSONObject().put("sql", "").put("session", session);
		}
		JSONArray wheres = one.getJSONArray("where", null);
		String scriptID = templateid;
		if (functionListOnServer.contains("updateCheckWhenBillSaveOnServer")) {
			// The hook gets old and new values, the key, the where list and the session; it may
			// replace the where list, the values and the session.
			Object v = FF.runFunction(scriptID, "functionWrap_updateCheckWhenBillSaveOnServer", new JSONArray().put(table).put(currentGUID).put(oldValue.toString()).put(newValue.toString()).put(primarhKey.toString()).put(wheres.toString()).put(session.toString()), request, response, FF.EncryptString(currentGUID), templateid);
			if (v != null) {
				String t = v.toString();
				if (!t.equalsIgnoreCase("null")) {
					JSONObject js = new JSONObject(t);
					if (js != null) {
						if (js.getBoolean("success", true) == false) {// 自定义函数中出现错误
							throw new Exception(js.getString("message", ""));
						}
						wheres = js.getJSONArray("where", wheres);
						newValue = js.getJSONObject("value", newValue);
						session = js.getJSONObject("session", session);
					}
				}
			}
		}
		// Without a where array no SQL is produced and the refusal is only logged, so the batch
		// carries on without this update.
		if (wheres == null) {
			FF.log("更新没有定义where条件，操作被禁止");
			return new JSONObject().put("sql", "").put("session", session);
		}
		sb.append("update  " + table + " set ");
		Iterator<String> it = newValue.keys();
		while (it.hasNext()) {
			String col = it.next();
			if (col.equalsIgnoreCase("id")) {
				continue;
			}
			if (col.equalsIgnoreCase("gguid")) {
				continue;
			}
			String value = newValue.getString(col, "");
			sb.append(col + " = " + value + ",");
		}
		// Drops the trailing comma after the last set column.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(" where ");
		for (int i = 0; i < wheres.length(); i++) {
			sb.append(wheres.getString(i) + " and ");
		}
		sb.append("  gguid='" + currentGUID + "'");
		sb.append("  and  id='" + id + "'");
		return new JSONObject().put("sql", sb.toString()).put("session", session);
	}
}
