/*
 * Builds dTree JavaScript for the group tree of the user's unit, checking a group's checkbox when
 * the subject given by the id parameter is linked to that group. The constructor loads the
 * subject's group links first, then its name and path, and then builds the tree. Everything runs
 * on one connection released in finally. The recursive builder searches SubjectGroupDS, so that
 * data store must be retrieved before the tree is built.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class Subject_Group {
    private User user = null;

    private HttpServletRequest request = null;
    public String GroupHTML = "";
    public String SubjectPath;
    public int SubjectID;
    public String SubjectName;

    /**
     * Holds the news_subject_usergroup rows for SubjectID. Each tree node is looked up in it by
     * group_id.
     */
    private DataStore_2 SubjectGroupDS;

    public Subject_Group( HttpServletRequest req ) {

        request = req;
        user = User.getUserFromRequest(req);
        SubjectID = FF.GetIntFromRequest(req, "id", 0);

        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();

            SubjectGroupDS = DataStoreFactory.newDataStore(con,
                    "select * from news_subject_usergroup where subject_id=" +
                    String.valueOf(SubjectID));
            SubjectGroupDS.retrieve();
            SubjectName =  GetSubjectName(con, SubjectID);
            SubjectPath = System_SubjectInfo.GetPath( SubjectID, con);
            GroupHTML = BuildGroupHTML(con);
        } catch (Exception ex) {

        } finally {
            dbf.ReleaseConnection(con);
        }

    }

    /**
     * Wraps the recursive output with the tree's creation, a root node and a final
     * document.write(d), so the result is a complete script body.
     */
    private String BuildGroupHTML(Connection con) {
        StringBuffer html = new StringBuffer(1024);
        html.append("d = new dTree('d','tree/');\n");
        html.append("d.add('root',-1,'根目录' );\n");
        BuildGroupHTML(html, 0, "root", con);
        html.append("document.write(d);\n");
        return html.toString();
    }

    /**
     * Works depth-first. For each group under pid, in order of no, it emits a d.add line with
     * pnode as the parent and then recurses with that group's id, so every child follows its
     * parent. The top call with pid 0 and "root" covers the top level. Only rows of the user's
     * unit with userid 0 are used.
     */
    public void BuildGroupHTML(StringBuffer html, int pid, String pnode,
                               Connection con) {
        DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select * from oa_mygroup  where  " +
                " unit=" + user.getUnit() +
                "  and  userid=0  and  " +
                "pid=" + String.valueOf(pid) +
                "  order by no");
        ds.retrieve();

        for (int i = 0; i < ds.getRowCount(); i++) {
            int id = ds.getInt(i, "id");
            String node = "item_" + String.valueOf(id);

            // find returns a negative value when no link row has this group_id, and the checkbox
            // is then left unchecked. The search spans rows 0 to 99999.
            int fr = SubjectGroupDS.find(" group_id ==" + String.valueOf(id), 0,
                                         99999);

            String checked = (fr < 0) ? "" : " checked ";
            String t = "<input  type=\"checkbox\"  id=\"depart_" + String.valueOf(id) +
                "\"   name=\"depart_" + String.valueOf(id) + "\"  " + checked +
                " >";

            html.append("d.add('" + node + "','" + pnode + "','" + t +
                        ds.getString(i, "name") +
                        "' )     ;\n");
            BuildGroupHTML(html, id, node, con);
        }

    }

    /**
     * Queries news_subject by id and returns the name column of row 0.
     */
    public String GetSubjectName(Connection con,int id){
        DataStore_2 ds = DataStoreFactory.newDataStore(con,"select name from news_subject where id="+String.valueOf(id));
        ds.retrieve();
        ds.insertRow(999);
        return ds.getString(0,"name");
    }

}
