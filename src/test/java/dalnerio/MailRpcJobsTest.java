/*
 * Tests personal office jobs through the running application: RPC calls, multipart form posts,
 * bean pages and file downloads, each checked by its literal answer and by rows or files read
 * back. users() runs once and creates the admin client and two ordinary users whose clients, a and
 * b, every test shares, mostly as owner or sender (a) and outsider or receiver (b). The external
 * mail test runs its own SMTP and POP3 server for the length of that test. The schedule() helper
 * builds the full field set that Schedule.Edit is given.
 */
package dalnerio;

import static dalnerio.MailRpcKit.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import IM.util.Tools;
import dalnerio.mail.jstl.MyDir;

/** Personal office jobs: inner and external mail, address book, schedules and logs, my files and the net disk. */
public class MailRpcJobsTest {

	/**
	 * Set once in users() and shared by all tests; a and b act as two separate logged-in users.
	 */
	static AppServer.Client admin, a, b;
	/**
	 * Login names of a and b; tests turn them into user ids with news_user.name and use bn as a
	 * mail receiver.
	 */
	static String an, bn;

	@BeforeClass
	public static void users() throws Exception {
		admin = admin();
		// Both login and display names carry RUN, so lookups by these names find this run's users.
		an = "ma" + RUN;
		bn = "mb" + RUN;
		a = user(admin, an, "甲" + RUN);
		b = user(admin, bn, "乙" + RUN);
	}

	@Test
	public void innerMailIsSavedWithItsAttachmentSentOnceAndDeletedAndRestored() throws Exception {
		// The test picks the guid, so the saved row is found by guid without knowing its generated
		// id.
		String guid = "g-" + RUN;
		// sendto mixes bn, with a display name in brackets, and a name no user has; the values
		// after "@f" are a file name and its bytes.
		String page = multipart(a, "innermail_save.jsp", "guid", guid, "emltitle", "内部邮件" + RUN, "sendto",
				bn + "[乙] nobody" + RUN, "cc", "", "emlbody", "<p>正文</p>", "dosomething", "save", "@f", "附件.txt",
				utf8("附件内容")).body();
		// The save page answers with a script that passes the result to window.parent.callback.
		assertTrue(page, page.contains("window.parent.callback  (\"<ok>true</ok><id>"));
		String id = q("select id from oa_mail_send where guid=?", guid);
		// Display names are joined with commas: bn resolves to 乙+RUN, the unknown name is kept as
		// typed.
		assertEquals("乙" + RUN + ",nobody" + RUN, q("select sendtoccshowname from oa_mail_send where id=?", id));
		assertEquals("1", q("select attachmentcount from oa_mail_send where id=?", id));
		assertEquals("附件.txt", q("select name from oa_innermail_attachment where mail_guid=?", guid));
		// A saved draft has no receive rows yet; they appear only once sendDraft runs.
		assertEquals("0", q("select count(*) from oa_mail_receive where mailid=?", id));

		// sendDraft returns the mail id in the ids element.
		assertEquals("<ok>true</ok><ids>" + id + "</ids>", a.call("dalnerio.mail.rpc.InnerMailManage", "sendDraft", id));
		// rid is b's own receive row of this mail.
		String rid = q("select id from oa_mail_receive where mailid=? and userid=?", id, q("select id from news_user where name=?", bn));
		assertEquals("1", q("select hadsend from oa_mail_send where id=?", id));
		// a second send is refused; an unknown name among the receivers is left out
		assertEquals("<ok>false</ok><error>邮件已经发送了，不允许重复发送。</error><ids></ids>",
				a.call("dalnerio.mail.rpc.InnerMailManage", "sendDraft", id));
		// Still one receive row: the unknown receiver got none, and the refused second send added
		// none.
		assertEquals("1", q("select count(*) from oa_mail_receive where mailid=?", id));

		// the receiver deletes it into the recycle bin, restores it, and may not delete another's attachment
		b.call("dalnerio.mail.rpc.InnerMailManage", "deleteReceivedMail", rid);
		// Deleting a received mail sets deleteflag to 1 and keeps the row.
		assertEquals("1", q("select deleteflag from oa_mail_receive where id=?", rid));
		// Restore takes the table name, a dash and the row id.
		b.call("dalnerio.mail.rpc.InnerMailManage", "restoreRecycleMail", "oa_mail_receive-" + rid);
		assertEquals("0", q("select deleteflag from oa_mail_receive where id=?", rid));
		// The attachment was uploaded by a, so b's delete is refused.
		assertEquals("<ok>false</ok><error>不是您上传的附件不允许删除。</error>", b.call("dalnerio.mail.rpc.InnerMailManage",
				"DeleteAttachment", q("select id from oa_innermail_attachment where mail_guid=?", guid)));

		// sent at once from the form; a delayed send in the past is refused and nothing is saved
		page = multipart(a, "innermail_save.jsp", "guid", guid + "b", "emltitle", "二", "sendto", bn, "dosomething", "send").body();
		// dosomething=send sends at once instead of saving a draft.
		assertTrue(page, page.contains("<tip>邮件发送成功</tip><action>send</action>"));
		page = multipart(a, "innermail_save.jsp", "guid", guid + "c", "emltitle", "三", "sendto", bn, "dosomething", "send",
				"delaysend", "1", "delaysendtime", "2020.01.01", "delaysendhour", "8", "delaysendminute", "0").body();
		// The delay of 2020.01.01 08:00 lies in the past, so the send is refused.
		assertTrue(page, page.contains("<ok>false</ok><error>延迟发送的时间不能比当前时间还要早"));
		// The refused send stores no row under guid+"c".
		assertEquals("", q("select id from oa_mail_send where guid=?", guid + "c"));

		// the older save servlet keeps the mail and its attachment as they are posted
		String old = "-" + System.nanoTime() % 1000000;
		multipart(a, "servlet/dalnerio.mail.rpc.SaveInnerMail", "id", old, "emltitle", "旧" + RUN, "dosomething", "save",
				"@f", "a.txt", utf8("x"));
		// The old servlet stores the mail under the very id that was posted.
		assertEquals("旧" + RUN, q("select emltitle from oa_mail_send where id=?", old));
		// Its attachment lands in wise_mail_attachment under that same id.
		assertEquals("1", q("select count(*) from wise_mail_attachment where mail_id=?", old));
	}

