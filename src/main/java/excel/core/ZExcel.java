/*
 * Builds workbooks sheet by sheet with per-sheet defaults and turns zero-based row and column
 * numbers into cell names through Formula.
 */
package excel.core;

/**
 * 工作簿的创建与单元格名的换算。
 */
public class ZExcel {

	/**
	 * 创建有sheetCount张工作表的工作簿，各表的行数、列数、guid、代码依次由数组给出。
	 * gui为false时工作簿不建立界面。
	 */
	public static WorkBook newWorkBook(int sheetCount, boolean gui, int[] rowCounts, int[] colCounts, String[] guids,
			String[] codes) {
		WorkBook book = new WorkBook(gui);
		for (int i = 0; i < sheetCount; i++) {
			// Missing or short arrays fall back per sheet to 100 rows, 10 columns, a random UUID
			// guid (also for null entries) and a null code; sheets are named Sheet1, Sheet2 and so
			// on.
			int rc = rowCounts != null && i < rowCounts.length ? rowCounts[i] : 100;
			int cc = colCounts != null && i < colCounts.length ? colCounts[i] : 10;
			String guid = guids != null && i < guids.length && guids[i] != null ? guids[i] : java.util.UUID.randomUUID().toString();
			String code = codes != null && i < codes.length ? codes[i] : null;
			book.newWorkSheet("Sheet" + (i + 1), rc, cc, guid, code);
		}
		return book;
	}

	/** 行列号(从0开始)对应的单元格名，如 (2,1) 为 B3 */
	public static String rowColToName(int row, int col) {
		return Formula.cellName(row, col, false, false);
	}
}
