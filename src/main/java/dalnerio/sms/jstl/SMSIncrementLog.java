/*
 * Builds, for the user on the request, a display string of remaining SMS messages and that user's
 * recharge log rows, newest first, each with a formatted date in the added s_rq column. All the
 * work runs in the constructor on one pooled connection, which the finally block releases.
 */
package dalnerio.sms.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/**
 *短信充值记录及剩余短信条数
 */
public class SMSIncrementLog
{
   private User   user;

   private HttpServletRequest request;

   public String smscount;
   public ArrayList log;
   
   public SMSIncrementLog( HttpServletRequest req )
   {
      request = req;
      user = User.getUserFromRequest(request);

      DBF dbf = DBF.getInstance();
      Connection con = null;
      try
      {
         con = dbf.getConnection();
         int c=User.getSMSCount(this.user.getId(),con);
         // A positive count is shown as the number itself; -9999 selects the unlimited text; 0 and
         // every other negative value select the recharge prompt.
         if(c>0) smscount=String.valueOf( c);
         else{
            if(c==-9999) smscount="可以无限量发送短信"; else smscount="0 , 请尽快向系统管理员申请充值";
         }
         // "'' as s_rq" adds an empty column that the loop below fills with rq formatted to the
         // minute.
         DataStore_2 ds = DataStoreFactory.newDataStore( con,  "select  oa_sms_increment_log.* , ''  as s_rq    from oa_sms_increment_log   " +
                 " where userid="+user.getId()+" order by  rq desc ");
         ds.retrieve();
         int i=0;
         for(i=0;i<ds.getRowCount();i++) {
            ds.setValue(i,"s_rq",FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i,"rq")));
         }         
         log=ds.getData();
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
