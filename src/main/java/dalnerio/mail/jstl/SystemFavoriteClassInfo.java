/*
 * Loads one shortcut class, named by the request's id parameter, for an edit form. The form
 * receives the class row as a map with an icon path in c_img, its leaf count, its slash-separated
 * path and an option list of possible parent classes. The static helpers getImg, GetPath and
 * BuildGroupTreeHTML also work on their own; both tree builders call getImg for class icons.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class SystemFavoriteClassInfo {
	private User user;
	private HttpServletRequest request;
	public int groupID;
	public HashMap groupInfo ;
	public String groupPath;
	public String groupTreeHTML;

	// 当前组的叶子数目
	public int leafCount = 0;

	public SystemFavoriteClassInfo(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);
		groupID = FF.GetIntFromRequest(req, "id", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select   oa_favorite_sys_class.* , ' '  as c_img  from oa_favorite_sys_class  where    id="
									+ String.valueOf(groupID));
			ds.retrieve();
			if (ds.getRowCount() == 0) { // 根节点等查不到行时，补一行空数据
				ds.insertRow(0);
				// The placeholder row sets only id, so the pid read below and the groupInfo map
				// come from an otherwise empty row.
				ds.setValue(0, "id", 0.0);
			}

			String img = getImg(request, user.getUnit(), groupID, ds.getInt(0,
					"pid"), false);

			ds.setValue(0, "c_img", img);

			ArrayList ret = ds.getData();

			// groupInfo is the first row of getData, keyed by column name and including c_img.
			groupInfo = (HashMap) ret.get(0);

			leafCount = getLeafCount(groupID, con);
			groupPath = GetPath(groupID, con);
			groupTreeHTML = BuildGroupTreeHTML(groupID, con, user.getUnit());
		} catch (Exception ex) {
			// Fields not yet set when an exception occurs keep their defaults.
			return;
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public static String getImg(HttpServletRequest request, int unit, int id,
			int pid, boolean isOpen) {
		// Icons are looked for as <id>.gif, .jpg, .png and then .bmp, and the first one found is
		// returned as a web path such as upload/favorite/class/3/12.png; with none, a built-in
		// folder image is chosen by isOpen.
		String path = System_BaseInfo.getUploadParentPath() + "/upload/favorite/class/" + unit;
		FF.MkDirs(path);
		
		if (!FF.fileExists( path+"/"+id + ".gif")) {
			if (!FF.fileExists(path+"/"+id + ".jpg")) {
				if (!FF.fileExists(path+"/"+id + ".png")) {
					if (!FF.fileExists(path+"/"+id + ".bmp")) {
						// 没有自定义图标
						if (!isOpen) {
							return "image/folderopen.gif";
						} else {
							return "image/folder.gif";
						}
					} else {
						return "upload/favorite/class/" + unit + "/" + id + ".bmp";
					}
				} else {
					return "upload/favorite/class/" + unit + "/" + id + ".png";
				}
			} else {
				return "upload/favorite/class/" + unit + "/" + id + ".jpg";
			}
		} else {
			return "upload/favorite/class/" + unit + "/" + id + ".gif";
		}

	}

	public static String GetPath(int id, Connection con) {
	 
		// Example: class 7 named Docs under class 3 named Work, whose pid is 0, gives /Work/Docs;
		// a missing row yields an empty string, so a lost parent gives /Docs.
		if (id == 0)
			return "/";

		// 取得该分组的上级ID和名称
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select id, pid , name  from oa_favorite_sys_class   where id="
						+ String.valueOf(id));

		ds.retrieve();

		if (ds.getRowCount() == 0) {
			return "";
		}

		if (ds.getInt(0, "pid") != 0)
			return GetPath(ds.getInt(0, "pid"), con) + "/"
					+ ds.getString(0, "name");
		else
			return "/" + ds.getString(0, "name");

	}

	public static String BuildGroupTreeHTML(int exceptID, Connection con,
			int unit) {
		// The top-level choice, value 0, comes first, followed by the unit's classes except
		// exceptID.
		return "<option value=\"0\">顶级分类</option>\n"
				+ BuildGroupTreetHTML(0, 0, "&nbsp;", exceptID, con, unit);
	}

	public static String BuildGroupTreetHTML(int pid, int level, String preLine,
			int exceptID, Connection con, int unit) {
		// Excluding exceptID also drops its whole subtree, because the recursion never descends
		// into it, so a class cannot be offered itself or a descendant as parent.
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select   id, name  from oa_favorite_sys_class   where    id<>"
						+ String.valueOf(exceptID) + "   and   " + "unit="
						+ unit + " and   pid=" + String.valueOf(pid)
						+ " order by no  asc");
		ds.retrieve();
		StringBuffer html = new StringBuffer(1024);
		int n = ds.getRowCount();
		for (int i = 0; i < n; i++) {
			int id = ds.getInt(i, "id");
			String line = "├&nbsp;";
			String subLine = "│&nbsp;";
			// The last sibling gets └ and passes blank padding to its children; the others get ├
			// and pass │ so the vertical line continues.
			if (i == (n - 1)) {
				line = "└&nbsp;";
				subLine = "&nbsp;&nbsp;";
			}
			 
			html.append("<option value=\"" + String.valueOf(id) + "\">"
					+ preLine + line + htmlText(ds.getString(i, "name")) + "</option>\n");
			html.append(BuildGroupTreetHTML(id, level + 1, preLine + subLine,
					exceptID, con, unit));
		}
		return html.toString();
	}

	public int getLeafCount(int id, Connection con) {
		// Class 0 is the root and is reported as holding no leaves; otherwise the count(*) value
		// is read from the first column.
		if (id == 0)
			return 0;
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select  count(*) from oa_favorite_sys  where class_id=" + id);
		ds.retrieve();
		if (ds.getRowCount() == 0)
			return 0;
		return ds.getInt(0, 0);
	}

	private static String htmlText(String s) {
		if (s == null)
			return "";
		String r = s.replace("&", "&amp;");
		r = r.replace("<", "&lt;");
		r = r.replace(">", "&gt;");
		r = r.replace("\"", "&quot;");
		r = r.replace("'", "&#39;");
		return r;
	}

}
