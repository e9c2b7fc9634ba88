/*
 * Renders the news portal's HTML and JavaScript fragments from database rows: menu bars, subject
 * news lists in many layouts, hot and today-updated news boxes, and a mobile icon grid. Most
 * public builders check the shared OSCache administrator first. On a miss they call a private
 * $-prefixed worker that queries DataStore_2 objects and joins strings, then store the result
 * under a key recorded in newsCacheKeyList so clearNewsHTMLCache can drop the keys together. The
 * class also decides who may view, write or edit news, walking subject and course trees, fills the
 * news_actor list and sends the mail for each review stage. It also forwards requests to
 * configured JSP templates.
 */
package dalnerio.news.jstl;

import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import dalnerio.home.HomeMenuBarList;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;
import java.util.Date;
import java.util.HashMap;
import jun.db.util.Escape;
import jun.db.util.TimeMark;
import dalnerio.CommonScriptEngine;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.MobileHomeLayout;
import dalnerio.mail.jstl.SystemFavoriteMetro;
import dalnerio.mail.jstl.SystemFavoriteRBAC;
import dalnerio.util.DBFunction;
import freemarker.template.Configuration;
import freemarker.template.Template;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import jun.db.util.Base32Coder;
import org.kxml.io.XmlWriter;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;
import org.w3c.tidy.Tidy;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONObject;
import dalnerio.flow.applet.DateTool;
import dalnerio.mail.rpc.Admin_System_Group;
import educ.util.EducUtil;
import flow.ZDataParser;
import dalnerio.TaskTime;
import dalnerio.box.jstl.BoxOneInfo;
import dalnerio.box.rpc.BoxManage;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.rpc.Admin_Subject;
import dalnerio.workday.jstl.WorkDay;
import IM.server.Server;
import javax.servlet.http.HttpServletResponse;
import dalnerio.flow.sollevex.ExtendedFunction;
import dalnerio.mail.rpc.Admin_System_template_detail;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import dalnerio.news.rpc.EditNews;

public class NewsUtil {
	
	/**
	 * Shared by every cached fragment in this class. Entries are read with a refresh period of -1,
	 * which OSCache treats as never stale, so they change only when removed or overwritten.
	 */
	public static GeneralCacheAdministrator newsCache = new GeneralCacheAdministrator();
	/**
	 * Default sort for subject lists, used when a style row leaves orderbywhat empty: pinned news
	 * first, then pin date, featured flag, last change and read count.
	 */
	public static String ORDERBY1 = "totop desc , totopdate desc ,issoul desc, lastmodifydate  desc , readcount desc";
	public static String ORDERBY2 = "readcount desc , totop desc , totopdate desc ,issoul desc, lastmodifydate  desc";
	public static String ORDERBY3 = "critiquecount desc ,readcount desc , totop desc , totopdate desc ,issoul desc, lastmodifydate  desc";
	public static String ORDERBY4 = "displayorder asc";
	
	
	/**
	 * One cache key shared by all callers of getTodayUpdateNewsHTML, whatever their unit.
	 */
	public static String key_todayupdatednews = "todayupdatednews";
	/**
	 * Height used for the last today-updated build. It is static and shared, so a caller asking
	 * for a different height clears the single cached entry for everyone.
	 */
	private static int todayUpdatedNewsShowHeight = 0;
	
	public static String key_homeCache = "homeCachedHTML";
	/**
	 * Keys registered through addNewsCacheKey. clearNewsHTMLCache removes each listed key and then
	 * empties the list, so a key must be registered again when it is next used.
	 */
	private static ArrayList newsCacheKeyList = new ArrayList();
	
	
	//获得当前页面所处在的subjectid
	public static int  parseSubjectId( HttpServletRequest req, String subjectID){
		// The literal "url" means the id comes from the request: the subjectid parameter first,
		// then id, and -1 if neither is present. Any other text is parsed as a number. For
		// example, "url" with ?id=7 gives 7.
		int sid = 0;
		if ( subjectID.equalsIgnoreCase("url") ){
			sid =FF.GetIntFromRequest(req, "subjectid", -1);
			if ( sid == -1 )
				sid =FF.GetIntFromRequest(req, "id" , -1);
		}else{
			sid = FF.String2Int(subjectID);
		}
		return sid;
	}
	
	public static void clearMenuBarCache(){
		// Only units 1 to 9 are cleared here. Both the flat and the tree menu keys are removed for
		// each of those units.
		for(int i=1; i<10; i++){
			String key = "oldMenuBarHTML_" + i ;
			newsCache.removeEntry(key);
			
			key = "oldTreeMenuBarHTML_" + i ;
			newsCache.removeEntry(key);
		}
	}

	
	public static void addNewsCacheKey( String key ){
		// Registering a key twice is ignored, so each key appears once in the list however often a
		// builder runs.
		if ( newsCacheKeyList.contains(key) )
			return ;
		newsCacheKeyList.add(key);
	}
	
	
	
	  /**
	   * Caches the tree-menu script per unit. BMID is not part of the key, so calls with different
	   * BMID values for the same unit return the same cached text.
	   */
	  public static String  BuildTreeMenuBarHTML(HttpServletRequest request,Connection con , int BMID, int UNIT ){
		  String ret="";
		  try{
			  String key = "oldTreeMenuBarHTML_" + UNIT;
			  addNewsCacheKey( key);
			  
			  	// -1 means the cached script never expires; it changes only after
			  	// clearMenuBarCache or clearNewsHTMLCache.
			  	int refreshPeriod = -1;   //从不过期
				try  {
					ret = (String) newsCache.getFromCache(key, refreshPeriod);					
				} 
				catch (NeedsRefreshException nre)  {					
					try  {
						ret = $BuildTreeMenuBarHTML(request,  con , BMID, UNIT  );
						newsCache.putInCache(key, ret);
					} catch (Exception ex) {						
						// If building fails, the stale content, or null when there was none, is
						// returned, and cancelUpdate releases the key for other threads.
						ret = (String) nre.getCacheContent();						
						newsCache.cancelUpdate(key);
					}
				}
		  }catch( Exception e){
			  
			  // Any other failure puts the exception message into the page in place of the menu.
			  ret = e.getMessage();	
		  }
		  
		  return ret;
	  }

	  /**
	   * Same cache pattern as the tree menu. The key again depends only on UNIT, so different BMID
	   * values share one entry.
	   */
	  public static String  BuildMenuBarHTML(HttpServletRequest request,Connection con , int BMID , int UNIT){
		  String ret="";
		  try{
			  String key = "oldMenuBarHTML_" + UNIT;
			  addNewsCacheKey( key);
			  
			  	int refreshPeriod = -1;   //从不过期
				try  {
					ret = (String) newsCache.getFromCache(key, refreshPeriod);					
				} 
				catch (NeedsRefreshException nre)  {					
					try  {
						ret = $BuildMenuBarHTML( request,  con , BMID , UNIT );
						newsCache.putInCache(key, ret);
					} catch (Exception ex) {						
						ret = (String) nre.getCacheContent();						
						newsCache.cancelUpdate(key);
					}
				}
		  }catch( Exception e){
			  
			  ret = e.getMessage();	
		  }

		  return ret;
	}
	  
	  /**
	   * Loads every oa_favorite_sys row once and maps each id to its row number. BuildTreeHTML can
	   * then resolve a leaf's url without a query per leaf.
	   */
	  private static String $BuildTreeMenuBarHTML(HttpServletRequest request,Connection con , int BMID , int UNIT ){
		  
		  Hashtable favoriteCache = new Hashtable();
		  DataStore_2 dsLeaf = DataStoreFactory.newDataStore(con , "select  id , url , target from oa_favorite_sys");
		  dsLeaf.retrieve();
		  for(int i=0; i < dsLeaf.getRowCount() ; i++ ){
			  favoriteCache.put(dsLeaf.getString(i,"id"), new Integer(i) );
		  }
		  
		  // The menu root is the favorite class of this unit with a fixed name. If there is none,
		  // the result is an empty script.
		  int rootId = FF.GetIntFromSQL(con , "select id from oa_favorite_sys_class where unit=" + UNIT +" and name='首页菜单'");
		  if ( rootId == 0 ) return "";
		  
		  StringBuffer html   = new StringBuffer(1024);
		  // The root variable is named home_menu_<rootId>. BuildTreeHTML attaches children to
		  // variables with that naming scheme.
		  html.append("var home_menu_"+ rootId +"  = new Menubar('treemenu');\n");
		  BuildTreeHTML(request,html, rootId , con , UNIT ,  dsLeaf , favoriteCache);
		  return html.toString();
		  
	  }
	  
	  public static void BuildTreeHTML(HttpServletRequest request,StringBuffer html   , int pid  , Connection con  , int unit,  DataStore_2 dsLeaf , Hashtable favoriteCache){
		  // The union lists child classes as 'node' and favorites as 'leaf' under pid, sorted
		  // together by no. Rows with no <= 0 are hidden from the menu.
		  String sql = "select  id , name , no  ,    'node' as type_   from oa_favorite_sys_class   where  unit=" + unit + " and no>0 and  pid=" + String.valueOf(pid)
		  				+"  union  all select id , name , no ,  'leaf' as type_    from oa_favorite_sys   where no>0 and  class_id=" + pid +"  order by no" ;
		  DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		  ds.retrieve();
		  
		  for(int i=0; i < ds.getRowCount(); i++ ){
			  String type = ds.getString(i,"type_");
			  // A node declares a Menu variable, attaches it to the parent variable and recurses
			  // depth first, so its items are emitted right after it. Example: pid 5 with child
			  // class 9 gives "var home_menu_9 = new Menu(...)" and
			  // "home_menu_5.add(home_menu_9)".
			  if ( type.equals("node")){
				  int id = ds.getInt(i,"id");
				  String name =ds.getString(i,"name");
				  // Single quotes are removed because the name is placed inside a single-quoted
				  // JavaScript string.
				  name = FF.replaceAll(name, "'", "");
				  html.append(" var  home_menu_" + id + " = new Menu('"+ name +"'); \n");
				  html.append("\thome_menu_" + pid +".add(home_menu_" + id + "); \n");
				  BuildTreeHTML( request,  html ,  id ,  con , unit,  dsLeaf ,favoriteCache);
				  
			  }else{
				  int id = ds.getInt(i,"id");
				  String name =ds.getString(i,"name");
					// Row index of this favorite in dsLeaf, taken from the map built in
					// $BuildTreeMenuBarHTML.
					int fr = (Integer) favoriteCache.get(String.valueOf(id));
					if ( fr < 0 ){
						FF.log(" id="+ id + "无法找到对应的行");
					}
					String url = dsLeaf.getString(fr, "url");
					// Backslashes become forward slashes before URL encoding, so Windows-style
					// paths still form working links.
					url = url.replaceAll("\\\\", "/");
					url = FF.URLEncoder(url, "UTF-8");
				  name = FF.replaceAll(name, "'", "");
				  url = FF.replaceAll(url, "'", "");
				  html.append("\thome_menu_" + pid +".add( new MenuItem('"+ name +"','"+ url +"' ));  \n");
			  }
			  
		  }
		  
	  }
 
