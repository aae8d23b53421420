/*
 * No-op implementation of the TCP transport callbacks, so a sink overrides only the events it
 * needs.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGP2PError;

public class SGTransportTcpListenterAdapter implements SGTransportTcpListenter {
    public void TransportTcpOnConnected(){}

    public void TransportTcpOnError(SGP2PError reason){}
}
