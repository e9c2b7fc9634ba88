/*
 * Receives a multipart upload that replaces the content of an existing workflow attachment, fills
 * a work item's attachment body, or overwrites a net-disk file. doPost reads the parsed request
 * twice. The first pass collects the form fields into a map keyed by lowercased field name. The
 * second pass writes each file part to a GUID-named temp file under the upload path, routes it
 * according to the "type" field, and then deletes it. The reply is an HTML page whose onload
 * either calls window.parent.callback with the id and file count or alerts the exception. One DBF
 * connection is held for the whole request and released in finally.
 */
package dalnerio.flow.jsprpc;

import IM.util.Base64Coder;
import IM.util.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.json.JSONObject;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.User;
import dalnerio.flow.engine.FlowEngine;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DirCopyUtil;
import dalnerio.util.FF;

public class SaveAttachment {
	public static void doPost(HttpServletRequest request,
			HttpServletResponse response) {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		int UserID = user.getId();
		Connection con = null;
		PrintWriter out = null;
		String GUID = "";
		try {
			request.setCharacterEncoding("UTF-8");

			FF.setResponseContentType(response);

			out = response.getWriter();

			con = dbf.getConnection();
			// MaxFileSize is taken as megabytes and converted to bytes, so a value of 10 gives a
			// limit of 10 * 1024 * 1024 = 10485760 bytes.
			DiskFileUpload fu = new DiskFileUpload();
			// 上传请求的最大尺寸（字节）。
			fu.setSizeMax(System_BaseInfo.getInstance(request).MaxFileSize
					* 1024 * 1024);
			// 内存中可以存放的最大数量。
			fu.setSizeThreshold(4096);
			// 保存文件的路径
			fu.setRepositoryPath("");
			// 获得FileItem对象的List
			List fileItems = fu.parseRequest(request);
			// 得到List的Iterator迭代器
			Iterator iter = fileItems.iterator();

			String name = "";
			String value = "";

			HashMap colValue = new HashMap();

			String[] errorType = { ".exe", ".com", ".cgi", ".asp", "jsp" };

			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				if (item.isFormField()) {
					name = (item.getFieldName()).toLowerCase();

					// The field text is turned back into its ISO-8859-1 bytes and decoded as
					// UTF-8, which recovers UTF-8 text that came back as Latin-1 characters.
					value = new String(item.getString().getBytes("iso-8859-1"),
							"UTF-8");
					if (value == null) {
						value = "";
					}

					colValue.put(name, value);
				}
			}

			String id = (String) colValue.get("id"); // 可能是数字,网盘传来的可能是guid
			String workid = (String) colValue.get("workid"); // 工作流工作ID，可能是空
			                                                 // (来自手机拍照)
			String type = FF.getStringFromMap(colValue, "type", ""); // 可能为空，可能为NETDISK，正常可能是空,
			// 表示上传到数据库工作流的附件
			String FullPath = (String) colValue.get("fullname"); // 如果上传网盘，这个参数应该存在

			int uploadFileCount = 0;

			// Files are handled in a second pass so that the routing fields (id, workid, type,
			// fullname) are known even if they come after the file parts in the form.
			iter = fileItems.iterator();
			// 依次处理每个上传的文件
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();

				if (!item.isFormField()) {
					name = item.getName();
					long size = item.getSize();
					// A part is skipped only when it has no name and zero bytes.
					if ((name == null || name.equals("")) && size == 0) {
						continue;
					}

					int p;
					// Strips any client-side directory, with either separator style, so
					// "C:\docs\a.pdf" becomes "a.pdf".
					p = name.lastIndexOf("\\");
					if (p >= 0) {
						name = name.substring(p + 1);
					}

					p = name.lastIndexOf("/");
					if (p >= 0) {
						name = name.substring(p + 1);
					}

					String newFileName = name;
					// Only the extension from the last dot is kept, and it is kept only when that
					// dot is not the first character: "a.pdf" gives ".pdf", while ".bashrc" and
					// "readme" give "". The temp name is then a new GUID plus that extension.
					int pp = newFileName.lastIndexOf(".");
					if (pp > 0) {
						newFileName = newFileName.substring(pp, newFileName
								.length());
					} else {
						newFileName = "";
					}
					newFileName = DataStoreFactory.newGUID() + newFileName;

					// 保存上传的文件到指定的目录
					String tempFile = ConfigPath.getUploadPath()
							+ File.separator + newFileName;
					File fh = new File(tempFile);
					item.write(fh);

					uploadFileCount++;

					if (type.equals("")) { // 一般的工作流
						// When id converts to 0, the file goes into the attachment body of the
						// work given by workid. Otherwise the existing attachment row with that id
						// is rewritten.
						if (FF.String2Int(id) == 0) { // 新生成一个，默认放在附件里边
							SaveFileToWorkAttachmentBody(tempFile, con, FF
									.String2Int(workid));
						} else {
							// A null name keeps the name already stored in the row, and saveInDB
							// false copies the file into the work's attachment folder instead of
							// the database.
							modifyAttachmentForWorkToSave(tempFile, null, con,
									id, false, false);
						}
					}

					if (type.equals("netdisk")) {
						// The first MyDir.mine.length() characters of fullname act as a prefix.
						// The remainder is decrypted with MyDir.key to get the target path. The
						// copy happens only when the prefix equals one of the three allowed
						// prefixes.
						String preFix = FullPath
								.substring(0, MyDir.mine.length());
						FullPath = FullPath.substring(MyDir.mine.length());

						String fileName = Tools.DecryptString(FullPath,
								MyDir.key);
						if (preFix.equals(MyDir.mine)
								|| preFix.equals(MyDir.recyclePrefix)
								|| preFix.equals(MyDir.globalPublicPrefix)) {
						} else {
							throw new Exception("只能对自已的文件或公共目录执行编辑操作。");
						}
						FF.fileCopy(tempFile, fileName, true);
					}
					// The temp file is removed after every file part, including when type is
					// neither "" nor "netdisk", in which case the file is only counted.
					fh.delete();
				}
			}
			out
					.write("<html><head><meta http-equiv=\"Content-Language\" content=\"UTF-8\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>");
			out.write("<script language=\"javascript\">\n");
			out.write(" window.onload = function()\n");
			out.write("{\n");
			out
					.write("\twindow.parent.callback  (\"<ok>true</ok><id>"
							+ id + "</id><uploadFileCount>" + uploadFileCount
							+ "</uploadFileCount>\") ;\n");
			out.write("}\n");
			out.write("</script>");
			out.write("</html> ");

		} catch (Exception e) {
			out.println(e);
			out.write("<script language=\"javascript\">\n");
			out.write(" window.onload = function()\n");
			out.write("{\n");
			// The raw exception message is placed inside single quotes in the alert call.
			out.write("alert('" + e.getMessage() + "');");
			out.write("}\n");
			out.write("</script>");
		} finally {
			// The connection is released whether the request succeeded or threw.
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Loads the oa_mywork_attachment row with the given numeric id and replaces its stored file.
	 * The row gets either the gzip-compressed, Base64-encoded content with islink 0, or a copy in
	 * the work's attachment folder under originName with islink 1 and content cleared. A
	 * non-numeric id throws from Long.parseLong before the try block and so reaches the caller.
	 * Failures inside the try block are instead returned as JSON with success false and the
	 * message; success returns success, the row's guid, and the name.
	 */
	public static String modifyAttachmentForWorkToSave(String file,
			String originName, Connection con, String id, boolean saveInDB,
			boolean isCamera) throws Exception {

		JSONObject ret = new JSONObject();
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from  oa_mywork_attachment");

		ds.setUpdateProperty("oa_mywork_attachment", "id", "*|~id", "id");
		ds.retrieve("id=" + Long.parseLong(id.trim()));

		// Row 0 is read directly, so the row with this id is expected to exist.
		String thisGuid = ds.getString(0, "guid");
		if (originName == null) {
			originName = ds.getString(0, "name");
		}
		// fromcamera is stored as 1 or 0 from isCamera.
		ds.setValue(0, "fromcamera", (isCamera ? 1 : 0));

		try {
			if (saveInDB) {
				// The streams run file, then buffered input, then a 32 KB buffer, then buffered
				// output, then gzip, then an in-memory byte array.
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				GZIPOutputStream gos = new GZIPOutputStream(bo);

				BufferedOutputStream bos = new BufferedOutputStream(gos);

				File f = new File(file);

				BufferedInputStream bis = new BufferedInputStream(
						new FileInputStream(f));
				int once = 32 * 1024;
				byte[] buffer = new byte[once];
				int actually = 0;

				while (true) {
					actually = bis.read(buffer);
					if (actually <= 0) {
						break;
					}
					bos.write(buffer, 0, actually);
				}

				bis.close();
				bos.flush();
				// Closing the buffered stream also finishes the gzip stream, so the gzip trailer
				// is in the byte array before toByteArray is read.
				bos.close();

				String content = new String(Base64Coder.encode(bo
						.toByteArray()));

				ds.setValue(0, "content", content);
				ds.setValue(0, "islink", 0D);
			} else {
				// The row's own workid decides which work folder receives the copy.
				int workid = ds.getInt(0, "workid");
				String dir = FlowEngine.getAttachmentPath(workid);
				FF.MkDirs(dir);
				DirCopyUtil.copy(new File(Encoding.FileName4ReadWrite(file)),
						new File(Encoding.FileName4ReadWrite(dir),
								Encoding.FileName4ReadWrite(originName)), true);
				ds.clearValue(0, "content");
				ds.setValue(0, "islink", 1D);
			}
			ds.update(true);
			ret.put("success", true);
			ret.put("guid", thisGuid);
			ret.put("name", originName);
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}
		return ret.toString();
	}

	/**
	 * Stores the gzip-compressed, Base64-encoded file in oa_mywork.attachmentbody for the work
	 * with the given id, using the same stream chain as the attachment path. Exceptions are caught
	 * and ignored, and the method returns true in every case.
	 */
	public static boolean SaveFileToWorkAttachmentBody(String file,
			Connection con, int id) {

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select   id , attachmentbody   from  oa_mywork ");
		ds.setUpdateProperty("oa_mywork", "id", "*|~id", "id");

		ds.retrieve("id=" + id);
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(bo);

			BufferedOutputStream bos = new BufferedOutputStream(gos);

			File f = new File(file);

			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(f));
			int once = 32 * 1024;
			byte[] buffer = new byte[once];
			int actually = 0;

			while (true) {
				actually = bis.read(buffer);
				if (actually <= 0) {
					break;
				}
				bos.write(buffer, 0, actually);
			}

			bis.close();
			bos.flush();
			bos.close();

			String content = new String(Base64Coder.encode(bo.toByteArray()));

			ds.setValue(0, "attachmentbody", content);
			ds.update(true);

		} catch (Exception e) {
		}

		return true;
	}

}
