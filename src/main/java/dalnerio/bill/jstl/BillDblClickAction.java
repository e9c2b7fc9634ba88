/*
 * Loads the display name and double-click action of one bill type from oa_bill_flow, selected by
 * the request's "billid" and "billtype", into public strings for a page to read. The constructor
 * gets a pooled connection, reads the first matching row and returns the connection in finally.
 */
package dalnerio.bill.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class BillDblClickAction
{
	private User user;
	private HttpServletRequest request;
	public String billTypeName = "";
	public String action = "";
	
	public BillDblClickAction(HttpServletRequest req)
	{
		this.request = req;
		this.user = User.getUserFromRequest(req);
		
		DBF dbf = DBF.getInstance();
		
		Connection con = null;
		
		int billID = FF.GetIntFromRequest(req, "billid", 0);
		// A missing "billtype" becomes -999999, the key of the 不分单据类型 row.
		int billtype = FF.GetIntFromRequest(req, "billtype", -999999);
		
		try
		{
			con = dbf.getConnection();
			
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_bill_flow where billid=" + billID + " and billtype=" + billtype);
			ds.retrieve();
			
			// Only row 0 is read; if an exception is thrown first, both fields keep their ""
			// defaults.
			billTypeName = ds.getString(0, "billtypename");
			action = ds.getString(0, "dblclickaction");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

}
