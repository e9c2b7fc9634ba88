/*
 * Builds an HTML editor for today's menu. Every catalogue dish of the unit goes into one table per
 * category. A dish listed in oa_foodtoday gets a checked, shaded checkbox and shows today's price,
 * and any other dish shows its catalogue price. The checkbox calls addOrRemove and pressing Enter
 * in the price box calls setPrice, both with the dish id. An outer table puts the category names
 * in one row and the per-category tables side by side beneath them.
 */
package dalnerio.food.jstl;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class FoodTodayList2
{
	private User user;
	private HttpServletRequest request;
	public String html="";
	
	public FoodTodayList2(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con=null;

		try
		{
			con=dbf.getConnection();
			String sql = "select  *  from   oa_foodlist    order by  category , name ";
			DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);			
			String where = "unit="+user.getUnit();
			ds.retrieve( where );
			DataStore_2 dstoday  = DataStoreFactory.newDataStore(con,"select * from oa_foodtoday ");
			dstoday.retrieve();
			// Maps each category name to its StringBuffer. A buffer opens its table when the
			// category is first seen and is closed after all dishes are added.
			HashMap map = new HashMap();
			String category;
			for(int i=0;i<ds.getRowCount();i++)
			{
				category = ds.getString(i, "category");				
				int id = ds.getInt(i, "id");
				double price = ds.getDouble(i, "price");
				String name = ds.getString(i, "name");
				
				// A match in today's menu means the dish is selected and its price comes from
				// oa_foodtoday.
				int fr = dstoday.find(" foodid=="+id, 0,99999);
				if(fr>=0)
				{
					price = dstoday.getDouble(fr,"price");
				}
				boolean selected = fr>=0;
				StringBuffer sb ;
				if(map.containsKey(category))
				{
					sb = (StringBuffer)map.get(category);
				}
				else
				{
					sb = new StringBuffer();
					map.put(category,sb);
					sb.append("<table  border=1  bordercolorlight='#CCCCCC'  bordercolordark='#FFFFFF'  cellpadding=2 cellspacing=0>");
				}

				sb.append("<tr><td nowrap align='left' "+(selected?"bgcolor='#efefef' ":" ")+"><input type='checkbox'    "+(selected?"checked='checked' ":"")+" onclick=' addOrRemove(  "+id+"  , this ) ;'>"+htmlEncode(name)+"<br>&nbsp;&nbsp;&nbsp;价格：<input type='text' value='"+price+"' class='flatbox'  size=8  onkeydown=' KeyDownFilterLong();' " +
							 " onkeyup=' if ( event.keyCode==13)  setPrice( "+id+", this  ) ; '></td></tr>" );				
			}
			// The map is not changed between the header pass and the column pass, so both iterate
			// in the same order and each heading sits above its own table.
			Iterator it = map.keySet().iterator();
			StringBuffer htmlsb = new StringBuffer();
			htmlsb.append("<table border=0 cellpadding=1  cellspacing=0  align='left' ><tr>");
			while(it.hasNext())
			{
				category = (String)it.next();
				htmlsb.append("<td nowrap >"+htmlEncode(category)+"</td>");
			}
			htmlsb.append("</tr><tr>");
			it = map.keySet().iterator();
			while(it.hasNext())
			{
				category = (String)it.next();
				StringBuffer sb = (StringBuffer)map.get(category) ;
				// Closes the per-category table opened when its buffer was created.
				sb.append("</table>");
				htmlsb.append("<td valign='top'>");
				htmlsb.append(sb);
				htmlsb.append("</td>");
			}
			htmlsb.append("</tr></table>");
			html = htmlsb.toString();
		}catch(Exception e){}
		finally
		{
			dbf.ReleaseConnection(con);
		}		
	}

	/**
	 * Escapes the five characters &, <, >, " and ' as entities, so "A&B" becomes "A&amp;B" and
	 * quotes cannot end the single-quoted attributes. A null input returns null.
	 */
	private static String htmlEncode(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
