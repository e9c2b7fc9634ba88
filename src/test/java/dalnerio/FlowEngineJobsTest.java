/*
 * Defines one workflow through the program's own remote calls, then drives works on it through the
 * JSP RPC servlets, the LoadFlowFormConfig RPC and the api.WorkFlow servlet. defineFlow runs once
 * and builds everything the tests share: three users and a group, a flow type and flow, the form's
 * sheets, bindings, script, autocomplete and relative files, its tables, and a five-node diagram.
 * It finally opens the form once as t_zhao so the tables exist. The ids it stores in static fields
 * are read by every test. Each test makes its own work through newWork under a distinct guid,
 * created by zhao and committed to qian. adm is an admin HTTP session, while rpcLogin switches the
 * user behind the static rpc calls.
 */
package dalnerio;

import static dalnerio.AppServer.client;
import static dalnerio.AppServer.rpc;
import static dalnerio.AppServer.rpcLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONObject;

import IM.server.Server;
import dalnerio.util.FF;
import jun.db.util.Escape;
import sollevex.RPCParameter;

/**
 * The workflow engine's jobs as the program reaches them: a flow with its form, steps and step
 * users defined through FlowTypeManage, FlowManage, LoadFlowFormConfig and FlowManager; works
 * created, passed, sent back, deferred and delegated; the workflow API (api.WorkFlow) and the
 * Excel export.
 */
public class FlowEngineJobsTest {

	static final String LFFC = "dalnerio.flow.sollevex.LoadFlowFormConfig";
	static final String FM = "dalnerio.flow.jsprpc.FlowManage";
	static final String WP = "dalnerio.flow.jsprpc.WorkProcess";

	/**
	 * Admin HTTP session shared by every test; it logs in at the start of defineFlow.
	 */
	static AppServer.Client adm = new AppServer.Client();
	/**
	 * Ids set by defineFlow: the three users, their group, the flow type, the flow and its form
	 * template.
	 */
	static int zhao, qian, sun, group, typeid, flowid, templateid;

