/*
 * Remote-script endpoints for oa_attendance_type rows, answering with <ok>, <id> and <error>
 * fragments. Edit looks up the row by id and creates it with a sequence id and a new GUID when
 * absent. It then copies each request key that names a real column, saves, and re-reads by GUID to
 * confirm the row exists. Delete removes a row by numeric id. Each call opens and releases its own
 * connection.
 */
package dalnerio.workday.rpc;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class AttendanceTypeManage extends RemoteScripting{
	private User  user;
	public void log(String msg)
	{
	}
	

	public String Edit(HashMap param)
	{
		User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		try
		{
			con = dbf.getConnection();
			int id = getSafeInt(param,"id");
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  * from oa_attendance_type ");
			ds.retrieve("id="+id);
			String guid ;
			// No row with this id means a new record is created.
			if(ds.getRowCount()==0)
			{
					
					 // The sequence is initialised from the current max(id) before drawing, so the
					 // new id lands above existing ones.
					 Sequence.InitSequence(con,"oa_attendance_type.id"," select max(id) from oa_attendance_type");
					id = Sequence.NextSequence(con,"oa_attendance_type.id");
					ds.insertRow(0);
					guid = DataStoreFactory.newGUID();
					ds.setValue(0,"guid",guid);
					ds.setValue(0,"id",id);
			}else{
				guid=ds.getString(0,"guid");
			}
			ds.setUpdateProperty("oa_attendance_type","id","*","id");
			
			// Keys that are not columns of the table are skipped, so extra request fields are
			// ignored.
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
			// Re-applied after the copy loop because a param named "id" would otherwise overwrite
			// the sequence or looked-up id.
			ds.setValue(0,"id",id);
			if(!ds.update(true)) throw new Exception(ds.getError().getMessage());
			// Reading back by guid confirms the save; a missing row raises the error message
			// below.
			ds.retrieve("guid='"+guid+"'");
			if(ds.getRowCount()==1)
			{
				ret = "<ok>true</ok><id>"+id+"</id>";
			}
			else
			{
				throw new Exception("\u6570\u636e\u65e0\u6cd5\u53d6\u51fa");
			}
			
		}catch(Exception e){
			// Every failure, including a failed update or missing row, is reported as
			// <ok>false</ok> with the exception message.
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
			
			 // A non-numeric id throws NumberFormatException, which is returned in the error
			 // reply.
			 FF.SafeExecute(con," delete  from oa_attendance_type  where id=  "+Integer.parseInt(id.trim()));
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
