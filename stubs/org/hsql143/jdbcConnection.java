/*
 * Stand-in for org.hsql143.jdbcConnection, the connection class of the HypersonicSQL 1.4.3 copy
 * the project names (not served). It is a connection to an in-memory database of the served H2
 * (database "." of jdbc:HypersonicSQL:. is one in-memory database shared in the JVM), with the two
 * calls the project adds: ExportToString gives the whole database as an SQL script (H2's SCRIPT),
 * ImportFromString runs such a script into it (H2's RUNSCRIPT). HSQL's own table SYSTEM_TABLES (the
 * names of the tables, which the client looks in) is a view of H2's INFORMATION_SCHEMA.TABLES.
 */
package org.hsql143;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.h2.jdbc.JdbcConnection;

public class jdbcConnection extends JdbcConnection {

	jdbcConnection(String database, Properties info) throws SQLException {
		super("jdbc:h2:mem:hsql143_" + (database.equals(".") || database.length() == 0 ? "default" : database.replaceAll("[^A-Za-z0-9_]", "_")), info);
		Statement st = createStatement();
		try {
			st.execute("CREATE VIEW IF NOT EXISTS SYSTEM_TABLES AS SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
					+ " WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_TYPE='TABLE'");
		} finally {
			st.close();
		}
	}

	/** The database's tables and rows as an SQL script, each statement ended by ';'. */
	public String ExportToString() throws SQLException {
		StringBuilder sb = new StringBuilder();
		Statement st = createStatement();
		try {
			ResultSet rs = st.executeQuery("SCRIPT NOPASSWORDS NOSETTINGS DROP");
			while (rs.next()) {
				String line = rs.getString(1).trim();
				sb.append(line).append(line.endsWith(";") ? "\n" : ";\n");
			}
			rs.close();
		} finally {
			st.close();
		}
		return sb.toString();
	}

	/** Runs a script made by ExportToString (or any SQL script) in the database. */
	public void ImportFromString(String script) throws SQLException {
		File f = null;
		try {
			f = File.createTempFile("hsql143", ".sql");
			Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
			try {
				w.write(script);
			} finally {
				w.close();
			}
			Statement st = createStatement();
			try {
				st.execute("RUNSCRIPT FROM '" + f.getAbsolutePath().replace("'", "''") + "' CHARSET 'UTF-8'");
			} finally {
				st.close();
			}
		} catch (java.io.IOException e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			if (f != null)
				f.delete();
		}
	}

	// The served H2 predates these JDBC 4.1 calls.

	public void setSchema(String schema) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getSchema() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void abort(Executor executor) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getNetworkTimeout() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
