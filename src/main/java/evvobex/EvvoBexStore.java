package evvobex;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Properties;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

/**
 * Keeps the SAP JCo connection settings of each pool (destination) name and gives them to JCo as
 * its destination data provider, registered once.
 */
public class EvvoBexStore implements DestinationDataProvider {
	private static final HashMap<String, Properties> stores = new HashMap<String, Properties>();
	private static EvvoBexStore instance = null;

	private EvvoBexStore() {
	}

	/**
	 * config is the text of the settings, one jco.client.* / jco.destination.* property a line, with
	 * # comments. A null config keeps what the pool had: a pool never given settings stays unknown
	 * to JCo.
	 */
	public static synchronized void initStore(String config, String poolName) throws IOException {
		if (instance == null) {
			instance = new EvvoBexStore();
			Environment.registerDestinationDataProvider(instance);
		}
		if (config == null) {
			return;
		}
		Properties p = new Properties();
		p.load(new StringReader(config));
		stores.put(poolName, p);
	}

	public Properties getDestinationProperties(String destinationName) {
		synchronized (EvvoBexStore.class) {
			Properties p = stores.get(destinationName);
			return p == null ? null : (Properties) p.clone();
		}
	}
}
