package dalnerio.news.jstl;

import IM.server.Server;

import flow.ZDataParser;
import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.ExtendedFunction;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.rpc.Admin_System_template_detail;
import dalnerio.util.FF;

/**
 * Routines that gather the reviewers for a news item, send the audit and
 * publish notification mail, and forward requests to the configured news or
 * home page template.
 */
public class NewsUtil {

	// 获取Config中的人员列表
	public static void getUserListByConfig(Connection con, String executorid,
			String groupCode, ArrayList actorList) {
		DataStore_2 dsGroupUser = DataStoreFactory
				.newDataStore(con,
						"select user_id from oa_myfriend where exists (select news_user.id  from news_user where news_user.id=oa_myfriend.user_id and news_user.freezed=0 and oa=1 and news_user.state=1)");
		ZDataParser zdp = new ZDataParser(executorid);
		// executorid holds a row table: "rowcount" gives the number of rows, and row i keeps its
		// type under "r_ic_0" and its value under "r_ic_1", so row 2's value is read from
		// "r_2c_1". Rows with an empty value are skipped.
		for (int i = 0, count = zdp.get("rowcount", 0); i < count; i++) {
			String type = zdp.get("r_" + i + "c_0", "");
			String value = zdp.get("r_" + i + "c_1", "");
			if (value.equals(""))
				continue;
			if (type.equals("人员") && !actorList.contains(new Integer(value))) {
				actorList.add(Integer.valueOf(FF.String2Int(value)));
			}
			if (type.equals("绝对部门")) {
				// The same data store is reused for every department row. Each retrieve replaces
				// its rows with the users of that group_id.
				dsGroupUser.retrieve(" group_id = " + value);
				for (int k = 0; k < dsGroupUser.getRowCount(); k++) {
					int id = dsGroupUser.getInt(k, "user_id");

					if (!actorList.contains(new Integer(id)))
						actorList.add(new Integer(id));
				}
			}

			if (type.equals("相对部门")) {
				// A relative department is resolved against groupCode before its users are looked
				// up.
				int did = FlowUtil.getRelativeGroup(con, groupCode,
						FF.String2Int(value));

				dsGroupUser.retrieve(" group_id = " + did);

				for (int k = 0; k < dsGroupUser.getRowCount(); k++) {
					int id = dsGroupUser.getInt(k, "user_id");

					if (!actorList.contains(new Integer(id)))
						actorList.add(new Integer(id));
				}
			}
		}

		// 清除已停用、已冻结或不使用OA的用户
		for (int i = actorList.size() - 1; i >= 0; i--) {
			// Walking from the end lets remove(i) drop an entry without shifting entries not yet
			// checked. The filter covers every id in actorList, including leaders added before
			// this call. Ids of zero or below are kept without a lookup.
			int id = ((Integer) actorList.get(i)).intValue();
			if (id <= 0)
				continue;
			if (User.getUserInfo(id, "state").equals("0")
					|| User.getUserInfo(id, "freezed").equals("1")
					|| User.getUserInfo(id, "oa").equals("0"))
				actorList.remove(i);
		}

	}

