/*
 * Plain holder for one relay server's transport type, address and two auth code strings.
 */
package com.mivino.net.p2p;

import java.net.SocketAddress;

public class SGRelayServerInfo{
	public SGRelayServerType type;
	public SocketAddress address;
	public String srcAuthCode;
	public String dstAuthCode;
}
