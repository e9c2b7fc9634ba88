/*
 * Stand-in for com.sap.conn.jco.ext.DestinationDataProvider of SAP Java Connector 3 (JCo), not
 * served here: what the program registers to give the connection properties of a destination.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {
	/** The jco.client.* / jco.destination.* properties of the named destination, or null if unknown. */
	Properties getDestinationProperties(String destinationName);
}
