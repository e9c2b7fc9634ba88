/*
 * Exercises SMS sending and receiving end to end through serial port COM5, whose SerialPort class
 * records each PDU written (sent) and feeds in incoming ones (deliver). setUp shortens the receive
 * polling in the INI file, configures one modem port with a service-centre number, and registers
 * user wang with phone 13500007777. The tests send through RPCs and check the outgoing PDUs, rows
 * in oa_sms and related tables, and bean pages. All tests share one port and one sent list, so
 * each counts from the size taken before its own step and compares hex text built with
 * PDU.smsEncoderTelNumber and PDU.smsPDUEncode.
 */
package sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.comm.SerialPort;

import org.junit.BeforeClass;
import org.junit.Test;

import IM.server.SMSDelaySendTask;
import dalnerio.AppServer;
import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.util.FF;
import dalnerio.util.INIFile;
import sollevex.RPCParameter;

/**
 * SMS through the GSM modem on COM5 (the javax.comm stand-in): the modem set up on the system
 * page, group and delayed sending, receiving service commands, and the SMS service pages.
 */
public class SMSJobsTest {

	/**
	 * Same port as port1:'5' in the smsConfig call.
	 */
	static final String PORT = "COM5";
	static AppServer.Client admin;
	/**
	 * Read back by SQL, since the NewUser answer is not parsed.
	 */
	static int wang;

	@BeforeClass
	public static void setUp() throws Exception {
		AppServer.start();
		admin = new AppServer.Client();
		admin.login("admin", "admin");
		// the modem is polled for received messages every 3 s (10 s after it is set up)
		INIFile ini = new INIFile(ConfigPath.getWiseINIFileName());
		// Written and saved before the smsConfig call, which sets the modem up.
		ini.setIntegerProperty("SMS", "receivefrequence", 3, "");
		ini.save();
		// One port, matching the single port1 entry in the config below.
		assertEquals("<ok>true</ok>", admin.call("dalnerio.mail.rpc.Others", "setPortCount", "1"));
		// An empty service-centre number is refused before the valid config is saved.
		assertEquals("<ok>false</ok><error>请设置短信中心号码</error>", admin.call("dalnerio.mail.rpc.Others", "smsConfig",
				"{port1:'5',sms1:'',tel1:'13900000000'}"));
		assertEquals("<ok>true</ok>", admin.call("dalnerio.mail.rpc.Others", "smsConfig",
				"{port1:'5',sms1:'13800571500',tel1:'13900000000'}"));
		admin.call("dalnerio.mail.rpc.Regist", "NewUser", "wang", "pw", "wang@localhost", "13500007777", "王", "1", "0");
		wang = sqlInt("select id from news_user where name='wang'");
	}

