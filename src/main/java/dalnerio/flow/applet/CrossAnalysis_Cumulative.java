/*
 * A one-parameter expression function. run pops the argument, finds the cell being evaluated, and
 * adds the value of the cell directly above it when both rows have the same group level.
 */
package dalnerio.flow.applet;

import java.util.Iterator;
import java.util.Stack;

import org.json.JSONObject;
import org.nfunk.jep.ParseException;

import excel.core.Cell;
import excel.jep.function.PostfixMathCommand;

/**
 * 交叉分析中的累计函数 cumulative(x)：x 加上同一列中紧邻上一行（同一分组级别）的累计值，
 * 即在同级的连续行中自上而下累加。
 */
public class CrossAnalysis_Cumulative extends PostfixMathCommand {
	private final CrossAnalysis ca;

	public CrossAnalysis_Cumulative(CrossAnalysis ca) {
		this.ca = ca;
		numberOfParameters = 1;
	}

	/** 行在交叉分析行区域中的分组级别，不在行区域中时为-1 */
	private int levelOf(int row) {
		// Levels are kept in rowAppendMap2 under "grouplevel", one "row_<n>" object per row, whose
		// keys carry a column number after their first four characters.
		JSONObject gl = ca.rowAppendMap2.getJSONObject("grouplevel", null);
		if (gl == null) {
			return -1;
		}
		JSONObject r = gl.getJSONObject("row_" + row, null);
		if (r == null) {
			return -1;
		}
		int maxCol = -1;
		int level = -1;
		// The level comes from the key with the highest column number; keys whose number does not
		// parse are skipped.
		for (Iterator it = r.getMap().keySet().iterator(); it.hasNext();) {
			String k = (String) it.next();
			try {
				int c = Integer.parseInt(k.substring(4));
				if (c > maxCol) {
					maxCol = c;
					level = r.getInt(k, -1);
				}
			} catch (Exception e) {
			}
		}
		return level;
	}

	public void run(Stack stack) throws ParseException {
		Object[] ps = popParameters(stack);
		double v = toDouble(ps[0]);
		Cell cell = ca.sheet == null ? null : ca.sheet.getWorkBook().getEvaluatingCell();
		if (cell != null) {
			int r = cell.getRowIndex();
			int level = levelOf(r);
			if (level >= 0 && r > 0 && levelOf(r - 1) == level) {
				Cell up = cell.getWorkSheet().cells(r - 1, cell.getColumnIndex());
				// Only a formula cell above is added. When that cell holds its own running total,
				// rows of 5, 3 and 2 give 5, 8 and 10.
				if (up != null && up.getDefine().trim().startsWith("=")) {
					v += toDouble(up.getValue());
				}
			}
		}
		stack.push(Double.valueOf(v));
	}
}
