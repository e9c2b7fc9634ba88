/*
 * Stand-in for com.sap.conn.jco.JCoMetaData of SAP Java Connector 3 (JCo), not served here: the
 * field list of a parameter list, structure or table.
 */
package com.sap.conn.jco;

public interface JCoMetaData {
	int TYPE_DATE = 1;
	int TYPE_STRUCTURE = 17;
	int TYPE_TABLE = 99;

	int getFieldCount();

	String getName(int index);

	int getType(int index);

	String getTypeAsString(int index);
}
