/*
 * Keeps an ordered list of sheets and the book-wide registries around them: named data sources,
 * edit styles, formula functions, controls (bricks) and WorkBookAdapter listeners. Sheets are
 * created here and hold a reference back to the book. They report renames, visibility changes and
 * row or column inserts to the book, which then updates its tab pane or rewrites formulas in every
 * sheet. The JTabbedPane exists only after getView; until then every tab update is skipped. The
 * active sheet index is shared by setActiveSheet and the tab change listener. Each event goes out
 * to a snapshot of the listeners; some events combine listener answers by veto, first non-null
 * answer or chaining.
 */
package excel.core;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import org.nfunk.jep.function.PostfixMathCommandI;

import jun.db.core.DataStore_2;

import excel.brick.Brick;
import excel.brick.Chart;
import excel.brick.Line;
import excel.brick.PageBar;
import excel.brick.RetrieveButton;
import excel.brick.RotatedText;
import excel.brick.StaticImage;
import excel.brick.SwitchHandle;
import excel.brick.Tree;
import excel.brick.TreeDataProvider;
import excel.brick.VirtualButton;
import excel.event.adapter.WorkBookAdapter;
import excel.jep.function.PostfixMathCommand;

/**
 * 工作簿：若干工作表、数据源、编辑风格、公式函数以及放在单元格上的控件；事件通知给 WorkBookAdapter。
 */
public class WorkBook {
	/**
	 * Sheets in tab order; activeSheet and WorkSheet.getIndex are positions in this list.
	 */
	private final ArrayList sheets = new ArrayList();
	/**
	 * Insertion-ordered, so getDataSources and getDataSource(int) follow the order of
	 * AddDataSource; re-adding an existing name replaces the value but keeps its original
	 * position.
	 */
	private final LinkedHashMap dataSources = new LinkedHashMap();
	private final HashMap editStyles = new HashMap();
	/**
	 * Formula functions by name in insertion order; addFunction writes under a lock on this map,
	 * and getFunctions hands out the map itself.
	 */
	private final LinkedHashMap functions = new LinkedHashMap();
	/**
	 * Registration order is the dispatch order; addWorkBookListener keeps out null and duplicates.
	 */
	private final ArrayList listeners = new ArrayList();
	/**
	 * Every control made by the create methods, filled through register; used by
	 * setAllBrickDisabled and pruned by deleteWorkSheet.
	 */
	private final ArrayList bricks = new ArrayList();
	private final boolean gui;
	private String theme = "";
	private boolean undoEnabled = true;
	private boolean showTabOnBottom = true;
	/**
	 * While false, fireCellValueChanged and fireCurrentBindRowChanged send nothing; the other
	 * events are unaffected.
	 */
	private boolean initOK = true;
	/**
	 * Read by register, so controls created while this is set start disabled.
	 */
	private boolean allBrickDisabled = false;
	/**
	 * May point past the end after sheets are removed; getActiveSheet then falls back to the first
	 * sheet.
	 */
	private int activeSheet = 0;
	/**
	 * Stays null until getView; every tab update below is guarded on it.
	 */
	private JTabbedPane tabs = null;
	/**
	 * One value per thread, so formulas evaluated at the same time on different threads each see
	 * their own cell.
	 */
	private final ThreadLocal evaluatingCell = new ThreadLocal();

	WorkBook(boolean gui) {
		this.gui = gui;
	}

	public boolean isGUI() {
		return gui;
	}

	// ------------------------------------------------------------ 工作表

	public WorkSheet newWorkSheet(String name, int rowCount, int colCount, String guid, String code) {
		// The new sheet goes to the end of the list; the tabs are rebuilt so it gets a tab if it
		// is visible.
		WorkSheet s = new WorkSheet(this, name, rowCount, colCount, guid, code);
		sheets.add(s);
		if (tabs != null) {
			rebuildTabs();
		}
		return s;
	}

	public int getWorkSheetCount() {
		return sheets.size();
	}

