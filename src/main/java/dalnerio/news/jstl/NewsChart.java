/*
 * Builds the chart HTML for one news item at the given width and height. The constructor resolves
 * the id, reads the item and checks whether the current user may view it under its subject. Only
 * after that check does it call NewsView.buildChartHTML.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

//显示新闻图表
public class NewsChart {

        private User user;
        private HttpServletRequest request;

        public int ID;
        public String chartHTML="";  //内容HTML
        public String title ="";
        public NewsChart(HttpServletRequest req ,String newsid, int width , int height) {
                request = req;

                user = User.getUserFromRequest(req);

        
                DBF dbf = DBF.getInstance();
                Connection con = null;  
                try {      
                    con = dbf.getConnection();

                   ID =  NewsView.parseNewsId(con,req,newsid );
                   String sql="select  id , subject_id , content  ,title  from news_news  where  id="+String.valueOf(ID);
                    DataStore_2 ds = DataStoreFactory.newDataStore(con,sql ) ;
                    ds.retrieve();
                    // An unknown id is logged, and a blank row is inserted so that reads of row 0
                    // still work. The permission check then runs with that row's subject id.
                    if( ds.getRowCount() == 0 )
                    {
                    	FF.log("NewsChart指定的新闻不存在( id="+ID+")");
                        ds.insertRow(0);
                    }
                    title = ds.getString(0, "title");
                    int subjectid = ds.getInt(0 ,"subject_id");
                    HashMap moreRet = new HashMap();                    
                    // moreRet receives any extra results of the check and is not read here.
                    boolean canView = NewsUtil.canViewNews(con,subjectid, user.getId(),ds, moreRet) ;
                    
                    if(!canView)
                    {
                    	// Returning from the try still runs the finally block, so the connection
                    	// is released. On this path title is already set but chartHTML stays
                    	// empty.
                    	return ;
                    }
                    
                 
                    String content = ds.getString(0, "content");
                    chartHTML =NewsView.buildChartHTML(content,  ID, subjectid,   width,    height  , true, false, false, true, false);
       
        
                } catch (Exception e) {
                	e.printStackTrace();
                }finally
                {
                        dbf.ReleaseConnection(con);
                }
        
        
        
        
        }

}
