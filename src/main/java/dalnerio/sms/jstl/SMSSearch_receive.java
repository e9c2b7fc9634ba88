/*
 * Lists received messages, meaning rows whose summary equals the fixed receive marker, 30 per
 * page. The sender's display name is joined from news_user by mobile number. The request
 * parameters rq1, rq2 and content set the filter and are kept in public fields, and both dates
 * default to today when empty. The where clause is passed to retrieve apart from the base select,
 * after the page offset is set. The rows, the total count and a navigation string that calls the
 * script function gotoPage are exposed.
 */
package dalnerio.sms.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/* 
 * 功能：查询收到的短信信息。用于短信箱
 * 不用串讲短信过滤条件
 * 
 */
public class SMSSearch_receive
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
    */
   public SMSSearch_receive( HttpServletRequest req)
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
       con=dbf.getConnection();  
       
       String sql="select   " +
           " ''  as  receive_man ,  rq, '' as occur_time  ,    content  ,  sender ,  news_user.showname as sender_man  " +
           " from  oa_sms   left join   news_user  on ( oa_sms.sender=news_user.mobile)  " +
           " where summary='接收'  order by  rq desc  "; 
                
       DataStore_2 ds = DataStoreFactory.newDataStore( con,  sql);
      
       // Page 2 skips 30 rows and fetches at most 30.
       ds.ignoreTopRow( ( pageIndex - 1 ) *  pc );
       ds.setOnceRetrieveCount( pc );
   
       // 请求参数中的单引号需转义后再拼入SQL
       String where="   rq>='"+rq1.replace("'","''")+"' and rq<='"+rq2.replace("'","''")+" 23:59:59' ";
       // Escaping doubles each quote: O'K becomes O''K.
       String c=content.replace("'","''");
       // The text filter is joined with "and" and matches a substring of either the content or the
       // sender number.
       if(content.length()>0) where=FF.appendWhere(where," ( content like '%"+c+"%'  or sender like '%"+c+"%' )  ", "and"); 
       ds.retrieve(where); 
         
       for(int i=0;i<ds.getRowCount();i++){
          ds.setValue(i,"occur_time",FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i,"rq")));
       }
       msgInfo = ds.getData();

       Count = ds.getDBRowCount();
       // Ceiling division: 61 rows give 60/30+1 = 3 pages, and 0 rows still give 1.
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
