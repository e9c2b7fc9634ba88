/*
 * Builds the administration view of all shortcut classes and shortcuts as a dTree script that ends
 * in document.write. The constructor reads the search keys from the request. The private
 * BuildTreeHTML then emits the root node with expand, collapse and search controls, and the public
 * overload recurses from class 0, filtering leaves by keys. Unlike the per-user tree, disabled
 * entries (no<=0) are listed with a red marker. Classes link to the page given as fileName and
 * leaves to the edit page.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class SystemFavoriteClass {
	private User user;
	private HttpServletRequest request;
	private String userGroupHTML = "";
	private String iframeSrc;
	public String TreeHTML;
	public String keys = "";
	int root = 0;

	public SystemFavoriteClass(HttpServletRequest req, String fileName) {
		request = req;
		user = User.getUserFromRequest(req);
		iframeSrc = fileName;
		// keys must be set before BuildTreeHTML runs, since both the echoed search box and the
		// leaf filter read it.
		keys = FF.GetStringFromRequest(req, "keys", "");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			TreeHTML = BuildTreeHTML(con);
		} catch (Exception ex) {
			// On any failure TreeHTML remains null.
			return;
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	private String BuildTreeHTML(Connection con) {
		StringBuffer TreeHTMLTemp = new StringBuffer(1024);

		TreeHTMLTemp.append("var favoriteSysClass = new dTree('favoriteSysClass','tree/');\n");

		TreeHTMLTemp.append("var  d= favoriteSysClass   ;\n");

		// 检索关键字回显前做 HTML 转义
		String shownKeys = FF.replaceAll(FF.replaceAll(FF.replaceAll(FF.replaceAll(
				FF.replaceAll(keys, "&", "&amp;"), "\"", "&quot;"), "'", "&#39;"), "<", "&lt;"), ">", "&gt;");

		// The root node carries the search input; Enter or the image calls filterData, and the
		// node links to fileName with id=0.
		TreeHTMLTemp
				.append("d.add('item_0',-1,'根目录&nbsp;&nbsp;&nbsp;&nbsp;<A href=\"javascript: d.openAll();\"><img border=0 src=\"image/expand.gif\"  align=\"absmiddle\"   title=\"展开树\"></A><A href=\"javascript: d.closeAll();\"><img border=0 src=\"image/collpesc.gif\" align=\"absmiddle\" title=\"收拢功能树\"></a><input type=text size=20 style=\"height:19px;\" id=key value=\""
						+ shownKeys
						+ "\" title=\"将在名称或地址中匹配此处内容\"  onkeyup=\"if(event.keyCode==13) filterData();\" ><img class=asbutton  border=0 src=\"image/search16.gif\" onclick=\" filterData();\"  >','"
						+ iframeSrc
						+ "?id=0','','system_template' );\n");

		// 默认顶层书签
		BuildTreeHTML(TreeHTMLTemp, root, "item_0", con);

		TreeHTMLTemp.append("document.write(d);\n");

		return TreeHTMLTemp.toString();

	}

	public void BuildTreeHTML(StringBuffer TreeHTMLTemp, int pid, String pnode,
			Connection con) {
		// 关键字中的单引号转义后再拼入 SQL
		String safeKeys = FF.replaceAll(keys, "'", "''");
		// The keyword filter is appended to the leaf select only, so classes are listed regardless
		// of keys and their subtrees are still searched; e.g. keys O'Hara becomes like
		// '%O''Hara%'.
		String sql = "select  id , name , no , 'node' as type_ , unit   from oa_favorite_sys_class   where  pid="
				+ String.valueOf(pid)
				+ "  union "
				+ " select id , name , no , 'leaf' as type_ , unit "
				+ "   from oa_favorite_sys   where  class_id="
				+ pid
				+
				// 有关键字时按名称或地址过滤叶子
				(keys.equals("") ? "" :
						" and ( name like '%" + safeKeys + "%' or url  like '%"
								+ safeKeys + "%')  ") + "  order by no";
		FF.log(sql);
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);

		int unit = user.getUnit();

		// The unit condition is given to retrieve rather than put in the SQL; both selects expose
		// a unit column for it.
		ds.retrieve(" unit=" + unit);

		for (int i = 0; i < ds.getRowCount(); i++) {

			String type = ds.getString(i, "type_");

			if (type.equals("node")) {
				
				int id = ds.getInt(i, "id");
				// The item_ and leaf_ prefixes keep class and leaf ids apart, since they come from
				// different tables.
				String node = "item_" + String.valueOf(id);

				String imgOpen = SystemFavoriteClassInfo.getImg(request, unit,
						id, pid, true);
				String imgClose = SystemFavoriteClassInfo.getImg(request, unit,
						id, pid, false);

				String name = htmlText(ds.getString(i, "name"));

				// no<=0 表示禁用
				if (ds.getInt(i, "no") <= 0)
					name += "<font color=red>[禁用]</font>";

				// htmlText has already turned "'" into "&#39;", so this catches any apostrophe
				// left in the name.
				name = FF.replaceAll(name, "'", "");

				// Class nodes open fileName?id=<id> in the system_template frame and carry
				// separate open and closed icons.
				TreeHTMLTemp.append("d.add('" + node + "','" + pnode + "','"
						+ name + "','" + iframeSrc + "?id="
						+ String.valueOf(id) + "','','system_template' ,'"
						+ imgOpen + "','" + imgClose + "' )     ;\n");

				BuildTreeHTML(TreeHTMLTemp, id, node, con);

			} else {

				int id = ds.getInt(i, "id");
				String node = "leaf_" + String.valueOf(id);
				 
				String img = SystemFavoriteInfo.getImg(request, unit, id);

				String name = htmlText(ds.getString(i, "name"));

				if (ds.getInt(i, "no") <= 0)
					name += "<font color=red>[禁用]</font>";

				name = FF.replaceAll(name, "'", "");
				// Leaves open the edit page with their class id and own id; the same image serves
				// as both icons.
				TreeHTMLTemp.append("d.add('" + node + "','" + pnode + "','"
						+ name
						+ "','system_favorite_edit.jsp?classid="
						+ pid
						+ "&id=" + String.valueOf(id)
						+ "','','system_template' ," + "'" + img + "' ,'" + img
						+ "')     ;\n");

			}

		}

	}

	// 名称按 HTML 文本转义，并避免引号和反斜杠出现在脚本字符串中
	private static String htmlText(String s) {
		if (s == null)
			return "";
		String r = s.replace("&", "&amp;");
		r = r.replace("<", "&lt;");
		r = r.replace(">", "&gt;");
		r = r.replace("\"", "&quot;");
		r = r.replace("'", "&#39;");
		r = r.replace("\\", "&#92;");
		return r;
	}
}
