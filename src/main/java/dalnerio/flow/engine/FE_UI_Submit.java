/*
 * Builds the HTML for a workflow submit panel and a JSON list of earlier steps a work can jump
 * back to. getSubmitHTML loads one work row into instance fields, then calls MyWork. MyWork
 * renders the caller's pending step: delegation notices, earlier opinions, one choice box per
 * outgoing edge (built by BuildRadioButton), the free-flow options, the toolbar and the deferral
 * lists. While MyWork runs, hidden edge-script divs collect in needValidateEdgeHTML, and the whole
 * result comes back as tagged sections. The static templates box, boxH, boxV and titleBand are
 * shared by all instances and must be loaded by initStaticVar before AllPassToMe or
 * BuildRadioButton read them.
 */
package dalnerio.flow.engine;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DBFunction;
import dalnerio.util.Escape;
import dalnerio.util.FF;

/**
 * Holds per-request state in public instance fields: getSubmitHTML fills them from the work row,
 * and MyWork and its helpers read them, so one instance serves one work and one user at a time.
 */
public class FE_UI_Submit
{
	/**
	 * Shared formatter behind yyyyMMddHHmm, with minute precision in the pattern "yyyy.MM.dd
	 * HH:mm".
	 */
	public final static SimpleDateFormat SDF = new SimpleDateFormat(
			"yyyy.MM.dd HH:mm");

	/**
	 * Template currently used for next-step boxes. MyWork sets it to boxH or boxV for each node
	 * before calling BuildRadioButton, which compares it with boxH to choose the layout.
	 */
	public static String box = null;

	/**
	 * Horizontal box template. It is reloaded on every initStaticVar call and is also the default
	 * value of box.
	 */
	public static String boxH = null;

	/**
	 * Vertical box template, chosen when a node has more than four outgoing edges.
	 */
	public static String boxV = null;

	public static String titleBand = null;

	private final static String nodeBand = "<table border=0  cellpadding= 0  cellspacing=1   class= flownodebandmain><tr><td class=flownodeband2  ><table border=0  width='100%'><tr><td><img src='@icon'></td><td align='center' nowrap>@title</td><td width='90%'></td></tr></table></td></tr></table>";

	private final static String TipIMG = "<img src='image/icon4.gif' width='16' height='16' align='absmiddle'>";

	private User user;

	/**
	 * Id of the requesting user, set from the request in freeStep and getSubmitHTML and used in
	 * nearly every query here.
	 */
	public int UserID = 0;

	/**
	 * Unit of the requesting user. MyWork passes it to FE_Util.getNextWorkDay to compute the
	 * deadline.
	 */
	public int UNIT = 0;

	public String moreAction;

	/**
	 * Flow of the loaded work. It limits the outgoing-edge query in MyWork to this flow.
	 */
	public int FlowID = 0;

	public int TemplateID = 0;

	/**
	 * Thin separator rule placed before and after opinion text in the suspended-work view.
	 */
	private static String HLINE = "<hr size=1 color='#DBDBAC'>";

	/**
	 * When true, MyWork adds a free-text recipient field and the OkWorkNoFlow submit button next
	 * to the normal edge boxes.
	 */
	public boolean isNoFlowWork = false;

	public int NoFlow = 0;

	/**
	 * Passed to BuildRadioButton, which emits the scripted-executor placeholder block only when
	 * this equals 2 and the output is not for mobile.
	 */
	public int TType = 2;

	/**
	 * Start node guid of the flow. In the suspended view, a process on this node is labelled with
	 * a fixed word instead of the node name.
	 */
	public String ThisFlowStartNodeGuid = "";

	/**
	 * End node guid. BuildRadioButton titles that edge with a fixed end label, drops its deadline
	 * row, keeps departed users and hides its person list.
	 */
	public String ThisFlowEndNodeGuid = "";

	/**
	 * First step guid of the flow. MyWork skips the earlier-opinions block when the current node
	 * is this step.
	 */
	public String ThisFlowFirstStepGUID = "";

	/**
	 * State read from the work row. The code here tests -1 (suspended: list suspended processes),
	 * 0 (running: full panel) and 1 (ended: empty html).
	 */
	public int ThisWorkState;

	public int ThisWorkOwner = 0;

	/**
	 * Work being rendered. Both entry points set it before any query uses it.
	 */
	public int ThisWorkID = 0;
	
	public String ThisWorkGuid = "";

	/**
	 * Running index shared by the four hidden script divs of each edge. It grows by one per edge,
	 * so the client can pair edgevalidatescript_N, edgevalidatescript2_N, nodeexecutoridscript_N
	 * and nodeexcludeexecutoridscript_N.
	 */
	public int needValidateEdgeCount = 0;

	/**
	 * Collects the hidden per-edge script divs. getSubmitHTML wraps it in a hidden div and appends
	 * it after the visible html.
	 */
	public StringBuffer needValidateEdgeHTML = new StringBuffer(1024);

	public ArrayList preComment = null;

	public int preCommentCount = 0;

	TimeMark tm = new TimeMark(true);
	
	/**
	 * Set when the caller passes "1". MyWork then wipes what it already rendered before the submit
	 * form, leaves out the collapse, delegate, cancel and dispatch buttons, and skips the deferral
	 * lists.
	 */
	boolean onlyNextStepInfo = false;
	
	/**
	 * Set when the caller passes "1". MyWork then leaves out the start time, deadline and edit
	 * span, and shows a short toolbar with only return and submit.
	 */
	boolean simpleMode = false;
	
	/**
	 * Process ids rendered by MyWork, as strings. Because MyWork renders at most one pending
	 * process, a successful call holds zero or one entry, for example ["57"].
	 */
	JSONArray processIDS= new JSONArray();
	
	/**
	 * 列出可以自由流转回去的已受理步骤（排除当前步骤）
	 */
	 public JSONObject freeStep(HttpServletRequest req, int workID , int processid){
		 // Result has "success" and "data". On success, data holds one object per earlier accepted
		 // (state 1) node and executor pair. On any exception, success is false and "message"
		 // carries the exception text.
		 JSONObject ret = new JSONObject();
		 this.user = User.getUserFromRequest(req);
			UserID = user.getId();
			this.UNIT = user.getUnit();
			this.ThisWorkID = workID;
			
			// Refreshes the shared templates. The JSON built here does not use them.
			initStaticVar(req);
			
			DBF dbf = DBF.getInstance();
			Connection con = null;
			try
			{
				con = dbf.getConnection();
				StringBuffer sb = new StringBuffer();
			
				
				// ThisWorkState is not read from the work row in this method, so this check sees
				// whatever value the instance already holds. A value of 1 ends the call with
				// success false.
				if (ThisWorkState == 1)
				{
					throw new Exception("工作已结束");
				}
				String nodeGuid= ""+processid;
				JSONArray  ja = new JSONArray();
				ret.put("data",ja);
				
				// Node of the process the user is on. It is used to leave the current node out of
				// the list, and it is echoed back as processNodeGuid.
				String thisNodeGuid= FF.GetStringFromSQL(con,"select nodeguid from oa_mywork_process where id="+processid);
				// Grouping merges repeated runs of the same node by the same executor into one
				// row, and ordering by the latest processdate puts the step handled longest ago
				// first. Example: node A by user 5 accepted at 9:00 and again at 11:00, and node B
				// by user 7 at 10:00, gives B first, then A.
				DataStore_2 freeDS = DataStoreFactory
				.newDataStore(
						con,
						"select    a.nodeguid  , b.code, a.executorid    from oa_mywork_process a , oa_flow_node b   where a.nodeguid =b.guid and   a.state=1 and  a.workid="
								+ ThisWorkID
								+ " group by a.nodeguid , b.code , a.executorid  order by max(a.processdate) asc"
				);
		int freeSubmitCount = freeDS.retrieve();
		for (int fi = 0; fi < freeSubmitCount; fi++)
		{
			String toNodeGuid = freeDS.getString(fi, "nodeguid");
			// Only the current node is skipped. If it is the only accepted node, data stays empty
			// and success is still true.
			if(toNodeGuid.equals(thisNodeGuid))
				continue;
			int executorid = freeDS.getInt(fi, "executorid");
			JSONObject js = new JSONObject();
			js.put("toNodeGuid",toNodeGuid);
			js.put("toNodeCode",freeDS.getString(fi, "code"));
			js.put("executorid",executorid);
			// Title is built from the executor's full name and the node name, around the two fixed
			// words of the template.
			js.put("title","交给"+User.UserID2FullName(executorid)
					+ "做"+ FlowUtil.GUID2NodeName(con, toNodeGuid));
			js.put("processid",processid);
			js.put("processNodeGuid",thisNodeGuid);
			ja.put(js);
		}
			ret.put("success", true);
			return ret;
			}catch (Exception e)
			{
				ret.put("success", false);
				ret.put("message", e.getMessage());
				return ret;
			}finally{
				// Runs on both the success and the failure path, so the connection is handed back
				// even when the early state check throws.
				dbf.ReleaseConnection(con);
			}
	 }
	
	/**
	 * 生成提交界面，返回 ok / html / newsanswer / processids 各段组成的结果
	 */
	public String getSubmitHTML(HttpServletRequest req, int workID,
			String moreaction , String onlyNextStepInfo_, String simpleMode_)
	{

		String ret = "";
		
		// Only the exact string "1" turns a mode on. A null argument throws here, before the try,
		// so it reaches the caller instead of coming back as an ok=false result.
		onlyNextStepInfo = onlyNextStepInfo_.equals("1");

		this.user = User.getUserFromRequest(req);
		UserID = user.getId();
		this.UNIT = user.getUnit();
		this.ThisWorkID = workID;
		
		simpleMode=simpleMode_.equals("1");
		
		moreAction = moreaction;
		initStaticVar(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			// Only row 0 is read, so workID must name an existing oa_mywork row. Every field below
			// comes from that row.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"Select *   from oa_mywork where id=" + ThisWorkID);
			ds.retrieve();

			int RateDays = ds.getInt(0, "rateddays");

			Date rq = (Date) ds.getDate(0, "rq");

			FlowID = ds.getInt(0, "flowid");
			TemplateID = ds.getInt(0, "templateid");

			// Loads the start, end and first-step guids that MyWork and BuildRadioButton compare
			// node guids against. They must be set before MyWork runs.
			ThisFlowFirstStepGUID = FlowUtil.GetFlowFirstStepGUID(con, FlowID);
			ThisWorkState = ds.getInt(0, "state");
			ThisWorkOwner = ds.getInt(0, "userid");
			ThisWorkGuid = ds.getString(0, "guid");
			ThisFlowStartNodeGuid = FlowUtil.GetFlowStartGUID(con, ds.getInt(0, "flowid"));
			ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, ds.getInt(0, "flowid"));

			StringBuffer sb = new StringBuffer(1024);
			StringBuffer sb1 = new StringBuffer(1024);
			StringBuffer sb2 = new StringBuffer(1024);
			StringBuffer newsAnswer = new StringBuffer(1024);

			// Opens the hidden wrapper before MyWork appends edge scripts and closes it
			// afterwards, so every script div ends up inside one display:none block after the
			// visible html.
			needValidateEdgeHTML.append("<div style=\"display:none\">");

			tm.stamp("准备工作");
			MyWork(req, con, sb, sb1, sb2, newsAnswer);
			tm.stamp("我的工作OK");
			needValidateEdgeHTML.append("</div>");
			sb.append(needValidateEdgeHTML.toString());

			String html = Escape.escape(sb
					.toString());
			
			tm.stamp("其它");
						
			// Output is tagged text. For example, success with one process gives
			// "<ok>true</ok><html>…</html><newsanswer>…</newsanswer><processids>[\"57\"]</processids>".
			// Only the html and newsanswer sections go through Escape.escape.
			ret = "<ok>true</ok>" + "<html>" + html + "</html>" + "<newsanswer>" + Escape.escape(newsAnswer
					.toString())
					+ "</newsanswer>"
					+ "<processids>"
					+ processIDS.toString()
					+ "</processids>";
			
		} catch (Exception e)
		{
			// On failure only the ok and error sections are returned, and the exception message is
			// inserted as is.
			ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		} finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * boxH and boxV are reloaded on every call and box is reset to horizontal, while titleBand is
	 * loaded once and then reused. Because these are statics, the values are shared by every
	 * instance.
	 */
	public static void initStaticVar(HttpServletRequest request)
	{
		boxH = FF.GetTemplateFileHTML(request, "roundrectangle2H.htm");
		boxV = FF.GetTemplateFileHTML(request, "roundrectangle2V.htm");
		box = boxH;
		if (titleBand == null)
		{
			titleBand = FF.GetTemplateFileHTML(request,
					"template/title.template");
		}
	}

