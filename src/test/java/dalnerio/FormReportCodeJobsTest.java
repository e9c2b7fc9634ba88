/*
 * Integration tests that drive the running program through its RPC calls and bean pages, then
 * check the database rows, files and rendered pages those calls leave behind. The class setup
 * reuses the server start, the shared client sa and the suffix U from NewsJobsTest, so every test
 * here talks through one client. Each test builds its own groups and items and checks that a
 * repeated or invalid input is refused with a fixed error reply. It then reads the outcome back
 * through one (SQL), read (files on disk) or a bean page. The search test writes a Lucene index
 * itself before querying it.
 */
package dalnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.junit.BeforeClass;
import org.junit.Test;

import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.System_BaseInfo;

/**
 * Form design, reports, code tables, boxes, map shows and the full-text search, from the started
 * program.
 */
public class FormReportCodeJobsTest {

	/**
	 * U is appended to created names; the tests expect the first add of such a name to succeed and
	 * only the repeat to fail.
	 */
	static final String U = NewsJobsTest.U;
	static AppServer.Client sa;

	@BeforeClass
	public static void start() throws Exception {
		// NewsJobsTest.start must run before sa is copied, because sa is only assigned there and
		// would otherwise be read as null.
		NewsJobsTest.start();
		sa = NewsJobsTest.sa;
	}

	/**
	 * Used here to pull the new row's id out of an AddSubGroup reply.
	 */
	static String tag(String xml, String t) {
		return NewsJobsTest.tag(xml, t);
	}

	static String one(String sql, Object... args) throws Exception {
		return NewsJobsTest.one(sql, args);
	}

	/**
	 * Reads the whole file as UTF-8, so the Chinese text the program writes compares exactly with
	 * the expected strings.
	 */
	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void formsAreDefinedWithTheirListsAndHelp() throws Exception {
		String p = "dalnerio.formdesign.rpc.";
		// The identical second AddSubGroup call on the next line must be refused, so class names
		// are unique under one parent.
		String cls = tag(sa.call(p + "Admin_System_workbook_template_class", "AddSubGroup", "0", "人事表单" + U), "id");
		assertEquals("<ok>false</ok><error>该名称已经存在</error>",
				sa.call(p + "Admin_System_workbook_template_class", "AddSubGroup", "0", "人事表单" + U));
		assertEquals("<ok>true</ok>", sa.call(p + "Admin_System_workbook_template_detail", "AddFriend", cls, "请假单"));
		assertEquals("<ok>true</ok>", sa.call(p + "Admin_System_workbook_template_detail", "AddFriend", cls, "出差单"));
		// AddFriend replies only ok, so each template's id is looked up by its class and name.
		String t1 = one("select id from oa_workbook_template where class_id=? and name='请假单'", cls);
		String t2 = one("select id from oa_workbook_template where class_id=? and name='出差单'", cls);
		assertEquals("<ok>true</ok>", sa.call(p + "Admin_System_workbook_template_detail", "ReCode", t1, "QJ" + U));
		// A code already held by t1 cannot be given to t2, so codes are unique across templates.
		assertEquals("<ok>false</ok><error>代码已经存在</error>",
				sa.call(p + "Admin_System_workbook_template_detail", "ReCode", t2, "QJ" + U));

		// the form's document, its code help and a relative query, kept in its template folder
		assertEquals("<ok>true</ok>", sa.call(p + "Admin_System_workbook_template_detail", "saveDocument", "", t1, "<p>请假须知</p>"));
		assertEquals("<ok>true</ok>", sa.call(p + "CodeHelpManage", "Save", "{\"id\":\"ch1\",\"template\":\"" + t1
				+ "\",\"bz\":\"部门帮助\",\"cellalias\":\"bm\",\"worksheet\":\"0\",\"codetable\":\"部门\",\"relative\":\"code = bmdm;name = bmmc\"}"));
		// An empty bz is refused before anything is saved.
		assertEquals("<ok>false</ok><error>请输入说明</error>", sa.call(p + "CodeHelpManage", "Save",
				"{\"id\":\"ch2\",\"template\":\"" + t1 + "\",\"bz\":\"\",\"cellalias\":\"bm\",\"codetable\":\"部门\"}"));
		assertEquals("<ok>true</ok>", sa.call(p + "RelativeManage", "Save", "{\"id\":\"r1\",\"template\":\"" + t1
				+ "\",\"bz\":\"带出姓名\",\"dsn\":\"default\",\"worksheet\":\"0\",\"columnlist\":\"xm\",\"connection\":\"\","
				+ "\"sql\":\"select showname from news_user where name=:xm\",\"relative\":\"showname default xm2\"}"));
		// The saved document and the two XML files are checked on disk under the folder
		// getTemplatePath returns for t1.
		String path = LoadFlowFormConfig.getTemplatePath(1, t1, "form");
		assertEquals("<p>请假须知</p>", read(path + "/doc/doc.htm"));
		assertTrue(read(path + "/codehelp.xml").contains("<copy from=\"code\" to=\"bmdm\"/><copy from=\"name\" to=\"bmmc\"/>"));
		assertTrue(read(path + "/relative.xml").contains("<sql>select showname from news_user where name=:xm</sql>"));

		// a drop-down list of fixed values
		String ddlb = LoadFlowFormConfig.getFlowFormRoot() + "/1/editstyle/ddlb";
		// The value list "1 男;2 女" is split on ';' into items, each with data first and show
		// second. The items are written one per line, and the reply carries an empty id element.
		assertEquals("<ok>true</ok><id>", sa.call(p + "SQLDDLBManage", "SaveStatic", ddlb, "", "xb" + U, "性别", "1 男;2 女"));
		assertTrue(read(ddlb + "/xb" + U + ".xml").contains("<item data=\"1\" show=\"男\"/>\n<item data=\"2\" show=\"女\"/>"));
		// A repeated data value is refused, and the reply names that value.
		assertEquals("<ok>false</ok><error>数据值[ 1 ]重复了。</error>",
				sa.call(p + "SQLDDLBManage", "SaveStatic", ddlb, "", "xc" + U, "性别", "1 男;1 女"));
		// A name containing a path part is refused, so the file stays inside the ddlb folder.
		assertEquals("<ok>false</ok><error>名称不合法</error>",
				sa.call(p + "SQLDDLBManage", "SaveStatic", ddlb, "", "../x" + U, "性别", "1 男"));
	}

