/*
 * Accepts ping messages and does nothing with them; no reply is sent.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;

import org.apache.mina.protocol.ProtocolSession;

public class CMD_Ping extends MessageProcess
{
	@Override
	public void process(Server server ,ProtocolSession from, Message m)
	{	
	}

}
