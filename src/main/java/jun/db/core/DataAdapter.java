/*
 * Sorts a JDBC product name into one dbType constant and uses it to translate the program's SQL
 * Server-style SQL for the connected database. getMappedDataType handles column type names,
 * toLocalSyntax rewrites the isnull, getdate and len calls, and toLiteral, quote and dateLiteral
 * write values as literal text. toLocalSyntax relies on skipQuoted, isWordChar and matchCall, so
 * quoted text is copied untouched and only whole-word calls are rewritten. For SQL Server and
 * Sybase, type names and statements are left as they are. clobModify binds a long text as a
 * character stream in a one-column UPDATE.
 */
package jun.db.core;

import java.io.Serializable;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What differs between the databases the program runs on (H2, SQL Server, Sybase, Oracle, MySQL,
 * PostgreSQL, DB2): data type names, a few functions of the SQL dialect, date literals. The
 * program's own SQL and table definitions are written in the SQL Server dialect.
 */
public class DataAdapter implements Serializable {

	private static final long serialVersionUID = 1L;

	static final String H2 = "h2";
	static final String SQLSERVER = "sqlserver";
	static final String SYBASE = "sybase";
	static final String ORACLE = "oracle";
	static final String MYSQL = "mysql";
	static final String POSTGRES = "postgres";
	static final String DB2 = "db2";
	static final String OTHER = "other";

	/**
	 * dbType is always one of the constant references that typeOf returns, which is why every
	 * check compares it with ==.
	 */
	final String dbType;

	/** productName: DatabaseMetaData.getDatabaseProductName() of the connection */
	public DataAdapter(String productName) {
		dbType = typeOf(productName);
	}

	/**
	 * The tests run in order and the first match wins, so any name containing "h2" counts as H2;
	 * "Adaptive Server Enterprise" gives SYBASE, and null or an unknown name gives OTHER.
	 */
	static String typeOf(String productName) {
		String p = productName == null ? "" : productName.toLowerCase();
		if (p.indexOf("h2") >= 0)
			return H2;
		if (p.indexOf("microsoft") >= 0 || p.indexOf("sql server") >= 0)
			return SQLSERVER;
		if (p.indexOf("sybase") >= 0 || p.indexOf("adaptive server") >= 0 || p.equals("ase"))
			return SYBASE;
		if (p.indexOf("oracle") >= 0)
			return ORACLE;
		if (p.indexOf("mysql") >= 0 || p.indexOf("mariadb") >= 0)
			return MYSQL;
		if (p.indexOf("postgres") >= 0)
			return POSTGRES;
		if (p.indexOf("db2") >= 0)
			return DB2;
		return OTHER;
	}

	public boolean isOracle() {
		return dbType == ORACLE;
	}

	public boolean isMySQL() {
		return dbType == MYSQL;
	}

	public boolean isPostgres() {
		return dbType == POSTGRES;
	}

