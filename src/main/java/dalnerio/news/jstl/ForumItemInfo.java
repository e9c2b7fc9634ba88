/*
 * Loads one forum record for an edit form, chosen by the request's id and pid parameters. It also
 * loads the parent record's name and an HTML subject tree. The constructor does all the work on
 * one connection. It first looks up the parent name, then reads the record by id. When no record
 * exists, it builds a blank row under the parent, so the same form can add a new entry. An
 * exception stops the remaining steps and leaves later fields at their initial values. The
 * connection is released in the finally block either way.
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

//论坛项目详细信息
public class ForumItemInfo {
  
        private User user;
        private HttpServletRequest request;
        public  int ID;
        public  int pID;
        public  String subjectHTML   ;
        public  String className ="" ; //用于显示标题
        /**
         * Column values of the record, keyed by column name and taken from the first result row.
         */
        public  HashMap Info;   

        public ForumItemInfo(HttpServletRequest req) {
                request = req;

                user = User.getUserFromRequest(req);
                // Both ids fall back to 0 when the parameter is absent, because 0 is passed as the
                // default.
                ID = FF.GetIntFromRequest(req, "id" ,0);
                pID = FF.GetIntFromRequest(req, "pid" ,0);
        
                DBF dbf = DBF.getInstance();
                Connection con = null;  
                try {      
                    con = dbf.getConnection();
                   
         
                   DataStore_2 tds = DataStoreFactory.newDataStore(con,"select  name   from oa_forum  where    id="+pID );
                   tds.retrieve();
                   // The parent's name is kept only for the page title.
                   className = tds.getString(0, "name");
                   tds=null; 
            
                    DataStore_2 ds = DataStoreFactory.newDataStore(con, "select *  from oa_forum  where    id="+ID );
                    ds.retrieve();
                      
                    // When id matches no row, for example id=0, a new row is inserted at index 0.
                    // It gets pid from the request, subject_id 0 and no 9999, so Info still has a
                    // row to read.
                    if( ds.getRowCount()==0)
                    {
                      ds.insertRow(0);
                              ds.setValue(0, "pid", pID);  
                              ds.setValue(0, "subject_id", 0d);  
                              ds.setValue(0, "no", 9999d);  
                    }
                    ArrayList ret = ds.getData();
                        Info = (HashMap) ret.get(0);
                        
                   //显示树形主题
                   subjectHTML = NewsInfo.BuildSubjectHTML(con, 0, user.getUnit(),true,false,1);
               
                } catch (Exception e) {

                }finally
                {
                        dbf.ReleaseConnection(con);
                }
        
        
        
        
        }
}
