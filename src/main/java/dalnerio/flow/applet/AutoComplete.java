/*
 * A plain settings holder; its strings start empty, except cons, which is "default", and enabled
 * starts true.
 */
package dalnerio.flow.applet;

import java.util.HashMap;

/**
 * 单元格自动补全的定义（autocomplete.xml中的一项）：sql是以单元格为变量的表达式，
 * 其结果为检索语句；cons为数据库连接池名，dataCol为填回的字段，showCol为列表中显示的字段。
 */
public class AutoComplete {
	public String id = "";
	public String cellAlias = "";
	public String worksheet = "";
	public String cons = "default";
	public String sql = "";
	public String dataCol = "";
	public String showCol = "";
	public boolean enabled = true;

	/**
	 * Builds a new map on each call. enabled is left out, and the cell alias goes under the
	 * lowercase key "cellalias".
	 */
	public HashMap toMap() {
		HashMap map = new HashMap();
		map.put("id", id);
		map.put("cellalias", cellAlias);
		map.put("worksheet", worksheet);
		map.put("cons", cons);
		map.put("sql", sql);
		map.put("dataCol", dataCol);
		map.put("showCol", showCol);
		return map;
	}
}
