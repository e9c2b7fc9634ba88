/*
 * Turns an .htm page layout containing @...@ markers into a JSP by replacing each marker with the
 * text of a template file from the "compile" folder under appRoot, with marker arguments
 * substituted into placeholders in that template. The servlet entry reads the layout named by the
 * "file" request parameter, runs the fixed chain of passes in the four-argument compile, writes
 * the JSP and redirects the browser to it. Every pass takes the whole source string and returns a
 * new one, so the order of passes decides which markers inside inserted templates still get
 * expanded. The static appRoot must be set through one of the init methods before any template is
 * read.
 */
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
import dalnerio.util.FF;

/**
 * Holds only static state and static methods; the constructor does nothing, and callers use the
 * static compile entry points.
 */
public class LayoutCompiler {



    /**
     * One or more characters drawn from '$', '_', ASCII letters and digits, and the listed
     * non-ASCII ranges; it forms the subject-name and style arguments in the marker patterns
     * below. Spaces and '@' are not in the set, so an argument ends at the next space or '@'.
     */
    public static String REGEX_LETTER = "[$A-Z_a-z0-9\u00c0-\u00d6\u00d8-\u00f6\u00f8-\u00ff\u0100-\u1fff\u3040-\u318f\u3300-\u337f\u3400-\u3d2d\u4e00-\u9fff\uf900-\ufaff]+";
    public static String REGEX_SUBJECT = "@\\s*栏目\\s*@\\s*(" + REGEX_LETTER +
                                         ")\\s*@\\s*([a-zA-Z0-9_]+)\\s*@(\\s*([a-zA-Z0-9_]+)\\s*@){0,1}";

    public static String REGEX_SUBJECT_SEARCHPANEL = "@\\s*栏目过滤面板\\s*@\\s*(" +
            REGEX_LETTER +
            ")\\s*@";
      /**
       * Same argument layout as REGEX_SUBJECT with a different leading word, so
       * compileSubjectNavigate reads it with the same group numbers.
       */
      public static String REGEX_SUBJECT_NAVIGATE = "@\\s*栏目新闻分页条\\s*@\\s*(" + REGEX_LETTER +
            ")\\s*@\\s*([a-zA-Z0-9_]+)\\s*@(\\s*([a-zA-Z0-9_]+)\\s*@){0,1}";

    public static String REGEX_SUBJECT_NAME = "@\\s*栏目名称\\s*@\\s*(" + REGEX_LETTER +
                                              ")\\s*@";

    public static String REGEX_SUBJECT_PATH = "@\\s*栏目路径\\s*@\\s*(" + REGEX_LETTER +
        ")\\s*@";

    public static String REGEX_SUBJECT_SUBTREE = "@\\s*子栏目树\\s*@\\s*(" + REGEX_LETTER +
        ")\\s*@";

    /**
     * The popup, moving display and news content markers share one shape: the leading word, then
     * an optional argument segment whose inner value is group 2.
     */
    public static String REGEX_POPUP = "@\\s*新闻弹出显示\\s*@(\\s*(" + REGEX_LETTER +
        ")\\s*@){0,1}";

    public static String REGEX_MOVE_SHOW = "@\\s*新闻飘动显示\\s*@(\\s*(" + REGEX_LETTER +
         ")\\s*@){0,1}";

    public static String REGEX_NEWS_CONTENT = "@\\s*新闻内容\\s*@(\\s*(" + REGEX_LETTER +
        ")\\s*@){0,1}";
    public static String REGEX_NEWS_TOOLBAR = "@\\s*新闻管理工具栏\\s*@";
    public static String REGEX_LOGIN_SINGLELINE = "@\\s*用户登录\\s*@\\s*单行\\s*@(\\s*(" +
                                                  REGEX_LETTER + ")\\s*@){0,1}";

    /**
     * Chart marker with two required numbers, width in group 1 and height in group 2, then an
     * optional argument segment whose value is group 4.
     */
    public static String REGEX_NEWS_CHARTCONTENT = "@\\s*图形分析\\s*@\\s*([0-9]+)\\s*@\\s*([0-9]+)\\s*@(\\s*(" +
        REGEX_LETTER + ")\\s*@){0,1}";

