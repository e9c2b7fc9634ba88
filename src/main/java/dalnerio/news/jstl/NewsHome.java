/*
 * Builds the HTML fragments, counts and lists that news-portal pages read back from public fields,
 * choosing the work from a page-type string given to the constructor. The constructor resolves the
 * user and unit, opens one pooled connection and parses request ids. It then branches on the type
 * ("myhome", "home", "view", "hot", "forumhome", "forum") and calls builders that query through
 * DataStore_2 and splice results into box templates at their @title, @more and @body markers.
 * Main-body and side-bar HTML are kept in NewsUtil.newsCache under keys made from unit, department
 * id and login state, with refresh periods held in static fields loaded from the database. The
 * clear methods remove entries under the same key patterns. The main-body builder reads
 * oa_mainbody rows whose columns are numbered per layout column, and a "tab" cell re-enters that
 * builder for its child rows.
 */
package dalnerio.news.jstl;

import IM.server.Server;

import com.opensymphony.oscache.base.NeedsRefreshException;

import java.net.URLEncoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import dalnerio.DBF;
import dalnerio.Test;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.home.HomeSideBarItemList;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.jstl.System_SubjectInfo;
import dalnerio.mail.rpc.LayoutCompiler2;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class NewsHome {
	/**
	 * Seconds passed to getFromCache for main-body entries; starts at one day (86400) and is
	 * replaced by initMainBodyAndSideBarCacheRefreshPeriod.
	 */
	public  static int mainBodyCacheRefreshPeriod=86400;
	/**
	 * Seconds passed to getFromCache for side-bar entries; starts at one day and is set by the
	 * same initializer as the main-body period.
	 */
	public  static int sideBarCacheRefreshPeriod=86400;
	/**
	 * Used as the id attribute of each layout table emitted by $BuildMainBodyHTML.
	 */
	public static String cs_wiseoamainlayout="wiseoamainlayout";
	
	
	public static boolean newsCached=false;
	
	private User user  ;
	private HttpServletRequest request;

	public String dataScript="";

	public int RowCount;
	public ArrayList data;

	public String menuBarHTML;
	public String treeMenuBarHTML;
	
	public String departmentHomePageScript="";
	public String hotNewsHTML;
	public String hotNewsTodayHTML;
	public String topPictureNewsHTML;
	public String topOneNewsListHTML;
	public String allSubjectTop10NewsHTML;
	
	public String SideBarHTML = "";
	public String MainBodyHTML = "";
	
	public boolean subjectUnloginUnvisible = false;
	public String subjectTreeHTML;
	public String newsLisForSubjectHTML;
	public String subSubjectListHTML;	
	public HashMap subjectConfig;
	public HashMap  subjectTopNewsInfo;
	public boolean showSubjectTipNews=false;
	
	public String subjectPath="";
	
	public String moveHTML="";
	public String moveScript="";	
	public String popupWindowHTML="";
	public String popupWindowScript="";	
	
	public String fullSubjectTreeHTML;
	public String subjectRouteHTML;
	public String pictureNewsLisForSubjectHTML;
	public String allHotNewsHTML;
	public String topicName;
	public String topicNameHTML;
	public String newsLisForTopicHTML;
	
	public String newsLisForSearchHTML;

	public int WaitForAssessingNewsCount =0;
	public int WaitForAssessingUserCount =0;
	public ArrayList forumList=null;
	public int forumID;
	public String forumName="";
	public int forumClassID;
	public String forumClassName;
	
	public String keys="";
	public int pageIndex;
	public int pageCount;
	public String pageNavigateHTML;	
	public int Count;
	public ArrayList  msgInfo;
	
	/**
	 * These are static, so one value is shared by every instance; ParseParam overwrites them on
	 * each construction, and BuildTopicNameHTML may fill TopicID when it is still 0.
	 */
	public static int SubjectID = 0;
	public static int PageNo = 1;
	public static int NewsID = 0;
	public static int TopicID = 0;
	public static int UserRole=0;
	public static String Keyword = "";

	/**
	 * UNIT is set in the constructor from the request for guests or from the user otherwise, and
	 * BuildSideBarHTML uses it in its cache key; BMID is the department id handed to the menu,
	 * side-bar and main-body builders.
	 */
	public int UNIT=0;
	public int BMID=0;
	public String BMMC="";


	/**
	 * The type argument selects which public fields get filled; fields a branch does not touch
	 * keep their declared defaults, and any exception is printed and swallowed, so a page sees
	 * defaults rather than an error.
	 */
	public NewsHome(HttpServletRequest req, String type) {
		this.request = req;
		this.user=User.getUserFromRequest(req); 
		
		// The timer is stamped in the finally block, so the stamp also runs after the early
		// returns of the "myhome" and "forum" branches.
		TimeMark tm=new TimeMark(true);
		Server.rebuildHomeURL(request);
		
		// A negative id marks a guest, matching the guest checks elsewhere in this class. A
		// guest's unit comes from the "unit" request value with Server.getDefaultUnit() as
		// fallback, and it is written onto the user only when positive. Unit 3 gives setUnit(3); 0
		// leaves the user's unit unchanged.
		if (user.getId()<0)
		{
			UNIT=FF.GetIntFromRequest(req, "unit", Server.getDefaultUnit());
			if (UNIT>0)
			{
				this.user .setUnit(UNIT);
			}
		} 
		else
		{
			UNIT=this.user .getUnit();
		}
				
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			// One connection serves every branch and is handed to each builder; the finally block
			// releases it on every path, including returns.
			con = dbf.getConnection();

			// Must run before the branches because the "view" branch reads SubjectID set here.
			this.ParseParam(req);			
			
			
			// "myhome" needs only the pending counts, so it returns before any menu is built; only
			// role 1 also gets the frozen-user count.
			if (type.equals("myhome"))
			{
				this.WaitForAssessingNewsCount =WaitForAssessNewsCount(con, this.user );
				if (this.user.getRole() == 1)
				{
						this.WaitForAssessingUserCount =WaitForAssessUserCount(con, this.user);
				}
				return;
			}
			
			// Both menus are built for every type that reaches this point, so "view", "hot",
			// "forum" and "forumhome" pages get them too.
			menuBarHTML=NewsUtil.BuildMenuBarHTML(this.request , con,this.BMID,UNIT );			
			treeMenuBarHTML=NewsUtil.BuildTreeMenuBarHTML(this.request , con,this.BMID,UNIT );
			
			
			if (type.equals("home")) {		
				
				// Both parts go through the cache wrappers, so a cached copy is served when one is
				// still within its refresh period.
				this.SideBarHTML = BuildSideBarHTML(con, this.user.getUnit(),this.BMID);
				this.MainBodyHTML = BuildMainBodyHTML(con, this.user.getUnit(),this.BMID);
				
				// Moving and popup news are built only when the request carries home=1; otherwise
				// their four fields stay empty strings.
				int iHome=FF.GetIntFromRequest(request, "home", 0);
				if (iHome==1)
				{
					MoveShow ms=new MoveShow(request,"");
					this.moveHTML=ms.moveHTML ; 
					this.moveScript =ms.moveScript ; 
					PopupNews pn=new PopupNews(request,"");
					this.popupWindowHTML =pn.popupWindowHTML ; 
					this.popupWindowScript =pn.popupWindowScript ; 
				}
			}

			if (type.equals("view"))
			{
				HashMap subjectConfig=SubjectInfoCache.getSubjectConfig(con,this.SubjectID);
				// The hot-list style name comes from the subject's config entry
				// "showhotwithstylename", with "hot" when that entry is absent.
				String hotStyle=FF.getStringFromMap(subjectConfig,"showhotwithstylename","hot");
				
				HashMap  m1=new HashMap();
				HashMap  m2=new HashMap();
				this.hotNewsHTML= NewsUtil.BuildSubjectNewsListHTML(request,this.SubjectID+"","",hotStyle,m1,m2); 
				this.subjectTreeHTML=SubjectInfoCache.getSubjectSubTree(request,this.SubjectID+"" );
				this.subjectRouteHTML=SubjectInfoCache.getSubjectPath(request,this.SubjectID+"" );
				subjectConfig=SubjectInfoCache.getSubjectConfig(con,this.SubjectID);
			}

			if (type.equals("hot")) {
				
				this.hotNewsHTML =NewsUtil.BuildHotNewsHTMLWhere(request,con,
						this.user,"","热点新闻",System_BaseInfo.getInstance(req).BOX_HotNews,false,0);   
				
				// Passing box 0 and height 0 lets the today list use its own default box handling.
				this.hotNewsTodayHTML=BuildHotNewsTodayHTML(request,con,this.user,0,0);
				this.topOneNewsListHTML = BuildTopOneNewsListHTML(con,this.user);
				this.allHotNewsHTML=BuildAllHotNewsHTML(con,this.user);
				
			}

			if (type.equals("forumhome"))
			{
				this.forumList=BuildForumList(con,this.user);
			}

			if (type.equals("forum"))
			{
				// Page defaults to 1 and keys to the empty string, so the later keys.equals and
				// the paging arithmetic do not meet null or page 0 from a missing parameter.
				this.forumID=FF.GetIntFromRequest(request, "id",0);
				this.pageIndex=FF.GetIntFromRequest(request, "page",1);
				this.keys=FF.GetStringFromRequest(request, "keys", "").trim();
				
				
				// Looks up the forum by id inside the user's unit, with no>0; when nothing
				// matches, forumID is reset to 0 and the branch returns, which the page can test
				// for.
				String sql="select   b.name , b.summary , a.subject_id , a.pid  from oa_forum  a ,  news_subject b " +
								"  where    a.subject_id=b.id and a.unit="+this.user.getUnit()+"  and   a.id="+this.forumID+"  and a.no>0   ";
				DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
				ds.retrieve();
				if (ds.getRowCount()==0)
				{
					this.forumID=0;
					return;
				}
				this.forumName=ds.getString(0, "name");
				
				int subject=ds.getInt(0, "subject_id");
				int pid=ds.getInt(0, "pid");				
				// The same DataStore_2 is reused for the parent row, whose name becomes the forum
				// class name; pid is saved first because the new select replaces the row just
				// read.
				ds.setSelect("select * from oa_forum where id="+pid);
				ds.retrieve();
				this.forumClassID=pid;
				this.forumClassName=ds.getString(0,"name");
				
				
				// Fifty topics per page: ignoreTopRow skips (pageIndex-1)*50 rows and only 50 are
				// fetched, so page 3 skips 100 rows and returns rows 101 to 150 of the ordered
				// list.
				int pc=50;
				sql="select   '' as img ,  ''  as  critiquepage , '' as publishdate , a.publish_date, a.id , a.title ,  a.readcount , a.critiquecount , b.showname  , a.totop  ,a.research  , a.ispicturenews " +
				" from news_news a  , news_user b " +
				"  where a.subject_id= "+subject+"  and a.user_id=b.id " +
						" order by totop desc , totopdate desc , lastcritiquedate  desc   , lastmodifydate  desc  , readcount desc";
				ds.setSelect(sql);
				ds.ignoreTopRow((this.pageIndex-1)*pc);
				ds.setOnceRetrieveCount(pc);
				String where=buildForumSearchKeyWhere(this.keys);
				// The keyword filter is applied at retrieve time, so the ignored-row offset and
				// the row limit count only matching rows.
				ds.retrieve(where);
				
				// The icon checks run in order and each later match overwrites the earlier one, so
				// pinned beats survey, survey beats under-10-reads, and that beats the default; a
				// pinned topic with 5 reads shows topitem.gif.
				for(int i=0;i<ds.getRowCount();i++)
				{
					ds.setValue(i, "img", "image/mail.gif");
					if (ds.getInt(i, "readcount")<10)
					{		
						ds.setValue(i, "img", "image/mailnew2.gif");
					}
					if (ds.getInt(i, "research")==1)
					{	
						ds.setValue(i, "img", "image/mailchart.gif");	
					}
					if (ds.getInt(i, "totop")==1)
					{
						ds.setValue(i, "img", "image/topitem.gif");
					}		
					ds.setValue(i, "publishdate",FF.Get_yyyyMMdd_Date(ds.getDate(i, "publish_date")));
					
					// Page links appear only beyond 10 critiques. ccc is the reply page count,
					// (cc-1)/CountPerPage+1. Pages 2 to min(ccc,5) are linked, and ccc itself is
					// added directly when it is 6 or after "..." when larger. With ccc=9 the links
					// read 2 3 4 5 ...9; with ccc=6 they read 2 3 4 5 6.
					int cc=ds.getInt(i, "critiquecount");										
					ds.setValue(i, "critiquepage","");
					if (cc>10)
					{
						int ccc=(cc-1)/ForumInfo.CountPerPage+1;
						StringBuffer sb=new StringBuffer(1024);
						sb.append("&nbsp;(<img src='image/morepage.gif'  border=0 align='absmiddle'>");
						for(int kk=2;kk<=Math.min(ccc, 5);kk++)
						{
							sb.append("&nbsp;<a target='_blank' href='forumview.jsp?forumid="+this.forumID+"&newsid="+ds.getInt(i, "id")+"&page="+kk+"'>"+kk+"</a>");						
						}
						if (ccc==6)
						{
							sb.append("&nbsp;<a  target='_blank'  href='forumview.jsp?forumid="+this.forumID+"&newsid="+ds.getInt(i, "id")+"&page="+ccc+"'>"+ccc+"</a>");
						}
						if (ccc>6)
						{
							sb.append("...<a  target='_blank'  href='forumview.jsp?forumid="+this.forumID+"&newsid="+ds.getInt(i, "id")+"&page="+ccc+"'>"+ccc+"</a>");
						}
						sb.append(")");
						ds.setValue(i, "critiquepage",sb.toString());
					}					
				}
				
				// Count and PageCount use the total matching row count rather than the 50 fetched
				// rows. With 120 rows PageCount is (119)/50+1 = 3; with 0 rows, -1/50 truncates to
				// 0, so PageCount is 1.
				this.msgInfo=ds.getData();
				this.Count=ds.getDBRowCount();
								
				int PageCount=(ds.getDBRowCount()-1)/pc+1;
				String url="forum.jsp?id="+this.forumID;
				// The search keys are URL-encoded as UTF-8 so every navigation link keeps the same
				// filter.
				if (this.keys.equals("")==false)
				{
					url=url+"&keys="+URLEncoder.encode(this.keys,"UTF-8");
				}
				this.pageNavigateHTML=FF.BuildPageNavigateHTML(this.pageIndex, pc, 10, PageCount, url);				
			}
			
			
			if (type.equals("forumview"))
			{
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbf.ReleaseConnection(con);
			tm.stamp ("NewsHome   over");
		}
		
	}
	
	
	/**
	 * Builds the extra filter for the forum topic query. Blank keys give the empty string. Single
	 * quotes are doubled before the keys enter SQL. Keys that DateTool parses as a yyyyMMdd date
	 * give a half-open one-day range from that day to the next. Any other text becomes a LIKE
	 * match on title or content.
	 */
	public static  String  buildForumSearchKeyWhere(String keys)
	{
		StringBuffer sb=new StringBuffer(1024);
		// Calling this with null throws here; the constructor passes a trimmed value with an
		// empty-string default.
		if (keys.equals(""))
		{
			return "";
		}
		String safeKeys=keys.replace("'", "''");
		
		DateTool dt=new DateTool();
		java.util.Date d=dt.yyyyMMdd2Date(keys);
		
		if (d!=null)
		{
				String d2=FF.Get_yyyyMMdd_Date(dt.nextDate(d, 1));		
				return  "a.publish_date >= '"+safeKeys+"'  and a.publish_date < '"+d2+"'  " ;	
		}
		
		sb.append(  " a.title like '%"+safeKeys+"%'   " +
						" or  a.content  like '%"+safeKeys+"%'   "
						);
		return sb.toString();
	}
	
	/**
	 * The "id" request value narrows the list to one top-level forum; 0 lists all top-level forums
	 * (pid=0, no>0) of the user's unit in "no" order. Each map carries id, name and the child list
	 * from BuildForumItemList, which costs one extra query set per forum.
	 */
	public ArrayList BuildForumList(Connection con,User user)
	{
		int limit=FF.GetIntFromRequest(request, "id",0);
		
			ArrayList ret=new   ArrayList();
		String sql="select * from oa_forum   where  unit="+user.getUnit()+"  and   pid=0  and no>0   order by no";						
		DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
		if (limit==0)
		{
			ds.retrieve();
		}
		else
		{
			ds.retrieve("id="+limit);
		}
		
		for(int i=0;i<ds.getRowCount();i++)
		{
			HashMap map=new HashMap();
			map.put("id", new Integer(ds.getInt(i, "id")));
			map.put("name", ds.getString(i, "name"));
			
			map.put("items", this.BuildForumItemList(con, user, ds.getInt(i, "id")));
			
			ret.add(map);
		}
		return ret;
	}
	
	
	/**
	 * Returns one map per child forum of pid with id, name, summary and the subject's
	 * administrator names. When the subject has at least one news row, the map also gets the
	 * latest title, date, author and id, plus today's, total and reply counts. Without news those
	 * keys are absent from the map.
	 */
	public ArrayList BuildForumItemList(Connection con,User user,int pid)
	{
			ArrayList ret=new   ArrayList();
		String sql="select   b.name , b.summary ,a.id  , a.subject_id  from oa_forum  a ,  news_subject b " +
							"  where    a.subject_id=b.id and a.unit="+user.getUnit()+"  and   a.pid="+pid+"  and a.no>0   order by a.no";
		DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
		ds.retrieve();
		
		// ds2 holds at most one row per retrieve, which is enough for the latest-news lookup since
		// it is ordered pinned first, then newest.
		DataStore_2 ds2=DataStoreFactory.newDataStore(con,"select   *  from news_news   order by totop desc , totopdate desc ,  lastmodifydate  desc" );
		ds2.setOnceRetrieveCount(1);
		
		for(int i=0;i<ds.getRowCount();i++)
		{
			HashMap map=new HashMap();
			int id=ds.getInt(i,"id");
			int subject=ds.getInt(i, "subject_id");
			
			map.put("id", new Integer(id));
			map.put("name", ds.getString(i, "name"));
			map.put("summary", ds.getString(i, "summary"));
			
			map.put("master", System_SubjectInfo.BuildAdminShowNameListOfSubject(con, subject));
			
			// The select is reset on every pass because the count queries further down replace it
			// on the same DataStore_2.
			ds2.setSelect("select   *  from news_news   order by totop desc , totopdate desc ,  lastmodifydate  desc" );
			ds2.retrieve(" subject_id="+subject );
			
			if (ds2.getRowCount()==1)
			{
				String t=ds2.getString(0, "title");
				String t2=t;
				// Titles longer than 13 characters show the first 13 plus "..." while the full
				// text goes into the title attribute; both are escaped, so a 20-character title
				// shows 13 characters and reveals the rest on hover.
				if (t2.length()>13)
				{
					t2=t2.substring(0, 13)+"...";
				}
				t="<span title='"+escapeHTML(t)+"'>"+escapeHTML(t2)+"</span>";
				map.put("news_title", t);
				map.put("news_rq", FF.Get_yyyyMMdd_HHmm_FormatedDate(ds2.getValue(0, "publish_date")));
				t=User.UserID2FullName(ds2.getInt(0, "user_id"));
				t2=t;
				if (t2.length()>13)
				{
					t2=t2.substring(0, 13)+"...";
				}
				t="<span title='"+escapeHTML(t)+"'>"+escapeHTML(t2)+"</span>";
				map.put("news_author",t);
				
				map.put("news_id", new Integer(ds2.getInt(0, "id")));
				
				// "Today" compares lastmodifydate against today's date string, so any change since
				// midnight counts.
				ds2.setSelect("select count(*) from  news_news where subject_id="+subject+" and lastmodifydate>='"+FF.Get_yyyyMMdd_Date(new Date())+"'");
				ds2.retrieve();
				map.put("today", new Integer(ds2.getInt(0, 0)));
				
				ds2.setSelect("select count(*) from  news_news where subject_id="+subject);
				ds2.retrieve();
				map.put("total", new Integer(ds2.getInt(0, 0)));
				
				ds2.setSelect("select count( *) from  news_critique  a , news_news b  where   a.news_id=b.id and b.subject_id="+subject);
				ds2.retrieve();
				map.put("posttotal", new Integer(ds2.getInt(0, 0)));
			}
			
			ret.add(map);
		}
		
		return ret;
	}

	
	
	
	/**
	 * Escapes the five HTML-special characters and returns "" for null; the text a<b & 'c' becomes
	 * a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHTML(String s) {
		if (s==null) return "";
		StringBuffer sb=new StringBuffer(s.length()+16);
		for(int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * -1 is the "absent" sentinel: subjectid falls back to id, then 0, and newsid likewise falls
	 * back to id. A request carrying only id=7 therefore sets both SubjectID and NewsID to 7.
	 * TopicID always mirrors SubjectID.
	 */
	private void ParseParam(HttpServletRequest req) {
		this.UserRole=this.user.getRole();
		this.SubjectID = FF.GetIntFromRequest(req, "subjectid",-1);
		if (this.SubjectID == -1) {
			this.SubjectID = FF.GetIntFromRequest(req, "id", 0);
		}		
		this.PageNo = FF.GetIntFromRequest(req, "page", 0);
		this.NewsID = FF.GetIntFromRequest(req, "newsid", -1);
		if (this.NewsID == -1) {
			this.NewsID = FF.GetIntFromRequest(req, "id", 0);
		}		
		this.TopicID = this.SubjectID;
	}

	/**
	 * The condition refers to news_topic.id, so it only works inside a query on news_topic. A
	 * topic qualifies when it is public or linked to a user group containing the user through
	 * oa_myfriend.
	 */
	public static String GetTopicRightWhere(User user) {
		String rightWhere = "  unit="+user.getUnit()
				+ " and  (    ispublic=1 or  exists ( select id from news_topic_usergroup where  topic_id=news_topic.id and "
				+ "   exists (   select  id from  oa_myfriend where "
				+ "   oa_myfriend.group_id =news_topic_usergroup.group_id  and "
				+ "    oa_myfriend.user_id="
				+ String.valueOf(user.getId())+" )) )";
		return rightWhere;
	}

	/**
	 * Nulls count as empty, and a blank side returns the other side unchanged; otherwise both are
	 * parenthesised, so appendWhere("unit=1","x=2","and") gives "(unit=1)  and  (x=2)".
	 */
	public static String appendWhere(String w, String s, String andor) {
		if (w==null) w="";
		if (s==null) s="";
		
		if (w.trim().equals("")) {
			return s;
		}
		if (s.trim().equals("")) {
			return w;
		}
		return "(" + w + ")  "+andor+"  (" + s + ")";
	}


	/**
	 * Subjects of the user's unit in showorder; the where argument is handed to retrieve as an
	 * extra condition, and an empty string is passed where no extra condition is wanted.
	 */
	public static DataStore_2 GetSubjectDataStore(Connection con,
			User user, String where) {
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select * from news_subject     where unit="+user.getUnit()+"  order by showorder asc");
		ds.retrieve(where);
		return ds;
	}

	/**
	 * Adds one pending row at position 99999 with the four key columns filled; nothing reaches the
	 * table until the caller runs update.
	 */
	private static void newMenuBarItem(DataStore_2 ds, int subjectid, int unit, int bmid,
			int displayorder) {
		int row = ds.insertRow(99999);

		ds.setValue(row, "subjectid", subjectid);
		ds.setValue(row, "unit", unit);
		ds.setValue(row, "bmid", bmid);
		ds.setValue(row, "displayorder", displayorder);
	}

	/**
	 * Synchronized so two callers in this process cannot both see an empty menu configuration and
	 * both insert defaults. The default order puts ids -1 and -5 at position 0, each onmenu
	 * subject at 1..RC, then -2, -3 and -4 at RC+1..RC+3. With RC=4, -2 lands at 5 and -4 at 7.
	 */
	public static synchronized void initDefaultMenuBar(Connection con,int unit,int bmid) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select  a.*  , b.name  from oa_menubar  a  left join news_subject b  on ( a.subjectid=b.id)  where a.unit="+unit+" and a.bmid="+bmid+"     order by  displayorder asc");
		ds.retrieve();
		if (ds.getRowCount() == 0) // 尚无菜单栏配置时生成默认菜单栏
		{
			DataStore_2 tds = DataStoreFactory.newDataStore(con,
					"select id from news_subject  where    onmenu=1 ");
			DataStore_2 ds2 = DataStoreFactory.newDataStore(con,
					"select * from oa_menubar");
			ds2.setUpdateProperty("oa_menubar", "id", "*|~id", "id");
			newMenuBarItem(ds2, -1, unit,bmid,0);
			newMenuBarItem(ds2, -5, unit,bmid,0);
			int RC = tds.getRowCount();
			for (int i = 0; i < RC; i++) {
				newMenuBarItem(ds2, tds.getInt(i, "id"), unit,bmid,i + 1);
			}
			newMenuBarItem(ds2, -2, unit,bmid,RC + 1);
			newMenuBarItem(ds2, -3, unit,bmid,RC + 2);
			newMenuBarItem(ds2, -4, unit,bmid,RC + 3);
			// A single update call writes all rows inserted above.
			ds2.update(true);
		}
	}

	/**
	 * Guests get a login prompt instead when the global config sets todayandhotnewsviewlimit to 1.
	 * Otherwise up to 20 approved announcements of the unit are listed, pinned first. Each one
	 * either persists to today or later, or was modified today.
	 */
	public static StringBuffer BuildAnnounce(Connection con, User user, int rc) {
		if (user .getId()<0 
				&& 
				(FF.getIntFromMap(System_BaseInfo.getInstance(user.getUnit() ). GlobalConfig , "todayandhotnewsviewlimit", 0)==1))
		{
			return new StringBuffer("请在登录后查看新闻公告");
		}
		
		StringBuffer sb=new StringBuffer(1024);
		// rc=0 gives a one-line leftward marquee 20px high; rc>0 scrolls upward with height
		// 2+rc*18, so rc=3 gives 56px.
		sb.append("<marquee scrollAmount=3 width='100%'  height="+String.valueOf(2+(rc==0?1:rc)*18)+"  direction="+(rc==0?"left":"up")+" onmouseover=stop() onmouseout=start()>");
		
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		String t=sdf.format(d);

		 // The date string uses the yyyy.MM.dd pattern, and same-day changes are caught by the
		 // range from that date to 23:59:59.
		 String where = " (  ( announce=1) and  (  (  persistdate>='"+t+"' )  or (lastmodifydate>='"+t+"'  and lastmodifydate<='"+t+" 23:59:59')) ) ";

		String rightWhere = " unit="+user.getUnit();
		
		where=appendWhere(rightWhere, where, "and");

		DataStore_2 ds;
			ds = DataStoreFactory.newDataStore(con,
					"select   * from   news_news  where   unit="+user.getUnit()+" and   assessor_id >0  and "+where +"  order by totop desc , totopdate desc , readcount desc");
			ds.setOnceRetrieveCount(20);
			ds.retrieve();

		StringBuffer sb2=new StringBuffer(1024);
		for (int i = 0; i < ds.getRowCount(); i++) {
			if (rc==0)
			{
				sb.append("<IMG alt=* src='image/bullet.gif'   align='center'>");
			}
			
			String tt=ds.getString(i,"title");
			String tc="";
			// In the vertical form, the content replaces the title when it is longer, and each
			// item ends with a line break; the horizontal form uses titles with bullet images.
			if (rc>0)
			{
				tc=ds.getString(i, "content");
				if (tc.length()>tt.length())
				{
					tt=tc;
				}
			}
			
			sb.append("<A class=highlight href=\"viewnews.jsp?subjectid="
					+ ds.getString(i, "subject_id")
					+ "&newsid="
					+ ds.getInt(i, "id")
					+ "\"  target=_blank>"
					+tt
					+"</A>&nbsp;");


			if (rc>0)
			{
				sb.append ("<br>");
			}		
		}
		ds.reset();
		sb.append("</marquee>");
		return sb;
	}
	
	public static String BuildAnnounce(HttpServletRequest req, Connection con, User user,int boxid,int rc) 
	{
		StringBuffer sb=BuildAnnounce(con, user, rc);
		if (boxid<=0)
		{
			return sb .toString();
		}
		
		String box=NewsUtil.GetBox(req, con, boxid,false,user.getUnit()  );
		StringBuffer sb2=new StringBuffer(box);
		int p=sb2 .indexOf("@title");
		if (p>=0)
		{
			sb2.replace(p, p+6, "&nbsp;新闻公告");
		}
		
		p=sb2 .indexOf("@more");
		if (p>=0)
		{
			sb2.replace(p, p+5,"");
		}
		
		p=sb2 .indexOf("@body");
		if (p>=0)
		{
			sb2.replace(p, p+5, sb.toString());
		}
		
		return sb2.toString ();
	}

	/**
	 * Applies the same guest restriction as the announcements. A news item qualifies when it
	 * persists to at least three days ago or was modified in the last 60 days. Extra conditions
	 * read from WEB-INF/todayupdate.where are and-ed on.
	 */
	public static String BuildHotNewsTodayHTML(HttpServletRequest request,Connection con, User user,int boxid,int height) {
		if (user .getId()<0 
				&& 
				(FF.getIntFromMap(System_BaseInfo.getInstance(user.getUnit() ). GlobalConfig , "todayandhotnewsviewlimit", 0)==1))
		{
			return "请在登录后查看今日更新";
		}
		
		Date d = FF.NextDay(new Date(), -3);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		String t = sdf.format(d);

		String where = " unit="+user.getUnit()+"  and   (  (  persistdate>='"+t+"' )  or (lastmodifydate>='"+FF.Get_yyyyMMdd_Date(FF.NextDay(new Date(), -60))+"' )) ";

		String tw=FF.ReadFile(System_BaseInfo.AppRoot+"/WEB-INF/todayupdate.where");
		where=FF.appendWhere(where, tw, "and");
			
		String body=NewsUtil.BuildHotNewsHTMLWhere(request,con,user,where,"<span title='最近的新闻的或持续显示到今天的新闻'>最近更新</span>",
				System_BaseInfo.getInstance(request).BOX_TodayNews,true,boxid,height);
		return body;
	}

	public static DataStore_2 GetOnFirstSubjectDataStore(Connection con, User user) {
		DataStore_2 ds = GetSubjectDataStore(con, user," onfirst=1 ");
		return ds;
	}

	public static String BuildTopPictureNewsHTML(Connection con, User user) {
		return BuildTopPicturetNewsOfSubjectHTML(con, user);
	}

	/**
	 * Takes the single latest approved picture news of the unit, pinned first, and returns "" when
	 * there is none.
	 */
	private static String BuildTopPicturetNewsOfSubjectHTML(Connection con,
			User user) {
		String sql = "select   *  from news_news where   unit= "+ user.getUnit()+" and  assessor_id >0  and  ispicturenews>0   " + " order by totop desc ,  totopdate desc , lastmodifydate  desc";
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		ds.setOnceRetrieveCount(1);
		ds.retrieve();
		if (ds.getRowCount() == 0) {
			return "";
		}
		String t = ds.getString(0,"textcontent");
		// The text is repeated three times and then cut to 200 characters plus ">>>": 80
		// characters become 240 and are cut, while 50 become 150 and stay whole.
		t=t+t+t;
		if (t.length() > 200) {
			t=t.substring(0,200)+">>>";
		}
		t=t+"</br></br>[点击图片查看详细内容]";
		String img=ds.getString(0, "smallimg"); 
		StringBuffer html = new StringBuffer(1024);
		html.append(""
				+"<table border=0>"
				+ "<TR> <TD align='center'><A  class=highlight href='viewnews.jsp?subjectid="+ds.getString(0, "subject_id")+"&newsid="+ds.getString(0, "id")+"'   target=_blank>"
					+ "<span><img  style='border: 1px solid #e0e0e0'  width='300'  height='200'  src='"+img+"'>" 	
					+ "</td>"
					+ "<td><b>"+ds.getString(0, "title")+"</b><br>"
					+ t
					+"  </TD></TR></table>"
					);
		return html.toString();
	}

	/**
	 * Lays out two subjects per row. k counts only subjects that returned HTML, a row opens before
	 * each even k and closes after each even k or at the last subject. When the last subject
	 * leaves k odd, its cell spans both columns. Three non-empty subjects give one row of two 50%
	 * cells and one full-width row.
	 */
	public String BuildTopOneNewsListHTML(Connection con, User user) {
		DataStore_2 ds = GetOnFirstSubjectDataStore(con, user);
		StringBuffer html = new StringBuffer(1024);
		html.append("<table width='100%' border=0>");
		int n = ds.getRowCount();
		int k = 0;
		for (int i = 0; i < n; i++) {
			String s = BuildTopOneNewsOfSubjectHTML(con, ds.getInt(i, "id"),
					ds.getString(i, "name"));
			if (s.equals("") == false) {
				if (k % 2 == 0) {
					html.append("<TR>");
				}
				k += 1;
				if (i == n - 1) {
					if ((k % 2) == 1) {
						html.append("<TD class=alignTop colspan='2'  style='WIDTH: 100%'>");
					} else {
						html.append("<TD class=alignTop style='WIDTH: 50%'>");
					}
				} else {
					html.append("<TD class=alignTop style='WIDTH: 50%'>");
				}
				html.append(s + "</TD>");
				if (i == n - 1) {
					html.append("</TR>");
				} else if ((k % 2) == 0) {
					html.append("</TR>");
				}
			}
			
		}
		html.append("</table>");
		return html.toString();
	}

	/**
	 * Latest approved news of one subject, shown as a subject tag followed by the title cut to 15
	 * characters plus "..." with the full title as tooltip; "" when the subject has none, which
	 * the caller skips.
	 */
	private static String BuildTopOneNewsOfSubjectHTML(Connection con,
			int subjectid, String subjectName) {
		
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select   *  from news_news where  assessor_id >0 and subject_id="
								+ String.valueOf(subjectid)
								+ " order by totop desc , totopdate desc ,  lastmodifydate  desc");
		ds.setOnceRetrieveCount(1);
		ds.retrieve();
		if (ds.getRowCount() == 0) {
			return "";
		}
		StringBuffer html = new StringBuffer(1024);
		String s=ds.getString(0,"title");
		String t=s;
		if (s.length()>15)
		{
			s=s.substring(0,15)+"...";
		}
		
		html.append(
				" <font color=#FF0000><span style='background-color: #d1f2c5'>[<A href='subject.jsp?subjectid="+String.valueOf(subjectid)+"'>"+subjectName+"</A>]</span></font>"
					
					+ "<A  class=highlight href='viewnews.jsp?subjectid="
								+ ds.getString(0, "subject_id")
								+ "&newsid="+ ds.getString(0, "id")+ "'   target=_blank  title='"+t+"'>"
								+s
								+ "</A>"
								);
				
		return html.toString();
	}

	public static DataStore_2 GetOnHomeSubjectDataStore(Connection con,
			User user) {
		DataStore_2 ds = GetSubjectDataStore(con, user, " onhome=1  ");
		return ds;
	}

	/**
	 * One header row and one hot-news list per subject of the unit; the empty extra condition
	 * selects all subjects, and each list is restricted by subject_id.
	 */
	public String BuildAllHotNewsHTML(Connection con, User user) {
		
		DataStore_2 ds = GetSubjectDataStore(con,user,"");
		StringBuffer html=new StringBuffer(1024);
		html.append("<table width='100%'  border=0>");
		for(int i=0;i<ds.getRowCount();i++)
		{
			html.append("<TR><TD class=\"summary-title\"><img src='image/subjectbkl.gif'   align='absmiddle'>&nbsp;"+ds.getString(i, "name")+" </TD></TR>");		
			html.append("\t<TR><TD class=\"tdbg\"><UL class=\"nl\">"					
						+NewsUtil.BuildHotNewsHTMLWhere(request,con,user,
								" subject_id="+ds.getString(i, "id")
						,"热点新闻",
						System_BaseInfo.getInstance(request).BOX_HotNews,false,0)
						+"</UL>\t</TD></TR>" );
			}
		html.append("</table>");
		
		
		return html.toString();
	}

	/**
	 * Lists the topics the user may see. While the static TopicID is still 0, it takes the first
	 * row's id, which gives later page code a default topic until ParseParam overwrites it.
	 */
	public static String BuildTopicNameHTML(Connection con, User user) {
		String where="  where  "+GetTopicRightWhere(user);
		String sql="select * from news_topic  "+where;
		DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
		ds.retrieve();
		StringBuffer html=new StringBuffer(1024);
		for(int i=0;i<ds.getRowCount();i++)
		{
			if (TopicID==0)
			{
				TopicID=ds.getInt(0, "id");
			}
			html.append("<LI><A class=highlight href=\"topiclist.jsp?id="+String.valueOf(ds.getInt(i, "id"))+"\" >"+ds.getString(i, "name")+"</A> </LI>\n");
		}
		return html.toString();
	}

	/**
	 * Returns "" unless exactly one row comes back.
	 */
	public static String GetTopicName(Connection con, int id) {
		DataStore_2 ds=DataStoreFactory.newDataStore(con,"Select name from news_topic where id="+String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount()==1)
		{
			return ds.getString(0, 0);
		}
		return "";
	}

	/**
	 * Counts distinct news ids assigned to the user in news_actor whose news row still exists.
	 */
	public static int WaitForAssessNewsCount(Connection con, User user) {
		String where="";
		int UserID = user.getId();
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select   count( distinct  newsid)  from news_actor   where  userid=  "
								+ UserID + " and exists (select id from news_news where news_news.id=news_actor.newsid)");
		ds.retrieve();
		return ds.getInt(0,0);
	}

	/**
	 * Role 0 always gets 0. User id 0 counts frozen users across all units, and any other user
	 * counts only those in their own unit.
	 */
	public static int WaitForAssessUserCount(Connection con, User user) {
		if (user.getRole()==0)
		{
			return 0;
		}				
		
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select count(*) from   news_user  where freezed=1");
		if (user.getId() == 0) {
			ds.retrieve();
		} else
		{
			ds.retrieve("unit=" + user.getUnit());
		}
		return ds.getInt(0, 0);
	}
	
	/**
	 * Removes the logged-in and guest side-bar entries for unit numbers 1 to 9, matching the keys
	 * BuildSideBarHTML writes.
	 */
	public static void clearSideBarHTMLCache()
	{
		for(int i=1;i<10;i++)
		{
			String key="oldSideBarHTML_"+i;
			NewsUtil.newsCache.removeEntry(key);
			NewsUtil.newsCache.removeEntry(key+"_unlogin");
		}
	}      
	
	/**
	 * Guests get a separate key suffix, so logged-in and guest side bars are cached apart. On a
	 * miss or expired entry the HTML is rebuilt and stored. If the rebuild fails, the stale
	 * content carried by the exception is returned and cancelUpdate releases the OSCache update
	 * claim so other requests for the key do not wait on it. Any other failure returns its message
	 * as the HTML.
	 */
	public String BuildSideBarHTML(Connection con, int unit, int bmid) {
		String ret="";
		try
		{
			String key="oldSideBarHTML_"+UNIT;
			if (user .getId()<0 )
			{
				key=key+"_unlogin";
			}			
			try
			{
				ret=(String)NewsUtil.newsCache.getFromCache(key,sideBarCacheRefreshPeriod);
			}
			catch(NeedsRefreshException nre)
			{
				try
				{				
					ret=$BuildSideBarHTML(con,unit,bmid);					  
			  	    NewsUtil.newsCache.putInCache(key,ret);
				}
				catch(Exception ex)
				{
					ret=(String)nre.getCacheContent();
					NewsUtil.newsCache.cancelUpdate(key);
				}
			}
		}
		catch(Exception e)
		{
			ret=e.getMessage ();
		}
		
		return ret;
	}
	
	/**
	 * Returns "" when the side bar is switched off for the department. Otherwise each
	 * oa_head_sidebar row of the department and unit is rendered in displayorder according to its
	 * itemtype.
	 */
	private  String $BuildSideBarHTML(Connection con, int unit, int bmid) {
		if (System_BaseInfo.getInstance(request).getShowSideBar(bmid)) {
			StringBuffer sb = new StringBuffer(1024);
			String sql="select *   from oa_head_sidebar   " +
					"where bmid="+bmid+"  and  unit="+this.user.getUnit()+"  order by displayorder";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			
			ds.find("system_itemname==\"login\"", 0, ds.getRowCount());
			for (int i = 0; i < ds.getRowCount(); i++) {
				String itemType=ds.getString(i, "itemtype");
				
				// "login" and "todaynews" have no continue, but the later itemtype checks cannot
				// match a "system" row, so the loop moves on all the same.
				if (itemType.equals("system"))
				{
					String name=ds.getString(i, "system_itemname");
					if (name.equals("login"))
					{
						sb.append(BuildLoginHTML(request,con,ds.getInt(i, "box"),this.user.getUnit()));
					}
					if (name.equals("todaynews"))
					{
						sb.append(BuildHotNewsTodayHTML(request,con,this.user,ds.getInt(i, "box"),ds.getInt(i, "height")));
					}
					if (name.equals("hotnews"))
					{
						sb.append(NewsUtil.BuildHotNewsHTMLWhere(request,con,
								this.user,"","热点新闻",System_BaseInfo.getInstance(request).BOX_HotNews,false,ds.getInt(i, "box")));
						continue;
					}
					if (name.equals("announce"))
					{
						sb.append(BuildAnnounce(request,con,this.user,ds.getInt(i, "box"),ds.getInt(i, "announce_rc")));
						continue;
					}
				}
				if (itemType.equals("subject"))
				{
					// Side-bar subject lists are built for a single column, unlike main-body
					// cells, which pass their row's column count.
					sb.append(NewsUtil.BuildSubjectNewsListHTML(request,con,ds.getInt(i, "subject_id"),true,1,ds.getInt(i, "box"),unit,this.user.getId(),ds.getString(i, "subject_style"),null));
					continue;
				}				
				if (itemType.equals("research"))
				{
					sb.append(BuildResearchNewsHTML(request,con,ds.getInt(i, "news_id"),ds.getInt(i, "box"),this.user.getUnit()));
					continue;
				}
				if (itemType.equals("iframe"))
				{
					sb.append(BuildIFrameHTML(request,con,ds.getString(i, "iframe_title"),ds.getString(i, "iframe_url"),
							ds.getInt(i, "iframe_height"),
							ds.getInt(i, "iframe_refreshsecond"),
							ds.getInt(i, "box"),this.user.getUnit()));
					continue;
				}
				if (itemType.equals("link"))
				{
					// Link targets pass through SafeHTMLSource, and image paths are prefixed with
					// AppSubPath.
					sb.append("<a  href='"+ FF.SafeHTMLSource(request,ds.getString(i, "link_url"),true)+"' target='_blank'><img  id=linkimgs border=0 src='"
							+System_BaseInfo.getInstance(request).AppSubPath+ds.getString(i, "link_img")+"'  title='"+ds.getString(i, "link_title")+"'></a>");
					continue;
				}
				if (itemType.equals("picture"))
				{
					sb.append("<a  href='"+ FF.SafeHTMLSource(request,ds.getString(i, "link_url"),true)+"' target='_blank'>");
					
					String img=ds.getString(i, "picture");
					// The extension test is case-insensitive, so ".SWF" also gets the flash embed
					// with the row's swf_height.
					if (img.toLowerCase().endsWith(".swf"))
					{
						sb.append(FF.BuildFlashURL(System_BaseInfo.getInstance(request).AppSubPath+img,"100%",ds.getString(i, "swf_height")));
					}
					else
					{					
						sb.append("<img id=linkimgs border=0 src='"+System_BaseInfo.getInstance(request).AppSubPath+img+"'>");
					}
					
					sb.append("</a>");
					continue;
				}				
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Converts the row's scale1..scaleN weights into percentage widths. A zero total is treated as
	 * 1 to avoid dividing by zero. Each column gets the truncated share, and the last column gets
	 * 100 minus the others so the row adds up to 100. Scales 1,1,1 give 33%, 33% and 34%. One
	 * column is always 100%, and a column count of 0 or less gives "".
	 */
	public static String TDWidth(int colCount, int col, DataStore_2 ds, int row) {
		String ret="";
		int total=0;
		for(int k=1;k<=colCount;k++)
		{
			total=total+ds.getInt(row, "scale"+String.valueOf (k));
		}
		if (total==0){
			total=1;
		}
		int w=ds.getInt(row, "scale"+col);
		int wp=(int)((w*100.0)/(total*1.0));
		if (colCount==1)
		{
			ret="100%";			
		}
		
		if (colCount>1)
		{
			// 最后一列取剩余宽度，保证合计为100%
			if (col>=colCount)
			{
				int total1=100;
				for(int m=1;m<colCount;m++)
				{
					int w1=ds.getInt(row, "scale"+String.valueOf (m));
					int wp1=(int)((w1*100.0)/(total*1.0));
					total1=total1-wp1;
				}
				ret=String .valueOf(total1)+"%";
				return ret;						
			}
			ret=String .valueOf(wp)+"%";			
		}
		return ret;
	}
	
	
	/**
	 * Removes the home and mobile main-body entries for units 1 to 9 with department 0, in both
	 * login variants. It then removes the unit-1 entries keyed by each gridlayout subject id and
	 * asks the shared sites to refresh. Database errors are ignored, but the connection is still
	 * released.
	 */
	public static void clearMainBodyHTMLCache()
	{
		for(int i=1;i<10;i++)
		{
			String key="oldMainBodyHTML_"+i+"_0";
			NewsUtil.newsCache.removeEntry(key);
			NewsUtil.newsCache.removeEntry(key+"_unlogin");
			
				key="MobileBodyHTML_"+i+"_0";//清除手机首页缓存
				NewsUtil.newsCache.removeEntry(key);
				NewsUtil.newsCache.removeEntry(key+"_unlogin");
		}
		
		DBF dbf=DBF.getInstance ();
		Connection con=null;
		try
		{
			con=dbf.getConnection();
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select id from news_subject where gridlayout=1");
			int n=ds.retrieve();
			for(int i=0;i<n;i++)
			{
				int subjectid=ds.getInt(i, "id");
				String key="oldMainBodyHTML_1_"+subjectid;
				NewsUtil.newsCache.removeEntry(key);
				NewsUtil.newsCache.removeEntry(key+"_unlogin");
			}
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		
		clearShareNewsAppCache();
	}
	
	/**
	 * Reads the site list from instance 1's global config, one entry per CRLF-separated line. Each
	 * entry gets a trailing slash, entries equal to this server's home URL (ignoring case) are
	 * skipped, and refreshNewsCache.jsp is then requested on each remaining one.
	 */
	public static  void clearShareNewsAppCache( )
	{
		System_BaseInfo gInfo=System_BaseInfo.getInstance(1);		
		String sharenewsapplist=FF.getStringFromMap(gInfo.GlobalConfig, "sharenewsapplist", "");
		
		String[] t=sharenewsapplist.split("\r\n"  );
		for(String s:t)
		{
			if (s.endsWith("/")==false) s=s+"/";
			if (s.equalsIgnoreCase(Server.getHomeURL()))
			{
				continue;//避开当前网址
			}
			s=s+"refreshNewsCache.jsp";
			
			FF.log(s);
			FF.getStringFromURL(s , "UTF-8");
		}
		
	}

	/**
	 * Each period is the smallest integrate_cachetimeout among enabled integrated subjects used on
	 * the main body (columns 1 to 3) or the side bar, times 60 into seconds: a minimum of 5 gives
	 * 300. A result of 0 falls back to one day. On an exception the periods keep their earlier
	 * values.
	 */
	public static void initMainBodyAndSideBarCacheRefreshPeriod()
	{
		DBF dbf=DBF.getInstance ();
		Connection con=null;
		try
		{
			con=dbf.getConnection();
			mainBodyCacheRefreshPeriod=FF.GetIntFromSQL(con,"select  min(integrate_cachetimeout) from  news_subject where integrate_third=1 and disabled=0 and  id in (  select   subject_id1  as subjectid from oa_mainbody where  itemtype1='subject' union  select   subject_id2  as subjectid from oa_mainbody where  itemtype2='subject' union  select   subject_id3  as subjectid from oa_mainbody where  itemtype3='subject' ) ")*60;
			if (mainBodyCacheRefreshPeriod==0)
			{
				mainBodyCacheRefreshPeriod=86400;
			}
			sideBarCacheRefreshPeriod=FF.GetIntFromSQL(con,"select  min(integrate_cachetimeout) from  news_subject where integrate_third=1 and disabled=0 and  id in (  select subject_id  from oa_head_sidebar where itemtype='subject' ) ")*60;
			if (sideBarCacheRefreshPeriod==0)
			{
				sideBarCacheRefreshPeriod=86400;
			}
			FF.log("首页主体缓存失效时间为："+(mainBodyCacheRefreshPeriod==-1?"自动":mainBodyCacheRefreshPeriod+"秒"));
			FF.log("首页侧边栏缓存失效时间为："+(sideBarCacheRefreshPeriod==-1?"自动":sideBarCacheRefreshPeriod+"秒"));
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	public String BuildMainBodyHTML(Connection con, int unit, int bmid) {
		return BuildMainBodyHTML(request,user,con,unit,bmid);
	}

	/**
	 * The request value forceCache=true forces a rebuild and also keeps the guest suffix off the
	 * key.
	 */
	public static String BuildMainBodyHTML(HttpServletRequest request, User user, Connection con, int unit, int bmid) {
		return BuildMainBodyHTML("oldMainBodyHTML_","home",request,user,con,unit,bmid,
				FF.GetStringFromRequest(request, "forceCache", "false").equals("true"));
	}

	/**
	 * The key is prefix+unit+"_"+bmid, so unit 2 with department 0 gives "oldMainBodyHTML_2_0",
	 * plus "_unlogin" for guests. forceRebuild throws NeedsRefreshException itself to reuse the
	 * rebuild path. A failed rebuild is logged and falls back to the exception's cached content,
	 * and the update claim is cancelled as in BuildSideBarHTML.
	 */
	public static String BuildMainBodyHTML(String cacheKey, String layoutType, HttpServletRequest request, User user,
			Connection con, int unit, int bmid, boolean forceRebuild) {
		String ret="";
		try
		{
			String key=cacheKey+user.getUnit()+"_"+bmid;
			if (user.getId()<0 && FF.GetStringFromRequest(request, "forceCache", "").equals("true")==false)
			{
				key=key+"_unlogin";
			}
			try
			{
				if (forceRebuild)
				{
					throw new NeedsRefreshException("");
				}
				ret=(String)NewsUtil.newsCache.getFromCache(key,mainBodyCacheRefreshPeriod);
			}
			catch(NeedsRefreshException nre)
			{
				try
				{
					ret=$BuildMainBodyHTML(request,con,user,unit,bmid,layoutType,0);
					NewsUtil.newsCache.putInCache(key,ret);
				}
				catch(Exception ex)
				{
					FF.log(ex);
					ret=(String)nre.getCacheContent();
					NewsUtil.newsCache.cancelUpdate(key);
				}
			}
		}
		catch(Exception e)
		{
			ret=e.getMessage ();
		}
		return ret;
	}

	/**
	 * Shorthand for a top-level layout: pid and pcol 0, and an empty prefix so a fresh GUID is
	 * used.
	 */
	public static String $BuildMainBodyHTML(HttpServletRequest request, Connection con, User user, int unit, int bmid,
			String type, int userid) {
		return $BuildMainBodyHTML(request,con,user,unit,bmid,type,userid,0,0,"");
	}

	/**
	 * Renders each oa_mainbody row matching department, unit, type and user as its own one-row
	 * table, with numbered columns col1..colN. Every cell of row i gets the id idPrefix+i, which
	 * BuildBoxedTab relies on to show or hide a whole row as one tab. When the trial period has
	 * run out, a registration message is returned instead.
	 */
	public static String $BuildMainBodyHTML(HttpServletRequest request, Connection con, User user, int unit, int bmid,
			String type, int userid, int pid, int pcol, String idPrefix) {
		Test t=new Test(con);
		if (idPrefix.equals(""))
		{
			idPrefix=DataStoreFactory.newGUID();
		}
		// 试用期已过
		if (t.getLeftDays()<=0)
		{
			return "试用已经到期，请<a href='system_regist.jsp'>注册</a>";
		}
		StringBuffer sb=new StringBuffer(1024);
		DataStore_2 ds=DataStoreFactory.newDataStore(con,"select *   from oa_mainbody   order by displayorder ");
		String where=" bmid="+bmid+"  and unit="+unit+" and type_='"+type+"'  and  userid="+userid;
		// Tab rows are chosen by parent config id and column; pcol is wrapped in the database's
		// null function so a null column counts as 0.
		if (type.equals("tab"))
		{
			where=" bmid="+bmid+"  and unit="+unit+" and type_='"+type+"'  and   pid="+pid+"  and  "+DBFunction.dbf_isnull(con)+"( pcol,0)="+pcol;
		}
		ds.retrieve(where);
		// 用户没有自己的布局时使用默认布局
		if (ds.getRowCount()==0 && type.equals("user"))
		{
			where=" bmid="+bmid+"  and unit="+unit+" and type_='"+type+"'  and  userid=0";
			ds.retrieve(where);
		}
		FF.log(ds.getSelectLastRetrieved());
		for(int i=0;i<ds.getRowCount();i++)
		{
			sb.append("<table id="+cs_wiseoamainlayout+" width='100%' cellspacing=0 cellpadding=0   border=0 style='overflow:visible;'>");
			sb.append("<tr>");
			int colCount=ds.getInt(i, "col");
			for(int c=1;c<=colCount;c++)
			{
				// Each cell keeps 1px on the right, and cells after the first add 3px on the left
				// as a gutter.
				String paddingStyle="padding-right:1px;";
				if (c>1)
				{
					paddingStyle=paddingStyle+"padding-left:3px;";
				}
				sb.append("<td valign='top'   id="+idPrefix+i+" width='"+TDWidth(colCount,c,ds,i)+"'  style=' pading-top:5px;padding-bottom:5px; "+paddingStyle+" '>");
				String itemType=ds.getString(i, "itemtype"+c);
				// Item types are tested one after another without an else, so an unrecognised type
				// yields an empty cell.
				if (itemType.equals("system"))
				{
					String name=ds.getString(i, "system_itemname"+c);
					if (name.equals("login"))
					{
						sb.append(BuildLoginHTML(request,con,ds.getInt(i, "box"+c),unit));
					}
					if (name.equals("todaynews"))
					{
						sb.append(BuildHotNewsTodayHTML(request,con,user,ds.getInt(i, "box"+c),ds.getInt(i, "height"+c)));
					}
					if (name.equals("hotnews"))
					{
						sb.append(NewsUtil.BuildHotNewsHTMLWhere(request,con,
								user,"","热点新闻",System_BaseInfo.getInstance(request).BOX_HotNews,false,ds.getInt(i, "box"+c)));
					}
					if (name.equals("announce"))
					{
						sb.append(BuildAnnounce(request,con,user,ds.getInt(i, "box"+c),ds.getInt(i, "announce_rc"+c)));
					}
				}
				if (itemType.equals("subject"))
				{
					// "user" layouts pass a base for the subject's more-link; other layouts pass
					// null.
					sb.append(NewsUtil.BuildSubjectNewsListHTML(request,con,ds.getInt(i, "subject_id"+c),true,colCount,
							ds.getInt(i, "box"+c),user.getUnit(),user.getId(),ds.getString(i, "subject_style"+c),
							type.equals("user")?"dw_subject.jsp?viewstyle=subjectMoreForOA&":null));
				}
				if (itemType.equals("marquee"))
				{
					sb.append(BuildBoxedMarquee(request,con,
							HomeSideBarItemList.BuildMarquee(ds.getString(i, "marquee"+c),0),
							ds.getInt(i, "box"+c),user.getUnit()));
				}
				if (itemType.equals("tab"))
				{
					sb.append(BuildBoxedTab(request,con,user,ds.getInt(i, "id"),ds.getInt(i, "box"+c),user.getUnit(),bmid,c));
				}
				if (itemType.equals("research"))
				{
					sb.append(BuildResearchNewsHTML(request,con,ds.getInt(i, "news_id"+c),ds.getInt(i, "box"+c),user.getUnit()));
				}
				if (itemType.equals("iframe"))
				{
					sb.append(BuildIFrameHTML(request,con,ds.getString(i, "iframe_title"+c),ds.getString(i, "iframe_url"+c),
							ds.getInt(i, "iframe_height"+c),
							ds.getInt(i, "iframe_refreshsecond"+c),
							ds.getInt(i, "box"+c),user.getUnit()));
				}
				if (itemType.equals("link"))
				{
					sb.append("<a  href='"+ FF.SafeHTMLSource(request,ds.getString(i, "link_url"+c),true)+"' target='_blank'><img  id=mainlinkimgs border=0 src='"
							+System_BaseInfo.getInstance(request).AppSubPath+ds.getString(i, "link_img"+c)+"'  width='100%'  title='"+ds.getString(i, "link_title"+c)+"'></a>");
				}
				if (itemType.equals("picture"))
				{
					boolean hasLink=FF.SafeHTMLSource(request,ds.getString(i, "link_url"+c),true).equals("")==false;
					if (hasLink)
					{
						sb.append("<a  href='"+ FF.SafeHTMLSource(request,ds.getString(i, "link_url"+c),true)+"' target='_blank'>");
					}
					
					String img=ds.getString(i, "picture"+c);
					if (img.toLowerCase().endsWith(".swf"))
					{
						sb.append(FF.BuildFlashURL(System_BaseInfo.getInstance(request).AppSubPath+img,"100%",ds.getString(i, "swf_height"+c)));
					}
					else
					{
						sb.append("<img id=mainlinkimgs border=0  src='"+System_BaseInfo.getInstance(request).AppSubPath+img+"'>");
					}
					
					if (hasLink)
					{
						sb.append("</a>");
					}
				}
				if (itemType.equals("html"))
				{
					sb.append(ds.getString(i, "html"+c));
				}
				if (itemType.equals("dhtml"))
				{
					// The compiler is initialised with the application root before each dhtml cell
					// is compiled.
					LayoutCompiler2.init(System_BaseInfo.AppRoot);
					int boxid=ds.getInt(i, "box"+c);
					String s=LayoutCompiler2.compileSubjectNewsList(request,con,ds.getString(i, "dhtml"+c),unit,boxid);
					sb.append(s);
				}
				if (itemType.equals("icongroup"))
				{
					String s=NewsUtil.BuildMobileIconGroupHTML(request,con,ds.getInt(i, "icongroup"+c));
					sb.append(s);
				}
				sb.append("</td>");
			}
			sb.append("</tr></table>");
		}
		return sb.toString();
	}

	/**
	 * Returns a fixed label per item type, the subject name from the database for subjects, or the
	 * iframe's own title. Types without a label, such as html, dhtml, tab and icongroup, give "".
	 */
	public static String getBlockTitle(HttpServletRequest request, Connection con, User user, int unit, DataStore_2 ds,
			int i, int c) {
		String itemType=ds.getString(i, "itemtype"+c);
		if (itemType.equals("system"))
		{
			String name=ds.getString(i, "system_itemname"+c);
			if (name.equals("login"))
			{
				return "用户登录";
			}
			if (name.equals("todaynews"))
			{
				return "最近更新";
			}
			if (name.equals("hotnews"))
			{
				return "热点新闻";
			}
			if (name.equals("announce"))
			{
				return "公告";
			}
		}
		if (itemType.equals("subject"))
		{
			return FF.GetStringFromSQL(con,"select name from news_subject where id="+ds.getInt(i, "subject_id"+c));
		}
		if (itemType.equals("marquee"))
		{
			return "公告";
		}
		if (itemType.equals("research"))
		{
			return "新闻调查";
		}
		if (itemType.equals("iframe"))
		{
			return ds.getString(i, "iframe_title"+c);
		}
		if (itemType.equals("link"))
		{
			return "链接";
		}
		if (itemType.equals("picture"))
		{
			return "图片";
		}
		return "";
	}

	public static String BuildBoxedMarquee(HttpServletRequest request, Connection con, String s, int boxid, int unit) {
		if (boxid<=0)
		{
			return s;
		}
		String box=NewsUtil.GetBox(request, con, boxid,false,unit);
		StringBuffer sb=new StringBuffer(box);
		int p=sb.indexOf("@title");
		if (p>=0)
		{
			sb.replace(p, p+6, "&nbsp;公告");
		}
		p=sb.indexOf("@more");
		if (p>=0)
		{
			sb.replace(p, p+5, "");
		}
		p=sb.indexOf("@body");
		if (p>=0)
		{
			sb.replace(p, p+5, s);
		}
		return sb.toString();
	}

	public static String BuildLoginHTML(HttpServletRequest request, Connection con, int boxid, int unit) {
		String box;
		if (boxid<=0)
		{
			box=System_BaseInfo.getInstance(request).BOX_Login;
		}
		else
		{
			box=NewsUtil.GetBox(request, con, boxid,false,unit);
		}
		if (box==null)
		{
			box="";
		}
		StringBuffer sb=new StringBuffer(box);
		int p=sb.indexOf("@title");
		if (p>=0)
		{
			sb.replace(p, p+6, "&nbsp;用户登录");
		}
		p=sb.indexOf("@more");
		if (p>=0)
		{
			sb.replace(p, p+5, "");
		}
		p=sb.indexOf("@body");
		if (p>=0)
		{
			sb.replace(p, p+5, "<div id=logincontainer2></div>");
		}
		if (sb.indexOf("logincontainer2")<0)
		{
			sb.append("<div id=logincontainer2></div>");
		}
		// 把页面上的登录框移到这里显示
		sb.append("<script language='javascript'>\n");
		sb.append("var s= document.getElementById('logincontainer').innerHTML;\n");
		sb.append(" document.getElementById('logincontainer').innerHTML='&nbsp';\n");
		sb.append("document.getElementById('logincontainer2').innerHTML=s;\n");
		sb.append("</script>\n");
		String ret=sb.toString();
		return ret;
	}

	public static String BuildResearchNewsHTML(HttpServletRequest request, Connection con, int newsid, int boxid,
			int unit) {
		NewsView newsView=new NewsView(request,null,false,String.valueOf(newsid));
		String box=NewsUtil.GetBox(request, con, boxid,false,unit);
		StringBuffer sb=new StringBuffer(box);
		int p=sb.indexOf("@title");
		if (p>=0)
		{
			sb.replace(p, p+6, "&nbsp;新闻调查");
		}
		p=sb.indexOf("@more");
		if (p>=0)
		{
			sb.replace(p, p+5, "news_search.jsp?action=research");
		}
		StringBuffer news=new StringBuffer(1024);
		news.append(newsView.Info.get("content").toString());
		news.append(newsView.chartHTML);
		news.append(newsView.researchHTML);
		p=sb.indexOf("@body");
		if (p>=0)
		{
			sb.replace(p, p+5, news.toString());
		}
		String ret=sb.toString();
		return ret;
	}

	public static String BuildBoxedTab(HttpServletRequest request, Connection con, User user, int configid, int boxid,
			int unit, int bmid, int pcol) {
		String box=NewsUtil.GetBox(request, con, boxid,false,unit);
		if (boxid==-1)
		{
			box="@title@body";
		}
		StringBuffer sb=new StringBuffer(box);
		int p=sb.indexOf("@title");
		DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_mainbody where type_='tab' and pid="+configid+" and  "+DBFunction.dbf_isnull(con)+"( pcol,0)="+pcol+" order by displayorder asc");
		FF.log(ds.getSelect());
		// The tab variable name combines config id and column, so two tab cells on one page do not
		// collide.
		String tabName="desktop_tab_"+configid+"_"+pcol;
		StringBuffer tsb=new StringBuffer();
		tsb.append("<SCRIPT language='javascript' >\r\n")
				.append("var  "+tabName+"=new tab4( '"+tabName+"');\r\n");
		ds.retrieve();
		String idPrefix=tabName+"_";
		for(int i=0;i<ds.getRowCount();i++)
		{
			String title=getBlockTitle(request,con,user,unit,ds,i,1);
			String itemType=ds.getString(i, "itemtype1");
			if (itemType.equals("subject"))
			{
				title="<a href=\"subject.jsp?subjectid="+ds.getInt(i, "subject_id1")+"\" target=\"_blank\">"+title+"</a>";
			}
			tsb.append(tabName+".addTab('"+title+"','"+idPrefix+i+"' );\r\n");
		}
		tsb.append(tabName+".create();\r\n ").append("</script>\r\n");
		if (p>=0)
		{
			sb.replace(p, p+6, tsb.toString());
		}
		// 标题所在单元格改为底部对齐
		String findWhat="valign=center";
		// p still holds the index where @title stood, so this finds the last "valign=center"
		// before the title and bottom-aligns the title cell.
		p=sb.substring(0, p).lastIndexOf(findWhat);
		if (p>0)
		{
			sb.replace(p, p+findWhat.length(), "valign=bottom");
		}
		// 去掉"更多"链接
		p=sb.indexOf("@more");
		if (p>=0)
		{
			// Removes the whole anchor around @more, from the last "<a" before it through the
			// following "</a>", so the tab box has no more-link.
			int pa1=sb.substring(0, p).lastIndexOf("<a");
			int pa2=sb.indexOf("</a>", p);
			if (pa1>0 && pa2>0)
			{
				sb.replace(pa1, pa2+4, "");
			}
		}
		String body=$BuildMainBodyHTML(request,con,user,unit,bmid,"tab",user.getId(),configid,pcol,idPrefix);
		p=sb.indexOf("@body");
		if (p>=0)
		{
			sb.replace(p, p+5, "<div style='height:5px; font-size:5px;'></div>"+body);
		}
		sb.append("<SCRIPT language='javascript' >\r\n");
		// The first tab is shown once the body HTML has been written.
		sb.append(" "+tabName+".showTab('"+idPrefix+"0');\r\n");
		sb.append("</script>\r\n");
		String ret="<div style='width:100%; overflow-x:hidden; '>"+sb.toString()+"</div>";
		return ret;
	}

	/**
	 * Boxes an iframe of the given URL. The template's more-link is swapped for scroll-to-top,
	 * scroll-box-to-top and reload buttons, all bound to a GUID iframe id. A height of 0 lets
	 * SetCwinHeight size the frame on load. A positive refreshSecond adds a timer in milliseconds,
	 * so 30 gives 30000.
	 */
	public static String BuildIFrameHTML(HttpServletRequest request, Connection con, String title, String url,
			int height, int refreshSecond, int boxid, int unit) {
		String box=NewsUtil.GetBox(request, con, boxid,false,unit);
		StringBuffer sb=new StringBuffer(box);
		int p=sb.indexOf("@title");
		if (p>=0)
		{
			sb.replace(p, p+6, "&nbsp;"+title);
		}
		p=sb.indexOf("<a href='@more'>");
		String guid=DataStoreFactory.newGUID();
		if (p>=0)
		{
			int p2=sb.indexOf("</a>", p);
			if (p2>p)
			{
				// The box-to-top button scrolls to the box's offset minus 58, clamped at 0.
				sb.replace(p, p2, "<img class=asbutton onclick=\" window.scrollTo(0,0 );\" src='image/move_top11.gif' title='返回到窗口的最上面'>&nbsp;"
						+"<img class=asbutton onclick=\"var p= getOffsetTop(this ) -55-3; if( p<0){ p=0;} window.scrollTo(0,p  );\" src='image/move_up11.gif' title='显示到窗口的最上面'>&nbsp;"
						+"<img class=asbutton onclick=\"reloadIFrame('"+guid+"');\"  title='"
						+(refreshSecond>0?"每"+refreshSecond+"秒会自动刷新，":"")
						+"点击这里立即刷新' src='image/refresh811.gif' >");
			}
		}
		String t="<iframe  id="+guid+"  frameborder=0 style=\" width:100%; ";
		if (height==0)
		{
			t=t+" \"   onload=\"SetCwinHeight(this)\" ";
		}
		else
		{
			t=t+" height:"+height+"px;\" ";
		}
		t=t+" src=\""+url+"\" ></iframe> ";
		p=sb.indexOf("@body");
		if (p>=0)
		{
			sb.replace(p, p+5, t);
		}
		if (refreshSecond>0)
		{
			sb.append("<script type='text/javascript'>setInterval(\"reloadIFrame('"+guid+"')\","+(refreshSecond*1000)+");</script>");
		}
		String ret=sb.toString();
		return ret;
	}

	/**
	 * When the news id has no row, an empty row is inserted so that row 0 exists for the read that
	 * follows.
	 */
	public static String NewsID2Title(Connection con, int id) {
		DataStore_2 ds=DataStoreFactory.newDataStore(con,"select title from news_news where id="+String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount()==0)
		{
			ds.insertRow(0);
		}
		return ds.getString(0, "title");
	}

	/**
	 * Clears the main-body, side-bar and news HTML caches, then the cache of the NewsHome class in
	 * the mobile package.
	 */
	public static void clearAllNewsCache() {
		clearMainBodyHTMLCache();
		clearSideBarHTMLCache();
		NewsUtil.clearNewsHTMLCache();
		dalnerio.news.mobile.NewsHome.clearAllNewsCache();
	}

}
