/*
 * Handles each request end to end. It reads the parameters, checks the login, retrieves through a
 * pooled connection, builds the Pair list and releases the connection. Then it writes the gzip
 * reply, whether the request succeeded or failed.
 */
package System;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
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
 * 服务器端 SQL 下拉列表的数据（GF.GetRemoteDataOfSQLDDLB）：在连接池 datasource 上检索 select，
 * 每行一个 Pair（key 为 datacol 列的值，value 为 displaycol 列的值）。回答是 gzip 的对象流：
 * 一个 HashMap，"data" 为这些 Pair 的 ArrayList，出错时只有 "ErrorText"。只为登录的用户服务。
 */
public class RemoteDataOfSQLDDLB extends HttpServlet {

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		String select = FF.GetStringFromRequest(req, "select", "");
		String displayCol = FF.GetStringFromRequest(req, "displaycol", "");
		String dataCol = FF.GetStringFromRequest(req, "datacol", "");
		String dataSource = FF.GetStringFromRequest(req, "datasource", "");

		HashMap ret = new HashMap();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			// The login check runs first, so no connection is taken for an anonymous caller. Its
			// exception becomes ErrorText like any other error.
			if (User.getUserFromRequest(req).getId() < 0) // 用户号为负数表示未登录用户
				throw new Exception("未登录用户禁止执行本功能");
			con = dbf.getConnection(dataSource);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, select);
			int n = ds.retrieve();
			// A negative count from retrieve means it failed. The store's own error message is
			// then reported.
			if (n < 0)
				throw new Exception(ds.getError().getMessage());
			// Both columns are checked before the loop, so a missing column gives this one message
			// instead of a list that is only partly built.
			if (ds.col2Index(dataCol) < 0 || ds.col2Index(displayCol) < 0)
				throw new Exception(select + " 中没有列 " + dataCol + " 或 " + displayCol);
			ArrayList data = new ArrayList();
			for (int i = 0; i < n; i++)
				data.add(new Pair(ds.getValue(i, dataCol), ds.getValue(i, displayCol)));
			ret.put("data", data);
		} catch (Exception e) {
			ret.put("ErrorText", e.getMessage());
		} finally {
			// Runs on success and on error alike, and before the reply is written.
			dbf.ReleaseConnection(con);
		}
		// The reply is sent even on error, and then it carries ErrorText. Closing gos writes the
		// gzip trailer that the client needs to finish reading.
		GZIPOutputStream gos = new GZIPOutputStream(new BufferedOutputStream(res.getOutputStream()));
		ObjectOutputStream os = new ObjectOutputStream(gos);
		os.writeObject(ret);
		os.flush();
		gos.close();
	}
}
