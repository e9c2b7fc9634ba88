/*
 * Moves one pending workflow process record forward to the chosen next steps and users, then runs
 * the flow's server-side scripts. The main twelve-argument PassToSomeNext first checks the record:
 * countersign receipt, deferral, delegation, distribution and conflicts at the target step. Any
 * failed check throws before anything is written, so the catch rolls back and returns an error
 * string. It then closes the current record, retires the passes that led to it, and inserts one
 * oa_mywork_pass row per target user. It auto-receives some of those rows, tests whether the work
 * is over, commits, and finally runs the afterSubmitWork, edge afterSubmit and work-over scripts.
 * The shorter overloads and BlinkPassToSomeNext only fill in defaults or work out the target
 * before calling it, and the trace helpers walk pass-to-process links backwards.
 */
package dalnerio.flow.engine;

import IM.client.ChatApplet;
import IM.server.Server;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.ColumnProperty;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;
import jun.db.util.TimeMark;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.RBAC.RBAC_cache;
import dalnerio.User;
import dalnerio.DalnerioTask;
import dalnerio.flow.applet.Tools;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.im.FlowScriptEngineOnServer;
import dalnerio.flow.engine.im.IMFlow;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.flow.jsprpc.PassWhomException;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class FE_PassToNext {
	public HttpServletResponse response;

	/**
	 * @return <ok>false</ok><error>err msg</error> 或
	 *         <ok>true</ok><tip>tip msg</tip>
	 */
	public static String PassToSomeNext(HttpServletRequest request,
			HttpServletResponse response, String where, String toNodeGuidList,
			boolean msgAndSMS, String comment) {
		// Entry point for a logged-in request: takes the user from the request and borrows a
		// pooled connection for the whole pass.
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		String ret = "";
		try {
			con = dbf.getConnection();
			// The current group id is read with the same connection, before the pass starts its
			// own transaction handling.
			ret = PassToSomeNext(request, con, user.getId(),
					user.getCurrentGroupId(con), where, toNodeGuidList, user.getUnit(),
					msgAndSMS, comment);
		} catch (Exception e) {
			// The inner overload turns its own failures into an error string, so this catch mainly
			// sees failures in getting the connection or the user.
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			// Runs on success and failure alike, so the borrowed connection goes back to the pool
			// either way.
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * @param request
	 * @param con
	 * @param userid
	 * @param where
	 * @param toNodeGuidList
	 * @param unit
	 * @param msgAndSMS
	 * @param comment
	 * @return <ok>false</ok><error>err msg</error> 或
	 *         <ok>true</ok><tip>tip msg</tip>
	 */
	public static String PassToSomeNext(HttpServletRequest request,
			Connection con, int userid, int currentGroupId, String where,
			String toNodeGuidList, int unit, boolean msgAndSMS, String comment) {
		// Defaults forceReceive to false.
		return PassToSomeNext(request, con, userid,currentGroupId, where, toNodeGuidList,
				unit, msgAndSMS, comment, false);
	}

	/**
	 * @param request
	 * @param con
	 * @param userid
	 * @param where
	 * @param toNodeGuidList
	 * @param unit
	 * @param msgAndSMS
	 * @param comment
	 * @return <ok>false</ok><error>err msg</error> 或
	 *         <ok>true</ok><tip>tip msg</tip>
	 */
	public static String PassToSomeNext(HttpServletRequest request,
			Connection con, int userid, int currentGroupId, String where,
			String toNodeGuidList, int unit, boolean msgAndSMS, String comment,
			boolean forceReceive) {
		// Defaults needCheckMultiProcessOne to true and handdraw to empty. Top-level passes
		// therefore start a fresh session per target step, set system_auto_submit to 0, and may
		// trigger the multi-process auto-pass at the end.
		return PassToSomeNext(request, con, userid,currentGroupId, where, toNodeGuidList,
				unit, msgAndSMS, comment, forceReceive, true,"");
	}

	/**
	 * @param request
	 * @param con
	 * @param userid
	 * @param where
	 * @param toNodeGuidList
	 * @param unit
	 * @param allowMsgAndSMS
	 *            设为false则不发信件和短信息。
	 * @param comment
	 *            为空时保留原有意见，原有意见也为空时填写“同意”。
	 * @param forceReceive
	 *            为true时，递交后强制自动签收。
	 * @return <ok>false</ok><error>err msg</error> 或
	 *         <ok>true</ok><tip>tip msg</tip>
	 */
	public static String PassToSomeNext(HttpServletRequest request,
			Connection con, int userid, int currentGroupId, String where,
			String toNodeGuidList, int unit, boolean allowMsgAndSMS,
			String comment, boolean forceReceive,
			boolean needCheckMultiProcessOne,String handdraw) {
		DBF dbf = DBF.getInstance();
		// Maps each target node guid to a HashMap holding "userlist" (an ArrayList of Integer user
		// ids, where -1 means the work owner) and "needdays" (a string, possibly "mobile").
		HashMap nextguidmap = Tools.BuildNodeUserListMap(toNodeGuidList);

		TimeMark tm = new TimeMark(true);
		System_BaseInfo gInfo = System_BaseInfo.getInstance(request);
		boolean forceAutoReceive = false;
		// A global setting forceautoreceive=1 overrides the forceReceive argument for every pass.
		forceAutoReceive = FF.getIntFromMap(gInfo.GlobalConfig,"forceautoreceive",0)==1;
		if(forceAutoReceive) forceReceive=true;

		try {
			tm.stamp(" 递交工作开始：　" + where);
			
			// On Sybase no transaction is opened, and the commit and rollback further down are
			// also skipped, so each statement there stands on its own.
			if (!DBFunction.isSybase(con)) {
				tm.stamp("开启数据库事务　autoCommit=false");
				dbf.setAutoCommit(con, false);
			}

			// 如果是sqlserver或sybase,设置事务隔离级别为读未提交。
			// 不是非常安全的隔离级别，可能会出现：
			//	脏读（ dirty read）
			//	不可重复读（ nonrepeatable read）
			//	幻像读（ phantom read）
			if (DBFunction.isSqlServer(con) ||DBFunction.isSybase(con)) {
				tm.stamp("设置事务隔离级别为：TRANSACTION_READ_UNCOMMITTED" );
				con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}
			
			String WITH_READPAST="";
			if(DBFunction.isSqlServer(con)) {
				WITH_READPAST =" WITH(READPAST) ";
			}
			// The where text is appended as given; callers pass forms such as "id=123". Only row 0
			// of the result is used.
			DataStore_2 ds = DataStoreFactory
			.newDataStore(
							con,
							"select  *  from oa_mywork_process   where "+ where);
			
			ds.retrieve();
			// A missing record becomes an exception, which reaches the catch and returns an error
			// string.
			if (ds.getRowCount() == 0) {
				throw new Exception("已经被删除了");
			}

			int workid = ds.getInt(0, "workid");
			int flowid = ds.getInt(0, "flowid");
			int templateID = FlowUtil.getTemplateIDOfFlow(con, flowid);
			String thisNodeGuid = ds.getString(0,
					"nodeguid");
			int state = ds.getInt(0, "state");
			int processid = ds.getInt(0, "id");
			// The owner id replaces every -1 entry in a user list.
			int ownerid = FE_Util.getWorkOwner(con, workid);

			if (state == -1)
				throw new Exception(FE_Util.getWorkSubject(con, workid)
						+ " 已经中止，请取消中止操作后再提交。");

			// Only flow -99 may be passed with an empty target list; the node map is then empty
			// and every per-node loop below does nothing.
			if (flowid != -99) {
				if (toNodeGuidList.trim().equals(""))
					throw new Exception("请确定需要递交给谁。");
			}

			// ***************************************************
			// 会签人签收情况的验证
			// ***************************************************

			String processGuid = ds.getString(0, "guid");
			// Countersign check. It finds the session of the pass that created this record and
			// lists every recipient in that session whose pass is not yet received (state<>1). For
			// example, three unreceived recipients A, B and C give a message naming "A，B，C" and
			// the pass is refused.
			DataStore_2 hq_ds = DataStoreFactory.newDataStore(con, 
					"select   distinct  userid_to   from oa_mywork_pass  where workid=" + workid
					+ " and  state<>1 and sessionid=( select sessionid from oa_mywork_pass where  workid="+workid
					+ "  and   process_guid_to='"+ processGuid+"' )");

			int hqCount = hq_ds.retrieve();
			if (hqCount > 0) {
				StringBuffer sb = new StringBuffer("请提醒");
				for (int hi = 0; hi < hqCount; hi++) {
					int userid_to = hq_ds.getInt(hi,"userid_to");
					sb.append(User.UserID2FullName(userid_to));
					if (hi < (hqCount - 1))
						sb.append("，");
				}
				sb.append("尽快签收，只有所有会签人都签收后，才允许继续受理。");
				throw new Exception(sb.toString());
			}
			

			tm.stamp("会签的检测完成");

			// *************************************************************
			// 增加对延期申请的验证。
			// *************************************************************
			if (processDefered(con, processGuid)) {
				throw new Exception(FE_Util.getWorkSubject(con, workid)
						+ " 已经提交了延期申请，不允许快速提交，除非先撤销延期申请。");
			}

			// *************************************************************
			// 增加对委托申请的验证。
			// *************************************************************
			if (processdsDelegateApplied(con, processGuid)) {
				throw new Exception(FE_Util.getWorkSubject(con, workid)
						+ " 已经提交了委托申请，不允许快速提交，除非先撤销委托申请。");
			}

			// *************************************************************
			// 增加对分发批阅的验证。
			// *************************************************************
			if(!mustFFPYCheckPass(con, processGuid,ds.getString(0, "nodeguid"))) {
				throw new Exception(FE_Util.getWorkSubject(con, workid)
						+ "请先分发批阅(至少分发给一个人批阅)。");
			}
			
				

			tm.stamp("延期申请及委托申请的检测完成　");

			// The end node guid is used both to forbid mixed targets and to route end-node passes
			// to the owner.
			String ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, flowid);

			String nodeguid_to;
			// 验证：递交到结束步骤不能与其它分支一起递交
			for (Iterator it = nextguidmap.keySet().iterator(); it.hasNext();) {
				nodeguid_to = (String) it.next();
				if (nodeguid_to.equals(ThisFlowEndNodeGuid)
						&& nextguidmap.size() > 1) {
					throw new Exception("不允许在提交给他人的同时又结束工作。");
				}
			}

			// 检查 是否别人已经递交给其他人，但那条受理记录还未创建
			// 检查 是否其他人正在该步骤中受理
			for (Iterator it = nextguidmap.keySet().iterator(); it.hasNext();) {
				String nodeguid_to2 = (String) it.next();
				ArrayList al = (ArrayList) ((HashMap) nextguidmap
						.get(nodeguid_to2)).get("userlist");
				// 允许多人处理或发散提交的步骤，不做递交冲突检测。
				if ( FE_Util.isCanMultiProcess(con,nodeguid_to2) 
						|| FE_Util.isCanMultiSession(con,nodeguid_to2)) {
					continue;
				}
				if (!thisNodeGuid.equals(nodeguid_to2)) {
					int userid_to;
					userid_to = ((Integer) al.get(0)).intValue();
					if (userid_to == -1)
						userid_to = ownerid;
					passCheck_SomeOnePassOtherOneToDoAndProcessRecordNotCreaatedYet(
							con, workid, userid, nodeguid_to2, userid_to);
					passCheck_SomeOnePassOtherOneToDoAndInProcessing(con,
							workid, userid, nodeguid_to2, userid_to);
					tm.stamp("下一步是否已经在受理的检测完成");
				}
			}
			tm.stamp("递交检测完成，准备递交");

			String subject = FE_Util.getMyWorkSubject(con, workid);

			// Lets ds write back to oa_mywork_process, keyed by id.
			ds.setUpdateProperty("oa_mywork_process",
					"id", "*",
					"id");

			// State 1 marks the current record as processed.
			ds.setValue(0, "state", 1.0);
			// Comment rules: with an empty argument and empty stored content, the comment becomes
			// "同意". With an empty argument and existing content, the content is kept. A non-empty
			// argument always overwrites it.
			if (ds.getString(0, "content").equals("")
					&& comment.equals("")) {
				comment = "同意";
			}
			if (!comment.equals("")) {
				ds.setValue(0, "content", comment);
			}
			
			ds.setValue(0, "handdraw", handdraw);
			ds.getString(0, "content");
			ds.setValue(0, "group_id", currentGroupId);

			// A failed write throws, so the whole pass is rolled back on databases other than
			// Sybase.
			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());

			// Every new pass row records the record's executor as userid_from, not the userid
			// argument.
			int userIdFrom = ds.getInt(0, "executorid");
			String processguid_from = ds.getString(0, "guid");
			String nodeguid_from = ds.getString(0,"nodeguid");

			// ************************************************************************
			// 递交到本处理记录的递交记录，标记为已移除。
			// ************************************************************************
			DataStore_2 dsRelayPass = DataStoreFactory.newDataStore(con,
					"select  id ,removed  from oa_mywork_pass ");
			dsRelayPass.setUpdateProperty("oa_mywork_pass","id", "*", "id");
			dsRelayPass.retrieve("workid=" + workid
							+ " and process_guid_to='"+ processguid_from + "'");
			
			for (int i = 0; i < dsRelayPass.getRowCount(); i++) {
				dsRelayPass.setValue(i, "removed", 1.0);
			}
			dsRelayPass.update(true);
			
			// dsPass is never retrieved; it only buffers the inserted rows. The dsPass.find call
			// after the commit searches that same buffer.
			DataStore_2 dsPass = DataStoreFactory.newDataStore(con,"select * from oa_mywork_pass ");
			dsPass.setUpdateProperty("oa_mywork_pass","id", "*", "id");

			String sessionid = "";
			Iterator it = nextguidmap.keySet().iterator();
			// Maps a pass id to the user who must receive it. It is processed only after
			// dsPass.update, so the pass rows exist before ReceivePass runs.
			HashMap autoReceiveMap = new HashMap();

			StringBuffer tipInfo = new StringBuffer(1024);
			int workOwner = FE_Util.getWorkOwner(con, workid);
			
			while (it.hasNext()) {
				nodeguid_to = (String) it.next();
				boolean canMultiSession = FE_Util.isCanMultiSession(con,nodeguid_to);
				tm.stamp("准备提交到步骤：" + nodeguid_to + "  是否允许发散提交："+ canMultiSession);
				
				DataStore_2 nodeConfig = FE_Util.getFlowNodeConfig(con, nodeguid_to);
				// Per-target-node flags choose which notifications the recipients get: inner mail,
				// outside mail and short message.
				boolean sendInnerMail = nodeConfig.getInt(0, "sendsmsneeded") == 1;
				boolean sendOutMail = nodeConfig.getInt(0,"sendoutmail") == 1;
				boolean sendSMS = nodeConfig.getInt(0, "sendsms") == 1;
				StringBuffer presendedWork = new StringBuffer(1024);

				ArrayList al = (ArrayList) ((HashMap) nextguidmap.get(nodeguid_to)).get("userlist");
				int needdays = FF.String2Int(((String) ((HashMap) nextguidmap.get(nodeguid_to)).get("needdays")));
				
				// 移动接交，按照权限设置中的自动回填配置给主表赋值

				if(((String) ((HashMap) nextguidmap.get(nodeguid_to)).get("needdays")).equals("mobile")){
						needdays=10; //标记为移动接交
						String tableName = FlowUtil.getMasterTableofFlow(con, flowid);
						DataStore_2 tds = DataStoreFactory.newDataStore(con, "select * from "+ tableName);
						tds.setUpdateProperty(tableName,
								"id", "*", "id");
						tds.retrieve(" id='"+
								FF.GetStringFromSQL(con, "select guid from oa_mywork where id= "+workid)+"'");
						
						String rightAction=thisNodeGuid;
						RBAC_cache rbac= RBAC_cache.getInstance(con, unit);
						int cn=tds.getColumnCount();
						for(int col=0;col<cn; col++){
							ColumnProperty CP= tds.getColumnProperty(col);
							String colName= CP.getName();
							// The key columns id and gguid are never auto-filled.
							if (colName.equalsIgnoreCase("id") || 
								colName.equalsIgnoreCase("gguid")	) continue;
								
							// The resource name ties template, flow, table, column and current
							// node to a role config holding the fill setting.
							String resName=RBAC_cache.buildTemplateResourceName(templateID, 0, 
									flowid, RBAC_cache.RESOURCE_TYPE_COLUMN_FORMULA, tableName, colName, rightAction);
							int resID=rbac.rbacResourceName2Id(con, resName);
							String formula= rbac.getRoleResourceConfig(0, resID);
							if(!formula.trim().equals("")) {
								// Settings starting with "=" are formulas, which are only logged
								// here. Any other text is a variable name, and a null result from
								// realAutoValue leaves the column unchanged.
								if(formula.startsWith("=")) {
									Object parsedValue = null;
									FF.log("移动接交自动回填，不支持公式");
								} else {
									//普通文本	
									String value =realAutoValue(con,formula, workid, userid,comment);
									if(value!=null) tds.setValue(0, col, value);
								}
							}
						}
						tds.update(true);
				}

				// 递交到结束步骤且没有指定人员时，交给工作的所有者。
				if (nodeguid_to.equals(ThisFlowEndNodeGuid) && al.size() == 0){
					al.add(new Integer(workOwner));
				}

				// Top-level passes start a new session per target node. The recursive auto-pass
				// (false) reuses the most recent session at that node so its rows join the first
				// user's session; when no earlier session id is found it falls back to a new guid.
				if(needCheckMultiProcessOne){
					sessionid = DataStoreFactory.newGUID();
				}else{
					// 沿用该步骤最近一次递交的会话
					DataStore_2 tds = DataStoreFactory
							.newDataStore(
											con,
											"select sessionid from oa_mywork_pass where workid="
													+ workid + " and nodeguid_to='"
													+ nodeguid_to
													+ "' order by commitdate desc");
					tds.retrieve();
	
					sessionid = tds.getString(0, "sessionid");
					if (sessionid.equals("")) {
						sessionid = DataStoreFactory.newGUID();
					}
				}

				// One pass row is inserted per listed user, with -1 replaced by the owner.
				for (int k = 0; k < al.size(); k++) {
					int row = dsPass.insertRow(9999);
					int userid_to = ((Integer) al.get(k)).intValue();
					if (userid_to == -1)
						userid_to = ownerid;
					tm.stamp("将递交给 userid_to=：" + userid_to + "  user_name_to="+ User.UserID2FullName(userid_to));
					int passID = Sequence
							.NextSequence(con,
											"oa_mywork_pass.id");
					tm.stamp("获得一个oa_mywork_pass.id=" + passID);
					dsPass.setValue(row, "id", passID);
					dsPass.setValue(row, "guid", DataStoreFactory.newGUID());
					
					dsPass.setValue(row, "workid", workid);
					dsPass.setValue(row, "nodeguid_from", nodeguid_from);
					dsPass.setValue(row, "nodeguid_to", nodeguid_to);
					
					// At multi-session steps each recipient gets its own session, so the
					// countersign check treats them separately. Otherwise every recipient at this
					// node shares one session.
					String _sessionid = canMultiSession? DataStoreFactory.newGUID():sessionid;
					dsPass.setValue(row, "sessionid", _sessionid);
					
					dsPass.setValue(row, "userid_from", userIdFrom);
					dsPass.setValue(row, "userid_to", userid_to);
					dsPass.setValue(row, "owner_id",userid_to);
					dsPass.setValue(row, "userid_to_origin",userid_to);
					dsPass.setValue(row, "commitdate", new Date());
					dsPass.setValue(row, "flowid", flowid);
					dsPass.setValue(row, "needdays", needdays);
					dsPass.setValue(row, "state", 0.0);

					dsPass.setValue(row, "process_guid_from", processguid_from);
					// An empty process_guid_to means "not received yet"; the not-created-yet
					// conflict check relies on this.
					dsPass.setValue(row,"process_guid_to", "");

					// Rows made by the recursive auto-pass carry system_auto_submit=1.
					dsPass.setValue(row,"system_auto_submit",needCheckMultiProcessOne ? 0:1);
					
					// End-node passes skip delegation and notifications and are received by the
					// work owner.
					if (nodeguid_to.equals(ThisFlowEndNodeGuid)) {
						// 递交到结束步骤
						autoReceiveMap.put(new Integer(passID), new Integer(workOwner));
					} else {
						// 检查事前委托，返回实际的接交人
						int userid_last = FE_Delegate.AutoPassDelegateTest(con,
								flowid, dsPass, row, nodeguid_to,userid_to);
						
						if( userid_last != userid_to ) {
							FE_Util.SendAlarmInfoAndMail(
									userid_to, User.UserID2Name(userid_to),
									con, userid, 
									subject+"现在由"+User.UserID2ShowName(userid_last)+"处理",
									"由于"+User.UserID2ShowName(userid_to)+"做了事前委托，"+subject+"这项工作现在由<b>"+User.UserID2ShowName(userid_last)+"</b>处理",
									"");
						}
						
						// BlinkPassToSomeNext passes false here, so batch passes send no mail,
						// message or refresh.
						if (allowMsgAndSMS) {
							if (sendInnerMail||sendOutMail||sendSMS) {

								 // 新产生的工作需要发送邮件或短信息给被递交人。 
		                        String billtype = FlowUtil.getBillTypeOfOneWork(con,workid,flowid); 
		                        String emlbody= "<br><br>点击：<a  target='_blank' href='flow_step.jsp?billtype="+billtype+"&id="+workid+"&toolbar=0&action=step&moreaction=todo'>"+ subject	+ "</a>进行受理";
		                        
		                        // 接交步骤不自动签收时，邮件中附带快速签收页面。
		                        if(nodeConfig.getInt(0, "autoreceive") !=1  && !forceReceive){
									emlbody ="<br><br><iframe frameborder=0 style=' width:90%; height:20px;' src='dw_flow_quick_receive.jsp?auto=1&workid="+workid+"&guid="+dsPass.getString(row, "guid")+"'></iframe>"
											+ "<br><br><br><br><br><br>[<span class=asbutton onclick=\"document.getElementById('moreaction').style.display='';\" >more</span>]<br><br><br><div id=moreaction style='display:none;'>点击："
											+ "【<a  target='_blank' href='flow_step.jsp?billtype="+billtype+"&id="+workid+"&toolbar=0&action=step&moreaction=todo'>"+ subject+ "</a>】查看工作内容并手工签收后再进行受理</div>";
								}
								FE_Util.SendAlarmInfoAndMail(
										userid, User.UserID2Name(userid), con, userid_last, subject + "等待您的处理",emlbody, "",
													sendInnerMail, sendOutMail,	sendSMS);
								
								//---------钉钉工作提醒----------------
								if(FlowUtil.GetFlowIsRunInMobile(con, flowid)){
		                        	DalnerioTask.$dd_sendLink(userid_last, "工作提醒", 
		                        			FF.Get_MMdd_HHmm_FormatedDate(new Date())+subject + "等待您的处理", 
		                        			Server.getDDHomeURL()+"/index.html?userid="+userid_last+"#/taskDetail?workid="+workid+"&flowid="+flowid);
								}
								
								//接交步骤不自动签收时，向接交人下发签收消息
		        				if(nodeConfig.getInt(0, "autoreceive") !=1 && !forceReceive){
									Server.SystemFeedbackAction(userid_last, ChatApplet.ACTION_QuickReceiveWork);
								}
							} else {
								System.out.println("不需要发通知");
							}
							// 通知接交人刷新工作列表
							Server.SystemFeedbackAction(userid_last,ChatApplet.ACTION_RefreshWorkFlow);
						}

						// 如果接交人已经在该步骤有待处理记录，则直接关联到该记录并标记为已签收。
						JSONObject js = check_justInProcessing(con, workid,
								nodeguid_to, userid_to);
						if (js.getBoolean("yes")) {
							dsPass.setValue(row, "process_guid_to",
									js.getString("guid"));
							dsPass.setValue(row, "state", 1.0);
							dsPass.setValue(row, "receivedate",
									new Date());
							String tt = "递交时，"+User.UserID2FullName(userid_to)+"已经在受理了";
							tm.stamp(tt);
							tipInfo.append(tt);

						}

						// A non-empty note on the row triggers an alarm to the originally chosen
						// user.
						String comment_ = dsPass.getString(row,"comment_").trim();
						if (!comment_.equals("")) {
							// 递交记录有备注时，提醒被递交人。
							FE_Util.SendAlarmInfoAndMail(userid_to,
									User.UserID2Name(userid_to), con, userid,
									comment_, "");
						}

						// Auto-receive applies to steps configured for it or when forced, but not
						// to rows already linked above.
						if (nodeConfig.getInt(0, "autoreceive") == 1 ||
								forceReceive) {
							if (dsPass.getInt(row, "state") != 1) {
								autoReceiveMap.put(new Integer(passID), new Integer(userid_last));
							}
						}

						// 已关联到处理记录的，恢复为待签收，并由接交人自动签收。
						if (dsPass.getInt(row, "state") == 1) {
							dsPass.setValue( row,"state", 0.0);
							autoReceiveMap.put(new Integer(passID), new Integer(dsPass.getInt(row, "userid_to")));
						}
					}
				} 

			}
			
			// All pass rows are inserted in one update; a failure rolls the whole pass back.
			if (!dsPass.update(true))
				throw new Exception(dsPass.getError().getMessage());
			tm.stamp("完成递交记录的生成");
			it = autoReceiveMap.keySet().iterator();
			while (it.hasNext()) {
				Integer passid = (Integer) it.next();
				String passID = passid.toString();
				int receiverID = ((Integer) autoReceiveMap.get(passid))
						.intValue();
				// Each queued pass is received with the connection still inside the same
				// transaction.
				FE_Pass.ReceivePass(passID, con, receiverID, unit);
			}
			tm.stamp("自动签收的处理");
			
			// Decides whether the whole work is finished after this pass; the result gates the
			// work-over scripts below.
			boolean workCanOver = FE_Util.VerifyWorkCanOver(request, con, workid,flowid, unit,allowMsgAndSMS);

			tm.stamp("工作是否完成的检测　");

			FE_Util.checkWorkState(con,workid,userid);
			
			tm.stamp("检测生成工作的lasttip信息");
				
			// Committing here makes the pass durable before the scripts run. An exception after
			// this point still returns an error string, but the pass data is already committed.
			if (!DBFunction.isSybase(con)) {
				tm.stamp("提交操作基本完成，数据提交 commit ，确保在执行afterSubmitWork脚本前，工作已经提交完成。　");
				dbf.commit(con);
			}

			tm.stamp("开始初化脚本引擎　workid=" + workid);

			FlowScriptEngineOnServer fse = null;
			// script.js of the flow's form template is loaded into a server script engine bound to
			// this work.
			String path = LoadFlowFormConfig.getTemplatePath(unit,
					templateID + "", MyFile.FORM);
			String flowformScript = FF.ReadFile(path + "/script.js");
			String workGuid = FF.GetStringFromSQL(con,"select guid from oa_mywork where id=" + workid);

			fse = new FlowScriptEngineOnServer(User.getUserFromRequest(request),workid, workGuid,flowformScript);
			// Builds one entry per target node: nodeguid, processid_from, userid_from and passto.
			// passto holds the user ids as listed, so -1 stays -1 while an owner added for the end
			// node appears.
			JSONArray  jaPassTO=new JSONArray() ;
			
			for (Iterator ait = nextguidmap.keySet().iterator(); ait.hasNext();) {
				nodeguid_to = (String) ait.next();
				JSONObject js = new JSONObject();
				js.put("nodeguid", nodeguid_to);
				js.put("processid_from", processid);
				js.put("userid_from", userIdFrom);
			
				ArrayList al = (ArrayList) ((HashMap) nextguidmap.get(nodeguid_to))
				.get("userlist");
				JSONArray tja = new JSONArray();
				for (int i = 0; i < al.size(); i++) {
					int useridto = ((Integer) al.get(i)).intValue();
					tja.put(useridto);
				}
				js.put("passto",tja);
				jaPassTO.put(js);
			}
			
			String funcName = "afterSubmitWork";

			tm.stamp("　脚本引擎初始化成功，准备执行 　" + funcName);
			// afterSubmitWork receives the source node guid and the JSON array as a string.
			Object[] p = { nodeguid_from, jaPassTO.toString()};
			fse.RunScript(funcName, p, 300);
			tm.stamp("执行"+funcName);

			for (Iterator nodeit = nextguidmap.keySet().iterator(); nodeit.hasNext();) {
				 nodeguid_to = (String) nodeit.next();
				 // Each edge from the source node may carry its own script, which runs only when
				 // it mentions afterSubmit.
				 String script = FF.GetStringFromSQL(con,
				 "select scriptaftersubmit from oa_flow_edge where from_guid='"+
				 nodeguid_from + "' and to_guid='"
				 +nodeguid_to+"'");

				String temp2= script;
				if (temp2.indexOf("afterSubmit") < 0) {
					continue;
				}
				// The wrapper lets the engine pass a JSON string and hand afterSubmit a parsed
				// object.
				String script2 = script
						+ "\r\n function $$$afterSubmit (parm){afterSubmit (JSON.parse(parm));}\r\n ";
				fse.SafeAddScript(script2);
				// Takes the first buffered pass row for this node, so userIdTo and
				// oa_mywork_pass_id describe only the first recipient. userIdFrom is the userid
				// argument.
				int fr = dsPass.find(" nodeguid_to==\"" + nodeguid_to + "\"", 0,99999);

				JSONObject jp = new JSONObject();
				jp.put("nodeGuidFrom", nodeguid_from);
				jp.put("nodeGuidTo", nodeguid_to);
				jp.put("userIdFrom", userid);
				jp.put("userIdTo", dsPass.getInt(fr,"userid_to"));
				jp.put("oa_mywork_pass_id", dsPass.getInt(fr,"id"));
				fse.RunScript("$$$afterSubmit", new Object[] { jp.toString() } ,300);
			}

			// When the work is over, onWorkOver and afterWorkOver both get workid and the work
			// guid. The master table's state record is then set to "over".
			if (workCanOver) {
				
				Object[] p2 = { workid, workGuid };
				fse.RunScript("onWorkOver", p2 ,300);
				fse.RunScript("afterWorkOver", p2,300);
				
				tm.stamp("执行onWorkOver");
				
				// 回写状态信息表中的工作状态
				String tableName = FlowUtil.getMasterTableofFlow(con,flowid);
				FlowEngine.dalnerio_system_work_or_bill_state_change(request,tableName, workGuid, "over");
			}
			
			tm.stamp("脚本执行完成。");
			
			tm.stamp("递交全部执行完成。");
			// 同一步骤中其他人的待处理记录，一并由系统自动递交。
			if (needCheckMultiProcessOne && FE_Util.isMultiProcessOne(con, thisNodeGuid)) {
				DataStore_2 tds = DataStoreFactory.newDataStore(con,
						"select id from oa_mywork_process where workid="+workid+" and state=0 and nodeguid='"+thisNodeGuid+"'");
				tds.retrieve();
				for(int i=0;i<tds.getRowCount();i++) {
					String thisWhere=" id="+tds.getString(i,"id");
					PassToSomeNext(
							request,
							con,
							userid,
							currentGroupId,
							thisWhere,
							toNodeGuidList,
							unit,
							allowMsgAndSMS,
							User.UserID2ShowName(userid)
									+ "在受理工作后，其它人不需要受理而被系统自动递交。",
							forceReceive,
							false,"");
				}				
			}


			return "<ok>true</ok><tip>" + tipInfo.toString() + "</tip>";
		} catch (Exception e) {
			// Rolls back everything not yet committed. Failures before the commit leave the
			// database as it was, except on Sybase.
			e.printStackTrace();
			if (!DBFunction.isSybase(con)) {
				dbf.rollback(con);
			}
			String errorInfo="";
			errorInfo= e.getMessage();
			// The "null" replacement feeds only the log line; the returned message still uses
			// getMessage directly.
			if (errorInfo == null) {
				errorInfo = "null";
			}
			tm.stamp("提交过程中异常：" + errorInfo);

			return "<ok>false</ok><error>" + e.getMessage()
					+ "</error>";
		}finally{
			// Runs on success and failure, so the caller's work list is refreshed unless messages
			// were turned off.
			if (allowMsgAndSMS) {
				Server.SystemFeedbackAction(userid,ChatApplet.ACTION_RefreshWorkFlow);
			}
		}
	}

	/**
	 * 根据自动回填配置的变量名称返回对应的文本值
	 * @param config 变量名称
	 * @param workid 工作id
	 * @param userid 用户id
	 * @param content 递交意见
	 * @return 未识别的变量名称返回null
	 */
	public static String realAutoValue(Connection con,String config, int workid,
			int userid,String content) {
		// Maps a fill variable name to text. For example "today" gives the current date in
		// yyyy.MM.dd form and "now" adds HH:mm:ss. Names not listed return null, which the mobile
		// fill treats as "leave unchanged".
		if (config.equals("userid"))
			return userid + "";
		else if (config.equals("username"))
			return User.UserID2Name(userid);
		else if (config.equals("usershowname"))
			return User.UserID2ShowName(userid);
		else if (config.equals("userssoname"))
			return User.getUserInfo(userid, "ssoname");
		else if (config.equals("content"))
			return content;
		else if (config.equals("ownerid"))
			return FlowUtil.getWorkOwner(con, workid) + "";
		else if (config.equals("unitid"))
			return "1";
		else if (config.equals("unitname"))
			return "";
		else if (config.equals("groupid"))
			return User.getUserInfo(userid, "groupid");
		else if (config.equals("groupname")) {
			// "groupname" and "departmentname" run the same lookup on the user's groupid in
			// oa_mygroup.
			return FF.GetStringFromSQL(con, "select name from oa_mygroup where id="
					+ User.getUserInfo(userid, "groupid"));
		} else if (config.equals("departmentid"))
			return User.getUserInfo(userid, "groupid");
		else if (config.equals("departmentname")) {
			return FF.GetStringFromSQL(con, "select name from oa_mygroup where id="
					+ User.getUserInfo(userid, "groupid"));
		} else if (config.equals("today")) {
			SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd");
			return SDF.format(new Date());
		} else if (config.equals("now")) {
			SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			return SDF.format(new Date());
		}
		return null;
	}

	/**
	 * 把当前用户的一条待处理工作递交给下一步唯一的候选人。
	 * 下一步不唯一或候选人不唯一时抛出PassWhomException。
	 * @param request 
	 * @param processid
     * @return 同PassToSomeNext
	 */
	public static String BlinkPassToSomeNext(HttpServletRequest request, int processid,
			Connection con, int userid, int currentGroupId, int unit, String comment)
			throws Exception {

			// Only an open (state 0) record owned by userid matches, so exactly one row is
			// required.
			DataStore_2 ds = DataStoreFactory
			.newDataStore(
					con,
						"select * from oa_mywork_process where state=0 and executorid="
						+userid+"  and id="+processid);
			
			ds.retrieve();
			
			if (ds.getRowCount() != 1) {
				throw new Exception("不存在指定的待处理的工作");
			}

			int workid = ds.getInt(0, "workid");
			int state = ds.getInt(0, "state");

			if (state == 1) {
				throw new Exception(FE_Util.getWorkSubject(con, workid) + " \n已经提交，不需要再次提交。");
			}

			if (state == -1) {
				throw new Exception(FE_Util.getWorkSubject(con, workid) + " \n已经中止，请取消中止操作后再提交。");
			}

			String nodeGuid = ds.getString(0, "nodeguid");

			int FlowID = ds.getInt(0, "flowid");
			ds.getString(0, "guid");

			// **************************************************************************************
			// 查找当前步骤的下一步
			// **************************************************************************************
			String sql = "select   a.to_guid   from oa_flow_edge a , oa_flow_node b  where   a.to_guid = b.guid and  a.flowid="
			+String.valueOf(FlowID)+" and a.from_guid='"+nodeGuid+"'  order by groupno asc ";
			

			DataStore_2 dsNode = DataStoreFactory.newDataStore(con,sql);
			dsNode.retrieve();

			if (dsNode.getRowCount() == 0) {
				throw new Exception("没有下一步，无法递交。");
			}
			String nextGuid = dsNode.getString(0, "to_guid");

			if (dsNode.getRowCount() > 1) {
				// 需要指定下一步工作交给谁。
				throw PassWhomException.newPassWhomException("请您指定下一步工作将递交给谁。");
			}

			User user =User.getUserFromRequest(request);
			// A negative result means the next step has no single candidate, so the caller must
			// pick one from a list.
			int toUserId = IMFlow.theStepisOnlyOneCandidate(user, con, workid, userid,
					currentGroupId, nextGuid, false);
			if (toUserId < 0) {
				throw PassWhomException.newPassWhomException("请在下述人员列表中选择指定人员进行递交");
			}
			
			// Builds the "nodeguid,userid" form that Tools.BuildNodeUserListMap parses, for
			// example a next guid with user 42 gives "<guid>,42".
			String toNodeGuidList =nextGuid+","+toUserId;

			String title = FE_Util.getWorkSubject(con, workid);
			Server.SystemFeedbackMessage(userid, null, "批量提交时，工作［"+title+"］递交给<b>"+User.UserID2ShowName(toUserId)+"</b>");

			// The nine-argument overload applies, so no mail or message is sent, forceReceive is
			// false, and the multi-process auto-pass still runs.
			return PassToSomeNext(request, con, userid,currentGroupId, "id="+processid, toNodeGuidList,
						unit, false, comment);
	}

	// 是否存在未处理的延期申请
	public static boolean processDefered(Connection con, String processGuid) {
		// Any unhandled (state 0) deferral request for the record blocks the pass.
		DataStore_2 tds = DataStoreFactory.newDataStore(con,
				"select  *  from oa_mywork_defer   where state=0  and  process_guid ='" + processGuid + "'");
		tds.retrieve();
		if (tds.getRowCount() > 0) {
			return true;
		}
		return false;
	}

	// 步骤要求分发批阅时，是否已至少分发给一个人
	public static boolean mustFFPYCheckPass(Connection con, String processGuid, String processNodeGuid) {
		// A mustffpy value of 0 on the node means no distribution is needed. Otherwise at least
		// one oa_mywork_postil row for the record is required, so mustffpy 1 with zero rows gives
		// false and the pass is refused.
		int mustFFPY = FF.GetIntFromSQL(con,
				"select mustffpy from oa_flow_node where guid='" + processNodeGuid + "'");
		if (mustFFPY == 0) {
			return true;
		}
		int cc = FF.GetIntFromSQL(con,
				"select count(*) from oa_mywork_postil where process_guid='" + processGuid + "' ");
		if (cc > 0) {
			return true;
		}
		return false;
	}

	// 是否存在未处理的委托申请
	public static boolean processdsDelegateApplied(Connection con, String processGuid) {
		// Any unhandled (state 0) delegation request for the record blocks the pass.
		DataStore_2 dsDelegateApply = DataStoreFactory.newDataStore(con,
				"select  id  from oa_mywork_delegateapply where  state=0 and  process_guid='" + processGuid + "'");
		dsDelegateApply.retrieve();
		if (dsDelegateApply.getRowCount() > 0) {
			return true;
		}
		return false;
	}


	public static void passCheck_SomeOnePassOtherOneToDoAndProcessRecordNotCreaatedYet(
			Connection con, int workid, int userIdFrom, String nodeguid_to,
			int userIdTo) throws Exception {

		// Finds passes into the target node that no one has received yet (process_guid_to empty or
		// null) and are addressed to someone other than userIdTo. For example, if A passed to B at
		// step N and B has not received it, passing to D at N is refused and names B.
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
								con,
								"select  userid_to   from oa_mywork_pass where  workid="
										+ workid
										+ " and "
										+ " nodeguid_to='"
										+ nodeguid_to
										+ "' and "
										+ " ( process_guid_to  =''  or  process_guid_to is null  )   and userid_to<>"
										+ userIdTo);

		ds.retrieve();

		if (ds.getRowCount() > 0) {
			String fname = User.UserID2FullName(ds.getInt(0,
					"userid_to"));

			throw new Exception("该工作将会由[ "
					+ fname
					+ " ]来进行[ "
					+ FlowUtil.GUID2NodeName2(con, nodeguid_to)
					+ "]的受理，所以您只能将工作递交给" + fname);
		}
	}

	public static void passCheck_SomeOnePassOtherOneToDoAndInProcessing(Connection con, int workid,
			int userIdFrom, String nodeguid_to, int userIdTo) throws Exception {

		// Finds open records at the target node (state neither 1 nor -1) run by someone else, and
		// refuses the pass naming the first such executor.
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
								con,
								"select  executorid   from oa_mywork_process  where    ( state<>1 and state<>-1 ) and nodeguid='"
								+ nodeguid_to
								+ "'  and executorid<>"
								+ userIdTo
								+ "  and workid="
								+ workid);

		ds.retrieve();

		if (ds.getRowCount() > 0) {
			String fname = User.UserID2FullName(ds.getInt(0,"executorid"));
			throw new Exception("该工作正由[ " + fname + " ]进行[ "+ FlowUtil.GUID2NodeName2(con, nodeguid_to)
					+ "]的受理，所以您只能将工作递交给" + fname);
		}
	}

	/**
	 * 检查接交人是否已经在该步骤有待处理的记录。
	 * @param con
	 * @param workid
	 * @param nodeguid_to
	 * @param userid_to
	 * @return yes 为是否存在；存在时 guid 为该处理记录的guid
	 */
	public static JSONObject check_justInProcessing(Connection con,
			int workid, String nodeguid_to, int userid_to) {
		// Defaults to "yes": false. When there is a match, "guid" comes from the first open (state
		// 0) record of that user at that node.
		JSONObject ret=new JSONObject();
		ret.put("yes", false);
		
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select  guid   from oa_mywork_process  where    ( state=0 ) and nodeguid='"
						+ nodeguid_to+ "'  and executorid="
						+ userid_to
						+ "  and workid="
						+ workid);

		ds.retrieve();
		if (ds.getRowCount() > 0) {
			ret.put("yes", true);
			ret.put("guid", ds.getString(0, "guid"));
		}
		return ret;
	}
		

	/**
	 * 回溯当前正在处理的记录，如果目标步骤之前已经有人受理过，
	 * 就把本递交记录重定向给那个人，并设置为已签收。
	 * @param con
	 * @param workid
	 * @param nodeguid_from
	 *            递交起点
	 * @param nodeguid_to
	 *            递交目标
	 * @param dsPass
	 * @param row
	 * @param processId
	 * @param tipInfo
	 */
	public static void check_justProcessedAlready(Connection con, int workid,
			String nodeguid_from, String nodeguid_to, int userid_to,
			DataStore_2 dsPass, int row, int processId, StringBuffer tipInfo ) {
		// Nothing is redirected when some record at the target node already traces back to the
		// source node.
		if(existTrace( con, nodeguid_from, nodeguid_to, workid)) {
			return ;
		}

		// Candidates are the other open records plus the source records of unreceived passes. The
		// union result column is named guid after its first select.
		String sql="select guid from oa_mywork_process where workid="+workid
			+ " and state=0 and id<>"+processId
			+ "  union  "	
			+ " select process_guid_from from oa_mywork_pass where workid="+workid + " and state<>1 ";
		DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
		ds.retrieve();
		if(ds.getRowCount() == 0) {
			return;
		}
		//溯源，找到一条或多条 返回线索
		for(int i=0; i< ds.getRowCount(); i++){
			String nowProcessingProcessGuid = ds.getString(i, "guid");
			// Each candidate is traced back through earlier passes. The first one that reaches the
			// target node redirects the row to that node's executor, marks the row received with a
			// note, and adds to tipInfo.
			HashMap map =traceBackProcess(con,nowProcessingProcessGuid,nodeguid_to);
			if(map != null ) {
			//找到之前的受理痕迹，直接重定向接交人,自动设置签收状态。
				int redirect_userid_to= FF.String2Int(map.get("executorid").toString());
	
				dsPass.setValue(row,"userid_to",redirect_userid_to);
				dsPass.setValue(row,"owner_id",redirect_userid_to);
				dsPass.setValue(row,"userid_to_origin", redirect_userid_to);
				
				dsPass.setValue(row,"process_guid_to", map.get("guid"));
				dsPass.setValue(row,"state", 1.0);
				dsPass.setValue(row,"receivedate", new Date());
				
				String tt = "递交时，"+User.UserID2FullName(redirect_userid_to)+"于"+FF.Get_yyyyMMdd_Date(map.get("processdate"))+"已经受理了，所以本递交被系统自动签收了";
				dsPass.setValue(row,"comment_", tt);
				tipInfo.append(tt).append("，所以您不需要也不能再递交给其它人，您已完成了对本工作的受理。");
				
				break;
			}
		}
	}

	public static HashMap traceBackProcess(Connection con,String processGuid,String backToNodeGuid) {
		// Finds the records whose passes led into processGuid, with their executor, node and
		// processing date.
		DataStore_2 ds=DataStoreFactory.newDataStore(con,
				"select  b.guid, b.executorid  , b.nodeguid , b.processdate   from oa_mywork_pass a , oa_mywork_process b"+
				"   where  a.process_guid_from = b.guid and a.process_guid_to='"+ processGuid+"' ");
		
		ds.retrieve();
		ArrayList data =ds.getData();
		ds=null;
		if(data == null) return null;
		
		for(int i=0; i< data.size(); i++){
			HashMap rowMap=(HashMap) data.get(i);
			String guid=(String) rowMap.get("guid");
			String nodeguid= (String) rowMap.get("nodeguid");
			// Depth-first: a predecessor at the wanted node is returned at once; otherwise its own
			// predecessors are searched. null means no chain reaches that node.
			if(nodeguid.equals(backToNodeGuid)) {
				return rowMap;
			}else {
				HashMap map=traceBackProcess(con, guid, backToNodeGuid);
				if(map != null ) return map;
			} 
		}
		return null;
	}
	
	
	public static boolean existTrace(Connection con, String nodeGuid_from,String nodeGuid_to , int workid) {
		// True when any record at nodeGuid_to in this work has a chain of passes leading back to a
		// record at nodeGuid_from.
		DataStore_2 ds= DataStoreFactory.newDataStore(con,
				"select  guid   from oa_mywork_process  where    nodeguid ='"+nodeGuid_to+"'   and workid="+ workid);
		ds.retrieve();
		for(int i=0; i< ds.getRowCount(); i++){
			if(traceBackProcess(con,ds.getString(i, "guid"),nodeGuid_from) !=null) {
				return true;
			}
		}
		return false;
	}

}
