/*
 * Timer task that runs the database export service each time it fires.
 */
package dalnerio;

import java.util.TimerTask;

import dalnerio.service.Service_DBExport;

public class AutoBackupTask extends TimerTask{

  
  @Override
  public void run() {
     Service_DBExport.run(); 
  }

}
