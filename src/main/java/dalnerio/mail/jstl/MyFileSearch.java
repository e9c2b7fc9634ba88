/*
 * Searches files by name and optionally by content when constructed, storing matching rows in the
 * public info list. The search_path parameter is unescaped and split into a fixed-length prefix
 * and an encrypted remainder, which Tools.DecryptString turns into a real path. getSearchPath
 * expands that path into PathPire entries, each holding a real directory and its display text. An
 * entry comes from the user's own root, from all shares visible to the user, from one user's
 * shares, or from a single folder of another user, and getSubPath adds subfolders when asked. Each
 * plain file is tested by Match, and every hit becomes a row with a netdisk.jsp link carrying the
 * encrypted directory and name.
 */
package dalnerio.mail.jstl;

import IM.util.Tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.AccessController;
import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import sun.security.action.GetPropertyAction;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class MyFileSearch {
	private User user;
	private HttpServletRequest request;
	/**
	 * Rows from the result store, or an empty list when the key is blank or the inner search
	 * fails. It stays null if an earlier step fails, such as decryption or building the paths.
	 */
	public ArrayList info;

	/** 用户的根共享文件Data */
	private DataStore_2 sharedDirDs;

	/**
	 * Pairs a real directory path with the text shown for it in results.
	 */
	class PathPire {
		String name;
		String showName;

		public PathPire(String n, String sn) {
			this.name = n;
			this.showName = sn;
		}
	}

	public MyFileSearch(HttpServletRequest req) {
		request = req;
		this.user = User.getUserFromRequest(request);

		{
			DBF dbf = DBF.getInstance();
			Connection con = null;

			DataStore_2 ds;
			try {
				con = dbf.getConnection();
				String rootPath = MyDir.GetUserRootPath(user);
				sharedDirDs = MyDir.GetUserSharedDirDs(con, user);

				String key = FF.GetStringFromRequest(req, "search_keys", "");
				String searchPath = FF.GetStringFromRequest(req, "search_path", rootPath);
				searchPath = Escape.unescape(searchPath);

				// 去掉后缀的/
				if (searchPath.endsWith(File.separator)) {
					searchPath = searchPath.substring(0, searchPath.length() - File.separator.length());
				}
				// The first MyDir.mine.length() characters are kept unchanged and reused in result
				// URLs, and the rest is decrypted with MyDir.key. A shorter input throws into the
				// outer catch.
				String preFix = searchPath.substring(0, MyDir.mine.length());
				searchPath = searchPath.substring(MyDir.mine.length());
				String path = Tools.DecryptString(searchPath, MyDir.key);

				// Each flag is on only for the exact text "true".
				boolean searchName = FF.GetStringFromRequest(req, "searchname", "true").equals("true");
				boolean searchContent = FF.GetStringFromRequest(req, "searchcontent", "true").equals("true");
				boolean includeSub = FF.GetStringFromRequest(req, "includesub", "true").equals("true");
				boolean sensitive = FF.GetStringFromRequest(req, "sensitive", "false").equals("true");
				// The list is padded with spaces so Match can look up " ext " as a whole word,
				// e.g. " js " matches but "s" alone does not.
				String searchContentFileType = " " + FF.GetStringFromRequest(req, "filetype", " txt kno sql js vbs xml html htm jsp java ").toLowerCase()
						+ " ";
				// Match lowercases names and content in this mode, so both sides compare in lower
				// case.
				if (!sensitive)
					key = key.toLowerCase();
				ArrayList paths = new ArrayList(); // Class pire

				// 取出要搜索的所有路径
				getSearchPath(path, paths, includeSub, con, user);

				StringBuffer buf = new StringBuffer(1024);

				try {
					File subFile;
					key = key.trim();
					// A blank key throws into the inner catch and yields an empty info list.
					if (key.equals(""))
						throw new Exception("no key");

					ds = DataStoreFactory.newDataStore(con,
							"select  ''  as name  , ''   as icon  ,  ''  as  fullname  , ''  as onlyname  , ''  as showpath  , ''  as path  , ''  as url  from news_user ");

					for (int pi = 0; pi < paths.size(); pi++) {
						PathPire PP = (PathPire) paths.get(pi);
						String showPath = PP.showName;
						subFile = new File(PP.name);
						if (subFile == null)
							throw new Exception("path not exists");
						String files[] = subFile.list();
						// Unreadable or missing directories are skipped, not treated as errors.
						if (files == null)
							continue;
						String lineSeparator = (String) AccessController.doPrivileged(new GetPropertyAction("line.separator"));
						for (int i = 0; i < files.length; i++) {
							File tf = new File(PP.name, files[i]);
							// Only plain files are matched; subfolders are already separate
							// entries in paths.
							if (tf == null || tf.isDirectory())
								continue;

							String filetype = "";
							filetype = files[i];
							int p = filetype.lastIndexOf(".");
							if (p >= 0)
								filetype = filetype.substring(p + 1, filetype.length());
							else
								filetype = "";
							// 设置图标
							filetype = filetype.toLowerCase();
							if (filetype.equals(""))
								filetype = "none";

							boolean result = Match(key, tf, files[i], filetype, searchName, searchContent, sensitive, searchContentFileType);
							if (result) {
								int row = ds.insertRow(999999);
								String fullName = URLEncoder.encode(PP.name + File.separator + files[i],
										"UTF-8");
								String fileName = FF.SafeHTMLSource(null, files[i], false);
								// Links back to the folder with the original prefix plus the
								// encrypted directory, and passes the escaped file name, also
								// encrypted, as focus.
								String fileURL = "netdisk.jsp?path=" + preFix + Tools.EncryptString(PP.name, MyDir.key)
										+ "&" + "focus=" + Tools.EncryptString(fileName, MyDir.key);
								ds.setValue(row, "name", fileName);
								ds.setValue(row, "fullname", fullName);
								ds.setValue(row, "onlyname", FF.SafeHTMLSource(null, files[i], false));
								ds.setValue(row, "showpath", showPath);
								ds.setValue(row, "path", URLEncoder.encode(PP.name,
										"UTF-8"));
								ds.setValue(row, "url", fileURL);
								if (FF.fileExists(System_BaseInfo.AppRoot + "/image/filetype/"
										+ filetype + ".gif"))
									ds.setValue(row, "icon", filetype);
								else
									ds.setValue(row, "icon", "txt");
							}
						}
					}

					this.info = ds.getData();

					ds = null;
				} catch (Exception e) {
					info = new ArrayList();
				}
			} catch (Exception e) {
			} finally {
				dbf.ReleaseConnection(con);
			}
		}
	}

	/**
	 * Cases are tested in order: the user's own root, the network-neighbourhood root itself, one
	 * user below it, then any other user's folder. The exact netRoot test must precede the netRoot
	 * prefix test.
	 */
	private void getSearchPath(String path, ArrayList paths, boolean includeSubPath, Connection con, User user) {
		DataStore_2 ds;
		String rootPath = MyDir.GetUserRootPath(user);
		if (path.startsWith(rootPath)) {
			String rp = path.substring(rootPath.length(), path.length());
			// Searching the root itself leaves an empty relative path, which is replaced by a
			// fixed label.
			if (rp.equals(""))
				rp = "我的知识库";
			paths.add(new PathPire(path, rp));
			// 取出所有的子路径
			if (includeSubPath)
				getSubPath(path, paths, rp);
		} else if (path.equals(MyDir.netRoot)) {
			// 1.搜索所有网上邻居目录
			ds = DataStoreFactory
					.newDataStore(
							con,
							"select  a.name , b.owner     from news_user a , oa_shareddir b where a.id = b.owner "
									+ "  and  ( b.shareto=-1 or  b.shareto=" + String.valueOf(user.getId())
									+ ") " + " group by a.name , b.owner ");
			ds.retrieve();
			for (int i = 0; i < ds.getRowCount(); i++) {
				String url = "";
				String name = ds.getString(i, "name");
				int id = ds.getInt(i, "owner");
				// The user's own shares are skipped when walking the whole neighbourhood.
				if (id != user.getId())
					getUserSharedDir(paths, includeSubPath, con, name, id, user);
			}
		} else if (path.startsWith(MyDir.netRoot)) {
			String t = path.substring(MyDir.netRoot.length(), path.length());
			// The text after netRoot must be a numeric user id, e.g. "42"; anything else throws
			// NumberFormatException into the constructor's outer catch.
			int userid = Integer.valueOf(t);
			String username = User.UserID2Name(userid);
			getUserSharedDir(paths, includeSubPath, con, username, userid, user);
		} else // 不是搜索的网上邻居/共享目录则处理的是单个网上邻居自身的目录
		{

			// Same layout as a neighbour path in MyFile: GetRootPath()/<userid>/rest, with the id
			// parsed from the first segment.
			String t = path.substring(MyDir.GetRootPath().length() + 1, path.length());
			int p = t.indexOf(File.separator);
			String t2 = t.substring(0, p);
			t = t.substring(p);
			int userid = Integer.valueOf(t2);
			String username = User.UserID2Name(userid);
			String showPath = "网上邻居" + File.separator + File.separator + username + t;
			paths.add(new PathPire(path, showPath));

			if (includeSubPath)
				getSubPath(path, paths, showPath);
		}
	}

	/**
	 * Adds one entry per share of userid visible to the current user. Each stored dir is
	 * URL-decoded and joined to the owner's root, and the share's asname is used in the display
	 * text.
	 */
	public void getUserSharedDir(ArrayList paths, boolean includeSubPath, Connection con, String username,
			int userid, User user) {
		DataStore_2 ds;
		ds = DataStoreFactory
				.newDataStore(
						con,
						"select  dir , asname    from   oa_shareddir   where  owner="
								+ String.valueOf(userid)
								+ "  and ( shareto=-1 or  shareto="
								+ String.valueOf(user.getId()) + " ) " + " group by dir"
								+ " ,asname ");

		ds.retrieve();
		String userRoot = MyDir.GetUserRootPath(userid);
		for (int i = 0; i < ds.getRowCount(); i++) {
			String name = ds.getString(i, "asname");
			String dir = ds.getString(i, "dir");
			try {
				dir = URLDecoder.decode(dir, "UTF-8");
			} catch (Exception e) {
				// With a fixed placeholder the joined path usually does not exist, so its listing
				// is null and the constructor skips it.
				dir = "错误";
			}
			dir = userRoot + File.separator + dir;
			String showName = "网上邻居" + File.separator + File.separator + username + File.separator + name;
			paths.add(new PathPire(dir, showName));

			if (includeSubPath)
				getSubPath(dir, paths, showName);
		}
	}

	// 查询子路径，将子路径保存进列表
	private void getSubPath(String path, ArrayList paths, String showPath) {
		// Walks depth first in preorder: each subfolder is added, then its own subfolders, before
		// its next sibling, so a/b/c follows a/b.
		File subFile = new File(path);
		String files[] = subFile.list();
		if (files == null)
			return;

		for (int i = 0; i < files.length; i++) {
			File f = new File(path, files[i]);
			if (f.isDirectory()) {
				paths.add(new PathPire(path + File.separator + files[i], showPath + File.separator + files[i]));
				getSubPath(path + File.separator + files[i], paths, showPath + File.separator + files[i]);
			}
		}
	}

	/**
	 * 查找文件名或文件内容是否匹配，先查找文件名
	 */
	boolean Match(String key, File tf, String name, String fileType, boolean searchName,
			boolean searchContent, boolean sensitive, String searchContentFileType) {

		if (!sensitive) // 不区分大小写
			name = name.toLowerCase();

		// A name hit returns true at once, so file content is read only when the name does not
		// match.
		if (name.indexOf(key) >= 0)
			return true;

		// *****查找内容*****
		if (searchContent) {
			// Files without an extension arrive as "none" and are searched only if "none" is in
			// the list.
			if (searchContentFileType.indexOf(" " + fileType + " ") < 0) // 文件类型不为选择查找的文件类型
				return false;
			try {
				FileInputStream fis = new FileInputStream(tf);
				BufferedInputStream bis = new BufferedInputStream(fis);

				// Reads the file in 4 KB chunks and decodes each whole buffer with the platform
				// default charset before searching it.
				int once = 4 * 1024; // 每次读取的大小
				byte[] buffer = new byte[once];
				int actually = 0;
				while ((actually = bis.read(buffer)) > 0) { // 读取文件

					String s = new String(buffer); // 转化为字符串

					if (!sensitive) // 是否区分大小写
						s = s.toLowerCase();

					if (s.indexOf(key) >= 0) // 看是否包含有该字符串
					{
						bis.close();
						return true;
					}
				}
				bis.close();
				return false; // 没有查到
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the path unchanged; the other arguments are not used.
	 */
	String getShowPath(String path, User user, Connection con) {
		return path;
	}

	/**
	 * Same lookup as MyFile.GetUserName: the name for exactly one matching row, otherwise "".
	 */
	public static String GetUserName(Connection con, int userid) {
		DataStore_2 ds;
		ds = DataStoreFactory.newDataStore(con,
				"select name from news_user where id=" + String.valueOf(userid));
		ds.retrieve();
		if (ds.getRowCount() == 1)
			return ds.getString(0, 0);
		else
			return "";
	}
}
