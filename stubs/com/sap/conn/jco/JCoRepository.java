/*
 * Stand-in for com.sap.conn.jco.JCoRepository of SAP Java Connector 3 (JCo), not served here: the
 * function metadata of an SAP system. Only a connected destination has one.
 */
package com.sap.conn.jco;

public interface JCoRepository {
	JCoFunction getFunction(String name) throws JCoException;
}
