/*
 * Builds, for the request's user and one month, a map from each day number to an HTML fragment
 * listing that day's oa_schedule_run rows. The constructor does all the work. It reads year and
 * month from the request, defaulting to the current ones, and opens one pooled connection. It then
 * queries days 1 to 31 in turn and releases the connection in finally. Pages read the public Year,
 * Month and monthHTMLMap fields after construction.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class ScheduleListMonth {
    private User user = null;

    private HttpServletRequest request = null;
    public int Year;
    public int Month;
    /**
     * Keys are the strings "1" to "31". Each value is HTML, and a day with nothing appended holds
     * "&nbsp;".
     */
    public HashMap monthHTMLMap = new HashMap();

    public ScheduleListMonth( HttpServletRequest req ) {
        request = req;
        user = User.getUserFromRequest(req);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            Date today = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(today);

            Year = FF.GetIntFromRequest(req, "year", cal.get(Calendar.YEAR));
            // Calendar.MONTH is zero-based, so 1 is added here to give 1 to 12. One is subtracted
            // again when the GregorianCalendar is built.
            Month = FF.GetIntFromRequest(req, "month", cal.get(Calendar.MONTH) + 1);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

            DataStore_2 ds = DataStoreFactory.newDataStore();
            ds.setConnection(con);

            // Every month runs to day 31. GregorianCalendar is lenient by default, so in a 30-day
            // month day 31 rolls over to the first of the next month, and that date's rows are
            // queried under key "31".
            for (int i = 1; i <= 31; i++) {
                StringBuffer sb = new StringBuffer(1024);
                try {
                    GregorianCalendar gc = new GregorianCalendar(Year, Month - 1, i);
                    if (gc == null) {
                        throw new Exception("");
                    } else {
                        // run_date is matched as text, so this yyyy.MM.dd pattern must match how
                        // dates are stored in that column.
                        String t = sdf.format(gc.getTime());

                        String sql = "select   * from oa_schedule_run where  " +
                                "user_id=" + String.valueOf(user.getId()) +
                                " and  run_date='" + t + "' order by rq_full asc";

                        ds.setSelect(sql);
                        ds.retrieve();

                        // The one DataStore is reused for every day. setSelect and retrieve
                        // replace its rows, so getRowCount counts only the current day's rows.
                        for (int k = 0; k < ds.getRowCount(); k++) {
                            String name = ds.getString(k, "name");
                            String shortName = name;
                            // Names longer than 10 characters are cut to their first 10 plus
                            // "...". For example, a 14-character name shows 10 characters and the
                            // ellipsis. The full name still goes to the tip span and the title.
                            if (shortName.length() > 10) {
                                shortName = shortName.substring(0, 10) + "...";
                            }

                            if (sb.length() > 0) {
                                sb.append("<br>");
                            }

                            String poptip = htmlEncode(name);
                            // A hidden span keyed by the row id holds the encoded full name, so
                            // the onmouseover handler can look it up by id and pass its innerHTML
                            // on.
                            sb.append("<span id=tip_"+ds.getString(k,"id")+" style='display:none'>"+poptip+"</span>");
                            // A state of 1 shows ok.gif and any other value shows
                            // littleball16.gif. A click calls viewDetail with the row's id and
                            // guid.
                            sb.append("<span class=asbutton  onclick=viewDetail(" + ds.getString(k, "id") + ",'" + ds.getString(k, "guid") + "')  " +
                                      " title='"+htmlEncode(name)+"'   onmouseover=\"return escape( document.getElementById('tip_"+ds.getString(k,"id")+"').innerHTML ) \"   " +   "  ><img src='image/"+ (ds.getInt(k, "state") == 1 ?"ok.gif":"littleball16.gif" ) +"' align='absmiddle' >" + ds.getString(k, "beginhour") + ":" + ds.getString(k, "beginminute") + "&nbsp;" + htmlEncode(shortName) + "</span>");
                        }

                    }

                } catch (Exception e) {

                }

                // An exception on one day is caught inside the loop, so the later days are still
                // built and stored.
                if (sb.length() == 0) {
                    sb.append("&nbsp;");
                }

                monthHTMLMap.put(String.valueOf(i), sb.toString());
            }

        } catch (Exception ex) {

        } finally {
            dbf.ReleaseConnection(con);
        }

    }

    /**
     * Replaces the five characters & < > " ' with entities and copies every other character
     * unchanged. A null input returns null.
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
