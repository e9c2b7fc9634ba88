/*
 * Produces JavaScript that declares and opens popup windows for news marked to pop up, cached per
 * subject. The constructor reads the declarations and the show calls from two subject-keyed cache
 * entries. Only on a miss does it run init to query the database and store both strings.
 * clearPopupShowNewsCache drops those entries so the next construction rebuilds them.
 */
package dalnerio.news.jstl;

import com.opensymphony.oscache.base.NeedsRefreshException;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Escape;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class PopupNews {

	public String popupWindowHTML = "";
	public String popupWindowScript = "";

	// Drops the cached popup HTML and script of the given subject
	public static void clearPopupShowNewsCache(int subjectID) {

		String key1 = "oldpopupWindowHTML_" + subjectID;
		String key2 = "oldpopupWindowScript_" + subjectID;

		NewsUtil.newsCache.removeEntry(key1);
		NewsUtil.newsCache.removeEntry(key2);

	}

	public PopupNews(HttpServletRequest req, String subjectID) {

		int sid;

		sid = NewsUtil.parseSubjectId(req, subjectID);
		{
			try {

				// These keys must match the ones built in clearPopupShowNewsCache so that a
				// subject's entries can be invalidated there.
				String key1 = "oldpopupWindowHTML_" + sid;
				String key2 = "oldpopupWindowScript_" + sid;

				NewsUtil.addNewsCacheKey(key1);
				NewsUtil.addNewsCacheKey(key2);

				// Obtain the "string" from the cache
				int refreshPeriod = -1; // never
				String s1;
				String s2;
				try {
					s1 = (String) NewsUtil.newsCache
							.getFromCache(key1, refreshPeriod);
					s2 = (String) NewsUtil.newsCache
							.getFromCache(key2, refreshPeriod); 

					popupWindowHTML = s1;
					popupWindowScript = s2;
				} catch (NeedsRefreshException nre) {
					try {
						init(req, subjectID);
						NewsUtil.newsCache.putInCache(key1, popupWindowHTML);
						NewsUtil.newsCache.putInCache(key2, popupWindowScript);
					} catch (Exception ex) {
						nre.getCacheContent();
						NewsUtil.newsCache.cancelUpdate(key1);
						NewsUtil.newsCache.cancelUpdate(key2);
					}
				}
			} catch (Exception ex) {
				;
			}
		}
	}

	private void init(HttpServletRequest req, String subjectID) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(req);
		try {
			con = dbf.getConnection();

			user.getUnit();
			int sid;

			sid = NewsUtil.parseSubjectId(req, subjectID);
			String subjectWhere = "";
			// A positive subject id limits popups to the subject ids listed by BuildSubjectIDList.
			// Otherwise all qualifying news are used.
			if (sid > 0) {
				subjectWhere = " subject_id in ( "
						+ NewsUtil.BuildSubjectIDList(con, sid) + ")";
			}

			StringBuffer sb = new StringBuffer(1024);
			StringBuffer sb2 = new StringBuffer(1024);

			String today = FF.Get_yyyyMMdd_Date(new Date());
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select   title , content , popwidth , popheight , popleft  , poptop  from news_news where  assessor_id >0   and autopop=1   and   persistdate>='"
									+ today + "'");
			// Only news with a positive assessor_id, the autopop flag and a persistdate not before
			// today are read.
			ds.retrieve(subjectWhere);

			// Windows are numbered from 1. For example, the third row sets the CPW_window3_*
			// variables and adds CPW_showWindow(3) to the script part.
			for (int i = 0; i < ds.getRowCount(); i++) {
				int k = i + 1;
				sb.append("CPW_window" + k + "_left = '"
						+ ds.getInt(i, "popleft") + "';\n");
				sb.append("CPW_window" + k + "_top ='"
						+ ds.getInt(i, "poptop") + "';\n");
				sb.append("CPW_window" + k + "_width = '"
						+ ds.getInt(i, "popwidth") + "';\n");
				sb.append("CPW_window" + k + "_height ='"
						+ ds.getInt(i, "popheight") + "';\n");
				sb.append("CPW_window" + k + "_visible =  false ;\n");
				sb.append("CPW_window" + k + "_draggable =  true ;\n");
				sb.append("CPW_window" + k + "_title ='"
						+ ds.getString(i, "title") + "';\n");
				sb.append("CPW_window" + k + "_bgcolor = '#ffffff';\n");
				sb.append("CPW_window" + k + "_border_color = '#005d5d';\n");
				sb.append("CPW_window" + k + "_filter_alpha = '99';\n");
				// Content is passed through Escape.escape and wrapped in unescape() in the
				// generated script, so it is decoded again in the browser.
				sb.append("CPW_window" + k + "_content =unescape( '"
						+ Escape.escape(ds.getString(i, "content")) + "');\n");
				sb2.append("CPW_showWindow(" + k + ");\n");
			}

			popupWindowHTML = sb.toString();
			popupWindowScript = sb2.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

}
