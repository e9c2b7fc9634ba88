/*
 * Builds a dTree JavaScript string that shows flow categories as folders and flows as leaves for
 * the current user's unit. The constructor borrows a pooled connection and calls the private
 * BuildTreeHTML. That method writes the root node and then walks oa_flowtype recursively by pid.
 * The connection is released in finally. A disabled mark passes from a category down to every
 * subcategory and flow beneath it.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class FlowTypeClass2 {

    //当前用户
    private User user;
    private javax.servlet.http.HttpServletRequest request;
    private String userGroupHTML = "";
    private String iframeSrc;

    //生成dTree的树型Javascript的HTML字符串
    public String TreeHTML;
    int root = 0;

    public FlowTypeClass2(HttpServletRequest req, String url) {
        request = req;
        user = User.getUserFromRequest(req);
        iframeSrc = url;
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            // TreeHTML stays null if getting the connection or building the tree throws, because
            // the catch block is empty.
            TreeHTML = BuildTreeHTML(con);
        } catch (Exception e) {
        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    private String BuildTreeHTML(Connection con) {
        StringBuffer html = new StringBuffer(1024);
        html.append("d = new dTree('d','tree/');\n");
        html.append("d.config.useCookies =false; \n");
        // The root node is keyed 'root' with parent -1. Its link passes id=0, the same value used
        // as the pid for the first level of recursion.
        html.append("d.add('root',-1,'" + "根目录" + "','").append(iframeSrc);
        html.append("?id=").append("0").append("','','system_template' );\n");
        BuildTreeHTML(html, root, "root", con, false);
        html.append("document.write(d);\n");

        return html.toString();
    }

    /**
     * Appends every category whose pid equals pid under the node pnode, ordered by no. Before
     * moving on to the next sibling, it descends depth-first into each category's own
     * subcategories.
     */
    public void BuildTreeHTML(StringBuffer html, int pid, String pnode, Connection con, boolean parentDisabled) {
        String sql = "select * from oa_flowtype" +
                "  where  pid=" + String.valueOf(pid) + "  order by no";
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        //值必须和当前用户一致
        ds.retrieve(" unit=" + user.getUnit());
        for (int i = 0; i < ds.getRowCount(); i++) {
            int id = ds.getInt(i, "id");
            String node = "item_" + String.valueOf(id);
            String name = ds.getString(i, "name");

            // A category is disabled when its own no is 0 or below, or when any ancestor was
            // disabled. For example, a category with no=3 under a parent with no=0 is still marked
            // disabled, because parentDisabled arrives as true.
            boolean thisDisabled =
                    parentDisabled ||
                            (ds.getInt(i, "no") <= 0);
            if (thisDisabled) {
                name = "<font color=red>[禁用]</font>" + name;
            }

            html.append("d.add('").append(node).append("','").append(pnode).append("','").append(name).append("','");
            html.append(iframeSrc);
            html.append("?id=").append(String.valueOf(id));
            // Categories get closed and open folder icons. Their link opens iframeSrc with ?id=
            // set to the category id.
            html.append("','','system_template' ,'image/folderclosed.gif', 'image/folderopened.gif')     ;\n");
            BuildTreeHTML(html, id, node, con, thisDisabled);

            AddLeaf(html, id, node, con, thisDisabled);
        }
        // Flows filed directly under pid are added after its subcategories. For the first call
        // (pid 0), these are flows with typeid 0, hung from the root.
        AddLeaf(html, pid, pnode, con, parentDisabled);
    }

    /**
     * Appends one leaf for every oa_flow row whose typeid equals classid, ordered by displayorder
     * ascending. Each leaf links to flow_set.jsp with the flow id.
     */
    private void AddLeaf(StringBuffer html, int classid, String pnode, Connection con, boolean classDisabled) {
        String sql = "select  id , name , displayorder  from oa_flow" +
                "  where typeid=" + String.valueOf(classid) +
                "  order by displayorder  asc ";

        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();
        for (int i = 0; i < ds.getRowCount(); i++) {
            int id = ds.getInt(i, "id");
            String node = "flow_" + String.valueOf(id);
            String name = ds.getString(i, "name");

            // A flow is marked disabled when its displayorder is 0 or below, or when its category
            // was disabled. For example, displayorder 5 inside a disabled category still gets the
            // red prefix.
            boolean thisDisabled =
                    classDisabled ||
                            (ds.getInt(i, "displayorder") <= 0);
            if (thisDisabled) {
                name = "<font color=red>[禁用]</font>" + name;
            }

            html.append("d.add('").append(node).append("','").append(pnode).append("','").append(name).append("','flow_set.jsp?id=").append(String.valueOf(id));
            html.append("','','system_template' ,'image/bdmgr.gif' )     ;\n");
        }
    }

}
