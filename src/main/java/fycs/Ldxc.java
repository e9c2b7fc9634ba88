/*
 * Loads the oa_ldxc row whose guid comes from the request, or builds a new in-memory row with
 * default values when none exists, and exposes it as the Info map for a page to render. The
 * constructor also sets two flags by checking whether the current user's name appears in two
 * space-separated name lists stored as unit properties. Nothing is written back to the database
 * here; saving goes through Ldxcrpc.
 */
package fycs;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.home.UnitManage;
import dalnerio.util.FF;

public class Ldxc {
    static public SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm");
    private User user;
    public int UserID;
    private HttpServletRequest request;
    public HashMap Info;
    public String guid;
    public String Action;
    public Boolean isAdmin;
    public Boolean isAdmin2;

    public Ldxc(HttpServletRequest req) {
        request = req;
        user = User.getUserFromRequest(req);
        UserID = user.getId();
        guid = FF.GetStringFromRequest(req, "guid", "");
        // A missing guid gets a fresh one, so the page always has a key that Ldxcrpc.Save can
        // later use to insert the row.
        if (guid.equals("")) {
            guid = DataStoreFactory.newGUID();
        }
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "Select   oa_ldxc.*  , '' as s_rq   from  oa_ldxc");
            ds.retrieve("guid='" + guid.replace("'", "''") + "'");
            // Defaults for a new row are a start of 8:00 (sjs hour, sjf minute), sms set to 1, and
            // hq of 0.5, which LdxcList's date filter rounds to an offset of 0 days.
            if (ds.getRowCount() == 0) {
                ds.insertRow(0);
                ds.setValue(0, "guid", guid);
                Date d = new Date();
                ds.setValue(0, "userid", UserID);
                ds.setValue(0, "rq", d);
                ds.setValue(0, "sjs", 8D);
                ds.setValue(0, "sjf", 0D);
                ds.setValue(0, "sms", 1D);
                ds.setValue(0, "hq", 0.5);
            }
            ds.setValue(0, "s_rq", FF.Get_yyyyMMdd_Date(ds.getValue(0, "rq")));
            Info = (HashMap) ds.getSafeData().get(0);
            ds.getInt(0, "userid");
            // Padding both the list and the name with spaces matches whole names only: with a
            // property of "ab cd", user "ab" matches and user "a" does not.
            String admin = " " + UnitManage.getUnitProperty(user.getUnit(), "领导行程管理员") + " ";
            isAdmin = admin.indexOf(" " + user.getName() + " ") >= 0;
            String admin2 = " " + UnitManage.getUnitProperty(user.getUnit(), "领导行程发短信管理员") + " ";
            isAdmin2 = admin2.indexOf(" " + user.getName() + " ") >= 0;
        } catch (Exception e) {
            FF.log(e.getMessage());
        } finally {
            dbf.ReleaseConnection(con);
        }
    }
}
