/*
 * Relays a broadcast as a normal message (type 110) with the original sender and body and no
 * receiver list, passing the originating session to sendBroadcastMessage.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;

import org.apache.mina.protocol.ProtocolSession;

public class CMD_BroadcastMessage extends MessageProcess
{
	@Override
	public void process(Server server ,ProtocolSession from, Message m)
	{			
		server.sendBroadcastMessage(new Message(Message.Process110NormalMesaage, m.msgSender, null, m.msgBody), from);
	}

}
