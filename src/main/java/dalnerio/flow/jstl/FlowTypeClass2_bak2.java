/*
 * Builds a MzTreeView JavaScript string of the current unit's flow categories and all flows, using
 * flat passes instead of recursion. Before reading, the constructor sets every null viewpublic in
 * oa_flow to 0 on the same connection. Categories are loaded once. A map from id to row index lets
 * each category climb its pid chain and take no=-1 when any ancestor is negative. The map is then
 * refilled with id to no so that each flow can check its category. Node keys join the parent id
 * and the node's own id with an underscore.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FlowTypeClass2_bak2 {

    //当前用户
    private User user;
    private javax.servlet.http.HttpServletRequest request;
    private String userGroupHTML = "";
    private String iframeSrc;

    //生成dTree的树型Javascript的HTML字符串
    public String TreeHTML;
    int root = 0;

    public FlowTypeClass2_bak2(HttpServletRequest req, String url) {
        request = req;
        user = User.getUserFromRequest(req);
        iframeSrc = url;
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            // This update runs before any tree rows are read, so the flow query below already sees
            // 0 instead of null in viewpublic.
            FF.SafeExecute(con, "update oa_flow set viewpublic =0 where viewpublic is null ");
            TreeHTML = BuildTreeHTML(con);
        } catch (Exception e) {
        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    private String BuildTreeHTML(Connection con) {
        StringBuffer html = new StringBuffer(1024);
        html.append("var tree = new MzTreeView('tree');\n");
        html.append("tree.icons['group']  = 'folder.gif';\n");
        html.append(" tree.setIconPath('fasttree/'); \n");
        // The root's own id is 0, so top-level categories (pid 0) get keys starting with "0_" and
        // sit under it.
        html.append("tree.nodes['root_0'] = 'text:" + "根目录" + ";").append("method:gotourl_node(0)  ';\n");

        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_flowtype  order by no ");
        ds.retrieve(" unit= " + user.getUnit());  //值必须和当前用户一致

        //排除 没有启用的下级目录
        HashMap map = new HashMap();
        for (int i = 0; i < ds.getRowCount(); i++) {
            map.put(ds.getString(i, "id"), new Integer(i));
        }
        for (int i = 0; i < ds.getRowCount(); i++) {
            // Only enabled rows are checked. Example: category 7 (no 2) under 4 (no -1) under 1
            // (no 3). The climb reaches 4, sees -1 and sets 7's no to -1. It then reaches 1 and
            // changes nothing, and stops at pid 0.
            if (ds.getInt(i, "no") >= 0) {
                int pid = ds.getInt(i, "pid");
                while (pid != 0) {
                    int r = ((Integer) map.get(String.valueOf(pid))).intValue();
                    int no = ds.getInt(r, "no");
                    if (no < 0) {
                        ds.setValue(i, "no", -1.0);
                    }
                    pid = ds.getInt(r, "pid");
                }
            }
        }

        for (int i = 0; i < ds.getRowCount(); i++) {
            // The map now holds each id's no, parsed from its string form by the Integer
            // constructor. Rows disabled by the climb above are stored as -1.
            map.put(ds.getString(i, "id"), new Integer(ds.getString(i, "no")));
        }
        //生成结构树
        for (int i = 0; i < ds.getRowCount(); i++) {
            int id = ds.getInt(i, "id");
            int pid = ds.getInt(i, "pid");
            int no = ds.getInt(i, "no");

            String node = String.valueOf(id);
            String pnode = String.valueOf(pid);
            html.append("tree.nodes['").append(pnode).append("_").append(node).append("'] = 'text:");
            // Here only a negative no counts as disabled, so a category with no 0 is shown without
            // the red mark.
            html.append((no < 0) ? "<font color=red>[禁用]</font>" : "");
            html.append(ds.getString(i, "name"));
            html.append("; icon:group;").append("method:gotourl_node(").append(id).append(") ' \n");
        }
        //取出各分类下的文件
        String sql = "select  id , name , displayorder ,typeid  ,zf  from oa_flow    order by displayorder  asc ";
        ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();

        for (int i = 0; i < ds.getRowCount(); i++) {
            int id = ds.getInt(i, "id");

            String node = "flow" + String.valueOf(id);
            String name = ds.getString(i, "name");
            String pnode = ds.getString(i, "typeid");

            int displayorder = ds.getInt(i, "displayorder");
            // Example: a flow with displayorder 5 whose category maps to -1, or is absent and so
            // defaults to -1, is still marked disabled.
            if (displayorder < 0 ||

                    //所属分类未启用或不存在时，本节点也视为禁用
                    (FF.getIntFromMap(map, ds.getString(i, "typeid"), -1) < 0))

            {
                name = "<font color=red>[禁用]</font>" + name;
            }
            // This prefix is applied after the disabled one, so a flow that is both shows as
            // "[作废][禁用]name".
            if (ds.getInt(i, "zf") == 1) {//作废

                name = "<font color=blue>[作废]</font>" + name;
            }

            html.append("tree.nodes['").append(pnode).append("_").append(node).append("'] = 'text:").append(name).append("; icon:leaf; method:gotourl(").append(id).append("); ' \n");
        }

        html.append("  document.write(tree.toString());\n");
        return html.toString();
    }

}
