/*
 * Stand-in for org.json.JSONObject in the modified form this project calls: getters that take a
 * default (getString(key, default), getInt(key, default), getJSONObject(key, default) ...), put
 * returning this, getMap(), toString(indent). JSON text is read by the served Jettison's tokenizer
 * (lenient as the code expects: unquoted names and values, single quotes, comments, trailing
 * commas); this class only keeps the values, in insertion order, and prints them.
 */
package org.json;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONTokener;

public class JSONObject {

	private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

	public JSONObject() {
	}

	/** Parses a JSON object text. */
	/** An empty text gives an empty object (the callers hand "" for "no settings"). */
	public JSONObject(String source) {
		if (source == null || source.trim().length() == 0)
			return;
		Object v = parse(source);
		if (!(v instanceof JSONObject))
			throw new RuntimeException("A JSONObject text must begin with '{'");
		map.putAll(((JSONObject) v).map);
	}

	/** Copies a map; nested maps, collections and arrays become JSONObject / JSONArray. */
	public JSONObject(Map<?, ?> m) {
		if (m != null) {
			for (Map.Entry<?, ?> en : m.entrySet())
				put(String.valueOf(en.getKey()), en.getValue());
		}
	}

	// ------------------------------------------------------------------ reading values

	public Object get(String key) {
		if (!map.containsKey(key))
			throw notFound(key);
		return map.get(key);
	}

	public Object get(String key, Object defaultValue) {
		Object v = map.get(key);
		return v == null ? defaultValue : v;
	}

	public boolean has(String key) {
		return map.containsKey(key);
	}

	public String getString(String key) {
		Object v = map.get(key);
		if (v == null)
			throw notFound(key);
		return valueString(v);
	}

	public String getString(String key, String defaultValue) {
		Object v = map.get(key);
		return v == null ? defaultValue : valueString(v);
	}

	/**
	 * With emptyAsDefault set, an empty value counts as missing and gives defaultValue too
	 * (getString("action", "new", true) is "new" when action came as "").
	 */
	public String getString(String key, String defaultValue, boolean emptyAsDefault) {
		String s = getString(key, defaultValue);
		if (emptyAsDefault && (s == null || s.length() == 0))
			return defaultValue;
		return s;
	}

	public int getInt(String key) {
		Number n = toNumber(get(key));
		if (n == null)
			throw notA(key, "int");
		return n.intValue();
	}

	public int getInt(String key, int defaultValue) {
		Number n = toNumber(map.get(key));
		return n == null ? defaultValue : n.intValue();
	}

	public double getDouble(String key, double defaultValue) {
		Number n = toNumber(map.get(key));
		return n == null ? defaultValue : n.doubleValue();
	}

	public boolean getBoolean(String key) {
		Boolean b = toBoolean(get(key));
		if (b == null)
			throw notA(key, "Boolean");
		return b.booleanValue();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Boolean b = toBoolean(map.get(key));
		return b == null ? defaultValue : b.booleanValue();
	}

	/**
	 * A Date value is returned as it is; a number is taken as milliseconds; a text is read as
	 * yyyy-MM-dd HH:mm:ss (or a shorter / dotted / slashed form of it). Anything else gives
	 * defaultValue.
	 */
	public Date getDate(String key, Date defaultValue) {
		Object v = map.get(key);
		if (v instanceof Date)
			return (Date) v;
		if (v instanceof Number)
			return new Date(((Number) v).longValue());
		if (v instanceof String) {
			Date d = parseDate(((String) v).trim());
			if (d != null)
				return d;
		}
		return defaultValue;
	}

	public JSONObject getJSONObject(String key) {
		JSONObject o = toJSONObject(get(key));
		if (o == null)
			throw notA(key, "JSONObject");
		return o;
	}

	public JSONObject getJSONObject(String key, JSONObject defaultValue) {
		JSONObject o = toJSONObject(map.get(key));
		return o == null ? defaultValue : o;
	}

	public JSONArray getJSONArray(String key) {
		JSONArray a = toJSONArray(get(key));
		if (a == null)
			throw notA(key, "JSONArray");
		return a;
	}

	public JSONArray getJSONArray(String key, JSONArray defaultValue) {
		JSONArray a = toJSONArray(map.get(key));
		return a == null ? defaultValue : a;
	}

	/** The object's own map (insertion ordered): changes to it change the object. */
	public HashMap<String, Object> getMap() {
		return map;
	}

	public Iterator<String> keys() {
		return map.keySet().iterator();
	}

