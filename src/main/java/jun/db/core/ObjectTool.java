package jun.db.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Value conversions shared by the data layer and its callers.
 */
public class ObjectTool {

	/**
	 * Converts v to the class named by className (java.lang.String, java.lang.Integer, java.lang.Long,
	 * java.lang.Double, java.lang.Float, java.lang.Short, java.lang.Byte, java.lang.Boolean,
	 * java.math.BigDecimal, java.math.BigInteger, java.util.Date, java.sql.Date, java.sql.Time,
	 * java.sql.Timestamp, [B for byte[]). Returns null when v is null or can not be converted.
	 */
	public static Object ChangeType(Object v, String className) {
		if (v == null || className == null)
			return null;
		try {
			v = plain(v);
			if (v == null)
				return null;
			String c = className.trim();
			if (c.equals("java.lang.String") || c.equals("String") || c.equals("string"))
				return toStr(v);
			if (c.equals("java.lang.Object"))
				return v;
			if (c.equals("java.lang.Boolean") || c.equals("boolean")) {
				if (v instanceof Boolean)
					return v;
				if (v instanceof Number)
					return Boolean.valueOf(((Number) v).doubleValue() != 0);
				String s = v.toString().trim();
				if (s.length() == 0)
					return null;
				return Boolean.valueOf(toBool(s));
			}
			if (c.equals("java.util.Date") || c.equals("java.sql.Timestamp") || c.equals("java.sql.Date")
					|| c.equals("java.sql.Time")) {
				Date d = toDate(v);
				if (d == null)
					return null;
				if (c.equals("java.sql.Timestamp"))
					return (d instanceof java.sql.Timestamp) ? d : new java.sql.Timestamp(d.getTime());
				if (c.equals("java.sql.Date"))
					return (d instanceof java.sql.Date) ? d : new java.sql.Date(d.getTime());
				if (c.equals("java.sql.Time"))
					return (d instanceof java.sql.Time) ? d : new java.sql.Time(d.getTime());
				return d;
			}
			if (c.equals("[B") || c.equals("byte[]")) {
				if (v instanceof byte[])
					return v;
				return v.toString().getBytes("UTF-8");
			}
			BigDecimal n = toDecimal(v);
			if (n == null)
				return null;
			if (c.equals("java.math.BigDecimal"))
				return n;
			if (c.equals("java.lang.Double") || c.equals("double"))
				return Double.valueOf(n.doubleValue());
			if (c.equals("java.lang.Integer") || c.equals("int"))
				return Integer.valueOf(n.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
			if (c.equals("java.lang.Long") || c.equals("long"))
				return Long.valueOf(n.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
			if (c.equals("java.lang.Float") || c.equals("float"))
				return Float.valueOf(n.floatValue());
			if (c.equals("java.lang.Short") || c.equals("short"))
				return Short.valueOf(n.setScale(0, BigDecimal.ROUND_HALF_UP).shortValue());
			if (c.equals("java.lang.Byte") || c.equals("byte"))
				return Byte.valueOf(n.setScale(0, BigDecimal.ROUND_HALF_UP).byteValue());
			if (c.equals("java.math.BigInteger"))
				return n.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger();
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/** "true", "1", "yes", "y", "on", "t", "是" and "真" are true; anything else is false. */
	public static boolean toBool(String s) {
		if (s == null)
			return false;
		String t = s.trim().toLowerCase();
		return t.equals("true") || t.equals("1") || t.equals("yes") || t.equals("y") || t.equals("on")
				|| t.equals("t") || t.equals("是") || t.equals("真") || t.equals("-1");
	}

	/** The integer value of s ("12", " 12.0 "); 0 when s is not a number. */
	public static int toInt(String s) {
		BigDecimal d = toDecimal(s);
		if (d == null)
			return 0;
		return d.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
	}

	/** The date that text s stands for (the forms parseDate reads, RFC 822 dates of RSS feeds too); null if none. */
	public static Date String2Date(String s) {
		return parseDate(s);
	}

	// ------------------------------------------------------------------ helpers of the data layer

	/** Reads CLOB values into String and BLOB values into byte[]. */
	static Object plain(Object v) throws Exception {
		if (v instanceof Clob) {
			Clob c = (Clob) v;
			long n = c.length();
			return n == 0 ? "" : c.getSubString(1, (int) n);
		}
		if (v instanceof Blob) {
			Blob b = (Blob) v;
			long n = b.length();
			return n == 0 ? new byte[0] : b.getBytes(1, (int) n);
		}
		if (v instanceof char[])
			return new String((char[]) v);
		return v;
	}

	/** A BigDecimal for numbers, booleans and numeric text; null otherwise. */
	static BigDecimal toDecimal(Object v) {
		if (v == null)
			return null;
		if (v instanceof BigDecimal)
			return (BigDecimal) v;
		if (v instanceof BigInteger)
			return new BigDecimal((BigInteger) v);
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
			return BigDecimal.valueOf(((Number) v).longValue());
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return null;
			return new BigDecimal(Double.toString(d));
		}
		if (v instanceof Number)
			return new BigDecimal(v.toString());
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		if (v instanceof Date)
			return BigDecimal.valueOf(((Date) v).getTime());
		String s = v.toString().trim();
		if (s.length() == 0)
			return null;
		s = s.replace(",", "");
		if (s.startsWith("+"))
			s = s.substring(1);
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static double toDouble(Object v) {
		BigDecimal d = toDecimal(v);
		return d == null ? 0 : d.doubleValue();
	}

	static int toIntValue(Object v) {
		if (v instanceof Integer)
			return ((Integer) v).intValue();
		BigDecimal d = toDecimal(v);
		return d == null ? 0 : d.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
	}

	static Date toDate(Object v) {
		if (v == null)
			return null;
		if (v instanceof Date)
			return (Date) v;
		if (v instanceof java.util.Calendar)
			return ((java.util.Calendar) v).getTime();
		if (v instanceof Long)
			return new Date(((Long) v).longValue());
		return parseDate(v.toString());
	}

	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd HH", "yyyy-MM-dd", "yyyy-MM", "yyyyMMddHHmmssSSS", "yyyyMMddHHmmss", "yyyyMMddHHmm", "yyyyMMdd",
			"HH:mm:ss", "HH:mm" };

	/**
	 * Parses date text in the forms the program writes: yyyy.MM.dd, yyyy-MM-dd and yyyy/MM/dd, with an
	 * optional time (HH:mm, HH:mm:ss, HH:mm:ss.SSS, a T between), yyyyMMdd[HHmmss], 年月日 text and
	 * Date.toString(). Returns null when the text is no date.
	 */
	static Date parseDate(String s) {
		if (s == null)
			return null;
		String t = s.trim();
		if (t.length() == 0)
			return null;
		String n = t.replace('.', '-').replace('/', '-').replace('T', ' ').replace("年", "-").replace("月", "-")
				.replace("日", " ").replace("时", ":").replace("分", ":").replace("秒", "").trim();
		if (n.endsWith(":"))
			n = n.substring(0, n.length() - 1);
		// yyyy-MM-dd HH:mm:ss-SSS after the dot replacement: put the dot of the fraction back
		int sp = n.indexOf(' ');
		if (sp > 0) {
			String time = n.substring(sp + 1).trim();
			int dash = time.indexOf('-');
			if (dash > 0)
				time = time.substring(0, dash) + "." + time.substring(dash + 1);
			n = n.substring(0, sp) + " " + time;
		}
		for (int i = 0; i < DATE_PATTERNS.length; i++) {
			String p = DATE_PATTERNS[i];
			try {
				SimpleDateFormat f = new SimpleDateFormat(p);
				f.setLenient(false);
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date d = f.parse(n, pos);
				if (d != null && pos.getIndex() == n.length()) {
					if (p.startsWith("yyyy-MM-dd HH:mm:ss.SSS")) {
						String frac = n.substring(n.lastIndexOf('.') + 1);
						if (frac.length() != 3) {
							// fractions of other lengths are seconds' fractions, not milliseconds
							Date base = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(n.substring(0, n.lastIndexOf('.')));
							long ms = Math.round(Double.parseDouble("0." + frac) * 1000);
							return new Date(base.getTime() + ms);
						}
					}
					return d;
				}
			} catch (Exception e) {
			}
		}
		// lenient pass for one-digit months, days and hours (2020-1-2 3:4:5)
		String[] lenient = { "yyyy-M-d H:m:s", "yyyy-M-d H:m", "yyyy-M-d" };
		for (int i = 0; i < lenient.length; i++) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(lenient[i]);
				f.setLenient(false);
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date d = f.parse(n, pos);
				if (d != null && pos.getIndex() == n.length())
					return d;
			} catch (Exception e) {
			}
		}
		String[] english = { "EEE MMM dd HH:mm:ss zzz yyyy", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss Z",
				"dd MMM yyyy HH:mm:ss zzz" };
		for (int i = 0; i < english.length; i++) {
			try {
				return new SimpleDateFormat(english[i], java.util.Locale.US).parse(t);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/** Display text of a value: numbers without exponent, dates as yyyy.MM.dd[ HH:mm:ss], byte[] as Base64. */
	static String toStr(Object v) {
		if (v == null)
			return "";
		if (v instanceof String)
			return (String) v;
		if (v instanceof BigDecimal)
			return ((BigDecimal) v).toPlainString();
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return String.valueOf(d);
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				return String.valueOf((long) d);
			String s = (v instanceof Float) ? new BigDecimal(Float.toString(((Float) v).floatValue())).toPlainString()
					: new BigDecimal(Double.toString(d)).toPlainString();
			return s;
		}
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue() ? "1" : "0";
		if (v instanceof java.sql.Time)
			return new SimpleDateFormat("HH:mm:ss").format((Date) v);
		if (v instanceof java.sql.Date)
			return new SimpleDateFormat("yyyy.MM.dd").format((Date) v);
		if (v instanceof Date)
			return formatDate((Date) v);
		if (v instanceof byte[])
			return java.util.Base64.getEncoder().encodeToString((byte[]) v);
		if (v instanceof Clob || v instanceof Blob) {
			try {
				return toStr(plain(v));
			} catch (Exception e) {
				return "";
			}
		}
		return v.toString();
	}

	/** yyyy.MM.dd for a date at midnight, yyyy.MM.dd HH:mm:ss otherwise. */
	static String formatDate(Date d) {
		if (d == null)
			return "";
		String t = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(d);
		if (t.endsWith(" 00:00:00.000"))
			return t.substring(0, 10);
		return t.substring(0, 19);
	}
}
