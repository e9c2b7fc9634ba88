/*
 * Loads a bill's name and the list of users who own it, for a page to render. The constructor
 * reads the name by bill id, then reuses the same data store with a join of owner rows and users,
 * keeping the owner count and a data script built from those rows.
 */
package dalnerio.bill.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class BillOwner {
	private User user;
	private HttpServletRequest request;
	public int billID;
	public String billName;
	public String dataScript = "";
	public int RowCount;
	
	
	public BillOwner( HttpServletRequest req ){
		request = req;
		user = User.getUserFromRequest(req);
		billID =   FF.GetIntFromRequest(req  , "id" , 0 );
		
		DBF dbf = DBF.getInstance() ;
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con ,
					"select name from oa_bill where id=" + billID );
			ds.retrieve();
			billName = ds.getString(0, "name");
			ds.setSelect("select   b.name , b.showname ,a.id  from  oa_bill_owner a, news_user  b    where  a.user_id=  b.id  and a.bill_id= " + billID  );
			ds.retrieve();
			RowCount = ds.getRowCount();
			
			dataScript = 	FF.BuildDataScript(ds );
			

		} catch (Exception e) {
			// Errors are swallowed silently, leaving the fields at their defaults or partly
			// filled.
			return;
		} finally {
			dbf.ReleaseConnection(con);
		}

	}


}
