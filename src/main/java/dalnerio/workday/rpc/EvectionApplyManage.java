/*
 * Applications stored in oa_evection, answered with the same <ok>/<id>/<error> fragments. Edit
 * creates or updates an application and then sends a notice either to the leader or to the
 * applicant, depending on who is calling. Over stamps the caller's own record as finished and
 * notifies its leader. Delete removes only the caller's own record. The message text picks one of
 * two wordings by whether type_ equals 1.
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

public class EvectionApplyManage extends RemoteScripting{
	private User  user;
	
	public void log(String msg)
	{
		
	}
	
	public String Edit(HashMap param)
	{
		User user = User.getUserFromRequest(this);
		
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		try
		{
			con = dbf.getConnection();
			int id = getSafeInt(param,"id");
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  * from oa_evection ");
			ds.retrieve("id="+id);
			String guid ;
			// A new application gets a fresh GUID and state 0.0; the id is never set in this
			// method.
			if(ds.getRowCount()==0)
			{
					ds.insertRow(0);
					guid = DataStoreFactory.newGUID();
					ds.setValue(0,"guid",guid);
					ds.setValue(0,"state",0.0);
			}else{
				guid=ds.getString(0,"guid");
			}
			// The id column is excluded from writes, and the id returned later is read from the
			// row found again by guid after the save.
			ds.setUpdateProperty("oa_evection","id","*|~id","id");
			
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
			// The status of the state column is captured before ds.update, and that value later
			// decides whom a self-managed application notifies.
			int itemstate = ds.getPrimaryBuffer().getItemStatus(0, "state");
			if(!ds.update(true)) throw new Exception(ds.getError().getMessage());
			ds.retrieve("guid='"+guid+"'");
			if(ds.getRowCount()==1)
			{
				ret = "<ok>true</ok><id>"+ds.getString(0,"id")+"</id>";
			}
			else
			{
				throw new Exception("\u6570\u636e\u65e0\u6cd5\u53d6\u51fa");
			}
			int leaderid = ds.getInt(0, "leaderid");
			int applyid  = ds.getInt(0, "user_id");
			boolean  isApply = true ;
			// Decision table: a caller who is not the leader notifies the leader. A leader editing
			// someone else's record notifies the applicant. When caller, leader and applicant are
			// the same user, itemstate 1 notifies the applicant and any other value notifies the
			// leader.
			if(user.getId()==leaderid)
			{
				//如果是管理自己的申请
				if(leaderid==applyid)
				{
					if(itemstate==1)
					{
						isApply = false;
					}else
					{
						isApply =true;
					}
				}
				else
				{
					isApply =false;
				}
			}else
			{
				isApply = true;
			}
			if(isApply)
			{
				// This notice goes to the leader and links to
				// evection_apply_list.jsp?action=assess.
				FE_Util.SendAlarmInfoAndMail(con,
						user.getId(),
						user.getName(),
						leaderid,
						User.UserID2Name(leaderid),
						User.getMobile(leaderid),
						null,
						user.getName()+"\u7533\u8bf7"+(ds.getInt(0,"type_")==1?"\u8bf7\u5047":"\u51fa\u5dee")+"\uff0c\u8bf7<a href='evection_apply_list.jsp?action=assess'>\u6279\u590d</a>\u3002",
						"");
			}
			if(!isApply)
			{
				FE_Util.SendAlarmInfoAndMail(con,
						user.getId(),
						user.getName(),
						applyid,
						User.UserID2Name(applyid),
						User.getMobile(applyid),
						null,
						user.getName()+"\u5bf9\u60a8\u7684"+(ds.getInt(0,"type_")==1?"\u8bf7\u5047":"\u51fa\u5dee")+"\u7533\u8bf7\u4f5c\u4e86\u6279\u590d\u3002",
						"");
			}
				
			
		}catch(Exception e){
			// This replaces the success reply already set above whenever a later step, such as
			// sending a notice, throws.
			ret = "<ok>false</ok>"+
					"<error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		
		return ret;
	}
	
	 /**
     * 结束请假 或者出差 
     */
    public String  Over(String id)
    {
    	User  user = User.getUserFromRequest(this);
    	DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		try
		{
			con = dbf.getConnection();
			int nid = Integer.parseInt(id.trim());
			// The base query is limited to the caller's user_id, so a record owned by another user
			// is reported as not found.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  * from oa_evection where user_id= "+user.getId()+" and  id="+nid);
			ds.retrieve("id="+nid);
			if(ds.getRowCount()==0) throw new Exception("\u8be5\u8bb0\u5f55\u5df2\u7ecf\u4e0d\u5b58\u5728\u3002");
			ds.setUpdateProperty("oa_evection", "id", "*|~id", "id");
			// The record is stamped with the current time and isover 1.0; leaderid is then read
			// from the same saved row to address the notice.
			ds.setValue(0, "overtime", new Date());
			ds.setValue(0, "isover",1.0);
			if(!ds.update(true)) throw new Exception(ds.getError().getMessage());
			ret = "<ok>true</ok>";
			int  leaderid = ds.getInt(0, "leaderid");
			FE_Util.SendAlarmInfoAndMail(con,
					 user.getId(), user.getName(),
					 leaderid
					 ,User.UserID2Name(leaderid)
					 ,User.getMobile(leaderid)
					 , null,
					 user.getName()+(ds.getInt(0,"type_")==1?"\u8bf7\u5047":"\u51fa\u5dee")+"\u7ed3\u675f\uff0c\u73b0\u5728\u5df2\u7ecf\u6b63\u5e38\u4e0a\u73ed\u3002", "");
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
			
			 // The user_id filter limits deletion to the caller's own records; an id matching
			 // nothing still yields <ok>true</ok> because no affected-row count is checked here.
			 FF.SafeExecute(con," delete  from oa_evection  where  user_id="+user.getId()+"  and id=  "+Integer.parseInt(id.trim()));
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
