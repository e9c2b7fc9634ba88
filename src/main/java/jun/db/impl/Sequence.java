package jun.db.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jun.db.core.DataAdapter;

/**
 * Numbers handed out one after the other under a key (the program uses "table.column"), kept in
 * the table wise_sequence of the connection's database (config/db/table/wise_sequence.sql; made
 * here when it is missing): seqkey, posvalue (the last positive number given), negvalue (the last
 * negative one).
 */
public class Sequence {

	static final String TABLE = "wise_sequence";

	/** Makes sure the next number of key is above what sql gives (a SELECT of one value, or a number). */
	public static synchronized void InitSequence(Connection con, String key, String sql) {
		init(con, key, sql, true);
	}

	/** Makes sure the next negative number of key is below what sql gives. */
	public static synchronized void InitNegativeSequence(Connection con, String key, String sql) {
		init(con, key, sql, false);
	}

	/** The next number of key: 1, 2, 3 ... */
	public static synchronized int NextSequence(Connection con, String key) {
		return next(con, key, true);
	}

	/** The next negative number of key: -1, -2, -3 ... */
	public static synchronized int NextNegativeSequence(Connection con, String key) {
		return next(con, key, false);
	}

	private static String column(boolean positive) {
		return positive ? "posvalue" : "negvalue";
	}

	private static int next(Connection con, String key, boolean positive) {
		String col = column(positive);
		try {
			ensureKey(con, key);
			update(con, "update " + TABLE + " set " + col + "=" + col + (positive ? "+1" : "-1") + " where seqkey=?", key, null);
			PreparedStatement ps = con.prepareStatement("select " + col + " from " + TABLE + " where seqkey=?");
			try {
				ps.setString(1, key);
				ResultSet rs = ps.executeQuery();
				rs.next();
				return rs.getBigDecimal(1).intValue();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException("无法取得序列号" + key + "：" + e.getMessage(), e);
		}
	}

	private static void init(Connection con, String key, String sql, boolean positive) {
		BigDecimal v = BigDecimal.ZERO;
		String s = sql == null ? "" : sql.trim();
		if (s.matches("-?\\d+")) {
			v = new BigDecimal(s);
		} else if (s.length() > 0) {
			try {
				Statement st = con.createStatement();
				try {
					ResultSet rs = st.executeQuery(s);
					if (rs.next() && rs.getObject(1) != null)
						v = new BigDecimal(rs.getObject(1).toString().trim());
				} finally {
					st.close();
				}
			} catch (Exception e) {
				DataStoreFactory.log("初始化序列号" + key + "时无法执行 " + s + "：" + e.getMessage());
			}
		}
		String col = column(positive);
		try {
			ensureKey(con, key);
			update(con, "update " + TABLE + " set " + col + "=? where seqkey=? and " + col + (positive ? "<?" : ">?"), key, v);
		} catch (SQLException e) {
			throw new RuntimeException("无法初始化序列号" + key + "：" + e.getMessage(), e);
		}
	}

	/** update with value (when not null) as first and third parameter, key as second (or only) one. */
	private static void update(Connection con, String sql, String key, BigDecimal value) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			if (value == null) {
				ps.setString(1, key);
			} else {
				ps.setBigDecimal(1, value);
				ps.setString(2, key);
				ps.setBigDecimal(3, value);
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/** Adds the row of key (starting at 0), and the table first when the database has none. */
	private static void ensureKey(Connection con, String key) throws SQLException {
		int n;
		try {
			PreparedStatement ps = con.prepareStatement("select count(*) from " + TABLE + " where seqkey=?");
			try {
				ps.setString(1, key);
				ResultSet rs = ps.executeQuery();
				rs.next();
				n = rs.getInt(1);
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			DataAdapter da = DataStoreFactory.createDataAdapter(con);
			String num = da.getMappedDataType("numeric") + "(18,0) not null";
			Statement st = con.createStatement();
			try {
				st.execute("create table " + TABLE + " (seqkey " + da.getMappedDataType("varchar") + "(200) not null, posvalue " + num
						+ ", negvalue " + num + ", primary key (seqkey))");
			} finally {
				st.close();
			}
			n = 0;
		}
		if (n > 0)
			return;
		PreparedStatement ps = con.prepareStatement("insert into " + TABLE + " (seqkey, posvalue, negvalue) values (?, 0, 0)");
		try {
			ps.setString(1, key);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
