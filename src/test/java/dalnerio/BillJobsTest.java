/*
 * Tests the bill module through the started program. It uses RemoteScripting calls, ZRPC calls
 * through `zrpc.jsp`, request beans, and RemoteCaller calls made with the program's own RPC
 * client, then checks the tables directly. `billWithItsTable` runs once before the tests. It makes
 * a bill class and the bill 报销单 with table `bx_bill`, saves and opens its two-sheet form, and sets
 * the number prefix BX. It also fills `classId`, `billId` and `template`, which every test and
 * helper reads. The helpers `form`, `flowRow`, `nextNo`, `save`, `list` and `upload` build the
 * requests the tests repeat, all for billtype -999999.
 */
package dalnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import sollevex.RPCParameter;

/** Bills: classes, bill definitions and types, bills, numbers, lists, flow, attachments, deletion (dalnerio.bill). */
public class BillJobsTest extends OfficeJobs {

	/**
	 * `BM` edits bill definitions and `DM` acts on one bill's data; both are reached as
	 * RemoteScripting servlets.
	 */
	static final String BM = "dalnerio.bill.rpc.BillManage", DM = "dalnerio.bill.rpc.BillDataManage";
	/**
	 * `ENGINE` and `FLOW` are reached as ZRPC classes through `zrpc.jsp`.
	 */
	static final String ENGINE = "dalnerio.bill.rpc.BillEngine", FLOW = "dalnerio.bill.engine.BillFlowEngine";
	/**
	 * An empty query object, Base64-encoded as `getBillDataList` takes it: "{}" becomes "e30=".
	 */
	static final String Q = java.util.Base64.getEncoder().encodeToString("{}".getBytes());
	/**
	 * Filled once by `billWithItsTable` before any test runs.
	 */
	static String classId, billId, template;

	/** A bill class with the bill 报销单 (table bx_bill): its template, form and table are made. */
	@BeforeClass
	public static void billWithItsTable() throws Exception {
		// Parent 0; the new class's id is read from the reply.
		classId = tag(admin.call("dalnerio.bill.rpc.BillTypeManage", "AddSubGroup", "0", "财务单据"), "id");
		assertEquals("<ok>true</ok>", admin.call(BM, "New", classId, "报销单"));
		// `New` answers only ok, so the bill's id is looked up by its name.
		billId = sql("select id from oa_bill where name='报销单'");
		assertTrue(admin.call(BM, "Edit", "{id:'" + billId + "',name:'报销单',tablename:'bx_bill',viewpublic:'1'}").startsWith("<ok>true</ok>"));
		assertEquals("<ok>true</ok>", admin.call(BM, "CreateTable", billId));
		// Read after `CreateTable`, which the template id is taken after.
		template = sql("select template_id from oa_bill where id=" + billId);
		// the form designer saves the form's sheets; opening the form makes the bill's table
		RPCParameter p = form();
		// The sheet guids s-1 and s-2 are used later, when s-2 is hidden.
		p.put("ui", "<workbook><worksheet guid=\"s-1\" name=\"报销明细\"/><worksheet guid=\"s-2\" name=\"审批意见\"/></workbook>");
		for (String k : new String[] { "bind", "brick", "cellclick", "editstyle" })
			p.put(k, "");
		assertTrue(AppServer.rpc("dalnerio.flow.sollevex.LoadFlowFormConfig", "Save", p).Success);
		p = form();
		p.put("action", "new");
		assertTrue(AppServer.rpc("dalnerio.flow.sollevex.LoadFlowFormConfig", "LoadConfig", p).Success);
		admin.bean("dalnerio.bill.jstl.BillConfigInfo", "id", billId);
		// This sets prefix BX on the bill's flow row, and `nextNo` then yields numbers starting
		// with BX.
		assertEquals("<ok>true</ok>", admin.call(BM, "setBillNoPrefixForBillType", flowRow(), "BX"));
	}

