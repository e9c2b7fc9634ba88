/*
 * Stand-in for ctais.business.eai.ejb.CtaisService, the remote interface of the tax system's EAI
 * EJB: one call that takes a business id and its XML request and answers XML. No such server can
 * be had here.
 */
package ctais.business.eai.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CtaisService extends EJBObject {
	String doService(String id, String request) throws RemoteException;
}