	/**
	 * 根据用户属性，生成初审人员，并在初审人员的表格中增加对应的记录
	 * 
	 * @param req
	 * @param con
	 * @param newsID
	 */
	public static void buildAudit1(HttpServletRequest req, Connection con,
			int newsID, int authorid, String groupCode, DataStore_2 dsConfig) {
		String executorid = dsConfig.getString(0, "audit1_executorid");
		// 如果为true，则将用户的主要领导添加到关注人列表中
		boolean asNewMasterLeader = dsConfig.getInt(0,
				"audit1_asnewmasterleader") == 1;
		// 如果为true，则将用户的次要领导添加到关注人列表中
		boolean asNewOtherLeader = dsConfig.getInt(0, "audit1_asnewotherleader") == 1;

		int subjectid = dsConfig.getInt(0, "id");

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from news_actor");
		ds.setUpdateProperty("news_actor", "id", "*", "id");
		// All existing actors of this news are loaded so they can be replaced by the freshly built
		// list.
		ds.retrieve("newsid= " + newsID);
		// 将本流程的关注人短信置为已读
		FF.SafeExecute(
				con,
				"update oa_mail_receive set hadread=1,deleteflag=2 where hadread=0 and mailid=(select id from oa_mail_send where refdata='"
						+ newsID + "')");
		// Deletions are held in the data store and written together with the new rows by the
		// update below.
		for (int i = ds.getRowCount() - 1; i >= 0; i--)
			ds.deleteRow(i);

		ArrayList actorList = new ArrayList();
		if (asNewMasterLeader) {
			final ArrayList list = User.getMasteLeadersOfSomeone(con, authorid);
			actorList.addAll(list);
		}
		if (asNewOtherLeader) {
			final ArrayList list = User.getOtherLeadersOfSomeone(con, authorid);
			actorList.addAll(list);
		}

		// getUserListByConfig only skips ids already in the list, so leaders added above are not
		// added a second time by the config.
		getUserListByConfig(con, executorid, groupCode, actorList);

		// 将课程的老师加入审批过程
		addTeacherToList(con, subjectid, actorList);

		String sendTo = "";

		for (int i = 0; i < actorList.size(); i++) {
			int row = ds.insertRow(0);
			ds.setValue(row, "id", DataStoreFactory.newGUID());
			ds.setValue(row, "newsid", newsID);
			ds.setValue(row, "userid", ((Integer) actorList.get(i)).intValue());
			// sendTo collects the recipient names, each with a leading space, for example " A B"
			// for two actors.
			sendTo += " " + User.UserID2Name(ds.getInt(row, "userid"));
		}

		// A failed update is only logged. The title lookup and the mail below still run.
		if (!ds.update(true)) {
			FF.log("buildAudit1发生异常" + ds.getError().getMessage());
		}

		String title = FF.GetStringFromSQL(con,
				"select title from news_news where id=" + newsID);
		// The title is HTML-escaped for the mail body. The mail subject uses it unescaped.
		String emlbody = "<a  class=external-  href=\"news_search.jsp?action=assess&keyword=news_news.id="
				+ newsID
				+ "\"  target=\"_blank\" >"
				+ escapeHtmlText(title)
				+ "等待您的初审。</a><br>由于该新闻可能存在多个审核人，所以当您打开它时，它可能已经被其他人审核了。";

		try {
			// Mail is sent only when at least one actor row is present. Any exception from sending
			// is swallowed so the actor list stays in place.
			if (ds.getRowCount() > 0)
				ExtendedFunction.sendInnerMail(req, "sa", title + "等待初审",
						sendTo, "", emlbody, "", newsID + "", false);
		} catch (Exception ex1) {
			// 通知邮件发送失败时忽略
		}
	}

	/**
	 * 将版块对应课程的老师加入列表
	 * 
	 * @param con
	 * @param subjectid
	 * @param actorList
	 */
	public static void addTeacherToList(Connection con, int subjectid,
			ArrayList actorList) {
		int courseid = getCourseId(con, subjectid);

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from edu_course_teacher where courseid=" + courseid);
		ds.retrieve();

		Integer id;
		for (int i = 0; i < ds.getRowCount(); i++) {
			id = new Integer(ds.getInt(i, "userid"));
			if (!actorList.contains(id))
				actorList.add(id);
		}
	}

	/**
	 * 根据用户属性，生成复审人员，并在复审人员的表格中增加对应的记录
	 * 
	 * @param request
	 * 
	 * @param con
	 * @param newsID
	 * @param audit1id
	 * @param groupCode
	 * @param dsConfig
	 */
	public static void buildAudit2(HttpServletRequest request, Connection con,
			int newsID, int audit1id, String groupCode, DataStore_2 dsConfig) {
		String executorid = dsConfig.getString(0, "audit2_executorid");
		// 如果为true，则将用户的主要领导添加到关注人列表中
		boolean asNewMasterLeader = dsConfig.getInt(0,
				"audit2_asaudit1masterleader") == 1;
		// 如果为true，则将用户的次要领导添加到关注人列表中
		boolean asNewOtherLeader = dsConfig.getInt(0,
				"audit2_asaudit1otherleader") == 1;

		int subjectid = dsConfig.getInt(0, "id");

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from news_actor");
		ds.setUpdateProperty("news_actor", "id", "*", "id");
		ds.retrieve("newsid= " + newsID);
		// 将本流程的关注人短信置为已读
		FF.SafeExecute(
				con,
				"update oa_mail_receive set hadread=1,deleteflag=2 where hadread=0 and mailid=(select id from oa_mail_send where refdata='"
						+ newsID + "')");
		for (int i = ds.getRowCount() - 1; i >= 0; i--)
			ds.deleteRow(i);

		ArrayList actorList = new ArrayList();
		// In the second stage the leaders are those of the first-stage auditor audit1id, not of
		// the author.
		if (asNewMasterLeader)
			actorList.addAll(User.getMasteLeadersOfSomeone(con, audit1id));
		if (asNewOtherLeader)
			actorList.addAll(User.getOtherLeadersOfSomeone(con, audit1id));

		getUserListByConfig(con, executorid, groupCode, actorList);

		// 将课程的老师加入审批过程
		addTeacherToList(con, subjectid, actorList);

		String sendTo = "";

		for (int i = 0; i < actorList.size(); i++) {
			int row = ds.insertRow(0);
			ds.setValue(row, "id", DataStoreFactory.newGUID());
			ds.setValue(row, "newsid", newsID);
			ds.setValue(row, "userid", ((Integer) actorList.get(i)).intValue());
			sendTo += " " + User.UserID2Name(ds.getInt(row, "userid"));
		}

		if (!ds.update(true)) {
			FF.log("buildAudit2发生异常" + ds.getError().getMessage());
		}

		String title = FF.GetStringFromSQL(con,
				"select title from news_news where id=" + newsID);
		String emlbody = "<a  class=external-  href=\"news_search.jsp?action=assess&keyword=news_news.id="
				+ newsID
				+ "\"  target=\"_blank\" >"
				+ escapeHtmlText(title)
				+ "等待您的复审</a><br>由于该新闻可能存在多个审核人，所以当您打开它时，它可能已经被其他人审核了。";

		try {
			if (ds.getRowCount() > 0) {
				ExtendedFunction.sendInnerMail(request, "sa", title + "等待复审",
						sendTo, "", emlbody, "", newsID + "", false);
			}
		} catch (Exception ex1) {
			// 通知邮件发送失败时忽略
		}
	}

