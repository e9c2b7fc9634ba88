/*
 * Receives a gzip-compressed upload, stores its body as a file with a GUID name, and queues it as
 * a block for later assembly. doPost defers to doGet. doGet reads up to 4096 bytes of header text
 * and streams the rest to disk. It then parses the header and offers a FileBlock to the
 * FileBlockQueue kept under the header's guid in FileBlockManage.FileBufferMap. The RPCParameter
 * result is gzip-compressed, Java-serialized and written back from the finally block.
 */
package IM.server;

import IM.util.ZDataParser;

import sollevex.RPCParameter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.impl.DataStoreFactory;

import dalnerio.User;
import dalnerio.mail.jstl.MyDir;
import dalnerio.util.FF;

public class FileTransfer extends HttpServlet {

	public HttpServletRequest request;
	public HttpServletResponse response;

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		this.request = req;
		this.response = res;
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		// A 32 KB copy buffer; the bytes after the header pass through it until a read returns
		// zero or less.
		int bufsize = 32768;
		byte[] buffer = new byte[bufsize];
		GZIPInputStream gs = null;
		BufferedOutputStream bos = null;
		try {
			User.getUserFromRequest(req);

			gs = new GZIPInputStream(req.getInputStream());
			BufferedInputStream bis = new BufferedInputStream(gs);

			String rootPath = MyDir.GetRootPath();
			String myReceivedFileDir = rootPath + File.separator + "交换区";
			FF.MkDirs(myReceivedFileDir);

			// block header describing the file part
			byte[] fileID = new byte[4096];
			// The first read fills the header array, and everything the stream returns after it is
			// treated as file content; the header bytes are later decoded with the platform
			// charset and parsed as key/value data.
			bis.read(fileID);

			int hasread = 0;
			int actually = 0;
			// Each upload gets a fresh GUID as its file name, so uploads stored in the shared
			// directory keep distinct names.
			String fileName = DataStoreFactory.newGUID();
			File file = new File(myReceivedFileDir, fileName);
			bos = new BufferedOutputStream(new FileOutputStream(file));

			while (true) {
				actually = bis.read(buffer);
				if (actually <= 0) {
					break;
				}
				hasread = hasread + actually;
				bos.write(buffer, 0, actually);
			}

			bos.flush();
			bos.close();
			gs.close();
			bis.close();
			ret.Success = true;
			// On success ErrorText carries the stored file name rather than an error text.
			ret.ErrorText = fileName;

			ZDataParser zdp = new ZDataParser(new String(fileID));
			String guid = zdp.get("guid", "");
			FileBlock fb = new FileBlock(zdp, myReceivedFileDir + File.separator + fileName);
			// All blocks with the same guid go to one queue, which is created when the first block
			// for that guid arrives.
			FileBlockQueue fbq = (FileBlockQueue) FileBlockManage.FileBufferMap.get(guid);
			if (fbq == null) {
				fbq = new FileBlockQueue(guid);
				FileBlockManage.FileBufferMap.put(guid, fbq);
			}
			fbq.queue.offer(fb);

			return;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
			return;
		} finally {
			byte[] b = null;
			if (gs != null) {
				try {

					gs.close();
				} catch (Exception ec) {
				}
			}
			if (bos != null) {
				try {

					bos.close();
				} catch (Exception ec) {
				}
			}

			// This runs on both success and failure, so the client always gets an RPCParameter
			// back; on failure ErrorText holds the exception message.
			GZIPOutputStream gos = new GZIPOutputStream(res.getOutputStream());
			ObjectOutputStream os = new ObjectOutputStream(
					new BufferedOutputStream(gos));
			os.writeObject(ret);
			os.flush();
			gos.close();
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		doGet(req, res);
	}
}