	/**
	 * Builds the query for pass records in this work addressed to UserID that were not
	 * auto-submitted. A row is kept if it matches any of three cases: still unaccepted or without
	 * a target process; targeting a process that is pending or returned; or targeting
	 * now_process_guid. Rows come oldest commit first.
	 */
	public static String AllPassToMeSQL( Connection con ,  int ThisWorkID, int UserID ,
			String now_process_guid  )
	{
		// A null system_auto_submit counts as 0, so only manual passes are listed.
		String where0 = " ( workid="
				+ ThisWorkID
				+ "  and  userid_to="
				+ UserID
				+ " )  and "  +DBFunction.dbf_isnull( con ) +"(system_auto_submit,0)=0 ";
		// A null process_guid_to is mapped to a marker text, so the empty value and the null value
		// are both caught by one comparison.
		String where1 = "    (state=0  )  or   (  " +DBFunction.dbf_isnull( con ) +"( process_guid_to,'-null-')=''  or "
				+DBFunction.dbf_isnull( con )+"( process_guid_to,'-null-')='-null-' )  ";
		
		// Keeps passes whose target process still exists with state 0 (pending) or -2 (returned).
		String where2 = "    ( " +DBFunction.dbf_isnull( con )+"( process_guid_to,'-null-')<>'' and "
				+DBFunction.dbf_isnull( con )+"( process_guid_to,'-null-')<>'-null-' )  "
				+ "and  exists "
				+ "( select id from oa_mywork_process where guid= oa_mywork_pass.process_guid_to and "
				+ "( state=0 or state=-2 ))   ";
		
		// An empty guid is replaced with placeholder text, so where3 does not turn into a test for
		// an empty process_guid_to.
		if (now_process_guid.equals(""))
			now_process_guid = "not provide";
		String where3 = " " + " process_guid_to ='"
				+ now_process_guid + "'  ";

		String sql = "  select   *     from oa_mywork_pass "
				+ " where (" + where0 + " )  and  " + "( " + "("
				+ where1 + ")" + " or " + "(" + where2 + ")" + " or " + "("
				+ where3 + ")" + ") " + " order by commitdate  asc";

		if (UserID == 1)
		{
			FF.log(sql);
		}
		return sql;
	}

	/**
	 * 输出我可以接收/退回的递交列表。onlyTitle 为 true 时只输出标题并返回 false；
	 * showThis 控制列表是否展开显示。
	 */
	public static boolean AllPassToMe(Connection con, StringBuffer sb,
			int ThisWorkID, int UserID, int ThisWorkState,
			boolean onlyTitle, String now_process_guid , boolean showThis ) 
	{
		// The query runs even in title-only mode. The method returns false only in that mode; the
		// full list returns true.
		DataStore_2 ds = DataStoreFactory.newDataStore(con, AllPassToMeSQL( con , ThisWorkID ,
				UserID , now_process_guid ));
		ds.retrieve();
		String first_tid = "";
		String t = titleBand;
		// replaceAll treats its first argument as a regex and the replacement as a regex
		// replacement, so a '$' or '\' in a title would be interpreted. The fixed titles here
		// contain neither.
		t = t.replaceAll("@icon", "image/tn.gif");
		if( onlyTitle )
		{
			t = t.replaceAll("@title", "我可以接收/退回的递交&nbsp;&nbsp;&nbsp;<span class=asbutton >[点击展开]</span>");
			sb.append(t);
			return false;
		}
		else
		{
			t = t.replaceAll("@title", "我可以接收/退回的递交");
			
			// The whole list sits in a div shown or hidden by showThis. The client toggles it
			// through the id myprocessHistoryContainer.
			sb.append("<div id=myprocessHistoryContainer style='display:"+(showThis?"":"none")+"'>");
			sb.append(t);
			sb.append("<table style='width:90%;' class=flownodebandmain border=0 cellpadding=2 cellspacing=1 >"
					+ "<tr><td  class=flowhistorytitle>递交人</td>"
					+ "<td class=flowhistorytitle>在何时</td>"
					+ "<td  class=flowhistorytitle nowrap>在哪个步骤中</td>"
					+ "<td  class=flowhistorytitle>递交给我做何处理</td>"
					+ "<td  class=flowhistorytitle nowrap>受理状态</td>"
					+ "<td  class=flowhistorytitle>操作</td>"
					+ "</tr>");
		}

		for (int i = 0; i < ds.getRowCount(); i++)
		{

			sb.append("<tr>");

			// 递交人
			sb.append("<td  bgcolor=white>");

			String toUserName = User.UserID2FullName(ds.getInt(i, "userid_from"));

			sb.append(toUserName);
			sb.append("</td>");

			sb.append("<td nowrap  bgcolor=white>");
			Date commitDate = ds.getDate(i, "commitdate");
			if (commitDate != null)
			{
				sb.append(yyyyMMddHHmm(commitDate));// 递交时间
			}
			sb.append("</td>");

			sb.append("<td  bgcolor=white align='center'>");

			String mystep = FlowUtil.GUID2NodeName2(con, ds
					.getString(i, "nodeguid_from")); // 递交步骤名称
			sb.append(mystep);
			sb.append("</td >");

			sb.append("<td  bgcolor=white align='center'>");

			// A different original recipient means the pass was delegated to this user, so the
			// text names both the original recipient and this user.
			int userid_to_original = ds.getInt(i, "userid_to_origin");
			if (userid_to_original != UserID)
			{  // 有代理处理的结果。
				sb.append("最初递交给" + User.UserID2FullName(userid_to_original) );
				sb.append("，现在委托我受理：");
			}
			sb.append(FlowUtil.GUID2NodeName2(con, ds.getString(i, "nodeguid_to")));
			sb.append("</td >");

			// 受理状态
			sb.append("<td  bgcolor=white>");
			
			String process_guid_to = ds.getString(i, "process_guid_to");
			int state = ds.getInt(i, "state");
			// Status text appears only while the work runs. State 0 means waiting for acceptance,
			// -2 means this user returned it and the return is not yet accepted, and 1 means
			// accepted, possibly by a relay user.
			if (ThisWorkState == 0)
			{
				// 工作尚未结束
				if (state == 0)
				{
					sb.append("<span>等待签收</span>");
				}

				if (state == -2)
				{
					sb.append("<span>因<font color=red>"
							+ htmlEncode(ds.getString(i, "untreadreason"))
							+ "</font>被我退回，退回尚未被签收</span>");
				}

				if (state == 1)
				{
					int relayreceive= ds.getInt(i, "relayreceive");
					// A positive relayreceive names the user who accepted on this user's behalf.
					// removed=1 shows the handover as confirmed; otherwise a RelayOK button
					// carries the pass id.
					if( relayreceive>0) {
						sb.append("<span>由"+User.UserID2FullName(relayreceive)+"代收</span>");
						int removed= ds.getInt(i, "removed");
						if( removed==1 ) {
							sb.append("<br>已做移交确认");
						}else{
							sb.append("<br><span class='asbutton' onclick=' RelayOK( "+ds.getInt(i,"id")+" );'>移交确认</span>");
						}
					}else{
						sb.append("<span>已经签收</span>");
					}
				}

			} else
			{
				sb.append("<span title='  工作已经结束，不需要再处理'>不需要再处理</span>");
			}
			
			sb.append("</td>");

			// 操作

			sb.append("<td  bgcolor=white nowrap>");
			if (ThisWorkState == 0)
			{

				if (state == 0)
				{
					sb.append("<input type='button'   style='font-size:12px'  onclick='ReceivePass("
							+ ds.getString(i, "id") + ");'  title='签收' value='签收'>&nbsp;");
				}

				// 已经签收，也可以进行"退回"
				if (state == 0 || state == 1)
				{
					
					// 允许退回，
					// 退回给递交人

					String tid = "a"
							+ DataStoreFactory.newGUID()
									.replaceAll("-", "");
					
					if( first_tid.equals("") ) {
						first_tid = tid;
					}

					sb
							.append("<input type='button'   style='font-size:12px'  id=cb_withdraw_"+tid+" onclick=' this.style.display=\"none\";  document.getElementById(\""
									+ tid
									+ "\").style.display=\"\"  ;'  title='退回给递交人' value='退回'>&nbsp;");

					sb.append("</td>");
					sb.append("</tr>");

					sb.append("<tr id=" + tid + "  style='display:none'>");
					sb.append("<td colspan=6  bgcolor=white>");

					// Return reasons come from the edge between the pass's source node and target
					// node. They are used only when exactly one edge row matches; otherwise only
					// the free-text reason field is offered.
					t = "select reason2 from oa_flow_edge where from_guid='"
							+ ds.getString(i, "nodeguid_from")
							+ "' and to_guid='"
							+ ds.getString(i, "nodeguid_to") + "'";
					DataStore_2 dsEdge = DataStoreFactory.newDataStore(con, t);
					dsEdge.retrieve();

					String reason = "";

					if (dsEdge.getRowCount() == 1)
					{
						reason = dsEdge.getString(0, "reason2");
					}

					// Each non-blank line of reason2 becomes one checkbox, and all of them share
					// the id chk_ plus tid. For example, "A\n\nB" gives checkboxes A and B.
					StringTokenizer stk = new StringTokenizer(reason, "\n");

					sb.append("<table border=0 align='center' width='80%'>");
					sb
							.append("<tr><td colspan=2> <span style='font-size:14px;'>请指定退回的原因：</span></td></tr>");

					while (stk.hasMoreElements())
					{

						t = stk.nextToken();
						t = t.trim();

						if (t.equals(""))
							continue;

						sb
								.append("<tr><td width=10> <input type='checkbox'  id=chk_"+tid+"  value='"
										+ t
										+ "'></td><td width='99%'>")
								.append(t)
								.append("</td></tr>");
					}

					sb
							.append("<tr><td></td><td>其它原因：</td><tr><td></td><td><input  id=input_"+tid+"  type='text' class='textbox95' col=50></td></tr>");
					sb
							.append("<tr><td></td><td   align='center'>"
									+ "<input   style='font-size:12px' onclick='UntreadWork (\""
									+ tid
									+ "\","
									+ ds.getString(i, "id")
									+ ");'  type='button' value='退回'>");
					sb
							.append(" <input   type='button'  style='font-size:12px' onclick='document.getElementById(\""
									+ tid
									+ "\").style.display=\"none\"  ; $E(\"cb_withdraw_"+tid+"\").style.display=\"\"; ' value='取消'>"
									+ "</td></tr></table>");
					

				}

				// A returned pass (state -2) gets a button that takes the return back.
				if ( state== -2) {
					sb.append("<input type='button'  style='font-size:12px'    onclick='UntreadWorkReverse("
							+ ds.getString(i, "id")
							+ ");'  title='取消退回'  value='取消退回'>&nbsp;");
				}

			}
			sb.append("</td>");
			sb.append("</tr>");

		}

		sb.append("</table>");	
		// Hidden input with the first return-row id, or an empty value when no row allowed a
		// return.
		sb.append("<input type='hidden' id=firstWithDrawTID value='"+first_tid+"'>");
		sb.append("</div>");
		sb.append("<br>");
		return true;
	}

