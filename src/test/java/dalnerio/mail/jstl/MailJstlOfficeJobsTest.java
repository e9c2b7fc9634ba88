/*
 * Exercises the office pages through logged-in clients: personal and system favorites with
 * department and role rights, tiles, document templates, the per-user file area and sharing, the
 * admin pages of users, groups, topics and subjects, and the system monitor pages. The class setup
 * starts the server once, makes one member and one outsider, puts each in a new group of its own
 * and keeps an admin client in static fields for the tests. The department grants and visibility
 * checks rest on which group holds which user. Page values are read with field, and new ids are
 * cut out of the id tag of RPC replies with regular expressions.
 */
package dalnerio.mail.jstl;

import static dalnerio.mail.jstl.MailJstlSupport.count;
import static dalnerio.mail.jstl.MailJstlSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import dalnerio.AppServer;

/** Favorites and tiles, document templates, my files, the admin pages of users and groups, the system pages. */
public class MailJstlOfficeJobsTest {

	/**
	 * Ids made once in the class setup; member belongs to group1 and outsider to group2, and every
	 * test reads these.
	 */
	static int member, outsider;
	static String group1, group2;
	static AppServer.Client admin;

	@BeforeClass
	public static void people() throws Exception {
		AppServer.start();
		member = MailJstlSupport.newUser("office_in", "内勤");
		outsider = MailJstlSupport.newUser("office_out", "外勤");
		admin = MailJstlSupport.login("admin", "admin");
		// Adds a top-level group under parent 0 and keeps the number from the id tag of the reply.
		group1 = admin.call("dalnerio.mail.rpc.Admin_System_Group", "AddSubGroup", "0", "办公室", "1").replaceAll(".*<id>(\\d+)</id>.*", "$1");
		group2 = admin.call("dalnerio.mail.rpc.Admin_System_Group", "AddSubGroup", "0", "外联部", "1").replaceAll(".*<id>(\\d+)</id>.*", "$1");
		// Puts office_in into group1 and, on the next line, office_out into group2.
		assertEquals("<ok>true</ok>", admin.call("dalnerio.mail.rpc.Admin_MyUser", "AddFriend", group1, "office_in"));
		assertEquals("<ok>true</ok>", admin.call("dalnerio.mail.rpc.Admin_MyUser", "AddFriend", group2, "office_out"));
	}

