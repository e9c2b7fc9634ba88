/*
 * Out-of-office requests in oa_out. Edit saves a request owned by the caller and notifies its
 * leaderid with a link to attendance_applyback.jsp. Delete removes the caller's own request.
 * SetState lets the leader record a state, reloads the request, and sends the applicant one of two
 * notices. When the state is "1", it first passes the request's date and hour and minute fields to
 * WorkOn.OutCauseAutoAttendance.
 */
package dalnerio.workday.rpc;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.engine.FE_Util;
import dalnerio.util.FF;

public class OutManage extends RemoteScripting{
	private User  user;
	public void log(String msg)
	{
		
	}
	
	public String Edit(HashMap param)
	{
		User  user =User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		try
		{
			con = dbf.getConnection();
			int id = getSafeInt(param,"id");
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  * from oa_out ");
			ds.retrieve("id="+id);
			// Without a matching id a blank row is inserted; unlike the other managers, no GUID is
			// assigned and no read-back follows the save.
			if(ds.getRowCount()==0)
			{
				ds.insertRow(0);
			}
			ds.setUpdateProperty("oa_out","id","*|~id","id");
			
			Iterator  it = param.keySet().iterator();
			while(it.hasNext())
			{
				String col = (String) it.next();
				if(ds.col2Index(col)<0)
				{
					continue;
				}
				ds.setValue(0,col,param.get(col));
			}
			// userid is written after the param copy, so a request field named userid cannot
			// assign the record to someone else.
			ds.setValue(0, "userid", user.getId());
			if(!ds.update(true)) throw new Exception(ds.getError().getMessage());
			
			ret = "<ok>true</ok><id>"+ds.getString(0,"id")+"</id>";
			
			// The notice target is whatever leaderid the saved row holds, normally taken from the
			// submitted params.
			int  leaderid = ds.getInt(0, "leaderid");
			
			FE_Util.SendAlarmInfoAndMail(con, 
					 user.getId()
					 , user.getName(),
				     leaderid
				     ,User.UserID2Name(leaderid)
				     ,User.getMobile(leaderid),
				     null,
				     user.getName()+"\u7533\u8bf7\u5916\u51fa\uff0c\u8bf7<a href='attendance_applyback.jsp'>\u6279\u590d</a>\u3002",
				     "");
		
				
			
		}catch(Exception e){
			ret = "<ok>false</ok>"+
					"<error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	public String Delete(String id)
	{
		String ret ="";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		user = User.getUserFromRequest(this);
		try
		{
			con = dbf.getConnection();
		 
			con.createStatement();
			
			 // Both id and userid must match, so only the caller's own requests are deleted; a
			 // miss still returns <ok>true</ok>.
			 FF.SafeExecute(con," delete  from oa_out  where id=  "+Integer.parseInt(id.trim())+"  and userid="+user.getId());
			 ret="<ok>true</ok>";
			
		}catch(Exception e){
			ret = "<ok>false</ok>"+
					"<error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	public String SetState(String id,String state)
	{
		String ret ="";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		user = User.getUserFromRequest(this);
		try
		{
			con = dbf.getConnection();
		 
			con.createStatement();
			
			 int nid = Integer.parseInt(id.trim());
			 int nstate = Integer.parseInt(state.trim());
			 // The where clause limits the change to requests whose leaderid is the caller, while
			 // the read by id below has no such filter.
			 FF.SafeExecute(con," update  oa_out   set state="+nstate+"  where id=  "+nid+"  and leaderid="+user.getId());
			 
			 DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from oa_out ");
			 ds.retrieve("id="+nid);
			 // A missing id fails here, after the update statement has already run.
			 if(ds.getRowCount()==0)
			{
					throw new Exception("\u8003\u52e4\u6279\u590d\u65f6\u65e0\u6cd5\u627e\u5230\u6570\u636e");
			}
			 int uid = ds.getInt(0, "userid");
			 // The branch compares the untrimmed state text with "1"; every other value takes the
			 // else path and its different notice.
			 if(state.equals("1"))
			 {
				 java.util.Date rq = ds.getDate(0, "rq");
				 int userid = ds.getInt(0, "userid");
				 int sh = ds.getInt(0, "sh");
				 int sm = ds.getInt(0, "sm");
				 int eh = ds.getInt(0, "eh");
				 int em = ds.getInt(0, "em");
				  //把该员工名下那些正常上班的记录设置为已经请销假
				  WorkOn.OutCauseAutoAttendance(con,rq,userid,sh,sm,eh,em);
				  
				  FE_Util.SendAlarmInfoAndMail(con,
							user.getId(),
							user.getName(),
							uid,
							User.UserID2Name(uid),
							User.getMobile(uid),
							null,
							user.getName()+"\u6279\u51c6\u4e86\u60a8\u7684"+"\u5916\u51fa\u7533\u8bf7\u3002",
							"");
			 }else
			 {
				 FE_Util.SendAlarmInfoAndMail(con,
							user.getId(),
							user.getName(),
							uid,
							User.UserID2Name(uid),
							User.getMobile(uid),
							null,
							user.getName()+"\u6ca1\u6709\u6279\u51c6\u60a8\u7684"+"\u5916\u51fa\u7533\u8bf7\u3002",
							"");
			 }
			
			 // Success is reported only after the notice for either branch has been sent.
			 ret="<ok>true</ok>";
			
			
		}catch(Exception e){
			ret = "<ok>false</ok>"+
					"<error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
}
