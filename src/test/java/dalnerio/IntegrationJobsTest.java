package dalnerio;

import static dalnerio.IntegrFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

import dalnerio.mail.jstl.System_BaseInfo;
import weixin.WX_OrderSave;

/**
 * The integrations: WeChat (login and binding, its server interface, my work/mail/log/college/travel,
 * orders), enterprise WeChat and DingTalk (tokens, login, messages), FOA notices, SSO tokens, travel
 * records, GPS and user-state pages, the power switch. The outside hosts are a stand-in of the test.
 */
public class IntegrationJobsTest {

	static StandIn host;
	static AppServer.Client admin;

	@BeforeClass
	public static void start() throws Exception {
		AppServer.start();
		host = new StandIn()
				.on("/cgi-bin/token", (q, b) -> "{\"access_token\":\"WXT-" + param(q, "appid") + "\",\"expires_in\":7200}")
				.on("/cgi-bin/message/custom/send", (q, b) -> "{\"errcode\":0,\"errmsg\":\"ok\"}")
				.on("/pay/unifiedorder", (q, b) -> "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code>"
						+ "<prepay_id>wx-prepay-1</prepay_id></xml>")
				.on("/cgi-bin/gettoken", (q, b) -> "{\"errcode\":0,\"access_token\":\"QYT-" + param(q, "corpsecret") + "\"}")
				.on("/cgi-bin/message/send", (q, b) -> "{\"errcode\":0,\"errmsg\":\"ok\"}")
				.on("/gettoken", (q, b) -> "{\"errcode\":0,\"access_token\":\"DDT\",\"expires_in\":7200}")
				.on("/user/getuserinfo", (q, b) -> "{\"errcode\":0,\"userid\":\"dd-" + param(q, "code") + "\"}")
				.on("/user/get", (q, b) -> "{\"errcode\":0,\"userid\":\"" + param(q, "userid") + "\",\"mobile\":\""
						+ (param(q, "userid").equals("dd-A") ? "13700000001" : "") + "\"}")
				.on("/topapi/message/corpconversation/asyncsend_v2", (q, b) -> "{\"errcode\":0,\"task_id\":7}")
				.on("/foa/foa/!cookie/login", (q, b) -> "{\"Cookie\":\"FOA=1\"}")
				.on("/foa/foa/xml/list/!txnotice/notices", (q, b) -> "{\"element\":[{\"title\":\"通知一\"},{\"title\":\"通知二\"}]}");
		ini("weixin", "api", host.url);
		ini("weixin", "mchapi", host.url);
		ini("weixin", "qyapi", host.url);
		admin = login("admin", "admin");
		for (String[] p : new String[][] { { "dingApiURL", host.url }, { "dingAppkey", "k" }, { "dingAppSecret", "s" },
				{ "dingAgentId", "2001" }, { "FOA-HOME-URL", host.url + "/foa/" } })
			assertEquals("<ok>true</ok>", admin.call("dalnerio.home.UnitManage", "EditProperty", "1", "", p[0], p[1], ""));
		sql("insert into oa_mygroup(id,pid,name,fullname,groupcode,unit) values(9100,0,'接口组','接口组','9100',1)");
		user(9101, "wxzhang", "张三", "pw1", "13700000001", 9100);
		user(9102, "wxli", "李四", "pw2", "13700000002", 9100);
		sql("update news_user set tag2='foauser/div1' where id=9101");
		admin.call("dalnerio.mail.rpc.Admin_System_Base", "set_wx_appid", "wxapp");
		admin.call("dalnerio.mail.rpc.Admin_System_Base", "set_wx_partner", "mch");
		admin.call("dalnerio.mail.rpc.Admin_System_Base", "set_wx_partner_key", "pkey");
	}

	/** A raw request body, as the WeChat server or an outside application sends it. */
	static String postRaw(String path, String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(AppServer.start() + path))
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	static String postXml(String xml) throws Exception {
		return postRaw("servlet/weixin.WX", xml);
	}