	/**
	 * Maps a column type name of the program's table definitions (SQL Server names: int, numeric,
	 * varchar, nvarchar, datetime, text, ntext, image, money, bit ...) to the name this database
	 * uses. A size in brackets is not part of typeName; the caller appends it. Unknown names come
	 * back unchanged.
	 */
	public String getMappedDataType(String typeName) {
		if (typeName == null)
			return "";
		String t = typeName.trim().toLowerCase();
		// t, the lower-cased name, is used only for matching: unmatched names come back trimmed in
		// their original case, and an empty name comes back as "".
		if (dbType == SQLSERVER || dbType == SYBASE || t.length() == 0)
			return typeName.trim();
		if (dbType == H2) {
			if (t.equals("text") || t.equals("ntext") || t.equals("longtext") || t.equals("mediumtext"))
				return "clob";
			if (t.equals("image") || t.equals("longblob") || t.equals("mediumblob"))
				return "blob";
			if (t.equals("smalldatetime") || t.equals("datetime2"))
				return "timestamp";
			if (t.equals("money") || t.equals("smallmoney"))
				return "decimal";
			if (t.equals("nvarchar") || t.equals("varchar2") || t.equals("nvarchar2"))
				return "varchar";
			if (t.equals("nchar"))
				return "char";
			if (t.equals("bit"))
				return "smallint";
			if (t.equals("uniqueidentifier"))
				return "varchar";
			if (t.equals("number"))
				return "numeric";
			return typeName.trim();
		}
		if (dbType == ORACLE) {
			if (t.equals("varchar") || t.equals("nvarchar"))
				return t.equals("varchar") ? "varchar2" : "nvarchar2";
			if (t.equals("numeric") || t.equals("decimal") || t.equals("money") || t.equals("smallmoney"))
				return "number";
			if (t.equals("int") || t.equals("integer") || t.equals("smallint") || t.equals("tinyint") || t.equals("bit")
					|| t.equals("bigint"))
				return "integer";
			if (t.equals("datetime") || t.equals("smalldatetime") || t.equals("datetime2"))
				return "date";
			if (t.equals("text") || t.equals("longtext"))
				return "clob";
			if (t.equals("ntext"))
				return "nclob";
			if (t.equals("image") || t.equals("longblob"))
				return "blob";
			if (t.equals("varbinary") || t.equals("binary"))
				return "raw";
			if (t.equals("uniqueidentifier"))
				return "varchar2";
			return typeName.trim();
		}
		if (dbType == MYSQL) {
			if (t.equals("text") || t.equals("ntext"))
				return "longtext";
			if (t.equals("image"))
				return "longblob";
			if (t.equals("smalldatetime") || t.equals("datetime2"))
				return "datetime";
			if (t.equals("money") || t.equals("smallmoney") || t.equals("number"))
				return "decimal";
			if (t.equals("nvarchar") || t.equals("varchar2") || t.equals("nvarchar2"))
				return "varchar";
			if (t.equals("nchar"))
				return "char";
			if (t.equals("bit"))
				return "smallint";
			if (t.equals("uniqueidentifier"))
				return "varchar";
			return typeName.trim();
		}
		if (dbType == POSTGRES) {
			if (t.equals("ntext") || t.equals("longtext"))
				return "text";
			if (t.equals("image") || t.equals("varbinary") || t.equals("binary") || t.equals("longblob"))
				return "bytea";
			if (t.equals("datetime") || t.equals("smalldatetime") || t.equals("datetime2"))
				return "timestamp";
			if (t.equals("money") || t.equals("smallmoney") || t.equals("number"))
				return "numeric";
			if (t.equals("nvarchar") || t.equals("varchar2") || t.equals("nvarchar2"))
				return "varchar";
			if (t.equals("nchar"))
				return "char";
			if (t.equals("tinyint") || t.equals("bit"))
				return "smallint";
			if (t.equals("float"))
				return "float8";
			if (t.equals("uniqueidentifier"))
				return "varchar";
			return typeName.trim();
		}
		if (dbType == DB2) {
			if (t.equals("text") || t.equals("ntext"))
				return "clob";
			if (t.equals("image"))
				return "blob";
			if (t.equals("datetime") || t.equals("smalldatetime"))
				return "timestamp";
			if (t.equals("money"))
				return "decimal";
			if (t.equals("nvarchar"))
				return "varchar";
			if (t.equals("bit") || t.equals("tinyint"))
				return "smallint";
			return typeName.trim();
		}
		return typeName.trim();
	}

