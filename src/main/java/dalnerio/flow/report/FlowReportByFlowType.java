/*
 * Builds an HTML report that counts workflow items per flow type for one unit, narrowed by the
 * optional filters passed to the constructor. The constructor turns its arguments into a WHERE
 * clause. It then creates a temporary view over v_work_flow_group_user with one row per id and
 * flow, and sums that view per flow, with grand totals. It drops the view and renders a header
 * row, a totals row and one row per flow. The HTML, the filter text and a description of the
 * filters are left in the three public fields for the caller to read.
 */
package dalnerio.flow.report;

import java.sql.Connection;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.jstl.FlowSearch;
import dalnerio.mail.jstl.UserAndGroupCache;
import dalnerio.util.Escape;
import dalnerio.util.FF;

/**
 * 根据流程类型对流程运行情况进行的统计
 *
 */
public class FlowReportByFlowType {

	/**
	 * Set only at the end of the constructor, so it stays empty if any earlier step throws.
	 */
	public String resultHTML = "";
	/**
	 * Holds the raw SQL filter while the report is built, then is replaced by its Escape.escape
	 * form once the HTML is done.
	 */
	public String where = "";
	/**
	 * HTML text describing each active filter, built alongside the SQL filter.
	 */
	public String wheretip = "";

	public FlowReportByFlowType(String rq1, String rq2, String bmids,
			String userids, String flowtype, String keys, String allFlow,
			String groupCode, User user) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		int unit = user.getUnit();
		try {
			con = dbf.getConnection(-1);
			// Refreshes this unit's flattened user and group data before any report query runs.
			UserAndGroupCache.rebuildUserGroupFlatInfo(con, unit);

			StringBuffer whereTip = new StringBuffer(1024);// 产生统计的where条件提示
			StringBuffer sql = new StringBuffer(1024);
			// Grouping by id together with max() keeps one value per status flag for each id. An
			// id spread over several view rows therefore counts once in the outer sums.
			sql.append(" select  id ,  flowid , max(aqbj) as  c2 , max(yqbj) as  c3 , max(gqbj) as c4 , max(zqwj) as  c5, max(gqwj) as  c6 , max(zz)  as c7  ,");
			sql.append("   max( floworder) as flow_order ,   flowname from  v_work_flow_group_user  ");
			sql.append("  where  ");
			where = "     userid<>0  and unit=" + user.getUnit();
			// rq2 is read only when rq1 is given. The appended " 23:59:59" makes the whole end day
			// inclusive. A row matches if either processdate or rq falls in the range.
			if (!rq1.equals("")) {
				where = FF.appendWhere(where,
						"   ( (  processdate>='" + sqlQuote(rq1) + "' and  processdate<='"
								+ sqlQuote(rq2) + " 23:59:59'  ) or  ( rq>='" + sqlQuote(rq1)
								+ "' and   rq<='" + sqlQuote(rq2) + " 23:59:59'  ))",
						"and");
				whereTip.append("统计区间在<b>").append(rq1).append("</b>到<b>")
						.append(rq2).append("</b>(包含这两天)之间。");// 统计时间条件过滤器

			}
			// Handlers take precedence over departments: when userids is non-empty, bmids is
			// ignored entirely.
			if (userids.length() > 0) {
				where = FF.appendWhere(where, " userid in (-1" + idList(userids)
						+ ") ", "and");
				// The raw list is walked again only to show display names; blank tokens are
				// skipped.
				StringTokenizer stk = new StringTokenizer(userids, ",");
				whereTip.append("<br>经办人为：");// 经办人过滤器
				while (stk.hasMoreElements()) {
					String t = stk.nextToken().trim();
					if (t.equals(""))
						continue;
					whereTip.append("<b>")
							.append(User.UserID2ShowName(FF.String2Int(t)))
							.append("</b>&nbsp;");
				}
			} else if (bmids.length() > 0) {
				// The leading 0 keeps the IN list valid even when idList yields nothing; for
				// example "4,7" becomes "groupid in (  0,4,7) ".
				String bmidList = idList(bmids);
				where = FF.appendWhere(where, "groupid in (  0" + bmidList
						+ ") ", "and");
				DataStore_2 dsGroupList = DataStoreFactory
						.newDataStore(con,
								"select  name from oa_mygroup  where id in (0"
										+ bmidList + ")");
				dsGroupList.retrieve();
				whereTip.append("<br>经办部门为：");// 经办部门过滤器
				for (int i = 0; i < dsGroupList.getRowCount(); i++) {
					whereTip.append(dsGroupList.getString(i, "name")).append(
							"&nbsp;");
				}

			}
			// A non-numeric flowtype makes Long.parseLong throw, which leaves construction through
			// the catch with resultHTML still empty.
			if (flowtype.length() > 0) {
				where = FF.appendWhere(where, " flowid=" + Long.parseLong(flowtype.trim()), "and");
			}
			// Only the exact value "0" restricts the report to flows with needassess=1; any other
			// value includes all flows.
			if (allFlow.equals("0")) {
				where = FF.appendWhere(where, " needassess=1", "and");
			}
			if (!groupCode.equals("")) {
				where = FF.appendWhere(where, " groupcode='" + sqlQuote(groupCode) + "'",
						"and");
				whereTip.append("<br>经办单位代码：" + groupCode);

			}
			// The keyword clause comes ready-made from FlowSearch.BuildKeyWhere and is ANDed like
			// the other filters.
			if (keys.trim().length() > 0) {
				String keywhere = FlowSearch.BuildKeyWhere("",
						keys);
				where = FF.appendWhere(where, keywhere, "and");
				whereTip.append("<br>包含关键字：").append(keys);
			}

			sql.append(where);

			// Grouping by id as well as by flow is what makes each id a single row of the view.
			sql.append("   group by flowname ,flowid  , id  ");

			// The view name depends only on the user id, so every report run by the same user uses
			// the same view name.
			String viewName = "v_temp_" + user.getId();
			sql.insert(0, "create view  " + viewName + "  as   ");

			// Any view left under this name is dropped first so that the create below does not
			// clash with it.
			FF.SafeExecute(con, "drop view " + viewName);
			FF.SafeExecute(con, sql.toString());

			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  flowname  ,  flowid , sum( 1)  as c1 , sum(c2) as  c2 , sum(c3) as c3, sum(c4) as c4, sum(c5) as c5, sum(c6) as c6, sum(c7) as c7  , max(flow_order)  as  floworder  from  "
									+ viewName
									+ "   group by flowname ,flowid order by floworder ");
			// The aggregates are declared before retrieve(). The totals row below reads them from
			// row 0 as c1_sum to c7_sum.
			ds.createGroups("");

