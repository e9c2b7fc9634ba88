/*
 * Loads one checklist item of a scheduled run for the signed-in user, together with its run's date
 * and the ids of the items before and after it. The constructor reads scheduleid, runguid and id
 * from the request. It fetches every item of that run, joined with the item definitions and the
 * run row and ordered by showorder, then finds the requested id in that list. On any exception
 * info becomes an empty map and the other fields keep their defaults.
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
import dalnerio.util.FF;

public class ScheduleItemOne
{

	public int Year;
	public int Month;
	public int Day;
	/**
	 * Zero means there is no neighbour on that side; each id is set only when the found row is not
	 * first or last.
	 */
	public int leftID = 0;
	public int rightID = 0;
	public int scheduleid;
	public String runGUID;
	public HashMap info;
	public ArrayList subList;

	public ScheduleItemOne(HttpServletRequest request)
	{
		User user = User.getUserFromRequest(request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();

			scheduleid = FF.GetIntFromRequest(request, "scheduleid", 0);
			runGUID = FF.GetStringFromRequest(request, "runguid", "");

			int id = FF.GetIntFromRequest(request, "id", 0);
			// Single quotes in runGUID are doubled so the value stays inside its SQL string
			// literal; scheduleid and the user id are ints.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select a.id , a.state ,a.summary,"
							+ " a.jd, a.wd,a.overdate ,"
							+ " a.scheduleid,  a.runguid,b.name,c.run_date , c.name as schedulename ,c.beginhour , c.beginminute , c.id as runid"
							+ " from oa_schedule_item_run a ,oa_schedule_item b ,oa_schedule_run c "
							+ " where a.scheduleid=" + scheduleid + " and a.runguid='" + runGUID.replace("'", "''") + "' "
							+ " and a.scheduleid=c.scheduleid and a.runguid=c.runguid and a.user_id =" + user.getId()
							+ " and " + " a.scheduleid=b.scheduleid and a.itemid=b.id "
							+ " order by b.showorder ");
			int rc = ds.retrieve();
			FF.log(ds.getSelectLastRetrieved());
			// A run with no items gets a placeholder row with id 0, so a request without an id
			// (default 0) still finds a row.
			if (ds.getRowCount() == 0)
			{
				ds.insertRow(0);
				ds.setValue(0, "id", 0.0);
			}
			// Searches rows 0 to 999 for the requested id; a miss throws, and the catch then
			// leaves info as an empty map.
			int findRow = ds.find("id==" + id, 0, 999);
			if (findRow < 0)
				throw new Exception("指定的项目不存在  ");

			info = (HashMap) ds.getData().get(findRow);
			Date d = ds.getDate(findRow, "run_date");
			DateTool dt = new DateTool();
			Year = dt.getYear(d);
			Month = dt.getMonth(d);
			Day = dt.getDayOfMonth(d);
			if (findRow > 0)
				leftID = ds.getInt(findRow - 1, "id");
			// Example: with 3 items and the requested one at row 1, leftID is row 0's id and
			// rightID is row 2's id.
			if (findRow < rc - 1)
				rightID = ds.getInt(findRow + 1, "id");
		}
		catch (Exception e)
		{
			info = new HashMap();
		}
		finally
		{
			dbf.ReleaseConnection(con);// 一定要放在finally中，因为无论return , 还是 exception发生位置，都会通过finally关闭连接。
		}
	}
}
