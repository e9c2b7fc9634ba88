/*
 * Reads one oa_metroscreen row, chosen by the request's id parameter, into Info for a directory
 * edit page. The constructor uses one connection and releases it in the finally block. Any
 * exception leaves Info null.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/*
 * 分屏布局目录详细信息 进行调整 或者增加 目录
 * 
 */

public class MetroScreenClassInfo {



        private User user;

        private HttpServletRequest request;

        public  int ID;

        /**
         * Column name to value for the first row the query returns.
         */
        public  HashMap Info;   


        public MetroScreenClassInfo(HttpServletRequest req) {
                request = req;

                user = User.getUserFromRequest(req);
                ID = FF.GetIntFromRequest(req, "id" ,0);
        
                DBF dbf = DBF.getInstance();
                Connection con = null;  
                try {      
                    con = dbf.getConnection();
                   

                    DataStore_2 ds = DataStoreFactory.newDataStore(con, "select *  from oa_metroscreen  where    id="+ID );
                    ds.retrieve();
                    ArrayList ret = ds.getData();
                        // When no row matches, get(0) throws inside the try, and Info remains
                        // null.
                        Info = (HashMap) ret.get(0);
      
        
                   
        
                } catch (Exception e) {

                }finally
                {
                        dbf.ReleaseConnection(con);
                }
        
        
        
        
        }

}