	  private static String $BuildMenuBarHTML(HttpServletRequest request, Connection con , int BMID, int UNIT){
		  
		  // Menubar rows are joined to their subject for its name and target and ordered by
		  // displayorder. Negative subjectid values mark built-in entries that have no subject
		  // row.
		  DataStore_2 ds = DataStoreFactory.newDataStore(con, 
			  	"select  a.*  , b.name , b.target "+
			  	"  from oa_menubar  a  left join news_subject b  on ( a.subjectid=b.id) "+
			  	" where a.unit="+ UNIT + " and a.bmid="+ BMID +"     order by  displayorder asc" 
			  	);
		  ds.retrieve();
		  
		  String subpath = request.getContextPath();
		  // A root context of "/" is treated as empty, so joining with "/" later gives "/page.jsp"
		  // rather than "//page.jsp".
		  if ( subpath.equals("/") ) subpath = "";
		  
		  StringBuffer html = new StringBuffer(1024);
		  html.append("<ul id=homePageMenuBar> ");
		  
		  String appRoot = FF.GetAppRootRealPath(request);
		  
		  int N = ds.getRowCount();
		  for(int i=0; i < N; i++ ){			
			  int id = ds.getInt(i,"id");
			  int subjectid = ds.getInt(i,"subjectid");
			  
			  String name = "";
			// Ids -1 to -7 get fixed labels. -8 gets a page but no label here, so its link text
			// stays empty.
			if ( subjectid < 0  ){
				if ( subjectid == -1 )
					name = "首页";
				if ( subjectid == -2 )
					name = "搜索";
				if ( subjectid == -3 )
					name = "论坛";
				if ( subjectid == -4 )
					name = "登录";
				if ( subjectid == -5 )
					name = "切换";
				if ( subjectid == -6 )
					name = "学习考试";
				if ( subjectid == -7 )
					name = "财税英语";
				
			}else{
				name = ds.getString(i,"name");	
			}
			 
		    String  url = "";
		    if ( subjectid == -1 )
		    	url = "index.jsp?unit=" + UNIT + "&bmid=" + BMID;
		    if ( subjectid == -2 )
		    	url = "news_search.jsp";
		    
			if ( subjectid == -3 )
		    	url = "forumhome.jsp";
			
			if ( subjectid == -4 )
		    	url = "login.jsp";
			if ( subjectid == -5 )
		    	url = "switchHomePage();";
			if ( subjectid == -6 )
		    	url = "index_study.jsp";
			if ( subjectid == -7 )
		    	url = "index_csyy.jsp";
			if ( subjectid == -8 )
		    	url = "index_system.jsp";
			
		    // Positive ids link to the subject page. Example: subjectid 12 under context /oa gives
		    // /oa/subject.jsp?subjectid=12. Id -5 holds a script call but still gets the path
		    // prefix here.
		    if ( subjectid  >0  )
		    	url = "subject.jsp?subjectid="+ subjectid;
		    
		    url = subpath + "/" + url;
		    
		    String urlTarget = ds.getString(i,"target");
			  
		    // Rows with an empty target open in a new window.
		    if ( urlTarget.equals("") )
		    	urlTarget="_blank";
		    
		    html.append(buildMenuItemHTML( con ,  subjectid ,  name,url, urlTarget ));
		    
		  }
		  
		  html.append("</ul>");
		  ds = null;
		  return html.toString();
		  
	  }
	  
	  
	  /**
	   * Emits one <li> holding the entry link and, when the subject has visible children, a
	   * drop-down panel. The panel shows the child links in a table cell and the subject's image,
	   * or a blank gif when the upload is missing, in the cell beside it.
	   */
	  private static String buildMenuItemHTML(Connection con , int subjectid, String name, String url, String urlTarget){
		  
		  //找到对应的图片
		  String subjectImg = "upload/subject/subject_" + subjectid + ".jpg";
		  String path = System_BaseInfo.AppRoot +"/" ;
		  if ( FF.fileExists( path+ subjectImg) == false ){
			  subjectImg = "image/blank.gif";
		  }
		  
		  
		  String dispName = name;
		  
		  String sp = "";
		  StringBuffer sb = new StringBuffer(1024);
		  sb.append("<li>"+ sp  +"<a  class=external-  target='"+ urlTarget + "' href=\""+ url +"\"><span style='font-family:微软雅黑;'>"+ dispName +"</span></a> " );
		  
		  //子栏目栏编号
		  DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from news_subject where pid="+ subjectid +" and showorder>=0 order by showorder asc ");
		  ds.retrieve();
		  
		  int step=1;
		  int menuWidth = 150;
		  int menuItemWidth = 150;
		  // With 6 or more children the panel is wider and shows two links per line. For an odd
		  // count an empty row is added so the pairing loop can always read row i+1; a row whose
		  // id reads as 0 gets no second link. Example: 7 children become 8 rows shown as 4 lines.
		  if ( ds.getRowCount() >= 6 ){
			  if ( ds.getRowCount() % 2 == 1 )
				  ds.insertRow(999);
			  
			  step=2;
			  menuWidth = 330;
			  menuItemWidth = 330;
		  }
		  
		  String border1 = "border:1px solid gray; border-right:0";
		  if ( ds.getRowCount() > 0 ){
			  sb.append("<ul  style='border:1px soid grey'>");
			  
			  	sb.append("<li>");
			  	sb.append("<table cellspacing=0 cellpadding=0  style='width:" + menuWidth +"px;'><tr><td  style= \""+ border1 +"\">");
			  
			  // In two-per-line mode each pass consumes rows i and i+1, which is why the index is
			  // advanced a second time inside the branch.
			  for(int i=0; i<ds.getRowCount(); i++){
				  
				    String target = ds.getString(i,"target");
					  
				    if ( target.equals("") )
				    	target="_blank";
				    if ( step == 1  )
						  sb.append("<li style='width:"+ menuItemWidth +"px;'><a  class=external-  target='"+ target+"' href=\"subject.jsp?subjectid="+ ds.getInt(i,"id") + "\" >"+ ds.getString(i,"name") +"</a></li>");

				    if (step == 2 ){
						  sb.append("<li style='width:"+ menuItemWidth +"px;'><a  class=external-  target='"+ target+"' href=\"subject.jsp?subjectid="+ ds.getInt(i,"id") + "\" >"+ ds.getString(i,"name") +"</a>" 
								  +   "&nbsp;&nbsp;&nbsp;"
								  + (ds.getInt(i+1, "id") ==0 ?
								  	"":
								  "<a   class=external- target='"+ target+"' href=\"subject.jsp?subjectid="+ ds.getInt(i+1,"id") + "\" >"+ ds.getString(i+1,"name")
									
								  ) 
								  + "</a></li>");
						  i=i+1;
				    }
				    
			  }
			    sb.append("</td>");
				// Turning "border-right:0" into "border-left:0" gives the image cell the mirror
				// border of the link cell.
				sb.append("<td   style= \""+ border1.replaceAll("right", "left") +"\"><img src=\""+ subjectImg +"\" ></td>");
			  	sb.append("</tr></table>");
			  	
			  	sb.append("</ul>");
		  }
		  
		  sb.append("</li>");
		  return sb.toString();
		  
	  }
	  
	  /**
	   * Table-based menu variant. Each entry is an image button when HomeMenuBarList has an image
	   * for the menubar id, otherwise a text cell, with separator cells between text entries.
	   */
	  private static String $BuildMenuBarHTML_old(HttpServletRequest request, Connection con , int BMID, int UNIT){
		  
		  DataStore_2 ds = DataStoreFactory.newDataStore(con, 
			  	"select  a.*  , b.name"+
			  	"  from oa_menubar  a  left join news_subject b  on ( a.subjectid=b.id) "+
			  	" where a.unit="+ UNIT +" and a.bmid="+ BMID +"     order by  displayorder asc" 
			  	);
		  ds.retrieve();
		  
		  ds.getRowCount();

		  ds.retrieve();
		  
		  String subpath = request.getContextPath();
		  if ( subpath.equals("/") ) subpath = "";
		  
		  String sp = "<td><img src='image/navbar_separator.gif' align='absmiddle'></td>";
		  
		  StringBuffer html = new StringBuffer(1024);
		  html.append("<table align='center' borer=0 height='100%'   cellpadding=0 cellspacing=0 ><tr>");
		  
		  String appRoot = FF.GetAppRootRealPath(request);
		  
		  int N = ds.getRowCount();
		  
		  for(int i=0; i < N; i++ ){			
			  int id = ds.getInt(i,"id");
			  int subjectid = ds.getInt(i,"subjectid");
			  
			  String name = "";
			  String img1 = HomeMenuBarList.menuBarImgURL(appRoot, id, false);
			  String img2 = HomeMenuBarList.menuBarImgURL(appRoot, id, true);
			  
			if ( subjectid < 0  ){
				if ( subjectid == -1 )
					name = "首页";
				if ( subjectid == -2 )
					name = "搜索";
				if ( subjectid == -3 )
					name = "论坛";
				if ( subjectid == -4 )
					name = "登录";
				if ( subjectid == -5 )
					name = "切换";
				if ( subjectid == -6 )
					name = "学习考试";
				if ( subjectid == -7 )
					name = "财税英语";
				
			}else{
				name = ds.getString(i,"name");	
			}
			 
		    String  url = "";
		    if ( subjectid == -1 )
		    	url = "index.jsp?unit=" + UNIT + "&bmid=" + BMID;
		    if ( subjectid == -2 )
		    	url = "news_search.jsp";
		    
			if ( subjectid == -3 )
		    	url = "forumhome.jsp";
			
			if ( subjectid == -4 )
		    	url = "login.jsp";
			if ( subjectid == -5 )
		    	url = "switchHomePage();";
			if ( subjectid == -6 )
		    	url = "index_study.jsp";
			if ( subjectid == -7 )
		    	url = "index_csyy.jsp";
			if ( subjectid == -8 )
		    	url = "index_system.jsp";
			
		    if ( subjectid  >0  )
		    	url = "subject.jsp?subjectid="+ subjectid;
		    
		    // Id -5 carries a script call rather than a page, so it gets no context path and is
		    // rendered through buildMenuItemHTML2 as an onclick handler.
		    if ( subjectid != -5 ) {
		    	url = subpath + "/" + url;
		    	html.append(buildMenuItemHTML( subjectid ,  name,url,img1,img2));
		    } else
		    	html.append(buildMenuItemHTML2( name,url,img1,img2));
		    
		    // A separator follows only text entries and never the last one, so image buttons sit
		    // next to each other.
		    if ( img1.equals("") )
		    	if ( i !=N-1 )
		    		html.append( sp );
		    
		  }
		  html.append("</tr></table>");
		  ds = null;
		  return html.toString();
		  
	  }
	  
	  
	  /**
	   * img2 falls back to img1, so the hover swap never loads an empty image. Without an image
	   * the entry is a clickable table cell that records itself as current menu item and then
	   * navigates. With an image it is a link whose src swaps on hover.
	   */
	  private static String buildMenuItemHTML(int subjectid, String name, String url, String img1,String img2){
		  
		  if ( img2.equals( "") )
			  img2 = img1 ;
		  
		  if ( img1.equals("") ){
			  
			  
			  return "\t<td  id=menu_" + subjectid + " class= mainmenuitem" +
				  	   "  onmouseover1=\" this.style.backgroundImage='url(image/eduhome/menubk-focus.jpg)'\"" +
				  	   "  onmouseout1=\" if ( this.id!=currentMenuItem) this.style.backgroundImage='';\"   " +
			  	   "   align=center valign=\"middle\"" + 
			  	   		"style=\"cursor:hand;   \" onclick=\"setCurrentMenuItem('menu_"+ subjectid +"');window.location.href='"+ url +"' ;\">&nbsp;"+ name +"&nbsp;</td>";
			  	   
		  }else{
			  return "<td><A   class=external-  href=\""+ url +"\"><img align=\"absmiddle\" border=0 src=\""+img1+"\"  title=\""+ name +"\""
					  	+"  onmouseover=\" this.src='"+ img2 +"' ; \"  "
						+" onmouseout=\" this.src='"+ img1 +"' ; \" "
						+" ></A></td>";  
		  }
		  
	  }
	  