			ds.createAggregate(0, 0, "c1_sum", "c1");
			ds.createAggregate(0, 0, "c2_sum", "c2");
			ds.createAggregate(0, 0, "c3_sum", "c3");
			ds.createAggregate(0, 0, "c4_sum", "c4");
			ds.createAggregate(0, 0, "c5_sum", "c5");
			ds.createAggregate(0, 0, "c6_sum", "c6");
			ds.createAggregate(0, 0, "c7_sum", "c7");
			ds.retrieve();

			// The view is no longer needed once its rows have been retrieved into ds.
			FF.SafeExecute(con, "drop view " + viewName);

			StringBuffer sb = new StringBuffer(1024);

			// The CSS expression, which only Internet Explorer evaluates, keeps the header row at
			// the scroll top of its container.
			String style = "style='position:relative; left:0px ; top:expression(this.offsetParent.scrollTop);background:#a0a0a0;color:black;'";

			sb
					.append("<table id=flowreport  border=0 cellspacing=1 cellpadding=4  align='center'  bgcolor='#a0a0a0'>");

			String bgColor = "#efefff";
			// 标题行
			sb.append("<tr ").append(style).append("><td  bgcolor='").append(
					bgColor)
					.append(
							"'  nowrap align='center'> 流程类型 </td>").append(
							"<td   bgcolor='").append(bgColor).append(
							"'  nowrap  align='center'> 受理流程数</td>")
					.append("<td   bgcolor='").append(bgColor).append(
							"' nowrap  align='center'> 按期办结 </td>").append(
							"<td   bgcolor='").append(bgColor).append(
							"' nowrap  align='center'> 延期办结 </td> ").append(
							"<td   bgcolor='").append(bgColor).append(
							"' nowrap  align='center'> 过期办结 </td>").append(
							"<td   bgcolor='").append(bgColor).append(
							"' nowrap  align='center'> 未办结<br>尚在期限内 </td>")

					.append("<td   bgcolor='").append(bgColor).append(
							"' nowrap  align='center'> 未办结<br>已过期限 </td>")
					.append("<td   bgcolor='").append(bgColor).append(
							"' nowrap  align='center'> 已中止 </td></tr>");

			// 合计行
			sb.append("<tr>");
			sb.append("<td   bgcolor='white' nowrap>合计</td>");
			// 做合计
			int tn = ds.getInt(0, "c2_sum") + ds.getInt(0, "c3_sum")
					+ ds.getInt(0, "c4_sum") + ds.getInt(0, "c5_sum")
					+ ds.getInt(0, "c6_sum") + ds.getInt(0, "c7_sum");

