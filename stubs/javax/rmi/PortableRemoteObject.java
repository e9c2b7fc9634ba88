/*
 * Stand-in for javax.rmi.PortableRemoteObject (RMI-IIOP, gone from the JDK since Java 11). There is
 * no ORB here; narrow checks that the remote object already is of the wanted type and hands it
 * back, as it does for objects that need no IIOP stub.
 */
package javax.rmi;

public class PortableRemoteObject {
	private PortableRemoteObject() {
	}

	public static Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException {
		if (narrowFrom == null) return null;
		if (!narrowTo.isInstance(narrowFrom)) {
			throw new ClassCastException(narrowFrom.getClass().getName() + " cannot be narrowed to " + narrowTo.getName());
		}
		return narrowFrom;
	}
}
