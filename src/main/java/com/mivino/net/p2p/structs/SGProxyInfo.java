/*
 * Proxy settings: the proxy address, fixed 64-byte user and password buffers, and a proxy kind
 * stored as an int. The kind is meant to take one of the PROXY_ constants, and it starts at 0,
 * which is PROXY_NONE.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;
import com.mivino.net.p2p.rudp.SGRudpAddress;

public class SGProxyInfo implements SGStreamObject {
	public static final int PROXY_NONE = 0;
	public static final int PROXY_SOCKS4 = 1;
	public static final int PROXY_SOCKS5 = 2;
	public static final int PROXY_HTTPCONNECT = 3;
	public static final int PROXY_HTTPTUNNEL = 4;
	
	public SGRudpAddress addrProxy = null;
	public byte[] szUser = new byte[64];
	public byte[] szPassword = new byte[64];
	public int eType = 0;// { PROXY_NONE = 0, PROXY_SOCKS4, PROXY_SOCKS5, PROXY_HTTPCONNECT, PROXY_HTTPTUNNEL }
	
	public void serializeFrom(SGByteStream is) {
		
	}
	
	public void serializeTo(SGByteStream os) {
		
	}
}
