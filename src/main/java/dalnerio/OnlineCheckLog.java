/*
 * Collects users' online periods in a static in-memory queue and writes them in batches to the
 * oa_onlinetime table. Callers add periods with save from any thread. A timer runs run, which
 * calls saveToDB: it first refreshes the push server's online check and then drains the whole
 * queue into one update.
 */
package dalnerio;

import java.sql.Connection;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.util.FF;

public class OnlineCheckLog extends TimerTask
{
   /**
    * One minute, in milliseconds.
    */
   public static int timeout = 60 * 1000;
   private static ConcurrentLinkedQueue logQueue = new ConcurrentLinkedQueue();
      
   @Override
   public void run()
   {
      OnlineCheckLog.saveToDB(true);
   }


   

   
   public static void saveToDB(boolean force)
   {
      /*
       * 修正已经不在在线用户中数据
       */
      IM.server.PushServer.getOnlineCheck().run();
      
      /*
       * 将日志存入数据库
       */
      DBF dbf = DBF.getInstance();
      Connection con = null;
      try
      {
         con = dbf.getConnection();
         DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_onlinetime");
         ds.setUpdateProperty("oa_onlinetime", "id", "*|~id", "id");
         for (;;)
         {

            Object v = logQueue.poll();
            if (v == null)
               break;
            OntimeLog log = (OntimeLog) v;
            // Each drained period becomes a new row, and minutes is derived from end and begin by
            // FF.MinutesBetween.
            int row = ds.insertRow(99999);

            ds.setValue(row, "userid", log.userid);
            ds.setValue(row, "starttime", log.begin);
            ds.setValue(row, "endtime", log.end);
            ds.setValue(row, "minutes", FF.MinutesBetween(log.end, log.begin));
         }
         // All rows go to the database in a single update once the queue is empty, so one failure
         // is logged through FF.log for the whole batch.
         if (ds.update(true) == false)
            throw new Exception(ds.getError().getMessage());
      }
      catch (Exception ex)
      {
         FF.log(ex);
      }
      finally
      {
         dbf.ReleaseConnection(con);
      }
   }

   public static void save(int userid, Date begin, Date end)
   {
      // Zero-length periods, where begin equals end, are not queued.
      if (begin.equals(end))
         return;
      OntimeLog log = new OntimeLog(userid, begin, end);
      logQueue.offer(log);
   }
}
