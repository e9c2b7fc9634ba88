package dalnerio.news.jstl;

import IM.server.Server;

import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

import flow.ZDataParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.rpc.Admin_System_template_detail;
import dalnerio.news.rpc.EditNews;
import dalnerio.util.FF;

public class NewsUtil {

	public static GeneralCacheAdministrator newsCache;

	public static String key_todayupdatednews;

	private static   int todayUpdatedNewsShowHeight;
	public static String key_homeCache;

	public static String getCachedHomePageHTML(String fileName) {
		String key = key_homeCache;
		addNewsCacheKey(key);
		int pk = -1;
		String ret = "";

		try {
			// A refresh period of -1 keeps the entry until it is removed, so the page is fetched
			// once and reused.
			ret = (String) newsCache.getFromCache(key, pk);
			// Cached HTML of 100 characters or fewer is taken as a failed fetch and fetched again.
			if (ret.length() > 100)
				return ret;
			ret = getHomePageHTML(fileName);
			newsCache.putInCache(key, ret);
		} catch (NeedsRefreshException nre) {
			try {
				ret = getHomePageHTML(fileName);
				newsCache.putInCache(key, ret);
			} catch (Exception ex) {
				// Serve the stale content and cancel the update, because the thrown
				// NeedsRefreshException left this key locked for refresh and other readers would
				// block on it.
				ret = (String) nre.getCacheContent();
				newsCache.cancelUpdate(key);
			}
		}
		return ret;
	}

	public static String getHomePageHTML(String fileName) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		String ret = "";

