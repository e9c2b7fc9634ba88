/*
 * Loads, for one bill and bill type from the request, the type's display name from oa_bill_flow
 * and its function rows from oa_bill_func. The rows are sorted by displayorder ascending and
 * exposed as funcList. The connection is returned in finally.
 */
package dalnerio.bill.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class BillFunctionList
{
	private User user;
	private HttpServletRequest request;
	public ArrayList funcList;
	public String billTypeName = "";
	
	public BillFunctionList(HttpServletRequest req)
	{
		this.request = req;
		this.user = User.getUserFromRequest(req);
		
		DBF dbf = DBF.getInstance();
		
		Connection con = null;
		
		int billid = FF.GetIntFromRequest(req, "billid", 0);
		// A missing "billtype" becomes -999999, the key of the 不分单据类型 row.
		int billtype = FF.GetIntFromRequest(req, "billtype", -999999);
		
		try
		{
			con = dbf.getConnection();
			
			// The name lookup and the function query filter on the same billid and billtype.
			this.billTypeName = FF.GetStringFromSQL(con, "select billtypename from oa_bill_flow where billid=" + billid + " and billtype=" + billtype);
			
			DataStore_2 ds = DataStoreFactory.newDataStore(
			 con, "select * from oa_bill_func  where billid=" + billid +" and billtype=" + billtype + "  order by displayorder asc");
			ds.retrieve();
			// If any step throws, funcList stays null and billTypeName keeps what was set so far.
			this.funcList = ds.getData();
		}
		catch (Exception e)
		{

		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}
}
