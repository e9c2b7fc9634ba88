/*
 * Builds an HTML attendance table for the users in the request's "userlist" over the dates "rq1"
 * to "rq2", both of which default to today. The constructor does all the work and leaves the
 * result in HTML. It walks the range one day at a time and splits the days into working days
 * (daysArray) and rest days (RestDays). It then writes a header row of users and one row per
 * working day, where each cell comes from GetDetail. GetDetail and its helpers isQJorCC, WC and JB
 * append text to the cell and add to the per-user totals in TJ through AppendCount. The closing
 * BuildRow rows read those totals through GetCount, so they must come after all day rows.
 */
package dalnerio.workday.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class AttendanceReportDetail 
{
	/**
	 * Today is formatted with this pattern, and it is also the default for rq1 and rq2.
	 */
	public static SimpleDateFormat SDF=new SimpleDateFormat("yyyy.MM.dd");
	public static SimpleDateFormat SDF2=new SimpleDateFormat("HH:mm");
	public static String SIGN="<br><img src='image/bullet.gif' align='absmiddle'>";
	private User user;
	private int UserID;
	public String Today;
	public String rq1;
	public String rq2;
	public String userIDList="";
	/**
	 * Holds the FF.GetChineseFormatedDate strings of the non-rest days in ascending order; each
	 * one becomes a table row and the rq value in GetDetail's queries.
	 */
	public ArrayList daysArray=new ArrayList();	
	public String  RestDays="";
	public String HTML="";
	
	private DataStore_2 dsKQ;
	private DataStore_2 dsWC;
	private DataStore_2 dsQJ;
	private DataStore_2 dsJB;
	/**
	 * Maps an Integer user id to an inner HashMap from a count key ("CD", "ZT", "QQ", "WC", "JB",
	 * "QJ", "CC") to an Integer total across all shown days.
	 */
	private   HashMap TJ=new HashMap();
	
	public AttendanceReportDetail(HttpServletRequest req)
	{
		 user=User.getUserFromRequest(req);
	     UserID=user.getId();
	    
		 DBF dbf=DBF.getInstance(); 
		 Connection con=null;
		 try 
		 {
	    	 con=dbf.getConnection();
	    	
	    	 Date d=new Date();
	         Today=SDF.format(d);

	         rq1=FF.GetStringFromRequest(req, "rq1",Today);
	         
		     rq2=FF.GetStringFromRequest(req, "rq2",Today);
		     
		     // the list is put into SQL, so only ids and commas are kept
		     userIDList=FF.GetStringFromRequest(req, "userlist","").trim().replaceAll("[^0-9,]", "");
		     // The id list is later written as "in (0"+userIDList+")", so it is expected to carry
		     // a leading comma: ",3,5" gives in (0,3,5). An empty list becomes ",0", which gives
		     // in (0,0).
		     if(userIDList.equals(""))
		     {
		    	 userIDList=",0";
		     }
		     
		     Date d1=FF.yyyyMMdd2Date(rq1, d);
		     Date d2=FF.yyyyMMdd2Date(rq2, d);
		                  
		     dsKQ=DataStoreFactory.newDataStore(con,"select   sum (case onstate when -1 then 1 when 0 then 1  else 0 end )  as cd , 	 sum (case offstate when -1 then 1  when 0 then 1 else 0 end )   as zt  from oa_attendance   group by  userid , rq " ); 
		     dsQJ=DataStoreFactory.newDataStore();
		     dsQJ.setConnection(con);
		     dsWC=DataStoreFactory.newDataStore();
		     dsWC.setConnection(con);
		     dsJB=DataStoreFactory.newDataStore();
		     dsJB.setConnection(con);
		     
		     //date
		     while(true)
		     {
		    	 // The bound is inclusive: rq1 equal to rq2 yields one day, and rq1 after rq2
		    	 // yields no rows at all.
		    	 if(d1.after(d2))break;
		    	 
		    	 String t=FF.GetChineseFormatedDate(d1);
		    	
		    	 if(!WorkDay.IsRestDay(con,t))
		    	 {
		    	    daysArray.add(t);
		    	 }
		    	 else
		    	 {
		    		 RestDays+="&nbsp;"+t;
		    	 }
		    	 
		    	 d1=FF.NextDay(d1, 1);
		     }		     
		     
		     // The suffix is added only when at least one rest day was found, so RestDays stays
		     // empty otherwise.
		     if(RestDays.length()>0)
		     {
		    	 RestDays+="是休息日";
		     }
		     
		     StringBuffer html=new StringBuffer(1024);
		     
		     html.append(" <table   border='1'");
		     html.append(" align='center' cellpadding='3' cellspacing='0'  bordercolorlight='#999999' bordercolordark='#FFFFFF' style='font-size:16px'>"); 
		     
		     html.append("<tr  height=20 bgcolor='#f0f0f0'>");
		     html.append("<td align='center'>"+"姓名</td>");
		     
		     DataStore_2 dsUser=DataStoreFactory.newDataStore(con,"select      id , name ,showname  from news_user where id in (0"+userIDList+")");
		     dsUser.setOnceRetrieveCount(10);
		     dsUser.retrieve();
		     
		     for(int i=0;i<dsUser.getRowCount();i++)
		     {
		    	 String t=dsUser.getString(i,"showname")+"["+dsUser.getString(i,"name")+"]";
		    	 html.append("<td align='center'>"+t+"</td>");
		     }
		     
		     html.append("</tr>");
		     
		     for(int i=0;i<daysArray.size();i++)
		     {
		    	 html.append("<tr  height=20 bgcolor='#ffffff'>");
		    	 
		    	 String t=(String)daysArray.get(i);
		    	 // The first cell shows characters 5 to 10 of the day string, with WeekN's weekday
		    	 // name beneath them.
		    	 html.append("<td align='center'>"+t.substring(5,10)+"<br>"+WeekN(t)+"</td>");
		    	 
		    	 for(int j=0;j<dsUser.getRowCount();j++)
		    	 {
		    		 int userid=dsUser.getInt(j, "id");
		    	     // Cells follow dsUser's row order, which is the same order the header and
		    	     // BuildRow use, so the columns stay aligned.
		    	     html.append("<td align='left'>"+GetDetail(con,userid,(String)daysArray.get(i))+"</td>");
		    	 }
		    	 
		    	 html.append("</tr>");
		    	 
		    	 // The connection is returned and fetched again after each day row. The next row's
		    	 // GetDetail calls use the new connection, and finally releases the last one.
		    	 dbf.ReleaseConnection(con);
		    	 Thread.sleep(10);
		    	 con=dbf.getConnection();
		     }
		     
		     // These rows only read the TJ totals, which are complete only now that every day row
		     // has been built.
		     BuildRow(html,"迟到<br>(次)",dsUser,"CD"); 
		     BuildRow(html,"早退<br>(次)</td>",dsUser,"ZT"); 
		     BuildRow(html,"缺勤<br>(次)</td>",dsUser,"QQ"); 
		     
		     BuildRow(html,"外出<br>(次)</td>",dsUser,"WC"); 
		     
		     BuildRow(html,"加班<br>(次)</td>",dsUser,"JB"); 
		     
		     BuildRow(html,"请假<br>(天)</td>",dsUser,"QJ"); 
		     
		     BuildRow(html,"出差<br>(天)</td>",dsUser,"CC"); 
		     
		     html.append("</table>");
		     
		     HTML=html.toString();
	         
		 }
		 catch(Exception ex){}
		 finally{dbf.ReleaseConnection(con);}
	}
	
	/**
	 * Writes one summary row: the label cell, then one cell per dsUser row. A user with no
	 * recorded count for that key shows 0.
	 */
	public void  BuildRow(StringBuffer html,String name,DataStore_2 dsUser, String what)
	{
		 html.append("<tr><td align='center'>"+name+"</td>");
		
		 for(int i=0;i<dsUser.getRowCount();i++)
		 {
			 int userid=dsUser.getInt(i, "id");
			 html.append("<td align='center'>"+GetCount(userid,what)+"</td>");
		 }
		 
		 html.append("</tr>");
	}
	
	/**
	 * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so slot 0 of w is left empty and
	 * n indexes the array directly.
	 */
	public String WeekN(String t)
	{
		Calendar c=Calendar.getInstance();
		c.setTime(FF.yyyyMMdd2Date(t, null));
		int n=c.get(c.DAY_OF_WEEK);
		
		String[] w={"","周日","周一","周二","周三","周四","周五","周六"};
		return w[n];
	}
	
	/**
	 * Builds one user's cell text for one day. Leave and trip records from oa_evection come first,
	 * then the oa_attendance rows, then outings and overtime. Along the way it updates TJ. QJ and
	 * CC each add 1 per day, no matter how many records match.
	 */
	public  String GetDetail(Connection con,int userid,String rq)
	{
		 
		 StringBuffer ret=new StringBuffer(1024);
		 boolean qj=isQJorCC(con,ret,  userid, rq,1);		  
		 if(qj)AppendCount(userid,"QJ",1);
		  
		  boolean cc=isQJorCC(con,ret,   userid, rq,2);
		  
		  if(cc)AppendCount(userid,"CC",1);

		  // dsKQ is replaced on every call, so it always holds only this user's rows for this day,
		  // ordered by i.
		  dsKQ=DataStoreFactory.newDataStore(con,"select * from oa_attendance   where  userid="+userid+" and   rq='"+rq+"'  order by i ");
		 
		  dsKQ.retrieve();
		  
		  if(dsKQ.getRowCount()>0)
		  {
		    for(int i=0;i<dsKQ.getRowCount();i++)
		    {
		     int cd=dsKQ.getInt(i,"onstate");
		     int zt=dsKQ.getInt(i,"offstate");
		     // A state of 0 shows a fixed message in place of the row's ontip or offtip text.
		     if(cd==0)
		     {
		    	 Append(ret, SIGN+"没有做上班考勤，视为迟到");
		     }
		     else
			 {
		    	 Append(ret, SIGN+ dsKQ.getString(i,"ontip"));
			 }
		     
		     if(zt==0)
		     {
		    	 Append(ret, SIGN+"没有做下班考勤，视为早退");
		     }
		     else
			 {
		    	 Append(ret, SIGN+ dsKQ.getString(i,"offtip"));
			 }
		     
		    // States -1 and 0 both count, so a missing check-in (0) counts the same as a state of
		    // -1.
		    if(cd==-1 || cd==0)
		    	AppendCount(userid,"CD",1);
		    if(zt==-1 || zt==0)
		        AppendCount(userid,"ZT",1);
		    
		    } //endfor
		  }
		  else
		  {
			  // A day with no attendance rows adds to QQ only when no type 1 or type 2 record
			  // covers it.
			  if(!qj && !cc)
			  {
				  Append(ret,"缺勤");
				  AppendCount(userid,"QQ",1);
			  }
		  }
		   
		 int wc=WC(con,ret, userid, rq);
		 AppendCount(userid,"WC",wc);
		
		 int jb= JB(con,ret, userid, rq);
		 AppendCount(userid,"JB",jb);
		
		 return ret.toString();
	}
	
	public void Append(StringBuffer sb ,  String s)
	{
		sb.append(s);
	}
	
	/**
	 * Finds approved (state=1) records of the given type_ that overlap day rq. The start must be
	 * on or before rq's last second. The end must be on or after rq, using endtime while isover=0
	 * and overtime once isover=1. Returns true if any record matched.
	 */
	public  boolean isQJorCC(Connection con, StringBuffer sb, int userid, String rq,int type_)
	{		 
         String sql=" select  *   from oa_evection where user_id="+ userid + " and   type_="+type_+"  and state=1 "+
         "  and ( ( starttime<='"+rq +" 23:59:59' and endtime>='"+rq +"' and isover=0)  or  "+
         "   (starttime<='"+rq +" 23:59:59' and overtime>='"+rq +"' and isover=1) ) ";
         
         // The shared dsQJ is pointed at the given connection on every call, because the
         // constructor swaps connections between day rows.
         dsQJ.setConnection(con);
         dsQJ.setSelect(sql);
         dsQJ.retrieve();
         
         for(int i=0;i<dsQJ.getRowCount();i++)
         {
        	 sb.append(SIGN+"因"+dsQJ.getString(i,"forwhat")+  (type_==1?"请假":"出差") );
        	 sb.append("时间是："+FF.Get_MMdd_HHmm_FormatedDate(dsQJ.getValue(i, "starttime")));
        	 // The end time shown is picked the same way the query picks it: overtime when isover
        	 // is 1, otherwise endtime.
        	 sb.append("到"+FF.Get_MMdd_HHmm_FormatedDate (dsQJ.getInt(i, "isover")==1?dsQJ.getValue(i, "overtime"):dsQJ.getValue(i, "endtime")));
         }
         
         if(dsQJ.getRowCount()>0)
           return true;
         
		 return false;
	}
	
	/**
	 * Lists approved oa_out records dated exactly rq, each with its sh:sm to eh:em times, and
	 * returns how many there were. That count goes straight into WC.
	 */
	public int WC(Connection con,StringBuffer sb,int userid,String rq)
	{	 
		String sql=" select *  from oa_out  where userid="+userid+" and  state=1 and rq ='"+rq +"' ";
		
		dsWC.setConnection(con);
        dsWC.setSelect(sql);
        dsWC.retrieve();
        
		 for(int i=0;i<dsWC.getRowCount();i++)
		 {
			 Append(sb,SIGN+"在"+dsWC.getString(i, "sh")+":"+dsWC.getString(i, "sm")+"因"+dsWC.getString(i, "comment_")+"而外出，");
			 Append(sb,"并在"+dsWC.getString(i, "eh")+":"+dsWC.getString(i, "em")+"回来。");
		 }
		 
		 return dsWC.getRowCount();
	}
	
    /**
     * Matches only approved, finished (isover=1) overtime records whose ontime to offtime span
     * covers day rq, and returns how many matched.
     */
    public int JB(Connection con,StringBuffer sb,int userid,String rq)
    {	 
		 String sql=" select  *  from oa_overtime  where user_id="+userid+" and    state=1 "+
		 
		 "  and (   ontime<='"+rq +" 23:59:59' and offtime>='"+rq +"' and isover=1)    ";
		 
		 dsJB.setConnection(con);
	     dsJB.setSelect(sql);
	     dsJB.retrieve();
	        
		 for(int i=0;i<dsJB.getRowCount();i++)
		 {
			 sb.append(SIGN+"因"+dsJB.getString(i, "forwhat")+"加班，");
			 sb.append("时间是："+FF.Get_MMdd_HHmm_FormatedDate(dsJB.getValue(i, "starttime")));
        	 sb.append("到"+FF.Get_MMdd_HHmm_FormatedDate (dsJB.getValue(i, "overtime")));
		 }
			 
		 return dsJB.getRowCount();  
    }
    
     /**
      * Creates a user's inner map on first use, then adds n to the key. An n of 0, as from WC or
      * JB on a day with no records, still creates the key with value 0.
      */
     public void AppendCount(int userid,String s,int n)
    {
    	Integer key=new Integer(userid);
    	
    	HashMap h=null;
    	if(TJ.containsKey(key))
    	{
    		h=(HashMap)TJ.get(key);
    	}
    	else
    	{
    		h=new HashMap();
    		TJ.put(key, h);
    	}
    	
    	if(h.containsKey(s))
    	{
    		h.put(s,new Integer(((Integer)h.get(s)).intValue()+n));
    	}
    	else
    	{
    		h.put(s,new Integer(n));
    	}
    }
    
    /**
     * Returns 0 when either the user or the key has never been recorded.
     */
    public int GetCount(int userid ,String s)
    {
    	Integer key=new Integer(userid);
    	if(TJ.containsKey(key))
    	{
    		HashMap h=(HashMap)TJ.get(key);
    		if(h.containsKey(s))
    		{
    			return ((Integer)h.get(s)).intValue();
    		}
    	}

    	return 0;
    }
}
