/*
 * Assembles everything a news detail page shows for one request. It resolves which news row to
 * show, counts the read, and fills public fields and the Info map with HTML fragments that a page
 * reads after construction. Every public constructor ends in $NewsView, which opens a pooled
 * connection, loads the row and decides visibility through NewsUtil.canViewNews. It then appends
 * inner-page navigation, neighbouring-article links, SMS receipt lists, reader history, paged
 * comments and vote forms to the content, in a fixed order. Public static helpers turn content
 * placeholders into FusionCharts scripts, video markup and vote forms, and can be called on their
 * own.
 */
package dalnerio.news.jstl;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;
import jun.db.util.ZDataParser;

import org.apache.regexp.RE;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import dalnerio.CommonScriptEngine;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.MyselfInfo;
import dalnerio.util.DBFunction;
import dalnerio.util.Escape;
import dalnerio.util.FF;

/**
 * Most results are public fields read after construction; the instance keeps the request and user
 * for the comment and reader steps.
 */
public  class NewsView {
	/**
	 * Twelve chart colours, indexed modulo 12 by the chart builders so any number of bars or
	 * series reuses them in turn.
	 */
	public static String[] colors = new String[12];
	public static ArrayList chartDefine;
	private  User  user;
	private  HttpServletRequest  request;
	/**
	 * Comments per page; also the page size handed to the comment navigation.
	 */
	public int CountPerPage = 10;
	/**
	 * Comment page, read from the commentpage parameter and lowered to the last page when it
	 * points past it.
	 */
	public int PageNo = 1;
	/**
	 * Count of comments loaded for the current page, not the total across pages.
	 */
	public int RowCount;
	public String NavigateHTML = "";
	/**
	 * The news row as a map, plus dynamic properties, third-party columns and derived keys such as
	 * groupname, s_publish_date, content and content_navigate.
	 */
	public  HashMap Info;	
	/**
	 * Resolved news id; set to 0 when the subject pulls its detail from a third-party source.
	 */
	public  int  ID;
	public  String subjectHTML="";
	public  String topicHTML="";
	public  String otherInfoHTML="";
	public  String authorName="";
	public  String assessorName="";
	public  String chartHTML="";
	public  String videoHTML="";
	public  boolean SubjectIsAutoAssess=false;
	public  String   researchHTML="";
	public ArrayList  Comments=new  ArrayList();
	public ArrayList  voteList= new ArrayList();
	public String  voteGroupHTML ="";	
	
	/**
	 * True for the news assessor or any subject admin; it controls delete and write-back rights on
	 * comments and the reader history block.
	 */
	public boolean  isAdmin=false;
	public boolean  isSubjectAdmin=false;	
	/**
	 * True when the logged-in user wrote the news; user ids of 0 or less never count.
	 */
	public boolean  isMine=false;
	public boolean isLocked=false;
	public  boolean isRSS=false;
	public   String  rssLink="";
	public String  subjectPath="";
	public String resizeImageScript="";
	/**
	 * Whitespace-separated parts of the keyword column, empty parts dropped.
	 */
	public ArrayList keywords =new ArrayList();
	public boolean  isQAMode=false;
	
	/**
	 * Per-subject settings from SubjectInfoCache, which switch third-party data, FreeMarker
	 * rendering, QA mode, reader logging and comment limits.
	 */
	public HashMap subjectConfig;

	static
	{
		colors[0] = "AFD8F8";
		colors[1] = "F6BD0F";
		colors[2] = "8BBA00";
		colors[3] = "FF8E46";
		colors[4] = "008E8E";
		colors[5] = "D64646";
		colors[6] = "8E468E";
		colors[7] = "588526";
		colors[8] = "B3AA00";
		colors[9] = "008ED6";
		colors[10] = "9D080D";
		colors[11] = "A186BE";
		chartDefine = new ArrayList();
		chartDefine.add("@dalnerio_chart_Line@");
		chartDefine.add("@dalnerio_chart_Pie3D@");
		chartDefine.add("@dalnerio_chart_Bar2D@");
		chartDefine.add("@dalnerio_chart_Area2D@");
		chartDefine.add("@dalnerio_chart_Column3D@");
		chartDefine.add("@dalnerio_chart_Doughnut2D@");
		chartDefine.add("@dalnerio_chart_MSLine@");
		chartDefine.add("@dalnerio_chart_MSArea2D@");
		chartDefine.add("@dalnerio_chart_MSBar2D@");
		chartDefine.add("@dalnerio_chart_MSColumn3D@");
	}
	
	/**
	 * Takes the id from newsid, falling back to id and then to "-1". A request URI containing
	 * viewnews_print after its first character yields only the main content, skipping neighbour
	 * links and reader logging.
	 */
	public NewsView(HttpServletRequest req,HttpServletResponse res)  {
		
		String newsid=FF.GetStringFromRequest(req ,  "newsid" ,"");
		if ( newsid.equals(""))
		{
			newsid = FF.GetStringFromRequest(req, "id", "-1");
		}
		
		boolean  onlyMainContent  =  req.getRequestURI().indexOf("viewnews_print")>0;
		$NewsView( req ,res  , false , newsid , onlyMainContent);}
	/**
	 * Leaves every field at its default; nothing is loaded.
	 */
	NewsView(HttpServletRequest req, boolean needEscape) {}
	NewsView() {}
	public NewsView(HttpServletRequest req,HttpServletResponse res ,String newsid )  {$NewsView( req ,res  ,false   , newsid ,false);}
	/**
	 * Resolves newsid in this order: a plain integer whose decimal form equals the text ("12"
	 * passes, "012" does not), empty text (use the newsid parameter), "top", a "topof" prefix, and
	 * otherwise a keyword within the subjectid parameter's subject. The top, topof and keyword
	 * cases take the first news with an assessor or the RSS flag, in NewsUtil.ORDERBY1 order.
	 */
	public static int  parseNewsId(Connection con   ,  HttpServletRequest  req ,   String newsid)
	{
		DataStore_2 ds;  String tsql;  int  subjectid;
		int  ID=0;
		if (String.valueOf(FF.String2Int(  newsid )).equals(  newsid )) 	{ID = Integer.valueOf(newsid);}   // URL中的id参数依然是新闻的id号的情况
		else if (  newsid.equals("")) { ID = FF.GetIntFromRequest(req,"newsid",0); }
		else if ( newsid.equalsIgnoreCase("top") ) // 取板块中的置顶新闻ID
		{  
			subjectid =FF.GetIntFromRequest(req,"subjectid",0);
			 tsql="select  id  from news_news where  ( assessor_id >0 or   isrss =1 ) and ( subject_id in ("+ NewsUtil.BuildSubjectIDList(con, subjectid) + ") )" + "  order by "+NewsUtil.ORDERBY1;
	 		ds = DataStoreFactory.newDataStore(con,tsql);
	 		ds.setOnceRetrieveCount(1);
	 		ds.retrieve();
	 		ID =  ds.getInt(0, "id");  
		}  
		//	URL中的传入的如newsid/topofQA   <==== 取板块QA中的置顶新闻
		else  if ( newsid.startsWith("topof"))
		{
			// The text after "topof" is matched against both the subject's name and its code, so
			// "topofQA" finds a subject named or coded QA.
			String subjectName = newsid.substring(5);
			String safeSubjectName = subjectName.replace("'", "''");
			subjectid = FF.GetIntFromSQL(con, "select id from news_subject where name='"+safeSubjectName+"' or code='"+safeSubjectName+"'" )	;
			tsql="select  id  from news_news where  ( assessor_id >0 or   isrss =1 ) and ( subject_id in (" + NewsUtil.BuildSubjectIDList(con, subjectid) + ") )"   + "  order by "+NewsUtil.ORDERBY1;
		 	ds = DataStoreFactory.newDataStore(con,tsql);
 		ds.setOnceRetrieveCount(1);
		 ds.retrieve();
	 		ID = ds.getInt(0, "id");  
	 	
		}
		else  	// URL中的传入的如newsid/aaa    <====  取指定板块下关键字为aaa的新闻
		{

			 subjectid =FF.GetIntFromRequest(req,"subjectid",0);
		    tsql="select  id  from news_news where  ( assessor_id >0 or   isrss =1 ) and  subject_id ="+subjectid +" and  keyword='"+ newsid.replace("'", "''") +"'   order by "+ NewsUtil.ORDERBY1;
			ds = DataStoreFactory.newDataStore(con,tsql);
			ds.setOnceRetrieveCount(1);
			ds.retrieve();
			ID =  ds.getInt(0, "id");  
			
		}
		
		// After any branch, a row with id_ref above zero is replaced by the news it references;
		// only one hop is followed.
		int  id_ref = FF.GetIntFromSQL(con, "select id_ref from news_news where id="+ID); 
		if ( id_ref>0)  ID  = id_ref;				// 如果引用了其他新闻,取被引用的新闻
	    return     ID;
	}
	public NewsView(HttpServletRequest req,HttpServletResponse res ,  boolean needEscape, String newsid   )  {	this( req ,res  ,   needEscape , newsid  , false );}	
	public NewsView(HttpServletRequest req,HttpServletResponse res ,  boolean needEscape, String newsid , boolean onlyMainContent  )  {	
		$NewsView( req ,  res  , needEscape , newsid , onlyMainContent);}
	
	
	/**
	 * Matches anywhere in s a declaration of funcName with at least one parameter made of letters,
	 * digits, underscores or commas; "function f()" with an empty list does not match.
	 */
	public   boolean      isFunction(String funcName ,  String s)
	{
		RE r=new RE("function\\s+"+funcName+"\\s*\\(\\s*[a-zA-Z0-9_,]+\\s*\\)"); 
		return  r.match(s);
	}
	/**
	 * Calls funcName by way of a wrapper script that parses param as JSON, passes the object in
	 * and serialises the result, so Java exchanges only strings with the script. Returns null when
	 * the wrapper is missing, the call returns null, or anything throws; Context.exit in finally
	 * pairs with the enter on every path.
	 */
	public JSONObject   runScriptFunction(CommonScriptEngine cse , String funcName , String param)
{
    try
    {
    	Context  cx=Context.enter();
    	 Scriptable scope=cse.getScope();
    	 String   tempFuncName   =   "newsViewScriptEngineTempFunc";
    	 cse.SafeAddScript( cx, scope ,  
    			 "function "+tempFuncName+ 	"( param)" 
    			 +" { var obj=JSON.parse(param);  return JSON.toString( "+funcName+"(obj));"+ 	" } ");
    	 Object  fObj = scope.get( tempFuncName , scope);
    	 
    	 if (   !(fObj instanceof Function)  )
    	 {
    		  FF.log( tempFuncName+"在脚本中不存在");
    		  return null ;
    	 }
    	  Function f = (Function) fObj;     
    	  Object ret =  f.call(cx, scope, scope, new Object[] { param  });      
    	 if ( ret==null)  return null;
    		  FF.log( ret.toString());
    	// The script result must be JSON object text; otherwise JSONObject construction throws and
    	// the catch returns null.
    	return new  JSONObject(ret.toString());
    }
    catch  ( Exception e)
    {
    	FF.log("runScriptFunction出错");
    	FF.log(e.getMessage());
    	return null;
    }
    finally
    {
    	Context.exit();
    }
    
}
	
	
	
