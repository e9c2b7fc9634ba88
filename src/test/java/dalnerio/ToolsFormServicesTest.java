/*
 * Covers the form designer's RPC services and servlets against a single saved template and its
 * table. The setup writes a db.xml and a client script into the template folder, saves the
 * template through renrevia.SaveTemplate, and only then inserts four bills and an app_db row that
 * links the stored template id to the table. The tests then read the generated files and
 * configuration and work through bill find, verify and delete. They also cover trees, drop-down
 * lists, attachments, page setup, and the batch and command services. Most calls go through
 * ToolsCalls.rpc with the sa session. The admin session is used only where a second user is
 * needed.
 */
package dalnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

/** The form designer's services through /RPCRouter (renrevia.*) and its servlets. */
public class ToolsFormServicesTest {

	/**
	 * Two sessions: sa does the work, and admin shows that only the verifier may undo a
	 * verification.
	 */
	static AppServer.Client sa, admin;
	/**
	 * The template id and its table name, reused in file paths, SQL and RPC parameters.
	 */
	static final String T = "9201", TABLE = "zz_t9201";

	/**
	 * The template files are written before save, because save reads db.xml and script.js to
	 * produce the h5-* files.
	 */
	@BeforeClass
	public static void template() throws Exception {
		AppServer.start();
		sa = new AppServer.Client();
		sa.login("sa", "admin");
		admin = new AppServer.Client();
		admin.login("admin", "admin");
		// The template folder for this template id of type "form", created here if it does not
		// exist.
		String path = LoadFlowFormConfig.getTemplatePath(1, T, "form");
		new File(path).mkdirs();
		Files.write(new File(path, "db.xml").toPath(), ("<workbook><datasource name='" + TABLE
				+ "' comment='单据' type='table' connection='' primarykey='id' autoretrieve='true'><table>"
				+ "<column name='id' type='varchar(50)'/><column name='gguid' type='varchar(50)'/>"
				+ "<column name='billno' label='单号' type='varchar(50)'/><column name='billdate' type='varchar(20)'/>"
				+ "<column name='amount' label='金额' type='numeric(18,2)'/><column name='verifierid' type='int'/>"
				+ "<column name='verifiername' type='varchar(50)'/><column name='verifieddate' type='datetime'/>"
				+ "<column name='deleteflag' type='int'/><computer name='twice' expression='if(amount>0, amount*2, 0)'/>"
				+ "</table></datasource><datasource name='q_users' type='sql' connection='' sql='select id, name from news_user'/>"
				+ "</workbook>").getBytes("UTF-8"));
		Files.write(new File(path, "script.js").toPath(), "function hello(){ return 'hi'; }".getBytes("UTF-8"));
		// The template is saved with an empty sheet list, which is enough to generate its database
		// and script files.
		JSONObject r = ToolsCalls.rpc(sa, "renrevia.SaveTemplate", "save", "{id:'" + T + "',template:{ui:'{sheets:[]}'}}");
		assertTrue(r.toString(), r.getBoolean("success", false));
		// Four bills with amounts 10.5, 20, 30 and 40 and deleteflag 0. b1 to b4 are later found,
		// verified and deleted.
		ToolsCalls.sql("insert into " + TABLE + "(id,gguid,billno,billdate,amount,deleteflag) values(?,?,?,?,?,0)",
				new Object[] { "b1", "b1", "XS001", "2025.01.02", 10.5 }, new Object[] { "b2", "b2", "XS002", "2025.01.03", 20 },
				new Object[] { "b3", "b3", "XS003", "2025.01.04", 30 }, new Object[] { "b4", "b4", "XS004", "2025.01.05", 40 });
		// The template id is stored with a leading minus, the same form the data-store tests use
		// for app_db.
		ToolsCalls.sql("insert into app_db(id,templateid,name,dbpool) values(?,?,?,'')", new Object[] { "t9201", "-" + T, TABLE });
	}

