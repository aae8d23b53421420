/*
 * Runs reliable-UDP sessions over plain UDP sockets that another IOService supplies. Sessions are
 * spread over channel pools, and each worker pool has its own receive thread, send thread and work
 * thread. Datagrams enter through NetHandler into onReceiveFrom, which routes them by command byte
 * to ping, connect or data handling. Data is copied into a pool's receive queue or posted straight
 * to its message queue. The receive thread feeds queued datagrams to sessions and periodically
 * runs check, the send thread flushes send buffers every 100 ms, and the work thread turns queued
 * messages into handler callbacks. start must come before the other calls, and a pool's session
 * map is only touched under that pool's locker.
 */
package com.mivino.ioframe;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGPair;
import com.mivino.lang.SGUByte;
import com.mivino.util.SGAssert;
import com.mivino.util.SGFunction;
import com.mivino.util.SGMsg;
import com.mivino.util.SGMsgQueue;
import com.mivino.util.SGMultipleThread;
import com.mivino.util.SGMultipleTimer;
import com.mivino.util.SGMultipleTimerListenter;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sessions live in the arChannelPool entries inherited from IOAbstractService. Every read or write
 * of a pool's mapSession takes that pool's locker first.
 */
final class IORudpService extends IOAbstractService {
    /**
     * Counted in receive-loop passes, not milliseconds: check runs when the pass counter is a
     * multiple of this value.
     */
    final static private int CHECK_LOOP_TIME = 300;
    /**
     * Sleep in milliseconds between send-thread sweeps over a pool.
     */
    final static private int SENDDATA_LOOP_TIME = 100;
    /**
     * Message codes posted to a pool's msgQueue and dispatched by processWorkThread. lParam
     * carries the data command for HANDLEDATA and the error kind for CONNECTERROR.
     */
    final static private int MESSAGE_HANDLEDATA = 2;
    final static private int MESSAGE_ACCEPTCONNECTOR = 3;
    final static private int MESSAGE_CONNECTERROR = 4;
    final static private int MESSAGE_CONNECTSUCCESS = 5;
    final static private int MESSAGE_ONSENDDATA = 6;
    /**
     * Thread types handed to multipleThread. threadRun switches on them, and each thread's lParam
     * is the index of the pool it serves.
     */
    final static private int THREAD_SENDDATA_PROCESS = 100;
    final static private int THREAD_RECVDATA_PROCESS = 101;
    final static private int THREAD_WORK = 102;

    /**
     * Supplies the UDP sockets that every RUDP session sends and receives through.
     */
    private IOService socketService = null;
    /**
     * One UDP socket shared by all outgoing connector sessions. It is created lazily by the first
     * IST_RUDP request and destroyed at the end of stop.
     */
    private IOSession udpSessionPublic = null;
    private final MultipleThread multipleThread = new MultipleThread();
    private final NetHandler netHandler = new NetHandler();

