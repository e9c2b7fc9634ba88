/*
 * Loads the oa_forum row whose id comes from the request's id parameter into Info, as a
 * column-name map. Any failure, including no matching row, leaves Info null, and finally releases
 * the connection.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class ForumClassInfo
{

    private User user;
    private HttpServletRequest request;

    public int ID;
    public HashMap Info;

    public ForumClassInfo(HttpServletRequest request)
    {
        this.request = request;
        this.user = User.getUserFromRequest(request);
        // Falls back to 0 when the parameter is missing.
        this.ID = FF.GetIntFromRequest(request, "id", 0);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try
        {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * " +
                " from oa_forum  where    id=" + this.ID);
            ds.retrieve();
            ArrayList ret = ds.getData();
            // On an empty result get(0) throws, and the catch leaves Info null.
            this.Info = (HashMap) ret.get(0);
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


}