	public static void buildPublish(HttpServletRequest request, Connection con,
			int newsID, int audit2id, String groupCode, DataStore_2 dsConfig) {
		String executorid = dsConfig.getString(0, "publish_executorid");
		int subjectid = dsConfig.getInt(0, "id");
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from news_actor");
		ds.setUpdateProperty("news_actor", "id", "*", "id");
		ds.retrieve("newsid= " + newsID);
		// 将本流程的关注人短信置为已读
		FF.SafeExecute(
				con,
				"update oa_mail_receive set hadread=1,deleteflag=2 where hadread=0 and mailid=(select id from oa_mail_send where refdata='"
						+ newsID + "')");
		for (int i = ds.getRowCount() - 1; i >= 0; i--)
			ds.deleteRow(i);

		// The publish stage has no leader options. Actors come only from the config and the course
		// teachers.
		ArrayList actorList = new ArrayList();

		getUserListByConfig(con, executorid, groupCode, actorList);

		// 将课程的老师加入审批过程
		addTeacherToList(con, subjectid, actorList);

		String sendTo = "";
		for (int i = 0; i < actorList.size(); i++) {
			int row = ds.insertRow(0);
			ds.setValue(row, "id", DataStoreFactory.newGUID());
			ds.setValue(row, "newsid", newsID);
			ds.setValue(row, "userid", ((Integer) actorList.get(i)).intValue());
			sendTo += " " + User.UserID2Name(ds.getInt(row, "userid"));
		}

		if (!ds.update(true)) {
			FF.log("buildPublish发生异常" + ds.getError().getMessage());
		}

		String title = FF.GetStringFromSQL(con,
				"select title from news_news where id=" + newsID);
		String emlbody = "<a  class=external- href=\"news_search.jsp?action=assess&keyword=news_news.id="
				+ newsID
				+ "\"  target=\"_blank\" >"
				+ escapeHtmlText(title)
				+ "等待您的发布</a><br>由于该新闻可能存在多个审核人，所以当您打开它时，它可能已经被其他人审核了。";

		try {
			if (ds.getRowCount() > 0) {
				ExtendedFunction.sendInnerMail(request, "sa", title + "等待发布",
						sendTo, "", emlbody, "", newsID + "", false);
			}
		} catch (Exception ex1) {
			// 通知邮件发送失败时忽略
		}
	}

	/**
	 * A null input gives "". Only & < > " and ' are replaced, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtmlText(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// 判断用户是否在审批流程中
	public static boolean isActorOfSomeNews(Connection con, int newsid,
			int userid) {
		int n = FF
				.GetIntFromSQL(con,
						"select count(id) from news_actor where  newsid="
								+ newsid + "  and userid=" + userid);
		if (n > 0)
			return true;
		else
			return false;
	}

	/**
	 * 判断某用户是否是某版块的管理员
	 * 
	 * @param userid
	 * @param subjectid
	 * @return 是版块管理员或对应课程的老师时返回true
	 */
	public static boolean IsAdminOfSubject(Connection con, int userid,
			int subjectid) {
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select  * from news_subject_assessor where user_id="
								+ String.valueOf(userid) + "  and  subject_id="
								+ String.valueOf(subjectid));
		ds.retrieve();
		// Only exactly one assessor row counts as admin. With no rows, or duplicate rows, the
		// course-teacher check decides.
		boolean b = ds.getRowCount() == 1;
		if (b)
			return b;