	@Test
	public void favoritesSystemFavoritesRightsAndTiles() throws Exception {
		AppServer.Client in = MailJstlSupport.login("office_in", "123");
		String rs = "dalnerio.mail.rpc.FavoriteClassManage";
		// Makes a personal favorites class for office_in; the two links below are filed under its
		// id.
		String tools = in.call(rs, "AddSubGroup", "0", "Tools").replaceAll(".*<id>(\\d+)</id>.*", "$1");
		assertEquals("<ok>true</ok>", in.call(rs, "EditFavorite", "0", tools, "Search", "http://localhost/search", "1", "_blank"));
		assertEquals("<ok>true</ok>", in.call(rs, "EditFavorite", "0", tools, "Wiki", "http://localhost/wiki", "2", "_blank"));
		// A favorite with an empty address is refused.
		assertEquals("<ok>false</ok><error>请输入地址</error>", in.call(rs, "EditFavorite", "0", tools, "NoUrl", "", "3", "_blank"));
		String page = in.bean("dalnerio.mail.jstl.MyFavorite");
		// Each link shows up once in the tree with its class, name and address, so the two counts
		// add up to 2.
		assertEquals(2, count(field(page, "TreeHTML"), "'favorite_item_" + tools + "','Search','http://localhost/search'")
				+ count(field(page, "TreeHTML"), "'favorite_item_" + tools + "','Wiki','http://localhost/wiki'"));
		// Personal favorites belong to their owner, so the outsider's tree is empty.
		assertEquals("", field(MailJstlSupport.login("office_out", "123").bean("dalnerio.mail.jstl.MyFavorite"), "TreeHTML"));
		assertTrue(field(in.bean("dalnerio.mail.jstl.MyFavoriteClassInfo", "id", tools), "groupInfo").contains("name=Tools"));
		assertTrue(field(in.bean("dalnerio.mail.jstl.MyFavoriteClass", "arg1", "favorite.jsp"), "TreeHTML").contains("'Wiki'"));

		// a system class that only one department may see
		rs = "dalnerio.mail.rpc.FavoriteSysClassManage";
		String cls = admin.call(rs, "AddSubGroup", "0", "内部办公").replaceAll(".*<id>(\\d+)</id>.*", "$1");
		// A second system class with the same name is refused.
		assertEquals("<ok>false</ok><error>该名称已经存在</error>", admin.call(rs, "AddSubGroup", "0", "内部办公"));
		// An empty first argument adds a new shortcut under the class; its id is kept as leaf for
		// the tile and the rights below.
		String leaf = admin.call(rs, "EditFavorite", "", cls, "内部邮件", "innermail.jsp", "1", "mainFrame", "mail", "", "", "")
				.replaceAll(".*<id>(\\d+)</id>.*", "$1");
		admin.call(rs, "EditFavorite", "", cls, "日程", "schedule.jsp", "2", "mainFrame", "plan", "", "", "");
		assertTrue(admin.call(rs, "Edit", cls, "0", "内部办公", "", "10", "0", "").startsWith("<ok>true</ok>"));
		// Grants the class to group1 only; the JSON holds one depart_ key for each checked group,
		// here with the value 1.
		assertEquals("<ok>true</ok>", admin.call(rs, "SetDepartment", "{\"id\":\"" + cls + "\",\"depart_" + group1 + "\":\"1\"}"));
		page = admin.bean("dalnerio.mail.jstl.SystemFavorateRight", "id", cls);
		assertEquals("内部办公", field(page, "FavorateName"));
		assertTrue(field(page, "GroupHTML").contains("name=\"depart_" + group1 + "\"   checked"));
		// The member, who is in group1, finds the class id three times in the system favorites
		// tree, while the outsider, whose group has no grant, finds it nowhere.
		assertEquals(3, count(field(in.bean("dalnerio.mail.jstl.SystemFavorite"), "TreeHTML"), "sysfavorite_item_" + cls + "'"));
		assertEquals(0, count(field(MailJstlSupport.login("office_out", "123").bean("dalnerio.mail.jstl.SystemFavorite"), "TreeHTML"),
				"sysfavorite_item_" + cls + "'"));
		assertTrue(field(admin.bean("dalnerio.mail.jstl.SystemFavoriteInfo", "id", leaf), "Info").contains("url=innermail.jsp"));
		assertTrue(field(admin.bean("dalnerio.mail.jstl.SystemFavoriteClassInfo", "id", cls), "groupInfo").contains("name=内部办公"));
		page = admin.bean("dalnerio.mail.jstl.SystemFavoriteClass", "arg1", "edit.jsp");
		assertTrue(field(page, "TreeHTML").contains("'内部邮件'"));
		// The keys filter on schedule drops the innermail shortcut from the tree.
		assertTrue(field(admin.bean("dalnerio.mail.jstl.SystemFavoriteClass", "arg1", "edit.jsp", "keys", "schedule"), "TreeHTML")
				.indexOf("'内部邮件'") < 0);

		// a tile for the shortcut, placed on a screen (no job of the program writes the screens)
		page = admin.bean("dalnerio.mail.jstl.SystemFavoriteMetro", "type_", "oa_favorite_sys", "ref_id", leaf);
		// The tile page for a shortcut that has no tile yet shows this bgcolor value.
		assertTrue(field(page, "info").contains("bgcolor=随机"));
		Map<String, Object> screen = new LinkedHashMap<String, Object>();
		screen.put("pid", 0);
		screen.put("name", "首屏");
		screen.put("no", 1);
		screen.put("formobile", 0);
		screen.put("colcount", 4);
		screen.put("rowcount_", 2);
		MailJstlSupport.insert("oa_metroscreen", screen);
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		// The item's pid is the screen just inserted, found as the highest id in the table, so the
		// item row sits under that screen in the same table.
		item.put("pid", MailJstlSupport.intFromSQL("select max(id) from oa_metroscreen"));
		item.put("no", 1);
		item.put("favorite_id", Integer.valueOf(leaf));
		MailJstlSupport.insert("oa_metroscreen", item);
		// a tile shows only what the viewer's role is granted (the basic role every user gets)
		int role = MailJstlSupport.intFromSQL("select min(id) from oa_role where name='基本角色'");
		// Grants the class as a folder and the shortcut as a url to that role; the first pass
		// sends {resourcetype:'folder',resourceid:<cls>,roleid:<role>,operationid:0,grantstate:1}.
		for (String grant : new String[] { "folder',resourceid:" + cls, "url',resourceid:" + leaf })
			assertTrue(admin.zrpc("dalnerio.RBAC.RoleRightManage", "setGrantStateSimple",
					"{resourcetype:'" + grant + ",roleid:" + role + ",operationid:0,grantstate:1}").contains("\"success\":true"));
		// A new session is opened after the grants have been made.
		AppServer.Client in2 = MailJstlSupport.login("office_in", "123");
		page = in2.bean("dalnerio.mail.jstl.SystemMetro");
		// The one screen inserted above is the only one listed.
		assertEquals("[首屏]", field(page, "screenList"));
		assertTrue(field(page, "info").contains("name=内部邮件"));
		// the menu by role rights: the granted shortcut only
		page = field(in2.bean("dalnerio.mail.jstl.SystemFavoriteRBAC"), "TreeHTML");
		assertTrue(page.contains("内部邮件</span>"));
		// The other shortcut of the class was not granted to the role, so the menu leaves it out.
		assertTrue(page.indexOf("日程") < 0);
	}

