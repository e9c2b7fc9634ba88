/*
 * Builds a page model of schedule runs for the current user, for one group the user manages, or
 * for one member of that group, within a date range and an optional keyword filter. The
 * constructor reads the request parameters and renders the group and user selectors. It then
 * assembles one SQL query over oa_schedule_run joined to news_user. Depending on the action
 * parameter, it fills Infos either with per-day HTML blocks plus a page bar, or with the rows of a
 * per-user count table by schedule type. GetMasteredGroup must run before the query is built,
 * because it sets GroupCount and may replace GroupID.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.CnToSpell;
import dalnerio.util.FF;

public class ScheduleGroupList
{
    private User                 user;
    private HttpServletRequest      request;
    public ArrayList                GroupList;      //我管理分析用户而形成的组列表
    /**
     * Start of the date range as a yyyy.MM.dd string; run_date must be on or after it.
     */
    public String                   rq1;
    /**
     * End of the date range as a yyyy.MM.dd string, inclusive.
     */
    public String                   rq2;
    /**
     * A value of 0 means no group was chosen; GetMasteredGroup then sets it to the id of the first
     * managed group.
     */
    public int                      GroupID;
    /**
     * A value of -1 means the whole group is shown rather than one member.
     */
    public int                      UserID;
    public int                      GroupCount;
    public String                   GroupHTML;      //某个用户管理的组列表
    public String                   UserHTML;
    /**
     * When this is 1, only the current user's own records are queried; the constructor forces it
     * to 1 when the user manages no groups.
     */
    public int                      OnlyMine;
    /**
     * Filled with one map per day by the search action, or with one list per table row by the
     * report action.
     */
    public ArrayList                Infos           = new ArrayList();
    public String                   allHTML;
    public String                   collapseScript  = "";
    public String                   expandScript    = "";
    public String                   key             = "";
    public int                      pageNo          = 1;                  //页号
    public String                   action;
    /**
     * Holds the page bar returned by the search action, and stays empty for the report action.
     */
    public String                   navigateHTML    = "";  //列表翻页html
    
    public ScheduleGroupList(HttpServletRequest req)
    {
        this.request = req;
        user = User.getUserFromRequest(req);
        
        action = FF.GetStringFromRequest(req, "action", "");
        pageNo = FF.GetIntFromRequest(req, "page", 1);
        
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                "yyyy.MM.dd");
        // Without an rq1 parameter the range starts today; the yyyy.MM.dd format matches the
        // string comparison against run_date made later.
        rq1 = FF.GetStringFromRequest(req, "rq1", sdf.format(new java.util.Date()));
        // Without an rq2 parameter the range ends seven days after today.
        rq2 = FF.GetStringFromRequest(req, "rq2", sdf.format(FF.NextDay(java.util.Date.class.cast(new java.util.Date()), 7)));
        
        GroupID = FF.GetIntFromRequest(req, "select_group", 0);
        UserID = FF.GetIntFromRequest(req, "select_user", -1);
        key = FF.GetStringFromRequest(req, "key", "").trim();
        OnlyMine = FF.GetIntFromRequest(req, "onlymine", 0);
        
        DBF dbf = DBF.getInstance();
        Connection con = null;
        
        try
        {
            con = dbf.getConnection();
            
            // This call has to come before the user list and the query. It sets GroupCount and,
            // when select_group was absent, replaces GroupID with the first managed group's id, so
            // both the member list and the group query use that group.
            this.GroupHTML = this.GetMasteredGroup(con, user);
            this.UserHTML = MyLogSearch.GetMasteredGroupUser(con, GroupID);
            
            // This test overrides any onlymine value sent in the request.
            if (GroupCount == 0)
            {
                //他没有管理组,只能看自己的记录
                OnlyMine = 1;
            }
            String sql = "";
            
            //查询某人或某组的记录
            if (OnlyMine == 1)
            {
                //看自己的
                sql = "select   oa_schedule_run.* , news_user.showname as   username   from oa_schedule_run , news_user   where  user_id= news_user.id and   user_id="
                        + user.getId();
            } else
            {
                // The default UserID of -1 selects every user listed in oa_myfriend under GroupID.
                if (UserID == -1)
                {
                    //看一个组
                    sql = "select   oa_schedule_run.* , news_user.showname  as  username     from oa_schedule_run , news_user   where  user_id= news_user.id and   user_id in (select user_id from oa_myfriend where group_id="
                            + GroupID + " )    ";
                } else
                {
                    //看个人
                    sql = "select   oa_schedule_run.* , news_user.showname as   username    from oa_schedule_run , news_user   where  user_id= news_user.id and   user_id="
                            + UserID;
                }
            }
            
            //关键词
            if (key.length() > 0)
            {
                // The returned text is a subquery that yields guids, or an empty string when key
                // holds no words; an empty string adds no condition.
                String t = BuildKeyWhere(key);
                
                if (t.length() > 0)
                {
                    sql = sql + " and ( oa_schedule_run.guid in ( " + t
                            + ") ) ";
                }
            }
            // Both ends of the range are inclusive string comparisons, with single quotes doubled
            // inside the literals.
            String where="  ( run_date>='"
                + rq1.replace("'", "''") + "' and  run_date<='" + rq2.replace("'", "''") + "' )";
            sql = sql + "  and "+where;
            
            // The report path wraps this query in a CREATE VIEW, so it receives the query without
            // the ordering.
            String noOrderSQL = sql;
            
            sql = sql + "   order by  rq_full desc , user_id asc";
            
            //还可以通过noaction=1 ,不查询只获得上面所有的变量
            if (FF.GetIntFromRequest(req, "noaction", 0) != 1)
            {
                if (action.equals("search"))
                {
                    // Search shows 50 records per page and starts at page pageNo.
                    navigateHTML = ScheduleGroupList.BuildScheduleSearchHTML(
                            con, sql, rq1, rq2, Infos, false,pageNo,50);
                }
                
                if (action.equals("report"))
                {
                    // Report ignores pageNo and counts across the whole range.
                    BuildScheduleReportHTML(con, noOrderSQL, rq1, rq2, Infos,false);
                }
            }
        } catch (Exception e)
        {
        } finally
        {
            // The connection is released even when an earlier step throws.
            dbf.ReleaseConnection(con);
        }
    }
    
    /**
     * 日程类型的名称
     */
    public static String scheduleTypeName(int classify)
    {
        // Any code other than 10, 20, 30 or 40 gets the generic label returned last.
        if (classify == 10)
            return "日程";
        else if (classify == 20)
            return "个人计划";
        else if (classify == 30)
            return "部门计划";
        else if (classify == 40)
            return "通告";
          return "其他";
    }
    
    /**
     * 按给定的sql查询类型统计
     */
    public void BuildScheduleReportHTML(Connection con,String sql,String rq1,String rq2,ArrayList list,boolean addLine)
    {
        // The view name includes the user id, so reports run by different users use separate
        // views; it is dropped first in case one remains from an earlier call.
        String viewName="v_temp_schedule_"+user.getId();
        FF.SafeExecute(con," drop  view  "+viewName);
        FF.SafeExecute(con," create  view  "+viewName+"  as  "+sql);
        
        // The distinct classify values of oa_schedule rows whose guid appears in the view, in
        // ascending order, fix the order of the count columns.
        DataStore_2 dstype = DataStoreFactory
                .newDataStore(con,
                        " select distinct  classify  from  oa_schedule where guid in ( select guid from   "+viewName+"  )  order by classify");
        dstype.retrieve();
        {
            //列名
            ArrayList rowList=new ArrayList();
            // The header row holds the name column, one label per classify value, and then the
            // subtotal column.
            rowList.add("姓名");
            for(int i=0;i<dstype.getRowCount();i++)
            {
                rowList.add(ScheduleGroupList.scheduleTypeName( dstype.getInt(i, "classify") ));
            }
            rowList.add("小计");
            list.add(rowList);
        }
        dstype.retrieve();
        String sql2=" select  user_id ,  ";
        int tn=dstype.getRowCount();
        for(int i=0;i<tn;i++)
        {
            // Each column c_i counts one user's schedules of the i-th classify value. For example,
            // with classify values 10 and 30, c_0 counts type 10 and c_1 counts type 30, while c_2
            // (the count(*) added next) is that user's subtotal. Because matching uses guid IN the
            // view, each oa_schedule row counts once however many runs share its guid.
            sql2+=" sum (  case classify  when "+dstype.getString(i, "classify")+"  then  1 else 0  end )  as  c_"+i+",";
        }
        sql2+=" count ( *  )  as  c_"+tn+"   from oa_schedule where guid in ( select guid from   "+viewName+"  )  group by user_id  ";
        
        ArrayList sumalist=new ArrayList();
        
        //合计
        {
        // The totals row holds a label followed by tn+1 zeros; index j+1 accumulates column c_j.
        sumalist.add("合计");
        for(int k=0;k<=tn;k++)
        {
            sumalist.add( new Integer(0) );
        }
        }
        
        DataStore_2 ds = DataStoreFactory
                .newDataStore(con,sql2);
        ds.retrieve();
        
        for(int i=0;i<ds.getRowCount();i++)
        {
            ArrayList rowList=new ArrayList();
            rowList.add(User.UserID2ShowName(ds.getInt(i, "user_id")));//姓名
            for(int j=0;j<=tn;j++)
            {
                String sss="c_"+j;
                int n=ds.getInt(i,sss);
                // A zero count is shown as a blank cell, and its 0 is still added to the total.
                if(n==0)
                {
                    rowList.add( "&nbsp;" );
                  
                }
                else
                {
                    rowList.add(   n+"");
                    
                }
                
                //合计
                sumalist.set(j+1,   new Integer(((Integer)sumalist.get(j+1)).intValue()+n) );
            }
            list.add(rowList);
        }
        // The result order is the header row, one row per user, and then the totals row.
        list.add(sumalist);
        
        // The temporary view is removed once its rows have been read.
        FF.SafeExecute(con," drop  view  "+viewName);
    }
    
    
    /**
     * 按给定的sql构建日程列表
     */
    public  static void BuildScheduleSearchHTML(Connection con, String sql, String rq1,
            String rq2, ArrayList Infos,boolean addLine)
    {
        // Puts every record on one page, using page 1 with 99999 records per page, and discards
        // the page bar.
        ScheduleGroupList.BuildScheduleSearchHTML(con, sql, rq1, rq2, Infos, addLine, 1, 99999);
    }
    
    /**
     * 按给定的sql构建日程列表
     */
    public  static String BuildScheduleSearchHTML(Connection con, String sql, String rq1,
            String rq2, ArrayList Infos,boolean addLine,int pageNo,int pc)
    {
        // pc is the number of records per page, and pageNo counts from 1.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        
        StringBuffer sb = new StringBuffer(1024);
        java.util.Date d1;
        java.util.Date d2;
        String ret="";
        try
        {
            // If either string does not convert to a date, the exception is caught, Infos is left
            // unchanged, and an empty string is returned.
            d1 = (java.util.Date.class.cast(ObjectTool.ChangeType(rq1,
                    "java.util.Date")));
            d2 = (java.util.Date.class.cast(ObjectTool.ChangeType(rq2,
                    "java.util.Date")));
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            SimpleDateFormat sdf3 = new SimpleDateFormat("MM.dd");
            
            //分页显示
            ds.ignoreTopRow((pageNo-1)*pc);
            // Skips (pageNo-1)*pc rows and loads at most pc rows; for example, page 3 with pc 50
            // skips 100 rows and loads rows 101 to 150.
            ds.setOnceRetrieveCount(pc);
            ds.retrieve();
            
            //翻页栏
            int getDBRowCount=ds.getDBRowCount();
            // Ceiling division: 120 rows with pc 50 gives 119/50+1 = 3 pages, and 0 rows gives
            // -1/50+1 = 1 page.
            int PageCount=(getDBRowCount-1)/pc+1;
            String url="gotoPage";
            ret=FF.BuildPageNavigateHTML2(pageNo, pc, 5, PageCount, url,"center");
      
            {
            // Walks each day from d1 through d2 inclusive. Only the current page's rows are
            // loaded, so one day's records can be split across pages.
            for (java.util.Date td=d1; !td.after(d2); td=FF.NextDay(  td, 1))
            {
                
                // Restricts the loaded rows to those whose run_date, formatted as YYYY.MM.DD,
                // matches the current day.
                ds.setFilterBy("  cstr(run_date,\"YYYY.MM.DD\")==\""
                        + sdf.format(td) + "\"");
                ds.filter();
                
                // The same buffer is reused for each day, so it is cleared first.
                sb.delete(0, sb.length());
                
                // Days with no records are skipped unless addLine is set, in which case every day
                // in the range gets a block.
                if (ds.getRowCount() != 0||addLine)
                {
                    
                    sb
                            .append("<table border=0 width='100%'  cellpadding=0 cellspacing=0>");
                    
                    int rc = ds.getRowCount();
                    
                    for (int k = 0; k < ds.getRowCount(); k++)
                    {
                        String guid = ds.getString(k, "guid");
                        
                        String tHour = ds.getString(k, "beginhour");
                        String tMinute = ds.getString(k, "beginminute");
                        // Pads the time so single digits line up; hour 9 and minute 5 become
                        // "&nbsp;9:05".
                        if (tHour.length() == 1)
                            tHour = "&nbsp;" + tHour;
                        if (tMinute.length() == 1)
                            tMinute = "0" + tMinute;
                        
                        String img = "littleball16.gif";
                        
                        // Records with state 1 show ok.gif, and all others show the ball icon.
                        if (ds.getInt(k, "state") == 1)
                        {
                            img = "ok.gif";
                        }
                        
                        // Clicking an entry calls showDetail(id, guid). The hidden sd_<id> wrapper
                        // and its sdinfo_<id> div sit below the entry to receive the details.
                        sb.append("<tr><td>"
                                + "<img src='image/"
                                + img
                                + "' align='absmiddle'>"
                                + "<span  class=asbutton  onclick=\"showDetail( "
                                + ds.getString(k, "id")
                                + " , '"
                                + guid
                                + "' );\"  title='点击查看详细内容' >"
                                + tHour
                                + ":"
                                + tMinute
                                + "&nbsp;"
                                + ds.getString(k, "username")
                                + "&nbsp;"
                                + ds.getString(k, "name")
                                + "</span><br>"
                                +
                                
                                "<div id=sd_"
                                + ds.getString(k, "id")
                                //DOM2对象
                                + "   style='display:none'   >"
                                + "<div id=sdinfo_"
                                + ds.getString(k, "id")
                                + "></div>"
                                + "<div></div></div>"
                                +
                                
                                "</td></tr>");
                        
                        // Separator rows go between entries but not after the last one.
                        if (addLine)
                        {
                            if (k != rc - 1)
                                sb
                                        .append("<tr><td height=1 bgcolor=#c1cdd8></td></tr>");
                        }
                        
                    }
                    
                    if (addLine)
                    {
                        // With addLine set, an empty day still gets one blank row, so its block is
                        // not empty.
                        if (rc == 0)
                        {
                            sb.append("<tr><td>&nbsp;</td></tr>");
                        }
                        for (int j = Math.max(1, rc); j <= 0; j++)
                        {
                            sb
                                    .append("<tr><td height=1 bgcolor=#c1cdd8></td></tr>"
                                            + "<tr><td>&nbsp;</td></tr>");
                        }
                    }
                    
                    sb.append("</table>");
                    // Each day map carries rq (yyyy.MM.dd), rq2 (MM.dd), week (weekday label) and
                    // html (that day's table).
                    HashMap info=new HashMap();
                    info.put("rq",   sdf.format(td));
                    info.put("rq2",   sdf3.format(td));
                    Calendar cal=Calendar.getInstance();
                    cal.setTime(td);
                    int week=cal.get(Calendar.DAY_OF_WEEK);
                    
                    info.put("week",  "星期"+ScheduleGroupList.WeekName(week));
                    info.put("html",  sb.toString());
                    Infos.add(info);
                }
                
            }
            }
        } catch (Exception e)
        {
        }
        // Returns the page bar, or an empty string if anything threw before the bar was built.
        return ret;
    }
    
    
    /**
     * Maps a Calendar.DAY_OF_WEEK constant to its one-character weekday label, and returns an
     * empty string for any other value.
     */
    public  static String WeekName(int week)
    {
        if(week==Calendar.SUNDAY)
        {
          return "日";
        }
        if(week==Calendar.MONDAY)
        {
          return "一";
        }
        if(week==Calendar.TUESDAY)
        {
          return "二";
        }
        if(week==Calendar.WEDNESDAY)
        {
          return "三";
        }
        if(week==Calendar.THURSDAY)
        {
          return "四";
        }
        if(week==Calendar.FRIDAY)
        {
          return "五";
        }
        if(week==Calendar.SATURDAY)
        {
          return "六";
        }
        
        return "";
    }
    
    /**
     * Splits key on spaces and joins, with OR, a LIKE test on name, notepaper and details for each
     * word, doubling single quotes. For example, "a b" yields a select of guid from oa_schedule
     * where any of the three columns contains a or b. Returns an empty string when no word was
     * added.
     */
    private String BuildKeyWhere(String key)
    {
        //关键词
        StringTokenizer sk = new StringTokenizer(key, " ");
        StringBuffer sb = new StringBuffer(1024);
        
        while (sk.hasMoreTokens())
        {
            String k = sk.nextToken();
            if (k.trim().length() == 0)
                continue;
            
            String word = k.replace("'", "''");
            sb.append("  name like '%" + word + "%'"
                    + " or  notepaper   like '%" + word + "%'"
                    + " or  details  like '%" + word + "%'" + "  or");
            
        }
        String ret = sb.toString();
        // The trailing "or" is present only when at least one word was added, so the select is
        // wrapped around the conditions only in that case.
        if (ret.endsWith("or"))
        {
            ret = ret.substring(0, ret.length() - 2);
            
            ret = " select guid from oa_schedule where  " + ret;
        }
        return ret;
    }
    
    /**
     * Renders the select element of groups the user manages; changing the selection calls
     * ReloadUser() on the page.
     */
    private String GetMasteredGroup(Connection con, User user)
    {
        StringBuffer sb = new StringBuffer(1024);
        
        sb
                .append("<span class='selectspan' >"
                        + "<select class='flatselect'  id='select_group'   name='select_group'   onChange='ReloadUser()'   style='font-size:12px' >");
        
        DataStore_2 ds = DataStoreFactory.newDataStore(con, MastedGroupList.GetMyMasteredGroupSQL(user));
        ds.retrieve();
        
        // A GroupCount of 0 makes the constructor fall back to the user's own records.
        this.GroupCount = ds.getRowCount();
        for (int i = 0; i < ds.getRowCount(); i++)
        {
            // Marks the first row when no group was chosen, or the row whose id equals GroupID.
            // This test runs before GroupID is replaced, so the first row can still match through
            // the GroupID == 0 branch.
            String check = (i == 0 && GroupID == 0) || (GroupID == ds.getInt(i, "id"))?" checked " : "";
            
            // Only the first row can change GroupID, because it is nonzero afterwards.
            if (GroupID == 0)
                GroupID = ds.getInt(i, "id");
            
            String name=ds.getString(i, "name");
            // The py attribute carries the lowercased CnToSpell.getFirstSpell result for the group
            // name.
            String label=CnToSpell.getFirstSpell(name).toLowerCase();
            
            sb.append("<option value='"
                    + ds.getString(i, "id")
                    + "'  py='"+label+"'  "
                    + check
                    + ">"
                    + name + "</option>");
        }
        sb.append("</select>" + "</span>");
        return sb.toString();
    }
    
    /**
     * Looks up a group name in oa_mygroup, and returns an empty string unless exactly one row
     * matches the id.
     */
    public static String GroupID2Name(Connection con, int id)
    {
        DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select name  from oa_mygroup  where id=" + String.valueOf(id));
        
        ds.retrieve();
        
        if (ds.getRowCount() == 1)
        {
            return ds.getString(0, "name");
        }
        return "";
    }
}
