/*
 * Records an approver's decision on a pending work-delegation request and tells the people
 * involved. The request row still in state 0 is loaded by numeric id and given the new state, the
 * decision time and the note; for type 2 it also gets the delegate chosen by the approver. On
 * state "1" the requester and the delegate are alerted, their workflow lists are refreshed and the
 * request goes to FE_Delegate.$Delegate. Any other state alerts the requester with the reason.
 * FE_Util.checkWorkState then runs for the work, and the caller gets an ok fragment, or ok false
 * with the exception message.
 */
package dalnerio.flow.engine;

import IM.server.Server;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;

public class FE_DelegateAssess {
	
	public static String DelegateAssess(HttpServletRequest request,
			HttpServletResponse response, String id,String state,String tip,String userid_to) {
		DBF dbf = DBF.getInstance();
		dalnerio.User user=dalnerio.User.getUserFromRequest(request);
		Connection con = null;
		// An empty id becomes -1 so that the parse below still gets a number.
		if (id.equals(""))
			id = "-1";
		StringBuffer ret = new StringBuffer();
		try {
			//只接受数字标识
			id = String.valueOf(Long.parseLong(id.trim()));
			con = dbf.getConnection();
			DataStore_2 dsApply = DataStoreFactory.newDataStore(con,
					"select * from oa_mywork_delegateapply");
			dsApply.setUpdateProperty("oa_mywork_delegateapply", "id",
					"*|~id", "id");
			dsApply
					.retrieve("state=0 and  id="
							+ id);
			// Only rows still in state 0 are retrieved, so a request that was already decided or
			// withdrawn ends here.
			if (dsApply.getRowCount() == 0) {
				throw new Exception("申请可能已经被取消了。");
			}
			dsApply.setValue(0, "state", state);
			dsApply.setValue(0, "assessdate", new java.util.Date());
			dsApply.setValue(0, "assess_tip", tip);
			int userid_from = dsApply.getInt(0, "userid_from");
			int userid_to_=0;
			// A missing or non-numeric delegate id falls back to 0 instead of failing the call.
			try
			{
				userid_to_=new Integer(userid_to);
			}
			catch(Exception ex)
			{
				userid_to_=0;
			}
			int type=dsApply.getInt(0, "type_");
			// Only type 2 stores the caller's delegate, but the alert and refresh below use the
			// caller's value for every type.
			if(type==2)
				dsApply.setValue(0, "userid_to", userid_to_);
			if (!dsApply.update(true))
				throw new Exception(dsApply.getError().getMessage());
			
			int workid=dsApply.getInt(0, "workid");
			if(state.equals("1"))
			{
				//发送至委托申请人
				FE_Util.SendAlarmInfoAndMail(con, user.getId(),user.getName(),
						userid_from,dalnerio.User.UserID2Name(userid_from), null,
						"您的工作委托申请已经被"+user.getName()+"批准。", "",
						"");
				//发送至待办委托人
				if(userid_to_!=user.getId())
				{
					// This alert is skipped when the approver is also the delegate, so nobody
					// alerts themselves.
					FE_Util.SendAlarmInfoAndMail(con, user.getId(),user.getName(),
							userid_to_,dalnerio.User.UserID2Name(userid_to_), null,
							"有工作给您处理。", "",
					"");
				}
				//触发提醒
				// 刷新列表
				Server.SystemFeedbackAction(user.getId(), userid_from, userid_to_,
						IM.client.ChatApplet.ACTION_RefreshWorkFlow);
			}
			else
			{
				
				FE_Util.SendAlarmInfoAndMail(con, user.getId(),user.getName(),
						userid_from,dalnerio.User.UserID2Name(userid_from), dalnerio.User.getMobile(userid_from),
						"您的工作委托申请已经被拒绝","您的工作委托申请已经被"+user.getName()+"拒绝，理由是："+tip, "");
				// 触发提醒
				Server.SystemFeedbackAction(
						userid_from,
						IM.client.ChatApplet.ACTION_RefreshWorkFlow);
			}
			boolean b=false;
			if(state.equals("1"))
			{
				// This runs only after the decision is saved and the alerts are sent, and its
				// result decides whether the automatic delegation check runs.
				b=FE_Delegate.$Delegate(con,dsApply);
				if(b)
				{					
					// The process row is looked up with the same id as the request.
					DataStore_2 ds = DataStoreFactory.newDataStore(con,
							"select  *  from oa_mywork_process   where id=" + id);
					ds.retrieve();
					int flowid = ds.getInt(0, "flowid");
					int processID = new Integer(id);
					int userid_To=ds.getInt(0, "executorid");
					FE_Delegate.AutoDelegateTest(con,flowid,processID,"",userid_To);
				}
			}
			//测试是否完成了处理任务。
			FE_Util.checkWorkState(con,workid,user.getId());
			ret.append("<ok>true</ok>");			  
		} catch (Exception ex) {
			// Clearing the buffer means a failed call never returns a partial success fragment.
			ret.setLength(0);
			ret.append("<ok>false</ok>");
			ret.append("<error>" + ex.getMessage() + "</error>");
		} finally {
			// The connection is released on both success and failure.
			dbf.ReleaseConnection(con);
		}
		return ret.toString();
	}

}
