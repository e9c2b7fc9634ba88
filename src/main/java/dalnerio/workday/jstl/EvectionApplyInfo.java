/*
 * Prepares one oa_evection record for a form, chosen by the request's "id" (default -1). The
 * record's user is shown as showname[name]. When no row matches, a new record is started for the
 * current user, with start and end both set to now, state 0, isover 0 and type_ 1. The date
 * columns are copied into s_ fields in "yyyy.MM.dd HH:mm" format. Action (default "apply") and the
 * user's leader select HTML are exposed alongside Info.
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

public class EvectionApplyInfo 
{
	public static SimpleDateFormat SDF=new SimpleDateFormat("yyyy.MM.dd HH:mm");
	
	private User user;
	private int UserID;
	private HttpServletRequest request; 
	public HashMap Info;
	public int ID;
	public String  Action;
	
	public String LeaderSELECTHTML;
	
	public EvectionApplyInfo(HttpServletRequest req)
	{	
		request=req;
		user=User.getUserFromRequest(req);
	    UserID=user.getId();
	    
	    ID=FF.GetIntFromRequest(req, "id",-1);
	    
	    Action=FF.GetStringFromRequest(req, "action","apply");
	    
	    DBF dbf=DBF.getInstance();
	    
        Connection con=null;
		try 
		{
			con=dbf.getConnection();
		
			// The s_ columns are selected as empty strings so that the data store has columns for
			// the formatted dates to be written into. user_name joins showname, '[', name and ']'
			// through DBFunction.dbf_plus, so showname X and name x1 give X[x1].
			String s="Select  a.*"+
			" ,"+DBFunction.dbf_plus(con, " b.showname ", " '[' " ,"b.name ", " ']' ")+" as user_name"+
			"   , '' as s_overtime  , '' as s_starttime  , ''  as s_endtime     "+
			" from oa_evection a"+
			" left join   news_user b  on ( a.user_id=b.id)    where a.id="+String.valueOf(ID);		   
		   
			DataStore_2 ds=DataStoreFactory.newDataStore(con,s );
		  	ds.retrieve();
		  	
		  	if(ds.getRowCount()==0)
		  	{
		  	  ds.insertRow(0);
		  	  ds.setValue(0, "id", -1);
		  	  
		  	  Date d= new Date();
		  	  ds.setValue(0, "user_id", UserID);
		  	  ds.setValue(0, "user_name",user.getShowName()+"["+user.getName()+"]");
		  	  ds.setValue(0, "starttime",d);
		  	  ds.setValue(0, "endtime",d);
		  	  
		  	  ds.setValue(0, "state",0);
		  	  ds.setValue(0, "isover",0);
		  	  ds.setValue(0, "type_",1);
		  	  
		  	}
		  	
		  	// overtime can be null, and the new-record branch never sets it, so it is formatted
		  	// only when present. starttime and endtime are always set.
		  	if(ds.getValue(0, "overtime")!=null)
		  	ds.setValue(0, "s_overtime",SDF.format( ds.getDate(0, "overtime")));
		  	ds.setValue(0, "s_starttime",SDF.format( ds.getDate(0, "starttime")));
		  	ds.setValue(0, "s_endtime",SDF.format( ds.getDate(0, "endtime")));
		  	
			Info=(HashMap)ds.getSafeData().get(0);
		  	
			// The leader select element is built with "leaderid" as its field name.
			LeaderSELECTHTML=user.GetAllMyLeaderSELECTHTML(con,"leaderid");
			 
		} 
		catch (Exception e){}
    	finally{dbf.ReleaseConnection(con);}
	}
}
