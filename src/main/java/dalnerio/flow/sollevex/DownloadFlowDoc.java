/*
 * Servlet that streams a document stored as Base64 text in a database cell. It reads the cell
 * named by table, column and id; if that cell is blank it reads table2, column2 and id2 instead.
 * It then decodes the text and writes the raw bytes to the response. Any failure is swallowed, so
 * the client just gets an empty or partial body.
 */
package dalnerio.flow.sollevex;

import IM.util.Base64Coder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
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
import dalnerio.util.FF;

public class DownloadFlowDoc extends HttpServlet {

	/**
	 * Overwritten by every doGet, so on a shared servlet instance these hold only the latest
	 * request.
	 */
	public HttpServletRequest request;

	public HttpServletResponse response;

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {

		request = req;
		response = res;

		Connection con = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = new BufferedOutputStream(res
				.getOutputStream());

		DBF dbf = DBF.getInstance();

		try {
			con = dbf.getConnection();

			boolean b = true;

			User.getUserFromRequest(req);

			int id = FF.GetIntFromRequest(req, "id", 0);
			String table = FF.GetStringFromRequest(req, "table", "");
			String col = FF.GetStringFromRequest(req, "column", "");

			int id2 = FF.GetIntFromRequest(req, "id2", 0);
			String table2 = FF.GetStringFromRequest(req, "table2", "");
			String col2 = FF.GetStringFromRequest(req, "column2", "");

			// table and column names are spliced into the SQL, so only plain identifiers pass
			if (!isIdentifier(table) || !isIdentifier(col))
				throw new Exception("");

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  "
					+ col + "  from    " + table + "  where   id="
					+ String.valueOf(id));
			ds.retrieve();
			// No matching row throws, and the empty catch below turns that into an empty response.
			if (ds.getRowCount() == 0)
				throw new Exception("");

			String content = ds.getString(0, 0);

			// Only a blank first cell triggers the fallback, and only then are the second table
			// and column checked.
			if (content.trim().length() == 0) {
				if (!isIdentifier(table2) || !isIdentifier(col2))
					throw new Exception("");
				ds.setSelect("select  " + col2 + "  from    " + table2
						+ "  where   id=" + String.valueOf(id2));
				ds.retrieve();
				if (ds.getRowCount() == 0)
					throw new Exception("");
				content = ds.getString(0, 0);
			}

			// The stored text is Base64; the decoded bytes are the file content.
			byte[] b1 = Base64Coder.decode(content.toCharArray());
			ByteArrayInputStream bi = new ByteArrayInputStream(b1);
			bis = new BufferedInputStream(bi);

			// Copies in 32768-byte chunks; read returns -1 at end of data, which ends the loop.
			int once = 0x8000;
			byte[] buffer = new byte[once];
			int actually = 0;
			while (b) {
				actually = bis.read(buffer);
				if (actually <= 0) {
					bis.close();
					b = false;
					break;
				}
				bos.write(buffer, 0, actually);
			}
			bos.flush();
		} catch (Exception e) {
		}
		finally{
			// Runs on success and on every swallowed error, so the connection is released and the
			// output closed either way.
			dbf.ReleaseConnection(con);
			bos.close();
		}
	}

	private static boolean isIdentifier(String s) {
		// First character a letter or underscore, then letters, digits, _, ., $ or #; "flow.doc_1"
		// passes, "doc;drop" and null fail.
		return s != null && s.matches("[A-Za-z_][A-Za-z0-9_.$#]*");
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {

		// POST is served exactly like GET.
		this.doGet(req, res);

	}
}
