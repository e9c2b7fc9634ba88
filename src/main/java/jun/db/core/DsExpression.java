/*
 * Compiles expression text once into a tree of nodes by recursive descent, then evaluates that
 * tree against rows of a DataStore_2. The parse methods share the text and the cursor pos, each
 * handling one precedence tier from or down to primaries. Evaluation walks Lit, Col, Bin and Fn
 * nodes, and truth, compare and same give the truthiness, ordering and equality that operators and
 * functions rely on. eval turns any runtime exception into null, and format renders dates and
 * numbers for cstr with a second argument.
 */
package jun.db.core;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * An expression of find, setFilterBy, createComputer, createAggregate and "=..." default values,
 * evaluated on one row of a DataStore_2. Syntax as the program writes it: column names, numbers,
 * "text" or 'text', == = != <> < <= > >=, && and, || or, ! not, + - * / %, brackets and the
 * functions cint, int, cdbl, cstr(v [,format]), cdate, len, trim, upper, lower, left, right, mid,
 * instr, year, month, day, hour, minute, second, abs, round, max, min, isnull, iif, now, today,
 * randomGuid. A name that is no column gives null.
 */
final class DsExpression {

	/**
	 * Built once in the constructor and only read by eval, so one compiled expression can be
	 * evaluated on many rows.
	 */
	private final Node root;
	private final String text;
	/**
	 * Parse cursor into text; each parse method leaves it just past what it consumed.
	 */
	private int pos;

	private DsExpression(String text) {
		this.text = text;
		// Blank text compiles to the constant true, so an empty filter lets every row pass test.
		root = text.trim().length() == 0 ? new Lit(Boolean.TRUE) : parseOr();
		// Trailing text means parsing stopped early: for "a b" parseOr returns after a and the
		// leftover b is reported with its position instead of being ignored.
		skipBlank();
		if (pos < text.length())
			throw new IllegalArgumentException("表达式语法错误：" + text + "（位置" + pos + "）");
	}

	static DsExpression compile(String text) {
		// A null text is treated as empty and so compiles to true.
		return new DsExpression(text == null ? "" : text);
	}

	/** The value on row; null when the expression can not be evaluated there (unknown function, wrong arguments). */
	Object eval(DataStore_2 ds, DsRow row) {
		try {
			// Unknown functions and wrong argument counts only fail here, because Fn checks them
			// at evaluation; the exception becomes null, which test reads as false.
			return root.eval(ds, row);
		} catch (RuntimeException e) {
			return null;
		}
	}

	boolean test(DataStore_2 ds, DsRow row) {
		return truth(eval(ds, row));
	}

	static boolean truth(Object v) {
		if (v == null)
			return false;
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue();
		if (v instanceof Number)
			return ObjectTool.toDouble(v) != 0;
		String s = ObjectTool.toStr(v).trim();
		// Only the exact text "0" counts as false among digit strings, so the text "0.0" is true
		// while the number 0.0 is false.
		return s.length() > 0 && !s.equalsIgnoreCase("false") && !s.equals("0");
	}

	/**
	 * Text comparison follows Chinese-locale collation rather than char codes.
	 */
	private static final Collator COLLATOR = Collator.getInstance(Locale.CHINA);

