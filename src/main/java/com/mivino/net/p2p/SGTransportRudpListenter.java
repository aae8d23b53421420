/*
 * Callbacks a rudp transport uses to report that it connected or failed with an error.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGP2PError;

public interface SGTransportRudpListenter
{
	public void TransportRudpOnConnected();
	public void TransportRudpOnError(SGP2PError iError);
}
