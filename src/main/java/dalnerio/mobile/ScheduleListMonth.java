/*
 * Builds a month calendar for the signed-in user: one map per day number 1 to 31, holding the day,
 * its lunar date text and how many runs fall on it. A single grouped query counts runs per
 * run_date between the first of the month and the first of the next month. Those counts are then
 * matched to each day by string key. Day is always today's day of month, not a request value, and
 * isCurrentMonth tells whether the shown month is the current one.
 */
package dalnerio.mobile;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;
import dalnerio.util.LunarUtil;

public class ScheduleListMonth
{

	private User user;
	private HttpServletRequest request;

	public int Year;
	public int Month;
	public int Day;
	public boolean isCurrentMonth;
	public Date leftDay;
	public Date rightDay;
	public ArrayList list = new ArrayList();

	public ScheduleListMonth(HttpServletRequest request)
	{
		this.request = request;
		user = User.getUserFromRequest(request);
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
			Month = FF.GetIntFromRequest(request, "month", (int) (cal.get(Calendar.MONTH)) + 1);
			Day = dt.getDayOfMonth(today);

			SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd");
			Date rq1 = dt.createDate(Year + "", Month + "", "1");
			// rq2, the first of the next month, is used as an exclusive upper bound, so only the
			// requested month's runs are counted.
			Date rq2 = dt.nextDate(rq1, 1, "month");

			isCurrentMonth = (dt.getYear(rq1) == dt.getYear(today)) && (dt.getMonth(rq1) == dt.getMonth(today));

			String sql = "select run_date , count(*) as cc from oa_schedule_run "
					+ "   where  user_id=" + user.getId()
					+ " and  run_date>='" + FF.Get_yyyyMMdd_Date(rq1) + "' "
					+ " and    run_date<'" + FF.Get_yyyyMMdd_Date(rq2) + "'  group by run_date ";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);

			/**
			 * 按 字符串对照。
			 */
			HashMap map = new HashMap();
			ds.retrieve();

			for (int i = 0; i < ds.getRowCount(); i++)
			{
				// Keys are the formatted run_date strings, so each day's lookup must build the
				// same text.
				map.put(FF.Get_yyyyMMdd_Date(ds.getValue(i, "run_date")), new Integer(ds.getInt(i, "cc")));
			}

			// Always produces 31 entries, whatever the month's length.
			for (int i = 1; i <= 31; i++)
			{
				HashMap dayInfo = new HashMap();
				list.add(dayInfo);
				dayInfo.put("day", i + "");
				// Zero-padding example: Month 3 and day 7 give "003" and "007", whose right two
				// characters are "03" and "07", so the key is Year + ".03.07".
				String key = Year
						+ "."
						+ FF.right("00" + Month, 2)
						+ "."
						+ FF.right("00" + i, 2);
				Date d = FF.String2Date(key);
				// When FF.String2Date returns null for the key, nongli is an empty string.
				if (d != null)
				{
					// Reuses cal for the lunar conversion; the value it held from today is no
					// longer needed.
					cal.setTime(d);
					dayInfo.put("nongli", LunarUtil.getLunar(cal, false));
				}
				else
					dayInfo.put("nongli", "");
				if (map.containsKey(key))
					dayInfo.put("count", map.get(key));
				else
					dayInfo.put("count", new Integer(0));
				// Set on every pass, but they depend only on rq1, so each pass gives the same
				// previous and next month.
				leftDay = dt.nextDate(rq1, -1, "month");
				rightDay = dt.nextDate(rq1, 1, "month");
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			dbf.ReleaseConnection(con);// 一定要放在finally中，因为无论return , 还是 exception发生位置，都会通过finally关闭连接。
		}
	}
}
