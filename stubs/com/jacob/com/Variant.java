/*
 * Stand-in for com.jacob.com.Variant of the JACOB Java-COM bridge: a value passed to or returned
 * by a COM call. It holds the Java value it was made from; there is no Windows COM here, so no
 * Variant ever holds a COM object.
 */
package com.jacob.com;

public class Variant {
	private final Object value;

	public Variant(boolean value) {
		this.value = Boolean.valueOf(value);
	}

	public Variant(int value) {
		this.value = Integer.valueOf(value);
	}

	public Dispatch toDispatch() {
		if (value instanceof Dispatch) return (Dispatch) value;
		throw new IllegalStateException("Variant holds " + value + ", not a Dispatch");
	}

	public int toInt() {
		if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? -1 : 0;
		return ((Number) value).intValue();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
