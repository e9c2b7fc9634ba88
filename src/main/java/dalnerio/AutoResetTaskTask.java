/*
 * Timer task that resets tasks through DalnerioTaskManage.ResetTask(0), then requests the
 * reset-all-task page.
 */
package dalnerio;

import java.util.TimerTask;

import dalnerio.util.FF;

public class AutoResetTaskTask  extends TimerTask{

  @Override
  public void run() {
    
    //借用流程引擎来执行
    DalnerioTaskManage.ResetTask(0);
    
    FF.runService("service_ResetAllTask.jsp");
  } 

}
