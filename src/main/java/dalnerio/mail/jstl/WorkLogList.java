/*
 * Builds the data for the work log list page from one request. It reads paging, the search type,
 * the date and the user and group selections, and builds a SQL where clause for one of several
 * search modes. It then retrieves one page of oa_worklog rows joined with user names, and exposes
 * the rows, a tip text, page navigation HTML, week-day cells and permission flags as public
 * fields. All work runs in the constructor on a single connection. GetMasteredGroup must run
 * before GetMasteredGroupUser, because the user select's disabled flag depends on the isLeader
 * value the group step sets.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.CnToSpell;
import dalnerio.flow.applet.DateTool;
import dalnerio.flow.engine.FE_Util;
import dalnerio.mail.rpc.Admin_System_Group;
import dalnerio.util.FF;

public class WorkLogList
{
  private User user;
  private HttpServletRequest request;
  
  /**
   * Rows per page; the "week" search raises it to 9999 so a whole week fits on one page.
   */
  public int CountPerPage=50;
  public String TipInfo="";
  public int PageNo=1;
  public int RowCount;
  public String key;
  /**
   * Row data from the data store after per-row display values are filled in; it stays null if the
   * constructor fails before retrieval.
   */
  public ArrayList Infos;
  public String NavigateHTML;
  public String rq = "";
  public boolean newPermit = false;
  public boolean editPermit = false;
  public ArrayList weekDays = new ArrayList();
  public String priorWeek = "";
  public String nextWeek = "";

  public String priorDay = "";
  public String nextDay = "";
  public String thisDay = "";
  
  /**
   * Read from GlobalConfig plus one (default 5 gives 6); it is passed to FE_Util.getPriorWorkDay
   * and getNextWorkDay to set the window of dates on which new entries are permitted.
   */
  private int worklogdays = 0;
  private int worklogdays2 = 0;
  
  public String GroupHTML = "";
  public String UserHTML = "";
  
  /**
   * Chosen group; -2 in the "advance" search means the current user's own logs rather than a
   * group.
   */
  public int GroupID = 0;
  /**
   * Chosen user; -1 means all users of GroupID, matching the option GetMasteredGroupUser adds when
   * needAllUser is set.
   */
  public int UserID = 0;
  
  /**
   * Set by GetMasteredGroup, and forced true there for log admins and for leaders in right mode 2.
   */
  public boolean isLeader = false;
  
  /**
   * From GlobalConfig, default 1; with 1 a non-leader's user select is disabled, and with 2
   * leaders get the full group tree.
   */
  public int worklogrightmode;
  
  public WorkLogList(HttpServletRequest req)
  {
    // Without the "all users" option in the user select.
    this(req, false);
  }
  public WorkLogList(HttpServletRequest req,boolean needAllUser)
  {
    this.request=req;
    
	// All three settings are re-read from System_BaseInfo's GlobalConfig on each construction.
	worklogdays = FF.getIntFromMap( System_BaseInfo.getInstance(req).GlobalConfig,"worklogdays",5 )+1;
	worklogdays2 = FF.getIntFromMap( System_BaseInfo.getInstance(req).GlobalConfig,"worklogdays2",2 )+1;
	worklogrightmode = FF.getIntFromMap( System_BaseInfo.getInstance(req).GlobalConfig,"worklogrightmode",1 );
	
    String queryString=request.getQueryString(); 
  
    // A missing query string becomes "searchtype=" and a non-empty one gets a leading "?", so the
    // navigation URL below always forms a valid query.
    if(queryString==null)
    {
      queryString="searchtype=";
    }
    if(!queryString.equals(""))
    {
      queryString="?"+queryString;
    }
    
    PageNo = FF.GetIntFromRequest(req,"page",1);
    // Strips the current page parameter so the navigator can append its own; for example
    // "?searchtype=week&page=3" with PageNo 3 becomes "?searchtype=week".
    queryString = queryString.replaceAll( "&page="+String.valueOf(PageNo) ,"");

    int fullSearchJumpID = FF.GetIntFromRequest(req, "fid", 0);
    
    
    thisDay = FF.Get_yyyyMMdd_Date(new Date());
    user=User.getUserFromRequest(req);
    DateTool dt = new DateTool();
    String searchType=FF.GetStringFromRequest(req,"searchtype",  "week" );
    String onlyMySelf=FF.GetStringFromRequest(req,"myself",  "" );
    key=FF.GetStringFromRequest(req,"key",  "" ).trim();
        
    dalnerio.DBF dbf=DBF.getInstance();
    Connection con=null;
    
    try
    {
      con=dbf.getConnection();
      
    // leftDay and rightDay bound the dates on which the "date" and "week" modes allow new entries.
    Date leftDay = FE_Util.getPriorWorkDay(con, new Date(), worklogdays, user.getUnit());
    Date rightDay = FE_Util.getNextWorkDay(con, new Date(), worklogdays2, user.getUnit());
    
	// Defaults to the logged-in user, and the group defaults to that user's groupid as
	// User.getUserInfo returns it.
	UserID = FF.GetIntFromRequest(req,"select_user", user.getId() ); 
	GroupID = FF.GetIntFromRequest(req,"select_group", FF.String2Int( User.getUserInfo(UserID,"groupid") ) ); 
	  
	// The admin list is padded with spaces so that indexOf on " name " matches whole names only; "
	// alice bob " contains " bob " but not " bo ".
	String workLogAdmin = " "+FF.getStringFromMap( System_BaseInfo.getInstance(req).GlobalConfig,"worklogadmin","") +" "  ;
	GroupHTML = GetMasteredGroup(con, user, GroupID, (workLogAdmin.indexOf(" "+user.getName()+" ")>=0 )   );
	UserHTML = GetMasteredGroupUser(con, GroupID, UserID, ( ( !isLeader ) && ( worklogrightmode== 1 ) ), needAllUser );

    // The constant columns username, showrq, showrq2 and weekday reserve slots in each row; showrq
    // and showrq2 are filled after retrieval.
    String sql=" select   oa_worklog.*  "   
      +"  ,  ''   as username "    
      +" ,  news_user.showname  , ''  as showrq   ,   ''  as showrq2 , 0 as weekday    from oa_worklog  left join     news_user  on ( oa_worklog.user_id=news_user.id  )       "
      +" order by rq desc ";   
    
    
    String where="";
    // Each search type below adds its own condition through FF.appendWhere, and a value matching
    // no branch leaves where empty.
    if (searchType.equals("allmine"))
    {
      where=" oa_worklog.user_id="+user.getId();
      TipInfo="我的所有日志";
    }
    
    
    if (searchType.equals("today"))
    {
    	// The stored rq is compared as text against the yyyy.MM.dd form, with " 23:59:59" closing
    	// the day.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
    	Date today = new Date();
        String t = sdf.format( today );
        rq = t;
        newPermit = true;
        priorDay = dt.date2yyyymmdd( dt.nextDate( today , -1) ) ;
        nextDay =  dt.date2yyyymmdd( dt.nextDate( today , 1 ) ) ;
        where  = FF.appendWhere( where  ,"    rq>='"+t+"'  and rq<='"+t+" 23:59:59'  and  user_id="+UserID ,"and");
        TipInfo = t+User.UserID2Name(UserID)+"的日志";
      
    }
    
    if (searchType.equals("date"))
    {
      // The rq parameter, defaulting to today, is parsed first; explicit year, month and day
      // parameters then override its parts.
      Date today = dt.yyyyMMdd2Date ( FF.GetStringFromRequest(req, "rq", dt.date2yyyymmdd(new Date() )   )   );
      Calendar cal = Calendar.getInstance();
      cal.setTime(today);
      
      int Year = FF.GetIntFromRequest(request,"year",cal.get(Calendar.YEAR));
      int Month = FF.GetIntFromRequest(request,"month",cal.get(Calendar.MONTH)+1);
      int Day = FF.GetIntFromRequest(request,"day" , cal.get(Calendar.DATE));
      
      TipInfo = Year+"年"+ Month+"月"+Day+"日我的日志";     
      
      GregorianCalendar gc = new GregorianCalendar(Year,  (Month-1)  ,Day);
      
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
      String t =( sdf.format( gc.getTime() ) );
      rq=t;
      priorDay =   dt.date2yyyymmdd( dt.nextDate( gc.getTime() , -1 ) ) ;
      nextDay =   dt.date2yyyymmdd( dt.nextDate( gc.getTime() , 1) ) ;
      
	  // New entries are allowed only when DateTool places the chosen date after leftDay and before
	  // rightDay.
	  if( dt.isAfterDate( gc.getTime(), leftDay) && dt.isBeforeDate( gc.getTime(), rightDay ) ) 
	  {
	  	  newPermit = true;
	  }
      
      where = FF.appendWhere(where ,"   rq>='"+t+"'  and rq<='"+t+" 23:59:59'  and  user_id="+UserID,    "and");
    }
    
    if (searchType.equals("week"))
    {
    	CountPerPage = 9999;
      Date today = dt.yyyyMMdd2Date ( FF.GetStringFromRequest(req, "rq", dt.date2yyyymmdd(new Date() )   )   );
      Calendar cal = Calendar.getInstance();
      cal.setTime(today);
      
      int Year = FF.GetIntFromRequest(request,"year",cal.get(Calendar.YEAR));
      int Month = FF.GetIntFromRequest(request,"month",cal.get(Calendar.MONTH)+1);
      int Day = FF.GetIntFromRequest(request,"day" , cal.get(Calendar.DATE));
      
      GregorianCalendar gc = new GregorianCalendar(Year,  (Month-1)  ,Day);
      // This local rq shadows the field rq, so the field keeps its default in this mode.
      Date rq = dt.yyyyMMdd2Date (  FF.GetStringFromRequest(req, "rq" , FF.Get_yyyyMMdd_Date( gc.getTime()  ) )      ); 
      
      thisDay = (dt.date2yyyymmdd(rq ));
      
      int weekday = dt.getDayOfWeek(rq);
      int week =  (dt.getWeekOfYear(rq));
      // Moves back to the first day of the week: with getDayOfWeek returning 3, d1 is rq minus 2
      // days, and the labels in xts then run from that day.
      Date d1 = dt.nextDate( rq ,  -weekday+1 ) ;
      Date d2 = dt.nextDate(  d1 ,7 ) ;
      
      String xts[] = {"一","二","三","四","五","六","日"};
      
      for (int i = 0; i < 7; i++) {
		HashMap map = new HashMap();
		
		
		map.put("rq", dt.date2yyyymmdd( dt.nextDate( d1, i) ) );
		map.put("xq", xts[i]);
		// A day cell allows a new entry only for the viewer's own log and only inside the leftDay
		// and rightDay window; editing needs only ownership.
		map.put("newPermit", user.getId() == UserID  && dt.isAfterDate( dt.nextDate( d1, i), leftDay)   && dt.isBeforeDate( dt.nextDate( d1, i), rightDay)  );
    	map.put("editPermit", user.getId() == UserID );
		    
		weekDays.add( map );
      }
      
      // priorWeek is the day before d1, which falls in the previous week, and nextWeek is d1 plus
      // 7, the first day of the following week.
      priorWeek =   dt.date2yyyymmdd( dt.nextDate( d1 , -1 ) ) ;
      nextWeek =   dt.date2yyyymmdd( dt.nextDate( d1 , 7 ) ) ;
      TipInfo = "第"+week+"周我的日志";

      where = FF.appendWhere(where ,"   rq>='"+dt.date2yyyymmdd(d1) +"'  and rq<='"+dt.date2yyyymmdd(d2) +" 23:59:59'  and  user_id="+UserID, "and");
    }
    
    if (searchType.equals("fullsearch"))
    {
    	 TipInfo="我的日志全文检索结果";
    	 where = FF.appendWhere(where ,"   oa_worklog.id="+String.valueOf(fullSearchJumpID),    "and");
    }
    
    if (searchType.equals("onlykey"))
    {
    	if (onlyMySelf.equals("1")) //查询我自己的日志
    	{
	  	  TipInfo="包含["+key+"]的我的日志";
	  	  where = FF.appendWhere(where ,   buildKeyWhere(key)   ," and ");
	  	  where = FF.appendWhere(where ," (   oa_worklog.user_id="+UserID+")    ","and");
    	}
    	else
    	{
	  	  TipInfo="包含["+key+"]的日志";
	  	  where = FF.appendWhere(where ,   buildKeyWhere(key)   ," and ");
	  	  
          where = FF.appendWhere(where,"  (  " +
          		"(   oa_worklog.user_id="+user.getId()+")  or " + //自己的日志
          		" (   viewbyloginer = 1 )  or " + //所有人可以看
          		" (   viewbyworkmate = 1 and  oa_worklog.user_id  in ( -1"+  getAllWorkmateID(con,  UserID)  +")  )  or " +  //同事
          		" (   viewbyleader = 1 and  oa_worklog.user_id  in ( -1"+  User.getAllunderlingID(con, UserID)  +")  )   "+ //上级可以看
          		" ) "
          		,      "and");
    	}
    }
    

   
    
    if (searchType.equals("advance"))
    {
      
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
      
	  String t = sdf.format(new Date());
	  String rq1= FF.GetStringFromRequest(req,"rq1",t);
      String rq2= FF.GetStringFromRequest(req,"rq2",t);
      
      if(!key.equals(""))
      {
    	  TipInfo="包含["+key+"]";
    	  where = FF.appendWhere(where ,   buildKeyWhere(key)   ," and ");
      }
      
      where = FF.appendWhere(where ,"   rq>='"+rq1.replace("'", "''") +"'  and rq<='"+rq2.replace("'", "''") +" 23:59:59'   ",    "and");
      
      if (rq1.equals(rq2))
      {
        TipInfo+="["+rq1+"]";
      }
      else
      {
        TipInfo+="["+rq1+"]到["+rq2+"]";
      }
      
      // "myself=1" forces the own-logs branch whatever group was selected.
      if (onlyMySelf.equals("1")) { GroupID = -2; }
      
      if (GroupID == -2 )
      {
        if (!onlyMySelf.equals("1"))
        {
          where = FF.appendWhere(where,   "  ( user_id="+ user.getId() +   " or ( viewbyloginer=1) )"  ,    "and");
          TipInfo+="我的日志";
        }
        else
        {
          where = FF.appendWhere(where,   "   user_id="+ user.getId()  ,    "and");
          TipInfo+="我的日志";
        }
      }
      else if (UserID == -1)
      {
        where = FF.appendWhere(where,  "    ( viewbyleader=1  and  user_id in (select userid from  oa_group_user  where groupid= "+ String.valueOf(GroupID)  +") ) "  ,    "and");
        TipInfo+= ScheduleGroupList.GroupID2Name(con, GroupID)+"所有人的日志";
      }
      else
      {
        where = FF.appendWhere(where, "    ( viewbyleader=1  and  user_id="+ String.valueOf(UserID)  + " )"   ,"and");
        TipInfo+=User.UserID2FullName(UserID)+"的日志";
      } 
      
    }
    
    TimeMark tm=new TimeMark(true);
    
    DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);

    int pc= this.CountPerPage;
    // Skips the rows of earlier pages and fetches at most pc rows.
    ds.ignoreTopRow( (PageNo-1)*pc );
    ds.setOnceRetrieveCount( pc );
    ds.retrieve(where );
    
    tm.stamp("after retrieve");
    
    FF.log( ds.getSelectLastRetrieved() );

    // Integer division truncating toward zero keeps at least one page: 0 rows give (-1)/50+1 = 1,
    // and 120 rows with 50 per page give 119/50+1 = 3.
    int PageCount = (ds.getDBRowCount()-1) /pc  +1 ;
    
    // A page number past the end is clamped to the last page and the data is fetched again with
    // the same where.
    if(PageNo>PageCount)
    {
      PageNo=PageCount;
      ds.ignoreTopRow( (PageNo-1)*pc );
      ds.retrieve(where );
    }
    
    for(int i=ds.getRowCount()-1;i>=0;i--)
    {
        
        ds.setValue(i, "showrq", FF.Get_yyyyMMdd_Date(    ds.getDate(i,"rq"))        );
        ds.setValue(i, "showrq2", FF.Get_yyyyMMdd_HHmm_FormatedDate(    ds.getDate(i,"rqserver")   )         );
        
        String title = ds.getString(i, "title");
        // Untitled logs show the first 30 characters of the log text with its HTML removed,
        // followed by " ...".
        if (title.equals(""))
        {
        	title = ds.getString(i, "log");
        	title = FF.HTML2Text(title).toString();
        	if (title.length() > 30) title = title.substring(0,30)+" ...";
        	ds.setValue(i, "title", title);
        }
        
    }
    
    tm.stamp("after set date");
    
    RowCount = ds.getRowCount() ;
    Infos = ds.getData();
    
    
     String url="worklog_day_viewlist.jsp"+queryString;


    this.NavigateHTML=FF.BuildPageNavigateHTML(PageNo,pc,PageCount,url);

    
    // TipInfo can embed the user-typed key and group or user names, so it is passed through
    // FF.SafeHTMLSource before display.
    this.TipInfo = FF.SafeHTMLSource(req, this.TipInfo , true);
    
    // New and edit rights are finally limited to the viewer's own log, whatever the search mode
    // set before.
    this.newPermit = this.newPermit && user.getId() == this.UserID; 
    this.editPermit = user.getId() == this.UserID;
    
    }
    catch(Exception ex)
    {
    }
    finally
    {
      // Runs on both success and failure, so the connection taken above is always handed back.
      dbf.ReleaseConnection(con);
    }
  }
  
  /**
   * Returns the group select HTML. Its GroupID parameter shadows the field, so choosing a default
   * group here does not change the field.
   */
  private String GetMasteredGroup(Connection con, User user, int GroupID, boolean logAdmin)
  {
    StringBuffer sb = new StringBuffer(1024);
    
    DataStore_2 ds = DataStoreFactory.newDataStore( con , MastedGroupList.GetMyMasteredGroupSQL(user) ); 
    ds.retrieve();
    
    isLeader = ds.getRowCount() > 0;
    
    // Ordinary users, and leaders when the right mode is not 2, get a list of the groups that
    // MastedGroupList.GetMyMasteredGroupSQL returns; admins and mode-2 leaders get the full group
    // tree instead.
    if ( (!logAdmin) && ((!isLeader) || (this.worklogrightmode != 2 ))  )
    {
    	//自己所有的群组,不是领导，没有日志管理员权限的可以选择
    	if( ds.find(" id=="+ GroupID +""  , 0 , 9999 ) < 0)
    	{
    	  int row = ds.insertRow(999);
    	  ds.setValue(row, "id", GroupID);
    	  ds.setValue(row, "name", FF.GetStringFromSQL(con, "select name from oa_mygroup where id="+ GroupID +"" ));
    	}
        sb.append("<span class='selectspan' ><select class='flatselect'  id='select_group'   name='select_group'   onChange='ReloadUser()'    >");
        
        ds.getRowCount();
        
        for(int i=0;i<ds.getRowCount();i++)
        {
          // With no group chosen (0), the first option is selected.
          String check = ((i==0) && GroupID==0)  ||  GroupID==ds.getInt(i,"id") ? " selected " : "";
          if (GroupID==0) GroupID = ds.getInt(i,"id");
          
          String name = ds.getString(i,"name");
          // The py attribute holds the lowercased value CnToSpell.getFirstSpell gives for the
          // group name.
          String label = CnToSpell.getFirstSpell( name ).toLowerCase();
          
          sb.append( "<option value='"+ds.getString(i,"id")+"'  py='"+label+"'  "+check+">"+ name +"</option>"  );
        }
        sb.append("</select></span>");
    }
    else
    {
    	isLeader = true;
    	
        int groupRoot = 0;
    	String s = Admin_System_Group.BuildGroupTreeHTML(0, con, user, groupRoot,  " id>0" );
  		  
    	s="<span class='selectspan' ><select class='flatselect'  id='select_group'   name='select_group'   onChange='ReloadUser()'    >" + s + "</select></span>";
    	return s;
    }
    
    return sb.toString();
  }  

  /**
   * Lists users of GroupID whose worklog flag is 1, ordered by show name. disabled locks the
   * select, and needAllUser adds a leading "-1" option that is selected when UserID is negative.
   */
  public static String GetMasteredGroupUser(Connection con, int GroupID, int UserID,boolean disabled,boolean needAllUser)
  {
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<span class='selectspan' ><select class='flatselect'  id='select_user'    name='select_user'  "+ (disabled ? " disabled=true" : "" )  +" onChange='ReloadLog()'  >")  ;
     
    DataStore_2 ds = DataStoreFactory.newDataStore(con," select   distinct  a.showname  , a.id    from news_user a , oa_group_user  b  where a.worklog=1 and a.id=b.userid and b.groupid="+ GroupID +"  order by a.showname  asc" );
    ds.retrieve();
    
    if (needAllUser)
    {
    	sb.append("<option value='-1'   "+ (UserID < 0 ? " selected " : "") +"   >全部</option>"  );
    }
    
    for(int i=0;i<ds.getRowCount();i++)
    {
      // The first user is preselected only when no user is chosen (0) and there is no "all"
      // option.
      String check = ((!needAllUser) && (i==0) && UserID==0)  ||  (ds.getInt(i,"id")==UserID) ? " selected " : "";
      
      String name =ds.getString(i,"showname");
      String label = CnToSpell.getFirstSpell( name ).toLowerCase();
      
      sb.append( "<option value='"+ds.getString(i,"id")+"'    py='"+label+"'     "+check+">"+ name +"</option>"  );
    }
    sb.append("</select></span>");
    
    return sb.toString();
  }  



  
  /**
   * Turns a space-separated keyword string into OR-joined LIKE tests on log and title, for example
   * "a b" gives a match on a in log or title, or on b in log or title. An empty key yields " 1=2",
   * which matches no rows.
   */
  public String buildKeyWhere(String key) //构造关键字查询时的Where
  {
	  if (key.equals("")) return " 1=2";	  
	  
	  //替换成半角
	  key = key.replaceAll("\u3000",		" ");
	  key = key.replaceAll("                ",		" ");
	  key = key.replaceAll("               ",		" ");
	  key = key.replaceAll("              ",		" ");
	  key = key.replaceAll("             ",		" ");
	  key = key.replaceAll("            ",		" ");
	  key = key.replaceAll("           ",		" ");
	  key = key.replaceAll("          ",		" ");
	  key = key.replaceAll("         ",		" ");
	  key = key.replaceAll("        ",		" ");
	  key = key.replaceAll("       ",		" ");
	  key = key.replaceAll("      ",		" ");
	  key = key.replaceAll("     ",		" ");
	  key = key.replaceAll("    ",		" ");
	  key = key.replaceAll("   ",		" ");
	  key = key.replaceAll("  ",		" ");
	  key = key.replaceAll(" ",			" ");

	  StringTokenizer stk = new StringTokenizer(key," ");


	    //构造KeyList
	    ArrayList keyList=new ArrayList();
	    while(stk.hasMoreElements())
	    {
	      String t =stk.nextToken().trim();
	    // Empty tokens are skipped, so extra spaces add no empty LIKE term; if every token is
	    // empty the result is "".
	    if (t.equals("")) continue;
	      
	      keyList.add(t );
	    }  

	    String where ="";
	    

	    for(int i=0;i<keyList.size();i++)
	    {
	    	// Doubling single quotes keeps each keyword inside its SQL string literal.
	    	String akey = ((String)keyList.get(i)).replace("'", "''");
	    	where = FF.appendWhere(  where,  "  oa_worklog.log  like '%"+ akey +"%'  or  oa_worklog.title  like '%"+ akey +"%' ","or") ; 
	    }
	    
		return where;
  }
  
/**
   * 
   * @desc 返回用 , 分格符分开的同事ID列表
   */
  public static String getAllWorkmateID(Connection con,int userid)
  {
	  String sql="select distinct   user_id  from oa_myfriend   where  group_id in "+
	  "  (	select group_id   from  oa_myfriend a 	, oa_mygroup b  where ( a.group_id=b.id and b.userid=0) and a.user_id=  "+ userid +")" ;
	  
	  DataStore_2 ds = DataStoreFactory.newDataStore(con, sql );
	  ds.retrieve( );
	  
	  StringBuffer sb = new StringBuffer();
	  
	  for (int i = 0; i < ds.getRowCount(); i++) {
		  // Each id gets a leading comma, for example ",4,7", or "" when there are none, so
		  // callers append the list after a fixed first value.
		  sb.append(",").append(ds.getInt(i, "user_id"));
	  }
	  
	  ds=null;
	  
	  return sb.toString();
  }
  
}
