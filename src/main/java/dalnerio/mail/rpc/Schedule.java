/*
 * Remote-scripting handlers for schedules, their sub-items, coadjutants and per-run state and
 * logs. Each public handler returns a small tag fragment: "<ok>true</ok>" plus echoed values, or
 * "<ok>false</ok><error>message</error>". The instance handlers read the current user from the
 * request, borrow a connection from DBF and release it in finally. Edit copies submitted fields
 * onto the oa_schedule row, derives rq_full and the comma lists of repeat days, reconciles
 * oa_schedule_item rows and commits both in one transaction before starting ScheduleAnalyze.
 * GetScheduleDetailInfo checks who may view a run and renders it as HTML through a paper template.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class Schedule extends RemoteScripting
{
	public void log(String s){
	}
	
	// doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String s){
		// Null is returned unchanged, and string concatenation then puts the text null between the
		// quotes.
		if(s==null)return null;
		return s.replace("'", "''");
	}

	// parses a numeric id so it can be placed unquoted in SQL
	private static String toSqlInteger(String s){
		// Leading and trailing spaces are dropped, so " 42 " gives "42". Empty or non-numeric text
		// throws NumberFormatException, and null throws on trim; every caller catches this and
		// reports it as an error.
		return String.valueOf(Long.parseLong(s.trim()));
	}
		
	/**
	 * The current user becomes both creator and owner of the schedule.
	 */
	public      String  Edit(HashMap param)
	{
	     
			User user=User.getUserFromRequest(this);
			int userid=user.getId();
			return Edit(param,userid,userid);

		
	}

	
	/**
	 * Hands a fresh connection to the static overload and turns any exception from it into the
	 * error fragment.
	 */
	public  String setParent(String guid,String parent_guid){
		
		DBF dbf=DBF.getInstance();
		User user=User.getUserFromRequest(this);
		Connection con=null;
		String ret="";
		
		try{
			
			con=dbf.getConnection();
			 
			ret=setParent(con,guid,parent_guid);
			
		}catch(Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		
		return ret;
	}

		
	/**
	 * Looks up the parent schedule's numeric id by its guid. It then writes the parent guid and id
	 * onto the oa_schedule and oa_schedule_run rows that match guid. Autocommit is switched off
	 * first, so both updates commit together or are rolled back together. The finally block
	 * releases the connection it was given, so the caller must not use that connection afterwards.
	 */
	public  static String  setParent(Connection con,String guid,String parent_guid)
	{
		DBF dbf=DBF.getInstance();
		
		
		String ret="";
		
		try{
			dbf.setAutoCommit(con,false);  

			int parent_scheduleid=FF.GetIntFromSQL(con,"select  id from  oa_schedule  where  guid='"+escapeSql(parent_guid)+"'");
			

			FF.SafeExecute(con,"update oa_schedule  set parent_guid='"+escapeSql(parent_guid)+"' , parent_scheduleid ="+parent_scheduleid+"  where  guid='"+escapeSql(guid)+"'");
			
			FF.SafeExecute(con,"update oa_schedule_run  set parent_guid='"+escapeSql(parent_guid)+"' , parent_scheduleid ="+parent_scheduleid+"  where  guid='"+escapeSql(guid)+"'");
	
			
			dbf.commit(con);
			ret="<ok>true</ok>";
		}catch(Exception e){
			dbf.rollback(con);
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";

		}finally{
			
			dbf.ReleaseConnection(con);
		}
		
		return ret;
	
}
	/**
	 * Saves one schedule from the submitted map. A guid with no matching row makes a new row with
	 * a fresh GUID. Validation failures throw messages that end up in the error fragment. The
	 * parameter map must hold repeat_week_1..7, repeat_every_month_1..12 and
	 * repeat_every_month_days_1..31 as integer text, or the later loops throw.
	 */
	public static  String  Edit(HashMap param,int creator_id,int user_id)
	{	
		String guid=getSafeString(param,"guid");
		String name=getSafeString(param,"name");
		String uuid="";

		DBF dbf=DBF.getInstance();
		Connection con=null;
		if(guid.equals("")){
			guid="";
		}
		String ret="";
		
		try{
			con=dbf.getConnection();
			// The name must be non-empty and contain no space; either failure is reported before
			// anything is read.
			if(name.equals(""))
				throw new Exception("名称不能为空。");
			if(name.indexOf(" ")>=0)
				throw new Exception("名称不能有空格。");						
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_schedule  where guid='"+escapeSql(guid)+"'");
			ds.retrieve();
			// With no matching row, a blank row is inserted at 0 so all later setValue calls
			// address row 0 in both the new and existing cases.
			if(ds.getRowCount()==0){
				ds.insertRow(0);
				guid=DataStoreFactory.newGUID();
			}
			ds.setUpdateProperty("oa_schedule","id","*|~id","id");
			String col;
			HashMap subItemMap=new HashMap();
			for (Iterator it = param.keySet().iterator(); it.hasNext(); ) {
				col=(String)it.next();
				FF.log(col+" = "+param.get(col));
				

					// A key such as "subitem3" with value " Buy paper " records "Buy paper" ->
					// "3": the trimmed text becomes the item name and the suffix its order. Blank
					// values skip the rest of the loop. When two keys carry the same name, the one
					// iterated last wins, and HashMap order is unspecified.
					if(col.startsWith("subitem")){
						String s=(String)param.get(col);
						s=s.trim();
						if(s.equals(""))continue;
						subItemMap.put(s, col.substring(7));
						
					}

					// Keys with no matching column, including subitem keys, are dropped, so the
					// map may carry fields unrelated to the row.
					if(!ds.columnExists(col)){
						
						continue;
					}				
					ds.setValue(0,col, param.get(col));
									

			}
			
			
			
			
			
			// Read after the copy loop, so these are the submitted values when present, otherwise
			// the stored ones. rq must be non-null, since Calendar.setTime throws on null.
			Date terminate_date=(Date)ds.getValue(0,"terminate_date");
			Calendar cal=Calendar.getInstance();
			Date rq=(Date)ds.getValue(0,"rq");
			cal.setTime(rq);
			
			// The day comes from rq and the time from rq_hour and rq_minute, with seconds zeroed;
			// hour 9 and minute 30 give rq_full on the rq day at 09:30:00.
			cal.set(Calendar.HOUR_OF_DAY, ds.getInt(0,"rq_hour"));
			cal.set(Calendar.MINUTE, ds.getInt(0,"rq_minute"));
			cal.set(Calendar.SECOND, 0);
			Date fullDate=cal.getTime();
			ds.setValue(0,"rq_full", fullDate);
			int itemStatus=ds.getPrimaryBuffer().getItemStatus(0,"rq_full");
			
			if(itemStatus==3||itemStatus==1){
				if(fullDate.before( new Date())){
					
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy.MM.dd HH:mm");
				}
			}
			// Any repeat type other than "once" needs a termination date that is not before rq and
			// not more than one year after now.
			String repeatType=ds.getString(0,"repeat_type");
			if(!repeatType.equals("once")){
				if(terminate_date==null)throw new Exception("必须定义终止日期");
				if(terminate_date.before(rq))throw new Exception("终止日期必须大于开始日期");
				Date td=new Date();
				
				// cal is reused here only after fullDate has been taken from it, so moving this
				// earlier would change rq_full.
				cal.setTime(td);
				cal.add(Calendar.YEAR, 1);
				td=cal.getTime();
				
                if(td.before(terminate_date)) throw new Exception("终止日期距离今天不能超过1年");
				
				
					
			}

				// "everyday" and "everyweek" need a positive interval; 0 or a negative value is
				// rejected with that value in the message.
				if(repeatType.equals("everyday")){
					int tn=ds.getInt(0,"repeat_every_n_day");
					if(tn<=0)throw new Exception("不允许每"+String.valueOf(tn)+"天重复执行");
				}
				if(repeatType.equals("everyweek")){
					int tn=ds.getInt(0,"repeat_every_n_week");
					if(tn<=0)throw new Exception("不允许每"+String.valueOf(tn)+"周重复执行");
				}

					String	details=ds.getString(0,"details");
				
					// The stored details are whatever FF.SafeHTMLSource returns for the submitted
					// text, called with a null request.
					details=FF.SafeHTMLSource(null, details,true);
					
					
					ds.setValue(0,"details",details);

			
				
			
			// Set after the copy loop, so submitted values for guid, user_id or creator_id are
			// always overridden.
			ds.setValue(0,"guid",guid);
			ds.setValue(0,"user_id",user_id);
			ds.setValue(0,"creator_id",creator_id);
			int i=0;	
			// Builds a comma-delimited list of flagged weekdays: repeat_week_1=1 and
			// repeat_week_3=1 with the rest 0 give ",1,3,", and no flags give ",". A key that is
			// missing or not integer text throws, and Edit fails.
			StringBuffer sb=new StringBuffer(100);
			sb.append(",");
			for(i=1;i<=7;i++){
				
				if(new Integer(param.get("repeat_week_"+String.valueOf(i)).toString()).intValue()==1){
					sb.append(String.valueOf(i));
					sb.append(",");
				}
			}
			ds.setValue(0,"repeat_week_n",sb.toString());
			
			// The buffer is cleared and restarted with "," so each list is built independently
			// from the same StringBuffer.
			sb.delete(0,sb.length());
			sb.append(",");
			for(i=1;i<=12;i++){	
				if(new Integer(param.get("repeat_every_month_"+String.valueOf(i)).toString()).intValue()==1){
					sb.append(String.valueOf(i));
					sb.append(",");
				}
			}
			
			ds.setValue(0,"repeat_every_month_n",sb.toString());
			
			sb.delete(0, sb.length());
			
			sb.append(",");
			for(i=1;i<=31;i++){	
				if(new Integer(param.get("repeat_every_month_days_"+String.valueOf(i)).toString()).intValue()==1){
					sb.append(String.valueOf(i));
					sb.append(",");
				}
			}
		
			ds.setValue(0,"repeat_every_month_days",sb.toString());
			
			// Reconciles stored sub-items with the submitted names. Rows whose name was submitted
			// take the new order and leave the map; the others are deleted. Walking backwards
			// keeps deleteRow from shifting rows not yet visited.
			DataStore_2 itemDs=DataStoreFactory.newDataStore(con,"select * from oa_schedule_item where guid='"+escapeSql(guid)+"' order by showorder asc ");
			itemDs.setUpdateProperty("oa_schedule_item","id","*|~id","id");
			int rowCount=itemDs.retrieve();
			for(i=rowCount-1;i>=0;i--){
				String itemName=itemDs.getString(i,"name");
				if(subItemMap.containsKey(itemName)){
					itemDs.setValue(i,"showorder",subItemMap.get(itemName));	
					subItemMap.remove(itemName);
				}else{
					itemDs.deleteRow(i);
				}
				
				
				
			}
			
			// Names still in the map were not stored yet, so each becomes a new row carrying this
			// schedule's guid and its submitted order.
			for (Iterator it = subItemMap.keySet().iterator(); it.hasNext(); ) {
				String itemName=(String)it.next();
				int newRow=itemDs.insertRow(9999);
				itemDs.setValue(newRow,"guid",guid);
				itemDs.setValue(newRow,"name",itemName);
				itemDs.setValue(newRow,"showorder",subItemMap.get(itemName));	
				
			}
			// After sorting, showorder is renumbered 1..n, so submitted orders 2 and 5 become 1
			// and 2.
			itemDs.setOrderBy("showorder asc");
			itemDs.sort();
			for(i=0;i<itemDs.getRowCount();i++){
				itemDs.setValue(i, "showorder", i+1);
			}
				
			
			// Autocommit is turned off only now, so the reads above run normally and only the two
			// updates share the transaction.
			dbf.setAutoCommit(con,false);  	
			if(ds.update(true)){
				// The id is read back by guid after the schedule update, so a newly inserted
				// schedule also supplies its id to every item row.
				int scheduleid=FF.GetIntFromSQL(con, "select id from oa_schedule where guid='"+escapeSql(guid)+"'");
				for(i=0;i<itemDs.getRowCount();i++){
					itemDs.setValue(i, "scheduleid", scheduleid);
				}
				if(itemDs.update(true)){
					dbf.commit(con);		
					// ScheduleAnalyze is created and started only after the commit, and only when
					// both updates succeeded.
					ScheduleAnalyze sa=new ScheduleAnalyze(guid);
					sa.start();		
					ret="<ok>true</ok><guid>"+guid+"</guid>"+"<name>"+name+"</name>";
				}else{
					dbf.rollback(con);
					throw new Exception(ds.getError().getMessage()+itemDs.getError().getMessage());
				}
				
				
				
			}else{
				dbf.rollback(con);
				throw new Exception(ds.getError().getMessage());
			}	
		}catch(Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		   
		}finally{
			
			dbf.ReleaseConnection(con);
		}
		return ret;
	}


	
		
	/**
	 * Deletes the oa_schedule, oa_schedule_run and oa_schedule_run_log rows for guid as three
	 * separate statements, with no transaction set up here.
	 */
	public      String  Delete(String guid)
	{	
		
		DBF dbf=DBF.getInstance();
		User user=User.getUserFromRequest(this);
		Connection con=null;
		
		String ret="";
		try{
			con=dbf.getConnection();
			FF.SafeExecute(con,"delete from oa_schedule    where  guid='"+escapeSql(guid)+"'");
			FF.SafeExecute(con,"delete from oa_schedule_run    where  guid='"+escapeSql(guid)+"'");
			FF.SafeExecute(con,"delete from oa_schedule_run_log    where  guid='"+escapeSql(guid)+"'");
			ret="<ok>true</ok>";

			 

		}catch(Exception e){
			
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		
		return ret;
	}
	 
	 /**
	  * usernames is split on commas, and each name is trimmed, with blanks skipped. The first
	  * unknown name throws and stops the loop; names before it were already written by their own
	  * updates and are not undone here.
	  */
	 public      String  AddCoadjutant(String guid,String usernames)
	{	
		 
			User user=User.getUserFromRequest(this);
			DBF dbf=DBF.getInstance();
			Connection con=null;
			String ret="";

			try{

				con = dbf.getConnection();
			 
				StringTokenizer stk=new StringTokenizer(usernames,",");
				String t;
				while(stk.hasMoreTokens()){
					t=stk.nextToken().trim();
					if(t.equals(""))continue;

					AddCoadjutant(con, guid, t);
					
				}
				
				
				  
			
			ret="<ok>true</ok>";
			}catch(Exception e){
				ret="<ok>false</ok><error>"+e.getMessage()+"</error>";;
			}finally{
				dbf.ReleaseConnection(con);
			}
			return ret;
		
	}
	
	
	 /**
	  * Resolves username to a news_user id and links it to the schedule with an empty work_ text.
	  * A link that already exists as exactly one row is left as is, and an unknown name throws.
	  */
	 public       void   AddCoadjutant(Connection con,String guid,String username)
		throws Exception
		{
		 
			
			
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  id  from  news_user  where  name='"+escapeSql(username)+"'");
			
			ds.retrieve();
			if(ds.getRowCount()==0)throw new Exception( "查无此人");
			// If several users share the name, the first returned row's id is used.
			int user_id=ds.getInt(0,0);
			ds.setSelect("select * from oa_schedule_coadjutant where guid='"+escapeSql(guid)+"' and user_id="+String.valueOf(user_id));
			ds.retrieve();
			if(ds.getRowCount()==1){
				return;
				 
			}
			
			// The same datastore is pointed at the whole coadjutant table before inserting, so the
			// new row is written to oa_schedule_coadjutant.
			ds.setSelect("select * from oa_schedule_coadjutant ");
			ds.setUpdateProperty("oa_schedule_coadjutant","id","*|~id","id");
			ds.insertRow(0);
			ds.setValue(0,"guid",guid);
			ds.setValue(0,"user_id",user_id);
			ds.setValue(0,"work_","");
			if(!ds.update(true)){						
				throw new Exception(ds.getError().getMessage());
			}
			
			
	 }
	
	/**
	 * Replaces the work_ text of the one coadjutant row for this schedule and user. userid must be
	 * integer text, and a row count other than one is reported as possibly deleted.
	 */
	public      String  SetCoadjutantWork(String guid,String userid,String work)
	{
		
		DBF dbf=DBF.getInstance();
		
		Connection con=null;
		String ret="";

		try{
			con=dbf.getConnection();
			
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_schedule_coadjutant where guid='"+escapeSql(guid)+"' and user_id="+toSqlInteger(userid));
			
			
			ds.retrieve();
			if(ds.getRowCount()!=1){
						throw new Exception( "可能已经被删除了");
				 
			}
			ds.setUpdateProperty("oa_schedule_coadjutant","id","*|~id","id");
			ds.setValue(0,"work_",work);
			if(!ds.update(true)){						
				throw new Exception(ds.getError().getMessage());
			}
			
			ret="<ok>true</ok>";

		}catch(Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			
			dbf.ReleaseConnection(con);
		}
		
		return ret;
		
	}
 
	
	/**
	 * An empty userid is rejected with its own message before a connection is taken; other
	 * non-numeric text fails in toSqlInteger.
	 */
	public      String  DeleteCoadjutant(String guid,String userid)
	{	
		
		DBF dbf=DBF.getInstance();
		User user=User.getUserFromRequest(this);
		Connection con=null;
		
		String ret="";
		
		try{
			if(userid.equals("")) throw new Exception( "非法的人员参数");

			
			con=dbf.getConnection();
			FF.SafeExecute(con,"delete from oa_schedule_coadjutant    where  guid='"+escapeSql(guid)+"'  and  user_id="+toSqlInteger(userid));
			ret="<ok>true</ok>";
		}catch(Exception e){
			
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		
		return ret;
	}
	
		
	/**
	 * Adds a comment to a schedule run. Only the user assigned to the run may do so, and the text
	 * passes through FF.SafeHTMLSource first.
	 */
	public      String  AddLog(String runid,String guid,String log)
	{
		
		DBF dbf=DBF.getInstance();
		User user=User.getUserFromRequest(this);
		
		Connection con=null;
		String ret="";

		try{
			con=dbf.getConnection();
			
			log=FF.SafeHTMLSource(request(), log,true);
			
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_schedule_run where id="+toSqlInteger(runid));
			ds.retrieve();
			if(ds.getRowCount()!=1) throw new Exception("该日程可能已经不存在了。") ;
			if(ds.getInt(0,"user_id")!=user.getId()) throw new Exception("您不能给别人的日程增加批注。") ;
			
			DataStore_2 dsLog=DataStoreFactory.newDataStore(con,"select * from oa_schedule_run_log ");
			dsLog.setUpdateProperty("oa_schedule_run_log","id","*","id");
			dsLog.insertRow(999);
			// The sequence is initialised from the current maximum id, and the next value is set
			// explicitly as the new row's id.
			Sequence.InitSequence(con,"oa_schedule_run_log.id","select max(id ) from oa_schedule_run_log");
			int id=Sequence.NextSequence(con,"oa_schedule_run_log.id");
			dsLog.setValue(0,"id",id);
			dsLog.setValue(0,"guid",guid);
			// run_date, beginhour and beginminute are copied from the run because
			// GetScheduleDetailInfo finds a run's comments by these fields plus guid and user_id.
			dsLog.setValue(0,"rq_full",ds.getValue(0,"rq_full"));
			dsLog.setValue(0,"run_date",ds.getValue(0,"run_date"));
			dsLog.setValue(0,"beginhour",ds.getInt(0,"beginhour"));
			dsLog.setValue(0,"beginminute",ds.getInt(0,"beginminute"));
			dsLog.setValue(0,"logdate",new Date());
			dsLog.setValue(0,"log",log);
			dsLog.setValue(0,"user_id",user.getId());
			if(!dsLog.update(true)) throw new Exception(dsLog.getError().getMessage()) ;
			ret="<ok>true</ok><runid>"+runid+"</runid><guid>"+guid+"</guid>";	

		}catch(Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			
			dbf.ReleaseConnection(con);
		}
		
		return ret;
		
	}

	
		
	/**
	 * Marks a run as finished or not: "true" in any case stores "1", and any other text stores
	 * "0". overdate is set to now in both cases, and only the run's own user may change it.
	 */
	public      String  SetState(String runid,String guid,String state)
	{
		
		DBF dbf=DBF.getInstance();
		User user=User.getUserFromRequest(this);
		
		Connection con=null;
		String ret="";

		try{
			con=dbf.getConnection();
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_schedule_run where id="+toSqlInteger(runid));
			ds.retrieve();
			if(ds.getRowCount()!=1) throw new Exception("该日程可能已经不存在了。") ;
			if(ds.getInt(0,"user_id")!=user.getId()) throw new Exception("您不能修改别人的日程状态。") ;
			ds.setUpdateProperty("oa_schedule_run","id","*","id");
			
			ds.setValue(0,"state",state.equalsIgnoreCase("true")?"1":"0");
			ds.setValue(0,"overdate",new Date());
			if(!ds.update(true))
				throw new Exception("保存错误："+ds.getError().getMessage()) ;
			ret="<ok>true</ok><runid>"+runid+"</runid><guid>"+guid+"</guid>";	

		}catch(Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			
			dbf.ReleaseConnection(con);
		}
		
		return ret;
		
	}

		
	/**
	 * The delete matches both the log id and the current user, so another user's log is left
	 * untouched. A delete that matches nothing still reports ok; runid and guid are only echoed
	 * back.
	 */
	public      String  DeleteLog(String runid,String guid,String id)
	{
		
		DBF dbf=DBF.getInstance();
		User user=User.getUserFromRequest(this);
		
		Connection con=null;
		String ret="";

		try{
			con=dbf.getConnection();
			FF.SafeExecute(con, "delete from oa_schedule_run_log where id="+toSqlInteger(id)+" and user_id="+String.valueOf(user.getId()));
			ret="<ok>true</ok><runid>"+runid+"</runid><guid>"+guid+"</guid>";		

		}catch(Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			
			dbf.ReleaseConnection(con);
		}
		
		return ret;
		
	}


		
	/**
	 * Renders the run with editable false and passes the HTML through Escape.escape so it can sit
	 * inside the html tag of the reply.
	 */
	public      String  GetReadonlyInfo(String runid,String guid)
	{
		
		DBF dbf=DBF.getInstance();
		User user=User.getUserFromRequest(this);
		Connection con=null;
		
		String ret="";

		try{
			con=dbf.getConnection();
			String s=GetScheduleDetailInfo(request(),con,runid,guid,false);
			ret="<ok>true</ok><runid>"+runid+"</runid><html>"+Escape.escape(s) +"</html>";
		
		}catch(Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		
		return ret;
		
	}

	/**
	 * Asks for the editable view; GetScheduleDetailInfo still drops the edit controls when the
	 * viewer does not own the schedule.
	 */
	public      String  GetInfo(String runid,String guid){
		DBF dbf=DBF.getInstance();
		User user=User.getUserFromRequest(this);
		Connection con=null;
		String ret="";

		try{
			con=dbf.getConnection();
			String s=GetScheduleDetailInfo(request(),con,runid,guid,true);
			ret="<ok>true</ok><runid>"+runid+"</runid><html>"+Escape.escape(s) +"</html>";
		}catch(Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		
		

		return ret;
	}

	
	public  static String  GetScheduleDetailInfo(HttpServletRequest req,Connection con,String runid,String guid)
	{
		return GetScheduleDetailInfo( req, con, runid, guid,true);
	}
	
	/**
	 * Builds the detail panel for one run of a schedule. It returns "" when the schedule is
	 * missing or the viewer may not see it, and a fixed message on any exception, including a
	 * non-numeric runid.
	 */
	public  static String  GetScheduleDetailInfo(HttpServletRequest req,Connection con,String runid,String guid,boolean editable)
	{
		
		
		
		try{
			User user=User.getUserFromRequest(req);
			runid=toSqlInteger(runid);
			 
			StringBuffer html=new StringBuffer(1024);
			StringBuffer headhtml=new StringBuffer(1024);
			String sql="select * from oa_schedule where guid='"+escapeSql(guid)+"'";
			
			DataStore_2 dsRun=DataStoreFactory.newDataStore(con,"select * from  oa_schedule_run where id="+runid);			
			dsRun.retrieve();
			
			// With no single matching run row, a blank row is inserted so later reads from dsRun
			// have a row 0 to address.
			if(dsRun.getRowCount()!=1)dsRun.insertRow(0);
			DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);			
			ds.retrieve();
			if(ds.getRowCount()==0)return "";
			
			
			boolean canView=false;
			
			
			
			int me=user.getId();
			
			
			
			// each granted case throws to leave the checks; any exception here grants viewing
			try{
				if(ds.getInt(0, "user_id")==me) throw new Exception("ok");
				// Viewing is granted in this order: to the owner; when public to masters and the
				// viewer is the owner's master; when public and the viewer is a coadjutant; when
				// both flags are set and the viewer is master of any coadjutant.
				boolean ispublic=ds.getInt(0,"is_public")==1;
				boolean ispublictomaster=ds.getInt(0,"is_public_tomaster")==1;
				if(ispublictomaster &&User.SomeoneIsMasterOfOtherOne(con, me, ds.getInt(0, "user_id"))) throw new Exception("ok");
				
				if(ispublic){
					if(guid==null)guid="";
					DataStore_2 tds= DataStoreFactory.newDataStore(con," select user_id  from oa_schedule_coadjutant where guid='"+escapeSql(guid)+"' ");
				
					// The user_id condition tests whether the viewer is among the coadjutants; the
					// plain retrieve below reloads all of them for the master check.
					tds.retrieve((" user_id="+String.valueOf(me)));
					if(tds.getRowCount()==1) throw new Exception("ok");
					if(ispublictomaster){
						tds.retrieve();
						for(int i=0;i<tds.getRowCount();i++){
							
							int coajuetantuserid=tds.getInt(i, "user_id");
							if(User.SomeoneIsMasterOfOtherOne(con,me,coajuetantuserid)){
								throw new Exception("ok");
							}
						}
					}
					
					
					
				}
			}catch(Exception e){
				canView=true;
			}
			if(!canView)return "";
			
			
			
			

			
			boolean notMine=false;
			if(ds.getInt(0,"user_id")!=me) {
				notMine=true;
			}
			
			// Only the owner gets the delete and edit buttons, whatever the caller passed.
			if(notMine)editable=false;
			
			
			
			
			
			
		
			// State 1 means the run is finished. The checkbox then appears ticked with the finish
			// time, and only the run's own user sees it.
			boolean over=dsRun.getInt(0,"state")==1;
			headhtml.append("<TABLE   width='100%'  border=0 cellspacing=0 cellpadding=0>");
			headhtml.append("<TR  ><TD   >"+
					"  <img src='image/schedule.gif'>&nbsp;&nbsp;"+ds.getString(0,"name")+"</TD> "+
					(
					dsRun.getInt(0,"user_id")==me?" <TD nowrap align='right'><input type='checkbox' "+(over?"checked":"")+" id=state_"+runid+" onclick=Over('"+runid+"','"+guid+"')>"+
							(over?FF.Get_MMdd_HHmm_FormatedDate(dsRun.getValue(0,"overdate")):"")+
					"结束</td>":"")+
			(!editable?"":"<TD nowrap align='right'>"+
					"<span class=asbutton onclick=deleteMe('"+guid+"') >【删除】</span>&nbsp;&nbsp;"+
					"<span class=asbutton onclick=edit('"+guid+"') >【修改】</span>"+
					
					
					
					"</TD>")
					+"</TR></table>");
			
			

			html.append("<TABLE  width='100%'  cellspacing=1 cellpadding=2 bgcolor='#bfbfbf' border=0  >");
			html.append("<tr  bgcolor=white><td  width='80' nowrap>编&nbsp;制&nbsp;人：</td><td width='99%'>"+User.UserID2Name(ds.getInt(0,"user_id"))+"</td></tr>");

			// Padding with ten spaces before taking ten characters keeps substring from throwing
			// on short values, and longer values keep only their first ten characters.
			html.append("<tr  bgcolor=white><td  width='80' nowrap>编制日期：</td><td width='99%'>"+(ds.getString(0,"rq")+"          ").substring(0,10)+"</td></tr>");
			html.append("<tr  bgcolor=white><td  width='80' nowrap>执行日期：</td><td width='99%'>"+FF.Get_yyyyMMdd_HHmm_FormatedDate(dsRun.getValue(0,"rq_full"))+"</td></tr>");
			html.append("<tr bgcolor=white><td  width='80' nowrap>执&nbsp;行&nbsp;人：</td><td width='99%'>"+User.UserID2Name(dsRun.getInt(0,"user_id"))+"</td></tr>");
			html.append("<tr  bgcolor=white><td  width='80' nowrap>需要时间：</td><td width='99%'>");
			// Only positive parts are shown, so 1 day, 0 hours and 30 minutes render as "1天30分钟".
			if(ds.getInt(0,"need_days")>0){
				html.append(ds.getString(0,"need_days")+"天");
			}
			if(ds.getInt(0,"need_hour")>0){
				html.append(ds.getString(0,"need_hour")+"小时");
			}
			if(ds.getInt(0,"need_minute")>0){
				html.append(ds.getString(0,"need_minute")+"分钟");
			}
			html.append("&nbsp;</td></tr>");
			html.append("<tr  bgcolor=white><td>地&nbsp;&nbsp;&nbsp;&nbsp;址：</td><td  >"+ds.getString(0,"address")+"&nbsp;</td></tr>");
			html.append("<tr  bgcolor=white><td>便&nbsp;&nbsp;&nbsp;&nbsp;笺：</td><td   >"+ds.getString(0,"notepaper")+"&nbsp;</td></tr>");
			// The owner sees every coadjutant's work (user id 0 matches all in GetMyWork); other
			// viewers see only the work of the run's user.
			html.append("<tr  bgcolor=white><td  nowrap>分管工作：</td><td>"+
				GetMyWork(con, ds.getString(0,"guid"),notMine?dsRun.getInt(0,"user_id"):0)+
					"&nbsp;</td></tr>");
			
			 
				
			
			
				
			
			String t=ds.getString(0,"details");
		if(t.length()>0){
				html.append("<tr  bgcolor=white><td colspan='2'>详细内容：</td></tr>");
				html.append("<tr  bgcolor=white><td colspan='2'>"+t+"</td></tr>"	);
		}
			
			t=GetCoadjutantList(con, ds.getString(0,"guid"));
			if(t.length()>0){
				html.append("<tr  bgcolor=white><td colspan='2'>协作人员：</td></tr>");
				html.append("<tr  bgcolor=white><td colspan='2'>"+t+"</td></tr>"	);
			}
		
			html.append
			("<tr  bgcolor=white><td >日&nbsp;&nbsp;&nbsp;&nbsp;志：</td><td align='left'>"+ 

					
					(dsRun.getInt(0,"user_id")==me?
					"<span class='asbutton' title='写日志，并将日志与本日程关联起来'  onclick='addMylog("+runid+",\""+ds.getString(0,"guid")+"\");'><img src='image/write3.gif' align='absmiddle'>写日志</span>":
						"&nbsp;"));
			
			// runid was normalised by toSqlInteger at the top, which is why it goes unquoted into
			// this and the earlier run query.
			DataStore_2 dsMyLog=DataStoreFactory.newDataStore(con,"select id ,   title from  oa_mylog where  schedule_run_id="+runid+" "+	" order by rq desc");
			dsMyLog.retrieve();
			
			for(int m=0;m<dsMyLog.getRowCount();m++){
				html.append("<br><img src='image/bullet.gif' align='absmiddle'><a target='_blank' href='mylog_day_view.jsp?id="+dsMyLog.getInt(m,"id")+"'>"+ 
				dsMyLog.getString(m,"title"));
				
				
				html.append("</a>");
			}
		html.append("</td></tr>");
			
		
			
			
			html.append
			("<tr  bgcolor=white><td >批&nbsp;&nbsp;&nbsp;&nbsp;注：</td><td align='right'>"+ 

					
			(dsRun.getInt(0,"user_id")==me?
			
					
					
								"<span class='asbutton' title='增加批注'  onclick='addlog("+runid+",\""+ds.getString(0,"guid")+"\");'><img src='image/write16.gif' align='absmiddle'>批注</span>":
			"&nbsp;")
			+
			"</td></tr>");
			
			
			
			
			
			
			// Comments belong to one occurrence of the schedule, matched by guid, run_date,
			// beginhour, beginminute and the run's user, the same fields AddLog copies; the newest
			// come first.
			DataStore_2 dsLog=DataStoreFactory.newDataStore(con,"select * from  oa_schedule_run_log where guid='"+escapeSql(ds.getString(0,"guid"))+"' and "+
					"      run_date='"+ FF.Get_yyyyMMdd_Date(dsRun.getDate(0,"run_date"))+"'  and  beginhour="+dsRun.getInt(0,"beginhour")+"  and  beginminute="+dsRun.getInt(0,"beginminute")+
				" \tand user_id="+String.valueOf(dsRun.getInt(0,"user_id"))+"  order by logdate desc");
			dsLog.retrieve();
			
			
			
			
			for(int k=0;k<dsLog.getRowCount();k++){
					
						
						// Each comment gets a delete link only for the run's own user, matching
						// the user check in DeleteLog.
						html.append("<tr  bgcolor=white><td colspan='2'><table border=0 width='100%'><tr><td><img src='image/redball.gif' align='absmiddle' >"+dsLog.getString(k,"log")+"</td></tr>");
									html.append("<tr  bgcolor=white><td colspan='2' align='right' ><span style='color:gray'>("+dsLog.getString(k,"logdate")+")&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span>"+
							
							
							
								(dsRun.getInt(0,"user_id")==me?	"<span class='asbutton' title='删除批注'  onclick='deletelog("+runid+",\""+ds.getString(0,"guid")+"\" , "+dsLog.getString(k,"id")+" );'><img src='image/CUT.gif' align='absmiddle'>删除</span>":
										"&nbsp;")
						
						
						
							+
							
							
							"</td></tr></table></td></tr>");
	
		
			}
			
			
			html.append("</table>");
			
			
		
		
			// The template's placeholders receive the width (@@@1), the header row (@@@2) and the
			// detail table (@@@3).
			String paper=FF.GetTemplateFileHTML(req,"template/paper.template");
			paper=FF.replaceAll(paper,"@@@1","97%");
			paper=FF.replaceAll(paper,"@@@2",headhtml.toString());
			
			paper=FF.replaceAll(paper,"@@@3",html.toString());
			
			return paper;
		}catch(Exception e){
			
			System.gc();
			return "发生意外";
		}
		
		
	}
	
	
		
		/**
		 * Returns the coadjutants' names, each followed by a non-breaking space, or "" when there
		 * are none, which makes the caller skip that section.
		 */
		public static String GetCoadjutantList(Connection con,String guid ){
			DataStore_2 ds=DataStoreFactory.newDataStore(con,
					"select  a.name from news_user a , oa_schedule_coadjutant b where a.id=b.user_id and b.guid='"+escapeSql(guid)+"'");
			ds.retrieve();
			StringBuffer sb=new StringBuffer(1024);
					
			for(int i=0;i<ds.getRowCount();i++){
				sb.append( ds.getString(i,"name")+"&nbsp;");
			}
			return sb.toString();
		}
		
	/**
	 * A userid of 0 turns the last condition into 0=0 and lists every coadjutant; any other id
	 * lists only that user. Entries read "name : work" and are separated by <br> with none after
	 * the last.
	 */
	public static String GetMyWork(Connection con,String guid,int userid){
		DataStore_2 ds=DataStoreFactory.newDataStore(con,
	"select  b.work_  as work_  ,a.name  as name_  from news_user a , oa_schedule_coadjutant b where a.id=b.user_id and b.guid='"+escapeSql(guid)+"'  and (  a.id="+String.valueOf(userid)+"  or   0="+String.valueOf(userid)+")");
		
		
		ds.retrieve();
		StringBuffer sb=new StringBuffer(1024);
		int rc=ds.getRowCount();
		for(int i=0;i<rc;i++){
			sb.append(ds.getString(i,"name_"));
			sb.append(" : ");
			sb.append(ds.getString(i,"work_"));
			if((i+1)<rc)sb.append("<br>");
		}
		return sb.toString();
	}
	
	
}
