/*
 * Finds cell references in formula text with a hand-written scanner and records each as an
 * ASTVarNode that carries its begin and end positions. Those positions drive the rewriting helpers
 * (copy shift, insert shift, renaming) and evaluation. To evaluate, each reference is replaced by
 * generated variables such as __zv0, Excel-style operators are converted, and the text is handed
 * to a fresh JEP instance that holds the built-in functions and the workbook's functions. A
 * per-thread set of the cells under evaluation stops circular references.
 */
package excel.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.Date;
import java.text.SimpleDateFormat;

import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommandI;

import jun.db.core.DataStore_2;

import excel.jep.ASTVarNode;
import excel.jep.function.PostfixMathCommand;
import excel.jep.function.VBScript.Round;

/**
 * 工作表公式的解析与计算。公式中的单元格引用（A1、$A$1、A1:B3、别名、表名!A1 等）先被找出，
 * 以变量代入后交给 JEP 计算。也负责公式复制、插入行列时引用的调整。
 */
final class Formula {

	private Formula() {
	}

	// ------------------------------------------------------------------ 引用的识别

	static boolean isIdentStart(char c) {
		// '$' counts as an identifier character, so absolute references such as $A$1 are read as
		// one identifier.
		return Character.isLetter(c) || c == '_' || c == '$';
	}

	static boolean isIdentPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	/** 单元格名 A1/$A$1 的解析结果：{row, col, rowAbs, colAbs}，不是单元格名时返回null */
	static int[] parseCellName(String s) {
		// Returns null for a null string.
		if (s == null) {
			return null;
		}
		int n = s.length();
		int i = 0;
		int colAbs = 0, rowAbs = 0;
		// A leading '$' marks the column as absolute.
		if (i < n && s.charAt(i) == '$') {
			colAbs = 1;
			i++;
		}
		int cs = i;
		// The loop stops after 4 letters so that the next check can reject names with too many
		// letters; for example, "ABCD1" returns null.
		while (i < n && i - cs < 4 && ((s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') || (s.charAt(i) >= 'a' && s.charAt(i) <= 'z'))) {
			i++;
		}
		int ce = i;
		if (ce == cs || ce - cs > 3) {
			return null;
		}
		if (i < n && s.charAt(i) == '$') {
			rowAbs = 1;
			i++;
		}
		int rs = i;
		while (i < n && Character.isDigit(s.charAt(i))) {
			i++;
		}
		// At least one digit is required and nothing may follow the digits, so "A" and "A1B" both
		// return null.
		if (rs == i || i != n) {
			return null;
		}
		int col = 0;
		// Column letters are read as base 26 with A=1: "AB" gives 1*26+2=28, which is returned as
		// zero-based column 27.
		for (int k = cs; k < ce; k++) {
			col = col * 26 + (Character.toUpperCase(s.charAt(k)) - 'A' + 1);
		}
		int row;
		// A row number too large for an int throws NumberFormatException, and the name is then
		// rejected.
		try {
			row = Integer.parseInt(s.substring(rs, i));
		} catch (NumberFormatException e) {
			return null;
		}
		// Row 0, as in "A0", is not a valid cell name.
		if (row < 1) {
			return null;
		}
		// Row and column are converted to zero-based; a flag value of 1 means absolute.
		return new int[] { row - 1, col - 1, rowAbs, colAbs };
	}

	static String colName(int col) {
		StringBuffer sb = new StringBuffer();
		// This reverses the letter encoding in parseCellName. For col 27, c=28 gives m=1 ('B') and
		// c=1, then m=0 ('A'), so the result is "AB".
		int c = col + 1;
		while (c > 0) {
			int m = (c - 1) % 26;
			sb.insert(0, (char) ('A' + m));
			c = (c - 1) / 26;
		}
		return sb.toString();
	}

	static String cellName(int row, int col, boolean rowAbs, boolean colAbs) {
		// For example, cellName(0, 27, true, false) returns "AB$1".
		return (colAbs ? "$" : "") + colName(col) + (rowAbs ? "$" : "") + (row + 1);
	}

	private static String stripEqual(String expr) {
		if (expr == null) {
			return "";
		}
		String t = expr;
		int i = 0;
		while (i < t.length() && Character.isWhitespace(t.charAt(i))) {
			i++;
		}
		// Only a single leading '=' (after whitespace) is removed; a leading "==" is left in place
		// because it is a comparison.
		if (i < t.length() && t.charAt(i) == '=' && !(i + 1 < t.length() && t.charAt(i + 1) == '=')) {
			return t.substring(i + 1);
		}
		return t;
	}

	/** 跳过字符串常量，返回其后的位置 */
	private static int skipString(String s, int i) {
		// q is the opening quote character. A backslash skips the character after it. An
		// unterminated string runs to the end of s.
		char q = s.charAt(i);
		i++;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '\\') {
				i += 2;
				continue;
			}
			if (c == q) {
				return i + 1;
			}
			i++;
		}
		return s.length();
	}