	/**
	 * Builds the whole page state. The readcount is raised on every call, before visibility is
	 * checked. Content is reshaped in stages: inner-page slice, optional third-party and
	 * FreeMarker data, charts and video, property editor, wrapper div, inner-page navigation, SMS
	 * receipts, reader history and escaping, so each later step sees the HTML of the earlier ones.
	 */
	public  void  $NewsView( HttpServletRequest req,HttpServletResponse res ,  boolean needEscape, String newsid , boolean onlyMainContent )
	{
		this.request  =req;
		this.user =User.getUserFromRequest(req);
		String  rurl = req.getRequestURL().toString();
		PageNo = FF.GetIntFromRequest(req,"commentpage", 1);
		String  action=FF.GetStringFromRequest(req,"action","");
		// Keeps only the last path segment of the request URL, so the generated links are relative
		// to the current page name and carry their own query strings.
		int  p1 = rurl.lastIndexOf("/");if ( p1>=0)	rurl=rurl.substring(p1+1);   // 当前页面名,不带路径和查询参数
		// innerpage is clamped to at least 1 here and to at most the page-break count below.
		int  innerPageNo   = FF.GetIntFromRequest(req,"innerpage",1)  ;     // 记录内部翻页
		if(innerPageNo<1) innerPageNo=1;
		
		DBF dbf  =  DBF.getInstance();
		Connection  con=null,thirdCon=null;
		try {
			
			con=dbf.getConnection();
			
			ID = parseNewsId(con ,  req , newsid);
			
			String   sql="select  *   from news_news  where  id="+String.valueOf(ID) ;
	  		DataStore_2 ds= DataStoreFactory.newDataStore(con,sql);
	  		ds.retrieve();
  			int subjectid =  ds.getInt(0, "subject_id");
  			// Built from the row's own subject_id, before any fallback to the request parameter.
  			this.resizeImageScript=  buildResizeUploadImageResizeScript( con ,  subjectid,ID);
	  		String   fsql="update news_news set  readcount=readcount+1 where id="+String.valueOf(ID) ;
  			FF.SafeExecute( con,  fsql);
  			this.isRSS =  ds.getInt(0, "isrss")==1 ;
  			this.rssLink = ds.getString(0, "rsslink");
  			if ( ds.getRowCount()==0)   ds.insertRow(0); // 如果此新闻不存在,为后面操作方便,建空行
  			
  			// The pagebreak column holds a JSON array of objects with begin, end and title;
  			// missing or malformed text yields an empty array and disables inner paging.
  			JSONArray  pageBreak ;
  			try
  			{
  				pageBreak = new  JSONArray(  ds.getString(0, "pagebreak")  );
  			}
  			catch ( Exception e)
  			{
  				pageBreak =new JSONArray();
  			}
  			// Page n of the content runs from entry n-1's end to entry n's begin, counting pages
  			// from 1. With three entries and innerpage 2, the text is cut at entry 2's begin and
  			// then everything before entry 1's end is dropped. Cutting the tail first keeps end a
  			// valid offset into the full text. Page 1 starts at the top, the last page runs to the
  			// end, and entry 0 supplies only a title.
  			if (  pageBreak.length()>0) // 处理内部翻页
  			{
  			   if (   innerPageNo>pageBreak.length()) {innerPageNo = pageBreak.length();}
  				String  t =ds.getString(0, "content") ;
  				if (innerPageNo<pageBreak.length())
  				{
  					JSONObject pb = pageBreak.getJSONObject(innerPageNo);
  					int begin = pb.getInt("begin",0);
  					t=   t.substring(0,begin);
  				}
  				
  				if (innerPageNo>1)
  				{
  					JSONObject pb = pageBreak.getJSONObject(innerPageNo-1);
  					int end= pb.getInt("end",0);
  					t= t.substring(end);
  				}
  				ds.setValue(0, "content", t);
  			}
  			
  			
	  		// Info is taken after the inner-page slice is written back, so its content already
	  		// holds only the current page.
	  		Info =(HashMap) ds.getSafeData().get(0);
	  		
	  		
	  		Info.put( "groupname", FF.GetStringFromSQL(con,"select name from oa_mygroup where id="+ds.getInt(0, "group_id")));
	  		
	  		// Each dynamic property reads its value from the column named by its type plus an
	  		// underscore and is stored under its property name, which can overwrite a row column
	  		// of the same name.
	  		DataStore_2  pds =DataStoreFactory.newDataStore(  con,"select * from news_property where news_id=" +ID);// -- 动态属性 
	  		pds.retrieve();
	  		for (int i =0 ;i<pds.getRowCount();i++)
	  		{
	  			String  propertyname  =pds.getString(i,"propertyname");
	  			String propertytype=pds.getString(i, "propertytype");
	  			Info.put(propertyname, pds.getValue(i, propertytype+"_"));	
  			}
	  		
	  		if ( subjectid ==0 ) // 取不到subject时, 取页面请求传参中的
	  			subjectid=  FF.GetIntFromRequest(req, "subjectid",0)	;
	  		
	  		subjectConfig = SubjectInfoCache.getSubjectConfig(con,subjectid);
	  		// QA mode is on only when the subject's qamode setting is exactly 1.
	  		isQAMode= FF.getIntFromMap(subjectConfig,"qamode", 0)==1;
	  		String  newsPropertyEditHTML="";
	  			 	 newsPropertyEditHTML=  NewsInfo.getNewsPropertyEditHTML(req, con,user.getUnit() , ID ,subjectid, false);
			
	  			HashMap  moreRet=new HashMap();
	  			// moreRet receives an "error" entry that becomes the content when viewing is
	  			// refused.
	  			boolean  canView=NewsUtil.canViewNews(con, subjectid ,  user.getId() ,  ds  , moreRet);
	  			// The viewfirstattachment action forwards the request to the first link found in
	  			// the content and returns; with no link the loop does nothing and the normal page
	  			// is built. Refused viewers are redirected to the system tip page instead.
	  			if ( action.equals("viewfirstattachment") && res!=null )
	  			{
	  				if ( !canView )   {  res.sendRedirect("../SystemTip.jsp?info="+URLEncoder.encode("无权查看","UTF-8"));return ;}  
	  				Parser parser =Parser.createParser(ds.getString(0, "content"), "UTF-8");
	  				NodeList list = parser.extractAllNodesThatMatch(new NodeClassFilter(LinkTag.class));
	  				for (int k=0;k<list.size();k++)
	  				{
	  				   Node node   =list.elementAt(k);
	  				   LinkTag a = (LinkTag) node;
	  				   req.getRequestDispatcher( a.getLink()  ).forward(req,res);
	  				  return  ;
	  				}
	  			}
	  			
	  			// For third-party subjects the detail comes from the data source named by
	  			// integrate_dsn; the request carries each configured primary-key value
	  			// Base32-encoded under the key's own name.
	  			if (FF.getIntFromMap(subjectConfig, "integrate_third", 0)==1 && canView) // 如果是第三方数据
	  			{
	  			 
	  				// Every later query and link keyed on ID uses 0 from here on.
	  				ID=0;
	  				String integrate_primarykey = FF.getStringFromMap(subjectConfig,"integrate_primarykey", "");
	  				String[] pks=   integrate_primarykey.split(",") ;
	  				
	  				thirdCon= dbf.getConnection(FF.getStringFromMap(subjectConfig,"integrate_dsn",""));
	  				
	  				sql=FF.getStringFromMap(subjectConfig,"integrate_sqlone","").trim();   // 尝试从sqlone中取
	  				// When integrate_sqlone holds a getNewsDetailData declaration it is run as a
	  				// script with the decoded keys as a JSON object, and the returned entries are
	  				// merged into Info; otherwise the text is treated as SQL.
	  				if  ( isFunction("getNewsDetailData" ,sql))  
	  				{
	  					CommonScriptEngine cse=new CommonScriptEngine(user, sql);
	  					JSONObject  param = new JSONObject();
	  					 for(int ki=0;ki<pks.length;ki++)
			  			  {
			  				  String pk=pks[ki].trim();
			  				  if  ( pk.equals("")) 		continue;
			  				 String  pkValue=   FF.GetStringFromRequest(req,  pk,"") ;
			  				pkValue = new String(Base32Coder.decode(pkValue));/* 解码  */
			  				 param.put(pk,    pkValue);
			  			  } 
	  					JSONObject   jsndata=  runScriptFunction(cse,"getNewsDetailData",  param.toString() );
	  					FF.addJSON2Map(jsndata,Info);
	  				}
	  				else
	  				{
			  			  sql =  FF.removeNRTab(sql).trim();
			  			// An empty integrate_sqlone falls back to integrate_sql.
			  			if  (   sql.equals("")) { sql=FF.getStringFromMap(subjectConfig,"integrate_sql","").trim(); }			  				
			  			  sql =  FF.removeNRTab(sql);
			  			  DataStore_2   tds = DataStoreFactory.newDataStore( thirdCon, sql);
			  			  String where="";
			  			  for(int ki=0;ki<pks.length;ki++)
			  			  {
			  				  String pk=pks[ki].trim();
			  				  if  ( pk.equals("")) 		continue;
			  				 String  pkValue=   FF.GetStringFromRequest(req,  pk,"") ;
			  				pkValue = new String(Base32Coder.decode(pkValue));/* 解码  */
			  				where =FF.appendWhere(where,   tds.assembleRetrieve(pk, "=" ,pkValue),"and");
			  			  }
			  			// Each non-empty key adds one equality condition on its decoded value,
			  			// joined with and.
			  			tds.retrieve(where);
			  			// When nothing matches, an empty row is inserted so the copy below still
			  			// writes every column name into Info.
			  			if  ( tds.getRowCount()==0){FF.log("在NewsView中无法用" + where + " 从"+sql+"中取出数据");tds.insertRow(0);}
			  			for (int ci =0 ;ci<tds.getColumnCount();ci++)   // 将tds中的数据传到 Info 中去
			  			{
			  				String colName=tds.getColumnName(ci);
			  				Info.put(colName  ,tds.getValue(0, colName));
			  			}
	  				}

	  			}
	  			
	  			
	  			// FreeMarker renders content from the subject's template text with Info exposed as
	  			// "news"; a template error puts the exception message into content instead.
	  			if (   FF.getIntFromMap(subjectConfig,"newscontentshowbyfreemaker",0)==1)
	  			{
	  				Info.put("autotitle", new Integer(0));
	  				Configuration cfg    = new Configuration();
	  				String newscontentfreemakertemplate=FF.getStringFromMap(subjectConfig,"newscontentfreemakertemplate","");
	  				cfg.setTemplateLoader(new StringTemplateLoader(newscontentfreemakertemplate));
			    	  cfg.setDefaultEncoding("UTF-8");  
			    	  try {
			    		  Template t = cfg.getTemplate("");   
				    	  StringWriter out = new  StringWriter();
				    	  Map root = new HashMap();
				    	  
				    	  root.put("news", Info);			    	
				    	  FF.checkNullObjectOfMap(root);
				    	    t.process(root, out);
				    	    Info.put("content", out.toString());
						} catch (Exception e) {

				    	    Info.put("content",  e.getMessage());
						}
	  			}
	  			
	  			
	  			
	  			// The cached news lists of the subject and its parents for the ORDERBY2 ordering
	  			// are cleared on every view.
	  			SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,subjectid,"",   " orderbywhat='"+NewsUtil.ORDERBY2+"'");
	  			
	  			
		  			subjectPath=SubjectInfoCache.BuildSubjectRouteHTML( con ,subjectid);
		  		if ( ! canView ) Info.put("content", moreRet.get("error"));
		  		Info.put("s_publish_date", FF.Get_yyyyMMdd_Date(ds.getValue(0, "publish_date")));
	  			
		  		 // Charts and video are built from the row's content, which holds the inner-page
		  		 // slice, and the video step writes its result into Info's content.
		  		 String content = ds.getString(0, "content");
	  			if (  canView )
	  			{
	  			 	// Size comes from the table summary, names and values are shown, charts
	  			 	// replace their tables and titles are shown.
	  			 	this.chartHTML	=buildChartHTML(content ,   ID  , subjectid ,0 ,0, false , true, true, false,true);
	  			}

				if (   canView)
				{
		  			// forcewidth and forceheight override the video element's own size when above
		  			// zero.
		  			HashMap map =buildVideoHTML(  content,	FF.GetIntFromRequest(req,"forcewidth",0) , FF.GetIntFromRequest(req,"forceheight",0));
		  			content = map.get("content").toString();
		  			this.videoHTML  =  map.get("video").toString();
	  			  Info.put("content", content);
				}

	  		  this.SubjectIsAutoAssess =  ds.getInt(0,  "isautopublished")   ==1 ;
	  		 
	  		  /* 发表人 */
	  		  String showName = User.UserID2ShowName(ds.getInt(0, "user_id"));
	  	    		  // Names are wrapped in a span whose title holds the login name while the
	  	    		  // visible text is the display name.
	  	    		  this.authorName = "<span title='"+User.UserID2Name(  ds.getInt(0, "user_id") )+"'>"+showName+"</span>";
	  		   this.assessorName="<span title='"+User.UserID2Name(  ds.getInt(0, "assessor_id") )+"'>"+ User.UserID2ShowName(  ds.getInt(0, "assessor_id") )+"</span>";
	  		   // Without an assessor the assessor name is left empty.
	  		   if (  ds.getInt(0, "assessor_id")==0)  this.assessorName="";
	  		   int   userid=user.getId() ;
	  		  this.isAdmin  =  userid==ds.getInt( 0,"assessor_id") &&userid>0;
		  		 isSubjectAdmin=NewsUtil.IsAdminOfSubject(con, userid ,  subjectid);
		  		 if (   isAdmin==false) isAdmin=isSubjectAdmin;
		  		 
		  		 this.isMine =  userid==ds.getInt(0, "user_id") && userid>0;
		  		 
		  		 
		  			 // From here Info's content, not the row, is the text being extended; the
		  			 // property editor is prepended only for viewers who may see the news.
		  			 String    t = (String ) Info.get("content");
		  			 if ( canView)
		  			 {
		  			 if ( newsPropertyEditHTML.equals("")==false)
		  			 {
		  				t =newsPropertyEditHTML+"<br>"+t;
		  			 }
		  			 }
		  			 // The wrapper div is added even for refused viewers, around the error text.
		  			 Info.put("content", "<div class=newsMainContentContainer>"+t+"</div>");
		  			 
		  			 
		  			 
		  			 
		  			   // Each option's value is the 1-based page and the current page is
		  			   // preselected; choosing one reloads the page with that innerpage. Previous
		  			   // and next arrows appear only when such a page exists.
		  			   int PBC= pageBreak.length();
		  			 if ( PBC>0) // 处理内部翻页
		  			 {
		  				StringBuffer   sb=new StringBuffer();
		  				sb.append("<select onchange=\" window.location.href='"+rurl+"?newsid="+ID+"&subjectid="+subjectid+"&innerpage='+this.value ;\">" );
		  				for(int pi=0;pi<PBC;pi++)
		  				{
		  					JSONObject  pb = pageBreak.getJSONObject(pi);
		  					String tt  =pb.getString("title","");
		  					// Untitled entries get a numbered default, so entry 0 shows as page 1.
		  					if  (tt.equals("")) tt="第"+(pi+1)+"页";
		  					String selected =innerPageNo==(pi+1)?" selected ":"";
		  					sb.append("<option value="+(pi+1) +  selected + ">"+(pi+1)+"."+ tt +"</option>");
		  				}
		  				sb.append("</select>");
		  				
		  				 StringBuffer    tsb=new  StringBuffer(); 
		  				StringBuffer    sb2=new  StringBuffer(); 
		  				
		  				tsb.append("<div class=newsNavigateContainer><hr size=1 color=lightgrey><table width=100% border=0><tr><td>");
		  				tsb.append("<div>目录："+ sb.toString()+"</div>");
		  				if ( innerPageNo>1)
		  				{
		  					// The previous page is innerpage-1, whose title lives in entry
		  					// innerpage-2.
		  					JSONObject  pb = pageBreak.getJSONObject(innerPageNo-2);
		  					String title =  pb.getString("title","");
		  					if ( title.equals("")) title = "第"+((innerPageNo-2)+1) +"页";
		  					sb2.append("<a class=attachment href=\""+rurl+"?newsid="+ID+"&subjectid="+subjectid+"&innerpage="+(innerPageNo-1)+
		  							"\"><img src=\"image/page_prior.png\" align=\"absmiddle\"  border=0 title=\""+title+"\"></a>" );
		  				}
		  				sb2.append("<img src=\"image/book.png\" align=\"absmiddle\"  border=0 >" );			
		  				
		  				if ( innerPageNo<PBC)
		  				{
		  					// The next page is innerpage+1, whose title lives in entry innerpage.
		  					JSONObject  pb = pageBreak.getJSONObject(innerPageNo);
		  					String title =  pb.getString("title","");
		  					if ( title.equals("")) title = "第"+(innerPageNo+1) +"页";
		  					sb2.append("<a class=attachment href=\""+rurl+"?newsid="+ID+"&subjectid="+subjectid+"&innerpage="+(innerPageNo+1)+
		  							"\"><img src=\"image/page_next.png\" align=\"absmiddle\"  border=0 title=\""+title+"\"></a>" );
		  				}
		  				
		  				
		  				tsb.append("</td><td  align=right>"+sb2.toString()+"</td><tr></table>");
		  				tsb.append("</div>") ;
		  			
		  				 t =(String)  Info.get("content") ;
		  				Info.put("content", t+tsb.toString());
		  			 }

		  			  
	  		// 短信的收件状态
	  			if ( ds.getInt(0,"showsmsreceived")==1 )
	  			{ 
	  			   // Splits the SMS recipients into those whose received flag is 1 and all others,
	  			   // each a list of display names; an empty group adds no section.
	  			   DataStore_2   tds =  DataStoreFactory.newDataStore(con,"select a.received , b.showname from news_smslog a , news_user b where a.user_id=b.id and a.news_id="+ID);
	  			   tds.retrieve();
	  			   String where="" ;
	  			   StringBuffer  sb1 =new StringBuffer();
	  			   StringBuffer sb2 =new StringBuffer();
	  			   for (int ki =0 ;ki<tds.getRowCount();ki++)
	  			   {
	  				   if ( tds.getInt(ki, "received")==1)
	  				   {
	  					   sb1.append(tds.getString(ki, "showname")+ "&nbsp;&nbsp;" );
	  				   }
	  				   else
	  				   {
		  				   sb2.append(tds.getString(ki, "showname")+ "&nbsp;&nbsp;" );
	  				   }
	  			   }
	  			  t =(String)  Info.get("content") ;
	  			  if ( sb1.length()>0)
	  			  {
	  				  t +="<div style='padding-top:10px;'> <b>如下人员已经收到短信提醒并做了确认:</b><br><hr size=1 color=lightgrey>"+sb1.toString()+"</div>";
	  			  }
	  			if ( sb2.length()>0)
	  			  {
	  				  t +="<div style='padding-top:10px;'> <b>如下人员尚未回复确认:</b><br><hr size=1 color=lightgrey>"+sb2.toString()+"</div>";
	  			  }
	  			Info.put("content", t) ; 
	  			}
	  			
	  			// 同一板块下的上下篇新闻
	  			if( canView  && ! newsid.equals("votegroup") &&  ! onlyMainContent  ) 
	  			{
	  			// The previous article is the one with the largest displayorder below this one and
	  			// the next the one with the smallest above it, both within the subject. This block
	  			// is skipped for vote groups, print views and refused viewers.
	  			StringBuffer  tsb= new  StringBuffer();
	  			  int displayorder =ds.getInt(0, "displayorder");
	  			  int dr= FF.GetIntFromSQL(con,  "select max(displayorder) from news_news where  ( assessor_id >0 or   isrss =1 ) and subject_id="+subjectid+" and displayorder<"+displayorder );
	  			 DataStore_2   tds = DataStoreFactory.newDataStore(con,   "select id, title  from news_news" +
	  			 			" where  ( assessor_id >0 or   isrss =1 )  and  subject_id="+subjectid+" and displayorder="+dr );
	  			tds.retrieve();
	  			 if (tds.getRowCount()>0)
	  			 {
	  				tsb.append("<div><img src=\"image/ico_right.gif\" align=\"absmiddle\">上一篇："+
		  					"<a class=attachment href=\""+rurl+"?newsid="+tds.getInt(0,"id")+"&subjectid="+subjectid+
		  					"\">"+tds.getString(0, "title") +"</a></div>");
	  			 }
	  			  dr= FF.GetIntFromSQL(con,  "select min(displayorder) from news_news where  ( assessor_id >0 or   isrss =1 )  and subject_id="+subjectid+" and displayorder>"+ displayorder );
	  			tds.setSelect("select id, title  from news_news where subject_id="+subjectid+" and displayorder="+dr); 
	  			tds.retrieve();
	  			 if (tds.getRowCount()>0)
		  			 {
		  				tsb.append("<div><img src=\"image/ico_right.gif\" align=\"absmiddle\">下一篇："+
			  					"<a class=attachment href=\""+rurl+"?newsid="+tds.getInt(0,"id")+"&subjectid="+subjectid+
			  					"\">"+tds.getString(0, "title") +"</a></div>");
		  			 }
	  			 // The container and rule are added only when at least one link exists, so
	  			 // content_navigate is empty otherwise.
	  			 if (   tsb.length()>0)
	  			 {
	  				 tsb.insert(0, "<div class=newsNavigateContainer><hr size=1 color=lightgrey>") ;
	  				 tsb.append("</div>");
	  			 }
	  			 t = tsb.toString();
	  			 Info.put("content_navigate", t);
	  			}
	  			
  			// 记下阅读人员ID 
	  			if ( FF.getIntFromMap(subjectConfig,"savereaderid",1)==1  && canView &&  ! onlyMainContent )
	  			{
	  				// Reader logging is on unless savereaderid is set to something other than 1.
	  				// One row is kept per news and user: an existing row is reused, otherwise one
	  				// is inserted, and its time and remote address are refreshed on each view.
	  				DataStore_2  logds=DataStoreFactory.newDataStore(con,"select * from news_reader");
	  				logds.setUpdateProperty("news_reader", "id", "*|~id", "id");
	  				int row=0;
	  				String wh2= "news_id="+ID+" and user_id="+user.getId() ;
	  				 if ( logds.retrieve(wh2)==0)
	  		  		 {
	  					 row=logds.insertRow(0);
	  		  		 }
	  				logds.setValue(row,"news_id",ID);
	  				logds.setValue(row, "user_id", user.getId());
	  				logds.setValue(row, "rq", new Date());
	  				logds.setValue(row, "ipaddr", request.getRemoteAddr());
	  				logds.update(true);
	  	  
	  				// Only admins get the history, which lists each reader once at the time of
	  				// their earliest row, oldest first, in a block hidden until the button toggles
	  				// it.
	  				if (  this.isAdmin)
	  				{
	  				// 如下人员已经阅读
	  				logds.setSelect(" select   a.name,a.showname  , min( b.rq) from news_user a ,  news_reader b where a.id=b.user_id and b.news_id="+ID+"  group by a.name, a.showname  order by min(b.rq) asc ");
	  				logds.retrieve();
	  				StringBuffer sb=new StringBuffer(1024);
	  				sb.append("<br><br><p align='right'><span class=asbutton onclick=\" $E('readhistorycontainer').style.display=$E('readhistorycontainer').style.display==''?'none':'';\">【　　　　　　　　　　　　　　　　点击查看已读情况】</span><p>"
	  						+"<div  id=readhistorycontainer  style=' display:none;font-size:14px;overflow:auto;  '>如下人员阅读了本稿(按阅读先后排序)：[仅栏目管理员可看见本信息]<hr size=1 color=lightgrey>") ;  
	  				for (int i=0;i<logds.getRowCount();i++)
	  				{	
	  					sb.append("<div style='float:left; width:100px;'><table border=0><tr><td nowrap>"
	                            +logds.getString(i, "showname") +    ("["+logds.getString(i, "name")+"]")+"&nbsp;</td></tr></table></div>"); 
	  				}
	  				sb.append("</div><br><br>");
	  				t = (String ) Info.get("content");
	  				t+=sb.toString();
	  				Info.put("content", t);
	  				
	  			}
	  			
	  			
	  			}
	  			
	  			// Escaping runs after all content additions so far, so wrapper, navigation and
	  			// history are escaped too, while comments and vote HTML built below are not.
	  			if ( needEscape)
	  			{
	  				t = (String ) Info.get("content");
	  				t = Escape.escape(t);
	  				Info.put("content", t);
	  			}

					// Comments show when replies are enabled or research answers display as
					// write-backs. Only top-level comments (pid 0 or null) are loaded, newest
					// first, and the placeholder columns canedit, candel, showrq, s_identify and
					// critiquewritebackhtml are filled per row below.
					if ((ds.getInt(0, "revert_") == 1 || ds.getInt(0, "researchshowaswriteback") == 1 ) && canView  )  /* 显示回复 */
		  			{
		  				int  critiquewriteback=  ds.getInt(0, "critiquewriteback");
		  				DataStore_2  dsComment= DataStoreFactory.newDataStore( con,  "select  0 as  canedit   , 0  as candel ," +
		  						"   news_critique.*  ,    news_user.showname  as username ," +
		  						"   ''  as showrq   , '' as s_identify , "+ critiquewriteback +"  as  canwriteback,   ''  as critiquewritebackhtml  " +
		  						" from  news_critique  left join news_user on (   news_critique.user_id=news_user.id )  where  (pid=0 or pid is null)   and  news_id="+String.valueOf(ID )+" order by news_critique.lastmodifydate desc" );
		  				
	  					String where="";
		  				// Unless research answers are shown as write-backs, vote records with
		  				// isresearch 1 are left out; rows with 0, -1 or null remain.
		  				if (  ds.getInt(0, "researchshowaswriteback")==0)
		  				{
		  					where=" (isresearch is null or isresearch=0 or isresearch= -1 ) " ;
		  				}
		  				
		  				
		  				// limitviewcritique "1" limits readers other than the news author to their
		  				// own comments.
		  				if ( subjectConfig.containsKey("limitviewcritique"))
		  				{
		  					Object  v =  subjectConfig.get("limitviewcritique");
		  					if (   v==null )  v="";
		  					    if ( v.toString().equals("1")   )  // 只能查看自己参与的评论
		  				        {
		  							if  ( this.isMine == false )
		  							{
		  							 where =FF.appendWhere(where, "  news_critique.user_id= "+user.getId(),"and");
		  							}
		  					    }
		  				}
		  	 
		  				
		  				
		  				
		  				// PageCount is (total - 1) / pc + 1: with 23 comments and 10 per page that
		  				// is 3, and with none it is 1 since -1 / 10 truncates to 0. A PageNo past
		  				// the end is moved to the last page and the rows are fetched again with
		  				// the new offset.
		  				int pc=CountPerPage;
	 		  			dsComment.ignoreTopRow((PageNo-1)*pc);
	 		  				dsComment.setOnceRetrieveCount(pc);
	 		  			dsComment.retrieve(where);
	 		  	FF.log(	dsComment.getSelectLastRetrieved());    
	 		  			      int PageCount=(dsComment.getDBRowCount()-1)/pc+1;
	 		  			      if (   this.PageNo>PageCount)  
	 		  			      {
	 		  			    	  this.PageNo=PageCount;
	 		  			 	  dsComment.ignoreTopRow((PageNo-1)*pc);
	 		  				dsComment.retrieve(where);
	 		  			      }
	 		  			for (int i=0;i<dsComment.getRowCount();i++)
	 		  			{
	 		  				// A commenter may edit their own comment, the commenter or an admin
	 		  				// may delete it, and only admins keep the write-back flag taken from
	 		  				// the news row.
	 		  				boolean isMine =  dsComment.getInt(i, "user_id")==userid && userid>0;
	 		  				if ( isMine) dsComment.setValue(i, "canedit", 1.0);
	 		  				if ( isMine||isAdmin )  dsComment.setValue(i, "candel", 1.0);
	 		  				if ( isAdmin==false)  dsComment.setValue(i, "canwriteback", 0.0);
	 		  				dsComment.setValue(i, "showrq", FF.Get_yyyyMMdd_HHmm_FormatedDate(dsComment.getValue(i, "rq")));
	 		  				// Comments by a negative user id show a guest label.
	 		  				if (  dsComment.getInt(i, "user_id") < 0) dsComment.setValue(i, "username", "游客");
	 		  				
	 		  				// Replies are rendered only for comments with a positive detailcount;
	 		  				// otherwise the column is set to 0.
	 		  				if (  dsComment.getInt(i, "detailcount")>0)
	 		  				{
	 		  					dsComment.setValue(i, "critiquewritebackhtml",	buildCritiqueWritebackHTML(con , dsComment.getInt(i, "id") ,  user.getId())) ;
	 		  				}
	 		  				else
	 		  				{
	 		  					dsComment.setValue(i, "detailcount", 0.0);
	 		  				}
	 		  				
	 		  				
	 		  			  dsComment.setValue(i, "s_identify", MyselfInfo.getImg(request, dsComment.getInt(i, "user_id")));
	 		  			}
	 		  			this.RowCount = dsComment.getRowCount();
		  			  this.Comments =dsComment.getData() ;	   
		  			  
		  	
		  		// The shared navigator builds links with page=; they are renamed to commentpage=
		  		// so they feed PageNo.
		  		String  url =  rurl  +"?newsid="+String.valueOf(ID )+"&subjectid=" + subjectid   ;
		  			NavigateHTML = FF.BuildPageNavigateHTML(PageNo, pc, PageCount, url);
		  			NavigateHTML = NavigateHTML.replaceAll("&page=", "&commentpage=");
	  			}
	  			
	  			if ( ds.getInt(0,"research") ==1  &&  canView  )// 投票
	  			{
	  				// state 0 is passed as published and locked 1 as locked; the vote button is
	  				// shown and no need flag is collected.
	  				researchHTML=  GetResearchHTML(con , ID  ,  subjectid ,userid ,  ds.getInt(0,"locked")==1 ,ds.getInt(0, "state")==0    , false   ,   ds.getInt(0,"researchwithwriteback")==1 ,ds.getInt(0,"researchanonymous")==1   ,true ,   ds.getString(0,"title") , null);
	  			}
	  			
	  			
	  		 // For the votegroup pseudo id, the group name arrives Base32-encoded and is matched
	  		 // against each assessed or RSS news in the subject. Every vote item gets its own form
	  		 // without a button, and one shared button submits all forms still open, collected in
	  		 // the voteIds script array.
	  		 if  (   newsid.equals("votegroup") )  // 如果是 group 投票
	  			{
	  			     String   votegroup    = FF.GetStringFromRequest(req,"votegroup","");
	  			  votegroup = new String(Base32Coder.decode( votegroup)); /* 解码  */
	  			  
	  			    Info.put("autotitle", new Integer(1));
	  				Info.put("title", votegroup);
	  				   
	  				DataStore_2 tds= DataStoreFactory.newDataStore(con,  "select  news_news.* , '' as research_html   from news_news " +
	  						" where  ( assessor_id >0 or   isrss =1 ) and subject_id="+subjectid+" and  "+DBFunction.dbf_isnull(con)+
	  						"( researchtitle ,title) ='"+votegroup.replace("'", "''")
	  						+"'   order by  title asc ,  publish_date  desc  ");
	  				FF.log( tds.getSelect());
	  			   tds.retrieve();
	  			   StringBuffer    sb=new StringBuffer();
	  				sb.append("<script>  var voteIds=[];\n");
	  			   boolean canVote=false;
	  			   for (int ti=0;ti<tds.getRowCount();ti++ )
	  			   {
	  				   if ( tds.getInt(ti, "research")==1)
	  				   {
	  					   HashMap tmoreRet=new HashMap();
	  					   String  th = GetResearchHTML(con , tds.getInt(ti, "id")  ,  subjectid ,userid 
		  					   ,  tds.getInt(ti,"locked")==1 ,tds.getInt(ti, "state")==0    ,false     
		  					   ,   tds.getInt(ti,"researchwithwriteback")==1 ,tds.getInt(ti,"researchanonymous")==1,false,tds.getString(ti, "title") ,tmoreRet);
	  					   tds.setValue(ti, "research_html",th ) ;
	  					 // GetResearchHTML always sets need when a map is passed, so the cast
	  					 // finds an entry.
	  					 if  ( (Boolean)  tmoreRet.get("need"))
	  					 {
	  						canVote=true;
	  						sb.append(" voteIds.push('research_"+tds.getString(ti,"id"  )+"');\n");
	  					 }
	  				   }
	  			   
	  			   }
	  			   sb.append("</script>");
		 			   if  ( canVote)
		 			   {
						sb.append("<p align=center style='padding:20px;'><input type=button value='&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;投&nbsp;&nbsp;&nbsp;&nbsp;票&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;' onclick='moreNewsResearch(voteIds);'></p>") ;
					 }
					this.voteList=tds.getData();
					
	  				this.voteGroupHTML=sb.toString();
	  			}
	  			String  keyword      = FF.getStringFromMap(Info ,"keyword","");
	  			// Splits on single whitespace characters, so "a  b" gives "a", "", "b"; the empty
	  			// part is skipped below.
	  			String []   keys =   keyword.split("\\s") ;
				  for(int i = 0; i<keys.length;i++)
				  {
					  if (   keys[i].equals("") ==false) this.keywords.add(keys[i]);
				  }
	  			
	    } catch (Exception e) {
			// Any failure ends the page build at that point; fields keep the values set before it.
			e.printStackTrace();
	    } finally
		{
		// Both connections go back to the pool in every case; thirdCon is only set when
		// third-party data was used.
		dbf.ReleaseConnection( con );
		dbf.ReleaseConnection( thirdCon );
		}  
	}
	
	
	
	/**
	 * Replaces the first video element in content with a player: an object tag for .swf sources,
	 * otherwise an SWFObject script around the FLV player. Returns the content and video keys; on
	 * any failure content comes back unchanged and video empty.
	 */
	public static HashMap   buildVideoHTML(String content ,  int forceWidth , int forceHeight)
	{
		HashMap  ret=new HashMap();
		 String  vs="";
		
		try{
			// The element must start with "<video " and an end tag must exist; p2+8 steps past the
			// eight characters of "</video>".
			int p1 = content.indexOf("<video ");
			int p2 = content.indexOf("</video>");
			if (  p1>=0 && p2>0)
			{
				String t = content.substring(p1,p2+8);
				// org.json turns the element into JSON with its attributes as keys under "video".
				t=   XML.toJSONObject(t).toString(4);
				 JSONObject js= new JSONObject(t);
				 js=js.getJSONObject("video");
				 String width = js.getString("width","");
				 String height=js.getString("height");
				 if( forceWidth>0)  width=""+forceWidth;
				 if( forceHeight>0)  height=""+forceHeight;
				 String src= js.getString("src", "");
				 // A GUID-based id keeps several players on one page apart.
				 String id = "V"+DataStoreFactory.newGUID();
				 if ( src.toLowerCase().endsWith(".swf")) 
				 {				
					 vs= "<object id=\"FlashID"+id+"\" classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" width=\""+width+"\" height=\""+height+"\">"
							    +"<param name=\"movie\" value=\""+src+"\">"
							    +"<param name='quality' value='high'>"
							    +"<param name='wmode' value='opaque'>"
							    +"</object>"; 
					 
				 }
				 else
				 {	
					 vs= "<script type='text/javascript' src='video/swfobject.js'></script>\n"
							+"<div  id=videoplay"+id+"></div>\n"
							+ "<script type='text/javascript'>\n"
							+" var "+id+" = new SWFObject('video/flvplayer.swf','single','"+width+"','"+height+"','7');\n"
							+ "   "+id+".addParam('allowfullscreen','true'); \n"
							+ "   "+id+".addVariable('autostart','false');	\n"
							+"   "+id+".addVariable('file','"+src+"'); \n"
							+"   "+id+".addVariable('image','image/blank.gif');\n"
							+"   "+id+".addVariable('width','"+width+"');\n"
							+"   "+id+".addVariable('height','"+height+"');\n"
							+"   "+id+".write('videoplay"+id+"');\n"
							+ "</script>\n";
				 }
				 content =content.substring(0,p1) +  vs +  content.substring(p2+8);
			}
		}
		catch ( Exception  e)
		{
			vs="";
			// 不需要log, 内容不合法
		}
		ret.put("content", content) ;
		ret.put("video", vs);
		
		return  ret;
	}
	
	
	
	/**
	 * Lists the replies whose pid is the comment id as name, time and text blocks, offering a
	 * delete button to the reply's author and to user id 1. No replies gives an empty string.
	 */
	public  static String  buildCritiqueWritebackHTML(Connection con ,  int  critiqueID ,  int userid)
	{
		 DataStore_2  ds=  DataStoreFactory.newDataStore(con,"select * from news_critique where pid="+critiqueID  );
		  StringBuffer   sb=new StringBuffer(1024); 
		   ds.retrieve();
		   if (  ds.getRowCount()==0) return "";
		  for (int i =0 ;i<ds.getRowCount();i++)
		  {
			  sb.append("<div style='padding:5px; padding-left:0px;'><b>"+User.UserID2ShowName(ds.getInt(i, "user_id"))+"</b>&nbsp;在");
			  sb.append(FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i, "rq"))) ;  
			  sb.append("回复 ");
			  if ( userid==ds.getInt(i, "user_id") ||  userid ==1  )
			  {
				  sb.append("&nbsp;&nbsp;&nbsp;&nbsp;<span class='asbutton'  onClick='DeleteWriteback( "+ds.getInt(i,"id")+" );'> [删除]</span>") ;
			  }
			  
			  sb.append("</div>");
			  sb.append("<div  style='padding:5px; border-left:4px solid  #eff6fa'>"+ds.getString(i, "content")+"</div>");
		  }
		
		return sb.toString()  ;
		 
	}	
	
	
	/**
	 * Builds a script that shrinks every image in #maincontent to the subject's uploadimgwidth and
	 * uploadimgheight, 600 each by default, on load and once right away. Every '@' is replaced by
	 * the news id so function and variable names differ per news: news 42 gives
	 * resizeUploadImage42.
	 */
	public  static  String  buildResizeUploadImageResizeScript(Connection con  , int   subjectid,int  newsid)
	{
		HashMap  ds=  SubjectInfoCache.getSubjectConfig(con,  subjectid);
		   int  uploadimgheight= FF.getIntFromMap(ds, "uploadimgheight", 600);
		   int  uploadimgwidth= FF.getIntFromMap(ds, "uploadimgwidth", 600);
			StringBuffer    sb  =new StringBuffer();
			sb.append("function  resizeUploadImage@()\n");
			sb.append("{\n");
			sb.append(" var  imgMaxWidth@="+uploadimgwidth+";\n");
			sb.append("var  imgMaxHeight@="+uploadimgheight+";\n");
			sb.append(" var imgs@= $('#maincontent img');\n");
			sb.append("	for( i=0;i<imgs@.length; i++) \n");
			sb.append("	{  \n");
			sb.append("          var obj=imgs@[i];\n");
			sb.append("		  	 if ( obj.width>imgMaxWidth@) { obj.width=imgMaxWidth@;\n obj.style.width=imgMaxWidth@+'px';\n}");
			sb.append("		  	 	if ( obj.height>imgMaxHeight@) { obj.height=imgMaxHeight@;\n  obj.style.height=imgMaxHeight@+'px';\n}");
			sb.append("}\n");		
			sb.append("}\n");
			sb.append(" window.attachEvent('onload' ,  resizeUploadImage@  );   \n");
			sb.append("    resizeUploadImage@  ();   \n");
			String  t =  sb.toString();
			 t=t.replaceAll("@", String.valueOf(newsid));
			return t ;
	}
	
	
	
	/**
	 * Builds a vote form for one news: a total, one row per option with radio button, bar and
	 * percentage, an optional message box and a vote button. Voting is blocked when the news is
	 * locked, when anonymous voting is off and the user id is below 0, or when the user already
	 * has a vote row in news_critique; voteTip then tells which.
	 */
	public static   String GetResearchHTML(Connection con  ,int id  , int subjectid , int userid   ,boolean 
			isLocked ,boolean   isPublished,boolean packMode, boolean   researchwithwriteback ,   boolean researchanonymous ,  boolean   showVoteButton ,  String title , HashMap moreRet)
	{
		 StringBuffer    news =new StringBuffer(1024);
		 String sid =String.valueOf(id);
		DataStore_2  ds =   DataStoreFactory.newDataStore(   con   ,   "select * from news_research where news_id="+String.valueOf(id )+" order by  displayorder asc"  );
		ds.retrieve();
		int total=0;
		for(int i=0;i<ds.getRowCount();i++)
		{
			// total is the sum of all option scores and is shown as the number of votes cast.
			total += ds.getInt(i,  "score");
		}
		
		news.append( "<table  width='100%' align='center' borde=0 cellpadding='10'  >"  )   ;
		news.append("<form  id=research_"+ sid+" method='post'   title='"+ FF.Escape( title ) +""  + "'  > ");
		news.append("<input type='hidden'  name='newsid' value='"+sid+"'>");
		news.append("<tr><td style='font-size:20px; border-bottom:1px dotted gray;'>");
		news.append( String.valueOf(  String.valueOf(total)    )+"人次已投票 </td></tr><tr><td style='padding:20px; border-bottom:1px dotted gray;'>");
		news.append( "<table width='100%' align='center' borde=0  cellpadding=5  cellspacing=1 style='font-size:14px;'>");
			String  voteTip="";
			if (   isLocked   )  voteTip="投票已终止";
			if  (     ! researchanonymous   && userid<0)  {     isLocked = true; voteTip="禁止匿名投票"; }
			if ( userid>0)// 登录用户，检查此人是否投过票
			{
				int  n=FF.GetIntFromSQL(con, " select  count(*) from news_critique where  news_id="+id +" and  user_id="+userid+" and  "
						+"( isresearch =1  or isresearch = -1)   "
	)	 ;
				if   ( n>0)
				{
					voteTip="您已经投过票了";
					isLocked =true;
				}
			}
			
			
			// Percentages are truncated, and the last option with a positive score absorbs the
			// remainder so the bars add up to 100. Scores 1, 1, 1 give 33 each, leaving 1, so the
			// third shows 34. With total 0 every width and the remainder stay 0.
			int  all=100;
			if ( total==0) all=0;
			int   RC = ds.getRowCount();
			boolean itemNeedReason=  false;
			// Comma-framed ids of options needing a reason, for example ",3,7,", written to the
			// message box's tag attribute; with researchwithwriteback every option is listed.
			String   needReasonItems=",";
			int  lastScroeRow=0;
			for (    int i=RC-1;i>=0;i--)  {	if ( ds.getInt(i, "score")>0){lastScroeRow=i;break;}}
			for (int i=0;i<RC;i++)
			{
				news.append("<tr><td  align='left'>");
				String  itemtitle="" ;
				boolean thisItemNeedReason= ds.getInt(i, "needreason")==1;
				if ( thisItemNeedReason) itemtitle="需注明投票原因";
				if ( researchwithwriteback || thisItemNeedReason)  needReasonItems+=(ds.getInt(i, "id")+",");
				// Radio buttons appear only for open, published votes, so locked or already-voted
				// users see results only.
				if (   !isLocked  &&  isPublished)
				news.append(" <input  type='radio'  name='select'   title='"+itemtitle+"' value='"+ds.getString(i, "id")+"' >");
				news.append(ds.getString(i, "name"));
				if ( thisItemNeedReason) news.append("&nbsp;&nbsp;<font color=gray title='投此项需要说明投票理由'>[需理由]</font>");
				
				int score =  ds.getInt(i, "score");
				if(ds.getInt(i, "needreason")==1) itemNeedReason =true;
				
				int   w= 0;
				if (  total>0)  w= (int)( score*1.0/total*100);
				all  =  all - w;
				if (i==lastScroeRow) w=w+all; // 最后一个item占的比例作调整
				// packMode drops the bars and counts and adds a link to the full result page
				// instead.
				if ( packMode==false)
				{
					news.append("</td><td   >");
					news.append("<table   width='100%'  borde=0  cellpadding=0  cellspacing=1 bgcolor='#e0e0e0'><tr><td width='100%' height=15 bgcolor='#ffffff'>"+   (w>0?"<img  src='image/t3.jpg'  height=15 width='"+w+"%'>":"") 		+"</td></tr></table>" )	;
					news.append("</td><td nowrap  >");
					if(w>0)  news.append(	String.valueOf(score )+"票，占"+String.valueOf(w )+"%"  );
				}
				news.append("</td></tr>");
			}
			news.append("</table>");
			news.append("</td></tr>");

			if ( (researchwithwriteback ||  itemNeedReason)  && isLocked==false)
			{
				if (packMode)
				{
					news.append("<tr><td><table  width='100%'  borde=0  cellpadding=0  cellspacing=0> ");
					news.append("<tr><td nowrap>留言：</td>");
					news.append("<td  width='90%'><input class='textbox'   name=writeback   tag='"+needReasonItems+"'>  </td></tr></table></td></tr>");
				}
				else
				{
					news.append("<tr><td>留言：</td></tr>");
					news.append("<tr><td ><input class='textbox'  name=writeback   tag='"+needReasonItems+"'  >  </td></tr>");
				}
			}
			news.append("<tr><td>");
			if ( packMode==false)  news.append("<br><br>");	
			String  url = "viewnews.jsp?newsid="+ String.valueOf(id)+"&subjectid="+subjectid;
			// need tells callers whether this user can still vote; the vote group page uses it to
			// collect form ids.
			boolean   need=   ! isLocked && isPublished;
			if  ( moreRet!=null)
				moreRet.put("need",  need);
			news.append("<table id= researchcontainer  width='100%' border=0><tr><td width='99%' align='right'>"
			+(packMode ?  ("<a target='_blank' href= '"+url+"'  title='查看投票结果'  ><font color=blue>[</font>查看结果<font color=blue>]</font></a>")  :"")
			+"</td><td align='right' nowrap >"+ (   need  &&  showVoteButton?   ("<input  type='button' class='px12'  id=cb_research  onclick=\" NewsResearch('research_"+sid+"')  ; \"   value='投票' >"):"") + voteTip+"</td></tr></table>"	);
			news.append("</td></tr></form></table> ");
			return news.toString();
	}
	
	
	/**
	 * @param showLink  是否展示为链接形式,如果是,不把图表替换到当前表格的位置
	 * @param showTitle 是否显示标题,否则循环中的的标题为"",对下级新闻用
	 */
	public  static String 		buildChartHTML(String content , int newsID ,int subjectID ,int width  , int height , boolean onlyOne , boolean showXName , boolean showValues , boolean showLink, boolean showTitle)
	{
		 // Scans content for each chartDefine placeholder and turns the table after every
		 // occurrence into a FusionCharts script, concatenating charts in chartDefine order. Width
		 // or height 0 means read the size from the table's summary, falling back to 500 by 400;
		 // onlyOne returns after the first chart.
		 String chartHTML="";
		 String  source = content;
		int   chartCount =0;
		for ( int i=0;i<chartDefine.size();i++)
		{
			String   key =(String)chartDefine.get(i);
			// Each key scans a fresh copy of the original content, while chartCount keeps counting
			// across keys, so ids such as 15_1 and 15_2 stay unique on the page.
			content = source;
		    RE     re=new RE(key);
		   // The chart type is "FCF_" plus the key from index 14 without its final character, and
		   // names the .swf loaded below.
		   String  chartType   =  key.substring(14);
		  chartType =  "FCF_"+ chartType.substring(0, chartType.length()-1);
		   
		    while (  re.match( content   ))
		    {
		    	chartCount++;
		    	String  sid =  String.valueOf(newsID)+"_"+   chartCount;
		    	int    p=    re.getParenStart(   0   );
		    	
		    	int chartWidth=width;
		   	    int  chartHeight =height;
		   	    String  tableID ="" ;
		   	    String  dataHide="";
		    	if    (  chartWidth==0  || chartHeight==0)  // 取宽度，高度
		    	{
		    		String ls= content.toLowerCase();
		    		// The size comes from the nearest "<table" before the placeholder: the text
		    		// from "[width]" in its summary through the first '>' and eight characters
		    		// beyond is rewritten from brackets to angle brackets and read through
		    		// ZDataParser for width, height, tableid and datahide.
		    		int  p1= content.substring(0,p).toLowerCase().lastIndexOf("<table"); // 查找当前模版图表对应的TABLE定义
		    		if ( p1>=0)
		    		{
		    		  p1   =   ls.indexOf("summary", p1);   // summary="[width]=500;[height]=400"
		    		  if (  p1>=0)
		    		  {
		    		    p1 =  ls.indexOf(  "[width]", p1);
			    		if ( p1>=0)
			    		{
			    			ls = ls.substring(p1);
			    			p1= ls.indexOf(">");
			    			if ( p1>=0)
			    			{
			    				ls = ls.substring(0, p1+9);
			    				ls= FF.replaceAll(ls,"\\[", "<");
			    				ls=FF.replaceAll(ls,"\\]", ">");
			    				ZDataParser  zdp=new ZDataParser(ls);
			   	    	 	 chartWidth=zdp.get("width", 500);
				   	    	 chartHeight=zdp.get("height", 400);
				   	    	 tableID=zdp.get("tableid", "");
				   	    	 dataHide=zdp.get("datahide", "0");
			    			}
			    		}
		    		  }
		    		}
		    	}
		    	if (   chartWidth==0 ) chartWidth=500;
		    	if(chartHeight==0)  chartHeight=400;
		  	    String  caption="";
		  	    
		  	    // The caption is the text between the placeholder and the next "</caption>", with
		  	    // any opening caption tag after the first character stripped, then reduced to
		  	    // plain, quote-free text.
		  	    int  p1 = content.toLowerCase().indexOf("</caption>" , p);
		  	    if ( p1>=0)
		  	    {
		  	    	caption= content.substring(re.getParenEnd(   0   ), p1 );
		  	    	int p0 = caption.toLowerCase().indexOf("<caption");
		  	    	if ( p0>0) p0  =  caption.toLowerCase().indexOf(">" ,  p0);
		  	    	if ( p0>=0 ) caption = caption.substring(p0+1);
		  	    }
		  	  caption =   FF.HTML2Text(  caption).toString();
		  	caption =FF.SafeScriptString(     null, caption);
		  	caption= removeInvalidChar(caption);
		  	    
		  	// The data are the first tbody after the placeholder, up to the first "</tbody>" after
		  	// it.
		  	p1 = content.toLowerCase().indexOf("<tbody" , p);
		    		if ( p1>=0)
		    		{
		    			int   p2 =  content.toLowerCase().indexOf("</tbody>", p);
		    			if (p2>p1)
		    			{
		    				String  tableHTML = content.substring(p1,p2+8);
		    				StringBuffer    chartSB =new StringBuffer(1024);
		    				chartSB.append("<script language=\"JavaScript\" src=\"fusionCharts/JSClass/FusionCharts.js\"></script>\n");
		    				if ( showLink)
		    				{
		    					chartSB.append("<div align='center'><a href= \"viewnews.jsp?newsid="+newsID+"&subjectid="+subjectID+"\" title=\"点击查看详细情况\" target='_blank'>"+caption+"</a></div>");
		    				}
		    				
		    			
		    				chartSB.append("<div id=\"chartdiv"+sid+"\"  align=\"center\"  ></div>\n");
			    			chartSB.append(" <script type=\"text/javascript\">") ;
			    			chartSB.append(" var myChart"+sid+" = new FusionCharts(\"fusionCharts/Charts/"+chartType+".swf\", \"myChartId"+sid+"\", \""+chartWidth+"\", \""+chartHeight+"\");");
	 
			    			int rc =-1;
			    			if ( showTitle==false) caption = "";  // 显示表格链接情况时，标题在外部显示
			    				try {
			    					if (    key.startsWith("@dalnerio_chart_MS")      )    // MS开头的为多系列图表
			    					{
				    					rc=buildNChartDataXML(chartSB , caption , tableHTML ,sid , showXName , showValues);
			    					}
			    					else
			    					{
			    						rc=  build2ChartDataXML(chartSB , caption  , tableHTML , sid  , showXName , showValues);
			    					}
				    			
			    			
			    			// The builders leave the graph element open; its closing tag and the
			    			// render call are appended here.
			    			chartSB.append(   "</graph>\");\n");
			    			chartSB.append("myChart"+sid+".render(\"chartdiv"+sid+"\");\n");
			    			
			    			 // When the chart replaces its table and the table has an id: with
			    			 // datahide "1" the chart div swaps into the table's place and the
			    			 // table is hidden; otherwise a hidden div inserted after the table is
			    			 // swapped with the chart so the chart shows below the table.
			    			 if (   showLink==false && tableID.length()>0)  
			    				{
			    				
			    				 if (  dataHide.equals("1"))
			    				 {
									chartSB.append("  try{ document.getElementById('"+tableID+"').swapNode ( document.getElementById(  \"chartdiv"+sid+"\" )) ;  \n} catch(err){ }"	) ;
									chartSB.append(" document.getElementById('"+tableID+"').style.display='none'; \n "   );
			    				 }
			    				 else
			    				 {
			    					 chartSB.append("  var temp"+tableID+" = document.createElement('div');\n ");
									chartSB.append("  document.getElementById('"+tableID+"').insertAdjacentElement ( 'afterEnd', temp"+tableID+");\n");
									chartSB.append("    temp"+tableID+".swapNode ( document.getElementById(  \"chartdiv"+sid+"\" )) ;  \n"	) ;
									chartSB.append("   temp"+tableID+".style.display='none';"   );
			    				 }
			    			} 
			    			chartSB.append("</script>\n");
			    			// A builder result of 0 or less, meaning no data rows, discards all of
			    			// this chart's markup including the script include.
			    			if ( rc<=0) chartSB.delete(0, chartSB.length()    ) ;
				    		} catch (Exception err) {err.printStackTrace();}
			    			chartHTML +=  chartSB.toString()	;
			    			if (   chartCount==1 &&  onlyOne ) return  chartHTML;
		    			}
		    		}
		    		 // Removing the matched placeholder lets the next match find the following
		    		 // occurrence and ends the loop when none remain.
		    		 content =   content.substring(0,p) +  content.substring(re.getParenEnd(   0   ))  ;
		    }
		}
		return chartHTML;
		
		
	}
	
	 
	
	
	/**
	 * Reads the table row by row: the first row's first cell becomes the x-axis name and opens the
	 * graph tag, and each later row adds a set named by cell 1 with the value of cell 2 and hover
	 * text from cell 3 or the name. A row with fewer than two cells ends the table. Returns the
	 * data row count, 0 for a header only and -1 for no rows.
	 */
	private static int  build2ChartDataXML(StringBuffer chartSB,String caption , String tableHTML,String sid , boolean showXName , boolean showValues)
	{
		 int rc=-1;
		    		  	   int decimalPrecision=0;
		    		  	   String xAxisName="";
		    		  	   String yAxisName="";
		    			 while  ( true)
		    			 {
		    				 int  p1 =  tableHTML.toLowerCase().indexOf("<tr");
		    				 if (    p1<0) break ;
		    				 int  p2 =  tableHTML.toLowerCase().indexOf("</tr>");
		    				 if (    p2<0) break;
		    				 String   trHTML  = tableHTML.substring(p1,p2);
		    				 tableHTML = tableHTML.substring(p2+"</tr>".length());
		    				 p1 =  trHTML.toLowerCase().indexOf("<td");
		    				 if (    p1<0) break ;
		    				 p2 =  trHTML.toLowerCase().indexOf("</td>");
		    				 String  tdHTML  = trHTML.substring(p1,p2+5);
		    				 String  name  = FF.HTML2Text(tdHTML).toString();
		    				name=  removeInvalidChar(name);
		    				 trHTML = trHTML.substring(p2+5);
		    				 
		    				 p1 =  trHTML.toLowerCase().indexOf("<td");
		    				 if (    p1<0) break ;
		    				 p2 =  trHTML.toLowerCase().indexOf("</td>");
		    				 tdHTML  = trHTML.substring(p1,p2+5);
		    				 String t= FF.HTML2Text(tdHTML).toString().trim();
		    				 
		    				 Double dd=null;
		    				 try {dd= (Double) ObjectTool.ChangeType(t,   "java.lang.Double");}
		    				 catch ( Exception e) { dd=new Double(0);}
		    				 // Decimal places are the digits after the point, so "12.50" gives 2;
		    				 // values whose integer part is 0, such as "0.5", do not raise the
		    				 // precision.
		    				 if (   t.indexOf(".")>0 &&  dd!=null  && Math.abs(dd.intValue())>0 )
		    				 {
		    					 decimalPrecision =Math.max(decimalPrecision, t.length() - t.indexOf(".") - 1);
		    				 }
		    				 double   d = FF.String2Double(t);
		    				 // Values that are zero, negative or not numeric are drawn as 1.
		    				 if ( d<=0 ) d=1; 
		    				String  value = String.valueOf(d);
		    				if   ( rc==-1)   value =  t;
		    				
		    				 String   bz="";
		    				 trHTML = trHTML.substring(p2+5);
		    				 p1 =  trHTML.toLowerCase().indexOf("<td");
		    				 if (    p1>=0 ) 
		    				 {
		    					 p2 =  trHTML.toLowerCase().indexOf("</td>");
			    				 tdHTML  = trHTML.substring(p1,p2+5);
			    				 bz=  FF.HTML2Text(tdHTML).toString().trim();
		    				 }
		    				 if (bz.equals("")) bz=name;
		    				 
		    				 bz =  removeInvalidChar(bz);
		     				 
		     			
		     				 
		     				 
		     				 if  ( rc==-1)    // 第一行定义坐标轴名
		     				 {
		     					xAxisName=  removeInvalidChar(name);
		     					yAxisName = "";
		    		    		chartSB.append("  myChart"+sid+".setDataXML(\"<graph caption='"+caption+"' xAxisName='"+xAxisName+"' yAxisName='"+yAxisName+"'  " +
									  " showNames='"+(showXName ?"1":"0")+"'  "+		"showValues='"+  (showValues?"1":"0")  + "'  decimalPrecision='@@@' formatNumberScale='0'  baseFont='Arial'  baseFontSize='12'>");
		    			  		  	    rc++;
		    			  		  	    continue;
		     				 }
		    				 // Data row colours cycle from colors[0], since rc is 0 on the first
		    				 // data row.
		    				 String   color = colors[rc % 12];
		    				
		    				 if(showXName==false)
		    				 {
		    					 // Hidden names are replaced by the row index.
		    					 name  =String.valueOf(rc);
		    				 }
		    				 chartSB.append( "<set name='"+name +"' value='"+value+"' color='"+color + "'  hoverText='"+bz+"'/> ");
		    				 rc++;
		    			 }
		    			 
		    			 // The precision is known only after all rows, so the '@@@' marker is
		    			 // replaced at the end by rewriting the whole buffer, which also holds the
		    			 // text the caller appended before.
		    			 String   chartHTML=  chartSB.toString();
		    			chartHTML=  FF.replaceAll(chartHTML, "decimalPrecision='@@@'",  "decimalPrecision='"+decimalPrecision+"'"); 
		    			chartSB.setLength(0);
		    			chartSB.append(chartHTML);
		    			 return  rc;
	}
	
	
	/**
	 * Reads a grid: row 0 holds the x-axis name in cell 0 and series names in the others, later
	 * rows hold a category in cell 0 and one value per series. Every cell feeds the decimal
	 * precision. Returns the row count less one, the number of categories.
	 */
	private static int  buildNChartDataXML(StringBuffer chartSB,String caption , String tableHTML,String sid , boolean showXName , boolean showValues)
	{
	   	 int   rc=  -1;
		 int   decimalPrecision=0;
		 String xAxisName="";
		 String yAxisName="";
		 ArrayList    trs=new  ArrayList();
		 while  ( true)
		 {
			 int  p1 =  tableHTML.toLowerCase().indexOf("<tr");
			 if (    p1<0) break ;
			 int  p2 =  tableHTML.toLowerCase().indexOf("</tr>");
			 if (    p2<0) break;
			 String   trHTML  = tableHTML.substring(p1,p2);
			 tableHTML = tableHTML.substring(p2+"</tr>".length());
			 ArrayList  tds= parseTD( trHTML);
			 // A row without cells ends parsing, so rows after it are ignored.
			 if ( tds.size() ==0) break;
			 trs.add( tds);
			 
		 }
		int   CC = 0;
		 int   RC = trs.size();
		 
		for ( int r=0;r<    trs.size();r++)
		{
			
			ArrayList  tds=(ArrayList) trs.get(r);
			 // CC ends as the cell count of the last row and sets how many series are drawn.
			 CC = tds.size();
			 for (int k=0;k< tds.size();k++)   // 计算小数位数
			 {
				String  t= ((String) tds.get(k)).trim();
				
				 Double d=null;
				 try {d= (Double) ObjectTool.ChangeType(t,    "java.lang.Double");}
				 catch ( Exception e) { d=new Double(0);}
				 if (   t.indexOf(".")>0 &&  d!=null  && Math.abs(d.intValue())>0 )
				 {
					 int   nn = t.length() - t.indexOf(".") - 1;
					 decimalPrecision=Math.max(decimalPrecision, nn);
				 }
				
			}
		}
		
		xAxisName=getTD(trs,0,0);
		yAxisName = "";
		  chartSB.append("  myChart"+sid+".setDataXML(\"<graph caption='"+caption+"' xAxisName='"+xAxisName+"' yAxisName='"+yAxisName+"'  " +
	  " showNames='"+(showXName ?"1":"0")+"'  "+		"showValues='"+  (showValues?"1":"0")  + "'  decimalPrecision='"+decimalPrecision+"' formatNumberScale='0'  baseFont='Arial'  baseFontSize='12'  " +
	  		"showAlternateHGridColor='1' AlternateHGridAlpha='30' AlternateHGridColor='CCCCCC'>");
		   chartSB.append("<categories font='Arial' fontSize='12' fontColor='000000'>")	; 
		   for (int i =1;i<RC;i++)
		   {
			   String t = getTD(trs,i,0);
			   // Category names lose quotes and have '%' turned into a full-width percent sign.
			   t=  t.replaceAll("'", "");
			   t=  t.replaceAll("\\\"","");t=t.replaceAll("%", "％");
			   chartSB.append("<category name='"+t+"'  />")	;   
		   }
		 	   chartSB.append("</categories>");
		 	  for(int i=1;i<CC;i++)
		 	  {
		 		String color = colors[(i-1)%12];
		 		String t = getTD(trs,0,i);
		 		chartSB.append("<dataset seriesname='"+ t +"'  color='"+color+"'>") ;
		 		
		 		for(int r=1;r<RC;r++)
		 		{
		 			t = getTD(trs,r,i);
		 		 // Cells missing from ragged rows arrive from getTD as empty strings and go
		 		 // through FF.String2Double like the rest.
		 		 double  d    =FF.String2Double( getTD(trs,r,i ));
		 		 chartSB.append("<set value='"+String.valueOf(d)+"' />") ;
		 				
		 		  
		 		}
		 			chartSB.append("</dataset>") ;
		 		
		 	  }
		return trs.size()-1 ;
	}
	
	/**
	 * Returns "" for a row or column outside the grid, so ragged tables yield empty names and
	 * values.
	 */
	private static String  getTD( ArrayList trs   , int row ,  int col  )
	{
		if (row>trs.size()-1) return "";
		   ArrayList  tds=(ArrayList) trs.get(row);
			if (col>tds.size()-1) return "";
			String ret =(String)tds.get(col ) ;
			ret =removeInvalidChar(ret);
			return ret ;
	}
	
	/**
	 * Collects the plain text of each td cell in order, without stripping quotes; stops when no
	 * further "<td" remains.
	 */
	private static ArrayList parseTD(String trHTML) 
	{
		 ArrayList   tds=new  ArrayList();
		 while(true)
		 {
			 int  p1 =  trHTML.toLowerCase().indexOf("<td");
			  if   (  p1<0) return  tds;
			  int  p2 =  trHTML.toLowerCase().indexOf("</td>");
			 
			 String  tdHTML  = trHTML.substring(p1,p2+5);
			  String  value  = FF.HTML2Text(tdHTML).toString();
			  tds.add( value );
			  trHTML = trHTML.substring(p2+5);
		 }
		
	}

	/**
	 * Removes single and double quotes, carriage returns and line feeds, since chart names and
	 * captions go inside single-quoted XML attributes within a double-quoted JavaScript string.
	 */
	public static  String  removeInvalidChar(String s)
	{
		 s=FF.replaceAll(s,"'","" );
		 s=FF.replaceAll(s,"\"","" );
		 s=FF.replaceAll(s,"\r","" );
		 s=FF.replaceAll(s,"\n","" );
		 return  s;
	}

}
