/*
 * Stand-in for com.sap.conn.jco.ext.Environment of SAP Java Connector 3 (JCo), not served here:
 * where the program registers its one destination data provider.
 */
package com.sap.conn.jco.ext;

public class Environment {
	private static DestinationDataProvider provider = null;

	private Environment() {
	}

	public static synchronized void registerDestinationDataProvider(DestinationDataProvider p) {
		if (provider != null) {
			throw new IllegalStateException("DestinationDataProvider already registered");
		}
		provider = p;
	}

	public static synchronized boolean isDestinationDataProviderRegistered() {
		return provider != null;
	}

	/** For JCoDestinationManager. */
	public static synchronized DestinationDataProvider getDestinationDataProvider() {
		return provider;
	}
}
