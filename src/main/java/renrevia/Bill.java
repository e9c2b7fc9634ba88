/*
 * Serves RPC-style operations on bill records: issuing the next bill number, clearing script and
 * file-hash caches, deleting a bill, finding one by bill number, and toggling its verified state.
 * Each takes a JSONObject and returns a JSONObject that starts as success and gets success false
 * plus a message on failure. The delete, find and verify methods read the table's connection pool
 * from template config held in FormCache and open a separate connection to that pool. They use the
 * template's list of server-side script functions to decide which hooks to call through
 * FF.runFunction, using the inherited request and response. Deletion checks and prepares
 * everything synchronously, flags the master row, then hands the SQL to a DeleteBillOnServer task
 * scheduled through DelayRun.
 */
package renrevia;

import renrevia.servlet.GlobalScript;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import tag.SourceVersionTag;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.engine.BillNoFactory;
import dalnerio.flow.applet.DateTool;
import dalnerio.flow.applet.DelayRun;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

/**
 * All public methods except refreshScriptCache catch their own exceptions and report them in the
 * returned object rather than throwing.
 */
public class Bill extends RPCBase
{
	
	
	//呼叫计算单据编号规则下的单号
	public JSONObject newBillNo(JSONObject config)
	{
		JSONObject ret = new JSONObject("{success:true}");
		try
		{
			String dbpool =config.getString("dbpool", "",true);
			String tableName = config.getString("tableName","",true);
			int billType = config.getInt("billType", -999999);
			String billID = config.getString("id", "",true);
			String billDate = config.getString("billDate", "");
			// An empty billDate falls back to today's date, formatted by FF.Get_yyyyMMdd_Date.
			if (billDate.equals(""))
			{
				billDate = FF.Get_yyyyMMdd_Date(new Date());
			}
			DateTool dt = new DateTool();
			java.util.Date date = dt.yyyyMMdd2Date(billDate);
			String pattern = config.getString("pattern", "");
			String where = "";
			// The number itself comes from BillNoFactory, keyed by pool, table name, billType and
			// bill id.
			ret.put("billno", BillNoFactory.nextBillNo(dbpool, tableName, billType, billID));
			return ret;
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		}
	}

	
	//重置脚本缓存及文件MD5缓存
	public JSONObject refreshScriptCache(JSONObject param)
	{
		JSONObject ret = new JSONObject("{success:true}");		
		// Resets the script cache first, then rebuilds the file MD5 cache from the application
		// root; it has no catch, so a failure propagates to the caller.
		GlobalScript.resetScript();
		SourceVersionTag.cacheFileMD5(System_BaseInfo.AppRoot);
		return ret;
	}
	
