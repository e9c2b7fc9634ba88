/*
 * Builds an HTML table with one row per handling user and counts of flows in seven categories for
 * the caller's unit. prepare turns the filters into a where clause and a readable tip, then
 * creates two views named after the caller's id. The first has one row per flow and user with the
 * maximum of each flag; the second sums those rows per user. The constructor reads the second view
 * joined to news_user, drops both views and renders each count with buildButton, whose onclick
 * passes a matching condition to showList.
 */
package dalnerio.flow.report;

import java.sql.Connection;
import java.util.HashMap;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.jstl.FlowSearch;
import dalnerio.mail.jstl.UserAndGroupCache;
import dalnerio.util.DBFunction;
import dalnerio.util.Escape;
import dalnerio.util.FF;

/**
 * Class to handle Flow Report By Executor
 */
public class FlowReportByExecutor {

  public String resultHTML = "";
  public String where = "";
  public String wheretip = "";

  public FlowReportByExecutor(String rq1, String rq2, String bmids, String userids, String flowtype,
      String keys, String allFlow, String groupCode, User user) {

    DBF dbf = DBF.getInstance();
    Connection con = null;

    int unit = user.getUnit();
    int userid = user.getId();

    try {

      // The connection is released in finally even if prepare or the query throws.
      con = dbf.getConnection(-1);

      // prepare must run before the select below, because it creates the views that the select
      // reads.
      HashMap ret = FlowReportByExecutor.prepare(con, rq1, rq2, bmids, userids, flowtype, keys,
                                                 allFlow, groupCode, user);
      StringBuffer sql = new StringBuffer(1024);

      where = (String) ret.get("where");
      wheretip = (String) ret.get("wheretip");
      String viewName = (String) ret.get("viewname1");
      String viewName2 = (String) ret.get("viewname2");

      // dbf_plus is given showname, a literal '&nbsp;(', name and ')', which together form the
      // username column.
      sql.append("select  " + DBFunction.dbf_plus(con, " a.showname ", "'&nbsp;('", "a.name", "')' ")
                 + "  as  username   ,   c.userid  ");
      sql.append(", c.c1, c.c2, c.c3, c.c4 , c.c5 , c.c6 , c.c7   ");
      // The inner join on userid leaves out view rows that have no matching news_user row.
      sql.append("  from  news_user  a ,   " + viewName2 + "  c   where    a.id= c.userid  ");
      sql.append("order by a.showname_firstchar");

      DataStore_2 ds = DataStoreFactory.newDataStore(con, sql.toString());
      ds.retrieve();

      // To drop views
      FF.SafeExecute(con, "drop view " + viewName);
      // The views are dropped only after retrieve has run, because the query reads from them; if
      // an earlier step throws they are left in place, but prepare drops them before creating them
      // again.
      FF.SafeExecute(con, "drop view " + viewName2);

      StringBuffer sb = new StringBuffer(1024);
      // top follows the offset parent's scrollTop through a CSS expression, so the header row
      // stays in view while the table scrolls.
      String style =
          "style='position:relative; left:0px; top:expression(this.offsetParent.scrollTop);"
              + "background:#a0a0a0;color:black;'";

      sb.append("<table id=flowreport  border=0 cellspacing=1 ");
      sb.append("cellpadding=4  align='center'  bgcolor='#a0a0a0'>");

      String bgColor = "#efefff";

      // Eight header cells match the eight data cells of each row: the user name, then c1 to c7 in
      // order.
      sb.append("<tr " + style + ">" + "<td  bgcolor='" + bgColor + "'  nowrap align='center'>"
          + " \u53d7\u7406\u4eba\u5458 </td>");
      sb.append("<td   bgcolor='" + bgColor + "'  nowrap  align='center'> "
          + "\u53d7\u7406\u6d41\u7a0b\u6570</td>");
      sb.append("<td   bgcolor='" + bgColor + "' nowrap  align='center'>" + " \u6309\u671f\u53d7\u7406 </td>");
      sb
          .append("<td   bgcolor='" + bgColor + "' nowrap  align='center'> \u5ef6\u671f\u53d7\u7406 </td> ");
      sb.append("<td   bgcolor='" + bgColor + "' nowrap  align='center'> " + "\u8fc7\u671f\u53d7\u7406 </td>");
      sb.append("<td   bgcolor='" + bgColor + "' nowrap  align='center'>"
          + " \u672a\u529e\u7406<br>\u5c1a\u5728\u671f\u9650\u5185 </td>");
      sb.append("<td   bgcolor='" + bgColor + "' nowrap  align='center'> "
          + "\u672a\u529e\u7406<br>\u5df2\u8fc7\u671f\u9650 </td>");
      sb.append("<td   bgcolor='" + bgColor + "' nowrap  align='center'> \u5df2\u4e2d\u6b62 </td></tr>");

      // Each count cell pairs its column's flag with the user id, e.g. user 42 with c3=5 shows 5,
      // which calls showList(' yqbj=1  and  userid=42' , 'executor').
      for (int i = 0; i < ds.getRowCount(); i++) {
        int uid = ds.getInt(i, "userid");
        sb.append("<tr  id=g" + uid + ">");
        sb.append("<td   bgcolor='white' nowrap>" + ds.getString(i, "username") + "</td>");
        // c1 counts every flow for the user, so its condition is the user id alone.
        sb.append("<td  bgcolor='white' >"
            + buildButton(" userid=" + uid, ds.getInt(i, "c1")) + "</td>");
        sb.append("<td  bgcolor='white' >"
            + buildButton(" aqbj=1  and  userid=" + uid, ds.getInt(i, "c2")) + "</td>");
        sb.append("<td  bgcolor='white' >"
            + buildButton(" yqbj=1  and  userid=" + uid, ds.getInt(i, "c3")) + "</td>");
        sb.append("<td  bgcolor='white' >"
            + buildButton(" gqbj=1  and  userid=" + uid, ds.getInt(i, "c4")) + "</td>");
        sb.append("<td  bgcolor='white' >"
            + buildButton(" zqwj=1  and  userid=" + uid, ds.getInt(i, "c5")) + "</td>");
        sb.append("<td  bgcolor='white' >"
            + buildButton(" gqwj=1  and  userid=" + uid, ds.getInt(i, "c6")) + "</td>");
        sb.append("<td  bgcolor='white' >"
            + buildButton(" zz=1  and  userid=" + uid, ds.getInt(i, "c7")) + "</td>");
        sb.append("</tr>");
      }

      sb.append("</table>  ");

      // Only where is passed through Escape.escape before it is published; wheretip is kept as
      // HTML markup.
      resultHTML = sb.toString();
      where = Escape.escape(where);

    } catch (Exception e) {
      // Failures are logged by message only, so the fields keep whatever was assigned before the
      // error, e.g. resultHTML stays empty.
      FF.log(e.getMessage());
    } finally {
      dbf.ReleaseConnection(con);
    }
  }

