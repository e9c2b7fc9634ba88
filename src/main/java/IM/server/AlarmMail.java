/*
 * Delivers alarm text for each row of a task DataStore by inner mail, email and SMS, depending on
 * that row's flags. After the flagged channels, each row also goes to its "alsomailto" and
 * "alsosmsto" lists. Those lists name direct addresses or numbers, and also address-book names,
 * which are looked up for the owning user. SendMailTo does the actual SMTP send with the system
 * account. SMS messages are only queued through SMSPool.
 */
package IM.server;

import java.sql.Connection;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.apache.regexp.RE;

import sms.SMSMsg;
import sms.SMSPool;

import dalnerio.User;
import dalnerio.flow.sollevex.ExtendedFunction;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;
import dalnerio.util.SendMail;

public class AlarmMail {

	public static void run(HttpServletRequest req, Connection con,
			DataStore_2 taskDS) {

		try {
			// The try wraps the whole loop, so an exception on one row stops every later row and
			// is only logged.
			for (int i = 0; i < taskDS.getRowCount(); i++) {
				int whom = taskDS.getInt(i, "user_id");
				int unit = taskDS.getInt(i, "unit");
				String info = taskDS.getString(i, "alarm_info");
		
				int bymail = taskDS.getInt(i, "byemail");
				int bychat = taskDS.getInt(i, "bychat");

				if (bychat == 1) {
					// Chat delivery is an inner mail sent from "admin" to the name of the owning
					// user.
					ExtendedFunction.sendInnerMail(req,"admin", info, User.UserID2Name(whom), "", info, "", "", true);
				}

				if (bymail == 1) {
					SendMailTo(taskDS.getString(i, "email"), info, unit);
				}
				int bysms = taskDS.getInt(i, "bysms");

				if (bysms == 1) {
					// The SMS goes to the "mobile" value in the owning user's info.
					SMSPool.newSendTask(con, new SMSMsg(0, unit, User.getUserInfo( whom,"mobile"), info));
				}

				// Extra recipients are processed for every row, whatever its flags.
				alseMailTo(con, whom, taskDS.getString(i, "alsomailto"), info, unit);

				alseSMSTo(con, whom, taskDS.getString(i, "alsosmsto"), info, unit);

			}
		} catch (Exception e) {
			FF.log(e.getMessage());
		}

	}

	public static void alseMailTo(Connection con, int owner, String to,
			String info, int unit) {

		try {
			String mail = to;
			// Turning spaces into commas lets either character separate entries.
			mail = mail.replaceAll(" ", ",");

			StringTokenizer stk = new StringTokenizer(mail, ",");
			while (stk.hasMoreElements()) {
				String t = stk.nextToken().trim();
				if (t.equals(""))
					continue;
				// Drops tokens with no '@' and tokens that start with '@', such as "@x".
				if (t.indexOf("@") <= 0)
					continue;
				SendMailTo(t, info, unit);
			}
			// Without a connection only the directly typed addresses are used.
			if (con == null)
				return;
			// The raw "to" is wrapped in spaces and matched against '% name %', so a name matches
			// only when spaces surround it or it sits at either end.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  tel , email   from  addressbook where user_id ="
							+ owner + " and ' " + to.replace("'", "''") + " '  like '% '+name+' %' ");
			ds.retrieve();

			for (int i = 0; i < ds.getRowCount(); i++) {
				mail = ds.getString(i, "email");
				// A stored email field may hold several addresses separated by spaces or commas,
				// and none of them is checked for '@'.
				mail = mail.replaceAll(" ", ",");
				stk = new StringTokenizer(mail, ",");
				while (stk.hasMoreElements()) {
					String t = stk.nextToken().trim();
					if (t.equals(""))
						continue;

					SendMailTo(t, info, unit);
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	/**
	 * Queues an SMS for each all-digit number typed in "to", then for each tel value of the
	 * address-book entries whose name appears in "to", using the same name match as alseMailTo.
	 */
	public static void alseSMSTo(Connection con, int owner, String to,
			String info, int unit) {

		try {
			String sms1 = to;
			sms1 = sms1.replaceAll(" ", ",");

			StringTokenizer stk = new StringTokenizer(sms1, ",");
			RE regexp = new RE("([0-9]*)");

			while (stk.hasMoreElements()) {
				String t = stk.nextToken().trim();
				if (t.equals(""))
					continue;
				// The pattern can match an empty string, so the match must also span the whole
				// token: "12345" passes, while "+12" matches only at 0..0 and is skipped.
				if (regexp.match(t) && regexp.getParenStart(0) == 0
						&& regexp.getParenEnd(0) == t.length()) {

					SMSPool.newSendTask(con, new SMSMsg(0, unit, t, info));
				}
			}

			if (con == null)
				return;
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  tel , email   from  addressbook where user_id ="+ owner + " and ' " + to.replace("'", "''") + " '  like '% '+name+' %' ");
			ds.retrieve();

			for (int i = 0; i < ds.getRowCount(); i++) {
				// Phone numbers taken from the address book are not checked for digits.
				String tel = ds.getString(i, "tel");
				tel = tel.replaceAll(" ", ",");
				stk = new StringTokenizer(tel, ",");

				while (stk.hasMoreElements()) {
					String t = stk.nextToken().trim();
					if (t.equals(""))
						continue;
					SMSPool.newSendTask(con, new SMSMsg(0, unit, t, info));
				}
			}

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	/**
	 * Sends one mail whose body is the full text and whose subject is its first 64 characters. A
	 * failed send only prints a message and throws nothing.
	 */
	public static void SendMailTo(String whom, String info, int unit) {

		String mailbody = info;
		String subject = info;
		if (subject.length() > 64)
			subject = subject.substring(0, 64);

		SendMail themail = new SendMail(System_BaseInfo.SysMailSMTP);
		themail.setNamePass(System_BaseInfo.SysMailAccounts,
				System_BaseInfo.SysMailPassword);
		themail.setNeedAuth(true);
		themail.setSubject(subject);
		themail.setBody(mailbody);
		themail.setTo(whom); // should be an email address
		themail.setFrom(System_BaseInfo.SysMailAddress);

		if (!themail.sendout()) {
			System.out.println("\u65e0\u6cd5\u53d1\u9001\u90ae\u4ef6\u7ed9" + whom);
		}

	}

}
