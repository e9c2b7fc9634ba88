/*
 * Searches news items, or their comments, and exposes one 30-row page of results plus paging,
 * subject and link HTML as public fields. The constructor turns the keyword, where and action
 * parameters into a WHERE clause through buildWhere and ANDs in the raw urlwhere condition. It
 * then runs either the news query or, when where is "critique", a comment query. Rows are adjusted
 * for display, then the user's last shared subject and an extra search link are loaded.
 */
package dalnerio.news.jstl;

import System.WiseScript;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class NewsSearch {

	private User user;
	private HttpServletRequest request;

	public int PageNo;
	public int pageCount;
	public String pageNavigateHTML;
	public int Count;
	public String subjectHTML = "";
	public String keyword = "";
	public String what;
	public String action = "";
	public ArrayList info;
	public int latestSubjectId;
	public String urlWhere = "";
	public String moreSearchLink = "";

	@SuppressWarnings("unchecked")
	public NewsSearch(HttpServletRequest req) {

		int PageCount;

		PageNo = FF.GetIntFromRequest(req, "page", 1);

		// get from request
		request = req;
		user = User.getUserFromRequest(req);
		keyword = FF.GetStringFromRequest(req, "keyword", "");
		what = FF.GetStringFromRequest(req, "where", "");
		action = FF.GetStringFromRequest(req, "action", "");
		urlWhere = FF.GetStringFromRequest(req, "urlwhere", "");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String sqlWhere = buildWhere(con, user, keyword, what, action);
			sqlWhere = FF.appendWhere(urlWhere, sqlWhere, "and");

			if (!sqlWhere.equals(""))
				sqlWhere = " where " + sqlWhere;
			String url = "news_search.jsp?keyword="
					+ URLEncoder.encode(keyword, "UTF-8") + "&where="
					+ URLEncoder.encode(what, "UTF-8") + "&action="
					+ URLEncoder.encode(action, "UTF-8");

			String sql = "select news_news.id ,title , statetip , news_news.publish_date,'' as c_publish_date ,news_news.id_ref, news_news.title_css , news_user.showname , news_news.ispicturenews , news_news.smallimg,"
					+ " news_news.issoul ,news_news.id_ref, news_news.locked ,news_news.totop ,news_news.subject_id ,news_subject.name as subject_name "
					+ " from news_news  left join news_subject  on (news_news.subject_id=news_subject.id)  left  join   news_user  on ( news_user.id=news_news.user_id) "
					+ "    " + sqlWhere
					+ "   order by totop desc , totopdate desc ,lastmodifydate  desc ";

			sql = sql + " , readcount desc";
			// The comment query replaces the news query entirely, including the readcount
			// tie-break appended just above, and reuses the same WHERE clause.
			if (what.equals("critique"))
				sql = "SELECT news_critique.* , news_news.subject_id  , news_user.showname "
						+ " FROM  news_critique  left  join   news_user  on  ( news_critique.user_id=news_user.id)  "
						+ "  join  news_news   on  (news_critique.news_id =news_news.id)  "
						+ sqlWhere + "   order by news_critique.lastmodifydate  desc ";

			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			int pc = 30;
			ds.ignoreTopRow((PageNo - 1) * pc);
			ds.setOnceRetrieveCount(pc);
			ds.retrieve();
			int DBRowCount = ds.getDBRowCount();
			// Example: 61 rows gives (60/30)+1 = 3 pages. An out-of-range page is clamped to the
			// last one and re-read.
			PageCount = ((DBRowCount - 1) / pc) + 1;
			if (PageNo > PageCount) {
				PageNo = PageCount;
				ds.ignoreTopRow((PageNo - 1) * pc);
				ds.retrieve();
			}

			for (int i = 0; i < ds.getRowCount(); i++) {
				// Rows without an author name get a fixed guest label, and users with role 1 also
				// see the row's ipaddr after it.
				if (ds.getString(i, "showname").equals(""))
					ds.setValue(i, "showname",
							"游客 "
									+ (user.getRole() == 1 ? ds.getString(i,
											"ipaddr") : ""));
				// c_publish_date comes back empty from the query and is filled here with the date
				// part of publish_date.
				ds.setValue(i, "c_publish_date", FF
						.Get_yyyyMMdd_Date(ds.getValue(i, "publish_date")));
				ds.setValue(i, "id_ref", ds.getInt(i, "id_ref"));
			}
			info = ds.getData();
			pageNavigateHTML = FF.BuildPageNavigateHTML(PageNo, pc, 5,
					PageCount, url, "");

			// The last shared subject is read from a per-user config entry keyed by the user id
			// plus "\last_sharedto_subject". It is offered as the preselected option.
			latestSubjectId = FF.String2Int(WiseScript.GetScript(con,
					"wise_config", user.getId()
							+ "\\last_sharedto_subject"));

			subjectHTML = "<option value='" + latestSubjectId + "' checked >"
					+ NewsUtil.SubjectID2Name(con, latestSubjectId)
					+ "</option>";

			String taskCode = "dalnerio_system_get_more_search_link";
			Object v = LoadFlowFormConfig
					.runTask(request, taskCode, "");
			moreSearchLink = v == null ? "" : v.toString();

		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Combines the keyword-based subject search with at most one action condition and returns the
	 * clause without "where". Null arguments count as empty. Keywords starting with
	 * "news_news.id=" replace the keyword clause. The action conditions work as follows: assess
	 * limits to non-zero-state news where the user is an actor, assessok to news the user
	 * assessed, mynews to the user's own news, and research, popup (persisting today or later) and
	 * move to their flags.
	 */
	public String buildWhere(Connection con, User user,
			String keywords, String what, String action) {
		// build where
		String sqlWhere;
		boolean mustAssessed = true;

		if (action == null)
			action = "";
		if (keywords == null)
			keywords = "";
		if (what == null)
			what = "";
		sqlWhere = "";
		keywords = keywords.trim();
		int UserID = user.getId();

		sqlWhere = NewsUtil.buildSubjectSearchByKeywords(keywords, what);

		// 如果是新闻ID的查询 那么忽略所有的搜索条件
		if (keywords.startsWith("news_news.id=")) {
			sqlWhere = keywords;
			keywords = "";
		}

		if (action.equals("assess")) {
			sqlWhere = FF
					.appendWhere(
							sqlWhere,
							"  news_news.state<>0 and  exists ( select id from news_actor where news_actor.newsid=news_news.id and news_actor.userid="
									+ UserID + ")", "and");
		}
		if (action.equals("assessok")) {
			sqlWhere = FF.appendWhere(sqlWhere, "  news_news.assessor_id="
					+ UserID + " ", "and");
		}
		if (action.equals("mynews")) {
			sqlWhere = FF.appendWhere(sqlWhere, " user_id="
					+ String.valueOf(UserID), "and");
			mustAssessed = false;
		}
		if (action.equals("research")) {
			sqlWhere = FF.appendWhere(sqlWhere, " research=1", "and");
			mustAssessed = true;
		}
		
		if (action.equals("popup")) {
			String today = FF.Get_yyyyMMdd_Date(new Date());
			sqlWhere = FF.appendWhere(sqlWhere, " autopop=1  and   persistdate>='"
					+ today + "'", "and");
			mustAssessed = true;
		}
		if (action.equals("move")) {
			sqlWhere = FF.appendWhere(sqlWhere, " automove=1", "and");
			mustAssessed = true;
		}
		if (sqlWhere.equals("") && user.getRole() != 1)
			sqlWhere = "";

		return sqlWhere;
	}

}
