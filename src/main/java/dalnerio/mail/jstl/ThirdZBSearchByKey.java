/*
 * Searches ZF_XMDYB items by the "key" request parameter and renders the loaded rows as clickable
 * HTML spans that call a page-side Select with an <id>/<name> payload. A key that survives a round
 * trip through FF.String2Int unchanged is matched exactly against XM_BH; any other key is matched
 * as a substring of XM_MC. An empty key leaves HTML as "", and the connection is released in
 * finally.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class ThirdZBSearchByKey
{
	private User user;
	private HttpServletRequest request;

	private String key;
	public String HTML;

	public ThirdZBSearchByKey(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		key = FF.GetStringFromRequest(request, "key", "");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection("jdbc/zfzrz");
			if (key.equals(""))
			{
				HTML = "";
			}
			else
			{
				String sql = " SELECT    XM_BH , XM_MC , ZB_BH   FROM ZF_XMDYB    order by  XM_BH asc   ";
				String where = "";
				// For example, "42" converts to 42 and back to "42", so it filters on XM_BH = 42.
				// "042" or "abc" change in the round trip and fall through to the name LIKE
				// search.
				if (String.valueOf(FF.String2Int(key) ).equals(key))
				{
					where = "XM_BH =" + key;
				}
				else
				{
					// escape single quotes so the key stays inside the string literal
					where = " XM_MC  like '%" +   key.replace("'", "''") + "%'";
				}

				DataStore_2 ds = DataStoreFactory.newDataStore(  con, sql);
				// Retrieval loads at most 50 rows per fetch. When getDBRowCount reports more
				// matches than were loaded, a notice with the total count is placed before the
				// list.
				ds.setOnceRetrieveCount(50);
				ds.retrieve(where);

				StringBuffer html = new StringBuffer(1024);
				int dbc = ds.getDBRowCount();
				if (dbc > ds.getRowCount())
				{
					html.append("匹配的记录有" + dbc
							+ "条，但系统仅列出前面的20条。<hr size=1 color=red>");
				}

				for (int i = 0; i < ds.getRowCount(); i++)
				{
					int id = ds.getInt(i, "XM_BH");
					String name = ds.getString(i, "XM_MC");

					String value = "<id>" + id + "</id><name>" + name + "</name>";
					// The id/name payload passes through FF.SafeHTMLSource before it is embedded
					// in the onclick attribute.
					value = FF.SafeHTMLSource(req, value, true);
					html.append("<img src=\"image/bullet.gif\" align=\"absmiddle\"><span onclick='Select(\""
							+ value
							+ "\");'   class='asbutton'>"
							+ "[<font color=blue>"
							+ id
							+ "</font>]"
							+ name
							+ "</span><br><br>");
				}
				HTML = html.toString();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}




}
