/*
 * Stand-in for ctais.business.eai.ejb.CtaisServiceHome, the remote home interface of the tax
 * system's EAI EJB (looked up as dc.ejb.eai.eaiprocessor on its application server). No such
 * server can be had here; the lookup fails before any home is reached.
 */
package ctais.business.eai.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;

public interface CtaisServiceHome extends EJBHome {
	CtaisService create() throws RemoteException;
}
