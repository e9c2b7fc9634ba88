/*
 * Shows one page of today's menu for the user's unit: oa_foodtoday entries joined to their
 * oa_foodlist details, ordered by display order and optionally filtered by category. Paging uses
 * the FoodList page size and clamps an out-of-range page to the last one. The category selector is
 * built by FoodUtil from today's menu and not from the full catalogue.
 */
package dalnerio.food.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FoodTodayList
{
	private User user;
	private HttpServletRequest request;
	public ArrayList foodList  ;
	public int PageNo  ;
	public int pageCount	 ;
	public String pageNavigateHTML;
	public String category,categoryHTML="";
	
	public FoodTodayList(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con=null;
		category = FF.GetStringFromRequest(req, "category", "");
		PageNo = FF.GetIntFromRequest(req, "page", 1);
		try
		{
			con=dbf.getConnection();
			String sql = "select  b.name ,b.category, b.img , b.material, b.feature,a.price , a.foodid , a.id  from  oa_foodtoday a , oa_foodlist b where a.foodid=b.id order by a.displayorder asc ";
			DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
			
			String where = "a.unit="+user.getUnit();
			if (category.equals(""))
			{
				// An empty value becomes 全部, which means no category filter and is kept for the
				// page.
				category="全部";
			}
			if (!category.equals("全部"))
			{
				where = FF.appendWhere(where , " b.category='"+category.replace("'", "''")+"'" , " and ");
			}		
			int pc = FoodList.COUNT;
			ds.ignoreTopRow((PageNo-1)*pc);
			ds.setOnceRetrieveCount(pc);
			ds.retrieve(where );
			// Pages are rounded up, and an empty result still counts as one page.
			int PageCount = (ds.getDBRowCount()-1)/pc + 1;  
			if(PageNo>PageCount)
			{
				// Re-reads the last page when the requested page lies beyond the end.
				PageNo=PageCount;
				ds.ignoreTopRow((PageNo-1)*pc);
				ds.retrieve(where);
			}		
			pageNavigateHTML=FF.BuildPageNavigateHTML2(PageNo,pc,5, PageCount,"jumpto");
			foodList= ds.getData();	
			categoryHTML = FoodUtil.todayFoodCategoryHTML(req,con,"category");			
		}catch(Exception e){}
		finally
		{
			dbf.ReleaseConnection(con);
		}		
	}
}
