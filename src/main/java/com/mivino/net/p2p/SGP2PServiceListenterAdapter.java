/*
 * Implements every SGP2PServiceListenter callback with an empty body, so a subclass overrides only
 * the events it handles. Some parameter names differ from the interface, but overriding matches on
 * parameter types alone, so these methods still override.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IOError;
import com.mivino.net.p2p.structs.SGP2PStatus;

public class SGP2PServiceListenterAdapter implements SGP2PServiceListenter {

    @Override
    public void onProgress(String remotrUser, SGP2PStatus status) {
    }

    @Override
    public void onP2PConnect(IOError error, String RemoteUser, short ChannelId, SGP2PSession session) {
    }

    @Override
    public void onP2PError(IOError error, String RemoteUser, short ChannelId, SGP2PSession inSession) {
    }

    @Override
    public int onP2PReceive(IOError error, String RemoteUser, short ChannelId,
            SGP2PSession session, byte[] buffer, int offset, int length) {
            // The default result is 0 whatever the error, buffer or length, so unless overridden
            // every received buffer is answered with 0.
            return 0;
    }

    @Override
    public void onP2PSend(IOError error, String RemoteUser, short ChannelId, SGP2PSession session) {
    }

    @Override
    public void onP2PTimer(String RemoteUser, short ChannelId, SGP2PSession session, int event, Object data) {
    }

    @Override
    public void onP2PUnrecvTimer(IOError error, String RemoteUser, short ChannelId, SGP2PSession inSession) {
    }

    @Override
    public void onP2PUnsendTimer(IOError error, String RemoteUser, short ChannelId, SGP2PSession inSession) {
    }
}
