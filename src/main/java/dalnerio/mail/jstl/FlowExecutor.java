/*
 * Gathers, for the flow given by the request's "id", its name and its executor rows joined to the
 * user table for display names, ordered by user name. The rows become a client-side data script
 * through FF.BuildDataScript, and RowCount records how many executors were found. All the work
 * runs in the constructor on one connection, which is released in finally.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class FlowExecutor {
	private User user;
	private HttpServletRequest request;

	public int FlowID;
	public String FlowName;
	public String dataScript = "";
	public int RowCount;

	public FlowExecutor(HttpServletRequest req) {
		this.request = req;
		this.user = User.getUserFromRequest(req);

		this.FlowID = FF.GetIntFromRequest(req, "id", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			this.FlowName = FlowUtil.getFlowName(con, this.FlowID);

			User.getUserFromRequest(this.request);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  name , news_user.showname , "
					+ "  oa_flow_executor2.userid , oa_flow_executor2.id " + "    from  oa_flow_executor2, news_user "
					+ "where  oa_flow_executor2.userid=  news_user.id " + " and flowid= " + this.FlowID + " order by news_user.name");
			ds.retrieve();

			this.RowCount = ds.getRowCount();

			this.dataScript = FF.BuildDataScript(ds);
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