		try {
			URL url = new URL(Server.getHomeURL() + fileName);
			URLConnection urlcon = url.openConnection();
			urlcon.setRequestProperty("Content-Type", "application/octet-stream");
			urlcon.setUseCaches(false);

			bis = new BufferedInputStream(urlcon.getInputStream());
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			bos = new BufferedOutputStream(ba);
			// 缓冲区大小4096
			byte[] buffer = new byte[4096];
			int actually = 0;

			// read 将至多 b.length 个数据字节从此输入流读入 byte 数组

			// 能读多少就写多少
			actually = bis.read(buffer);
			// read returns -1 at end of stream, which ends the loop.
			while (actually > 0) {
				bos.write(buffer, 0, actually);
				actually = bis.read(buffer);
			}

			bos.flush();
			ret = new String(ba.toByteArray());
			bos.close();
			bis.close();

			// 关闭输入输出流

		} catch (Exception e) {
			// 出错时返回已读到的内容（通常为空）

		} finally {
			try {
				if (bis != null)
					bis.close();
			} catch (Exception e) {
			}
			try {
				if (bos != null)
					bos.close();
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public static boolean subjectSendRedirect(HttpServletRequest req, HttpServletResponse res) {
		boolean ret = false;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(req);
		int notemplate = FF.GetIntFromRequest(req, "notemplate", 0);
		// notemplate=1 turns off every redirect and forward for this request.
		if (notemplate == 1)
			return false;
		try {
			con = dbf.getConnection();
			int SubjectID = FF.GetIntFromRequest(req, "subjectid", 0);
			HashMap subjectConfig = SubjectInfoCache.getSubjectConfig(con, SubjectID);
			String sendRedirect = FF.getStringFromMap(subjectConfig, "sendredirect", "");
			// A configured redirect wins over the disabled and time-switch checks.
			if (!sendRedirect.equals("")) {
				sendRedirect = FF.URLEncoder(sendRedirect);
				res.sendRedirect(sendRedirect);
				return true;
			}
			if (subjectConfig == null)
				throw new Exception("subjectSendRedirect函数中，栏目不存在");
			// Role 1 may still view a disabled subject.
			if (FF.getIntFromMap(subjectConfig, "disabled", 0) == 1 && user.getRole() != 1) {
				String s = "抱歉，栏目已经禁用。(除非是管理员才能查看禁用栏目内容)";
				res.sendRedirect("SystemTip.jsp?info=" + URLEncoder.encode(s, "UTF-8"));
				return true;
			}
			 String tst= subjectTimeSwitchTest(con,subjectConfig);
			 if (!tst.equals("")){
				 res.sendRedirect("SystemTip.jsp?info=" + URLEncoder.encode(tst, "UTF-8"));
				 return true;
			 }

			int showwithtemplate = FF.getIntFromMap(subjectConfig, "showwithtemplate", 0);
			if (showwithtemplate == 1) {

				int templateid = FF.getIntFromMap(subjectConfig, "templateid", 0);
				if (templateid > 0) {
					String jspName = FF.GetStringFromSQL(con,
							"select jspname from oa_document_template where id=" + templateid);

					String queryString = req.getQueryString();
					if (queryString == null)
						queryString = "";
					if (queryString.length() > 0)
						queryString = "?" + queryString;

					// Forwarding keeps the original request and its parameters for the template
					// JSP.
					req.getRequestDispatcher(Admin_System_template_detail.autoCreateJspName(templateid, jspName) + ".jsp")
							.forward(req, res);

					return true;
				} else {
					// 自身没有模板，则沿上级栏目查找模板。
					int pid = FF.getIntFromMap(subjectConfig, "pid", 0);

					// Returns 0 when no ancestor has a template, and the request is then rendered
					// normally.
					int ptid = getTemplateIdOfParentSubject(con, pid);
					if (ptid > 0) {
						String jspName = FF.GetStringFromSQL(con,
								"select jspname from oa_document_template where id=" + ptid);

						String queryString = req.getQueryString();
						if (queryString == null)
							queryString = "";
						if (queryString.length() > 0)
							queryString = "?" + queryString;

						req.getRequestDispatcher(Admin_System_template_detail.autoCreateJspName(ptid, jspName) + ".jsp")
								.forward(req, res);

						return true;
					}

				}

			}

		} catch (Exception e) {
			// Any failure returns false so the caller renders the page itself.
			ret = false;
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Recursion stops at the first ancestor with showwithtemplate 1 and a positive templateid, or
	 * returns 0 once an id has no row.
	 */
	private static int getTemplateIdOfParentSubject(Connection con, int pid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  pid , showwithtemplate" + ",templateid"
				+ "  from news_subject" + " where id=" + pid

		);

		ds.retrieve();
		if (ds.getRowCount() < 1)
			return 0;
		if (ds.getInt(0, "showwithtemplate") == 1 && ds.getInt(0, "templateid") > 0) {
			return ds.getInt(0, "templateid");
		} else {
			int ppid = ds.getInt(0, "pid");
			ds = null;
			return getTemplateIdOfParentSubject(con, ppid);
		}

	}

	private static int getNewsViewTemplateIdOfParentSubject(Connection con, int pid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  pid , newstemplateid" + ",newsshowwithtemplate"
				+ "   from news_subject" + " where id=" + pid

		);

		ds.retrieve();
		if (ds.getRowCount() < 1)
			return 0;
		// Unlike the page template lookup, this returns newstemplateid even when it is 0.
		if (ds.getInt(0, "newsshowwithtemplate") == 1) {
			return ds.getInt(0, "newstemplateid");
		} else {
			int ppid = ds.getInt(0, "pid");
			ds = null;
			return getNewsViewTemplateIdOfParentSubject(con, ppid);
		}

	}

	public static int createNews(int userid, String title, String rq, int subjectId, int topicId, boolean canRevert,
			String content, String tag) {
		String guid = DataStoreFactory.newGUID();
		String ret = EditNews.Edit(null, guid, title, "系统生成", "", canRevert ? "1" : "0", String.valueOf(subjectId),
				String.valueOf(topicId), FF.Get_yyyyMMdd_Date(new Date()), "1", "0", "0", content, "0", "0", "0", "0",
				"0", "0", userid, tag, "0", "0", "0", "0", "0", "0", "0", "0", "", "0", "0", "0", "", "0", "", "0", "",
				"true", "", "", "", "", "", "", "", "");
		ZDataParser zdp = new ZDataParser(ret);
		// -1 when the result of Edit carries no id.
		return zdp.get("id", -1);

	}
	public static String getTodayUpdateNewsHTML(HttpServletRequest request,int height) {
		User user = User.getUserFromRequest(request);
		String key = key_todayupdatednews;
		String ret = "";

		addNewsCacheKey(key);

		int pk = -1;

		try {
			// The height is a single static shared by all callers, so a call with a different
			// height evicts the cached HTML and rebuilds it at that height.
			if (todayUpdatedNewsShowHeight!=height) {
				todayUpdatedNewsShowHeight=height;
				 newsCache.removeEntry(key);
			}
			 ret = (String) newsCache.getFromCache(key, pk);
		} catch (NeedsRefreshException nre) {
			DBF dbf = DBF.getInstance();
			Connection con = null;
			try {
				con = dbf.getConnection();

				// 最近三天内发布或修改的新闻
				Date d = FF.NextDay(new Date(), -3);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
				String t = sdf.format(d);
				// The dates are compared as strings, which follows date order only because
				// "yyyy.MM.dd" is fixed-width and zero-padded.
				String where = " unit=" + user.getUnit() + "  and   (  (  persistdate>='" + t + "' )  "
						+ "or (lastmodifydate>='" + t + "' ))  ";
				ret = $BuildHotNewsHTMLWhere(request,con, user, where, "", null, true, -1, height);
				newsCache.putInCache(key, ret);
			} catch (Exception ex) {
				// If the rebuild fails, fall back to the previous HTML and release the refresh
				// lock on the key.
				ret = (String) nre.getCacheContent();
				newsCache.cancelUpdate(key);
			} finally {
				dbf.ReleaseConnection(con);
			}
		} catch (Exception e) {
			// Any other failure returns the exception message in place of the HTML.
			ret = e.getMessage();
		}

		return ret;
	}
	public static JSONArray getSubjectPropertyConfig(Connection con, int unit, int subjectid) {
		return getSubjectPropertyConfig(con,unit, subjectid, true);
	}
	public static JSONArray getSubjectPropertyConfig(Connection con,int unit, int subjectid, boolean full) {
		JSONArray ja = new JSONArray();
		HashMap subjectConfig = null;
		// Walks from the subject up its pid chain until a pid of 0 or less. Each item is tagged
		// with the subject it came from.
		for (int ti = subjectid; ti > 0; ti = FF.getIntFromMap(subjectConfig, "pid", 0)) {
			subjectConfig = SubjectInfoCache.getSubjectConfig(con, ti);
			String propertyConfig = FF.getStringFromMap(subjectConfig, "propertyconfig", "");
			// Names are deduplicated within one subject's columns only, since this map is
			// recreated for each level.
			HashMap exists = new HashMap();
			try {
				JSONObject js = new JSONObject(propertyConfig);
				JSONArray jat = js.getJSONArray("columns"); // 获取属性配置
				for (int i = 0; i < jat.length(); i++) {
					JSONObject item = (JSONObject) jat.get(i);
					item.put("subjectid", ti);
					String name = item.getString("name", "");
					if (!exists.containsKey(name)) {
						exists.put(name, "1");
						ja.put(item);
					}
				}

			} catch (Exception e) {
			}
			// Without full, only the subject's own columns are returned.
			if (!full)
				break;
		}
		return ja;

	}
	public static DataStore_2 GetSubjectDataStore(Connection con, User user, String where) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from news_subject   "
						+ "  where unit=" + user.getUnit() + "  order by showorder asc"); // 只选择本单位的栏目
		ds.retrieve(where);

		return ds;
	}

