/*
 * Runs remote-callable operations on a single bill row in a dynamic table: loading it as an
 * escaped grid data script, deleting it, toggling its obsolete flag, toggling its verification,
 * exporting it, and creating a missing workflow record for it. Each call first reads the current
 * user from the request, opens a connection by data-source name (or the default one), does its
 * work and releases the connection in a finally block. Results are XML-like fragments that start
 * with an ok element and carry an id, an info or an error element; exceptions are caught and
 * turned into the error fragment instead of being thrown. Deletion checks ownership, a form-script
 * permission hook and workflow state, collects delete SQL and hands it to a delayed BillDeleteTask
 * rather than executing it inline.
 */
package dalnerio.bill.rpc;

import sollevex.RPCParameter;

import flow.ZDataParser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.flow.applet.DelayRun;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.FlowEngine;
import dalnerio.flow.engine.im.FlowScriptEngineOnServer;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.flow.jsprpc.FlowManage;
import dalnerio.flow.jsprpc.MyFlowManage;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.Escape;
import dalnerio.util.FF;
import dalnerio.util.TimeStamp;

public class BillDataManage extends RemoteScripting {

	/**
	 * Overwritten from the request at the start of every public method except checkWorkIdForBIll,
	 * which uses its own local user instead.
	 */
	private User user = null;

	/**
	 * Overridden with an empty body, so any message passed to log here is discarded.
	 */
	@Override
	public void log(String msg) {

	}

