/*
 * Stand-in for com.sap.conn.jco.JCoTable of SAP Java Connector 3 (JCo), not served here: a table
 * parameter, a record with a current row.
 */
package com.sap.conn.jco;

public interface JCoTable extends JCoRecord {
	void appendRow();

	void firstRow();

	boolean nextRow();

	int getNumRows();
}
