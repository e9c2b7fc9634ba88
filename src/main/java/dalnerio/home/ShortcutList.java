/*
 * Loads all shortcuts of the current user in displayorder into info. An empty img is replaced with
 * image/utils.png. info stays null if loading fails.
 */
package dalnerio.home;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class ShortcutList {
    
    private User user;
    private HttpServletRequest request;
    public ArrayList info;
    public ShortcutList(HttpServletRequest req)
    {
        request=req;
        user=User.getUserFromRequest(request);
        DBF dbf=DBF.getInstance();
        Connection con=null;
        try
        {
            con=dbf.getConnection();
            DataStore_2 ds=DataStoreFactory.newDataStore(con, "select  *  from oa_shortcut   where user_id="+user.getId()+" order by displayorder asc ");
			ds.retrieve();
			for(int i=0;i<ds.getRowCount();i++)
			{

				// The default icon is set in the store itself, so the rows returned by getData
				// already contain it.
				String img=ds.getString(i, "img");
				if(img.equals(""))
				{
					ds.setValue(i, "img", "image/utils.png");
				}
			
			}
			info=ds.getData();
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
