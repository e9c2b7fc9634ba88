/*
 * Lists individual orders with rq between rq1 and rq2, joined to the ordering user and the dish,
 * each with its cost rounded in SQL. Users whose name appears in the DCManagerUserNameList setting
 * see everyone's orders, and everyone else sees only their own. Quantity and amount are summed
 * into sum_sl and sum_je, and each row gets a dotted display date in s_rq.
 */
package dalnerio.food.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class FoodReportDetail
{
	private User user;
	private HttpServletRequest request;
	public ArrayList info;
	public String rq1="",rq2="",rq="";
	public int sum_sl=0;	
	public double sum_je=0;	
	public FoodReportDetail(HttpServletRequest req)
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
			rq2 = FF.GetStringFromRequest(req, "rq2", now);
			// Unlike FoodReportByUser, rq1 defaults to today on its own and not to rq2.
			rq1 = FF.GetStringFromRequest(req, "rq1", now);		
			if(rq1.equals(rq2))
			{
				rq = rq1;
			}
			else
			{
				rq = rq1+"到"+rq2;
			}						
			String i_rq1 = FF.replaceAll(rq1,"\\.","").replaceAll("[^0-9]", "");
			String i_rq2 = FF.replaceAll(rq2,"\\.","").replaceAll("[^0-9]", "");
			String sql="select    '' as s_rq,  a.rq , a.ordercount , a.price ,  a.howtoeat , round( a.ordercount* a.price ,2) as cost ,  b.showname , b.mobile , b.officetel,  c.name , c.category "+
			    "  from oa_foodorder a , news_user b , oa_foodlist c "+
			    "  where a.userid=b.id and a.foodid=c.id "+
			   "  and rq >="+i_rq1 +" and rq<="+i_rq2+" "+
			    " order by b.showname , a.rq , c.category , c.name ";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			int n=0;
			// Padding with spaces makes indexOf match only a whole entry of a space-separated
			// list, so a name that is merely part of a longer listed name does not count.
			String username = " "+user.getName()+" ";
			if(System_BaseInfo.getInstance(req).DCManagerUserNameList.indexOf(username)<0)
			{
				// retrieve returns the row count, which bounds the loop below.
				n = ds.retrieve(" a.userid="+user.getId());
			}	
			else
			{
				n = ds.retrieve();
			}
			for(int i=0;i<n;i++)
			{
				// This local rq shadows the rq field inside the loop.
				String rq = ds.getString(i, "rq");
				sum_sl+=ds.getInt(i, "ordercount");
				sum_je +=ds.getDouble(i, "cost");
				// Expects at least eight digits, for example 12345678 becomes 1234.56.78.
				ds.setValue(i, "s_rq", rq.substring(0,4)+"."+rq.substring(4,6)+"."+rq.substring(6,8));
			}
			FF.log(ds.getSelectLastRetrieved());
			// The rq field, set to the range label above, is overwritten with today's date in
			// display form.
			rq = FF.Get_yyyyMMdd_Date(new java.util.Date());
			info=ds.getData();
		}catch(Exception e){}
		finally
		{
			dbf.ReleaseConnection(con);
		}		
	}
}
