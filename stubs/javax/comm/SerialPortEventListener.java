/*
 * Stand-in for javax.comm.SerialPortEventListener of the Java Communications API (no serial
 * hardware here): what a port tells its one listener, on the port's own event thread.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent ev);
}
