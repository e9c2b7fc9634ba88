/*
 * Drives the program's administration jobs as the admin client and as one ordinary user, c,
 * through RPC calls, ZRPC calls, bean pages and multipart uploads, then checks each effect with
 * queries on the program's database. users() sets up the clients and the user once for the class,
 * and every test uses cn and c from it. Names are suffixed with RUN, and the tests rely on them
 * being new, since repeating a name is asserted to fail. Answers are text such as <ok>true</ok> or
 * <ok>false</ok><error>…</error>, and id() takes the new row's id out of those that report one.
 */
package dalnerio;

import static dalnerio.MailRpcKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.logicalcobwebs.proxool.ProxoolFacade;

import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.rpc.LayoutCompiler2;
import dalnerio.util.FF;
import jun.db.impl.DataStoreFactory;

/**
 * Administration jobs: users, groups, units, subjects, topics and their import; roles, rights, favorites and the
 * work space; the home page layout, shortcuts, document templates and their compiling.
 */
public class OfficeAdminJobsTest {

	/**
	 * Shared by every test: admin is the administrator's client and c is the client of the user
	 * created in users().
	 */
	static AppServer.Client admin, c;
	/**
	 * Login name of the user created in users(); tests find its id in news_user by this name.
	 */
	static String cn;

	/**
	 * Runs once before the tests, so every test can rely on the user cn existing and on c being
	 * its client.
	 */
	@BeforeClass
	public static void users() throws Exception {
		admin = admin();
		// For example, RUN "42" gives "oc42"; the show name passed next carries the same suffix.
		cn = "oc" + RUN;
		c = user(admin, cn, "丙" + RUN);
	}

	/**
	 * The greedy (?s).* before <id> makes this capture the last <id> element, with an optional
	 * minus sign: "<ok>true</ok><id>-5</id>" gives "-5". If the answer has no <id>, replaceAll
	 * finds no match and returns the answer unchanged.
	 */
	static String id(String answer) {
		return answer.replaceAll("(?s).*<id>(-?\\d+)</id>.*", "$1");
	}

