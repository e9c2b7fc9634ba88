/*
 * A servlet that creates or updates a workflow work item (oa_mywork) identified by a GUID from a
 * multipart form, and stores each uploaded file as a new attachment row. doPost first sets open
 * CORS headers and parses the form fields into a map keyed by lowercased name. It then loads the
 * work by guid, creating it through MyFlowManage.Edit and reloading it when no row exists.
 * Non-empty fields overwrite the row, and afterwards each file part is written to a
 * timestamp-named temp file, passed to newAttachmentForWorkToSave, and deleted. The reply is an
 * HTML page calling window.parent.callback with the work id and file count, or alerting the
 * escaped error.
 */
package dalnerio.flow.jsprpc;

import IM.util.Base64Coder;
import IM.util.Escape;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.ZDataParser;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.json.JSONObject;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.User;
import dalnerio.flow.engine.FlowEngine;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DirCopyUtil;
import dalnerio.util.FF;

public class SaveMyWork extends HttpServlet {
	
	/**
	 * Overrides the servlet's log(String) with an empty body, so messages sent through it are
	 * discarded.
	 */
	public void log(String msg){
		
	}

	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");

		// Any origin, method and header is accepted, credentials are allowed, and browsers may
		// cache the preflight answer for 36000 seconds.
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "*");
		response.setHeader("Access-Control-Max-Age", "36000");
		response.setHeader("Access-Control-Allow-Headers", "*");
		response.setHeader("Access-Control-Allow-Credentials", "true");

		FF.setResponseContentType(response);
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		int UserID = user.getId();
		Connection con = null;
		PrintWriter out = response.getWriter();
		String GUID = "";
		try {

			con = dbf.getConnection();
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

					value = new String(item.getString().getBytes("iso-8859-1"),
							"UTF-8");
					if (value == null) {
						value = "";
					}

					colValue.put(name, value);
				}
			}

			GUID = FF.getStringFromMap(colValue, "guid", "");
			String flowid = FF.getStringFromMap(colValue, "flowid", "");
			String subject = FF.getStringFromMap(colValue, "subject", "");
			String querymobile = FF.getStringFromMap(colValue, "querymobile", "");
			String level_ = FF.getStringFromMap(colValue, "level_", "");
			String rq = FF.getStringFromMap(colValue, "rq", "");
			String userid = FF.getStringFromMap(colValue, "userid", "");
			// 参数中指定了用户ID时，附件以该用户身份保存
			if(!userid.equals("")) {
				// The uploader id from the form replaces the session user's id for the attachment
				// rows only; the work creation below still uses user.getId().
				UserID = FF.String2Int(userid);
			}

			// Single quotes in the GUID are doubled for the SQL literal, so a'b becomes a''b.
			DataStore_2 ds = DataStoreFactory
					.newDataStore(con,
							"select  *  from oa_mywork    where guid='" + GUID.replace("'", "''") + "'");

			ds.retrieve();
			if (ds.getRowCount() == 0) {
				// The result of Edit is parsed with ZDataParser, and an "ok" value of "false" (or
				// a missing one) raises the returned "error" text.
				String ret = MyFlowManage.Edit(request, con, user.getId(), "-1", flowid,
						"0", "", subject, "0", querymobile, GUID, level_, rq,
						"", "", "", 0);
				ZDataParser zdp = new ZDataParser(ret);
				if (zdp.get("ok", "false").equals("false")) {
					throw new Exception(zdp.get("error", ""));
				}
				// The same query is run again to load the newly created row, because the data
				// store still holds no row.
				ds.retrieve();
				if (ds.getRowCount() == 0) {
					throw new Exception("生成的工作无法检索出来");
				}
			}

			int id = ds.getInt(0, "id");

			
			ds.setUpdateProperty("oa_mywork", "id", "*", "id");
			String content = FF.getStringFromMap(colValue, "myworkcontent", "");
			// 安全性检測
			content = FF.SafeHTMLSource(request, content, true);
			// A field is written only when it is non-empty, so fields left out of the form keep
			// their stored values. The content is first passed through FF.SafeHTMLSource.
			if(!content.equals("")==true) {
				ds.setValue(0, "content", content);
			}
			if (!subject.equals("") == true) {
				ds.setValue(0, "subject", subject);
			}
			if (!querymobile.equals("") == true) {
				ds.setValue(0, "querymobile", querymobile);
			}
			if (!rq.equals("") == true) {
				ds.setValue(0, "rq", rq);
			}
			if (!level_.equals("") == true) {
				ds.setValue(0, "level_", level_);
			}

	
			
			// The work is saved before any file is handled, so an update failure aborts with the
			// data store's message and no attachments are written.
			if (ds.update(true) == false) {
				throw new Exception(ds.getError().getMessage());
			}
			
			//保存附件
			int uploadFileCount = 0;

			iter = fileItems.iterator();
			// 依次处理每个上传的文件
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();

				if (!item.isFormField()) {
					String fieldName = item.getFieldName();
					// The type of each file comes from a matching field: the part "attachfile3"
					// reads "attachfiletype3". A missing field leaves the type empty, which later
					// becomes the default type.
					String key = fieldName.replaceFirst(
							"attachfile", "attachfiletype");
					if (fieldName.length() > 10) {
						fieldName.substring("attachfile".length());
					}
					
					String aType = "";
					if (colValue.containsKey(key)) {
						aType = FF.getStringFromMap(colValue, key, "");
					}

					name = item.getName();
					FF.log(name);
					
					long size = item.getSize();
					// A part is skipped only when it has no name and zero bytes.
					if ((name == null || name.equals("")) && size == 0) {
						continue;
					}

					int p;
					p = name.lastIndexOf("\\");
					if (p >= 0) {
						name = name.substring(p + 1);
					}

					p = name.lastIndexOf("/");
					if (p >= 0) {
						name = name.substring(p + 1);
					}

					String newFileName = name;
					int pp = newFileName.lastIndexOf(".");
					// Keeps the extension from the last dot when the dot is not first, so "a.pdf"
					// gives ".pdf" and "readme" gives "".
					if (pp > 0) {
						newFileName = newFileName.substring(pp, newFileName
								.length());
					} else {
						newFileName = "";
					}
					// The temp name is the current time to the millisecond with the zone offset,
					// followed by the extension kept above.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd-HH-mm-ss-SSSZ");
					newFileName = sdf.format(new Date()) + newFileName;

					// 保存上传的文件到指定的目录
					String tempFile = ConfigPath.getUploadPath() + File.separator + newFileName;
					File fh = new File(tempFile);
					item.write(fh);

					uploadFileCount++;
					
					
					// The attachment keeps the client file name stripped of directories, and
					// saveInDB false stores it as a file in the work's folder.
					newAttachmentForWorkToSave(UserID,tempFile,name,con, id,GUID,false,false,aType);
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
			// The message is escaped with Escape.escape and decoded by unescape in the browser, so
			// quotes and non-ASCII text survive inside the script string.
			out.write("alert(unescape('" + Escape.escape(e.getMessage()) + "'));");
			out.write("}\n");
			out.write("</script>");
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
	/**
	 * Inserts one new oa_mywork_attachment row for the work, holding the uploader ids, a fresh
	 * GUID, the upload time, the name, the camera flag, the type and the file extension. The file
	 * is stored either gzip-compressed and Base64-encoded in content with islink 0, or copied into
	 * the work's attachment folder under originName with islink 1. It returns JSON with success,
	 * guid and name, or success false with the message when the storing step throws.
	 */
	public static String newAttachmentForWorkToSave(int UserID, String file,
			String originName, Connection con, int workid, String WorkGUID,
			boolean saveInDB, 
			boolean isCamera,
			String aType
	) throws Exception {

		JSONObject ret = new JSONObject();
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from  oa_mywork_attachment");
		ds.setUpdateProperty("oa_mywork_attachment", "id", "*|~id", "id");
		ds.insertRow(0);
		ds.setValue(0, "work_guid", WorkGUID);
		ds.setValue(0,"workid",workid);
		
		ds.setValue(0, "userid", UserID);
		ds.setValue(0, "uploaduserid", UserID);	

		// 本工作内唯一
		String thisGuid = DataStoreFactory.newGUID();
		ds.setValue(0, "guid", thisGuid);
		ds.setValue(0, "uploaddate", new Date());
		ds.setValue(0, "name", originName);

		ds.setValue(0, "fromcamera", (isCamera ? 1 : 0));

		// An empty type is stored as the default type text.
		if (aType.equals("")) {
			aType = "普通附件";
		}

		ds.setValue(0, "atype", aType);
		// The extension after the last dot is lowercased even when the dot is first, so
		// "Report.PDF" gives "pdf" and ".bashrc" gives "bashrc". A name with no dot leaves
		// filetype unset.
		int p = originName.lastIndexOf(".");
		if (p >= 0) {
			try {
				String t = originName.substring(p + 1, originName.length())
						.toLowerCase();
				//显示全部后缀
					ds.setValue(0, "filetype", t);
			} catch (Exception e) {
			}
		}

		try {
			if (saveInDB) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				GZIPOutputStream gos = new GZIPOutputStream(bo);

				BufferedOutputStream bos = new BufferedOutputStream(gos);

				// The path is passed through Encoding.FileName4ReadWrite before opening, as the
				// folder copy below also does.
				File f = new File(Encoding.FileName4ReadWrite(file));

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
				// Closing finishes the gzip stream so its trailer is in the byte array before it
				// is encoded.
				bos.close();

				String content = new String(Base64Coder.encode(bo
						.toByteArray()));

				ds.setValue(0, "content", content);
				ds.setValue(0, "islink", 0D);
			} else {
				// The folder is derived from the workid passed in and created if needed before the
				// copy.
				String dir = FlowEngine.getAttachmentPath(workid);
				FF.MkDirs(dir);
				DirCopyUtil.copy(new File(Encoding.FileName4ReadWrite(file)),
						new File(Encoding.FileName4ReadWrite(dir),
								Encoding.FileName4ReadWrite(originName)));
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

}
