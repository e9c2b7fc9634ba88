/*
 * Saves the current user's reply to an explanation addressed to them, marks it answered and mails
 * the reply to whoever filed it. The lookup matches both the row id and executorid equal to the
 * current user, so any other user gets the deleted error. The content passes through
 * FF.SafeHTMLSource before it is stored and placed in the mail body.
 */
package dalnerio.flow.engine;

import IM.server.Server;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.flow.sollevex.ExtendedFunction;
import dalnerio.util.FF;

public class FE_ExplainBack {
	public static String ExplainBack(HttpServletRequest request,
			HttpServletResponse response, String id,String content) {
		DBF dbf = DBF.getInstance();
		dalnerio.User user=dalnerio.User.getUserFromRequest(request);
		user.getUnit();
		Connection con = null;
		if (id.equals(""))
			id = "-1";
		StringBuffer ret = new StringBuffer();
		try {
			//只接受数字标识
			id = String.valueOf(Long.parseLong(id.trim()));
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from oa_mywork_explain  where id=" + id+"   and   executorid="+user.getId());
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("已经被删除了");
			}
			int workid=ds.getInt(0, "workid");
			ds.getInt(0, "flowid");
			ds.setUpdateProperty("oa_mywork_explain", "id", "*|~id", "id");
			// The filtered content is reused in the mail below, so the stored reply and the mailed
			// reply are the same.
			content=FF.SafeHTMLSource(request,content,true);			
			ds.setValue(0, "processdate", new java.util.Date());
			ds.setValue(0,"content",content);
			// State 1 marks the explanation as answered, while FE_Explain creates rows in state 0.
			ds.setValue(0, "state", 1);
			// The filer is read before the save because the mail below is addressed to them.
			int useridFrom=ds.getInt(0, "userid_from");
			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());	
			
			// 触发提醒
			// 刷新列表
			Server.SystemFeedbackAction(user.getId(), IM.client.ChatApplet.ACTION_RefreshWorkFlow);
			//发送内部邮件。
			String title=FF.GetStringFromSQL(con, "select subject from oa_mywork where id="+workid);	
			String emlbody="回复内容："+content+"<br><br>详情查看：<a href=\"flow_step.jsp?id="+workid+"&toolbar=0&action=step&moreaction=step\" target=\"_blank\">"+title+"</a>";
			// The mail is sent as "sa" with no process guid, and it is addressed to the filer's
			// user name.
			ExtendedFunction.sendInnerMail(request,"sa",dalnerio.User.UserID2ShowName(useridFrom)+"关于"+title+"的申述已得到回复", dalnerio.User.UserID2Name(useridFrom), "", emlbody, "","",false);			
			
			ret.append("<ok>true</ok>");			  
		} catch (Exception ex) {
			ret.setLength(0);
			ret.append("<ok>false</ok>");
			ret.append("<error>" + ex.getMessage() + "</error>");
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret.toString();
	}
}
