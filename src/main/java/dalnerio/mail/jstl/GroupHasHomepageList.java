/*
 * Lists the groups of the user's unit that have a homepage, with each name replaced by its full
 * group path. The constructor delegates to the static getDataStore, which other callers can use
 * with their own connection and unit, and keeps the rows and their count.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class GroupHasHomepageList {
	private User user;
	private HttpServletRequest request;
	
	public ArrayList groupList ;
	public int count ;

	public GroupHasHomepageList(HttpServletRequest req) {
		this.request = req;
		this.user = User.getUserFromRequest(req);
		
		DBF dbf = DBF.getInstance();
	    Connection con = null;
	    try {
	        con = dbf.getConnection();
	        
	        DataStore_2 ds = getDataStore( con , user.getUnit() , request ) ;
	        groupList= ds.getData() ;
	        count = ds.getRowCount() ;
	    } catch (Exception e) {
	    } finally {
	        dbf.ReleaseConnection(con);
	    } 
	}
	
	/**
	 * Filters homepage=1 rows by unit. It then rewrites each name from System_GroupInfo.GetPath,
	 * dropping one leading backslash, so "\Sales\East" becomes "Sales\East", and passes the result
	 * through FF.SafeScriptString. Sorting happens after the rewrite, so the order follows the
	 * full paths.
	 */
	public static DataStore_2 getDataStore( Connection con , int unit , HttpServletRequest request){
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id , name  from oa_mygroup   where  homepage=1     ");
        ds.retrieve("unit=" + unit);
        for (int i=0; i<ds.getRowCount(); i++) {
            int id = ds.getInt(i, "id");
            String fullName = System_GroupInfo.GetPath(id ,  con);
            if( fullName.startsWith("\\") ) {
            	fullName = fullName.substring(1);
            }
            fullName = FF.SafeScriptString(request, fullName);
            ds.setValue(i, "name", fullName );
        } 
        ds.setOrderBy("name asc");
        ds.sort();
        return ds ;
	}
}
