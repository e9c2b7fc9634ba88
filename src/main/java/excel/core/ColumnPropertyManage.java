/*
 * Keeps one ColProp per column in a list that grows on demand. prop(col) appends defaults up to
 * the requested index, so any non-negative column can be read or written without sizing the list
 * first. A negative index gets a fresh default object, so writes to it are not kept.
 */
package excel.core;

import java.util.ArrayList;

/**
 * 工作表各列的属性：列宽、使用模式下的列宽(width2，-1表示未设定)、打印时的伸展宽度；以及列标题的高度。
 */
public class ColumnPropertyManage {
	static class ColProp {
		int width = 72;
		int width2 = -1;
		int stretchWidth = 0;

		ColProp copy() {
			ColProp p = new ColProp();
			p.width = width;
			p.width2 = width2;
			p.stretchWidth = stretchWidth;
			return p;
		}
	}

	private final WorkSheet sheet;
	final ArrayList cols = new ArrayList();
	private int columnHeadHeight = 20;

	ColumnPropertyManage(WorkSheet sheet, int colCount) {
		this.sheet = sheet;
		for (int i = 0; i < colCount; i++) {
			cols.add(new ColProp());
		}
	}

	ColProp prop(int col) {
		if (col < 0) {
			return new ColProp();
		}
		while (cols.size() <= col) {
			cols.add(new ColProp());
		}
		return (ColProp) cols.get(col);
	}

	void insert(int at, int n) {
		// New columns copy the settings of the column left of the insert point; inserting at 0
		// uses defaults. Example: insert(3,2) adds two copies of column 2's settings at index 3.
		ColProp base = at > 0 && at - 1 < cols.size() ? prop(at - 1) : null;
		for (int i = 0; i < n; i++) {
			cols.add(Math.min(at, cols.size()), base == null ? new ColProp() : base.copy());
		}
	}

	/** 设定列宽，负数被忽略 */
	public void setColumnWidth(int col, int width) {
		if (width >= 0) {
			prop(col).width = width;
		}
	}

	public int getColumnWidth(int col) {
		return prop(col).width;
	}

	/** 设定使用模式下的列宽；非设计模式的工作表中同时作为当前列宽 */
	public void setColumnWidth2(int col, int width2) {
		prop(col).width2 = width2;
		// In design mode only width2 changes, and the current width is left alone.
		if (width2 >= 0 && !sheet.isDesignMode()) {
			prop(col).width = width2;
		}
	}

	public int getColumnWidth2(int col) {
		return prop(col).width2;
	}

	public void setColumnStretchWidth(int col, int w) {
		prop(col).stretchWidth = w;
	}

	public void setColumnHeadHeight(int h) {
		columnHeadHeight = Math.max(0, h);
	}

	public int getColumnHeadHeight() {
		return columnHeadHeight;
	}
}
