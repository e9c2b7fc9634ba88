/*
 * Stand-in for javax.ejb.HomeHandle of the EJB API (the served ejb-api jar also carries EJBHome
 * and EJBObject, which the project has in its own files): the type EJBHome names.
 */
package javax.ejb;

import java.io.Serializable;

public interface HomeHandle extends Serializable {
}