	/** Order of two values: numbers by value, dates by time, anything else as text; null first. */
	static int compare(Object a, Object b) {
		// Null sorts before every value and two nulls are equal.
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		// Dates are tried first; if either side does not convert, numbers are tried, then text.
		if (a instanceof Date || b instanceof Date) {
			Date x = ObjectTool.toDate(a), y = ObjectTool.toDate(b);
			if (x != null && y != null)
				return x.compareTo(y);
		}
		// Mixed number and text compare as decimals, so compare("10", 9) is positive, while two
		// strings fall through to text comparison.
		if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
			BigDecimal x = ObjectTool.toDecimal(a), y = ObjectTool.toDecimal(b);
			if (x != null && y != null)
				return x.compareTo(y);
		}
		return COLLATOR.compare(ObjectTool.toStr(a), ObjectTool.toStr(b));
	}

	/** Equality of the comparisons: null equals null and empty text. */
	static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			Object o = a == null ? b : a;
			// same(null, "") is true but same(null, 0) is false, since a number is never taken as
			// empty.
			return o == null || (!(o instanceof Number) && ObjectTool.toStr(o).length() == 0);
		}
		return compare(a, b) == 0;
	}

	// ------------------------------------------------------------------ parser

	private void skipBlank() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private boolean take(String op) {
		skipBlank();
		// Matches the operator literally after whitespace, with no check of what follows.
		if (!text.startsWith(op, pos))
			return false;
		pos += op.length();
		return true;
	}

	private boolean takeWord(String w) {
		skipBlank();
		int e = pos + w.length();
		// Case-insensitive and requires a word end, so a name such as orders is not read as the
		// keyword or followed by ders.
		if (!text.regionMatches(true, pos, w, 0, w.length()) || (e < text.length() && isNamePart(text.charAt(e))))
			return false;
		pos = e;
		return true;
	}

	/**
	 * Tiers from loosest to tightest: or, and, not, comparison, + -, * / %, unary, primary; each
	 * loop builds left-associative nodes.
	 */
	private Node parseOr() {
		Node n = parseAnd();
		while (take("||") || takeWord("or"))
			n = new Bin("or", n, parseAnd());
		return n;
	}

	private Node parseAnd() {
		Node n = parseNot();
		while (take("&&") || takeWord("and"))
			n = new Bin("and", n, parseNot());
		return n;
	}

	private Node parseNot() {
		skipBlank();
		// A lone ! means not, but != is left for parseCompare; since not wraps a whole comparison,
		// !a == b negates a == b.
		if ((text.startsWith("!", pos) && !text.startsWith("!=", pos)) ? take("!") : takeWord("not"))
			return new Bin("not", parseNot(), null);
		return parseCompare();
	}

	/**
	 * Two-character operators come before their one-character prefixes so <= is not taken as <
	 * followed by =.
	 */
	private static final String[] COMPARE = { "==", "!=", "<>", "<=", ">=", "=", "<", ">" };

	private Node parseCompare() {
		Node n = parseAdd();
		// Comparisons chain left to right: a < b < c compares the Boolean from a < b with c.
		for (;;) {
			String op = null;
			for (int i = 0; i < COMPARE.length && op == null; i++)
				if (take(COMPARE[i]))
					op = COMPARE[i];
			if (op == null)
				return n;
			// = and <> are stored as == and != so Bin handles one spelling of each.
			n = new Bin(op.equals("=") ? "==" : op.equals("<>") ? "!=" : op, n, parseAdd());
		}
	}

	private Node parseAdd() {
		Node n = parseMul();
		for (;;) {
			if (take("+"))
				n = new Bin("+", n, parseMul());
			else if (take("-"))
				n = new Bin("-", n, parseMul());
			else
				return n;
		}
	}

	private Node parseMul() {
		Node n = parseUnary();
		for (;;) {
			if (take("*"))
				n = new Bin("*", n, parseUnary());
			else if (take("/"))
				n = new Bin("/", n, parseUnary());
			else if (take("%"))
				n = new Bin("%", n, parseUnary());
			else
				return n;
		}
	}

	private Node parseUnary() {
		// Unary minus becomes 0 minus the operand and unary plus is dropped, so both reuse Bin
		// arithmetic.
		if (take("-"))
			return new Bin("-", new Lit(BigDecimal.ZERO), parseUnary());
		if (take("+"))
			return parseUnary();
		return parsePrimary();
	}

	private static boolean isNamePart(char c) {
		// The dot lets qualified names such as t.amount parse as one name; Col later strips the
		// prefix.
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.';
	}

	private Node parsePrimary() {
		skipBlank();
		if (pos >= text.length())
			throw new IllegalArgumentException("表达式不完整：" + text);
		char c = text.charAt(pos);
		if (c == '(') {
			pos++;
			Node n = parseOr();
			if (!take(")"))
				throw new IllegalArgumentException("表达式缺少右括号：" + text);
			return n;
		}
		// Either quote starts a string; a backslash takes the next character literally and a
		// doubled quote gives one quote, so 'it''s' yields it's.
		if (c == '"' || c == '\'') {
			StringBuilder sb = new StringBuilder();
			int i = pos + 1;
			for (;; i++) {
				if (i >= text.length())
					throw new IllegalArgumentException("表达式中的字符串没有结束：" + text);
				char x = text.charAt(i);
				if (x == '\\' && i + 1 < text.length()) {
					sb.append(text.charAt(++i));
				} else if (x == c) {
					if (i + 1 < text.length() && text.charAt(i + 1) == c) {
						sb.append(c);
						i++;
					} else
						break;
				} else
					sb.append(x);
			}
			pos = i + 1;
			return new Lit(sb.toString());
		}
		// Only digits and dots are read, with no sign or exponent; a run such as 1.2.3 makes the
		// BigDecimal constructor throw while compiling.
		if (Character.isDigit(c) || c == '.') {
			int s = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
				pos++;
			return new Lit(new BigDecimal(text.substring(s, pos)));
		}
		if (!isNamePart(c))
			throw new IllegalArgumentException("表达式语法错误：" + text + "（位置" + pos + "）");
		int s = pos;
		while (pos < text.length() && isNamePart(text.charAt(pos)))
			pos++;
		// Lower-casing makes function names and true, false, null case-insensitive.
		String name = text.substring(s, pos).toLowerCase();
		// A name followed by a bracket is a call; the function name is not checked until
		// evaluation.
		if (take("(")) {
			ArrayList<Node> args = new ArrayList<Node>();
			if (!take(")")) {
				do
					args.add(parseOr());
				while (take(","));
				if (!take(")"))
					throw new IllegalArgumentException("函数" + name + "缺少右括号：" + text);
			}
			return new Fn(name, args.toArray(new Node[args.size()]));
		}
		if (name.equals("true") || name.equals("false"))
			return new Lit(Boolean.valueOf(name));
		if (name.equals("null"))
			return new Lit(null);
		return new Col(name);
	}

	// ------------------------------------------------------------------ nodes

	private abstract static class Node {
		abstract Object eval(DataStore_2 ds, DsRow r);
	}

	private static final class Lit extends Node {
		final Object v;

		Lit(Object v) {
			this.v = v;
		}

		Object eval(DataStore_2 ds, DsRow r) {
			return v;
		}
	}

	private static final class Col extends Node {
		final String name;

		Col(String name) {
			this.name = name;
		}

		Object eval(DataStore_2 ds, DsRow r) {
			int c = ds.col2Index(name);
			// A qualified name not found whole is retried with its last part, so t.amount falls
			// back to amount.
			if (c < 0 && name.indexOf('.') > 0)
				c = ds.col2Index(name.substring(name.lastIndexOf('.') + 1));
			return c < 0 ? null : ds.valueOf(r, c);
		}
	}

	private static final class Bin extends Node {
		final String op;
		final Node a, b;

		Bin(String op, Node a, Node b) {
			this.op = op;
			this.a = a;
			this.b = b;
		}

		Object eval(DataStore_2 ds, DsRow r) {
			Object x = a.eval(ds, r);
			// not uses only a; the constructor passes null for b.
			if (op.equals("not"))
				return Boolean.valueOf(!truth(x));
			// Java short-circuiting means b is evaluated only when a does not already decide the
			// result.
			if (op.equals("and"))
				return Boolean.valueOf(truth(x) && truth(b.eval(ds, r)));
			if (op.equals("or"))
				return Boolean.valueOf(truth(x) || truth(b.eval(ds, r)));
			Object y = b.eval(ds, r);
			if (op.equals("=="))
				return Boolean.valueOf(same(x, y));
			if (op.equals("!="))
				return Boolean.valueOf(!same(x, y));
			if (op.equals("<") || op.equals("<=") || op.equals(">") || op.equals(">=")) {
				// Ordering tests with a null are false in both directions, unlike ==, where null
				// equals empty text.
				if (x == null || y == null)
					return Boolean.FALSE;
				int c = compare(x, y);
				return Boolean.valueOf(op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0);
			}
			// Text on either side concatenates: "1" + 2 gives "12", while 1 + 2 gives 3.
			if (op.equals("+") && (x instanceof String || y instanceof String))
				return ObjectTool.toStr(x) + ObjectTool.toStr(y);
			// Operands that toDecimal can not convert count as zero through dec.
			BigDecimal p = dec(x), q = dec(y);
			if (op.equals("+"))
				return p.add(q);
			if (op.equals("-"))
				return p.subtract(q);
			if (op.equals("*"))
				return p.multiply(q);
			// Division or remainder by zero gives null instead of throwing.
			if (q.signum() == 0)
				return null;
			// DECIMAL64 caps the quotient at 16 digits, so 1/3 gives 0.3333333333333333 rather
			// than throwing for a non-terminating result.
			return op.equals("/") ? p.divide(q, MathContext.DECIMAL64) : p.remainder(q);
		}
	}

	private static BigDecimal dec(Object v) {
		BigDecimal d = ObjectTool.toDecimal(v);
		return d == null ? BigDecimal.ZERO : d;
	}

	private static final class Fn extends Node {
		final String name;
		final Node[] args;

		Fn(String name, Node[] args) {
			this.name = name;
			this.args = args;
		}

		Object eval(DataStore_2 ds, DsRow r) {
			Object[] v = new Object[args.length];
			// iif and if skip eager evaluation so only the chosen branch runs; with two arguments
			// a false condition reads args[2], and eval returns null.
			if (!name.equals("iif") && !name.equals("if"))
				for (int i = 0; i < args.length; i++)
					v[i] = args[i].eval(ds, r);
			Object a = v.length > 0 ? v[0] : null;
			String n = name;
			if (n.equals("iif") || n.equals("if"))
				return args[truth(args[0].eval(ds, r)) ? 1 : 2].eval(ds, r);
			if (n.equals("cint") || n.equals("clng"))
				return Integer.valueOf(ObjectTool.toIntValue(a));
			// Floors toward negative infinity: int(-1.5) is -2.
			if (n.equals("int"))
				return Integer.valueOf((int) Math.floor(ObjectTool.toDouble(a)));
			if (n.equals("cdbl") || n.equals("val") || n.equals("number"))
				return dec(a);
			if (n.equals("cdate") || n.equals("date"))
				return ObjectTool.toDate(a);
			if (n.equals("cstr") || n.equals("string") || n.equals("tostring"))
				return v.length > 1 ? format(a, ObjectTool.toStr(v[1])) : ObjectTool.toStr(a);
			// Converted once here for all the text functions below.
			String s = ObjectTool.toStr(a);
			if (n.equals("len") || n.equals("length"))
				return Integer.valueOf(s.length());
			if (n.equals("trim"))
				return s.trim();
			if (n.equals("upper") || n.equals("ucase"))
				return s.toUpperCase();
			if (n.equals("lower") || n.equals("lcase"))
				return s.toLowerCase();
			// The count is clamped to 0..length: left("abc", 5) is "abc" and left("abc", -1) is
			// "".
			if (n.equals("left"))
				return s.substring(0, Math.max(0, Math.min(s.length(), ObjectTool.toIntValue(v[1]))));
			if (n.equals("right"))
				return s.substring(s.length() - Math.max(0, Math.min(s.length(), ObjectTool.toIntValue(v[1]))));
			if (n.equals("mid")) {
				// Start is 1-based: mid("abcdef", 2, 3) gives b = 1, e = 4, hence "bcd"; without a
				// third argument it runs to the end.
				int b = Math.max(0, Math.min(s.length(), ObjectTool.toIntValue(v[1]) - 1));
				int e = v.length > 2 ? Math.min(s.length(), b + Math.max(0, ObjectTool.toIntValue(v[2]))) : s.length();
				return s.substring(b, e);
			}
			if (n.equals("instr") || n.equals("pos"))
				return Integer.valueOf(s.indexOf(ObjectTool.toStr(v[1])) + 1);
			if (n.equals("year") || n.equals("month") || n.equals("day") || n.equals("hour") || n.equals("minute")
					|| n.equals("second")) {
				Date d = ObjectTool.toDate(a);
				if (d == null)
					return null;
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				int f = n.equals("year") ? Calendar.YEAR : n.equals("month") ? Calendar.MONTH : n.equals("day") ? Calendar.DAY_OF_MONTH
						: n.equals("hour") ? Calendar.HOUR_OF_DAY : n.equals("minute") ? Calendar.MINUTE : Calendar.SECOND;
				// Calendar months start at 0, so one is added; fields use the default time zone.
				return Integer.valueOf(c.get(f) + (f == Calendar.MONTH ? 1 : 0));
			}
			if (n.equals("abs"))
				return dec(a).abs();
			if (n.equals("round"))
				return dec(a).setScale(v.length > 1 ? ObjectTool.toIntValue(v[1]) : 0, BigDecimal.ROUND_HALF_UP);
			if (n.equals("max") || n.equals("min")) {
				Object best = null;
				for (int i = 0; i < v.length; i++)
					if (v[i] != null && (best == null || (compare(v[i], best) > 0) == n.equals("max")))
						best = v[i];
				return best;
			}
			if (n.equals("isnull") || n.equals("nvl") || n.equals("ifnull"))
				return a == null || s.length() == 0 ? (v.length > 1 ? v[1] : null) : a;
			if (n.equals("now"))
				return new Date();
			if (n.equals("today")) {
				// Midnight of the current day in the default time zone.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				return c.getTime();
			}
			if (n.equals("randomguid") || n.equals("newguid"))
				return java.util.UUID.randomUUID().toString();
			throw new IllegalArgumentException("表达式中有不认识的函数：" + name);
		}
	}

	/**
	 * Text of v in format: dates take Java patterns or the upper case YYYY.MM.DD HH24:MI:SS form,
	 * numbers DecimalFormat patterns.
	 */
	static String format(Object v, String fmt) {
		if (v == null)
			return "";
		if (fmt == null || fmt.length() == 0)
			return ObjectTool.toStr(v);
		if (v instanceof Date) {
			String f = fmt;
			// An all-upper-case pattern is rewritten: "YYYY-MM-DD HH24:MI:SS" becomes "yyyy-MM-dd
			// HH:mm:ss"; mixed-case patterns go to SimpleDateFormat unchanged.
			if (f.equals(f.toUpperCase()))
				f = f.replace("YYYY", "yyyy").replace("YY", "yy").replace("DD", "dd").replace("HH24", "HH").replace("MI", "mm")
						.replace("NN", "mm").replace("SS", "ss");
			return new SimpleDateFormat(f).format((Date) v);
		}
		BigDecimal d = ObjectTool.toDecimal(v);
		// String values are never number-formatted, even numeric text, and come back through
		// toStr.
		if (d != null && !(v instanceof String))
			return new DecimalFormat(fmt).format(d);
		return ObjectTool.toStr(v);
	}
}
