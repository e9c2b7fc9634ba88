/*
 * Turns the rows of the control's query into tree nodes, each a String[] of value, label and
 * parent value. all() runs the query once and caches the rows. loadNodes either refreshes the
 * cache and returns every row or, when lazy, filters the cached rows down to one parent's
 * children.
 */
package dalnerio.flow.applet;

import java.util.ArrayList;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import excel.brick.Tree;
import excel.brick.TreeDataProvider;
import excel.core.WorkSheet;
import excel.jep.function.PostfixMathCommand;

/**
 * 表单中树控件的数据：按控件定义的检索语句（以“=”开始时为以工作表计算的公式）经服务端取数，
 * 结果的前三列依次为结点的值、显示文字、上级结点的值。
 */
public class FlowFormTreeDataProvider implements TreeDataProvider {
	public Tree tree = null;

	private final String homeURL;
	private final WorkSheet sheet;
	private final String connection;
	private final String sql;
	private final String rootValue;
	private final String rootLabel;
	private ArrayList cache = null;

	public FlowFormTreeDataProvider(String homeURL, WorkSheet sheet, String connection, String sql, String rootValue,
			String rootLabel) {
		this.homeURL = homeURL;
		this.sheet = sheet;
		// A blank connection falls back to "default"; sql is trimmed so leading space cannot hide
		// the "=" formula marker.
		this.connection = connection == null || connection.equals("") ? "default" : connection;
		this.sql = sql == null ? "" : sql.trim();
		this.rootValue = rootValue == null ? "" : rootValue;
		this.rootLabel = rootLabel == null ? "" : rootLabel;
	}

	private ArrayList all() {
		if (cache != null) {
			return cache;
		}
		ArrayList ret = new ArrayList();
		String s = sql;
		if (s.startsWith("=")) {
			Object v = sheet.evaluate(s);
			s = v == null ? "" : PostfixMathCommand.toStr(v);
		}
		// A blank query gives an empty list that is not cached, so each call evaluates the query
		// again.
		if (s.trim().length() == 0) {
			return ret;
		}
		DataStore_2 ds = DataStoreFactory.newDataStore(homeURL, connection, s, "", "", -999999);
		ds.setOnceRetrieveCount(100000);
		ds.retrieve();
		int cc = ds.getColumnCount();
		for (int r = 0; r < ds.getRowCount(); r++) {
			String value = ds.getString(r, 0);
			String label = cc > 1 ? ds.getString(r, 1) : value;
			// With only one column, each row labels itself and hangs directly under rootValue,
			// giving a flat list.
			String parent = cc > 2 ? ds.getString(r, 2) : rootValue;
			ret.add(new String[] { value, label, parent });
		}
		cache = ret;
		return ret;
	}

	public ArrayList loadNodes(Tree t, String parentValue, boolean lazy) {
		if (t != null && t != tree) {
			tree = t;
		}
		// Non-lazy loads drop the cache so the query reruns, while lazy loads reuse the rows
		// already read.
		cache = lazy ? cache : null;
		ArrayList rows = all();
		if (!lazy) {
			return rows;
		}
		ArrayList ret = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			String[] r = (String[]) rows.get(i);
			// A null parent and a null parentValue both count as "", so they match each other.
			String p = r[2] == null ? "" : r[2];
			if (p.equals(parentValue == null ? "" : parentValue)) {
				ret.add(r);
			}
		}
		return ret;
	}

	public String getRootLabel() {
		return rootLabel;
	}
}
