/*
 * Remote-scripting endpoints that manage a user's personal file tree: creating folders and
 * documents, renaming, deleting to a recycle bin, cut/copy/paste, sharing folders through the
 * oa_shareddir table, saving document content and reporting upload progress. Every public endpoint
 * returns an XML-like fragment, `<ok>true</ok>` plus data on success or
 * `<ok>false</ok><error>message</error>` on failure, so callers never receive an exception. Path
 * arguments arrive URL-encoded or encrypted and are checked with isMyPath against the user's root
 * before any change. Cut and Copy only record a pending list in static fields. Paste later
 * consumes that list and clears it.
 */
package dalnerio.mail.rpc;

import IM.util.Tools;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.apache.commons.fileupload_my.FileUploadGuage;

import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.DBFunction;
import dalnerio.util.DirCopyUtil;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class FileManage extends RemoteScripting {

	/**
	 * Empty, so anything passed here is discarded.
	 */
	public void log(String s) {
	}

	/**
	 * Both paths are canonicalised before comparing, so `..` segments and links are resolved
	 * first. A separator is appended to each side so that a sibling with a longer name does not
	 * match. With root /data/u1, the path /data/u10/x becomes "/data/u10/x/", which does not start
	 * with "/data/u1/", so it is rejected. The connection argument is not read here.
	 */
	public static boolean isMyPath(Connection con, String path, User user) {
		if (path.length() < 2)
			return false;
		// On a platform detected as Windows, only absolute paths with a drive letter are accepted.
		if (isWindowsPlatform() && path.charAt(1) != ':')
			return false;

		String userRoot = MyDir.GetUserRootPath(user);
		try {
			path = new File(path).getCanonicalPath();
			userRoot = new File(userRoot).getCanonicalPath();
		} catch (IOException e) {
			// A path that cannot be resolved is treated as not belonging to the user.
			return false;
		}

		if (!(path + File.separator).startsWith(userRoot + File.separator)
				&& !(path + File.separator).startsWith(userRoot + "/")) {
			return false;
		}
		return true;
	}

	public static boolean isWindowsPlatform() {
		String os = System.getProperty("os.name");
		// The prefix check is case-sensitive, so it depends on the exact case of os.name.
		if (os != null && os.startsWith("window"))
			return true;
		else
			return false;

	}

	// doubles single quotes so the value can be placed inside an SQL string literal
	private static String sqlText(String s) {
		return s == null ? null : s.replace("'", "''");
	}

	public String NewDir(String pPath, String subPath) {
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		String ret;
		Connection con = null;
		try {
			con = dbf.getConnection();
			// The parent path comes URL-encoded from the client. The sub-directory name is used as
			// given.
			pPath = URLDecoder.decode(pPath, "UTF-8");
			if (subPath.equals(""))
				subPath = "新建目录";
			File tf = new File(Encoding.FileName4ReadWrite(pPath));
		FF.log(pPath);
			if (!tf.exists()) {
				throw new Exception(pPath + "目录已不存在，请刷新一下。");
			}

			if (!isMyPath(con, pPath, user))
				throw new Exception("此路径不允许执行该操作。");
			File file = new File(Encoding.FileName4ReadWrite(pPath),
					Encoding.FileName4ReadWrite(subPath));
			if (file == null || file.exists()) {
				throw new Exception("名称不合法或者已经存在");
			}
			if (subPath.equals(MyFile.RecycleBin))
				throw new Exception("不允许使用此名称");
			if(subPath.endsWith(MyFile.WSS))
				throw new Exception("不允许使用此扩展名做目录名称");
			// The combined path is checked again, so a subPath containing `..` cannot climb out of
			// the user's root.
			if (!isMyPath(con, new File(pPath, subPath).getPath(), user))
				throw new Exception("此路径不允许执行该操作。");
			
				
			// Ensures exactly one separator between parent and child when the two are concatenated
			// below.
			if (!(pPath.endsWith("\\") || pPath.endsWith("/"))) {
				pPath = pPath + File.separator;
			}
			if (new File(Encoding.FileName4ReadWrite(pPath)).isFile()) {
				throw new Exception("请选中一个目录，再执行本操作。");
			}
		FF.log(pPath + subPath);
			FF.MkDirs(pPath + subPath);
			// The new path is URL-encoded so the client can send it straight back as a pPath
			// argument.
			ret = "<ok>true</ok><path>"
					+ URLEncoder.encode(pPath + subPath, "UTF-8") + "</path>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			// Runs on success and failure alike, so the connection is returned even when
			// validation throws.
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String NewExcel(String pPath, String name) {
	 // Creates a directory, not a file, whose name carries the WSS extension.
	 return NewDoc(pPath, name,MyFile.WSS,false);	
	}
	
	public String NewDoc(String pPath, String name) {
	 return NewDoc(pPath, name,"kno",true);	
	}
	
	/**
	 * Creates either an empty file (isFile true) or a directory named name.extName inside pPath,
	 * choosing a name that does not yet exist.
	 */
	public String NewDoc(String pPath, String name,String extName,boolean isFile) {
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		try {
			con = dbf.getConnection();
			pPath = URLDecoder.decode(pPath, "UTF-8");
			
			if (name.equals(""))
				name = "新知识";
			File tf = new File(pPath);
			if (!tf.exists()) {
				throw new Exception(pPath + "目录已不存在，请刷新一下。");
			}
			
			// strip the extension from the given name
			int p=name.lastIndexOf(".");
			// p>0 keeps a name that only starts with a dot, such as ".x", whole. "Plan.txt"
			// becomes "Plan".
			if(p>0)
				name=name.substring(0,p);
			
			if (!isMyPath(con, pPath, user))
				throw new Exception("此路径不允许执行该操作。");
			if (!isMyPath(con, new File(pPath, name).getPath(), user))
				throw new Exception("此路径不允许执行该操作。");
			
			String t=name;
			// Tries name, then name1, name2 and so on. If Plan.kno exists, Plan1.kno is tried
			// next. If every candidate exists, name is left unchanged and creation is attempted
			// with it.
			for(int i=0;i<99999;i++){
				if(i>0)
					t=name+String.valueOf(i);
				File file = new File(pPath,t+"."+extName);
				if (file == null || !file.exists()) {
				   name=t;
				   break;
				}
            }
            
			name += ("."+extName);
			if (!(pPath.endsWith("\\") || pPath.endsWith("/"))) {
				pPath = pPath + File.separator;
			}
			
			if(isFile){
		    File f=new File(pPath,name);
		    f.createNewFile();
			}
			else				
			 FF.MkDirs(pPath + name);
			
			// Unlike NewDir, this returns the parent directory and leaves it unencoded.
			ret = "<ok>true</ok><path>" + pPath + "</path>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Renames a directory or a file. The response differs: for a directory it gives the new
	 * directory path, for a file it gives the parent plus the new file path.
	 */
	public String RenameDir(String path, String newName) {

		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		String ret;
		Connection con = null;
		try {
			con = dbf.getConnection();
			String rootPath = MyDir.GetUserRootPath(user);
	
			path = URLDecoder.decode(path, "UTF-8");
		
			File tf = new File(path);
			if (!tf.exists()) {
				throw new Exception("目录已不存在，请刷新一下。");
			}
			if (path.equals(rootPath))
				throw new Exception("根目录不允许改名字");
			if (!isMyPath(con, path, user))
				throw new Exception("此路径不允许执行该操作。");
            
			if(newName.equals(MyFile.RecycleBin))
			    throw new Exception("不允许使用此名称");
			
			if(newName.endsWith(MyFile.WSS))
				     throw new Exception("不允许使用此扩展名做目录名称");
			
			String pPath = path;
			// Splitting uses the platform separator only, so a path written with the other
			// separator fails here or splits in the wrong place.
			int p = pPath.lastIndexOf(File.separator);
			if (p <= 0)
				throw new Exception("非法的目录");			
			String oldName = pPath.substring(p + 1, pPath.length());
			pPath = pPath.substring(0, p);
			// Checked after splitting so that a newName containing path segments is validated
			// against the user's root.
			if (!isMyPath(con, new File(pPath, newName).getPath(), user))
				throw new Exception("此路径不允许执行该操作。");
			
			File f = new File(pPath, oldName);
			
			// Recorded before the rename, because afterwards the old File no longer points at
			// anything.
			boolean isDir=f.isDirectory();

			if (!f.renameTo(new File(pPath, newName))) {
				throw new Exception("重命名失败");
			}
			if(isDir)
				ret = "<ok>true</ok><path>"+ URLEncoder.encode(pPath + File.separator + newName,"UTF-8") +   "</path>";
		    else
		    	ret = "<ok>true</ok><path>"+ URLEncoder.encode(pPath,"UTF-8") +     "</path>< file>"+URLEncoder.encode(pPath + File.separator + newName,"UTF-8") +   "< /file>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;

	}

	/**
	 * path is a semicolon-separated list of URL-encoded paths. Items are handled in order, and
	 * processing stops at the first failure. Items already handled by then stay deleted or moved,
	 * because nothing is rolled back.
	 */
	public String Delete(String path) {
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		String ret;
		Connection con = null;
		try {
			con = dbf.getConnection();
			ArrayList ar = ParseFileName(path);
			String rootPath = MyDir.GetUserRootPath(user);

			for (int i = 0; i < ar.size(); i++) {
				String fileName = (String) ar.get(i);
				if (fileName.equals(rootPath))
					throw new Exception("根目录不允许删除");

				if (!isMyPath(con, fileName, user))
					throw new Exception("不允许执行该操作。");

				File f = new File(fileName);
				if (!f.exists())
					throw new Exception("已经不存在了");

				// Items already inside the recycle bin, or the bin itself, are removed permanently
				// instead of being moved again.
				if (fileName.startsWith(rootPath + File.separator	+ MyFile.RecycleBin + File.separator)
						|| fileName.equals( rootPath + File.separator + MyFile.RecycleBin)) {
					// #remove all the tree directly
					if(!FF.DelTree(fileName)){
						throw new Exception("删除失败");
					}
					
					continue;
				}

				if (f.isDirectory()) {
					String shortName=f.getName();
					
					String toPath=rootPath + File.separator+ MyFile.RecycleBin;
					String newShortName=shortName;
					int k=1;
					// Appends (1), (2) and so on until the bin has no entry with that name. A
					// directory "a" becomes "a(1)" if "a" is already in the bin.
					while(true){
					File tf = new File(toPath,newShortName);
					if(!tf.exists())
					 	break;
					 	
					 newShortName=shortName+"("+k+")";
					 k++;
                    }						
                    if (!f.renameTo(new File(toPath,newShortName))) {
				    throw new Exception("目录放入到回收站失败。");
			        }
			    
					continue;
				}

				String shortName=f.getName();
				// The counter is inserted before the extension: "r.txt" becomes "r(1).txt". A name
				// whose only dot is at the start gets no split.
				int p=shortName.lastIndexOf(".");
				String extName="";
				if(p>0){
					extName=shortName.substring(p);
					shortName=shortName.substring(0,p);
				}
				String toPath=rootPath + File.separator+ MyFile.RecycleBin;
				String newShortName=shortName+extName;
				int k=1;
				while(true){
				File tf = new File(toPath,newShortName);
				if(!tf.exists())
				 	break;
				 	
			    newShortName=shortName+"("+k+")"+extName;
				k++;
                }
				if (!f.renameTo(new File(toPath,newShortName))) {
				throw new Exception("目录放入到回收站失败。");
				}
			}

			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Static, so the pending cut list is shared by every instance and request, not held per user.
	 * It holds the raw semicolon list that Paste parses.
	 */
	private static String FilesToCut = "";

	private static String FilesToCopy = "";

	public String Cut(String files) {
		User.getUserFromRequest(this);
		String ret;
		try {
			// Cut and Copy each clear the other list, so at most one kind of operation is pending.
			FilesToCopy = "";
			FilesToCut = files;
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		return ret;
	}

	public String Copy(String files) {
		User.getUserFromRequest(this);
		String ret;
		try {
			FilesToCut = "";
			FilesToCopy = files;
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		return ret;
	}

	/**
	 * Splits on ';', skips blank tokens and URL-decodes each one. A decoding failure ends parsing
	 * silently, and the entries decoded so far are returned.
	 */
	private ArrayList ParseFileName(String s) {
		ArrayList ar = new ArrayList();
		StringTokenizer stk = new StringTokenizer(s, ";");
		try {
			while (stk.hasMoreTokens()) {
				String t = stk.nextToken().trim();
				if (t.equals(""))
					continue;

				ar.add(URLDecoder.decode(t, "UTF-8"));

			}
		} catch (Exception e) {

		}
		return ar;
	}

	/**
	 * Moves every pending cut item into toPath, keeping its name, then copies every pending copy
	 * item into toPath.
	 */
	public String Paste(String toPath) {
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		String ret;
		Connection con = null;
		try {
			con = dbf.getConnection();
			toPath = URLDecoder.decode(toPath, "UTF-8");

			ArrayList ar = ParseFileName(FilesToCut);
			File tf = new File(toPath);
			if (!tf.exists()) {
				throw new Exception("目录已不存在，请刷新一下。");
			}
			if (!isMyPath(con, toPath, user))
				throw new Exception("此路径不允许执行该操作。");
			for (int i = 0; i < ar.size(); i++) {
				String fileName = (String) ar.get(i);
				if (!isMyPath(con, fileName, user))
					throw new Exception("此路径不允许执行该操作。");				

				File fh = new File(fileName);

				if (fh == null)
					throw new Exception(fileName + "非法的文件或目录");

				// A plain string-prefix test against the unnormalised root, applied in addition to
				// isMyPath.
				if (!fileName.startsWith(MyDir.GetUserRootPath(user)))				
					throw new Exception("非法访问" + fileName);
			
				String name = fh.getName();
				fh.getParent();
				
				if (!fh.renameTo(new File(toPath, name))) {
					throw new Exception("文件或目录剪切失败。");
				}

			}
			ar = null;
			ar = ParseFileName(FilesToCopy);
			for (int i = 0; i < ar.size(); i++) {
				String fileName = (String) ar.get(i);
				// Copy sources are not required to be the user's own. Only .kno files outside the
				// user's root are refused.
				if (!isMyPath(con, fileName, user)
						&& fileName.toLowerCase().endsWith(".kno"))
					throw new Exception("他人共享的知识只能在线查看，不允许复制。");							
							
				DirCopyUtil.copy(new File(Encoding.FileName4ReadWrite(fileName)), new File(Encoding.FileName4ReadWrite(toPath)));				
			}

			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		// Cleared outside the try block, so the pending lists are dropped whether the paste
		// succeeded or failed.
		FilesToCopy = "";
		FilesToCut = "";
		return ret;
	}

	/**
	 * Replaces all share rows for one directory of the current user. toAll "0" shares with the
	 * users named in namelist. Any other value stores a single row whose shareto is -1.
	 */
	public String ShareTo(String path, String asname, String toAll,
			String namelist) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(this);
		String ret;
		try {
			con = dbf.getConnection();
			if (path.equals(""))
				throw new Exception("根目录不允许共享");
			// The directory path arrives encrypted with MyDir.key. An empty value is rejected
			// before decryption.
			path = Tools.DecryptString(path, MyDir.key);
			asname = asname.trim();
			if (asname.equals(""))
				throw new Exception(" 请输入共享名");
			// A share name may be reused only for the same directory. It clashes only with this
			// owner's shares of a different directory.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select id from oa_shareddir where asname='" + sqlText(asname)
							+ "' and owner=" + user.getId() + " and  dir<>'"
							+ sqlText(path) + "' ");
			ds.retrieve();
			if (ds.getRowCount() > 0)
				throw new Exception("共享名" + asname
						+ "已经存在，请重新设置一个共享名。");
			namelist = Escape.unescape(namelist);

			// Line breaks become spaces so that every listed name is bounded by spaces for the
			// LIKE match below.
			namelist = namelist.replaceAll("\r\n", "   ");
			// Old rows for this directory are removed before the new rows are inserted. An update
			// failure after this point therefore leaves the directory unshared.
			FF.SafeExecute(con, " delete from oa_shareddir  where  owner="
					+ user.getId() + " and dir='" + sqlText(path) + "' ");

			ArrayList list = new ArrayList();
			if (toAll.equals("0")) {
				// Selects users whose name occurs, surrounded by spaces, inside the space-padded
				// namelist. The pattern is built from "% ", the name column and " %" by
				// DBFunction.dbf_plus. Example: namelist "ann\r\nbob" becomes "   ann   bob   ",
				// which matches name "ann" and name "bob".
				DataStore_2 tds = DataStoreFactory
						.newDataStore(
								con,
								"  select    id    from news_user  where  '   "
										+ sqlText(namelist)
										+ "   '   like "
										+ DBFunction.dbf_plus(
												con, " '% '", "name", "' %' "));
				tds.retrieve();
				for (int i = 0; i < tds.getRowCount(); i++) {
					list.add(new Integer(tds.getInt(i, "id")));
				}
			} else
				list.add(new Integer(-1));

			// The same DataStore is repointed at the whole table and used to insert one row per
			// recipient, all written by the single update call.
			ds.setSelect("select * from oa_shareddir");
			ds.setUpdateProperty("oa_shareddir", "id", "*|~id", "id");
			for (int i = 0; i < list.size(); i++) {
				int row = ds.insertRow(9999);
				ds.setValue(row, "owner", user.getId());
				ds.setValue(row, "shareto", list.get(i));
				ds.setValue(row, "dir", path);
				ds.setValue(row, "asname", asname);
			}

			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());

			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Removes every share row for this owner and directory, whatever the share names or
	 * recipients.
	 */
	public String UnShare(String path) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(this);
		String ret;
		try {
			con = dbf.getConnection();
			path = Tools.DecryptString(path, MyDir.key);
			FF.SafeExecute(con, " delete from oa_shareddir  where  owner="
					+ user.getId() + " and dir='" + sqlText(path) + "' ");
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Reports the progress of the upload tied to the current request. The argument is not read.
	 */
	public String GetUploadGuage(String nouse) {
		FileUploadGuage fug = FileUploadGuage.getGuage(request());
		String ret = "<ok>true</ok><tip>" + fug.getTip() + "</tip>"
				+ "<hadread>" + String.valueOf(fug.getHadread())
				+ "</hadread>" + "<total>" + String.valueOf(fug.getTotal())
				+ "</total>" + "<percent>"
				+ String.valueOf(fug.getPercent()) + "</percent>";

		return ret;
	}
	

	public String SaveMyKNO(String fileName, String content) {
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		try {
			con = dbf.getConnection();
			MyDir.GetUserRootPath(user);
            // The client sends MyDir.mine followed by the encrypted path. That many characters are
            // dropped before decryption.
            fileName.substring(0,MyDir.mine.length());
            fileName=fileName.substring(MyDir.mine.length());
			fileName = Tools.DecryptString(fileName, MyDir.key);
			if (!isMyPath(con, fileName, user))
				throw new Exception("不是你的知识文件，不允许修改。");
			// Overwrites the whole file with content once the decrypted path is confirmed to be
			// under the user's root.
			FF.SaveToFile(fileName, content);			
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	
	/**
	 * Returns the last path segment after both backslashes and slashes, so names from either
	 * platform work. "C:\docs\a/b.txt" yields "b.txt".
	 */
	public String SplitName(String name){
		String ret;
		try{			
			name=URLDecoder.decode(name,"UTF-8");
			int p=name.lastIndexOf("\\");
			if(p>=0)
		      	name=name.substring(p+1);
            p=name.lastIndexOf("/");
            if(p>=0)
              name=name.substring(p+1);
		    ret= "<ok>true</ok><name>"+name+"</name>";
		}catch(Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}
		
		return ret;
	}	
}
