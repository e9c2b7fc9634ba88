/*
 * Stand-in for com.sap.conn.jco.JCoException of SAP Java Connector 3 (JCo), which is not served and
 * has no SAP system to talk to here: the failure of a destination lookup or of a connection.
 */
package com.sap.conn.jco;

public class JCoException extends Exception {
	private static final long serialVersionUID = 1L;

	public JCoException(String message) {
		super(message);
	}
}
