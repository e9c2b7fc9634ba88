package dalnerio.flow.engine;

import IM.client.ChatApplet;
import IM.server.Server;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class FE_ReceiveUntread {


	/**
	 * Signs for a returned pass by performing the withdrawal that the return requested. The pass
	 * is looked up by GUID or by numeric id and must be in state -2. Its stored reason and
	 * handdraw data go to FE_Withdraw.Withdraw, whose result is returned unchanged.
	 */
	public static String ReceiveUntread(HttpServletRequest request, HttpServletResponse response, String id) {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		String ret = "";

		if (id.equals("")) {
			id = "-1";
		}

		String ProcessGuidFrom = "";

		// Only passes in state -2 are matched here; the key condition is added in the retrieve
		// call below.
		String sql = "select  *  from oa_mywork_pass   where state=-2 ";
		DataStore_2 ds;
		try {
			con = dbf.getConnection();
			ds = DataStoreFactory.newDataStore(con, sql);
			// An id longer than 30 characters is taken as a GUID, with its quotes doubled;
			// anything else must parse as a long.
			ds.retrieve(id.length() > 30 ? " guid='" + id.replace("'", "''") + "'" : "  id=" + Long.parseLong(id.trim()));// 用guid和id都可以定位
			if (ds.getRowCount() == 0) {
				// The caller's view is refreshed before the error is thrown, so the list reflects
				// the cancelled return.
				Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);
				throw new Exception("在您决定签收退回时，该退回可能已经被撤销了。所以您无法签收。请回到工作列表，重新打开本工作以确定您该做什么。");
			}

			String why = ds.getString(0, "untreadreason");
			String handdraw = ds.getString(0, "handdraw");
			// The row's numeric id replaces the argument, so Withdraw gets an id even when the
			// lookup used a GUID.
			id = ds.getString(0, "id");
			ret = FE_Withdraw.Withdraw(request, response, id, why, handdraw, "退回", null, false);
		
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
}
