/*
 * Stand-in for org.hsql143.jdbcDriver, the JDBC driver of the HypersonicSQL 1.4.3 copy the project
 * names (not served). Loading the class registers it; it answers the URL jdbc:HypersonicSQL:. with
 * an org.hsql143.jdbcConnection, an in-memory database run by the served H2.
 */
package org.hsql143;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class jdbcDriver implements Driver {

	static final String PREFIX = "jdbc:HypersonicSQL:";

	static {
		try {
			DriverManager.registerDriver(new jdbcDriver());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		return new jdbcConnection(url.substring(PREFIX.length()), info);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 43;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