	/**
	 * Builds a department with a section and a post under it, then checks membership, unique
	 * names, units, topics and subjects against their tables.
	 */
	@Test
	public void usersGroupsUnitsTopicsAndSubjects() throws Exception {
		String G = "dalnerio.mail.rpc.Admin_System_Group";
		// Parent "0" makes a top-level group. With "-1" as the last argument the new id comes back
		// negative (asserted below), and the full name is stored as a slash path of the names.
		String dept = id(admin.call(G, "AddSubGroup", "0", "部" + RUN, "1"));
		String sub = id(admin.call(G, "AddSubGroup", dept, "科" + RUN, "1"));
		String post = id(admin.call(G, "AddSubGroup", dept, "岗" + RUN, "-1"));
		assertTrue(Integer.parseInt(post) < 0);
		assertEquals("/部" + RUN, q("select fullname from oa_mygroup where id=?", dept));
		assertEquals("/部" + RUN + "/科" + RUN, q("select fullname from oa_mygroup where id=?", sub));
		// A second top-level group with the same name is refused, and so is a dot in the name.
		assertTrue(admin.call(G, "AddSubGroup", "0", "部" + RUN, "1").startsWith("<ok>false</ok><error>已经存在单位代码为"));
		assertEquals("<ok>false</ok><error>名称中不允许有.</error>", admin.call(G, "AddSubGroup", "0", "a.b", "1"));
		String uid = q("select id from news_user where name=?", cn);
		// The user becomes the master leader of dept, stored as ismaster 1 in oa_group_master.
		admin.call(G, "setGroupMasterLeader", dept, uid);
		assertEquals("1", q("select ismaster from oa_group_master where group_id=? and user_id=?", dept, uid));

		String M = "dalnerio.mail.rpc.Admin_MyUser";
		// The second argument is a comma-separated list of login names; the call answers
		// <ok>true</ok> for the list as a whole.
		assertEquals("<ok>true</ok>", admin.call(M, "AddFriend", sub, cn + ",nobody" + RUN));
		// A user already in the section cannot also join dept, but can join the post (negative
		// id), and news_user.groupid stays the section.
		assertTrue(admin.call(M, "AddFriend", dept, cn).contains("只能隶属于一个实体部门"));
		assertEquals("<ok>true</ok>", admin.call(M, "AddFriend", post, cn));
		assertEquals(sub, q("select groupid from news_user where id=?", uid));
		// Deleting the user is refused while it is a member of groups, and the error names cn.
		assertEquals("<ok>false</ok><error>" + cn + "已经成为其它人的联系人，不能删除。</error>",
				admin.call("dalnerio.mail.rpc.Admin_System_User", "Delete", uid, cn));
		// Renaming the user to "admin" collides with an existing login name.
		assertEquals("<ok>false</ok><error>名称已经存在.</error>",
				admin.call("dalnerio.mail.rpc.Admin_System_User", "Edit", "{id:'" + uid + "',name:'admin',unit:'1'}"));
		// The JSON path is the same slash path kept in oa_mygroup.fullname.
		assertTrue(admin.zrpc("dalnerio.mail.rpc.GroupAndUserZRPC", "getGroupFullName", "{groupid:" + sub + "}")
				.contains("\"path\":\"/部" + RUN + "/科" + RUN + "\""));
		// With no userid given, the answer reports success false.
		assertTrue(admin.zrpc("dalnerio.mail.rpc.GroupAndUserZRPC", "getUserFullName", "{}").contains("\"success\":false"));

		String P = "dalnerio.mail.rpc.Admin_MyUserGroup";
		// The member list "0,<uid>" puts the user into c's own private group; Delete is then
		// refused while that group still has members.
		String friends = id(c.call(P, "setPrivateGroupUserList", "0", "朋友", "0," + uid));
		assertTrue(c.call(P, "GetPrivateGroupUserList", friends).startsWith("<ok>true</ok><script>mygrid.addRow"));
		assertEquals("<ok>false</ok><error>该分组下已经存在联系人，不允许删除.</error>", c.call(P, "Delete", friends));

		String U = "dalnerio.home.UnitManage";
		admin.call(U, "New", "单位" + RUN);
		// A second unit with the same name is refused.
		assertEquals("<ok>false</ok><error>该核算单位已经存在。</error>", admin.call(U, "New", "单位" + RUN));
		String unit = q("select id from oa_unit where name=?", "单位" + RUN);
		// Moving the unit to "top" sets its no to 0.
		assertEquals("<ok>true</ok>", admin.call(U, "ResetOrder", unit, "top"));
		assertEquals("0", q("select no from oa_unit where id=?", unit));
		// The third and fourth arguments become a name/value row in oa_unit_property for this
		// unit.
		admin.call(U, "EditProperty", unit, "", "地址", "一号", "");
		assertEquals("一号", q("select value from oa_unit_property where unit=? and name='地址'", unit));
		// Unit 1 cannot be deleted.
		assertEquals("<ok>false</ok><error>此核算单位不允许删除。</error>", admin.call(U, "Delete", "1"));

		String T = "dalnerio.mail.rpc.TopicManage";
		admin.call(T, "New", "专题" + RUN);
		assertEquals("<ok>false</ok><error>该专题已经存在。</error>", admin.call(T, "New", "专题" + RUN));
		String topic = q("select id from news_topic where name=?", "专题" + RUN);
		// Fields named depart_<group id> with value '1' link the topic to that group in
		// news_topic_usergroup.
		admin.call(T, "SetDepartment", "{id:'" + topic + "',depart_" + dept + ":'1'}");
		assertEquals(dept, q("select group_id from news_topic_usergroup where topic_id=?", topic));

		String S = "dalnerio.mail.rpc.Admin_Subject";
		// A top-level subject; a second subject with the same name is refused.
		String subject = id(admin.call(S, "AddSubSubject", "0", "栏目" + RUN));
		assertEquals("<ok>false</ok><error>该名称已经存在</error>", admin.call(S, "AddSubSubject", "0", "栏目" + RUN));
		// subject_admin is given as a login name and stored as that user's id in
		// news_subject_assessor. With newispublish '0', needaudit1 comes out as 1.
		admin.call(S, "ModifySubject", "{id:'" + subject + "',name:'栏目" + RUN + "',subject_admin:'" + cn + "',newispublish:'0'}");
		assertEquals(uid, q("select user_id from news_subject_assessor where subject_id=?", subject));
		assertEquals("1", q("select needaudit1 from news_subject where id=?", subject));
	}

