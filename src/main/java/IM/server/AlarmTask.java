/*
 * TimerTask that, on each run, asks FF.runService to call the alarm service servlet path.
 */
package IM.server;

import java.util.TimerTask;

import dalnerio.util.FF;

public class AlarmTask extends TimerTask {

	public void run() {
		FF.runService("servlet/dalnerio.service.Service_AlarmTask");
	}
}
