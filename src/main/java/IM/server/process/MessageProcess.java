/*
 * Common contract for command handlers, each given the server, originating session and message.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;

import org.apache.mina.protocol.ProtocolSession;

public abstract class MessageProcess {

	public abstract void process(Server server, ProtocolSession from, Message m);
}
