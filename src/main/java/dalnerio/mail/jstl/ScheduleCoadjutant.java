/*
 * Loads the coadjutants attached to one schedule entry, identified by the guid request parameter.
 * It exposes their count and a data script for templates.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

/**
 * 日程中的协办人员列表
 * #$Coadjutant.coadjutantCount
 * #$Coadjutant.coadjutantScript
 *
 */
public class ScheduleCoadjutant {
  private User user;
  private HttpServletRequest request;  
  
  public String GUID;
  
  public int coadjutantCount;
  public String coadjutantScript = "";

  public ScheduleCoadjutant(HttpServletRequest req){
    request=req;
    user=User.getUserFromRequest(req);
    GUID = FF.GetStringFromRequest(req, "guid", "");
    
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try{
      con = dbf.getConnection();

      // Selects each person's showname joined with their name in parentheses, via a
      // database-specific concatenation, plus work_ and user_id, ordered by name; quotes in the
      // guid are doubled.
      String s = "select  "+DBFunction.dbf_plus( con, " a.showname ", "'(' ", " a.name ", "')' ") + //showname
          " , b.work_ ,b.user_id" + //work_ , user_id
          "   from news_user a , oa_schedule_coadjutant b   where a.id=b.user_id and  guid='"+String.valueOf(GUID).replace("'", "''")+"'  order by a.name asc";
      DataStore_2 ds = DataStoreFactory.newDataStore(con, s);
      // The count is the row count returned by retrieve, and stays 0 if the query fails.
      coadjutantCount = ds.retrieve();
      coadjutantScript = FF.BuildDataScript(ds);
    }
    catch (Exception e){
    }
    finally{
      dbf.ReleaseConnection(con);
    }
    
  }

}
