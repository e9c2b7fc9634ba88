/*
 * RPC methods that list, reorder and delete attachment rows in a log table (default
 * oa_bill_attachment) on a named connection pool, and call optional server-side script hooks. Each
 * method starts from a {success:true} reply. Any exception becomes success false plus a message,
 * and the connection is released in finally. A hook is found by decrypting authorizationTemplate,
 * looking up its function list in FormCache, and calling FF.runFunction with the request and
 * response held by RPCBase.
 */
package renrevia;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/**
 * 附件管理类
 *
 */

public class AttachmentManage extends RPCBase{

	/**
	 * Shared static instances: each throw reuses the same object, so its stack trace points at
	 * class initialization. Only the message reaches the reply.
	 */
	public static Exception FileNotExistException=new Exception("附件已不存在");
	public static Exception NotYourAttachmentException=new Exception("仅允许删除自已上传的附件");
	
	/**
	 * Lists the rows for one tableName and dataID pair, ordered by fileindex and then newest
	 * upload first, under "data" with display fields added. Unlike the other methods, the pool
	 * name defaults to "".
	 */
	public JSONObject getAttachmentList(JSONObject param) {
		JSONObject ret = new JSONObject("{success:true}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONArray ja=new JSONArray();
		ret.put("data", ja);
		try {
			String dbpool = param.getString("dbpool", "");
			String logTable = param.getString("logTable", "oa_bill_attachment");
			String tableName = param.getString("tableName", "",true);
			String dataID = param.getString("dataID", "",true);
			con = dbf.getConnection(dbpool);
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					new StringBuilder("select  *  from ").append(logTable)
							.append("    order by fileindex , uploaddate desc  ").toString());
			// retrieve takes the WHERE text. Both values go through FF.encodeForSQL inside single
			// quotes, and n is the number of rows read.
			int n = ds.retrieve(new StringBuilder(" tablename='").append(FF.encodeForSQL(tableName)).append("'  and bill_guid='").append(FF.encodeForSQL(dataID))
					.append("'").toString());
			for (int i = 0; i < n; i++) {
				// A null upload date is filled with a fixed placeholder, so the JSON always
				// carries a value.
				if (ds.getValue(i, "uploaddate") == null) {
					ds.setValue(i, "uploaddate", "2020.01.01");
				}
				String fileextname = ds.getString(i, "filetype");
				// An empty filetype becomes ".", so fileextname below is never empty.
				if (fileextname.equals("")) {
					ds.setValue(i, "filetype", ".");
				}
				// index is 1-based, e.g. row 0 gets 1. encodedFileName uses form URL encoding, so
				// spaces become "+".
				JSONObject one = ds.getJSON(i, true).put("index", i + 1)
						.put("encodedFileName", URLEncoder.encode(ds.getString(i, "name"), "UTF-8"));
				one.put("url_thumbnail","");
				one.put("fileextname", one.getString("filetype", "."));
				one.put("filename", one.getString("name",".")); // 文件显示名称等同于一个附件的本名。
				one.put("gguid", one.getString("bill_guid", ""));
				// A row without userid is shown as user 1.
				one.put("usershowname",User.UserID2ShowName(one.getInt("userid",1)));
				ja.put(one);
			}
			return ret;
		}catch(Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		}finally {
			dbf.ReleaseConnection(con);
		}
	
	}
	
	
	/**
	 * Sets fileindex to 1..n following the order of ids, e.g. ["a","b"] gives a=1 and b=2. Each
	 * update runs as its own statement. The hook then receives the whole param and ids as JSON
	 * strings, and its return value is ignored.
	 */
	public JSONObject rebuildOrder(JSONObject param) {
		JSONObject ret = new JSONObject("{success:true}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user=User.getUserFromRequest(request);
		try {
			String dbpool = param.getString("dbpool", "default",true);
			String logTable = param.getString("logTable", "oa_bill_attachment");
			con=dbf.getConnection(dbpool);
			JSONArray ids;
			// With no ids array the default is null, so the loop throws and the reply reports
			// failure.
			ids=param.getJSONArray("ids", null);
			for(int i=0;i<ids.length();i++) {
				String id=ids.getString(i);
				id=FF.encodeForSQL(id);
				FF.SafeExecute(con, new StringBuilder("update  ").append(logTable).append("  set ")
				.append("fileindex").append("=").append(i+1)
				.append(" where id='").append(id).append("'").toString());
			}
			// --------------------------------------以下是用户自定义函数的操作----( 在Web环境中执行) ------------------------
			String authorizationURL=param.getString("authorizationURL", "");
			String authorizationTemplate=param.getString("authorizationTemplate", "");
			authorizationURL=FF.DecryptString(authorizationURL);
			authorizationTemplate=FF.DecryptString(authorizationTemplate);
			String s= FormCache.getCacheForFunctionListOnServer(authorizationTemplate);
			ArrayList<String> functionListOnServer=new JSONArray(s).toArrayList();
			JSONObject js2=new JSONObject();
			String scriptID=authorizationTemplate;
			JSONObject reservedDataStoreModifyValue=new JSONObject();
			boolean checkedInScript=false;
			if(functionListOnServer.contains("attachmentOrderChanged")) { 
				FF.runFunction(scriptID,"functionWrap_attachmentOrderChanged", 
						new JSONArray().put(param.toString()).put(ids.toString()),request, response, 
						FF.EncryptString(""),authorizationTemplate);
			}
			return ret;
		}catch(Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		}finally {
			dbf.ReleaseConnection(con);
		}
	
	}
	
	/**
	 * delete the attachment row in the database
	 * @param param
	 * @return
	 */
	public JSONObject deleteUploadedFile(JSONObject param) {
		// Order matters: the permission hook runs before any database work and may veto the delete
		// or replace session and reallyDeleteFile. The row is then loaded by id and, unless the
		// hook answered, checked against the current user. Finally it is deleted and the
		// after-delete hook is called.
		JSONObject ret = new JSONObject("{success:true}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user=User.getUserFromRequest(request);
		try {
			String dbpool = param.getString("dbpool", "default",true);
			String logTable = param.getString("logTable", "oa_bill_attachment");
			boolean reallyDeleteFile=param.getBoolean("reallyDeleteFile",true);
			String id = param.getString("id", "",true);
			// --------------------------------------以下是用户自定义函数的操作( 在Web环境中执行) ------------------------
			String authorizationURL=param.getString("authorizationURL", "");
			String authorizationTemplate=param.getString("authorizationTemplate", "");
			
			authorizationURL=FF.DecryptString(authorizationURL);
			authorizationTemplate=FF.DecryptString(authorizationTemplate);
			String s= FormCache.getCacheForFunctionListOnServer(authorizationTemplate);
			ArrayList<String> functionListOnServer=new JSONArray(s).toArrayList();
			JSONObject js2=new JSONObject();
			String scriptID=authorizationTemplate;
			JSONObject session=new JSONObject();
			boolean checkedInScript=false;
			// --------------------------------------脚本内检测后，得到Session值和reallyDeleteFile。--------------------
			if(functionListOnServer.contains("doesSomeonePermitToDeleteAttachment")) {
				Object v= FF.runFunction(scriptID,"functionWrap_doesSomeonePermitToDeleteAttachment", 
						new JSONArray().put(dbpool).put(logTable).put(id).put(session.toString()),
						request, response, FF.EncryptString(""),authorizationTemplate);
				// Any non-null hook result counts as a check, so the uploader check below is
				// skipped. A result with success false aborts with the hook's message.
				if(v!=null) {
				 checkedInScript=true;
				 JSONObject js=new JSONObject(v.toString());
				 if(js!=null) {
					if(!js.getBoolean("success",true)) throw new Exception(js.getString("message",""));
					session=js.getJSONObject("session",session);
					reallyDeleteFile=js.getBoolean("reallyDeleteFile",reallyDeleteFile);
				 }
				}
			}
			
			con=dbf.getConnection(dbpool);
			DataStore_2 ds=DataStoreFactory.newDataStore(con, new StringBuilder("select *  from ")
					.append(logTable).append("  where  id='").append(FF.encodeForSQL(id)).append("'").toString());

			// Sets the data store to write back to logTable keyed by id, which the later update
			// call relies on.
			ds.setUpdateProperty(logTable, "id", "*", "id");
			ds.retrieve();
			if(ds.getRowCount()==0) throw FileNotExistException;
			
			// The row is captured as JSON before deletion, so the after-delete hook still receives
			// its data.
			String attachmentData=ds.getJSONRow(0, true);		 
			if(checkedInScript==false)	 
				if(ds.getInt(0,"userid")!=user.getId())  // 脚本已检测过时，不再检查上传者
					throw NotYourAttachmentException;
			 
			ds.deleteRow(0);
			ds.update(true);
			if(functionListOnServer.contains("afterAttachmentDeleteOnServer")) {
				// 这里传入attachmentData的JSON格式数据。
				Object v= FF.runFunction(scriptID,"functionWrap_afterAttachmentDeleteOnServer", 
						new JSONArray().put(attachmentData).put(session.toString()), request, response, FF.EncryptString(""),authorizationTemplate);
				// 返回值只记录到日志。
				if(v!=null) FF.log(v);
			}
		}catch(Exception e) {
			FF.log(e);
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		}finally {
			dbf.ReleaseConnection(con);
		}
		
		return ret;
	}
	
	/**
	 * when the order changed, this will be used to update the fileindex
	 * @param param
	 * @return
	 */
	public JSONObject attachmentOrderChanged(JSONObject param) {
		// Like rebuildOrder, but dbpool and logTable come from a nested "config" object, whose
		// absence throws. All updates are passed to SafeExecute together as one list.
		JSONObject ret = new JSONObject("{success:true}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user=User.getUserFromRequest(request);
		try {
 
			JSONObject config=param.getJSONObject("config",null);
			String dbpool=config.getString("dbpool","default",true);
			String logTable=config.getString("logTable", "oa_bill_attachment");
			 
			JSONArray ids=param.getJSONArray("ids");
			con=dbf.getConnection(dbpool);
			ArrayList<String> sqlList=new ArrayList<String>();
			 
			String sql;
			for(int i=0;i<ids.length();i++) {
				sql=new StringBuilder("update ").append(logTable)
						.append("  set  fileindex =").append(i+1)
						.append(" where id='").append(FF.encodeForSQL(ids.getString(i))).append("' ").toString();
				sqlList.add(sql);
			}
			FF.SafeExecute(con, sqlList, true);
			
			// --------------------------------------以下是用户自定义函数的操作( 在Web环境中执行) ------------------------
			String authorizationURL=param.getString("authorizationURL", "");
			String authorizationTemplate=param.getString("authorizationTemplate", "");
			// This check runs after the updates have been executed, so a call rejected here has
			// already changed fileindex.
			if(authorizationTemplate.equals("")) throw new Exception("authorizationTemplate不合法，非法访问");
			
			authorizationURL=FF.DecryptString(authorizationURL);
			authorizationTemplate=FF.DecryptString(authorizationTemplate);
			String s= FormCache.getCacheForFunctionListOnServer(authorizationTemplate);
			ArrayList<String> functionListOnServer=new JSONArray(s).toArrayList();
			JSONObject js2=new JSONObject();
			String scriptID=authorizationTemplate;
			JSONObject reservedDataStoreModifyValue=new JSONObject();
			boolean checkedInScript=false;
			if(functionListOnServer.contains("attachmentOrderChanged")) { 
				FF.runFunction(scriptID,"functionWrap_attachmentOrderChanged", 
						new JSONArray().put(config.toString()).put(ids.toString()),request, response, 
						FF.EncryptString(""),authorizationTemplate);
			}
			return ret;
		}catch(Exception e) {
			FF.log(e);
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		}finally {
			dbf.ReleaseConnection(con);
		}
	}
	
}
