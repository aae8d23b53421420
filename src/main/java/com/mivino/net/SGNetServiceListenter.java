/*
 * Callbacks a network service makes to report channel errors, connects, accepts, received data,
 * completed sends, and receive, send and timer timeouts. Every method receives the session
 * involved.
 */
package com.mivino.net;

import java.net.SocketAddress;

public interface SGNetServiceListenter {
    void onChannelError(SGNetError errCode, SGNetSession session);
	void onTimer(int event, Object data);

	void onChannelConnect(SGNetError errCode, SGNetSession session);
    void onAccept(SGNetError errCode, SGNetSession acceptSession, SGNetSession session);
	
    /**
     * One overload also carries a command code split out of the received data.
     */
    int onChannelRecv(SGNetError errCode, SGNetSession acceptSession,
            int cmd, byte[] buf, int size);
    int onChannelRecv(SGNetError errCode, SGNetSession acceptSession,
            byte[] buf, int size);
    void onChannelRecvFrom(SGNetError errCode, SGNetSession acceptSession,
            byte[] buf, int size, SocketAddress remote);  
	void onChannelSend(SGNetError errCode, SGNetSession session);

	void onChannelUnrecvTimer(SGNetError errCode, SGNetSession session);
	void onChannelUnsendTimer(SGNetError errCode, SGNetSession session);
	void onChannelTimer(SGNetSession session, int event, Object data);
}
