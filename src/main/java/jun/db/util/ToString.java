/*
 * Formats numbers with DecimalFormat and dates with SimpleDateFormat, and rewrites form date masks
 * into SimpleDateFormat patterns.
 */
package jun.db.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 数值、日期转为显示用的字符串。 */
public class ToString {

	/** 保留 decimalCount 位小数（四舍五入），showComma 时每三位加逗号，如 1,234.50。 */
	public static String double2String(double d, boolean showComma, int decimalCount) {
		StringBuilder p = new StringBuilder(showComma ? "#,##0" : "0");
		if (decimalCount > 0) {
			p.append('.');
			for (int i = 0; i < decimalCount; i++)
				p.append('0');
		}
		DecimalFormat df = new DecimalFormat(p.toString());
		// HALF_UP rounds ties away from zero, so 0.125 with two decimals gives 0.13; a
		// decimalCount of zero or less gives no decimal point.
		df.setRoundingMode(java.math.RoundingMode.HALF_UP);
		return df.format(d);
	}

	/**
	 * 把表单中的日期掩码（如 YYYY.MM.DD、YYYY-MM-DD HH:MM:SS）转为 SimpleDateFormat 的格式：
	 * 年 y、日 d、秒 s 用小写；时以后出现的 MM / mm 是分钟，其余的是月份。
	 */
	public static String convertDateMask(String mask) {
		if (mask == null)
			return "";
		StringBuilder sb = new StringBuilder(mask.length());
		// Set at the first H or h and never cleared, so every later M or m means minutes; an h is
		// kept as written, and SimpleDateFormat reads it as a 12-hour clock.
		boolean afterHour = false;
		for (int i = 0; i < mask.length(); i++) {
			char c = mask.charAt(i);
			switch (c) {
			case 'Y':
			case 'y':
				sb.append('y');
				break;
			case 'D':
			case 'd':
				sb.append('d');
				break;
			case 'S':
			case 's':
				sb.append('s');
				break;
			case 'H':
			case 'h':
				afterHour = true;
				sb.append(c);
				break;
			case 'M':
			case 'm':
				sb.append(afterHour ? 'm' : 'M');
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String date2String(Date d, String format) {
		if (d == null)
			return "";
		// Builds a new formatter on every call; a null date gives an empty string.
		return new SimpleDateFormat(format).format(d);
	}
}
