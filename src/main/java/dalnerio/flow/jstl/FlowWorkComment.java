/*
 * Loads one oa_mywork_process row, chosen by the request's id, into Info for a comment page. A
 * missing id becomes -1, which matches no row. The code then inserts an empty row, so Info is a
 * map instead of null.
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

public class FlowWorkComment
{
        //当前用户
    private User user;
    private javax.servlet.http.HttpServletRequest request;
    public HashMap Info;
    public int ID;

    public FlowWorkComment(HttpServletRequest req)
    {
        request = req;
        user = User.getUserFromRequest(req);
        ID = FF.GetIntFromRequest(req,"id",-1);


       DBF dbf = DBF.getInstance();
       Connection con = null;
        try
        {
            con = dbf.getConnection();
            String sql = "select  *   from oa_mywork_process  where id="+String.valueOf(ID);
            DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
            ds.retrieve();
            // With no match, insertRow(0) supplies a row so that get(0) on the next line has
            // something to return.
            if(ds.getRowCount()==0)
                ds.insertRow(0);
            Info = (HashMap)ds.getSafeData().get(0);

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
