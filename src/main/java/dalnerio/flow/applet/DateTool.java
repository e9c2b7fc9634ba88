/*
 * Implements DateToolI on top of java.util Calendar and SimpleDateFormat, and converts to 1-based
 * months and Monday-first weekday numbers at the interface. Each query builds a new
 * GregorianCalendar in the default time zone and locale through cal, so calls share no state. Text
 * is parsed by ParserDate with the PATTERNS list.
 */
package dalnerio.flow.applet;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jun.db.util.ParserDate;

/**
 * 日期工具。月份为 1-12；星期为 1（星期一）到 7（星期日）；date2yyyymmdd 的格式为 yyyy.MM.dd。
 */
public class DateTool implements DateToolI {

	/**
	 * Handed whole to ParserDate.getDate. It holds dotted forms, from milliseconds down to the
	 * date alone, plus compact yyyyMMdd.
	 */
	private static final String[] PATTERNS = { "yyyy.MM.dd HH:mm:ss.SSS", "yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd HH:mm",
			"yyyy.MM.dd HH", "yyyy.MM.dd", "yyyyMMdd" };

	/**
	 * A new calendar on each call, in the default zone and locale, so WEEK_OF_YEAR and
	 * WEEK_OF_MONTH follow that locale's week rules. A null date makes setTime throw.
	 */
	private Calendar cal(Date d) {
		Calendar c = new GregorianCalendar();
		c.setTime(d);
		return c;
	}

	public Date createDate(int year, int month, int day) {
		// Calendar months are 0-based, so month 1 becomes 0. The lenient calendar rolls over
		// values out of range: month 2, day 30 in a non-leap year lands in early March.
		Calendar c = new GregorianCalendar(year, month - 1, day);
		return c.getTime();
	}

	public Date createDate(String year, String month, String day) {
		return createDate(year, month, day, "0", "0", "0");
	}

	public Date createDate(String year, String month, String day, String hour, String minute, String second) {
		Calendar c = new GregorianCalendar(toInt(year), toInt(month) - 1, toInt(day), toInt(hour), toInt(minute),
				toInt(second));
		return c.getTime();
	}

	/**
	 * Null or blank text gives 0, so createDate(y, m, d) ends up at midnight.
	 */
	private static int toInt(String s) {
		if (s == null)
			return 0;
		s = s.trim();
		if (s.length() == 0)
			return 0;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// Decimal text is truncated, so "12.7" gives 12. Text that is not a number at all
			// throws NumberFormatException from this second parse.
			return (int) Double.parseDouble(s);
		}
	}

	public String date2yyyymmdd(Date d) {
		if (d == null)
			return "";
		// A new formatter on each call, because SimpleDateFormat keeps mutable state.
		return new SimpleDateFormat("yyyy.MM.dd").format(d);
	}

	/** 年月日可用 . - / 分隔，也可以是 yyyyMMdd，可带时间；转不了时为 null。 */
	public Date yyyyMMdd2Date(String s) {
		return toDate(s);
	}

	public Date toDate(String s) {
		return ParserDate.getDate(s, PATTERNS);
	}

	public String formatDate(Date d, String format) {
		if (d == null)
			return "";
		return new SimpleDateFormat(format).format(d);
	}

	public String formatDate(String d, String format) {
		return formatDate(toDate(d), format);
	}

	public int getYear(Date d) {
		return cal(d).get(Calendar.YEAR);
	}

	public int getMonth(Date d) {
		return cal(d).get(Calendar.MONTH) + 1;
	}

	public int getDayOfMonth(Date d) {
		return cal(d).get(Calendar.DAY_OF_MONTH);
	}

	public int getDayOfWeek(Date d) {
		// DAY_OF_WEEK counts Sunday as 1 and Saturday as 7. Subtracting 1 gives Monday 1 through
		// Saturday 6, and Sunday's 0 is then mapped to 7.
		int w = cal(d).get(Calendar.DAY_OF_WEEK) - 1;
		return w == 0 ? 7 : w;
	}

	public int getDayOfYear(Date d) {
		return cal(d).get(Calendar.DAY_OF_YEAR);
	}

	public int getWeekOfMonth(Date d) {
		return cal(d).get(Calendar.WEEK_OF_MONTH);
	}

	public int getWeekOfYear(Date d) {
		return cal(d).get(Calendar.WEEK_OF_YEAR);
	}

	public int getHourOfDay(Date d) {
		return cal(d).get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute(Date d) {
		return cal(d).get(Calendar.MINUTE);
	}

	public int getSecond(Date d) {
		return cal(d).get(Calendar.SECOND);
	}

	public Date nextDate(Date d, int n) {
		return nextDate(d, n, "day");
	}

	/** what: year, month, week, day, hour, minute, second。 */
	public Date nextDate(Date d, int n, String what) {
		Calendar c = cal(d);
		// A null unit means days. Matching is by prefix, so "years" or "Months" also work, and any
		// unknown word falls back to days.
		String w = what == null ? "day" : what.trim().toLowerCase();
		int field;
		if (w.startsWith("year"))
			field = Calendar.YEAR;
		else if (w.startsWith("month"))
			field = Calendar.MONTH;
		else if (w.startsWith("week"))
			field = Calendar.WEEK_OF_YEAR;
		else if (w.startsWith("hour"))
			field = Calendar.HOUR_OF_DAY;
		else if (w.startsWith("minute"))
			field = Calendar.MINUTE;
		else if (w.startsWith("second"))
			field = Calendar.SECOND;
		else
			field = Calendar.DAY_OF_MONTH;
		// Calendar.add carries into larger fields and clamps the day, so one month after the 31st
		// lands on the last day of the shorter month.
		c.add(field, n);
		return c.getTime();
	}

	/** 相差的日历天数（只比年月日）。 */
	public int daysBetween(Date big, Date small) {
		java.time.ZoneId z = java.time.ZoneId.systemDefault();
		// Both instants are first reduced to local dates in the system zone, so 23:59 on one day
		// and 00:01 on the next count as 1. The result is negative when big is earlier than small.
		return (int) java.time.temporal.ChronoUnit.DAYS.between(java.time.Instant.ofEpochMilli(small.getTime()).atZone(z).toLocalDate(),
				java.time.Instant.ofEpochMilli(big.getTime()).atZone(z).toLocalDate());
	}

	public long hoursBetween(Date big, Date small) {
		// Integer division truncates toward zero, so 90 minutes gives 1 hour and -90 minutes gives
		// -1.
		return (big.getTime() - small.getTime()) / (60L * 60 * 1000);
	}

	public long minutesBetween(Date big, Date small) {
		return (big.getTime() - small.getTime()) / (60L * 1000);
	}

	public int secondsBetween(Date big, Date small) {
		// The long quotient is narrowed to int, which holds spans of up to about 68 years of
		// seconds.
		return (int) ((big.getTime() - small.getTime()) / 1000L);
	}

	public boolean isAfterDate(Date d1, Date d2) {
		return d1.after(d2);
	}

	public boolean isBeforeDate(Date d1, Date d2) {
		return d1.before(d2);
	}
}
