/*
 * Holds the shared map from guid to FileBlockQueue. A daemon timer, scheduled when the class
 * loads, purges every queue older than one hour each hour and deletes its block files. HaltSomeOne
 * cancels a single transfer in the same way.
 */
package IM.server;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import dalnerio.util.FF;

public class FileBlockManage extends TimerTask {
	public static Hashtable FileBufferMap = new Hashtable();

	static {
		// A daemon timer thread does not keep the JVM alive.
		Timer timer = new Timer(true);
		FileBlockManage fbm = new FileBlockManage();
		long frequency = 60 * 60 * 1000;// daemon timer, cleans up once an hour
		// The first purge runs one hour after the class loads.
		timer.schedule(fbm, frequency, frequency);

	}

	synchronized public static void HaltSomeOne(String guid) {

		if (!FileBufferMap.containsKey(guid))
			return;

		((FileBlockQueue) FileBufferMap.get(guid)).Clear();
		FileBufferMap.remove(guid);

	}

	public void run() {

		Date now = new Date();
		long lifecycle = 60 * 60 * 1000;// one hour
		Iterator it = FileBufferMap.values().iterator();
		FileBlockQueue fbq;
		while (it.hasNext()) {
			fbq = (FileBlockQueue) it.next();

			// Age is counted from queue creation, not from the last block, so a transfer still
			// running after an hour is dropped.
			if (now.getTime() - fbq.Birthday.getTime() > lifecycle) {
				FF.log("\u4e00\u4e2a\u4efb\u52a1\u8fc7\u671f\u4e86");
				fbq.Clear();
				// Removing through the values iterator also removes the map entry.
				it.remove();
			}

		}

	}
}
