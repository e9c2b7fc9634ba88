/*
 * Follows the same flow as RemoteDataOfSQLDDLB. The differences are that the where string is
 * passed to retrieve and that fulldatastore decides the shape of the result.
 */
package System;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.util.HashMap;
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

/**
 * 客户端读服务器上的数据（GF.GetRemoteDataStoreData、报表 WiseReport.FormMain）：在连接池 datasource
 * （缺省为本数据库）上以 where 检索 select。fulldatastore=1 时回答整个 DataStore_2，否则回答各行
 * （列名到值的 HashMap）的 ArrayList。回答是 gzip 的对象流：一个 HashMap，"datastore" 为结果，
 * 出错时只有 "ErrorText"。只为登录的用户服务。
 */
public class RemoteDataStore extends HttpServlet {

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		String select = FF.GetStringFromRequest(req, "select", "");
		String where = FF.GetStringFromRequest(req, "where", "");
		String dataSource = FF.GetStringFromRequest(req, "datasource", "");
		// Only the exact string "1" selects the whole store. Any other value, or no value at all,
		// gives the list of rows.
		boolean full = FF.GetStringFromRequest(req, "fulldatastore", "").equals("1");

		HashMap ret = new HashMap();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			if (User.getUserFromRequest(req).getId() < 0) // 用户号为负数表示未登录用户
				throw new Exception("未登录用户禁止执行本功能");
			con = dbf.getConnection(dataSource);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, select);
			// A negative result from retrieve(where) means failure, and the store's error message
			// becomes ErrorText.
			if (ds.retrieve(where) < 0)
				throw new Exception(ds.getError().getMessage());
			// When full is set, the DataStore_2 object itself is sent; otherwise only the rows
			// from getData travel.
			ret.put("datastore", full ? ds : ds.getData());
		} catch (Exception e) {
			ret.put("ErrorText", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		// Written on both the success path and the error path. Closing the gzip stream writes its
		// trailer.
		GZIPOutputStream gos = new GZIPOutputStream(new BufferedOutputStream(res.getOutputStream()));
		ObjectOutputStream os = new ObjectOutputStream(gos);
		os.writeObject(ret);
		os.flush();
		gos.close();
	}
}
