/*
 * Timer task that, when the cluster check allows daemon work on this node, runs the auto-receive
 * work both directly and through FF.runService.
 */
package dalnerio;

import IM.server.Server;

import java.util.TimerTask;

import dalnerio.service.Service_AutoReceiveWork;
import dalnerio.util.FF;

public class AutoReceiveTask extends TimerTask{
  @Override
  public void run() {
    if(!Server.canRunDaemonTaskInCluster()){
      return;
    }
    Service_AutoReceiveWork.run();
    FF.runService("servlet/dalnerio.service.Service_AutoReceiveWork");
  }
}
