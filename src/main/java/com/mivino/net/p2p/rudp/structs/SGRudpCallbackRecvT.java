/*
 * Holds a long handle, an SGRudpError, long and Object parameters and one SGRudpInPacket as public
 * fields, with no methods.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.net.p2p.rudp.SGRudpError;

public class SGRudpCallbackRecvT
{
	public long hRudp;
	public SGRudpError nError;
	public long lParam;
	public Object oParam;
	public SGRudpInPacket Data;
}