	@Test
	public void documentTemplates() throws Exception {
		String rs = "dalnerio.mail.rpc.Admin_System_template_class";
		// Adds a template class and keeps its id; a second class is added below, and adding the
		// first name again is refused.
		String notice = admin.call(rs, "AddSubGroup", "0", "公函", "public").replaceAll(".*<id>(\\d+)</id>.*", "$1");
		admin.call(rs, "AddSubGroup", "0", "协议", "public");
		assertEquals("<ok>false</ok><error>该名称已经存在</error>", admin.call(rs, "AddSubGroup", "0", "公函", "public"));
		rs = "dalnerio.mail.rpc.Admin_System_template_detail";
		// Adds two templates by name under the first class.
		assertEquals("<ok>true</ok>", admin.call(rs, "AddFriend", notice, "通知样板"));
		assertEquals("<ok>true</ok>", admin.call(rs, "AddFriend", notice, "函件样板"));
		String page = admin.bean("dalnerio.mail.jstl.DocTemplateDetail", "id", notice);
		assertEquals("2", field(page, "RowCount"));
		// Takes the id that follows the template name inside its row of the data script.
		String id = field(page, "dataScript").replaceAll("(?s).*\\[\"通知样板\",\"(\\d+)\"\\].*", "$1");
		// Saves content for the template; the same call with an empty name is refused on the next
		// line.
		assertTrue(admin.call(rs, "Edit", id, notice, "通知样板", "free", "<p>样板内容</p>", "", "2").startsWith("<ok>true</ok>"));
		assertEquals("<ok>false</ok><error>名称不能为空。</error>", admin.call(rs, "Edit", id, notice, "", "free", "x", "", "2"));

		page = admin.bean("dalnerio.mail.jstl.DocTemplateInfo", "id", id);
		assertTrue(field(page, "Info").contains("content=<p>样板内容</p>"));
		assertEquals("/公函", field(page, "groupPath"));
		// The template source comes back URL-encoded, so <p> starts as %3Cp%3E.
		assertTrue(field(admin.bean("dalnerio.mail.jstl.DocTemplate", "id", id), "htmlSource").startsWith("%3Cp%3E"));
		page = admin.bean("dalnerio.mail.jstl.DocTemplateHelp");
		assertTrue(field(page, "TreeHTML").contains("SelectTemplate(" + id + " , \\'通知样板\\')"));
		assertTrue(field(admin.bean("dalnerio.mail.jstl.DocTemplateClass", "arg1", "true", "arg2", "doc.jsp"), "TreeHTML").contains("'协议'"));
		// The class path shows the class name under the root.
		assertEquals("/公函", field(admin.bean("dalnerio.mail.jstl.DocTemplateClassInfo", "arg1", "true", "id", notice), "groupPath"));
	}

