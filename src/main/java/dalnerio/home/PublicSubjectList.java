/*
 * Builds two HTML option strings for the current user's unit: the subject list from NewsInfo and
 * the public news list from HomeSideBarItemList. Both stay empty if anything fails.
 */
package dalnerio.home;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.news.jstl.NewsInfo;

public class PublicSubjectList {
  public PublicSubjectList(HttpServletRequest req)
  {
    User user=User.getUserFromRequest(req);
    DBF dbf=DBF.getInstance();
    Connection con=null;
    try
    {
      con=dbf.getConnection();
      SubjectSelectHTML=NewsInfo.BuildSubjectHTML(con, 0, user.getUnit(), true, false, 1);
      NewsSelectHTML=HomeSideBarItemList.GetPublicNewsSelectHTML(con,  user.getUnit());
    }
    catch(Exception e)
    {
    }
    finally
    {
      dbf.ReleaseConnection(con);
    }
  }
  public String SubjectSelectHTML="";
  public String NewsSelectHTML="";
}
