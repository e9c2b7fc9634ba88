/*
 * Servlet that serves a file from disk whose path arrives encrypted in the file parameter. It
 * strips the MyDir.mine prefix, decrypts the rest with MyDir.key, and requires NetDisk.readAllowed
 * unless a matching daily key lets the caller skip that check. The path is then normalised by
 * Encoding.FileName4ReadWrite, must exist, and must pass the downloadPermit hook. A PDF can be
 * streamed as a stamped temporary copy, which is deleted in finally. On failure an HTML page
 * holding the error message is sent as error.htm.
 */
package dalnerio.mail.rpc;

import IM.util.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.ScriptSocket;
import dalnerio.User;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.netdisk.NetDisk;
import dalnerio.util.FF;
import pdf.PDF_addstamp;

public class DownloadMyFile extends HttpServlet {

	/**
	 * Returns 0 instead of HttpServlet's default of -1, so service treats the resource as last
	 * modified at the epoch when it handles conditional GET requests.
	 */
	protected long getLastModified(HttpServletRequest req) {
		return 0L;
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		User user = User.getUserFromRequest(req);

		String file = FF.GetStringFromRequest(req, "file", "");

		String Action = FF.GetStringFromRequest(req, "action", "view");
		String key = FF.GetStringFromRequest(req, "key", "");
		System_BaseInfo gInfo = System_BaseInfo.getInstance(req);
		// The stamp text defaults to the system home title, a newline, and the user's display name
		// in brackets.
		String sign = FF.GetStringFromRequest(req, "sign", gInfo.HomeTitle
				+ "\n[" + user.getShowName() + "]");

		String needRightCheck = FF.GetStringFromRequest(req, "check", "true");

		String cache = FF.GetStringFromRequest(req, "cache", "");

		if (!cache.equals("")) {
			res.setHeader("Cache-control", cache);
		}

		FF.log("下载文件" + file);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		String newFileName = "";
		try {
			con = dbf.getConnection();

			// A value shorter than the prefix makes substring throw, and the request ends with the
			// error page.
			file = file.substring(MyDir.mine.length());

			file = Tools.DecryptString(file, MyDir.key);

			// The check is skipped only when check is not "true" and key equals today's yyyyMMdd
			// date encrypted with a fixed key, so a key is valid for one day; any other key forces
			// the check back on.
			if (!needRightCheck.equals("true")) {
				String EncKeyOfSystemManager = Tools.EncryptString(FF
						.Get_yyyyMMdd_Date(new Date()), "ENCRYPTION_KEY_PLACEHOLDER");

				if (!key.equals(EncKeyOfSystemManager)) {
					needRightCheck = "true";
				}
			}

			if ((needRightCheck.equals("true")) && (!NetDisk.readAllowed(
							con, user, file))) {
				throw new Exception("禁止访问");
			}
			file = Encoding.FileName4ReadWrite(file);

			FF.log("整理后下载文件名为：" + file);

			File f = new File(file);

			if (!f.exists()) {
				throw new Exception("文件" + file + "已不存在");
			}

			if (!downloadPermit(req, file)) {
				throw new Exception("抱歉，您无权下载或查看此文件");
			}

			//对文件进行附加内容的准备
			String name = f.getName();
			// p > 0 keeps a name that only starts with a dot from being treated as having an
			// extension.
			int p = name.lastIndexOf(".");
			if (p > 0) {
				String extName = name.substring(p);
				if (extName.equalsIgnoreCase(".pdf")) {
					// The pdfdownloadaddstamp setting defaults to 1, so PDFs are stamped unless
					// the config turns this off.
					if (FF.getIntFromMap(System_BaseInfo.getInstance(req).GlobalConfig,"pdfdownloadaddstamp",1)==1) {
						String tmpPath = System_BaseInfo.GetFileRoot() + File.separator
								+ "temp";
						FF.MkDirs(tmpPath);
						// The stamped copy keeps the original name under FileRoot/temp, and f is
						// redirected to it so the stamped bytes are streamed.
						newFileName = tmpPath + File.separator + name;
						String info = sign + " "
								+ FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date());
						PDF_addstamp.addStamp(file, info, tmpPath, newFileName,
								true);
						f = new File(newFileName);
					}
				}
			}

			FF.setResponseCharacterEncoding(req, res, "UTF-8");

			// The MIME type is looked up from the original file name, and an unknown type falls
			// back to octet-stream.
			String mimeType = req.getSession().getServletContext().getMimeType(
					name);

			if (mimeType == null) {
				mimeType = "";
			}

			if (mimeType.equals("")) {
				mimeType = "APPLICATION/OCTET-STREAM";
			}

			System.out.print("minetype= " + mimeType);

			res.setContentType(mimeType);

			String filename = f.getName();

			if (filename.length() > 20) {
				filename = filename.substring(filename.length() - 20,
						filename.length());
			}

			// The full name is URL-encoded in UTF-8, so spaces become '+'.
			filename = URLEncoder.encode(f.getName(), "UTF-8");

			// Any action other than "download", including the default "view", is sent inline.
			if (Action.equals("download")) {
				res.setHeader("Content-Disposition", "attachment; filename=\""
						+ filename + "\"");
			} else {
				res.setHeader("Content-Disposition", "inline; filename=\""
						+ filename + "\"");
			}

			FF.log("开始下载文件" + file);

			fis = new FileInputStream(f.getPath());

			bis = new BufferedInputStream(fis);

			bos = new BufferedOutputStream(res.getOutputStream());

			int once = 32768;

			byte[] buffer = new byte[once];

			int actually = 0;

			// Copies in 32 KB chunks until read returns -1 at end of stream.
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

			bis = null;

			bos = null;

			FF.log("下载文件完成");
			return;
		} catch (Exception e) {
			// Failures while writing the error page, such as a response that is already committed,
			// are ignored, and the error is still logged.
			try {
				FF.setResponseContentType(res);
				res.setHeader("Content-Disposition",
						"attachment; filename=\"error.htm\"");
				res.getWriter()
						.write(
								"<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><body>"
										+ e.getMessage() + "</body></html>");
			} catch (Exception ee) {
			}
			FF.log(file + "下载异常：" + e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
			try {
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.flush();
					bos.close();
				}
			} catch (Exception e) {

			}
			// newFileName is set only in the stamping branch, so only a stamped temporary copy is
			// deleted.
			if (!newFileName.equals("")) {
				FF.DeleteFile(newFileName);
			}
		}

	}

	// 通过脚本接口询问是否允许下载该文件
	public static boolean downloadPermit(HttpServletRequest req, String file) {
		// Sends {"file": path} to the script hook "dalnerio_system_download_permit"; a null, empty
		// or "true" reply allows the download and any other reply refuses it.
		FF.log(file + "  downloadPermit  test");
		new JSONArray();
		JSONObject js = new JSONObject();
		js.put("file", file);
		

		String t = ScriptSocket.getStringFromScriptSocket(req,
				"dalnerio_system_download_permit", js);
		FF.log(t);
		//假如未定义此处，始终允许
		if (t == null) {
			return true;
		}

		if (t.equals("")) {
			return true;

		}
		if (t.equals("true")) {
			return true;
		}
		return false;
	}

}
