package dalnerio.news.jstl;

import freemarker.template.Configuration;
import freemarker.template.Template;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;
import jun.db.util.Escape;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.CommonScriptEngine;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.mail.rpc.Admin_System_Group;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class NewsUtil {

	public static String ORDERBY1;

	private static String quoteLiteral(String s) {
		return s == null ? "" : s.replace("'", "''");
	}

	public static String BuildSubjectNewsListHTML(HttpServletRequest req,
			Connection con, int subjectID, boolean clipTitle, int splite,
			int boxid, int unit, String groupCode, String style,
			HashMap propertys, HashMap moreRet, String subjectMoreURL) {

		if (subjectMoreURL == null)
			subjectMoreURL = "subject.jsp?";
		Connection thirdCon = null;
		DataStore_2 dsConfig, ds;
		int i, r;
		StringBuffer sb = new StringBuffer();
		try {
			User user = User.getUserFromRequest(req);
			int c, RC;
			String sql;
			String newsWhere = "";
			HashMap subjectConfig = SubjectInfoCache.getSubjectConfig(con,
					subjectID);

			if (groupCode.equals("") || groupCode.equalsIgnoreCase("all"))
				newsWhere = "";
			else {
				if (groupCode.equalsIgnoreCase("current"))
					newsWhere = "  groupcode='" + quoteLiteral(user.getGroupCode(con)) + "'";
				else
					newsWhere = "  groupcode='" + quoteLiteral(groupCode) + "'";
			}

			String keys = Escape.unescape(Escape.unescape(FF
					.GetStringFromRequest(req, "keys", "")));
			String which = FF.GetStringFromRequest(req, "which", "title");

			int group_id = FF.GetIntFromRequest(req, "groupid", 0);
			if (group_id != 0) {
				newsWhere = FF.appendWhere(newsWhere, "news_news.group_id = "
						+ group_id, "and");
			}
			newsWhere = FF.appendWhere(newsWhere, buildSubjectSearchByKeywords(
					keys, which), "and");

			newsWhere = FF.appendWhere(newsWhere, buildSubjectSearchByPropertys(
					propertys), "and");

			System.out.println(newsWhere);
			// === 初始化样式定义

			if (style.trim().equals("")) {
				style = "default";
			}
			dsConfig = getSubjectStyleConfig(con, subjectID, style);

			if (dsConfig == null) {
				FF
						.log(" 栏目" + subjectID + "中没有代码为" + style
								+ "的样式定义");

				style = "default";

				dsConfig = getSubjectStyleConfig(con, subjectID, style);
				if (dsConfig == null) {
					SubjectStyleList.addDefaultStyle(con, subjectID, unit);
					dsConfig = getSubjectStyleConfig(con, subjectID, style);
				}
			}

			boolean isPublic = FF.getIntFromMap(subjectConfig, "ispublic", 0) == 1;
			boolean isShowAsPhotoList = dsConfig
					.getInt(0, "showasphotolist") == 1;
			if (isShowAsPhotoList) {
				newsWhere = FF.appendWhere(newsWhere, "news_news.imgcount>=3",
						"and");
			}
			// 下载RSS
			if (FF.getIntFromMap(subjectConfig, "rss", 0) == 1) {
				Date d;
				d = dsConfig.getDate(0, "lastrefreshdate", FF.NextDay(
						new java.util.Date(), -1)); // 设置成一天前
				Date now = new java.util.Date();
				if (FF.HoursBetween(now, d) >= 1) {
					dsConfig.setValue(0, "lastrefreshdate", now);
					dsConfig.update(true);
					SniffRSSTask task = new SniffRSSTask(subjectID, dsConfig
							.getString(0, "rssurl"), dsConfig.getString(0,
							"rsskey"), unit);
					task.start();
				}
			}

			String filterWhere = "";

			// ==== 排序方法
			String orderByDefine = "";
			orderByDefine = dsConfig.getString(0, "orderbywhat");
			if (orderByDefine.equals(""))
				orderByDefine = NewsUtil.ORDERBY1;

			// ==== 列表字体
			boolean fontBold = dsConfig.getInt(0, "listfontbold") == 1;
			String fontName = dsConfig.getString(0, "listfontname");
			int fontSize = dsConfig.getInt(0, "listfontsize");
			String fontColor = dsConfig.getString(0, "listfontcolor");
			if (fontColor.equals(""))
				fontColor = "#000";
			if (fontSize == 0)
				fontSize = 12;

			String bottomcss = "border-bottom :1px dotted  gray;";
			if (dsConfig.getInt(0, "showdotline") == 0)
				bottomcss = "";

			String itemcss = dsConfig.getString(0, "itemcss"); // item名称
			// 定位，线，高度等

			String containercss = dsConfig.getString(0, "containercss");
			String tableStyle = "  style=' width:100%;"
					+ (fontName.equals("") ? "" : "font-family:" + fontName
							+ ";") + "font-size:" + fontSize + "px ;"
					+ "display:table;  color:" + fontColor + ";" + containercss
					+ ";  ' ";

			String a_style = " style=' color:" + fontColor + ";"
					+ (fontName.equals("") ? "" : "font-family:" + fontName
							+ ";") + "font-size:" + fontSize + "px ;'";

			int showCritiqueCount = dsConfig.getInt(0, "showcritiquecount");
			int showRowCount = dsConfig.getInt(0, "showrowcount");
			int showAsForumList = dsConfig.getInt(0, "showasforumlist");

			int leftpadding = dsConfig.getInt(0, "leftpadding");
			int rightpadding = dsConfig.getInt(0, "rightpadding");

			boolean showgroupinfo = dsConfig.getInt(0, "showgroupinfo") == 1;
			boolean showsubjectinfo = dsConfig.getInt(0, "showsubjectinfo") == 1;
			boolean isGoods = FF.getIntFromMap(subjectConfig, "goods", 0) == 1;

			int showColCount = dsConfig.getInt(0, "showcolcount");
			if (showAsForumList == 1)
				showColCount = 1;
			boolean showDate = dsConfig.getInt(0, "showdate") == 1;
			boolean showDateOnLeft = dsConfig.getInt(0, "showdateonleft") == 1;
			boolean showAsTimeline = dsConfig.getInt(0, "showAsTimeline") == 1;
			String showDateFormat = dsConfig.getString(0, "showdateformat");
			String timelineColor = dsConfig.getString(0, "timelinecolor");
			if (showAsTimeline)
				showColCount = 1;
			int ignoretoprowcount = dsConfig.getInt(0, "ignoretoprowcount");
			StringBuffer html = new StringBuffer(1024);

			boolean jumpToOrigin = dsConfig.getInt(0, "jumptoorigin") == 1;

			boolean isPictureList = dsConfig.getInt(0, "picturelist") == 1;

			boolean isPictureLoop = dsConfig.getInt(0, "showasimgloop") == 1;

			int imgLoopCount = Math.min(dsConfig.getInt(0, "imgloopcount"), 9);

			boolean isPictureLoop2 = dsConfig.getInt(0, "showasimgloop2") == 1;

			int imgLoopCount2 = Math.max(5, Math.min(dsConfig
					.getInt(0, "imgloopcount2"), 99));

			boolean isShowAsAccordion = dsConfig.getInt(0, "showasaccordion") == 1;
			int accordionCount = Math.max(2, Math.min(
					dsConfig.getInt(0, "accordioncount"), 99));

			int imgLoopFrequence = Math.max(1, dsConfig.getInt(0,
					"imgloopfrequence"));

			boolean isRoll;
			try {
				isRoll = new Integer(dsConfig.getString(0, "roll")).intValue() == 1;
			} catch (Exception e) {
				isRoll = false;
			}
			boolean isRoll2;
			try {
				isRoll2 = new Integer(dsConfig.getString(0, "roll2"))
						.intValue() == 1;
			} catch (Exception e) {
				isRoll2 = false;
			}
			boolean votegroup = dsConfig.getInt(0, "votegroup") == 1;

			int rowHeight = dsConfig.getInt(0, "rowheight");

			int itemImg = dsConfig.getInt(0, "itemimg");

			String rollDir = dsConfig.getString(0, "rolldir");

			int imgWidth = dsConfig.getInt(0, "imgwidth");
			int imgHeight = dsConfig.getInt(0, "imgheight");
			String imgWidthUnit = dsConfig.getString(0, "imgwidthunit");
			String imgHeightUnit = dsConfig.getString(0, "imgheightunit");
			int metroStyle = dsConfig.getInt(0, "metrostyle");
			String imgLoopStyle = dsConfig.getString(0, "imgloopstyle");
			int summaryLen = dsConfig.getInt(0, "summarylen");
			String freemakerTemplate = dsConfig
					.getString(0, "freemakertemplate").trim();
			String viewnewsurl = dsConfig.getString(0, "viewnewsurl");

			java.util.Date d1;
			int titlelimit = 255;

			if (clipTitle)
				titlelimit = dsConfig.getInt(0, "titlelen");
			FF.Get_yyyyMMdd_Date(new java.util.Date());

			String W = "";
			if (imgWidth != 0)
				W = " width=\"" + imgWidth + imgWidthUnit + "\""; //可能有%
			String H = "";
			if (imgHeight != 0)
				H = " height=\"" + imgHeight + imgHeightUnit + "\""; //可能有%

			boolean showOnePicture = dsConfig.getInt(0, "showonepicture") == 1;
			int showMorePicture = dsConfig.getInt(0, "showmorepicture");

			String target = dsConfig.getString(0, "target").trim();
			if (target.equals(""))
				target = "_blank";

			boolean showContent = dsConfig.getInt(0, "showcontent") == 1;
			int showcontentLen = dsConfig.getInt(0, "showcontentlen");

			boolean realShowOnePicture = false;
			String alreadyShowNewsId = "-1";
			if (showOnePicture && (isPictureList == false)
					&& (isPictureLoop == false) && (isPictureLoop2 == false)
					&& (isShowAsAccordion == false)) {
				realShowOnePicture = true;

				DataStore_2 ds1 = DataStoreFactory
						.newDataStore(
								con,
								"select     *  from news_news where isprivate = 0 and   ( "
										+ " assessor_id >0 " + "  ) "
										+ " and ( subject_id in ("
										+ BuildSubjectIDList(con, subjectID)
										+ ") )  "
										+ "  and  ispicturenews=1 "
										+ "  order by totop desc , totopdate desc ,"
										+ "lastmodifydate  desc  , readcount desc");
				ds1.setOnceRetrieveCount(showMorePicture);
				ds1.retrieve(newsWhere);
				for (int pi = 0; pi < ds1.getRowCount(); pi++) {
					String img = ds1.getString(pi, "smallimg");
					String title = ds1.getString(pi, "title");
					if (titlelimit == 0) {
						title = "";
					}
					if (title.length() > titlelimit)
						title = title.substring(0, titlelimit);
					if (fontBold)
						title = "<B>" + title + "</B>";
					String href = buildViewNewsHref(viewnewsurl, false, ds1,
							pi, jumpToOrigin, false);
					if (isPublic && NewsHome.newsCached) {
						String th = ds1.getString(pi, "redirect");
						if (th.length() > 0)
							href = th;
					}

					alreadyShowNewsId += "," + ds1.getInt(pi, "id");
					String t = ds1.getString(pi, "textcontent");
					t = FF.HTML2Text(t).toString();
					if (t.length() > summaryLen)
						t = t.substring(0, summaryLen) + "...";
					if (summaryLen == 0)
						t = "";

					if (title.length() > 0)
						title = "<SPAN>" + title + "</SPAN>";

					int imgPadding = Math.max(0, (rowHeight - fontSize) / 2);

					html.append(
							"<div "
									+ mergeCSS(
											a_style,
											bottomcss + ";" + itemcss
													+ " ; height:" + imgHeight
													+ "px; padding-top:"
													+ imgPadding
													+ "px;padding-bottom:"
													+ imgPadding + "px;")
									+ " onmouseup=\" this.style.backgroundColor='#ffffff';\" onmousedown=\" this.style.backgroundColor='#efefef';\""
									+ "><a class=external- href='"
									+ href
									+ "'"
									+ "   target="
									+ target
									+ ">"

									+ "<table width='100%' border=0   cellspacing=0 cellpadding=3 ><TR> "
									+ "<TD  rowspan=2 align='center'  "
									+ W
									+ " ><img  border=0  "
									+ W
									+ " "
									+ H
									+ "      src='"
									+ img
									+ "'></td>");

					html.append("<td  align='left' colspan=2> " + title
							+ "</TD>");
					
					
					html.append("<tr><td style=\"font-size:12px; color:gray;\"> " + t
                    		+ "</TD>"  );
					
					
					html.append( "<td  align='right' nowrap style=\"font-size:12px; color:gray;\">"
									+ ds1.getInt(pi, "readcount") + "阅</td>");

					html
							.append(
									"</TR></table></a></div>"
							);
				}
			}

			String cols = " news_news.id,news_news.unit,news_news.title,news_news.user_id,news_news.groupcode,news_news.origin,news_news.group_id,news_news.title_css , news_news.id_ref, "
					+ "news_news.publish_date,news_news.topic_id,news_news.subject_id,news_news.assessor_id,news_news.assessor_date,"
					+ "news_news.ispicturenews,news_news.issoul,news_news.smallimg,news_news.guid,news_news.totop,news_news.totopdate,"
					+ "news_news.persistdate,news_news.research,news_news.readcount,news_news.announce,news_news.isrss,news_news.rsslink,"
					+ "news_news.redirect,news_news.critiquecount,news_news.locked,news_news.lastmodifydate,news_news.lastcritiquedate "
					+ ",news_news.price_ls ,news_news.price_db,news_news.price_js ,shen,college,academy,major  ";
			if (isPictureLoop2 || isShowAsAccordion || showContent
					|| freemakerTemplate.length() > 0) {
				cols += ",news_news.textcontent";
			}
			if (showContent || freemakerTemplate.length() > 0) {
				cols += ",news_news.content";
			}
			if (isShowAsPhotoList) {
				cols += " ,news_news.imgcount, news_news.imglist";
			}
			String join = "";

			JSONArray ja = getSubjectPropertyConfig(con, unit, subjectID);
			for (int i1 = 0; i1 < ja.length(); i1++) {
				JSONObject item = ja.getJSONObject(i1);
				String name = item.getString("name", "");
				String type = item.getString("type", "");
				item.getString("edittype", "normal");

				cols += ", p" + i1 + "." + type + "_  as " + name;
				join += " left join  news_property p" + i1 + " on ( p" + i1
						+ ".news_id=news_news.id and p" + i1
						+ ".propertyname='" + name + "') ";
			}

			sql = "select   " + cols + "  from news_news " + join
					+ " where  isprivate=0 and "
					+ " assessor_id >0  and ( subject_id in ("
					+ BuildSubjectIDList(con, subjectID)
					+ ") )"
					+ ((isPictureList || isPictureLoop || isPictureLoop2 || isShowAsAccordion) ? "  and ispicturenews=1  "
							: " ") + "  order by " + orderByDefine;
			if (votegroup) {
				sql = "select  'votegroup' as id  , "
						+ DBFunction.dbf_isnull(con)
						+ "( researchtitle ,title) as  title , max( publish_date) as publish_date , "
						+ " max(user_id ) as user_id , max( subject_id) as subject_id  , sum( critiquecount) as critiquecount   from news_news  "
						+ " where  ( assessor_id >0  ) and ( subject_id in ("
						+ BuildSubjectIDList(con, subjectID)
						+ ") )   group by "
						+ DBFunction.dbf_isnull(con)
						+ "( researchtitle ,title)  "
						+ "  order by  max(publish_date) desc  ";
			}

			// ======== 执行查询语句
			if (FF.getIntFromMap(subjectConfig, "integrate_third", 0) == 1) { /*
																				 * ===== 得到第三方数据
																				 */
				thirdCon = DBF.getInstance().getConnection(
						FF.getStringFromMap(subjectConfig, "integrate_dsn", ""));

				sql = FF.getStringFromMap(subjectConfig, "integrate_sql", "");
				sql = FF.removeNRTab(sql);

				CommonScriptEngine cse3 = new CommonScriptEngine(user, "", "");
				Object tsql =cse3.$eval(sql,true);
				if (null!=tsql)
					sql=tsql.toString();
				ds = DataStoreFactory.newDataStore(thirdCon, sql);
				
				String integrate_where = FF.getStringFromMap(subjectConfig,
						"integrate_where", "");
				newsWhere = FF.replaceAll(integrate_where, "\\$\\{key\\}",
						quoteLiteral(keys));
				FF.log(newsWhere);
			} else {
				ds = DataStoreFactory.newDataStore(con, sql);
				if (dsConfig.getInt(0, "onlyshowsoulnews") == 1) { // 精华新闻
					filterWhere = FF.appendWhere(filterWhere,
							"news_news.issoul=1", "or");
				}
				if (dsConfig.getInt(0, "onlyshowtotopnews") == 1) { // 置顶新闻
					filterWhere = FF.appendWhere(filterWhere,
							"news_news.totop=1", "or");
				}
				if (dsConfig.getInt(0, "onlyshowimgnews") == 1) { // 图片新闻
					filterWhere = FF.appendWhere(filterWhere,
							"news_news.ispicturenews=1", "or");
				}
				if (dsConfig.getInt(0, "onlyshowlockednews") == 1) { // 锁定新闻
					filterWhere = FF.appendWhere(filterWhere,
							"news_news.locked=1", "or");
				}
				if (dsConfig.getInt(0, "onlyshowresearchnews") == 1) { // 投票、调查
					filterWhere = FF.appendWhere(filterWhere,
							"news_news.research=1", "or");
				}
				if (dsConfig.getInt(0, "onlyshowtodaynews") == 1) { // 今天的新闻
					filterWhere = FF.appendWhere(filterWhere, ds
							.assembleRetrieve("lastmodifydate", ">=", FF
									.Get_yyyyMMdd_Date(new java.util.Date())),
							"or");
				}
				
				if (dsConfig.getInt(0, "onlyshowcustomwherenews") == 1) { // 自定义条件过滤
					String fs = dsConfig.getString(0, "onlyshowcustomwhere").trim();
					if ( fs.length()>0 ) {
						User cu= User.getUserFromRequest(req);
						CommonScriptEngine cse1 = new CommonScriptEngine(cu, "");
						Object s = cse1.RunScript("main", new Object[] {}, 300);
						if (null==s)
							s=cse1.$eval(fs,true);
						
						if ( null==s) {
							s=fs;
						}
						FF.log("过滤条件解析结果：" + s);
						filterWhere = FF.appendWhere(filterWhere,
								s.toString(), "or");
					}
				}
				

				newsWhere = FF.appendWhere(newsWhere, filterWhere, "and");
			}

			int pc;
			int PageNo = FF.GetIntFromRequest(req, "page", 1);
			pc = (showRowCount) * (showColCount) * (isRoll ? 1 : 1);
			if (pc == 0)
				pc = 1;
			if (isPictureLoop)
				pc = imgLoopCount; // 图像循环显示的个数
			if (isPictureLoop2)
				pc = imgLoopCount2; // 图像循环2显示的个数
			if (isShowAsAccordion)
				pc = accordionCount;

			ds.ignoreTopRow((PageNo - 1) * pc + ignoretoprowcount);
			ds.setOnceRetrieveCount(pc);
			FF.log(ds.getSelect());
			FF.log(newsWhere);

			if (!alreadyShowNewsId.equals("-1")) {
				newsWhere = FF
						.appendWhere(newsWhere, " news_news.id not in ("
								+ alreadyShowNewsId + ")", "and");
			}
			ds.retrieve(newsWhere);

			RC = ds.getRowCount();

			int dbRowCount = ds.getDBRowCount();
			// ==== 计算页个数
			int PageCount = (dbRowCount - 1) / pc + 1;
			if (PageNo > PageCount) { // 重新生成
				PageNo = PageCount;
				ds.ignoreTopRow((PageNo - 1) * pc
						+ (realShowOnePicture ? 1 : 0));
				ds.retrieve(newsWhere);
			}
			// ====== 生成 翻页功能的html代码
			String url = "gotoPage";
			String navigateHTML = FF.BuildPageNavigateHTML2(PageNo, pc, PageCount, url);

			if (moreRet != null) {
				moreRet.put("navigateHTML", navigateHTML);
				moreRet.put("rowcount", "" + dbRowCount);
				if ((showRowCount) * (showColCount) == 0) { // show on row no Page
					moreRet.put("navigateHTML", "");
				}
			}

			// 是否循环滚动
			int marqueeheight = dsConfig.getInt(0, "marqueeheight");
			if (isRoll) {
				html
						.append("<marquee scrollAmount=2 width='100%'  height="
								+ (marqueeheight == 0 ? (showRowCount)
										* (rowHeight + (isPictureList ? imgHeight
												: 0)) + 2 : marqueeheight)
								+ "  direction="
								+ rollDir
								+ " onmouseover=stop() onmouseout=start()>");
			}
			String MargueeGuid = DataStoreFactory.newGUID();
			MargueeGuid = "MarqueeDiv" + FF.replaceAll(MargueeGuid, "-", "");
			if (isRoll2) {

				html.append("<div ID='" + MargueeGuid + "' style='width:"
						+ dsConfig.getString(0, "marqueewidth2") + "px;height:"
						+ dsConfig.getString(0, "marqueeheight2")
						+ "px;overflow:hidden;'>");
			}
			/***************** BEGIN 直接显示第一条新闻的内容 *******************/
			if ( dsConfig.getInt(0, "directone")==1) {
				if (RC>0 ) {
					String newsid = ds.getString(0, "id");
					NewsView nv = new NewsView(req, null, false, newsid, true);
					String content = FF.getStringFromMap(nv.Info, "content", "");
					html.append(content);
					String chartHTML = NewsView.buildChartHTML(content, FF.getIntFromMap(nv.Info, "id", 0), FF.getIntFromMap(nv.Info, "subject_id", 0), 0, 0, false, true, true, false, true);
					html.append(chartHTML);
					if ( FF.getIntFromMap(nv.Info, "research", 0)==1) {
						html.append(NewsView
								.GetResearchHTML(
												con,
												FF.getIntFromMap(nv.Info, "id", 0),
												FF.getIntFromMap(nv.Info, "subject_id", 0),
												-1,
												FF.getIntFromMap(nv.Info,"locked", 0) == 1,
												FF.getIntFromMap(nv.Info, "state", 0) == 0, //
												true,
												FF.getIntFromMap(nv.Info, "researchwithwriteback", 0) == 1,
												FF.getIntFromMap(nv.Info, "researchanonymous", 0) == 1,
												true, FF.getStringFromMap(nv.Info,"title", ""), null));
						String contextPath = (String) req.getSession().getAttribute("wiseoaappsubpath");

						html.append("<script language='javascript'> gs_wiseoaappsubpath='" +contextPath+"'; </script>\n");

						html.append("<SCRIPT type='text/javascript' src='js/viewnews.js'></SCRIPT>");
						html.append("<SCRIPT type='text/javascript' src='js/jsrsClient_rev.js'></SCRIPT>");
					}

				}
			}
			/***************** 结束 直接显示第一条新闻的内容 *******************/
			if (freemakerTemplate.length() > 0) { // 自定义模板生成
				ArrayList list = ds.getData();
				Map root = new HashMap();
				root.put("newslist", list);
				root.put("subjectid", new Integer(subjectID));
				root.put("subject", subjectConfig);

				DataStore_2 dsSubSubject = DataStoreFactory
						.newDataStore(
								con,
								"select * from news_subject where disabled=0 and  pid="
										+ subjectID + " order by showorder asc ");
				dsSubSubject.setBlobUnRetrieve(true);
				dsSubSubject.retrieve();
				root.put("subsubjectlist", dsSubSubject.getData());
				root.put("page", new Integer(PageNo));
				root.put("pagecount", new Integer(PageCount));
				root.put("countperpage", new Integer(pc));

				// 添加主键变量
				String integrate_primarykey = FF.getStringFromMap(
						subjectConfig, "integrate_primarykey", ""); // 主键
				String[] pks = integrate_primarykey.split(",");
				for (int li = 0; li < list.size(); li++) {
					HashMap rowMap = (HashMap) list.get(li);
					Map pkMap = new HashMap();
					rowMap.put("primarykey", pkMap);
					for (int ki = 0; ki < pks.length; ki++) {
						String pk = pks[ki].trim(); // 主键名
						if (!pk.equals("")) {
							String pkValue = FF.getStringFromMap(rowMap, pk, "");
							pkMap.put(pk, Base32Coder.encode(pkValue.getBytes()));
						}
					}
				}
				// === 模板中可通过 primarykey.主键名 获得 Base32 编码后的主键值

				Configuration cfg = new Configuration();
				cfg.setTemplateLoader(new StringTemplateLoader(
						freemakerTemplate));
				cfg.setDefaultEncoding("UTF-8");
				Template t;
				try {
					t = cfg.getTemplate("");
					StringWriter out = new StringWriter();
					FF.checkNullObjectOfMap(root);
					t.process(root, out);
					html.append(out.toString());
				} catch (Exception e) {
					html.append(e.getMessage());
				}
			} else if (isPictureLoop) { // =========图像播放器
				if (imgLoopStyle.equals("normal")) {
					String loopID = "slide_" + DataStoreFactory.newGUID();

					html.append("<div id=" + loopID
							+ " style='visibility:hidden;'>");
					for (int pi = 0; pi < ds.getRowCount(); pi++) {
						String s = "";
						if (titlelimit > 0) {
							s = FF
									.HTML2Text(
											FF.SafeHTMLSource(null,
													ds.getString(pi, "title"),
													true).trim()).toString();
							if ((s.length() > titlelimit)) {
								s = s.substring(0, titlelimit) + "...";
							}
						}
						String smallimg = ds.getString(pi, "smallimg");
						// ===将 '\\' 变成 '/'
						smallimg = FF.replaceAll(smallimg, "\\\\", "/");
						String href = buildViewNewsHref(viewnewsurl, false, ds,
								pi, jumpToOrigin, false);
						html.append("<a  " + " href=\"" + href + "\"    target=\"" + target
								+ "\">" + "<img id=" + loopID + pi + " src=\""
								+ smallimg
								+ "\"  width=\"" + imgWidth + imgWidthUnit
								+ "\" ; height=\"" + imgHeight + imgHeightUnit
								+ ";\"  alt=\"" + s + "\"/></a>");
					}
					html.append("</div>");
					html
							.append("<script type=\"text/javascript\">\n\t $(document).ready(function(){ \n");

					if (imgWidthUnit.equals("%")) {
						html.append("    var  clientWidth= document.body.clientWidth * 1.0* "
								+ imgWidth + "/100.0;\n");
						for (int pi = 0; pi < ds.getRowCount(); pi++) {
							html.append("     $(\"#" + loopID
									+ pi + "\").width(clientWidth);\n");
						}
					}

					html.append("\t     \t\t$(\"#"
							+ loopID
							+ "\").KinSlideshow({moveStyle:'left' ,intervalTime:"
							+ (imgLoopFrequence)
							+ (titlelimit == 0 ? ",isHasTitleBar:false,isHasTitleFont:false "
									: "") + "  });\n");

					html.append("\t \t}); \n");
					html.append("</script>\n");

				} else {

					html.append("<div   style=' width:" + imgWidth
							+ imgWidthUnit + "; height:" + imgHeight
							+ imgHeightUnit + ";'>");
					String cssClassName = "pgwSlider" + subjectID + "_" + style;

					html.append("<ul class='" + cssClassName + "'>");

					for (int pi = 0; pi < ds.getRowCount(); pi++) {
						String s = "";
						if (titlelimit > 0) {
							s = FF
									.HTML2Text(
											FF.SafeHTMLSource(null,
													ds.getString(pi, "title"),
													true).trim()).toString();
							if ((s.length() > titlelimit)) {
								s = s.substring(0, titlelimit) + "...";
							}
						}
						String smallimg = ds.getString(pi, "smallimg");
						// ===将 '\\' 变成 '/'
						smallimg = FF.replaceAll(smallimg, "\\\\", "/");

						if (fontBold) // ==粗体
							s = "<B>" + s + "</B>";
						String href = "viewnews.jsp?newsid="
								+ ds.getString(pi, "id") + "&subjectid="
								+ ds.getString(pi, "subject_id");

						String popup = "<A  class=external- href=\"" + href
								+ "\" target=\"" + target + "\">"
								+ "<div    style=\"width:" + imgWidth + imgWidthUnit
								+ " ; height:" + imgHeight + imgHeightUnit + ";\""
								+ ">"
								+ "</div>"
								+ "</A>";
						html.append("<li>"
								+ "<a  class=external-  " + "href=\""+ href+ "\"  target=\""
								+ target + "\">" +
								"<img src=\""
								+ smallimg + "\" data-description=\"" + s
								+ "\" >" +
								"</a></li>");
					}
					html.append("</ul>" + "</div>");

					html
							.append("<script type=\"text/javascript\">\n\t $(document).ready(function(){ \n"

							);

					html.append("\t     \t$('." + cssClassName
							+ "').pgwSlider({ width: '" + imgWidth
							+ imgWidthUnit + "', height:'" + imgHeight
							+ imgHeightUnit + "'" + "});\n");

					html.append("\t \t}); \n");
					html.append("</script>\n");
				}

			} else if (isPictureLoop2) { // =========图像播放器2
				// 4个元素要展现
				JSONArray jia = new JSONArray();

				for (int pi = 0; pi < ds.getRowCount(); pi++) {
					String img0 = ds.getString(pi, "smallimg");
					String title = ds.getString(pi, "title");
					if (titlelimit == 0) {
						title = "";
					}

					if (title.length() > titlelimit)
						title = title.substring(0, titlelimit);

					String href = buildViewNewsHref(viewnewsurl, false, ds, pi,
							jumpToOrigin, false);
					if (isPublic && NewsHome.newsCached) {
						String th = ds.getString(pi, "redirect");
						if (th.length() > 0)
							href = th;
					}

					alreadyShowNewsId += "," + ds.getInt(pi, "id");
					String t = ds.getString(pi, "textcontent");

					if (t.length() > summaryLen)
						t = t.substring(0, summaryLen) + "...";
					t += "["
							+ "<A   class=external-  href='"
							+ href
							+ "'"
							+ "   target="
							+ target
							+ ">"
							+ "详细</a>]";

					if (summaryLen == 0) {
						t = "";
					}
					String smallimg = FF.replaceAll(img0, "\\\\", "/");

					// 图像，标题，说明文字，链接

					JSONArray item = new JSONArray();
					item.put(smallimg);
					item.put(title);
					item.put(t);
					item.put(href);
					jia.put(item);

				}
				String tid = "abc";

				html.append("<div class='imgroll_wrap' id=" + tid + "></div>\r\n");
				html.append("<script src='js/imgroll.js'></script>\r\n");
				html.append("<script type='text/javascript'>\r\n");
				html.append(" var  _" + tid + " = new ImgRoll_Ctrl('" + tid
						+ "' );\r\n");
				html.append("_" + tid + "._opt = " + jia.toString() + ";\r\n");
				html.append("_" + tid + ".start();\r\n");
				html.append("</script>\r\n");

			} else if (isShowAsAccordion) { // =========是否自动折叠显示
				// accordion 折叠显示
				String guid = DataStoreFactory.newGUID();
				html.append("<div class=\"accordionWrapper\" id=\"" + guid + "\">");
				for (int pi = 0; pi < ds.getRowCount(); pi++) {
					String img0 = ds.getString(pi, "smallimg");
					String title = ds.getString(pi, "title");

					String title_br = ""; // 标题内每个字符前添加一个br
					for (int bi = 0; bi < title.length(); bi++) {
						title_br += "<br>"
								+ title.substring(bi, bi + 1);

					}
					if (titlelimit == 0) {
						title = "";
					}

					if (title.length() > titlelimit)
						title = title.substring(0, titlelimit);

					// 正文内容
					String href = buildViewNewsHref(viewnewsurl, false, ds, pi,
							jumpToOrigin, false);
					if (isPublic && NewsHome.newsCached) {
						String th = ds.getString(pi, "redirect");
						if (th.length() > 0)
							href = th;
					}

					alreadyShowNewsId += "," + ds.getInt(pi, "id");
					String t = ds.getString(pi, "textcontent");

					if (t.length() > summaryLen)
						t = t.substring(0, summaryLen);

					t += "<A  class=external-   href='" + href + "'"
							+ "   target='" + target + "'>";

					String smallimg = FF.replaceAll(img0, "\\\\", "/");
					int w = 7 + 2 * fontSize;
					html.append("<div class='set set" + (pi + 1) + "'>");
					html
							.append("<div class=title  title='"
									+ title
									+ "'><table border=0  style='"
									+ "width:"
									+ w
									+ "px;"
									+ "height:"
									+ imgHeight
									+ "px; padding-left:"
									+ (fontSize / 2 - 3)
									+ "px;font-size:" + fontSize + "px;' >"
									+ "<tr><td valign='top' align='middle' style='color:white'><div style='overflow:hidden; width:100%; height:"
									+ (imgHeight) + "px;'>" + title_br
									+ "</div></td></tr></table></div>");
					html.append("<div class=content>" + t + "<img src='"
							+ smallimg + "' style='display:block' width=\""
							+ (imgWidth - (w + 2) * ds.getRowCount() - 1) + "\""
							+ "  height=\"" + imgHeight + "\" /></a></div>");

					html.append("</div>");
				}
				html.append("</div>");
				html.append("<script language=\"javascript\" type=\"text/javascript\">\n");
				html.append("$(document).ready(function() { \n");
				html.append(" $(\"#" + guid
						+ "\").msAccordion({defaultid:1, autodelay:"
						+ (imgLoopFrequence) + "});\n");
				html.append("   }\n");
				html.append(" ) \n");
				html.append("</script>\n");

			} else { // ================ 普通模式

				/***************** BEGIN 生成 timeline 模式 *********************/
				ArrayList<String> filterExpression = new ArrayList<String>();

				if (!showAsTimeline)
					filterExpression.add(""); // 塞入一个假的

				DateTool dt = new DateTool();
				ArrayList<Integer> yearList = new ArrayList<Integer>();

				if (showAsTimeline) {
					for (int yi = 0; yi < ds.getRowCount(); yi++) {
						java.util.Date d = ds.getDate(yi, "lastmodifydate");
						if (null == d)
							continue;
						int y = dt.getYear(d);
						if (!yearList.contains(y)) {
							yearList.add(y);
							filterExpression.add(" year(lastmodifydate)==" + y);
						}
					}
					Collections.sort(yearList);
					Collections.reverse(yearList); // 倒序排列
					html.append("<table border=0 cellspacing=0 cellpading=0   style=' border-bottom:1px solid "
							+ timelineColor
							+ ";'><tr><td>&nbsp;&nbsp;</td>");
					for (int yi = 0; yi < yearList.size(); yi++) {
						int y = yearList.get(yi);
						html
								.append("<td  nowrap id="
										+ style
										+ "_timeline_top_"
										+ subjectID
										+ "_"
										+ yi
										+ " onclick=\" activeTimeline('"
										+ style
										+ "',"
										+ subjectID
										+ ","
										+ yi
										+ ",'"
										+ timelineColor
										+ "'); \""
										+ "  "
										+ " style=' cursor:hand; font-family:Arial; font-size:"
										+ fontSize
										+ "px;padding:5px;'>&nbsp;&nbsp;" + y
										+ "&nbsp;&nbsp;"
										+ "</td>");
					}
					html.append("<td  style='width:50px' >&nbsp;</td></tr></table>"
							+ "<br><br>");
				}

				// 支持timeline模式，每个年份一组
				for (int fi = 0; fi < filterExpression.size(); fi++) {
					ds.setFilterBy(filterExpression.get(fi));
					ds.filter();
					RC=ds.getRowCount();

					String lastMonth = "";

					html.append("<div id= "
							+ style
							+ "_detail_timeline_"
							+ subjectID
							+ "_"
							+ fi
							+ ">");
					html.append(" <div style=\"*zoom:1;\">");

					html.append("<table  border='0'    cellpadding='0'  cellspacing='0'   "
							+ tableStyle + "> ");

					String colWidth = String.valueOf((int) (100.0 / showColCount));
					boolean showReadCount = dsConfig.getInt(0,
							"shownewsreadcount") == 1;

					for (r = 0; r < Math.min(showRowCount * (isRoll ? 2 : 1),
							RC); r++) {
						i = r;
						html.append("<TR>");
						for (c = 0; c < showColCount; c++) {
							i = r * showColCount + c;

							if (i + 1 > RC)
								break;

							String thisMonth = "" + dt.getMonth(ds.getDate(i, "lastmodifydate"));

							if (showAsTimeline && !thisMonth.equals(lastMonth)) {
								/***************** timeline 的配置开头部分 **************/
								html
										.append("<td>"
												+ "<table border=0 cellspacing=0 cellpadding=0 style=\"width:100%; \"  ><tr>"
												+ "<td  style=' height:48px;background-image:url(image/timeline_hline.gif);font-size:"
												+ (fontSize + 2)
												+
												"px;  '><div style='width:60px'>●&nbsp;&nbsp;"
												+ thisMonth
												+ "月</td></td>"
												+ "<td  style='background-image:url(image/timeline_plus.gif) ; "
												+ "background-position: center top ;' >"
												+ "<IMG alt=* src='"
												+ builditemImg(itemImg, i)
												+ "' style='visibility:hidden;'  align='center'></td>"
												+ "<td style='width:40px;background-image:url(image/timeline_hline.gif)'><div style='width:10px;'></div></td>"
												+ "<td style='width:90%'></td>"
												+

												"</tr></table></td></tr><tr>");
								/***************** timeline 的配置结束部分 **************/

								lastMonth = thisMonth;
							}

							String s = FF.HTML2Text(
									FF.SafeHTMLSource(null, ds.getString(i, "title"),
											true).trim()).toString();
							boolean needAdddot = false;
							if (clipTitle && s.length() > titlelimit) {
								s = s.substring(0, titlelimit);
								needAdddot = true;
							}
							if (titlelimit == 0) {
								s = "";
								needAdddot = false;
							}

							String prefix = "";
							if (s.length() > 0) {
								if (dsConfig.getInt(0, "showiconsignbeforetitle") == 1) {
									if (ds.getInt(i, "totop") == 1) { // 置顶
										if (needAdddot) {
											s = s.substring(0, s.length() - 1);
										}
										prefix = "<img src='image/move_top12.gif' border=0 align='absmiddle' title='被置顶'>"
												+ prefix;
									}

									if (ds.getInt(i, "ispicturenews") == 1) { // 图像新闻
										if (needAdddot) {
											s = s.substring(0, s.length() - 1);
										}
										prefix = "<A  class=external- href='"
												+ ds.getString(i, "smallimg")
												+ "' target='_blank'><img src='image/img12.gif' border=0 align='absmiddle' title='点击查看缩略图'></A>"
												+ prefix;
									}
									if (ds.getInt(i, "issoul") == 1) { // 精华新闻
										if (needAdddot) {
											s = s.substring(0, s.length() - 1);
										}
										prefix = "<img src='image/soul12.gif' border=0 align='absmiddle' title='精华'>"
												+ prefix;
									}
									if (ds.getInt(i, "locked") == 1) { // 锁定
										if (needAdddot) {
											s = s.substring(0, s.length() - 1);
										}
										prefix = "<img src='image/lock12.gif' border=0 align='absmiddle' title='被锁定，不允许再投票或回复'>"
												+ prefix;
									}

								}
							}
							d1 = dt.yyyyMMdd2Date(dt.date2yyyymmdd(ds.getDate(i,
									"publish_date")));
							java.util.Date yestoday = dt.nextDate(dt.yyyyMMdd2Date(dt
									.date2yyyymmdd(new java.util.Date())), -2);
							String suffix = "";
							if (dt.isAfterDate(d1, yestoday)) {
								suffix = "<img src='image/new.gif' border=0 align='absmiddle'>";
							}

							if (needAdddot)
								s = s + "...";

							if (fontBold) {
								s = "<b>" + s + "</b>";
							}

							if (showgroupinfo) {
								prefix = "【"
										+ FF
												.getStringFromMap(
														(HashMap) Admin_System_Group
																.getGroupCache()
																.get(
																		Integer.valueOf(
																				ds
																						.getInt(
																								i,
																								"group_id"))), "name",
														"") + "】" + prefix;

							}
							if (showsubjectinfo) {
								subjectConfig = SubjectInfoCache.getSubjectConfig(con,
										subjectID);
								prefix = "【"
										+ FF.getStringFromMap(subjectConfig,
												"name", subjectID + "") + "】"
										+ prefix;
							}
							if (showCritiqueCount == 1) { // 显示回复次数
								s = s
										+ "<span title='回复次数'>["
										+ ds.getInt(i, "critiquecount")
										+ "]</span>";
							}

							String href = buildViewNewsHref(viewnewsurl,
									votegroup, ds, i, jumpToOrigin, isShowAsPhotoList);
							if (isShowAsPhotoList) {
								href="javascript:browserPhotos("+ds.getString(i, "imglist")+");";
							}
							if (isPublic && NewsHome.newsCached) {
								String th = ds.getString(i, "redirect");
								if (th.length() > 0)
									href = th;
							}

							if (isPictureList) { // 图片列表
								if (showColCount == 1 // 只显示一列
										&& isGoods) { // 是商品

									html
											.append("  <TD  align='center'  valign='middle' class=dotline ><A   class=external-  href='"
													+ href
													+ "'"
													+ "   target=_blank"
													+ " title='"
													+ FF
															.SafeHTMLSource(null, ds
																	.getString(i, "title"),
																	true)
													+ "' "
													+ "><IMG  border=0 "
													+ W
													+ " "
													+ H
													+ "  src='"
													+ ds.getString(i, "smallimg")
													+ "' align='center' ></td>");
									html
											.append("<td style='pading-left:20px;padding-right:20px;'   class=dotline >"
													+ s + "<br>");
									html
											.append(" 零售价： "
													+ ds.getDouble(i, "price_ls") + "<br>");
									html
											.append("商&nbsp;&nbsp;家： "
													+ User.UserID2ShowName(ds.getInt(i,
															"userid")) + "</td>");

									html.append("<td valign='middle' align='center'   class=dotline  >"
											+ "<table border=0><tr><td>"
											+ "<img src='image/button_buy.jpg'></td></tr>"
											+ "<tr><td><img   src='image/button_coll.jpg'></td></tr>"
											+ "<tr><td><img src='image/button_comp.jpg'></td></tr></table>"
											);

								} else {

									html
											.append("  <TD width='"
													+ colWidth
													+ "%'  align='center'  valign='middle'><A  class=external-   href='"
													+ href
													+ "'"
													+ "   target="
													+ target
													+ " title='"
													+ FF
															.SafeHTMLSource(null, ds
																	.getString(i, "title"),
																	true)
													+ "' "
													+ "><IMG  border=0 "
													+ W
													+ " "
													+ H
													+ "  src='"
													+ ds.getString(i, "smallimg")
													+ "' align='center' >");

									if (s.length() > 0) {
										html
												.append("<br><table width='100%' border='0'  cellpadding='0'  cellspacing='0'  "
														+ tableStyle
														+ "><tr><td valign='middle' align='center'  height="
														+ rowHeight
														+ "> "
														+ s
														+ "</td></tr>"

												);
										if (isGoods) {
											html
													.append("<tr><td valign='middle' align='center'  > 零售价： "
															+ ds.getDouble(i, "price_ls")
															+ "</td></tr>");

											html
													.append("<tr><td valign='middle' align='center'  > 商&nbsp;&nbsp;家： "
															+ User.UserID2ShowName(ds
																	.getInt(i, "userid"))
															+ "</td></tr>");

											html.append("<tr><td valign='middle' align='center'  >"
													+ "<img src='image/button_buy.jpg'>&nbsp;"
													+ "<img   src='image/button_coll.jpg'>&nbsp;"
													+ "<img src='image/button_comp.jpg'>"
													+ "</td></tr>");
										}
										html.append("</table>");
									}
								}
							} else { // 标题+文字列表

								String wrap = ((isRoll && (rollDir.equals("left")||rollDir.equals("right") ) )?" nowrap ":"");
								html.append("  <TD "+ wrap + " style=\"width:"
										+ colWidth + "% ; height:" + rowHeight
										+ "px; \"   valign='middle'  >");
								
								html
								.append("<table border=0 cellspacing=0 cellpadding=0  style=' width:100%; "
										+ bottomcss + itemcss + "; '><tr>");

								if (showDate && showDateOnLeft ) {
									// 侧边显示日期
									i = r;
									java.util.Date d = (java.util.Date) ds.getValue(
											i, "lastmodifydate");

									String rq;
									if (d == null)
										rq = "";
									else
										rq =  FF.date2String(d, showDateFormat);
									html.append("<td nowrap style='width:60px'  align='center'  title='最后修改时间'><div style='width:60px;'>"
													+ rq + "</div></TD>");
								}

								html.append(
										"<td "
												+ (showAsTimeline ? " style='background-image:url(image/timeline_vline.gif) ' "
														: "")
												+ " >"
								)
										.append(
												"<IMG alt=* src='"
														+ builditemImg(itemImg, i)
														+ "'   align='center'></td><td width='99%' "
														+ "align='left' "
														+ "   style='"
														+ "height:"
														+ rowHeight
														+ "px; "
														+ "vertical-align:middle;"
														+ "line-height:"
														+ (rowHeight / (1 + metroStyle))
														+ "px; "
														+ " ' >"
														+ prefix + "<A  " +" class=external- "
														+ mergeCSS(a_style,
																ds.getString(i, "title_css"))
														+ "   href='" + href + "'"
														+ "   target="
														+ target
														+ " title='"
														+ FF.SafeHTMLSource(null, ds.getString(i, "title"), true )
														+ "'   >" + s + suffix);
								if (isShowAsPhotoList) {
									String imgList=ds.getString(i, "imglist");
									JSONArray jaa= new JSONArray(imgList);
									html.append("<table border=0 border=0 cellspacing=0 cellpadding=3 align=center style=' width:99%; display:table; ' ><tr>");
									for(int ai=0;ai<3;ai++){
										JSONObject js= jaa.getJSONObject(ai);
										String imgURL=js.getString("url","");
										js.getString("alt","");
										String padding="";
										html.append( "<td width=\"33%\"  style=\"" + padding+"\">"+ "<img src=\"" + imgURL
												+"\" style='width:100%; height:"+imgHeight+imgHeightUnit+";' >" 
												+ "</td>");
										
									}
									html.append("</tr></table>");
								}
								
								html.append(" </A>");
								// M 字样式
								if (metroStyle == 1) {
									html.append(
											"<br>作者："
													+ "<b>"
													+ User.UserID2ShowName(ds.getInt(i,
															"userid")) + "</b>"
													+ "&nbsp; 发布日期："
													+ "<b>"
													+ FF.Get_yyyyMMdd_Date(ds.getValue(i,
															"publish_date")) + "</b>"
													+ " 阅读次数：" + " <b>"
													+ ds.getInt(i, "readcount")
													+ "</b>"
									);
								}



								if (!showDate && !showReadCount) {
									html.append("</td></tr></table>");
								} else {
									html.append("</td>" );
									s="";									
									if (showDate  && !showDateOnLeft) {
										// 日期显示在最右
										i = r;
										java.util.Date d = (java.util.Date) ds.getValue(i,
												"lastmodifydate");

										String rq;
										if (d == null)
											rq = "";
										else
											rq =  FF.date2String(d, showDateFormat);
										s = "<TD align='right'   nowrap><SPAN class=gray title='最后修改时间'>"
												+ rq + "</SPAN></TD>";
									}
									if (showReadCount) {
										s = s
												+ "<TD align='right'  width=35 nowrap><SPAN title='点击次数'>"
												+ ds.getString(i, "readcount")
												+ "</SPAN></TD>";
									}
									html.append(s
											+ "</tr></table>"
									);
								}

							}

							if (showContent) {
								String t = "";
								if (showcontentLen > 0) {
									t = ds.getString(i, "textcontent");
									if (t.length() > showcontentLen) {
										t = t.substring(0, showcontentLen) + "...[详细]";
									}
									t = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
											+ t;

								} else {
									t = ds.getString(i, "content");
									t = "<A   class=external-  "
											+ mergeCSS(a_style, ds.getString(i,
													"title_css")) + "  href='"
											+ href + "'" + "   target=" + target
											+ "'>" + t + " </A>";
								}
								html

										.append("<div style='padding-top:5px;padding-bottom:5px;padding-left:16px; font-size:12px;' >"

												+ t + "</div>");
							}

							html.append("</TD>");

						}//  for c

						html.append("</TR>");
					}// for r
					html.append("</table>  ");

					html.append("</div>  ");
					html.append("</div>  ");
				}

				if (showAsTimeline) {
					html.append("<br><br><br><br><table border=0 cellspacing=0 cellpading=0   style=' border-bottom:1px solid "
							+ timelineColor
							+ ";'><tr><td>&nbsp;</td>");
					for (int yi = 0; yi < yearList.size(); yi++) {
						int y = yearList.get(yi);
						html.append("<td  nowrap id=" + style
								+ "_timeline_bottom_" + subjectID + "_" + yi
								+ " onclick=\" activeTimeline('" + style + "',"
								+ subjectID + "," + yi + ",'" + timelineColor
								+ "'); \"   style=' cursor:hand; font-family:Arial; font-size:"
								+ fontSize + "px;padding:5px;'>&nbsp;&nbsp;" + y
								+ "&nbsp;&nbsp;</td>");
					}
					html.append("<td  style='width:50px' >&nbsp;</td></tr></table>"
							+ "<br><br>");
					html.append("<script type='text/javascript'>\n setTimeout( 'activeTimeline(\""
							+ style + "\"," + subjectID + " ,0,\""
							+ timelineColor + "\")' , 100);\n" + "</script>");
				}
			}
			// ============ END 普通模式

			if (isRoll2) {
				html.append("</div>" + "<script>\r\n"
				);
				html.append(" var " + MargueeGuid + " =new Marquee({\r\n");
				html.append("  MSClassID:'" + MargueeGuid + "',\r\n");
				String rolldir2 = dsConfig.getString(0, "rolldir2");
				html.append("  Direction:" + rolldir2 + ", \r\n");
				html.append("  Step: 1,\r\n");
				html.append(" Timer"
						+"\t" 
						+ "  : "
						+ dsConfig.getInt(0, "marqueespeed2") + ", \r\n");
				html.append(" WaitTime  : 0, \r\n");

				int ScrollStep = 10;
				if (rolldir2.equals("0") || rolldir2.equals("1")) { // 上、下
					ScrollStep = imgHeight + 5;
					if (dsConfig.getInt(0, "titlelen") > 0)
						ScrollStep += dsConfig.getInt(0, "rowheight");
					ScrollStep = dsConfig.getInt(0, "marqueeheight2"); // 翻动高度
				} else {
					ScrollStep = imgWidth + 5;
				}
				html.append("  Width:" + dsConfig.getInt(0, "marqueewidth2") + ",\r\n");
				html.append("  Height:" + dsConfig.getInt(0, "marqueeheight2") + "  \r\n");
				html.append("  });\r\n");
				html.append("  " + MargueeGuid + ".Start(); \r\n");

				html.append("</script> ");

			}

			if (isRoll) {
				html.append("</marquee>");
			}

			// 显示子栏目
			if (dsConfig.getInt(0, "showsubsubject") == 1) {
				String tstyle = dsConfig.getString(0, "showsubsubjectwithstyle");
				
				DataStore_2 dsSubSubject = DataStoreFactory
						.newDataStore(
								con,
								"select * from news_subject where disabled=0 and  pid="
										+ subjectID + " order by showorder asc ");
				dsSubSubject.setBlobUnRetrieve(true);
				dsSubSubject.retrieve();

				for (int si = 0; si < dsSubSubject.getRowCount(); si++) {
					String ts = BuildSubjectNewsListHTML(req, con,
							dsSubSubject.getInt(si, "id"), true, 1, -99, unit,
							groupCode, tstyle, null, null, subjectMoreURL);
					html.append(ts);
				}				
				
			}
			String containerCSS = dsConfig.getString(0, "containercss");
			if (leftpadding > 0 || rightpadding > 0 || (!containerCSS.equals(""))) {				
				html.insert(0,"<div  style=' padding-left:" + leftpadding
						+ "px;padding-right:" + rightpadding + "px;"
						+ containerCSS + " ' >");
				html.append("</div>");
			}

			if (boxid == -99)
				return html.toString();

			String box = GetBox(req, con, boxid, false, unit);

			sb = new StringBuffer(box);
			String title = SubjectID2Name(con, subjectID);
			int p = sb.indexOf("@title");

			if (p >= 0)
				sb.replace(p, p + 6, "&nbsp;" + title);
			p = sb.indexOf("@more");
			if (p >= 0) {

				sb.replace(p, p + 5, subjectMoreURL + "subjectid="
						+ String.valueOf(subjectID));
			}
			p = sb.indexOf("@body");
			if (p >= 0)
				sb.replace(p, p + 5, html.toString());

		} catch (Exception e) {

		} finally {
			if (thirdCon != null) {
				DBF.getInstance().ReleaseConnection(thirdCon);
			}
		}
		return sb.toString();
	}

}
