/*
 * Holds one sheet as a list of rows, each a list of colCount slots where a Cell is created on
 * first access through cells. It also keeps merged ranges, cell aliases, focus ranges, row and
 * column properties, and display and print settings. Inserting rows or columns shifts the grid,
 * renumbers the moved cells, shifts or widens merges and focus ranges, tells the property
 * managers, and then has the book rewrite formulas in every sheet. Renames and visibility changes
 * are reported to the book; repaints go through touch to a view that is created only when first
 * requested.
 */
package excel.core;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import excel.brick.Brick;

/**
 * 工作簿中的一张工作表：单元格、合并区域、单元格别名、行列属性以及显示、打印的设定。
 */
public class WorkSheet {
	private final WorkBook book;
	private String name;
	private final String guid;
	private final String code;
	private int rowCount;
	private int colCount;
	/**
	 * Rows of slots that stay null until cells(row, col) creates the Cell.
	 */
	private final ArrayList grid = new ArrayList();
	/**
	 * Each Range here is also stored in the mergedRange of every cell it covers; Merge, UnMerge
	 * and the insert methods keep both sides in step.
	 */
	final ArrayList merges = new ArrayList();
	/**
	 * Each alias is stored under its own spelling and, if that key is still free, under its
	 * lowercase form.
	 */
	private final HashMap aliasMap = new HashMap();
	private final LinkedHashMap expressions = new LinkedHashMap();
	private final ArrayList focusRanges = new ArrayList();
	private final RowPropertyManage rowPropertyManage;
	private final ColumnPropertyManage columnPropertyManage;
	private boolean designMode = false;
	private boolean gridLineVisible = true;
	private Color gridLineColor = new Color(0xD0D7E5);
	private int freezedRow = 0;
	private int freezedCol = 0;
	private String tag = null;
	/**
	 * While false, touch does not repaint.
	 */
	private boolean paintPermit = true;
	private String printServiceName = "";
	/**
	 * Never null or blank; setPageConfig turns either into "{}".
	 */
	private String pageConfig = "{}";
	private boolean rebuildCellDefineAfterInsertOrDeleteRow = true;
	private boolean visible = true;
	private WorkSheetView view = null;

	WorkSheet(WorkBook book, String name, int rowCount, int colCount, String guid, String code) {
		this.book = book;
		this.name = name == null ? "" : name;
		this.guid = guid;
		this.code = code;
		// Negative sizes become 0; the property managers get these clamped counts.
		this.rowCount = Math.max(0, rowCount);
		this.colCount = Math.max(0, colCount);
		// Slots are pre-filled with null so cells can use get and set by index.
		for (int r = 0; r < this.rowCount; r++) {
			grid.add(newRow());
		}
		rowPropertyManage = new RowPropertyManage(this, this.rowCount);
		columnPropertyManage = new ColumnPropertyManage(this, this.colCount);
	}

	private ArrayList newRow() {
		ArrayList row = new ArrayList(colCount);
		for (int c = 0; c < colCount; c++) {
			row.add(null);
		}
		return row;
	}

	public WorkBook getWorkBook() {
		return book;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Null becomes ""; the book then renames the tab.
		this.name = name == null ? "" : name;
		if (book != null) {
			book.sheetRenamed(this);
		}
	}

	public String getGUID() {
		return guid;
	}

	public String getCode() {
		return code;
	}