	public WorkSheet getWorkSheet(int index) {
		// Out of range gives null rather than an exception.
		if (index < 0 || index >= sheets.size()) {
			return null;
		}
		return (WorkSheet) sheets.get(index);
	}

	/** 按名称取工作表，名称不存在时再按代码查找 */
	public WorkSheet getWorkSheet(String name) {
		// Two passes: exact name first, then a case-insensitive name or an exact code. An exact
		// match wins over an earlier looser one; with sheets "data" and "Data", asking for "Data"
		// returns the second.
		if (name == null) {
			return null;
		}
		for (int i = 0; i < sheets.size(); i++) {
			WorkSheet s = (WorkSheet) sheets.get(i);
			if (s.getName().equals(name)) {
				return s;
			}
		}
		for (int i = 0; i < sheets.size(); i++) {
			WorkSheet s = (WorkSheet) sheets.get(i);
			if (s.getName().equalsIgnoreCase(name) || (s.getCode() != null && s.getCode().equals(name))) {
				return s;
			}
		}
		return null;
	}

	public WorkSheet getWorkSheetByGuid(String guid) {
		// Only an exact GUID match counts; a null GUID finds nothing.
		if (guid == null) {
			return null;
		}
		for (int i = 0; i < sheets.size(); i++) {
			WorkSheet s = (WorkSheet) sheets.get(i);
			if (guid.equals(s.getGUID())) {
				return s;
			}
		}
		return null;
	}

	int indexOf(WorkSheet s) {
		return sheets.indexOf(s);
	}

	public void deleteWorkSheet(String name) {
		// Uses the same lookup, so a sheet can also be deleted by its code or by a differently
		// cased name.
		WorkSheet s = getWorkSheet(name);
		if (s == null) {
			return;
		}
		sheets.remove(s);
		// Controls anchored on a cell of the removed sheet are dropped from the book's list;
		// controls with no cell stay.
		for (Iterator it = bricks.iterator(); it.hasNext();) {
			Brick b = (Brick) it.next();
			if (b.getCell() != null && b.getCell().getWorkSheet() == s) {
				it.remove();
			}
		}
		// Clamps the active index into the shorter list; with 3 sheets, active index 2, deleting
		// one leaves 2 sheets and index 1.
		if (activeSheet >= sheets.size()) {
			activeSheet = Math.max(0, sheets.size() - 1);
		}
		if (tabs != null) {
			rebuildTabs();
		}
	}

	public void setWorkSheetIndex(WorkSheet sheet, int index) {
		// The sheet is removed first, so the index counts positions without it and is clamped to
		// 0..size; moving sheet 0 of 4 to index 10 puts it last, at index 3.
		if (!sheets.remove(sheet)) {
			return;
		}
		index = Math.max(0, Math.min(index, sheets.size()));
		sheets.add(index, sheet);
		if (tabs != null) {
			rebuildTabs();
		}
	}

	public WorkSheet getActiveSheet() {
		// Null only when the book has no sheets.
		WorkSheet s = getWorkSheet(activeSheet);
		if (s == null && sheets.size() > 0) {
			s = (WorkSheet) sheets.get(0);
		}
		return s;
	}

	public void setActiveSheet(int index) {
		if (index < 0 || index >= sheets.size()) {
			return;
		}
		// Taken before the index changes so the event can report the sheet being left.
		WorkSheet old = getActiveSheet();
		activeSheet = index;
		WorkSheet now = getActiveSheet();
		if (tabs != null) {
			// activeSheet is set before the tab is selected, so the tab listener finds i ==
			// activeSheet and does not call back in. ti is -1 for a hidden sheet, which has no
			// tab, and the selection is then left alone.
			int ti = tabs.indexOfComponent(viewContainer(now));
			if (ti >= 0 && tabs.getSelectedIndex() != ti) {
				tabs.setSelectedIndex(ti);
			}
		}
		// Setting the sheet that is already active fires no event.
		if (old != now) {
			fireSheetActiveStateChanged(now, old);
		}
	}