    /**
     * The url here is a script run by onclick, not an address. The hover image defaults to the
     * normal image as in the menu item builder.
     */
    private static String buildMenuItemHTML2(String name, String url, String img1,String img2) {
    	
    	if(img2.equals(""))
    		img2=img1;
    	if(img1.equals(""))
    		return "<SPAN class=imgbutton  onclick=\""+url+"\">"+name+"</SPAN>";
    	else{
    		//图片按钮
    		return new StringBuilder("<SPAN class=imgbutton  onclick=\"").append(url)
    		   .append("\"><img align=\"absmiddle\" border=0 src=\"").append(img1).append("\"  title=\"").append(name).append("\"  ")
    		   .append("onmouseover=\" this.src='").append(img2) .append("' ; \"   ")
    		   .append("onmouseout=\" this.src='").append( img1) .append("' ; \"  >").append( "</SPAN>")
    		   .toString();
    	}
	}
    /**
     * Builds the mobile icon grid for metro screen pID. Rows are favorites or favorite folders
     * placed on mobile-enabled screens. Each row gets its icon, layout extras and url filled in,
     * rows the user's roles may not see are removed, and the rest become weui grid links.
     */
    public static String BuildMobileIconGroupHTML(HttpServletRequest req, Connection con, int pID){
		 String ret="";
		  User user=User.getUserFromRequest(req);
		   CommonScriptEngine cse=new CommonScriptEngine(user,"","");
		  //查询出所有的收藏夹
			DataStore_2 ds= DataStoreFactory.newDataStore(con," select  a.*, m.name as screen , m.colcount , m.rowcount_,  ' '  as c_img ,'' as moreinfo, c.url , "+DBFunction.dbf_isnull(con)+" (b.name , c.name) as name ,"+DBFunction.dbf_isnull(con)+"(b.summary , c.summary) as summary  "+
						" from  oa_favorite_metro a    \n"+
						"  left join oa_favorite_sys_class b on (a.ref_id=b.id and a.type_='oa_favorite_sys_class')  \n"+
						"  left join oa_favorite_sys c on (a.ref_id=c.id and a.type_='oa_favorite_sys')  \n"+
						" , oa_metroscreen z ,oa_metroscreen m \n"+
						"  where a.ref_id>0 and z.no>0 and  a.ref_id=z.favorite_id and z.pid=m.id and m.no>0  and  "+
						DBFunction.dbf_isnull(con)+"(m.formobile,0)=1  "+
						" order by m.no asc , z.no   asc "
						);
			
			
			// The filter narrows the query to screen pID. The returned count is used as the number
			// of rows to walk.
			int n=ds.retrieve("m.id="+pID);
			FF.log(ds.getSelectLastRetrieved());
		  
		    int b=0;
			ArrayList roleList=user.getRoleList();
			ArrayList viewidlist=new ArrayList();
			int unit=user.getUnit();
			String  lastScreen="";
			// Walking backwards lets deleteRow remove the current row without shifting rows not
			// yet visited.
			for(int i=n-1;i>=0;i--)
			{
				int countForScreen=ds.getInt(i,"rowcount_")*ds.getInt(i,"colcount");   //每个屏幕的容纳的图标数字
				//获取图标
				
				String img=SystemFavoriteMetro.getImg(req,ds.getInt(i, "id"),ds.getDate(i, "wiseoalastmodifydate"),false);
				ds.setValue(i, "c_img", img);
				 String screen= ds.getString(i, "screen");
				int layout=ds.getInt(i, "layout");
				String script=ds.getString(i, "script");
		         // Layout 1 shows the stored script text as extra info. Layout 2 runs the script's
		         // main function with a 60 limit and shows its result. Every layout-2 script is
		         // added to the one engine created for this call.
		         if(layout==1){
		        	 ds.setValue(i, "moreinfo",	script);
		         }
				 if(layout==2){
					 cse.SafeAddScript(script);
					Object s=  cse.RunScript("main", new Object[]{},60);
			    	
			    	if(s!=null)
						 ds.setValue(i, "moreinfo",	s.toString());
				 }
				
				int colspan=ds.getInt(i, "colspan");
				int iconcolspan=ds.getInt(i, "iconcolspan");
				// An icon cannot span more columns than its tile. Example: colspan 2 with
				// iconcolspan 3 is reset to 1.
				if(iconcolspan>colspan){
					iconcolspan=1;
				}
				ds.setValue(i, "iconcolspan", iconcolspan);
				
				 String bgcolor=ds.getString(i,"bgcolor");
				 // A background color stored as the fixed random label is replaced by a color
				 // picked by MobileHomeLayout.
				 if(bgcolor.equals("随机")){
					 bgcolor=MobileHomeLayout.randomBGColor();
					 ds.setValue(i, "bgcolor", bgcolor);
				 }
				 
				
				String type_= ds.getString(i,"type_");
				int ref_id=ds.getInt(i,"ref_id");
				// Folder and link rows each need their own RBAC grant for one of the user's roles.
				// Rows without one are deleted and never reach the HTML.
				if(type_.equals("oa_favorite_sys_class")
						&&	
					!SystemFavoriteRBAC.onCommission(con,unit, roleList,"folder", ref_id)){
						ds.deleteRow(i);
					}else
					if( type_.equals("oa_favorite_sys")
						&&	
						!SystemFavoriteRBAC.onCommission(con,unit, roleList,"url", ref_id)){
						ds.deleteRow(i);
					}else
						{
							 // Folder tiles open the folder frame page with the folder id. Link
							 // tiles use the stored url after normalizing slashes, encoding and
							 // removing single quotes.
							 if( type_.equals("oa_favorite_sys_class"))
								 ds.setValue(i, "url", "frame-main2.jsp?menuid="+ds.getString(i, "ref_id"));
							 
							 if( type_.equals("oa_favorite_sys"))
							 {	String url=ds.getString(i, "url");
				
								 url=url.replaceAll("\\\\", "/");
								 url=FF.URLEncoder(url, "UTF-8");
								 url=FF.replaceAll(url,"'", "");
								 ds.setValue(i, "url", url);
							 }
							
						}
				
			}
			ArrayList all=ds.getData();
	        
	        StringBuffer html = new StringBuffer();	
	        html.append("	<div class=\"page-content\" style='overflow:hidden;' >" );
	        html.append("  <div class=\"weui_grids\" >" );
	        
			// Only url, icon and name reach the markup; the moreinfo, color and span values set
			// above do not appear in this output.
			for( int i=0;i<ds.getRowCount();i++){
				html.append("<a href=\"" +ds.getString(i, "url")+"\" class=\"external weui_grid\">" );
				html.append("   <div class=\"weui_grid_icon\"><img src='" +ds.getString(i, "c_img")+"'  " +
						" style='width:48px;height:48px;text-align:center;'></div>" );
				html.append("   <p class=\"weui_grid_label\">"+ds.getString(i, "name" )  + "  </p></a>" );
			}
			html.append("</div>" );
			html.append("</div>" );

			return html.toString();
	}
    /**
     * Guests are refused when the subject is missing or marked unloginunvisible. Otherwise
     * rendering is handed to the twelve-argument builder with group "all", clipping on and the
     * user's own unit; the clipTitle and viewerId arguments given here are not passed on.
     */
    public static String BuildSubjectNewsListHTML(HttpServletRequest req,Connection con, int subjectID, boolean clipTitle,int splite,int boxid ,int unit,int viewerId,String style,String subjectMoreURL) {
		String ret = "";
		User user=User.getUserFromRequest(req);
			
			if (user.getId()<0) {
				HashMap map=SubjectInfoCache.getSubjectConfig(con, subjectID);
				if(map==null)
					return "不存在的栏目";
				if (FF.getIntFromMap(map, "unloginunvisible", 0)==1) { //未注册用户禁止查看分类新闻或查看详细新闻
					
					return "未登录用户禁止查看本栏目";
				}
			}
		  ret=BuildSubjectNewsListHTML(req,con,subjectID,
						true,splite,boxid,user.getUnit(),"all",style,null,null,subjectMoreURL);
		return ret;
	}
  

    public static void clearNewsHTMLCache(){
    	// Removes every registered key and forgets them. Fragments built afterwards register their
    	// keys again.
    	for(int i=0;i<newsCacheKeyList.size();i++){
    		newsCache.removeEntry(newsCacheKeyList.get(i).toString());
    	}
    	newsCacheKeyList.clear();
    }
    /**
     * Guests get a fixed notice instead of the list when the unit's global config sets
     * todayandhotnewsviewlimit to "1".
     */
    public static String BuildHotNewsHTMLWhere(HttpServletRequest request, Connection con, User user, String where,String title,String boxhtml,boolean isRoll,int boxid,int height) {
		
    	String ret="";
    	if(user.getId()<0)
    	  {  HashMap map=System_BaseInfo.getInstance(user.getUnit()).GlobalConfig;
    	     if(map.containsKey("todayandhotnewsviewlimit")){//游客限制
    	      Object obj=map.get("todayandhotnewsviewlimit");
    	      if( obj.toString().equals("1"))
    	    	  return "请在登录后查看热点新闻";
    	     }
    	  }
    	   try
	    		{
	    			// The key contains only the where clause. Calls that differ in title, box,
	    			// roll flag or height but share a where clause return the first cached markup.
	    			String key="oldSubjectHotList_"+where;
	    			addNewsCacheKey(key);
	    			int refreshPeriod=-1;
					try {
						ret = (String) newsCache.getFromCache(key,
								refreshPeriod);

					} catch (NeedsRefreshException nre) {
						try {

							ret = $BuildHotNewsHTMLWhere(
									request, con, user,where, title,  boxhtml,isRoll,  boxid,height);
							 
							newsCache.putInCache(key, ret);
						} catch (Exception ex) {
							ret = (String) nre.getCacheContent();
							newsCache.cancelUpdate(key);
						}
					}
    	    		
		   }catch (Exception e) {
					ret=e.getMessage();
		   } 

		return ret;
	}
    /**
     * Height 0 makes the marquee use 100% height.
     */
    public static String BuildHotNewsHTMLWhere(HttpServletRequest request, Connection con, User user, String where,String title,String boxhtml,boolean isRoll,int boxid) {
		
    	return BuildHotNewsHTMLWhere(request, con, user, where, title, boxhtml, isRoll, boxid,0);
   }
	private static String $BuildHotNewsHTMLWhere(HttpServletRequest request, Connection con, User user, String where,String title,String boxhtml,boolean isRoll,int boxid,int height)
    {
		
		
    	TimeMark tm=new TimeMark(true);
    	// A non-empty boxhtml is used as the template as given; null or empty fetches the box with
    	// GetBox. Box id -1 yields just "@body", so the result is the bare table.
    	String box=boxhtml;
    	if(boxhtml==null)
    		boxhtml="";
    	  		
		if (boxhtml.equals(""))
			box=GetBox(request,con,boxid,false,user.getUnit());
		
		tm.stamp("1");
		
		StringBuffer sb=new StringBuffer(1024);
		sb.append(box);
		if(title==null)
			title="";
		int p=sb.indexOf("@title"); 
		if(p>=0)
			sb.replace(p, p+"@title".length(), new StringBuilder("&nbsp;").append(title).toString());
		
		p=sb.indexOf("@more"); 
		if(p>=0)
			sb.replace(p, p+"@more".length(), "");
		
		// The unit condition is always combined with the caller's where clause using AND, so
		// callers cannot list another unit's news.
		String rightWhere="    unit="+user.getUnit();
		
		
		where=FF.appendWhere(rightWhere, where,"and");
		
		tm.stamp("2");
		DataStore_2 ds=DataStoreFactory.newDataStore(con,
				"select    * "+
				" from   news_news  where ( assessor_id >0) and "+where+
				"  order by publish_date ,  lastmodifydate desc ,totop desc , totopdate desc ,  readcount desc");
		FF.log(ds.getSelect());
		tm.stamp("3");
		//  只检索今天发布或修改的
		ds.retrieve(" publish_date>= '"+FF.Get_yyyyMMdd_Date(new Date())+"' or  lastmodifydate>= '"+FF.Get_yyyyMMdd_Date(new Date())+"'");
		tm.stamp(ds.getSelectLastRetrieved()+"");
		// With fewer than 10 of today's rows, the query runs again without the today filter,
		// capped at 10 rows and with auto-reset turned off, so the rows already loaded are kept.
		if(ds.getRowCount()<10)
		{
			ds.setOnceRetrieveCount(10);
			ds.setAutoResetBeforeRetrieve(false);
			ds.retrieve();
		}
		
		
		tm.stamp("4");
		StringBuffer html=new StringBuffer(1024);
	   // The marquee height is the caller's height in pixels, or 100% when it is 0.
	   if(isRoll)
		html.append(new StringBuilder("<marquee scrollAmount=2 width='100%'  height=").append(height==0?"100%":String.valueOf(height)).append("  direction=up onmouseover=stop() onmouseout=start()>")
		  	.toString());
	    html.append(" <table width='100%' border='0'   > ");
		for( int i=0;i<ds.getRowCount();i++)
        {
			html.append("<tr>");
			// The leading cell shows a picture icon for picture news, otherwise a pin icon for
			// pinned news, otherwise nothing.
			if(ds.getInt(i,"ispicturenews")==1)
			html.append("<td class=dotline><img src='image/img12.gif'   border=0 align='absmiddle' title='点击查看缩略图'></td>");
				else
				if(ds.getInt(i,"totop")==1)
				html.append("<td  class=dotline><img src='image/mailbox_2.gif' align='absmiddle' title='被置顶的新闻'></td>");
				else
				html.append("<td class=dotline></td>");
			html.append(
					new StringBuilder("<td  class=dotline width='99%'><div style='width:100%;padding-bottom:4px;over-flow:hidden;'><A class=\"highlight  external- \" href=\"viewnews.jsp?subjectid=").append(ds.getString(i,"subject_id")).append("&newsid=").append(ds.getInt(i,"id"))
					.append("\"  target=_blank>").append(ds.getString(i,"title")).append("[")
					.append(ds.getString(i,"readcount")).append("]</A> </td>\n")
					
					.toString()
			);
			html.append(new StringBuilder("<td  class=dotline nowrap title='最后修改日期'>")

					.append(FF.Get_MMdd_FormatedDate(ds.getValue(i,"lastmodifydate"))).append("</td>")
			);
			html.append("</tr>");
		}
		// The rows are released once their markup is built, since only the string is kept.
		ds.reset();
		html.append("</table>");
		if(isRoll)
		html.append("</marquee>");
	
		p=sb.indexOf("@body"); 
		if(p>=0)
			sb.replace(p, p+"@body".length(), html.toString());
		tm.stamp("5");
	return sb.toString();
    }
    /**
     * Request-level wrapper. It takes its own pooled connection, which the finally block always
     * releases, and caches the first page of an unfiltered list. Three keys hold the list markup,
     * the paging markup and the row count, so a cache hit can still fill moreRet.
     */
    public static String BuildSubjectNewsListHTML(HttpServletRequest req,
			String subjectID, String groupcode, String style,HashMap propertys,HashMap moreRet) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user=User.getUserFromRequest(req);
	
