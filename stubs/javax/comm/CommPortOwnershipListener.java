/*
 * Stand-in for javax.comm.CommPortOwnershipListener of the Java Communications API (no serial
 * hardware here): told when a port is opened, closed, or asked for while another owner holds it.
 */
package javax.comm;

import java.util.EventListener;

public interface CommPortOwnershipListener extends EventListener {
	int PORT_OWNED = 1;
	int PORT_UNOWNED = 2;
	int PORT_OWNERSHIP_REQUESTED = 3;

	void ownershipChange(int type);
}
