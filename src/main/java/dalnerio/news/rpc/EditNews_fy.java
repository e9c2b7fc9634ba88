/*
 * Answers remote calls that write and manage news items, each returning a tagged reply such as
 * <ok>true</ok><id>…</id> or <ok>false</ok><error>…</error>. The static Edit saves one item. The
 * instance Edit overloads only supply defaults and the logged-in user, and sharedTo reuses Edit to
 * keep copies linked to a source through id_ref. Assess moves items through the state column 1 → 2
 * → 3 → 0, and DeAssess moves them back, with NewsUtil rebuilding the tasks at each step. Methods
 * that open a connection from DBF release it in finally, and most calls that change items clear
 * the list caches of the subjects they touched.
 */
package dalnerio.news.rpc;

import IM.server.Server;

import System.WiseScript;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;
import jun.db.util.ZDataParser;

import org.apache.regexp.RE;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.util.NodeList;
import org.json.JSONArray;
import org.json.JSONObject;

import sms.SMSMsg;
import sms.SMSPool;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.sollevex.ExtendedFunction;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.flow.jsprpc.MyFlowManage;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.rpc.FavoriteClassManage;
import dalnerio.news.jstl.NewsInfo;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.news.jstl.SubjectInfoCache;
import dalnerio.util.Escape;
import dalnerio.util.FF;
import dalnerio.util.REConst;

/**
 * Instance methods read the current HTTP request through the inherited request(). The static
 * methods take the request and connection as arguments so that other code, such as sharedTo and
 * Assess, can call them.
 */
public class EditNews_fy extends RemoteScripting
{
	@Override
	public boolean mustLogin( String funcName )
	{
		if( funcName.equals("ballot") ) return false;
		if( funcName.equals("Edit") ) return false;
		return true;
	}
	
	/**
	 * The body is empty, so messages passed to log on this object are dropped.
	 */
	@Override
	public void log(String msg) 
	{
	}
	
	/**
	 * This is the fullest instance overload. It forwards every field to the static Edit with the
	 * current request, the logged-in user's id, a null tag and an empty id_ref, so it always saves
	 * an item of its own rather than a linked copy.
	 */
	public String Edit( String guid , String Title, 
			String  	Origin, 
			String		Keyword, 
			String		Revert,
			String		Subject_ID,
			String		Topic_ID,
			String		persistdate,
			String		autotitle,
			String		research,
			String		announce,
			String		Content, 
			String		autopop, 
			String		automove, 
			String		popwidth, 
			String		popheight, 
			String		popleft, 
			String      poptop ,
			String      critiqueanonymous ,
			String      researchanonymous,
			String      critiquewriteback,
			String      researchshowaswriteback,
			String      researchwithwriteback,
			
			String      price_ls,
			String      price_db,
			String      price_js,
			
			String      allProperty,
			String      displayOrder,
			String      needsendsms,
			String      needsendinnermail,
			String      needsendsmsto,
			String      showsmsreceived,
			String      researchtitle,
			String      isprivate,
			String      answer,
			String      isDraft,
			String      processID ,
			String      smscontent,
			String      commodity
			)
	{
		User user = User.getUserFromRequest(request());
		
		return Edit( request()	, guid , Title, 
				  Origin, 
				  Keyword, 
				  Revert,
				  Subject_ID,
				  Topic_ID,
				  persistdate,
				  autotitle,
				  research,
				  announce,
				  Content, 
				  autopop, 
				  automove, 
				  popwidth, 
				  popheight, 
				  popleft, 
				  poptop , user.getId() ,
				  null,
				  critiqueanonymous,
				  researchanonymous,
				  critiquewriteback,
				  researchshowaswriteback,
				  researchwithwriteback,
				  
				  price_ls,
				  price_db,
				  price_js,
				  
				  allProperty,
				  displayOrder,
				  needsendsms,
				  needsendinnermail,
				  needsendsmsto,
				  showsmsreceived,
				  researchtitle,
				  isprivate,
				  answer,
				  isDraft,
				  processID,
				  "" ,
				  smscontent,
				  commodity);
	}
	
	/**
	 * Behaves like the fullest overload but passes commodity as an empty string. That empty value
	 * makes the static Edit throw when the chosen subject is configured as goods.
	 */
	public String Edit( String guid , String Title, 
			String  	Origin, 
			String		Keyword, 
			String		Revert,
			String		Subject_ID,
			String		Topic_ID,
			String		persistdate,
			String		autotitle,
			String		research,
			String		announce,
			String		Content, 
			String		autopop, 
			String		automove, 
			String		popwidth, 
			String		popheight, 
			String		popleft, 
			String      poptop ,
			String      critiqueanonymous ,
			String      researchanonymous,
			String      critiquewriteback,
			String      researchshowaswriteback,
			String      researchwithwriteback,
			
			String      price_ls,
			String      price_db,
			String      price_js,
			
			String      allProperty,
			String      displayOrder,
			String      needsendsms,
			String      needsendinnermail,
			String      needsendsmsto,
			String      showsmsreceived,
			String      researchtitle,
			String      isprivate,
			String      answer,
			String      isDraft,
			String      processID,
			String      smscontent
			)
	{
		User user = User.getUserFromRequest(request());
		
		return Edit( request()	, guid , Title, 
				  Origin, 
				  Keyword, 
				  Revert,
				  Subject_ID,
				  Topic_ID,
				  persistdate,
				  autotitle,
				  research,
				  announce,
				  Content, 
				  autopop, 
				  automove, 
				  popwidth, 
				  popheight, 
				  popleft, 
				  poptop , user.getId() ,
				  null,
				  critiqueanonymous,
				  researchanonymous,
				  critiquewriteback,
				  researchshowaswriteback,
				  researchwithwriteback,
				  
				  price_ls,
				  price_db,
				  price_js,
				  
				  allProperty,
				  displayOrder,
				  needsendsms,
				  needsendinnermail,
				  needsendsmsto,
				  showsmsreceived,
				  researchtitle,
				  isprivate,
				  answer,
				  isDraft,
				  processID,
				  "" ,
				  smscontent,
				  "");
	
	}
	/**
	 * Forwards smscontent, commodity and id_ref as empty strings and everything else unchanged.
	 */
	public String Edit( String guid , String Title, 
			String  	Origin, 
			String		Keyword, 
			String		Revert,
			String		Subject_ID,
			String		Topic_ID,
			String		persistdate,
			String		autotitle,
			String		research,
			String		announce,
			String		Content, 
			String		autopop, 
			String		automove, 
			String		popwidth, 
			String		popheight, 
			String		popleft, 
			String      poptop ,
			String      critiqueanonymous ,
			String      researchanonymous,
			String      critiquewriteback,
			String      researchshowaswriteback,
			String      researchwithwriteback,
			
			String      price_ls,
			String      price_db,
			String      price_js,
			
			String      allProperty,
			String      displayOrder,
			String      needsendsms,
			String      needsendinnermail,
			String      needsendsmsto,
			String      showsmsreceived,
			String      researchtitle,
			String      isprivate,
			String      answer,
			String      isDraft,
			String      processID
			)
	{
		User user = User.getUserFromRequest(request());
		
		return Edit( request()	, guid , Title, 
			  Origin, 
			  Keyword, 
			  Revert,
			  Subject_ID,
			  Topic_ID,
			  persistdate,
			  autotitle,
			  research,
			  announce,
			  Content, 
			  autopop, 
			  automove, 
			  popwidth, 
			  popheight, 
			  popleft, 
			  poptop , user.getId() ,
			  null,
			  critiqueanonymous,
			  researchanonymous,
			  critiquewriteback,
			  researchshowaswriteback,
			  researchwithwriteback,
			  
			  price_ls,
			  price_db,
			  price_js,
			  
			  allProperty,
			  displayOrder,
			  needsendsms,
			  needsendinnermail,
			  needsendsmsto,
			  showsmsreceived,
			  researchtitle,
			  isprivate,
			  answer,
			  isDraft,
			  processID,
			  "" ,
			  "",
			  "");

	}
	/**
	 * This is the shortest overload. Besides empty processID, id_ref, smscontent and commodity, it
	 * forces answer to "" and isDraft to "true". The static Edit then keeps the submitted Content
	 * but replaces the empty answer with the one already stored.
	 */
	public String Edit( String guid , String Title, 
			String  	Origin, 
			String		Keyword, 
			String		Revert,
			String		Subject_ID,
			String		Topic_ID,
			String		persistdate,
			String		autotitle,
			String		research,
			String		announce,
			String		Content, 
			String		autopop, 
			String		automove, 
			String		popwidth, 
			String		popheight, 
			String		popleft, 
			String      poptop ,
			String      critiqueanonymous ,
			String      researchanonymous,
			String      critiquewriteback,
			String      researchshowaswriteback,
			String      researchwithwriteback,
			
			String      price_ls,
			String      price_db,
			String      price_js,
			
			String      allProperty,
			String      displayOrder,
			String      needsendsms,
			String      needsendinnermail,
			String      needsendsmsto,
			String      showsmsreceived,
			String      researchtitle,
			String      isprivate
			)
	{
		User user = User.getUserFromRequest(request());
		
		return Edit( request()	, guid , Title, 
			  Origin, 
			  Keyword, 
			  Revert,
			  Subject_ID,
			  Topic_ID,
			  persistdate,
			  autotitle,
			  research,
			  announce,
			  Content, 
			  autopop, 
			  automove, 
			  popwidth, 
			  popheight, 
			  popleft, 
			  poptop , user.getId() ,
			  null,
			  critiqueanonymous,
			  researchanonymous,
			  critiquewriteback,
			  researchshowaswriteback,
			  researchwithwriteback,
			  
			  price_ls,
			  price_db,
			  price_js,
			  
			  allProperty,
			  displayOrder,
			  needsendsms,
			  needsendinnermail,
			  needsendsmsto,
			  showsmsreceived,
			  researchtitle,
			  isprivate,
			  "" ,
			  "true",
			  "",
			  "",
			  "" ,
			  "");

	}
	

