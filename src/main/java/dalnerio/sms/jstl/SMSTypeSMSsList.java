/*
 * Prepares a page that lists the SMS services of one category. It sets classPath through
 * SMSConfigInfo.GetPath, sets RowCount and builds a script with FF.BuildDataScript from each
 * service's name and id. The connection is released in finally. On an exception the fields keep
 * their defaults: dataScript is empty, RowCount is 0 and classPath is null.
 */
package dalnerio.sms.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class SMSTypeSMSsList
{
  private User user;
  private HttpServletRequest request;
  public int class_id;
  public HashMap docInfo;
  public String classPath;
  public String userListTextFile;
  public String dataScript="";
  public int RowCount;

  public SMSTypeSMSsList(HttpServletRequest req)
  {
    request = req;
    user = User.getUserFromRequest(req);
    class_id = FF.GetIntFromRequest(req, "id", 0);
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try
    {
      con = dbf.getConnection();
      this.classPath=SMSConfigInfo.GetPath( this.class_id  ,con);

       DataStore_2 ds= DataStoreFactory.newDataStore(con,  "select  name , id    from  oa_sms_service  where typeid="+String.valueOf(class_id));
       ds.retrieve();
       this.RowCount=ds.getRowCount ();
       this.dataScript=FF.BuildDataScript(ds);
    }

    catch (Exception ex)
    {
      return;
    }
    finally
    {
      dbf.ReleaseConnection(con);
    }

  }
}
