/*
 * Generates the dTree JavaScript for a user's net disk. The tree has the user's own folders, a
 * network-neighbourhood branch with folders other users share with this user, and the recycle bin.
 * Node ids and link paths are a prefix (mine, netRoot, recyclePrefix) plus the full path encrypted
 * with key. The constructor loads the user's shared-dir rows into sharedDirDs only while the tree
 * is built, then drops them. isShared uses them to pick the shared-folder icon.
 */
package dalnerio.mail.jstl;

import IM.util.Tools;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.User;
import dalnerio.util.Escape;
import dalnerio.util.FF;

/**
 * 类功能描述： 网络邻居树 组织树.
 */

public class MyDir {
	private User user;
	private HttpServletRequest request;
	public String UserDirHTML = "";
	/**
	 * Set in the constructor, read during the build, then reset to null.
	 */
	private DataStore_2 sharedDirDs; // 本人的共享目录

	public static String mine = "myselfs:"; // 本人个人云盘
	public static String netRoot = "netroot:"; // 邻居
	public static String recyclePrefix = "recycle:"; // 回收站
	public static String globalPublicPrefix = "gpublic:";

	public static String key = "wisesoft";

	public String LocatePath;

	public MyDir(HttpServletRequest req) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			request = req;
			user = User.getUserFromRequest(req);
			String rootPath = GetUserRootPath(user);
			// Creates the user's root folder first, because the tree walk lists it.
			FF.MkDirs(rootPath);

			// 本人的共享目录
			sharedDirDs = GetUserSharedDirDs(con, user);

