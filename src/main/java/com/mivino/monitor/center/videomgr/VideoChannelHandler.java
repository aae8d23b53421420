/*
 * Runs one video channel over a TCP session. start() creates and connects the session. onConnect()
 * sends an authentication PDU. onReceive() frames each PDU by its 4-byte header of command and
 * length, inflates compressed ones, and hands them to handlePdu(). Task responses start the
 * heartbeat, data PDUs are pushed to the video service, and big-data packets are reassembled
 * before going the same way. All session callbacks share the decode thread's lock once start() has
 * run, and failures are retried through timer event 2 until the retry count runs out.
 */
package com.mivino.monitor.center.videomgr;

import android.util.Log;

import com.mivino.ioframe.IOError;
import com.mivino.ioframe.IOHandlerAdapter;
import com.mivino.ioframe.IOSession;
import com.mivino.ioframe.IOSessionType;
import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.monitor.util.CM_Channel;
import com.mivino.net.SGNetResult;
import com.mivino.util.SGAssert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class VideoChannelHandler extends IOHandlerAdapter {

    private String tag = "VideoChannelHandler";
    private IOSession videoSession = null;
    private CM_VideoService videoService;
    /**
     * Channel identifier used for every lookup in the video service and for registering with the
     * decode thread.
     */
    private long channel_key;
    /**
     * Borrowed from the decode thread in start(), so lock() and unlock() do nothing before the
     * first successful start().
     */
    private ReentrantLock locker;

    /**
     * Counts timer-driven reconnects; reset to 0 when the server accepts the task in
     * onNewTaskResponse.
     */
    private int reconnetNum = 0;
    /**
     * Set by the first key frame and never cleared here; until then every non-key frame is
     * dropped.
     */
    private boolean recieveKey = false;
    /**
     * Width and height of the last key frame, reused for the non-key frames that follow it.
     */
    int width = 0;
    int height = 0;

    /**
     * Reassembly state for big-data packets: buffer, frame number, packet count, last accepted
     * index, inner command, bytes copied so far and expected total.
     */
    private byte[] m_paucDataBuf = null;
    private long m_ulSeq = 0;// 帧号;
    private int m_usPKGCount = 0;
    private int m_usIndex = 0;
    private int m_usCmd = 0;
    private int m_ulRecLen = 0;// 当前已收到的数据长度
    private long m_ulLen = 0;// 每帧数据长度;

    private long timelast;

    public VideoChannelHandler(CM_VideoService videoService, long channel_key) {
        this.videoService = videoService;
        this.channel_key = channel_key;
    }

    public VideoConnectInfo getConnectInfo() {
        return videoService.getConnectInfo(channel_key);
    }

    /**
     * Returns at once if the channel has no decode thread or a session already exists, so calling
     * it twice does not open two connections.
     */
    public void start(int connectdelay) {

        CM_ThreadDecode mydecode = videoService.getThreadDecode(channel_key);

        if (mydecode == null || videoSession != null) {
            return;
        }

        videoSession = videoService.createTcpSession(this);
        if (videoSession != null) {
            mydecode = videoService.getThreadDecode(channel_key);
            locker = mydecode.locker;
            VideoConnectInfo connectInfo = getConnectInfo();
            if (connectInfo != null) {
                // The key is added and the decode thread's zeroTask condition is signalled under
                // the shared lock, which wakes a thread waiting for channels.
                locker.lock();
                try {
                    mydecode.addKey(channel_key);
                    mydecode.zeroTask.signalAll();
                } finally {
                    locker.unlock();
                }
                // No connect happens without connect info, but the session stays assigned, so a
                // later start() returns early until stop() clears it.
                videoSession.connect(connectInfo.getAddrString(),
                                connectInfo.getPort(), connectdelay);
            }
        }
    }

    public void stop() {
        // Logs a stack trace at error level to record which caller stopped the channel.
        Log.e(tag, "stop", new RuntimeException());
        lock();
        try {
            if (videoSession != null) {
                videoService.destroySession(videoSession);
                // Clearing the session lets the next start() create a new one.
                videoSession = null;
            }
        } finally {
            unlock();
        }
    }

    private void unlock() {
        if (locker != null)
            locker.unlock();
    }

    private void lock() {
        if (locker != null)
            locker.lock();
    }

    public int sendData(int cmd, byte[] data, int start, int length, long delay) {
        if (videoSession != null) {
            return sendPdu(videoSession, cmd, data, start, length, delay);
        } else {
            return CM_DVS_Center_Error
                            .valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
        }
    }

    /**
     * Callers reserve the first 4 bytes with writeInt(0) and pass tell() - 4 as the payload
     * length. The header (command, then payload length, as unsigned shorts) is written into those
     * 4 bytes, and length + 4 bytes are sent.
     */
    private int sendPdu(IOSession session, int cmd, byte[] data, int start,
                    int length, long delay) {

        SGByteStream os = new SGByteStream(data, start, length, true);

        SGMemoryStream.writeUShort(os.getData(), 0, cmd);
        SGMemoryStream.writeUShort(os.getData(), 2, length);

        if (session.send(data, start, length + 4, delay)) {
            return CM_DVS_Center_Error
                            .valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS);
        } else
            return CM_DVS_Center_Error
                            .valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
    }

    @Override
    public void onConnect(IOError error, IOSession session) {
        lock();
        try {
            if (error == IOError.SUCCESS) {
                VideoConnectInfo connectInfo = getConnectInfo();
                if (connectInfo == null) {
                    return;
                }

                // 校验视频服务器
                SGMemoryStream os = new SGMemoryStream();
                // Writes a 4-byte placeholder for the header, then the auth string and a true
                // flag. The resulting command 200 PDU is answered by command 0xC9.
                os.init();
                os.writeInt(0);
                os.writeString(connectInfo.getAuthString());
                os.writeBool(true);
                sendData(200, os.getData(), os.getOffset(),
                                os.tell() - 4, 0);
                // Asks for just the 4-byte header first; onReceive then requests the rest.
                session.postReceive(4);
            } else {
                System.out.print(tag + "video handler onConnect failed \n");
                // If a retry was scheduled, the error is not reported yet.
                if (reconnect(session, error)) {
                    return;
                }
                videoService.onChannelError(channel_key,
                                VidoeError.CONNECT_ERROR);
            }
        } finally {
            unlock();
        }

    }

    @Override
    public void onError(IOError error, IOSession session) {
        lock();
        try {
            if (reconnect(session, error)) {
                return;
            }
            videoService.onChannelError(channel_key, VidoeError.RECONNECT_ERROR);
        } finally {
            unlock();
        }
    }

    /**
     * Schedules timer event 2 in 3000 ms while reconnetNum is 0, 1 or 2; onTimer increments it, so
     * three retries are made before false is returned and the caller reports an error.
     */
    private boolean reconnect(IOSession session, IOError error) {

        if (reconnetNum <= 2) {
            // 3 秒后由 onTimer 事件 2 重新连接
            session.setTimer(2, 3000, 0, true);
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void onUnrecvTimer(IOError error, IOSession session) {

        if (reconnect(session, error)) {
            return;
        }
        videoService.onChannelError(channel_key, VidoeError.CONNECT_ERROR);
    }

    @Override
    public int onReceive(IOError error, IOSession session, byte[] data,
                    int start, int length) {
        lock();
        try {

            // Header: bytes 0-1 are the command, bytes 2-3 the payload size. With size 100 the
            // whole PDU is 104 bytes.
            SGAssert.isTrue(session.getType() == IOSessionType.IST_TCP);
            int cmd = SGByteStream.readUShort(data, start);
            int size = SGByteStream.readUShort(data, start + 2);
            int pduLen = size + 4;
            // Returning 0 consumes nothing and re-posts a receive for the full PDU length, so the
            // next call sees header and payload together.
            if (length < pduLen) {
                session.postReceive(pduLen);
                return 0;
            }

            // Command 0xFFFF wraps a deflated PDU. Its payload has 10 bytes before the compressed
            // data, so inflation starts 14 bytes after start and covers size - 10 bytes.
            if (cmd == 0xFFFF) {
                Inflater decompresser = new Inflater();
                decompresser.setInput(data, start + 4 + 10, size - 10);
                byte[] buf = new byte[size * 3];
                ByteArrayOutputStream out = new ByteArrayOutputStream(size * 3);

                try {
                    while (!decompresser.finished()) {
                        int n = decompresser.inflate(buf);
                        // Stops when no output is produced and the stream needs input or a
                        // dictionary, so a truncated stream cannot loop forever.
                        if (n == 0 && (decompresser.needsInput()
                                        || decompresser.needsDictionary())) {
                            break;
                        }
                        out.write(buf, 0, n);
                    }
                } catch (DataFormatException e) {
                    e.printStackTrace();
                    decompresser.end();
                    // On corrupt data the PDU is still consumed and the next header requested, so
                    // one bad packet does not stall the stream.
                    session.postReceive(4);
                    return pduLen;
                }
                byte[] result = out.toByteArray();

                if (result.length >= 4) {
                    int submsg_cmd = SGByteStream.readUShort(result, 0);
                    int submsg_size = SGByteStream.readUShort(result, 2);

                    // The inflated inner PDU is dispatched only if its declared size fits in the
                    // inflated bytes; otherwise it is silently dropped.
                    if (submsg_size + 4 <= result.length) {
                        handlePdu(session, submsg_cmd, result, 4, submsg_size);
                    }
                }
                decompresser.end();
                session.postReceive(4);
                // Every path that handles a PDU returns its full length as consumed and re-posts a
                // 4-byte read for the next header.
                return pduLen;
            } else {
                handlePdu(session, cmd, data, start + 4, size);
                session.postReceive(4);
                return pduLen;
            }

        } finally {
            unlock();
        }
    }

    /**
     * Inflates a whole array with a 3x-sized work buffer. If the inflater throws, the original
     * bytes are returned unchanged.
     */
    public static byte[] decompress(byte[] data) {
        byte[] output = data;

        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(data);
        ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);

        try {
            byte[] buf = new byte[data.length * 3];
            while (!decompresser.finished()) {
                int i = decompresser.inflate(buf);
                if (i == 0 && (decompresser.needsInput()
                                || decompresser.needsDictionary())) {
                    break;
                }
                o.write(buf, 0, i);
            }
            output = o.toByteArray();
        } catch (Exception e) {
            output = data;
            e.printStackTrace();
        } finally {
            try {
                o.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        decompresser.end();
        return output;
    }

    @Override
    public void onSend(IOError error, IOSession session) {
        super.onSend(error, session);
    }

    @Override
    public void onTimer(IOSession session, int event, Object obj) {
        // The heartbeat is command 4 with an empty payload: only the 4-byte placeholder is
        // written, so tell() - 4 is 0.
        if (event == CM_Constants.TIMEREVENT.TEVT_HEARTBIT.ordinal()) {
            SGMemoryStream os = new SGMemoryStream();
            os.init();
            os.writeInt(0x00000000);
            lock();
            try {
                sendData(0x00000004, os.getData(), 0, os.tell() - 4,
                                0);
            } finally {
                unlock();
            }
        } else if (event == 2) {
            // Counted before the restart, so reconnect() sees the updated number on the next
            // failure.
            reconnetNum++;

            lock();
            try {
                CM_VideoInfos videoInfos = videoService
                                .getVideoInfos(channel_key);
                // Without video infos the channel is not restarted at all.
                if (videoInfos == null)
                    return;
                // Removes the key before stop() and start(0); start() adds it back and signals the
                // decode thread again.
                if (videoInfos.threadDecode != null)
                    videoInfos.threadDecode.removeKey(channel_key);
            } finally {
                unlock();
            }

            // Called after the lock is released; stop() takes it again itself, and start() adds
            // the key to the decode thread under it.
            stop();
            start(0);

        }

    }

    /**
     * Unknown commands yield HR_UNKNOW; onReceive ignores the returned result either way.
     */
    private SGNetResult handlePdu(IOSession session, int cmd, byte[] data,
                    int start, int length) {

        SGNetResult result = SGNetResult.HR_UNKNOW;
        switch (cmd) {

        case 0x00000004: // 索引服务器Ping协议
            result = onIndexPing(session, data, start, length);
            break;

        case 0x000000C9: // 请求视频任务返回
            result = onNewTaskResponse(session, data, start, length);
            break;

        case 0x000000CA: // 视频数据元返回
            result = onTaskDataResponse(session, data, start, length);
            break;

        case 0x000000CC: // 大数据包
            result = onBigDataPackageResponse(session, data, start, length);
            break;

        default:
            break;
        }

        return result;
    }

    @SuppressWarnings("unused")
    private SGNetResult onIndexPing(IOSession session, byte[] data, int start,
                    int length) {
        return SGNetResult.HR_SUCCESS;
    }

    private static final int HBTIME = 2000;

    private SGNetResult onNewTaskResponse(IOSession session, byte[] data,
                    int start, int length) {
        SGByteStream inStream = new SGByteStream(data, start, length, true);

        int result = inStream.readInt();
        String authString = inStream.readString();
        inStream.readBool();

        if (result == 0) {

            // A result of 0 means the task was accepted: the heartbeat repeats every HBTIME ms,
            // and the no-receive timer is set to 60 heartbeat periods.
            session.setTimer(CM_Constants.TIMEREVENT.TEVT_HEARTBIT.ordinal(), HBTIME, 0, false);

            session.setUnrecvTimer(60 * HBTIME);

            // 把认证信息返回给服务器

            SGMemoryStream os = new SGMemoryStream();
            os.init();
            os.writeInt(0);
            os.writeInt(result);
            os.writeString(authString);
            os.writeBool(true);

            sendData(201, os.getData(), os.getOffset(), os.tell() - 4,
                            0L);

            reconnetNum = 0;
        }

        return SGNetResult.HR_SUCCESS;
    }

    // 获取视频数据
    private SGNetResult onTaskDataResponse(IOSession session, byte[] data,
                    int start, int length) {
        SGByteStream inStream = new SGByteStream(data, start, length, true);

        boolean key = inStream.readBool();

        // 在收到第一个关键帧之前丢弃非关键帧
        if (recieveKey || key) {
            int type = 0;
            CM_Channel.CM_MONITOR_MODEL_TYPE model_type = null;
            if (key) {
                type = inStream.readUShort();
                width = inStream.readUShort();
                height = inStream.readUShort();
                if (!recieveKey) {
                    recieveKey = true;
                }
                int width_diff = 320;
                int height_diff = 240;
                // QCIF only when both sides are below 320x240: 176x144 gives QCIF, while 320x240
                // or 352x200 gives CIF.
                if (width_diff > width && height_diff > height) {
                    model_type = CM_Channel.CM_MONITOR_MODEL_TYPE.CM_MMT_QCIF;
                } else {
                    model_type = CM_Channel.CM_MONITOR_MODEL_TYPE.CM_MMT_CIF;
                }
            }

            int index = SGByteStream.readUShort(inStream.getData(),
                            start + 4 + inStream.tell());
            if (index == 0xffff) {
                Log.i("testPTZFlag",
                                "onTaskDataResponse index = " + index);
            }
            // Kept in timelast as the time of the most recent frame.
            long time = SGByteStream.readUInt(inStream.getData(),
                            start + 6 + inStream.tell());
            timelast = time;
            SGByteStream.readUShort(inStream.getData(),
                            start + inStream.tell());

            int unusedBuf = inStream.getUnusedBufSize();
            data = new byte[unusedBuf];
            inStream.readBytes(data, 0, unusedBuf);

            if (data != null) {
                VideoData tranche = new VideoData();
                tranche.isKey = key;
                tranche.time = time;
                tranche.data = data;
                tranche.datatype = type;
                tranche.width = width;
                tranche.height = height;
                tranche.index = index;
                tranche.model_type = model_type;

                // Non-key frames go out with type 0, a null model type, and the size of the last
                // key frame.
                videoService.pushVideoData(channel_key, tranche);

                try {
                    // Pauses one millisecond after every pushed frame.
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
        return SGNetResult.HR_SUCCESS;
    }

    /**
     * Reassembles a frame split over several packets. Each packet carries frame number, inner
     * command, total length, packet count, its index and a fragment length, followed by that many
     * bytes.
     */
    private SGNetResult onBigDataPackageResponse(IOSession session,
                    byte[] data, int start, int length) {
        SGByteStream inStream = new SGByteStream(data, start, length, true);
        long ulSeq = inStream.readUInt();// uint 帧号;
        int usCmd = inStream.readUShort();// unsigned short 命令号;
        long ulLen = inStream.readUInt();// uint 数据长;
        int usPKGCount = inStream.readUShort();// unsigned short 总包数;
        int usIndex = inStream.readUShort();// unsigned short 序号;

        // index为0的包，先做初始化
        if (0 == usIndex) {
            m_paucDataBuf = null;
            m_ulRecLen = 0;
            // Each fragment length is an unsigned short, so the total cannot exceed count x
            // 0xFFFF. With 3 packets, anything over 196605 bytes is rejected.
            if (ulLen > Integer.MAX_VALUE
                            || ulLen > (long) usPKGCount * 0xFFFF) {
                return SGNetResult.HR_SUCCESS;
            }
            m_paucDataBuf = new byte[(int) ulLen];
            m_ulLen = ulLen;
            m_ulSeq = ulSeq;
            m_usPKGCount = usPKGCount;
            m_usIndex = usIndex;
            m_usCmd = usCmd;

            int usPKGLen = inStream.readUShort();
            // A fragment larger than the buffer or than the bytes actually present discards the
            // frame instead of overrunning.
            if (usPKGLen > m_paucDataBuf.length
                            || usPKGLen > inStream.getUnusedBufSize()) {
                m_paucDataBuf = null;
                m_ulRecLen = 0;
                return SGNetResult.HR_SUCCESS;
            }
            inStream.readBytes(m_paucDataBuf, 0, usPKGLen);
            m_ulRecLen = usPKGLen;
        } else if (ulSeq == m_ulSeq && ulLen == m_ulLen && usCmd == m_usCmd
                        && usPKGCount == m_usPKGCount
                        && usIndex == (m_usIndex + 1) && m_paucDataBuf != null) {
            int usPKGLen = inStream.readUShort();
            if (usPKGLen > m_paucDataBuf.length - m_ulRecLen
                            || usPKGLen > inStream.getUnusedBufSize()) {
                m_paucDataBuf = null;
                m_ulRecLen = 0;
                return SGNetResult.HR_SUCCESS;
            }

            inStream.readBytes(m_paucDataBuf, m_ulRecLen, usPKGLen);
            m_ulRecLen += usPKGLen;
            m_usIndex++;
        } else {
            m_paucDataBuf = null;
            m_ulRecLen = 0;
        }

        // A completed frame is handed to onTaskDataResponse as a data PDU body whatever the stored
        // inner command was; the null session is fine because that method does not use it.
        if (m_paucDataBuf != null && m_ulLen == m_ulRecLen && m_ulLen != 0) {
            onTaskDataResponse(null, m_paucDataBuf, 0, m_ulRecLen);
        }

        return SGNetResult.HR_SUCCESS;
    }

}
