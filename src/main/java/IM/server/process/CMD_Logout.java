/*
 * Ends the sending session through server.Logout; the message content is not read.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;

import org.apache.mina.protocol.ProtocolSession;

public class CMD_Logout extends MessageProcess
{
	@Override
	public void process(Server server ,ProtocolSession from, Message m)
	{					
		server.Logout(from);
	}

}
