/*
 * Loads one oa_out record, chosen by the id request parameter, for an out-of-office form, or
 * prepares a new row when no record matches. A new row gets aid from the request, the current
 * user, today's date, the current time as both start and end, and state 0. Row 0 is exposed as the
 * map Info, and LeaderSELECTHTML holds the leader selector for the field leaderid.
 */
package dalnerio.workday.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class OutApplyInfo {
	public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm");
	private User user;
	private int UserID;
	private HttpServletRequest request;

	public HashMap Info;
	public int ID;
	public int AttendanceID;
	public String LeaderSELECTHTML;

	public OutApplyInfo(HttpServletRequest req ) {
		request = req;
		user = User.getUserFromRequest(req);
		UserID = user.getId();
		
		// Both parameters fall back to -1; if no row has the given id, the new-row branch below
		// runs.
		ID = FF.GetIntFromRequest(req,"id",-1);
		AttendanceID = FF.GetIntFromRequest(req,"aid",-1);
		String Today = FF.GetChineseFormatedDate(new Date());

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			 
		 DataStore_2 ds = DataStoreFactory.newDataStore( con,  "Select  *   from oa_out  where id="+String.valueOf(ID) );
	
		 ds.retrieve();
		 
		 if ( ds.getRowCount()==0)
		 {
			 ds.insertRow(0);
			 
			 ds.setValue(0,"aid",AttendanceID);
			 
			 ds.setValue(0,"userid", user.getId() );
			 ds.setValue(0,"rq", Today );
			 

				// Start and end get the same hour and minute, so at 14:05 sh and eh are 14 and sm
				// and em are 5.
				Date d = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
				ds.setValue(0, "sh", cal.get(Calendar.HOUR_OF_DAY));
				ds.setValue(0, "sm", cal.get(Calendar.MINUTE));
				ds.setValue(0, "eh", cal.get(Calendar.HOUR_OF_DAY));
				ds.setValue(0, "em", cal.get(Calendar.MINUTE));
				
			
			 ds.setValue(0,"state",0.0);
		 }

		 
		 
		 // Info is row 0, whether it was loaded or newly inserted.
		 Info = (HashMap) ds.getSafeData().get(0);
		  
		
		 
		 LeaderSELECTHTML = user.GetAllMyLeaderSELECTHTML(con,"leaderid");
		 
		} catch (Exception e1) {
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

}