	void sheetRenamed(WorkSheet s) {
		// A rename only changes the tab title, so the tab is updated in place instead of
		// rebuilding all tabs.
		if (tabs != null) {
			int ti = tabs.indexOfComponent(viewContainer(s));
			if (ti >= 0) {
				tabs.setTitleAt(ti, s.getName());
			}
		}
	}

	void sheetVisibilityChanged(WorkSheet s) {
		// Hidden sheets have no tab, so a visibility change needs a full rebuild.
		if (tabs != null) {
			rebuildTabs();
		}
	}

	/** 插入行列后调整各工作表中指向changed的公式 */
	void adjustFormulas(WorkSheet changed, int atRow, int nRows, int atCol, int nCols) {
		// Every sheet is asked, the changed one included, because any sheet may hold formulas that
		// refer to the changed sheet.
		for (int i = 0; i < sheets.size(); i++) {
			((WorkSheet) sheets.get(i)).adjustFormulas(changed, atRow, nRows, atCol, nCols);
		}
	}

	// ------------------------------------------------------------ 数据源

	public void AddDataSource(String name, DataStore_2 ds, int type) {
		// A name that already exists is replaced; the key keeps the exact case given.
		dataSources.put(name, new DataSourceConfig(this, name, ds, type));
	}

	public void removeDataSource(String name) {
		dataSources.remove(name);
	}

	public DataSourceConfig getDataSource(String name) {
		if (name == null) {
			return null;
		}
		// Exact key first; otherwise the first key in insertion order that matches ignoring case.
		DataSourceConfig dsc = (DataSourceConfig) dataSources.get(name);
		if (dsc == null) {
			for (Iterator it = dataSources.keySet().iterator(); it.hasNext();) {
				String k = (String) it.next();
				if (k.equalsIgnoreCase(name)) {
					return (DataSourceConfig) dataSources.get(k);
				}
			}
		}
		return dsc;
	}

	public DataSourceConfig getDataSource(int index) {
		// Builds the full array on each call, so an indexed lookup costs one pass over all data
		// sources.
		DataSourceConfig[] all = getDataSources();
		if (index < 0 || index >= all.length) {
			return null;
		}
		return all[index];
	}

	public int getDataSourceCount() {
		return dataSources.size();
	}

	public DataSourceConfig[] getDataSources() {
		return (DataSourceConfig[]) dataSources.values().toArray(new DataSourceConfig[dataSources.size()]);
	}

	// ------------------------------------------------------------ 编辑风格

	public EditStyle newEditStyle(WorkBook book, String name, int type) {
		// The style is only created; it becomes findable through getEditStyle only after
		// AddEditStyle.
		return new EditStyle(name, type);
	}

	public void AddEditStyle(EditStyle es) {
		if (es != null) {
			// Keyed by the style's name, replacing any style of the same name; getEditStyle
			// matches the exact case, unlike the sheet and data source lookups.
			editStyles.put(es.getName(), es);
		}
	}

	public EditStyle getEditStyle(String name) {
		return (EditStyle) editStyles.get(name);
	}

	// ------------------------------------------------------------ 公式函数

	public void addFunction(String name, PostfixMathCommand func) {
		synchronized (functions) {
			// A later function under the same name replaces the earlier one.
			functions.put(name, func);
		}
	}

	/** 登记一个在计算时可取得计算上下文的函数 */
	public void setJepFunctionProxy(String name, PostfixMathCommand func) {
		addFunction(name, func);
	}

	Map getFunctions() {
		return functions;
	}

	/** 当前线程中正在计算公式的单元格 */
	public Cell getEvaluatingCell() {
		return (Cell) evaluatingCell.get();
	}

	void setEvaluatingCell(Cell c) {
		// For null the thread's entry is removed rather than stored as null; either way
		// getEvaluatingCell then returns null on that thread.
		if (c == null) {
			evaluatingCell.remove();
		} else {
			evaluatingCell.set(c);
		}
	}

	// ------------------------------------------------------------ 控件

	private Brick register(Brick b) {
		// Every create method goes through here, so each control is tracked for
		// setAllBrickDisabled and deleteWorkSheet.
		bricks.add(b);
		if (allBrickDisabled) {
			b.setEnabled(false);
		}
		return b;
	}

