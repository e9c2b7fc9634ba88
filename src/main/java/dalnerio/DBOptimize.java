/*
 * Runs an administrator's database tune-up: optional backup, then cleanup of stale flow data,
 * deleted mail and expired schedule alarms, table checks, optimisation, index rebuilding and
 * clearing of list caches. Progress goes to the requesting user as escaped action messages through
 * Server, and the object passes itself as the Ilog sink to each step. A static flag stops a second
 * Optimize call from starting while a run is in progress.
 */
package dalnerio;

import IM.server.Server;
import IM.util.Escape;

import java.sql.Connection;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

/**
 * Admin数据库调优.
 */
public class DBOptimize implements Ilog {

	/**
	 * 标识是否在进行调优
	 */
	private static boolean isRunning = false;

	private String AppRootPath;

	private User user;

	/**
	 * 是否自动备份
	 */
	private boolean autoBackup = true;

	public static boolean isRunning() {
		return isRunning;
	}

	private DBOptimize(User user, String appRootPath, boolean autoback) {
		this.AppRootPath = appRootPath;
		this.user = user;
		this.autoBackup = autoback;
	}

    /**
     * 不自动备份，运行数据库调优功能
     * @param user
     * @param appRootPath
     */
	public static void Optimize(User user, String appRootPath) {
		Optimize(user, appRootPath, false);
	}

	/**
	 * 
	 * 对数据库进行调优
	 * 
	 * @param user
	 *            当前用户
	 * @param appRootPath
	 *            路径
	 * @param autoBackup
	 *            是否自动备份
	 */
	public static void Optimize(User user, String appRootPath, boolean autoBackup) {
		// Returns without any tip while an earlier run is still in progress.
		if (isRunning) {
			// 正在运行中....,不再运行
			return;
		}

		DBOptimize opt = new DBOptimize(user, appRootPath, autoBackup);
		opt.run();
	}

	private int getUserID() {
		// 0 stands for no user in the feedback call.
		if (user == null) {
			return 0;
		}
		return user.getId();
	}

	public String buildOptimizeCallbackAction(String info) {
		String t = "<action>OptimizeInfo</action><info>" + Escape.escape(info)
				+ "</info>";
		return t;
	}

	public void Tip(String s) {
		// Each message goes to the id from getUserID, wrapped in the OptimizeInfo action with its
		// text escaped.
		Server.SystemFeedbackAction(getUserID(),
				buildOptimizeCallbackAction(s));

	}

	/**
	 * 进行数据库调优
	 */
	public void run() {
		isRunning = true;

		try {

			// 首先进行一次备份操作
			if (autoBackup && user != null) {
				String path = user.getFileRoot();
				DBExport export = new DBExport(user, path, System_BaseInfo.AppRoot);
				export.run();
			}

			// 得到数据库连接
			DBF dbf = DBF.getInstance();
			Connection con = null;
			try {
				Tip("<br><span>工作流数据检测</span><br>");
				// 检查表，更新表结构
				DBInit dbinit = new DBInit(AppRootPath);
				dbinit.clearNoUseFlowData(this);
				
				// Only the mail, alarm and table steps share this connection; it is released
				// before the remaining steps, and createTreeCodeIndex gets its own.
				con = dbf.getConnection();
				dbinit.deleteDeletedMail(con, this);
                this.deleteOvertimeScheduleAlarm(con, this);
				
				dbinit.InitTables(con, this);

				dbf.ReleaseConnection(con);
				

				// 清理对象
				dbinit.execOptimize(this);

				// 创建树型代码的索引
				createTreeCodeIndex(this);

				// 创建流程动态表索引
				dbinit.createFlowDataIndex(this);

				Tip("<br><span>清除列表缓存</span><br>");

                // 清除列表缓存
				LoadFlowFormConfig.clearAllDDLBCache();

			} catch (Exception e) {
			} finally {
				dbf.ReleaseConnection(con);
			}
		} catch (Exception e) {
			// Exceptions in the inner block are swallowed there, so this handler reports failures
			// from the backup step, sending the message, or a generic error span when there is
			// none.
			String tip = e.getMessage();
			if (tip == null) {
				tip = "<span>错误</span>";
			}
			Tip(tip);
		}

		// Cleared after either outcome so a later Optimize can start; the closing tip is sent
		// after it.
		isRunning = false;

		Tip("<font  color=blue>数据优化结束。</font>");
	}
	
	/**
	 * 清理已经过期的日程提醒
	 * @param con
	 * @param log
	 */
	public void deleteOvertimeScheduleAlarm(Connection con,Ilog log){
        Date d = new Date();
        // Deletes alarms whose alarm_date compares lower than today's date as formatted by
        // FF.Get_yyyyMMdd_Date, so alarms dated today stay.
        String sql = "delete from oa_schedule_alarm where alarm_date<'"+FF.Get_yyyyMMdd_Date(d)+"' ";
        FF.SafeExecute(con, sql);
        addLog(log,"删除过期的日程提醒" + sql);		
	}
	

	/**
	 * 为树型代码表创建索引: tablename_3( parentid , isleaf , internalcode )
	 */
	public void createTreeCodeIndex(Ilog log) {

		Connection con = null;
		DBF dbf = DBF.getInstance();
        String sql;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory
					.newDataStore(con, "select tablename "
							+ " from oa_code");
			ds.retrieve();
			
			for (int i = 0; i < ds.getRowCount(); i++) {
				
				String tablename = ds.getString(i, "tablename");
				
				// For a code table T this issues "drop index T.T_3" then "create index T_3 on T
				// (parentid, isleaf, internalcode)"; dropping first lets a rerun rebuild the index
				// instead of colliding with the existing name.
				sql = "drop index " + tablename + "." + tablename + "_3";
				addLog(log, sql);
				FF.SafeExecute(con,sql);
				
				
				sql = "create index " + tablename + "_3  on "+tablename+"  ( parentid , isleaf , internalcode  )";
				addLog(log, sql);
				
				FF.SafeExecute(con,sql);
			}
		} catch (Exception e) {
			FF.log(e);
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public void addLog(Ilog log, String s) {
		// Each message goes to the application log; the sink, when given, also gets it prefixed
		// with a line break.
		FF.log(s);
		if (log != null) {
			log.Tip("<br>" + s);
		}
	}

}
