/*
 * Builds HTML and JavaScript fragments for a portal's news and navigation pages: a tree-menu
 * script, a top menu bar with drop-downs, mobile icon grids and tab bars, a "today and hot" news
 * box, and paginated subject news lists. Rows come from DataStore_2 queries and are turned into
 * markup by string concatenation or by FreeMarker templates. The costly fragments sit in the
 * shared OSCache administrator newsCache. Each public wrapper registers its key in
 * newsCacheKeyList and tries the cache first. On NeedsRefreshException it calls a private
 * $-prefixed or full builder, stores the result, or falls back to the stale copy and calls
 * cancelUpdate. The subject list path resolves a style row, composes a WHERE clause and expands
 * the subject subtree before rendering.
 */
package dalnerio.news.mobile;

import IM.server.Server;

import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;
import jun.db.util.Escape;
import jun.db.util.TimeMark;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.io.XmlWriter;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;
import org.w3c.tidy.Tidy;

import dalnerio.CommonScriptEngine;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.WiseFilter;
import dalnerio.flow.applet.DateTool;
import dalnerio.mail.jstl.SystemFavoriteMetro;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.news.jstl.NewsView;
import dalnerio.news.jstl.StringTemplateLoader;
import dalnerio.news.jstl.SubjectInfoCache;
import dalnerio.news.jstl.SubjectStyleList;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class NewsUtil {
	/**
	 * Single cache instance shared by every static method here and by every request. It is created
	 * once in the static initializer, so all keys below live in one namespace.
	 */
	public static GeneralCacheAdministrator newsCache = null;

	/**
	 * Default sort used when a subject style row leaves orderbywhat empty: pinned items first,
	 * then newest pin, featured items, last change and read count.
	 */
	public static String ORDERBY1 = "totop desc , totopdate desc ,issoul desc, lastmodifydate  desc , readcount desc";
	public static String ORDERBY2 = "readcount desc , totop desc , totopdate desc ,issoul desc, lastmodifydate  desc";
	public static String ORDERBY3 = "critiquecount desc ,readcount desc , totop desc , totopdate desc ,issoul desc, lastmodifydate  desc";
	public static String ORDERBY4 = "displayorder asc";

	static {
		 newsCache = new GeneralCacheAdministrator();
	}
	
	/**
	 * Resolves a subject id from a literal or from the request. The case-insensitive value "url"
	 * passes the request and the name "subjectid" with default -1 to FF.GetIntFromRequest. A -1
	 * result retries with the name "id". Any other text goes to FF.String2Int. A null subjectID
	 * throws NullPointerException at equalsIgnoreCase. Callers treat a result of 0 as "no subject"
	 * and return empty output.
	 */
	static public int parseSubjectId(HttpServletRequest req , String subjectID) {
		int sid = 0 ;
		if ( subjectID.equalsIgnoreCase("url")) {
			sid = FF.GetIntFromRequest(req,"subjectid",-1);
			if ( sid==-1) {
				sid = FF.GetIntFromRequest(req,"id",-1);
			}
		}else {
			sid = FF.String2Int(subjectID);
		}
		return sid ; 
	}
	
	/**
	 * Drops both menu cache families for units 1 through 9. A unit numbered 10 or higher keeps its
	 * cached menus until clearNewsHTMLCache runs or its key is removed some other way.
	 */
	static public void  clearMenuBarCache() {
	    for (int i = 1 ; i < 10 ; i ++ ) {
	    	String key = "oldMenuBarHTML_"+i;
	    	newsCache.removeEntry( key );
	    	key = "oldTreeMenuBarHTML_"+i;
	    	newsCache.removeEntry( key );
	    }
	}
	
	/**
	 * Registry of every cache key the wrappers in this class have used. addNewsCacheKey checks
	 * contains first, so each key appears once. The list is scanned linearly and is emptied only
	 * by clearNewsHTMLCache.
	 */
	private static ArrayList  newsCacheKeyList = new ArrayList();
	static public void  addNewsCacheKey(String key) {
		if ( newsCacheKeyList.contains(key) ) return ; 
		newsCacheKeyList.add(key);
	}
	
	/**
	 * Returns the cached tree-menu script for a unit. The key includes only UNIT, so the first
	 * BMID and request rendered for a unit supply the script for every later caller of that unit.
	 */
	static public String BuildTreeMenuBarHTML(HttpServletRequest request, Connection con, int BMID, int UNIT) {
	    String ret = "";
	    try {
	      String key = "oldTreeMenuBarHTML_" + UNIT;
	      addNewsCacheKey(key);
	      // In OSCache a refresh period of -1 means no age-based expiry. An entry stays until it
	      // is removed, either through clearMenuBarCache or clearNewsHTMLCache.
	      int refreshPeriod = -1;
	      try {
	          // 从缓存中获取数据
	          ret = (String) newsCache.getFromCache(key, refreshPeriod);
	      } catch (NeedsRefreshException nre) {
	        try {
	          // Content is not available or stale
	          ret =  $BuildTreeMenuBarHTML(request, con, BMID, UNIT);
	          // 缓存当前的 treemenu
	          newsCache.putInCache(key, ret);
	        } catch (Exception ex) {
	          // We have the current content if we want fail-over.
	          ret = (String) nre.getCacheContent();
	          // It is essential that cancelUpdate is called if the
	          // updated content could not be created and the old content
	          // although available is not going to be used.
	          newsCache.cancelUpdate(key);
	        }
	      }
	    }catch (Exception e) {
	    	// Any other failure returns the exception message as the page fragment. That message
	    	// may be null.
	    	ret = e.getMessage();
	    }
	    return ret;
	}
	/**
	 * Same cache-then-build flow as the tree menu, but under the "oldMenuBarHTML_" key family. The
	 * key again varies only by UNIT, not by BMID.
	 */
	static public String BuildMenuBarHTML(HttpServletRequest request, Connection con, int BMID, int UNIT) {
	    String ret = "";
	    try {
	      String key = "oldMenuBarHTML_" + UNIT;
	      addNewsCacheKey(key);
	      int refreshPeriod = -1;
	      try {
	          // 从缓存中获取数据
	          ret = (String) newsCache.getFromCache(key, refreshPeriod);
	      } catch (NeedsRefreshException nre) {
	        try {
	          // Content is not available or stale
	          ret =  $BuildMenuBarHTML(request, con, BMID, UNIT);
	          // 缓存当前的菜单栏
	          newsCache.putInCache(key, ret);
	        } catch (Exception ex) {
	          // We have the current content if we want fail-over.
	          ret = (String) nre.getCacheContent();
	          // It is essential that cancelUpdate is called if the
	          // updated content could not be created and the old content
	          // although available is not going to be used.
	          newsCache.cancelUpdate(key);
	        }
	      }
	    }catch (Exception e) {
	    	ret = e.getMessage();
	    }
	    return ret;
	}
	/**
	 * Preloads every oa_favorite_sys row once and maps its id, as a string, to its row index. This
	 * lets BuildTreeHTML resolve each leaf's url and target without one query per leaf. If no
	 * class with the fixed root name exists for the unit, rootId is 0 and the empty string is
	 * returned, and the caller then caches that empty result.
	 */
	static private String $BuildTreeMenuBarHTML(HttpServletRequest request, Connection con, int BMID, int UNIT) {
		Hashtable favoriteCache = new Hashtable();
		DataStore_2 dsLeaf = DataStoreFactory.newDataStore(con, "select  id , url , target from oa_favorite_sys");
		dsLeaf.retrieve();
		for (int i = 0; i < dsLeaf.getRowCount(); i++) {
			favoriteCache.put( dsLeaf.getString(i,"id") , new Integer(i));
		}
		int rootId = FF.GetIntFromSQL(con, "select id from oa_favorite_sys_class where unit="+UNIT+" and name='首页菜单'");
		if ( rootId ==0) return "";
	    StringBuffer html = new StringBuffer(1024);
		// Declares the root Menubar variable. Every child is later attached to a variable named
		// home_menu_<parent id>, so the variable names form the tree.
		html.append("var home_menu_"+rootId+"  = new Menubar('treemenu');\n");
		BuildTreeHTML(request, html , rootId , con , UNIT , dsLeaf , favoriteCache );
		return html.toString();
	}
	
	
	/**
	 * Emits the menu tree depth-first. For class pid, one UNION ALL query lists child classes as
	 * 'node' rows and favorites as 'leaf' rows, both only with no>0 and together ordered by no. A
	 * node declares a Menu, adds it to its parent and recurses. A leaf adds a MenuItem. Recursion
	 * stops at classes that have no child classes.
	 */
	static public void BuildTreeHTML(HttpServletRequest request, StringBuffer html,int pid , Connection con , int unit  , DataStore_2 dsLeaf , Hashtable favoriteCache ) {
		String sql = "select  id , name , no  ,    'node' as type_   from oa_favorite_sys_class   where  unit="+unit+" and no>0 and  pid="+pid
		+"  union  all select id , name , no ,  'leaf' as type_    from oa_favorite_sys   where no>0 and  class_id="+pid+"  order by no" ;
	    DataStore_2 ds = DataStoreFactory.newDataStore(con, sql );
	    ds.retrieve();
	    for (int i = 0; i < ds.getRowCount(); i++) {
	    	String type = ds.getString( i , "type_");
	    	if ( type.equals ("node")) {
	    		int id = ds.getInt(i,"id");
	    		String name = ds.getString(i,"name");
	    		// Single quotes are stripped because names and urls are written inside
	    		// single-quoted JavaScript string literals.
	    		name = FF.replaceAll(name, "'", "");
	    		html.append(" var  home_menu_"+id+" = new Menu('"+name+"'); \n");
	    		html.append("\thome_menu_"+pid+".add(home_menu_"+id+"); \n");
	    		BuildTreeHTML(request, html  , id , con , unit , dsLeaf , favoriteCache);
	    	}else {
	    		int id = ds.getInt(i,"id");
	    		String name = ds.getString(i,"name");
	    		// Looks up the leaf's preloaded row. An id missing from favoriteCache makes get
	    		// return null, so intValue throws and the whole build falls to the caller's
	    		// stale-content fallback.
	    		int fr = ((Integer)favoriteCache.get( String.valueOf(id))).intValue();
	    		if ( fr < 0 ) FF.log(" id="+id+"无法找到对应的行");
	    		String url = dsLeaf.getString(fr,"url");
	    		// Backslashes in stored paths become forward slashes before the URL is passed to
	    		// FF.URLEncoder with UTF-8.
	    		url = url.replaceAll("\\\\", "/");
	    		url = FF.URLEncoder(url, "UTF-8");
	    		name = FF.replaceAll(name, "'", "");
	    		url = FF.replaceAll(url, "'", "");
	    		html.append("\thome_menu_"+pid+".add( new MenuItem('"+name+"','"+url+"' ));  \n");
	    	}
	    }
	}

	/**
	 * Renders the horizontal menu for one unit and bmid from oa_menubar rows in displayorder,
	 * left-joined to news_subject for the label and target. Negative subjectid values are built-in
	 * entries, each with a fixed label and page. Positive ids link to subject.jsp. For example,
	 * subjectid -1 with UNIT 3, BMID 2 and context "/app" yields "/app/index.jsp?unit=3&bmid=2".
	 */
	static private String $BuildMenuBarHTML(HttpServletRequest request, Connection con, int BMID, int UNIT) {
	    DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  a.*  , b.name , b.target   from oa_menubar  a  left join news_subject b  on ( a.subjectid=b.id)  where a.unit=" + UNIT + " and a.bmid=" + BMID
	        + "     order by  displayorder asc");
	    ds.retrieve();
	    String subpath = request.getContextPath();
	    // Normalizes a "/" context path to empty so that the later subpath + "/" + url does not
	    // produce a double slash.
	    if ( subpath.equals("/")) subpath = "";
	    
	    StringBuffer html = new StringBuffer(1024);
	    
	    html.append("<ul id=homePageMenuBar> ");
	    
	    String rootPath = FF.GetAppRootRealPath(request);
	    int N = ds.getRowCount();
	    
	    for (int i = 0; i < N; i++) {
	      int id = ds.getInt(i, "id");
	      int subjectid = ds.getInt(i, "subjectid");
	      String name = "";
	      if ( subjectid < 0 ) {
	    	  if ( subjectid==-1) name = "首页";
	    	  if ( subjectid==-2) name = "搜索";
	    	  if ( subjectid==-3) name = "论坛";
	    	  if ( subjectid==-4) name = "登录";
	    	  if ( subjectid==-5) name = "切换";
	    	  if ( subjectid==-6) name = "学习考试";
	    	  if ( subjectid==-7) name = "财税英语";
	      }else {
	    	  name = ds.getString(i, "name");
	      }
	      // -8 has a page here but no label branch above, so its name stays empty. A subjectid of
	      // 0 matches no branch, and its url becomes just the context path plus "/".
	      String url = "";
	      if ( subjectid==-1) url = "index.jsp?unit="+UNIT+"&bmid="+BMID ;
	      if ( subjectid==-2) url = "news_search.jsp" ;
	      if ( subjectid==-3) url = "forumhome.jsp" ;
	      if ( subjectid==-4) url = "login.jsp" ;
	      if ( subjectid==-5) url = "switchHomePage();" ;
	      if ( subjectid==-6) url = "index_study.jsp" ;
	      if ( subjectid==-7) url = "index_csyy.jsp" ;
	      if ( subjectid==-8) url = "index_system.jsp" ;
	      
	      if ( subjectid>0 ) url = "subject.jsp?subjectid="+subjectid;
	      url = subpath +"/"+url;
	      String urlTarget = ds.getString(i, "target");
			// An empty target from the join, for example when no subject matched, opens the link
			// in a new window.
			if (urlTarget.equals("")) urlTarget = "_blank" ; 
	      
	      html.append(buildMenuItemHTML(con , subjectid , name , url , urlTarget));
	    }
	    html.append("</ul>");

	    ds = null;

	    return html.toString();
	}
	
	/**
	 * Emits one <li> for a top-level entry, plus a drop-down of that subject's children with
	 * showorder>=0. The side image is upload/subject/subject_<id>.jpg under AppRoot when that file
	 * exists, else a blank gif. With six or more children the drop-down switches to two links per
	 * line and a 330px width.
	 */
	static private String buildMenuItemHTML(Connection con , int subjectid ,String name , String url ,String urlTarget) {
		String subjectImg = "upload/subject/subject_"+subjectid+".jpg" ;
		String path = System_BaseInfo.AppRoot + "/";
		if ( !FF.fileExists(path + subjectImg ) ) subjectImg = "image/blank.gif";
		
		String sp = "";
		StringBuffer sb =new StringBuffer(1024);
		sb.append("<li>"+sp+"<a  class=external-  target='"+urlTarget +"' href=\""+url + "\"><span style='font-family:微软雅黑;'>" + name + "</span></a> ");

		DataStore_2 ds = DataStoreFactory.newDataStore(con , "select * from news_subject where pid="+ subjectid+" and showorder>=0 order by showorder asc ");
		ds.retrieve();
		int step = 1 ; 
		int menuWidth = 150;
		int menuItemWidth = 150 ; 
		if ( ds.getRowCount() >=6 ) {
			// An odd child count gets one extra row inserted, so the pairs come out even. For
			// example, 7 children become 8 rows, rendered as 4 lines. The last line shows one
			// link, because the inserted row's id reads as 0 and the second link is then omitted.
			if ( ds.getRowCount() %2 == 1) {
				ds.insertRow(999);
			}
			step = 2 ; 
			menuWidth = 330;
			menuItemWidth = 330;
		}
		String border1 = "border:1px solid gray; border-right:0";
		if ( ds.getRowCount() > 0 ) {
			sb.append("<ul  style='border:1px soid grey'>");
			sb.append("<li>");
			sb.append("<table cellspacing=0 cellpadding=0  style='width:"+menuWidth+"px;'><tr><td  style= \""+border1+"\">");
			for ( int i = 0 ; i < ds.getRowCount() ; i++ ) {
				String target = ds.getString(i,"target");
				if ( target.equals("")) target = "_blank";
				if ( step==1) {
					sb.append("<li style='width:"+menuItemWidth+"px;'><a  class=external-  target='"+target+"' href=\"subject.jsp?subjectid="+ds.getInt(i , "id")
						+"\" >" + ds.getString(i,"name") + "</a></li>");
				}
				if ( step==2) {
					sb.append("<li style='width:"+menuItemWidth+"px;'><a  class=external-  target='"+target +"' href=\"subject.jsp?subjectid="+ds.getInt(i , "id")
							+"\" >" + ds.getString(i,"name") + "</a>"+
							"&nbsp;&nbsp;&nbsp;"+(ds.getInt(i+1,"id")==0?"":"<a   class=external- target='"+target+"' href=\"subject.jsp?subjectid="+ds.getInt(i+1 , "id") +"\" >" + ds.getString(i+1 ,"name") + "") + "</a></li>");
					// Skips the partner row just printed, so each pass of the two-column layout
					// consumes two rows.
					i++;
				}
			}
			sb.append("</td>");
			sb.append("<td   style= \"border:1px solid gray; border-left:0\"><img src=\""+subjectImg +"\" ></td>");

			sb.append("</tr></table></ul>");
		}
		sb.append("</li>");

		return sb.toString();
		
	}
	
	static private String buildMenuItemHTML(int subjectid , String name , String url , String img1 , String img2 )  {
	    if (img2.equals("")) img2 = img1;
	    if ( img1.equals("")) return "\t<td  id=menu_"+subjectid+" class= mainmenuitem"
	    		 +"  onmouseover1=\" this.style.backgroundImage='url(image/eduhome/menubk-focus.jpg)'\""  
	    		 +"  onmouseout1=\" if ( this.id!=currentMenuItem) this.style.backgroundImage='';\"   "
	    		 +"   align=center valign=\"middle\""+
	    		 "style=\"cursor:hand;   \" onclick=\"setCurrentMenuItem('menu_"+ subjectid +"');window.location.href='"+url+"' ;\">&nbsp;"+name + "&nbsp;</td>" ;
	    return "<td><A   class=external-  href=\""+ url +"\"><img align=\"absmiddle\" border=0 src=\""+img1+"\"  title=\""+name+"\"  onmouseover=\" this.src='"+img2+"' ; \"   onmouseout=\" this.src='"+img1+"' ; \"  ></A></td>";
	}
	
	static private String buildMenuItemHTML2(String name , String url , String img1 , String img2) {
	    if (img2.equals("")) img2 = img1;
	    if ( img1.equals("")) return "<SPAN class=imgbutton  onclick=\""+url+"\">"+name +"</SPAN>" ;
	    return "<SPAN class=imgbutton  onclick=\""+ url +"\"><img align=\"absmiddle\" border=0 src=\""+img1+"\"  title=\""+name+"\"  onmouseover=\" this.src='"+img2+"' ; \"   onmouseout=\" this.src='"+img1+"' ; \"  ></SPAN>";
	}
	
	

	
	/**
	 * Renders one mobile "metro" screen, pID, as a weui icon grid. The query joins placed
	 * favorites (oa_favorite_metro) to their class or favorite definitions and to the screen rows,
	 * for screens flagged formobile. Rows are ordered by screen number, then position. Each row is
	 * first normalized in place, then rendered only if WiseFilter.urlOnCommision accepts its url
	 * for the user.
	 */
	static public String BuildMobileIconGroupHTML(HttpServletRequest req, Connection con, int pID) {
	    User user = User.getUserFromRequest(req);
	    
	    int HomePageID = user.getId();


	    String ret = "";

	    DataStore_2 ds = DataStoreFactory
	        .newDataStore( con ,
	            " select  a.*, m.name as screen , m.colcount , m.rowcount_,  ' '  as c_img ,'' as moreinfo, c.url , c.superscript,c.tabicon, c.screendir ,"+DBFunction.dbf_isnull(con)+" (b.name , c.name) as name ,"+DBFunction.dbf_isnull(con)+"(b.summary , c.summary) as summary  from  oa_favorite_metro a    \n"
	            	 + "  left join oa_favorite_sys_class b on (a.ref_id=b.id and a.type_='oa_favorite_sys_class')  \n" 
	            	 + "  left join oa_favorite_sys c on (a.ref_id=c.id and a.type_='oa_favorite_sys')  \n"
	            	 + " , oa_metroscreen z ,oa_metroscreen m \n"
	            	 + "  where a.ref_id>0 and z.no>0 and  a.ref_id=z.favorite_id and z.pid=m.id and m.no>0  and  "+DBFunction.dbf_isnull(con)+"(m.formobile,0)=1  order by m.no asc , z.no   asc " );

	    // The extra condition narrows the shared query to the requested screen, and n is the
	    // number of rows retrieved.
	    int n = ds.retrieve( "m.id="+pID+""  );
	    FF.log(ds.getSelectLastRetrieved());

	    int b = 0;
	    
	    ArrayList tabList = new ArrayList();
	    String lastScreen = "";


		
		// Rewrites the derived columns of every row before rendering: the image, moreinfo for
		// layout 1, the clamped icon span, the random background and the url.
		for ( int i = n - 1; i >= 0; i--) {
	      
	      int countForScreen = ds.getInt(i, "rowcount_") * ds.getInt(i, "colcount");
	      
	      String img = SystemFavoriteMetro.getImg(req, ds.getInt(i, "id") , ds.getDate(i, "wiseoalastmodifydate"),false);
	      ds.setValue(i, "c_img", img);
	      
	      String screen = ds.getString(i, "screen");
	      
	      
	      int layout = ds.getInt(i, "layout");
	      String script = ds.getString(i, "script");	
	      if (layout == 1) {
	    	  ds.setValue(i, "moreinfo", script);
	      }
	      
	      int colspan =ds.getInt(i, "colspan");
	      int iconcolspan = ds.getInt(i, "iconcolspan");
	      // An icon span wider than its tile falls back to 1. For example, colspan 2 with
	      // iconcolspan 3 stores 1.
	      if ( iconcolspan >colspan )iconcolspan = 1;
	      ds.setValue(i, "iconcolspan", iconcolspan);
	      
	      String bgcolor = ds.getString(i, "bgcolor");
	      
	      if ( bgcolor.equals("随机") ) {
	    	  ds.setValue(i, "bgcolor", dalnerio.mail.jstl.MobileHomeLayout.randomBGColor());
	      }

	      
	      String type_ = ds.getString(i, "type_");
	      int ref_id = ds.getInt(i, "ref_id");
	      
	      if (type_.equals("oa_favorite_sys_class")) {
	    	  // Class entries open the class page by menu id. Favorite entries keep their stored
	    	  // url after slash normalization, encoding and quote stripping.
	    	  ds.setValue(i, "url", "frame-main2.jsp?menuid=" + ds.getString(i, "ref_id"));
	      }
	      
	      if (type_.equals("oa_favorite_sys")) {
	    	    
	    	    String url = ds.getString(i, "url");
	    	    
	    	    url = url.replaceAll("\\\\", "/");
	    	    url = FF.URLEncoder(url, "UTF-8");
	    	    url = FF.replaceAll(url,"'","");
	            
	    	    ds.setValue(i, "url", url);
	       }


		}
		
		ds.getData();
		
		StringBuffer sb = new StringBuffer();
		// The grid heading is the first row's screen name. Names starting with "." suppress the
		// heading.
		String title = ds.getString(0,"screen");
		if ( !title.startsWith(".")) {
			sb.append("\t<div class=\"content-block-title\" >"+title+"</div>");
		}
		sb.append("\t<div class=\"content-block\" style='overflow:hidden;background-color:white; padding-bottom:20px;margin:0 '>");
		sb.append("  <div class=\"weui_grids\" >");
		
		
		for ( int i = 0 ; i < ds.getRowCount() ; i++ ) {
			String url = ds.getString(i, "url");
			if ( WiseFilter.urlOnCommision(user , url, 0 )) {
				// Each icon gets a fresh GUID-based element id, so a superscript script can
				// address that exact element.
				String iconID = "icon_"+DataStoreFactory.newGUID();
				String tabicon = ds.getString(i, "tabicon");
				if ( tabicon.equals("")) tabicon = "fa-bars";
				String screendir = ds.getString(i, "screendir");
				if ( screendir.equals("")) screendir = "1" ; 
				// The separator depends on whether the url already has a query. The icon class is
				// then added as a parameter set to "active", plus the screen direction. For
				// example, "a.jsp?x=1" with fa-bars and screendir 1 becomes
				// "a.jsp?x=1&fa-bars=active&…screendir=1".
				if ( url.indexOf("?")>0) {
					url = url + "&" + tabicon + "=active&dalnerio_screendir="+screendir;
				}else {
					url = url + "?" + tabicon + "=active&dalnerio_screendir="+screendir;
				}
				
				String superscript = ds.getString(i, "superscript");
				String script="";
				if ( !superscript.equals("")) {
					script = buildGetIconSuperScript(iconID,superscript);
				}
				
				// openURL receives the direction, the raw url, and Base32 copies of the url and
				// the name. The Base32 alphabet has no quotes, so the encoded copies cannot break
				// the single-quoted JavaScript arguments.
				sb.append("<a href=\"javascript:openURL('"+screendir +"','"+url+"','"+Base32Coder.encode(url)+"','"+Base32Coder.encode(ds.getString(i, "name"))+"');\" class=\"external weui_grid\">");	
				sb.append("   <div class=\"weui_grid_icon\" id=\""+iconID+"\"><img src='"+ds.getString(i, "c_img")+"'  style='width:48px;height:48px;text-align:center;'></div>");	
				sb.append("   <p class=\"weui_grid_label\">"+ds.getString(i, "name")+"  </p></a>\n");
				sb.append(script);
			}
		}
		
		sb.append("</div>");
		sb.append("</div>");
		
	    return sb.toString();
	}
	
	/**
	 * Emits an inline script that asks the client-side refreshSuperscript function to fill the
	 * badge on the element with the given id, using the given task string.
	 */
	static public String buildGetIconSuperScript(String id , String task) {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("<script>  refreshSuperscript('"+id+"' ,'"+task+"'); </script>\n");
		return sb.toString();
	}
	
	
	
	/**
	 * Builds the mobile bottom tab bar. It takes its own Connection from DBF.getInstance() and
	 * releases it in finally. It reads the rows of the screens named 'dockbar' or the localized
	 * dock name, normalizes their urls as in BuildMobileIconGroupHTML, pads with default tabs and
	 * renders permitted entries. Any exception yields an empty string.
	 */
	static public String BuildMobileTabIconHTML(HttpServletRequest req  ) {
		DBF dbf = DBF.getInstance();
	    Connection con = null;
	    
	    User user = User.getUserFromRequest(req);
	    
	    int HomePageID = user.getId();


	    String ret = "";
	    String s;
	    
	    try {
	    	con = dbf.getConnection();

	    DataStore_2 ds = DataStoreFactory
	        .newDataStore( con ,
	            " select  a.*, m.name as screen , m.colcount , m.rowcount_,  ' '  as c_img ,'' as moreinfo, c.url , c.superscript,c.tabicon, c.screendir,"+DBFunction.dbf_isnull(con)+" (b.name , c.name) as name ,"+DBFunction.dbf_isnull(con)+"(b.summary , c.summary) as summary  from  oa_favorite_metro a    \n"
	            	 + "  left join oa_favorite_sys_class b on (a.ref_id=b.id and a.type_='oa_favorite_sys_class')  \n" 
	            	 + "  left join oa_favorite_sys c on (a.ref_id=c.id and a.type_='oa_favorite_sys')  \n"
	            	 + " , oa_metroscreen z ,oa_metroscreen m \n"
	            	 + "  where a.ref_id>0 and z.no>0 and  a.ref_id=z.favorite_id and z.pid=m.id and m.no>0  and  "+DBFunction.dbf_isnull(con)+"(m.formobile,0)=1  order by m.no asc , z.no   asc " );

	    int n = ds.retrieve( "m.name='dockbar' or m.name='导航栏'   "  );
	    FF.log(ds.getSelectLastRetrieved());

	    int b = 0;
	    
	    ArrayList tabList = new ArrayList();
	    String lastScreen = "";


		
		for ( int i = n - 1; i >= 0; i--) {
			
			String type_ = ds.getString(i, "type_");
		    int ref_id = ds.getInt(i, "ref_id");
		      
		    if (type_.equals("oa_favorite_sys_class")) {
		    	ds.setValue(i, "url", "frame-main2.jsp?menuid=" + ds.getString(i, "ref_id"));
		    }
		      
		    if (type_.equals("oa_favorite_sys")) {
		    	    
		    	    String url = ds.getString(i, "url");
		    	    
		    	    url = url.replaceAll("\\\\", "/");
		    	    url = FF.URLEncoder(url, "UTF-8");
		    	    url = FF.replaceAll(url,"'","");
		            
		    	    ds.setValue(i, "url", url);
		    }
			 
	    }
		ds.getData();
		
		StringBuffer sb = new StringBuffer();
		// Fallback tabs for mail, work and log. Each adds to its class the request parameter of
		// the same name, so a page can mark its own tab active.
		String[] defaultIcons = new String[]{
				"<a class='tab-item external "+FF.GetStringFromRequest(req,"mail","")+"' href='m-innermail-mailbox.jsp'>\n"+"<span class='icon  fa fa-envelope-open-o'></span>"+"<span class='tab-label'>邮件</span></a>",
				"<a class='tab-item external "+FF.GetStringFromRequest(req,"work","")+"' href='m-work-home.jsp'>\n"+"<span class='icon  fa fa-bars'></span>"+"<span class='tab-label'>工作</span></a>",
				"<a class='tab-item external "+FF.GetStringFromRequest(req,"log","")+"' href='m-log.jsp'>\n"+"<span class='icon  fa fa-tags'></span>"+"<span class='tab-label'>日志</span></a>"
				};
		
		n = ds.getRowCount();
		
		// 导航图标不足三个时用默认图标补齐
		for ( int i = 0 ; i < 3 - n  ; i ++ ) {
			sb.append( defaultIcons[i] );
		}
		
		for ( int i = 0 ; i < ds.getRowCount() ; i++ ) {
			String url = ds.getString(i, "url");
			if ( WiseFilter.urlOnCommision(user , url, 0 )) {
				String iconID = "toolbar_"+DataStoreFactory.newGUID();
				String tabicon = ds.getString(i, "tabicon");
				if ( tabicon.equals("")) tabicon = "fa-bars";
				String screendir = ds.getString(i, "screendir");
				if ( screendir.equals("")) screendir = "1" ; 
				if ( url.indexOf("?")>0) {
					url = url + "&" + tabicon + "=active&dalnerio_screendir="+screendir;
				}else {
					url = url + "?" + tabicon + "=active&dalnerio_screendir="+screendir;
				}
				
				String superscript = ds.getString(i, "superscript");
				String script="";
				if ( !superscript.equals("")) {
					script = buildGetIconSuperScript(iconID,superscript);
				}
				// The active class is read from the request parameter named after the tab's icon
				// class. This is the same "<tabicon>=active" pair appended to each tab's url, so
				// the page opened from a tab highlights that tab.
				String active = FF.GetStringFromRequest(req, tabicon,"");
				sb.append("<a  id=\""+iconID+"\" class=\"tab-item external "+active+" \" href=\"javascript:openURL('"+screendir +"','"+url+"','"+Base32Coder.encode(url)+"','"+Base32Coder.encode(ds.getString(i, "name"))+"');\">\n");	
				sb.append("<i class=\"icon  fa "+"   "+tabicon+"\"></i>\n");	
				sb.append("<span class=\"tab-label\" >"+ds.getString(i, "name")+"</span>"+"\n");
				sb.append("</a>\n");
				sb.append(script);
				
			}
		}
		
		s = sb.toString();
	    }catch (Exception e ) {
	    	return "";
	    }finally {
	    	dbf.ReleaseConnection(con);
	    }

	    return s;
	}
	
	/**
	 * Entry point with a visibility gate for anonymous users (id<0). It refuses a missing subject,
	 * or one whose config has unloginunvisible=1. Otherwise it delegates to the full builder with
	 * groupCode "all" and null propertys and moreRet. The clipTitle, unit and viewerId arguments
	 * are not passed on: true and the user's own unit are used instead.
	 */
	static public String BuildSubjectNewsListHTML(HttpServletRequest req ,
			Connection con , int subjectID ,  boolean clipTitle , int splite , int boxid ,int unit, 
			int viewerId ,
			String style ,
			String subjectMoreURL , 
			int PageNo ,
			String Keys , 
			String shen , 
			String college ,
			String academy , 
			String major , 
			boolean forMe)  {

		String ret = "";
	    
	    User user = User.getUserFromRequest(req);
	    if  ( user.getId()<0) {
	    	
	    	HashMap subjectConfig = dalnerio.news.jstl.SubjectInfoCache.getSubjectConfig(con ,subjectID);
	    	
	    	if ( subjectConfig  == null  ) {
	    		return "不存在的栏目";
	    	}
	    	
	    	int unloginunvisible = FF.getIntFromMap(subjectConfig,"unloginunvisible",0);
	    	if ( unloginunvisible == 1 ) {
	    		return "未登录用户禁止查看本栏目";
	    	}
	    }
	      
	    ret =  BuildSubjectNewsListHTML(req, con , subjectID , true , splite , boxid ,user.getUnit(),"all",style , null , null , subjectMoreURL, PageNo , Keys , shen , college , academy , major , forMe);
	    	
	    return ret;
	}
	
	
	/**
	 * Removes every registered cache entry and then empties the registry. The menu, hot-news,
	 * home-page and subject list keys are all registered, so all of them are dropped together.
	 */
	public static void clearNewsHTMLCache() {
		
		for (int i = 0 ; i < newsCacheKeyList.size() ; i++ ) {
			newsCache.removeEntry((String)newsCacheKeyList.get(i));
		}
		newsCacheKeyList.clear();
	}
	
	/**
	 * Hot-news box with an anonymous-user gate. When the unit's GlobalConfig has
	 * todayandhotnewsviewlimit equal to "1", users with id<0 get a refusal text instead of the
	 * box. The result is cached per where string only, so title, boxhtml, isRoll, boxid and height
	 * from the first build are reused for later calls with the same where.
	 */
	static public String BuildHotNewsHTMLWhere(HttpServletRequest request, Connection con, User user, String where, String title,
			String boxhtml, boolean isRoll , int boxid, int height ) {
	    String ret = "";

	    if ( user.getId()<0) {
	    	HashMap map = System_BaseInfo.getInstance(user.getUnit()).GlobalConfig;
	    	if ( map.containsKey("todayandhotnewsviewlimit")) {
	    		Object obj = map.get("todayandhotnewsviewlimit");
	    		if ( obj.toString().equals("1")) {
	    			return "请在登录后查看热点新闻";
	    		}
	    	}
	    }

	    
	    try {
	      String key = "oldSubjectHotList_" + where;

	      int refreshPeriod = -1;
	      addNewsCacheKey(key);
	      try {
	    	  
	          // 从缓存中获取数据
	          ret = (String) newsCache.getFromCache(key, refreshPeriod);
	      } catch (NeedsRefreshException nre) {
	        try {
	          // Content is not available or stale
	          ret =  $BuildHotNewsHTMLWhere(request, con, user, where, title, boxhtml , isRoll , boxid , height );
	          // 缓存当前的 box
	          newsCache.putInCache(key, ret);
	        } catch (Exception ex) {
	          // We have the current content if we want fail-over.
	          ret = (String) nre.getCacheContent();
	          // It is essential that cancelUpdate is called if the
	          // updated content could not be created and the old content
	          // although available is not going to be used.
	          newsCache.cancelUpdate(key);
	         
	        }
	      }
	      
	    }catch (Exception e) {
	    	ret = e.getMessage();
	    }

	    return ret;
	}
	
	/**
	 * Height 0 makes the builder size the marquee at 100%.
	 */
	static public String BuildHotNewsHTMLWhere(HttpServletRequest request, Connection con, User user, String where, String title,
			String boxhtml, boolean isRoll , int boxid ) {
		return BuildHotNewsHTMLWhere(request, con  , user   , where  , title,
					 boxhtml ,   isRoll , boxid , 0 );
	}
	
	/**
	 * Builds the box. It takes the box template, fills placeholders, restricts the where to the
	 * user's unit, queries approved news (assessor_id>0) and renders a table of icon, linked title
	 * with read count, and date. A TimeMark records stamps between the phases.
	 */
	static private String $BuildHotNewsHTMLWhere(HttpServletRequest request, Connection con, User user, String where, String title,
			String boxhtml, boolean isRoll , int boxid , int height ) {
	    TimeMark tm = new TimeMark(true);
	    String box = boxhtml;
	    // A null and an empty boxhtml are handled alike: both take the GetBox template. Only a
	    // non-empty boxhtml is used verbatim.
	    if ( boxhtml ==null ) boxhtml = "";
	    if (boxhtml.equals("")) {
	      box = GetBox(request, con, boxid, false ,  user.getUnit());
	    }
	  

	    tm.stamp("1");

	    StringBuffer sb = new StringBuffer(1024);
	    sb.append(box);
	    if (title == null) title = "";
	    // Fills the placeholders: "@title" is 6 characters and becomes a space plus the title, and
	    // "@more" (5 characters) is removed. Only the first occurrence of each is replaced.
	    int p = sb.indexOf("@title");
	    if (p >= 0) {
	    	sb.replace(p, p + 6, "&nbsp;" + title);
	    }
	   
	    p = sb.indexOf("@more");
	    if (p >= 0) {
	    	sb.replace(p, p + 5, "");
	    }
	    
	    String rightWhere = "    unit="+user.getUnit()  ;
	    where = FF.appendWhere( rightWhere , where , "and");

	    tm.stamp("2");
	    
	    DataStore_2 ds = DataStoreFactory.newDataStore(con , "select    * from   news_news  where ( assessor_id >0) and "
	        + where + "  order by publish_date ,  lastmodifydate desc ,totop desc , totopdate desc ,  readcount desc");
	    FF.log(ds.getSelect());
	    tm.stamp("3");
	    // The first pass keeps rows published or modified on or after today's date string.
	    ds.retrieve(" publish_date>= '"+FF.Get_yyyyMMdd_Date(new Date())+"' or  lastmodifydate>= '"+FF.Get_yyyyMMdd_Date(new Date())+"'" );
	    tm.stamp(""+ds.getSelectLastRetrieved());
	    // When today's query yields fewer than 10 rows, the store is given a once-retrieve count
	    // of 10 and set not to reset before retrieving. It is then retrieved again without the
	    // date condition.
	    if ( ds.getRowCount() < 10) {
	    	ds.setOnceRetrieveCount(10);
	    	ds.setAutoResetBeforeRetrieve(false);
	    	ds.retrieve();
	    }
	    
	    tm.stamp("4");

	    StringBuffer html = new StringBuffer(1024);
	    if ( isRoll) {
	    	html.append("<marquee scrollAmount=2 width='100%'  height="+ (height==0?"100%":String.valueOf(height)) +"  direction=up onmouseover=stop() onmouseout=start()>");
	    }
	    
	    html.append(" <table width='100%' border='0'   > ");
	    for (int i = 0; i < ds.getRowCount(); i++) {
	    	html.append("<tr>");
	        // The picture-news icon wins over the pinned icon when a row has both flags. Rows with
	        // neither get an empty cell, so the columns stay aligned.
	        if (ds.getInt(i, "ispicturenews") == 1) {
	          html.append("<td class=dotline><img src='image/img12.gif'   border=0 align='absmiddle' title='点击查看缩略图'></td>");
	        }
	        else if (ds.getInt(i, "totop") == 1) {
	          html.append("<td  class=dotline><img src='image/mailbox_2.gif' align='absmiddle' title='被置顶的新闻'></td>");
	        }else {
	          html.append("<td class=dotline></td>");
	        }
	        
	        html.append("<td  class=dotline width='99%'><div style='width:100%;padding-bottom:4px;over-flow:hidden;'><A class=\"highlight  external- \" href=\"viewnews.jsp?subjectid=" + ds.getString(i, "subject_id") + "&newsid="
	            + ds.getInt(i, "id") + "\"  target=_blank>" + ds.getString(i, "title") + "["+ds.getString(i, "readcount")+"]</A> </td>\n");
	        html.append("<td  class=dotline nowrap title='最后修改日期'>"+FF.Get_MMdd_FormatedDate (ds.getValue(i, "lastmodifydate"))+"</td>");
	        html.append("</tr>");
	    }
	    ds.reset();
	    html.append("</table>");
	    if ( isRoll) {
	    	html.append("</marquee>");
	    }

		  // The body placeholder is filled last, after the list HTML is complete, because the
		  // position p must be found in the already-substituted buffer.
		  p = sb.indexOf("@body");
		    if (p >= 0) {
		    	sb.replace(p, p + 5, html.toString());
		    }

		    tm.stamp("5");
		return sb.toString();
	}
	
	
	/**
	 * Convenience overload for JSP callers. The page number comes from the "page" parameter
	 * (default 1), and keywords come from the unescaped "keys" parameter. The regional filters are
	 * empty and forMe is false.
	 */
	static public String BuildSubjectNewsListHTML(
			HttpServletRequest req , 
			String subjectID ,
			String groupcode , 
			String style , 
			HashMap propertys ,
			HashMap moreRet ) {
		int PageNo = FF.GetIntFromRequest(req,"page", 1);
		String keys = Escape.unescape( FF.GetStringFromRequest(req, "keys", ""));
		String shen = "" ; 
		String college = "" ;
		String academy = "" ;
		String major = "" ;
		return BuildSubjectNewsListHTML(
				req , 
				subjectID,
				groupcode,
				style,
				propertys,
				moreRet,
				PageNo,
				keys,
				shen,
				college,
				academy,
				major,
				false);
	}
	
	/**
	 * Cached entry for a subject list. It resolves the subject id and builds a cache key from
	 * subject, groupcode, style, the per-user forMe marker and the request's groupid. The key has
	 * companion entries for the navigation HTML and the row count. It then decides the refresh
	 * period and whether caching applies, and calls the full builder with boxid -1.
	 */
	static public String BuildSubjectNewsListHTML(
			HttpServletRequest req , 
			String subjectID ,
			String groupcode , 
			String style , 
			HashMap propertys ,
			HashMap moreRet ,
			int PageNo,
			String keys,
			String shen,
			String college,
			String academy,
			String major,
			boolean forMe) {

	    // 从缓存中取出数据 
	  
	    String ret = "";
	    DBF dbf = DBF.getInstance();
	    Connection con = null;
	    
	    User user = User.getUserFromRequest(req);
	    
	    try {
	    	con = dbf.getConnection();
	    	
	    	// A null property map becomes empty, so the propertys.size() test in needCache works
	    	// without a null check.
	    	if ( propertys == null ) propertys = new HashMap();
	    	
	    	int sid = parseSubjectId(req , subjectID);
	    	if ( sid == 0 ) return "";
	    	
	    	
	    	
	    	// A blank style falls back to the style code "default", both for the key and for the
	    	// style lookup.
	    	if ( style.trim().equals("")) style = "default" ;
	    	  
	    	   int group_id = FF.GetIntFromRequest(req,"groupid",0);
	    	   
	    	   String which = FF.GetStringFromRequest(req, "which", "title");
	    	   

	    	   String key = "subjectNewsList_" + sid +"_"+groupcode+"_"+style ;
	    	   
	    	   if ( forMe) key += "_forme_"+user.getId();
	    	   
	    	   if  ( group_id!=0 ) {
	    		   key += "_"+group_id;
	    	   }
	    	  
	    	   String key2 = key + "_navigatehtml" ; 
	    	   String key3 = key + "_rowcount" ; 
	    	   
	    	   addNewsCacheKey(key);
	    	   addNewsCacheKey(key2);
	    	   addNewsCacheKey(key3);
	    	    
	    	    HashMap subjectConfig = dalnerio.news.jstl.SubjectInfoCache.getSubjectConfig(con , sid);
	    	    
	    	// Integrated third-party subjects expire after integrate_cachetimeout minutes, default
	    	// 10, converted to seconds (10 × 60 = 600). Any "only show" filter, or a forMe list,
	    	// lowers this to 60 seconds instead.
	    	int refreshPeriod = -1;
	    	if ( FF.getIntFromMap(subjectConfig,"integrate_third",0) == 1 ) {
	    		refreshPeriod = FF.getIntFromMap(subjectConfig,"integrate_cachetimeout",10) * 60 ; 
	    	}
	    	
	    	DataStore_2 dsConfig = null; 
			dsConfig = getSubjectStyleConfig(con , sid , style );
			
			if ( 
					dsConfig.getInt(0, "onlyshowsoulnews")==1 ||
					dsConfig.getInt(0, "onlyshowtotopnews")==1 || 
					dsConfig.getInt(0, "onlyshowimgnews")==1 || 
					dsConfig.getInt(0, "onlyshowlockednews")==1 || 
					dsConfig.getInt(0, "onlyshowresearchnews")==1 || 
					dsConfig.getInt(0, "onlyshowtodaynews")==1 ||
					dsConfig.getInt(0, "onlyshowcustomwherenews")==1
			) {
				refreshPeriod =60 ;
			}
			
			if ( forMe ) {
				refreshPeriod = 60;
			}
			
			// Only the plain first page is cacheable: no keywords, no regional filters, no
			// property filters and PageNo 1. Searches and later pages are built fresh and are
			// never stored.
			boolean needCache =  ( keys.equals("") && shen.equals("") && college.equals("") && academy.equals("") && major.equals("") && propertys.size()==0 && PageNo==1 ) ;
			
	    	try {
	    		
	    		if  ( needCache ) {
	    		  ret =  (String)newsCache.getFromCache(key, refreshPeriod);
	    		  String nv = (String)newsCache.getFromCache(key2, refreshPeriod);
	    		  if ( moreRet !=null) moreRet.put("navigateHTML", nv);
	    		  nv = (String)newsCache.getFromCache(key3, refreshPeriod);
	    		  if ( moreRet !=null) moreRet.put("rowcount", nv);
	    		}
	    		throw new Exception();
	    	} catch (Exception nre) {
	    		// The full builder runs with clipTitle true, splite 1 and a null subjectMoreURL.
	    		// When caching applies, its HTML, the navigation HTML and the row count taken from
	    		// moreRet are stored under the three keys.
	    		try {

	    			// Content is not available or stale
	    			ret =  BuildSubjectNewsListHTML(req, con , sid ,   true , 1 , -1 ,user.getUnit(),groupcode,style , propertys , moreRet , null , PageNo, keys, shen , college , academy, major, forMe);
	    			
	    			if  ( needCache ) {
	    			   newsCache.putInCache(key, ret);
	    			
	    			   String navigateHTML = FF.getStringFromMap(moreRet,"navigateHTML","");
	    			
	    			   newsCache.putInCache(key, ret);
	    			   newsCache.putInCache(key2, navigateHTML);
	    			   newsCache.putInCache(key3, FF.getStringFromMap(moreRet,"rowcount",""));
	    			}
	    		} catch (Exception ex) {
	    			newsCache.cancelUpdate(key );
	    		}
	    	}  
	    }catch (Exception e) {
	    	// A failure outside the build, such as getting the connection, returns the exception
	    	// message. A null message becomes an empty string below.
	    	e.printStackTrace();
	    	ret = e.getMessage();
	    }finally {
	    	dbf.ReleaseConnection(con);
	    }
	    
	    if ( ret == null ) ret = "";
		
	    return ret;
	}
	
	
	/**
	 * Repeats s n times. For example, ("*", 3) gives "***", and n of 0 or less gives an empty
	 * string.
	 */
	static public String createString(String s, int n) {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < n; i++) {
			ret.append(s);
		}

		return ret.toString();
	}
	
	/**
	 * Masks news links the user may not open inside an HTML fragment. It applies only when the
	 * subject's config has newstitleverify set to non-zero; otherwise the input is returned
	 * unchanged. The fragment is converted by JTidy to XHTML, cut down to its first table, parsed
	 * with kXML, walked by dump, and serialized back. Markup outside that table is not returned.
	 */
	static public String newsTitleListRightCheck(Connection con ,int subjectid, int userid,String newsTitleList) {
		
		HashMap map = dalnerio.news.jstl.SubjectInfoCache.getSubjectConfig(con, subjectid);
		if ( FF.getIntFromMap(map, "newstitleverify", 0) == 0 ) {
			return newsTitleList;
		}
		
		String ret = "";
		try {
		BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(newsTitleList.getBytes("UTF-8")));
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(ba);
		
		      Tidy tidy =  new Tidy();
		      tidy.setXHTML(true);
		      tidy.parseDOM(bis, bos);
		       ret = new String (ba.toByteArray() ,"UTF-8");
		       // Keeps from the first "<table" through the end of the first "</table>", whose 8
		       // characters are included by p + 8. Without a "<table" the substring throws, and
		       // the catch leaves ret holding the whole tidied document.
		       int p = ret.indexOf("<table");
		       ret = ret.substring(p);
		       p = ret.indexOf("</table>");
		       ret = ret.substring( 0 , p + 8 );
		       
		       KXML xml =KXML.newInstance(ret);
		       Document document = new Document();
		       document.parse(xml);
		       // A single store is created here and re-queried by dump for each link, which avoids
		       // building a new DataStore_2 per anchor.
		       DataStore_2 newsDs = DataStoreFactory.newDataStore(con , "select  id , user_id , state   from news_news");
		       dump(con ,document.getRootElement() , userid, newsDs , null );
		       
		       StringWriter sw = new StringWriter();
		       XmlWriter xw = new XmlWriter(sw);
		       document.write(xw);
		       ret = sw.toString();
		       
		bis.close();
		bos.close();
		
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret ; 
	}
	
	/**
	 * Walks the parsed element tree depth-first. Each <a> with an href holding "newsid=" and
	 * "subjectid=" is checked through canViewNews. A denied link loses its href, gets an
	 * explanatory title, and has every text child replaced by asterisks of equal length. An anchor
	 * ends the descent, and non-anchor elements recurse into their element children.
	 */
	static public void dump(Connection con ,  Element e , int userid, DataStore_2 newsDs , HashMap moreReturn)   { 
		if ( e.getName().equalsIgnoreCase("a")) {
			
		  String href = e.getAttributeValue("href", "");
		  int p1 = href.indexOf("newsid=");
		  if ( p1 < 0 ) return ; 
		  // The news id is read from after "newsid=" up to the first "&" in the href, so newsid
		  // must come before any other parameter. For example,
		  // "viewnews.jsp?newsid=12&subjectid=5" gives newsid 12 and subjectid 5, the latter read
		  // up to the end of the href.
		  int p2 = href.indexOf("&");
		  if ( p2 < 0 ) return ; 
		  int newsid = FF.String2Int(href.substring(p1+7,p2));
		  p1 = href.indexOf("subjectid=");
		  if ( p1 < 0 ) return ; 
		  int subjectid = FF.String2Int( href.substring(p1+10) );
		  
		  newsDs.retrieve(" id="+newsid);
		  
		  if (  !canViewNews(con, subjectid, userid, newsDs, moreReturn)) {
			  
			  
			  e.setValue("href", "");
			  e.setValue("title","您无权查看");
			  for ( int i = 0 ; i < e.getChildCount() ; i++ ) {
				  // 128 为文本节点
				  if ( e.getType(i)==128) {
					  String t = e.getText(i);
					  // Removing and re-adding at the same index keeps the masked text in its
					  // original position among the children.
					  e.removeChild(i);
					  e.addChild(i, 128, createString("*",t.length()));
				  }
			  }
			  
		  }
		  
		  return ; 
		}
		
		for ( int i = 0 ; i < e.getChildCount() ; i++ ) {
			// 4 为元素节点
			if ( e.getType(i)==4 ) {
				Element ce = e.getElement(i);
				dump(con ,  ce, userid,newsDs , moreReturn);
			}
		}
	}
	
	/**
	 * Finds the style row with the given code, walking up the subject tree. An exact single match
	 * on this subject wins. Otherwise the parent's pid is read and the search repeats there. For
	 * example, subject 12 with no "list" style and parent 3 with one returns parent 3's row.
	 * Reaching subject 0 returns null, and an id with no news_subject row returns the empty store.
	 */
	static public DataStore_2 getSubjectStyleConfig( Connection con , int subjectid   , String style) {
		if ( subjectid == 0 ) return null;
		DataStore_2 ds = DataStoreFactory.newDataStore(con , "select * from news_subject_style where subject_id="+subjectid+" and  code='"+style+"'");
		ds.retrieve();
		// Two or more rows with the same code count as no match, so the search moves on to the
		// parent.
		if ( ds.getRowCount()==1) return ds;
		
		ds.setSelect( "select pid from news_subject where id=" + subjectid +"");
		ds.retrieve();
		if ( ds.getRowCount()==0) return ds;
		
		int pid = ds.getInt( 0,  "pid");
		return getSubjectStyleConfig(con ,  pid, style );
	}
	
	// 转义SQL字符串常量中的单引号
	static private String escapeSqlLiteral(String s) {
		// Doubles single quotes so a value can sit inside a quoted SQL literal; null is returned
		// as is. For example, "O'Neil" becomes "O''Neil".
		if ( s == null ) return s;
		return s.replace("'", "''");
	}
	
	/**
	 * Turns a property filter map into ANDed EXISTS subqueries on news_property. Each data key col
	 * needs companion entries "$$typeof_col" (the column type) and "$$operator_col" ("=", "like"
	 * or "range"). The companions themselves are skipped as keys. Empty values, the empty range
	 * ";", and types that are not plain identifiers are also skipped. A missing type entry gives
	 * null, and type.matches then throws NullPointerException.
	 */
	static public String buildSubjectSearchByPropertys(HashMap propertys ) {
		if ( propertys == null ) return "";
		if ( propertys.size()==0 ) return "";
		StringBuffer where = new StringBuffer();
		Iterator it = propertys.keySet().iterator();
		while (it.hasNext()) {
			String col = (String)it.next();
			
			String type = (String)propertys.get("$$typeof_"+col);
			String operator = (String)propertys.get("$$operator_"+col);
			
			if ( col.startsWith("$$typeof_") || col.startsWith("$$operator_"))  
				continue;
			
			String value = (String)propertys.get(col);
			if ( value.equals("")) continue;
			if ( value.equals(";") && operator.equals("range") ) continue;
			if ( !type.matches("[A-Za-z0-9_]+") ) continue;
			String yh = "";
			// Only the date and text types get quoted. Numeric types are compared unquoted against
			// the <type>_ column, such as double_.
			if ( type.equals("datetime") || type.equals("varchar") || type.equals("text")) {
				yh = "'";
			}
			if ( where.length() >0 ) {
				where.append("  and ");
			}
			where.append(" exists   ( select id from news_property where news_property.news_id=news_news.id and propertyname='"+escapeSqlLiteral(col)+"' and   ");
			if ( operator.equals("=")) {
				where.append(type+"_="+yh+escapeSqlLiteral(value)+yh+" ) ");
			}
			if ( operator.equals("like")) {
				where.append(type+"_  like '%"+escapeSqlLiteral(value)+"%' ) ");
			}
			if ( operator.equals("range")) {
				// Range values have the form "low;high", and either side may be blank. For
				// example, col price, type double, value "10;20" gives double_ >= 10 and double_
				// <= 20, while "5;" gives only >= 5. The value must contain ";", or vr[1] does not
				// exist.
				String[] vr = value.split(";",2);
				if ( vr[0].trim().length()>0 && vr[1].trim().length()==0) {
					where.append(type+"_  >= "+yh+escapeSqlLiteral(vr[0])+yh+") ");
				}
				if ( vr[0].trim().length()==0 && vr[1].trim().length()>0) {
					where.append(type+"_  <= "+yh+escapeSqlLiteral(vr[1])+yh+") ");
				}
				if ( vr[0].trim().length()>0 && vr[1].trim().length()>0) {
					where.append(type+"_  >= "+yh+escapeSqlLiteral(vr[0])+yh+"   and  "+type+"_  <= "+yh+escapeSqlLiteral(vr[1])+yh+") ");
				}

			}
		}
		System.out.println(where.toString());
		return where.toString();
	}
	
	/**
	 * Builds an OR of LIKE conditions, one per space-separated keyword, joined through
	 * FF.appendWhere with "or". The which parameter chooses the column: title, keyword, content or
	 * author, with title as the default. "subject" matches subject names through a subquery, and
	 * "critique" matches news_critique.content. Empty keys give an empty string. For example, "tax
	 * law" on title gives conditions on '%tax%' and '%law%'.
	 */
	static public String buildSubjectSearchByKeywords(String keys  , String which) {
	    String key = FF.removeMoreSpace(keys);
	    StringTokenizer stk = new StringTokenizer(key ," ");
	    ArrayList keyList = new ArrayList();
	    while (stk.hasMoreElements()) {
	    	String t = stk.nextToken().trim();
	    	if ( t.equals("")) continue;
	    	keyList.add(t);
	    }
	    
	    String where = "";
	    
	    
	   String col = "title";
	   if ( which.equals("title") ) col = "title";
	   if ( which.equals("keyword") ) col = "keyword";
	   if ( which.equals("content") ) col = "textcontent";
	   if ( which.equals("author") ) col = "user_showname";
	    for (int i = 0 ; i < keyList.size() ; i++ ) {
	    
	    	if ( which.equals("subject")) {
	    		where = FF.appendWhere(where ,  " news_news.subject_id  in ( select id from news_subject where name   like '%"+escapeSqlLiteral((String)keyList.get(i))+"%' ) ", "or");
	    	}else
	    		
	    	if ( which.equals("critique")) {
	    		where = FF.appendWhere(where ,  " news_critique.content   like '%"+escapeSqlLiteral((String)keyList.get(i))+"%'  ", "or");
	    	}
	    else{
	    	where = FF.appendWhere(where ,  " news_news."+col+" like '%" +escapeSqlLiteral((String)keyList.get(i))+ "%' " , "or");
	    }
	    }
	    
	    return where;
	}
	
	/**
	 * Computes a row's link. jumpToOrigin returns the origin column verbatim. A url containing
	 * "${" is rendered as a FreeMarker template with the row map bound as "news", for example
	 * "page.jsp?id=${news.id}"; template errors give "". Otherwise newsid and subjectid are
	 * appended with "?" or "&". For example, row id 42 in subject 7 gives
	 * "viewnews.jsp?newsid=42&subjectid=7".
	 */
	static public String buildViewNewsHref(String  viewnewsurl , boolean votegroup , DataStore_2 ds, int row , boolean jumpToOrigin , boolean isShowAsPhotoList) {
		if ( jumpToOrigin ) {
			return ds.getString(row, "origin");
		}
		
		if ( viewnewsurl.equals("")) viewnewsurl = "viewnews.jsp" ; 
		
		if ( viewnewsurl.indexOf("${")>=0) {
			
			Map root = new HashMap();  
			root.put("news", ds.getData().get(row) );  
			// A new Configuration is built for each call, so no parsed template is reused between
			// rows.
			Configuration cfg = new Configuration();
			cfg.setTemplateLoader(new StringTemplateLoader(viewnewsurl));
			cfg.setDefaultEncoding("UTF-8");
			try {
				Template t = cfg.getTemplate("");
				StringWriter out = new StringWriter();
				FF.checkNullObjectOfMap(root);
			    t.process(root, out);
			    return out.toString();
			}catch (Exception e ) {
				FF.log(e.getMessage());
				return "";
			}
			
		}
		
		if ( viewnewsurl.indexOf("?") < 0 ) {
			viewnewsurl += "?";
		}else {
			viewnewsurl += "&";
		}
		String href = viewnewsurl+"newsid=" + ds.getString(row, "id") + "&subjectid="
		        + ds.getString(row, "subject_id") ;
		if ( votegroup ){
			// Vote groups pass the title as Base32, which keeps arbitrary characters out of the
			// query string.
			href += "&votegroup="+Base32Coder.encode(ds.getString(row,"title").getBytes());
		}
		
		if ( isShowAsPhotoList ) {
			href += "&photolist=true";
		}
		return href;
	}
	
	/**
	 * Emits a self-contained carousel: CSS scoped by tagCssName, a <ul> of images, an <ol> with
	 * one dot per image, and a script that starts the luara plugin. The interval is given in
	 * seconds and converted to milliseconds, so 3 becomes 3000. After start-up the script clears
	 * the display style on every image item.
	 */
	static public String buildImageLurar(ArrayList<String> imgs , String tagCssName , int width , int height , String dir , int interval ) {
		StringBuffer sb = new StringBuffer(1024);
		
		sb.append("<style>\n");
		sb.append("\t."+tagCssName+"{}\n");
		sb.append("\t."+tagCssName+" ol{position:relative;width:100px;height:20px; top:-20px; left:80%;}\n");
		sb.append("\t."+tagCssName+" ol li{ list-style: none;float:left;width: 15px;height: 15px;background-image:url(image/dot1.gif)}\n");
		sb.append("\t."+tagCssName+" ol li.seleted{list-style: none;background-image:url(image/dot2.gif)}\n");
		sb.append("</style>\n");
		
		
		
		sb.append("<div   class=\""+tagCssName+"\">\n");
		sb.append("<ul style='margin:0;padding:0'>\n");
		for (int i = 0 ; i < imgs.size() ; i++ ) {
		   sb.append("<li  style='margin:0;padding:0' class=\""+tagCssName+"_image\" "+(i>0?" style='display:none' ":"")+"><img  align='top' src=\""+imgs.get(i)+"\" alt=\""+ (i+1) +"\"/></li>\n");
		}
		sb.append("</ul>\n");
		sb.append("<ol>\n");
		for (int i = 0 ; i < imgs.size() ; i ++ ) {
			sb.append("     <li></li>\n");
		}
		sb.append(" </ol>\n");
		sb.append("</div>\n");
		sb.append("<script>\n");
		sb.append("$(function(){\n");
		sb.append(" $(\"."+tagCssName+"\").luara({width:\""+width+"\",height:\""+height+"\",interval:"+(interval*1000)+",selected:\"seleted\",deriction:\""+dir+"\"});\n");
		sb.append(" $(\"."+tagCssName+"_image\").css('display','');\n");
		sb.append("});\n");
		sb.append("</script>\n");
		
		return sb.toString();
	}
	
	/**
	 * Full subject list renderer. It composes a WHERE clause from group, keywords, properties and
	 * regional fields. It resolves the style row, optionally renders a picture header, and builds
	 * the SELECT with per-property joins. It then applies either the third-party source or the
	 * "only show" filters, pages the result and renders one layout. Sub-subjects are appended and
	 * the box filled. Only thirdCon and userCon are opened here and released in finally; con
	 * belongs to the caller.
	 */
	static public String BuildSubjectNewsListHTML(
			HttpServletRequest req ,
			Connection con , int subjectID , boolean clipTitle , int splite , int boxid ,int unit,
			String groupCode,
			String style ,
			HashMap propertys ,
			HashMap moreRet ,
			String subjectMoreURL    , 
			int PageNo , 
			String Keys , 
			String shen , 
			String college , 
			String academy ,
			String major,
			boolean forMe)  {
	
		// The default "more" link ends with "?", so "subjectid=<id>" can be appended directly when
		// "@more" is filled.
		if ( subjectMoreURL == null ) subjectMoreURL = "subject.jsp?";
		

		
		  	  
		Connection thirdCon = null; 
		Connection userCon = null ;
		StringBuffer sb = new StringBuffer();
		
		try {
		
			  User user = User.getUserFromRequest(req);

			  String newsWhere = "";
			  HashMap subjectConfig = dalnerio.news.jstl.SubjectInfoCache.getSubjectConfig(con ,subjectID);
			  

			  
			  String which = FF.GetStringFromRequest(req, "which", "title");
			  
			   int group_id = FF.GetIntFromRequest(req,"groupid",0);
			  
				  // Each filter below is joined with "and" through FF.appendWhere. Blank regional
				  // fields add nothing, and their values are quote-escaped.
				  if  ( group_id!=0 ) {
			   		   newsWhere = FF.appendWhere(newsWhere ,  "news_news.group_id = "+group_id  ,  "and");
			   	  }
				  
				  newsWhere = FF.appendWhere( newsWhere , buildSubjectSearchByKeywords( Keys , which  ) , "and");
				  newsWhere = FF.appendWhere(newsWhere , buildSubjectSearchByPropertys(propertys ) , "and");

				  if ( !shen.equals("")) {
					  newsWhere = FF.appendWhere(newsWhere , "news_news.shen='"+escapeSqlLiteral(shen)+"'" , "and");
				  }
				  if ( !college.equals("")) {
					  newsWhere = FF.appendWhere(newsWhere , "news_news.college='"+escapeSqlLiteral(college)+"'" , "and");
				  }
				  if ( !academy.equals("")) {
					  newsWhere = FF.appendWhere(newsWhere , "news_news.academy='"+escapeSqlLiteral(academy)+"'" , "and");
				  }
				  if ( !major.equals("")) {
					  newsWhere = FF.appendWhere(newsWhere , "news_news.major='"+escapeSqlLiteral(major)+"'" , "and");
				  }
		  
				  
			 boolean isGoods =  FF.getIntFromMap(subjectConfig, "goods", 0)==1;
			 boolean isCollege =  FF.getIntFromMap(subjectConfig, "iscollege", 0) == 1;
			 String forMeWhere1 = "";
			 String forMeWhere2 = "";
			 
			 // "For me" narrowing applies only when no explicit regional filter was given. It uses
			 // a Connection obtained for the user's id. Goods subjects restrict
			 // college_academy_major, and college subjects restrict college_academy in forMeWhere1
			 // and college in forMeWhere2. Each list is built in MySQL as quoted, comma-joined
			 // values; for example, two saved entries give 'A/B/C','D/E/F'. No entries give ''.
			 if ( forMe ) {
				 if ( shen.equals("") && college.equals("") && academy.equals("") && major.equals("") ) {
			           
					 userCon = DBF.getInstance().getConnection(user.getId());
					 
					 if ( isGoods ) {
						  forMeWhere1 = FF.appendWhere(forMeWhere1 ,  
							   "news_news.college_academy_major in ("+   FF.GetStringFromSQL(userCon , " select   concat('''',ifnull( GROUP_CONCAT(   concat(college_name,'/',yxs_name,'/', zy_name) SEPARATOR ''',''' ) ,'') ,'''')   from  wx_my_subject")   +")"  ,  "and");
					 }
					 
					 if ( isCollege ) {
						  forMeWhere1 = FF.appendWhere(forMeWhere1 ,  
								   "news_news.college_academy in ("+   FF.GetStringFromSQL(userCon , " select   concat('''',ifnull( GROUP_CONCAT( distinct  concat(college_name,'/',yxs_name) SEPARATOR ''',''' ) ,'') ,'''')   from  wx_my_college")   +")"  ,  "and");
							  forMeWhere2 = FF.appendWhere(forMeWhere2 ,  
									   "news_news.college in ("+   FF.GetStringFromSQL(userCon , " select   concat('''',ifnull( GROUP_CONCAT( distinct  college_name SEPARATOR ''',''' ) ,'') ,'''')   from  wx_my_college")   +")"  ,  "and");
					 }
				 
					 
				 }
			 }
			  
			  System.out.println(newsWhere);
			  

			  
			  DataStore_2 dsConfig = null; 
				if ( style.trim().equals("")) style = "default" ;
				
				// Style fallback: a null result means the walk reached the root without a match.
				// The code then retries with "default", and if that is also missing it creates a
				// default style for the subject and reads it again.
				dsConfig = getSubjectStyleConfig(con , subjectID , style );
				if ( dsConfig == null) {
					FF.log(" 栏目"+subjectID+"中没有代码为"+style+"的样式定义");
					style = "default";
					dsConfig = getSubjectStyleConfig(con , subjectID , style );
					if ( dsConfig == null) {
						SubjectStyleList.addDefaultStyle( con , subjectID , unit );
						dsConfig = getSubjectStyleConfig(con , subjectID , style );
					}
				}
			  
			  boolean isPublic = FF.getIntFromMap( subjectConfig , "ispublic" ,0) ==1;
			  
			  // Photo lists require at least three images, matching the three images later read
			  // from imglist for each row.
			  boolean isShowAsPhotoList = dsConfig.getInt(0, "showasphotolist")==1;
			  if ( isShowAsPhotoList ) {
				  newsWhere = FF.appendWhere(newsWhere, "news_news.imgcount>=3" ,  "and");
			  }
			  
			  String filterWhere = "";
			  
			  String orderByDefine = "" ;
			  
			  
			  orderByDefine = dsConfig.getString( 0, "orderbywhat");
	          if ( orderByDefine.equals("")) orderByDefine =  ORDERBY1;
	          
	          boolean fontBold = dsConfig.getInt(0, "listfontbold")==1;
	          String fontName = dsConfig.getString(0, "listfontname");
	          int fontSize = dsConfig.getInt(0, "listfontsize");
	          String fontColor = dsConfig.getString(0, "listfontcolor");
	          if ( fontColor.equals("")) fontColor ="#000";
	          if ( fontSize == 0 ) fontSize = 12;
	          
	          String bottomcss = "border-bottom :1px dotted  gray;";
	          if ( dsConfig.getInt(0, "showdotline")==0 ) bottomcss = "";

	          String itemcss = dsConfig.getString(0, "itemcss");
	          String containercss = dsConfig.getString(0, "containercss");
	          
	          // Both style strings end with the closing single quote of a style='…' attribute.
	          // mergeCSS depends on this, since it strips that last character before appending
	          // more CSS.
	          String tableStyle ="  style=' width:100%;"+ (fontName.equals("")?"":("font-family:"+fontName+";")) +"font-size:"+fontSize+"px ;"+"display:table;  color:"+fontColor+";"+containercss+";  ' ";
	          String a_style = " style=' color:"+fontColor+";"+(fontName.equals("")?"":("font-family:"+fontName+";")) +"font-size:"+fontSize+"px ;'";
	          int showCritiqueCount = dsConfig.getInt( 0, "showcritiquecount");
	          int showRowCount = dsConfig.getInt( 0, "showrowcount");
	          
	          int showAsForumList = dsConfig.getInt( 0, "showasforumlist");
	          int leftpadding = dsConfig.getInt( 0, "leftpadding");
	          int rightpadding = dsConfig.getInt( 0, "rightpadding");
	          boolean showgroupinfo = dsConfig.getInt( 0, "showgroupinfo") ==1 ;
	          boolean showsubjectinfo = dsConfig.getInt( 0, "showsubjectinfo") ==1 ;

	          int showColCount = dsConfig.getInt( 0, "showcolcount");
	          // Forum lists and timelines are always single-column, whatever showcolcount says.
	          if ( showAsForumList == 1 ) showColCount = 1; 
	          boolean showDate = dsConfig.getInt( 0, "showdate") ==1 ;
	          boolean showDateOnLeft = dsConfig.getInt( 0, "showdateonleft") ==1 ;
	          
	          boolean showAsTimeline = dsConfig.getInt( 0, "showAsTimeline") ==1;
	          String showDateFormat = dsConfig.getString( 0, "showdateformat");
	          String timelineColor = dsConfig.getString( 0, "timelinecolor");
	          if ( showAsTimeline ) showColCount = 1 ; 
	          
	          int ignoretoprowcount =  dsConfig.getInt( 0, "ignoretoprowcount");

	          StringBuffer html = new StringBuffer(1024);

	          boolean jumpToOrigin = dsConfig.getInt( 0, "jumptoorigin")==1;
	          
	          boolean isPictureList = dsConfig.getInt( 0, "picturelist")==1;	
	          
	          boolean isPictureLoop = dsConfig.getInt( 0, "showasimgloop")==1;
	          // Picture counts are bounded. The swiper or slider loop takes at most 9; the imgroll
	          // loop 5 to 99, so 3 becomes 5 and 150 becomes 99; the accordion 2 to 99.
	          int imgLoopCount = Math.min(dsConfig.getInt( 0, "imgloopcount") , 9) ; 
	          boolean isPictureLoop2 = dsConfig.getInt( 0, "showasimgloop2")==1;
	          int imgLoopCount2 = Math.max(5,Math.min(dsConfig.getInt( 0, "imgloopcount2") , 99)) ; 
	          boolean isShowAsAccordion = dsConfig.getInt( 0, "showasaccordion")==1;
	          int accordionCount = Math.max(2,Math.min(dsConfig.getInt( 0, "accordioncount") , 99)) ; 

 
	          
	          // The rotation frequency is in seconds, at least 1, and is multiplied by 1000
	          // wherever it goes to a client timer.
	          int imgLoopFrequence = Math.max(1, dsConfig.getInt( 0, "imgloopfrequence") );

	          boolean isRoll = false;
	          // The roll flags are stored as strings. Anything that does not parse as an integer
	          // counts as off.
	          try {
	          isRoll = (new Integer(dsConfig.getString( 0, "roll") )).intValue()==1;
	          }catch (Exception e) {
	        	  isRoll = false;
	          }
	          
	          boolean isRoll2 = false;
	          try {
	          isRoll2 = (new Integer(dsConfig.getString( 0, "roll2") )).intValue()==1;
	          }catch (Exception e) {
	        	  isRoll2 = false;
	          }
	          
	          boolean votegroup = dsConfig.getInt(0 , "votegroup")==1;
	          

	          int rowHeight = dsConfig.getInt( 0, "rowheight");
	          int itemImg = dsConfig.getInt( 0, "itemimg");
	          String rollDir = dsConfig.getString( 0, "rolldir");
	          
	          int imgWidth = dsConfig.getInt( 0, "imgwidth");
	          int imgHeight = dsConfig.getInt( 0, "imgheight");
	          String imgWidthUnit = dsConfig.getString( 0, "imgwidthunit");
	          String imgHeightUnit = dsConfig.getString( 0, "imgheightunit");
	        
	          
	          int metroStyle = dsConfig.getInt( 0, "metrostyle"); //0 正常， 1 Metro风格

	          String imgLoopStyle = dsConfig.getString( 0, "imgloopstyle");
		      
	          
	          int summaryLen = dsConfig.getInt( 0, "summarylen"); //新闻文本摘要长度
	          
	          String freemakerTemplate = dsConfig.getString( 0, "freemakertemplate").trim();
	          
	          String viewnewsurl = dsConfig.getString( 0, "viewnewsurl");
	          
	          
		        // Titles are capped at 255 characters unless clipTitle is set. In that case the
		        // style's titlelen applies, and a titlelen of 0 hides titles entirely.
		        int titlelimit = 255 ;
		        if ( clipTitle ) {
		          titlelimit = dsConfig.getInt(0, "titlelen");
		        }
				
				String thisDay = FF.Get_yyyyMMdd_Date(new Date());
				
				// Width and height attributes are omitted when the configured value is 0, so the
				// image keeps its natural size on that axis.
				String W = "";
				if ( imgWidth != 0 ) {
		        	  W = " width=\""+imgWidth+""+imgWidthUnit+"\"";
		        }
		        String H = "";
			    if ( imgHeight != 0 ) {
						H = " height=\""+imgHeight+""+imgHeightUnit+"\"";
				}
			   boolean showOnePicture =  dsConfig.getInt(0, "showonepicture") == 1 ;
			   
			   int showMorePicture = dsConfig.getInt(0, "showmorepicture" );
				
				
				String target = dsConfig.getString(0, "target").trim() ; 
				if ( target.equals("")) target = "_blank" ;
				
			    boolean showContent = dsConfig.getInt(0, "showcontent") ==1;
			    int showcontentLen = dsConfig.getInt(0, "showcontentlen" );

			    boolean realShowOnePicture = false ;
			    
			    // A "-1" sentinel keeps "news_news.id not in (…)" valid however many ids are
			    // added. Equality with "-1" later means the header showed nothing.
			    String alreadyShowNewsId = "-1";
		          
			    // Picture header mode runs only when showonepicture is set and no other picture
			    // layout is active. Up to showmorepicture picture news from the subject subtree
			    // are rendered as image and summary rows. Their ids are recorded, so the main list
			    // below excludes them.
			    if ( showOnePicture && !isPictureList  && !isPictureLoop && !isPictureLoop2 && !isShowAsAccordion) {
				   realShowOnePicture = true ;
				  DataStore_2 dsp =  DataStoreFactory.newDataStore( con ,  "select     *  from news_news where isprivate = 0 and   (  assessor_id >0   ) and ( subject_id in ("+BuildSubjectIDList(con,subjectID)+") )  "+
						   "  and  ispicturenews=1   order by totop desc , totopdate desc ,lastmodifydate  desc  , readcount desc"	   
						   );
				  dsp.setOnceRetrieveCount(showMorePicture);
				   
				  
				  dsp.retrieve(newsWhere);

				  
				  for (int pi = 0 ; pi < dsp.getRowCount() ;pi ++ ) {
					  String img = dsp.getString(pi, "smallimg");
					  
					  String title = dsp.getString(pi, "title");
					  if  ( titlelimit==0) title = "";
					  if  ( title.length() > titlelimit ) {
						  title = title.substring(0,titlelimit);
					  }
				  
					  if ( fontBold  ) {
						  title = "<B>"+title+"</B>";
					  }
					  
					  String href = buildViewNewsHref(viewnewsurl,false,dsp,pi,jumpToOrigin,false);
					  // For public subjects, while NewsHome.newsCached is set, a non-empty
					  // redirect column replaces the computed link.
					  if ( isPublic && NewsHome.newsCached ) {
						  String th = dsp.getString(pi, "redirect");
						  if  ( th.length() > 0 ) {
							  href = th;
						  }
					  }
					  
					  
					  alreadyShowNewsId +=","+dsp.getInt(pi, "id");
					  
					  String t = dsp.getString(pi, "textcontent");
					  
					  t = FF.HTML2Text(t).toString();
					  
					  // The summary is cut to summaryLen characters plus "...", and a summaryLen
					  // of 0 removes it. For example, with summaryLen 40, a 100-character text
					  // becomes 40 characters followed by "...".
					  if  ( t.length() > summaryLen ) {
						  t =  t.substring(0,summaryLen)+"..." ;
					  }
					  
					  if ( summaryLen == 0) {
						  t = "";
					  }
					  
					  
					  if ( title.length() > 0 ) {
						    title =  "<SPAN>"+title+"</SPAN>" ; 
						  }
					  
					  int imgPadding = 5 ;
					  
					  html.append("<div "+mergeCSS(a_style,bottomcss+";"+itemcss+" ; height:"+rowHeight+"px; padding-top:"+imgPadding+"px;padding-bottom:"+imgPadding+"px;")+" onmouseup=\" this.style.backgroundColor='#ffffff';\" onmousedown=\" this.style.backgroundColor='#efefef';\"><a class=\"external\" "+a_style+"  href='"+href+"'   target="+target+">"
					    	    	+"<table width='100%' border=0   cellspacing=0 cellpadding=3 ><TR> <TD  rowspan=2 align='center'  "+W+" ><img  border=0  "+W+" "+H+"      src='"+img+"'></td>"	
					  	    	  );
					  
					  html.append("<td  align='left' colspan=2 style='padding-left:10px; '> "+ title  + "</TD>");
					  html.append("<tr><td style=\"font-size:12px; color:gray;\"> "+t+"</TD><td  align='right' nowrap style=\"font-size:12px; color:gray;\">"+dsp.getInt(pi, "readcount")+"阅</td>");
					  
					  html.append("</TR></table></a></div>");
					  // Separators go only between items, never after the last one.
					  if ( pi < dsp.getRowCount() -1 ) {
					     html.append("<hr size=1 color='#f0f0f0'>");
					  }
				  }
		        }
	          
			    try {
			  // Only an explicit column list is selected. The large text and content columns are
			  // added only for the layouts that read them: the imgroll, accordion, content and
			  // template modes.
			  String cols  = " news_news.id,news_news.unit,news_news.title,news_news.user_id,news_news.groupcode,news_news.origin,news_news.group_id,news_news.title_css , news_news.id_ref, news_news.publish_date,news_news.topic_id,news_news.subject_id,news_news.assessor_id,news_news.assessor_date,news_news.ispicturenews,news_news.issoul,news_news.smallimg,news_news.guid,news_news.totop,news_news.totopdate,news_news.persistdate,news_news.research,news_news.readcount,news_news.announce,news_news.isrss,news_news.rsslink,news_news.redirect,news_news.critiquecount,news_news.locked,news_news.lastmodifydate,news_news.lastcritiquedate ,news_news.price_ls ,news_news.price_db,news_news.price_js,shen,college,academy,major   ";
  			  
			  if ( isPictureLoop2 || isShowAsAccordion || showContent || freemakerTemplate.length() >0 ) {
				  cols += ",news_news.textcontent" ; 
			  }
			  
			  if ( showContent || freemakerTemplate.length() >0 ) {
				  cols += ",news_news.content" ; 
			  }
			  
			  if (isShowAsPhotoList) {
				  cols += " ,news_news.imgcount, news_news.imglist";
			  }

	  
	          String join = "";
	          
	          // Each configured property i becomes a joined column. For example, {name:"color",
	          // type:"varchar"} at index 0 adds "p0.varchar_ as color" and a left join of
	          // news_property p0 on the news id and propertyname 'color'. News without that
	          // property get null in the column.
	          JSONArray ja = getSubjectPropertyConfig(con , unit , subjectID );
	          
	          for (int i =0 ; i < ja.length() ; i++ ) {
	        	 JSONObject item = ja.getJSONObject(i);
	        	 String name = item.getString("name","");
	        	 String type = item.getString("type","");
	        	 String edittype = item.getString("edittype","normal");
	        	 cols += ", p"+i+"."+type+"_  as "+ name;
	        	 join += " left join  news_property p"+i+" on ( p"+i+".news_id=news_news.id and p"+i+".propertyname='"+name+"') ";
	          }
	          
			

			  String sql = "";
			  // The base query keeps non-private, approved news (assessor_id>0) in the subject and
			  // all its descendants. Picture layouts also require ispicturenews=1, and the sort
			  // comes from the style.
			  sql =  "select   "+cols+"  from news_news "+ join +
			  " where  isprivate=0 and  assessor_id >0  and ( subject_id in ("+BuildSubjectIDList(con,subjectID)+") )"+
			  (!isPictureList  && !isPictureLoop && !isPictureLoop2 && !isShowAsAccordion?" ":"  and ispicturenews=1  ")+"  order by " + orderByDefine+"" ;
			  
			  
			  // Vote-group mode replaces the whole query. It returns one row per research title,
			  // or per title when none is set, with the literal id 'votegroup', and the latest
			  // publish date first.
			  if ( votegroup ) {
					sql = "select  'votegroup' as id  , "+DBFunction.dbf_isnull(con)+
					  "( researchtitle ,title) as  title , max( publish_date) as publish_date , "+
					  " max(user_id ) as user_id , max( subject_id) as subject_id  , sum( critiquecount) as critiquecount   from news_news  "+
					  " where  ( assessor_id >0  ) and ( subject_id in ("+BuildSubjectIDList(con,subjectID)+") )   group by "+ 
					  DBFunction.dbf_isnull(con)+"( researchtitle ,title)  "+
					  "  order by  max(publish_date) desc  " ;
			  } 
			  
			  DataStore_2 ds = null;
			  
			  // Integrated subjects read from another data source named by integrate_dsn. The
			  // configured SQL is evaluated by CommonScriptEngine, and a non-null result replaces
			  // it. newsWhere is then replaced entirely by integrate_where with ${key} set to the
			  // escaped keywords, so the group, keyword, property, regional and "for me" clauses
			  // built above are discarded for this source.
			  if ( FF.getIntFromMap(subjectConfig,"integrate_third",0) == 1 ) {
				  thirdCon = DBF.getInstance().getConnection( FF.getStringFromMap(subjectConfig,"integrate_dsn","") );
				  
				  sql = FF.getStringFromMap(subjectConfig,"integrate_sql","");
				  sql = FF.removeNRTab(sql);
				  CommonScriptEngine cse = new CommonScriptEngine(user , "" , "");
				  Object tsql =  cse.$eval(sql, true);

				  
				  if ( tsql != null ) {
					  sql = tsql.toString() ;
				  }
				  
				  ds = DataStoreFactory.newDataStore(thirdCon  ,  sql  );
				  String integrate_where = FF.getStringFromMap(subjectConfig,"integrate_where","");
				  
				  newsWhere = FF.replaceAll( integrate_where ,"\\$\\{key\\}",escapeSqlLiteral(Keys));
				  FF.log(newsWhere);
				  
			  }else{
			  
				  ds = DataStoreFactory.newDataStore(con  ,  sql  );
				  
				  
				  // The "only show" filters are ORed together and then ANDed onto newsWhere. For
				  // example, the featured and pinned flags together give (issoul=1 or totop=1).
				  if ( dsConfig.getInt(0, "onlyshowsoulnews")==1) {
					  filterWhere = FF.appendWhere(filterWhere , "news_news.issoul=1"  ,  "or");
				  } 
				  if ( dsConfig.getInt(0, "onlyshowtotopnews")==1) {
						  filterWhere = FF.appendWhere(filterWhere , "news_news.totop=1"  ,  "or");
				  }
				  if ( dsConfig.getInt(0, "onlyshowimgnews")==1) {
						  filterWhere = FF.appendWhere(filterWhere , "news_news.ispicturenews=1"  ,  "or");
				  }
				  if ( dsConfig.getInt(0, "onlyshowlockednews")==1) {
						  filterWhere = FF.appendWhere(filterWhere , "news_news.locked=1"  ,  "or");
				  }
				  if ( dsConfig.getInt(0, "onlyshowresearchnews")==1) {
						  filterWhere = FF.appendWhere(filterWhere , "news_news.research=1"  ,  "or");
				  }
				  if ( dsConfig.getInt(0, "onlyshowtodaynews")==1) {
						  filterWhere = FF.appendWhere(filterWhere , ds.assembleRetrieve("lastmodifydate", ">=" , FF.Get_yyyyMMdd_Date(new Date())  ) , "or");
				  }
				  
				  // Custom filter: the script engine first runs a function named main. If that
				  // yields null, the configured text is evaluated as an expression, and if that is
				  // also null the raw text is used as SQL.
				  if ( dsConfig.getInt(0, "onlyshowcustomwherenews") == 1  ) {   
					  String fs = dsConfig.getString(0, "onlyshowcustomwhere" ) .trim(); 
				        if ( fs.length() > 0 )  {
					       User cu = User.getUserFromRequest(req);
					       CommonScriptEngine cse = new CommonScriptEngine(cu , "");
						   Object s =  cse.RunScript("main", new Object[]{}, 300);
						   if  ( s == null ) {
							   s =  cse.$eval(fs, true);
						   }
						   if ( s == null) s = fs;
						   FF.log("过滤条件解析结果："+s);
						   filterWhere = FF.appendWhere(filterWhere , s.toString(),  "or");
				        }
				   } 
				  
				  
				  newsWhere = FF.appendWhere(newsWhere ,  filterWhere  ,  "and");
			  }
			   
			 
		
			  // Page size is rows × columns, for example 5 × 2 = 10. Zero becomes 1, and the
			  // picture and accordion layouts override it with their own bounded counts.
			  int pc = showRowCount * showColCount * (isRoll?1:1);
			  
			  if ( pc ==0 ) pc = 1; // 确保至少查询一条数据 
			  
			  if ( isPictureLoop ) pc = imgLoopCount;
			  
			  if ( isPictureLoop2 ) pc = imgLoopCount2;
			  
			  if ( isShowAsAccordion ) pc = accordionCount;
			  
			  // Skips earlier pages plus the configured leading rows. For example, page 3 with a
			  // page size of 10 and ignoretoprowcount 2 skips 22 rows.
			  ds.ignoreTopRow( (PageNo - 1) * pc + ignoretoprowcount  );

			  ds.setOnceRetrieveCount(pc);
			  FF.log(ds.getSelect());
			  FF.log(newsWhere);
			  
			  if ( !alreadyShowNewsId.equals("-1")) {
				  newsWhere = FF.appendWhere( newsWhere   , " news_news.id not in ("+alreadyShowNewsId+")"  , "and");
			  }
			  
			  
			  
				ds.retrieve( FF.appendWhere(FF.appendWhere(newsWhere,forMeWhere1,"and"),forMeWhere2,"and"));

			  
				int RC = ds.getRowCount();
				
				int dbRowCount = ds.getDBRowCount();
				
				
				// A "for me" list falls back step by step. With fewer than 3 matching rows in
				// total it drops forMeWhere1; if still under 3 it drops both and uses the plain
				// newsWhere.
				if ( forMe ) {
					if  (  dbRowCount < 3 ) {
						ds.retrieve( FF.appendWhere(newsWhere,forMeWhere2,"and"));
					}
					dbRowCount = ds.getDBRowCount();
					
					if  (  dbRowCount < 3 ) {
						ds.retrieve( newsWhere);
					}
					
					dbRowCount = ds.getDBRowCount();
				}
				
			  
			  // Ceiling division that never gives 0. For example, 25 rows at 10 per page give 3
			  // pages, and 0 rows give (−1)/10 + 1 = 1, since Java truncates −1/10 to 0.
			  int PageCount= (dbRowCount - 1) /  pc + 1;
			  String navigateHTML = "";
			 
			  String url = "gotoPage";
			   
			  //添加换页code
			  navigateHTML = FF.BuildPageNavigateHTML2(PageNo, pc, PageCount, url );
			  
			  // Reports this page's navigation and row count back to the caller, which is the
			  // cached wrapper. When rows × columns is 0, the navigation is blanked.
			  if ( moreRet != null ) {
				  moreRet.put("navigateHTML", navigateHTML);
				  moreRet.put("thisrowcount", RC+"");
				  moreRet.put("rowcount", RC+"");
				  if ( showRowCount * showColCount == 0 ){
					  moreRet.put("navigateHTML", "");
				  }
			  }
			 
			
			int marqueeheight = dsConfig.getInt(0, "marqueeheight");
			
			// Without an explicit marqueeheight, the height is showrowcount × (image height for
			// picture lists, plus row height) + 2. For example, 5 rows of 24px give 122.
			if ( isRoll) {
			    html.append("<marquee scrollAmount=2 width='100%'  height="+ ( marqueeheight==0 ? "" + (showRowCount*((isPictureList?imgHeight:0) +rowHeight) + 2 ): marqueeheight )+"  direction="+rollDir+" onmouseover=stop() onmouseout=start()>");
			}
			
			String MargueeGuid = DataStoreFactory.newGUID();
			// The GUID's hyphens are removed because the same name later serves as a JavaScript
			// variable name.
			MargueeGuid = "MarqueeDiv" + FF.replaceAll(MargueeGuid,"-","");
			if ( isRoll2 ) {
			    html.append("<div ID='"+MargueeGuid+"' style='width:"+ dsConfig.getString(0, "marqueewidth2") +"px;height:"+dsConfig.getString(0, "marqueeheight2")+"px;overflow:hidden;'>");
			}
			
		
			// directone shows the first row's full article in place of a list, via NewsView,
			// followed by its chart HTML. For research articles it adds the research form and the
			// scripts it needs, and the script block is given the session's subpath value.
			if (dsConfig.getInt( 0, "directone")==1 && RC > 0 ) {
				 String newsid = ds.getString(0 , "id");
				 
				 NewsView nv = new NewsView( req , null , false , newsid , true );
				 String content = FF.getStringFromMap(nv.Info, "content","");
				 
				 html.append( content );
				  
				  String chartHTML = NewsView.buildChartHTML(content , FF.getIntFromMap(nv.Info , "id" ,0) , FF.getIntFromMap(nv.Info,"subject_id",0), 0 , 0 , false, true,true,false,true);
				  html.append( chartHTML );
					

				  
				  if ( FF.getIntFromMap(nv.Info,"research",0) == 1 ) {
					   html.append( NewsView.GetResearchHTML(con , FF.getIntFromMap(nv.Info,"id",0) , FF.getIntFromMap(nv.Info,"subject_id",0) , -1  ,  FF.getIntFromMap(nv.Info,"locked",0) == 1  , FF.getIntFromMap(nv.Info,"state",0)==0 , true , FF.getIntFromMap(nv.Info,"researchwithwriteback",0) == 1 , FF.getIntFromMap(nv.Info,"researchanonymous",0) == 1 , true  , FF.getStringFromMap(nv.Info,"title","") , null  ));
					   
					   String contextPath = (String)req.getSession().getAttribute("wiseoaappsubpath");
					   html.append("<script language='javascript'> gs_wiseoaappsubpath='"+contextPath+"'; </script>\n");
					   
					   html.append("<SCRIPT type='text/javascript' src='js/viewnews.js'></SCRIPT>");
					   html.append("<SCRIPT type='text/javascript' src='js/jsrsClient_rev.js'></SCRIPT>");
				  }
			
			
			}
			  
			  
			  // Template mode binds newslist, subjectid, subject, subsubjectlist, page, pagecount
			  // and countperpage. Each row also gets a primarykey map of Base32-encoded values for
			  // the columns listed in integrate_primarykey; for example "id, code" gives
			  // primarykey.id and primarykey.code. A template error appends the exception message
			  // to the output.
			  if ( freemakerTemplate.length() > 0 ) {
				    
				  	ArrayList list = ds.getData();
				  	
				    
				    Map root = new HashMap();  
				    root.put( "newslist", list );
				    
				    
				    root.put("subjectid", new Integer(subjectID));
				    
				    root.put("subject", subjectConfig );
				    
				    DataStore_2 dsSubSubject =  DataStoreFactory.newDataStore( con ,  "select * from news_subject where disabled=0 and  pid="+subjectID+" order by showorder asc " );
					 dsSubSubject.setBlobUnRetrieve(true);
				 	dsSubSubject.retrieve( );
				 	
					
					
				 	root.put("subsubjectlist",dsSubSubject.getData());
				 	
				    root.put("page", new Integer(PageNo));

				    root.put("pagecount", new Integer(PageCount));
				    root.put("countperpage", new Integer(pc));
				    
				    String integrate_primarykey = FF.getStringFromMap(subjectConfig,"integrate_primarykey",""); 
				    
				    String[] pks  = integrate_primarykey.split(",");
				    for  ( int li = 0 ; li < list.size() ; li++ ) {
				    	HashMap rowMap =(HashMap) list.get(li);
				    	Map pkMap = new HashMap();
				    	rowMap.put("primarykey", pkMap); 
				    	for (  int ki = 0 ; ki < pks.length ; ki++ ) {
				    		String pk  = pks[ki].trim();
				    		if ( pk.equals("")) continue;
				    		String pkValue = FF.getStringFromMap(rowMap,pk,"");
				    		pkMap.put(pk, Base32Coder.encode(pkValue.getBytes()));
				    	}
				    }
				    
				    Configuration cfg = new Configuration();
					cfg.setTemplateLoader(new StringTemplateLoader(freemakerTemplate));
					cfg.setDefaultEncoding("UTF-8");
					try {
					Template t = cfg.getTemplate("");

						StringWriter out = new StringWriter();
						FF.checkNullObjectOfMap(root);
					    t.process(root, out);
					    html.append( out.toString() );
					}catch (Exception e) {
						html.append(e.getMessage());
					}
				    
				    
			}else
			if ( isPictureLoop ) {
				// The "normal" image loop emits swiper markup with autoplay in milliseconds. Any
				// other style emits a pgwSlider list whose CSS class combines the subject id and
				// style, so several sliders on one page initialize independently.
				if ( imgLoopStyle.equals("normal")) {
					html.append("<div class=\"swiper-container\" style=\"height:"+imgHeight+""+imgHeightUnit+" ;width:"+imgWidth+""+imgWidthUnit+";\"   data-space-between='60' data-pagination='.swiper-pagination' data-autoplay=\""+(imgLoopFrequence*1000)+"\">\n");
					html.append("<div class=\"swiper-wrapper\"  style=\"height:"+imgHeight+""+imgHeightUnit+" ;width:"+imgWidth+""+imgWidthUnit+";\" >\n");
					for (int pi = 0 ; pi < ds.getRowCount() ;pi ++ ) {
					  String s = FF.HTML2Text(FF.SafeHTMLSource(null,ds.getString(pi, "title") ,true).trim()).toString();
					  String smallimg = ds.getString(pi, "smallimg");
					  smallimg = FF.replaceAll(smallimg ,"\\\\","/");
					  String href = buildViewNewsHref(viewnewsurl,false,ds,pi,jumpToOrigin,false);
					  
					  html.append("<div class=\"swiper-slide\"  style=\"height:"+imgHeight+""+imgHeightUnit+" ; width:"+imgWidth+""+imgWidthUnit+";\" ><a href=\""+href+"\"><img style=\"height:"+imgHeight+""+imgHeightUnit+" ; width:"+imgWidth+""+imgWidthUnit+";\"  src=\""+smallimg+"\"  alt=\""+s+"\"></a></div>");
					}
					html.append("</div>");
					html.append("<div class=\"swiper-pagination\"></div>");
					html.append("</div>");
				}else {
					html.append("<div   style=' width:"+imgWidth+""+imgWidthUnit+"; height:"+imgHeight+""+imgHeightUnit+";'>");
					String cssClassName = "pgwSlider"+subjectID+"_"+style;
					html.append("<ul class='"+cssClassName+"'>");
					for (int pi = 0 ; pi < ds.getRowCount() ;pi ++ ) {
						String s = "";
						if ( titlelimit > 0 ) {
		                  s = FF.HTML2Text(FF.SafeHTMLSource(null,ds.getString(pi, "title") ,true).trim()).toString();
						  if  ( s.length() > titlelimit ) {
		                    s = s.substring(0,titlelimit)+"..." ;
						  }
						}
					  String smallimg = ds.getString(pi, "smallimg");
					  smallimg = FF.replaceAll(smallimg ,"\\\\","/");
					  
					  if ( fontBold  ) {
						  s = "<B>"+s+"</B>";
					  }
					  
					  String href = "viewnews.jsp?newsid=" +ds.getString(pi, "id") +"&subjectid="+ds.getString(pi, "subject_id") ;
					  String arr ="<A  class=external- href=\""+href+"\" target=\""+target+"\"><div    style=\"width:"+imgWidth+""+imgWidthUnit+" ; height:"+imgHeight+""+imgHeightUnit+";\"></div></A>";
					  html.append("<li><a  class=external-  href=\""+href+"\"  target=\""+target+"\"><img src=\""+smallimg+"\" data-description=\""+s+"\" ></a></li>");
					}
					html.append("</ul></div>");
					
					html.append("</ul></div>");
					html.append("<script type=\"text/javascript\">\n");
					html.append("\t $(document).ready(function(){ \n");
					html.append("\t     \t$('."+cssClassName+"').pgwSlider({ width: '"+imgWidth+""+imgWidthUnit+"', height:'"+imgHeight+""+imgHeightUnit+"'});\n");
					html.append("\t \t}); \n"); 
					html.append("</script>\n");
				}
			}else
			if ( isPictureLoop2 ) {
				
				// Feeds the client ImgRoll_Ctrl a JSON array with one four-element array per row:
				// image, title, summary with detail link, and href, in that order.
				JSONArray  jia = new JSONArray();
				
				for (int pi = 0 ; pi < ds.getRowCount() ;pi ++ ) {
					String img = ds.getString(pi, "smallimg");
					String title = ds.getString(pi, "title");
					  if  ( titlelimit==0) title = "";
					  if  ( title.length() > titlelimit ) {
						  title = title.substring(0,titlelimit);
					  }
					  
					  String href  = buildViewNewsHref(viewnewsurl,false,ds,pi,jumpToOrigin,false);
					  if ( isPublic && NewsHome.newsCached ) {
						  String th = ds.getString(pi, "redirect");
						  if  ( th.length() > 0 ) {
							  href = th;
						  }
					  }
					  
					  
					  alreadyShowNewsId +=","+ds.getInt(pi, "id");
					  
					  String t = ds.getString(pi, "textcontent");
					  
					  if  ( t.length() > summaryLen ) {
						  t =  t.substring(0,summaryLen)+"..." ;
					  }
					  
					  t += "[<A   class=external-  href='"+href+"'   target="+target+">详细</a>]";
					  
					  // A summaryLen of 0 blanks the text after the detail link was appended, so
					  // in that case the link is dropped as well.
					  if ( summaryLen == 0) {
						  t = "";
					  }
					  String smallimg = ds.getString(pi, "smallimg");
					  smallimg = FF.replaceAll(smallimg ,"\\\\","/");
					  
					  JSONArray item = new JSONArray();
					  
					  item.put(smallimg);
					  item.put(title);
					  item.put(t);
					  item.put(href);
					  jia.put(item);
				}
				  
				
				String tid = "abc"  ;
				
				html.append("<div class='imgroll_wrap' id="+tid+"></div>\r\n");
				html.append("<script src='js/imgroll.js'></script>\r\n");
				html.append("<script type='text/javascript'>\r\n");
				html.append(" var  _"+tid+" = new ImgRoll_Ctrl('"+tid+"' );\r\n");
				html.append("_"+tid+"._opt = "+jia.toString()+";\r\n");
				html.append("_"+tid+".start();\r\n");
				html.append("</script>\r\n");
				
			}else
			if ( isShowAsAccordion ) {
				
				// Accordion layout: each title is rendered vertically, one character per line. The
				// label column is fontSize × 2 + 7 wide, which is 31 for size 12. The image width
				// is imgWidth minus (label + 2) per item minus 1; for example 600 − 33 × 5 − 1 =
				// 434 for five items.
				String guid = DataStoreFactory.newGUID();
				
				html.append("<div class=\"accordionWrapper\" id=\""+guid+"\">");
				for (int pi = 0 ; pi < ds.getRowCount() ;pi ++ ) {
					String img = ds.getString(pi, "smallimg");
					
					String title = ds.getString(pi, "title");
					
					String title_br = "";
					for ( int bi = 0 ; bi < title.length() ; bi++ ) {
						title_br += "<br>"+title.substring(bi,bi+1);
					}
					
					  if  ( titlelimit==0) title = "";
					  if  ( title.length() > titlelimit ) {
						  title = title.substring(0,titlelimit);
					  }
					  
					  String href = buildViewNewsHref(viewnewsurl,false,ds,pi,jumpToOrigin,false);
					  if ( isPublic && NewsHome.newsCached ) {
						  String th = ds.getString(pi, "redirect");
						  if  ( th.length() > 0 ) {
							  href = th;
						  }
					  }
					  
					  alreadyShowNewsId +=","+ds.getInt(pi, "id");
					  
					  String t = ds.getString(pi, "textcontent");
					  
					  if  ( t.length() > summaryLen ) {
						  t =  t.substring(0,summaryLen)  ;
					  }
					  t += "<A  class=external-   href='"+href+"'   target='"+target+"'>";
					  
					  String smallimg = ds.getString(pi, "smallimg");
					  smallimg = FF.replaceAll(smallimg ,"\\\\","/");

					  int w = fontSize*2+7;
					  
					  html.append("<div class='set set"+(pi+1)+"'>");
					  html.append("<div class=title  title='"+title+"'><table border=0  style='width:"+w+"px;height:"+imgHeight+"px; padding-left:"+(fontSize/2-3)+"px;font-size:"+fontSize+"px;' >"+"<tr><td valign='top' align='middle' style='color:white'><div style='overflow:hidden; width:100%; height:"+imgHeight+"px;'>"+title_br+"</div></td></tr></table></div>");
					  html.append("<div class=content>"+t+"<img src='"+smallimg+"' style='display:block' width=\""+(imgWidth-(w+2)*ds.getRowCount()-1)+"\"  height=\""+imgHeight+"\" /></a></div>");
					  html.append("</div>");
				}
				
				html.append("</div>");
				   
				html.append("<script language=\"javascript\" type=\"text/javascript\">\n");
				html.append("$(document).ready(function() { \n");
				html.append(" $(\"#"+guid+"\").msAccordion({defaultid:1, autodelay:"+imgLoopFrequence+"});\n");
				html.append("   }\n");
				html.append(" ) \n");
				html.append("</script>\n");
				
				
			}else
			{
			    
			    // The default table layout runs one pass per filter expression. A normal list has
			    // a single empty filter. A timeline has one "year(lastmodifydate)==y" filter per
			    // distinct year, in order of first appearance, and its header lists the years in
			    // descending order.
			    ArrayList<String> filterExpression = new ArrayList<String>();
			    	
			    if ( !showAsTimeline ) {
			    	filterExpression.add("");
			    }
				DateTool dt = new DateTool();
				
			    ArrayList<Integer> yearList = new ArrayList<Integer>();
			    if ( showAsTimeline ) {
			    	for ( int yi = 0 ; yi < ds.getRowCount() ; yi ++) {
			    		Date d = ds.getDate(yi, "lastmodifydate");
			    		if ( d == null ) continue; 
			    		int y = dt.getYear(d);
			    		if  ( !yearList.contains(y) ) {
			    			yearList.add(y) ;
					    	filterExpression.add(" year(lastmodifydate)=="+y);
			    		}
			    	}
			    	Collections.sort(yearList);
			    	Collections.reverse(yearList);
			    	
			    	html.append("<table border=0 cellspacing=0 cellpading=0   style=' border-bottom:1px solid "+timelineColor+";'><tr><td>&nbsp;&nbsp;</td>");
			    	for ( int yi = 0 ; yi < yearList.size();yi ++ ) {
			    		int y = yearList.get(yi).intValue();
			    		html.append("<td  nowrap id="+style+"_timeline_top_"+subjectID+"_"+yi+" onclick=\" activeTimeline('"+style+"',"+subjectID+","+yi+",'"+timelineColor+"'); \"   style=' cursor:hand; font-family:Arial; font-size:"+fontSize+"px;padding:5px;'>&nbsp;&nbsp;"+y+"&nbsp;&nbsp;</td>");
			    	}
			    	html.append("<td  style='width:50px' >&nbsp;</td></tr></table><br><br>");
			    }
			    
			    
				for ( int fi = 0 ; fi < filterExpression.size() ; fi++ ) {
					
					// The filter is applied to the rows already retrieved, and RC is then
					// recounted, so each timeline year renders only its own rows.
					ds.setFilterBy(  filterExpression.get(fi) );
					ds.filter();
					RC = ds.getRowCount();

					String lastMonth ="";
					
					html.append("<div id= "+style+"_detail_timeline_"+subjectID+"_"+fi+">");
					html.append(" <div style=\"*zoom:1;\">");
					html.append("<table  border='0'    cellpadding='0'  cellspacing='0'   "+tableStyle+"> ");
					// Integer percentage per column, so 3 columns give 33.
					String colWidth = String.valueOf((int)(100.0 / showColCount ));
					
					boolean showReadCount = dsConfig.getInt( 0, "shownewsreadcount")==1; 
					
					// Rows go up to showrowcount, doubled while rolling, and never exceed RC. The
					// cell index is r × columns + c, and it stops at the row count. For example, 2
					// columns with RC 5 render cells 0 to 4 and break at 5.
					for (int r = 0; r < Math.min( showRowCount * (isRoll?2:1) , RC); r++) {
						int i = r ; 
						html.append("<TR>");
						for ( int c = 0 ; c < showColCount ; c++) {
							i = r  * showColCount + c ; 
							if ( i+1 > RC ) break;
							String thisMonth  = ""+ dt.getMonth( ds.getDate(i, "lastmodifydate") );
							// Timelines insert a month heading whenever the month of
							// lastmodifydate changes from the previous cell.
							if ( showAsTimeline && (!thisMonth.equals(lastMonth) ) )  {
								  html.append("<td><table border=0 cellspacing=0 cellpadding=0 style=\"width:100%; \"  ><tr>");
								  html.append("<td  style=' height:48px;background-image:url(image/timeline_hline.gif);font-size:"+(fontSize+2)+"px;  '><div style='width:60px'>●&nbsp;&nbsp;"+thisMonth+"月</td></td><td  style='background-image:url(image/timeline_plus.gif) ; background-position: center top ;' ><IMG alt=* src='"+builditemImg( itemImg ,  i )+"' style='visibility:hidden;'  align='center'></td><td style='width:40px;background-image:url(image/timeline_hline.gif)'><div style='width:10px;'></div></td><td style='width:90%'></td>");

								  html.append("</tr></table></td></tr><tr>");
								  lastMonth = thisMonth;
							}
							
							String s = FF.HTML2Text(FF.SafeHTMLSource(null,ds.getString(i, "title") ,true).trim()).toString();
							boolean needAdddot = false;
							// Titles cut to titlelimit are flagged for a trailing "...". Each
							// status icon shown before a flagged title removes one more character
							// before the dots are added.
							if ( clipTitle ) {
								if  ( s.length() > titlelimit ) {
									s = s.substring(0,titlelimit);
									needAdddot = true;
								}
							}
							if  ( titlelimit==0) {
								s = "" ;
								needAdddot = false;
							}
							
							String prefix = "";
							
							if ( s.length() > 0 && dsConfig.getInt(0, "showiconsignbeforetitle" )==1) {
								if ( ds.getInt(i, "totop")==1) {
							    	if ( needAdddot ) s = s.substring( 0 , s.length()-1);
							    	prefix = "<img src='image/move_top12.gif' border=0 align='absmiddle' title='被置顶'>" + prefix ; 
							    }
								if  ( ds.getInt(i, "ispicturenews") == 1   ) { 
							    	if ( needAdddot ) s = s.substring( 0 , s.length()-1);
							    	prefix = "<A  class=external- href='"+ds.getString(i,"smallimg")+"' target='_blank'>" +
											"<img src='image/img12.gif' border=0 align='absmiddle' title='点击查看缩略图'>" + "</A>" + prefix ; 
							    }
							    if  ( ds.getInt(i, "issoul") == 1 ) {
							    	if ( needAdddot ) s = s.substring( 0 , s.length()-1);
							    	prefix = "<img src='image/soul12.gif' border=0 align='absmiddle' title='精华'>" + prefix ; 
							    }
							    if ( ds.getInt(i, "locked")==1) {
									if ( needAdddot ) s = s.substring( 0 , s.length()-1);
									prefix = "<img src='image/lock12.gif' border=0 align='absmiddle' title='被锁定，不允许再投票或回复'>"+prefix;
								}
							}
							
							// Both dates are truncated to whole days. The "new" badge shows when
							// dt.isAfterDate reports the publish day as after the day two days
							// before today.
							Date publish_date = dt.yyyyMMdd2Date(dt.date2yyyymmdd(ds.getDate(i, "publish_date")));
							Date yestoday = dt.nextDate(dt.yyyyMMdd2Date( dt.date2yyyymmdd(new Date())) , -2 );
							String suffix = "";
							if ( dt.isAfterDate( publish_date ,  yestoday )) {
								suffix =  "<img src='image/new.gif' border=0 align='absmiddle'>";
							}
							
							if  ( needAdddot ) {
								s = s + "..." ;
							}
							if ( fontBold  ) {
								s = "<b>"+s+"</b>";
							}
							
							// The bracketed prefix uses the subject's configured name, or its id
							// when the name is missing.
							if ( showsubjectinfo ) {
								  subjectConfig = dalnerio.news.jstl.SubjectInfoCache.getSubjectConfig(con ,subjectID);
								  prefix = "【"+ FF.getStringFromMap(subjectConfig,"name",subjectID+"") +"】" + prefix;
							}
							
							if ( showCritiqueCount == 1 ) {
								s += "<span title='回复次数'>["+ds.getInt(i, "critiquecount")+"]</span>";
							}
							
						    String href = buildViewNewsHref(viewnewsurl,votegroup,ds,i,jumpToOrigin,isShowAsPhotoList);
						    
						    // Photo lists open a client-side browser with the imglist JSON. Double
						    // quotes are swapped for single ones, so the call fits inside the
						    // double-quoted href.
						    if  ( isShowAsPhotoList  ) {
						    	href = "javascript:browserPhotos( "+FF.replaceAll( ds.getString(i, "imglist"),"\"","'")+" );";
						    }
						    
						    if ( isPublic && NewsHome.newsCached ) {
								  String th = ds.getString(i, "redirect");
								  if  ( th.length() > 0 ) {
									  href = th;
								  }
							}
						    
							// Picture lists show image cells. The goods variant in a single column
							// adds the price, the seller and buy buttons beside the image.
							if  ( isPictureList )
							{
								if  ( showColCount==1 && isGoods ) 
								{
								  html.append("  <TD  align='center'  valign='middle' class=dotline ><A   class=external-  href='"+href+"'   target=_blank title='"+FF.SafeHTMLSource(null,ds.getString(i, "title") ,true)+"' ><IMG  border=0 "+W+" "+H+"  src='"+ds.getString(i, "smallimg")+"' align='center' ></td>");
								  html.append("<td style='pading-left:20px;padding-right:20px;'   class=dotline >"+s+"<br>");
								  html.append(" 零售价： "+ds.getDouble(i,"price_ls")+"<br>");
								  html.append("商&nbsp;&nbsp;家： "+ds.getInt(i,"userid")+"</td>");
								  html.append("<td valign='middle' align='center'   class=dotline  ><table border=0><tr><td><img src='image/button_buy.jpg'></td></tr><tr><td><img   src='image/button_coll.jpg'></td></tr><tr><td><img src='image/button_comp.jpg'></td></tr></table>");
								}else
								{
								  html.append("  <TD width='"+colWidth+"%'  align='center'  valign='middle'><A  class=external-   href='"+href+"'   target="+target+" title='"+FF.SafeHTMLSource(null,ds.getString(i, "title") ,true)+"' ><IMG  border=0 "+W+" "+H+"  src='"+ds.getString(i, "smallimg")+"' align='center' >");
								  if ( s.length() > 0 ) {
								    html.append("<br><table width='100%' border='0'  cellpadding='0'  cellspacing='0'  "+tableStyle+"><tr><td valign='middle' align='center'  height="+rowHeight+"> "+s+"</td></tr>");
									if  ( isGoods ) {
										html.append("<tr><td valign='middle' align='center'  > 零售价： "+ds.getDouble(i,"price_ls")+"</td></tr>");
										html.append("<tr><td valign='middle' align='center'  > 商&nbsp;&nbsp;家： "+ds.getInt(i,"userid")+"</td></tr>");
										html.append("<tr><td valign='middle' align='center'  ><img src='image/button_buy.jpg'>&nbsp;<img   src='image/button_coll.jpg'>&nbsp;<img src='image/button_comp.jpg'></td></tr>");
									}
									html.append("</table>");
								  }
								}
							}
							else
							{
								// Horizontal rolling needs unwrapped cells, so the row scrolls as
								// one line.
								String wrap = isRoll&& (rollDir.equals("left") || rollDir.equals("right")) ? " nowrap ":""; 
						  	    html.append("  <TD "+wrap+" style=\"width:"+colWidth+"% ; height:"+rowHeight+"px; \"   valign='middle'  >");
						  	    
						  	    html.append("<table border=0 cellspacing=0 cellpadding=0  style=' width:100%; "+bottomcss + itemcss+"; '><tr>");
						  	    
							  	if (showDate && showDateOnLeft )  
								{
									 i = r ; 
								     Date d =ds.getDate(i, "lastmodifydate");
								     String rq;
								     if ( d==null ) {
								    	rq = "";
								     }else {
								    	rq  = FF.date2String(d, showDateFormat);
								     }
								     html.append("<td nowrap style='width:60px'  align='center'  title='最后修改时间'><div style='width:60px;'>"+rq+"</div></TD>");
								}
						  	    
						  	    
						  	    html.append("<td "+(showAsTimeline?" style='background-image:url(image/timeline_vline.gif) ' ":"")+" >");
						  	    if ( s.equals("" ) ) suffix = "";
						  	    // Metro style divides the line height by 2, leaving room for the
						  	    // author, date and read-count line added below with a <br>. For
						  	    // example, a rowHeight of 40 gives 20.
						  	    html.append("<IMG alt=* src='"+builditemImg( itemImg ,  i )+"'   align='center'></td><td width='99%' align='left'    style='height:"+rowHeight+"px; vertical-align:middle;line-height:"+(rowHeight/(metroStyle+1))+"px;  ' >"+prefix+"<A   class=external- "+mergeCSS(a_style,ds.getString(i, "title_css"))+"   href=\""+ href+"\"   target="+target+" title='"+FF.SafeHTMLSource(null,ds.getString(i, "title") ,true)+"'   >"
											+s+suffix);
											
									
									if  ( isShowAsPhotoList ) {
											String imgList = ds.getString(i, "imglist");
											JSONArray jaa = new JSONArray(imgList);
											html.append("<div style='text-align:center;over-flow:hidden;'>");
											for (int ai = 0 ; ai < 3 ; ai++ ) {
												JSONObject js = jaa.getJSONObject(ai);
												String imgURL = js.getString("url","");
												String alt  =js.getString("alt","");
												String paddingLeft = "padding-left:0px;";
												String paddingRight = "padding-right:5px;";
												if  ( ai==1) {
													paddingLeft = "padding-left:5px;" ;
													paddingRight = "padding-right:5px;";
												}
												if  ( ai==2) {
													paddingLeft = "padding-left:5px;" ;
													paddingRight = "padding-right:0px;";
												}
												int w = 34;
												if  ( ai!=1) w = 33;
												
												html.append("<img src=\""+imgURL+"\" style='width:"+w+"%;  height:"+imgHeight+""+imgHeightUnit+"; box-sizing:border-box; "+paddingLeft + paddingRight+"  ' >");
											}
											html.append("</div>");
											
									}
									html.append(" </A>");
											
								
								if (metroStyle == 1 ) {
									html.append("<br>作者："+"<b>"+ds.getInt(i, "userid")+"</b>"+"&nbsp; 发布日期："+"<b>"+FF.Get_yyyyMMdd_Date(ds.getValue(i, "publish_date"))  +"</b>"+" 阅读次数："+ " <b>"+ds.getInt(i, "readcount")+"</b>" );
								}
								  
								// Without date or read-count cells the item table is closed at
								// once. Otherwise the right-hand cells are appended before it is
								// closed.
								if  (!showDate && !showReadCount) {
									html.append("</td></tr></table>");
								}else {
									  html.append("</td>");
									  s = "";
									  if ( showDate && !showDateOnLeft ) {
										  i = r ; 
									     Date d =ds.getDate(i, "lastmodifydate");
									     String rq;
									     if ( d==null ) {
									    	rq = "";
									     }else {
									    	rq  = FF.date2String(d, showDateFormat);
									     }
										  s += "<TD align='right'   nowrap><SPAN class=gray title='最后修改时间'>"+rq+"</SPAN></TD>";
									
									  }
									  if (showReadCount) {
								          s += "<TD align='right'  width=35 nowrap><SPAN title='点击次数'>"+ds.getString(i, "readcount")+"</SPAN></TD>";
									  }
									  html.append(s+"</tr></table>");
								  }
								 
								
							}
							// With a positive showcontentlen, plain text is cut to that length
							// with a detail marker. With 0 or less, the full stored content is
							// shown, wrapped in the news link.
							if ( showContent ){
								String t = "";
								if ( showcontentLen > 0 ) {
									t = ds.getString(i, "textcontent");
								    if ( t.length() > showcontentLen  ) {
									    t = t.substring(0,showcontentLen)+"...[详细]";
								    }
								    t = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+t;
							    }else {
								    t= ds.getString(i, "content");
								    t = "<A   class=external-  "+mergeCSS(a_style,ds.getString(i, "title_css"))+"  href='"+ href+"'   target="+target+"'>"+t+" </A>";
							    }
							    html.append("<div style='padding-top:5px;padding-bottom:5px;padding-left:16px; font-size:12px;' >"+t+"</div>");
							}
							html.append("</TD>");
						}
						html.append("</TR>");
					}
					html.append("</table>  ");
					html.append("</div>  ");
					html.append("</div>  ");
				}
				
				// Timelines repeat the year bar below the list, and a script activates the first
				// year 100ms after load.
				if ( showAsTimeline ) {
					html.append("<br><br><br><br><table border=0 cellspacing=0 cellpading=0   style=' border-bottom:1px solid "+timelineColor+";'><tr><td>&nbsp;</td>");
			    	for ( int yi = 0 ; yi < yearList.size();yi ++ ) {
			    		int y = yearList.get(yi).intValue();
			    		html.append("<td  nowrap id="+style+"_timeline_bottom_"+subjectID+"_"+yi+" onclick=\" activeTimeline('"+style+"',"+subjectID+","+yi+",'"+timelineColor+"'); \"   style=' cursor:hand; font-family:Arial; font-size:"+fontSize+"px;padding:5px;'>&nbsp;&nbsp;"+y+"&nbsp;&nbsp;</td>");
			    	}
			    	html.append("<td  style='width:50px' >&nbsp;</td></tr></table><br><br>");
			    	html.append("<script type='text/javascript'>\n setTimeout( 'activeTimeline(\""+style+"\","+subjectID+" ,0,\""+timelineColor+"\")' , 100);\n"+"</script>");
				}
				
			}
			// Closes the roll2 container and starts the client Marquee on it, using the style's
			// direction code, speed and the box width and height.
			if ( isRoll2 ) {
				html.append("</div>");
				html.append("<script>\r\n");
				html.append(" var "+MargueeGuid+" =new Marquee({\r\n");
				html.append("  MSClassID:'"+MargueeGuid+"',\r\n"); //显示滚动的Div的ID
				String rolldir2 = dsConfig.getString(0, "rolldir2");
				html.append("  Direction:"+rolldir2+", \r\n");//0-向上,1-向下,2-向左,3-向右
				html.append("  Step: 1,\r\n");//滚动速度,建议采用1,2,3...
				html.append(" Timer\t  : "+dsConfig.getInt(0, "marqueespeed2")+", \r\n");//滚动频率,1秒=1000
				html.append(" WaitTime  : 0, \r\n");//滚动停顿时间,1秒=1000
				
				int ScrollStep = 10;
				if ( rolldir2.equals("0") || rolldir2.equals("1") ) {
					ScrollStep = imgHeight + 5 ; 
					if ( dsConfig.getInt(0, "titlelen")>0 )
					   ScrollStep += dsConfig.getInt(0, "rowheight"); 
					ScrollStep = dsConfig.getInt(0, "marqueeheight2");
				}else {
					ScrollStep = imgWidth + 5;
				}
				html.append("  Width:"+dsConfig.getInt(0, "marqueewidth2")+",\r\n");//滚动区宽度(像素)
				html.append("  Height:"+dsConfig.getInt(0, "marqueeheight2")+"  \r\n");//滚动区高度(像素)
				html.append("  });\r\n" );
				html.append("  "+MargueeGuid+".Start(); \r\n" );
				html.append("</script> ");
			}
			  if ( isRoll) {
					html.append("</marquee>");
			  }
			  
			  // Sub-subjects are rendered recursively with boxid −99, so each returns bare HTML
			  // without a box. They use the style named in showsubsubjectwithstyle and receive
			  // null propertys and moreRet.
			  if ( dsConfig.getInt(0, "showsubsubject") == 1 ) {
				  String tstyle = dsConfig.getString(0, "showsubsubjectwithstyle");
				  

				  DataStore_2 dsSubSubject =  DataStoreFactory.newDataStore( con ,  "select * from news_subject where disabled=0 and  pid="+subjectID+" order by showorder asc " );
				  dsSubSubject.setBlobUnRetrieve(true);
				  dsSubSubject.retrieve( );
				
				  for (int si = 0 ; si < dsSubSubject.getRowCount() ;si ++ ) {
					  String ts = BuildSubjectNewsListHTML(req, con, dsSubSubject.getInt(si, "id") , true, 1, -99 ,unit , groupCode, tstyle , null , null , subjectMoreURL , PageNo, Keys, shen , college , academy , major , forMe);
					  html.append(ts);
				  }
			  }
			  
			  String containerCSS = dsConfig.getString(0, "containercss");
			  if  ( leftpadding > 0  || rightpadding >0 || !containerCSS.equals("")  ) {
				  // Padding or container CSS wraps the whole list in an extra div, inserted at the
				  // front of the buffer.
				  html.insert(0,"<div  style=' padding-left:"+leftpadding+"px;padding-right:"+rightpadding+"px;"+containerCSS+" ' >");
				  html.append("<div>");
			  }
			  
	
			  // boxid −99 marks a nested call: the caller wants bare HTML, not the boxed form.
			  if ( boxid == -99 )  return html.toString();
		
				// GetBox yields only "@body", so the title and more placeholders are not found.
				// The list HTML then becomes the whole box, and sb, which is otherwise empty,
				// becomes the result. Any exception leaves sb empty, so failures return an empty
				// string.
				String box = GetBox(req, con, boxid ,false , unit);
		
				
				sb = new StringBuffer(box);
				String title = SubjectID2Name( con , subjectID);
				
				int p = sb.indexOf("@title");
				    if (p >= 0) {
				    	sb.replace(p, p + 6, "&nbsp;" +title);
				    }
				p = sb.indexOf("@more");
				    if (p >= 0) {
				    	sb.replace(p, p + 5,   subjectMoreURL + "subjectid=" + String.valueOf(subjectID));
				    }
				    p = sb.indexOf("@body");
				    if (p >= 0) {
				    	sb.replace(p, p + 5,html.toString());
				    }
			}catch (Exception e) {
			}
		}catch (Exception e) {
			
        }finally {
          if ( thirdCon != null ) DBF.getInstance().ReleaseConnection(thirdCon);
          if ( userCon != null ) DBF.getInstance().ReleaseConnection(userCon);
        }
		
		return sb.toString();
		
	}
	
	/**
	 * Chooses the bullet image for a row. 0 returns text that closes the surrounding src quote and
	 * hides the image, so it works only inside src='…'. 169 numbers the rows, so row 0 gives
	 * image/order/1.gif; any other value gives image/item/<n>.gif.
	 */
	public static String  builditemImg(int itemImg , int row ) {
		if ( itemImg == 0 ) return "image/blank.gif'  style='display:none;";
		if ( itemImg == 169 ) return "image/order/"+(row+1)+".gif";
		return "image/item/"+itemImg+".gif";
	}		
		
	/**
	 * Inserts extra CSS before the closing quote of a single-quoted style attribute. For example,
	 * " style='color:#000;'" plus "font-weight:bold" gives "
	 * style='color:#000;;font-weight:bold;'". a_style must end with that quote and be non-empty.
	 */
	public static String mergeCSS(String a_style , String moreCss) {
		
		a_style = a_style.substring(0,a_style.length()-1); // 去掉末尾的单引号
		a_style += ";"+moreCss+";'" ; 
		return a_style ; 
	}
	
	/**
	 * Returns the subject id and all its descendants as a comma list for SQL IN clauses. The order
	 * is depth-first, parent before children, with one query per subject. For example, 3 with
	 * children 5 and 8, where 5 has child 9, gives "3,5,9,8".
	 */
	static public String BuildSubjectIDList(Connection con , int subjectid) {
		StringBuffer sb = new StringBuffer(1024);
		BuildSubjectIDList( con  , subjectid,  sb);
		return sb.toString();
	}
	
	static public void BuildSubjectIDList(Connection con , int subjectid , StringBuffer sb)  {

		// A comma goes before every id except the first, since the buffer is empty only at the
		// start.
		if ( sb.length() > 0 )  sb.append(",");
		sb.append( subjectid );
		
		DataStore_2 ds = DataStoreFactory.newDataStore(con , "select id from news_subject where pid="+String.valueOf(subjectid));
		ds.retrieve();
		for (int i = 0 ; i < ds.getRowCount() ; i++ ) {
			BuildSubjectIDList( con  , ds.getInt( i , "id") , sb);
		}
		
		return ;
	}
	
	/**
	 * The box template is just the body placeholder, whatever arguments are passed.
	 */
	static public String GetBox(HttpServletRequest req , Connection con, int boxid, boolean isConfig ,int unit) {

		return "@body";
	}
	
	static public String GetBox(HttpServletRequest req , Connection con, String boxid, boolean isConfig ,int unit) {
		int box_id = FF.String2Int(boxid);
		return GetBox(req, con, box_id, isConfig, unit);
	}
	
	/**
	 * Returns the name only when exactly one row matches. Otherwise it returns a fixed "no such
	 * subject" text.
	 */
	static public String SubjectID2Name(Connection con , int id) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con , "select name  from news_subject where id="+String.valueOf( id ) );
		ds.retrieve();
		if  ( ds.getRowCount()==1) {
			return ds.getString(0, "name");
		}
		return "不存在的栏目";
	}

	public static boolean canWriteNewsInSubject(Connection con, int subjectid, int userid) {
		return true;
	}
	
	
	
	public static int  getCourseId( Connection con , int id ) {
		return 0 ;
	}
	
	public static boolean isCourseTeacher(Connection con , int subjectid, int userid) {
		return isCourseTeacher( con , subjectid, userid, true);
	}
	
	// 是否是课程教师 
	public static boolean isCourseTeacher(Connection con , int subjectid, int userid , boolean withDateLimit) {
		if ( subjectid == 0 ) return false;
		
		DataStore_2 ds = DataStoreFactory.newDataStore( con ,  "select startdate , enddate ,  student_alluser ,student_config  , student_excludeuser    from   edu_teachingplan_set   where  disabled=0  and courseid="+subjectid);
	   ds.retrieve();
	   if ( ds.getRowCount() == 0 ) return false;
	   Date startdate = ds.getDate(0,"startdate");
	   Date enddate = ds.getDate(0,"enddate");
	   
	   try {
	   
	   if ( withDateLimit) {
		   Date now = new Date();
		   if ( now.before(startdate)) {
			   FF.log("课程在"+FF.Get_yyyyMMdd_Date(startdate)+"才允许访问");
			   return false;
		   }
		   if ( now.after(enddate)) {
			   FF.log("课程在"+FF.Get_yyyyMMdd_Date(enddate)+"后禁止访问");
			   return false;
		   }
	   }
	   
	   
	   if ( FF.GetIntFromSQL( con , "  select count(id) from edu_course_teacher where  courseid="+subjectid+" and userid="+userid) > 0 ) {
		   return true;   
	   }
					
	   }catch (Exception e ) {
		   FF.log(e.getMessage());
		   return false;
	   }
	   return false;
	}
	
	/**
	 * True when the user is listed as teacher on any course.
	 */
	public static boolean isTeacherEver(Connection con , int userid) {
		if ( FF.GetIntFromSQL( con , "  select count(id) from edu_course_teacher where  userid="+userid) > 0 ) {
			   return true;   
		}
		return false;
	}
	
	public static boolean isCourseStudent(Connection con , int subjectid, int userid) {
		return isCourseStudent( con , subjectid, userid, true);
	}
	
	//是否是课程学生 
	public static boolean isCourseStudent(Connection con , int subjectid, int userid, boolean withDateLimit) {
		return true;
	}
	
	
	
	/**
	 * The id is first mapped through getCourseId. The first person must pass the teacher check and
	 * the second the student check, and a failure in either returns false.
	 */
	static public boolean someOneIsTeacherOfOtherOnCourse(Connection con , int courseid, int someone , int otherone  ) {
		courseid = getCourseId( con ,  courseid);
		
		boolean b = isCourseTeacher( con ,  courseid, someone);
		if  ( !b) return false;

		
		b = isCourseStudent( con ,  courseid, otherone);
		if  ( !b) return false;
		
		return true;
	}
	
	
	public static boolean canEditNews(HttpServletRequest req ,  Connection con , int subjectid , int userid , DataStore_2 newsDs , HashMap moreReturn) {
	    return true;
	}
	
	static public String subjectTimeSwitchTest(Connection con , HashMap subjectConfig) {
		return "";
	}
	
	static public boolean canViewNews(Connection con , int subjectid, int userid , DataStore_2 newsDs , HashMap moreReturn) {
	      return true;
	}
	
	public static void getUserListByConfig(Connection con, String executorid, String groupCode, ArrayList actorList) {

	}


	/**
	 * Returns the remote home page through a single cache key that ignores fileName, so whichever
	 * file is fetched first is served for all names. A cached value of 100 characters or fewer is
	 * fetched again and re-stored on each call, so an empty result from a failed download is
	 * retried next time.
	 */
	public static String getCachedHomePageHTML(String fileName) {
			  int refreshPeriod = -1;

			  String key = key_homeCache ;
			  addNewsCacheKey(key);
			  String ret = "";
			  try {
			      // 从缓存中获取数据
			      ret = (String) newsCache.getFromCache(key, refreshPeriod);
			      if ( ret.length()>100 ) {
			    	  return ret;
			      }
			      
			      ret = getHomePageHTML(fileName);
		    	  newsCache.putInCache(key, ret);
			      
			  } catch (NeedsRefreshException nre) {
			    try {
			      // Content is not available or stale
			      ret = getHomePageHTML( fileName );
			      newsCache.putInCache(key, ret);
			    } catch (Exception ex) {
			      // We have the current content if we want fail-over.
			      ret = (String) nre.getCacheContent();
			      // It is essential that cancelUpdate is called if the
			      // updated content could not be created and the old content
			      // although available is not going to be used.
			      newsCache.cancelUpdate(key);
			     
			    }
			  }

		      return ret;
	}
	
	/**
	 * Downloads Server.getHomeURL() plus fileName in 4KB chunks. The bytes are decoded with the
	 * platform's default charset, because new String(byte[]) takes no charset. Any failure leaves
	 * the result as "", and the streams are closed again in finally with their errors ignored.
	 */
	static public String getHomePageHTML(String fileName) {
	  String ret = "";

	
	  BufferedInputStream bis = null ; 
	  BufferedOutputStream bos = null;
	  
	  try {
		   URL url = new URL(Server.getHomeURL()+fileName );

		   URLConnection urlcon = url.openConnection();
		   urlcon.setRequestProperty("Content-Type","application/octet-stream");
		   urlcon.setUseCaches(false);
		   bis = new BufferedInputStream(urlcon.getInputStream());

		   ByteArrayOutputStream ba = new ByteArrayOutputStream();
		   bos = new BufferedOutputStream(ba);
		   
		   byte[] buffer = new byte[4096];
		   
		   int actually = 0;
          
		   actually = bis.read(buffer);

		   // InputStream.read returns 0 only for a zero-length buffer. With this 4096-byte buffer
		   // the loop ends at −1.
		   while( actually > 0 )  // EOF 是 -1 ; 
		   {
		       bos.write(buffer, 0, actually);
		       actually = bis.read(buffer);
		   }

		   bos.flush();
		   
		   ret = new String(ba.toByteArray());
		   
		   bos.close();
		   bis.close(); 
	  }catch (Exception e) {
	  }finally {
		try {
		if( bis != null) bis.close();
		}catch ( Exception e) {
			
		}
		
		try {
		if( bos != null) bos.close();
		}catch ( Exception e) {
			
		}		  
	  }
	  return ret;
	}

	static public boolean subjectSendRedirect(HttpServletRequest req, HttpServletResponse res) {
		return false;
	}

	private static int getTemplateIdOfParentSubject(Connection con, int pid ) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con , "select  pid , showwithtemplate,templateid  from news_subject where id="+pid);
		ds.retrieve();
		if ( ds.getRowCount()<1) return 0;
		if ( ds.getInt(0,"showwithtemplate")==1 ) {
			if ( ds.getInt(0,"templateid")>0 ) return ds.getInt(0,"templateid");
		}
		int ppid  = ds.getInt(0,"pid");
		ds = null;
		return getTemplateIdOfParentSubject(con , ppid);
	}

	private static int getNewsViewTemplateIdOfParentSubject(Connection con, int pid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con , "select  pid , newstemplateid,newsshowwithtemplate   from news_subject where id="+pid);
		ds.retrieve();
		if ( ds.getRowCount()<1) return 0;
		
		if ( ds.getInt(0,"newsshowwithtemplate")==1) {
			return ds.getInt(0,"newstemplateid");
		}
		
		int ppid  = ds.getInt(0,"pid");
		ds = null;
		return getNewsViewTemplateIdOfParentSubject(con , ppid);
	}

	public static int createNews(int userid, String title, String rq, int subjectId, int topicId ,boolean canRevert, String content,String tag) {
		return -1 ; 
	}
	
	
	/**
	 * Cache key for the recent-news box, registered through addNewsCacheKey, so clearNewsHTMLCache
	 * also drops it.
	 */
	public static String key_todayupdatednews = "todayupdatednews";
	/**
	 * Height used for the cached recent-news box. Asking for a different height evicts the entry,
	 * so the marquee is rebuilt at the new size.
	 */
	private static int todayUpdatedNewsShowHeight = 0;
	public static String key_homeCache = "homeCachedHTML";
	/**
	 * Builds a rolling box of the unit's news persisted or modified since the cutoff
	 * FF.NextDay(now, −3), formatted yyyy.MM.dd. It calls the private builder directly with isRoll
	 * true and boxid −1 on its own connection, which is released in finally. A build failure
	 * returns the stale copy and cancels the pending update.
	 */
	public static String getTodayUpdateNewsHTML(HttpServletRequest request ,int height)   {
		User user  = (User)User.getUserFromRequest(request);
		String ret = "";
		  String key = key_todayupdatednews;
		  addNewsCacheKey(key);
		  int refreshPeriod = -1;
		  try {
			  if  ( todayUpdatedNewsShowHeight != height ) {
				  todayUpdatedNewsShowHeight = height;
				  newsCache.removeEntry(key);
			  }
			  
		      ret = (String) newsCache.getFromCache(key, refreshPeriod);
		  }catch (NeedsRefreshException nre) {
			  
			  DBF dbf = DBF.getInstance();
			  Connection con = null;
			  try {
				  con = dbf.getConnection();
				  Date d = FF.NextDay(new Date(), -3);
				  SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
				  String t = sdf.format(d);
				  String where = " unit="+user.getUnit()+"  and   (  (  persistdate>='"+t+"' )  or (lastmodifydate>='"+t+"' ))  "; 
				  ret = $BuildHotNewsHTMLWhere(request,  con,  user,  where , "",null, true,-1 , height);
				  newsCache.putInCache(key, ret);
			  }catch (Exception ex) {
				   ret = (String) nre.getCacheContent();
				   newsCache.cancelUpdate(key);
			  }finally {
				  dbf.ReleaseConnection(con);
			  }
		  }catch (Exception e) {
			  ret = e.getMessage();
		  }
		  return ret;
	}
	
	public static JSONArray getSubjectPropertyConfig(Connection con, int unit , int subjectid) {
		return getSubjectPropertyConfig(con,unit, subjectid, true);
	}
	
	/**
	 * Collects property columns from the subject up its pid chain, using the cached configs. Each
	 * level parses propertyconfig JSON, tags every column with its subjectid, and skips names
	 * repeated within that level. The same name at a child and a parent is kept twice. Invalid
	 * JSON adds nothing for that level. full=false stops after the subject itself, and the walk
	 * ends when pid is 0 or less.
	 */
	public static JSONArray getSubjectPropertyConfig(Connection con, int unit , int subjectid,boolean full) {
		JSONArray ja = new JSONArray();
		HashMap subjectConfig = null;
		for ( int ti = subjectid ; ti > 0 ; ti = FF.getIntFromMap(subjectConfig, "pid", 0 )) {
			subjectConfig = dalnerio.news.jstl.SubjectInfoCache.getSubjectConfig(con ,ti);
			String propertyConfig = FF.getStringFromMap(subjectConfig, "propertyconfig", "");
			HashMap exists = new HashMap();
			try {
				JSONObject js = new JSONObject(propertyConfig);
				JSONArray jat = js.getJSONArray("columns");
				for  ( int i = 0 ; i < jat.length() ; i++ ) {
					JSONObject item = (JSONObject)jat.get(i);
					item.put("subjectid", ti);
					String name  = item.getString("name","");
					if ( exists.containsKey(name)) continue;
					exists.put(name, "1");
					ja.put(item);
				}
			}catch (Exception e ) {
			}
			if ( !full ) break;
		}
		
		return ja;
	}

	/**
	 * Loads the unit's subjects in showorder, narrowed by the extra where passed to retrieve.
	 */
	public static DataStore_2 GetSubjectDataStore(Connection con , User user , String where) {
		DataStore_2 ds = DataStoreFactory.newDataStore( con , "select * from news_subject     where unit="+user.getUnit()+"  order by showorder asc");
		ds.retrieve(where);
		return ds;
	}
	
	/**
	 * Looks up custom layout content stored as a news row. It first tries a title embedding this
	 * subject's id, then a generic title shared by all subjects, and returns whatever the store
	 * gives for row 0 of the last query.
	 */
	static public String getSubjectCustomContent(Connection con ,int subjectid) {
		  DataStore_2 ds = DataStoreFactory.newDataStore(con , "select  content from news_news ");
		  ds.retrieve(" title='栏目"+subjectid+"定制版面' ");
		  String content = ds.getString(0,"content");
		  if ( content.equals("")) {
			  ds.retrieve(" title='栏目定制版面' ");
			  content = ds.getString(0,"content");
		  }
		  return content ; 
	}

	/**
	 * Emits a script that sends the browser to toUrl after d units of idleness measured by
	 * ifvisible.js; d of 0 disables it and returns "". Every 100ms the remaining seconds, timeLeft
	 * in milliseconds divided by 1000, are written into an element with id idle_seconds if the
	 * page has one.
	 */
	public static String idleToHome(int d , String toUrl) {
		if ( d == 0 ) return "";
		StringBuffer html = new StringBuffer(1024);
		html.append("<script src='js/ifvisible.js'></script>\n");

		html.append("<script type='text/javascript'>\n"); 
		html.append(" ifvisible.setIdleDuration("+(d)+");\n");
		html.append(" ifvisible.idle(function(){ \n");
		html.append("   window.location.href='"+toUrl+"';\n");  
		html.append("    });\n");
		
		html.append("     setInterval(function(){\n");
		html.append("         var info = ifvisible.getIdleInfo();\n");
		html.append("          // Give 3% margin to stabilaze user output\n");
		html.append("         if(info.timeLeftPer < 3){\n");
		html.append("             info.timeLeftPer = 0;\n");
		html.append("            info.timeLeft = ifvisible.getIdleDuration();\n");
		html.append("        }\n");
		html.append("        if(document.getElementById('idle_seconds')) document.getElementById('idle_seconds').innerHTML = parseInt(info.timeLeft / 1000), 10;\n");
		html.append("        \n");
		html.append("    }, 100);\n");
		html.append(" </script>\n");
		return html.toString();
	}
	

	
	
}
