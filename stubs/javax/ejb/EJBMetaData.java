/*
 * Stand-in for javax.ejb.EJBMetaData of the EJB API (the served ejb-api jar also carries EJBHome
 * and EJBObject, which the project has in its own files): the type EJBHome names.
 */
package javax.ejb;

public interface EJBMetaData {
}
