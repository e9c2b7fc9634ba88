/*
 * Renders the request user's schedule rows for today's date as one HTML string. The constructor
 * formats today as yyyy.MM.dd and stores it in Today. It selects that user's oa_schedule_run rows
 * for the date, ordered by rq_full. For each row it appends the detail HTML that
 * Schedule.GetScheduleDetailInfo builds on the same open connection, followed by a newline. The
 * connection is released in finally.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.rpc.Schedule;

public class ScheduleListToday {
    private User user = null;

    private HttpServletRequest request = null;

    public String Today;
    public String listHTML;

    public ScheduleListToday( HttpServletRequest req ) {
        try {
            // This must run before any request parameter is read so that parameters are decoded as
            // UTF-8. A failure here is ignored.
            req.setCharacterEncoding("UTF-8");
        } catch (Exception ex) {}
        request = req;
        user = User.getUserFromRequest(req);
        Date today = new Date();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            String t = sdf.format(today);
            Today = t;

            String sql = "select   * from oa_schedule_run where  " +
                         "user_id=" + String.valueOf(user.getId()) +
                         " and  run_date='" + t+ "' order by rq_full asc";
            DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
            ds.retrieve();

            StringBuffer sb = new StringBuffer(1024);

            for (int i=0;i<ds.getRowCount();i++){
                sb.append( Schedule.GetScheduleDetailInfo( req, con, ds.getString(i,"id"),ds.getString(i,"guid"),true) );
                sb.append("\n");
            }

            // Assigned only after every row is rendered, so listHTML stays null if any earlier
            // step throws.
            listHTML = sb.toString();
        } catch (Exception ex) {

        } finally {
            dbf.ReleaseConnection(con);
        }

    }



}
