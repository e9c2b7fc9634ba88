/*
 * Records the current user's postil (comment) content on an existing postil row and marks it
 * processed. The row must match both the given id and the user as executor, so a user can complete
 * only a postil addressed to them. The content is passed through FF.SafeHTMLSource before it is
 * stored. The user's workflow view is refreshed after a successful update.
 */
package dalnerio.flow.engine;

import IM.client.ChatApplet;
import IM.server.Server;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FE_Postil {


	public static String Postil(HttpServletRequest request, HttpServletResponse response, String id, String content) {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		int userid = user.getId();
		int unit = user.getUnit();

		Connection con = null;
		String ret = "";

		// An empty id becomes -1 so that Long.parseLong gets a number instead of throwing on the
		// empty string.
		if (id.equals("")) {
			id = "-1";
		}

		String sql;
		DataStore_2 ds;
		try {
			sql = "select * from oa_mywork_postil  where id=" + Long.parseLong(id.trim()) + "   and   executorid=" + userid;
			con = dbf.getConnection();
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			// A missing row is reported as deleted; this also covers a row whose executor is a
			// different user.
			if (ds.getRowCount() == 0) {
				throw new Exception("已经被删除了");
			}

			int workid = ds.getInt(0, "workid");
			int flowid = ds.getInt(0, "flowid");

			ds.setUpdateProperty("oa_mywork_postil", "id", "*|~id", "id");

			content = FF.SafeHTMLSource(request, content, true);
			{
				ds.setValue(0, "processdate", new Date());
				ds.setValue(0, "content", content);
				// State 1 marks the postil as done; it is written together with the processing
				// date and the content in a single update.
				ds.setValue(0, "state", 1);
				// A failed update throws the store's error message, which the catch block returns
				// as error XML.
				if (!ds.update(true)) {
					throw new Exception(ds.getError().getMessage());
				}
			}
			Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
}
