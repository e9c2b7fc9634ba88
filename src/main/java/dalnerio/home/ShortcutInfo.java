/*
 * Loads one shortcut of the current user by the id request parameter into info. When no row
 * matches, it supplies a blank row instead and sets isNew. An empty img is replaced with
 * image/utils.png.
 */
package dalnerio.home;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class ShortcutInfo {
    
    private User user;
    private HttpServletRequest request;
    public HashMap info;
    public String ID;
	public boolean isNew=false;
    
    public ShortcutInfo(HttpServletRequest req)
    {
        request=req;
        user=User.getUserFromRequest(request);
        ID=FF.GetStringFromRequest(request, "id", "");
        DBF dbf=DBF.getInstance();
        Connection con=null;
        try
        {
            con=dbf.getConnection();
            DataStore_2 ds=DataStoreFactory.newDataStore(
            		con, "select  *  from oa_shortcut   where user_id="+
            user.getId()+"  and id='"+ID.replace("'", "''")+"' ");
			ds.retrieve();
			if(ds.getRowCount()==0)
			{
				// A blank row stands in for a missing shortcut, so info is still filled and isNew
				// tells the caller it is a new entry.
				ds.insertRow(0);
				isNew=true;
			}


			String img=ds.getString(0, "img");
			if(img.equals(""))
			{
				ds.setValue(0, "img", "image/utils.png");
			}
			info=(HashMap) ds.getData().get(0);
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
