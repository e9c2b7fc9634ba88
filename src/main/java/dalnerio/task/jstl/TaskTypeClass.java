/*
 * Builds a JavaScript snippet that fills a client-side dTree with the task-type categories of the
 * current user's unit, each node linking to the page given as url with the category id. The
 * constructor reads the user from the request, borrows a pooled connection and calls the private
 * BuildTreeHTML. That method writes the root node and then hands off to the public recursive
 * overload, which queries one pid level at a time. The finished script is stored in TreeHTML, and
 * the connection is released in finally.
 */
package dalnerio.task.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class TaskTypeClass
{
    private User user ;
    private HttpServletRequest request;
    private String userGroupHTML = "";
    private String iframeSrc;
    public String TreeHTML;
    /**
     * Starting pid for the recursion, so categories stored with pid 0 become children of the
     * 'root' node.
     */
    int root=0;
    public TaskTypeClass(HttpServletRequest req,String url)
    {
        request = req;
        user = User.getUserFromRequest(req);
        iframeSrc = url;
        DBF dbf = DBF.getInstance() ;
        Connection con = null;
        try
        {
            con =  dbf.getConnection();
            // If getting the connection or any query throws, the exception is swallowed, TreeHTML
            // stays null and finally still releases the connection.
            TreeHTML=BuildTreeHTML(con);
        }
        catch (Exception e)
        {
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
    }


    private String BuildTreeHTML(Connection con)
    {
        StringBuffer html = new StringBuffer(1024);
        html.append("d = new dTree('d','tree/');\n");
        // The root node has parent -1 and links to the target page with id=0.
        html.append("d.add('root',-1,'根目录','" + iframeSrc +  "?id=0','','system_template' );\n");
        BuildTreeHTML(html, root, "root",con);
        // The script writes the tree only after every d.add call, so every category is present
        // before it renders.
        html.append("document.write(d);\n");
        return (html.toString());
    }

    public  void BuildTreeHTML(StringBuffer html, int pid, String pnode,Connection con)
    {
        String sql="select * from oa_tasktype   where  pid=" + String.valueOf(pid) + "  order by no";
        DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
        // The query is also limited to the user's unit, so other units' categories never appear.
        ds.retrieve(" unit=" + user.getUnit());
        for(int i=0;i<ds.getRowCount();i++)
        {
            int id=ds.getInt(i,"id");
            // The node key is the row id with a prefix, e.g. id 7 gives "item_7", which the
            // recursive call below uses as the parent key.
            String node="item_"+String.valueOf(id);
            html.append("d.add('" + node + "','"	+ pnode + "','"	+ ds.getString(i,"name") + "','" + iframeSrc + "?id="+ String.valueOf(id)+ "','','system_template' )     ;\n");
            // Depth-first, so each category's subtree is written right after it; this expects pid
            // links to form a tree with no cycles.
            BuildTreeHTML(html, id, node,con);
        }
    }
}