	@Test
	public void myFilesSearchShareAndUpload() throws Exception {
		AppServer.Client in = MailJstlSupport.login("office_in", "123");
		// The user's file root as an absolute path on the server; the folders are made under it.
		String root = field(in.bean("dalnerio.mail.jstl.MyFile"), "FullPath");
		for (String left : new String[] { "Reports", "Photos" }) // an earlier run's folders (the file root is kept)
			dalnerio.util.FF.DelTree(root + "/" + left);
		String rs = "dalnerio.mail.rpc.FileManage";
		assertTrue(in.call(rs, "NewDir", root, "Reports").startsWith("<ok>true</ok>"));
		assertTrue(in.call(rs, "NewDir", root, "Photos").startsWith("<ok>true</ok>"));
		// Making an existing folder again is refused, and so is a folder outside the user's root
		// on the next line.
		assertEquals("<ok>false</ok><error>名称不合法或者已经存在</error>", in.call(rs, "NewDir", root, "Reports"));
		assertEquals("<ok>false</ok><error>此路径不允许执行该操作。</error>", in.call(rs, "NewDir", "/tmp", "x"));
		// Makes a document and a workbook in Reports; the list below shows the document as
		// plan.kno.
		assertTrue(in.call(rs, "NewDoc", root + "/Reports", "plan").startsWith("<ok>true</ok>"));
		assertTrue(in.call(rs, "NewExcel", root + "/Reports", "budget").startsWith("<ok>true</ok>"));

		String page = in.bean("dalnerio.mail.jstl.MyFile", "path", root + "/Reports");
		assertEquals("3", field(page, "FileCount")); // [..], budget, plan
		assertTrue(field(page, "FileListScript").contains("\"plan.kno\",\"kno\""));
		// The shown path is relative to the user's root.
		assertEquals("/Reports", field(page, "FullPathScript"));

		String tree = field(in.bean("dalnerio.mail.jstl.MyDir", "path", root), "UserDirHTML");
		// The tree script adds its nodes as d.add(id, parent, ...); the node whose parent is -1 is
		// the root, and its myselfs: id is kept.
		String rootNode = tree.replaceAll("(?s).*d\\.add\\('(myselfs:[0-9A-F]+)',-1,.*", "$1");
		// Reports is the node whose parent is the root node and whose text ends in Reports.
		String reports = tree.replaceAll("(?s).*d\\.add\\('(myselfs:[0-9A-F]+)','" + rootNode + "','[^']*Reports'.*", "$1");
		// The search starts from the root node, finds plan.kno by its name, and gives an empty
		// list for a word nothing matches.
		page = in.bean("dalnerio.mail.jstl.MyFileSearch", "search_path", rootNode, "search_keys", "plan");
		assertTrue(field(page, "info").contains("name=plan.kno"));
		assertEquals("[]", field(in.bean("dalnerio.mail.jstl.MyFileSearch", "search_path", rootNode, "search_keys", "nothing"), "info"));
		assertTrue(field(in.bean("dalnerio.mail.jstl.MyDirHelp"), "UserDirHTML").contains("我的知识库"));

		// The security page takes the tree node id and gives the path name that ShareTo expects.
		page = in.bean("dalnerio.mail.jstl.MyFileSecurityJSTL", "file", reports);
		assertEquals("false", field(page, "IsShared"));
		String pathName = field(page, "pathName");
		// Sharing without a share name is refused.
		assertEquals("<ok>false</ok><error> 请输入共享名</error>", in.call(rs, "ShareTo", pathName, "", "0", "office_out"));
		assertEquals("<ok>true</ok>", in.call(rs, "ShareTo", pathName, "共享报告", "0", "office_out"));
		page = in.bean("dalnerio.mail.jstl.MyFileSecurityJSTL", "file", reports);
		assertEquals("true", field(page, "IsShared"));
		assertEquals("office_out", field(page, "ShareToNameList"));
		assertEquals("共享报告", field(page, "SharedAs"));
		// The upload page turns the node id back into the folder's full path.
		assertEquals(root + "/Reports", field(in.bean("dalnerio.mail.jstl.MyFileUploadJSTL", "path", reports), "ToPath"));
		// the one it is shared with finds it among his neighbours
		assertTrue(field(MailJstlSupport.login("office_out", "123").bean("dalnerio.mail.jstl.MyDir"), "UserDirHTML").contains("共享报告"));
	}