	private static int skipSpaces(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}

	private static int readIdent(String s, int i) {
		while (i < s.length() && isIdentPart(s.charAt(i))) {
			i++;
		}
		return i;
	}

	/**
	 * 找出表达式（不含开头的“=”）中的全部单元格引用。sheet 用于识别别名，可为null。
	 */
	static ArrayList scan(WorkSheet sheet, String expr) {
		// Nodes are added in order of position and never overlap; their positions are offsets into
		// expr.
		ArrayList ret = new ArrayList();
		if (expr == null) {
			return ret;
		}
		String s = expr;
		int n = s.length();
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			// Double-quoted literals are skipped so that text inside them never yields references.
			if (c == '"') {
				i = skipString(s, i);
				continue;
			}
			if (c == '\'') {
				int e = skipString(s, i);
				// Single-quoted text directly followed by '!' is a sheet name, as in 'My
				// Sheet'!A1; the e - i > 2 test requires a non-empty name. Any other single-quoted
				// text is skipped as a string.
				if (e < n && s.charAt(e) == '!' && e - i > 2) {
					String sheetName = s.substring(i + 1, e - 1);
					int end = scanSheetRef(sheet, s, i, e + 1, sheetName, ret);
					i = end > e + 1 ? end : e + 1;
				} else {
					i = e;
				}
				continue;
			}
			// Numeric literals, including exponents such as 1e+5, are consumed whole so that the
			// tail of a literal like 1E3 is not read as cell E3.
			if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.')) {
					char d = s.charAt(i);
					if ((d == 'e' || d == 'E') && i + 1 < n && (s.charAt(i + 1) == '+' || s.charAt(i + 1) == '-')) {
						i++;
					}
					i++;
				}
				continue;
			}
			if (isIdentStart(c)) {
				int start = i;
				int end = readIdent(s, i);
				String ident = s.substring(start, end);
				// An unquoted identifier followed by '!' is a sheet name.
				if (end < n && s.charAt(end) == '!') {
					int e2 = scanSheetRef(sheet, s, start, end + 1, ident, ret);
					i = e2 > end + 1 ? e2 : end + 1;
					continue;
				}
				int after = skipSpaces(s, end);
				// An identifier followed by '(' (spaces allowed) is a function name and is
				// skipped, even if it would also parse as a cell name.
				if (after < n && s.charAt(after) == '(') {
					i = end;
					continue; // 函数名
				}
				int[] rc = parseCellName(ident);
				if (rc != null) {
					// A range is formed only when ':' directly follows and the second part is also
					// a cell name; otherwise the first part stays a single cell.
					if (end < n && s.charAt(end) == ':') {
						int e3 = readIdent(s, end + 1);
						String second = s.substring(end + 1, e3);
						if (parseCellName(second) != null) {
							ret.add(new ASTVarNode(ASTVarNode.RANGE, ident + ":" + second, start, e3));
							i = e3;
							continue;
						}
					}
					ret.add(new ASTVarNode(ASTVarNode.CELL, ident, start, end));
					i = end;
					continue;
				}
				// Other identifiers become nodes only if the sheet has an alias with that name;
				// all other identifiers are ignored.
				if (sheet != null && sheet.getAliasCell(ident) != null) {
					ret.add(new ASTVarNode(ASTVarNode.ALIAS, ident, start, end));
				}
				i = end;
				continue;
			}
			i++;
		}
		return ret;
	}

	private static int scanSheetRef(WorkSheet sheet, String s, int start, int refStart, String sheetName, ArrayList ret) {
		// The node spans from start, which is the beginning of the sheet name, so rewriting
		// replaces the whole qualified text. The return value is the scan position after the
		// reference.
		int n = s.length();
		int e = readIdent(s, refStart);
		// If nothing readable follows '!', no node is added.
		if (e == refStart) {
			return refStart;
		}
		String ref = s.substring(refStart, e);
		if (parseCellName(ref) != null) {
			if (e < n && s.charAt(e) == ':') {
				int e3 = readIdent(s, e + 1);
				String second = s.substring(e + 1, e3);
				if (parseCellName(second) != null) {
					ret.add(new ASTVarNode(ASTVarNode.SHEET_RANGE, sheetName + "!" + ref + ":" + second, start, e3));
					return e3;
				}
			}
			ret.add(new ASTVarNode(ASTVarNode.SHEET_CELL, sheetName + "!" + ref, start, e));
			return e;
		}
		// Any identifier after "sheet!" that is not a cell name is recorded as a sheet alias,
		// without checking that the alias exists.
		ret.add(new ASTVarNode(ASTVarNode.SHEET_ALIAS, sheetName + "!" + ref, start, e));
		return e;
	}

	/** 表达式依赖的单元格列表（Depend） */
	static ArrayList parseDependList(WorkSheet sheet, String expr) {
		// Each Depend pairs a node with the GUID of the sheet it points to; that GUID is "" when
		// the sheet or target sheet is unknown.
		ArrayList nodes = scan(sheet, stripEqual(expr));
		ArrayList ret = new ArrayList();
		WorkBook book = sheet == null ? null : sheet.getWorkBook();
		for (int i = 0; i < nodes.size(); i++) {
			ASTVarNode v = (ASTVarNode) nodes.get(i);
			String guid = sheet == null ? "" : sheet.getGUID();
			String sn = v.getSheetName();
			if (sn != null && book != null) {
				WorkSheet ts = book.getWorkSheet(sn);
				guid = ts == null ? "" : ts.getGUID();
			}
			ret.add(new Depend(v, guid));
		}
		return ret;
	}

	// ------------------------------------------------------------------ 引用的调整

	/** 引用的目标：所在的工作表与位置 */
	private static WorkSheet refSheet(WorkSheet sheet, ASTVarNode v) {
		// Returns null for a sheet-qualified reference whose sheet cannot be found in the
		// workbook.
		String sn = v.getSheetName();
		if (sn == null) {
			return sheet;
		}
		if (sheet == null || sheet.getWorkBook() == null) {
			return null;
		}
		return sheet.getWorkBook().getWorkSheet(sn);
	}

	interface RefMapper {
		/** 对单元格名作调整，返回新的名字；rc={row,col,rowAbs,colAbs} */
		String map(WorkSheet target, int[] rc);
	}

	private static String rewrite(WorkSheet sheet, String define, RefMapper mapper, boolean aliasToName) {
		// The text is rebuilt by copying the untouched text between nodes and replacing each
		// node's text with the mapper's output. The positions refer to body, so a stripped '=' is
		// added back at the end.
		if (define == null) {
			return null;
		}
		boolean hasEq = false;
		String body = define;
		String t = stripEqual(define);
		if (t.length() != define.length()) {
			hasEq = true;
			body = t;
		}
		ArrayList nodes = scan(sheet, body);
		if (nodes.size() == 0) {
			return define;
		}
		StringBuffer sb = new StringBuffer();
		int last = 0;
		for (int i = 0; i < nodes.size(); i++) {
			ASTVarNode v = (ASTVarNode) nodes.get(i);
			sb.append(body.substring(last, v.getBeginPos()));
			String text = body.substring(v.getBeginPos(), v.getEndPos());
			WorkSheet target = refSheet(sheet, v);
			int kind = v.getToken().kind;
			String prefix = "";
			// The sheet qualifier is kept exactly as written, including any quotes.
			int p = text.indexOf('!');
			if (p > 0) {
				prefix = text.substring(0, p + 1);
			}
			String local = p > 0 ? text.substring(p + 1) : text;
			// The absolute flags reach the mapper in rc, so the mapper decides how they are
			// written back.
			if (kind == ASTVarNode.CELL || kind == ASTVarNode.SHEET_CELL) {
				sb.append(prefix).append(mapper.map(target, parseCellName(local)));
			} else if (kind == ASTVarNode.RANGE || kind == ASTVarNode.SHEET_RANGE) {
				int q = local.indexOf(':');
				sb.append(prefix).append(mapper.map(target, parseCellName(local.substring(0, q)))).append(':')
						.append(mapper.map(target, parseCellName(local.substring(q + 1))));
			} else {
				// An alias is turned into a relative cell name only when aliasToName is set and
				// the alias resolves on its target sheet; otherwise the original text is copied.
				Cell ac = target == null ? null : target.getAliasCell(local);
				if (aliasToName && ac != null) {
					sb.append(prefix).append(mapper.map(target, new int[] { ac.getRowIndex(), ac.getColumnIndex(), 0, 0 }));
				} else {
					sb.append(text);
				}
			}
			last = v.getEndPos();
		}
		sb.append(body.substring(last));
		return (hasEq ? "=" : "") + sb.toString();
	}

	/**
	 * 复制公式时的相对调整：非绝对引用中行号大于limitRow的加dr，列号大于limitCol的加dc；别名换为单元格名。
	 */
	static String relativeShift(WorkSheet sheet, String define, final int dr, final int dc, final int limitRow, final int limitCol) {
		// Example with dr=2, dc=1, limitRow=-1, limitCol=-1: "=A1+$B$2" becomes "=B3+$B$2". The
		// row and column are clamped at 0, so shifting past the top or left edge lands on row 1 or
		// column A.
		return rewrite(sheet, define, new RefMapper() {
			public String map(WorkSheet target, int[] rc) {
				int r = rc[0], c = rc[1];
				if (rc[2] == 0 && r > limitRow) {
					r = Math.max(0, r + dr);
				}
				if (rc[3] == 0 && c > limitCol) {
					c = Math.max(0, c + dc);
				}
				return cellName(r, c, rc[2] == 1, rc[3] == 1);
			}
		}, true);
	}

	/** 工作表插入行或列后调整指向该表的引用：行号>=atRow的加nRows，列号>=atCol的加nCols */
	static String insertShift(WorkSheet sheet, String define, final WorkSheet changed, final int atRow, final int nRows,
			final int atCol, final int nCols) {
		// Only references whose target sheet is the same object as changed move, and absolute
		// references move too. Example with atRow=3, nRows=2: A5 (row 4) becomes A7, while A3 (row
		// 2) stays. Aliases stay as names.
		return rewrite(sheet, define, new RefMapper() {
			public String map(WorkSheet target, int[] rc) {
				int r = rc[0], c = rc[1];
				if (target == changed) {
					if (nRows != 0 && r >= atRow) {
						r += nRows;
					}
					if (nCols != 0 && c >= atCol) {
						c += nCols;
					}
				}
				return cellName(r, c, rc[2] == 1, rc[3] == 1);
			}
		}, false);
	}

	/** 把公式中名为varName的引用替换为replaceTo */
	static String replaceVar(WorkSheet sheet, String define, String varName, String replaceTo) {
		if (define == null) {
			return null;
		}
		boolean hasEq = false;
		String body = stripEqual(define);
		if (body.length() != define.length()) {
			hasEq = true;
		}
		// Each node whose getName matches varName, ignoring case, is replaced. Non-matching nodes
		// are copied unchanged because copying always resumes from last.
		ArrayList nodes = scan(sheet, body);
		StringBuffer sb = new StringBuffer();
		int last = 0;
		for (int i = 0; i < nodes.size(); i++) {
			ASTVarNode v = (ASTVarNode) nodes.get(i);
			if (!v.getName().equalsIgnoreCase(varName)) {
				continue;
			}
			sb.append(body.substring(last, v.getBeginPos()));
			sb.append(replaceTo);
			last = v.getEndPos();
		}
		sb.append(body.substring(last));
		return (hasEq ? "=" : "") + sb.toString();
	}

	// ------------------------------------------------------------------ 计算

	private static final ThreadLocal evaluating = new ThreadLocal();

	/** 引用所指的单元格（区域按行展开，合并区域只取左上角） */
	static ArrayList resolveCells(WorkSheet sheet, ASTVarNode v) {
		// Returns an empty list when the target sheet is missing or the range name cannot be
		// resolved.
		ArrayList ret = new ArrayList();
		WorkSheet target = refSheet(sheet, v);
		if (target == null) {
			return ret;
		}
		String local = v.getLocalName();
		int kind = v.getToken().kind;
		if (kind == ASTVarNode.RANGE || kind == ASTVarNode.SHEET_RANGE) {
			Range r = target.rangeNameToRange(local);
			if (r == null) {
				return ret;
			}
			for (int row = r.getStartRow(); row <= r.getEndRow(); row++) {
				for (int col = r.getStartCol(); col <= r.getEndCol(); col++) {
					Cell c = target.cells(row, col);
					if (c == null) {
						continue;
					}
					// Inside a range, merged cells other than the cell that owns the merge are
					// skipped, so a merged block is counted once.
					if (c.isMerged() && c.mergedBy() != c) {
						continue;
					}
					ret.add(c);
				}
			}
			return ret;
		}
		// A single reference into a merged region is redirected to the region's top-left cell.
		Cell c = target.cells(local);
		if (c != null) {
			if (c.isMerged()) {
				c = c.getLeftTopCorner();
			}
			ret.add(c);
		}
		return ret;
	}

	/** 单元格在计算时的值：数字串转为数字 */
	private static Object normalize(Object v) {
		// Numbers become Double and booleans become 1 or 0. Dates become "yyyy-MM-dd HH:mm:ss"
		// strings, with the time dropped when it is exactly midnight.
		if (v instanceof Number) {
			return Double.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Boolean) {
			return Double.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			// Numeric strings shorter than 20 characters become numbers, but strings with a
			// leading zero such as "007" stay text; "0.5" is still converted.
			if (s.length() > 0 && s.length() < 20 && PostfixMathCommand.isNumeric(s)) {
				boolean leadingZero = s.length() > 1 && s.startsWith("0") && !s.startsWith("0.");
				if (!leadingZero) {
					return Double.valueOf(PostfixMathCommand.toDouble(s));
				}
			}
			return v;
		}
		return v;
	}

	/** 计算单元格的值（公式单元格递归计算），innerRow<0时取数据源的当前行 */
	static Object cellValue(Cell cell, int innerRow) {
		return cell.getValue(innerRow);
	}

	/**
	 * 计算表达式。self为公式所在的单元格（可为null），innerRow为多行数据源中的行号（<0表示当前行）。
	 * 出错时返回null。
	 */
	static Object evaluate(WorkSheet sheet, String expr, int innerRow, Cell self) {
		// A blank formula gives "" rather than null.
		String body = stripEqual(expr);
		if (body.trim().length() == 0) {
			return "";
		}
		java.util.HashSet guard = (java.util.HashSet) evaluating.get();
		// Only the outermost call on this thread, the one that created the guard set, removes it
		// in finally.
		boolean top = guard == null;
		if (top) {
			guard = new java.util.HashSet();
			evaluating.set(guard);
		}
		WorkBook book = sheet == null ? null : sheet.getWorkBook();
		Cell oldEvaluating = book == null ? null : book.getEvaluatingCell();
		try {
			if (self != null) {
				// A cell that is already being evaluated means a circular reference, so the result
				// is null.
				if (guard.contains(self)) {
					return null; // 循环引用
				}
				guard.add(self);
				if (book != null) {
					// The workbook's evaluating cell points to self during nested work and is
					// restored in finally, even when evaluation throws.
					book.setEvaluatingCell(self);
				}
			}
			// The numeric attempt comes first; if it fails (null), the expression is tried again
			// with every variable passed as a string.
			Object v = evaluate(sheet, body, innerRow, false);
			if (v == null) {
				v = evaluate(sheet, body, innerRow, true);
			}
			return v;
		} finally {
			if (self != null) {
				guard.remove(self);
				if (book != null) {
					book.setEvaluatingCell(oldEvaluating);
				}
			}
			if (top) {
				evaluating.remove();
			}
		}
	}

	private static Object evaluate(WorkSheet sheet, String body, int innerRow, boolean asString) {
		// Builds the JEP text segment by segment. Each reference becomes one or more
		// comma-separated variables, so a range becomes an argument list: "sum(A1:A3)" becomes
		// "sum(__zv0,__zv1,__zv2)".
		ArrayList nodes = scan(sheet, body);
		ArrayList names = new ArrayList();
		ArrayList values = new ArrayList();
		StringBuffer sb = new StringBuffer();
		int last = 0;
		boolean forceString = asString;
		// The loop runs to nodes.size() inclusive so that the text after the last reference is
		// also translated.
		for (int i = 0; i <= nodes.size(); i++) {
			int segEnd = i < nodes.size() ? ((ASTVarNode) nodes.get(i)).getBeginPos() : body.length();
			String seg = body.substring(last, segEnd);
			// A single '&' anywhere switches the whole expression to string mode.
			if (translateOperators(seg, sb)) {
				forceString = true;
			}
			if (i == nodes.size()) {
				break;
			}
			ASTVarNode v = (ASTVarNode) nodes.get(i);
			boolean inFunction = insideFunctionCall(body, v.getBeginPos());
			ArrayList cells = resolveCells(sheet, v);
			ArrayList vs = new ArrayList();
			for (int ci = 0; ci < cells.size(); ci++) {
				Cell c = (Cell) cells.get(ci);
				DataSourceConfig dsc = c.getBindDataSourceConfig();
				// Inside a function call with no row given (innerRow < 0), a cell bound to a data
				// source whose type is not 1 contributes its value for every row of that data
				// store, so an aggregate covers all rows.
				if (dsc != null && dsc.getDataSourceType() != 1 && innerRow < 0 && inFunction) {
					DataStore_2 ds = dsc.getDataStore();
					int rc = ds == null ? 0 : ds.getRowCount();
					for (int r = 0; r < rc; r++) {
						vs.add(c.getValue(r));
					}
				} else {
					Object cv = c.getValue(innerRow);
					// A Vector value is spread into the arguments inside a function call;
					// elsewhere only its first element is used.
					if (cv instanceof Vector) {
						Vector vec = (Vector) cv;
						if (inFunction) {
							vs.addAll(vec);
						} else {
							vs.add(vec.size() > 0 ? vec.get(0) : null);
						}
					} else {
						vs.add(cv);
					}
				}
			}
			// A reference that resolves to no cells still gets one variable, so the expression
			// stays well formed.
			if (vs.size() == 0) {
				vs.add(null);
			}
			for (int k = 0; k < vs.size(); k++) {
				// Names are numbered by names.size(), so they are unique across all references in
				// the expression.
				String name = "__zv" + names.size();
				names.add(name);
				values.add(vs.get(k));
				if (k > 0) {
					sb.append(',');
				}
				sb.append(name);
			}
			last = v.getEndPos();
		}
		JEP jep = newJEP(sheet == null ? null : sheet.getWorkBook());
		for (int i = 0; i < names.size(); i++) {
			Object v = values.get(i);
			Object jv;
			// In string mode every value goes through toStr; in numeric mode values are normalized
			// and nulls become 0.
			if (forceString) {
				jv = PostfixMathCommand.toStr(v);
			} else {
				jv = normalize(v);
				if (jv == null) {
					jv = Double.valueOf(0);
				}
			}
			jep.addVariableAsObject((String) names.get(i), jv);
		}
		try {
			// Parse errors, evaluation errors and exceptions thrown by functions all give null,
			// which the public evaluate uses to retry in string mode.
			jep.parseExpression(sb.toString());
			if (jep.hasError()) {
				return null;
			}
			Object r = jep.getValueAsObject();
			if (jep.hasError()) {
				return null;
			}
			return r;
		} catch (Throwable e) {
			return null;
		}
	}

	/** 位置pos是否处于某个函数调用的括号之内 */
	private static boolean insideFunctionCall(String s, int pos) {
		// Walks left while counting parentheses. The first unmatched '(' decides the result: true
		// if it comes after an identifier character, possibly with spaces between. So "sum(A1"
		// gives true and "(A1+1)" gives false.
		int depth = 0;
		for (int i = pos - 1; i >= 0; i--) {
			char c = s.charAt(i);
			if (c == ')') {
				depth++;
			} else if (c == '(') {
				if (depth == 0) {
					int j = i - 1;
					while (j >= 0 && Character.isWhitespace(s.charAt(j))) {
						j--;
					}
					return j >= 0 && isIdentPart(s.charAt(j));
				}
				depth--;
			}
		}
		return false;
	}

	/**
	 * 把 Excel 式的运算符换为 JEP 的写法：<> 为 !=，单个 = 为 ==，& 为字符串连接 +。
	 * 字符串常量原样保留。返回是否出现了 &。
	 */
	private static boolean translateOperators(String seg, StringBuffer sb) {
		// Segments never contain reference text, only operators and literals. Double-quoted
		// literals are copied unchanged.
		boolean amp = false;
		int n = seg.length();
		int i = 0;
		while (i < n) {
			char c = seg.charAt(i);
			if (c == '"') {
				int e = skipString(seg, i);
				sb.append(seg, i, e);
				i = e;
				continue;
			}
			if (c == '\'') {
				// 单引号字符串转为双引号
				int e = skipString(seg, i);
				// Math.max covers an unterminated quote at the end: for a lone "'" the inner text
				// is empty. Embedded double quotes are escaped.
				String inner = seg.substring(i + 1, Math.max(i + 1, e - 1));
				sb.append('"').append(inner.replace("\"", "\\\"")).append('"');
				i = e;
				continue;
			}
			char next = i + 1 < n ? seg.charAt(i + 1) : 0;
			char prev = i > 0 ? seg.charAt(i - 1) : 0;
			if (c == '<' && next == '>') {
				sb.append("!=");
				i += 2;
				continue;
			}
			// '=' becomes '==' only when it is not part of ==, <=, >= or !=. For example, "A1=2"
			// becomes "__zv0==2".
			if (c == '=' && next != '=' && prev != '=' && prev != '<' && prev != '>' && prev != '!') {
				sb.append("==");
				i++;
				continue;
			}
			if (c == '&') {
				// "&&" stays a logical and; a single '&' becomes '+' and marks string
				// concatenation.
				if (next == '&') {
					sb.append("&&");
					i += 2;
					continue;
				}
				sb.append('+');
				amp = true;
				i++;
				continue;
			}
			sb.append(c);
			i++;
		}
		return amp;
	}

	static JEP newJEP(WorkBook book) {
		// A new instance is built for every evaluation. Workbook functions are registered after
		// the built-ins, so one with the same name takes the built-in's place.
		JEP jep = new JEP();
		jep.addStandardFunctions();
		jep.addStandardConstants();
		jep.addFunction("if", new If());
		jep.addFunction("iif", new If());
		jep.addFunction("sum", new Aggregate(Aggregate.SUM));
		jep.addFunction("max", new Aggregate(Aggregate.MAX));
		jep.addFunction("min", new Aggregate(Aggregate.MIN));
		jep.addFunction("avg", new Aggregate(Aggregate.AVG));
		jep.addFunction("average", new Aggregate(Aggregate.AVG));
		jep.addFunction("count", new Aggregate(Aggregate.COUNT));
		jep.addFunction("round", new Round());
		jep.addFunction("int", new Text(Text.INT));
		jep.addFunction("len", new Text(Text.LEN));
		jep.addFunction("left", new Text(Text.LEFT));
		jep.addFunction("right", new Text(Text.RIGHT));
		jep.addFunction("mid", new Text(Text.MID));
		jep.addFunction("trim", new Text(Text.TRIM));
		jep.addFunction("upper", new Text(Text.UPPER));
		jep.addFunction("lower", new Text(Text.LOWER));
		jep.addFunction("concat", new Text(Text.CONCAT));
		jep.addFunction("str", new Text(Text.STR));
		jep.addFunction("today", new Text(Text.TODAY));
		jep.addFunction("now", new Text(Text.NOW));
		if (book != null) {
			Map fs = book.getFunctions();
			// The workbook's function map is locked while it is copied, so code that also locks
			// the map cannot change it during iteration.
			synchronized (fs) {
				for (Iterator it = fs.keySet().iterator(); it.hasNext();) {
					String name = (String) it.next();
					jep.addFunction(name, (PostfixMathCommandI) fs.get(name));
				}
			}
		}
		return jep;
	}

	// ------------------------------------------------------------------ 内置函数

	static class If extends PostfixMathCommand {
		public void run(Stack stack) throws ParseException {
			// The condition must come with one or two branches; a missing else branch gives 0.
			// Both branches have already been evaluated by the time run pops them.
			Object[] ps = popParameters(stack);
			if (ps.length < 2 || ps.length > 3) {
				throw new ParseException("if需要2或3个参数");
			}
			boolean b = toBool(ps[0]);
			stack.push(b ? ps[1] : (ps.length == 3 ? ps[2] : Double.valueOf(0)));
		}
	}

	static class Aggregate extends PostfixMathCommand {
		static final int SUM = 0, MAX = 1, MIN = 2, AVG = 3, COUNT = 4;
		final int type;

		Aggregate(int type) {
			this.type = type;
		}

		public void run(Stack stack) throws ParseException {
			// Null and non-numeric arguments are skipped. With no numeric arguments, max, min and
			// avg give 0. For example, avg(2, 4, null) is 3 and count gives 2.
			Object[] ps = popParameters(stack);
			double sum = 0;
			int count = 0;
			// The extreme starting values are replaced by the first numeric argument.
			double max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
			for (int i = 0; i < ps.length; i++) {
				Object v = ps[i];
				if (v == null || !isNumeric(v)) {
					continue;
				}
				double d = toDouble(v);
				sum += d;
				count++;
				max = Math.max(max, d);
				min = Math.min(min, d);
			}
			double r;
			switch (type) {
			case MAX:
				r = count == 0 ? 0 : max;
				break;
			case MIN:
				r = count == 0 ? 0 : min;
				break;
			case AVG:
				r = count == 0 ? 0 : sum / count;
				break;
			case COUNT:
				r = count;
				break;
			default:
				r = sum;
			}
			stack.push(Double.valueOf(r));
		}
	}

	static class Text extends PostfixMathCommand {
		static final int INT = 0, LEN = 1, LEFT = 2, RIGHT = 3, MID = 4, TRIM = 5, UPPER = 6, LOWER = 7, CONCAT = 8, STR = 9,
				TODAY = 10, NOW = 11;
		final int type;

		Text(int type) {
			this.type = type;
		}

		public void run(Stack stack) throws ParseException {
			// String functions work on the first argument as converted by toStr; a call with no
			// arguments uses "".
			Object[] ps = popParameters(stack);
			String s = ps.length > 0 ? toStr(ps[0]) : "";
			switch (type) {
			case INT:
				// floor rounds toward negative infinity: int(-1.5) gives -2.
				stack.push(Double.valueOf(Math.floor(toDouble(ps.length > 0 ? ps[0] : null))));
				return;
			case LEN:
				stack.push(Double.valueOf(s.length()));
				return;
			case LEFT: {
				// Defaults to 1 character and is clamped: left("abc",5) gives "abc", and a
				// negative count gives "".
				int k = ps.length > 1 ? (int) toDouble(ps[1]) : 1;
				stack.push(s.substring(0, Math.max(0, Math.min(k, s.length()))));
				return;
			}
			case RIGHT: {
				int k = ps.length > 1 ? (int) toDouble(ps[1]) : 1;
				// right("abc",2) gives "bc", and counts past the length give the whole string.
				stack.push(s.substring(Math.max(0, s.length() - Math.max(0, k))));
				return;
			}
			case MID: {
				// The start is 1-based: mid("abcdef",2,3) gives st=1 and end=min(6,4)=4, so the
				// result is "bcd".
				int st = ps.length > 1 ? (int) toDouble(ps[1]) - 1 : 0;
				int k = ps.length > 2 ? (int) toDouble(ps[2]) : s.length();
				st = Math.max(0, Math.min(st, s.length()));
				stack.push(s.substring(st, Math.max(st, Math.min(s.length(), st + Math.max(0, k)))));
				return;
			}
			case TRIM:
				stack.push(s.trim());
				return;
			case UPPER:
				stack.push(s.toUpperCase());
				return;
			case LOWER:
				stack.push(s.toLowerCase());
				return;
			case CONCAT: {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < ps.length; i++) {
					sb.append(toStr(ps[i]));
				}
				stack.push(sb.toString());
				return;
			}
			case STR:
				stack.push(s);
				return;
			case TODAY:
				// TODAY and NOW push formatted strings, not Date objects.
				stack.push(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
				return;
			case NOW:
				stack.push(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				return;
			default:
				stack.push(s);
			}
		}
	}
}