	public static String getSubjectCustomContent(Connection con, int subjectid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  content from news_news ");
		// A layout titled for this subject comes first, and the shared layout is used if its
		// content is empty.
		ds.retrieve(" title='栏目" + subjectid + "定制版面' ");
		String content = ds.getString(0, "content");
		if (content.equals("")) {
			ds.retrieve(" title='栏目定制版面' ");
			content = ds.getString(0, "content");
		}
		return content;
	}
	/**
	 * 空闲页面直接跳向首页
	 */
	public static String idleToHome(int d, String toUrl) {
		// A duration of 0 turns the idle redirect off.
		if (d == 0) {
			return "";
		}
		StringBuffer html = new StringBuffer(1024);
		html.append("<script src='js/ifvisible.js'></script>\n");
		html.append("<script type='text/javascript'>\n");
		html.append(" ifvisible.setIdleDuration(" + d + ");\n");
		html.append(" ifvisible.idle(function(){ \n");
		html.append("   window.location.href='" + toUrl+"';\n");
		html.append("    });\n");
		html.append("     setInterval(function(){\n");
		html.append("         var info = ifvisible.getIdleInfo();\n");
		html.append("          // Give 3% margin to stabilaze user output\n");
		// With under 3% of the idle time left, the display shows the full duration again.
		html.append("         if(info.timeLeftPer < 3){\n");
		html.append("             info.timeLeftPer = 0;\n");
		html.append("            info.timeLeft = ifvisible.getIdleDuration();\n");
		html.append("        }\n");
		// timeLeft is in milliseconds, so 4500 shows as 4 seconds.
		html.append(
				"        if(document.getElementById('idle_seconds')) document.getElementById('idle_seconds').innerHTML = parseInt(info.timeLeft / 1000), 10;\n");
		html.append("        \n");
		html.append("    }, 100);\n");
		html.append(" </script>\n");
		return html.toString();
	}


}
