package evvobex;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

/**
 * Runs RFC functions through its proxy; the answer is the function with its export, changing and
 * table parameters filled.
 */
public class SapExecutor {
	private SapProxy proxy;

	public SapExecutor(SapProxy proxy) {
		this.proxy = proxy;
	}

	public Object processSap(String poolName, JCoFunction func) throws JCoException {
		return proxy.execute(poolName, func);
	}
}
