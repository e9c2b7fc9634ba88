/*
 * Ensures that a news subject, chosen by the request's "subjectid", has the five named display
 * styles "default", "home", "hot", "forParent" and "subjectMoreForOA", and then exposes that
 * subject's styles as the list of id, code and bz rows. The constructor tests for each code in
 * turn and calls the matching static add method when none is found. Every add method follows the
 * same sequence: open a datastore on news_subject_style, mark "id" as its update key, seed and
 * draw the id sequence, insert one row, fill it and write it with update(true). The insertions all
 * run before the final unfiltered retrieve, so the list already contains any styles created during
 * the same call.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class SubjectStyleList {
	User user;
	HttpServletRequest request;
	public ArrayList list;

	public SubjectStyleList(HttpServletRequest req) {
		request = req;
		// The user comes from the session attribute "user"; its getUnit() value is stamped on
		// every style created here, so a session user must be present whenever a style is missing.
		user = (User) req.getSession().getAttribute("user");

		int subjectid = FF.GetIntFromRequest(request, "subjectid", 0);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			// Only id, code and bz are selected, which is all that list exposes; the query is
			// restricted to the requested subject.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select   id , code , bz  from " 
					+ "news_subject_style where subject_id="+subjectid);

			// Each retrieve with a code condition re-queries the same datastore, and the row count
			// shows whether that code already exists for the subject.
			ds.retrieve(" code ='default'  ");
			if (ds.getRowCount() == 0) {
				// 增加一个缺省的样式
				addDefaultStyle(con, subjectid,user.getUnit());
			}

			// 缺省的首页的样式
			ds.retrieve(" code ='home'  ");
			if (ds.getRowCount() == 0) {
				// 增加一个缺省的样式
				addHomeStyle(con, subjectid,user.getUnit());
			}

			// 缺省的热点文章
			ds.retrieve(" code='hot' ");
			if (ds.getRowCount() == 0) {
				// 增加一个缺省的样式
				addHotStyle(con, subjectid,user.getUnit());
			}
			
			// 专门为了被上级栏目显示用的
			ds.retrieve(" code='forParent' ");
			if (ds.getRowCount() == 0) {
				// 增加一个缺省的样式
				addForParentStyle(con, subjectid,user.getUnit());
			}
			
			//给OA主页中用的
			ds.retrieve(" code='subjectMoreForOA' ");
			if (ds.getRowCount() == 0)
				addSubjectMoreForOA( con,subjectid, user.getUnit() );
			

			// The unconditioned retrieve reloads all of the subject's styles, including rows
			// inserted just above.
			ds.retrieve();
			// If any step throws, the exception is swallowed and list is left null.
			list = ds.getData();
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Creates the "default" style row for a subject, using a connection the caller owns and
	 * releases. It shows 20 rows with titles cut to 40, ordered by NewsUtil.ORDERBY1, in one
	 * column at a row height of 24, with all the "onlyshow" filters off and links opening in
	 * "_blank".
	 */
	public static void addDefaultStyle(Connection con, int subjectid,int unit ) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from "
				+ "news_subject_style  ");
		// Names the table and "id" as the key column, so that update(true) can write the inserted
		// row back to news_subject_style.
		ds.setUpdateProperty("news_subject_style", "id", "*", "id");

		// The sequence is seeded from the current max(id) before NextSequence draws from it, so
		// the new id follows the ids already in the table.
		Sequence.InitSequence(con, "news_subject_style.id",
				"select max(id) from news_subject_style");
		int newid = Sequence.NextSequence(con, "news_subject_style.id");
		// insertRow returns the new row's index, and the setValue calls below use that index.
		int row = ds.insertRow(0);
		ds.setValue(row, "id", newid);
		ds.setValue(row, "subject_id", subjectid);
		ds.setValue(row, "unit", unit);
		ds.setValue(row, "code", "default");
		ds.setValue(row, "bz", "缺省样式");

		ds.setValue(row, "orderbywhat" ,NewsUtil.ORDERBY1 );

		// Numeric settings are passed as doubles, such as 20D, while itemimg is passed as the
		// string "1".
		ds.setValue(row, "showrowcount", 20D);  
		ds.setValue(row, "titlelen", 40D);		
		ds.setValue(row, "showdate", 0D);
		ds.setValue(row, "picturelist", 0D);		//=1显示图片列表
		ds.setValue(row, "showonepicture", 0D);		//只显示一幅图片播放
		ds.setValue(row, "showcolcount", 1D);		//横向显示几列
		ds.setValue(row, "rowheight", 24D);			//每行的高度(像素)
		ds.setValue(row, "itemimg", "1");			//是否在每条记录前显示图标
		ds.setValue(row, "roll", 0D);				//是否是滚动
		ds.setValue(row, "showasimgloop", 0D);		//显示成图片滚动
		ds.setValue(row, "shownewsreadcount", 0D);	//显示浏览量
		ds.setValue(row, "onlyshowsoulnews", 0D);	//只显示短新闻
		ds.setValue(row, "onlyshowtotopnews", 0D);	//只显示置顶公告
		ds.setValue(row, "onlyshowimgnews", 0D);	//只显示有图片的
		ds.setValue(row, "onlyshowlockednews", 0D);	//只显示 锁定的新闻
		ds.setValue(row, "onlyshowresearchnews", 0D);	//只显示 调查新闻
		ds.setValue(row, "onlyshowtodaynews", 0D);	//只显示 今日新闻   "=0不显示，=1显示"
		ds.setValue(row, "onlyshowcustomwherenews", 0D);	//只显示 自定义的查询条件的新闻   "=0不显示，=1显示"
		ds.setValue(row, "onlyshowcustomwhere", ""); 	
		ds.setValue(row, "showaslist", 0D);
		ds.setValue(row, "showtopdetail", 0D);	//=1在栏目的最顶上显示内容内容
		ds.setValue(row, "directone", 0D);      //=1是否只有一行的时候，就直接显示这条新闻
		ds.setValue(row, "imgwidth", 600D);		//缺省的图片宽度和高度
		ds.setValue(row, "imgheight", 600D);
		ds.setValue(row, "summarylen", 0D);		//显示摘要的长度
		ds.setValue(row, "listfontsize", 14D);	//列表项的字体大小
		ds.setValue(row, "ignoretoprowcount", 0D);	//距哪条开始显示	
		ds.setValue(row, "showasforumlist", 0D);	//显示成论坛
		ds.setValue(row, "showcritiquecount", 0D);	//=1显示共有多少条讨论
		ds.setValue(row, "showsubsubject", 0D);		//=1显示子栏目
		// The value is the code that addForParentStyle gives its row, which ties sub-subject
		// display to that style.
		ds.setValue(row, "showsubsubjectwithstyle", "forParent");	//用什么样式
		ds.setValue(row, "target", "_blank");		//目标窗口
		ds.setValue(0, "showiconsignbeforetitle", 1d);					
		
		// Writes the single inserted row to the table through the update property set above.
		ds.update(true);
	}

	/**
	 * Creates the "subjectMoreForOA" style row. Most values match the default style, but links
	 * open in "_self", viewnewsurl points to viewnews_packmode.jsp, and no showsubsubjectwithstyle
	 * is set.
	 */
	public static void addSubjectMoreForOA(Connection con, int subjectid,int unit ) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from news_subject_style  ");
		ds.setUpdateProperty("news_subject_style", "id", "*", "id");

		// As in addDefaultStyle, the sequence is seeded from max(id) and then advanced to get the
		// key for this row.
		Sequence.InitSequence(con, "news_subject_style.id","select max(id) from news_subject_style");
		int newid = Sequence.NextSequence(con, "news_subject_style.id");
		int row = ds.insertRow(0);
		ds.setValue(row, "id", newid);
		ds.setValue(row, "subject_id", subjectid);
		ds.setValue(row, "unit", unit);
		ds.setValue(row, "code", "subjectMoreForOA");
		ds.setValue(row, "bz", "在工作台上显示更多的新闻列表");

		ds.setValue(row, "orderbywhat" ,NewsUtil.ORDERBY1 );

		ds.setValue(row, "showrowcount", 20.0d);  
		ds.setValue(row, "titlelen", 40.0d);		
		ds.setValue(row, "showdate", 0.0d);
		ds.setValue(row, "picturelist", 0.0d);		//=1显示图片列表
		ds.setValue(row, "showonepicture", 0.0d);		//只显示一幅图片播放
		ds.setValue(row, "showcolcount", 1.0d);		//横向显示几列
		ds.setValue(row, "rowheight", 24.0d);			//每行的高度(像素)
		ds.setValue(row, "itemimg", "1");			//是否在每条记录前显示图标
		ds.setValue(row, "roll", 0.0d);				//是否是滚动
		ds.setValue(row, "showasimgloop", 0.0d);		//显示成图片滚动
		ds.setValue(row, "shownewsreadcount", 0.0d);	//显示浏览量
		ds.setValue(row, "onlyshowsoulnews", 0.0d);	//只显示短新闻
		ds.setValue(row, "onlyshowtotopnews", 0.0d);	//只显示置顶公告
		ds.setValue(row, "onlyshowimgnews", 0.0d);	//只显示有图片的
		ds.setValue(row, "onlyshowlockednews", 0.0d);	//只显示 锁定的新闻
		ds.setValue(row, "onlyshowresearchnews", 0.0d);	//只显示 调查新闻
		ds.setValue(row, "onlyshowtodaynews", 0.0d);	//只显示 今日新闻   "=0不显示，=1显示"
		ds.setValue(row, "onlyshowcustomwherenews", 0.0d);	//只显示 自定义的查询条件的新闻   "=0不显示，=1显示"
		ds.setValue(row, "onlyshowcustomwhere", ""); 	
		ds.setValue(row, "showaslist", 0.0d);
		ds.setValue(row, "showtopdetail", 0.0d);	//=1在栏目的最顶上显示内容内容
		ds.setValue(row, "directone", 0.0d);      //=1是否只有一行的时候，就直接显示这条新闻
		ds.setValue(row, "imgwidth", 600.0d);		//缺省的图片宽度和高度
		ds.setValue(row, "imgheight", 600.0d);
		ds.setValue(row, "summarylen", 0.0d);		//显示摘要的长度
		ds.setValue(row, "listfontsize", 14.0d);	//列表项的字体大小
		ds.setValue(row, "ignoretoprowcount", 0.0d);	//距哪条开始显示	
		ds.setValue(row, "showasforumlist", 0.0d);	//显示成论坛
		ds.setValue(row, "showcritiquecount", 0.0d);	//=1显示共有多少条讨论
		ds.setValue(row, "showsubsubject", 0.0d);		//=1显示子栏目
		// This is the only style here that opens links in the same window, and the only one that
		// sets viewnewsurl.
		ds.setValue(row, "target", "_self");		//目标窗口
		ds.setValue(row, "viewnewsurl", "viewnews_packmode.jsp");	//引导到哪个JSP来显示
		ds.setValue(0, "showiconsignbeforetitle", 1d);					
		
		ds.update(true);				
	}
	
	
	/**
	 * Creates the "forParent" style row, the style the default style names for showing this
	 * subject inside its parent. It shows 10 rows with titles of 40, and it is the only style here
	 * that stores a template text.
	 */
	public static void addForParentStyle(Connection con, int subjectid,int unit ) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from news_subject_style  ");
		ds.setUpdateProperty("news_subject_style", "id", "*", "id");

		Sequence.InitSequence(con, "news_subject_style.id","select max(id) from news_subject_style");
		int newid = Sequence.NextSequence(con, "news_subject_style.id");
		int row = ds.insertRow(0);
		ds.setValue(row, "id", newid);
		ds.setValue(row, "subject_id", subjectid);
		ds.setValue(row, "unit", unit);
		ds.setValue(row, "code", "forParent");
		ds.setValue(row, "bz", "在上级栏目中显示本栏目列表");

		ds.setValue(row, "orderbywhat" ,NewsUtil.ORDERBY1 );

		ds.setValue(row, "showrowcount", 10.0d);  
		ds.setValue(row, "titlelen", 40.0d);		
		ds.setValue(row, "showdate", 0.0d);
		ds.setValue(row, "picturelist", 0.0d);		//=1显示图片列表
		ds.setValue(row, "showonepicture", 0.0d);		//只显示一幅图片播放
		ds.setValue(row, "showcolcount", 1.0d);		//横向显示几列
		ds.setValue(row, "rowheight", 24.0d);			//每行的高度(像素)
		ds.setValue(row, "itemimg", "1");			//是否在每条记录前显示图标
		ds.setValue(row, "roll", 0.0d);				//是否是滚动
		ds.setValue(row, "showasimgloop", 0.0d);		//显示成图片滚动
		ds.setValue(row, "shownewsreadcount", 0.0d);	//显示浏览量
		ds.setValue(row, "onlyshowsoulnews", 0.0d);	//只显示短新闻
		ds.setValue(row, "onlyshowtotopnews", 0.0d);	//只显示置顶公告
		ds.setValue(row, "onlyshowimgnews", 0.0d);	//只显示有图片的
		ds.setValue(row, "onlyshowlockednews", 0.0d);	//只显示 锁定的新闻
		ds.setValue(row, "onlyshowresearchnews", 0.0d);	//只显示 调查新闻
		ds.setValue(row, "onlyshowtodaynews", 0.0d);	//只显示 今日新闻   "=0不显示，=1显示"
		ds.setValue(row, "onlyshowcustomwherenews", 0.0d);	//只显示 自定义的查询条件的新闻   "=0不显示，=1显示"
		ds.setValue(row, "onlyshowcustomwhere", ""); 	
		ds.setValue(row, "showaslist", 0.0d);
		ds.setValue(row, "showtopdetail", 0.0d);	//=1在栏目的最顶上显示内容内容
		ds.setValue(row, "directone", 0.0d);      //=1是否只有一行的时候，就直接显示这条新闻
		ds.setValue(row, "imgwidth", 600.0d);		//缺省的图片宽度和高度
		ds.setValue(row, "imgheight", 600.0d);
		ds.setValue(row, "summarylen", 0.0d);		//显示摘要的长度
		ds.setValue(row, "listfontsize", 14.0d);	//列表项的字体大小
		ds.setValue(row, "ignoretoprowcount", 0.0d);	//距哪条开始显示	
		ds.setValue(row, "showasforumlist", 0.0d);	//显示成论坛
		ds.setValue(row, "showcritiquecount", 0.0d);	//=1显示共有多少条讨论
		ds.setValue(row, "showsubsubject", 0.0d);		//=1显示子栏目
		// The template content comes from FF.GetTemplateFileHTML, which is given
		// System_BaseInfo.AppRoot and the file name "forParent.txt", and is saved in the
		// freemakertemplate column.
		ds.setValue(row, "freemakertemplate" ,FF.GetTemplateFileHTML(System_BaseInfo.AppRoot  , "forParent.txt"));
		
		ds.setValue(row, "target", "_blank");		//目标窗口
		ds.setValue(0, "showiconsignbeforetitle", 1d);					
		
		ds.update(true);				
	}


	
	
	/**
	 * Creates the "home" style row with a shorter list than the default: 8 rows, titles of 20, a
	 * row height of 21 and a font size of 12. Unlike the other styles, it sets no bz description.
	 */
	public static void addHomeStyle(Connection con, int subjectid,int unit ) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from news_subject_style  ");
		ds.setUpdateProperty("news_subject_style", "id", "*", "id");

		Sequence.InitSequence(con, "news_subject_style.id",
				"select max(id) from news_subject_style");
		int newid = Sequence.NextSequence(con, "news_subject_style.id");
		int row = ds.insertRow(0);
		ds.setValue(row, "id", newid);
		ds.setValue(row, "subject_id", subjectid);
		ds.setValue(row, "unit", unit);
		ds.setValue(row, "code", "home");

		ds.setValue(row, "orderbywhat" ,NewsUtil.ORDERBY1 );

		ds.setValue(row, "showrowcount", 8D);  
		ds.setValue(row, "titlelen", 20D);		
		ds.setValue(row, "showdate", 0D);
		ds.setValue(row, "picturelist", 0D);		//=1显示图片列表
		ds.setValue(row, "showonepicture", 0D);		//只显示一幅图片播放
		ds.setValue(row, "showcolcount", 1D);		//横向显示几列
		ds.setValue(row, "rowheight", 21D);			//每行的高度(像素)
		ds.setValue(row, "itemimg", "1");			//是否在每条记录前显示图标
		ds.setValue(row, "roll", 0D);				//是否是滚动
		ds.setValue(row, "showasimgloop", 0D);		//显示成图片滚动
		ds.setValue(row, "shownewsreadcount", 0D);	//显示浏览量
		ds.setValue(row, "onlyshowsoulnews", 0D);	//只显示短新闻
		ds.setValue(row, "onlyshowtotopnews", 0D);	//只显示置顶公告
		ds.setValue(row, "onlyshowimgnews", 0D);	//只显示有图片的
		ds.setValue(row, "onlyshowlockednews", 0D);	//只显示 锁定的新闻
		ds.setValue(row, "onlyshowresearchnews", 0D);	//只显示 调查新闻
		ds.setValue(row, "onlyshowtodaynews", 0D);	//只显示 今日新闻   "=0不显示，=1显示"
		ds.setValue(row, "onlyshowcustomwherenews", 0D);	//只显示 自定义的查询条件的新闻   "=0不显示，=1显示"
		ds.setValue(row, "onlyshowcustomwhere", ""); 	
		ds.setValue(row, "showaslist", 0D);
		ds.setValue(row, "showtopdetail", 0D);	//=1在栏目的最顶上显示内容内容
		ds.setValue(row, "directone", 0D);      //=1是否只有一行的时候，就直接显示这条新闻
		ds.setValue(row, "imgwidth", 600D);		//缺省的图片宽度和高度
		ds.setValue(row, "imgheight", 600D);
		ds.setValue(row, "summarylen", 0D);		//显示摘要的长度
		ds.setValue(row, "listfontsize", 12D);	//列表项的字体大小
		ds.setValue(row, "ignoretoprowcount", 0D);	//距哪条开始显示	
		ds.setValue(row, "showasforumlist", 0D);	//显示成论坛
		ds.setValue(row, "showcritiquecount", 0D);	//=1显示共有多少条讨论
		ds.setValue(row, "target", "_blank");		//目标窗口
		ds.setValue(0, "showiconsignbeforetitle", 1d);					
		ds.update(true);		
	}

	/**
	 * Creates the "hot" style row: 5 rows with titles of 12 and dates shown (showdate 1), at a row
	 * height of 21 and a font size of 12.
	 */
	public static void addHotStyle(Connection con, int subjectid,int unit ) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select  *  from news_subject_style  ");
		ds.setUpdateProperty("news_subject_style", "id", "*", "id");

		Sequence.InitSequence(con, "news_subject_style.id",
				"select max(id) from news_subject_style");
		int newid = Sequence.NextSequence(con, "news_subject_style.id");
		int row = ds.insertRow(0);
		ds.setValue(row, "id", newid);
		ds.setValue(row, "subject_id", subjectid);
		ds.setValue(row, "unit", unit);
		ds.setValue(row, "code", "hot");		
		
		// This is the only style here ordered by NewsUtil.ORDERBY2; every other style uses
		// ORDERBY1.
		ds.setValue(row, "orderbywhat" ,NewsUtil.ORDERBY2 );
		
		
		ds.setValue(row, "showrowcount", 5D);  
		ds.setValue(row, "titlelen", 12D);		
		ds.setValue(row, "showdate", 1D);
		ds.setValue(row, "picturelist", 0D);		//=1显示图片列表
		ds.setValue(row, "showonepicture", 0D);		//只显示一幅图片播放
		ds.setValue(row, "showcolcount", 1D);		//横向显示几列
		ds.setValue(row, "rowheight", 21D);			//每行的高度(像素)
		ds.setValue(row, "itemimg", "1");			//是否在每条记录前显示图标
		ds.setValue(row, "roll", 0D);				//是否是滚动
		ds.setValue(row, "showasimgloop", 0D);		//显示成图片滚动
		ds.setValue(row, "shownewsreadcount", 0D);	//显示浏览量
		ds.setValue(row, "onlyshowsoulnews", 0D);	//只显示短新闻
		ds.setValue(row, "onlyshowtotopnews", 0D);	//只显示置顶公告
		ds.setValue(row, "onlyshowimgnews", 0D);	//只显示有图片的
		ds.setValue(row, "onlyshowlockednews", 0D);	//只显示 锁定的新闻
		ds.setValue(row, "onlyshowresearchnews", 0D);	//只显示 调查新闻
		ds.setValue(row, "onlyshowtodaynews", 0D);	//只显示 今日新闻   "=0不显示，=1显示"
		ds.setValue(row, "onlyshowcustomwherenews", 0D);	//只显示 自定义的查询条件的新闻   "=0不显示，=1显示"
		ds.setValue(row, "onlyshowcustomwhere", ""); 	
		ds.setValue(row, "showaslist", 0D);
		ds.setValue(row, "showtopdetail", 0D);	//=1在栏目的最顶上显示内容内容
		ds.setValue(row, "directone", 0D);      //=1是否只有一行的时候，就直接显示这条新闻
		ds.setValue(row, "imgwidth", 600D);		//缺省的图片宽度和高度
		ds.setValue(row, "imgheight", 600D);
		ds.setValue(row, "summarylen", 0D);		//显示摘要的长度
		ds.setValue(row, "listfontsize", 12D);	//列表项的字体大小
		ds.setValue(row, "ignoretoprowcount", 0D);	//距哪条开始显示	
		ds.setValue(row, "showasforumlist", 0D);	//显示成论坛
		ds.setValue(row, "showcritiquecount", 0D);	//=1显示共有多少条讨论
		ds.setValue(row, "target", "_blank");		//目标窗口
		ds.setValue(0, "showiconsignbeforetitle", 1d);					
		ds.update(true);		
	}

}
