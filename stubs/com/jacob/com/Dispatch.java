/*
 * Stand-in for com.jacob.com.Dispatch of the JACOB Java-COM bridge: an IDispatch reference to a
 * COM object and the static calls on it. There is no Windows COM here: no Dispatch is ever bound
 * to a COM object (ActiveXComponent cannot be created), so every call fails with
 * ComFailException, which the callers' catch (Exception) blocks take.
 */
package com.jacob.com;

public class Dispatch {
	public static final int Method = 1;
	public static final int Get = 2;
	public static final int Put = 4;
	public static final int PutRef = 8;

	protected Dispatch() {
	}

	static ComFailException noCom(String name) {
		return new ComFailException("Can't call " + name + ": no COM is available on this machine");
	}

	public static Variant call(Dispatch dispatch, String name) {
		throw noCom(name);
	}

	public static Variant call(Dispatch dispatch, String name, Object... args) {
		throw noCom(name);
	}

	public static Variant get(Dispatch dispatch, String name) {
		throw noCom(name);
	}

	public static void put(Dispatch dispatch, String name, Object value) {
		throw noCom(name);
	}

	public static Variant invoke(Dispatch dispatch, String name, int flags, Object[] args, int[] errors) {
		throw noCom(name);
	}
}
