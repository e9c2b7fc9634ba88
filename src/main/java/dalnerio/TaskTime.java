/*
 * Stores the window as minutes since midnight; In compares a date's hour and minute and ignores
 * seconds.
 */
package dalnerio;

import java.util.Calendar;
import java.util.Date;

/**
 * 一天中的一个时段 [开始时:分, 结束时:分]（含两端）。结束早于开始时表示跨过午夜。
 */
public class TaskTime {

	int start;
	int end;

	public TaskTime(int startHour, int startMinute, int endHour, int endMinute) {
		start = startHour * 60 + startMinute;
		end = endHour * 60 + endMinute;
	}

	public boolean In(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		int t = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		if (start <= end)
			return t >= start && t <= end;
		// For example, 22:00–06:00 is (1320, 360): 23:30 (1410) and 05:00 (300) are inside it.
		return t >= start || t <= end;
	}
}
