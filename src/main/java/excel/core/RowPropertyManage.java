/*
 * Keeps one RowProp per row in a list that grows on demand, plus the width of the row header. The
 * display height of a row depends on the largest multi-row data source bound in that row: the row
 * expands to that many data rows, each dbRowHeight tall.
 */
package excel.core;

import java.util.ArrayList;

import jun.db.core.DataStore_2;

/**
 * 工作表各行的属性：行高、数据行（多行数据源展开时每一行）的行高、分组行高、
 * 是否随列滚动、打印时的伸展高度；以及行标题的宽度。
 */
public class RowPropertyManage {
	static class RowProp {
		/**
		 * New rows start with height 21 for all three heights.
		 */
		int height = 21;
		int dbRowHeight = 21;
		int groupRowHeight = 21;
		boolean columnScrollEnable = true;
		int stretchHeight = 0;

		RowProp copy() {
			RowProp p = new RowProp();
			p.height = height;
			p.dbRowHeight = dbRowHeight;
			p.groupRowHeight = groupRowHeight;
			p.columnScrollEnable = columnScrollEnable;
			p.stretchHeight = stretchHeight;
			return p;
		}
	}

	private final WorkSheet sheet;
	final ArrayList rows = new ArrayList();
	private int rowHeadWidth = 40;

	RowPropertyManage(WorkSheet sheet, int rowCount) {
		this.sheet = sheet;
		for (int i = 0; i < rowCount; i++) {
			rows.add(new RowProp());
		}
	}

	RowProp prop(int row) {
		// A negative row gets a detached default RowProp, so setters have no effect and getters
		// return defaults. Asking for a row past the end appends default rows up to it.
		if (row < 0) {
			return new RowProp();
		}
		while (rows.size() <= row) {
			rows.add(new RowProp());
		}
		return (RowProp) rows.get(row);
	}

	void insert(int at, int n) {
		// Inserted rows copy the row above the insertion point; inserting at row 0, or past the
		// stored rows, uses defaults. Math.min keeps the index within the list.
		RowProp base = at > 0 && at - 1 < rows.size() ? prop(at - 1) : null;
		for (int i = 0; i < n; i++) {
			rows.add(Math.min(at, rows.size()), base == null ? new RowProp() : base.copy());
		}
	}

	public void setRowHeight(int row, int height) {
		// Negative heights are ignored.
		if (height >= 0) {
			prop(row).height = height;
		}
	}

	public int getRowHeight(int row) {
		return prop(row).height;
	}

	public void setDBRowHeight(int row, int height) {
		if (height >= 0) {
			prop(row).dbRowHeight = height;
		}
	}

	public int getDBRowHeight(int row) {
		return prop(row).dbRowHeight;
	}

	public void setGroupRowHeight(int row, int height) {
		if (height >= 0) {
			prop(row).groupRowHeight = height;
		}
	}

	public void setColumnScrollEnable(int row, boolean b) {
		prop(row).columnScrollEnable = b;
	}

	public boolean isColumnScrollEnable(int row) {
		return prop(row).columnScrollEnable;
	}

	public void setRowStretchHeight(int row, int h) {
		prop(row).stretchHeight = h;
	}

	public void setRowHeadWidth(int w) {
		rowHeadWidth = Math.max(0, w);
	}

	public int getRowHeadWidth() {
		return rowHeadWidth;
	}

	/**
	 * 该行中绑定的多行数据源中，行数最多的那个；该行没有绑定多行数据源时为null。
	 */
	public DataSourceConfig getMaximalDataSourceConfig(int row) {
		// Checks each non-empty cell in the row. Data sources of type 1 are skipped, and on a tie
		// the cell in the first column wins. Rows outside the sheet, or a sheet with no workbook,
		// give null.
		DataSourceConfig ret = null;
		int max = -1;
		WorkBook book = sheet.getWorkBook();
		if (book == null || row < 0 || row >= sheet.getRowCount()) {
			return null;
		}
		for (int c = 0; c < sheet.getColumnCount(); c++) {
			if (sheet.isCellNull(row, c)) {
				continue;
			}
			Cell cell = sheet.cells(row, c);
			DBBindConfig dbc = cell.getBind();
			if (dbc == null) {
				continue;
			}
			DataSourceConfig dsc = book.getDataSource(dbc.getDataSource());
			if (dsc == null || dsc.getDataSourceType() == 1) {
				continue;
			}
			DataStore_2 ds = dsc.getDataStore();
			int n = ds == null ? 0 : ds.getRowCount();
			// Because max starts at -1, a source with 0 rows is still returned.
			if (n > max) {
				max = n;
				ret = dsc;
			}
		}
		return ret;
	}

	/** 该行展开的数据行数：绑定的多行数据源的最大行数，没有多行数据源时为0 */
	public int getMaxDBRowCount(int row) {
		DataSourceConfig dsc = getMaximalDataSourceConfig(row);
		if (dsc == null || dsc.getDataStore() == null) {
			return 0;
		}
		return dsc.getDataStore().getRowCount();
	}

	/** 显示时该行占用的总高度 */
	public int getDisplayHeight(int row) {
		// With no multi-row source, the plain row height is used. Otherwise the height is rows
		// times dbRowHeight, with at least one row: 3 rows of 21 give 63, and an empty source
		// gives 21.
		int n = getMaxDBRowCount(row);
		if (getMaximalDataSourceConfig(row) == null) {
			return getRowHeight(row);
		}
		return Math.max(1, n) * getDBRowHeight(row);
	}
}
