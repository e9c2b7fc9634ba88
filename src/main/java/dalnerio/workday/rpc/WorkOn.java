/*
 * Records attendance clock-in and clock-out on oa_attendance rows, which are selected by user,
 * date string rq and session number i. On and Off compare the current time with the row's
 * scheduled time plus or minus a grace period and store a tip and a state. On sets canoff and Off
 * sets the next session's canon, so a day's sessions alternate on and off in order.
 * OutCauseAutoAttendance marks sessions covered by an approved outing as normal. The Force methods
 * require RightVerify and change only days before today.
 */
package dalnerio.workday.rpc;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;
import dalnerio.workday.jstl.AttendanceOneDay;

public class WorkOn extends RemoteScripting
{
	/**
	 * Gives the rq key in the year.month.day pattern when On or Off receive an empty date.
	 */
	public  static SimpleDateFormat SDF = new SimpleDateFormat ("yyyy.MM.dd");
	public  static SimpleDateFormat SDF2 = new SimpleDateFormat ("HH:mm");
    public void log(String s){};
    
    /**
     * An empty rq means today. n is matched against the session column i among the caller's rows
     * for that date.
     */
    public String On(String rq,String n) {
    	User user = User.getUserFromRequest(this);

    	DBF dbf=DBF.getInstance();
    	Connection con=null;
    	DataStore_2 ds;
    	try {
    		con=dbf.getConnection();
    		java.util.Date d=new java.util.Date();
    		String Today=rq;
    		if (Today.equals("")) Today=SDF.format(d);
    		SDF2.format(d);
   		 ds=(DataStore_2) DataStoreFactory.newDataStore(con,"Select *   from oa_attendance   where  userid="+user.getId()+" and  rq='"+Today.replace("'", "''")+"'");
   		// The filter selects session n within the rows already limited to this user and date.
   		ds.retrieve("i="+Integer.parseInt(n));
   		if (ds.getRowCount()==0) throw new Exception("没有找到考勤记录");
   		ds.setUpdateProperty("oa_attendance", "id", "*|~id", "id");  		 
   		ds.setValue(0, "ondate",d);
   		  int sh= ds.getInt(0,"sh");
          int sm= ds.getInt(0,"sm");
          int sd= ds.getInt(0,"sd");
          Calendar cal=Calendar.getInstance();
            cal.setTime(d);
          int th=cal.get(Calendar.HOUR_OF_DAY);
          int tm=cal.get(Calendar.MINUTE);
            
          // The comparison is in minutes since midnight with sd as the grace period. For sh=8,
          // sm=30, sd=10 the limit is 520: clocking at 8:40 (520) is normal, while 8:41 (521) is
          // late with onstate -1.
          if ((th*60+tm)>(sh*60+sm+sd)) {
        	  ds.setValue(0, "ontip",th+"时"+tm+"分上班，迟到");
          	ds.setValue(0, "onstate",-1.0);
          }else{
        	  ds.setValue(0, "ontip",th+"时"+tm+"分正常上班");
          	ds.setValue(0, "onstate",1.0);
          }
          // Allows the clock-out for this session once the clock-in has been recorded.
          ds.setValue(0, "canoff",1.0);
          if (!ds.update(true))    {
              throw new Exception(ds.getError().getMessage());
      	 }
    } catch (Exception e)	{
			return new StringBuilder("<ok>false</ok><error>").append(e.getMessage()).append("</error>").toString();
		} finally {
			dbf.ReleaseConnection(con);
		}
    // This point is reached only when the try block finished without throwing.
    return "<ok>true</ok>";
    }
    /**
     * Mirrors On for clock-out and then opens the next session for clock-in.
     */
    public String Off(String rq,String n) {
    	User user = User.getUserFromRequest(this);
    	
    	DBF dbf=DBF.getInstance();
    	Connection con=null;
    	DataStore_2 ds;
    	try {
    		con=dbf.getConnection();
    		java.util.Date d=new java.util.Date();
    		String Today=rq;
    		if (Today.equals("")) Today =SDF.format(d);
    		SDF2.format(d);
   		 ds=(DataStore_2) DataStoreFactory.newDataStore(con,"Select *   from oa_attendance   where  userid="+user.getId()+" and  rq='"+Today.replace("'", "''")+"'");
   		ds.retrieve("i="+Integer.parseInt(n));
   		if (ds.getRowCount()==0) throw new Exception("没有找到考勤记录");
   		ds.setUpdateProperty("oa_attendance", "id", "*|~id", "id");
   		ds.setValue(0, "offdate",d);
   		int eh= ds.getInt(0,"eh");
        int em= ds.getInt(0,"em");
        int ed= ds.getInt(0,"ed");
        Calendar cal=Calendar.getInstance();
          cal.setTime(d);
        int th=cal.get(Calendar.HOUR_OF_DAY);
        int tm=cal.get(Calendar.MINUTE);
          // The grace period ed is subtracted here. For eh=17, em=30, ed=10 the limit is 1040:
          // 17:19 (1039) counts as early with offstate -1, while 17:20 (1040) is normal.
          if ((th*60+tm)<(eh*60+em-ed)) {
        	 ds.setValue(0, "offtip",th+"时"+tm+"分下班，早退");
          	 ds.setValue(0, "offstate",-1.0);
          }else{
        	 ds.setValue(0, "offtip",th+"时"+tm+"分正常下班");
          	 ds.setValue(0, "offstate",1.0);
          }
          if (!ds.update(true))    {
              throw new Exception(ds.getError().getMessage());
      	 }
      //如果将要有下一次考勤，应当设置可以去上班。
          int nn=new Integer(n).intValue()+1;
          // This reuses the same store with a new filter, so row 0 becomes session n+1. It is
          // changed only when exactly one such row exists, which means the last session of the day
          // is left as it is.
          ds.retrieve("i="+nn);
          if (ds.getRowCount()==1){          	
              ds.setValue(0, "canon",1.0);
              if (!ds.update(true))    {
                  throw new Exception("在把下一次考勤设置成允许上班状态时出错："+ds.getError().getMessage());
          	 }
          }
          
    } catch (Exception e)	{
			return new StringBuilder("<ok>false</ok><error>").append(e.getMessage()).append("</error>").toString();
		} finally {
			dbf.ReleaseConnection(con);
		}
    return "<ok>true</ok>";
    }    
    
