/*
 * Remote reference to one enterprise bean: it gives the bean's home, primary key and handle,
 * removes the bean, and tests whether another reference names the same bean.
 */
package javax.ejb;

import java.rmi.Remote;
import java.rmi.RemoteException;

public abstract interface EJBObject
  extends Remote
{
  public abstract EJBHome getEJBHome()
    throws RemoteException;
  
  public abstract Object getPrimaryKey()
    throws RemoteException;
  
  public abstract void remove()
    throws RemoteException;
  
  public abstract Handle getHandle()
    throws RemoteException;
  
  public abstract boolean isIdentical(EJBObject ejbObject)
    throws RemoteException;
}
