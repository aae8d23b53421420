/*
 * Callback interface for service-level P2P events. Each per-peer callback identifies the peer by
 * remote user name and channel id together with the session and, for most, an IOError result.
 * onProgress instead reports the SGP2PStatus reached for a remote user.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IOError;
import com.mivino.net.p2p.structs.SGP2PStatus;

public interface SGP2PServiceListenter {
    public void onP2PSend(com.mivino.ioframe.IOError error, String remoteUser, short channelId, SGP2PSession session);

    /**
     * Unlike the other callbacks, this one returns an int and receives an offset and length into
     * buffer rather than the whole array.
     */
    public int onP2PReceive(IOError error, String remoteUser, short channelId, SGP2PSession inSession, byte[] buffer,
            int offset, int length);

    public void onP2PTimer(String RemoteUser, short ChannelId, SGP2PSession session, int event, Object data);

    public void onP2PConnect(com.mivino.ioframe.IOError error, String remoteUser, short channelId, SGP2PSession inSession);

    public void onP2PError(com.mivino.ioframe.IOError error, String remoteUser, short channelId, SGP2PSession inSession);

    public void onP2PUnsendTimer(com.mivino.ioframe.IOError error, String remoteUser, short channelId, SGP2PSession session);

    public void onP2PUnrecvTimer(com.mivino.ioframe.IOError error, String remoteUser, short channelId, SGP2PSession session);

    public void onProgress(String remotrUser, SGP2PStatus status);
}
