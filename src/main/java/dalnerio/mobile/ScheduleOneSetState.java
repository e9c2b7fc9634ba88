/*
 * Sets the state of one schedule run that belongs to the requesting user, pushes that state down
 * to its sub-runs and item runs, and re-evaluates every parent run above it. The constructor reads
 * id, state, summary, jd, wd, leftid and rightid from the request. It calls setScheduleRunState
 * with checkParent true, then reads the run's run_date to fill Year, Month and Day.
 * setScheduleRunState saves the row, walks the parent chain once through
 * checkParentScheduleRunState, recurses into child runs with checkParent false, and then updates
 * matching item runs. The outcome is reported in resultCode and resultInfo, and the single
 * connection is released in finally.
 */
package dalnerio.mobile;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;

public class ScheduleOneSetState
{
    /**
     * Year, Month and Day come from the run's run_date and are set only when the update succeeds,
     * so they stay 0 after a failure.
     */
    public int Year;

    public int Month;

    public int Day;

    /**
     * leftID and rightID are only copied from the request; nothing in this class reads them.
     */
    public int leftID;

    public int rightID;

    /**
     * Holds the success message or the exception message, paired with resultCode 0 for success and
     * -1 for any exception.
     */
    public String resultInfo = "";

    public int resultCode = 0;

    public ScheduleOneSetState(HttpServletRequest request)
    {
        User user = User.getUserFromRequest(request);
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        try
        {
            con = dbf.getConnection();
            int id = FF.GetIntFromRequest(request, "id", 0);
            int state = FF.GetIntFromRequest(request, "state", 0);
            String summary = FF.GetStringFromRequest(request, "summary", "");
            String jd = FF.GetStringFromRequest(request, "jd", "");
            String wd = FF.GetStringFromRequest(request, "wd", "");
            leftID = FF.GetIntFromRequest(request, "leftid", 0);
            rightID = FF.GetIntFromRequest(request, "rightid", 0);
            // Passing true makes the parent chain be recomputed once here; the recursive calls for
            // child runs pass false.
            setScheduleRunState(con, user.getId(), id, state, summary, jd, wd, true);
            // The query is scoped by user id as well, and it runs only after the update succeeded,
            // because any exception jumps straight to the catch block.
            java.util.Date d = FF.String2Date(FF.GetStringFromSQL(con, "select  run_date " +
                    "from oa_schedule_run    where  id=" + id + "  and  user_id=" + user.getId()));
            DateTool dt = new DateTool();
            this.Year = dt.getYear(d);
            this.Month = dt.getMonth(d);
            this.Day = dt.getDayOfMonth(d);

            resultCode = 0;
            resultInfo = "设置成功。";


        } catch (Exception ex)
        {
            // Every failure, including a missing run or a rejected update, is reported through the
            // fields instead of being thrown, and finally still releases the connection.
            resultCode = -1;
            resultInfo = ex.getMessage();
        } finally
        {
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * State 1 stamps overdate with the current time, and any other state clears it. A null summary
     * keeps the run's stored summary, which is how recursive calls leave child summaries alone.
     * Item runs, however, always get the summary argument written, so in recursive calls they
     * receive null.
     */
    public static void setScheduleRunState(java.sql.Connection con, int userid, int id, int state, String summary, String jd, String wd, boolean checkParent) throws Exception
    {
        // The base query filters on userid and retrieve adds the id filter, so a run owned by
        // another user yields zero rows and ends in the exception below.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * " +
                "  from oa_schedule_run    where  user_id=" + userid);
        ds.retrieve(" id=" + id);

        // The update property makes ds.update write the changed columns back to oa_schedule_run,
        // keyed by id.
        ds.setUpdateProperty("oa_schedule_run", "id", "*", "id");
        if (ds.getRowCount() == 0)
        {
            throw new Exception("指定的日程不存在");
        }
        ds.setValue(0, "state", state);
        ds.setValue(0, "jd", jd);
        ds.setValue(0, "wd", wd);
        if (summary != null)
        {
            ds.setValue(0, "summary", summary);
        }
        ds.setValue(0, "overdate", state == 1 ? new java.util.Date() : null);
        // When the save fails, the data store's error is thrown and none of the cascade steps
        // below run.
        if (ds.update(true) == false)
        {
            throw new Exception(ds.getError().getMessage());
        }


        // This runs right after this row is saved, so the parent re-evaluation already sees the
        // new state of this run.
        if (checkParent)
        {
            checkParentScheduleRunState(con, id, jd, wd);
        }


        // Child runs are rows of the same user whose parent_scheduleid equals this run's
        // scheduleid and that share its inner_xh. Recursion follows that tree down to the runs
        // with no children.
        int inner_xh = ds.getInt(0, "inner_xh");
        int scheduleid = ds.getInt(0, "scheduleid");
        DataStore_2 dsSubRun = DataStoreFactory.newDataStore(con, "select * " +
                "  from oa_schedule_run   where  user_id=" + userid + " and parent_scheduleid=" +
                scheduleid + " and inner_xh = " + inner_xh);
        dsSubRun.retrieve();
        for (int i = 0; i < dsSubRun.getRowCount(); i++)
        {
            setScheduleRunState(con, userid, dsSubRun.getInt(i, "id"), state, null, jd, wd, false);
        }

        // Item runs are touched only when subitemcount is positive, and they are matched on the
        // same scheduleid and runguid.
        if (ds.getInt(0, "subitemcount") > 0)
        {
            DataStore_2 subds = DataStoreFactory.newDataStore(con, "select * " +
                    "  from oa_schedule_item_run    where  scheduleid= " + ds.getInt(0, "scheduleid") + " and runguid='" + ds.getString(0, "runguid") + "'");
            subds.retrieve();
            subds.setUpdateProperty("oa_schedule_item_run", "id", "*", "id");
            for (int i = 0; i < subds.getRowCount(); i++)
            {
                // When marking done, items already at state 1 keep their overdate and summary. For
                // any other state every item is overwritten. For example, with state 1 and items
                // at 0 and 1, only the first changes; with state 0, both become 0 and overdate is
                // cleared.
                if (state != 1 || subds.getInt(i, "state") != 1)
                {
                    subds.setValue(i, "state", state);
                    subds.setValue(i, "summary", summary);
                    subds.setValue(i, "overdate", state == 1 ? new java.util.Date() : null);
                }
            }
            if (subds.update(true) == false)
            {
                throw new Exception(subds.getError().getMessage());
            }
        }
    }

    /**
     * The parent run is the run whose scheduleid equals this run's parent_scheduleid and that has
     * the same inner_xh; it is not filtered by user. A result of 0 means no parent, which ends the
     * walk; otherwise the parent is re-evaluated and the walk continues upward.
     */
    public static void checkParentScheduleRunState(Connection con, int id, String jd, String wd)
    {
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * " +
                "from oa_schedule_run where id=" + id);
        ds.retrieve();
        int inner_xh = ds.getInt(0, "inner_xh");
        int parent_scheduleid = ds.getInt(0, "parent_scheduleid");
        int parent_run_id = FF.GetIntFromSQL(con, "select id from oa_schedule_run where  " +
                "scheduleid=" + parent_scheduleid + " and inner_xh=" + inner_xh);
        if (parent_run_id == 0)
        {
            return;
        }
        autoCheckScheduleRunState(con, parent_run_id, jd, wd);
        checkParentScheduleRunState(con, parent_run_id, jd, wd);
    }

