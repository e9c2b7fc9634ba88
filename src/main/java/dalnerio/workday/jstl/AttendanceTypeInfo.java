/*
 * Loads one oa_attendance_type row chosen by the request's "id" (default -1) and exposes it as the
 * Info map. When no row matches, an in-memory default is used instead: id -1, the user's unit,
 * type_ 1, n 1, and times from 8:30 to 17:00.
 */
package dalnerio.workday.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class AttendanceTypeInfo 
{
	public static SimpleDateFormat SDF=new SimpleDateFormat("yyyy.MM.dd HH:mm");
	
	private User user;
	private int UserID;
	private HttpServletRequest request; 
	public HashMap Info;
	public int ID;

	public AttendanceTypeInfo(HttpServletRequest req)
	{	
		request=req;
		user=User.getUserFromRequest(req);
	    UserID=user.getId();
	    
	    ID=FF.GetIntFromRequest(req, "id",-1);
	    
	    DBF dbf=DBF.getInstance();
	    
        Connection con=null;
		try 
		{
			con=dbf.getConnection();
		
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"Select *   from oa_attendance_type  where id="+String.valueOf(ID));
			
		  	ds.retrieve();
		  	
		  	// The default row is only inserted into the data store here; it is never written to
		  	// the table.
		  	if(ds.getRowCount()==0)
		  	{
		  		
		  	  ds.insertRow(0);
		  	  ds.setValue(0, "id", -1);
              ds.setValue(0, "unit", user.getUnit());		  	  
              ds.setValue(0, "type_",1);	
              ds.setValue(0, "n", 1);
              
              ds.setValue(0, "sh1", 8);
              ds.setValue(0, "sm1",30);
              ds.setValue(0, "eh1", 17);
              ds.setValue(0, "em1",00);
              

		  	}
		  	

			// Info is the first row of getSafeData(), which is either the loaded row or the
			// default built above.
			Info=(HashMap)ds.getSafeData().get(0);
		  	
		} 
		catch (Exception e){}
    	finally{dbf.ReleaseConnection(con);}
	}
}
