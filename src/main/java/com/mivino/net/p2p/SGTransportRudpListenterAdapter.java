/*
 * Empty implementation of both listener callbacks, so a subclass overrides only the ones it needs.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGP2PError;

public class SGTransportRudpListenterAdapter implements SGTransportRudpListenter
{
	@Override
	public void TransportRudpOnConnected()
	{
	}

	@Override
	public void TransportRudpOnError(SGP2PError iError)
	{	
	}
}
