/*
 * Servlet that sends one stored internal mail, picked by the id request parameter, through
 * InnerMailManage.sendMail once the cluster check passes.
 */
package dalnerio.service;

import IM.server.Server;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.DBF;
import dalnerio.mail.rpc.InnerMailManage;
import dalnerio.util.FF;

public class Service_SendInnerMail extends HttpServlet
{
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		if (!Server.canRunDaemonTaskInCluster()) return;

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			// 0 is the default given to GetIntFromRequest, and it is logged and passed on like any
			// other id.
			int id = FF.GetIntFromRequest(req, "id", 0);
			con = dbf.getConnection();
			FF.log("延迟发送邮件：" + id);
			InnerMailManage.sendMail(con, id);

		} catch (Exception e) {

		} finally {
			// Failures are swallowed, and the connection is released and "ok" is written
			// regardless.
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