	/**
	 * Creates or updates the news row identified by guid and replies with guid, id and workid, or
	 * with the exception message. isDraft decides which texts are kept: "false" keeps the stored
	 * body and takes the submitted answer, "true" takes the submitted body and keeps the stored
	 * answer, and any other value, such as "double" from sharedTo, takes both as passed. A
	 * non-empty id_ref marks the row as a copy and blanks both texts. A UserID below zero means an
	 * anonymous writer.
	 */
	public static String Edit( HttpServletRequest request, 
							String guid , String Title, 
							String  	Origin, 
							String		Keyword, 
							String		Revert,
							String		Subject_ID,
							String		Topic_ID,
							String		persistdate,
							String		autotitle,
							String		research,
							String		announce,
							String		Content, 
							String		autopop, 
							String		automove, 
							String		popwidth, 
							String		popheight, 
							String		popleft, 
							String      poptop ,
							int         UserID,
							String      tag ,
							String      critiqueanonymous,
							String      researchanonymous,
							String      critiquewriteback,
							String      researchshowaswriteback,
							String      researchwithwriteback,
							
							String      price_ls,
							String      price_db,
							String      price_js,
							
							String      allProperty,
							String      displayOrder,
							String      needsendsms,
							String      needsendinnermail,
							String      needsendsmsto,
							String      showsmsreceived,
							String      researchtitle,
							String      isprivate,
							String      answer,
							String      isDraft,
							String      processID ,
							String      id_ref ,
							String      smscontent , 
							String      commodity)
	{
		// The connection obtained here serves every step below, including the nested sharedTo
		// call. It is released in finally whatever the outcome.
		DBF dbf = DBF.getInstance();
		System_BaseInfo gInfo = System_BaseInfo.getInstance(request);
		Connection con = null;
		String ret;
		try 
		{
			con = dbf.getConnection();
			
			// Null text fields become empty, and a null or empty Topic_ID becomes "0". This keeps
			// the setValue calls and the keyword split further down from receiving null.
			if (Origin == null)
				Origin = "";
			if (Keyword == null)
				Keyword = "";
			if (Revert == null)
				Revert = "";
			if (Topic_ID == null)
				Topic_ID = "0";
			if (Topic_ID.equals(""))
				Topic_ID = "0";
			int oldsubject = 0;
			
			// Every match of this home URL is removed from Content a few lines below.
			String s1 =   Server.getHomeURL() ;
			
			Sequence.InitSequence(con, "news_news.id", " select max(id) from news_news ");
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from news_news");
			ds.setUpdateProperty("news_news", "id", "*|~id", "id");
			// Loads the row whose guid matches, with quoteSQL doubling any single quotes. Zero
			// rows means a new item, which is handled further down.
			ds.retrieve("guid='" + quoteSQL(guid) + "'");

			// With isDraft "false", the submitted Content is replaced by the stored body, so such
			// a save changes metadata and answer but not the body.
			if (isDraft.equals("false"))
			{
				Content = ds.getString(0, "content");
			}
			// With isDraft "true", the stored answer wins over the submitted one.
			if (isDraft.equals("true"))
			{
				answer = ds.getString(0, "answer");
			}
			// Copies made through sharedTo carry the source id in id_ref, and their body and
			// answer are kept empty whatever isDraft says.
			if (!id_ref.equals(""))
			{
				Content = "";
			}
			if (!id_ref.equals(""))
			{
				answer = "";
			}
			// String.replaceAll treats the home URL as a regular expression, so a '.' in it
			// matches any character.
			Content = Content.replaceAll(s1, "");
			
			
			boolean isNewNews = false;
			// When no row is stored, a fresh row is added and given a newly generated GUID in both
			// guid and gguid. This replaces the guid the caller sent, and the new one is what the
			// reply returns.
			if (ds.getRowCount() == 0)
			{
				ds.insertRow(0);
				guid = DataStoreFactory.newGUID();
				ds.setValue(0, "guid", guid);
				ds.setValue(0, "gguid", guid);
				isNewNews = true;
				
			}
			// The writer's group code is stored on a reset row and is used later to choose
			// notification recipients.
			String groupCode = User.groupCodeOfSomeone(con, UserID);
			// Loads the subject's configuration row. Its flags steer the rest of the save: flowid,
			// newispublish, goods, needaudit1, audit1ispublish, new_anonymous, defaultkeys and the
			// clone settings. The same data store is written back near the end when new keywords
			// are merged into defaultkeys.
			DataStore_2 dsConfig = DataStoreFactory.newDataStore(con, "select * from news_subject where id=" + FF.String2Int(Subject_ID));
			dsConfig.setUpdateProperty("news_subject", "id", "*", "id");
			dsConfig.retrieve();
			int flowid = dsConfig.getInt(0, "flowid");
			int workid = 0;
			
			// Auto-publish applies only when the subject publishes new items directly and has no
			// flow attached. With a flow, newispublish = 1 alone does not publish the item.
			boolean subjectIsAutoAssess = dsConfig.getInt(0, "newispublish") == 1 &&  flowid == 0;

			// An existing item may not be edited anonymously. For flow subjects, the id of the
			// oa_mywork record with this guid is fetched, so no second work item is started
			// further down.
			if (isNewNews == false)
			{
				if (UserID < 0)
				{
					throw new Exception("不允许匿名修改新闻。");
				}
				if (flowid > 0)
				{
					DataStore_2 tds = DataStoreFactory.newDataStore(con,
							"select id, state  from oa_mywork where guid='" + quoteSQL(guid) + "'");
					tds.retrieve();
					workid = tds.getInt(0, "id");

				}
			}
			
			// This is a global switch. When it reads 1, an author who re-saves an item assessed by
			// someone else sends it back through the reset below.
			boolean newseditneedrecheck = FF.getIntFromMap(gInfo.GlobalConfig, "newseditneedrecheck" , 0) == 1;
			// A goods subject needs a commodity name that no other item uses. The guid<> clause
			// lets an item keep its own name when it is saved again.
			boolean isGoods = dsConfig.getInt(0,"goods")==1;
			if(isGoods){
				if(commodity.equals("")){
					throw new Exception("商品名称必须录入且必须唯一");
				}else{
					if(FF.GetIntFromSQL(con,"select id from news_news where commodity='"+quoteSQL(commodity)+"' and  guid<>'"+quoteSQL(guid)+"'")>0){ /*需要保证产品名称的唯一且保留本身在更新的数据*/
						throw new Exception("商品名称已存在，请重新设置一个名称");
					}
				}
			}
			// The reset branch runs for every new item. It runs for an existing item only when the
			// switch is on, the editor is the stored author and the editor is not the stored
			// assessor. Example: author 5, assessor 7, switch on. User 5 saves and the item drops
			// back to state 1, while user 7 saving the same item skips the reset.
			if(isNewNews  
					|| (	newseditneedrecheck  
							&& (
									UserID == ds.getInt(0,"user_id")
									&&
									UserID !=  ds.getInt(0,"assessor_id")
								)
						) )
			{
				// Anonymous writing, with a UserID below 0, is refused unless the subject's
				// new_anonymous flag is non-zero.
				if(dsConfig.getInt(0, "new_anonymous")==0&&UserID<0){
					throw new Exception("不允许匿名撰稿。");
				}
				
				// Publication, lock, top, highlight and all assessment fields are cleared. Author,
				// group and display name are taken from UserID, so a reset also makes the editor
				// the author of record.
				ds.setValue(0, "publish_date", new java.util.Date());
				ds.setValue(0, "locked", 0.0);
				ds.setValue(0, "ispicturenews", 0.0);
				ds.setValue(0, "user_id", UserID);
				ds.setValue(0, "group_id", User.getUserInfo(UserID, "groupid"));
				ds.setValue(0, "user_showname", User.UserID2ShowName(UserID));
				ds.setValue(0, "groupcode", groupCode);
				ds.setValue(0, "assessor_id", 0.0);
				ds.setValue(0, "audit1_id", 0.0);
				ds.setValue(0, "audit2_id", 0.0);
				
				ds.setValue(0, "totop", 0.0);
				ds.setValue(0, "locked", 0.0);
				ds.setValue(0, "issoul", 0.0);
				ds.setValue(0, "tag", tag);
				// readcount, critiquecount and workstate are written back with their current
				// values, so a reset keeps the counters and flow state.
				ds.setValue(0, "readcount", ds.getInt(0, "readcount"));
				ds.setValue(0, "lastviewdate", new java.util.Date());
				ds.setValue(0, "isrss", 0.0);
				ds.setValue(0, "critiquecount", ds.getInt(0, "critiquecount"));
				// workstate 是流程期间的状态，state是最终待发布和发布的状态
				ds.setValue(0, "workstate", ds.getInt(0, "workstate"));
				// State 1 with isautopublished 0 is the default outcome of a reset, and the
				// subject checks below may override state and statetip.
				ds.setValue(0, "state", 1.0);

				ds.setValue(0, "isautopublished", 0.0);
				
				// needaudit1 only changes the status text here. The first-review tasks themselves
				// are built after the row is saved.
				if (dsConfig.getInt(0, "needaudit1") == 1)
				{
					if( dsConfig.getInt(0, "audit1ispublish") == 1 )
						ds.setValue(0, "statetip", "等待初审，初审通过后立即发布");
					else
						ds.setValue(0, "statetip", "拟稿完成，等待初审");
				}

				// Auto-publish overrides the values above with state 0 and the writer as assessor.
				// When the writer id is not positive, user 1 is recorded instead, so an anonymous
				// item shows as assessed by user 1.
				if (subjectIsAutoAssess)
				{
					ds.setValue(0, "isautopublished", 1.0);
					ds.setValue(0, "assessor_id", UserID > 0 ? UserID : 1);
					ds.setValue(0, "assessor_date", new java.util.Date() );
					ds.setValue(0, "state", 0.0);
					ds.setValue(0, "statetip", "拟稿完成，并已自动发布");
				}

				// Write permission is checked after the fields are set but before any update, so a
				// refusal leaves the news row unsaved.
				if( !NewsUtil.canWriteNewsInSubject(con, FF.String2Int(Subject_ID), UserID) )
				{
					throw new Exception("您无权在此栏目中拟稿。");
				}

				// flowid is copied from the subject only on reset, so an item saved without a
				// reset keeps the flow it already had.
				ds.setValue(0, "flowid", flowid);

			}
			else
			{
				// Without a reset, only the previous subject is remembered, so the caches of both
				// old and new subject can be cleared if the item moved.
				oldsubject = ds.getInt(0, "subject_id");
			}

			// The fields from here on are written on every save, whether or not a reset ran.
			ds.setValue(0, "id_ref", id_ref);
			ds.setValue(0, "title", Title);
			ds.setValue(0, "origin", Origin);
			ds.setValue(0, "smscontent", smscontent);
			ds.setValue(0, "keyword", Keyword);
			ds.setValue(0, "revert_", Revert);
			ds.setValue(0, "subject_id", Subject_ID);
			// Stores Subject_ID through WiseScript under the per-user key "<UserID>\last_subject"
			// in wise_config.
			WiseScript.SetScript(con, "wise_config", UserID + "\\last_subject", Subject_ID);
			ds.setValue(0, "topic_id", Topic_ID);
			ds.setValue(0, "persistdate", persistdate);
			ds.setValue(0, "critiqueanonymous", critiqueanonymous);
			ds.setValue(0, "researchanonymous", researchanonymous);
			ds.setValue(0, "critiquewriteback", critiquewriteback);
			ds.setValue(0, "researchshowaswriteback", researchshowaswriteback);
			ds.setValue(0, "researchwithwriteback", researchwithwriteback);
			ds.setValue(0, "commodity", commodity);  
			ds.setValue(0, "price_ls", price_ls);
			ds.setValue(0, "price_db", price_db);        
			ds.setValue(0, "price_js", price_js);
			ds.setValue(0, "displayorder", displayOrder);
			ds.setValue(0, "needsendsms", needsendsms);
			ds.setValue(0, "needsendinnermail", needsendinnermail);
			ds.setValue(0, "needsendsmsto", needsendsmsto);
			ds.setValue(0, "researchtitle", researchtitle);
			ds.setValue(0, "isprivate", isprivate);
			
			//只有自己修改的新闻，才修改自己的备份
			if( ds.getInt(0, "user_id") == UserID  )
			{
				ds.setValue(0, "isprivate0", isprivate);
			}
			
			//处理网页中的图片连接
			Content = FF.removeAbsoluteURLPath(request, Content);
			
			// This first pass over the body's img tags resizes sized uploads, collects the image
			// list and picks the preview image.
			Parser parser = Parser.createParser(Content, "UTF-8");
			String FirstPicture = "";
			NodeList list = parser.extractAllNodesThatMatch(new NodeClassFilter(ImageTag.class));
			Node node = null;
			int IsPicture = 0;
			boolean smallImgChecked = false;
			JSONArray imgList = new JSONArray();

			/* 把文章中设置了宽高样式的上传图片，按样式尺寸压缩 */
			for (int k = 0; k < list.size(); k++)
			{
				node = list.elementAt(k);
				ImageTag imgTag = (ImageTag) node;

				String style = imgTag.getAttribute("style");
				String alt = imgTag.getAttribute("alt");
				if( style == null)
				{
					style = "";
				}

				style = style.toLowerCase();

				// The two patterns capture the integer in width:…px and height:…px of the
				// lower-cased style, with paren group 1 holding the number. Both must match, so an
				// image with only a width set is left alone.
				RE re = new RE(REConst.space + "width" + REConst.space + ":"
						+ REConst.space + "(" + REConst.integer + ")" + REConst.space + "px");
				RE re2 = new RE(REConst.space + "height" + REConst.space + ":"
						+ REConst.space + "(" + REConst.integer + ")" + REConst.space + "px");
				if (re.match(style) && re2.match(style))
				{
					int width = FF.String2Int(style.substring(re.getParenStart(1), re.getParenEnd(1)));
					int height = FF.String2Int(style.substring(re2.getParenStart(1), re2.getParenEnd(1)));

					String imgurl = imgTag.getImageURL();
					// Only URLs containing /upload/ are resized. The part of the URL from /upload/
					// onwards is appended to System_BaseInfo.AppRoot to locate the file, e.g. a
					// URL ending in /upload/a/b.png maps to AppRoot + "/upload/a/b.png".
					int p = imgurl.indexOf("/upload/");
					if( p >= 0 )
					{
						String file = System_BaseInfo.AppRoot + imgurl.substring(p);
						int t = FF.resizePicture(file, width, height);
						// When FF.resizePicture returns 2, every occurrence of the URL in Content
						// is renamed to a .jpg extension, e.g. /upload/a/b.png → /upload/a/b.jpg.
						// The node still holds the old URL, so imgList and smallimg record the
						// address from before the rename.
						if( t == 2 )
						{
							String newimgurl = imgurl.substring(0, imgurl.lastIndexOf(".")) + ".jpg";
							Content = FF.replaceAll(Content, imgurl , newimgurl );
						}
					}
				}
				
				// FirstPicture is overwritten for each image, so after the loop it holds the last
				// one. Each image also goes into imgList with its alt text as the caption.
				FirstPicture = imgTag.getImageURL();
				JSONObject img = new JSONObject();
				img.put("url", FirstPicture);
				img.put("caption", alt);
				imgList.put(img);

				// 只要当前预览图不是手动上传的预览图（news_编号），就把文章中的第一张图片作为预览图
				if ((FirstPicture.indexOf("/upload/") >= 0 || FirstPicture
						.indexOf("customize") >= 0) && smallImgChecked == false
						)
				{
					
					// Preview candidates are images under /upload/ or customize paths, considered
					// only until one has been taken. An empty smallimg takes the candidate at
					// once.
					if (ds.getString(0, "smallimg").equals(""))
					{
						ds.setValue(0, "smallimg", FirstPicture);
						ds.setValue(0, "ispicturenews", 1.0);
						smallImgChecked = true;
					}
					
					// A non-empty preview is replaced unless its name, without the extension, ends
					// with news_<id>. Example for id 42: ".../news_42.jpg" stays, while
					// ".../photo.jpg" is replaced by the candidate.
					String s =  ds.getString(0, "smallimg");
					int pp = s.lastIndexOf(".") ;
					if( pp > 0 )
					{
						s = s.substring(0, pp);
					}
					if( !s.endsWith("news_" + ds.getInt(0, "id")))
					{
						ds.setValue(0, "smallimg", FirstPicture);
						ds.setValue(0, "ispicturenews", 1.0);
						smallImgChecked = true;
					}
				}
			}
			
			
			// The second pass parses the Content as possibly renamed above, so the recorded
			// positions match the body that is saved. Img tags with class dalnerio_news_page_break
			// mark the page breaks.
			JSONArray pageBreak = new JSONArray();
			parser = Parser.createParser(Content, "UTF-8");
			list = parser.extractAllNodesThatMatch(new NodeClassFilter(
					ImageTag.class));
			for (int k = 0; k < list.size(); k++)
			{
				node = list.elementAt(k);
				ImageTag imgTag = (ImageTag) node;

				String className = imgTag.getAttribute("class");
				if( className == null)
				{
					className = "";
				}
				if( className.equals("dalnerio_news_page_break"))
				{
					// A synthetic first page, with begin and end 0 and an empty title, is added
					// before the first real break, so n breaks give n+1 entries. Each real entry
					// holds the tag's start and end offsets and its title attribute.
					if( pageBreak.length() == 0 )
					{
						JSONObject  pb = new JSONObject();
						pb.put("begin" , 0);
						pb.put("end" , 0);
						pb.put("title", "");
						pageBreak.put(pb); //第一页
					}
					JSONObject  pb = new JSONObject();
					pb.put("begin" , imgTag.getStartPosition());
					pb.put("end" , imgTag.getEndPosition());
					pb.put("title" , imgTag.getAttribute("title"));
					pageBreak.put(pb);
				}
			}

			ds.setValue(0, "imgcount", imgList.length());
			ds.setValue(0, "imglist", imgList.toString());

			ds.setValue(0, "content", Content);
			ds.setValue(0, "answer", answer);
			ds.setValue(0, "pagebreak", pageBreak.toString() );
			// lastmodifydate moves only when the body differs from what was loaded, so a
			// metadata-only save keeps the old date.
			if( ds.isModified(0, "content"))
			{
				ds.setValue(0, "lastmodifydate" , new Date() );
			}

			// lastcritiquedate is set to now on every save, not only when a comment arrives.
			ds.setValue(0, "lastcritiquedate", new java.util.Date());
			/* 新闻纯文本 */
			String Textcontent = FF.HTML2Text(Content).toString();
			ds.setValue(0, "textcontent", Textcontent);
			// Each save adds one to readcount.
			int readcount = ds.getInt(0, "readcount");
			ds.setValue(0, "readcount", readcount + 1);
			ds.setValue(0, "autotitle", autotitle);
			/* 调研 */
			ds.setValue(0, "research", research);
			ds.setValue(0, "announce", announce);
			/* AutoPop , AutoMove */
			ds.setValue(0, "autopop", autopop);
			ds.setValue(0, "automove", automove);
			ds.setValue(0, "popwidth", popwidth);
			ds.setValue(0, "popheight", popheight);
			ds.setValue(0, "popleft", popleft);
			ds.setValue(0, "poptop", poptop);
			ds.setValue(0, "showsmsreceived", showsmsreceived);

			// A unit of 0 is filled from the writer's unit. The resulting unit is also used to
			// select the property configuration below.
			if (ds.getInt(0, "unit") == 0)
				ds.setValue(0, "unit", User.UserID2UnitID(UserID));

			int unit = ds.getInt(0, "unit");
			// This is the first write of the row. A failure throws the data store's message, and
			// nothing after this point runs.
			if (ds.update(true) == false)
			{
				throw new Exception(ds.getError().getMessage());
			}

			// When a flow step calls Edit, the answer is also stored in newsanswer of that
			// oa_mywork_process row.
			if (!processID.equals(""))
			{
				DataStore_2 processDS = DataStoreFactory.newDataStore(con,
						"select id , newsanswer  from oa_mywork_process  ");
				processDS.setUpdateProperty("oa_mywork_process", "id", "*", "id");
				processDS.retrieve(" id=" + FF.String2Int(processID));
				processDS.setValue(0, "newsanswer", answer);
				if (processDS.update(true) == false)
				{
					throw new Exception(processDS.getError().getMessage());
				}
			}

			// Clears the list caches of the current subject and its parents. When Title matches a
			// subject custom-content key, the body is also stored as that subject's custom
			// content.
			int currentSubject = FF.String2Int(Subject_ID);
			SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,currentSubject, "");

			String subjectCustomContentKey = SubjectInfoCache.isSubjectCustomContent(Title);
			if( subjectCustomContentKey != null )
			{
				SubjectInfoCache.setSubjectCustomContent(currentSubject, Content );
			}
			
			// An item that moved also clears the caches of the subject it left.
			if( oldsubject != 0 && oldsubject != currentSubject )
			{
				SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,oldsubject, "");
			}
			
