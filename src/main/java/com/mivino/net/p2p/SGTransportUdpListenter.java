/*
 * Callbacks through which a UDP transport reports that it connected or disconnected with an error.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGP2PError;

public interface SGTransportUdpListenter {
    void OnTransportUdpConnected();

    void OnTransportUdpDisconnected(SGP2PError iErr);
}
