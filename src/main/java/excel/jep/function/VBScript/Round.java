/*
 * Formula function round(x) or round(x, n): it pops one or two arguments, converts them leniently
 * and rounds half to even.
 */
package excel.jep.function.VBScript;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Stack;

import org.nfunk.jep.ParseException;

import excel.jep.function.PostfixMathCommand;

/**
 * 与 VBScript 的 Round 相同：按指定的小数位数四舍六入五成双。公式中写作 round(x) 或 round(x,n)。
 */
public class Round extends PostfixMathCommand {

	public Round() {
		numberOfParameters = -1;
	}

	public static double round(double value, int digits) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		// NaN and infinities come back unchanged and negative digit counts act as 0; going through
		// Double.toString rounds the printed decimal, so 2.5 gives 2, 3.5 gives 4, and 2.675 at 2
		// digits gives 2.68.
		return new BigDecimal(Double.toString(value)).setScale(Math.max(0, digits), RoundingMode.HALF_EVEN).doubleValue();
	}

	public void run(Stack stack) throws ParseException {
		Object[] ps = popParameters(stack);
		if (ps.length < 1 || ps.length > 2) {
			throw new ParseException("round需要1或2个参数");
		}
		// A fractional digit count is cut toward zero, and a missing one means 0.
		int digits = ps.length == 2 ? (int) toDouble(ps[1]) : 0;
		stack.push(Double.valueOf(round(toDouble(ps[0]), digits)));
	}
}
