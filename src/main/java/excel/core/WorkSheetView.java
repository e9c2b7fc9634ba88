/*
 * Draws a worksheet inside a Swing component and turns mouse, key and edit actions into workbook
 * events. The geometry helpers colX, rowY, getCellRect and hit add up column widths and row
 * display heights from the header offsets, and painting, layout, tooltips, clicks and printing all
 * go through them. A row bound to a multi-row data source is split into bands of the data-row
 * height, so hit also reports which band was struck and painting draws one text per band. Editing
 * keeps its target in editRow, editCol, editInnerRow and the editor component; startEdit,
 * finishEdit and stopEdit keep these in step, and writeBack is the shared path that stores edited
 * values.
 */
package excel.core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import excel.brick.Brick;

/**
 * 工作表的界面：画出单元格（多行数据源所在的行按数据行展开），放置单元格上的控件，
 * 把鼠标、键盘与编辑的动作通知给工作簿的监听者；也负责打印。
 */
public class WorkSheetView extends JComponent implements Printable {
	private final WorkSheet sheet;
	/**
	 * The in-place editor is null when no edit is open, and editRow and editCol are -1 at the same
	 * time; editInnerRow outlives an edit because clicks and keys also use it as the current data
	 * row.
	 */
	private JComponent editor = null;
	private int editRow = -1, editCol = -1, editInnerRow = -1;
	/**
	 * Position of the last clicked cell, used for focus-change events, key events and F2; it stays
	 * -1 until the first click on the grid.
	 */
	private int focusRow = -1, focusCol = -1;

