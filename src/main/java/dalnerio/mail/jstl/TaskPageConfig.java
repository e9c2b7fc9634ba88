/*
 * Loads the current user's unit's task-page config rows and pads the list with blank rows up to 10
 * for a form.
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

public class TaskPageConfig {
	public HashMap Info;
	public ArrayList itemList;
	public TaskPageConfig(HttpServletRequest req) {
		User user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String sql = "select  *   from oa_task_pageconfig  where  unit = " + user.getUnit();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			// Nothing is added when 10 or more rows exist. Each added row's id is one more than
			// the index insertRow returns.
			for (int i = ds.getRowCount();i < 10;i ++) {
				int row = ds.insertRow(999);
				ds.setValue(row, "id",row+1);
			}		 
			itemList  =ds.getData() ;
		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
