/*
 * Builds one page of the dish catalogue for the current user's unit, filtered by the category and
 * name request parameters. Each dish on the page is marked with intoday=1 when its id appears in
 * oa_foodtoday, and 0 otherwise. The rows, the page navigation HTML and the category selector are
 * left in public fields for a page to read.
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

public class FoodList
{
	/**
	 * Page size, also used for paging by FoodMyOrderList and FoodTodayList.
	 */
	public static int COUNT=5;	
	private User user;
	private HttpServletRequest request;
	public ArrayList foodList  ;
	public String categoryHTML="";
	public int PageNo  ;
	public int pageCount	 ;
	public String pageNavigateHTML;
	public int Count;
	public String category,name;
	
	public FoodList(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con=null;
		category = FF.GetStringFromRequest(req, "category", "");
		name = FF.GetStringFromRequest(req, "name", "");
		PageNo = FF.GetIntFromRequest(req, "page", 1);
		try
		{
			con=dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  oa_foodlist.*  ,  0  as intoday   from oa_foodlist     order by category asc , displayorder asc ");
			
			String where = "unit="+user.getUnit();
			if (category.equals(""))
			{
				// An empty category is normalised to the 全部 value, which the next test treats as
				// no filter. The field keeps the normalised value for the page.
				category="全部";
			}
			if (!category.equals("全部"))
			{
				where = FF.appendWhere(where , " category='"+category.replace("'", "''")+"'" , " and ");
			}
			if (name.length()>0)
			{
				where = FF.appendWhere(where , " name like '%"+name.replace("'", "''")+"%' " , " and ");
			}
			int pc = COUNT;
			ds.ignoreTopRow((PageNo-1)*pc);
			ds.setOnceRetrieveCount(pc);
			ds.retrieve(where );
			// Rounds up with integer division: 12 rows give (12-1)/5+1 = 3 pages, and 0 rows give
			// (0-1)/5+1 = 1, so PageCount is never 0.
			int PageCount = (ds.getDBRowCount()-1)/pc + 1;  
			// A page past the end is clamped to the last one and read again from that offset. For
			// example, page 4 of 12 rows becomes page 3 and skips 10 rows.
			if(PageNo>PageCount)
			{
				PageNo=PageCount;
				ds.ignoreTopRow((PageNo-1)*pc);
				ds.retrieve(where);
			}
			
			//判断是否已加入今日菜单
			DataStore_2 tds = DataStoreFactory.newDataStore(con, "select foodid from oa_foodtoday");
			tds.retrieve();
			for(int i=0;i<ds.getRowCount();i++)
			{
				// Searches the whole oa_foodtoday result for this dish id and stores 1 or 0 in the
				// intoday column added by the select.
				ds.setValue(i, "intoday", tds.find("  foodid== "+ds.getString(i, "id"),0,99999)>=0?1:0);
			}			
			pageNavigateHTML=FF.BuildPageNavigateHTML2(PageNo,pc,5, PageCount,"jumpto");
			foodList= ds.getData();	
			categoryHTML = FoodUtil.foodCategoryHTML(req, "category");			
		}catch(Exception e){}
		finally
		{
			dbf.ReleaseConnection(con);
		}		
	}
}