		// 老师具有管理员的功能
		final int courseid = getCourseId(con, subjectid);
		if (isCourseTeacher(con, courseid, userid))
			return true;
		return false;
	}

	/**
	 * 判断要查看的新闻，在news_subject中是否配置了以模板显示，如果有配置，则以模板形式返回给用户
	 * 
	 * @param req
	 * @param res
	 * @return 如果有配置，则返回true，否则返回false
	 */
	public static boolean viewNewsSendRedirect(HttpServletRequest req,
			HttpServletResponse res) {
		boolean ret = false;
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();
			// A missing newsid becomes 0.
			int ID = FF.GetIntFromRequest(req, "newsid", 0);
			String sql = "select  pid,  newstemplateid , newsshowwithtemplate  from news_subject  where   id = (select subject_id     from news_news  where  id="
					+ String.valueOf(ID) + " )";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			// The template is used only when exactly one subject row is found and
			// newsshowwithtemplate is 1.
			if ((ds.getRowCount() == 1)
					&& (ds.getInt(0, "newsshowwithtemplate") == 1)) {
				// 返回模板形式的新闻
				int templateid = ds.getInt(0, "newstemplateid");
				if (templateid > 0) {
					String jspName = FF
							.GetStringFromSQL(
									con,
									"select jspname from oa_document_template where id="
											+ templateid);
					jspName = Admin_System_template_detail.autoCreateJspName(
							templateid, jspName)
							+ ".jsp";
					// After forward() the response belongs to the template page, so callers must
					// not write to it when true is returned.
					req.getRequestDispatcher(jspName).forward(req, res);
					ret = true;
				}
				// 版块自身未配置模板时，使用父版块配置的新闻显示模板
				if (!ret) {
					final int ptid = getNewsViewTemplateIdOfParentSubject(con,
							ds.getInt(0, "pid"));
					if (ptid > 0) {
						String jspName = FF
								.GetStringFromSQL(
										con,
										"select jspname from oa_document_template where id="
												+ ptid);
						jspName = Admin_System_template_detail.autoCreateJspName(
								ptid, jspName)
								+ ".jsp";
						req.getRequestDispatcher(jspName).forward(req, res);
						ret = true;
					}
				}
			}

		} catch (Exception ex) {
			// Any failure, including a failed lookup or forward, makes the method return false.
			// The connection is still released in finally.
			ret = false;
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * 判断要查看的主页，在oa_homepage中是否配置了指定的单位配置了对应的模板将以模板的方式返回
	 * 
	 * @param req
	 * @param res
	 * @return 如果有配置，则返回true，否则返回false
	 */
	public static boolean homePageSendRedirect(HttpServletRequest req,
			HttpServletResponse res) {
		boolean ret = false;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			int UNIT = 1;
			User user = User.getUserFromRequest(req);
			Server.rebuildHomeURL(req);
			// A user with a negative id takes the unit from the "unit" parameter. Only a positive
			// value is stored on the user, and a missing or zero value falls back to unit 1.
			if (user.getId() < 0) {
				UNIT = FF.GetIntFromRequest(req, "unit", 0);
				if (UNIT > 0)
					user.setUnit(UNIT);
				if (UNIT == 0)
					UNIT = 1;
			} else {
				UNIT = user.getUnit();
			}
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  *  from oa_homepage where enabled=1 and  unit="
									+ UNIT);
			ds.retrieve();
			// The home page template is used only when exactly one enabled row exists for the
			// unit.
			if (ds.getRowCount() == 1) {
				// 返回模板形式的站点首页
				int templateid = ds.getInt(0, "templateid");
				String jspName = FF
						.GetStringFromSQL(
								con,
								"select jspname from oa_document_template where id="
										+ templateid);
				String queryString = req.getQueryString();
				if (queryString == null)
					queryString = "";
				if (queryString.length() > 0)
					queryString = "?" + queryString;
				jspName = Admin_System_template_detail.autoCreateJspName(
						templateid, jspName)
						+ ".jsp";
				// 匿名用户无参数访问时使用缓存的首页
				if (queryString.equals("") && user.getId() < 0
						&& System_BaseInfo.getInstance(req).CacheHomePage) {
					String html = getCachedHomePageHTML(jspName);
					// Cached HTML of 100 characters or fewer is not written, yet the method still
					// returns true.
					if (html.length() > 100) {
						res.getWriter().write(html);
					}
				} else
					req.getRequestDispatcher(jspName).forward(req, res);

				ret = true;
			}

		} catch (Exception ex) {
			ret = false;
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;

	}

}
