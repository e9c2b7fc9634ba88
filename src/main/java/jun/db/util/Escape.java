/*
 * Encodes text one char at a time into percent sequences and decodes them back; null gives an
 * empty string.
 */
package jun.db.util;

/**
 * 与浏览器脚本的 escape()/unescape() 相同的编码：字母、数字和 @*_+-./ 原样保留，
 * 其余 256 以下的字符写作 %XX，其它字符写作 %uXXXX（十六进制大写）。
 */
public class Escape {

	private static final String KEEP = "@*_+-./";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String escape(String src) {
		if (src == null)
			return "";
		StringBuilder sb = new StringBuilder(src.length() * 3);
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || KEEP.indexOf(c) >= 0) {
				sb.append(c);
			} else if (c < 256) {
				// Two hex digits from the high and low nibble, so a space (0x20) becomes %20.
				sb.append('%').append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
			} else {
				// Four hex digits from the high nibble down, so U+4E2D becomes %u4E2D; a character
				// outside the basic plane is two surrogate chars and gets one %u sequence for
				// each.
				sb.append("%u").append(HEX[(c >> 12) & 0xF]).append(HEX[(c >> 8) & 0xF]).append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
			}
		}
		return sb.toString();
	}

	/** 还原 escape 的结果；不成形的 % 序列原样保留。 */
	public static String unescape(String src) {
		if (src == null)
			return "";
		StringBuilder sb = new StringBuilder(src.length());
		int i = 0;
		int n = src.length();
		while (i < n) {
			char c = src.charAt(i);
			if (c == '%') {
				// A %u form is tried first; if four hex digits do not follow, the same % is tried
				// as a two-digit sequence, and failing that it is copied as a plain character.
				if (i + 1 < n && (src.charAt(i + 1) == 'u' || src.charAt(i + 1) == 'U')) {
					int v = hex(src, i + 2, 4);
					if (v >= 0) {
						sb.append((char) v);
						i += 6;
						continue;
					}
				}
				int v = hex(src, i + 1, 2);
				if (v >= 0) {
					sb.append((char) v);
					i += 3;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * Returns the value of len hex digits starting at start, upper or lower case, or -1 if the
	 * string is too short or a character is not a hex digit.
	 */
	private static int hex(String s, int start, int len) {
		if (start + len > s.length())
			return -1;
		int v = 0;
		for (int k = start; k < start + len; k++) {
			int d = Character.digit(s.charAt(k), 16);
			if (d < 0)
				return -1;
			v = v * 16 + d;
		}
		return v;
	}
}
