/*
 * Remote-scripting calls for a personal work log: saving a log by its guid, deleting logs and
 * their comments, editing and deleting comments, and linking a log to a schedule run. Every public
 * method takes its own pooled connection from DBF and releases it in finally. Each answers with a
 * fragment beginning <ok>true</ok>, or with <ok>false</ok><error>message</error> built from any
 * exception. Comment changes keep oa_mylog.critiquecount in step by recounting oa_mylog_critique
 * rows rather than adjusting the stored number. Ids arriving as text go through parseId, so a
 * non-numeric id becomes an error reply before its statement runs.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Escape;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.MyLogSearch;
import dalnerio.util.FF;

public class MyLog extends RemoteScripting
{
	/**
	 * Empty override: this handler writes nothing through the base logging hook.
	 */
	@Override
	public void log(String param)
	{
		
	}

	/**
	 * Inserts or updates the log whose guid matches exactly one row, and returns that guid so the
	 * client can send it on the next save.
	 */
	public String AddLog(String log, String LogDateOnServer, String guid, String rq, String classid,String title ,String revert,String viewbyloginer,String viewbyworkmate,String viewbyleader,String schedule_run_id,String thirdrelation)
	{
		
		User user=User.getUserFromRequest(this);
				

		DBF dbf=DBF.getInstance();
		Connection con=null;
		String ret;
		try
		{
		   con=dbf.getConnection();
		   DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_mylog  " );
		   // An empty guid is stored as ---. The first such save inserts a row, and a later
		   // empty-guid save updates that row while it is the only --- row; once two exist, each
		   // save inserts another.
		   if(guid.equals("")) guid="---"; 
		   long logId=findLogIdByGuid(con, guid);
		   // A result of -1 means zero or several matches; the 1=0 filter then yields no rows, so
		   // a new row is inserted.
		   ds.retrieve(logId<0 ? "1=0" : "id="+logId);
		   if(ds.getRowCount()!=1) 
		   {
			   // Comment date, comment count and schedule link are set only for a new row; an
			   // update leaves them as stored.
			   ds.insertRow(0);
			   ds.setValue(0, "lastcritiquedate",new java.util.Date());
			   ds.setValue(0, "critiquecount",0D);
			   ds.setValue(0, "schedule_run_id",schedule_run_id);
		   }
		   
		   ds.setUpdateProperty("oa_mylog", "id","*|~id", "id");		   
		   		   
		   ds.setValue(0, "rq",rq);
		   ds.setValue(0, "rqserver",LogDateOnServer);
		   ds.setValue(0, "user_id",user.getId());		  
		   log=FF.removeAbsoluteURLPath(request(), log);
		   ds.setValue(0,"log",  log);

		   ds.setValue(0, "guid",guid);
		   ds.setValue(0, "class_id", classid);
		   ds.setValue(0, "title",title);
		   ds.setValue(0, "revert_",revert);

		   ds.setValue(0, "viewbyloginer",viewbyloginer);
		   ds.setValue(0, "viewbyworkmate",viewbyworkmate);
		   ds.setValue(0, "viewbyleader",viewbyleader);
		   
		   ds.setValue(0, "thirdrelation",thirdrelation);
		   
		   if (!ds.update(true)) throw new Exception(ds.getError().getMessage());
		   
		   // For class -1 with a non-blank thirdrelation, the JSON supplies an exercise config id
		   // and an exercise id. Logs sharing this thirdrelation are counted after the save, so
		   // the count includes this one. The count is written to that exercise's row in the
		   // user's H2 table edu_exercise_<id>, e.g. edu_exercise_7 for id 7. Errors in the H2
		   // update are ignored, but a malformed thirdrelation makes the reply false even though
		   // the log is already saved.
		   if(classid.equals("-1") && thirdrelation.trim().length()>0)
		   {
			   JSONObject jso=new JSONObject(thirdrelation);
			   
				int logcount= countLogsByThirdRelation(con, thirdrelation);
			   		   
			    int exerciseConfigId= jso.getInt ("id",0); //习题配置ID
			    int exerciseid = jso.getInt ("exerciseid",0);
			    
			    String exerciseTable="edu_exercise_"+exerciseConfigId;
			    Connection conh2=null;
			    try
				{
					conh2=dbf.getH2Connection(user.getId());
		            
					FF.SafeExecute(conh2, " update "+exerciseTable+" set   logcount= "+ logcount+ "  where  id="+exerciseid);
				
				}catch(Exception e){}
				finally
				{
					dbf.ReleaseConnection(conh2);
				}
		   }
		   
		   
		   ret="<ok>true</ok><guid>"+guid +"</guid>"  ;
		   
		    
		} catch (Exception e) {
			 	ret="<ok>false</ok><error>"+e.getMessage()+"</error>" ;
		 }
		 finally
		 {
			 dbf.ReleaseConnection(con);
		 }
		return ret ;
	}
	
	/**
	 * Current server time as a four-digit year, month and day joined by dots, then 24-hour time
	 * with seconds; a new formatter is built on each call.
	 */
	public static String  GetServerDate()
	{ 	
	  SimpleDateFormat sdf =   new SimpleDateFormat(   "yyyy.MM.dd HH:mm:ss"   );  
	  String ret=sdf.format(new java.util.Date()); 
	  return ret;
	}
	
	/**
	 * The log delete is limited to rows owned by the caller; comments are then removed by log id,
	 * after the log delete.
	 */
	public String DeleteLog(String id)
	{
		
		
		User user=User.getUserFromRequest(request());
		
		DBF dbf=DBF.getInstance();
		Connection con=null;
        String ret;
		try
		{
		   con=dbf.getConnection();

		   FF.SafeExecute(con, "delete from oa_mylog where  user_id="+String.valueOf(user.getId())+" and  id="+ parseId(id) );
		   
		   //删除评论
		   FF.SafeExecute(con, "delete from oa_mylog_critique   where  log_id =" + parseId(id));
		   ret="<ok>true</ok>"  ;
		} catch (Exception e) {
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>" ;
		 }
		 finally
		 {
			 dbf.ReleaseConnection(con);
		 }
		return ret ;
	}
	
	/**
	 * Returns the HTML from MyLogSearch.GetMasteredGroupUser for the group; a non-numeric groupid
	 * fails in the Integer parse and gives an error reply.
	 */
	public String ReloadUser(String groupid)
	{

		User.getUserFromRequest(request());

		DBF dbf=DBF.getInstance();
		Connection con=null;
        String ret;
		try
		{
		   con=dbf.getConnection();
		   ret="<ok>true</ok><html>"+MyLogSearch.GetMasteredGroupUser(con,new Integer(groupid).intValue())+"</html>";	 
		} catch (Exception e) {
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>" ;
		 }
		 finally
		 {
			 dbf.ReleaseConnection(con);
		 }
		return ret;
	}
	
	/**
	 * Updates the comment with id commentid, or inserts one for logid when none matches, with a
	 * new guid, the current date and the caller as author. It then stamps the log's
	 * lastcritiquedate and recounts the log's comments.
	 */
	public String  EditComment(String logid,String commentid ,String comment)
	{
		
		
		User user=User.getUserFromRequest(this);
				

		DBF dbf=DBF.getInstance();
		Connection con=null;
		String ret;
		try
		{
		   con=dbf.getConnection();
		   DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_mylog_critique  " );
		   
		   ds.setUpdateProperty("oa_mylog_critique", "id","*|~id", "id");
		   // parseId runs before retrieve, so a non-numeric commentid fails the whole call with
		   // nothing written.
		   ds.retrieve("id="+parseId(commentid));
		   String guid="";
		   if(ds.getRowCount()==0)
		   {
			   ds.insertRow(0);
			   ds.setValue(0, "log_id",logid);
			   guid= DataStoreFactory.newGUID();
			   ds.setValue(0, "guid",guid);
			   ds.setValue(0, "rq",new java.util.Date());
			   ds.setValue(0, "user_id",user.getId());	
			   ds.setValue(0, "locked",0D);
		   }
		   else
		   {
			   guid=ds.getString(0, "guid");
		   }
		   		   
		   ds.setValue(0, "lastmodifydate",new java.util.Date());
           comment=FF.removeAbsoluteURLPath(request(), comment);
		   ds.setValue(0,"content",  comment);
		   
		   if (!ds.update(true)) throw new Exception(ds.getError().getMessage());
		   
		   // The same data store is repointed at the parent log row to update lastcritiquedate,
		   // which is why the comment must be saved first.
		   ds.setSelect("select  id , lastcritiquedate  from oa_mylog  where id="+parseId(logid) );
		   ds.retrieve();
		   ds.setUpdateProperty("oa_mylog", "id","*|~id", "id");
		   ds.setValue(0, "lastcritiquedate",new java.util.Date());
		   if (!ds.update(true)) throw new Exception(ds.getError().getMessage());
		   
		   //评论总数
		   FF.SafeExecute(con, "update oa_mylog  set critiquecount   = ( select count(*) from oa_mylog_critique where log_id="+parseId(logid)+") where  id="+parseId(logid));
		  
		   ret="<ok>true</ok>"  ;
		   
		    
		} catch (Exception e) {
			 	ret="<ok>false</ok><error>"+e.getMessage()+"</error>" ;
		 }
		 finally
		 {
			 dbf.ReleaseConnection(con);
		 }
		return ret ;
	}
	
	
	/**
	 * The parent log id is read before deleting because the comment row holds the only link to it;
	 * a missing comment gives an error reply and changes nothing.
	 */
	public String DeleteComment(String id)
	{
		
		User.getUserFromRequest(this);
		
		DBF dbf=DBF.getInstance();
		Connection con=null;
        String ret;
		try
		{
		   con=dbf.getConnection();
		   DataStore_2 ds=DataStoreFactory.newDataStore(con,"select log_id from   oa_mylog_critique where id="+parseId(id));
		   ds.retrieve();
		   if(ds.getRowCount()==0) throw new Exception("评论已经不存在了");
		   
		   int logID=ds.getInt(0,"log_id");
		   
		   FF.SafeExecute(con, "delete from oa_mylog_critique where   id="+parseId(id));
		   
		   //评论总数
		   FF.SafeExecute(con, "update oa_mylog  set critiquecount   = ( select count(*) from oa_mylog_critique where log_id="+logID+") where  id="+logID);
		  
		   ret="<ok>true</ok>"  ;
		} catch (Exception e) {
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>" ;
		 }
		 finally
		 {
			 dbf.ReleaseConnection(con);
		 }
		return ret ;
	}
	