	@BeforeClass
	public static void defineFlow() throws Exception {
		Server.setHomeURL(AppServer.start()); // the server-side form loads itself from here
		adm.login("admin", "admin");
		rpcLogin("admin");
		// The userid field of the reply is the new user's id; the password admin lets client() and
		// rpcLogin act as these users later.
		zhao = rpc(LFFC, "newUser", "i:unit", "1", "name", "t_zhao", "showName", "赵一", "password", "admin",
				"i:freezed", "0", "i:oa", "1").get("userid", 0);
		qian = rpc(LFFC, "newUser", "i:unit", "1", "name", "t_qian", "showName", "钱二", "password", "admin",
				"i:freezed", "0", "i:oa", "1").get("userid", 0);
		sun = rpc(LFFC, "newUser", "i:unit", "1", "name", "t_sun", "showName", "孙三", "password", "admin",
				"i:freezed", "0", "i:oa", "1").get("userid", 0);
		// The loop polls User.UserName2ID for the last user made, up to 100 times at 100 ms; a
		// negative id means the name is not known yet.
		for (int i = 0; i < 100 && User.UserName2ID("t_sun") < 0; i++)
			Thread.sleep(100); // the user cache is refreshed 2 seconds after a new user
		group = rpc(LFFC, "newGroup", "i:unit", "1", "name", "测试财务组").get("groupid", 0);
		// zhao and qian join the group, so the check step, whose executor is the group, can be
		// given to either of them.
		for (int u : new int[] { zhao, qian })
			assertTrue(rpc(LFFC, "addUserToGroup", "i:userid", "" + u, "i:groupid", "" + group).Success);

		// The FlowTypeManage class name is made from FM's, and AddSubGroup with an empty parent
		// answers the new type id in an id tag.
		typeid = Integer.parseInt(tag(adm.call(FM.replace("FlowManage", "FlowTypeManage"), "AddSubGroup", "", "测试流程类"), "id"));
		assertEquals("<ok>true</ok>", adm.call(FM, "New", "" + typeid, "测试报销"));
		// New answers only ok, so the flow id is read back by name, and the template id is then
		// read from the flow row.
		flowid = Integer.parseInt(FF.GetStringFromSQL("select id from oa_flow where name='测试报销'"));
		templateid = Integer.parseInt(FF.GetStringFromSQL("select template_id from oa_flow where id=" + flowid));
		String t = "" + templateid;

		// the form designer's files: one sheet per table, labels in column 0, bound cells in column 1
		assertTrue(rpc(LFFC, "Save", "templateid", t, "ttype", "form", "ui", "<workbook>"
				+ "<worksheet name='t_bx' guid='tbx' rowcount='2' columncount='2' mode='use'>"
				+ "<cell row='0' col='0' value='报销人'/><cell row='1' col='0' value='金额'/></worksheet>"
				+ "<worksheet name='t_bxmx' guid='tbxmx' rowcount='1' columncount='2' mode='use'>"
				+ "<cell row='0' col='0' value='项目'/></worksheet></workbook>", "bind", "<workbook>"
				+ "<worksheet guid='tbx'><bind row='0' col='1' datasource='t_bx' dbcol='bxr'/>"
				+ "<bind row='1' col='1' datasource='t_bx' dbcol='je'/></worksheet>"
				+ "<worksheet guid='tbxmx'><bind row='0' col='1' datasource='t_bxmx' dbcol='xm'/></worksheet></workbook>").Success);
		// The form script's afterSubmitWork stores the node it came from under the config name
		// t-after- plus the work id. aWorkIsCreatedAndItsFirstStepCommitted reads that value back
		// to show the script ran.
		assertTrue(rpc(LFFC, "SaveScript", "templateid", t, "ttype", "form", "script",
				"function afterSubmitWork(from, passTo) { flow.setConfig('t-after-' + flow.workId, from); }").Success);
		// File names go through readFlowFormConfig.jsp and point into this template's flowform
		// folder.
		String file = "readFlowFormConfig.jsp?file=flowform/1/" + t + "/";
		// Autocomplete for cell bxr on sheet tbx: the typed bxr is used as a name prefix in the
		// SQL, with name shown and showname as the data; formDataAttachmentsAndWorkDeletion types
		// t_q and gets qian's showname.
		rpc(LFFC, "RemoteEditFile", "filename", file + "autocomplete.xml", "define", "<a><autocomplete worksheet='tbx' "
				+ "cellalias='bxr' data='showname' show='name'>\"select name, showname from news_user where name like '\" + bxr + \"%'\"</autocomplete></a>");
		// Relative lookup: the user id whose showname equals bxr is copied into je, so giving
		// sun's showname fills je with sun's id.
		rpc(LFFC, "RemoteEditFile", "filename", file + "relative.xml", "define", "<a><relative worksheet='tbx' datasource='t_bx' "
				+ "col='bxr'><sql>\"select id from news_user where showname='\" + bxr + \"'\"</sql><copy from='id' datasource='t_bx' to='je'/></relative></a>");
		// t_bx is made single, one row per work, and t_bxmx multi, for detail rows; newColumn
		// takes the name, label, type, length and scale.
		assertEquals("<ok>true</ok>", adm.call(FM, "newTable", "form", t, "t_bx", "报销单", "default", "single", "1", "true"));
		assertEquals("<ok>true</ok>", adm.call(FM, "newColumn", "form", t, "t_bx", "bxr", "报销人", "varchar", "50", "0"));
		assertEquals("<ok>true</ok>", adm.call(FM, "newColumn", "form", t, "t_bx", "je", "金额", "decimal", "12", "2"));
		assertEquals("<ok>true</ok>", adm.call(FM, "newTable", "form", t, "t_bxmx", "明细", "default", "multi", "1", "true"));
		assertEquals("<ok>true</ok>", adm.call(FM, "newColumn", "form", t, "t_bxmx", "xm", "项目", "varchar", "50", "0"));
		// t_bx becomes the master table; dataSave later refuses detail rows until a master row
		// exists.
		assertEquals("<ok>true</ok>", adm.call(FM, "setMasterTable", "form", t, "t_bx"));

		// the flow designer's diagram (GML): start, drafter, the group's check, sun's approval, end
		String gml = "graph [ node [ id 1 label \"开始\" guid \"tf-start\" ]"
				+ " node [ id 2 label \"申请\" guid \"tf-apply\" executor \"" + Escape.escape("<rowcount>0</rowcount><@>yes</@>") + "\" ]"
				+ " node [ id 3 label \"审核\" guid \"tf-check\" needdays 2 executor \""
				+ Escape.escape("<rowcount>1</rowcount><r_0c_0>部门</r_0c_0><r_0c_1>" + group + "</r_0c_1>") + "\" ]"
				+ " node [ id 4 label \"审批\" guid \"tf-boss\" executor \""
				+ Escape.escape("<rowcount>1</rowcount><r_0c_0>人员</r_0c_0><r_0c_1>" + sun + "</r_0c_1>") + "\" ]"
				+ " node [ id 5 label \"结束\" guid \"tf-end\" ]"
				+ " edge [ source 1 target 2 ] edge [ source 2 target 3 checked 1 ] edge [ source 3 target 4 ]"
				+ " edge [ source 4 target 5 ] edge [ source 3 target 5 groupno 2 ] ]";
		// Node 2 is the drafter step, node 3 is executed by the group with needdays 2, and node 4
		// by sun alone. Edges run from 1 to 5 in order, plus a second exit from 3 straight to the
		// end in group 2. Executor texts are escaped because they sit inside quoted GML strings.
		assertTrue(rpc("dalnerio.flow.sollevex.FlowManager", "SetFlowDefine", "i:id", "" + flowid, "define", gml, "b:valid", "true").Success);
		// zhao is added as an executor of the flow; the works below are drafted by zhao, and owner
		// 0 is refused as drafter.
		assertEquals("<ok>true</ok>", adm.call(FM, "AddExecutor", "" + flowid, "" + zhao));
		assertEquals("<ok>true</ok>", adm.call(FM, "SetNewonmobileenable", "" + flowid, "1"));
		rpcLogin("t_zhao"); // opening the form for a new work creates its tables
		// LoadConfig with action new, run as t_zhao, gives the form its tables before any work
		// writes to them.
		assertTrue(rpc(LFFC, "LoadConfig", "action", "new", "templateid", t, "ttype", "form", "type", "flow", "i:flowid", "" + flowid).Success);
	}