	@Test
	public void weChatTokenBindingAndServerInterface() throws Exception {
		admin.call("dalnerio.mail.rpc.Admin_System_Base", "set_wx_secret", "sec");
		assertTrue(host.called("/cgi-bin/token?grant_type=client_credential&appid=wxapp"));
		AppServer.Client wx = new AppServer.Client();
		String bad = wx.zrpc("weixin.WX_RPC", "bindUser", "{username:'wxli',password:'no',openid:'oid-li',certcode:''}");
		assertTrue(bad, bad.contains("\"success\":false") && bad.contains("密码错误"));
		assertNull(one("select wx_openid from news_user where id=9102"));
		String ok = wx.zrpc("weixin.WX_RPC", "bindUser", "{username:'wxli',password:'pw2',openid:'oid-li',certcode:''}");
		assertTrue(ok, ok.contains("\"success\":true"));
		assertEquals("oid-li", one("select wx_openid from news_user where id=9102"));
		// the server's check of the address, its messages handed to the interface task, unsubscribing
		assertEquals("abc123", wx.get("servlet/weixin.WX?echostr=abc123"));
		task(9190, "dalnerio_weixin_interface", "function main(a){ var x=JSON.parse(a).data;"
				+ " return '收到' + x.substring(x.indexOf('<Content>') + 9, x.indexOf('</Content>')); }");
		assertEquals("收到你好", postXml("<xml><FromUserName>oid-li</FromUserName><MsgType>text</MsgType><Content>你好</Content></xml>"));
		postXml("<xml><FromUserName>oid-li</FromUserName><MsgType>event</MsgType><Event>unsubscribe</Event></xml>");
		assertNull(one("select wx_openid from news_user where id=9102"));
		// setting the mobile needs a valid SMS code
		String m = wx.zrpc("weixin.WX_RPC", "setMobile", "{mobile:'13711112222',code:'1'}");
		assertTrue(m, m.contains("\"success\":false"));
		assertEquals("13700000002", one("select mobile from news_user where id=9102"));
	}

	@Test
	public void ordersStayUnpaidUntilThePaymentIsNotified() throws Exception {
		AppServer.Client zhang = new AppServer.Client();
		zhang.zrpc("weixin.WX_RPC", "bindUser", "{username:'wxzhang',password:'pw1',openid:'oid-zhang',certcode:''}");
		String o1 = zhang.zrpc("weixin.WX_RPC", "buildOrderParam", "{body:'课程费',detail:'d',attach:'a',money:100}");
		assertTrue(o1, o1.contains("prepay_id=wx-prepay-1"));
		zhang.zrpc("weixin.WX_RPC", "buildOrderParam", "{body:'资料费',detail:'d',attach:'a',money:250}");
		assertTrue(host.called("<openid>oid-zhang</openid>"));
		String no = null;
		for (int i = 0; i < 50 && no == null; i++) {
			Thread.sleep(100);
			no = one("select out_trade_no from wx_order where openid='oid-zhang' and total_fee='100'");
		}
		Thread.sleep(300);
		String list = zhang.bean("weixin.WX_MyOrderList");
		assertTrue(list, list.contains("total_fee=100") && list.contains("total_fee=250") && list.contains("<td>list2</td><td>[]</td>"));
		// the payment result comes only from the payment host's notice: a test hands one in here
		HashMap<String, String> notice = new HashMap<>();
		notice.put("dalnerio_data_type", "order-callback");
		notice.put("return_code", "SUCCESS");
		notice.put("result_code", "SUCCESS");
		notice.put("out_trade_no", no);
		notice.put("transaction_id", "T1");
		WX_OrderSave.newLog(notice);
		for (int i = 0; i < 50 && one("select result_code from wx_order where out_trade_no=?", no) == null; i++)
			Thread.sleep(100);
		list = zhang.bean("weixin.WX_MyOrderList");
		assertTrue(list, list.matches("(?s).*<td>list2</td><td>\\[\\{[^\\]]*transaction_id=T1.*"));
		String r = zhang.zrpc("weixin.WX_RPC", "refund", "{id:'none'}");
		assertTrue(r, r.contains("订单找不到了"));
	}

