/*
 * A cell control that hides a range of columns and/or rows by setting their size to 0, and later
 * restores them. collapse records each managed width and height in savedWidths/savedHeights before
 * zeroing it, and expand writes the saved sizes back and empties the maps. A mouse click toggles
 * between the two and then notifies the registered action listeners. The handle's own row and
 * column are skipped so that the handle itself stays visible.
 */
package excel.brick;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import excel.core.ColumnPropertyManage;
import excel.core.RowPropertyManage;
import excel.core.WorkBook;
import excel.core.WorkSheet;

/**
 * 展开/折叠按钮：折叠时把所管理的列宽（或行高）设为0，展开时恢复。点击时切换状态并通知动作监听者。
 */
public class SwitchHandle extends Brick {
	private boolean expanded = true;
	private final ArrayList listeners = new ArrayList();
	private int colFrom = -1, colTo = -1;
	private int rowFrom = -1, rowTo = -1;
	/**
	 * Original sizes keyed by column or row index; filled only by collapse and cleared by expand.
	 */
	private final HashMap savedWidths = new HashMap();
	private final HashMap savedHeights = new HashMap();

	public SwitchHandle(WorkBook book, String name) {
		super(book, name);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (!isEnabled()) {
					return;
				}
				// The state is toggled first and then reported, so listeners receive "collapse"
				// right after a collapse.
				if (expanded) {
					collapse();
				} else {
					expand();
				}
				fireActionPerformed(listeners, expanded ? "expand" : "collapse");
			}
		});
	}

	public void addActionListener(ActionListener l) {
		if (l != null) {
			listeners.add(l);
		}
	}

	/**
	 * Changes only the flag and the drawing; column and row sizes and the saved maps are left as
	 * they are.
	 */
	public void setStateExpanded(boolean b) {
		expanded = b;
		repaint();
	}

	public boolean isCollapsed() {
		return !expanded;
	}

	/** 管理的列：控件所在列以外的 from..to 列 */
	public void addColumns(int from, int to) {
		// Replaces any earlier range instead of adding to it; a negative from, or from > to,
		// manages no columns.
		colFrom = from;
		colTo = to;
	}

	/** 管理的行：控件所在行以外的 from..to 行 */
	public void addRows(int from, int to) {
		rowFrom = from;
		rowTo = to;
	}

	private int ownCol() {
		return cell == null ? -1 : cell.getColumnIndex();
	}

	private int ownRow() {
		return cell == null ? -1 : cell.getRowIndex();
	}

	public void collapse() {
		WorkSheet ws = getWorkSheet();
		if (ws != null) {
			ColumnPropertyManage cpm = ws.getColumnPropertyManage();
			// The loop stops at the first negative index, so the default -1 range does nothing.
			// Example: from 2 to 4 with the handle in column 3 zeros columns 2 and 4.
			for (int c = colFrom; c >= 0 && c <= colTo; c++) {
				if (c == ownCol()) {
					continue;
				}
				// Only the first width is kept, so collapsing twice does not overwrite the real
				// width with 0.
				if (!savedWidths.containsKey(Integer.valueOf(c))) {
					savedWidths.put(Integer.valueOf(c), Integer.valueOf(cpm.getColumnWidth(c)));
				}
				cpm.setColumnWidth(c, 0);
			}
			RowPropertyManage rpm = ws.getRowPropertyManage();
			for (int r = rowFrom; r >= 0 && r <= rowTo; r++) {
				if (r == ownRow()) {
					continue;
				}
				if (!savedHeights.containsKey(Integer.valueOf(r))) {
					savedHeights.put(Integer.valueOf(r), Integer.valueOf(rpm.getRowHeight(r)));
				}
				rpm.setRowHeight(r, 0);
			}
			// The view is refreshed only when the sheet permits painting.
			if (ws.isPaintPermit()) {
				ws.getWorkSheetView().revalidate();
				ws.getWorkSheetView().repaint();
			}
		}
		expanded = false;
		repaint();
	}

	public void expand() {
		WorkSheet ws = getWorkSheet();
		if (ws != null) {
			ColumnPropertyManage cpm = ws.getColumnPropertyManage();
			// Every saved column is restored, including ones outside the current range if
			// addColumns changed the range after the collapse.
			for (java.util.Iterator it = savedWidths.keySet().iterator(); it.hasNext();) {
				Integer c = (Integer) it.next();
				cpm.setColumnWidth(c.intValue(), ((Integer) savedWidths.get(c)).intValue());
			}
			savedWidths.clear();
			RowPropertyManage rpm = ws.getRowPropertyManage();
			for (java.util.Iterator it = savedHeights.keySet().iterator(); it.hasNext();) {
				Integer r = (Integer) it.next();
				rpm.setRowHeight(r.intValue(), ((Integer) savedHeights.get(r)).intValue());
			}
			savedHeights.clear();
			if (ws.isPaintPermit()) {
				ws.getWorkSheetView().revalidate();
				ws.getWorkSheetView().repaint();
			}
		}
		expanded = true;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		// Square box inset 2 px per side; nothing is drawn when s is under 4. Example: a 20x14
		// handle gives s=10 at x=5, y=2.
		int s = Math.min(getWidth(), getHeight()) - 4;
		if (s < 4) {
			return;
		}
		int x = (getWidth() - s) / 2, y = (getHeight() - s) / 2;
		g.setColor(Color.WHITE);
		g.fillRect(x, y, s, s);
		g.setColor(Color.GRAY);
		g.drawRect(x, y, s, s);
		g.setColor(Color.BLACK);
		g.drawLine(x + 2, y + s / 2, x + s - 2, y + s / 2);
		// When collapsed, the vertical bar turns the minus sign into a plus.
		if (!expanded) {
			g.drawLine(x + s / 2, y + 2, x + s / 2, y + s - 2);
		}
	}
}
