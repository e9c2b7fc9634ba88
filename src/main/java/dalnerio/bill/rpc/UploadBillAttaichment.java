/*
 * Attaches uploaded files to an existing bill record. The response is either a JSON string or an
 * HTML page that passes the result to the parent window's callback. Form fields are collected
 * first and merged with an optional JSON object carried in the "uploaddata" field. The "tablename"
 * and "id" values then select the bill row, which must already exist. Each file part is written to
 * the upload directory under a timestamped name, stored through newAttachmentForBillToSave, and
 * then deleted. One connection serves every step and is released in the finally block.
 */
package dalnerio.bill.rpc;

import IM.util.Base64Coder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.json.JSONObject;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DirCopyUtil;
import dalnerio.util.FF;

public class UploadBillAttaichment  extends RemoteScripting {

	/**
	 * Servlet log calls made through this class do nothing.
	 */
	@Override
	public void log(String s) {
		// logging disabled
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		FF.setResponseContentType(response);
		
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		int UserID = user.getId();
		Connection con = null;
		String GUID = "";
		String ret = "";
		String responseType = "";

		try {
			con = dbf.getConnection();
			DiskFileUpload fu = new DiskFileUpload();
			// 得到最大允许的文件大小
			fu.setSizeMax(System_BaseInfo.getInstance(request).MaxFileSize * 1024 * 1024);
			// 最大缓冲区
			fu.setSizeThreshold(4096); 
			fu.setRepositoryPath("");
			// 得到request请求
			List fileItems = fu.parseRequest(request);
			// 从这里开始 开始读摄文件
			Iterator iter = fileItems.iterator();

			HashMap colValue = new HashMap();

			String[] errorType = { ".exe", ".com", ".cgi", ".asp", "jsp" };
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				if (item.isFormField()) {
					String name = item.getFieldName().toLowerCase();
					// FileItem.getString() decodes with ISO-8859-1 when the part names no charset,
					// so re-encoding to those bytes and decoding as UTF-8 recovers UTF-8 text.
					String value = new String(item.getString().getBytes(
							"iso-8859-1"), "UTF-8");
					if (value == null)
						value = "";
					// Names are lowercased, so a later field with the same lowercased name
					// replaces an earlier one.
					colValue.put(name, value);
				}
			}
			String v = FF.getStringFromMap(colValue, "uploaddata", "");
			if (!v.equals("")) {
				// A value starting with "%7" is treated as URL-encoded, and any other value as
				// Base32.
				if (v.startsWith("%7")) {
					v = URLDecoder.decode(v, "UTF-8");
				} else {
					v = new String(Base32Coder.decode(v), "UTF-8");
				}
				FF.log(v);
				JSONObject js = new JSONObject(v);
				Map m = js.getMap();
				// Entries from the decoded JSON overwrite form fields with the same key, and they
				// keep their original case, unlike the lowercased form names.
				colValue.putAll(m);
			}

			responseType = FF.getStringFromMap(colValue, "responseType", "");
			
			
			// 开始保存数据 当然在保存数据的时候要注意是否有文件名同名的问题，在这里没有进行处理 以后跟据需要解决
			GUID = (String) colValue.get("id");
			
			
			String billTableName=(String) colValue.get("tablename");
			// the table name cannot be bound as a parameter, so only plain identifiers are accepted
			if (billTableName == null || !billTableName.matches("[A-Za-z0-9_.]+")) {
				throw new Exception("invalid table name");
			}
			// Doubling single quotes keeps the id inside the SQL string literal, so ab'c becomes
			// ab''c.
			String safeGuid = GUID == null ? null : GUID.replace("'", "''");
			

			DataStore_2 ds = DataStoreFactory.newDataStore(
					con,
					"select id  from  " + 
							billTableName +     "   where id='"
							+ safeGuid + "'");
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				// The message ends up in the error element of the response, because the catch
				// below turns it into the reply.
				throw (new Exception ("请先保存单据，再上传附件"));
			}
			
