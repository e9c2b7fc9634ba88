/*
 * Drives the mail pages and RPC jobs through an application server that is started once for the
 * class; two users are made, and each test logs them in and reads named fields out of the rendered
 * bean pages. Inner mail goes from one user to the other and is then followed through the receive,
 * search, sent, draft, recycle and notice lists. External mail is fetched from a GreenMail POP3
 * server started on a free local port, and the address book test checks who sees public and
 * private entries. The send helper is also used by the office-jobs test class.
 */
package dalnerio.mail.jstl;

import static dalnerio.mail.jstl.MailJstlSupport.count;
import static dalnerio.mail.jstl.MailJstlSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import dalnerio.AppServer;
import sollevex.RPCParameter;

/** Inner mail, external mail (against a POP3 server on this machine) and the address book. */
public class MailJstlMailJobsTest {

	/**
	 * User ids that newUser returns; the tests pass them to the mail counter and build them into
	 * regular expressions that pick rows out of page fields.
	 */
	static int ma, mb;

	@BeforeClass
	public static void users() throws Exception {
		AppServer.start();
		ma = MailJstlSupport.newUser("mail_a", "甲");
		mb = MailJstlSupport.newUser("mail_b", "乙");
		MailJstlSupport.login("mail_b", "123"); // the mails find their receivers in the user cache
	}

	/**
	 * Sends an inner mail through the sendInnerMail RPC with no attachments and fails the calling
	 * test, with the server's error text, when the call does not succeed.
	 */
	static void send(String from, String title, String to, String cc, String body) throws Exception {
		RPCParameter p = new RPCParameter();
		p.put("senderName", from);
		p.put("title", title);
		p.put("sendToList", to);
		p.put("cc", cc);
		p.put("body", body);
		p.put("attachmentConfig", "{}");
		RPCParameter r = AppServer.rpc("dalnerio.flow.sollevex.ExtendedFunction", "sendInnerMail", p);
		assertTrue(r.ErrorText, r.Success);
	}

