/*
 * Recomputes statistics for one unit by running StatisticsUtil.UnOverStatistics and then
 * UnOverStatistics2 on a single connection. The two run in that order, and any exception ends the
 * work silently before the connection is released.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.statistics.StatisticsUtil;
import dalnerio.util.FF;

public class Flow_RefreshWorkOnTime {
    private User user;
    private HttpServletRequest request;

    public ArrayList flowList;


    public Flow_RefreshWorkOnTime(HttpServletRequest req) {
        request = req;
        DBF dbf = DBF.getInstance();
        Connection con = null;

        // A request without unit uses 1.
        int unit = FF.GetIntFromRequest(req, "unit", 1);
        try {
            // This uses the getConnection overload with -1, while the other page helpers call it
            // with no argument.
            con = dbf.getConnection(-1);
            StatisticsUtil.UnOverStatistics(con, unit);
            StatisticsUtil.UnOverStatistics2(con, unit);

        } catch (Exception e) {
        } finally {
            dbf.ReleaseConnection(con);
        }

    }




}
