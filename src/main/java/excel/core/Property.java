/*
 * Display properties are kept in an insertion-ordered map keyed by property name. Typed getters
 * convert whatever value is stored and fall back to the caller's default when the value is missing
 * or cannot be parsed.
 */
package excel.core;

import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 单元格的显示属性：边框、内边距、背景、字体、对齐、折行等，以属性名(如 font-size、align-h)保存。
 */
public class Property implements Cloneable {
	final LinkedHashMap map = new LinkedHashMap();

	public Property() {
	}

	public Property(Property p) {
		if (p != null) {
			map.putAll(p.map);
		}
	}

	public void set(String name, Object value) {
		// Storing null removes the key, so the getters then return their defaults.
		if (value == null) {
			map.remove(name);
		} else {
			map.put(name, value);
		}
	}

	public Object get(String name) {
		return map.get(name);
	}

	public String getString(String name, String def) {
		Object v = map.get(name);
		return v == null ? def : v.toString();
	}

	public int getInt(String name, int def) {
		Object v = map.get(name);
		if (v == null) {
			return def;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		try {
			// Strings are parsed as doubles and truncated, so "14.7" gives 14.
			return (int) Double.parseDouble(v.toString().trim());
		} catch (Exception e) {
			return def;
		}
	}

	public boolean getBoolean(String name, boolean def) {
		Object v = map.get(name);
		if (v == null) {
			return def;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		String s = v.toString().trim();
		// Only "true", "yes" (ignoring case) and "1" count as true; any other non-null value gives
		// false, not the default.
		return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes");
	}

	public Color getColor(String name, Color def) {
		Object v = map.get(name);
		if (v == null) {
			return def;
		}
		if (v instanceof Color) {
			return (Color) v;
		}
		String s = v.toString().trim();
		if (s.length() == 0) {
			return def;
		}
		try {
			// Color.decode accepts numeric forms such as "#FF0000" or "0xFF0000"; anything else
			// gives the default.
			return Color.decode(s);
		} catch (Exception e) {
			return def;
		}
	}

	/** 由 font-name、font-size、font-bold、font-italic 构成的字体 */
	public Font getFont() {
		int style = Font.PLAIN;
		if (getBoolean("font-bold", false)) {
			style |= Font.BOLD;
		}
		if (getBoolean("font-italic", false)) {
			style |= Font.ITALIC;
		}
		int size = getInt("font-size", 12);
		// A missing or non-positive size falls back to 12.
		if (size <= 0) {
			size = 12;
		}
		return new Font(getString("font-name", "宋体"), style, size);
	}

	public Iterator names() {
		return map.keySet().iterator();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Object clone() {
		// The copy has its own map, but the property values themselves are shared with the
		// original.
		return new Property(this);
	}

	public String toString() {
		return map.toString();
	}
}
