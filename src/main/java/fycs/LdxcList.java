/*
 * Builds the list of oa_ldxc rows for a date window and an optional participant-name filter,
 * adding display columns (formatted date, weekday, start time, participant names) to each row
 * before handing the rows to a page through list. It reads rq1, rq2 and xm from the request and
 * sets the same two admin flags as Ldxc. Any exception is only logged, which leaves list and the
 * flags null.
 */
package fycs;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.home.UnitManage;
import dalnerio.util.FF;

public class LdxcList {
    private User user;
    public int UserID;
    private HttpServletRequest request;
    public ArrayList list;
    public String rq1 = "";
    public String rq2 = "";
    public String xm = "";
    public Boolean isAdmin;
    public Boolean isAdmin2;

    public LdxcList(HttpServletRequest req) {
        request = req;
        user = User.getUserFromRequest(req);
        UserID = user.getId();
        DateTool dt = new DateTool();
        rq1 = FF.GetStringFromRequest(req, "rq1", "");
        rq2 = FF.GetStringFromRequest(req, "rq2", "");
        xm = FF.GetStringFromRequest(req, "xm", "");
        // Without parameters, the window runs from today to the date that DateTool.nextDate gives
        // for 7 days on.
        if (rq1.equals("")) rq1 = FF.Get_yyyyMMdd_Date(new Date());
        if (rq2.equals("")) rq2 = FF.Get_yyyyMMdd_Date(dt.nextDate(new Date(), 7));
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "Select   oa_ldxc.*  , '' as s_rq , '' as s_xq , '' as s_sj ,  '' as s_hq , '' as ry   from  oa_ldxc order by rq asc , sjs asc ,sjf asc");
            // A row matches when its last day reaches rq1 and it starts before the end of rq2. The
            // last day adds floor(hq+0.5)-1 to rq, so hq 0.5 adds 0 days and hq 2 adds 1.
            String where = " rq + floor(hq+0.5)-1 >='" + rq1.replace("'", "''") + "' and rq<'" + rq2.replace("'", "''") + " 23:59:59' ";
            if (!xm.equals("")) where = FF.appendWhere(where, " cjry like   '%" + xm.replace("'", "''") + "%'    ", "and");
            ds.retrieve(where);
            String xts[] = {"一", "二", "三", "四", "五", "六", "日"};
            for (int i = 0; i < ds.getRowCount(); i++) {

                Date rq = ds.getDate(i, "rq");
                ds.setValue(i, "s_rq", FF.Get_yyyyMMdd_Date(rq));
                // xts is indexed by getDayOfWeek minus one, so only values 1 to 7 are valid here.
                ds.setValue(i, "s_xq", xts[dt.getDayOfWeek(rq) - 1]);
                FF.log(ds.getInt(i, "sjs"));
                FF.log(ds.getInt(i, "sjF"));
                // Minutes are zero-padded to two digits, so sjs 9 and sjf 5 give "9:05".
                ds.setValue(i, "s_sj", ds.getInt(i, "sjs") + ":" + FF.right("00" + ds.getInt(i, "sjf"), 2));
                String ryid = ds.getString(i, "ryid");
                // ryid holds user ids separated by '|', such as "|12|34". Blank pieces, including
                // the one before a leading bar, are skipped, and each id becomes a show name
                // prefixed with &nbsp;.
                String[] rys = ryid.split("\\|");
                String xms = "";
                for (int ai = 0; ai < rys.length; ai++) {
                    String t = rys[ai].trim();
                    if(!t.equals(""))xms += "&nbsp;" + User.UserID2ShowName(FF.String2Int(t));
                }
                ds.setValue(i, "ry", xms);
            }
            list = ds.getData();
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
