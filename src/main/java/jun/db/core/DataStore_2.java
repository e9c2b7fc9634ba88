package jun.db.core;

import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import dalnerio.DBF;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;
import sollevex.RPC;
import sollevex.RPCParameter;

/**
 * A client-side buffer of the rows of one SELECT: it retrieves them through JDBC (from its
 * connection, a pool of dalnerio.DBF or, away from the server, through LoadFlowFormConfig's
 * RetrieveData), keeps what the program changes, inserts and deletes, and writes that back to one
 * table with update(). Rows and columns are counted from 0; column names are compared without
 * regard to case and reported in lower case.
 */
public class DataStore_2 implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** Holds the listeners: ds.getEvent().addDataStoreEventListener(...). */
	public static class Event {
		final ArrayList<DataStoreActionAdapter> listeners = new ArrayList<DataStoreActionAdapter>();

		public void addDataStoreEventListener(DataStoreActionAdapter l) {
			if (l != null)
				listeners.add(l);
		}
	}

	// where the rows come from
	private transient Connection con;
	private transient boolean borrowed;
	private transient ResultSet rs;
	private transient Statement stmt;
	private transient Event event;
	private transient HashMap<String, DsExpression> expressions;
	private String dbPoolName = "";
	private String remoteURL = "";
	private String sourceCharset = "";
	private String clientCharset = "";
	private int queryTimeout;
	private DataAdapter adapter = new DataAdapter("");

	// what is retrieved
	private String select = "";
	private String lastWhere = "";
	private String selectLastRetrieved;
	private String orderBy = "";
	private String filterBy = "";
	private int ignoreTop;
	private int onceCount;
	private int onceTimeout;
	private int guardLine;
	private int fetched;
	private int dbRowCount = -1;
	private boolean closeAfterOnce = true;
	private boolean autoReset = true;
	private boolean autoTrim = true;
	private boolean blobUnRetrieve;

	// columns and rows
	private ArrayList<ColumnProperty> cols = new ArrayList<ColumnProperty>();
	private HashMap<String, Integer> colIndex = new HashMap<String, Integer>();
	private DataBuffer primary = new DataBuffer(this);
	private DataBuffer filtered = new DataBuffer(this);
	private DataBuffer deleted = new DataBuffer(this);
	private String groupRole = "";
	private boolean notifyAggregate = true;
	private transient HashMap<String, Object> aggregateCache;
	private HashMap<String, Object> tags = new HashMap<String, Object>();

	// how changes are written back
	private boolean updatable = true;
	private String updTable = "";
	private String primaryKey = "";
	private String updColumns = "*";
	private String whereColumns = "";
	private String asNoDataColumns = "";
	private HashMap<String, String[]> checks = new HashMap<String, String[]>();
	private ArrayList<String> beforeUpdate = new ArrayList<String>();
	private ArrayList<String> afterUpdate = new ArrayList<String>();
	private Exception error = new Exception("");

	public DataStore_2() {
	}

	/**
	 * A store on con for sql. sourceCharset / clientCharset (both or neither) convert the text of a
	 * database that keeps its characters in another encoding; timeout is the query timeout in
	 * seconds (0 or less: none).
	 */
	public DataStore_2(Connection con, String sql, String sourceCharset, String clientCharset, int timeout) {
		this.sourceCharset = sourceCharset == null ? "" : sourceCharset.trim();
		this.clientCharset = clientCharset == null ? "" : clientCharset.trim();
		this.queryTimeout = Math.max(0, timeout);
		setConnection(con);
		setSelect(sql);
	}

	public void setConnection(Connection con) {
		closeCursor();
		if (borrowed)
			DBF.getInstance().ReleaseConnection(this.con);
		borrowed = false;
		this.con = con;
		if (con != null)
			adapter = DataStoreFactory.createDataAdapter(con);
	}

	/** Takes connections from this pool of dalnerio.DBF when the store has none of its own. */
	public void setDBPoolName(String name) {
		dbPoolName = name == null ? "" : name.trim();
	}

	public String getDBPoolName() {
		return dbPoolName;
	}

	/** The home URL of the server whose LoadFlowFormConfig retrieves and saves for a store without connection. */
	public void setRemoteFactoryURL(String url) {
		remoteURL = url == null ? "" : url.trim();
	}

	private boolean isRemote() {
		return con == null && remoteURL.length() > 0;
	}

	private Connection open() throws Exception {
		if (con != null)
			return con;
		if (dbPoolName.length() == 0)
			throw new Exception("DataStore没有数据库连接");
		con = DBF.getInstance().getConnection(dbPoolName);
		borrowed = true;
		adapter = DataStoreFactory.createDataAdapter(con);
		return con;
	}

	/** Gives a pool connection back once no open result set needs it. */
	private void release() {
		if (borrowed && rs == null) {
			DBF.getInstance().ReleaseConnection(con);
			con = null;
			borrowed = false;
		}
	}

	private void closeCursor() {
		try {
			if (rs != null)
				rs.close();
		} catch (Exception e) {
		}
		try {
			if (stmt != null)
				stmt.close();
		} catch (Exception e) {
		}
		rs = null;
		stmt = null;
	}

	/** Closes the result set kept open for retrieveOnceMore (and gives back a pool connection). */
	public void close() {
		closeCursor();
		release();
	}

	public Event getEvent() {
		if (event == null)
			event = new Event();
		return event;
	}

	private ArrayList<DataStoreActionAdapter> listeners() {
		return getEvent().listeners;
	}

	/** The last error; its message is "" while there was none. */
	public Exception getError() {
		return error;
	}

	private void setError(Exception e) {
		error = e;
		int code = e instanceof SQLException ? ((SQLException) e).getErrorCode() : -1;
		String msg = e.getMessage() == null ? e.toString() : e.getMessage();
		DataStoreFactory.log("DataStore错误：" + msg);
		for (DataStoreActionAdapter l : listeners())
			l.onError(code, msg);
	}

	private void preview(String sql) {
		for (DataStoreActionAdapter l : listeners())
			l.sqlPreview(sql);
	}

	public Object getTag(String name) {
		return tags.get(name);
	}

	public void setTag(String name, Object value) {
		tags.put(name, value);
	}

	// ------------------------------------------------------------------ select and columns

	/** Sets the SELECT, drops the rows and reads the columns it gives. */
	public void setSelect(String sql) {
		select = sql == null ? "" : sql.trim();
		selectLastRetrieved = null;
		lastWhere = "";
		closeCursor();
		clearAll();
		describe();
	}

	public String getSelect() {
		return select;
	}

	private void clearAll() {
		primary.rows.clear();
		filtered.rows.clear();
		deleted.rows.clear();
		fetched = 0;
		dbRowCount = -1;
		invalidate();
	}

	/** Reads the columns of the select without its rows. */
	private void describe() {
		if (select.length() == 0 || (con == null && (remoteURL.length() > 0 || dbPoolName.length() == 0)))
			return;
		PreparedStatement ps = null;
		Statement st = null;
		try {
			Connection c = open();
			String sql = innerParameters(select, "null");
			ResultSetMetaData m = null;
			try {
				ps = c.prepareStatement(sql);
				m = ps.getMetaData();
			} catch (SQLException e) {
				m = null;
			}
			if (m == null) {
				String low = sql.toLowerCase();
				if (!low.startsWith("select") && !low.startsWith("with"))
					return;
				st = c.createStatement();
				st.setMaxRows(1);
				m = st.executeQuery(sql).getMetaData();
			}
			setColumns(m);
		} catch (Exception e) {
			setError(e);
		} finally {
			try {
				if (ps != null)
					ps.close();
				if (st != null)
					st.close();
			} catch (Exception e) {
			}
			release();
		}
	}

	/** Takes the database columns of m; kept as they are when the names did not change. */
	private void setColumns(ResultSetMetaData m) throws SQLException {
		int n = m.getColumnCount();
		ArrayList<ColumnProperty> list = new ArrayList<ColumnProperty>();
		for (int i = 1; i <= n; i++) {
			ColumnProperty cp = new ColumnProperty();
			String label = m.getColumnLabel(i);
			if (label == null || label.length() == 0)
				label = m.getColumnName(i);
			cp.dbName = label.equals(label.toUpperCase()) ? label.toLowerCase() : label;
			cp.name = label.trim().toLowerCase();
			cp.label = cp.name;
			try {
				String t = m.getTableName(i);
				cp.dbTable = t == null ? "" : t.trim().toLowerCase();
			} catch (Exception e) {
			}
			cp.dataType = m.getColumnType(i);
			cp.dataTypeName = String.valueOf(m.getColumnTypeName(i));
			cp.precision = m.getPrecision(i);
			cp.scale = m.getScale(i);
			cp.displaySize = m.getColumnDisplaySize(i);
			cp.nullable = m.isNullable(i) != ResultSetMetaData.columnNoNulls;
			cp.autoIncrement = m.isAutoIncrement(i);
			String cn = null;
			try {
				cn = m.getColumnClassName(i);
			} catch (Exception e) {
			}
			cp.className = cn == null ? "java.lang.Object" : cn;
			if (cp.getUniformDataType() == 3)
				cp.className = "java.lang.String";
			else if (cp.isBinary())
				cp.className = "[B";
			list.add(cp);
		}
		setDbColumns(list);
	}

	private void setDbColumns(ArrayList<ColumnProperty> list) {
		int old = 0;
		while (old < cols.size() && cols.get(old).objType == ColumnProperty.OBJ_DB)
			old++;
		boolean same = old == list.size();
		for (int i = 0; same && i < old; i++)
			same = cols.get(i).name.equals(list.get(i).name);
		if (same)
			return;
		for (ColumnProperty cp : list) {
			int o = col2Index(cp.name);
			if (o >= 0)
				cp.takeSettingsOf(cols.get(o));
		}
		for (int i = old; i < cols.size(); i++)
			list.add(cols.get(i));
		cols = list;
		reindex();
		if (primary.rows.size() + filtered.rows.size() + deleted.rows.size() > 0)
			clearAll();
	}

	private void reindex() {
		colIndex.clear();
		for (int i = cols.size() - 1; i >= 0; i--)
			colIndex.put(cols.get(i).name, Integer.valueOf(i));
		invalidate();
	}

	/** Index of the column, -1 if there is none. */
	public int col2Index(String name) {
		if (name == null)
			return -1;
		Integer i = colIndex.get(name.trim().toLowerCase());
		return i == null ? -1 : i.intValue();
	}

	public boolean columnExists(String name) {
		return col2Index(name) >= 0;
	}

	public int getColumnCount() {
		return cols.size();
	}

	/** The lower case name of the column. */
	public String getColumnName(int col) {
		return col < 0 || col >= cols.size() ? "" : cols.get(col).name;
	}

	public ColumnProperty getColumnProperty(int col) {
		return col < 0 || col >= cols.size() ? null : cols.get(col);
	}

	public ColumnProperty getColumnProperty(String name) {
		return getColumnProperty(col2Index(name));
	}

	public DataBuffer getPrimaryBuffer() {
		return primary;
	}

	public int getRowCount() {
		return primary.rows.size();
	}

	// ------------------------------------------------------------------ retrieve

	/**
	 * Puts the values of the inner parameters of sql (:name, or :{expression} also inside quotes)
	 * that the listeners give; one no listener knows becomes "" when emptyIfUnknown, else stays.
	 */
	public String parseInnerParameter(String sql, boolean emptyIfUnknown) {
		return innerParameters(sql, emptyIfUnknown ? "" : null);
	}

	/** sql with its inner parameters replaced; one no listener knows becomes unknown (stays when null). */
	private String innerParameters(String sql, String unknown) {
		if (sql == null || sql.indexOf(':') < 0)
			return sql;
		StringBuilder sb = new StringBuilder(sql.length());
		int n = sql.length();
		char quote = 0;
		for (int i = 0; i < n;) {
			char c = sql.charAt(i);
			if (c == ':' && i + 1 < n && sql.charAt(i + 1) == '{' && sql.indexOf('}', i + 2) > 0) {
				int e = sql.indexOf('}', i + 2);
				sb.append(innerValue(sql.substring(i + 2, e).trim(), sql.substring(i, e + 1), unknown));
				i = e + 1;
				continue;
			}
			if (quote == 0 && c == ':' && i + 1 < n && Character.isLetter(sql.charAt(i + 1))
					&& (i == 0 || (sql.charAt(i - 1) != ':' && !Character.isLetterOrDigit(sql.charAt(i - 1))))) {
				int e = i + 1;
				while (e < n && (Character.isLetterOrDigit(sql.charAt(e)) || sql.charAt(e) == '_'))
					e++;
				if (e >= n || sql.charAt(e) != ':') {
					sb.append(innerValue(sql.substring(i + 1, e), sql.substring(i, e), unknown));
					i = e;
					continue;
				}
			}
			if (c == '\'' || c == '"')
				quote = quote == 0 ? c : (quote == c ? 0 : quote);
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private String innerValue(String name, String asWritten, String unknown) {
		for (DataStoreActionAdapter l : listeners()) {
			String v = l.parseInnerParameter(name);
			if (v != null)
				return v;
		}
		return unknown == null ? asWritten : unknown;
	}

	/**
	 * One condition of a search form: col op value with the value written as the column's type asks
	 * (numbers bare, dates as date literals, text quoted); op "like"/"包含" looks for the value inside.
	 */
	public String assembleRetrieve(String col, String op, String value) {
		String o = op == null ? "=" : op.trim();
		String v = value == null ? "" : value;
		String name = col == null ? "" : col.trim();
		String lo = o.toLowerCase();
		if (lo.equals("like") || lo.equals("包含"))
			return name + " like " + adapter.quote("%" + v + "%");
		if (lo.equals("not like") || lo.equals("不包含"))
			return name + " not like " + adapter.quote("%" + v + "%");
		ColumnProperty cp = getColumnProperty(name);
		int u = cp == null ? 3 : cp.getUniformDataType();
		BigDecimal d = ObjectTool.toDecimal(v);
		Date t = ObjectTool.toDate(v);
		String lit = (u == 1 || u == 2) && d != null ? d.toPlainString() : u == 4 && t != null ? adapter.dateLiteral(t) : adapter.quote(v);
		return name + " " + o + " " + lit;
	}

	/** The SELECT with where added to its conditions and the order of setOrderBy. */
	private String buildSql(String where) {
		String sql = DataStoreFactory.LinkUpWhere(select, where);
		if (orderBy.trim().length() > 0)
			sql = DataStoreFactory.LinkUpWhere(sql, "", true) + " order by " + orderBy;
		return parseInnerParameter(sql, true);
	}

	public int retrieve() {
		return retrieve("");
	}

	/**
	 * Reads the rows of the SELECT with where added to its conditions (skipping ignoreTopRow rows,
	 * at most setOnceRetrieveCount rows); returns the number of rows read, -1 on error.
	 */
	public int retrieve(String where) {
		closeCursor();
		lastWhere = where == null ? "" : where;
		selectLastRetrieved = buildSql(lastWhere);
		fetched = 0;
		dbRowCount = -1;
		if (autoReset)
			clearAll();
		return fetch(false);
	}

	/** Reads the next setOnceRetrieveCount rows of the last retrieve and adds them. */
	public int retrieveOnceMore() {
		if (selectLastRetrieved == null)
			selectLastRetrieved = buildSql(lastWhere);
		return fetch(true);
	}

	private int fetch(boolean more) {
		if (isRemote())
			return fetchRemote(more);
		String key = DataStoreFactory.newGUID();
		int n = 0;
		try {
			if (rs == null) {
				Connection c = open();
				DataStoreFactory.addToSQLHistory(key, new DsSqlInfo(selectLastRetrieved, dbPoolName));
				preview(selectLastRetrieved);
				stmt = c.createStatement();
				if (queryTimeout > 0 || onceTimeout > 0)
					stmt.setQueryTimeout(Math.max(queryTimeout, (onceTimeout + 999) / 1000));
				rs = stmt.executeQuery(selectLastRetrieved);
				setColumns(rs.getMetaData());
				for (int i = ignoreTop + fetched; i > 0 && rs.next(); i--)
					;
			}
			long t0 = System.currentTimeMillis();
			int dbCols = rs.getMetaData().getColumnCount();
			boolean stopped = false;
			while ((onceCount <= 0 || n < onceCount) && (guardLine <= 0 || primary.rows.size() < guardLine)) {
				if (!rs.next())
					break;
				DsRow r = new DsRow(cols.size(), DsRow.NOT_MODIFIED);
				for (int c = 0; c < dbCols; c++)
					r.data[c] = r.original[c] = readValue(c);
				primary.rows.add(r);
				n++;
				if (onceTimeout > 0 && System.currentTimeMillis() - t0 > onceTimeout) {
					stopped = true;
					break;
				}
			}
			fetched += n;
			if (closeAfterOnce || (!stopped && (onceCount <= 0 || n < onceCount)))
				closeCursor();
		} catch (Exception e) {
			closeCursor();
			setError(e);
			n = -1;
		} finally {
			DataStoreFactory.removeFromSQLHistory(key);
			release();
		}
		invalidate();
		for (DataStoreActionAdapter l : listeners())
			l.retrieveEnd(Math.max(n, 0), more);
		return n;
	}

	private Object readValue(int c) throws Exception {
		ColumnProperty cp = cols.get(c);
		if (blobUnRetrieve && cp.isLob())
			return null;
		Object v = ObjectTool.plain(rs.getObject(c + 1));
		if (v instanceof String) {
			v = fromDb((String) v);
			if (autoTrim && !cp.isLob())
				v = ((String) v).trim();
		}
		return v;
	}

	private String fromDb(String s) throws Exception {
		if (sourceCharset.length() == 0 || clientCharset.length() == 0 || sourceCharset.equalsIgnoreCase(clientCharset))
			return s;
		return new String(s.getBytes(sourceCharset), clientCharset);
	}

	private String toDb(String s) throws Exception {
		if (sourceCharset.length() == 0 || clientCharset.length() == 0 || sourceCharset.equalsIgnoreCase(clientCharset))
			return s;
		return new String(s.getBytes(clientCharset), sourceCharset);
	}

	/** Retrieve through the server's LoadFlowFormConfig.RetrieveData (rows as getData gives them). */
	private int fetchRemote(boolean more) {
		int n = 0;
		try {
			RPCParameter p = new RPCParameter();
			p.put("datasource", dbPoolName);
			p.put("select", select);
			p.put("where", lastWhere);
			p.put("sourcecharset", sourceCharset);
			p.put("tocharset", clientCharset);
			p = RPC.Call(remoteURL + (remoteURL.endsWith("/") ? "" : "/") + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig",
					"RetrieveData", p);
			if (p == null || !p.Success)
				throw new Exception(p == null ? "远程检索失败" : p.ErrorText);
			n = addRows((ArrayList<?>) p.get("data"), ignoreTop + fetched, onceCount);
			fetched += n;
		} catch (Exception e) {
			setError(e);
			n = -1;
		}
		invalidate();
		for (DataStoreActionAdapter l : listeners())
			l.retrieveEnd(Math.max(n, 0), more);
		return n;
	}

	/**
	 * Adds the rows of data (maps of column name to value, as getData gives them) from index from,
	 * at most max of them (0: all), as retrieved rows; the columns come from the first map when the
	 * store has none.
	 */
	private int addRows(java.util.List<?> data, int from, int max) {
		int n = 0;
		for (int i = from; data != null && i < data.size() && (max <= 0 || n < max); i++) {
			Map<?, ?> m = (Map<?, ?>) data.get(i);
			if (cols.isEmpty()) {
				ArrayList<ColumnProperty> list = new ArrayList<ColumnProperty>();
				for (Object k : m.keySet()) {
					ColumnProperty cp = new ColumnProperty();
					cp.name = cp.dbName = cp.label = String.valueOf(k).toLowerCase();
					Object v = m.get(k);
					cp.className = v == null ? "java.lang.String" : v.getClass().getName();
					cp.dataType = v instanceof Number ? Types.NUMERIC : v instanceof Date ? Types.TIMESTAMP : Types.VARCHAR;
					list.add(cp);
				}
				setDbColumns(list);
			}
			DsRow r = new DsRow(cols.size(), DsRow.NOT_MODIFIED);
			for (Object k : m.keySet()) {
				int c = col2Index(String.valueOf(k));
				if (c >= 0 && cols.get(c).objType == ColumnProperty.OBJ_DB)
					r.data[c] = r.original[c] = convert(cols.get(c), m.get(k));
			}
			primary.rows.add(r);
			n++;
		}
		return n;
	}

	/** Takes the rows of data (maps as getData gives them) as retrieved rows, after the ones there are when append. */
	public int retrieve(ArrayList data, boolean append) {
		if (!append)
			clearAll();
		int n = addRows(data, 0, 0);
		invalidate();
		return n;
	}

	/** The SQL the last retrieve ran (the select while there was none). */
	public String getSelectLastRetrieved() {
		return selectLastRetrieved == null ? select : selectLastRetrieved;
	}

	/** How many rows the last retrieve's SQL gives in the database, regardless of paging. */
	public int getDBRowCount() {
		if (dbRowCount >= 0)
			return dbRowCount;
		if (isRemote())
			return fetched;
		String sql = selectLastRetrieved == null ? buildSql(lastWhere) : selectLastRetrieved;
		Statement st = null;
		try {
			Connection c = open();
			st = c.createStatement();
			if (queryTimeout > 0)
				st.setQueryTimeout(queryTimeout);
			ResultSet r;
			try {
				r = st.executeQuery("select count(*) from ( " + DataStoreFactory.LinkUpWhere(sql, "", true) + " ) table19741211");
				r.next();
				dbRowCount = r.getInt(1);
			} catch (SQLException e) {
				r = st.executeQuery(sql);
				for (dbRowCount = 0; r.next(); dbRowCount++)
					;
			}
			r.close();
		} catch (Exception e) {
			setError(e);
			return fetched;
		} finally {
			try {
				if (st != null)
					st.close();
			} catch (Exception e) {
			}
			release();
		}
		return dbRowCount;
	}

	/** The next retrieve skips the first n rows. */
	public void ignoreTopRow(int n) {
		ignoreTop = Math.max(0, n);
	}

	/** Same as ignoreTopRow: the row the next retrieve starts at. */
	public void setAbsolute(int row) {
		ignoreTopRow(row);
	}

	/** At most n rows per retrieve / retrieveOnceMore; 0 or less reads all. */
	public void setOnceRetrieveCount(int n) {
		onceCount = n;
	}

	/** A retrieve stops reading rows after this many milliseconds (0: no limit). */
	public void setOnceRetrieveTimeout(int ms) {
		onceTimeout = Math.max(0, ms);
	}

	/** A retrieve never holds more than n rows (0: no limit). */
	public void setGuardLineOnRetrieve(int n) {
		guardLine = Math.max(0, n);
	}

	/** false keeps the result set open after a retrieve, so retrieveOnceMore reads on from it. */
	public void setCloseResultsetAfterRetrieveOnce(boolean b) {
		closeAfterOnce = b;
	}

	/** false makes retrieve add its rows to those there are. */
	public void setAutoResetBeforeRetrieve(boolean b) {
		autoReset = b;
	}

	/** Whether retrieve trims the text of character columns (default true). */
	public void setAutoTrim(boolean b) {
		autoTrim = b;
	}

	/** true leaves the long text and binary columns out of retrieve (they stay null). */
	public void setBlobUnRetrieve(boolean b) {
		blobUnRetrieve = b;
	}

	/** Drops all rows (retrieved, filtered out, deleted). */
	public void reset() {
		closeCursor();
		clearAll();
	}

	/** Drops the rows but keeps an open result set for retrieveOnceMore. */
	public void clearBuffer() {
		primary.rows.clear();
		filtered.rows.clear();
		deleted.rows.clear();
		invalidate();
	}

	// ------------------------------------------------------------------ values

	private DsRow row(int row) {
		return primary.getRow(row);
	}

	/** Value of column c in r: stored for database columns, computed for the others. */
	Object valueOf(DsRow r, int c) {
		ColumnProperty cp = cols.get(c);
		if (cp.objType == ColumnProperty.OBJ_DB)
			return r.get(c);
		if (cp.objType == ColumnProperty.OBJ_AGGREGATE)
			return aggregate(cp, r);
		return expression(cp.formula).eval(this, r);
	}

	private Object value(int row, int col) {
		DsRow r = row(row);
		return r == null || col < 0 || col >= cols.size() ? null : shown(r, col);
	}

	/** valueOf, with the column's setValueInsteadOfNull value for null. */
	private Object shown(DsRow r, int c) {
		Object v = valueOf(r, c);
		return v == null ? cols.get(c).valueInsteadOfNull : v;
	}

	/** The value (database columns as JDBC gives them, long text as String, binary as byte[]). */
	public Object getValue(int row, int col) {
		return value(row, col);
	}

	public Object getValue(int row, String col) {
		return value(row, col2Index(col));
	}

	/** With original true the value as retrieved, before the program changed it. */
	public Object getValue(int row, String col, boolean original) {
		int c = col2Index(col);
		DsRow r = row(row);
		if (!original || r == null || c < 0)
			return value(row, c);
		return r.getOriginal(c);
	}

	/** Text of the value: "" for null, numbers without exponent, dates yyyy.MM.dd[ HH:mm:ss]. */
	public String getString(int row, int col) {
		return ObjectTool.toStr(value(row, col));
	}

	public String getString(int row, String col) {
		return getString(row, col2Index(col));
	}

	/** The whole number of the value, 0 for null or text that is no number. */
	public int getInt(int row, int col) {
		return ObjectTool.toIntValue(value(row, col));
	}

	public int getInt(int row, String col) {
		return getInt(row, col2Index(col));
	}

	public double getDouble(int row, int col) {
		return ObjectTool.toDouble(value(row, col));
	}

	public double getDouble(int row, String col) {
		return getDouble(row, col2Index(col));
	}

	/** The value as date, null when it is none. */
	public Date getDate(int row, int col) {
		return ObjectTool.toDate(value(row, col));
	}

	public Date getDate(int row, String col) {
		return getDate(row, col2Index(col));
	}

	/** The value as date, def when it is none. */
	public Date getDate(int row, String col, Date def) {
		Date d = getDate(row, col);
		return d == null ? def : d;
	}

	/** v converted to the class of the column (text that is no number / date stays as it is). */
	private Object convert(ColumnProperty cp, Object v) {
		if (v == null || cp.className.equals("java.lang.Object"))
			return v;
		if (v instanceof String && ((String) v).length() == 0 && cp.getUniformDataType() != 3)
			return null;
		Object t = ObjectTool.ChangeType(v, cp.className);
		return t == null ? v : t;
	}

	/** Sets a value of a database column; the row and the item count as modified if it changed. */
	public void setValue(int row, int col, Object value) {
		DsRow r = row(row);
		if (r != null)
			setItem(r, col, value);
	}

	private void setItem(DsRow r, int col, Object value) {
		if (col < 0 || col >= cols.size() || cols.get(col).objType != ColumnProperty.OBJ_DB)
			return;
		Object v = convert(cols.get(col), value);
		r.ensure(cols.size());
		Object old = r.data[col];
		if (old == null ? v == null : v != null && (old.equals(v) || (old instanceof Number && v instanceof Number
				|| old instanceof Date && v instanceof Date) && DsExpression.compare(old, v) == 0))
			return;
		r.data[col] = v;
		boolean isNew = r.rowStatus == DsRow.NEW || r.rowStatus == DsRow.NEW_MODIFIED;
		r.itemStatus[col] = isNew ? DsRow.NEW_MODIFIED : DsRow.DATA_MODIFIED;
		r.rowStatus = isNew ? DsRow.NEW_MODIFIED : DsRow.DATA_MODIFIED;
		if (notifyAggregate)
			invalidate();
	}

	public void setValue(int row, String col, Object value) {
		setValue(row, col2Index(col), value);
	}

	/** Sets the value to null. */
	public void clearValue(int row, String col) {
		setValue(row, col, null);
	}

	/** Whether the program changed the value of the item since retrieve / the last update. */
	public boolean isModified(int row, String col) {
		int s = primary.getItemStatus(row, col);
		return s == DsRow.DATA_MODIFIED || s == DsRow.NEW_MODIFIED;
	}

	/** Whether the item was changed (on the server there is no other editing than setValue). */
	public boolean isEdited(int row, String col) {
		return isModified(row, col);
	}

	/** Whether update() has anything to write. */
	public boolean isSaveNeeded() {
		ArrayList<DsRow> all = new ArrayList<DsRow>(primary.rows);
		all.addAll(filtered.rows);
		for (DsRow r : all)
			if (r.rowStatus == DsRow.DATA_MODIFIED || r.rowStatus == DsRow.NEW_MODIFIED)
				return true;
		for (DsRow r : deleted.rows)
			if (r.rowStatus != DsRow.NEW && r.rowStatus != DsRow.NEW_MODIFIED)
				return true;
		return false;
	}

	/**
	 * Inserts an empty row before row (after the last one when row is out of range) with the
	 * default values of the columns; returns its index.
	 */
	public int insertRow(int row) {
		DsRow r = new DsRow(cols.size(), DsRow.NEW);
		for (int c = 0; c < cols.size(); c++) {
			ColumnProperty cp = cols.get(c);
			String dv = cp.defaultValue;
			if (cp.objType != ColumnProperty.OBJ_DB || dv == null || dv.length() == 0)
				continue;
			Object v = dv.startsWith("=") ? expression(dv.substring(1)).eval(this, r) : dv;
			r.data[c] = convert(cp, v);
		}
		int at = row >= 0 && row < primary.rows.size() ? row : primary.rows.size();
		primary.rows.add(at, r);
		invalidate();
		return at;
	}

	/** Removes the row; a retrieved one is deleted from the table by the next update(). */
	public void deleteRow(int row) {
		DsRow r = row(row);
		if (r == null)
			return;
		primary.rows.remove(row);
		if (r.rowStatus != DsRow.NEW && r.rowStatus != DsRow.NEW_MODIFIED)
			deleted.rows.add(r);
		invalidate();
	}

	// ------------------------------------------------------------------ computed columns, aggregates

	private DsExpression expression(String text) {
		if (expressions == null)
			expressions = new HashMap<String, DsExpression>();
		DsExpression e = expressions.get(text);
		if (e == null) {
			try {
				e = DsExpression.compile(text);
			} catch (IllegalArgumentException x) {
				setError(x);
				e = DsExpression.compile("null");
			}
			expressions.put(text, e);
		}
		return e;
	}

	private void addColumn(String name, String formula, int objType) {
		String n = name.trim().toLowerCase();
		int c = col2Index(n);
		ColumnProperty cp = c >= 0 && cols.get(c).objType != ColumnProperty.OBJ_DB ? cols.get(c) : new ColumnProperty();
		cp.name = cp.dbName = n;
		if (cp.label.length() == 0)
			cp.label = n;
		cp.formula = formula == null ? "" : formula;
		cp.objType = objType;
		cp.dataType = Types.NUMERIC;
		cp.dataTypeName = "NUMERIC";
		cp.className = "java.lang.Object";
		cp.scale = 2;
		if (c < 0) {
			cols.add(cp);
			reindex();
		}
		invalidate();
	}

	/** Adds a column whose value is expression computed on each row. */
	public void createComputer(String name, String expression) {
		addColumn(name, expression, ColumnProperty.OBJ_COMPUTER);
	}

	/**
	 * Adds a column holding an aggregate of expression: type 0 sum, 1 count, 6 max, 7 min, 8 average;
	 * scope 0 over all rows, 1 over the rows of the row's group (createGroups).
	 */
	public void createAggregate(int type, int scope, String name, String expression) {
		addColumn(name, expression, ColumnProperty.OBJ_AGGREGATE);
		ColumnProperty cp = getColumnProperty(name);
		cp.aggregateType = type;
		cp.aggregateScope = scope;
	}

	/** Groups the rows by these columns (separated by blanks, commas or |). */
	public void createGroups(String columns) {
		groupRole = columns == null ? "" : columns.trim();
		invalidate();
	}

	public String getGroupRole() {
		return groupRole;
	}

	/** false stops recomputing aggregates on every change (while many rows are inserted); true recomputes. */
	public void setNeedNotifyAggregateAndUnsureComputerInvalid(boolean b) {
		notifyAggregate = b;
		invalidate();
	}

	private void invalidate() {
		aggregateCache = null;
	}

	private String groupKey(DsRow r) {
		StringBuilder sb = new StringBuilder();
		for (String g : groupRole.split("[\\s,|]+"))
			if (col2Index(g) >= 0)
				sb.append(ObjectTool.toStr(valueOf(r, col2Index(g)))).append('\u0001');
		return sb.toString();
	}

	private Object aggregate(ColumnProperty cp, DsRow r) {
		String key = cp.name + "\u0002" + (cp.aggregateScope == 1 ? groupKey(r) : "");
		if (aggregateCache == null)
			aggregateCache = new HashMap<String, Object>();
		if (aggregateCache.containsKey(key))
			return aggregateCache.get(key);
		aggregateCache.put(key, null);
		DsExpression e = expression(cp.formula);
		String group = cp.aggregateScope == 1 ? groupKey(r) : null;
		BigDecimal sum = BigDecimal.ZERO;
		Object best = null;
		int count = 0;
		for (DsRow x : primary.rows) {
			if (group != null && !group.equals(groupKey(x)))
				continue;
			Object v = e.eval(this, x);
			if (v == null)
				continue;
			count++;
			BigDecimal d = ObjectTool.toDecimal(v);
			if (d != null)
				sum = sum.add(d);
			if (best == null || (DsExpression.compare(v, best) > 0) == (cp.aggregateType == 6))
				best = v;
		}
		Object result = cp.aggregateType == 1 ? Integer.valueOf(count) : cp.aggregateType == 6 || cp.aggregateType == 7 ? best
				: cp.aggregateType == 8 ? (count == 0 ? null : sum.divide(BigDecimal.valueOf(count), java.math.MathContext.DECIMAL64)) : sum;
		aggregateCache.put(key, result);
		return result;
	}

	// ------------------------------------------------------------------ find, filter, sort

	/** The first row from start to end (both included) where expression holds; -1 if none. */
	public int find(String expression, int start, int end) {
		DsExpression e = expression(expression == null ? "" : expression);
		for (int i = Math.max(0, start), last = Math.min(end, primary.rows.size() - 1); i <= last; i++)
			if (e.test(this, primary.rows.get(i)))
				return i;
		return -1;
	}

	/** The condition filter() keeps rows by; "" keeps all. */
	public void setFilterBy(String expression) {
		filterBy = expression == null ? "" : expression.trim();
	}

	/** Keeps the rows where the setFilterBy condition holds; the others wait in the filter buffer. */
	public void filter() {
		final DsExpression e = expression(filterBy);
		refilter(new java.util.function.Predicate<DsRow>() {
			public boolean test(DsRow r) {
				return e.test(DataStore_2.this, r);
			}
		});
	}

	/** filter() on one column being equal to value. */
	public void fastFilter(String col, String value) {
		final int c = col2Index(col);
		final String v = value == null ? "" : value;
		refilter(new java.util.function.Predicate<DsRow>() {
			public boolean test(DsRow r) {
				return c >= 0 && ObjectTool.toStr(r.get(c)).equals(v);
			}
		});
	}

	private void refilter(java.util.function.Predicate<DsRow> keep) {
		ArrayList<DsRow> all = new ArrayList<DsRow>(primary.rows);
		all.addAll(filtered.rows);
		primary.rows.clear();
		filtered.rows.clear();
		for (DsRow r : all)
			(keep.test(r) ? primary : filtered).rows.add(r);
		invalidate();
	}

	/** "col [asc|desc], ..." for sort() and for the ORDER BY of the next retrieve. */
	/** The columns to order by; text that starts with "order by" (LoadFlowFormConfig) is taken too. */
	public void setOrderBy(String order) {
		orderBy = order == null ? "" : order.trim();
		if (orderBy.regionMatches(true, 0, "order ", 0, 6) && orderBy.substring(6).trim().regionMatches(true, 0, "by ", 0, 3))
			orderBy = orderBy.substring(6).trim().substring(3).trim();
	}

	/** Sorts the rows by setOrderBy (by the group columns first when there are groups). */
	public void sort() {
		final ArrayList<int[]> keys = new ArrayList<int[]>();
		String spec = (groupRole.length() > 0 ? groupRole.replaceAll("[\\s|]+", ",") + "," : "") + orderBy;
		for (String part : spec.split(",")) {
			String[] w = part.trim().split("\\s+");
			int c = col2Index(w[0]);
			if (c >= 0)
				keys.add(new int[] { c, w.length > 1 && w[1].equalsIgnoreCase("desc") ? -1 : 1 });
		}
		Collections.sort(primary.rows, new Comparator<DsRow>() {
			public int compare(DsRow a, DsRow b) {
				for (int[] k : keys) {
					int d = DsExpression.compare(valueOf(a, k[0]), valueOf(b, k[0]));
					if (d != 0)
						return d * k[1];
				}
				return 0;
			}
		});
		invalidate();
	}

	// ------------------------------------------------------------------ writing back

	/**
	 * table: the table update() writes; key: its primary key (a new row without one gets it from
	 * the table's identity or, for a number column, from Sequence "table.key"); columns: the
	 * columns written, "*" all of the table, "~col" leaves one out ("*|~id"); where: the columns
	 * that find a row for UPDATE and DELETE (the key when empty).
	 */
	public void setUpdateProperty(String table, String key, String columns, String where) {
		setUpdatableTable(table);
		setPrimaryKey(key);
		setUpdatableColumns(columns);
		setUpdateWhereClauseColumns(where);
	}

	public void setUpdatable(boolean b) {
		updatable = b;
	}

	public void setUpdatableTable(String table) {
		updTable = table == null ? "" : table.trim();
	}

	public String getUpdatableTable() {
		return updTable;
	}

	public void setPrimaryKey(String key) {
		primaryKey = key == null ? "" : key.trim();
	}

	public void setUpdatableColumns(String columns) {
		updColumns = columns == null ? "*" : columns.trim();
	}

	public void setUpdateWhereClauseColumns(String columns) {
		whereColumns = columns == null ? "" : columns.trim();
	}

	/** A statement update() runs before it writes the rows. */
	public void executeBeforeUpdate(String sql) {
		beforeUpdate.add(sql);
	}

	/** A statement update() runs after it wrote the rows, in the same transaction. */
	public void executeAfterUpdate(String sql) {
		afterUpdate.add(sql);
	}

	/** A statement for the batch of the next update() (run after the rows are written). */
	public void executeBatch(String sql) {
		afterUpdate.add(sql);
	}

	/** A check update() makes on the rows it writes: type 1 the column must hold a value; else expression must hold. */
	public void addAutoCheck(String col, int type, String expression, String message) {
		checks.put(col.trim().toLowerCase(), new String[] { String.valueOf(type), expression == null ? "" : expression,
				message == null ? "" : message });
	}

	public boolean isColNeedCheckNull(String col) {
		String[] c = col == null ? null : checks.get(col.trim().toLowerCase());
		return c != null && c[0].equals("1");
	}

	/** New rows holding data only in these columns ("a|b|c") count as empty: update() leaves them out. */
	public void setAsNoDataIfOnlySuchColumnsHoldData(String columns) {
		asNoDataColumns = columns == null ? "" : columns.trim();
	}

	public String getAsNoDataIfOnlySuchColumnsHoldData() {
		return asNoDataColumns;
	}

	/** Whether every database column but these ("a|b|c") is empty in the row. */
	public boolean isTheRowHoldNoDataExceptSuchColumns(int row, String columns) {
		DsRow r = row(row);
		return r != null && holdsNoData(r, columns);
	}

	private boolean holdsNoData(DsRow r, String columns) {
		String except = "|" + (columns == null ? "" : columns.toLowerCase().replace(" ", "")) + "|";
		for (int c = 0; c < cols.size(); c++)
			if (cols.get(c).objType == ColumnProperty.OBJ_DB && except.indexOf("|" + cols.get(c).name + "|") < 0
					&& ObjectTool.toStr(r.get(c)).trim().length() > 0)
				return false;
		return true;
	}

	/** One statement of update(): SQL with ? and its values, or the insert whose key the database makes. */
	private static final class Change {
		final StringBuilder sql = new StringBuilder();
		final ArrayList<Object> values = new ArrayList<Object>();
		final ArrayList<Integer> types = new ArrayList<Integer>();
		DsRow row;
		int generatedKey = -1;

		Change(String s) {
			sql.append(s);
		}
	}

	private static String bare(String table) {
		String t = table.toLowerCase();
		return t.substring(t.lastIndexOf('.') + 1);
	}

	/** The columns update() writes: the database columns of the updatable table that updColumns names. */
	private boolean[] writable() {
		boolean[] w = new boolean[cols.size()];
		boolean anyTable = false, hasTarget = false;
		for (ColumnProperty cp : cols) {
			anyTable |= cp.dbTable.length() > 0;
			hasTarget |= cp.dbTable.length() > 0 && bare(cp.dbTable).equals(bare(updTable));
		}
		for (String t : updColumns.split("[|,]")) {
			t = t.trim().toLowerCase();
			for (int c = 0; c < cols.size(); c++) {
				ColumnProperty cp = cols.get(c);
				if (cp.objType != ColumnProperty.OBJ_DB)
					continue;
				if (t.equals("*"))
					w[c] = hasTarget ? bare(cp.dbTable).equals(bare(updTable)) : !anyTable || cp.dbTable.length() > 0;
				else if (t.startsWith("~") && cp.name.equals(t.substring(1).trim()))
					w[c] = false;
				else if (cp.name.equals(t))
					w[c] = true;
			}
		}
		return w;
	}

	private void addValue(Change ch, int c, Object v) throws Exception {
		ch.values.add(v instanceof String ? toDb((String) v) : v);
		ch.types.add(Integer.valueOf(cols.get(c).dataType));
	}

	private void addWhere(Change ch, DsRow r, int[] keys) throws Exception {
		ch.sql.append(" where ");
		for (int i = 0; i < keys.length; i++) {
			Object v = r.getOriginal(keys[i]);
			ch.sql.append(i > 0 ? " and " : "").append(cols.get(keys[i]).dbName).append(v == null ? " is null" : "=?");
			if (v != null)
				addValue(ch, keys[i], v);
		}
	}

	private void check(DsRow r) throws Exception {
		for (Map.Entry<String, String[]> en : checks.entrySet()) {
			int c = col2Index(en.getKey());
			String[] k = en.getValue();
			if (c < 0)
				continue;
			boolean ok = k[0].equals("1") ? ObjectTool.toStr(valueOf(r, c)).trim().length() > 0
					: k[1].length() == 0 || expression(k[1]).test(this, r);
			if (!ok)
				throw new Exception(k[2].length() > 0 ? k[2] : cols.get(c).label + "不能为空");
		}
	}

	/** The statements of update(); con null builds them for getUpdateSQL (no sequence, no generated keys). */
	private ArrayList<Change> changes(Connection con) throws Exception {
		if (updTable.length() == 0)
			throw new Exception("没有设置可更新的表");
		ArrayList<Change> list = new ArrayList<Change>();
		for (String s : beforeUpdate)
			list.add(new Change(s));
		boolean[] w = writable();
		int pk = col2Index(primaryKey);
		ArrayList<Integer> keyList = new ArrayList<Integer>();
		for (String k : (whereColumns.length() > 0 ? whereColumns : primaryKey).split("[|,\\s]+"))
			if (col2Index(k) >= 0)
				keyList.add(Integer.valueOf(col2Index(k)));
		for (int c = 0; keyList.isEmpty() && c < cols.size(); c++)
			if (w[c] && !cols.get(c).isLob())
				keyList.add(Integer.valueOf(c));
		int[] keys = new int[keyList.size()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = keyList.get(i).intValue();
		for (DsRow r : deleted.rows) {
			Change ch = new Change("delete from " + updTable);
			addWhere(ch, r, keys);
			list.add(ch);
		}
		ArrayList<DsRow> rows = new ArrayList<DsRow>(primary.rows);
		rows.addAll(filtered.rows);
		for (DsRow r : rows) {
			boolean isNew = r.rowStatus == DsRow.NEW_MODIFIED;
			if ((r.rowStatus != DsRow.DATA_MODIFIED && !isNew) || (isNew && asNoDataColumns.length() > 0 && holdsNoData(r, asNoDataColumns)))
				continue;
			check(r);
			for (int c = 0; c < cols.size(); c++) {
				int t = col2Index(cols.get(c).fillBack);
				if (cols.get(c).objType == ColumnProperty.OBJ_COMPUTER && t >= 0)
					setItem(r, t, valueOf(r, c));
			}
			Change ch;
			if (isNew) {
				r.ensure(cols.size());
				if (pk >= 0 && r.data[pk] == null && !cols.get(pk).autoIncrement && con != null
						&& (cols.get(pk).getUniformDataType() == 1 || cols.get(pk).getUniformDataType() == 2))
					r.data[pk] = convert(cols.get(pk), Integer.valueOf(Sequence.NextSequence(con, updTable + "." + cols.get(pk).name)));
				ch = new Change("insert into " + updTable + " (");
				StringBuilder q = new StringBuilder();
				for (int c = 0; c < cols.size(); c++) {
					boolean key = c == pk && !cols.get(c).autoIncrement;
					if ((w[c] || key) && r.data[c] != null) {
						ch.sql.append(q.length() > 0 ? "," : "").append(cols.get(c).dbName);
						q.append(q.length() > 0 ? ",?" : "?");
						addValue(ch, c, r.data[c]);
					}
				}
				ch.sql.append(") values (").append(q).append(")");
				if (pk >= 0 && r.data[pk] == null && con != null)
					ch.generatedKey = pk;
			} else {
				ch = new Change("update " + updTable + " set ");
				for (int c = 0; c < cols.size(); c++)
					if (w[c] && (r.getItem(c) == DsRow.DATA_MODIFIED || r.getItem(c) == DsRow.NEW_MODIFIED)) {
						ch.sql.append(ch.values.isEmpty() ? "" : ",").append(cols.get(c).dbName).append("=?");
						addValue(ch, c, r.get(c));
					}
				if (ch.values.isEmpty())
					continue;
				addWhere(ch, r, keys);
			}
			ch.row = r;
			list.add(ch);
		}
		for (String s : afterUpdate)
			list.add(new Change(s));
		return list;
	}

	private void run(Connection c, Change ch) throws Exception {
		String sql = ch.sql.toString();
		preview(sql);
		PreparedStatement ps = ch.generatedKey >= 0 ? c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : c.prepareStatement(sql);
		try {
			if (queryTimeout > 0)
				ps.setQueryTimeout(queryTimeout);
			for (int i = 0; i < ch.values.size(); i++) {
				Object v = ch.values.get(i);
				if (v == null)
					ps.setNull(i + 1, ch.types.get(i).intValue());
				else if (v instanceof Date && !(v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time))
					ps.setTimestamp(i + 1, new java.sql.Timestamp(((Date) v).getTime()));
				else if (v instanceof byte[])
					ps.setBytes(i + 1, (byte[]) v);
				else if (v instanceof String)
					ps.setString(i + 1, (String) v);
				else
					ps.setObject(i + 1, v);
			}
			ps.executeUpdate();
			if (ch.generatedKey >= 0) {
				ResultSet k = ps.getGeneratedKeys();
				if (k.next())
					ch.row.data[ch.generatedKey] = convert(cols.get(ch.generatedKey), k.getObject(1));
				k.close();
			}
		} finally {
			ps.close();
		}
	}

	/**
	 * Writes the deleted, changed and new rows to the updatable table in one transaction (unless the
	 * caller holds one); with reset the rows count as unchanged afterwards. false on error (getError).
	 */
	public boolean update(boolean reset) {
		if (!updatable) {
			error = new Exception("DataStore不可更新");
			return false;
		}
		if (isRemote())
			return updateRemote(reset);
		Connection c = null;
		boolean auto = false;
		String key = DataStoreFactory.newGUID();
		try {
			c = open();
			auto = c.getAutoCommit();
			if (auto)
				c.setAutoCommit(false);
			ArrayList<Change> list = changes(c);
			DataStoreFactory.addToSQLHistory(key, new DsSqlInfo("update " + updTable + "：" + list.size() + "条语句", dbPoolName));
			for (Change ch : list)
				run(c, ch);
			if (auto)
				c.commit();
			if (reset)
				resetUpdate();
			error = new Exception("");
			return true;
		} catch (Exception e) {
			try {
				if (c != null && auto)
					c.rollback();
			} catch (Exception e2) {
			}
			setError(e);
			return false;
		} finally {
			try {
				if (c != null && auto)
					c.setAutoCommit(true);
			} catch (Exception e) {
			}
			DataStoreFactory.removeFromSQLHistory(key);
			release();
		}
	}

	private boolean updateRemote(boolean reset) {
		ArrayList<String> sqls = new ArrayList<String>();
		if (!getUpdateSQL(sqls))
			return false;
		ArrayList<ArrayList<String>> lists = new ArrayList<ArrayList<String>>();
		lists.add(sqls);
		HashMap<String, ArrayList<ArrayList<String>>> m = new HashMap<String, ArrayList<ArrayList<String>>>();
		m.put(dbPoolName, lists);
		RPCParameter p = new RPCParameter();
		p.put("list", m);
		p = RPC.Call(remoteURL + (remoteURL.endsWith("/") ? "" : "/") + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "ExecuteBatch", p);
		if (p == null || !p.Success) {
			setError(new Exception(p == null ? "远程保存失败" : p.ErrorText));
			return false;
		}
		if (reset)
			resetUpdate();
		return true;
	}

	/** update(true) of imported rows. */
	public boolean importUpdate() {
		return update(true);
	}

	/** Adds to list the SQL text of what update() would run (values written as literals); false on error. */
	public boolean getUpdateSQL(ArrayList list) {
		try {
			for (Change ch : changes(null)) {
				String[] parts = ch.sql.toString().split("\\?", -1);
				StringBuilder sb = new StringBuilder(parts[0]);
				for (int i = 1; i < parts.length; i++)
					sb.append(adapter.toLiteral(ch.values.get(i - 1))).append(parts[i]);
				list.add(sb.toString());
			}
			return true;
		} catch (Exception e) {
			setError(e);
			return false;
		}
	}

	/** Takes the rows as written: no row counts as changed or deleted any more. */
	public void resetUpdate() {
		ArrayList<DsRow> rows = new ArrayList<DsRow>(primary.rows);
		rows.addAll(filtered.rows);
		for (DsRow r : rows)
			if (r.rowStatus != DsRow.NEW_MODIFIED || asNoDataColumns.length() == 0 || !holdsNoData(r, asNoDataColumns))
				r.accept();
		deleted.rows.clear();
		beforeUpdate.clear();
		afterUpdate.clear();
	}

	// ------------------------------------------------------------------ rows as maps, JSON, XML, text

	/** The rows from start (count of them) as maps of lower case column name to value. */
	public ArrayList getData(int start, int count) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = Math.max(0, start); i < primary.rows.size() && i < start + count; i++) {
			LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
			for (int c = 0; c < cols.size(); c++)
				m.put(cols.get(c).name, shown(primary.rows.get(i), c));
			list.add(m);
		}
		return list;
	}

	/** All rows as maps of lower case column name to value (null stays null). */
	public ArrayList getData() {
		return getData(0, primary.rows.size());
	}

	/** All rows as maps, null values given as "" (a page can show every key). */
	public ArrayList getSafeData() {
		ArrayList list = getData();
		for (Object o : list)
			for (Map.Entry<String, Object> en : ((HashMap<String, Object>) o).entrySet())
				if (en.getValue() == null)
					en.setValue("");
		return list;
	}

	public JSONObject getJSON(int row, boolean asText) {
		return getJSON(row, asText, false, false);
	}

	public JSONObject getJSON(int row, boolean asText, boolean indexAsKey) {
		return getJSON(row, asText, indexAsKey, false);
	}

	/**
	 * One row as JSON. asText: every value as getString gives it ("" for null); else numbers and
	 * booleans as they are, dates as "yyyy-MM-dd HH:mm:ss" and null left out. indexAsKey: the keys
	 * are "c0", "c1", ... (the column indexes) instead of the lower case names. withStatus adds
	 * "_rowstatus" (0 unchanged, 1 changed, 2 new, 3 new and set). An empty object for no such row.
	 */
	public JSONObject getJSON(int row, boolean asText, boolean indexAsKey, boolean withStatus) {
		JSONObject o = new JSONObject();
		DsRow r = row(row);
		if (r == null)
			return o;
		for (int c = 0; c < cols.size(); c++) {
			Object v = shown(r, c);
			if (!asText && v instanceof Date)
				v = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
			else if (asText || !(v instanceof Number || v instanceof Boolean || v == null))
				v = ObjectTool.toStr(v);
			o.put(indexAsKey ? "c" + c : cols.get(c).name, v);
		}
		if (withStatus)
			o.put("_rowstatus", r.rowStatus);
		return o;
	}

	public String getJSONRow(int row) {
		return getJSONRow(row, true);
	}

	public String getJSONRow(int row, boolean asText) {
		return getJSON(row, asText).toString();
	}

	private static boolean xmlName(String s) {
		if (s.length() == 0 || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_') || s.toLowerCase().startsWith("xml"))
			return false;
		for (int i = 0; i < s.length(); i++)
			if (!(Character.isLetterOrDigit(s.charAt(i)) || "_-.".indexOf(s.charAt(i)) >= 0))
				return false;
		return true;
	}

	private static String xmlText(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"')
				sb.append("&quot;");
			else if (c == '\r')
				sb.append("&#13;");
			else if (c >= ' ' || c == '\t' || c == '\n')
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The rows as XML: &lt;datastore&gt;&lt;columns&gt;&lt;column name= type=/&gt;...&lt;/columns&gt;
	 * then one &lt;row&gt; per row with one element per database column that is not null, named as
	 * the column (&lt;c n="name"&gt; when the name is no XML name); dates yyyy-MM-dd HH:mm:ss.SSS,
	 * binary values Base64.
	 */
	public void saveAsXML(java.io.Writer w) throws java.io.IOException {
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<datastore>\n<columns>\n");
		for (ColumnProperty cp : cols)
			if (cp.objType == ColumnProperty.OBJ_DB)
				w.write("<column name=\"" + xmlText(cp.name) + "\" type=\"" + xmlText(cp.dataTypeName) + "\"/>\n");
		w.write("</columns>\n");
		for (DsRow r : primary.rows) {
			w.write("<row>");
			for (int c = 0; c < cols.size(); c++) {
				Object v = r.get(c);
				if (v == null || cols.get(c).objType != ColumnProperty.OBJ_DB)
					continue;
				String t = v instanceof Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) v) : ObjectTool.toStr(v);
				String n = cols.get(c).name;
				boolean plain = xmlName(n);
				w.write(plain ? "<" + n + ">" : "<c n=\"" + xmlText(n) + "\">");
				w.write(xmlText(t));
				w.write(plain ? "</" + n + ">" : "</c>");
			}
			w.write("</row>\n");
		}
		w.write("</datastore>\n");
		w.flush();
	}

	public String saveAsXML() {
		StringWriter sw = new StringWriter();
		try {
			saveAsXML(sw);
		} catch (java.io.IOException e) {
			setError(e);
		}
		return sw.toString();
	}

	/** Writes saveAsXML() to the file (UTF-8); false on error. */
	public boolean saveAsXML(String fileName) {
		try (java.io.Writer w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(fileName), "UTF-8")) {
			saveAsXML(new java.io.BufferedWriter(w));
			return true;
		} catch (Exception e) {
			setError(e);
			return false;
		}
	}

	/** A new row of an import: update() inserts it. */
	private DsRow importRow() {
		DsRow r = new DsRow(cols.size(), DsRow.NEW);
		primary.rows.add(r);
		return r;
	}

	private void importValue(DsRow r, int c, String text) {
		if (c < 0 || c >= cols.size())
			return;
		Object v = text;
		if (cols.get(c).isBinary())
			try {
				v = java.util.Base64.getMimeDecoder().decode(text);
			} catch (IllegalArgumentException e) {
			}
		setItem(r, c, v);
	}

	/** Adds the rows of saveAsXML text as new rows (values by column name); the number of rows, -1 on error. */
	public int importXMLSource(String xml) {
		return importXML(new java.io.StringReader(xml == null ? "" : xml));
	}

	public int importXMLFile(String fileName) {
		return importXMLFile(fileName, "");
	}

	public int importXMLFile(String fileName, String charset) {
		try {
			String cs = charset == null || charset.trim().length() == 0 ? DataStoreFactory.charsetDetect(fileName) : charset.trim();
			return importXML(new java.io.InputStreamReader(new java.io.FileInputStream(fileName), cs));
		} catch (Exception e) {
			setError(e);
			return -1;
		}
	}

	private int importXML(java.io.Reader in) {
		int n = 0;
		try {
			javax.xml.stream.XMLInputFactory f = javax.xml.stream.XMLInputFactory.newInstance();
			f.setProperty(javax.xml.stream.XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			javax.xml.stream.XMLStreamReader x = f.createXMLStreamReader(in);
			ArrayList<ColumnProperty> header = new ArrayList<ColumnProperty>();
			DsRow r = null;
			while (x.hasNext()) {
				if (x.next() != javax.xml.stream.XMLStreamConstants.START_ELEMENT)
					continue;
				String name = x.getLocalName();
				if (r == null && name.equals("column") && x.getAttributeValue(null, "name") != null) {
					ColumnProperty cp = new ColumnProperty();
					cp.name = cp.dbName = cp.label = x.getAttributeValue(null, "name").toLowerCase();
					header.add(cp);
				} else if (name.equals("row")) {
					if (cols.isEmpty() && !header.isEmpty())
						setDbColumns(header);
					r = importRow();
					n++;
				} else if (r != null) {
					String col = name.equals("c") && x.getAttributeValue(null, "n") != null ? x.getAttributeValue(null, "n") : name;
					importValue(r, col2Index(col), x.getElementText());
				}
			}
			x.close();
		} catch (Exception e) {
			setError(e);
			n = -1;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		invalidate();
		return n;
	}

	/** The rows as text, one line a row, the values in column order separated by tabs (UTF-8); false on error. */
	public boolean saveAsTxt(String fileName) {
		try (java.io.Writer w = new java.io.BufferedWriter(new java.io.OutputStreamWriter(new java.io.FileOutputStream(fileName), "UTF-8"))) {
			for (int i = 0; i < primary.rows.size(); i++) {
				for (int c = 0; c < cols.size(); c++)
					w.write((c > 0 ? "\t" : "") + getString(i, c).replace('\t', ' ').replace('\r', ' ').replace('\n', ' '));
				w.write("\r\n");
			}
			return true;
		} catch (Exception e) {
			setError(e);
			return false;
		}
	}

	/** Adds the lines of a saveAsTxt file (UTF-8 or GBK) as new rows; the number of rows, -1 on error. */
	public int importTxtFile(String fileName) {
		int n = 0;
		try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(fileName),
				DataStoreFactory.charsetDetect(fileName)))) {
			for (String line; (line = in.readLine()) != null;) {
				if (n == 0 && line.startsWith("\uFEFF"))
					line = line.substring(1);
				if (line.trim().length() == 0)
					continue;
				String[] v = line.split("\t", -1);
				DsRow r = importRow();
				for (int c = 0; c < v.length; c++)
					importValue(r, c, v[c]);
				n++;
			}
		} catch (Exception e) {
			setError(e);
			return -1;
		}
		invalidate();
		return n;
	}

	/** Writes the binary value (or Base64 text) of the item to a file; false on error. */
	public boolean exportToImage(int row, String col, String fileName) {
		Object v = getValue(row, col);
		try {
			if (v == null)
				throw new Exception("第" + row + "行" + col + "列没有数据");
			byte[] b = v instanceof byte[] ? (byte[]) v : java.util.Base64.getMimeDecoder().decode(ObjectTool.toStr(v));
			java.nio.file.Files.write(new java.io.File(fileName).toPath(), b);
			return true;
		} catch (Exception e) {
			setError(e);
			return false;
		}
	}

	public String getCreateTableSyntax() {
		return getCreateTableSyntax(updTable, primaryKey);
	}

	/**
	 * CREATE TABLE of the database columns in the form of the table files (config/db/table): the
	 * name line, "(" alone, one column a line with its SQL Server type, the primary key, ")".
	 */
	public String getCreateTableSyntax(String table, String pk) {
		StringBuilder sb = new StringBuilder("create table ").append(table).append("\n(\n");
		for (ColumnProperty cp : cols) {
			if (cp.objType != ColumnProperty.OBJ_DB)
				continue;
			String t = cp.typeRedefine.length() > 0 ? cp.typeRedefine : sqlServerType(cp);
			boolean key = cp.name.equalsIgnoreCase(pk == null ? "" : pk.trim());
			sb.append(cp.dbName).append(" ").append(t).append(key || !cp.nullable ? " not null" : " null").append(",\n");
		}
		if (pk != null && pk.trim().length() > 0)
			sb.append("primary key (").append(pk.trim()).append(")\n");
		else if (sb.charAt(sb.length() - 2) == ',')
			sb.deleteCharAt(sb.length() - 2);
		return sb.append(")\n").toString();
	}

	/** The SQL Server name of the column's type, as the table files write it. */
	private static String sqlServerType(ColumnProperty cp) {
		int p = cp.precision > 0 && cp.precision <= 8000 ? cp.precision : 255;
		boolean lob = cp.isLob() || cp.precision > 8000;
		switch (cp.dataType) {
		case Types.TINYINT:
			return "tinyint";
		case Types.SMALLINT:
			return "smallint";
		case Types.INTEGER:
			return "int";
		case Types.BIGINT:
			return "bigint";
		case Types.NUMERIC:
		case Types.DECIMAL:
			return "numeric(" + Math.min(38, Math.max(cp.precision, 1)) + "," + cp.scale + ")";
		case Types.FLOAT:
		case Types.DOUBLE:
			return "float";
		case Types.REAL:
			return "real";
		case Types.BIT:
		case Types.BOOLEAN:
			return "bit";
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return "datetime";
		}
		if (cp.isBinary())
			return lob ? "image" : "varbinary(" + p + ")";
		boolean nat = cp.dataType == Types.NCHAR || cp.dataType == Types.NVARCHAR || cp.dataType == Types.NCLOB
				|| cp.dataType == Types.LONGNVARCHAR;
		if (lob)
			return nat ? "ntext" : "text";
		return (nat ? "n" : "") + (cp.dataType == Types.CHAR || cp.dataType == Types.NCHAR ? "char(" : "varchar(") + p + ")";
	}

	/** A copy with its own rows (the connection is shared, an open result set is not). */
	public Object clone() {
		try {
			DataStore_2 d = (DataStore_2) super.clone();
			d.cols = new ArrayList<ColumnProperty>(cols);
			d.colIndex = new HashMap<String, Integer>(colIndex);
			d.primary = copy(d, primary);
			d.filtered = copy(d, filtered);
			d.deleted = copy(d, deleted);
			d.tags = new HashMap<String, Object>(tags);
			d.checks = new HashMap<String, String[]>(checks);
			d.beforeUpdate = new ArrayList<String>(beforeUpdate);
			d.afterUpdate = new ArrayList<String>(afterUpdate);
			d.rs = null;
			d.stmt = null;
			d.event = null;
			d.aggregateCache = null;
			if (borrowed) {
				d.con = null;
				d.borrowed = false;
			}
			return d;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	private static DataBuffer copy(DataStore_2 owner, DataBuffer b) {
		DataBuffer n = new DataBuffer(owner);
		for (DsRow r : b.rows)
			n.rows.add(r.copy());
		return n;
	}
}