	/**
	 * Deletes or soft-deletes a bill in stages: validate the module and the master row, run the
	 * permission and before/after hooks, build per-pool SQL lists, let a preview hook veto, set
	 * deleteflag=1 on the master row, and schedule the rest. A success result means the task was
	 * scheduled, not that the delete SQL has already run.
	 */
	public JSONObject deleteBill(JSONObject param)
	{
		JSONObject ret = new JSONObject("{success:true}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User.getUserFromRequest(request);
		try
		{
			con = dbf.getConnection();
			String masterTableName = param.getString("table","",true);
			String gguid = param.getString("gguid","",true);
			//用于拼接SQL的gguid，单引号转义
			String safeGguid = gguid.replace("'", "''");
			String id = param.getString("id","",true);
			
			// The module config is looked up by the request's id; an empty name means the id
			// matches no bill module, so the call aborts.
			JSONObject billConfig = FormCache.getModuleConfig("bill", id);
			if( billConfig.getString("name", "").equals("") )
			{
				throw new Exception("非法的模块参数。出现此错误，可能是非常的访问，或是系统模块设置出了问题");
			}
			
			// simulatedelete is compared case-sensitively and backupbeforedelete ignoring case, so
			// a value of "TRUE" turns on backup but not simulated delete.
			boolean simulateDelete = billConfig.getString("simulatedelete", "").equals("true");
			boolean backupBeforeDelete = billConfig.getString("backupbeforedelete", "").equalsIgnoreCase("true");
			
			String template_edit = billConfig.getString("template_edit", "");
			String bkdbpool = billConfig.getString("bkdbpool", "");
			
			String authorizationURL = param.getString("authorizationURL","");
			String authorizationTemplate = param.getString("authorizationTemplate","");
			// authorizationTemplate must be non-empty; both values are then decrypted with
			// FF.DecryptString.
			if( authorizationTemplate.equals("")   )
			{
				throw new Exception("authorizationTemplate不合法，非法访问");
			}
			authorizationURL = FF.DecryptString(authorizationURL);
			authorizationTemplate = FF.DecryptString(authorizationTemplate);
			
			
			// The edit template's db config is a JSON array of dataset entries, each with name,
			// type and dbpool; this drives both the master check and the SQL built below.
			String db = FormCache.getCache(template_edit, "db");
			JSONArray dbConfig = new JSONArray(db);
			//校验单据
			String masterDBPool = "";
			String masterTableInConfig = null;
			for( int i = 0 ; i < dbConfig.length() ; i++ )
			{
				Connection billCon = null;
				try
				{
					JSONObject one = dbConfig.getJSONObject(i);
					String dsname = one.getString("name","").toLowerCase();
					// Only the entry whose name matches the table parameter, ignoring case, is
					// checked. Its configured name then replaces masterTableName, so later SQL
					// uses the spelling from the config.
					if( !dsname.equalsIgnoreCase(masterTableName) )
					{
						continue;
					}
					String dbpool = one.getString("dbpool","default");
					// An empty dbpool falls back to "default", the same rule used when building
					// the SQL lists.
					if( dbpool.equals("") )
					{
						dbpool = "default";
					}
					
					
					masterDBPool = dbpool;
					masterTableInConfig = one.getString("name","");
					masterTableName = masterTableInConfig;
					billCon = dbf.getConnection(dbpool);
					DataStore_2 bill_ds = DataStoreFactory.newDataStore(billCon, "select verifierid  from "+masterTableName );
					bill_ds.retrieve(" id='"+safeGguid+"'");
					
					FF.log( bill_ds.getSelectLastRetrieved() );
					
					if( bill_ds.getRowCount() == 0 )
					{
						throw new Exception("数据可能已被删除。");
					}
					// Any verifierid above zero means the bill is verified and must not be
					// deleted; zero or a negative value lets deletion continue.
					int verifierid = bill_ds.getInt(0, "verifierid" );
					if( verifierid > 0 )
					{
						throw new Exception("已审核，禁止删除");
					}
				}catch( Exception e ){
					throw e;
				}finally
				{
					// The per-pool connection is released on every iteration, including when a
					// check throws.
					dbf.ReleaseConnection(billCon);
				}
			}
			// Still null here means no dataset in the template matched the table parameter.
			if( masterTableInConfig == null || masterTableInConfig.equals("") )
			{
				throw new Exception("非法的模块参数。出现此错误，可能是非常的访问，或是系统模块设置出了问题");
			}
			
			
			//单据删除权限识别
			ArrayList<String> functionListOnServer = new JSONArray( FormCache.getCacheForFunctionListOnServer(template_edit) ).toArrayList();
			JSONObject beforeDeleteRunSQL = new JSONObject();
			String scriptID = template_edit;
			JSONObject session =  new JSONObject() ;
			if( functionListOnServer.contains("doesSomeonePermitToDeleteBill") )
			{
				Object v = FF.runFunction(scriptID, "doesSomeonePermitToDeleteBill", new JSONArray().put( gguid ), request, response,FF.EncryptString(gguid),template_edit );
				if( v != null )
				{
					if( Boolean.valueOf(v.toString()) == false )
					{
						throw new Exception("禁止删除");
					}
				}
			}
			
			
			// The list is checked for beforeBillDeleteOnServer, but the call goes to its
			// functionWrap_ wrapper with the gguid and the serialized session. A result with
			// success false vetoes; "sql" gives extra statements keyed by pool, and "session"
			// carries state on to the later hooks.
			if( functionListOnServer.contains("beforeBillDeleteOnServer") )
			{
				Object v = FF.runFunction(scriptID, "functionWrap_beforeBillDeleteOnServer", new JSONArray().put( gguid).put( session.toString() ), request, response,FF.EncryptString(gguid),template_edit );
				if( v != null )
				{
					JSONObject js = new JSONObject( v.toString() );
					if( js != null )
					{
						if( js.getBoolean("success", true) == false )
						{
							throw new Exception( js.getString("message", "") );
						}
						
						beforeDeleteRunSQL = js.getJSONObject("sql", beforeDeleteRunSQL );//脚本中拼接好的SQL，即将执行
						session = js.getJSONObject("session", session );
					}
				}
			}
			
			JSONObject afterDeleteRunSQL = new JSONObject();
			// This hook runs now, before anything is deleted; its SQL is appended after the delete
			// statements. It receives the session that the before hook may have replaced.
			if( functionListOnServer.contains("afterBillDeleteOnServer") )
			{
				Object v = FF.runFunction(scriptID, "functionWrap_afterBillDeleteOnServer", new JSONArray().put( gguid).put( session.toString() ), request, response,FF.EncryptString(gguid),template_edit );
				if( v != null )
				{
					JSONObject js = new JSONObject( v.toString() );
					if( js != null )
					{
						if( js.getBoolean("success", true) == false )
						{
							throw new Exception( js.getString("message", "") );
						}
						
						afterDeleteRunSQL = js.getJSONObject("sql", afterDeleteRunSQL);//脚本中拼接好的SQL，即将执行
						session = js.getJSONObject("session", session );
					}
				}
			}
			
			// Maps each pool name to an array whose element 0 is that pool's ordered SQL list,
			// e.g. {"default":[["delete from a where gguid='x'","delete from b where
			// gguid='x'"]]}.
			JSONObject config = new JSONObject();
			
			JSONArray backupConfig = new JSONArray();
			
			for( int i = 0 ; i < dbConfig.length() ; i++ )
			{
				JSONObject one = dbConfig.getJSONObject(i);
				String dsname = one.getString("name","").toLowerCase();
				String type = one.getString("type","table");
				// Only datasets of type "table" (the default) get statements, and they match on
				// the gguid column, whereas the master check matched on id.
				if( type.equalsIgnoreCase("table") )
				{
					String dbpool = one.getString("dbpool","default");
					if( dbpool.equals("") )
					{
						dbpool = "default";
					}
					
					// A pool's list is created on first use, so each pool appears once however
					// many tables share it.
					JSONArray listlist = config.getJSONArray(dbpool, null);
					if( listlist == null )
					{
						listlist =  new JSONArray();
						listlist.put( new JSONArray());
						
						config.put(dbpool,listlist);
					}
					
					JSONArray list = listlist.getJSONArray(0);
					
					if( simulateDelete == true )
					{
						// A simulated delete only sets deleteflag and queues no backup.
						list.put("update "+dsname+" set deleteflag = 1  where gguid='"+safeGguid+"'");
					}else
					{
						
						list.put("delete from "+dsname+" where gguid='"+safeGguid+"'");
						if( backupBeforeDelete == true )
						{
							// Each backup entry names the source pool, table and where clause,
							// plus bkdbpool and a target table named "$" followed by the dataset
							// name.
							backupConfig.put( new JSONObject().put("dbpool", dbpool).put("table", dsname).put("where", "  gguid='"+safeGguid+"'").put("bkdbpool", bkdbpool).put("bktable", "$"+dsname ));
						}
					}
				}
			}
			
			
			{
				//合并入sql指令
				for(String dbpool : beforeDeleteRunSQL.getMap().keySet() )
				{
					// Pools named only by a hook's SQL and absent from dbConfig get their own new
					// list here.
					JSONArray listlist = config.getJSONArray(dbpool, null);
					if( listlist == null )
					{
						listlist =  new JSONArray();
						listlist.put( new JSONArray());
						config.put(dbpool,listlist);
					}
					JSONArray sqls = listlist.getJSONArray(0);
					
					JSONArray ja = beforeDeleteRunSQL.getJSONArray(dbpool, new JSONArray());
					// The before-hook statements go to the front of the pool's list in their own
					// order, so they run ahead of the deletes.
					if( ja.length() > 0 )
						sqls.getArrayList().addAll(0, ja.toArrayList());
				}
				
				//合并入sql指令
				for(String dbpool : afterDeleteRunSQL.getMap().keySet() )
				{
					JSONArray listlist = config.getJSONArray(dbpool, null);
					if( listlist == null )
					{
						listlist =  new JSONArray();
						listlist.put( new JSONArray());
						config.put(dbpool,listlist);
					}
					JSONArray sqls = listlist.getJSONArray(0);
					
					JSONArray ja = afterDeleteRunSQL.getJSONArray(dbpool, new JSONArray());
					if( ja.length() > 0 )
						sqls.getArrayList().addAll( ja.toArrayList());
				}
			}
			{
				// The preview hook sees the complete per-pool config and the session. It can only
				// veto through success false; nothing else in its result is used.
				if( functionListOnServer.contains("sqlPreviewWhenBillDeleteOnServer") )
				{
					Object v = FF.runFunction(scriptID, "functionWrap_sqlPreviewWhenBillDeleteOnServer", new JSONArray().put( config).put( session.toString() ), request, response,FF.EncryptString(gguid),template_edit );
					if( v != null )
					{
						JSONObject js = new JSONObject( v.toString() );
						if( js != null )
						{
							if( js.getBoolean("success", true) == false )
							{
								throw new Exception( js.getString("message", "") );
							}
						}
					}
				}
			}
			
			//首先将主表的deleteflag置为1，再提交异步delay线程，
			FF.SafeExecute(masterDBPool, " update "+masterTableName+" set deleteflag=1 where id='"+safeGguid+"'");
			
			// The task gets the SQL and backup lists, a flag saying whether an
			// afterBillDeleteSuccessfulOnServer hook exists, the current user's id and the
			// session. The key passed to DelayRun includes the gguid.
			DeleteBillOnServer dbos = new DeleteBillOnServer(template_edit, gguid, masterDBPool,masterTableName, config, backupConfig, functionListOnServer.contains("afterBillDeleteSuccessfulOnServer"), null, User.getUserFromRequest(request).getId(), session   );
			DelayRun.delayRun("deleteBillOnServer"+gguid, dbos, 100 );
			
			return ret;
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		}finally
		{
			// Only the default-pool connection is released here; the per-pool connections were
			// released inside the check loop.
			dbf.ReleaseConnection(con);
		}
		
	}
	
	
	/**
	 * Finds the bill whose billno contains key and returns its id. Results are ordered newest
	 * billdate first and the retrieve count is set to 1. Success requires exactly one row,
	 * otherwise the message is "no such bill". An empty key becomes like '%%' and matches every
	 * billno.
	 */
	public JSONObject findBill(JSONObject param)
	{
		JSONObject ret = new JSONObject("{success:true}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		Connection billCon = null;
		User.getUserFromRequest(request);
		try
		{
			con = dbf.getConnection();
			String templateid = param.getString("templateid", "",true);
			String masterTableName = param.getString("table", "",true);
			String key = param.getString("key", "",true);
			
			
			JSONObject dbConfig = FormCache.getTableOrQueryInTemplate( templateid );
			JSONObject one = dbConfig.getJSONObject(masterTableName, null);
			
			// A table name missing from the template's table/query config aborts with a cache
			// error.
			if( one == null )
			{
				throw new Exception("系统异常，无法获取模板的配置缓存信息");
			}
			
			String dbpool = one.getString("dbpool","default");
			if( dbpool.equals("") )
			{
				dbpool = "default";
			}
			billCon = dbf.getConnection(dbpool);
			DataStore_2 bill_ds = DataStoreFactory.newDataStore(billCon, "select id from "+masterTableName+" order by billdate desc " );
			bill_ds.setOnceRetrieveCount(1);
			bill_ds.retrieve("   billno like '%"+key.replace("'", "''")+"%'  ");
			
			if( bill_ds.getRowCount() == 1 )
			{
				ret.put("id", bill_ds.getString(0, "id") );
			}else
			{
				ret.put("success", false);
				ret.put("message", "查无此单");
			}
			
			
			
			return ret;
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		}finally
		{
			dbf.ReleaseConnection(con);
			dbf.ReleaseConnection(billCon);
		}
		
	}
	
	//审核或取消审核单据
	public JSONObject verifyBill(JSONObject param)
	{
		// Whether to verify or unverify depends only on verifierid: zero means verify. Any nonzero
		// value, negative included, means unverify, unlike deleteBill, which treats only positive
		// values as verified.
		JSONObject ret = new JSONObject("{success:true}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		Connection billCon = null;
		User user = User.getUserFromRequest(request);
		try
		{
			con = dbf.getConnection();
			String templateid = param.getString("templateid", "",true);
			String masterTableName = param.getString("table", "",true);
			String gguid = param.getString("gguid", "",true);
		
			JSONObject dbConfig = FormCache.getTableOrQueryInTemplate( templateid );
			JSONObject one = dbConfig.getJSONObject(masterTableName, null);
			
			if( one == null )
			{
				throw new Exception("系统异常，无法获取模板的配置缓存信息");
			}
			
			String dbpool = one.getString("dbpool","default");
			if( dbpool.equals("") )
			{
				dbpool = "default";
			}
			
			billCon = dbf.getConnection(dbpool);
			DataStore_2 bill_ds = DataStoreFactory.newDataStore(billCon, "select * from "+masterTableName );
			// Sets up the data store to write changes back to masterTableName, keyed by id, which
			// is what update(true) below relies on.
			bill_ds.setUpdateProperty(masterTableName, "id", "*", "id");
			bill_ds.retrieve(" id='"+gguid.replace("'", "''")+"'");
			if( bill_ds.getRowCount() == 0 )
			{
				throw new Exception("数据可能已被删除。");
			}
			
			String scriptID = templateid;
			
			int verifierid = bill_ds.getInt(0, "verifierid" );
			
			ArrayList<String> functionListOnServer = new JSONArray( FormCache.getCacheForFunctionListOnServer(templateid) ).toArrayList();
			
			
			String action = "";
			if(  verifierid == 0)
			{
				{
					String func = "doesSomeonePermitToVerifyBill";
					if( functionListOnServer.contains(func) )
					{
						Object v = FF.runFunction(scriptID, func, new JSONArray().put( gguid ), request, response,FF.EncryptString(gguid),templateid );
						// Here a null hook result counts as "false" and blocks, the opposite of
						// the delete permission check.
						if( v == null )
						{
							v = "false";
						}
						
						if( Boolean.valueOf(v.toString()) == false )
						{
							throw new Exception("安全控制提醒您 ：不允许审核");
						}
					}
				}
				
				action = "verify";
				
				// Verifying stamps the current user's id, name and the current time onto the row.
				bill_ds.setValue(0, "verifierid", user.getId() );
				bill_ds.setValue(0, "verifiername", user.getName() );
				bill_ds.setValue(0, "verifieddate", new Date()	);
				
			}else
			{
				{
					String func = "doesSomeonePermitToUnVerifyBill";
					if( functionListOnServer.contains(func) )
					{
						Object v = FF.runFunction(scriptID, func, new JSONArray().put( gguid ), request, response,FF.EncryptString(gguid),templateid );
						if( v == null )
						{
							v = "false";
						}
						
						if( Boolean.valueOf(v.toString()) == false )
						{
							throw new Exception("安全控制提醒您 ：不允许取消审核");
						}
					}else
					{
						//没有自定义的函数，默认必须由审核人取消审核
						if(verifierid != user.getId()  )
						{
							throw new Exception("必须由审核人来取消审核");
						}
					}
				}
				
				action = "unverify";
				
				bill_ds.setValue(0, "verifierid", null );
				bill_ds.setValue(0, "verifiername", null );
				bill_ds.setValue(0, "verifieddate", null	);
			}
			
			// update(true) returning false turns the data store's error message into the failure
			// message.
			if( bill_ds.update(true) == false )
			{
				throw new Exception( bill_ds.getError().getMessage() );
			}
			
			
			// The after hooks run only once the update has succeeded, and their return values are
			// ignored. If one throws, the call reports failure even though the row change is
			// already saved.
			if( action.equals("verify") && functionListOnServer.contains("afterBillVerified") )
			{
				FF.runFunction(scriptID,"afterBillVerified", new JSONArray().put( gguid ), request, response,FF.EncryptString(gguid),templateid );
			}
			
			
			if( action.equals("unverify") && functionListOnServer.contains("afterBillUnVerified") )
			{
				FF.runFunction(scriptID,"afterBillUnVerified", new JSONArray().put( gguid ), request, response,FF.EncryptString(gguid),templateid );
			}
			
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		}finally
		{
			dbf.ReleaseConnection(con);
			dbf.ReleaseConnection(billCon);
		}
		return ret;
	}
	
	

}
