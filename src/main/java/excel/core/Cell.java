/*
 * A sheet cell stores a definition (a constant or formula text), an optional binding to a
 * data-source column, display and edit settings, and attached bricks. getValue resolves in order:
 * the bound column's value, then the formula result, then the raw definition. setValue writes
 * bound cells into the data store's current row and otherwise replaces the definition, then fires
 * a workbook change event. Many setters call sheet.touch so the sheet is told the cell changed.
 */
package excel.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import jun.db.core.ColumnProperty;
import jun.db.core.DataStore_2;

import excel.brick.Brick;
import excel.jep.function.PostfixMathCommand;

/**
 * 工作表中的单元格。单元格的定义(define)是常量或以“=”开始的公式；绑定到数据源字段的单元格
 * 的值即数据源中该字段的值（单行数据源取第0行，多行数据源取当前行或指定的行）。
 * 处于多行数据源展开行中的未绑定公式单元格，其值为各数据行的值组成的Vector。
 */
public class Cell {
	WorkSheet sheet;
	int row;
	int col;

	private Object define = null;
	private String alias = "";
	private DBBindConfig bind = null;
	private EditStyle editStyle = null;
	private Boolean editable = null;
	private Property property = new Property();
	private Object tag = null;
	private String toolTip = null;
	private HashMap customValues = null;
	private final LinkedHashMap bricks = new LinkedHashMap();
	/**
	 * Non-null means this cell lies inside a merged area; isMerged and the corner lookups depend
	 * on it.
	 */
	Range mergedRange = null;
	private int cellValueType = 0;
	private int formulaIsPriority = 0;

	Cell(WorkSheet sheet, int row, int col) {
		this.sheet = sheet;
		this.row = row;
		this.col = col;
	}

	public WorkSheet getWorkSheet() {
		return sheet;
	}

	public int getRowIndex() {
		return row;
	}

	public int getColumnIndex() {
		return col;
	}

	/** 单元格名，如 B3 */
	public String getName() {
		return ZExcel.rowColToName(row, col);
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		String old = this.alias;
		// Trims the alias and maps null to empty before passing the old and new alias to the
		// sheet.
		this.alias = alias == null ? "" : alias.trim();
		sheet.aliasChanged(this, old, this.alias);
	}

	// ------------------------------------------------------------ 合并

	public boolean isMerged() {
		return mergedRange != null;
	}

	public Range getMergedRange() {
		return mergedRange;
	}

	/** 所在合并区域的左上角单元格，未合并时为自身 */
	public Cell mergedBy() {
		if (mergedRange == null) {
			return this;
		}
		// Falls back to this cell when no cell object exists at the corner.
		Cell c = sheet.cells(mergedRange.startRow, mergedRange.startCol);
		return c == null ? this : c;
	}

	public Cell getLeftTopCorner() {
		return mergedBy();
	}

	public Cell getRightBottomCorner() {
		if (mergedRange == null) {
			return this;
		}
		Cell c = sheet.cells(mergedRange.endRow, mergedRange.endCol);
		return c == null ? this : c;
	}

	// ------------------------------------------------------------ 绑定

	public void setBind(String dataSource, String dbCol, int type) {
		// A null source, or a null or blank column, clears the binding.
		if (dataSource == null || dbCol == null || dbCol.trim().length() == 0) {
			bind = null;
		} else {
			bind = new DBBindConfig(sheet.getWorkBook(), dataSource, dbCol.trim(), type);
		}
		sheet.touch(this);
	}

	public DBBindConfig getBind() {
		return bind;
	}

	DataSourceConfig getBindDataSourceConfig() {
		if (bind == null || sheet.getWorkBook() == null) {
			return null;
		}
		return sheet.getWorkBook().getDataSource(bind.getDataSource());
	}

	/** 绑定的数据源中的数据，未绑定时为null */
	public DataStore_2 getDataStore() {
		DataSourceConfig dsc = getBindDataSourceConfig();
		return dsc == null ? null : dsc.getDataStore();
	}

	/** 处于多行数据源的展开行中时，该行的数据源 */
	DataSourceConfig getRowDataSourceConfig() {
		return sheet.getRowPropertyManage().getMaximalDataSourceConfig(row);
	}

	// ------------------------------------------------------------ 值

	public String getDefine() {
		if (define == null) {
			return "";
		}
		if (define instanceof String) {
			return (String) define;
		}
		return valueToString(define);
	}

	boolean isFormula() {
		// Leading spaces are allowed, but a lone "=" is not a formula. Example: " =A1" is a
		// formula, "=" is a constant.
		return define instanceof String && ((String) define).trim().startsWith("=") && ((String) define).trim().length() > 1;
	}

