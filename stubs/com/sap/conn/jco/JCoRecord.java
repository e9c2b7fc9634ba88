/*
 * Stand-in for com.sap.conn.jco.JCoRecord of SAP Java Connector 3 (JCo), not served here: the
 * fields of a parameter list, structure or table row.
 */
package com.sap.conn.jco;

public interface JCoRecord {
	JCoMetaData getMetaData();

	JCoRecord getStructure(int index);

	JCoTable getTable(int index);

	Object getValue(int index);

	void setValue(String name, Object value);
}
