/*
 * Builds the current user's schedule for one day, split by hour. The constructor reads year, month
 * and day from the request, falling back to today, and loads that day's oa_schedule_run rows
 * ordered by rq_full. It then filters them hour by hour and stores the HTML of each hour's entries
 * under keys r0 to r23. While rendering, it appends showDetail calls to collapseScript and
 * expandScript, so the page can hide or show every entry's details at once.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class ScheduleList
{
    private User   user;
    private HttpServletRequest request;
    
    /**
     * Keys r0 to r23 each hold one hour's HTML, or an empty string for an hour with no entries.
     */
    public HashMap Info      = new HashMap();
    
    public int      Year;
    public int      Month;
    public int      Day;
    
    public int BeginHour;
    public String collapseScript="";//收缩
    public String expandScript="";//展开
    
    public ScheduleList(HttpServletRequest req)
    {
        this.request = req;
        user = User.getUserFromRequest(req);

        DBF dbf=DBF.getInstance();
        Connection con=null;
        try
        {
            con=dbf.getConnection();
            
            // The encoding is set before any request parameter below is read.
            req.setCharacterEncoding("UTF-8");
            
            java.util.Date today=new java.util.Date();
            Calendar cal=Calendar.getInstance();
            cal.setTime(today);

            Year = FF.GetIntFromRequest(request, "year",cal.get(Calendar.YEAR));
            // Calendar months are zero-based, so 1 is added here and subtracted again when the
            // date is built.
            Month = FF.GetIntFromRequest(request, "month",cal.get(Calendar.MONTH)+1);
            Day = FF.GetIntFromRequest(request, "day",cal.get(Calendar.DATE));
            // Defaults to 8 and is only exposed to the page; the query does not use it.
            BeginHour = FF.GetIntFromRequest(request, "beginhour",8);
            
            // GregorianCalendar is lenient by default, so an out-of-range day rolls into the next
            // month; for example, day 32 of month 1 becomes day 1 of month 2.
            GregorianCalendar gc = new GregorianCalendar(Year, Month - 1, Day);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            String t = sdf.format(gc.getTime());
            // run_date is compared with the yyyy.MM.dd string of the chosen day.
            String sql = "select   * from oa_schedule_run where  user_id="
                    + user.getId() + " and  run_date='" + t+"'" + " order by rq_full asc";
            
            DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
            ds.retrieve();
            
            StringBuffer sb = new StringBuffer(1024);
            
            // Every hour from 0 to 23 gets a key, so the page can read all 24 keys.
            for (int i = 0; i < 24; i++)
            {
                ds.setFilterBy(" beginhour == " + String.valueOf(i));
                ds.filter();
                
                if (ds.getRowCount() == 0)
                {
                    Info.put("r" + String.valueOf(i), "");
                    continue;
                }
                
                sb.delete(0, sb.length());
                
                for (int k = 0; k < ds.getRowCount(); k++)
                {
                    String guid = ds.getString(k, "guid");
                    
                    String img = "littleball16.gif";
                 
                    if(ds.getInt(k, "state")==1)
                    {
                        img = "ok.gif";
                    }
                    
                    
                    // Same entry markup as the group list, except that hour and minute are shown
                    // unpadded.
                    sb.append( "<span  class=asbutton  "
                            +"onclick=\"showDetail( "+ds.getString(k,"id")+" , '"+guid+"' );\""
                            +"  title='点击查看详细内容' >"+
                            "<img src='image/"+img+"' align='absmiddle'>"+ ds.getString(k, "beginhour") + ":"
                            + ds.getString(k, "beginminute") + "&nbsp;"
                            + ds.getString(k, "name")+"</span><br>"
                            + 
                            
                            "<div id=sd_"+ds.getString(k,"id")+
                            //DOM2对象
                            "   style='display:none'   >"
                            + "<div id=sdinfo_"
                            + ds.getString(k, "id")+ 
                            "></div>"
                            +"<div></div></div>"
                            );
                    
                    // Passing 'none' hides an entry's detail, while the empty string passed in
                    // expandScript shows it again; both scripts list every entry of the day.
                    this.collapseScript+="showDetail("
                        + ds.getString(k, "id")+
                        " , '"+guid+"','none'"+
                        " );\n";
                                            
                    this.expandScript+="showDetail("
                        + ds.getString(k, "id")+
                        " , '"+guid+"','' );\n";
                }
                
                Info.put("r" + String.valueOf(i), sb.toString());
            }   
        }
        catch(Exception e)
        {	
        	 
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
    }
}
