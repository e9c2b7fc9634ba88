/*
 * Decodes the target folder for an upload page: it reads the "path" request parameter, strips the
 * MyDir.mine-length prefix, decrypts it into ToPath and stores the root-cut form in pathName. Any
 * exception leaves pathName "" and ToPath null; the connection is always released.
 */
package dalnerio.mail.jstl;

import IM.util.Tools;

import java.sql.Connection;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MyFileUploadJSTL
{

	private User user;

	private javax.servlet.http.HttpServletRequest request;

	public String pathName = "";

	public String ToPath;

	public MyFileUploadJSTL(javax.servlet.http.HttpServletRequest req)
	{

		this.request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			con = dbf.getConnection();

			MyDir.GetUserRootPath(user);

			String FullPath = FF.GetStringFromRequest(req, "path", "");

			String preFixstring = FullPath.substring(0, MyDir.mine.length());
			FullPath = FullPath.substring(MyDir.mine.length());

			ToPath = Tools.DecryptString(FullPath, MyDir.key);

			// Unlike ToPath, pathName holds the path with the user's root removed and is not
			// re-encrypted.
			this.pathName = MyDir.PathCutRoot(con, user, ToPath);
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
