/*
 * Forces a login for the reported ID. The sending session unconditionally replaces any earlier
 * entry in both ID maps, any parked entry in TempID2SessionMap is dropped, and a type 280 reply
 * goes back to the new session.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;
import IM.server.ServerAction;
import IM.util.ZDataParser;

import java.util.ArrayList;

import org.apache.mina.protocol.ProtocolSession;

public class CMD_TellServerMyIDAgain extends MessageProcess{
	public void process(Server server, ProtocolSession from, Message m) {
		String fileCommandTip="";
		ZDataParser dp=null;
		Integer myID=null;
		ProtocolSession oldSession=null;
		ArrayList TO=null;
		
		dp=new ZDataParser(m.msgBody);
		//客户端告诉服务器自己的Session，地址，ID
		ServerAction.clientHomeURLMap.put(dp.get("homeurl",""),"");
		myID=new Integer(dp.get("userid",-1));
		oldSession=server.ID2Session(myID);//看看是否已经处于在线状态

		//如果是重复投递本命令，就登记本台机器，替换原先的登录
		server.ID2SessionMap.put(myID, from);
		server.Session2IDMap.put(from, myID);
		server.imLog("ID="+myID+"强制要在"+from.getRemoteAddress()+"上登录，服务器允许他登录");
		//临时表中有此ID时，将其从临时表中移除
		if(server.TempID2SessionMap.containsKey(myID)){
			server.TempID2Session(myID);
			server.TempID2SessionMap.remove(myID);
		}
		TO=new ArrayList();
		TO.add(new Integer(m.msgSender));
		server.imLog("服务器回复"+from.getRemoteAddress()+"一个允许登录的命令");
		server.sendMessage(from,new Message(280,0,TO,""));
	}
}
