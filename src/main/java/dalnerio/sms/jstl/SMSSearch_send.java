/*
 * Lists messages for the user on the request, 30 per page. With action "send" it shows messages
 * the user sent, matched by userid; otherwise it shows messages sent to the user's mobile number,
 * within a date range and an optional text filter taken from request parameters.
 * SMSLog.persistance() is called before the connection is opened. The select joins news_user
 * twice: once as the sender through oa_sms.userid, and once as a left join on the receiver's
 * mobile when receiver is non-empty, which gives display names for both sides. The rows, the total
 * count and a gotoPage navigation string are exposed, and the executed SQL is logged.
 */
package dalnerio.sms.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import sms.SMSLog;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/* 
 * 功能：查询发出的短信信息。用于短信箱
 * 已作用户隔离。不用串讲短信过滤条件
 * 
 */
public class SMSSearch_send
{
   private User   user;

   private HttpServletRequest request;

   private int pageIndex;
   private int pageCount;
   
   public String rq1;
   public String rq2;
   public String content;
   
   public ArrayList msgInfo; //短信内容
   public int MsgCountOfThisPage;//本页记录条数 
   public int Count ; // 符合条件的记录总数
   public String pageNavigateHTML;
   
   /**
    * 功能：构造函数
    * @param req
    * @param action "send" 查询本人发出的短信，否则查询发给本人的短信
    */
   public SMSSearch_send( HttpServletRequest req, String action)
   {
     request = req;
     user = User.getUserFromRequest(request);
     pageIndex = FF.GetIntFromRequest( request, "page", 1 ); 

     rq1=FF.GetStringFromRequest(req,"rq1",""); 
     rq2=FF.GetStringFromRequest(req,"rq2","");
     content=FF.GetStringFromRequest(req,"content","");
     if(rq1.equals("")) rq1=FF.Get_yyyyMMdd_Date(new Date());
     if(rq2.equals("")) rq2=FF.Get_yyyyMMdd_Date(new Date());
   
     int pc=30;
     DBF dbf = DBF.getInstance();
     Connection con = null;
     try
     { 
       SMSLog.persistance();
       con=dbf.getConnection();  
       
       String sql="select oa_sms.id , oa_sms.success,   receiver  as receive_man , d.showname as receive_man_showname, " +
           " rq, '' as occur_time  ,   content  , sender,  news_user.mobile as sender_mobile, news_user.showname as sender_man " +
           " from oa_sms" +
           " left join news_user d on ( d.mobile=oa_sms.receiver and not (oa_sms.receiver   is null) and oa_sms.receiver<>'')  " +
           " , news_user " +
           " where oa_sms.userid=news_user.id  " +
           " order by  rq desc  "; 
                
       DataStore_2 ds = DataStoreFactory.newDataStore( con,  sql);

       // Page 3 skips 60 rows and fetches at most 30.
       ds.ignoreTopRow( ( pageIndex - 1 ) *  pc );
       ds.setOnceRetrieveCount( pc );
   
       String where="";
       // Sent mode matches the user's id; any other action matches receiver against the mobile
       // number from User.getMobile.
       if(action.equals("send")) where="  userid="+this.user.getId();
       else  where="  receiver ='"+User.getMobile(this.user.getId())+"'";
       // 请求参数中的单引号需转义后再拼入SQL
       where=where+" and   rq>='"+rq1.replace("'","''")+"' and rq<='"+rq2.replace("'","''")+" 23:59:59' ";
       // Escaping doubles each quote, so O'K becomes O''K inside the LIKE pattern.
       String c=content.replace("'","''");
       // In this query the text filter matches content or the receiver number, not the sender.
       if(content.length()>0) where=FF.appendWhere(where," ( content like '%"+c+"%'  or receiver like '%"+c+"%' )  ", "and"); 
       ds.retrieve(where); 
       // Logs the SQL actually executed, including the where clause.
       FF.log(ds.getSelectLastRetrieved());
      
       for(int i=0;i<ds.getRowCount();i++){
          ds.setValue(i,"occur_time",FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i,"rq")));
       }
       msgInfo = ds.getData();

       Count = ds.getDBRowCount();
       // 31 rows with pc 30 give 30/30+1 = 2 pages.
       int PageCount = ( ds.getDBRowCount() - 1 ) / pc + 1;
       
       pageNavigateHTML = FF.BuildPageNavigateHTML2( pageIndex, pc,  PageCount, "gotoPage"); 
   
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
