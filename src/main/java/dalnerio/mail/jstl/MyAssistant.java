/*
 * Loads the assistants assigned to the current user: oa_myassistant is joined to news_user, and
 * the row count and a data script from FF.BuildDataScript go into public fields. On any failure
 * the constructor returns quietly, leaving the defaults.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/**
 * 说明：个人助理
 */

public class MyAssistant {
    private User user;
    private HttpServletRequest request;
    public int taskID;
    public String taskName;
    public String dataScript = "";
    public int RowCount;

    public MyAssistant(HttpServletRequest req) {
        request = req;
        user = User.getUserFromRequest(req);
        taskID = FF.GetIntFromRequest(req, "id", 0);

        DBF dbf = DBF.getInstance();
        Connection con = null;

        try {
            con = dbf.getConnection();
            // Each row is the assistant's news_user name, showname and id, matched through
            // a.assistant_id.
            DataStore_2 ds = DataStoreFactory.newDataStore(con, " select   b.name , b.showname ,b.id  from  oa_myassistant  a, news_user  b "+
               "   where  a.assistant_id=  b.id  and a.user_id= " +user.getId());
            ds.retrieve();
            this.RowCount = ds.getRowCount();
            dataScript = FF.BuildDataScript(ds);

        } catch (Exception e) {
            return ;
        } finally {
            dbf.ReleaseConnection(con);
        }
    }
}
