package dalnerio.flow.sollevex;
import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import flow.ZDataParser;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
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
import jun.db.core.DsSqlInfo;
import jun.db.impl.DataStoreFactory;
import org.json.JSONObject;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

/**
 * Remote calls that run SQL batches and build DDLB (drop-down list box) data,
 * either from the database or from a shared cache.
 */
public class LoadFlowFormConfig extends RemoteCaller {
	class FutureStatement implements Callable {
		private Statement cmd;

		private String sql;

		public FutureStatement(Statement cmd, String sql) {
			this.cmd = cmd;
			this.sql = sql;
		}

		public Object call() throws Exception {
			return this.cmd.execute(this.sql);
		}
	}

	public RPCParameter ExecuteBatch(final RPCParameter param) {
		String guid = DataStoreFactory.newGUID();
		addSqlHistory(guid, param);
		HashMap sqlListMap = (HashMap) param.get("list");

		int timeout = 0;
		Iterator it = sqlListMap.keySet().iterator();
		while (it.hasNext()) {
			String dbpool = (String) it.next();
			timeout = Math.max(timeout, DBF.getConnectMaximumActiveTime(dbpool));

		}

		RPCParameter ret = new RPCParameter();
		ArrayList failedList = new ArrayList();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		Statement cmd = null;

		HashMap conMap = new HashMap();
		HashMap daMap = new HashMap();
		HashMap cmdMap = new HashMap();
		ArrayList allSql = new ArrayList();
		boolean needToLocalSyntax = param.get("needToLocalSyntax", false);
		boolean multiStatement = false;
		try {

			it = sqlListMap.keySet().iterator();
			while (it.hasNext()) {
				String dbpool = (String) it.next();
				con = dbf.getConnection(dbpool, -1, 1);
				DataAdapter da = DataStoreFactory.createDataAdapter(con);
				conMap.put(dbpool, con);
				daMap.put(dbpool, da);
				cmd = con.createStatement();
				cmdMap.put(dbpool, cmd);
			}

			// more than one statement in total means the batch runs in a transaction
			it = sqlListMap.keySet().iterator();
			if (sqlListMap.size() > 1) {
				multiStatement = true;
			} else {
				while (it.hasNext()) {
					String dbpool = (String) it.next();
					ArrayList sqlListList = (ArrayList) sqlListMap.get(dbpool);
					int totalSqlCount = 0;
					for (int si = 0; si < sqlListList.size(); si++) {
						ArrayList sqlList = (ArrayList) sqlListList.get(si);
						totalSqlCount += sqlList.size();
						if (totalSqlCount > 1) {
							multiStatement = true;
							break;
						}
					}
					if (multiStatement)
						break;
				}
			}

			boolean includeUpdateBlob = false;
			it = sqlListMap.keySet().iterator();
			while (it.hasNext()) {
				String dbpool = (String) it.next();
				con = (Connection) conMap.get(dbpool);
				if (multiStatement)
					dbf.setAutoCommit(con, false);

				cmd = (Statement) cmdMap.get(dbpool);

				ArrayList sqlListList = (ArrayList) sqlListMap.get(dbpool);
				for (int si = 0; si < sqlListList.size(); si++) {
					ArrayList sqlList = (ArrayList) sqlListList.get(si);

					for (int qi = 0; qi < sqlList.size(); qi++) {
						String sql = (String) sqlList.get(qi);
						sql = sql.trim();
						if (sql.startsWith("updateblob")) {
							includeUpdateBlob = true;
							continue;
						}
						sql = con.nativeSQL(sql);
						if (needToLocalSyntax)
							sql = ((DataAdapter) daMap.get(dbpool)).toLocalSyntax(sql);
						if (allSql.contains(dbpool + sql))
							continue;
						allSql.add(dbpool + sql);

						ExecutorService executor = Executors.newSingleThreadExecutor();
						FutureStatement futureCmd = new FutureStatement(cmd, sql);
						Future future = executor.submit(futureCmd);

						try {
							if (timeout > 0) {
								future.get(timeout, TimeUnit.SECONDS);
							} else {
								future.get();
							}
						} catch (InterruptedException e) {
							future.cancel(true);
							throw e;
						} catch (ExecutionException e) {
							future.cancel(true);
							throw e;
						} catch (TimeoutException e2) {
							String tip = FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date()) + ":" + getClass().getName() + ".ExecuteBatch执行超时((RemoteCaller Timeout=" + timeout + " ，系统强制终止" + sql;
							FF.timeoutLog(tip);
							future.cancel(true);
							throw new Exception(sql + "执行超时");
						} finally {
							executor.shutdown();
						}
					}
				}

				cmd.close();
			}

			if (multiStatement) {
				it = sqlListMap.keySet().iterator();
				while (it.hasNext()) {
					String dbpool = (String) it.next();
					con = (Connection) conMap.get(dbpool);
					dbf.commit(con);
				}
			}

			// "updateblob" statements are run after the commit through the data adapter
			if (includeUpdateBlob) {
				it = sqlListMap.keySet().iterator();
				while (it.hasNext()) {
					String dbpool = (String) it.next();
					con = (Connection) conMap.get(dbpool);
					DataAdapter da = (DataAdapter) daMap.get(dbpool);
					ArrayList sqlListList = (ArrayList) sqlListMap.get(dbpool);
					for (int si = 0; si < sqlListList.size(); si++) {
						ArrayList sqlList = (ArrayList) sqlListList.get(si);
						for (int qi = 0; qi < sqlList.size(); qi++) {
							String sql = (String) sqlList.get(qi);
							sql = sql.trim();
							if (sql.startsWith("updateblob")) {
								sql = con.nativeSQL(sql);
								ZDataParser zdp = new ZDataParser(sql.substring(10));
								String table = zdp.get("table", "");
								String col = zdp.get("col", "");
								String where = zdp.get("where", "");
								String value = zdp.get("value", "");
								da.clobModify(con, table, col, where, value, false);
							}
						}
					}
				}
			}

			ret.Success = true;

		} catch (Exception e) {
			ret.Success = false;
			FF.log(e.getMessage());
			ret.ErrorText = e.getMessage();

			it = sqlListMap.keySet().iterator();
			if (multiStatement)
				while (it.hasNext()) {
					String dbpool = (String) it.next();
					con = (Connection) conMap.get(dbpool);
					dbf.rollback(con);
				}

			it = sqlListMap.keySet().iterator();
			while (it.hasNext()) {
				String dbpool = (String) it.next();
				ArrayList sqlListList = (ArrayList) sqlListMap.get(dbpool);
				for (int si = 0; si < sqlListList.size(); si++) {
					ArrayList sqlList = (ArrayList) sqlListList.get(si);
					for (int qi = 0; qi < sqlList.size(); qi++) {
						String sql = (String) sqlList.get(qi);
						FF.log(sql);
					}
				}
			}
			return ret;
		} finally {
			it = sqlListMap.keySet().iterator();
			while (it.hasNext()) {
				String dbpool = (String) it.next();
				con = (Connection) conMap.get(dbpool);
				cmd = (Statement) cmdMap.get(dbpool);

				try {
					cmd.close();
				} catch (Exception ex) {
				}

				dbf.ReleaseConnection(con);
			}
			allSql.clear();
			conMap.clear();
			cmdMap.clear();
			removeSqlHistory(guid, param);
		}

