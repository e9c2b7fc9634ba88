package evvobex;

import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

/**
 * Looks up RFC functions in the repository of a pool's SAP system.
 */
public class SapHelper {
	public static JCoFunction getRfcFunction(String funcName, String poolName) throws JCoException {
		JCoFunction f = JCoDestinationManager.getDestination(poolName).getRepository().getFunction(funcName);
		if (f == null) {
			throw new JCoException("RFC function " + funcName + " not found in the repository of " + poolName);
		}
		return f;
	}
}
