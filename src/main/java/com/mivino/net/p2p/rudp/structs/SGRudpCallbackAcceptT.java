/*
 * Groups a long handle, an SGRudpError, long and Object parameters and an SGRudpCSockAddr as
 * public fields, with no methods.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.net.p2p.rudp.SGRudpCSockAddr;
import com.mivino.net.p2p.rudp.SGRudpError;

public class SGRudpCallbackAcceptT
{
	public long hRudp;
	public SGRudpError nError;
	public long lParam;
	public SGRudpCSockAddr addr;
	public Object oParam;
}
