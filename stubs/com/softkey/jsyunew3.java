/*
 * Stand-in for com.softkey.jsyunew3, the Java binding of a USB licence dongle's driver. No dongle
 * and no driver are present here, so this is a machine without the key: FindPort finds none, and
 * every query fails, leaving get_LastError() non-zero and returning nothing. It makes no key, ID or
 * string of its own.
 */
package com.softkey;

public class jsyunew3 {
	/** The error every call leaves: no dongle is attached to this machine. */
	public static final int ERROR_NO_KEY = -1;

	private static int lastError = 0;

	public jsyunew3() {
	}

	public static synchronized int get_LastError() {
		return lastError;
	}

	private static synchronized void noKey() {
		lastError = ERROR_NO_KEY;
	}

	public static String FindPort(int start) {
		noKey();
		return "";
	}

	public static long GetID_1(String keyPath) {
		noKey();
		return 0;
	}

	public static long GetID_2(String keyPath) {
		noKey();
		return 0;
	}

	public static int GetVersion(String keyPath) {
		noKey();
		return 0;
	}

	public static int YReadEx(short address, short length, String hKey, String lKey, String keyPath) {
		noKey();
		return ERROR_NO_KEY;
	}

	public static int GetBuf(int pos) {
		noKey();
		return 0;
	}

	public static String NewReadString(int address, int length, String hKey, String lKey, String keyPath) {
		noKey();
		return "";
	}
}
