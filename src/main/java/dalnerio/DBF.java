/*
 * Hands out JDBC connections, first from a proxool pool registered under the requested alias and,
 * when that fails after retries, from a container DataSource looked up through JNDI and cached in
 * poolMap. Callers take an instance, get a connection and hand it back through ReleaseConnection,
 * which resets auto-commit and isolation before closing it; commit and rollback also turn
 * auto-commit back on. The shared counters ccc and ccc2 count acquisitions and releases, and their
 * difference is logged on each one together with statistics from proxool snapshots. Separate
 * helpers open per-user H2 file databases and read proxool pool properties.
 */
package dalnerio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import jun.db.util.TimeMark;

import org.logicalcobwebs.proxool.ConnectionInfoIF;
import org.logicalcobwebs.proxool.ConnectionPoolDefinitionIF;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.admin.SnapshotIF;

import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

/**
 * DBF,Database Function的缩写，提供跟数据库联系的联接池方法、联接释放方法、处理数据库事务方法(提交或回滚)。
 */
public class DBF extends Throwable {
	
	/**
	 * Cache of JNDI DataSources keyed by resolved pool name, shared by all instances; only GetPool
	 * fills it and only clearPoolMap empties it.
	 */
	private static Hashtable poolMap = new Hashtable(); // 应用程序缓存列表
	private static SimpleDateFormat SDF = new SimpleDateFormat("dd日HH:mm:ss"); // 日期格式化
	private static DBF dbf = null;

	private DBF() {
	}
	
	public static void clearPoolMap() {
		poolMap.clear();
		
	}

	/**
	 * Returns a fresh instance on every call; because DBF extends Throwable, each instance records
	 * the call stack of its creator, which stackTrace later prints.
	 */
	public static DBF getInstance() {
		DBF dbf = new DBF();
		return dbf;
	}

	/**
	 * 通过name, 得到中间件的数据库连接池。
	 * @param name
	 * 连接池名称
	 * @see #poolMap
	 */
	public static void GetPool(String name) {
		// "default" and the empty string both resolve to the main pool name jdbc/wisestudio_oa,
		// the same mapping used by getConnection, getConnectionProperty and showDBPoolDetailInfo.
		if (name.equals("default") || name.equals("")) {
			name = "jdbc/wisestudio_oa";
		}
		if (poolMap == null) {
			poolMap = new Hashtable();
		}
		// A name already cached is not looked up again; a failed lookup stores nothing, so the
		// next call tries JNDI again.
		if (poolMap.containsKey(name)) {
			return;
		}
		
		Context env = null;
		try {

			// The lookup goes through the java:comp/env naming context, so name must be the
			// resource reference relative to it.
			env = (Context) new InitialContext().lookup("java:comp/env");
			DataSource _pool = (DataSource) env.lookup(name);
			if (_pool == null) {
				throw new Exception("not found database");
			}

			poolMap.put(name, _pool);

		} catch (Exception e) {
			FF.log("从中间件得到连接发生异常：name=" + name + "  错误为：" + e.getMessage());
		}

	}

	/**
	 * ccc counts connections handed out through proxool and ccc2 counts releases; their difference
	 * is logged as the number still outstanding, e.g. 40 acquired and 37 released shows [3].
	 */
	public static volatile int ccc = 0;
	public static volatile int ccc2 = 0;

	/**
	 * 得到默认数据库连接。
	 * @see DBF#getConnection(int)
	 * 
	 * @return 数据库连接
	 * @throws Exception 
	 */
	public Connection getConnection() throws Exception {

		Connection con = getConnection("default"); // 使用默认数据库连接
		return con;
	}

	/**
	 * 使用指定连接等待时间,得到默认数据库连接。
	 * @param timeOutSecond
	 * 得到数据库连接的等待时间
	 * @return 默认数据库连接
	 * @see DBF#getConnection(int)
	 */
	public Connection getConnection(int timeOutSecond) throws Exception {
		return getConnection("default", timeOutSecond, 1);
	}

	/**
	 * 得到指定名称的数据库连接，无法得到时抛出异常。
	 * @return
	 * @throws Exception 
	 */
	public Connection getConnection(String name) throws Exception {
		// Uses the 600 second value and a first attempt count of 1; unlike the three-argument
		// overload it turns a null result into an exception.
		Connection con = getConnection(name, 600, 1);
		if (con == null) {
			FF.log("    " + hashCode() + "\u65e0\u6cd5\u5f97\u5230\u8fde\u63a5\u3000\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d");
			throw new Exception("无法得到数据库连接");
		}
		return con;

	}