	@Test
	public void groupSmsNeedsQuotaSplitsAndIsLogged() throws Exception {
		AppServer.Client sa = new AppServer.Client();
		sa.login("sa", "admin");
		// The fifth argument is the length of a part, 70 here and 4 below; with no numbers and no
		// contacts the send is refused.
		String none = sa.call("dalnerio.sms.rpc.SMSManage", "SendGroupSMS", "x", "", "", "", "70", "", "", "", "");
		assertEquals("<ok>false</ok><error>请至少输入一个电话号码，或选择一个联系人</error>", none);
		String noQuota = sa.call("dalnerio.sms.rpc.SMSManage", "SendGroupSMS", "会议", "13500001111", "", "", "70", "", "",
				"", "");
		// User 1 (sa) has no quota yet.
		assertEquals("<ok>false</ok><error>用户ID=1禁止发送短信， 需要短信充值了。</error>", noQuota);
		// Charges 10 to user 1, which allows the sends that follow.
		assertEquals("<ok>true</ok>", admin.call("dalnerio.sms.rpc.SMSManage", "CZ", "10", "1"));

		int before = SerialPort.sent(PORT).size();
		// Two numbers split by a newline plus wang as a contact make three messages, each with the
		// signature 【办公室】 appended.
		assertEquals("<ok>true</ok>", sa.call("dalnerio.sms.rpc.SMSManage", "SendGroupSMS", "会议通知", "13500001111\n13500002222",
				String.valueOf(wang), "", "70", "【办公室】", "", "", ""));
		// at most 4 characters each: three parts
		assertEquals("<ok>true</ok>", sa.call("dalnerio.sms.rpc.SMSManage", "SendGroupSMS", "一二三四五六七八九", "13500003333", "",
				"", "4", "", "", "", ""));
		// Sent directly, without a client, for user 1; the text goes out as sender name, colon,
		// content.
		RPCParameter p = new RPCParameter();
		p.put("userid", 1);
		p.put("phone", "13500004444");
		p.put("content", "在吗");
		p.put("sender", "管理员");
		assertTrue(AppServer.rpc("IM.server.WiseIMLogin", "SendSMS", p).Success);

		// Seven messages: three from the group send, three parts from the split one, one from
		// SendSMS.
		List<String> sent = waitForSent(before + 7);
		// Uppercased on both sides so the hex comparison ignores case.
		String all = String.join("\n", sent.subList(before, sent.size())).toUpperCase();
		// Each number must appear in its encoded form right after the fixed text 0D9168.
		for (String tel : new String[] { "13500001111", "13500002222", "13500007777", "13500003333", "13500004444" })
			assertTrue(tel, all.contains("0D9168" + PDU.smsEncoderTelNumber(tel)));
		assertEquals(3, count(all, PDU.smsPDUEncode("会议通知【办公室】").toUpperCase()));
		// Nine characters at four per part give three parts: 4, 4 and 1.
		for (String part : new String[] { "一二三四", "五六七八", "九" })
			assertTrue(part, all.contains(PDU.smsPDUEncode(part).toUpperCase()));
		assertTrue(all.contains(PDU.smsPDUEncode("管理员:在吗").toUpperCase()));

		// the log is kept in oa_sms and each logged message takes one from the sender's quota
		Thread.sleep(1000);
		admin.get("servlet/dalnerio.service.Service_SMSLog");
		assertEquals(3, sqlInt("select count(*) from oa_sms where userid=1 and summary='发送' and success=1 and content='会议通知【办公室】'"));
		// The 3 left fits the 10 charged less the seven messages sent in this test.
		assertEquals(3, sqlInt("select smscount from news_user where id=1"));
	}

	@Test
	public void delayedSmsIsStoredAndSentInItsMinute() throws Exception {
		// The last three arguments are day, hour and minute; 2020.01.01 8:00 has passed and is
		// refused.
		String past = admin.call("dalnerio.sms.rpc.SMSManage", "SendGroupSMS", "过去", "13500005555", "", "", "70", "", "2020.01.01",
				"8", "0");
		assertEquals("<ok>false</ok><error>定时发送时间已过，请重新设置发送时间</error>", past);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		String day = new java.text.SimpleDateFormat("yyyy.MM.dd").format(c.getTime());
		assertEquals("<ok>true</ok>", admin.call("dalnerio.sms.rpc.SMSManage", "SendGroupSMS", "明天提醒", "13500005555", "", "",
				"70", "", day, "9", "5"));
		// Stored as hour × 100 + minute: 9 × 100 + 5 = 905.
		assertEquals(905, sqlInt("select sendontime from oa_sms_delaysend where sms='明天提醒'"));

		// With fewer than ten seconds left in the minute, waits into the next one so the task made
		// for now and the run below fall in the same minute.
		if (Calendar.getInstance().get(Calendar.SECOND) > 50)
			Thread.sleep(11000);
		Connection con = DBF.getInstance().getConnection();
		try {
			// Stores a delayed message for user 1 due at the current time.
			SMSPool.newDelaySendTask(con, new SMSMsg(0, 1, "13500006666", "这一分钟"), new Date());
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}
		int before = SerialPort.sent(PORT).size();
		// Runs the delayed-send task once, directly, instead of waiting for its schedule.
		new SMSDelaySendTask().run();
		List<String> sent = waitForSent(before + 1);
		assertTrue(sent.get(sent.size() - 1).toUpperCase().contains(PDU.smsPDUEncode("这一分钟").toUpperCase()));
	}

