/*
 * Holds one related-data lookup definition in public fields. getMap flattens it into a HashMap
 * with lowercase keys, turning the copy targets into a JSON array of {fromCol, toCol, toDS}
 * objects. buildKey forms the lookup key for such definitions.
 */
package dalnerio.flow.applet;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 相关取数的定义（relative.xml中的一项）：某数据源某字段变化时，以sql表达式的结果取数，
 * 再按copyTo中的各项把数据复制到指定的数据源字段。
 */
public class RelativeData {
	public String id = "";
	public String worksheet = "";
	public String dataSource = "";
	public String col = "";
	public String cons = "default";
	public String sql = "";
	public boolean clearIfNoData = true;
	/** CopyTo 的列表 */
	public ArrayList copyTo = new ArrayList();

	/** 相关取数配置的键：工作表guid（或all）、数据源、字段 */
	public static String buildKey(String sheetGuid, String dsn, String col) {
		// The three parts are joined with '|', so ("all", "ds1", "price") gives "all|ds1|price".
		return sheetGuid + "|" + dsn + "|" + col;
	}

	public HashMap getMap() {
		HashMap map = new HashMap();
		map.put("id", id);
		map.put("worksheet", worksheet);
		map.put("datasource", dataSource);
		map.put("col", col);
		map.put("cons", cons);
		map.put("sql", sql);
		map.put("clearifnodata", Boolean.valueOf(clearIfNoData));
		JSONArray ja = new JSONArray();
		for (int i = 0; i < copyTo.size(); i++) {
			// Every element of copyTo must be a CopyTo; any other object makes this cast throw
			// ClassCastException.
			CopyTo ct = (CopyTo) copyTo.get(i);
			JSONObject jo = new JSONObject();
			jo.put("fromCol", ct.from);
			jo.put("toCol", ct.toCol);
			jo.put("toDS", ct.toDS);
			ja.put(jo);
		}
		map.put("copyto", ja);
		return map;
	}
}
