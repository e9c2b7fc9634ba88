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

public class NewsUtil {
	
	public static GeneralCacheAdministrator newsCache = new GeneralCacheAdministrator();
	public static String ORDERBY1 = "totop desc , totopdate desc ,issoul desc, lastmodifydate  desc , readcount desc";
	public static String ORDERBY2 = "readcount desc , totop desc , totopdate desc ,issoul desc, lastmodifydate  desc";
	public static String ORDERBY3 = "critiquecount desc ,readcount desc , totop desc , totopdate desc ,issoul desc, lastmodifydate  desc";
	public static String ORDERBY4 = "displayorder asc";
	
	
	public static String key_todayupdatednews = "todayupdatednews";
	private static int todayUpdatedNewsShowHeight = 0;
	
	public static String key_homeCache = "homeCachedHTML";
	private static ArrayList newsCacheKeyList = new ArrayList();
	
	
	//获得当前页面所处在的subjectid
	public static int  parseSubjectId( HttpServletRequest req, String subjectID){
		int sid = 0;
		// "url" (any case) reads the subjectid parameter, then id, and yields -1 if neither is
		// present.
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
		// Only UNIT values 1 to 9 are cleared; entries built for other units stay cached.
		for(int i=1; i<10; i++){
			String key = "oldMenuBarHTML_" + i ;
			newsCache.removeEntry(key);
			
			key = "oldTreeMenuBarHTML_" + i ;
			newsCache.removeEntry(key);
		}
	}

	
	public static void addNewsCacheKey( String key ){
		// Duplicates are ignored, so each key is listed once.
		if ( newsCacheKeyList.contains(key) )
			return ;
		newsCacheKeyList.add(key);
	}
	
	
	
	  public static String  BuildTreeMenuBarHTML(HttpServletRequest request,Connection con , int BMID, int UNIT ){
		  String ret="";
		  try{
			  String key = "oldTreeMenuBarHTML_" + UNIT;
			  addNewsCacheKey( key);
			  
			  	int refreshPeriod = -1;   //从不过期
				try  {
					// OSCache locks this key when it throws NeedsRefreshException, so every path
					// below must end in putInCache or cancelUpdate, or later readers of the key
					// block.
					ret = (String) newsCache.getFromCache(key, refreshPeriod);					
				} 
				catch (NeedsRefreshException nre)  {					
					try  {
						ret = $BuildTreeMenuBarHTML(request,  con , BMID, UNIT  );
						newsCache.putInCache(key, ret);
					} catch (Exception ex) {						
						// Falls back to the stale entry if one exists; on a first-time miss this
						// can be null.
						ret = (String) nre.getCacheContent();						
						newsCache.cancelUpdate(key);
					}
				}
		  }catch( Exception e){
			  
			  // The exception message is returned as the menu markup.
			  ret = e.getMessage();	
		  }
		  
		  return ret;
	  }

