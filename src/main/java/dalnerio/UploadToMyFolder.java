/*
 * Each POST carries one gzip-compressed block that is appended to the target file, so a file is
 * built by repeated calls in block order. The reply gives the total size so far. Any exception in
 * the steps below ends as an RPCParameter with Success false and the message, and that reply is
 * written as well.
 */
package dalnerio;

import sollevex.RPCParameter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.System_BaseInfo;

/**
 * 分块上传的一块（dalnerio.appletupload.FastUploadThread，LoadFlowFormConfig.importTableFromFileRemote）：
 * 请求体是 gzip 压缩的一块文件内容，接到目录 topath 下文件 name 的末尾（文件不存在时新建）。topath 的
 * 解释与 IM.server.FileConfirm.FileQuery 相同：以 /upload/ 开头的在应用根目录下，盘符路径或已在用户
 * 根目录下的照原样，其余在登录用户的根目录下。回答是 gzip 的对象流：一个 RPCParameter，成功时
 * "filesize" 为文件现在的大小。只为登录的用户服务。
 */
public class UploadToMyFolder extends HttpServlet {

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		RPCParameter ret = new RPCParameter();
		try {
			User user = User.getUserFromRequest(req);
			if (user.getId() < 0) // 用户号为负数表示未登录用户
				throw new Exception("未登录用户禁止执行本功能");
			String toPath = req.getParameter("topath") == null ? "" : req.getParameter("topath");
			String name = req.getParameter("name") == null ? "" : req.getParameter("name");
			// The name must be a bare file name: "a/b.txt" differs from its getName() "b.txt" and
			// is refused, as are empty names and "..".
			if (name.equals("") || !new File(name).getName().equals(name) || name.equals(".."))
				throw new Exception("文件名不合法：" + name);
			String rootPath = MyDir.GetUserRootPath(user.getId());
			String dir;
			if (toPath.startsWith("/upload/")) {
				dir = System_BaseInfo.AppRoot + toPath;
			} else {
				// A leading slash is dropped only when the path does not start at the user root. A
				// path with a colon at index 1 (a drive letter) or one starting with the root is
				// used as it is.
				if (toPath.startsWith("\\"))
					toPath = toPath.substring(1);
				if (toPath.startsWith("/") && toPath.indexOf(rootPath) != 0)
					toPath = toPath.substring(1);
				if (toPath.indexOf(":") == 1 || toPath.indexOf(rootPath) == 0)
					dir = toPath;
				else
					dir = rootPath + File.separator + toPath;
			}
			// The result of mkdirs is not checked; if the directory is missing, opening the file
			// below throws, and the reply reports that error.
			new File(dir).mkdirs();
			File f = new File(dir, name);
			InputStream in = new GZIPInputStream(req.getInputStream());
			// Opened in append mode, so each block lands after the bytes already there; each block
			// must be sent once and in order.
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f, true));
			try {
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;)
					out.write(b, 0, n);
			} finally {
				out.close();
				in.close();
			}
			// f.length() after the append is the whole file's size, not the size of this block.
			ret.put("filesize", f.length());
			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}
		// Closing the gzip stream writes its trailer; without it the reader's GZIPInputStream
		// cannot finish reading the object.
		GZIPOutputStream gos = new GZIPOutputStream(res.getOutputStream());
		ObjectOutputStream os = new ObjectOutputStream(gos);
		os.writeObject(ret);
		os.flush();
		gos.close();
	}
}
