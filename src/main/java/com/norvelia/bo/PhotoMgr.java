/*
 * Handles a multipart upload. fileUpload checks each submitted file against the configured size
 * limit and extension list, then routes the whole upload by the action parameter to the saver for
 * mail, flow, bill or personal-folder files. Each saver writes every file to a GUID-named
 * temporary file built by tempFileName under the upload path. It then hands that path and the
 * client file name to the store for that action, or copies the file into a target folder, and
 * deletes the temp file. One pooled connection is taken in fileUpload, shared by the savers, and
 * released in its finally block.
 */
package com.norvelia.bo;

import IM.util.Tools;

import com.norvelia.httpupload4j.File;
import com.norvelia.httpupload4j.SmartUpload;

import java.sql.Connection;

import jun.db.impl.DataStoreFactory;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.bill.rpc.UploadBillAttaichment;
import dalnerio.flow.jsprpc.SaveMyWork;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.rpc.InnerMailManage;
import dalnerio.util.FF;

public final class PhotoMgr {
	/**
	 * Validation runs over all files before anything is saved, so one oversized or disallowed file
	 * rejects the whole upload; the method always returns null, and any failure reaches the caller
	 * as an exception.
	 */
	public static String fileUpload(SmartUpload su) throws Exception {
		File suFile = null;
		int fileCount = 0;

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();

			int userid = FF.String2Int(su.getRequest().getParameter("user_id"));// 用户ID
			String action = su.getRequest().getParameter("action");// action=[innermail|flow|bill|myfile]
			String action_id = su.getRequest().getParameter("action_id");// ID
			String action_guid = su.getRequest().getParameter("action_guid");// GUID
			String tableName = su.getRequest().getParameter("tablename");// TableName
			String atype = su.getRequest().getParameter("atype");// aType
			if (atype == null) {
				atype = "";
			}

			String fileExt = "";
			int fileSize = 0;
			/* 文件上传大小检查 */
			String ForumAllowedExtensions = "";//不限制文件类型

			String AllowedExtensions = ForumAllowedExtensions;
			double maxFileSize = System_BaseInfo.getInstance(su.getHttpRequest()).MaxFileSize;
			// The configured limit is scaled by 1024 so it can be compared in KB; for example a
			// setting of 2 gives 2048, and a 3,000,000-byte file (2929 KB after integer division)
			// is rejected.
			maxFileSize = (double) (maxFileSize * 1024); // KB

			for (int i = 0; i < su.getFiles().getCount(); i++) {
				suFile = su.getFiles().getFile(i);
				if (suFile.isMissing()) {
					continue;
				}
				// Integer division rounds down, so files under 1024 bytes would count as 0 KB;
				// they are raised to 1.
				fileSize = suFile.getSize() / 1024;
				if (fileSize == 0) {
					fileSize = 1;
				}
				if (maxFileSize < fileSize) {
					throw new Exception("单个上传文件的容量不能超过[" + maxFileSize + "KB]");
				}

				// The extension is lower-cased and wrapped in commas, e.g. JPG becomes ,jpg, so it
				// only matches a whole entry of a comma-separated list; a file with no extension
				// becomes ,, instead.
				if (suFile.getFileExt() != null
						&& !"".equals(suFile.getFileExt())) {
					fileExt = "," + suFile.getFileExt().toLowerCase() + ",";
				} else {
					fileExt = ",,";
				}

				// An empty list or *.* turns the type check off; with the empty setting above, no
				// file is rejected by type.
				if ("".equals(AllowedExtensions)||"*.*".equals(AllowedExtensions)) { // 没做限制则不检查类型
				} else { 
					if (AllowedExtensions.indexOf(fileExt) == -1) {
						throw new Exception("您上传的文件["+suFile.getFileName()+"]的类型为系统禁止上传的文件类型，不能上传！");
					}
				}
				fileCount++;
			}

			// Missing entries (empty file inputs) are skipped in the loop, so this fires when no
			// real file was sent.
			if (fileCount == 0) {
				throw new Exception("请选择上传的文件");
			}
			// The action checks are independent ifs; an action matching none of them saves nothing
			// and still returns normally.
			if (action.equals("innermail")) {
				uploadInnerMailAttachment(con, userid, action_id, action_guid, su);
			}
			if (action.equals("flow")) {
				uploadFlowAttachment(con, userid, action_id, action_guid, atype,su);
			}
			if (action.equals("bill")) {
				uploadBillAttachment(con, userid, tableName,action_guid, su);
			}
			if (action.equals("myfile")) {
				uploadFileToMyFile(con, userid, tableName,su);
			}
			
			return null;
		} finally {
			// Runs on success and on every exception, so the connection taken above is released
			// even when validation throws.
			dbf.ReleaseConnection(con);
		}
	}
	
	//上传到我的文件中
	public static void uploadFileToMyFile(Connection con,int userid,String toPath,SmartUpload su){
		String FullPath = toPath;
		FullPath = FullPath.substring(MyDir.mine.length());
		FullPath = Tools.DecryptString(FullPath, MyDir.key);
        if (!FullPath.endsWith(java.io.File.separator))
                FullPath+=java.io.File.separator;
		File suFile = null;
		for (int i = 0; i < su.getFiles().getCount(); i++) {
			suFile = su.getFiles().getFile(i);
			String name = suFile.getFileName();
			
			// The upload is first written to a GUID-named temp file; tf is the encoded form used
			// for writing and copying, while the unencoded tempFile is the one deleted afterwards.
			String tempFile = PhotoMgr.tempFileName(name);
			String tf = Encoding.FileName4ReadWrite(tempFile);

			FF.log("临时文件名编码后：" + tf);
			try {
				suFile.saveAs(tf, 2); // 按物理路径保存
				FF.fileCopy(tf, FullPath+name, true);
				FF.DeleteFile(tempFile);
			} catch (Exception e) {
				FF.log(e);
			}
		}
	}

	/**
	 * 上传流程附件
	 * 
	 * @param con
	 * @param userid
	 * @param action_id
	 * @param action_guid
	 * @param atype
	 * @param su
	 */
	public static void uploadFlowAttachment(Connection con, int userid,
			String action_id, String action_guid, String atype, SmartUpload su) {
		File suFile = null;
		boolean innermailattachmentsavetodb = FF.getIntFromMap(
				System_BaseInfo.getInstance(su.getHttpRequest()).GlobalConfig,
				"innermailattachmentsavetodb", 0) == 1;
		for (int i = 0; i < su.getFiles().getCount(); i++) {
			suFile = su.getFiles().getFile(i);
			String name = suFile.getFileName();
			
			String tempFile = PhotoMgr.tempFileName(name);
			String tf = Encoding.FileName4ReadWrite(tempFile);

			FF.log("临时文件名编码后：" + tf);
			try {
				suFile.saveAs(tf, 2); // 按物理路径保存
				// The temp path, client file name, numeric action_id and GUID go to the flow
				// store; atype is passed through unchanged and, when called from fileUpload, is
				// never null because it defaults to an empty string.
				SaveMyWork.newAttachmentForWorkToSave(userid, tempFile, name,
						con, FF.String2Int(action_id), action_guid, false,false,atype);
				FF.DeleteFile(tempFile);
			} catch (Exception e) {
				FF.log(e);
			}
		}

	}

	/**
	 * 上传站内邮件附件
	 * 
	 * @param con
	 * @param userid
	 * @param action_id
	 * @param action_guid
	 * @param su
	 */
	public static void uploadInnerMailAttachment(Connection con, int userid,
			String action_id, String action_guid, SmartUpload su) {
		File suFile = null;
		// True only when the global setting equals 1, with 0 used when the key is absent; the flag
		// is passed on to SaveFileToDB.
		boolean innermailattachmentsavetodb = FF.getIntFromMap(
				System_BaseInfo.getInstance(su.getHttpRequest()).GlobalConfig,
				"innermailattachmentsavetodb", 0) == 1;
		for (int i = 0; i < su.getFiles().getCount(); i++) {
			suFile = su.getFiles().getFile(i);
			String name = suFile.getFileName();
			
			String tempFile = PhotoMgr.tempFileName(name);
			String tf = Encoding.FileName4ReadWrite(tempFile);

			FF.log("临时文件名编码后：" + tf);
			try {
				suFile.saveAs(tf, 2); // 按物理路径保存
				InnerMailManage.SaveFileToDB(tempFile, name,
						con, action_guid, FF.String2Int(action_id), userid,
						innermailattachmentsavetodb);
				FF.DeleteFile(tempFile);
			} catch (Exception e) {
				FF.log(e);
			}
		}

	}

	/**
	 * 上传单据附件
	 * 
	 * @param con
	 * @param userid
	 * @param billTableName
	 * @param action_guid
	 * @param su
	 */
	public static void uploadBillAttachment(Connection con, int userid,
			String billTableName, String action_guid, SmartUpload su) {
		File suFile = null;
		for (int i = 0; i < su.getFiles().getCount(); i++) {
			suFile = su.getFiles().getFile(i);
			String name = suFile.getFileName();

			String tempFile = PhotoMgr.tempFileName(name);
			String tf = Encoding.FileName4ReadWrite(tempFile);

			FF.log("临时文件名编码后：" + tf);
			try {
				suFile.saveAs(tf, 2); // 按物理路径保存
				// Bill attachments are keyed by the bill table name and the GUID; action_id plays
				// no part for this action.
				UploadBillAttaichment.newAttachmentForBillToSave(userid,
						tempFile, name, con, billTableName, action_guid, false,
						false);
				FF.DeleteFile(tempFile);
			} catch (Exception e) {
				FF.log(e);
			}
		}
	}
	
	/**
	 * Builds a unique temp path under the upload directory that keeps only the extension of the
	 * client name. Back- and forward-slash directory parts are stripped, then the text from the
	 * last dot is kept if that dot is not the first character; e.g. C:\docs\a.b.pdf becomes
	 * a.b.pdf and then GUID.pdf, while a name such as .bashrc or README gets no extension.
	 */
	public static String tempFileName(String name) {
		FF.log("附件：" + name);
		int p = name.lastIndexOf("\\");
		if (p >= 0) {
			name = name.substring(p + 1);
		}
		p = name.lastIndexOf("/");
		if (p >= 0) {
			name = name.substring(p + 1);
		}

		FF.log("整理后的附件名称：" + name);
		String newFileName = name;
		int pp = newFileName.lastIndexOf(".");
		if (pp > 0) {
			newFileName = newFileName.substring(pp, newFileName.length());
		} else {
			newFileName = "";
		}
		newFileName = DataStoreFactory.newGUID() + newFileName;
		String tempFile = ConfigPath.getUploadPath()
				+ java.io.File.separator + newFileName;
		FF.log("附件先保存到临时目录：" + tempFile);
		return tempFile;
	}
}
