/*
 * Converts a Rhino value to plain Java by testing its type in a fixed order, recursing into array
 * elements and object properties so nested data comes back as nested Object[] and HashMap.
 */
package jun.db.core;

import java.util.HashMap;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * 把脚本引擎返回的值转换为普通的Java对象：
 * 数组转为Object[]，对象转为HashMap（递归转换其中的值），字符串转为String，
 * 日期转为java.util.Date，包装的Java对象取出原对象，undefined和null转为null。
 */
public class RhinoTools {

	public static Object jsToJava(Object v, Context cx) {
		// NOT_FOUND is what get returns for an absent property or array hole, so such entries
		// become null.
		if (v == null || v instanceof Undefined || v == Scriptable.NOT_FOUND) {
			return null;
		}
		if (v instanceof Wrapper) {
			return ((Wrapper) v).unwrap();
		}
		if (v instanceof CharSequence) {
			return v.toString();
		}
		if (v instanceof Number || v instanceof Boolean) {
			return v;
		}
		if (v instanceof NativeArray) {
			NativeArray na = (NativeArray) v;
			int n = (int) na.getLength();
			Object[] ret = new Object[n];
			for (int i = 0; i < n; i++) {
				ret[i] = jsToJava(na.get(i, na), cx);
			}
			return ret;
		}
		// Functions are tested before the general Scriptable case, so they come back unchanged
		// instead of as maps.
		if (v instanceof Function) {
			return v;
		}
		if (v instanceof Scriptable) {
			Scriptable s = (Scriptable) v;
			String cn = s.getClassName();
			if ("Date".equals(cn)) {
				return Context.jsToJava(s, Date.class);
			}
			// Boxed objects such as new String("a") are reduced to their primitive value and
			// converted again.
			if ("String".equals(cn) || "Number".equals(cn) || "Boolean".equals(cn)) {
				Object dv = s.getDefaultValue(null);
				return jsToJava(dv, cx);
			}
			HashMap map = new HashMap();
			Object[] ids = (s instanceof ScriptableObject) ? ((ScriptableObject) s).getIds() : s.getIds();
			for (int i = 0; i < ids.length; i++) {
				Object id = ids[i];
				Object pv;
				// Numeric ids are read by index but stored under their text, so {0: "x"} yields
				// key "0".
				if (id instanceof Number) {
					pv = s.get(((Number) id).intValue(), s);
				} else {
					pv = s.get(String.valueOf(id), s);
				}
				map.put(String.valueOf(id), jsToJava(pv, cx));
			}
			return map;
		}
		return v;
	}
}