  // Build a clickable count that opens the matching list
  public static String buildButton(String additionalWhere, int count) {
    // A zero count renders only &nbsp;, so an empty category has nothing to click.
    if (count == 0) {
      return "&nbsp;";
    } else {
      return "<span class='asbutton' onclick=\"showList('" + additionalWhere
          + "' , 'executor' );\">" + count + "</span>";
    }
  }

  // prepare work for aggregation
  public static HashMap prepare(Connection con, String rq1, String rq2, String bmids, String userids,
      String flowtype, String keys, String allFlow, String groupCode, User user) {
    // The caller's id names the temporary views, e.g. user 42 gets v_temp_42 and v_temp2_42.
    int unit = user.getUnit();
    int userid = user.getId();

    UserAndGroupCache.rebuildUserGroupFlatInfo(con, unit);

    StringBuffer whereTip = new StringBuffer(1024);

    StringBuffer sql = new StringBuffer(1024);

    // Grouping by id and userid with max gives each flag one value per flow and user, even when
    // the source view has several rows for that pair.
    sql.append(" select  id ,  userid ");
    sql.append(" , max(aqbj)  as c2 , max(yqbj)  as c3 ");
    sql.append(" , max(gqbj) as c4 , max(zqwj) as   c5 ");
    sql.append(" , max(gqwj) as  c6 , max(zz)  as c7  ");
    sql.append("   from  v_process_flow_group_user  ");
    sql.append("  where  ");

    // This base filter is always present, so every later clause can be joined with "and".
    String where = "     userid<>0  and unit=" + unit;

    // A row matches when either processdate or rq falls in the range; rq2 gets 23:59:59 appended
    // so its whole day is included, e.g. D becomes 'D 23:59:59'.
    if (!rq1.equals("")) {
      // Quotes are doubled so the dates stay inside the SQL literals
      String sqlRq1 = rq1.replace("'", "''");
      String sqlRq2 = rq2.replace("'", "''");
      where = FF
          .appendWhere(
              where,
              "   ( (  processdate>='" + sqlRq1 + "' and  processdate<='" + sqlRq2 + " 23:59:59'  ) "
                  + "or  ( rq>='" + sqlRq1 + "' and   rq<='" + sqlRq2 + " 23:59:59'  ))", "and");

      whereTip
          .append("统计区间在<b>" + rq1 + "</b>到<b>" + rq2 + "</b>(包含这两天)之间。");
    }

    // A user list takes precedence, and departments filter only when no users are given; the -1
    // seed keeps the list valid, e.g. "7,x,9" gives "in (-1,7,9)".
    if (userids.length() > 0) {
      where = FF.appendWhere(where, " userid in (-1" + toIdList(userids) + ") ", "and");

      StringTokenizer stk = new StringTokenizer(userids, ",");

      whereTip.append("<br>经办人为：");

      while (stk.hasMoreElements()) {
        String t = stk.nextToken().trim();

        // Empty tokens, such as those from a trailing comma, add no name to the tip.
        if (t.equals("")) {
          continue;
        }

        whereTip.append("<b>" + User.UserID2ShowName(FF.String2Int(t)) + "</b>&nbsp;");
      }
    } else if (bmids.length() > 0) {

      // The 0 seed keeps both in-lists valid when no group id parses.
      String groupIds = toIdList(bmids);
      where = FF.appendWhere(where, "groupid in (  0" + groupIds + ") ", "and");

      DataStore_2 dsGroupList = DataStoreFactory.newDataStore(con,
          "select  name from oa_mygroup  where id in (0" + groupIds + ")");
      dsGroupList.retrieve();

      whereTip.append("<br>经办部门为：");

      for (int i = 0; i < dsGroupList.getRowCount(); i++) {
        whereTip.append(dsGroupList.getString(i, "name") + "&nbsp;");
      }
    }

    // The flowtype parameter carries flow ids, and these are filtered on flowid.
    if (flowtype.length() > 0) {
      where = FF.appendWhere(where, " flowid in (-1" + toIdList(flowtype) + ")", "and");
    }

    // Only "0" limits the report to flows with needassess=1; any other value, including empty,
    // adds no filter.
    if (allFlow.equals("0")) {
      where = FF.appendWhere(where, " needassess=1", "and");
    }

    if (!groupCode.equals("")) {
      where = FF.appendWhere(where, " groupcode='" + groupCode.replace("'", "''") + "'", "and");

      whereTip.append("<br>经办单位代码：" + groupCode);
    }

    if (keys.trim().length() > 0) {
      // The keyword clause comes from FlowSearch.BuildKeyWhere, which is given an empty first
      // argument.
      String keywhere = FlowSearch.BuildKeyWhere("", keys);
      where = FF.appendWhere(where, keywhere, "and");
      whereTip.append("<br>包含关键字：" + keys);
    }

    sql.append(where);
    sql.append("   group by userid ,   id  ");

    String viewName = "v_temp_" + userid;
    sql.insert(0, "create view  " + viewName + "  as   ");

    // Drop any existing view first, then create it
    FF.SafeExecute(con, "drop view " + viewName);
    FF.SafeExecute(con, sql.toString());

    String viewName2 = "v_temp2_" + userid;

    // The buffer is cleared and reused for the second view's statement.
    sql.delete(0, sql.length());

    sql.append("create view  " + viewName2 + "  as   ");
    // sum(1) counts the first view's rows, that is the user's distinct flows; e.g. three flows
    // with aqbj set to 1 on two give c1=3 and c2=2.
    sql.append("select   userid , sum( 1)  as c1 , sum(c2) as c2 , sum(c3) as c3");
    sql.append(", sum(c4) as c4, sum(c5) as c5, sum(c6) as c6, sum(c7) as c7 ");
    sql.append("  from  " + viewName);
    sql.append("   group by  userid   ");

    FF.SafeExecute(con, "drop view " + viewName2);
    FF.SafeExecute(con, sql.toString());

    // The constructor reads these four keys: the raw where, the tip and both view names.
    HashMap ret = new HashMap();
    ret.put("where", where);
    ret.put("wheretip", whereTip.toString());
    ret.put("viewname1", viewName);
    ret.put("viewname2", viewName2);

    return ret;
  }

  // Turn a comma separated id list into ",id1,id2,..." keeping only numeric ids
  private static String toIdList(String ids) {
    // Non-numeric entries are dropped and each kept id gets a leading comma, e.g. " 3, a ,5" gives
    // ",3,5" and an empty input gives "".
    StringBuffer sb = new StringBuffer();
    StringTokenizer stk = new StringTokenizer(ids, ",");
    while (stk.hasMoreTokens()) {
      String t = stk.nextToken().trim();
      try {
        sb.append(',').append(Long.parseLong(t));
      } catch (NumberFormatException e) {
        // skip entries that are not ids
      }
    }
    return sb.toString();
  }

}
