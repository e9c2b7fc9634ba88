/*
 * Runs batches of SQL statements grouped by connection-pool name and creates workflow work items.
 * execute checks a request parameter and hands off to $execute. $execute opens one connection and
 * Statement per pool and runs each statement on its own thread, bounded by a timeout. It diverts
 * "updateblob" entries to a pass after commit and an "Insert into oa_mywork" statement to newWork.
 * The four-argument newWork parses that insert and calls the long newWork, which creates or reuses
 * the oa_mywork row, its first process row and an optional master form row.
 */
package renrevia;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataAdapter;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.ZDataParser;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class ExecuteBatch extends RPCBase {
	/**
	 * Returns a failure object carrying the exception message when authorizationTemplate is absent
	 * or empty, or when any later step throws; otherwise returns the result of $execute unchanged.
	 */
	public JSONObject execute(JSONObject param) {
		User.getUserFromRequest(request);
		try {
			String authorizationURL = param.getString("authorizationURL", "");
			String authorizationTemplate = param.getString(
					"authorizationTemplate", "");
			if (authorizationTemplate.equals("")) {
				throw new Exception("authorizationTemplate不合法，非法访问");
			}
			authorizationURL = FF.DecryptString(authorizationURL);
			authorizationTemplate = FF.DecryptString(authorizationTemplate);

			return $execute(this.request, param);
		} catch (Exception e) {
			JSONObject ret = new JSONObject();
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		}
	}

	/**
	 * Param "sql" maps pool names to arrays of arrays of SQL strings, e.g. {"poolA":[["update a
	 * ...","update b ..."]]}. Returns {success, message}, plus workid when an oa_mywork insert was
	 * seen. Failures are caught and reported in the result rather than thrown, and every pool's
	 * statement and connection are released in the finally block.
	 */
	public static JSONObject $execute(HttpServletRequest request,
			JSONObject param) {
		JSONObject ret = new JSONObject("{success:true,message:\"\"}");
		JSONObject sqlListMap = param.getJSONObject("sql", null);
		// The timeout is the largest getConnectMaximumActiveTime over all pools. For example,
		// pools reporting 30 and 60 give 60 seconds per statement. A value of 0 makes each
		// statement wait without a limit.
		int timeout = 0;
		Iterator<String> it = sqlListMap.getMap().keySet().iterator();
		while (it.hasNext()) {
			String dbpool = it.next();
			timeout = Math.max(timeout,
					DBF.getConnectMaximumActiveTime(dbpool));
		}
		ArrayList warningList = new ArrayList();
		DBF dbf = DBF.getInstance();
		Statement cmd = null;
		HashMap<String, Connection> conMap = new HashMap<String, Connection>();
		HashMap<String, DataAdapter> daMap = new HashMap<String, DataAdapter>();
		HashMap<String, Statement> cmdMap = new HashMap<String, Statement>();
		String newWorkSQL = "";
		Connection newWorkCON = null;
		boolean needToLocalSyntax = param.getBoolean("needToLocalSyntax", false);
		boolean multiStatement = false;

		try {
			// Every pool gets its connection, adapter and Statement before any SQL runs, so an
			// unknown pool fails before anything executes.
			it = sqlListMap.getMap().keySet().iterator();
			while (it.hasNext()) {
				String dbpool = it.next();
				Connection con = dbf.getConnection(dbpool);

				if (con == null) {
					throw new Exception(dbpool + "连接不存在");
				}
				DataAdapter da = DataStoreFactory.createDataAdapter(con);
				conMap.put(dbpool, con);
				daMap.put(dbpool, da);
				cmd = con.createStatement();
				cmdMap.put(dbpool, cmd);
			}
			it = sqlListMap.getMap().keySet().iterator();

			// multiStatement decides whether to use an explicit transaction. It is set for more
			// than one pool. With one pool it is set only once the count across its inner arrays
			// exceeds one: [["a"],["b"]] counts 2 and sets it, while [["a"]] leaves it false.
			if (sqlListMap.getMap().keySet().size() > 1) {
				multiStatement = true;
			} else {
				while (it.hasNext()) {
					String dbpool = it.next();
					JSONArray sqlListList = sqlListMap.getJSONArray(dbpool,
							null);
					int totalSqlCount = 0;
					for (int si = 0; si < sqlListList.length(); si++) {
						JSONArray sqlList = sqlListList.getJSONArray(si);
						totalSqlCount += sqlList.length();
						if (totalSqlCount > 1) {
							multiStatement = true;
							break;
						}
					}
					if (multiStatement) {
						break;
					}
				}
			}
			boolean includeUpdateBlob = false;
			it = sqlListMap.getMap().keySet().iterator();
			while (it.hasNext()) {

				String dbpool = it.next();
				Connection con = conMap.get(dbpool);

				// Autocommit is switched off only in multi-statement mode, so a lone statement is
				// committed by the connection's own setting, and the rollback in the catch block
				// likewise applies only in this mode.
				if (multiStatement) {
					dbf.setAutoCommit(con, false);
				}
				cmd = cmdMap.get(dbpool);
				JSONArray sqlListList = sqlListMap.getJSONArray(dbpool, null);
				int si = 0;
				while (si < sqlListList.length()) {
					JSONArray sqlList = sqlListList.getJSONArray(si);

					int qi = 0;
					while (qi < sqlList.length()) {
						String sql = (String) sqlList.get(qi);

						sql = sql.trim();
						// Matching is by prefix on the trimmed text and is case-sensitive.
						// "updateblob" entries are only flagged here and are applied after commit.
						// Only the last "Insert into oa_mywork" statement is kept, since each one
						// overwrites newWorkSQL and newWorkCON.
						if (sql.startsWith("updateblob")) {
							includeUpdateBlob = true;
						} else

						if (sql.startsWith("Insert into oa_mywork")) {
							newWorkSQL = sql;
							newWorkCON = con;
						} else {

							// Other statements are passed through nativeSQL and, when
							// needToLocalSyntax is set, through the pool's adapter toLocalSyntax
							// before execution.
							sql = con.nativeSQL(sql);

							if (needToLocalSyntax) {
								sql = daMap.get(dbpool).toLocalSyntax(sql);
							}

							// run the statement on its own thread so it can be cancelled on timeout
							ExecutorService executor = Executors
									.newSingleThreadExecutor();

							// Holds the Statement and SQL so the executor thread can call execute;
							// the boolean result is not used.
							class FutureStatement implements Callable {
								private Statement cmd;
								private String sql;

								public FutureStatement(Statement c, String s) {
									this.cmd = c;
									this.sql = s;
								}

								public Object call() throws Exception {
									return cmd.execute(sql);
								}
							}
							FutureStatement futureCmd = new FutureStatement(
									cmd, sql);
							// A fresh single-thread executor is created for every statement and
							// shut down in the finally below, whatever the outcome.
							Future future = executor.submit(futureCmd);

							try {
								// Each statement gets the full timeout on its own, so a pool list
								// of three statements with a 60-second timeout may take up to 180
								// seconds in total.
								if (timeout > 0) {
									future.get(timeout, TimeUnit.SECONDS);
								} else {
									future.get();
								}
							} catch (InterruptedException ex) {
								FF.log(ex);
								future.cancel(true);
								throw ex;
							} catch (ExecutionException ex) {
								FF.log(ex);
								future.cancel(true);
								throw ex;
							} catch (TimeoutException timeoutEx) {
								String tip = FF
										.Get_yyyyMMdd_HHmm_FormatedDate(new Date())
										+ ".ExecuteBatch执行超时((RemoteCaller Timeout="
										+ timeout + " ，系统强制终止" + sql;
								FF.timeoutLog(tip);
								future.cancel(true);
								throw new Exception(sql + "执行超时");

							} finally {
								executor.shutdown();
							}
						}

						qi++;
					}
					si++;
				}
				cmd.close();
			}

			// newWork runs only after every statement of every pool has succeeded, on the
			// connection the insert came from, and before the commit below.
			if (!newWorkSQL.equals("")) {
				JSONObject js = ExecuteBatch.newWork(request, newWorkCON,
						newWorkSQL);

				ret.put("workid", js.getInt("id", 0));
			}
			// The commit happens only after every pool's statements and newWork succeed; an
			// exception before this point leads to rollback instead.
			if (multiStatement) {
				it = sqlListMap.getMap().keySet().iterator();
				while (it.hasNext()) {
					String dbpool = it.next();
					Connection con = conMap.get(dbpool);
					dbf.commit(con);
				}
			}

			// Second pass over the same lists, applying only "updateblob" entries. substring(10)
			// removes the 10-character "updateblob" prefix. The rest is parsed into table, col,
			// where and value for clobModify.
			if (includeUpdateBlob) {
				it = sqlListMap.getMap().keySet().iterator();
				while (it.hasNext()) {
					String dbpool = it.next();
					Connection con = conMap.get(dbpool);
					DataAdapter da = daMap.get(dbpool);
					ArrayList sqlListList = (ArrayList) sqlListMap.get(dbpool);
					int si = 0;
					while (si < sqlListList.size()) {
						ArrayList sqlList = (ArrayList) sqlListList.get(si);

						int qi = 0;
						while (qi < sqlList.size()) {
							String sql = (String) sqlList.get(qi);

							sql = sql.trim();
							if (sql.startsWith("updateblob")) {

								sql = con.nativeSQL(sql);
								ZDataParser zdp = new ZDataParser(sql
										.substring(10));
								String table = zdp.get("table", "");
								String col = zdp.get("col", "");
								String where = zdp.get("where", "");
								String value = zdp.get("value", "");

								da.clobModify(con, table, col, where, value,
										false);

							}

							qi++;
						}
						si++;
					}

				}
			}

		} catch (Exception e) {
			FF.log(e);
			ret.put("success", false);
			ret.put("message", e.getMessage());
			it = sqlListMap.getMap().keySet().iterator();
			if (multiStatement) {
				while (it.hasNext()) {
					String dbpool = it.next();
					Connection con = conMap.get(dbpool);
					dbf.rollback(con);
				}
			}
		} finally {
			// Runs on success and failure alike: each pool's Statement is closed, ignoring close
			// errors, and its connection is released.
			it = sqlListMap.getMap().keySet().iterator();
			while (it.hasNext()) {
				String dbpool = it.next();
				Connection con = conMap.get(dbpool);
				cmd = cmdMap.get(dbpool);
				try {
					cmd.close();
				} catch (Exception e) {
				}

				dbf.ReleaseConnection(con);
			}
			conMap.clear();
			cmdMap.clear();

		}
		return ret;
	}

	/**
	 * Parses an insert of the form "Insert into oa_mywork(userid,flowid) Values('5','12')" by
	 * splitting on the case-sensitive word "Values" and then on commas, pairing columns and values
	 * by position. In that example the columns become userid and flowid, and the values '5' and
	 * '12'. Quote-stripped copies feed the known fields, while col2value keeps the quoted text.
	 */
	public static JSONObject newWork(HttpServletRequest request,
			Connection con, String sql) throws Exception {
		JSONObject ret = new JSONObject().put("success", true).put("message",
				"");

		FF.log(sql);

		String[] t = sql.split("Values");
		String[] cols = t[0].split(",");
		String[] values = t[1].split(",");
		LinkedHashMap<String, String> col2value = new LinkedHashMap<String, String>();
		String v_userid = "";
		String v_flowid = "";
		String v_templateid = "";
		String v_subject = "";
		String v_guid = "";
		String v_level = "";
		String v_rq = "";

		for (int i = 0; i < cols.length; i++) {
			String col = cols[i];
			int p = col.indexOf("(");
			if (p >= 0) {
				col = col.substring(p + 1);
			}
			p = col.indexOf(")");
			if (p > 0) {
				col = col.substring(0, p);
			}
			String value = values[i];
			p = value.indexOf("(");
			if (p >= 0) {
				value = value.substring(p + 1);
			}
			p = value.indexOf(")");
			if (p > 0) {
				value = value.substring(0, p);
			}

			if (col.equalsIgnoreCase("userid")) {
				v_userid = value.replaceAll("'", "");
			}
			if (col.equalsIgnoreCase("flowid")) {
				v_flowid = value.replaceAll("'", "");
			}
			if (col.equalsIgnoreCase("templateid")) {
				v_templateid = value.replaceAll("'", "");
			}
			if (col.equalsIgnoreCase("subject")) {
				v_subject = value.replaceAll("'", "");
			}
			if (col.equalsIgnoreCase("guid")) {
				v_guid = value.replaceAll("'", "");
			}
			if (col.equalsIgnoreCase("level")) {
				v_level = value.replaceAll("'", "");
			}
			if (col.equalsIgnoreCase("rq")) {
				v_rq = value.replaceAll("'", "");
			}
			col2value.put(col, value);
		}
		// Without a flowid column no work item is created, and the result has no id.
		if (v_flowid.equals("")) {
			return ret;
		}

		// create the work item first, then apply each inserted column to it as an update
		JSONObject js = ExecuteBatch.newWork(request, con,
				FF.String2Int(v_userid), "-1", v_flowid, v_templateid, "",
				v_subject, "0", "", v_guid, v_level, v_rq, "", "", "", 0);

		// Each parsed column, including ones already set by the creation call, is then written
		// with its quoted value, e.g. "update oa_mywork  set flowid = '12' where id= 7".
		int workid = js.getInt("id", 0);
		ret.put("id", workid);

		Iterator<String> it = col2value.keySet().iterator();
		while (it.hasNext()) {
			String col = it.next();
			String value = col2value.get(col);

			FF
					.SafeExecute(con, "update oa_mywork  set "
							+ col
							+ " = "
							+ value
							+ " where id= " + workid);
		}

		return ret;
	}

	/**
	 * Resolves the flow, checks the user and picks a template. It then inserts or reuses the
	 * oa_mywork row keyed by guid, replaces the first-step process row and, when the template
	 * names a master table, writes the form row. Returns the work id as a string under "id".
	 */
	public static JSONObject newWork(HttpServletRequest request,
			Connection con, int userid, String id, String flowid,
			String templateid, String content, String subject, String noflow,
			String querymobile, String guid, String level, String rq,
			String data, String thirdData, String firstStepThirdData,
			int pworkid) throws Exception {
		JSONObject ret = new JSONObject().put("success", true).put("message",
				"");
		String retID = "";
		DataStore_2 tds = DataStoreFactory.newDataStore(con,
				"select  id, unit  , name from oa_flow");

		// A flowid that round-trips through String2Int unchanged, such as "12", is looked up by
		// id. Others, such as "012", and numeric ids that do not match exactly one row, are looked
		// up by code, and flowid is replaced with the found id.
		if (String.valueOf(FF.String2Int(flowid)).equals(flowid)) {
			tds.retrieve("  id=" + flowid);

		}
		if (tds.getRowCount() != 1) {
			tds.retrieve(" code='" + flowid + "'");
			flowid = tds.getString(0, "id");
		}
		if (tds.getRowCount() != 1) {
			throw new Exception("指定的流程ID或代码"+flowid+"不合法");
		}

		String flowName = tds.getString(0, "name");

		// The same data store is reused only to confirm that exactly one user row exists; the
		// selected unit is not read.
		tds.setSelect("select unit  from news_user where id=" + userid);
		tds.retrieve();

		if (tds.getRowCount() != 1) {
			throw new Exception("指定的操作员ID = " + userid + "不合法");
		}

		int userUnit = 1;

		int TemplateID = FF.String2Int(templateid);

		// A non-positive templateid falls back to the flow's template. A template that is still
		// non-positive is rejected only when form data is supplied.
		if (TemplateID <= 0) {
			TemplateID = FlowUtil.getTemplateIDOfFlow(con, FF
					.String2Int(flowid));
		}

		if (TemplateID <= 0) {
			if (data.trim().length() > 0)
				throw new Exception("指定的模板不合法");
		}

		int unit = 1;

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from oa_mywork  ");
		// An existing row with the same guid is reused. Its id and stored flowid replace the
		// caller's flowid, while a new row gets initial state, timing and ownership values.
		ds.retrieve("guid='" + guid + "'");

		ds.setUpdateProperty("oa_mywork", "id", "*|~id", "id");
		int rc = ds.getRowCount();

		content = FF.SafeHTMLSource(request, content, true);
		boolean isNew = false;
		if (rc == 0) {
			isNew = true;
			ds.insertRow(0);
			ds.setValue(0, "userid", userid);
			ds.setValue(0, "flowid", flowid);
			ds.setValue(0, "flowname", flowName);
			ds.setValue(0, "templateid", TemplateID);
			ds.setValue(0, "guid", guid);
			ds.setValue(0, "state", 0.0);
			ds.setValue(0, "noflow", noflow);
			ds.setValue(0, "querymobile", querymobile);

			ds.setValue(0, "ontime", 0.0);
			ds.setValue(0, "laststatisticsdateint", 0.0);
			ds.setValue(0, "lasttip", User.UserID2ShowName(userid) + "正在起草");
			ds.setValue(0, "unit", unit);

			ds.setValue(0, "thirddata", thirdData);
			ds.setValue(0, "pworkid", pworkid);

		} else {
			retID = ds.getInt(0, "id") + "";
			flowid = ds.getString(0, "flowid");
		}

		// rateddays comes from the resolved flow and is written to both rateddays and needdays.
		// Content, subject, level_ and rq are set on both new and reused rows.
		int rateddays = FlowUtil.GetFlowNeeddays(con, new Integer(flowid));

		ds.setValue(0, "rateddays", rateddays);

		ds.setValue(0, "needdays", rateddays);
		ds.setValue(0, "content", content);
		ds.setValue(0, "subject", subject.trim());
		ds.setValue(0, "level_", level);
		ds.setValue(0, "rq", rq);
		if (!ds.update(true)) {
			throw (new Exception(ds.getError().getMessage()));
		}
		// For a new row the id is not known until saved, so the row is read back by guid to obtain
		// it.
		if (retID.equals("")) {

			ds.retrieve("guid='" + guid + "'");
			if (ds.getRowCount() == 0) {
				throw new Exception("保存后无法检索出来");
			}
			retID = ds.getString(0, "id");

		}

		String firstStepGuid = FlowUtil
				.GetFlowFirstStepGUID(con, new Integer(flowid));

		DataStore_2 dsProcess = DataStoreFactory.newDataStore(con,
				"select  * from oa_mywork_process ");
		dsProcess.setUpdateProperty("oa_mywork_process", "id", "*|~id", "id");
		// Existing first-step rows are selected by the id argument, which the four-argument
		// overload passes as "-1", not by retID.
		dsProcess.retrieve("isfirst=1  and  workid=" + id);
		for (int i = 0; i < dsProcess.getRowCount(); i++) {
			dsProcess.deleteRow(0);
		}
		dsProcess.insertRow(999);

		String firstGUID = DataStoreFactory.newGUID();

		dsProcess.setValue(0, "guid", firstGUID);
		dsProcess.setValue(0, "workid", retID);
		dsProcess.setValue(0, "flowid", flowid);
		dsProcess.setValue(0, "nodeguid", firstStepGuid);
		dsProcess.setValue(0, "executorid", userid);
		dsProcess.setValue(0, "executorid_origin", userid);
		dsProcess.setValue(0, "owner_id", userid);
		// The first step is assigned to the creating user as executor, original executor and
		// owner, marked as received, and dated with rq.
		dsProcess.setValue(0, "isfirst", 1.0);
		dsProcess.setValue(0, "state", 0.0);
		dsProcess.setValue(0, "commitdate", rq);

		int nodeNeedDays = FlowUtil.NodeNeedDays(con, firstStepGuid);

		dsProcess.setValue(0, "needdays", nodeNeedDays);
		dsProcess.setValue(0, "rateddays", nodeNeedDays);
		dsProcess.setValue(0, "ontime", 0.0);
		dsProcess.setValue(0, "needdayslog", "");
		dsProcess.setValue(0, "received", 1.0);
		dsProcess.setValue(0, "processinim", 0.0);
		dsProcess.setValue(0, "thirddata", firstStepThirdData);

		if (!dsProcess.update(true)) {
			throw (new Exception(dsProcess.getError().getMessage()));
		}
		String masteTable = FlowUtil.getTemplateMasteTable(request, TemplateID
				+ "", "form", unit);

		// An empty master table name skips the form row. Otherwise the row is found or created
		// with id and gguid equal to guid, each listed column is copied from data, and billtype,
		// billno, billdate and userid are filled only when still null, e.g. billno defaults to
		// guid.
		if (!masteTable.equals("")) {

			ArrayList cols = FF.getColumnList(data);
			DataStore_2 dsMaster = DataStoreFactory.newDataStore(con,
					"select * from " + masteTable);
			dsMaster.setUpdateProperty(masteTable, "id", "*", "id");
			dsMaster.retrieve("id='" + guid + "'");
			if (dsMaster.getRowCount() == 0) {
				dsMaster.insertRow(0);
				dsMaster.setValue(0, "id", guid);
				dsMaster.setValue(0, "gguid", guid);
			}
			if (dsMaster.columnExists("workid")) {
				dsMaster.setValue(0, "workid", retID);
			}
			ZDataParser zdp = new ZDataParser(data);

			for (int ci = 0; ci < cols.size(); ci++) {
				String col = (String) cols.get(ci);
				String value = zdp.get(col, "");

				dsMaster.setValue(0, col, value);
			}

			if (dsMaster.columnExists("billtype")) {
				if (dsMaster.getValue(0, "billtype") == null) {
					dsMaster.setValue(0, "billtype", -999999.0);
				}
			}

			if (dsMaster.columnExists("billno")) {
				if (dsMaster.getValue(0, "billno") == null) {
					dsMaster.setValue(0, "billno", guid);
				}
			}

			if (dsMaster.columnExists("billdate")) {
				if (dsMaster.getValue(0, "billdate") == null) {
					dsMaster.setValue(0, "billdate", rq);
				}
			}

			if (dsMaster.columnExists("userid")) {
				if (dsMaster.getValue(0, "userid") == null) {
					dsMaster.setValue(0, "userid", userid);
				}
			}
			if (!dsMaster.update(true)) {
				throw (new Exception(dsMaster.getError().getMessage()));
			}

		}

		ret.put("id", retID);
		return ret;
	}
}
