/*
 * Builds JavaScript text that draws a dTree of the forum structure for the current user's unit and
 * stores it in TreeHTML. BuildTreeHTML(con) writes the tree setup and the root node. It then lists
 * classes under pid 0, hangs each class's forums under it through AddLeaf, adds leaves directly
 * under the root, and closes with document.write. If anything throws, TreeHTML stays null.
 */
package dalnerio.news.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class ForumConfig
{

    private User user;
    private HttpServletRequest request;
    public String TreeHTML;

    public ForumConfig(HttpServletRequest request)
    {
        this.request = request;
        this.user = User.getUserFromRequest(request);


        DBF dbf = DBF.getInstance();
        Connection con = null;
        try
        {
            con = dbf.getConnection();
            this.TreeHTML = BuildTreeHTML(con);
        }
        catch (Exception ex)
        {
            return;
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
    }

    private String BuildTreeHTML(Connection con)
    {
        StringBuffer html = new StringBuffer(1024);
        html.append("var forumConfigTree = new dTree('forumConfigTree','tree/');\n");
        html.append("var d=forumConfigTree  ;\n");
        html.append("d.add('root',-1,'论坛结构','system_forum_addclass.jsp','','system_template' );\n");
        // The root field is 0 because field initializers run before the constructor body, so the
        // top level is read from rows with pid 0.
        BuildTreeHTML(html, this.root, "root", con);
        html.append("document.write(d);\n");

        return html.toString();
    }

    int root = 0;

    /**
     * This does not recurse: each class row becomes an item_<id> node under pnode and receives its
     * own leaves. The final AddLeaf attaches to pnode itself any forums whose pid equals pid.
     */
    public void BuildTreeHTML(StringBuffer html, int pid, String pnode, Connection con)
    {
        String sql = "select * " +
                "from oa_forum   where  unit=" + user.getUnit() + "  and   pid=" +
                String.valueOf(pid ) + "  order by no" ;
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();
        for (int i = 0; i < ds.getRowCount(); i++)
        {
            int id = ds.getInt(i, "id");
            String node = "item_" + String.valueOf(id);
            String iframeSrc = "system_forum_class.jsp";
            String name = ds.getString(i, "name");
            // A negative no marks a disabled entry; it is still listed, with a red disabled label
            // appended to its name.
            if(ds.getInt(i, "no")<0)
            {
                name += "&nbsp;<font color=red>禁用</font>";
            }
            // Each class node opens system_forum_class.jsp with its id and uses the closed and
            // open folder icons.
            html.append("d.add('" + node + "','" + pnode + "','" + name + "','" +
                        iframeSrc + "?id=" + String.valueOf(id) +
                        "','','system_template' ,'image/folderclosed.gif', 'image/folderopened.gif')     ;\n");
            AddLeaf(html, id, node, con);
        }
        AddLeaf(html, pid, pnode, con);
    }

    /**
     * Lists the forums whose pid equals classid, joined to news_subject for their display name, so
     * a forum without a matching subject row is not shown. The query filters on pid alone. For
     * example, forum 12 under class 5 becomes node code_12 under item_5 and links to
     * system_forum_item.jsp?id=12&pid=5.
     */
    private void AddLeaf(StringBuffer html, int classid, String pnode, Connection con)
    {
        String sql = "select   a.id  , b.name, a.no  " +
                "from oa_forum  a ,  news_subject b  " +
                " where  a.pid=" + classid + "   and a.subject_id= b.id  order by a.no  asc ";
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();
        for (int i = 0; i < ds.getRowCount(); i++)
        {

            int id = ds.getInt(i, "id");
            String node = "code_" + String.valueOf(id);
            String name = ds.getString(i, "name");
            if(ds.getInt(i, "no")<0)
            {
                name += "&nbsp;<font color=red>禁用</font>";
            }
            html.append("d.add('" + node + "','" + pnode + "','" + name + "'," +
                        "'system_forum_item.jsp?id=" + String.valueOf(id) +
                        "&pid="+classid+"','','system_template' ,'image/bdmgr.gif' )     ;\n");
        }
    }


}