    /**
     * If any direct child run or item run still has state 0, the first update resets this run to
     * 0. The second update sets it to 1 and stores jd and wd only when no such row exists. For
     * example, children at 1 and 0 leave the run at 0, while children all at 1 with no open items
     * set it to 1. The reset also runs when jd or wd is not numeric, but in that case the run is
     * never raised to 1.
     */
    public static void autoCheckScheduleRunState(Connection con, int id, String jd, String wd)
    {
        FF.SafeExecute(con, " update  oa_schedule_run set state=0 where  id=" + id +
                "  and (     exists  ( select b.id " +
                "from oa_schedule_run  b where oa_schedule_run.scheduleid=b.parent_scheduleid " +
                "and oa_schedule_run.inner_xh =b.inner_xh   and b.state=0) " +
                "          or exists  ( select id " +
                "from oa_schedule_item_run " +
                "where oa_schedule_item_run.scheduleid=oa_schedule_run.scheduleid " +
                "and oa_schedule_item_run.runguid=oa_schedule_run.runguid " +
                "and oa_schedule_item_run.state=0) " +
                "        ) ", true);
        // jd and wd go into the SQL text unquoted, so only plain numbers are accepted
        if (!isNumber(jd) || !isNumber(wd))
        {
            return;
        }
        FF.SafeExecute(con, " update  oa_schedule_run set state=1 , jd=" + jd + ", wd=" + wd +
                " where  id=" + id + "  " +
                " and not exists  ( select b.id " +
                "from oa_schedule_run  b where oa_schedule_run.scheduleid=b.parent_scheduleid " +
                "and oa_schedule_run.inner_xh =b.inner_xh   and b.state=0) " +
                " and not exists  ( select id " +
                "from oa_schedule_item_run " +
                "where oa_schedule_item_run.scheduleid=oa_schedule_run.scheduleid " +
                "and oa_schedule_item_run.runguid=oa_schedule_run.runguid " +
                "and oa_schedule_item_run.state=0) ", true);
    }

    private static boolean isNumber(String s)
    {
        // Accepts an optional sign followed by digits with an optional fraction, or a fraction
        // with a leading dot. For example, "-3", "12.5" and ".5" pass, while "", "1e3" and null
        // fail.
        return s != null && s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }
}
