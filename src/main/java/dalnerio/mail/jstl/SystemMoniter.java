/*
 * Returns the display names of the user ids currently keyed in the push server's last-request map.
 */
package dalnerio.mail.jstl;

import IM.server.PushServer;

import java.util.ArrayList;
import java.util.Iterator;

import dalnerio.User;

public class SystemMoniter {

	/**
	 * The order follows the map's key iteration.
	 */
	public static ArrayList onlineUserList() {
		ArrayList list =new ArrayList();
		Iterator it =PushServer.getLastRequestMap().keySet().iterator();  
		while ( it.hasNext() ) {   
			Integer userid=(Integer)it.next(); 
			list.add(User.UserID2ShowName(userid));
		}
		return list;
	}
 
}
