/*
 * Recomputes, entirely in SQL, the elapsed days and on-time status of open rows (state=0) in
 * oa_mywork and oa_mywork_process that are not yet stamped today, and expands group ids into a
 * user id list. Each recompute method has its own volatile flag: a call made while it is set logs
 * and returns true without touching data, and the flag is cleared in finally. The three updates in
 * a method share one filter on laststatisticsdateint and must run in order, stamping last.
 */
package dalnerio.flow.statistics;

import java.sql.Connection;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class StatisticsUtil {
	public static volatile boolean UnOverStatistics_doing = false;

	public static volatile boolean UnOverStatistics2_doing = false;

	public static boolean UnOverStatistics(Connection con, int unit) {
		if (UnOverStatistics_doing) {
			FF.log("正在做UnOverStatistics，不允许也不需要重复执行。");
			return true;
		}
		UnOverStatistics_doing = true;
		boolean b = true;
		try {
			TimeMark tm = new TimeMark();
			tm.stamp("计算未办结工作效率开始");

			// Today as a yyyyMMdd integer, so a row stamped on any earlier day holds a smaller
			// value and matches the filter.
			int lastStatisticsDateInt = FF.Get_yyyyMMdd_DateInt(new Date());

			/**
			 * 更新今天尚未统计的未办结工作的实际天数、是否按时及统计日期
			 */

			String sql = "	update oa_mywork  set  realdays=  round( "
					+ DBFunction.dbf_daysBetween(con, "rq", DBFunction.dbf_getDate(con)) + " ,0) -  "
					+ "  ( select count( distinct holiday ) from oa_workcalendar where  " + " holiday >="
					+ DBFunction.dbf_isnull(con) + "(rq, " + DBFunction.dbf_getDate(con) + ") and  holiday<= " + DBFunction.dbf_getDate(con) + "  ) " +

					" where state=0 and laststatisticsdateint< " + lastStatisticsDateInt;
			// realdays is the rounded day count from rq to the current date minus the distinct
			// oa_workcalendar holidays in that span; 10 days containing 3 holidays give 7.
			FF.log(sql);
			FF.SafeExecute(con, sql);

			// ontime is 2 when realdays exceeds rateddays, 3 when below, 1 when equal; realdays 7
			// against rateddays 5 gives 2.
			sql = " update oa_mywork   set  ontime = case  when  realdays > rateddays  then 2    when  realdays < rateddays  then 3  else 1     end    where state=0 and laststatisticsdateint< "
					+ lastStatisticsDateInt;
			FF.log(sql);
			FF.SafeExecute(con, sql);

			// Stamping must come last: once laststatisticsdateint equals today the rows stop
			// matching, and the two updates above would skip them.
			sql = " update oa_mywork   set  laststatisticsdateint=" + lastStatisticsDateInt + " , laststatisticsdate=" + DBFunction.dbf_getDate(con) + "  where state=0 and laststatisticsdateint< "
					+ lastStatisticsDateInt;
			FF.log(sql);
			FF.SafeExecute(con, sql);

			tm.stamp("计算未办结工作效率完成");
		} finally {
			UnOverStatistics_doing = false;
		}

		return b;
	}

	public static boolean UnOverStatistics2(Connection con, int unit) {

		if (UnOverStatistics2_doing) {
			FF.log("正在做UnOverStatistics2，不允许也不需要重复执行。");
			return true;
		}
		UnOverStatistics2_doing = true;
		boolean b = true;

		try {
			TimeMark tm = new TimeMark();
			tm.stamp("计算个人未办结工作效率开始");

			int lastStatisticsDateInt = FF.Get_yyyyMMdd_DateInt(new Date());

			/**
			 * 更新今天尚未统计的未办结受理步骤的实际天数、是否按时及统计日期
			 */

			String sql = "	update oa_mywork_process set   laststatisticsdateint =0 where  laststatisticsdateint is null ";
			// A null laststatisticsdateint never satisfies the SQL < comparison, so nulls become 0
			// first and those rows get recomputed.
			FF.log(sql);
			FF.SafeExecute(con, sql);

			sql = "	update oa_mywork_process set  realdays=  round( " + DBFunction.dbf_daysBetween(con, "commitdate", DBFunction.dbf_getDate(con)) + " ,0) -  "
					+ "  ( select count( distinct holiday ) from oa_workcalendar where  " + " holiday >="
					+ DBFunction.dbf_isnull(con) + "(commitdate, " + DBFunction.dbf_getDate(con) + ") and  holiday<= " + DBFunction.dbf_getDate(con) + "  ) " +

					" where state=0 and laststatisticsdateint< " + lastStatisticsDateInt;
			FF.log(sql);
			FF.SafeExecute(con, sql);

			sql = " update oa_mywork_process  set  ontime = case  when  realdays > rateddays  then 2    when  realdays < rateddays  then 3  else 1     end    where state=0 and laststatisticsdateint< "
					+ lastStatisticsDateInt;
			FF.log(sql);
			FF.SafeExecute(con, sql);

			sql = " update oa_mywork_process  set  laststatisticsdateint=" + lastStatisticsDateInt + " , laststatisticsdate=" + DBFunction.dbf_getDate(con) + "  where state=0 and laststatisticsdateint< "
					+ lastStatisticsDateInt;
			FF.log(sql);
			FF.SafeExecute(con, sql);

			tm.stamp("计算个人未办结受理步骤的工作效率完成");
		} finally {
			UnOverStatistics2_doing = false;
		}

		return b;
	}

	/**
	 * Blank input gives ""; otherwise each userid of a non-group member (isgroup=0) of the listed
	 * groups is added with a leading comma, e.g. ",12,15".
	 */
	public static String getGroupUserList(Connection con, String groupids) {
		if (groupids.trim().equals(""))
			return "";
		// the group ids are written into the SQL text, so only a list of numbers is accepted
		if (!isIdList(groupids)) {
			throw new IllegalArgumentException("invalid group id list");
		}

		StringBuffer sb = new StringBuffer(1024);
		// The literal 0 comes first, so groupids is expected to begin with a comma: ",3,7" becomes
		// "in ( 0,3,7 )".
		DataStore_2 ds = DataStoreFactory.newDataStore(con, " select   userid    from oa_group_user   where    groupid  in ( 0" + groupids + " )  and  isgroup=0  ");
		ds.retrieve();
		for (int i = 0; i < ds.getRowCount(); i++) {
			sb.append(",").append(ds.getString(i, "userid"));
		}
		return sb.toString();
	}

	/**
	 * Accepts comma-separated integers with an optional minus sign and skips empty pieces, so ",3,
	 * 7" passes and ",3,x" fails.
	 */
	private static boolean isIdList(String ids) {
		for (String id : ids.split(",")) {
			String t = id.trim();
			if (t.length() > 0 && !t.matches("-?\\d+"))
				return false;
		}
		return true;
	}
}
