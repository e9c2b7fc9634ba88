/*
 * Builds one page of work-log rows for a list view from the request's search settings. The
 * constructor reads the search type and parameters, builds a SQL where clause for that type, and
 * uses the helper methods for keyword terms and for the set of logs the current user may see. It
 * then fetches the requested page, clamping the page number, and fills display columns on each
 * row. Finally it publishes the rows, the row count, a heading text and paging HTML through public
 * fields for the page to read. One pooled connection is taken and released within the constructor.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MyLogList {
	private User user;
	private HttpServletRequest request;

	/**
	 * Page size used both for the row offset and for the page count.
	 */
	public int CountPerPage = 20;
	public String TipInfo = "";
	/**
	 * Comes from the "page" parameter and is lowered to the last page when it runs past the end.
	 */
	public int PageNo = 1;
	public int RowCount;
	public String key;
	public ArrayList Infos;
	public String NavigateHTML;

	public MyLogList(HttpServletRequest req) {
		request = req;

		// The query string is kept, minus the current page parameter, so the paging links repeat
		// the same search.
		String queryString = request.getQueryString();
		if (queryString == null) {
			queryString = "searchtype=";
		}
		if (!queryString.equals("")) {
			queryString = "?" + queryString;
		}
		PageNo = FF.GetIntFromRequest(req, "page", 1);
		// Removing "&page=N" stops paging links from carrying two page parameters.
		queryString = queryString.replaceAll("&page=" + String.valueOf(PageNo),
				"");
		int fullSearchJumpID = FF.GetIntFromRequest(req, "fid", 0);

		user = User.getUserFromRequest(req);
		String searchType = FF.GetStringFromRequest(req, "searchtype",
				"onlykey");
		String OnlyMySelf = FF.GetStringFromRequest(req, "myself", "");
		key = FF.GetStringFromRequest(req, "key", "").trim();

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {

			con = dbf.getConnection();
			// The blank username, showrq and showrq2 columns are placeholders that the loop below
			// fills for display.
			String sql = " select   oa_mylog.*  ,  ''   as username ,  news_user.showname  , ''  as showrq   ,   ''  as showrq2 ,  oa_mylog_class.name  as  classname   from oa_mylog  left join     news_user  on ( oa_mylog.user_id=news_user.id  )      left join  oa_mylog_class on ( oa_mylog_class.id=oa_mylog.class_id  )    order by rq desc ";

			// Each search type adds conditions to this where clause through FF.appendWhere, and
			// TipInfo collects the heading that describes the search.
			String where = "";
			if (searchType.equals("allmine")) {
				where = " oa_mylog.user_id=" + user.getId();
				TipInfo = "我的所有日志";
			}

			// "today" limits rows to the current user's logs dated from midnight to 23:59:59
			// today.
			if (searchType.equals("today")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
				String t = sdf.format(new Date());
				where = FF
						.appendWhere(
								where,
								"    rq>='"
										+ t
										+ "'  and rq<='"
										+ t
										+ " 23:59:59'  and  user_id="
										+ String.valueOf(user.getId()),
								"and");
				TipInfo = t + "我的日志";
			}

			// "date" works like "today" but takes its day from the year, month and day parameters,
			// each defaulting to today's part.
			if (searchType.equals("date")) {
				Date today = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(today);
				int Year = FF.GetIntFromRequest(request, "year", cal
						.get(Calendar.YEAR));
				int Month = FF.GetIntFromRequest(request, "month", cal
						.get(Calendar.MONTH) + 1);
				int Day = FF.GetIntFromRequest(request, "day", cal
						.get(Calendar.DAY_OF_MONTH));
				TipInfo = String.valueOf(Year) + "年" + String.valueOf(Month)
						+ "月" + String.valueOf(Day) + "日我的日志";
				// GregorianCalendar months start at zero, so the 1-based month from the request is
				// lowered by one.
				GregorianCalendar gc = new GregorianCalendar(Year, Month - 1,
						Day);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
				String t = sdf.format(gc.getTime());
				where = FF
						.appendWhere(
								where,
								"   rq>='" + t + "'  and rq<='" + t
										+ " 23:59:59'  and  user_id="
										+ String.valueOf(user.getId()), "and");
			}

			// "fullsearch" jumps to the single log given by "fid", and still applies the
			// visibility clause so a log the user may not see gives no row.
			if (searchType.equals("fullsearch")) {
				TipInfo = "我的日志全文检索结果";
				where = FF.appendWhere(where, "   oa_mylog.id="
						+ String.valueOf(fullSearchJumpID), "and");
				where = FF.appendWhere(where, buildVisibleWhere(con), "and");
			}

			// "onlykey" matches keyword terms; with myself=1 it keeps only the user's own logs,
			// otherwise any log visible to the user.
			if (searchType.equals("onlykey")) {
				if (OnlyMySelf.equals("1")) {
					TipInfo = "包含[" +key+ "]的我的日志";
					where = FF.appendWhere(where, buildKeyWhere(key), " and ");
					where = FF.appendWhere(where, " (  "
							+ " oa_mylog.user_id=" + user.getId() + ")    ",
							"and");
				} else {
					TipInfo = "包含[" + key + "]的日志";
					where = FF.appendWhere(where, buildKeyWhere(key), " and ");
					where = FF.appendWhere(where, "  (  (  " + " oa_mylog.user_id="
							+ user.getId() + ")  or "
							+ " (   viewbyloginer = 1 )  or "
							+ " (   viewbyworkmate = 1 and  oa_mylog.user_id  in ( -1"
							+ getAllWorkmateID(con, user.getId()) + ")  )  or "
							+ " (   viewbyleader = 1 and  oa_mylog.user_id  in ( -1"
							+ User.getAllunderlingID(con, user.getId()) + ")  )   "
							+ " ) ", "and");
				}

			}

			// "advance" combines optional keywords, a date range (both ends default to today) and
			// a group or user choice.
			if (searchType.equals("advance")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
				String t = sdf.format(new Date());
				String rq1 = FF.GetStringFromRequest(req, "rq1", t);
				String rq2 = FF.GetStringFromRequest(req, "rq2", t);
				int GroupID = FF.GetIntFromRequest(req, "select_group", -2);
				int UserID = FF.GetIntFromRequest(req, "select_user", -2);

				// where 条件
				if (!key.equals("")) {
					TipInfo = "包含[" + key + "]";
					where = FF.appendWhere(where, buildKeyWhere(key), " and ");
				}

				// 日期来自请求，单引号需转义
				where = FF
						.appendWhere(
								where,
								"   rq>='" + rq1.replace("'", "''") + "'  and rq<='" + rq2.replace("'", "''")
										+ " 23:59:59'   ", "and");

				if (rq1.equals(rq2)) {
					TipInfo += "[" + rq1 + "]";
				} else {
					TipInfo += "[" + rq1 + "]到[" + rq2 + "]";
				}

				// myself=1 overrides any chosen group, so only the user's own logs remain.
				if (OnlyMySelf.equals("1")) {
					GroupID = -2;
				}

				if (GroupID == -2) {
					if (!OnlyMySelf.equals("1")) {
						where = FF.appendWhere(where, "  ( user_id="
								+ user.getId()
								+ " or ( viewbyloginer=1) )", "and");
						TipInfo += "我的日志";
					} else {
						where = FF.appendWhere(where, "   user_id="
								+ user.getId(), "and");
						TipInfo += "我的日志";
					}
				} else {
					// A user of -1 means every member of the chosen group, matching the extra
					// option added by MyLogSearch.GetMasteredGroupUser. In both cases the author
					// must also be among the user's underlings and have allowed leaders to view.
					if (UserID == -1) {
						where = FF
								.appendWhere(
										where,
										"    ( viewbyleader=1  and  user_id in (select userid from  oa_group_user  where groupid= "
												+ String.valueOf(GroupID)
												+ ")  and  user_id in ( -1"
												+ User.getAllunderlingID(con, user.getId())
												+ ") ) ", "and");
						TipInfo += ScheduleGroupList.GroupID2Name(con, GroupID)
								+ "所有人的日志";
					} else {
						where = FF
								.appendWhere(
										where,
										"    ( viewbyleader=1  and  user_id="
												+ String.valueOf(UserID)
												+ "  and  user_id in ( -1"
												+ User.getAllunderlingID(con, user.getId())
												+ ") )", "and");
						TipInfo += User.UserID2FullName(UserID) + "的日志";
					}

				}

			}

			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			int pc = CountPerPage;
			ds.ignoreTopRow((PageNo - 1) * pc);
			ds.setOnceRetrieveCount(pc);
			ds.retrieve(where);
			// Integer division gives the page count: 45 rows at 20 per page gives 44/20+1 = 3, and
			// 0 rows gives 0+1 = 1, so there is at least one page.
			int PageCount = (ds.getDBRowCount() - 1) / pc + 1;

			// Asking for page 5 of 3 sets PageNo to 3 and fetches again, skipping 40 rows.
			if (PageNo > PageCount) {
				PageNo = PageCount;
				ds.ignoreTopRow((PageNo - 1) * pc);
				ds.retrieve(where);
			}

			for (int i = ds.getRowCount() - 1; i >= 0; i--) {
				ds.setValue(i, "showrq", FF.Get_yyyyMMdd_Date(ds.getDate(i,
						"rq")));
				ds.setValue(i, "showrq2", FF.Get_yyyyMMdd_HHmm_FormatedDate(ds
						.getDate(i, "rqserver")));
				String title = ds.getString(i, "title");
				// A log without a title shows its body as plain text, cut to 30 characters plus "
				// ..." when longer.
				if (title.equals("")) {
					title = ds.getString(i, "log");
					title = FF.HTML2Text(title).toString();
					if (title.length() > 30) {
						title = title.substring(0, 30) + " ...";
					}
					ds.setValue(i, "title", title);
				}

			}

			RowCount = ds.getRowCount();
			Infos = ds.getData();

			String url = "mylog_day_viewlist.jsp" + queryString;
			NavigateHTML = FF.BuildPageNavigateHTML(PageNo, pc, PageCount, url);
			// TipInfo may hold the key text from the request, so it goes through FF.SafeHTMLSource
			// before the page shows it.
			TipInfo = FF.SafeHTMLSource(req, TipInfo, true);
		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Matches logs the user wrote, logs open to all logged-in users, logs open to workmates
	 * written by a workmate, and logs open to leaders written by an underling. The leading -1
	 * keeps each IN list valid when a helper returns no ids.
	 */
	private String buildVisibleWhere(Connection con) throws Exception {
		return "  (  (  " + " oa_mylog.user_id=" + user.getId() + ")  or "
				+ " (   viewbyloginer = 1 )  or "
				+ " (   viewbyworkmate = 1 and  oa_mylog.user_id  in ( -1"
				+ getAllWorkmateID(con, user.getId()) + ")  )  or "
				+ " (   viewbyleader = 1 and  oa_mylog.user_id  in ( -1"
				+ User.getAllunderlingID(con, user.getId()) + ")  )   "
				+ " ) ";
	}

	/**
	 * Splits the key into terms and ORs a LIKE test on body and title for each. An empty key gives
	 * " 1=2", which matches no row. For "a b" the result tests '%a%' and '%b%' against both
	 * columns.
	 */
	public String buildKeyWhere(String key) {
		if (key.equals("")) {
			return " 1=2";
		}
		// A full-width space is treated as a separator, like an ordinary space.
		key = key.replaceAll("　", " ");

		// Runs of spaces are shortened step by step, longest first, down to one space.
		key = key.replaceAll("                ", " ");
		key = key.replaceAll("               ", " ");
		key = key.replaceAll("              ", " ");
		key = key.replaceAll("             ", " ");
		key = key.replaceAll("            ", " ");
		key = key.replaceAll("           ", " ");
		key = key.replaceAll("          ", " ");
		key = key.replaceAll("         ", " ");
		key = key.replaceAll("        ", " ");
		key = key.replaceAll("       ", " ");
		key = key.replaceAll("      ", " ");
		key = key.replaceAll("     ", " ");
		key = key.replaceAll("    ", " ");
		key = key.replaceAll("   ", " ");
		key = key.replaceAll("  ", " ");
		key = key.replaceAll(" ", " ");

		StringTokenizer stk = new StringTokenizer(key, " ");
		ArrayList keyList = new ArrayList();
		while (stk.hasMoreElements()) {
			String t = stk.nextToken().trim();
			if (t.equals("")) {
				continue;
			}
			keyList.add(t);
		}

		String akey;
		String where = "";
		for (int i = 0; i < keyList.size(); i++) {
			// 关键字来自请求，单引号需转义
			akey = ((String) keyList.get(i)).replace("'", "''");
			where = FF.appendWhere(where, "  oa_mylog.log  like '%" + akey
					+ "%'  or  oa_mylog.title  like '%" + akey + "%' ", "or");
		}
		return where;

	}

	/**
	 * Returns the ids of users who share a group with the given user, where the group's
	 * oa_mygroup.userid is 0. Each id is prefixed by a comma, such as ",3,7", so callers append it
	 * after "-1" to form "in ( -1,3,7)". No matches gives an empty string.
	 */
	public static String getAllWorkmateID(Connection con, int userid) {
		String sql = "select distinct   user_id  from oa_myfriend   where  group_id in "
				+ "  (	select group_id "
				+ "  from  oa_myfriend a"
				+ " , oa_mygroup b "
				+ " where ( a.group_id=b.id and b.userid=0) and a.user_id=  "
				+ userid + ")";

		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		ds.retrieve();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ds.getRowCount(); i++) {
			sb.append(",").append(ds.getInt(i, "user_id"));
		}
		ds = null;
		return sb.toString();
	}

}
