/*
 * Handles one remote call that decides whether a given year, month and day is a holiday for the
 * caller's unit in oa_workcalendar. It uses a DBF connection that is released in finally and
 * replies with an <ok> fragment.
 */
package dalnerio.workday.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;
import dalnerio.workday.jstl.WorkDay;

public class WorkDayManage extends RemoteScripting
{
    private  User     user;

    public void log(String s){};
    
 	/**
 	 * Requires role 1. The day's rows for the caller's unit are deleted first, so any isHoliday
 	 * value other than "1" just clears the day. A value of "1" deletes and then adds a fresh
 	 * holiday entry through WorkDay.AddHoliday, so repeating the call does not stack rows from
 	 * earlier calls.
 	 */
 	public String SetHoliday(String y,String m,String d,String isHoliday) {
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			if (user.getRole()!=1) {
				throw new Exception("报歉，你无此权限。");
			}
			FF.SafeExecute(con," delete from oa_workcalendar  where  unit="+user.getUnit()
					+"   and  y="+Integer.parseInt(y)+" and m="+Integer.parseInt(m)+"  and  d="+Integer.parseInt(d)
					);
			if (isHoliday.equals("1")) {
	             DataStore_2 ds = 	(DataStore_2) DataStoreFactory.newDataStore(con,"select * from oa_workcalendar ");
	             ds.setUpdateProperty("oa_workcalendar", "id", "*|~id", "id");
				 WorkDay.AddHoliday(ds, new Integer(y),new Integer(m),new Integer(d),user.getUnit());
				 if (!ds.update(true))    {
		               throw new Exception(ds.getError().getMessage());
		       	 }
			}		
			return "<ok>true</ok>";
		} catch (Exception e)	{
			return	new StringBuilder("<ok>false</ok><error>").append(e.getMessage()).append("</error>").toString();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
    
}
