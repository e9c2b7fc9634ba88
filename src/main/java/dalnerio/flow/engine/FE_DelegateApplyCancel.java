/*
 * Cancels a delegation application that belongs to the current user and returns an XML-like status
 * string. It deletes the row, rechecks the work's state, alerts the assessor and pushes a workflow
 * refresh to them, and it releases the connection on every path.
 */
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
import dalnerio.util.FF;

public class FE_DelegateApplyCancel {


	public static String DelegateApplyCancel(HttpServletRequest req,
			HttpServletResponse res,

			String id) {
		
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(req);		
		
		Connection con = null;
		
		if (id.equals("")) {
			id = "-1";
		}
		String ret = "";
		try {
			con = dbf.getConnection();
			// id 会拼入 SQL，只接受整数。
			id = String.valueOf(Integer.parseInt(id.trim()));

			DataStore_2 dsApply = DataStoreFactory.newDataStore(con,
					"select * from oa_mywork_delegateapply");
			
			// The userid_from filter lets a user cancel only their own applications; an id owned
			// by someone else gives the same "already cancelled" error.
			dsApply.retrieve("userid_from="+user.getId()+"  and id="+id);
			if(dsApply.getRowCount()==0)throw new Exception("已经被取消了");
			
			// workid and the assessor are read before the delete because the row is gone
			// afterwards.
			int workid = dsApply.getInt(0,"workid");
			
			int userid_assess =  dsApply.getInt(0,"userid_assess");
			
			FF.SafeExecute(con, "delete from oa_mywork_delegateapply     where  id="+id);
			
			FE_Util.checkWorkState(con, workid, user.getId());
			
			
			// ret is set before the notification, so an exception while notifying turns the result
			// into false even though the delete has already run.
			ret = "<ok>true</ok>";
			
			
			FE_Util.SendAlarmInfoAndMail(con,
					user.getId(),
				    user.getName(),
					userid_assess,
					User.UserID2Name(userid_assess),
					User.getMobile(userid_assess),
					user.getName()+"取消了一项委托办理申请。",
					user.getName()+"取消了一项委托办理申请。",
					"");
			
			Server.SystemFeedbackAction(user.getId(), userid_assess, ChatApplet.ACTION_RefreshWorkFlow);

		} catch (Exception ex) {

			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";

		} finally {
			dbf.ReleaseConnection(con);
		}
		
		return ret;
	}
}