	public Brick createDBBarBrick(String name, String dataSource, int action) {
		return register(new Brick(this, name, dataSource, action));
	}

	public PageBar createPageBar(String name, String dataSource, int rowCount) {
		return (PageBar) register(new PageBar(this, name, dataSource, rowCount));
	}

	public Tree createTreeBrick(String name, boolean multi, String rootLabel, String rootValue, TreeDataProvider provider) {
		// Defaults are autoLoad on and lazyLoading off.
		return createTreeBrick(name, multi, rootLabel, rootValue, provider, true, false);
	}

	public Tree createTreeBrick(String name, boolean multi, String rootLabel, String rootValue, TreeDataProvider provider,
			boolean autoLoad, boolean lazyLoading) {
		Tree t = new Tree(this, name, multi, rootLabel, rootValue, provider);
		t.setAutoLoad(autoLoad);
		t.setLazyLoading(lazyLoading);
		return (Tree) register(t);
	}

	public VirtualButton createVirtualButton(String name, String caption) {
		return (VirtualButton) register(new VirtualButton(this, name, caption));
	}

	public VirtualButton createLoadImageToDSVirtualButton(String name, String caption, String dataSource, String col) {
		VirtualButton b = new VirtualButton(this, name, caption);
		// Data source targets pass no sheet and row and column -1; cell targets pass no data
		// source or column; the camera variants below pass true and their four sizes instead of
		// zeros.
		b.loadImageTo(dataSource, col, null, -1, -1, false, 0, 0, 0, 0);
		return (VirtualButton) register(b);
	}

	public VirtualButton createLoadImageToCellVirtualButton(String name, String caption, String sheetName, int row, int col) {
		VirtualButton b = new VirtualButton(this, name, caption);
		b.loadImageTo(null, null, sheetName, row, col, false, 0, 0, 0, 0);
		return (VirtualButton) register(b);
	}

	public VirtualButton createLoadCameraToDSVirtualButton(String name, String caption, String dataSource, String col, int vw,
			int vh, int cw, int ch) {
		VirtualButton b = new VirtualButton(this, name, caption);
		b.loadImageTo(dataSource, col, null, -1, -1, true, vw, vh, cw, ch);
		return (VirtualButton) register(b);
	}

	public VirtualButton createLoadCameraToCellVirtualButton(String name, String caption, String sheetName, int row, int col,
			int vw, int vh, int cw, int ch) {
		VirtualButton b = new VirtualButton(this, name, caption);
		b.loadImageTo(null, null, sheetName, row, col, true, vw, vh, cw, ch);
		return (VirtualButton) register(b);
	}

	public RetrieveButton createRetrieveButton(String name, String caption, String dataSource) {
		return (RetrieveButton) register(new RetrieveButton(this, name, caption, dataSource));
	}

	public RotatedText createRotatedText(String name, String caption, int angle) {
		return (RotatedText) register(new RotatedText(this, name, caption, angle));
	}

	public Line createLine(String name, Color color, int style, int size) {
		return (Line) register(new Line(this, name, color, style, size));
	}

	public Chart createChart(String chartType, String name, String caption, String categoryAxisLabel, String valueAxisLabel,
			float alpha, boolean serialAngled, String range, String serialCol, String categoryCol, String valueCol,
			String valueCol2) {
		return (Chart) register(new Chart(this, chartType, name, caption, categoryAxisLabel, valueAxisLabel, alpha, serialAngled,
				range, serialCol, categoryCol, valueCol, valueCol2));
	}

	public SwitchHandle createSwitchHandle(String name) {
		return (SwitchHandle) register(new SwitchHandle(this, name));
	}

	public StaticImage createStaticImage(String name, String imageFileName) {
		StaticImage si = new StaticImage(this, name);
		si.setImageFileName(imageFileName);
		return (StaticImage) register(si);
	}

	public void setAllBrickDisabled(boolean b) {
		// The flag is set before each control is told to reapply its enabled state.
		allBrickDisabled = b;
		for (int i = 0; i < bricks.size(); i++) {
			((Brick) bricks.get(i)).applyBookEnabled();
		}
	}