	@Test
	public void loadFlowFormConfigIsARemoteCaller() throws Exception {
		// LoadFlowFormConfig answers by method name: a known method succeeds, and an unknown one
		// fails with an error naming the method.
		assertTrue(rpc(LFFC, "getServerDate").Success);
		RPCParameter r = rpc(LFFC, "noSuchMethod");
		assertFalse(r.Success);
		assertTrue(r.ErrorText, r.ErrorText.contains("noSuchMethod"));
	}

	@Test
	public void flowTypesFlowsStepsAndStepUsersAreDefined() throws Exception {
		String T = "dalnerio.flow.jsprpc.FlowTypeManage";
		// Adding the type name again is refused, an empty name is refused on edit, and a type that
		// still holds a flow cannot be deleted.
		assertEquals("<ok>false</ok><error>该名称已经存在</error>", adm.call(T, "AddSubGroup", "", "测试流程类"));
		assertEquals("<ok>false</ok><error>名称不能为空。</error>", adm.call(T, "Edit", "" + typeid, "0", "", "1"));
		assertEquals("<ok>false</ok><error>该分类下已经存在工作流定义，不允许删除.</error>", adm.call(T, "Delete", "" + typeid));
		assertEquals("<ok>false</ok><error>该工作流已经存在。</error>", adm.call(FM, "New", "" + typeid, "测试报销"));
		// The flow's code is the seventh argument of Edit; a space inside it is refused before
		// anything is saved.
		assertEquals("<ok>false</ok><error>编码中不能有空格。</error>",
				adm.call(FM, "Edit", "" + flowid, "" + typeid, "测试报销", "1", "5", "", "t x", "", "", "", "0"));
		// A column name with a space is refused by the name check.
		assertTrue(adm.call(FM, "newColumn", "form", "" + templateid, "t_bx", "bad name", "x", "varchar", "5", "0").contains("字段名称不合法"));
		// the start is type 0, the step after it 1, the end -1; users and groups as id lists
		assertEquals("0 1 2 2 -1", FF.GetStringFromSQL("select group_concat(type_ order by nodeno, id separator ' ') "
				+ "from oa_flow_node where flowid=" + flowid));
		// The drafter step, whose executor text has no rows and the yes flag, is stored with
		// executor -1.
		assertEquals("-1", FF.GetStringFromSQL("select trim(executorid) from oa_flow_node where guid='tf-apply'"));
		// The check step keeps the group id and the approval step keeps sun's id, as single-id
		// lists.
		assertEquals("" + group, FF.GetStringFromSQL("select trim(groupid) from oa_flow_node where guid='tf-check'"));
		assertEquals("" + sun, FF.GetStringFromSQL("select trim(executorid) from oa_flow_node where guid='tf-boss'"));
		// SetFlowDefine on a negative flow id fails, even with a well-formed empty graph.
		assertFalse(rpc("dalnerio.flow.sollevex.FlowManager", "SetFlowDefine", "i:id", "-5", "define", "graph [ ]").Success);
	}

