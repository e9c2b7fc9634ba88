/*
 * Daily maintenance: for every unit it rebuilds the user-group flat information and runs both
 * unfinished-work statistics passes. It then optimises the database, builds the flow data index
 * and clears the cached form drop-down lists. doGet and doPost only call run, which does the
 * cluster check and writes no response. TimeMark stamps log the progress of each step.
 */
package dalnerio.service;

import IM.server.Server;

import java.io.IOException;
import java.sql.Connection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import dalnerio.DBF;
import dalnerio.DBInit;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.statistics.StatisticsUtil;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.jstl.UserAndGroupCache;
import dalnerio.util.FF;

/**
 * @goal 每日自动执行的任务
 */
public class Service_WorkFlowDaemonStatistics extends HttpServlet
{
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		Service_WorkFlowDaemonStatistics.run( );
	}

	public static void run()
	{
		if (!Server.canRunDaemonTaskInCluster()) return;

		Connection con =  null;
		DBF dbf = DBF.getInstance();
		TimeMark tm = new TimeMark();
		try
		{	
			con = dbf.getConnection(-1);
			FF.log("系统自动执行每日优化" + new Date());
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select id ,name  from oa_unit");			 
			ds.retrieve();
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				// 全系统范围内优化指定部门的工作平面信息
				int unit = ds.getInt(i, "id");
				UserAndGroupCache.rebuildUserGroupFlatInfo(con,unit);
				tm.stamp("重建部门用户平面信息完成");
				
				// A connection is released and a new one is taken between steps, so each
				// statistics pass starts on its own connection.
				dbf.ReleaseConnection(con);
				con = dbf.getConnection(-1);
				StatisticsUtil.UnOverStatistics(con,unit  );
				tm.stamp("计算未结束的工作效率结束");
				
				dbf.ReleaseConnection(con);
				con = dbf.getConnection(-1);
				StatisticsUtil.UnOverStatistics2(con,unit  );
				tm.stamp("计算未结束的工作效率结束");
				
				dbf.ReleaseConnection(con);				
			}
			
			// These steps run once, after the loop. An exception in any unit jumps to the catch,
			// so they are skipped for that run.
			DBInit dbinit = new DBInit(System_BaseInfo.AppRoot);
			dbinit.execOptimize(null);			
			dbinit.createFlowDataIndex(null);
			//清除自定义表单字段下拉框的缓存
			LoadFlowFormConfig.clearAllDDLBCache();
			
		} catch (Exception e)
		{

		} finally {
			dbf.ReleaseConnection(con);
			
			tm.stamp("每日优化执行完成。");
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		doGet(req, res);
	}	
}
