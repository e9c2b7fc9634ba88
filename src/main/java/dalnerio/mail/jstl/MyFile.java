/*
 * Builds, when constructed, the data for one page's listing of a directory named by the request's
 * "path" parameter, which defaults to the current user's root folder. The path is treated as
 * either inside the user's own root or as another user's folder reached through the network
 * neighbourhood. Access is checked against canonical paths and, for another user's folder, against
 * the oa_shareddir table. The directory's entries become rows of a DataStore_2, sorted and turned
 * into FileListScript by FF.BuildDataScript, and public fields hold the results for the page to
 * read. One DBF connection is borrowed and released in finally.
 */
package dalnerio.mail.jstl;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.AccessController;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import sun.security.action.GetPropertyAction;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class MyFile {
	private User user;
	private HttpServletRequest request;
	/**
	 * 文件列表的数据脚本
	 */
	public String FileListScript = "";
	/** 当前目录下的文件总数 */
	public int FileCount;
	/** 当前所在文件夹 */
	public String FullPath;
	/** 当前所在文件夹的URL编码 */
	public String EncodedFullPath;
	/** 当前路径的显示文字(已escape) */
	public String FullPathScript;
	/** 上一级路径的URL */
	public String ParentPathURL;
	/** 是否网上邻居路径 */
	public boolean isNetPath = false;
	/** 是否是当前用户的根目录 */
	public boolean IsUserRootPath;
	/** Request要求定位的文件行号 */
	public Integer FocusRow;

	/** 回收站 */
	public static String RecycleBin = "回收站";

	/** 用户的根共享文件Data */
	private DataStore_2 sharedDirDs;
	/**
	 * Taken from the "info" request parameter and logged; the listing itself never sets it.
	 */
	public String errorInfo = "";
	/**
	 * A directory whose escaped name ends with "." plus this value is listed as a file, not as a
	 * folder.
	 */
	public static String WSS = "wss";
	public static String FORM = "form";

	public MyFile(HttpServletRequest req) {
		request = req;
		this.user = User.getUserFromRequest(request);
		errorInfo = FF.GetStringFromRequest(request, "info", "");
		FF.log(this.errorInfo);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		DataStore_2 ds;
		try {
			con = dbf.getConnection();
			String rootPath = MyDir.GetUserRootPath(user);
			FF.MkDirs(rootPath);
			sharedDirDs = MyDir.GetUserSharedDirDs(con, user);
			// Decoded as UTF-8; with no "path" parameter the user's own root is listed.
			FullPath = FF.GetStringFromRequest(req, "path", rootPath, "UTF-8");
			String focusFile = FF.GetStringFromRequest(req, "file", "");
			// Stays -1 when the "file" parameter matches no row or the listing fails.
			this.FocusRow = new Integer(-1);
			String netRootPath = "";
			try {
				// 判断当前显示的目录情况
				if (FullPath.startsWith(rootPath)) {
					// startsWith only compares text, so isWithin resolves both paths canonically
					// and rejects paths such as rootPath/../other.
					if (!isWithin(rootPath, FullPath))
						throw new Exception("无权访问");
					this.isNetPath = false;
					this.FullPathScript = FullPath;
					this.FullPathScript = this.FullPathScript.substring(
							rootPath.length(), this.FullPathScript.length());
					// Only an exact textual match counts as the root; this hides the parent row
					// and the recycle bin.
					this.IsUserRootPath = this.FullPath.equals(rootPath);
					this.FullPathScript = Escape.escape(this.FullPathScript);
				} else {
					// 网上邻居某人的目录
					this.isNetPath = true;
					int p;
					this.FullPathScript = FullPath;
					// 取用户id
					String t = this.FullPathScript.substring(
							MyDir.GetRootPath().length() + 1,
							this.FullPathScript.length());
					// The path is expected as GetRootPath()/<userid>/rest: with root /data and
					// FullPath /data/42/docs/a, t2 is "42" and t becomes "/docs/a". With no
					// separator after the id, p is -1, substring throws, and the inner catch
					// yields an empty listing.
					p = t.indexOf(File.separator);
					String t2 = t.substring(0, p);
					t = t.substring(p); // 取后面的确路径
					this.IsUserRootPath = true;
					// "/docs" or "/" keeps IsUserRootPath true; "/docs/a" makes it false because a
					// separator remains after the first character.
					if (t.length() > 1)
						this.IsUserRootPath = t.substring(1).indexOf(
								File.separator) < 0; // 判断 下一个character是否还有
														// / 的存在
					p = Integer.valueOf(t2);
					netRootPath = MyDir.GetUserRootPath(p);
					if (!FullPath.startsWith(netRootPath)
							|| !isWithin(netRootPath, FullPath))
						throw new Exception("无权访问");
					this.FullPathScript = "网上邻居//" + GetUserName(con, p) + t;

					// 验证权限
					String t3 = URLEncoder.encode(FullPath.substring(
							netRootPath.length() + 1, FullPath.length()),
							"UTF-8");
					// Access needs a share row whose dir equals the path below the owner's root,
					// URL-encoded as UTF-8, with shareto either -1 or the current user's id.
					ds = DataStoreFactory
							.newDataStore(
									con,
									"select count(id) from oa_shareddir where dir='"
											+ t3
											+ "' and ( shareto=-1  or shareto="
											+ String.valueOf(user.getId())
											+ " ) ");
					ds.retrieve();
					this.FullPathScript = Escape.escape(this.FullPathScript);
					// A zero count throws into the inner catch, so the page receives an empty
					// listing.
					if (ds.getInt(0, 0) == 0)
						throw new Exception("无权访问");
				}
				StringBuffer buf = new StringBuffer(1024);
				File subFile = new File(FullPath);
				if (subFile == null)
					throw new Exception("path not exists");
				// list() returns null when FullPath is not a readable directory.
				String files[] = subFile.list();
				if (files == null)
					throw new Exception("no file  exists");
				String lineSeparator = (String) AccessController
						.doPrivileged(new GetPropertyAction("line.separator"));
				// The select only fixes the nine columns; every row is added with insertRow, and
				// retrieve is not called.
				ds = DataStoreFactory
						.newDataStore(
								con,
								"select  ''  as name  , ''  as filetype  , ''  as filesize  , '' as  modifydate  , '' as  icon  , 0  as isfolder ,''  as fullname  ,''  as  isshared  , ''  as onlyname   from oa_unit  ");

				if (!IsUserRootPath) {
					String parentPath = FullPath;
					// The parent is the text before the last separator, e.g. /data/5/docs gives
					// /data/5.
					int p = FullPath.lastIndexOf(File.separator);
					if (p >= 0)
						parentPath = FullPath.substring(0, p);
					int row = ds.insertRow(0);
					this.ParentPathURL = "myfile_list.jsp?path=" + URLEncoder.encode(parentPath, "UTF-8");
					ds.setValue(
							row,
							"name",
							"<span style='cursor:hand'  onclick=' navigate(  this.id);'  id= 'myfile_list.jsp?path="
									+ URLEncoder.encode(parentPath, "UTF-8")
									+ "  '  title='"
									+ "返回上级目录"
									+ "' >[..] </span>");
					ds.setValue(row, "filesize", "");
					ds.setValue(row, "filetype", "返回上级");
					ds.setValue(row, "modifydate", "");
					// isfolder 2 puts this row above folders (1) and files (0) under the "isfolder
					// desc" sort.
					ds.setValue(row, "isfolder", 2.0);
					ds.setValue(row, "isshared", 0.0);
				} else {
					this.ParentPathURL = "";
				}
				this.EncodedFullPath = URLEncoder.encode(FullPath, "UTF-8");
				// Guarantees exactly one separator when building each entry's fullName.
				String path = FullPath;
				if (!path.endsWith(File.separator)) {
					path = path + File.separator;
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				for (int i = 0; i < files.length; i++) {
					File tf = new File(FullPath, files[i]);
					if (tf == null
							|| (tf.isDirectory() && IsUserRootPath && tf
									.getName().equals(RecycleBin)))
						continue; // 在根目录不显示回收站
					// Each entry gets its own row; the recycle-bin skip above happens first.
					int row = ds.insertRow(999999);
					String fullName = URLEncoder
							.encode(path + files[i], "UTF-8");
					String fileName = FF.SafeHTMLSource(null, files[i], false);
					// The test uses the escaped name, so a directory named like "x.wss" is shown
					// as a file of type wss.
					if (tf.isDirectory()
							&& !fileName.endsWith("." + WSS)) // 是目录但不是wss文件 .
					{
						ds.setValue(row, "isshared", 0.0);
						// 是否网上邻居共享文件
						if (MyDir.isShared(con, fullName, this.sharedDirDs, user))
							ds.setValue(row, "isshared", 1.0);
						fileName = "<span style='cursor:hand'  onDblClick=' navigate( this.id) ;'  id='myfile_list.jsp?path="
								+ fullName
								+ "'  >"
								+ FF.SafeHTMLSource(null, files[i], false)
								+ "</span>";
					}
					ds.setValue(row, "name", fileName);
					ds.setValue(row, "fullname", fullName);
					ds.setValue(row, "onlyname", FF.SafeHTMLSource(null,
							files[i], false));

					String filetype = "";
					if (tf.isDirectory()
							&& !fileName.endsWith("." + WSS)) {
						filetype = "文件夹";
						ds.setValue(row, "isfolder", 1.0);
					} else {
						ds.setValue(row, "isfolder", 0.0);
						filetype = files[i];
						// The type is the text after the last dot: "a.tar.gz" gives "gz", "README"
						// gives "".
						int p = filetype.lastIndexOf(".");
						if (p >= 0)
							filetype = filetype.substring(p + 1,
									filetype.length());
						else
							filetype = "";
					}
					ds.setValue(row, "filetype", filetype);

					double fl = tf.length();
					DecimalFormat df = new DecimalFormat("###,###,###.0");
					DecimalFormat df2 = new DecimalFormat("###,###,###");
					String size;
					// Anything under 1024 bytes shows as "1KB"; 1536 bytes gives "1.5KB" and
					// 3145728 gives "3.0MB". The tooltip shows the exact count, e.g. "1,536".
					if (fl < 1024)
						size = "1KB";
					else {
						if (fl < 1024 * 1024)
							size = df.format((double) (fl / 1024.0)) + "KB";
						else
							size = df.format((double) (fl / (1024.0 * 1024.0)))
									+ "MB";
					}
					size = "<span title='" + df2.format(fl) + "字节'>" + size
							+ "</span>";
					ds.setValue(row, "filesize", size);
					Date d = new Date(tf.lastModified());
					ds.setValue(row, "modifydate", sdf.format(d));

					// 设置图标
					filetype = filetype.toLowerCase();
					if (filetype.equals(""))
						filetype = "none";
					// A type without a matching gif under AppRoot/image/filetype falls back to the
					// "txt" icon; a type of "" looks for "none".
					if (FF.fileExists(System_BaseInfo.AppRoot
							+ "/image/filetype/" + filetype + ".gif"))
						ds.setValue(row, "icon", filetype);
					else
						ds.setValue(row, "icon", "txt");
				}
				// Gives the parent row first, then folders, then files, each group ordered by the
				// name column, which holds markup for folders.
				ds.setOrderBy(" isfolder desc , name asc");
				ds.sort();
				this.FileCount = ds.getRowCount();
				for (int i = 0; i < FileCount; i++) {
					// Compared with onlyname, the value after FF.SafeHTMLSource; the first
					// matching row wins.
					if (focusFile.equals(ds.getString(i, "onlyname"))) {
						this.FocusRow = new Integer(i);
						break;
					}
				}
				this.FileListScript = FF.BuildDataScript(ds);
				ds = null;
			} catch (Exception e) {
				// Any failure inside the listing leaves an empty data script and a count of 0,
				// while fields set earlier, such as FullPathScript, keep their values.
				this.FileListScript = "var myData=new Array(0,0);\n";
				FileCount = 0;
			}
		} catch (Exception e) {
		} finally {
			// Runs even when the outer catch discards an error, such as a failed connection.
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Returns true only when path's canonical form equals base's or starts with base plus a
	 * separator. With base /data/5, /data/55/x is rejected because "/data/5/" is not its prefix.
	 */
	private static boolean isWithin(String base, String path)
			throws IOException {
		String b = new File(base).getCanonicalPath();
		String p = new File(path).getCanonicalPath();
		if (p.equals(b))
			return true;
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		return p.startsWith(prefix);
	}

	/**
	 * Returns the news_user name when exactly one row matches, otherwise "".
	 */
	public static String GetUserName(Connection con, int userid) {
		DataStore_2 ds;
		ds = DataStoreFactory.newDataStore(con,
				"select name from news_user where id="
						+ String.valueOf(userid));
		ds.retrieve();
		if (ds.getRowCount() == 1)
			return ds.getString(0, 0);
		else
			return "";
	}
}