	@Test
	public void savedTemplateGivesItsTablesConfigDataScriptsAndSources() throws Exception {
		String path = LoadFlowFormConfig.getTemplatePath(1, T, "form");
		// The generated description lists the table first, then the sql datasource typed as
		// "query", then oa_mywork.
		JSONArray db = new JSONArray(FF.ReadFile(path + "/h5-db.json"));
		assertEquals(TABLE, db.getJSONObject(0).getString("name"));
		assertEquals("query", db.getJSONObject(1).getString("type"));
		assertEquals("oa_mywork", db.getJSONObject(2).getString("name")); // every template carries its work
		// The designer's if(...) expression is rewritten as iif(...) in the generated file.
		assertEquals("iif(amount>0, amount*2, 0)", db.getJSONObject(0).getJSONArray("computer").getJSONObject(0).getString("expression"));
		assertTrue(new File(path, "h5-template.json").exists() && new File(path, "h5-script.js").exists());

		// A "new" action as sa gives edit rights and sa's display name.
		JSONObject conf = ToolsCalls.rpc(sa, "renrevia.RenreVia", "getTemplateConfig", "{id:'" + T + "',action:'new'}");
		assertEquals("edit", conf.getString("rightAction"));
		assertEquals("管理员", conf.getString("currentUserShowName"));
		assertTrue(conf.getJSONObject("dbRight").getJSONObject(TABLE).getJSONObject("amount").getBoolean("visible"));

		// Reads the bill with gguid b2 and looks up the amount column's key through name2column.
		// The value 20 is shown as "20.00" because of the column's scale of 2.
		JSONObject view = ToolsCalls.rpc(sa, "renrevia.RenreVia", "getTableData", "{action:'view',gguid:'b2',dsconfig:{name:'" + TABLE + "'}}");
		String amount = view.getJSONObject("name2column").getString("amount");
		assertEquals("20.00", view.getJSONArray("value").getJSONObject(0).getString(amount));
		JSONObject fresh = ToolsCalls.rpc(sa, "renrevia.RenreVia", "getTableData", "{action:'new',dsconfig:{name:'" + TABLE + "'}}");
		// For a new bill, the first column is filled with a fresh 36-character key.
		assertEquals(36, fresh.getJSONArray("value").getJSONObject(0).getString("c0").length());

		// saveScript with side 'server' stores a separate server script.
		assertTrue(ToolsCalls.rpc(sa, "renrevia.SaveTemplate", "saveScript", "{id:'" + T + "',side:'server',script:'function f(){}'}").getBoolean("success", false));
		assertEquals("function f(){}", sa.get("templateScript?type=design&id=" + T + "&side=server"));
		// Without a side, the client script written during setup is returned, not the server one.
		assertEquals("function hello(){ return 'hi'; }", sa.get("templateScript?type=design&id=" + T));
		// A template id that climbs out of the template folder is refused.
		assertEquals("模板编号不合法：../x", ToolsCalls.rpc(sa, "renrevia.SaveTemplate", "saveScript", "{id:'../x',script:'x'}").getString("message"));
		assertTrue(sa.get("templateSource?type=design&id=" + T).startsWith(" window.$TemplateConfig = {\"success\":true"));

		// Registers the table as a bill module. Its id is read back as the largest oa_bill id.
		ToolsCalls.sql("insert into oa_bill(name,tablename,template_id) values(?,?,?)", new Object[] { "单据", TABLE, 9201 });
		String bill = ToolsCalls.value("select max(id) from oa_bill");
		// Two flow rows with different bill types and prefixes, so the module config must choose
		// the one for the requested type.
		ToolsCalls.sql("insert into oa_bill_flow(billid,billtype,billnoprefix,flowid) values(?,?,?,0)",
				new Object[] { Integer.valueOf(bill), -999999, "XS" }, new Object[] { Integer.valueOf(bill), 2, "TH" });
		String mc = sa.get("moduleConfig?type=bill&id=" + bill + "&billtype=2");
		// The servlet answers with a JavaScript assignment. The JSON sits between the first '{'
		// and the final ';'.
		JSONObject module = new JSONObject(mc.substring(mc.indexOf('{'), mc.lastIndexOf(';')));
		// Bill type 2 picks the TH prefix, not XS.
		assertEquals("TH", module.getString("billNoPrefix"));
		// An id carrying SQL text gives an empty module config.
		assertEquals(" window.$moduleConfig = {};", sa.get("moduleConfig?type=bill&id=1%20or%201=1"));
		assertTrue(sa.get("templateSource?type=bill&id=" + bill).startsWith(" window.$TemplateConfig = {\"success\":true"));
		File global = new File(dalnerio.mail.jstl.System_BaseInfo.AppRoot + "/renreVia/globalscript/money.js");
		global.getParentFile().mkdirs();
		Files.write(global.toPath(), "function yuan(v){return v+'元';}".getBytes("UTF-8"));
		// The cache must be refreshed, otherwise the new global script file would not be served.
		ToolsCalls.rpc(sa, "renrevia.Bill", "refreshScriptCache", "{}");
		// Each global script is prefixed by a newline, a comment line with its file name and a
		// blank line.
		assertTrue(sa.get("globalScript").startsWith("\n//money.js\n\nfunction yuan(v){return v+'元';}\n"));
		assertTrue(sa.bean("renrevia.bean.TemplateScript").contains("<td>globalScript</td>"));
		assertTrue(ToolsCalls.rpc(sa, "renrevia.RenreVia", "getDBPool", "{}").getJSONArray("pool").toString().contains("{\"dsn\":\"default\",\"name\":\"本数据库\"}"));
		assertTrue(ToolsCalls.rpc(sa, "renrevia.Authorize", "getURLAuthorizeConfig", "{authorizationURL:'x'}").getBoolean("commision", false));
	}