	@Test
	public void aWorkIsCreatedAndItsFirstStepCommitted() throws Exception {
		int workid = newWork("w-t-create", "出差报销");
		// CreateWork's data XML fills the master row, which is found through the work's gguid.
		assertEquals("赵一", FF.GetStringFromSQL("select bxr from t_bx where gguid='w-t-create'"));
		// the first step goes to the group's user, and the form's script ran on the server
		assertEquals("" + qian, FF.GetStringFromSQL("select executorid from oa_mywork_process where state=0 and workid=" + workid));
		assertEquals("tf-apply", rpc(LFFC, "getConfig", "name", "t-after-" + workid).get("value", ""));
		// Owner 0 is refused as drafter, and an unknown work guid is refused by commitFirstStep.
		assertEquals("非法的工作起草人。", rpc(LFFC, "CreateWork", "i:flowid", "" + flowid, "i:owner", "0").ErrorText);
		assertEquals("指定的工作不存在", rpc(LFFC, "commitFirstStep", "workGuid", "no-such-work").ErrorText);
	}

	@Test
	public void aWorkIsPassedOnSentBackAndEnded() throws Exception {
		int workid = newWork("w-t-pass", "会议报销");
		AppServer.Client q = client("t_qian");
		// p is qian's open process row on this work; it stays the same id after the send-back
		// below.
		String p = FF.GetStringFromSQL("select id from oa_mywork_process where state=0 and workid=" + workid);
		// The submit HTML arrives escaped in an html tag; each choice's value joins the node guid
		// and the user id with a comma.
		String html = Escape.unescape(tag(q.call(WP, "getSubmitHTML", "" + workid, "todo", "0"), "html"));
		assertTrue(html.contains("value='tf-boss," + sun + "'"));
		// An empty target is refused, and a target given as node guid and user id passes the work
		// on with an empty tip.
		assertEquals("<ok>false</ok><error>请确定需要递交给谁。</error>", q.call(WP, "PassToNext", p, "", "同意"));
		assertEquals("<ok>true</ok><tip></tip>", q.call(WP, "PassToNext", p, "tf-boss," + sun, "同意"));
		// sun sends it back; qian takes it back and passes it again through the API
		AppServer.Client s = client("t_sun");
		// sun's untread list offers exactly one pass to send back, the one from qian.
		JSONArray back = api(s, "getWorkUntreadList", "{workid:" + workid + "}").getJSONArray("items");
		assertEquals(1, back.length());
		assertTrue(api(s, "workUntreadTo", "{passid:" + back.getJSONObject(0).getString("passid") + ",reason:'补充'}").getBoolean("success"));
		// After sun sends the work back, qian's ReceiveUntread reopens p, which is why p shows
		// state 0 again.
		assertEquals("<ok>true</ok>", q.call(WP, "ReceiveUntread", back.getJSONObject(0).getString("passid")));
		assertEquals("0", FF.GetStringFromSQL("select state from oa_mywork_process where id=" + p));
		// Through the API, an empty pass2user list gives the same who-to-submit message as an
		// empty target in PassToNext.
		assertEquals("请确定需要递交给谁。", api(q, "workPassToNext", "{processid:" + p + ",pass2node:'tf-boss',pass2user:[]}").getString("message"));
		assertTrue(api(q, "workPassToNext", "{processid:" + p + ",pass2node:'tf-boss',pass2user:[" + sun + "]}").getBoolean("success"));
		String p2 = FF.GetStringFromSQL("select id from oa_mywork_process where state=0 and workid=" + workid);
		// workPassToNext2 takes passTo as node guid and user id, like PassToNext; passing to the
		// end node closes the work, and the work's state becomes 1.
		assertTrue(api(s, "workPassToNext2", "{processid:" + p2 + ",passTo:'tf-end," + zhao + "',comment:'批准'}").getBoolean("success"));
		assertEquals("1", FF.GetStringFromSQL("select state from oa_mywork where id=" + workid));
		// An unknown passid is answered with the missing-pass-record message instead of failing
		// the request.
		assertEquals("数据库异常，对应的传递记录不存在，无法处理。", api(s, "workUntreadTo", "{passid:-9}").getString("message"));
	}

