/*
 * A servlet stores an uploaded document in a database column. It reads the whole request body into
 * memory, Base64-encodes it, and writes the text into column `column` of the row with the given
 * `id` in `table` through a DataStore_2 update. The outcome is always answered as a
 * gzip-compressed, Java-serialized RPCParameter, the format UploadFlowDocument reads back. POST is
 * handled exactly like GET.
 */
package dalnerio.flow.sollevex;

import IM.util.Base64Coder;

import sollevex.RPCParameter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class UploadFlowDoc extends HttpServlet {
	public HttpServletRequest request;
	public HttpServletResponse response;

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		this.request = req;
		this.response = res;

		RPCParameter ret = new RPCParameter();
		ret.Success = true;

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			User.getUserFromRequest(req);
			int id = FF.GetIntFromRequest(req, "id", 0);
			String table = FF.GetStringFromRequest(req, "table", "");
			String col = FF.GetStringFromRequest(req, "column", "");

			// The body is copied in 32 KB chunks into a byte array. A 100 KB upload, for example,
			// takes four reads.
			BufferedInputStream bis = new BufferedInputStream(req
					.getInputStream());

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(bo);

			int once = 1024 * 32;
			byte[] buffer = new byte[once];
			int actually = 0;
			int hadRead = 0;
			while ((actually = bis.read(buffer)) > 0) {
				hadRead += actually;
				bos.write(buffer, 0, actually);
			}
			bos.flush();
			bos.close();
			bis.close();
			
			// The stored value is the Base64 text of the raw request bytes, so the column must
			// hold text about four thirds the size of the upload.
			String body=new String(Base64Coder.encode(bo.toByteArray()));
			
			// table and column names go into the SQL text, so only plain identifiers are accepted
			if (!table.matches("[\\p{L}\\p{N}_.$#]+") || !col.matches("[\\p{L}\\p{N}_$#]+")) {
				throw new Exception("invalid table or column name");
			}
			// The update keys on "id", so the table must have an "id" column matching the id
			// request value, which defaults to 0.
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  id, "+col+"  from   "+table);
			ds.setUpdateProperty(table, "id", col, "id");
			ds.retrieve("id="+String.valueOf(id));
			// Exactly one row must match. Zero rows, for example a deleted record, or more than
			// one row aborts before any write.
			if(ds.getRowCount()!=1){
				throw new Exception("可能已经被其他人删除了。");
			}
			ds.setValue(0, col, body);
			// A failed update throws with the DataStore error message appended, and the catch
			// block below reports it to the client.
			if(!ds.update(true)){
				throw new Exception("保存失败：原因是："+ds.getError().getMessage());
			}
			ret.Success = true;
			ret.ErrorText = "ok";
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
			// The response is written in finally, so the client always receives a serialized
			// RPCParameter, whether or not the save succeeded.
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
