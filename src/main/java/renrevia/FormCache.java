/*
 * Holds template and module configuration in static ConcurrentHashMaps that every caller shares.
 * buildCache reads a template's row from v_app_template, then its table and query definitions from
 * v_app_db together with column masks from v_app_db_datamask, and stores each value under a
 * "template:<id>.<name>" key. getCache and getTableOrQueryInTemplate read those keys and rebuild
 * them on a miss. getModuleConfig caches bill or report module rows under both their id and their
 * code, and clearModuleConfigCache drops them. removeLocalFormCache invalidates template entries.
 */
package renrevia;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.util.FF;
import dalnerio.util.TimeStamp;

public class FormCache {
	/**
	 * Key under which buildCache stores a table's column-to-mask map inside that table's
	 * definition JSON.
	 */
	public final static String CS_DATAMASK="$datamask";
	/**
	 * 一些采用的key
	 */
	public final static String CS_FunctionList="functionList";
	public final static String CS_FunctionCheckpoint="functionCheckpoing";
	public final static String CS_TableOrQuery="tableorquery";

	/**
	 * Keys are buildKey(id) for a whole form config (setFormCache) or buildKey(id)+"."+column for
	 * the per-column values written by buildCache, e.g. "template:42.tableorquery".
	 */
	public static final ConcurrentHashMap<String, String> formCache= new ConcurrentHashMap<String, String>();//存放在server端

	/**
	 * Keyed by the bare template id, not buildKey; holds epoch millis from setFormCache, or -1
	 * once removeLocalFormCache has invalidated the template.
	 */
	public static ConcurrentHashMap<String, Long> templateId2LastModified = new ConcurrentHashMap<String, Long>();//存放在server端

	public static final ConcurrentHashMap<String, String> moduleCache= new ConcurrentHashMap<String, String>();//存放在server端

	/**
	 * Uses the same keys as moduleCache (module id and code), each holding the millis when that
	 * entry was cached.
	 */
	public static ConcurrentHashMap<String, Long> moduleCache2LastModified = new ConcurrentHashMap<String, Long>();//存放在server端

	public static Exception TABLE_OR_QUERY_DEFINE_NOT_EXISTS=new Exception("无法从缓存中共聚模板的数据库的定义，禁止对数据库做操作");

	/**
	 * Example: "42" becomes "template:42"; the per-column keys append "." and a column name to
	 * this.
	 */
	public static String buildKey(String templateid){return "template:"+templateid;}