		try {
		
			con = dbf.getConnection();
		
			if(propertys==null)
				 propertys=new HashMap();
			
		
			
			int sid = parseSubjectId(req,subjectID);
			
			if (sid == 0)
				return "";
			
			 int PageNo=FF.GetIntFromRequest(req, "page",1);
			 String keys=Escape.unescape(FF.GetStringFromRequest(req, "keys",""));
			 int group_id=FF.GetIntFromRequest(req, "groupid",0);
			 String which=FF.GetStringFromRequest(req, "which","title");
		
			 // Example key: subject 5, group "all", style "default" gives
			 // subjectNewsList_5_all_default, and ?groupid=3 makes it
			 // subjectNewsList_5_all_default_3.
			 String key="subjectNewsList_" + sid+"_"+groupcode+"_"+style;

			 if(group_id!=0){
				 key+="_"+group_id;

			 }
			 String key2=key +"_navigatehtml";
			 String key3=key +"_rowcount";
			 addNewsCacheKey(key);
			 addNewsCacheKey(key2);
			 addNewsCacheKey(key3);
			HashMap subjectConfig=SubjectInfoCache.getSubjectConfig(con,FF.String2Int( subjectID));
			int refreshPeriod=-1;
			// Subjects fed from a third-party source expire after integrate_cachetimeout minutes,
			// converted to seconds. The default is 10 minutes, i.e. 600.
			if(FF.getIntFromMap(subjectConfig, "integrate_third", 0)==1){
				refreshPeriod=FF.getIntFromMap(subjectConfig, "integrate_cachetimeout",10)*60;
			}
			DataStore_2 dsConfig = null;
			 if(style.trim().equals(""))
				 style="default";
			
			 dsConfig=getSubjectStyleConfig(con, FF.String2Int(subjectID),style);
			 if(dsConfig==null)
			 {
				 FF.log("error:  "+style+"布局样式不存在,使用default替换"); 
				dsConfig=getSubjectStyleConfig(con, FF.String2Int(subjectID),"default");
				if (dsConfig == null) {
					SubjectStyleList.addDefaultStyle(con, FF.String2Int(subjectID), user.getUnit());
					dsConfig = getSubjectStyleConfig(con, FF.String2Int(subjectID), "default");
				}
			 }
			
			// Styles that filter by a flag expire after 60 seconds, so newly flagged news shows up
			// within a minute.
			if(
				dsConfig.getInt(0, "onlyshowsoulnews")==1  ||
				dsConfig.getInt(0, "onlyshowtotopnews")==1  ||
				dsConfig.getInt(0, "onlyshowimgnews")==1  ||
				dsConfig.getInt(0, "onlyshowlockednews")==1   ||
				dsConfig.getInt(0, "onlyshowresearchnews")==1 ||
				dsConfig.getInt(0, "onlyshowtodaynews")==1 ||
				dsConfig.getInt(0, "onlyshowcustomwherenews")==1)//只显示自定义过滤条件的新闻
				 refreshPeriod=60;
			
						 
							     try
								    		{  //指定groupid等属性、检索或翻页时不使用缓存
								    			// The cache is read only for page 1 with no
								    			// keywords, properties or group. Every other request
								    			// is rendered fresh.
								    			if(keys.equals("")&&propertys.size()==0&&PageNo==1&&group_id==0)
									    		{
									    				ret = (String) newsCache.getFromCache(key, refreshPeriod);
									    				
									    			String nv=  (String) newsCache.getFromCache(key2, refreshPeriod);
									    			if(moreRet!=null)
									    				moreRet.put("navigateHTML",nv);
									    			nv=	 (String) newsCache.getFromCache(key3, refreshPeriod);
									    			if(moreRet!=null)
									    				moreRet.put("rowcount",nv);
									    		}else{
									    			 // After a fresh render the result is stored only
									    			 // when there are no keywords and it is page 1.
									    			 // Paging markup and row count are stored alongside
									    			 // from moreRet.
									    			 ret=BuildSubjectNewsListHTML(req,con,sid,true,1,-1,user.getUnit(),groupcode,style,propertys,moreRet,null);
									    			
									    			 if(keys.equals("")&&PageNo==1)
									    			 {  
									    				 newsCache.putInCache(key, ret);
										    				
										    			 String navigateHTML=  FF.getStringFromMap(moreRet,"navigateHTML","");
										    				
										    				newsCache.putInCache(key, ret);
										    				
										    				newsCache.putInCache(key2, navigateHTML);
										    				
										    				newsCache.putInCache(key3, FF.getStringFromMap(moreRet,"rowcount",""));
									    				 
									    			}
									    		}
							    	   }catch (NeedsRefreshException nre) {
							    		// Reached when any of the three keys is missing. The list
							    		// is rebuilt and stored as above; if that fails, the stale
							    		// list is returned and the list key's update is released.
							    		try {

							    				ret = BuildSubjectNewsListHTML(req,con,sid,true,1,-1,user.getUnit(),groupcode,style,propertys,moreRet,null);
							    				
							    				if(keys.equals("")&&PageNo==1)
								    			 {
								    				 newsCache.putInCache(key, ret);
									    				
								    				 String navigateHTML=  FF.getStringFromMap(moreRet,"navigateHTML","");
									    				
									    				newsCache.putInCache(key, ret);
									    				
									    				newsCache.putInCache(key2, navigateHTML);
									    				
									    				newsCache.putInCache(key3, FF.getStringFromMap(moreRet,"rowcount",""));
								    				 
								    			 }
											} catch (Exception ex) {
												// Fall back to the stale cached content
												ret = (String) nre.getCacheContent();
												// cancelUpdate must be called if the cached content
												// could not be rebuilt
												newsCache.cancelUpdate(key);
												
										
											}
										}
							    		
							    		// Title masking runs on every call, cached or not, because
							    		// the cached markup is shared by all users while masking
							    		// depends on the viewer. It applies only to the default
							    		// style.
							    		if(style.equals("")||style.equals("default"))
							    			{
							    			if(con==null)
							    				con = dbf.getConnection();
							    			ret=newsTitleListRightCheck(con,sid, user.getId(), ret);
							    			}
		}catch (Exception e) {
			e.printStackTrace();
			ret = e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		
		// Stale fallback content can be null, so callers always receive a string.
		if(ret==null)
			ret="";
		
		return ret;
	}
   

  /**
   * 修剪新闻标题列表中的权限,不能授于权限的文字加密
   * 
   * @param con
   * @param subjectid
   * @param employeeid
   * @param newsTitleList
   * @return the checked title list markup
   */
  public static String newsTitleListRightCheck(Connection con, int subjectid,
      int employeeid, String newsTitleList) {
    // Subjects with newstitleverify off return the list unchanged. Otherwise the markup is tidied
    // to XHTML, cut to the first table, parsed with kXML, masked link by link in dump, and written
    // back out, so anything outside that table is dropped.
    HashMap map = SubjectInfoCache.getSubjectConfig(con, subjectid);
    if (FF.getIntFromMap(map, "newstitleverify", 0) == 0) {
      return newsTitleList;
    }
    String ret = "";
    try {
      BufferedInputStream bis = new BufferedInputStream(
          new ByteArrayInputStream(newsTitleList.getBytes("UTF-8")));
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      BufferedOutputStream bos = new BufferedOutputStream(ba);
      Tidy tidy = new Tidy();
      tidy.setXHTML(true);
      tidy.setInputEncoding("UTF-8");
      tidy.setOutputEncoding("UTF-8");
      tidy.parseDOM(bis, bos);

      // If no table is present, the substring call throws and the catch leaves ret holding the
      // whole tidied document.
      ret = new String(ba.toByteArray(), "UTF-8");
      int p = ret.indexOf("<table");
      ret = ret.substring(p);
      p = ret.indexOf("</table>");
      // 8 is the length of "</table>", so the closing tag is kept in the fragment.
      ret = ret.substring(0, p + 8);
      KXML xml = KXML.newInstance(ret);
      Document document = new Document();
      document.parse(xml);

      // One query object is reused by dump, which narrows it to a single news id per link.
      DataStore_2 newsDs = DataStoreFactory
          .newDataStore(
              con,
              "select  id , user_id , state   from news_news");
      dump(con, document.getRootElement(), employeeid, newsDs, null);
      java.io.StringWriter sw = new java.io.StringWriter();
      XmlWriter xw = new XmlWriter(sw);
      document.write(xw);

      ret = sw.toString();
      bis.close();
      bos.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return ret;

  }

  public static String createString(String s, int n) {
    // Repeats s n times. n <= 0 gives an empty string, so an empty title masks to "".
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < n; i++) {
      ret.append(s);
    }
    return ret.toString();
  }

  /**
   * 修剪下面的不能授于权限的链接
   * 
   * @param con
   * @param e
   * @param employeeid
   * @param newsDs
   * @param moreReturn
   */
  public static void dump(Connection con, Element e, int employeeid,
      DataStore_2 newsDs, HashMap moreReturn) {
    // Only anchors are checked, and their children are not searched further. Links without newsid=
    // followed by "&", or without subjectid=, are left as they are.
    if (e.getName().equalsIgnoreCase("a")) {
      String href = e.getAttributeValue("href", "");
      int p1 = href.indexOf("newsid=");
      if (p1 < 0) {
        return;
      }
      int p2 = href.indexOf("&");
      if (p2 < 0) {
        return;
      }
      // Parsing matches hrefs shaped like buildViewNewsHref's output. Example:
      // viewnews.jsp?newsid=42&subjectid=7 yields news 42, taken up to the first "&", and subject
      // 7, taken to the end.
      int newsId = FF.String2Int(href.substring(p1 + 7, p2));
      p1 = href.indexOf("subjectid=");
      if (p1 < 0) {
        return;
      }
      int subjectid = FF.String2Int(href.substring(p1 + 10));
      newsDs.retrieve(" id=" + newsId);
      if (NewsUtil.canViewNews(con, subjectid, employeeid, newsDs, moreReturn)) {
        return;
      }
      // A denied link loses its target, gets a fixed refusal tooltip, and each text child is
      // replaced by asterisks of the same length, so "Budget" becomes "******".
      e.setValue("href", "");
      e.setValue("title", "您无权查看");
      for (int i = 0; i < e.getChildCount(); i++) {
        // 128: text node
        if (e.getType(i) == 128) {
          String t = e.getText(i);
          e.removeChild(i);
          e.addChild(i, 128, NewsUtil.createString("*", t.length()));
        }
      }
      return;
    }
    // Elements other than anchors are walked depth first through their element children.
    for (int i = 0; i < e.getChildCount(); i++) {
      // 4: element node
      if (e.getType(i) == 4) {
        Element ce = e.getElement(i);
        dump(con, ce, employeeid, newsDs, moreReturn);
      }
    }
  }