/**
 * Zero marks the log as linked to no schedule run.
 */
public String unLinkSchedule(String id)
	{
		

		User.getUserFromRequest(request());
		
		DBF dbf=DBF.getInstance();
		Connection con=null;
        String ret;
		try
		{
		   con=dbf.getConnection();
		   FF.SafeExecute(con," update oa_mylog set schedule_run_id=0 where id="+parseId(id));
		   ret="<ok>true</ok><html>" ;
		} catch (Exception e) {
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>" ;
		 }
		 finally
		 {
			 dbf.ReleaseConnection(con);
		 }
		return ret ;
	}
	
	/**
	 * Lists the caller's schedule runs on date rq as HTML lines. Each line is clickable through
	 * linkto(id) and shows the formatted run time and the schedule name.
	 */
	public String getSchedule(String rq)
	{
		

		User user=User.getUserFromRequest(request());
		
		DBF dbf=DBF.getInstance();
		Connection con=null;
        String ret;
		try
		{
		   con=dbf.getConnection();
		   String runIds=findScheduleRunIds(con, user.getId(), rq);
		   // With run ids 3 and 8 the filter becomes a.id in (3,8). An empty list becomes 1=0,
		   // which gives no rows and an empty html block.
		   String sql="select    a.id , a.rq_full , b.name    from oa_schedule_run a, oa_schedule b  where  a.guid=b.guid and  a.user_id="+  user.getId() + "   and "+ (runIds.length()==0 ? "1=0" : "a.id in ("+runIds+")") +"  order by a.rq_full asc "; 
		  
		   DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
		   
		   ds.retrieve();
		   StringBuffer sb=new StringBuffer(1024);
		   
		   for(int i=0;i<ds.getRowCount();i++)
		   {
			   sb.append("<img src='image/bullet.gif' align='absmiddle'><span class='asbutton' onclick='linkto("+ds.getInt(i, "id") + ");'>" );
               sb.append( FF.Get_MMdd_HHmm_FormatedDate(ds.getValue(i, "rq_full")) +  "&nbsp;");
               sb.append( ds.getString(i, "name")+ "</span><br>"   );
			   
               sb.append("\n");
		   }
           
		   // The whole HTML is passed through Escape.escape before being wrapped in the html
		   // element.
		   ret="<ok>true</ok><html>" + Escape.escape(sb.toString()) +"</html>" ;
		} catch (Exception e) {
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>" ;
		 }
		 finally
		 {
			 dbf.ReleaseConnection(con);
		 }
		return ret ;
	}