	@Test
	public void billsAreFoundVerifiedAndDeleted() throws Exception {
		// The key '002' is only part of the bill number, yet it finds XS002, which is b2.
		assertEquals("b2", ToolsCalls.rpc(sa, "renrevia.Bill", "findBill", "{templateid:'" + T + "',table:'" + TABLE + "',key:'002'}").getString("id"));
		assertEquals("查无此单", ToolsCalls.rpc(sa, "renrevia.Bill", "findBill", "{templateid:'" + T + "',table:'" + TABLE + "',key:'X9'}").getString("message"));

		String verify = "{templateid:'" + T + "',table:'" + TABLE + "',gguid:'b1'}";
		// Verification stores sa's user id, 1, in verifierid.
		assertTrue(ToolsCalls.rpc(sa, "renrevia.Bill", "verifyBill", verify).getBoolean("success", false));
		assertEquals("1", ToolsCalls.value("select verifierid from " + TABLE + " where id='b1'"));
		// The second call on a verified bill would undo it, and the admin user is refused because
		// it did not verify the bill.
		assertEquals("必须由审核人来取消审核", ToolsCalls.rpc(admin, "renrevia.Bill", "verifyBill", verify).getString("message"));
		// sa calls verifyBill again on the now-verified bill, which clears the verification, and
		// the verifier name becomes empty.
		assertTrue(ToolsCalls.rpc(sa, "renrevia.Bill", "verifyBill", verify).getBoolean("success", false));
		assertEquals("", ToolsCalls.value("select verifiername from " + TABLE + " where id='b1'"));
		assertEquals("数据可能已被删除。", ToolsCalls.rpc(sa, "renrevia.Bill", "verifyBill", verify.replace("b1", "none")).getString("message"));
		// For a table that belongs to no cached template configuration, a configuration error
		// comes back.
		assertEquals("系统异常，无法获取模板的配置缓存信息", ToolsCalls.rpc(sa, "renrevia.Bill", "verifyBill", verify.replace(TABLE, "zz_none")).getString("message"));

		// a bill module whose edit template 9202 lists the table among its datasources
		ToolsCalls.sql("insert into app_template(id,nodetype,db) values(?,?,?)",
				new Object[] { "9202", "leaf", "[{name:'" + TABLE + "',type:'table',dbpool:''}]" });
		// Module m1 deletes rows for real, and m2 only marks them as deleted.
		ToolsCalls.sql("insert into app_bill(id,code,name,template_edit,simulatedelete) values(?,?,'单据',?,?)",
				new Object[] { "m1", "bill9201", "9202", "false" }, new Object[] { "m2", "bill9201s", "9202", "true" });
		String del = "{table:'" + TABLE + "',authorizationTemplate:'x',";
		// Marks b4 as verified so that the next delete is refused.
		ToolsCalls.sql("update " + TABLE + " set verifierid=? where id=?", new Object[] { 1, "b4" });
		assertEquals("已审核，禁止删除", ToolsCalls.rpc(sa, "renrevia.Bill", "deleteBill", del + "id:'m1',gguid:'b4'}").getString("message"));
		// The module can also be named by its code. Here b3 is removed for real.
		assertTrue(ToolsCalls.rpc(sa, "renrevia.Bill", "deleteBill", del + "id:'bill9201',gguid:'b3'}").getBoolean("success", false));
		assertTrue(ToolsCalls.rpc(sa, "renrevia.Bill", "deleteBill", del + "id:'m2',gguid:'b2'}").getBoolean("success", false));
		// Polls for up to 50 × 100 ms, about five seconds, until b3 is gone, because the removal
		// is not seen at once.
		for (int i = 0; i < 50 && !ToolsCalls.value("select count(*) from " + TABLE + " where id='b3'").equals("0"); i++)
			Thread.sleep(100);
		assertEquals("0", ToolsCalls.value("select count(*) from " + TABLE + " where id='b3'"));
		// Deleting through m2 only sets deleteflag to 1, so b2 stays in the table.
		assertEquals("1", ToolsCalls.value("select deleteflag from " + TABLE + " where id='b2'"));
		assertTrue(ToolsCalls.rpc(sa, "renrevia.Bill", "deleteBill", del + "id:'nobill',gguid:'b1'}").getString("message").startsWith("非法的模块参数"));
		// A delete without authorizationTemplate is refused.
		assertEquals("authorizationTemplate不合法，非法访问", ToolsCalls.rpc(sa, "renrevia.Bill", "deleteBill", "{table:'" + TABLE + "',id:'m1',gguid:'b1'}").getString("message"));
		// For this bill type, the new number is six digits with no prefix.
		assertTrue(ToolsCalls.rpc(sa, "renrevia.Bill", "newBillNo", "{tableName:'" + TABLE + "',billType:-999999,id:'0'}").getString("billno").matches("\\d{6}"));
	}

