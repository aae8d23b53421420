package com.bribenor.kindergarten.yst.center.videomgr;

import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.util.CM_Channel;

/**
 * One player slot: the channel it plays, who asked for it, the view it shows on and where it is
 * in its life. A slot is free while it is IDLE and has no channel.
 */
public class PlayerData {

    /**
     * Order matters: monitoringNum counts CONNECTING and every status declared after it.
     */
    public enum MonitorStatus {
        IDLE,
        INIT,
        CONNECTING,
        MONITORING,
        PAUSE
    }

    public CM_Channel channel = null;
    public CM_Constants.UI_MODULE_ID caller = CM_Constants.UI_MODULE_ID.CM_CLIENT_UI_ID;
    public MonitorView player = null;
    public MonitorStatus status = MonitorStatus.IDLE;
    public long recordingStartDate = 0;
}