	/**
	 * Rewrites the SQL Server functions of the program's statements for this database: isnull( ,
	 * getdate(), len( ; text in quotes stays as it is.
	 */
	public String toLocalSyntax(String sql) {
		if (sql == null || dbType == SQLSERVER || dbType == SYBASE)
			return sql;
		String isnull;
		String now;
		// Oracle gets nvl( and sysdate, H2 and MySQL get ifnull( and now(), and every other
		// non-SQL Server type gets coalesce( and current_timestamp.
		if (dbType == ORACLE) {
			isnull = "nvl(";
			now = "sysdate";
		} else if (dbType == H2 || dbType == MYSQL) {
			isnull = "ifnull(";
			now = "now()";
		} else {
			isnull = "coalesce(";
			now = "current_timestamp";
		}
		StringBuilder sb = new StringBuilder(sql.length() + 16);
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			// Quoted text, including doubled quotes, is copied through unchanged, so a string like
			// 'len(' is never rewritten.
			if (c == '\'' || c == '"') {
				int e = skipQuoted(sql, i);
				sb.append(sql, i, e);
				i = e;
				continue;
			}
			// A call counts only at the start of a word; '.' is a word character, so "t.len(x)"
			// and "myisnull(" stay as they are.
			boolean wordStart = i == 0 || !isWordChar(sql.charAt(i - 1));
			if (wordStart) {
				int e = matchCall(sql, i, "isnull");
				if (e > 0) {
					// Only the name and its bracket are replaced; the arguments that follow are
					// copied through as they stand.
					sb.append(isnull);
					i = e;
					continue;
				}
				e = matchCall(sql, i, "getdate");
				if (e > 0) {
					int j = e;
					while (j < n && Character.isWhitespace(sql.charAt(j)))
						j++;
					// getdate is replaced only when its brackets are empty (whitespace allowed),
					// as in "GETDATE ( )", which becomes sysdate on Oracle; otherwise the text is
					// copied one character at a time.
					if (j < n && sql.charAt(j) == ')') {
						sb.append(now);
						i = j + 1;
						continue;
					}
				}
				e = matchCall(sql, i, "len");
				if (e > 0) {
					sb.append("length(");
					i = e;
					continue;
				}
			}
			// Characters that start no rewritten call are copied one by one, so the scan can still
			// match a call that begins at the next word start.
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/** If sql has name( at i (any case, blanks before the bracket), the index after the bracket, else -1. */
	private static int matchCall(String sql, int i, String name) {
		// Names match in any case, and only spaces or tabs may stand before the bracket:
		// matchCall("ISNULL (a,b)", 0, "isnull") returns 8.
		if (!sql.regionMatches(true, i, name, 0, name.length()))
			return -1;
		int j = i + name.length();
		int n = sql.length();
		while (j < n && (sql.charAt(j) == ' ' || sql.charAt(j) == '\t'))
			j++;
		if (j < n && sql.charAt(j) == '(')
			return j + 1;
		return -1;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.';
	}

	/**
	 * Returns the index just past the closing quote; a doubled quote counts as an escaped quote,
	 * and an unclosed quote runs to the end: "'it''s'" from 0 returns 7.
	 */
	private static int skipQuoted(String s, int i) {
		char q = s.charAt(i);
		int n = s.length();
		int j = i + 1;
		while (j < n) {
			if (s.charAt(j) == q) {
				if (j + 1 < n && s.charAt(j + 1) == q) {
					j += 2;
					continue;
				}
				return j + 1;
			}
			j++;
		}
		return n;
	}

	/**
	 * Writes a long text into one column of the rows that where selects: update table set col=? where
	 * ..., the text handed over as a character stream.
	 */
	public void clobModify(Connection con, String table, String col, String where, String value, boolean printSQL)
			throws Exception {
		// An empty or null where gives an UPDATE of every row of the table; table, col and where
		// go into the text as given, and only the value is a bound parameter.
		String sql = "update " + table + " set " + col + "=? " + (where == null || where.trim().length() == 0 ? "" : " where " + where);
		if (printSQL)
			System.out.println(sql);
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			// null is bound as a VARCHAR null; otherwise the stream length is the number of chars
			// in the value.
			if (value == null)
				ps.setNull(1, java.sql.Types.VARCHAR);
			else
				ps.setCharacterStream(1, new StringReader(value), value.length());
			ps.executeUpdate();
		} finally {
			// The statement is closed even when executeUpdate throws, and the exception still
			// reaches the caller.
			ps.close();
		}
	}

	// ------------------------------------------------------------------ literals for SQL text

	/** The value written as an SQL literal of this database ('text' with quotes doubled, numbers, dates). */
	String toLiteral(Object v) {
		if (v == null)
			return "null";
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue() ? "1" : "0";
		if (v instanceof Number)
			return ObjectTool.toStr(v);
		if (v instanceof Date)
			return dateLiteral((Date) v);
		if (v instanceof byte[]) {
			byte[] b = (byte[]) v;
			StringBuilder sb = new StringBuilder(b.length * 2 + 4);
			for (int i = 0; i < b.length; i++) {
				// Masking makes each byte 0..255 before two-digit lower-case hex: -1 gives "ff"
				// and 5 gives "05".
				int x = b[i] & 0xff;
				if (x < 16)
					sb.append('0');
				sb.append(Integer.toHexString(x));
			}
			// The hex text is wrapped for each database: 0x... for SQL Server and Sybase,
			// decode(...,'hex') for PostgreSQL, hextoraw(...) for Oracle, and X'...' for all
			// others.
			if (dbType == SQLSERVER || dbType == SYBASE)
				return "0x" + sb;
			if (dbType == POSTGRES)
				return "decode('" + sb + "','hex')";
			if (dbType == ORACLE)
				return "hextoraw('" + sb + "')";
			return "X'" + sb + "'";
		}
		return quote(v.toString());
	}

	String quote(String s) {
		// Single quotes are doubled; for MySQL backslashes are doubled as well, because MySQL
		// string literals treat a backslash as an escape: a'b\c becomes 'a''b\\c' there and
		// 'a''b\c' elsewhere.
		String t = "'" + s.replace("'", "''") + "'";
		if (dbType == MYSQL)
			t = "'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
		return t;
	}

	String dateLiteral(Date d) {
		// The date is written to the second, so milliseconds are lost; Oracle gets to_date with a
		// matching format mask, and other databases get plain quoted text.
		String t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
		if (dbType == ORACLE)
			return "to_date('" + t + "','yyyy-mm-dd hh24:mi:ss')";
		return "'" + t + "'";
	}
}
