/*
 * RPC handlers for bill attachments and mobile bill rows, each taking a JSON request and answering
 * with a JSON object whose success flag and message report the outcome. Every handler borrows a
 * connection from DBF and queries through DataStore_2. Any exception becomes success=false with
 * the exception's message, and the connection is released in finally. The mobile save and delete
 * paths load the form template's script.js into a server script engine and run a before-hook, then
 * write the row and run an after-hook; a non-empty string from the before-hook aborts the change.
 * Static helpers build the on-disk attachment path and pick a billtype element from XML config.
 */
package dalnerio.bill.rpc;

import java.io.File;
import java.sql.Connection;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import org.mozilla.javascript.Context;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.applet.RhinoTools;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.im.FlowScriptEngineOnServer;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.FF;

public class BillEngine extends ZRPC
{

	// 转义 SQL 字符串常量中的单引号
	private static String escapeSql(String s)
	{
		// Doubles each single quote so the value can sit inside a quoted SQL literal; for example
		// O'Neil becomes O''Neil, and null passes through as null.
		return s == null ? null : s.replace("'", "''");
	}

	// 将编号规范为整数形式
	private static String numericId(String s)
	{
		// Parses the trimmed text as a long and prints it back, so only an integer reaches the SQL
		// text; " 007 " becomes "7", while empty or non-numeric input throws
		// NumberFormatException, which callers report as a failed request.
		return String.valueOf(Long.parseLong(s.trim()));
	}

	public JSONObject getAttachmentList(JSONObject p)
	{

		JSONObject ret = new JSONObject("{success:true , message:''}");

		DBF dbf = DBF.getInstance();

		@SuppressWarnings("unused")
		User user = User.getUserFromRequest(this.request);

		Connection con = null;

		try
		{

			con = dbf.getConnection();

			String billID = p.getString("id", "");

			// Both attachment tables are unioned under one column set, with the owning guid
			// renamed gguid, so a single gguid filter finds the bill's and the work item's
			// attachments together, oldest upload first; the constant columns are filled in per
			// row below.
			DataStore_2 dsA = DataStoreFactory.newDataStore(
					con,
					" select * from ( select  0 as caneditonline ,  0 as no , id , name,userid , '' as c_updateusername , uploaddate , '' as c_uploaddate , bill_guid as gguid from oa_bill_attachment  "
							+ " union all select  0 as caneditonline ,  0 as no , id , name,userid , '' as c_updateusername , uploaddate , '' as c_uploaddate , work_guid as gguid from oa_mywork_attachment ) a "
							+ "  order by uploaddate asc  ");

			dsA.retrieve("gguid='" + escapeSql(billID) + "'");

			for (int ti = 0; ti < dsA.getRowCount(); ti++)
			{
				// Numbering is 1-based in upload order, so the third row gets no=3.
				dsA.setValue(ti, "no", (ti + 1));
				dsA.setValue(ti, "c_updateusername", User.UserID2ShowName(dsA.getInt(ti, "userid")));
				dsA.setValue(ti, "c_uploaddate", FF.Get_yyyyMMdd_HHmm_FormatedDate(dsA.getValue(ti, "uploaddate")));

				String name = dsA.getString(ti, "name").toLowerCase();

				// Only names ending in .doc or .xls, compared in lower case, are flagged as
				// editable online; .docx keeps 0.
				if (name.endsWith(".doc") || name.endsWith(".xls"))
				{
					dsA.setValue(ti, "caneditonline", 1d);
				}

			}

			ret.put("attachmentCount", dsA.getRowCount());

			ret.put("atts", FF.dataStore2JSONArray(dsA));

			return ret;

		}
		catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());

			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Builds root, a fixed attachments folder, the table name, the id's first two characters, its
	 * next two and then the full id, spreading files over two directory levels; for id ab12cd the
	 * folder ends in ab/12/ab12cd. The id needs at least four characters or substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getBillAttachmentPath(String billTableName, String id)
	{

		String left2 = id.substring(0, 2);
		String mid2 = id.substring(2, 4);

		String oaFilePath = MyDir.GetRootPath() + File.separator + "单据附件"
				+ File.separator + billTableName + File.separator + left2
				+ File.separator + mid2 + File.separator + id;

		return oaFilePath;
	}

