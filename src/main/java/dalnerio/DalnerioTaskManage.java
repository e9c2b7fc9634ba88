/*
 * Loads enabled script tasks from the oa_task table and schedules each on its own daemon Timer.
 * Three static tables keyed by task id hold the state: taskTimerMap holds the timers, taskMap
 * holds the scheduled task objects, and directRunTaskMap holds queues of reusable task instances
 * for on-demand runs. ResetTask cancels and reloads either every task (id 0, which is what Init
 * does) or a single one, while stopTask and stopAllTask tear tasks down. runTask executes a task's
 * script synchronously, reusing an idle pooled instance when the queue has one and otherwise
 * building a new instance that joins the pool after it runs. createDays fills the oa_day calendar
 * table.
 */
package dalnerio;

import IM.server.Server;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.flow.applet.DateTool;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import jun.db.util.TimeMark;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.task.rpc.TaskDataMiningDefine;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class DalnerioTaskManage
{
    /**
     * One Timer per task id, so cancelling it stops only that task's schedule.
     */
    private static Hashtable<Integer , Timer> taskTimerMap = new Hashtable<Integer , Timer>();
    /**
     * Kept in step with taskTimerMap: ResetTask puts the same id into both tables, and the stop
     * and reset paths remove the id from both.
     */
    private static Hashtable<Integer , DalnerioTask> taskMap = new Hashtable<Integer , DalnerioTask>();
    /**
     * Raw table from Integer task id to a ConcurrentLinkedQueue of DalnerioTask instances built by
     * runTask.
     */
    private static Hashtable directRunTaskMap = new Hashtable();

    public DalnerioTaskManage()
    {
    }
    public static void Init()
    {
        // Id 0 means reload every enabled task.
        ResetTask(0);
    }
    /**
     * Cancels the timer, stops the task and drops both entries; any pooled instances for this id
     * in directRunTaskMap are left for runTask to keep using.
     */
    public static  void stopTask(int taskId)
    {
        Timer timer = (Timer) taskTimerMap.get(new Integer(taskId));
        if (timer != null) {
            timer.cancel();
        }
        Integer key = new Integer(taskId);
        taskTimerMap.remove(key);
        ((DalnerioTask) taskMap.get(key)).stop();
        taskMap.remove(key);
    }

    public static DalnerioTask getTask(int taskId)
    {
        Integer key= new Integer(taskId);
        return (DalnerioTask)taskMap.get(key);
    }
    /**
     * Stops each timer-registered task, then empties all three tables, so the runTask pool is
     * discarded too.
     */
    public static void stopAllTask()
    {
        FF.log("停止所有任务");
        Iterator it = taskTimerMap.keySet().iterator();
        while (it.hasNext())
        {
            Integer taskid = (Integer) it.next();
            Timer timer = (Timer) taskTimerMap.get(taskid);
            if (timer != null) {
                timer.cancel();
            }
            ((DalnerioTask) taskMap.get(taskid)).stop();
        }
        taskTimerMap.clear();
        taskMap.clear();
        directRunTaskMap.clear();
    }

    /**
     * Inserts one oa_day row per day for 3 * 365 = 1095 consecutive days, taking offsets i from
     * nextDate on January 1 of the previous year.
     */
    public static void createDays()
    {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        Statement cmd = null;
        try
        {
            TimeMark tm = new TimeMark(true);
            con = dbf.getConnection();
            Date dd = new Date();
            DateTool dt = new DateTool();
            DataStore_2 ds =
                    DataStoreFactory.newDataStore(con, "select * from oa_day ");
            dd = dt.createDate(dt.getYear(dd) - 1, 1, 1);
            boolean isOracle = DBFunction.isOracle(con);
            // Non-Oracle databases get a table named dual; truncate followed by a single insert
            // leaves it with exactly one row, so each insert…select…from dual below produces one
            // row, as it does on Oracle.
            if (!isOracle)
            {
                FF.SafeExecute(con,
                        "create table dual ( id int not null)",
                        false);
                FF.SafeExecute(con, "truncate table dual", false);
                FF.SafeExecute(con,
                        "insert into  dual  values(1)",
                        false);
            }
            cmd = con.createStatement();


            for (int i = 0; i < 3 * 365; i++)
            {
                ds.insertRow(i);
                Date td = dt.nextDate(dd, i);
                String ys = dt.date2yyyymmdd(td);
                int y = dt.getYear(td);
                int m = dt.getMonth(td);
                int d = dt.getDayOfMonth(td);
                // The not exists guard skips days already stored, so running this again adds only
                // the missing days.
                String sql = " insert into oa_day  select  '" + ys + "'," + y +
                        "," + m + "," + d + "  from dual where not exists ( " +
                        "select * from oa_day where rq='" + ys + "'   ) ";
                // On Oracle, rq is written and compared as a date by parsing the date2yyyymmdd
                // string with the yyyy.mm.dd pattern.
                if (isOracle)
                  sql = " insert into oa_day  select  to_date( '" + ys + "','yyyy.mm.dd')," +
                          y + "," + m + "," + d +
                          "  from dual where not exists ( " +
                          "select * from oa_day where rq= to_date('" + ys + "' ,'yyyy.mm.dd')  ) ";
                cmd.execute(sql);
            }
            try
            {
                // Closed here and again in finally; failures on either close are swallowed.
                cmd.close();
            }
            catch (Exception e)
            {}
            tm.stamp("oa_day初始化完成");
        }
        catch (Exception e)
        {
            // Any failure ends the loop early and is only logged.
            FF.log(e.getMessage());
        }
        finally
        {
            try
            {
                cmd.close();
            }
            catch (Exception e)
            {}
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * Reloads one task, or all of them when taskId is 0, from rows with disabled = 0, then builds
     * and schedules a DalnerioTask per row.
     */
    public static void ResetTask(int taskId)
    {
      String appPath = System_BaseInfo.AppRoot;

      FF.log("任务复位：" + appPath);
      if (taskId == 0)
      {
        Iterator it = taskTimerMap.keySet().iterator();
        while (it.hasNext())
        {
          Integer taskID = (Integer) it.next();
          ( (Timer) taskTimerMap.get(taskID)).cancel();
          ( (DalnerioTask) taskMap.get(taskID)).stop();
        }
        taskTimerMap.clear();
        taskMap.clear();
        directRunTaskMap.clear();
      }
      else
      {
        // A single task is torn down only if it is currently scheduled; dropping its pool entry
        // makes later runTask calls build instances from the freshly loaded script.
        if (taskTimerMap.containsKey(new Integer(taskId))) {
          Timer timer = (Timer) taskTimerMap.get(new Integer(taskId));
          if (timer != null) {
            timer.cancel();
          }
          taskTimerMap.remove(new Integer(taskId));
          ( (DalnerioTask) taskMap.get(new Integer(taskId))).stop();
          taskMap.remove(new Integer(taskId));
          directRunTaskMap.remove(new Integer(taskId));
        }

      }
      DBF dbf = DBF.getInstance();
      Connection con = null;
      try
      {
        con = dbf.getConnection();
        DataStore_2 ds = DataStoreFactory.newDataStore(con,
            "select * from oa_task where    disabled  = 0 ");
        if (taskId == 0)
          ds.retrieve();
        else
          ds.retrieve(" id=" + taskId);

        // Caches each unit's global script, so it is loaded once per distinct unit rather than
        // once per row.
        HashMap gsMap = new HashMap();
        for (int i = 0; i < ds.getRowCount(); i++)
        {
          int unit = ds.getInt(i, "unit");
          if (!gsMap.containsKey(String.valueOf(unit))) {
            String gs = LoadFlowFormConfig.getGlobalScript(appPath, unit);
            gsMap.put(String.valueOf(unit), gs);
          }
        }
        for (int i = 0; i < ds.getRowCount(); i++)
        {
          int f = ds.getInt(i, "frequence");
          int fu = ds.getInt(i, "frequenceunit");
          // A frequence unit of 0 defaults to 60, so frequence is then counted in minutes; the
          // period in seconds is f * fu.
          if (fu == 0)
            fu = 60;
          int timeout = ds.getInt(i, "alivetime") *
              ds.getInt(i, "alivetimeunit");
          int unit = ds.getInt(i, "unit");

          int tasklevel = ds.getInt(i , "tasklevel");
          boolean runOnStartup = ds.getInt(i, "runonstartup") == 1;
          // Calls are logged unless dontcallinglog is nonzero.
          boolean writeCallingLog= ds.getInt(i,"dontcallinglog")==0;
          String script = ds.getString(i, "taskscript").trim();

          String tasktype = ds.getString(i, "tasktype");

          // Datamining tasks replace the stored script with one rebuilt from their definition.
          if( tasktype.equals("datamining") )
            {
              script = dalnerio.task.rpc.TaskDataMiningDefine.rebuildDataMiningScript(con, ds.getInt(i,"id"));
            }


          // Rows with no script get no timer and no entry in either table.
          if (script.equals(""))
            continue;
          int fh = ds.getInt(i, "fh");
          int fm = ds.getInt(i, "fm");

          String gs = (String) gsMap.get(ds.getString(i, "unit"));

          DalnerioTask task = new DalnerioTask(con, ds.getString(i, "name"),
                                           ds.getInt(i, "id"), script, gs,tasklevel,unit,writeCallingLog,timeout);
          task.runOnStartup= runOnStartup;

          // week maps day numbers 1..7 to whether column w1..w7 equals 1.
          for (int k = 1; k <= 7; k++)
          {
            int w = ds.getInt(i, "w" + k);
            task.week.put(new Integer(k), new Boolean(w == 1));
          }

          // Three time windows read from columns sh1/sm1/eh1/em1 through sh3/sm3/eh3/em3.
          for (int k = 1; k <= 3; k++)
          {
            task.TT.add( new TaskTime( ds.getInt( i , "sh"+k ) , ds.getInt(i , "sm"+k) , ds.getInt(i , "eh"+k) , ds.getInt(i,"em"+k ) ) );
          }

          task.skipHoliday = ds.getInt(i,"holiday")==1;

          // Daemon timer, so a pending task does not keep the JVM alive.
          Timer timer = new Timer(true);
          // A run-on-startup task is scheduled once only, whatever its frequence: after 5 minutes
          // when no home URL is known, otherwise after 10 seconds.
          if (runOnStartup)
          {
            if( Server.getHomeURL().equals("") )
            {
              timer.schedule( task ,   5*60*1000 ); //没有主页地址时，5分钟后才开始
              FF.log("任务："+ds.getString(i, "name")+"将在5分钟后执行,并且只执行一次");
            }
            else
            {
              timer.schedule(task , 10 * 1000); //10秒后运行一次
              FF.log("任务："+ds.getString(i, "name")+"将在10秒后执行,并且只执行一次");
            }

          }
          else
          {
            // The first run starts at today's fh:fm:00 and moves forward one period at a time
            // until it is in the future; e.g. fh=8, fm=0, f=30, fu=60 at 09:10 gives 08:00 → 08:30
            // → 09:00 → 09:30.
            DateTool dt = new DateTool();
            Date d = new Date();
            d = dt.createDate(dt.getYear(d) + "", dt.getMonth(d) + "",
                              dt.getDayOfMonth(d) + "", fh + "", fm + "", "0");
            // The f != 0 check keeps a zero period from looping forever.
            while ( d.before(new Date())  && f!=0)
            {
              d = dt.nextDate(d, f * fu, "second");
            }
            if (f > 0)
            {
              // The period is in milliseconds: f=30, fu=60 gives 30 * 60 * 1000 = 1,800,000 ms.
              timer.scheduleAtFixedRate(task, d, f * fu * 1000);
              FF.log("任务："+ds.getString(i, "name")+"启动。将在"+FF.Get_yyyyMMdd_HHmm_FormatedDate(d)+"第一次执行");
            }
            else
            {
              FF.log("任务："+ds.getString(i, "name")+"执行周期为0，所以并不在后台执行。但它可以在脚本中使用runTask调用 ，或被runtask.jsp调用");
            }
          }

          // The timer is stored even when nothing was scheduled on it, so reset and stop still
          // find the task.
          taskTimerMap.put(new Integer(ds.getInt(i, "id")), timer);
          taskMap.put(new Integer(ds.getInt(i, "id")), task);
        } //for
        gsMap.clear();
        gsMap = null;

      }
      catch (Exception e)
      {
        // An exception ends the loop; tasks already put into the tables stay scheduled.
        FF.log(e.getMessage());
      }
      finally
      {
        dbf.ReleaseConnection(con);
      }
    }

    /**
     * 同步动态运行脚本 是去掉错误版。 在出错时，不给出详细信息
     * @param taskCode String
     * @param argc String
     * @return Object
     */
    public static Object runTask(String taskCode, int taskID, String argc , String clientguid , HashMap currentUserInfo)
    {
      // With neither a code nor an id there is nothing to look up.
      if (taskCode.equals("") && taskID == 0)
        return null;
      DBF dbf = DBF.getInstance();
      Connection con = null;

      try
      {
        con = dbf.getConnection();

        // Single quotes are doubled for the SQL literal; the lookup by code is used only when no
        // id was passed.
        String sql = "select id from oa_task where code='"  + taskCode.replace("'", "''") + "'";
        if( taskID==0 )
        {
          taskID = FF.GetIntFromSQL(con, sql);
        }
        // An unknown code yields 0 and thus null.
        if( taskID==0 )
          return null;

        Integer key = new Integer(taskID);
        ConcurrentLinkedQueue q=null;
        // poll hands an idle instance to exactly one caller, so concurrent callers never share an
        // instance; it goes back with offer after the run, and if the run throws, the offer is
        // skipped and that instance leaves the pool.
        if( directRunTaskMap.containsKey(key) )
        {
            q = (ConcurrentLinkedQueue)directRunTaskMap.get(key) ;
            Object obj =  q.poll();
            if (obj != null)
            {
              //脚本引擎池已存在
              FF.log("使用已存在的脚本引擎来 runTask");
              DalnerioTask task = (DalnerioTask) obj;
              task.clientGuid = clientguid;
              HashMap map = null;
              if( currentUserInfo !=null)
                map = currentUserInfo;
              Object retVal = task.RunMainScriptWithCurrentInfo( argc ,  map );
              q.offer(obj);
              return retVal;
            }
        }
        else
        {
          // The first call for an id creates an empty queue.
          q = new ConcurrentLinkedQueue();
          directRunTaskMap.put(key , q );
        }
        // Reached when the queue was new or empty, so a fresh instance is built from the database
        // row.
        q = (ConcurrentLinkedQueue)directRunTaskMap.get(key );
        FF.log("使用新建的脚本引擎来 runTask");
        DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select * from oa_task where    disabled  = 0 ");
        ds.retrieve(" id=" + taskID);
        HashMap gsMap = new HashMap();
        // A missing or disabled task throws here; the catch logs it and the method returns null.
        if (ds.getRowCount() == 0){
          throw new Exception("指定的任务不存在或被禁用 ");
        }
        int timeout = ds.getInt(0, "alivetime") * ds.getInt(0, "alivetimeunit");
        int unit  = ds.getInt(0, "unit");
        String appPath = System_BaseInfo.AppRoot;

        String gs = LoadFlowFormConfig.getGlobalScript(appPath, unit);
        int tasklevel = ds.getInt(0 , "tasklevel");
        boolean writeCallingLog= ds.getInt(0,"dontcallinglog")==0;

        String script = ds.getString(0, "taskscript").trim();
        String tasktype = ds.getString(0, "tasktype");
        if( tasktype.equals("datamining") )
          {
            script = dalnerio.task.rpc.TaskDataMiningDefine.rebuildDataMiningScript(con, ds.getInt(0,"id"));
          }



        if (script.equals(""))
          throw new Exception("任务没有定义执行脚本");
        DalnerioTask task = new DalnerioTask(con, ds.getString(0, "name"),
                                             ds.getInt(0, "id"), script, gs,tasklevel,unit,writeCallingLog,timeout);
          task.clientGuid = clientguid;
          HashMap map = null;
          if( currentUserInfo !=null)
            map = currentUserInfo;

          Object retVal = task.RunMainScriptWithCurrentInfo( argc ,  map );
          // The new instance joins the pool only after its run, so the pool grows to the peak
          // number of overlapping calls for that id.
          q.offer( task);
          return retVal;
      }
      catch (Exception e)
      {
        // Every failure ends in the final return null.
        FF.log(e.getMessage());
      }
      finally
      {
        dbf.ReleaseConnection(con);
      }
      return null;
    }
}
