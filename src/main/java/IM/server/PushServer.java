/*
 * Long-polling message push for logged-in users, kept entirely in static state. queueMap holds,
 * per user id, a table from message type to a queue of strings, and lastRequestMap holds each
 * user's last poll time. A client's getMessage call records its time, then blocks until a message
 * of its type arrives or TIMEOUT passes. sendMessage and broadcastMessage enqueue strings only for
 * users already in queueMap. OnlineCheck, a TimerTask, drops users whose last poll is older than
 * TIMEOUT and tells the others that they may have gone offline.
 */
package IM.server;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import jun.db.util.Escape;

import org.json.JSONObject;

import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

/**
 * 消息推送服务
 */
public class PushServer extends ZRPC {

	private static Hashtable queueMap = new Hashtable();
	private static Hashtable lastRequestMap = new Hashtable();
	/**
	 * Serves both as the longest time a poll waits and as the idle limit in OnlineCheck.
	 */
	public static int TIMEOUT = 30000; // 30秒
	private static PushServer pushServer = new PushServer();
	private static OnlineCheck onlineCheck = null;

	public static int getOnlineUserCount() {
		return PushServer.lastRequestMap.size();
	}

	public static Hashtable getLastRequestMap() {
		return PushServer.lastRequestMap;
	}

	public static PushServer getInstance() {
		return pushServer;
	}

	/**
	 * Creates the single task lazily under a lock on the shared instance. stopOnlineCheck cancels
	 * and clears it, so the next call builds a new one, because a cancelled TimerTask cannot be
	 * scheduled again.
	 */
	public static OnlineCheck getOnlineCheck() {
		if (onlineCheck == null) {
			synchronized (pushServer) {
				if (onlineCheck == null) {
					onlineCheck = pushServer.new OnlineCheck();
				}
			}
		}
		return onlineCheck;
	}

	public static void stopOnlineCheck() {
		if (onlineCheck == null) {
			return;
		}
		onlineCheck.cancel();
		onlineCheck = null;
	}

	public class OnlineCheck extends TimerTask {

		@Override
		public void run() {
			long current = System.currentTimeMillis();
			Iterator it = PushServer.lastRequestMap.keySet().iterator();
			// Expired ids are collected first and removed afterwards, so removal does not disturb
			// the iteration over the keys.
			ArrayList idList = new ArrayList();
			while (it.hasNext()) {
				Integer userid = (Integer) it.next();
				long t = ((Long) PushServer.lastRequestMap.get(userid))
						.longValue();
				// Example: a last poll at 1000 ms and a check at 31500 ms give 30500 > 30000, so
				// the user is dropped.
				if (current - t > PushServer.TIMEOUT) {
					idList.add(userid);
				}
			}
			for (int i = 0; i < idList.size(); i++) {
				Integer userid = (Integer) idList.get(i);
				// Sent before the removal, with the dropped user excluded; it goes to the default
				// queue of every other user who has a poll time.
				PushServer.broadcastMessage(
						"",
						"<action>online</action><info>"
								+ (Escape.escape(User.UserID2ShowName(userid
										.intValue())
										+ "可能下线了")) + "</info>", userid);

				PushServer.lastRequestMap.remove(userid);
				PushServer.queueMap.remove(userid);
			}
		}
	}

	public JSONObject isOnline(JSONObject parm) {
		User user = User.getUserFromRequest(request);
		boolean b = PushServer.isOnline(user.getId());
		JSONObject ret = new JSONObject();
		ret.put("isOnline", b);
		return ret;
	}

	// 长连接服务
	public JSONObject getMessage(JSONObject parm) {
		String msgType = parm.getString("type", "default");
		User user = User.getUserFromRequest(request);
		// The time is stamped when the poll starts, so OnlineCheck measures idleness from the
		// start of the latest poll.
		PushServer.lastRequestMap.put(new Integer(user.getId()), new Long(
				System.currentTimeMillis()));
		JSONObject ret = new JSONObject();
		ret.put("msg", PushServer.getMessage(user.getId(), msgType));
		return ret;
	}

