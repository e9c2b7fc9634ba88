/*
 * Totals today's orders across all users per dish. Each dish row carries the summed quantity and
 * the summed per-order cost, each order's cost rounded to two places in SQL, grouped and ordered
 * by category and name. The grouped rows are then added up into totalCount and totalCost.
 */
package dalnerio.food.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.ToString;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FoodReportByFood
{
	private User user;
	private HttpServletRequest request;
	public ArrayList info;
	public String rq="";
	public int totalCount;
	public String totalCost;
	
	public FoodReportByFood(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con=null;

		try
		{
			con=dbf.getConnection();
			// Here rq holds the integer date that the SQL compares against the rq column.
			rq= String.valueOf(FF.Get_yyyyMMdd_Int(new java.util.Date()));
			String sql="select    sum( a.ordercount)  as ordercount  ,  sum(  round( a.ordercount* a.price ,2))  as cost ,  b.name , b.category "+
			    "  from oa_foodorder a , oa_foodlist  b "+
			    "  where a.foodid=b.id "+    
			    "  and rq="+rq +"  group by b.category , b.name  "+
			    "  order by b.category , b.name  ";
			
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			// rq is overwritten with today's date in display form, which is the form the page
			// sees.
			rq=FF.Get_yyyyMMdd_Date(new java.util.Date());
			info=ds.getData();
			totalCount=0;
			double d=0;
			// Each row is already a per-dish sum, so this loop produces the day's grand totals.
			for(int i=0;i<ds.getRowCount();i++)
			{
				totalCount +=ds.getInt(i, "ordercount");
				d +=ds.getDouble(i, "cost");
			}
			FF.log(ds.getSelectLastRetrieved());
			totalCost = ToString.double2String(d,false,2);
		}catch(Exception e){}
		finally
		{
			dbf.ReleaseConnection(con);
		}		
	}
}