    /**
     * Entry point for every datagram on any UDP socket this service created, dropped once stopped.
     * It takes the target session id from the packet, from the receiving socket's SessionID
     * attribute, or by key lookup, and then hands the datagram off.
     */
    public void onReceiveFrom(IOError error, IOSession session, byte[] buffer, int len, SocketAddress remote) {
        if (!isStart) {
            return;
        }

        // Byte 0 is compared as an unsigned value, so a stored -93 compares as 163.
        SGUByte cmd = new SGUByte(buffer[0]);
        int idSession = 0;
        if (cmd.valueOfUByte() == 162) {
            // The id comes from the receiving socket's SessionID attribute, not from the packet.
            idSession = (Integer) session.getAttribute("SessionID");
            processPingRequest(idSession, session, buffer, len, remote);
        } else if (cmd.valueOfUByte() == 163) {
            System.out.println("IORudpSession.UDP_T_PING_RESPONSE");
            // A ping response must be exactly 12 bytes, and its session id is the int at offset 6.
            if (len == 12) {
                idSession = SGByteStream.readInt(buffer, 6);
                processPingResponse(idSession, session, buffer, len, remote);
            }
        } else if (cmd.valueOfUByte() == 255) {
            // The subcommand is the unsigned short at offset 4, so at least 6 bytes are needed to
            // read it.
            if (len < 6) {
                return;
            }
            int subcmd = SGByteStream.readUShort(buffer, 4);
            if (subcmd == 259) {
                // As with pings, a connect request is routed by the receiving socket's attribute.
                idSession = (Integer) session.getAttribute("SessionID");
                processConnectRequest(idSession, session, buffer, len, remote);
            } else if (subcmd == 260) {
                System.out.println("IORudpSession.PDU_CONNECT_RESPONSE");
                // The fixed header is parsed from offset 1, and the session id follows it, so at
                // least 16 unused bytes must remain after the header.
                SGByteStream os = new SGByteStream(buffer, 1, len, true);
                FixedHead fixedHead = new FixedHead();
                if (!IORudpSession.readFixedHead(os, fixedHead)) {
                    return;
                }
                if (os.getUnusedBufSize() < 16) {
                    return;
                }
                idSession = os.readInt();
                processRecvData(idSession, session, buffer, len, remote);
            } else {
                // When the flag at offset 8 is set, the connection id is the int at offset 13, so
                // 17 bytes (13 + 4) is the minimum length.
                if (SGByteStream.readBool(buffer, 8)) {
                    if (len < 17) {
                        return;
                    }
                    idSession = SGByteStream.readInt(buffer, 13);
                    processRecvData(idSession, session, buffer, len, remote);
                    return;
                }
                SGByteStream os = new SGByteStream(buffer, 1, len, true);
                FixedHead fixedHead = new FixedHead();
                if (!IORudpSession.readFixedHead(os, fixedHead)) {
                    return;
                }
                // Without a connection id the packet is matched by its header key against outgoing
                // connectors. Connectors created by an acceptor and closed ones (status -1) are
                // skipped, and the scan stops at the first match across all pools.
                String keyString = SGFunction.bytesToString(fixedHead.key);
                boolean found = false;
                for (int i = 0; i < arChannelPool.length; ++i) {
                    RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[i];
                    poolInfo.locker.lock();
                    try {
                        Iterator<Map.Entry<Integer, IOAbstractSession>> iter = poolInfo.mapSession.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<Integer, IOAbstractSession> entry = iter.next();
                            IORudpSession rudpSession = (IORudpSession) entry.getValue();

                            if (rudpSession instanceof IORudpConnectorSession) {
                                IORudpConnectorSession connectorSession = (IORudpConnectorSession) rudpSession;
                                if (!connectorSession.isAccpetorSessionCreate && connectorSession.channelStatus != -1 && connectorSession.keyString.equals(keyString)) {
                                    idSession = rudpSession.getID();
                                    found = true;
                                    break;
                                }
                            }
                        }
                    } finally {
                        // Each pool's lock is released before the next pool is scanned, so only
                        // one pool lock is held at a time.
                        poolInfo.locker.unlock();
                    }
                    if (found) {
                        break;
                    }
                }
                // Packets whose key matches no session are dropped.
                if (found) {
                    processRecvData(idSession, session, buffer, len, remote);
                }
            }
        }
    }

    /**
     * The last pool holds acceptor sessions and gets neither queue nor threads, so both fields
     * stay null there.
     */
    class RudpChannelPoolInfo extends ChannelPoolInfo {
        SGMsgQueue msgQueue = null;
        Queue<ReceiverBuffer> lstRecvBuffer = null;
    }

    /**
     * Returns false if already started. It builds rudpWorkThreadNums + 1 pools; for example, 4
     * gives pools 0 to 3, each with a message queue, a receive queue and three threads (12 in
     * all), plus pool 4 reserved for acceptors. isStart is set before the threads launch because
     * their loops exit as soon as it is false.
     */
    public boolean start(int rudpWorkThreadNums, IOService socketService, SGMultipleTimer gloabalTimer) {
        if (isStart) {
            return false;
        }
        isStart = true;
        this.socketService = socketService;
        this.gloabalTimer = gloabalTimer;
        arChannelPool = new RudpChannelPoolInfo[rudpWorkThreadNums + 1];
        poolTimer.setListenter(poolTimerListenter);
        poolTimer.beginTimer();
        for (int i = 0; i < arChannelPool.length; ++i) {
            arChannelPool[i] = new RudpChannelPoolInfo();
            if (i < arChannelPool.length - 1) {
                ((RudpChannelPoolInfo) this.arChannelPool[i]).msgQueue = new SGMsgQueue();
                ((RudpChannelPoolInfo) this.arChannelPool[i]).lstRecvBuffer = new ConcurrentLinkedQueue<ReceiverBuffer>();
                // The pool index i becomes the thread's lParam.
                multipleThread.beginOneThread(THREAD_RECVDATA_PROCESS, "IORudpService:THREAD_RECVDATA_PROCESS", null, i);
                multipleThread.beginOneThread(THREAD_SENDDATA_PROCESS, "IORudpService:THREAD_SENDDATA_PROCESS", null, i);
                multipleThread.beginOneThread(THREAD_WORK, "IORudpService:THREAD_WORK", null, i);
            }
        }
        return true;
    }

    /**
     * Only the three-argument overload above starts this service; this one always refuses.
     */
    @Override
    public boolean start(int workThreadNums, boolean isUseRudp, int rudpWorkThreadNums) {
        return false;
    }

    /**
     * Shutdown order matters. Clearing isStart first lets the receive and send loops fall out, and
     * quit messages unblock the work threads. Sessions are closed and maps cleared under each pool
     * lock only after all threads have ended.
     */
    @Override
    public void stop() {
        if (!isStart) {
            return;
        }
        isStart = false;

        poolTimer.endTimer();
        int i;
        for (i = 0; i < arChannelPool.length; ++i) {
            RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[i];
            if (i < arChannelPool.length - 1) {
                // Posts one quit message for each work thread that multipleThread counts.
                poolInfo.msgQueue.postQuitMsg(multipleThread.getThreadCount(THREAD_WORK));
            }
        }
        multipleThread.endAllThread();

        for (i = 0; i < arChannelPool.length; ++i) {
            RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[i];
            poolInfo.locker.lock();
            try {

                Set<Map.Entry<Integer, IOAbstractSession>> entries = poolInfo.mapSession.entrySet();
                Iterator<Map.Entry<Integer, IOAbstractSession>> iter = entries.iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, IOAbstractSession> entry = iter.next();
                    IOAbstractSession session = entry.getValue();
                    session.isActive = false;
                    session.close0();
                }
                // After the map is cleared, later lookups by id return null.
                poolInfo.mapSession.clear();

                if (i < arChannelPool.length - 1) {
                    poolInfo.lstRecvBuffer.clear();
                }
            } finally {
                poolInfo.locker.unlock();
            }
        }
        // Todo: 注意销毁了最后一个socket，所以所有的udp都依赖他，不初期化可能会出问题
        if (udpSessionPublic != null) {
            ((IOAbstractSession) udpSessionPublic).getService().destroyIOSession(udpSessionPublic);
        }
        // Cleared so that a later start rebuilds the shared socket on the first IST_RUDP request.
        udpSessionPublic = null;
    }

    /**
     * Returns null when stopped, for other session types, or when a socket or pool can't be
     * obtained. IST_RUDP builds an outgoing connector on the shared socket in a pool chosen by
     * getAppropriateChannelPool. IST_ACCEPT_RUDP opens a dedicated UDP socket on ipString:port and
     * places the acceptor in the last pool.
     */
    @Override
    public IOSession createIOSession(IOSessionType type, String ipString, int port, IOHandler handler, int typeRudpChannel) {
        IORudpSession session;
        if (!isStart) {
            session = null;
        } else {
            if (type == IOSessionType.IST_RUDP) {
                if (udpSessionPublic == null) {
                    // 第一次调用，udp的服务还没有开启，先开启一个
                    udpSessionPublic = socketService.createIOSession(IOSessionType.IST_UDP, null, 0, netHandler, typeRudpChannel);
                    // One receive is posted on the new socket so that its datagrams start reaching
                    // netHandler.
                    if (udpSessionPublic != null) {
                        udpSessionPublic.postReceive(1);
                    }
                }
                if (udpSessionPublic == null) {
                    session = null;
                } else {
                    int index = getAppropriateChannelPool(0, arChannelPool.length - 1);
                    if (index == -1) {
                        session = null;
                    } else {
                        // Lookups elsewhere use arChannelPool[getPoolIndex(id)], so the id must be
                        // created from the index of the pool it is stored in.
                        int sessionId = createSessionId(type.ordinal(), index);
                        System.out.println("session id:" + sessionId);
                        IORudpConnectorSession connectorSession = new IORudpConnectorSession(this, sessionId, handler, udpSessionPublic, false);
                        session = connectorSession;
                        connectorSession.channelType = (short) typeRudpChannel;

                        RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[index];
                        poolInfo.locker.lock();
                        try {
                            poolInfo.mapSession.put(connectorSession.getID(), session);
                            // isActive is set together with the insertion, under the same lock.
                            connectorSession.isActive = true;
                        } finally {
                            poolInfo.locker.unlock();
                        }
                    }
                }
            } else if (type == IOSessionType.IST_ACCEPT_RUDP) {
                // Acceptors always go to the last pool, whose threads are never started. This
                // keeps them out of the send loop, receive loop and check, which cast every entry
                // to IORudpConnectorSession.
                int index = arChannelPool.length - 1;
                if (index == -1) {
                    session = null;
                } else {
                    int sessionId = createSessionId(type.ordinal(), index);
                    System.out.println("session id:" + sessionId);
                    IOSession udpSession = socketService.createIOSession(IOSessionType.IST_UDP, ipString, port, netHandler, typeRudpChannel);
                    if (udpSession == null) {
                        session = null;
                    } else {
                        udpSession.postReceive(1);
                        IOSession[] udpSessions = new IOSession[1];
                        udpSessions[0] = udpSession;

                        // The acceptor receives its socket as an array of one.
                        IORudpAcceptorSession acceptorSession = new IORudpAcceptorSession(this, sessionId, handler, udpSessions);
                        session = acceptorSession;

                        RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[index];
                        poolInfo.locker.lock();
                        try {
                            poolInfo.mapSession.put(acceptorSession.getID(), session);
                            acceptorSession.isActive = true;
                        } finally {
                            poolInfo.locker.unlock();
                        }
                    }
                }
            } else {
                session = null;
            }
        }
        return session;
    }

    /**
     * Does nothing when stopped or for non-RUDP sessions. Under the session's pool lock, it kills
     * the global timer keyed by the session id, removes and closes the session, and marks it
     * inactive with status -1. The work thread then skips messages already queued for it, and the
     * loops ignore it. A repeated call skips the removal block.
     */
    @Override
    public void destroyIOSession(IOSession session) {
        if (isStart && session != null && session instanceof IORudpSession) {
            IORudpSession rudpSession = (IORudpSession) session;
            RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[getPoolIndex(rudpSession.getID())];
            poolInfo.locker.lock();
            try {
                if (poolInfo.mapSession.containsKey(rudpSession.getID())) {
                    gloabalTimer.killTimer(rudpSession.getID(), false);
                    poolInfo.mapSession.remove(rudpSession.getID());
                    rudpSession.close0();
                    rudpSession.isActive = false;
                    rudpSession.channelStatus = -1;
                }
            } finally {
                poolInfo.locker.unlock();
            }

            // A connector created by an acceptor is unregistered from it after the first lock is
            // released, under the acceptor pool's lock, so this method never holds two pool locks
            // at once.
            if (rudpSession instanceof IORudpConnectorSession) {
                IORudpConnectorSession connectorSession = (IORudpConnectorSession) rudpSession;
                if (connectorSession.isAccpetorSessionCreate) {
                    SGAssert.isTrue(connectorSession.acceptorSession != null);
                    RudpChannelPoolInfo acceptorPool = (RudpChannelPoolInfo) arChannelPool[getPoolIndex(connectorSession.acceptorSession.getID())];
                    acceptorPool.locker.lock();
                    try {
                        connectorSession.acceptorSession.unRegisterConnectorSession(connectorSession, connectorSession.udpSession);
                    } finally {
                        acceptorPool.locker.unlock();
                    }
                }
            }
        }
    }

    /**
     * Returns null when stopped or when the id is not in the pool derived from it.
     */
    @Override
    public IOSession getIOSession(int idSession) {
        IOSession session;
        if (!isStart) {
            session = null;
        } else {
            ChannelPoolInfo pool = arChannelPool[getPoolIndex(idSession)];
            pool.locker.lock();
            try {
                session = pool.mapSession.get(idSession);
            } finally {
                pool.locker.unlock();
            }
        }
        return session;
    }

    /**
     * Timers are not handled through this service; both timer calls return false.
     */
    @Override
    public boolean setTimer(int event, int milliseconds, Object data, Object oParam, long lParam, boolean oneShot, SGMultipleTimerListenter listenter) {
        // abstract函数覆盖，空实现
        return false;
    }

    @Override
    public boolean killTimer(int event) {
        // abstract函数覆盖，空实现
        return false;
    }

    /**
     * Only a connector in status -1 may start connecting. It moves to status 0, gets a 60 000 ms
     * deadline and sends the first ping; check then resends pings until a response arrives or the
     * deadline passes.
     */
    @Override
    boolean safeConnect(ChannelPoolInfo pool, IOAbstractSession ioSession, SocketAddress target) {
        boolean result = false;
        if (ioSession != null && ioSession instanceof IORudpConnectorSession) {
            IORudpConnectorSession rudpSession = (IORudpConnectorSession) ioSession;
            if (rudpSession.channelStatus == -1) {
                rudpSession.channelStatus = 0;
                rudpSession.connectTimeout = 60000L;
                rudpSession.remoteAddress = target;
                rudpSession.connectFirstSendTime = rudpSession.connectLastSendTime = System.currentTimeMillis();
                rudpSession.sendUdpPingRequest();
                result = true;
            }
        }
        return result;
    }

    /**
     * An idle acceptor moves straight to status 3, the only status that processPingRequest and
     * processConnectRequest accept.
     */
    @Override
    boolean safeListen(ChannelPoolInfo pool, IOAbstractSession ioSession) {
        boolean result = false;
        if (ioSession != null && ioSession instanceof IORudpAcceptorSession) {
            IORudpAcceptorSession rudpSession = (IORudpAcceptorSession) ioSession;
            if (rudpSession.channelStatus == -1) {
                rudpSession.channelStatus = 3;
                result = true;
            }
        }
        return result;
    }

    /**
     * Only reports whether the session exists and is in status 3; nothing is posted here.
     */
    @Override
    boolean safePostReceive(int idSession, int noticeLen) {
        boolean result = false;
        if (isStart) {
            ChannelPoolInfo pool = arChannelPool[getPoolIndex(idSession)];
            pool.locker.lock();
            try {
                IOAbstractSession ioSession = pool.mapSession.get(idSession);
                if (ioSession == null) {
                    result = false;
                } else {
                    if (ioSession.channelStatus != 3) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
            } finally {
                pool.locker.unlock();
            }
        }

        return result;
    }

    /**
     * Plain send and sendTo assert and return failure here, so RUDP data goes through
     * safeSendRudp.
     */
    @Override
    boolean safeSend(ChannelPoolInfo pool, IOAbstractSession ioSession, byte[] buf, int offset, int len) {
        SGAssert.isFalse(true);
        return false;
    }

    @Override
    int safeSendTo(ChannelPoolInfo pool, IOAbstractSession ioSession, SocketAddress target, byte[] buf, int offset, int len) {
        SGAssert.isFalse(true);
        return -1;
    }

    /**
     * Forwards to the connector's send0 only in status 3; acceptors and other sessions get false.
     */
    @Override
    boolean safeSendRudp(ChannelPoolInfo pool, IOAbstractSession ioSession, int cmd, byte[] buf, int offset, int len, boolean isArrived) {
        boolean result = false;
        if (ioSession != null && ioSession instanceof IORudpConnectorSession) {
            IORudpConnectorSession rudpSession = (IORudpConnectorSession) ioSession;
            if (rudpSession.channelStatus == 3) {
                result = rudpSession.send0(cmd, buf, offset, len, isArrived);
            }
        }
        return result;
    }

    /**
     * Returns the length of the connector's pending send list, or -1 when the session is not a
     * connector in status 3.
     */
    @Override
    int safeGetUnSendNum(ChannelPoolInfo pool, IOAbstractSession ioSession) {
        int i = -1;
        if (ioSession != null && ioSession instanceof IORudpConnectorSession) {
            IORudpConnectorSession rudpSession = (IORudpConnectorSession) ioSession;
            if (rudpSession.channelStatus == 3) {
                i = rudpSession.sendCtrl.lstSendBuffer.size();
            }
        }
        return i;
    }

    /**
     * Called on each pool thread by MultipleThread; returns 0 for unknown thread types.
     */
    public int threadRun(Thread thread, int threadType, Object oParam, long lParam) {
        int result = 0;
        if (threadType == THREAD_RECVDATA_PROCESS) {
            result = processReceiveDataThread(thread, oParam, lParam);
        } else if (threadType == THREAD_SENDDATA_PROCESS) {
            result = processSendDataThread(thread, oParam, lParam);
        } else if (threadType == THREAD_WORK) {
            result = processWorkThread(thread, oParam, lParam);
        }

        return result;
    }

    /**
     * Answers a ping only when the acceptor is listening (status 3). The incoming buffer is
     * rewritten in place: byte 0 becomes -93, which is 163 as an unsigned byte, the ping-response
     * command. The reply copies the whole request and appends the acceptor's UDP port.
     */
    private void processPingRequest(int idSession, IOSession udpSession, byte[] buffer, int len, SocketAddress remote) {
        System.out.println("processPingRequest" + remote);
        RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[getPoolIndex(idSession)];
        poolInfo.locker.lock();
        try {
            IOAbstractSession ioSession = poolInfo.mapSession.get(idSession);
            if (ioSession == null || ioSession.channelStatus != 3) {
                return;
            } else {
                SGAssert.isTrue(ioSession instanceof IORudpAcceptorSession);
                IORudpAcceptorSession acceptorSession = (IORudpAcceptorSession) ioSession;

                SGMemoryStream os = new SGMemoryStream();
                os.init();
                // 把请求改成应答再发回去
                buffer[0] = -93;
                os.writeBytes(buffer, 0, len);
                os.writeUShort(acceptorSession.getUdpPort());
                udpSession.sendTo(remote, os.getData(), os.getOffset(), os.tell());
                return;
            }
        } finally {
            poolInfo.locker.unlock();
        }
    }

    /**
     * Accepts a ping response only for a connector still in status 0 that no acceptor created. The
     * session handles the response while the pool lock is held.
     */
    private void processPingResponse(int idSession, IOSession udpSession, byte[] buffer, int len, SocketAddress remote) {
        RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[getPoolIndex(idSession)];
        poolInfo.locker.lock();
        try {
            IOAbstractSession ioSession = poolInfo.mapSession.get(idSession);
            if (ioSession == null || ioSession.channelStatus != 0) {
                return;
            }

            SGAssert.isTrue(ioSession instanceof IORudpConnectorSession);
            IORudpConnectorSession connectorSession = (IORudpConnectorSession) ioSession;
            SGAssert.isFalse(connectorSession.isAccpetorSessionCreate);
            connectorSession.processPingResponse(udpSession, buffer, len, remote);
            return;
        } finally {
            poolInfo.locker.unlock();
        }
    }

    /**
     * Handles a connect request on a listening acceptor. The header must give pdulen equal to len,
     * no connection id and pkgCnt 1. Then 20 bytes must remain: 4 for the remote connection id, 2
     * + 2 for skipped shorts, 8 for a long and 4 for an unsigned int.
     */
    private void processConnectRequest(int idSession, IOSession udpSession, byte[] buffer, int len, SocketAddress remote) {
        System.out.println("processConnectRequest" + remote);
        RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[getPoolIndex(idSession)];
        poolInfo.locker.lock();
        try {
            IOAbstractSession ioSession = poolInfo.mapSession.get(idSession);
            if (ioSession == null || ioSession.channelStatus != 3) {
                return;
            }

            IORudpAcceptorSession acceptorSession = (IORudpAcceptorSession) ioSession;
            SGByteStream os = new SGByteStream(buffer, 1, len - 1, true);
            FixedHead fixedHead = new FixedHead();
            if (!IORudpSession.readFixedHead(os, fixedHead) || fixedHead.pdulen != len) {
                return;
            }
            if (fixedHead.isUsedConnId || fixedHead.pkgCnt != 1) {
                return;
            }
            if (os.getUnusedBufSize() < 20) {
                return;
            }
            int remoteConnId = os.readInt();
            // 跳过端口和地址
            os.readUShort();
            os.readUShort();
            os.readLong();
            os.readUInt();
            String keyString = SGFunction.bytesToString(fixedHead.key);

            // The new connector goes into a worker pool like an outgoing one and shares the
            // acceptor's socket.
            int index = getAppropriateChannelPool(0, arChannelPool.length - 1);
            if (index == -1) {
                return;
            }
            int sessionId = createSessionId(IOSessionType.IST_RUDP.ordinal(), index);
            IORudpConnectorSession ioRudpConnectorSession = new IORudpConnectorSession(this, sessionId, acceptorSession.getHandler(), udpSession, true);
            ioRudpConnectorSession.acceptorSession = acceptorSession;
            ioRudpConnectorSession.remoteConnId = remoteConnId;
            ioRudpConnectorSession.keyString = keyString;
            ioRudpConnectorSession.remoteAddress = remote;
            // If the acceptor refuses registration under this key, the request is dropped and the
            // new session is never stored.
            if (acceptorSession.registerConnectorSession(ioRudpConnectorSession, udpSession, keyString)) {
                RudpChannelPoolInfo connectorPool = (RudpChannelPoolInfo) this.arChannelPool[index];
                // The acceptor pool's lock is still held here, so a worker pool lock is taken
                // inside it.
                connectorPool.locker.lock();
                try {
                    // Accepted connectors skip the ping stage and start directly in status 3.
                    ioRudpConnectorSession.channelStatus = 3;
                    ioRudpConnectorSession.isActive = true;
                    connectorPool.mapSession.put(sessionId, ioRudpConnectorSession);
                    ioRudpConnectorSession.processConnectRequest(fixedHead.mask, fixedHead.pkgId, fixedHead.len, fixedHead.key);

                    SGPair<IORudpAcceptorSession, IORudpConnectorSession> pair = new SGPair<IORudpAcceptorSession, IORudpConnectorSession>(acceptorSession, ioRudpConnectorSession);
                    // onAccept is deferred to the connector pool's work thread instead of running
                    // inside the network callback.
                    connectorPool.msgQueue.postMsg(MESSAGE_ACCEPTCONNECTOR, pair, 0);
                } finally {
                    connectorPool.locker.unlock();
                }
            }
        } finally {
            poolInfo.locker.unlock();
        }
    }

    /**
     * Routes a datagram for a known session id. Subcommands 256 and 260, and any packet whose mask
     * is not 6, are copied into the pool's receive queue for the receive thread. Packets with mask
     * 6 are validated here, and their payload is posted straight to the work thread as HANDLEDATA.
     */
    private void processRecvData(int idSession, IOSession udpSession, byte[] buffer, int len, SocketAddress remote) {
        RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[getPoolIndex(idSession)];
        int subcmd = SGByteStream.readUShort(buffer, 4);
        if (subcmd == 256
                || subcmd == 260) {
            ReceiverBuffer recvBuffer = new ReceiverBuffer();
            recvBuffer.session = idSession;
            recvBuffer.udpSession = udpSession;
            recvBuffer.remoteAddress = (InetSocketAddress) remote;
            // A private copy is queued so that later writes to the caller's buffer don't reach the
            // queued entry.
            recvBuffer.buffer = new byte[len];
            System.arraycopy(buffer, 0, recvBuffer.buffer, 0, len);
            poolInfo.lstRecvBuffer.offer(recvBuffer);
        } else {
            SGByteStream os = new SGByteStream(buffer, 1, len - 1, true);
            FixedHead fixedHead = new FixedHead();
            if (!IORudpSession.readFixedHead(os, fixedHead)) {
                return;
            }
            // Mask 6 data must carry a connection id, declare pdulen equal to len, and give a
            // payload length that fits in the rest. For example, with 30 bytes left after the
            // header, fixedHead.len from 0 to 30 is accepted.
            if (fixedHead.mask == 6) {
                if (fixedHead.pdulen != len || !fixedHead.isUsedConnId) {
                    return;
                }
                if (fixedHead.len < 0 || fixedHead.len > os.getUnusedBufSize()) {
                    return;
                }

                byte[] recvData = new byte[fixedHead.len];
                os.readBytes(recvData, 0, fixedHead.len);

                poolInfo.locker.lock();
                try {
                    IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession) poolInfo.mapSession.get(idSession);
                    // A missing or unconnected session drops the payload; otherwise lastRecvTime
                    // is refreshed before posting.
                    if (ioRudpConnectorSession == null || ioRudpConnectorSession.channelStatus != 3) {
                        return;
                    }
                    ioRudpConnectorSession.lastRecvTime = System.currentTimeMillis();
                    SGPair<IORudpConnectorSession, byte[]> pair = new SGPair<IORudpConnectorSession, byte[]>(ioRudpConnectorSession, recvData);
                    poolInfo.msgQueue.postMsg(MESSAGE_HANDLEDATA, pair, fixedHead.cmd);
                    return;
                } finally {
                    poolInfo.locker.unlock();
                }
            }
            ReceiverBuffer recvBuffer = new ReceiverBuffer();
            recvBuffer.session = idSession;
            recvBuffer.udpSession = udpSession;
            recvBuffer.remoteAddress = (InetSocketAddress) remote;
            recvBuffer.buffer = new byte[len];
            System.arraycopy(buffer, 0, recvBuffer.buffer, 0, len);
            poolInfo.lstRecvBuffer.offer(recvBuffer);
        }
    }

    /**
     * Only status 2 advances to 3 and posts CONNECTSUCCESS, so a repeated call posts nothing.
     */
    public void onConnectSuccess(IORudpConnectorSession ioRudpConnectorSession) {
        RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[getPoolIndex(ioRudpConnectorSession.getID())];
        if (ioRudpConnectorSession.channelStatus == 2) {
            ioRudpConnectorSession.channelStatus = 3;
            poolInfo.msgQueue.postMsg(MESSAGE_CONNECTSUCCESS, ioRudpConnectorSession, 0);
        }
    }

    /**
     * Status 0 and 2 post CONNECTERROR with lParam 0, reported as onConnect with TIMEOUT. Status 3
     * posts lParam 1, reported as onError with FAIL, and any other status posts nothing. The
     * status always ends at -1, which the send loop, receive loop and check all skip.
     */
    public void onConnectError(IORudpConnectorSession ioRudpConnectorSession) {
        RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[getPoolIndex(ioRudpConnectorSession.getID())];
        if (ioRudpConnectorSession.channelStatus == 0) {
            poolInfo.msgQueue.postMsg(MESSAGE_CONNECTERROR, ioRudpConnectorSession, 0);
        }
        if (ioRudpConnectorSession.channelStatus == 2) {
            poolInfo.msgQueue.postMsg(MESSAGE_CONNECTERROR, ioRudpConnectorSession, 0);
        } else if (ioRudpConnectorSession.channelStatus == 3) {
            poolInfo.msgQueue.postMsg(MESSAGE_CONNECTERROR, ioRudpConnectorSession, 1);
        }
        ioRudpConnectorSession.channelStatus = -1;
    }

    /**
     * onSend, like onReceiveRudp below, goes through the session's pool queue so that it runs on
     * the work thread in posting order.
     */
    public void onConnectSend(IORudpConnectorSession ioRudpConnectorSession) {
        RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[getPoolIndex(ioRudpConnectorSession.getID())];
        poolInfo.msgQueue.postMsg(MESSAGE_ONSENDDATA, ioRudpConnectorSession, 0);
    }

    public void onHandleData(IORudpConnectorSession ioRudpConnectorSession, int cmd, byte[] buffer) {
        RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[getPoolIndex(ioRudpConnectorSession.getID())];
        SGPair<IORudpConnectorSession, byte[]> pair = new SGPair<IORudpConnectorSession, byte[]>(ioRudpConnectorSession, buffer);
        poolInfo.msgQueue.postMsg(MESSAGE_HANDLEDATA, pair, cmd);
    }

    /**
     * Every 100 ms, under the pool lock, asks each connector not in status -1 to flush its send
     * buffer. It stops when isStart clears or the sleep is interrupted.
     */
    private int processSendDataThread(Thread thread, Object oParam, long lParam) {
        RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[(int) lParam];
        while (isStart) {
            poolInfo.locker.lock();
            try {
                Set<Map.Entry<Integer, IOAbstractSession>> entries = poolInfo.mapSession.entrySet();
                Iterator<Map.Entry<Integer, IOAbstractSession>> iter = entries.iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, IOAbstractSession> entry = iter.next();
                    IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession) entry.getValue();
                    if (ioRudpConnectorSession.channelStatus != -1
                            && !ioRudpConnectorSession.processSendBuffer()) {
                        // 发送失败，视为连接出错
                        onConnectError(ioRudpConnectorSession);
                    }
                }
            } finally {
                poolInfo.locker.unlock();
            }
            try {
                Thread.sleep((long) SENDDATA_LOOP_TIME);
            } catch (InterruptedException e) {
                break;
            }
        }
        return 0;
    }

    // 处理获得的数据
    private int processReceiveDataThread(Thread thread, Object oParam, long lParam) {
        RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[(int) lParam];
        long times = 0;
        while (isStart) {
            while (isStart) {
                ReceiverBuffer recvBuffer = poolInfo.lstRecvBuffer.poll();
                if (recvBuffer == null) {
                    break;
                } else {
                    poolInfo.locker.lock();
                    try {
                        IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession) poolInfo.mapSession.get(recvBuffer.session);
                        if (ioRudpConnectorSession == null || ioRudpConnectorSession.channelStatus == -1) {
                            // continue still runs the finally block, so the lock is released
                            // before the next poll.
                            continue;
                        }
                        ioRudpConnectorSession.lastRecvTime = System.currentTimeMillis();
                        recvBuffer.rudpSession = ioRudpConnectorSession;
                        // A false result from the session is turned into a connection error.
                        if (!ioRudpConnectorSession.processReceiveBuffer(recvBuffer)) {
                            onConnectError(ioRudpConnectorSession);
                        }
                    } finally {
                        poolInfo.locker.unlock();
                    }
                }
            }
            if (times % CHECK_LOOP_TIME == 0) {
                check(poolInfo);
            }
            ++times;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        return 0;
    }

    // 探测
    private void check(RudpChannelPoolInfo poolInfo) {
        poolInfo.locker.lock();
        try {
            Set<Map.Entry<Integer, IOAbstractSession>> entries = poolInfo.mapSession.entrySet();
            Iterator<Map.Entry<Integer, IOAbstractSession>> iter = entries.iterator();
            while (iter.hasNext() && isStart) {
                Map.Entry<Integer, IOAbstractSession> entry = iter.next();
                IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession) entry.getValue();
                if (ioRudpConnectorSession.channelStatus == 3) {
                    // 探测失败则断开连接。
                    if (!ioRudpConnectorSession.processHasReadyData()) {
                        onConnectError(ioRudpConnectorSession);
                    }
                } else if (ioRudpConnectorSession.channelStatus == 0) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - ioRudpConnectorSession.connectFirstSendTime > ioRudpConnectorSession.connectTimeout) {
                        onConnectError(ioRudpConnectorSession);
                    } else if (currentTime - ioRudpConnectorSession.connectLastSendTime > 300L) {
                        ioRudpConnectorSession.connectLastSendTime = currentTime;
                        ioRudpConnectorSession.sendUdpPingRequest();
                    }
                }
            }
        } finally {
            poolInfo.locker.unlock();
        }
    }

    /**
     * Loops on the pool's message queue until getMsg returns false. Each callback is skipped when
     * the session's isActive is false, so a session destroyed after its message was posted gets no
     * callback.
     */
    private int processWorkThread(Thread thread, Object oParam, long lParam) {
        RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) arChannelPool[(int) lParam];
        SGMsg msg = new SGMsg();
        while (poolInfo.msgQueue.getMsg(msg)) {
            if (msg.message == MESSAGE_HANDLEDATA) {
                SGPair<IORudpConnectorSession, byte[]> pair = (SGPair<IORudpConnectorSession, byte[]>) msg.oParam;
                IORudpConnectorSession ioRudpConnectorSession = pair.getFirst();
                byte[] buffer = pair.getSecond();
                if (ioRudpConnectorSession.isActive) {
                    ioRudpConnectorSession.handler.onReceiveRudp(IOError.SUCCESS, ioRudpConnectorSession, (int) msg.lParam, buffer, buffer.length);
                }
            } else if (msg.message == MESSAGE_ACCEPTCONNECTOR) {
                SGPair<IORudpAcceptorSession, IORudpConnectorSession> pair = (SGPair<IORudpAcceptorSession, IORudpConnectorSession>) msg.oParam;
                IORudpAcceptorSession ioRudpAcceptorSession = pair.getFirst();
                IORudpConnectorSession ioRudpConnectorSession = pair.getSecond();
                if (ioRudpAcceptorSession.isActive) {
                    ioRudpAcceptorSession.handler.onAccept(IOError.SUCCESS, ioRudpConnectorSession, ioRudpAcceptorSession);
                }
            } else if (msg.message == MESSAGE_CONNECTERROR) {
                IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession) msg.oParam;
                if (ioRudpConnectorSession.isActive) {
                    // lParam 0 comes from a failure while connecting, and 1 from a failure while
                    // connected.
                    if (msg.lParam == 0) {
                        ioRudpConnectorSession.handler.onConnect(IOError.TIMEOUT, ioRudpConnectorSession);
                    } else {
                        ioRudpConnectorSession.handler.onError(IOError.FAIL, ioRudpConnectorSession);
                    }
                }
            } else if (msg.message == MESSAGE_CONNECTSUCCESS) {
                IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession) msg.oParam;
                if (ioRudpConnectorSession.isActive) {
                    ioRudpConnectorSession.handler.onConnect(IOError.SUCCESS, ioRudpConnectorSession);
                }
            } else if (msg.message == MESSAGE_ONSENDDATA) {
                IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession) msg.oParam;
                if (ioRudpConnectorSession.isActive) {
                    ioRudpConnectorSession.handler.onSend(IOError.SUCCESS, ioRudpConnectorSession);
                }
            }
        }
        return 0;
    }

    /**
     * Routes SGMultipleThread's thread bodies back to this service.
     */
    private class MultipleThread extends SGMultipleThread {
        @Override
        protected int threadRun(Thread thread, int threadType, Object oParam, long lParam) {
            return IORudpService.this.threadRun(thread, threadType, oParam, lParam);
        }

        /**
         * Work threads are reported as not interruptible, so they rely on the quit messages that
         * stop posts. Receive and send threads sleep in loops that break on interruption.
         */
        @Override
        protected boolean isCanInterruptByEnd(int threadType) {
            return (threadType != THREAD_WORK);
        }
    }

    /**
     * Handler given to every UDP socket this service creates; it only forwards datagrams to
     * onReceiveFrom.
     */
    class NetHandler extends IOHandlerAdapter {
        @Override
        public void onReceiveFrom(IOError error, IOSession session, byte[] buffer, int len, SocketAddress remote) {
            IORudpService.this.onReceiveFrom(error, session, buffer, len, remote);
        }
    }
}
