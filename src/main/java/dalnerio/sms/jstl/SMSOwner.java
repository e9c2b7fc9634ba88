/*
 * Reads the name of the SMS service given by the request's "id", then the users linked to it as
 * owners. It exposes the owner count and a data script that FF.BuildDataScript builds from those
 * rows. A single DataStore is reused: its select is replaced after the name is read, so the second
 * retrieve replaces the first result.
 */
package dalnerio.sms.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/* 
 * 功能：获取短信服务的名称和所有者信息
 * 
 */
public class SMSOwner
{
   private User   user;

   private HttpServletRequest request;
   public int smsID; //短信ID
   public String smsName; //短信名称   
   public String dataScript = "";
   public int RowCount;
   
   public SMSOwner( HttpServletRequest req  )
   {
      request = req;
      user = User.getUserFromRequest(request);
      smsID=FF.GetIntFromRequest(req,"id",0);

      DBF dbf = DBF.getInstance();
      Connection con = null;
      try
      { 
         con = dbf.getConnection();
         DataStore_2 ds = DataStoreFactory.newDataStore( con,  "select name from oa_sms_service  where id="+smsID);
         ds.retrieve();
         smsName=ds.getString(0,"name");
         
         ds.setSelect("select   b.name , b.showname ,a.id  from  oa_sms_service_owner a, news_user  b " +
                 "   where  a.user_id=  b.id  and a.task_id= "+smsID);
         ds.retrieve();
         RowCount=ds.getRowCount();
         // dataScript keeps its "" default if any earlier step throws.
         dataScript=FF.BuildDataScript(ds);   
      }
      catch( Exception e )
      {
      }
      finally
      {
         dbf.ReleaseConnection( con );
      }
   }
}
