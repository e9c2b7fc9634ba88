/*
 * Loads the research topics attached to one news item, chosen by the newsid parameter and ordered
 * by displayorder, into topicList for a page to read.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class NewsResearchList {

	private User user;
	private HttpServletRequest request;

	public ArrayList topicList;

	@SuppressWarnings("unchecked")
	public NewsResearchList(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			// A missing newsid defaults to 0. Because it is an int, it goes into the SQL text as
			// plain digits.
			int newsid = FF.GetIntFromRequest(req, "newsid", 0);

			DataStore_2 ds = DataStoreFactory
					.newDataStore(con,
							"select  *  from news_research  where  news_id="
									+ String.valueOf(newsid)
									+ "    order by displayorder");
			ds.retrieve();

			topicList = ds.getData();

		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

}
