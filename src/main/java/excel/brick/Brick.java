/*
 * A Swing component placed on a spreadsheet cell, positioned relative to that cell and enabled
 * only when its own flag, its lock and the workbook's "disable all" flag allow. A click runs
 * doAction and, only if that returns true, notifies the workbook's listeners. As a data toolbar
 * button, doAction inserts, appends, deletes or copies the current row of the bound data source,
 * then moves the binding to the resulting row. Subclasses reuse the button wiring, positioning and
 * enable logic.
 */
package excel.brick;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;

import jun.db.core.DataStore_2;

import excel.core.Cell;
import excel.core.DataSourceConfig;
import excel.core.WorkBook;
import excel.core.WorkSheet;

/**
 * 放在单元格上的控件。位置(setBounds)相对于所在单元格的左上角，x、y为负数时相对于右、下边，
 * 宽、高不大于0时延伸到单元格的右、下边。
 * 作为数据工具条时，action为对所绑定数据源当前行的操作：1 前插入行，2 后插入行，3 删除行，20 复制行，
 * 13 检索。点击后通知工作簿的监听者（VirtualButtonClicked）。
 */
public class Brick extends JComponent {
	public static final int ACTION_NONE = 0;
	public static final int ACTION_INSERT_BEFORE = 1;
	public static final int ACTION_INSERT_AFTER = 2;
	public static final int ACTION_DELETE_ROW = 3;
	public static final int ACTION_RETRIEVE = 13;
	public static final int ACTION_CLONE_ROW = 20;

	protected final WorkBook book;
	protected final String brickName;
	protected String caption = "";
	protected int action = ACTION_NONE;
	protected String dataSource = "";
	protected boolean locked = false;
	protected Cell cell = null;
	/**
	 * Position relative to the cell, stored by setBounds and turned into real coordinates by
	 * computeBounds.
	 */
	protected final Rectangle relBounds = new Rectangle(0, 0, 0, 0);
	protected JButton button = null;
	/**
	 * The state asked for through setEnabled; the effective state also depends on lock and
	 * workbook.
	 */
	private boolean selfEnabled = true;

	protected Brick(WorkBook book, String name) {
		this.book = book;
		this.brickName = name == null ? "" : name;
		setLayout(new BorderLayout());
		setOpaque(false);
	}

	/** 数据工具条 */
	public Brick(WorkBook book, String name, String dataSource, int action) {
		this(book, name);
		this.dataSource = dataSource == null ? "" : dataSource;
		this.action = action;
		String[] captions = { "", "插入行", "追加行", "删除行" };
		// Actions 1 to 3 index the caption array directly and 20 maps to "复制行"; any other action,
		// including 13, gets an empty caption.
		String c = action >= 0 && action < captions.length ? captions[action] : (action == ACTION_CLONE_ROW ? "复制行" : "");
		useButton(c);
	}