    /**
     * Application root directory that templates, layouts and output JSPs are resolved against; it
     * is shared by all callers, and getTemplate will not read files while it is still empty.
     */
    public static String appRoot="";

    public LayoutCompiler() {
    }


    /**
     * Sets appRoot from the request through FF.GetAppRootRealPath; compile(req, res) calls this on
     * every request.
     */
    public static void init(HttpServletRequest req)
    {
        appRoot = FF.GetAppRootRealPath(req);
    }

    /**
     * Sets appRoot directly, for callers that compile without a servlet request.
     */
    public static void init(String approot)
     {
         appRoot = approot;
     }

    /**
     * Compiles the .htm layout named by the request parameter "file" into a JSP
     * and redirects to it.
     *
     * @param req
     * @param res
     */
    public static void compile(HttpServletRequest req, HttpServletResponse res) {
        // Calling init first makes appRoot match the current request before isInsideAppRoot and
        // getTemplate use it.
        init(req);
        Connection con = null;
        DBF dbf = DBF.getInstance();
        try {
            con = dbf.getConnection();
            String fileName = FF.GetStringFromRequest(req, "file", "");
            // The page title is the name stored for this jspname in oa_document_template. When
            // that query gives an empty string, the file name itself becomes the title, and
            // compileHead puts it into the header template.
            String title=FF.GetStringFromSQL(con,
                    "select  name from oa_document_template  where  jspname='"+fileName.replace("'", "''")+"'");
            if(title.equals(""))  title=fileName;
            User user = dalnerio.User.getUserFromRequest(req);
            // An empty 'file' parameter ends the request without writing a response. This check
            // comes after the title query, so that query still runs once with an empty name.
            if(fileName.equals("")) return;
            String htmFile = appRoot + "/" + fileName+".htm";
            // The layout path is built from a request parameter, so it is resolved and checked
            // against appRoot before reading. A path that leaves the root returns without a
            // response.
            if(!isInsideAppRoot(htmFile)) return;
            String source = FF.ReadFile(htmFile);
            // An empty or missing layout produces a plain text message in the response instead of
            // a JSP. If writing that message fails, the method still returns quietly.
            if(source==null||source.equals(""))
            {
                try{
                    res.getWriter().write("指定的文件"+fileName+".htm 不存在");
                return;
                }catch(Exception e)
                {
                    return;
                }
            }
           // The header and footer templates are included here because the three-argument overload
           // passes true.
           source=compile(source,user.getUnit(),title);
           // The output name comes from Admin_System_template_detail.autoCreateJspName applied to
           // the layout name. The redirect uses the same relative name, so the JSP is written
           // under the application root and requested from there.
           String jspFile = Admin_System_template_detail.autoCreateJspName(0, fileName) +
               ".jsp";
           String toFile=appRoot+File.separator+jspFile;
           // The output path gets the same containment check as the input before anything is
           // written.
           if(!isInsideAppRoot(toFile)) return;
           FF.SaveToFile(toFile,source);
           try
           {
           res.sendRedirect(jspFile);
           }
           catch (Exception er)
           {
               // A failed redirect is only printed; the JSP has already been saved at this point.
               er.printStackTrace();
           }
       } catch (Exception ex) {
           // Any other failure, including an IOException from the path checks, is printed and the
           // method returns normally without a response body.
           ex.printStackTrace();
       } finally {
           // The connection is released on every path, including the early returns inside the try.
           dbf.ReleaseConnection(con);
       }
   }

