/*
 * Pairs a parsed variable-reference node with the guid of the sheet it refers to; toString prints
 * node@guid.
 */
package excel.core;

import excel.jep.ASTVarNode;

/**
 * 表达式依赖的一个单元格引用：node为引用结点，SheetGuid为被引用单元格所在工作表的guid。
 */
public class Depend {
	public ASTVarNode node;
	public String SheetGuid;

	public Depend(ASTVarNode node, String sheetGuid) {
		this.node = node;
		this.SheetGuid = sheetGuid;
	}

	public String toString() {
		return node + "@" + SheetGuid;
	}
}
