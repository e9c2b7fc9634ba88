/*
 * Contract for the date helper that form, task and SMS scripts reach through getDateTool().
 * DateTool implements it on java.util.Calendar, with months 1-12 and weekdays numbered from Monday
 * as 1.
 */
package dalnerio.flow.applet;

import java.util.Date;

/**
 * 日期工具：表单、任务和短信服务的脚本通过 getDateTool() 取得。
 * 月份为 1-12；星期为 1（星期一）到 7（星期日）；日期文字的格式为 yyyy.MM.dd。
 */
public interface DateToolI {

	public Date createDate(int year, int month, int day);

	public Date createDate(String year, String month, String day);

	public Date createDate(String year, String month, String day, String hour, String minute, String second);

	public String date2yyyymmdd(Date d);

	public Date yyyyMMdd2Date(String s);

	public Date toDate(String s);

	public String formatDate(Date d, String format);

	public String formatDate(String d, String format);

	public int getYear(Date d);

	public int getMonth(Date d);

	public int getDayOfMonth(Date d);

	public int getDayOfWeek(Date d);

	public int getDayOfYear(Date d);

	public int getWeekOfMonth(Date d);

	public int getWeekOfYear(Date d);

	public int getHourOfDay(Date d);

	public int getMinute(Date d);

	public int getSecond(Date d);

	public Date nextDate(Date d, int n);

	public Date nextDate(Date d, int n, String what);

	/**
	 * In DateTool this counts calendar days between local dates in the system zone and ignores the
	 * time of day.
	 */
	public int daysBetween(Date big, Date small);

	public long hoursBetween(Date big, Date small);

	public long minutesBetween(Date big, Date small);

	/**
	 * In DateTool the long millisecond difference is narrowed to int.
	 */
	public int secondsBetween(Date big, Date small);

	public boolean isAfterDate(Date d1, Date d2);

	public boolean isBeforeDate(Date d1, Date d2);
}