	public Object getValue() {
		DataSourceConfig dsc = getBindDataSourceConfig();
		if (dsc != null) {
			// Bound cells ignore the definition; an out-of-range row gives null.
			return getBindValue(dsc, dsc.getCurrentBindRow());
		}
		if (isFormula()) {
			DataSourceConfig rdsc = getRowDataSourceConfig();
			// An unbound formula in a multi-row expanded row is evaluated once per data row.
			// Example: a data store with 3 rows yields a 3-element Vector.
			if (rdsc != null && rdsc.getDataStore() != null) {
				Vector v = new Vector();
				int n = rdsc.getDataStore().getRowCount();
				for (int i = 0; i < n; i++) {
					v.add(Formula.evaluate(sheet, (String) define, i, this));
				}
				return v;
			}
			// Outside an expanded row, -1 is passed as the row.
			return Formula.evaluate(sheet, (String) define, -1, this);
		}
		return define;
	}

	/** 指定数据行上的值；innerRow<0时同getValue() */
	public Object getValue(int innerRow) {
		DataSourceConfig dsc = getBindDataSourceConfig();
		if (dsc != null) {
			// Single-row sources (type 1) always read row 0; otherwise an explicit row wins over
			// the current bind row.
			int r = dsc.getDataSourceType() == 1 ? 0 : (innerRow >= 0 ? innerRow : dsc.getCurrentBindRow());
			return getBindValue(dsc, r);
		}
		if (isFormula()) {
			// A negative row falls back to the expanded row's current bind row; unlike getValue,
			// this returns one result, not a Vector.
			if (innerRow < 0) {
				DataSourceConfig rdsc = getRowDataSourceConfig();
				if (rdsc != null) {
					innerRow = rdsc.getCurrentBindRow();
				}
			}
			return Formula.evaluate(sheet, (String) define, innerRow, this);
		}
		return define;
	}

	private Object getBindValue(DataSourceConfig dsc, int r) {
		DataStore_2 ds = dsc.getDataStore();
		// A missing store, an out-of-range row or any read error gives null instead of an
		// exception.
		if (ds == null || r < 0 || r >= ds.getRowCount()) {
			return null;
		}
		try {
			return ds.getValue(r, bind.getDBCol());
		} catch (Exception e) {
			return null;
		}
	}

	public String getValueString() {
		Object v = getValue();
		// Vector results are joined with commas, each element converted by valueToString.
		if (v instanceof Vector) {
			StringBuffer sb = new StringBuffer();
			Vector vec = (Vector) v;
			for (int i = 0; i < vec.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(valueToString(vec.get(i)));
			}
			return sb.toString();
		}
		return valueToString(v);
	}

	static String valueToString(Object v) {
		// Binary values display as empty text.
		if (v instanceof byte[]) {
			return "";
		}
		return PostfixMathCommand.toStr(v);
	}

	/** 按编辑风格显示的文字，innerRow为数据行号 */
	public String getShowText(int innerRow) {
		Object v = getValue(innerRow);
		if (v instanceof Vector) {
			Vector vec = (Vector) v;
			// Picks the element for the requested row; an out-of-range row falls back to the first
			// element, or to null for an empty Vector.
			v = innerRow >= 0 && innerRow < vec.size() ? vec.get(innerRow) : (vec.size() > 0 ? vec.get(0) : null);
		}
		if (editStyle != null) {
			return editStyle.format(v, isEditable());
		}
		return valueToString(v);
	}

	/**
	 * 设定值。绑定的单元格把值写入数据源的当前行，否则作为单元格的定义（以“=”开始为公式）。
	 */
	public void setValue(Object v) {
		DataSourceConfig dsc = getBindDataSourceConfig();
		if (dsc != null && dsc.getDataStore() != null) {
			int r = dsc.getCurrentBindRow();
			DataStore_2 ds = dsc.getDataStore();
			// When the current row lies outside the store, control falls through and the value
			// becomes the definition instead.
			if (r >= 0 && r < ds.getRowCount()) {
				Object old = getBindValue(dsc, r);
				ds.setValue(r, bind.getDBCol(), v);
				// Single-row sources report row -1 in the event.
				sheet.getWorkBook().fireCellValueChanged(sheet, this, old, v, dsc.getDataSourceType() == 1 ? -1 : r);
				return;
			}
		}
		Object old = define;
		define = v;
		sheet.touch(this);
		if (sheet.getWorkBook() != null) {
			sheet.getWorkBook().fireCellValueChanged(sheet, this, old, v, -1);
		}
	}

	/** 只设定单元格的定义，不写数据源，不触发事件 */
	void setDefine(Object v) {
		define = v;
	}

	public void setCellValueType(int type) {
		cellValueType = type;
	}

	public int getCellValueType() {
		return cellValueType;
	}

	public void setFormulaIsPriority(int p) {
		formulaIsPriority = p;
	}

	public int getFormulaIsPriority() {
		return formulaIsPriority;
	}

	public void setCustomValue(String key, String value) {
		if (customValues == null) {
			customValues = new HashMap();
		}
		customValues.put(key, value);
	}

	public String getCustomValue(String key) {
		if (customValues == null) {
			return null;
		}
		return (String) customValues.get(key);
	}

	// ------------------------------------------------------------ 公式

