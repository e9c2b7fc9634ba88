/*
 * This builds a JavaScript snippet that creates a dTree named d, adds a root node, adds each of
 * the current user's oa_mygroup rows as nested nodes, and writes the tree into the page. The
 * constructor gets a connection, builds the script once and keeps it for getUserGroupHTML. Each
 * node links to iframeSrc with its group id, and the two-argument constructor can change that
 * target.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class MyUserGroup
{
    private User user;
    private HttpServletRequest request;
    private String userGroupHTML = "";
    private String iframeSrc = "mylinkmangroup_edit.jsp";



    public MyUserGroup(HttpServletRequest req)
    {
        Init(req, "");
    }

    public MyUserGroup(HttpServletRequest req, String url)
    {
        Init(req, url);
    }

    private void Init(HttpServletRequest req, String url)
    {
        // An empty url keeps the default target page; url must not be null, because equals is
        // called on it.
        if (!url.equals(""))
            iframeSrc = url;


        request = req;
        user = User.getUserFromRequest(req);


        DBF dbf = DBF.getInstance();
        Connection con = null;

        try
        {
            con = dbf.getConnection();

            BuildUserGroupHTML(con);

        } catch (Exception e)
        {
            return;
        } finally
        {
            dbf.ReleaseConnection(con);
        }

    }

    private void BuildUserGroupHTML(Connection con)
    {
        StringBuffer html = new StringBuffer(1024);

        html.append("d = new dTree('d','tree/');\n");
        // The root links with id=0, which is also the pid that the first query below uses for
        // top-level groups.
        html.append("d.add('root',-1,'根目录','" + iframeSrc + "?id=0','','myusergroup' );\n");

        BuildUserGroupHTML(html, 0, "root", con);

        html.append("document.write(d);\n");

        this.userGroupHTML = html.toString();

    }

    /**
     * Depth-first, with one query per node: each group's line is appended before its children's
     * lines. For group 5 under the root, the line adds 'item_5' with parent 'root' and link
     * iframeSrc?id=5, then the method recurses with pid 5. A group with no child rows ends that
     * branch.
     */
    public void BuildUserGroupHTML(StringBuffer html, int pid, String pnode, Connection con)
    {
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_mygroup " +
                                                                    " where userid=" + user.getId() + " " +
                                                                    " and  pid=" + pid + " " +
                                                                    " order by no");
        ds.retrieve();

        for (int i = 0; i < ds.getRowCount(); i++)
        {
            int id = ds.getInt(i, "id");
            String node = "item_" + id;

            html.append("d.add('" + node + "','" + pnode + "','" + ds.getString(i, "name") + "','"
                           + iframeSrc + "?id=" + id + "','','myusergroup' )     ;\n");

            BuildUserGroupHTML(html, id, node, con);
        }
    }

    /**
     * This is empty when the connection or a query failed during construction.
     */
    public String getUserGroupHTML()
    {
        return this.userGroupHTML;
    }

}
