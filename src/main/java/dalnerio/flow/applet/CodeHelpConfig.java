/*
 * A holder for one code-table lookup. autoInsertRow starts false and clearIfNoData starts true,
 * and copy starts as an empty untyped list of String pairs.
 */
package dalnerio.flow.applet;

import java.util.ArrayList;

/**
 * 树型代码选择的定义（codehelp.xml中的一项）：codeTable为代码表，
 * copy中每项为{代码表字段, 目标字段或单元格别名}。
 */
public class CodeHelpConfig {
	public String id = "";
	public String cellAlias = "";
	public String worksheet = "";
	public String codeTable = "";
	public String filterCode = "";
	public boolean autoInsertRow = false;
	public boolean clearIfNoData = true;
	/** String[2]{from,to} 的列表 */
	public ArrayList copy = new ArrayList();
}