	// 获得消息，长连接耗时
	private static String getMessage(int userid, String msgType) {
		// An empty type maps to "default", as in sendMessage, so broadcasts sent with "" reach
		// pollers of the default type.
		if (msgType.equals("")) {
			msgType = "default";
		}
		String msg = "";
		try {
			Integer key = new Integer(userid);
			Hashtable map = null;
			if (queueMap.containsKey(key)) {
				map = (Hashtable) queueMap.get(key);
			} else {
				map = new Hashtable();
				queueMap.put(key, map);
				// A user's first poll creates their table and announces them to everyone else;
				// later polls find the table and send nothing.
				broadcastMessage(
						"",
						"<action>online</action><info>"
								+ (Escape.escape(User.UserID2ShowName(userid)
										+ "上线了")) + "</info>", userid);
			}

			ConcurrentLinkedQueue queue = null;
			if (map.containsKey(msgType)) {
				queue = (ConcurrentLinkedQueue) map.get(msgType);
			} else {
				queue = new ConcurrentLinkedQueue();
				map.put(msgType, queue);
			}

			long t1 = System.currentTimeMillis();
			// Checks every 10 ms and returns the first queued message, or "" once more than
			// TIMEOUT ms pass without one, so each call returns at most one message.
			while (true) {
				Object v = queue.poll();
				if (v != null) {
					msg = (String) v;
					break;
				}
				Thread.sleep(10);
				long t2 = System.currentTimeMillis();
				if ((t2 - t1) > TIMEOUT) {
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * True when the user has no table or all of their queues are empty.
	 */
	public static boolean noMessageNeedReceived(int userid) {
		Integer key = new Integer(userid);
		if (queueMap.containsKey(key)) {
			Hashtable map = (Hashtable) queueMap.get(key);
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String t = (String) it.next();

				ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) map
						.get(t);
				if (queue != null && queue.isEmpty() == false) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	// 发送消息
	public static void sendMessage(int userid, String msgType, String msg) {
		System_BaseInfo base = System_BaseInfo.getInstance(1);
		// A pushserver value of 0 in the global config turns pushing off, with 1 passed as the
		// fallback when reading the value.
		if (base != null && FF.getIntFromMap(base.GlobalConfig, "pushserver", 1) == 0) {
			return;
		}
		if (msgType.equals("")) {
			msgType = "default";
		}
		try {
			Integer key = new Integer(userid);
			// Messages for users who have never polled, or who were dropped by OnlineCheck, are
			// discarded rather than stored.
			if (!queueMap.containsKey(key)) {// 该用户不在线
				return;
			}

			Hashtable map = (Hashtable) queueMap.get(key);
			ConcurrentLinkedQueue queue = null;
			if (map.containsKey(msgType)) {
				queue = (ConcurrentLinkedQueue) map.get(msgType);
			} else {
				queue = new ConcurrentLinkedQueue();
				map.put(msgType, queue);
			}
			queue.offer(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void broadcastMessage(String msgType, String msg,
			int exceptUserId) {
		// Takes a snapshot of the keys, so users added or removed during the loop do not break it;
		// only Integer keys are used.
		Object[] userids = PushServer.lastRequestMap.keySet().toArray();
		for (int i = 0; i < userids.length; i++) {
			if (!(userids[i] instanceof Integer))
				continue;
			int userid = ((Integer) userids[i]).intValue();
			if (exceptUserId != userid) {
				sendMessage(userid, msgType, msg);
			}
		}
	}

	/**
	 * Whether a user counts as online depends on membership in queueMap, not on their last poll
	 * time.
	 */
	public static boolean isOnline(int userid) {
		Integer key = new Integer(userid);
		if (!queueMap.containsKey(key)) {// 该用户不在线
			return false;
		} else {
			return true;
		}
	}
}