	/** 公式依赖的单元格（Depend 列表），不是公式时为null */
	public ArrayList getDependList() {
		if (!isFormula()) {
			return null;
		}
		return Formula.parseDependList(sheet, (String) define);
	}

	/** 公式中的相对引用行号加dr、列号加dc，别名改为单元格名 */
	public void redefine(int dr, int dc) {
		redefine(dr, dc, -1, -1);
	}

	/** 同上，但只调整行号大于limitRow、列号大于limitCol的引用 */
	public void redefine(int dr, int dc, int limitRow, int limitCol) {
		if (!isFormula()) {
			return;
		}
		// Only formulas are rewritten; constants stay unchanged.
		define = Formula.relativeShift(sheet, (String) define, dr, dc, limitRow, limitCol);
	}

	/** 把公式中名为varName的引用替换为replaceTo */
	public void redefineReplace(String varName, String replaceTo) {
		if (!isFormula()) {
			return;
		}
		define = Formula.replaceVar(sheet, (String) define, varName, replaceTo);
	}

	// ------------------------------------------------------------ 编辑

	public EditStyle getEditStyle() {
		return editStyle;
	}

	public void setEditStyle(EditStyle es) {
		editStyle = es;
		sheet.touch(this);
	}

	/**
	 * 是否可编辑：未设定时为可编辑；绑定字段的权限(column_editable)为否时不可编辑。
	 */
	public boolean isEditable() {
		// An explicit false always wins. Otherwise a bound column whose column_editable property
		// is Boolean false locks the cell. A column missing from the store, or an error while
		// reading its properties, leaves the cell editable.
		boolean b = editable == null ? true : editable.booleanValue();
		if (!b) {
			return false;
		}
		DataStore_2 ds = getDataStore();
		if (ds != null) {
			try {
				if (!ds.columnExists(bind.getDBCol())) {
					return true;
				}
				ColumnProperty cp = ds.getColumnProperty(bind.getDBCol());
				Object p = cp == null ? null : cp.getProperty("column_editable");
				if (p instanceof Boolean && !((Boolean) p).booleanValue()) {
					return false;
				}
			} catch (Exception e) {
			}
		}
		return true;
	}

	public void setEditable(boolean b) {
		editable = Boolean.valueOf(b);
	}

	/**
	 * 设定可编辑；sameColumnCells为true时，工作簿中绑定到同一数据源同一字段的单元格一并设定。
	 */
	public void setEditable(boolean b, boolean sameColumnCells) {
		setEditable(b);
		// Propagation needs a binding. Matching compares the source name exactly and the column
		// name ignoring case.
		if (!sameColumnCells || bind == null || sheet.getWorkBook() == null) {
			return;
		}
		WorkBook book = sheet.getWorkBook();
		for (int si = 0; si < book.getWorkSheetCount(); si++) {
			WorkSheet ws = book.getWorkSheet(si);
			for (int r = 0; r < ws.getRowCount(); r++) {
				for (int c = 0; c < ws.getColumnCount(); c++) {
					// Empty positions are skipped before cells() is called.
					if (ws.isCellNull(r, c)) {
						continue;
					}
					Cell cell = ws.cells(r, c);
					DBBindConfig d = cell.getBind();
					if (cell != this && d != null && d.getDataSource().equals(bind.getDataSource())
							&& d.getDBCol().equalsIgnoreCase(bind.getDBCol())) {
						cell.setEditable(b);
					}
				}
			}
		}
	}

	// ------------------------------------------------------------ 显示属性

	public Property getProperty() {
		return property;
	}

	public void setProperty(Property p) {
		property = new Property(p);
		sheet.touch(this);
	}

	public void setProperty(String name, String value) {
		property.set(name, value);
		sheet.touch(this);
	}

	public void setProperty(String name, Integer value) {
		property.set(name, value);
		sheet.touch(this);
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
		sheet.touch(this);
	}

	public String getToolTip() {
		return toolTip;
	}

	public void setToolTip(String t) {
		toolTip = t;
	}

	// ------------------------------------------------------------ 控件

	public void addBrick(Brick b) {
		if (b == null) {
			return;
		}
		// Bricks are keyed by name; adding one with an existing name replaces the old brick but
		// keeps its original position in the order.
		bricks.put(b.getBrickName(), b);
		b.setCell(this);
		sheet.touch(this);
		sheet.brickAdded(this, b);
	}

	public Brick getBrick(String name) {
		return (Brick) bricks.get(name);
	}

	public ArrayList getBricks() {
		// Returns a new list, so changing it does not change the cell's bricks.
		return new ArrayList(bricks.values());
	}

	boolean hasBricks() {
		return !bricks.isEmpty();
	}

	boolean isBlank() {
		// toolTip, editable, cellValueType and formulaIsPriority are not part of this test.
		return define == null && bind == null && tag == null && alias.length() == 0 && mergedRange == null
				&& bricks.isEmpty() && customValues == null && editStyle == null && property.isEmpty();
	}

	Iterator brickIterator() {
		return bricks.values().iterator();
	}

	public String toString() {
		return getName();
	}
}
