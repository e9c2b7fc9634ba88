/*
 * Timer task that runs Service_WorkFlowDaemonStatistics.run on each tick.
 */
package dalnerio;

import java.util.TimerTask;

import dalnerio.service.Service_WorkFlowDaemonStatistics;

public class DaemonTask extends TimerTask {

	public DaemonTask() {
		super();
	}

	public void run() {
		Service_WorkFlowDaemonStatistics.run();
	}

}
