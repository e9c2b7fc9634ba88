/*
 * Turns the date separators into dots, then tries each format in turn and returns the first date
 * that a strict parse accepts.
 */
package jun.db.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 把日期文字（年月日以 . - / 分隔，可带 时:分[:秒]）转为日期，转不了时为 null。 */
public class ParserDate {

	private static final String[] PATTERNS = { "yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd HH:mm", "yyyy.MM.dd HH", "yyyy.MM.dd" };

	public static Date getDate(String s) {
		return getDate(s, PATTERNS);
	}

	/** 同上，按给出的格式依次尝试。 */
	public static Date getDate(String s, String[] patterns) {
		if (s == null)
			return null;
		s = s.trim().replace('-', '.').replace('/', '.');
		for (int i = 0; i < patterns.length; i++) {
			SimpleDateFormat sdf = new SimpleDateFormat(patterns[i]);
			sdf.setLenient(false);
			ParsePosition pp = new ParsePosition(0);
			Date d = sdf.parse(s, pp);
			// A match must use up the whole trimmed text, and non-lenient parsing rejects
			// out-of-range fields, so an impossible day gives null instead of rolling into the
			// next month.
			if (d != null && pp.getIndex() == s.length())
				return d;
		}
		return null;
	}
}
