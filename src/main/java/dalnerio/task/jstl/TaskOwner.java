/*
 * Loads, for the id request parameter, a task's name and the users assigned to it through
 * oa_task_owner joined with news_user, then turns those rows into a script string via
 * FF.BuildDataScript for the page. RowCount holds the number of owners; exceptions are swallowed,
 * so dataScript stays empty if the load fails first.
 */
package dalnerio.task.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class TaskOwner {
	private User user;
	private HttpServletRequest request;

	public int taskID;
	public String taskName;
	public String dataScript = "";
	public int RowCount;

	public TaskOwner(HttpServletRequest req) {

		this.request = req;
		this.user = User.getUserFromRequest(req);
		this.taskID = FF.GetIntFromRequest(req, "id", 0);

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select name from oa_task where id=" + this.taskID);
			ds.retrieve();
			this.taskName = ds.getString(0, "name");

			// The same DataStore is reused with a new select once the task name has been read.
			ds
					.setSelect(
							"select   b.name , b.showname ,a.id  from  oa_task_owner a, news_user  b    where  a.user_id=  b.id  and a.task_id= "
									+ this.taskID);
			ds.retrieve();
			this.RowCount = ds.getRowCount();
			this.dataScript = FF.BuildDataScript(ds);
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}

	}
}
