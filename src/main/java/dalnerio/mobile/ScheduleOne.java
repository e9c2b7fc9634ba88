/*
 * Gathers what a detail page shows for one scheduled run of the signed-in user. That is the run
 * row, its parent run with the same inner_xh, notes plus details from the schedule definition, the
 * previous/next run ids on that day, the run's checklist items and its child runs. One DataStore
 * is reused by swapping its select, so each step reads its values before the next retrieve. Any
 * exception is swallowed, and later fields keep their defaults.
 */
package dalnerio.mobile;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class ScheduleOne
{

	public int Year;
	public int Month;
	public int Day;
	public HashMap info;
	public ArrayList subList;
	public ArrayList subScheduleList;
	public HashMap parentScheduleInfo;
	public String detailInfo = "";
	public int leftID = 0;
	public int rightID = 0;

	public ScheduleOne(HttpServletRequest request)
	{
		User user = User.getUserFromRequest(request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();

			int id = FF.GetIntFromRequest(request, "id", 0);

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select *   from oa_schedule_run    where  user_id=" + user.getId());
			ds.retrieve(" id=" + id);
			// A missing run, or one belonging to another user, becomes a placeholder row with id
			// 0, so info is still a map.
			if (ds.getRowCount() == 0)
			{
				ds.insertRow(0);
				ds.setValue(0, "id", 0.0);
			}
			info = (HashMap) ds.getData().get(0);
			Date d = ds.getDate(0, "run_date");
			int beginhour = ds.getInt(0, "beginhour");
			int beginminute = ds.getInt(0, "beginminute");
			String runGUID = ds.getString(0, "runguid");

			int scheduleid = ds.getInt(0, "scheduleid");
			int inner_xh = ds.getInt(0, "inner_xh");
			int parent_scheduleid = ds.getInt(0, "parent_scheduleid");

			// The parent run is matched by parent_scheduleid and the same inner_xh; an empty
			// result gets a blank row so parentScheduleInfo is set.
			ds.setSelect("select * from oa_schedule_run where  scheduleid=" + parent_scheduleid + " and inner_xh=" + inner_xh);
			ds.retrieve();
			if (ds.getRowCount() == 0)
				ds.insertRow(0);
			parentScheduleInfo = (HashMap) ds.getData().get(0);
			// 准备事项 和 内容说明
			ds.setSelect("select notepaper , details from oa_schedule where id= " + scheduleid);
			ds.retrieve();
			String notepaper = ds.getString(0, "notepaper").trim();
			String details = ds.getString(0, "details");
			// "<br>" is added only when there are notes; for example, notes "a" and details "b"
			// give "a<br>b".
			if (!notepaper.equals(""))
				notepaper += "<br>";
			detailInfo = notepaper + details;

			// 计算左和右

			ds.setSelect(ScheduleListDay.buildOneDayScheduleListSQL(con, user.getId(), d, "id"));
			int rc = ds.retrieve();
			int findRow = -1;
			// Linear search through the day's ordered ids; findRow stays -1 when the id is absent.
			for (int i = 0; i < rc; i++)
			{
				if (ds.getInt(i, "id") == id)
				{
					findRow = i;
					break;
				}
			}

			if (findRow > 0)
				leftID = ds.getInt(findRow - 1, "id");

			// Example: with rc 4 and findRow 2, leftID is row 1's id and rightID is row 3's id.
			if (findRow < rc - 1)
				rightID = ds.getInt(findRow + 1, "id");

			DateTool dt = new DateTool();
			Year = dt.getYear(d);
			Month = dt.getMonth(d);
			Day = dt.getDayOfMonth(d);
			ds.setSelect("select a.id , a.state ,a.summary, a.overdate , a.scheduleid, a.runguid,b.name "
					+ " from oa_schedule_item_run a ,oa_schedule_item b "
					+ " where a.scheduleid=" + scheduleid + " and a.runguid='" + runGUID + "' and "
					+ " a.scheduleid=b.scheduleid and a.itemid=b.id "
					+ " order by b.showorder ");
			ds.retrieve();
			subList = ds.getData();

			// Child runs are those whose parent_scheduleid equals this scheduleid and whose
			// inner_xh (null counted as 1) matches this run's, ordered like the day list.
			ds.setSelect("select  *  from oa_schedule_run where "
					+ DBFunction.dbf_isnull(con) + "( inner_xh , 1) =" + inner_xh + " and "
					+ DBFunction.dbf_isnull(con) + "( parent_scheduleid ,0) =" + scheduleid
					+ "   order by rq_full asc , id asc ");
			ds.retrieve();
			subScheduleList = ds.getData();
			// The child count is stored in info so the page reads it from the same map as the run
			// fields.
			info.put("subScheduleListCount", new Integer(ds.getRowCount()));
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
