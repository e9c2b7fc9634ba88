/*
 * Relays a typing notice to each listed receiver, keeping its type, body and tag. The sender's ID
 * goes in the relayed receiver list and the sender field is 0. No offline check is made, and the
 * sender gets no reply.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;
import IM.util.ZDataParser;

import java.util.ArrayList;

import org.apache.mina.protocol.ProtocolSession;

public class CMD_KeyTyped extends MessageProcess
{
	@Override
	public void process(Server server ,ProtocolSession from, Message m)
	{	
		
		
		String fileCommandTip="";
		ZDataParser dp = null ;
		Integer myID = null;
		ProtocolSession oldSession = null;
		ArrayList  TO= null;
		
		for (int i = 0 ;i < m.msgReceiver.size() ; i++)
		{
			Integer receiverID = (Integer)m.msgReceiver.get(i) ;
			ProtocolSession receiverSession = server.ID2Session(receiverID);
			ArrayList comefrom =  new ArrayList();
			comefrom.add(new Integer(m.msgSender));
			server.sendMessage(receiverSession, new Message(m.msgType, 0, comefrom, m.msgBody, m.msgTag));
		}
	}

}