	public static String getAttachmentRealFile(String tableName, String id,
			String name)
	{

		// The file sits directly inside the bill's folder under its stored name.
		String att = getBillAttachmentPath(tableName, id) + File.separator
				+ name;
		return att;
	}

	public JSONObject attachmentRename(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");

		DBF dbf = DBF.getInstance();

		@SuppressWarnings("unused")
		User user = User.getUserFromRequest(this.request);

		Connection con = null;

		try
		{

			con = dbf.getConnection();

			String name = p.getString("name", "");

			String attachmentId = numericId(p.getString("id", ""));

			DataStore_2 dsA = DataStoreFactory.newDataStore(con,
					"select   *    from oa_bill_attachment  ");

			// Only oa_bill_attachment rows are renamed here; when the id is absent, the mywork
			// table is probed to tell an attachment that no longer exists from one that belongs to
			// a workflow item.
			dsA.retrieve(" id= " + attachmentId);

			if (dsA.getRowCount() == 0)
			{
				String test = FF.GetStringFromSQL(con,
						"select id from oa_mywork_attachment where id="
								+ attachmentId);

				if (test.equals(""))
					throw new Exception("该附件已经不存在了");
				else
					throw new Exception("请以流程方式打开本单据再执行此操作");

			}

			// Makes oa_bill_attachment the update target keyed on id, so update(true) below writes
			// the name back.
			dsA.setUpdateProperty("oa_bill_attachment", "id", "*", "id");

			// For rows with islink=1 the file on disk is renamed inside the bill's folder before
			// the record changes; a false result from File.renameTo aborts with an error and the
			// record is left as it was.
			if (dsA.getInt(0, "islink") == 1)
			{
				String billid = dsA.getString(0, "bill_guid");
				String tablename = dsA.getString(0, "tablename");
				dsA.getString(0, "content");

				String filePath = getBillAttachmentPath(tablename, billid);
				String oldName = dsA.getString(0, "name");

				String attachmentFile = getAttachmentRealFile(tablename,
						billid, oldName);

				File f = new File(attachmentFile);
				if (!f.renameTo(new File(filePath, name)))
				{
					throw new Exception("重命名失败");
				}
			}

			if (name.equals(""))
			{
				throw new Exception("必须指定名称");
			}

			dsA.setValue(0, "name", name);
			dsA.update(true);

			return ret;

		}
		catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());

			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	public JSONObject DeleteAttachment(JSONObject p)
	{

		JSONObject ret = new JSONObject("{success:true , message:''}");

		DBF dbf = DBF.getInstance();

		User user = User.getUserFromRequest(this.request);

		Connection con = null;

		try
		{

			con = dbf.getConnection();

			// The id is normalised to an integer before it is joined into SQL.
			String attachmentId = numericId(p.getString("id", ""));

			DataStore_2 ds = DataStoreFactory.newDataStore(
					con,
					"select  userid   from oa_bill_attachment  where id="
							+ attachmentId);

			ds.retrieve();

			if (ds.getRowCount() == 0)
			{
				String test = FF.GetStringFromSQL(con,
						"select id from oa_mywork_attachment where id="
								+ attachmentId);

				if (test.equals(""))
					throw new Exception("该附件已经不存在。");
				else
					throw new Exception("请以流程方式打开本单据再执行此操作");

			}

			// Only the uploader may delete; the delete statement also filters on userid, repeating
			// the ownership check in SQL.
			if (ds.getInt(0, "userid") != user.getId())
				throw new Exception("不是您上传的附件不允许删除。");

			FF.SafeExecute(con,
					"delete from oa_bill_attachment   where userid="
							+ user.getId() + " and id=" + attachmentId);

			return ret;
		}
		catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());

			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Value matched against billtype elements when an empty type is asked for, so an empty type
	 * finds only an element whose value attribute is -999999.
	 */
	public static final int NO_BILL_TYPE = -999999;