		return ret;
	}

	public static void addSqlHistory(String guid, RPCParameter param) {
		HashMap sqlListMap = (HashMap) param.get("list");
		Iterator it = sqlListMap.keySet().iterator();
		while (it.hasNext()) {
			String dbpool = (String) it.next();
			ArrayList sqlListList = (ArrayList) sqlListMap.get(dbpool);
			StringBuffer sb = new StringBuffer(1024);

			for (int si = 0; si < sqlListList.size(); si++) {
				ArrayList sqlList = (ArrayList) sqlListList.get(si);
				for (int qi = 0; qi < sqlList.size(); qi++) {
					String sql = (String) sqlList.get(qi);
					sb.append(sql.trim()).append("<br>");
				}
			}

			DataStoreFactory.addToSQLHistory(guid + dbpool, new DsSqlInfo(sb.toString(), dbpool));
		}
	}

	public static void removeSqlHistory(String guid, RPCParameter param) {
		HashMap sqlListMap = (HashMap) param.get("list");
		Iterator it = sqlListMap.keySet().iterator();
		while (it.hasNext()) {
			String dbpool = (String) it.next();
			DataStoreFactory.removeFromSQLHistory(guid + dbpool);
		}
	}

	public RPCParameter RetrieveData(RPCParameter param) {

		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			String dbpool = param.get("datasource", "");
			String sql = param.get("select", "");
			String where = param.get("where", "");

			String sourceCharset = param.get("sourcecharset", "");
			String toCharset = param.get("tocharset", "");

			int timeout = DBF.getConnectMaximumActiveTime(dbpool);
			con = dbf.getConnection(dbpool);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql, sourceCharset, toCharset, timeout);
			ds.retrieve(where);
			ret.put("data", ds.getData());
			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;

	}

	public RPCParameter getDDLBMap2(RPCParameter param) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		HttpServletRequest request = (HttpServletRequest) param.request();
		User au = User.getUserFromRequest(request);

		try {
			LinkedHashMap map = new LinkedHashMap();

			JSONObject config = (JSONObject) param.get("ddlbConfig");
			String filterBy = config.getString("filterby", "");
			String dataSource = config.getString("datasource", "");
			String sql = config.getString("sql", "");
			String dataCol = config.getString("datacol", "");
			String showCol = config.getString("showcol", "");
			con = dbf.getConnection(dataSource);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			int rowCount = ds.retrieve(filterBy);
			for (int i = 0; i < rowCount; i++) {
				String key = ds.getString(i, dataCol);
				String value = ds.getString(i, showCol);
				if (value.equals(""))
					value = "";
				map.put(key.trim(), value.trim());
			}

			ret.put("map", map);
			ret.Success = true;
			return ret;

		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	public RPCParameter getDDLBMaps(RPCParameter param) {
		RPCParameter ret = new RPCParameter();
		HashMap ddlbs = new HashMap();
		ret.put("ddlbs", ddlbs);

		HashMap config = (HashMap) param.get("config");
		Iterator it = config.keySet().iterator();

		while (it.hasNext()) {
			String name = (String) it.next();
			RPCParameter p = (RPCParameter) config.get(name);
			RPCParameter pRet = getDDLBMap(p);
			ddlbs.put(name, pRet);
		}

		ret.Success = true;
		return ret;
	}

	public RPCParameter getDDLBMapNoCache(RPCParameter param) {
		param.put("reGet", true);
		return getDDLBMap(param);
	}

	/**
	 * 
	 * @param param
	 *            包含 task
	 */
	public RPCParameter getDDLBMapsForMultiConfig(RPCParameter param) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;

		HashMap taskMap = (HashMap) param.get("task");
		Iterator it = taskMap.keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			RPCParameter p = (RPCParameter) taskMap.get(name);
			p.putRequestAndRequest(param.request(), param.response());

			RPCParameter one = getDDLBMap(p);
			ret.put(name, one);

		}

		return ret;
	}

	public static Hashtable globalDDLBCache = new Hashtable();

	public RPCParameter getDDLBMap(RPCParameter param) {
		RPCParameter ret = new RPCParameter();

		HttpServletRequest request = (HttpServletRequest) param.request();
		String editstyle = param.get("editstyle", "");
		String filter = param.get("filter", "");
		User au = User.getUserFromRequest(request);
		boolean reGet = param.get("reGet", false);
		try {
			LinkedHashMap map = new LinkedHashMap();
			JSONObject ddlbconfig = new JSONObject();
			if (editstyle.equals("selfvalue")) {
				ret.put("type", "sql");

				String dsn = param.get("dsn", "");
				String table = param.get("table", "");
				String col = param.get("col", "");

				editstyle = "selfvalue_" + dsn + "-" + table + "-" + col;

				if (System_BaseInfo.ddlbCached && !reGet && globalDDLBCache.containsKey(editstyle)) {
					Hashtable tmap = (Hashtable) globalDDLBCache.get(editstyle);
					map = (LinkedHashMap) tmap.get("map");
				} else {
					map = getSelfValueDDLBMap(dsn, table, col);
					Hashtable tmap = new Hashtable();
					tmap.put("map", map);
					globalDDLBCache.put(editstyle, tmap);
				}
			} else {
				if (System_BaseInfo.ddlbCached && !reGet && globalDDLBCache.containsKey(editstyle)) {
					FF.log("从缓存得到列表" + editstyle);
					Hashtable tmap = (Hashtable) globalDDLBCache.get(editstyle);
					map = (LinkedHashMap) tmap.get("map");
					ddlbconfig = (JSONObject) tmap.get("ddlbconfig");
				} else {

					FF.log("得到列表" + editstyle + "并缓存");
					boolean needCache = getDDLBMap(request, au.getUnit(), editstyle, map, ddlbconfig, filter);
					Hashtable tmap = new Hashtable();
					tmap.put("map", map);
					tmap.put("ddlbconfig", ddlbconfig);

					if (needCache) {
						globalDDLBCache.put(editstyle, tmap);
					}

					ret.put("needCache", needCache);
					ret.put("type", ddlbconfig.getString("ddlbtype", "static"));
				}
			}
			ret.put("map", map);
			ret.put("ddlbconfig", ddlbconfig);
			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;

	}

	public static LinkedHashMap getSelfValueDDLBMap(String dsn, String table, String col) throws Exception {
		LinkedHashMap map = new LinkedHashMap();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			if (table.equals("") || col.equals("")) {
				return map;
			}

			con = dbf.getConnection(dsn);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select   distinct  " + col + "  from " + table);
			ds.setOnceRetrieveCount(1000);
			ds.retrieve();
			for (int i = 0; i < ds.getRowCount(); i++) {
				map.put(ds.getString(i, col).trim(), ds.getString(i, col).trim());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbf.ReleaseConnection(con);
		}
		return map;
	}

	public static boolean getDDLBMap(HttpServletRequest request, int unit, String editstyle, LinkedHashMap map, JSONObject ddlbConfig)
			throws Exception {
		return getDDLBMap(request, unit, editstyle, map, ddlbConfig, "");
	}

	public static boolean getDDLBMap(HttpServletRequest request, int unit, String editstyle, LinkedHashMap map, JSONObject ddlbConfig, String filterWhere)
			throws Exception {
		return getDDLBMap(request, unit, editstyle, map, ddlbConfig, filterWhere, false);
	}

}
