/*
 * Data holder for a UDP connect callback: remote user, numeric and object parameters, and an
 * IOError result.
 */
package com.mivino.net.p2p.structs;

import com.mivino.ioframe.IOError;

public class SGCallbackUdpConnectT {
	public String strRemoteUser;
	public long lParam;
	public IOError nError;
	public Object oParam;   
}
