/*
 * An immutable binding of a cell to a named data-source column. getDataSourceType looks the source
 * up in the workbook on each call, so it follows the live data source, and uses the stored
 * bindType only when no such source exists.
 */
package excel.core;

/**
 * 单元格与数据源字段的绑定：dataSource为数据源名，dbCol为字段名。
 */
public class DBBindConfig {
	private final WorkBook book;
	private final String dataSource;
	private final String dbCol;
	private final int bindType;

	DBBindConfig(WorkBook book, String dataSource, String dbCol, int bindType) {
		this.book = book;
		this.dataSource = dataSource;
		this.dbCol = dbCol;
		this.bindType = bindType;
	}

	public String getDataSource() {
		return dataSource;
	}

	public String getDBCol() {
		return dbCol;
	}

	/**
	 * 绑定的数据源的类型：1 单行，2 多行。数据源不存在时为绑定定义中的类型。
	 */
	public int getDataSourceType() {
		DataSourceConfig dsc = book == null ? null : book.getDataSource(dataSource);
		if (dsc != null) {
			return dsc.getDataSourceType();
		}
		return bindType;
	}

	public String toString() {
		return dataSource + "." + dbCol;
	}
}
