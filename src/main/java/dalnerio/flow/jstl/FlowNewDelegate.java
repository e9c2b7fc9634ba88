/*
 * Loads the data for a delegation form. It reads the delegation id from request parameter "id" (-1
 * when absent) and builds two select controls, one of the user's leaders named "leaderid" and one
 * of peers named "userid_to". Any failure leaves the HTML fields null, and the connection is
 * always released.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FlowNewDelegate {
	
	public static SimpleDateFormat SDF=new SimpleDateFormat("MM月dd日");
	private User user;

	private int UserID;

	private HttpServletRequest request;

	public HashMap Info;//当前代理信息。

	public int ID;//当前代理设置的id
	
	public String LeaderSELECTHTML;//我的上司列表
	
	public String WorkmateSELECTHTML;//我的同事（平级人员）列表
	
	public FlowNewDelegate(HttpServletRequest req) {
		this.request = req;
		user = User.getUserFromRequest(req);
		this.UserID=user.getId();
		ID=FF.GetIntFromRequest(request, "id",-1);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			LeaderSELECTHTML=user.GetAllMyLeaderSELECTHTML(con,"leaderid");
			WorkmateSELECTHTML=user.GetAllMyWorkmateSELECTHTML(con,"userid_to",false);
		}
		catch(Exception ex){
			
		}
		finally {
			dbf.ReleaseConnection(con);
		}
	}
}
