/*
 * Starts the application server, creates three users, two groups and two flows through the
 * program's own RPC calls, then the tests read the resulting pages and reports. The expense flow
 * gets a form template bound to a database table; the leave flow is limited to one group. Four
 * works are created by zhao: two expenses sent to qian, one leave request sent to sun, and one
 * leave draft never sent. The second expense is then passed to the boss step and on to the end.
 * Every test relies on the ids this setup stores in static fields, and on those works being in
 * these states.
 */
package dalnerio;

import static dalnerio.AppServer.client;
import static dalnerio.AppServer.rpc;
import static dalnerio.AppServer.rpcLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import IM.server.Server;
import dalnerio.util.FF;
import jun.db.util.Escape;

/**
 * The workflow pages (request beans), the flow reports and statistics, the mobile page and the
 * form-side classes (GlobalFunction, CrossAnalysis, ImportDataFromExcel, WorkBookEvent, ZExcelTool)
 * on two flows defined and run through the program's own jobs.
 */
public class FlowUiJobsTest {

	/**
	 * A base-36 suffix for every user, group, flow and table name, so repeated runs against one
	 * database do not collide; for example a nanoTime ending in 56789012 gives the suffix for
	 * 56789012.
	 */
	static final String U = Long.toString(System.nanoTime() % 100000000L, 36);
	/**
	 * Class names passed to rpc, call and bean; J is a package prefix that is joined with a bean's
	 * simple name.
	 */
	static final String LFFC = "dalnerio.flow.sollevex.LoadFlowFormConfig", FM = "dalnerio.flow.jsprpc.FlowManage",
			J = "dalnerio.flow.jstl.";
	/**
	 * One name is used as the form's worksheet, the binding datasource and the database table that
	 * newTable creates.
	 */
	static final String TB = "t_fu" + U;
	/**
	 * Both dates use the yyyy.MM.dd form that the deferral, delegation and report parameters take;
	 * tomorrow is now plus 86400000 ms, one day.
	 */
	static final String TODAY = new SimpleDateFormat("yyyy.MM.dd").format(new Date()),
			TOMORROW = new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() + 86400000L));
	/**
	 * adm logs in during setup; the other three clients are made only after their users and works
	 * exist.
	 */
	static AppServer.Client adm = new AppServer.Client(), zhao, qian, sun;
	/**
	 * Ids filled once by the setup and read by every test: users, groups, both flows, the expense
	 * template, three works, and the pending process of the first work.
	 */
	static int zid, qid, sid, g1, g2, bx, qj, bxTpl, w1, w2, w3, p1;

	@BeforeClass
	public static void defineFlowsAndRunWorks() throws Exception {
		// The server must be started and its URL registered before any login or RPC call.
		Server.setHomeURL(AppServer.start());
		adm.login("admin", "admin");
		rpcLogin("admin");
		zid = user("zhao" + U, "赵一" + U);
		qid = user("qian" + U, "钱二" + U);
		sid = user("sun" + U, "孙三" + U);
		// Polls at most 100 times, 100 ms apart (10 s), until the last new user resolves by name;
		// a negative id means not cached yet.
		for (int i = 0; i < 100 && User.UserName2ID("sun" + U) < 0; i++)
			Thread.sleep(100); // the user cache is refreshed 2 seconds after a new user
		g1 = rpc(LFFC, "newGroup", "i:unit", "1", "name", "财务" + U, "code", "c1" + U, "unitCode", "c1" + U).get("groupid", 0);
		g2 = rpc(LFFC, "newGroup", "i:unit", "1", "name", "办公" + U, "code", "c2" + U, "unitCode", "c2" + U).get("groupid", 0);
		// zhao and qian join the first group and sun joins the second; later checks on list rights
		// and group reports depend on this.
		for (int[] ug : new int[][] { { zid, g1 }, { qid, g1 }, { sid, g2 } })
			assertTrue(rpc(LFFC, "addUserToGroup", "i:userid", "" + ug[0], "i:groupid", "" + ug[1]).Success);
		String T = "dalnerio.flow.jsprpc.FlowTypeManage";
		// Two flow type groups, each id read from the reply's id element; the expense flow goes
		// under the first and the leave flow under the second.
		String t1 = tag(adm.call(T, "AddSubGroup", "", "财务类" + U), "id"), t2 = tag(adm.call(T, "AddSubGroup", "", "行政类" + U), "id");
		assertEquals("<ok>true</ok>", adm.call(FM, "New", t1, "报销" + U));
		assertEquals("<ok>true</ok>", adm.call(FM, "New", t2, "请假" + U));
		// New replies only with ok, so each flow id is looked up by its suffixed, unique name.
		bx = Integer.parseInt(FF.GetStringFromSQL("select id from oa_flow where name='报销" + U + "'"));
		qj = Integer.parseInt(FF.GetStringFromSQL("select id from oa_flow where name='请假" + U + "'"));
		// Only the expense flow's template gets a form, bindings, a table and a script below.
		bxTpl = Integer.parseInt(FF.GetStringFromSQL("select template_id from oa_flow where id=" + bx));
		String t = "" + bxTpl;
		// the expense form: its sheet with labels and the bound cells, and a pivot sheet whose cells
		// carry the cross analysis bands as tags
		String band = "<cell row='%d' col='%d' tag='{\"band\":\"%s\",\"dsn\":\"" + TB + "\",\"column\":\"%s\",\"orderType\":\"asc\",\"aggregateType\":\"%s\"}'/>";
		// Row 0 column 1 of the bound sheet is tied to bxr and row 1 column 1 to je of the same
		// table.
		assertTrue(rpc(LFFC, "Save", "templateid", t, "ttype", "form", "ui", "<workbook>"
				+ "<worksheet name='" + TB + "' guid='tbx' rowcount='2' columncount='2' mode='use'><cell row='0' col='0' value='报销人'/>"
				+ "<cell row='1' col='0' value='金额'/><cell row='0' col='1' alias='bxr'/></worksheet>"
				+ "<worksheet name='透视' guid='tcross' rowcount='3' columncount='2' mode='use'><cell row='0' col='0' value='统计'/><cell row='1' col='0' value='人员'/>"
				+ String.format(band, 1, 1, "col", "fname", "") + String.format(band, 2, 0, "row", "uname", "")
				+ String.format(band, 2, 1, "data", "wid", "count") + "</worksheet></workbook>", "bind", "<workbook><worksheet guid='tbx'>"
				+ "<bind row='0' col='1' datasource='" + TB + "' dbcol='bxr'/><bind row='1' col='1' datasource='" + TB + "' dbcol='je'/></worksheet></workbook>").Success);
		// The table has to exist before its columns are added and it is made master; the columns
		// are a 50-char varchar and a decimal with 12 digits and scale 2.
		assertEquals("<ok>true</ok>", adm.call(FM, "newTable", "form", t, TB, "报销单", "default", "single", "1", "true"));
		assertEquals("<ok>true</ok>", adm.call(FM, "newColumn", "form", t, TB, "bxr", "报销人", "varchar", "50", "0"));
		assertEquals("<ok>true</ok>", adm.call(FM, "newColumn", "form", t, TB, "je", "金额", "decimal", "12", "2"));
		assertEquals("<ok>true</ok>", adm.call(FM, "setMasterTable", "form", t, TB));
		// The expense check step goes to the first group as a department; the leave check step
		// goes to sun as a single user.
		define(bx, "bx", "<r_0c_0>部门</r_0c_0><r_0c_1>" + g1 + "</r_0c_1>", "审核");
		define(qj, "qj", "<r_0c_0>人员</r_0c_0><r_0c_1>" + sid + "</r_0c_1>", "审批");
		// leave requests only for the office group
		assertEquals("<ok>true</ok>", adm.call(FM, "SetDepartment", "{\"id\":\"" + qj + "\",\"depart_" + g2 + "\":\"1\"}"));
		// Together with SetDepartment, this leaves the leave flow visible only to the second
		// group, which the first test checks for zhao and sun.
		assertEquals("<ok>true</ok>", adm.call(FM, "SetIsPublic", "" + qj, "0"));
		rpcLogin("zhao" + U); // opening the form for a new work creates its table
		assertTrue(rpc(LFFC, "LoadConfig", "action", "new", "templateid", t, "ttype", "form", "type", "flow", "i:flowid", "" + bx).Success);
		// w1 and w2 wait for qian at the check step, w3 waits for sun, and the last work stays a
		// draft because 0 skips commitFirstStep.
		w1 = work(bx, "出差报销" + U, qid);
		w2 = work(bx, "会议报销" + U, qid);
		w3 = work(qj, "年假申请" + U, sid);
		work(qj, "病假草稿" + U, 0);
		zhao = client("zhao" + U);
		qian = client("qian" + U);
		sun = client("sun" + U);
		String WP = "dalnerio.flow.jsprpc.WorkProcess";
		// Taken before any passing, while w1's only pending process is its check step.
		p1 = Integer.parseInt(process(w1));
		// The target is written as "node guid,user id"; qian sends w2 to the boss step for sun,
		// and sun then sends it to the end step, so w2 finishes.
		assertEquals("<ok>true</ok><tip></tip>", qian.call(WP, "PassToNext", process(w2), "bx-boss" + U + "," + sid, "同意"));
		assertEquals("<ok>true</ok><tip></tip>", sun.call(WP, "PassToNext", process(w2), "bx-end" + U + "," + zid, "批准"));
	}

	/** Start, apply (the drafter), a check step (its executor as given), an end. */
	static void define(int flow, String p, String executor, String step) throws Exception {
		// A GML graph: start, apply (executor row count 0), the check step with two needed days
		// and the given executor, then for the expense flow a boss step for sun (edges 3-4-5),
		// otherwise a direct edge 3-5. The edge 2-3 carries checked 1.
		String gml = "graph [ node [ id 1 label \"开始\" guid \"" + p + "-start" + U + "\" ] node [ id 2 label \"申请\" guid \"" + p + "-apply" + U
				+ "\" executor \"" + Escape.escape("<rowcount>0</rowcount><@>yes</@>") + "\" ] node [ id 3 label \"" + step + "\" guid \"" + p
				+ "-check" + U + "\" needdays 2 executor \"" + Escape.escape("<rowcount>1</rowcount>" + executor) + "\" ]"
				+ (p.equals("bx") ? " node [ id 4 label \"审批\" guid \"bx-boss" + U + "\" executor \""
						+ Escape.escape("<rowcount>1</rowcount><r_0c_0>人员</r_0c_0><r_0c_1>" + sid + "</r_0c_1>") + "\" ] edge [ source 3 target 4 ] edge [ source 4 target 5 ]" : " edge [ source 3 target 5 ]")
				+ " node [ id 5 label \"结束\" guid \"" + p + "-end" + U + "\" ] edge [ source 1 target 2 ] edge [ source 2 target 3 checked 1 ] ]";
		// The definition is saved as valid, so works can be created on the flow.
		assertTrue(rpc("dalnerio.flow.sollevex.FlowManager", "SetFlowDefine", "i:id", "" + flow, "define", gml, "b:valid", "true").Success);
	}

	/** A work by zhao, its first step committed to the given user (none: a draft). */
	static int work(int flow, String subject, int to) throws Exception {
		// The guid is derived from the subject, which is unique through the suffix, so the new row
		// is found by it afterwards.
		String guid = "w-" + subject;
		// Only expense works get form data: a bxr value and je 10.
		assertTrue(rpc(LFFC, "CreateWork", "i:flowid", "" + flow, "i:owner", "" + zid, "subject", subject, "guid", guid,
				"data", flow == bx ? "<bxr>赵一</bxr><je>10</je>" : "").Success);
		// Both flows commit the first step with the first group as group id.
		if (to > 0)
			assertTrue(rpc(LFFC, "commitFirstStep", "workGuid", guid, "i:toWhom", "" + to, "i:groupid", "" + g1).Success);
		// The work's id is read back by guid, since CreateWork's result is only checked for
		// success.
		return Integer.parseInt(FF.GetStringFromSQL("select id from oa_mywork where guid='" + guid + "'"));
	}

	/**
	 * In this setup each sent work has one pending step (state 0), so the query yields one id.
	 */
	static String process(int work) {
		return FF.GetStringFromSQL("select id from oa_mywork_process where state=0 and workid=" + work);
	}

	@Test
	public void listsOfNewTodoDraftAndEndedWorksFollowTheRightsAndStates() throws Exception {
		// sun, in the second group, may start the leave flow; zhao may start only the expense flow
		// because of the department limit.
		assertTrue(sun.bean(J + "FlowNewList").contains("name=请假" + U));
		String z = zhao.bean(J + "FlowNewList");
		assertTrue(z.contains("name=报销" + U) && !z.contains("name=请假" + U));
		String todo = qian.bean(J + "FlowTodoType", "limit", "flow,group");
		assertTrue(todo, todo.contains("nodename=审核, guid=bx-check" + U) && todo.contains("groupname=来自：财务" + U));
		// The draft count of 1 is the fourth, uncommitted work.
		assertTrue(zhao.bean(J + "FlowTodoType", "limit", "flow").contains("<td>draftCount</td><td>1</td>"));
		// Each action selects one list: zhao's draft, zhao's ended work w2, qian's pending w1, and
		// sun's finished w2.
		assertEquals("[病假草稿" + U + "]", subjects(zhao.bean(J + "FlowDraftjstl", "action", "mydraft")));
		assertEquals("[会议报销" + U + "]", subjects(zhao.bean(J + "FlowDraftjstl", "action", "myend")));
		assertEquals("[出差报销" + U + "]", subjects(qian.bean(J + "FlowDraftjstl", "action", "todo")));
		assertEquals("[会议报销" + U + "]", subjects(sun.bean(J + "FlowDraftjstl", "action", "doneend")));
		assertTrue(adm.bean(J + "FlowList").contains("name=报销" + U + ", code=null"));
		assertTrue(adm.bean(J + "FlowDataToJS").contains("template_type=database"));
		assertTrue(qian.bean(J + "FlowOneWorkInfo", "id", "" + w1).contains("subject=出差报销" + U));
		assertTrue(qian.bean(J + "FlowOneWorkInfo", "id", "-7").contains("id=-1")); // a placeholder for a missing work
		String tree = zhao.bean(J + "FlowTreeList");
		assertTrue(tree.contains("报销" + U) && !tree.contains("请假" + U));
		assertTrue(adm.bean(J + "FlowTypeList").contains("name=行政类" + U));
		String f2 = adm.bean(J + "FlowTemplate2", "id", "" + bx);
		// The template page lists the other flow in its tree and offers the pivot sheet by its
		// guid.
		assertTrue(f2.contains("└&nbsp;请假" + U) && f2.contains("<option value='tcross'    > 透视</option>"));
		String mobile = qian.bean("dalnerio.flow.mobile.MFlowOne", "id", "" + w1);
		assertTrue(mobile, mobile.contains("您正在受理的是：<font color=red size=3>审核</font>"));
	}

	@Test
	public void formHtmlColumnRightsCommentsDaysAndDispatch() throws Exception {
		// For the check step, bxr and je become editable, and bxr is filled with the executor's
		// shown name; each entry reads "n table column".
		assertEquals("<ok>true</ok>", adm.call(FM, "SetFlowColumnRight2", "" + bx, "" + bxTpl, "n " + TB + " bxr,n " + TB + " je", "", "", "n " + TB + " bxr usershowname", "", "", "",
				"bx-check" + U));
		// Identifies w1, its pending process and the check node, the step qian holds.
		String[] form = { "firstworkid", "" + w1, "firstprocessid", "" + p1, "nodeguid", "bx-check" + U };
		String html = qian.bean(J + "FlowFormHTML", form);
		assertTrue(html, html.contains("dbcolumn=bxr  title='报销人'    value='赵一'") && html.contains("<td>editabledColumnCount</td><td>2</td>"));
		// the fields the step fills itself, named as the column rights store them
		assertTrue(html, html.contains("报销单.报销人=当前执行人实名[" + TB + ".bxr=usershowname]"));
		// sun is not the executor of this process, so the form is refused.
		assertTrue(sun.bean(J + "FlowFormHTML", form).contains("抱歉，您现在不能受理本工件"));
		assertTrue(adm.bean(J + "FlowColumnRight2", "flowid", "" + bx, "templateid", "" + bxTpl, "nodeguid", "bx-check" + U)
				.contains("editableColumnList</td><td>[bx-check" + U + " " + TB + " bxr, bx-check" + U + " " + TB + " je]"));
		// The first process of w1 is the apply step, so its comments name the apply node.
		String first = FF.GetStringFromSQL("select id from oa_mywork_process where isfirst=1 and workid=" + w1);
		assertTrue(qian.bean(J + "FlowWorkComment", "id", first).contains("nodeguid=bx-apply" + U));
		String days = adm.bean(J + "FlowWorkdaysjstl", "flowid", "" + bx, "id", "" + w1);
		assertTrue(days, days.contains("{nodename=审核, needdays=2, guid=bx-check" + U));
		// One valid process id counts one work; non-numeric and negative ids in the next line
		// leave nothing to submit.
		assertTrue(qian.bean(J + "FlowPaigong", "ids", "" + p1).contains("<td>WorkCount</td><td>1</td>"));
		assertTrue(qian.bean(J + "FlowPaigong", "ids", "x,-5").contains("没有任务需要快速提交"));
		// works waiting in different steps are not dispatched together
		assertTrue(adm.bean(J + "FlowPaigong", "ids", p1 + "," + process(w3)).contains("选中的工作下一步处理不相同"));
	}

	@Test
	public void deferralsAndDelegationsAreListedWithTheirNames() throws Exception {
		String D = "dalnerio.flow.jsprpc.FlowDeferManage";
		// Left open at userid_assess so 0 or sun's id can be appended; flowid is the expense flow,
		// or -1 meaning all flows.
		String apply = "{id:0,flowid:" + bx + ",nodeguid:'-1',userid_from:" + qid + ",deferdays:3,reason:'出差',startdate:'" + TODAY
				+ "',enddate:'" + TOMORROW + "',starthour:'0',endhour:'0',userid_assess:";
		// An assessor of 0 is rejected with a message.
		assertEquals("<ok>false</ok><error>请设置向谁申请</error>", qian.call(D, "Edit", apply + "0}"));
		String id = tag(qian.call(D, "Edit", apply + sid + "}"), "id");
		// A second deferral for all flows, so sun has two deferrals waiting, as checked below.
		tag(qian.call(D, "Edit", apply.replace("flowid:" + bx, "flowid:-1") + sid + "}"), "id");
		String mine = qian.bean(J + "FlowDeferList");
		assertTrue(mine, mine.contains("flowname=报销" + U) && mine.contains("flowname=所有工作类型") && mine.contains("username_assess=孙三" + U + "/sun" + U));
		assertTrue(sun.bean(J + "FlowDeferList", "action", "assess").contains("username_from=钱二" + U + "/qian" + U));
		assertTrue(qian.bean(J + "FlowDeferEdit", "id", id).contains("username_assess=孙三" + U + "[sun" + U + "]"));
		assertTrue(qian.bean(J + "FlowDeferInfo", "workid", "" + w1).contains(">审核    ["));
		assertTrue(sun.bean(J + "FlowDelegateAndDeferCountWaitForAssess").contains("<td>DeferCount</td><td>2</td>"));
		// The %d is the delegate's user id; 0 is refused and zhao's id is accepted.
		String del = "{id:'0',flowid:'-1',nodeguid:'-1',userid_from:'" + qid + "',userid_to:'%d',userid_assess:'" + sid
				+ "',type_:'1',startdate:'" + TODAY + "',enddate:'" + TOMORROW + "',starthour:'0',endhour:'0'}";
		assertEquals("<ok>false</ok><error>请设置委托给谁</error>", qian.call(FM, "EditDelegate", String.format(del, 0)));
		String d = tag(qian.call(FM, "EditDelegate", String.format(del, zid)), "id");
		assertTrue(qian.bean(J + "FlowDelegateEdit", "id", d).contains("username_to=赵一" + U + "[zhao" + U + "]"));
		assertTrue(sun.bean(J + "FlowDelegateList", "action", "assess").contains("userid_from=" + qid));
		// No relayed works exist for qian.
		assertTrue(qian.bean(J + "FlowRelayList").contains("<td>Count</td><td>0</td>"));
	}

	@Test
	public void reportsCountWorksByFlowGroupAndExecutor() throws Exception {
		// Reports run from a fixed early date to today, and table() flattens the result cells into
		// "|"-joined text.
		String byFlow = table(adm.bean("dalnerio.flow.report.FlowReport", "rq1", "2020.01.01", "rq2", TODAY, "type", "flow", "flowid", "" + bx));
		// handled: 2 works, 1 finished in time, 1 running in time
		assertTrue(byFlow, byFlow.contains("|报销" + U + "|2|1|&nbsp;|&nbsp;|1|&nbsp;|&nbsp;"));
		// Groups are passed as a comma-separated list, and each gets its own row.
		String byGroup = table(adm.bean("dalnerio.flow.report.FlowReport", "rq1", "2020.01.01", "rq2", TODAY, "type", "group", "bmidlist", g1 + "," + g2));
		assertTrue(byGroup, byGroup.contains("财务" + U + "|4|1|&nbsp;|&nbsp;|3|") && byGroup.contains("办公" + U + "|2|1|&nbsp;|&nbsp;|1|"));
		String page = adm.bean("dalnerio.flow.report.FlowReport", "rq1", "2020.01.01", "rq2", TODAY, "type", "executor", "useridlist", qid + "," + sid);
		String byExecutor = table(page);
		assertTrue(byExecutor, byExecutor.contains("钱二" + U + "&nbsp;(qian" + U + ")|2|1|&nbsp;|&nbsp;|1|"));
		// the list behind a count: the works of that executor, by the work's id
		String where = page.replaceAll("(?s).*<tr><td>where</td><td>([^<]*)</td>.*", "$1");
		String list = adm.bean(J + "FlowReportResult", "where", where, "additionalwhere", "zqwj=1 and userid=" + qid, "type", "executor");
		assertEquals("[出差报销" + U + "]", subjects(list));
		// the report page's form keeps the dates it was given
		assertTrue(adm.bean(J + "FlowReport", "rq1", "2020.01.01", "rq2", TODAY).contains("<td>rq1</td><td>2020.01.01</td>"));
		String S = "dalnerio.flow.statistics.FlowStatisticsByGroup";
		// Group and flow are given; the empty arguments add no further filter.
		String st = adm.call(S, "Statistics", "2020.01.01", TODAY, "" + g1, "" + bx, "", "", "");
		assertTrue(st, st.startsWith("<ok>true</ok><count>2</count>") && st.contains(">钱二" + U + "&nbsp;(qian" + U + ")</name"));
		// A group id that is not a number is rejected before any query runs.
		assertEquals("<ok>false</ok><error>invalid group id</error>", adm.call(S, "Statistics", "2020.01.01", TODAY, "1 or 1=1", "", "", "", ""));
	}

	@Test
	public void theFormOnTheServerRunsItsScriptWithCrossAnalysisEventsAndExcelImport() throws Exception {
		String BM = "dalnerio.bill.rpc.BillManage";
		// A bill type is created, found by name, bound to the table and template, and attached to
		// the expense flow through its bill-flow row.
		adm.call(BM, "New", "0", "报销单据" + U);
		String bill = FF.GetStringFromSQL("select id from oa_bill where name='报销单据" + U + "'");
		adm.call(BM, "Edit", "{id:" + bill + ",name:'报销单据" + U + "',tablename:'" + TB + "',template_id:" + bxTpl + "}");
		adm.bean("dalnerio.bill.jstl.BillConfigInfo", "id", bill);
		adm.call(BM, "attachFlowForBillType", FF.GetStringFromSQL("select id from oa_bill_flow where billid=" + bill), "" + bx);
		// The setup left RPC calls logged in as zhao, so admin is set again before editing the
		// form's files.
		rpcLogin("admin");
		// A relative rule: when bxr changes on the bound sheet, its SQL looks up the user with
		// that shown name and copies the id into je, which is why sun's id is expected in je.
		rpc(LFFC, "RemoteEditFile", "filename", "readFlowFormConfig.jsp?file=flowform/1/" + bxTpl + "/relative.xml", "define",
				"<a><relative worksheet='tbx' datasource='" + TB + "' col='bxr'><sql>\"select id from news_user where showname='\" + bxr + \"'\"</sql>"
						+ "<copy from='id' datasource='" + TB + "' to='je'/></relative></a>");
		// The workbook has a sheet named like the bound sheet, with the name at row 0 column 1 and
		// 66.5 at row 1 column 1, the two bound cells, plus a pivot sheet.
		File xls = File.createTempFile("fuxls", ".xls");
		try (HSSFWorkbook b = new HSSFWorkbook(); FileOutputStream o = new FileOutputStream(xls)) {
			HSSFSheet s = b.createSheet(TB);
			s.createRow(0).createCell(1).setCellValue("钱二");
			s.createRow(1).createCell(1).setCellValue(66.5);
			b.createSheet("透视");
			b.write(o);
		}
		// A unique config name under which the script stores its results.
		String key = "fu-open-" + U;
		// The script logs each new value of the bound sheet, fills the pivot from process rows of
		// both flows, reads three columns from row 1 on, sets bxr, reads je, imports the workbook,
		// then stores everything joined by "|" with the first group's users.
		assertTrue(rpc(LFFC, "SaveScript", "templateid", "" + bxTpl, "ttype", "form", "script", "var changed = '';\n"
				+ "function CellValueChanged(s, cell, o, n, r) { if (String(s.getName()) == '" + TB + "') changed += n + ';'; }\n"
				+ "function flowOpen() { var out = [], s = book.getWorkSheet('透视');\n"
				+ "  new Packages.dalnerio.flow.applet.CrossAnalysis(form, s).analyze(\"select f.name as fname, u.showname as uname, p.id as wid "
				+ "from oa_mywork_process p join oa_flow f on (p.flowid=f.id) join news_user u on (u.id=p.executorid)\", \"f.id in (" + bx + "," + qj + ")\");\n"
				+ "  for (var r = 1; r < s.getRowCount(); r++) for (var c = 0; c < 3; c++) out.push(s.isCellNull(r, c) ? '' : s.cells(r, c).getValueString());\n"
				+ "  book.getWorkSheet('" + TB + "').cells(0, 1).setValue('孙三" + U + "');\n"
				+ "  var d = book.getDataSource('" + TB + "').getDataStore(); out.push(changed + d.getString(0, 'je'));\n"
				+ "  Packages.dalnerio.flow.applet.ImportDataFromExcel.importDataFromExcel(form.HomeURL, book, '" + xls.getPath() + "');\n"
				+ "  out.push(d.getString(0, 'bxr') + ',' + d.getString(0, 'je'), flow.someUserOfDepartment(" + g1 + ", 0, ''));\n"
				+ "  flow.setConfig('" + key + "', out.join('|')); }").Success);
		// Posted as zhao for w1 on the expense flow; the stored value checked after it comes from
		// flowOpen in the script saved above.
		String define = zhao.http.send(HttpRequest.newBuilder(URI.create(AppServer.start() + "servlet/api.WorkFlow?action=getFormDefine"))
				.POST(HttpRequest.BodyPublishers.ofString("{flowid:" + bx + ",workid:" + w1 + "}")).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
		assertTrue(define, define.contains("\"tablename\":\"" + TB + "\""));
		// the pivot (executors by flow, counting steps), the changed cell and the data it brought, the import, the department
		assertEquals("人员|报销" + U + "|请假" + U + "|孙三" + U + "|1|1|赵一" + U + "|3|2|钱二" + U + "|2||孙三" + U + ";" + sid + "|钱二,66.5|"
				+ zid + "," + qid, rpc(LFFC, "getConfig", "name", key).get("value", ""));
		// Reached only when the assertions above pass.
		xls.delete();
	}

	// ------------------------------------------------------------------ helpers

	static int user(String name, String show) throws Exception {
		// The new user gets password admin, is not frozen, and has OA access; the userid from the
		// reply is returned.
		return rpc(LFFC, "newUser", "i:unit", "1", "name", name, "showName", show, "password", "admin", "i:freezed", "0", "i:oa", "1")
				.get("userid", 0);
	}

	static String tag(String s, String name) {
		// Finds the first opening and the first closing tag of that name.
		int a = s.indexOf("<" + name + ">"), e = s.indexOf("</" + name + ">");
		// An empty string if either is missing; for "<ok>true</ok><id>12</id>" and name id it
		// skips "<id>" (name length + 2) and returns 12.
		return a < 0 || e < 0 ? "" : s.substring(a + name.length() + 2, e);
	}

	/** The subjects of the rows a list bean shows, in order. */
	static String subjects(String page) {
		java.util.ArrayList<String> l = new java.util.ArrayList<String>();
		// Matches "subject=" up to the next comma or brace, as a printed map shows it; "{id=3,
		// subject=X, state=0}" gives X.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("subject=([^,}]*)").matcher(page);
		while (m.find())
			l.add(m.group(1));
		return l.toString();
	}

	/** A report's result table as text: its cells joined by "|". */
	static String table(String page) {
		// Keeps the resultHTML cell up to the where row, turns each td opening tag into "|", drops
		// other tags and all whitespace; "<td>a</td><td class=x>2</td>" becomes "|a|2".
		return page.replaceAll("(?s).*<tr><td>resultHTML</td><td>(.*?)</td></tr>\n<tr><td>where.*", "$1").replaceAll("<td[^>]*>", "|")
				.replaceAll("<[^>]*>", "").replaceAll("\\s+", "");
	}
}
