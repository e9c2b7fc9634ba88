/*
 * Lists the signed-in user's top-level runs for the week containing the requested date, as seven
 * maps holding the date, weekday label, that day's runs and their count. The date is first moved
 * back to the week's first day. One DataStore is then reused for seven daily queries by swapping
 * its select. startDate and endDate mark the week, and leftDay and rightDay are the days just
 * outside it for paging.
 */
package dalnerio.mobile;

import java.sql.Connection;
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

public class ScheduleListWeek
{

	public int Year;
	public int Month;
	public int Day;
	public Date endDate;
	public Date startDate;
	public ArrayList list = new ArrayList();
	public Date leftDay;
	public Date rightDay;

	public ScheduleListWeek(HttpServletRequest request)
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
			Month = FF.GetIntFromRequest(request, "month", (int) (cal.get(Calendar.MONTH)) + 1);
			Day = FF.GetIntFromRequest(request, "day", cal.get(Calendar.DAY_OF_MONTH));

			dt.getDayOfMonth(today);
			Date rq = dt.createDate(Year + "", Month + "", Day + "");
			int week = dt.getDayOfWeek(rq);
			// Example: if getDayOfWeek returns 3, the date moves back 2 days. xq starts with
			// Monday, so that first day is labelled Monday.
			rq = dt.nextDate(rq, -(week - 1)); // 退回到本周第一天
			DataStore_2 ds = DataStoreFactory.newDataStore();
			ds.setConnection(con);
			String[] xq = new String[] { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };
			for (int i = 0; i < 7; i++)
			{
				Date drq = dt.nextDate(rq, i);
				if (i == 0)
					startDate = drq;
				if (i == 6)
					endDate = drq;
				ds.setSelect(ScheduleListDay.buildOneDayScheduleListSQL(con, user.getId(), drq, "*"));
				ds.retrieve();
				ArrayList oneDayList = ds.getData();
				HashMap map = new HashMap();
				map.put("rq", drq);
				map.put("xq", xq[i]);
				map.put("list", oneDayList);
				// count is the size of that day's run list.
				map.put("count", new Integer(oneDayList.size()));
				list.add(map);
			}

			// The day before the week and the day after it, so the paging links jump a whole week.
			leftDay = dt.nextDate(startDate, -1);
			rightDay = dt.nextDate(endDate, 1);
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