	@Test
	public void myWorkMailLogCollegeAndTravelOnTheMobile() throws Exception {
		String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
		sql("insert into oa_flow(id,pid,name,newonmobileenable) values(9150,0,'请假',1)");
		sql("insert into oa_mywork(id,guid,flowid,unit,userid,subject,state,rq) values(9151,'w1',9150,1,9101,'请假一天',0,?)", now);
		sql("insert into oa_mywork_process(id,guid,workid,flowid,nodeguid,executorid,state,isfirst,commitdate) values(9152,'p1',9151,9150,'n1',9101,1,1,?)", now);
		sql("insert into oa_mywork_process(id,guid,workid,flowid,nodeguid,executorid,state,isfirst,commitdate) values(9153,'p2',9151,9150,'n2',9102,0,0,?)", now);
		sql("insert into oa_mail_send(id,guid,userid,emltitle,emldate,hadsend,deleteflag,attachmentcount,delaysend) values(9160,'m1',9102,'纪要',?,1,0,0,0)", now);
		sql("insert into oa_mail_receive(id,mailid,userid,fromuser,emltitle,attachmentcount,hadread,hadreceive,isreceipt,deleteflag) values(9161,9160,9101,9102,'纪要',0,0,0,0,0)");
		AppServer.Client zhang = login("wxzhang", "pw1");
		AppServer.Client li = login("wxli", "pw2");
		assertTrue(zhang.zrpc("weixin.MyWork", "getWorkCount", "{}").contains("\"todo\":0,\"donedoing\":1"));
		assertTrue(li.zrpc("weixin.MyWork", "getWorkList", "{ignore:0,box:'todo'}").contains("请假一天"));
		assertTrue(zhang.zrpc("weixin.MyMail", "getMailCount", "{}").contains("\"inbox2\":1,\"inbox1\":1"));
		assertTrue(zhang.zrpc("weixin.MyMail", "getMailList", "{ignore:0,box:'inbox'}").contains("<b>纪要<\\/b>"));
		assertTrue(li.zrpc("weixin.MyMail", "getMailList", "{ignore:0,box:'outbox'}").contains("纪要"));
		// work log: within the allowed days only
		String today = new java.text.SimpleDateFormat("yyyy.MM.dd").format(new java.util.Date());
		assertTrue(zhang.zrpc("weixin.MyLog", "myLogAdd", "{rq:'" + today + "',guid:'g9101',class_id:0,log:'开会'}").contains("\"success\":true"));
		assertTrue(zhang.zrpc("weixin.MyLog", "myLogAdd", "{rq:'2000.01.01',guid:'g9102',class_id:0,log:'x'}").contains("不允许修改或新增日志"));
		assertTrue(zhang.zrpc("weixin.MyLog", "loadMyLog", "{rq:'" + today + "'}").contains("开会"));
		sql("insert into dict_college(shen_no,shen_name,college_no,college_name) values('91','测省','1','测大')");
		sql("insert into dict_college_subject(college_name,yxs_name,zy_name) values('测大','数院','数学')");
		assertTrue(zhang.zrpc("weixin.MyCollege", "get_dict_college", "{shen:'测省'}").contains("测大"));
		assertTrue(zhang.zrpc("weixin.MyCollege", "get_dict_major", "{college:'测大',academy:'数院'}").contains("数学"));
		// travel records: saved through Ldxcrpc, shown to each person taking part
		assertEquals("<ok>true</ok>", admin.call("fycs.Ldxcrpc", "Save", "lx9101", today, "9", "30", "1", "会议室", "总结会",
				"", "|9101|9102|", "", "", "0", "0", ""));
		assertTrue(admin.call("fycs.Ldxcrpc", "Save", "lx9102", today, "x", "0", "1", "", "", "", "", "", "", "0", "0", "")
				.startsWith("<ok>false</ok>"));
		String mine = li.zrpc("weixin.MyLDXC", "loadLDXC", "{rq:'" + today + "'}");
		assertTrue(mine, mine.contains("总结会") && mine.contains("\"ismine\":1") && mine.contains("张三"));
		assertTrue(admin.bean("fycs.Ldxc", "guid", "lx9101").contains("address=会议室"));
	}

