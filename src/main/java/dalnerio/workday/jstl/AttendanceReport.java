/*
 * Builds an HTML attendance summary table for a list of users over a date range given in request
 * parameters. The constructor expands rq1..rq2 into working days and collects rest days into a
 * text string. It then queries the users with one group name each and calls GetState for every
 * user and working day. GetState checks leave, business trips, attendance rows, outings and
 * overtime through the shared TDS store and adds per-user tallies to TJ via AppendCount. GetCount
 * then reads those tallies back into each user's summary cells. TDS must be created before
 * GetState runs, and tallies only ever grow, so evaluating the same user and day twice counts it
 * twice.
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
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class AttendanceReport
{
    public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd");
    public static SimpleDateFormat SDF2 = new SimpleDateFormat("HH:mm");

    private User user;
    private int UserID;


    public String Today;
    public String rq1,rq2;

    /**
     * Only showdetail=1 turns this on. It adds one column per working day, holding that day's
     * state text.
     */
    public boolean ShowDetail=false;

    public String userIDList = "";

    /**
     * Holds the range's working days in order; its size is the workday count used for every user.
     */
    public  ArrayList daysArray = new ArrayList();

    public String RestDays="";

    public String HTML = "";

    public AttendanceReport(HttpServletRequest req)
    {
        user = User.getUserFromRequest(req);
        UserID = user.getId();


        DBF dbf = DBF.getInstance();
        Connection Con = null;

        try
        {
            Con = dbf.getConnection();

            Date d = new Date();

            this.Today = SDF.format(d);
            // Both range ends default to today, which gives a one-day report.
            this.rq1  =  FF.GetStringFromRequest(req, "rq1", this.Today);
            this.rq2 = FF.GetStringFromRequest(req, "rq2", this.Today) ;
            ShowDetail=FF.GetStringFromRequest(req, "showdetail","0").equals("1");

            // 用户列表直接拼入SQL，只保留数字、逗号和负号
            this.userIDList=FF.GetStringFromRequest(req,"userlist","").trim().replaceAll("[^0-9,\\-]", "");
            if(userIDList.equals("")) userIDList=",-1";


            Date d1=FF.yyyyMMdd2Date(this.rq1,d);
            Date d2=FF.yyyyMMdd2Date(this.rq2,d);

            // This store is shared by GetState, isQJorCC, WC and JB, so it must exist before the
            // user loop.
            this.TDS = DataStoreFactory.newDataStore();
            TDS.setConnection(Con);


            // Both ends of the range are included. If rq1 is after rq2, no days are produced. For
            // example, a Friday-to-Monday range whose weekend is rest days keeps Friday and Monday
            // in daysArray and lists Saturday and Sunday in RestDays.
            while(d1.after(d2)==false){
                String t = FF.GetChineseFormatedDate(d1);
                if(!WorkDay.IsRestDay(Con,t)){
                daysArray.add(t);
                }
                else{
                    this.RestDays=new StringBuilder(this.RestDays).append("&nbsp;").append(t).toString();
                }
                d1=FF.NextDay(d1,1);
            }


            if(RestDays.length()>0){
                RestDays=new StringBuilder(RestDays).append("是休息日").toString();
            }

            StringBuffer SB=new StringBuffer(1024);

            SB.append(
                " <table   border='1' align='center' cellpadding='3' cellspacing='0'  bordercolorlight='#999999' bordercolordark='#FFFFFF' style='font-size:16px'>");

            SB.append("<tr  height=20 bgcolor='#f0f0f0'>");
            SB.append(new StringBuilder("<td align='center'>").append("姓名")
                      .append("</td>").toString());
            SB.append(new StringBuilder("<td align='center'>").append("部门")
                    .append("</td>").toString());

            int WordDayCount=this.daysArray.size();
            if(ShowDetail){
            for(int i=0;i<WordDayCount;i++){
                String t=(String)daysArray.get(i);
                // For a ten-character yyyy.MM.dd value, substring(5,10) is the MM.dd part; WeekN
                // adds the weekday below it.
                SB.append(new StringBuilder("<td align='center'>").append(t.substring(5,10)+"<br>"+this.WeekN(t))
                      .append("</td>").toString());
            }
            }

            SB.append(new StringBuilder("<td align='center'>").append("工作日<br>(天)")
                      .append("</td>").toString());

            SB.append(new StringBuilder("<td align='center'>").append("出勤<br>天数")
                      .append("</td>").toString());


            SB.append(new StringBuilder("<td align='center'>").append("迟到<br>(次)")
                      .append("</td>").toString());
            SB.append(new StringBuilder("<td align='center'>").append("早退<br>(次)")
                      .append("</td>").toString());
            SB.append(new StringBuilder("<td align='center'>").append("缺勤<br>(次)")
                      .append("</td>").toString());
            SB.append(new StringBuilder("<td align='center'>").append("外出<br>(次)")
                      .append("</td>").toString());
            SB.append(new StringBuilder("<td align='center'>").append("加班<br>(次)")
                      .append("</td>").toString());

            SB.append(new StringBuilder("<td align='center'>").append("请假<br>(天)")
                      .append("</td>").toString());
            SB.append(new StringBuilder("<td align='center'>").append("出差<br>(天)")
                      .append("</td>").toString());

            SB.append("</tr>");


            // The leading -1 lets the filtered list be appended after a comma: userlist "3,5"
            // gives in (-1,3,5). fullname joins showname with name in brackets. The group is the
            // lowest-id oa_mygroup with userid>-1 among those the user is linked to through
            // oa_myfriend. Rows are ordered by group name, then user name.
            StringBuilder sql = new StringBuilder(
                  "select a.id , ").append(DBFunction.dbf_plus(Con," a.showname ","'[' ","a.name ","']' ")).append(" as  fullname , a.name ,  b.name groupname from news_user  a  ")
                  .append(" \tleft join oa_mygroup b on ( \t b.id= (\tselect min(id)    from oa_mygroup where userid>-1 and id in ( ")
                  .append("  select group_id  from oa_myfriend where user_id=a.id )   ))  ")
                  .append("where a.id in (-1,").append(this.userIDList).append(")  order by b.name asc , a.name asc");

            FF.log(sql.toString());

            DataStore_2 dsUser=DataStoreFactory.newDataStore(Con,sql.toString());
            dsUser.retrieve();


            for(int k=0;k<dsUser.getRowCount();k++){
                SB.append("<tr  height=20 bgcolor='#ffffff'>");

                SB.append(new StringBuilder("<td align='center'>").append(dsUser.getString(k,"fullname"))
                      .append("</td>")
                      .toString());

                String bm = dsUser.getString(k, "groupname");
                // An empty group name becomes &nbsp; so the cell is still drawn.
                if(bm.equals("")) bm="&nbsp;";

                SB.append(new StringBuilder("<td align='center'>").append(bm)
                        .append("</td>")
                        .toString());

                int userid=dsUser.getInt(k,"id");

                // Adding 0 creates each counter entry without changing its total.
                this.AppendCount(userid,"CD",0);
                this.AppendCount(userid,"ZT",0);
                this.AppendCount(userid,"QQ",0);
                this.AppendCount(userid,"WC",0);
                this.AppendCount(userid,"JB",0);
                this.AppendCount(userid,"QJ",0);
                this.AppendCount(userid,"CC",0);

                // GetState runs for every day whether or not ShowDetail is on, because the summary
                // cells depend on its tallies. For example, 22 workdays with 1 absence and 2 leave
                // days give 22-1-2 = 19 attendance days.
                for(int i=0;i<daysArray.size();i++){


                    if(ShowDetail){

                    String state = GetState(Con, userid, (String)daysArray.get(i));

                    SB.append(new StringBuilder("<td align='center'>").append(state)
                          .append("</td>")
                          .toString());

                    }
                    else{
                        GetState(Con, userid, (String)daysArray.get(i));
                    }

                }

                // 产生统计结果
                //工作日
                SB.append(new StringBuilder("<td align='center'>").append(WordDayCount)
                          .append("</td>")
                          .toString());

                //出勤
                SB.append(new StringBuilder("<td align='center'>").append(WordDayCount-this.GetCount(userid,"QQ")-GetCount(userid,"QJ"))
                        .append("</td>")
                        .toString());

                // 迟到
                SB.append(new StringBuilder("<td align='center'>").append(this.GetCount(userid,"CD"))
                      .append("</td>")
                      .toString());

                SB.append(new StringBuilder("<td align='center'>").append(GetCount(userid,"ZT"))
                      .append("</td>")
                      .toString());


                SB.append(new StringBuilder("<td align='center'>").append(GetCount(userid,"QQ"))
                          .append("</td>")
                          .toString());

                SB.append(new StringBuilder("<td align='center'>").append(GetCount(userid,"WC"))
                      .append("</td>")
                      .toString());

                SB.append(new StringBuilder("<td align='center'>").append(GetCount(userid,"JB"))
                      .append("</td>")
                      .toString());

                SB.append(new StringBuilder("<td align='center'>").append(GetCount(userid,"QJ"))
                      .append("</td>")
                      .toString());

                SB.append(new StringBuilder("<td align='center'>").append(GetCount(userid,"CC"))
                      .append("</td>")
                      .toString());

                SB.append("</tr>");

                // The connection is swapped after each user. isQJorCC, WC and JB call
                // setConnection with the Con passed in, so TDS picks up the new one the next time
                // GetState runs.
                dbf.ReleaseConnection(Con);
                Thread.sleep(10);
                Con = dbf.getConnection();
            }
            SB.append("</table>");


            this.HTML = SB.toString();

        }
        catch (Exception ex)
        {

        }
        finally
        {
            dbf.ReleaseConnection(Con);
        }

    }
    /**
     * 获得这日的是周几的中文
     * @param t String
     * @return String
     */
    public String WeekN(String t){
        Calendar cal=Calendar.getInstance();
        cal.setTime(FF.yyyyMMdd2Date(t,null));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so index 0 is padding. A Monday
        // gives 2, which maps to 周一.
        int n = cal.get(Calendar.DAY_OF_WEEK);
        String w[]={"","周日","周一","周二","周三","周四","周五","周六"};
        return w[n];
    }

    private DataStore_2 TDS;

    /**
     * 查某人某日的状态
     * @param Con Connection
     * @param userid int
     * @param rq String
     * @return String
     */
    public String GetState(Connection Con,int userid, String rq)
    {
        // Collects the day's labels, joined by </br>, and adds the matching counts to TJ. Type 1
        // means leave and type 2 means business trip.
        StringBuffer ret=new StringBuffer(1024);
        boolean qj=isQJorCC(TDS,Con,  userid, rq, 1);
        if(qj){
            Append(ret, "请假");
            this.AppendCount(userid,"QJ",1);
        }

        boolean cc=isQJorCC(TDS,Con,  userid, rq, 2);
        if(cc){
            Append(ret, "出差");
            this.AppendCount(userid,"CC",1);
        }


        // Counts the day's segments whose onstate or offstate is -1 or 0 as late arrivals and
        // early leaves. Grouping by userid and rq yields one row if any attendance row exists. For
        // example, two segments with onstate 0 and 1 give cd=1.
        TDS.setSelect(new StringBuilder(
            "select   sum (case onstate when -1 then 1 when 0  then 1  else 0 end ) as cd ,")
                      .append(
                          " \t sum (case offstate when -1 then 1 when 0 then 1 else 0 end ) as zt ")
                      .append(
                          "  from oa_attendance   ").append(" where  userid=").append(
            userid).append(" and   rq='").append(rq).append("'   group by  userid , rq ")
                      .toString());

        TDS.retrieve();

        // No attendance row for the day counts as one absence, unless the day is already covered
        // by leave or a trip.
        if (TDS.getRowCount() == 1)
        {
            int cd=TDS.getInt(0,"cd");
            int zt=TDS.getInt(0,"zt");

            if(cd>0){
                this.Append(ret, new StringBuilder("迟到").append(cd).append("次").toString());
                AppendCount(userid,"CD",cd);
            }

            if(zt>0){
                this.Append(ret, new StringBuilder("早退").append(zt).append("次").toString());
                AppendCount(userid,"ZT",zt);
            }

        }
        else
        {
            if(!qj&&!cc){
                Append(ret,"缺勤");
                AppendCount(userid,"QQ",1);
            }
        }

        int wc=WC(Con,userid,rq);
        if(wc>0)
        {
               this.Append(ret, new StringBuilder("外出").append(wc).append("次").toString());
               AppendCount(userid,"WC",wc);
        }


        int jb=JB(Con,userid,rq);
        if(jb>0)
        {
               this.Append(ret, new StringBuilder("加班").append(jb).append("次").toString());
               AppendCount(userid,"JB",jb);
        }
        TDS.reset();

        return ret.toString();

    }

    /**
     * 也就是判断到底有没有字符
     * @param sb StringBuffer
     * @param s String
     */
    public void Append(StringBuffer sb, String s)
    {
        // The </br> separator goes only between entries, never before the first one.
        if (sb.length() > 0)
        {
            sb.append("</br>");
        }
        sb.append(s);
    }


    public static boolean isQJorCC(DataStore_2 TDS,
                                   Connection Con,
                                   int userid,
                                   String rq,
                                   int type_)
    {

        // Looks for an approved (state=1) record of type_ that covers rq. An open record
        // (isover=0) must run from starttime to endtime, and a finished one (isover=1) from
        // starttime to overtime. Appending 23:59:59 to rq lets a start at any time on that day
        // count.
        String sql=new StringBuilder(
            " select     id    from oa_evection where user_id=").append(userid).
            append(" and   type_=").append(type_).append("  and state=1 ").
            append("  and ( ( starttime<='").append(rq).
            append(" 23:59:59' and endtime>='").append(rq).append(
            "' and isover=0) ").append(" or  ").append("   (starttime<='").
            append(rq).append(" 23:59:59' and overtime>='").append(rq).append(
            "' and isover=1) ) ").toString();


        // A null argument gives a fresh store for this call only, because reassigning the
        // parameter does not reach the caller.
        if (TDS == null)
        {
            TDS = DataStoreFactory.newDataStore();
        }

        TDS.setConnection(Con);

        TDS.setSelect(sql);
        // Only whether any row comes back matters, not how many.
        TDS.setOnceRetrieveCount(1);

        TDS.retrieve();

        if (TDS.getRowCount() > 0)
        {
            return true;
        }
        return false;

    }


    /**
     * 外出的次数
     * @param Con Connection
     * @param userid int
     * @param rq String
     * @return int
     */
    public int WC(Connection Con,int userid, String rq)
    {
        // Counts approved (state=1) outings dated exactly rq; getInt(0,0) reads that count from
        // the first column of the first row.
        String sql=new StringBuilder(" select  count(  id)   from oa_out  where userid=").append(userid)
                .append(" and  state=1 and rq ='").append(rq).append("' ").toString();

        TDS.setConnection(Con);
        TDS.setSelect(sql);
        TDS.retrieve();
        return TDS.getInt(0,0);
    }

    /**
     * 加班的次数
     * @param Con Connection
     * @param userid int
     * @param rq String
     * @return int
     */
    public int JB(Connection Con,int userid, String rq){

        // Counts approved, finished (isover=1) overtime whose ontime..offtime span covers rq.
        String sql=new StringBuilder(" select count( id)   from oa_overtime  where user_id=").append(userid)
                .append(" and    state=1 ")
                .append(  "  and (   ontime<='").append(rq).append( " 23:59:59' and offtime>='").append(rq ).append( "' and isover=1)    ").toString();

    TDS.setConnection(Con);
    TDS.setSelect(sql);
    TDS.retrieve();
    return TDS.getInt(0,0);

    }
    /**
     * 次数的统计
     */

    private HashMap TJ=new HashMap();

    /**
     * TJ maps a user ID to a map from counter code (CD, ZT, QQ, WC, JB, QJ, CC) to its Integer
     * total. Both levels are created the first time they are needed, and count is added to the
     * existing total.
     */
    public void AppendCount(int userid,String what, int count)
    {
        Integer key=new Integer(userid);
        HashMap map;

        if(this.TJ.containsKey(key)){
            map=(HashMap)this.TJ.get(key);
        }
        else {
            map = new HashMap();
            this.TJ.put(key,map);
        }

        if(map.containsKey(what)){
            map.put(what,new Integer(((Integer)map.get(what)).intValue()+count));
        }
        else{
            map.put(what,new Integer(count));
        }


  }
  /**
   * Returns 0 when either the user or the code has no entry.
   */
  public int GetCount(int userid,String what){
        Integer key=new Integer(userid);
        if(this.TJ.containsKey(key)){
          HashMap map=(HashMap)this.TJ.get(key);
          if(map.containsKey(what)){
            return (Integer)map.get(what);
          }
        }
      return 0;
  }



}
