/*
 * Loads one overtime application, chosen by the id request parameter, joined with news_user for a
 * showname[name] label, or builds a default row when no record matches. The action parameter
 * defaults to apply and is only exposed as Action. Start and end are formatted into s_starttime
 * and s_endtime with SDF, row 0 becomes Info, and the leader selector HTML is built for the field
 * leaderid.
 */
package dalnerio.workday.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class OvertimeApplyInfo {
	public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm");
	private User user;
	private int UserID;
	private HttpServletRequest request;

	public HashMap Info;
	public int ID;
	public String Action;
	
	public String LeaderSELECTHTML;

	public OvertimeApplyInfo(HttpServletRequest req ) {
		request = req;
		user = User.getUserFromRequest(req);
		UserID = user.getId();
		
		ID = FF.GetIntFromRequest(req,"id",-1);
		
		Action = FF.GetStringFromRequest(req,"action", "apply");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			 
		 DataStore_2 ds = DataStoreFactory.newDataStore( con, "Select  a.* , "+DBFunction.dbf_plus(con,"b.showname ",
				   " '[' "," b.name "," ']' ")+"  as user_name , ''  as s_overtime  , '' as s_starttime  , '' as s_endtime     from oa_overtime  a" 
				+" left join   news_user b  on ( a.user_id=b.id)    where a.id="+String.valueOf(ID)
				 );
	
		 ds.retrieve();
		 
		 if ( ds.getRowCount()==0)
		 {
			 // The new row gets id -1, the current user and their label, the present moment as
			 // both start and end, state 0, isover 0 and type_ 1.
			 ds.insertRow(0);
			 ds.setValue(0,"id",-1.0); 
			 
			 Date d = new Date();
			 
			 ds.setValue(0,"user_id", UserID );
			 ds.setValue(0,"user_name", user.getShowName()+"["+user.getName()+"]" );
			 
				ds.setValue(0, "starttime", d);
				ds.setValue(0, "endtime", d);			 
				
			 ds.setValue(0,"state",0.0);
			 ds.setValue(0,"isover",0.0);
			 
			 ds.setValue(0,"type_",1.0);
			 
		 }

		  
		 // This runs for loaded and new rows alike; it fills the s_ placeholder columns from the
		 // query in yyyy.MM.dd HH:mm form, such as 09:30 for the time part.
		 ds.setValue(0,"s_starttime", SDF.format((Object) ds.getDate(0, "starttime") )) ;
		 ds.setValue(0,"s_endtime", SDF.format((Object) ds.getValue(0, "endtime") )) ;
		 
		 Info = (HashMap) ds.getSafeData().get(0);
		  
		
		 
		 LeaderSELECTHTML = user.GetAllMyLeaderSELECTHTML(con,"leaderid");
		 
		} catch (Exception e1) {
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	
	
}
