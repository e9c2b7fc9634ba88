/*
 * Serves RPC calls that turn a form template's data-source configuration into what a browser form
 * needs: column metadata, row data, permissions and authorization keys. buildTemplateConfig reads
 * the template's h5-db.json and h5-ui.json, and analyseDB sends each "table" entry to
 * CreateTableDataStore and each "query" entry to CreateSqlDataStore. CreateTableDataStore first
 * calls CheckTable, which creates the table or adds missing columns before the data store is
 * opened. getTemplateConfig works out the action that rights are checked against, then gathers
 * sheet, cell and column rights, and dbRight supplies the column rights. Each method takes its own
 * pooled connection from DBF and hands it back in a finally block.
 */
package renrevia;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jun.db.core.ColumnProperty;
import jun.db.core.DataAdapter;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;
import jun.db.util.TimeMark;

import org.json.JSONArray;
import org.json.JSONObject;
import org.logicalcobwebs.proxool.ProxoolFacade;

import dalnerio.DBF;
import dalnerio.Ilog;
import dalnerio.RBAC.RBAC_cache;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.flow.applet.FlowForm;
import dalnerio.flow.applet.RBAC_Operation;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class RenreVia extends RPCBase {
	/**
	 * Key passed to FF.EncryptString when getTableData encrypts the last retrieve statement it
	 * sends to the client.
	 */
	public static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER"; // 通用加密通讯密钥
	private static ExecutorService ES = Executors.newCachedThreadPool();
	public static int NO_BILL_TYPE = -999999;
	public static SimpleDateFormat smf = new SimpleDateFormat(
			"yyyy.MM.dd HH:mm:ss SSS");

	/**
	 * Returns three parts: element 0 is FF.buildRandom(6) as a string, element 1 is today as
	 * yyyyMMdd, and element 2 is yesterday in the same format.
	 */
	public static String[] getAuthorizationKeys() {
		String[] ret = new String[3];
		Date d1 = new Date();
		// DateTool.nextDate with -1 "day" gives the date one day back, so a key can also be
		// checked against the previous calendar day.
		Date d2 = new DateTool().nextDate(d1, -1, "day");
		ret[0] = "" + FF.buildRandom(6);
		ret[1] = FF.date2String(d1, "yyyyMMdd");
		ret[2] = FF.date2String(d2, "yyyyMMdd");
		return ret;
	}



	/**
	 * Builds a key from the MD5 of a JSON-like text holding type, id, a fresh random value and
	 * today's date, then appends the random value in plain text so a checker can rebuild the same
	 * text.
	 */
	public static String createAuthorizationKey(String type, String id) {
		String[] t = getAuthorizationKeys();
		String s = "{type:" + type + ",id:" + id + ",random:" + t[0]
				+ ",time:'" + t[1] + "'}";
		// Appending the random part lets the three-argument overload recompute both hashes from
		// the tail of a received key.
		s = FF.MD5(s) + t[0];
		return s;
	}

	/**
	 * Recomputes the keys the one-pair overload would produce for a given random value: element 0
	 * uses today's date and element 1 uses yesterday's. A key issued just before midnight
	 * therefore still equals element 1 on the next day.
	 */
	public static String[] createAuthorizationKey(String type, String id,
			String rand) {
		String[] ret = new String[2];
		String[] t = getAuthorizationKeys();
		String s = "{type:" + type + ",id:" + id + ",random:" + rand
				+ ",time:'" + t[1] + "'}";
		s = FF.MD5(s) + rand;
		ret[0] = s;

		// Same text as above except the time field carries yesterday's date from
		// getAuthorizationKeys.
		s = "{type:" + type + ",id:" + id + ",random:" + rand + ",time:'"
				+ t[2] + "'}";
		s = FF.MD5(s) + rand;
		ret[1] = s;
		return ret;
	}

	/**
	 * 构建模板配置
	 * @param templateid 
	 * @return 生成的json文本
	 */
	public static String buildTemplateConfig(String templateid) {
		// Builds the cached template JSON: "db" and "ui" hold the raw file texts, and analyseDB
		// adds "datasource". The result is written to h5-template.json and also returned, and null
		// is returned if any step throws.
		JSONObject ret = new JSONObject().put("success", true);
		TimeMark tm = new TimeMark(true);

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();

			// 首先获取db配置，然后分析这个配置
			String path = LoadFlowFormConfig.getTemplatePath(1, templateid,
					"form");
			// The template path is looked up with unit 1, so this cache comes from a fixed unit
			// and not from the caller's.
			String db = FF.ReadFile(path + "/" + "h5-db.json");
			ret.put("db", db);
			String _ui = FF.ReadFile(path + "/" + "h5-ui.json");
			ret.put("ui", _ui);

			// A null filter makes analyseDB process every data source in the db configuration.
			analyseDB(tm, db, ret, null, templateid);
			String retS = ret.toString();
			tm.stamp("getTemplateConfig  模板缓存结束 10");
			// The file is written only after analyseDB succeeds, so a failure leaves any earlier
			// h5-template.json in place.
			FF.SaveToFile(path + "/" + "h5-template.json", retS);
			return retS;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * 计算模板的操作权限，返回前台需要的模板配置
	 */
	public JSONObject getTemplateConfig(JSONObject param) {

		/*
		 * 取得相关权限进行控制，并合成最终的前台访问接口配置
		 */

		User user = User.getUserFromRequest(request);

		// The third argument is passed as true to every read of this request's param object here.
		// The form GUID falls back to a new GUID when none is given, which is the case for a new
		// record.
		String id = param.getString("id", "", true);
		String moduleID = param.getString("moduleID", "", true);

		TimeMark tm = new TimeMark(true);
		tm.stamp("getTemplateConfig   开始   " + id);

		JSONObject ret = new JSONObject("{success:true}");

		// This parameter arrives Base32-encoded. It is decoded only when present, and an empty
		// value stays empty and turns off the URL-based commission checks further down.
		String onCommissionURL = param.getString("wiseoainnerparam", "", true);
		if (!onCommissionURL.equals(""))
			onCommissionURL = new String(Base32Coder.decode(onCommissionURL));

		String Action = param.getString("action", "new", true);
		String type = param.getString("type", "", true);
		String GUID = param.getString("gguid",
				DataStoreFactory.newGUID(), true);
		String billType = param.getString("billtype", "", true);

		ret.put("GUID", GUID);
		ret.put("action", Action);
		ret.put("type", type);
		ret.put("billType", billType);
		ret.put("noDebugging", true);
		tm.stamp("getTemplateConfig  调试客户端脚本检测 10");
		ret.put("noDebugging", false);

		// The user comes from the current request, and all the user fields below describe that
		// user.
		ret.put("currentUserID", user.getId());
		ret.put("currentUserName", user.getName());
		ret.put("currentUserCode",
				User.getUserInfo(user.getId(), "ssoname"));
		ret.put("groupid", user.getCurrentGroupId());
		ret.put("groupname", user.getCurrentGroupName());
		ret.put("departmentid",
				User.getDepartmentIdOfSomeone(user.getId()));
		ret.put("departmentname",
				User.getDepartmentNameOfSomeone(user.getId()));
		ret.put("currentUserShowName", user.getShowName());
		tm.stamp("getTemplateConfig    设置好用户信息13");

		// 这个返回的值可以保证不同的模板id，每次会话读取的时候，都采用不同的加密方式

		ret.put("newQueryId", DataStoreFactory.newGUID());
		tm.stamp("getTemplateConfig   生成 newQueryId 14");

		// newQueryId is a fresh GUID on each call, and the template id is encrypted with it, so
		// the same template gives a different templateId string on every call.
		ret.put("templateId",
				FF.EncryptString(id, ret.getString("newQueryId", "")));
		ret.put("currentGUID", FF.EncryptString(GUID));
		tm.stamp("getTemplateConfig  加密  currentGUID15");

		// The key ties the requested type to the module id. See createAuthorizationKey for how it
		// is built and checked.
		ret.put("AuthorizationKey", createAuthorizationKey(type,
				moduleID));
		ret.put("AuthorizationTemplate", FF.getCachedEncryptedString(id));

		JSONObject moduleConfig = param.getJSONObject("moduleConfig",
				new JSONObject());

		// A positive flowid means rights come from the flow node. Otherwise the request action
		// decides them, and a missing flowid counts as 0.
		int flowid = moduleConfig.getInt("flowid", 0);
		String rightAction = Action;
		// Example with a flow: "view" stays "view", and "new" becomes the GUID of the flow's first
		// step. Any other action looks up the node GUID of this user's open step (state=0) on the
		// work whose guid matches GUID, and single quotes in GUID are doubled so it stays one SQL
		// literal.
		if (flowid > 0) {
			// 有流程id时，按流程节点计算操作权限
			if (Action.equals("view"))
				rightAction = "view";
			else if (Action.equals("new"))
				rightAction = FlowUtil.GetFlowFirstStepGUID(flowid);
			else
				rightAction = FF
						.GetStringFromSQL(
								"",
								"select  nodeguid from oa_mywork_process where workid= (select id from oa_mywork where guid='"
										+ GUID.replace("'", "''")
										+ "')    and state=0  and executorid="
										+ user.getId());
		} else {
			if (rightAction.equals("new"))
				rightAction = "edit";
		}
		// An empty result, for example when the user has no open step on the work, falls back to
		// read-only "view" rights.
		if (rightAction.equals(""))
			rightAction = "view";
		ret.put("rightAction", rightAction);

		// 取得文件配置的字段权限
		String unVisibleSheetGuids = "";
		// Unlike buildTemplateConfig, this path uses the user's own unit, so billtype.xml and the
		// rights files are read per unit.
		String path = LoadFlowFormConfig.getTemplatePath(
				user.getUnit(), id, "form");

		// ====获取配置的基础表以及基础表中的单据类型
		String mastertablename = moduleConfig.getString("tablename", "");
		byte billtype_xml[] = FF.readBytesFromFile(path + "/" + "billtype.xml",
				"UTF-8");

		int thisBillType = FF.String2Int(billType);

		if (billType.equals("") && !Action.equals("new")) {
			String sql = "select isnull(billtype , -999999) "
					+ " from " + mastertablename + " where id='"
					+ GUID.replace("'", "''") + "'";
			String b = FF.GetStringFromSQL("", sql);
		}

		// Sheets hidden for a bill type are looked up only when the module names a master table
		// and billtype.xml has content. Otherwise the list stays empty.
		if (!mastertablename.equals("") && (billtype_xml.length > 0))
			unVisibleSheetGuids = FlowForm.getUnVisibleForBillType("" + thisBillType,billtype_xml);
		ret.put("billType", thisBillType);

		// The same map is handed to both right loaders below and is then turned into the
		// "rightmap" JSON.
		HashMap rightMap = new HashMap();

		LoadFlowFormConfig.brickClickAndSheetVisibleRight(path,
				FF.String2Int(id), thisBillType, flowid, rightAction,
				unVisibleSheetGuids, user, rightMap, onCommissionURL);

		LoadFlowFormConfig.h5_cellClickRight(path, FF.String2Int(id),
				thisBillType, flowid, rightAction, unVisibleSheetGuids, user,
				rightMap, onCommissionURL);

		ret.put("rightmap", FF.map2JSONObject(rightMap));
		// Column rights get the raw request action as well as the resolved rightAction. Both are
		// passed on to dbRight.
		ret.put("dbRight",
				dbRight(path, FF.String2Int(id), thisBillType, flowid, Action,
						rightAction, user, onCommissionURL));

		tm.stamp("getTemplateConfig  全部结束16");
		return ret;
	}

	/**
	 * 获取当前配置的数据库权限
	 */
	public static JSONObject dbRight(String path, int templateID, int billType,
			int flowID, String Action, String rightAction, User user,
			String onCommissionURL) {
		// Returns one object per data source name and one object per column inside it, holding
		// visible/editable flags and, for flow templates, checknull and formula. Any exception is
		// swallowed and whatever was built up to that point is returned.
		JSONObject ret = new JSONObject();

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// Rights are read from the same h5-db.json that defines the data sources, so every
			// configured column gets an entry.
			JSONArray db = new JSONArray(FF.ReadFile(path + "/" + "h5-db.json"));
			if (db == null)
				return ret;
			for (int di = 0; di < db.length(); di++) {
				JSONObject one = db.getJSONObject(di);
				String dsname = one.getString("name", "");
				// A data source with no "column" array gets no entry at all.
				JSONArray columns = one.getJSONArray("column", null);
				if (columns == null)
					continue;
				String type = one.getString("type", "");
				JSONObject oneTableRight = new JSONObject();
				ret.put(dsname, oneTableRight);
				RBAC_cache rbac = RBAC_cache.getInstance(con,
						user.getUnit());

				String unvisibleColumns = "";
				String editableColumns = "";
				String columnChecknullResName = "";
				String checknullColumns = "";

				// For flow templates, three role configs are read once per table using the
				// "all-columns" resource for the current node: hidden, editable and
				// must-not-be-null columns.
				if(flowID > 0)
				{
					//增加对于流程模板的特殊权限处理机制
					String columnVisibleResName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_VIEW, dsname, "all-columns", rightAction);
					int resID = rbac.rbacResourceName2Id(con, columnVisibleResName);
					unvisibleColumns = rbac.getRoleResourceConfig(0, resID);
					
					String columnEditableResName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_EDIT, dsname, "all-columns", rightAction);
					resID = rbac.rbacResourceName2Id(con, columnEditableResName);
					editableColumns = rbac.getRoleResourceConfig(0, resID);
					
					columnChecknullResName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_CHECKNULL, dsname, "all-columns", rightAction);
					resID = rbac.rbacResourceName2Id(con, columnChecknullResName);
					checknullColumns = rbac.getRoleResourceConfig(0, resID);
				}
				// The decoded commission URL is passed to onCommission only when it contains
				// bill_frame.jsp. Otherwise null is passed.
				boolean isBill = onCommissionURL.indexOf("bill_frame.jsp") >= 0;
				
				for (int i = 0; i < columns.length(); i++) {
					JSONObject oneCol = columns.getJSONObject(i);
					String colName = oneCol.getString("name", "");
					JSONObject oneColRight = new JSONObject();
					oneTableRight.put(colName, oneColRight);
					// Without a user, each column is still listed but with an empty rights object.
					if (user == null)
						continue;
					
					// Without a flow, each column is checked on its own against a view resource
					// and an edit resource through the user's commission.
					if(flowID == 0)
					{
						String resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN, dsname, colName,
								"view");
						oneColRight.put("visible", user.onCommission(resName, false, isBill ? onCommissionURL : null, RBAC_Operation.$viewBill));
						resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN, dsname, colName,
						"edit");
						oneColRight.put("editable", user.onCommission(resName, false, isBill ? onCommissionURL : null, RBAC_Operation.$editBill));
					} else{
						// The lists are matched with commas on both sides, so entries must be
						// wrapped in commas. Example: with hidden list ",amount,memo," the column
						// amount gets visible=false, and "amo" does not match. Editable and
						// checknull are true only when the column is listed.
						oneColRight.put("visible", new Boolean(unvisibleColumns.indexOf("," + colName + ",") < 0));
						oneColRight.put("editable", new Boolean(editableColumns.indexOf("," + colName + ",") >= 0));
						oneColRight.put("checknull", new Boolean(checknullColumns.indexOf("," + colName + ",") >= 0));
						String resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_FORMULA, dsname, colName,
						rightAction);
						int resID = rbac.rbacResourceName2Id(con, resName);
						String formula = rbac.getRoleResourceConfig(0, resID);
						// A formula is added only when its config is not blank, so the client can
						// treat a missing key as no formula.
						if (!formula.trim().equals(""))
							oneColRight.put("formula", formula);
					}
				}
			}
		} catch (Exception e) {

		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	public JSONObject getTableData(JSONObject param) {
		// 取得表单数据
		JSONObject ret = new JSONObject("{success:true}");

		// Returns the rows of one table data source for the form named by gguid. The dsconfig
		// entry must be present, because its name is read straight away.
		String Action = param.getString("action", "new", true);
		String GUID = param.getString("gguid",
				DataStoreFactory.newGUID(), true);
		String billType = param.getString("billtype", "", true);
		JSONObject one = param.getJSONObject("dsconfig", null);

		// The name is lower-cased, so "where" and name2column work on lower-case table names.
		String dsname = one.getString("name", "", true).toLowerCase();
		String type = one.getString("type", "table");
		boolean isMultiRow = one.getBoolean("multirow", false);
		int defaultRowCount = one.getInt("rowcount", 0);

		DataStore_2 ds = null;

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			TimeMark tm = new TimeMark(true);
			tm.stamp("=====开始CreateTableDataStore");

			String cons = one.getString("dbpool", "default");
			boolean autoTrim = one.getBoolean("autotrim", true);
			String tablename = one.getString("name", "").toLowerCase();
			String primaryKey = one.getString("primarykey", "id");
			String dynamicwhere = one.getString("dynamicwhere", "");

			boolean autoRetrieve = one.getBoolean("autoretrieve", true);
			String orderby = one.getString("orderby", "").trim();
			if (!orderby.equals(""))
				orderby = " order by " + orderby;

			// The select has no condition here. The row filter is built further down and passed to
			// retrieve.
			String sql = "select * from " + tablename + orderby;

			con = dbf.getConnection(cons);
			if (con == null)
				throw new Exception(cons + "连接池无法获取数据库连接");
			// A data store on this query supplies the table's columns before any rows are
			// retrieved.
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.setAutoTrim(autoTrim);
			ds.setOrderBy(orderby);
			ds.setDBPoolName(cons);

			// 特殊逻辑，构成id的缺省值，将不设置这个
			if (!tablename.equals("oa_mywork"))
				ds.getColumnProperty("id").setDefaultValue("=randomGuid()");

			// 根据action进一步判断
			if (Action.equals("new")) {
				// For a new multi-row form, rowcount blank rows are added. Aggregate and
				// computed-value notices are paused while they are added and turned back on
				// afterwards, and each row's inner_xh is set to the index insertRow returned plus
				// one.
				if (isMultiRow) {
					// 多行，按照默认数量插入
					ds.setNeedNotifyAggregateAndUnsureComputerInvalid(false);
					for (int i = 0; i < defaultRowCount; i++) {
						int row = ds.insertRow(999999);
						ds.setValue(row, "inner_xh", row + 1);
					}
					ds.setNeedNotifyAggregateAndUnsureComputerInvalid(true);
				} else {
					ds.insertRow(0);
				}
			}

			// 设置retrieve条件
			ds.setTag("defaultRowCount", defaultRowCount);
			// Rows are chosen by gguid when the table has that column, otherwise by id. oa_mywork
			// always uses its guid column. Single quotes in GUID are doubled so it stays one SQL
			// literal.
			String where = "";
			String safeGUID = GUID.replace("'", "''");
			if (ds.columnExists("gguid"))
				where = " gguid='" + safeGUID + "'";
			else
				where = " id='" + safeGUID + "'";

			if (tablename.equals("oa_mywork"))
				where = " guid='" + safeGUID + "'";

			// The type defaults to "table", so retrieving is normally on. Only "edit" and "view"
			// actually load rows, and a new form keeps the rows inserted above.
			if ((autoRetrieve || type.equals("table"))) {
				if (Action.equals("edit") || Action.equals("view")) {
					ds.retrieve(where);
					// Example: if 2 rows come back and rowcount is 5, three blank rows are added
					// so the grid shows at least the configured number of rows.
					if (isMultiRow) {
						ds.setNeedNotifyAggregateAndUnsureComputerInvalid(false);
						for (int i = ds.getRowCount(); i < defaultRowCount; i++) {
							int row = ds.insertRow(9999999);
							ds.setValue(row, "inner_xh", row + 1);
						}
						ds.setNeedNotifyAggregateAndUnsureComputerInvalid(true);
						tm.stamp("insert  need ");
					} else {
						// A single-row form always ends up with one row, even when nothing
						// matched.
						if (ds.getRowCount() == 0)
							ds.insertRow(0);
					}
				}
			}

			JSONArray data = new JSONArray();
			int RC = ds.getRowCount();
			int CC = ds.getColumnCount();
			for (int row = 0; row < RC; row++) {
				// Every row, including the padding rows, is turned into JSON in order, so "value"
				// lines up with the data store's rows.
				JSONObject rowData = ds.getJSON(row, true, true, true);
				data.put(rowData);
			}

			// The client uses this map to turn column names into the keys used in the row JSON.
			ret.put("name2column", getColumnName2IndexMap(ds));
			// The last retrieve statement is sent only in encrypted form with KEY.
			ret.put("selectLastRetrieved",
					FF.EncryptString(ds.getSelectLastRetrieved(), KEY));

			ret.put("value", data);
			ret.put("where", where);

			tm.stamp(tablename + "　创建完成 all over");
		} catch (Exception er) {
			FF.log(er.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Maps each lower-cased column name to "c" plus its index. Example: columns ID and Name give
	 * {"id":"c0","name":"c1"}. If two names differ only in case, the later index wins.
	 */
	public static JSONObject getColumnName2IndexMap(DataStore_2 ds) {
		JSONObject ret = new JSONObject();
		int n = ds.getColumnCount();
		for (int i = 0; i < n; i++) {
			String colIndex = "c" + i;
			String colName = ds.getColumnName(i).toLowerCase();
			ret.put(colName, colIndex);
		}
		return ret;
	}

	/**
	 * 分析数据库配置，自动建立表，并返回客户端需要的数据源配置；支持两种方式：
	 * 直接SQL语句（query）;配好表和列（table）
	 *
	 * @param db
	 * @param ret
	 * @param filterDSN
	 * @param templateid
	 */
	public static void analyseDB(TimeMark tm, String db, JSONObject ret,
			String filterDSN, String templateid) {

		// The "datasource" object is attached to ret before it is filled, so entries added in the
		// loop show up in ret.
		JSONObject dss = new JSONObject();
		ret.put("datasource", dss);
		JSONArray dbConfig = new JSONArray(db);

		for (int i = 0; i < dbConfig.length(); i++) {
			tm.stamp("getTemplateConfig:6");
			JSONObject one = dbConfig.getJSONObject(i);

			String dsname = one.getString("name", "").toLowerCase();
			// filterDSN is compared with the lower-cased name, so it has to be given in lower case
			// to match.
			if (filterDSN != null && !filterDSN.equals(dsname))
				continue;
			String type = one.getString("type", "table");
			boolean isMultiRow = one.getBoolean("multirow", false);

			// "table" and "query" are matched ignoring case. Any other type adds no entry. A null
			// from the builders (no connection) is stored as it comes back.
			if (type.equalsIgnoreCase("table")) {
				int dc = one.getInt("rowcount", 0);
				String cons = one.getString("dbpool", "default");
				dss.put(dsname, CreateTableDataStore(tm, one, isMultiRow, dc,
						templateid));
			}

			tm.stamp("getTemplateConfig:7");

			// Query data sources take no default row count. CreateSqlDataStore fixes
			// defaultrowcount at 0.
			if (type.equalsIgnoreCase("query"))
				dss.put(dsname, CreateSqlDataStore(tm, one, isMultiRow,
						templateid));
			tm.stamp("getTemplateConfig:8");
		}
		tm.stamp("getTemplateConfig:9");
	}

	/**
	 * 根据query配置，创建SQL数据源，并返回前台需要的配置及数据
	 * 
	 * @param one
	 * @return 连接池无法获取连接时返回null
	 */
	public static JSONObject CreateSqlDataStore(TimeMark tm, JSONObject one,
			boolean isMultiRow, String templateid) {
		// Returns null only when the pool gives no connection. On other failures the error is
		// logged and the partly filled object is returned.
		JSONObject ret = new JSONObject();
		DataStore_2 ds = null;

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			String sql = one.getString("sql", "");
			String cons = one.getString("dbpool", "default");
			tm.stamp("=====开始CreateSQLDataStore , cons=" + cons);

			String queryName = one.getString("name", "");
			String tablelabel = one.getString("label", "");
			boolean autoTrim = one.getBoolean("autotrim", true);
			String primarykey = one.getString("primarykey", "").trim();
			String updatedtable = one.getString("updatedtable", "").trim();
			String dynamicwhere = one.getString("dynamicwhere", "");
			String dynamicwheredata2 = one.getString("dynamicwheredata2", "");

			// Without an updatedtable setting, updates go to a table named like the query itself.
			if (updatedtable.equals(""))
				updatedtable = queryName;

			con = dbf.getConnection(cons);
			if (con == null)
				return null;
			// The configured SQL is passed through FF.removeInvalidCharOfSQL before it is run.
			sql = FF.removeInvalidCharOfSQL(sql);
			// The update target is set only when a primary key is configured, so a query without
			// one is treated as read-only by the data store.
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.setDBPoolName(cons);
			ds.setAutoTrim(autoTrim);

			// 设置查询基本表
			if (!primarykey.equals(""))
				ds.setUpdateProperty(updatedtable, primarykey, "*", primarykey);

			tm.stamp(" sql  DataStore 创建成功：" + sql);
			long st = System.currentTimeMillis();

			// Configured columns that are not in the query result have no ColumnProperty and are
			// skipped without notice.
			JSONArray columns = one.getJSONArray("column", null);
			if (columns != null)
				for (int ei = 0; ei < columns.length(); ei++) {
					JSONObject oneCol = columns.getJSONObject(ei);
					String colname = oneCol.getString("name", "").toLowerCase()
							.trim();
					String collabel = oneCol.getString("label", colname)
							.toLowerCase().trim();
					String dv = oneCol.getString("defaultvalue", "");
					// id and gguid never take a configured default. Their default stays empty.
					if (colname.equalsIgnoreCase("id")
							|| colname.equalsIgnoreCase("gguid"))
						dv = "";// id与gguid不使用配置的默认值

					boolean modifylog = oneCol.getBoolean("modifylog", false);
					boolean nullable = oneCol.getBoolean("nullable", true);

					ColumnProperty CP = ds.getColumnProperty(colname);
					if (CP != null) {
						CP.setColumnLabel(collabel);

						CP.setProperty("usedAsGroupCol",
								oneCol.getBoolean("usedAsGroupCol", false));
						CP.setProperty("usedAsAggregateCol",
								oneCol.getBoolean("usedAsAggregateCol", false));

						// 设置于数据库设置的属性
						CP.setProperty("nullable", nullable);
						CP.setProperty("modifylog", modifylog);
						CP.setDefaultValue(dv);
					}

				}// end if

			// Unlike table sources, query sources do not retrieve automatically unless the config
			// says so.
			boolean autoRetrieve = one.getBoolean("autoretrieve", false);

			tm.stamp("开始检索数据");
			// 生成返回给前台的列配置
			JSONArray colConfigs = new JSONArray();
			// Metadata is taken from the data store's real columns, not from the config, so
			// columns the config leaves out still appear.
			for (int i = 0; i < ds.getColumnCount(); i++) {
				JSONObject oneCol = new JSONObject();
				ColumnProperty cp = ds.getColumnProperty(i);
				oneCol.put("name", cp.getName());
				oneCol.put("columnName", cp.getDBName());
				oneCol.put("label", cp.getColumnLabel());
				oneCol.put("columnLabel", cp.getColumnLabel());
				oneCol.put("tableName", cp.getDBTable());
				oneCol.put("schemaName", cp.getDBName());
				oneCol.put("isWritable", cp.isUpdatable());
				oneCol.put("dataType", cp.getDataType());
				oneCol.put("dataTypeName", cp.getDataTypeName());
				oneCol.put("type", cp.getObjType());
				oneCol.put("readOnly", false);
				oneCol.put("precision", cp.getPrecision());
				oneCol.put("scale", cp.getScale());
				oneCol.put("columnDisplaySize", cp.getColumnDisplaySize());
				oneCol.put("nullable", cp.getProperty("nullable"));
				oneCol.put("modifylog", cp.getProperty("modifylog"));
				oneCol.put("defaultValue", cp.getDefaultValue());
				colConfigs.put(oneCol);
			}
			tm.stamp(queryName + "　DataStore列属性初始化完成");

			JSONArray computers = one.getJSONArray("computer", null);

			ret.put("type", "query");
			ret.put("table", queryName);
			// The data source name is encrypted with itself as the key, and the template id is
			// encrypted with the same name.
			ret.put("tableid", FF.EncryptString(queryName, queryName));
			ret.put("templateid", FF.EncryptString(templateid, queryName));
			ret.put("updatedtable", updatedtable);
			ret.put("label", tablelabel);
			ret.put("dynamicwhere", dynamicwhere);
			ret.put("dynamicwheredata2", dynamicwheredata2);
			ret.put("select", sql);
			ret.put("primaryKey", primarykey);
			ret.put("dbpool", cons);
			ret.put("dialect", getDialect(cons));
			ret.put("column", colConfigs);
			ret.put("computer", computers);
			ret.put("isMultiRow", isMultiRow);
			// This list names bookkeeping columns. A row in which only these hold values is
			// treated by the client as having no data.
			ret.put("defaultrowcount", 0);
			ret.put("AsNoDataIfOnlySuchColumnsHoldData",
					"id|gguid|billtype|inner_xh|lastmodifydate|app_parent_id|deleteflag");
			ret.put("autoretrieve", autoRetrieve);
			ret.put("where", "");

			// 复制数据行到JSONArray，用于返回到前台
			JSONArray data = new JSONArray();
			// Rows are copied from the data store as they stand when this point is reached.
			int RC = ds.getRowCount();
			int CC = ds.getColumnCount();
			for (int row = 0; row < RC; row++) {
				JSONObject rowData = ds.getJSON(row, true, true);
				data.put(rowData);
			}

			ret.put("data", data);
			ret.put("dsconfig", one);

			tm.stamp(" sql DataStore 结束　");
		} catch (Exception err) {
			err.printStackTrace();
			FF.log(err.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * 根据配置，动态创建或者更新表结构，并返回前台需要的表数据源配置
	 * 
	 * @return 连接池无法获取连接时返回null
	 */
	public static JSONObject CreateTableDataStore(TimeMark tm, JSONObject one,
			boolean isMultiRow, int defaultRowCount, String templateid) {
		// Returns null when the pool gives no connection for the table itself. Otherwise it
		// returns the column configuration without any row data, since rows come from
		// getTableData.
		JSONObject ret = new JSONObject();

		DataStore_2 ds = null;

		DBF dbf = DBF.getInstance();
		Connection con = null;
		Connection tableCon = null;
		try {
			tm.stamp("=====开始CreateTableDataStore");

			String cons = one.getString("dbpool", "default");
			boolean autoTrim = one.getBoolean("autotrim", true);
			String tablename = one.getString("name", "").toLowerCase();
			String tablelabel = one.getString("label", "");
			String primaryKey = one.getString("primarykey", "id");
			String dynamicwhere = one.getString("dynamicwhere", "");

			boolean autoRetrieve = one.getBoolean("autoretrieve", true);
			String orderby = one.getString("orderby", "").trim();
			if (!orderby.equals(""))
				orderby = " order by " + orderby;

			// A failed structure check does not stop the build. Its message goes into "moreInfo"
			// and the existing table is used.
			try {
				CheckTable(tm, cons, tablename, primaryKey, one, null, false,
						false);
			} catch (Exception e) {
				ret.put("moreInfo", e.getMessage());
			}

			tm.stamp(tablename + "表结构检查完成");

			String sql = "select * from " + tablename + orderby;

			// The data store is opened only after CheckTable, so columns that CheckTable just
			// added appear in its metadata.
			tableCon = dbf.getConnection(cons);
			if (tableCon == null)
				return null;
			ds = DataStoreFactory.newDataStore(tableCon, sql);
			ds.setAutoTrim(autoTrim);
			ds.setOrderBy(orderby);
			tm.stamp(tablename + "　DataStore创建完成");

			ds.setDBPoolName(cons);

			// Every table source needs an id. New rows get a random GUID by default, and id must
			// exist or this line throws.
			ds.getColumnProperty("id").setDefaultValue("=randomGuid()");

			// Only configured columns that exist in the table are changed. Others are skipped
			// without notice.
			JSONArray columns = one.getJSONArray("column", null);
			if (columns != null)
				for (int ei = 0; ei < columns.length(); ei++) {
					JSONObject oneCol = columns.getJSONObject(ei);
					String colname = oneCol.getString("name", "").toLowerCase()
							.trim();
					String collabel = oneCol.getString("label", colname)
							.toLowerCase().trim();
					String dv = oneCol.getString("defaultvalue", "");
					// id and gguid never take a configured default, so the id default comes only
					// from the randomGuid default set around this loop.
					if (colname.equalsIgnoreCase("id")
							|| colname.equalsIgnoreCase("gguid"))
						dv = "";// id的默认值不用配置的内容，使用系统自带的获取guid的方式

					String synchro = oneCol.getString("synchro", "");
					boolean search = oneCol.getBoolean("search", false);
					boolean modifylog = oneCol.getBoolean("modifylog", false);
					boolean nullable = oneCol.getBoolean("nullable", true);

					ColumnProperty CP = ds.getColumnProperty(colname);
					if (CP != null) {
						if (!dv.equals(""))
							CP.setDefaultValue(dv);

						CP.setColumnLabel(collabel);

						CP.setProperty("search", search);
						CP.setProperty("synchro", synchro);
						CP.setProperty("nullable", nullable);
						CP.setProperty("modifylog", modifylog);

						// Columns marked nullable:false get an automatic check in the data store.
						if (!nullable)
							ds.addAutoCheck(colname, 1, "", "");
						CP.setDefaultValue(dv);
					}
				}// end if

			// 生成返回给前台的列配置
			ds.getColumnProperty("id").setDefaultValue("=randomGuid()");
			// The id default is set again just above because the loop sets each configured
			// column's default, which is empty for id. Without the reset, new rows would get no
			// id.
			JSONArray colConfigs = new JSONArray();
			for (int i = 0; i < ds.getColumnCount(); i++) {
				JSONObject oneCol = new JSONObject();
				ColumnProperty cp = ds.getColumnProperty(i);
				oneCol.put("name", cp.getDBName());
				oneCol.put("columnName", cp.getDBName());
				oneCol.put("label", cp.getColumnLabel());
				oneCol.put("columnLabel", cp.getColumnLabel());
				oneCol.put("tableName", cp.getDBTable());
				oneCol.put("schemaName", cp.getDBName());
				oneCol.put("isWritable", cp.isUpdatable());
				oneCol.put("dataType", cp.getDataType());
				oneCol.put("dataTypeName", cp.getDataTypeName());
				oneCol.put("type", cp.getObjType());
				oneCol.put("readOnly", false);
				oneCol.put("precision", cp.getPrecision());
				oneCol.put("scale", cp.getScale());
				oneCol.put("columnDisplaySize", cp.getColumnDisplaySize());
				oneCol.put("defaultValue", cp.getDefaultValue());
				oneCol.put("nullable", cp.getProperty("nullable"));
				oneCol.put("modifylog", cp.getProperty("modifylog"));
				colConfigs.put(oneCol);
			}
			tm.stamp(tablename + "　DataStore列属性初始化完成");

			JSONArray computers = one.getJSONArray("computer", null);

			// The encrypted ids use the table name as their key, the same scheme as query sources.
			ret.put("type", "table");
			ret.put("table", tablename);
			ret.put("tableid", FF.EncryptString(tablename, tablename));
			ret.put("templateid", FF.EncryptString(templateid, tablename));
			ret.put("label", tablelabel);
			ret.put("select", sql);
			ret.put("primaryKey", primaryKey);
			ret.put("dynamicwhere", dynamicwhere);
			ret.put("orderby", orderby);
			ret.put("dbpool", cons);
			ret.put("dialect", getDialect(cons));
			ret.put("column", colConfigs);
			ret.put("computer", computers);
			ret.put("isMultiRow", isMultiRow);
			// The row count is sent to the client and also kept as a tag on the data store.
			ret.put("defaultrowcount", defaultRowCount);
			ret.put("AsNoDataIfOnlySuchColumnsHoldData",
					"id|gguid|inner_xh|lastmodifieddate|parent_id|app_parent_id|deleteflag");

			ds.setTag("defaultRowCount", defaultRowCount);

			ret.put("dsconfig", one);

			tm.stamp(tablename + "　创建完成 all over");
		} catch (Exception er) {
			FF.log(er.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
			dbf.ReleaseConnection(tableCon);
		}

		return ret;
	}

	/**
	 * Returns a dialect name from the connection type, checked in the order shown. Any other
	 * database, or any error including a failed connection, gives "sqlserver".
	 */
	public static String getDialect(String cons) {
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection(cons);
			if (DBFunction.isSqlServer(con))
				return "sqlserver";
			if (DBFunction.isPostgres(con))
				return "postgres";
			if (DBFunction.isOracle(con))
				return "oracle";
			if (DBFunction.isH2(con))
				return "h2";
			if (DBFunction.isMySQL(con))
				return "mysql";
			if (DBFunction.isSybase(con))
				return "sybase";
			return "sqlserver";
		} catch (Exception e) {
			return "sqlserver";
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * 如果表不存在则创建，如果字段不足则自动增加相应的字段
	 */
	public static void CheckTable(TimeMark tm, String dsn, String tablename,
			String primaryKey, JSONObject one, Ilog log, boolean syncComment,
			boolean forceCheck) throws Exception {
		// Throws when the table still has fewer columns than configured after the changes. Every
		// HTML progress message goes to log only when one is given.
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {			
			con = dbf.getConnection(dsn);
			DataAdapter da = DataStoreFactory.createDataAdapter(con);

			tm.stamp("开始创建" + tablename + " datastore　来检查字段");
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from " + tablename);
			tm.stamp("创建" + tablename + " datastore 开始");

			JSONArray columns = one.getJSONArray("column");
			// The structure is checked only when the table has fewer columns than the config, or
			// when forceCheck is set. Otherwise nothing is changed.
			if (((ds.getColumnCount() < columns.length())) || (forceCheck)) {
				tm.stamp("字段数不对，检测表结构");
				// A column count above zero means the table exists, so only missing columns are
				// added. Zero columns leads to creating the table.
				if (ds.getColumnCount() > 0) {
					// 表虽然存在，但是字段数少于要求，此时增加字段
					ds = DataStoreFactory.newDataStore(con,
							"select * from " + tablename);
					for (int ei = 0; ei < columns.length(); ei++) {
						JSONObject oneCol = columns.getJSONObject(ei);
						String colname = oneCol.getString("name", "")
								.toLowerCase().trim();
						// col2Index below zero means the configured column is missing. It is added
						// with an ALTER TABLE and allows null.
						if (ds.col2Index(colname) < 0) {
							// 字段不存在，尝试为其添加
							StringBuffer sql = new StringBuffer();
							sql.append("alter  table ").append(tablename)
									.append("  add  ");
							sql.append(colname).append("  ");
							String colType = oneCol.getString("type", "");
							// See checkColType: the configured type is mapped to this database's
							// type name.
							colType = checkColType(con,colType);
							sql.append(colType);
							sql.append("   null ");
							FF.log("为表" + tablename + "追加字段:" + sql);
							if (log != null)
								log.Tip("<br><span>为表" + tablename
										+ "追加字段:</span><br><font color=green>" + sql
										+ "</font>");
							// FF.SafeExecute returns an empty string here when the statement
							// succeeds, and anything else is shown as the message.
							String info = FF.SafeExecute(con, sql.toString());
							if (info.equals(""))
								info = colname + " <font color=green>[✔]</font>";
							if (log != null)
								log.Tip(info);
						} else {
							FF.log(colname
									+ " <font color=green>[✔]</font>");
							if (log != null)
								log.Tip(colname
										+ " <font color=green>[✔]</font>");
						}
					}// end for

					ds = DataStoreFactory.newDataStore(con, "select  *  from "
							+ tablename);

					// 检查下字段是不对
					if (ds.getColumnCount() < columns.length()) {
						String errInfo = tablename
								+ "中的字段少于数据库设置中的字段个数，可能存在同名字段（仅大小写不同），或字段定义不合法而无法创建的字段";
						if (log != null)
							log.Tip("<br><span style='color:red'> " + errInfo
									+ "</font>");
						throw new Exception(errInfo);
					}
				} else {
					// Pads the key list so names can be matched as whole words. Example: "id,code"
					// becomes " id , code  ", so " code " matches while " co " does not. The
					// listed columns are declared not null.
					primaryKey = " " + primaryKey.replaceAll(",", " , ") + "  ";
					primaryKey = primaryKey.toLowerCase();
					// 如果该表根本不存在，此时，需要创建该表
					StringBuffer sql = new StringBuffer();
					sql.append("create table ").append(tablename).append(" ( \n");
					for (int ei = 0; ei < columns.length(); ei++) {
						JSONObject oneCol = columns.getJSONObject(ei);
						String colname = oneCol.getString("name", "")
								.toLowerCase().trim();
						// 增加字段colname
						sql.append(colname).append("  ");
						//转换一下字段类型
						String colType = oneCol.getString("type", "");
						colType = checkColType(con,colType);
						sql.append(colType);
						
						if (primaryKey.indexOf(" " + colname + " ") >= 0)
							sql.append("  not null ");
						else
							sql.append(" null ");

						sql.append(",\n");
					}
					primaryKey = "id";
					if (!primaryKey.trim().equals("")) 
						sql.append(" primary key ( ").append(primaryKey).append(" )");
					
					if (sql.toString().endsWith(","))
						sql.deleteCharAt(sql.length() - 1);

					sql.append(")\n");

					FF.log("创建表：" + tablename);
					FF.log(sql);

					if (log != null)
						log.Tip("<br><span>创建数据表：" + tablename + "</font>");
					if (log != null)
						log.Tip("<br><span> " + sql + " ");
					// Creation errors are only reported through log and do not stop the method.
					// The gguid index is still attempted.
					String info = FF.SafeExecute(con, sql.toString());

					if ((log != null) && (!info.equals("")))
						log.Tip(info);
					// Every new table gets an index on gguid, which getTableData uses to select
					// rows.
					String indexSQL = "create index   i_" + tablename
							+ "_gguid   on  " + tablename + " (  gguid )";
					if (log != null)
						log.Tip("<br><span>创建索引：" + indexSQL + "</font>");	
					info = FF.SafeExecute(con, indexSQL);
					
					if ((log != null) && (!info.equals("")))
						log.Tip(info);

				}// end if

				columns = one.getJSONArray("column");

				for (int ei = 0; ei < columns.length(); ei++) {
					JSONObject oneCol = columns.getJSONObject(ei);
					String colname = oneCol.getString("name", "").toLowerCase()
							.trim();

					String collabel = oneCol.getString("label", "");
				}
			} else if (log != null) {
				log
						.Tip("<br><span  style='color:green'>字段数没有发生变化，所以无需扫描表结构</span>");
			}

			tm.stamp(tablename + "表结构检查结束");
		} catch (Exception e) {
			throw e;
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	/**
	 * Maps a configured column type to the adapter's type for this connection, keeping any size
	 * suffix. Example: "VARCHAR(50)" splits into "varchar" and "(50)", and the mapped name is
	 * joined back to "(50)".
	 */
	public static String checkColType(Connection con, String colType) {
		DataAdapter da = DataStoreFactory.createDataAdapter(con);
		String cold ="";
		// Only a "(" after the first character splits the type, so a type that starts with "(" is
		// mapped whole.
		int p=colType.indexOf("(");
		if(p>0)
		{
			cold =colType.substring(p);
			colType=colType.substring(0,p);
		}
		colType = colType.toLowerCase();
		colType = da.getMappedDataType(colType)+cold;
		return colType;
	}

	/**
	 * Adds computed or aggregate columns from the "computer" config. No config means nothing is
	 * added.
	 */
	public static void createComputer(DataStore_2 ds, JSONObject one) {
		JSONArray columns = one.getJSONArray("computer", null);
		if (columns == null)
			return;
		for (int ei = 0; ei < columns.length(); ei++) {
			JSONObject oneCol = columns.getJSONObject(ei);
			String colname = oneCol.getString("name", "").toLowerCase().trim();
			String collabel = oneCol.getString("label", colname).toLowerCase()
					.trim();
			// 整个最终计算公式
			String expression = oneCol.getString("expression", "");
			String fillback = oneCol.getString("fillback", "").toLowerCase()
					.trim();
			String aggregatetype = oneCol.getString("aggregatetype", "")
					.toLowerCase().trim();
			// An empty aggregatetype makes a plain computed column. "sum", "max", "min" and "avg"
			// call createAggregate with codes 0, 6, 7 and 8. Any other value creates nothing, but
			// an existing column of that name still gets the settings below.
			if (aggregatetype.equals(""))
				ds.createComputer(colname, expression);
			if (aggregatetype.equals("sum"))
				ds.createAggregate(0, 0, colname,
						expression);
			if (aggregatetype.equals("max"))
				ds.createAggregate(6, 0, colname,
						expression);
			if (aggregatetype.equals("min"))
				ds.createAggregate(7, 0, colname,
						expression);
			if (aggregatetype.equals("avg"))
				ds.createAggregate(8, 0, colname,
						expression);

			// Computed columns are never searchable or change-logged. fillback names where the
			// computed value is written back.
			ColumnProperty CP = ds.getColumnProperty(colname);
			if (CP != null) {
				CP.setColumnLabel(collabel);
				CP.setProperty("search", Boolean.FALSE);
				CP.setProperty("modifylog", Boolean.FALSE);
				CP.setFillBack(fillback);
				CP.setProperty("usedAsGroupCol",
						oneCol.getBoolean("usedAsGroupCol", false));
				CP.setProperty("usedAsAggregateCol",
						oneCol.getBoolean("usedAsAggregateCol", false));
			}
		}

	}

	// 获取imagelist数据，附带配置参数
	public JSONObject getImageListWithConfig(JSONObject param) {
		// Lists the file records of one group for one record of a table, read from the given log
		// table. Errors set success to false and add the exception message.
		JSONObject ret = new JSONObject("{success:true}");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(request);
		try {
			con = dbf.getConnection(param.getString("dbpool", ""));
			String logTable = param.getString("logTable", "");
			String tableName = param.getString("tableName", "");
			String gguid = param.getString("gguid", "");
			String groupName = param.getString("groupName", "");

			// Single quotes in the values are doubled so each stays one SQL literal. Rows are
			// sorted by file index, then by upload date.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					" select * from  " + logTable + "  where  tablename='"
							+ tableName.replace("'", "''") + "'" + "  and gguid='"
							+ gguid.replace("'", "''") + "'"
							+ "   and groupname='" + groupName.replace("'", "''") + "'"
							+ "  order by  fileindex  asc   , uploaddate asc ");

			// retrieve returns the row count, and that count bounds the copy loop.
			int n = ds.retrieve();
			JSONArray data = new JSONArray();
			for (int i = 0; i < n; i++) {
				JSONObject one = ds.getJSON(i, true);
				data.put(one);
			}
			ret.put("data", data);
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	// 获取可用的数据库连接池列表
	public JSONObject getDBPool(JSONObject param) {
		// Builds the list of connection pools the client can choose from. An error sets success to
		// false and leaves whatever was added before it.
		JSONObject ret = new JSONObject("{success:true}");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(request);
		try {
			// An empty pool name is passed to DBF here to read the oa_dsn table.
			con = dbf.getConnection("");
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from oa_dsn   ");
			int n = ds.retrieve();
			JSONArray ja = new JSONArray();
			ret.put("pool", ja);
			for (int i = 0; i < n; i++) {
				// In oa_dsn, column name becomes "dsn" and column bz becomes the display name.
				String dsn = ds.getString(i, "name");
				String name = ds.getString(i, "bz");
				JSONObject one = new JSONObject();
				one.put("dsn", dsn);
				one.put("name", name);
				ja.put(one);
			}

			// Proxool pool aliases are added with the alias as both dsn and name. A pool also
			// listed in oa_dsn therefore appears twice.
			String aliases[] = ProxoolFacade.getAliases();

			for (int i = 0; i < aliases.length; i++) {
				JSONObject one = new JSONObject();
				one.put("dsn", aliases[i]);
				one.put("name", aliases[i]);
				ja.put(one);
			}

			// The "default" pool is always added last.
			ja.put(new JSONObject().put("dsn", "default").put("name", "本数据库"));

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

}
