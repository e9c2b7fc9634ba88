/*
 * Deletes, moves and sends mails, and deletes attachments, replying with an XML-like ok/error
 * string. Every mail statement is limited to the requesting user's rows. Connections come from DBF
 * and are released in finally.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class MailManage extends RemoteScripting {

	private User user;

	public void log(String msg) {

	}

	// doubles quotes so the value stays a single SQL string literal
	private static String quoteSql(String s) {
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * Non-numeric input throws, and the failure is returned as an error reply.
	 */
	private static long toId(String s) {
		return Long.parseLong(s.trim());
	}

	public String DeleteMail(String id) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			// The delete must run before the update. A mail already in mailbox 5 or 6 is removed,
			// and any other mail is moved to 6. In the reverse order, every mail would first reach
			// 6 and then be deleted.
			FF.SafeExecute(con, " delete  from wise_mail_eml where  user_id="
							+ String.valueOf(this.user.getId()) + "  and id='"
							+ quoteSql(id) + "'  and ( mailbox_id=5 or mailbox_id=6) ");
			FF.SafeExecute(con,
					" update  wise_mail_eml  set  mailbox_id=6  where  user_id="
							+ String.valueOf(this.user.getId()) + "  and id='"
							+ quoteSql(id) + "' ");
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	public String DeleteAllMailOfMailBox(String mailboxid) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			// Deletes rows only when the given mailbox is 5 or 6, because the mailbox_id
			// conditions must both hold; the mails of any other mailbox are moved to 6.
			FF.SafeExecute(con, " delete  from wise_mail_eml where  user_id="
							+ String.valueOf(this.user.getId())
							+ "  and mailbox_id=" + toId(mailboxid)
							+ "  and ( mailbox_id=5 or mailbox_id=6) ");
			FF.SafeExecute(con,
					" update  wise_mail_eml  set  mailbox_id=6  where  user_id="
							+ String.valueOf(this.user.getId())
							+ "  and mailbox_id=" + toId(mailboxid));
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}


	public String DeleteAttachment(String id) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			FF.SafeExecute(con, "delete from wise_mail_attachment where id="+ toId(id));
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String MoveMail(String id, String toMailboxid) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			// The target mailbox is parsed as a number, while the mail id is quoted as a string
			// literal.
			FF.SafeExecute(con,
					" update  wise_mail_eml  set  mailbox_id=" + toId(toMailboxid)
							+ "  where  user_id=" + String.valueOf(this.user.getId())
							+ "  and id='" + quoteSql(id) + "' ");
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String SendMail(String id) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			String rt = FF.getAppRealPath(this.getServletContext(), "");
			// Sending runs on a separate MailSend thread, so ok true means the thread started, not
			// that the mail was sent.
			MailSend ms = new MailSend(this.user, id, rt);
			ms.start();
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
}
