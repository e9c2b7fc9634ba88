/*
 * Relays a message of any type to each listed receiver that has a session, keeping its type, body
 * and tag and putting the sender's ID in the receiver list. For a receiver without a session, the
 * sender instead gets message 100 carrying that receiver's ID and an offline notice, and the
 * receiver gets nothing.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;
import IM.util.ZDataParser;

import java.util.ArrayList;

import org.apache.mina.protocol.ProtocolSession;

public class CMD_NOUSE extends MessageProcess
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
			if (receiverSession == null)
			{
				//	给自己发一个消息警告一下
				server.sendMessage(from, new Message(Message.Process100AddFriendNotOnLine, receiverID.intValue(), null, "不在线了，您无法得到他/她的响应。", m.msgTag));
				//不会给对方发消息
			}
			else
			{
				ArrayList comefrom =  new ArrayList();
				comefrom.add(new Integer(m.msgSender));
				server.sendMessage(receiverSession, new Message(m.msgType, 0, comefrom, m.msgBody, m.msgTag));
			}
		}
	}

}
