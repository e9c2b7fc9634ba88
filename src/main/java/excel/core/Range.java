/*
 * A rectangle of cells whose corners are normalized when it is built, so start is never greater
 * than end; for example, Range(5,3,1,0) covers rows 1 to 5 and columns 0 to 3.
 */
package excel.core;

/**
 * 工作表中的矩形区域（行列号从0开始，含两端）。
 */
public class Range {
	int startRow;
	int startCol;
	int endRow;
	int endCol;

	public Range(int startRow, int startCol, int endRow, int endCol) {
		this.startRow = Math.min(startRow, endRow);
		this.endRow = Math.max(startRow, endRow);
		this.startCol = Math.min(startCol, endCol);
		this.endCol = Math.max(startCol, endCol);
	}

	public int getStartRow() {
		return startRow;
	}

	public int getStartCol() {
		return startCol;
	}

	public int getEndRow() {
		return endRow;
	}

	public int getEndCol() {
		return endCol;
	}

	boolean contains(int row, int col) {
		return row >= startRow && row <= endRow && col >= startCol && col <= endCol;
	}

	boolean intersects(Range r) {
		// True when the two rectangles share at least one cell; rectangles that only share an edge
		// cell still count.
		return !(r.endRow < startRow || r.startRow > endRow || r.endCol < startCol || r.startCol > endCol);
	}

	public String toString() {
		// Joins the names of the top-left and bottom-right corners with ':'.
		return ZExcel.rowColToName(startRow, startCol) + ":" + ZExcel.rowColToName(endRow, endCol);
	}
}
