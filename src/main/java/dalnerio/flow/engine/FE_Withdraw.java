/*
 * Undoes a workflow hand-off, either as a recall ("收回") or a return ("退回"), starting from one pass
 * record id. Withdraw loads that pass, or every pass in its session, and refuses a recall if a
 * recipient has already signed. For each pass it logs a withdraw row with an HTML summary, deletes
 * the pass, and may delete the next process if its entry conditions no longer hold. It then resets
 * the sending process and the work. Only when no connection is passed in does it own the
 * transaction: it commits, runs the form's script hooks and releases the connection.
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
import jun.db.util.TimeMark;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.im.FlowScriptEngineOnServer;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class FE_Withdraw {
	/**
	 * Null becomes an empty string, and the five HTML-special characters become entities, so "a<b"
	 * turns into "a&lt;b"; it is used on type_ and why before they go into the summary HTML.
	 */
	private static String escapeHtml( String s ){
		if( s == null ){
			return "";
		}
		StringBuilder sb = new StringBuilder( s.length() + 16 );
		for( int i = 0; i < s.length(); i++ ){
			char c = s.charAt( i );
			switch( c ){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

	public static String Withdraw(HttpServletRequest request, HttpServletResponse response , String id,
			String why, String handdraw, String type_, Connection con, boolean onlyThisPass) {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		// This stays false when the caller supplies a connection, so the caller keeps control of
		// commit, rollback and release.
		boolean transactionAlone = false; // 是否独立事务
		// An empty id is turned into "-1" so that Long.parseLong sees a number; a non-numeric id
		// throws before any connection is opened, and the catch reports it as an error.
		if( id.equals("") ){
			id = "-1";
		}
		String ProcessGuidFrom = ""; // 本处理过程是由谁送来的？以便返回。
		String processNodeGuidFrom = ""; // 本处理过程是由哪个过程送来的？
		try {
			// 传递记录 id 必须是数字，避免拼接进 SQL 时被注入
			id = String.valueOf( Long.parseLong( id.trim() ) );
			if( con == null ){
				transactionAlone = true;
				con = dbf.getConnection();
			}
			if( transactionAlone ){
				if( con.getAutoCommit()){
					dbf.setAutoCommit( con, false);
				}
			}
			
			// 取得待退回记录
			DataStore_2 hq_ds = DataStoreFactory.newDataStore(con, 
					"select  *  from oa_mywork_pass  where  sessionid=( select sessionid from oa_mywork_pass where   id="
					+ id + ")");
			
			// With onlyThisPass only the given pass is kept; otherwise every pass sharing its
			// sessionid is handled together.
			hq_ds.retrieve( (onlyThisPass?(" id=" + id ):""));
			if( hq_ds.getRowCount() == 0 ){
				throw new Exception("数据库异常，对应的传递记录不存在，无法处理。");
			}
			
			// workid and flowid are read from the first row only and then used for every row.
			int workid = hq_ds.getInt( 0, "workid");
			int flowid = hq_ds.getInt( 0, "flowid");
			int templateID = FlowUtil.getTemplateIDOfFlow(con, flowid);
			// The work's state is read before anything changes, so after commit the code can tell
			// whether the work had been archived (state 1).
			int oldWorkState = FF.GetIntFromSQL(con, "select state from oa_mywork where id=" + workid );
			// 判断是否已经被签收
			String ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, flowid);
			for( int hi=0; hi<hq_ds.getRowCount(); hi++ ){
				if( type_.equals("收回")){
					// Passes to the flow's end node are exempt. The message quotes the total
					// number of recipients, not the number that signed.
					if( hq_ds.getInt( hi, "state") == 1 && ! hq_ds.getString( hi, "nodeguid_to").equals( ThisFlowEndNodeGuid )){
						throw new Exception("递交给了" + hq_ds.getRowCount() + "个人，其中" 
								+ User.UserID2FullName( hq_ds.getInt(hi,"userid_to")) 
								+ "已经签收，您无法进行收回。");
					}
				}
			}
			
			String subject_ = "工作退回：" + FF.GetStringFromSQL(con, "select subject from oa_mywork where id=" + workid  );
			
			// 抽取一个传递记录
			for( int hi=0; hi<hq_ds.getRowCount(); hi++ ){			
				// id is reassigned to the current row, so later SQL in the loop targets this pass.
				id = hq_ds.getString( hi, "id");
				
				// 取得对于此 id 的后续的传递记录
				DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from oa_mywork_pass "
						+ "  where ( nodeguid_to='" + ThisFlowEndNodeGuid + "' or  state=0 or state=-2)"
						+ " and id=" + id);
				ds.retrieve();
				// An empty result means the pass was signed or handled meanwhile, so the user's
				// client is told to refresh before the error is thrown.
				if( ds.getRowCount() == 0 ){
					Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);
					if( type_.equals("收回")){
						throw new Exception("有可能已经被签收了，所以您无法再做此操作。"
								+ "请重新打开本工作以确定您该做什么。");
					}else if(type_.equals("退回")){
						throw new Exception("有可能已经被取消退回了，所以您无法再做此操作。"
								+ "请重新打开本工作以确定您该做什么。");
					}
				}
				// These are overwritten on each pass, so after the loop they hold the last pass's
				// source process and node.
				ProcessGuidFrom = ds.getString( 0, "process_guid_from");
				processNodeGuidFrom = ds.getString( 0, "nodeguid_from");
				
				
					String process_guid_To = ds.getString( 0, "process_guid_to").trim();
					
					//退回原因
					DataStore_2 dsWithdraw = DataStoreFactory.newDataStore(con, "select * from oa_mywork_withdraw");
					dsWithdraw.setUpdateProperty( "oa_mywork_withdraw", "id", "*|~id", "id");
					// The withdraw row is only built here; it is written by update(true) in either
					// branch below.
					dsWithdraw.insertRow( 0 );
					
					dsWithdraw.setValue( 0, "withdrawdate", new java.util.Date() );
					dsWithdraw.setValue( 0, "workid", workid );
					dsWithdraw.setValue( 0, "flowid", flowid );
					dsWithdraw.setValue( 0, "reason", why );
					dsWithdraw.setValue( 0, "userid", ds.getInt(0, "userid_from") );
					dsWithdraw.setValue( 0, "executorid", user.getId() );
					dsWithdraw.setValue( 0, "type_", type_);
					
					int userid_from = ds.getInt(0, "userid_from");
					int userid_to = ds.getInt(0, "userid_to");
					
					StringBuffer withdrawSummary = new StringBuffer( 1024 );
					withdrawSummary.append( User.UserID2FullName( userid_from ) );
					withdrawSummary.append("在" + FlowUtil.GUID2NodeName(con, processNodeGuidFrom) + "的处理过程中，于");
					withdrawSummary.append( ds.getString(0, "commitdate") );
					withdrawSummary.append("递交给" + User.UserID2FullName( userid_to )+"。<br>");
					withdrawSummary.append("此递交在" + dsWithdraw.getString( 0, "withdrawdate" ) + "被" + escapeHtml( type_ ) );
					// A blank reason leaves out the reason line. For example, why "a<b" adds
					// "原因是：<font color=red>a&lt;b</font>".
					if( why.trim().length() >0 ){
						withdrawSummary.append("<br>原因是：<font color=red>" + escapeHtml( why ) + "</font>");
					}
					dsWithdraw.setValue( 0, "summary", withdrawSummary.toString());
					
					dsWithdraw.setValue( 0, "handdraw", handdraw );
					
					
					// 先判断是否已经被签收
					if( ! process_guid_To.equals("")){
						DataStore_2 dsProcess = DataStoreFactory.newDataStore(con, 
								"select  id,  executorid , state , nodeguid from oa_mywork_process where guid='" + process_guid_To +"'" );
						dsProcess.retrieve();
						if( dsProcess.getRowCount() != 1 ){
							throw new Exception("无法取得下一步骤的记录信息");
						}

						int state = dsProcess.getInt(0, "state");
						// State 1 means the next step has accepted the work, so the whole
						// withdrawal is aborted and later rolled back if the transaction is owned.
						if( state == 1){
							throw new Exception("本提交已经被受理，不允许收回");
						}
						
						int processID = dsProcess.getInt(0, "id");
						
						//删除下一步
						FF.SafeExecute(con, "delete from oa_mywork_pass where id=" + id );
						dsWithdraw.update( true );
						
						// 是否满足在前往的节点的条件？
							int executorid = dsProcess.getInt(0, "executorid");
							String nodeguid_to = dsProcess.getString(0, "nodeguid");
							
							StringBuffer reason = new StringBuffer(1024);
							boolean b = false;
							b = FlowUtil.ConditionPass(con, workid, flowid, executorid, nodeguid_to, reason);
							
							if( ! b /* 不满足条件。删除下一步骤，退回给当前节点负责人。 */ ){
								
								//清空指向该下一步骤的 process_guid_to ，用来标识是否已经传递给下一步。这样就可以再一次递交给
								FF.SafeExecute(con, "update  oa_mywork_pass set process_guid_to=''  where process_guid_to='"
										+ process_guid_To + "'   " );
								
								FF.SafeExecute(con, "delete from oa_mywork_process where id=" + processID );
								
								FF.SafeExecute(con, "delete from oa_mywork_defer"
											+ "  where process_guid='" + process_guid_To  + "'");
							}						
						
					}else{
						// 没有下一步，仅仅删除本退回信息，然后，可以继续处理，直至面临同样的问题为止。
						// 删除Pass ，重新把上一个处理过程的状态重新目标，以便于用户再次进行本处理过程。
						FF.SafeExecute(con, "delete from oa_mywork_pass where id=" + id );
						dsWithdraw.update( true );
					}
					

				// Both the sender and the recipient get a refresh notice for every pass handled.
				Server.SystemFeedbackAction(userid_from, userid_to, ChatApplet.ACTION_RefreshWorkFlow);
			}
			
			
			
			// 查询来源处理过程的后续传递记录（结果不影响下面的处理）
			DataStore_2 ds = DataStoreFactory.newDataStore( con, "select id from  oa_mywork_pass where  process_guid_from ='" + ProcessGuidFrom + "'" );
			ds.retrieve( "  exists ( select id from oa_mywork_process where guid=process_guid_to ) or    (  "
					+ DBFunction.dbf_isnull( con )
					+ "( process_guid_to,'-null-')=''  or "
					+ DBFunction.dbf_isnull( con )
					+ "( process_guid_to,'-null-')='-null-' ) "
					);
			ds.getRowCount();
			// 重置来源处理过程的状态
			FF.SafeExecute( con , 
					"update oa_mywork_process set state=0, processdate=null ,ontime=0 , realdays=null  "
					+ " where guid='" + ProcessGuidFrom + "'" );
			// 清理前去掉的历史自动填写数据；
			FE_Util.clearHistoryAutoFillDate( con , workid, flowid, processNodeGuidFrom);

			// The work returns to state 0 whatever its previous state was, including archived.
			FF.SafeExecute( con, 
					"update oa_mywork set state=0 " 
					+ " where state<>0 and  id=" + workid  );
			//设置工作提醒状态
			FE_Util.checkWorkState( con, workid, user.getId() );

			int delay = 5000;
			// Scripts run after the commit, so an exception from them still returns
			// "<ok>false</ok>" even though the withdrawal stays committed.
			if( transactionAlone ){
				dbf.commit( con );
				
				String workGuid = FF.GetStringFromSQL(con, "select guid from oa_mywork where id=" + workid );
				
				TimeMark tm = new TimeMark( true );
				tm.stamp("开始初化脚本引擎");
				int unit = User.getUserFromRequest(request).getUnit();
				// The script path depends on the requesting user's unit and the flow's template
				// id; the file read is script.js in that directory.
				String path =  LoadFlowFormConfig.getTemplatePath( unit, (templateID+""), MyFile.FORM);
				String flowformScript = FF.ReadFile( (path + "/script.js") );
				FlowScriptEngineOnServer fse = new FlowScriptEngineOnServer(User.getUserFromRequest(request), workid, 
						workGuid, flowformScript );
				tm.stamp("　脚本引擎初始化成功，准备执行 flowWithdraw　");
				Object[] tp ={ ProcessGuidFrom };
				// flowWithdraw is given the guid of the source process that was reset.
				fse.RunScript("flowWithdraw", tp, 300 );
				// 工作去掉归档状态，所以，执行其他扩展功能。
				if( oldWorkState == 1 ){
					Object[] p = new Object[0];
					fse.RunScript("afterUnOverWork", p, 300 );
					// 系统统一功能
						String tableName = FlowUtil.getMasterTableofFlow(con, flowid );
						FlowEngine.dalnerio_system_work_or_bill_state_change( request, tableName, workGuid, "unover");
				}				
			}
			
			return "<ok>true</ok>";
		}catch( Exception e ){
			if( transactionAlone ){
				dbf.rollback( con );
			}
			// Errors are returned as markup, not thrown, so callers must check the ok value.
			return "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			if( transactionAlone ){
				// Only a connection opened here is released; a supplied one is left open.
				dbf.ReleaseConnection( con );
			}
		}
	}
}
