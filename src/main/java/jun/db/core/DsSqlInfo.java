package jun.db.core;

import java.util.Date;

/**
 * A statement that is running (or was handed over for running) on a connection, as the SQL
 * monitor lists it.
 */
public class DsSqlInfo {

	public String sql;
	public String connectionInfo;
	public Date startDate = new Date();

	public DsSqlInfo(String sql, String connectionInfo) {
		this.sql = sql;
		this.connectionInfo = connectionInfo;
	}
}