	/**
	 * Parses bs as XML and returns the first billtype child of the root whose value attribute
	 * equals billType; an empty array, no root element, no match or any parse error all give null.
	 * For billType 12 and children with values 3 and 12, the second child is returned.
	 */
	public static Element getConfitElementForBillType(String billType,
			byte[] bs)
	{

		if (billType.equals(""))
			billType = NO_BILL_TYPE + "";

		try
		{

			if (bs.length > 0)
			{

				KXML xml = KXML.newInstance(bs);
				Document doc = new Document();

				doc.parse(xml);

				Element root = doc.getRootElement();

				if (root != null)
				{

					Element[] acs = root.getElements("billtype");

					for (int ai = 0; ai < acs.length; ai++)
					{
						Element ac = acs[ai];
						String value = ac.getAttributeValue("value", "");

						if (value.equals(billType))
						{
							return ac;
						}
					}

					return null;

				}
				else
				{
					return null;
				}

			}
			else
			{

				return null;
			}

		}
		catch (Exception e)
		{

			return null;
		}

	}

	public JSONObject mobileGetRelativeData(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");

		DBF dbf = DBF.getInstance();

		@SuppressWarnings("unused")
		User user = User.getUserFromRequest(this.request);

		Connection con = null;

		try
		{

			con = dbf.getConnection(p.getString("cons", ""));

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					p.getString("sql", ""));

			ds.setOnceRetrieveCount(10);

			ds.retrieve();

			// Each copyto entry names a column in fromCol; that column's value from the first
			// result row is put into the response under the same name, next to success and
			// message.
			JSONArray copytos = p.getJSONArray("copyto");

			for (int i = 0; i < copytos.length(); i++)
			{
				JSONObject copyto = copytos.getJSONObject(i);
				String col = copyto.getString("fromCol", "");

				ret.put(col, ds.getString(0, col));
			}

			return ret;
		}
		catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());

			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	public JSONObject mobileDelete(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");

		String dsn = p.getString("dsn", "");

		String templateid = p.getString("templateid", "");

		String tableName = p.getString("tablename", "");

		String id = p.getString("id", "");

		DBF dbf = DBF.getInstance();

		Connection con = null;

		try
		{

			con = dbf.getConnection(dsn);

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from   " + tableName);

			ds.retrieve(" id='" + escapeSql(id) + "'");

			// The clone is taken before deleteRow so the after-delete hook can still read the
			// removed row's values.
			DataStore_2 tds = (DataStore_2) ds.clone();

			ds.setUpdateProperty(tableName, "id", "*", "id");

			TimeMark tm = new TimeMark(true);

			tm.stamp("开始初化脚本引擎");

			FlowScriptEngineOnServer fse = null;

			User user = User.getUserFromRequest(this.request);

			int unit = user.getUnit();

			// The template folder for the user's unit and templateid holds script.js, whose
			// functions are the hooks run below.
			String path = LoadFlowFormConfig.getTemplatePath(unit, templateid
					+ "", MyFile.FORM);

			String flowformScript = FF.ReadFile(path + "/script.js");

			fse = new FlowScriptEngineOnServer(
					User.getUserFromRequest(this.request), 0, id,
					flowformScript);

			tm.stamp("　脚本引擎初始化成功，准备执行mobile_canBillDeleteOneRow　");

			// 1 执行删除前评估脚本
			String funcName = "mobile_canBillDeleteOneRow";

			Object[] tp = new Object[] {
					tableName,
					id,
					ds
			};

			Object obj = fse.RunScript(funcName, tp, 0);

			tm.stamp("执行mobile_canBillDeleteOneRow");

			String canDelete = "";

			// A non-null result is converted from a script value to a Java String inside an
			// entered Rhino context; a failed conversion counts as an empty string, which lets the
			// delete go ahead.
			if (obj != null)
			{
				try
				{
					Context cx = Context.enter();
					obj = RhinoTools.jsToJava(obj, cx);
					canDelete = (String) ObjectTool.ChangeType(obj,
							"java.lang.String");
				}
				catch (Exception e)
				{
					canDelete = "";
				}
				finally
				{
					Context.exit();
				}
			}

			// A non-empty string vetoes the delete and becomes the error message sent to the
			// client.
			if (!canDelete.equals(""))
			{
				throw new Exception(canDelete);
			}
			else
			{
				ds.deleteRow(0);
				// update returns false on failure, and the store's own error text is added to the
				// message.
				if (!ds.update(true))
				{
					throw new Exception("操作失败，原因是："
							+ ds.getError().getMessage());
				}
			}

			tm.stamp("　脚本引擎初始化成功，准备执行mobile_afterBillDeleteOneRow　");

			// 2 执行删除后脚本
			funcName = "mobile_afterBillDeleteOneRow";
			Object[] p2 = new Object[] {
					tableName,
					id,
					tds
			};
			// Runs only after a successful delete, and receives the copy taken before the row was
			// removed.
			fse.RunScript(funcName, p2, 60);

			tm.stamp("执行mobile_afterBillDeleteOneRow");

			return ret;
		}
		catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());

			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	public JSONObject mobileSave(JSONObject p)
	{

		JSONObject ret = new JSONObject("{success:true , message:''}");

		String dsn = p.getString("dsn", "");

		String templateid = p.getString("templateid", "0");

		String tableName = p.getString("tablename", "");

		DBF dbf = DBF.getInstance();

		Connection con = null;

		String id = "";

		try
		{

			con = dbf.getConnection(dsn);

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from   " + tableName);

			JSONObject js = p.getJSONObject("rowdata");

			// The row's id is the lookup key: no matching row means an insert, a match means an
			// edit, and the action string tells the hooks which case applies.
			id = js.getString("id", "");

			ds.retrieve(" id='" + escapeSql(id) + "'");

			String action = "";

			if (ds.getRowCount() == 0)
			{

				action = "new";

				ds.insertRow(0);

			}
			else
			{

				action = "edit";

			}

			ds.setUpdateProperty(tableName, "id", "*", "id");

			// Every key in rowdata is written as a string into the column of the same name on row
			// 0, id included.
			for (Iterator it = js.getMap().keySet().iterator(); it.hasNext();)
			{

				String col = (String) it.next();
				String value = js.getString(col, "");

				ds.setValue(0, col, value);

			}

			// Clearing verifyuserid and verifydate on every save means an edited row loses any
			// earlier verification.
			ds.setValue(0, "verifyuserid", null);
			ds.setValue(0, "verifydate", null);

			// When nothing changed, no script runs and success is returned at once.
			if (!ds.isSaveNeeded())
				return ret;

			TimeMark tm = new TimeMark(true);

			tm.stamp("开始初化脚本引擎");

			FlowScriptEngineOnServer fse = null;

			User user = User.getUserFromRequest(this.request);

			int unit = user.getUnit();

			String path = LoadFlowFormConfig.getTemplatePath(unit, templateid
					+ "", MyFile.FORM);

			String flowformScript = FF.ReadFile(path + "/script.js");

			fse = new FlowScriptEngineOnServer(
					User.getUserFromRequest(this.request), 0, id,
					flowformScript);

			tm.stamp("　脚本引擎初始化成功，准备执行mobile_beforeBillSaveOneRow　");

			// 1 执行保存前评估脚本
			String funcName = "mobile_beforeBillSaveOneRow";

			Object[] tp = new Object[] {
					tableName,
					id,
					action,
					ds
			};

			Object obj = fse.RunScript(funcName, tp, 60);

			tm.stamp("执行mobile_beforeBillSaveOneRow");

			String validateOK = "";

			if (obj != null)
			{
				try
				{
					Context cx = Context.enter();
					obj = RhinoTools.jsToJava(obj, cx);
					validateOK = (String) ObjectTool.ChangeType(obj,
							"java.lang.String");
				}
				catch (Exception e)
				{
					validateOK = "";
				}
				finally
				{
					Context.exit();
				}
			}

			// A non-empty result from the before-hook rejects the save with that text as the
			// message, before anything is written.
			if (!validateOK.equals(""))
			{
				throw new Exception(validateOK);
			}

			if (!ds.update(true))
			{
				throw new Exception("操作失败，原因是："
						+ ds.getError().getMessage());
			}

			// 2 执行保存后脚本
			tm.stamp("　脚本引擎初始化成功，准备执行mobile_afterBillSaveOneRow　");
			funcName = "mobile_afterBillSaveOneRow";

			Object[] tp2 = new Object[] {
					tableName,
					id,
					action,
					ds
			};

			// The after-hook sees the same store after the write; its return value is not checked.
			obj = fse.RunScript(funcName, tp2, 60);

			tm.stamp("执行mobile_afterBillSaveOneRow");

			return ret;
		}
		catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());

			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}
}
