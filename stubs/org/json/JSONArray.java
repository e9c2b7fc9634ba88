/*
 * Stand-in for org.json.JSONArray in the modified form this project calls (getArrayList() giving
 * the live list, toArrayList() a copy, put(index, value) ...). JSON text is read by the served
 * Jettison's tokenizer through JSONObject.parse; this class only keeps the values and prints them.
 */
package org.json;

import java.util.ArrayList;
import java.util.Collection;

public class JSONArray {

	private final ArrayList<Object> list = new ArrayList<Object>();

	public JSONArray() {
	}

	/**
	 * Parses a JSON array text. Other text (empty, a plain value) gives an empty array: callers
	 * take such text as one item themselves (MyFlowManage.$Delete: "if(ja.length()==0)
	 * ja.put(text)").
	 */
	public JSONArray(String source) {
		Object v;
		try {
			v = JSONObject.parse(source);
		} catch (RuntimeException e) {
			v = null;
		}
		if (v instanceof JSONArray)
			list.addAll(((JSONArray) v).list);
	}

	/** Copies a collection; nested maps, collections and arrays become JSONObject / JSONArray. */
	public JSONArray(Collection<?> c) {
		if (c != null) {
			for (Object o : c)
				list.add(JSONObject.wrap(o));
		}
	}

	public int length() {
		return list.size();
	}

	public Object get(int index) {
		if (index < 0 || index >= list.size())
			throw new RuntimeException("JSONArray[" + index + "] not found.");
		return list.get(index);
	}

	public String getString(int index) {
		Object v = get(index);
		if (v == null)
			throw new RuntimeException("JSONArray[" + index + "] is null.");
		return JSONObject.valueString(v);
	}

	public int getInt(int index) {
		Number n = JSONObject.toNumber(get(index));
		if (n == null)
			throw new RuntimeException("JSONArray[" + index + "] is not a number.");
		return n.intValue();
	}

	public double getDouble(int index) {
		Number n = JSONObject.toNumber(get(index));
		if (n == null)
			throw new RuntimeException("JSONArray[" + index + "] is not a number.");
		return n.doubleValue();
	}

	public boolean getBoolean(int index) {
		Boolean b = JSONObject.toBoolean(get(index));
		if (b == null)
			throw new RuntimeException("JSONArray[" + index + "] is not a Boolean.");
		return b.booleanValue();
	}

	public JSONObject getJSONObject(int index) {
		JSONObject o = JSONObject.toJSONObject(get(index));
		if (o == null)
			throw new RuntimeException("JSONArray[" + index + "] is not a JSONObject.");
		return o;
	}

	public JSONArray getJSONArray(int index) {
		JSONArray a = JSONObject.toJSONArray(get(index));
		if (a == null)
			throw new RuntimeException("JSONArray[" + index + "] is not a JSONArray.");
		return a;
	}

	/** Appends a value; maps, collections and arrays are stored as JSONObject / JSONArray. */
	public JSONArray put(Object value) {
		list.add(JSONObject.wrap(value));
		return this;
	}

	public JSONArray put(int value) {
		list.add(Integer.valueOf(value));
		return this;
	}

	public JSONArray put(long value) {
		list.add(Long.valueOf(value));
		return this;
	}

	public JSONArray put(double value) {
		list.add(Double.valueOf(value));
		return this;
	}

	public JSONArray put(boolean value) {
		list.add(Boolean.valueOf(value));
		return this;
	}

	/** Sets the value at index; the array is padded with nulls when index is past its end. */
	public JSONArray put(int index, Object value) {
		if (index < 0)
			throw new RuntimeException("JSONArray[" + index + "] not found.");
		while (list.size() <= index)
			list.add(null);
		list.set(index, JSONObject.wrap(value));
		return this;
	}

	public Object remove(int index) {
		if (index < 0 || index >= list.size())
			return null;
		return list.remove(index);
	}

	/** The array's own list: changes to it change the array. */
	public ArrayList<Object> getArrayList() {
		return list;
	}

	/** A new list holding the array's values. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList toArrayList() {
		return new ArrayList(list);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		JSONObject.write(sb, this, 0, 0);
		return sb.toString();
	}

	/** Pretty printed, indentFactor spaces for each level. */
	public String toString(int indentFactor) {
		StringBuilder sb = new StringBuilder();
		JSONObject.write(sb, this, indentFactor, 0);
		return sb.toString();
	}
}
