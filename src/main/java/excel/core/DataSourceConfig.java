/*
 * A named data store registered in a workbook. Cells read and write it through getCurrentBindRow,
 * which is forced to 0 for single-row sources, and setCurrentBindRow can notify workbook
 * listeners. loadValueFromCellDefineAsDefaultValue scans every sheet for cells bound to this
 * source and pushes their constant definitions into the store.
 */
package excel.core;

import jun.db.core.ColumnProperty;
import jun.db.core.DataStore_2;

/**
 * 工作簿中的一个数据源：名称、数据（DataStore_2）、类型（1 单行，2 多行）、连接池名，
 * 以及多行数据源中单元格当前所绑定的行。
 */
public class DataSourceConfig {
	private final WorkBook book;
	private final String name;
	private DataStore_2 dataStore;
	private final int dataSourceType;
	private String dbPoolName = null;
	private String comment = "";
	private int currentBindRow = 0;

	DataSourceConfig(WorkBook book, String name, DataStore_2 ds, int type) {
		this.book = book;
		this.name = name;
		this.dataStore = ds;
		this.dataSourceType = type;
	}

	public String getName() {
		return name;
	}

	public DataStore_2 getDataStore() {
		return dataStore;
	}

	public int getDataSourceType() {
		return dataSourceType;
	}

	public String getDBPoolName() {
		if (dbPoolName != null) {
			return dbPoolName;
		}
		// An explicit pool name wins; otherwise the store's own pool name is used, or "default"
		// when there is no store.
		return dataStore == null ? "default" : dataStore.getDBPoolName();
	}

	public void setDBPoolName(String dbPoolName) {
		this.dbPoolName = dbPoolName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment == null ? "" : comment;
	}

	public int getCurrentBindRow() {
		if (dataSourceType == 1) {
			return 0;
		}
		return currentBindRow;
	}

	/**
	 * 设定多行数据源的当前行；fireEvent为true时通知工作簿的监听者。
	 */
	public void setCurrentBindRow(int row, boolean fireEvent) {
		// The row is stored without a range check, even for single-row sources where the getter
		// ignores it; readers such as Cell check the range.
		currentBindRow = row;
		if (fireEvent && book != null) {
			book.fireCurrentBindRowChanged(name, row);
		}
	}

	/**
	 * 把绑定到本数据源的单元格中定义的值（非公式）作为对应字段的默认值，并填入该字段为空(null)的行。
	 */
	public void loadValueFromCellDefineAsDefaultValue() {
		if (dataStore == null || book == null) {
			return;
		}
		for (int si = 0; si < book.getWorkSheetCount(); si++) {
			WorkSheet sheet = book.getWorkSheet(si);
			for (int r = 0; r < sheet.getRowCount(); r++) {
				for (int c = 0; c < sheet.getColumnCount(); c++) {
					// Only existing cells are inspected.
					if (sheet.isCellNull(r, c)) {
						continue;
					}
					Cell cell = sheet.cells(r, c);
					DBBindConfig dbc = cell.getBind();
					if (dbc == null || !dbc.getDataSource().equals(name)) {
						continue;
					}
					String define = cell.getDefine();
					// Empty and formula definitions are skipped; only constants become defaults.
					if (define.length() == 0 || define.startsWith("=")) {
						continue;
					}
					String col = dbc.getDBCol();
					if (!dataStore.columnExists(col)) {
						continue;
					}
					ColumnProperty cp = dataStore.getColumnProperty(col);
					if (cp != null) {
						cp.setDefaultValue(define);
					}
					// Only null fields are filled and empty strings stay. If several cells bind
					// the same column, each later one sets the default again but finds no nulls
					// left.
					for (int row = 0; row < dataStore.getRowCount(); row++) {
						Object v = dataStore.getValue(row, col);
						if (v == null) {
							dataStore.setValue(row, col, define);
						}
					}
				}
			}
		}
	}

	public String toString() {
		return name;
	}
}
