/*
 * Collects the current user's schedule runs from today through seven days ahead for a home page
 * panel. The query carries no date condition, because ScheduleGroupList.BuildScheduleSearchHTML
 * filters each day itself. With addLine set to true, every day in the range gets a block, even an
 * empty one. Infos receives one map per day.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class ScheduleListForMyHome
{
    private User   user;
    private HttpServletRequest request;
   
    public String   rq1;
    public String   rq2;
    public ArrayList Infos=new ArrayList();
    
    public ScheduleListForMyHome(HttpServletRequest req)
    {
        this.request = req;
        user = User.getUserFromRequest(req);
        
        DBF dbf=DBF.getInstance();
        Connection con=null;
        try
        {
            con=dbf.getConnection();
            
            java.text.SimpleDateFormat sdf=new java.text.SimpleDateFormat("yyyy.MM.dd");
            
            // An offset of 0 gives today in yyyy.MM.dd form.
            rq1=sdf.format(FF.NextDay(  java.util.Date.class.cast(new java.util.Date()),0));
            rq2=sdf.format(FF.NextDay(  java.util.Date.class.cast(new java.util.Date()),7));
            
            // Here username comes from news_user.name, whereas the group list uses showname.
            String sql = "select   oa_schedule_run.* , news_user.name  as  username     from oa_schedule_run , news_user   where  user_id= news_user.id and   user_id="
                        + user.getId();
            
            sql+= "   order by  rq_full asc , user_id asc";
            
            // This overload puts all records on one page and discards the page bar.
            ScheduleGroupList.BuildScheduleSearchHTML(con, sql, rq1, rq2, Infos,true);
            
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