	@Test
	public void innerMailListsViewSearchAndRecycle() throws Exception {
		send("mail_a", "周会通知", "mail_b", "", "<p>周五开会</p>");
		// The receiver list holds two names split by a space, so this mail reaches mail_b as well
		// as admin.
		send("mail_a", "Quarter report", "mail_b admin", "", "<p>see the numbers</p>");
		AppServer.Client b = MailJstlSupport.login("mail_b", "123");
		// Both mails are still waiting to be received by mail_b, which the counter reports before
		// any list page is opened.
		assertEquals(2, InnerMailNeedReceiveCount.getMailCount(mb));

		String page = b.bean("dalnerio.mail.jstl.InnerMailReceiveList");
		assertEquals("2", field(page, "RowCount"));
		assertTrue(page, field(page, "dataScript").contains("Quarter report"));
		// the list marks the mails as received, they stay unread
		assertEquals(0, InnerMailNeedReceiveCount.getMailCount(mb));
		// onlynewmail still finds both mails, because they were received by the earlier listing
		// but not yet read.
		assertEquals("2", field(b.bean("dalnerio.mail.jstl.InnerMailReceiveList", "onlynewmail", "1"), "RowCount"));
		// Neither title contains numbers, so this single hit comes from the body of the second
		// mail.
		page = b.bean("dalnerio.mail.jstl.InnerMailReceiveList", "key", "numbers");
		assertEquals("1", field(page, "RowCount"));
		// Takes the id of the first map in the info list; for example "[{id=17, title=..." gives
		// 17, and (?s) lets the match run across line breaks.
		String receivedId = field(page, "info").replaceAll("(?s)^\\[\\{id=(\\d+),.*", "$1");

		// the mail itself for its receiver, nothing for another user
		assertTrue(field(b.bean("dalnerio.mail.jstl.InnerMailInfoView", "receivedmailid", receivedId), "Info")
				.contains("emlbody=<p>see the numbers</p>"));
		AppServer.Client a = MailJstlSupport.login("mail_a", "123");
		// The sender asking for the receiver's copy gets an empty map, not the mail.
		assertEquals("{}", field(a.bean("dalnerio.mail.jstl.InnerMailInfoView", "receivedmailid", receivedId), "Info"));

		// the sender's sent list; a draft he kept (hadsend 0) in the draft list
		assertEquals("2", field(a.bean("dalnerio.mail.jstl.InnerMailDraftList", "arg1", "1"), "RowCount"));
		Map<String, Object> draft = new LinkedHashMap<String, Object>();
		draft.put("guid", "draft-guid-1");
		draft.put("userid", Integer.valueOf(ma));
		draft.put("emltitle", "unfinished");
		draft.put("sendto", "mail_b");
		draft.put("hadsend", Integer.valueOf(0));
		draft.put("deleteflag", Integer.valueOf(0));
		draft.put("emldate", new Date());
		// Writes the draft row straight into the send table, and hadsend 0 is what puts it in the
		// draft list that arg1 0 shows.
		MailJstlSupport.insert("oa_mail_send", draft);
		page = a.bean("dalnerio.mail.jstl.InnerMailDraftList", "arg1", "0");
		assertEquals("1", field(page, "RowCount"));
		assertTrue(field(page, "dataScript").contains("unfinished"));

		// deleted mails go to the recycle list
		assertTrue(b.call("dalnerio.mail.rpc.InnerMailManage", "deleteReceivedMail", receivedId).startsWith("<ok>true</ok>"));
		// After the delete, only one mail is left in mail_b's receive list.
		assertEquals("1", field(b.bean("dalnerio.mail.jstl.InnerMailReceiveList"), "RowCount"));
		page = b.bean("dalnerio.mail.jstl.InnerMailRecycleList");
		assertEquals("1", field(page, "RowCount"));
		assertTrue(field(page, "info").contains("comfrom=收件箱"));
		// The search key matches only the first mail's title, and that mail was not deleted, so
		// the recycle list finds nothing.
		assertEquals("0", field(b.bean("dalnerio.mail.jstl.InnerMailRecycleList", "key", "周会"), "RowCount"));

		// the notices the sending left, saved by the IM server's timer task, searched with a condition
		IM.server.ServerAction.persistance();
		// arg1 is a condition on the notice rows, here the receiver's id, and arg2 is the page
		// name the search is run for.
		page = b.bean("dalnerio.mail.jstl.MessageSearch", "arg1", "receiver=" + mb, "arg2", "msg.jsp");
		assertEquals("2", field(page, "MsgCountOfThisPage"));
		// The notices show the sender in this form, not as mail_a.
		assertTrue(field(page, "msgInfo").contains("send_man=管理员(sa)"));
	}