	@Test
	public void reportsAreDefinedAndListedOnceInTheirTree() throws Exception {
		String p = "dalnerio.report.rpc.";
		String root = tag(sa.call(p + "ReportTypeManage", "AddSubGroup", "0", "人事报表" + U), "id");
		String sub = tag(sa.call(p + "ReportTypeManage", "AddSubGroup", root, "考勤"), "id");
		assertEquals("<ok>true</ok>", sa.call(p + "ReportManage", "New", sub, "月考勤" + U));
		assertEquals("<ok>true</ok>", sa.call(p + "ReportManage", "New", sub, "年假" + U));
		assertEquals("<ok>false</ok><error>该报表已经存在。</error>", sa.call(p + "ReportManage", "New", sub, "年假" + U));
		// New replies only ok, so the report id is found by its name.
		String r1 = one("select id from oa_report where name=?", "月考勤" + U);
		assertTrue(sa.call(p + "ReportManage", "Edit", r1, sub, "月考勤表" + U, "5", "按月", "1").startsWith("<ok>true</ok>"));
		assertEquals("<ok>false</ok><error>名称不能为空。</error>", sa.call(p + "ReportManage", "Edit", r1, sub, "", "5", "", "1"));
		// each report has its own form template in a template class named after the report type
		assertEquals("报表：月考勤" + U, one("select b.name from oa_report a, oa_workbook_template b where a.template_id=b.id and a.id=?", r1));
		// The owner list "0,1" becomes two oa_report_owner rows.
		assertEquals("<ok>true</ok>", sa.call(p + "ReportManage", "AddOwner", r1, "0,1"));
		assertEquals("2", one("select count(*) from oa_report_owner where report_id=?", r1));

		String tree = sa.bean("dalnerio.report.jstl.ReportTreeList");
		// Splitting on the quoted node key gives one more part than there are occurrences, so this
		// asserts that the report is listed exactly once.
		assertEquals(tree, 1, tree.split("'report_" + r1 + "'").length - 1);
		assertTrue(tree.indexOf("'item_" + sub + "','item_" + root + "','考勤'") > 0);
	}

