/*
 * Loads one page of messages through a per-user connection from getH2Connection(user id). It
 * exposes the rows, the row count of this page, the total count and a page-navigation HTML string
 * built by FF. The page number comes from the "page" parameter unless an "action" parameter is
 * present, in which case page 1 is used. Rows are fetched only when the caller passes a non-empty
 * where string. Each fetched row gets occur_time, which is rq formatted to the minute.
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

/* 
 * 短信信息查询。用于短信箱
 * 
 */
public class SMSSearch
{
   private User   user;

   private HttpServletRequest request;

   private int pageIndex;
   private int pageCount;

   public ArrayList msgInfo; //短信内容
   public int MsgCountOfThisPage;//本页记录条数 
   public int Count ; // 符合条件的记录总数
   public String pageNavigateHTML;
   
   public SMSSearch( HttpServletRequest req,String where,String url)
   {
     // Defaults to 10 rows per page.
     this(req,where,url,10);
   }
   
   /**
    * 功能：构造函数
    * @param req
    * @param where  过滤条件
    * @param url 请求的JSP页面（用于构造翻页的HTML页面）
    * @param pc 每页记录个数
    */
   public SMSSearch( HttpServletRequest req,String where,String url,int pc)
   {
     request = req;
     user = User.getUserFromRequest(request);
     pageIndex = 1;
     String s=FF.GetStringFromRequest( request, "action", "" );
     if(s.equals("")) pageIndex = FF.GetIntFromRequest( request, "page", 1 ); 
  
     DBF dbf = DBF.getInstance();
     Connection con = null;
     try
     {
       con=dbf.getH2Connection(user.getId());  
       
       String sql="select   " +
           " receiver  as receive_man ,  rq, '' as occur_time  ,  content   " +
           " from  oa_sms  " +
           " order by  rq desc  "; 
                
       DataStore_2 ds = DataStoreFactory.newDataStore( con,  sql);
      
       // Offset example: page 3 with pc 10 skips 20 rows and fetches up to 10.
       ds.ignoreTopRow( ( pageIndex - 1 ) *  pc );
       ds.setOnceRetrieveCount( pc );
   
       if(where.length()>0) ds.retrieve(where); 
         
       for(int i=0;i<ds.getRowCount();i++){
          if( ds.getString(i,"send_man").equals("") || ds.getString(i,"send_man").equals("[]") ) ds.setValue(i,"send_man","系统");
          ds.setValue(i,"occur_time",FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i,"rq")));
       }
       MsgCountOfThisPage=ds.getRowCount();msgInfo = ds.getData();

       Count = ds.getDBRowCount();
       // Ceiling division: 25 rows with pc 10 gives 24/10+1 = 3 pages; 0 rows gives -1/10+1 = 1,
       // because Java integer division truncates toward zero.
       int PageCount = ( ds.getDBRowCount() - 1 ) / pc + 1;
       
       // Picks the separator for the page parameter FF appends: "box.jsp" becomes "box.jsp?" and
       // "box.jsp?t=1" becomes "box.jsp?t=1&".
       if(url.indexOf(".jsp?")<0)
         url=url+"?"; else url=url+"&";
       
        pageNavigateHTML = FF.BuildPageNavigateHTML( pageIndex,           
                                                     pc,
                                                     PageCount,
                                                     url ); 
   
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
