/*
 * Loads the oa_mywork_process row whose id matches the request's "id" parameter (default 0) into
 * the public Info map for page use. The connection is released in the finally block, and if
 * anything throws, Info stays null.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class WorkCommentJSTL {

	private User user = null;

	private HttpServletRequest request = null;

	public HashMap Info;
	public	int ID;

	public WorkCommentJSTL(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;
 
		try {
			con = dbf.getConnection();
			 
			ID= FF.GetIntFromRequest(req,"id",0);
			 
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  *  from oa_mywork_process   where id="+String.valueOf(ID));
			ds.retrieve();
			// With no matching row, a blank row with id 0 is inserted, so Info is still a map with
			// every column of the table.
			if (ds.getRowCount()==0)
			{
				ds.insertRow(0);
				ds.setValue(0,"id",0.0);
			}
			

			Info=(HashMap) ds.getData().get(0);

		} catch (Exception e) {

		} finally {
			dbf.ReleaseConnection(con);
		}

	}

}
