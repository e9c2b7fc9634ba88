package dalnerio.flow.sollevex;

import System.WiseScript;
import sollevex.RemoteCaller;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.ColumnProperty;
import jun.db.core.DataAdapter;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;
import dalnerio.DBF;
import dalnerio.Ilog;
import dalnerio.RBAC.RBAC_cache;
import dalnerio.User;
import dalnerio.DalnerioTask;
import dalnerio.flow.applet.RBAC_Operation;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class LoadFlowFormConfig extends RemoteCaller{
	 public static DataStore_2 CreateTableDataStore(Element e,String parentTable,String Action,String GUID,boolean isMultiRow,int defaultRowCount,String HomeURL,User user,String templateid,int billType,int flowID,String action,String onCommissionURL)
	{
		DataStore_2 ds = null;
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			TimeMark tm = new TimeMark(true);
			tm.stamp("=====开始CreateTableDataStore");
			Element tableE = e.getElement("table");

			String cons = e.getAttributeValue("connection", "default");
			boolean autoTrim = e.getAttributeValue("autotrim", true);

			if (tableE == null) return null;

			String tablename = tableE.getAttributeValue("name", "");

			int templateID = FF.String2Int(templateid);

			String primaryKey = tableE.getAttributeValue("primarykey", "");

			String orderby = tableE.getAttributeValue("orderby", "").trim();

			// The "order by" prefix is added only when a value is given, so an empty attribute
			// leaves the select without ordering.
			if (!orderby.equals("")) orderby = " order by "+orderby;

			con = dbf.getConnection(cons);

			if (con == null) return null;

			LoadFlowFormConfig.CheckTable(con,tablename, primaryKey, tableE, null);

			tm.stamp(tablename+"表结构检查完成");

			String sC = DBF.getConnectionDatabaseCharset(cons);
			String tC = DBF.getConnectionClientCharset(cons);
			int timeout = DBF.getConnectMaximumActiveTime(cons);
			ds = DataStoreFactory.newDataStore(con,"select * from " + tablename + orderby,sC,tC,timeout);

			ds.setAutoTrim(autoTrim);

			ds.setOrderBy(orderby);

			tm.stamp(tablename+"　DataStore创建完成");

			ds.setDBPoolName(cons);

			Element[] es = tableE.getElements("column");
			
			for (int ei=0; ei<es.length;ei++)
			{
				Element ce = es[ei];

				// Names are lowercased and trimmed so they match the DataStore's column lookup and
				// the SQL built in CheckTable.
				String colname = ce.getAttributeValue("name", "").toLowerCase().trim();

				String collabel = ce.getAttributeValue("label", colname).toLowerCase().trim();

				String dv = ce.getAttributeValue("defaultvalue", "");

				String synchro = ce.getAttributeValue("synchro", "");

				boolean search = ce.getAttributeValue("search",false);

				boolean modifylog = ce.getAttributeValue("modifylog",false);

				boolean checknull = ce.getAttributeValue("checknull",false);

				ColumnProperty CP = ds.getColumnProperty(colname);
				
				if (CP != null)
				{
					if (!dv.equals("")) CP.setDefaultValue(dv);

					CP.setColumnLabel(collabel);
					
					CP.setProperty("search",search);
					
					CP.setProperty("synchro",synchro);
					CP.setProperty("modifylog",String.valueOf(modifylog).toLowerCase());
					
					if (checknull) ds.addAutoCheck(colname, 1, "","");	
				}
			}		
			
			tm.stamp(tablename+"　DataStore列属性初始化完成");

			createComputer(ds,tableE);
			
			tm.stamp(tablename+"　DataStore创建计算列　完成");
			
			// Every table built by CheckTable has id as primary key. The row count is kept on that
			// column.
			ds.getColumnProperty("id").setProperty("defaultrowcount", new Integer(defaultRowCount));
			
			//有用户时，根据权限设置列属性
			if (user != null)
			{		
				RBAC_cache rbac = RBAC_cache.getInstance(con, user.getUnit());
				String dsname = tablename;

				String unvisibleColumns = "";//根据模板类型，模板id，资源类型，数据源名称，列名，操作 列属性为不可见
				String editableColumns = "";
				String columnChecknullResName = "";
				String checknullColumns = "";
				// The column lists are fetched once per table and then matched per column inside
				// the loop.
				if (flowID > 0)
				{
					String columnVisibleResName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_VIEW, dsname, "all-columns", action);
					
					int resID = rbac.rbacResourceName2Id(con, columnVisibleResName);
					unvisibleColumns = rbac.getRoleResourceConfig(0, resID);

					String columnEditableResName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_EDIT, dsname, "all-columns", action);
					resID = rbac.rbacResourceName2Id(con, columnEditableResName);
					editableColumns = rbac.getRoleResourceConfig(0, resID);
					columnChecknullResName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_CHECKNULL, dsname, "all-columns", action);
					resID =  rbac.rbacResourceName2Id(con, columnChecknullResName);
					checknullColumns = rbac.getRoleResourceConfig(0, resID);
				}
				
				//处理每一列的属性,根据Action获取该用户对每一字段的权限
				boolean isBill = onCommissionURL.indexOf("bill_frame.jsp")>=0;
				for (int i = 0; i < ds.getColumnCount(); i++)
				{
					ColumnProperty CP = ds.getColumnProperty(i);
					String colName = CP.getName();
					if (user != null)
					{
						//系统表单(flowID为0)按用户权限判断列的查看与编辑
						if (flowID == 0){
							String resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN, tablename, colName, "view");
							CP.setProperty("column_visible", new Boolean(user.onCommission(resName,false,isBill?onCommissionURL:null,RBAC_Operation.$viewBill)));		

							resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN, tablename, colName, "edit");
							CP.setProperty("column_editable", new Boolean(user.onCommission(resName,false,isBill?onCommissionURL:null,RBAC_Operation.$editBill)));		
						}
						else{//不是系统表单，判断page视图
							// Each list is comma-delimited and must start and end with a comma,
							// because the name is wrapped in commas so "id" does not match inside
							// ",gguid,". A column missing from the list is visible but neither
							// editable nor checknull. Empty lists, which also occur for a negative
							// flowID, leave every column visible and none editable.
							CP.setProperty("column_visible", new Boolean(unvisibleColumns.indexOf("," + colName + ",") < 0));
							CP.setProperty("column_editable", new Boolean(editableColumns.indexOf("," + colName + ",") >= 0));
							CP.setProperty("column_checknull", new Boolean(checknullColumns.indexOf("," + colName + ",") >= 0));
							String resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_FORMULA,tablename, colName, action);
							int resID = rbac.rbacResourceName2Id(con, resName);
							String formula = rbac.getRoleResourceConfig(0, resID);
							if (!formula.trim().equals("")) CP.setProperty("column_formula", formula);
						}
					}
				}
			}

			if (Action.equals("new"))
			{
				if (!isMultiRow)
				{
					ds.insertRow(0);
				}
				else
				{//如果不是子表
					// Child tables (non-empty parentTable) get no blank rows here.
					if (parentTable.equals(""))
					{
						// Notifications are switched off for the bulk insert and must be switched
						// back on afterwards, or later edits would not refresh aggregate and
						// computed columns.
						ds.setNeedNotifyAggregateAndUnsureComputerInvalid(false);
					//暂停聚合及计算列通知，以便插入指定行数的行 
						for (int i = 0; i < defaultRowCount; i++)
							ds.insertRow(0);
						ds.setNeedNotifyAggregateAndUnsureComputerInvalid(true);
					}
				}
			}
			
			// A row where only these columns hold values counts as empty.
			ds.setAsNoDataIfOnlySuchColumnsHoldData("id|gguid|inner_xh|wiseoalastmodifydate|wise_parent_id");
			ds.setTag("defaultRowCount", defaultRowCount);
			
			if (Action.equals("edit") || Action.equals("view"))
			{
				// Single quotes are doubled so the GUID cannot end the SQL literal. A null GUID
				// becomes the text "null".
				ds.retrieve(" gguid='" + String.valueOf(GUID).replace("'", "''") + "'");
				if (isMultiRow)
				{
					if (parentTable.equals(""))
					{

						ds.setNeedNotifyAggregateAndUnsureComputerInvalid(false);
						// Pads the rows from the retrieved count up to defaultRowCount. If the
						// retrieved count is already at or above it, nothing is added.
						for (int i = ds.getRowCount(); i < defaultRowCount; i++)
							ds.insertRow(9999999);
						ds.setNeedNotifyAggregateAndUnsureComputerInvalid(true);
						tm.stamp("insert  need ");
					}

				}
				else
				{
					// In edit and view, a single-row form always has one row, even when no record
					// matches.
					if (ds.getRowCount() == 0) ds.insertRow(0);
				}		
			}
			
			tm.stamp(tablename+"　创建完成 all over");
		}
		catch (Exception er)
		{
			// Errors are only logged. The caller gets the partly built DataStore, or null.
			FF.log(er.getMessage());
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		// Runs after the connection is released and also after a caught error.
		if (ds != null) ds.setRemoteFactoryURL(HomeURL);
		
		return ds;
	}
	 
	public static void CheckTable(Connection con,String tablename,String primaryKey,Element tableE,Ilog log)
	{
		try
		{
			TimeMark tm = new TimeMark(true);
			tm.stamp("开始创建"+tablename+" datastore　来检查字段");

			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  *  from " + tablename);

			tm.stamp("创建"+tablename+" datastore 结束");
			// A table that yields no columns is taken as nonexistent and created. Otherwise only
			// missing columns are added, always nullable, and existing columns are never altered
			// or dropped.
			if (ds.getColumnCount() > 0)
			{
				ds = DataStoreFactory.newDataStore(con,"select * from " + tablename);

				Element[] es = tableE.getElements("column");
				for (int ei=0; ei<es.length;ei++)
				{
					Element e = es[ei];

					String colname = e.getAttributeValue("name", "");

					colname = colname.toLowerCase().trim();

					if (ds.col2Index(colname) < 0)
					{
						StringBuffer sql = new StringBuffer();
						sql.append("alter  table ").append(tablename).append("  add  ");
						sql.append(colname).append("  ");

						String colType = e.getAttributeValue("type", "");
						colType = checkColType(con, colType);
						sql.append(colType);
						sql.append("   null ");

						FF.log("为表"+tablename+"追加字段:"+sql);
						
						if (log != null) log.Tip("<br><span>为表"+tablename+"追加字段:</span><br><font color=green>"+sql+"</font>");
						SafeExecute(con, sql.toString(), log);
					}
				}
			}
			else
			{
				// Pads every name with spaces, so "id,gguid" becomes " id , gguid  ". Line 307 can
				// then match " colname " as a whole word, and "id" does not match inside "pid".
				primaryKey = " "+primaryKey.replaceAll(",", " , ")+"  ";

				primaryKey = primaryKey.toLowerCase();

				StringBuffer sql = new StringBuffer();

				sql.append("create table ").append(tablename).append(" ( ");
				Element[] es = tableE.getElements("column");
				for (int ei=0; ei<es.length;ei++)
				{
					Element e = es[ei];

					String colname = e.getAttributeValue("name", "");

					colname = colname.toLowerCase().trim();

					sql.append(colname).append("  ");

					String colType = e.getAttributeValue("type", "");

					colType = checkColType(con, colType);

					sql.append(colType);

					if (primaryKey.indexOf(" "+colname+" ") >= 0) sql.append("  not null ");
					else sql.append(" null ");

					sql.append(",");
				}

				// From here the primary key clause always names id. The primarykey attribute only
				// decides which columns are created not null.
				primaryKey = "id";

				if (!primaryKey.trim().equals("")) sql.append(" primary key ( ").append(primaryKey).append(" )");

				if (sql.toString().endsWith(",")) sql.deleteCharAt(sql.length() - 1);

				sql.append(")");
				
				FF.log("创建工作流表："+tablename);
				FF.log(sql);

				if (log != null)
				{
					log.Tip("<br><span>创建工作流数据表："+tablename+"</font>");
					log.Tip("<br><span> "+sql+" ");
				}
				SafeExecute(con, sql.toString(), log);

				String indexSQL = "create index  " + LoadFlowFormConfig.getFlowTableIndexName(con,tablename) + "   on  "+ tablename + " (  gguid )";
								
				if (log != null) log.Tip("<br><span>创建索引："+indexSQL+"</font>");

				SafeExecute(con, indexSQL, log);
			}

			tm.stamp(tablename+"检查结束");			
		}
		catch (Exception e){}
	}
	
	public static String checkColType(Connection con,String colType)
	{
		DataAdapter da = DataStoreFactory.createDataAdapter(con);
		
		String cold = "";

		// For "varchar(50)", only "varchar" is mapped and "(50)" is appended again. A "(" at
		// position 0 is not split off.
		int p = colType.indexOf("(");
		if (p > 0)
		{
			cold = colType.substring(p);
			colType = colType.substring(0, p);
		}

		colType = colType.toLowerCase();
				
		colType = da.getMappedDataType(colType) + cold;
		
		return colType;
	}
	
	//Sybase下索引名称不超过30个字符，过长时使用随机名称并保存到配置中
	public static String getFlowTableIndexName(Connection con,String tableName)
	{
		// If the name is still too long, it is stored in wise_config under the table name, so
		// later calls reuse the same index name. A random name is retried until no database object
		// already has it.
		boolean isSybase = DBFunction.isSybase(con);

		String ret = "di_" + tableName + "_gguid";

		if ( isSybase && ret.length() > 30)
		{
			ret = "i_" + tableName;
			if (ret.length() > 30)
			{
				String path = "索引名称->"+tableName;

				ret = WiseScript.GetScript(con, "wise_config", path);
				
				if ( ret.length() == 0)
				{	
					Random r = new Random();
					do{
						ret = "di_FTI_gguid_"+ r.nextInt(1000000000);
					}
					while (FF.dbObjectNameExists(con, ret));
					 
					WiseScript.SetScript(con, "wise_config", path, ret);
				}
			}
		}

		return ret;
	}
	
	public static void SafeExecute(Connection con,String sql,Ilog log)
	{
		SafeExecute(con, sql,log,null);
	}
	
	public static void SafeExecute(Connection con,String sql,Ilog log,DalnerioTask task)
	{
		try
		{
			// Failures are reported but not thrown, so a failing statement does not stop the
			// statements that follow it.
			FF.SafeExecute(con, sql.toString());
		}
		catch (Exception e)
		{
			String t = e.getMessage();
			if (t==null) t ="null";

			FF.log(e.getMessage());
			
			if (log != null) log.Tip("语句"+sql+"执行发生意外："+t);
			if (task != null) task.callbackInfo("语句"+sql+"执行发生意外："+t);
		}
	}
	public static boolean getDDLBMap(HttpServletRequest request,int unit,String editstyle,LinkedHashMap map,JSONObject ddlbConfig,String filterWhere,boolean onlyGetDDLBConfig) throws Exception
	{
		boolean needCache = true;
		if (ddlbConfig == null) ddlbConfig = new JSONObject();
			
		if (editstyle.equals("")) throw new Exception("必须指定列表名称"); 

		String path = System_BaseInfo.AppRoot + "/globaleditstyle/ddlb";
		byte[] ui = readEditStyleFile(path, editstyle);
		String flowFormRoot = getFlowFormRoot();

		// Lookup order is the global directory, then the flow form root, then the unit's own
		// directory. The first non-empty file wins.
		if (ui.length == 0)
		{
			path = flowFormRoot+ "/editstyle/ddlb";
			ui = readEditStyleFile(path, editstyle);
		}

		//再查找本单位的列表定义
		if (ui.length == 0)
		{
			path = flowFormRoot+ "/"+unit+"/editstyle/ddlb";
			ui = readEditStyleFile(path, editstyle);
		}
		
		if (ui.length == 0)
		{
			FF.log(editstyle+"不存在 ");
			return false;
		}

		DBF dbf = DBF.getInstance();
		Connection con = null;

		TimeMark tm = new TimeMark(false);
		try
		{
			tm.stamp("开始构建列表："+editstyle);
			KXML xml = KXML.newInstance(ui);

			Document document = new Document();
			document.parse(xml);

			Element root = document.getRootElement();

			Element[] dsc = root.getElements("item");

			if (!onlyGetDDLBConfig)
			{
				for (int ei=0;ei<dsc.length;ei++)
				{
					Element e = dsc[ei];
					map.put(e.getAttributeValue("data", ""), e.getAttributeValue("show", ""));
				}
			}
			
			Element sqlE = document.getRootElement().getElement("sql");
			if (sqlE!= null)
			{
				String s_needCache = root.getAttributeValue("needcache", "false");
				
				String dataSource = sqlE.getAttributeValue("datasource", "default");
				String dataCol = sqlE.getAttributeValue("data", "");
				String showCol = sqlE.getAttributeValue("show", "");
				String filterBy = sqlE.getAttributeValue("filterby", "");
				String sql = sqlE.getText();

				//如果只返回配置信息，就直接返回，不再分析SQL了
				ddlbConfig.put("ddlbtype", "sql");
				ddlbConfig.put("datasource", dataSource);
				ddlbConfig.put("sql", sql);
				ddlbConfig.put("datacol", dataCol);
				ddlbConfig.put("showcol", showCol);
				ddlbConfig.put("filterby", filterBy);

				// In config-only mode, static items are not put into the map and the SQL is never
				// run.
				if (onlyGetDDLBConfig) return false;

				// The script data source runs no query here and is never cached.
				if (dataSource.equals("script"))
					needCache = false;
				else{
					con = dbf.getConnection(dataSource);

					String sC = DBF.getConnectionDatabaseCharset(dataSource);
					String tC = DBF.getConnectionClientCharset(dataSource);
					int timeout = DBF.getConnectMaximumActiveTime(dataSource);
					DataStore_2 ds = DataStoreFactory.newDataStore(con,sql,sqlE.getAttributeValue("sourcecharset",sC),sqlE.getAttributeValue("tocharset",tC),timeout);
					ds.retrieve(filterWhere);

					for (int i=0; i< ds.getRowCount();i++)
					{
						String k = ds.getString(i, dataCol);
						String v = ds.getString(i, showCol);

						if (v.equals(""))
						{
							v = "";
						}

						map.put(k.trim(),v.trim());
					}

					// The attribute defaults to "false", so it is empty only when it is present
					// but blank. In that case the list is cached only above 2000 entries.
					if (s_needCache.equals(""))
						needCache =( (map.size()>2000)?true:false);
					else
						needCache = Boolean.valueOf(s_needCache);
				}
			}						
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			tm.stamp("构建列表完成："+editstyle);
			dbf.ReleaseConnection(con);
		}

		return needCache;
	}

	private static byte[] readEditStyleFile(String path, String editstyle)
	{
		try
		{
			File base = new File(path);
			String basePath = base.getCanonicalPath();
			String filePath = new File(base, editstyle + ".xml").getCanonicalPath();
			// The canonical file path must lie inside the canonical base directory. An editstyle
			// such as "../x" resolves outside it and returns an empty array, which callers treat
			// as "not found". The trailing separator stops a sibling directory like ".../ddlb2"
			// from passing as ".../ddlb".
			if (!filePath.startsWith(basePath + File.separator)) return new byte[0];
		}
		catch (IOException e)
		{
			return new byte[0];
		}
		return FF.readBytesFromFile(path+"/"+editstyle+".xml");
	}
	
}
