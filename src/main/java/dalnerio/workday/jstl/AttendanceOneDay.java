/*
 * Builds one user's attendance view for a single day from an HTTP request, with the user and date
 * taken from request parameters. Each working day that is not opened read-only, it makes sure that
 * day's attendance rows exist; on a rest day it deletes them instead. It then loads the rows and
 * fills two extra columns with HTML describing each row's outing applications. The constructor
 * does all the work on one pooled connection and leaves its results in public fields for a page to
 * read. AutoCreateAtendanceRecord inserts rows only when none exist for that user and date, so
 * repeated page loads do not duplicate them.
 */
package dalnerio.workday.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class AttendanceOneDay
{
    /**
     * The yyyy.MM.dd pattern is also what AutoCreateAtendanceRecord writes into rq, so when the
     * date defaults to today the created rows match the rq lookup below.
     */
    public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd");
    public static SimpleDateFormat SDF2 = new SimpleDateFormat("HH:mm");

    /**
     * 用户ID
     */
    public int UserID;
    public String UserName;
    public String UserShowName;

    private HttpServletRequest request;

    /**
     * 员工信息
     */
    public HashMap Info;
    public int ID;
    public String Today;
    public String Now;
    public int Type;
    public HashMap AConfig;
    public ArrayList WorkOn;
    public int RowCount = 0;

    public String ErrorInfo = "";

    public boolean isRestDay = false;

    /**
     * Every step runs inside one try. If anything throws, the connection is still released in
     * finally, and RowCount stays 0 while WorkOn and AConfig stay null.
     */
    public AttendanceOneDay(HttpServletRequest req)
    {
        request = req;
        User user = User.getUserFromRequest(req);
        UserID = user.getId();
        this.ID = FF.GetIntFromRequest(req, "id", -1);

        // The "user" parameter can replace the logged-in user's ID. The name lookups and queries
        // below follow UserID, but the attendance config below is read through the logged-in User
        // object.
        this.UserID = FF.GetIntFromRequest(req, "user", UserID);

        DBF dbf = DBF.getInstance();
        Connection Con = null;

        this.UserName = User.UserID2Name(UserID);
        this.UserShowName = User.UserID2ShowName(UserID);

        try
        {
            Con = dbf.getConnection();

            Date d = new Date();

            // view=1 means read-only: no rows are auto-created and no new-outing link is added to
            // outhtml.
            boolean OnlyView = FF.GetIntFromRequest(req, "view", 0) == 1;

            this.Today = FF.GetStringFromRequest(req, "date", "");
            if (this.Today.equals(""))
            {
                this.Today = SDF.format(d);
            }

            // 日期来自请求，拼入SQL前转义单引号
            String sqlToday = this.Today.replace("'", "''");
            
            
            // This flag chooses between creating the day's rows and deleting them.
            this.isRestDay = WorkDay.IsRestDay(Con, this.Today);
            this.Now = SDF2.format(d);

            DataStore_2 dsConfig = user.GetAttendanceConfig(Con);
            // An id of 0 in the first config row is treated as "no attendance type set". It only
            // fills ErrorInfo with a red HTML message, and processing continues.
            if (dsConfig.getInt(0, "id") == 0)
            {
                ErrorInfo = new StringBuilder("<font color=red>").append(
                    "请系统管理员为").append(user.getName()).
                    append("设置考勤类型</font><br>").toString();
            }

            // Rows are created only when editing is allowed and the day is a working day.
            // AutoCreateAtendanceRecord itself skips the insert if any row already exists.
            if (!OnlyView&&!isRestDay)
            {
                AutoCreateAtendanceRecord(Con, UserID,
                                          FF.yyyyMMdd2Date(this.Today, d));
            }

            
            // On a rest day the user's attendance and outing rows for that date are deleted before
            // the query below runs.
            if(this.isRestDay){
            	FF.SafeExecute(Con, "delete from oa_attendance   where userid="+UserID+" and  rq='"+sqlToday+"'");
            	FF.SafeExecute(Con, "delete from oa_out   where userid="+UserID+" and  rq='"+sqlToday+"'");
            }
            
            
            // outhistory and outhtml are selected as empty constant columns so that setValue can
            // fill them with HTML for each row later.
            DataStore_2 ds = DataStoreFactory.newDataStore(Con,
                "Select oa_attendance.*  , '' as outhistory  ,''  as  outhtml    from oa_attendance " +
                "  where userid=" + UserID + " and  rq='" + sqlToday + "'"
                );

            ds.retrieve();
            // One store over oa_out is created once and re-retrieved for every attendance row,
            // with the condition aid=<that row's id>.
            DataStore_2 dsOut = DataStoreFactory.newDataStore(Con,"select * from oa_out");


            // The buffer is shared by both HTML columns. It is cleared at the start of each row
            // and again between outhistory and outhtml.
            StringBuffer sb = new StringBuffer(10);
            int aid;
            for (int i = 0; i < ds.getRowCount(); i++)
            {
                sb.delete(0, sb.length());

                aid = ds.getInt(i, "id");

                dsOut.retrieve(new StringBuilder("aid=").append(aid).toString());

                for (int k = 0; k < dsOut.getRowCount(); k++)
                {
                    // Each outing line shows the start time sh:sm, the return time eh:em and
                    // comment_.
                    sb.append(new StringBuilder("我申请在").append(dsOut.
                        getString(k, "sh")).
                              append(":").append(dsOut.getString(k, "sm")).
                              append("外出，在").append(dsOut.getString(k,
                        "eh")).
                              append(":").append(dsOut.getString(k, "em")).
                              append("时回来。在此期间：").append(
                                  dsOut.getString(k,
                        "comment_")).toString());

                    int state = dsOut.getInt(k, "state");

                    // State 0 means pending. It adds edit and delete buttons plus an empty div
                    // with id out<aid>_<outId> for the edit form.
                    if (state == 0)
                    {
                        sb.append(new StringBuilder(
                            "&nbsp;等待批复。&nbsp;&nbsp; <span class='asbutton' onclick='OutApplyEdit(").append(
                            aid).append(",").append(dsOut.getString(k, "id")).
                            append(" );' >修改</span>&nbsp;").toString());
                        sb.append(new StringBuilder(
                            "&nbsp; <span class='asbutton' onclick='OutApplyDelete(").append(
                            dsOut.getString(k, "id")).append(
                            " );' >删除</span>&nbsp;").toString());
                        sb.append(new StringBuilder("<div  id=out").append(
                            aid).append("_").append(dsOut.getString(k,
                            "id")).
                                  append("></div>").toString());
                    }
                    // State 1 shows approved, and any other nonzero value shows rejected. For
                    // example, state 2 gives 已被驳回.
                    if (state != 0)
                    {
                        sb.append(new StringBuilder("&nbsp;&nbsp;"
                            ).append("申请").
                                  append(state == 1 ? "已经批准" : "已被驳回").
                                  append("<br>").toString());
                    }

                }

                ds.setValue(i, "outhistory", sb.toString());

                sb.delete(0, sb.length());
                // The new-application link appears only outside view mode, but the div with id
                // out<aid> is always added.
                if (!OnlyView)
                {
                    sb.append(new StringBuilder("如果需要外出，请填写<span class='asbutton' onclick='OutApplyNew(").append(
                        aid).append(
                        " );' >外出申请</span>").toString());
                }

                sb.append(new StringBuilder("<div  id=out").append(aid).
                          append("></div>")
                          .toString());
                ds.setValue(i, "outhtml", sb.toString());

            }

            // AConfig is the first config row as a map, and WorkOn is the row list with both HTML
            // columns filled.
            this.AConfig = (HashMap) dsConfig.getData().get(0);
            this.WorkOn = ds.getData();
            this.RowCount = ds.getRowCount();

        }
        catch (Exception ex)
        {

        }
        finally
        {
            dbf.ReleaseConnection(Con);
        }

    }

    /**
     * 自动生出指定用户指定日期的记录
     * @param _Con Connection
     * @param userid int
     * @param d Date
     */
    public static void AutoCreateAtendanceRecord(Connection _Con, int userid,
                                                 Date d)
    {
        // Formatting with SDF keeps rq in the same yyyy.MM.dd form that the constructor queries.
        String Today = SDF.format(d);

        DataStore_2 ds = DataStoreFactory.newDataStore(_Con,
            new StringBuilder(
            "Select *   from oa_attendance   where userid=").append(userid).
            append(" and  rq='").append(Today).
            append("'   order by  i asc ").toString());
        ds.retrieve();

        // Inserts happen only when the user has no rows for that date.
        if (ds.getRowCount() == 0)
        {
            DataStore_2 dsConfig = User.GetAttendanceConfig(_Con, userid);
            ds.setUpdateProperty("oa_attendance",
                                 "id", "*|~id", "id");

            int Type = dsConfig.getInt(0, "type_");

            // Only type_ 1 is handled. It creates n rows, and row i+1 copies config columns
            // sh(i+1), sm(i+1), eh(i+1), em(i+1), sd(i+1) and ed(i+1). For example, n=2 gives rows
            // i=1 and i=2, built from sh1…ed1 and sh2…ed2.
            if (Type == 1)
            {

                int n = dsConfig.getInt(0, "n");

                for (int i = 0; i < n; i++)
                {
                    int row = ds.insertRow(999);
                    ds.setValue(row, "userid", userid);
                    ds.setValue(row, "rq", Today);
                    ds.setValue(row, "attendanceid",
                                dsConfig.getInt(0, "id"));
                    ds.setValue(row, "onstate", 0.0);
                    ds.setValue(row, "offstate", 0.0);
                    ds.setValue(row, "canon", 0.0);
                    ds.setValue(row, "canoff", 0.0);
                    ds.setValue(row, "i", i + 1);

                    // Only the first segment starts with canon set to 1.0; every other row starts
                    // with all four state flags at 0.0.
                    if (i == 0)
                    {
                        ds.setValue(row, "canon", 1.0);
                    }

                    ds.setValue(row, "sh",
                                dsConfig.getInt(0, new StringBuilder("sh").append(
                        i + 1).toString()));
                    ds.setValue(row, "sm",
                                dsConfig.getInt(0, new StringBuilder("sm").append(
                        i + 1).toString()));
                    ds.setValue(row, "eh",
                                dsConfig.getInt(0, new StringBuilder("eh").append(
                        i + 1).toString()));
                    ds.setValue(row, "em",
                                dsConfig.getInt(0, new StringBuilder("em").append(
                        i + 1).toString()));
                    ds.setValue(row, "sd",
                                dsConfig.getInt(0, new StringBuilder("sd").append(
                        i + 1).toString()));
                    ds.setValue(row, "ed",
                                dsConfig.getInt(0, new StringBuilder("ed").append(
                        i + 1).toString()));

                }
            }
            else
            {
                // Other types are only logged, and update still runs with nothing inserted.
                FF.log("没有处理的考勤类型");
            }
            ds.update(true);
        }
    }


}