	  public static String  BuildMenuBarHTML(HttpServletRequest request,Connection con , int BMID , int UNIT){
		  String ret="";
		  try{
			  String key = "oldMenuBarHTML_" + UNIT;
			  addNewsCacheKey( key);
			  
			  	int refreshPeriod = -1;   //从不过期
				try  {
					// Same locking rule as the tree menu: putInCache or cancelUpdate must follow a
					// NeedsRefreshException.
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
	  
	  private static String $BuildTreeMenuBarHTML(HttpServletRequest request,Connection con , int BMID , int UNIT ){
		  
		  Hashtable favoriteCache = new Hashtable();
		  // Loaded once and indexed by id so each leaf finds its url without a query of its own.
		  DataStore_2 dsLeaf = DataStoreFactory.newDataStore(con , "select  id , url , target from oa_favorite_sys");
		  dsLeaf.retrieve();
		  for(int i=0; i < dsLeaf.getRowCount() ; i++ ){
			  favoriteCache.put(dsLeaf.getString(i,"id"), new Integer(i) );
		  }
		  
		  int rootId = FF.GetIntFromSQL(con , "select id from oa_favorite_sys_class where unit=" + UNIT +" and name='首页菜单'");
		  // No "首页菜单" root for this unit gives an empty string, and that empty result is cached
		  // too.
		  if ( rootId == 0 ) return "";
		  
		  StringBuffer html   = new StringBuffer(1024);
		  html.append("var home_menu_"+ rootId +"  = new Menubar('treemenu');\n");
		  BuildTreeHTML(request,html, rootId , con , UNIT ,  dsLeaf , favoriteCache);
		  return html.toString();
		  
	  }
	  
	  public static void BuildTreeHTML(HttpServletRequest request,StringBuffer html   , int pid  , Connection con  , int unit,  DataStore_2 dsLeaf , Hashtable favoriteCache){
		  // Child classes (nodes) and favorites (leaves) come back in one list ordered by no; rows
		  // with no <= 0 are left out.
		  String sql = "select  id , name , no  ,    'node' as type_   from oa_favorite_sys_class   where  unit=" + unit + " and no>0 and  pid=" + String.valueOf(pid)
		  				+"  union  all select id , name , no ,  'leaf' as type_    from oa_favorite_sys   where no>0 and  class_id=" + pid +"  order by no" ;
		  DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		  ds.retrieve();
		  
		  for(int i=0; i < ds.getRowCount(); i++ ){
			  String type = ds.getString(i,"type_");
			  if ( type.equals("node")){
				  int id = ds.getInt(i,"id");
				  String name =ds.getString(i,"name");
				  // Quotes are stripped because names are placed inside single-quoted JavaScript
				  // string literals.
				  name = FF.replaceAll(name, "'", "");
				  html.append(" var  home_menu_" + id + " = new Menu('"+ name +"'); \n");
				  // The node's variable is declared and attached to its parent before the
				  // recursion adds its own children to it.
				  html.append("\thome_menu_" + pid +".add(home_menu_" + id + "); \n");
				  BuildTreeHTML( request,  html ,  id ,  con , unit,  dsLeaf ,favoriteCache);
				  
			  }else{
				  int id = ds.getInt(i,"id");
				  String name =ds.getString(i,"name");
					int fr = (Integer) favoriteCache.get(String.valueOf(id));
					if ( fr < 0 ){
						FF.log(" id="+ id + "无法找到对应的行");
					}
					String url = dsLeaf.getString(fr, "url");
					// Backslashes become forward slashes before encoding, so "a\b" is encoded as
					// "a/b".
					url = url.replaceAll("\\\\", "/");
					url = FF.URLEncoder(url, "UTF-8");
				  name = FF.replaceAll(name, "'", "");
				  url = FF.replaceAll(url, "'", "");
				  html.append("\thome_menu_" + pid +".add( new MenuItem('"+ name +"','"+ url +"' ));  \n");
			  }
			  
		  }
		  
	  }
 
	  private static String $BuildMenuBarHTML(HttpServletRequest request, Connection con , int BMID, int UNIT){
		  
		  DataStore_2 ds = DataStoreFactory.newDataStore(con, 
			  	"select  a.*  , b.name , b.target "+
			  	"  from oa_menubar  a  left join news_subject b  on ( a.subjectid=b.id) "+
			  	" where a.unit="+ UNIT + " and a.bmid="+ BMID +"     order by  displayorder asc" 
			  	);
		  ds.retrieve();
		  
		  String subpath = request.getContextPath();
		  // A root context path is blanked so the joins below give "/x.jsp" rather than "//x.jsp".
		  if ( subpath.equals("/") ) subpath = "";
		  
		  StringBuffer html = new StringBuffer(1024);
		  html.append("<ul id=homePageMenuBar> ");
		  
		  String appRoot = FF.GetAppRootRealPath(request);
		  
		  int N = ds.getRowCount();
		  for(int i=0; i < N; i++ ){			
			  int id = ds.getInt(i,"id");
			  int subjectid = ds.getInt(i,"subjectid");
			  
			  String name = "";
			// Negative subjectids are fixed entries with built-in names; other values take the
			// joined subject name.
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
			
		    // Zero matches no case, so it leaves url as just subpath + "/".
		    if ( subjectid  >0  )
		    	url = "subject.jsp?subjectid="+ subjectid;
		    
		    url = subpath + "/" + url;
		    
		    String urlTarget = ds.getString(i,"target");
			  
		    // An empty target opens the link in a new window.
		    if ( urlTarget.equals("") )
		    	urlTarget="_blank";
		    
		    html.append(buildMenuItemHTML( con ,  subjectid ,  name,url, urlTarget ));
		    
		  }
		  
		  html.append("</ul>");
		  ds = null;
		  return html.toString();
		  
	  }
	  
	  
	  private static String buildMenuItemHTML(Connection con , int subjectid, String name, String url, String urlTarget){
		  
		  //找到对应的图片
		  String subjectImg = "upload/subject/subject_" + subjectid + ".jpg";
		  String path = System_BaseInfo.AppRoot +"/" ;
		  // The image is looked up under System_BaseInfo.AppRoot; when it is missing, a blank
		  // placeholder is used.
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
		  // Six or more children switch to two links per row in a wider box. An odd count gets one
		  // extra row so every pair has a second row, e.g. 7 children become 8 and give 4 lines.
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
			  
			  for(int i=0; i<ds.getRowCount(); i++){
				  
				    String target = ds.getString(i,"target");
					  
				    if ( target.equals("") )
				    	target="_blank";
				    if ( step == 1  )
						  sb.append("<li style='width:"+ menuItemWidth +"px;'><a  class=external-  target='"+ target+"' href=\"subject.jsp?subjectid="+ ds.getInt(i,"id") + "\" >"+ ds.getString(i,"name") +"</a></li>");

				    if (step == 2 ){
						  // The second link is left out when the paired row's id reads 0.
						  sb.append("<li style='width:"+ menuItemWidth +"px;'><a  class=external-  target='"+ target+"' href=\"subject.jsp?subjectid="+ ds.getInt(i,"id") + "\" >"+ ds.getString(i,"name") +"</a>" 
								  +   "&nbsp;&nbsp;&nbsp;"
								  + (ds.getInt(i+1, "id") ==0 ?
								  	"":
								  "<a   class=external- target='"+ target+"' href=\"subject.jsp?subjectid="+ ds.getInt(i+1,"id") + "\" >"+ ds.getString(i+1,"name")
									
								  ) 
								  + "</a></li>");
						  // Together with the loop's own increment, this moves past both rows of
						  // the pair.
						  i=i+1;
				    }
				    
			  }
			    sb.append("</td>");
				// The image cell gets "border-left:0" in place of "border-right:0".
				sb.append("<td   style= \""+ border1.replaceAll("right", "left") +"\"><img src=\""+ subjectImg +"\" ></td>");
			  	sb.append("</tr></table>");
			  	
			  	sb.append("</ul>");
		  }
		  
		  sb.append("</li>");
		  return sb.toString();
		  
	  }
	  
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
		    
		    // -5 holds script text, so it gets no path prefix and uses the separate builder.
		    if ( subjectid != -5 ) {
		    	url = subpath + "/" + url;
		    	html.append(buildMenuItemHTML( subjectid ,  name,url,img1,img2));
		    } else
		    	html.append(buildMenuItemHTML2( name,url,img1,img2));
		    
		    // Separators go only between text items, never after the last one.
		    if ( img1.equals("") )
		    	if ( i !=N-1 )
		    		html.append( sp );
		    
		  }
		  html.append("</tr></table>");
		  ds = null;
		  return html.toString();
		  
	  }
	  
	  
	  private static String buildMenuItemHTML(int subjectid, String name, String url, String img1,String img2){
		  
		  // With no hover image, the normal image is used for both states.
		  if ( img2.equals( "") )
			  img2 = img1 ;
		  
		  // With no image, a text cell is rendered that navigates by onclick; otherwise an image
		  // link is rendered that swaps src on hover.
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
	  

}
