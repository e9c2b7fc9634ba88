/*
 * Loads one flow category, chosen by the request's id, for an edit page. It also computes the
 * category's slash-separated path and an option list of categories that can serve as its parent.
 * When no row matches, for example id 0 for a new category, a blank row is inserted with id 0, pid
 * 0, the user's unit and an empty name, so groupInfo is still filled. GetPath climbs pid links
 * with one query per level. BuildGroupTreeHTML lists the unit's categories depth-first, leaving
 * out the category itself and therefore all of its descendants.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FlowTypeClassInfo {
    //当前用户
    private User user;
    private javax.servlet.http.HttpServletRequest request;

    //分类ID
    public int groupID;

    //分类的详细信息，进一步处理由JSP完成
    public HashMap groupInfo;

    //当前分类所隶属的目录
    public String groupPath;


    //树型列表
    public String groupTreeHTML;


    public FlowTypeClassInfo(HttpServletRequest req) {
        request = req;
        user = User.getUserFromRequest(req);
        // A request without id gives 0, which leads to the blank-row branch below and a path of
        // "/".
        groupID = FF.GetIntFromRequest(req, "id", 0);

        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();

            DataStore_2 ds = DataStoreFactory.newDataStore(con
                    , "select *  from oa_flowtype  where    id=" + String.valueOf(groupID));
            ds.retrieve();
            if (ds.getRowCount() == 0)
            {
                ds.insertRow(0);
                ds.setValue(0, "id", 0.0);
                ds.setValue(0, "pid", 0.0);
                ds.setValue(0, "unit", user.getUnit());
                ds.setValue(0, "name", "");
            }
            ArrayList ret = ds.getData();
            // Only the first row is exposed. Since id selects a single category, that row is
            // either the match or the inserted blank.
            groupInfo = (HashMap) ret.get(0);
            groupPath = GetPath(groupID, con);
            groupTreeHTML = BuildGroupTreeHTML(groupID, con, user.getUnit());

        } catch (Exception e) {
        } finally {
            dbf.ReleaseConnection(con);
        }


    }

    /**
     * Example: category 9 "Leave" has pid 3 "HR", and 3 has pid 0. GetPath(9) returns GetPath(3) +
     * "/Leave", which gives "/HR/Leave". Id 0 gives "/" and an id with no row gives "". So if
     * category 3 were missing, the result would be "/Leave".
     */
    public static String GetPath(int id, Connection con) {
        if (id == 0) {
            return "/";
        } else {
            DataStore_2 ds = DataStoreFactory.newDataStore(con
                    , "select id, pid , name  from oa_flowtype   where id=" + String.valueOf(id));
            ds.retrieve();
            if (ds.getRowCount() == 0) {
                return "";
            } else {
                if (ds.getInt(0, "pid") != 0) {
                    return GetPath(ds.getInt(0, "pid"), con) + "/" + ds.getString(0, "name");
                } else {
                    return "/" + ds.getString(0, "name");
                }
            }
        }
    }

    public static String BuildGroupTreeHTML(int exceptID, Connection con, int unit) {

        // The first option, value 0, stands for the top level, which is a parent with pid 0.
        return "<option value=\"" + "0" + "\">" + "顶级分类" + "</option>\n"
                + BuildGroupTreetHTML(0, 0, "&nbsp;", exceptID, con, unit);
    }

    public static String BuildGroupTreetHTML(int pid, int level, String preLine, int exceptID, Connection con, int unit) {
        // Excluding exceptID here means the recursion never enters that category, so its whole
        // subtree is left out of the choices.
        DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select   id, name  from oa_flowtype   where    id<>" + String.valueOf(exceptID)
                        + "   and   unit=" + unit
                        + " and   pid=" + String.valueOf(pid)
                        + " order by no  asc");
        ds.retrieve();
        StringBuffer html = new StringBuffer(1024);
        int n = ds.getRowCount();
        for (int i = 0; i < n; i++) {
            int id = ds.getInt(i, "id");
            // Non-last siblings get ├, and their children's prefix extends with │ so the vertical
            // line continues. The last sibling gets └, and its children get blank indentation.
            // Example: A with child C, then B gives "&nbsp;├&nbsp;A", "&nbsp;│&nbsp;└&nbsp;C",
            // "&nbsp;└&nbsp;B".
            String line = "├&nbsp;";
            String subLine = "│&nbsp;";
            if (i == n - 1) {
                line = "└&nbsp;";
                subLine = "&nbsp;&nbsp;";
            }
            html.append("<option value=\"").append(String.valueOf(id)).append("\">");
            html.append(preLine);
            html.append(line);
            html.append(ds.getString(i, "name"));
            html.append("</option>\n");
            html.append(
                    BuildGroupTreetHTML(id, level + 1, preLine + (subLine)
                            , exceptID, con, unit));
        }//for


        return html.toString();
    }

}