	/**
	 * 得到H2数据库连接
	 */
	public Connection getH2Connection(int userid) {
		return getH2Connection(userid, 600);
	}

	public Connection getH2Connection(int userid, int timeOutSecond) {
		try {
			String drvClass = "org.h2.Driver";
			Class.forName(drvClass);
			String path = System_BaseInfo.GetFileRoot() + "/PersonalDB/"
					+ User.getIdDir(userid) + "/" + userid;
			String url = "jdbc:h2:file:" + path + "/db";
			Connection con = DriverManager.getConnection(url, "sa", "");
			return con;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
	}

	/**
	 * 从数据库连接池中获取特定的连接对象，具有重复测试机制。
	 * @param name 数据库连接池名
	 * @param timeOutSecond 数据库连接的等待时间
	 * @param tryTimes 默认1
	 * @return
	 * 
	 */
	public Connection getConnection(String name, int timeOutSecond, int tryTimes) {
		if (name.equals("default") || name.equals("")) {
			name = "jdbc/wisestudio_oa";
		}
		
		String[] aliases = null;
		
		try {
			// An alias missing from proxool's list still goes on to the proxool driver, after a
			// forced pool detail dump for diagnosis.
			aliases = ProxoolFacade.getAliases();
			boolean exists = false;;
			for (int i = 0; i < aliases.length; i++) {
				if (aliases[i].equals(name)) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				FF.log("proxool连接池中无法得到连接" + name + "。但仍然尝试使用proxool ");
				showDBPoolDetailInfo("", "", "" ,true);
				exists = true;
			}

			if (exists) {
				// Loading the proxool driver class registers it with DriverManager so the
				// proxool.<alias> URL below can be resolved.
				Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
				Connection con = null;
				// 尝试2次取得连接
				for (int tryCount = 0; tryCount < 2; tryCount++) {

					// Up to two attempts: a connection that reports itself closed is released, the
					// thread waits one second and asks again.
					con = DriverManager.getConnection("proxool." + name);

					try {
						if (con.isClosed()) {
							ReleaseConnection(con);
							Thread.sleep(1000);
							FF.log("从连接池中得到的连接已经关闭，重新申请连接");
						} else {
							break;
						}
					} catch (Exception e) {
						continue;
					}
				}
				ccc++;
				String s = "    " + hashCode() + " get con :" + ccc + "    " + "["
						+ (ccc - ccc2) + "]";

				showDBPoolDetailInfo("", s, "", false);
				return con;
			}
		} catch (Exception e) {
			// Retries by recursion: starting at tryTimes 1, a failure calls again with 2, then
			// with 3; the call at 3 logs the error and drops to the JNDI fallback below, whose
			// result travels back up, so proxool is tried three times before the container pool.
			if (tryTimes > 2) {
				FF.log("    " + (hashCode()) + e.getClass().getName()
						+ "数据库连接错误：" + name + " 在 " + SDF.format(new Date())
						+ ":" + e.getMessage());
			} else {
				try {
					tryTimes++;
					String s = "    " + (hashCode()) + "没有获得连接，原因是：" + e.getMessage()
							+ "   重新第" + tryTimes + "次申请";
					Thread.sleep(500);
					Connection ret = getConnection(name, timeOutSecond, tryTimes);
					if (ret != null) {
						s += "      第" + tryTimes + "次重新申请连接成功。";
					}

					showDBPoolDetailInfo("", s, "", false);
					return ret;
				} catch (Exception e2) {

				}
			}

		}
		
		// 1. 以上proxool出错或为空后,使用系统的连接池
		try {
			TimeMark tm = new TimeMark(false);
			FF.log("无法从proxool连接池中得到连接，使用中间件提供的系统连接池");

			// Fallback to the container pool: GetPool caches the DataSource if JNDI has it, and a
			// name still missing from poolMap gives null.
			GetPool(name);
			tm.stamp("得到配置");

			DataSource _pool = null;
			if (poolMap.containsKey(name)) {
				_pool = (DataSource) poolMap.get(name);
			}

			if (_pool == null) {
				FF.log("从中间件提供的系统连接池取name=" + name + "的pool 为空,发生异常的上下文是：");
				String proxool = System_BaseInfo.iniPath + File.separator
						+ "dbpool/proxool.xml";
				
				if (FF.fileExists(proxool) && name.equals("jdbc/wisestudio_oa")) {
					// proxool初始化错误
					int length = aliases.length;
				}
				
				return null;
			}

			Connection con = _pool.getConnection();
			tm.stamp("得到连接耗时");

			// SQL Server connections from the container pool are switched to READ_UNCOMMITTED;
			// ReleaseConnection sets READ_COMMITTED again before closing.
			if (DBFunction.isSqlServer(con)) {
				con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}

			return con;
		} catch (Exception e) {
		}

		return null;

	}

	public static String getConnectionProperty(String name,
			String propertyName, String defaultValue) {
		if (name.equals("default") || name.equals("")) {
			name = "jdbc/wisestudio_oa";
		}
		try {
			ConnectionPoolDefinitionIF def = ProxoolFacade
					.getConnectionPoolDefinition(name);
			// proxool 0.9.1 keeps the complete info (proxool.* settings included) behind a protected getter
			java.lang.reflect.Method complete = def.getClass().getDeclaredMethod("getCompleteInfo");
			complete.setAccessible(true);
			Properties p = (Properties) complete.invoke(def);

			return (String) p.getProperty(propertyName, defaultValue);

		} catch (Exception e) {
			// Failures such as an unknown alias or a lookup error are logged and yield
			// defaultValue.
			FF.log(e.getMessage());
		}
		return defaultValue;
	}

	/**
	 * 得到数据库连接配置中的最大使用时间
	 * 
	 * @return 秒
	 */
	public static int getConnectMaximumActiveTime(String name) {
		String s = getConnectionProperty(name, "proxool.maximum-active-time",
				"0");
		// The setting is in milliseconds and is turned into whole seconds, e.g. "300000" gives
		// 300; a missing setting gives 0.
		return FF.String2Int(s) / 1000;
	}

	/**
	 * 得到数据库连接的字符编码设置
	 * 
	 * @return
	 */
	public static String getConnectionDatabaseCharset(String name) {
		return getConnectionProperty(name, "proxool.database-charset", "");
	}

	/**
	 * 得到数据库连接的字符编码设置
	 * 
	 * @return
	 */
	public static String getConnectionClientCharset(String name) {
		return getConnectionProperty(name, "proxool.client-charset", "");
	}

	/**
	 * 释放数据库连接。
	 * @param con 数据库连接
	 * @see DBF#setAutoCommit(Connection, boolean)
	 */
	public void ReleaseConnection(Connection con) {
		// Null is accepted so callers can release in a finally block even when getting the
		// connection failed.
		if (con == null){
			return;
		}
		
		try {
			// Sybase connections are closed as they are; the others get auto-commit back on and
			// READ_COMMITTED isolation, each step ignoring its own errors so that close is still
			// attempted.
			if (!DBFunction.isSybase(con)) {
				setAutoCommit(con, true);
			}
		} catch (Exception e) {
		}
		try {
			if (!DBFunction.isSybase(con)) {
				con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED); // for
																					// SQL
																					// SERVER
			}
		} catch (Exception e) {
		}
		try {
			con.close();
		} catch (Exception e) {
		}

		// Counted even when close threw.
		ccc2++;
		String s = "    " + hashCode() + "release con :" + ccc2 + "      " + "["
				+ (ccc - ccc2) + "]";

		showDBPoolDetailInfo("", s, "", false);
	}

