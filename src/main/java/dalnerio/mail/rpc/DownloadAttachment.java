/*
 * Servlet that streams a mail attachment stored in the database to the current user. It first
 * checks that the mail given by mailid belongs to that user, then loads the attachment row given
 * by id, decodes its Base64 content, unzips it with GZIP and copies the bytes to the response. Any
 * failure ends the request with no body written by this servlet.
 */
package dalnerio.mail.rpc;

import IM.util.Base64Coder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class DownloadAttachment extends HttpServlet {


	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		// GET and POST are handled identically.
		doPost(req, res);

	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		User user = User.getUserFromRequest(req);
		// action defaults to "open", which skips the download headers below; id defaults to 0.
		String MailID = FF.GetStringFromRequest(req, "mailid", "");
		String Action = FF.GetStringFromRequest(req, "action", "open");
		int aid = FF.GetIntFromRequest(req, "id", 0);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		ByteArrayInputStream bi = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		try {

			con = dbf.getConnection();
			// The mail must exist under the current user's id; the quoted id has its single quotes
			// doubled.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  id from wise_mail_eml where id='" + MailID.replace("'", "''")
							+ "' and user_id=" + String.valueOf(user.getId()));
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("你没有查看该附件的权力或该邮件已不存在");
			}

			ds.setSelect("select  * from wise_mail_attachment where id="
					+ String.valueOf(aid));
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("该附件已不存在");
			}

			FF.setResponseCharacterEncoding(req, res, "UTF-8");

			// Only "download" sets a binary content type and an attachment disposition with the
			// UTF-8 URL-encoded stored file name.
			if (Action.equals("download")) {
				res.setContentType("APPLICATION/OCTET-STREAM");
				String filename = URLEncoder.encode(ds.getString(0, "name"), "UTF-8");
				res.setHeader("Content-Disposition",
						"attachment; filename=\"" + filename + "\"");
			}

			String content = ds.getString(0, "content");
			// The content column holds Base64 text of GZIP-compressed bytes, so it is decoded
			// first and unzipped while streaming.
			byte[] b = Base64Coder.decode(content.toCharArray());

			bi = new ByteArrayInputStream(b);

			GZIPInputStream gs = new GZIPInputStream(bi);

			bis = new BufferedInputStream(gs);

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

			// Clearing the references keeps finally from closing the streams a second time.
			bis = null;
			bos = null;

			return;

		} catch (Exception e) {
			// 出错时不输出任何内容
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
			} catch (Exception ee) {
			}
		}
	}
}
