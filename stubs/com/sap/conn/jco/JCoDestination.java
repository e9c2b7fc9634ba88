/*
 * Stand-in for com.sap.conn.jco.JCoDestination of SAP Java Connector 3 (JCo), not served here: a
 * configured SAP system to call.
 */
package com.sap.conn.jco;

public interface JCoDestination {
	String getDestinationName();

	JCoRepository getRepository() throws JCoException;
}