			// The total is the sum of the six status columns, not c1_sum; for example 5+1+0+2+0+1
			// gives 9. Its button passes an empty extra filter.
			sb.append("<td  bgcolor='white' >").append(buildButton("", tn))
					.append("</td>");
			// Each status cell passes a fragment selecting rows with that flag set, so the list
			// shows the items behind the count.
			sb.append("<td  bgcolor='white' >").append(
					buildButton(" aqbj=1 ", ds.getInt(0, "c2_sum"))).append(
					"</td>");
			sb.append("<td  bgcolor='white' >").append(
					buildButton(" yqbj=1", ds.getInt(0, "c3_sum"))).append(
					"</td>");

			sb.append("<td  bgcolor='white' >").append(
					buildButton("gqbj=1", ds.getInt(0, "c4_sum")))
					.append("</td>");

			sb.append("<td  bgcolor='white' >").append(
					buildButton("zqwj=1", ds.getInt(0, "c5_sum"))).append(
					"</td>");
			sb.append("<td  bgcolor='white' >").append(
					buildButton("gqwj=1", ds.getInt(0, "c6_sum"))).append(
					"</td>");
			sb.append("<td  bgcolor='white' >").append(
					buildButton(" zz=1", ds.getInt(0, "c7_sum"))).append(
					"</td>");

			sb.append("</tr>");

			// 受理流程统计
			for (int i = 0; i < ds.getRowCount(); i++) {
				sb.append("<tr>");
				sb.append("<td   bgcolor='white' nowrap>").append(
						ds.getString(i, "flowname")).append("</td>");
				// 做合计
				tn = ds.getInt(i, "c2") + ds.getInt(i, "c3")
						+ ds.getInt(i, "c4") + ds.getInt(i, "c5")
						+ ds.getInt(i, "c6") + ds.getInt(i, "c7");

				// The per-flow total is likewise c2 to c7 added up, and its fragment adds flowid
				// so the list narrows to this flow.
				sb.append("<td  bgcolor='white' >").append(
						buildButton("flowid=" + ds.getInt(i, "flowid"), tn))
						.append("</td>");
				// The status cells of a flow row AND the flag with this row's flowid.
				sb.append("<td  bgcolor='white' >").append(
						buildButton(
								" aqbj=1  and flowid=" + ds.getInt(i, "flowid"),
								ds.getInt(i, "c2"))).append("</td>");
				sb.append("<td  bgcolor='white' >").append(
						buildButton(
								" yqbj=1  and flowid=" + ds.getInt(i, "flowid"),
								ds.getInt(i, "c3"))).append("</td>");

				sb.append("<td  bgcolor='white' >").append(
						buildButton(
								"gqbj=1  and flowid=" + ds.getInt(i, "flowid"),
								ds.getInt(i, "c4"))).append("</td>");

				sb.append("<td  bgcolor='white' >").append(
						buildButton(
								"zqwj=1  and flowid=" + ds.getInt(i, "flowid"),
								ds.getInt(i, "c5"))).append("</td>");
				sb.append("<td  bgcolor='white' >").append(
						buildButton(
								"gqwj=1  and flowid=" + ds.getInt(i, "flowid"),
								ds.getInt(i, "c6"))).append("</td>");
				sb.append("<td  bgcolor='white' >").append(
						buildButton(
								" zz=1  and flowid=" + ds.getInt(i, "flowid"),
								ds.getInt(i, "c7"))).append("</td>");

				sb.append("</tr>");

			}

			// 补齐tr
			sb.append("</table></div></td></tr></table><br><br> ");
			resultHTML = sb.toString();
			where = Escape.escape(where);
			wheretip = whereTip.toString();

		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Returns a non-breaking space for a zero count, so empty cells get no clickable 0. Otherwise
	 * it returns a span whose click calls showList with the fragment and 'flow'; for example
	 * ("flowid=12", 9) shows 9.
	 */
	public String buildButton(String additionalWhere, int count) {
		if (count == 0)
			return "&nbsp;";
		return "<span class='asbutton' onclick=\"showList('" + additionalWhere
				+ "' ,'flow' );\">" + count + "</span>";
	}

	// 转义SQL字符串字面量中的单引号
	private static String sqlQuote(String s) {
		// Doubles each single quote so the value stays inside a SQL string literal, for example
		// a'b becomes a''b; null returns null.
		return s == null ? null : s.replace("'", "''");
	}

	// 将逗号分隔的编号列表整理为 ",n,n" 形式
	private static String idList(String s) {
		// Builds a string of ",n" pairs from the numeric tokens only, ready to follow a leading id
		// in an IN list.
		StringBuffer sb = new StringBuffer();
		StringTokenizer stk = new StringTokenizer(s, ",");
		while (stk.hasMoreTokens()) {
			String t = stk.nextToken().trim();
			try {
				sb.append(',').append(Long.parseLong(t));
			} catch (NumberFormatException e) {
				// Removes the comma appended just before the failed parse. For example "3, x,5"
				// gives ",3,5", and a list with no valid numbers gives "".
				sb.setLength(sb.length() - 1);
			}
		}
		return sb.toString();
	}

}