			// Re-reads by guid to obtain the id assigned to a newly inserted row. Anything but
			// exactly one row aborts the save.
			ds.retrieve(" guid='" + quoteSQL(guid) + "'");
			if( ds.getRowCount() != 1 ) throw new Exception("取数据错误");
			
			int newsID = ds.getInt(0, "id");
			
			// Linked copies, meaning rows whose id_ref is this id, take this row's title, publish
			// date, preview, picture flag and modify date.
			FF.SafeExecute(con, "update news_news set ( title, publish_date,smallimg , ispicturenews,lastmodifydate ) =  "
					+ " (select title, publish_date,smallimg , ispicturenews,lastmodifydate  from news_news where id="
					+ newsID + "  ) "
					+ "  where id_ref=" + newsID 
			);

			// allProperty maps property names to values. For each property in the subject's
			// configuration, the existing news_property row with that name is reused or a new one
			// is added. The value goes into the column named by its type plus an underscore, e.g.
			// type int writes int_. Names missing from the JSON are stored as empty strings, and
			// an empty object skips the block.
			JSONObject pjs = new JSONObject(allProperty);
			if( pjs.length() > 0 )
			{
				DataStore_2 dsProperty = DataStoreFactory.newDataStore(con, "select * from news_property where  news_id=" + newsID );
				dsProperty.setUpdateProperty("news_property", "id", "*|~id", "id");
				dsProperty.retrieve();
				
				JSONArray config = NewsUtil.getSubjectPropertyConfig( con , unit , FF.String2Int(Subject_ID));
				for( int i = 0 ; i < config.length(); i++)
				{
					JSONObject item = config.getJSONObject(i);
					String name = item.getString("name", "");
					String type = item.getString("type", "");
					
					int row = dsProperty.find(" propertyname==\"" + name + "\" ",0,9999);
					if( row < 0 )
					{
						row = dsProperty.insertRow(999);
					}
					dsProperty.setValue(row, "unit", unit);
					dsProperty.setValue(row, "news_id", newsID);
					dsProperty.setValue(row, "propertyname", name);
					dsProperty.setValue(row, "propertytype", type);
					String value = pjs.getString(name, "");
					dsProperty.setValue(row, type + "_", value);
				}
				if (dsProperty.update(true) == false)
				{
					throw new Exception(dsProperty.getError().getMessage());
				}
			}

			// A flow subject starts one work item, only when none exists yet, using this guid as
			// the link and Title as the subject. The returned id is saved in workid by a second
			// update, and an error reply from MyFlowManage.Edit aborts with its error text.
			if( flowid > 0 )
			{
				if( workid == 0 )
				{
					String id = "0";
					String noflow = "0";
					int templateid = FlowUtil.getTemplateIDOfFlow(con, flowid);
					int owner = UserID;
					String subject = Title;
					String querymobile = "";
					String level = "0";
					String rq = FF.GetChineseFormatedDate(new java.util.Date());
					String data = "";

					String thirdData = "";
					String firstStepThirdData = "";
					int pworkid = 0;

					String s = MyFlowManage.Edit(request, con, owner, id, flowid + "",
							templateid + "", "", subject, noflow, querymobile, guid,
							level, rq, data, thirdData, firstStepThirdData, pworkid);
					ZDataParser zdp = new ZDataParser(s);
					// ok defaults to "true" when the reply lacks it, so only an explicit non-true
					// value counts as failure.
					if (zdp.get("ok", "true").equalsIgnoreCase("true") == false)
					{
						throw new Exception(zdp.get("error", ""));
					}
					workid = zdp.get("id", 0);
					ds.setValue(0, "workid", workid);
					if (ds.update(true) == false)
					{
						throw new Exception(ds.getError().getMessage());
					}
				}
			}
			else
			{
				// Without a flow, first-review tasks are built when the subject needs first review
				// and one of two things holds. Either no first reviewer is recorded yet, or first
				// review publishes and the item is not yet in state 0.
				int audit1ispublish = dsConfig.getInt(0, "audit1ispublish");
				if( dsConfig.getInt(0, "needaudit1") == 1 && 
					( ds.getInt(0, "audit1_id") == 0 || 
					  ( 
					   audit1ispublish==1 && ds.getInt(0,"state") != 0
					  )
					)
				  )
				{
					NewsUtil.buildAudit1(request, con, newsID,
										ds.getInt(0, "user_id"),
										ds.getString(0, "groupcode"), dsConfig);
				}

				// Notifications go out only when assessor_id is positive and the saved row asks
				// for SMS or internal mail. The recipient rule in needsendsmsto is re-read from
				// the saved row.
				boolean needSendSMS = ds.getInt(0, "needsendsms") == 1;
				boolean needSendInnerMail = ds.getInt(0, "needsendinnermail") == 1;

				if( ds.getInt(0, "assessor_id") > 0 && 
					(needSendSMS || needSendInnerMail )
				  )
				{
					needsendsmsto = ds.getString(0, "needsendsmsto");

					ArrayList  actorList = new ArrayList();
					// Recipients come back from NewsUtil.getUserListByConfig as Integer user ids.
					NewsUtil.getUserListByConfig(con, needsendsmsto, groupCode, actorList);
					
					// news_smslog keeps one row per user and message type, with 1 for SMS and 2
					// for internal mail. These rows stop repeated saves from notifying the same
					// user twice.
					DataStore_2 smsLog = DataStoreFactory.newDataStore(con, "select * from news_smslog");
					smsLog.setUpdateProperty("news_smslog", "id", "*|~id", "id");
					smsLog.retrieve("news_id=" + newsID);
					// The message text is Title followed by smscontent. An optional reply hint
					// carrying the news id is added, and the subject's smsprefix and smssuffix are
					// wrapped around the whole.
					String info = Title + smscontent;

					if (ds.getInt(0, "showsmsreceived") == 1)
					{
						info += "\r\n 回复 1#" + newsID + " 表示您已经收到本提醒";
					}
					
					//根据栏目配置为提醒内容添加前缀，后缀
					HashMap subjectConfig = SubjectInfoCache.getSubjectConfig(con, currentSubject);
					info = FF.getStringFromMap( subjectConfig, "smsprefix", "") + info + FF.getStringFromMap(
									subjectConfig, "smssuffix", "");
					
					for( int ti = 0 ; ti < actorList.size() ; ti++ )
					{
						int uid = ((Integer)actorList.get(ti)).intValue();

						if( needSendSMS )
						{
							if( smsLog.find( " msgtype=1 and user_id==" + uid ,0,999999) < 0 )
							{
								int trow = smsLog.insertRow(0);
								smsLog.setValue(trow, "news_id", newsID);
								smsLog.setValue(trow, "user_id", uid);
								smsLog.setValue(trow, "msgtype", 1.0);
								smsLog.setValue(trow, "sendsmsdate", new java.util.Date());
								smsLog.setValue(trow, "received", 0.0);
	
								// A failed send is only logged, and the loop goes on. The SMS log
								// row is written only after SMSPool.newSendTask returns without an
								// exception.
								try
								{
									SMSMsg msg = new SMSMsg(0, User.UserID2UnitID(uid),User.getMobile(uid), info);
									SMSPool.newSendTask(con, msg);
									smsLog.update(true);
								}
								catch ( Exception er )
								{
									FF.log("新闻" + Title + " 发送短信提醒给" + uid + "出现错误：" + er.getMessage());
								}
							}
						}
						if( needSendInnerMail )
						{
							if( smsLog.find( " msgtype=2 and user_id==" + uid ,0,999999) < 0 )
							{
								int trow = smsLog.insertRow(0);
								smsLog.setValue(trow, "news_id", newsID);
								smsLog.setValue(trow, "user_id", uid);
								smsLog.setValue(trow, "msgtype", 2.0);
								smsLog.setValue(trow, "sendsmsdate", new java.util.Date());
								smsLog.setValue(trow, "received", 0.0);
								try
								{
									// Internal mail is sent as user sa. The body is a link to
									// viewnews.jsp for this subject and news id.
									ExtendedFunction.sendInnerMail(request, "sa", Title, 
											User.UserID2Name( uid ) , 
											"", 
											"<a href='viewnews.jsp?subjectid=" + Subject_ID + "&newsid=" + newsID + "' target='_blank'>" + Title + "</a>", 
											"",
											"",
											false	);
								}
								catch ( Exception er )
								{
									FF.log("新闻" + Title + " 发送内部邮件给" + uid + "出现错误：" + er.getMessage());
								}
							}
						}
					}

				}
			}

