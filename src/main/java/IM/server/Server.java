/*
 * Runs a single instant-messaging server on Apache MINA. The static start creates one instance,
 * binds a socket service on the configured or local address and port, and schedules two periodic
 * timer tasks. Each incoming message goes through ParseMessage, which looks up a MessageProcess
 * handler by numeric type in a table filled during construction. Paired Hashtables link user ids
 * and sessions for normal, temporary and push connections; Logout and LogoutPush remove those
 * entries and announce users going offline. Static helpers send system notices through the running
 * instance, track user lock times and work out a cached home URL. stop calls clear, which saves
 * timer data, closes sessions and nulls the maps, so the instance is dead afterwards.
 */
package IM.server;

import IM.client.Message;
import IM.server.process.CMD_AutoSendFileRequest;
import IM.server.process.CMD_BeforcedIntoShutdownIKnow;
import IM.server.process.CMD_BeforcedIntoShutdownReject;
import IM.server.process.CMD_BroadcastMessage;
import IM.server.process.CMD_KeyTyped;
import IM.server.process.CMD_Logout;
import IM.server.process.CMD_NOUSE;
import IM.server.process.CMD_Ping;
import IM.server.process.CMD_QueryMyFriendsState;
import IM.server.process.CMD_SendAction;
import IM.server.process.CMD_SendFile;
import IM.server.process.CMD_SendFileAccept;
import IM.server.process.CMD_SendFileCancel;
import IM.server.process.CMD_SendFileHalt;
import IM.server.process.CMD_SendFileReject;
import IM.server.process.CMD_SendMessage;
import IM.server.process.CMD_TellServerMyID;
import IM.server.process.CMD_TellServerMyIDAgain;
import IM.server.process.CMD_TellServerMyState;
import IM.server.process.CMD_UploadFile;
import IM.server.process.MessageProcess;
import IM.util.ZDataParser;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.apache.mina.common.TransportType;
import org.apache.mina.protocol.ProtocolSession;
import org.apache.mina.registry.Service;
import org.apache.mina.registry.ServiceRegistry;
import org.apache.mina.registry.SimpleServiceRegistry;

import sms.SMSLog;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.DalnerioTask;
import dalnerio.flow.sollevex.ExtendedFunction;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

public class Server {

	public static String IPADDRESS = "";
	public static String COMPUTERNAME = "";
	public static boolean enabled = true;
	/**
	 * Base application URL set by setHomeURL. When it is not empty it ends with a separator. Empty
	 * means unset, and getHomeURL then returns a fixed default.
	 */
	private static volatile String HomeURL = "";
	/**
	 * Cache for getHomeURLOnServer. Null means recompute on the next call; setHomeURL sets it back
	 * to null whenever HomeURL changes.
	 */
	private static volatile String HomeURLOnServer = null;
	/**
	 * Lets getHomeURLOnServer log the address it chose at most once per JVM.
	 */
	private static volatile boolean hadLogout = false;


	public static String SYSTEMMANAGER = "系统信使";

	/**
	 * Maps a message type Integer to its MessageProcess. initMsgAction fills it in the
	 * constructor; ParseMessage only logs types that are missing from it.
	 */
	private HashMap msgProcess = new HashMap();

	private int PORT = 4900;

	public String ServerAddr = "";

	/**
	 * Gates Log(Message) and imLog(int, String, String); while false, nothing is queued into
	 * logCache.
	 */
	private volatile boolean imLogged = false;


	private volatile boolean running;
	private static String RootPath;
	/**
	 * Returned by getDefaultUnit while an instance exists.
	 */
	private int Unit;

	volatile ServiceRegistry registry = null;
	Service service = null;

	Timer timer = null;

	/**
	 * User id to an ArrayList of push sessions, since one id can hold several; LogoutPush removes
	 * single sessions from that list.
	 */
	public Hashtable PushID2SessionMap;
	/**
	 * Push session to its Integer user id; Logout checks this map first to send push sessions to
	 * LogoutPush.
	 */
	public Hashtable PushSession2IDMap;
	/**
	 * Forward half of the pair with Session2IDMap; Logout removes the id only while it still
	 * points at the session that is closing.
	 */
	public Hashtable ID2SessionMap;
	public Hashtable TempID2SessionMap;
	/**
	 * Session to Integer user id. Its keys are the full set of sessions that sendBroadcastMessage
	 * and clear iterate over.
	 */
	public Hashtable Session2IDMap;
	/**
	 * Integer user id to Date; setUnlockTime fills it and isLocking drops expired entries lazily.
	 */
	public Hashtable ID2UnlockTime;