	public String getDataOfOneBill(String dsn, String templateid,
			String tableName, String columns, String id, String billID,
			String billType) {

		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		// The user's unit selects which unit's flow definition directory is read below.
		this.user = User.getUserFromRequest(request());
		int unit = this.user.getUnit();

		try {
			// 0.打开数据库
			con = dbf.getConnection(dsn);
			// 获取流程编号及初始默认配置
			DataStore_2 ds_billTypeInfo = DataStoreFactory.newDataStore(con,
					"select * from  oa_bill_flow where billid=" + billID);
			// An empty bill type or the sentinel -999999 both select the default configuration row
			// in oa_bill_flow; any other value is used as the billtype condition directly.
			if (billType.equals("")
					|| billType.equals(String.valueOf(-999999))) { // 单据类型为空或为默认值时，使用默认类型
				ds_billTypeInfo.retrieve(" billtype="
						+ String.valueOf(-999999));
			} else {
				ds_billTypeInfo.retrieve(" billtype=" + billType);
			}

			// 0.2 检索出数据
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select "
					+ columns + "  from " + tableName + "  where id='" + id
					+ "'");
			ds.retrieve();
			// Exactly one row is required: a missing id or duplicate ids both end in the error
			// fragment.
			if (ds.getRowCount() != 1)
				throw new Exception("\u65e0\u6cd5\u68c0\u7d22\u51fa\u6307\u5b9a\u7684 id=" + id + "\u7684\u6570\u636e");

			String path = FF.getFlowDefineDir(request(), unit,
					FF.String2Int(templateid));

			// 1 列清单和 表格属性 -----------------------------------------------------
			// 1.1 准备字段清单
			ArrayList columnNameList = new ArrayList();
			HashMap colName2Element = new HashMap();
			// The column list text comes from the first row of the bill type configuration
			// retrieved above and fills both the ordered name list and the name-to-element map.
			BillUtil.getColumnListAndTableInfo(path, con, colName2Element,
					columnNameList, ds_billTypeInfo.getString(0, "columnlist"));
			// 1.2 读取表格修改样式配置
			HashMap editStyleMap = BillUtil.getEditStyleConfig(path);

			// 2 制作表格初始设置 ------------------------
			HashMap config = BillUtil.getConfig(path, tableName,
					columnNameList, editStyleMap);

			// 3 数据
			String dataScript = BillUtil.BuildDataScript(this.request(), unit,
					ds, "mygrid", config, columnNameList, false);
			// The script is escaped so it can sit inside the datascript element without its markup
			// breaking the surrounding fragment.
			dataScript = Escape.escape(dataScript);

			ret = "<ok>true</ok><id>" + id + "</id><datascript>" + dataScript
					+ "</datascript>";

		} catch (Exception e) {
			// The exception message is placed in the error element as is, without escaping.
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			// Runs on success and failure alike; con is still null here when getConnection itself
			// threw.
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * 删除一个指定的单据
	 * 
	 * @param dsn
	 * @param templateid
	 * @param tableName
	 * @param id
	 * @param moreSQL
	 *            附加执行的SQL，可为单条SQL或json数组格式
	 * @return
	 */
	public String deleteOneBill(String dsn, String templateid,
			String tableName, String id, String moreSQL) {

		// Deletion proceeds in stages: load the row, check ownership, ask the form script for
		// permission, collect delete SQL for linked tables, workflow records and extra statements,
		// then schedule the actual deletion.
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.user = User.getUserFromRequest(request());
		int userid = user.getId();
		int unit = this.user.getUnit();

		try {
			// 0.打开数据库
			con = dbf.getConnection(dsn);

			// 0.2 检索出数据
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from "
					+ tableName + "  where id='" + id + "'");
			ds.retrieve();
			if (ds.getRowCount() != 1)
				throw new Exception("\u65e0\u6cd5\u68c0\u7d22\u51fa\u6307\u5b9a\u7684 id=" + id + "\u7684\u6570\u636e");
			// workid, owner, billtype and billno are read before any checks because they drive the
			// permission rules, the workflow branch and the archive file name.
			int workid = ds.getInt(0, "workid");
			int billOwner = ds.getInt(0, "userid");
			int billtype = ds.getInt(0, "billtype");
			String billno = ds.getString(0, "billno");

			// The owner and role 1 pass straight through; anyone else needs the table's
			// deletepublic flag set to 1 in oa_bill or must be a superior of the owner.
			if (billOwner != user.getId() && user.getRole() != 1) {// 既不是系统管理员，也不是本人
				DataStore_2 tds = DataStoreFactory.newDataStore(con,
						"select  *    from oa_bill    where  tablename='"
								+ tableName + "'");
				tds.retrieve();
				boolean DeletePublic = (tds.getInt(0, "deletepublic") == 1);

				if (!DeletePublic) {
					if (!User.SomeoneIsMasterOfOtherOne(con, user.getId(),
							billOwner))
						throw new Exception("\u62b1\u6b49\uff0c\u4ec5\u5236\u5355\u4eba\uff0c\u6216\u4ed6\u7684\u9886\u5bfc\u6216sa \u5141\u8bb8\u6267\u884c\u6b64\u64cd\u4f5c\u3002");
				}
			}

			TimeStamp tm = new TimeStamp(true);

			tm.stamp("\u5f00\u59cb\u521d\u5316\u811a\u672c\u5f15\u64ce\u3000workid=" + workid);
			// ////////////////////////////////////////////
			// 引擎 FlowScriptEngineOnServer 初始化
			FlowScriptEngineOnServer fse = null;
			// The form template directory supplies both script.js for the permission hook and
			// db.xml for the linked tables.
			String path = LoadFlowFormConfig.getTemplatePath(unit,
					templateid + "", MyFile.FORM);
			// 获取流程引擎定义
			String flowformScript = FF.ReadFile(path + "/script.js");
			String workGuid = id;

			// 创建流程引擎，同时进行初始化
			fse = new FlowScriptEngineOnServer(User
					.getUserFromRequest(request()), workid, workGuid,
					flowformScript);
			// ////////////////////////////////////////////////////////////////////
			// 附加删除执行的代码
			String funcName = "deletePermit";

			tm.stamp("\u3000\u811a\u672c\u5f15\u64ce\u521d\u59cb\u5316\u6210\u529f\uff0c\u51c6\u5907\u6267\u884c\u3000" + funcName);

			Object[] p = { id, billtype };
			// The form script's deletePermit function receives the bill id and billtype.
			Object v = fse.RunScript(funcName, p, 300); // 调用执行 deletePermit 函数
			tm.stamp("\u6267\u884c " + funcName);

			// 如果返回为true则忽略执行结果。否则显示错误
			if (v != null) {
				String sv = v.toString();
				// A null result, blank text or "true" allows deletion; any other text becomes the
				// error, e.g. a script returning "locked" yields an error fragment containing
				// locked.
				if (!sv.trim().equals("") && !sv.trim().equals("true")) {
					throw new Exception(sv);
				}
			}

			// 1 先执行删除动作
			ArrayList sqlList = new ArrayList();
			// Each datasource element whose type is table (the default when the attribute is
			// absent) adds a delete of its rows whose gguid equals this bill id.
			byte[] db = FF.readBytesFromFile(path + "/db.xml");
			// 尝试动态删除其他数据源。删除失败，不予以理会
			if (db != null) {
				try {
					KXML xml = KXML.newInstance(db);
					Document document = new Document();
					document.parse(xml);

					Element[] dsc = document.getRootElement().getElements(
							"datasource");
					for (int ei = 0; ei < dsc.length; ei++) {
						Element e = dsc[ei];
						e.getAttributeValue("name", "");
						String type = e.getAttributeValue("type", "table");
						if (type.equalsIgnoreCase("table")) {
							Element tableE = e.getElement("table");
							String tablename = tableE.getAttributeValue("name",
									"");
							sqlList.add("delete from " + tablename
									+ "  where  gguid='" + id + "'");

						}
					}
				} catch (Exception e) {

				}
			}

			// 2 如果挂接了流程就删除
			if (workid > 0) {
				// 假如，数据字段的workid 的关联数据错误，就采用id进行查询后，进行后续操作
				int workid2 = FF
						.GetIntFromSQL(con,
								"select id from oa_mywork where guid='" + id
										+ "'");
				// The work found by guid wins over the stored workid; e.g. a row storing 12 whose
				// guid maps to work 15 logs the mismatch and continues with 15.
				if (workid2 != workid) {
					FF
							.log("\u5355\u636e"
									+ tableName
									+ " id="
									+ id
									+ " \u6302\u63a5\u7684\u5de5\u4f5cid\u662f"
									+ workid
									+ " \u4f46\u662f\u901a\u8fc7gguid\u67e5\u8be2\u5173\u8054\u7684\u5de5\u4f5c\uff0c\u5f97\u5230\u7684\u5374\u662f id="
									+ workid2
									+ " \u6570\u636e\u6709\u5f02\u5e38\uff0c\u4f46\u6ca1\u6709\u5173\u7cfb\uff0c\u7cfb\u7edf\u4f7f\u7528gguid\u5173\u8054\u8fdb\u884c\u6570\u636e\u5220\u9664\u3002");
					workid = workid2;
				}

				int state = FF.GetIntFromSQL(con,
						"select state from oa_mywork where id=" + workid);
				// A finished work (state 1) can only be deleted by user id 1; for everyone else
				// the user must first reopen the work.
				if (state == 1 && userid != 1) {
					throw new Exception("\u5de5\u4f5c\u5df2\u7ecf\u7ed3\u675f\uff0c\u8bf7\u53d6\u6d88\u7ed3\u675f\u540e\u624d\u5141\u8bb8\u5220\u9664\u3002");
				} else {// 未结束的流程

					// 判断权限，无权限时抛出错误

					if (userid != 1) // sa
					{
						// For users other than id 1, a non-owner needs role 1, and an owner needs
						// an open process step (state 0) on this work where they are the executor.
						if (billOwner != user.getId()) { // 表单不是本人的
							if (user.getRole() != 1) {
								throw new Exception(
										"\u6709\u5ba1\u6279\u6d41\u7a0b\u7684\u5355\u636e\uff0c\u4ec5\u5141\u8bb8\u8d77\u8349\u4eba\u6216\u5177\u6709\u7cfb\u7edf\u7ba1\u7406\u6743\u9650\u7684\u7528\u6237\u5982sa\u6765\u5220\u9664\u3002");
							}

						} else { // 表单是本人的
							int goByRecorduid = FF
									.GetIntFromSQL(
											con,
											"select id from oa_mywork_process where workid="
													+ workid
													+ " and state=0 and executorid="
													+ user.getId());
							if (goByRecorduid == 0)
								throw new Exception(
										"\u6709\u5ba1\u6279\u6d41\u7a0b\u7684\u5355\u636e\uff0c\u4ec5\u5f53\u8d77\u8349\u4eba\u5904\u4e8e\u53d7\u7406\u72b6\u6001\u65f6\uff0c\u624d\u5141\u8bb8\u5220\u9664\u3002\n\u6240\u4ee5\u5982\u679c\u8981\u5220\u9664\uff0c\u53ef\u7528\u5982\u4e0b\u65b9\u6cd5\u4e4b\u4e00\uff1a\n1 \u53ef\u4ee5\u8ba9\u5177\u6709\u7ba1\u7406\u6743\u9650\u7684\u7528\u6237\u5982sa\u6765\u5220\u9664\n2 \u6216\u5c06\u5de5\u4f5c\u8ba9\u5176\u4ed6\u4eba\u9012\u4ea4\u5230\u60a8\u624b\u4e0a\u540e\uff0c\u518d\u5220\u9664\u3002");

						}
					}

					// 判断完成后就可以删除流程

					// 2.1 生成删除流程记录的SQL
					MyFlowManage
							.getDeleteWorkRecordSQL(sqlList, userid, workid
									+ "", id);
				}
			}

			// 1 附加SQL处理
			JSONArray ja = new JSONArray(moreSQL);
			if (!moreSQL.trim().startsWith("[")) {
				ja.put(moreSQL);
			}
			// Blank entries are skipped; each remaining statement is trimmed and appended after
			// the generated deletes.
			for (int i = 0; i < ja.length(); i++) {
				String sql = ja.getString(i);
				sql = sql.trim();
				if (sql.equals(""))
					continue;
				sqlList.add(sql);
			}
			// The archive name joins table, billtype, billno and id, e.g. table t, type 3, billno
			// B7, id abc gives t-3-B7-id-abc.zip.
			BillDeleteTask bdt = new BillDeleteTask(sqlList, dsn, templateid,
					tableName, "," + id, tableName + "-" + billtype + "-"
							+ billno + "-id-" + id + ".zip", user.getUnit(),
					user.getId(), path, id, billtype, billno);
			// The task runs after a 1000 delay through DelayRun, so this method reports ok before
			// the deletes execute and later failures do not reach this response.
			DelayRun.delayRun("delete " + tableName + " id=" + id, bdt, 1000);

			ret = "<ok>true</ok><id>" + id + "</id>";
		} catch (Exception e) {
			// Rolls back anything done on this connection before the failure; the SQL list itself
			// was never executed here.
			dbf.rollback(con);
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * 设置一个单据为作废
	 * 
	 * @param dsn
	 * @param id
	 * @return
	 */
	public String obsoleteOneBill(String dsn, String templateid,
			String tableName, String id) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.user = User.getUserFromRequest(request());
		int unit = this.user.getUnit();

		try {
			// 0.打开数据库
			con = dbf.getConnection(dsn);

			// 0.1 先检索出单据的制单人，用来判断后面 系统管理员，还是领导如经理
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  userid  from " + tableName + "  where id='"
							+ id + "'");
			ds.retrieve();
			if (ds.getRowCount() != 1)
				throw new Exception("\u65e0\u6cd5\u68c0\u7d22\u51fa\u6307\u5b9a\u7684 id=" + id + "\u7684\u6570\u636e");
			// Same ownership rule as deletion, except the public switch is the obsoletepublic flag
			// in oa_bill.
			int billOwner = ds.getInt(0, "userid");
			if (billOwner != user.getId() && user.getRole() != 1) {// 既不是系统管理员，也不是本人
				DataStore_2 tds = DataStoreFactory
						.newDataStore(
								con,
								"select  *    from oa_bill    where  tablename='"
										+ tableName + "'");
				tds.retrieve();
				boolean DeletePublic = (tds.getInt(0, "obsoletepublic") == 1);

				if (!DeletePublic) {
					if (!User.SomeoneIsMasterOfOtherOne(con, user.getId(),
							billOwner))
						throw new Exception("\u62b1\u6b49\uff0c\u4ec5\u5236\u5355\u4eba\uff0c\u6216\u4ed6\u7684\u9886\u5bfc\u6216sa \u5141\u8bb8\u6267\u884c\u6b64\u64cd\u4f5c\u3002");
				}
			}

			ds
					.setSelect("select  id , obsolete_   from " + tableName
							+ "  where id='" + id + "'");
			ds.retrieve();
			// Zero rows here is taken to mean the obsolete_ column does not exist yet, since the
			// row itself was found above.
			if (ds.getRowCount() == 0) // 说明不存在此字段。自动进行升级
			{
				RPCParameter p = new RPCParameter();
				p.put("templateid", templateid);
				p.put("table", tableName);
				p.put("col", "obsolete_");
				p.put("caption", "\u5355\u636e\u4f5c\u5e9f");
				p.put("type", "int");
				String ttype = "form";
				p.put("ttype", ttype);
				p.put("size", 0);
				p.put("decimalcount", 0);

				// The column is registered in the form configuration first; a failed registration
				// stops here with its error text.
				RPCParameter k = LoadFlowFormConfig.newColumn(p, request()); // 创建字段

				if (!k.Success)
					throw new Exception(k.ErrorText);

				FlowManage.setTableShowList(request(), ttype, templateid,
						tableName, "obsolete_", true); // 将字段加入显示列表

				// 附加
				FF
						.SafeExecute(con, "alter table  " + tableName
								+ "  add   obsolete_  int  null  ");
				FF.SafeExecute(con, "update " + tableName
						+ "  set  obsolete_ =0 where  obsolete_ is null ");

				// Thrown on purpose even after a successful upgrade so nothing is toggled; the
				// user must reload and retry.
				throw new Exception(
						"\u7cfb\u7edf\u6210\u529f\u5730\u5347\u7ea7\u4e86\u672c\u5355\u636e\u6a21\u5757\uff0c\u589e\u52a0\u4e86\u5355\u636e\u4f5c\u5e9f\u6240\u9700\u7684\u5b57\u6bb5\u3002\u4f46\u503c\u5f97\u6ce8\u610f\u7684\u662f\uff1a\u5e76\u6ca1\u6709\u6267\u884c\u4f5c\u5e9f\u64cd\u4f5c\uff0c\u8bf7\u5237\u65b0\u672c\u9875\u9762\uff0c\u5e76\u91cd\u65b0\u6267\u884c\u4f5c\u5e9f\u64cd\u4f5c\u3002");
			}

			// 0.2 再检索出数据，设置标记
			ds.setSelect("select  id , obsolete_  , needexport  from " + tableName
					+ "  where id='" + id + "'");
			ds.retrieve();
			if (ds.getRowCount() == 0)
				throw new Exception("\u7cfb\u7edf\u81ea\u52a8\u5347\u7ea7\u589e\u52a0\u5355\u636e\u4f5c\u5e9f\u529f\u80fd\u5931\u8d25\u3002\u8bf7\u624b\u5de5\u589e\u52a0\u5b57\u6bb5\uff1a\u5b57\u6bb5\u540d\uff1aobsolete_  \u7c7b\u578b\uff1aint ");

			// Updates are written back to tableName keyed by id.
			ds.setUpdateProperty(tableName, "id", "*", "id"); // 主表属性

			// 0.3　根据当前状态处理
			String tip = "";
			// Toggles the flag: 0 becomes 1 (obsolete), and any other value, such as 1, becomes 0
			// (valid again).
			if (ds.getInt(0, "obsolete_") == 0) { // 作废
				ds.setValue(0, "obsolete_", 1.0);
				tip = "\u5355\u636e\u6210\u529f\u5730\u6253\u4e0a\u4f5c\u5e9f\u6807\u8bb0 \r\n( 1\u8868\u793a\u4f5c\u5e9f\uff0c0\u8868\u793a\u6709\u6548)";
			} else { // 恢复
				ds.setValue(0, "obsolete_", 0.0);
				tip = "\u5355\u636e\u6210\u529f\u5730\u53d6\u6d88\u4e86\u4f5c\u5e9f\u6807\u8bb0 \r\n( 1\u8868\u793a\u4f5c\u5e9f\uff0c0\u8868\u793a\u6709\u6548)";
			}

			// 0.4 标记需要导出，并保存
			ds.setValue(0, "needexport", 1.0);
			// update(true) failing raises the data store's own error message inside the error
			// fragment.
			if (!ds.update(true)) {
				throw new Exception("\u64cd\u4f5c\u5931\u8d25\uff0c\u539f\u56e0\u662f\uff1a"
						+ ds.getError().getMessage());
			}
			ret = "<ok>true</ok><id>" + id + "</id><info>" + tip + "</info>";

		} catch (Exception e) {
			dbf.rollback(con);
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * 对单据进行审核
	 * 
	 * @param dsn
	 * @param id
	 * @return
	 */
	public String verifyOneBill(String dsn, String templateid,
			String tableName, String id) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.user = User.getUserFromRequest(request());
		int unit = this.user.getUnit();

		try {
			// 0.打开数据库
			con = dbf.getConnection(dsn);

			// 0.2 检索出单据，设置标记
			DataStore_2 ds_data = DataStoreFactory
					.newDataStore(
							con,
							"select  id , verifyuserid, verifydate ,needexport from "
									+ tableName + "  where id='" + id + "'");
			ds_data.retrieve();
			// No columns at all means the select failed, which is treated as verifyuserid or
			// verifydate missing from the table.
			if (ds_data.getColumnCount() == 0)
				throw new Exception(
						"\u7f3a\u5c11verifyuserid, verifydate\u5b57\u6bb5\uff0c\u65e0\u6cd5\u5b8c\u6210\u5ba1\u6838\u529f\u80fd\u3002\u8bf7\u7cfb\u7edf\u7ba1\u7406\u5458\u8fdb\u5165\u5355\u636e\u7ba1\u7406\uff0c\u6253\u5f00\u672c\u5355\u636e\u7684\u8bbe\u7f6e\uff0c\u7cfb\u7edf\u4f1a\u81ea\u52a8\u5bf9\u8868\u7ed3\u6784\u8fdb\u884c\u5347\u7ea7\u3002");

			if (ds_data.getRowCount() == 0)
				throw new Exception("\u5355\u636e\u5df2\u7ecf\u4e0d\u5b58\u5728 ");

			ds_data.setUpdateProperty(tableName, "id", "*", "id");
			String tip = "";
			String action = "";

			// 0.3　根据当前状态处理
			if (ds_data.getInt(0, "verifyuserid") == 0) { // 需要审核
				action = "verify";
				ds_data.setValue(0, "verifyuserid", user.getId());
				ds_data.setValue(0, "verifydate", new Date());
				tip = "\u5355\u636e\u5ba1\u6838\u4eba\u53ca\u5ba1\u6838\u65f6\u95f4\u5df2\u7ecf\u6210\u529f\u8bbe\u7f6e";
			} else { // 取消审核
				action = "unverify";
				ds_data.setValue(0, "verifyuserid", null);
				ds_data.setValue(0, "verifydate", null);
				tip = "\u5355\u636e\u6210\u529f\u5730\u53d6\u6d88\u4e86\u5ba1\u6838\u4fe1\u606f";
			}

			// 0.4 标记需要导出，并保存
			ds_data.setValue(0, "needexport", 1.0);
			if (!ds_data.update(true)) {
				throw new Exception("\u64cd\u4f5c\u5931\u8d25\uff0c\u539f\u56e0\u662f\uff1a"
						+ ds_data.getError().getMessage());
			}

			// 1 如果单据绑定了流程，会进行处理后的回调
			FlowEngine.dalnerio_system_work_or_bill_state_change(request(),
					tableName, id, action);

			ret = "<ok>true</ok><id>" + id + "</id><info>" + tip + "</info>";

		} catch (Exception e) {
			dbf.rollback(con);
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String exportBill(String dsn, String templateid,
			String masterTableName, String where) {
		this.user = User.getUserFromRequest(request());
		int unit = this.user.getUnit();
		int userid = this.user.getId();

		// The template path is resolved from the user's unit and the form directory, then passed
		// to the shared export routine along with the caller's where clause.
		String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),
				templateid, "form");

		return BillDeleteTask.exportBill(dsn, templateid, masterTableName,
				where, "", unit, userid, path);
	}

	/**
	 * 对单据进行工作流修复
	 * 
	 * @param billID
	 * @param id
	 * @return
	 */
	public String checkWorkIdForBIll(String billID, String id) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(request());
		int unit = user.getUnit();

		// Uses the default connection, because the bill's table name is looked up in oa_bill by
		// billID rather than passed in.
		try {
			// 0.打开默认数据库
			con = dbf.getConnection();

			String tableName = FF.GetStringFromSQL(con,
					"select tablename from oa_bill where id=" + billID);

			// 0.1 获取单据的类型
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					" select * from " + tableName + "  where id='" + id
							+ "'  ");
			ds.retrieve();
			String billType = ds.getString(0, "billtype");

			// 0.2 先获取该类型的流程模板号
			// 获取流程编号及初始默认配置
			DataStore_2 ds_billTypeInfo = DataStoreFactory.newDataStore(con,
					"select * from  oa_bill_flow where billid=" + billID);
			// Same default-type rule as getDataOfOneBill: an empty type or -999999 reads the
			// default flow configuration.
			if (billType.equals("")
					|| billType.equals(String.valueOf(-999999))) { // 单据类型为空或为默认值时，使用默认类型
				ds_billTypeInfo.retrieve(" billtype="
						+ String.valueOf(-999999));
			} else {
				ds_billTypeInfo.retrieve(" billtype=" + billType);
			}
			int flowid = ds_billTypeInfo.getInt(0, "flowid");
			// The flow id from the bill type configuration is mapped to its flow template id,
			// which the new work record needs.
			int templateid = FlowUtil.getTemplateIDOfFlow(con, flowid);

			// 1 如果已经有工作流了，就不再执行
			int workid = ds.getInt(0, "workid");
			// Bills that already have a positive workid are left untouched and reported as needing
			// no repair.
			if (workid > 0) {
				throw new Exception("\u6307\u5b9a\u7684 id=" + id + "\u7684\u5355\u636e\u5df2\u7ecf\u6709\u5bf9\u5e94\u7684\u5de5\u4f5c\u6d41\u8bb0\u5f55\uff0c\u4e0d\u9700\u8981\u4fee\u590d ");
			}

			// 以下部分是为工作流创建的部分。

			// 2 准备数据
			String s = MyFlowManage.Edit(this.request(), con,
					ds.getInt(0, "userid"), "0", flowid + "", templateid + "",
					"", ds.getString(0, "billno"), "",
					"", id, "0", FF.Get_yyyyMMdd_Date(ds
							.getValue(0, "billdate")), "", "", "", 0);

			ZDataParser zdp = new ZDataParser(s);
			// The new work id is read from the returned data, falling back to 0 when the id field
			// is absent.
			workid = zdp.get("id", 0);

			ret = "<ok>true</ok><workid>" + workid + "</workid>";

		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;

	}

};
