/*
 * Reads the SMS settings from the wise_config script store into public fields for a page: a proxy
 * base path, the client list, the COM port count and one map per port. An exception stops the
 * loading, and the connection is released in finally.
 */
package dalnerio.mail.jstl;

import IM.util.ZDataParser;

import System.WiseScript;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class System_sms {
	private User user;
	private HttpServletRequest request;
	public ArrayList config = new ArrayList();
	public String proxy;
	public String clients;
	public int comPortCount;
	public System_sms(HttpServletRequest req) {
		this.request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			proxy = WiseScript.GetScript(con, "wise_config", "oa\\smsproxy").trim();
			// Ensures a trailing slash. An empty setting first becomes "/" and is then reset to
			// "".
			if (!proxy.endsWith("\\") && !proxy.endsWith("/"))proxy += "/";
			if (proxy.equals("/"))proxy ="";
			clients=WiseScript.GetScript(con, "wise_config", "oa\\smsclients").trim();
			comPortCount = FF.String2Int(WiseScript.GetScript(con, "wise_config", "oa\\comportcount"));
 			ZDataParser zdp = new ZDataParser(WiseScript.GetScript(con, "wise_config", "oa\\smspoolconfig"));
			// Ports are numbered from 1, so the keys are port1, sms1, tel1 and so on. Missing keys
			// give "", and a count of 0 leaves the list empty.
			for(int i =1;i <= comPortCount;i++){
				HashMap map = new HashMap();
				map.put("port",zdp.get("port"+i,""));
				map.put("sms",zdp.get("sms"+i,""));
				map.put("tel",zdp.get("tel"+i,""));
				config.add(map);
			}
		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
