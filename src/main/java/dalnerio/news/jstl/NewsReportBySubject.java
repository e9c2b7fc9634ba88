/*
 * Builds a per-subject readership report for a date range, with a totals row added to the list.
 * Dates default to the current month in the same way as the author report. The grouped query is
 * filtered by date through retrieve, given a computed average column and sorted in memory by the
 * orderby field. The rows are then summed.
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

public class NewsReportBySubject {

	User user;
	HttpServletRequest request;

	public String rq1, rq2;
	public ArrayList list;

	@SuppressWarnings("unchecked")
	public NewsReportBySubject(HttpServletRequest req) {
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

			rq2 = FF.Get_yyyyMMdd_Date(FF.NextDay(dt.createDate(String
					.valueOf(y2), String.valueOf(m2), "1"), -1));
		}

		String orderby = FF.GetStringFromRequest(req, "orderby",
				"count_news");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String sql = "select    a.subject_id ,  b.name , sum(a.readcount) as sum_readcount  ,   count( a.id)  as count_news"
					+ " from news_news  a,  news_subject b  "
					+ " where  a.subject_id  =b.id "
					+ " group by a.subject_id , b.name  ";

			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			// The date condition is passed to retrieve instead of being written into the SQL text.
			// The end date covers all of its last day through the appended " 23:59:59".
			ds
					.retrieve("  a.publish_date>='" + rq1.replace("'", "''")
							+ "' and   a.publish_date<='" + rq2.replace("'", "''")
							+ " 23:59:59' ");
			// Adds avgcount_readcount as a computed column on each row, so orderby may name it as
			// well as the two query columns.
			ds.createComputer("avgcount_readcount",
					" cint ( sum_readcount / count_news )");
			// The ordering is applied in memory by sort after retrieval, so setOrderBy must come
			// before sort.
			ds.setOrderBy(orderby + " desc");

			ds.sort();

			// Totals are summed before the summary row is inserted, so that row is not counted in
			// itself. It gets a name and the two totals but no average.
			int all_sum_readcount = 0;
			int all_count_news = 0;

			for (int i = 0; i < ds.getRowCount(); i++) {
				all_sum_readcount += ds.getInt(i, "sum_readcount");
				all_count_news += ds.getInt(i, "count_news");

			}

			int row = ds.insertRow(99999);
			ds.setValue(row, "name", "合  计");
			ds.setValue(row, "sum_readcount", all_sum_readcount);
			ds.setValue(row, "count_news", all_count_news);
			list = ds.getData();

		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);

		}
	}

}
