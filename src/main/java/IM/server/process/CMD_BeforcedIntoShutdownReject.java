/*
 * Handles a refused takeover by clearing the user's entry in TempID2SessionMap. If a waiting
 * session was found, it is sent message 300 to say the login was refused. The user's entries in
 * the primary session maps are not touched.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;
import IM.util.ZDataParser;

import java.util.ArrayList;

import org.apache.mina.protocol.ProtocolSession;

public class CMD_BeforcedIntoShutdownReject extends MessageProcess
{
	@Override
	public void process(Server server ,ProtocolSession from, Message m)
	{	
		
		String fileCommandTip="";
		ZDataParser dp = null ;
		Integer myID = null;
		ProtocolSession oldSession = null;
		ArrayList  TO= null;
			myID = new Integer(m.msgSender);
			ProtocolSession receiverSession = server.TempID2Session(m.msgSender);
			// Removed whether or not a waiting session exists, so a refused attempt never stays
			// pending.
			server.TempID2SessionMap.remove(myID);
			if (receiverSession != null)
			{
					server.imLog("ID="+myID+"已经在"+from.getRemoteAddress()+"上登录了，现在同一个人要重复登录，这个请求被拒绝。");
					TO = new ArrayList();
		    		TO.add(new Integer(m.msgSender));
					server.sendMessage(receiverSession,  new Message(Message.Process300BeforcedIntoOnLineHasOnOtherPCAfterShutdown, 0, TO, ""));
					
			}
	}

}
