/*
 * Stand-in for com.jacob.com.ComThread of the JACOB Java-COM bridge, which ties the calling thread
 * to a COM apartment. There is no Windows COM here, so no thread ever joins one, and Release has
 * nothing to give back.
 */
package com.jacob.com;

public class ComThread {
	private ComThread() {
	}

	public static void Release() {
		// no COM apartment was entered on this machine: nothing to release
	}
}
