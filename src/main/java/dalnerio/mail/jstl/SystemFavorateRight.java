/*
 * Builds dTree JavaScript for the group tree of the user's unit, checking a group's checkbox when
 * the favorite class given by the id parameter is linked to it in oa_favorate_usergroup. The
 * constructor loads those links, then the class name and path, and then the tree, on one
 * connection released in finally. FavorateGroupDS must be retrieved before the recursive builder
 * runs, because every node is searched in it.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class SystemFavorateRight {
    private User user = null;

    private HttpServletRequest request = null;
    public String GroupHTML = "";
    public String FavoratePath;
    public int FavorateID;
    public String FavorateName;

    /**
     * Holds the oa_favorate_usergroup rows for FavorateID. Each tree node is looked up in it by
     * group_id.
     */
    private DataStore_2 FavorateGroupDS;

    public SystemFavorateRight( HttpServletRequest req ) {

        request = req;
        user = User.getUserFromRequest(req);
        FavorateID = FF.GetIntFromRequest(req, "id", 0);

        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();

            FavorateGroupDS = DataStoreFactory.newDataStore(con,
                    "select * from oa_favorate_usergroup  where favorateclass_id=" +
                    String.valueOf(FavorateID));
            FavorateGroupDS.retrieve();
            FavorateName =  GetFavorateName(con, FavorateID);
            FavoratePath = SystemFavoriteClassInfo.GetPath( FavorateID, con);
            GroupHTML = BuildGroupHTML(con);

        } catch (Exception ex) {

        } finally {
            dbf.ReleaseConnection(con);
        }

    }

    private String BuildGroupHTML(Connection con) {
        StringBuffer html = new StringBuffer(1024);
        // The tree object is named favorateright, and d is made an alias for it so the d.add lines
        // and document.write(d) refer to the same tree.
        html.append("var favorateright = new dTree('favorateright','tree/');\n");
        html.append(" var d=favorateright ;\n");

        // Besides its label, the root node carries two image links that call d.openAll and
        // d.closeAll to expand or collapse the whole tree.
        html.append("d.add('root',-1,'根目录 &nbsp;&nbsp;&nbsp;&nbsp;<A href=\"javascript: d.openAll();\"><img border=0 src=\"image/expand.gif\"  align=\"absmiddle\"   title=\"全部展开\"></A><A href=\"javascript: d.closeAll();\"><img border=0 src=\"image/collpesc.gif\" align=\"absmiddle\" title=\"全部收拢\"></a> ' );\n");
        BuildGroupHTML(html, 0, "root", con,user.getUnit());
        html.append("document.write(d);\n");
        return html.toString();
    }

    /**
     * Works depth-first. For each group under pid, in order of no, it emits a d.add line with
     * pnode as the parent and then recurses, so every child follows its parent. The unit is passed
     * down unchanged, so every level uses the unit read from the user once at the top.
     */
    public void BuildGroupHTML(StringBuffer html, int pid, String pnode,
                               Connection con, int unit) {
        DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select * from oa_mygroup  where " +
                "unit=" + unit +
                " and userid=0  and  " +
                "pid=" + String.valueOf(pid) +
                "  order by no");
        ds.retrieve();

        for (int i = 0; i < ds.getRowCount(); i++) {
            int id = ds.getInt(i, "id");
            String node = "item_" + String.valueOf(id);

            // A negative result means no link row has this group_id, so the box stays unchecked.
            // The search spans rows 0 to 99999.
            int fr = FavorateGroupDS.find(" group_id ==" + String.valueOf(id), 0,
                                         99999);

            String checked = (fr < 0) ? "" : " checked ";
            String t = "<input  type=\"checkbox\"  id=\"depart_" + String.valueOf(id) +
                "\"   name=\"depart_" + String.valueOf(id) + "\"  " + checked +
                " >";

            html.append("d.add('" + node + "','" + pnode + "','" + t +
                        ds.getString(i, "name") +
                        "' )     ;\n");
            BuildGroupHTML(html, id, node, con,unit);
        }

    }


    /**
     * Queries oa_favorite_sys_class by id and returns the name column of row 0.
     */
    public String GetFavorateName(Connection con,int id){
        DataStore_2 ds = DataStoreFactory.newDataStore(con,"select name from oa_favorite_sys_class  where id="+String.valueOf(id));
        ds.retrieve();
        ds.insertRow(999);
        return ds.getString(0,"name");
    }

}
