/*
 * Reads the user-import data source name and table name from wise_config into DSN and TABLE; any
 * error returns early, leaving unread fields null.
 */
package dalnerio.home;

import System.WiseScript;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import dalnerio.DBF;
import dalnerio.User;

public class ImportConfig
{

	private HttpServletRequest request;
	private User user;

	public String DSN;
	public String TABLE;

	public ImportConfig(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);

		DBF dbf = DBF.getInstance();
		 Connection con = null;
		try
		{
			con = dbf.getConnection();

			DSN = WiseScript.GetScript(con, "wise_config", "oa\\importuser\\dsn");
			TABLE = WiseScript.GetScript(con, "wise_config", "oa\\importuser\\table");

		} catch (Exception e)
		{
			return;
		} finally
		{
		
			dbf.ReleaseConnection(con);
		}

	}
}
