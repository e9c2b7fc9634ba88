/*
 * Stand-in for javax.ejb.Handle of the EJB API (the served ejb-api jar also carries EJBHome and
 * EJBObject, which the project has in its own files): the type EJBHome and EJBObject name.
 */
package javax.ejb;

import java.io.Serializable;

public interface Handle extends Serializable {
}
