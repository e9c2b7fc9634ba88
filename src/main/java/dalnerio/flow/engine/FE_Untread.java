/*
 * Rejects a received workflow hand-off and sends it back to its sender. The public three-string
 * entry takes one pass record, finds every pass in the same session, deletes passes already
 * forwarded from next steps whose state is not 0, and resets those steps to 0. It then calls the
 * per-record Untread for each pass on one shared connection with autocommit off, and notifies each
 * sender when a record succeeds. It commits once and rolls back on any exception. When any source
 * node is auto-receive, it afterwards runs the flow script's flowWithdraw function. Replies are
 * tagged strings such as <ok>true</ok> or <ok>false</ok><error>message</error>.
 */
package dalnerio.flow.engine;

import IM.client.ChatApplet;
import IM.server.Server;
import IM.util.ZDataParser;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.DalnerioTask;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.im.FlowScriptEngineOnServer;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.FF;

public class FE_Untread {

	// id 为 oa_mywork_pass 的 id
	public static String Untread(HttpServletRequest request,
			HttpServletResponse response, String id, String why,String handdraw) {

		// ret is overwritten by every inner call, so on success it carries the reply of the last
		// session record processed; the catch replaces it with an error reply.
		String ret = "<ok>true</ok>";
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);

		Connection con = null;
		// An empty id becomes -1 so that the numeric parse below does not fail on an empty string.
		if (id.equals("")) {
			id = "-1";
		}
		
