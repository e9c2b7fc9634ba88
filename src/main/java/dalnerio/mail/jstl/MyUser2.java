/*
 * This reads the group id from the request's "id" parameter (default 0) and resolves the group's
 * path through MyUserGroupInfo2.GetPath. It then loads the member rows joined from oa_myfriend2
 * and addressbook, ordered by display order. The results are published as RowCount and the
 * dataScript built from the store. The pooled connection is released in the finally block, and an
 * exception leaves the fields not yet set at their initial values.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MyUser2
{
    private User user;
    private HttpServletRequest request;
    public int groupID;
    public HashMap groupInfo;
    public String groupPath;
    public String userListTextFile;
    public String dataScript = "";
    public int RowCount;

    public MyUser2(HttpServletRequest req)
    {

        request = req;
        user = User.getUserFromRequest(req);

        groupID = FF.GetIntFromRequest(req, "id", 0);


        DBF dbf = DBF.getInstance();
        Connection con = null;

        try
        {

            con = dbf.getConnection();
            // The path lookup runs before the member query, so a failure here leaves dataScript
            // empty and RowCount at 0.
            groupPath = MyUserGroupInfo2.GetPath(groupID, con);

            //得到用户信息
            StringBuilder s = new StringBuilder("select ").append(" name , addressbook.tel " +
                                                                        ",oa_myfriend2.displayorder, oa_myfriend2.user_id , oa_myfriend2.id " +
                                                                        "   from  oa_myfriend2, addressbook where "
            ).append(" oa_myfriend2.user_id=  addressbook.id ").append(" and group_id= ").append(groupID
                                                                                                         ).append(" order by oa_myfriend2.displayorder" );
            DataStore_2 ds = DataStoreFactory.newDataStore(con, s.toString());
            // The store is used only for its row count and for the generated script; no row list
            // is kept.
            ds.retrieve();

            RowCount = ds.getRowCount();
            dataScript = FF.BuildDataScript(ds);

        } catch (Exception e)
        {
            return;
        } finally
        {
            dbf.ReleaseConnection(con);
        }

    }


}
