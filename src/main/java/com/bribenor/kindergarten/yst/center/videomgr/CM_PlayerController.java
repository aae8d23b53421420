/*
 * Runs up to four video channels at once, each held in a fixed PlayerData slot shown in a 2x2 grid
 * of MonitorViews. A channel is first placed in a free slot as INIT by addChannelToController.
 * displayAllChannel then binds each slot to its grid view and starts the connection. Connect,
 * disconnect, error and frame callbacks from the video manager are routed by channel key to the
 * slot's view. The "current" operations (stream model, frame rate, PTZ, snapshot, recording,
 * listening) act on playerList[currentIndex]. A stream-type change disconnects and then reconnects
 * the slot after a delay through an internal Handler, and clearing a slot cancels that pending
 * reconnect.
 */
package com.bribenor.kindergarten.yst.center.videomgr;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mivino.ioframe.IOSession;
import com.mivino.monitor.center.audiomgr.CM_AudioManager;
import com.mivino.monitor.center.audiomgr.CM_AudioManagerListener;
import com.mivino.monitor.center.devmgr.CM_DevManager;
import com.mivino.monitor.center.devmgr.CM_DevManagerListener;
import com.mivino.monitor.center.devmgr.CM_Dvs_Data;
import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.monitor.center.videomgr.CM_VideoManager;
import com.mivino.monitor.center.videomgr.CM_VideoManagerListener;
import com.mivino.monitor.center.videomgr.VideoData;
import com.mivino.monitor.center.videomgr.VidoeError;
import com.mivino.monitor.util.CM_Channel;
import com.mivino.monitor.util.CM_Device;
import com.mivino.monitor.util.CM_DeviceGroup;
import com.mivino.net.SGNetResult;
import com.bribenor.kindergarten.yst.sdkdevcenter.CM_SDKDevResCenter;

import java.util.HashMap;

