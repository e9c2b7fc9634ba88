package dalnerio.mail.rpc;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.impl.DataStoreFactory;

import org.apache.regexp.RE;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.FF;

/**
 * 将页面模板中的 @标记@ 编译为 JSP 页面
 */
public class LayoutCompiler2
{
	/**
	 * Matches one or more characters from '$', '_', ASCII letters and digits, and the listed
	 * Unicode ranges. The marker patterns below use it for subject and style arguments, so such an
	 * argument can never contain '@' or whitespace.
	 */
	public static String REGEX_LETTER = "[$A-Z_a-z0-9\u00c0-\u00d6\u00d8-\u00f6\u00f8-\u00ff\u0100-\u1fff\u3040-\u318f\u3300-\u337f\u3400-\u3d2d\u4e00-\u9fff\uf900-\ufaff]+";
	//@栏目@阳光@abcd@
	public static String REGEX_SUBJECT = "@\\s*" + "栏目" + "\\s*@\\s*(" + REGEX_LETTER + ")\\s*@\\s*([a-zA-Z0-9_]+)\\s*@(\\s*([a-zA-Z0-9_]+)\\s*@){0,1}";
	//@栏目过滤面板@阳光@
	public static String REGEX_SUBJECT_SEARCHPANEL = "@\\s*" + "栏目过滤面板" + "\\s*@\\s*(" + REGEX_LETTER + ")\\s*@";
	//@栏目新闻分页条@阳光@abcd@
	public static String REGEX_SUBJECT_NAVIGATE = "@\\s*" + "栏目新闻分页条" + "\\s*@\\s*(" + REGEX_LETTER + ")\\s*@\\s*([a-zA-Z0-9_]+)\\s*@(\\s*([a-zA-Z0-9_]+)\\s*@){0,1}";
	//@栏目名称@阳光@
	public static String REGEX_SUBJECT_NAME = "@\\s*" + "栏目名称" + "\\s*@\\s*(" + REGEX_LETTER + ")\\s*@";
	/**
	 * Filesystem root of the web application, shared by every static method. It stays empty until
	 * an init overload sets it, and getTemplate and isUnderAppRoot both build their paths from it.
	 */
	public static String appRoot = "";
	//@栏目路径@阳光@ 
	public static String REGEX_SUBJECT_PATH = "@\\s*" + "栏目路径" + "\\s*@\\s*(" + REGEX_LETTER + ")\\s*@";
	//@子栏目树@阳光@ 
	public static String REGEX_SUBJECT_SUBTREE = "@\\s*" + "子栏目树" + "\\s*@\\s*(" + REGEX_LETTER + ")\\s*@";
	//@新闻弹出显示@abcd@
	public static String REGEX_POPUP = "@\\s*" + "新闻弹出显示" + "\\s*@(\\s*(" + REGEX_LETTER + ")\\s*@){0,1}";
	/**
	 * Same shape as REGEX_POPUP: the optional subject argument is in group 2, and group 1 covers
	 * it together with its trailing '@'.
	 */
	public static String REGEX_MOVE_SHOW = "@\\s*" + "新闻飘动显示" + "\\s*@(\\s*(" + REGEX_LETTER + ")\\s*@){0,1}";
	//<@新闻内容@工作报告@
	public static String REGEX_NEWS_CONTENT = "@\\s*" + "新闻内容" + "\\s*@(\\s*(" + REGEX_LETTER + ")\\s*@){0,1}";
	//<@新闻管理工具栏@
	public static String REGEX_NEWS_TOOLBAR = "@\\s*" + "新闻管理工具栏" + "\\s*@";
	//<@用户登录@单行@单行模式
	public static String REGEX_LOGIN_SINGLELINE = "@\\s*" + "用户登录" + "\\s*@\\s*" + "单行" + "\\s*@" + "(\\s*(" + REGEX_LETTER + ")\\s*@){0,1}";
	//<@图形分析@333@222@
	public static String REGEX_NEWS_CHARTCONTENT = "@\\s*" + "图形分析" + "\\s*@\\s*([0-9]+)\\s*@\\s*([0-9]+)\\s*@" + "(\\s*(" + REGEX_LETTER + ")\\s*@){0,1}";
	/**
	 * Group 1 is the number of subjects and group 2 the timeout, both digits only;
	 * compilePHBSubjectReadCount multiplies the timeout by 60.
	 */
	public static String REGEX_PHB_SUBJECT_READCOUNT = "@\\s*" + "栏目点击率排行榜" + "\\s*@\\s*([0-9]+)\\s*@\\s*([0-9]+)\\s*@";
	public static String REGEX_TODAY_UPDATED = "@\\s*" + "今日更新" + "\\s*@\\s*([0-9]+)\\s*@";