	@Test
	public void worksAreDeferredAndDelegated() throws Exception {
		int workid = newWork("w-t-defer", "培训报销");
		String process = FF.GetStringFromSQL("select id from oa_mywork_process where state=0 and workid=" + workid);
		AppServer.Client q = client("t_qian");
		String D = "dalnerio.flow.jsprpc.FlowDeferManage";
		java.util.Date now = new java.util.Date();
		// The deferral JSON is left open at userid_assess, so each Edit call appends the assessor
		// and closes it. nodeguid is '-1', and the range runs from today to the next day.
		String apply = "{id:0,flowid:" + flowid + ",nodeguid:'-1',userid_from:" + qian + ",deferdays:3,reason:'出差',startdate:'"
				+ FF.Get_yyyyMMdd_Date(now) + "',enddate:'" + FF.Get_yyyyMMdd_Date(FF.NextDay(now, 1)) + "',starthour:'0',endhour:'0',userid_assess:";
		// Assessor 0 is refused, and qian, who applied, may not assess the deferral; only sun, the
		// named assessor, may.
		assertEquals("<ok>false</ok><error>请设置向谁申请</error>", q.call(D, "Edit", apply + "0}"));
		String id = tag(q.call(D, "Edit", apply + sun + "}"), "id");
		assertEquals("<ok>false</ok><error>你没有审批本申请的权限。</error>", q.call(D, "Assess", id, "1"));
		// the works the deferral covers are found by comparing their commit date text with the range
		assertEquals("<ok>true</ok>", client("t_sun").call(D, "Assess", id, "1"));
		// The process had needdays 2 from the check node, and the 3 deferral days make it 5.
		assertEquals("5", FF.GetStringFromSQL("select needdays from oa_mywork_process where id=" + process));
		assertEquals("<ok>true</ok>", q.call(WP, "DelegateApply", process, "" + sun, "" + zhao, "休假", "1"));
		// zhao assesses the delegation request found by work id, passing 1, a comment and sun's
		// id.
		assertEquals("<ok>true</ok>", client("t_zhao").call(WP, "DelegateAssess",
				FF.GetStringFromSQL("select id from oa_mywork_delegateapply where workid=" + workid), "1", "同意", "" + sun));
		// After the delegation, executorid holds sun while executorid_origin keeps qian.
		assertEquals(sun + " " + qian, FF.GetStringFromSQL("select executorid || ' ' || executorid_origin from oa_mywork_process where id=" + process));
	}

