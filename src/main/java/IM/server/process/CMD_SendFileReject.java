/*
 * Routes a file-transfer rejection to each receiver ID in the message. A receiver whose ID maps to
 * no session is handed to background processing and the sender is told it is offline. An online
 * receiver is sent the original message and then a type 110 notice, both naming the sender as
 * origin.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;
import IM.server.ServerAction;
import IM.util.ZDataParser;

import java.util.ArrayList;

import org.apache.mina.protocol.ProtocolSession;

public class CMD_SendFileReject extends MessageProcess{
	public void process(Server server, ProtocolSession from, Message m) {
		String fileCommandTip="";
		ZDataParser dp=null;
		Integer myID=null;
		ProtocolSession oldSession=null;
		ArrayList TO=null;
		
		for(int i=0;i<m.msgReceiver.size();i++){
			Integer receiverID=(Integer)m.msgReceiver.get(i);
			ProtocolSession receiverSession=server.ID2Session(receiverID);
			if(receiverSession==null){
				fileCommandTip="传送被拒绝了";
				String filename=m.msgTag.get("filename").toString();
				// The body is overwritten before the background call, so the queued message
				// carries the rejection text instead of the original body.
				m.msgBody="文件："+filename+fileCommandTip;
				ServerAction.BackgroundProcess(2, new Object[]{m,receiverID,false});
				server.sendMessage(from,new Message(100,receiverID,null,"不在线了，您无法得到他/她的响应。",m.msgTag));
			}else{	
				ArrayList comefrom=new ArrayList();
				comefrom.add(new Integer(m.msgSender));
				server.sendMessage(receiverSession,new Message(m.msgType,0,comefrom,m.msgBody,m.msgTag));
				
				fileCommandTip="传送被拒绝了";
				String filename=m.msgTag.get("filename").toString();
				String t="文件："+filename+fileCommandTip;
				server.sendMessage(receiverSession,new Message(110,0,comefrom,t,m.msgTag));
			}
		}
	}
}
