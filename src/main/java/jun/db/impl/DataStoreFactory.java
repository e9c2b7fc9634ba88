package jun.db.impl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.UUID;

import IM.server.DsLog;
import jun.db.core.DataAdapter;
import jun.db.core.DataStore_2;
import jun.db.core.DsSqlInfo;

/**
 * Makes DataStore_2 objects and keeps what they share: the logger, the statements running now (the
 * SQL monitor shows them), and small SQL helpers.
 */
public class DataStoreFactory {

	private static DsLog logger;
	private static final HashMap<String, DsSqlInfo> sqlHistory = new HashMap<String, DsSqlInfo>();

	/** A store without connection and select (setConnection, setSelect follow). */
	public static DataStore_2 newDataStore() {
		return new DataStore_2();
	}

	/** A store for sql on con, its columns read, no rows yet. */
	public static DataStore_2 newDataStore(Connection con, String sql) {
		return new DataStore_2(con, sql, "", "", 0);
	}

	/**
	 * As newDataStore(con, sql) for a database keeping its text in sourceCharset while the program
	 * reads it as clientCharset; timeout is the query timeout in seconds.
	 */
	public static DataStore_2 newDataStore(Connection con, String sql, String sourceCharset, String clientCharset, int timeout) {
		return new DataStore_2(con, sql, sourceCharset, clientCharset, timeout);
	}

	/** A store that retrieves and saves through the server at homeURL, on its pool dbPool. */
	public static DataStore_2 newDataStore(String homeURL, String dbPool, String sql, String sourceCharset, String clientCharset,
			int timeout) {
		DataStore_2 ds = new DataStore_2(null, null, sourceCharset, clientCharset, timeout);
		ds.setRemoteFactoryURL(homeURL);
		ds.setDBPoolName(dbPool);
		ds.setSelect(sql);
		return ds;
	}

	/** A new unique id, 36 characters (8-4-4-4-12 hex digits). */
	public static String newGUID() {
		return UUID.randomUUID().toString();
	}

	public static DataAdapter createDataAdapter(Connection con) {
		String name = "";
		try {
			if (con != null)
				name = con.getMetaData().getDatabaseProductName();
		} catch (Exception e) {
		}
		return new DataAdapter(name);
	}

	/**
	 * The charset of a text file: "UTF-8" when it starts with the UTF-8 byte order mark or its bytes
	 * are valid UTF-8 (plain ASCII too), "UTF-16" with a UTF-16 byte order mark, "GBK" otherwise.
	 */
	public static String charsetDetect(String fileName) {
		byte[] b = new byte[1 << 20];
		int n = 0;
		try (InputStream in = new FileInputStream(fileName)) {
			for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0;)
				n += r;
		} catch (Exception e) {
			return "UTF-8";
		}
		if (n >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF)
			return "UTF-8";
		if (n >= 2 && (((b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) || ((b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE)))
			return "UTF-16";
		int end = n;
		if (n == b.length) // a character cut at the end of what was read does not count
			for (int i = n - 1; i >= Math.max(0, n - 4); i--)
				if ((b[i] & 0xC0) == 0xC0) {
					end = i;
					break;
				} else if ((b[i] & 0x80) == 0)
					break;
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b, 0, end));
			return "UTF-8";
		} catch (CharacterCodingException e) {
			return "GBK";
		}
	}

	public static void setLogger(DsLog log) {
		logger = log;
	}

	/** Writes a message of the data layer to the logger (standard error while there is none). */
	public static void log(String message) {
		if (logger != null)
			logger.error(message);
		else
			System.err.println(message);
	}

	/** The statements running now, by key. */
	public static HashMap<String, DsSqlInfo> getSQLHistory() {
		synchronized (sqlHistory) {
			return new HashMap<String, DsSqlInfo>(sqlHistory);
		}
	}

	public static void addToSQLHistory(String key, DsSqlInfo info) {
		synchronized (sqlHistory) {
			sqlHistory.put(key, info);
		}
	}

	public static void removeFromSQLHistory(String key) {
		synchronized (sqlHistory) {
			sqlHistory.remove(key);
		}
	}

	public static String LinkUpWhere(String sql, String where) {
		return LinkUpWhere(sql, where, false);
	}

	/**
	 * sql with the condition where added to its WHERE (in brackets, joined by "and"; a WHERE is made
	 * before GROUP BY / HAVING / ORDER BY when there is none); in a UNION each select gets it.
	 * removeOrderBy drops the ORDER BY of the outer statement. Text in quotes, brackets and
	 * comments is not looked into.
	 */
	public static String LinkUpWhere(String sql, String where, boolean removeOrderBy) {
		if (sql == null)
			return null;
		String w = where == null ? "" : where.trim();
		if (w.length() == 0 && !removeOrderBy)
			return sql;
		int[] at = topLevel(sql); // where, group by, having, order by, union
		String body = at[3] >= 0 && at[3] > at[4] ? sql.substring(0, at[3]) : sql;
		String tail = at[3] >= 0 && at[3] > at[4] && !removeOrderBy ? " " + sql.substring(at[3]) : "";
		if (w.length() == 0)
			return body + tail;
		if (at[4] >= 0) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^(union|except|intersect)(\\s+(all|distinct))?\\s*")
					.matcher(body.substring(at[4]));
			int next = at[4] + (m.find() ? m.end() : 0);
			return LinkUpWhere(body.substring(0, at[4]), w) + " " + body.substring(at[4], next) + LinkUpWhere(body.substring(next), w) + tail;
		}
		int end = at[1] >= 0 ? at[1] : at[2] >= 0 ? at[2] : body.length();
		if (at[0] >= 0 && at[0] < end)
			return body.substring(0, at[0] + 5) + " ( " + body.substring(at[0] + 5, end).trim() + " ) and ( " + w + " ) "
					+ body.substring(end) + tail;
		return body.substring(0, end) + " where " + w + " " + body.substring(end) + tail;
	}

	/** Positions of the first WHERE, GROUP BY, HAVING, the last ORDER BY and the first UNION outside brackets, or -1. */
	private static int[] topLevel(String s) {
		int[] at = { -1, -1, -1, -1, -1 };
		int depth = 0;
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"' || c == '[' || c == '`') {
				i = SingleSqlParse.skipQuoted(s, i) - 1;
			} else if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
				int e = s.indexOf('\n', i);
				i = e < 0 ? n : e;
			} else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
				int e = s.indexOf("*/", i + 2);
				i = e < 0 ? n : e + 1;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && (i == 0 || !SingleSqlParse.isWordChar(s.charAt(i - 1)))) {
				if (at[0] < 0 && word(s, i, "where"))
					at[0] = i;
				else if (at[1] < 0 && word(s, i, "group") && followedByBy(s, i + 5))
					at[1] = i;
				else if (at[2] < 0 && word(s, i, "having"))
					at[2] = i;
				else if (word(s, i, "order") && followedByBy(s, i + 5))
					at[3] = i;
				else if (at[4] < 0 && (word(s, i, "union") || word(s, i, "except") || word(s, i, "intersect")))
					at[4] = i;
			}
		}
		return at;
	}

	private static boolean word(String s, int i, String w) {
		int e = i + w.length();
		return s.regionMatches(true, i, w, 0, w.length()) && (e >= s.length() || !SingleSqlParse.isWordChar(s.charAt(e)));
	}

	private static boolean followedByBy(String s, int i) {
		int j = i;
		while (j < s.length() && Character.isWhitespace(s.charAt(j)))
			j++;
		return j > i && word(s, j, "by");
	}
}