			/* 以下处理栏目的关键字字段 */
			String[] keys = Keyword.split("[\\s||\u3000]+"); // 半角空格和全角空格
			// Each keyword not already found as a substring of defaultkeys is appended after a
			// space. The split class also contains '|', so a vertical bar separates keywords too.
			// Example: defaultkeys "sports" and keywords "port news" give "sports news", because
			// "sports" already contains "port".
			String defaultkeys = dsConfig.getString(0, "defaultkeys");
			for (int i = 0; i < keys.length; i++)
			{
				if (defaultkeys.indexOf(keys[i]) < 0)
				{
					defaultkeys += " " + keys[i];
				}
			}
			dsConfig.setValue(0, "defaultkeys", defaultkeys);
			// isModified is read before the update, so the subject config cache is refreshed only
			// when the merge changed something.
			boolean subjectDefaultKeysChanged = dsConfig.isModified(0, "defaultkeys");
			dsConfig.update(true);
			if( subjectDefaultKeysChanged )
			{
				SubjectInfoCache.refreshSubjectConfigCache(con);
			}

			// Cloning needs a published, assessed item and a subject that names a target. The
			// editor's login name must also appear as a whole word in the space-separated
			// whocandoclone list; padding both sides with spaces keeps "bo" from matching "bob".
			int clonetosubjectid = dsConfig.getInt(0, "clonetosubjectid");
			// 已发布的新闻，由栏目配置中允许复制的用户保存时，复制到指定栏目
			if (ds.getInt(0, "state") == 0 && 
				ds.getInt(0, "assessor_id") > 0 && 
				clonetosubjectid > 0)
			{
				String userName = User.UserID2Name(UserID);
				String whocandoclone = " " + dsConfig.getString(0, "whocandoclone") + " ";
				if (whocandoclone.indexOf(" " + userName + " ") >= 0)
				{
					if( clonetosubjectid > 0  )
					{
						// The nested sharedTo runs Edit again for the copy, which repeats this
						// clone check against the target subject's own configuration.
						EditNews_fy.sharedTo( request, con, UserID, "," + newsID, clonetosubjectid + "");
					}
				}
			}

