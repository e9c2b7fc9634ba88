/*
 * Builds the data behind a mobile work-log page from the current HTTP request: a page of log rows,
 * the paging links, the group and user drop-downs, the permission flags and a per-day count of the
 * current user's logs for the month shown. All the work happens in the constructor, which opens
 * one database connection and runs several steps on it in order. It reads global settings, renders
 * the group selector (which sets isLeader), renders the user selector (which reads isLeader), and
 * builds a WHERE clause for the chosen search type. It then pages through oa_worklog and fills the
 * public fields. The page reads those fields after construction.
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

public class WorkLogList_mobile {
    private User user;
    private HttpServletRequest request;
    /**
     * Rows per page for the main query; the week view raises it to 9999 so the whole week fits on
     * one page.
     */
    public int CountPerPage=50;
    public String TipInfo="";
    /**
     * PageNo comes from the "page" parameter and is clamped to the last page after retrieval;
     * RowCount is the number of rows actually loaded for that page.
     */
    public int PageNo=1,RowCount;

    public String key;

    public ArrayList Infos;
    public String NavigateHTML;

    /**
     * Day being viewed in yyyy.MM.dd form, set only by the today and date searches.
     */
    public String rq="";

    /**
     * One map per logged day of the displayed month, with keys "day" (day of month) and "c"
     * (number of logs), filled last in the constructor.
     */
    public ArrayList existData=new ArrayList();

    public boolean newPermit=false;
    public boolean editPermit=false;

    /**
     * Seven maps for the week view, each holding the date, its label and that day's newPermit and
     * editPermit flags.
     */
    public ArrayList weekDays=new ArrayList();

    public String priorWeek="";

    public String nextWeek="";

    public String priorMonthFirstDay="";

    public String nextMonthFirstDay="";

    public String priorDay="";

    public String nextDay="";

    public String thisDay="";

    public int Year;
    public int Month;
    public int Day;

    /**
     * Configured "worklogdays" plus one, passed to FE_Util.getPriorWorkDay to get the left edge of
     * the window in which new logs may be written; worklogdays2 does the same for the right edge.
     */
    private int worklogdays=0;

    private int worklogdays2=0;

    public String GroupHTML="";
    public String UserHTML="";
    public int GroupID=0;
    public int UserID=0;

    /**
     * Set by GetMasteredGroup, so it is only meaningful after that call; log admins and the
     * group-tree case force it to true.
     */
    public boolean isLeader=false;

    /**
     * Setting "worklogrightmode" (default 1): in mode 1 non-leaders get a disabled user selector,
     * and in mode 2 leaders get the full group tree.
     */
    public int worklogrightmode;
    /**
     * Same as the two-argument constructor without the "all users" entry in the user selector.
     */
    public WorkLogList_mobile(HttpServletRequest req){
        this(req,false);
    }
    public WorkLogList_mobile(HttpServletRequest req,boolean needAllUser){

        request=req;
        // With the default setting of 5 this stores 6; likewise the default 2 for worklogdays2
        // becomes 3.
        worklogdays=FF.getIntFromMap(System_BaseInfo.getInstance(req).GlobalConfig,"worklogdays",5)+1;
        worklogdays2=FF.getIntFromMap(System_BaseInfo.getInstance(req).GlobalConfig,"worklogdays2",2)+1;
        worklogrightmode=FF.getIntFromMap(System_BaseInfo.getInstance(req).GlobalConfig,"worklogrightmode",1);
        // The query string is kept to build the paging URL: null becomes "searchtype=", then a "?"
        // is prefixed.
        String queryString= request.getQueryString();
        if(queryString==null)queryString="searchtype=";
        if(!queryString.equals("")) queryString="?"+queryString;

        PageNo=FF.GetIntFromRequest(req,"page",1);
        // Removes the current page parameter so the navigator can add its own, e.g.
        // "?searchtype=date&page=3" becomes "?searchtype=date" when PageNo is 3.
        queryString=queryString.replaceAll("&page="+String.valueOf(PageNo),"");

        int fullSearchJumpID=FF.GetIntFromRequest(req,"fid",0);
        thisDay=FF.Get_yyyyMMdd_Date(new Date());
        user= User.getUserFromRequest(req);

        DateTool dt=new DateTool();

        String searchType=FF.GetStringFromRequest(req,"searchtype","date");
        String onlyMySelf=FF.GetStringFromRequest(req,"myself","");
        key=FF.GetStringFromRequest(req,"key","").trim();

        DBF dbf=DBF.getInstance();
        Connection con=null;
        try {
            con=dbf.getConnection();

            // leftDay and rightDay bound the dates on which a new log may be written; they are
            // used by the date and week views.
            Date leftDay= FE_Util.getPriorWorkDay(con,new Date(),worklogdays,user.getUnit());
            Date rightDay=FE_Util.getNextWorkDay(con,new Date(),worklogdays2,user.getUnit());
            // The viewed user defaults to the logged-in user, and the default group is that viewed
            // user's group.
            UserID=FF.GetIntFromRequest(req,"select_user",user.getId());
            int myGroupID= FF.String2Int(User.getUserInfo(UserID,"groupid"));
            GroupID=FF.GetIntFromRequest(req,"select_group",myGroupID);
            // Padding with spaces lets the indexOf test below match whole space-separated names
            // only: with a setting of "ab cd", the name "b" is not found because " b " does not
            // occur in " ab cd ".
            String worklogadmin=" "+ FF.getStringFromMap(System_BaseInfo.getInstance(req).GlobalConfig,"worklogadmin","")+" ";


            // This call must come before GetMasteredGroupUser, because it sets isLeader, which
            // decides whether the user selector is disabled.
            GroupHTML= GetMasteredGroup(con,user,GroupID,worklogadmin.indexOf(" " + user.getName() + " ")>=0);

            UserHTML=GetMasteredGroupUser(con,GroupID,UserID,(!isLeader) && worklogrightmode==1,needAllUser);



            // The empty username, showrq and showrq2 columns and the weekday column of 0 are
            // placeholders in each row; showrq and showrq2 are filled in the loop after retrieval.
            String sql=" select   oa_worklog.*  ,  ''   as username ,  news_user.showname  ," +
                    " ''  as showrq" +
                    "   ,   ''  as showrq2 , 0 as weekday  " +
                    "  from oa_worklog  " +
                    "" +
                    "left join     news_user  on ( oa_worklog.user_id=news_user.id  )   " +
                    "     " +
                    "  order by rq desc ";

            // Each search type below compares against a different constant, so at most one branch
            // adds conditions; for any other value where stays empty.
            String where="";

            //我的日志
            if (searchType.equals("allmine")){
                where=" oa_worklog.user_id="+user.getId();
                TipInfo="我的所有日志";
            }

            //今天日志
            if (searchType.equals("today")){
                SimpleDateFormat  sdf=new SimpleDateFormat("yyyy.MM.dd");
                Date today=new Date();
                String t=sdf.format(today);
                rq=t;
                // Today's view always offers "new", but the flag is later ANDed with viewing one's
                // own log.
                newPermit=true;
                priorDay=dt.date2yyyymmdd(dt.nextDate(today,-1));
                nextDay=dt.date2yyyymmdd(dt.nextDate(today,1));
                where=FF.appendWhere(where,"    rq>='"+t+"'  and rq<='"+t+" 23:59:59'  and  user_id="+UserID,"and");
                TipInfo=t+ User.UserID2Name(UserID)+"的日志";
            }

            //按日期查看日志
            if (searchType.equals("date")){
                // The day comes from "rq", and the separate year, month and day parameters
                // override its parts when they are present.
                Date today=dt.yyyyMMdd2Date(FF.GetStringFromRequest(req,"rq",dt.date2yyyymmdd(new Date())));
                Calendar cal=Calendar.getInstance();
                cal.setTime(today);

                Year=FF.GetIntFromRequest(request,"year", cal.get(Calendar.YEAR));
                Month=FF.GetIntFromRequest(request,"month",cal.get(Calendar.MONTH)+1);
                Day=FF.GetIntFromRequest(request,"day",cal.get(Calendar.DATE));

                TipInfo=String.valueOf(Year)+"年"+String.valueOf(Month)+"月";

                GregorianCalendar gc=new GregorianCalendar(Year,Month-1,Day);

                SimpleDateFormat  sdf=new SimpleDateFormat("yyyy.MM.dd");
                String t=sdf.format(gc.getTime());
                rq=t;
                priorDay=dt.date2yyyymmdd(dt.nextDate(gc.getTime(),-1));
                nextDay=dt.date2yyyymmdd(dt.nextDate(gc.getTime(),1));
                priorMonthFirstDay=dt.date2yyyymmdd(dt.nextDate(gc.getTime(),-1,"month"));
                nextMonthFirstDay=dt.date2yyyymmdd(dt.nextDate(gc.getTime(),1,"month"));

                // A new log is allowed only for a date that lies after leftDay and before
                // rightDay.
                if(dt.isAfterDate(gc.getTime(),leftDay) && dt.isBeforeDate(gc.getTime(),rightDay) ){
                    newPermit=true;
                }

                where=FF.appendWhere(where,"   rq>='"+t+"'  and rq<='"+t+" 23:59:59'  and  user_id="+UserID,"and");
            }

            //按周查看日志
            if (searchType.equals("week")){
                CountPerPage=9999;
                Date today=dt.yyyyMMdd2Date(FF.GetStringFromRequest(req,"rq",dt.date2yyyymmdd(new Date())));
                Calendar cal=Calendar.getInstance();
                cal.setTime(today);

                Year=FF.GetIntFromRequest(request,"year", cal.get(Calendar.YEAR));
                Month=FF.GetIntFromRequest(request,"month",cal.get(Calendar.MONTH)+1);
                Day=FF.GetIntFromRequest(request,"day",cal.get(Calendar.DATE));


                GregorianCalendar gc=new GregorianCalendar(Year,Month-1,Day);
                // rq shadows the field here and is the week's reference date; it defaults to the
                // year, month and day just resolved.
                Date rq=dt.yyyyMMdd2Date(FF.GetStringFromRequest(req,"rq",FF.Get_yyyyMMdd_Date(gc.getTime())));

                thisDay=dt.date2yyyymmdd(rq);

                int weekday=dt.getDayOfWeek(rq);
                int week=dt.getWeekOfYear(rq);
                // d1 is weekday-1 days before rq: if getDayOfWeek returns 3, d1 is two days
                // earlier. The seven labels below are assigned to d1 and the six days after it.
                Date d1=dt.nextDate(rq,(-1 *weekday)+1);
                Date d2=dt.nextDate(d1,7);
                String[] xts=new String[]{"一","二","三","四","五","六","日"};

                for (int i=0;i<7;i++){
                    HashMap map=new HashMap();
                    map.put("rq", dt.date2yyyymmdd(dt.nextDate(d1, i)));
                    map.put("xq",xts[i]);
                    // Per day, "new" needs the viewer to be the owner and the date to fall
                    // strictly between leftDay and rightDay; "edit" needs only ownership.
                    map.put("newPermit",user.getId() == UserID && dt.isAfterDate(dt.nextDate(d1, i),leftDay) && dt.isBeforeDate(dt.nextDate(d1, i),rightDay));
                    map.put("editPermit",user.getId() == UserID);
                    weekDays.add(map);
                }

                priorWeek=dt.date2yyyymmdd(dt.nextDate(d1,-1));
                nextWeek=dt.date2yyyymmdd(dt.nextDate(d1,7));

                // The query range runs from d1 through the end of d2.
                TipInfo="第"+week+"周我的日志";
                where=FF.appendWhere(where,"   rq>='"+dt.date2yyyymmdd(d1)+"'  and rq<='"+dt.date2yyyymmdd(d2)+" 23:59:59'  and  user_id="+UserID,"and");
            }


            //日志全文搜索结果，指定ID
            if (searchType.equals("fullsearch")){
                TipInfo="我的日志全文检索结果";
                where=FF.appendWhere(where,"   oa_worklog.id=" + String.valueOf(fullSearchJumpID),"and");
            }

            //关键字搜索
            if (searchType.equals("onlykey")){
                if(onlyMySelf.equals("1")) {
                    TipInfo="包含["+key+"]的我的日志";
                    where=FF.appendWhere(where,buildKeyWhere(key)," and ");
                    where=FF.appendWhere(where," (   oa_worklog.user_id="+UserID+")    " ,"and");
                }else{
                    TipInfo="包含["+key+"]的日志";
                    where=FF.appendWhere(where,buildKeyWhere(key)," and ");
                    where=FF.appendWhere(where,"  (  (   oa_worklog.user_id="+String.valueOf(user.getId())+")  or "+ " (   viewbyloginer = 1 )  or "+" (   viewbyworkmate = 1 and  oa_worklog.user_id  in ( -1"+ getAllWorkmateID(con,UserID)+")  )  or "+" (   viewbyleader = 1 and  oa_worklog.user_id  in ( -1"+ User.getAllunderlingID(con,UserID)+")  )   "+" ) "  ,"and");
                }
            }


            //高级搜索
            if (searchType.equals("advance")){
                SimpleDateFormat  sdf=new SimpleDateFormat("yyyy.MM.dd");
                String t=sdf.format(new Date());
                // Both bounds default to today; the upper bound is extended to 23:59:59 so that
                // whole day is included.
                String  rq1=FF.GetStringFromRequest(req,"rq1",t);
                String  rq2=FF.GetStringFromRequest(req,"rq2",t);

                if (!key.equals("")){
                    TipInfo="包含[";
                    TipInfo+=key+"]";
                    where=FF.appendWhere(where,buildKeyWhere(key)," and ");
                }

                where=FF.appendWhere(where,"   rq>='"+rq1.replace("'","''")+"'  and rq<='"+rq2.replace("'","''")+" 23:59:59'   " ,"and");
                if(rq1.equals(rq2)){
                    TipInfo+="["+rq1+"]";
                }else
                    TipInfo+="["+rq1+"]到["+rq2+"]";

                // The "myself" flag forces the personal branch; a GroupID of -2 sent directly by
                // the request also selects it, but then also admits logs visible to all logged-in
                // users.
                if(onlyMySelf.equals("1")){GroupID=(-2);}
                if(GroupID==(-2)){
                    if(!onlyMySelf.equals("1"))  {
                        where=FF.appendWhere(where,"  ( user_id="+ user.getId()+" or ( viewbyloginer=1) )","and");
                        TipInfo+="我的日志";
                    }else{
                        where=FF.appendWhere(where,"   user_id="+ user.getId()+"","and");
                        TipInfo+="我的日志";
                    }
                }else{
                    // A UserID of -1 is the "all" option from the user selector and selects every
                    // member of the group, limited to logs shared with leaders.
                    if(UserID==(-1)){
                        where=FF.appendWhere(where,"    ( viewbyleader=1  and  user_id in (select userid from  oa_group_user  where groupid= "+String.valueOf(GroupID)+") ) ","and");
                        TipInfo+=ScheduleGroupList.GroupID2Name(con,GroupID)+"所有人的日志";
                    }else{
                        where=FF.appendWhere(where,"    ( viewbyleader=1  and  user_id="+String.valueOf(UserID)+" )","and");
                        TipInfo+=User.UserID2FullName(UserID)+"的日志";
                    }
                }
            }

            TimeMark tm=new TimeMark(true);
            DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
            int pc=CountPerPage;
            // Skips (PageNo-1)*pc rows and loads at most pc rows; with pc 50 and page 3, rows 101
            // to 150.
            ds.ignoreTopRow((PageNo -1) * pc);
            ds.setOnceRetrieveCount(pc);
            ds.retrieve(where);
            tm.stamp("after retrieve");
            FF.log(ds.getSelectLastRetrieved());

            // With 120 matching rows and pc 50 this gives 119/50+1 = 3 pages; with 0 rows, integer
            // division gives -1/50 = 0, so PageCount is 1 and the clamp below never sets PageNo to
            // 0.
            int PageCount=((ds.getDBRowCount()-1)/pc)+1;
            // A page past the end is clamped to the last page and retrieved again with the new
            // offset.
            if (PageNo>PageCount) {
                PageNo=PageCount;
                ds.ignoreTopRow(((PageNo -1) * pc));
                ds.retrieve(where);
            }

            for (int i=ds.getRowCount()-1;i>=0;i--){
                ds.setValue(i,"showrq",FF.Get_yyyyMMdd_Date(ds.getDate(i,"rq")));
                ds.setValue(i,"showrq2",FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getDate(i,"rqserver")));
                String title=ds.getString(i,"title");
                // An empty title is replaced by the log text converted from HTML, cut to 30
                // characters plus " ..." when longer, so a 45-character log shows its first 30
                // characters.
                if(title.equals("")){
                    title=ds.getString(i,"log");
                    title=FF.HTML2Text(title).toString();
                    if(title.length()>30) title=title.substring(0,30)+" ...";
                    ds.setValue(i,"title",title);
                }
            }

            tm.stamp("after set date");

            RowCount=ds.getRowCount();
            Infos=ds.getData();

            String url="worklog_day_viewlist.jsp"+queryString;

            NavigateHTML= FF.BuildPageNavigateHTML(PageNo,pc,PageCount,url);
            TipInfo= FF.SafeHTMLSource(req,TipInfo,true);

            // Creating and editing are offered only when viewing one's own logs, whatever the
            // branch above decided.
            newPermit=newPermit && user.getId() == UserID;
            editPermit=user.getId() == UserID;


            //日志标记
            Date t1=dt.createDate(Year,Month,1);
            Date t2=dt.nextDate(dt.createDate(Year,Month,1),1,"month");
            ds=DataStoreFactory.newDataStore(con,"select rq ,count(*) as c  from oa_worklog  where  user_id="+user.getId()+" and  rq>='"+FF.Get_yyyyMMdd_Date(t1)+"' and rq<'"+FF.Get_yyyyMMdd_Date(t2)+"'  group by rq ");
            int n=ds.retrieve();
            FF.log(ds.getSelectLastRetrieved());
            for (int i = 0; i <n ; i++) {
                HashMap map=new HashMap();
                map.put("day",dt.getDayOfMonth(ds.getDate(i,"rq")));
                map.put("c",ds.getInt(i,"c"));
                existData.add(map);
            }
        }catch(Exception e){
            // on failure the fields keep what has been filled so far
            return;
        }finally{
            // Runs on success and on the early return from the catch, so the connection is always
            // handed back.
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * Builds the group selector HTML. Users who are neither log admins nor leaders in mode 2 get a
     * list of the groups returned by MastedGroupList.GetMyMasteredGroupSQL. The others get the
     * whole group tree. It also decides isLeader from whether that query returned any rows.
     */
    private String GetMasteredGroup(Connection con,User user,int GroupID,boolean logAdmin){
        StringBuffer sb=new StringBuffer(1024);
        DataStore_2 ds=DataStoreFactory.newDataStore(con,MastedGroupList.GetMyMasteredGroupSQL(user));
        ds.retrieve();
        isLeader=ds.getRowCount()>0;
        if((logAdmin||(isLeader && worklogrightmode==2))==false){
            // If the requested group is not one the user masters, it is appended with its name
            // read from oa_mygroup so the current selection can still be shown.
            if(ds.find(" id=="+GroupID,0,9999)<0){
                int row= ds.insertRow(999);
                ds.setValue(row,"id",GroupID);
                ds.setValue(row,"name",FF.GetStringFromSQL(con,"select name from oa_mygroup where id="+GroupID));
            }

            sb.append("<span class='selectspan' >");
            sb.append("<select class='flatselect'  id='select_group'   name='select_group'   onChange='ReloadUser()'   style='font-size:12px' >");
            int len=ds.getRowCount();
            for (int i=0;i<ds.getRowCount();i++){
                String check="";
                // With GroupID 0 the first row is selected, and GroupID then takes that row's id.
                // This changes only the parameter, which shadows the field, so later rows compare
                // against the first id.
                if((i==0 && GroupID==0) || GroupID==ds.getInt(i,"id")){
                    check=" selected ";
                }
                if(GroupID==0){
                    GroupID=ds.getInt(i,"id");
                }
                String name=ds.getString(i,"name");
                // The py attribute holds the lower-cased result of CnToSpell.getFirstSpell for the
                // name.
                String label= CnToSpell.getFirstSpell(name).toLowerCase();
                sb.append("<option value='"+ds.getString(i,"id")+"'  py='"+label+"'  "+check+">");
                sb.append(name);
                sb.append("</option>");
            }
            sb.append("</select>");
            sb.append("</span>");
            return sb.toString();
        }
        else{
            isLeader=true;
            int groupRoot=0;
            // Admins, and leaders in mode 2, get every group with id > 0 as built by
            // Admin_System_Group.BuildGroupTreeHTML, rooted at 0.
            String s= Admin_System_Group.BuildGroupTreeHTML(0,con,user,groupRoot," id>0");
            s="<span class='selectspan' ><select class='flatselect'  id='select_group'   name='select_group'   onChange='ReloadUser()'   style='font-size:12px' >"+s+"</select></span>";
            return s;
        }
    }

    /**
     * Builds the user selector for one group, listing only users with worklog=1, without
     * duplicates, sorted by showname. It is disabled when asked, and with needAllUser it starts
     * with an "all" option of value -1, selected when UserID is negative.
     */
    public static String  GetMasteredGroupUser(Connection con ,int GroupID,int UserID,boolean disabled,boolean needAllUser){
        StringBuffer sb=new StringBuffer(1024);
        sb.append("<span class='selectspan' >");
        sb.append("<select class='flatselect'  id='select_user'    name='select_user'  "+(disabled==true?" disabled=true":"")+" onChange='ReloadLog()'  style='font-size:12px' >");
        DataStore_2 ds=DataStoreFactory.newDataStore(con," select   distinct  a.showname  , a.id    from news_user a , oa_group_user  b  where a.worklog=1 and a.id=b.userid and b.groupid="+GroupID+"  order by a.showname  asc");
        ds.retrieve();
        if(needAllUser){
            sb.append("<option value='-1'   "+(UserID<0?" selected ":"")+"   >全部</option>");
        }
        for (int i=0;i<ds.getRowCount();i++){
            // Without the "all" option and with UserID 0, the first user is selected; otherwise
            // the row whose id equals UserID is selected.
            String check=(!needAllUser && i==0 && UserID==0) || ds.getInt(i,"id")==UserID?" selected ":"";
            String name=ds.getString(i,"showname");
            String label= CnToSpell.getFirstSpell(name).toLowerCase();
            sb.append("<option value='"+ds.getString(i,"id")+"'    py='"+label+"'     "+check+">"+name+"</option>");
        }
        sb.append("</select>");
        sb.append("</span>");
        return sb.toString();
    }


    /**
     * Turns the search text into OR-ed LIKE conditions on log and title, so a row matches if any
     * word appears in either column. An empty key yields " 1=2", which matches no row.
     */
    public String buildKeyWhere(String key){
        if(key.equals("")) return " 1=2";
        // The replacements run from the longest run of spaces to the shortest so runs collapse to
        // single spaces: a run of 17 becomes 2 spaces at the 16-space step, then 1 at the 2-space
        // step.
        key=key.replaceAll("　"," ");
        key=key.replaceAll("                ", " ");
        key=key.replaceAll("               ", " ");
        key=key.replaceAll("              ", " ");
        key=key.replaceAll("             ", " ");
        key=key.replaceAll("            ", " ");
        key=key.replaceAll("           ", " ");
        key=key.replaceAll("          ", " ");
        key=key.replaceAll("         ", " ");
        key=key.replaceAll("        ", " ");
        key=key.replaceAll("       ", " ");
        key=key.replaceAll("      ", " ");
        key=key.replaceAll("     ", " ");
        key=key.replaceAll("    ", " ");
        key=key.replaceAll("   ", " ");
        key=key.replaceAll("  ", " ");
        key=key.replaceAll(" ", " ");

        StringTokenizer stk=new StringTokenizer(key," ");
        ArrayList keyList=new ArrayList();
        while (stk.hasMoreElements()){
            String t=stk.nextToken();
            t=t.trim();
            if(t.equals("")) continue;
            keyList.add(t);
        }

        String where="";
        for (int i=0;i<keyList.size();i++){
            String akey=keyList.get(i)+"";
            // Single quotes are doubled inside each word before it goes into the LIKE pattern.
            akey=akey.replace("'","''");
            where=FF.appendWhere(where,"  oa_worklog.log  like '%"+akey+"%'  or  oa_worklog.title  like '%"+akey+"%' ","or");
        }
        return where;
    }


    /**
     * Returns the ids of every user who shares a group owned by userid 0 with the given user, each
     * preceded by a comma (e.g. ",5,9"), or an empty string when there are none. Callers put "-1"
     * in front to form an IN list. Whenever any group matches, the given user's own id is among
     * the results.
     */
    public static String getAllWorkmateID(Connection con, int userid){
        String sql="select distinct   user_id  from oa_myfriend   where  group_id in   (	select group_id   from  oa_myfriend a 	, oa_mygroup b  where ( a.group_id=b.id and b.userid=0) and a.user_id=  "+userid+")";
        DataStore_2 ds= DataStoreFactory.newDataStore(con,sql);
        ds.retrieve();
        StringBuffer sb=new StringBuffer();
        for (int i=0;i<ds.getRowCount();i++){
            sb.append(",").append(ds.getInt(i,"user_id"));
        }
        ds=null;
        return sb.toString();
    }
}
