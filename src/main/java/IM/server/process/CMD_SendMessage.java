/*
 * Delivers a chat message to each receiver ID, passing the message, receiver and an online flag to
 * ServerAction.BackgroundProcess with code 2. Online receivers get a type 110 copy naming the
 * sender. For offline ones, the sender gets a type 100 reply whose text depends on lock state and
 * on whether User.PermitReceiveSMS allows a text-message forward.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;
import IM.server.ServerAction;
import IM.util.ZDataParser;

import java.util.ArrayList;

import org.apache.mina.protocol.ProtocolSession;

import dalnerio.User;

public class CMD_SendMessage extends MessageProcess{

	public void process(Server server, ProtocolSession from, Message m) {
		String fileCommandTip="";
		ZDataParser dp=null;
		Integer myID=null;
		ProtocolSession oldSession=null;
		ArrayList TO=null;
		Integer senderID=new Integer(m.msgSender);
		for(int i=0;i<m.msgReceiver.size();i++){
			Integer receiverID=(Integer)m.msgReceiver.get(i);
			ProtocolSession receiverSession=server.ID2Session(receiverID);
			if(receiverSession==null){
				ServerAction.BackgroundProcess(2, new Object[]{m,receiverID,false});
				
				int id_to=receiverID.intValue();
				// A locked sender ends the whole loop with return, so receivers later in the list
				// are neither delivered to nor handed to background processing.
				if(server.isLocking(senderID)){
					server.sendMessage(from,new Message(100,id_to,null,"无法与您交流，因为您现在被禁止与任何人交流，可能的原因是您正在参加某场考试。",m.msgTag));
					return;
				}
				if(server.isLocking(id_to)){
					server.sendMessage(from,new Message(100,id_to,null,"无法与您交流，因为他被禁止与任何人交流，可能的原因是他正在参加某场考试。",m.msgTag));
				}else{
					String userState="";
					if(!userState.equals("")){
						userState="他/她说："+userState;
					}
					// Both flags only test whether the tag key is present; the tag values are
					// ignored.
					boolean isSystemSimulate=m.msgTag.containsKey("系统模拟");
					boolean isFlowSMS=m.msgTag.containsKey("工作流提醒");
					if(User.PermitReceiveSMS(id_to, isSystemSimulate, isFlowSMS, 0)){
						server.sendMessage(from,new Message(100,receiverID,null,"不在线，您的留言已经以短信的方式发送到对方的手机上。<br>"+userState,m.msgTag));
					}
					else{
						server.sendMessage(from,new Message(100,receiverID,null,"不在线，您无法得到及时的回复。当他/她上线时会看到您的留言。<br>"+userState,m.msgTag));
					}
				}
			}else{	
				ArrayList comefrom=new ArrayList();
				comefrom.add(senderID);
				
				ServerAction.BackgroundProcess(2, new Object[]{m,receiverID,true});
				
				server.sendMessage(receiverSession,new Message(110,0,comefrom,m.msgBody,m.msgTag));
			}
		}
	}
}
