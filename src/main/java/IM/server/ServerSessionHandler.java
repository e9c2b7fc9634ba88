package IM.server;

import IM.client.Message;

import org.apache.mina.protocol.ProtocolHandlerAdapter;
import org.apache.mina.protocol.ProtocolSession;

/**
 * Hands each message a client sends to the IM server, and logs out a client whose connection
 * ends.
 */
public class ServerSessionHandler extends ProtocolHandlerAdapter {

	private final Server server;

	public ServerSessionHandler(Server server) {
		this.server = server;
	}

	public void messageReceived(ProtocolSession session, Object message) {
		server.ParseMessage(session, (Message) message);
	}

	public void sessionClosed(ProtocolSession session) {
		server.Logout(session);
	}

	public void exceptionCaught(ProtocolSession session, Throwable cause) {
		server.imLog("与" + session.getRemoteAddress() + "的连接出错：" + cause.getMessage());
		session.close();
	}
}
