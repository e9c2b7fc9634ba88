/*
 * Counts the rows of news_user when constructed and stores the result, or the error message, in
 * info, prefixed by a static count of constructed instances.
 */
package dalnerio;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

public class DBTest {
	private User user;

	private HttpServletRequest request;

	public DBTest(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con= dbf.getConnection();
			String sql="Select  *  from news_user";
			DataStore_2 ds=DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			info="检索出数据："+ds.getRowCount();
		} catch (Exception e) {
			info = e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		cc++;
		info = String.valueOf(cc) + "        " + info;
	}

	/**
	 * Field initializers run before the constructor body, so this empty value is replaced, not
	 * reset, by the constructor.
	 */
	public String info = "";

	public static volatile int cc = 0;

}
