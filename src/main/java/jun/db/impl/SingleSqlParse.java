package jun.db.impl;

/**
 * Small helpers for reading one SQL statement.
 */
public class SingleSqlParse {

	/**
	 * Returns sql with every ORDER BY keyword pair that stands outside quotes and comments written as
	 * "ORDER BY" (upper case, one space), whatever its case and spacing was.
	 */
	public static String normalize_orderby(String sql) {
		if (sql == null)
			return null;
		StringBuilder sb = new StringBuilder(sql.length());
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"' || c == '[' || c == '`') {
				int e = skipQuoted(sql, i);
				sb.append(sql, i, e);
				i = e;
				continue;
			}
			if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
				int e = sql.indexOf('\n', i);
				if (e < 0)
					e = n;
				sb.append(sql, i, e);
				i = e;
				continue;
			}
			if ((c == 'o' || c == 'O') && (i == 0 || !isWordChar(sql.charAt(i - 1))) && sql.regionMatches(true, i, "order", 0, 5)) {
				int j = i + 5;
				int k = j;
				while (k < n && Character.isWhitespace(sql.charAt(k)))
					k++;
				if (k > j && sql.regionMatches(true, k, "by", 0, 2) && (k + 2 >= n || !isWordChar(sql.charAt(k + 2)))) {
					sb.append("ORDER BY");
					i = k + 2;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@';
	}

	/** Index just after the quoted part that starts at i ('..', "..", [..] or `..`). */
	static int skipQuoted(String s, int i) {
		char open = s.charAt(i);
		char close = open == '[' ? ']' : open;
		int n = s.length();
		int j = i + 1;
		while (j < n) {
			char c = s.charAt(j);
			if (c == close) {
				if (close != ']' && j + 1 < n && s.charAt(j + 1) == close) {
					j += 2;
					continue;
				}
				return j + 1;
			}
			j++;
		}
		return n;
	}
}
