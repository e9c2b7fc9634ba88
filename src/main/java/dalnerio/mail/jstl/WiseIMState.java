/*
 * Takes a snapshot of IM server state for a status page. It copies each entry of the server's
 * logged-in and pending-login session maps into a map of id, full name and remote address. It also
 * reads the count of unsaved log entries. Exceptions are swallowed, so the lists may be partly
 * filled.
 */
package dalnerio.mail.jstl;

import IM.server.Server;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.mina.protocol.ProtocolSession;

import dalnerio.DBF;
import dalnerio.User;

public class WiseIMState {
	private User user;
	private HttpServletRequest request;
	
	/**
	 * The lists are initialised here, so they are empty rather than null when the constructor
	 * fails early.
	 */
	public ArrayList OnlineInfo  =new ArrayList();
	public ArrayList WaitingLoginInfo = new ArrayList();
	public int unSavedLogCount = 0;
	

	public WiseIMState(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
				
		DBF dbf = DBF.getInstance();
		Connection con = null;
		
		try
		{
			con = dbf.getConnection();
			
			Hashtable map = Server.getInstance().ID2SessionMap;
			for(Iterator it = map.keySet().iterator();it.hasNext();)
			{
				Integer id = (Integer)it.next();
				HashMap data = new HashMap();
				data.put("id", id );
				data.put("username", User.UserID2FullName(id) );
				// Logged-in entries store the address as a string.
				data.put("address", ((ProtocolSession)map.get(id)).getRemoteAddress().toString() );
				this.OnlineInfo.add(data);
			}		
			
			Hashtable tempMap = Server.getInstance().TempID2SessionMap;
			for(Iterator it = tempMap.keySet().iterator();it.hasNext();)
			{
				Integer id = (Integer)it.next();
				HashMap data = new HashMap();
				data.put("id", id );
				data.put("username", User.UserID2FullName(id) );
				// Pending entries store the address object itself, not its string form.
				data.put("address", ((ProtocolSession)tempMap.get(id)).getRemoteAddress() );
				this.WaitingLoginInfo.add(data);
			}
			
			 this.unSavedLogCount = Server.getInstance().getUnSavedLogCount();

		} 
		catch(Exception e)
		{			
		} 
		finally
		{
			dbf.ReleaseConnection(con);
		}
		
	}

}