    /**
     * Takes an outing window from sh:sm to eh:em, with both ends inclusive, and walks the day's
     * sessions in order of i. The connection belongs to the caller and is not released here.
     */
    public static void OutCauseAutoAttendance(Connection con, java.util.Date rq, int userid,int sh,int sm, int eh,int em) {
    	DataStore_2 ds=(DataStore_2) DataStoreFactory.newDataStore(con,"Select *   from oa_attendance   where userid="+userid+" and  rq='"+FF.GetChineseFormatedDate(rq)+"'   order by  i asc ");
    	ds.setUpdateProperty("oa_attendance", "id", "*|~id", "id");
    	ds.retrieve();
    	int rc=ds.getRowCount();
    	for (int i=0;i<rc;i++){
    		int ash= ds.getInt(i,"sh");
    		int asm= ds.getInt(i,"sm");
    		int onstate=ds.getInt(i,"onstate");
    		//如果外出的时间中包括上班时间在内。
    		if (((sh<ash)||((sh==ash)&&(sm<=asm)))&&((eh>ash)||((eh==ash)&&(em>=asm)))&&(onstate==0))	{
    			ds.setValue(i,"canon", 1.0);
    			ds.setValue(i,"onstate", 1.0);
    			ds.setValue(i,"canoff", 1.0);
    			ds.setValue(i, "ontip", "由于在"+sh+":"+sm+"时被批准外出，不能正常上班考勤，视为正常上班。");
    		}
    		int aeh= ds.getInt(i,"eh");
    		int aem= ds.getInt(i,"em");
    		int offstate=ds.getInt(i,"offstate");
    		//如果外出的时间中包括下班时间在内。
    		if (((sh<aeh)||((sh==aeh)&&(sm<=aem)))&&((eh>aeh)||((eh==aeh)&&(em>=aem)))&&(offstate==0))	{
    			ds.setValue(i,"canoff", 1.0);
    			ds.setValue(i,"offstate", 1.0);
    			// The next session in the list is opened for clock-in, just as Off does. The
    			// i+1<rc check avoids writing past the last row.
    			if (i+1<rc)	ds.setValue(i+1,"canon", 1.0);   //下一次考勤时要允许上班
    			ds.setValue(i, "offtip", "由于在"+eh+":"+em+"时外出才回来，不能正常下班考勤，视为正常下班。");
    		}
    	}
    	// The boolean result is not checked, so a failed write ends this method without any error
    	// being reported.
    	ds.update(true);
    }    

    
    public String ForceAttendance(String rq,String userid) {
    	User user = User.getUserFromRequest(this);
    	DBF dbf=DBF.getInstance();
    	Connection con=null;
    	try {
    		con = dbf.getConnection();
    		if (!RightVerify(user)) {
    			throw new Exception("报歉，你无此权限。");
    		}
        	java.util.Date today=FF.NoTimeDate(new java.util.Date());
        	// Both sides are reduced to dates without a time, so any moment today fails the check
        	// and only strictly earlier days are accepted.
        	if (!FF.NoTimeDate(FF.yyyyMMdd2Date(rq, today)).before(today)) {
        		throw new Exception("只能修改今天之前的考勤");
        	}
        	// Rebuilding the day's records is left to AttendanceOneDay.AutoCreateAtendanceRecord
        	// for the given user and date.
        	AttendanceOneDay.AutoCreateAtendanceRecord(con, new Integer(userid),(FF.yyyyMMdd2Date(rq, new java.util.Date())));
 			return "<ok>true</ok>";    		
	} catch (Exception e)	{
			return new StringBuilder("<ok>false</ok><error>").append(e.getMessage()).append("</error>").toString();
		} finally {
			dbf.ReleaseConnection(con);
		}
    }       

