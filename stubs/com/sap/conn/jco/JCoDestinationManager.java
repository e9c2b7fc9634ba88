/*
 * Stand-in for com.sap.conn.jco.JCoDestinationManager of SAP Java Connector 3 (JCo), which is not
 * served and has no SAP system to reach here. A destination is found only through the provider
 * registered with Environment; without its properties the name reports that no SAP destination is
 * configured. A found destination cannot connect: this stand-in has no RFC layer and opens no
 * connection, so getting its repository (the first step that needs the SAP system) fails.
 */
package com.sap.conn.jco;

import java.util.Properties;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

public class JCoDestinationManager {
	private JCoDestinationManager() {
	}

	public static JCoDestination getDestination(final String name) throws JCoException {
		DestinationDataProvider provider = Environment.getDestinationDataProvider();
		final Properties p = provider == null ? null : provider.getDestinationProperties(name);
		if (p == null) {
			throw new JCoException("Destination " + name + " does not exist: no SAP destination is configured");
		}
		return new JCoDestination() {
			public String getDestinationName() {
				return name;
			}

			public JCoRepository getRepository() throws JCoException {
				throw new JCoException("Destination " + name + " (host " + p.getProperty("jco.client.ashost", "")
						+ ", system number " + p.getProperty("jco.client.sysnr", "")
						+ ") cannot be connected: no SAP system can be reached from this machine");
			}
		};
	}
}