public class CM_PlayerController implements
        CM_VideoManagerListener,
        CM_DevManagerListener {

    private static final String tag = "CMPlayerController";
    /**
     * Sizes playerList and matches the 2x2 grid walked in displayAllChannel.
     */
    private static final int MAX_MONITOR_NUM = 4;

    private static final int MSG_BASE = 20;
    /**
     * Code for the delayed reconnect message, here 20 + 1 = 21.
     */
    private static final int MSG_RECONNECT_CHANNEL = MSG_BASE + 1;

    private CM_VideoManager videoManager;
    private CM_DevManager devManager;
    private CM_AudioManager audioManager;
    /**
     * The slots are created once in the constructor and never replaced. Clearing a slot resets its
     * fields in place, so every entry stays non-null.
     */
    private PlayerData[] playerList;
    /**
     * Index into playerList used by every "current" method, so it must stay within 0..3.
     */
    private int currentIndex = 0;
    private CM_SDKDevResCenter mAppRes;
    /**
     * At most one channel is listened to at a time: Listen refuses while this is set, and
     * stopListen clears it.
     */
    public CM_Channel listenningChannel = null;
    /**
     * Kept with listenningChannel because stopListen must pass the same caller that started the
     * listen.
     */
    private CM_Constants.UI_MODULE_ID listenCaller = null;

    public CM_PlayerController(CM_SDKDevResCenter sdkDevCenter) {
        mAppRes = sdkDevCenter;
        videoManager = mAppRes.getCenterController().getVideoManager();
        devManager = mAppRes.getCenterController().getDevManager();
        audioManager = mAppRes.getCenterController().getListenManager();
        playerList = new PlayerData[MAX_MONITOR_NUM];
        for (int i = 0; i < MAX_MONITOR_NUM; i++) {
            playerList[i] = new PlayerData();
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        // Only the upper bound is asserted, and only when assertions are enabled.
        assert currentIndex < MAX_MONITOR_NUM;
        this.currentIndex = currentIndex;
    }

    /**
     * Any state other than IDLE counts, including INIT, even before a connect was issued.
     */
    public boolean isRealMonitor(long key) {
        PlayerData data = findPlayerData(key);
        return data != null && data.status != PlayerData.MonitorStatus.IDLE;
    }

    /**
     * Returns false when the key is already in a slot or no slot is free. A slot is free only when
     * it is IDLE with no channel. The current slot is tried first. caller and player are left
     * untouched, so displayAllChannel will skip the slot until a caller is set.
     */
    public boolean addChannelToController(CM_Channel channel) {
        //判断通道是否已经存在
        PlayerData playerData = findPlayerData(channel.getKey());
        if (playerData == null) {
            //如果播放器空闲优先添加对应的播放器
            playerData = playerList[currentIndex];
            if (playerData.status == PlayerData.MonitorStatus.IDLE && playerData.channel == null) {
                playerData.channel = channel;
                playerData.status = PlayerData.MonitorStatus.INIT;
                return true;
            }

            //优先添加当前播放器，当前播放器没有空闲就添加到任意的空闲的播放器中
            for (PlayerData p : playerList) {
                if (p.status == PlayerData.MonitorStatus.IDLE && p.channel == null) {
                    p.channel = channel;
                    p.status = PlayerData.MonitorStatus.INIT;
                    return true;
                }
            }

        }
        return false;
    }

    // 获取播放设备的总数
    public int monitoringNum() {
        int r = 0;
        for (PlayerData data : playerList) {
            // Relies on the enum's declared order: states at or after CONNECTING count, and INIT
            // and IDLE are expected before it.
            if (data.status.ordinal() >= PlayerData.MonitorStatus.CONNECTING.ordinal()
                    && data.channel != null) {
                r++;
            }
        }
        return r;
    }

    private void removeChannelFromController(CM_Channel channel) {
        PlayerData data = findPlayerData(channel.getKey());
        if (data != null) {
            clearPlayerData(data);
        }
    }

    private void removeAllChannel() {
        // Clears every slot, whatever its state, without disconnecting anything.
        for (int i = (MAX_MONITOR_NUM - 1); i >= 0; i--) {
            PlayerData data = playerList[i];
            clearPlayerData(data);
        }
    }

    /**
     * Slot i maps to grid row i/2+1 and column i-(row-1)*2+1. For example, i=2 gives row 2, column
     * 1 and i=3 gives row 2, column 2, so monitorViews needs rows 1 and 2, each with columns 1 and
     * 2. Views are bound before the empty-slot check, so every slot gets its view.
     */
    public void displayAllChannel(HashMap<Integer, HashMap<Integer, MonitorView>> monitorViews) {
        if (null != monitorViews) {
            for (int i = 0; i < MAX_MONITOR_NUM; i++) {
                PlayerData data = playerList[i];
                int row = i / 2 + 1;
                int col = i - (row - 1) * 2 + 1;
                HashMap<Integer, MonitorView> temp = monitorViews.get(row);
                assert temp != null;
                data.player = temp.get(col);
                if (data.channel == null || data.caller == null) {
                    continue;
                }
                switch (data.status) {
                    case INIT:
                        // INIT is the only state that issues a connect. The slot moves to
                        // CONNECTING, and the outcome arrives through onChannelConnectResponse.
                        videoManager.ChannelConnect(data.channel, data.caller, this);
                        devManager.addListener(this); // 可以添加2次
                        data.status = PlayerData.MonitorStatus.CONNECTING;
                        // 显示初始提示
                        data.player.showInitInfoText();
                        break;
                    case PAUSE:
                        // 打开监视,显示图像
                        data.status = PlayerData.MonitorStatus.MONITORING;
                        break;
                    case CONNECTING:
                    case MONITORING:
                        break;
                    default:
                        break;
                }
                data.player.showBackground(data.status);
                boolean isRecording = videoManager.isRecording(data.channel.getKey());
                if (isRecording) {
                    data.player.showRecordingStatusInfo(true);
                } else {
                    data.player.showRecordingStatusInfo(false);
                }
            }
        }
    }

    /**
     * CONNECTING slots are disconnected and returned to INIT, so the next displayAllChannel
     * reconnects them. MONITORING slots stay connected but lose their view, so onNotifyVideoData
     * drops their frames until PAUSE is turned back to MONITORING.
     */
    public void pauseAllChannel() {
        PlayerData data;
        for (int i = 0; i < MAX_MONITOR_NUM; i++) {
            data = playerList[i];
            if (data.channel == null || data.caller == null) {
                continue;
            }
            switch (data.status) {
                case CONNECTING:
                    videoManager.ChannelDisconnect(data.channel, data.caller, this);
                    data.status = PlayerData.MonitorStatus.INIT;
                    break;
                case MONITORING:
                    // 暂停，不显示图像
                    data.status = PlayerData.MonitorStatus.PAUSE;
                    data.player = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Linear search by channel key that returns the first match, or null when no slot holds it.
     */
    public PlayerData findPlayerData(long key) {
        for (PlayerData data : playerList) {
            if (data.channel != null && data.channel.getKey() == key) {
                return data;
            }
        }
        return null;
    }

    public PlayerData getPlayerDataByMonitorView(MonitorView monitorView) {
        // getPlayerData returns -1 when the view is not bound, which fails the range check and
        // yields null.
        int i = getPlayerData(monitorView);
        if (i >= 0 && i < MAX_MONITOR_NUM) {
            return playerList[i];
        }
        return null;
    }

    @SuppressWarnings("unused")
    private boolean contains(CM_Channel channel) {
        if (channel != null) {
            PlayerData data = findPlayerData(channel.getKey());
            return data != null;

        }
        return false;
    }

    /**
     * Slots missing a channel or caller are just cleared. The others go through closeMonitor so
     * that listening and recording stop first. The current selection then returns to slot 0.
     */
    public void closeAllMonitor() {
        PlayerData data;
        for (int i = 0; i < MAX_MONITOR_NUM; i++) {
            data = playerList[i];
            if (data.channel == null || data.caller == null) {
                clearPlayerData(data);
                continue;
            }
            closeMonitor(data.channel.getKey());
        }
        currentIndex = 0;
    }

    /**
     * Order matters: stop listening if this channel is the listened one, stop any recording and
     * reset its indicator, and disconnect if the slot is not IDLE. Only then is the slot cleared
     * and its view switched to the idle background.
     */
    public void closeMonitor(long key) {
        PlayerData data = findPlayerData(key);
        if (data.channel == null || data.caller == null) {
        } else {
            if (listenningChannel != null) {
                if (listenningChannel.getKey() == key) {
                    stopListen();
                }
            }
            boolean isRecording = videoManager.isRecording(key);
            if (isRecording) {
                videoManager.stopRecorder(key);
                if (data.player != null) {
                    data.player.showRecordingStatusInfo(false);
                }
            }
            if (isRealMonitor(data.channel.getKey())) {
                videoManager.ChannelDisconnect(data.channel, data.caller, this);
            }
        }
        clearPlayerData(data);

        // clearPlayerData keeps the player reference, so the cleared slot's view is still
        // reachable here.
        if (data.player != null) {
            data.player.showIdleBackGround();
        }
    }

    private int getPlayerData(MonitorView monitorView) {
        for (int i = 0; i < MAX_MONITOR_NUM; i++) {
            PlayerData data = playerList[i];
            if (data.player != null && monitorView.equals(data.player)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * On success the channel's stream settings are applied through SetConnectModel. On failure the
     * slot is freed for reuse. The view is told the result in both cases.
     */
    @Override
    public synchronized void onChannelConnectResponse(int result, long key, CM_Channel channel,
            CM_Constants.UI_MODULE_ID caller, IOSession ioSession) {

        PlayerData data = findPlayerData(key);
        if (data != null) {

            if (CM_DVS_Center_Error.valueOf(result) == CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS) {
                videoManager.SetConnectModel(data.channel, data.caller);
            } else {
                clearPlayerData(data);
            }

            if (data.player != null) {
                data.player.onChannelConnectResponse(result);
            }
        }
    }

    @Override
    public synchronized void onChannelDisconnetResponse(int result, long key,
            CM_Constants.UI_MODULE_ID caller) {
        PlayerData data = findPlayerData(key);
        if (data != null && data.player != null) {
            data.player.onChannelDisconnetResponse(result, caller);
        } else {
            // The RuntimeException is only passed to the log to print a stack trace; it is not
            // thrown.
            Log.e(tag, "onChannelDisconnetResponse error , data == null ",
                    new RuntimeException());
        }
        return;
    }

    @Override
    public synchronized void onChannelError(long key, VidoeError videoError) {
        PlayerData data = findPlayerData(key);
        if (data != null && data.player != null) {
            data.player.onChannelError(videoError);
        } else {
            Log.e(tag, "onChannelError error , data == null ", new RuntimeException());
        }
        return;
    }

    @Override
    public synchronized void onNotifyVideoData(long key, VideoData data) {
        PlayerData d = findPlayerData(key);
        // Frames for a slot without a view, such as one paused by pauseAllChannel, are dropped
        // here.
        if (d != null && d.player != null) {
            d.player.onNotifyVideoData(d, data);
        }
    }

    @Override
    public synchronized void onDevDataReady(int result) {
    }

    @Override
    public synchronized void onGetDeviceByID(int result, CM_Device device) {
        // 不处理

    }

    @Override
    public synchronized void onGetGroupByID(int result, CM_DeviceGroup group) {
        // 不处理

    }

    @Override
    public synchronized void onNotifyChannelNameChanged(CM_Channel channel, String channelName) {
        // 不处理

    }

    @Override
    public synchronized void onNotifyDeviceNameChanged(CM_Device device, String deviceName) {
        // 不处理

    }

    @Override
    public synchronized void onNotifyDeviceStatus(CM_Device device, CM_Constants.DEV_STATUS status) {
        PlayerData data;
        // Loops over the four slots. Any status other than DEV_NORMAL on the channel's parent
        // device stops listening on that channel, disconnects it and frees the slot. The view is
        // told the status in every case, since the slot keeps its player.
        for (int i = 0; i < 4; i++) {
            data = playerList[i];
            if (data.channel == null || data.caller == null) {
                continue;
            }
            CM_Device tempDev = data.channel.getParent();
            if (tempDev.equals(device)) {
                if (status != CM_Constants.DEV_STATUS.DEV_NORMAL) {
                    if (listenningChannel != null
                            && listenningChannel.getKey() == data.channel.getKey()) {
                        stopListen();
                    }

                    videoManager.ChannelDisconnect(data.channel, data.caller, this);
                    clearPlayerData(data);
                }

                if (data.player != null) {
                    data.player.onNotifyDeviceStatus(status);

                }
            }
        }

    }

    private void clearPlayerData(PlayerData data) {
        // Cancels a pending reconnect for this very slot; the message is matched by its obj, so a
        // freed slot is not reconnected later. caller and player are kept.
        handler.removeMessages(MSG_RECONNECT_CHANNEL, data);
        data.channel = null;
        data.status = PlayerData.MonitorStatus.IDLE;
        if (data.player != null) {
            data.player.setVideo_width(0);
            data.player.setVideo_height(0);
        }
    }

    public void SetCurrentChannelModel(int dataFlag) {

        PlayerData data = playerList[currentIndex];
        if (data == null || data.channel == null
                || data.status == PlayerData.MonitorStatus.IDLE) {
            return;
        }
        // t is the stream type that dataFlag calls for: dataFlag 2 gives (2>>1)=1 > 0, so t=0;
        // dataFlag 1 gives 0, so t=1. When it differs from the channel's current stream type, the
        // channel must be reconnected; otherwise the new flag is applied on the live connection.
        short t = (short) ((dataFlag >> 1) > 0 ? 0 : 1);
        if (data.channel.getStreamType() != t) {
            resetChannel(data, dataFlag);
            return;
        }
        data.channel.setDataFlag(dataFlag);
        videoManager.SetConnectModel(data.channel, data.caller);
        return;
    }

    private void resetChannel(PlayerData current, int dataFlag) {
        if (current.status == PlayerData.MonitorStatus.IDLE || current.channel == null) {
            return;
        } else {
            boolean isRecording = videoManager.isRecording(current.channel.getKey());
            if (isRealMonitor(current.channel.getKey())) {
                videoManager.ChannelDisconnect(current.channel, current.caller, this);
            }
            current.channel.setDataFlag(dataFlag);
            // The slot goes in obj so clearPlayerData can cancel this exact message. arg1 records
            // whether the channel was recording when the reset began. The 500 ms delay lets the
            // disconnect go out before the reconnect.
            Message msgSend = handler.obtainMessage(MSG_RECONNECT_CHANNEL, current);
            msgSend.arg1 = ((isRecording) ? 1 : 0);
            handler.sendMessageDelayed(msgSend, 500);
        }
    }

    public void SetCurrentChannelFrameRate(int frameValue) {
        PlayerData data = playerList[currentIndex];
        if (data == null || data.channel == null
                || data.status == PlayerData.MonitorStatus.IDLE) {
            return;
        } else {
            // Frame rate is applied on the live connection, with no reconnect.
            data.channel.setFrameRate(frameValue);
            videoManager.SetConnectModel(data.channel, data.caller);
        }
    }

    public boolean catchPicture(String filePath) {
        boolean bRet = false;
        PlayerData data = playerList[currentIndex];
        // Returns false when the current slot has no channel or no view.
        if (data == null || data.channel == null) {

        } else if (data.player == null) {

        } else {
            bRet = data.player.saveCurrentView(filePath);
        }
        return bRet;
    }

    public void controlCurrentPTZ(CM_Dvs_Data.PTZ_CTL_TYPE ptzCtlType) {
        PlayerData data = playerList[currentIndex];
        if (data == null || data.channel == null
                || data.status == PlayerData.MonitorStatus.IDLE) {
            return;
        }

        devManager.monSelChannelPtzCtrl(data.channel,
                CM_Dvs_Data.PTZ_CTL_TYPE.valueOf(ptzCtlType), 0);
    }

    public MonitorView getCurrentMonitorView() {
        // May be null when the current slot has no view bound or was paused.
        return playerList[currentIndex].player;
    }

    public void setCurrentMonitorView(MonitorView monitorView) {
        int i = getPlayerData(monitorView);
        setCurrentIndex(i);
    }

    public CM_Channel currentChannel() {
        return playerList[currentIndex].channel;
    }

    public PlayerData currentPlayerData() {
        return playerList[currentIndex];
    }

    public PlayerData.MonitorStatus currentStatus() {
        return playerList[currentIndex].status;
    }

    /**
     * i never changes, so the loop ends once count drops to 0 or below. Slots are closed in array
     * order: with count 2 and slots 0 and 2 active, slot 0 closes (count 1), then slot 2 closes
     * (count 0), and the loop breaks at slot 3. A count of 0 or less closes nothing.
     */
    public void closeMonitorByCount(long count) {
        int i = 0;
        for (PlayerData data : playerList) {
            if (count <= i) {
                break;
            }
            if (data.status != PlayerData.MonitorStatus.IDLE && data.channel != null) {
                closeMonitor(data.channel.getKey());
                count--;
            }
        }
    }

    public void closeCurrentMonitor() {
        PlayerData data = playerList[currentIndex];
        if (data == null || data.channel == null
                || data.status == PlayerData.MonitorStatus.IDLE) {
            return;
        } else {
            closeMonitor(data.channel.getKey());
        }
    }

    /**
     * Reconnects every slot with a channel, caller and view, whatever its status, including ones
     * already MONITORING.
     */
    public void reConnectAllChannel() {
        PlayerData data;
        for (int i = 0; i < MAX_MONITOR_NUM; i++) {
            data = playerList[i];
            if (data.channel == null || data.caller == null || data.player == null) {
            } else {
                videoManager.ChannelConnect(data.channel, data.caller, this);
                devManager.addListener(this);
                data.status = PlayerData.MonitorStatus.CONNECTING;
                // 显示背景
                data.player.showBackground(data.status);
                data.player.showInitInfoText();
            }
        }
    }

    /**
     * True when any slot is non-IDLE, INIT included.
     */
    public boolean isMonitorInBackground() {
        for (int i = 0; i < MAX_MONITOR_NUM; i++) {
            PlayerData data = playerList[i];
            if (data.channel != null && isRealMonitor(data.channel.getKey())) {
                return true;
            }
        }
        return false;
    }

    public boolean isRecording() {
        boolean isRecording = false;
        PlayerData data = playerList[currentIndex];
        if (data == null || data.channel == null || data.player == null) {

        } else if (isRealMonitor(data.channel.getKey())) {
            // Recording is only queried for a non-IDLE current slot that has a view.
            isRecording = videoManager.isRecording(data.channel.getKey());
        }
        return isRecording;
    }

    public void startRecorder(String filePath) {

        PlayerData data = playerList[currentIndex];
        if (data == null || data.channel == null || data.player == null) {

        } else if (isRealMonitor(data.channel.getKey())) {
            videoManager.startRecorder(data.channel.getKey(), filePath);
            // Start time in epoch milliseconds; stopRecorder resets it to 0.
            data.recordingStartDate = System.currentTimeMillis();

            data.player.showRecordingStatusInfo(true);
        }
    }

    public void stopRecorder() {
        PlayerData data = playerList[currentIndex];
        if (data == null || data.channel == null || data.player == null) {

        } else {
            // Stops regardless of the slot's status, so it also runs on an IDLE slot that still
            // has a view and a channel.
            videoManager.stopRecorder(data.channel.getKey());
            data.recordingStartDate = 0;

            data.player.showRecordingStatusInfo(false);
        }
    }

    public String getCurrentRecorderFileName() {
        PlayerData data = playerList[currentIndex];
        String fileName = null;
        if (data == null || data.channel == null || data.player == null) {

        } else {
            fileName = videoManager.getRecorderFileName(data.channel.getKey());
        }
        return fileName;
    }

    public boolean Listen(CM_AudioManagerListener audioListener) {
        boolean bRet = false;
        PlayerData data = playerList[currentIndex];
        if (data == null || data.channel == null || data.player == null) {
            return bRet;
        }
        if (isRealMonitor(data.channel.getKey())) {

            // 检查有没有监对讲
            if (listenningChannel != null) {
                return bRet;
            }
            // The fields are claimed before startListen and rolled back on any result other than
            // HR_SUCCESS.
            listenningChannel = data.channel;
            listenCaller = data.caller;
            SGNetResult nhRet = audioManager.startListen(data.channel, data.caller, audioListener);
            if (SGNetResult.HR_SUCCESS == nhRet) {
                bRet = true;
            } else {
                bRet = false;
                listenningChannel = null;
                listenCaller = null;
            }
        }

        return bRet;
    }

    public boolean isListenning() {
        boolean bRet = false;
        if (listenningChannel != null) {

            bRet = audioManager.isListenning(listenningChannel);
        }
        return bRet;
    }

    public void stopListen() {
        if (listenningChannel != null) {

            // Both fields are cleared afterwards even when nothing was being listened to, so
            // calling this twice does no harm.
            audioManager.stopListen(listenningChannel, listenCaller);
        }
        listenCaller = null;
        listenningChannel = null;

    }

    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so the
     * controller must be created on a Looper thread such as the main thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECONNECT_CHANNEL:
                    PlayerData data = (PlayerData) msg.obj;
                    // Reconnects with the data flag set in resetChannel. The result comes back
                    // through onChannelConnectResponse like any other connect.
                    videoManager.ChannelConnect(data.channel, data.caller, CM_PlayerController.this);
                    devManager.addListener(CM_PlayerController.this);
                    data.status = PlayerData.MonitorStatus.CONNECTING;
                    boolean isRecording = (msg.arg1 > 0);
                    if (isRecording) {

                    } else {

                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };
}