	/**
	 * Derives appRoot from the servlet request. compile(request, response) calls this on every
	 * request, so the static value follows the latest request.
	 */
	public static void init(HttpServletRequest req)
		{
			appRoot = FF.GetAppRootRealPath(req);
		}

	/**
	 * Sets appRoot directly, for callers that compile strings without a servlet request.
	 */
	public static void init(String approot)
		{
			appRoot = approot;
		}

	/**
	 * Handles a compile request in which the 'file' parameter names a template without its
	 * extension. Exceptions are printed and swallowed. The connection is released in finally on
	 * every path, including the early returns.
	 */
	public static void compile(HttpServletRequest req, HttpServletResponse res)
		{
			init(req);
			Connection con = null;
			DBF dbf = DBF.getInstance();
			try
			{
				con = dbf.getConnection();
				String fileName = FF.GetStringFromRequest(req, "file", "");
				// The page title is the template's name from oa_document_template, looked up by
				// jspname with single quotes doubled. When the lookup yields an empty string, the
				// file name itself becomes the title.
				String title = FF.GetStringFromSQL(con, "select  name from oa_document_template  where  jspname='" + fileName.replace("'", "''") + "'");
				if (title.equals(""))
				{
					title = fileName;
				}
				User user = User.getUserFromRequest(req);
				// An empty file parameter ends here with nothing written to the response, although
				// the title lookup above has already run.
				if (fileName.equals(""))
				{
					return;
				}
				String sourcePath = appRoot + "/" + fileName + ".htm";
				// The .htm source is read only when its canonical path lies inside appRoot. A
				// parameter such as ../x resolves outside it, gives null, and leads to the
				// not-found message below.
				String source = isUnderAppRoot(sourcePath) ? FF.ReadFile(sourcePath) : null;
				if (source == null || source.equals(""))
				{
					try
					{
						res.getWriter().write("指定的文件" + fileName + ".htm 不存在");
					}
					catch (Exception e)
					{
					}
					return;
				}
				// The requesting user's unit is passed on to every pass.
				source = compile(source, user.getUnit(), title);
				String jspFile = Admin_System_template_detail.autoCreateJspName(0, fileName) + ".jsp";
				String toFile = appRoot + File.separator + jspFile;
				// The target JSP path gets the same containment check. If that check fails, the
				// method returns without saving or redirecting.
				if (!isUnderAppRoot(toFile))
				{
					return;
				}
				FF.SaveToFile(toFile, source);
				try
				{
					// The bare JSP file name is a relative URL, so the servlet container resolves
					// the redirect against the current request path.
					res.sendRedirect(jspFile);
				}
				catch (Exception er)
				{
					er.printStackTrace();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				dbf.ReleaseConnection(con);
			}
		}

	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved first. Appending
	 * the separator keeps siblings out: with base /srv/app, /srv/app2/a.htm fails the prefix
	 * /srv/app/. appRoot itself also fails because it lacks the trailing separator.
	 * Canonicalization errors propagate as IOException.
	 */
	private static boolean isUnderAppRoot(String path) throws IOException
		{
			String base = new File(appRoot).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}

	/**
	 * Full-page compile that also wraps the result in the header and footer snippets.
	 */
	public static String compile(String source, int unit, String title)
		{
			return compile(source, unit, title, true);
		}

	public static String compile(String source, int unit, String title, boolean includeHeadFoot)
		{
			source = compileInclude(source, unit);
			if (includeHeadFoot)
				source = compileHead(source, unit, title);
			source = compileNews(source, unit);
			source = compileNewsChart(source, unit);
			source = compileSubjectNavigate(source, unit);
			source = compileSubjectSearch(source, unit);
			source = compileSubjectName(source, unit);
			source = compileSubjectSearchPanel(source, unit);
			source = compileSubjectPath(source, unit);
			source = compileSubjectSubTree(source, unit);
			source = compileNewsSearch(source, unit);
			source = compileNewsSearch2(source, unit);
			source = compileSubjectCustomContent(source, unit);
			source = compilePopup(source, unit);
			source = compileMoveShow(source, unit);
			source = compileLogin(source, unit);
			source = compilePHBSubjectReadCount(source, unit);
			source = compileTodayUpdatedNews(source, unit);
			source = compileImgClickView(source, unit);
			if (includeHeadFoot)
				source = compileFooter(source, unit);
			source = compileVisitCount(source, unit);
			source = compileDouble(source, unit);
			return source;
		}

	public static String compileInclude(String source, int unit)
		{
			// @包含@模板ID@
			HashMap map = new HashMap();
			// The (.+) group is greedy, so with two include markers on one line, group 1 runs on
			// to the last '@' that still lets the pattern match.
			String regex = "@\\s*" + "包含" + "\\s*@\\s*(.+)\\s*@";
			RE re = new RE(regex);
			while (re.match(source))
			{
				// The map counts how often each exact marker text has been expanded: the first
				// sighting stores 0 and each further one adds 1.
				String matchedStr = source.substring(re.getParenStart(0), re.getParenEnd(0));
				// 避免循环包含
				if (map.containsKey(matchedStr))
				{
					int n = ((Integer) map.get(matchedStr)).intValue() + 1;
					map.put(matchedStr, new Integer(n));
				}
				else
				{
					map.put(matchedStr, new Integer(0));
				}
				// A marker text seen for the twelfth time (count 11) is logged, and the loop stops
				// with it and any later include markers left in place. A template that includes
				// itself is therefore expanded 11 times. The count is per identical marker text,
				// so twelve separate includes of one template also stop here.
				if (((Integer) map.get(matchedStr)).intValue() > 10)
				{
					FF.log(matchedStr + "可能被循环包含了");
					break;
				}
				// 包含模板ID或JSPNAME
				String templateIdOrJSPName = source.substring(re.getParenStart(1), re.getParenEnd(1));
				String t = getDocumentTemplateContent(templateIdOrJSPName);
				// The whole marker, delimiters included, is replaced by whatever
				// getDocumentTemplateContent returns.
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			return source;
		}

	/**
	 * Only a string equal to the decimal form of its String2Int value counts as numeric, and it is
	 * matched against either id or jspname. Any other string is looked up by jspname alone, with
	 * quotes doubled.
	 */
	public static String getDocumentTemplateContent(String templateIdOrJSPName)
		{
			String sql = "";
			if (String.valueOf(FF.String2Int(templateIdOrJSPName)).equals(templateIdOrJSPName))
			{
				sql = "select  content  from oa_document_template   where id=" + templateIdOrJSPName + " or  jspname='" + templateIdOrJSPName + "'";
			}
			else
			{
				sql = "select  content  from oa_document_template   where  jspname='" + templateIdOrJSPName.replace("'", "''") + "'";
			}
			String s = FF.GetStringFromSQL(sql);
			return s;
		}

	/**
	 * Resolves a marker's subject argument to an id using the same numeric round-trip test. The
	 * word url, in any letter case, is returned as the literal 'url' without a query.
	 */
	public static String getSubjectId(String subjectidOrName, int unit)
		{
			if (subjectidOrName.equalsIgnoreCase("url"))
				return "url";
			String sql = "";
			if (String.valueOf(FF.String2Int(subjectidOrName)).equals(subjectidOrName))
			{
				sql = "select  id  from news_subject   where     (    id=" + subjectidOrName + " or  name='" + subjectidOrName + "')";
			}
			else
			{
				sql = "select  id  from news_subject   where     name='" + subjectidOrName + "'";
			}
			String s = FF.GetStringFromSQL(sql);
			return s;
		}

	public static String compileHead(String source, int unit, String title)
		{
			String jspHeader = getTemplate("header");
			jspHeader = replaceAll(jspHeader, "@title@", title);
			source = jspHeader + source;
			return source;
		}

	public static String compileTodayUpdatedNews(String source, int unit)
		{
			String subjectSource = getTemplate("todayUpdatedNews");
			String t;
			RE re = new RE(REGEX_TODAY_UPDATED);
			while (re.match(source))
			{
				String height = source.substring(re.getParenStart(1), re.getParenEnd(1));
				t = subjectSource;
				t = replaceAll(t, "@高度@", height);
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			return source;
		}

	/**
	 * Appends the footer snippet unchanged.
	 */
	public static String compileFooter(String source, int unit)
		{
			String jspFooter = getTemplate("footer");
			source = source + jspFooter;
			return source;
		}

	/**
	 * 编译用户登录
	 */
	public static String compileLogin(String source, int unit)
		{
			String t;
			RE re = new RE(REGEX_LOGIN_SINGLELINE);
			while (re.match(source))
			{
				String style = "";
				// When the match reports three groups, group 2 is a style suffix on the snippet
				// name, so @用户登录@单行@HZCS@ loads loginSingleHZCS. Otherwise the plain loginSingle
				// snippet is used.
				if (re.getParenCount() == 3)
				{
					style = source.substring(re.getParenStart(2), re.getParenEnd(2));
				}
				else
				{
					style = "";
				}
				t = getTemplate("loginSingle" + style);
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			// The multi-line login marker takes no argument and is replaced literally after the
			// single-line ones.
			source = replaceAll(source, "@用户登录@多行@", getTemplate("loginMultiline"));
			return source;
		}

	/**
	 * This pass and the next few replace a fixed argument-free marker with one snippet, giving
	 * every occurrence the same text.
	 */
	public static String compileVisitCount(String source, int unit)
		{
			source = replaceAll(source, "@访问量@", getTemplate("visitCount"));
			return source;
		}

	public static String compileDouble(String source, int unit)
		{
			source = replaceAll(source, "@对联@", getTemplate("double"));
			return source;
		}

	public static String compileImgClickView(String source, int unit)
		{
			source = replaceAll(source, "@点击图片查看@", getTemplate("imageView"));
			return source;
		}

	public static String compileSubjectCustomContent(String source, int unit)
		{
			source = replaceAll(source, "@栏目定制版面@", getTemplate("subjectCustomContent"));
			return source;
		}

	/**
	 * 编译新闻搜索 @新闻搜索@单行@
	 */
	public static String compileNewsSearch(String source, int unit)
		{
			source = replaceAll(source, "@新闻搜索@单行@", getTemplate("newsSearchSingle"));
			return source;
		}

	/**
	 * 编译新闻搜索 @新闻搜索@多行@
	 */
	public static String compileNewsSearch2(String source, int unit)
		{
			source = replaceAll(source, "@新闻搜索@多行@", getTemplate("newsSearchMultiline"));
			return source;
		}

	public static String compileNews(String source, int unit)
		{
			// Default label, used unless a rename marker below overrides it.
			String t = "评论";
			// @新闻评论重命名@评论@
			RE re = new RE("@\\s*" + "新闻评论重命名" + "\\s*@(.*)@");
			// Each rename marker is removed from the page. When several are present, the value
			// from the last one processed wins and applies to all content blocks.
			while (re.match(source))
			{
				t = source.substring(re.getParenStart(1), re.getParenEnd(1));
				source = source.substring(0, re.getParenStart(0)) + source.substring(re.getParenEnd(0));
			}
			// 编译新闻内容、标题、评论等
			String news = getTemplate("newsContent");
			// The label is fixed into the shared snippet once, before the snippet is copied for
			// each news content marker.
			news = replaceAll(news, "@评论重命名@", t);
			re = new RE(REGEX_NEWS_CONTENT);
			while (re.match(source))
			{
				String newsid = "";
				// Three groups mean the optional news argument was captured in group 2. Without
				// it, @指定新闻 is replaced by an empty string.
				if (re.getParenCount() == 3)
				{
					newsid = source.substring(re.getParenStart(2), re.getParenEnd(2));
				}
				else
				{
					newsid = "";
				}
				t = news;
				t = replaceAll(t, "@指定新闻", newsid);
				// A GUID with its dashes removed replaces 标识 in each copy, so two content blocks
				// on one page get distinct identifiers.
				String guid = DataStoreFactory.newGUID();
				guid = replaceAll(guid, "-", "");
				t = replaceAll(t, "标识", guid);
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			// These four markers take no arguments and are replaced literally after the content
			// blocks.
			source = replaceAll(source, "@新闻属性@", getTemplate("newsOtherInfo"));
			source = replaceAll(source, "@新闻标题@", getTemplate("newsTitle"));
			source = replaceAll(source, "@新闻评论@", getTemplate("newsComment"));
			source = replaceAll(source, "@新闻维护工具栏@", getTemplate("newsToolbar"));
			return source;
		}

	public static String compileNewsChart(String source, int unit)
		{
			String t;
			RE re = new RE(REGEX_NEWS_CHARTCONTENT);
			String news = getTemplate("newsChart");
			while (re.match(source))
			{
				String newsid = "";
				// Width and height are always overwritten from groups 1 and 2 through String2Int,
				// so these initial values never reach the snippet.
				int width = 500;
				int height = 400;
				// Five groups mean the optional news argument was captured, and it sits in group
				// 4.
				if (re.getParenCount() == 5)
				{
					newsid = source.substring(re.getParenStart(4), re.getParenEnd(4));
				}
				else
				{
					newsid = "";
				}
				width = FF.String2Int(source.substring(re.getParenStart(1), re.getParenEnd(1)));
				height = FF.String2Int(source.substring(re.getParenStart(2), re.getParenEnd(2)));
				t = news;
				t = replaceAll(t, "@指定新闻", newsid);
				t = replaceAll(t, "@宽度", String.valueOf(width));
				t = replaceAll(t, "@高度", String.valueOf(height));
				String guid = DataStoreFactory.newGUID();
				guid = replaceAll(guid, "-", "");
				t = replaceAll(t, "标识", guid);
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			return source;
		}

	public static String compileSubjectNewsList(HttpServletRequest request, Connection con, String source, int unit, int boxid)
		{
			getTemplate("subjectNewsList");
			RE re = new RE(REGEX_SUBJECT);
			String t;
			int first_subjectid = 0;
			while (re.match(source))
			{
				String subjectidOrName = "";
				String subjectid = "";
				String groupCode = "";
				String style = "";
				// With three groups no style was given and 'default' is used; otherwise the style
				// comes from group 4.
				if (re.getParenCount() == 3)
				{
					subjectidOrName = source.substring(re.getParenStart(1), re.getParenEnd(1));
					subjectid = getSubjectId(subjectidOrName, unit);
					groupCode = source.substring(re.getParenStart(2), re.getParenEnd(2));
					style = "default";
				}
				else
				{
					subjectidOrName = source.substring(re.getParenStart(1), re.getParenEnd(1));
					subjectid = getSubjectId(subjectidOrName, unit);
					groupCode = source.substring(re.getParenStart(2), re.getParenEnd(2));
					style = source.substring(re.getParenStart(4), re.getParenEnd(4));
				}
				String guid = DataStoreFactory.newGUID();
				// Keeps the first subject id that parses to nonzero, which supplies the box title
				// and the more link. With no markers it stays 0.
				if (first_subjectid == 0)
					first_subjectid = FF.String2Int(subjectid);
				guid = replaceAll(guid, "-", "");
				t = NewsUtil.BuildSubjectNewsListHTML(request, subjectid, groupCode, style, null, null);
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			String box = NewsUtil.GetBox(request, con, boxid, false, unit);
			StringBuffer ret = new StringBuffer(box);
			String title = NewsUtil.SubjectID2Name(con, first_subjectid);
			// Only the first @title, @more and @body in the box are replaced. The lengths 6 and 5
			// are those of these tokens, and each replacement shifts later text, which is why
			// indexOf runs again before the next one.
			int p = ret.indexOf("@title");
			if (p >= 0)
			{
				ret.replace(p, p + 6, "&nbsp;" + title);
			}
			p = ret.indexOf("@more");
			String subjectMoreURL = "subject.jsp?";
			if (p >= 0)
			{
				// For first subject 7 the @more token becomes subject.jsp?subjectid=7.
				ret.replace(p, p + 5, subjectMoreURL + "subjectid=" + String.valueOf(first_subjectid));
			}
			p = ret.indexOf("@body");
			if (p >= 0)
			{
				ret.replace(p, p + 5, source);
			}
			return ret.toString();
		}

	public static String compileSubjectNavigate(String source, int unit)
		{
			// 编译调用 @栏目新闻分页条@栏目@单位代码@样式@
			String subjectNavigate = getTemplate("subjectNavigate");
			String t;
			RE re = new RE(REGEX_SUBJECT_NAVIGATE);
			while (re.match(source))
			{
				String subjectidOrName = "";
				String subjectid = "";
				String groupCode = "";
				String style = "";
				// Same group layout as in compileSubjectNewsList: three groups mean the 'default'
				// style, otherwise group 4 supplies the style.
				if (re.getParenCount() == 3)
				{
					subjectidOrName = source.substring(re.getParenStart(1), re.getParenEnd(1));
					subjectid = getSubjectId(subjectidOrName, unit);
					groupCode = source.substring(re.getParenStart(2), re.getParenEnd(2));
					style = "default";
				}
				else
				{
					subjectidOrName = source.substring(re.getParenStart(1), re.getParenEnd(1));
					subjectid = getSubjectId(subjectidOrName, unit);
					groupCode = source.substring(re.getParenStart(2), re.getParenEnd(2));
					style = source.substring(re.getParenStart(4), re.getParenEnd(4));
				}
				// The snippet's 栏目ID, 单位代码 and 栏目样式 placeholders receive the resolved subject id,
				// the group code text and the style.
				t = subjectNavigate;
				t = replaceAll(t, "栏目ID", subjectid);
				t = replaceAll(t, "单位代码", groupCode);
				t = replaceAll(t, "栏目样式", style);
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			return source;
		}

	public static String compilePopup(String source, int unit)
		{
			String popup = getTemplate("popup");
			String t;
			RE re = new RE(REGEX_POPUP);
			while (re.match(source))
			{
				String subjectidOrName = "";
				String subjectid = "";
				// The subject argument is optional. Without it, the snippet's 栏目ID is replaced by
				// an empty string.
				if (re.getParenCount() == 3)
				{
					subjectidOrName = source.substring(re.getParenStart(2), re.getParenEnd(2));
					subjectid = getSubjectId(subjectidOrName, unit);
				}
				else
				{
					subjectid = "";
				}
				t = popup;
				t = replaceAll(t, "栏目ID", subjectid);
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			return source;
		}

	public static String compileMoveShow(String source, int unit)
		{
			String moveshow = getTemplate("moveShow");
			String t;
			RE re = new RE(REGEX_MOVE_SHOW);
			// Same flow as compilePopup, using the moveShow snippet and REGEX_MOVE_SHOW.
			while (re.match(source))
			{
				String subjectidOrName = "";
				String subjectid = "";
				if (re.getParenCount() == 3)
				{
					subjectidOrName = source.substring(re.getParenStart(2), re.getParenEnd(2));
					subjectid = getSubjectId(subjectidOrName, unit);
				}
				else
				{
					subjectid = "";
				}
				t = moveshow;
				t = replaceAll(t, "栏目ID", subjectid);
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			return source;
		}

	public static String compileSubjectSearch(String source, int unit)
		{
			// 编译调用 @栏目内新闻搜索@
			String subjectSearch = getTemplate("subjectInnerSearch");
			// Argument-free marker, replaced literally by the subjectInnerSearch snippet.
			source = replaceAll(source, "@栏目内新闻搜索@", subjectSearch);
			return source;
		}

	public static String compileSubjectName(String source, int unit)
		{
			// 编译调用 @栏目名称@栏目@
			String subjectName = getTemplate("subjectName");
			String t;
			RE re = new RE(REGEX_SUBJECT_NAME);
			// The name, search panel, path and sub-tree passes share one shape: resolve the single
			// subject argument and put its id into 栏目ID of a fresh snippet copy.
			while (re.match(source))
			{
				String subjectidOrName = source.substring(re.getParenStart(1), re.getParenEnd(1));
				String subjectid = getSubjectId(subjectidOrName, unit);
				t = subjectName;
				t = replaceAll(t, "栏目ID", subjectid);
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			return source;
		}

	/**
	 * 编译栏目过滤面板
	 */
	public static String compileSubjectSearchPanel(String source, int unit)
		{
			String subjectName = getTemplate("subjectSearchPanel");
			String t;
			RE re = new RE(REGEX_SUBJECT_SEARCHPANEL);
			while (re.match(source))
			{
				String subjectidOrName = source.substring(re.getParenStart(1), re.getParenEnd(1));
				String subjectid = getSubjectId(subjectidOrName, unit);
				t = subjectName;
				t = replaceAll(t, "栏目ID", subjectid);
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			return source;
		}

	/**
	 * 栏目路径
	 */
	public static String compileSubjectPath(String source, int unit)
		{
			String subjectPath = getTemplate("subjectPath");
			String t;
			RE re = new RE(REGEX_SUBJECT_PATH);
			while (re.match(source))
			{
				String subjectidOrName = source.substring(re.getParenStart(1), re.getParenEnd(1));
				String subjectid = getSubjectId(subjectidOrName, unit);
				t = subjectPath;
				t = replaceAll(t, "栏目ID", subjectid);
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			return source;
		}

	public static String compileSubjectSubTree(String source, int unit)
		{
			String subjectSubTree = getTemplate("subjectSubTree");
			String t;
			RE re = new RE(REGEX_SUBJECT_SUBTREE);
			while (re.match(source))
			{
				String subjectidOrName = source.substring(re.getParenStart(1), re.getParenEnd(1));
				String subjectid = getSubjectId(subjectidOrName, unit);
				t = subjectSubTree;
				t = replaceAll(t, "栏目ID", subjectid);
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			return source;
		}

	public static String compilePHBSubjectReadCount(String source, int unit)
		{
			/**
			 * 点击率排行榜 @栏目点击率排行榜@栏目个数@超时@，超时值乘以 60 后写入模板
			 */
			String subjectSource = getTemplate("phb_SubjectReadCount");
			String t;
			RE re = new RE(REGEX_PHB_SUBJECT_READCOUNT);
			while (re.match(source))
			{
				String count = source.substring(re.getParenStart(1), re.getParenEnd(1));
				String timeOut = source.substring(re.getParenStart(2), re.getParenEnd(2));
				t = subjectSource;
				t = replaceAll(t, "栏目个数", count);
				// For example, @栏目点击率排行榜@10@5@ writes 10 for 栏目个数 and 300 for 超时.
				t = replaceAll(t, "超时", String.valueOf(FF.String2Int(timeOut) * 60));
				source = source.substring(0, re.getParenStart(0)) + t + source.substring(re.getParenEnd(0));
			}
			return source;
		}

	static String replaceAll(String source, String what, String to)
		{
			// 'what' is compiled as a regular expression rather than a literal, so callers must
			// pass markers without regex metacharacters.
			RE re = new RE(what);

			// Each iteration rescans from the beginning, so the loop ends only if 'to' contains no
			// match of 'what'. Replacing 栏目ID with an id, for instance, cannot bring it back.
			while (re.match(source))
			{
				source = source.substring(0, re.getParenStart(0)) + to + source.substring(re.getParenEnd(0));
			}
			return source;
		}

	/**
	 * 读取编译模板文件
	 */
	static String getTemplate(String what)
		{
			// Without appRoot, this message text is returned and gets spliced into the page like
			// any other snippet.
			if (appRoot.equals(""))
			{
				return "请用LayoutCompile.init初始化 appRoot参数";
			}
			// Snippets live in <appRoot>/compile/<name>.txt and are decoded with the platform
			// default charset.
			String t = new String(FF.readBytesFromFile(appRoot + "/compile/" + what + ".txt"));
			return t;
		}

	public static void main(String[] args)
		{
			// Prints the groups of the single-line login pattern for a marker without a style
			// argument and then with one.
			test(REGEX_LOGIN_SINGLELINE, "@用户登录@单行@");
			test(REGEX_LOGIN_SINGLELINE, "@用户登录@单行@HZCS@");
		}

	public static void test(String regex, String s)
		{
			FF.log("测试：" + regex + "            " + s);
			RE re = new RE(regex);
			re.match(s);
			// Logs the start, end and text of each group index below getParenCount after a single
			// match attempt; group 0 is the whole match.
			for (int i = 0; i < re.getParenCount(); i++)
			{
				FF.log(i + ":" + re.getParenStart(i) + "   " + re.getParenEnd(i) + "  " + s.substring(re.getParenStart(i), re.getParenEnd(i)));
			}
		}
}
