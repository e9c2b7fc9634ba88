package evvobex;

import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

/**
 * Runs one RFC function on the SAP system of a pool.
 */
public class SapProxy {
	public JCoFunction execute(String poolName, JCoFunction func) throws JCoException {
		func.execute(JCoDestinationManager.getDestination(poolName));
		return func;
	}
}