	/**
	 * A fresh parameter object on each call, because `Save` and `LoadConfig` add different keys to
	 * it.
	 */
	static RPCParameter form() {
		RPCParameter p = new RPCParameter();
		p.put("ttype", "form");
		p.put("templateid", template);
		return p;
	}

	/**
	 * Several `BillManage` methods take this `oa_bill_flow` row id, not `billId`.
	 */
	static String flowRow() {
		return sql("select id from oa_bill_flow where billid=" + billId + " and billtype=-999999");
	}

	/**
	 * Made with RemoteCaller through the program's own RPC client, with no session cookie.
	 */
	static String nextNo() throws Exception {
		RPCParameter p = new RPCParameter();
		p.put("tablename", "bx_bill");
		p.put("tableid", billId);
		p.put("billtype", -999999);
		return AppServer.rpc("dalnerio.bill.engine.BillNoFactory", "nextBillNo", p).get("nextbillno", "");
	}

	/**
	 * `id` chooses the row. A first save with a new guid creates it, and a later save with the
	 * same id and only a summary updates it. `values` must begin with a comma, and the reply is
	 * trimmed before comparison.
	 */
	static String save(AppServer.Client who, String id, String values) throws Exception {
		return who.zrpc(ENGINE, "mobileSave", "{dsn:'',templateid:'" + template + "',tablename:'bx_bill',rowdata:{id:'" + id + "'" + values + "}}").trim();
	}

	/**
	 * Lists the first 50 rows. `more` is appended after the query and must begin with a comma, for
	 * example ",key:'办公'".
	 */
	static String list(String more) throws Exception {
		return admin.zrpc(FLOW, "getBillDataList", "{id:" + billId + ",billtype:'',limit:50,start:0,jsonQueryString:'" + Q + "'" + more + "}");
	}

