/*
 * No-op implementation of the UDP transport callbacks, so subclasses override only the events they
 * handle.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGP2PError;

public class SGTransportUdpListenterAdapter implements SGTransportUdpListenter {
    public void OnTransportUdpConnected(){}

    public void OnTransportUdpDisconnected(SGP2PError iErr){}
}
