/*
 * Builds the quick-submit panel for a workflow step and works out whether a step has exactly one
 * candidate executor. getStep loads the work and the caller's open process row. It stops with an
 * HTML message when the work is terminated, ended, waiting for the caller's delegation review, or
 * has a pending delegation request. Otherwise it walks each outgoing edge of the current node,
 * runs server-side edge and executor scripts, and has BuildRadioButton fill the shared box
 * template with one checkbox per next step and one radio per candidate. Candidates are gathered
 * from the node's sameas flags, relative groups, listed executor ids and group members, with
 * duplicates dropped. theStepisOnlyOneCandidate gathers the same kinds of sources for one node and
 * returns the single candidate id or -1.
 */
package dalnerio.flow.engine.im;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.FE_UI_Submit;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class IMFlow extends ZRPC {

	/**
	 * Engine cached per IMFlow instance by getFSE; shared by every script run within one getStep
	 * call.
	 */
	private FlowScriptEngineOnServer _fse = null;

	/**
	 * Creates the engine on the first call only; later calls return that same engine and ignore
	 * their user, workid, guid and script arguments.
	 */
	public FlowScriptEngineOnServer getFSE(User user, int workid, String guid, String script) {
		if (_fse != null)
			return _fse;
		_fse = new FlowScriptEngineOnServer(user, workid, guid, script);
		return _fse;
	}

	/**
	 * 获取是否能展现提交界面
	 */
	public JSONObject getStep(JSONObject p) {

		// Builds the JSON reply {success, message, subject, nextstepcount, html} for the
		// quick-submit UI; the connection is always released in finally, and the stamps on tm mark
		// the phases of the work.
		TimeMark tm = new TimeMark(true);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONObject ret = new JSONObject("{success:true , message:''}");

		User user = User.getUserFromRequest(request);

		try {
			con = dbf.getConnection();
			// Runs before FE_UI_Submit.box is read on the next line, so the template is read only
			// after this static setup.
			FE_UI_Submit.initStaticVar(null);

			String box = FE_UI_Submit.box;
			int workid = p.getInt("workid", 0);
			int processid = p.getInt("processid", 0);
			// A caller may send only processid; the work id is then looked up from that process
			// row.
			if (workid == 0) {
				workid = FF.GetIntFromSQL(con,
						"select workid from oa_mywork_process where id=" + processid);
			}

			int userid = user.getId();
			int unit = user.getUnit();

			int currentGroupId = user.getCurrentGroupId(con);

			DataStore_2 ds = DataStoreFactory.newDataStore();
			ds.setConnection(con);
			ds.setSelect(
					"select  id , state, flowid  ,userid , guid,subject   from oa_mywork where id=" + workid);
			ds.retrieve();

			if (ds.getRowCount() == 0)
				throw new Exception("该工作id=" + workid + "不存在");
			// The flow's start and end node guids found below decide the step title and the
			// special handling of the end step in BuildRadioButton.
			int flowid = ds.getInt(0, "flowid");
			String FirstNodeGuid = FlowUtil.GetFlowFirstStepGUID(con, flowid);
			ret.put("subject", ds.getString(0, "subject"));

			int ThisWorkOwner = ds.getInt(0, "userid");
			String ThisWorkGuid = ds.getString(0, "guid");
			String ThisFlowStartNodeGuid = FlowUtil.GetFlowStartGUID(con, flowid);
			String ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, flowid);

			// State -1 and state 1 both abort with a message that links to the read-only view of
			// the work.
			if (ds.getInt(0, "state") == -1) {
				// 不能进行任何操作
				throw new Exception(
						"该工作已经被终止。<a href='flow_step.jsp?id=" + workid + "&toolbar=0&action=step&moreaction=view'  target='_blank'>点击这里查看详情</a>");
			} else if (ds.getInt(0, "state") == 1) {
				throw new Exception(
						"该工作已经结束。<a href='flow_step.jsp?id=" + workid + "&toolbar=0&action=step&moreaction=view'  target='_blank'>点击这里查看详情</a>");
			}

			// 是否有待办的未处理完毕的委托申请
			ds.setSelect(
					"select * from oa_mywork_delegateapply where userid_assess =" + userid + " and state=0  and workid= " + workid);
			ds.retrieve();
			if (ds.getRowCount() > 0) {
				throw new Exception(
						"该工作有委托申请等待我审核。<a href='flow_step.jsp?id=" + workid + "&toolbar=0&action=step&moreaction=todo'  target='_blank'>点击这里进行受理</a>");
			}

			// 取得本人在这个工作上找到本工作的状态是办理中，如果没有找到则提示已经被终止或结束
			ds.setSelect("select * from oa_mywork_process where workid=" + workid
					+ "  and state=0  and  executorid=" + userid);
			// When a processid is given, the caller's open rows are narrowed to that one process;
			// otherwise the first open row for this user is used.
			if (processid > 0)
				ds.retrieve("id=" + processid);
			else
				ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("该受理任务已经不存在。<a href='flow_step.jsp?id=" + workid
						+ "&toolbar=0&action=step&moreaction=view'  target='_blank'>点击这里查看详情</a>");
			}

			String nodeGuid = ds.getString(0, "nodeguid"); // 工作在流程上的当前位置
			String processGuid = ds.getString(0, "guid"); // 取得该节点工作的guid
			int processState = ds.getInt(0, "state");
			String sid = ds.getString(0, "id");
			String content = ds.getString(0, "content");
			// The start node is titled with the generic word; any other node uses its own node
			// name.
			String t = "办理";
			if (!nodeGuid.equals(ThisFlowStartNodeGuid))
				t = FlowUtil.GUID2NodeName(con, nodeGuid);

			StringBuffer sb2 = new StringBuffer();
			Date commitDate = ds.getDate(0, "commitdate");
			sb2.append("<br>&nbsp;&nbsp;&nbsp;您于" + FF.Get_yyyyMMdd_HHmm_FormatedDate(commitDate) + "办理了本项工作，");

			// Deadline is counted in working days from the commit date using the node's needdays
			// and the user's unit.
			Date enddate = FE_Util.getNextWorkDay(con, commitDate, ds.getInt(0, "needdays"), unit);

			String endtip = FF.Get_MMdd_FormatedDate(enddate);

			sb2.append("请于<font color=red >" + endtip + "</font>日下班前在下述人员列表中选择指定人员进行递交");
			// Both dates have their time stripped, so the comparison is by day: a deadline that
			// falls on today is not yet flagged as overdue.
			if (FF.NoTimeDate(enddate).before(FF.NoTimeDate(new Date()))) // 判断是否超期
				sb2.append("，<font  color=red>已经逾期</font><br>");

			StringBuffer sb = new StringBuffer();

			sb.append(sb2);

			// 根据processguid查询是否有委托申请
			DataStore_2 dsDelegateApply = DataStoreFactory.newDataStore(con,
					"select * from oa_mywork_delegateapply where userid_from =" + userid + "  and  process_guid='"
							+ quoteLiteral(processGuid) + "'");
			// 得到拒绝的情况
			dsDelegateApply.retrieve("state=-1");
			// The same delegation query is retrieved twice with different state filters: rejected
			// requests (-1) only add a notice, while pending ones (0) abort below.
			if (dsDelegateApply.getRowCount() > 0) {
				sb.append(dsDelegateApply.getString(0, "tip"));
				sb.append("，申请被拒绝，原因是：<font color=red>");
				sb.append(dsDelegateApply.getString(0, "assess_tip") + "</font><br><br>");
			}

			// 得到待处理的情况
			dsDelegateApply.retrieve("state=0");
			// A pending delegation request aborts quick submit; the text built so far becomes the
			// exception message.
			if (dsDelegateApply.getRowCount() > 0) {
				sb.append(dsDelegateApply.getString(0, "tip"));
				sb.append("，申请尚未批准。");

				sb.append("<a href='flow_step.jsp?id=" + workid
						+ "&toolbar=0&action=step&moreaction=todo'  target='_blank'>点击这里进入完整的工作处理界面</a>");
				throw new Exception(sb.toString());
			}
			// 在一个隐藏的DIV中放一个用于新加提交人的容器

			sb.append("<div id=newdelegatecontainer  style='display:none'></div>");

			// The sid in element ids keeps several submit panels on one page apart; the
			// OkWork(sid) button below uses the same sid.
			sb.append("<div  id= submit_container_" + sid + ">");
			sb.append("<table width=100% border=0 cellpadding=2 cellspacing=1 >");

			// Each row is one outgoing edge from the current node joined to its target node's
			// settings, ordered by groupno so the buttons appear in a stable order.
			String sql = "select   a.to_guid ,  name  , name2 ,b.needdays, b.executorid , b.groupid , b.executoridscript,"
					+ "b.type_   ,  b.sameasguid , b.sameasexecutor, b.sameasworkmate,b.sameasmasterleader, b.sameasotherleader ,"
					+ "  b.sameasparentleader, b.sameasparentotherleader ,b.sameasparentmasterleader,  b.sameasdirectotherleader, "
					+ "b.sameasdirectmasterleader ,  b.relativeguid, b.relativegroup, b.relativegrouplimitbm , b.relativegrouplimitdw,  a.script , a.script2,"
					+ " a.scriptrunonserver as edgescriptrunonserver , b.scriptrunonserver  nodescriptrunonserver   from oa_flow_edge a , oa_flow_node b " + " where   a.to_guid = b.guid and  a.flowid="
					+ flowid + " and a.from_guid='" + quoteLiteral(nodeGuid) + "'  order by groupno asc ";

			DataStore_2 dsNode = DataStoreFactory.newDataStore(con, sql);
			dsNode.retrieve();

			sb.append("<td class=flownextnodeband align='center'>");

			tm.stamp("杂项工作完成");
			int NextStepCount = dsNode.getRowCount();
			sb.append("<table border=0><tr>");
			int validEdgeCount = 0;
			for (int k = 0; k < NextStepCount; k++) {

				String nextGuid = dsNode.getString(k, "to_guid");

				String Script = dsNode.getString(k, "script");
				String Script2 = dsNode.getString(k, "script2");
				int edgescriptrunonserver = dsNode.getInt(k, "edgescriptrunonserver");

				String executoridScript = dsNode.getString(k, "executoridscript");
				int nodescriptrunonserver = dsNode.getInt(k, "nodescriptrunonserver");

				// Example: sid "12" and guid "ab-cd" give "_12_abcd".
				String nextContainerID = "_" + sid + "_" + nextGuid.replaceAll("-", "");
				// 预处理脚本

				if (!Script.trim().equals("")) {
					// Edge scripts can only be evaluated here on the server; an edge marked
					// client-side makes the whole quick submit fail.
					if (edgescriptrunonserver == 0) {
						throw new Exception("由于提交动作上存在脚本，并且被设置成在客户端运行，因此无法进行快速递交操作。");
					}

					// 在服务器端运行脚本
					FlowScriptEngineOnServer fse = getFSE(user, workid, ThisWorkGuid, Script);
					// The edge's Pass function decides whether this edge is offered; a false
					// result skips the edge without counting it.
					boolean b = fse.toBoolean(fse.RunScript("Pass", new Object[] {}, 300));

					if (!b)
						continue;
				}

				String scriptUserList = "";

				if (!executoridScript.trim().equals("")) {
					if (nodescriptrunonserver == 0) {
						throw new Exception("由于候选执行人需要使用脚本进行确定，并且被设置成在客户端运行，因此无法进行快速递交操作。");
					}
					// 在服务器端运行脚本
					FlowScriptEngineOnServer fse = getFSE(user, workid, ThisWorkGuid, executoridScript);
					// The script returns comma-separated ids, which are turned into
					// space-separated ones. Example: "3,5" becomes "  3 5", which is appended to
					// the node's executorid string and split into tokens later.
					scriptUserList = fse.toString(fse.RunScript("getExecutor", new Object[] {}, 300));
					scriptUserList = "  " + FF.replaceAll(scriptUserList, ",", " ");
				}

				// Counted only after the scripts pass, so validEdgeCount == 1 checks the first
				// edge actually shown rather than the first row.
				validEdgeCount++;

				sb.append("<td  align='center' valign='top'>");
				BuildRadioButton(ThisFlowEndNodeGuid, box, currentGroupId, workid, unit, ThisWorkOwner, con, sb, sid,
						nextGuid, dsNode.getString(k, "executorid") + " " + scriptUserList, dsNode.getInt(k, "sameaslastcount"), dsNode.getString(k, "groupid"), dsNode.getString(k, "sameasguid"),
						dsNode.getInt(k, "sameasexecutor") == 1, dsNode.getInt(k, "sameasworkmate") == 1, dsNode.getInt(k, "sameasmasterleader") == 1, dsNode.getInt(k, "sameasotherleader") == 1,
						dsNode.getInt(k, "sameasparentleader") == 1, dsNode.getInt(k, "sameasparentmasterleader") == 1, dsNode.getInt(k, "sameasparentotherleader") == 1,
						dsNode.getInt(k, "sameasdirectmasterleader") == 1, dsNode.getInt(k, "sameasdirectotherleader") == 1, dsNode.getString(k, "relativeguid"), dsNode.getString(k, "relativegroup"),
						dsNode.getInt(k, "relativegrouplimitbm") == 1, dsNode.getInt(k, "relativegrouplimitdw") == 1, dsNode.getString(k, "name2"), dsNode.getInt(k, "needdays"), validEdgeCount == 1,
						user);
				sb.append("</td>");

			}

			tm.stamp("解析下一步动作完成");

			ret.put("nextstepcount", validEdgeCount);

			sb.append("</tr></table>");
			// With more than one offered step, a hint tells the user that several steps can be
			// selected with Ctrl.
			if (validEdgeCount > 1) {
				sb.append("<br><font color=green>按住Ctrl可以选择多个步骤</font>");
			}

			sb.append("</td></tr>");

			// 首先查看一下是否存在岗位用户，由于岗位用户为负数，因此将其放置于下面的select中

			DataStore_2 tds = DataStoreFactory
					.newDataStore(con, "select id , name from oa_mygroup where  userid=0 and  id  in ( select  group_id"
							+ "  from  oa_myfriend where user_id=" + userid + ")");
			tds.retrieve();
			int groupCount = tds.getRowCount();
			// The group switcher appears only when the user belongs to more than one group;
			// negative ids are post groups, shown by their full relative name, and the current
			// group is preselected.
			if (groupCount > 1) {
				StringBuffer tsb = new StringBuffer(1024);
				tsb.append("<select    onchange='switchGroup( this);'    style='font-size:12px'>");
				for (int m = 0; m < groupCount; m++) {
					int gid = tds.getInt(m, "id");
					String gname = tds.getString(m, "name");
					if (gid < 0) {
						gname = LoadFlowFormConfig.getRelativeFullName(con, gid);
					}
					String select = "";
					if (gid == user.getCurrentGroupId(con)) {
						select = "selected";
					}
					tsb.append("<option  value='" + gid + "'   " + select + " >" + gname + "</option>");
				}
				tsb.append("</select>");
				sb.append("<tr><td class=flownextnodeband  align='center'>以" + tsb.toString()
						+ "岗位受理本工作</td></tr>");
			}

			sb.append("<tr><td class=flownextnodeband>");
			sb.append("<table id=toolbar" + sid + " width='100%' border=0><tr>");

			sb.append(
					"<td align='center'><input type='button'   class='imgbutton'   onclick= ' OkWork(" + sid + ");' "
							+ " title='我同意继续执行，把工作递交到上面选中的人员，并自动在受理意见中加上“同意”'   value='&nbsp;提&nbsp;&nbsp;交&nbsp;'></td>");

			sb.append("</tr></table>");

			sb.append("</div>");
			sb.append("</td></tr></table><br>");

			ret.put("html", sb.toString());
			tm.stamp("全部完成");
			return ret;

		} catch (Exception e) {
			// Any exception above, including the user-facing messages, ends here with success set
			// to false; ret then falls through to the final return.
			ret.put("success", false);
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public static void BuildRadioButton(String ThisFlowEndNodeGuid, String box, int currentGroupId, int ThisWorkID, int unit, int ThisWorkOwner, Connection con, StringBuffer sb, String sid,
			String nextGuid, String executorid, int sameaslastcount, String groupid, String sameasguid, boolean sameasexecutor, boolean sameasworkmate, boolean sameasmasterleader,
			boolean sameasotherleader, boolean sameasparentleader, boolean sameasparentmasterleader, boolean sameasparentotherleader, boolean sameasdirectmasterleader, boolean sameasdirectotherleader,
			String relativeGuid, String relativeGroups, boolean limitBM, boolean limitDW, String dowhat, int needdays, boolean checked, User user) {

		// An end step with no executors falls back to "-1", which the token loop turns into the
		// work owner, so the hidden list is never empty.
		if (executorid.trim().equals("") && (nextGuid.equals(ThisFlowEndNodeGuid)))
			executorid = "-1";

		// Works on a copy of the template; each placeholder is found with indexOf, so only its
		// first occurrence is replaced.
		StringBuffer html = new StringBuffer(box);

		String s = nextGuid;
		s = s.replaceAll("-", "");
		String nextContainerID = "_" + sid + "_" + nextGuid.replaceAll("-", "");

		// 计算出最左边的标题以及建立下一个步骤的承载容器
		// roundrectangle
		// @title

		int p = html.indexOf("@title");

		String title = "<table border=0><tr>" + "<td rowspan=2>" + "<input type='checkbox'  " + "  id='committo_" + sid + "'  " + (checked ? " checked " : " ")

				+ "  value='" + s + "'" + "  onpropertychange =\"enableOrDisableUser(this, this.checked , " + sid + ",'" + s + "' );\" ></td>" + "<td  align='center'>" + dowhat + "</td></tr>";

		// The end step gets no deadline field; other steps get an editable day count that starts
		// at needdays and is greyed when the step is unchecked.
		if (!nextGuid.equals(ThisFlowEndNodeGuid))
			title += "<tr><td style='border-top:1px dotted gray'" + "   align='center'>请在" + "<input  style='border:0px;  border-bottom:1px solid gray;font-size:12px; background-color:"
					+ (checked ? "#ffffff" : "#e2e2e2") + ";' size=3  id='committo_" + sid + "_" + s + "_days' value='" + needdays + "'   >" + "个工作日内受理" + "</td></tr>";
		title += "</table>";

		// 替换成最左边的文字
		if (p >= 0)
			html.replace(p, p + 6, title);

		// 替换成下一步骤的容器ID
		p = html.indexOf("roundrectangle");
		if (p >= 0)
			html.replace(p, p + "roundrectangle".length(), "nextstepcontainer" + nextContainerID);

		// 逐条列出所有可能的候选人

		int ret = 0; // 0 为无法处理
		StringBuffer body = new StringBuffer(1024);

		StringTokenizer stk = new StringTokenizer(executorid, " ");
		int id = -1;
		int n;

		ArrayList toList = new ArrayList();

		// Order of the sources decides the order of the radios, and the first radio is
		// preselected: previous recipients come first, then the sameas rules, relative groups,
		// listed ids and group members.
		if (sameaslastcount > 0) {
			FlowUtil.addSameAsLastToList(con, sameaslastcount, user.getId(), nextGuid, toList);
		}

		if (sameasexecutor) {
			FlowUtil.addSameAsExecutorToList(con, ThisWorkID, sameasguid, toList);
		}

		if (sameasworkmate) {
			FlowUtil.addSameAsWorkmateToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		if (sameasmasterleader) {
			FlowUtil.addSameAsMasterLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		if (sameasotherleader) {
			FlowUtil.addSameAsOtherLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		if (sameasparentleader) {
			FlowUtil.addSameAsParentLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		if (sameasparentmasterleader) {
			FlowUtil.addSameAsParentMasterLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		if (sameasparentotherleader) {
			FlowUtil.addSameAsParentOtherLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}
		if (sameasdirectmasterleader) {
			FlowUtil.addSameAsDirectMasterLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		if (sameasdirectotherleader) {
			FlowUtil.addSameAsDirectOtherLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		//相关岗位处理
		if ((!relativeGuid.equals("")) && (!relativeGroups.equals(""))) {
			FlowUtil.addRelativeGroupUserToList(con, unit, ThisWorkID, relativeGuid, relativeGroups, limitBM, limitDW, toList);
		}

		// 将个人编号加入到列表中
		while (stk.hasMoreTokens()) {

			// Tokens that are not integers, as well as "-1", stand for the work owner. Example: "7
			// x" yields 7 and then the owner's id.
			String t = stk.nextToken().trim();
			if (t.equals(""))
				continue;
			try {
				id = new Integer(t);
			} catch (Exception e) {
				id = -1;
			}
			if (id == -1)
				id = ThisWorkOwner;

			// Integer equality is used by contains, so an id already added by an earlier source is
			// skipped.
			if (!toList.contains(new Integer(id)))
				toList.add(new Integer(id));

		}

		// 将小组用户编号加入列表中

		stk = new StringTokenizer(groupid, " ");
		DataStore_2 dsGroupUser = null;
		// The member query is created only when groupid has tokens, and it is re-retrieved with a
		// group filter for each group id.
		if (stk.hasMoreElements())
			dsGroupUser = DataStoreFactory.newDataStore(con, "select user_id from oa_myfriend ");
		while (stk.hasMoreTokens()) {

			String t = stk.nextToken().trim();
			if (t.equals(""))
				continue;
			// Group tokens are parsed without a fallback, so a non-numeric group token throws
			// NumberFormatException out of this method.
			id = new Integer(t);

			dsGroupUser.retrieve(" group_id = " + id);
			for (int k = 0; k < dsGroupUser.getRowCount(); k++) {
				id = dsGroupUser.getInt(k, "user_id");
				if (!toList.contains(new Integer(id)))
					toList.add(new Integer(id));
			}
		}

		// More than five candidates are wrapped in a scrolling box 100px high.
		if (toList.size() > 5) {
			body.append("<div style='width:100%;height:100px;overflow-y: auto; overflow-x: auto;'>");
		}

		boolean isfirst = true;
		for (int i = 0; i < toList.size(); i++) {
			id = ((Integer) toList.get(i)).intValue();
			String Checked = " ";
			if (isfirst) {
				Checked = " checked ";
				isfirst = false;
			}

			// An id of -2 renders a picker instead of a named user: the radio's value is the bare
			// guid, the hidden field starts at 0 and ChooseUserForNextStep fills in the chosen
			// person.
			if (id == -2) {
				body.append("<input id='committo_" + sid + "_" + s + "'  " + (checked ? "" : "  disabled ") +

						"   name='committo_" + sid + "_" + s + "'    " + " type='radio'  " + Checked + " value='" + nextGuid + "'>"

						+ "<input type='hidden'  id='committo_" + sid + "_" + s + "_useridcontainer'  value='0'>"

						+ "<span id=committowho_" + s + "_" + sid + "></span>" +

						"<span class=asbutton onclick=\"ChooseUserForNextStep(" + sid + " ,'" + s + "' , 'committo_" + sid + "_" + s + "' );\" >"
						+ "<img src='image/selectuser2.gif' align='absmiddle'></span>&nbsp;<span id=committowho_" + s + "_" + sid + "_state></span>");
			} else {
				// For real users the radio's value is "guid,userid", followed by the full name and
				// the user's current work state.
				body.append("<input id='committo_" + sid + "_" + s + "'  " + (checked ? "" : "  disabled ")

						+ "   name='committo_" + sid + "_" + s + "'    " + " type='radio'  " + Checked + " value='" + nextGuid + "," + id + "'" + ">"

						+ User.UserID2FullName(id) + "<font color='#66999b'>" + User.GetWorkState(con, id) + "</font>");
			}
			body.append("<br>");
		}

		if (toList.size() > 5) {
			body.append("</div>");
		}

		// For the end step the candidate list stays in the page but hidden, with only the end
		// label shown.
		if (nextGuid.equals(ThisFlowEndNodeGuid)) {
			// 结束步骤只显示“结束”，候选人列表隐藏
			body.insert(0, "结束<span style='display:none'>");
			body.append("</span>");
		}

		p = html.indexOf("@body");
		// 5 is the length of "@body".
		if (p >= 0)
			html.replace(p, p + 5, body.toString());

		// The escaped markup is captured before the hidden span is appended, so the span carries a
		// copy of the block without itself in its title.
		String es = Escape.escape(html.toString());

		html.append("<span id=nextstepcontainer" + nextContainerID + "_outhtml   style='display:none'  title='"
				+ es + "'></span>");

		sb.append(html);

	}

	/**
	 * Same as the full overload with forceScriptRunOnServer set to true.
	 */
	public static int theStepisOnlyOneCandidate(User user, Connection con, int workid, int priorStepUserId,
			int priorStepUserGroup, String nodeGuid) throws Exception {

		return theStepisOnlyOneCandidate(user, con, workid, priorStepUserId, priorStepUserGroup, nodeGuid, true);

	}

	/**
	 * Returns the single candidate user id for nodeGuid, or -1 when the node is the flow's end
	 * node or has zero or several candidates. It exits as soon as a second distinct candidate
	 * appears. Unit comes from the prior step's user and the group from priorStepUserGroup, not
	 * from the calling user.
	 */
	public static int theStepisOnlyOneCandidate(User user, Connection con, int workid, int priorStepUserId,
			int priorStepUserGroup, String nodeGuid, boolean forceScriptRunOnServer) throws Exception {

		DataStore_2 ds = DataStoreFactory.newDataStore();
		ds.setConnection(con);
		ds.setSelect(
				"select  id , state, flowid  ,userid , guid,subject   from oa_mywork where id=" + workid);
		ds.retrieve();

		if (ds.getRowCount() == 0)
			throw new Exception("该工作id=" + workid + "不存在");
		int flowid = ds.getInt(0, "flowid");
		String FirstNodeGuid = FlowUtil.GetFlowFirstStepGUID(con, flowid);

		int ThisWorkOwner = ds.getInt(0, "userid");
		String ThisWorkGuid = ds.getString(0, "guid");
		String ThisFlowStartNodeGuid = FlowUtil.GetFlowStartGUID(con, flowid);
		String ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, flowid);

		// The end node has no executor, so it never yields a single candidate.
		if (nodeGuid.equals(ThisFlowEndNodeGuid))
			return -1;

		String sql = "select  " + "  executorid ,  groupid ,  executoridscript,  type_   , "
				+ "  sameasguid ,  sameasexecutor,  sameasworkmate, sameasmasterleader,  sameasotherleader ,sameasparentleader,  "
				+ "relativeguid,  relativegroup,  relativegrouplimitbm ,  relativegrouplimitdw,  " + "   scriptrunonserver  nodescriptrunonserver   from  "
				+ " oa_flow_node   where    guid  ='" + quoteLiteral(nodeGuid) + "'  ";

		FF.log(sql);

		DataStore_2 dsNode = DataStoreFactory.newDataStore(con, sql);
		dsNode.retrieve();
		if (dsNode.getRowCount() == 0) {
			throw new Exception("无法检索出guid=" + nodeGuid + "的步骤的设置");
		}

		int currentGroupId = priorStepUserGroup;
		int ThisWorkID = workid;
		int unit = User.UserID2UnitID(priorStepUserId);

		String nextGuid = nodeGuid;

		String executoridScript = dsNode.getString(0, "executoridscript");
		int nodescriptrunonserver = dsNode.getInt(0, "nodescriptrunonserver");

		String scriptUserList = "";

		if (!executoridScript.trim().equals("")) {
			// With forceScriptRunOnServer false, a script marked client-side is still run here on
			// the server.
			if (nodescriptrunonserver == 0 && forceScriptRunOnServer) {
				throw new Exception("由于候选执行人需要使用脚本进行确定，并且被设置成在客户端运行，因此无法进行快速递交操作。");
			}

			// A new IMFlow gives this static method its own engine through getFSE.
			IMFlow imf = new IMFlow();
			// 在服务器端运行脚本
			FlowScriptEngineOnServer fse = imf.getFSE(user, workid, ThisWorkGuid, executoridScript);
			scriptUserList = fse.toString(fse.RunScript("getExecutor", new Object[] {}, 300));
			scriptUserList = FF.replaceAll(scriptUserList, ",", " ");
		}

		// Script ids are joined to the configured executorid with spaces, so both are split by the
		// token loop below.
		String executorid = dsNode.getString(0, "executorid") + "  " + scriptUserList;
		String groupid = dsNode.getString(0, "groupid");

		String sameasguid = dsNode.getString(0, "sameasguid");

		boolean sameasexecutor = dsNode.getInt(0, "sameasexecutor") == 1;
		boolean sameasworkmate = dsNode.getInt(0, "sameasworkmate") == 1;
		boolean sameasmasterleader = dsNode.getInt(0, "sameasmasterleader") == 1;
		boolean sameasotherleader = dsNode.getInt(0, "sameasotherleader") == 1;
		boolean sameasparentleader = dsNode.getInt(0, "sameasparentleader") == 1;
		boolean sameasparentmasterleader = dsNode.getInt(0, "sameasparentmasterleader") == 1;
		boolean sameasparentotherleader = dsNode.getInt(0, "sameasparentotherleader") == 1;
		boolean sameasdirectmasterleader = dsNode.getInt(0, "sameasdirectmasterleader") == 1;
		boolean sameasdirectotherleader = dsNode.getInt(0, "sameasdirectotherleader") == 1;

		String relativeGuid = dsNode.getString(0, "relativeguid");
		String relativeGroups = dsNode.getString(0, "relativegroup");
		boolean limitBM = dsNode.getInt(0, "relativegrouplimitbm") == 1;
		boolean limitDW = dsNode.getInt(0, "relativegrouplimitdw") == 1;

		StringTokenizer stk = new StringTokenizer(executorid, " ");
		int id = -1;
		int n;

		// Unlike BuildRadioButton, the sameaslast source is not consulted here.
		ArrayList toList = new ArrayList();

		if (sameasexecutor) {
			FlowUtil.addSameAsExecutorToList(con, ThisWorkID, sameasguid, toList);
		}

		if (sameasworkmate) {
			FlowUtil.addSameAsWorkmateToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		if (sameasmasterleader) {
			FlowUtil.addSameAsMasterLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		if (sameasotherleader) {
			FlowUtil.addSameAsOtherLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		if (sameasparentleader) {
			FlowUtil.addSameAsParentLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		if (sameasparentmasterleader) {
			FlowUtil.addSameAsParentMasterLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		if (sameasparentotherleader) {
			FlowUtil.addSameAsParentOtherLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}
		if (sameasdirectmasterleader) {
			FlowUtil.addSameAsDirectMasterLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		if (sameasdirectotherleader) {
			FlowUtil.addSameAsDirectOtherLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
		}

		//相关岗位处理
		if ((!relativeGuid.equals("")) && (!relativeGroups.equals(""))) {
			FlowUtil.addRelativeGroupUserToList(con, unit, ThisWorkID, relativeGuid, relativeGroups, limitBM, limitDW, toList);
		}

		// Two or more from the rule-based sources already rule out a single candidate, so the
		// executor and group parsing is skipped.
		if (toList.size() > 1)
			return -1;

		// 将个人编号加入到列表中
		while (stk.hasMoreTokens()) {

			String t = stk.nextToken().trim();
			if (t.equals(""))
				continue;
			try {
				id = new Integer(t);
			} catch (Exception e) {
				id = -1;
			}
			// As in BuildRadioButton, "-1" or a non-numeric token stands for the work owner.
			if (id == -1)
				id = ThisWorkOwner;

			if (!toList.contains(new Integer(id)))
				toList.add(new Integer(id));

			if (toList.size() > 1)
				return -1;
		}

		// 将小组用户编号加入列表中

		stk = new StringTokenizer(groupid, " ");
		DataStore_2 dsGroupUser = null;
		if (stk.hasMoreElements())
			dsGroupUser = DataStoreFactory.newDataStore(con, "select user_id from oa_myfriend ");
		while (stk.hasMoreTokens()) {

			String t = stk.nextToken().trim();
			if (t.equals(""))
				continue;
			id = new Integer(t);

			dsGroupUser.retrieve(" group_id = " + id);
			for (int k = 0; k < dsGroupUser.getRowCount(); k++) {
				id = dsGroupUser.getInt(k, "user_id");
				// Group members with id -2, the picker entry, are not counted as candidates.
				if (id != -2) {
					if (!toList.contains(new Integer(id)))
						toList.add(new Integer(id));
					if (toList.size() > 1)
						return -1;
				}

			}
		}

		if (toList.size() > 1)
			return -1;

		// An empty list also returns -1, so callers cannot tell "none" from "several" by the
		// result.
		if (toList.size() == 0)
			return -1;

		// 从toList中选择第一个
		return ((Integer) toList.get(0)).intValue();

	}

	/**
	 * Escapes a value for a single-quoted SQL literal by doubling backslashes and single quotes,
	 * and turns null into an empty string. Example: it's becomes it''s.
	 */
	private static String quoteLiteral(String value) {
		if (value == null)
			return "";
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	public static void main(String argc[]) {
		// Prints the filter string after applying Escape.escape twice.
		String s = "oa_mywork_process.processinim=0 and oa_mywork_process.thirddate like '{slh%'";
		System.out.println(Escape.escape(Escape.escape(s)));
	}

}
