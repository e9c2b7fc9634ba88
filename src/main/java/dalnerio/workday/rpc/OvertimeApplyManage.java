/*
 * Handles remote calls on overtime applications stored in oa_overtime. Edit creates or updates one
 * application from a parameter map and notifies the leader named on the saved row. SetState lets
 * that leader set the state and notifies the applicant. On and Off stamp start and end times on
 * the caller's own row, and Delete removes such a row. Each method takes a connection from DBF,
 * releases it in finally, and replies with either "<ok>true</ok>" or
 * "<ok>false</ok><error>message</error>".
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

public class OvertimeApplyManage extends RemoteScripting {
	/**
	 * Only Delete assigns this field; the other methods read the caller into a local of the same
	 * name, which hides it.
	 */
	private User user;
	/**
	 * The body is empty, so every message passed here is dropped.
	 */
	public void log(String msg) {
	}

	/**
	 * Returns "<ok>true</ok><id>n</id>" with the stored id of the saved row, and sends the leader
	 * a notification on every save, whether the row was new or edited.
	 */
	public  String  Edit(HashMap param) {
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			int id = getSafeInt(param, "id");
			DataStore_2 ds = (DataStore_2) DataStoreFactory.newDataStore(con,
					"select  * from oa_overtime ");
			ds.retrieve("id=" + id);
			String guid;
			// When no row has this id, a new application is started: one row is inserted with a
			// fresh guid, state 0 and isover 0, and the parameters are then applied on top of it.
			if (ds.getRowCount() == 0) {
				ds.insertRow(0);
				guid = DataStoreFactory.newGUID();
				ds.setValue(0, "guid", guid);
				ds.setValue(0, "state", 0.0);
				ds.setValue(0, "isover", 0.0);
			}
			else{
				// An existing row keeps its guid, so the read-back below finds the same row.
				guid=ds.getString(0, "guid");
			}
			ds.setUpdateProperty("oa_overtime", "id", "*|~id", "id");
			Iterator it = param.keySet().iterator();
			while (it.hasNext()) {
				String col = (String) it.next();
				// Keys that are not columns of oa_overtime give a negative index and are skipped.
				// For example, {id, reason, x} writes only id and reason if x is not a column.
				if (ds.col2Index(col) < 0) continue;
				ds.setValue(0, col, param.get(col));
			}
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			// Reading back by guid finds the row whether it was just inserted or already existed.
			// Anything other than exactly one match is reported as an error.
			ds.retrieve("guid='"+guid+"'");
			if (ds.getRowCount()!=1) throw new Exception("数据无法取出");
			String ret = "<ok>true</ok><id>"+ds.getString(0, "id")+"</id>";
			// The recipient is taken from the saved row, so it is whichever leaderid the
			// parameters left in place.
			int leaderid=ds.getInt(0, "leaderid");
			FE_Util.SendAlarmInfoAndMail(con, user.getId(), user
					.getName(), leaderid, User
					.UserID2Name(leaderid), User
					.getMobile(leaderid), null,					
					user.getName()+"申请加班，请<a href='overtime_applyback.jsp'>批复</a>。", "");
			return ret;
		} catch (Exception e)	{
			return	new StringBuilder("<ok>false</ok><error>").append(e.getMessage()).append("</error>").toString();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	
	/**
	 * The query matches only rows whose leaderid is the caller. A row that is missing and a row
	 * addressed to another leader produce the same error. The state is stored exactly as given,
	 * while the message treats "1" as approved and any other value as not approved.
	 */
	public  String  SetState(String id,String state) {
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
		  	// A non-numeric id makes Integer.parseInt throw, and the catch turns that into the
		  	// error reply.
		  	DataStore_2 ds = (DataStore_2) DataStoreFactory.newDataStore(con,"select  * from oa_overtime where leaderid= "+user.getId()+" and  id="+Integer.parseInt(id));
			ds.retrieve("id=" + Integer.parseInt(id));
			if (ds.getRowCount()==0) throw new Exception("该记录已经不存在。");
			ds.setUpdateProperty("oa_overtime", "id", "*|~id", "id");
			ds.setValue(0, "state", state);			
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			String ret = "<ok>true</ok>";
			// The applicant to notify is read from the row's user_id column after the update.
			int applyUserID=ds.getInt(0, "user_id");
			FE_Util.SendAlarmInfoAndMail(con, user.getId(), user
					.getName(), applyUserID, User
					.UserID2Name(applyUserID), User
					.getMobile(applyUserID), null,
					user.getName()+((state.equals("1"))?"批准了您的加班申请。":"没有批准您的加班申请"), "");
			return ret;
		} catch (Exception e)	{
			return	new StringBuilder("<ok>false</ok><error>").append(e.getMessage()).append("</error>").toString();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Sets ontime to the current server time, but only on a row owned by the caller, because the
	 * query includes the user_id clause.
	 */
	public  String  On(String id) {
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
		  	DataStore_2 ds = (DataStore_2) DataStoreFactory.newDataStore(con,"select  * from oa_overtime where user_id= "+user.getId()+" and  id="+Integer.parseInt(id));
			ds.retrieve("id=" + Integer.parseInt(id));
			if (ds.getRowCount()==0) throw new Exception("该记录已经不存在。");
			ds.setUpdateProperty("oa_overtime", "id", "*|~id", "id");
			ds.setValue(0, "ontime", new java.util.Date());			
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			return "<ok>true</ok>";
		} catch (Exception e)	{
			return	new StringBuilder("<ok>false</ok><error>").append(e.getMessage()).append("</error>").toString();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Sets offtime to the current time and isover to 1 on the caller's own row, marking the
	 * overtime as finished.
	 */
	public  String  Off(String id) {
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
		  	DataStore_2 ds = (DataStore_2) DataStoreFactory.newDataStore(con,"select  * from oa_overtime where user_id= "+user.getId()+" and  id="+Integer.parseInt(id));
			ds.retrieve("id=" + Integer.parseInt(id));
			if (ds.getRowCount()==0) throw new Exception("该记录已经不存在。");
			ds.setUpdateProperty("oa_overtime", "id", "*|~id", "id");
			ds.setValue(0, "offtime", new java.util.Date());			
			ds.setValue(0, "isover", 1.0);			
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			return "<ok>true</ok>";

		} catch (Exception e)	{
			return	new StringBuilder("<ok>false</ok><error>").append(e.getMessage()).append("</error>").toString();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}	
	

	/**
	 * The result of SafeExecute is not examined, so the reply is true whenever no exception is
	 * thrown, even if no row matched the user_id and id.
	 */
	public  String  Delete(String id) {
		String ret="";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		user  = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			con.createStatement();
			FF.SafeExecute(con," delete  from oa_overtime  where  user_id="+user.getId()+"  and id=  "+Integer.parseInt(id));
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = new StringBuilder("<ok>false</ok><error>")
					.append(e.getMessage()).append("</error>").toString();
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

}
