/*
 * Rebuilds the generated occurrences of one schedule, identified by a guid, on a background
 * thread. run reads the schedule row and its item rows and deletes the previously generated run,
 * item-run and alarm rows. It then walks dates from the start until the terminate date, following
 * the repeat type, and calls AddOneDayRuns for each matching day. AddOneDayRuns buffers run rows,
 * item-run rows through addItemRun, and start and end alarms through AddOneDayAlarms into shared
 * data stores, which run then saves. CloneToCoadjutant finally copies the owner's future rows to
 * each user listed for the schedule in oa_schedule_coadjutant.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;

/**
 * 计划任务处理线程，根据不同的计划任务规则生成安排活动
 */
public class ScheduleAnalyze extends Thread {
	/**
	 * Guid of the oa_schedule row to process; every query and delete in run and CloneToCoadjutant
	 * is keyed by it.
	 */
	private String GUID;

	public ScheduleAnalyze(String guid) {
		GUID = guid;
	}

	/**
	 * 运行过程如下：找出计划任务规则，根据条件生成安排活动
	 */
	public void run() {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// Single reference instant: it bounds the deletes, decides which runs and alarms are
			// still worth inserting, and marks which rows CloneToCoadjutant copies.
			Date now = new Date();
			Calendar cal = Calendar.getInstance();
			int nowyear = cal.get(Calendar.YEAR);
			int nowmonth = cal.get(Calendar.MONTH);
			int nowday = cal.get(Calendar.DAY_OF_MONTH);

			// These three stores are never retrieved here; they only collect new rows from the
			// helper methods until the updates at the end.
			DataStore_2 runDS = DataStoreFactory.newDataStore(con, "select * from oa_schedule_run");
			runDS.setUpdateProperty("oa_schedule_run", "id", "*|~id", "id");

			DataStore_2 runItemDS = DataStoreFactory.newDataStore(con, "select * from oa_schedule_item_run");
			runItemDS.setUpdateProperty("oa_schedule_item_run", "id", "*|~id", "id");

			DataStore_2 alarmDS = DataStoreFactory.newDataStore(con, "select * from oa_schedule_alarm");
			alarmDS.setUpdateProperty("oa_schedule_alarm", "id", "*|~id", "id");

			// Doubling single quotes lets the guid sit inside the quoted SQL literals below.
			String qGuid = quoteSql(GUID);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_schedule where guid='" + qGuid + "'");
			ds.retrieve();
			// A missing or duplicated guid ends the thread here without touching any table.
			if (ds.getRowCount() != 1)
				return;

			DataStore_2 itemDs = DataStoreFactory.newDataStore(con, "select * from oa_schedule_item where guid='" + qGuid + "'");
			itemDs.retrieve();

			Date rq = (Date) ds.getValue(0, "rq");
			Date rq_full = (Date) ds.getValue(0, "rq_full");
			int rq_hour = ds.getInt(0, "rq_hour");
			int rq_minute = ds.getInt(0, "rq_minute");
			Date terminateDate = (Date) ds.getValue(0, "terminate_date");
			int repeatInterval = ds.getInt(0, "repeat_interval");
			String repeatIntervalUnit = ds.getString(0, "repeat_interval_unit");
			int repeatUntilHour = ds.getInt(0, "repeat_until_hour");
			int repeatUntilMinute = ds.getInt(0, "repeat_until_minute");
			int repeatPermit = ds.getInt(0, "repeat_permit");
			String repeat_type = ds.getString(0, "repeat_type");

			int UserID = ds.getInt(0, "user_id");
			String name = ds.getString(0, "name");

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			// This text form of now is spliced into the deletes and into CloneToCoadjutant's
			// queries as the boundary between past and future rows.
			String df = sdf.format(now);

			con.createStatement();
			// With repetition permitted, only rows starting after now are removed, so past
			// occurrences are kept; otherwise every generated row for the guid is removed and
			// rebuilt.
			if (repeatPermit == 1) {
				FF.SafeExecute(con, "delete from oa_schedule_run " + "where guid='" + qGuid + "'  and  rq_full >'" + df + "'  ");

				FF.SafeExecute(con, "delete from oa_schedule_item_run " + "where guid='" + qGuid + "'  and  rq_full >'" + df + "'  ");

				FF.SafeExecute(con, "delete from oa_schedule_alarm " + "where guid='" + qGuid + "'  and  rq_full >'" + df + "' ");
			} else {
				FF.SafeExecute(con, "delete from oa_schedule_run " + "where guid='" + qGuid + "'    ");

				FF.SafeExecute(con, "delete from oa_schedule_item_run " + "where guid='" + qGuid + "'    ");

				FF.SafeExecute(con, "delete from oa_schedule_alarm " + "where guid='" + qGuid + "'    ");
			}

			// A one-time schedule produces runs for its start date only, though the in-day repeat
			// settings still apply.
			if (repeat_type.equalsIgnoreCase("once")) {
				// 对一次性安排进行分析
				AddOneDayRuns(ds, itemDs, runDS, runItemDS, alarmDS, name, GUID, UserID, rq_full, rq, rq_hour, rq_minute, repeatPermit, repeatInterval, repeatIntervalUnit, repeatUntilHour, repeatUntilMinute, now);
			}

			if (repeat_type.equalsIgnoreCase("everyday")) {
				// 对每天驱动的安排进行分析
				Date FullEveryDate = (Date) rq_full.clone();
				// 每一天重复的天数
				int repeat_every_n_day = ds.getInt(0, "repeat_every_n_day");

				// Each pass handles one date and moves the cursor with FF.NextDay by
				// repeat_every_n_day; the loop ends once the cursor is no longer before
				// terminateDate.
				while (FullEveryDate.before(terminateDate)) {
					// The time-stripped date is stored as run_date, while FullEveryDate keeps the
					// start time for rq_full.
					Date everyDate = FF.NoTimeDate(FullEveryDate);
					AddOneDayRuns(ds, itemDs, runDS, runItemDS, alarmDS, name, GUID, UserID, FullEveryDate, everyDate, rq_hour, rq_minute, repeatPermit, repeatInterval, repeatIntervalUnit,
							repeatUntilHour, repeatUntilMinute, now);
					FullEveryDate = FF.NextDay(FullEveryDate, repeat_every_n_day);
				}
			}

			if (repeat_type.equalsIgnoreCase("everyweek")) {
				// 对每周驱动的安排进行分析
				Date FullEveryDate = (Date) rq_full.clone();

				// 每隔几周重复
				int repeat_every_n_week = ds.getInt(0, "repeat_every_n_week");

				// The list is searched for ",n,", so the stored text needs commas at both ends,
				// for example ",1,3,5,", or its first and last entries never match.
				String repeat_every_week_n = ds.getString(0, "repeat_week_n");

				while (FullEveryDate.before(terminateDate)) {
					Date everyDate = FF.NoTimeDate(FullEveryDate);
					cal.setTime(everyDate);
					// 这一天为星期几
					int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
					if (repeat_every_week_n.indexOf("," + String.valueOf(FF.WeekNo(dayOfWeek)) + ",") >= 0) {
						// 这一天应当添加
						AddOneDayRuns(ds, itemDs, runDS, runItemDS, alarmDS, name, GUID, UserID, FullEveryDate, everyDate, rq_hour, rq_minute, repeatPermit, repeatInterval, repeatIntervalUnit,
								repeatUntilHour, repeatUntilMinute, now);
					}
					// After a day whose FF.WeekNo is 7, (n - 1) * 7 extra days are skipped before
					// the normal one-day step; with n = 2 that adds 7 days so alternate weeks are
					// visited, and n = 1 adds nothing.
					if (FF.WeekNo(dayOfWeek) == 7) {
						FullEveryDate = FF.NextDay(FullEveryDate, (repeat_every_n_week - 1) * 7);
					}
					FullEveryDate = FF.NextDay(FullEveryDate, 1);

				}

			}

			if (repeat_type.equalsIgnoreCase("everymonth")) {
				// 对每月驱动的安排进行分析
				Date FullEveryDate = (Date) rq_full.clone();
				// Both lists use the same comma-wrapped form as the weekly list, with months
				// counted from 1.
				String repeat_every_month_n = ds.getString(0, "repeat_every_month_n");
				String repeat_every_month_days = ds.getString(0, "repeat_every_month_days");
				while (FullEveryDate.before(terminateDate)) {
					Date everyDate = FF.NoTimeDate(FullEveryDate);
					cal.setTime(everyDate);
					// Calendar months start at 0, so adding 1 makes January match an entry of 1.
					int month = cal.get(Calendar.MONTH) + 1;
					int day = cal.get(Calendar.DAY_OF_MONTH);
					// A date qualifies only when both its month and its day are listed; a listed
					// 31 never matches in a 30-day month because the cursor visits only real
					// dates.
					if (repeat_every_month_n.indexOf("," + String.valueOf(month) + ",") >= 0 && repeat_every_month_days.indexOf("," + String.valueOf(day) + ",") >= 0) {
						// 这一天应当添加
						AddOneDayRuns(ds, itemDs, runDS, runItemDS, alarmDS, name, GUID, UserID, FullEveryDate, everyDate, rq_hour, rq_minute, repeatPermit, repeatInterval, repeatIntervalUnit,
								repeatUntilHour, repeatUntilMinute, now);
					}
					FullEveryDate = FF.NextDay(FullEveryDate, 1);
				}
			}
			// Saves run in the order runs, alarms, item runs; the first failure throws and skips
			// the remaining saves and the cloning.
			if (runDS.update(true) == false)
				throw new Exception(runDS.getError().getMessage());

			if (alarmDS.update(true) == false)
				throw new Exception(alarmDS.getError().getMessage());

			if (runItemDS.update(true) == false)
				throw new Exception(runItemDS.getError().getMessage());

			// Cloning reads back the rows just saved for the owner, so it must come after the
			// updates.
			CloneToCoadjutant(con, this.GUID, UserID, df);
		} catch (Exception e) {
			String R = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
			return;
		} finally {
			// Reached on success, on failure, and on the early return for a bad row count.
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * 生成列表安排任务
	 * @param ds 安排任务数据源
	 * @param itemDs 安排内容数据源
	 * @param alarmDS 提示数据源
	 * @param guid 安排GUID
	 * @param userid 用户ID
	 * @param rq_full 日期(具体时分秒)
	 * @param rq 日期
	 * @param rq_hour 要执行的小时
	 * @param rq_minute 要执行的分钟
	 * @param repeatPermit 是否允许重复任务
	 * @param repeatInterval 两次重复执行任务之间间隔的时间数值
	 * @param repeatIntervalUnit 两次重复执行任务之间间隔的时间单位
	 * @param repeatUntilHour 重复执行结束的小时
	 * @param repeatUntilMinute 重复执行结束的分钟
	 * @param now 当前时间
	 * @return 生成的安排条数
	 */
	private int AddOneDayRuns(DataStore_2 ds, DataStore_2 itemDs, DataStore_2 runDS, DataStore_2 runItemDs, DataStore_2 alarmDS, String name, String guid, int userid, Date rq_full, Date rq,
			int rq_hour, int rq_minute, int repeatPermit, int repeatInterval, String repeatIntervalUnit, int repeatUntilHour, int repeatUntilMinute, Date now) {
		// Schedule-level values copied onto every run row generated for this day.
		int scheduleid = ds.getInt(0, "id");
		String parent_guid = ds.getString(0, "parent_guid");
		int parent_scheduleid = ds.getInt(0, "parent_id");
		int creator_id = ds.getInt(0, "creator_id");
		int runtimes = 0;

		Date new_rq_full = (Date) rq_full.clone();
		Date new_rq_full_end = null;

		DateTool dt = new DateTool();
		// 这一天的日期
		int dayOfrq = dt.getDayOfMonth(rq_full);
		int new_rq_hour = rq_hour;
		int new_rq_minute = rq_minute;
		Calendar cal = Calendar.getInstance();
		// Any unit other than "minute", compared case-insensitively, is treated as hours.
		int field = repeatIntervalUnit.equalsIgnoreCase("minute") ? Calendar.MINUTE : Calendar.HOUR_OF_DAY;
		int inner_xh = 0;
		for (;;) {
			// End = start + need_days + need_hour + need_minute; for example a 09:00 start with
			// need_hour 1 and need_minute 30 ends at 10:30.
			new_rq_full_end = (Date) new_rq_full.clone();
			new_rq_full_end = dt.nextDate(new_rq_full_end, ds.getInt(0, "need_days"), "day");
			new_rq_full_end = dt.nextDate(new_rq_full_end, ds.getInt(0, "need_hour"), "hour");
			new_rq_full_end = dt.nextDate(new_rq_full_end, ds.getInt(0, "need_minute"), "minute");
			// 将尚未结束的或者不能重复的添加到数据库表中,其中inner_xh用于识别将要生成的联系记录是同一个安排重复执行所产生的
			inner_xh++;
			// An occurrence is stored if it has not started or has not finished; without
			// repetition it is stored even when wholly past, which matches the full delete done in
			// run.
			if (new_rq_full.after(now) || new_rq_full_end.after(now) || repeatPermit == 0) {
				int row = runDS.insertRow(999999);
				runDS.setValue(row, "inner_xh", inner_xh);
				runDS.setValue(row, "name", name);
				runDS.setValue(row, "guid", guid);
				runDS.setValue(row, "scheduleid", scheduleid);
				runDS.setValue(row, "parent_guid", parent_guid);
				runDS.setValue(row, "parent_scheduleid", parent_scheduleid);
				runDS.setValue(row, "creator_id", creator_id);
				runDS.setValue(row, "user_id", userid);
				runDS.setValue(row, "rq_full", new_rq_full);
				runDS.setValue(row, "rq_full_end", new_rq_full_end);
				runDS.setValue(row, "run_date", rq);
				runDS.setValue(row, "beginhour", new_rq_hour);
				runDS.setValue(row, "beginminute", new_rq_minute);

				// A fresh runguid links this run to its item-run rows; CloneToCoadjutant later
				// swaps it for a new one per user.
				String runguid = DataStoreFactory.newGUID();
				runDS.setValue(row, "runguid", runguid);

				// Records how many item rows addItemRun creates for this run.
				runDS.setValue(row, "subitemcount", itemDs.getRowCount());
				runDS.setValue(row, "state", 0.0);
				addItemRun(itemDs, runItemDs, runguid, userid);
				runtimes++;
				// 处理提醒
				AddOneDayAlarms(ds, alarmDS, guid, scheduleid, userid, new_rq_full, now, "");

				// 处理结束前提醒
				AddOneDayAlarms(ds, alarmDS, guid, scheduleid, userid, new_rq_full_end, now, "2");
			}

			// Without repetition each day yields at most one run.
			if (repeatPermit == 0) {
				// 不允许多次重复
				break;
			}

			// 允许重复执行，计算时间
			cal.setTime(new_rq_full);
			// The next repeat starts repeatInterval units after the current start, not after its
			// end.
			cal.add(field, repeatInterval);
			new_rq_full = cal.getTime();
			new_rq_hour = cal.get(Calendar.HOUR_OF_DAY);
			new_rq_minute = cal.get(Calendar.MINUTE);

			// Repeats continue only on the same day, up to repeatUntilHour:repeatUntilMinute
			// inclusive; for example a 09:00 start, a 2-hour interval and an 13:30 limit give
			// 09:00, 11:00 and 13:00, and 15:00 ends the loop.
			if (cal.get(Calendar.DAY_OF_MONTH) == dayOfrq) {
				if (new_rq_hour < repeatUntilHour) {
					continue;
				}
				if (new_rq_hour > repeatUntilHour) {
					break;
				}
				if (new_rq_hour == repeatUntilHour) {
					if (new_rq_minute > repeatUntilMinute) {
						break;
					}
				}
			} else {
				// 超过了当天，结束
				break;
			}
		}
		return runtimes;
	}

	private void addItemRun(DataStore_2 itemDs, DataStore_2 runItemDs, String runguid, int userid) {
		// Adds one row per schedule item under the given runguid, so an empty item list adds none
		// and subitemcount is 0.
		for (int i = 0; i < itemDs.getRowCount(); i++) {
			int row = runItemDs.insertRow(99999);
			runItemDs.setValue(row, "guid", itemDs.getString(i, "guid"));
			runItemDs.setValue(row, "scheduleid", itemDs.getString(i, "scheduleid"));
			runItemDs.setValue(row, "itemid", itemDs.getString(i, "id"));
			runItemDs.setValue(row, "runguid", runguid);
			runItemDs.setValue(row, "state", 0.0);
			runItemDs.setValue(row, "user_id", userid);
		}
	}

	/**
	 * 为一次提醒生成需要的行
	 * @param ds
	 * @param alarmDS
	 * @param guid
	 * @param scheduleid
	 * @param userid
	 * @param rq_full
	 * @param now
	 * @param suffix 附加后缀，如： 2
	 */
	private void AddOneDayAlarms(DataStore_2 ds, DataStore_2 alarmDS, String guid, int scheduleid, int userid, Date rq_full, Date now, String suffix) {
		// An empty suffix reads the start-alarm columns, and "2" reads the matching end-alarm
		// columns.
		int alarm_ahead_days = ds.getInt(0, "alarm_ahead_days" + suffix);// 提前的天数
		int alarm_ahead_hour = ds.getInt(0, "alarm_ahead_hour" + suffix);
		int alarm_ahead_minute = ds.getInt(0, "alarm_ahead_minute" + suffix);

		int alarm_interval_days = ds.getInt(0, "alarm_interval_days" + suffix);// 再次提醒的间隔天数
		int alarm_interval_hour = ds.getInt(0, "alarm_interval_hour" + suffix);
		int alarm_interval_minute = ds.getInt(0, "alarm_interval_minute" + suffix);
		int alarm_repeat_maxtimes = ds.getInt(0, "alarm_repeat_maxtimes" + suffix);
		// A maximum of 0 or a zero lead time disables this alarm kind entirely.
		if (alarm_repeat_maxtimes == 0)
			// 不提前通知
			return;
		if (alarm_ahead_days + alarm_ahead_hour + alarm_ahead_minute == 0)
			// 不提前通知
			return;

		// With no interval the loop body runs once, so exactly one alarm is produced.
		if (alarm_interval_days + alarm_interval_hour + alarm_interval_minute == 0) {
			// 再次提醒间隔数为0时，强制不重复执行提醒
			alarm_interval_days = alarm_ahead_days;
			alarm_interval_hour = alarm_ahead_hour;
			alarm_interval_minute = alarm_ahead_minute;
			alarm_repeat_maxtimes = 1;
		}

		Date FullAlarmDate = (Date) rq_full.clone();

		Calendar cal = Calendar.getInstance();
		cal.setTime(FullAlarmDate);
		// First alarm = target minus lead time; for example a 10:00 target with a 15-minute lead
		// gives 09:45.
		cal.add(Calendar.DAY_OF_MONTH, -alarm_ahead_days);
		cal.add(Calendar.HOUR, -alarm_ahead_hour);
		cal.add(Calendar.MINUTE, -alarm_ahead_minute);

		FullAlarmDate = cal.getTime();
		boolean unLimited = false;
		// A negative maximum means unlimited, capped at 999 passes and stopped at the target time
		// below.
		if (alarm_repeat_maxtimes < 0) {
			alarm_repeat_maxtimes = 999;
			// 无限次
			unLimited = true;
		}
		String info = ds.getString(0, "alarm_info" + suffix);
		// An empty alarm text falls back to the schedule name.
		if (info.trim().equals("")) {
			info = ds.getString(0, "name");
		}

		// The text is prefixed with the target time and a start or end marker chosen by the
		// suffix.
		info = FF.Get_yyyyMMdd_HHmm_FormatedDate(rq_full) + ((suffix.equals("") ? "将开始：" : "将结束：") + info);
		for (int i = 0; i < alarm_repeat_maxtimes; i++) {
			// Past alarm times are skipped but still advance the loop, so later steps can still be
			// inserted.
			if (FullAlarmDate.after(now)) {
				// 时间之后再添加，否则不添加，减少大量的无用的数据
				int row = alarmDS.insertRow(99999);
				alarmDS.setValue(row, "guid", guid);
				alarmDS.setValue(row, "scheduleid", scheduleid);
				alarmDS.setValue(row, "user_id", userid);
				alarmDS.setValue(row, "rq_full", FullAlarmDate);
				alarmDS.setValue(row, "alarm_date", FF.NoTimeDate(FullAlarmDate));
				// cal still holds FullAlarmDate, so hour and minute match rq_full.
				alarmDS.setValue(row, "beginhour", cal.get(Calendar.HOUR_OF_DAY));
				alarmDS.setValue(row, "beginminute", cal.get(Calendar.MINUTE));
				alarmDS.setValue(row, "alarm_info", info);

				alarmDS.setValue(row, "byemail", ds.getString(0, "alarm_by_email" + suffix));
				alarmDS.setValue(row, "bychat", ds.getString(0, "alarm_by_chat" + suffix));
				alarmDS.setValue(row, "bysms", ds.getString(0, "alarm_by_sms" + suffix));
				alarmDS.setValue(row, "alsomailto", ds.getString(0, "alsomailto" + suffix));
				alarmDS.setValue(row, "alsosmsto", ds.getString(0, "alsosmsto" + suffix));
			}

			// 继续向后循环
			cal.add(Calendar.DAY_OF_MONTH, alarm_interval_days);
			cal.add(Calendar.HOUR, alarm_interval_hour);
			cal.add(Calendar.MINUTE, alarm_interval_minute);
			FullAlarmDate = cal.getTime();
			// Only the unlimited case stops at the target; for example a 10:00 target, a 30-minute
			// lead and a 10-minute interval give 09:30, 09:40 and 09:50, because 10:00 is not
			// before the target. A positive count always runs exactly that many steps.
			if (unLimited) {
				if (!FullAlarmDate.before(rq_full)) {
					// 向前走至已经没有必要了，即抵达安排开始时间
					break;
				}
			}
		}
	}

	/**
	 * 为授予了权限的人的日程表添加安排
	 * @param con
	 */
	private void CloneToCoadjutant(Connection con, String guid, int userid, String after) {
		String qGuid = quoteSql(guid);
		// Loads the owner's future runs; the same buffer is rewritten and saved once for each
		// coadjutant.
		DataStore_2 dsRun = DataStoreFactory.newDataStore(con, "select  * from oa_schedule_run where guid='" + qGuid + "'  and user_id=" + String.valueOf(userid) + " and  rq_full>'" + after
				+ "'");
		dsRun.setUpdateProperty("oa_schedule_run", "id", "*|~id", "id");
		dsRun.retrieve();

		// Item runs are selected through their parent runs, using the same time boundary.
		DataStore_2 dsItemRun = DataStoreFactory.newDataStore(con, "select  * from oa_schedule_item_run where guid='" + qGuid + "'  and user_id=" + String.valueOf(userid)
				+ " and  runguid in ( " + "select  runguid  from oa_schedule_run where guid='" + qGuid + "'  and user_id=" + String.valueOf(userid) + " and  rq_full>'" + after + "'" + " ) ");
		dsItemRun.setUpdateProperty("oa_schedule_item_run", "id", "*|~id", "id");
		dsItemRun.retrieve();

		DataStore_2 dsAlarm = DataStoreFactory.newDataStore(con, "select  * from oa_schedule_alarm  where guid='" + qGuid + "'  and user_id=" + String.valueOf(userid) + " and  rq_full>'" + after
				+ "'");
		dsAlarm.setUpdateProperty("oa_schedule_alarm", "id", "*|~id|~alsomailto|~alsosmsto|", "id");
		dsAlarm.retrieve();

		DataStore_2 dsCoadjutant = DataStoreFactory.newDataStore(con, "select * from oa_schedule_coadjutant where guid='" + qGuid + "'");
		dsCoadjutant.retrieve();
		try {
			// Maps each runguid in dsRun to the new runguid given to its copy, so item runs can
			// follow their run.
			HashMap<String, String> runGuidMap = new HashMap<String, String>();
			con.createStatement();
			for (int i = 0; i < dsCoadjutant.getRowCount(); i++) {
				// Deletes item runs first, because their delete selects runguids from
				// oa_schedule_run rows that the next statement removes.
				int cid = dsCoadjutant.getInt(i, "user_id");

				// 将这个人的记录先全部清掉
				FF.SafeExecute(con, "delete from oa_schedule_item_run  where  guid='" + qGuid + "' and user_id=" + String.valueOf(cid) + " and  runguid in (" + "select runguid from oa_schedule_run  where  guid='"
						+ qGuid + "' and user_id=" + String.valueOf(cid) + " and  rq_full>'" + after + "'" + ")   ");

				FF.SafeExecute(con, "delete from oa_schedule_run  where  guid='" + qGuid + "' and user_id=" + String.valueOf(cid) + " and  rq_full>'" + after + "'");

				FF.SafeExecute(con, "delete from oa_schedule_alarm  where  guid='" + qGuid + "' and user_id=" + String.valueOf(cid) + " and  rq_full>'" + after + "'");

				// 将任务生成表的安排复制到这干排记录中
				runGuidMap.clear();
				for (int m = 0; m < dsRun.getRowCount(); m++) {
					dsRun.setValue(m, "user_id", cid);
					String currentRunGuid = dsRun.getString(m, "runguid");
					String newRunGuid = DataStoreFactory.newGUID();
					runGuidMap.put(currentRunGuid, newRunGuid);

					dsRun.setValue(m, "runguid", newRunGuid);
					// The row status is set to 3 before update so the rewritten rows are saved for
					// this user instead of being left as retrieved.
					dsRun.getPrimaryBuffer().getRow(m).setRowStatus(3);

				}

				dsRun.update(true);

				// 将子表也复制一下
				for (int m = 0; m < dsItemRun.getRowCount(); m++) {
					dsItemRun.setValue(m, "user_id", cid);
					// Looks up the copy's runguid by the runguid this item row currently holds.
					dsItemRun.setValue(m, "runguid", runGuidMap.get(dsItemRun.getString(m, "runguid")));
					dsItemRun.getPrimaryBuffer().getRow(m).setRowStatus(3);
				}
				dsItemRun.update(true);

				// 将提醒也复制了
				for (int k = 0; k < dsAlarm.getRowCount(); k++) {
					// Alarms carry no runguid, so only user_id changes.
					dsAlarm.setValue(k, "user_id", cid);

					dsAlarm.getPrimaryBuffer().getRow(k).setRowStatus(3);
				}
				dsAlarm.update(true);
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the rest of run finishes normally.
			FF.log("CloneToCoadjutant发生错误：" + e.getMessage());
		}
	}

	private static String quoteSql(String value) {
		// Doubles single quotes for SQL literals; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
}