	@Test
	public void receivedCommandsRunTheirServiceForItsOwners() throws Exception {
		admin.call("dalnerio.sms.rpc.SMSTypeManage", "AddSubGroup", "", "查询");
		int type = sqlInt("select id from oa_smstype where name='查询'");
		admin.call("dalnerio.sms.rpc.SMSManage", "New", String.valueOf(type), "查待办");
		int id = sqlInt("select id from oa_sms_service where name='查待办'");
		// One integer parameter; the script answers the sender with 已收到 followed by the first
		// argument.
		String edit = admin.call("dalnerio.sms.rpc.SMSManage", "Edit", "{id:'" + id + "',name:'查待办',code:'CX',paramcount:'1',"
				+ "param_1:'i',ispublic:'0',taskscript:'function main(code,tel,self,args){ flow.sendSMS3(\"已收到\"+args.get(0), tel); }'}");
		assertEquals("<ok>true</ok><id>" + id + "</id><name>查待办</name>", edit);
		// wang's phone 13500007777 from setUp is the number whose command is run.
		assertEquals("<ok>true</ok>", admin.call("dalnerio.sms.rpc.SMSManage", "AddOwner", String.valueOf(id), String.valueOf(wang)));

		int before = SerialPort.sent(PORT).size();
		// Only this message should run the service: the next one fails the integer parameter and
		// the third comes from a number that is not an owner.
		SerialPort.deliver(PORT, deliverPdu("13500007777", "CX 5"));
		SerialPort.deliver(PORT, deliverPdu("13500007777", "CX abc")); // not an integer
		SerialPort.deliver(PORT, deliverPdu("13500008888", "CX 6")); // not an owner
		// GSM 7-bit "hello" from another number: only logged
		SerialPort.deliver(PORT, "0891683108501705F0" + "040D91" + PDU.smsEncoderTelNumber("8613500008888") + "0000"
				+ "62211730000000" + "05" + "E8329BFD06");
		// Waits for the one reply, then longer than the 3 s polling interval, so that any further
		// reply would already be in the list.
		List<String> sent = waitForSent(before + 1);
		Thread.sleep(4000);
		sent = SerialPort.sent(PORT);
		assertEquals(before + 1, sent.size());
		String reply = sent.get(before).toUpperCase();
		assertTrue(reply.contains("0D9168" + PDU.smsEncoderTelNumber("13500007777")));
		assertTrue(reply.contains(PDU.smsPDUEncode("已收到5").toUpperCase()));

		admin.get("servlet/dalnerio.service.Service_SMSLog");
		// The sender is logged without the 86 that the PDU carries in front of the number.
		assertEquals(1, sqlInt("select count(*) from oa_sms where summary='接收' and sender='13500008888' and content='hello'"));
		assertEquals(1, sqlInt("select count(*) from oa_sms where summary='接收' and sender='13500007777' and content='CX 5'"));
		String inbox = admin.bean("dalnerio.sms.jstl.SMSSearch_receive", "content", "hello");
		// The content search finds the hello message and leaves out the command.
		assertTrue(inbox, inbox.contains("13500008888") && !inbox.contains("CX 5"));
	}

