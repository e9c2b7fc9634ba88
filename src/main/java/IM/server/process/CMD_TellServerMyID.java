/*
 * Registers a client's user ID from the homeurl, userid and ispushclient fields of the message
 * body. Push clients are appended to a per-ID list of push sessions and handling stops there.
 * Otherwise, if the ID already has a session, the new session is parked in TempID2SessionMap and
 * the earlier session gets a type 260 query with the newcomer's host details. If not, both ID maps
 * are filled and the new session gets a type 280 reply. CMD_TellServerMyIDAgain later clears the
 * parked entry.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;
import IM.server.ServerAction;
import IM.util.ZDataParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.mina.protocol.ProtocolSession;

public class CMD_TellServerMyID extends MessageProcess{
	public void process(Server server, ProtocolSession from, Message m) {
		String fileCommandTip="";
		ZDataParser dp=null;
		Integer myID=null;
		ProtocolSession oldSession=null;
		ArrayList TO=null;
		
		dp=new ZDataParser(m.msgBody);
		//客户端告诉服务器自己的Session，地址，ID
		Server.setHomeURL(dp.get("homeurl",""));																									
		ServerAction.clientHomeURLMap.put(dp.get("homeurl",""),"");
		// A missing userid falls back to -1, which is then used as a map key like any other ID.
		myID=new Integer(dp.get("userid",-1));
		
		boolean isPushClient=Boolean.valueOf(dp.get("ispushclient", "false")).booleanValue();									
		if(isPushClient){//如果是PUSHClient，就登记在Push列表中
			// One ID may hold several push sessions, so its list is created on first sight and
			// appended to afterwards.
			if(!server.PushID2SessionMap.containsKey(myID)){
				ArrayList list=new ArrayList();
				server.PushID2SessionMap.put(myID, list);
			}
			((ArrayList)server.PushID2SessionMap.get(myID)).add(from);
			server.PushSession2IDMap.put(from, myID);
			return;
		}
		
		server.imLog("ID="+myID+"向服务器报告地址："+from.getRemoteAddress());
		oldSession=server.ID2Session(myID);//看看是否已经处于在线状态
		if(oldSession!=null){//已经在线了，那么就向先前登录的机器询问是否允许重复登录
			server.TempID2SessionMap.put(myID, from);//先放进临时表
			TO=new ArrayList();
			TO.add(myID);
			HashMap tag=new HashMap();
			InetAddress addr=((InetSocketAddress)from.getRemoteAddress()).getAddress();
			tag.put("hostname", addr.getHostName());
			tag.put("hostaddress", addr.getHostAddress());
			server.imLog("ID="+myID+"已经在"+oldSession.getRemoteAddress()+"上登录了，他要在另一台机器"+from.getRemoteAddress()+"/"+from.getRemoteAddress()+"上登录，向先前登录的机器询问允许否");
			server.sendMessage(oldSession,new Message(260,0,TO,from.getRemoteAddress()+"/"+from.getRemoteAddress(),tag));
		}
		else{//尚未在线，服务器允许他登录
			server.imLog("ID="+myID+"要在"+from.getRemoteAddress()+"上登录，服务器允许他登录");
			server.ID2SessionMap.put(myID, from);
			server.Session2IDMap.put(from, myID);
			TO=new ArrayList();
			TO.add(new Integer(m.msgSender));
			server.sendMessage(from,new Message(280,0,TO,""));
		}
	}
}
