/*
 * This loads one of the current user's oa_mygroup2 rows by the request's "id" parameter (default
 * 0), using a blank row with id 0 when none matches. It then computes the group's slash path and
 * an HTML option list that draws all of the user's groups as an indented tree. The option list
 * leaves out the group being edited, and with it that group's whole subtree, because recursion
 * only goes down through rows the query returns. The static GetPath is also called by MyUser2. The
 * pooled connection is released in the finally block.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MyUserGroupInfo2
{
    private User user;
    private HttpServletRequest request;
    public int groupID;
    public HashMap groupInfo;
    public String groupPath;
    public String groupTreeHTML;

    public MyUserGroupInfo2(HttpServletRequest req)
    {
        request = req;
        user = User.getUserFromRequest(req);

        groupID = FF.GetIntFromRequest(req, "id", 0);

        DBF dbf = DBF.getInstance();
        Connection con = null;

        try
        {
            con = dbf.getConnection();

            //得到通讯组的基本信息
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select *  from oa_mygroup2  where userid=" + user.getId() + "  and  id=" + groupID);

            ds.retrieve();
            // With no match, which includes id 0, a placeholder row gets id and pid 0, the current
            // user as owner and an empty name, so ret.get(0) below always finds a row.
            if (ds.getRowCount() == 0)
            {
                ds.insertRow(0);
                ds.setValue(0, "id", 0.0);
                ds.setValue(0, "pid", 0.0);
                ds.setValue(0, "userid", user.getId());
                ds.setValue(0, "name", "");
            }


            ArrayList ret = ds.getData();
            this.groupInfo = (HashMap) ret.get(0);
            groupPath = GetPath(groupID, con);

            groupTreeHTML = BuildGroupTreeHTML(groupID, con);

        } catch (Exception e)
        {
            return;
        } finally
        {
            dbf.ReleaseConnection(con);
        }

    }

    /***
     * 取指定Group的路径, /名称1/名称2/.../当前名称
     */
    public static String GetPath(int id, Connection con)
    {
        // Id 0 is the top level and returns "/"; an id with no row returns "". The method follows
        // pid links upward: if group 9 "Y" has pid 4 and group 4 "X" has pid 0, the result is
        // "/X/Y".
        if (id == 0)
            return "/";

        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id, pid , name  from oa_mygroup2 where id=" + id);
        ds.retrieve();
        if (ds.getRowCount() == 0)
            return "";
        if (ds.getInt(0, "pid") != 0)
            return GetPath(ds.getInt(0, "pid"), con) + "/" + ds.getString(0, "name");
        else
            return "/" + ds.getString(0, "name");
    }

    public String BuildGroupTreeHTML(int exceptID, Connection con)
    {
        // The fixed option with value 0 stands for the top level and comes before the generated
        // rows.
        return "<option value=\"0\">顶级用户组</option>\n" + BuildGroupTreetHTML(0, 0, "&nbsp;", exceptID, con);
    }

    private String BuildGroupTreetHTML(int pid, int level, String preLine, int exceptID, Connection con)
    {
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select   id, name  from oa_mygroup2  where  userid=" + user.getId() + "  and  id<>" + exceptID + "   and pid=" + pid + " order by no  asc");
        ds.retrieve();
        StringBuffer html = new StringBuffer(1024);
        String line, subLine;

        int n = ds.getRowCount();
        for (int i = 0; i < n; i++)
        {
            int id = ds.getInt(i, "id");

            line = "├&nbsp;";
            subLine = "│&nbsp;";
            // The last sibling gets the closing corner and blank padding instead of a vertical
            // bar, so its descendants show no continuing branch. For top-level groups X then Y,
            // Y's line is prefixed "&nbsp;└&nbsp;" and Y's children get the preLine
            // "&nbsp;&nbsp;&nbsp;".
            if (i == n - 1)
            {
                line = "└&nbsp;";
                subLine = "&nbsp;&nbsp;";
            }
            html.append("<option value=\"" + id + "\">" + preLine + line + ds.getString(i, "name") + "</option>\n");
            html.append(BuildGroupTreetHTML(id, level + 1, preLine + subLine, exceptID, con));
        }

        return html.toString();
    }
}
