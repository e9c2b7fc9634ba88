/*
 * Stand-in for javax.comm.CommPortIdentifier of the Java Communications API. No serial hardware
 * can be had here: the ports are the ones named, comma-separated, in the system property
 * javax.comm.ports (default COM1 to COM9), and each has the stand-in GSM modem of SerialPort
 * behind it. A port has one owner at a time; open waits up to its timeout for the owner to close.
 */
package javax.comm;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class CommPortIdentifier {
	private static final String DEFAULT_PORTS = "COM1,COM2,COM3,COM4,COM5,COM6,COM7,COM8,COM9";
	private static Vector<CommPortIdentifier> ports = null;

	private final String name;
	private String owner = null;
	private final List<CommPortOwnershipListener> listeners = new ArrayList<CommPortOwnershipListener>();

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static synchronized Enumeration getPortIdentifiers() {
		if (ports == null) {
			ports = new Vector<CommPortIdentifier>();
			for (String n : System.getProperty("javax.comm.ports", DEFAULT_PORTS).split(",")) {
				if (!n.trim().equals("")) {
					ports.add(new CommPortIdentifier(n.trim()));
				}
			}
		}
		return ports.elements();
	}

	public String getName() {
		return name;
	}

	public SerialPort open(String appName, int timeout) throws PortInUseException {
		boolean asked = false;
		synchronized (this) {
			long end = System.currentTimeMillis() + timeout;
			while (owner != null) {
				if (!asked) {
					asked = true;
					tell(CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED);
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new PortInUseException(owner);
				}
				try {
					wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new PortInUseException(owner);
				}
			}
			owner = appName;
		}
		tell(CommPortOwnershipListener.PORT_OWNED);
		return new SerialPort(this);
	}

	/** Called by SerialPort.close. */
	void released() {
		synchronized (this) {
			owner = null;
			notifyAll();
		}
		tell(CommPortOwnershipListener.PORT_UNOWNED);
	}

	public void addPortOwnershipListener(CommPortOwnershipListener l) {
		synchronized (listeners) {
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		}
	}

	public void removePortOwnershipListener(CommPortOwnershipListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	private void tell(int type) {
		CommPortOwnershipListener[] ls;
		synchronized (listeners) {
			ls = listeners.toArray(new CommPortOwnershipListener[0]);
		}
		for (CommPortOwnershipListener l : ls) {
			l.ownershipChange(type);
		}
	}
}
