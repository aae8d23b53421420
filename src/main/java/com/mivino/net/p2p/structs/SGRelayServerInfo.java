/*
 * Relay server description: socket address, UDP or TCP type, and the two auth codes. equals casts
 * both addresses to InetSocketAddress and requires the address, type and both auth codes to match.
 * The int RELAY_ constants sit beside the enum-typed field.
 */
package com.mivino.net.p2p.structs;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class SGRelayServerInfo {	
	public static final int RELAY_UDP = 0; 
	public static final int RELAY_TCP = 1;
	
	public SocketAddress address;
	public SGRelayServerType type;
	public String srcAuthCode;
	public String dstAuthCode;

	public boolean equals(Object other) {
		if (other instanceof SGRelayServerInfo) {
			SGRelayServerInfo rsi = (SGRelayServerInfo)other;
			return ((InetSocketAddress)this.address).equals((InetSocketAddress)rsi.address) && this.type == rsi.type
					&& this.srcAuthCode.equals(rsi.srcAuthCode) && this.dstAuthCode.equals(rsi.dstAuthCode);
		}
		
		return false;
	}
}