	/**
	 * 用于输出调用方法栈，便于跟踪
	 */
	public void stackTrace() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			PrintStream pw = new PrintStream(b);
			// Prints the stack captured when this instance was constructed.
			printStackTrace(pw);

			java.util.StringTokenizer stk = new java.util.StringTokenizer(b
					.toString(), "\n");
			int n = 0;
			String t;
			while (stk.hasMoreElements()) {
				t = stk.nextToken();
				if (t.startsWith("	at")) {
					;
				}
				// n is raised before the test, so tokens are logged until the sixth: the
				// throwable's header line plus at most the first five frames.
				n++;
				if (n > 0) {
					FF.log(t);
				}
				if (n > 5) {
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 设置是否自动提交状态。true为同数据库操作作为一个事务
	 * @param con
	 * @param bool
	 */
	public void setAutoCommit(Connection con, boolean bool) {
		try {
			// Calls setAutoCommit only when the state changes; errors, including a null or closed
			// connection, are swallowed.
			boolean b = con.getAutoCommit();
			if (b != bool) {
				con.setAutoCommit(bool);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 提交对事务的修改.
	 * @param con
	 */
	public void commit(Connection con) {
		try {
			con.commit();
		} catch (Exception e) {
		}
		// Auto-commit is turned back on whether or not the commit succeeded, leaving the
		// connection in its default mode.
		setAutoCommit(con, true);
	}

	/**
	 * 回滚事务，返回SQL语句操作前状态.
	 * @param con
	 */
	public void rollback(Connection con) {

		try {
			con.rollback();
		} catch (Exception e) {

		}
		// As in commit, auto-commit is turned back on even if the rollback failed.
		setAutoCommit(con, true);
	}

	/**
	 * 当连接池不够用时,显示连接池的明细
	 * 
	 * @param name
	 * @param more
	 * @param exceptGuid
	 * @param force
	 */
	public void showDBPoolDetailInfo(String name, String more, String exceptGuid,
			boolean force) {
		try {
			if (name.equals("default") || name.equals("")) {
				name = "jdbc/wisestudio_oa";
			}

			// Takes a snapshot of the named pool without per-connection detail; printDetail takes
			// the detailed one.
			SnapshotIF snapshot = ProxoolFacade.getSnapshot(name, false);
			if (snapshot != null) {
				// Detail is printed once active connections reach 95% of the maximum, e.g. 19
				// active with a maximum of 20, or whenever force is set; callers in this class
				// pass an empty name, so they watch the main pool.
				if (snapshot.getActiveConnectionCount() >= snapshot
						.getMaximumConnectionCount() * 0.95
						|| force) {
					printDetail("    " + hashCode() + "活动连接数："
							+ snapshot.getActiveConnectionCount() + "    "
							+ hashCode() + "可用连接数："
							+ snapshot.getAvailableConnectionCount() + "    "
							+ hashCode() + "离线连接数："
							+ snapshot.getOfflineConnectionCount() + "    "
							+ hashCode() + "最大连接数："
							+ snapshot.getMaximumConnectionCount(),exceptGuid);
				}
			} else {
				FF.log("ProxoolFacade.getSnapshot得到连接池连接信息失败，无法显示连接数信息。");
			}
		} catch (Exception e) {
			FF.log(e.getMessage());
		}
	}

	/**
	 * 输出连接池的详细的情况。
	 * 
	 * @param moreInfo
	 *            输出在明细前面的信息
	 * @param exceptGuid
	 */
	public static void printDetail(String moreInfo,String exceptGuid) {
		ConnectionPoolDefinitionIF def = null;
		try {
			
			// Always reports the main pool, whichever pool led to the call.
			def = ProxoolFacade.getConnectionPoolDefinition("jdbc/wisestudio_oa");
			SnapshotIF snapshot = ProxoolFacade.getSnapshot(def.getAlias(),
					true);
			DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			DecimalFormat DURATION_FORMAT = new DecimalFormat("0.00");

			ConnectionInfoIF[] connectionInfos = snapshot.getConnectionInfos();
			StringBuffer sb = new StringBuffer(moreInfo);
			sb.append("\r\n");

			for (int i = 0; i < connectionInfos.length; i++) {

				ConnectionInfoIF connectionInfo = connectionInfos[i];

				// Connections with status 0 are left out; each other one gets a line with id,
				// birth time, last start time, lap and requester.
				if (connectionInfo.getStatus() != 0) {
					sb.append("id:").append(connectionInfo.getId())
							.append("   ");
					sb.append("born:").append(
							TIME_FORMAT.format(connectionInfo.getBirthDate()))
							.append("   ");
					sb
							.append("laststart:")
							.append(
									(connectionInfo.getTimeLastStartActive() > 0) ? TIME_FORMAT
											.format(new Date(connectionInfo
													.getTimeLastStartActive()))
											: "-").append("   ");
					String active = "&nbsp;";
					// Lap in milliseconds: stop minus start for a finished use, e.g. started at
					// 10:00:00.000 and stopped at 10:00:02.500 gives 2500; for a connection still
					// in use, snapshot time minus start; otherwise an HTML non-breaking space.
					if (connectionInfo.getTimeLastStopActive() > 0) {
						active = String.valueOf((int) (connectionInfo
								.getTimeLastStopActive() - connectionInfo
								.getTimeLastStartActive()));
					} else if (connectionInfo.getTimeLastStartActive() > 0) {
						active = String
								.valueOf((int) (snapshot.getSnapshotDate()
										.getTime() - connectionInfo
										.getTimeLastStartActive()));
					}

					sb.append("lap:").append(active).append("   ");

					sb
							.append("request:")
							.append(
									(connectionInfo.getRequester() != null) ? connectionInfo
											.getRequester()
											: "-");
					sb.append("\r\n");
				}
			}

			FF.log(sb.toString());

		} catch (ProxoolException e) {
			FF.log(e);
		}

	}
}
