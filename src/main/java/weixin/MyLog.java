/*
 * Work-log methods over oa_worklog rows, which are found by guid or id and owned by user_id.
 * loadLog returns the row for a guid, or an unsaved default row when none exists. loadMyLog lists
 * the current user's entries for one rq. myLogAdd inserts or updates a row after checking that rq
 * falls inside a window of work days around today. myLogRemove takes an id. Every method returns
 * the {success, message, errorcode} envelope and reports failures through message.
 */
package weixin;

import java.sql.Connection;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.applet.DateTool;
import dalnerio.flow.engine.FE_Util;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class MyLog extends ZRPC
{
	public JSONObject loadLog(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection userCon = null;
		try
		{
			String guid= p.getString("guid","");
			int userid = user.getId();
			userCon = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(userCon, "select * from   oa_worklog  where  guid='"+guid.replace("'", "''")+"'    ");
			ds.retrieve();
			// With no match, a default row is built in memory only and never updated, so the
			// client receives values to fill in.
			if(ds.getRowCount()==0)
			{
				//-------------------------------添加------------------------------
				ds.insertRow(0);
				ds.setValue(0, "id", 0);
				dalnerio.flow.applet.DateTool dt=new dalnerio.flow.applet.DateTool();
				// rq is read in yyyyMMdd form, and today's date is used when it is absent.
				java.util.Date d=dt.yyyyMMdd2Date(p.getString("rq", FF.Get_yyyyMMdd_Date(new java.util.Date())));
				ds.setValue(0, "rq", d);//oa_worklog日期和日志的日期
				ds.setValue(0, "rqserver", new java.util.Date());
				//在表中，早上为0，晚上为1
				ds.setValue(0, "class_id", 0);
				// An hour value of 12 still counts as morning (0), and 13 or later gives 1.
				if (dt.getHourOfDay(new java.util.Date())>12)
				{
					ds.setValue(0, "class_id", 1);
				}
				// The default row gets a new guid, so a later myLogAdd with that guid finds no row
				// and inserts one.
				ds.setValue(0, "guid", DataStoreFactory.newGUID());
				ds.setValue(0, "user_id", user.getId());
				ds.setValue(0, "revert_", 0);
				ds.setValue(0, "viewbyloginer", 0);	
				ds.setValue(0, "viewbyworkmate", 0);	
				ds.setValue(0, "viewbyleader", 1);	
			}
			JSONArray ja = new JSONArray();
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				ja.put(ds.getJSON(i, true));
			}
			ret.put("data", ja);
			return ret;
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally
		{
			dbf.ReleaseConnection(userCon);
		}
	}
	
	public JSONObject loadMyLog(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection userCon = null;
		try
		{
			String rq=p.getString("rq" , "");
			int userid = user.getId();
			userCon = dbf.getConnection();
			// The sort puts class_id 0 entries before 1, each ordered by server time.
			DataStore_2 ds = DataStoreFactory.newDataStore(userCon, "select * from   oa_worklog  where user_id="+userid+"  and rq='"+rq.replace("'", "''")+"' order by class_id , rqserver  asc   ");
			ds.retrieve();
			JSONArray ja = new JSONArray();
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				ja.put(ds.getJSON(i, true));
			}
			ret.put("data", ja);
			return ret;
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally
		{
			dbf.ReleaseConnection(userCon);
		}
	}
	
	public JSONObject myLogAdd(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection userCon = null;
		Connection con=null;
		
		try
		{
			int userid = user.getId();
			  String rq=p.getString("rq");
			  String guid =p.getString("guid" , "");
			  // An empty or missing guid gets a fresh one, which forces the insert path below.
			  if(guid.equals(""))
				  guid=DataStoreFactory.newGUID();
			  int classid =p.getInt("class_id" , 0);
			  String log=p.getString("log");
			 
			  
			  userCon=dbf.getConnection();
			  con=dbf.getConnection();
			  //-----------------------------------检测日志编号是否存在工作日志---------------------------------------
				DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_worklog  ");
				ds.retrieve("guid='"+guid.replace("'", "''")+"'");
				Date logDateOnServer=new Date();
				// Anything other than exactly one row, zero or duplicates, takes the insert path.
				// insertRow(0) then puts the new row at index 0, where all later setValue calls
				// land.
				if(ds.getRowCount()!=1)
				{
					ds.insertRow(0);	
					ds.setValue(0,"lastcritiquedate", new Date());
					ds.setValue(0,"critiquecount"	, 0);
					ds.setValue(0,"guid", guid);
					ds.setValue(0,"schedule_run_id", 0);
					ds.setValue(0,"rq"	,rq);
					ds.setValue(0,"rqserver"	, logDateOnServer);					
					DateTool dt=new DateTool();
				}
				ds.setUpdateProperty("oa_worklog","id","*|~id","id");//自动更新
				ds.setValue(0,"user_id"	,user.getId());
				//------------------------------ 确定一个区间，可以填写日志-----------------------------------
				
				int worklogdays=	FF.getIntFromMap(System_BaseInfo.getInstance(request).GlobalConfig,"worklogdays",5)+1;
				int worklogdays2=	FF.getIntFromMap(System_BaseInfo.getInstance(request).GlobalConfig,"worklogdays2",2)+1;
				java.util.Date leftDay=FE_Util.getPriorWorkDay(con, new java.util.Date(), worklogdays, user.getUnit());
				java.util.Date rightDay=FE_Util.getNextWorkDay(con, new java.util.Date(), worklogdays2, user.getUnit());
				DateTool dt=new DateTool();
				java.util.Date d=dt.yyyyMMdd2Date(rq);
				// rq must pass both isAfterDate against leftDay and isBeforeDate against rightDay.
				// Otherwise nothing is written and the message names the rejected date.
				if(!dt.isAfterDate(d, leftDay) || !dt.isBeforeDate(d, rightDay ))
				{
						throw new Exception(rq+"不允许修改或新增日志");
				}
				
				// rq is set again so that updating an existing row also moves it to the requested
				// date.
				ds.setValue(0,"rq"	,rq);
				  ds.setValue(0,"log"	,log);
				  ds.setValue(0,"class_id",classid);
				  // title receives the same text as log.
				  ds.setValue(0,"title"		,log);
				  ds.setValue(0,"revert_",0);
				  ds.setValue(0,"viewbyloginer",0);	
				  ds.setValue(0,"viewbyworkmate"	,0);	
				  ds.setValue(0,"viewbyleader"	,1);	
				  ds.setValue(0,"thirdrelation"	,"");	
				  // A false result from update raises the data store's own error message.
				  if(!ds.update(true))
					  throw new Exception(ds.getError().getMessage());
			  
			 return ret;
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally
		{
			dbf.ReleaseConnection(userCon);
			// Two connections were obtained above, and both are released here.
			dbf.ReleaseConnection(con);
		}
	}
	
	public JSONObject myLogRemove(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;

		try
		{
			con = dbf.getConnection();
			int userid = user.getId();
			// getString without a default throws when id is missing, before any SQL runs.
			String id= p.getString("id");
			FF.SafeExecute(con, " delete from oa_worklog  where id='"+id.replace("'", "''")+"' " );
			return ret;
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally
		{
			dbf.ReleaseConnection(con);
		}
	}

}
