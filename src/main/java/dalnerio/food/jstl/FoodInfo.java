/*
 * Loads the dish row of oa_foodlist whose id is the request's foodid parameter and exposes it as
 * the info map, along with category-selector HTML from FoodUtil. A page reads both after
 * construction. When no row matches, an in-memory placeholder row with id 0, a preset category and
 * a fallback image is used, so info still holds a map.
 */
package dalnerio.food.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FoodInfo
{
	private User user;
	private HttpServletRequest request;
	public HashMap info ;
	public String categoryHTML="";
	
	public FoodInfo(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con=null;
		try
		{
			con=dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from oa_foodlist     ");
			// A missing foodid becomes 0, and that lookup normally finds nothing, which leads to
			// the placeholder row below.
			int id = FF.GetIntFromRequest(req, "foodid", 0);
			String where = "id="+id;
			ds.retrieve(where);
			if (ds.getRowCount()==0)
			{
				ds.insertRow(0);
				ds.setValue(0, "id", 0d);
				ds.setValue(0, "category", "荤菜");
				ds.setValue(0, "img", "image/notexists.jpg");				
			}
			// Row 0 is either the matched dish or the placeholder inserted above.
			info = (HashMap) ds.getData().get(0);
			categoryHTML = FoodUtil.foodCategoryHTML(req,"category");			
		}catch(Exception e){}
		finally
		{
			dbf.ReleaseConnection(con);
		}		
	}
}