	@Test
	public void externalMailAccountsBoxesReceiveAndView() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, and the socket is closed again so the
		// POP3 server can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// setProperty returns the previous value, which the finally block puts back.
		String pop3port = System.setProperty("mail.pop3.port", String.valueOf(port));
		GreenMail pop = new GreenMail(new ServerSetup(port, "localhost", "pop3"));
		pop.start();
		try {
			// The mailbox is known by its address, with mail_a_pop and pw as its login and
			// password.
			GreenMailUser box = pop.setUser("mail_a@localhost", "mail_a_pop", "pw");
			// Delivers two mails, Hello number 1 and Hello number 2, from different senders, which
			// gives the list and search below two rows to work on.
			for (int i = 1; i <= 2; i++) {
				MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
				m.setFrom(new InternetAddress("friend" + i + "@example.org", "Friend " + i));
				m.setRecipients(Message.RecipientType.TO, "mail_a@localhost");
				m.setSubject("Hello number " + i);
				m.setText("Body " + i + "\r\nsecond line");
				box.deliver(m);
			}
			AppServer.Client a = MailJstlSupport.login("mail_a", "123");
			String rs = "dalnerio.mail.rpc.Admin_Accounts";
			assertTrue(a.call(rs, "Edit", "", "work", "1", "mail_a@localhost", "mail_a_pop", "pw", "localhost", "localhost", "1")
					.startsWith("<ok>true"));
			// This second account has a login the POP3 server does not know, so receiving for it
			// fails further down.
			assertTrue(a.call(rs, "Edit", "", "other", "2", "x@localhost", "nobody", "bad", "localhost", "localhost", "1")
					.startsWith("<ok>true"));
			String page = a.bean("dalnerio.mail.jstl.Accounts");
			// Each of the two accounts shows its own inbox entry in the account list.
			assertEquals(2, count(field(page, "AccountsHTML"), "'收件箱'"));
			String accounts = field(page, "accounts");
			// Cuts out the id of mail_a's account named work from the account list; the line below
			// does the same for the account named other.
			String work = accounts.replaceAll("(?s).*\\{id=(\\d+), userid=" + ma + ", name=work,.*", "$1");
			String other = accounts.replaceAll("(?s).*\\{id=(\\d+), userid=" + ma + ", name=other,.*", "$1");
			assertTrue(field(a.bean("dalnerio.mail.jstl.AccountsOne", "accounts_id", work), "accounts").contains("pop3=localhost"));

			assertEquals("<ok>true</ok>", a.call("dalnerio.mail.rpc.MailBoxManage", "New", work, "Projects_a"));
			assertEquals("<ok>true</ok>", a.call("dalnerio.mail.rpc.MailBoxManage", "New", work, "Family_a"));
			page = a.bean("dalnerio.mail.jstl.MailBoxList", "accounts", work);
			assertEquals("work", field(page, "AccountsName"));
			// The two boxes just made give two entries carrying this account's id.
			assertEquals(2, count(field(page, "MailboxList"), "accountsid=" + work));

			// Receiving for the work account pulls both delivered mails without an error.
			page = receive(a, work);
			assertEquals("false", field(page, "Error"));
			assertEquals("2", field(page, "MailCount"));
			// The account with the wrong login reports an error whose text starts with the
			// server's error prefix.
			page = receive(a, other);
			assertEquals("true", field(page, "Error"));
			assertTrue(field(page, "Info").startsWith("错误为："));

			// mailbox 1 is the box whose name the page shows as 收件箱, and both fetched mails are in
			// it.
			page = a.bean("dalnerio.mail.jstl.MailList", "accounts", work, "mailbox", "1");
			assertEquals("收件箱", field(page, "MailBoxName"));
			assertEquals("2", field(page, "RowCount"));
			page = a.bean("dalnerio.mail.jstl.MailList", "accounts", work, "mailbox", "1", "key", "number 2");
			assertEquals("1", field(page, "RowCount"));
			// Takes the third quoted value of the matched row, counting from the title, as the
			// mail id used by the view page below.
			String id = field(page, "dataScript").replaceAll("(?s).*\"Hello number 2\",\"[^\"]*\",\"([^\"]+)\".*", "$1");

			page = a.bean("dalnerio.mail.jstl.EmailInfo", "accounts", work, "mailbox", "1", "id", id, "arg1", "view");
			assertTrue(field(page, "Info").contains("emladdress=friend2@example.org"));
			// Each line of the plain body ends in a br tag: Body 2, CRLF, second line becomes Body
			// 2<br>second line<br>.
			assertEquals("Body 2<br>second line<br>", field(page, "unEscapedBody"));
			assertTrue(field(page, "NavigateHTML").contains("下一封"));
			// another user does not see the mail
			AppServer.Client b = MailJstlSupport.login("mail_b", "123");
			page = b.bean("dalnerio.mail.jstl.EmailInfo", "accounts", work, "mailbox", "1", "id", id);
			// Another user asking for the same account, box and id gets a mail with no title.
			assertTrue(field(page, "Info").contains("emltitle=null"));
		} finally {
			pop.stop();
			if (pop3port != null) // as the other tests find it
				System.setProperty("mail.pop3.port", pop3port);
		}
	}

	/**
	 * Asks the receive page again every 200 ms, up to 100 times (about 20 seconds), until it
	 * reports Completed true. It returns the last page either way, so callers check its Error and
	 * MailCount fields themselves.
	 */
	static String receive(AppServer.Client c, String accounts) throws Exception {
		String page = c.bean("dalnerio.mail.jstl.MailReceive", "accounts", accounts);
		for (int i = 0; i < 100 && !"true".equals(field(page, "Completed")); i++) {
			Thread.sleep(200);
			page = c.bean("dalnerio.mail.jstl.MailReceive", "accounts", accounts);
		}
		return page;
	}

	@Test
	public void addressBookAndLinkman() throws Exception {
		AppServer.Client b = MailJstlSupport.login("mail_b", "123");
		String rs = "dalnerio.mail.rpc.AddressBookManage";
		assertTrue(b.call(rs, "Edit", "{\"name\":\"Wang\",\"email\":\"wang@example.org\",\"tel\":\"123\",\"type_\":\"私人\"}")
				.startsWith("<ok>true</ok>"));
		// The reply is kept because its id tag gives the entry id used at the end of the test.
		String ok = b.call(rs, "Edit", "{\"name\":\"9Lives\",\"email\":\"cat@example.org\",\"type_\":\"私人\"}");
		// An empty name is refused with this exact reply.
		assertEquals("<ok>false</ok><error>名称不能为空。</error>", b.call(rs, "Edit", "{\"name\":\"\",\"email\":\"x@example.org\"}"));

		// a public entry of another user is in everybody's book, a private one in its owner's only
		AppServer.Client a = MailJstlSupport.login("mail_a", "123");
		// mail_a's entry is marked public through type_, unlike mail_b's private ones.
		assertTrue(a.call(rs, "Edit", "{\"name\":\"Qzpub\",\"email\":\"pub@example.org\",\"type_\":\"公共\"}").startsWith("<ok>true</ok>"));
		String all = field(b.bean("dalnerio.mail.jstl.AddressBook"), "dataScript");
		// mail_b's book holds its own two private entries and mail_a's public one.
		assertTrue(all.contains("\"Wang\",\"wang@example.org\",\"123\"") && all.contains("9Lives") && all.contains("Qzpub"));
		// mail_a's full book does not show mail_b's private entry.
		assertTrue(field(a.bean("dalnerio.mail.jstl.AddressBook", "firstchar", "all"), "dataScript").indexOf("wang@example.org") < 0);
		// firstchar keeps only the names starting with the given letter, so Qzpub stays and Wang
		// is dropped.
		String page = b.bean("dalnerio.mail.jstl.AddressBook", "firstchar", "Q");
		assertTrue(field(page, "dataScript").contains("Qzpub"));
		assertTrue(field(page, "dataScript").indexOf("Wang") < 0);
		// names that start with no letter
		page = field(b.bean("dalnerio.mail.jstl.AddressBook", "firstchar", "other"), "dataScript");
		assertTrue(page.contains("9Lives"));
		assertTrue(page.indexOf("Wang") < 0);

		// Cuts the number out of the id tag of the reply saved above.
		String id = ok.replaceAll(".*<id>(\\d+)</id>.*", "$1");
		assertTrue(field(b.bean("dalnerio.mail.jstl.EmailLinkmanInfo", "id", id), "Info").contains("email=cat@example.org"));
		// An id of 0 finds no entry, so the info holds null values.
		assertTrue(field(b.bean("dalnerio.mail.jstl.EmailLinkmanInfo", "id", "0"), "Info").contains("name=null"));
	}
}
