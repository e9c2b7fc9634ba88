/*
 * Builds the HTML panel shown on mobile for the current user's open step of one workflow work
 * item. The constructor reads the work id from the request and loads the work row from oa_mywork.
 * It then loads the user's open process row from oa_mywork_process. Into one StringBuffer it
 * appends the earlier steps' opinions, the accept date and deadline, delegation history and
 * applications, and the other people still handling the work. It also appends one submit choice
 * per outgoing edge and a submit button. Results are left in public fields, mainly HTML.
 */
package dalnerio.flow.mobile;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.FE_PassToNext;
import dalnerio.flow.engine.FE_UI_Submit;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class MFlowOne {

	public String subject;

	/**
	 * Guid of the user's open process row; it keys the predecessor, delegation and trace-back
	 * lookups below. It stays null when the user has no open row.
	 */
	public String nowProcessGuid;

	public int FlowID = 0;

	public int TemplateID = 0;

	/**
	 * 行分隔符号
	 */
	private static String HLINE = "<hr size=1 color='#DBDBAC'>";

	/**
	 * 流程是否没有流程性工作，例如，一些通用文件发放流程
	 */
	public boolean isNoFlowWork = false;

	/**
	 * 流程是否没有流程性工作，例如，一些通用文件发放流程
	 */
	public int NoFlow = 0;

	/**
	 * Fixed at 2 here and passed unchanged to FE_UI_Submit.BuildRadioButton.
	 */
	public int TType = 2;

	/**
	 * 当前流程的开始节点 guid
	 */
	public String ThisFlowStartNodeGuid = "";

	/**
	 * 当前流程的结束节点 guid
	 */
	public String ThisFlowEndNodeGuid = "";

	/**
	 * 当前流程的第一个步骤
	 */
	public String ThisFlowFirstStepGUID = "";

	/**
	 * 当前流程的工作状态
	 */
	public int ThisWorkState;

	/**
	 * 当前流程的最初的工作 所有者
	 */
	public int ThisWorkOwner = 0;

	/**
	 * 当前工作的id号
	 */
	public int ThisWorkID = 0;

	/**
	 * 当前流程的 工作guid
	 */
	public String ThisWorkGuid = "";

	/**
	 * Id of the open process row; it stays 0 when the user has none.
	 */
	public int processID;

	/**
	 * The user's unit, used when counting working days for the deadline.
	 */
	public int UNIT;

	public int UserID;

	/**
	 * 对应的处理操作，例如，调阅查看，点赞支持等
	 */
	public String moreAction = "todo";

	/**
	 * 处理操作的提示文字
	 */
	public String headTip = "";
	
	/**
	 * 返回的链接
	 */
	public String backto = "";
	
	/**
	 * 生成的HTML
	 */
	public String HTML = "";
	
	/**
	 * 工作信息。
	 */
	public HashMap workInfo;

	/**
	 * The work id comes from request parameter "id" (default 0). If oa_mywork has no such row,
	 * ds.getData().get(0) throws, and the catch below puts the exception message into HTML.
	 */
	public MFlowOne(HttpServletRequest req) {

		User user = User.getUserFromRequest(req);

		this.ThisWorkID = FF.GetIntFromRequest(req, "id", 0);

		this.UserID = user.getId();
		
		this.UNIT = user.getUnit();

		DBF dbf = DBF.getInstance();

		Connection con = null;

		try {
			con = dbf.getConnection();
   
			FE_UI_Submit.initStaticVar(req);

			// A non-empty backto is Base32-decoded, so callers must pass it encoded. When it is
			// absent, the link falls back to a script call.
			this.backto = FF.GetStringFromRequest(req,"backto", ""); 
			if(this.backto.equals(""))this.backto = "javascript:goback();";
			
					else {this.backto = new String(Base32Coder.decode(this.backto));
					
					}
 
			// 基本信息
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"Select *   from oa_mywork where id=" + this.ThisWorkID);
			ds.retrieve();
			
			// The whole first row is kept as a map for callers. Everything below assumes exactly
			// this row exists.
			this.workInfo = (HashMap) ds.getData().get(0);

			ds.getInt(0, "rateddays");
			 
			ds.getDate(0, "rq"); 
 
			this.FlowID = ds.getInt(0, "flowid");
			this.TemplateID = ds.getInt(0, "templateid");
			// Compared with the current node at the opinion step below, because the first step has
			// no predecessor whose opinion could be shown.
			this.ThisFlowFirstStepGUID = FlowUtil.GetFlowFirstStepGUID(con,
					this.FlowID);
			this.ThisWorkState = ds.getInt(0, "state");
			this.ThisWorkOwner = ds.getInt(0, "userid");
			this.ThisWorkGuid = ds.getString(0, "guid");
			 
			// 获得开始和结束标记节点的GUID
			this.ThisFlowStartNodeGuid = FlowUtil.GetFlowStartGUID(con,
					ds.getInt(0, "flowid"));
			this.ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con,
					ds.getInt(0, "flowid"));
  
			// 根据用户

			ds
					.setSelect("select * from oa_mywork_process where workid="
							+ this.ThisWorkID
							+ "  and state=0  and executorid=" + this.UserID);
			// Reuses ds for the open (state=0) process rows of this work whose executor is the
			// current user.
			ds.retrieve();
			StringBuffer msg = new StringBuffer();
			// Math.min(1, rowCount) limits the body to at most one pass, so only the first open
			// row is rendered. With no rows the body is skipped and HTML stays "".
			for (int i = 0; i < Math.min(1, ds.getRowCount()); i++) {

				String nodeGuid = ds.getString(i, "nodeguid");

				FlowUtil.nodePermitOver(con, nodeGuid);
				boolean passMulti = FlowUtil.nodePermitPassToMultiNext(con,
						nodeGuid);

				this.nowProcessGuid = ds.getString(i, "guid");

				int process_id = ds.getInt(i, "id");

				this.processID = process_id;

				int state = ds.getInt(i, "state");

				String sid = ds.getString(i, "id");

				String content = ds.getString(i, "content");

				String t = "办理";
				// 当前要处理的环节名称
				t = FlowUtil.GUID2NodeName(con, nodeGuid);

				// A missing commit date is replaced by now, so the accept text and deadline can
				// still be built.
				Date commitDate = ds.getDate(i, "commitdate");

				if (commitDate == null) {
					FF.log("构建下一步骤递交信息时，commitDate 为null ，强制使用当前时间");
					commitDate = new Date();
				}

				if (nodeGuid.equals(this.ThisFlowFirstStepGUID)) {

				} else {
					// Predecessors are the process rows linked through oa_mywork_pass to this
					// process, ordered by processdate. Several converging steps therefore appear
					// in the order they were handled.
					DataStore_2 dsPre = DataStoreFactory
							.newDataStore(
									con,
									"select  executorid , '' as executorname ,  processdate , ''  as s_processdate ,  content  from   oa_mywork_process where guid in ( select process_guid_from  from oa_mywork_pass  where process_guid_to ='"
											+ this.nowProcessGuid
											+ "') order by processdate asc");
					dsPre.retrieve();
					if (dsPre.getRowCount() > 0) {
						msg
								.append(String
										.format(
												"&nbsp;&nbsp;在上一个环节中，",
												""));
					}
					for (int p = 0; p < dsPre.getRowCount(); p++) {
						msg
								.append(User.UserID2FullName(dsPre
										.getInt(p, "executorid")))
								.append("<font color=green>")
								.append(FF
										.Get_yyyyMMdd_HHmm_FormatedDate(dsPre
												.getDate(p, "processdate")))
										.append("</font>").append("的意见是：")
										.append(dsPre.getString(p, "content"))
										.append("。&nbsp;&nbsp;");
					}
				}

				msg
						.append("您于"
								+ FF.Get_yyyyMMdd_HHmm_FormatedDate(commitDate)
								+ "开始受理，您正在受理的是：")
						.append("<font color=red size=3>").append(t).append(
								"</font>，");

				// 取规定时间
					Date enddate = FE_Util.getNextWorkDay(con, commitDate, ds
							.getInt(i, "needdays"), this.UNIT);
				// enddate is the working day reached from commitDate after needdays days, counted
				// by FE_Util.getNextWorkDay for the user's unit.
				String endtip = FF.Get_yyyyMMdd_Date(enddate);
				msg.append("请在").append("<font color=red size=3>").append(
						endtip).append("</font>日下班前及时处理");
				// Both dates are stripped of time, so a deadline of today is not overdue. Only a
				// deadline on an earlier day, e.g. yesterday, adds the overdue note.
				if (FF.NoTimeDate(enddate).before(
						FF.NoTimeDate(new Date())))
					msg.append("，<font size=2 color=red>已经逾期</font>");

				msg.append("<br>");
				// An empty placeholder whose id carries the process id, so page script can address
				// it.
				msg.append(" <span id='editcontent").append(sid).append(
						"'></span>");
				msg
						.append("<br>");

				// 显示转交历史记录

				DataStore_2 dsDelegate = DataStoreFactory
						.newDataStore(
								con,
								"select * from oa_mywork_delegatehistory  where workid="
										+ this.ThisWorkID
										+ "   and  process_guid='"
										+ this.nowProcessGuid
										+ "'  order by delegatedate asc");
				// Delegation history for this process is listed oldest first, each entry showing
				// its date and tip.
				dsDelegate.retrieve();
				if (dsDelegate.getRowCount() > 0) {

					for (int i3 = 0; i3 < dsDelegate.getRowCount(); i3++) {
						msg
								.append(
										"<img src='image/mailbox_2.gif' align='absmiddle'><font color=blue>")
								.append(
										dsDelegate.getString(i3,
												"delegatedate")).append(
										"</font><br>").append(
										dsDelegate.getString(i3, "tip")).append(
										"<br>");
					}
					msg.append("<br>");
				}

				// 显示转交申请记录

				DataStore_2 dsDelegateApply = DataStoreFactory
						.newDataStore(
								con,
								"select * from oa_mywork_delegateapply where userid_from ="
										+ this.UserID
										+ "  and  process_guid='"
										+ this.nowProcessGuid + "'");
				// The same delegation-application query is retrieved with a state=-1 argument.
				// Only the first matching row's tip and rejection reason are shown.
				dsDelegateApply.retrieve("state=-1");
				if (dsDelegateApply.getRowCount() > 0) {
					msg.append(dsDelegateApply.getString(0, "tip"));
					msg.append("，申请被拒绝，原因是：<font color=red>")
							.append(
									dsDelegateApply.getString(0, "assess_tip"))
							.append("</font><br><br>");
				}
				// With a state=0 application, only its tip and a cancel button are added. The
				// submit options and the HTML assignment live in the else branch, so HTML then
				// stays "".
				dsDelegateApply.retrieve("state=0");
				if (dsDelegateApply.getRowCount() > 0) {
					msg.append(dsDelegateApply.getString(0, "tip"));
					msg.append("，申请尚未批准。");

					msg
							.append("<table  width='100%' border=0><tr><td width='90%' align=right>&nbsp;</td>");
					msg
							.append(
									"<td   align='right'  ><input type='button' onclick=\" CancelDelegateApply (")
							.append(dsDelegateApply.getString(0, "id")).append(
									"); \"   title=\"取消委托申请。\" value='"
											+ "取消申请" + "' ></td>").append(
									"</tr></table>");
				} else {

					// 显示步骤提交选项
					{
						// to_guid 是下一个环节的guid
						StringBuffer query = new StringBuffer();
						// One row per outgoing edge from the current node, joined with its target
						// node's executor rules and ordered by groupno. The column names must
						// match those read by getString/getInt below.
						query
								.append("select   a.to_guid ,  name  , name2 ,a.comment_, b.needdays, b.executorid ,b.sameaslastcount, b.groupid , b.executoridscript ,   b.excludeexecutoridscript ,b.type_   ,")
								.append(
										" b.sameasguid , b.sameasexecutor, b.sameasworkmate,  b.sameasmasterleader, b.sameasotherleader ,   b.sameasparentleader, b.sameasparentotherleader ,b.sameasparentmasterleader,  b.sameasdirectotherleader, b.sameasdirectmasterleader ,   b.relativeguid,")
								.append(
										" b.relativegroup,b.relativegrouplimitbm ,   b.relativegrouplimitdw, a.script  , a.script2,a.checked ,b.multiprocess  ,b.multisession  from oa_flow_edge a , oa_flow_node b  where  ")
								.append(" a.to_guid = b.guid and  a.flowid=")
								.append(String.valueOf(this.FlowID)).append(
										" and a.from_guid='").append(nodeGuid)
								.append("'  order by groupno asc ");

						DataStore_2 dsNode = DataStoreFactory
								.newDataStore(
										con,
										query
												.toString());
						dsNode.retrieve();

						String comment = FlowUtil.GUID2NodeComment(con,
								nodeGuid);

						msg.append(comment);

						// 在办同一节点的人。

						{
							// Lists other open processes of this work (excluding the user's own
							// row) together with pass rows whose state is not 1. UNION merges the
							// two column sets by position.
							DataStore_2 dsPre = DataStoreFactory
									.newDataStore(
											con,
											"select guid ,executorid , nodeguid  from oa_mywork_process where workid="
													+ this.ThisWorkID
													+ " and state=0 and id<>"
													+ process_id + "  union  "
													+ " select process_guid_from , userid_from , nodeguid_from  from oa_mywork_pass where workid="
													+ this.ThisWorkID
													+ " and state<>1 ");
							dsPre.retrieve();
							StringBuffer sbPre = new StringBuffer();
							for (int pi = 0; pi < dsPre.getRowCount(); pi++) {
								String otherProcessingNodeGuid = dsPre
										.getString(pi, "nodeguid");
								// Only entries for which traceBackProcess returns a map are shown
								// as being handled by someone else.
								HashMap map = FE_PassToNext.traceBackProcess(
										con, this.nowProcessGuid,
										otherProcessingNodeGuid);// 获得一个结果，当前流程节点（当前处理人员处理的节点）GUID，查找到的处理内容的GUID
								if (map != null) {
									sbPre
											.append(
													"<div style=\"background-color:#ffffa0;  border:1px solid c1c8d2; padding:3px;\">");
									sbPre
											.append(
													User.UserID2ShowName(dsPre
															.getInt(pi,
																	"executorid")))
											.append(
													"正在受理：")
											.append(
													FlowUtil
															.GUID2NodeName(
																	con,
																	dsPre
																			.getString(
																					pi,
																					"nodeguid"))).append(
													"</div>");
								}

							}
							// The waiting advice is added only when at least one such person was
							// listed.
							if (sbPre.length() > 0)
								sbPre
										.append("<div style='padding:3px; font-size:14px; color:red;' >请酌情等待上述人员受理完成后您再受理本工作，避免出现在您受理完成后，需要您再次受理的情况发生。</div>");

							msg.append(sbPre);
						}

						{

							int NextStepCount = dsNode.getRowCount();

							// Decides the default selection. If any edge has checked=1, only those
							// edges are preselected. Example: checked 0,1,0 preselects the second
							// edge only, while 0,0,0 preselects the first (k==0).
							boolean noCheckedDefault = true; //
							for (int k = 0; k < NextStepCount; k++) {
								if (dsNode.getInt(k, "checked") == 1) { // 是否有明确指定特指只能这个默认指派。
									noCheckedDefault = false;
								}
							}

							for (int k = 0; k < NextStepCount; k++) {

								String nextGuid = dsNode.getString(k, "to_guid");

								String script = dsNode.getString(k, "script");

								String script2 = dsNode.getString(k, "script2");

								String executoridscript = dsNode.getString(k,
										"executoridscript");// 下一步骤执行人脚本
								String excludeExecutoridscript = dsNode
										.getString(k,
												"excludeexecutoridscript");// 下一步排除执行人脚本
								String divName = "_" + sid + "_"
										+ nextGuid.replaceAll("-", "");

								msg
										.append("<td  align='center' valign='top'>");
 
								// BuildRadioButton appends this edge's choice to msg. The node's
								// 0/1 rule columns are passed as booleans, together with the
								// end-node guid, user, work id, owner and TType.
								FE_UI_Submit.BuildRadioButton(req,true , con, msg, sid,
										nextGuid, dsNode
												.getString(k, "executorid"),
										dsNode.getInt(k, "sameaslastcount"),
										dsNode.getString(k, "groupid"),
										dsNode.getString(k, "sameasguid"),
										dsNode.getInt(k, "sameasexecutor") == 1,
										dsNode.getInt(k, "sameasworkmate") == 1,
										dsNode.getInt(k, "sameasmasterleader") == 1,
										dsNode.getInt(k, "sameasotherleader") == 1,
										dsNode.getInt(k, "sameasparentleader") == 1,
										dsNode
												.getInt(k,
														"sameasparentmasterleader") == 1,
										dsNode
												.getInt(k,
														"sameasparentotherleader") == 1,
										dsNode
												.getInt(k,
														"sameasdirectmasterleader") == 1,
										dsNode
												.getInt(k,
														"sameasdirectotherleader") == 1,
										// 顺派流程环节GUID
										dsNode.getString(k, "relativeguid"),
										// 顺派流程环节组
										dsNode.getString(k, "relativegroup"),
										// 顺派流程环节组，仅本科室
										dsNode.getInt(k, "relativegrouplimitbm") == 1,
										// 顺派流程环节组，仅本单位
										dsNode.getInt(k, "relativegrouplimitdw") == 1,
										dsNode.getString(k, "name2"),
										dsNode.getString(k, "comment_"),
										dsNode.getInt(k, "needdays"),
										// 是否默认选中
										noCheckedDefault && k == 0
												|| dsNode.getInt(k, "checked") == 1,
										this.ThisFlowEndNodeGuid, user,
										this.ThisWorkID, this.ThisWorkOwner,
										this.TType, dsNode.getInt(k,
												"multiprocess") == 1,
										dsNode.getInt(k, "multisession") == 1);

							}

							// An existing opinion is shown under the HLINE separator. An empty one
							// leaves just an empty styled span.
							msg
									.append(
											"<div><span id='content")
									.append(sid)
									.append("'>")
									.append(
											content.equals("") ? "<span class='color2'></span>"
													: "<br><b>受理意见：</b>" + HLINE + content)
									.append("</span>");

							msg.append("</div>");
							msg.append("<br>");
							// The multi-select or single-path hint appears only when there is more
							// than one next step. passMulti comes from the node's permission
							// checked earlier.
							if (NextStepCount > 1) {
								if (passMulti) {
									msg.append("<br><font color=green>"
											+ "按住Ctrl可以选择多个步骤"
											+ "</font>");
								} else {
									msg
											.append("<br><font color=green>注意：仅允许单路递交。即仅允许递交给一个后续步骤</font>");

								}
							}

							// The button passes the process id to the page's OkWork function.
							msg
									.append("<input type='button'   class='imgbutton' onclick= ' OkWork(")
									.append(sid)
									.append(");' ")
									.append(
											" title='我同意继续执行，把工作递交到上面选中的人员，如果未作批示，则自动在批示中加上“同意”'   value='提交'>");

							// The only place HTML receives the built panel; the catch block is the
							// only other assignment.
							this.HTML = msg.toString();
						}

					}

				}

			}
		} catch (Exception e) {
			// Any failure while building replaces HTML with the exception message, which is also
			// logged.
			this.HTML=e.getMessage();
			FF.log(e.getMessage());
		} finally {
			// Runs on every path, including when getConnection failed and con is still null.
			dbf.ReleaseConnection(con);
		}

	}
	
	
}
