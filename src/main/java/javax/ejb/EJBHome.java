/*
 * Remote home interface for an enterprise bean: it removes a bean by handle or by primary key and
 * supplies the bean's metadata and a home handle.
 */
package javax.ejb;

import java.rmi.Remote;
import java.rmi.RemoteException;

public abstract interface EJBHome
  extends Remote
{
  public abstract void remove(Handle handle)
    throws RemoteException, Exception;
  
  public abstract void remove(Object primaryKey)
    throws RemoteException, Exception;
  
  public abstract EJBMetaData getEJBMetaData()
    throws RemoteException;
  
  public abstract HomeHandle getHomeHandle()
    throws RemoteException;
}
