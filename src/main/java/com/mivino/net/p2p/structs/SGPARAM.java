/*
 * Holds the UDP server address and port, defaulting to null and 0.
 */
package com.mivino.net.p2p.structs;

public class SGPARAM {
	public String UdpSrvAddr = null;
	public int UdpSrvPort = 0;
}
