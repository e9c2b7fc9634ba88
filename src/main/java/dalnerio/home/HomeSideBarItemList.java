/*
 * Gathers data for a sidebar settings page: the constructor reads bmid and id from the request,
 * loads the user unit's items for that department in display order, fills two display columns per
 * item, and leaves results in public fields. It also builds select-list HTML for subjects and
 * research news, and loads the item named by id into config. Any exception ends the constructor
 * early, leaving later fields at their defaults, such as config null.
 */
package dalnerio.home;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.CnToSpell;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.jstl.System_GroupInfo;
import dalnerio.news.jstl.NewsHome;
import dalnerio.news.jstl.NewsInfo;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.FF;

public class HomeSideBarItemList
{
	public ArrayList ItemList;
	public String SubjectSelectHTML = "";
	public String NewsSelectHTML = "";
	public HashMap config;
	public int bmid;
	public String bmmc;

	public HomeSideBarItemList(HttpServletRequest req)
	{

		User user = User.getUserFromRequest(req);
		  bmid = FF.GetIntFromRequest(req, "bmid", 0);
		int id = FF.GetIntFromRequest(req, "id", 0);
		String AppSubPath = System_BaseInfo.getInstance(req).AppSubPath;
		 
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			con = dbf.getConnection();
			if (bmid != 0)
			{
				// The department path loses a leading backslash and then passes through
				// FF.SafeScriptString before display.
				bmmc = System_GroupInfo.GetPath(bmid, con);
				if (bmmc.startsWith("\\"))
				{
					bmmc = bmmc.substring(1);
				}

				bmmc = FF.SafeScriptString(req, bmmc);

			} else
			{
				bmmc = "";
			}

			// The two empty literal columns exist only so the loop below can fill them per row.
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select   ''  as showtypename,  '' as showname  ,  oa_head_sidebar.*  from oa_head_sidebar     order by displayorder");
			ds.retrieve(" bmid=" + bmid + " and unit=" + user.getUnit()  );

			// Items whose type matches none of the checks keep empty labels; iframe items get only
			// a type label carrying their title.
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				String itemType = ds.getString(i, "itemtype");
				if (itemType.equals("system"))
				{
					ds.setValue(i, "showtypename", "系统栏目");
					ds.setValue(i, "showname",
							SystemItemName(ds.getString(i, "system_itemname")));
				}
				if (itemType.equals("marquee"))
				{
					ds.setValue(i, "showtypename", "字幕");
					ds.setValue(i, "showname",
							BuildMarquee(ds.getString(i, "marquee"), 0));

				}

				if (itemType.equals("research"))
				{
					ds.setValue(i, "showtypename", "新闻调查");
					ds.setValue(i, "showname", NewsHome.NewsID2Title(con,
							ds.getInt(i, "news_id")));

				}

				if (itemType.equals("subject"))
				{
					ds.setValue(i, "showtypename", "新闻栏目");
					ds.setValue(i, "showname", NewsUtil.SubjectID2Name(con, ds
							.getInt(i, "subject_id")));

				}

				if (itemType.equals("iframe"))
				{
					ds.setValue(i, "showtypename", "嵌入窗口："
							+ ds.getString(i, "iframe_title"));
				}

				if (itemType.equals("link"))
				{

					ds.setValue(i, "showtypename", "相关链接");
					ds
							.setValue(i, "showname",
									"<img id=imgs src='"
											+ AppSubPath
											+ ds.getString(i, "link_img")
											+ "' title='"
											+ ds.getString(i, "link_title")
											+ "   链接到："
											+ FF.SafeHTMLSource(req, ds
													.getString(i, "link_url"),
													true) + " '>");

				}
				if (itemType.equals("picture"))
				{

					ds.setValue(i, "showtypename", "信息图片");

					String img = ds.getString(i, "picture");
					// Names ending in .swf, in any letter case, become a full-width Flash embed
					// using the row's swf_height; other files become an img tag.
					if (img.toLowerCase().endsWith(".swf"))
						ds.setValue(i, "showname", FF.BuildFlashURL(AppSubPath
								+ img, "100%", ds.getString(i, "swf_height")));
					else
						ds.setValue(i, "showname", "<img id=imgs src='"
								+ AppSubPath + img + "'>");

				}

			}
			ItemList = ds.getData();

			SubjectSelectHTML = NewsInfo.BuildSubjectHTML(con, 0,
					user.getUnit(), true, false, 1);
			NewsSelectHTML = GetPublicNewsSelectHTML(con, user.getUnit());

			// The request id defaults to 0; when no row matches, a blank inserted row still gives
			// config a map, rather than leaving it null.
			ds = DataStoreFactory.newDataStore(con,
					"select * from oa_head_sidebar where id=" + id);
			ds.retrieve();
			if (ds.getRowCount() == 0)
			{
				ds.insertRow(0);
			}

			config = (HashMap) ds.getData().get(0);

		}
		catch (Exception e)
		{
			return;
		}

		finally
		{
			
			dbf.ReleaseConnection(con);
		}

	}

	/**
	 * Maps the four known system item keys to display labels; any other key comes back unchanged.
	 */
	public static String SystemItemName(String SystemItem)
	{
		if (SystemItem.equals("login"))
			return "用户登录";

		if (SystemItem.equals("todaynews"))
			return "最近更新";

		if (SystemItem.equals("hotnews"))
			return "热点新闻";
		if (SystemItem.equals("announce"))
			return "新闻公告";

		return SystemItem;
	}

	/**
	 * Wraps s in a left-scrolling marquee 20 high that stops while the mouse is over it.
	 */
	public static String BuildMarquee(String s, int rc)
	{
		String ret = "<marquee scrollAmount=3 width='100%'  " + "height="
				+ 20 + "  direction=left onmouseover=stop() "
				+ "onmouseout=start()>" + s + "</marquee>";

		return ret;
	}

	/**
	 * Builds a select named news_id listing the unit's news with assessor_id above 0 and research
	 * 1, pinned first, then by pin date, publish date and read count.
	 */
	public static String GetPublicNewsSelectHTML(Connection con, int unit)
	{
		StringBuffer sb = new StringBuffer(1024);
		sb
				.append("<span class='selectspan2' ><select class='flatselect2'  id='news_id'   name='news_id'  "
						+ "    style='font-size:12px' >");
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select       id , title  from news_news   where unit="
								+ unit
								+ " and  assessor_id >0 and research=1 "
								+ " order by totop desc , totopdate desc ,publish_date "
								+ " desc  , readcount desc");
		ds.setOnceRetrieveCount(100);
		ds.retrieve();

		for (int i = 0; i < ds.getRowCount(); i++)
		{
			String name = ds.getString(i, "title");
			String py = name;
			// Each option carries a py attribute holding the lowercased CnToSpell.getFirstSpell
			// result for the title.
			String label = CnToSpell.getFirstSpell(py).toLowerCase();
			sb
					.append("<option value='" + ds.getString(i, "id")
							+ "'  py='" + label + "'  >" + name + "</option>");
		}
		sb.append("</select></span>");
		return sb.toString();
	}
}
