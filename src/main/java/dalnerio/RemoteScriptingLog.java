/*
 * Buffers remote call records, held as maps, in a static queue and writes them to oa_rpc_log when
 * run as a timer task. newLog can be called from any thread. persistance drains the queue, opening
 * a connection and data store only once there is at least one record, and saves all rows in one
 * update.
 */
package dalnerio;

import java.sql.Connection;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.util.FF;

public class RemoteScriptingLog extends TimerTask
{
   private static ConcurrentLinkedQueue logCache = new ConcurrentLinkedQueue();

   public static void newLog(HashMap log)
   {
      // Calls to IM.server.PushServer.getMessage are never logged.
      if (log.get("classname").toString().equals("IM.server.PushServer.getMessage"))
      {
         return;
      }
      // Once more than 2000 records are waiting, the oldest is dropped before the new one is
      // added, so the queue stays near that size. For example, at 2001 entries one is removed and
      // one is added.
      if (logCache.size() > 2000)
         logCache.poll();
      logCache.add(log);
   }

   public void run()
   {
      persistance();
   }

   public static void persistance()
   {
      Connection con = null;
      DataStore_2 logDs;
      DBF dbf = DBF.getInstance();
      try
      {
         logDs = null;
         for (;;)
         {
            HashMap logData = (HashMap) logCache.poll();
            if (logData == null)
               break;
            if (con == null)
            {
               con = dbf.getConnection();
               if(con==null)
                  return;
            }
            FF.getStringFromMap(logData, "type", "");
            
            if (logDs == null)
            {
               logDs = DataStoreFactory.newDataStore(con, "select * from oa_rpc_log");
               logDs.setUpdateProperty("oa_rpc_log", "id", "*|~id", "id");
            }
            // Each record is inserted at row 0, so the setValue calls on row 0 fill the row just
            // inserted. The parameter text is cut to its first 120 characters.
            logDs.insertRow(0);
            String p=logData.get("parameter").toString();
            if(p.length()>120)
            p=p.substring(0, 120);
            logDs.setValue(0, "address",logData.get("address"));
            logDs.setValue(0, "classname", logData.get("classname"));
            logDs.setValue(0, "parameter",p);
            logDs.setValue(0, "calldate", logData.get("calldate"));
            logDs.setValue(0, "username", logData.get("username"));
            
         }
         
         if (logDs != null)
         {           
            logDs.update(true);            
         }
      }
      catch (Exception ex)
      {
         return;
      }
      finally
      {
         dbf.ReleaseConnection(con);
      }
   }

}
