/*
 * Lists the signed-in user's top-level scheduled runs for one day and works out the day before and
 * after for paging. Year, month and day come from the request, defaulting to today's date parts.
 * The static SQL builder is also called by ScheduleListWeek and ScheduleOne.
 */
package dalnerio.mobile;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class ScheduleListDay
{

	public int Year;
	public int Month;
	public int Day;
	public ArrayList list;

	public Date leftDay;
	public Date rightDay;

	public ScheduleListDay(HttpServletRequest request)
	{
		User user = User.getUserFromRequest(request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();

			DateTool dt = new DateTool();
			Date today = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(today);

			Year = FF.GetIntFromRequest(request, "year", cal.get(Calendar.YEAR));
			// Calendar months are zero-based, so one is added to get 1 to 12; for example, March
			// gives 2 + 1 = 3.
			Month = FF.GetIntFromRequest(request, "month", (int) (cal.get(Calendar.MONTH)) + 1);
			Day = FF.GetIntFromRequest(request, "day", cal.get(Calendar.DAY_OF_MONTH));

			dt.getDayOfMonth(today);
			Date rq = dt.createDate(Year + "", Month + "", Day + "");

			// The day before and after the requested date, used for the previous-day and next-day
			// links.
			leftDay = dt.nextDate(rq, -1);
			rightDay = dt.nextDate(rq, 1);

			DataStore_2 ds = DataStoreFactory.newDataStore(con, buildOneDayScheduleListSQL(con, user.getId(), rq, "*"));
			ds.retrieve();
			// If anything above throws, the catch leaves list null.
			list = ds.getData();
		}
		catch (Exception e)
		{
		}
		finally
		{
			dbf.ReleaseConnection(con);// 一定要放在finally中，因为无论return , 还是 exception发生位置，都会通过finally关闭连接。
		}
	}

	/**
	 * 生成查询指定用户某一天顶层日程（无父日程）的 SQL
	 */

	public static String buildOneDayScheduleListSQL(Connection con, int userid, Date rq, String cols)
	{
		// Null parent_scheduleid is mapped to 0 by the database's null-replacement function. cols
		// selects the columns ("*" for lists, "id" for the neighbour lookup). Ordering by rq_full
		// and then id gives a fixed order, which left/right navigation depends on.
		return "select  " + cols + "   from oa_schedule_run  " + "  where    " + DBFunction.dbf_isnull(con) + " (parent_scheduleid,0)=0 and  user_id="
				+ userid + " and  " + "" + "run_date ='" + FF.Get_yyyyMMdd_Date(rq) + "' " + "  order by rq_full asc , id asc  ";
	}
}
