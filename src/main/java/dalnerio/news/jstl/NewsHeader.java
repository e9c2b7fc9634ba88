/*
 * Loads the current user's saved favorites (name, url and id from oa_favorite, ordered by name)
 * for a page header. It keeps them as a script built by FF.BuildDataScript, as a list of rows, and
 * as a row count, all from one retrieve. On an exception, dataScript stays empty, RowCount stays 0
 * and data stays null.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class NewsHeader {

        private User user;
        private HttpServletRequest request;

        public  String dataScript = "";
        public  int RowCount;
        /**
         * One map per favorite, in the same name order as dataScript.
         */
        public  ArrayList data;
        public NewsHeader(HttpServletRequest req) {
                request = req;

                user = User.getUserFromRequest(req);

        
			     DBF dbf = DBF.getInstance();
			     Connection con = null;  
			     try {      
			         con = dbf.getConnection();

		             String sql="select    name , url , id  from oa_favorite  where user_id="+String.valueOf(user.getId())+ "   order by name" ;
		             DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
		             ds.retrieve();
			 
			        RowCount = ds.getRowCount();	   
			        dataScript = FF.BuildDataScript(ds);
			        data =  ds.getData();

			     } catch (Exception e) {
			
			     }finally
			     {
			             dbf.ReleaseConnection(con);
			     }
        
        
        
        }

}
