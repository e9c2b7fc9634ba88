/*
 * Prepares the edit form for one layout entry. It loads the parent folder's name, the entry row
 * (or a new blank one) and the favorites that can be placed in the entry. The constructor runs
 * three queries in order on one connection, reusing tds for the first and third. An exception
 * stops the remaining steps and leaves their fields at their initial values.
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
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

/*
 * 分屏布局 项目详细信息 进行调整 或者增加 目录
 * 
 */

public class MetroScreenItemInfo {
	
	
        private User user;
        private HttpServletRequest request;
        public  int ID;
        public  int pID;
        /**
         * One map per favorite from oa_favorite_metro, with ref_id, name, type_ and class_id.
         */
        public ArrayList itemList;
        public String className ="" ; //用于显示标题
        /**
         * Column values of the entry, keyed by column name.
         */
        public HashMap Info;      
        
        public MetroScreenItemInfo(HttpServletRequest req) {
                request = req;

                user = User.getUserFromRequest(req);
                ID = FF.GetIntFromRequest(req, "id" ,0);
                pID = FF.GetIntFromRequest(req, "pid" ,0);
        
                DBF dbf = DBF.getInstance();
                Connection con = null;  
                try {      
                    con = dbf.getConnection();
                   

                 //显示分类的标题
                    DataStore_2 tds = DataStoreFactory.newDataStore(con,"select  name   from oa_metroscreen  where    id="+pID );
                    tds.retrieve();
                    className = tds.getString(0, "name");
                    tds=null; 
                    //显示详细信息
                    DataStore_2 ds = DataStoreFactory.newDataStore(con, "select *  from oa_metroscreen  where    id="+ID );
                    ds.retrieve();
                      
                    if( ds.getRowCount()==0)
                    {
                      // A new entry gets pid from the request, favorite_id 0, and no set to the
                      // largest sibling no plus 10. For example, a maximum of 30 gives 40, which
                      // places the new entry after its siblings in the no order.
                      ds.insertRow(0);
                              ds.setValue(0, "pid", pID);  
                              ds.setValue(0, "favorite_id", 0d);  
                              ds.setValue(0, "no", FF.GetIntFromSQL(con, "select max(no) from oa_metroscreen where pid="+pID)+10);  
                    }
                    ArrayList ret = ds.getData();
                        Info = (HashMap) ret.get(0);

                        // Rows with ref_id 0 are left out. Each favorite is named and ordered by
                        // the name and no of the table its type_ names.
                        String sql = "  select a.ref_id ,  "+DBFunction.dbf_isnull(con)+" (b.name,c.name) as name ,type_  ,c.class_id   from  oa_favorite_metro a  left join oa_favorite_sys_class b on ( a.ref_id=b.id and a.type_='oa_favorite_sys_class')" 
                                +" left join oa_favorite_sys c on ( a.ref_id=c.id and a.type_='oa_favorite_sys') where ref_id<>0    order by "+DBFunction.dbf_isnull(con)+" (b.no,c.no)  ";
                        tds = DataStoreFactory.newDataStore(con,sql );
                        // Writes the final select text to the log before it runs.
                        FF.log(tds.getSelect());
                             tds.retrieve();
                                itemList = tds.getData();
        
                } catch (Exception e) {

                }finally
                {
                        dbf.ReleaseConnection(con);
                }
        
        
        
        
        }

}
