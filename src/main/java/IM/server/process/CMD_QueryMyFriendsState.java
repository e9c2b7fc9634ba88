/*
 * Answers a state query with one entry for every user ID currently in ID2SessionMap, not only the
 * asker's friends.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;
import IM.util.ZDataParser;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.mina.protocol.ProtocolSession;

public class CMD_QueryMyFriendsState extends MessageProcess
{
	@Override
	public void process(Server server ,ProtocolSession from, Message m)
	{	
		
		
		String fileCommandTip="";
		ZDataParser dp = null ;
		Integer myID = null;
		ProtocolSession oldSession = null;
		ArrayList  TO= null;
		
				
		ArrayList ids = new ArrayList();
		Iterator it = server.ID2SessionMap.keySet().iterator();		
		StringBuffer msgBody = new StringBuffer(1024);
		while(it.hasNext())
		{			
			Integer id = (Integer)it.next();			
			ids.add(id);

			int state = 0 ;
			if (server.ID2Session(id).isConnected())
			{
				state = 1;
			}
			// Each entry wraps 1 (connected) or 0 in a tag named after the ID, e.g. IDs 5
			// connected and 9 not give "<5>1</5><9>0</9>".
			msgBody.append("<"+id.toString()+">"+String.valueOf(state)+"</"+id.toString()+">");
		}

		// The same IDs form the reply's receiver list, in the order the key set yielded them.
		server.sendMessage(from, new Message(Message.Process80ValueQueryMyFriendsState, 0, ids,msgBody.toString()));		
	}

}
