/*
 * Loads the out-of-office requests waiting for the current user's approval, together with today's
 * date in yyyy.MM.dd form. Each row is rendered into an HTML paragraph with the applicant's name,
 * the date, the start and return times, and the escaped comment. The paragraph is stored in an
 * extra column of that same row. OutData then exposes the rows for page rendering.
 */
package dalnerio.workday.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class AttendanceApplyBackToday
{
  public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd");
  public static SimpleDateFormat SDF2 = new SimpleDateFormat("HH:mm");


  private User user;
  private int UserID;


  public String Today;
  public ArrayList OutData;

  /**
   * On any exception the error is discarded, so Today and OutData can stay null.
   */
  public AttendanceApplyBackToday(HttpServletRequest req)
  {

    user = User.getUserFromRequest(req);

    UserID = user.getId();

    DBF dbf = DBF.getInstance();
    Connection con = null;

    try
    {

      con = dbf.getConnection();

      java.util.Date d = new java.util.Date();

      this.Today = this.SDF.format(d);

      //待批复的外出申请
      DataStore_2 dsOut = DataStoreFactory.newDataStore(con,"select  oa_out.* , ''  as html   from oa_out  where  state=0 and  leaderid=" + this.UserID);
      dsOut.retrieve();
      StringBuffer sb = new StringBuffer(10);
      for (int k=0;k<dsOut.getRowCount();k++)
      {
          // One buffer is reused and cleared at the start of each row, so no text carries over
          // between rows.
          sb.delete(0,sb.length());
          sb.append("<p>");
          sb.append(User.UserID2ShowName(dsOut.getInt(k,"userid")));
          sb.append("["+User.UserID2Name(dsOut.getInt(k,"userid"))+"]");
          sb.append("于" + FF.GetChineseFormatedDate(dsOut.getValue(k,"rq")));
          sb.append("申请在" + dsOut.getString(k,"sh")+":" + dsOut.getString(k,"sm"));
          sb.append("外出，在" + dsOut.getString(k,"eh")+":" + dsOut.getString(k,"em") + "时回来。在此期间：" );
          // The comment is passed through htmlEncode before being inserted into the markup.
          sb.append(htmlEncode(dsOut.getString(k,"comment")));

          int state = dsOut.getInt(k,"state");
          if  (state==0)
          {
              // Pending rows get approve and reject buttons that pass the row id to the page's
              // OutApplyPass and OutApplyRefuse handlers.
              sb.append("&nbsp;等待批复。&nbsp;&nbsp; <span class='asbutton' onclick='OutApplyPass( " + dsOut.getString(k,"id") + " );' >同意</span>&nbsp;");
              sb.append("&nbsp; <span class='asbutton' onclick='OutApplyRefuse("+ dsOut.getString(k,"id") + " );' >不同意</span>&nbsp;" );
              sb.append("</p>");
              
          }                               
          if  (state!=0)
          {              
              String s2;
              // State 1 is shown as approved. Any other non-zero state is shown as rejected.
              if  (state==1)
              {
                  s2="已经批准";
              }
              else
              {
                  s2="已被驳回";
              }
              sb.append("&nbsp;&nbsp;申请" +  s2 + "</p>");
          }
          dsOut.setValue(k, "html", sb.toString() );          
      }

      this.OutData = dsOut.getData();

    }
    catch (Exception ex)
    {
    }
    finally
    {
      dbf.ReleaseConnection(con);
    }

  }

  /**
   * Returns null for null input. Otherwise it replaces the five characters that are special in
   * HTML: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The 16 extra characters of capacity leave
   * room for a few expansions before the builder has to grow.
   */
  private static String htmlEncode(String s)
  {
    if (s == null)
    {
      return null;
    }
    StringBuilder out = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }



}
