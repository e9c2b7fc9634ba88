/*
 * Timer task that starts the birthday service through FF.runService, but only when the cluster
 * check allows daemon work on this node.
 */
package dalnerio;

import IM.server.Server;

import java.util.TimerTask;

import dalnerio.util.FF;

public class AutoHappyBirthdayTask  extends TimerTask{
  @Override
  public void run() {
    if(!Server.canRunDaemonTaskInCluster()){
      return;
    }
    FF.runService("servlet/dalnerio.service.Service_AutoHappyBirthday");    
  }

}
