/*
 * Base class for formula functions on top of JEP's command class: it accepts any number of
 * arguments by default, pops them in written order, and converts argument values leniently to
 * numbers, strings and booleans for subclasses such as Round.
 */
package excel.jep.function;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;

import org.nfunk.jep.ParseException;

/**
 * 工作簿公式中的函数。计算由 JEP 完成，此类在 JEP 的函数基础上提供参数转换的帮助方法。
 * numberOfParameters 为 -1 时参数个数不限。
 */
public class PostfixMathCommand extends org.nfunk.jep.function.PostfixMathCommand {

	public PostfixMathCommand() {
		numberOfParameters = -1;
	}

	/** 依次取出本次调用的全部参数（按书写顺序） */
	protected Object[] popParameters(Stack stack) throws ParseException {
		checkStack(stack);
		// The count from the call is used unless the function fixed one; popping from the end puts
		// the first written argument in ps[0].
		int n = curNumberOfParameters;
		if (numberOfParameters >= 0) {
			n = numberOfParameters;
		}
		Object[] ps = new Object[n];
		for (int i = n - 1; i >= 0; i--) {
			ps[i] = stack.pop();
		}
		return ps;
	}

	public static double toDouble(Object v) {
		// Never throws: null, blank or unparsable text give 0, booleans 1 or 0, dates their
		// milliseconds; commas are removed first, so "1,234.5" gives 1234.5.
		if (v == null) {
			return 0;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? 1 : 0;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		String s = v.toString().trim().replace(",", "");
		if (s.length() == 0) {
			return 0;
		}
		try {
			return new BigDecimal(s).doubleValue();
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isNumeric(Object v) {
		if (v instanceof Number) {
			return true;
		}
		if (v == null) {
			return false;
		}
		String s = v.toString().trim().replace(",", "");
		if (s.length() == 0) {
			return false;
		}
		try {
			new BigDecimal(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String toStr(Object v) {
		// Whole doubles below 1e15 print without a decimal point, so 3.0 gives "3"; other doubles
		// and BigDecimals print in plain notation without trailing zeros, so 1.50 gives "1.5";
		// dates drop a midnight time.
		if (v == null) {
			return "";
		}
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
			return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).stripTrailingZeros().toPlainString();
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
		}
		return v.toString();
	}

	public static boolean toBool(Object v) {
		// False for null, false, zero, blank text, "0" and "false" in any case; any other text,
		// "no" included, is true.
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = v.toString().trim();
		return !(s.length() == 0 || s.equals("0") || s.equalsIgnoreCase("false"));
	}
}
