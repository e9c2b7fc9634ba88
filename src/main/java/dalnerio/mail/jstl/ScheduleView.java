/*
 * Reads a schedule's id and guid from the request and stores the detail HTML that
 * Schedule.GetScheduleDetailInfo returns for them, using a pooled connection released in finally.
 * A missing id becomes "0" and a missing guid becomes the empty string. If the call throws,
 * scheduleHTML stays null.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.rpc.Schedule;
import dalnerio.util.FF;

public class ScheduleView {
    private User user = null;

    private HttpServletRequest request = null;

    public HashMap Info;
    public String GUID;
    public String scheduleHTML;

    public ScheduleView( HttpServletRequest req ) {
        request = req;
        user = User.getUserFromRequest(req);
        GUID = FF.GetStringFromRequest(req, "guid", "");
        String id = String.valueOf(FF.GetIntFromRequest(req, "id", 0));

        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            scheduleHTML = Schedule.GetScheduleDetailInfo(req, con, id,GUID,false);
        } catch (Exception ex) {

        } finally {
            dbf.ReleaseConnection(con);
        }

    }



}
