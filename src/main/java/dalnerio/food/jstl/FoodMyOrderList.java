/*
 * Shows today's menu to the current user: one page of oa_foodtoday dishes for the unit joined to
 * oa_foodlist details, with optional category filtering and the same paging as FoodList. Each
 * dish's price is replaced by the result of a named task whenever that task returns a value. A
 * second query loads the user's own orders for today, and their quantities and costs are summed
 * into orderCount and totalCost.
 */
package dalnerio.food.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.ToString;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class FoodMyOrderList
{
	private User user;
	private HttpServletRequest request;
	public ArrayList foodList  ;
	public ArrayList orderList;
	public int PageNo  ;
	public int pageCount	 ;
	public String pageNavigateHTML;
	public String category,categoryHTML="";
	public int orderCount;
	public String totalCost;
	
	public FoodMyOrderList(HttpServletRequest req)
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
			int PageCount = (ds.getDBRowCount()-1)/pc + 1;  
			if(PageNo>PageCount)
			{
				PageNo=PageCount;
				ds.ignoreTopRow((PageNo-1)*pc);
				ds.retrieve(where);
			}	
			
			//通过任务重新获取每道菜的价格
			HashMap currentUserInfo = LoadFlowFormConfig.buildUserInfo(req);
			int i;
			int delayMS=0;
			// One JSON object is reused, and put overwrites foodid on each pass, so args carries
			// only the current row's dish id.
			JSONObject js= new JSONObject();
			String taskCode = "dalnerio_system_get_foot_price";
			for(i=0;i<ds.getRowCount();i++)
			{
				js.put("foodid", ds.getInt(i, "foodid"));
				String args = js.toString();				
				Object v = LoadFlowFormConfig.runTask(taskCode, args , "", currentUserInfo, delayMS);
				// A null task result keeps the price read from oa_foodtoday.
				if(v!=null)
				{
					ds.setValue(i, "price", v);				
				}
			}
			
			pageNavigateHTML=FF.BuildPageNavigateHTML2(PageNo,pc,5, PageCount,"jumpto");
			foodList= ds.getData();	
			categoryHTML = FoodUtil.todayFoodCategoryHTML(req,con,"category");	
			// The cost column is computed per order row in SQL as price times ordercount.
			ds = DataStoreFactory.newDataStore(con,"select  b.name ,b.category, b.img ,  a.price , a.foodid , a.ordercount ,  a.price*a.ordercount  as  cost ,  a.id , a.flag , a.howtoeat   from  oa_foodorder a , oa_foodlist b where a.foodid=b.id order by b.category asc ");
			// Restricts the query to this user's orders whose rq equals today's date as a yyyyMMdd
			// integer.
			ds.retrieve("  a.userid="+user.getId()+" and rq= "+ FF.Get_yyyyMMdd_Int(new java.util.Date()));
			orderList=ds.getData();
			orderCount=0;
			double dtotalCost=0;
			// For example, orders of 2 at 12.5 and 1 at 8 give orderCount 3 and a summed cost of
			// 33.
			for(i=0;i<ds.getRowCount();i++)
			{
				orderCount +=ds.getInt(i, "ordercount");
				dtotalCost +=ds.getDouble(i, "cost");
			}
			totalCost = ToString.double2String(dtotalCost,false,2);
		}catch(Exception e){}
		finally
		{
			dbf.ReleaseConnection(con);
		}		
	}
}