  public static DataStore_2 getSubjectStyleConfig(Connection con, int subjectid,
      String style) {
    // Subject 0 ends the climb up the tree, so null means no subject on the path has a style with
    // this code.
    if (subjectid == 0) {
      return null;
    }
    DataStore_2 ds = DataStoreFactory
        .newDataStore(
            con,
            "select * from news_subject_style where subject_id="
                + subjectid + " and  code='"
                + (style == null ? null : style.replace("'", "''")) + "'");
    ds.retrieve();
    // The style is used only when exactly one row matches; zero or several rows move the search to
    // the parent subject.
    if (ds.getRowCount() == 1) {
      return ds;
    }

    ds.setSelect("select pid from news_subject where id=" + subjectid);
    ds.retrieve();
    // A subject id with no row returns this now-empty DataStore instead of null, so callers
    // checking for null go on to read row 0 of an empty set.
    if (ds.getRowCount() == 0) {
      return ds;
    }
    int pid = ds.getInt(0, "pid");
    return getSubjectStyleConfig(con, pid, style);

  }

  /*
   * 通过属性来创建新闻的检索语句 创建规则 1.属性名称为name 1)$$typeof_name=varchar,
   * $$operator_name="=",表示值为精确 2)$$typeof_name=varchar, $$operator_name="like";表示值为大概
   * 3)$$typeof_name=int, $$operator_name="range",表示值为1;0,表示1 到0 4)$$typeof_name=int,
   * $$operator_name="=",表示值为整形数字
   * 5)$$typeof_name=datetime,$$operator_name="range",表示值为2000-01
   * -01;2004-01-01,表示两个日期的范围
   */
  public static String buildSubjectSearchByPropertys(HashMap propertys) {
    // Each non-empty property value adds an EXISTS test on news_property, and the tests are joined
    // with AND. Example: color="red" with $$typeof_color=varchar and $$operator_color="=" yields
    // "... propertyname='color' and varchar_='red' )".
    if (propertys == null) {
      return "";
    }
    if (propertys.size() == 0) {
      return "";
    }
    StringBuffer where = new StringBuffer();
    Iterator it = propertys.keySet().iterator();
    while (it.hasNext()) {
      String col = (String) it.next();
      String type = (String) propertys.get("$$typeof_" + col);
      String operator = (String) propertys.get("$$operator_" + col);
      // The $$typeof_ and $$operator_ entries only describe other keys, so they produce no
      // condition of their own.
      if (col.startsWith("$$typeof_") || col.startsWith("$$operator_")) {
        continue;
      }
      String value = (String) propertys.get(col);
      if (value.equals("")) {
        continue;
      }
      // A range value of just ";" has both ends empty and adds nothing.
      if (value.equals(";") && operator.equals("range")) {
        continue;
      }
      // The type becomes part of a column name, so only word characters are accepted.
      if (!type.matches("\\w+")) {
        continue;
      }
      value = value.replace("'", "''");
      String yh = "'";
      if (where.length() > 0) {
        where.append("  and ");
      }
      where
          .append(" exists   ( select id from news_property where news_property.news_id=news_news.id and propertyname='"
              + col.replace("'", "''") + "' and   ");
      if (operator.equals("=")) {
        where.append(type + "_=" + yh + value + yh + " ) ");
      }
      if (operator.equals("like")) {
        where.append(type + "_  like '%" + value + "%' ) ");
      }
      if (operator.equals("range")) {
        // The limit of 2 keeps the empty side. "2000-01-01;" gives a lower bound only,
        // ";2004-01-01" an upper bound only, and both parts give >= and <= on the same column.
        String[] vr = value.split(";", 2);
        if ((vr[0].trim().length() > 0) && (vr[1].trim().length() == 0)) {
          where.append(type + "_  >= " + yh + vr[0] + yh + ") ");
        }
        if ((vr[0].trim().length() == 0) && (vr[1].trim().length() > 0)) {
          where.append(type + "_  <= " + yh + vr[1] + yh + ") ");
        }
        if ((vr[0].trim().length() > 0) && (vr[1].trim().length() > 0)) {
          where.append(type + "_  >= " + yh + vr[0] + yh + "   and  "
              + type + "_  <= " + yh + vr[1] + yh
              + ") ");
        }
      }
    }
    System.out.println(where.toString());
    return where.toString();
  }

  /**
   * Splits the keywords on spaces and ORs one LIKE test per word. Example: "tax law" on titles
   * gives news_news.title like '%tax%' or news_news.title like '%law%'. No words give "".
   */
  public static String buildSubjectSearchByKeywords(String keys, String which) {
    String key = FF.removeMoreSpace(keys);
    StringTokenizer stk = new StringTokenizer(key, " ");
    ArrayList keyList = new ArrayList();
    while (stk.hasMoreElements()) {
      String t = stk.nextToken().trim();
      if (t.equals("")) {
        continue;
      }
      keyList.add(t.replace("'", "''"));
    }
    String where = "";
    // Unknown which values search the title. "subject" and "critique" are handled in the loop
    // below instead of by column.
    String col = "title";
    if (which.equals("title")) {
      col = "title";
    }
    if (which.equals("keyword")) {
      col = "keyword";
    }
    if (which.equals("content")) {
      col = "textcontent";
    }
    if (which.equals("author")) {
      col = "user_showname";
    }
    for (int i = 0; i < keyList.size(); i++) {
      // "subject" matches news whose subject name contains the word. "critique" tests
      // news_critique.content, which the caller's query must make available.
      if (which.equals("subject")) {
        where = FF.appendWhere(
            where,
            " news_news.subject_id  in ( select id from news_subject where name   like '%"
                + (String) keyList.get(i) + "%' ) ", "or");
      }
      else if (which.equals("critique")) {
        where = FF.appendWhere(where, " news_critique.content   like '%"
            + (String) keyList.get(i) + "%'  ", "or");
      }
      else {
        where = FF.appendWhere(where, " news_news." + col + " like '%"
            + (String) keyList.get(i) + "%' ", "or");
      }
    }
    return where;
  }

  /**
   * Three outcomes: the origin address when jumpToOrigin is set, a FreeMarker-rendered url when
   * the pattern contains "${", or the pattern plus newsid and subjectid. Example: an empty pattern
   * for news 42 in subject 7 gives viewnews.jsp?newsid=42&subjectid=7.
   */
  public static String buildViewNewsHref(String viewnewsurl, boolean votegroup,
      DataStore_2 ds, int row, boolean jumpToOrigin, boolean isShowAsPhotoList) {
    // 外连
    if (jumpToOrigin) {
      return ds.getString(row, "origin");
    }
    if (viewnewsurl.equals("")) {
      viewnewsurl = "viewnews.jsp";
    }
    // 定制URL
    if (viewnewsurl.indexOf("${") >= 0) {
      Map root = new HashMap();
      // The template sees the row's column map as "news", e.g. ${news.id}.
      root.put("news", ds.getData().get(row));
      Configuration cfg = new Configuration();
      cfg.setTemplateLoader(new StringTemplateLoader(viewnewsurl));
      cfg.setDefaultEncoding("UTF-8");
      try {
        Template t = cfg.getTemplate("");

        StringWriter out = new StringWriter();
        FF.checkNullObjectOfMap(root);
        t.process(root, out);
        return out.toString();
      }
      catch (Exception e) {
        // A template error yields an empty href instead of failing the whole list.
        FF.log(e.getMessage());
        return "";
      }
    }

    // "?" or "&" is picked so that patterns that already carry parameters stay valid.
    if (viewnewsurl.indexOf("?") < 0) {
      viewnewsurl = viewnewsurl + "?";
    }
    else {
      viewnewsurl = viewnewsurl + "&";
    }
    String href = viewnewsurl + "newsid=" + ds.getString(row, "id")
        + "&subjectid=" + ds.getString(row, "subject_id");
    if (votegroup) {
      // Vote groups are identified by their Base32-encoded title bytes, since grouped rows carry
      // the literal id 'votegroup' rather than a news id.
      href += "&votegroup="
          + Base32Coder.encode(ds.getString(row, "title")
              .getBytes());
    }
    if (isShowAsPhotoList) {
      href += "&photolist=true";
    }
    return href;
  }

  /**
   * Emits scoped CSS, an image list with one dot per image, and a jQuery call that starts the
   * luara slider. All images except the first stay hidden until the script has run, and the
   * interval argument in seconds becomes milliseconds.
   */
  public static String buildImageLurar(ArrayList<String> imgs,
      String tagCssName, int width, int height, String dir, int interval) {
    StringBuffer sb = new StringBuffer(1024);

    sb.append("<style>\n");
    sb.append("\t." + tagCssName + "{}\n");
    sb.append("\t." + tagCssName
        + " ol{position:relative;width:100px;height:20px; top:-20px; left:80%;}\n");
    sb.append("\t." + tagCssName
        + " ol li{ list-style: none;float:left;width: 15px;height: 15px;background-image:url(image/dot1.gif)}\n");
    sb.append("\t."
        + tagCssName
        + " ol li.seleted{list-style: none;background-image:url(image/dot2.gif)}\n");
    sb.append("</style>\n");

    sb.append("<div   class=\"" + tagCssName + "\">\n");
    sb.append("<ul style='margin:0;padding:0'>\n");
    for (int i = 0; i < imgs.size(); i++) {
      sb.append("<li  style='margin:0;padding:0' class=\"" + tagCssName
          + "_image\" " + (i > 0 ? " style='display:none' " : "")
          + "><img  align='top' src=\"" + (String) imgs.get(i)
          + "\" alt=\"" + (i + 1) + "\"/></li>\n");
    }
    sb.append("</ul>\n");
    sb.append("<ol>\n");
    for (int i = 0; i < imgs.size(); i++) {
      sb.append("     <li></li>\n");
    }
    sb.append(" </ol>\n");
    sb.append("</div>\n");
    sb.append("<script>\n");
    sb.append("$(function(){\n");
    sb.append(" $(\"." + tagCssName + "\").luara({width:\"" + width
        + "\",height:\"" + height + "\",interval:" + interval * 1000
        + ",selected:\"seleted\",deriction:\"" + dir + "\"});\n");
    // After the slider has started, every image is made displayable again so the plugin can cycle
    // through them.
    sb.append(" $(\"." + tagCssName + "_image\").css('display','');\n");
    sb.append("});\n");
    sb.append("</script>\n");

    return sb.toString();
  }




	private static String quoteLiteral(String s) {
		// Null becomes "" and single quotes are doubled, so O'Brien becomes O''Brien inside a SQL
		// literal.
		return s == null ? "" : s.replace("'", "''");
	}

	/**
	 * Core list renderer. It reads the subject's style row, builds a where clause from group,
	 * request keywords, properties and flags, pages the query, and renders one layout: FreeMarker
	 * template, slideshow, image roll, accordion, or a plain or timeline list. It can append child
	 * subjects and wraps the result in a box unless boxid is -99.
	 */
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

			// "all" or empty applies no group filter, and "current" uses the viewer's own group
			// code.
			if (groupCode.equals("") || groupCode.equalsIgnoreCase("all"))
				newsWhere = "";
			else {
				if (groupCode.equalsIgnoreCase("current"))
					newsWhere = "  groupcode='" + quoteLiteral(user.getGroupCode(con)) + "'";
				else
					newsWhere = "  groupcode='" + quoteLiteral(groupCode) + "'";
			}

			// Keywords are unescaped twice before being split into search words.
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
			// An unknown style code falls back to "default". If that is also missing, a default
			// style is created and read again.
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
			// Photo-list mode only shows news with at least three images, which the three-image
			// strip rendered later relies on.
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
					dsConfig.setUpdateProperty("news_subject_style", "id", "*|~id", "id");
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

			// a_style ends with a single quote on purpose: mergeCSS removes that last character to
			// add more rules.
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

			// Forum-list and timeline modes force a single column.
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

			// Loop sizes are clamped: first slideshow at most 9, second between 5 and 99,
			// accordion between 2 and 99, interval at least 1. Example: imgloopcount2 0 becomes 5
			// and 150 becomes 99.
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
			// The roll flags are stored as text. Empty or non-numeric values fail to parse and
			// count as off.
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

			// Without clipping, titles may run to 255 characters; with clipping the style's
			// titlelen applies, and 0 hides titles.
			if (clipTitle)
				titlelimit = dsConfig.getInt(0, "titlelen");
			FF.Get_yyyyMMdd_Date(new java.util.Date());

			String W = "";
			// Units are appended as stored, so a width of 50 with unit "%" gives width="50%".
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
			// Leading picture items appear only in plain list modes. Their ids are collected so
			// the main query can exclude them.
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
				// The number of leading pictures is the style's showmorepicture value.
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

					// The image is centered vertically: rowHeight 40 with fontSize 12 gives 14px
					// above and below, and negative results become 0.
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

