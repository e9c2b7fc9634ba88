/*
 * Servlet that opens a database connection, constructs a Test on it, then releases the connection
 * and answers "ok". Any exception from the construction is dropped silently, and no cluster check
 * is made here.
 */
package dalnerio.service;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.DBF;
import dalnerio.Test;

/**
 * @goal 注册测试指标
 */
public class Service_RegistTest extends HttpServlet
{
  

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
 
			new Test(con);
		} catch (Exception e) {
			
		} finally {
			dbf.ReleaseConnection(con);
			PrintWriter out = res.getWriter();
			out.println("ok");
			out.close();
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		doGet(req, res);
	}
}