	@Test
	public void codeTablesAreDefinedEditedAndLookedUp() throws Exception {
		String type = tag(sa.call("dalnerio.code.rpc.CodeTypeManage", "AddSubGroup", "0", "基础代码" + U), "id");
		String m = "dalnerio.code.rpc.CodeManage";
		assertEquals("<ok>true</ok>", sa.call(m, "New", type, "部门" + U));
		String code = one("select id from oa_code where name=?", "部门" + U);
		String table = "code_dept_" + U;
		assertEquals("<ok>false</ok><error>表名称必须是由字母开头，并由字母，数字或下划线组成的字符串</error>",
				sa.call(m, "Edit", "{\"id\":\"" + code + "\",\"name\":\"部门" + U + "\",\"tablename\":\"1dept\"}"));
		assertTrue(sa.call(m, "Edit", "{\"id\":\"" + code + "\",\"name\":\"部门" + U + "\",\"tablename\":\"" + table + "\"}").startsWith("<ok>true"));
		assertEquals("<ok>true</ok>", sa.call(m, "CreateTable", code));
		assertEquals("<ok>true</ok>", sa.call(m, "AddOwner", code, "1"));
		// the table of the form written from template/treecode.xml, as the form designer makes it
		Connection con = DBF.getInstance().getConnection();
		try {
			// The connection is released in finally even if InitFlowTables throws.
			new DBInit(System_BaseInfo.AppRoot).InitFlowTables(con, null);
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}

		String t = "dalnerio.code.rpc.TreeCodeClassManage";
		// Level codes are unique within one parent: "01" again under root is refused, and an empty
		// code is refused too.
		String hq = tag(sa.call(t, "NewSubItem", table, "root", "01", "总部"), "id");
		assertTrue(sa.call(t, "NewSubItem", table, "root", "02", "分公司").startsWith("<ok>true"));
		assertEquals("<ok>false</ok><error>该级内编码已经存在。</error>", sa.call(t, "NewSubItem", table, "root", "01", "重复"));
		assertEquals("<ok>false</ok><error>级内编码不能为空</error>", sa.call(t, "NewSubItem", table, "root", "", "空"));
		String office = tag(sa.call(t, "NewLeafItem", table, hq, "01", "办公室"), "id");
		assertTrue(sa.call(t, "ReName", table, office, "综合办公室").startsWith("<ok>true"));
		// A leaf's classcode joins its parent's level code and its own with '.', giving 01 + 01 =
		// "01.01". Its parentpath holds the parent's name, and the parent's hasleaf becomes 1.
		assertEquals("01.01", one("select classcode from " + table + " where id=?", office));
		assertEquals("总部", one("select parentpath from " + table + " where id=?", office));
		assertEquals("1", one("select hasleaf from " + table + " where id=?", hq));

		String help = sa.zrpc("dalnerio.code.rpc.TreeCodeHelp", "getChildrenCode", "{table:'" + table + "',parentid:'" + hq + "'}");
		assertTrue(help, help.contains("[<font color=green>01</font>]<span") && help.contains(">综合办公室</span>"));
		// Lookup by key matches part of the name: "办公" finds 综合办公室 and shows its full class code.
		String byKey = sa.bean("dalnerio.code.jstl.TreeCodeHelpByKey", "table", table, "key", "办公");
		assertTrue(byKey, byKey.contains("[01.01]</font>综合办公室"));
		String tree = sa.bean("dalnerio.code.jstl.CodeTreeList");
		assertEquals(tree, 1, tree.split("'treecode_code_" + code + "'").length - 1);
	}

