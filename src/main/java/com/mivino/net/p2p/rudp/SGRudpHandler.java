/*
 * Per-session callbacks that a session delivers to the handler registered through
 * SGRudpSession.setHandler. Each callback carries the error code and session handle; onRecv also
 * receives the data range and returns an int, and OnTimer receives the event id and context.
 */
package com.mivino.net.p2p.rudp;

public interface SGRudpHandler {

public void onConnect(final SGRudpError error, final long hRudp);
	
	public int  onRecv(final SGRudpError nError, final long hRudp, final byte[] buf, final int off, final int len);
	
	public void onSend(final SGRudpError error, final long hRudp);
	
	public void onError(final SGRudpError error, final long hRudp);
	
	public void onUnrecvTimer(final SGRudpError error, final long hRudp);
	
	public void onUnsendTimer(final SGRudpError error, final long hRudp);

	public void OnTimer(final long hRudp, final int event, final Object context);
}
