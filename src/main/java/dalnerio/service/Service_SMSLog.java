/*
 * Servlet that hands a connection to SMSLog.persistance so the SMS send log is written to the
 * database, then answers "ok".
 */
package dalnerio.service;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sms.SMSLog;

import dalnerio.DBF;

/**
 * @goal 将短信发送日志写入数据库
 */
public class Service_SMSLog extends HttpServlet
{
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{ 
		DBF dbf = DBF.getInstance();
		Connection con=null;
		try {
			
			con=dbf.getConnection("",0,1);
			// This return still passes through finally, so the null connection is released and
			// "ok" is still written.
			if (con==null) return;
			
			SMSLog.persistance(con);
		} catch (Exception e) {
			 
		} finally {
			dbf.ReleaseConnection(con);
			PrintWriter out = res.getWriter();
			out.println("ok");
			out.close();
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)throws ServletException, IOException {
		doGet(req, res);
	}
}
