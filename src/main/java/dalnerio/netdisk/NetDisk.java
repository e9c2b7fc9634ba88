/*
 * Serves a per-user network disk over RPC: it builds the folder tree and folder listings as JSON,
 * and deletes, zips, cuts, copies, pastes, renames and creates items under a root on the server's
 * file system. Paths sent to the client are a prefix string of MyDir.mine's length followed by
 * Tools.EncryptString of the absolute path, and the methods that take a path strip that prefix and
 * decrypt the rest before touching disk. The prefix picks the area: the user's own tree, the
 * recycle bin, the public folder or a folder another user has shared. Cut and copy selections wait
 * in the static userData map between calls, and Paste acts only on what an earlier cutOrCopy
 * stored. The RPC methods catch exceptions, report them as success:false with the message, and
 * release their DBF connection in finally.
 */
package dalnerio.netdisk;

import IM.util.Tools;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DirCopyUtil;
import dalnerio.util.DirZip;
import dalnerio.util.FF;

public class NetDisk extends ZRPC {

	/**
	 * Clipboard shared by all requests, keyed "<userId>_cut" or "<userId>_copy"; each value is the
	 * JSONArray of prefixed encrypted paths given to cutOrCopy. Entries live only in this
	 * in-memory map, so a restart empties every clipboard.
	 */
	public static HashMap userData = new HashMap();
	/**
	 * Name of the recycle bin folder at the top of a user's tree; getItemList hides a directory of
	 * this name at a root, and addSubDir and newKNOorWSS refuse it as a new name.
	 */
	public static String RecycleBin = "回收站";

	/**
	 * Extension, without its dot, that marks a .wss directory; getItemList lists such directories
	 * as files rather than folders.
	 */
	public static String WSS = "wss";
	public static String FORM = "form";
	/**
	 * Suffix, without its dot, that newKNOorWSS checks to decide whether to create a file instead
	 * of a directory.
	 */
	public static String KNO= "kno";

	//树的加载
	public static String getDirItemList(HttpServletRequest request,String rootPath) {
		// Returns the JSON array of tree nodes below rootPath, where "root" means the caller's own
		// top level and any other value is a prefixed encrypted path whose prefix is reused for
		// the child nodes. At the top level the order is the user's folders, the public folder
		// node, the shared-folders node, then the recycle bin alone under the recycle prefix. Any
		// exception is logged and turns into "[]", so the tree shows an empty branch instead of an
		// error.
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			String preFix = MyDir.mine;
			boolean isRoot = false;
			if (rootPath.equals("root")) {
				// The user root is created on first use so that listing it in BuildUserDirHTML
				// does not get null back for a new user.
				rootPath = MyDir.GetUserRootPath(user);
				FF.MkDirs(rootPath);
				preFix = MyDir.mine;
				isRoot = true;
			} else {
				// The first MyDir.mine.length() characters are the prefix and the rest is the
				// encrypted path; this split, used throughout the class, relies on every prefix
				// having that same length.
				preFix = rootPath.substring(0, MyDir.mine.length());
				rootPath = rootPath.substring(MyDir.mine.length());
				rootPath = Tools.DecryptString(rootPath, MyDir.key);
			}
			// Share rows are loaded once here and passed to every shared-folder check made while
			// building the nodes.
			DataStore_2 sharedDirDs = MyDir.GetUserSharedDirDs(con, user);
			JSONArray dirs = new JSONArray();
			BuildUserDirHTML(request, rootPath, con, sharedDirDs, user,preFix, false, dirs);
			if (isRoot) {
				BuildPublicDirHTML(request,dirs);
				BuildSharedDirHTML(request,con, user, dirs);
				// A second pass over the same root with recycle set, so only the recycle bin entry
				// is added, and it carries the recycle prefix instead of the user prefix.
				BuildUserDirHTML(request,rootPath, con, sharedDirDs, user,MyDir.recyclePrefix, true, dirs);
			}
			return dirs.toString();
		} catch (Exception ex) {
			FF.log(ex.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}
		return "[]";
	}

	/**
	 * Appends one node for the public folder under the netdisk root, creating that folder if
	 * needed. Its children are not built here; a later getDirItemList call with this node's id as
	 * rootPath decrypts it and lists them.
	 */
	public static void BuildPublicDirHTML(HttpServletRequest request,JSONArray ret) {
		String publicPath =   new StringBuilder().append(  getNetDiskRootPath()).append(File.separator).append("public").toString();
		FF.MkDirs(publicPath);
		JSONObject data = new JSONObject();
		String subpath= request.getContextPath();
		// A context path of "/" is blanked so the icon URL does not start with "//"; the other
		// builders do the same.
		if(subpath.equals("/")) subpath="";
		String icon =  new StringBuilder().append( subpath).append("/image/icons/drive.png").toString ();
		// The node id is the global public prefix followed by the encrypted absolute path, the
		// form getDirItemList and getItemList split apart again.
		String encodeFullPath = Tools.EncryptString(publicPath, MyDir.key);
		String node =  new StringBuilder().append( MyDir.globalPublicPrefix).append(encodeFullPath).toString();
		//这里的url不加前面的/
		String url =  new StringBuilder().append( "netdisklist.jsp?path=").append( MyDir.globalPublicPrefix).append(encodeFullPath).toString();
		data.put("icon", icon);
		data.put("id", node);
		data.put("leaf", false);
		data.put("children", null);
		data.put("text", "<span title='所有人都能对公共目录中的文件执行所有操作，请勿将敏感文件或私密文件上传到公共目录中'>公共目录</span>");
		data.put("draggable", false);
		data.put("url", url);
		ret.put(data);
	}

