/*
 * Provides the attendance types belonging to the current user's unit in two forms. The constructor
 * turns them into a data script for a page and records how many rows there were. The static method
 * builds an HTML select element from them.
 */
package dalnerio.workday.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class AttendanceTypeList 
{
	private User user;
	private HttpServletRequest request;
	public String dataScript="";
	public int RowCount;
	 
	public AttendanceTypeList(HttpServletRequest req)
	{					
		request=req;
		user=User.getUserFromRequest(req);
		
		DBF dbf=DBF.getInstance();
		    
        Connection con=null;
		try 
		{
			con=dbf.getConnection();
		
			String sql="Select   name , comment_ ,id    From oa_attendance_type  where unit="+user.getUnit();
			DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
		  	ds.retrieve();
		  	
		  	RowCount=ds.getRowCount();
		  	
		  	// dataScript is FF.BuildDataScript's rendering of the name, comment_ and id rows. It
		  	// stays empty if anything before it throws.
		  	dataScript=FF.BuildDataScript(ds);
		  		  	
		} 
		catch (Exception e){}
    	finally{dbf.ReleaseConnection(con);}
	}
	
	
	/**
	 * Filters by unit through the retrieve argument, not in the base SQL. The setting string is
	 * used as both the id and the name of the select element.
	 */
	public static String GetAttendanceTypeSelectHTML(Connection con,String setting,int unit)
	{
       String sql="Select   name ,id    From oa_attendance_type";
       DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
		
       ds.retrieve(" unit="+unit);
       
       StringBuffer sb=new StringBuffer(1024);
       
       sb.append("<span class='selectspan' >");
       
       sb.append("<select class='flatselect'  id='"+setting+"'   name='"+setting+"'    style='font-size:12px' >");
		
	   for(int i=0;i<ds.getRowCount();i++)
	   {
	       String name=ds.getString(i, "name");
	       String id=ds.getString(i, "id");
	       // Each option's value is the type id, and value2 carries the type name.
	       sb.append("<option value='"+id+"'  value2='"+name+"'   >"+ name+"</option>");
	   }
	   
	   sb.append("</select>");
	   
	   sb.append("</span>");
	   
	   return sb.toString();
	}

	
}
