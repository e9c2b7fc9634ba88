/*
 * Builds a calendar script for the current user's unit, exposed through the public fields Year,
 * CurrentYear and script. The constructor takes the year from the "year" request parameter,
 * falling back to the current year. It loads that unit's oa_workcalendar rows for the year,
 * seeding them first through BuildDefaultHoliday when none exist. It then emits one
 * SetSelectedDayBGColor(y,m,d) call per row. The static IsRestDay checks a single date against the
 * same table without any unit or year filter.
 */
package dalnerio.workday.jstl;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class WorkDay {
	private User  user;
	private HttpServletRequest request;
	
	public int    Year;
	public  int CurrentYear;
	public  String script ;
	
	public WorkDay(HttpServletRequest req)
	{
		request = req;
		user  = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// CurrentYear always comes from the clock, and Year only differs from it when the request
		// carries a parseable "year".
		CurrentYear = cal.get(Calendar.YEAR);
		Year =FF.GetIntFromRequest(req, "year", CurrentYear);
		try
		{
			con = dbf.getConnection();
			StringBuffer sb = new StringBuffer(1024);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_workcalendar  where unit="+user.getUnit()+" and  y="+Year);
			
			ds.retrieve();
			//判断是否第一次，如果是默认生成双休日加上节假日
			if(ds.getRowCount()==0) BuildDefaultHoliday(ds,Year,user.getUnit());
			// This runs after the optional seeding, so on a first visit it covers the rows
			// BuildDefaultHoliday inserted into this same ds.
			for(int i=0;i<ds.getRowCount();i++){
				sb.append("SetSelectedDayBGColor("+ds.getString(i, "y")+","+ds.getString(i, "m")+","+ds.getString(i, "d")+");\n");
			}
			script =sb.toString();
		}catch(Exception e)
		{
		}finally
		{
			// The connection is released even when the query or seeding throws, and in that case
			// script is left null.
			dbf.ReleaseConnection(con);
		}
	}
	
	/**
	 * Seeds a year: every Saturday and Sunday from 1 January of y up to, but not including, 1
	 * January of y+1, then the fixed dates 1 January, 1–6 May and 1–7 October. A fixed date that
	 * falls on a weekend receives a second row. All inserts are written by the single ds.update at
	 * the end.
	 */
	public void BuildDefaultHoliday(DataStore_2 ds,int y,int unit)
	{
		// The update target must be set before ds.update(true) below can persist the inserted
		// rows.
		ds.setUpdateProperty("oa_workcalendar", "id", "*|~id", "id");
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, so 0 is January, and d2 is the exclusive end date the
		// loop stops on.
		cal.set(y, 0, 1);
		Date d  = cal.getTime();
		cal.set(y+1, 0, 1);
		Date d2  = cal.getTime();
		do{
			cal.setTime(d);
			int dw = cal.get(Calendar.DAY_OF_WEEK);
			if(dw==Calendar.SUNDAY||dw==Calendar.SATURDAY)
			{
				int row = ds.insertRow(999999);
				ds.setValue(row, "holiday", FF.NoTimeDate(d));
				ds.setValue(row, "y", cal.get(Calendar.YEAR));
				// Adding 1 stores months as 1–12, the same convention AddHoliday receives in m.
				ds.setValue(row, "m", cal.get(Calendar.MONTH)+1);
				ds.setValue(row, "d", cal.get(Calendar.DATE));
				ds.setValue(row, "unit", unit);
			}
			d = FF.NextDay(d, 1);
		}while(!d.equals(d2));
		 
		 AddHoliday(ds,y,1,1,unit);
		 AddHoliday(ds,y,5,1,unit);
		 AddHoliday(ds,y,5,2,unit);
		 AddHoliday(ds,y,5,3,unit);
		 AddHoliday(ds,y,5,4,unit);
		 AddHoliday(ds,y,5,5,unit);
		 AddHoliday(ds,y,5,6,unit);
		 
		 AddHoliday(ds,y,10,1,unit);
		 AddHoliday(ds,y,10,2,unit);
		 AddHoliday(ds,y,10,3,unit);
		 AddHoliday(ds,y,10,4,unit);
		 AddHoliday(ds,y,10,5,unit);
		 AddHoliday(ds,y,10,6,unit);
		 AddHoliday(ds,y,10,7,unit);


		 ds.update(true);
		
		
	}
	
	/**
	 * Queues one holiday row; m is 1-based and converted with m-1 for Calendar, while y, m and d
	 * are stored as given. Nothing is saved here: the caller's ds.update writes the row.
	 */
	public static void AddHoliday(DataStore_2 ds,int y,int m,int d,int unit)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(y, m-1, d);
		Date dt = FF.NoTimeDate(cal.getTime());
		int row = ds.insertRow(999999);
		ds.setValue(row, "holiday", dt);
		ds.setValue(row, "y", y);
		ds.setValue(row, "m",m);
		ds.setValue(row, "d", d);
		ds.setValue(row, "unit", unit);
	}
	
	/**
	 * 判断是否是休息日
	 */
	public static boolean IsRestDay(Connection con,String rq)
	{
		// escape quotes so the date text cannot break out of the SQL literal
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id from oa_workcalendar where holiday='"+String.valueOf(rq).replace("'", "''")+"'");
		ds.retrieve();
		// Only exactly one match counts; no row, or a date stored more than once (for example
		// under two units), returns false.
		if(ds.getRowCount()==1) return true;
		return false;
	}
}
