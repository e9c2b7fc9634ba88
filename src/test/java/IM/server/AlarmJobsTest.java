/*
 * Checks one alarm end to end against the started program. An alarm set for the current minute is
 * answered by the AlarmFactory servlet for that minute only. Running the alarm task service then
 * delivers it as SMTP mail to a local GreenMail server and leaves a row in oa_mail_send. The
 * system mail account must point at the GreenMail port before the task runs.
 */
package IM.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import dalnerio.AppServer;
import dalnerio.DBF;
import dalnerio.util.FF;

/** Schedule alarms: found by AlarmFactory, sent by the alarm service as mail and inner mail. */
public class AlarmJobsTest {

	@Test
	public void alarmOfThisMinuteGoesOutByMailAndInnerMail() throws Exception {
		String base = AppServer.start();
		int port;
		// Port 0 lets the OS pick a free port. The socket is closed at once so GreenMail can bind
		// that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		smtp.setUser("sys@localhost", "sys", "syspw");
		smtp.start();
		try {
			AppServer.Client admin = new AppServer.Client();
			admin.login("admin", "admin");
			admin.call("dalnerio.mail.rpc.Admin_System_Base", "SetSystemMailAccounts", "sys@localhost", "sys", "syspw",
					"127.0.0.1:" + port, "");
			admin.call("dalnerio.mail.rpc.Regist", "NewUser", "zhao", "pw", "zhao@localhost", "", "赵", "1", "0");
			Connection con = DBF.getInstance().getConnection();
			int zhao;
			// After second 50 the test waits 11 s, so the minute taken from now does not roll over
			// while the queries run. For example, a run starting at 12:04:55 proceeds at 12:05:06.
			if (Calendar.getInstance().get(Calendar.SECOND) > 50)
				Thread.sleep(11000);
			Date now = new Date();
			try {
				zhao = FF.GetIntFromSQL(con, "select id from news_user where name='zhao'");
				FF.AddAlarm(con, now, zhao, "三点开会", 1, 1, 0);
			} finally {
				DBF.getInstance().ReleaseConnection(con);
			}
			Calendar c = Calendar.getInstance();
			c.setTime(now);
			// Date, hour and user are fixed in the query, and only the minute appended below
			// varies.
			String q = "servlet/IM.server.AlarmFactory?date=" + new SimpleDateFormat("yyyy.MM.dd").format(now) + "&hour="
					+ c.get(Calendar.HOUR_OF_DAY) + "&userid=" + zhao + "&minute=";
			List data = (List) factory(base + q + c.get(Calendar.MINUTE)).get("data");
			assertEquals(1, data.size());
			assertEquals("三点开会", ((HashMap) data.get(0)).get("alarm_info"));
			// (minute+1)%60 turns 59 into 0, so the next minute is queried even at the end of an
			// hour. The non-numeric minute "x" must answer ErrorCode -1.
			assertEquals(0, ((List) factory(base + q + (c.get(Calendar.MINUTE) + 1) % 60).get("data")).size());
			assertEquals(-1, factory(base + q + "x").get("ErrorCode"));

			admin.get("servlet/dalnerio.service.Service_AlarmTask");
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("三点开会", mail.getSubject());
			assertEquals("zhao@localhost", mail.getAllRecipients()[0].toString());
			con = DBF.getInstance().getConnection();
			try {
				assertTrue(FF.GetIntFromSQL(con, "select count(*) from oa_mail_send where emltitle='三点开会' and sendto='zhao'") >= 1);
			} finally {
				DBF.getInstance().ReleaseConnection(con);
			}
		} finally {
			smtp.stop();
		}
	}

	/**
	 * AlarmFactory answers with a gzip'd Java object stream holding one HashMap, which has a data
	 * list of row maps or an ErrorCode.
	 */
	private static HashMap factory(String url) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new URL(url).openStream()))) {
			return (HashMap) in.readObject();
		}
	}
}