	@Test
	public void usersGroupsUnitsTopicsAndSubjectsAsAdminPagesShowThem() throws Exception {
		String page = admin.bean("dalnerio.mail.jstl.System_user", "firstchar", "all");
		assertTrue(field(page, "Info").contains("name=office_in"));
		assertEquals("所有", field(page, "UnitTip"));
		// With firstchar key the list holds only users matching the key, here the one map of
		// office_out with its id.
		assertTrue(field(admin.bean("dalnerio.mail.jstl.System_user", "firstchar", "key", "key", "office_o"), "Info")
				.matches("\\[\\{name=office_out, showname=外勤, id=" + outsider + "\\}\\]"));
		page = admin.bean("dalnerio.mail.jstl.System_user_someone", "userid", String.valueOf(member));
		assertTrue(field(page, "groupList").contains("name=办公室"));
		assertTrue(field(admin.bean("dalnerio.mail.jstl.UserStateQuery", "key", "office"), "info").contains("name=office_in"));

		assertTrue(field(admin.bean("dalnerio.mail.jstl.System_Group"), "userGroupHTML").contains("外联部"));
		assertTrue(field(admin.bean("dalnerio.mail.jstl.System_Group_table"), "userGroupHTML").contains("内勤(office_in)"));
		assertTrue(field(admin.bean("dalnerio.mail.jstl.System_GroupInfo", "id", group1), "groupInfo").contains("name=办公室"));
		page = admin.bean("dalnerio.mail.jstl.MyUser", "id", group1);
		assertEquals("/办公室", field(page, "groupPath"));
		assertTrue(field(page, "dataScript").contains("\"office_in\",\"内勤\""));
		assertTrue(field(admin.bean("dalnerio.mail.jstl.UserGroupHelp"), "TreeHTML").contains("SelectGroup(" + group2 + ",\"外联部\")"));
		assertTrue(field(admin.bean("dalnerio.mail.jstl.UserHelpByKey", "key", "office_o"), "HTML").contains("'office_out','外勤'"));
		assertEquals("", field(admin.bean("dalnerio.mail.jstl.UserHelpByKey", "key", "nobody-at-all"), "HTML"));
		// The unit select page counts one unit.
		assertEquals("1", field(admin.bean("dalnerio.mail.jstl.UnitSelect"), "UnitCount"));

		// a group leader
		assertEquals("<ok>true</ok>", admin.call("dalnerio.mail.rpc.Admin_System_User", "SetDepartment",
				"{\"id\":\"" + outsider + "\",\"depart_" + group1 + "\":\"1\"}"));
		// After SetDepartment, office_out is a leader of group1, which the admin page shows as
		// checked and office_out's own page lists.
		assertTrue(field(admin.bean("dalnerio.mail.jstl.UserMasteredGroup", "id", String.valueOf(outsider)), "GroupHTML")
				.contains("name=\"depart_" + group1 + "\"   checked"));
		assertEquals("[{id=" + group1 + ", name=办公室}]",
				field(MailJstlSupport.login("office_out", "123").bean("dalnerio.mail.jstl.MastedGroupList"), "GroupList"));

		// a user's own groups of linkmen, his assistants, the groups mapped to him for a purpose
		AppServer.Client in = MailJstlSupport.login("office_in", "123");
		// The regular expression accepts a minus sign because the user's own linkman groups get
		// negative ids.
		String friends = in.call("dalnerio.mail.rpc.Admin_MyUserGroup2", "AddSubGroup", "0", "朋友").replaceAll(".*<id>(-?\\d+)</id>.*", "$1");
		assertTrue(in.call("dalnerio.mail.rpc.Admin_MyUserGroup2", "AddSubGroup", "0", "同学").startsWith("<ok>true</ok>"));
		// The super administrator may not make linkman groups of his own.
		assertEquals("<ok>false</ok><error>超级管理员不允许设置自己的联系人</error>",
				admin.call("dalnerio.mail.rpc.Admin_MyUserGroup2", "AddSubGroup", "0", "x"));
		assertTrue(in.call("dalnerio.mail.rpc.AddressBookManage", "Edit", "{\"name\":\"Sun\",\"email\":\"sun@example.org\",\"tel\":\"777\"}")
				.startsWith("<ok>true</ok>"));
		// Files the address book entry Sun, by name, into the friends group.
		assertEquals("<ok>true</ok>", in.call("dalnerio.mail.rpc.Admin_MyLinkman", "AddFriend", friends, "Sun"));
		// Both groups made above show an edit link with a negative id.
		assertEquals(2, count(field(in.bean("dalnerio.mail.jstl.MyUserGroup2"), "userGroupHTML"), "mylinkmangroup_edit2.jsp?id=-"));
		assertEquals("/朋友", field(in.bean("dalnerio.mail.jstl.MyUserGroupInfo2", "id", friends), "groupPath"));
		assertTrue(field(in.bean("dalnerio.mail.jstl.MyUser2", "id", friends), "dataScript").contains("[\"Sun\",\"777\""));
		assertEquals("<ok>true</ok>", in.call("dalnerio.mail.rpc.Admin_MyUser", "AddAssistant", String.valueOf(outsider)));
		assertTrue(field(in.bean("dalnerio.mail.jstl.MyAssistant"), "dataScript").contains("[\"office_out\",\"外勤\""));
		// Maps group2 to member for type 5; the admin page and member's own help tree then both
		// show group2 when asked with the same typeid.
		assertEquals("<ok>true</ok>", admin.call("dalnerio.mail.rpc.Admin_System_User", "SetDepartmentMap",
				"{\"id\":\"" + member + "\",\"typeid\":\"5\",\"depart_" + group2 + "\":\"1\"}"));
		assertTrue(field(admin.bean("dalnerio.mail.jstl.UserMasteredGroupMap", "id", String.valueOf(member), "typeid", "5"), "GroupHTML")
				.contains("name=\"depart_" + group2 + "\"   checked"));
		assertTrue(field(in.bean("dalnerio.mail.jstl.UserMappedGroupHelp", "typeid", "5"), "TreeHTML").contains("groupid:" + group2 + ";"));

		String rs = "dalnerio.mail.rpc.TopicManage";
		assertEquals("<ok>true</ok>", admin.call(rs, "New", "公告栏"));
		// A second topic with the same name is refused.
		assertEquals("<ok>false</ok><error>该专题已经存在。</error>", admin.call(rs, "New", "公告栏"));
		page = admin.bean("dalnerio.mail.jstl.TopicList");
		// Cuts out the id of the topic by its name from the topic list.
		String topic = field(page, "topicList").replaceAll("(?s).*\\{id=(\\d+), name=公告栏,.*", "$1");
		assertEquals("<ok>true</ok>", admin.call(rs, "SetDepartment", "{\"id\":\"" + topic + "\",\"depart_" + group2 + "\":\"1\"}"));
		page = admin.bean("dalnerio.mail.jstl.Topic_Group", "id", topic);
		assertEquals("公告栏", field(page, "TopicName"));
		assertTrue(field(page, "GroupHTML").contains("name=\"depart_" + group2 + "\"   checked"));

		rs = "dalnerio.mail.rpc.Admin_Subject";
		String news = admin.call(rs, "AddSubSubject", "0", "要闻").replaceAll(".*<id>(\\d+)</id>.*", "$1");
		// Adds a subject under the first one, so its path names both levels.
		String home = admin.call(rs, "AddSubSubject", news, "省内").replaceAll(".*<id>(\\d+)</id>.*", "$1");
		assertTrue(field(admin.bean("dalnerio.mail.jstl.System_Subject"), "SubjectHTML").contains("text:省内;"));
		assertEquals("/要闻/省内", field(admin.bean("dalnerio.mail.jstl.System_SubjectInfo", "id", home), "SubjectPath"));
		assertEquals("要闻", field(admin.bean("dalnerio.mail.jstl.Subject_Group", "id", news), "SubjectName"));
	}