	public boolean isAllBrickDisabled() {
		return allBrickDisabled;
	}

	// ------------------------------------------------------------ 设定

	public void setTheme(String theme) {
		// Null becomes "", so getTheme never returns null.
		this.theme = theme == null ? "" : theme;
	}

	public String getTheme() {
		return theme;
	}

	public void setUndoEnabled(boolean b) {
		undoEnabled = b;
	}

	public void setShowTabOnBottom(boolean b) {
		// Takes effect at once if the tabs exist; otherwise getView uses it when it builds them.
		showTabOnBottom = b;
		if (tabs != null) {
			tabs.setTabPlacement(b ? SwingConstants.BOTTOM : SwingConstants.TOP);
		}
	}

	public void setInitOK(boolean b) {
		initOK = b;
	}

	public boolean isInitOK() {
		return initOK;
	}

	// ------------------------------------------------------------ 界面

	private final HashMap containers = new HashMap();

	/**
	 * Each sheet's view is wrapped once and cached. indexOfComponent and the tab listener both
	 * compare against this same component. Each scroll step moves 16 pixels.
	 */
	private JComponent viewContainer(WorkSheet s) {
		JComponent c = (JComponent) containers.get(s);
		if (c == null) {
			JScrollPane sp = new JScrollPane(s.getWorkSheetView());
			sp.getVerticalScrollBar().setUnitIncrement(16);
			sp.getHorizontalScrollBar().setUnitIncrement(16);
			containers.put(s, sp);
			c = sp;
		}
		return c;
	}

	private void rebuildTabs() {
		// Only visible sheets get a tab, so tab positions can differ from sheet positions; this is
		// why lookups go through the container component instead of an index.
		tabs.removeAll();
		for (int i = 0; i < sheets.size(); i++) {
			WorkSheet s = (WorkSheet) sheets.get(i);
			if (s.isVisible()) {
				tabs.addTab(s.getName(), viewContainer(s));
			}
		}
	}

