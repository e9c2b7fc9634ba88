/*
 * Keeps the whole data string in one StringBuilder that every get and put works on; find locates
 * the first open tag for the key and the first close tag after it, and each typed get parses the
 * text between them.
 */
package jun.db.util;

/**
 * 键值数据串 "&lt;key&gt;value&lt;/key&gt;&lt;key2&gt;value2&lt;/key2&gt;..."（程序各处返回的
 * "&lt;ok&gt;true&lt;/ok&gt;&lt;error&gt;...&lt;/error&gt;"、即时通消息体、全局配置等都是这种形式）。
 * get(key, default) 按默认值的类型取值，取不到或转换不了时返回默认值；put 修改或追加一项；
 * toString 返回整个数据串。
 */
public class ZDataParser {

	private StringBuilder data;

	public ZDataParser() {
		this("");
	}

	public ZDataParser(String s) {
		data = new StringBuilder(s == null ? "" : s);
	}

	/** 值在数据串中的起止位置，没有时为 null。 */
	private int[] find(String key) {
		String open = "<" + key + ">";
		String close = "</" + key + ">";
		int p = data.indexOf(open);
		if (p < 0)
			return null;
		int start = p + open.length();
		int end = data.indexOf(close, start);
		if (end < 0)
			return null;
		// Holds the open tag start, the value start, the value end, and the index just past the
		// close tag.
		return new int[] { p, start, end, end + close.length() };
	}

	public String get(String key, String defaultValue) {
		int[] pos = find(key);
		if (pos == null)
			return defaultValue;
		return data.substring(pos[1], pos[2]);
	}

	public int get(String key, int defaultValue) {
		int[] pos = find(key);
		if (pos == null)
			return defaultValue;
		String s = data.substring(pos[1], pos[2]).trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				// Falls back to a decimal read truncated toward zero, so "3.9" gives 3; text that
				// is neither, including an empty value, gives the default.
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return defaultValue;
			}
		}
	}

	public boolean get(String key, boolean defaultValue) {
		int[] pos = find(key);
		if (pos == null)
			return defaultValue;
		String s = data.substring(pos[1], pos[2]).trim();
		if (s.equalsIgnoreCase("true") || s.equals("1"))
			return true;
		if (s.equalsIgnoreCase("false") || s.equals("0"))
			return false;
		return defaultValue;
	}

	public void put(String key, String value) {
		if (value == null)
			value = "";
		int[] pos = find(key);
		// A missing key is added at the end; for an existing key only the first value is replaced,
		// in place. The value is written as given, with no escaping.
		if (pos == null)
			data.append('<').append(key).append('>').append(value).append("</").append(key).append('>');
		else
			data.replace(pos[1], pos[2], value);
	}

	public void put(String key, int value) {
		put(key, String.valueOf(value));
	}

	public String toString() {
		return data.toString();
	}
}
