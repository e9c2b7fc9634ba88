/*
 * Loads the page configuration rows for the current user's unit, pads them to ten items and
 * exposes them as itemList. If the connection or the query fails, itemList stays null.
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

public class UserPageConfig {

	public HashMap Info;
	public ArrayList itemList;

	public UserPageConfig(HttpServletRequest req) {
		User user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String sql = "select  *   from oa_user_pageconfig  " +
                "where  unit = "+
                user.getUnit();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
      // pad the configuration up to a fixed number of items
      int itemNum=10;
      // If the unit has 3 rows, rows are inserted until there are 10, and each new row's id is its
      // returned row index plus one. With 10 or more rows nothing is added.
      for (int i=ds.getRowCount();i<itemNum;i++){
          int row=ds.insertRow(999);
          ds.setValue(row,"id",row+1);
      }

      itemList=ds.getData();
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

}
