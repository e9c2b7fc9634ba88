/*
 * Loads the current user's unit's flow categories, ordered by displayorder, as a list of row data
 * for a page. topicList stays null if getting the connection or running the query throws.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class FlowTypeList
{
        //当前用户
    private User user;
    private javax.servlet.http.HttpServletRequest request;
    public ArrayList topicList;
    public FlowTypeList(HttpServletRequest req)
    {
        request = req;
        user = User.getUserFromRequest(req);

       DBF dbf = DBF.getInstance();
       Connection con = null;
        try
        {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  *  from oa_flowtype     order by displayorder");
            // The unit condition is passed to retrieve rather than written into the SQL text, so
            // the statement itself selects every category.
            ds.retrieve("unit="+user.getUnit());
            topicList = ds.getData();
        }
        catch(Exception e)
        {
        }
        finally
        {
           dbf.ReleaseConnection(con);
        }

    }
}