			int uploadFileCount=0;
			// This second pass over the same parsed list handles only the file parts.
			iter = fileItems.iterator();
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				if (!item.isFormField()) {
					String name = item.getName();
					long size = item.getSize();
					// A file input left empty arrives with no name and zero size, and is skipped.
					if ((name == null || name.equals("")) && size == 0)
						continue;

					int p;
					// Both separators are stripped because some clients send a full path, so
					// C:\docs\a.txt becomes a.txt.
					p = name.lastIndexOf("\\");
					if (p >= 0)
						name = name.substring(p + 1);
					p = name.lastIndexOf("/");
					if (p >= 0)
						name = name.substring(p + 1);

					String newFileName = name;
					int pp;
					pp = newFileName.lastIndexOf(".");
					// pp > 0 keeps the extension with its dot, so report.pdf gives ".pdf", while
					// .profile or a name without a dot gives "".
					if (pp > 0) {
						newFileName = newFileName.substring(pp, newFileName
								.length());
					} else {
						newFileName = "";
					}
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd-HH-mm-ss-SSSZ");
					// The stored name is a millisecond timestamp with zone offset followed by the
					// extension, so the client name never reaches the temporary path.
					newFileName = sdf.format(new Date()) + newFileName;

					// 创建一个文件
					String tempFile = ConfigPath.getUploadPath() + File.separator
							+ newFileName;
					FF.log(tempFile);

					File fh = new File(tempFile);
					item.write(fh);
										
					uploadFileCount++;
					// Each call overwrites ret, so a JSON response carries only the last file's
					// result.
					ret=newAttachmentForBillToSave(UserID,tempFile,name,con,billTableName,GUID,false,false);
					// The temporary copy is removed once newAttachmentForBillToSave has copied it
					// into the bill directory.
					fh.delete();
				}
			}
			if ( !responseType.equals("JSON"))
				ret = "<ok>true</ok><id>"+GUID+"</id><uploadFileCount>"+uploadFileCount+"</uploadFileCount>";
		} catch (Exception e) {
			e.printStackTrace();
			ret = "<ok>false</ok><id>"+GUID+"</id><error>" + e.getMessage()
					+ "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		response.setContentType("text/html; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		// JSON replies are written raw, while every other reply is wrapped in a script page.
		if(responseType.equalsIgnoreCase("JSON")){
			response.getOutputStream().write(ret.getBytes("UTF-8"));
			return;
		}
		
		PrintWriter out = response.getWriter();
		out.write("<html><head>");
		out
				.write("<meta http-equiv=\"Content-Language\" content=\"UTF-8\">");
		out
				.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		out.write("</head>");
		out.write("<script language=\"javascript\">\n");
		out.write(" window.onload = function()\n");
		out.write("{\n");
		// ret is placed inside a double-quoted JavaScript string and passed to
		// window.parent.callback when the page loads.
		out.write("\twindow.parent.callback  (\"" + ret + "\") ;\n");
		out.write("}\n");
		out.write("</script>");
		out.write("</html> ");

		
	}
	
	
	
	
	
	
			/**
			 * Inserts one oa_bill_attachment row for the file and returns a JSON string holding
			 * success, guid and name, or success false with a message. Errors in the storage block
			 * are reported in that JSON, but errors raised before it propagate to the caller. With
			 * saveInDB the file is gzipped, Base64-encoded into content and islink is 0. Otherwise
			 * it is copied into the bill's attachment directory and islink is 1.
			 */
			public static String newAttachmentForBillToSave(int UserID,
					String file, String originName, Connection con, String billTableName,
					String WorkGUID, boolean saveInDB, boolean isCamera)
					throws Exception {
				JSONObject ret = new JSONObject();
				DataStore_2 ds = DataStoreFactory.newDataStore(con,
						"select * from  oa_bill_attachment");
				ds.setUpdateProperty("oa_bill_attachment", "id",
						"*|~id", "id");
				// The new row at index 0 is the one every following setValue fills.
				ds.insertRow(0);
				ds.setValue(0, "bill_guid", WorkGUID);

				ds.setValue(0, "tablename", billTableName);

				ds.setValue(0, "userid", UserID);
				String thisGuid = DataStoreFactory.newGUID();
				ds.setValue(0, "guid", thisGuid);
				ds.setValue(0, "uploaddate", new Date());
				ds.setValue(0, "name", originName);
				ds.setValue(0, "fromcamera", isCamera ? 1 : 0);
				// filetype is the lowercased text after the last dot, so Scan.PDF gives "pdf", and
				// a name without a dot leaves filetype unset.
				int p = originName.lastIndexOf(".");
				if (p >= 0) {
					try {
						String t =originName.substring(
								p + 1, originName.length()).toLowerCase(); 
						ds.setValue(0, "filetype", t);
					} catch (Exception e) {

					}
				}
				try {
					if (saveInDB) {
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
							if (actually <= 0)
								break;
							bos.write(buffer, 0, actually);
						}
						bis.close();
						bos.flush();
						// Closing the chain finishes the GZIP stream and writes its trailer, which
						// must happen before bo.toByteArray() is read.
						bos.close();

						String content = new String(Base64Coder.encode(bo
								.toByteArray()));
						ds.setValue(0, "content", content);
						ds.setValue(0, "islink", 0.0);
					} else {
						// Both values become directory names, so each must be a single path
						// segment.
						if (!isSinglePathSegment(billTableName)
								|| !isSinglePathSegment(WorkGUID)) {
							throw new Exception("invalid attachment location");
						}
						String dir = BillEngine.getBillAttachmentPath(billTableName,
								WorkGUID);
						FF.MkDirs(dir);
						FF.log(file);
						FF.log(dir + "/" + originName);
						File dirFile = new File(Encoding.FileName4ReadWrite(dir));
						File target = new File(dirFile, Encoding
								.FileName4ReadWrite(originName));
						// Canonicalising catches names such as ../x that would resolve outside
						// dir, and those are rejected before any copy.
						File targetParent = target.getCanonicalFile().getParentFile();
						if (targetParent == null
								|| !targetParent.equals(dirFile.getCanonicalFile())) {
							throw new Exception("invalid attachment name");
						}
						DirCopyUtil.copy(new File(Encoding
								.FileName4ReadWrite(file)), target);
						ds.clearValue(0, "content");
						ds.setValue(0, "islink", 1.0);
					}
					// The result b is only logged, and success is set on the next lines either
					// way.
					boolean b = ds.update(true);
					FF.log("save bill attachment: " + b);
					FF.log(ds.getError().getMessage());
					ret.put("success", true);
					ret.put("guid", thisGuid);
					ret.put("name", originName);
				} catch (Exception e) {
					e.printStackTrace();
					FF.log(e.getMessage());
					ret.put("success", false);
					ret.put("message", e.getMessage());
				}
				return ret.toString();
			}

			/**
			 * Returns true for a non-empty string with no '/', '\' or NUL character that is not
			 * "." or "..". For example "a.b" passes and "a/b" fails.
			 */
			private static boolean isSinglePathSegment(String s) {
				return s != null && s.length() > 0 && s.indexOf('/') < 0
						&& s.indexOf('\\') < 0 && s.indexOf('\0') < 0
						&& !s.equals(".") && !s.equals("..");
			}
	
	
	

}
