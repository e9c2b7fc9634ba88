/*
 * Loads one comment on a log entry from oa_mylog_critique, selected by the "id" and "logid"
 * parameters (each 0 if missing). If no row matches, a blank row with id 0 is inserted for a new
 * comment. The content is escaped and the row is exposed as Info.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.HashMap;

import jun.db.core.DataStore_2;
import jun.db.util.Escape;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MyLogCommentJSTL
{

	private User user;

	private javax.servlet.http.HttpServletRequest request;

	public HashMap Info;

	public int ID;

	public int LogID;


	public MyLogCommentJSTL(javax.servlet.http.HttpServletRequest req)
	{

		this.request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			con = dbf.getConnection();

			ID=FF.GetIntFromRequest(req,"id",0);

			LogID=FF.GetIntFromRequest(req,"logid",0);


			DataStore_2 ds = jun.db.impl.DataStoreFactory.newDataStore(con, "select "
					+ " *" + " " + " from oa_mylog_critique " + " where log_id=" + String.valueOf(LogID)+"  and id="+String.valueOf(ID));
			ds.retrieve();
			// 没有记录时插入一条空行作为新评论
			if (ds.getRowCount() == 0)
			{
				ds.insertRow(0);
				ds.setValue(0, "id", 0.0);
			}

			// Content is escaped for both an existing row and the new blank row.
			ds.setValue(0, "content", Escape.escape(ds.getString(0, "content")));

			// Info is the first row's map from getData; if any earlier step throws it stays null.
			this.Info = (HashMap) ds.getData().get(0);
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
