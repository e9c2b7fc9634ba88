/*
 * Servlet that finds the schedule alarms set for the current date, hour and minute, joins each
 * with its owner's email and unit, and passes the rows to AlarmMail.run. It does nothing when
 * Server.canRunDaemonTaskInCluster refuses; otherwise it answers "ok" whatever happens inside.
 */
package dalnerio.service;

import IM.server.AlarmMail;
import IM.server.Server;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;

/**
 * @goal 日程安排服务
 */
public class Service_AlarmTask extends HttpServlet
{
 

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		// Returning here skips the try block, so no connection is taken and no "ok" is written.
		if (!Server.canRunDaemonTaskInCluster()) return;
		try
		{
			con = dbf.getConnection();

			Date d = new Date();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(d);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
			String rq = sdf.format(d);
			// Hour and minute are unpadded numbers compared against numeric columns, e.g. 09:05
			// gives h=9 and m=5. Only alarms for that exact minute are picked up by this call.
			String h = String.valueOf(gc.get(GregorianCalendar.HOUR_OF_DAY));
			String m = String.valueOf(gc.get(GregorianCalendar.MINUTE));

			String sql = "select oa_schedule_alarm.* ,news_user.email , news_user.unit from oa_schedule_alarm ,  news_user   where (oa_schedule_alarm.user_id=  news_user.id)  and    (   alarm_date='"
					+ rq
					+ "'  and beginhour="
					+ h
					+ "  and  beginminute=" + m +
					")";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();

			AlarmMail.run(req, con, ds);

		} catch (Exception e)
		{

		} finally {
			// Exceptions are dropped silently, and this block still releases the connection and
			// writes "ok".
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
