/*
 * Sends one HTML mail over SMTP through JavaMail. The setters only store fields, turning null into
 * empty text, and sendout reads them all at once. It splits the server into host and port, builds
 * a session that authenticates only when asked, parses the recipient lists, and adds each stored
 * file as an attachment. Every failure is caught, logged with the recipients, and reported as
 * false.
 */
package dalnerio.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * 通过 SMTP 发送邮件（HTML 正文，UTF-8，可带附件）。smtp 可写作 "主机" 或 "主机:端口"。
 * 收件人、抄送、密送可写多个地址，以逗号、分号或空白分开。sendout() 发出后为 true，出错时记日志并为 false。
 */
public class SendMail {

	private final String smtp;
	private String user = "";
	private String password = "";
	private boolean needAuth = false;
	private String from = "";
	private String to = "";
	private String cc = "";
	private String bcc = "";
	private String subject = "";
	private String body = "";
	private final ArrayList<String> files = new ArrayList<String>();

	public SendMail(String smtp) {
		// Trimmed here so the host/port split in sendout sees no surrounding blanks.
		this.smtp = smtp == null ? "" : smtp.trim();
	}

	public void setNamePass(String user, String password) {
		this.user = user == null ? "" : user;
		this.password = password == null ? "" : password;
	}

	public void setNeedAuth(boolean needAuth) {
		this.needAuth = needAuth;
	}

	public void setFrom(String from) {
		this.from = from == null ? "" : from;
	}

	public void setTo(String to) {
		this.to = to == null ? "" : to;
	}

	public void setCopyTo(String cc) {
		this.cc = cc == null ? "" : cc;
	}

	public void setBCC(String bcc) {
		this.bcc = bcc == null ? "" : bcc;
	}

	public void setSubject(String subject) {
		this.subject = subject == null ? "" : subject;
	}

	public void setBody(String body) {
		this.body = body == null ? "" : body;
	}

	/** 添加附件（服务器上的文件名）。 */
	public void addFileAffix(String fileName) {
		// Null and empty names are dropped; duplicates are kept and would be attached twice.
		if (fileName != null && fileName.length() > 0)
			files.add(fileName);
	}

	/**
	 * Splits on any run of commas, semicolons or whitespace, so "a@x; b@y,  c@z" yields three
	 * addresses; empty tokens, such as the one a leading separator makes, are skipped, and a
	 * malformed address throws, which makes sendout fail.
	 */
	private static Address[] parse(String list) throws Exception {
		ArrayList<Address> ret = new ArrayList<Address>();
		String[] t = list.split("[,;\\s]+");
		for (int i = 0; i < t.length; i++) {
			if (t[i].trim().length() > 0)
				ret.add(new InternetAddress(t[i].trim()));
		}
		return ret.toArray(new Address[ret.size()]);
	}

	public boolean sendout() {
		try {
			Properties props = new Properties();
			String host = smtp;
			// lastIndexOf takes the last colon, so "mail.host:25" gives host "mail.host" and port
			// "25"; p > 0 ignores a colon in the first position, and with no colon the default
			// port is left.
			int p = host.lastIndexOf(':');
			if (p > 0) {
				props.put("mail.smtp.port", host.substring(p + 1).trim());
				host = host.substring(0, p).trim();
			}
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.auth", needAuth ? "true" : "false");
			props.put("mail.smtp.connectiontimeout", "30000");
			props.put("mail.smtp.timeout", "60000");
			Session session;
			// The credentials are copied into finals for the anonymous Authenticator, which the
			// session calls only when the server asks.
			if (needAuth) {
				final String u = user;
				final String pw = password;
				session = Session.getInstance(props, new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(u, pw);
					}
				});
			} else {
				session = Session.getInstance(props);
			}
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			msg.setRecipients(Message.RecipientType.TO, parse(to));
			// CC and BCC headers are set only when their lists are not blank.
			if (cc.trim().length() > 0)
				msg.setRecipients(Message.RecipientType.CC, parse(cc));
			if (bcc.trim().length() > 0)
				msg.setRecipients(Message.RecipientType.BCC, parse(bcc));
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			MimeMultipart mp = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			// The body always goes out as HTML, as the first part of the multipart.
			text.setContent(body, "text/html;charset=UTF-8");
			mp.addBodyPart(text);
			for (int i = 0; i < files.size(); i++) {
				File f = new File(files.get(i));
				MimeBodyPart att = new MimeBodyPart();
				att.setDataHandler(new DataHandler(new FileDataSource(f)));
				// The file name is B-encoded as UTF-8 so non-ASCII names reach the recipient
				// intact.
				att.setFileName(MimeUtility.encodeText(f.getName(), "UTF-8", "B"));
				mp.addBodyPart(att);
			}
			msg.setContent(mp);
			// Updates the MIME headers from the content before sending.
			msg.saveChanges();
			Transport.send(msg);
			return true;
		} catch (Exception e) {
			FF.log("发送邮件到" + to + "失败：" + e.getMessage());
			return false;
		}
	}
}