			UserDirHTML = BuildUserDirHTML(con);
			sharedDirDs = null;
			LocatePath = Escape
					.escape(FF.GetStringFromRequest(req, "path", ""));

		} catch (Exception e) {
			// Any failure leaves UserDirHTML as "" and LocatePath null.
			return;

		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	// 生成个人目录树（含网上邻居、回收站）
	private String BuildUserDirHTML(Connection con) {
		StringBuffer html = new StringBuffer(1024);
		String url = "";
		String path = GetUserRootPath(user);
        // The recycle folder is created up front so the recycle-bin pass always has a top-level
        // entry to show.
        FF.MkDirs(path + File.separator + "回收站" ); // 没有回收站文件夹时，创建一个
        
		String encodedPath = "";
       
        String idf = User.UserID2Name(user.getId()) + "----" + user.getId();
        File f = new File(GetRootPath() + File.separator + "netdisk/ID2USERName", idf );
        
        // An empty file named "<user name>----<id>" under netdisk/ID2USERName is created once per
        // user.
        if ( !f.exists() ) { // 创建一个文件作为映射表
            FF.SaveToFile(f.getPath(), "");
        }
		encodedPath =  Tools.EncryptString(path, key);
		url = "netdisklist.jsp?path=" + mine + encodedPath;
		String node = mine + encodedPath ;
		html.append("netdisk  = new dTree('netdisk','tree/');\n");
		html.append("var d=netdisk ;\n");
		html
				.append("d.add('"
						+ node
						+ "',-1,'我的知识库&nbsp;&nbsp;&nbsp;&nbsp;"
						+ "<A href=\"javascript: d.openAll();\"><img src=\"image/expand.gif\"  align=\"bottom\"   title=\"展开\"></A> "
						+ " <A href=\"javascript: d.closeAll();\"><img src=\"image/collpesc.gif\" align=\"bottom\" title=\"收拢\"></A>  ' ,'"
						+ url + "','','main' );\n");
		// First pass: the user's folders under the root node, skipping the recycle bin at the top
		// level.
		BuildUserDirHTML(html, path, node, con, sharedDirDs, user, mine, 0,
				false);
		html
				.append("d.add( '"+netRoot+"','"+node+"','网上邻居' ,'','','','image/net.gif','image/net.gif' );\n");
		// Each sharing user becomes a child of the netRoot node added just above, so that node
		// must come first.
		BuildSharedDirHTML(html, con, user);
		
		// Second pass over the same root with recycle=true: only the recycle bin and its contents,
		// under the recyclePrefix prefix, so ids never clash with the first pass.
		BuildUserDirHTML(html, path, node, con, sharedDirDs, user, recyclePrefix, 0,
	              true);

		html.append("document.write(d);\n");
		return html.toString();
	}

	public static void BuildUserDirHTML(StringBuffer html, String pPath,
			String pnode, Connection con, DataStore_2 sharedDirDs, User user,
			String prefix, int deep,
			boolean recycle) { // recycle： 显示回收站还是另外的
		// deep is incremented before the test, so at most 128 levels are emitted; top-level
		// entries see deep == 1.
		if (++deep > 128)
			return; // 防止循环递归
		String originalPath=pPath;
		if (pPath.endsWith(File.separator) == false) {
			pPath += File.separator;
		}
		
		File subFile = new File(pPath);
		if (subFile == null)
		{
			return;
		}
		
		String[] files = subFile.list();
		// list() returns null for plain files and unreadable paths, which ends the recursion at
		// leaves such as .kno files.
		if ( files==null) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
		    // At the top level the recycle pass keeps only the entry whose display name equals
		    // MyFile.RecycleBin, and the normal pass drops exactly that entry.
		    if ( deep == 1 && recycle == true && ( !Encoding.FileName4Show( files[i]).equals(MyFile.RecycleBin) ) ) // 只显示回收站
                continue ;
            
            if ( deep == 1 && recycle == false && ( Encoding.FileName4Show( files[i]).equals(MyFile.RecycleBin) ) ) // 不显示回收站
                continue ;
            
			File tf = new File(pPath, files[i]);
			boolean isKnowledge = false;
			if (tf != null) {
				if (tf.isFile()) {
					
					isKnowledge=tf.getName().toLowerCase().endsWith(".kno");
					// Files show only with a .kno extension, case-insensitively; all other files
					// are skipped.
					if (!isKnowledge) continue;	// 非知识库文件不显示
				}

				// Directories ending in "." + MyFile.WSS are hidden, and their contents are not
				// walked.
				if (tf.isDirectory() && tf.getName().endsWith("." + MyFile.WSS) ) continue;
				
				String url = "";
				String encodedPath = "";

				encodedPath =  Tools.EncryptString( pPath + files[i], key);
				url = "netdisklist.jsp?path=" + prefix + encodedPath ;
				if (isKnowledge) {
					url = "myfile_kno_view.jsp?file=" + prefix + encodedPath ;
				}
					
				// The node id is prefix plus the encrypted full path, so pnode links each child to
				// its parent's id.
				String node =  prefix + encodedPath;

				// The full path is converted with Encoding.FileName4Show before it is compared
				// with the shared-dir rows.
				boolean isShared = isShared(con, Encoding.FileName4Show(pPath + files[i] ), sharedDirDs, user); // 判断是否为共享文件夹
				// 是否包含有子目录
				File[] sfs=tf.listFiles(new FileFilter() {
				    public boolean accept(File pathname) {
				    	return pathname.isDirectory();
				    }
				});  
				
				boolean includeSubDir=false;
				if(sfs!=null && sfs.length>0){
					includeSubDir=true ;
				}
				String name= FF.SafeHTMLSource(null, Encoding.FileName4Show( files[i] ) , false);
				
				if(includeSubDir) {//包含子文件夹
					// "[+s]" marks entries with at least one subdirectory.
					name="[+s]"+ name ;
				}
				
				// Icon precedence: shared folder, then knowledge file, then the top-level recycle
				// bin, then an ordinary folder.
				if (isShared) {
					html
							.append("d.add('" + node + "','" + pnode + "','"
									+ name + "','" + url
									+ "','','main','image/sharedfolder.gif'  ,'image/sharedfolder.gif')     ;\n");
				} else {
					if (isKnowledge) {
						html
						.append("d.add('" + node + "','" + pnode + "','"
								+ name + "','" + url
								+ "','','main','image/book316.gif'  ,'image/book316.gif',false,'')     ;\n");
					} else {
					    if ( deep == 1 && recycle == true ) {
                            html
                            .append("d.add('" + node + "','" + pnode + "','"
                                    + name + "','" + url
                                    + "','','main','image/recyclebin.gif'  ,'image/recyclebin.gif',false,'')     ;\n");
                        } else {
                            html
                            .append("d.add('" + node + "','" + pnode + "','"
                                    + name + "','" + url
                                    + "','','main','image/folderclosed.gif'  ,'image/folderopened.gif',false,'')     ;\n");
                        }
					}
				}
				// Recurses into the child, for example <root>/7/ plus docs gives <root>/7/docs,
				// with this node as parent.
				BuildUserDirHTML(html, pPath + files[i], node, con, sharedDirDs,
						user, prefix, deep, recycle);
				
			} // end if

		}

	}

	/*
	 * 提取用户共享到自己的目录
	 */
	public static void BuildSharedDirHTML(StringBuffer html, Connection con,
			User user) {
		DataStore_2 ds = DataStoreFactory
		       .newDataStore(con,
                     "select  a.showname,a.name , b.owner "+
                    " from news_user a , oa_shareddir b where a.id = b.owner " +
                    "  and  ( b.shareto=-1 or  b.shareto="+user.getId()+") " +
                    " group by a.name ,a.showname, b.owner " );

		ds.retrieve();
		for (int i = 0; i < ds.getRowCount(); i++) {
			String url = "";
			String name = (ds.getString(i, "showname")+"["+ds.getString(i, "name")+"]");
			int id = ds.getInt(i, "owner");
			// Owner nodes get ids such as "netroot:_42", separate from the encrypted-path ids used
			// for folders.
			String nodeid = netRoot + "_" + id;
			html
					.append("d.add('"
							+ nodeid
							+ "','"+netRoot+"','"
							+ FF.SafeHTMLSource(null, name, false)
							+ "','"
							+ url
							+ "','','main','image/userdir.jpg'  ,'image/userdir.jpg')     ;\n");
			BuildUserSharedDirHTML(html, con, name, id, nodeid, user);
		}
	}

	/*
	 * 某个用户共享目录
	 */
	public static void BuildUserSharedDirHTML(StringBuffer html,
			Connection con, String username, int userid, String pNodeID, User user) {
		DataStore_2 ds = DataStoreFactory
				.newDataStore(con,
						"select distinct  dir , asname"
								+ " from   oa_shareddir   where  owner="
								+ userid+"  and ( shareto=-1 or  shareto="+user.getId()+" )   ");

		ds.retrieve();
		String userRoot = GetUserRootPath(userid);
		for (int i = 0; i < ds.getRowCount(); i++) {
			String url = "";
			String name = ds.getString(i, "asname");
			String encodedDir = ds.getString(i, "dir");
			String dir = encodedDir;

			String encodedPath = "";
			try{
				
				// 路径解密
				dir=Tools.DecryptString(dir, key);
				// The stored dir is decrypted and appended to the owner's root; isWithinDir then
				// drops any result that canonicalises outside that root.
				dir = userRoot + dir;
				if (!isWithinDir(userRoot, dir)) {
					continue;
				}
				
				File test=new File(dir);
				if(!test.exists()){
					// A share whose folder no longer exists is deleted from oa_shareddir by owner,
					// encrypted dir and alias, then skipped.
					FF.SafeExecute(con," delete from oa_shareddir   where  owner="
							+ userid+" and dir='"+sqlQuote(encodedDir)+"' and asname='"+sqlQuote(name)+"'");
					continue;
				}
				encodedPath=Tools.EncryptString(dir, key);

				url = "netdisklist.jsp?path=" + netRoot + encodedPath;
			}catch(Exception e){
				// If decryption or canonicalisation throws, the entry is still emitted, but with
				// the bare netRoot id and no link.
				encodedPath="";	
				url="";
			}
			String node = netRoot + encodedPath;


			html
					.append("d.add('"
							+ node
							+ "','"
							+ pNodeID
							+ "','"
							+ FF.SafeHTMLSource(null, name, false)
							+ "','"
							+ url
							+ "','','main','image/folderclosed.gif'  ,'image/folderopened.gif')     ;\n");
			// Passing a null sharedDirDs and user makes isShared return false, so nothing inside
			// another user's share gets the shared icon.
			BuildUserDirHTML(html, dir, node, con, null, null, netRoot, 0, false);
		}

	}

	// 判断路径是否位于指定根目录之内
	private static boolean isWithinDir(String base, String path) throws IOException {
		// Canonical paths resolve "..", so a decrypted path like "/../8" cannot pass as inside the
		// root.
		String b = new File(base).getCanonicalPath();
		String p = new File(path).getCanonicalPath();
		// The trailing separator stops a sibling like <root>/70 matching base <root>/7.
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		return p.equals(b) || p.startsWith(prefix);
	}

	// SQL 字符串字面量中的单引号转义
	private static String sqlQuote(String s) {
		// Doubles single quotes, so "it's" becomes "it''s"; null passes through as null.
		return s == null ? null : s.replace("'", "''");
	}

	public static String GetRootPath() {
		return System_BaseInfo.GetFileRoot();
	}

	public static String GetUserRootPath(User user) {
		return GetUserRootPath(user.getId());
	}

	/*
	 * 用户根目录：文件根目录/netdisk/用户ID
	 */
	public static String GetUserRootPath(int userid) {
		return GetRootPath() + File.separator + "netdisk" + File.separator
				+ userid;
	}

	public static DataStore_2 GetUserSharedDirDs(Connection con, User user) {
		DataStore_2 ds = DataStoreFactory
				.newDataStore(con,
						"select distinct dir  from oa_shareddir where owner="
								+ user.getId());
		ds.retrieve();
		return ds;
	}

	/**
	 * Returns the distinct dirs ownerid shares with everyone or with sharedToUser.
	 */
	public static DataStore_2 GetDirSharedToUserDs(Connection con, int ownerid,
			User sharedToUser) {
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select distinct dir  from oa_shareddir where  owner="
								+ ownerid
								+ " and (  shareto=-1 or  shareto="
								+ sharedToUser.getId() + " )");
		ds.retrieve();
		return ds;
	}

	public static boolean isShared(Connection con, String p,
			DataStore_2 sharedDirDs, User user) {
		if (sharedDirDs == null)
			return false;
		if (user == null)
			return false;

		// Matching is exact: only a folder listed itself is shared, not its descendants.
		p = PathCutRoot(con, user, p); // 去掉用户根目录部分
		for (int i = 0; i < sharedDirDs.getRowCount(); i++) {
			String s = sharedDirDs.getString(i, "dir");
			if (p.equals(s))
				return true;
		}

		return false;
	}

	public static boolean isSharedVisit(Connection con, String p,
			DataStore_2 sharedDirDs, int ownerid, User sharedToUser) {
		if (sharedDirDs == null)
			return false;
		if (sharedToUser == null)
			return false;

		// Appending a separator to both sides makes a share cover its subfolders: "/docs/x/"
		// starts with "/docs/", but "/docsx/" does not.
		p = PathCutRoot(con, ownerid, p) + File.separator;
		for (int i = 0; i < sharedDirDs.getRowCount(); i++) {
			String s = sharedDirDs.getString(i, "dir") + File.separator;
			if (p.indexOf(s) == 0) {
				return true;
			}
		}

		return false;
	}

	public static String PathCutRoot(Connection con, User user, String path) {

		String userRoot = GetUserRootPath(user);
		// A plain string-prefix strip: <root>/netdisk/7/docs becomes /docs, and paths outside the
		// root come back unchanged.
		if (path.startsWith(userRoot))
			path = path.substring(userRoot.length());

		return path;
	}

	public static String PathCutRoot(Connection con, int userid, String path) {
		String userRoot = GetUserRootPath(userid);
		if (path.startsWith(userRoot))
			path = path.substring(userRoot.length());
		return path;
	}

}