	@Test
	public void externalMailIsSentToTheMailServerAndReceivedWithAttachments() throws Exception {
		// the receiver takes its POP3 port from the system properties (mail.pop3.port, set for the test JVM in
		// pom.xml) through the JVM's default mail session
		GreenMail gm = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"),
				new ServerSetup(Integer.getInteger("mail.pop3.port"), "127.0.0.1", "pop3") });
		// SMTP listens on a free port (0); POP3 must use the fixed property port. If
		// mail.pop3.port is unset, Integer.getInteger gives null and unboxing throws.
		gm.start();
		try {
			// Mail server users whose login and password match the accounts a and b configure
			// below.
			gm.setUser(an + "@localhost", an, "pw");
			gm.setUser(bn + "@localhost", bn, "pw");
			// host:port of the test SMTP server, handed to each account as its sending server.
			String smtp = "127.0.0.1:" + gm.getSmtp().getPort();
			String A = "dalnerio.mail.rpc.Admin_Accounts";
			// An account name with a space is refused before anything is saved.
			assertEquals("<ok>false</ok><error>名称不能有空格。</error>", a.call(A, "Edit", "", "a b", "1", "", "", "", "", "", "1"));
			a.call(A, "Edit", "", "工作", "1", an + "@localhost", an, "pw", smtp, "127.0.0.1", "1");
			b.call(A, "Edit", "", "工作", "1", bn + "@localhost", bn, "pw", smtp, "127.0.0.1", "1");
			String aacc = q("select id from wise_mail_accounts where email=?", an + "@localhost");
			String bacc = q("select id from wise_mail_accounts where email=?", bn + "@localhost");
			// A second mailbox with the same name in the same account is refused.
			assertEquals("<ok>true</ok>", b.call("dalnerio.mail.rpc.MailBoxManage", "New", bacc, "客户" + RUN));
			assertEquals("<ok>false</ok><error>该邮箱已经存在。</error>", b.call("dalnerio.mail.rpc.MailBoxManage", "New", bacc, "客户" + RUN));

			// An empty guid makes a new mail, saved in mailbox 3 with one attachment.
			multipart(a, "servlet/dalnerio.mail.rpc.SaveMail", "guid", "", "accounts_id", aacc, "emltitle", "外部邮件" + RUN,
					"emladdress", bn + "@localhost", "emlbody", "<p>你好</p>", "dosomething", "save", "mailbox", "3",
					"@f", "说明.txt", utf8("附件内容"));
			String mail = q("select id from wise_mail_eml where accounts_id=?", aacc);
			assertEquals("3", q("select mailbox_id from wise_mail_eml where id=?", mail));
			String att = q("select id from wise_mail_attachment where mail_id=?", mail);
			// The owner gets the exact bytes; b gets an empty body for a's attachment.
			assertArrayEquals(utf8("附件内容"), download(a, "servlet/dalnerio.mail.rpc.DownloadAttachment?mailid=" + mail + "&id=" + att));
			assertEquals(0, download(b, "servlet/dalnerio.mail.rpc.DownloadAttachment?mailid=" + mail + "&id=" + att).length);

			// Passing the saved mail's id as guid sends that mail instead of making another.
			multipart(a, "servlet/dalnerio.mail.rpc.SaveMail", "guid", mail, "accounts_id", aacc, "emltitle", "外部邮件" + RUN,
					"emladdress", bn + "@localhost", "emlbody", "<p>你好</p>", "dosomething", "send");
			// Once sent, the mail's mailbox id turns from 3 to 4.
			await("4", "select mailbox_id from wise_mail_eml where id=?", mail);
			MimeMessage[] got = gm.getReceivedMessages();
			// Exactly one message reached the SMTP server.
			assertEquals(1, got.length);
			assertEquals("外部邮件" + RUN, got[0].getSubject());

			String r = "";
			// Polls b's receive page up to 100 times, 200 ms apart (about 20 s), until it reports
			// Completed true.
			for (int i = 0; i < 100 && !r.contains("<td>Completed</td><td>true</td>"); i++) {
				Thread.sleep(200);
				r = b.bean("dalnerio.mail.jstl.MailReceive", "accounts", bacc);
			}
			String inbox = q("select id from wise_mail_eml where accounts_id=?", bacc);
			// The last receive page is the failure message, to show how far receiving got.
			assertEquals(r, "外部邮件" + RUN, q("select emltitle from wise_mail_eml where id=?", inbox));
			assertEquals("1", q("select count(*) from wise_mail_attachment where mail_id=?", inbox));
			String box = q("select id from wise_mail_mailbox where accountsid=?", bacc);
			b.call("dalnerio.mail.rpc.MailManage", "MoveMail", inbox, box);
			assertEquals(box, q("select mailbox_id from wise_mail_eml where id=?", inbox));
			// The first delete moves the mail to mailbox 6; the second, at 532, removes the row.
			b.call("dalnerio.mail.rpc.MailManage", "DeleteMail", inbox);
			assertEquals("6", q("select mailbox_id from wise_mail_eml where id=?", inbox));
			b.call("dalnerio.mail.rpc.MailManage", "DeleteMail", inbox);
			assertEquals("", q("select id from wise_mail_eml where id=?", inbox));
			// a's account still holds its sent mail, so deleting the account is refused.
			assertEquals("<ok>false</ok><error>该帐户下已经存在邮件，不允许删除.</error>", a.call(A, "Delete", aacc));
		} finally {
			// Stopping in finally frees the fixed POP3 port even when an assertion fails.
			gm.stop();
		}
	}

	@Test
	public void addressBookLinkMenAndTheirImportFromATextFile() throws Exception {
		String M = "dalnerio.mail.rpc.AddressBookManage";
		assertTrue(a.call(M, "Edit", "{name:'王五',email:'w@localhost',tel:'1',im:'qq'}").startsWith("<ok>true</ok><id>"));
		// Email addresses are unique in a user's address book; a second link man with the same one
		// is refused.
		assertEquals("<ok>false</ok><error>该邮件地址已经存在.</error>", a.call(M, "Edit", "{name:'钱七',email:'w@localhost'}"));
		assertEquals("<ok>false</ok><error>名称不能为空。</error>", a.call(M, "Edit", "{name:'',email:'x@localhost'}"));
		String uid = q("select id from news_user where name=?", an);
		// a known name is updated, a new one added; an empty im stays empty
		multipart(a, "servlet/dalnerio.mail.rpc.UploadLinkMan", "@f", "l.txt", utf8("王五\t555\t\t\n孙八\t888\ts@localhost\t\n"));
		assertEquals("555", q("select tel from addressbook where user_id=? and name='王五'", uid));
		assertEquals("qq", q("select im from addressbook where user_id=? and name='王五'", uid));
		assertEquals("", q("select im from addressbook where user_id=? and name='孙八'", uid));
		String g = a.call("dalnerio.mail.rpc.Admin_MyUserGroup2", "AddSubGroup", "0", "客户");
		// Takes the new group's id out of the answer's id element.
		String gid = g.replaceAll(".*<id>(.*)</id>.*", "$1");
		a.call("dalnerio.mail.rpc.Admin_MyLinkman", "AddFriend", gid, "王五,孙八,无名");
		// Of the three names only the two address-book entries become friends; 无名 is skipped.
		assertEquals("2", q("select count(*) from oa_myfriend2 where group_id=?", gid));
		assertEquals("<ok>false</ok><error>该名称已经存在</error>", a.call("dalnerio.mail.rpc.Admin_MyUserGroup2", "AddSubGroup", "0", "客户"));
	}

	@Test
	public void schedulesWithTheirRunsMobilePagesAndWorkLogs() throws Exception {
		String S = "dalnerio.mail.rpc.Schedule";
		// A one-time schedule on 2030-01-05 at 9:30.
		String once = a.call(S, "Edit", schedule("例会", "2030-01-05", "once", ""));
		assertTrue(once, once.startsWith("<ok>true</ok><guid>"));
		String guid = once.replaceAll(".*<guid>(.*)</guid>.*", "$1");
		// A daily repeat needs a terminate date, and one more than a year ahead is refused.
		assertEquals("<ok>false</ok><error>必须定义终止日期</error>", a.call(S, "Edit", schedule("晨会", "2030-01-05", "everyday", "")));
		assertEquals("<ok>false</ok><error>终止日期距离今天不能超过1年</error>",
				a.call(S, "Edit", schedule("晨会", "2030-01-05", "everyday", "2031-12-30")));
		String sid = q("select id from oa_schedule where guid=?", guid);
		await("1", "select count(*) from oa_schedule_run where scheduleid=?", sid);
		String run = q("select id from oa_schedule_run where scheduleid=?", sid);
		// The run date is stored with dots, as 2030.01.05.
		assertEquals("2030.01.05", q("select run_date from oa_schedule_run where id=?", run));
		assertEquals("<ok>true</ok>", a.call(S, "AddCoadjutant", guid, bn));
		assertEquals("<ok>false</ok><error>查无此人</error>", a.call(S, "AddCoadjutant", guid, "nobody" + RUN));
		// GetInfo returns URL-encoded HTML: %3Ctable%20width%3D%2297%25%22 is <table width="97%".
		assertTrue(a.call(S, "GetInfo", run, guid).contains("%3Ctable%20width%3D%2297%25%22"));
		// State "true" is stored as 1 on the run row.
		a.call(S, "SetState", run, guid, "true");
		assertEquals("1", q("select state from oa_schedule_run where id=?", run));

		String one = a.bean("dalnerio.mobile.ScheduleOne", "id", run);
		// The mobile page shows the run's year and the subitem that schedule() always sends.
		assertTrue(one, one.contains("<td>Year</td><td>2030</td>") && one.contains("name=准备材料"));
		String month = a.bean("dalnerio.mobile.ScheduleListMonth", "year", "2030", "month", "1");
		// The month view counts one run on day 5.
		assertTrue(month, month.contains("count=1, day=5}"));
		String set = a.bean("dalnerio.mobile.ScheduleOneSetState", "id", run, "state", "0", "summary", "改期");
		assertTrue(set, set.contains("<td>Day</td><td>5</td>"));

		String W = "dalnerio.mail.rpc.WorkLog";
		a.call(W, "AddLog", "<p>上午</p>", "2026.12.14 10:00:00", "wl" + RUN, "2026.12.14", "0", "上午", "0", "1", "1", "1", "0", "");
		a.call(W, "AddLog", "<p>下午</p>", "2026.12.14 15:00:00", "wl2" + RUN, "2026.12.14", "1", "下午", "0", "1", "1", "1", "0", "");
		String uid = q("select id from news_user where name=?", an);
		String report = a.call(W, "getUserWorklogReport", uid, "2026.12.14", "2026.12.15");
		// Of 12.14 and 12.15 only 12.15 lacks entries, so both its halves are reported.
		assertTrue(report, report.contains("<html>12.15的上午没有写日志。<br>12.15的下午没有写日志。</html>"));
		String log = q("select id from oa_worklog where guid=?", "wl" + RUN);
		b.call(W, "EditComment", log, "0", "收到");
		// b's comment raises the log's critiquecount to 1.
		assertEquals("1", q("select critiquecount from oa_worklog where id=?", log));

		String L = "dalnerio.mail.rpc.MyLog";
		a.call(L, "AddLog", "<p>心得</p>", "2026.12.14 10:00:00", "ml" + RUN, "2026.12.14", "1", "心得", "0", "1", "1", "1", "0", "");
		a.call(L, "AddLog", "<p>心得二</p>", "2026.12.14 11:00:00", "ml" + RUN, "2026.12.14", "1", "心得", "0", "1", "1", "1", "0", "");
		// A second AddLog with the same guid replaces the text rather than adding a row.
		assertEquals("<p>心得二</p>", q("select log from oa_mylog where guid=?", "ml" + RUN));
		// A non-numeric id fails on parsing, and the parse error's message is returned.
		assertEquals("<ok>false</ok><error>For input string: \"x\"</error>", a.call(L, "DeleteLog", "x"));
		String C = "dalnerio.mail.rpc.MyLogClassManage";
		assertEquals("<ok>true</ok>", admin.call(C, "New", "日志" + RUN));
		assertEquals("<ok>false</ok><error>该日志类型已经存在。</error>", admin.call(C, "New", "日志" + RUN));
	}

	/**
	 * Builds an object literal with every repeat flag set to '0': for i=3 it adds day, month and
	 * weekday 3; for i=20 only day 20.
	 */
	static String schedule(String name, String rq, String repeat, String until) {
		StringBuilder s = new StringBuilder("{name:'" + name + "',rq:'" + rq + "',rq_hour:'9',rq_minute:'30',need_hour:'1',repeat_type:'"
				+ repeat + "',terminate_date:'" + until + "',repeat_every_n_day:'1',details:'d',subitem1:'准备材料'");
		for (int i = 1; i <= 31; i++)
			s.append(",repeat_every_month_days_" + i + ":'0'" + (i <= 12 ? ",repeat_every_month_" + i + ":'0'" : "")
					+ (i <= 7 ? ",repeat_week_" + i + ":'0'" : ""));
		return s.append("}").toString();
	}

	@Test
	public void myFilesAreUploadedDownloadedStampedAndManagedOnTheNetDisk() throws Exception {
		String uid = q("select id from news_user where name=?", an);
		// a's root folder on disk, derived from the numeric user id.
		String root = MyDir.GetUserRootPath(Integer.parseInt(uid));
		dalnerio.util.FF.DelTree(root); // the user's id may have been given before, on an earlier copy of the database
		new File(root).mkdirs();
		// Two file parts with the same name a.txt go to the encrypted root path.
		multipart(a, "servlet/dalnerio.mail.rpc.MyFileUpload", "topath", MyDir.mine + Tools.EncryptString(root, MyDir.key),
				"@f", "a.txt", utf8("文件一"), "@g", "a.txt", utf8("文件二"));
		assertEquals("文件一", new String(Files.readAllBytes(new File(root, "a.txt").toPath()), "UTF-8"));
		// The first file keeps its name; the second is saved as 上传1a.txt.
		assertTrue(new File(root, "上传1a.txt").exists());

		String dl = "servlet/dalnerio.mail.rpc.DownloadMyFile?action=download&file=" + MyDir.mine;
		assertArrayEquals(utf8("文件一"), download(a, dl + Tools.EncryptString(root + "/a.txt", MyDir.key)));
		// b may not read a's file and gets a page containing 禁止访问.
		assertTrue(new String(download(b, dl + Tools.EncryptString(root + "/a.txt", MyDir.key)), "UTF-8").contains("禁止访问"));
		com.itextpdf.text.Document d = new com.itextpdf.text.Document();
		// Writes a small PDF with iText straight into a's root to check binary downloads.
		com.itextpdf.text.pdf.PdfWriter.getInstance(d, new FileOutputStream(new File(root, "p.pdf")));
		d.open();
		d.add(new com.itextpdf.text.Paragraph("pdf"));
		d.close();
		byte[] pdf = download(a, dl + Tools.EncryptString(root + "/p.pdf", MyDir.key));
		// The first four bytes prove the PDF arrives unchanged.
		assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));

		String F = "dalnerio.mail.rpc.FileManage";
		// FileManage takes paths URL-encoded in UTF-8.
		String enc = java.net.URLEncoder.encode(root, "UTF-8");
		assertTrue(a.call(F, "NewDir", enc, "资料").startsWith("<ok>true</ok><path>"));
		assertEquals("<ok>false</ok><error>名称不合法或者已经存在</error>", a.call(F, "NewDir", enc, "资料"));
		// b may not create folders under a's root.
		assertEquals("<ok>false</ok><error>此路径不允许执行该操作。</error>", b.call(F, "NewDir", enc, "x"));
		a.call(F, "Copy", java.net.URLEncoder.encode(root + "/a.txt", "UTF-8"));
		// Copy keeps the file; Paste puts it into the 资料 folder.
		assertEquals("<ok>true</ok>", a.call(F, "Paste", java.net.URLEncoder.encode(root + "/资料", "UTF-8")));
		assertTrue(new File(root, "资料/a.txt").exists());

		String N = "dalnerio.netdisk.NetDisk";
		String home = MyDir.mine + Tools.EncryptString(root, MyDir.key);
		assertTrue(a.zrpc(N, "addSubDir", "{path:'" + home + "',name:'项目'}").contains("\"success\":true"));
		// A second subfolder with the same name is refused.
		assertTrue(a.zrpc(N, "addSubDir", "{path:'" + home + "',name:'项目'}").contains("名称不合法或者已经存在"));
		String list = a.zrpc(N, "getItemList", "{}");
		// The list shows folders made through NetDisk and through FileManage alike.
		assertTrue(list, list.contains("\"onlyname\":\"项目\"") && list.contains("\"onlyname\":\"资料\""));
		a.zrpc(N, "rename", "{oldname:'" + MyDir.mine + Tools.EncryptString(root + "/项目", MyDir.key) + "',newname:'项目二'}");
		assertTrue(new File(root, "项目二").isDirectory());
		a.bean("dalnerio.mail.jstl.MyDir"); // the folder tree makes the recycle bin
		assertTrue(a.zrpc(N, "deletes", "{items:['" + MyDir.mine + Tools.EncryptString(root + "/项目二", MyDir.key) + "']}")
				.contains("\"success\":true"));
		// Deleting moves the folder into the 回收站 folder of the root instead of removing it.
		assertFalse(new File(root, "项目二").exists());
		assertTrue(new File(root, "回收站/项目二").isDirectory());
	}
}
