/*
 * Holds a long handle, an SGRudpError, an Object oSendParam, and long and Object parameters as
 * public fields, with no methods.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.net.p2p.rudp.SGRudpError;

public class SGRudpCallbackSendT
{
	public long hRudp;
	public SGRudpError nError;
	public Object oSendParam;
	public long lParam;
	public Object oParam;
}
