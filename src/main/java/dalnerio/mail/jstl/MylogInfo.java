/*
 * This prepares one work-log entry for a form. It loads the oa_worklog row with the request's
 * "id"; when no row matches, it builds a new one prefilled with a date, a period type, the current
 * user, a fresh GUID and visibility flags. It then escapes the log text, puts formatted copies of
 * the two date columns into the s_rq and s_rqserver columns, and exposes the row as info. It also
 * adds a period selector from buildClassHTML. The period type and the date default to the current
 * time when the request omits them.
 */
package dalnerio.mail.jstl;

import java.io.BufferedReader;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Escape;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;

public class MylogInfo
{
    private User user;
    private HttpServletRequest request;
    public HashMap info;
    public String classHTML;
    public int type;

    public MylogInfo(HttpServletRequest req)
    {
        request = req;
        user = User.getUserFromRequest(req);

        int id = FF.GetIntFromRequest(req, "id", 0);

        type = FF.GetIntFromRequest(req, "type", -1);


        // 未指定type时按当前时间取上午/下午/晚上
        DateTool dt = new DateTool();
        java.util.Date d = new java.util.Date();
        // The type is derived from the current hour only when the request gives none. At 14:30 the
        // hour is 14, so type becomes 1; at 18:00 it becomes 2.
        if (type == -1)
        {
            int h = dt.getHourOfDay(d);
            if (h < 12)
                type = 0;
            if (h >= 12 && h < 18)
                type = 1;
            if (h >= 18)
                type = 2;
        }


        // 按year/month/day参数构造日期，缺省为今天
        int y = FF.GetIntFromRequest(req, "year", dt.getYear(d));
        int m = FF.GetIntFromRequest(req, "month", dt.getMonth(d));
        int day = FF.GetIntFromRequest(req, "day", dt.getDayOfMonth(d));
        // The rebuilt date is used only as the default rq of a new row; d is overwritten further
        // down.
        d = dt.createDate("" + y, "" + m, "" + day);


        DBF dbf = DBF.getInstance();
        Connection con = null;

        try
        {
            con = dbf.getConnection();

            // The two empty columns reserve s_rq and s_rqserver in the row, so the formatted dates
            // can be set into them below.
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  oa_worklog.*, ''  as s_rq  ,'' as s_rqserver " +
                                                                       " from oa_worklog where id=" + id);
            ds.retrieve();


            if (ds.getRowCount() == 0)
            {
                ds.insertRow(0);
                ds.setValue(0, "id", 0.0);
                // An explicit "rq" request string takes precedence over the date built from year,
                // month and day.
                ds.setValue(0, "rq", FF.GetStringFromRequest(req, "rq", FF.Get_yyyyMMdd_Date(d)));
                ds.setValue(0, "rqserver", new java.util.Date());
                ds.setValue(0, "class_id", type);
                ds.setValue(0, "schedule_run_id", FF.GetIntFromRequest(req, "schedule_run_id", 0));
                ds.setValue(0, "guid", DataStoreFactory.newGUID());
                ds.setValue(0, "user_id", user.getId());
                ds.setValue(0, "revert_", 0.0);
                ds.setValue(0, "viewbyloginer", 0.0);
                ds.setValue(0, "viewbyworkmate", 0.0);
                // For a new entry only viewbyleader starts at 1; revert_ and the other two view
                // flags start at 0.
                ds.setValue(0, "viewbyleader", 1.0);
            }

            String s = ds.getString(0, "log");
            // Escaping applies to both loaded and new rows. The raw rq and rqserver dates are read
            // after this, and their formatted forms go into the separate s_ columns.
            ds.setValue(0, "log", Escape.escape(s));


            d = ds.getDate(0, "rq");
            ds.setValue(0, "s_rq", FF.Get_yyyyMMdd_Date(d));

            d = ds.getDate(0, "rqserver");
            ds.setValue(0, "s_rqserver", FF.Get_yyyyMMdd_HHmm_FormatedDate(d));

            info = (HashMap) ds.getData().get(0);

            classHTML = buildClassHTML(con, "class_id");


        } catch (Exception e)
        {
            return;
        } finally
        {
            dbf.ReleaseConnection(con);
        }

    }

    /**
     * This returns a select whose id and name are tagName, with fixed options 0, 1 and 2 that
     * match the type values chosen from the hour. The connection argument is not used to build it.
     */
    public static String buildClassHTML(Connection con, String tagName)
    {

        BufferedReader br = null;

        try
        {

            StringBuffer sb = new StringBuffer();
            sb.append("<span class='selectspan' ><select    id='" + tagName + "'   name='" + tagName + "'    style='font-size:12px' >");


            sb.append("<option value='0' >上午</option>");
            sb.append("<option value='1' >下午</option>");
            sb.append("<option value='2' >晚上</option>");

            sb.append("</select></span>");

            return sb.toString();
        } catch (Exception e)
        {
            return "";
        }

    }
}
