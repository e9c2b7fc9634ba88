/*
 * Prepares an edit form for one favourite chosen by the request parameter id, filed under the
 * class given by classid. It loads the row into Info, or a blank row with id 0, the current user,
 * that class and an empty name; then reuses MyFavoriteClassInfo for the class path and the class
 * option list.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MyFavoriteInfo {
    private User user;
    private HttpServletRequest request;
    public int groupID;
    public HashMap Info;
    public String groupPath;
    public String groupTreeHTML;
    public int ID;
    
    public MyFavoriteInfo(HttpServletRequest req){
        request=req;
        user= User.getUserFromRequest(req);
        groupID=FF.GetIntFromRequest(req,"classid",0);
        ID=FF.GetIntFromRequest(req,"id",0);
       
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory
                .newDataStore(
                        con,
                        "select *  from oa_favorite  where    id="+ID
                );
            ds.retrieve();
            if(ds.getRowCount()==0){
                ds.insertRow(0);
                ds.setValue(0,"id",0.0);
                ds.setValue(0,"owner",user.getId());
                ds.setValue(0,"class_id",groupID);
                ds.setValue(0,"name","");
            }
            ArrayList ret=ds.getData();
            Info=(HashMap)(ret.get(0));
            
            groupPath=MyFavoriteClassInfo.GetPath(groupID,con);
            // -1 is passed as exceptID, so only a class stored with id -1 would be left out of the
            // options.
            groupTreeHTML=MyFavoriteClassInfo.BuildGroupTreeHTML(-1, con,user.getId());
           
        } catch (Exception e) {
            return;
        } finally {
            dbf.ReleaseConnection(con);
        }
        
        
    }
   
}