    /**
     * Shortcut that always wraps the page with the header and footer templates.
     */
    public static String compile(String source, int unit,String title) {
        return compile(source,unit,title,true);
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the prefix
     * test. The separator is appended to the root so that a sibling directory does not pass: with
     * root '/web', '/web2/a.htm' does not start with '/web/'. The root directory itself also
     * fails, because it lacks the trailing separator.
     */
    private static boolean isInsideAppRoot(String path) throws IOException {
        String base = new File(appRoot + "/").getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
    /**
     * Includes come first so that markers inside included templates are expanded by every later
     * pass, and the header is prepended early for the same reason. The footer is appended near the
     * end, so only the visitCount and double passes see markers inside the footer template.
     * Passing false gives a fragment with neither header nor footer.
     */
    public static String compile(String source, int unit,String title,boolean includeHeadFoot) {
        source=compileInclude(source,unit);
        if(includeHeadFoot==true) source = compileHead(source, unit,title);
        source = compileNews(source, unit);
        source = compileNewsChart(source, unit);
        source = compileSubjectNewsList(source, unit);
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
        if(includeHeadFoot==true)  source = compileFooter(source, unit);
        source = compileVisitCount(source, unit);
        source=compileDouble(source,unit);
        return source;
    }

    /**
     * 源代码公共部分是可以包含的, 例如 菜单条，版面切换，数字读报等
     * 该方法用于处理这些包含的内容
     * @param source String
     * @param unit int
     * @return String
     */
    public static String compileInclude(String source, int unit) {
        // Replaces each include marker with the content of the oa_document_template row named by
        // its argument. The scan restarts from the start each time, so includes nested inside
        // included content are expanded too. The map counts how often the exact same marker text
        // has been seen: the first sighting stores 0 and each repeat adds one. On the twelfth
        // identical match the count reaches 11 and exceeds 10, so the pass logs it and stops with
        // that marker left in place.
        HashMap map = new HashMap();
        String regex = "@\\s*包含\\s*@\\s*(.+)\\s*@";
        String t;
        RE re = new RE(regex);
        while (re.match(source)) {
            String matchedStr = source.substring(re.getParenStart(0),
                                                 re.getParenEnd(0));
            if (map.containsKey(matchedStr)) {

                int n = ( (Integer) map.get(matchedStr)).intValue();
                n = n + 1;
                map.put(matchedStr, new Integer(n));
            } else {
                map.put(matchedStr, new Integer(0));
            }
            if ( ( (Integer) map.get(matchedStr)).intValue() > 10) {
                FF.log(matchedStr + "可能被循环包含了");
                break;
            }
            String templateIdOrJSPName = source.substring(re.getParenStart(1),
                re.getParenEnd(1));
            t = getDocumentTemplateContent(templateIdOrJSPName);
            source = source.substring(0, re.getParenStart(0)) + t +
                  source.substring(re.getParenEnd(0));

      }
      return source;

    }

    /**
     * Chooses the query by testing whether the argument reads back unchanged after parsing as an
     * integer. '12' does, so rows match by id 12 or by jspname '12'. '012' becomes '12' and does
     * not, so only the jspname column is compared. In the name-only query, single quotes are
     * doubled before being placed in the SQL literal.
     */
    public static String getDocumentTemplateContent(String templateIdOrJSPName) {
        String sql = "";
        if (String.valueOf(FF.String2Int(templateIdOrJSPName)).equals(
            templateIdOrJSPName))
            sql = "select  content  from oa_document_template   where id=" +
                  templateIdOrJSPName + " or  jspname='" + templateIdOrJSPName +
                  "'";
        else
            sql = "select  content  from oa_document_template   where  jspname='" +
                  templateIdOrJSPName.replace("'", "''") + "'";
        String s = FF.GetStringFromSQL(sql);
        return s;
    }


    /**
     * Resolves a subject argument to an id from news_subject, using the same integer round-trip
     * test as getDocumentTemplateContent. The word 'url', in any letter case, is returned as is
     * without a query, so templates receive the literal 'url' in place of an id.
     */
    public static String getSubjectId(String subjectidOrName, int unit) {
        if (subjectidOrName.equalsIgnoreCase("url"))
            return "url";

        String sql = "";
        if (String.valueOf(FF.String2Int(subjectidOrName)).equals(subjectidOrName))
            sql = "select  id  from news_subject   where     (    id=" +
                  subjectidOrName + " or  name='" +
                  subjectidOrName + "')" ;
        else
            sql = "select  id  from news_subject   where     name='" +
                  subjectidOrName + "'";
        String s = FF.GetStringFromSQL(sql);
        return s;
    }

    public static String compileHead(String source, int unit,String title) {
        String jspHeader = getTemplate("header");
        jspHeader=replaceAll(jspHeader,"@title@",title);

        return jspHeader + source;
    }

    public static String REGEX_TODAY_UPDATED = "@\\s*今日更新\\s*@\\s*([0-9]+)\\s*@";

    public static String compileTodayUpdatedNews(String source, int unit) {
        String t;
        String subjectSource = getTemplate("todayUpdatedNews");
        RE re = new RE(REGEX_TODAY_UPDATED);
        while (re.match(source)) {
            String height = source.substring(re.getParenStart(1),
                                             re.getParenEnd(1));

            t = subjectSource;
            t = replaceAll(t, "@高度@", height);
            source = source.substring(0, re.getParenStart(0)) + t +
                     source.substring(re.getParenEnd(0));
        }
        return source;

    }



    /**
     * Appends the footer template to the end of the source.
     */
    public static String compileFooter(String source, int unit) {
        String jspFooter = getTemplate("footer");
        return source + jspFooter;
    }

    public static String compileLogin(String source, int unit) {
        String style;
        String t;
        /** single line */
        RE re = new RE(REGEX_LOGIN_SINGLELINE);
        while (re.match(source)) {
            if (re.getParenCount() == 3) { //指定样式
                style = source.substring(re.getParenStart(2),
                                         re.getParenEnd(2));
            } else {

                style = "";

            }
            t = getTemplate("loginSingle" + style);
            source = source.substring(0, re.getParenStart(0)) + t +
                     source.substring(re.getParenEnd(0));
        }

        /** multi line**/
        t = getTemplate("loginMultiline");
        source = replaceAll(source, "@用户登录@多行@", t);
        return source;
    }

//visitCount
    public static String compileVisitCount(String source, int unit) {
        // Like the other single-marker passes, this reads its template file on every call, even
        // when the marker is absent, and puts the same text at every occurrence.
        String t;
                t = getTemplate("visitCount");
                source = replaceAll(source, "@访问量@", t);

        return source;
    }
//double
    public static String compileDouble(String source, int unit) {
           // Replaces every '@对联@' with the 'double' template. This is the last pass, so it also
           // sees markers inside the footer.
           String t;
                  t = getTemplate("double");
                  source = replaceAll(source, "@对联@", t);

           return source;
       }

    public static String compileImgClickView(String source, int unit) {
        String t;
        t = getTemplate("imageView");
        source = replaceAll(source, "@点击图片查看@", t);
        return source;
    }


    public static String compileSubjectCustomContent(String source, int unit) {
        String t;
        t = getTemplate("subjectCustomContent");
        source = replaceAll(source, "@栏目定制版面@", t);
        return source;
    }

    /**
     * The single-line and multi-line news search markers are separate markers, mapped to the
     * newsSearchSingle and newsSearchMultiline templates.
     */
    public static String compileNewsSearch(String source, int unit) {
        String t;
        t = getTemplate("newsSearchSingle");
        source = replaceAll(source, "@新闻搜索@单行@", t);
        return source;
    }


    public static String compileNewsSearch2(String source, int unit) {
        String t;
        t = getTemplate("newsSearchMultiline");
        source = replaceAll(source, "@新闻搜索@多行@", t);
        return source;
    }

    public static String compileNews(String source, int unit) {
        String t = "评论";
        RE re = new RE("@\\s*新闻评论重命名\\s*@(.*)@");
        while (re.match(source)) {
            t = source.substring(re.getParenStart(1), re.getParenEnd(1));
            source = source.substring(0, re.getParenStart(0)) +
                     source.substring(re.getParenEnd(0));

        }
        String news = getTemplate("newsContent");

        news = replaceAll(news, "@评论重命名@", t);

        /** news content  */
        re = new RE(REGEX_NEWS_CONTENT);
        while (re.match(source)) {
            String subjectidOrName = "";
            if (re.getParenCount() == 3) { //指定新闻id或查询数
                subjectidOrName = source.substring(re.getParenStart(2),
                                                   re.getParenEnd(2));
            } else {

                subjectidOrName = "";

            }

            t = news;
            t = replaceAll(t, "@指定新闻", subjectidOrName);
               //生成随机数
            String guid = DataStoreFactory.newGUID();
            guid = replaceAll(guid, "-", "");
            t = replaceAll(t, "标识", guid);
            source = source.substring(0, re.getParenStart(0)) + t +
                     source.substring(re.getParenEnd(0));
        }
        t = getTemplate("newsOtherInfo");
        source = replaceAll(source, "@新闻属性@", t);
        t = getTemplate("newsTitle");
        source = replaceAll(source, "@新闻标题@", t);
        t = getTemplate("newsComment");
        source = replaceAll(source, "@新闻评论@", t);
        t = getTemplate("newsToolbar");
        source = replaceAll(source, "@新闻维护工具栏@", t);

        return source;

    }

    public static String compileNewsChart(String source, int unit) {
           String t;
           /** chart  */
           RE re = new RE(REGEX_NEWS_CHARTCONTENT);
           String news=getTemplate("newsChart");
           while (re.match(source)) {
               String subjectidOrName = "";
               int width = 500;
               int height = 400;
               if (re.getParenCount() == 5) { //指定新闻id或查询数
                   subjectidOrName = source.substring(re.getParenStart(4),
                                                      re.getParenEnd(4));
               } else {

                   subjectidOrName = "";

               }
               width = FF.String2Int(source.substring(re.getParenStart(1),
                   re.getParenEnd(1)));
               height = FF.String2Int(source.substring(re.getParenStart(2),
                   re.getParenEnd(2)));

               t = news;
               t = replaceAll(t, "@指定新闻", subjectidOrName);
               t = replaceAll(t, "@宽度", String.valueOf(width));
               t = replaceAll(t, "@高度", String.valueOf(height));
                  //生成随机数
               String guid = DataStoreFactory.newGUID();
               guid = replaceAll(guid, "-", "");
               t = replaceAll(t, "标识", guid);

               source = source.substring(0, re.getParenStart(0)) + t +
                        source.substring(re.getParenEnd(0));
           }

           return source;

       }



    public static String compileSubjectNewsList(String source, int unit) {
        String t;
        String subjectNewsList = getTemplate("subjectNewsList");
        RE re = new RE(REGEX_SUBJECT);
        while (re.match(source)) {
            String subjectidOrName = "";
            String subjectid="";
            String groupCode = "";
            String style = "";
            // A paren count of 3 is taken to mean the marker has no style segment; any other count
            // reads the style from group 4.
            if (re.getParenCount() == 3) {
                subjectidOrName = source.substring(re.getParenStart(1),
                                                   re.getParenEnd(1));
                subjectid=getSubjectId(subjectidOrName,unit);
                groupCode = source.substring(re.getParenStart(2),
                                             re.getParenEnd(2));
                style = "default";
            } else {
                subjectidOrName = source.substring(re.getParenStart(1),
                                                   re.getParenEnd(1));
                subjectid=getSubjectId(subjectidOrName,unit);
                groupCode = source.substring(re.getParenStart(2) ,re.getParenEnd(2) );
                style = source.substring(re.getParenStart(4),
                                         re.getParenEnd(4));
            }
            String guid = DataStoreFactory.newGUID();
            guid = replaceAll(guid, "-", "");
            t = subjectNewsList;
            t = replaceAll(t, "栏目ID", subjectid);
            t = replaceAll(t, "单位代码", groupCode);
            t = replaceAll(t, "栏目样式", style);
            t = replaceAll(t, "标识", guid);

            source = source.substring(0, re.getParenStart(0)) + t +
                     source.substring(re.getParenEnd(0));
        }

        return source;
    }

    /**
     * Same argument handling as compileSubjectNewsList, but with the subjectNavigate template and
     * no GUID, so repeated navigation markers for one subject expand to identical text.
     */
    public static String compileSubjectNavigate(String source, int unit) {
        String t;
        String subjectNavigate = getTemplate("subjectNavigate");
        RE re = new RE(REGEX_SUBJECT_NAVIGATE);
        while (re.match(source)) {
            String subjectidOrName = "";
            String subjectid="";
            String groupCode = "";
            String style = "";
            if (re.getParenCount() == 3) {
                subjectidOrName = source.substring(re.getParenStart(1),
                                                   re.getParenEnd(1));
                subjectid=getSubjectId(subjectidOrName,unit);
                groupCode = source.substring(re.getParenStart(2),
                                             re.getParenEnd(2));
                style = "default";
            } else {
                subjectidOrName = source.substring(re.getParenStart(1),
                                                   re.getParenEnd(1));
                subjectid=getSubjectId(subjectidOrName,unit);
                groupCode = source.substring(re.getParenStart(2) ,re.getParenEnd(2) );
                style = source.substring(re.getParenStart(4),
                                         re.getParenEnd(4));
            }

            t = subjectNavigate;
            t = replaceAll(t, "栏目ID", subjectid);
            t = replaceAll(t, "单位代码", groupCode);
            t = replaceAll(t, "栏目样式", style);


            source = source.substring(0, re.getParenStart(0)) + t +
                     source.substring(re.getParenEnd(0));
        }

        return source;
    }
    //弹出窗口显示的栏目
    public static String compilePopup(String source, int unit) {
        // Popup markers take an optional subject. Without one, '栏目ID' in the popup template
        // becomes an empty string.
        String t;
        String subjectNavigate = getTemplate("popup");
        RE re = new RE(REGEX_POPUP);
        while (re.match(source)) {
            String subjectidOrName = "";
            String subjectid="";

            if (re.getParenCount() == 3) {
                subjectidOrName = source.substring(re.getParenStart(2),
                                                   re.getParenEnd(2));
                subjectid=getSubjectId(subjectidOrName,unit);
            }else subjectid="";

            t = subjectNavigate;
            t = replaceAll(t, "栏目ID", subjectid);


            source = source.substring(0, re.getParenStart(0)) + t +
                     source.substring(re.getParenEnd(0));
        }

        return source;
    }
//move show
    public static String compileMoveShow(String source, int unit) {
        // Follows the same steps as compilePopup, using the moveShow template.
        String t;
        String moveshow = getTemplate("moveShow");
        RE re = new RE(REGEX_MOVE_SHOW);
        while (re.match(source)) {
            String subjectidOrName = "";
            String subjectid="";

            if (re.getParenCount() == 3) {
                subjectidOrName = source.substring(re.getParenStart(2),
                                                   re.getParenEnd(2));
                subjectid=getSubjectId(subjectidOrName,unit);
            }else subjectid="";

            t = moveshow;
            t = replaceAll(t, "栏目ID", subjectid);
            source = source.substring(0, re.getParenStart(0)) + t +
                     source.substring(re.getParenEnd(0));
        }

        return source;
    }



    /**
     * Replaces the in-subject search marker with the subjectInnerSearch template; unlike the other
     * subject markers, it takes no argument.
     */
    public static String compileSubjectSearch(String source, int unit) {
        String subjectSearch = getTemplate("subjectInnerSearch");

        source = replaceAll(source, "@栏目内新闻搜索@", subjectSearch);

        return source;
    }

    /**
     * Name, search panel, path and subtree markers each take one subject argument, resolve it with
     * getSubjectId, and fill '栏目ID' in their own template.
     */
    public static String compileSubjectName(String source, int unit) {
        String t;
        String subjectName = getTemplate("subjectName");
        RE re = new RE(REGEX_SUBJECT_NAME);

        while (re.match(source)) {
            String subjectidOrName = source.substring(re.getParenStart(1),
                re.getParenEnd(1));
            String subjectid = getSubjectId(subjectidOrName, unit);
            t = subjectName;
            t = replaceAll(t, "栏目ID", subjectid);
            source = source.substring(0, re.getParenStart(0)) + t +
                  source.substring(re.getParenEnd(0));
        }
        return source;
    }

    public static String compileSubjectSearchPanel(String source, int unit) {
        String t;
        String subjectName = getTemplate("subjectSearchPanel");
        RE re = new RE(REGEX_SUBJECT_SEARCHPANEL);

        while (re.match(source)) {
            String subjectidOrName = source.substring(re.getParenStart(1),
                re.getParenEnd(1));
            String subjectid = getSubjectId(subjectidOrName, unit);
            t = subjectName;
            t = replaceAll(t, "栏目ID", subjectid);
            source = source.substring(0, re.getParenStart(0)) + t +
                  source.substring(re.getParenEnd(0));
        }
        return source;
    }

    public static String compileSubjectPath(String source, int unit) {
        String t;
        String subjectPath = getTemplate("subjectPath");
        RE re = new RE(REGEX_SUBJECT_PATH);

        while (re.match(source)) {
            String subjectidOrName = source.substring(re.getParenStart(1),
                re.getParenEnd(1));
            String subjectid = getSubjectId(subjectidOrName, unit);
            t = subjectPath;
            t = replaceAll(t, "栏目ID", subjectid);
            source = source.substring(0, re.getParenStart(0)) + t +
                  source.substring(re.getParenEnd(0));
        }
        return source;
    }

    /**
     * Fills '栏目ID' of the subjectSubTree template with the resolved id.
     */
    public static String compileSubjectSubTree(String source, int unit) {
        String t;
        String subjectSubTree = getTemplate("subjectSubTree");
        RE re = new RE(REGEX_SUBJECT_SUBTREE);

        while (re.match(source)) {
            String subjectidOrName = source.substring(re.getParenStart(1),
                re.getParenEnd(1));
            String subjectid = getSubjectId(subjectidOrName, unit);
            t = subjectSubTree;
            t = replaceAll(t, "栏目ID", subjectid);
            source = source.substring(0, re.getParenStart(0)) + t +
                  source.substring(re.getParenEnd(0));
        }
        return source;
    }

    public static String REGEX_PHB_SUBJECT_READCOUNT = "@\\s*栏目点击率排行榜\\s*@\\s*([0-9]+)\\s*@\\s*([0-9]+)\\s*@";

    public static String compilePHBSubjectReadCount(String source, int unit) {
        String t;
        String subjectSource = getTemplate("phb_SubjectReadCount");
        RE re = new RE(REGEX_PHB_SUBJECT_READCOUNT);
        while (re.match(source)) {
//排行榜涉及的栏目个数
            String count = source.substring(re.getParenStart(1),
                                            re.getParenEnd(1));
//超时时间
            String timeOut = source.substring(re.getParenStart(2),
                                              re.getParenEnd(2));
            t = subjectSource;
            t = replaceAll(t, "栏目个数", count);
//替换超时为分钟
            t = replaceAll(t, "超时", String.valueOf(FF.String2Int(timeOut) * 60));
            source = source.substring(0, re.getParenStart(0)) + t +
                     source.substring(re.getParenEnd(0));
        }

        return source;
    }



    ///////////////////////////////////////////////////////////////////////////////////////

    static String replaceAll(String source, String what, String to) {
        // Replaces every match of a regular expression rather than a literal string, so 'what'
        // must avoid regex metacharacters unless they are meant. Each round rescans from the
        // start, so the loop ends only if the replacement text never itself matches 'what'.
        RE re = new RE(what);
        while (re.match(source)) {
            source = source.substring(0, re.getParenStart(0)) + to +
                     source.substring(re.getParenEnd(0));
        }
        return source;
    }

    static String getTemplate(String what) {

        // Returns a fixed message instead of reading when appRoot has not been set, so an
        // uninitialised call puts that message into the page rather than failing.
        if(appRoot.equals("")) return "请用LayoutCompile.init初始化 appRoot参数";
        // The bytes are decoded with the platform default charset, because no charset is given to
        // the String constructor.
        return new String(FF.readBytesFromFile(appRoot + "/compile/" + what + ".txt"));

    }





    /**
     * Prints the group positions of the single-line login pattern for a marker without, and then
     * with, a style argument.
     */
    public static void main(String[] args) {
        test(REGEX_LOGIN_SINGLELINE, "@用户登录@单行@");
        test(REGEX_LOGIN_SINGLELINE, "@用户登录@单行@HZCS@");
    }

    /**
     * Matches s against regex once, then logs the start, end and text of each group index below
     * getParenCount.
     */
    public static void test(String regex, String s) {
        FF.log("测试：" + regex + "            " + s);
        RE re = new RE(regex);
        re.match(s);
        for (int i = 0; i < re.getParenCount(); i++) {
            FF.log(i + ":" + re.getParenStart(i) + "   " + re.getParenEnd(i) +
                   "  " + s.substring(re.getParenStart(i), re.getParenEnd(i)));

        }

    }


}
