/*
 * Edits a work item (oa_mywork) and its processing steps (oa_mywork_process) through JSON calls:
 * listing steps, deleting a work with its child rows, and changing a start date, a step's rated
 * days or a step's processing date. Each public method starts its reply as success true with an
 * empty message. Any exception sets success to false and carries its message, and the pooled
 * connection is released in finally. Date and day edits recount a step's realdays with
 * FE_Util.getWorkDays for the work's unit and reset its ontime flag with WorkOnTimeTest.
 * setRatedDays and setProcessDate then call checkWork to roll step totals up to the work row.
 */
package dalnerio.flow.jsprpc;

import java.sql.Connection;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.applet.DateTool;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

@SuppressWarnings("serial")
public class FlowProcessModify extends ZRPC
{
	/**
	 * Lists the steps of work id (default 1), oldest commit first, with ties broken by step id.
	 * The select adds two empty columns, which the loop fills for each row with the executor's
	 * display name and the node name looked up from nodeguid. The store is then returned as a JSON
	 * array alongside the work's subject.
	 */
	@SuppressWarnings("unused")
	public JSONObject getProcessList(JSONObject p) {
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			int id = p.getInt("id", 1);
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  a.*  , ''  as  usershowname  , '' as  nodename   from oa_mywork_process  a    where   workid=" + id + " order by commitdate asc , id asc ");
			ds.retrieve();
			for(int i=0;i<ds.getRowCount();i++){
				int executorid = ds.getInt(i, "executorid");
				ds.setValue(i, "usershowname", User.UserID2ShowName(executorid));
				ds.setValue(i, "nodename", FlowUtil.GUID2NodeName2(con, ds.getString(i, "nodeguid")));
			}
			ret.put("subject", FF.GetStringFromSQL(con, "select  subject  from oa_mywork where id="+id));
			ret.put("list", FF.dataStore2JSONArray(ds));
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	@SuppressWarnings("unused")
	public JSONObject deleteWork(JSONObject p) {
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			int id = p.getInt("id", 1);
			con = dbf.getConnection();
			// Checks that the work exists first, so a stale id is reported as a failure instead of
			// deleting nothing.
			int count = FF.GetIntFromSQL(con," select count(*) from oa_mywork where id="+id);
			if(count==0){
				throw new Exception("该工作已经不存在。");
			}
			// Removes the work row, then the rows keyed by workid in eight child tables, each as a
			// separate statement through FF.SafeExecute.
			FF.SafeExecute(con, " delete oa_mywork where id="+id);
			FF.SafeExecute(con, " delete oa_mywork_defer where workid="+id);
			FF.SafeExecute(con, " delete oa_mywork_delegateapply where workid="+id);
			FF.SafeExecute(con, " delete oa_mywork_delegatehistory where workid="+id);
			FF.SafeExecute(con, " delete oa_mywork_needdays where workid="+id);
			FF.SafeExecute(con, " delete oa_mywork_pass where workid="+id);
			FF.SafeExecute(con, " delete oa_mywork_postil where workid="+id);
			FF.SafeExecute(con, " delete oa_mywork_process where workid="+id);
			FF.SafeExecute(con, " delete oa_mywork_withdraw where workid="+id);
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	@SuppressWarnings("unused")
	public JSONObject setStartDate(JSONObject p) {
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			int processid = p.getInt("processid", 0);
			int workid = p.getInt("workid", 0);
			// Missing date parts default to year 2000, month 1, day 1, 01:01, and seconds are
			// always 0. A null result from createDate rejects the input before any connection is
			// taken.
			int Y = p.getInt("year", 2000);
			int M = p.getInt("month", 1);
			int D = p.getInt("day", 1);
			int h = p.getInt("hour", 1);
			int m = p.getInt("minute", 1);
			DateTool dt = new DateTool();
			Date d = dt.createDate(Y+"",M+"",D+"",h+"",m+"" , "0");
			if (d==null){
				throw new Exception("不是合法的日期。");
			}
			con = dbf.getConnection();
			DataStore_2 ds = null;
			ds = DataStoreFactory.newDataStore(con, "select    *  from  oa_mywork where id="+workid);
			ds.setUpdateProperty("oa_mywork", "id", "*", "id");
			ds.retrieve();
			// rq holds the work's start date; the row's unit is read after the update and drives
			// the work-day count below.
			ds.setValue(0, "rq", d);
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			int unit = ds.getInt(0, "unit");

			ds = DataStoreFactory.newDataStore(con, "select  *  from  oa_mywork_process  where id="+processid);
			ds.setUpdateProperty("oa_mywork_process", "id", "*", "id");
			ds.retrieve();
			ds.setValue(0, "commitdate", d);
			Date processDate = ds.getDate(0, "processdate");
			int needdays = ds.getInt(0, "needdays");
			// realdays counts work days from the step's processdate to the new commit date, and
			// ontime compares that count with the step's needdays.
			int dodays   = FE_Util.getWorkDays(con, processDate, d, unit);
			ds.setValue(0, "realdays", dodays);
			ds.setValue(0, "ontime", FE_Util.WorkOnTimeTest(needdays,dodays));
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	@SuppressWarnings("unused")
	public JSONObject setRatedDays(JSONObject p) {
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			int processid = p.getInt("processid", 0);
			int workid = p.getInt("workid", 0);
			int days = p.getInt("days", 0);
			con = dbf.getConnection();
			int unit = FF.GetIntFromSQL(con, "select unit from oa_mywork where id=" + workid);
			DataStore_2 ds = null;
			ds = DataStoreFactory.newDataStore(con, "select  *  from  oa_mywork_process  where id="+processid);
			ds.setUpdateProperty("oa_mywork_process", "id", "*", "id");
			ds.retrieve();
			// The new value replaces both rateddays and needdays; realdays is then recounted
			// between the step's existing processdate and commitdate.
			ds.setValue(0, "rateddays", days);
			ds.setValue(0, "needdays", days);
			Date commitDate = ds.getDate(0, "commitdate");
			Date processDate = ds.getDate(0, "processdate");
			int needdays = days;
			int dodays   = FE_Util.getWorkDays(con, processDate, commitDate, unit);
			ds.setValue(0, "realdays", dodays);
			ds.setValue(0, "ontime", FE_Util.WorkOnTimeTest(needdays,dodays));
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			// A null date leaves the work's processdate unchanged while its day totals are
			// recomputed.
			this.checkWork(con, workid, null, unit);
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	

	@SuppressWarnings("unused")
	public JSONObject setProcessDate(JSONObject p) {
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			int processid = p.getInt("processid", 0);
			int workid = p.getInt("workid", 0);
			int Y = p.getInt("year", 2000);
			int M = p.getInt("month", 1);
			int D = p.getInt("day", 1);
			int h = p.getInt("hour", 1);
			int m = p.getInt("minute", 1);
			DateTool dt = new DateTool();
			Date d = dt.createDate(Y+"",M+"",D+"",h+"",m+"" , "0");
			if (d==null){
				throw new Exception("不是合法的日期。");
			}
			con = dbf.getConnection();
			int unit = FF.GetIntFromSQL(con, "select unit from oa_mywork where id=" + workid);
			DataStore_2 ds = null;
			// The select has no where clause, so the same store can later be re-retrieved with a
			// guid filter to load each following step.
			ds = DataStoreFactory.newDataStore(con, "select  *  from  oa_mywork_process  ");
			ds.setUpdateProperty("oa_mywork_process", "id", "*", "id");
			ds.retrieve(" id="+processid);
			Date commitDate = ds.getDate(0, "commitdate");
			Date processDate = d;
			ds.setValue(0, "processdate", processDate);
			int needdays = ds.getInt(0, "needdays");
			// The span runs from the new processdate to the step's existing commitdate.
			int dodays   = FE_Util.getWorkDays(con, processDate, commitDate, unit);
			ds.setValue(0, "realdays", dodays);
			ds.setValue(0, "ontime", FE_Util.WorkOnTimeTest(needdays,dodays));
			String processGuid = ds.getString(0, "guid");
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			DataStore_2 dsPass = DataStoreFactory.newDataStore(con, "select  *  from oa_mywork_pass");
			dsPass.setUpdateProperty("oa_mywork_pass", "id", "*", "id");
			// Pass rows link this step to the steps that follow it; each one's commitdate moves to
			// the new date.
			dsPass.retrieve(" process_guid_from='"+processGuid+"'");
			for( int i=0;i<dsPass.getRowCount();i++){
				dsPass.setValue(i, "commitdate", processDate);
				String process_guid_to = dsPass.getString(i, "process_guid_to");
				// Reloads ds with the target step, which replaces the edited step already saved
				// above.
				ds.retrieve(" guid='"+process_guid_to + "'");
				ds.setValue(0, "commitdate", d);
				// A target in state 3 also takes d as its processdate, so its realdays is then
				// counted from d to d.
				if( ds.getInt(0, "state") == 3){
					ds.setValue(0, "processdate", d);
				}
				Date processDate2 = ds.getDate(0, "processdate");
				// A target without a processdate keeps its realdays and ontime unchanged.
				if( processDate2!=null ){
					int needdays2 = ds.getInt(0, "needdays");
					int dodays2   = FE_Util.getWorkDays(con, processDate2, d, unit);
					ds.setValue(0, "realdays", dodays2);
					ds.setValue(0, "ontime", FE_Util.WorkOnTimeTest(needdays2,dodays2));
				}
				if (!ds.update(true)) {
					throw new Exception(ds.getError().getMessage());
				}
			}
			// All pass rows are written in one update after the loop, once every target step has
			// already been saved.
			if (!dsPass.update(true)) {
				throw new Exception(dsPass.getError().getMessage());
			}
			this.checkWork(con, workid, d, unit);
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	/**
	 * Recomputes the work row's totals only when its state is 1; in any other state the row is
	 * left as is. When d is given it becomes the work's processdate. realdays is the work-day
	 * count from processdate to rq, the start date.
	 */
	public void checkWork(Connection con , int workid , Date d , int unit){
		DataStore_2 dsWork = DataStoreFactory.newDataStore(con, "select * from oa_mywork where  id="+workid) ;
		dsWork.retrieve();
		dsWork.setUpdateProperty("oa_mywork", "id", "*|~id", "id");
		if (dsWork.getInt(0, "state")==1) {
			if(d!=null){
				dsWork.setValue(0, "processdate", d);
			}
			Date processdate =dsWork.getDate(0, "processdate");
			int realdays = FE_Util.getWorkDays(con, processdate, dsWork.getDate(0, "rq"), unit);
			dsWork.setValue(0, "realdays", realdays);
			
			// Sums rateddays, needdays and realdays over all steps of the work. Each column is
			// wrapped in the function named by dbf_isnull with a default of 0.
			DataStore_2 dsDays = DataStoreFactory.newDataStore(con, "select   "
					+ "sum("+DBFunction.dbf_isnull(con)+"(rateddays,0)) , sum( "
					+DBFunction.dbf_isnull(con)+"(needdays,0))  , sum( "+DBFunction.dbf_isnull(con)+"(realdays,0))    from oa_mywork_process  where workid="+workid);
			dsDays.retrieve();
			int workRatedDays = dsDays.getInt(0, 0);
			int workNeedDays = dsDays.getInt(0, 1);
			int workRealDays = dsDays.getInt(0, 0);
			dsWork.setValue(0	, "rateddays", workRatedDays);
			dsWork.setValue(0	, "needdays", workNeedDays);
			// The work's ontime compares the summed needdays with the work-level realdays computed
			// above, not with a sum over the steps.
			int ontime = FE_Util.WorkOnTimeTest(workNeedDays , realdays);
			dsWork.setValue(0, "ontime", ontime);
			dsWork.update(true);
		}
	}
}
