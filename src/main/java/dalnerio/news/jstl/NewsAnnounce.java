/*
 * Renders the announcement block for the current user. The constructor reads the rc parameter (0
 * when absent) and stores the text from NewsHome.BuildAnnounce in html. html stays null if that
 * call throws.
 */
package dalnerio.news.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class NewsAnnounce {

        private User user;
        private HttpServletRequest request;

    
        public String html;

        public NewsAnnounce(HttpServletRequest req) {
                request = req;
                user = User.getUserFromRequest(req);
                // rc is handed on unchanged as the third argument of BuildAnnounce.
                int rc = FF.GetIntFromRequest(request, "rc", 0);

           
                DBF dbf = DBF.getInstance();
                Connection con = null;  
                try {      
                    con = dbf.getConnection();
                    //显示公告
                    html =    NewsHome.BuildAnnounce(con, user, rc).toString();
                } catch (Exception e) {

                }finally
                {
                        dbf.ReleaseConnection(con);
                }
        
        
        
        }

}
