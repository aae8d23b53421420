/*
 * Declares the service side of the P2P layer. A service is started on an IOService with a local
 * host, port and mode, and takes a listener and a gateway probe address. It creates and disposes
 * sessions and reports local network info per peer.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IOService;

import java.net.SocketAddress;

public interface SGP2PService {

	boolean dispose(SGP2PSession session);

	public void remoteUserOffline(String RemoteUser);

	public SocketAddress getGatewayAddress();

    public byte[] getLocalNetInfo(String RemoteUser, short ChannelId);

    boolean setListenter(SGP2PServiceListenter listener);

	public boolean setProbeGatewayAddressParam(String host, int port);

	public boolean setProbeGatewayAddressParam(SocketAddress addr);

    public boolean stop();

    public boolean start(IOService ioService, String localHost, int localPort, int mode);

    public SGP2PSession createConnect();
}
