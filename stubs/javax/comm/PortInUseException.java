/*
 * Stand-in for javax.comm.PortInUseException of the Java Communications API (no serial hardware
 * here): CommPortIdentifier.open throws it when another owner keeps the port past the timeout.
 */
package javax.comm;

public class PortInUseException extends Exception {
	private static final long serialVersionUID = 1L;

	public String currentOwner;

	public PortInUseException(String currentOwner) {
		super("port in use by " + currentOwner);
		this.currentOwner = currentOwner;
	}
}
