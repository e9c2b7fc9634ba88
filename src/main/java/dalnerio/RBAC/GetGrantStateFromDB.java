/*
 * Reads a role's grant state for one resource and operation from oa_role_right, re-running one
 * shared data store with a new filter on each call.
 */
package dalnerio.RBAC;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

public class GetGrantStateFromDB implements IGrantState
{
	private DataStore_2 ds=null;
	private Connection con;
	
	public GetGrantStateFromDB(Connection con)
	{
		this.con=con;
		ds = DataStoreFactory.newDataStore(con, "select * from oa_role_right");
	}

	@Override
	public int getGrantState(int roleid, String resourcetype, int resourceid,  int operationid) 
	{
		// quotes are doubled so the type cannot break out of the SQL literal
		String safeType = resourcetype == null ? null : resourcetype.replace("'", "''");
		ds.retrieve(" roleid=" + roleid + " and resourcetype='" + safeType + "' and resourceid=" + resourceid+ " and operationid=" + operationid);
		// Only an exact single match counts; no row or duplicate rows both yield 0.
		if (ds.getRowCount()==1)
			return ds.getInt(0, "grantstate");
		else
			return 0;
	}
	
}