	@Test
	public void serviceTypesServicesAndOwnersOnTheirPages() throws Exception {
		// An empty parent makes a top-level type, and the answer carries its id.
		String t1 = admin.call("dalnerio.sms.rpc.SMSTypeManage", "AddSubGroup", "", "通知类");
		int t = sqlInt("select id from oa_smstype where name='通知类'");
		assertEquals("<ok>true</ok><id>" + t + "</id>", t1);
		assertEquals("<ok>false</ok><error>该名称已经存在</error>", admin.call("dalnerio.sms.rpc.SMSTypeManage", "AddSubGroup", "", "通知类"));
		admin.call("dalnerio.sms.rpc.SMSTypeManage", "AddSubGroup", String.valueOf(t), "天气");
		int sub = sqlInt("select id from oa_smstype where name='天气'");
		// A name with a space is refused.
		assertEquals("<ok>false</ok><error>名称不能有空格。</error>", admin.call("dalnerio.sms.rpc.SMSTypeManage", "Edit",
				String.valueOf(sub), String.valueOf(t), "天 气", "5"));
		assertEquals("<ok>true</ok>", admin.call("dalnerio.sms.rpc.SMSManage", "New", String.valueOf(sub), "查天气"));
		assertEquals("<ok>false</ok><error>该服务已经存在。</error>", admin.call("dalnerio.sms.rpc.SMSManage", "New", String.valueOf(sub), "查天气"));
		int id = sqlInt("select id from oa_sms_service where name='查天气'");
		// Two parameters d and n, which the info page lists as [d, n].
		admin.call("dalnerio.sms.rpc.SMSManage", "Edit", "{id:'" + id + "',name:'查天气',code:'TQ',paramcount:'2',param_1:'d',param_2:'n'}");
		admin.call("dalnerio.sms.rpc.SMSManage", "New", String.valueOf(sub), "查风力");
		int other = sqlInt("select id from oa_sms_service where name='查风力'");
		// TQ already belongs to 查天气, so the second service cannot take it.
		assertEquals("<ok>false</ok><error>服务代码必须唯一.</error>", admin.call("dalnerio.sms.rpc.SMSManage", "Edit",
				"{id:'" + other + "',name:'查风力',code:'TQ'}"));
		admin.call("dalnerio.sms.rpc.SMSManage", "Delete", String.valueOf(other));
		// Owners are given as a comma list: user 1 and wang.
		admin.call("dalnerio.sms.rpc.SMSManage", "AddOwner", String.valueOf(id), "1," + wang);

		String info = admin.bean("dalnerio.sms.jstl.SMSConfigInfo", "id", String.valueOf(id));
		// The type path is shown from the top: /通知类/天气.
		assertTrue(info, info.contains("/通知类/天气") && info.contains("[d, n]"));
		String list = admin.bean("dalnerio.sms.jstl.SMSTypeSMSsList", "id", String.valueOf(sub));
		assertTrue(list, list.contains("[\"查天气\",\"" + id + "\"]"));
		String owners = admin.bean("dalnerio.sms.jstl.SMSOwner", "id", String.valueOf(id));
		assertTrue(owners, owners.contains("RowCount</td><td>2<"));
		assertTrue(admin.get("servlet/dalnerio.sms.jstl.SMSScript?id=" + id).contains("function main( serviceNumber"));

		// Removes the owner with the lowest id, leaving one of the two.
		int owner = sqlInt("select min(id) from oa_sms_service_owner where task_id=" + id);
		admin.call("dalnerio.sms.rpc.SMSManage", "RemoveOwner", String.valueOf(id), String.valueOf(owner));
		assertEquals(1, sqlInt("select count(*) from oa_sms_service_owner where task_id=" + id));
		// A type that still holds a service cannot be deleted; after the service and its owners
		// go, the same delete succeeds.
		assertEquals("<ok>false</ok><error>该分类下已经存在短信服务定义，不允许删除.</error>",
				admin.call("dalnerio.sms.rpc.SMSTypeManage", "Delete", String.valueOf(sub)));
		admin.call("dalnerio.sms.rpc.SMSManage", "Delete", String.valueOf(id));
		assertEquals(0, sqlInt("select count(*) from oa_sms_service_owner where task_id=" + id));
		assertEquals("<ok>true</ok>", admin.call("dalnerio.sms.rpc.SMSTypeManage", "Delete", String.valueOf(sub)));
	}

	/** An SMS-DELIVER PDU in UCS2 from that (11 digit) number. */
	static String deliverPdu(String from, String text) {
		// Two hex characters per byte, so the length is halved and written as two hex digits; "CX
		// 5" is 4 characters, 8 bytes in UCS2, giving 08.
		String ud = PDU.smsPDUEncode(text);
		String udl = String.format("%02X", ud.length() / 2);
		// The sender gets 86 in front before encoding; the other parts are fixed header text.
		return "0891683108501705F0" + "040D91" + PDU.smsEncoderTelNumber("86" + from) + "0008" + "62211730000000" + udl + ud;
	}

	/**
	 * Polls every 100 ms up to 300 times, about 30 s, then fails with the count reached if there
	 * are still fewer than n.
	 */
	static List<String> waitForSent(int n) throws Exception {
		for (int i = 0; i < 300 && SerialPort.sent(PORT).size() < n; i++)
			Thread.sleep(100);
		List<String> sent = SerialPort.sent(PORT);
		assertTrue(sent.size() + " sent", sent.size() >= n);
		return sent;
	}

	/**
	 * Steps one character past each hit, so overlapping matches are counted too.
	 */
	static int count(String s, String part) {
		int n = 0;
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1))
			n++;
		return n;
	}

	static int sqlInt(String sql) throws Exception {
		Connection con = DBF.getInstance().getConnection();
		try {
			return FF.GetIntFromSQL(con, sql);
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}
	}
}
