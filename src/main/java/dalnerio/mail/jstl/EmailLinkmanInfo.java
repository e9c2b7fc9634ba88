/*
 * Loads one address-book row, chosen by the request's "id" parameter (0 when absent), into Info
 * for a page to read. When no row matches, an empty row is inserted with black set to 0, so the
 * page still gets a map to show. The connection is released in finally.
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

public class EmailLinkmanInfo {
	private User user;
	private HttpServletRequest  request ;

	public int ID ;
	public HashMap Info ;
	
	public EmailLinkmanInfo(HttpServletRequest req){
		this(req ,  "");
	}
	
	public EmailLinkmanInfo(HttpServletRequest req, String action) {
		request = req;
		this.user = User.getUserFromRequest(req) ;

		ID = FF.GetIntFromRequest(request, "id", 0) ;
		DBF dbf =  DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con , "select *  from addressbook   where  id=" + String.valueOf(ID ) );
			ds.retrieve() ;
			
			if( ds.getRowCount() == 0 ) { 
				ds.insertRow(0) ;
				ds.setValue(0, "black", 0.0);
			}
			
			ArrayList ret = ds.getData() ;
			Info= (HashMap) ret.get(0);
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
