/*
 * Unlike the two data servlets, this one replies with a bare object instead of a map. The reply's
 * type depends on action: Boolean for init and Integer for getnext.
 */
package System;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/**
 * 客户端的序列号（GF.InitSequence、GF.NextSequence），保存在连接池 datasource 的数据库中
 * （jun.db.impl.Sequence）：action=init 让序列 name 的下一个值大于 value（一个数或返回一个值的
 * SELECT），回答 Boolean；action=getnext 回答序列 name 的下一个值（Integer，出错时为 -1）。
 * 回答是对象流。只为登录的用户服务。
 */
public class Sequence extends HttpServlet {

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		String dataSource = FF.GetStringFromRequest(req, "datasource", "");
		String name = FF.GetStringFromRequest(req, "name", "");
		// value defaults to "0" when absent, so an init without a value only makes the next value
		// greater than 0.
		String value = FF.GetStringFromRequest(req, "value", "0");
		String action = FF.GetStringFromRequest(req, "action", "");

		// Starts as FALSE, which is also the reply for an unknown action and for a failed init.
		Object ret = Boolean.FALSE;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			if (User.getUserFromRequest(req).getId() < 0) // 用户号为负数表示未登录用户
				throw new Exception("未登录用户禁止执行本功能");
			con = dbf.getConnection(dataSource);
			if (action.equals("init")) {
				jun.db.impl.Sequence.InitSequence(con, name, value);
				ret = Boolean.TRUE;
			} else if (action.equals("getnext")) {
				ret = Integer.valueOf(jun.db.impl.Sequence.NextSequence(con, name));
			}
		} catch (Exception e) {
			FF.log(e.getMessage());
			// Only getnext changes its error reply, to -1. A failed init keeps FALSE, because ret
			// becomes TRUE only after InitSequence returns.
			if (action.equals("getnext"))
				ret = Integer.valueOf(-1);
		} finally {
			dbf.ReleaseConnection(con);
		}
		// Unlike the data servlets, this reply is not gzipped, so the client reads a plain object
		// stream.
		ObjectOutputStream os = new ObjectOutputStream(res.getOutputStream());
		os.writeObject(ret);
		os.flush();
		os.close();
	}
}
