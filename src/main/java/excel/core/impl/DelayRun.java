/*
 * Debounces work by key on one shared daemon Timer: each submission wraps the task, records the
 * wrapper as the newest for its key and cancels the one before it, and a running wrapper removes
 * its own map entry before calling the task.
 */
package excel.core.impl;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 延迟执行：同一个key在延迟期内再次提交时，取消前一个尚未执行的任务，只执行最后提交的那个。
 */
public class DelayRun {

	private static Timer timer = null;
	private static final HashMap tasks = new HashMap();

	private static synchronized Timer getTimer() {
		if (timer == null) {
			timer = new Timer("DelayRun", true);
		}
		return timer;
	}

	/**
	 * 在delayMS毫秒后执行task；key相同的前一个任务若还未执行则被取消。
	 */
	public static void delayRun(final String key, final TimerTask task, int delayMS) {
		if (task == null) {
			return;
		}
		TimerTask wrapper = new TimerTask() {
			public void run() {
				synchronized (tasks) {
					// Removes the entry only if it is still this wrapper, so a newer submission's
					// entry survives.
					if (tasks.get(key) == this) {
						tasks.remove(key);
					}
				}
				try {
					// Throwables are printed instead of thrown, so a failing task does not end the
					// timer thread.
					task.run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		synchronized (tasks) {
			TimerTask old = (TimerTask) tasks.put(key, wrapper);
			if (old != null) {
				old.cancel();
			}
		}
		try {
			// Negative delays run at once; if the timer can no longer schedule, a new one is built
			// and the schedule retried once.
			getTimer().schedule(wrapper, Math.max(0, delayMS));
		} catch (IllegalStateException e) {
			// 定时器线程已被终止时重新创建
			synchronized (DelayRun.class) {
				timer = null;
			}
			getTimer().schedule(wrapper, Math.max(0, delayMS));
		}
	}
}
