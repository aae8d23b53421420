/*
 * Data holder for a UDP receive callback, carrying the received bytes with a separate length field
 * beside the remote user, parameters and IOError.
 */
package com.mivino.net.p2p.structs;

import com.mivino.ioframe.IOError;

public class SGCallbackUdpRecvT {
	public String strRemoteUser;
	public long lParam;
	public IOError nError;
	public byte[] Data;
	public long lLen;
	public Object oParam; 
}
