/*
 * Builds the per-user shortcut tree as dTree script lines (d.add calls) and, optionally, a nested
 * name/value list that mirrors it, caching both on disk. init first tries the user's .txt and .bin
 * cache files. On a miss it loads every oa_favorite_sys row into dsLeaf with an id-to-row index.
 * It then gathers the classes visible to the owner: those linked to the owner's friend groups and
 * the unit's public classes, each with all its ancestors. From there it recurses from root class 0
 * through BuildTreeHTML. The clear methods delete those cache files; until they run, init keeps
 * serving the stored tree.
 */
package dalnerio.mail.jstl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.FF;

public class SystemFavorite {

	/**
	 * Holds the generated script lines; stays null if init fails before a tree is read or built.
	 */
	public String TreeHTML;
	// 叶子表 id 到 dsLeaf 行号的对应关系
	private Hashtable favoriteCache = null;
	private String userGroupHTML = "";
	private String iframeSrc;

	// 叶子表的数据集，即 oa_favorite_sys 全部数据加载到内存
	private DataStore_2 dsLeaf;

	/**
	 * 按当前请求用户计算快捷方式树
	 * 
	 * @param req
	 */
	public SystemFavorite(HttpServletRequest req) {
		// Passes a null config, so only TreeHTML is filled and the cached .bin file is not read.
		User user = User.getUserFromRequest(req);
		this.init(req, user.getId(), null);
	}

	public SystemFavorite() {

	}

	// 获取SytemFavorateForUser 根目录的绝对路径
	public static String getAllSysFavoriteForUserPath() {
		String path = System_BaseInfo.GetFileRoot() + File.separator
				+ "SystemFavoriteForUser";
		return path;
	}

	// 删除所有个人缓存
	public static void clearAllSysFavoriteForUser() {
		// Removes the whole cache directory, so every user's tree is rebuilt on the next init.
		FF.DelTree(SystemFavorite.getAllSysFavoriteForUserPath());
		// 左边菜单栏目缓存清空
		NewsUtil.clearMenuBarCache();
	}

	public static void clearSysFavoriteForSomeUser(int userid) {
		String path = SystemFavorite.getAllSysFavoriteForUserPath();
		// Same two names init uses: <userid>.txt holds the tree script, <userid>.bin the
		// serialized config list.
		String filename = path + File.separator + userid + ".txt";
		String filename2 = path + File.separator + userid + ".bin";
		FF.DeleteFile(filename);
		FF.DeleteFile(filename2);
	}