	/**
	 * Lists the deferral applications this user made for this work, joined to their process to get
	 * the node.
	 */
	public void MyDeferList(Connection con, StringBuffer sb)
	{
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select    a.*  , b.nodeguid      from oa_mywork_defer a , oa_mywork_process b   where  a.process_guid= b.guid  "
								+ "and     a.workid=" + ThisWorkID
								+ "  and  userid_from=" + UserID
								+ "    order by applydate  asc");
		ds.retrieve();

		// With no rows, the block is left out unless the page asked for a new deferral
		// application. In that case the title with its "new application" button still renders.
		if (ds.getRowCount() == 0&&!moreAction.equals("newdeferapply"))
			return;
		if( ds.getRowCount() == 0) {
			ds.setSelect("select id from oa_mywork_process where "
			+ " workid=" + ThisWorkID + "  and executorid="	+ UserID );
		}

		String t = titleBand;
		t = t.replaceAll("@icon", "image/tn.gif");
		t = t
				.replaceAll(
						"@title",
						"我的延期申请&nbsp;&nbsp;<input type='button'    onclick='DeferApplyNew();'  style='font-size:12px'  value='新的申请'>");
		sb.append(t);

		if (ds.getRowCount() > 0)
		{
			sb
					.append("<table class=flownodebandmain border=0 cellpadding=2 cellspacing=1 >"
							+ "<td class=flowhistorytitle>何时</td>"
							+ "<td  class=flowhistorytitle>在哪个步骤中</td>"
							+ "<td  class=flowhistorytitle>向谁申请</td>"
							+ "<td  class=flowhistorytitle>延期天数</td>"
							+ "<td  class=flowhistorytitle>申请理由</td>"
							+ "<td  class=flowhistorytitle>受理状态</td>"
							+ "<td  class=flowhistorytitle>操作</td>"
							+ "</tr>");

			for (int i = 0; i < ds.getRowCount(); i++)
			{

				sb.append("<tr>");

				// 申请时间
				sb.append("<td nowrap  bgcolor=white>");
				Date applyDate = ds.getDate(i, "applydate");
				if (applyDate != null)
				{
					sb.append(yyyyMMddHHmm(applyDate));
				}
				sb.append("</td>");

				// 步骤名称

				sb.append("<td  bgcolor=white>");

				String mystep = FlowUtil.GUID2NodeName(con, ds
						.getString(i, "nodeguid"));
				sb.append(mystep);
				sb.append("</td >");

				// 向谁申请
				sb.append("<td  bgcolor=white>");
				sb.append(User.UserID2FullName(ds.getInt(i, "userid_to")));
				sb.append("</td >");

				// 申请天数
				sb.append("<td  bgcolor=white>");
				sb.append(ds.getInt(i, "deferdays"));
				sb.append("</td >");

				// 理由
				sb.append("<td  bgcolor=white>");
				sb.append(htmlEncode(ds.getString(i, "reason")));
				sb.append("</td >");

				// 受理状态
				sb.append("<td  bgcolor=white>");
				int state = ds.getInt(i, "state");
				// State 0 is waiting for approval, -1 is rejected (shown with the assess date and
				// reason) and 1 is approved. Only state 0 gets a cancel button.
				if (state == 0)
				{
					sb.append("<span>等待批复</span>");
				}
				if (state == -1)
				{
					sb.append("<span>"
							+ FF.Get_yyyyMMdd_HHmm_FormatedDate((Date)ds.getValue(i,
									"assessdate"))  +
							"因<font color=red>"
									+ htmlEncode(ds.getString(i, "assess_tip"))
									+ "</font>没有被批准</span>");
				}
				if (state == 1)
				{
					sb.append("<span>已经批准</span>");
				}

				sb.append("</td>");

				// 操作

				sb.append("<td  bgcolor=white nowrap>");
				if (state == 0)
				{

					sb
							.append("<input   type='button'  style='font-size:12px' onclick='DeferApplyReverse("
									+ ds.getString(i, "id")
									+ ");'  title='取消延期申请' value='取消申请'>");
				}
				if (state == -1)
				{
					sb.append("&nbsp;");
				}
				if (state == 1)
				{
					sb.append("&nbsp;");
				}

				sb.append("</td>");
				sb.append("</tr>");

			}

			sb.append("</table>");
		}
		// Empty placeholder that the client fills with the new-application form.
		sb.append("<div  style='display:none'  id=newdeferapply> </div> ");
	}

	/**
	 * Lists deferral applications for this work that are addressed to this user and still pending
	 * (state 0). With none, nothing is appended.
	 */
	public void WaitForAssessDeferList(Connection con, StringBuffer sb)
	{
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select    a.*  , b.nodeguid      from oa_mywork_defer a , oa_mywork_process b   where  a.process_guid= b.guid  "
								+ "and     a.workid="
								+ ThisWorkID
								+ "  and  a.state=0  and  a.userid_to=" + UserID
								+ "    order by applydate  asc");
		ds.retrieve();

		if (ds.getRowCount() == 0)
			return;

		String t = titleBand;
		t = t.replaceAll("@icon", "image/tn.gif");
		t = t.replaceAll("@title", "等待我批复的延期申请");
		sb.append(t);

		if (ds.getRowCount() > 0)
		{
			sb
					.append("<table class=flownodebandmain border=0 cellpadding=2 cellspacing=1 >"
							+ "<td class=flowhistorytitle>何时</td>"
							+ "<td  class=flowhistorytitle>在哪个步骤中</td>"
							+ "<td  class=flowhistorytitle>谁申请</td>"
							+ "<td  class=flowhistorytitle>延期天数</td>"
							+ "<td  class=flowhistorytitle>申请理由</td>"
							+ "<td  class=flowhistorytitle>受理状态</td>"
							+ "<td  class=flowhistorytitle>操作</td>"
							+ "</tr>");

			for (int i = 0; i < ds.getRowCount(); i++)
			{

				sb.append("<tr>");

				// 申请时间
				sb.append("<td nowrap  bgcolor=white>");
				Date applyDate = ds.getDate(i, "applydate");
				if (applyDate != null)
				{
					sb.append(yyyyMMddHHmm(applyDate));
				}
				sb.append("</td>");

				// 步骤名称

				sb.append("<td  bgcolor=white>");

				String mystep = FlowUtil.GUID2NodeName(con, ds
						.getString(i, "nodeguid"));
				sb.append(mystep);
				sb.append("</td >");

				// 申请人
				sb.append("<td  bgcolor=white>");
				sb.append(User.UserID2FullName(ds.getInt(i, "userid_from")));
				sb.append("</td >");
				// 申请天数
				sb.append("<td  bgcolor=white>");
				sb.append(ds.getInt(i, "deferdays"));
				sb.append("</td >");

				// 理由
				sb.append("<td  bgcolor=white>");
				sb.append(htmlEncode(ds.getString(i, "reason")));
				sb.append("</td >");

				// 受理状态
				sb.append("<td  bgcolor=white>");
				sb.append("<span>等待批复</span>");
				sb.append("</td>");

				// 操作

				sb.append("<td  bgcolor=white nowrap>");

				// Approve and reject buttons each carry the application id, leaving the decision
				// to the client handlers.
				sb
						.append("<input   type='button'  style='font-size:12px' onclick='DeferApplyPermit("
								+ ds.getString(i, "id")
								+ ");'  title='同意延期申请'  value='同意'>&nbsp;");
				sb
						.append("<input   type='button'  style='font-size:12px' onclick='DeferApplyReject("
								+ ds.getString(i, "id")
								+ ");'  title='不同意延期申请'  value='驳回'>");

				sb.append("</td>");
				sb.append("</tr>");

			}

			sb.append("</table>");
		}
		// Same placeholder id as in MyDeferList. Both lists append it when they render.
		sb.append("<div  style='display:none'  id=newdeferapply> </div> ");
	}

	public void MyWork(HttpServletRequest request, Connection con,
			StringBuffer sb, StringBuffer disableRightSB,
			StringBuffer enableRightSB, StringBuffer newsAnswer)
	{

		// A global config value of 1 for "igonreneeddays" hides every deadline input and prompt. A
		// missing key counts as 0.
		boolean igonreNeedDays = FF
		.getIntFromMap(
				System_BaseInfo.getInstance(request).GlobalConfig,
				"igonreneeddays", 0) == 1 ;
		
		// One DataStore is reused for several queries: the suspended processes, the pending
		// process and the news-answer fallback.
		DataStore_2 ds = DataStoreFactory.newDataStore();
		ds.setConnection(con);

		// Suspended work lists this user's suspended processes, with their opinion and a resume
		// button. It does not return, so the container and the deferral lists that follow are
		// still rendered.
		if (ThisWorkState == -1)
		{
			ds.setSelect("select * from oa_mywork_process where workid="
					+ ThisWorkID + "  and state=-1" + "  and executorid="
					+ UserID);
			ds.retrieve();
			int processDataCount = ds.getRowCount();
			for (int i = 0; i < processDataCount; i++)
			{
				String sid = ds.getString(i, "id");
				String content = ds.getString(i, "content");
				String t = "办理";
				String nodeGuid = ds.getString(i, "nodeguid");
				if (!nodeGuid.equals(ThisFlowStartNodeGuid))
				{
					t = FlowUtil.GUID2NodeName2(con, nodeGuid);
				}
				sb
						.append("<table class=flownodebandmain border=0 cellpadding=2 cellspacing=1 >"
								+ "<tr><td class=flownodeband><img src='image/write3.gif' width='16' height='16' align='absmiddle'>本工作于"
								+ ds.getString(i, "processdate")
								+ "被中止"
								+ "</td></tr>"
								+ "</table>");
				sb.append("<span id='content"
						+ sid
						+ "'>"
						+ (content.equals("") ? "<span class='color2'>没有办理意见</span>"
								: HLINE + htmlEncode(content)) + "</span><r><br>");
				sb.append(" <span id='editcontent"
						+ sid + "'></span>");
				sb.append(HLINE);
				sb
						.append("<input type=button  title=\"我同意继续执行，在点击本按钮后，工作将恢复执行\" value=\"恢复执行\"  onclick=\" ContinueWork("
								+ sid + ");\" >");

				sb.append("工作已经终止");
			}
		}

		// Ended work wipes everything appended so far and returns, so the html section holds only
		// the hidden script wrapper, and the deferral lists are skipped.
		if (ThisWorkState == 1)
		{
			sb.append("工作已经结束");
			sb.delete(0, sb.length());
			return;
		}

		String nowProcessGuid = "";
		sb
				.append("<div id= processContainer>");

		// Only a running work renders delegation approvals, the current step and the submit form.
		if (ThisWorkState == 0)
		{
			// 显示等待我审批的委托申请

			DataStore_2 dsDelegateApplyFeedBack = DataStoreFactory
					.newDataStore(
							con,
							"select * from oa_mywork_delegateapply where userid_assess ="
									+ UserID + " and state=0  and workid= "
									+ ThisWorkID);
			dsDelegateApplyFeedBack.retrieve();
			if( dsDelegateApplyFeedBack.getRowCount()>0) {
				String t = titleBand;
				t = t.replaceAll("@icon", "image/tn.gif");
				t = t
						.replaceAll(
								"@title",
								"等待审批的委托申请");
				sb.append(t);
			}
			for (int ii = 0; ii < dsDelegateApplyFeedBack.getRowCount(); ii++)
			{
				sb
						.append(dsDelegateApplyFeedBack.getString(ii,
								"tip"));

				sb
						.append("，已经等待了"
								+ String
										.valueOf(
												FF
														.TimeBetweenTwoDate(
																dsDelegateApplyFeedBack
																		.getDate(
																				ii,
																				"delegatedate"),
																new Date()))
								+ "");

				
				
				String tid = "a"
					+ DataStoreFactory.newGUID()
							.replaceAll("-", "");

				int type_ = dsDelegateApplyFeedBack.getInt(ii, "type_");
				
				// For type_ 2 the applicant asks the approver to pick the delegate, so a workmate
				// selector with id tid is added. Its value is read by DelegateApplyAgree through
				// the same tid.
				if( type_ ==2){
					// 这个代理申请是申请人要求，让你帮他指定一个代理！
					sb.append("<br>指派给"+User.GetAllMyWorkmateSELECTHTML(con,tid,false,dsDelegateApplyFeedBack.getInt(ii, "userid_from")));
					sb.append("<span class='asbutton' onClick=\"ChooseUserForDelegate( '"+tid+"');\"><img src='image/user.gif' align='absmiddle' title='选择人员'></span>");
				}
				
				sb.append("<table  width='100%' border=0><tr><td width='90%' align=right>&nbsp;</td>");
				int id=dsDelegateApplyFeedBack
				.getInt(ii, "id");
				sb
						.append("<td   align='right'  ><input type='button' onclick=\" DelegateApplyAgree ("
								+ dsDelegateApplyFeedBack
										.getString(ii, "id")
								+ ","+dsDelegateApplyFeedBack.getString(ii, "type_")+",'" +tid+"'); \"  "
								+ "    title=\"同意委托申请。\"  value='同意申请'>"
								+ "</td>");

				sb
						.append("<td   align='right'  ><input type='button'  onclick=\"  DelegateApplyRefuse ("
								+ dsDelegateApplyFeedBack
										.getString(ii, "id")
								+ "); \"   title=\"拒绝委托申请。\" value='拒绝申请'></td>");
				sb.append("</tr></table>");
			}

		
		
			// This user's pending process in this work. Its guid is needed by the appeal check
			// below before the render loop starts.
			ds.setSelect("select * from oa_mywork_process where workid="
					+ ThisWorkID + "  and state=0  and executorid=" + UserID);
			ds.retrieve();
			nowProcessGuid = ds.getString(0, "guid");

			// 申述尚在审批中时不允许继续
			
			DataStore_2 dsExplain = DataStoreFactory
			.newDataStore(
					con,
					"select * from oa_mywork_explain where  process_guid ='"
							+ nowProcessGuid
							+ "' and state=0  and userid_from ="
							+ UserID);
			dsExplain.retrieve();
			if( dsExplain.getRowCount()>0) {
				sb.append("<h2>您的申述正在审批中，请在申述审批完成后再继续。</h2>");
				return;
			}

			// Math.min caps the loop at one pass, so only the first pending process is rendered
			// even if the user has several.
			for (int i = 0; i < Math.min(1, ds.getRowCount()); i++)
			{
				String nodeGuid = ds.getString(i, "nodeguid");
				
				// 本节点允许结束工作
				
				boolean permitOver =  FlowUtil.nodePermitOver( con , nodeGuid); 
									  
				// 本节点允许一次递交多人下一节点
				boolean multiSubmitPermit = FlowUtil
						.nodePermitPassToMultiNext(con, nodeGuid);

				// 本节点是静默模式，不显示工作区
				boolean nodeSilenceMode = FlowUtil
						.nodeSilenceMode(con, nodeGuid);
				
				// 是否允许多人并办
				boolean multiProcess = FE_Util.isCanMultiProcess( con , nodeGuid );
				
				// 是否允许多人会审
				boolean multiSession = FE_Util.isCanMultiSession( con , nodeGuid );
				
				// 本节点允许退回
				
				boolean canUntread = FE_Util.isCanUntread(con, nodeGuid);
				// 本节点允许自由流转
				boolean canFreeSubmit = FE_Util.isCanFreeSubmit( con, nodeGuid );

				nowProcessGuid = ds.getString(i, "guid");

				// The same query as AllPassToMe. Any matching pass means the simple toolbar offers
				// a return button.
				DataStore_2 passDS = DataStoreFactory.newDataStore(con, AllPassToMeSQL(
						con, ThisWorkID, UserID, nowProcessGuid));
				passDS.retrieve();
				boolean canWithDraw = passDS.getRowCount() > 0 ? true : false;
				

				int process_id = ds.getInt(i, "id");
				int state = ds.getInt(i, "state");

				String sid = ds.getString(i, "id");
				processIDS.put(sid);
				
				String content = ds.getString(i, "content");

				// Collects this process's newsanswer. If nothing is collected, the fallback after
				// the loop looks for an earlier one.
				newsAnswer.append(ds.getString(i, "newsanswer"));

				String t = "办理";
				String sql;
				t = FlowUtil.GUID2NodeName(con, nodeGuid);
				Date commitDate = ds.getDate(i, "commitdate");
				
				// A missing commit date is replaced by the current time so that the start text and
				// the deadline can still be computed.
				if( commitDate==null) {
					FF.log("构建下一步骤递交信息时，commitDate 为null ，强制使用当前时间");
					commitDate = new Date();
				}
				
				sb
						.append("<font color=black  size=5>正在进行的是："
								+ t
								+ "</font><hr size=1 color=lightgrey>");
				
				if( !simpleMode) {
					
					sb.append("您于"+FF.Get_yyyyMMdd_HHmm_FormatedDate(commitDate)+"开始受理，");		
					// The deadline counts needdays working days from the commit date for this
					// user's unit. Overdue is judged on the date parts only, both sides passed
					// through FF.NoTimeDate.
					Date enddate = FE_Util.getNextWorkDay(con, commitDate, ds.getInt(i, "needdays"), UNIT);
					String endtip = FF.Get_yyyyMMdd_Date(enddate);

					if ( igonreNeedDays)
					{
						sb.append("请尽快处理");
					} else
					{
						sb.append("请在<font color=red size=3>" + endtip + "</font>日下班前及时处理");
						// 只按日期比较，不计时分
						if (FF.NoTimeDate(enddate)
								.before(FF.NoTimeDate(new Date())))
						{
							sb.append("，<font size=2 color=red>已经逾期</font>");
						}
					}
					
				}

				// 显示前续步骤的处理意见（“同意”除外）
				if ( !nodeGuid.equals(ThisFlowFirstStepGUID))
				{

					DataStore_2 dsPre = DataStoreFactory
							.newDataStore(
									con,
									"select  executorid , '' as executorname ,  processdate , ''  as s_processdate ,  content ,nodeguid from   "
											+ "oa_mywork_process where guid"
											+ " in ( select process_guid_from  "
											+ "from oa_mywork_pass  "
											+ "where  "
											+DBFunction.dbf_isnull( con )+"(system_auto_submit,0)=0"
											+ " and process_guid_to ='"
											+ nowProcessGuid
											+ "') order by processdate asc");

					dsPre.retrieve();

						for (int p = 0; p < dsPre.getRowCount(); p++)
						{
							String ts =  dsPre.getString(p, "content");
							if( ts.equals("同意")) continue;	
							
							sb.append("在“"
									+ FlowUtil.GUID2NodeName2(con, dsPre
											.getString(p, "nodeguid"))
									+ "”时，");
							sb
									.append(User.UserID2FullName(dsPre
											.getInt(p, "executorid")))
									.append("<font color=green>" + FF.Get_yyyyMMdd_HHmm_FormatedDate( dsPre.getDate(p , "processdate"))+"</font>"  )
									.append("的意见是：<font color=red>")
									.append(htmlEncode(dsPre.getString(p, "content")))
									.append("。</font>&nbsp;&nbsp;");
						}
				}

				if( !simpleMode) {
					sb.append("<br>");
					sb
						.append(" <span id='editcontent"
							+ sid + "'></span>");
					sb.append("<br>");
				}
				
				// Past delegations of this process, oldest first, each with its time and tip.
				DataStore_2 dsDelegate = DataStoreFactory
						.newDataStore(
								con,
								"select * from oa_mywork_delegatehistory  where workid="
										+ ThisWorkID
										+ "   and  process_guid='"
										+ nowProcessGuid
										+ "'  order by delegatedate asc");
				dsDelegate.retrieve();
				if (dsDelegate.getRowCount() > 0)
				{
					for (int i3 = 0; i3 < dsDelegate.getRowCount(); i3++)
					{
						sb
								.append("<img src='image/mailbox_2.gif' align='absmiddle'><font color=blue>"
										+ dsDelegate.getString(i3,
												"delegatedate")
										+ "</font><br>"
										+ dsDelegate.getString(i3, "tip")
										+ "<br>");
					}
					sb.append("<br>");
				}

				DataStore_2 dsDelegateApply = DataStoreFactory
						.newDataStore(
								con,
								"select * from oa_mywork_delegateapply where userid_from ="
										+ UserID
										+ "  and  process_guid='"
										+ nowProcessGuid + "'");
				// The same query is filtered twice: first for rejected applications (state -1),
				// whose first row's reason is shown, then for pending ones (state 0).
				dsDelegateApply.retrieve("state=-1");

				if (dsDelegateApply.getRowCount() > 0)
				{
				
					sb
							.append(dsDelegateApply
									.getString(0,"tip"));
					sb
							.append("，申请被拒绝，原因是：<font color=red>");

					sb.append(htmlEncode(dsDelegateApply.getString(0, "assess_tip"))
							+ "</font><br><br>");

				}

				dsDelegateApply.retrieve("state=0");
				if (dsDelegateApply.getRowCount() > 0)
				{
					
					sb
							.append(dsDelegateApply
									.getString(0,
											"tip"));
					
					sb.append("，申请尚未批准。");
					
					sb
							.append("<table  width='100%' border=0><tr><td width='90%' align=right>&nbsp;</td>");					

					sb
							.append("<td   align='right'  ><input type='button' onclick=\" CancelDelegateApply ("
									+ dsDelegateApply
											.getString(0, "id")
									+ "); \"   title=\"取消委托申请。\" value='取消申请' ></td>");
					sb.append("</tr></table>");

				} else if ( moreAction.equals("todo") ||   moreAction.equals("mydraft") )
				{
					// In next-step-only mode everything appended so far is dropped, including the
					// container opener, so the output starts at the submit form.
					if( onlyNextStepInfo) {
						sb.delete(0, sb.length());
					}
					
					sb.append("<div id=newdelegatecontainer  style='display:none'></div>");
					sb
							.append("<div  id= submit_container_"
											+ sid + ">");
					
					sb.append("<div style='font-size:14px;'>");
					// 获得我所在的岗位
					
					DataStore_2 tds = DataStoreFactory.newDataStore(con,"select id , name from oa_mygroup where "
								+ " userid=0 and " 
								+ " id  in ( select  group_id  from  oa_myfriend where user_id="+UserID+")");
					
					tds.retrieve();
					
					int groupCount = tds.getRowCount();
					if( groupCount >1) {
						StringBuffer tsb = new StringBuffer(1024);
						tsb.append("<select  "
											+ "  onchange='switchGroup( this);'   "
											+ " style='font-size:12px'>");
						for (int m = 0; m < groupCount; m++)
						{
							int gid = tds.getInt(m, "id");
							String gname = tds.getString(m, "name");
							if (gid < 0)
							{
								gname = LoadFlowFormConfig.getRelativeFullName(con, gid);
							}

							String select = "";
							if (gid == user.getCurrentGroupId(con))
							{
								select = "selected";
							}
							tsb
									.append("<option  value='" + gid + "'   "
											+ select + " >" + gname
											+ "</option>");
						}
						tsb.append("</select>" );
						sb.append("以"+tsb.toString()+"岗位受理本工作<br>");
					}

					// Silent nodes get no opinion field. Otherwise the field is prefilled with the
					// process's saved content, HTML-encoded.
					if( !nodeSilenceMode) {
					sb
							.append("请选择接下来需要提交给哪些人员做何处理　 "
									+ "<input type='hidden' id=innerdata_sid value='" + sid + "'>"
									+ "<span id='content"
									+ sid + "'><b>受理意见：</b>&nbsp;"
									+ "<input  class=commentedit  onblur__='try{getApplet().fillBackContent(this.value);}catch(er){} ' "
									+ " id=content_edit_"
									+ sid
									+ "  value='"
									+ htmlEncode(content)
									+ "'></input>"
									+ "[<span class=asbutton  onclick=\"  EditContent('"
									+ sid + "'); \" >常用意见</span>]" +

									"</div>");}

					
					
					sb.append("</td>");

					sb
							.append("<table class=flownodebandmain width='100%' border=0 cellpadding=2 cellspacing=1 >");
					// Outgoing edges of the current node in this flow, ordered by groupno,
					// together with the target node's executor rules. Each row becomes one choice
					// box.
					sql = "select   a.to_guid ,  name  , name2 ,a.comment_, b.needdays, b.executorid "
							+ ",b.sameaslastcount, b.groupid " 
							+ ", b.executoridscript " 
							+ ",   b.excludeexecutoridscript " 
							
							//  相同处理步骤人选 
							+ ",b.type_   , b.sameasguid , b.sameasexecutor, b.sameasworkmate,  b.sameasmasterleader, b.sameasotherleader "
							+ ",   b.sameasparentleader, b.sameasparentotherleader " 
							+ ",b.sameasparentmasterleader, " 
							+ " b.sameasdirectotherleader, b.sameasdirectmasterleader " 
					
							//  相关岗位人选 
							+ ",   b.relativeguid, b.relativegroup"
							+ ",b.relativegrouplimitbm ,"
							+ "   b.relativegrouplimitdw"
							+ ", a.script  " 
							+ ", a.script2" 
							+ ",a.checked "
							+ ",b.multiprocess  ,b.multisession  "
							+ "from oa_flow_edge a , oa_flow_node b  "
							+ "where   a.to_guid = b.guid and  "
							+ "a.flowid=" + String.valueOf(FlowID)
							+ " and a.from_guid='" + nodeGuid + "'  order by groupno asc ";

					DataStore_2 dsNode = DataStoreFactory.newDataStore(con, sql);
					dsNode.retrieve();

					if ( isNoFlowWork)
					{
						sb
								.append("<tr><td class=flownodeband><img src='image/ok2.gif' width='16' height='16' align='absmiddle'>请指定需要提交给哪些人员，并点击[提交]："
										+ "</td></tr>");
						sb.append("<td class=flownextnodeband>");
						sb
								.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;输入或选择需要提交给哪些人员，在点击[提交]后，本工作就提交给这些指定人员了。之后您还可以收回那些尚未处理的提交，当您取消了所有的提交后，您需要重新进行批阅。"
										+ "</td></tr>");

						sb.append("<tr><td class=flownextnodeband> <table border=0 width='100%'><tr><td width='90%'>"
										+ "<input class='textbox' id=touser_"
										+ sid
										+ " title='多个人员姓名之间用空格分开'>"
										+ "</td><td nowrap>"
										+ "<span class='asbutton' onclick='ChooseUser("
										+ sid
										+ ");'>[<img src='image/user.gif' align='absmiddle'>选择人员]</span></td></tr></table> "
										+ "&nbsp;&nbsp;&nbsp;&nbsp;"
										+ "<img src='image/icon4.gif' width='16' height='16' align='absmiddle'>"
										+ "多个人员姓名之间用空格分开，如果不指定提交给哪些人员，表示本工作在我处理后就结束了。");

					} else
					{
						sb
								.append("<td class=flownextnodeband >");
					}
					// 提示其他人员正在受理的前续步骤
					

					DataStore_2 dsPre = DataStoreFactory.newDataStore( con,
							"select guid ,executorid , nodeguid  from "
							+"oa_mywork_process where workid="
										+ ThisWorkID
										+ " and state=0 and id<>"
										+ process_id
										+ "  union  "
							+ " select process_guid_from , userid_from , nodeguid_from  from oa_mywork_pass"
							+ " where workid=" + ThisWorkID + " and state<>1 ");

					dsPre.retrieve();

					StringBuffer sbPre = new StringBuffer();

					for (int pi = 0; pi < dsPre.getRowCount(); pi++)
					{
						String otherProcessingNodeGuid = dsPre.getString(pi, "nodeguid");
						HashMap map = FE_PassToNext.traceBackProcess( con ,nowProcessGuid ,  otherProcessingNodeGuid);
						if ( map != null)
						{
							sbPre
									.append("<div style=\"background-color:#ffffa0;  border:1px dotted c1c8d2; padding:3px;\">");
							sbPre
									.append(
											User.UserID2ShowName(dsPre.getInt(
													pi, "executorid")))
									.append("正在受理："
											+ FlowUtil.GUID2NodeName(con, dsPre
													.getString(pi, "nodeguid")))
									.append("</div>");
						}
					}

					// The closing warning is added only when at least one notice was produced.
					if (sbPre.length() > 0)
					{
						sbPre
								.append("<div style='padding:3px; font-size:14px; color:red;' >请酌情等待上述人员受理完成后您再受理本工作，避免出现在您受理完成后，需要您再次受理的情况发生。</div>");
					}
					sb
							.append(sbPre);

					String comment = FlowUtil.GUID2NodeComment(con, nodeGuid);
					sb
							.append("<div style='padding:3px; font-size:14px; color:red   '   id=submitTipInfo>"
									+ comment + "</div>");

					int NextStepCount = dsNode.getRowCount();

					// Up to four edges share one table row in the horizontal template. With more,
					// the vertical template is used and each edge gets its own row. Example: 3
					// edges give one row closed after the loop; 6 edges give six rows, each closed
					// inside the loop.
					int maxStepPerRow = 4;

					box = boxH;
					if (NextStepCount > maxStepPerRow)
					{
						box = boxV;
					}

					sb.append("<table border=0 width='100%'><tr>");

					
					// If no edge is flagged checked, the first edge is preselected. Example: flags
					// 0,1,0 preselect only the second edge; flags 0,0,0 preselect the first.
					boolean noCheckedDefault = true;
					for(int k = 0; k < NextStepCount; k++)
					{
						if (dsNode.getInt(k, "checked")==1)
						{
							noCheckedDefault = false;
						}						
					}
					
				
					
					for (int k = 0; k < NextStepCount; k++)
					{

						if (k == 0)
						{
							sb.append("<tr>");
						}

						if (k > 0
								&& NextStepCount > maxStepPerRow)
						{
							sb.append("<tr>");
						}
						String nextGuid = dsNode.getString(k, "to_guid");

						String Script = dsNode.getString(k, "script");

						String Script2 = dsNode.getString(k, "script2");

						String executoridScript = dsNode.getString(k, "executoridscript");
						String excludeExecutoridScript = dsNode.getString(k, "excludeexecutoridscript");

						// Must be built exactly as BuildRadioButton builds it. Example: sid 57 and
						// guid "ab-cd" give "_57_abcd", which the script divs store in their
						// title.
						String nextContainerID = "_" + sid + "_"
								+ nextGuid.replaceAll("-", "");

						needValidateEdgeHTML.append("<div  id=edgevalidatescript_"
								+ String.valueOf(	needValidateEdgeCount) 
								// 用title来存储容器ID 
								+"   title='"+nextContainerID+"'" 
								+">" 
								+ Escape.escape(Script)
								+ "</div>\n");
						
						needValidateEdgeHTML.append("<div  id=edgevalidatescript2_"
								+ String.valueOf(	needValidateEdgeCount) 
								// 用title来存储容器ID 
								+"   title='"+nextContainerID+"'"
								
								+">" 
								+ Escape.escape(Script2)
								+ "</div>\n");
						
						needValidateEdgeHTML.append("<div  id=nodeexecutoridscript_"
								+ String.valueOf(	needValidateEdgeCount) 
								// 用title来存储容器ID 
								+"   title='"+nextContainerID+"'"
								+">" 
								+ Escape.escape(executoridScript)
								+ "</div>\n");

						needValidateEdgeHTML.append("<div  id=nodeexcludeexecutoridscript_"
								+ String.valueOf(	needValidateEdgeCount) 
								// 用title来存储容器ID 
								+"   title='"+nextContainerID+"'"
								+">" 
								+ Escape.escape(excludeExecutoridScript)
								+ "</div>\n");
						
						
						
						// Incremented once per edge, after all four divs, so the four divs of one
						// edge share an index.
						needValidateEdgeCount++;

						// 提交给谁
						sb.append("<td  align='center' valign='top'  "+(nodeSilenceMode ?" style='display:none' ":"")+">");

						// Uses the overload that fixes forMobile to false. The checked argument
						// carries the preselection rule worked out above.
						BuildRadioButton(request, con, sb, sid, nextGuid,
								dsNode.getString(k, "executorid"),
								dsNode.getInt(k, "sameaslastcount"),
								dsNode.getString(k, "groupid") 
							    , dsNode.getString(k, "sameasguid")
								, dsNode.getInt(k, "sameasexecutor")==1
								, dsNode.getInt(k, "sameasworkmate")==1
								, dsNode.getInt(k, "sameasmasterleader")==1
								, dsNode.getInt(k, "sameasotherleader")==1
								, dsNode.getInt(k, "sameasparentleader")==1
							    , dsNode.getInt(k, "sameasparentmasterleader")==1
								, dsNode.getInt(k, "sameasparentotherleader")==1
								, dsNode.getInt(k, "sameasdirectmasterleader")==1
								, dsNode.getInt(k, "sameasdirectotherleader")==1
								, dsNode.getString(k, "relativeguid")
								, dsNode.getString(k, "relativegroup")
								, dsNode.getInt(k, "relativegrouplimitbm")==1
								, dsNode.getInt(k, "relativegrouplimitdw")==1
								, dsNode.getString(k, "name2") , dsNode
										.getString(k, "comment_"), dsNode
										.getInt(k, "needdays"),( noCheckedDefault && k == 0) 
										|| dsNode.getInt(k, "checked")==1,
										ThisFlowEndNodeGuid ,  user , ThisWorkID , ThisWorkOwner , TType 
										, dsNode.getInt(k,"multiprocess")==1   // 是否允许多人并办
										, dsNode.getInt(k,"multisession")==1   //  是否允许多人会审
										);

						sb.append("</td>");

						if (NextStepCount > maxStepPerRow)
						{
							sb.append("</tr>");
						}
					}
					
					// 显示自由流转选择
					
					// 得到可以自由流转的列表
				
					DataStore_2 dsFree = DataStoreFactory
							.newDataStore(
									con,
									"select  nodeguid  , executorid  from oa_mywork_process "
											+ "where  state=1 and  workid="+ThisWorkID
											+ " order by processdate asc");
					
					// The query runs only when the node allows free submission. The free-flow cell
					// is built only when this brings back rows.
					if(canFreeSubmit) dsFree.retrieve();
					
					if (dsFree.getRowCount() > 0)
					{
						
						// Fills the box template's first @title (6 characters) and first @body (5
						// characters). When deadlines are ignored, the days field is hidden and
						// prefilled with 99.
						StringBuffer html = new StringBuffer( box);
						int p = html.indexOf("@title");
						if (p >= 0)
						{
							html.replace(p, p + 6 ,
									"<input type='checkbox' id=chk_freestep  name=chk_freestep   onpropertychange =\"FreeStep( this.checked , '"
									+ sid + "' );\" > 自由流转<br>&nbsp;&nbsp;&nbsp;&nbsp;" 
									+ "<span "
									+( igonreNeedDays ? " style='display:none;' " :"")
									+ ">请在<input  style='border:0px;  " + 
									"border-bottom:1px solid gray;font-size:12px; " + 
									"background-color:#e2e2e2 ; ' " + 
									"size=3  id='freestep_days'  value='"+(igonreNeedDays ? "99 " :"")+"'   >" + 
											"个工作日内受理</span><br>");
						}
						
						
						StringBuffer freeBody = new StringBuffer(1024);
						freeBody.append("直接回跳到某个已受理的步骤重新受理<br>");

						freeBody.append("<div id=freestepbody style='display:none'>");
						
						freeBody.append("<table border=0 width='100%'><tr><td><b>自由流转的原因：</b></td></tr>");
						
						freeBody.append("<tr><td><input  type='text' id= freeStepReason style='width:90%' ></td></tr><tr><td>");

						int freeSubmitCount = dsFree.getRowCount();
						
						// More than 15 targets are wrapped in a scrolling div, which is closed
						// after the loop.
						int overflow_maxRow = 15;
						if( freeSubmitCount> overflow_maxRow) {
							freeBody.append("<div style='overflow:auto; height:100px;   '>"); 
						}
							
						
						for (int fi = 0; fi < freeSubmitCount; fi++)
						{
							String toNodeGuid = dsFree.getString(fi, "nodeguid");
							int executorid = dsFree.getInt( fi , "executorid" );
							
							
							freeBody.append("<input id='freestep'   name='freestep'   type='radio' "
											+ "   value='" + toNodeGuid +","+executorid+  "'>" 
											+ "递交给："+User.UserID2FullName(executorid) 
											+ "").append("<br>&nbsp;&nbsp;&nbsp;重新受理：")
										  .append(FlowUtil.GUID2NodeName(con, toNodeGuid))
										  .append("<font color='#66999b'>")
										  .append(User.GetWorkState(con, executorid))
										  .append("</font><br>");
						} 
						if( freeSubmitCount> overflow_maxRow) {
							freeBody.append("</div>");
						}
						
						freeBody.append("</td></tr></table>");

						freeBody.append("</div>");

						p = html.indexOf("@body");
						if (p >= 0)
						{
							html.replace(p, p + 5 , freeBody.toString());
						}
						if (NextStepCount > maxStepPerRow)
						{
							sb.append("<tr>");
						}
						// The free-flow cell starts hidden. The client shows it through the id
						// freestep_ plus sid.
						sb
								.append("<td  align='center' valign='top' id= freestep_"
										+ sid
										+ " style='display:none' >");
						
						// 并办会签不允许自由流转
						if( multiProcess ) {
							sb.append("<font color=red size=3>您正在做会签处理，<br>不允许自由流转。</font>");
						}else{
							sb.append(html.toString());
						}
						
						sb.append("</td>");
						if (NextStepCount > maxStepPerRow)
						{
							sb.append("</tr>");
						}



						boolean freeStepEnabled= true;
					}
					
					
					if (NextStepCount <= maxStepPerRow)
					{
						sb.append("</tr>");
					}			
					
										
					sb.append("</table>");

					sb.append("<br>");
					// With more than one edge, a hint says whether several next steps may be
					// chosen, based on the node's multi-submit flag.
					if ( NextStepCount > 1) 
					{
						if( multiSubmitPermit ) {
							sb.append("<br><font color=green>按住Ctrl可以选择多个步骤</font>");
						}else{
							sb.append("<br><font color=green>注意：仅允许单路递交。即仅允许递交给一个后续步骤</font>");
						}
					}
					sb.append("<br>"+"</td></tr>");
					sb.append("<tr><td class=flownextnodeband  >");
					
					if ( simpleMode ){
						sb.append("<table id=toolbar"+sid+" width='100%' border=0><tr>");
						sb.append("<td align='center'>");
	
						if (canWithDraw)
						{
							// The return button calls alertCantUntread when the node forbids
							// returns, and newsUntreadProcess otherwise.
							sb.append("<input type='button'  class='imgbutton' id=cb_flow_withdraw  onclick=' " +
									(!canUntread ? "alertCantUntread()" : " newsUntreadProcess()") +";' "	+ 
									"  title='退回' value='退&nbsp;&nbsp;&nbsp;&nbsp;回'>&nbsp;&nbsp;");
						}
						sb.append("<input type='button'  id=cb_flow_submittonext  class='imgbutton' onclick= '  OkWork("
								+ sid
								+ ");' "
								+ "  title='我同意继续执行，把工作递交到上面选中的人员，如果未作批示，则自动在受理意见中加上“同意”' value='提&nbsp;&nbsp;&nbsp;&nbsp;交'>&nbsp;");
						sb.append("</td>");
					}else{
					
						sb.append("<table id=toolbar"+sid+" width='100%' border=0><tr><td width='90%' align=right>&nbsp;");
						if( !onlyNextStepInfo ){
							sb.append("<span class='asbutton'  id="+sid+"_button  onclick='   ShowMoreFunctionButton("
									+ sid
									+ ");'> 收拢</span>");
						}
						sb.append("</td>");
						
						
						if( !onlyNextStepInfo ){
							sb.append("<td id=morefunction_wt_"+sid+"  align='right'  style='display:none-' ><input type='button'  class='imgbutton'   onclick='  Delegate("
										+ sid
										+ ");' "
										+ "  title='由于某些原因，我不能对此工作做处理，可以将此工作委托给指定人员代为办理'  value='委托办理'></td>");
							
							
							
								// The cancel-work button appears only when the node permits ending
								// the work.
								if( permitOver) {
									sb.append("<td id=morefunction_zz_"+sid+" align='right'  style='display:none-' ><input type='button'  class='imgbutton'   onclick='  CancelWork("
											+ sid
											+ "); ' "
											+ "  title='不同意继续执行，中止本工作，一旦中止，所有人都不允许再执行。' value='中止执行'></td>");
								}
							
		
								sb.append("<td  id=morefunction_ff_"+sid+" align='right'  style='display:' ><input type='button'  class='imgbutton'   onclick='  Dispatch("
									+ sid
									+ ",-1);' "
									+ "  title='将此工作分发给指定的相关人员进行批阅' value='分发批阅'></td>");

						}
		
					
						if( isNoFlowWork ) {
								sb.append("<td align='right'><input type='button'   id=cb_flow_submittonext class='imgbutton'  style='background-color:green; color:white;' onclick= '  OkWorkNoFlow("
										+ sid
										+ ");' "
										+ "  title='我同意继续执行，把工作递交到上面选中的人员，如果未作批示，则自动在批示中加上“同意”' value='&nbsp;&nbsp;提&nbsp;&nbsp;&nbsp;&nbsp;交&nbsp;&nbsp;'></td>");
						}else{
								sb.append("<td align='right'><input type='button'   id=cb_flow_submittonext  class='imgbutton' style='border:1px solid red; background-color:green; color:white;'  onclick= '"
										+ " OkWork("
										+ sid
										+ ");' "
										+ " title='我同意继续执行，把工作递交到上面选中的人员，如果未作批示，则自动在批示中加上“同意”'   value='&nbsp;&nbsp;提&nbsp;&nbsp;&nbsp;&nbsp;交&nbsp;&nbsp;'></td>");
						}
								
									
					 
						sb.append("<td align='right'><input type='button'   class='imgbutton' onclick= ' cancelSubmit ( );'  title='取消提交'   value='&nbsp;&nbsp;放&nbsp;&nbsp;&nbsp;&nbsp;弃&nbsp;&nbsp;'></td>");
					}
					sb
							.append("</tr></table>");		
	
					sb.append("</td></tr></table>");
					sb.append("<br><br><br>");
					
				}

			}
		}

		// With no answer from the rendered process, this user's most recent non-blank newsanswer
		// in this work is used, and only the first one found after trimming.
		if( newsAnswer.length() == 0 ) {
			ds
			.setSelect("select newsanswer from oa_mywork_process where workid="
					+ ThisWorkID
					+ "  and newsanswer is not null "
					+ " and executorid=" + UserID + " order by processdate desc");
	ds.retrieve();

	for (int i = 0; i < ds.getRowCount(); i++)
	{
		String t =  ds.getString(i, "newsanswer").trim();
		if( !t.equals("")) {
			newsAnswer.append( t);
			break;
		}
	}
		}

	
	
		// Closes the open containers. The early returns above do not reach this line.
		sb.append("</div></div>"); // 结束外层容器
		
		// Deferral lists come last, after the current step, and are left out in next-step-only
		// mode.
		if( !onlyNextStepInfo ){
			tm.stamp("我要做的ok");
			tm.stamp("所有递交给我的＝ok"); 
		
			// 显示我的延期申请
	
			MyDeferList(con, sb);
			tm.stamp("我的延期申请ok");
			// 显示我要审批的延期申请
			WaitForAssessDeferList(con, sb);
			tm.stamp("我要审批的延期申请的ok");
		}
	}

	public static void BuildRadioButton(
			HttpServletRequest request,
			Connection con, 
			StringBuffer sb, 
			String sid, 
			String nextGuid, 
			String executorid, 
			int sameaslastcount,
			String groupid,
			String sameasguid,
			boolean sameasexecutor,
			boolean sameasworkmate,
			boolean sameasmasterleader,
			boolean sameasotherleader,
			boolean sameasparentleader,
			boolean sameasparentmasterleader,
			boolean sameasparentotherleader,
			boolean sameasdirectmasterleader,
			boolean sameasdirectotherleader,
					
			String relativeGuid,
			String relativeGroups,
			boolean limitBM,  
			boolean limitDW, 
			String dowhat,
			String comment,
			int needdays,
			boolean checked,	// 默认状态是否选中
			String ThisFlowEndNodeGuid,
			User user ,
			int ThisWorkID,
			int ThisWorkOwner,
			int TType
			,boolean multiProcess    // 是否允许多人并办
		 	,boolean multiSession   //  是否允许多人会审	
			
			 )
	{
			
		
		// Forwards to the full overload with forMobile set to false.
		BuildRadioButton( request , false , con, sb, sid, nextGuid, executorid, sameaslastcount, groupid, sameasguid
				, sameasexecutor
				, sameasworkmate
				, sameasmasterleader
				, sameasotherleader
				, sameasparentleader , sameasparentmasterleader
				, sameasparentotherleader
				, sameasdirectmasterleader
				, sameasdirectotherleader
				, relativeGuid
				, relativeGroups
				, limitBM 
				, limitDW 
				, dowhat, comment, needdays, checked  , ThisFlowEndNodeGuid,
				user ,  ThisWorkID , ThisWorkOwner , TType ,multiProcess, multiSession
		 );
	}
	/**
	 * 生成一个后续步骤的选择框：步骤勾选、受理期限以及可选的执行人员列表。
	 * groupid 为以空格分隔的岗位组id。
	 */
	public static void BuildRadioButton(
			HttpServletRequest request,
			boolean forMobile,	 
			Connection con, 
			StringBuffer sb, 
			String sid, 
			String nextGuid, 
			String executorid, 
			int sameaslastcount,
			String groupid,
			String sameasguid,
			boolean sameasexecutor,
			boolean sameasworkmate,
			boolean sameasmasterleader,
			boolean sameasotherleader,
			boolean sameasparentleader,
			boolean sameasparentmasterleader,
			boolean sameasparentotherleader,
			boolean sameasdirectmasterleader,
			boolean sameasdirectotherleader,
					
			String relativeGuid,
			String relativeGroups,
			boolean limitBM,  
			boolean limitDW, 
			String dowhat,
			String comment,
			int needdays,
			boolean checked,	// 默认状态是否选中
			String ThisFlowEndNodeGuid,
			User user ,
			int ThisWorkID,
			int ThisWorkOwner,
			int TType
			,boolean multiProcess   // 是否允许多人并办
		 	,boolean multiSession  //  是否允许多人会审
			){
		
		
		// Appends one next-step box to sb: a checkbox titled with dowhat, an optional deadline
		// input, and the candidate executors as radios or checkboxes. The static box decides the
		// layout, so it must be set before the call; a null box throws when the buffer is created.
		boolean igonreNeedDays = FF
		.getIntFromMap(
				System_BaseInfo.getInstance(request).GlobalConfig,
				"igonreneeddays", 0) == 1 ;

		// Zero needed days becomes one day. Other values, including negative ones, pass through
		// unchanged.
		if (needdays == 0)
			needdays = 1; // 默认1天
		// A blank executor list on the end edge becomes "-1", which the parsing below turns into
		// the work owner.
		if (executorid.trim().equals("") && nextGuid.equals(ThisFlowEndNodeGuid))
		{
			executorid = "-1"; // 默认交给工作发起人
		}

		
		//  nextContainerID 同样用在mywork 函数里
		StringBuffer html = new StringBuffer( box);
		String s = nextGuid;
		s = s.replaceAll("-", "");
		// Same id rule as in MyWork, so the hidden script divs and this box point at each other.
		String nextContainerID = "_" + sid + "_" + s;


		
		int p = html.indexOf("@title");
		String title = "";
		
		boolean HorzLayout = box.equals(boxH);
		
		String thisTitle=dowhat;
		// The end edge is labelled with a fixed end word instead of dowhat.
		if( nextGuid.equals( ThisFlowEndNodeGuid) ) {
			thisTitle = "结束";
		}
		
		// The horizontal layout puts the checkbox and title on one row and the deadline on a
		// second row, leaving the deadline row out for the end edge. The days input is white when
		// the step is checked and grey otherwise.
		if( HorzLayout ) {
			
		   title = "<table border=0 width=100%>"+
		"<tr>"+
		"<td"+
		" ><input type='checkbox'    id='committo_" + sid + "'" + "   name='committo_" + sid
			+ "'  "
			+ (checked ? " checked " : " ")
			+ "  value='" + s + "'" + "  title='"  + FF.removeNRTab(dowhat) + "'"
		

	    +" onpropertychange =\"enableOrDisableUser(this, this.checked , "+ sid +",'"
	    		 + s+ "' );\""

			+" >"
    		+ "</td>"+
    		"<td  align='center' colspan=3>"   + thisTitle +
    		"</td>"+
			"</tr>"
		;
		
		
		
		if( !nextGuid.equals( ThisFlowEndNodeGuid) ) {
			title +="<tr "+( igonreNeedDays? " style='display:none;' " :"")+">" ;
			title += "<td></td>"+
			"<td style='border-top:1px dotted gray'   align='center' nowrap><td nowrap>请在</td>"+
			"<td style='border-top:1px dotted gray' >" +
			"<input  data-inline='true' style='border:0px;  border-bottom:1px solid gray;font-size:12px;" +
					" background-color:"+(checked? "#ffffff":"#e2e2e2")+";width:50px;' " +
					"size=3  id='committo_" + sid + "_" + s + "_days' " +
							"value='" +
							needdays + "'   >" +
							"</td><td style='border-top:1px dotted gray'" +
							"  width=99% nowrap align=left>个工作日内受理</td>";

			title += "</tr>";
		}
		
		
		title+= "</table>";
		                                      
		}else{
			// The vertical layout keeps checkbox, title and deadline on a single row.
			title  ="<table border=0 width=100%>"+
			"<tr>"+
			"<td style='width:30px;' "+
			" alig='left'><input type='checkbox'    id='committo_" + sid + "'" + "   name='committo_" + sid
				+ "'  "
				+ (checked ? " checked " : " ")
				+ "  value='" + s + "'" + "  title='"  + FF.removeNRTab(dowhat) + "'" ;
			
				title +=
						"  onpropertychange =\"enableOrDisableUser(this, this.checked , "+ sid +",'"
			    		+ s+ "' );\""
			+" ></td>"+
    		"<td  style='text-align:left;width:200px;'  nowrap>" +thisTitle+
    		"</td>";
    		if( !nextGuid.equals( ThisFlowEndNodeGuid) ) {
    			title += "<td style='border-left:1px dotted gray;  "+(igonreNeedDays ?" display:none; ":"") + " '  " +
    					" align='right'  "+
    					"nowrap>请在<input  style='border:0px;  " +
    					"border-bottom:1px solid gray;font-size:12px; background-color:"+(checked? "#ffffff":"#e2e2e2")+";' " +
    					"size=3  id='committo_" + sid + "_" + s + "_days' " +
									"value='" + needdays + "'   >" +
									"日内受理" + 
    			     "</td>";
    		}
    		title += "</tr>"+
			"</table>";		
		}
		if (p >= 0)
		{
			html.replace(p, p + 6 , title);
		}
		
		// For mobile, the first "width=250" found after index 0 is widened to 100%.
		if( forMobile) {
			p=html.indexOf("width=250");
			if( p>0) {
				html.replace(p,p+9, "width=100%");
			}
		}
		
		// 将容器的ID改为 nextstepcontainer + 容器ID
		p = html.indexOf("roundrectangle");
		if (p >= 0)
		{
			html.replace(p, p + "roundrectangle".length() , "nextstepcontainer" + nextContainerID);
		}
		int ret = 0;

		StringBuffer body = new StringBuffer(1024);

		
		
		// 执行人员
		StringTokenizer stk = new StringTokenizer(executorid, " ");
		int id = -1;
		int n = 0;

		// Candidates in display order. The first eligible entry is preselected in single-choice
		// mode, so the order of the rules below matters.
		ArrayList toList = new ArrayList();
		
		int currentGroupId = user.getCurrentGroupId( con) ;
		
		
		// 按节点配置的各种“相同人选”规则加入人员
		if( sameaslastcount>0 ) {
			FlowUtil.addSameAsLastToList(con, sameaslastcount, user.getId() , nextGuid ,toList);
		}
		
		if( sameasexecutor ) {
			FlowUtil.addSameAsExecutorToList(con, ThisWorkID ,  sameasguid ,  toList);
		}
		
		if( sameasworkmate ) {
			FlowUtil.addSameAsWorkmateToList(con ,  user.getUnit()  , currentGroupId , ThisWorkID ,  sameasguid , toList);
		}
		if( sameasmasterleader) {
			FlowUtil.addSameAsMasterLeaderToList(con ,  user.getUnit()  ,  currentGroupId , ThisWorkID ,  sameasguid , toList);	
		}
		if( sameasotherleader) {
			FlowUtil.addSameAsOtherLeaderToList(con ,  user.getUnit()  ,  currentGroupId , ThisWorkID ,  sameasguid , toList);
		}
		
		if( sameasparentleader ) {
			FlowUtil.addSameAsParentLeaderToList(con ,  user.getUnit()  ,  currentGroupId , ThisWorkID ,  sameasguid , toList);
		}
		
		if( sameasparentmasterleader) {
			FlowUtil.addSameAsParentMasterLeaderToList(con ,  user.getUnit()  ,  currentGroupId , ThisWorkID ,  sameasguid , toList);
		}
		
		if( sameasparentotherleader ) {
			FlowUtil.addSameAsParentOtherLeaderToList(con ,  user.getUnit()  ,  currentGroupId , ThisWorkID ,  sameasguid , toList);
		}
		
		if( sameasdirectmasterleader ) {
			FlowUtil.addSameAsDirectMasterLeaderToList(con ,  user.getUnit()  ,  currentGroupId , ThisWorkID ,  sameasguid , toList);
		}
		if( sameasdirectotherleader ) {
			FlowUtil.addSameAsDirectOtherLeaderToList(con ,  user.getUnit()  ,  currentGroupId , ThisWorkID ,  sameasguid , toList);
		}
		
		
		// 加入相关岗位的人员
		if( !relativeGuid.equals("") && !relativeGroups.equals("")) {
			FlowUtil.addRelativeGroupUserToList(con ,  user.getUnit()  ,   ThisWorkID ,  relativeGuid ,relativeGroups  , limitBM  , limitDW ,    toList);
		}
		
		
		
		
		
		// 将指定人员加入列表，-1 或无法解析时表示工作发起人
		while( stk.hasMoreTokens() ) {
			String t = stk.nextToken();
			t = t.trim();
			if( t.equals("") ) continue ;
			
			try{
				id = new Integer(t).intValue();
			}catch (Exception e)
			{
				id = -1;
			}
			if (id == -1)
				id = ThisWorkOwner;
			
			if (toList.contains(new Integer(id))) continue;  
			toList.add(new Integer(id));
		}
		
			// 将指定岗位组内的有效用户加入列表
			stk = new StringTokenizer(groupid, " ");
			DataStore_2 dsGroupUser = null;
			if( stk.hasMoreElements()) {
				dsGroupUser = DataStoreFactory.newDataStore(con,"select user_id from oa_myfriend  where exists " +
						"(select news_user.id  from news_user where " +
						"news_user.id=oa_myfriend.user_id and news_user.freezed=0 and " +
						"oa=1 and news_user.state=1) ");
			}
			while( stk.hasMoreTokens() ) {
				String t = stk.nextToken();
				t = t.trim();
				if( t.equals("") ) continue;
				id = new Integer(t).intValue();	
				
				dsGroupUser.retrieve( " group_id = "+id);
				
				for(int k=0;k<dsGroupUser.getRowCount();k++) {
					id = dsGroupUser.getInt(k, "user_id");
					if (toList.contains(new Integer(id))) continue;
					
					toList.add(new Integer(id));
				}	
			}
				

		
		// 生成界面
			
		body.append("<div>"+comment+"</div>");

		// 如果不是提交给结束，就得去掉已经离职的人。
		
		if ( !nextGuid.equals( ThisFlowEndNodeGuid) ) {
			for (int i = toList.size() - 1; i >= 0; i--)
			{
				id = ((Integer) toList.get(i)).intValue();
				
				if( id<=0 ) continue; // 非正数的id保留
				
				if ( User.getUserInfo(id, "state").equals("0") || User.getUserInfo(id, "freezed").equals("1") ||  User.getUserInfo(id, "oa").equals("0") )
				{
					toList.remove(i);
				}
			}
		}

		// More than five candidates (not on mobile) are wrapped in a scrolling div, closed near
		// the end.
		if (toList.size() > 5 && !forMobile)
		{
			body
					.append("<div style='width:100%;height:100px;overflow-y: auto; overflow-x: auto;'>");
		}

		boolean isfirst = true;
		
	
		// Radios allow one executor. Parallel or joint review switches to checkboxes and adds
		// select-all buttons.
		String inputType = (!multiProcess && !multiSession) ? "radio" : "checkbox" ;
		
		
		if( multiProcess || multiSession) {
			body.append("<input id=selectall_" + sid + "_" + s
					+ " type='button' onclick=\"selectAllUserOfStep("+sid+",'" + s
					+ "' ,true ); \" value='全选' "
					+ (checked? "" : "  disabled ")
					+ ">&nbsp;&nbsp;" 
					
					+ "<input   id=unselectall_" + sid
					+ "_"
					+ s
					+ "  type='button' onclick=\"selectAllUserOfStep("+sid +",'"+ s
					+ "',false); \" value='取消全选'  "
					+ (checked? "" : "  disabled ")
					+ " >"
					);
		}
		
		// Single mode checks the first entry that is not -2, while multi mode checks every entry
		// that is not -2. A -2 entry is checked only when it is last. Example: single [-2, 12]
		// checks 12, and [-2] alone checks -2.
		for (int i = 0; i < toList.size(); i++)
		{

			id = ((Integer) toList.get(i)).intValue();
			String Checked = " ";
			// 单选时只默认选中第一项，多人并办/会审时全部选中
			if (isfirst || multiProcess || multiSession  ) 
			{ 
				if( id!=-2 || i==(toList.size()-1)) {
					
					Checked = " checked ";
					isfirst = false;
				}
			}
			
			String userName ;
			
			// Multi-select entries add the user's group name in brackets. A name equal to the
			// fixed system display name is turned into -2, so it shows as a manual picker.
			if( id != -2 ) {
				
				userName = User.UserID2FullName(id) ; 
				
				// 如果是多人会签之类，需要显示人员归属岗位信息。
				if( inputType.equals("checkbox")  ) {
					userName += "【"+FF.GetStringFromSQL(con,"select name from oa_mygroup where id="+User.getUserInfo(id, "groupid"))+"】";
				}
				// 如果不是系统人员，就列出该人员；若是系统人员，就改为手工选择执行人。
				if( !userName.equals("系统(系统)") ) {
					
					body.append("<table border=0 cellspacing=0 cellpadding=0><tr><td "+(forMobile ? "width=40" : "")+">"
							+ "<input id='committo_" + sid + "_" + s 
						    + "'  " + (checked? "" : "  disabled ")
                            + "   name='committo_" + sid + "_" + s 
							+ "'     type='"+inputType +"'  "
							+ Checked + " value='" + nextGuid + "," + id
							+ "'  title='"+userName+"'" 
 					   		+ " >"
							+ "</td><td>"
							+ userName
							+ "");
					body.append("<font color='#66999b'>" + User.GetWorkState(con, id)
							+ "</font>");
					body.append("</td></tr></table>");
				} else {
					id = -2;
				}
			}

			// -2 表示需要手工选择执行人员
			if( id==-2 ) {
				String r= "<table border=0 cellspacing=0 cellpadding=0><tr><td   "
						+ (forMobile ? "width=40" : "")
						+ "><input id='committo_"+ sid+ "_"+ s
						+ "'  " + (checked? "" : "  disabled ")
						+ "   name='committo_"+ sid + "_"+ s
						+ "'  wiseoatag='selectuser'   type='"+inputType+"'  "
						+ Checked + " value='" + nextGuid + "'"
						+ "><input type='hidden'  id='committo_" + sid + "_" + s
						+ "_useridcontainer'  value='0'>"
						+ "</td><td valign=top><span id=committowho_" + s +"_"+ sid 
						+ "></span></td><td valign=top>"
						+ "<span class=asbutton onclick=\"ChooseUserForNextStep("
						+ sid + " ,'" + s + "' , 'committo_" + sid + "_" + s + "' ," + (multiProcess || multiSession)+","+ forMobile+");\" ><img src='image/selectuser2.gif' align='absmiddle'></span>"
						+ "&nbsp;<span id=committowho_" + s + "_" + sid
						+ "_state></span></td></tr></table>";
				body.append(r);
			}
		}
		
		// 输出脚本执行人的占位模板，占位符由前端替换
		if( TType==2 &&  !forMobile ) {
			
			body.append("<span id=nextstepcontainer"
					+ nextContainerID
					+ "_scriptedexecutorid > ");
			body.append("<table border=0 cellspacing=0 cellpadding=0><tr><td "+(forMobile ? "width=40" : "")+">"
					+ "<input id='committo_"+ sid+ "_"+ s
					+ "'  " + (checked? "" : "  disabled ")
					+ ((!multiProcess && !multiSession) ? "" : " checked ")
                    + "   name='committo_"+ sid+ "_"+ s
					+ "'  type='"+inputType+"' value='" + nextGuid + "," + "@@@"
					+ "'  title='"+"!!!"+"'"
					+ "   >"
					+ "</td><td>"
					+ "$$$"
					);
			
			body.append("<font color='#66999b'>" +"###"
					+ "</font>");
			body.append("</td></tr></table>");
			
			body.append("</span>");
		}
		
		// On the end edge, dowhat is shown and the body that follows sits inside a hidden span, so
		// the candidate list is not displayed.
		if ( nextGuid.equals( ThisFlowEndNodeGuid) ) {

			body.insert(0, dowhat+ "<span style='display:none'>" );
			body.insert( 0, "</span>" );
			
		}

		if (toList.size() > 5 && !forMobile)
		{
			body.append("</div>");
		}

		p = html.indexOf("@body");
		if (p >= 0)
		{
			html.replace(p, p + 5 , body.toString());
		}
	
		// The escaped copy is taken before the span is appended, so the hidden span's title holds
		// the box without itself.
		String es = Escape.escape(  html.toString() );
		html.append("<span id=nextstepcontainer" + nextContainerID +  "_outhtml"	+ "   style='display:none' " + " title='"  +es  + "'></span>");
		
		sb.append(html);
	}

	

	/**
	 * Emits a DisableColumn call for each column in colList with no right row for this node, and
	 * an EnableColumn call for each right row found.
	 */
	public void BuildRightScript(Connection con, int flowid, String nodeguid,
			StringBuffer disableSB, StringBuffer enableSB, ArrayList colList)
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"Select   * from   oa_flow_columnright  where flowid="
						+ String.valueOf(flowid) + "  " + "and nodeguid='"
						+ nodeguid + "'  ");

		ds.retrieve();

		// 如果colList里面的列在ds里面不存在，则说明本次的权限没有给与这个列

		int i;
		for (i = 0; i < colList.size(); i++)
		{
			String col = (String) colList.get(i);
			int fr = ds
					.find(" col==\"" + col + "\"", 0,
							999);
			if (fr < 0)
			{
				disableSB.append("DisableColumn('" + col + "');\n");
			}
		}

		for (i = 0; i < ds.getRowCount(); i++)
		{
			String col = ds.getString(i, "col");
			enableSB.append("EnableColumn('" + col + "');\n");
		}

	}
	
	

	/**
	 * Null becomes empty text. The characters & < > " ' become entities; for example "a<b & 'c'"
	 * becomes "a&lt;b &amp; &#39;c&#39;".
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
	 * Null gives empty text; otherwise the shared SDF pattern is applied.
	 */
	private static String yyyyMMddHHmm(Date d)
	{
		if (d == null)
			return "";
		return SDF.format(d);
	}
}