	/**
	 * The singleton; start sets it and stop clears it, so getInstance is null before start and
	 * after stop.
	 */
	private static Server server = null;

	/**
	 * Queue of HashMaps with userid, address and info keys, filled by imLog(int, String, String).
	 */
	private ConcurrentLinkedQueue logCache = null;

	public static Server getInstance() {
		return server;
	}

	/**
	 * Synchronized so that two concurrent calls cannot both create an instance. A call made while
	 * an instance exists only logs, and its port, name, root and unit are ignored.
	 */
	public static synchronized void start(int port, String servername,
			String root, int unit) {
		if (server != null) { // 创建了两份。
			FF.log(root + "的IM服务已经创建");
			return;
		}
		server = new Server(port, servername, root, unit);
		server.start();
	}

	/**
	 * Clears the instance and then drops the reference, so a later start can build a fresh server.
	 */
	public static void stop() {
		if (server == null) {
			return;
		}
		server.clear();
		server = null;
	}

	/**
	 * Port 4900 with an empty server name, so start binds to the local host address, and unit 1.
	 */
	public static void main(String[] args) {
		start(4900, "", "", 1);
	}

	/**
	 * Fills the handler table before the maps. RootPath is static, so the last instance built sets
	 * it for the whole class.
	 */
	private Server(int port, String servername, String root, int unit) {
		this.initMsgAction();

		this.PORT = port;
		this.ServerAddr = servername;
		Server.RootPath = root;
		this.Unit = unit;

		logCache = new ConcurrentLinkedQueue();

		this.ID2SessionMap = new Hashtable();
		this.TempID2SessionMap = new Hashtable();
		this.PushID2SessionMap = new Hashtable();
		this.PushSession2IDMap = new Hashtable();
		this.Session2IDMap = new Hashtable();

		this.ID2UnlockTime = new Hashtable();
	}

	/**
	 * The running flag turns repeated calls into no-ops; only clear sets it back to false.
	 */
	public void start() {
		if (running) {
			return;
		}

		running = true;

		FF.log("消息服务启动...");

		logT = new logThread();
		logT.start();

		// Daemon timer, so it does not keep the JVM alive. Both tasks first run after 10 seconds
		// and then every 60 seconds.
		timer = new Timer(true);
		ServerAction sa = new ServerAction();
		timer.schedule(sa, 10 * 1000, 60 * 1000);

		SMSLog sm = new SMSLog();
		timer.schedule(sm, 10 * 1000, 60 * 1000);

		try {
			InetAddress addr = null;

			// With no configured server name, the address comes from the local host and is stored
			// back into ServerAddr, which imLog(String) later reports.
			if (ServerAddr.equals("")) {
				boolean internat = true;

				if (!internat) {
					InetAddress[] addrs = InetAddress
							.getAllByName(InetAddress.getLocalHost()
									.getHostName());
					for (int i = 0; i < addrs.length; i++) {
						addr = addrs[i];
					}
				} else {
					addr = InetAddress.getLocalHost();
				}

				ServerAddr = addr.getHostAddress();
			}

			FF.log("服务器地址：" + ServerAddr + "    端口号：" + PORT);
			FF.log("===== 如果不是以此地址来登录，可能无法登录WiseIM =====");
			FF.log("可以通过修改 /WEB-INF/wise.ini中的[IM]小节下的servername来强制指定服务器地址");

			// 在指定的地址和端口监听客户端的请求
			registry = new SimpleServiceRegistry();
			service = new Service("wiseim", TransportType.SOCKET,
					new InetSocketAddress(ServerAddr, PORT));
			// Binding the service is what starts listening. ServerProtocolProvider receives this
			// instance.
			registry.bind(service, new ServerProtocolProvider(this));

			FF.log("Listening  ... ");

		} catch (Exception e) {
		}
	}