	// 当config为null的时候，将从系统配置中计算该用户的HTMLTree，这时将不返回任何config信息。
	// 当config不为null的时候，就同时计算这些信息。
	public void init(HttpServletRequest request, int ownerID, ArrayList config) {
		// The unit comes from ownerID, while the cache file names below use the request user's id.
		int unit = User.UserID2UnitID(ownerID);
		User user = User.getUserFromRequest(request);

		DBF dbf = DBF.getInstance();

		Connection con = null;
		try {

			// 如果缓存文件存在内容，将直接读取内容
			// 当前用户快捷方式树 保存在 SystemFavoriteForUser 下：
			// 用户id.txt 为树的内容，用户id.bin 为序列化的 config
			String path = getAllSysFavoriteForUserPath();
			FF.MkDirs(path);

			String filename = path + File.separator + user.getId() + ".txt";
			String filename2 = path + File.separator + user.getId() + ".bin";

			String content = FF.ReadFile(filename);

			// Empty content means no usable cache and falls through to the full rebuild.
			if (!content.equals("")) {
				TreeHTML = content;
				if (config == null)
					return;
				try {
					// config!=null并不能保证filename2 存在，
					// 所以还要加内部try catch
					FileInputStream fis = new FileInputStream(filename2);
					ObjectInputStream ois = new ObjectInputStream(fis);
					ArrayList bins = (ArrayList) ois.readObject();
					// addAll runs only after the whole list is deserialized, so a failed read
					// leaves config untouched before the rebuild.
					config.addAll(bins);
					fis.close();
					// 直接退出，不再处理系统配置了。
					return;
				} catch (Exception e) {
					// 读取失败时重新计算
				}
			}

			// With a null config the nested list is still built into a fresh list and written to
			// the .bin file below, so later calls that pass a config can be served from the cache.
			if (config == null) {
				config = new ArrayList();
			}

			con = dbf.getConnection();

			// 用hashtable 缓存dsLeaf 中id 和行号 的对应关系
			favoriteCache = new Hashtable();
			dsLeaf = DataStoreFactory
					.newDataStore(
							con,
							"select  id , url , target from oa_favorite_sys");
			
			dsLeaf.retrieve();
			
			// Keys are the id strings from getString; BuildTreeHTML looks leaves up with
			// String.valueOf(id), so both must produce the same text.
			for (int i = 0; i < dsLeaf.getRowCount(); i++) {
				favoriteCache.put(dsLeaf.getString(i, "id"), new Integer(i));
			}

			// 给予该用户计算所属的 GROUP ids ，用于计算可以显示的个性自定义组
			String sql = " select  favorateclass_id  from   oa_favorate_usergroup  where group_id in  (  "
					+ "select  group_id  from  oa_myfriend where  user_id="
					+ ownerID + ")";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();

			ArrayList list = new ArrayList(); // 组ID

			// 计算扩展组别：用户组对应的分类及其所有上级分类
			StringBuffer groupIDs = new StringBuffer(1024);
			// Seeding with -1 keeps the IN list valid when no class qualifies: with none it is
			// (-1), with class 5 under top-level class 2 it becomes (-1,5,2).
			groupIDs.append("(-1");
			for (int i = 0; i < ds.getRowCount(); i++) {
				int favorateclass_id = ds.getInt(i, "favorateclass_id");
				// list is shared across both loops, and GetGroupID skips ids already present, so a
				// class reached twice appears once.
				GetGroupID(con, favorateclass_id, list);
			}

			// 本单位的公共分组
			sql = "select id from oa_favorite_sys_class where ispublic=1 and unit="
					+ unit
					+
					// 只取存在 no 大于0 的栏目的分组
					" and exists(select id from  oa_favorite_sys   where   no>0  and class_id=oa_favorite_sys_class.id ) ";

			ds.setSelect(sql);
			ds.retrieve();

			for (int i = 0; i < ds.getRowCount(); i++) {
				int id = ds.getInt(i, "id");

				GetGroupID(con, id, list);
			}

			// 一次性汇总个人专有组和域公共组
			for (int i = 0; i < list.size(); i++) {
				Integer id = (Integer) list.get(i);
				groupIDs.append("," + id.toString());
			}

			groupIDs.append(")");
			// The finished string is spliced into each class query of BuildTreeHTML, so only these
			// classes become tree nodes.
			String allGroups = groupIDs.toString();

			// 生成构架中所需要的 HTML 语句，一次性生成所有从上到下的结构
			TreeHTML = BuildTreeHTML(request, con, allGroups, ownerID, unit,
					config);
			// 将当前的树保存到缓存文件
			FF.SaveToFile(filename, TreeHTML);
			
			// 生成config 的bin 版本
			FileOutputStream fos = new FileOutputStream(filename2);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			// config now holds the nested name/value maps; it is serialized whole so a cache hit
			// can restore it with a single readObject.
			oos.writeObject(config);
			oos.flush();
			oos.close();
			fos.close();

		} catch (Exception ex) {
			// Any failure, including in the cache writes, ends init silently; TreeHTML may already
			// be set if it was built before the failure.
			return;
		} finally {
			// Also runs on the cache-hit returns, when con was never obtained.
			dbf.ReleaseConnection(con);
		}

	}

	/**
	 * 将某个分组及其所有上级分组加入 list
	 * 
	 * @param con
	 * @param group_id
	 * @param list
	 */
	public void GetGroupID(Connection con, int group_id, ArrayList list) {
		// The contains check stops repeat work and ends the recursion if the pid chain leads back
		// to an id already listed.
		if (list.contains(new Integer(group_id)))
			return;

		// The id is added before its row is checked, so a class whose row is missing is still
		// listed but no ancestors are reached from it.
		list.add(new Integer(group_id));
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select   pid from oa_favorite_sys_class  where   id="
						+ group_id);
		ds.retrieve();
		if (ds.getRowCount() != 1)
			return; // already has been deleted
		// pid 0 marks a top-level class; the root id 0 itself is never added.
		if (ds.getInt(0, "pid") == 0)
			return; // is root class
		