	@Test
	public void classesAndTheSettingsOfABillType() throws Exception {
		String m = "dalnerio.bill.rpc.BillTypeManage";
		// The class name was already used by `billWithItsTable`.
		assertEquals("<ok>false</ok><error>该名称已经存在</error>", admin.call(m, "AddSubGroup", "0", "财务单据"));
		String other = tag(admin.call(m, "AddSubGroup", "0", "行政单据"), "id");
		// A class that holds a bill definition cannot be deleted, while the empty one on the next
		// line can.
		assertEquals("<ok>false</ok><error>该分类下已经存在单据定义，不允许删除.</error>", admin.call(m, "Delete", classId));
		assertEquals("<ok>true</ok>", admin.call(m, "Delete", other));
		assertEquals("<ok>false</ok><error>该单据已经存在。</error>", admin.call(BM, "New", classId, "报销单"));
		assertEquals("<ok>false</ok><error>表的名称必须是小写。</error>", admin.call(BM, "Edit", "{id:'" + billId + "',name:'报销单',tablename:'BX'}"));
		assertEquals("/财务单据", field(admin.bean("dalnerio.bill.jstl.BillTypeClassInfo", "id", classId), "groupPath"));
		assertTrue(field(admin.bean("dalnerio.bill.jstl.BillTypeBillsList", "id", classId), "dataScript").contains("\"报销单\""));

		String row = flowRow(), b = "billid", t = "billtype";
		assertEquals("<ok>true</ok>", admin.call(BM, "setColumnListForBillType", billId, "-999999", "billno summary"));
		assertEquals("billno summary", field(admin.bean("dalnerio.bill.jstl.BillColumnList", b, billId, t, "-999999"), "columnlist"));
		assertEquals("<ok>true</ok>", admin.call(BM, "setDblClickActionForBillType", billId, "-999999", "edit"));
		assertEquals("edit", field(admin.bean("dalnerio.bill.jstl.BillDblClickAction", b, billId), "action"));
		assertEquals("<ok>true</ok>", admin.call(BM, "setIframeUrlForBillType", billId, "-999999", "report.jsp", "300"));
		assertEquals("300", field(admin.bean("dalnerio.bill.jstl.BillIframeUrl", b, billId), "iframeHeight"));
		// No flow row exists for billtype 5, so the call fails.
		assertEquals("<ok>false</ok><error>已经被删除了</error>", admin.call(BM, "setIframeUrlForBillType", billId, "5", "x", "1"));
		assertTrue(field(admin.bean("dalnerio.bill.jstl.BillSearchDefine", "id", billId), "ColumnSelect").contains(">摘要</option>"));

		admin.call(BM, "newFunction", billId, "-999999", "打印", "printBill");
		admin.call(BM, "newFunction", billId, "-999999", "导出", "exportBill");
		String second = sql("select id from oa_bill_func where funcname='exportBill'");
		// "top" moves exportBill first, so `funcList` names 导出 before 打印. `(?s)` lets `.` span
		// newlines.
		assertEquals("<ok>true</ok>", admin.call(BM, "resetFunctionOrder", second, "top", billId, "-999999"));
		assertTrue(field(admin.bean("dalnerio.bill.jstl.BillFunctionList", b, billId), "funcList").matches("(?s)\\[\\{.*title=导出.*title=打印.*"));
		assertEquals("<ok>true</ok>", admin.call(BM, "AddOwner", billId, "0,1"));
		// Owners 0 and 1 are added, then user 1's row is removed, leaving 1.
		assertEquals("<ok>true</ok>", admin.call(BM, "RemoveOwner", billId, sql("select id from oa_bill_owner where user_id=1")));
		assertEquals("1", field(admin.bean("dalnerio.bill.jstl.BillOwner", "id", billId), "RowCount"));

		// Hides sheet s-2 (审批意见) and leaves s-1 visible.
		assertEquals("<ok>true</ok>", admin.call(BM, "setSheetVisibleForBillType", billId, "-999999", "s-2"));
		String sheets = field(admin.bean("dalnerio.bill.jstl.BillSheetVisible", b, billId), "list");
		assertTrue(sheets, sheets.contains("visible=true, name=报销明细") && sheets.contains("visible=false, name=审批意见"));
		assertEquals("<ok>true</ok>", admin.call(BM, "setToolbarButtonPropertyForBillType", billId, "-999999", "{print:{visible:false}}"));
		assertEquals("{print:{visible:false}}", field(admin.bean("dalnerio.bill.jstl.BillToolbarButtonVisible", b, billId), "config"));
		String edit = admin.bean("dalnerio.bill.jstl.BillEdit", "tableid", billId);
		assertEquals("bx_bill", field(edit, "tableName"));
		assertEquals("BX", field(edit, "billNoPrefix"));
		assertEquals("<ok>true</ok>", admin.call(BM, "createPrintFormatForBillType", row, "printformat_template_id"));
		// Creating the print format fills `printformat_template_id` on the flow row.
		assertTrue(!sql("select printformat_template_id from oa_bill_flow where id=" + row).equals(""));
	}

