package dalnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The news portal from the started program: publishing, editing, moving, sharing and deleting news,
 * comments and votes, the view / subject / home / mobile pages, the editor's upload, RSS feeds.
 */
public class NewsJobsTest {

	static final String U = Long.toString(System.nanoTime() % 100000000L, 36);
	static AppServer.Client admin, sa;

	@BeforeClass
	public static void start() throws Exception {
		AppServer.start();
		admin = new AppServer.Client();
		admin.login("admin", "admin");
		sa = new AppServer.Client();
		sa.login("sa", "admin");
	}

	static String tag(String xml, String t) {
		int p = xml.indexOf("<" + t + ">");
		return p < 0 ? null : xml.substring(p + t.length() + 2, xml.indexOf("</" + t + ">", p));
	}

	/** The first column of the first row, "" when there is none. */
	static String one(String sql, Object... args) throws Exception {
		Connection con = DBF.getInstance().getConnection();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : "";
			}
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}
	}

	/** One public field of a bean as bean.jsp shows it. */
	static String field(String page, String name) {
		int p = page.indexOf("<tr><td>" + name + "</td><td>");
		int e = page.indexOf("</td></tr>\n<tr><td>", p);
		return page.substring(p + name.length() + 18, e < 0 ? page.indexOf("</td></tr>\n\n</table>", p) : e);
	}

	static String subject(String name) throws Exception {
		String r = sa.call("dalnerio.mail.rpc.Admin_Subject", "AddSubSubject", "0", name + U);
		assertTrue(r, r.startsWith("<ok>true</ok>"));
		return tag(r, "id");
	}

	/** EditNews.Edit as the editor page sends it (43 arguments). */
	static String edit(AppServer.Client c, String guid, String title, String subject, String content) throws Exception {
		return c.call("dalnerio.news.rpc.EditNews", "Edit", guid, title, "本站", "年会 通知", "1", subject, "0",
				"2030.12.31", "1", "0", "0", content, "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0",
				"0", "{}", "0", "0", "0", "", "0", "", "0", "", "new", "", "", "", "", "", "", "");
	}

	@Test
	public void newsArePublishedEditedMovedSharedAndDeleted() throws Exception {
		String s1 = subject("公司新闻"), s2 = subject("通知公告");
		String r = edit(admin, "", "年会安排", s1, "<p>年会在<b>一楼</b></p><img src='/dalnerio/upload/a.jpg'>");
		assertTrue(r, r.startsWith("<ok>true</ok>"));
		String id1 = tag(r, "id"), guid1 = tag(r, "guid");
		assertEquals(s1, one("select subject_id from news_news where id=?", id1));
		assertEquals("/dalnerio/upload/a.jpg", one("select smallimg from news_news where id=?", id1));
		assertTrue(one("select textcontent from news_news where id=?", id1).contains("年会在一楼"));
		// the subject publishes new news itself
		assertEquals("0", one("select state from news_news where id=?", id1));
		String id2 = tag(edit(admin, "", "放假通知", s2, "<p>元旦放假</p>"), "id");

		// editing with another subject moves the news; the cached lists of both subjects follow
		String list = "newsLisForSubjectHTML";
		assertTrue(field(sa.bean("dalnerio.news.jstl.SubjectInfo", "subjectid", s1), list).contains("title='年会安排'"));
		r = edit(admin, guid1, "年会安排（改）", s2, "<p>年会改在二楼</p>");
		assertEquals(id1, tag(r, "id"));
		assertEquals(s2, one("select subject_id from news_news where id=?", id1));
		assertEquals("年会安排（改）", one("select title from news_news where id=?", id1));
		assertTrue(field(sa.bean("dalnerio.news.jstl.SubjectInfo", "subjectid", s1), list).indexOf("年会安排") < 0);
		assertTrue(field(sa.bean("dalnerio.news.jstl.SubjectInfo", "subjectid", s2), list).contains("title='年会安排（改）'"));
		assertEquals("<ok>false</ok><error>不允许匿名修改新闻。</error>",
				edit(new AppServer.Client(), guid1, "x", s2, "<p>x</p>"));

		assertEquals("<ok>true</ok>", sa.call("dalnerio.news.rpc.EditNews", "sharedTo", "," + id2, s1));
		assertEquals(s1, one("select subject_id from news_news where id_ref=?", id2));
		// only a leader of the author, sa or a subject admin puts news on top
		r = admin.call("dalnerio.news.rpc.EditNews", "ToTopNews", "," + id1, "1");
		assertTrue(r, r.contains("才允许执行此操作"));
		assertEquals("<ok>true</ok>", sa.call("dalnerio.news.rpc.EditNews", "ToTopNews", "," + id1, "1"));
		assertEquals("1", one("select totop from news_news where id=?", id1));

		assertEquals("<ok>true</ok>", admin.call("dalnerio.news.rpc.EditNews", "addToMyFavorate", "," + id1, ""));
		assertEquals("<ok>false</ok><error>已经收藏在我的书签中了，不需要重复收藏</error>",
				admin.call("dalnerio.news.rpc.EditNews", "addToMyFavorate", "," + id1, ""));

		// news shared to another subject goes after its copy
		assertTrue(sa.call("dalnerio.news.rpc.EditNews", "Delete", "," + id2).contains("该新闻被同步复制到另一栏目"));
		String copy = one("select id from news_news where id_ref=?", id2);
		assertEquals("<ok>true</ok>", sa.call("dalnerio.news.rpc.EditNews", "Delete", "," + copy));
		assertEquals("<ok>true</ok>", sa.call("dalnerio.news.rpc.EditNews", "Delete", "," + id2));
		assertEquals("0", one("select count(*) from news_news where id in (?, ?)", id2, copy));
	}

	@Test
	public void commentsVotesAndThePagesThatShowTheNews() throws Exception {
		String s = subject("内部新闻");
		String id = tag(edit(admin, "", "食堂开放", s, "<p>新食堂开放</p>"), "id");
		String c = "dalnerio.news.rpc.NewsComment";
		assertEquals("<ok>true</ok>", admin.call(c, "EditComment", id, "0", "支持"));
		assertEquals("<ok>true</ok>", sa.call(c, "EditComment", id, "0", "菜品不错"));
		assertEquals("<ok>false</ok><error>登录后才能发表评论。</error>",
				new AppServer.Client().call(c, "EditComment", id, "0", "匿名"));
		assertEquals("2", one("select critiquecount from news_news where id=?", id));
		String cid = one("select min(id) from news_critique where news_id=?", id);
		assertTrue(sa.call(c, "agree", "1", id, cid, "1").startsWith("<ok>true</ok>"));
		assertEquals("<ok>false</ok><error>对同一个评论不允许重复赞同或反对。</error>", sa.call(c, "agree", "1", id, cid, "1"));

		String m = "dalnerio.news.rpc.NewsResearchManage";
		assertEquals("<ok>true</ok>", admin.call(m, "New", id, "赞成"));
		assertEquals("<ok>true</ok>", admin.call(m, "New", id, "反对"));
		String rid = one("select min(id) from news_research where news_id=?", id);
		assertEquals("<ok>true</ok>", sa.call("dalnerio.news.rpc.EditNews", "ballot", rid, ""));
		assertEquals("<ok>false</ok><error>您已经投过票了。</error>", sa.call("dalnerio.news.rpc.EditNews", "ballot", rid, ""));

		String view = sa.bean("dalnerio.news.jstl.NewsView", "newsid", id);
		assertTrue(view, view.contains("title=食堂开放") && view.contains("<td>keywords</td><td>[年会, 通知]</td>"));

		// a style that shows the date (news_news.lastmodifydate is text) on the subject page and on mobile
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(sa.call("dalnerio.mail.rpc.Admin_Subject", "ModifySubjectStyle", "{\"code\":\"d" + U
				+ "\",\"id\":\"0\",\"subject_id\":\"" + s + "\",\"showrowcount\":\"10\",\"showcolcount\":\"1\","
				+ "\"showdate\":\"1\",\"showdateonleft\":\"1\",\"showdateformat\":\"yyyy-MM-dd\"}").startsWith("<ok>true"));
		String page = sa.bean("dalnerio.news.jstl.SubjectInfo", "subjectid", s, "viewstyle", "d" + U);
		assertTrue(page, page.contains("title='食堂开放'") && page.contains("<div style='width:60px;'>" + today + "</div>"));
		assertTrue(sa.call("dalnerio.home.HomeMainBody", "NewRow", "1", "0", "mobile", "0").startsWith("<ok>true"));
		String row = one("select max(id) from oa_mainbody where type_='mobile'");
		sa.call("dalnerio.home.HomeMainBody", "SetItem", "{\"id\":\"" + row + "\",\"colindex\":\"1\",\"itemtype\":\"subject\","
				+ "\"subject_id\":\"" + s + "\",\"subject_style\":\"d" + U + "\"}");
		String mobile = sa.bean("dalnerio.news.mobile.MobileHomeLayout");
		assertTrue(mobile, mobile.contains("食堂开放") && mobile.contains("<div style='width:60px;'>" + today + "</div>"));
		String hot = sa.bean("dalnerio.news.jstl.NewsHome", "arg1", "hot");
		assertTrue(hot, hot.contains("newsid=" + id + "\"  target=_blank>食堂开放["));
	}

	@Test
	public void theEditorsUploadSavesTheFileAndAnswersWithItsAddress() throws Exception {
		String page = upload("note.txt", "上传的内容");
		String url = page.replaceAll("(?s).*<p id=\"urlonserver\">([^<]*)</p>.*", "$1");
		assertTrue(page, url.matches("/dalnerio/upload/\\d{4}/\\d\\d/\\d\\d/[-0-9a-f]+\\.txt"));
		File saved = new File("target/test-webapp" + url.substring("/dalnerio".length()));
		assertEquals("上传的内容", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// a form sent without a file gives no address
		assertTrue(upload("", "").contains("<p id=\"urlonserver\"></p>"));
	}

	static String upload(String fileName, String content) throws Exception {
		String b = "----b" + U;
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--" + b + "--\r\n";
		return admin.http.send(HttpRequest.newBuilder(URI.create(AppServer.start() + "uploadnewsfile.jsp"))
				.header("Content-Type", "multipart/form-data; boundary=" + b)
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	@Test
	public void theRssFeedOfASubjectIsReadIntoItsNews() throws Exception {
		File feed = new File("target/rss-" + U + ".xml");
		String item = "<item><title>%s</title><link>http://localhost/rss/" + U + "/%s</link><description>%s</description></item>";
		Files.write(feed.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>动态</title>"
				+ String.format(item, "办公软件报告", "1", "&lt;p&gt;办公&lt;b&gt;增长&lt;/b&gt;&lt;/p&gt;")
				+ String.format(item, "天气预报", "2", "晴") + String.format(item, "协同趋势", "3", "移动办公")
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8));
		String s = subject("行业动态");
		String as = "dalnerio.mail.rpc.Admin_Subject";
		assertEquals("<ok>true</ok><id>" + s + "</id>", sa.call(as, "ModifySubject", "{\"id\":\"" + s + "\",\"name\":\"行业动态" + U
				+ "\",\"rss\":\"1\"}"));
		// the second address has no feed: it is skipped
		String urls = feed.getAbsoluteFile().toURI() + "\\n" + new File("target/no-feed.xml").getAbsoluteFile().toURI();
		assertTrue(sa.call(as, "ModifySubjectStyle", "{\"code\":\"default\",\"id\":\"0\",\"subject_id\":\"" + s
				+ "\",\"rssurl\":\"" + urls + "\",\"rsskey\":\"办公\"}").startsWith("<ok>true"));
		// the subject page reads the feeds (the subject's settings reach it a moment after they are saved)
		for (int i = 0; i < 50 && one("select count(*) from news_news where subject_id=?", s).equals("0"); i++) {
			sa.bean("dalnerio.news.jstl.SubjectInfo", "subjectid", s);
			Thread.sleep(200);
		}
		Thread.sleep(500);
		sa.bean("dalnerio.news.jstl.SubjectInfo", "subjectid", s);
		assertEquals("2", one("select count(*) from news_news where subject_id=? and isrss=1", s));
		String id = one("select id from news_news where subject_id=? and title='办公软件报告'", s);
		assertEquals("办公增长", one("select textcontent from news_news where id=?", id).trim());
		String view = sa.bean("dalnerio.news.jstl.NewsView", "newsid", id);
		assertTrue(view, view.contains("<td>rssLink</td><td>http://localhost/rss/" + U + "/1</td>"));
	}
}
