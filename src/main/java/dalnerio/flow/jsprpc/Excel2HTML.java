/*
 * Renders workbook sheets as HTML tables with Apache POI. excel2html opens the file, lets
 * WorkbookFactory choose the format, and concatenates one table per sheet produced by
 * getExcelInfo. getExcelInfo first indexes the merged regions, then sizes a column group from the
 * widest row, then writes each visible row. For each cell it asks style for CSS, which calls rgb
 * for colours and border for each edge. Cell text comes from DataFormatter with a formula
 * evaluator, so it matches what the spreadsheet displays, and html escapes it.
 */
package dalnerio.flow.jsprpc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Turns a sheet of a workbook into an HTML table: the cells' shown values, merged cells, column
 * widths, row heights, alignment, font, fill and borders. Hidden rows and columns are left out.
 */
public class Excel2HTML {

	/** The HTML of the first sheetCount sheets (0 or less: all) of the workbook file. */
	public static String excel2html(String file, int sheetCount) throws Exception {
		InputStream in = new FileInputStream(new File(file));
		try {
			Workbook wb = WorkbookFactory.create(in);
			int n = wb.getNumberOfSheets();
			// The sheet count is used only when it is positive and below the actual count: with 3
			// sheets, 0 or 5 give all 3 sheets, and 2 gives the first 2.
			if (sheetCount > 0 && sheetCount < n)
				n = sheetCount;
			Excel2HTML e2h = new Excel2HTML();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < n; i++)
				sb.append(e2h.getExcelInfo(wb, i));
			return sb.toString();
		} finally {
			// The input stream is closed in finally, so it is released even when parsing the
			// workbook throws.
			in.close();
		}
	}

	/** The HTML table of sheet sheetIndex of wb. */
	public String getExcelInfo(Workbook wb, int sheetIndex) {
		Sheet sheet = wb.getSheetAt(sheetIndex);
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();

		// merged regions: the top left cell spans, the others are covered
		HashMap spans = new HashMap();
		HashMap covered = new HashMap();
		// Both maps are keyed by "row,column" text. A merge of B2:C3 puts its range under "1,1" in
		// spans and marks "1,2", "2,1" and "2,2" as covered.
		for (int k = 0; k < sheet.getNumMergedRegions(); k++) {
			CellRangeAddress r = sheet.getMergedRegion(k);
			spans.put(r.getFirstRow() + "," + r.getFirstColumn(), r);
			for (int y = r.getFirstRow(); y <= r.getLastRow(); y++)
				for (int x = r.getFirstColumn(); x <= r.getLastColumn(); x++)
					if (y != r.getFirstRow() || x != r.getFirstColumn())
						covered.put(y + "," + x, Boolean.TRUE);
		}

		int lastRow = sheet.getLastRowNum();
		int columns = 0;
		for (int y = sheet.getFirstRowNum(); y <= lastRow; y++) {
			Row row = sheet.getRow(y);
			// getLastCellNum is one past the last cell index, so columns is a count and the loops
			// below use x < columns. Rows that do not exist are left out of this count.
			if (row != null && row.getLastCellNum() > columns)
				columns = row.getLastCellNum();
		}

		StringBuffer sb = new StringBuffer(4096);
		sb.append("<table cellspacing='0' cellpadding='2' style='border-collapse:collapse;table-layout:fixed;'>\n");
		sb.append("<colgroup>");
		for (int x = 0; x < columns; x++) {
			if (sheet.isColumnHidden(x))
				continue;
			// Column width is stored in 1/256 of a character. Multiplying by 7/256 approximates
			// pixels at seven per character, and 5 more is added; width 2560 gives 70 + 5 = 75px,
			// with integer division.
			sb.append("<col style='width:").append(sheet.getColumnWidth(x) * 7 / 256 + 5).append("px'>");
		}
		sb.append("</colgroup>\n");

		for (int y = sheet.getFirstRowNum(); y <= lastRow; y++) {
			Row row = sheet.getRow(y);
			// Rows hidden with zero height are skipped. Rows that do not exist are still written,
			// at the sheet's default height, so blank rows keep their place.
			if (row != null && row.getZeroHeight())
				continue;
			float height = row == null ? sheet.getDefaultRowHeightInPoints() : row.getHeightInPoints();
			sb.append("<tr style='height:").append(height).append("pt'>");
			for (int x = 0; x < columns; x++) {
				// Covered cells get no td because the spanning cell's rowspan and colspan take
				// their room.
				if (sheet.isColumnHidden(x) || covered.containsKey(y + "," + x))
					continue;
				sb.append("<td");
				CellRangeAddress r = (CellRangeAddress) spans.get(y + "," + x);
				if (r != null) {
					// rowspan and colspan are written only when the merge spans more than one row
					// or column.
					if (r.getLastRow() > r.getFirstRow())
						sb.append(" rowspan='").append(r.getLastRow() - r.getFirstRow() + 1).append("'");
					if (r.getLastColumn() > r.getFirstColumn())
						sb.append(" colspan='").append(r.getLastColumn() - r.getFirstColumn() + 1).append("'");
				}
				Cell cell = row == null ? null : row.getCell(x);
				String text = "";
				if (cell != null) {
					sb.append(" style='").append(style(wb, cell.getCellStyle())).append("'");
					// Formulas are evaluated so computed values appear. If evaluation throws, the
					// cell is formatted again without the evaluator.
					try {
						text = formatter.formatCellValue(cell, evaluator);
					} catch (Exception e) {
						text = formatter.formatCellValue(cell);
					}
				}
				// Empty text is written as &nbsp; so that the cell has content.
				sb.append(">").append(text.equals("") ? "&nbsp;" : html(text)).append("</td>");
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
		return sb.toString();
	}

	private static String style(Workbook wb, CellStyle st) {
		StringBuffer sb = new StringBuffer();
		HorizontalAlignment h = st.getAlignmentEnum();
		// CENTER_SELECTION renders like CENTER. GENERAL and every other horizontal alignment add
		// no text-align, which leaves the browser default.
		if (h == HorizontalAlignment.CENTER || h == HorizontalAlignment.CENTER_SELECTION)
			sb.append("text-align:center;");
		else if (h == HorizontalAlignment.RIGHT)
			sb.append("text-align:right;");
		else if (h == HorizontalAlignment.LEFT)
			sb.append("text-align:left;");
		VerticalAlignment v = st.getVerticalAlignmentEnum();
		// Anything other than TOP or CENTER, including JUSTIFY and DISTRIBUTED, maps to bottom.
		if (v == VerticalAlignment.TOP)
			sb.append("vertical-align:top;");
		else if (v == VerticalAlignment.CENTER)
			sb.append("vertical-align:middle;");
		else
			sb.append("vertical-align:bottom;");
		// Cells without wrap are kept on one line and clipped, rather than growing the row.
		if (!st.getWrapText())
			sb.append("white-space:nowrap;overflow:hidden;");

		Font font = wb.getFontAt(st.getFontIndex());
		sb.append("font-size:").append(font.getFontHeightInPoints()).append("pt;");
		if (font.getBold())
			sb.append("font-weight:bold;");
		if (font.getItalic())
			sb.append("font-style:italic;");
		// Font colour is read only for .xls fonts through the workbook palette. Black is omitted
		// because it matches the default text colour.
		if (font instanceof HSSFFont && wb instanceof HSSFWorkbook) {
			String c = rgb(((HSSFFont) font).getHSSFColor((HSSFWorkbook) wb));
			if (c != null && !c.equals("#000000"))
				sb.append("color:").append(c).append(";");
		}

		// Only solid fills set a background; patterned fills give none.
		if (st.getFillPatternEnum() == FillPatternType.SOLID_FOREGROUND) {
			String c = rgb(st.getFillForegroundColorColor());
			if (c != null)
				sb.append("background-color:").append(c).append(";");
		}
		border(sb, "top", st.getBorderTopEnum());
		border(sb, "right", st.getBorderRightEnum());
		border(sb, "bottom", st.getBorderBottomEnum());
		border(sb, "left", st.getBorderLeftEnum());
		return sb.toString();
	}

	private static void border(StringBuffer sb, String side, BorderStyle b) {
		if (b == null || b == BorderStyle.NONE)
			return;
		// Medium styles give 2px, THICK gives 3px, and every other style gives 1px.
		String w = (b == BorderStyle.MEDIUM || b == BorderStyle.MEDIUM_DASHED || b == BorderStyle.MEDIUM_DASH_DOT
				|| b == BorderStyle.MEDIUM_DASH_DOT_DOT) ? "2px" : b == BorderStyle.THICK ? "3px" : "1px";
		// DOUBLE maps to double, DOTTED and HAIR to dotted, any name containing DASH to dashed,
		// and the rest to solid. The colour is always written as black.
		String s = b == BorderStyle.DOUBLE ? "double" : (b == BorderStyle.DOTTED || b == BorderStyle.HAIR) ? "dotted"
				: (b.name().indexOf("DASH") >= 0) ? "dashed" : "solid";
		sb.append("border-").append(side).append(":").append(w).append(" ").append(s).append(" #000;");
	}

	private static String rgb(Color c) {
		short[] t = null;
		// .xls colours give a triplet of shorts. .xlsx colours give signed bytes, which & 0xFF
		// turns into 0–255, so byte -1 becomes 255.
		if (c instanceof HSSFColor)
			t = ((HSSFColor) c).getTriplet();
		else if (c instanceof XSSFColor) {
			byte[] b = ((XSSFColor) c).getRGB();
			if (b != null && b.length >= 3)
				t = new short[] { (short) (b[0] & 0xFF), (short) (b[1] & 0xFF), (short) (b[2] & 0xFF) };
		}
		// When no RGB values are available, or the colour is of neither type, the result is null
		// and callers leave the CSS property out.
		if (t == null || t.length < 3)
			return null;
		// A triplet {255, 0, 0} becomes "#ff0000".
		return String.format("#%02x%02x%02x", t[0], t[1], t[2]);
	}

	private static String html(String s) {
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Besides escaping markup characters, a newline becomes <br>, so multi-line cell text
			// keeps its line breaks.
			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else if (c == '"')
				sb.append("&quot;");
			else if (c == '\n')
				sb.append("<br>");
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
