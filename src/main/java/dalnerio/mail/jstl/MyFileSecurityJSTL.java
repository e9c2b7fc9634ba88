/*
 * Builds the sharing state of one file or folder for a page. The constructor takes the "file"
 * request parameter, drops a prefix as long as MyDir.mine, decrypts the rest with MyDir.key and
 * cuts the user's root from it. It then queries oa_shareddir three times with that cut path for
 * the recipient names, the share-to-all flag and the share name. If nothing is shared yet it fills
 * in defaults. Any exception leaves the remaining fields at their initial values, and the
 * connection is always released.
 */
package dalnerio.mail.jstl;

import IM.util.Tools;

import java.io.File;
import java.sql.Connection;

import jun.db.core.DataStore_2;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MyFileSecurityJSTL
{

	private User user;

	private javax.servlet.http.HttpServletRequest request;

	public String pathName = "";

	public String ToPath;

	public String ShareToNameList;

	public boolean SharedToAll;

	public String SharedAs;

	public boolean IsShared;

	public MyFileSecurityJSTL(javax.servlet.http.HttpServletRequest req)
	{

		this.request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			con = dbf.getConnection();

			MyDir.GetUserRootPath(user);

			String FullPath = FF.GetStringFromRequest(req, "file", "");

			// The first MyDir.mine.length() characters are a prefix and the rest is the encrypted
			// path; a shorter parameter makes substring throw, so every field stays unset.
			String preFixstring = FullPath.substring(0, MyDir.mine.length());
			FullPath = FullPath.substring(MyDir.mine.length());

			ToPath = Tools.DecryptString(FullPath, MyDir.key);

			// The root-cut path is used both for pathName and for every dir comparison below, so
			// the stored dir values must be in this same form.
			ToPath = MyDir.PathCutRoot(con, user, ToPath);

			this.pathName = Tools.EncryptString(ToPath, MyDir.key);

			ShareToNameList = BuildShareToNameList(con, user.getId(), ToPath);

			SharedToAll = IsSharedToAll(con, user.getId(), ToPath);

			SharedAs = GetShareAs(con, user.getId(), ToPath);

			if (SharedToAll)
			{
				IsShared = true;
			}
			else
			{
				// When the share is not to everyone, the share counts as existing only if at least
				// one named recipient was found.
				IsShared = !ShareToNameList.equals("");
			}

			// 未共享时给出默认值：共享给所有人，共享名取文件名
			if (!IsShared)
			{
				SharedToAll = true;
				SharedAs = ToPath;
				// Keeps the last segment only, e.g. "docs/plan.txt" with separator "/" gives
				// "plan.txt"; with no separator the whole path stays.
				int p = SharedAs.lastIndexOf(File.separator);
				if (p >= 0)
				{
					SharedAs = SharedAs.substring(p + 1);
				}
			}

		}
		catch (Exception e)
		{

		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Returns the names of users that have a row in oa_shareddir for this owner and dir, sorted
	 * and joined by two spaces, e.g. "Ann  Bob"; returns "" when there are none, which the
	 * constructor's check relies on.
	 */
	private String BuildShareToNameList(Connection con, int owner, String path)
	{
		DataStore_2 ds = jun.db.impl.DataStoreFactory.newDataStore(con, " select name from news_user "
				+ " where exists " + " ( " + " select " + " shareto " + " from oa_shareddir "
				+ " where shareto= news_user.id" + " and " + " owner=" + String.valueOf(owner) + " and dir='"
				+ path.replace("'", "''") + "'  " + "  " + ")" + "  order by name asc");

		ds.retrieve();

		String s = "";

		for (int i = 0; i < ds.getRowCount(); i++)
		{
			s += (i == 0 ? "" : "  ") + ds.getString(i, "name");
		}

		return s;

	}

	/**
	 * A recipient id of -1 marks a share to everyone; the result is true only for exactly one such
	 * row, so zero rows or duplicate rows both give false.
	 */
	public static boolean IsSharedToAll(Connection con, int owner, String path)
	{
		DataStore_2 ds = jun.db.impl.DataStoreFactory.newDataStore(con, " select " + " shareto " + " "
				+ " from  oa_shareddir " + " where shareto=-1 " + " and " + " owner=" + String.valueOf(owner)
				+ " and dir='" + path.replace("'", "''") + "'  ");

		ds.retrieve();

		if (ds.getRowCount() == 1)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * Takes asname from the first row for this owner and dir, whatever its recipient; returns ""
	 * if no row matches.
	 */
	public static String GetShareAs(Connection con, int owner, String path)
	{
		DataStore_2 ds = jun.db.impl.DataStoreFactory.newDataStore(con, " select " + " asname " + " "
				+ " from  oa_shareddir " + " where" + " owner=" + String.valueOf(owner) + " and dir='"
				+ path.replace("'", "''") + "'  ");

		ds.retrieve();

		if (ds.getRowCount() > 0)
		{
			return ds.getString(0, "asname");
		}
		else
		{
			return "";

		}

	}

}
