/*
 * Broadcasts a client's reported state. The sender's ID is looked up from its session, and the
 * body is wrapped in tags named after that ID, for example <42>body</42>, inside a type 30
 * message.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;
import IM.util.ZDataParser;

import java.util.ArrayList;

import org.apache.mina.protocol.ProtocolSession;

public class CMD_TellServerMyState extends MessageProcess{
	public void process(Server server, ProtocolSession from, Message m) {
		String fileCommandTip="";
		ZDataParser dp=null;
		Integer myID=null;
		ProtocolSession oldSession=null;
		ArrayList TO=null;
		
		int ID=server.Session2ID(from);
		ArrayList ta=new ArrayList();
		ta.add(new Integer(ID));
		String sid=String.valueOf(ID);
		
		server.sendBroadcastMessage(new Message(30,0,ta,"<"+sid+">"+m.msgBody+"</"+sid+">"),from);
	}
}
