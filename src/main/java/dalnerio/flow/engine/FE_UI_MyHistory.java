/*
 * Builds the HTML fragment that shows the current user's own handling history for one work item.
 * While the work is still in progress, it also adds controls to withdraw submissions or to submit
 * to further next steps. getMyHistoryHTML loads the work row into instance fields, then calls
 * MyProcessHistory, which renders each of the user's process records and calls PassHistory for the
 * submissions made from each one. PassHistory reads ThisWorkState, FlowID, UserID, ThisWorkID and
 * user, so getMyHistoryHTML must set them first. Hidden script divs collect in
 * needValidateEdgeHTML, are appended after the history, and the whole result is escaped and
 * wrapped in an ok/html envelope.
 */
package dalnerio.flow.engine;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class FE_UI_MyHistory
{

	/**
	 * Pattern used by yyyyMMddHHmm for the submission time column: dotted date, then 24-hour time
	 * to the minute, with no seconds.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm");

	/**
	 * Loaded from a template file on the first call to getMyHistoryHTML and kept in this static
	 * field for every later call and instance.
	 */
	private static String box = null;

	private static String titleBand = null;

	private static final String nodeBand = "<table border=0  cellpadding= 0  cellspacing=1   class= flownodebandmain>"
			+ "<tr><td class=flownodeband2  ><table border=0  width='100%'><tr><td><img src='@icon'></td><td align='center' nowrap>@title</td>"
			+ "<td width='90%'></td></tr></table></td></tr></table>";

	/**
	 * Icon placed before the hint text in the no-flow submit panel built by PassHistory.
	 */
	private static final String TipIMG = "<img src='image/icon4.gif' width='16' height='16' align='absmiddle'>";

	/**
	 * Set from the request in getMyHistoryHTML and handed on to FE_UI_Submit.BuildRadioButton for
	 * each next step offered.
	 */
	private User user;
	public int UserID = 0; // 当前用户
	public int UNIT = 0;

	public int FlowID = 0; // 流程ID
	public int TemplateID = 0; // 模板ID

	private static String HLINE = "<hr size=1 color='#DBDBAC'>";

	/**
	 * When true, PassHistory shows a free-form recipient input and a 重新递交 button calling
	 * OkWorkNoFlow, instead of the standard prompt and the 递交 button calling OkWork.
	 */
	public boolean isNoFlowWork = false; // 非流程工作

	public int NoFlow = 0; // 无流程

	/**
	 * Passed through unchanged to BuildRadioButton.
	 */
	public int TType = 2;

	public String ThisFlowStartNodeGuid = ""; // 该流程的开始GUID

	public String ThisFlowEndNodeGuid = ""; // 该流程的结束GUID

	public String ThisFlowFirstStepGUID = ""; // 该流程的第一步

	public int ThisWorkState; // 该工作的状态

	public int ThisWorkOwner = 0; // 该工作的所有者

	public int ThisWorkID = 0; // 该工作的ID

	public String ThisWorkGuid = ""; // 该工作的GUID

	/**
	 * Suffix counter for the hidden script div ids; starting at 100, the first pending next step
	 * gets ids ending in 100, the second 101, and so on.
	 */
	public int needValidateEdgeCount = 100;

	/**
	 * getMyHistoryHTML opens this with a hidden div before rendering, PassHistory adds script divs
	 * to it, and it is closed and appended after the history only when some history was rendered.
	 */
	public StringBuffer needValidateEdgeHTML = new StringBuffer(1024);

	public String GuessDoSomething = "view";

	public ArrayList preComment = null;

	public int preCommentCount = 0;

	/**
	 * Returns "<ok>true</ok><html>…</html>" with the escaped history, or
	 * "<ok>false</ok><error>…</error>" with the exception message. A user with no matching process
	 * records still gets ok true with an empty html element.
	 */
	public String getMyHistoryHTML(HttpServletRequest req, int workID)
	{
		String ret = "";

		TimeMark tm = new TimeMark();

		user = User.getUserFromRequest(req);

		UserID = user.getId();

		UNIT = user.getUnit();

		ThisWorkID = workID;

		// Lazy load on first use; both templates need the request to be located.
		if (box == null)
		{
			box = FF.GetTemplateFileHTML(req, "roundrectangle2.htm");
		}

		if (titleBand == null)
		{
			titleBand = FF.GetTemplateFileHTML(req, "template/title.template");
		}

		DBF dbf = DBF.getInstance();

		Connection con = null;

		try
		{

			con = dbf.getConnection();

			// ---------------------------------------------
			// 得到基本信息
			// ----------------------------------------------
			String sql = "Select *   from oa_mywork where id=" + ThisWorkID;

			// Only row 0 of the result is read below, so the work id is expected to select a
			// single row.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);

			ds.retrieve();

			int rateddays = ds.getInt(0, "rateddays");

			Date darriveddate = ds.getDate(0, "rq");

			FlowID = ds.getInt(0, "flowid");

			TemplateID = ds.getInt(0, "templateid");

			// These flow values are stored in fields, and later steps read them instead of
			// querying again.
			ThisFlowFirstStepGUID = FlowUtil.GetFlowFirstStepGUID(con, FlowID);

			// ------------------------------------
			// 得到该工作状态
			// --------------------------------
			ThisWorkState = ds.getInt(0, "state");

			ThisWorkOwner = ds.getInt(0, "userid");

			ThisWorkGuid = ds.getString(0, "guid");

			// ------------------------------------
			// 得到起始GUID
			// --------------------------------
			ThisFlowStartNodeGuid = FlowUtil.GetFlowStartGUID(con, ds 
					.getInt(0, "flowid"));

			// The field set here holds the end node GUID; PassHistory works out its own local copy
			// from the flowid of its first pass row.
			ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, ds 
					.getInt(0, "flowid"));

			StringBuffer sb = new StringBuffer(1024);
			String html = "";

			// ---------------------------------------------
			// 显示我的流程处理历史
			// ----------------------------------------------

			needValidateEdgeHTML.append("<div style=\"display:none\">");

			// Appends the visible history to sb; through PassHistory it may also append script
			// divs to needValidateEdgeHTML.
			MyProcessHistory(req, con, sb);

			// ---------------------------------------------
			// 显示需要验证的关系
			// ----------------------------------------------

			if (sb.length() > 0)
			{
				// Closed only here, so when sb is empty the opened hidden div is never output and
				// html stays empty.
				needValidateEdgeHTML.append("</div>");

				sb.append(needValidateEdgeHTML.toString());

				// The whole fragment, hidden scripts included, goes through Escape.escape before
				// being placed inside the html element.
				html = Escape.escape(sb.toString());

			}

			ret = "<ok>true</ok><html>" + html + "</html>";

		}
		catch (Exception e)
		{

			// Returning from catch still runs the finally block, so the connection is released on
			// both paths.
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";

			return ret;
		}
		finally
		{

			dbf.ReleaseConnection(con);

		}

		return ret;
	}

	public void MyProcessHistory(HttpServletRequest req, Connection con,
			StringBuffer sb)
	{

		// Selects this user's process records for the work, leaves out states 0 and 3, and sorts
		// them oldest first so the history reads in order.
		String sql = "select  *  from oa_mywork_process where  state<>0 and state<>3 and executorid="
				+ UserID
				+ " and  workid="
				+ ThisWorkID
				+ "   order by processdate asc";

		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);

		ds.retrieve();

		for (int i = 0; i < ds.getRowCount(); i++)
		{
			// The row id becomes part of element ids in PassHistory (myprocesshistory_, touser_,
			// toolbar, next-step containers), tying the controls to this record.
			String sid = ds.getString(i, "id");

			String s = nodeBand;

			s = s.replaceAll("@icon", "image/flow3.gif");

			String t = "";

			t += FlowUtil.GUID2NodeName2(con, ds .getString(
					i, "nodeguid"));

			// State -1 marks a record where the user stopped the work, and a red notice is added
			// after the node name.
			if (ds.getInt(i, "state") == -1)
			{
				t += "时<font color=red>中止了工作</font>";
			}

			s = s.replaceAll("@title", t);

			sb.append(s);

			sb.append("<br>");

			t = ds.getString(i, "content");

			if (t.length() > 0)
			{
				// The comment is HTML-encoded, so characters such as < and & show as text inside
				// the markup.
				sb.append("<font   color='#60a060'>办理意见：</font>" + htmlEncode(t));
				sb.append("<br>");
			}

			// Renders the submissions made from this process record, using its GUID, its row id
			// for element ids, and its node GUID to find the outgoing edges.
			PassHistory(req, con, sb, ds.getString(i, "guid"), sid, ds 
					.getString(i, "nodeguid"));

			sb.append("<br>");

		}

	}

	// -----------------------------------------
	// 显示递交信息
	// -----------------------------------------

	public void PassHistory(HttpServletRequest req, Connection con,
			StringBuffer sb, String processGuid, String sid,
			String processNodeGuid)
	{

		// -----------------------------------------------------
		// 看看是否有下一步
		// -----------------------------------------------------

		int NextStepCount = 0;

		// PassHistory renders one row for each submission made from the given process, sorted by
		// commit time, followed by a submit panel while the work is open.
		String sql = "select   *     from oa_mywork_pass  where   process_guid_from='"
				+ processGuid + "'   order by commitdate  asc";

		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);

		ds.retrieve();

		// With no submissions it shows only a placeholder and returns, so no submit panel appears
		// even when the work is still open.
		if (ds.getRowCount() == 0)
		{
			// ------------------------
			// 没有过程，显示等待递交信息
			// -----------------------------
			sb.append("<span id=myprocesshistory_" + sid
					+ "  style='display:'>尚未递交给任何人</span>");
			return;
		}

		/* -----------------------------------------
		 * 具体递交信息如下
		 * 时间  递交给谁 做何处理  受理状态  操作
		 * -----------------------------------------*/

		String ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, ds 
				.getInt(0, "flowid"));

		// A local end node GUID, taken from the first pass row's flowid, shadows the field and is
		// used for all end-node checks below; the table has five columns: time, recipient, action,
		// status, operation.
		sb.append("  <table class=flownodebandmain border=0 cellpadding=2 cellspacing=1 ><tr><td class=flowhistorytitle>时间</td><td  class=flowhistorytitle>递交给谁</td><td  class=flowhistorytitle>做何处理</td><td  class=flowhistorytitle nowrap>受理状态</td><td  class=flowhistorytitle nowrap>操作</td></tr>");

		for (int i = 0; i < ds.getRowCount(); i++)
		{
			sb.append("<tr>");

			// -----------------------------
			// 递交时间
			// ------------------------------
			sb.append("<td nowrap  bgcolor=white>");

			// A null commit date leaves the time cell empty.
			Object obj = ds.getValue(i, "commitdate");

			if (obj != null)
			{
				sb.append(yyyyMMddHHmm((java.util.Date) obj));
			}
			sb.append("</td>");

			// -----------------------------
			// 递交给谁
			// ------------------------------
			sb.append("<td  bgcolor=white>");

			int userid_to = ds.getInt(i, "userid_to");

			int userid_to_origin = ds.getInt(i, "userid_to_origin");

			String toUserName = User.UserID2FullName(userid_to);

			// When the user who actually took the work differs from the original recipient, both
			// names are shown.
			if (userid_to == userid_to_origin)
			{
				sb.append(toUserName);
			}
			else
			{
				String byWhoWork = User.UserID2FullName(userid_to_origin);
				sb.append("最初由" + byWhoWork + "受理");
				sb.append("<br>实际由" + toUserName + "受理");
			}

			sb.append("</td>");

			// -----------------------------
			// 做何处理
			// ------------------------------

			sb.append("<td  bgcolor=white align='center'>");

			// Used for the action column and for the end-node comparisons that pick the status
			// label and the withdraw caption.
			String nodeguid_to = ds.getString(i, "nodeguid_to");

			sb.append(FlowUtil.GUID2NodeName2(con, nodeguid_to));

			sb.append("</td >");

			// -------------------------------------
			// 受理状态,签收 或 未签收
			// --------------------------------------
			sb.append("<td  bgcolor=white>");

			String process_guid_to = ds.getString(i, "process_guid_to");

			int state = 0;

			state = ds.getInt(i, "state");

			// State 1 means signed; submissions to the end node are left out here, so they get no
			// signed label.
			if (state == 1 && (!nodeguid_to.equals(ThisFlowEndNodeGuid)))
			{
				sb.append("<span title='" + toUserName
						+ " 已经被签收，不能撤回'>已经签收</span>");

			}

			// State 0 means not yet signed; the label depends on whether the work itself is still
			// in state 0, meaning in progress.
			if (state == 0)
			{

				if (ThisWorkState == 0)
				{

					sb.append("<span title='" + toUserName + "正待签收'>等待签收</span>");

				}
				else
				{
					sb
							.append("<span title='"
									+ toUserName
									+ "没有签收，但工作已经结束，不需要再处理'>不需要再处理</span>");
				}

			}

			// State -2 means the work was returned; the return reason is HTML-encoded and shown in
			// red while the work is open.
			if (state == -2)
			{
				if (ThisWorkState == 0)
				{
					sb.append("<span title='"
							+ toUserName
							+ "工作被退回，等待我签收'>因<font color=red>"
							+ htmlEncode(ds.getString(i, "untreadreason"))
							+ "</font>被退回，等待我签收</span>");
				}
				else
				{
					sb
							.append("<span title='"
									+ toUserName
									+ "没有签收，但工作已经结束，不需要再处理'>不需要再处理</span>");
				}
			}

			sb.append("</td>");

			// -------------------------------------
			// 操作
			// --------------------------------------
			sb.append("<td  bgcolor=white>");

			// Withdraw controls appear for an unsigned submission on open work, or for any
			// submission to the end node, where the caption becomes 撤销结束.
			if ((state == 0 && ThisWorkState == 0)
					|| nodeguid_to.equals(ThisFlowEndNodeGuid))
			{
				String caption = "撤回";

				if (nodeguid_to.equals(ThisFlowEndNodeGuid))
				{
					caption = "撤销结束";
				}

				// A fresh GUID with its dashes removed and an "a" prefix gives a unique id,
				// linking the button to the hidden reason row opened below.
				String tid = "a" + DataStoreFactory.newGUID().replaceAll("-", "");

				sb.append("<input type='button'  style='font-size:12px'  onclick=' document.getElementById(\""
						+ tid + "\").style.display=\"\"  ;'   value='"
						+ caption + "'>");

				sb.append("</td>");
				sb.append("</tr>");

				sb.append("<tr id=" + tid + "  style='display:none'>");
				sb.append("<td colspan=5  bgcolor=white>");

				// ---------------------------------------
				// 获得撤回理由
				// ---------------------------------------

				sql = "select reason1 from oa_flow_edge where from_guid='"
						+ ds 
								.getString(i, "nodeguid_from")
						+ "' and to_guid='" + ds .getString(i, "nodeguid_to")
						+ "'";

				DataStore_2 dsEdge = DataStoreFactory.newDataStore(con, sql);

				dsEdge.retrieve();

				String reason = "";

				// Preset reasons are used only when exactly one edge row matches; otherwise the
				// list is empty and only the free-text box appears.
				if (dsEdge.getRowCount() == 1)
				{
					reason = dsEdge.getString(0, "reason1");
				}

				// The reason text is split on newlines and blank lines are skipped; for example
				// "A\n\nB" gives two checkboxes, A and B, each with the id chk_ plus tid.
				StringTokenizer stk = new StringTokenizer(reason, "\n");

				sb.append("<table border=0 align='center' width='80%'>");

				sb.append("<tr><td colspan=2> <b>请指定撤回的原因：</b></td></tr>");

				while (stk.hasMoreElements())
				{
					String t = stk.nextToken().trim();

					if (t.equals(""))
					{
						continue;
					}

					sb.append("<tr><td width=10> <input type='checkbox'  id=chk_"
							+ tid
							+ "  value='"
							+ t
							+ "'></td><td width='99%'>" + t + "</td></tr>");
				}

				// Free-text reason box, found by the id input_ plus tid.
				sb.append("<tr><td></td><td>其它原因：</td><tr><td></td><td><input  id=input_"
						+ tid
						+ "  type='text' class='textbox95' col=50></td></tr>");

				// WithdrawWork gets the reason row id and the pass row id so the client can
				// collect the chosen reasons for that submission.
				sb
						.append("<tr><td></td><td   align='center'><input  onclick='WithdrawWork (\""
								+ tid
								+ "\","
								+ ds .getString(i, "id")
								+ ");'  type='button' value='撤回'>");

				sb
						.append(" <input   type='button' onclick='document.getElementById(\""
								+ tid
								+ "\").style.display=\"none\"  ; ' value='取消'></td></tr></table>");

			}

			// A returned submission on open work gets accept (ReceiveUntread) and reject
			// (RejectUntread) buttons keyed by the pass row id.
			if (state == -2 && ThisWorkState == 0)
			{
				sb
						.append(("<input type='button'  style='font-size:12px'  onclick='ReceiveUntread("
								+ ds .getString(i, "id") + "); "
								+ "title='我接收被退回的工作，重新处理'"
								+ "   value='签收'>&nbsp;"));

				sb
						.append(("<input type='button'  style='font-size:12px'  onclick='RejectUntread("
								+ ds .getString(i, "id")
								+ "); "
								+ "title='我拒绝被退回'"
								+ "    value='拒绝'>&nbsp;"));
			}

			sb.append("</td>");
			sb.append("</tr>");

		}

		sb.append("</table>");

		// ---------------------------------------
		// 如果该工作还在流转中，那么需要显示提交的操作栏
		// ---------------------------------------

		if (ThisWorkState == 0)
		{

			// 进入递交阶段！---------让用户选择递交给谁-----------------

			// 局部输入区放到表格中生成

			int pos = sb.length();

			// pos, taken just before this, marks where the submit panel starts, so the panel can
			// be deleted or prefixed with a reveal link once NeedCount is known.
			String tid = "a" + DataStoreFactory.newGUID().replaceAll("-", "");

			// The panel starts hidden and is shown through the link inserted at pos or hidden
			// again by its cancel button.
			sb
					.append("<table id="
							+ tid
							+ "  style='display:none' class=flownodebandmain border=0 cellpadding=2 cellspacing=1 >"
							+ "<tr><td class=flownodeband>");

			// ---------------------------------------------
			// 为当前的工作获取多个下一步，如果有的话，将下一步选择放入table中
			// 并最终计算下一步数，如果为0，那么将其删除
			// ----------------------------------------------
			sql = "select   a.to_guid ,  name, name2,a.comment_, b.needdays, b.executorid ,b.sameaslastcount,b.groupid,b.executoridscript, b.type_  , b.sameasguid , b.sameasexecutor, b.sameasworkmate,b.sameasmasterleader, b.sameasotherleader ,  b.sameasparentleader, b.sameasparentotherleader ,b.sameasparentmasterleader,  b.sameasdirectotherleader, b.sameasdirectmasterleader ,   b.relativeguid, b.relativegroup,b.relativegrouplimitbm , b.relativegrouplimitdw, a.script  ,a.script2  , b.multiprocess ,b.multisession  "
					+ "\t\tfrom oa_flow_edge a , oa_flow_node b  where   a.to_guid = b.guid and  a.flowid="
					+ String.valueOf(FlowID)
					+ " and a.from_guid='"
					+ processNodeGuid + "'  order by groupno asc ";

			// Outgoing edges from this process's node in the current flow, joined to their target
			// nodes and ordered by groupno; every column is read below for one next-step choice.
			DataStore_2 dsNode = DataStoreFactory.newDataStore(con, sql);

			dsNode.retrieve();

			// -------------------------------------
			// 非流程型工作，需要选择重新提交给哪个人，然后调用递交功能，
			// 用本来的递交画面
			// ------------------------------------

			if (isNoFlowWork)
			{
				// In no-flow mode the user types or picks recipients by name; the touser_ input
				// and ChooseUser both use the record's sid.
				sb
						.append("<img src='image/ok2.gif' width='16' height='16' align='absmiddle'>请指定需要提交给哪些人员，并点击[提交]："
								+ "</td></tr><td class=flownextnodeband>");

				sb
						.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;输入或选择需要提交给哪些人员，在点击[提交]后，本工作就提交给这些指定人员了。之后您还可以撤回那些尚未处理的提交，当您取消了所有的提交后，您需要重新进行批阅。</td></tr><tr><td class=flownextnodeband> <table border=0 width='100%'><tr><td width='90%'><input class='textbox' id=touser_" 
								+ sid
								+ "  title='多个人员姓名之间用空格分开'></td><td nowrap>"
								+ "<span class='asbutton' onclick='ChooseUser("
								+ sid
								+ ");'>[<img src='image/user.gif' align='absmiddle'>选择人员]</span></td></tr></table> "
								+ "&nbsp;&nbsp;&nbsp;&nbsp;"
								+ TipIMG
								+ "多个人员姓名之间用空格分开，如果不指定提交给哪些人员，表示本工作在我处理后就结束了。"
								+ "");

			}

			// ---------------------------------------
			// 提示用户可以提交的情况
			// 根据不同的提交方式显示不同类型的提示
			// ---------------------------------------
			else
			{
				// The standard prompt; the choices come from the edge rows below.
				sb.append("<img src='image/passtonext.gif' width='16' height='16' align='absmiddle'>请选择需要重新提交给哪些人员，并点击[提交]："
						+ "</td></tr><td class=flownextnodeband>");
			}

			// Counts all outgoing edges, while NeedCount counts only those not yet submitted to;
			// for example, three edges with one already passed give NeedCount 2.
			NextStepCount = dsNode.getRowCount();

			sb.append("<table border=0 "
					+ ">"
					+ "<tr>");

			// -----------------------------------------
			// 获得需要明确提交的节点，生成界面
			// ----------------------------------------
			int NeedCount = 0;

			for (int k = 0; k < NextStepCount; k++)
			{
				// ---------------------------------------
				// 得到一个到达的节点
				// ---------------------------------------
				String nextGuid = dsNode.getString(k, "to_guid");

				// ---------------------------------------
				// 看看是否已经递交给了
				// ---------------------------------------
				if (ds 
						.find(" nodeguid_to==\"" + nextGuid + "\"", 0, 9999) < 0)
				{

					// find returns a negative value when no pass row targets this node, so only
					// next steps not yet submitted to are offered.
					NeedCount++;

					String Script = dsNode.getString(k, "script");
					String Script2 = dsNode.getString(k, "script2");

					String executoridScript = dsNode.getString(k,
							"executoridscript");

					// This container id joins the choice made by BuildRadioButton to its hidden
					// script divs through their title attribute.
					String nextContainerID = "_" + sid + "_"
							+ nextGuid.replaceAll("-", "");

					// 把JS生成到隐藏区
					needValidateEdgeHTML
							.append("<div  id=edgevalidatescript_"
									+ String.valueOf(needValidateEdgeCount)
									+ "   title='" + nextContainerID + "'"
									+ ">" + Escape.escape(Script) + "</div>\n");

					// Three divs (edge script, edge script 2, executor script) share one counter
					// suffix, so the client can read them as a set.
					needValidateEdgeHTML
							.append("<div  id=edgevalidatescript2_"
									+ String.valueOf(needValidateEdgeCount)
									+ "   title='" + nextContainerID + "'"
									+ ">" + Escape.escape(Script2) + "</div>\n");

					needValidateEdgeHTML
							.append("<div  id=nodeexecutoridscript_"
									+ String.valueOf(needValidateEdgeCount)
									+ "   title='" + nextContainerID + "'"
									+ ">" + Escape.escape(executoridScript)
									+ "</div>\n");

					// Incremented only for offered steps, so the suffixes have no gaps.
					needValidateEdgeCount++;

					sb.append("<td  align='center' valign='top'>");

					// Renders the choice for one next node, turning each flag column into a
					// boolean by comparing it to 1.
					FE_UI_Submit.BuildRadioButton(req, con, sb, sid, nextGuid,
							dsNode.getString(k, "executorid"), 
								dsNode .getInt(k, "sameaslastcount"), 
									dsNode.getString(k, "groupid"), 
										dsNode .getString(k, "sameasguid"), dsNode
							.getInt(k, "sameasexecutor") == 1, dsNode.getInt(k,
							"sameasworkmate") == 1, dsNode.getInt(k,
							"sameasmasterleader") == 1, dsNode.getInt(k,
							"sameasotherleader") == 1, dsNode.getInt(k,
							"sameasparentleader") == 1, dsNode.getInt(k,
							"sameasparentmasterleader") == 1, dsNode.getInt(k,
							"sameasparentotherleader") == 1, dsNode.getInt(k,
							"sameasdirectmasterleader") == 1, dsNode.getInt(k,
							"sameasdirectotherleader") == 1, 
								dsNode .getString(k, "relativeguid"), 
									dsNode .getString(k, "relativegroup"), 
							dsNode .getInt(k, "relativegrouplimitbm") == 1,
							dsNode.getInt(k, "relativegrouplimitdw") == 1, 
								dsNode .getString(k, "name2"), 
									dsNode .getString(k, "comment_"), 
							dsNode .getInt(k, "needdays"), false, ThisFlowEndNodeGuid,

							user, ThisWorkID, ThisWorkOwner, TType, 
							dsNode .getInt(k, "multiprocess") == 1, 
							dsNode .getInt(k, "multisession") == 1);

					sb.append("</td>");

				}

			}

			// --------------生成完直接递交选择之后------------------

			sb.append("</tr></table>");
			sb
					.append("<br><br></td></tr><td class=flownextnodeband>");

			sb
					.append("<table id=toolbar" + sid
							+ " width='100%' border=0><tr><td width='90%'></td>");

			// The toolbar button depends on the mode; the standard one also has a cancel link that
			// hides the panel again.
			if (isNoFlowWork)
			{
				sb
						.append("<td align='right'> "
								+ "<input type='button'  class='imgbutton'   onclick=' OkWorkNoFlow("
								+ sid
								+ "); '"
								+ "     title='我同意重新递交给他们，在点击本按钮后，工作将递交到上面指定的人员'  value='重新递交'></td>");

			}
			else
			{

				sb
						.append("<td align='right'>"
								+ "<table border=0><tr><td nowrap><span class='asbutton'  onclick=' document.getElementById(\""
								+ tid
								+ "\").style.display=\"none\"; '  >取消</span>&nbsp;&nbsp;</td><td>"
								+ "<input type='button'  class='imgbutton'   onclick='  OkWork("
								+ sid
								+ ");' "
								+ "   title='我同意递交给他们，在点击本按钮后，工作将递交到上面指定的人员' value='递交'"
								+ "  >"
								+ "</td></tr></table></td>");
			}

			sb.append("</tr></table>");

			sb.append("</td></tr></table>");

			// 如果没有需要提交的下一步，那么删除控制表
			if (NeedCount == 0)
			{
				// With nothing left to submit, everything appended since pos is removed; no script
				// divs were added in this case, because they are only appended for offered steps.
				sb.delete(pos, sb.length());
			}
			else
			{

				// --------------------------------
				// 放入一个控制表
				// --------------------------------

				sb
						.insert(
								pos,
								"<br>本步骤拥有多个下一步，您如果还想提交给更多的人处理，请点击"
										+ "<span class='asbutton'  onclick=' document.getElementById(\""
										+ tid + "\").style.display=\"\"; '  >这里</span>"
										+ "<br>");
			}

		}

	}

	/**
	 * Returns "" for null and replaces & < > " ' with entities; for example, a<b'c becomes
	 * a&lt;b&#39;c.
	 */
	private static String htmlEncode(String s)
	{
		if (s == null)
			return "";

		StringBuffer out = new StringBuffer(s.length() + 16);

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}

		return out.toString();
	}

	/**
	 * Returns "" for null; otherwise it formats with the shared SDF pattern.
	 */
	private static String yyyyMMddHHmm(java.util.Date d)
	{
		if (d == null)
			return "";

		return SDF.format(d);

	}

}
