/*
 * Callbacks through which a TCP transport reports that its link came up or failed.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGP2PError;

public interface SGTransportTcpListenter {
    void TransportTcpOnConnected();

    void TransportTcpOnError(SGP2PError reason);
}