	@Test
	public void boxesAndMapShowsAreKept() throws Exception {
		String b = "dalnerio.box.rpc.BoxManage";
		assertEquals("<ok>true</ok>", sa.call(b, "NewBox", ""));
		// NewBox returns no id, so the highest id is taken as the new box.
		String box = one("select max(id) from oa_box");
		assertEquals("<ok>true</ok>", sa.call(b, "setHTML", box, " <b>公告栏</b> "));
		assertEquals("<ok>true</ok>", sa.call(b, "SetHeadHeight", box, "30"));
		assertEquals("<ok>true</ok>", sa.call(b, "Clone", box));
		assertEquals("<b>公告栏</b>", one("select html from oa_box where id=?", box));
		assertEquals("30", one("select headheight from oa_box where id=(select max(id) from oa_box)"));
		// A non-numeric id fails number parsing, and that exception's message is passed back as
		// the error.
		assertEquals("<ok>false</ok><error>For input string: \"abc\"</error>", sa.call(b, "setHTML", "abc", "x"));
		assertTrue(sa.bean("dalnerio.box.jstl.BoxOneInfo", "id", box).contains("headheight=30"));

		String p = "dalnerio.mapshow.rpc.";
		String type = tag(sa.call(p + "MapShowTypeManage", "AddSubGroup", "0", "厂区" + U), "id");
		assertEquals("<ok>true</ok>", sa.call(p + "MapShowManage", "New", type, "车间图" + U));
		assertEquals("<ok>true</ok>", sa.call(p + "MapShowManage", "New", type, "仓库图" + U));
		String map = one("select id from oa_mapshow where name=?", "车间图" + U);
		// The map code must be lowercase: "CJ" is refused and "cj" is stored.
		assertEquals("<ok>false</ok><error>表的名称必须是小写。</error>",
				sa.call(p + "MapShowManage", "Edit", "{\"id\":\"" + map + "\",\"name\":\"车间图" + U + "\",\"code\":\"CJ\"}"));
		assertTrue(sa.call(p + "MapShowManage", "Edit", "{\"id\":\"" + map + "\",\"name\":\"车间图" + U + "\",\"code\":\"cj\"}").startsWith("<ok>true"));
		assertEquals("cj", one("select code from oa_mapshow where id=?", map));
		String r = sa.zrpc(p + "MapShowRPC", "saveHotPointDefine", "{id:" + map + ",hotpoint:[{x:10,y:20,name:'一号机床'},{x:5,y:6,name:'二号'}]}");
		assertTrue(r, r.contains("\"success\":true"));
		assertTrue(read(System_BaseInfo.AppRoot + "/mapshow/" + map + "/hotpoint.json").contains("\"name\": \"一号机床\""));
		String list = sa.bean("dalnerio.mapshow.jstl.MapShowConfigInfo", "id", map);
		// billPath is built as "/" followed by the map's type name.
		assertTrue(list, list.contains("<td>billPath</td><td>/厂区" + U + "</td>"));
	}

	@Test
	public void theFullTextSearchShowsTheHitsTheUserMaySee() throws Exception {
		// the index as an indexer leaves it: news, and the private log of another user
		String subject = NewsJobsTest.subject("全文");
		// The last argument true creates a new index in place of any existing one. CJKAnalyzer
		// splits Chinese text into character pairs, so the key 年会 matches inside longer text.
		IndexWriter w = new IndexWriter(MyDir.GetRootPath() + File.separator + "全文检索", new CJKAnalyzer(), true);
		// Each row holds tasktable, taskid, userid, title and summary. The key 年会 occurs in the
		// first news item and in user 99's log, but not in the second news item.
		String[][] docs = { { "news_news", "1", "0", "年会安排", "年会在二楼" }, { "news_news", "2", "0", "放假通知", "元旦放假" },
				{ "oa_mylog", "9", "99", "日志", "年会感想" } };
		for (String[] d : docs) {
			Document doc = new Document();
			doc.add(Field.Keyword("tasktable", d[0]));
			doc.add(Field.Keyword("taskid", d[1]));
			doc.add(Field.Keyword("primarykey", d[0] + d[1]));
			// Keyword fields are stored and indexed untokenized, so userid and tasktable can be
			// matched exactly when visibility is decided.
			doc.add(Field.Keyword("userid", d[2]));
			doc.add(Field.Keyword("subjectid", subject));
			doc.add(Field.Keyword("indextype", "新闻"));
			doc.add(Field.Text("title", d[3]));
			// The summary is stored only, so it is shown in results but never searched; the body
			// repeats the title and summary for matching.
			doc.add(Field.UnIndexed("summary", d[4]));
			doc.add(Field.Text("body", d[3] + " " + d[4]));
			w.addDocument(doc);
		}
		w.close();
		String page = sa.bean("dalnerio.fullsearch.jstl.FullContentSearch", "keys", "年会");
		// Both matching documents are counted, and NotAllCanSee is true because one of them is not
		// shown to this user. The visible news hit links to viewnews.jsp with its taskid.
		assertTrue(page, page.contains("<td>RowCount</td><td>2</td>") && page.contains("<td>NotAllCanSee</td><td>true</td>"));
		assertTrue(page, page.contains("title=年会安排, summary=年会在二楼, indextype=新闻, url=viewnews.jsp?newsid=1}]"));
		// An empty key gives an empty result list.
		assertTrue(sa.bean("dalnerio.fullsearch.jstl.FullContentSearch", "keys", "").contains("<td>results</td><td>[]</td>"));
	}
}
