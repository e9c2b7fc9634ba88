/*
 * Builds, for the user on the request, a total of requests waiting for their approval and an HTML
 * notice listing each non-empty kind. Car requests count only when the user's name appears in the
 * configured car-approver list. Out, leave/travel and overtime requests count when leaderid equals
 * the user's id. All four kinds run one after another on a single reused query object and
 * connection.
 */
package dalnerio.workday.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;

public class ApplyCount {
    private User user;
    private int UserID;
    private HttpServletRequest request;
    
    public int applyCount = 0;
    public String applyHTML;



    /**
     * Any database error is swallowed. applyCount then keeps whatever was summed before the
     * failure, and applyHTML stays null unless the last line of the try block was reached.
     */
    public ApplyCount(HttpServletRequest req) {
        this.request = req;
        user = User.getUserFromRequest(request);
        UserID = user.getId();

        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {

            con = dbf.getConnection();

            StringBuffer sb = new StringBuffer(1024);
            int rc = 0;//RowCount

            // =========================考勤部分=================//
            DataStore_2 ds = DataStoreFactory.newDataStore();
            ds.setConnection(con);

            //（1）车辆申请
            String username = " " + user.getName() + " ";
            if (System_BaseInfo.getInstance(request).CarAssessUserNameList.indexOf(username) >= 0) {
                ds.setSelect("select id from oa_car_apply where state=0");
                // The value returned by retrieve is used directly as the number of pending rows of
                // that kind.
                rc = ds.retrieve();
                applyCount += rc;
                if (rc > 0) {
                    sb.append("有" + rc + "个<b>用车申请</b>等待您的<a href='car_apply_list.jsp?action=assess' target='_parent'>【批复】</a><br>");
                }
            }

            //（2）外出申请
            ds.setSelect("select  id from  oa_out  where  state=0 and   leaderid=" + UserID);
            rc = ds.retrieve();
            applyCount += rc;
            if (rc > 0) {
                sb.append("有" + rc + "个<b>外出申请</b>等待您的<a href='attendance_applyback.jsp'   target='_parent'>【批复】</a><br>");
            }

            //（3）请假申请
            ds.setSelect("select  id from  oa_evection  where  state=0 and   leaderid=" + UserID);
            rc = ds.retrieve();
            applyCount += rc;
            if (rc > 0) {
                sb.append("有" + rc + "个<b>请假/出差申请</b>等待您的<a href='evection_apply_list.jsp?action=assess'   target='_parent'>【批复】</a><br>");
            }

            //（4）加班申请
            ds.setSelect("select  id from  oa_overtime  where  state=0 and   leaderid=" + UserID);
            rc = ds.retrieve();
            applyCount += rc;
            if (rc > 0) {
                // This is the last item, so it has no trailing break, unlike the three before it.
                sb.append("有" + rc + "个<b>加班申请</b>等待您的<a href='overtime_applyback.jsp'   target='_parent'>【批复】</a>");
            }

            applyHTML = sb.toString();

        } catch (Exception ex) {

        } finally {
            dbf.ReleaseConnection(con);
        }


    }
}
