/*
 * Handles a user's request to delegate a task and returns an XML-like status string. It stores the
 * application through FE_Delegate.$DelegateApply. When the assessor is -1 it approves at once
 * through FE_DelegateAssess; otherwise it sends the assessor an alert and mail, then pushes a
 * workflow refresh to that id.
 */
package dalnerio.flow.engine;

import IM.client.ChatApplet;
import IM.server.Server;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FE_DelegateApply {


	public static String DelegateApply(HttpServletRequest req,
			HttpServletResponse res,

			String id, String userid_to,String userid_assess, String why,String type_) {
		
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(req);		
		
		Connection con = null;
		
		if (id.equals("")) {
			id = "-1";
		}
		String ret = "";
		try {
			con = dbf.getConnection();
			
			// $DelegateApply reports failure as an empty guid rather than by throwing.
			String applyGUID = FE_Delegate.$DelegateApply(con, id, userid_to,userid_assess, why,type_);
			ret = "<ok>true</ok>";
			
			// A userid_assess that is not numeric throws here and becomes an <ok>false</ok> result
			// carrying the exception message.
			int uid_assess = new Integer(userid_assess);
			// 无需审批人时直接批准。
			if(uid_assess==-1){		
			   // A lookup result of 0 is treated as "application not found".
			   int applyID = FF.GetIntFromSQL(con,"select id from oa_mywork_delegateapply where guid='"+applyGUID+"'");
			   if(applyID==0)throw new Exception("委托申请无法找到。");
			   // When approval is automatic, the result of FE_DelegateAssess replaces ret.
			   ret = FE_DelegateAssess.DelegateAssess(req, res, applyID+"", "1", "", "");
			}else{
				FE_Util.SendAlarmInfoAndMail(con,
						user.getId(),
					    user.getName(),
						uid_assess,
						User.UserID2Name(uid_assess),
						User.getMobile(uid_assess),
						"有委托申请需要您审批",
						"有委托申请需要您审批。",
						"");						
			}
			// The refresh is pushed in both branches, including to id -1 when approval was
			// automatic.
			Server.SystemFeedbackAction(user.getId(), uid_assess, ChatApplet.ACTION_RefreshWorkFlow);
		} catch (Exception ex) {

			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";

		} finally {
			// The connection is released on every path, including failures.
			dbf.ReleaseConnection(con);
		}
		
		return ret;
	}
}