	/** 工作簿的界面：每张可见的工作表一页 */
	public JComponent getView() {
		if (tabs == null) {
			// Built once on the first call; later calls return the same pane.
			tabs = new JTabbedPane(showTabOnBottom ? SwingConstants.BOTTOM : SwingConstants.TOP);
			rebuildTabs();
			// Maps the selected tab back to its sheet position. The i != activeSheet check skips
			// selections that setActiveSheet made itself.
			tabs.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					java.awt.Component c = tabs.getSelectedComponent();
					for (int i = 0; i < sheets.size(); i++) {
						WorkSheet s = (WorkSheet) sheets.get(i);
						if (containers.get(s) == c && i != activeSheet) {
							setActiveSheet(i);
							break;
						}
					}
				}
			});
		}
		return tabs;
	}

	// ------------------------------------------------------------ 事件

	public void addWorkBookListener(WorkBookAdapter l) {
		// Null and a listener already registered are ignored.
		if (l != null && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeWorkBookListener(WorkBookAdapter l) {
		listeners.remove(l);
	}

	WorkBookAdapter[] listeners() {
		// Dispatch loops over this copy, so a listener can add or remove listeners while an event
		// is being delivered.
		return (WorkBookAdapter[]) listeners.toArray(new WorkBookAdapter[listeners.size()]);
	}

	void fireCellValueChanged(WorkSheet s, Cell cell, Object oldValue, Object newValue, int innerRow) {
		// Here an exception from one listener is printed and the rest still run; in the other fire
		// methods an exception leaves the loop and later listeners are not called.
		if (!initOK) {
			return;
		}
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			try {
				ls[i].CellValueChanged(s, cell, oldValue, newValue, innerRow);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void fireCellValueChangedByEdit(WorkSheet s, Cell cell, Object dbValue, int innerRow) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].CellValueChangedByEdit(s, cell, dbValue, innerRow);
		}
	}

	void fireCurrentBindRowChanged(String dsname, int row) {
		if (!initOK) {
			return;
		}
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].currentBindRowChanged(dsname, row);
		}
	}

	void fireSheetActiveStateChanged(WorkSheet active, WorkSheet deactive) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].sheetActiveStateChanged(active, deactive);
		}
	}

	/** 控件被点击（由控件调用） */
	public void fireVirtualButtonClicked(WorkSheet s, Cell cell, String brickName) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].VirtualButtonClicked(s, cell, brickName);
		}
	}

	/** 树控件的选择改变（由控件调用） */
	public void fireTreeSelectionChanged(String treeName, String group, String text, String data) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].onTreeSelectionChanged(treeName, group, text, data);
		}
	}

	/** 图表取得数据后，由监听者修饰（如代码转为名称） */
	public void fireChartDataDecorate(WorkSheet s, Chart chart, ArrayList data) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].chartDataDecorate(s, chart, data);
		}
	}

	void fireCellClicked(WorkSheet s, Cell cell, int innerRow, int clickType) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			// 2 means double click, 3 means right click, and any other value means a plain click.
			if (clickType == 2) {
				ls[i].CellDblClicked(s, cell, innerRow);
			} else if (clickType == 3) {
				ls[i].CellRightClicked(s, cell, innerRow);
			} else {
				ls[i].CellClicked(s, cell, innerRow);
			}
		}
	}

	void fireMouseMove(WorkSheetView v, Cell cell, MouseEvent e) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].onMouseMove(v, cell, e);
		}
	}

	void fireKey(WorkSheet s, KeyEvent e, int row, int col, int dbRow, boolean pressed) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			if (pressed) {
				ls[i].keyPressed(s, e, row, col, dbRow);
			} else {
				ls[i].keyReleased(s, e, row, col, dbRow);
			}
		}
	}

	boolean fireIsCellEditable(WorkSheet s, Cell cell, int innerRow) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			// Any listener returning false vetoes and stops the loop; with no listeners the cell
			// counts as editable.
			if (!ls[i].isCellEditable(s, cell, innerRow)) {
				return false;
			}
		}
		return true;
	}

	void fireBeginEdit(WorkSheet s, int row, int col, int dbRow) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].beginEdit(s, row, col, dbRow);
		}
	}

	void fireEndEdit(WorkSheet s, int row, int col, int dbRow, boolean enter, boolean shift, boolean ctrl) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].endEdit(s, row, col, dbRow, enter, shift, ctrl);
		}
	}

	void fireEditFocusChanged(WorkSheet s, int lr, int lc, int nr, int nc) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].editFocusChanged(s, lr, lc, nr, nc);
		}
	}

	Object fireAfterEditFocusLost(WorkSheet s, Cell cell, Object value, int innerRow) {
		Object v = value;
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			// Each listener gets the previous one's result; if the first turns "1" into "01" and
			// the second turns that into "01.00", "01.00" is written back.
			v = ls[i].afterEditFocusLostAndBeforeWriteBackToCell(s, cell, v, innerRow);
		}
		return v;
	}

	String fireBuildToolTip(WorkSheet s, Cell cell, int innerRow) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			String t = ls[i].buildToolTip(s, cell, innerRow);
			// The first non-null tooltip wins, and later listeners are not asked.
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	Map fireBuildDynamicDDLB(String ddlbConfig, int innerRow) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			Map m = ls[i].buildDynamicDDLB(ddlbConfig, innerRow);
			// As with tooltips, the first non-null map wins.
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	void fireRefreshEditStyleOfCell(WorkSheet s, Cell cell, int innerRow) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].refreshEditStyleOfCell(s, cell, innerRow);
		}
	}

	boolean fireCanPrint(WorkSheet s) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			// Same veto rule as fireIsCellEditable: one false blocks printing.
			if (!ls[i].canPrintWorkSheet(s)) {
				return false;
			}
		}
		return true;
	}

	void fireAfterPrint(WorkSheet s) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].afterPrintWorkSheet(s);
		}
	}

	void fireLoadPrintConfig(WorkSheet s) {
		WorkBookAdapter[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].LoadPrintConfig(s);
		}
	}
}