	@Test
	public void treesDropDownListsAttachmentsAndPageSetup() throws Exception {
		// One tree of each kind: sql, static and formula. The columns that do not apply to a kind
		// are null.
		ToolsCalls.sql("insert into app_treedefine(id,name,nodetype,type,dsn,sqldefine,statictree,formula) values(?,?,'leaf',?,'',?,?,?)",
				new Object[] { "tr1", "用户树", "sql", "select id, name from news_user order by id", null, null },
				new Object[] { "tr2", "静态树", "static", null, "[{id:1,text:'A'},{id:2,pid:1,text:'B'}]", null },
				new Object[] { "tr3", "公式树", "formula", null, null, "=today()" });
		JSONArray names = ToolsCalls.rpc(sa, "renrevia.TREE", "getAllTreeNameList", "{}").getJSONArray("trees");
		assertTrue(names.toString(), names.toArrayList().containsAll(java.util.Arrays.asList("用户树", "静态树", "公式树")));
		// The sql tree applies the filter, and its first node is sa.
		assertEquals("sa", ToolsCalls.rpc(sa, "renrevia.TREE", "getTREENodes", "{name:'用户树',filter:'id>0'}").getJSONArray("treeNodes").getJSONObject(0).getString("name"));
		assertEquals("B", ToolsCalls.rpc(sa, "renrevia.TREE", "getTREENodes", "{name:'静态树'}").getJSONArray("treeNodes").getJSONObject(1).getString("text"));
		// A formula tree returns its formula text rather than nodes.
		assertEquals("=today()", ToolsCalls.rpc(sa, "renrevia.TREE", "getTREENodes", "{name:'公式树'}").getString("formula"));
		assertEquals("树【无】不存在", ToolsCalls.rpc(sa, "renrevia.TREE", "getTREENodes", "{name:'无'}").getString("message"));

		// A drop-down list is an XML file whose file name is the list's name.
		File ddlb = new File(LoadFlowFormConfig.getFlowFormRoot() + "/editstyle/ddlb/性别.xml");
		ddlb.getParentFile().mkdirs();
		Files.write(ddlb.toPath(), "<ddlb><item data='1' show='男'/><item data='2' show='女'/></ddlb>".getBytes("UTF-8"));
		assertTrue(ToolsCalls.rpc(sa, "renrevia.DDLB", "getAllDDLBNameList", "{}").getJSONArray("ddlbs").toArrayList().contains("性别"));
		JSONObject dd = ToolsCalls.rpc(sa, "renrevia.DDLB", "getDDLBList", "{name:'性别'}").getJSONObject("dropDownData");
		// The shown texts are returned in file order.
		assertEquals("[\"男\",\"女\"]", dd.getJSONArray("showText").toString());
		// A name that climbs out of the folder gets a not-found message that ends with a space.
		assertEquals("../x不存在 ", ToolsCalls.rpc(sa, "renrevia.DDLB", "getDDLBEditURL", "{name:'../x'}").getString("message"));

		// The photo has fileindex 1 and the contract has 2, so the photo is listed first. The
		// photo's user id is 0, and the contract's user id is 1, which belongs to sa.
		ToolsCalls.sql("insert into oa_bill_attachment(guid,bill_guid,tablename,name,filetype,userid,fileindex) values(?,'g9','zz_a',?,?,?,?)",
				new Object[] { "a1", "合同.pdf", ".pdf", 1, 2 }, new Object[] { "a2", "照片.jpg", "", 0, 1 });
		JSONArray list = ToolsCalls.rpc(sa, "renrevia.AttachmentManage", "getAttachmentList", "{tableName:'zz_a',dataID:'g9'}").getJSONArray("data");
		assertEquals("照片.jpg", list.getJSONObject(0).getString("filename"));
		// An empty file type gives the extension "." alone.
		assertEquals(".", list.getJSONObject(0).getString("fileextname"));
		String first = list.getJSONObject(0).getString("id"), second = list.getJSONObject(1).getString("id");
		// Passing the ids in reverse order moves the contract to the front.
		ToolsCalls.rpc(sa, "renrevia.AttachmentManage", "rebuildOrder", "{ids:['" + second + "','" + first + "']}");
		assertEquals("合同.pdf", ToolsCalls.rpc(sa, "renrevia.AttachmentManage", "getAttachmentList", "{tableName:'zz_a',dataID:'g9'}").getJSONArray("data").getJSONObject(0).getString("name"));
		// first is the photo, uploaded by user 0, so sa may not delete it.
		assertEquals("仅允许删除自已上传的附件", ToolsCalls.rpc(sa, "renrevia.AttachmentManage", "deleteUploadedFile", "{id:'" + first + "'}").getString("message"));
		assertTrue(ToolsCalls.rpc(sa, "renrevia.AttachmentManage", "deleteUploadedFile", "{id:'" + second + "'}").getBoolean("success", false));
		// Deleting the same id again reports that the attachment is gone.
		assertEquals("附件已不存在", ToolsCalls.rpc(sa, "renrevia.AttachmentManage", "deleteUploadedFile", "{id:'" + second + "'}").getString("message"));

		// The template config supplies the encrypted templateId and newQueryId that page setup
		// expects.
		JSONObject conf = ToolsCalls.rpc(sa, "renrevia.RenreVia", "getTemplateConfig", "{id:'" + T + "'}");
		String ids = "templateid:'" + conf.getString("templateId") + "',newQueryId:'" + conf.getString("newQueryId") + "'";
		// Print settings are stored for each sheetguid. s1 and s2 do not overwrite each other.
		ToolsCalls.rpc(sa, "renrevia.PageSetup", "savePrintConfig", "{" + ids + ",sheetguid:'s1',config:'{paper:\"A4\",printerDeviceName:\"HP\"}'}");
		ToolsCalls.rpc(sa, "renrevia.PageSetup", "savePrintConfig", "{" + ids + ",sheetguid:'s2',config:'{paper:\"B5\"}'}");
		// The stored config comes back as normalized JSON with quoted keys.
		assertEquals("{\"paper\":\"A4\",\"printerDeviceName\":\"HP\"}", ToolsCalls.rpc(sa, "renrevia.PageSetup", "loadPrintConfig", "{" + ids + ",sheetguid:'s1'}").getString("config"));
		// The plain template id also finds it, and a missing printerDeviceName is filled in as an
		// empty string.
		assertEquals("{\"paper\":\"B5\",\"printerDeviceName\":\"\"}", ToolsCalls.rpc(sa, "renrevia.PageSetup", "loadPrintConfig", "{templateId:'" + T + "',sheetguid:'s2'}").getString("config"));
		// a sheet without a saved setup: the empty text is an empty setup (see stubs/org/json/JSONObject)
		assertEquals("{\"printerDeviceName\":\"\"}", ToolsCalls.rpc(sa, "renrevia.PageSetup", "loadPrintConfig", "{templateId:'" + T + "',sheetguid:'none'}").getString("config"));
	}