	@Test
	public void enterpriseWeChatAndDingTalkTokensLoginAndMessages() throws Exception {
		System_BaseInfo.qywx_secret = "qs";
		admin.call("dalnerio.mail.rpc.Admin_System_Base", "set_qywx_cropid", "corp9");
		assertTrue(host.called("/cgi-bin/gettoken?corpid=corp9&corpsecret=qs"));
		AppServer.Client q = new AppServer.Client();
		q.zrpc("weixin.WX_RPC", "bindUser", "{username:'wxzhang',password:'pw1',openid:'oid-zhang',certcode:''}");
		assertTrue(q.zrpc("weixin.WX_RPC", "bindUser_QYWX", "{username:'wxzhang',password:'pw1',userid:'qy-zhang',certcode:''}")
				.contains("\"success\":true"));
		// DingTalk: the user whose mobile the DingTalk account has logs in
		AppServer.Client dd = new AppServer.Client();
		String page = dd.get("ddlogin.jsp?code=A");
		assertTrue(page, page.contains("<p id=\"user\">wxzhang"));
		assertEquals("dd-A", one("select dingding_userid from news_user where id=9101"));
		assertTrue(new AppServer.Client().get("ddlogin.jsp?code=B").contains("无法获取手机号"));
		// messages to a user through the three channels, from a task script
		task(9191, "integr_notify", "function main(a){ var u=parseInt(JSON.parse(a).userid);"
				+ " return flow.dd_sendMessage(u,'开会')+'|'+flow.sendQYWX(u,'开会')+'|'+Packages.weixin.WX_UTIL.sendMessage(u,'开会'); }");
		String sent = admin.get("servlet/dalnerio.runtask?task=integr_notify&userid=9101");
		assertTrue(sent, sent.contains("\"task_id\":7") && sent.split("errcode").length == 4);
		assertTrue(host.called("/topapi/message/corpconversation/asyncsend_v2?access_token=DDT"));
		assertTrue(host.called("\"touser\":\"qy-zhang\""));
		assertTrue(host.called("\"touser\":\"oid-zhang\""));
		String none = admin.get("servlet/dalnerio.runtask?task=integr_notify&userid=9102");
		assertTrue(none, none.contains("需要设置手机号") && none.contains("没有绑定微信号"));
	}

	@Test
	public void foaNoticesAndSsoTokens() throws Exception {
		sql("insert into oa_mainbody(id,unit,bmid,type_,userid,col,displayorder,itemtype1,html1) values(9170,1,9170,'mobile',0,1,1,'html','${foa_notices}')");
		AppServer.Client zhang = login("wxzhang", "pw1");
		String home = zhang.bean("dalnerio.mail.jstl.MobileHomeLayout", "bmid", "9170");
		assertTrue(home, home.contains("通知一") && home.contains("通知二"));
		assertTrue(host.called("/foa/foa/!cookie/login?"));
		assertFalse(login("wxli", "pw2").bean("dalnerio.mail.jstl.MobileHomeLayout", "bmid", "9170").contains("通知一"));
		// a token for an outside application, then used in place of a login
		// the applications allowed (the system settings' sso_login_config)
		System_BaseInfo.getInstance(1).GlobalConfig.put("sso_login_config", "[{\"appid\":\"app1\",\"key\":\"k1\"}]");
		assertEquals("appid 或 key 不合法",
				postRaw("servlet/dalnerio.getToken", "{\"username\":\"wxli\",\"appid\":\"app1\",\"key\":\"no\"}"));
		String t = postRaw("servlet/dalnerio.getToken", "{\"username\":\"wxli\",\"appid\":\"app1\",\"key\":\"k1\"}");
		AppServer.Client app = new AppServer.Client();
		org.json.JSONObject js = new org.json.JSONObject(t);
		String c = app.get("zrpc.jsp?classname=weixin.MyMail&methodname=getMailCount&parameter=%7B%7D&dalnerio_userid="
				+ js.getString("dalnerio_userid") + "&dalnerio_token=" + js.getString("dalnerio_token"));
		assertTrue(c, c.contains("\"success\":true"));
		assertTrue(app.get("login.jsp").contains("<p id=\"user\">wxli"));
	}