	public int getIndex() {
		// 0 when there is no book; -1 if the book's list does not hold this sheet.
		return book == null ? 0 : book.indexOf(this);
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getColumnCount() {
		return colCount;
	}

	// ------------------------------------------------------------ 单元格

	/** 行列号处的单元格，超出范围时为null */
	public Cell cells(int row, int col) {
		// Inside the grid a Cell is created and stored on first access, so reading can allocate;
		// isCellNull tests a slot without creating one.
		if (row < 0 || col < 0 || row >= rowCount || col >= colCount) {
			return null;
		}
		ArrayList r = (ArrayList) grid.get(row);
		Cell c = (Cell) r.get(col);
		if (c == null) {
			c = new Cell(this, row, col);
			r.set(col, c);
		}
		return c;
	}

	public Cell Cells(int row, int col) {
		return cells(row, col);
	}

	/** 按单元格名(A1)或别名取单元格 */
	public Cell cells(String name) {
		if (name == null) {
			return null;
		}
		String n = name.trim();
		int p = n.indexOf('!');
		// "Sheet2!B3" or "'My Sheet'!B3" is resolved on the other sheet using the book's name,
		// case and code lookup. Quotes are stripped only when present at both ends. A leading "!"
		// (p == 0) is not treated as a sheet prefix.
		if (p > 0 && book != null) {
			String sn = n.substring(0, p);
			if (sn.startsWith("'") && sn.endsWith("'") && sn.length() > 1) {
				sn = sn.substring(1, sn.length() - 1);
			}
			WorkSheet ws = book.getWorkSheet(sn);
			return ws == null ? null : ws.cells(n.substring(p + 1));
		}
		// A parsed cell name gives {row, col}; anything else is tried as an alias.
		int[] rc = Formula.parseCellName(n);
		if (rc != null) {
			return cells(rc[0], rc[1]);
		}
		return getAliasCell(n);
	}

	Cell getAliasCell(String alias) {
		if (alias == null) {
			return null;
		}
		// Exact alias first, then the lowercase key. After "Total" is set on one cell and "TOTAL"
		// on another, "total" still finds the first cell.
		Cell c = (Cell) aliasMap.get(alias);
		if (c == null) {
			c = (Cell) aliasMap.get(alias.toLowerCase());
		}
		return c;
	}

	void aliasChanged(Cell cell, String oldAlias, String newAlias) {
		// Old keys are removed only while they still point at this cell, so another cell holding
		// the same alias keeps it.
		if (oldAlias != null && oldAlias.length() > 0) {
			if (aliasMap.get(oldAlias) == cell) {
				aliasMap.remove(oldAlias);
			}
			if (aliasMap.get(oldAlias.toLowerCase()) == cell) {
				aliasMap.remove(oldAlias.toLowerCase());
			}
		}
		if (newAlias != null && newAlias.length() > 0) {
			aliasMap.put(newAlias, cell);
			if (!aliasMap.containsKey(newAlias.toLowerCase())) {
				aliasMap.put(newAlias.toLowerCase(), cell);
			}
		}
	}

	/** 单元格是否为空（未曾使用或没有任何定义） */
	public boolean isCellNull(int row, int col) {
		if (row < 0 || col < 0 || row >= rowCount || col >= colCount) {
			return true;
		}
		// Reads the slot directly, so no Cell is created.
		Cell c = (Cell) ((ArrayList) grid.get(row)).get(col);
		return c == null || c.isBlank();
	}

	void touch(Cell cell) {
		// The cell argument is ignored and the whole view is repainted; there is no effect before
		// a view exists or while painting is off.
		if (paintPermit && view != null) {
			view.repaint();
		}
	}

	void brickAdded(Cell cell, Brick b) {
		if (view != null) {
			view.brickAdded(cell, b);
		}
	}

	// ------------------------------------------------------------ 合并

	public void Merge(int r1, int c1, int r2, int c2) {
		// The range is clipped to the sheet; a range that lies wholly outside is ignored.
		Range r = new Range(r1, c1, r2, c2);
		r.startRow = Math.max(0, r.startRow);
		r.startCol = Math.max(0, r.startCol);
		r.endRow = Math.min(rowCount - 1, r.endRow);
		r.endCol = Math.min(colCount - 1, r.endCol);
		if (r.endRow < r.startRow || r.endCol < r.startCol) {
			return;
		}
		// Overlapping merges are collected first and undone afterwards because UnMerge removes
		// from merges, which would skip entries during the scan.
		ArrayList overlapped = new ArrayList();
		for (int i = 0; i < merges.size(); i++) {
			Range m = (Range) merges.get(i);
			if (m.intersects(r)) {
				overlapped.add(m);
			}
		}
		for (int i = 0; i < overlapped.size(); i++) {
			UnMerge((Range) overlapped.get(i));
		}
		// A single cell after clipping is never stored as a merge, so merging one cell only undoes
		// merges that overlap it.
		if (r.startRow == r.endRow && r.startCol == r.endCol) {
			return;
		}
		merges.add(r);
		for (int row = r.startRow; row <= r.endRow; row++) {
			for (int col = r.startCol; col <= r.endCol; col++) {
				// Each covered cell is created if needed and points at the new range.
				cells(row, col).mergedRange = r;
			}
		}
		touch(null);
	}

	public void UnMerge(Range range) {
		if (range == null) {
			return;
		}
		Range found = null;
		for (int i = 0; i < merges.size(); i++) {
			Range m = (Range) merges.get(i);
			// Matches by identity or by a merge that covers the given range's top-left cell, so a
			// new Range(r, c, r, c) removes whichever merge covers (r, c). Only the first match is
			// removed.
			if (m == range || m.contains(range.startRow, range.startCol)) {
				found = m;
				break;
			}
		}
		if (found == null) {
			return;
		}
		merges.remove(found);
		for (int row = found.startRow; row <= found.endRow; row++) {
			for (int col = found.startCol; col <= found.endCol; col++) {
				Cell c = cells(row, col);
				// Only cells that still point at this merge are cleared.
				if (c != null && c.mergedRange == found) {
					c.mergedRange = null;
				}
			}
		}
		touch(null);
	}

	/** 区域名(A1:B3、A1或单元格别名)所指的区域 */
	public Range rangeNameToRange(String name) {
		if (name == null) {
			return null;
		}
		String n = name.trim();
		int p = n.indexOf(':');
		// Both ends must parse as cell names, or the result is null.
		if (p > 0) {
			int[] a = Formula.parseCellName(n.substring(0, p).trim());
			int[] b = Formula.parseCellName(n.substring(p + 1).trim());
			if (a == null || b == null) {
				return null;
			}
			return new Range(a[0], a[1], b[0], b[1]);
		}
		int[] a = Formula.parseCellName(n);
		if (a != null) {
			return new Range(a[0], a[1], a[0], a[1]);
		}
		Cell c = getAliasCell(n);
		if (c != null) {
			// For a merged alias cell the merge bounds are copied into a new Range, so the caller
			// cannot change the stored merge.
			if (c.isMerged()) {
				Range m = c.getMergedRange();
				return new Range(m.startRow, m.startCol, m.endRow, m.endCol);
			}
			return new Range(c.row, c.col, c.row, c.col);
		}
		return null;
	}

	// ------------------------------------------------------------ 插入行列

	/** 在startRow处插入行，使原来的startRow..endRow成为新的空行 */
	public void insertMultiRow(int startRow, int endRow) {
		// For insertMultiRow(3, 4), n is 2: two empty rows go in at index 3 and the old row 3
		// becomes row 5. A start beyond the last row is clamped so the rows are appended.
		int n = endRow - startRow + 1;
		if (n <= 0 || startRow < 0) {
			return;
		}
		if (startRow > rowCount) {
			startRow = rowCount;
		}
		for (int i = 0; i < n; i++) {
			grid.add(startRow, newRow());
		}
		rowCount += n;
		// Cells below the new rows get their row numbers raised by n; the new rows hold only null
		// slots.
		for (int r = startRow + n; r < rowCount; r++) {
			ArrayList row = (ArrayList) grid.get(r);
			for (int c = 0; c < colCount; c++) {
				Cell cell = (Cell) row.get(c);
				if (cell != null) {
					cell.row = r;
				}
			}
		}
		for (int i = 0; i < merges.size(); i++) {
			Range m = (Range) merges.get(i);
			// A merge starting at or after the insert point moves down. One that starts above it
			// and reaches it grows, and the new cells inside it are linked: rows 2..4 with 2 rows
			// inserted at 3 become 2..6, and cells in rows 3 and 4 point at the merge.
			if (m.startRow >= startRow) {
				m.startRow += n;
				m.endRow += n;
			} else if (m.endRow >= startRow) {
				m.endRow += n;
				for (int r = startRow; r < startRow + n; r++) {
					for (int c = m.startCol; c <= m.endCol; c++) {
						cells(r, c).mergedRange = m;
					}
				}
			}
		}
		// Focus ranges follow the same rule, but no cells are linked.
		for (int i = 0; i < focusRanges.size(); i++) {
			Range m = (Range) focusRanges.get(i);
			if (m.startRow >= startRow) {
				m.startRow += n;
				m.endRow += n;
			} else if (m.endRow >= startRow) {
				m.endRow += n;
			}
		}
		rowPropertyManage.insert(startRow, n);
		// When enabled, formulas in every sheet of the book are rewritten for the shift.
		if (rebuildCellDefineAfterInsertOrDeleteRow && book != null) {
			book.adjustFormulas(this, startRow, n, 0, 0);
		}
		touch(null);
	}

	/** 在startCol处插入列，使原来的startCol..endCol成为新的空列 */
	public void insertMultiColumn(int startCol, int endCol) {
		int n = endCol - startCol + 1;
		if (n <= 0 || startCol < 0) {
			return;
		}
		if (startCol > colCount) {
			startCol = colCount;
		}
		for (int r = 0; r < rowCount; r++) {
			ArrayList row = (ArrayList) grid.get(r);
			for (int i = 0; i < n; i++) {
				row.add(startCol, null);
			}
			// colCount is not yet raised, so the shifted cells run from startCol + n to colCount +
			// n - 1.
			for (int c = startCol + n; c < colCount + n; c++) {
				Cell cell = (Cell) row.get(c);
				if (cell != null) {
					cell.col = c;
				}
			}
		}
		colCount += n;
		for (int i = 0; i < merges.size(); i++) {
			Range m = (Range) merges.get(i);
			if (m.startCol >= startCol) {
				m.startCol += n;
				m.endCol += n;
			} else if (m.endCol >= startCol) {
				m.endCol += n;
				// A merge spanning the insert point gets its new cells, in every row of the merge,
				// linked to it.
				for (int r = m.startRow; r <= m.endRow; r++) {
					for (int c = startCol; c < startCol + n; c++) {
						cells(r, c).mergedRange = m;
					}
				}
			}
		}
		for (int i = 0; i < focusRanges.size(); i++) {
			Range m = (Range) focusRanges.get(i);
			if (m.startCol >= startCol) {
				m.startCol += n;
				m.endCol += n;
			} else if (m.endCol >= startCol) {
				m.endCol += n;
			}
		}
		columnPropertyManage.insert(startCol, n);
		if (rebuildCellDefineAfterInsertOrDeleteRow && book != null) {
			book.adjustFormulas(this, 0, 0, startCol, n);
		}
		touch(null);
	}

	/** 插入行列后，调整本表中指向changed工作表的公式引用 */
	void adjustFormulas(WorkSheet changed, int atRow, int nRows, int atCol, int nCols) {
		// Only cells already created can hold a formula, so null slots are skipped. Each formula
		// is rewritten with this sheet as context and the changed sheet's shift.
		for (int r = 0; r < rowCount; r++) {
			ArrayList row = (ArrayList) grid.get(r);
			for (int c = 0; c < colCount; c++) {
				Cell cell = (Cell) row.get(c);
				if (cell != null && cell.isFormula()) {
					cell.setDefine(Formula.insertShift(this, cell.getDefine(), changed, atRow, nRows, atCol, nCols));
				}
			}
		}
	}

	public void setRebuildCellDefineAfterInsertOrDeleteRow(boolean b) {
		rebuildCellDefineAfterInsertOrDeleteRow = b;
	}

	// ------------------------------------------------------------ 公式

	public Object evaluate(String expression) {
		// -1 selects the current row, as for any negative innerRow.
		return evaluate(expression, -1);
	}

	/** 计算表达式，innerRow为多行数据源中的行号（<0为当前行），出错时返回null */
	public Object evaluate(String expression, int innerRow) {
		return Formula.evaluate(this, expression, innerRow, null);
	}

	public ArrayList parseDependList(String expression) {
		return Formula.parseDependList(this, expression);
	}

	/** 登记单元格显示属性中用到的表达式 */
	public void addExpression(String key, String expression) {
		// The same key replaces the earlier expression.
		expressions.put(key, expression);
	}

	public String getExpression(String key) {
		return (String) expressions.get(key);
	}

	public void addFocusRange(int startRow, int startCol, int endRow, int endCol) {
		// Stored as given, with no clipping to the sheet.
		focusRanges.add(new Range(startRow, startCol, endRow, endCol));
	}

	public ArrayList getFocusRanges() {
		// The live list, which the insert methods shift.
		return focusRanges;
	}

	// ------------------------------------------------------------ 属性

	public RowPropertyManage getRowPropertyManage() {
		return rowPropertyManage;
	}

	public ColumnPropertyManage getColumnPropertyManage() {
		return columnPropertyManage;
	}

	public boolean isDesignMode() {
		return designMode;
	}

	public void setIsDesignMode(boolean b) {
		designMode = b;
	}

	public void setGridLineVisible(boolean b) {
		gridLineVisible = b;
		touch(null);
	}

	public boolean isGridLineVisible() {
		return gridLineVisible;
	}

	public void setGridLineColor(Color c) {
		if (c != null) {
			gridLineColor = c;
		}
		touch(null);
	}

	public Color getGridLineColor() {
		return gridLineColor;
	}

	public void freezeCell(int row, int col) {
		// Negative values become 0; the values are not checked against the sheet size.
		freezedRow = Math.max(0, row);
		freezedCol = Math.max(0, col);
	}

	public int getFreezedRow() {
		return freezedRow;
	}

	public int getFreezedCol() {
		return freezedCol;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isPaintPermit() {
		return paintPermit;
	}

	public void setPaintPermit(boolean b) {
		paintPermit = b;
		// Turning painting back on revalidates and repaints to show changes made while it was off;
		// turning it off does nothing at once.
		if (b && view != null) {
			view.revalidate();
			view.repaint();
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean b) {
		visible = b;
		// The book rebuilds its tabs, adding or removing this sheet's tab.
		if (book != null) {
			book.sheetVisibilityChanged(this);
		}
	}

	// ------------------------------------------------------------ 打印

	public String getPrintServiceName() {
		return printServiceName;
	}

	public void setPrintServiceName(String s) {
		printServiceName = s == null ? "" : s;
	}

	/** 打印设置（JSON文本） */
	public String getPageConfig() {
		return pageConfig;
	}

	public void setPageConfig(String s) {
		pageConfig = s == null || s.trim().length() == 0 ? "{}" : s;
	}

	/** 打印缩放的百分比，取自打印设置中的scale，默认100 */
	public int getPrintScale() {
		// With pageConfig {"scale":80} this gives 80; a missing key gives 100, and text that fails
		// to parse reaches the catch and also gives 100.
		try {
			return new JSONObject(pageConfig).getInt("scale", 100);
		} catch (Exception e) {
			return 100;
		}
	}

	public WorkSheetView getWorkSheetView() {
		// Created on first request; the book's tab pane also reaches the view through here.
		if (view == null) {
			view = new WorkSheetView(this);
		}
		return view;
	}

	/**
	 * Lets callers check for a view without creating one.
	 */
	boolean hasView() {
		return view != null;
	}

	public String toString() {
		return name;
	}
}
