/*
 * Declares a lookup returning a role's integer grant state for a resource type.
 */
package dalnerio.RBAC;

public interface IGrantState {
  public abstract int getGrantState(int roleid, String resourceType, int risid, int rownum);

}