	@Test
	public void userStateGpsTreePowerSwitchAndMobileUpload() throws Exception {
		String bm = admin.bean("hzcs.jstl.UserStateQuery", "action", "jumptobm", "bmid", "9100");
		assertTrue(bm, bm.contains("张三") && bm.contains("李四") && bm.contains("<td>bmmc</td><td>接口组</td>"));
		assertTrue(admin.bean("hzcs.jstl.UserStateQuery", "action", "jumptouser", "userid", "9101").contains("<td>userState</td><td>1</td>"));
		sql("insert into gcxm_project(xmmc) values('大桥')");
		sql("insert into gcxm_unit(project,billno,unitname) values('大桥','FB-1','桥墩')");
		sql("insert into gcxm_part(project,fbgcbh,billno,part) values('大桥','FB-1','GC-1','1号墩')");
		sql("insert into gcxm_project(xmmc) values('车站')");
		String tree = admin.bean("gps.GPS_TX_GIS", "key", "1号墩");
		assertTrue(tree, tree.contains("text:大桥") && tree.contains("text:GC-1") && !tree.contains("车站"));
		// the power switch module answers on its TCP port
		AtomicReference<byte[]> frame = new AtomicReference<>();
		try (ServerSocket relay = new ServerSocket(0)) {
			Thread t = new Thread(() -> {
				try (Socket s = relay.accept()) {
					frame.set(s.getInputStream().readAllBytes());
					s.getOutputStream().write("OK".getBytes());
				} catch (Exception e) {
				}
			});
			t.start();
			task(9192, "integr_power", "function main(a){ var p=JSON.parse(a); return Packages.third.SwitchingPower"
					+ ".switchingPowerOn(JSON.stringify({ip:'127.0.0.1',port:parseInt(p.port),channel:3,timeout:5}))+''; }");
			assertEquals("{\"success\":true}", admin.get("servlet/dalnerio.runtask?task=integr_power&port=" + relay.getLocalPort()));
			t.join(5000);
		}
		assertEquals("#*30\u0001d*#", new String(frame.get(), "ISO-8859-1"));
		// files from the mobile client become the attachments of a mail
		sql("insert into oa_mail_send(id,guid,userid,emltitle,hadsend,deleteflag) values(9165,'m9165',9101,'附件',0,0)");
		String b = "--B\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n%s\r\n", form = "";
		for (String[] f : new String[][] { { "user_id", "", "9101" }, { "action", "", "innermail" }, { "action_id", "", "9165" },
				{ "action_guid", "", "m9165" }, { "f1", "; filename=\"a.jpg\"", "jpg" }, { "f2", "; filename=\"b.txt\"", "txt" } })
			form += String.format(b, f[0], f[1], f[2]);
		assertEquals("<ok>true</ok>", HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(AppServer.start() + "photoupload.jsp"))
				.header("Content-Type", "multipart/form-data; boundary=B").POST(HttpRequest.BodyPublishers.ofString(form + "--B--\r\n"))
				.build(), HttpResponse.BodyHandlers.ofString()).body().trim());
		assertEquals("a.jpg,b.txt", one("select group_concat(name order by displayorder) from oa_innermail_attachment where mail_id=9165"));
	}
}