		String ProcessGuidFrom = "";
		try {
			con = dbf.getConnection();
			// Autocommit is off so that the deletes, resets and every inner Untread call form one
			// transaction, committed only after the loop.
			dbf.setAutoCommit(con, false);

			// 仅接受数字 id
			id = String.valueOf(Integer.parseInt(id.trim()));

			// 删除下一步已经产生的传递记录，并将对应步骤的状态重置为 0
			String sql = " select c.id , a.id as processid, c.state, a.executorid from oa_mywork_process a , oa_mywork_pass b , oa_mywork_pass c  where  a.state<>0  and a.guid=b.process_guid_to  and b.sessionid=( select sessionid from oa_mywork_pass where   id="
					+ id
					+ ") and "
					+ "  c.process_guid_from = a.guid   ";
			FF.log(sql);
			DataStore_2 tds = DataStoreFactory.newDataStore(con, sql);
			
			// Each row pairs a pass c leaving a next-step process that is not in state 0 with that
			// process; e.g. if the session's pass leads to process 12 in state 1 and 12 already
			// forwarded pass 40, pass 40 is deleted and process 12 is set back to 0.
			int tn = tds.retrieve();
			if (tn > 0) {
				for (int i = 0; i < tn; i++) {
					int passid = tds.getInt(i, "id");
					FF.SafeExecute(con, "delete from oa_mywork_pass where id="
							+ passid);
					int processid = tds.getInt(i, "processid");
					FF.SafeExecute(
							con,
							"update  oa_mywork_process  set state=0  where id="
									+ processid);
				}
			}

			// 找到同一 session 的所有传递记录，逐条执行退回。
			DataStore_2 hq_ds = DataStoreFactory
					.newDataStore(
							con,
							"select  *  from oa_mywork_pass  where  sessionid=( select sessionid from oa_mywork_pass where   id="
									+ id + ")");
			hq_ds.retrieve();
			// A session with no passes means the given id matched nothing, so the whole operation
			// fails and rolls back.
			if (hq_ds.getRowCount() == 0) {
				throw new Exception("数据库异常，对应的传递记录不存在，无法处理。");
			}
			
			int workid = 0;
			int flowid=0;
			
			boolean hadAutoReceived = false;//有一个步骤是自动签收的话，就需要单独调用一下flowWithdraw这个方法。
			
			for (int hi = 0; hi < hq_ds.getRowCount(); hi++) {
				// id is reused for each pass of the session, so the caller's id only selects which
				// session is rejected.
				id = hq_ds.getString(hi, "id");

				DataStore_2 ds = DataStoreFactory.newDataStore(con,
						"select  *  from oa_mywork_pass   where id=" + id);
				ds.retrieve();
				if (ds.getRowCount() == 0) {
					throw new Exception("在您做退回时，对方可能已经收回。请重新打开本工作查看当前受理情况后再决定做什么。");
				}

				workid = ds.getInt(0, "workid");
				flowid = ds.getInt(0, "flowid");
				int userid_from = ds.getInt(0, "userid_from");
				String passguid = ds.getString(0, "guid");
				
				ds.getString(0, "nodeguid_to");
				String nodeGuidFrom = ds.getString(0, "nodeguid_from");
				
				//查看需要退回的节点的自动签收属性，如果是0表示这是一个手动签收过的工作。
				DataStore_2 nodeConfig = FE_Util.getFlowNodeConfig(con, nodeGuidFrom);
				// Only the first config row is read; a value of 1 marks the source node as
				// auto-receive.
				boolean autoReceive2 = (nodeConfig.getInt(0, "autoreceive2")) == 1;
				if(autoReceive2) {
					hadAutoReceived = true;
				}

				// The inner call catches its own exceptions and reports failure in its return
				// value, so a failed record does not stop the loop; only the notifications below
				// are skipped for it.
				ret = Untread(request, response, id, why, user, con,autoReceive2, handdraw);
				ZDataParser zdp=new ZDataParser(ret);
				if(zdp.get("ok", "false").equals("true")) {
					String subject = FE_Util.getMyWorkSubject(con, workid);
					
					// The reason is HTML-escaped because it is embedded as markup in the mail
					// body.
					String emlbody = "<div style='font-size:16px;'>退回原因："+escapeHtml(why)+"</div>";
					// Auto-receive steps get a plain link to the work; otherwise the body embeds
					// the quick-receive page for this pass and a hidden link for manual receipt.
					if(autoReceive2) {
						emlbody += "<a  target='_blank' href='flow_step.jsp?id="+workid+"&toolbar=0&action=step'>"+subject+"</a>";
					}else {
						emlbody += "<br><iframe frameborder=0 style=' width:90%; height:20px;' src='dw_flow_quick_receive_untread.jsp?auto=1&workid="+workid+"&guid="+passguid+"'></iframe>"+
						"<br><br><br><br><br><br>[<span class=asbutton onclick=\"document.getElementById('moreaction').style.display='';\" >more</span>]<br><br><br>" +
						"<div id=moreaction style='display:none;'>点击：【<a  target='_blank' href='flow_step.jsp?id="+workid+"&toolbar=0&action=step'>"+subject+"</a>】查看工作内容并手工签收后再进行受理</div>";
					}
					
					
					// The alert goes to userid_from, the user who sent this pass, with the subject
					// stating who rejected it.
					FE_Util.SendAlarmInfoAndMail(
							user.getId(),
							user.getName(),
							con,
							userid_from,
							subject+"被"+user.getShowName()+"退回", emlbody
							);
				
					//给对方桌面 feedback，让对方的收件按钮有更新。
					Server.SystemFeedbackAction(userid_from,user.getId(),
							ChatApplet.ACTION_RefreshWorkFlow);
					
					//流程在移动端运行时，给对方发送一个告知信息。
					if(FlowUtil.GetFlowIsRunInMobile(con, flowid)) {
						DalnerioTask.$dd_sendLink(userid_from,  "工作提醒", FF.Get_MMdd_HHmm_FormatedDate(new Date())+ subject+"被"+user.getShowName()+"退回",Server.getDDHomeURL()+"/index.html?userid="+userid_from+"#/taskDetail?workid="+workid+"&flowid="+flowid);
					}
				}

			}
			
			// Commit happens before the script runs, so flowWithdraw sees the rejected states.
			dbf.commit(con);

			// 存在自动签收的步骤时，执行流程脚本中的 flowWithdraw 函数
			if(hadAutoReceived) {
				String workGuid = "";
				FlowScriptEngineOnServer fse = null;
				if (workGuid.equals("")) {
					// workid holds the value from the last session record processed in the loop.
					workGuid = FF.GetStringFromSQL(con,
							"select guid from oa_mywork where id=" + workid);
				}

				// 刷脚本
				TimeMark tm = new TimeMark(true);
				tm.stamp("开始初化脚本引擎");
				int unit = User.getUserFromRequest(request).getUnit();
				int templateID = FlowUtil.getTemplateIDOfFlow(con, flowid);

				// The script is read from script.js under the template folder of the current
				// user's unit and the flow's template.
				String path = LoadFlowFormConfig
						.getTemplatePath(unit, templateID + "", MyFile.FORM);
				String flowformScript = FF
						.ReadFile(path + "/script.js");
				// 传入工单ID

				fse = new FlowScriptEngineOnServer(
						User.getUserFromRequest(request), workid,
						workGuid, flowformScript);
				tm.stamp("　脚本引擎初始化成功，准备执行 flowWithdraw　");
				final Object[] tp = new Object[] { ProcessGuidFrom};
				fse.RunScript("flowWithdraw", tp,300);
			}
			
		} catch (Exception e) {
			// Rollback undoes the database changes of all records; alerts, desktop feedback and
			// mobile links already sent in the loop are not undone.
			dbf.rollback(con);
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			// The connection is released on every path, including failures.
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Replaces the five HTML-special characters with entities and returns an empty string for
	 * null; e.g. "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Rejects a single pass record on a connection supplied by the caller and neither commits nor
	 * rolls back, so the caller owns the transaction; any exception is returned as an
	 * <ok>false</ok> reply instead of being thrown.
	 */
	public static String Untread(HttpServletRequest request,
			HttpServletResponse response, String id, String why, User user,
			Connection con,boolean autoReceive,String handdraw) {
		/*
		 * 1、oa_mywork_pass 的本条记录状态设置为 -2，并记录退回前的状态。
		 * 2、下一步骤对应的 oa_mywork_process 记录同样设置为 -2。
		 * 3、退回的节点是自动签收的节点时，自动收回。
		 */

		if (id.equals("")) {
			id = "-1";
		}
		String ret;
		String ProcessGuidFrom = "";
		try {
			// 仅接受数字 id
			id = String.valueOf(Integer.parseInt(id.trim()));

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from oa_mywork_pass   where id=" + id);
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("在您做退回时，对方可能已经收回。请重新打开本工作查看当前受理情况后再决定做什么。");
			}

			int workid = ds.getInt(0, "workid");
			ds.getInt(0, "flowid");
			ds.getInt(0, "userid_from");
			ProcessGuidFrom = ds.getString(0, "process_guid_from");
			String processGuidTo = ds.getString(0, "process_guid_to").trim();

			// 判断是否已经提交了延期申请或委托申请。
			if (!processGuidTo.equals("")) {
				// A pending deferral or delegation request on the next step blocks the rejection
				// until it is withdrawn.
				if (FE_PassToNext.processDefered(con, processGuidTo)) {
					throw new Exception(FE_Util.getWorkSubject(con, workid)
							+ " \n已经提交了延期申请，不允许退回，除非先撤销延期申请。");
				}
				if (FE_PassToNext.processdsDelegateApplied(con, processGuidTo)) {
					throw new Exception(FE_Util.getWorkSubject(con, workid)
							+ " \n已经提交了委托申请，不允许退回，除非先撤销委托申请。");
				}
			}

			ds.getString(0, "nodeguid_to");

			// update() below writes back through this binding to oa_mywork_pass keyed on id.
			ds.setUpdateProperty("oa_mywork_pass", "id", "*", "id");

			int oldState = ds.getInt(0, "state");
			// The prior state is kept in statebeforeuntread; -2 is the rejected state that
			// FE_UntreadReverse requires before it restores a pass.
			ds.setValue(0, "statebeforeuntread", oldState);
			ds.setValue(0, "state", -2.0);
			ds.setValue(0, "untreadreason", why);
			ds.setValue(0, "handdraw", handdraw);
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}

			if (!processGuidTo.equals("")) {
				DataStore_2 dsProcess = DataStoreFactory
						.newDataStore(
								con,
								"select  id,  executorid , state , nodeguid from oa_mywork_process where guid='"
										+ processGuidTo + "'");
				dsProcess.retrieve();
				// Exactly one process row must match the guid; any other count aborts this record.
				if (dsProcess.getRowCount() != 1) {
					throw new Exception("无法取得下一步骤的记录信息");
				}
				int state = dsProcess.getInt(0, "state");
				// State 1 means the next step has already been accepted, and such a step cannot be
				// rejected.
				if (state == 1) {
					throw new Exception("本提交已经被受理，不允许退回");
				}

				dsProcess.getInt(0, "id");
				dsProcess.setUpdateProperty("oa_mywork_process", "id", "*",
						"id");
				dsProcess.setValue(0, "statebeforeuntread", state);
				dsProcess.setValue(0, "state", -2.0);
				if (!dsProcess.update(true)) {
					throw new Exception(dsProcess.getError().getMessage());
				}
			}

			// 退回的节点是自动签收的节点时，自动收回已经转出的工作
			if (autoReceive) {
				// For auto-receive nodes, the forwarded work is also withdrawn on the same
				// connection, under the label "退回".
				FE_Withdraw.Withdraw(request, response, id, why, handdraw,"退回",con,true);// Withdraw是收回。
			}
			// Runs after the pass and process rows are updated, so the work-state check sees the
			// -2 states.
			FE_Util.checkWorkState(con, workid, user.getId());
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		return ret;
	}

}
