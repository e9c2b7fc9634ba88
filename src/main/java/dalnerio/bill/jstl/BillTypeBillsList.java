/*
 * Loads the bills of one bill category, taken from the id request parameter, into a row count and
 * a data script. It also resolves the category path through BillConfigInfo.GetPath. Exceptions are
 * swallowed, so on failure RowCount stays 0, dataScript stays empty and classPath may stay null.
 */
package dalnerio.bill.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class BillTypeBillsList {
	private User user;

	private HttpServletRequest request;
	public int class_id;
	public HashMap docInfo;
	public String classPath;
	public String userListTextFile;
	public String dataScript = "";

	/**
	 * Number of oa_bill rows whose typeid equals class_id.
	 */
	public int RowCount;

	public BillTypeBillsList(HttpServletRequest req) {
		this.request = req;
		user = User.getUserFromRequest(req);
		class_id = FF.GetIntFromRequest(req, "id", 0);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			classPath = BillConfigInfo.GetPath(class_id, con);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  name , id    from  oa_bill  where typeid="
					+ String.valueOf(class_id));
			ds.retrieve();

			RowCount = ds.getRowCount();
			dataScript = FF.BuildDataScript(ds);
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
