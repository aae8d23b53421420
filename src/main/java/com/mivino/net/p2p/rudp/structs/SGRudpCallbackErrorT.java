/*
 * Holds the same four public fields as SGRudpCallbackConnectT (handle, error, long and Object),
 * with no methods.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.net.p2p.rudp.SGRudpError;

public class SGRudpCallbackErrorT
{
	public long hRudp;
	public SGRudpError nError;
	public long lParam;
	public Object oParam;
}
