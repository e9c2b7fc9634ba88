/*
 * Builds HTML fragments for a news portal page from database tables, plus the SQL filters, counts
 * and cache upkeep around them. The main body is driven by oa_mainbody rows: $BuildMainBodyHTML
 * walks each row's numbered columns and dispatches on the item type to NewsUtil renderers or to
 * the box builders below. Most box builders take a NewsUtil.GetBox template and replace its
 * @title, @more and @body markers. Tab boxes call $BuildMainBodyHTML again for their child rows.
 * Request parameters, the default topic and the cache refresh periods live in static fields shared
 * by every instance, and the clear methods remove keys from NewsUtil.newsCache.
 */
package dalnerio.news.mobile;

import com.opensymphony.oscache.base.NeedsRefreshException;

import excel.core.impl.DelayRun;

import foa.FOA_notices;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.news.jstl.NewsView;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class NewsHome {
	
	/**
	 * Lifetime in seconds for the cached main body; initMainBodyAndSideBarCacheRefreshPeriod
	 * replaces this default of 600.
	 */
	public static int mainBodyCacheRefreshPeriod=60*10;//秒
	/**
	 * Lifetime in seconds for the cached side bar; the default is one day, also replaced at
	 * initialisation.
	 */
	public static int sideBarCacheRefreshPeriod=60*60*24;//秒
	public static String cs_wiseoamainlayout ="wiseoamainlayout";
	public static boolean newsCached=false;
	private User user;
	private javax.servlet.http.HttpServletRequest request;
	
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
	
	public String SideBarHTML="";
	public String MainBodyHTML="";
				
	
	
	public boolean subjectUnloginUnvisible=false;
	
	public String  subjectTreeHTML;
	public String  newsLisForSubjectHTML;
	public String subSubjectListHTML;
	public HashMap subjectConfig;
	public HashMap subjectTopNewsInfo;
	public boolean showSubjectTipNews=false;
	public String subjectPath="";
	
	public String moveHTML="";
	public String moveScript="";
	
	public String popupWindowHTML="";
	public String popupWindowScript="";

	public String fullSubjectTreeHTML; 
	
	public String subjectRouteHTML;
	public String pictureNewsLisForSubjectHTML;
	public String  allHotNewsHTML;

	public String topicName;
	public String topicNameHTML;
	public String newsLisForTopicHTML; 
	
	public String newsLisForSearchHTML; 
	
	public int WaitForAssessingNewsCount=0;
	public int WaitForAssessingUserCount=0;
	
	public ArrayList forumList=null;
	public int forumID;
	public String forumName="";
	public int forumClassID;
	public String forumClassName;
	public String keys = "";
	public int pageIndex;
	public int  pageCount;
	public String  pageNavigateHTML;
	
	
	public int Count;
	public ArrayList msgInfo;
	/**
	 * These request-derived values are static, so ParseParam and BuildTopicNameHTML write state
	 * that all instances and requests read.
	 */
	public static int SubjectID=0;
	public static int PageNo=1;
	public static int NewsID=0;
	public static int TopicID=0;
	public static int UserRole=0;
	public static String Keyword="";
	public int UNIT=0;
	public  int BMID=0;
	public String BMMC="";
	
	
	

	
	/**
	 * A key that parses as a yyyyMMdd date selects news published on that day: publish_date from
	 * that day up to, but not including, the next day. Any other key matches as a substring of
	 * title or content. An empty key returns "", so callers can pass the result to appendWhere,
	 * which then adds nothing.
	 */
	public static String buildForumSearchKeyWhere(String keys){
		StringBuffer sb = new StringBuffer(1024);
		if( keys.equals("")) {return "";}
		// quotes are doubled so the keys stay inside the SQL string literals
		keys = keys.replace("'", "''");
		DateTool dt = new DateTool();
		// A null result from yyyyMMdd2Date means the key is not a date, and the code falls through
		// to the text search.
		Date d= dt.yyyyMMdd2Date(keys);
		String d2;
		if( d!=null){
			d2=FF.Get_yyyyMMdd_Date( dt.nextDate(d,1)  );
			return "a.publish_date >= '"+keys+"'  and a.publish_date < '"+d2+"'  ";
		}
		
		sb.append(" a.title like '%"+keys+"%'    or  a.content  like '%"+keys+"%'   ");
		return sb.toString();
	}
	
	

/**
 * With only ?id=7 in the request, subjectid and newsid are both missing, so SubjectID, NewsID and
 * TopicID all become 7 and PageNo becomes 0.
 */
private void ParseParam(HttpServletRequest req){
	SubjectID= FF.GetIntFromRequest(req ,"subjectid" ,-1);
	if( SubjectID ==-1) {SubjectID=FF.GetIntFromRequest(req ,"id" ,0);}
	PageNo= FF.GetIntFromRequest(req ,"page",0);
	NewsID= FF.GetIntFromRequest(req ,"newsid",-1);
	if( NewsID ==-1){ NewsID= FF.GetIntFromRequest(req ,"id",0); }; 
	TopicID= SubjectID;
}
	
	
		
	    /**
	     * Limits news_topic to the user's unit. A topic passes when it is public, or when one of
	     * its user groups in news_topic_usergroup appears in oa_myfriend with this user's id. The
	     * result has no leading "where".
	     */
	    public static String GetTopicRightWhere(dalnerio.User user ) {
	 	   
	 		   String rightWhere= "  unit="+user.getUnit()  +" and  (    ispublic=1 or " +
	 		   		" exists ( select id from news_topic_usergroup where  topic_id=news_topic.id and " +
	 		   		"   exists (   select  id from  oa_myfriend where " +
	 		   		"   oa_myfriend.group_id =news_topic_usergroup.group_id  and " +
	 	   				"    oa_myfriend.user_id="+String.valueOf(user.getId())+" )) )";


	 			return rightWhere;

	 		}

 


 /**
  * Null or blank parts are dropped, so the other part comes back unchanged. For example,
  * appendWhere("a=1","b=2","and") gives "(a=1)  and  (b=2)". The parentheses keep an "or" inside
  * either part from binding across the join.
  */
 public static String appendWhere(String w,String s,String andor){
		if( w==null     )     {w=  "";}
		if( s==null     )     {s= "";}
		if( w.trim().equals(""))  {  return s;}
		if( s.trim().equals(""))  {  return w;}
			return "("  +w+")  "+andor+"  ("+s+")";
		}
	



	    /**
	     * The base query fixes the unit and the showorder ordering; the caller's condition is
	     * passed to retrieve as an extra filter, such as " onfirst=1 " or " onhome=1 ".
	     */
	    public static DataStore_2 GetSubjectDataStore(Connection con,User user,String where){

	 	String sql;
	 	  sql= "select * from news_subject     where unit="+user.getUnit()+"  order by showorder asc" ;
	 	DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
	 	ds.retrieve(where);
	 	return ds;
	    	
	    }
	    
	    
	    /**
	     * Adds one oa_menubar row in memory; nothing is written until the caller runs update.
	     */
	    private static void  newMenuBarItem(DataStore_2 ds ,int subjectid,int unit,int bmid,int displayorder){
	    	int row=ds.insertRow( 99999 );

	    	ds.setValue(row, "subjectid", subjectid);
	    	ds.setValue(row, "unit", unit);
	    	ds.setValue(row, "bmid", bmid);
	    	ds.setValue(row, "displayorder", displayorder);

	    }
	    
	    /**
	     * @param con
	     * @param unit
	     * 当没有部门菜单的时侯初使化一个
	     */
	    public static synchronized void initDefaultMenuBar(java.sql.Connection con,int unit,int bmid){
	    	String sql="select  a.*  , b.name  from oa_menubar  a  left join news_subject b  on ( a.subjectid=b.id)  where a.unit="+unit+" and a.bmid="+bmid +"     order by  displayorder asc";
	    	DataStore_2 ds=DataStoreFactory.newDataStore(con,  sql );
	    	ds.retrieve();
	    	// The default is only built when the unit and bmid have no menu rows at all; an
	    	// existing menu is never changed here.
	    	if(  ds.getRowCount()==0){
	    		int RC;
	    		DataStore_2 tds=DataStoreFactory.newDataStore(con, "select id from news_subject  where    onmenu=1 "  );
	        	ds=DataStoreFactory.newDataStore(con , "select * from oa_menubar" );
	        	// The second store reads the whole oa_menubar table only so it can serve as the
	        	// target for the inserts, with id set up as the key.
	        	ds.setUpdateProperty("oa_menubar", "id","*|~id","id");

	    		// The negative subject ids are fixed entries: -1 and -5 both take displayorder 0,
	    		// and the subjects flagged onmenu follow at 1 to RC.
	    		newMenuBarItem( ds ,  -1  , unit, bmid, 0);
	    		newMenuBarItem( ds ,  -5  , unit, bmid, 0);
	    		RC= tds.getRowCount();
	    		for(int i=0;i<RC;i++){
	    			newMenuBarItem( ds ,  tds.getInt(i,"id")  , unit, bmid, i+1);
	    		}
	    		// The last three fixed entries come after the subjects. With RC = 3 they get
	    		// displayorder 4, 5 and 6.
	    		newMenuBarItem( ds ,  -2  , unit, bmid, RC+1);
	    		newMenuBarItem( ds ,  -3  , unit, bmid, RC+2);
	    		newMenuBarItem( ds ,  -4  , unit, bmid, RC+3);
	    		ds.update(true);	    		
	    	}
	    }
	    
	    
	    
	    
	    public  static DataStore_2 GetOnFirstSubjectDataStore(java.sql.Connection con ,User user)
	    {
	    	 DataStore_2  ds=GetSubjectDataStore( con,  user," onfirst=1 " );
	    	 return ds;
	    }
	    
	    public static String  BuildTopPictureNewsHTML(java.sql.Connection con,User user){
	    	
	    		return BuildTopPicturetNewsOfSubjectHTML(con ,user);
	    }
	    
	    //	显示首页公告图片
	    private static String BuildTopPicturetNewsOfSubjectHTML(java.sql.Connection con,User user)
	    {
	    	// Picks the single highest-ranked assessed picture news of the unit. Pinned items come
	    	// first, then the most recent pin, then the latest edit.
	    	String sql="select   *  from news_news where   unit= "+user.getUnit()    + " and  assessor_id >0  and  ispicturenews>0   "
	    	+" order by totop desc ,  totopdate desc , lastmodifydate  desc";
	    	DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
	    	ds.setOnceRetrieveCount(1);
	    	ds.retrieve();    
	    	if ( ds.getRowCount()==0){ return "";}
	    	
	    		String t=ds.getString(0,"textcontent");
	    		// The text is repeated three times and then cut. A 90-character text becomes 270
	    		// characters and is shortened to its first 200 plus ">>>", so even short texts
	    		// fill the space beside the 300x200 image.
	    		t=t+t+t;
	    		if( t.length() > 200  ){ t=t.substring(0,200 )+ ">>>";}
	    		t=t+ "</br></br>[点击图片查看详细内容]";
	    		String img=ds.getString(0, "smallimg" );
	    		
	    		StringBuffer html=new  StringBuffer(1024);
	    		html.append("<table border=0><TR> <TD align='center'><A  class=highlight href='viewnews.jsp?subjectid="+ds.getString(0, "subject_id")+"&newsid="+ds.getString(0, "id")+"'   target=_blank>" 
						 +"<span><img  style='border: 1px solid #e0e0e0'  width='300'  height='200'  src='"+img+"'></td>"
	    		 	+"<td><b>"+ds.getString(0, "title")+"</b><br>"+t+"  </TD></TR></table>" );
	    		return html.toString();
	 
	    }



	    
	    /**
	     * Lays out the top news of each onfirst subject in a two-column table. Subjects without
	     * assessed news return "" and take no cell.
	     */
	    public String  BuildTopOneNewsListHTML(java.sql.Connection con,User user)
	    {
	    	DataStore_2 ds = GetOnFirstSubjectDataStore(con,user);
	    	StringBuffer html=new  StringBuffer(1024);
	    	html.append("<table width='100%' border=0>");
	    	int n= ds.getRowCount();
	    	int k=0;
	      // k counts the cells placed so far. A row opens before each odd cell and closes after
	      // each even one. The last subject's cell closes its row; it spans both columns when it
	      // is the only cell in that row.
	      for(int i=0;i<n;i++){
	    	    
	    	   String s = BuildTopOneNewsOfSubjectHTML(con,ds.getInt(i,"id"), ds.getString(i,"name") );
	    	   if(! s.equals("")  ){
	    		   if( k%2==0){ html.append("<TR>");}	   
	    		   k++;
	    		    // With three non-empty subjects, cells 1 and 2 share the first row. The third
	    		    // has k = 3, so it gets colspan 2 and closes the second row.
	    		    if( i==n-1){
	    		 		if (k %2==1){    html.append( "<TD class=alignTop colspan='2'  style='WIDTH: 100%'>");}
	    		 		else{          html.append( "<TD class=alignTop style='WIDTH: 50%'>");}
	    		    }
	    		   else	{html.append( "<TD class=alignTop style='WIDTH: 50%'>");}
	    		   html.append( s+ "</TD>");

		    	   if(i==n-1) { html.append( "</TR>");}
	    		   else if (	k %2==0){  html.append( "</TR>");}
	    	   }
	       }
	      html.append("</table>");
	      return html.toString();
	    	
	    }
	    
	    /**
	     * @param con
	     * @param subjectid
	     * @param subjectName
	     * @return
	     * 显示每个主题最重要的一条新闻
	     */
	    private static String BuildTopOneNewsOfSubjectHTML(java.sql.Connection con,int subjectid,String  subjectName)
	    {
	    	// Takes the first row under the same pin and recency ordering as the picture news, but
	    	// for one subject and without a unit filter.
	    	DataStore_2 ds = DataStoreFactory.newDataStore(con,"select   *  from news_news where  assessor_id >0 and subject_id="+String.valueOf(subjectid) +
	    			                  " order by totop desc , totopdate desc ,  lastmodifydate  desc"    );
	    	ds.setOnceRetrieveCount(1);
	    	ds.retrieve();
	    	if( ds.getRowCount()==0){ return "";}
	    	StringBuffer html=new  StringBuffer(1024);
	    		String s= ds.getString(0,"title");
	    	String t=s;
	    		// Titles longer than 15 characters are cut to 15 followed by "...", so a
	    		// 20-character title shows 15 characters. The full title stays in the link's title
	    		// attribute as a tooltip.
	    		if( s.length() > 15  ){ s=s.substring(0,15 )+ ".." +".";};
	    	
	    		
	     html.append(" <font color=#FF0000><span style='background-color: #d1f2c5'>[<A href='subject.jsp?subjectid="+String.valueOf(subjectid) +"'>"+  subjectName+"</A>]</span></font>"+
	             "<A  class=highlight href='viewnews.jsp?subjectid="+ds.getString(0, "subject_id")+"&newsid="+ds.getString(0, "id")+"'   target=_blank  title='"+t+"'>"+s+"</A>" );
	    	
	     
	     return html.toString();
	    
	    }
	    
	    

	  	//主页显示主题
	    public   static   DataStore_2 GetOnHomeSubjectDataStore(java.sql.Connection con,User user){
	    	
	    	DataStore_2 ds = GetSubjectDataStore(con,user, " onhome=1  " );
	    	return ds;
	    		
	    	
	    }

	    
	    /**
	     * Lists the topics the user may see (see GetTopicRightWhere) as links to topiclist.jsp.
	     */
	    public   static   String BuildTopicNameHTML(java.sql.Connection con,User user){

	    	  String where="  where  "+GetTopicRightWhere(user);
	    	  
	    	  String sql= "select * from news_topic  "+ where;
	    	  DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);

	    	  ds.retrieve();
	  	    
	    	 StringBuffer html=new  StringBuffer(1024);
	    	    for(int i=0;i<ds.getRowCount();i++){
	    	    	
	    		  // When no topic was chosen (TopicID 0), the first listed topic becomes the
	    		  // default in the shared static field.
	    		  if( TopicID==0){
	    			  TopicID=ds.getInt(0,"id");
	    			  
	    		  }
	    	      html.append("<LI><A class=highlight href=\"topiclist.jsp?id="+String.valueOf(ds.getInt(i,"id")) +"\" >"+ds.getString(i, "name") +"</A> </LI>"+"\n");
	       }
	    	    	 
	    	 return   html.toString();
	    	 
	    }

	    public static String GetTopicName(Connection con,int id){
	    	String sql="Select name from news_topic where id="+String.valueOf(id);
	    	DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
	    	 ds.retrieve();
	    	 // A missing id gives no row and returns "". Any result other than exactly one row is
	    	 // also treated as "not found".
	    	 if(   ds.getRowCount()==1){
	    		 return  ds.getString(0, 0);
	    	 }
	    	 else{
	    		 return "";
	    	 }
	    }
	    
	    public static int WaitForAssessNewsCount(Connection con,User user)
	    {
	    	String where = "";
	    	
	    	int UserID  = user.getId();   
	    	// Counts each news item once, even when the user has several news_actor rows for it.
	    	// Rows whose news no longer exists in news_news are ignored.
	    	DataStore_2  ds = DataStoreFactory.newDataStore(con,"select   count( distinct  newsid)  from news_actor   where  userid=  " +UserID+    " and exists (select id from news_news where news_news.id=news_actor.newsid)");
	    	ds.retrieve();
	    	
	    	return ds.getInt(0,0);
	    }
	    
	    /**
	     * Counts frozen users. A user with id 0 counts them across all units; any other user
	     * counts only their own unit.
	     */
	    public static int WaitForAssessUserCount(Connection con,User user)
	    {
	    	DataStore_2 ds = DataStoreFactory.newDataStore(con, "select count(*) from   news_user  where freezed=1");
	    	if(user.getId()==0){
	    		 ds.retrieve();
	    	}
	    	else{
	    		ds.retrieve( "unit="+user.getUnit());
	    	}
	    	return ds.getInt(0, 0);
	    }
	    
	    
	    public static void clearSideBarHTMLCache(){
	    	String key;
	    	// Removes the side bar entries with suffixes 1 to 9, each in the logged-in form and in
	    	// the "_unlogin" form.
	    	for(int i=1;i<10;i++){
	    		key="oldSideBarHTML_"+i;
	    		NewsUtil.newsCache.removeEntry(key);
	    		NewsUtil.newsCache.removeEntry(key+"_unlogin");
	    		
	    	}
	    }
	    
		/**
		 * Turns the scaleN columns of one layout row into a CSS width percentage for column col. A
		 * scale total of 0 is raised to 1 so the division cannot fail, which makes every column 0%
		 * except the last.
		 */
		public static String TDWidth(int colCount,int col,DataStore_2  ds,int row){
			String ret="";

			int total=0;
			for(int k=1;k<=colCount;k++){
		    	total=total + ds.getInt(row,"scale"+String.valueOf(k)) ;
		    }			
			if( total ==0)      {total=1;}
			
			int w=ds.getInt(row,"scale"+col);
			int wp=   (int)( w*100.0/( total  *1.0));
			// One column always takes the full width. A column count below 1 returns "".
			if( colCount==1){
				ret="100%";			
			}
			if( colCount>1){
				// The last column gets 100 minus the floored shares of the others, so the widths
				// add to exactly 100. With scales 1,1,1 the first two columns get 33% and the last
				// gets 34%.
				if(col>=colCount){
					int total1=100;
					for(int m=1;m<colCount;m++){
				        int w1=ds.getInt(row,"scale"+m);
						int wp1=   (int)( w1*100.0/( total   *1.0) );
						total1=total1 -wp1;
					}
					ret= String.valueOf(total1)+"%";
		    		return ret;
		    	}
				
				ret=String.valueOf(wp)+"%";;
			}
	    	
		    return ret; 
	    }
	    
	    
		public static void clearMainBodyHTMLCache(){
			
			// The clearing runs in a TimerTask handed to DelayRun under this name with a 1000 ms
			// delay. The caller therefore returns without waiting for the database queries below.
			DelayRun.delayRun("clearMainBodyHTMLCache", new TimerTask() {
 				public void run() {
 					String key;
 		    		for(int i=1;i<10;i++){
 		    			
 		    		
 		    			// Entries for suffixes 1 to 9 with user part 0 are the shared per-unit
 		    			// bodies; both the logged-in and "_unlogin" forms go.
 		    			key="oldMainBodyHTML_"+i+"_0";
 		    			NewsUtil.newsCache.removeEntry(key);
 		    			NewsUtil.newsCache.removeEntry(key+"_unlogin");
 		    			
 		    			key="MobileBodyHTML_"+i+"_0";
 		    			NewsUtil.newsCache.removeEntry(key);
 		    			NewsUtil.newsCache.removeEntry(key+"_unlogin");
 		    		}
 		    		
 		    		DBF dbf = DBF.getInstance();
 		    		Connection con  = null;
 		    		try {
 		    			con = dbf.getConnection();
 		    			DataStore_2  ds=DataStoreFactory.newDataStore(con
 		    	    			,"select id ,unit from news_user " );
 		    			int n= ds.retrieve();
 		    			// Per-user mobile bodies are keyed by unit and user id, so every news_user
 		    			// row is read to rebuild each key.
 		    			for(int i=0;i<n;i++){
 		    				int unit = ds.getInt(i, "unit");
 		    				int userid = ds.getInt(i, "id");
 		    	    			key="MobileBodyHTML_"+unit+"_"+userid;
 		    	    			NewsUtil.newsCache.removeEntry(key);
 		    			}
 		    			
 		    			ds = DataStoreFactory.newDataStore( con 
 		    	    			,"select id from news_subject where gridlayout=1" );
 		    			n= ds.retrieve();
 		    			// Subjects with gridlayout=1 have their own main body entries keyed under
 		    			// "oldMainBodyHTML_1_" plus the subject id.
 		    			for(int i=0;i<n;i++){
 		    				int subjectid= ds.getInt(i, "id");
 		    				key="oldMainBodyHTML_1_"+subjectid;
 		    	    		NewsUtil.newsCache.removeEntry(key);
 		    	    		NewsUtil.newsCache.removeEntry(key+"_unlogin");
 		    			}
 		    		} catch (Exception e) {
 		    		} finally {
 		    			// The connection is released in finally, whether or not a query fails.
 		    			dbf.ReleaseConnection(con);
 		    		}
 				}
 			}, 1000);
	    		
	    }
	    
 	   public static void initMainBodyAndSideBarCacheRefreshPeriod(){
 		    DBF dbf = DBF.getInstance();
  			Connection con  = null;
  			try {
  				con = dbf.getConnection();
  				  // Uses the smallest integrate_cachetimeout, in minutes, among enabled integrated
  				  // subjects placed in any of the three oa_mainbody item columns. The union merges
  				  // the three columns into one id list.
  				  mainBodyCacheRefreshPeriod = FF.GetIntFromSQL(con, 
						   "select  min(integrate_cachetimeout) from  news_subject where integrate_third=1 and disabled=0 and  id in "+
								   "(  select   subject_id1  as subjectid from oa_mainbody where  itemtype1='subject' "+
								   "union  select   subject_id2  as subjectid from oa_mainbody where  itemtype2='subject' "+
								   "union  select   subject_id3  as subjectid from oa_mainbody where  itemtype3='subject' "+
								   ") ");
						  	// Minutes become seconds, so a minimum of 5 gives 300. A result of 0
						  	// falls back to 86400 seconds, one day.
						  	mainBodyCacheRefreshPeriod=mainBodyCacheRefreshPeriod*60;
						  	if(mainBodyCacheRefreshPeriod==0){
						  		mainBodyCacheRefreshPeriod=86400; 
						  	}
						  	
						  	// The side bar period is found the same way, from the subjects listed
						  	// in oa_head_sidebar.
						  	sideBarCacheRefreshPeriod = FF.GetIntFromSQL(con, 
							   "select  min(integrate_cachetimeout) from  news_subject where integrate_third=1 and disabled=0 and  id in "+
									   "(  select subject_id  from oa_head_sidebar where itemtype='subject' "+
									   ") ");
							  	sideBarCacheRefreshPeriod=sideBarCacheRefreshPeriod*60;
							  	if(sideBarCacheRefreshPeriod==0){
							  		sideBarCacheRefreshPeriod=86400; 
							  	}
						  	FF.log("首页主体缓存失效时间为："+(mainBodyCacheRefreshPeriod==-1?"自动":mainBodyCacheRefreshPeriod+"秒"));
						  	FF.log("首页侧边栏缓存失效时间为："+(sideBarCacheRefreshPeriod==-1?"自动":sideBarCacheRefreshPeriod+"秒"));
  			}
  			catch(Exception ex){
			}
  			finally {
  	 			dbf.ReleaseConnection(con);
  			}
	}
 	   
 	   /**
 	    * Uses this instance's request and user fields, so both must be set before the call.
 	    */
 	   public String BuildMainBodyHTML(java.sql.Connection con ,int unit,int bmid){
 		   return BuildMainBodyHTML(request, user,con, unit, bmid);
 	   }
	    
	    public static String BuildMainBodyHTML(javax.servlet.http.HttpServletRequest request, User user, java.sql.Connection con, int unit,int bmid) {
	    	// The home layout uses the "oldMainBodyHTML_" key prefix. Passing forceCache=true in
	    	// the request requests a rebuild.
	    	return  BuildMainBodyHTML("oldMainBodyHTML_" ,"home", request, user,con, unit, bmid, FF.GetStringFromRequest(request, "forceCache","false").equals("true"));
	    }

	    public static String BuildMainBodyHTML(String cacheKey,String layoutType, javax.servlet.http.HttpServletRequest request, User user,
	            java.sql.Connection con, int unit, int bmid, boolean forceRebuild) {
	       String ret = "";
	       boolean nocache = true;

	        if(  nocache){
	        	// Built with userid 0, so the shared layout rows for the unit and bmid are read
	        	// rather than a user's own rows.
	        	ret = $BuildMainBodyHTML(request,con, user , unit, bmid,layoutType,0);
	       		return ret;
	        }
	        
	        
	       

	        try {
	            NeedsRefreshException nre;
	            // The key joins the prefix, unit and user id, which matches the keys removed by
	            // clearMainBodyHTMLCache.
	            String key =  cacheKey+ (user.getUnit()) + "_" + user.getId();
	            try {
	               if (forceRebuild)  throw  nre=new NeedsRefreshException("");
	            
	                   ret = (String) NewsUtil.newsCache.getFromCache(key, mainBodyCacheRefreshPeriod);
	              } catch (NeedsRefreshException nre2) {
	                  nre = nre2;

	                  try {

	                	
	                       ret = $BuildMainBodyHTML( request,con, user , unit, bmid,layoutType,0);
	                       NewsUtil.newsCache.putInCache(key, ret);
	                   } catch (Exception ex) {
	                	   FF.log(ex);
	                       ret = (String) nre.getCacheContent();
	                     
	                       // Cancel the update.
	                       NewsUtil.newsCache.cancelUpdate(key);
	                       
	                   }
	               }
	           } catch (Exception e) {
	               ret = e.getMessage();
	           }
	        return ret;
	    }
	    
	    
	    
	    
		public static  String $BuildMainBodyHTML(javax.servlet.http.HttpServletRequest request,Connection con ,User user	,int unit,int bmid,String type,int userid)
		{
			return $BuildMainBodyHTML( request,con ,user	,unit,bmid,type,userid,0,0,"");
		}



		/**
		 * Renders the oa_mainbody rows selected by unit, bmid, layout type and userid. For type
		 * "tab" the rows are instead selected by parent row pid and parent column pcol. Each row
		 * holds col columns, and column c is described by fields suffixed with c, such as
		 * itemtype2 and subject_id2.
		 */
		public static  String $BuildMainBodyHTML(javax.servlet.http.HttpServletRequest request,Connection con , User user	,int unit ,int bmid,String type, int userid,int  pid,int pcol,String idPrefix)
		{
			// An empty prefix gets a fresh GUID.
			if( idPrefix.equals("")){ idPrefix=DataStoreFactory.newGUID(); } 	

			// An optional ids request parameter narrows the result to the listed row ids.
			String ids= FF.GetStringFromRequest(request, "ids","");
			// ids goes into the SQL as a list of numbers, so only digits, commas and minus signs are kept
			ids= ids.replaceAll("[^0-9,\\-]", "");
			
			DataStore_2 ds;
			StringBuffer sb=new StringBuffer(1024) ;
			
			ds=DataStoreFactory.newDataStore(con,  "select *   from oa_mainbody   order by displayorder " );

		    
		    String  where =" bmid="+bmid   +"  and unit="+unit +" and type_='"+type+"'  and  userid="+userid;
		    
		    if( type.equals("tab")){
		    	where=" bmid="+bmid   +"  and unit="+unit +" and type_='"+type+"'  and   pid="+pid  +"  and  " + DBFunction.dbf_isnull(con)+  "( pcol,0)="+pcol ;
		    }
		    if( !ids.equals("")){
		    	where=FF.appendWhere(where,  " id in ("+ids+")", "and");
		    }
		    ds.retrieve(where);
		    // A user with no layout rows of their own gets the default user layout stored under
		    // userid 0. This second query does not re-apply the ids filter.
		    if(  ds.getRowCount()==0 && type.equals("user")){
		    	//代表读取默认配置(userid=0)
		    	   where=" bmid="+bmid   +"  and unit="+unit +" and type_='"+type+"'  and  userid=0";
				   ds.retrieve(where);
		    }
		
		    FF.log(ds.getSelectLastRetrieved());
		    int colCount;
		    String newsList;
		    for(int i=0;i<ds.getRowCount() ;i++){
		    	
		    	colCount =ds.getInt(i,"col");
		    
		    	// Each column is matched against every item type in turn. Unknown types, and the
		    	// "system", "marquee" and "dhtml" types, add nothing to the output.
		    	for(int c=1;c<=colCount;c++){
		    		
		    		String itemType=ds.getString(i,"itemtype"+c);
		    			       		    
				    if(  itemType.equals("system") ) {
				    	// system items are not rendered here
				    }
		    		

		    
				    if(  itemType.equals("subject") ) {
	 
			    		  // The more-link base is passed only for the "user" layout; other layouts
			    		  // pass null.
			    		  newsList="<div style='background-color:white'>"+
	NewsUtil.BuildSubjectNewsListHTML(request,con,ds.getInt(i,"subject_id"+c),true,colCount,ds.getInt(i,"box"+c),user.getUnit(),user.getId(),ds.getString(i,"subject_style"+c),type.equals("user")?"dw_subject.jsp?viewstyle=subjectMoreForOA&":null,1,"","","","","",false) + "</div>";

			    		// A heading with the subject name is prepended unless the list HTML
			    		// contains "swiper-container" or "browserPhotos".
			    		if(   newsList.indexOf( "swiper-container") < 0 && newsList.indexOf("browserPhotos")<0){		    			
			    			newsList="<div class='content-block-title'>" + NewsUtil.SubjectID2Name(con, ds.getInt(i,"subject_id"+c)) + "</div>" +newsList ;
			    		}
			    		sb.append(newsList);
				    }
				    if(  itemType.equals("marquee") ) {
			    			FF.log("marquee不再支持");
				    }
				    
			    	if( itemType.equals("tab")){
			    		 // Tabs recurse: this row's id becomes the parent pid and the column
			    		 // number becomes pcol, so the tab's children are the "tab" rows stored
			    		 // under that row and column.
			    		 sb.append( BuildBoxedTab(request, con,user, ds.getInt(i,"id"),ds.getInt(i, "box"+c),user.getUnit(),bmid,c) );
			    	}
				    
				    if(  itemType.equals("research") ){
				  		sb.append(  BuildResearchNewsHTML(request,con,ds.getInt(i,"news_id"+c),ds.getInt(i,"box"+c),user.getUnit()) ) ;
				    }
				    
				    if(  itemType.equals("iframe") ){
					  		sb.append(  BuildIFrameHTML(request,con,ds.getString(i,"iframe_title"+c),ds.getString(i,"iframe_url"+c)
					  		,ds.getInt(i,"iframe_height"+c),ds.getInt(i,"iframe_refreshsecond"+c),ds.getInt(i,"box"+c),user.getUnit())) ;
				    }

					if (itemType.equals("link")) {
						sb.append("<a  href='"
								+ FF.SafeHTMLSource(request,ds.getString(i, "link_url" + c),true)
								+ "' target='_blank'>"
									+ "<img  id=mainlinkimgs border=0 src='" + System_BaseInfo.getInstance(request).AppSubPath +ds.getString(i, "link_img" + c) 
									+ "'  width='100%'  "
										+ "title='" + ds.getString(i, "link_title" + c)
										+ "'></a>");
					}

					if (itemType.equals("picture")) {
						// The anchor is opened only when the link URL, after SafeHTMLSource, is
						// non-empty; the closing tag below uses the same test.
						boolean hasLink=! FF.SafeHTMLSource(request,ds.getString(i, "link_url" + c),true).equals("");
						if(hasLink){
							sb.append("<a  href='"
								+ FF.SafeHTMLSource(request,ds.getString(i, "link_url" + c),true)
								+ "' target='_blank'>");
						}
						String img=ds.getString(i, "picture" + c);
						// A picture ending in .swf, in any letter case, is embedded as Flash with
						// that column's swf_height instead of an img tag.
						if( img.toLowerCase().endsWith(".swf")){
							sb.append(FF.BuildFlashURL(System_BaseInfo.getInstance(request).AppSubPath+img, "100%", ds.getString(i, "swf_height" + c)));
						}
						else{
							sb.append("<img id=mainlinkimgs border=0  src='" + System_BaseInfo.getInstance(request).AppSubPath +img + "'  style='width:100%;'>");
						}
						if(hasLink){
							sb.append("</a>");
						}
					}
					

					if (itemType.equals("html")) {
						String t2=ds.getString(i,"html"+ c); 
	            		// When the block contains the ${foa_notices} marker, the whole block is
	            		// replaced by the notices HTML, not just the marker.
	            		if(t2.indexOf("${foa_notices}")>=0){
	            			t2=FOA_notices.getNotices(request);
	            		}
						sb.append(t2);
					}
					
					if (itemType.equals("dhtml")) {
			    			FF.log(" dhtml不支持");
					}
					
				    if( itemType.equals("icongroup")) {
				    		String s=  NewsUtil.BuildMobileIconGroupHTML(request,con,ds.getInt(i,"icongroup"+c));
				    		sb.append(s);
				    }
		    	}//col
		    }
		    
		    
			
			
			
			return sb.toString();

		}		
		
		
		
		/**
		 * Gives the display title for column c of row i, used as the tab caption. Unrecognised
		 * system item names and unknown types return "".
		 */
		public static String  getBlockTitle(HttpServletRequest request,Connection con,User user ,int unit,DataStore_2 ds ,int i,int c){

			
  			  
  			  String itemType=ds.getString(i,"itemtype"+c);
			  if( itemType.equals("system") ) {

  			  		String name= ds.getString(i, "system_itemname"+c);
  			  		if(name.equals("login"))     {  return  "用户登录";}
  			  		if(name.equals("todaynews")) {  return  "最近更新";}
  			  		if(name.equals("hotnews"))   {  return  "热点新闻";}
  			  		if(name.equals("announce"))   {  return  "公告";}
		  }

    	  if(  itemType.equals("subject") ) {
    		  
			  return FF.GetStringFromSQL(con ,"select name from news_subject where id="+ds.getInt(i,"subject_id"+ c));
	    }

	    if(  itemType.equals("marquee") ) {
			return ( "公告");
   		}
 	    
 	    if(  itemType.equals("research") ){
			return(  "新闻调查");
	    }


 	    if(  itemType.equals("iframe")   ){
			return(  ds.getString(i,"iframe_title"+c));
	    }
 	    
 	   if(  itemType.equals("link") ) {
		return( "链接");
	} 	   

 	   if(  itemType.equals("picture") ) {
			return( "图片");
		} 	   
	    return "";

		}
	    
	    
	    public static String BuildBoxedMarquee(HttpServletRequest request, Connection con,String s, int boxid, int unit) {

	    	// A boxid of 0 or less returns the text without a box.
	    	if (boxid <= 0) { return s; }

	    	String box =NewsUtil.GetBox(request, con, boxid, false,unit);
			StringBuffer sb = new StringBuffer(box);
			int p;
			// Only the first match of each marker is replaced; the offsets 6 and 5 are the lengths
			// of "@title", "@more" and "@body".
			p = sb.indexOf("@title");
			if (p >= 0) {
				sb.replace(p, p + 6, "&nbsp;公告");
			}
			p = sb.indexOf("@more");
			if (p >= 0) {
				sb.replace(p, p + 5, "");
			}
			p = sb.indexOf("@body");
			if (p >= 0) {
				sb.replace(p, p + 5, s);
			}
			return sb.toString();
		}	    
	    
	    
	    public static String BuildLoginHTML(HttpServletRequest request, Connection con ,int boxid, int unit )
		{
	    	String box;
	    	// Without a box id, the system's default login box template is used; a null template
	    	// becomes "".
	    	if( boxid<=0) {
	    		 box = System_BaseInfo.getInstance(request).BOX_Login;
	    	}
	    	else{
	    		box  =  NewsUtil.GetBox(request,con,boxid,false,unit);
	    	}
	    	
	    	if(  box==null){ box="";} 
            
    		

			StringBuffer sb=new StringBuffer(box); 
			int p;
			p= sb.indexOf("@title");
			if( p>=0){ sb.replace( p,  p+6,"&nbsp;用户登录");} 
			p= sb.indexOf("@more");
			if( p>=0){ sb.replace( p,  p+5,"");} 
			p= sb.indexOf("@body");
			if( p>=0){ sb.replace( p,  p+5 , "<div id=logincontainer2></div>" );}
			// A container div is appended when the template had no @body for it, so the script
			// below always finds logincontainer2.
			if(  sb.indexOf("logincontainer2")<0){  sb.append("<div id=logincontainer2></div>");}
			sb.append("<script language='javascript'>\n");
			// The script moves the markup of the page element logincontainer into the box, so that
			// element must already exist when the script runs.
			sb.append("var s= document.getElementById('logincontainer').innerHTML;\n");
			sb.append(" document.getElementById('logincontainer').innerHTML='&nbsp';\n");
			sb.append("document.getElementById('logincontainer2').innerHTML=s;\n" );
			sb.append("</script>\n");
			
			
			
			
			String ret=sb.toString();
			return ret;

		}	
	    
	    
	    public static String BuildResearchNewsHTML(HttpServletRequest request, Connection con , int newsid, int boxid, int unit)
		{
	    	// The NewsView for the news id supplies the content, chart and research HTML that
	    	// together form the box body.
	    	NewsView ni=new NewsView(request ,null,false,String.valueOf(newsid) );
	    	
	  		String box= NewsUtil.GetBox(request, con, boxid, false,unit);
	  				
			
						
			StringBuffer sb=new StringBuffer(box); 
			int p;
			p= sb.indexOf("@title");
			if( p>=0){ sb.replace( p,  p+6,"&nbsp;新闻调查");} 
			p= sb.indexOf("@more");
			// @more becomes the search page filtered to research items.
			if( p>=0){ sb.replace( p,  p+5,"news_search.jsp?action=research");} 
			
			StringBuffer news =new StringBuffer(1024);
			news.append(ni.Info.get("content").toString());
			news.append(ni.chartHTML);
			news.append(ni.researchHTML);
			
			
			p= sb.indexOf("@body");
			if( p>=0){ sb.replace( p,  p+5,news.toString());} 
			
	  		
	  		String ret=sb.toString();
	  		return ret;

		}	
	    
	    	public static String BuildBoxedTab(HttpServletRequest request, Connection con, User user, int configid, int boxid, int unit,int bmid, int pcol)
  		{

  			  String box= NewsUtil.GetBox(request, con, boxid, false,unit);
  			// A boxid of -1 uses a bare template holding only the title and body markers.
  			if( boxid==-1) {box="@title@body";}
  		    
  				
  			StringBuffer sb=new StringBuffer(box); 
  			int p;
  			// The @title position is taken before any replacement, because the later valign search
  			// looks only at the text in front of it.
  			p= sb.indexOf("@title");
  			//搜索 configid 关联的tab
  			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_mainbody where type_='tab' and pid="+configid+" and  "+DBFunction.dbf_isnull(con)+"( pcol,0)="+pcol+" order by displayorder asc");
  			FF.log(ds.getSelect());
  			StringBuffer tsb=new StringBuffer();
  			String title;
  			// The id prefix is unique per parent row and column. It names the tab4 script object,
  			// and tab ids follow it as prefix_0, prefix_1 and so on.
  			String idprefix ="desktop_tab_"+configid+"_"+pcol;
  			
  			tsb.append("<SCRIPT language='javascript' >\r\n"
  					+"var  "+ idprefix+"=new tab4( '"+idprefix+"');\r\n"
  			);
  			ds.retrieve();
  			for(int i=0;i< ds.getRowCount();i++){
  				// Captions come from column 1 of each child row; subject captions are wrapped in a
  				// link to the subject page.
  				title=getBlockTitle(request, con,user, unit, ds, i, 1);
  				//如果itemtype=subject 标题链接到主题
  				String itemType=ds.getString(i, "itemtype1");
  				if( itemType.equals("subject") ){
  					title="<a href=\"subject.jsp?subjectid="+ds.getInt(i,"subject_id1")+"\" target=\"_blank\">"+title+"</a>";
  				}
  				tsb.append(  idprefix+".addTab('"+title+"','"+idprefix+"_"+i+"' );\r\n"
  				);
  	  		    
  			}
  			tsb.append( idprefix+".create();\r\n ")
  			.append("</script>\r\n");
  			if( p>=0){ sb.replace( p,  p+6 , tsb.toString() );}
  			
  			String findWhat="valign=center";
  			// Only text before the title position is searched, and that text is unchanged by the
  			// replacement. The last "valign=center" there, usually the title cell, becomes
  			// "valign=bottom". A match at position 0 is left unchanged.
  			p= p>=0 ? sb.substring(0,p).lastIndexOf(findWhat) : -1;
  			if( p>0){ sb.replace( p,  p+findWhat.length() , "valign=bottom" );}
  			
  			//---------找@more的位置，使页面不出现”更多“，先找到最后一个<a>,之后找到第一个</a>，两者都找到时去除
  			p= sb.indexOf("@more");
  			if( p>=0){
  				// The whole anchor around @more is removed, from the last "<a" before it to the
  				// first "</a>" after it, and only when both are found.
  				int pa1= sb.substring(0,p).lastIndexOf("<a");
  				int pa2=sb.indexOf("</a>", p);
  				if( pa1>0 && pa2 >0){
  					//去除整个【更多】
  					sb.replace( pa1,  pa2+4, "");
  				}
  			}
  			String body=$BuildMainBodyHTML(request, con ,user,unit,bmid,"tab",user.getId(),configid,pcol,idprefix+"_");
  			
  			p= sb.indexOf("@body");
  			if( p>=0){ sb.replace( p,  p+5 , "<div style='height:5px; font-size:5px;'></div>"+body );} 
  			
  			sb.append("<SCRIPT language='javascript' >\r\n");
  			// Shows the first tab once the bodies are in the page.
  			sb.append(  " "+idprefix+".showTab('"+idprefix+"_0');\r\n");
  			sb.append("</script>\r\n");
  			
  			
  			// overflow-x:hidden keeps wide tab content from widening the page.
  			String ret= "<div style='width:100%; overflow-x:hidden; '>"+ sb.toString()+ "</div>";
  			return ret;

  		}	
  		
  		
	    	public static String BuildIFrameHTML(HttpServletRequest request, Connection con ,String title,String url,int height,int refreshSecond, int boxid, int unit)
  		{
			String box = NewsUtil.GetBox(request, con, boxid, false,unit);
			StringBuffer sb=new StringBuffer(box); 
			int p;
			p= sb.indexOf("@title");
			if( p>=0){ sb.replace( p,  p+6,"&nbsp;"+title);} 
			// <a href='@more'>
			p= sb.indexOf("<a href='@more'>");
			
			String guid=DataStoreFactory.newGUID();
			
			if( p>=0){
				
				// Everything from the anchor's start up to, but not including, its "</a>" becomes
				// three buttons: scroll the window to the top, scroll this box to the top, and
				// reload the frame by its GUID.
				int p2 = sb.indexOf("</a>",p);
				if( p2>p){
					// The box is scrolled to its own offset minus 58 pixels, and never above 0.
					sb.replace( p, p2 ,"<img class=asbutton onclick=\" window.scrollTo(0,0 );\" src='image/move_top11.gif' title='返回到窗口的最上面'>&nbsp;<img class=asbutton onclick=\"var p= getOffsetTop(this ) -55-3; if( p<0){ p=0;} window.scrollTo(0,p  );\" src='image/move_up11.gif' title='显示到窗口的最上面'>&nbsp;<img class=asbutton onclick=\"reloadIFrame('"+guid+"');\"  title='"+(refreshSecond>0?"每"+refreshSecond+"秒会自动刷新，":"")+"点击这里立即刷新' src='image/refresh811.gif' >" );
				}
			}			
	        		 
			String t="<iframe  id="+guid+"  frameborder=0 style=\" width:100%; ";
			// A height of 0 lets SetCwinHeight size the frame when it loads; any other value fixes
			// the height in pixels.
			if( height ==0){t += " \"   onload=\"SetCwinHeight(this)\" ";}
			else{t += " height:"+height+"px;\" ";}
			t += " src=\""+url+"\" ></iframe> ";
			
			p= sb.indexOf("@body");
			if( p>=0){ sb.replace( p,  p+5 ,  t);} 
    		// A positive refreshSecond reloads the frame on a timer; 30 seconds becomes
    		// setInterval with 30000 ms.
    		if (refreshSecond > 0) {
    			sb.append("<script type='text/javascript'>setInterval(\"reloadIFrame('" + guid + "')\"," + refreshSecond * 1000 + ");</script>");
    		}
  			String ret=sb.toString();
  			return ret;

  		}	
  		
  		  public static String NewsID2Title(Connection con ,int id){
  	    	String sql="select title from news_news where id="+id;
  	    	DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
  	    	 ds.retrieve();
  	    	 // When the id has no news row, a blank row is inserted so that row 0 exists for the
  	    	 // read below.
  	    	 if(   ds.getRowCount()==0){
  	    		ds.insertRow(0);
  	    	 }
  	    	 return  ds.getString(0, "title");
  		}
  		
  		public static   void clearAllNewsCache(){
  			// The main body clear is delayed by DelayRun, so those entries may still be present
  			// when this method returns, while the side bar and news HTML clears run in this call.
  			clearMainBodyHTMLCache();
  			clearSideBarHTMLCache();
  			NewsUtil.clearNewsHTMLCache();
  		}
  		

		

}