    public String ForceAbsent(String rq,String userid) {
    	User user = User.getUserFromRequest(this);
    	DBF dbf=DBF.getInstance();
    	Connection con=null;
    	try {
    		con = dbf.getConnection();
    		if (!RightVerify(user)) {
    			throw new Exception("报歉，你无此权限。");
    		}
        	java.util.Date today=FF.NoTimeDate(new java.util.Date());
        	if (!FF.NoTimeDate(FF.yyyyMMdd2Date(rq, today)).before(today)) {
        		throw new Exception("只能修改今天之前的考勤");
        	}
        	// Clears the day's attendance rows and the oa_out rows for the same user and rq
        	// string, matching the raw rq text that was passed in.
        	FF.SafeExecute(con,"delete from oa_attendance   where userid="+Integer.parseInt(userid)+" and  rq='"+rq.replace("'", "''")+"'");
        	FF.SafeExecute(con,"delete from oa_out   where userid="+Integer.parseInt(userid)+" and  rq='"+rq.replace("'", "''")+"'");
				return "<ok>true</ok>";
	} catch (Exception e)	{
			return new StringBuilder("<ok>false</ok><error>").append(e.getMessage()).append("</error>").toString();
		} finally {
			dbf.ReleaseConnection(con);
		}
    }           

    
    
    
    /**
     * Looks up the row by id alone, for any user, after checking the manager right. The state is
     * stored as given, while the tip text treats "1" as normal and any other value as late.
     */
    public String ForceOn(String id,String state) {
    	User user = User.getUserFromRequest(this);

    	DBF dbf=DBF.getInstance();
    	Connection con=null;
    	DataStore_2 ds;
    	try {
    		con=dbf.getConnection();
    		if (!RightVerify(user)) {
    			throw new Exception("报歉，你无此权限。");
    		}
    		java.util.Date today=FF.NoTimeDate(new java.util.Date());
    		ds=(DataStore_2) DataStoreFactory.newDataStore(con,"Select *   from oa_attendance   where   id="+Integer.parseInt(id));
    		ds.retrieve();
    		if (ds.getRowCount()==0) throw new Exception("没有找到考勤记录");
    		ds.setUpdateProperty("oa_attendance", "id", "*|~id", "id"); 
    		// The else governs only the ontip line. The state write and the update after it still
    		// run only when the check passes, because the failing branch throws.
    		if (!FF.NoTimeDate(ds.getDate(0,"rq")).before(today)) {
        		throw new Exception("只能修改今天之前的考勤");
        	}else	
    		ds.setValue(0, "ontip",user.getName()+"在"+FF.GetChineseFormatedDate(new java.util.Date())+"强制改为"+(state.equals("1")?"正常上班":"迟到"));
          	ds.setValue(0, "onstate",state);
          	if (!ds.update(true))    {
          		throw new Exception(ds.getError().getMessage());
          	}	
		} catch (Exception e)	{
			return new StringBuilder("<ok>false</ok><error>").append(e.getMessage()).append("</error>").toString();
		} finally {
			dbf.ReleaseConnection(con);
		}
    return "<ok>true</ok>";
    }       
    
    
    /**
     * Same as ForceOn, but for offtip and offstate; the tip text treats "1" as normal and any
     * other value as early.
     */
    public String ForceOff(String id,String state) {
    	User user = User.getUserFromRequest(this);
    	DBF dbf=DBF.getInstance();
    	Connection con=null;
    	DataStore_2 ds;
    	try {
    		con=dbf.getConnection();
    		if (!RightVerify(user)) {
    			throw new Exception("报歉，你无此权限。");
    		}
    		java.util.Date today=FF.NoTimeDate(new java.util.Date());
    		 ds=(DataStore_2) DataStoreFactory.newDataStore(con,"Select *   from oa_attendance   where   id="+Integer.parseInt(id));
    		ds.retrieve();
    		if (ds.getRowCount()==0) throw new Exception("没有找到考勤记录");
    		ds.setUpdateProperty("oa_attendance", "id", "*|~id", "id");
    		if (!FF.NoTimeDate(ds.getDate(0,"rq")).before(today)) {
        		throw new Exception("只能修改今天之前的考勤");
        	}else
    		ds.setValue(0, "offtip",user.getName()+"在"+FF.GetChineseFormatedDate(new java.util.Date())+"强制改为"+(state.equals("1")?"正常下班":"早退"));
          	ds.setValue(0, "offstate",state);
          	if (!ds.update(true))    {
          		throw new Exception(ds.getError().getMessage());
          	}
    } catch (Exception e)	{
			return new StringBuilder("<ok>false</ok><error>").append(e.getMessage()).append("</error>").toString();
		} finally {
			dbf.ReleaseConnection(con);
		}
    return "<ok>true</ok>";
    } 

  /**
   * Pads the caller's name with one space on each side and searches for it in
   * AttendanceManagerList. Names must therefore be separated by spaces there: "AB" matches " AB "
   * but not " XAB ".
   */
  public boolean RightVerify(User user) {
	  String username=" "+user.getName()+" ";
	  if (System_BaseInfo.getInstance(request()).AttendanceManagerList.indexOf(username)<0){
		 return false;
	  }
	  return true;
  }
    
}
