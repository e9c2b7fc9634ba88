/*
 * Supplies the MINA protocol layer with a codec factory and a ServerSessionHandler, both created
 * once per provider and returned on every call.
 */
package IM.server;

import IM.coder.WiseIMProtocolCodecFactory;

import org.apache.mina.protocol.ProtocolCodecFactory;
import org.apache.mina.protocol.ProtocolHandler;
import org.apache.mina.protocol.ProtocolProvider;

/**
 * 协议提供类
 */

public class ServerProtocolProvider implements ProtocolProvider {

    WiseIMProtocolCodecFactory CODEC_FACTORY = new WiseIMProtocolCodecFactory();
    ProtocolHandler HANDLER;

    /**
     * The handler is bound to the given Server when the provider is built.
     */
    public ServerProtocolProvider(Server server) {
        HANDLER = new ServerSessionHandler(server);
    }

    public ProtocolCodecFactory getCodecFactory() {
        return CODEC_FACTORY;
    }

    public ProtocolHandler getHandler() {
        return HANDLER;
    }
}
