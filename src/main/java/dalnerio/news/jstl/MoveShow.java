/*
 * Produces floating pop-up ads for a news page. moveHTML holds one absolutely positioned div per
 * matching news item, and moveScript creates each one and starts it moving. The constructor first
 * reads both strings from the shared news cache under keys built from the parsed subject id. Only
 * on a miss does it run init and store both results. clearMoveShowNewsCache removes the same two
 * keys, so both places must build them the same way.
 */
package dalnerio.news.jstl;

import com.opensymphony.oscache.base.NeedsRefreshException;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

//得到移动广告
public class MoveShow {


    public String moveHTML = "";
    public String moveScript = "";
    /**
     * Removes both cached strings for a subject, so the next constructor call for it reloads them
     * from the database.
     */
    public static void clearMoveShowNewsCache(int subjectID){
    	String cacheKey = "oldMoveHTML_" + subjectID;
    	String cacheKeyScript = "oldMoveScript_" + subjectID;
    	NewsUtil.newsCache.removeEntry(cacheKey);
    	NewsUtil.newsCache.removeEntry(cacheKeyScript);
    }
    public MoveShow(HttpServletRequest req , String subjectID) {

      int sid =NewsUtil.parseSubjectId(req, subjectID);
      try {
          String cacheKey = "oldMoveHTML_" +sid;
          String cacheKeyScript = "oldMoveScript_" + sid;

	        NewsUtil.addNewsCacheKey(cacheKey);
	        NewsUtil.addNewsCacheKey(cacheKeyScript);
	        // In OSCache a refresh period of -1 means entries never expire by age. They change
	        // only when removed or flushed.
	        int refreshPeriod = -1;
			try {
			    String cachedHTML = (String) NewsUtil.newsCache.getFromCache(cacheKey, refreshPeriod);
			    String cachedScript = (String) NewsUtil.newsCache.getFromCache(cacheKeyScript, refreshPeriod);
			    moveHTML = cachedHTML;
			    moveScript = cachedScript;
			} catch (NeedsRefreshException nre) {
			    try {
			    	init(req,subjectID);
					NewsUtil.newsCache.putInCache(cacheKey, moveHTML);
					NewsUtil.newsCache.putInCache(cacheKeyScript, moveScript);
			    } catch (Exception ex) {
					nre.getCacheContent();
			        // 调用可以让所有等待缓存刷新的其他线程知道这次刷新尝试失败。另一个线程会重试刷新。
			        NewsUtil.newsCache.cancelUpdate(cacheKey);
			        NewsUtil.newsCache.cancelUpdate(cacheKeyScript);
			    }
			}
        } catch (Exception e) {

        }


    }
    /**
     * Queries news_news for approved items (assessor_id greater than 0) with automove=1 whose
     * persistdate is today or later. When the parsed subject id is positive, only that subject and
     * the ids listed by BuildSubjectIDList are included. Both strings are built from the same
     * rows.
     */
    private void init(HttpServletRequest req , String subjectID) {
        String ret = "" ;
        DBF dbf = DBF.getInstance();
        Connection con = null;
        //取得当前新闻显示所在的用户
        User user =  User.getUserFromRequest( req);
        try {
            con = dbf.getConnection();
            
            user.getUnit();
            int sid =NewsUtil.parseSubjectId(req, subjectID);
            String subjectWhere = "";

            if( sid >0 )
              subjectWhere  = " subject_id in ( "+NewsUtil.BuildSubjectIDList( con, sid  )   +")";

      
            StringBuffer sb = new StringBuffer(1024);
            StringBuffer sb2 = new StringBuffer(1024);
            
            // The yyyyMMdd text has a fixed width, so comparing it with persistdate as strings
            // orders it the same way as the dates.
            String today =FF.Get_yyyyMMdd_Date( new Date());
            
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select   title , content , popwidth , popheight  from news_news where   assessor_id >0   and  automove=1  and   persistdate>='"+today+"'" );      
            // The subject filter is passed to retrieve. When sid is 0 or less it is an empty
            // string, and every subject matches.
            ds.retrieve(subjectWhere);
            if( ds.getRowCount()>0)
            {
                    // checkbrOK is written once, ahead of the chip setup, and only when at least
                    // one item matched.
                    sb2.append(" checkbrOK(); \n");
            }
       
                        
            for(int i =0; i< ds.getRowCount(); i++)
            {
                    // k is 1-based, so the first item is chip1 in its div id, its Chip variable
                    // and its mouse handlers alike.
                    int k = i+1;
                    sb.append("<DIV ID='chip"+k+"' STYLE='position:absolute; width:"+ds.getInt(i,"popwidth")+"; height:"+ds.getInt(i,"popheight")+"; z-index:9999'  onmouseover=\"stopme('chip"+k+"')\" onmouseout=\"movechip('chip"+k+"');\"> ");
                    sb.append("<div style='text-align:right;'><img src='image/close14.gif' class=asbutton onclick=\" document.getElementById('chip"+k+"').style.display='none';\"></div>");
                    sb.append(ds.getString(i,"content"));
                    sb.append("</div>");
                    
                    // Each item's popwidth and popheight size both its div and its Chip object.
                    sb2.append("var chip"+k+"=new Chip('chip"+k+"',"+ ds.getInt(i,"popwidth")+","+ ds.getInt(i,"popheight")+");\n");  
                    sb2.append("movechip('chip"+k+"');\n");
            }
                        

            moveHTML =sb.toString();
            moveScript = sb2.toString();


        } catch (Exception e) {
        	e.printStackTrace();

        }finally
        {
                dbf.ReleaseConnection(con);
        }    
    }    
    
}