			// Only the columns the list needs are selected. Text and content columns are added
			// just for modes that show them.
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

			// Each configured property becomes a left-joined column. Example: property 0 named
			// author2 of type varchar adds "p0.varchar_ as author2" and a join on news_property p0
			// with propertyname 'author2'.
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
			// Vote groups replace the whole query: rows are grouped by research title or title,
			// and neither the property joins nor the isprivate filter are part of it.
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
				// The style's "only show" flags are ORed together and then ANDed into the where
				// clause. Example: featured and pinned give issoul=1 or totop=1.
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
				
				// The filter is taken from the engine's main result first, then from evaluating
				// the text, and if both are null the text itself is used as SQL.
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
			// Page size is rows times columns; 0 becomes 1, and loop and accordion modes use their
			// own counts. Example: 8 rows and 2 columns give 16 per page.
			pc = (showRowCount) * (showColCount) * (isRoll ? 1 : 1);
			if (pc == 0)
				pc = 1;
			if (isPictureLoop)
				pc = imgLoopCount; // 图像循环显示的个数
			if (isPictureLoop2)
				pc = imgLoopCount2; // 图像循环2显示的个数
			if (isShowAsAccordion)
				pc = accordionCount;

			// Rows skipped are earlier pages plus the style's ignored top rows. Example: page 3,
			// 10 per page and 2 ignored skip 22 rows.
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
			// A page past the end is clamped to the last page and fetched again. This second fetch
			// skips one extra row when leading pictures are shown, in place of the ignored-row
			// count.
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
				// When rows or columns are 0 the whole list is one page, so no paging markup is
				// returned.
				if ((showRowCount) * (showColCount) == 0) { // show on row no Page
					moreRet.put("navigateHTML", "");
				}
			}

			// 是否循环滚动
			int marqueeheight = dsConfig.getInt(0, "marqueeheight");
			// With no fixed marquee height, the height follows the rows: 5 rows of 24px give 122,
			// and picture lists add the image height per row.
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
			// Dashes are removed because the id is also used as a JavaScript variable name in the
			// Marquee script.
			MargueeGuid = "MarqueeDiv" + FF.replaceAll(MargueeGuid, "-", "");
			if (isRoll2) {

				html.append("<div ID='" + MargueeGuid + "' style='width:"
						+ dsConfig.getString(0, "marqueewidth2") + "px;height:"
						+ dsConfig.getString(0, "marqueeheight2")
						+ "px;overflow:hidden;'>");
			}
			/***************** BEGIN 直接显示第一条新闻的内容 *******************/
			if ( dsConfig.getInt(0, "directone")==1) {
				// The first news item is rendered in full through NewsView, with its chart. Vote
				// or survey news also get the voting markup and the scripts it needs.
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
				// The template receives the rows, subject id and config, child subjects and paging
				// values. Each row also gets a primarykey map of Base32-encoded key columns; for
				// example integrate_primarykey "code,year" adds primarykey.code and
				// primarykey.year.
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
					// Template errors appear in the page as their message text instead of the
					// list.
					html.append(e.getMessage());
				}
			} else if (isPictureLoop) { // =========图像播放器
				// "normal" uses KinSlideshow on a container that stays hidden until the plugin
				// starts. Any other style uses pgwSlider.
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

					// A percentage width is turned into pixels in the browser from the body width,
					// since the slideshow is sized per image.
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
						// Links in this slider always point to viewnews.jsp, without the style's
						// custom url or origin option.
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

				// Each image becomes [image, title, summary with detail link, href] for
				// ImgRoll_Ctrl, which starts on the fixed container id "abc".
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

					// The summary is cut before the detail link is added. A summary length of 0
					// clears both summary and link.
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

					// The vertical title is built from the full title before the length limit is
					// applied, one character per line.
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

					// The link opened here is closed after the image, so clicking the image opens
					// the news.
					t += "<A  class=external-   href='" + href + "'"
							+ "   target='" + target + "'>";

					String smallimg = FF.replaceAll(img0, "\\\\", "/");
					// Title strip width is 7 + 2 × fontSize, e.g. 31px at 12px. The image width
					// leaves room for every strip: 600 wide with 5 items gives 600 - 33×5 - 1 =
					// 434.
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

				// A non-timeline list uses one empty filter, so the loop below runs once over all
				// rows.
				if (!showAsTimeline)
					filterExpression.add(""); // 塞入一个假的

				DateTool dt = new DateTool();
				ArrayList<Integer> yearList = new ArrayList<Integer>();

				// Timeline mode adds one filter per distinct year of lastmodifydate, in the order
				// years first appear in the rows. The year tabs are then sorted newest first,
				// while detail blocks keep that row order.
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
					// Each filter narrows the rows shown, and RC is recounted for that group.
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

					// Column width is an integer percent: 3 columns give 33.
					String colWidth = String.valueOf((int) (100.0 / showColCount));
					boolean showReadCount = dsConfig.getInt(0,
							"shownewsreadcount") == 1;

					for (r = 0; r < Math.min(showRowCount * (isRoll ? 2 : 1),
							RC); r++) {
						i = r;
						html.append("<TR>");
						for (c = 0; c < showColCount; c++) {
							// Items fill the grid row by row: with 2 columns, row 1 column 0 is
							// item 2. Cells past the last item end the row early.
							i = r * showColCount + c;

							if (i + 1 > RC)
								break;

							String thisMonth = "" + dt.getMonth(ds.getDate(i, "lastmodifydate"));

							// In timeline mode a month header is added whenever the month changes
							// from the previous item.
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
								// Each status icon shortens a clipped title by one more character
								// to make room. Example: limit 20 with pin and featured icons
								// leaves 18 characters plus "...".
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
							// The new badge marks items published after the date two days before
							// today, compared at day precision.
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

							// The group name comes from the cached group map, keyed by the news
							// item's group_id.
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
							// Photo-list items open a JavaScript photo viewer with the stored
							// image list instead of the news page.
							if (isShowAsPhotoList) {
								href="javascript:browserPhotos("+ds.getString(i, "imglist")+");";
							}
							if (isPublic && NewsHome.newsCached) {
								String th = ds.getString(i, "redirect");
								if (th.length() > 0)
									href = th;
							}

							// A single-column goods list uses a three-cell row of image, price
							// with seller, and buy buttons. Other picture lists center the image
							// with an optional caption table.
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

								// Horizontal scrolling needs nowrap so an item stays on one line.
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
									java.util.Date d = ds.getDate(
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
									// The first three images of the JSON list are shown, which the
									// imgcount >= 3 filter guarantees exist.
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



								// Without date or read count the inner table closes right after
								// the title. Otherwise cells for those values are added first.
								if (!showDate && !showReadCount) {
									html.append("</td></tr></table>");
								} else {
									html.append("</td>" );
									s="";									
									if (showDate  && !showDateOnLeft) {
										// 日期显示在最右
										i = r;
										java.util.Date d = ds.getDate(i,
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

							// A positive content length shows a clipped plain-text excerpt. Length
							// 0 shows the full HTML content wrapped in the news link.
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

				// The year tabs are repeated below the list, and the first group is activated
				// 100ms after load.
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
				// The second roll mode hands the wrapper div to a Marquee script, with direction,
				// speed and size taken from the style row.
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
			// Padding or container CSS wraps the whole output in one extra div.
			if (leftpadding > 0 || rightpadding > 0 || (!containerCSS.equals(""))) {				
				html.insert(0,"<div  style=' padding-left:" + leftpadding
						+ "px;padding-right:" + rightpadding + "px;"
						+ containerCSS + " ' >");
				html.append("</div>");
			}

			// -99 marks a nested call whose output goes straight into the parent's body.
			if (boxid == -99)
				return html.toString();

			// Box -1 yields just "@body", which leaves the list unwrapped. @title becomes the
			// subject name and @more the more-link, e.g. subject.jsp?subjectid=7 with the default
			// prefix.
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
		// When an exception was caught, sb is returned as it was, normally empty.
		return sb.toString();
	}


    public static String builditemImg(int itemImg, int row) {
        // 0 returns text that ends the caller's quoted src and adds a hidden style, giving
        // src='image/blank.gif' style='display:none;'. 169 numbers rows from 1, so row 0 uses
        // image/order/1.gif.
        if (itemImg == 0) {
            return "image/blank.gif'  style='display:none;";
        } else if (itemImg == 169) {
            return "image/order/" + (row + 1) + ".gif";
        } else {
            return "image/item/" + itemImg + ".gif";
        }
    }
    public static String mergeCSS(String a_style, String moreCss) {
        // Expects a style string ending in a quote: " style='color:#000;'" merged with
        // "font-weight:bold" gives " style='color:#000;;font-weight:bold;'".
        a_style = a_style.substring(0, a_style.length() - 1);
        a_style = a_style + ";" + moreCss + ";'";
        return a_style;
    }

    public static String BuildSubjectIDList(Connection con, int subjectid) {
        // Depth-first list of the subject and all its descendants, one query per subject. Example:
        // 1 with children 2 and 3, where 2 has child 4, gives "1,2,4,3".
        StringBuffer sb = new StringBuffer(1024);
        BuildSubjectIDList(con, subjectid, sb);
        return sb.toString();
    }

    public static void BuildSubjectIDList(Connection con, int subjectid,
                                          StringBuffer sb) {
        if (sb.length() > 0) {
            sb.append(",");
        }
        sb.append(subjectid);
        DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select id from news_subject where pid=" + subjectid);
        ds.retrieve();
        for (int i = 0; i < ds.getRowCount(); i++) {
            BuildSubjectIDList(con, ds.getInt(i, "id"), sb);
        }
    }

    public static String GetBox(HttpServletRequest req, Connection con, int boxid, boolean isConfig, int unit) {
        if (con == null) {
            FF.log("GetBox 中 con为null");
            return "";
        }        
        // -1 means no box, so the placeholder alone is returned and the caller's @body replacement
        // yields the bare content.
        if (boxid == -1) {
            return "@body";
        }
        // Markup cached by BoxOneInfo is used first. Otherwise the box row is read, and a default
        // box is made when the row is missing.
        String ret = BoxOneInfo.getBoxHTML(boxid, unit);
        if (!ret.equals("")) {
            return ret;
        }
        DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select * from oa_box where id=" + boxid);
        ds.retrieve();
        if (ds.getRowCount() != 1) {
            BoxManage.MakeDefaultBox(ds, unit);
        }
        return BoxOneInfo.BuildBoxHTML(req, con, ds, 0, isConfig, unit);
    }

    public static String GetBox(HttpServletRequest req, Connection con, String boxid, boolean isConfig, int unit) {
        int box_id = FF.String2Int(boxid);
        return GetBox(req, con, box_id, isConfig, unit);
    }

    public static String SubjectID2Name(Connection con, int id) {
        DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select name  from news_subject where id=" + id);
        ds.retrieve();
        if (ds.getRowCount() == 1) {
            return ds.getString(0, "name");
        } else {
            // A missing subject returns a fixed not-found label instead of null, so callers can
            // put it straight into a title.
            return "不存在的栏目";
        }
    }

    public static boolean canWriteNewsInSubject(Connection con, int subjectid, int userid) {
        // User 1 may always write. Otherwise the subject must exist and be enabled, and then
        // either be unrestricted or list the user directly, through a fixed department, or through
        // a department relative to the user. Course subjects also admit teachers, and
        // student-exchange sections admit students.
        if (userid == 1) {
            return true;
        }
        String groupCode = null;
        Integer departmentID = null;
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from news_subject where id=" + subjectid);
        ds.retrieve();
        if (ds.getRowCount() == 0) {
            FF.log("栏目不存在");
            return false;
        }
        if (ds.getInt(0, "disabled") == 1) {
            FF.log("栏目已经禁用");
            return false;
        }
        if (1 == ds.getInt(0, "new_executorunlimit")) {
            return true;
        }
        String new_executorid = ds.getString(0, "new_executorid");
        ZDataParser zdp = new ZDataParser(new_executorid);
        int count = zdp.get("rowcount", 0);
        for (int i = 0; i < count; i++) {
            // Each configured row holds a type in column 0 and a user or department id in column
            // 1.
            String type = zdp.get("r_" + i + "c_0", "");
            String value = zdp.get("r_" + i + "c_1", "");
            if (type.equals("人员")) {
                if (value.equals(String.valueOf(userid))) {
                    return true;
                }
            }
            if (type.equals("绝对部门")) {
                if (0 < FF.GetIntFromSQL(con,
                        "select count(*) from  oa_myfriend where user_id=" + userid + " and group_id = " + value)) {
                    return true;
                }
            }
            if (type.equals("相对部门")) {
                // Department and group code are looked up at most once, and only if a
                // relative-department row appears.
                if (departmentID == null) {
                    departmentID = new Integer(User.getDepartmentIdOfSomeone(con, userid));
                }
                if (groupCode == null) {
                    groupCode = User.groupCodeOfSomeone(con, userid);
                }
                int did = FlowUtil.getRelativeGroup(con, groupCode, FF.String2Int(value));
                if (did == departmentID.intValue()) {
                    return true;
                }
            }
        }
        String category = ds.getString(0, "category");
        int courseid;
        if (category.equals(Admin_Subject.CS_CATEGORY_COURSE)) {
            if (isCourseTeacher(con, subjectid, userid)) {
                return true;
            }
        } else if (category.startsWith(Admin_Subject.CS_CATEGORY_COURSE)) {
            int pid = ds.getInt(0, "pid");
            int f = getCourseId(con, pid);
            courseid = f;
            if (isCourseTeacher(con, courseid, userid)) {
                return true;
            }
            if (category.equals(Admin_Subject.CS_CATEGORY_COURSE_XXJL)) {
                if (isCourseStudent(con, courseid, userid)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static int getCourseId(Connection con ,  int id ){
            // Climbs pid links from id until a subject of the course category is found. Reaching
            // pid 0 or starting at 0 returns 0, meaning no course.
            if(id == 0)return 0;
            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select id , pid , category from news_subject ");
            while (true) {// 向上查找，直到课程节点或 pid 为 0
                ds.retrieve("id=" + id);
                if (ds.getString(0, "category").equals(Admin_Subject. CS_CATEGORY_COURSE)) {
                    return id;
                }
                int pid = ds.getInt(0, "pid");
                if(pid==0)return 0;
                id = pid;
            }
    }
    
    public static boolean isCourseTeacher(Connection con, int subjectid, int userid) {
        return isCourseTeacher(con, subjectid, userid, true);
    }

    /**
     * A teacher needs an enabled teaching plan for the course, the current time within its dates
     * when withDateLimit is set, and an edu_course_teacher row.
     */
    public static boolean isCourseTeacher(Connection con, int subjectid, int userid, boolean withDateLimit) {
        if (subjectid == 0) {
            return false;
        }

        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select startdate , enddate ,  student_alluser ,"
                + "student_config  , student_excludeuser    from   edu_teachingplan_set   where  disabled=0  and courseid=" + subjectid);
        ds.retrieve();
        if (ds.getRowCount() == 0) {
            return false;
        }
        Date startdate = ds.getDate(0, "startdate");
        Date enddate = ds.getDate(0, "enddate");
        // A null start or end date makes Date.before or after throw, and the catch turns that into
        // false.
        try {
            if (withDateLimit) {
                Date now = new Date();
                if (now.before(startdate)) {
                    FF.log("课程在" + FF.Get_yyyyMMdd_Date(startdate) + "才允许访问");
                    return false;
                }
                if (now.after(enddate)) {
                    FF.log("课程在" + FF.Get_yyyyMMdd_Date(enddate) + "后禁止访问");
                    return false;
                }
            }
            if (0 < FF.GetIntFromSQL(con,
                    "  select count(id) from edu_course_teacher where  courseid=" + subjectid + " and userid=" + userid)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            FF.log(e.getMessage());
            return false;
        }
    }
    
    public static boolean isTeacherEver(Connection con , int userid){
        
        if (0 < FF.GetIntFromSQL(con,
                    "  select count(id) from edu_course_teacher where  userid=" + userid)) {
                return true;
            }
            return false;
    }

    public static boolean isCourseStudent(Connection con, int subjectid, int userid) {
        return isCourseStudent(con, subjectid, userid, true);
    }

    /**
     * A student needs both plan dates within range when withDateLimit is set. The exclusion list
     * is checked before the everyone flag and the include list, so an excluded user is refused
     * even when all users are allowed.
     */
    public static boolean isCourseStudent(Connection con, int subjectid, int userid, boolean withDateLimit) {
        if (subjectid == 0) {
            return false;
        }

        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select startdate , enddate ,  student_alluser ,"
                + "student_config  , student_excludeuser    from   edu_teachingplan_set   where  disabled=0  and courseid=" + subjectid);
        ds.retrieve();
        Date startdate = ds.getDate(0, "startdate");
        Date enddate = ds.getDate(0, "enddate");
        if (withDateLimit) {
            if (startdate == null && withDateLimit) {
                return false;
            }
            if (enddate == null && withDateLimit) {
                return false;
            }
            Date now = new Date();
            if (now.before(startdate)) {
                FF.log("课程在" + FF.Get_yyyyMMdd_Date(startdate) + "才允许访问");
                return false;
            }
            if (now.after(enddate)) {
                FF.log("课程在" + FF.Get_yyyyMMdd_Date(enddate) + "后禁止访问");
                return false;
            }
        }
        Integer departmentID = null;
        ArrayList allGroupList = null;
        String student_excludeuser = ds.getString(0, "student_excludeuser");
        if (EducUtil.isIncludeUserIds(student_excludeuser, con, userid)) {
            FF.log("userid=" + userid + "的人员禁止访问该课程");
            return false;
        }
        if (ds.getInt(0, "student_alluser") == 1) {
            return true;
        }
        String student_config = ds.getString(0, "student_config");
        if (EducUtil.isIncludeUserIds(student_config, con, userid)) {
            return true;
        }

        return false;
    }
    
    /**
     * 某个人是否是另一个人的老师，提供课程任何阶段的id都可以测试
     */
    public static boolean someOneIsTeacherOfOtherOnCourse(Connection con, int courseid , int someone ,int otherone){
        // Any section id is first turned into its course id, so both checks run against the same
        // course.
        courseid = getCourseId(con,courseid);
        boolean b = isCourseTeacher(con, courseid, someone);
        if(!b){
            return false;
        }
        b = isCourseStudent(con, courseid, otherone);
        if(!b){
            return false;
        }
        return true;
    }

    public static boolean canEditNews(HttpServletRequest req, Connection con, int subjectid, int userid, DataStore_2 newsDs, HashMap moreReturn) {
        // The error is preset, so every false result without its own message reports the generic
        // refusal.
        moreReturn.put("error","抱歉，您无权修改");
        System_BaseInfo gInfo = System_BaseInfo.getInstance(req);
        HashMap subjectConfig = SubjectInfoCache.getSubjectConfig(con, subjectid);
        if (FF.getIntFromMap(subjectConfig, "integrate_third", 0) == 1) {
            moreReturn.put("error","抱歉，此内容不允许修改");
            return false;
        }
        int newsState = newsDs.getInt(0, "state");
        int newsid = newsDs.getInt(0, "id");
        int authorid = (newsDs.getInt(0, "user_id"));
        // State 0 is published. Auto-published news can be changed by the author, user 1, the
        // author's superiors or subject admins. Reviewed news can be changed by admins, the
        // assessor, or the author when the global recheck option is on.
        if (newsState == 0) {
            if (newsDs.getInt(0, "isautopublished") == 1) {//自动发布的新闻
                if (userid == authorid) {
                    return true;
                } else if (userid != 1 && !User.SomeoneIsMasterOfOtherOne(con, userid, authorid)) {
                    if (IsAdminOfSubject(con, userid, subjectid)) {
                        return true;
                    }
                    return false;

                } else {
                    return true;
                }
            } else {// 需要审核的新闻
                if (IsAdminOfSubject(con, userid, subjectid)) {
                    return true;
                }
                if (newsDs.getInt(0, "assessor_id") == userid) {
                    return true;
                }
                boolean newseditneedrecheck = FF.getIntFromMap(gInfo.GlobalConfig, "newseditneedrecheck", 0) == 1;// 需要重新审核
                if (newsDs.getInt(0, "user_id") == userid && newseditneedrecheck) {
                    return true;
                }
            }
            moreReturn.put("error","已经发布，不允许修改");
            return false;
        } else if (newsState == 1) {
            if (userid == authorid) {
                return true;
            }
            if (isActorOfSomeNews(con, newsid, userid)) {
                return true;
            }
        } else {
            if (isActorOfSomeNews(con, newsid, userid)) {
                return true;
            }
        }
        return false;
    }

    public static String subjectTimeSwitchTest(Connection con, HashMap subjectConfig) {
        // Up to three daily windows open the subject. Outside them it is closed, unless
        // holidayunlimit is set and today is a rest day. An empty result means open.
        if (FF.getIntFromMap(subjectConfig, "timeswitch", 0) == 1) {
            ArrayList TT = new ArrayList();
            for (int k = 1; k <= 3; k++) {
                TT.add(new TaskTime(FF.getIntFromMap(subjectConfig, "sh" + k, 0),
                        FF.getIntFromMap(subjectConfig, "sm" + k, 0),
                        FF.getIntFromMap(subjectConfig, "eh" + k, 0),
                        FF.getIntFromMap(subjectConfig, "em" + k, 0)));
            }
            Date d = new Date();
            boolean b = false;
            for (int fi = 0; fi < TT.size(); fi++) {
                TaskTime tt = (TaskTime) TT.get(fi);
                if (tt.In(d)) {
                    b = true;
                    break;
                }
            }
            if (!b) {
                if (FF.getIntFromMap(subjectConfig, "holidayunlimit", 0) == 1) {
                    if (!WorkDay.IsRestDay(con, FF.Get_yyyyMMdd_Date(d))) {
                        return "当前时段中，栏目处于关闭状态";
                    } else {
                        return "";
                    }
                } else {
                    return "当前时段中，栏目处于关闭状态";
                }
            }
        }
        return "";
    }

    /**
     * 新闻查看权限
     */
    public static boolean canViewNews(Connection con, int subjectid, int userid, DataStore_2 newsDs, HashMap moreReturn) {
        // A null newsDs is treated as an unsaved item with id 0, so only the general subject rules
        // below apply.
        if (moreReturn == null) {
            moreReturn = new HashMap();
        }
        moreReturn.put("error","");
        int newsState;
        int newsid;
        int authorid;
        if (newsDs != null) {
            newsState = newsDs.getInt(0, "state");
            newsid = newsDs.getInt(0, "id");
            authorid = (newsDs.getInt(0, "user_id"));
        } else {
            newsState = 1;
            newsid = 0;
            authorid = 0;
        }

        if (userid == authorid && authorid > 0) {//作者可以查看
            return true;
        }

        String groupCode = null;
        Integer departmentID = null;

        HashMap subjectConfig = SubjectInfoCache.getSubjectConfig(con, subjectid);
        if (subjectConfig == null) {
            moreReturn.put("error","栏目不存在");
            return false;
        }

        
        // Unpublished saved news is visible only to people on its review list and subject admins;
        // the author was allowed above.
        if (newsid > 0 && newsState != 0) {//未发布的新闻只允许参与者和栏目管理员查看
            if( ( ! isActorOfSomeNews(con, newsid, userid) ) && (! IsAdminOfSubject(con, userid, subjectid) ) ){
                moreReturn.put("error","新闻尚未发布，不允许查看");
                return false;
            }
            return true;
        } else {//已发布|未保存走常规权限
                
            // The general rules run in order: disabled subject, closed time window, course teacher
            // or student, open to guests, open to logged-in users, then relations with the author,
            // and finally the configured viewer list.
            if (1 == FF.getIntFromMap(subjectConfig, "disabled", 0)) {
                moreReturn.put("error","栏目已经禁用");
                return false;
            }
            String tst = NewsUtil.subjectTimeSwitchTest(con, subjectConfig);
            if (!tst.equals("")) {
                moreReturn.put("error",tst);
                return false;
            }

            String category = FF.getStringFromMap(subjectConfig, "category", "");
            int courseid = getCourseId(con, subjectid);

            if (isCourseTeacher(con, courseid, userid)) {
                return true;
            }
            if (isCourseStudent(con, courseid, userid)) {
                return true;
            }

            if (FF.getIntFromMap(subjectConfig, "viewbyunloginer", 0) == 1) {
                return true;
            }
            if (FF.getIntFromMap(subjectConfig, "viewbyloginer", 0) == 1) {
                if (userid < 0) {
                    moreReturn.put("error","请先登录");
                    return false;
                } else {
                    return true;
                }
            }

            // 与作者的关系可见=========================
            if (authorid > 0) {
                if (FF.getIntFromMap(subjectConfig, "viewbyworkmate", 0) == 1) {
                    if (User.SomeoneIsWorkmateOfOtherOne(con, userid, authorid)) {
                        return true;
                    }
                }
                if (FF.getIntFromMap(subjectConfig, "viewbysamedw", 0) == 1) {
                    if (groupCode == null) {
                        groupCode = User.groupCodeOfSomeone(con, userid);
                    }
                    if (groupCode.equals(User.groupCodeOfSomeone(con, authorid))) {
                        return true;
                    }
                }
                if (FF.getIntFromMap(subjectConfig, "viewbydirectleader", 0) == 1) {
                    if (User.SomeoneIsDirectMasterOfOtherOne(con, userid, authorid)) {
                        return true;
                    }
                }
                if (FF.getIntFromMap(subjectConfig, "viewbyallleader", 0) == 1) {
                    if (User.SomeoneIsMasterOfOtherOne(con, userid, authorid)) {
                        return true;
                    }
                }
            }

            // 栏目配置可见
            String executorid = FF.getStringFromMap(subjectConfig, "view_executorid", "");
            ArrayList vList = new ArrayList();
            // The viewer list is resolved with an empty group code, so relative-department entries
            // are resolved against that empty code.
            getUserListByConfig(con, executorid, "", vList);
            return vList.contains(new Integer(userid));
        }
    }
    


	// 获取Config中的人员列表
	public static void getUserListByConfig(Connection con, String executorid,
			String groupCode, ArrayList actorList) {
		// Adds the configured people and department members to the caller's list without adding an
		// id twice. It then removes listed users who are inactive, frozen or not OA users; ids <=
		// 0 are kept.
		DataStore_2 dsGroupUser = DataStoreFactory
				.newDataStore(con,
						"select user_id from oa_myfriend where exists (select news_user.id  from news_user where news_user.id=oa_myfriend.user_id and news_user.freezed=0 and oa=1 and news_user.state=1)");
		ZDataParser zdp = new ZDataParser(executorid);
		for (int i = 0, count = zdp.get("rowcount", 0); i < count; i++) {
			String type = zdp.get("r_" + i + "c_0", "");
			String value = zdp.get("r_" + i + "c_1", "");
			if (value.equals(""))
				continue;
			if (type.equals("人员") && !actorList.contains(new Integer(value))) {
				actorList.add(Integer.valueOf(FF.String2Int(value)));
			}
			if (type.equals("绝对部门")) {
				// The same query object is narrowed to each department in turn.
				dsGroupUser.retrieve(" group_id = " + value);
				for (int k = 0; k < dsGroupUser.getRowCount(); k++) {
					int id = dsGroupUser.getInt(k, "user_id");

					if (!actorList.contains(new Integer(id)))
						actorList.add(new Integer(id));
				}
			}

			if (type.equals("相对部门")) {
				// A relative department is resolved from the given group code before its members
				// are listed.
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
		// Replaces the news item's review list for the first stage: existing rows are deleted,
		// pending notices marked read, and the new list built from the author's leaders, the
		// configured people and the course teachers. One row is inserted per list entry, and a
		// mail goes to them.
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
		ds.retrieve("newsid= " + newsID);
		// 将本流程的关注人短信置为已读
		FF.SafeExecute(
				con,
				"update oa_mail_receive set hadread=1,deleteflag=2 where hadread=0 and mailid=(select id from oa_mail_send where refdata='"
						+ newsID + "')");
		// Deleting from the last row down keeps the indexes of rows not yet deleted valid.
		for (int i = ds.getRowCount() - 1; i >= 0; i--)
			ds.deleteRow(i);

		ArrayList actorList = new ArrayList();
		// Leader lists are added as returned, so a leader who also appears in the configured list
		// can be added twice; only later additions check for duplicates.
		if (asNewMasterLeader) {
			final ArrayList list = User.getMasteLeadersOfSomeone(con, authorid);
			actorList.addAll(list);
		}
		if (asNewOtherLeader) {
			final ArrayList list = User.getOtherLeadersOfSomeone(con, authorid);
			actorList.addAll(list);
		}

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

		// A failed save is logged and does not stop the notice.
		if (!ds.update(true)) {
			FF.log("buildAudit1发生异常" + ds.getError().getMessage());
		}

		String title = FF.GetStringFromSQL(con,
				"select title from news_news where id=" + newsID);
		String emlbody = "<a  class=external-  href=\"news_search.jsp?action=assess&keyword=news_news.id="
				+ newsID
				+ "\"  target=\"_blank\" >"
				+ escapeHtmlText(title)
				+ "等待您的初审。</a><br>由于该新闻可能存在多个审核人，所以当您打开它时，它可能已经被其他人审核了。";

		try {
			// Mail goes out only when the list has at least one row, and a mail failure is ignored
			// so the review setup still stands.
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
		// Subjects with no course give id 0, which matches no teacher rows.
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
		// Second-stage list: same steps as the first stage, but the leaders taken are those of the
		// first-stage reviewer rather than the author.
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
		// Publishing list: only the configured people and course teachers, with no leaders added.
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
		// True when the user has any row on the news item's review list, at any stage.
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
		// Exactly one assessor row counts. When there are no rows, or several, the user can still
		// qualify as a teacher of the subject's course.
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
		// Forwards to the subject's news template JSP when the subject has newsshowwithtemplate
		// set. If its own template id is 0, the nearest parent with the flag supplies one. Any
		// failure returns false.
		boolean ret = false;
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();
			int ID = FF.GetIntFromRequest(req, "newsid", 0);
			String sql = "select  pid,  newstemplateid , newsshowwithtemplate  from news_subject  where   id = (select subject_id     from news_news  where  id="
					+ String.valueOf(ID) + " )";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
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
					req.getRequestDispatcher(jspName).forward(req, res);
					ret = true;
				}
				// 版块自身未配置模板时，使用父版块配置的新闻显示模板
				if (!ret) {
					// The parent lookup returns the first ancestor with the flag set, even when
					// that ancestor's template id is 0, which then leads to no forward.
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
		// Guests use the unit from the request (default 1) and have it set on their user object.
		// Exactly one enabled homepage row is required.
		boolean ret = false;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			int UNIT = 1;
			User user = User.getUserFromRequest(req);
			Server.rebuildHomeURL(req);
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






	public static String getCachedHomePageHTML(String fileName) {
		// One key serves every fileName, so the first page fetched is returned for all names until
		// the cache is cleared. Cached text of 100 characters or fewer is fetched again.
		String key = key_homeCache;
		addNewsCacheKey(key);
		int pk = -1;
		String ret = "";

		try {
			ret = (String) newsCache.getFromCache(key, pk);
			if (ret.length() > 100)
				return ret;
			ret = getHomePageHTML(fileName);
			newsCache.putInCache(key, ret);
		} catch (NeedsRefreshException nre) {
			try {
				ret = getHomePageHTML(fileName);
				newsCache.putInCache(key, ret);
			} catch (Exception ex) {
				ret = (String) nre.getCacheContent();
				newsCache.cancelUpdate(key);
			}
		}
		return ret;
	}

	public static String getHomePageHTML(String fileName) {
		// Fetches the page over HTTP from the server's home URL and decodes it with the platform
		// default charset. ret is set only after a full read, so any error returns "".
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
		// notemplate=1 turns off all redirection. A configured sendredirect address wins over
		// everything else. A missing subject throws, and the method returns false.
		boolean ret = false;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(req);
		int notemplate = FF.GetIntFromRequest(req, "notemplate", 0);
		if (notemplate == 1)
			return false;
		try {
			con = dbf.getConnection();
			int SubjectID = FF.GetIntFromRequest(req, "subjectid", 0);
			HashMap subjectConfig = SubjectInfoCache.getSubjectConfig(con, SubjectID);
			String sendRedirect = FF.getStringFromMap(subjectConfig, "sendredirect", "");
			if (!sendRedirect.equals("")) {
				sendRedirect = FF.URLEncoder(sendRedirect);
				res.sendRedirect(sendRedirect);
				return true;
			}
			if (subjectConfig == null)
				throw new Exception("subjectSendRedirect函数中，栏目不存在");
			// Disabled subjects and closed time windows send everyone except role 1 to the tip
			// page, with the message URL-encoded as UTF-8.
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

					req.getRequestDispatcher(Admin_System_template_detail.autoCreateJspName(templateid, jspName) + ".jsp")
							.forward(req, res);

					return true;
				} else {
					// 自身没有模板，则沿上级栏目查找模板。
					int pid = FF.getIntFromMap(subjectConfig, "pid", 0);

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
			ret = false;
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	private static int getTemplateIdOfParentSubject(Connection con, int pid) {
		// Climbs pid links until a subject has both the flag and a positive template id. A missing
		// row, such as pid 0, ends with 0.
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
		// Unlike the subject-template climb, this stops at the first ancestor with the flag set,
		// whatever its template id.
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  pid , newstemplateid" + ",newsshowwithtemplate"
				+ "   from news_subject" + " where id=" + pid

		);

		ds.retrieve();
		if (ds.getRowCount() < 1)
			return 0;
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
		return zdp.get("id", -1);

	}
	public static String getTodayUpdateNewsHTML(HttpServletRequest request,int height) {
		User user = User.getUserFromRequest(request);
		String key = key_todayupdatednews;
		String ret = "";

		addNewsCacheKey(key);

		int pk = -1;

		try {
			// A new height clears the shared entry, so it is rebuilt with a marquee of the
			// requested height.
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
				String where = " unit=" + user.getUnit() + "  and   (  (  persistdate>='" + t + "' )  "
						+ "or (lastmodifydate>='" + t + "' ))  ";
				// Box -1 leaves the rolling table without a box, and a null box template makes the
				// builder call GetBox.
				ret = $BuildHotNewsHTMLWhere(request,con, user, where, "", null, true, -1, height);
				newsCache.putInCache(key, ret);
			} catch (Exception ex) {
				ret = (String) nre.getCacheContent();
				newsCache.cancelUpdate(key);
			} finally {
				dbf.ReleaseConnection(con);
			}
		} catch (Exception e) {
			ret = e.getMessage();
		}

		return ret;
	}
	public static JSONArray getSubjectPropertyConfig(Connection con, int unit, int subjectid) {
		return getSubjectPropertyConfig(con,unit, subjectid, true);
	}
	/**
	 * Collects property column definitions from the subject and, when full is set, each ancestor
	 * in turn, tagging each item with the subject that defined it. Names are de-duplicated only
	 * within one subject, and malformed JSON is skipped.
	 */
	public static JSONArray getSubjectPropertyConfig(Connection con,int unit, int subjectid, boolean full) {
		JSONArray ja = new JSONArray();
		HashMap subjectConfig = null;
		for (int ti = subjectid; ti > 0; ti = FF.getIntFromMap(subjectConfig, "pid", 0)) {
			subjectConfig = SubjectInfoCache.getSubjectConfig(con, ti);
			String propertyConfig = FF.getStringFromMap(subjectConfig, "propertyconfig", "");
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
			if (!full)
				break;
		}
		return ja;

	}
	public static DataStore_2 GetSubjectDataStore(Connection con, User user, String where) {
		// Only subjects of the user's unit are listed, further narrowed by the caller's where
		// clause.
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from news_subject   "
						+ "  where unit=" + user.getUnit() + "  order by showorder asc"); // 只选择本单位的栏目
		ds.retrieve(where);

		return ds;
	}

	public static String getSubjectCustomContent(Connection con, int subjectid) {
		// Looks first for a news item titled for this subject id, then falls back to a generic
		// title.
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  content from news_news ");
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
		// 0 turns the idle redirect off. Otherwise the script sends the page to toUrl after d of
		// idleness and shows the remaining seconds in an element with id idle_seconds, when one
		// exists.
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
		html.append("         if(info.timeLeftPer < 3){\n");
		html.append("             info.timeLeftPer = 0;\n");
		html.append("            info.timeLeft = ifvisible.getIdleDuration();\n");
		html.append("        }\n");
		html.append(
				"        if(document.getElementById('idle_seconds')) document.getElementById('idle_seconds').innerHTML = parseInt(info.timeLeft / 1000), 10;\n");
		html.append("        \n");
		html.append("    }, 100);\n");
		html.append(" </script>\n");
		return html.toString();
	}


}