	@Test
	public void billsAreNumberedSavedListedMarkedAndDeleted() throws Exception {
		// Fixed guids serve as the rows' ids and their `gguid` values.
		String g1 = "11111111-aaaa-bbbb-cccc-000000000001", g2 = "22222222-aaaa-bbbb-cccc-000000000002";
		String no1 = nextNo();
		// BX, then two digits, then 0001, for example "BX250001".
		assertTrue(no1, no1.matches("BX\\d{2}0001"));
		assertEquals("{\"success\":true,\"message\":\"\"}", save(admin, g1, ",gguid:'" + g1 + "',billno:'" + no1 + "',billtype:'-999999',billdate:'"
				+ new java.text.SimpleDateFormat("yyyy.MM.dd").format(new java.util.Date()) + "',userid:'0',summary:'差旅费',obsolete_:'0'"));
		String no2 = nextNo();
		// The next number keeps the first four characters and counts up: BX25 plus 0002.
		assertEquals(no1.substring(0, 4) + "0002", no2);
		save(sa, g2, ",gguid:'" + g2 + "',billno:'" + no2 + "',billtype:'-999999',billdate:'2020.01.02',userid:'1',summary:'办公用品',obsolete_:'0'");
		save(admin, g1, ",summary:'差旅费（改）'");
		assertEquals("差旅费（改）", sql("select summary from bx_bill where id='" + g1 + "'"));

		String all = list(",key:''");
		assertTrue(all, all.contains(no1) && all.contains(no2));
		String found = list(",key:'办公'");
		assertTrue(found, found.contains("\"totalCount\":1") && found.contains(no2));
		assertEquals("<ok>true</ok>", admin.call(BM, "saveWhereDefine", billId, "1", "function searchWhereDefine(billType){ return ' userid=0 '; }"));
		String own = list(",key:''");
		assertTrue(own, own.contains(no1) && !own.contains(no2));
		admin.call(BM, "saveWhereDefine", billId, "0", "");
		assertTrue(admin.zrpc(FLOW, "getDataOfOneBill", "{dsn:'',columns:'billno,summary',table:'bx_bill',id:'" + g1 + "'}").contains("\"summary\":\"差旅费（改）\""));
		// An unknown id gives `success` false, not an error reply.
		assertTrue(admin.zrpc(FLOW, "getDataOfOneBill", "{dsn:'',columns:'billno',table:'bx_bill',id:'none'}").contains("\"success\":false"));
		String one = admin.call(DM, "getDataOfOneBill", "", template, "bx_bill", "billno,summary", g1, billId, "");
		assertTrue(one, one.startsWith("<ok>true</ok><id>" + g1 + "</id><datascript>"));

		assertTrue(admin.call(DM, "obsoleteOneBill", "", template, "bx_bill", g2).startsWith("<ok>true</ok>"));
		assertTrue(admin.call(DM, "verifyOneBill", "", template, "bx_bill", g1).startsWith("<ok>true</ok>"));
		assertEquals("1", sql("select obsolete_ from bx_bill where id='" + g2 + "'"));
		// Verifying records the verifier's id; admin's is 0.
		assertEquals("0", sql("select verifyuserid from bx_bill where id='" + g1 + "'"));
		assertEquals("<ok>false</ok><error>单据已经不存在 </error>", admin.call(DM, "verifyOneBill", "", template, "bx_bill", "none"));

		// deletion: the bill is exported into the deleter's files, removed and logged
		assertEquals("<ok>true</ok><id>" + g2 + "</id>", admin.call(DM, "deleteOneBill", "", template, "bx_bill", g2, "[]"));
		// Deletion finishes in a background task, so the deleted-bill log row is polled for, with
		// a limit of 30.
		waitFor("the deletion task", () -> sql("select count(*) from oa_billdeleted where billid='" + g2 + "'").equals("1"), 30);
		assertEquals("0", sql("select count(*) from bx_bill where id='" + g2 + "'"));
		assertEquals(no2, sql("select billno from oa_billdeleted where billid='" + g2 + "'"));
		assertEquals("<ok>false</ok><error>无法检索出指定的 id=none的数据</error>", admin.call(DM, "deleteOneBill", "", template, "bx_bill", "none", "[]"));
	}