	/**
	 * Appends one node per visible entry directly inside path: subdirectories, and .kno files as
	 * leaf nodes; other plain files are skipped. At the user root the recycle flag selects either
	 * everything except the recycle bin or the recycle bin alone. A directory that cannot be
	 * listed adds nothing. Node ids and urls are prefix plus the encrypted path.
	 */
	public static void BuildUserDirHTML(HttpServletRequest request,String path, Connection con, DataStore_2 sharedDirDs, User user,String prefix,boolean recycle ,final JSONArray ret) {
		String originalPath = path;
		// A trailing separator lets names be appended directly and makes the root comparison below
		// match.
		if (!path.endsWith(File.separator)) {
			path = new StringBuilder().append( path).append(File.separator).toString();
		}
		File subFile = new File(Encoding.FileName4ReadWrite(path));
		String[] files = subFile.list();
		if (files == null) {
			return;
		}
		String rootPath =MyDir.GetUserRootPath(user);
		// True only when listing the user's own top level; deeper folders that happen to share the
		// recycle bin's name are not filtered.
		boolean isRootPath = path.equals(new StringBuilder().append( 	rootPath).append(	File.separator).toString() );
		for (int i = 0; i < files.length; i++) {
			if(isRootPath  )
			{
				if(!recycle&&Encoding.FileName4Show(files[i]).equals(MyFile.RecycleBin)) continue;
				if(recycle&&!Encoding.FileName4Show(files[i]).equals(MyFile.RecycleBin)) continue;
			}
			File tf = new File(Encoding.FileName4ReadWrite(path), files[i]);
			boolean isKnowledge = false;
			if(tf.isFile())
			{
				// Knowledge files match .kno in any case, so NOTES.KNO counts; every other plain
				// file is left out of the tree.
				isKnowledge = tf.getName().toLowerCase().endsWith(".kno");
				if(!isKnowledge) continue;
			}
			// Directories whose name ends in a dot and MyFile.WSS are not shown in the tree.
			if(tf.isDirectory()&& tf.getName().endsWith(new StringBuilder().append( ".").append( MyFile.WSS) .toString() )) continue;
			String url = "";
			String encodeFullPath  = "";
			// The path is encrypted with display-form names; the methods that receive it turn them
			// back with Encoding.FileName4ReadWrite before using the disk.
			encodeFullPath =  Tools.EncryptString(  new StringBuilder().append( path).append(Encoding.FileName4Show(files[i])).toString(),MyDir.key);
			url =  new StringBuilder().append(  "netdisklist.jsp?path=").append( prefix).append(encodeFullPath ).toString();
			if(isKnowledge)
			{
				url = new StringBuilder().append( "myfile_kno_view.jsp?file=").append( prefix ).append(encodeFullPath).toString();
			}
			String node = new StringBuilder().append( prefix).append(encodeFullPath ).toString();
			boolean isShared = MyDir.isShared(con, new StringBuilder().append(  path).append(Encoding.FileName4Show(files[i])).toString(), sharedDirDs, user);
			// Only subdirectories whose name does not end with MyFile.WSS count as children, so a
			// folder holding nothing but files or such folders becomes a leaf.
			File[] sfs = tf.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.isDirectory()&&!pathname.getName().endsWith(MyFile.WSS))
						return true;
					return false;
				}
			});
			boolean includeSubDir =false;
			if(sfs != null && sfs.length > 0) includeSubDir =true;
			// The name passes through FF.SafeHTMLSource before it becomes node text, and the
			// recycle bin comparison below uses this result.
			String name =  FF.SafeHTMLSource(null, Encoding.FileName4Show(files[i]),false);
			JSONObject data = new JSONObject();
			String subpath= request.getContextPath();
			if(subpath.equals("/")) subpath="";
			// Later assignments win, so the icon order is recycle bin, then knowledge file, then
			// shared folder, then plain folder.
			String icon =  new StringBuilder().append( subpath).append("/image/folderclosed.gif").toString ();
			if (isShared) icon =  new StringBuilder().append( subpath).append("/image/sharedfolder.gif").toString ();
			if(isKnowledge) icon =  new StringBuilder().append( subpath).append("/image/book316.gif").toString ();
			if(name.equals(MyFile.RecycleBin)) icon =  new StringBuilder().append( subpath).append("/image/recyclebin.gif").toString ();
			data.put("icon", icon);
			data.put("id", node);
			// Knowledge files are always leaves; a folder is a leaf only when the filter above
			// found no child folders.
			data.put("leaf", isKnowledge?true:!includeSubDir);
			data.put("children", null);
			data.put("text",name );
			data.put("draggable", false);
			// Unlike the public node's url, this one carries the context path and a leading slash.
			data.put("url", new StringBuilder().append(  subpath).append("/").append(  url ).toString());
			ret.put(data);
		}
	}

	/**
	 * Appends the network-neighbourhood node and fills its children with one node per user who
	 * shares at least one folder with everyone (shareto = -1) or with this user; each owner node
	 * holds that owner's shared folders from BuildUserSharedDirHTML.
	 */
	public static void BuildSharedDirHTML(HttpServletRequest request,Connection con, User user,  JSONArray ret) {
		JSONObject data = new JSONObject();
		JSONArray net = new JSONArray();

		String subpath= request.getContextPath();
		if(subpath.equals("/")) subpath="";
		String icon =  new StringBuilder().append( subpath).append("/image/net.gif").toString ();
		data.put("icon", icon);
		data.put("id", MyDir.netRoot);
		data.put("leaf", false);
		data.put("children", net);
		data.put("text","网上邻居");
		data.put("draggable", false);
		data.put("url", "");
		ret.put(data);

		// The group by folds the several share rows of one owner into a single row per owner.
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
			new StringBuilder().append( "select  a.showname,a.name , b.owner ")  .append(
			"    from news_user a , oa_shareddir b where a.id = b.owner   and  ( b.shareto=-1 or  b.shareto=").append( user.getId() ).append(") ").append(
			" group by a.name ,a.showname, b.owner ").toString()	);
			ds.retrieve();

			for(int i =0;i <ds.getRowCount();i++)
			{
				// Label is showname then name in brackets, for example show name Sales and login
				// sales give Sales[sales].
				String name = new StringBuilder().append(   ds.getString(i,"showname" )).append("[").append( ds.getString(i,"name")).append("]").toString();
				int id =ds.getInt(i,"owner");
				data = new JSONObject();
				JSONArray sharedDir = new JSONArray();
				icon =   new StringBuilder().append( subpath).append("/image/userdir.jpg").toString ();
				data.put("icon", icon);
				// Owner node ids are MyDir.netRoot, an underscore and the owner id, so each owner
				// gets a distinct id; these nodes carry no url.
				data.put("id", new StringBuilder().append( MyDir.netRoot ).append( "_").append( id).toString());
				data.put("leaf", false);
				data.put("children", sharedDir);
				data.put("text", name);
				data.put("draggable", false);
				data.put("url", "");
				net.put(data);
				{
					BuildUserSharedDirHTML(request,con, name, id,sharedDir,user);
				}
			}
	}

	/**
	 * Adds to children one node per distinct folder that userid has shared with everyone or with
	 * user, labelled with the share's asname. The stored dir is encrypted and relative to the
	 * owner's root; it is decrypted, joined to that root and checked on disk before its node is
	 * made.
	 */
	public static void BuildUserSharedDirHTML(HttpServletRequest request, Connection con, String username,int userid,JSONArray children,User user) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
		new StringBuilder().append(   "select distinct  dir , asname   ")		.append(
			  "  from   oa_shareddir   where  owner=").append( userid ).append(
			"  and ( shareto=-1 or  shareto=").append( user.getId()  ).append(" )   ").toString());
			ds.retrieve();
			String subpath = request.getContextPath();
			if(subpath.equals("/")) subpath="";
			String userRoot = MyDir.GetUserRootPath(userid);
			for(int i=0;i<ds.getRowCount();i++){
				String url = "";
				String name= ds.getString(i,"asname");
				String encodeFullPath  = "";
				String dir = ds.getString(i,"dir");
				String encodedDir = dir;
				//解密后的dir是相对于用户根目录的路径
				try{
					dir = Tools.DecryptString(dir, MyDir.key);
					dir = new StringBuilder().append(userRoot).append(dir).toString();
					File test= new File(Encoding.FileName4ReadWrite(dir));
					// A share whose folder no longer exists is removed from oa_shareddir and
					// skipped, so stale rows go away as the tree loads; single quotes are doubled
					// to keep the values valid SQL literals.
					if(!test.exists()){
						FF.SafeExecute(con, new StringBuilder().append(   " delete from oa_shareddir   where  owner=").append(userid).append(" and dir='").append(encodedDir.replace("'", "''")).append("' and asname='").append(name.replace("'", "''")).append("'").toString());
						continue;
					}else {
						encodeFullPath =  Tools.EncryptString( dir,MyDir.key);
						url = new StringBuilder().append(  "netdisklist.jsp?path=").append( MyDir.netRoot).append(encodeFullPath ).toString();
					}
				}catch(Exception ex){
					encodeFullPath ="";
					url="";
				}

				// Node id is MyDir.netRoot followed by the encrypted absolute path, the form
				// getItemList expects for its shared-folder branch.
				String node = new StringBuilder().append( MyDir.netRoot ).append(encodeFullPath).toString();
				String icon =  new StringBuilder().append( subpath).append("/image/folderclosed.gif").toString ();
				JSONObject o = new JSONObject();
				o.put("icon", icon);
				o.put("id", node);
				o.put("leaf", false);
				o.put("children", null);
				o.put("text", name);
				o.put("draggable", false);
				o.put("url", url);
				children.put(o);
			}
	}

	//目录内的列表信息
	public JSONObject getItemList(JSONObject parm)
	{
		// Lists the folder named by parm.path, or the user root when it is empty, as grid rows:
		// folders first, then by name, each with display HTML, type, size text, date, icon key and
		// its prefixed encrypted path. It also returns the display text of the path, the encrypted
		// current path, the parent link (empty at a root) and the row index of parm.focus.
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			String rootPath = MyDir.GetUserRootPath(user);
			// Created here too, so the first visit of a new user lists an empty root instead of
			// failing.
			FF.MkDirs(rootPath);
			DataStore_2 sharedDirDs = MyDir.GetUserSharedDirDs(con, user);
			String preFix = "";
			String FullPath = parm.getString("path","");
			if(FullPath.equals(""))
			{
				preFix = MyDir.mine;
				FullPath = rootPath;
			}
			else
			{
				preFix = FullPath.substring(0,MyDir.mine.length());
				FullPath = FullPath.substring(MyDir.mine.length());
				FullPath = Tools.DecryptString( FullPath,MyDir.key);
				String s ="";
			}
			// focus is an encrypted bare name, not a prefixed path, in the same form rename,
			// addSubDir and newKNOorWSS return.
			String focusFile = Tools.DecryptString( parm.getString("focus",""),MyDir.key);
			String netRootPath = "";
			boolean isNetPath = false;
			String FullPathShowText ="";
			boolean IsUserRootPath = false;
			String ParentPathURL  = "";
			int focusRow =-1;

			if (preFix.equals(MyDir.globalPublicPrefix))
			{
				isNetPath = false;
				FullPathShowText = FullPath;
				// Public text drops the netdisk root and its separator and swaps the leading
				// "public": with root /d/netdisk, the path /d/netdisk/public/docs shows as
				// 公共目录/docs.
				FullPathShowText = FullPathShowText.substring(getNetDiskRootPath().length() + 1,FullPathShowText.length());
				FullPathShowText =new StringBuilder() .append("公共目录").append(FullPathShowText.substring("public".length())).toString();
				IsUserRootPath = false;
			}
			if(preFix.equals(MyDir.mine) || preFix.equals(MyDir.recyclePrefix))
			{
				isNetPath = false;
				FullPathShowText = FullPath;
				// Own and recycle paths show relative to the user root, so the root itself shows
				// as an empty string and gets no parent link.
				FullPathShowText = FullPathShowText.substring(rootPath.length(),FullPathShowText.length());
				IsUserRootPath = FullPath.equals(rootPath);
			}
			if(preFix.equals(MyDir.netRoot))
			{
				isNetPath = true;
				FullPathShowText = FullPath;

				// Skips MyDir.GetRootPath() and its separator, reads the text between the next two
				// separators as the owner id and keeps the rest with its leading separator. For
				// root /r and path /r/netdisk/15/a/b, t is netdisk/15/a/b, p1 is 7, p2 is 10, the
				// id is 15 and t becomes /a/b. Fewer than two separators make substring throw,
				// which ends in a failed result.
				String t =FullPathShowText.substring(MyDir.GetRootPath().length()+1  ,FullPathShowText.length());
				//得到  owner_id和剩余部分
				int p1 = t.indexOf(File.separator);
				int p2 = t.indexOf(File.separator,p1+1);
				String t2 = t.substring(p1+1,p2) ;
				t= t.substring(p2);
				IsUserRootPath = true;
				// Only the first level under the owner's root counts as a root: /a has no further
				// separator, so no parent link is offered above the shared folder, while /a/b gets
				// one.
				if(t.length()>1){
					IsUserRootPath=t.substring(1).indexOf(File.separator)<0;
				}

				p1 = new Integer( t2);
				netRootPath =  MyDir.GetUserRootPath(p1 );
				// Display text is the neighbourhood label, two slashes, the owner's show name and
				// the remainder, e.g. 网上邻居//Sales/a/b.
				FullPathShowText =new StringBuilder() .append("网上邻居").append("/").append(  "/").append( User.UserID2ShowName( p1 )).append( t ).toString();

				// The share check uses the path relative to the owner's root; without a matching
				// share the whole listing fails with the 无权访问 message.
				String t3 =  FullPath.substring(netRootPath.length());
				if(!isSharedVisit(  con, t3, p1  , user))
					throw new Exception("无权访问");
			}
			StringBuffer sb = new StringBuffer(1024);

			File subFile = new File(Encoding.FileName4ReadWrite(FullPath));
			String[] files = subFile.list();
			if (files == null) {
				// A missing or unreadable folder makes list() return null, reported as a failed
				// result.
				throw new Exception("no file  exists");
			}
			// retrieve is not called on this store; the select names the columns that each
			// inserted row below fills in.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
			 "select  ''  as showname  , ''  as filetype  ,  0  as filesize  , '' as filesizetext ,  '' as  modifydate  , '' as  icon  , 0  as isfolder ,''  as fullname  ,''  as  isshared  , ''  as onlyname   from oa_unit  ");
			if (! IsUserRootPath)
			{
				// The parent is everything before the last separator, re-encrypted under the same
				// prefix: /u/12/a/b gives /u/12/a.
				String parentPath = FullPath;
				int p = FullPath.lastIndexOf(File.separator);
				if (p >= 0) {
					parentPath = FullPath.substring(0, p);
				}
				ParentPathURL =new StringBuilder() .append(preFix).append( Tools.EncryptString(parentPath, MyDir.key)).toString();
			}
			else
			{
				ParentPathURL = "";
			}
			String path = FullPath;
			if (!path.endsWith(File.separator)) {
				path = new StringBuilder().append( path).append(File.separator).toString();
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			for (int i = 0; i < files.length; i++) {
				File tf = new File(Encoding.FileName4ReadWrite(FullPath), files[i]);
				// At a root (own root or first shared level) a directory named RecycleBin is left
				// out of the listing.
				if (!(tf.isDirectory() && IsUserRootPath  && Encoding.FileName4Show(tf.getName()).equals(RecycleBin)) ) {
					int row = ds.insertRow(999999);
					String fullName = Tools.EncryptString(new StringBuilder().append( path).append(Encoding.FileName4Show(files[i])).toString(), MyDir.key);
					String fileName = FF.SafeHTMLSource(null, Encoding.FileName4Show(files[i]),false);

					// Folders get a span whose id is the relative listing url and whose
					// double-click opens it; the url resolves against the current page.
					if (tf.isDirectory() && !fileName.endsWith(new StringBuilder().append( ".").append( WSS).toString() )) {
						ds.setValue(row, "isshared",0.0);
						if (MyDir.isShared(con, new StringBuilder().append(   path).append(Encoding.FileName4Show(files[i])).toString(), sharedDirDs, user)) {
							ds.setValue(row, "isshared",1.0);
						}
						//这里的访问路径不加前置/
						fileName = new StringBuilder() .append( "<span style='cursor:hand'").append("  onDblClick=' window.location.href=  this.id  ;'").append("  id='netdisklist.jsp?path=").append(preFix).append(  fullName).append("'"  ).append("  >").append(FF.SafeHTMLSource(null, Encoding.FileName4Show(files[i]), false)).append("</span>").toString();
					}
					ds.setValue(row, "showname", fileName);
					ds.setValue(row, "fullname", new StringBuilder().append(preFix).append(fullName).toString());
					ds.setValue(row, "onlyname", Encoding.FileName4Show(files[i]));
					//文件类型(目录为文件夹 其它从扩展名解析)
					String filetype = "";
					// This test sees the span for ordinary folders but the plain name for a .wss
					// directory, so a directory such as plan.wss falls into the else branch as a
					// file of type wss.
					if (tf.isDirectory() && !fileName.endsWith(new StringBuilder().append( ".").append( WSS).toString() )) {
						filetype = "文件夹";
						ds.setValue(row, "isfolder",1.0);
					} else {
						ds.setValue(row, "isfolder",0.0);
						filetype = files[i];
						// Type is the text after the last dot, so report.v2.pdf gives pdf; a name
						// with no dot gets an empty type.
						int p = filetype.lastIndexOf(".");
						if (p >= 0) {
							filetype = filetype.substring(p + 1, filetype.length());
						} else {
							filetype = "";
						}
					}
					ds.setValue(row, "filetype", filetype);
					double fl = tf.length();
					DecimalFormat df = new DecimalFormat("###,###,###.0");
					DecimalFormat df2 = new DecimalFormat("###,###,###");
					ds.setValue(row, "filesize", fl);
					String size="";
					// Sizes under 1024 bytes all show as 1KB; 1536 bytes give 1.5KB and 3145728
					// give 3.0MB, and the title carries the exact count such as 1,536 with the
					// bytes label.
					if (fl < 1024) {
						size = "1KB";
					} else if (fl < 1024*1024) {
						size = new StringBuilder().append(  df.format(fl / 1024)).append("KB").toString() ;
					} else {
						size = new StringBuilder().append(  df.format(fl / (1024 * 1024))).append("MB").toString() ;
					}
					size = new StringBuilder() .append("<span title='").append(   df2.format(fl)).append("字节'>").append(size).append("</span>" ).toString();
					ds.setValue(row, "filesizetext", size);
					Date d = new Date(tf.lastModified());
					ds.setValue(row, "modifydate", sdf.format(d));
					filetype = filetype.toLowerCase();
					if (filetype.equals("")) {
						filetype = "none";
					}
					// Icon key is the lowercased type, or none for no type, kept only when
					// AppRoot/image/filetype/<key>.gif exists; otherwise the txt icon is used.
					if (FF.fileExists(new StringBuilder().append( System_BaseInfo.AppRoot) .append( "/image/filetype/").append( filetype).append( ".gif").toString() )) {
						ds.setValue(row, "icon", filetype);
					} else {
						ds.setValue(row, "icon", "txt");
					}
				}
			}
			//目录在前，按名称升序
			ds.setOrderBy(" isfolder desc , onlyname asc");
			// Sorting comes before the focus search, so focusRow indexes the sorted rows; it stays
			// -1 when no focus is given.
			ds.sort();
			if(focusFile.length()>0)
			{
				focusRow = ds.find("  onlyname==\""+focusFile+"\"",0,9999);
			}
			JSONArray array = FF.dataStore2JSONArray(ds);
			ret.put("focusRow",focusRow);
			ret.put("count",array.length());
			ret.put("datas",array);
			ret.put("currentPathShowText",FullPathShowText);
			ret.put("currentPath",new StringBuilder().append(preFix).append(Tools.EncryptString(FullPath, MyDir.key)).toString());
			ret.put("ParentPathURL",ParentPathURL);
			ds = null;
			return ret;
		} catch (Exception e) {
			ret.put("success",false);
			ret.put("message",e.getMessage());
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Handles each prefixed encrypted path in items in order: anything inside or equal to the
	 * user's recycle bin is removed for good with FF.DelTree, anything else is moved into the
	 * recycle bin. The first failure stops the loop and is reported, and items handled before it
	 * stay deleted or moved.
	 */
	public JSONObject deletes(JSONObject parm)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			String rootPath = MyDir.GetUserRootPath(user);
			JSONArray ja = parm.getJSONArray("items", null);
			for (int i = 0; i < ja.length(); i++) {
				String  FullPath = ja.getString(i);
				String preFix = FullPath.substring(0, MyDir.mine.length());
				FullPath = FullPath.substring(MyDir.mine.length());
				String fileName = Tools.DecryptString(FullPath, MyDir.key);
				// Only own, recycle and public prefixes pass; a shared-folder prefix is refused.
				if (!preFix.equals(MyDir.mine) && !preFix.equals(MyDir.recyclePrefix)&& !preFix.equals(MyDir.globalPublicPrefix)) {
					throw new Exception("只能删除自已的文件");
				}
				// 回收站内的直接删除，其它的移动到回收站
				if (fileName.startsWith(rootPath + File.separator + MyFile.RecycleBin + File.separator) || fileName.equals(rootPath + File.separator + MyFile.RecycleBin)) {
					if (!FF.DelTree(fileName))
						throw new Exception("删除失败");
				} else {
					File f = new File(Encoding.FileName4ReadWrite(fileName));
					if (!f.exists()) {
						throw new Exception("已经不存在了");
					}
					if (f.isDirectory()) {
						String shortName = f.getName();
						String toPath = rootPath + File.separator + MyFile.RecycleBin;
						String newShortName = shortName;
						// Picks the first free name in the bin by adding (k): docs, then docs(1),
						// docs(2) and so on.
						int k = 1;
						while (true) {
							File tf = new File(Encoding.FileName4ReadWrite(toPath), newShortName);
							if (!tf.exists()) {
								break;
							}
							newShortName = new StringBuilder().append( shortName).append("(").append(k).append(")").toString();
							k++;
						}
						if (!f.renameTo(new File(Encoding.FileName4ReadWrite(toPath), newShortName))) {
							throw new Exception("目录放入到回收站失败。");
						}
						continue  ;
					}
					String shortName = f.getName();
					// For files the counter goes before the extension, so a.txt becomes a(1).txt;
					// p > 0 keeps a dot-leading name such as .profile whole, giving .profile(1).
					int p = shortName.lastIndexOf(".");
					String extName = "";
					if (p > 0) {
						extName = shortName.substring(p);
						shortName = shortName.substring(0, p);
					}
					String toPath = rootPath + File.separator + MyFile.RecycleBin;
					String newShortName = new StringBuilder().append( shortName).append(extName).toString();
					int k = 1;
					while (true) {
						File tf = new File(Encoding.FileName4ReadWrite(toPath), newShortName);
						if (!tf.exists()) {
							break;
						}
						newShortName = new StringBuilder().append(shortName ).append( "(").append(k ).append(")").append(extName).toString();
						k++;
					}
					//如果回收站不存在，主动创建防止出错
					FF.MkDirs(Encoding.FileName4ReadWrite(toPath));
					// A false result from renameTo aborts the remaining items.
					if (!f.renameTo(new File(Encoding.FileName4ReadWrite(toPath), newShortName))) {
						throw new Exception("目录放入到回收站失败。");
					}
				}
			}
			return ret;
		} catch (Exception e) {
			ret.put("success",false);
			ret.put("message",e.getMessage());
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Zips the file or folder named by parm.name into a new archive beside it, named from the part
	 * of its last segment before the first dot, then _压缩, a timestamp from FF and .zip;
	 * /u/12/report.final.doc gives /u/12/report_压缩<timestamp>.zip. A path with no separator is
	 * refused as an invalid name.
	 */
	public JSONObject ZIP(JSONObject parm)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			String rootPath = MyDir.GetUserRootPath(user);
 			String  FullPath =  parm.getString("name","");
			String preFix = FullPath.substring(0,MyDir.mine.length());
			FullPath = FullPath.substring(MyDir.mine.length());
			String fileName = Tools.DecryptString( FullPath,MyDir.key);
			if(!preFix.equals( MyDir.mine )&&!preFix.equals( MyDir.recyclePrefix )&& !preFix.equals( MyDir.globalPublicPrefix))
			{
				throw new Exception("只能对自已的文件进行压缩");
			}
			String zipFile = fileName;
			int lastP = zipFile.lastIndexOf(File.separator);
			if(lastP<0)
			{
				throw new Exception("文件名不合法");
			}
			String t= zipFile.substring(lastP+1);
			if(t.indexOf(".")>0)
			{
				t = t.substring(0,t.indexOf(".") );
			}
			zipFile =  new StringBuilder().append(  zipFile.substring(0,lastP)).append(File.separator).append(t).append("_压缩").append(FF.Get_yyyyMMddHHmmss_noDotFormatedString(new Date())).append(".zip").toString();

			// DirZip.zip takes the archive path first and the source second.
			DirZip.zip(zipFile,fileName);
			return ret;
		} catch (Exception e) {
			ret.put("success",false);
			ret.put("message",e.getMessage());
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Stores parm.items as this user's clipboard under the action name, which defaults to cut.
	 * Both old entries are removed first, so a new cut replaces an earlier copy and the other way
	 * round; the paths are not decoded here, Paste does that.
	 */
	public JSONObject cutOrCopy(JSONObject parm)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			String rootPath = MyDir.GetUserRootPath(user);
			JSONArray ja = parm.getJSONArray("items",null);

 			String action =  parm.getString("action","cut");
 			userData.remove(new StringBuilder().append( user.getId()).append("_cut").toString());
 			userData.remove(new StringBuilder().append( user.getId()).append("_copy").toString());
 			// Any action string is stored, but Paste reads only the _cut and _copy keys.
 			userData.put(new StringBuilder().append( user.getId()).append("_").append(action).toString(),ja);
			return ret;
		} catch (Exception e) {
			ret.put("success",false);
			ret.put("message",e.getMessage());
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Returns the same path fields as getItemList (display text, encrypted current path and parent
	 * link) without listing the folder; an empty path means the user root.
	 */
	public JSONObject getILocate(JSONObject parm)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			String rootPath = MyDir.GetUserRootPath(user);
			FF.MkDirs(rootPath);
			DataStore_2 sharedDirDs = MyDir.GetUserSharedDirDs(con, user);
			String preFix = "";
			String FullPath = parm.getString("path","");
			if(FullPath.equals(""))
			{
				preFix = MyDir.mine;
				FullPath = rootPath;
			}
			else
			{
				preFix = FullPath.substring(0,MyDir.mine.length());
				FullPath = FullPath.substring(MyDir.mine.length());
				FullPath = Tools.DecryptString( FullPath,MyDir.key);
 			}
			String ParentPathURL  = "";
			String netRootPath ="";
			boolean isNetPath = false;
			String FullPathShowText ="";
			boolean IsUserRootPath = false;
			// Own, recycle and public prefixes share this branch; any other prefix is taken as a
			// shared-folder path.
			if(preFix.equals(MyDir.mine) || preFix.equals( MyDir.recyclePrefix) || preFix.equals(MyDir.globalPublicPrefix))
			{
				isNetPath = false;
				IsUserRootPath = FullPath.equals(rootPath);
				FullPathShowText = FullPath;
				FullPathShowText = FullPathShowText.substring(rootPath.length()  ,FullPathShowText.length());
			}
			else
			{
				isNetPath = true;
				FullPathShowText = FullPath;
				// Here the first segment after MyDir.GetRootPath() and its separator is read as
				// the owner id and the rest, from that separator on, is the remainder: for root /r
				// and path /r/15/a the id is 15 and the remainder /a.
				String t =FullPathShowText.substring(MyDir.GetRootPath().length()+1  ,FullPathShowText.length());
				//得到  owner_id和剩余部分
				int p1 = t.indexOf(File.separator);
				String t2 = t.substring(0,p1) ;
				t= t.substring(p1);
				IsUserRootPath = true;
				if(t.length()>1){
					IsUserRootPath=t.substring(1).indexOf(File.separator)<0;
				}

				p1 = new Integer( t2);
				netRootPath =  MyDir.GetUserRootPath(p1 );
				FullPathShowText =new StringBuilder() .append("网上邻居").append("/").append(  "/").append( User.UserID2ShowName( p1 )).append( t ).toString();
			}
 			// Same parent rule as getItemList: one level up, empty at a root.
 			if (! IsUserRootPath) {
				String parentPath = FullPath;
				int p = FullPath.lastIndexOf(File.separator);
				if (p >= 0) {
					parentPath = FullPath.substring(0, p);
				}
 				ParentPathURL = new StringBuilder() .append( preFix).append( Tools.EncryptString(parentPath, MyDir.key)).toString();
			} else {
				ParentPathURL = "";
			}
 			ret.put("currentPathShowText",FullPathShowText);
			ret.put("currentPath", new StringBuilder().append(  preFix).append( Tools.EncryptString(FullPath, MyDir.key) ).toString());
			ret.put("ParentPathURL",ParentPathURL);
			return ret;
		} catch (Exception e) {
			ret.put("success",false);
			ret.put("message",e.getMessage());
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Moves the cut entries into the folder named by parm.currentPath, then copies the copy
	 * entries there. The cut entry is cleared only after every move succeeds, so a failure leaves
	 * it in place for another try; the copy entry is kept, so pasting again copies again.
	 */
	public JSONObject Paste(JSONObject parm)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			String rootPath = MyDir.GetUserRootPath(user);
			String toPath = parm.getString("currentPath");
			// The prefix of currentPath is dropped and only the decrypted path is used as the
			// target.
			toPath = Tools.DecryptString( toPath.substring(MyDir.mine.length()),MyDir.key);

			JSONArray ja = (JSONArray)userData.get(new StringBuilder().append( user.getId()).append("_cut").toString());
			if(ja == null) ja = new JSONArray();
			for(int i=0;i<ja.length();i++){
				String  FullPath = ja.getString(i);
				String preFix = FullPath.substring(0,MyDir.mine.length());
				FullPath = FullPath.substring(MyDir.mine.length());
				String fileName = Tools.DecryptString( FullPath,MyDir.key);
				if(!preFix.equals( MyDir.mine )&&!preFix.equals( MyDir.recyclePrefix )&& !preFix.equals( MyDir.globalPublicPrefix) )
				{
					throw new Exception("只能剪切自已的文件");
				}

				File fh = new File(Encoding.FileName4ReadWrite( fileName));
				// A cut source must start with the user's own root path or lie in the public
				// folder.
				if(!(fileName.startsWith( MyDir.GetUserRootPath(user)) || isPublicPath( con,  fileName,   user)))
					throw new Exception(new StringBuilder().append( "非法访问" ).append( fileName).toString());
				String name = fh.getName();
				String oldPath = fh.getParent();
				// The moved item keeps its name; a false result from renameTo stops the paste.
				if(!fh.renameTo(new File(toPath,name)))
 					throw new Exception("文件或目录剪切失败。");
 			}
			userData.remove( new StringBuilder().append( user.getId()).append( "_cut").toString()    );
			ja = (JSONArray)userData.get( new StringBuilder().append( user.getId()).append( "_copy").toString() );
			if(ja==null) ja = new JSONArray();
			for(int i=0;i<ja.length();i++){
				String  FullPath = ja.getString(i);
				String preFix = FullPath.substring(0,MyDir.mine.length());
				FullPath = FullPath.substring(MyDir.mine.length());
				String fileName = Tools.DecryptString( FullPath,MyDir.key);

				isMyPath(con, fileName, user);
				// DirCopyUtil.copy is given the source and the target folder.
				DirCopyUtil.copy(new File(Encoding.FileName4ReadWrite(fileName)),new File(Encoding.FileName4ReadWrite(toPath)));
			}
			return ret;

		} catch (Exception e) {
			ret.put("success",false);
			ret.put("message",e.getMessage());
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Renames the item at parm.oldname to parm.newname within the same folder and returns the new
	 * name encrypted as focus. The item must be under the user's root or the public folder.
	 */
	public JSONObject rename(JSONObject parm)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			String rootPath = MyDir.GetUserRootPath(user);
			String newName = parm.getString("newname","");
			String  FullPath =  parm.getString("oldname");
			String preFix = FullPath.substring(0,MyDir.mine.length());
			FullPath = FullPath.substring(MyDir.mine.length());
			String fileName = Tools.DecryptString( FullPath,MyDir.key);
			if(!preFix.equals( MyDir.mine )&&!preFix.equals( MyDir.recyclePrefix ) && ! preFix.equals( MyDir.globalPublicPrefix)) {
				throw new Exception("只能对自已的文件或目录执行重命名操作。");
			}
			if(!isMyPath(con, fileName, user) && !isPublicPath( con,  fileName,   user))  throw new Exception("此路径不允许执行该操作。");
			int p = fileName.lastIndexOf(File.separator);
			String shortName = fileName.substring(p+1, fileName.length());
			String pPath = fileName.substring(0,p);
			File f = new File(Encoding.FileName4ReadWrite(pPath),Encoding.FileName4ReadWrite(shortName));
			File parentDir = new File(Encoding.FileName4ReadWrite(pPath));
			File target = new File(parentDir,Encoding.FileName4ReadWrite(newName));
			// Canonicalizing the target and comparing its parent with the folder keeps the new
			// name a plain name: ../x or sub/x resolve to another parent and are refused, as is an
			// empty name.
			File targetParent = target.getCanonicalFile().getParentFile();
			if(newName.length()==0 || targetParent==null || !targetParent.equals(parentDir.getCanonicalFile())) {
				throw new Exception("名称不合法");
			}
			if(!f.renameTo(target)){
 				throw new Exception("重命名失败");
			}
			ret.put("focus",Tools.EncryptString( newName,MyDir.key));
			return ret;
		} catch (Exception e) {
			ret.put("success",false);
			ret.put("message",e.getMessage());
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}

	//在当前目录下建立名为name的子目录parm.path是当前目录的路径
	public JSONObject addSubDir(JSONObject parm)
	{
		// Creates folder parm.name inside parm.path, or in the user root when path is empty, after
		// checking that the parent exists and is own or public, and that the name is free, is not
		// the recycle bin name and does not end in MyFile.WSS. Returns the encrypted name as
		// focus.
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			String rootPath = MyDir.GetUserRootPath(user);
			FF.MkDirs(rootPath);
			DataStore_2 sharedDirDs = MyDir.GetUserSharedDirDs(con, user);
			String preFix = "";
			String FullPath = parm.getString("path","");
			String subPath = parm.getString("name","");
			if(FullPath.equals(""))
			{
				preFix = MyDir.mine;
				FullPath = rootPath;
			}
			else
			{
				preFix = FullPath.substring(0,MyDir.mine.length());
				FullPath = FullPath.substring(MyDir.mine.length());
				FullPath = Tools.DecryptString( FullPath,MyDir.key);
			}
			File tf = new File(Encoding.FileName4ReadWrite(FullPath));
			if(!tf.exists())
				throw new Exception(new StringBuilder().append( FullPath).append("目录已不存在，请刷新一下。").toString());
			if(!isMyPath(con, FullPath, user) && !isPublicPath( con,  FullPath,   user))  throw new Exception("此路径不允许执行该操作。");

 			File file = new File(Encoding.FileName4ReadWrite(FullPath),Encoding.FileName4ReadWrite(subPath));
			if(file==null || file.exists()) throw new Exception("名称不合法或者已经存在");
			if(subPath.equals(RecycleBin)) throw new Exception("不允许使用此名称");
			// MyFile.WSS is matched without a dot, so any name ending in those letters is refused,
			// not only one with that extension.
			if(subPath.endsWith(MyFile.WSS)) throw new Exception("不允许使用此扩展名做目录名称");
			if(!FullPath.endsWith(File.separator)) FullPath = new StringBuilder().append( FullPath).append(File.separator).toString();
			FF.MkDirs(   new StringBuilder().append( FullPath).append( subPath) .toString()  );
			ret.put("focus",Tools.EncryptString( subPath,MyDir.key));
			return ret;
		} catch (Exception e) {
			ret.put("success",false);
			ret.put("message",e.getMessage());
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}


	//在当前目录下建立名为name.kno的文件
	public JSONObject newKNO(JSONObject parm)
	{
		// Replaces the part after the last dot with .kno, or appends it: notes.txt gives
		// notes.kno, plan gives plan.kno, and .cfg, whose only dot is first, gives .cfg.kno.
		String FullPath = parm.getString("path","");
		String name = parm.getString("name","");
		int p = name.lastIndexOf(".");
		if(p>0)
		 name = new StringBuilder().append( name.substring(0,p)).append(".kno").toString();
		else
			name = new StringBuilder().append( name).append(".kno").toString();
		return newKNOorWSS(FullPath,name);
	}

	//在当前目录下建立名为name.wss的目录
	public JSONObject newWSS(JSONObject parm)
	{
		// Same naming as newKNO with .wss, so notes.txt gives notes.wss; newKNOorWSS then makes it
		// a directory.
		String FullPath = parm.getString("path","");
		String name = parm.getString("name","");
		int p = name.lastIndexOf(".");
		if(p>0)
			name = new StringBuilder().append( name.substring(0,p)).append(".wss").toString();
		else
			name = new StringBuilder().append( name).append(".wss").toString();
		return newKNOorWSS(FullPath,name);
	}

	/**
	 * Creates name inside the folder named by the prefixed encrypted FullPath, or the user root
	 * when it is empty: an empty file when the name ends in KNO, otherwise a directory. The parent
	 * must exist and be own or public, and the name must be free and not the recycle bin name; the
	 * encrypted name is returned as focus.
	 */
	public JSONObject newKNOorWSS(String FullPath ,String name)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			String rootPath = MyDir.GetUserRootPath(user);
			FF.MkDirs(rootPath);
			DataStore_2 sharedDirDs = MyDir.GetUserSharedDirDs(con, user);
			String preFix = "";

			if(FullPath.equals(""))
			{
				preFix = MyDir.mine;
				FullPath = rootPath;
			}
			else
			{
				preFix = FullPath.substring(0,MyDir.mine.length());
				FullPath = FullPath.substring(MyDir.mine.length());
				FullPath = Tools.DecryptString( FullPath,MyDir.key);
			}

			File tf = new File(Encoding.FileName4ReadWrite(FullPath));
			if(!tf.exists())
				throw new Exception(new StringBuilder().append( FullPath).append("目录已不存在，请刷新一下。").toString());
			if(!isMyPath(con, FullPath, user) && !isPublicPath( con,  FullPath,   user))  throw new Exception("此路径不允许执行该操作。");


 			File file = new File(Encoding.FileName4ReadWrite(FullPath),Encoding.FileName4ReadWrite(name));
			if(file==null || file.exists()) throw new Exception("名称不合法或者已经存在");
			if(name.equals(RecycleBin)) throw new Exception("不允许使用此名称");
			if(!FullPath.endsWith(File.separator)) FullPath = new StringBuilder().append( FullPath).append(File.separator).toString();
			// Names from newKNO end in .kno and become files; names from newWSS end in .wss and
			// become directories.
			if(name.endsWith(KNO) ){
				File f= new File( Encoding.FileName4ReadWrite(FullPath), Encoding.FileName4ReadWrite(name));
				f.createNewFile();
			}else
				FF.MkDirs(   Encoding.FileName4ReadWrite(new StringBuilder().append( FullPath).append( name) .toString()));
			ret.put("focus",Tools.EncryptString( name,MyDir.key));
			return ret;
		} catch (Exception e) {
			ret.put("success",false);
			ret.put("message",e.getMessage());
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}


	/**
	 * True when path is the user's root or lies under it. Adding a separator to both sides makes
	 * the root itself match and stops a longer sibling from matching: with root /d/12, the path
	 * /d/123/x becomes /d/123/x/ and does not start with /d/12/. Paths shorter than two
	 * characters, and on Windows any path without a colon at index 1, are refused first.
	 */
	public static boolean isMyPath(Connection con, String path,User user){
 		if(path.length()<2) return false;
		if(isWindowsPlatform()){
			if(path.charAt(1)!=':') return false;
		}
		String userRoot = MyDir.GetUserRootPath(user);
		if (!new StringBuilder().append( path).append(File.separator).toString().startsWith(new StringBuilder().append( userRoot).append(File.separator).toString() )
			//修正下/
			&& !new StringBuilder().append( path).append(File.separator).toString().startsWith(new StringBuilder().append( userRoot).append("/").toString() )) {
			return false;
		}
 		return true;
	}

	/**
	 * True when path is the public folder under getNetDiskRootPath() or anything inside it, with
	 * the same length, drive-colon and trailing-separator rules as isMyPath.
	 */
	public static boolean isPublicPath(Connection con, String path,User user){
		if(path.length()<2) return false;
		if(isWindowsPlatform()){
			if(path.charAt(1)!=':') return false;
		}
		return new StringBuilder().append( path).append(File.separator).toString().startsWith( new StringBuilder().append(getNetDiskRootPath()).append(File.separator).append("public").append(File.separator).toString() );
	}

	/**
	 * Matches os.name case-insensitively by its start, so any Windows name qualifies; a missing
	 * property counts as not Windows.
	 */
	public static boolean isWindowsPlatform(){
		String os = System.getProperty("os.name");
		if(os !=null && os.toLowerCase().startsWith("window")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Netdisk area under MyDir.GetRootPath(); the public folder is its public subfolder.
	 */
	public static String getNetDiskRootPath(){
		return new StringBuilder().append( MyDir.GetRootPath()).append(File.separator).append("netdisk").toString();
	}

	/**
	 * Allows reading own and public paths outright; otherwise reads the first segment after the
	 * netdisk root as the owner id and asks isSharedVisit with the full path. A segment that is
	 * not a number, or a missing separator, gives owner 0. A path shorter than the netdisk root
	 * plus one character makes the first substring throw out of this method.
	 */
	public static boolean readAllowed(Connection con,User user,String filepath){
 		boolean rt=false;
		if(isMyPath(con,filepath,user) || isPublicPath(con,filepath,user)) {
			rt=true;
		}else{
			String t = filepath;
			String rootPath =getNetDiskRootPath();
			t = t.substring(rootPath.length() + 1);
			int p = t.indexOf(File.separator);
			int owner = 0;
			try {
				owner = Integer.valueOf(t.substring(0, p));
			} catch (Exception ex) {
				owner = 0;
			}
			if (isSharedVisit(con, filepath, owner, user)) return true;
		}
		return  rt;
 	}

 	//目标目录是否共享给自已
	public static boolean isSharedVisit(Connection con, String path,int ownerid, User sharedToUser) {
		DataStore_2 sharedDirDs = MyDir.GetDirSharedToUserDs(con, ownerid, sharedToUser);
		return MyDir.isSharedVisit(con, path, sharedDirDs, ownerid, sharedToUser);
	}

}
