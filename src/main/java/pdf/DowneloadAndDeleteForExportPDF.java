/*
 * Serves one exported PDF and then deletes it: sourcename is turned back into a server path using
 * the process-wide key pwd, and the file is read whole, written to the response and then removed.
 * POST requests are handled the same way as GET.
 */
package pdf;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.util.FF;

/**
 * 导出的 PDF 的下载地址 downeloadAndDeleteForExportPDF?sourcename=...&filename=...&action=download|view
 * （见 PDFTask）中，sourcename 是用 pwd 以 FF.EncryptString 加密的服务器文件名，这里以
 * FF.DecryptString(sourcename, pwd) 还原，把文件以 filename 发给浏览器（download 为附件，view 为
 * 直接显示），发完即删除。pwd 每次启动随机生成，只在本进程中有效，外面无法伪造 sourcename。
 */
@WebServlet(name = "downeloadAndDeleteForExportPDF", urlPatterns = "/downeloadAndDeleteForExportPDF")
public class DowneloadAndDeleteForExportPDF extends HttpServlet {

	/**
	 * Created once when the class loads and kept only in memory; Long.toHexString drops leading
	 * zeros, so the key length can vary.
	 */
	public static final String pwd = Long.toHexString(new SecureRandom().nextLong())
			+ Long.toHexString(new SecureRandom().nextLong());

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String file = FF.DecryptString(FF.GetStringFromRequest(req, "sourcename", ""), pwd);
		String fileName = FF.GetStringFromRequest(req, "filename", "");
		String action = FF.GetStringFromRequest(req, "action", "download");
		// An empty path, or one that is not a regular file, gives 404; once FF.DeleteFile has
		// removed a sent file, a repeat request for it ends here.
		if (file.equals("") || !new File(file).isFile()) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "文件不存在或已被下载");
			return;
		}
		byte[] b = FF.readBytesFromFile(file);
		res.setContentType("application/pdf");
		// Any action other than "view" is sent as an attachment; the file name is URL-encoded, so
		// a space in it appears as '+'.
		res.setHeader("Content-Disposition", (action.equals("view") ? "inline" : "attachment") + "; filename=\""
				+ URLEncoder.encode(fileName, "UTF-8") + "\"");
		res.setContentLength(b.length);
		res.getOutputStream().write(b);
		res.getOutputStream().flush();
		FF.DeleteFile(file);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}
}