	WorkSheetView(WorkSheet sheet) {
		this.sheet = sheet;
		// With no layout manager, child positions come only from doLayout, which puts each Brick
		// on its cell rectangle.
		setLayout(null);
		setOpaque(true);
		setBackground(Color.WHITE);
		setFocusable(true);
		// An empty tooltip text registers the component with the tooltip manager, so
		// getToolTipText(MouseEvent) is asked for each position.
		setToolTipText("");
		MouseAdapter ma = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				onMouseClicked(e);
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				// Moves over the headers or past the grid, where hit returns null, fire no event.
				int[] p = hit(e.getPoint());
				if (p != null) {
					WorkSheetView.this.sheet.getWorkBook().fireMouseMove(WorkSheetView.this, WorkSheetView.this.sheet.cells(p[0], p[1]), e);
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Listeners see every key first; F2 then opens an editor on the focused cell and
				// data row, but only after a cell has been clicked.
				WorkSheetView.this.sheet.getWorkBook().fireKey(WorkSheetView.this.sheet, e, focusRow, focusCol, editInnerRow, true);
				if (e.getKeyCode() == KeyEvent.VK_F2 && focusRow >= 0) {
					startEdit(focusRow, focusCol, editInnerRow);
				}
			}

			public void keyReleased(KeyEvent e) {
				WorkSheetView.this.sheet.getWorkBook().fireKey(WorkSheetView.this.sheet, e, focusRow, focusCol, editInnerRow, false);
			}
		});
		// Bricks already on non-null cells become children when the view is built; bricks added
		// later arrive through brickAdded.
		for (int r = 0; r < sheet.getRowCount(); r++) {
			for (int c = 0; c < sheet.getColumnCount(); c++) {
				if (!sheet.isCellNull(r, c)) {
					Cell cell = sheet.cells(r, c);
					for (Iterator it = cell.brickIterator(); it.hasNext();) {
						add((Brick) it.next());
					}
				}
			}
		}
	}

	public WorkSheet getWorkSheet() {
		return sheet;
	}

	void brickAdded(Cell cell, Brick b) {
		// The parent check keeps repeated notifications from adding the same brick twice;
		// revalidate then leads to doLayout, which places it.
		if (b.getParent() != this) {
			add(b);
		}
		revalidate();
		repaint();
	}

	// ------------------------------------------------------------ 几何

	int rowHeadWidth() {
		return sheet.getRowPropertyManage().getRowHeadWidth();
	}

	int colHeadHeight() {
		return sheet.getColumnPropertyManage().getColumnHeadHeight();
	}

	/**
	 * Left edge of a column is the row header width plus the widths of all earlier columns, so
	 * colX(columnCount) is the grid's right edge; with header 40 and widths 80 and 60, colX(2) is
	 * 180.
	 */
	int colX(int col) {
		int x = rowHeadWidth();
		ColumnPropertyManage cpm = sheet.getColumnPropertyManage();
		for (int c = 0; c < col; c++) {
			x += cpm.getColumnWidth(c);
		}
		return x;
	}

	/**
	 * Top edge of a row is built the same way from display heights, which for data-bound rows
	 * cover all their data bands.
	 */
	int rowY(int row) {
		int y = colHeadHeight();
		RowPropertyManage rpm = sheet.getRowPropertyManage();
		for (int r = 0; r < row; r++) {
			y += rpm.getDisplayHeight(r);
		}
		return y;
	}

	/** 单元格（含合并区域）所占的矩形 */
	public Rectangle getCellRect(Cell cell) {
		// For a merged cell the rectangle spans the whole merged range, from the start cell's
		// corner to the edges after the end row and column, so every cell of the range gives the
		// same rectangle.
		int r1 = cell.getRowIndex(), c1 = cell.getColumnIndex(), r2 = r1, c2 = c1;
		if (cell.isMerged()) {
			Range m = cell.getMergedRange();
			r1 = m.startRow;
			c1 = m.startCol;
			r2 = m.endRow;
			c2 = m.endCol;
		}
		int x = colX(c1), y = rowY(r1);
		return new Rectangle(x, y, colX(c2 + 1) - x, rowY(r2 + 1) - y);
	}

	/** 位置所在的 {行, 列, 数据行} */
	int[] hit(Point p) {
		// Columns are scanned first, then rows; inner stays -1 for rows without a data source, and
		// null is returned when the point lies over a header or past the last row or column.
		int row = -1, col = -1;
		int x = rowHeadWidth();
		ColumnPropertyManage cpm = sheet.getColumnPropertyManage();
		for (int c = 0; c < sheet.getColumnCount(); c++) {
			int w = cpm.getColumnWidth(c);
			if (p.x >= x && p.x < x + w) {
				col = c;
				break;
			}
			x += w;
		}
		int y = colHeadHeight();
		RowPropertyManage rpm = sheet.getRowPropertyManage();
		int inner = -1;
		for (int r = 0; r < sheet.getRowCount(); r++) {
			int h = rpm.getDisplayHeight(r);
			if (p.y >= y && p.y < y + h) {
				row = r;
				if (rpm.getMaximalDataSourceConfig(r) != null) {
					int dh = Math.max(1, rpm.getDBRowHeight(r));
					// The band height is at least 1 so a zero height can't divide by zero; for a
					// row starting at y 100 with 20-pixel bands, a point at y 145 gives
					// (145-100)/20 = 2, the third data row.
					inner = (p.y - y) / dh;
				}
				break;
			}
			y += h;
		}
		if (row < 0 || col < 0) {
			return null;
		}
		return new int[] { row, col, inner };
	}

	public Dimension getPreferredSize() {
		// One extra pixel keeps the right and bottom grid lines, drawn at colX(count) and
		// rowY(count), inside the component.
		return new Dimension(colX(sheet.getColumnCount()) + 1, rowY(sheet.getRowCount()) + 1);
	}

	/**
	 * Places every Brick that has a cell, then the editor on its cell or data band; startEdit
	 * calls this directly so a new editor has bounds before it takes focus.
	 */
	public void doLayout() {
		for (int i = 0; i < getComponentCount(); i++) {
			if (getComponent(i) instanceof Brick) {
				Brick b = (Brick) getComponent(i);
				if (b.getCell() != null) {
					b.place(getCellRect(b.getCell()));
				}
			}
		}
		if (editor != null && editRow >= 0) {
			Rectangle r = innerRect(sheet.cells(editRow, editCol), editInnerRow);
			editor.setBounds(r);
		}
	}

	/**
	 * Narrows a cell rectangle to one data band when innerRow is at least 0 and the row is
	 * data-bound, taking the band's top from rowY of the cell's own row; otherwise the full cell
	 * rectangle comes back.
	 */
	private Rectangle innerRect(Cell cell, int innerRow) {
		Rectangle r = getCellRect(cell);
		RowPropertyManage rpm = sheet.getRowPropertyManage();
		if (innerRow >= 0 && rpm.getMaximalDataSourceConfig(cell.getRowIndex()) != null) {
			int dh = rpm.getDBRowHeight(cell.getRowIndex());
			return new Rectangle(r.x, rowY(cell.getRowIndex()) + innerRow * dh, r.width, dh);
		}
		return r;
	}

	// ------------------------------------------------------------ 绘制

	protected void paintComponent(Graphics g) {
		// When the sheet forbids painting nothing is drawn, not even the background.
		if (!sheet.isPaintPermit()) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		paintSheet(g2, true);
	}

	/**
	 * Shared by screen painting and printing, which passes headers as false; grid lines go first
	 * so cell backgrounds cover them, then headers, then cells.
	 */
	void paintSheet(Graphics2D g2, boolean headers) {
		int rc = sheet.getRowCount(), cc = sheet.getColumnCount();
		RowPropertyManage rpm = sheet.getRowPropertyManage();
		ColumnPropertyManage cpm = sheet.getColumnPropertyManage();
		if (sheet.isGridLineVisible()) {
			g2.setColor(sheet.getGridLineColor());
			int right = colX(cc), bottom = rowY(rc);
			// Draws count+1 lines so both outer edges get one; x advances only between lines.
			for (int c = 0, x = rowHeadWidth(); c <= cc; c++) {
				g2.drawLine(x, colHeadHeight(), x, bottom);
				if (c < cc) {
					x += cpm.getColumnWidth(c);
				}
			}
			for (int r = 0, y = colHeadHeight(); r <= rc; r++) {
				g2.drawLine(rowHeadWidth(), y, right, y);
				if (r < rc) {
					y += rpm.getDisplayHeight(r);
				}
			}
		}
		if (headers) {
			paintHeaders(g2);
		}
		for (int r = 0; r < rc; r++) {
			for (int c = 0; c < cc; c++) {
				if (sheet.isCellNull(r, c)) {
					continue;
				}
				Cell cell = sheet.cells(r, c);
				// Covered cells of a merged range are skipped, so only the cell mergedBy returns
				// paints the whole range.
				if (cell.isMerged() && cell.mergedBy() != cell) {
					continue;
				}
				paintCell(g2, cell);
			}
		}
	}

	private void paintHeaders(Graphics2D g2) {
		int rh = rowHeadWidth(), ch = colHeadHeight();
		g2.setFont(new Font("宋体", Font.PLAIN, 12));
		FontMetrics fm = g2.getFontMetrics();
		// Zero-width columns and zero-height rows are skipped, so hidden ones get no header;
		// labels are centered by string width and font ascent.
		if (ch > 0) {
			for (int c = 0; c < sheet.getColumnCount(); c++) {
				int x = colX(c), w = sheet.getColumnPropertyManage().getColumnWidth(c);
				if (w <= 0) {
					continue;
				}
				g2.setColor(new Color(0xF0F0F0));
				g2.fillRect(x, 0, w, ch);
				g2.setColor(Color.GRAY);
				g2.drawRect(x, 0, w, ch);
				String s = Formula.colName(c);
				g2.setColor(Color.BLACK);
				g2.drawString(s, x + (w - fm.stringWidth(s)) / 2, (ch + fm.getAscent()) / 2 - 1);
			}
		}
		if (rh > 0) {
			for (int r = 0; r < sheet.getRowCount(); r++) {
				int y = rowY(r), h = sheet.getRowPropertyManage().getDisplayHeight(r);
				if (h <= 0) {
					continue;
				}
				g2.setColor(new Color(0xF0F0F0));
				g2.fillRect(0, y, rh, h);
				g2.setColor(Color.GRAY);
				g2.drawRect(0, y, rh, h);
				// Row labels count from 1.
				String s = String.valueOf(r + 1);
				g2.setColor(Color.BLACK);
				g2.drawString(s, (rh - fm.stringWidth(s)) / 2, y + (h + fm.getAscent()) / 2 - 1);
			}
		}
	}

	private void paintCell(Graphics2D g2, Cell cell) {
		Rectangle rect = getCellRect(cell);
		// Zero-sized cells, such as those in hidden rows or columns, paint nothing, borders
		// included.
		if (rect.width <= 0 || rect.height <= 0) {
			return;
		}
		Property p = cell.getProperty();
		Color bg = p.getColor("background-color", null);
		String bgExpr = p.getString("background-color-expression", "");
		// A background expression overrides the fixed color when its result, as text, is accepted
		// by Color.decode, such as a "#RRGGBB" string; a null result or text that fails to decode
		// keeps the fixed color.
		if (bgExpr.length() > 0) {
			Object v = sheet.evaluate(bgExpr);
			if (v != null) {
				try {
					bg = Color.decode(Cell.valueToString(v).trim());
				} catch (Exception e) {
				}
			}
		}
		if (bg != null) {
			g2.setColor(bg);
			g2.fillRect(rect.x, rect.y, rect.width, rect.height);
		}
		boolean visible = true;
		String dispExpr = p.getString("display-expression", "");
		// With a display expression the text shows when the result is null or toBool is true;
		// display "none" hides it in any case, and hidden cells still get background and borders.
		if (dispExpr.length() > 0) {
			Object v = sheet.evaluate(dispExpr);
			visible = v == null || excel.jep.function.PostfixMathCommand.toBool(v);
		}
		if (p.getString("display", "").equalsIgnoreCase("none")) {
			visible = false;
		}
		Color fc = p.getColor("font-color", Color.BLACK);
		String fcExpr = p.getString("font-color-expression", "");
		// The font color expression follows the same rules as the background expression, falling
		// back to the fixed color, or black.
		if (fcExpr.length() > 0) {
			Object v = sheet.evaluate(fcExpr);
			if (v != null) {
				try {
					fc = Color.decode(Cell.valueToString(v).trim());
				} catch (Exception e) {
				}
			}
		}
		if (visible) {
			g2.setFont(p.getFont());
			g2.setColor(fc);
			RowPropertyManage rpm = sheet.getRowPropertyManage();
			DataSourceConfig rdsc = rpm.getMaximalDataSourceConfig(cell.getRowIndex());
			// Data-bound cells that aren't merged draw one text per data row, each in its own
			// band, with a separator under every band when grid lines are on; the font color is
			// reset after each separator. A merged cell in such a row gets the single text for
			// index -1.
			if (rdsc != null && !cell.isMerged()) {
				int n = rpm.getMaxDBRowCount(cell.getRowIndex());
				int dh = rpm.getDBRowHeight(cell.getRowIndex());
				for (int i = 0; i < n; i++) {
					Rectangle ir = new Rectangle(rect.x, rect.y + i * dh, rect.width, dh);
					drawText(g2, cell.getShowText(i), ir, p);
					if (sheet.isGridLineVisible()) {
						g2.setColor(sheet.getGridLineColor());
						g2.drawLine(ir.x, ir.y + dh, ir.x + ir.width, ir.y + dh);
						g2.setColor(fc);
					}
				}
			} else {
				drawText(g2, cell.getShowText(-1), rect, p);
			}
		}
		paintBorder(g2, rect, p, "left");
		paintBorder(g2, rect, p, "right");
		paintBorder(g2, rect, p, "top");
		paintBorder(g2, rect, p, "bottom");
	}

	private void paintBorder(Graphics2D g2, Rectangle r, Property p, String side) {
		// A width of w draws w one-pixel lines stepping inward from the edge; right and bottom
		// start at x+width or y+height, the line the next cell's left or top edge starts on.
		int w = p.getInt("border-" + side + "-width", 0);
		if (w <= 0) {
			return;
		}
		g2.setColor(p.getColor("border-" + side + "-color", Color.BLACK));
		for (int i = 0; i < w; i++) {
			if (side.equals("left")) {
				g2.drawLine(r.x + i, r.y, r.x + i, r.y + r.height);
			} else if (side.equals("right")) {
				g2.drawLine(r.x + r.width - i, r.y, r.x + r.width - i, r.y + r.height);
			} else if (side.equals("top")) {
				g2.drawLine(r.x, r.y + i, r.x + r.width, r.y + i);
			} else {
				g2.drawLine(r.x, r.y + r.height - i, r.x + r.width, r.y + r.height - i);
			}
		}
	}

	private void drawText(Graphics2D g2, String text, Rectangle r, Property p) {
		// Empty text and text starting with the image marker are not drawn.
		if (text == null || text.length() == 0 || text.startsWith("$#{image}#$")) {
			return;
		}
		FontMetrics fm = g2.getFontMetrics();
		int pl = p.getInt("padding-left", 2), pr = p.getInt("padding-right", 2);
		int pt = p.getInt("padding-top", 0), pb = p.getInt("padding-bottom", 0);
		int ah = p.getInt("align-h", 0), av = p.getInt("align-v", 2);
		// Padding shrinks the box; a width from padding larger than the cell can go negative, and
		// then each wrapped line holds just one character.
		Rectangle box = new Rectangle(r.x + pl, r.y + pt, r.width - pl - pr, r.height - pt - pb);
		ArrayList lines = new ArrayList();
		String[] parts = text.split("\n");
		boolean wrap = p.getBoolean("word-wrap", false);
		for (int i = 0; i < parts.length; i++) {
			if (!wrap) {
				lines.add(parts[i]);
				continue;
			}
			String s = parts[i];
			StringBuffer line = new StringBuffer();
			for (int k = 0; k < s.length(); k++) {
				// With word-wrap a line breaks when the next character would pass the box width,
				// but never while it is empty, so every line keeps at least one character.
				if (fm.stringWidth(line.toString() + s.charAt(k)) > box.width && line.length() > 0) {
					lines.add(line.toString());
					line.setLength(0);
				}
				line.append(s.charAt(k));
			}
			lines.add(line.toString());
		}
		int lh = fm.getHeight();
		int total = lh * lines.size();
		int y;
		// align-v 0 is top, 1 is bottom and anything else, 2 by default, centers; with box height
		// 60 and two 16-pixel lines the centered first baseline is box.y + 14 + ascent.
		if (av == 0) {
			y = box.y + fm.getAscent();
		} else if (av == 1) {
			y = box.y + box.height - total + fm.getAscent();
		} else {
			y = box.y + (box.height - total) / 2 + fm.getAscent();
		}
		java.awt.Shape clip = g2.getClip();
		// The clip is the cell rectangle, not the padded box, so overflow stays inside the cell;
		// the caller's clip is restored afterwards.
		g2.clipRect(r.x, r.y, r.width, r.height);
		for (int i = 0; i < lines.size(); i++) {
			String s = (String) lines.get(i);
			int w = fm.stringWidth(s);
			// align-h 1 is right, 2 centers and anything else, 0 by default, is left.
			int x = ah == 1 ? box.x + box.width - w : (ah == 2 ? box.x + (box.width - w) / 2 : box.x);
			g2.drawString(s, x, y + i * lh);
			if (p.getBoolean("font-underline", false)) {
				g2.drawLine(x, y + i * lh + 1, x + w, y + i * lh + 1);
			}
		}
		g2.setClip(clip);
	}

	public String getToolTipText(MouseEvent e) {
		int[] p = hit(e.getPoint());
		if (p == null) {
			return null;
		}
		// Tooltips are asked for the merge owner; text from a workbook listener wins over the
		// cell's own tooltip.
		Cell cell = sheet.cells(p[0], p[1]).mergedBy();
		String t = sheet.getWorkBook().fireBuildToolTip(sheet, cell, p[2]);
		return t != null ? t : cell.getToolTip();
	}

	// ------------------------------------------------------------ 鼠标与编辑

	private void onMouseClicked(MouseEvent e) {
		// Focus is requested on every click, even one outside the grid.
		requestFocusInWindow();
		int[] p = hit(e.getPoint());
		if (p == null) {
			return;
		}
		Cell cell = sheet.cells(p[0], p[1]).mergedBy();
		int inner = p[2];
		DataSourceConfig dsc = sheet.getRowPropertyManage().getMaximalDataSourceConfig(cell.getRowIndex());
		// Clicking a band inside the data store's rows makes it the current bind row; bands past
		// the last data row leave it unchanged.
		if (dsc != null && inner >= 0 && dsc.getDataStore() != null && inner < dsc.getDataStore().getRowCount()) {
			if (dsc.getCurrentBindRow() != inner) {
				dsc.setCurrentBindRow(inner, true);
			}
		}
		// The focus-change event gets the old and new positions before the fields change, so the
		// first click reports -1, -1 as the old one.
		if (focusRow != cell.getRowIndex() || focusCol != cell.getColumnIndex()) {
			sheet.getWorkBook().fireEditFocusChanged(sheet, focusRow, focusCol, cell.getRowIndex(), cell.getColumnIndex());
			focusRow = cell.getRowIndex();
			focusCol = cell.getColumnIndex();
		}
		editInnerRow = inner;
		WorkBook book = sheet.getWorkBook();
		// Right click reports 3, double click 2 and opens an editor, single click 1; a single
		// click on an editable checkbox cell writes the off value when the cell holds the on value
		// and the on value otherwise.
		if (SwingUtilities.isRightMouseButton(e)) {
			book.fireCellClicked(sheet, cell, inner, 3);
		} else if (e.getClickCount() >= 2) {
			book.fireCellClicked(sheet, cell, inner, 2);
			startEdit(cell.getRowIndex(), cell.getColumnIndex(), inner);
		} else {
			book.fireCellClicked(sheet, cell, inner, 1);
			EditStyle es = cell.getEditStyle();
			if (es != null && es.getType() == EditStyle.CHECKBOX && canEdit(cell, inner)) {
				Object v = cell.getValue(inner);
				String nv = Cell.valueToString(v).equals(es.getCheckOnValue()) ? es.getCheckOffValue() : es.getCheckOnValue();
				writeBack(cell, inner, nv);
			}
		}
		repaint();
	}

	private boolean canEdit(Cell cell, int inner) {
		// Editing needs design mode off, an editable cell and agreement from the listeners.
		return !sheet.isDesignMode() && cell.isEditable() && sheet.getWorkBook().fireIsCellEditable(sheet, cell, inner);
	}

	void startEdit(int row, int col, int inner) {
		// Any open editor is removed first without writing its text back.
		stopEdit(false);
		final Cell cell = sheet.cells(row, col).mergedBy();
		if (!canEdit(cell, inner)) {
			return;
		}
		EditStyle es = cell.getEditStyle();
		// Checkbox cells are toggled by clicks and rich-edit cells get no inline editor here, so
		// both return before the edit position is set.
		if (es != null && (es.getType() == EditStyle.CHECKBOX || es.getType() == EditStyle.RICHEDIT)) {
			return;
		}
		editRow = cell.getRowIndex();
		editCol = cell.getColumnIndex();
		editInnerRow = inner;
		sheet.getWorkBook().fireBeginEdit(sheet, editRow, editCol, inner);
		Object value = cell.getValue(inner);
		if (es != null && es.getType() == EditStyle.DDLB) {
			Map map = null;
			// With a filter definition, listeners may refresh the style and supply the list; when
			// none does, the style's own value-to-text map is used.
			if (es.getDDLBFilterBy().length() > 0) {
				sheet.getWorkBook().fireRefreshEditStyleOfCell(sheet, cell, inner);
				map = sheet.getWorkBook().fireBuildDynamicDDLB(es.getDDLBFilterBy(), inner);
			}
			if (map == null) {
				map = es.getDropDownData2ViewMap();
			}
			final JComboBox cb = new JComboBox();
			// keys runs parallel to the combo items, with index 0 an empty choice; the item whose
			// key text equals the current value is preselected, else the empty one.
			final ArrayList keys = new ArrayList();
			cb.addItem("");
			keys.add("");
			int sel = 0;
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				Object k = it.next();
				keys.add(k);
				cb.addItem(String.valueOf(map.get(k)));
				if (String.valueOf(k).equals(Cell.valueToString(value))) {
					sel = keys.size() - 1;
				}
			}
			cb.setSelectedIndex(sel);
			cb.setEditable(es.isDropDownListEditable());
			cb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int i = cb.getSelectedIndex();
					// Index -1 means text typed into an editable combo, which is then written back
					// as typed.
					Object v = i >= 0 ? keys.get(i) : cb.getSelectedItem();
					finishEdit(v, false);
				}
			});
			editor = cb;
		} else {
			// Enter commits with enter true, losing focus commits with false, and Escape closes
			// without writing; the focusLost check stops a field that is already replaced or
			// removed from committing again.
			final JTextField tf = new JTextField(value == null ? "" : Cell.valueToString(value));
			tf.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					finishEdit(tf.getText(), true);
				}
			});
			tf.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					if (editor == tf) {
						finishEdit(tf.getText(), false);
					}
				}
			});
			tf.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						stopEdit(false);
					}
				}
			});
			editor = tf;
		}
		// The editor is added, laid out so it has bounds, then focused.
		add(editor);
		doLayout();
		editor.requestFocusInWindow();
	}

	private void finishEdit(Object v, boolean enter) {
		if (editor == null) {
			return;
		}
		// The target is captured before stopEdit resets it; shift and control are always reported
		// as false.
		Cell cell = sheet.cells(editRow, editCol);
		int inner = editInnerRow, r = editRow, c = editCol;
		stopEdit(false);
		writeBack(cell, inner, v);
		sheet.getWorkBook().fireEndEdit(sheet, r, c, inner, enter, false, false);
	}

	private void writeBack(Cell cell, int inner, Object v) {
		WorkBook book = sheet.getWorkBook();
		// Listeners may replace the value first; for a bound data source whose type isn't 1, the
		// edited data row is made current before setValue stores the value.
		v = book.fireAfterEditFocusLost(sheet, cell, v, inner);
		DataSourceConfig dsc = cell.getBindDataSourceConfig();
		if (dsc != null && dsc.getDataSourceType() != 1 && inner >= 0) {
			dsc.setCurrentBindRow(inner, false);
		}
		cell.setValue(v);
		book.fireCellValueChangedByEdit(sheet, cell, v, inner);
		repaint();
	}

	private void stopEdit(boolean commit) {
		if (editor != null) {
			// Clears the editor field before removing the component, so the text field's focusLost
			// sees a different editor and does not commit; editInnerRow is kept.
			JComponent e = editor;
			editor = null;
			remove(e);
			editRow = -1;
			editCol = -1;
			repaint();
		}
	}

	// ------------------------------------------------------------ 打印

	/** 以默认打印机打印本工作表；没有默认打印机时抛出异常 */
	public void printWithDefaultDevice() {
		// Listeners load the print settings and may veto; afterPrint fires only when job.print
		// returns, not after a veto or a failure.
		WorkBook book = sheet.getWorkBook();
		book.fireLoadPrintConfig(sheet);
		if (!book.fireCanPrint(sheet)) {
			return;
		}
		PrinterJob job = PrinterJob.getPrinterJob();
		if (job.getPrintService() == null) {
			throw new IllegalStateException("没有可用的默认打印机");
		}
		job.setJobName(sheet.getName());
		job.setPrintable(this);
		try {
			job.print();
		} catch (java.awt.print.PrinterException e) {
			throw new IllegalStateException("打印失败：" + e.getMessage(), e);
		}
		book.fireAfterPrint(sheet);
	}

	public int print(Graphics g, PageFormat pf, int pageIndex) {
		double scale = sheet.getPrintScale() / 100.0;
		// Pages split only the grid height, headers excluded, by the imageable height in sheet
		// units; at 50% scale with a 700-point imageable height and 2000 pixels of rows, pageH is
		// 1400 and there are 2 pages.
		int totalH = rowY(sheet.getRowCount()) - colHeadHeight();
		double pageH = pf.getImageableHeight() / scale;
		// At least one page, so an empty sheet still prints.
		int pages = Math.max(1, (int) Math.ceil(totalH / pageH));
		if (pageIndex >= pages) {
			return NO_SUCH_PAGE;
		}
		// Transforms go on a copy of the graphics, which is disposed afterwards; the headers are
		// moved out of view and each page shifts up by pageIndex*pageH.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(pf.getImageableX(), pf.getImageableY());
		g2.scale(scale, scale);
		g2.translate(-rowHeadWidth(), -colHeadHeight() - pageIndex * pageH);
		paintSheet(g2, false);
		g2.dispose();
		return PAGE_EXISTS;
	}
}
