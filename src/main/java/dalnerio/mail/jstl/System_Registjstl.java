/*
 * Gathers host details for a registration page: the application's real root path, a hardware id
 * and a Test object built on a pooled connection. HardID is first taken from the MAC address, then
 * replaced by the SMD5.MD5 value of the COMPUTERNAME environment variable.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.DBF;
import dalnerio.GetMacAddress;
import dalnerio.Test;
import dalnerio.User;
import dalnerio.util.FF;
import dalnerio.util.SMD5;

public class System_Registjstl {

	private User user;

	private HttpServletRequest request;

	public boolean isRegisted = false;

	public String InstallPath = "";

	public String HardID = "";
	
	public int  LeftDays =10;

	public Test test;
	


	public System_Registjstl(HttpServletRequest req, HttpServletResponse response) {

		this.request = req;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			
			

			this.InstallPath = FF.GetAppRootRealPath(request);
			GetMacAddress macReader = new GetMacAddress();
			String mac = macReader.getMacAddress();
			HardID = SMD5.MD5(mac);
			
			Map<String, String>   map =System.getenv();
			String   name=  map.get("COMPUTERNAME");
			FF.log(name);
			HardID = SMD5.MD5(name);
			
			test = new Test(con);
			
		} catch (Exception e) {

		} finally {
			dbf.ReleaseConnection(con);
		}
	}

}
