/*
 * Servlet that writes a script's text to the response as UTF-8, handling GET the same as POST.
 * With forwhat=task it reads the taskscript column of the oa_task row given by id; with
 * forwhat=wss it reads a file from the wss template folder that LoadFlowFormConfig gives for that
 * id, after checking that the file resolves inside the folder. Any other forwhat writes an empty
 * body, and errors are swallowed without a reply being written here.
 */
package dalnerio.task.jstl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class TaskScript extends HttpServlet {

	private String name = "";

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		User.getUserFromRequest(req);

		int id = FF.GetIntFromRequest(req, "id", 0);
		String forWhat = FF.GetStringFromRequest(req, "forwhat", "task");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		BufferedOutputStream bos = null;
		try {

			String s = "";

			if (forWhat.equals("task")) {
				con = dbf.getConnection();

				DataStore_2 ds = DataStoreFactory.newDataStore(con,
						"select taskscript from oa_task where id=" + id);

				ds.retrieve();

				s = ds.getString(0, "taskscript");
			}

			if (forWhat.equals("wss")) {
				String file = FF.GetStringFromRequest(req, "file", "");
				String fid = FF.GetStringFromRequest(req, "id", "");
				String path = LoadFlowFormConfig.getTemplatePath(0, fid, "wss");

				// Canonical paths resolve .. segments and links, so a file value such as ../x that
				// leaves the folder is rejected.
				if (!isInsideFolder(new File(path + "/"), new File(path + "/"
						+ file))) {
					throw new IOException("invalid file: " + file);
				}
				s = FF.ReadFile(path + "/" + file);
			}

			FF.setResponseCharacterEncoding(req, res, "UTF-8"); // 设置返回文件的编码
			String mimeType = "application/vnd.ms-excel";

			bos = new BufferedOutputStream(res.getOutputStream());
			bos.write(s.getBytes("UTF-8"));
			bos.flush();
			bos.close();
			bos = null;

		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	/**
	 * The separator is appended before the prefix test so a sibling such as /tpl2 does not pass as
	 * inside /tpl; the base folder itself then fails, since its canonical path has no trailing
	 * separator.
	 */
	private static boolean isInsideFolder(File base, File target)
			throws IOException {
		String b = base.getCanonicalPath();
		String t = target.getCanonicalPath();
		if (!b.endsWith(File.separator)) {
			b = b + File.separator;
		}
		return t.startsWith(b);
	}
}
