/*
 * Converts a Gregorian date to Chinese lunar text by reading the cycle year, month, leap flag and
 * day from ICU's ChineseCalendar and mapping them onto the name tables below; getLunar builds
 * either the full year-month-day text or the short label for one day in a month view.
 */
package dalnerio.util;

import java.util.Calendar;

import com.ibm.icu.util.ChineseCalendar;

/** 农历（由 ICU 的 ChineseCalendar 推算）。 */
public class LunarUtil {

	private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
	private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
	private static final String[] MONTHS = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
	private static final String[] DAYS = { "初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十", "十一", "十二",
			"十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十", "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九",
			"三十" };

	/**
	 * 该日的农历。full 为 true 时写全，如 "甲辰年正月初五"；为 false 时只写日，如 "初五"，
	 * 每月初一写月份，如 "正月"、"闰四月"（用于月历中每天的小字）。
	 */
	public static String getLunar(Calendar cal, boolean full) {
		ChineseCalendar cc = new ChineseCalendar(cal.getTime());
		int cycleYear = cc.get(ChineseCalendar.YEAR);
		// ICU numbers lunar months from 0, so 0 picks "正" from MONTHS directly.
		int month = cc.get(ChineseCalendar.MONTH);
		boolean leap = cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
		int day = cc.get(ChineseCalendar.DAY_OF_MONTH);
		String monthName = (leap ? "闰" : "") + MONTHS[month] + "月";
		// DAY_OF_MONTH runs from 1 to at most 30, hence the shift to a 0-based index.
		String dayName = DAYS[day - 1];
		if (full) {
			// YEAR is the position in the 60-year cycle, from 1; e.g. 41 gives stem index 40 % 10
			// = 0 (甲) and branch index 40 % 12 = 4 (辰), so "甲辰年".
			String yearName = "" + STEMS.charAt((cycleYear - 1) % 10) + BRANCHES.charAt((cycleYear - 1) % 12) + "年";
			return yearName + monthName + dayName;
		}
		return day == 1 ? monthName : dayName;
	}
}