	@Test
	public void listsCountsNextStepsAndHistoryOfTheApi() throws Exception {
		int workid = newWork("w-t-list", "文具报销");
		AppServer.Client q = client("t_qian");
		// The test uses at least one rather than an exact count, because other tests also leave
		// works waiting for qian.
		assertTrue(api(q, "getWorkCount", "{}").getInt("todo") >= 1);
		assertTrue(api(q, "getWorkList", "{box:'todo',ignore:0}").getJSONArray("items").toString().contains("文具报销"));
		assertTrue(api(q, "getWorkCountByFlowType", "{}").toString().contains("审核"));
		assertTrue(api(q, "getWorkCountByComeFrom", "{}").toString().contains("测试报销"));
		JSONObject next = api(q, "getWorkNextStep", "{workid:" + workid + "}");
		assertEquals("审核", next.getString("nodename"));
		// The check node has two ways out, to the approval and straight to the end, so two next
		// steps are listed.
		assertEquals(2, next.getJSONArray("items").length());
		JSONArray users = api(q, "getWorkNextStepUserList", "{workid:" + workid + ",fromguid:'tf-check',toguid:'tf-boss'}").getJSONArray("items");
		// Only sun is set on the approval node, so sun is the first and expected user for that
		// step.
		assertEquals(sun, users.getJSONObject(0).getInt("id"));
		assertTrue(api(q, "getWorkNextStepAndUser", "{workid:" + workid + "}").toString().contains("tf-boss"));
		JSONArray history = api(q, "getWorkProcessHistory", "{workid:" + workid + "}").getJSONArray("data");
		// History starts with the drafter step, and each commit date is text in the yyyy.MM.dd
		// HH:mm:ss form.
		assertEquals("申请", history.getJSONObject(0).getString("nodename"));
		assertTrue(history.getJSONObject(1).getString("commitdate").matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		String p = FF.GetStringFromSQL("select id from oa_mywork_process where state=0 and workid=" + workid);
		// The free-submit list for qian's open process includes the drafter step.
		assertTrue(api(q, "getFreeSubmitList", "{workid:" + workid + ",processid:" + p + "}").toString().contains("tf-apply"));
		assertTrue(api(q, "getFlowTypeList", "{}").toString().contains("测试报销"));
		assertTrue(api(q, "getUserList", "{key:'t_s'}").toString().contains("孙三"));
		// FlowCount compares the dates with 'yyyy.MM.dd' text
		AppServer.Client z = client("t_zhao");
		// GetWorksCount is called as a plain form post naming the method, with fullcount 1; zhao's
		// running-works count must not be 0.
		String counts = z.post("servlet/" + FM, "methodname", "GetWorksCount", "p0", "", "fullcount", "1");
		assertFalse(counts, counts.contains("<count_myflowing>0<"));
	}

	@Test
	public void formDataAttachmentsAndWorkDeletion() throws Exception {
		AppServer.Client z = client("t_zhao");
		String g = "w-t-data";
		// A detail row before any master row is refused. Saving the master row under a new gguid
		// creates the work and answers its id.
		assertEquals("保存明细表之前，需要先保存主表", api(z, "dataSave", "{flowid:" + flowid + ",table:'t_bxmx',gguid:'" + g + "',data:{xm:'x'}}").getString("message"));
		int workid = api(z, "dataSave", "{flowid:" + flowid + ",table:'t_bx',gguid:'" + g + "',data:{bxr:'赵一',je:'12'}}").getInt("workid");
		assertTrue(workid > 0);
		api(z, "dataSave", "{flowid:" + flowid + ",table:'t_bxmx',gguid:'" + g + "',data:{xm:'打车'}}");
		api(z, "dataSave", "{flowid:" + flowid + ",table:'t_bxmx',gguid:'" + g + "',data:{xm:'住宿'}}");
		// Both detail rows are listed; after the first is deleted, the second is the only one
		// left.
		JSONArray rows = api(z, "getDetailData", "{flowid:" + flowid + ",gguid:'" + g + "'}").getJSONArray("data");
		assertEquals(2, rows.length());
		api(z, "deleteDetailData", "{flowid:" + flowid + ",id:'" + rows.getJSONObject(0).getString("id") + "'}");
		assertEquals("住宿", api(z, "getDetailData", "{flowid:" + flowid + ",gguid:'" + g + "'}").getJSONArray("data").getJSONObject(0).getString("xm"));

		// the form of the work as the API gives it: the flow is the bill's flow
		String BM = "dalnerio.bill.rpc.BillManage";
		// A bill on t_bx with this template is made, its config bean is loaded, and then the
		// oa_bill_flow row read by bill id is tied to this flow; getFormDefine needs that link.
		adm.call(BM, "New", "0", "测试报销单据");
		String bill = FF.GetStringFromSQL("select id from oa_bill where name='测试报销单据'");
		adm.call(BM, "Edit", "{id:" + bill + ",name:'测试报销单据',tablename:'t_bx',template_id:" + templateid + "}");
		adm.bean("dalnerio.bill.jstl.BillConfigInfo", "id", bill);
		adm.call(BM, "attachFlowForBillType", FF.GetStringFromSQL("select id from oa_bill_flow where billid=" + bill), "" + flowid);
		// getFormDefine answers the master rows under data and the column definitions under ui,
		// including the autocomplete and relative defines used next.
		JSONObject form = api(z, "getFormDefine", "{flowid:" + flowid + ",workid:" + workid + "}");
		assertEquals("赵一", form.getJSONObject("data").getJSONArray("t_bx").getJSONObject(0).getString("bxr"));
		JSONObject bxr = form.getJSONObject("ui").getJSONObject("t_bx").getJSONArray("column").getJSONObject(0);
		assertEquals("报销人", bxr.getString("label"));
		// The autocomplete define with bxr set to t_q finds qian's showname as data.
		JSONArray found = api(z, "autoComplete", "{define:'" + bxr.getString("autocomplete") + "',data:{bxr:'t_q'}}").getJSONArray("items");
		assertEquals("钱二", found.getJSONObject(0).getString("data"));
		// The relative define with sun's showname copies sun's id into je.
		JSONArray copied = api(z, "relative", "{define:'" + bxr.getString("relative") + "',data:{bxr:'孙三'}}").getJSONArray("items");
		assertEquals(sun, copied.getJSONObject(0).getInt("je"));

		// attachments: uploaded with the work, listed, deleted by their uploader only
		String b = "----t" + System.nanoTime();
		// The multipart body is built by hand: the guid field carries the work's gguid to tie the
		// upload to the work, then one text file part follows; the boundary includes nanoTime.
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"guid\"\r\n\r\n" + g + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"attachfile1\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nabc\r\n--" + b + "--\r\n";
		// The reply is not read here; the attachment list below shows the upload was stored.
		z.http.send(HttpRequest.newBuilder(URI.create(AppServer.start() + "servlet/dalnerio.flow.jsprpc.SaveMyWork"))
				.header("Content-Type", "multipart/form-data; boundary=" + b).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
		JSONArray files = api(z, "getWorkAttachmentList", "{workid:" + workid + "}").getJSONArray("items");
		assertEquals("a.txt", files.getJSONObject(0).getString("name"));
		String file = files.getJSONObject(0).getString("id");
		// Deleting with sun as userid is refused because zhao uploaded the file, and the same call
		// with zhao's id succeeds.
		assertEquals("不是您上传的附件不允许删除。", api(z, "deleteWorkAttachment", "{workid:" + workid + ",id:" + file + ",userid:" + sun + "}").getString("message"));
		assertTrue(api(z, "deleteWorkAttachment", "{workid:" + workid + ",id:" + file + ",userid:" + zhao + "}").getBoolean("success"));
		assertEquals(0, api(z, "getWorkAttachmentList", "{workid:" + workid + "}").getJSONArray("items").length());

		// sun may not delete zhao's work.
		assertFalse(api(client("t_sun"), "deleteWork", "{workid:" + workid + "}").getBoolean("success"));
		// The flow is detached from the bill before zhao deletes the work, and the delete then
		// succeeds.
		adm.call(BM, "removeFlowForBillType", FF.GetStringFromSQL("select id from oa_bill_flow where billid=" + bill));
		JSONObject deleted = api(z, "deleteWork", "{workid:" + workid + "}");
		assertTrue(deleted.toString(), deleted.getBoolean("success"));
		// An empty result means no row: both the work and its master form row are gone.
		assertEquals("", FF.GetStringFromSQL("select id from oa_mywork where id=" + workid));
		assertEquals("", FF.GetStringFromSQL("select id from t_bx where gguid='" + g + "'"));
	}

	@Test
	public void aWorkIsExportedToXlsAndXlsx() throws Exception {
		// Workbook XML whose cell values and texts are base64 of their UTF-8 bytes.
		String b64 = "<workbook><worksheet name='报销单' rowcount='2' columncount='2'>"
				+ "<cell row='0' col='0' value='" + b64("报销人") + "' text='" + b64("报销人") + "'/>"
				+ "<cell row='0' col='1' value='" + b64("赵一") + "' text='" + b64("赵一") + "'/></worksheet></workbook>";
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		// The XML is gzipped, then base64-encoded, and finally URL-encoded in the form body, which
		// is the form WorkToExcel reads toexcel_xml in.
		try (GZIPOutputStream gz = new GZIPOutputStream(z)) {
			gz.write(b64.getBytes(StandardCharsets.UTF_8));
		}
		String zipped = Base64.getEncoder().encodeToString(z.toByteArray());
		// The same body is posted once for each export type, and only the type field differs.
		for (String type : new String[] { "xls", "xlsx" }) {
			byte[] file = adm.http.send(HttpRequest.newBuilder(URI.create(AppServer.start() + "servlet/dalnerio.flow.jsprpc.WorkToExcel"))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(
							"toexcel_id=1&type=" + type + "&toexcel_xml=" + URLEncoder.encode(zipped, "UTF-8"))).build(),
					HttpResponse.BodyHandlers.ofByteArray()).body();
			// WorkbookFactory reads both the xls and the xlsx reply, so one check serves both
			// formats.
			try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(file))) {
				Sheet sheet = book.getSheetAt(0);
				assertEquals("报销单", sheet.getSheetName());
				DataFormatter f = new DataFormatter();
				// both cells of the row stay in both formats
				assertEquals(type, "报销人 赵一", f.formatCellValue(sheet.getRow(0).getCell(0)) + " " + f.formatCellValue(sheet.getRow(0).getCell(1)));
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	/** A work on the test flow by zhao, its first step committed to qian. */
	static int newWork(String guid, String subject) throws Exception {
		// The drafter must be the current rpc user, so the login switches to t_zhao before
		// CreateWork.
		rpcLogin("t_zhao");
		RPCParameter r = rpc(LFFC, "CreateWork", "i:flowid", "" + flowid, "i:owner", "" + zhao, "subject", subject, "guid", guid,
				"data", "<bxr>赵一</bxr><je>10</je>");
		assertTrue(r.ErrorText, r.Success);
		// The first step goes to qian within the group; a failure in either call shows the RPC's
		// error text.
		r = rpc(LFFC, "commitFirstStep", "workGuid", guid, "i:toWhom", "" + qian, "i:groupid", "" + group);
		assertTrue(r.ErrorText, r.Success);
		// Neither RPC answers the work id, so it is read back by the work's guid.
		return Integer.parseInt(FF.GetStringFromSQL("select id from oa_mywork where guid='" + guid + "'"));
	}

	/** One action of api.WorkFlow: the JSON object it answers under the action's name. */
	static JSONObject api(AppServer.Client c, String action, String json) throws Exception {
		// The action goes in the query string and the JSON in the body, and the reply is read as
		// UTF-8.
		String s = c.http.send(HttpRequest.newBuilder(URI.create(AppServer.start() + "servlet/api.WorkFlow?action=" + action))
				.POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
		JSONObject r = new JSONObject(s);
		// The outer success is checked here, and the object under the action name is returned.
		// Inside it, an action's own success and message may still report a refusal, and the tests
		// check those.
		assertTrue(s, r.getBoolean("success"));
		return r.getJSONObject(action);
	}

	static String tag(String s, String name) {
		// Returns the text between the first open tag and the first close tag of that name, or
		// empty if either is missing. For example, "<ok>true</ok><id>7</id>" with "id" gives "7";
		// adding 2 skips the '<' and '>' around the name.
		int a = s.indexOf("<" + name + ">"), e = s.indexOf("</" + name + ">");
		return a < 0 || e < 0 ? "" : s.substring(a + name.length() + 2, e);
	}

	static String b64(String s) {
		// Base64 of the UTF-8 bytes, the form the export workbook expects for cell values.
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
