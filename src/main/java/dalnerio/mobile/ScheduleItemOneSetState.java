/*
 * Saves a new state, summary, jd and wd for one run item, then asks ScheduleOneSetState to
 * re-check the run and its parent run. The leftid, rightid, scheduleid, runid, runguid and current
 * year/month/day parameters are only copied into public fields so the page can return to the same
 * position. The outcome is reported through resultCode (0 on success, -1 on failure) and
 * resultInfo.
 */
package dalnerio.mobile;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class ScheduleItemOneSetState
{

	public int Year;
	public int Month;
	public int Day;
	public int leftID;
	public int rightID;
	public String resultInfo = "";
	public int resultCode = 0;
	public int scheduleid;
	public String runguid = "";
	public int runid;

	public ScheduleItemOneSetState(HttpServletRequest request)
	{
		User user = User.getUserFromRequest(request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();

			int id = FF.GetIntFromRequest(request, "id", 0);
			int state = FF.GetIntFromRequest(request, "state", 0);
			String summary = FF.GetStringFromRequest(request, "summary", "");
			String jd = FF.GetStringFromRequest(request, "jd", "");
			String wd = FF.GetStringFromRequest(request, "wd", "");

			// Taken from the request as they are, not recomputed from the database.
			leftID = FF.GetIntFromRequest(request, "leftid", 0);
			rightID = FF.GetIntFromRequest(request, "rightid", 0);
			scheduleid = FF.GetIntFromRequest(request, "scheduleid", 0);
			runid = FF.GetIntFromRequest(request, "runid", 0);
			runguid = FF.GetStringFromRequest(request, "runguid", "");

			Year = FF.GetIntFromRequest(request, "currentyear", 0);
			Month = FF.GetIntFromRequest(request, "currentmonth", 0);
			Day = FF.GetIntFromRequest(request, "currentday", 0);

			// The user_id filter in the base select combined with the id condition on retrieve
			// limits the result to this user's item, so another user's id also counts as not
			// found.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select *   from oa_schedule_item_run    where  user_id=" + user.getId());
			ds.retrieve(" id=" + id);
			// Names the table, key column and updatable columns so that update() can write row 0
			// back.
			ds.setUpdateProperty("oa_schedule_item_run", "id", "*", "id");
			if (ds.getRowCount() == 0)
			{
				throw new Exception("指定的日程项目不存在");
			}
			ds.setValue(0, "state", state);
			ds.setValue(0, "summary", (String) summary);
			ds.setValue(0, "jd", (String) jd);
			ds.setValue(0, "wd", (String) wd);
			// overdate gets the current time only when state is 1; any other state sets it to
			// null.
			ds.setValue(0, "overdate", (state == 1) ? new Date() : null);
			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());

			// Runs only after the item update has succeeded, so both checks see the new state. The
			// run is checked before its parent, and runid comes from the request rather than from
			// the stored row.
			ScheduleOneSetState.autoCheckScheduleRunState(con, runid, jd, wd);
			ScheduleOneSetState.checkParentScheduleRunState(con, runid, jd, wd);
			resultCode = 0;
			resultInfo = "设置成功。";

		}
		catch (Exception e)
		{
			// resultInfo receives the exception's message, which may be null.
			resultCode = -1;
			resultInfo = e.getMessage();
		}
		finally
		{
			dbf.ReleaseConnection(con);// 一定要放在finally中，因为无论return , 还是 exception发生位置，都会通过finally关闭连接。
		}
	}
}