	@Test
	public void attachmentsAreUploadedDownloadedRenamedAndDeleted() throws Exception {
		String g = "33333333-aaaa-bbbb-cccc-000000000003";
		save(admin, g, ",gguid:'" + g + "',billno:'BX990001',billtype:'-999999',billdate:'2020.05.06',userid:'0',summary:'附件'");
		assertTrue(upload(g, "发票.txt", "发票内容").contains("<ok>true</ok><id>" + g + "</id><uploadFileCount>1</uploadFileCount>"));
		// The id names no saved bill, so the upload is refused.
		assertTrue(upload("none", "x.txt", "x").contains("<error>请先保存单据，再上传附件</error>"));
		String atts = admin.zrpc(ENGINE, "getAttachmentList", "{id:'" + g + "'}");
		assertTrue(atts, atts.contains("\"attachmentCount\":1") && atts.contains("\"name\":\"发票.txt\""));
		String id = sql("select id from oa_bill_attachment where bill_guid='" + g + "'");
		assertEquals("发票内容", admin.get("servlet/dalnerio.bill.rpc.DownloadBillAttachment?action=download&id=" + id));
		assertTrue(admin.zrpc(ENGINE, "attachmentRename", "{id:'" + id + "',name:'发票2.txt'}").contains("\"success\":true"));
		// After the rename the same id still downloads the same content, here without
		// `action=download`.
		assertEquals("发票内容", admin.get("servlet/dalnerio.bill.rpc.DownloadBillAttachment?id=" + id));
		// Only the uploader may delete an attachment; sa did not upload this one.
		assertTrue(sa.zrpc(ENGINE, "DeleteAttachment", "{id:'" + id + "'}").contains("不是您上传的附件不允许删除。"));
		assertTrue(admin.zrpc(ENGINE, "DeleteAttachment", "{id:'" + id + "'}").contains("\"success\":true"));
		assertTrue(admin.zrpc(ENGINE, "getAttachmentList", "{id:'" + g + "'}").contains("\"attachmentCount\":0"));
	}

	/**
	 * Builds the multipart body by hand, with parts id, tablename and file f. The boundary holds
	 * `System.nanoTime()`, so it differs from call to call. Each part starts with "--" plus the
	 * boundary, and the body ends with "--" plus the boundary plus "--". It is sent with admin's
	 * HTTP client, so admin's session cookie goes along.
	 */
	static String upload(String billGuid, String name, String content) throws Exception {
		String b = "----office" + System.nanoTime();
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n" + billGuid + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"tablename\"\r\n\r\nbx_bill\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + name + "\"\r\nContent-Type: text/plain\r\n\r\n" + content
				+ "\r\n--" + b + "--\r\n";
		return admin.http.send(HttpRequest.newBuilder(URI.create(AppServer.start() + "servlet/dalnerio.bill.rpc.UploadBillAttaichment"))
				.header("Content-Type", "multipart/form-data; boundary=" + b)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	@Test
	public void aBillTypeGetsItsFlowAndABillItsWork() throws Exception {
		assertEquals("<ok>true</ok>", admin.call(BM, "createFlowForBillType", flowRow()));
		String flow = sql("select flowid from oa_bill_flow where id=" + flowRow());
		// The created flow has exactly two nodes.
		assertEquals("2", sql("select count(*) from oa_flow_node where flowid=" + flow));
		assertEquals(flow, field(admin.bean("dalnerio.bill.jstl.BillEdit", "tableid", billId), "flowid"));
		String g = "44444444-aaaa-bbbb-cccc-000000000004";
		save(admin, g, ",gguid:'" + g + "',billno:'BX990002',billtype:'-999999',billdate:'2020.05.07',userid:'0',summary:'走流程'");
		// The first check makes the bill's work and links it to the bill's row; the second call
		// reports that nothing needs repair.
		String work = tag(admin.call(DM, "checkWorkIdForBIll", billId, g), "workid");
		assertEquals(work, sql("select workid from bx_bill where id='" + g + "'"));
		assertEquals(g, sql("select guid from oa_mywork where id=" + work));
		assertTrue(admin.call(DM, "checkWorkIdForBIll", billId, g).contains("不需要修复"));
		String node = sql("select nodeguid from oa_mywork_process where workid=" + work);
		// Filtering by the work's current node lists this one bill.
		String mine = list(",key:'',nodeGuid:'" + node + "'");
		assertTrue(mine, mine.contains("\"totalCount\":1") && mine.contains("BX990002"));
		assertEquals("<ok>true</ok>", admin.call(BM, "removeFlowForBillType", flowRow()));
		// Row id 0 has no flow row.
		assertEquals("<ok>false</ok><error>单据类型已经不存在.</error>", admin.call(BM, "removeFlowForBillType", "0"));
	}
}
