/*
 * Daily job that receives, on the recipient's behalf, any pending work item left unreceived longer
 * than its target flow node allows. It first maps each node guid to its autoreceiveafterdays
 * limit. It then scans every pass with state 0, counts the working days since commit for the
 * recipient's unit, and calls FE_ReceivePass.ReceivePass for those over the limit. doGet and
 * doPost only call run, which does the cluster check and writes no response.
 */
package dalnerio.service;

import IM.server.Server;

import java.io.IOException;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.FE_ReceivePass;
import dalnerio.flow.engine.FE_Util;
import dalnerio.util.FF;

/**
 * @goal 每日自动签收超期未签收的工作
 */
public class Service_AutoReceiveWork extends HttpServlet
{
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		run();
	}

	public static void run()
	{
		if (!Server.canRunDaemonTaskInCluster()) return;

		Connection con = null;
		DBF dbf = DBF.getInstance();
		try
		{
			con = dbf.getConnection();
			TimeMark tm = new TimeMark();

		
			FF.log("系统自动签收指定工作日后没有签收的工作 " + new Date());

			DataStore_2 ds;
			// Only nodes with a limit from 1 to 9998 enter the map, and passes to any other node
			// are skipped below.
			DataStore_2 dsNode = DataStoreFactory.newDataStore(con,
					"select  guid, autoreceiveafterdays   from oa_flow_node where autoreceiveafterdays>0 and autoreceiveafterdays<9999");			 
			dsNode.retrieve();
			HashMap map = new HashMap();
			for (int i = 0; i < dsNode.getRowCount(); i++)
			{
				String nodeguid = dsNode.getString(i, "guid");
				int autodays = dsNode.getInt(i, "autoreceiveafterdays");
				map.put(nodeguid, new Integer(autodays));
			}

			// 	==================================== 自动签收超过指定日期未处理的工作
			HashMap cache = new HashMap();
			Date today = new Date();
			ds = DataStoreFactory
					.newDataStore(con,
							"select  *  from oa_mywork_pass   where state=0  ");
			ds.retrieve();
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				String nodeguid_to = ds.getString(i, "nodeguid_to");
				if (!map.containsKey(nodeguid_to)) continue;
				int autodays = ((Integer) map.get(nodeguid_to)).intValue();

				int id = ds.getInt(i, "id");
				int userid_to = ds.getInt(i, "userid_to");
				int unit = User.UserID2UnitID(userid_to);

				Date cd = ds.getDate(i, "commitdate");
				// 根据配置获得实际到达应自动签收时间
				int realdays = FE_Util.getWorkDays(con, today, cd, unit, cache);

				// The test is strictly greater: with a limit of 3, a pass 3 working days old stays
				// pending and one 4 days old is received.
				if (realdays > autodays)
				{
					// Each receipt runs with auto-commit off and is committed on its own. An
					// exception leaves the loop, so the remaining passes wait for the next run.
					dbf.setAutoCommit(con, false);
					FE_ReceivePass.ReceivePass(String.valueOf(id), con,
							userid_to, unit);
					dbf.commit(con);
				}

			}
			tm.stamp("每日自动签收执行完成。");

		} catch (Exception e)
		{

		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		doGet(req, res);
	}
}
