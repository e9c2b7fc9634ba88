/*
 * Caches four on/off permissions read from wise_config. A flag is true unless its stored value is
 * exactly "0".
 */
package dalnerio.home;

import System.WiseScript;

import java.sql.Connection;

import dalnerio.DBF;

public class UserPolicy
{
	public static Boolean canManageGroup = null;
	public static Boolean canManageVirtualGroup = null;
	public static Boolean canManageUser = null;

	public static Boolean canRegisterUser = null;

	public static void init()
	{
		// Only canManageGroup is tested, so a load that failed before setting it is tried again on
		// the next init call.
		if (canManageGroup != null)
			return;
		_init();
	}

	public static void reInit()
	{
		// Reloads without checking what is already cached.
		_init();
	}
	private static void _init()
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			canManageGroup = !WiseScript.GetScript(con, "wise_config",
					"oa\\canManageGroup").equals("0");
			canManageVirtualGroup = !WiseScript.GetScript(con, "wise_config",
					"oa\\canManageVirtualGroup").equals("0");

			canManageUser = !WiseScript.GetScript(con, "wise_config",
					"oa\\canManageUser").equals("0");
			canRegisterUser = !WiseScript.GetScript(con, "wise_config",
					"oa\\canRegisterUser").equals("0");
		}
		catch (Exception e)
		{

		}

		finally
		{
			dbf.ReleaseConnection(con);
		}

	}
}
