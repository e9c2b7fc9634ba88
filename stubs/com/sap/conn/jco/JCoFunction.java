/*
 * Stand-in for com.sap.conn.jco.JCoFunction of SAP Java Connector 3 (JCo), not served here: an RFC
 * function with its parameter lists, as a repository of an SAP system hands it out.
 */
package com.sap.conn.jco;

public interface JCoFunction {
	String getName();

	JCoRecord getImportParameterList();

	JCoRecord getExportParameterList();

	JCoRecord getChangingParameterList();

	JCoRecord getTableParameterList();

	void execute(JCoDestination destination) throws JCoException;
}