	@Test
	public void systemPages() throws Exception {
		assertEquals("<ok>true</ok>", admin.call("dalnerio.mail.rpc.Admin_System_Base", "SetHomeTitle", "协同办公"));
		assertEquals("协同办公", field(admin.bean("dalnerio.mail.jstl.System_BaseInfo"), "HomeTitle"));
		// Sends the page items as parallel arrays, where the same index in id, name and url
		// describes one item.
		assertTrue(admin.call("dalnerio.mail.rpc.Admin_System_User", "setUserPageConfig",
				"{\"id\":[\"1\",\"2\"],\"name\":[\"首页\",\"日程\"],\"url\":[\"home.jsp\",\"schedule.jsp\"]}").startsWith("<ok>true</ok>"));
		String page = admin.bean("dalnerio.mail.jstl.UserPageConfig");
		assertTrue(field(page, "itemList").contains("name=日程, url=schedule.jsp"));
		// The page lists ten items, more than the two sent, so the count covers every item it
		// shows.
		assertEquals(10, count(field(page, "itemList"), "{id="));

		// a user's desktop: a row of two columns added to his layout
		AppServer.Client in = MailJstlSupport.login("office_in", "123");
		// Adds a row of two columns to the layout of the user whose id is given last.
		assertEquals("<ok>true</ok>", in.call("dalnerio.home.HomeMainBody", "NewRow", "2", "0", "user", String.valueOf(member)));
		page = field(in.bean("dalnerio.mail.jstl.UserDesktop"), "HTML");
		assertTrue(page, page.startsWith("<table id=wiseoamainlayout"));
		// Each of the two columns takes half of the row width.
		assertEquals(2, count(page, "width='50%'"));

		// the registration page shows the unregistered state
		page = admin.bean("dalnerio.mail.jstl.System_Registjstl");
		assertEquals("false", field(page, "isRegisted"));

		// the SQL monitor lists a statement while it runs (a search of the notices that a mail leaves)
		MailJstlSupport.login("office_out", "123"); // known to the program's user cache
		// The mail leaves notice rows, which the persistance call saves, so the slow search below
		// has rows to scan.
		MailJstlMailJobsTest.send("office_in", "monitor", "office_out", "", "x");
		IM.server.ServerAction.persistance();
		// For each notice row the condition counts a cross join of two 2500-row ranges, 6,250,000
		// pairs, which keeps the statement running long enough to show up in the monitor.
		Thread slow = new Thread() {
			public void run() {
				try {
					admin.bean("dalnerio.mail.jstl.MessageSearch", "arg2", "x.jsp", "arg1",
							"(select count(*) from system_range(1,2500) a, system_range(1,2500) b where a.x <> oa_message.id) > 0");
				} catch (Exception e) {
				}
			}
		};
		slow.start();
		String sqls = "[]";
		// Asks the monitor every 100 ms, up to 100 times, until the slow statement appears.
		for (int i = 0; i < 100 && sqls.indexOf("system_range") < 0; i++) {
			Thread.sleep(100);
			sqls = field(admin.bean("dalnerio.mail.jstl.SqlMonitor"), "sqls");
		}
		slow.join();
		assertTrue(sqls, sqls.contains("from oa_message"));
		// Once the search thread has ended, the statement is gone from the monitor's list.
		assertTrue(field(admin.bean("dalnerio.mail.jstl.SqlMonitor"), "sqls").indexOf("system_range") < 0);

		// the monitor lists who is waiting for pushed messages
		final AppServer.Client waiting = MailJstlSupport.login("office_out", "123");
		// The getMessage call waits for pushed messages, which is what puts the user in the online
		// list; a daemon thread does not keep the test run alive while it waits.
		Thread push = new Thread() {
			public void run() {
				try {
					waiting.zrpc("IM.server.PushServer", "getMessage", "{type:'default'}");
				} catch (Exception e) {
				}
			}
		};
		push.setDaemon(true);
		push.start();
		// Polls every 100 ms, up to 50 times, until the waiting user's display name is in the
		// list.
		for (int i = 0; i < 50 && !SystemMoniter.onlineUserList().contains("外勤"); i++)
			Thread.sleep(100);
		assertTrue(SystemMoniter.onlineUserList().contains("外勤"));

		// the IM state: a client that told the IM server who it is; the IM log (written by nobody else)
		try (Socket im = new Socket("localhost", AppServer.imPort)) {
			byte[] body = ("<userid>" + member + "</userid>").getBytes(StandardCharsets.UTF_8);
			DataOutputStream out = new DataOutputStream(im.getOutputStream());
			// The length counts every byte after itself: four ints (16 bytes), the body, and one
			// closing int (4 bytes); for member 5 the 18-byte body gives 38.
			out.writeInt(20 + body.length);
			out.writeInt(10); // tell the server my id
			out.writeInt(member);
			out.writeInt(0);
			out.writeInt(body.length);
			out.write(body);
			out.writeInt(0);
			out.flush();
			page = "";
			// Polls the IM state page until the member's display name shows up, up to 50 times at
			// 100 ms.
			for (int i = 0; i < 50 && page.indexOf("内勤") < 0; i++) {
				Thread.sleep(100);
				page = field(admin.bean("dalnerio.mail.jstl.WiseIMState"), "OnlineInfo");
			}
			assertTrue(page, page.contains("id=" + member + ", username=内勤(office_in)"));
			AppServer.closeIM(im);
		}
		Map<String, Object> log = new LinkedHashMap<String, Object>();
		log.put("userid", member);
		log.put("address", "127.0.0.1");
		log.put("info", "logged in");
		log.put("occurtime", new Date());
		MailJstlSupport.insert("oa_wiseim_log", log);
		page = admin.bean("dalnerio.mail.jstl.WiseIMLogView");
		// The one row inserted above is the only log entry, and it names the user as
		// showname[login].
		assertEquals("1", field(page, "Count"));
		assertTrue(field(page, "msgInfo").contains("send_man=内勤[office_in]"));
	}
}