	public int length() {
		return map.size();
	}

	// ------------------------------------------------------------------ changing values

	/**
	 * Stores value under key; a null value removes the key. Maps, collections and arrays are
	 * stored as JSONObject / JSONArray.
	 */
	public JSONObject put(String key, Object value) {
		if (key == null)
			throw new NullPointerException("Null key.");
		if (value == null)
			map.remove(key);
		else
			map.put(key, wrap(value));
		return this;
	}

	public JSONObject put(String key, boolean value) {
		return put(key, Boolean.valueOf(value));
	}

	public JSONObject put(String key, int value) {
		return put(key, Integer.valueOf(value));
	}

	public JSONObject put(String key, long value) {
		return put(key, Long.valueOf(value));
	}

	public JSONObject put(String key, double value) {
		return put(key, Double.valueOf(value));
	}

	public Object remove(String key) {
		return map.remove(key);
	}

	// ------------------------------------------------------------------ text

	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, this, 0, 0);
		return sb.toString();
	}

	/** Pretty printed, indentFactor spaces for each level. */
	public String toString(int indentFactor) {
		StringBuilder sb = new StringBuilder();
		write(sb, this, indentFactor, 0);
		return sb.toString();
	}

	// ------------------------------------------------------------------ shared helpers

	private RuntimeException notFound(String key) {
		return new RuntimeException("JSONObject[" + quote(key) + "] not found.");
	}

	private RuntimeException notA(String key, String what) {
		return new RuntimeException("JSONObject[" + quote(key) + "] is not a " + what + ".");
	}

	/** Parses any JSON value text with Jettison's tokenizer and copies it into this package's types. */
	static Object parse(String source) {
		if (source == null)
			throw new RuntimeException("JSON text is null");
		if (source.length() > 0 && source.charAt(0) == '\uFEFF')
			source = source.substring(1);
		try {
			return copy(new JSONTokener(source).nextValue());
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static Object copy(Object v) throws JSONException {
		if (v instanceof org.codehaus.jettison.json.JSONObject) {
			org.codehaus.jettison.json.JSONObject src = (org.codehaus.jettison.json.JSONObject) v;
			JSONObject o = new JSONObject();
			for (Iterator<?> it = src.keys(); it.hasNext();) {
				String k = String.valueOf(it.next());
				o.map.put(k, copy(src.get(k)));
			}
			return o;
		}
		if (v instanceof org.codehaus.jettison.json.JSONArray) {
			org.codehaus.jettison.json.JSONArray src = (org.codehaus.jettison.json.JSONArray) v;
			JSONArray a = new JSONArray();
			for (int i = 0; i < src.length(); i++)
				a.getArrayList().add(copy(src.get(i)));
			return a;
		}
		if (v == null || v == org.codehaus.jettison.json.JSONObject.NULL || v.equals(null))
			return null;
		return v;
	}

	/** Integer, Long or BigInteger for whole numbers, Double otherwise. */
	static Object number(String s) {
		try {
			if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
				BigInteger bi = new BigInteger(s);
				if (bi.bitLength() < 32)
					return Integer.valueOf(bi.intValue());
				if (bi.bitLength() < 64)
					return Long.valueOf(bi.longValue());
				return bi;
			}
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return s;
		}
	}

	static Object wrap(Object v) {
		if (v == null || v instanceof JSONObject || v instanceof JSONArray || v instanceof String
				|| v instanceof Number || v instanceof Boolean || v instanceof JSONFunction)
			return v;
		if (v instanceof Map)
			return new JSONObject((Map<?, ?>) v);
		if (v instanceof Collection)
			return new JSONArray((Collection<?>) v);
		if (v.getClass().isArray()) {
			JSONArray a = new JSONArray();
			int n = Array.getLength(v);
			for (int i = 0; i < n; i++)
				a.put(Array.get(v, i));
			return a;
		}
		return v;
	}

	static Number toNumber(Object v) {
		if (v instanceof Number)
			return (Number) v;
		if (v instanceof Boolean)
			return Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
		if (v instanceof String) {
			String s = ((String) v).trim();
			if (s.length() == 0)
				return null;
			try {
				return Long.valueOf(s);
			} catch (NumberFormatException e) {
			}
			try {
				return Double.valueOf(s);
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	static Boolean toBoolean(Object v) {
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof Number)
			return Boolean.valueOf(((Number) v).doubleValue() != 0);
		if (v instanceof String) {
			String s = ((String) v).trim();
			if (s.equalsIgnoreCase("true"))
				return Boolean.TRUE;
			if (s.equalsIgnoreCase("false"))
				return Boolean.FALSE;
		}
		return null;
	}

	/** A JSONObject as it is, or one parsed from a text value; null for anything else. */
	static JSONObject toJSONObject(Object v) {
		if (v instanceof JSONObject)
			return (JSONObject) v;
		if (v instanceof String && ((String) v).trim().startsWith("{")) {
			try {
				return new JSONObject((String) v);
			} catch (RuntimeException e) {
			}
		}
		return null;
	}

	/** A JSONArray as it is, or one parsed from a text value; null for anything else. */
	static JSONArray toJSONArray(Object v) {
		if (v instanceof JSONArray)
			return (JSONArray) v;
		if (v instanceof String && ((String) v).trim().startsWith("[")) {
			try {
				return new JSONArray((String) v);
			} catch (RuntimeException e) {
			}
		}
		return null;
	}

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd HH:mm", "yyyy.MM.dd",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd" };

	private static Date parseDate(String s) {
		for (String f : DATE_FORMATS) {
			if (s.length() < f.length() - 2 || s.length() > f.length() + 2)
				continue;
			SimpleDateFormat df = new SimpleDateFormat(f);
			df.setLenient(false);
			try {
				return df.parse(s);
			} catch (ParseException e) {
			}
		}
		return null;
	}

	/** The text a getString gives for a stored value. */
	static String valueString(Object v) {
		if (v instanceof String)
			return (String) v;
		if (v instanceof Number)
			return numberString((Number) v);
		if (v instanceof Date)
			return dateString((Date) v);
		return v.toString();
	}

	static String dateString(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	static String numberString(Number n) {
		if (n instanceof Double || n instanceof Float) {
			double d = n.doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return "null";
			String s = Double.toString(d);
			if (s.endsWith(".0"))
				s = s.substring(0, s.length() - 2);
			return s;
		}
		if (n instanceof BigDecimal)
			return ((BigDecimal) n).toPlainString();
		return n.toString();
	}

	/** Writes any stored value as JSON text; indent 0 writes it on one line. */
	static void write(StringBuilder sb, Object v, int indent, int level) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof JSONObject) {
			Map<String, Object> m = ((JSONObject) v).map;
			if (m.isEmpty()) {
				sb.append("{}");
				return;
			}
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> en : m.entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				newline(sb, indent, level + 1);
				sb.append(quote(en.getKey()));
				sb.append(indent > 0 ? ": " : ":");
				write(sb, en.getValue(), indent, level + 1);
			}
			newline(sb, indent, level);
			sb.append('}');
		} else if (v instanceof JSONArray) {
			java.util.List<Object> l = ((JSONArray) v).getArrayList();
			if (l.isEmpty()) {
				sb.append("[]");
				return;
			}
			sb.append('[');
			for (int i = 0; i < l.size(); i++) {
				if (i > 0)
					sb.append(',');
				newline(sb, indent, level + 1);
				write(sb, l.get(i), indent, level + 1);
			}
			newline(sb, indent, level);
			sb.append(']');
		} else if (v instanceof Number) {
			sb.append(numberString((Number) v));
		} else if (v instanceof Boolean || v instanceof JSONFunction) {
			sb.append(v.toString());
		} else if (v instanceof Date) {
			sb.append(quote(dateString((Date) v)));
		} else if (v instanceof Map || v instanceof Collection || v.getClass().isArray()) {
			write(sb, wrap(v), indent, level);
		} else {
			sb.append(quote(v.toString()));
		}
	}

	private static void newline(StringBuilder sb, int indent, int level) {
		if (indent <= 0)
			return;
		sb.append('\n');
		for (int i = 0; i < indent * level; i++)
			sb.append(' ');
	}

	/** A JSON string literal; "</" is written as "<\/" so the text can sit in a script block. */
	static String quote(String s) {
		if (s == null)
			return "\"\"";
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('"');
		char prev = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '/':
				if (prev == '<')
					sb.append('\\');
				sb.append(c);
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < ' ' || c == '\u2028' || c == '\u2029') {
					String h = Integer.toHexString(c);
					sb.append("\\u");
					for (int k = h.length(); k < 4; k++)
						sb.append('0');
					sb.append(h);
				} else {
					sb.append(c);
				}
			}
			prev = c;
		}
		sb.append('"');
		return sb.toString();
	}
}
