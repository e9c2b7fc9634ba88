/*
 * RPC check run before an upload. It enforces a size limit in MB and an optional list of allowed
 * extensions, taking them from the subject's settings or the system setting. It then resolves the
 * target directory and finds a free file name by prefixing "(n)". The reply carries "newfilename",
 * "exist" and, if a regular file already exists, its "filesize". Any failure sets Success to false
 * and puts the message in ErrorText.
 */
package IM.server;

import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import java.io.File;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import dalnerio.DBF;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.news.jstl.SubjectInfoCache;

public class FileConfirm extends RemoteCaller {

	public RPCParameter FileQuery(RPCParameter param) {
		
		RPCParameter ret = new RPCParameter();			
		
		HttpServletRequest request = (HttpServletRequest) param.request();
		String toPath = param.get("topath", "");
	
		String fileName = param.get("filename", "");

		int userid = param.get("userid", 0);
	
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			
			int subjectID = param.get("subjectid", 0);
			boolean needCheckType = param.get("needchecktype", 0)==1;
			boolean needCheckSize = param.get("needchecksize", 0)==1;

			int maxSize = 0;
			String canUploadFileType ="";
			if(needCheckSize)
					maxSize = SubjectInfoCache.getMaxUploadFileSize(subjectID);			
			if(needCheckType)
					canUploadFileType = SubjectInfoCache.getUploadFileType(subjectID).toLowerCase();
			int maxFileSize = System_BaseInfo.getInstance(request).MaxFileSize;

			// A positive subjectid replaces the system limit with the subject's limit, which stays
			// 0 when needchecksize is off.
			if (subjectID > 0)
				maxFileSize = maxSize;
			
			// For example, a limit of 10 allows up to 10485760 bytes.
			if(param.get("filesize", 0)>  maxFileSize * 1024 * 1024)
				throw(new Exception("\u53ea\u5141\u8bb8\u4e0a\u4f20\u5c0f\u4e8e"+ maxFileSize +"M\u5927\u5c0f\u7684\u6587\u4ef6"));
			
			// An empty allowed-type list means any extension is accepted.
			if(needCheckType &&  !canUploadFileType.equals("")){
					int dp = fileName.lastIndexOf(".");
					// Rejects names with no dot and names whose only dot comes first, such as
					// ".cfg".
					if(dp<=0)
							throw(new Exception("\u4e0d\u5141\u8bb8\u4e0a\u4f20\u65e0\u7c7b\u578b\u7684\u6587\u4ef6"));
					String fileType ="";
					String t = fileName.toLowerCase();
					fileType = t.substring(dp + 1, t.length()).toLowerCase();
			
					// Padding with spaces matches whole entries of the space-separated list, so
					// "jpg gif" allows "jpg" but not "jp".
					if((" "+ canUploadFileType +" ").indexOf(" "+fileType+" ")<0)
							throw(new Exception("\u4e0d\u5141\u8bb8\u4e0a\u4f20\u7c7b\u578b\u4e3a"+fileType+"\u7684\u6587\u4ef6"));
				}

			String rootPath = MyDir.GetUserRootPath(userid);

			dbf.ReleaseConnection(con);

			String myReceivedFileDir = "";

			// Paths under /upload/ are placed under AppRoot. Other paths have a leading backslash
			// removed, and a leading slash removed unless they already start with the user's root.
			if (toPath.startsWith("/upload/")) {

				myReceivedFileDir = System_BaseInfo.AppRoot + toPath;

			} else {

				if (toPath.startsWith("\\"))
					toPath = toPath.substring(1, toPath.length());

				if (toPath.startsWith("/") && toPath.indexOf(rootPath) != 0)
					toPath = toPath.substring(1, toPath.length());

				// A colon at index 1, as in "D:\x", marks a drive path.
				if (toPath.indexOf(":") == 1 || toPath.indexOf(rootPath) == 0)
					// drive path or already inside the user's root
					myReceivedFileDir = toPath;
				else
					myReceivedFileDir = rootPath + File.separator + toPath;// under the user's root

			}

			String t = fileName;
			// pick a free name by prefixing "(n)"
			File f = new File(myReceivedFileDir, fileName);

			boolean IsDir = false;
			if (f.exists()) {

				if (f.isDirectory())
					IsDir = true;
				else
				     ret.put("filesize", f.length());
				
			}

			int n = 0;
			// If a.txt and (1)a.txt both exist, the result is (2)a.txt. The loop also renames when
			// the existing entry is a directory.
			while (f.exists()) {

				n++;
				fileName = "(" + String.valueOf(n) + ")" + t;
				f = new File(myReceivedFileDir, fileName);
			}

		
			// True only when the name had to change and the original entry was not a directory.
			ret.put("exist", (!fileName.equals(t)) && (!IsDir));
			ret.put("newfilename", fileName);


		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		
		return ret;
	}
}