	/** 以按钮显示，点击时执行 clicked() */
	protected void useButton(String caption) {
		this.caption = caption == null ? "" : caption;
		button = new JButton(this.caption);
		button.setMargin(new java.awt.Insets(0, 2, 0, 2));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clicked();
			}
		});
		add(button, BorderLayout.CENTER);
	}

	public String getBrickName() {
		return brickName;
	}

	public String getCaption() {
		return caption;
	}

	public int getAction() {
		return action;
	}

	public String getDataSource() {
		return dataSource;
	}

	public Cell getCell() {
		return cell;
	}

	public void setCell(Cell cell) {
		this.cell = cell;
	}

	public WorkBook getWorkBook() {
		return book;
	}

	public void setLocked(boolean b) {
		locked = b;
		applyBookEnabled();
	}

	public boolean isLocked() {
		return locked;
	}

	/** 设定相对于单元格的位置与大小 */
	public void setBounds(int x, int y, int width, int height) {
		relBounds.setBounds(x, y, width, height);
		if (getParent() != null) {
			getParent().repaint();
		}
	}

	public Rectangle getRelativeBounds() {
		return new Rectangle(relBounds);
	}

	/** 由所在单元格的矩形算出控件的实际位置 */
	public Rectangle computeBounds(Rectangle cellRect) {
		// E.g. cell (100,50,80,20) with relative (-30,2,0,0): x = 100+80-30 = 150, y = 52, w =
		// 180-150 = 30, h = 70-52 = 18.
		int x = relBounds.x >= 0 ? cellRect.x + relBounds.x : cellRect.x + cellRect.width + relBounds.x;
		int y = relBounds.y >= 0 ? cellRect.y + relBounds.y : cellRect.y + cellRect.height + relBounds.y;
		int w = relBounds.width > 0 ? relBounds.width : cellRect.x + cellRect.width - x;
		int h = relBounds.height > 0 ? relBounds.height : cellRect.y + cellRect.height - y;
		// Negative sizes, from offsets past the cell edge, are clamped to 0.
		return new Rectangle(x, y, Math.max(0, w), Math.max(0, h));
	}

	/** 放到计算出的实际位置 */
	public void place(Rectangle cellRect) {
		Rectangle r = computeBounds(cellRect);
		// Calls the superclass directly, since the override above would only store the values as
		// relative bounds.
		super.setBounds(r.x, r.y, r.width, r.height);
	}

	public void setEnabled(boolean b) {
		selfEnabled = b;
		applyBookEnabled();
	}

	public boolean isSelfEnabled() {
		return selfEnabled;
	}

	/** 结合工作簿的“全部控件禁用”与锁定状态，设定实际的可用状态 */
	public void applyBookEnabled() {
		// Enabled only when all three allow it; called again whenever the lock or own flag
		// changes.
		boolean b = selfEnabled && !locked && !book.isAllBrickDisabled();
		super.setEnabled(b);
		if (button != null) {
			button.setEnabled(b);
		}
	}

	protected WorkSheet getWorkSheet() {
		return cell == null ? null : cell.getWorkSheet();
	}

	/** 点击：执行本控件的动作，再通知监听者 */
	public void clicked() {
		// Guards calls made directly rather than through the button, which is already disabled in
		// these states.
		if (!isEnabled() || locked) {
			return;
		}
		if (!doAction()) {
			return;
		}
		book.fireVirtualButtonClicked(getWorkSheet(), cell, brickName);
	}

	/** 控件自身的动作，返回false时不再通知监听者 */
	protected boolean doAction() {
		if (action == ACTION_INSERT_BEFORE || action == ACTION_INSERT_AFTER || action == ACTION_DELETE_ROW
				|| action == ACTION_CLONE_ROW) {
			DataSourceConfig dsc = book.getDataSource(dataSource);
			if (dsc == null || dsc.getDataStore() == null) {
				// A missing data source or store skips the row edit but still lets listeners be
				// notified.
				return true;
			}
			DataStore_2 ds = dsc.getDataStore();
			int cur = dsc.getCurrentBindRow();
			int rc = ds.getRowCount();
			if (cur < 0 || cur >= rc) {
				// A current row outside the store falls back to the last row, or -1 when the store
				// is empty.
				cur = rc - 1;
			}
			int newRow = -1;
			switch (action) {
			case ACTION_INSERT_BEFORE:
				// Math.max keeps the index at 0 when the store is empty (cur = -1).
				newRow = ds.insertRow(Math.max(0, cur));
				break;
			case ACTION_INSERT_AFTER:
				// On an empty store cur + 1 is 0, so a first row is added.
				newRow = ds.insertRow(cur + 1);
				break;
			case ACTION_DELETE_ROW:
				if (cur >= 0) {
					ds.deleteRow(cur);
					// The binding stays at the same index, or moves to the new last row; it
					// becomes -1, and is left unchanged, when the store is now empty.
					newRow = Math.min(cur, ds.getRowCount() - 1);
				}
				break;
			case ACTION_CLONE_ROW:
				newRow = ds.insertRow(cur + 1);
				if (cur >= 0) {
					for (int ci = 0; ci < ds.getColumnCount(); ci++) {
						String col = ds.getColumnName(ci);
						// Key columns named id or gguid, in any case, are not copied, so the new
						// row keeps its own values for them.
						if (col.equalsIgnoreCase("id") || col.equalsIgnoreCase("gguid")) {
							continue;
						}
						ds.setValue(newRow, col, ds.getValue(cur, col));
					}
				}
				break;
			default:
			}
			// Only a valid row index is bound; -1 leaves the binding alone.
			if (newRow >= 0) {
				dsc.setCurrentBindRow(newRow, true);
			}
			if (getParent() != null) {
				getParent().repaint();
			}
		}
		return true;
	}

	/**
	 * Each element must be an ActionListener, otherwise the cast throws; all get the same event
	 * with this component as source.
	 */
	protected void fireActionPerformed(ArrayList listeners, String command) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for (int i = 0; i < listeners.size(); i++) {
			((ActionListener) listeners.get(i)).actionPerformed(e);
		}
	}

	public String toString() {
		return brickName;
	}
}
