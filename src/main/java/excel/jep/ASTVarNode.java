/*
 * Holds one cell reference found in a formula text: the kind, the text and the span are stored
 * both in fields and in a JEP Token, so code that works on tokens sees the same data.
 * Sheet-qualified references are split at the first '!'.
 */
package excel.jep;

import org.nfunk.jep.Token;

/**
 * 表达式中引用单元格的变量结点。token.kind 为引用的种类：
 * 10 单元格名(A1、$A$1)，11 单元格别名，12 区域(A1:B3)，
 * 13 其它工作表的单元格(表名!A1)，14 其它工作表的区域(表名!A1:B3)，15 其它工作表的单元格别名(表名!别名)。
 * beginPos、endPos 为该引用在表达式文本中的位置。
 */
public class ASTVarNode {
	public static final int CELL = 10;
	public static final int ALIAS = 11;
	public static final int RANGE = 12;
	public static final int SHEET_CELL = 13;
	public static final int SHEET_RANGE = 14;
	public static final int SHEET_ALIAS = 15;

	private final Token token;
	private final String name;
	private final int beginPos;
	private final int endPos;

	public ASTVarNode(int kind, String name, int beginPos, int endPos) {
		// The token mirrors the fields: kind, image as the name, and begin and end columns as the
		// span.
		this.token = new Token();
		this.token.kind = kind;
		this.token.image = name;
		this.token.beginColumn = beginPos;
		this.token.endColumn = endPos;
		this.name = name;
		this.beginPos = beginPos;
		this.endPos = endPos;
	}

	public String getName() {
		return name;
	}

	public Token getToken() {
		return token;
	}

	public int getBeginPos() {
		return beginPos;
	}

	public int getEndPos() {
		return endPos;
	}

	/** 引用的工作表名，没有表名时为null */
	public String getSheetName() {
		// A '!' at position 0 doesn't count, so "!A1" has no sheet name and keeps its full text as
		// the local name; "Sheet2!B3" gives "Sheet2" and "B3".
		int p = name.indexOf('!');
		return p > 0 ? name.substring(0, p) : null;
	}

	/** 去掉表名后的引用 */
	public String getLocalName() {
		int p = name.indexOf('!');
		return p > 0 ? name.substring(p + 1) : name;
	}

	public String toString() {
		return name;
	}
}
