/*
 * Runs the single TCP command session to the center server and the periodic UDP device search that
 * goes with it. A session goes through these steps: start connects, onConnect sends a
 * version-detect request, and onClientDetectCMD answers a good response with the login name and
 * local address. handlePdu then reacts to the login replies, arming the heartbeat, the receive
 * timeout and, once online, a 30 s broadcast search through DvsUdpProxy. Every frame is a 4-byte
 * header (unsigned short command, unsigned short body length) followed by the body: onReceive puts
 * frames back together and sendPdu fills in the header. Errors and send or receive timeouts go
 * through reconnectUtil, which either schedules timer 2 to restart the session or reports the
 * state to the application. The callbacks and the search task all lock on this handler.
 */
package com.mivino.monitor.center.net;

import android.util.Log;

import com.mivino.ioframe.IOError;
import com.mivino.ioframe.IOHandler;
import com.mivino.ioframe.IOHandlerAdapter;
import com.mivino.ioframe.IOService;
import com.mivino.ioframe.IOSession;
import com.mivino.ioframe.IOSessionType;
import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.monitor.center.CM_Protocol;
import com.mivino.monitor.center.outlet.CM_CenterController;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.monitor.util.CM_IPToLong;
import com.mivino.net.SGNetResult;
import com.mivino.util.SGAssert;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class CM_CommandChannelHandler extends IOHandlerAdapter{
    private IOService ioService;
    private IOSession commandSession = null;
    private String serverIP = null;
    /**
     * Kept together with serverIP so that timer 2 can call start again with the same target.
     */
    private Short port = 0;
    private boolean isOnline = false;
    /**
     * Counts timer-2 restarts since the last successful sub-protocol 3 reply or stopNet, and
     * limits how many retries reconnect allows.
     */
    private int reconnetNum = 0;
    private DvsUdpProxy udpProxy = null;
    /**
     * Cleared by the login manager and set after a successful sub-protocol 3 reply; it decides
     * whether timeouts and errors retry or shut the channel down.
     */
    public boolean isNeedReconnect = false;
    /**
     * A daemon timer that runs the device search; stop cancels it.
     */
    private Timer timer;
    private String tag = "CM_CommandChannelHandler";
    private final CM_CenterController application;

    public CM_CommandChannelHandler(CM_CenterController application){
        this.application = application;
    }

    private DvsUdpProxy udpProxy(){
        return udpProxy;
    }

    /**
     * Creates a TCP session from the application's net service, trying once more if the first try
     * returns null, then asks it to connect. A false result from connect clears the session so
     * that the send methods fail; a true result only means the attempt was started.
     */
    public int start(String serverIP, Short port){
        synchronized (this){
            ioService = application.getNetService();
            Log.i("", "login ioService is null = " + (ioService == null));
            commandSession = ioService.createIOSession(IOSessionType.IST_TCP, this);

            Log.i("", "login commandSession is null = " + (commandSession == null));

            if (null == commandSession){
                synchronized (this){
                    commandSession = ioService.createIOSession(IOSessionType.IST_TCP, this);
                }
            }

            Log.i("", "login commandSession is null = " + ((commandSession != null) ? false : true));
            if (commandSession != null){

                this.serverIP = serverIP;
                this.port = port;
                Log.i("", "login " + serverIP + " " + port);
                boolean bRet = commandSession.connect(serverIP, port.shortValue(), 0);
                if (bRet){
                    return CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS);
                }else{
                    commandSession = null;
                    return CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
                }

            } else{
                Log.i("", "login commandSession=null");
                return CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
            }
        }

    }

    /**
     * Releases the UDP proxy, the search timer, heartbeat timer 1 and the TCP session, in that
     * order. It returns the failed code when there was no session, even though the proxy and the
     * timer were still released.
     */
    public synchronized int stop(){
        if (null != udpProxy){
            udpProxy.destroyResources();
            udpProxy = null;
        }
        if (null != timer){
            timer.cancel();
            timer = null;
        }
        if (commandSession != null){
            commandSession.killTimer(1);
            application.getNetService().destroyIOSession(commandSession);
            commandSession = null;
            return CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS);
        } else{
            return CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
        }
    }

    /**
     * The first two overloads send on the session they are given; the synchronized ones use the
     * current commandSession. All of them return the failed code when there is no session.
     */
    public int sendData(IOSession session, int cmd, byte[] buffer, int offset, int len){
        return (null != session) ? sendPdu(session, cmd, buffer, offset, len, 0) : CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
    }

    public int sendData(IOSession session, int cmd, byte[] buffer, int offset, int len, long millis){
        return (null != session) ? sendPdu(session, cmd, buffer, offset, len, millis) : CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
    }

    public synchronized int sendData(int cmd, byte[] buffer, int offset, int len){
        return (commandSession != null) ? sendPdu(commandSession, cmd, buffer, offset, len, 0) : CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
    }

    public synchronized int sendData(int cmd, byte[] buffer, int offset, int len, long millis){
        return (commandSession != null) ? sendPdu(commandSession, cmd, buffer, offset, len, millis) : CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
    }

    @Override
    public synchronized void onConnect(IOError error, IOSession session){
        // Only the current command session is handled; events from any other session destroy that
        // session.
        if (null != commandSession && session.equals(commandSession)){
            if (IOError.SUCCESS == error){

                SGMemoryStream os = new SGMemoryStream();
                os.init();
                // Leaves 4 bytes free for the header that sendPdu writes; the body length passed
                // on is therefore tell() - 4.
                os.skip(4);

                CM_Protocol pdu = new CM_Protocol(CM_Protocol.CM_VersionDetectProtocol.CM_PDU_VERSION_DETECT_REQUEST.ordinal(), 0);
                pdu.serializeTo(os);

                os.writeString(application.getVersion());
                os.writeInt(107);

                application.getCommandChannelHandler().sendData(4116, os.getData(), os.getOffset(), os.tell() - 4);
                // Asks for exactly one 4-byte header, so the first onReceive sees at least the
                // command and the length.
                session.postReceive(4);
                session.setUnsendTimer(30000);
            } else if (error == IOError.TIMEOUT){
                // A timeout retries only while reconnecting is enabled; once the retries run out,
                // the application is sent sub-protocol 1000.
                if (isNeedReconnect){
                    if (!reconnect(session)){
                        CM_Protocol pdu = new CM_Protocol(1000, 0);
                        broadcast(session.getID(), 4096, pdu, 0);
                    }
                }
            } else{
                // Any other connect error is reported to the application as sub-protocol 999 with
                // CM_CONNECT_ERROR.
                CM_Protocol pdu = new CM_Protocol(999, 0);
                broadcast(session.getID(), 4096, pdu, CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_CONNECT_ERROR));
            }
        } else{
            ioService.destroyIOSession(session);
        }
    }

    @Override
    public synchronized void onError(IOError error, IOSession session){
        if (null != commandSession && session.equals(commandSession)){
            reconnectUtil(session);
        } else{
            ioService.destroyIOSession(session);
        }
    }

    /**
     * Arms timer 2 for 3000 ms while reconnetNum is at most 15. Since onTimer adds one on every
     * firing, a counter starting at 0 allows 16 restarts before this returns false.
     */
    private boolean reconnect(IOSession session){
        if (reconnetNum <= 15){
            session.setTimer(2, 3000, 0, true);
            return true;
        }
        return false;
    }

    @Override
    public synchronized int onReceive(IOError error, IOSession session, byte[] buffer, int offset, int len){
        if (null == commandSession || !session.equals(commandSession)){
            ioService.destroyIOSession(session);
            return 0;
        }
        SGAssert.isTrue(session.getType() == IOSessionType.IST_TCP);

        // Reads the header as two unsigned shorts; for example, buflen 12 gives pdulen 16.
        int cmd = SGByteStream.readUShort(buffer, offset);
        int buflen = SGByteStream.readUShort(buffer, offset + 2);
        int pdulen = 4 + buflen;
        // A short read returns 0, so nothing is consumed, and asks for the whole frame; for
        // example, with len 4 and pdulen 16 it posts a receive for 16 bytes.
        if (len < pdulen){
            session.postReceive(pdulen);
            return 0;
        } else{
            handlePdu(session, cmd, buffer, offset + 4, buflen);
            // After a full frame the next receive again asks for just a header, and pdulen bytes
            // are reported as consumed.
            session.postReceive(4);
        }
        return pdulen;
    }

    @Override
    public synchronized void onTimer(IOSession session, int timer, Object handle){
        if (null != commandSession && session.equals(commandSession)){
            switch (timer){
                case 1:
                    // heart beat
                    final int HEART_DATA_BUFFER_LEN = 32;
                    // The heartbeat body is the sub-protocol as an unsigned short followed by the
                    // current time in milliseconds, placed after the 4 bytes kept free for the
                    // header.
                    byte[] buffer = new byte[HEART_DATA_BUFFER_LEN];
                    SGByteStream os = new SGByteStream(buffer, 0, HEART_DATA_BUFFER_LEN, false);
                    os.skip(4);
                    os.writeUShort(CM_Protocol.CM_HeartbeatProtocol.CM_PDU_DVS_HEART_BEAT_REQUEST.ordinal());
                    os.writeLong(System.currentTimeMillis());
                    sendPdu(session, 4098, os.getData(), 0, os.tell() - 4, 0L);
                    break;
                case 2:
                    // reconnect
                    reconnetNum++;
                    stop();
                    this.start(serverIP, port);
                    break;
            }
        } else{
            ioService.destroyIOSession(session);
        }
    }

    /**
     * Marks the channel offline. With reconnecting enabled it schedules a retry, or sends
     * sub-protocol 1000 once the retries run out; otherwise it sends sub-protocol 1001 and shuts
     * down through stopNet.
     */
    private void reconnectUtil(IOSession session){
        isOnline = false;
        if (isNeedReconnect){
            if (!reconnect(session)){
                CM_Protocol pdu = new CM_Protocol(1000, 0);
                broadcast(session.getID(), 4096, pdu, CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS));
            }
        } else{
            CM_Protocol pdu = new CM_Protocol(1001, 0);
            broadcast(session.getID(), 4096, pdu, CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS));
            stopNet();
        }
    }

    @Override
    public synchronized void onUnrecvTimer(IOError error, IOSession session){
        reconnectUtil(session);
    }

    @Override
    public synchronized void onUnsendTimer(IOError error, IOSession session){
        reconnectUtil(session);
    }

    /**
     * Packs a CM_Protocol header and an int error code into an 18-byte buffer and passes it to the
     * application; all 18 bytes are sent, so any bytes not written stay zero.
     */
    private SGNetResult broadcast(int sessionId, int userMsg, CM_Protocol pdu, int error){
        byte[] buffer = new byte[18];
        SGByteStream os = new SGByteStream(buffer, 0, 18, false);
        pdu.serializeTo(os);
        os.writeInt(error);
        return application.sendNetMessage(sessionId, userMsg, buffer, 0, buffer.length);
    }

    /**
     * Writes the command and the body length at positions 0 and 2 of the stream's data array, then
     * sends len + 4 bytes starting at offset; for example, a 20-byte body goes out as 24 bytes.
     * Callers must leave the first 4 bytes free.
     */
    private int sendPdu(IOSession targetSession, int cmd, byte[] buffer, int offset, int len, long millis){
        SGByteStream os = new SGByteStream(buffer, offset, len, true);
        SGMemoryStream.writeUShort(os.getData(), 0, cmd);
        SGMemoryStream.writeUShort(os.getData(), 2, len);

        boolean bRet = targetSession.send(buffer, offset, len + 4, millis);
        return bRet ? CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS) : CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
    }

    private SGNetResult handlePdu(IOSession session, int cmd, byte[] buffer, int offset, int len){
        SGByteStream is;
        CM_Protocol pdu;
        switch (cmd){
            case 4096:
                is = new SGByteStream(buffer, offset, len, true);
                pdu = new CM_Protocol();
                pdu.serializeFrom(is);

                // Sub-protocol 1: a success arms heartbeat timer 1 every 2000 ms; a user already
                // online, with reconnecting enabled, arms timer 2 for 31000 ms. Every result is
                // passed to the application.
                switch (pdu.getSubProtocal()){
                    case 1: {
                        int result = is.readInt();
                        if (CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS == CM_DVS_Center_Error.valueOf(result)){
                            session.setTimer(1, 2000, 0, false);
                            session.setUnrecvTimer(30000); // 30s no heart beat connect will be closed, and will reconnect
                            return application.sendNetMessage(session.getID(), cmd, buffer, offset, len);
                        } else if (CM_DVS_Center_Error.CM_DCE_USER_HAVE_INLINE == CM_DVS_Center_Error.valueOf(result)){
                            if (null != session && isNeedReconnect){
                                session.setTimer(2, 31000, 0, true);
                            }
                            return application.sendNetMessage(session.getID(), cmd, buffer, offset, len);
                        } else{
                            return application.sendNetMessage(session.getID(), cmd, buffer, offset, len);
                        }
                    }
                    case 3: {
                        int result = is.readInt();
                        // A successful sub-protocol 3 reply enables reconnecting, marks the
                        // channel online and resets the retry counter.
                        if (CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS == CM_DVS_Center_Error.valueOf(result)){
                            isNeedReconnect = true;
                            isOnline = true;
                            reconnetNum = 0;
                            if (null == udpProxy){
                                // periodically search the intranet for devices
                                timer = new Timer("dvsCheck", true);
                                // Each run destroys the previous proxy's UDP session and starts a
                                // new search. It holds the handler's lock, so it cannot interleave
                                // with stop or with the network callbacks.
                                TimerTask timerTask = new TimerTask(){
                                    @Override
                                    public void run(){
                                        synchronized (CM_CommandChannelHandler.this){
                                            if (null != CM_CommandChannelHandler.this.udpProxy){
                                                CM_CommandChannelHandler.this.udpProxy.destroyResources();
                                                CM_CommandChannelHandler.this.udpProxy = null;
                                            }
                                            CM_CommandChannelHandler.this.udpProxy = new DvsUdpProxy();
                                            CM_CommandChannelHandler.this.udpProxy().findDevice();
                                        }
                                    }
                                };
                                // Runs at once, then every 30000 ms, until stop cancels the timer.
                                timer.schedule(timerTask, 0L, 30000L);
                            }
                        }
                        return application.sendNetMessage(session.getID(), cmd, buffer, offset, len);
                    }
                    default:
                        return application.sendNetMessage(session.getID(), cmd, buffer, offset, len);
                }
            // These commands are passed unchanged to the application.
            case 4097:
            case 4099:
            case 4100:
            case 4115:
            {
                return application.sendNetMessage(session.getID(), cmd, buffer, offset, len);
            }
            case 4098:
            {
                is = new SGByteStream(buffer, offset, len, true);
                // Only the leading unsigned int of the body is read; nothing is passed on, and the
                // method falls through to HR_SUCCESS.
                is.readUInt();
            }
            break;
            case 4116:
                return onClientDetectCMD(session, cmd, buffer, offset, len);
        }
        // Unknown commands are dropped quietly.
        return SGNetResult.HR_SUCCESS;
    }

    public boolean isOnline(){
        return isOnline;
    }

    /**
     * When the version-detect response succeeds, this sends sub-protocol 0 as command 4096,
     * carrying the login name and the command session's local IP and port. Any other reply is
     * reported as sub-protocol 1 with CM_DCE_ERR_VERSION.
     */
    private SGNetResult onClientDetectCMD(IOSession session, int cmd, byte[] buffer, int offset, int len){
        SGByteStream is = new SGByteStream(buffer, offset, len, true);
        CM_Protocol pdu = new CM_Protocol();
        pdu.serializeFrom(is);
        if (CM_Protocol.CM_VersionDetectProtocol.CM_PDU_VERSION_DETECT_RESPONSE.ordinal() == pdu.getSubProtocal()){
            int result = is.readInt();
            if (CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS == CM_DVS_Center_Error.valueOf(result)){
                SGMemoryStream os = new SGMemoryStream();
                os.init();
                os.skip(4);
                pdu = new CM_Protocol(0, 0);
                pdu.serializeTo(os);
                os.writeString(application.getLoginName());

                InetAddress adress = ((InetSocketAddress) commandSession.getLocalAddress()).getAddress();
                byte[] ip = adress.getAddress();

                // The IPv4 address bytes are turned into an unsigned int by CM_IPToLong, then the
                // port is written as an unsigned short.
                os.writeUInt(CM_IPToLong.ipToLong(ip));
                os.writeUShort(((InetSocketAddress) commandSession.getLocalAddress()).getPort());
                application.getCommandChannelHandler().sendData(4096, os.getData(), os.getOffset(), os.tell() - 4);
                return SGNetResult.HR_SUCCESS;
            }
        }
        CM_Protocol data = new CM_Protocol(1, 0);
        broadcast(session.getID(), 4096, data, CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_ERR_VERSION));

        return SGNetResult.HR_SUCCESS;
    }

    /**
     * Resetting the counter after stop gives a later start the full number of retries.
     */
    public void stopNet(){
        stop();
        reconnetNum = 0;
    }

    /**
     * Holds one UDP session whose replies go to the device manager's udpHandler; the search task
     * creates a new one each round.
     */
    class DvsUdpProxy{
        private IOService ioService;
        private IOSession UdpSession = null;

        public DvsUdpProxy(){
            IOHandler handler = CM_CommandChannelHandler.this.application.getDevManager().udpHandler();
            ioService = application.getNetService();
            UdpSession = ioService.createIOSession(IOSessionType.IST_UDP, handler);
        }

        public void destroyResources(){
            if (null != ioService){
                ioService.destroyIOSession(UdpSession);
            }
        }

        /**
         * Clears the intranet device list, then broadcasts a 4-byte-body frame (command 101,
         * length 4, int 4008) to port 5002. It arms a 3000 ms receive timeout, and returns the
         * success code whether or not anything was sent.
         */
        public synchronized int findDevice(){
            if (null != UdpSession){
                InetAddress sockAddr = null;
                String deviceIP = "255.255.255.255";

                try{
                    sockAddr = InetAddress.getByName(deviceIP);
                } catch (UnknownHostException e){
                    e.printStackTrace();
                }
                if (sockAddr != null){
                    application.getDevManager().clearIntranetDevList();
                    InetSocketAddress deviceAddr = new InetSocketAddress(sockAddr, 5002);
                    SGMemoryStream os = new SGMemoryStream();
                    os.init();
                    os.writeUShort(101);
                    os.writeUShort(4);
                    os.writeInt(4008);
                    UdpSession.postReceive(4);

                    UdpSession.sendTo(deviceAddr, os.getData(), os.getOffset(), os.tell());
                    UdpSession.setUnrecvTimer(3000);
                }
            }
            return CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS);
        }
    }
}
