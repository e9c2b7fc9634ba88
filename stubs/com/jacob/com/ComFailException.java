/*
 * Stand-in for com.jacob.com.ComFailException of the JACOB Java-COM bridge: the failure of a COM
 * call. There is no Windows COM here, so every attempt to reach a COM server ends in one.
 */
package com.jacob.com;

public class ComFailException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ComFailException(String message) {
		super(message);
	}
}