	/**
	 * The order matters. The timer is cancelled first so that no task runs while ServerAction and
	 * SMSLog save their data on a pooled connection, which finally releases. Then every session in
	 * Session2IDMap is closed, the registry unbinds and the maps become null, so any map-reading
	 * method throws NullPointerException afterwards.
	 */
	public void clear() {
		
		timer.cancel();

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			ServerAction.persistance();
			SMSLog.persistance(con);
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}

		try {
			ProtocolSession clientSession;
			Iterator it = Session2IDMap.keySet().iterator();
			while (it.hasNext()) {
				clientSession = (ProtocolSession) it.next();
				try {
					clientSession.close();
				} catch (Exception e) {
				}
			}

			try {
				registry.unbindAll();
			} catch (Exception e) {
			}
			ID2SessionMap = null;
			TempID2SessionMap = null;
			Session2IDMap = null;
			PushSession2IDMap = null;
			PushID2SessionMap = null;
			ID2UnlockTime = null;

			logCache.clear();

			running = false;

		} catch (Exception e) {
		}
	}

	private void Log(String info) {
		imLog(info);
	}

	/**
	 * Builds one line from sender, optional receiver and type name, and only while IM logging is
	 * on.
	 */
	private void Log(Message m) {
		if (!this.isImLogged()) {
			return;
		}
		StringBuffer sb = new StringBuffer(1024);
		sb.append(" 发送人：" + m.msgSender);
		if (m.msgReceiver != null) {
			sb.append(" 接收人：" + m.msgReceiver.toString());
		}
		sb.append(" 类型：");
		sb.append(m.getMsgTypeName());

		Log(sb.toString());
	}

	// 取session对应的id
	public int Session2ID(ProtocolSession session) {
		if (Session2IDMap.containsKey(session)) {
			return ((Integer) (Session2IDMap.get(session))).intValue();
		}
		return -1;
	}

	// 取id对应的session
	public ProtocolSession ID2Session(int id) {
		// A null result means the user has no normal session, and OnLine and isLogined both depend
		// on this.
		if ((ID2SessionMap.containsKey(new Integer(id)))) {
			return (ProtocolSession) (ID2SessionMap.get(new Integer(id)));
		}
		return null;
	}

	// 取id对应的session
	public ProtocolSession TempID2Session(int id) {
		if ((TempID2SessionMap.containsKey(new Integer(id)))) {
			return (ProtocolSession) (TempID2SessionMap.get(new Integer(id)));
		}
		return null;
	}


	// 注销断开的session
	public void Logout(ProtocolSession session) {
		try {
			if (session == null) {
				return;
			}
			if (PushSession2IDMap.containsKey(session)) {
				LogoutPush(session);
				return;
			}
			this.imLog(session.getRemoteAddress() + "下线");

			int id = Session2ID(session);
			Session2IDMap.remove(session);
			if ((ID2SessionMap.containsKey(new Integer(id)))) {
				ProtocolSession newSession = ID2Session(id);
				if (newSession == session) {
					ID2SessionMap.remove(new Integer(id));

					ArrayList ta = new ArrayList();
					ta.add(new Integer(id));
					sendBroadcastMessage(
							new Message(
									30,
									0, ta, "<" + id + ">" + "" + 0
											+ "</" + id + ">"), session);
				}
			}

			if (session.isConnected()) {
				session.close();
			}
		} catch (Exception e) {
			Log("Logout 出错：");
			Log(e.getMessage());
		}
	}

	// 注销断开的session
	public void LogoutPush(ProtocolSession session) {
		try {
			if (session == null) {
				return;
			}
			// The session must be in PushSession2IDMap, or unboxing the null lookup throws and the
			// catch only logs it. An id whose list becomes empty stays in PushID2SessionMap.
			int id = ((Integer) (PushSession2IDMap.get(session))).intValue();
			PushSession2IDMap.remove(session);
			if ((PushID2SessionMap.containsKey(new Integer(id)))) {
				ArrayList list = (ArrayList) (PushID2SessionMap
						.get(new Integer(id)));
				list.remove(session);
				list.trimToSize();
			}
			if (session.isConnected()) {
				session.close();
			}
		} catch (Exception e) {
			Log(e.getMessage());
		}
	}

	/**
	 * This overload and the next fill in defaults: sender 1 named SYSTEMMANAGER, empty refdata and
	 * no extra channels.
	 */
	public static void SystemFeedbackMessage(int toWho, String title,
			String info) {
		SystemFeedbackMessage(toWho, title, info, "");
	}

	public static void SystemFeedbackMessage(int toWho, String title,
			String info, String refdata) {
		SystemFeedbackMessage(1, SYSTEMMANAGER, toWho, title, info, refdata);
	}

	public static void SystemFeedbackMessage(int sender, String sendName,
			int toWho, String title, String info, String refdata) {
		SystemFeedbackMessage(sender, sendName, toWho, title, info, false,
				refdata, false, false, false);
	}

	/**
	 * Each delivery runs independently. An instant message goes out only when title is null, and
	 * it also needs a running instance. The flags then add inner mail (its errors are swallowed),
	 * external mail and SMS (their exceptions reach the caller).
	 */
	public static void SystemFeedbackMessage(int sender, String sendName,
			int toWhom, String title, String info, boolean isFlowSMS,
			String refdata, boolean sendInnerMail, boolean sendOutMail,
			boolean sendSMS) {
		
		if (title == null) {
			if (getInstance() == null) {
				return;
			}

			ArrayList a = new ArrayList();
			a.add(new Integer(toWhom));

			// sender-name carries the display name. The other keys are markers with empty values,
			// and the flow marker is added only when isFlowSMS is set.
			HashMap tag = new HashMap();
			tag.put("sender-name", sendName);
			tag.put("系统模拟", "");
			if (isFlowSMS) {
				tag.put("工作流提醒", "");
			}

			Message msg = new Message(60, sender, a,
					info, tag);
			// A null from session marks the message as coming from the server rather than a
			// client; it is routed to the type 60 handler.
			getInstance().ParseMessage(null, msg);
		}

		try {
			if (sendInnerMail) {
				dalnerio.flow.sollevex.ExtendedFunction.sendInnerMail(null,
						sendName,
						title,
						dalnerio.User.UserID2Name(toWhom),
						"",
						info,
						"",
						refdata,
						true);
			}
		} catch (Exception e) {

		}

		if (sendOutMail) {// 外部邮箱
			// External mail goes out through the system account settings to the recipient's email
			// field from User.getUserInfo.
			String fromMailAddress = System_BaseInfo.SysMailAddress;
			String fromSMTP = System_BaseInfo.SysMailSMTP;
			String name = System_BaseInfo.SysMailAccounts;
			String pwd = System_BaseInfo.SysMailPassword;
			String sendto = User.getUserInfo(toWhom, "email");
			String bc = "";
			String cc = "";
			ExtendedFunction.sendOuterMail(fromMailAddress, fromSMTP, name, pwd,
					sendto, bc, cc, title, info);
		}
		if (sendSMS) {
			LoadFlowFormConfig.sendSMS2(title, toWhom);
		}
	}

	/**
	 * With no running instance the action goes through PushServer. Otherwise a type 230 message
	 * from sender 0 is routed to its handler.
	 */
	public static void SystemFeedbackAction(int toWho, String action) {
		if (getInstance() == null) {
			PushServer.sendMessage(toWho, "", action);
			return;
		}
		
		ArrayList a = new ArrayList();
		a.add(new Integer(toWho));

		HashMap tag = new HashMap();
		tag.put("sender-name", SYSTEMMANAGER);

		Message msg = new Message(230, 0, a, action, tag);
		getInstance().ParseMessage(null, msg);
	}

	/**
	 * A null from session means the type 310 message reaches every session in Session2IDMap.
	 */
	public void notifyAllClientLogout() {
		sendBroadcastMessage(new Message(310, 0, null,
				""), null);
	}

	public static void SystemFeedbackAction(int toWho, int toWho2, String action) {
		SystemFeedbackAction(toWho, toWho2, 0, action);
	}

	/**
	 * The HashMap removes duplicate recipients and id 0 is skipped. For example, (5, 5, 0) sends
	 * exactly one action, to user 5.
	 */
	public static void SystemFeedbackAction(int toWho, int toWho2, int toWho3,
			String action) {
		HashMap map = new HashMap();
		map.put(new Integer(toWho), "");
		map.put(new Integer(toWho2), "");
		map.put(new Integer(toWho3), "");

		Iterator it = map.keySet().iterator();
		Integer who = null;
		while (it.hasNext()) {
			who = (Integer) it.next();
			if (who.intValue() == 0) {
				continue;
			}
			SystemFeedbackAction(who.intValue(), action);
		}
	}
	
	public static int getDefaultUnit() {
		if (getInstance() == null) {
			return 1;
		}
		return getInstance().Unit;
	}

	/**
	 * To support a new message type, register it here. The system helpers rely on the entries for
	 * 60 and 230.
	 */
	public void initMsgAction() {
		msgProcess.put(new Integer(10),
				new CMD_TellServerMyID());
		msgProcess.put(new Integer(390), new CMD_TellServerMyIDAgain());
		msgProcess.put(new Integer(20),
				new CMD_TellServerMyState());

		msgProcess.put(new Integer(80),
				new CMD_QueryMyFriendsState());

		msgProcess.put(new Integer(60),
				new CMD_SendMessage());
		msgProcess.put(new Integer(230),
				new CMD_SendAction());

		msgProcess.put(new Integer(70),
				new CMD_BroadcastMessage());

		msgProcess.put(new Integer(120),
				new CMD_UploadFile());

		msgProcess.put(new Integer(330),
				new CMD_AutoSendFileRequest());

		msgProcess.put(new Integer(270),
				new CMD_BeforcedIntoShutdownIKnow());
		msgProcess.put(new Integer(290),
				new CMD_BeforcedIntoShutdownReject());

		msgProcess.put(new Integer(0), new CMD_NOUSE());

		msgProcess.put(new Integer(220), new CMD_KeyTyped());

		msgProcess.put(new Integer(140), new CMD_SendFile());
		msgProcess.put(new Integer(160),
				new CMD_SendFileAccept());
		msgProcess.put(new Integer(150),
				new CMD_SendFileCancel());
		msgProcess.put(new Integer(170),
				new CMD_SendFileReject());
		msgProcess.put(new Integer(190),
				new CMD_SendFileHalt());

		msgProcess.put(new Integer(320), new CMD_Ping());

		msgProcess.put(new Integer(400),
				new CMD_Logout());
	}

	/**
	 * Only queues the entry. Userid 0 marks a server-side entry, as used by imLog(String).
	 */
	public void imLog(int userid, String address, String s) {
		if (!this.isImLogged()) {
			return;
		}

		HashMap map = new HashMap();
		map.put("userid", new Integer(userid));
		map.put("address", address);
		map.put("info", s);

		logCache.offer(map);
	}

	/**
	 * Reads ServerAddr through getInstance, so it needs the singleton to be set.
	 */
	public void imLog(String s) {
		imLog(0, Server.getInstance().ServerAddr, s);
	}

	/**
	 * Its constructor prepares a DataStore over oa_wiseim_log with id as the update key. If any
	 * step fails, dsLog stays null.
	 */
	class logThread extends Thread {
		DataStore_2 dsLog = null;

		public logThread() {
			DBF dbf = DBF.getInstance();
			Connection con = null;
			try {
				con = dbf.getConnection();
				dsLog = DataStoreFactory.newDataStore(con,
						"select * from oa_wiseim_log ");
				dsLog.setUpdateProperty("oa_wiseim_log", "id", "*|~id", "id");
			} catch (Exception e) {
				return;
			} finally {
				dbf.ReleaseConnection(con);
			}
		}

		public void run() {

		}
	}

	private logThread logT;

	/**
	 * The handler receives this server, the source session (null for system-generated messages)
	 * and the message. Unregistered types are only logged.
	 */
	public void ParseMessage(ProtocolSession from, Message m) {
		this.Log(m);

		ZDataParser dp = null;
		Integer myID = null;
		ProtocolSession oldSession = null;
		ArrayList TO = null;
		MessageProcess process = null;

		if (msgProcess.containsKey(new Integer(m.msgType))) {
			((MessageProcess) msgProcess.get(new Integer(m.msgType))).process(
					this, from, m);

			return;
		}

		imLog("没有解析的消息：" + m.msgType);
	}

	/**
	 * A null session, such as an offline user, is silently ignored. A disconnected one is logged
	 * instead of written to.
	 */
	public void sendMessage(ProtocolSession session, Message msg) {
		if (session == null) {
			return;
		}

		if (session.isConnected()) {
			// 外部关闭后，该处有可能有异常
			session.write(msg);
		} else {
			imLog("sendmessage 时　session 关闭了");
		}
	}

	/**
	 * The keys are copied into an array so that sessions removed by Logout during the loop do not
	 * disturb it. Only sessions in Session2IDMap are reached, never push sessions. A failed write
	 * is ignored so the remaining sessions still receive the message.
	 */
	public void sendBroadcastMessage(Message msg, ProtocolSession from) {
		ProtocolSession s;
		ProtocolSession[] ss = new ProtocolSession[0];
		ss = (ProtocolSession[]) Session2IDMap
				.keySet().toArray(ss);
		for (int i = 0; i < ss.length; i++) {
			s = ss[i];
			try {
				if (s != from) {
					s.write(msg);
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Keeps the later of the stored and the new date, and an equal date replaces the stored one.
	 * For example, a stored 10:05 with a new 10:00 stays 10:05.
	 */
	public void setUnlockTime(int userid, Date d) {
		final Integer UserID = new Integer(userid);

		if (!ID2UnlockTime.containsKey(UserID)) {
			ID2UnlockTime.put(UserID, d);
			return;
		}

		Date d1 = (Date) ID2UnlockTime.get(UserID);
		if (d1.after(d)) {
			return;
		}
		ID2UnlockTime.put(UserID, d);
	}

	/**
	 * A user is locked until the stored date passes. The first check after that removes the entry
	 * and returns false.
	 */
	public boolean isLocking(Integer userid) {
		if (!ID2UnlockTime.containsKey(userid)) {
			return false;
		}

		Date d = (Date) ID2UnlockTime.get(userid);
		if (d.before(new Date())) {
			ID2UnlockTime.remove(userid);
			return false;
		}

		return true;
	}

	public boolean isLocking(int userid) {
		return isLocking(new Integer(userid));
	}

	public boolean OnLine(int userid) {
		ProtocolSession receiverSession = ID2Session(userid);
		if (receiverSession == null) {
			return false;
		}
		return true;
	}

	public int getPort() {
		return this.PORT;
	}

	public boolean isLogined(int userid) {
		if (ID2Session(userid) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Compares the request's remote address with the session's remote IP as lowercase strings. It
	 * is false when the user has no normal session.
	 */
	public boolean isLoginedAtHere(int userid, HttpServletRequest request) {
		ProtocolSession session = ID2Session(userid);
		if (session == null) {
			return false;
		}

		String here = request.getRemoteAddr().toLowerCase();
		InetAddress addr = ((InetSocketAddress) session.getRemoteAddress())
				.getAddress();
		String where = addr.getHostAddress().toLowerCase();
		return where.equals(here);
	}

	public static void rebuildHomeURL(HttpServletRequest request) {
		String path = request.getContextPath();
		int port = request.getServerPort();
		String basePath = "";
		if (port == 80) {
			basePath = request.getScheme() + "://" + request.getServerName()
					+ path + "/";
		} else {
			basePath = request.getScheme() + "://" + request.getServerName()
					+ ":" + port + path + "/";
		}

		setHomeURL(basePath);

		String subpath = request.getContextPath();
		if (subpath.equals("/")) {
			subpath = "";
		}
		request.getSession().setAttribute("wiseoaappsubpath", subpath);
	}

	public boolean isImLogged() {
		return imLogged;
	}

	public void setImLogged(boolean imLogged) {
		this.imLogged = imLogged;
	}

	/**
	 * Works as a 0 or 1 flag telling whether the queue is non-empty, not as a count. It is always
	 * 0 while logging is off.
	 */
	public int getUnSavedLogCount() {
		if (imLogged) {
			return logCache.isEmpty() ? 0 : 1;
		} else {
			return 0;
		}
	}

	/**
	 * Same URL formula as rebuildHomeURL, but nothing is stored.
	 */
	public static String getHomeURL(HttpServletRequest request) {
		String path = request.getContextPath();
		int port = request.getServerPort();
		String basePath = "";
		if (port == 80) {
			basePath = request.getScheme() + "://" + request.getServerName()
					+ path + "/";
		} else {
			basePath = request.getScheme() + "://" + request.getServerName()
					+ ":" + port + path + "/";
		}

		return basePath;
	}

	public static synchronized String getHomeURL() {
		if (HomeURL.equals("")) {
			return "http://localhost:8080/dalnerio";
		}
		if (HomeURL.endsWith("//")) {
			HomeURL = HomeURL.substring(0, HomeURL.length() - 1);
		}
		return HomeURL;
	}
	
	/**
	 * The unit 1 property takes precedence; an empty value falls back to getHomeURL.
	 */
	public static synchronized  String getDDHomeURL() {
		String ret =  DalnerioTask.$getUnitProperty(1, "dingHomeURL");
		if (ret.equals("")) {
			ret =  getHomeURL();
		}
		return ret;
	}
	
	/**
	 * Resolution order: the cached value, then the ini homeAddressOnServer override, then HomeURL.
	 * If HomeURL fails the urlIsValid probe, it is converted by FF.homeUrl2LocalUrl. The result is
	 * cached until setHomeURL changes HomeURL.
	 */
	public static synchronized String getHomeURLOnServer() {
		if (HomeURLOnServer != null) {
			return HomeURLOnServer;
		}

		String t = System_BaseInfo.getIniConfig("imserver", "CONFIG", "homeAddressOnServer", "");
		if (!t.equals("")) {
			HomeURLOnServer = t;
			return HomeURLOnServer;
		}
		
		HomeURLOnServer = HomeURL;
		if (!urlIsValid(HomeURLOnServer)) {
			HomeURLOnServer = FF.homeUrl2LocalUrl(HomeURLOnServer);
		}
		if (!hadLogout) {
			FF.log("在服务器上通过" + HomeURLOnServer + "来访问本应用");
			hadLogout = true;
		}
		return HomeURLOnServer;
	}

	public static synchronized void setHomeURL(String homeURL) {
		if (homeURL.equals("")) {
			return;
		}

		if (!homeURL.endsWith("/") && !homeURL.endsWith("\\")) {
			homeURL = homeURL + "/";
		}

		if (HomeURL.endsWith("//")) {
			HomeURL = HomeURL.substring(0, HomeURL.length() - 1);
		}

		if (!HomeURL.equals(homeURL)) {
			System_BaseInfo.setIniConfig("imserver", "CONFIG", "homeAddress", homeURL, "首页地址");

			HomeURL = homeURL;
			HomeURLOnServer = null;
		}
	}
	
	/**
	 * Fetches urltest.htm right after homeUrl, so homeUrl must end with a separator. Any exception
	 * while opening or reading returns false.
	 */
	private static boolean urlIsValid(String homeUrl) {
		try {
			FF.log("验证  :" + homeUrl + "是否能正常访问");
			URL url = new URL(homeUrl + "urltest.htm");

			URLConnection urlcon = url.openConnection();
			urlcon.setRequestProperty("Content-Type", "application/octet-stream");
			urlcon.setUseCaches(false);
			
			InputStream is = urlcon.getInputStream();
			int b;
			while ((b = is.read()) > 0);
			is.close();

			urlcon = null;
		} catch (Exception e) {
			FF.log("使用" + homeUrl + "无法在服务器上访问");
			FF.log(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Returns true when there is no cluster count, no master name, or the master name equals
	 * COMPUTERNAME. For example, count 2 with master "A" on a machine named "B" returns false.
	 */
	public static boolean canRunDaemonTaskInCluster() {
		String iniFile = System_BaseInfo.iniPath + File.separator + "wise.ini";
		INIFile ini = new INIFile(iniFile);
		int clusterCount = ini.getIntProperty("cluster", "count", 0);
		if (clusterCount == 0) {
			return true;
		}
		String masterComputerName = ini
				.getStringProperty("cluster", "master_cluster_name", "").trim();
		if (masterComputerName.equals("")) {
			return true;
		}
		if (masterComputerName.equals(COMPUTERNAME)) {
			return true;
		}
		return false;
	}

}