	@Test
	public void batchesRunInOneTransactionAndCommandsKeepToTheirBill() throws Exception {
		ToolsCalls.sql("insert into " + TABLE + "(id,gguid,billno,amount) values(?,?,?,?)", new Object[] { "c1", "c1", "XS101", 1 });
		// The SQL is grouped by pool name, '' for the default, into lists of statement groups.
		// Both updates run.
		String ok = "{authorizationTemplate:'x',sql:{'':[[\"update " + TABLE + " set amount=5 where id='c1'\",\"update " + TABLE + " set billno='XS9' where id='c1'\"]]}}";
		assertTrue(ToolsCalls.rpc(sa, "renrevia.ExecuteBatch", "execute", ok).getBoolean("success", false));
		String bad = "{authorizationTemplate:'x',sql:{'':[[\"update " + TABLE + " set amount=7 where id='c1'\",\"update zz_none set a=1\"]]}}";
		// The second statement fails on a missing table, so the first, which sets the amount to 7,
		// is rolled back as well.
		assertFalse(ToolsCalls.rpc(sa, "renrevia.ExecuteBatch", "execute", bad).getBoolean("success", true));
		assertEquals("5.00", ToolsCalls.value("select amount from " + TABLE + " where id='c1'"));

		// Command batches need the encrypted template id and the encrypted gguid of the bill being
		// saved.
		String ids = "{authorizationTemplate:'" + FF.EncryptString(T) + "',currentGUID:'" + FF.EncryptString("n1") + "',";
		// Values are SQL literals written as text, so strings carry their own quotes.
		String insert = ids + "sql:{'':[[{command:'insert',table:'" + TABLE + "',value:{id:\"'n1'\",gguid:\"'n1'\",amount:'3'}},"
				+ "{command:'insert',table:'" + TABLE + "',value:{id:\"'n2'\",gguid:\"'n1'\",amount:'4'}}]]}}";
		assertTrue(ToolsCalls.rpc(sa, "renrevia.ExecuteCommandBatch", "execute", insert).getBoolean("success", false));
		String change = ids + "sql:{'':[[{command:'update',table:'" + TABLE + "',primaryKey:{id:'n1'},value:{amount:'30',id:\"'x'\"},where:['1=1']},"
				+ "{command:'delete',table:'" + TABLE + "',primaryKey:{id:'n2'},where:['amount=4']}]]}}";
		assertTrue(ToolsCalls.rpc(sa, "renrevia.ExecuteCommandBatch", "execute", change).getBoolean("success", false));
		// After n2 is deleted, only n1 is left with gguid n1, so the sum is 30.00.
		assertEquals("30.00", ToolsCalls.value("select sum(amount) from " + TABLE + " where gguid='n1'"));
		// A row whose gguid differs from currentGUID is refused.
		String other = ids + "sql:{'':[[{command:'insert',table:'" + TABLE + "',value:{id:\"'n3'\",gguid:\"'c1'\"}}]]}}";
		assertEquals("gguid不正确或被非法篡改，禁止保存", ToolsCalls.rpc(sa, "renrevia.ExecuteCommandBatch", "execute", other).getString("message"));
		// An empty currentGUID fails the tamper check before any SQL runs.
		assertEquals("参数被非法篡改，操作被禁止。", ToolsCalls.rpc(sa, "renrevia.ExecuteCommandBatch", "execute", "{authorizationTemplate:'x',currentGUID:'',sql:{}}").getString("message"));
		// hello exists only in the client-side script, so the server-side function call does not
		// find it.
		assertEquals("hello在服务端脚本中不存在", ToolsCalls.rpc(sa, "renrevia.FunctionProxy", "execute", ids + "function:'hello'}").getString("message"));
	}
}
