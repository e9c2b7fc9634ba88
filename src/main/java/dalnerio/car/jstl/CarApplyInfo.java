/*
 * Loads one car-use application row, picked by the request's id, into a map that a page can read,
 * and builds an HTML select of car numbers. When no row matches, it fills the row with defaults
 * instead. The constructor does all the work on one pooled connection. It queries the application
 * joined to the user table, formats three date columns into string columns and copies row 0 into
 * Info. It then renders the car select on the same connection and releases the connection in
 * finally.
 */
package dalnerio.car.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class CarApplyInfo {
	 
	public static SimpleDateFormat SDF = new SimpleDateFormat( "yyyy.MM.dd HH:mm");
	private User user;
	private int  UserID;
	private HttpServletRequest  request;

	public HashMap Info;
	
	public int ID;
	public String Action ;
	 
	public String CarNoSelectHTML;
 
		 	  
	
	public CarApplyInfo(HttpServletRequest req  ){
		
		 this.request=req;
		 user   = User.getUserFromRequest(req);
		 UserID      = user.getId();
		 // The id defaults to -1 when absent, and -1 is also the id given to a new default row
		 // below.
		 ID          = FF.GetIntFromRequest(req,"id", -1);
		 Action      =FF.GetStringFromRequest(req,"action", "apply");
		 
		 DBF dbf = DBF.getInstance();
		 Connection con = null;
		 try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "Select  " +
			"  a.* , b.name as user_name , ''  as s_applydate  , ''"+
			
			" as s_starttime  , ''  as s_endtime     from oa_car_apply a "+
                " left join   news_user b  on ( a.user_id=b.id)   " +
                 " where a.id="+String.valueOf(ID));
			ds.retrieve();
			
			// When nothing matches, a row is inserted with the current user, the current time for
			// all three dates and state 0, so the formatting steps after this block always have a
			// row 0 to read.
			if (ds.getRowCount()==0){
				ds.insertRow(0);
				
				ds.setValue(0, "id", Double.valueOf(-1));
				 
				Date d = new Date();
				ds.setValue(0, "user_id", UserID);
				ds.setValue(0, "user_name", user.getName());
				
				ds.setValue(0, "applydate",d);  
				 
				
				ds.setValue(0, "starttime", d  );
				
				ds.setValue(0, "endtime", d  );
				
				
				ds.setValue(0, "state", Double.valueOf(0)   );
				
				
			}
			
			// The query selects the s_* columns as empty placeholders, so these formatted strings
			// have columns to land in.
			ds.setValue(0, "s_applydate", SDF.format( ds.getValue(0,"applydate") ) );   
			
			ds.setValue(0, "s_starttime", SDF.format( ds.getValue(0,"starttime") ) );   
			
			ds.setValue(0, "s_endtime", SDF.format( ds.getValue(0,"endtime") ) );   
			
                Info         =(HashMap)ds.getSafeData().get(0);
               
                CarNoSelectHTML=GetCarNoSelectHTML(con);
		} 
		catch (Exception e) { }
		finally{dbf.ReleaseConnection(con);}
	}
	 
	
public static String GetCarNoSelectHTML(Connection con){ 
		
		DataStore_2 ds   = DataStoreFactory.newDataStore(con,
				"select no,driver  from oa_car   where   state='可用' "+
		 " order by no");
		ds.retrieve();
		
		StringBuffer sb = new StringBuffer(1024); 
		sb.append("<span class='selectspan' >");
		sb.append("<select class='flatselect'  id='no'   name='no'  onchange='SetDriver();" +
				 " ' style='font-size:12px' >"); 
		 
		// Each option carries the car number as its value and its driver in a non-standard value2
		// attribute, and the select's onchange calls SetDriver on the page.
		for (int i=0;i< ds.getRowCount();i++){
			String no = ds.getString(i, "no");
			String driver = ds.getString(i, "driver");
		 
			sb.append("<option value='"+no+"'");
			 
			 
			sb.append( "  value2='" +driver+ "'   "  );
			sb.append(  ">"+no+"</option>");
			 
		}
		
		sb.append("</select></span>");
		
		return sb.toString();
	}
}
