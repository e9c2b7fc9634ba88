/*
 * Builds a per-author readership report for a date range and exposes it as public fields for a
 * page to read. The constructor defaults the range to the current calendar month. It then runs one
 * grouped query over news and authors, sorted by the orderby parameter. It fetches one 50-row page
 * and builds the navigation HTML for it.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;

public class NewsReportByAuthor {

	User user;
	HttpServletRequest request;

	public String navigateHTML = "";
	public String rq1, rq2;
	public ArrayList list;

	@SuppressWarnings("unchecked")
	public NewsReportByAuthor(HttpServletRequest req) {
		request = req;
		user = (User) req.getSession().getAttribute("user");

		rq1 = FF.GetStringFromRequest(req, "rq1", "");
		rq2 = FF.GetStringFromRequest(req, "rq2", "");
		DateTool dt = new DateTool();
		Date d = new Date();
		int y1 = dt.getYear(d);
		int m1 = dt.getMonth(d);
		int y2;
		int m2;
		// Works out the month after the current one so the default end date can be taken as the
		// day before its first. Month 12 rolls over to month 1 of the next year.
		if (m1 < 12) {
			y2 = y1;
			m2 = m1 + 1;
		} else {
			y2 = y1 + 1;
			m2 = 1;
		}

		if (rq1.equals("")) {
			rq1 = FF.Get_yyyyMMdd_Date(dt.createDate(
					String.valueOf(y1), String.valueOf(m1), "1"));
		}
		if (rq2.equals("")) {

			// Example: current month 2 gives the first of month 3 minus one day, which is the last
			// day of month 2, so the default range covers the whole current month.
			rq2 = FF.Get_yyyyMMdd_Date(FF.NextDay(dt.createDate(String
					.valueOf(y2), String.valueOf(m2), "1"), -1));
		}

		String orderby = FF.GetStringFromRequest(req, "orderby",
				"count_news");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		// Any exception leaves list null and navigateHTML empty, and the connection is still
		// released in finally.
		try {
			con = dbf.getConnection();
			// The end date gets " 23:59:59" appended so news published at any time on the last day
			// still falls in range. Quotes in both dates are doubled before they are embedded.
			String sql = "select    a.user_id ,  b.showname , sum(a.readcount)  as sum_readcount  ,   count( a.id)   as count_news  , count ( distinct subject_id) as  count_subject"
					+ "   ,       round(  sum(a.readcount)/  count( a.id),0)  as  avgcount_readcount "
					+ " from news_news  a,  news_user  b  "
					+ " where  a.user_id  =b.id "
					+ "  and    a.publish_date>='"
					+ rq1.replace("'", "''")
					+ "' and   a.publish_date<='"
					+ rq2.replace("'", "''")
					+ " 23:59:59'  "
					+ " group by a.user_id , b.showname "
					+ " order by   ";
			// Each recognised orderby value appends the aggregate expression itself rather than
			// its alias. The default is count_news.
			if (orderby.equals("sum_readcount"))
				sql += "  sum(a.readcount) desc ";
			if (orderby.equals("count_news"))
				sql += "  count( a.id) desc ";

			if (orderby.equals("avgcount_readcount"))
				sql += "    round(  sum(a.readcount)/  count( a.id),0) desc ";

			int PageNo = FF.GetIntFromRequest(req, "page", 1);
			int pc = 50;

			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.ignoreTopRow((PageNo - 1) * pc);
			ds.setOnceRetrieveCount(pc);
			ds.retrieve();
			ds.getRowCount();
			int DBRowCount = ds.getDBRowCount();
			// Example: 120 matching authors gives (119/50)+1 = 3 pages, and 0 authors gives 1,
			// since -1/50 truncates to 0.
			int PageCount = ((DBRowCount - 1) / pc) + 1;
			// A page number past the end is pulled back to the last page and that page is fetched
			// again. For example, page 7 of 3 re-reads from row offset 100.
			if (PageNo > PageCount) {
				PageNo = PageCount;
				ds.ignoreTopRow((PageNo - 1) * pc);
				ds.retrieve();
			}

			list = ds.getData();
			
			String url = "system_newsreport_author.jsp?orderby=" + orderby;
			navigateHTML = FF.BuildPageNavigateHTML(PageNo, pc, PageCount,
					url);

		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);

		}
	}

}
