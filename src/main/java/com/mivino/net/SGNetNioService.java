/*
 * Runs network sessions on Java NIO with one selector thread per channel pool and one worker
 * thread for queued callbacks. Each pool holds its sessions in mapSession, guarded by the pool's
 * locker. Callers on other threads never change selector registrations themselves. Instead they
 * add a RegisterEvent to the pool's queue and wake its selector, and the selector thread applies
 * the queue in registerChannelEvent before it hands ready keys to processConnect, processWrite,
 * processRead or processAccept. Outgoing TCP connects each run on their own ConnectThread, and
 * error and send callbacks raised off the selector thread go through msgQueue[0] to the worker
 * thread. startNet2 must run first, because it creates channelPool and msgQueue, which every other
 * method dereferences.
 */
package com.mivino.net;

import com.mivino.util.SGAssert;
import com.mivino.util.SGMsg;
import com.mivino.util.SGMsgQueue;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SGNetNioService extends SGAbstractNetSocketService {

    /**
     * Hands out new instances; the constructor is private, so code outside this class can only get
     * a service through this factory.
     */
    public static SGNetServiceFactory factory = new SGNetServiceFactory() {

        @Override
        public SGNetService getService() {
            return new SGNetNioService();
        }

    };
    /**
     * Holds the connect threads that are still running so stopNet0 can interrupt them; threads add
     * and remove themselves while stopNet0 may be iterating, which a copy-on-write list tolerates
     * without locking.
     */
    protected final CopyOnWriteArrayList<ConnectThread> lstConnectThread =
            new CopyOnWriteArrayList<ConnectThread>();

    private SGNetNioService() {
    }

    /**
     * Sizes channelPool to slow + fast + rudp thread counts, opens one selector per pool and
     * starts one thread of type 100 per pool, passing the pool index as the last argument, which
     * threadRun receives as lParam. It then creates the single callback queue and one worker
     * thread of type 104. If a selector fails to open it returns false at once, and selector
     * threads already started for earlier indexes are left running.
     */
    @Override
    boolean startNet2() {
        boolean ret = true;

        // Sets a JVM-wide system property, so it affects every socket in the process, not just
        // this service.
        System.setProperty("java.net.preferIPv6Addresses", "false");
        channelPool = new NioChannelPoolInfo[slowProcessThreadCount
                + fastProcessThreadCount + rudpProcessthreadCount];
        for (int i = 0; i < (slowProcessThreadCount + fastProcessThreadCount + rudpProcessthreadCount); ++i) {
            NioChannelPoolInfo info = new NioChannelPoolInfo();
            channelPool[i] = info;
            try {
                info.selector = Selector.open();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            multipleThread.beginOneThread(100, "ChannelMgr_Selector" + Integer.toString(i),
                    null, i);
        }
        // Only index 0 is ever used; every callback post and threadWork read this one queue.
        msgQueue = new SGMsgQueue[1];
        msgQueue[0] = new SGMsgQueue();
        multipleThread.beginSomeThread(104, 1,
                "ChannelMgr_Work", null, 0);

        return ret;
    }

    @Override
    public void stopNet0() {
        super.stopNet0();
        for (ConnectThread thread : lstConnectThread) {
            thread.interrupt();
        }
        lstConnectThread.clear();
    }

    @Override
    public SGNetSession accept(SocketAddress local, boolean isFastProcess) {
        int poolIndex = getAppropriateChannelPool(isFastProcess ? 0 : 1);
        int connId = createSessionId(poolIndex);
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[poolIndex];
        SGNetNioAcceptorSession session = null;

        try {
            session = new SGNetNioAcceptorSession(this, connId, local, isFastProcess);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        info.locker.lock();
        try {
            info.mapSession.put(session.getId(), session);
            session.isActive = true;
            session.channelStatus = 3;
            RegisterEvent regEvent = new RegisterEvent();
            regEvent.session = session;
            regEvent.type = RegisterEvent.REG_ACCEPT;
            info.queueWaitRegEvent.add(regEvent);
            // The selector thread is blocked in select() and drains queueWaitRegEvent only after
            // select returns, so without this wakeup the accept registration would wait for some
            // unrelated event.
            info.selector.wakeup();
        } finally {
            info.locker.unlock();
        }

        return session;
    }

    @Override
    SGNetSession createChannel(int processChannelType) {
        int poolIndex = getAppropriateChannelPool(processChannelType);
        int connId = createSessionId(poolIndex);
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[poolIndex];
        SGNetNioTcpSession session = null;

        try {
            session = new SGNetNioTcpSession(this, connId);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        info.locker.lock();
        try {
            info.mapSession.put(session.getId(), session);
            session.isActive = true;
        } finally {
            info.locker.unlock();
        }

        return session;
    }

    @Override
    SGNetSession createUdpChannel(SocketAddress local, int processChannelType) {
        int poolIndex = getAppropriateChannelPool(processChannelType);
        int connId = createSessionId(poolIndex);
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[poolIndex];
        SGNetNioUdpSession session = null;

        try {
            session = new SGNetNioUdpSession(this, connId);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        info.locker.lock();
        try {
            if (local != null) {
                if (!session.bind(local))
                    return null;
            }
            info.mapSession.put(session.getId(), session);
            session.isActive = true;
            session.channelStatus = 3;
        } finally {
            info.locker.unlock();
        }

        return session;
    }

    @Override
    boolean connect(SGNetSession session, SocketAddress target,
                    final int connectTimeoutInMillis) {
        boolean result = false;
        if (session != null) {
            if (!(session instanceof SGNetNioTcpSession)) {
                SGAssert.isFalse(true);
            } else {
                ConnectParam param = new ConnectParam();
                param.connectTimeoutInMillis = connectTimeoutInMillis;
                param.session = session;
                param.target = target;

                ConnectThread connectThread = new ConnectThread();
                connectThread.param = param;
                connectThread.start();
                result = true;
            }
        }

        return result;
    }

    @Override
    boolean connectTo(SGNetSession session, SocketAddress target) {
        boolean result = false;
        if (session == null)
            return result;
        if (!(session instanceof SGNetNioUdpSession))
            return result;

        SGNetNioSession netSession = (SGNetNioSession) session;
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[netSession.getPoolIndex()];
        info.locker.lock();
        try {
            if (!info.mapSession.containsKey(netSession.getId()))
                return result;

            if (!netSession.isOpen0() || netSession.isConnected())
                return result;

            if (netSession.connect0(target, 0)) {
                result = true;
            } else {
                netSession.close0();
                info.mapSession.remove(netSession.getId());
                return result;
            }
        } finally {
            info.locker.unlock();
        }

        return result;
    }

    @Override
    boolean DisconnectTo(SGNetSession session) {
        boolean result = false;
        if (session == null)
            return result;
        if (!(session instanceof SGNetNioUdpSession))
            return result;

        SGNetNioSession netSession = (SGNetNioSession) session;
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[netSession.getPoolIndex()];
        info.locker.lock();
        try {
            if (!info.mapSession.containsKey(netSession.getId()))
                return result;

            netSession.disconnect0();
            result = true;
        } finally {
            info.locker.unlock();
        }

        return result;
    }

    @Override
    boolean dispose0(SGNetSession session, boolean isMust) {
        boolean result = false;
        if (session == null || !(session instanceof SGNetNioSession)
                || channelPool == null)
            return result;

        SGNetNioSession netSession = (SGNetNioSession) session;
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[netSession.getPoolIndex()];
        info.locker.lock();
        try {
            if (!info.mapSession.containsKey(netSession.getId()))
                return result;

            timer.killTimer(netSession.getId());
            netSession.isActive = false;
            /**
             * Remove from mapSession.
             *
             */
            info.mapSession.remove(netSession.getId());

            /**
             * Event processing in selector thread,close session.
             *
             */
            RegisterEvent regEvent = new RegisterEvent();
            regEvent.session = netSession;
            regEvent.type = RegisterEvent.CANCEL_KEY;
            info.queueWaitRegEvent.add(regEvent);
            info.selector.wakeup();

            // Posts an error with SGNetError.CALLBACK; threadWork drops callbacks for inactive
            // sessions except this error value, so the notice is still delivered even though
            // isActive was just cleared.
            if (isMust) {
                CallbackInfo cbInfo = new CallbackInfo();
                cbInfo.session = netSession;
                cbInfo.type = CallbackInfo.CB_OnError;
                cbInfo.error = SGNetError.CALLBACK;
                msgQueue[0].postMsg(2, cbInfo, 0);
            }
        } finally {
            info.locker.unlock();
        }

        return true;
    }

    @Override
    boolean send(SGNetSession session, byte[] buf, int offset, int len) {
        boolean result = false;
        if (session == null)
            return result;
        if (!(session instanceof SGNetNioSession))
            return result;

        SGNetNioSession netSession = (SGNetNioSession) session;
        if (!netSession.isOpen0() || !netSession.isConnected())
            return result;

        boolean flagWakeUp = false;
        boolean flagError = false;
        SGNetError flagSend = SGNetError.SUCCESS;
        boolean flagOnSend = false;
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[netSession.getPoolIndex()];
        info.locker.lock();
        try {
            if (!info.mapSession.containsKey(netSession.getId()))
                return result;

            if (netSession.channelStatus != 3)
                return result;

            if (netSession instanceof SGNetNioUdpSession) {
                netSession.sendBuffer = ByteBuffer.wrap(buf, offset, len);
                netSession.write0(netSession.sendBuffer);
                netSession.lastSendTime = System.currentTimeMillis();
                ++(netSession.writtenMessages);
            } else {
                // A null key means the channel was never registered, and a valid key without
                // OP_WRITE means the selector is not watching for writability; both cases need a
                // REG_WRITE event. If OP_WRITE is already set, processWrite will drain the new
                // entry anyway. If the key is invalid, no event is queued.
                if (netSession.selectKey == null || (netSession.selectKey.isValid()
                        && (netSession.selectKey.interestOps() & SelectionKey.OP_WRITE) == 0)) {
                    flagWakeUp = true;
                } else {
                    flagWakeUp = false;
                }

                /**
                 * Copy buffer to local.
                 *
                 */
                byte[] localBuf = new byte[len];
                // The copy lets the caller reuse buf as soon as send returns, while the bytes wait
                // in queueSend.
                System.arraycopy(buf, offset, localBuf, 0, len);
                netSession.queueSend.add(localBuf);
            }

            /**
             * Write interest not set, wake up the selector to register it.
             *
             */
            if (flagWakeUp) {
                RegisterEvent regEvent = new RegisterEvent();
                regEvent.session = netSession;
                regEvent.type = RegisterEvent.REG_WRITE;
                info.queueWaitRegEvent.add(regEvent);
                info.selector.wakeup();
            }
        } finally {
            info.locker.unlock();
        }

        /**
         * Send error or send finish.
         *
         */
        if (flagOnSend) {
            CallbackInfo cbInfo = new CallbackInfo();
            cbInfo.session = netSession;
            cbInfo.type = CallbackInfo.CB_OnSend;
            cbInfo.error = flagSend;
            msgQueue[0].postMsg(2, cbInfo, 0);
        } else if (flagError) {
            CallbackInfo cbInfo = new CallbackInfo();
            cbInfo.session = netSession;
            cbInfo.type = CallbackInfo.CB_OnError;
            cbInfo.error = flagSend;
            msgQueue[0].postMsg(2, cbInfo, 0);

            return result;
        }

        return true;
    }

    @Override
    int sendTo(SGNetSession session, SocketAddress target, byte[] buf,
               int offset, int len) {
        int sendlen = -1;
        if (session == null)
            return sendlen;
        if (!(session instanceof SGNetNioUdpSession))
            return sendlen;

        SGNetNioSession netSession = (SGNetNioSession) session;
        if (!netSession.isOpen0() || netSession.isConnected())
            return sendlen;

        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[netSession.getPoolIndex()];
        info.locker.lock();
        try {
            if (!info.mapSession.containsKey(netSession.getId()))
                return sendlen;

            if (netSession.channelStatus != 3)
                return sendlen;

            netSession.sendBuffer = ByteBuffer.wrap(buf, offset, len);
            sendlen = netSession.send0(netSession.sendBuffer, target);
            if (sendlen == len) {
                ++(netSession.writtenMessages);
            }
        } finally {
            info.locker.unlock();
        }

        return sendlen;
    }

    @Override
    boolean postReceive(SGNetSession session, int noticeLen) {
        boolean result = false;
        if (session == null)
            return result;
        if (!(session instanceof SGNetNioSession))
            return result;

        SGNetNioSession netSession = (SGNetNioSession) session;
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[netSession.getPoolIndex()];
        info.locker.lock();
        try {
            if (!info.mapSession.containsKey(netSession.getId()))
                return result;

            if (netSession.channelStatus != 3)
                return result;

            int oldNoticeLen = netSession.noticeLen;
            netSession.noticeLen = noticeLen;
            if (noticeLen == 0) {
                if (oldNoticeLen > 0) {
                    RegisterEvent regEvent = new RegisterEvent();
                    regEvent.session = netSession;
                    regEvent.type = RegisterEvent.UNREG_READ;
                    info.queueWaitRegEvent.add(regEvent);
                    info.selector.wakeup();
                }
            } else {
                if (oldNoticeLen == 0) {
                    RegisterEvent regEvent = new RegisterEvent();
                    regEvent.session = netSession;
                    regEvent.type = RegisterEvent.REG_READ;
                    info.queueWaitRegEvent.add(regEvent);
                    info.selector.wakeup();
                }

                // If enough bytes are already buffered, for example 20 with a new noticeLen of 16,
                // READ_DATA makes the selector thread deliver them now instead of waiting for more
                // bytes from the peer. It is skipped while isLockRecvbuf says a callback may still
                // be using recvData.
                if (!netSession.isLockRecvbuf && netSession.recvBuffer.position() >= noticeLen) {
                    /**
                     * Register special event for handling of read data.
                     *
                     */
                    RegisterEvent regEvent = new RegisterEvent();
                    regEvent.session = netSession;
                    regEvent.type = RegisterEvent.READ_DATA;
                    info.queueWaitRegEvent.add(regEvent);
                    info.selector.wakeup();
                }
            }
        } finally {
            info.locker.unlock();
        }

        return true;
    }

    @Override
    void cleanChannelPool(int poolIndex) {
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[poolIndex];
        info.queueWaitRegEvent.clear();
        info.selector.wakeup();
    }

    @Override
    int threadRun(Thread thread, int threadtype, Object oParam, long lParam) {
        if (threadtype == 100)
            return threadSlector(thread, threadtype, oParam, lParam);
        else if (threadtype == 104)
            return threadWork(thread, threadtype, oParam, lParam);

        return -1;
    }

    /**
     * lParam is the pool index set in startNet2, and out-of-range values end the thread with -1.
     */
    private int threadSlector(Thread thread, int threadtype, Object oParam, long lParam) {
        if (lParam < 0 || lParam >= channelPool.length)
            return -1;

        int poolIndex = (int) lParam;
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[poolIndex];

        while (!multipleThread.isThreadStop(thread)) {
            int keysNum;
            try {
                // Returns when a key is ready or when wakeup is called; every producer above calls
                // wakeup right after queuing an event, so a return of 0 usually means only events
                // are pending.
                keysNum = info.selector.select();
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }

            //注册连接
            registerChannelEvent(poolIndex);
            //退出
            if (info.isStop) {
                // If close throws, the catch is empty and the loop carries on instead of breaking,
                // and it tries to close again after the next select.
                try {
                    info.selector.close();
                    break;
                } catch (IOException e) {
                }
            }
            if (keysNum == 0)
                continue;

            Set<SelectionKey> keys = info.selector.selectedKeys();
            Iterator<SelectionKey> it = keys.iterator();
            // Each key handles at most one kind of event per pass, in the order connect, write,
            // read, accept. A key that is both writable and readable only writes this round;
            // select reports it again on the next loop because it is still ready.
            while (it.hasNext()) {
                SelectionKey key = it.next();
                if (key.isValid()) {
                    if (key.isConnectable()) {
                        processConnect(key);
                    } else if (key.isWritable()) {
                        processWrite(key);
                    } else if (key.isReadable()) {
                        processRead(key);
                    } else if (key.isAcceptable()) {
                        processAccept(key);
                    }
                }
                // The selector never clears selectedKeys itself, so without this removal a handled
                // key would stay in the set and be processed again after the next select.
                it.remove();
            } // end of keys
        }
        return 0;
    }

    /**
     * Loops while getMsg succeeds and the service is active, handling only message 2, which
     * carries a CallbackInfo. Callbacks for sessions that are no longer active are skipped unless
     * the error is CALLBACK from dispose0. For sends, the handler gets both onSend forms; the
     * three-argument form receives true here and false from processWrite.
     */
    private int threadWork(Thread thread, int threadtype, Object oParam, long lParam) {
        SGMsg msg = new SGMsg();
        while (msgQueue[0].getMsg(msg) && isActive()) {
            if (msg.message == 2) {
                CallbackInfo info = (CallbackInfo) msg.oParam;
                if (!info.session.isActive() && info.error != SGNetError.CALLBACK)
                    continue;
                if (info.type == CallbackInfo.CB_OnError) {
                    if (listenter != null) {
                        listenter.onChannelError(info.error, info.session);
                    }
                    if (info.session.getHandler() != null) {
                        info.session.getHandler().onError(info.error, info.session);
                    }
                } else if (info.type == CallbackInfo.CB_OnSend) {
                    if (listenter != null) {
                        listenter.onChannelSend(info.error, info.session);
                    }
                    if (info.session.getHandler() != null) {
                        info.session.getHandler().onSend(info.error, info.session);
                        info.session.getHandler().onSend(info.error, info.session, true);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Runs on a ConnectThread. Status moves from -1 to 1 under the lock. The socket connect runs
     * with the lock released, because it may block. The status then moves from 1 to 2, REG_CONNECT
     * is queued and a timeout timer is armed. Any failure is reported as TIMEOUT if the status
     * reads 4 and as FAIL otherwise.
     */
    private void connect0(ConnectParam param) {
        SGNetNioSession netSession = (SGNetNioSession) param.session;
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[netSession.getPoolIndex()];

        boolean flagSuccess = true;
        info.locker.lock();
        try {
            if (!info.mapSession.containsKey(netSession.getId()))
                return;

            // Only a session in status -1 may start connecting, which refuses a second connect on
            // a session that is already connecting or connected.
            if (!netSession.isOpen0() || netSession.isConnected()
                    || netSession.channelStatus != -1)
                flagSuccess = false;
            else
                netSession.channelStatus = 1;
        } finally {
            info.locker.unlock();
        }

        /**
         * Send connect request.
         *
         */
        if (flagSuccess) {
            if (netSession.connect0(param.target, 0)) {
                info.locker.lock();
                try {
                    // The lock was released during the connect, so the session may have been
                    // disposed or moved on meanwhile; in that case it returns without any
                    // callback.
                    if (!info.mapSession.containsKey(netSession.getId()))
                        return;
                    if (netSession.channelStatus == 1) {
                        netSession.channelStatus = 2;
                        RegisterEvent regEvent = new RegisterEvent();
                        regEvent.session = netSession;
                        regEvent.type = RegisterEvent.REG_CONNECT;
                        info.queueWaitRegEvent.add(regEvent);

                        // The timer id holds the session id in the high 32 bits and a constant in
                        // the low 32: a session id of 5 gives 5 << 32 = 0x500000000, and OR-ing in
                        // 0x80000003 gives 0x580000003.
                        long nTimerEventId = netSession.getId();
                        nTimerEventId <<= 32;
                        nTimerEventId |= 0x80000003L;
                        timer.setTimer(nTimerEventId, param.connectTimeoutInMillis, netSession, null, 0, false);

                        flagSuccess = true;
                        info.selector.wakeup();
                    } else {
                        flagSuccess = false;
                    }
                } finally {
                    info.locker.unlock();
                }
            } else {
                flagSuccess = false;
            }
        }

        if (!flagSuccess) {
            if (listenter != null) {
                listenter.onChannelConnect(
                        netSession.channelStatus != 4 ? SGNetError.FAIL
                                : SGNetError.TIMEOUT, netSession
                );
            }
            if (netSession.handler != null) {
                netSession.handler.onConnect(netSession.channelStatus != 4 ? SGNetError.FAIL
                        : SGNetError.TIMEOUT, netSession);
            }
            return;
        }
    }

    /**
     * Drains the pool's event queue on the selector thread, the only thread that registers
     * channels or changes interest sets here. CANCEL_KEY and READ_DATA skip the map check:
     * dispose0 has already removed cancelled sessions from the map, so checking would drop them,
     * and processRead runs its own map and status checks.
     */
    private void registerChannelEvent(int poolIndex) {
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[poolIndex];
        for (; ; ) {
            RegisterEvent regEvent = info.queueWaitRegEvent.poll();
            if (regEvent == null)
                break;

            if (regEvent.type == RegisterEvent.CANCEL_KEY) {
                regEvent.session.close0();
                if (regEvent.session.selectKey != null
                        && regEvent.session.selectKey.isValid()) {
                    regEvent.session.selectKey.cancel();
                }
                continue;
            } else if (regEvent.type == RegisterEvent.READ_DATA) {
                SelectionKey key = regEvent.session.selectKey;
                if (key.isValid())
                    processRead(key);
                continue;
            }

            info.locker.lock();
            try {
                // A continue inside the try still runs the finally, so the lock is released before
                // the next poll.
                if (!info.mapSession.containsKey(regEvent.session.getId()))
                    continue;

                // Each registration type needs a matching status, 2 for connect and 3 for the
                // rest. An event whose session has moved to another status is silently dropped.
                if (regEvent.type == RegisterEvent.REG_CONNECT
                        && regEvent.session.channelStatus == 2) {
                    regEvent.session.selectKey = regEvent.session.register0(
                            info.selector, SelectionKey.OP_CONNECT,
                            regEvent.session
                    );
                } else if (regEvent.type == RegisterEvent.REG_WRITE
                        && regEvent.session.channelStatus == 3) {
                    // A valid key only gains the interest bit, and a missing key means a first
                    // registration. An existing but cancelled key falls through with no change, so
                    // such a session stays unregistered. Sessions from processAccept start without
                    // a key and get one on their first REG_WRITE or REG_READ.
                    if (regEvent.session.selectKey != null
                            && regEvent.session.selectKey.isValid()) {
                        regEvent.session.selectKey.interestOps(regEvent.session.selectKey.interestOps()
                                | SelectionKey.OP_WRITE
                        );
                    } else {
                        if (regEvent.session.selectKey == null) {
                            regEvent.session.selectKey = regEvent.session.register0(
                                    info.selector, SelectionKey.OP_WRITE,
                                    regEvent.session
                            );
                        }
                    }
                } else if (regEvent.type == RegisterEvent.REG_READ
                        && regEvent.session.channelStatus == 3) {
                    if (regEvent.session.selectKey != null
                            && regEvent.session.selectKey.isValid()) {
                        regEvent.session.selectKey.interestOps(regEvent.session.selectKey.interestOps()
                                | SelectionKey.OP_READ
                        );
                    } else {
                        if (regEvent.session.selectKey == null) {
                            regEvent.session.selectKey = regEvent.session.register0(
                                    info.selector, SelectionKey.OP_READ,
                                    regEvent.session
                            );
                        }
                    }
                } else if (regEvent.type == RegisterEvent.UNREG_READ
                        && regEvent.session.channelStatus == 3) {
                    // There is no registration branch: with no valid key there is nothing to stop
                    // watching.
                    if (regEvent.session.selectKey != null
                            && regEvent.session.selectKey.isValid()) {
                        regEvent.session.selectKey.interestOps(regEvent.session.selectKey.interestOps()
                                & (~SelectionKey.OP_READ)
                        );
                    }
                } else if (regEvent.type == RegisterEvent.REG_ACCEPT
                        && regEvent.session.channelStatus == 3) {
                    regEvent.session.selectKey = regEvent.session.register0(
                            info.selector, SelectionKey.OP_ACCEPT,
                            regEvent.session
                    );
                }
            } finally {
                info.locker.unlock();
            }
        }// end of for
    }

    /**
     * Handles one incoming connection per readiness event. The new TCP session goes into the pool
     * chosen by the listener's fast flag, with status 3 but no selector key; it is only watched
     * once send or postReceive queues a registration. Without a listener, the accepted channel is
     * closed at once. An IOException is printed and dropped.
     */
    private void processAccept(SelectionKey key) {
        ServerSocketChannel serverSocketChanner = (ServerSocketChannel) key.channel();
        SGNetNioAcceptorSession acceptSession = (SGNetNioAcceptorSession) key.attachment();

        try {
            SocketChannel channel = serverSocketChanner.accept();
            if (listenter != null) {
                int processChannelType = acceptSession.isFastProcess() ? 0 : 1;
                int poolIndex = getAppropriateChannelPool(processChannelType);
                int connId = createSessionId(poolIndex);
                NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[poolIndex];
                SGNetNioTcpSession newSession = null;
                info.locker.lock();
                try {
                    newSession = new SGNetNioTcpSession(this, connId, channel);
                    newSession.channelStatus = 3;
                    newSession.isActive = true;
                    info.mapSession.put(newSession.getId(), newSession);
                } finally {
                    info.locker.unlock();
                }

                if (newSession != null) {
                    listenter.onAccept(SGNetError.SUCCESS, acceptSession, newSession);
                }
            } else {
                channel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void processConnect(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        SGNetNioSession netSession = (SGNetNioSession) key.attachment();
        SGAssert.isTrue(netSession instanceof SGNetNioSession);
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[netSession.getPoolIndex()];

        boolean bConnectFlag = false;
        boolean isConnectSuccess = false;
        // finishConnect is only called while a connect is pending, and an exception leaves
        // isConnectSuccess false, so it is treated like a failed connect.
        if (socketChannel.isConnectionPending()) {
            try {
                isConnectSuccess = socketChannel.finishConnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Check status.
         *
         */
        SGNetError bFlagSend = SGNetError.FAIL;
        info.locker.lock();
        try {
            if (!info.mapSession.containsKey(netSession.getId()))
                return;

            // Status 2 means connect0 is still waiting for this event: success moves to 3 and
            // failure to -1. Status 4 is reported as TIMEOUT and reset to -1 whatever
            // finishConnect returned. Any other status gives no callback at all.
            if (netSession.channelStatus == 2) {
                netSession.channelStatus = isConnectSuccess ? 3 : -1;
                netSession.lastRecvTime = netSession.lastSendTime = System.currentTimeMillis();

                bConnectFlag = true;
                if (isConnectSuccess) {
                    bFlagSend = SGNetError.SUCCESS;
                }
            } else if (netSession.channelStatus == 4) {
                bConnectFlag = true;
                netSession.channelStatus = -1;
                bFlagSend = SGNetError.TIMEOUT;
            }
        } finally {
            info.locker.unlock();
        }

        if (bConnectFlag) {
            if (listenter != null) {
                listenter.onChannelConnect(bFlagSend, netSession);
            }
            if (netSession.handler != null) {
                netSession.handler.onConnect(bFlagSend, netSession);
            }
        }
        // After a failure the key is cancelled. After a success it stays registered with
        // OP_CONNECT removed, so later REG_READ and REG_WRITE events can add bits to the same key.
        if (!key.isValid())
            return;
        if (!isConnectSuccess) {
            key.cancel();
        } else {
            // Just modify interestOps.
            key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);
        }
    }

    /**
     * Writes at most once per writable event. When the current sendBuffer is used up, the next
     * queued array is wrapped into it. A negative result ends the session with status -1 and a
     * cancelled key. Callbacks run outside the lock, then the state is checked again before
     * OP_WRITE is cleared.
     */
    private void processWrite(SelectionKey key) {
        SGNetNioSession netSession = (SGNetNioSession) key.attachment();
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[netSession.getPoolIndex()];
        boolean bSendFlag = false;
        boolean bErrorFlag = false;

        info.locker.lock();
        try {
            if (!info.mapSession.containsKey(netSession.getId()))
                return;

            if (netSession.channelStatus != 3)
                return;

            // Writable with nothing pending: this only reports a finished send, and OP_WRITE is
            // then cleared in the second locked block below.
            if (!netSession.sendBuffer.hasRemaining()
                    && netSession.queueSend.isEmpty()) {
                bSendFlag = true;
            } else {
                if (!netSession.sendBuffer.hasRemaining()) {
                    netSession.sendBuffer = ByteBuffer.wrap(netSession.queueSend.remove());
                }
                int sendlen = netSession.write0(netSession.sendBuffer);
                if (sendlen < 0) {
                    bErrorFlag = true;
                    ((Buffer) netSession.sendBuffer).clear();
                    netSession.channelStatus = -1;
                    key.cancel();
                } else {
                    if (sendlen != 0) {
                        netSession.lastSendTime = System.currentTimeMillis();
                    } else {
                        // For UDP, a zero-byte write moves position to limit, so the datagram is
                        // dropped instead of retried, and it still counts in writtenMessages
                        // below.
                        if (netSession instanceof SGNetNioUdpSession) {
                            // Don't write, and ignore data.
                            ((Buffer) netSession.sendBuffer).position(netSession.sendBuffer.limit());
                        }
                    }

                    if (!netSession.sendBuffer.hasRemaining()) {
                        ++(netSession.writtenMessages);
                        if (netSession.queueSend.isEmpty()) {
                            bSendFlag = true;
                        }
                    }
                }
            }
        } finally {
            info.locker.unlock();
        }

        if (bErrorFlag) {
            if (listenter != null) {
                listenter.onChannelError(SGNetError.FAIL, netSession);
            }
            if (netSession.handler != null) {
                netSession.handler.onError(SGNetError.FAIL, netSession);
            }
        } else if (bSendFlag) {
            if (listenter != null) {
                listenter.onChannelSend(SGNetError.SUCCESS, netSession);
            }
            if (netSession.handler != null) {
                netSession.handler.onSend(SGNetError.SUCCESS, netSession);
                netSession.handler.onSend(SGNetError.SUCCESS, netSession, false);
            }
        }

        // Callbacks above may have queued more data through send, so OP_WRITE is cleared only if
        // the buffer and queue are still both empty; otherwise the selector keeps reporting
        // writable and the next pass sends it.
        info.locker.lock();
        try {
            if (!info.mapSession.containsKey(netSession.getId()))
                return;

            if (netSession.channelStatus != 3)
                return;

            if (!netSession.sendBuffer.hasRemaining()
                    && netSession.queueSend.isEmpty()) {
                if (key.isValid()) {
                    // Just modify interestOps.
                    key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                }
            }
        } finally {
            info.locker.unlock();
        }
    }

    /**
     * Connected sessions use the loop: under the lock, drop the bytes the last callback consumed,
     * read, and deliver once position reaches noticeLen. Callbacks run outside the lock and return
     * how many bytes they consumed. Unconnected UDP sessions take the else branch, which delivers
     * one datagram with its sender address per call.
     */
    private void processRead(SelectionKey key) {
        SGNetNioSession netSession = (SGNetNioSession) key.attachment();
        NioChannelPoolInfo info = (NioChannelPoolInfo) channelPool[netSession.getPoolIndex()];
        boolean bErrorFlag = false;
        byte[] handleBuffer = null;
        int handleBufferlen = 0;

        if (netSession.isConnected()) {
            int hasHandlelen = 0;
            for (; ; ) {
                boolean bRecvFlag = false;
                info.locker.lock();
                lockedRead:
                try {
                    if (!info.mapSession.containsKey(netSession.getId()))
                        return;

                    if (netSession.channelStatus != 3)
                        return;
                    // isLockRecvbuf is cleared at the start of each locked pass and set again when
                    // data is handed out, so recvData counts as held by a callback only between a
                    // delivery and the next pass.
                    netSession.isLockRecvbuf = false;
                    // Discards the bytes consumed by the callback. With 14 bytes buffered and 10
                    // consumed, flip gives limit 14 and position 0, position(10) skips the
                    // consumed part, and compact moves the remaining 4 bytes to the front, leaving
                    // position 4.
                    if (hasHandlelen > 0) {
                        ((Buffer) netSession.recvBuffer).flip();
                        ((Buffer) netSession.recvBuffer).position(hasHandlelen);
                        netSession.recvBuffer.compact();
                        hasHandlelen = 0;
                    }
                    if (netSession.noticeLen == 0)
                        return;

                    // A negative read is handled as a failed channel: status -1, key cancelled,
                    // and an error callback after the lock is released.
                    int readlen = netSession.read0(netSession.recvBuffer);
                    if (readlen < 0) {
                        bErrorFlag = true;
                        ((Buffer) netSession.recvBuffer).clear();
                        netSession.channelStatus = -1;
                        key.cancel();
                        // The labeled break leaves the try block, so the finally releases the lock
                        // before callbacks run below.
                        break lockedRead;
                    }
                    if (readlen != 0) {
                        netSession.lastRecvTime = System.currentTimeMillis();
                    }
                    handleBufferlen = netSession.recvBuffer.position();
                    if (handleBufferlen >= netSession.noticeLen) {
                        // Ensure that user can't cause data to be changed.
                        netSession.isLockRecvbuf = true;
                        bRecvFlag = true;
                        // Callbacks get the array behind recvBuffer, with valid bytes from 0 to
                        // handleBufferlen.
                        handleBuffer = netSession.recvData;

                        break lockedRead;
                    } else {
                        bRecvFlag = false;
                        // Grows the buffer when it cannot hold noticeLen bytes. With capacity 8,
                        // noticeLen 32 and 5 bytes buffered, a 32-byte array is made, the 5 bytes
                        // are copied in, and the wrap leaves position 5 and limit 32.
                        if (netSession.recvBuffer.capacity() < netSession.noticeLen) {
                            byte[] bytes = new byte[netSession.noticeLen];
                            System.arraycopy(netSession.recvData, 0, bytes, 0, handleBufferlen);
                            netSession.recvBuffer = ByteBuffer.wrap(bytes, handleBufferlen, netSession.noticeLen - handleBufferlen);
                            netSession.recvData = bytes;
                        }
                        // Not enough data and nothing more to read: it returns and waits for the
                        // next read event.
                        if (readlen == 0) {
                            return;
                        }
                    }
                } finally {
                    info.locker.unlock();
                }

                if (bErrorFlag) {
                    if (listenter != null) {
                        listenter.onChannelError(SGNetError.FAIL, netSession);
                    }
                    if (netSession.handler != null) {
                        netSession.handler.onError(SGNetError.FAIL, netSession);
                    }
                    return;
                } else if (bRecvFlag) {
                    hasHandlelen = 0;
                    if (listenter != null) {
                        hasHandlelen = listenter.onChannelRecv(SGNetError.SUCCESS, netSession, handleBuffer, handleBufferlen);
                    }
                    if (netSession.handler != null) {
                        int haslen = netSession.handler.onReceive(
                                SGNetError.SUCCESS, netSession, handleBuffer,
                                handleBufferlen);
                        // When both a listener and a handler exist, the larger consumed count
                        // wins, and that many bytes are compacted away on the next pass.
                        hasHandlelen = Math.max(haslen, hasHandlelen);
                    }
                    if (hasHandlelen != 0) {
                        ++(netSession.readMessages);
                    }
                }
            }//end of for
        } else {
            SocketAddress addr = null;
            info.locker.lock();
            try {
                if (!info.mapSession.containsKey(netSession.getId()))
                    return;

                if (netSession.channelStatus != 3)
                    return;
                netSession.isLockRecvbuf = false;
                if (netSession.noticeLen == 0)
                    return;

                try {
                    // receive0 returning null, or a zero position, means no datagram was
                    // available, and it returns without a callback.
                    addr = netSession.receive0(netSession.recvBuffer);
                    if (addr == null || netSession.recvBuffer.position() <= 0)
                        return;

                    netSession.lastRecvTime = System.currentTimeMillis();
                    handleBufferlen = netSession.recvBuffer.position();
                    handleBuffer = netSession.recvData;
                    netSession.isLockRecvbuf = true;
                    ((Buffer) netSession.recvBuffer).clear();
                } catch (IOException e) {
                    bErrorFlag = true;
                    ((Buffer) netSession.recvBuffer).clear();
                    netSession.channelStatus = -1;
                    key.cancel();
                }
            } finally {
                info.locker.unlock();
            }

            if (bErrorFlag) {
                if (listenter != null) {
                    listenter.onChannelError(SGNetError.FAIL, netSession);
                }
                if (netSession.handler != null) {
                    netSession.handler.onError(SGNetError.FAIL, netSession);
                }
                return;
            }

            ++(netSession.readMessages);
            if (listenter != null) {
                listenter.onChannelRecvFrom(SGNetError.SUCCESS, netSession, handleBuffer, handleBufferlen, addr);
            }
            if (netSession.handler != null) {
                netSession.handler.onReceiveFrom(SGNetError.SUCCESS, netSession, handleBuffer, handleBufferlen, addr);
            }
        }//end of if
    }

    /**
     * One thread per connect call. It lists itself while connect0 runs, so stopNet0 can interrupt
     * it, and removes itself afterwards.
     */
    class ConnectThread extends Thread {

        ConnectParam param = null;

        @Override
        public void run() {
            lstConnectThread.add(this);
            connect0(param);
            lstConnectThread.remove(this);
        }

    }

    /**
     * Carries connect's arguments to the ConnectThread unchanged.
     */
    class ConnectParam {

        int connectTimeoutInMillis;
        SGNetSession session;
        SocketAddress target;

    }

    /**
     * Sent to threadWork as the object of message 2; type picks onError or onSend, and error is
     * passed through to both the listener and the handler.
     */
    private class CallbackInfo {

        static final int CB_OnError = 1;
        static final int CB_OnSend = 2;
        SGNetError error;
        SGNetSession session;
        int type;

    }

    /**
     * type selects the branch in registerChannelEvent. CANCEL_KEY and READ_DATA act directly, and
     * the others change selector registration only when the session's status matches.
     */
    private class RegisterEvent {

        static final int CANCEL_KEY = 4;
        static final int READ_DATA = 6;
        static final int REG_ACCEPT = 5;
        static final int REG_CONNECT = 0;
        static final int REG_READ = 2;
        static final int REG_WRITE = 1;
        static final int UNREG_READ = 3;
        SGNetNioSession session;
        int type;

    }

    /**
     * Attach for selector of nio.
     *
     */
    private class NioChannelPoolInfo extends ChannelPoolInfo {
        // Event queue.
        Queue<RegisterEvent> queueWaitRegEvent = new ConcurrentLinkedQueue<RegisterEvent>();
        // Selector.
        Selector selector = null;
    }

}
