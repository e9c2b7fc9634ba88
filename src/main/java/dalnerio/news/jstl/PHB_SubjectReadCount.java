/*
 * Renders the n subjects with the highest total read count as an HTML table, one row per subject
 * with a link to its subject page and the total right-aligned.
 */
package dalnerio.news.jstl;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;

public class PHB_SubjectReadCount {

	public static String PHB(int n) {

		// A negative n falls back to 5. n then serves as the row limit of a single fetch over
		// subjects sorted by total reads, descending.
		if (n < 0)
			n = 5;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			String sql = "select    a.subject_id ,  b.name , sum(a.readcount) sum_readcount "
					+ " from news_news  a,  news_subject  b  "
					+ "  where  a.subject_id  =b.id "
					+ " group by a.subject_id , b.name  "
					+ "order by     sum(a.readcount) desc ";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.setOnceRetrieveCount(n);
			ds.retrieve();

			// No subjects, or any exception, yields an empty string rather than an empty table.
			if (ds.getRowCount() == 0)
				return "";

			StringBuffer sb = new StringBuffer();
			
			sb.append("<table border=0 cellpadding=0 cellspacing=0 width='100%'>\n");
			for (int i = 0; i < ds.getRowCount(); i++) {
				sb.append("<tr><td width='90%'><a target='_blank' href='subject.jsp?subjectid="
						+ ds.getString(i, "subject_id") + "'>");
				sb.append(ds.getString(i, "name")).append(
						"</a></td><td align='right'  width='10%' nowrap>")
						.append(ds.getInt(i, "sum_readcount")).append(
								"</td></tr>\n");
			}
			sb.append("</table>");
			return sb.toString();

		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);
		}
		return "";
	}

}