	/**
	 * Copies the program's own users and groups into a separate H2 table, adds two users, and runs
	 * the program's import from that table.
	 */
	@Test
	public void usersAndDepartmentsAreImportedFromAnotherDataSource() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after src is closed, so the
		// program's pool still finds the table when it imports.
		String url = "jdbc:h2:mem:mrimport" + RUN + ";DB_CLOSE_DELAY=-1";
		Properties p = new Properties();
		p.setProperty("user", "sa");
		p.setProperty("password", "");
		// In a proxool URL the alias comes first, so this pool is named mrimport, the name later
		// passed to Test and Import.
		ProxoolFacade.registerConnectionPool("proxool.mrimport:org.h2.Driver:" + url, p);
		// the import drops the users and departments it does not find: its source holds all that are there
		String[] cols = { "CLASS_NAME", "COLID", "COLLOGINNAME", "COLNAME", "COLPASSWORD", "COLUSBMODE", "COLUSBKEY", "COLPARENTID", "COLSEQUENCE", "coldn" };
		// The expected result is before + 1: the one new user is added and the copied users
		// remain.
		int before = n("select count(*) from news_user");
		// Highest oa_myfriend id before the import, or "" when the table is empty; the cleanup
		// below deletes only rows added after it.
		String lastFriend = q("select max(id) from oa_myfriend");
		try (Connection src = DriverManager.getConnection(url, "sa", "")) {
			// String.join puts " varchar(255)," between the column names, and the last column gets
			// its type appended, giving ten varchar columns.
			src.createStatement().execute("create table org (" + String.join(" varchar(255),", cols) + " varchar(255))");
			PreparedStatement ins = src.prepareStatement("insert into org values (?,?,?,?,?,?,?,?,?,?)");
			// The program's own connection, used to read what goes into the source, and released
			// once both copies are done.
			Connection con = DBF.getInstance().getConnection();
			// One Person row for each user with id above 1. Its department is the highest public
			// group (positive id, userid 0) the user belongs to, or "0" when there is none.
			try (ResultSet rs = con.createStatement().executeQuery("select id,name,showname,password,usbmode,usbkey,"
					+ "(select max(f.group_id) from oa_myfriend f, oa_mygroup g where f.user_id=u.id and g.id=f.group_id and g.id>0 and g.userid=0)"
					+ " from news_user u where id>1")) {
				while (rs.next())
					add(ins, "Person", rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6),
							rs.getString(7) == null ? "0" : rs.getString(7), "1", "ou=a,");
			}
			// One Department row for each public group, with its parent id and order number.
			try (ResultSet rs = con.createStatement().executeQuery("select id,name,pid,no from oa_mygroup where id>0 and userid=0")) {
				while (rs.next())
					add(ins, "Department", rs.getString(1), "", rs.getString(2), "", "", "", rs.getString(3), rs.getString(4), "");
			}
			DBF.getInstance().ReleaseConnection(con);
			// The user under ou=办公室 is expected to appear after the import; the one under ou=上城 is
			// expected not to.
			add(ins, "Person", "" + (before + 9000), "new" + RUN, "新人", "pw", "", "", "0", "1", "ou=办公室,");
			add(ins, "Person", "" + (before + 9001), "out" + RUN, "外人", "pw", "", "", "0", "1", "ou=上城,");
		}
		String I = "dalnerio.home.ImportUser";
		// Test fails for a table that does not exist and passes for org.
		assertEquals("<ok>false</ok><error>指定的表不正确</error>", admin.call(I, "Test", "mrimport", "nothere"));
		assertEquals("<ok>true</ok>", admin.call(I, "Test", "mrimport", "org"));
		assertEquals("<ok>true</ok>", admin.call(I, "Import", "mrimport", "org"));
		assertEquals("新人", q("select showname from news_user where name=?", "new" + RUN));
		assertEquals("", q("select id from news_user where name=?", "out" + RUN));
		assertEquals(before + 1, n("select count(*) from news_user"));
		// The ImportConfig page shows mrimport in its DSN row after the import.
		assertEquals("mrimport", admin.bean("dalnerio.home.ImportConfig").replaceAll("(?s).*<td>DSN</td><td>(.*?)</td>.*", "$1"));
		// the source gives no department to users that have none: the import made them members of group 0
		Connection con = DBF.getInstance().getConnection();
		// Limits the deletion to group-0 memberships added during this test, by id above
		// lastFriend (0 when the table was empty).
		try (PreparedStatement del = con.prepareStatement("delete from oa_myfriend where group_id=0 and id>?")) {
			del.setInt(1, lastFriend.equals("") ? 0 : Integer.parseInt(lastFriend));
			del.execute();
		}
		DBF.getInstance().ReleaseConnection(con);
	}

	/**
	 * Binds the values as strings in order, at index i + 1 because JDBC parameters start at 1,
	 * then runs the insert. Ten values are needed for org's ten columns.
	 */
	static void add(PreparedStatement ins, String... v) throws Exception {
		for (int i = 0; i < v.length; i++)
			ins.setString(i + 1, v[i]);
		ins.execute();
	}

	/**
	 * Follows a favorite from the system favorite tree through a role and its rights to the work
	 * space icons of a user holding that role. Also covers template column rights, personal
	 * favorites and metro icons.
	 */
	@Test
	public void rolesGrantFavoritesThatTheWorkSpaceThenShows() throws Exception {
		String F = "dalnerio.mail.rpc.FavoriteSysClassManage";
		// Top-level folder of the system favorites.
		String top = id(admin.call(F, "AddSubGroup", "0", "办公" + RUN));
		assertEquals("<ok>false</ok><error>该名称已经存在</error>", admin.call(F, "AddSubGroup", "0", "办公" + RUN));
		// The path names a folder, 日程RUN, under the top folder; the favorite is filed there, as
		// the check on its pid shows. An empty address is refused on the next call.
		String fav = id(admin.call(F, "EditFavorite", "", "/办公" + RUN + "/日程" + RUN, "日程安排", "schedule.jsp", "1", "", ""));
		String folder = q("select class_id from oa_favorite_sys where id=?", fav);
		assertEquals(top, q("select pid from oa_favorite_sys_class where id=?", folder));
		assertEquals("<ok>false</ok><error>请输入地址</error>", admin.call(F, "EditFavorite", "", top, "x", "", "1", "", ""));

		String role = id(admin.call("dalnerio.RBAC.RoleManage", "AddSubGroup", "0", "角色" + RUN));
		assertEquals("<ok>false</ok><error>该角色名称已经存在</error>", admin.call("dalnerio.RBAC.RoleManage", "AddSubGroup", "0", "角色" + RUN));
		String R = "dalnerio.RBAC.RoleRightManage";
		// Granting the url resource fav with state 1 also stores a folder grant with state 1 for
		// the top folder.
		admin.zrpc(R, "setGrantStateSimple", "{resourcetype:'url',roleid:" + role + ",resourceid:" + fav + ",grantstate:1}");
		assertEquals("1", q("select grantstate from oa_role_right where roleid=? and resourcetype='folder' and resourceid=?", role, top));
		// The role's tree from the root shows the top folder checked.
		String tree = admin.zrpc(R, "getChildrenCode", "{parentid:0,roleid:" + role + ",rolepid:0}");
		assertTrue(tree, tree.contains("grantState(\"folder\",\"\", " + top + ",1, \"办公" + RUN + "\", 1,0," + role + ",0);'   checked"));
		// An unknown type is answered with a message that names it.
		assertTrue(admin.zrpc(R, "getDetailGrantState", "{type:'x'}").contains("没有处理的类型：x"));

		String uid = q("select id from news_user where name=?", cn);
		admin.zrpc(R, "setUserRole", "{roleid:" + role + ",userid:" + uid + ",state:1}");
		String icons = "";
		// Polls at most 50 times, 200 ms apart (about ten seconds in all), until the top folder's
		// icons list the 日程 folder.
		for (int i = 0; i < 50 && !icons.contains("日程" + RUN); i++) {
			Thread.sleep(200); // the user's roles are read again two seconds after the change
			icons = c.zrpc("dalnerio.mail.rpc.WorkSpaceZRPC", "getIcons", "{pid:" + top + "}");
		}
		// Under the top folder the 日程 folder is a node. Inside it the favorite shows its url, and
		// the folder appears as an id/name entry.
		assertTrue(icons, icons.contains("\"name\":\"日程" + RUN + "\",") && icons.contains("\"type_\":\"node\""));
		icons = c.zrpc("dalnerio.mail.rpc.WorkSpaceZRPC", "getIcons", "{pid:" + folder + "}");
		assertTrue(icons, icons.contains("\"url\":\"schedule.jsp\"") && icons.contains("{\"id\":" + folder + ",\"name\":\"日程" + RUN + "\"}"));
		// RoleInfo gives the role's slash path, and UserRoleTree shows the role checked for the
		// user.
		assertTrue(admin.bean("dalnerio.RBAC.RoleInfo", "id", role).contains("<td>groupPath</td><td>/角色" + RUN + "</td>"));
		assertTrue(admin.bean("dalnerio.RBAC.UserRoleTree", "userid", uid).contains("grantRole( this, " + role + ");\"  checked >角色" + RUN));

		// rights of the columns of a form template, kept under resource names
		String tid = "9" + (System.nanoTime() % 100000);
		// Creates the form template folder for tid. Its db.xml defines data source main over table
		// t_leave, with column id and column days, which has a label.
		File t = new File(LoadFlowFormConfig.getTemplatePath(1, tid, "form"));
		t.mkdirs();
		Files.write(new File(t, "db.xml").toPath(), utf8("<root><datasource name=\"main\" type=\"table\"><table name=\"t_leave\">"
				+ "<column name=\"id\"/><column name=\"days\" label=\"天数\"/></table></datasource></root>"));
		Files.write(new File(t, "billtype.xml").toPath(), utf8("<root/>"));
		// The edit config lists t_leave as the master table and a resource name for days, but none
		// for id.
		String cfg = admin.bean("dalnerio.RBAC.TemplateRoleRightConfig", "roleid", role, "templateid", tid, "action", "edit");
		// The resource name is a comma-ended list of key:value pairs; it must match exactly to be
		// found in oa_rbac_resource.
		String res = "templateid:" + tid + ",billtype:-999999,flowid:0,type:column,key1:main,key2:days,action:edit,";
		assertTrue(cfg, cfg.contains("<td>masterTableName</td><td>t_leave</td>") && cfg.contains(res) && !cfg.contains("key2:id,"));
		// Grant state 2 is stored against the oa_rbac_resource row created for that name.
		admin.zrpc(R, "setResourceGrantState", "{roleid:" + role + ",templateid:" + tid + ",grantstate:2,resourcename:'" + res + "'}");
		String rid = q("select id from oa_rbac_resource where name=?", res);
		assertEquals("2", q("select grantstate from oa_role_right where roleid=? and resourceid=?", role, rid));
		assertTrue(admin.bean("dalnerio.RBAC.TemplateFlowRightConfig", "roleid", role, "templateid", tid, "action", "edit")
				.contains("key2:days,"));

		String P = "dalnerio.mail.rpc.FavoriteClassManage";
		// c's own favorite folder. After a favorite is added to it, deleting the folder is
		// refused.
		String mine = id(c.call(P, "AddSubGroup", "0", "常用"));
		assertEquals("<ok>true</ok>", c.call(P, "EditFavorite", "0", mine, "邮件", "innermail.jsp", "1", ""));
		assertEquals("<ok>false</ok><error>该目录下已经存在地址收藏，不允许删除.</error>", c.call(P, "Delete", mine));

		// Once this bean page has been shown for fav, a metro row for it is in oa_favorite_metro.
		assertTrue(admin.bean("dalnerio.mail.jstl.SystemFavoriteMetro", "type_", "oa_favorite_sys", "ref_id", fav).contains("ref_id"));
		String metro = q("select id from oa_favorite_metro where type_='oa_favorite_sys' and ref_id=?", fav);
		// The uploaded bytes are stored as upload/favorite/metro/<metro id>.png, and the answer
		// refers to system_favorite_metro.jsp.
		assertTrue(multipart(admin, "servlet/dalnerio.mail.rpc.UploadFavorateMetroIcon", "upload_id", metro, "upload_type_",
				"oa_favorite_sys", "upload_ref_id", fav, "@f", "i.png", utf8("png")).body().contains("system_favorite_metro.jsp"));
		File icon = new File(ConfigPath.getUploadPath() + "/favorite/metro/" + metro + ".png");
		assertEquals("png", new String(Files.readAllBytes(icon.toPath())));
		// The default icon replaces the uploaded file. The check compares its bytes with each file
		// of the white 64x64 set.
		assertEquals("<ok>true</ok>", admin.call(F, "setDefaultMetroIcon", metro));
		byte[] copied = Files.readAllBytes(icon.toPath()); // one of the metro icons, picked at random
		assertTrue(Arrays.stream(new File("src/main/webapp/image/metro/white/64x64").listFiles())
				.anyMatch(f -> Arrays.equals(FF.readBytesFromFile(f.getPath()), copied)));
	}

	/**
	 * Covers home page rows and items, the menu and side bars, shortcuts, data sources, document
	 * templates compiled into JSP pages, function help search and password change.
	 */
	@Test
	public void homeLayoutShortcutsAndCompiledDocumentTemplates() throws Exception {
		// A layout id made from 70000 plus the low digits of nanoTime, so the rows counted below
		// belong to this run.
		String bm = "" + (70000 + System.nanoTime() % 10000);
		String H = "dalnerio.home.HomeMainBody";
		// Two rows for layout bm, with 2 and 3 as the first argument; the lower id is taken as the
		// first row.
		admin.call(H, "NewRow", "2", bm, "home", "0");
		admin.call(H, "NewRow", "3", bm, "home", "0");
		String first = q("select min(id) from oa_mainbody where bmid=?", bm), second = q("select max(id) from oa_mainbody where bmid=?", bm);
		// The apostrophe is removed on save: "<b>it's</b>" is stored as "<b>its</b>".
		admin.call(H, "SetItem", "{id:'" + first + "',colindex:'1',itemtype:'html',html:\"<b>it's</b>\"}");
		assertEquals("<b>its</b>", q("select html1 from oa_mainbody where id=?", first));
		// Moving the second row up gives it displayorder 0.
		admin.call(H, "ResetOrder", second, "up", bm);
		assertEquals("0", q("select displayorder from oa_mainbody where id=?", second));
		// With "3" the item is refused as already at the right end. With "1" it moves on, so
		// itemtype2 becomes html and html2 holds the markup.
		assertEquals("<ok>false</ok><error>已经移到最右边，不能再右移。</error>", admin.call(H, "swipItem", first, "3", "4", bm));
		admin.call(H, "swipItem", first, "1", "4", bm);
		assertEquals("html", q("select itemtype2 from oa_mainbody where id=?", first));
		assertTrue(admin.bean("dalnerio.home.HomeMainBodyItemList", "bmid", bm).contains("html2=<b>its</b>"));
		admin.call("dalnerio.home.HomeMenuBar", "New", bm);
		assertEquals("1", q("select count(*) from oa_menubar where bmid=?", bm));
		// A non-numeric subject id comes back as the NumberFormatException message.
		assertEquals("<ok>false</ok><error>For input string: \"x\"</error>", admin.call("dalnerio.home.HomeMenuBar", "setMenuSubjectId", "1", "x"));
		admin.call("dalnerio.home.HomeSideBar", "NewItem", "{id:'0',itemtype:'marquee',marquee:'通知'}");

		String S = "dalnerio.home.ShortcutManage";
		// Two shortcuts for c; "top" then gives the 日程 one displayorder 0.
		c.call(S, "Edit", "{name:'写邮件',url:'editemail.jsp'}");
		c.call(S, "Edit", "{name:'日程',url:'schedule.jsp'}");
		String uid = q("select id from news_user where name=?", cn);
		String sc = q("select id from oa_shortcut where user_id=? and name='日程'", uid);
		assertEquals("<ok>true</ok>", c.call(S, "ResetOrder", sc, "top"));
		assertEquals("0", q("select displayorder from oa_shortcut where id=?", sc));
		// The stored path is upload/, then folders of four, two and two digits, then <shortcut
		// id>.png.
		multipart(c, "servlet/dalnerio.home.UploadShortcutIcon", "id", sc, "@f", "s.png", utf8("png"));
		assertTrue(q("select img from oa_shortcut where id=?", sc).matches("upload/\\d{4}/\\d\\d/\\d\\d/" + sc + "\\.png"));
		admin.call("dalnerio.home.DSNManage", "New", "库" + RUN, "");
		// A second data source with the same name is refused.
		assertEquals("<ok>false</ok><error>该数据源已经存在。</error>", admin.call("dalnerio.home.DSNManage", "New", "库" + RUN, ""));

		String C = "dalnerio.mail.rpc.Admin_System_template_class", D = "dalnerio.mail.rpc.Admin_System_template_detail";
		// A public template class, with one document template, 首页RUN, added to it.
		String cls = id(admin.call(C, "AddSubGroup", "0", "模板" + RUN, "public"));
		admin.call(D, "AddFriend", cls, "首页" + RUN);
		String doc = q("select id from oa_document_template where name=?", "首页" + RUN);
		String jsp = "home" + RUN;
		// The content's @今日更新@5@ marker is compiled into the generated page $<jsp>.jsp as a div
		// whose data-0 is 5. The template name becomes the page title.
		assertTrue(admin.call(D, "Edit", doc, cls, "首页" + RUN, "free", "<h1>欢迎</h1>@今日更新@5@", jsp, "2").startsWith("<ok>true</ok>"));
		String page = admin.get("$" + jsp + ".jsp");
		assertTrue(page, page.contains("<title>首页" + RUN + "</title>") && page.contains("<h1>欢迎</h1><div class=\"todayUpdatedNews\" data-0=\"5\">"));
		// The English name must start with a letter, so "1x" is refused.
		assertEquals("<ok>false</ok><error>英文名称不合法，必须是以字母开头，并由字母数字及下划线组成的字符串</error>",
				admin.call(D, "Edit", doc, cls, "首页" + RUN, "free", "x", "1x", "2"));
		// Load returns the source content with its markers intact.
		assertEquals("<h1>欢迎</h1>@今日更新@5@", admin.call(D, "Load", doc));
		// The compiler is pointed at the test webapp before compile is called directly on a
		// marker.
		LayoutCompiler2.init(new File("target/test-webapp").getAbsolutePath());
		assertTrue(LayoutCompiler2.compile("@访问量@", 1, "t").contains("<div class=\"visitCount\">"));

		// A help page written under help/workflow/function is found by its file name once the
		// index is rebuilt; an empty search fails.
		File help = new File("target/test-webapp/help/workflow/function/datefunc" + RUN + ".htm");
		help.getParentFile().mkdirs();
		Files.write(help.toPath(), utf8("<p>日期</p>"));
		assertEquals("<ok>true</ok>", admin.call("dalnerio.mail.rpc.FunctionHelp", "rebuildIndex", ""));
		assertTrue(admin.call("dalnerio.mail.rpc.FunctionHelp", "search", "datefunc" + RUN).startsWith("<ok>true</ok><count>1</count>"));
		assertTrue(admin.call("dalnerio.mail.rpc.FunctionHelp", "search", "").startsWith("<ok>false</ok>"));

		// An empty password is refused. After the change, a fresh client logs in with the new
		// password.
		assertEquals("<ok>false</ok><error>必须设置密码</error>", c.call("dalnerio.mail.rpc.Regist", "ChangePWD", uid, ""));
		assertEquals("<ok>true</ok>", c.call("dalnerio.mail.rpc.Regist", "ChangePWD", uid, "pw2"));
		assertEquals("<ok>true</ok>", new AppServer.Client().login(cn, "pw2"));
		// GetUserInfo answers with the user's id, show name and login name, in that order.
		assertEquals("<ok>true</ok><state><id>" + uid + "</id><showname>丙" + RUN + "</showname><name>" + cn + "</name>",
				c.call("dalnerio.mail.rpc.Others", "GetUserInfo", cn));
	}

	/**
	 * LinkUpWhere wraps an existing where in parentheses and ands the condition, adds a where to a
	 * select that has none, and keeps order by at the end. stringAdd does not double a separator
	 * the first part already ends with.
	 */
	@Test
	public void aWhereGoesIntoEachSelectOfAUnion() {
		assertEquals("select a from t where ( x=1 ) and ( unit=1 )  union select b from u  where unit=1  order by a",
				DataStoreFactory.LinkUpWhere("select a from t where x=1 union select b from u order by a", "unit=1"));
		assertEquals("/a", FF.stringAdd("/", "a", "/"));
		assertEquals("/a/b", FF.stringAdd("/a", "b", "/"));
	}
}
