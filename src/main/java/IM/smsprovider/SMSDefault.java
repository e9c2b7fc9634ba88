package IM.smsprovider;

import IM.server.ISMS;
import IM.util.ZDataParser;

import System.WiseScript;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;

import sms.SMSManage;
import sms.SMSMsg;
import sms.SMSSend;

import dalnerio.DBF;
import dalnerio.util.FF;

/**
 * The default SMS provider. Its settings are kept in wise_config (set on the system SMS page):
 * oa\comportcount GSM modems, each with port&lt;i&gt; (COM number), sms&lt;i&gt; (service centre)
 * and tel&lt;i&gt; (its own number) in oa\smspoolconfig; oa\smsproxy, the home address of another
 * server of this program that sends for this one (its servlet dalnerio.SMSService); and
 * oa\smsclients, the servers that send through this one. With a proxy set, messages go to the
 * proxy; otherwise they are queued on the modems in turn.
 */
public class SMSDefault implements ISMS {

	/** the servers that use this one as their SMS proxy, as configured */
	public static String clients = "";

	private static String proxy = "";

	private static ArrayList managers = new ArrayList();

	private static int next = 0;

	private static SMSDefault instance = null;

	public static synchronized SMSDefault getInstance() {
		if (instance == null)
			instance = new SMSDefault();
		return instance;
	}

	/** (Re)reads the settings and starts one sender per configured modem. */
	public static synchronized void init(String appRoot) {
		for (int i = 0; i < managers.size(); i++) {
			SMSManage sm = (SMSManage) managers.get(i);
			sm.timer.cancel();
			sm.interrupt();
		}
		managers = new ArrayList();
		next = 0;

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			if (con == null)
				return;
			String p = WiseScript.GetScript(con, "wise_config", "oa\\smsproxy").trim();
			if (!p.equals("") && !p.endsWith("/") && !p.endsWith("\\"))
				p += "/";
			proxy = p;
			clients = WiseScript.GetScript(con, "wise_config", "oa\\smsclients").trim();
			int n = FF.String2Int(WiseScript.GetScript(con, "wise_config", "oa\\comportcount"));
			ZDataParser zdp = new ZDataParser(WiseScript.GetScript(con, "wise_config", "oa\\smspoolconfig"));
			for (int i = 1; i <= n; i++) {
				int port = zdp.get("port" + i, 0);
				String center = zdp.get("sms" + i, "");
				String tel = zdp.get("tel" + i, "");
				if (port <= 0)
					continue;
				SMSManage sm = new SMSManage(center, port, tel, appRoot);
				sm.setDaemon(true);
				sm.start();
				managers.add(sm);
				FF.log("短信猫COM" + port + "(" + tel + ")已经启动");
			}
		} catch (Exception e) {
			FF.log("短信配置读取失败：" + e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public boolean send(SMSMsg msg) throws Exception {
		String p;
		SMSManage sm = null;
		synchronized (SMSDefault.class) {
			p = proxy;
			if (p.equals("") && managers.size() > 0) {
				sm = (SMSManage) managers.get(next % managers.size());
				next++;
			}
		}
		if (!p.equals(""))
			return sendByProxy(p, msg);
		if (sm == null) {
			SMSSend.SMSLog(msg.senderId, msg.TO, msg.msg, "", false);
			throw new Exception("没有设置短信猫，也没有设置短信代理，无法发送短信");
		}
		return sm.newSendTask(msg);
	}

	private static boolean sendByProxy(String proxy, SMSMsg msg) throws Exception {
		String url = proxy + "servlet/dalnerio.SMSService?sender=" + msg.senderId + "&unit=" + msg.senderUnit
				+ "&tel=" + URLEncoder.encode(msg.TO, "UTF-8") + "&msg="
				+ URLEncoder.encode(msg.msg + msg.smsSign, "UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(30000);
		con.setReadTimeout(60000);
		con.setUseCaches(false);
		InputStream in = con.getInputStream();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		for (int n; (n = in.read(b)) > 0;)
			bo.write(b, 0, n);
		in.close();
		String ret = new String(bo.toByteArray(), "UTF-8").trim();
		if (!ret.equals("ok"))
			throw new Exception("短信代理" + proxy + "没有发送：" + ret);
		return true;
	}

	public String getServiceName() {
		return "短信猫";
	}
}
