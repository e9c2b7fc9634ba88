/*
 * Splits on a literal separator, unlike String.split, which takes a regex and drops trailing empty
 * parts.
 */
package dalnerio.encrypt;

import java.util.ArrayList;

public class StringUtil {

	/** 按分隔串 separator（原样，不是正则）拆开 s，空的部分也保留。 */
	public static String[] split(String s, String separator) {
		ArrayList<String> list = new ArrayList<String>();
		if (s == null)
			return new String[0];
		if (separator == null || separator.length() == 0)
			return new String[] { s };
		int p = 0;
		int q;
		// For example, "a,,b," split on "," gives ["a", "", "b", ""].
		while ((q = s.indexOf(separator, p)) >= 0) {
			list.add(s.substring(p, q));
			p = q + separator.length();
		}
		list.add(s.substring(p));
		return list.toArray(new String[list.size()]);
	}
}
