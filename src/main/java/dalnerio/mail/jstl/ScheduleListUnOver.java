/*
 * Collects the request user's oa_schedule_run rows whose state is null or '0' and whose run_date
 * is before a reference day. Each row becomes an HTML span plus a hidden detail container. The
 * reference day comes from the year, month and day parameters, each defaulting to today's value.
 * Entries go into Info in rq_full order, using one pooled connection released in finally.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class ScheduleListUnOver {
    private User user = null;

    private HttpServletRequest request = null;

    public ArrayList Info = new ArrayList();

    public ScheduleListUnOver( HttpServletRequest req ) {
        request = req;
        user = User.getUserFromRequest(req);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            // Runs before the year, month and day parameters are read, so they are decoded as
            // UTF-8.
            req.setCharacterEncoding("UTF-8");
            Date today = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(today);

            int Year = FF.GetIntFromRequest(request, "year", cal.get(Calendar.YEAR));
            int Month = FF.GetIntFromRequest(request, "month", cal.get(Calendar.MONTH) + 1);
            int Day = FF.GetIntFromRequest(request, "day", cal.get(Calendar.DAY_OF_MONTH));

            // The month parameter is 1-based while GregorianCalendar expects 0-based, hence the
            // minus one. Out-of-range values roll over leniently, e.g. day 0 becomes the previous
            // month's last day.
            GregorianCalendar gc = new GregorianCalendar(Year, Month - 1, Day);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            String t = sdf.format(gc.getTime());

            // dbf_isnull supplies the null-replacement function for this connection's database, so
            // rows with a null state also count as '0'. The strict run_date < t text comparison
            // orders dates correctly because yyyy.MM.dd is zero-padded.
            String sql = "select   *   from oa_schedule_run where  " +
                    DBFunction.dbf_isnull(con)+"(state,'0')='0' and  " +
                    "user_id=" + String.valueOf(user.getId()) +
                    " and  run_date<'" + t + "' order by rq_full asc";
            DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
            ds.retrieve();

            StringBuffer sb = new StringBuffer(1024);

            for (int k = 0; k < ds.getRowCount(); k++) {
                String guid = ds.getString(k, "guid");

                String img="littleball16.gif";
                // The buffer is emptied for each row, so each Info entry holds only that row's
                // HTML.
                sb.delete(0, sb.length());

                sb.append("<span  class=asbutton  onclick=\"showDetail( " + ds.getString(k, "id") + " , '" + guid + "' );\"  " +
                          "title='点击查看详细内容' >"+
                          "<img src='image/"+img+"' align='absmiddle'>" +
                          (ds.getString(k, "run_date")+"          ").substring(0,10) +
                          "&nbsp;" + ds.getString(k, "beginhour") + ":" + ds.getString(k, "beginminute") + "&nbsp;" + htmlEncode(ds.getString(k, "name")) + "</span><br>" +
                          "<div id=sd_" + ds.getString(k, "id") + "   style='display:none'   >" +
                          "<div id=sdinfo_" + ds.getString(k, "id") + "></div>" +
                          "<div></div></div>");
                Info.add(sb.toString());
            }

        } catch (Exception ex) {

        } finally {
            dbf.ReleaseConnection(con);
        }

    }

    /**
     * Replaces & < > " ' with entities and copies all other characters unchanged. A null input
     * returns null.
     */
    private static String htmlEncode(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }



}