		// 递归处理上级分组
		GetGroupID(con, ds.getInt(0, "pid"), list);
	}

	private String BuildTreeHTML(HttpServletRequest request, Connection con,
			String allGroups, int userid, int unit, ArrayList config) {
		// Starts at class 0, and top-level entries use "0" as their parent node id.
		StringBuffer TreeHTMLTemp = new StringBuffer(1024);
		// 从根节点开始遍历
		BuildTreeHTML(request, TreeHTMLTemp, 0, "0", con, allGroups, userid,
				unit, config);
		return TreeHTMLTemp.toString();
	}

	/**
	 * 生成构架中所需要的 HTML 语句，一次性生成所有从上到下的结构
	 * 
	 * @param TreeHTMLTemp
	 * @param pid
	 * @param pnode
	 * @param con
	 * @param allGroups
	 */
	public void BuildTreeHTML(HttpServletRequest request,
			StringBuffer TreeHTMLTemp, int pid, String pnode, Connection con,
			String allGroups, int userid, int unit, ArrayList config) {
		// The union returns child classes of pid limited to allGroups and leaves whose class_id is
		// pid, both only with no>0, ordered together by no so classes and leaves interleave by
		// that number.
		String sql = "select  id , name , no  ,    'node' as type_   from oa_favorite_sys_class   where  no>0 and  pid="
				+ String.valueOf(pid)
				+ "  and  "
				+
				// 计算类型限制
				"  id in " + allGroups + " " +

				" union " + " select id , name , no ,  'leaf' as type_ "
				+ "   from oa_favorite_sys   where no>0 and  class_id=" + pid
				+ "  order by no";
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);

		ds.retrieve();

		for (int i = 0; i < ds.getRowCount(); i++) {
			String type = ds.getString(i, "type_");

			if (type.equals("node")) {
				int id = ds.getInt(i, "id");
				String name = ds.getString(i, "name");

				String imgOpen = SystemFavoriteClassInfo.getImg(request, unit,
						id, pid, true);
				String imgClose = SystemFavoriteClassInfo.getImg(request, unit,
						id, pid, false);

				// Fills the dTree url, title and target slots with empty strings, then the open
				// and closed icons.
				String img = ",'','','','" + imgOpen + "','" + imgClose + "'";

				// The sysfavorite_item_ and sysfavorite_leaf_ prefixes keep class and leaf ids,
				// which come from different tables, from colliding as node ids.
				String node = "sysfavorite_item_" + String.valueOf(id);

				TreeHTMLTemp.append("d.add('" + node + "','" + pnode + "','"
						+ htmlText(name) + "' " + img + " )     ;\n");

				ArrayList list = null;

				// Each class becomes a map whose value is a new list that the recursive call fills
				// with its children; with a null config, list stays null and the whole subtree
				// skips this step.
				if (config != null) {
					HashMap map = new HashMap();

					list = new ArrayList();

					map.put("name", name);

					map.put("value", list);

					config.add(map);
				}
				BuildTreeHTML(request, TreeHTMLTemp, id, node, con, allGroups,
						userid, unit, list);

			} else { // if(type.equals("node"))

				int id = ds.getInt(i, "id");
				String name = ds.getString(i, "name");

				String node = "sysfavorite_leaf_" + String.valueOf(id);

				// Leaf rows come from the same table dsLeaf loaded, so the cache maps the id to
				// the row holding url and target.
				int favoriteRow = (Integer) favoriteCache
						.get(String.valueOf(id));

				if (favoriteRow < 0) {
					FF.log(" id=" + id + "无法找到对应的行");
				}

				String url = dsLeaf.getString(favoriteRow, "url");

				// 反斜杠改为斜杠，去除引号
				url = url.replaceAll("\\\\", "/");
				// Quotes are stripped so the url cannot close the single-quoted script string it
				// is placed in.
				url = url.replaceAll("\"", "");
				url = url.replaceAll("'", "");

				String urlBak = url;
				try {
					// Encoding turns separators into escapes, e.g. a/b.jsp?x=1 becomes
					// a%2Fb.jsp%3Fx%3D1; the encoded form is what both the tree and config
					// receive.
					url = URLEncoder.encode(url, "UTF-8");
				} catch (Exception e) {
					FF.log(" url + 在 encoder时异常：" + e.getMessage());
					url = urlBak;
				}

				// 快捷键 目标窗口
				String target = dsLeaf.getString(favoriteRow, "target");

				// An empty target falls back to the mainFrame window.
				if (target.equals("")) // 未设置，默认
					target = "mainFrame";
				// 全屏弹出窗口的处理
				if (target.equals("pop_fullscreen")) {
					String params = "fullscreen=1," +// 全屏状态（IE6）
							"titlebar =0" + // 标题栏
							",menubar=0" + // 菜单栏
							",toolbar=0" + // 工具栏
							",directories=0" + // 目录按钮组
							",location=0" + // 地址栏
							",status=0" + // 状态栏
							",scrollbars=0";
					// Each \\' emits \' so the quotes inside window.open stay escaped within the
					// single-quoted d.add argument.
					url = "javascript:window.open(\\'" + url
							+ "\\',\\'_blank\\',\\'" + params + "\\');";
				}

				String img = SystemFavoriteInfo.getImg(request, unit, id);

				// Leaf calls pass name, url, an empty title, the escaped target and one icon.
				TreeHTMLTemp.append("d.add('" + node + "','" + pnode + "','"
						+ htmlText(name) + "','" + url + "','','" + htmlText(target) + "' ," + "'"
						+ img + "')     ;\n");

				// 将现有结果添加到 数组 当中
				if (config != null) {
					HashMap map = new HashMap();
					map.put("name", name);
					// Leaves store the final url string, including the window.open wrapper for
					// full-screen targets.
					map.put("value", url);
					config.add(map);
				}
			}

		} // for

	}

	// 名称按 HTML 文本转义，并避免引号和反斜杠出现在脚本字符串中
	private static String htmlText(String s) {
		if (s == null)
			return "";
		// & is replaced first so the entities added by later steps are not escaped again; e.g.
		// A&B's becomes A&amp;B&#39;s.
		String r = s.replace("&", "&amp;");
		r = r.replace("<", "&lt;");
		r = r.replace(">", "&gt;");
		r = r.replace("\"", "&quot;");
		r = r.replace("'", "&#39;");
		r = r.replace("\\", "&#92;");
		return r;
	}

}
