/*
 * Completes a forced takeover once the logged-in client acknowledges it. The acknowledging session
 * is logged out, and the session waiting in TempID2SessionMap under the same user ID is moved into
 * ID2SessionMap and Session2IDMap. That session is then told with message 280 that it is now
 * online. If no session is waiting, only the logout happens.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;
import IM.util.ZDataParser;

import java.util.ArrayList;

import org.apache.mina.protocol.ProtocolSession;

public class CMD_BeforcedIntoShutdownIKnow extends MessageProcess
{
	@Override
	public void process(Server server ,ProtocolSession from, Message m)
	{	
		
		String fileCommandTip="";
		ZDataParser dp = null ;
		Integer myID = null;
		ProtocolSession oldSession = null;
		ArrayList  TO= null;
		server.Logout(from);

		myID = new Integer(m.msgSender);
		ProtocolSession receiverSession = server.TempID2Session(myID);
		if (receiverSession != null)
		{
			server.TempID2SessionMap.remove(myID);
			server.ID2SessionMap.put(myID, receiverSession);
			server.Session2IDMap.put(receiverSession, myID);						
			//告诉接收方，他已经登录到这里
			server.imLog("ID="+myID+"说他在"+from.getRemoteAddress().toString()+"上登录了，现在同一个人要在另一台机子上登录，他被迫下线，并接受强制下线的操作。");
			TO= new ArrayList();
    		TO.add(new Integer(m.msgSender));
			server.sendMessage(receiverSession, new Message(Message.Process280BeforcedIntoOnLineICONYOUKnow, 0, TO, ""));
		}
	}

}
