/*
 * Searches users by a request key and shows each match as a checkbox plus a clickable label for a
 * user picker. An empty key gives empty HTML and runs no query. The filter joins three parts: the
 * key match, the caller's group limit and an active-user condition. The rows are then turned into
 * markup, with each value escaped for its HTML or JavaScript context.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class UserHelpByKey {

	private User user;
	private HttpServletRequest request;
	private String key;
	public String HTML;

	public UserHelpByKey(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);
		key = FF.GetStringFromRequest(request, "key", "");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			if (key.equals("")) {
				HTML = "";
				return;
			}

			String sql = "select  news_user.id , news_user.name , showname   " +
							"from news_user     "+
									 "order by name ";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			// Doubling single quotes keeps the key inside the SQL string literals built below.
			String safeKey = key.replace("'", "''");
			String Where;
			// A one-character key such as "w" also matches the name_firstchar and
			// showname_firstchar columns. Longer keys only do substring matches on name and
			// showname.
			if (key.length()==1) {
				Where = "  showname like  '%" + safeKey + "%'   or  name_firstchar='"+safeKey+"'  or  showname_firstchar='"+safeKey+"' ";
			} else {
				Where = " name like  '%" + safeKey + "%'  or  showname like  '%" + safeKey + "%'     ";
			}
			Where = FF.appendWhere(Where,
					UserHelp.getGroupLimitWhere(con,user.getId()), "and");

			Where = FF.appendWhere(Where, "  freezed=0 and oa=1  ",
					"and");
			ds.retrieve(Where);

			StringBuffer html = new StringBuffer(1024);

			for (int i = 0; i < ds.getRowCount(); i++) {
				int id = ds.getInt(i, "id");
				String showname = ds.getString(i, "showname");
				String name = ds.getString(i, "name");
				// The value packs id, showname and name in tag form. It goes through
				// SafeHTMLSource before it is used in both the value attribute and the Select
				// call.
				String value="<id>"+id+"</id><showname>"+showname+"</showname><name>"+name+"</name>";
				value=FF.SafeHTMLSource(req,value,true);
				html.append(
						"<input type='checkbox'  "
								+ "class=userid   "
								+ " onclick = \"selectOrUnSelectUser( this.checked , '"+id+"','"+jsAttr(name)+"','"+jsAttr(showname)+"');   \" "
								+"   value='"+value+"' "
								+ ">"
								+ "<span onclick='Select(\""+value+"\");'   class='imagebutton'>"
								+ htmlEncode(showname) + "[" + htmlEncode(name) + "]" + "</span><br>"
						);
			}
			HTML = html.toString();
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	private static String htmlEncode(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Escapes backslashes, quotes and line breaks for a single-quoted JavaScript string. It then
	 * HTML-encodes the result, because the string sits inside an onclick attribute.
	 */
	private static String jsAttr(String s) {
		if (s == null) return "";
		return htmlEncode(s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\r", "\\r").replace("\n", "\\n"));
	}
}
