/*
 * Loads the oa_flow row chosen by the id request parameter into Info for a page, passing its
 * template HTML through FF.SafeHTMLSource first.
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

public class FlowTemplate {   
   private User	user;
   private HttpServletRequest request;
    public  HashMap                Info;
    public  int	     ID			= 0;

    public FlowTemplate(HttpServletRequest req) {
        this.request	= req;
        this.user	=	User.getUserFromRequest(req);
        this.ID	= FF.GetIntFromRequest(req, "id", -1);
        DBF dbf		= DBF.getInstance();
        Connection con = null;
        
        try {
            con = dbf.getConnection();
            String sql = "select  *   from oa_flow  where id="+String.valueOf( this.ID);
            DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
            ds.retrieve();
            // When no flow matches, a row is inserted so that row 0 exists for the reads below.
            if(ds.getRowCount() ==0)
              ds.insertRow(0);
            String summary =ds.getString(0, "template");
            summary = FF.SafeHTMLSource(request, summary, true);
            ds.setValue(0, "template", summary);
            Info = (HashMap) ds.getSafeData().get(0);
        }
        catch (Exception e) { 
        }finally{
            dbf.ReleaseConnection(con);
        }


    }
}