			// The reply uses the tagged form that ZDataParser reads elsewhere in this class.
			// workid stays 0 when no flow is attached.
			ret = "<ok>true</ok><guid>" + guid + "</guid><id>" + newsID + "</id>" + "<workid>" + workid + "</workid>";
		}
		catch (Exception e)
		{
			// Every failure, including the permission refusals thrown above, is printed and
			// returned as the error text. Writes completed before the failure are not undone here.
			System.out.println(e.getMessage());
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} 
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Doubles single quotes for SQL string literals, e.g. O'Neil → O''Neil. A null argument
	 * becomes the text "null" through String.valueOf.
	 */
	private static String quoteSQL(String s)
	{
		return String.valueOf(s).replace("'", "''");
	}

	/**
	 * Returns true only when exactly one subject row exists and its newispublish is 1. Unlike the
	 * check inside Edit, an attached flow is not considered.
	 */
	public static boolean SubjectIsAutoAssess(Connection con, int id)
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select newispublish from news_subject where id=" + id);
		ds.retrieve();

		if (ds.getRowCount() == 1)
		{
			if (ds.getInt(0, "newispublish") == 1)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return false;
	}

	/**
	 * Returns true only when exactly one subject row exists and its ispublic is 1. createCache
	 * uses this to skip non-public subjects.
	 */
	public static boolean SubjectIsPublic(Connection con, int id)
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select ispublic  from news_subject where id=" + id);
		ds.retrieve();

		if (ds.getRowCount() == 1)
		{
			if (ds.getInt(0, "ispublic") == 1)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return false;
	}
	/**
	 * Removes an item's preview image. It deletes the file at the application root joined with the
	 * stored smallimg, clears smallimg and ispicturenews, then clears the subject's caches. A
	 * missing item is reported as an error.
	 */
	public String DeleteSmallImg( String NewsID )
	{
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request());
		int UserID = user.getId();
		Connection con = null;
		String ret;
		try
		{
			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  id , ispicturenews , smallimg ,subject_id  from news_news where id="
							+ String.valueOf(NewsID));
			ds.retrieve();
			if (ds.getRowCount() == 1)
			{
				ds.setUpdateProperty("news_news", "id", "*", "id");
				String file = FF.GetAppRootRealPath(request()) + "/" + 
						ds.getString(0, "smallimg" );
				FF.DeleteFile(file);
				ds.setValue(0, "ispicturenews", 0.0);
				ds.setValue(0, "smallimg", "" );
				ds.update(true);
			}
			else
			{
				throw new Exception("已经不存在。");
			}
			// subject_id comes from the row loaded above and is only used to clear the caches.
			int subjectid = ds.getInt(0, "subject_id");
			SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,subjectid, "");

		
			ret = "<ok>true</ok>";
		} 
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} 
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * NewsIDs must put a comma before every id, e.g. ",12,15", so that "-1" + NewsIDs forms
	 * "(-1,12,15)". Every row is checked before anything is deleted, so one refusal cancels the
	 * whole batch.
	 */
	public String Delete( String NewsIDs )
	{
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request());
		int UserID = user.getId();
		Connection con = null;
		String ret;
		try
		{
			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from news_news where id in (-1" + NewsIDs + ")");
			ds.retrieve();

			for (int i = 0; i < ds.getRowCount(); i++)
			{
				int newsid = ds.getInt(i, "id");
				int author = ds.getInt(i, "user_id");
				int locked = ds.getInt(i, "locked");
				String title = ds.getString(i, "title");
				int state = ds.getInt(i, "state");
				int subjectid = ds.getInt(i, "subject_id");
				
				// An item that still has linked copies, with id_ref pointing to it, cannot be
				// deleted by anyone.
				if( FF.GetIntFromSQL(con, "select id from news_news where id_ref=" + newsid) > 0 ){
					throw new Exception("该新闻被同步复制到另一栏目，请按标题搜索，将同步生成的新闻删除后，再删除本新闻。");
				}

				/* 确认可以删除 */
				if( UserID != 1 && !NewsUtil.IsAdminOfSubject(con, UserID, subjectid) )
				{
					// User 1 and subject administrators skip these checks. Others cannot delete a
					// locked item. An auto-published item needs the author, or a caller for whom
					// User.SomeoneIsMasterOfOtherOne(UserID, author) holds. Items in states 1–3
					// need the author while the item is still in state 1, or a task holder
					// reported by NewsUtil.isActorOfSomeNews.
					if( locked == 1 )
					{
						throw new Exception(title + "已经锁定，不允许删除");
					}
	
					// state：0 已经发布，1 等待初审，2 等待复审，3 等待发布
					//自动发布、作者自己删除
					if( state == 0 && ds.getInt(i, "isautopublished") == 1 )
					{
						if( ! (UserID == author || 
						       User.SomeoneIsMasterOfOtherOne(con, UserID, author) ) 
							)
						{
							throw new Exception(title + " 你无权删除");
						}
					}
					else if( state == 1 || state == 2 || state == 3 )
					{
						if( ! (state == 1 && UserID == author ) &&
						    ! NewsUtil.isActorOfSomeNews(con, newsid, UserID)
						)
						{
							throw new Exception(title + " 你无权删除");
						}
					}
				}

			}
			// Caches are cleared first. Then the item rows, their research options and their task
			// rows are deleted using the same id list.
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				int subjectid = ds.getInt(i, "subject_id");
				SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,subjectid, "");
			}

			/* 删除主表 */
			FF.SafeExecute(con, "delete from news_news where  id in ( -1" + NewsIDs + ")");

			/* 删除调研 */
			FF.SafeExecute(con, "delete from news_research where news_id  in ( -1" + NewsIDs + ")");

			/* 删除任务列表 */
			FF.SafeExecute(con, "delete from news_actor  where newsid  in ( -1" + NewsIDs + ")");

			ret = "<ok>true</ok>";
		} catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	/**
	 * Advances each listed item one review step: 1 → 2, 2 → 3 and 3 → 0. audit1ispublish or
	 * audit2ispublish jump straight to 0. Blank entries and unknown ids are skipped. Each item is
	 * saved as soon as it is handled, so an exception ends the batch with earlier items already
	 * updated.
	 */
	public String Assess( String NewsIDs )
	{
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request());
		int UserID = user.getId();
		Connection con = null;
		String ret;
		try 
		{
			con = dbf.getConnection();
			
			ArrayList subjectList = new ArrayList();
			
			JSONObject  js = new JSONObject();
			js.put("action", "审核");
			js.put("news", NewsIDs);
			// The configured task dalnerio_news_do_something receives the action and the ids. A
			// non-null result converted to false refuses the whole call, while null leaves the
			// decision to the checks below.
			Object v = LoadFlowFormConfig.runTask(request(), "dalnerio_news_do_something", js.toString() );
			if( v != null )
			{
				boolean b = ((Boolean)ObjectTool.ChangeType(v, "java.lang.Boolean")).booleanValue() ;
				if( b == false )
				{
					throw new Exception("您无权执行此操作");
				}
			}
			
			StringTokenizer stk = new StringTokenizer(NewsIDs, ",");
			while( stk.hasMoreElements() )
			{
				String NewsID = stk.nextToken().trim();
				if( NewsID.equals("")) continue;

				DataStore_2 ds = DataStoreFactory.newDataStore(con,
						"select  *  from news_news where id =" + NewsID);
				ds.retrieve();
				ds.setUpdateProperty("news_news", "id", "*|~id", "id");

				if (ds.getRowCount() != 1)
					continue;
				int newsid = ds.getInt(0, "id");
				int state = ds.getInt(0, "state");
				String title = ds.getString(0, "title");
				int subject_id = ds.getInt(0, "subject_id");
				subjectList.add(String.valueOf(subject_id));
				
				DataStore_2 dsConfig = DataStoreFactory.newDataStore(con, "select * from news_subject where id=" + subject_id );
				dsConfig.retrieve();

				if (state == 0)
				{
					throw new Exception( title + "已经发布，不需要再审核");
				}

				// The caller must hold a news_actor row for the item, which limits each step to
				// the reviewers assigned to it.
				if( FF.GetIntFromSQL(con, "select count(*) from news_actor where newsid=" + newsid + " and userid=" + UserID) == 0 )
				{
					throw new Exception("【" + title + "】已经由他人审核或者您不具有该新闻的审核权"); 
				}
				
				//拟稿完成，等待初审
				if (state == 1)
				{
					if( ! NewsUtil.isActorOfSomeNews(con, newsid, UserID) )
					{
						throw new Exception("抱歉，您无权对[" + title + "]进行初审");
					}
					
					// First review records the reviewer and moves the item to state 2 with
					// second-review tasks built. When the subject publishes on first review, the
					// item goes straight to state 0 with the reviewer as assessor, and no
					// second-review tasks are built.
					ds.setValue(0, "audit1_id", UserID );
					ds.setValue(0, "audit1_date", new java.util.Date());
					
					ds.setValue(0, "state", 2.0 );
					ds.setValue(0, "statetip", "初审通过，等待复审" );
					
					if( dsConfig.getInt(0, "audit1ispublish") == 1 )
					{
						ds.setValue(0, "state", 0.0 );
						ds.setValue(0, "statetip", "初审通过，并已发布" );
						ds.setValue(0, "assessor_id", UserID );//state=0
						ds.setValue(0, "assessor_date", new java.util.Date());						
					}
					else
					{
						NewsUtil.buildAudit2(request(), con, newsid, UserID, User.groupCodeOfSomeone(con, UserID), dsConfig);
					}
					
					if( ds.update(true) == false )
					{
						throw new Exception(title + "在初审时发生意外：" + ds.getError().getMessage()) ;
					}
					// Once the item is published, its remaining task rows are removed. Unread
					// mails whose send record has refdata equal to this news id are marked read
					// with deleteflag 2.
					if( ds.getInt(0, "state") == 0 )
					{
						FF.SafeExecute(con, "delete from news_actor where newsid=" + newsid ); 
						FF.SafeExecute(con, "update oa_mail_receive set hadread=1,deleteflag=2 where hadread=0 and mailid=(select id from oa_mail_send where refdata='" 
									+ newsid + "')" 
									);
					}
				}
				else if( state == 2 )
				{
					// 判断 我是否该稿任务的接受者
					if( ! NewsUtil.isActorOfSomeNews(con, newsid, UserID) )
					{
						throw new Exception("抱歉，您无权对[" + title + "]进行复审");
					}

					// Second review mirrors the first: state 3 plus publish tasks, or state 0
					// directly when audit2ispublish is 1.
					ds.setValue(0, "audit2_id", UserID );
					ds.setValue(0, "audit2_date", new java.util.Date());
					
					ds.setValue(0, "state", 3.0 );
					ds.setValue(0, "statetip", "复审通过，等待发布" );
					
					if( dsConfig.getInt(0, "audit2ispublish") == 1 )
					{
						ds.setValue(0, "state", 0.0 );
						ds.setValue(0, "statetip", "复审通过，并已发布" );
						ds.setValue(0, "assessor_id", UserID );//state=0
						ds.setValue(0, "assessor_date", new java.util.Date());		
					}
					else
					{
						NewsUtil.buildPublish(request(), con, newsid, UserID, User.groupCodeOfSomeone(con, UserID), dsConfig);
					}
					
					if( ds.update(true) == false )
					{
						throw new Exception(title + "在复审时发生意外：" + ds.getError().getMessage()) ;
					}
					if( ds.getInt(0, "state") == 0 )
					{
						FF.SafeExecute(con, "delete from news_actor where newsid=" + newsid ); 
						FF.SafeExecute(con, "update oa_mail_receive set hadread=1,deleteflag=2 where hadread=0 and mailid=(select id from oa_mail_send where refdata='" 
								+ newsid + "')" 
								);
					}

				}
				else if( state == 3 )
				{
					// 判断 我是否该稿任务的接受者
					if( ! NewsUtil.isActorOfSomeNews(con, newsid, UserID) )
					{
						throw new Exception("抱歉，您无权对[" + title + "]进行发布");
					}

					// In the final step the caller becomes assessor and the item is published.
					ds.setValue(0, "assessor_id", UserID );//state=0
					ds.setValue(0, "assessor_date", new java.util.Date());	
					
					ds.setValue(0, "state", 0.0 );
					ds.setValue(0, "statetip", "已经发布" );
					
					if( ds.update(true) == false )
					{
						throw new Exception(title + "在复审时发生意外：" + ds.getError().getMessage()) ;
					}
					// State was set to 0 just above, so the same task and mail clean-up as on the
					// other publishing paths follows.
					if( ds.getInt(0, "state") == 0 )
					{
						FF.SafeExecute(con, "delete from news_actor where newsid=" + newsid ); 
						FF.SafeExecute(con, "update oa_mail_receive set hadread=1,deleteflag=2 where hadread=0 and mailid=(select id from oa_mail_send where refdata='" 
								+ newsid + "')" 
								);
					}


				}
			} 
			// This second pass runs after all reviews. Items that ended up published and assessed
			// are copied to clonetosubjectid when the subject's whenclone is 1. No whocandoclone
			// check applies here, unlike in Edit.
			stk = new StringTokenizer(NewsIDs, ",");
			DataStore_2 dsConfig = DataStoreFactory.newDataStore(con, "select * from news_subject " );
			while( stk.hasMoreElements() )
			{
				String NewsID = stk.nextToken().trim();
				if( NewsID.equals("")) continue;
				DataStore_2 ds = DataStoreFactory.newDataStore(con,
						"select  *  from news_news where id =" + NewsID);
				ds.retrieve();
				int subject_id = ds.getInt(0, "subject_id");
				dsConfig.retrieve("id=" + subject_id );
				
				int whenclone = dsConfig.getInt(0, "whenclone");
				int clonetosubjectid = dsConfig.getInt(0, "clonetosubjectid");
				int writerID = ds.getInt(0, "user_id");
				
				if (ds.getInt(0, "state") == 0 && 
					ds.getInt(0, "assessor_id") > 0 && 
					clonetosubjectid > 0 &&
					whenclone == 1
					)
				{
					sharedTo(request(), con, UserID, "," + NewsID, clonetosubjectid + "");
				}
			}

			
			// subjectList may repeat a subject, which only clears its caches again.
			for( int i = 0 ; i < subjectList.size(); i++ )
			{
				String Subject_ID = (String) subjectList.get(i);
				SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, FF.String2Int(Subject_ID) , "");
			}
	
			ret = "<ok>true</ok>";
		} 
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} 
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}
	/**
	 * Returns the folder under the application root that holds the static pages written by
	 * createCache.
	 */
	public static String getCacheRoot( HttpServletRequest request)
	{
		return FF.GetAppRootRealPath(request) + "/newscache";
	}
	
	/**
	 * Derives the site root by cutting this request's URL at the servlet path marker. The marker
	 * also matches this servlet's own name because it starts the same way. When the marker is
	 * absent, nothing is cached.
	 */
	public void createCache( Connection con , int newsID )
	{
		String surl = request().getRequestURL().toString();
		int p = surl.indexOf("servlet/dalnerio.news.rpc.EditNews");
		if( p < 0 ) return;
		surl = surl.substring(0, p );
		
		EditNews_fy.createCache(request(), con, newsID, EditNews_fy.getCacheRoot(request()), surl);
	}
	
	/**
	 * Writes a static copy of an item's viewnews.jsp page. The file named by the previous redirect
	 * is deleted first, even if the subject turns out not to be public. For public subjects the
	 * page is fetched over HTTP from homeURL and saved under cacheRoot as
	 * <yyyy>/<MM>/<dd>/<id>.htm for today's date.
	 */
	public static void createCache( HttpServletRequest request , 
			Connection con , int newsID , String cacheRoot , String homeURL )
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select   id , subject_id , redirect  from news_news where id=" + String.valueOf(newsID) );
		ds.retrieve();
		deleteCacheFile( request , ds.getString(0, "redirect"));

		ds.setUpdateProperty("news_news", "id", "*|~id", "id");
		int subject_id = ds.getInt(0, "subject_id");
		boolean isPublic = SubjectIsPublic(con, subject_id);
		if (isPublic == false)
		{
			return;
		}

		// A trailing slash is ensured so the page name can be appended directly.
		if( !homeURL.endsWith("/") ) { homeURL += "/"; }
		
		String surl = homeURL + "viewnews.jsp?subjectid=" + subject_id + "&newsid=" + newsID;
		
		
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd/");
		String subDir = sdf2.format(new java.util.Date());
		
		FF.MkDirs( cacheRoot + "/" + subDir );
		
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try
		{
			URL url = new URL(surl);
			URLConnection urlcon = url.openConnection();
			urlcon.setRequestProperty("Content-Type",
					"application/octet-stream");
			urlcon.setUseCaches(false);
			bis = new BufferedInputStream(urlcon.getInputStream());

			String file = cacheRoot + "/" + subDir + newsID + ".htm" ;
			bos = new BufferedOutputStream(new FileOutputStream(new File(file)));

			// Copies in 4096-byte chunks until read returns no more bytes.
			byte[] buffer = new byte[4096];
			int actually = 0;
			actually = bis.read(buffer);
			while (actually > 0)
			{
				bos.write(buffer, 0, actually);
				actually = bis.read(buffer);
			}
			bos.flush();
			bos.close();
			bis.close();
			
			// redirect changes only after the whole page was copied. It stores the path relative
			// to the application root, e.g. newscache/<yyyy>/<MM>/<dd>/42.htm, which
			// deleteCacheFile resolves on the next call.
			ds.setValue(0, "redirect", "newscache/" + subDir + newsID + ".htm");
			ds.update(true);
			
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Any fetch or write error is swallowed above and leaves redirect unchanged. Each
			// stream is closed in its own try, so a failing close of one still lets the other
			// close.
			try
			{
				if (bis != null)
					bis.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				if (bos != null)
					bos.close();
			}
			catch (Exception e)
			{
			}
		}
		
	}
	/**
	 * Resolves fileName against the application root's real path before deleting it.
	 */
	public static void deleteCacheFile( HttpServletRequest request , String fileName )
	{
		fileName = FF.GetAppRootRealPath(request) + "/" + fileName;
		FF.DeleteFile(fileName);
	}
	
	/**
	 * Steps items back one review level, and auto-published items are refused. A published item
	 * can be undone only by its assessor or user 1, a state 3 item only by its second reviewer or
	 * user 1, and a state 2 item only by its first reviewer or user 1. State 1 cannot be undone,
	 * and each undo rebuilds the tasks of the step it returns to.
	 */
	public String DeAssess( String NewsIDs )
	{
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request());
		int UserID = user.getId();
		Connection con = null;
		String ret;
		try 
		{
			con = dbf.getConnection();
			
			ArrayList subjectList = new ArrayList();
			
			StringTokenizer stk = new StringTokenizer(NewsIDs, ",");
			
			JSONObject  js = new JSONObject();
			js.put("action", "取消审核");
			js.put("news", NewsIDs);
			Object v = LoadFlowFormConfig.runTask(request(), "dalnerio_news_do_something", js.toString() );
			if( v != null )
			{
				boolean b = ((Boolean)ObjectTool.ChangeType(v, "java.lang.Boolean")).booleanValue() ;
				if( b == false )
				{
					throw new Exception("您无权执行此操作");
				}
			}
			
			while (stk.hasMoreElements())
			{
				String NewsID = stk.nextToken().trim();
				if (NewsID.equals(""))
					continue;

				DataStore_2 ds = DataStoreFactory.newDataStore(con,
						"select  *  from news_news where id =" + NewsID);
				ds.retrieve();
				ds.setUpdateProperty("news_news", "id", "*|~id", "id");

				if (ds.getRowCount() != 1)
					continue;
				int newsid = ds.getInt(0, "id");
				int state = ds.getInt(0, "state");
				String title = ds.getString(0, "title");
				int subject_id = ds.getInt(0, "subject_id");
				subjectList.add(String.valueOf(subject_id));
				
				
				int isautopublished = ds.getInt(0,"isautopublished");
				int assessor_id = ds.getInt(0, "assessor_id" );
				int authorid = ds.getInt(0, "user_id" );
				int audit2_id = ds.getInt(0,"audit2_id");
				int audit1_id = ds.getInt(0,"audit1_id");
				
				if( isautopublished == 1 )
				{
					throw new Exception(title + "是拟稿后自动发布的，不需要取消审核");
				}
				
				DataStore_2 dsConfig = DataStoreFactory.newDataStore(con, "select * from news_subject where id=" + subject_id );
				dsConfig.retrieve();

				int needpublish = dsConfig.getInt(0, "needpublish");
				int audit2ispublish = dsConfig.getInt(0, "audit2ispublish");
				int audit1ispublish = dsConfig.getInt(0, "audit1ispublish");
				
				if (state == 0)
				{
					if( assessor_id != UserID && UserID != 1 ) //如果不是sa或者本人，谁都不能取消
					{
						throw new Exception("抱歉，[" + title + "]只能由" + User.UserID2FullName(assessor_id) + "或 sa 取消审核");
					}
					
					// A published item loses its assessor, then the subject flags pick the target
					// state. The three checks are separate ifs applied in order, so with several
					// flags at 1 the last match sets the final state while each matching build
					// call still runs. With no flag set, the item stays in state 0 without an
					// assessor.
					ds.setValue(0, "assessor_id", 0.0 );
					ds.setValue(0, "assessor_date", null );
					
					if( needpublish == 1 )
					{
						ds.setValue(0, "state", 3.0 );
						ds.setValue(0, "statetip", "已经取消发布，等待再次发布" );
						
						// Publish tasks are rebuilt for the second reviewer, second-review tasks
						// for the first reviewer, and first-review tasks for the author.
						NewsUtil.buildPublish(request(), con, newsid, audit2_id, User.groupCodeOfSomeone(con, audit2_id), dsConfig);
					}
					
					if( audit2ispublish == 1 )
					{
						ds.setValue(0, "state", 2.0 );
						ds.setValue(0, "statetip", "已经取消复审，等待再次复审" );
						
						ds.setValue(0, "audit2_id", 0.0);
						ds.setValue(0, "audit2_date", null );
						
						NewsUtil.buildAudit2(request(), con, newsid, audit1_id, User.groupCodeOfSomeone(con, audit1_id), dsConfig);
					}

					if( audit1ispublish == 1 )
					{
						ds.setValue(0, "state", 1.0 );
						ds.setValue(0, "statetip", "已经取消初审，等待再次初审" );
						
						ds.setValue(0, "audit1_id", 0.0);
						ds.setValue(0, "audit1_date", null );
						
						NewsUtil.buildAudit1(request(), con, newsid, authorid, User.groupCodeOfSomeone(con, authorid), dsConfig);
					}
					
					if( ds.update(true) == false )
					{
						throw new Exception(title + "在取消发布时发生意外：" + ds.getError().getMessage()) ;
					}
					
					
				}
				else if( state == 3 )
				{
					// In state 3 only the second review is undone, which returns the item to state
					// 2 and rebuilds the second-review tasks.
					if( audit2_id != UserID && UserID != 1 ) //如果不是sa或者本人，谁都不能取消
					{
						throw new Exception("抱歉，[" + title + "]只能由" + User.UserID2FullName(audit2_id) + "或 sa 取消复审");
					}
					
					ds.setValue(0, "audit2_id", 0.0 );
					ds.setValue(0, "audit2_date", null );
					
					ds.setValue(0, "state", 2.0 );
					ds.setValue(0, "statetip", "已经取消复审，等待再次复审" );
					
					NewsUtil.buildAudit2(request(), con, newsid, audit1_id, User.groupCodeOfSomeone(con, audit1_id), dsConfig);
					
					if( ds.update(true) == false )
					{
						throw new Exception(title + "在取消复审时发生意外：" + ds.getError().getMessage()) ;
					}
				}
				else if( state == 2 )
				{
					if( audit1_id != UserID && UserID != 1 ) //如果不是sa或者本人，谁都不能取消
					{
						throw new Exception("抱歉，[" + title + "]只能由" + User.UserID2FullName(audit1_id) + "或 sa 取消初审");
					}
					
					ds.setValue(0, "audit1_id", 0.0 );
					ds.setValue(0, "audit1_date", null );
					
					ds.setValue(0, "state", 1.0 );
					ds.setValue(0, "statetip", "已经取消初审，等待再次初审" );
					
					NewsUtil.buildAudit1(request(), con, newsid, authorid, User.groupCodeOfSomeone(con, authorid), dsConfig);
					
					if( ds.update(true) == false )
					{
						throw new Exception(title + "在取消初审时发生意外：" + ds.getError().getMessage()) ;
					}
					
				}
				else if (state == 1)
				{
					throw new Exception( title + "尚未初审，无法取消审核"); 
				}
			}
			
			for( int i = 0 ; i < subjectList.size(); i++ )
			{
				String Subject_ID = (String) subjectList.get(i);
				SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,FF.String2Int(Subject_ID), "");
			}
	
			ret = "<ok>true</ok>";
		} 
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} 
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}
	/**
	 * Pins published items when topState is "1" and unpins them for any other number.
	 * Auto-published items need the author's master per User.SomeoneIsMasterOfOtherOne, user 1 or
	 * a subject administrator. Other items need their assessor, user 1 or a subject administrator.
	 */
	public String ToTopNews( String NewsIDs , String topState )
	{
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request());
		int UserID = user.getId();
		Connection con = null;
		String ret;
		// topState is parsed before the try block, so it must be a number string or the method
		// throws instead of replying.
		int top =  (new Integer(topState)).intValue();
		int okCount = 0;
		
		try 
		{
			con = dbf.getConnection();

			ArrayList subjectList = new ArrayList();
			StringTokenizer stk = new StringTokenizer(NewsIDs, ",");
			JSONObject  js = new JSONObject();
			js.put("action", top == 1 ? "置项" : "取消置顶");
			js.put("news", NewsIDs);
			Object v = LoadFlowFormConfig.runTask(request(), "dalnerio_news_do_something", js.toString() );
			if( v != null )
			{
				boolean b = ((Boolean)ObjectTool.ChangeType(v, "java.lang.Boolean")).booleanValue() ;
				if( b == false )
				{
					throw new Exception("您无权执行此操作");
				}
			}
			
			while (stk.hasMoreElements())
			{
				String NewsID = stk.nextToken().trim();
				if (NewsID.equals(""))
					continue;

				DataStore_2 ds = DataStoreFactory.newDataStore(con,
						"select  *  from news_news where id =" + NewsID);
				ds.retrieve();
				ds.setUpdateProperty("news_news", "id", "*|~id", "id");
				if (ds.getRowCount() != 1)
					continue;
				int newsid = ds.getInt(0, "id");
				int state = ds.getInt(0, "state");
				String title = ds.getString(0, "title");
				int authorid = ds.getInt(0,"user_id"); //新闻拟稿人
				int subject_id = ds.getInt(0, "subject_id");
				subjectList.add(String.valueOf(subject_id));
				
				int isautopublished = ds.getInt(0,"isautopublished");
				int assessor_id = ds.getInt(0, "assessor_id" );
				// An unpublished item stops the loop with an error, and items handled before it
				// keep their change.
				if( state != 0 )
				{
					throw new Exception(title + "尚未发布，不允许执行此操作");
				} 
				else
				{
					if( isautopublished == 1 ) //拟稿完成自动发布的新闻允许拟稿人的直属领导执行此操作
					{
						if( (! (User.SomeoneIsMasterOfOtherOne(con, UserID, authorid) || UserID == 1 ) ) && 
							(! NewsUtil.IsAdminOfSubject(con, UserID, subject_id) )
						)
						{
							throw new Exception( title  + "的拟稿人[" + User.UserID2FullName(authorid) + "]的直属领导或[管理员(sa)]或栏目的管理员才允许执行此操作。" );
						}
					}
					else //非自动发布的新闻允许发布人执行此操作
					{
						if( assessor_id != UserID && 
							UserID != 1 && 
							!NewsUtil.IsAdminOfSubject(con, UserID, subject_id))
						{
							throw new Exception( title  + "的发布人[" + User.UserID2FullName(assessor_id) + "]或[管理员(sa)]或栏目的管理员才允许执行此操作。" );
						}
					}
				}
				if (top == 1)
				{
					ds.setValue(0, "totop", top );
					ds.setValue(0, "totopdate", new java.util.Date());
				}
				else
				{
					ds.setValue(0, "totop", 0.0);
					ds.setValue(0, "totopdate", null );
				}
				ds.update( true );

				okCount ++;
			}
			
			for( int i = 0 ; i < subjectList.size(); i++ )
			{
				String Subject_ID = (String) subjectList.get(i);
				SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,FF.String2Int(Subject_ID), "");
			}
			
			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			// On failure the message is prefixed with how many items were already changed. For
			// example, if the third of three ids fails, the error starts with a count of 2.
			String s = "";
			if( okCount > 0 )
			{
				s = "有" + okCount + "条新闻已经成功" + (topState.equals("1")? "置顶":"取消置顶") + "。";
			}
			if( e != null )
			{
				s += e.getMessage();
			}
			ret = "<ok>false</ok><error>" + s + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
		
		
	}
	/**
	 * Locks or unlocks published items with the same permission rules as ToTopNews, setting locked
	 * to the number parsed from lockState. The action label sent to the task is the same for
	 * locking and unlocking.
	 */
	public String Lock( String NewsIDs , String lockState )
	{
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request());
		int UserID = user.getId();
		Connection con = null;
		String ret;
		int okCount = 0;
		try
		{
			con = dbf.getConnection();
			ArrayList subjectList = new ArrayList();
			StringTokenizer stk = new StringTokenizer(NewsIDs, ",");
			JSONObject  js = new JSONObject();
			js.put("action", "锁定");
			js.put("news", NewsIDs);
			Object v = LoadFlowFormConfig.runTask(request(), "dalnerio_news_do_something", js.toString() );
			if( v != null )
			{
				boolean b = ((Boolean)ObjectTool.ChangeType(v, "java.lang.Boolean")).booleanValue() ;
				if( b == false )
				{
					throw new Exception("您无权执行此操作");
				}
			}
			
			while (stk.hasMoreElements())
			{
				String NewsID = stk.nextToken().trim();
				if (NewsID.equals(""))
					continue;

				DataStore_2 ds = DataStoreFactory.newDataStore(con,
						"select  *  from news_news where id =" + NewsID);
				ds.retrieve();
				ds.setUpdateProperty("news_news", "id", "*|~id", "id");
				if (ds.getRowCount() != 1)
					continue;
				int newsid = ds.getInt(0, "id");
				int state = ds.getInt(0, "state");
				String title = ds.getString(0, "title");
				int authorid = ds.getInt(0,"user_id"); //新闻拟稿人
				int subject_id = ds.getInt(0, "subject_id");
				subjectList.add(String.valueOf(subject_id));
				
				int isautopublished = ds.getInt(0,"isautopublished");
				int assessor_id = ds.getInt(0, "assessor_id" );
				
				if( state != 0 )
				{
					throw new Exception(title + "尚未发布，不允许执行此操作");
				} 
				else
				{
					if( isautopublished == 1 ) //拟稿完成自动发布的新闻允许拟稿人的直属领导执行此操作
					{
						if( (! (User.SomeoneIsMasterOfOtherOne(con, UserID, authorid) || UserID == 1 ) ) && 
							(! NewsUtil.IsAdminOfSubject(con, UserID, subject_id) )
						)
						{
							throw new Exception( title  + "的拟稿人[" + User.UserID2FullName(authorid) + "]的直属领导或[管理员(sa)]或栏目的管理员才允许执行此操作。" );
						}
					}
					else //非自动发布的新闻允许发布人执行此操作
					{
						if( assessor_id != UserID && 
							UserID != 1 && 
							!NewsUtil.IsAdminOfSubject(con, UserID, subject_id))
						{
							throw new Exception( title  + "的发布人[" + User.UserID2FullName(assessor_id) + "]或[管理员(sa)]或栏目的管理员才允许执行此操作。" );
						}
					}
				}
				// Parsing happens inside the loop and the try, so a non-numeric lockState becomes
				// an error reply after the first item's checks.
				int lock = (new Integer(lockState)).intValue();
				ds.setValue(0, "locked", lock);
				ds.update(true);

				okCount ++;
			}
			
			for( int i = 0 ; i < subjectList.size(); i++ )
			{
				String Subject_ID = (String) subjectList.get(i);
				SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,FF.String2Int(Subject_ID), "");
			}
			
			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			String s = "";
			if( okCount > 0 )
			{
				s = "有" + okCount + "条新闻已经成功" + (lockState.equals("1")? "锁定":"取消锁定") + "。";
			}
			if( e != null )
			{
				s += e.getMessage();
			}
			ret = "<ok>false</ok><error>" + s + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}
	
	/**
	 * Sets issoul to the number in soulState on published items, using the same permission checks
	 * as ToTopNews. soulState is parsed before the try block, so it must be numeric.
	 */
	public String Soul( String NewsIDs , String soulState )
	{
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request());
		int UserID = user.getId();
		Connection con = null;
		String ret;
		int soul = (new Integer(soulState)).intValue();
		int okCount = 0;
		
		try
		{
			con = dbf.getConnection();
			ArrayList subjectList = new ArrayList();
			StringTokenizer stk = new StringTokenizer(NewsIDs, ",");
			JSONObject  js = new JSONObject();
			js.put("action", soul == 1 ? "精华" : "取消精华" );
			js.put("news", NewsIDs);
			Object v = LoadFlowFormConfig.runTask(request(), "dalnerio_news_do_something", js.toString() );
			if( v != null )
			{
				boolean b = ((Boolean)ObjectTool.ChangeType(v, "java.lang.Boolean")).booleanValue() ;
				if( b == false )
				{
					throw new Exception("您无权执行此操作");
				}
			}
			while (stk.hasMoreElements())
			{
				String NewsID = stk.nextToken().trim();
				if (NewsID.equals(""))
					continue;

				DataStore_2 ds = DataStoreFactory.newDataStore(con,
						"select  *  from news_news where id =" + NewsID);
				ds.retrieve();
				ds.setUpdateProperty("news_news", "id", "*|~id", "id");
				if (ds.getRowCount() != 1)
					continue;
				int newsid = ds.getInt(0, "id");
				int state = ds.getInt(0, "state");
				String title = ds.getString(0, "title");
				int authorid = ds.getInt(0,"user_id"); //新闻拟稿人
				int subject_id = ds.getInt(0, "subject_id");
				subjectList.add(String.valueOf(subject_id));
				
				int isautopublished = ds.getInt(0,"isautopublished");
				int assessor_id = ds.getInt(0, "assessor_id" );
				
				if( state != 0 )
				{
					throw new Exception(title + "尚未发布，不允许执行此操作");
				} 
				else
				{
					if( isautopublished == 1 ) //拟稿完成自动发布的新闻允许拟稿人的直属领导执行此操作
					{
						if( (! (User.SomeoneIsMasterOfOtherOne(con, UserID, authorid) || UserID == 1 ) ) && 
							(! NewsUtil.IsAdminOfSubject(con, UserID, subject_id) )
						)
						{
							throw new Exception( title  + "的拟稿人[" + User.UserID2FullName(authorid) + "]的直属领导或[管理员(sa)]或栏目的管理员才允许执行此操作。" );
						}
					}
					else //非自动发布的新闻允许发布人执行此操作
					{
						if( assessor_id != UserID && 
							UserID != 1 && 
							!NewsUtil.IsAdminOfSubject(con, UserID, subject_id))
						{
							throw new Exception( title  + "的发布人[" + User.UserID2FullName(assessor_id) + "]或[管理员(sa)]或栏目的管理员才允许执行此操作。" );
						}
					}
				}
				
				ds.setValue(0, "issoul", soul);
				ds.update(true);

				okCount ++;
			}
			
			for( int i = 0 ; i < subjectList.size(); i++ )
			{
				String Subject_ID = (String) subjectList.get(i);
				SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,FF.String2Int(Subject_ID), "");
			}
			
			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			String s = "";
			if( okCount > 0 )
			{
				s = "有" + okCount + "条新闻已经成功" + (soulState.equals("1")? "精华":"取消精华") + "。";
			}
			if( e != null )
			{
				s += e.getMessage();
			}
			ret = "<ok>false</ok><error>" + s + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
		
		
	}
	/**
	 * Takes a JSON array of {id, writeback} objects and casts one vote per entry through ballot.
	 * The individual replies are not inspected, so this always answers ok, even when some votes
	 * were refused.
	 */
	public String ballotMore( String s )
	{
		JSONArray ja = new JSONArray(s);
		for( int i = 0 ; i < ja.length(); i++)
		{
			JSONObject js = ja.getJSONObject(i);
			ballot( js.getString("id","") , js.getString("writeback","") );
		}
		return "<ok>true</ok>";
	}

	/**
	 * Casts one vote for research option rid and records it as a comment on that option's news
	 * item. Anonymous voters need the item's researchanonymous flag and may vote once per day per
	 * remote address; logged-in users may vote once per item. The score increment and the comment
	 * run with auto-commit off and are committed together, or rolled back on any exception.
	 */
	public String ballot(String rid, String writeback )
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request());
		Connection con = null;
		try
		{
			con = dbf.getConnection();

			int newsid = FF.GetIntFromSQL(con,
					"  select news_id from news_research where id=" + FF.String2Int(rid));

			dbf.setAutoCommit(con, false);

			if (user.getId() < 0)
			{
				int researchanonymous = FF.GetIntFromSQL(con,
						"select researchanonymous  from  news_news  where id="
								+ newsid);
				if (researchanonymous == 0)
				{
					throw new Exception("登录后才能投票。");
				}
				// Counts vote comments (isresearch 1 or -1) made today or later under this
				// anonymous user id from the same remote address.
				int n = FF.GetIntFromSQL(con,
						" select  count(*) from news_critique where  news_id="
								+ newsid + " and  user_id=" + user.getId()
								+ " and  " + "( isresearch =1  or isresearch = -1)  and  "
								+ " rq>='" + FF.Get_yyyyMMdd_Date(new java.util.Date())
								+ "'" + "  and ipaddr ='"
								+ request().getRemoteAddr() + "'");
				if( n  > 0)
				{
					throw new Exception("在一台计算机上以游客的身份只允许每天投票一次。");
				}
			} 
			else
			{
				int n = FF.GetIntFromSQL(con,
						" select  count(*) from news_critique where  news_id="
								+ newsid + " and  user_id=" + user.getId()
								+ " and  " + "( isresearch =1  or isresearch = -1)  ");
				if( n  > 0)
				{
					throw new Exception("您已经投过票了。");
				}
			}

			
			FF.SafeExecute(con,
					"update news_research  set  score=  score+1  where  id="
							+ FF.String2Int(rid));

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					" select news_id ,  name from news_research where  id="
							+ FF.String2Int(rid));
			ds.retrieve();

			// A non-empty writeback marks the comment with isresearch -1 and appends the text
			// below the vote line, while plain votes use 1. Both values count as votes in the
			// checks above.
			int isresearch = 1;
			writeback = writeback.trim();
			if ( writeback.length() > 0 )
			{
				isresearch = -1;
			}

			String comment;
			comment = "我投：<b>" + ds.getString(0, "name") + "</b> 一票";
			if ( writeback.length() > 0 )
			{
				comment += "<br><br>" + writeback;
			}

			// NewsComment.EditComment gets the same connection, so the comment joins the commit
			// below.
			NewsComment.EditComment(
					con,
					request(), //servlet request 
					String.valueOf(newsid), 
					"0",
					comment, //critique 
					isresearch, //isresearch 
					rid , //problem
					request().getRemoteAddr()  //ipaddr
					);

			dbf.commit(con);
			
			// The subject is looked up and its caches cleared only after the commit.
			int subjectid = FF.GetIntFromSQL( con , "select subject_id from news_news where id=( select news_id from news_research where id="
					+ FF.String2Int(rid) + ")" );
			SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subjectid , "");

			ret = "<ok>true</ok>";
		} 
		catch (Exception e)
		{
			dbf.rollback(con);
			String s = "";
			if( e != null )
			{
				s = e.getMessage();
			}
			ret = "<ok>false</ok><error>" + s + "</error>";
		} 
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	/**
	 * style "tree" returns NewsInfo's tree markup. Any other value returns the flat option list
	 * built below for subjects the user can write in. Either result is passed through
	 * Escape.escape before being wrapped in <html>.
	 */
	public String getSubjectTree( String subjectid , String style )
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request());
		Connection con = null;
		try
		{
			con = dbf.getConnection();

			String html = "";
			if( style.equals("tree"))
			{
				html = NewsInfo.BuildSubjectHTML(con, FF.String2Int(subjectid), user.getUnit(), true, user.getId());
			}
			else
			{
				html = EditNews_fy.BuildSubjectHTML(con, FF.String2Int(subjectid), user.getUnit(), user.getId());
			}
			ret = "<ok>true</ok><html>" + Escape.escape(html) + "</html>";
		} 
		catch (Exception e)
		{
			dbf.rollback(con);
			String s = "";
			if( e != null )
			{
				s = e.getMessage();
			}
			ret = "<ok>false</ok><error>" + s + "</error>";
		} 
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Returns the property editor markup for an item plus four subject flags (revert_, autotitle,
	 * critiqueanonymous, critiquewriteback). Each flag is 0 when the subject configuration lacks
	 * it.
	 */
	public String getNewsPropertyEditHTML( String subjectid , String newsid )
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request());
		Connection con = null;
		try
		{
			con = dbf.getConnection();

			String html = NewsInfo.getNewsPropertyEditHTML(request(), con, user.getUnit(), FF.String2Int(newsid), 
					FF.String2Int(subjectid), true  );
			
			HashMap subjectConfig = SubjectInfoCache.getSubjectConfig(con, FF.String2Int(subjectid));
			int revert_ = FF.getIntFromMap(subjectConfig, "revert_" , 0);
			int autotitle = FF.getIntFromMap(subjectConfig, "autotitle" ,0 );
			int critiqueanonymous = FF.getIntFromMap(subjectConfig, "critiqueanonymous" ,0 );
			int critiquewriteback = FF.getIntFromMap(subjectConfig, "critiquewriteback" ,0 );
			
			ret = "<ok>true</ok><html>" + Escape.escape(html) + "</html>"  
			+ "<revert_>" + revert_ + "</revert_>" 
			+ "<autotitle>" + autotitle + "</autotitle>" 
			+ "<critiqueanonymous>" + critiqueanonymous + "</critiqueanonymous>" 
			+ "<critiquewriteback>" + critiquewriteback + "</critiquewriteback>" 
			;
			
		} 
		catch (Exception e)
		{
			dbf.rollback(con);
			String s = "";
			if( e != null )
			{
				s = e.getMessage();
			}
			ret = "<ok>false</ok><error>" + s + "</error>";
		} 
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	
	public static String  BuildSubjectHTML( Connection con , 
			int selectedSubject , 
			int unit ,
			int userid ) 
	{
		// Starts the recursive option list at the root subjects (pid 0) with an empty path.
		return BuildSubjectHTML(con, 0, "", selectedSubject, unit, userid );
	}
	/**
	 * Walks enabled subjects of one unit with showorder > 0, depth first and in showorder order.
	 * Each option shows the full path joined with backslashes, e.g. a child Local under News
	 * becomes News\Local.
	 */
	private static String  BuildSubjectHTML( Connection con , 
									int pid , 
									String pPath , 
									int selectedSubject , 
									int unit ,
									int userid ) 
	{
		///取栏目的定义资料
		if( !pPath.equals("") )
		{
			pPath += "\\";
		}

		DataStore_2 ds = DataStoreFactory.newDataStore( con , 
				"select   id, name  ,integrate_third from news_subject  where  " +
				" category ='subject'   and showorder>0 and disabled=0       and pid=" + 
				String.valueOf( pid ) +  
				"  and  unit=" + unit + 
				" order by showorder asc" 
				);
		ds.retrieve();

		int n = ds.getRowCount();
		// Recursion stops at a subject without children, which yields an empty string.
		if( n == 0 ) return ""; ////递归基

		StringBuffer html = new StringBuffer(1024);
		int id ;
		String fullName;
		boolean b = false;
		for( int i = 0 ; i < n ; i++ )
		{
			id = ds.getInt(i, "id");
			fullName = pPath + ds.getString(i, "name");
			
			// An option is emitted when the subject is the selected one or has integrate_third 0,
			// and the user may write in it. Children are visited whether or not their parent
			// produced an option, so a writable child under a read-only parent still appears.
			b = (id == selectedSubject);
			if(!b){
				b = ds.getInt(i, "integrate_third")==0 ;
			}
			if( b )
			{
				b = NewsUtil.canWriteNewsInSubject(con, id, userid);
			}
			if( b )
			{
				html.append("<option    value=\"" + String.valueOf( id ) + 
						"\">" + fullName + "</option>\n");
			}

			html.append(EditNews_fy.BuildSubjectHTML(con, id, fullName, selectedSubject, unit, userid));
		}

		return html.toString();
	}
	
	/**
	 * Bookmarks each listed item in the user's fixed bookmark folder, which is created on first
	 * use. Without url, the link is viewnews.jsp with the item's id and subject. A given url is
	 * used for every id, so with two ids the second one finds the first bookmark and stops with a
	 * duplicate error.
	 */
	public String addToMyFavorate( String NewsIDs  , String url )
	{
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request());
		int UserID = user.getId();
		Connection con = null;
		String ret;
		int okCount = 0;
		try 
		{
			con = dbf.getConnection();
			
			int class_id = getMyFavoritePathID( con , "我的书签" , user );
			
			ArrayList subjectList = new ArrayList();
			StringTokenizer stk = new StringTokenizer(NewsIDs, ",");
			while( stk.hasMoreElements() )
			{
				String NewsID = stk.nextToken().trim();
				if( NewsID.equals("")) continue;

				DataStore_2 ds = DataStoreFactory.newDataStore(con,
						"select  id , title,subject_id  from news_news where id =" + NewsID );
				ds.retrieve();
				
				String turl = url;
				if( turl.length() == 0 )
				{
					turl = "viewnews.jsp?newsid=" + ds.getInt(0,"id") + "&subjectid=" + ds.getInt(0,"subject_id");
				}
				
				if( FF.GetIntFromSQL( con , " select count(id) from oa_favorite where class_id=" + class_id + " and url='" + turl + "'") > 0 )
						throw new Exception("已经收藏在我的书签中了，不需要重复收藏");

				
				// Each new bookmark gets a number 10 below the folder's current smallest, e.g. a
				// smallest of 30 gives 20, so the newest entry always holds the lowest number.
				int no = FF.GetIntFromSQL( con , " select min(no) from oa_favorite where class_id=" + class_id );
				no = no - 10;
				
				String t = FavoriteClassManage.EditFavorite( request(), con , "0" , class_id + "" , ds.getString(0,"title") , turl , no + ""  , "_blank" );
				ZDataParser zdp = new ZDataParser(t);
				if( zdp.get("ok", "false").equals("false" ) )
				{
					throw new Exception( zdp.get("error","") );
				}
			}
			ret = "<ok>true</ok>";
		} 
		catch (Exception e)
		{
			String s = "";
			if( e != null )
			{
				s += e.getMessage();
			}
			ret = "<ok>false</ok><error>" + s + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}
	/**
	 * Returns the id of the user's top-level favourite folder with this name, creating the folder
	 * when it is absent. A failure to create is ignored, and the re-query in finally decides what
	 * is returned.
	 */
	public static int getMyFavoritePathID(Connection con, String path, User user)
	{
		String sql = "  select  id  from  oa_favorite_class  where  pid=0 and owner=" + user.getId() + " and name='" + path + "' ";
		int ret = FF.GetIntFromSQL(con, sql);
		if ( ret > 0 )
		{
			return ret;
		}
		try
		{
			FavoriteClassManage.AddSubGroup(con, "0", path, user);
		}
		catch ( Exception e )
		{
		}
		finally
		{
			ret = FF.GetIntFromSQL(con, sql);
		}
		return ret;
	}
	
	/**
	 * Sets title_css on each item from the two flags: red adds color:red; and bold puts
	 * font-weight:bold; in front. Both true give " font-weight:bold;color:red;", and both false
	 * clear the style. Permission rules match ToTopNews, except that the item need not be
	 * published.
	 */
	public String setTitleCSS( String NewsIDs  , String redColor , String bold )
	{
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request());
		int UserID = user.getId();
		Connection con = null;
		String ret;
		int okCount = 0;
		try 
		{
			con = dbf.getConnection();
			
			String css = "";
			if( redColor.equals("true") )
			{
				css = "color:red;";
			}
			if( bold.equals("true") )
			{
				css = " font-weight:bold;" + css;
			}
			
			ArrayList subjectList = new ArrayList();
			StringTokenizer stk = new StringTokenizer(NewsIDs, ",");
			
			JSONObject  js = new JSONObject();
			js.put("action", "标题修饰");
			js.put("news", NewsIDs);
			Object v = LoadFlowFormConfig.runTask(request(), "dalnerio_news_do_something", js.toString() );
			if( v != null )
			{
				boolean b = ((Boolean)ObjectTool.ChangeType(v, "java.lang.Boolean")).booleanValue() ;
				if( b == false )
				{
					throw new Exception("您无权执行此操作");
				}
			}
			
			
			while (stk.hasMoreElements())
			{
				String NewsID = stk.nextToken().trim();
				if (NewsID.equals(""))
					continue;

				DataStore_2 ds = DataStoreFactory.newDataStore(con,
						"select  id ,title, user_id, isautopublished,assessor_id, title_css ,subject_id from news_news where id =" + NewsID);
				ds.retrieve();
				ds.setUpdateProperty("news_news", "id", "*|~id", "id");
				if (ds.getRowCount() != 1)
					continue;
				int authorid = ds.getInt(0,"user_id"); //新闻拟稿人
				int subject_id = ds.getInt(0, "subject_id");
				subjectList.add(String.valueOf(subject_id));
				
				int isautopublished = ds.getInt(0,"isautopublished");
				int assessor_id = ds.getInt(0, "assessor_id" );
				String title = ds.getString(0,"title");
				
				if( isautopublished == 1 ) //拟稿完成自动发布的新闻允许拟稿人的直属领导执行此操作
				{
					if( (! (User.SomeoneIsMasterOfOtherOne(con, UserID, authorid) || UserID == 1 ) ) && 
						(! NewsUtil.IsAdminOfSubject(con, UserID, subject_id) )
					)
					{
						throw new Exception( title  + "的拟稿人[" + User.UserID2FullName(authorid) + "]的直属领导或[管理员(sa)]或栏目的管理员才允许执行此操作。" );
					}
				}
				else //非自动发布的新闻允许发布人执行此操作
				{
					if( assessor_id != UserID && 
						UserID != 1 && 
						!NewsUtil.IsAdminOfSubject(con, UserID, subject_id))
					{
						throw new Exception( title  + "的发布人[" + User.UserID2FullName(assessor_id) + "]或[管理员(sa)]或栏目的管理员才允许执行此操作。" );
					}
				}
				
				ds.setValue(0, "title_css", css );
				ds.update(true);

				okCount ++;
			}
			
			for( int i = 0 ; i < subjectList.size(); i++ )
			{
				String Subject_ID = (String) subjectList.get(i);
				SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,FF.String2Int(Subject_ID), "");
			}
			
			ret = "<ok>true</ok>";
		} 
		catch (Exception e)
		{
			String s = "";
			if( e != null )
			{
				s += e.getMessage();
			}
			ret = "<ok>false</ok><error>" + s + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Opens a connection, runs the static sharedTo for the logged-in user and turns any exception
	 * into an error reply.
	 */
	public String sharedTo( String NewsIDs, String toSubjectId )
	{
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request());
		int UserID = user.getId();
		Connection con = null;
		String ret;
		int okCount = 0;
		
		try
		{
			con = dbf.getConnection();
			ret = sharedTo( request(), con, user.getId(), NewsIDs, toSubjectId);
		} catch ( Exception e )
		{
			
			String s = "";
			if( e != null )
			{
				s += e.getMessage();
			}
			ret = "<ok>false</ok><error>" + s + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Creates or refreshes copies of the listed items in toSubjectId. The caller must be able to
	 * write there, and the target is remembered per user under last_sharedto_subject. Each copy is
	 * saved through Edit with id_ref set to the source id and isDraft "double", so it has no body
	 * or answer. Edit's reply is not checked.
	 */
	public static String sharedTo(HttpServletRequest req, Connection con, int UserID, String NewsIDs, String toSubjectId) throws Exception
	{

		int okCount = 0;

		if( ! NewsUtil.canWriteNewsInSubject(con, FF.String2Int(toSubjectId), UserID) )
		{
			throw new Exception("您无权该栏目中发表内容，所以无法复制 ");
		}
		WiseScript.SetScript(con, "wise_config", UserID + "\\last_sharedto_subject", toSubjectId);

		String css = "";

		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from news_news ");

		ArrayList subjectList = new ArrayList();
		StringTokenizer stk = new StringTokenizer(NewsIDs, ",");
		while( stk.hasMoreElements() )
		{
			String NewsID = stk.nextToken().trim();
			if( NewsID.equals("")) continue;

			ds.retrieve(" id =" + NewsID);

			String id_ref = ds.getString(0, "id");
			// An existing copy is found by target subject plus id_ref and updated in place through
			// its guid. Otherwise a new GUID is made, which Edit replaces with its own when it
			// inserts the row.
			String guid = FF.GetStringFromSQL(con, "select guid from news_news where subject_id=" + toSubjectId + " and  id_ref=" + id_ref);

			if( guid.equals("") )
			{
				guid = DataStoreFactory.newGUID();
			}

			String Title = ds.getString(0, "title");
			String Origin = ds.getString(0, "origin");
			String Keyword = ds.getString(0, "keyword");
			String Revert = ds.getString(0, "revert_");
			String Subject_ID = toSubjectId;
			String Topic_ID = ds.getString(0, "topic_id");
			String persistdate = ds.getString(0, "persistdate");
			String autotitle = ds.getString(0, "autotitle");
			String research = ds.getString(0, "research");
			String announce = ds.getString(0, "announce");
			String Content = "";
			String autopop = ds.getString(0, "autopop");
			String automove = ds.getString(0, "automove");
			String popwidth = ds.getString(0, "popwidth");
			String popheight = ds.getString(0, "popheight");
			String popleft = ds.getString(0, "popleft");
			String poptop = ds.getString(0, "poptop");
			String tag = ds.getString(0, "tag");

			String critiqueanonymous = ds.getString(0, "critiqueanonymous");
			String researchanonymous = ds.getString(0, "researchanonymous");
			String critiquewriteback = ds.getString(0, "critiquewriteback");
			String researchshowaswriteback = ds.getString(0, "researchshowaswriteback");
			String researchwithwriteback = ds.getString(0, "researchwithwriteback");

			String price_ls = ds.getString(0, "price_ls");
			String price_db = ds.getString(0, "price_db");
			String price_js = ds.getString(0, "price_js");

			// allProperty, the notification fields, answer and processID are passed empty to the
			// copy.
			String allProperty = "";
			String displayOrder = ds.getString(0, "displayOrder");
			String needsendsms = "";
			String needsendinnermail = "";
			String needsendsmsto = "";
			String showsmsreceived = "";
			String researchtitle = ds.getString(0, "researchtitle");
			String isprivate = ds.getString(0, "isprivate");
			String answer = "";
			String isDraft = "double";
			String processID = ""; 

			String ss = EditNews_fy.Edit( req,
					guid , Title, 
					  Origin, 
					  Keyword, 
					  Revert,
					  Subject_ID,
					  Topic_ID,
					  persistdate,
					  autotitle,
					  research,
					  announce,
					  Content, 
					  autopop, 
					  automove, 
					  popwidth, 
					  popheight, 
					  popleft, 
					  poptop , UserID ,
					  null,
					  critiqueanonymous,
					  researchanonymous,
					  critiquewriteback,
					  researchshowaswriteback,
					  researchwithwriteback,
					  
					  price_ls,
					  price_db,
					  price_js,
					  
					  allProperty,
					  displayOrder,
					  needsendsms,
					  needsendinnermail,
					  needsendsmsto,
					  showsmsreceived,
					  researchtitle,
					  isprivate,
					  answer,
					  isDraft,
					  processID  ,
					  id_ref,
					  "" , "");


			// After Edit, every copy of the source, not only the one in this target, takes the
			// source's title, dates, preview, state and assessor fields. This way the copies share
			// the source's publication status.
			FF.SafeExecute(con, "update news_news set ( title, publish_date,smallimg , ispicturenews,lastmodifydate,state, assessor_id,assessor_date) =  "
					+ " (select title, publish_date,smallimg , ispicturenews,lastmodifydate ,state, assessor_id,assessor_date from news_news where id=" + id_ref + "  ) "
					+ "  where id_ref=" + id_ref 
					);

		}

		// Only the target subject's caches are cleared here. Edit has already cleared them for
		// each copy it saved.
		SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, FF.String2Int(toSubjectId), "");
		
		String ret = "<ok>true</ok>";
		return ret;
	}
}