	public static void removeAllFormCacheInCacheCenter(){
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			 con=dbf.getConnection();
			 DataStore_2 ds=DataStoreFactory.newDataStore(con, "select id from app_template where nodetype='leaf' ");
			 int n=ds.retrieve();
			 for(int i=0;i<n;i++){
				 ds.getString(i,"id");
			 }
		}catch(Exception e){
		}finally{
			// The release sits in finally, so the connection is handed back both on success and
			// after an exception, which the empty catch swallows.
			dbf.ReleaseConnection(con);
		}
	}
	/**
	 * 移除缓存在缓存中心的该模板的所有缓存
	 */
	public static void removeFormCacheInCacheCenter(String id){
	}

	/**
	 * 移除本地缓存
	 */
	public static void removeLocalFormCache(String templateid){
		FF.log("模板 "+templateid+" 的本地缓存失效");
		// A null id throws NullPointerException here. An empty id empties both maps, so every
		// per-column key goes too. Any other id removes only the "template:<id>" key; the
		// "template:<id>.<col>" entries written by buildCache stay in place.
		if(templateid.equals("")){
			formCache.clear();
			templateId2LastModified.clear();
		}else{
			String key=buildKey(templateid);
			formCache.remove(key);

			//不删除修改日期，而是将其置为-1，标记为已失效
			templateId2LastModified.put(templateid, (long)-1);
		}
	}
	/**
	 * 建立模板中表的配置，主要包含了datamask信息
	 * @param templateid
	 */
	public static void buildCache(String templateid){
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			 // Opens its own connection. Any exception from buildCache is swallowed, so a later
			 // getCache simply finds the key still missing.
			 con=dbf.getConnection();
			 buildCache(con,templateid,null);
		}catch(Exception e){
		}finally{
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * The caller owns con and releases it. ret may be null; when it is given, it also receives
	 * every cached template column.
	 */
	public static void buildCache(Connection con,String templateid,JSONObject ret){
		TimeStamp ts=new TimeStamp(true);
		ts.stamp("buildCache - start");

		//单引号转义，避免拼接进条件时被注入
		String safeId=String.valueOf(templateid).replace("'", "''");
		DataStore_2 ds=DataStoreFactory.newDataStore(con, "select * from v_app_template ");
		// The id is filtered with the escaped value; only row 0 of the result is read below.
		ds.retrieve("id='"+safeId+"'");
		ts.stamp("buildCache -  retrieve from  v_app_template ");
		for(int i=0;i<ds.getColumnCount();i++){
			String col=ds.getColumnName(i);
			// Columns listed in unCacheCols are skipped. Every other column is cached and appended
			// to cachedCols on each call.
			if(unCacheCols.contains(col)==false){
				cachedCols.add(col);
				// Only the first row of v_app_template is read; each column is cached (getCache),
				// and copied into ret only when the caller passed one.
				String v=ds.getString(0,col);
				formCache.put(buildKey(templateid)+"."+col, v);
				if(ret!=null) ret.put(col, v);
				ts.stamp("buildCache -  setCache for "+col);
			}
		}


		DataStore_2 maskDS=DataStoreFactory.newDataStore(con,"select * from v_app_db_datamask");
		ts.stamp("buildCache - get  from v_app_db_datamask ");

		ds=DataStoreFactory.newDataStore(con, "  select *   from v_app_db ");
		// Ids are matched with a leading '-' in v_app_db and v_app_db_datamask; for example,
		// template 42 is looked up as templateid='-42'.
		ds.retrieve("   templateid='-"+safeId+"' ");
		ts.stamp("buildCache - retrieve is over ,there is  "+ds.getRowCount()+" count");
		JSONObject js=new JSONObject();
		for(int i=0;i<ds.getRowCount();i++){
			String name=ds.getString(i,"name");
			JSONObject one=ds.getJSON(i,true);
			// Definitions are keyed by name, so a later row with the same name replaces the
			// earlier one.
			js.put(name, one);
			// mc is the number of mask rows found; when it is 0 the table definition gets no
			// $datamask entry.
			int mc=maskDS.retrieve("  templateid='-"+safeId+"'  and query_table_name='"+name+"' ");
			ts.stamp("buildCache - retrieve datamask for "+name);
			if(mc>0){
				JSONObject mask=new JSONObject();
				for(int mi=0;mi<mc;mi++){
					String col=maskDS.getString(mi,"colname");
					// Masks are trimmed and mapped by column name; a repeated colname keeps its
					// last mask.
					String datamask=maskDS.getString(mi,"datamask").trim();
					mask.put(col, datamask);
				}
				one.put(CS_DATAMASK, mask);
			}
		}
		ts.stamp("buildCache - set  templateid->tableorQuery  start");
		// The whole name-to-definition map is stored as one JSON string, which
		// getTableOrQueryInTemplate parses back.
		formCache.put(buildKey(templateid)+"."+CS_TableOrQuery, js.toString());

		ts.stamp("buildCache - set  templateid->tableorQuery over");
	}

	/**
	 * 返回模板的数据库定义
	 * @param templateid
	 * @return
	 */
	public static JSONObject getTableOrQueryInTemplate(String templateid){
		// getCache already rebuilds on a miss and yields "" only if the key is still absent
		// afterwards.
		String json=getCache(templateid, CS_TableOrQuery);
		if(json.equals("")){
			DBF dbf=DBF.getInstance();
			Connection con=null;
			try{
				 con=dbf.getConnection();
				 buildCache(con, templateid, null);
			}catch(Exception e){
			}finally{
				dbf.ReleaseConnection(con);
			}
		}
		JSONObject ret=new JSONObject(json);
		return ret;
	}

	/**
	 * 清除单据类型、报表类型的模块配置的内存缓存，id为空时全部清除
	 */
	public static void clearModuleConfigCache(String id,String code){
		// A null id or code throws NullPointerException. An empty id clears both module maps;
		// otherwise the id entry is removed, and the code entry too when code is non-empty.
		if(id.equals("")){
			moduleCache.clear();
			moduleCache2LastModified.clear();
		}else{
			moduleCache.remove(id);
			moduleCache2LastModified.remove(id);
			if(!code.equals("")) {
				moduleCache.remove(code);
				moduleCache2LastModified.remove(code);
			}
		}
	}

	/**
	 * 取模板的模块配置，这个是通用的
	 * @param type				report，其他值均按bill处理
	 * @param idOrCode			moduledefineid或者moduledefinecode
	 */
	public static JSONObject getModuleConfig(String type,String idOrCode){
		// Anything other than "report" becomes "bill", so the query reads either v_app_report or
		// v_app_bill.
		if(!type.equals("report")) type="bill";//default type=bill

		String json="";
		// A cached "{}" for an unknown key counts as a hit; only an absent key, or an empty
		// string, triggers the query.
		if(moduleCache.containsKey(idOrCode)) json=moduleCache.get(idOrCode);
		if(json.equals("")){
			DBF dbf=DBF.getInstance();
			Connection con=null;
			try{
				 con=dbf.getConnection();
				 String safeIdOrCode=idOrCode.replace("'", "''");
				 // The value is escaped once and matched against either id or code, so a caller
				 // may pass either one.
				 DataStore_2 ds=DataStoreFactory.newDataStore(con, " select *   from v_app_"+type+" where  id='"+safeIdOrCode+"'  or  code='"+safeIdOrCode+"' ");
				 ds.retrieve();
				 if(ds.getRowCount()>0){
					 json=ds.getJSONRow(0, true);
					 String id=ds.getString(0,"id");
					 // The row is stored under its id and under its non-empty code, so a later
					 // lookup by either key hits the cache.
					 moduleCache.put(id,json);
					 moduleCache2LastModified.put(id, System.currentTimeMillis());

					 String code=ds.getString(0,"code");
					 if(!code.equals("")) {
						moduleCache.put(code, json);
						moduleCache2LastModified.put(code, System.currentTimeMillis());
					 }
				 }else{
					 // A miss is cached as "{}" under the requested key, so repeated lookups for
					 // it skip the database.
					 json="{}";
					 moduleCache.put(idOrCode,json);
					 moduleCache2LastModified.put(idOrCode, System.currentTimeMillis());
				 }
				 return new JSONObject(json);
			}catch(Exception e){
				// A failure returns an empty object and caches nothing, so the next call queries
				// again.
				return new JSONObject();
			}finally{
				dbf.ReleaseConnection(con);
			}
		}
		return new JSONObject(json);
	}


	/**
	 * 取模板的配置
	 * @param templateid
	 * @return
	 */
	public static String getFormCache(String templateid){
		String ret="";

		return ret;
	}

	/**
	 * 这里是本地缓存
	 * @param templateid
	 * @return
	 */
	public static String getFormLocalCache(String templateid){
		// Returns the whole config stored by setFormCache, or null when none is present.
		return formCache.get(buildKey(templateid));
	}

	public static void setFormCache(String templateid,String formConfig){
		String key=buildKey(templateid);
		formCache.put(key, formConfig);
		// Records when the config was stored, in epoch millis from the current time.
		templateId2LastModified.put(templateid, new Date().getTime());
	}


	/**
	 * Example: what="tableorquery" for template 42 reads "template:42.tableorquery". On a miss,
	 * buildCache runs with its own connection and the key is read again; if it is still absent, a
	 * log line is written and "" is returned.
	 */
	public static String getCache(String templateid,String what){
		String ret=formCache.get(buildKey(templateid)+"."+what);
		if(ret==null) {
			buildCache(templateid);
			ret=formCache.get(buildKey(templateid)+"."+what);
			if(ret==null) {
				FF.log("FormCache中可能没有对"+what+" 做缓存处理，请处理它，避免无效地重建缓存");
				return "";
			}
		}
		return ret;
	}

	/**
	 * 需要缓存在服务器上
	 * @param templateid
	 * @param functionList
	 */
	public static void setCacheForFunctionListOnServer(String templateid,String functionList){
	}

	/**
	 * 需要缓存在服务器上
	 * @param templateid
	 * @param functionCheckpoint
	 */
	public static void setCacheForFunctionCheckpointOnServer(String templateid,String functionCheckpoint){
	}

	/**
	 * 取缓存的function列表，缓存在服务器端
	 * @param templateid
	 * @return
	 */
	public static String getCacheForFunctionListOnServer(String templateid){
		// The list is the literal "[]", so ret is never null here.
		String ret="[]";
		if(ret==null) ret="";
		return ret;
	}

	/**
	 * 取缓存的functioncecpoint列表，缓存在服务器端
	 * @param templateid
	 * @return
	 */
	public static String getCacheForFunctionCheckpointOnServer(String templateid){
		return "[]";
	}



	/**
	 * Columns of v_app_template that buildCache leaves out of formCache and of ret.
	 */
	public static ArrayList<String> unCacheCols=new ArrayList<String>(Arrays.asList(new String[]{
			"id","pid","name","namepath","fullname","innerorder","description"
	}));
	/**
	 * Grows by one name for each column cached on every buildCache call.
	 */
	public static ArrayList<String> cachedCols=new ArrayList<String>();


}