/**
 * Sets the log's schedule run to scheduleRunId; both ids must parse as numbers.
 */
public String linkSchedule(String id,String scheduleRunId)
{
	

	User.getUserFromRequest(request());
	
	DBF dbf=DBF.getInstance();
	Connection con=null;
    String ret;
	try
	{
	   con=dbf.getConnection();
	   FF.SafeExecute(con," update oa_mylog set schedule_run_id="+parseId(scheduleRunId)+" where id="+parseId(id) );
	   ret="<ok>true</ok><html>" ;
	} catch (Exception e) {
		ret="<ok>false</ok><error>"+e.getMessage()+"</error>" ;
	 }
	 finally
	 {
		 dbf.ReleaseConnection(con);
	 }
	return ret ;
}

	/**
	 * Trims, then parses as a long, so 42 with surrounding spaces gives 42. Empty or non-numeric
	 * text throws NumberFormatException, which the callers turn into an error reply.
	 */
	private static long parseId(String id)
	{
		return Long.parseLong(id.trim());
	}

	/**
	 * Reads every match and returns the id only when exactly one row has the guid; none or several
	 * give -1.
	 */
	private static long findLogIdByGuid(Connection con, String guid) throws SQLException
	{
		PreparedStatement ps=con.prepareStatement("select id from oa_mylog where guid=?");
		try
		{
			ps.setString(1, guid);
			ResultSet rs=ps.executeQuery();
			long id=-1;
			int count=0;
			while(rs.next())
			{
				id=rs.getLong(1);
				count++;
			}
			rs.close();
			return count==1 ? id : -1;
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Counts logs with exactly this thirdrelation text; a missing result row counts as 0.
	 */
	private static int countLogsByThirdRelation(Connection con, String thirdrelation) throws SQLException
	{
		PreparedStatement ps=con.prepareStatement("select count(id) from oa_mylog where thirdrelation=?");
		try
		{
			ps.setString(1, thirdrelation);
			ResultSet rs=ps.executeQuery();
			int count=rs.next() ? rs.getInt(1) : 0;
			rs.close();
			return count;
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Joins the ids of the user's runs on run date rq with commas, e.g. 3,8; no runs give an empty
	 * string.
	 */
	private static String findScheduleRunIds(Connection con, Object userId, String rq) throws SQLException
	{
		PreparedStatement ps=con.prepareStatement("select id from oa_schedule_run where user_id=? and run_date=?");
		try
		{
			ps.setObject(1, userId);
			ps.setString(2, rq);
			ResultSet rs=ps.executeQuery();
			StringBuffer ids=new StringBuffer();
			while(rs.next())
			{
				if(ids.length()>0) ids.append(",");
				ids.append(rs.getLong(1));
			}
			rs.close();
			return ids.toString();
		}
		finally
		{
			ps.close();
		}
	}
	
}
