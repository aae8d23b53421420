/*
 * Holds a long handle, an SGRudpError and two long parameters as public fields, with no Object
 * field and no methods.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.net.p2p.rudp.SGRudpError;

public class SGRudpCallbackRecvNoticeT
{
	public long hRudp;
	public SGRudpError nError;
	public long lParam;
	public long wParam;
}
