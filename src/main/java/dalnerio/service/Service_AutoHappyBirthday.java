/*
 * Servlet that posts a birthday news item for each user whose birthday falls on today's day and
 * month and who has birthdayopen=1. Items go to the news subject named 生日祝福, which is looked up
 * once per run. Each item is tagged with the user id and today's date, so a repeated trigger on
 * the same day creates nothing new. If the cluster check refuses, it returns with no response;
 * otherwise it writes "ok" after the work or after any swallowed exception.
 */
package dalnerio.service;

import IM.server.Server;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.flow.applet.DateTool;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

/**
 * @goal 自动生日祝福
 */
public class Service_AutoHappyBirthday extends HttpServlet
{
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{

		Connection con = null;

		DBF dbf = DBF.getInstance();
		if (!Server.canRunDaemonTaskInCluster()) return;
		DataStore_2 ds ;

		try
		{
			con = dbf.getConnection();

			Date now = new Date();
			DateTool dt = new DateTool();
			String rq = dt.date2yyyymmdd(now);

			dt.getYear(now);
			int m = dt.getMonth(now);
			int d = dt.getDayOfMonth(now);

			String sql = "";
			// Oracle and PostgreSQL extract day and month with to_char/to_number, while other
			// databases use day() and month(). The year is ignored, so a birthday on the 5th of
			// March matches every 5th of March.
			if (DBFunction.isOracle(con) || DBFunction.isPostgres(con))
			{
				sql = "select  id, name ,showname , birthday  from news_user  where  birthdayopen=1 and "
						+ " to_number( to_char(birthday,'DD'),'99') = "
						+ d
						+ "   and  "
						+ " to_number(to_char(birthday,'MM'),'99') =  "
						+ m;
			} else
			{
				sql = "select  id, name ,showname , birthday  from news_user  where  birthdayopen=1 and  "
						+ " day (birthday  ) = "
						+ d
						+ "   and  "
						+ " month( birthday  ) =  " + m;
			}

			int subjectid = 
				FF.GetIntFromSQL(con,"select id from news_subject where name='生日祝福'");

			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			for (int i = 0; i < ds.getRowCount(); ++i)
			{
				// Each item is created with user id 1 as its author, and its title and content use
				// the month and day numbers, e.g. 3月5日.
				int userid = 1;
				String name = ds.getString(i, "showname");
				String title = m + "月" + d + "日" + name + "生日快乐";
				int topicid = 0;
				boolean canRevert = true;
				String content = name + "(" + m + "月" + d + "日)";
				String tag = ds.getString(i, "id") + "_" + rq;
				// Duplicate check: the user with id 42 gets the tag "42_" followed by rq. Any
				// existing news row with that tag makes the loop skip that user.
				int cnt = FF.GetIntFromSQL(con,
						"select count(id) from news_news where tag='" + tag
								+ "'");
				if (cnt > 0)
				{
					FF.log(name + "的生日祝福已经生成，不需要再次生成");
					continue;
				}

				FF.log(name + "生日快乐");
				NewsUtil.createNews(userid,title,rq,subjectid,topicid,canRevert,content,tag);

			}
		} catch (Exception e)
		{

		} finally {
			ds = null;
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
