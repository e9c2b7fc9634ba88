/*
 * Reports total quantity and cost per user for orders whose rq lies between rq1 and rq2. Each
 * user's department name is filled into bmmc from a separate group-membership query. The rows are
 * added up into totalCount and totalCost.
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
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;

public class FoodReportByUser
{
	private User user;
	private HttpServletRequest request;
	public ArrayList info;
	public String rq="";
	public int totalCount;
	public String totalCost;
	public String rq1;
	public String rq2;
	
	public FoodReportByUser(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con=null;

		try
		{
			con=dbf.getConnection();
			DateTool  dt = new DateTool();
			String now = dt.date2yyyymmdd(new java.util.Date() );
			// rq2 defaults to today and rq1 defaults to rq2, so a request without either parameter
			// reports a single day.
			rq2 = FF.GetStringFromRequest(req, "rq2", now);
			rq1 = FF.GetStringFromRequest(req, "rq1", rq2);		
			// rq is only a display label: one date, or both dates joined by a separator when the
			// range spans several days.
			if(rq1.equals(rq2))
			{
				rq = rq1;
			}
			else
			{
				rq = rq1+"到"+rq2;
			}						
			// Dots and then every other non-digit are stripped, so the date strings reduce to
			// digits that compare with the integer rq column.
			String i_rq1 = FF.replaceAll(rq1,"\\.","").replaceAll("[^0-9]", "");
			String i_rq2 = FF.replaceAll(rq2,"\\.","").replaceAll("[^0-9]", "");
			//加载订餐用户所在部门
			String sql1="select a.userid , b.name   from  oa_group_user  a , oa_mygroup b "+
							" where   a.groupid=b.id " +
							" and a.groupid>0 " +
							"and a.directly=1 " +
							"and a.userid in ( "+
							"select userid from oa_foodorder  "+
							" where rq between "+i_rq1+" and "+i_rq2 +"  )";
			// Only direct memberships in a positive group are loaded, and only for users who have
			// orders in the range.
			DataStore_2 ds1 =  DataStoreFactory.newDataStore(con,sql1);
			ds1.retrieve();	
			// bmmc starts as an empty placeholder. It stays empty for a user with no matching
			// group row.
			String sql="select    sum( a.ordercount)  as ordercount  ,  sum(  round( a.ordercount* a.price ,2))   as cost ,  b.showname  , b.mobile , b.officetel   , ''  as bmmc , a.userid   from oa_foodorder a , news_user b "+
			    "  where a.userid=b.id "+
			   "  and rq between "+i_rq1+" and "+i_rq2 +" " +
			    "  group by a.userid,  b.showname , b.mobile, b.officetel  "+
			    " order by b.showname asc ";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();		
			totalCount=0;
			double d=0;
			for(int i=0;i<ds.getRowCount();i++)
			{
				totalCount +=ds.getInt(i, "ordercount");
				d +=ds.getDouble(i, "cost");
				int userid = ds.getInt(i, "userid");
				// The search covers every row of ds1. A non-negative result is the index of a
				// group row for this user.
				int fr = ds1.find(" userid=="+userid, 0,ds1.getRowCount());
				if(fr>=0)
				{
					ds.setValue(i, "bmmc", ds1.getString(fr, "name"));
				}				
			}		
			totalCost = ToString.double2String(d,false,2);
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
