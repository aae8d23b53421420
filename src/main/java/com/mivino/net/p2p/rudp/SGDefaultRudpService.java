/*
 * Runs a connection-oriented datagram protocol over an outside transport whose packets carry
 * flags, channel, sequence, acknowledgement and window fields. Inbound datagrams given to
 * onRecvFrom are parsed and routed to a session on the caller's thread. Outbound datagrams queued
 * through sendTo are drained to the listener by a send thread, and callbacks posted as SGMsg are
 * delivered on one callback thread. Sessions are indexed twice, by integer handle and by remote
 * address plus channel; both maps are guarded by m_MyLock, which the methods here take before a
 * session's own lock. One SGMultipleTimer carries internal and user timers, packing the handle
 * into the low 24 bits of each timer id. setListenter must come before start and createConnect
 * before each ConnectImp.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.lang.SGMemoryStream;
import com.mivino.net.SGNetError;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.rudp.structs.SGRudpCRecvEntry;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackAcceptT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackConnectT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackErrorT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackRecvNoticeT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackRecvT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackSendT;
import com.mivino.net.p2p.rudp.structs.SGRudpHeader;
import com.mivino.net.p2p.rudp.structs.SGRudpInPacket;
import com.mivino.net.p2p.rudp.structs.SGRudpSOCKETBUF;
import com.mivino.util.SGAssert;
import com.mivino.util.SGMsg;
import com.mivino.util.SGMultipleThread;
import com.mivino.util.SGMultipleTimer;
import com.mivino.util.SGMultipleTimerListenter;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class SGDefaultRudpService implements SGRudpService {

    /**
     * Maps a boolean to the literal text "true" or "false".
     */
    public static String LookupBool(boolean val) {
        return val ? "true" : "false";
    }

    /**
     * Shared factory whose getService builds a new, unstarted service on every call, so services
     * obtained from it share no maps, queues or threads.
     */
    public static SGRudpServiceFactory factory = new SGRudpServiceFactory() {
        @Override
        public SGRudpService getService() {
            return new SGDefaultRudpService();
        }
    };

    /**
     * Starts with the listener that setListenter stored; StartImp asserts it is non-null, so
     * setListenter must be called first.
     */
    @Override
    public boolean start() {
        return StartImp(m_listenter);
    }

    /**
     * Stopping goes through init, so it blocks for about a second and returns true even if the
     * service was never started.
     */
    @Override
    public boolean stop() {
        return StopImp();
    }

    /**
     * Each call replaces m_session, and ConnectImp connects the session created last, so
     * createConnect must run before every ConnectImp.
     */
    @Override
    public SGRudpSession createConnect() {
        m_session = new SGDefaultRudpSession(this);
        return m_session;
    }

    /**
     * Closes through the session's own close method when its id is registered and leaves
     * unregistered sessions untouched; the result is false either way.
     */
    @Override
    public boolean dispose(SGRudpSession conn) {
        SGAssert.isTrue(conn != null);
        if (m_mapHandle2RudpSocket.containsKey(conn.getId())) {
            SGDefaultRudpSession RudpSession = m_mapHandle2RudpSocket.get(conn.getId());
            RudpSession.close();
        }
        return false;
    }

    /**
     * Parsing and session dispatch run on the caller's thread, not on a worker thread.
     */
    @Override
    public void onRecvFrom(SGRudpAddrT address, byte[] buffer, int offset, int len) {
        OnRecvFromImp(address, buffer, offset, len);
    }

    /**
     * Takes effect at once for the worker threads, which read m_listenter on each use; StartImp
     * also assigns it from its argument.
     */
    @Override
    public boolean setListenter(SGRudpServiceListenter listenter) {
        m_listenter = listenter;
        return true;
    }

    /**
     * Receives all service-level callbacks and is the sink to which ThreadSend hands outgoing
     * datagrams.
     */
    protected SGRudpServiceListenter m_listenter = null;
    /**
     * Session most recently made by createConnect; ConnectImp consumes it.
     */
    protected SGDefaultRudpSession m_session = null;
    /**
     * Next candidate handle for AllocRudpHandle, kept in 0..65535 so a handle fits the 24-bit
     * handle field of a timer id.
     */
    protected long m_NextUSocket = 0;
    /**
     * Owns the callback and send threads that StartImp starts.
     */
    protected MultipleThreadManager m_multiThread = null;
    protected SGMultipleTimer m_multiTimer = null;
    /**
     * Single receiver for every timer; it decodes handle and event from the timer id.
     */
    protected MultipleTimeListenter m_timeListenter = null;
    /**
     * Loop flag read by the worker threads without locking, hence volatile; clearing it is how
     * init stops them.
     */
    protected volatile boolean m_bRunning = false;
    /**
     * Guards both session maps; taken before any session lock and usually released as soon as the
     * session lock is held.
     */
    private ReentrantLock m_MyLock = null;
    /**
     * FIFO of callback messages from PostCallbackMsg, drained in order by the callback thread.
     */
    private Queue<SGMsg> lstCallbackMsgQueue = null;

    /**
     * One queued outgoing datagram: the array, the number of bytes to send from index 0, and the
     * destination.
     */
    public class OUT_BUF {
        int nLen;
        byte[] Buf;
        SGRudpAddrT addrRemote;

        public OUT_BUF() {
        }

        /**
         * Allocates a buffer of the requested size but leaves nLen at zero; the caller must set
         * it.
         */
        public OUT_BUF(int nLen) {
            Buf = new byte[nLen];
        }
    }

    /**
     * Datagrams waiting for ThreadSend; the arrays are held by reference.
     */
    private Queue<OUT_BUF> lstSendBuffer = null;
    /**
     * Parsed inbound entries that ThreadReceive feeds to OnRecvEntry when a receive thread runs.
     */
    private Queue<SGRudpCRecvEntry> lstRecvBuffer = null;
    /**
     * Sessions keyed by remote address plus channel; listeners sit under a freshly constructed
     * SGRudpAddrT with their channel, the key OnRecvEntry rebuilds from an incoming header.
     */
    private HashMap<SGRudpCSockAddr, SGDefaultRudpSession> m_mapRudpSockAddr2RudpSocket = null;
    /**
     * The same sessions keyed by handle narrowed to int; its key set is what AllocRudpHandle
     * checks for free handles.
     */
    private HashMap<Integer, SGDefaultRudpSession> m_mapHandle2RudpSocket = null;

    /**
     * Builds the queues, maps, lock, thread manager and timer but starts nothing; start does that.
     */
    public SGDefaultRudpService() {

        m_MyLock = new ReentrantLock();

        lstCallbackMsgQueue = new ConcurrentLinkedQueue<SGMsg>();
        lstSendBuffer = new ConcurrentLinkedQueue<OUT_BUF>();
        lstRecvBuffer = new ConcurrentLinkedQueue<SGRudpCRecvEntry>();

        m_mapRudpSockAddr2RudpSocket = new HashMap<SGRudpCSockAddr, SGDefaultRudpSession>();
        m_mapHandle2RudpSocket = new HashMap<Integer, SGDefaultRudpSession>();

        this.m_multiThread = new MultipleThreadManager();
        this.m_multiTimer = new SGMultipleTimer();
        this.m_timeListenter = new MultipleTimeListenter();
    }

    /**
     * Returns the service to a stopped, empty state; used both by stop and to roll back a failed
     * start.
     */
    public void init() {

        // Cleared first so the worker loops exit on their next check.
        m_bRunning = false;

        // Ends timer delivery before the threads and maps are torn down.
        m_multiTimer.endTimer();

        try {
            // The pause gives the worker loops, which recheck m_bRunning between items and after
            // each 1 ms sleep, time to leave before endAllThread; an interruption only prints the
            // trace.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        m_multiThread.endAllThread();

        // Queues and maps are cleared under the service lock, so a concurrent lookup sees either
        // the old contents or empty maps; sessions are dropped from the maps without close0 being
        // called on them.
        m_MyLock.lock();
        LocalLock("__init__");

        try {

            lstCallbackMsgQueue.clear();
            lstSendBuffer.clear();
            lstRecvBuffer.clear();

            m_mapRudpSockAddr2RudpSocket.clear();
            m_mapHandle2RudpSocket.clear();

        } finally {
            m_MyLock.unlock();
            LocalUnLock("__init__");
        }

    }

    public SGRudpServiceListenter getListenter() {
        return m_listenter;
    }

    /**
     * Arms an internal per-session timer; event must be an internal event below RUDP_EVENT_BASE,
     * otherwise SGAssert fails and nothing is armed. The id packs the event above bit 24 over the
     * handle: handle 5 with event 2 gives 5 + 33554432 = 33554437, which timerEvent splits back
     * into 5 and 2. data travels as the timer's long parameter.
     */
    public boolean SetSocketPrivateTimer(long hRudp, long event, long lMilliseconds, long data, boolean repeat) {
        boolean bOk = false;
        if (event >= SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal()) {
            SGAssert.isTrue(false);
        } else {
            long id = hRudp + (event << 24);
            bOk = m_multiTimer.setTimer(id, lMilliseconds, null, null, data, repeat, null);
        }
        return bOk;
    }

    /**
     * Cancels the timer SetSocketPrivateTimer armed for the same handle and event by rebuilding
     * the identical id.
     */
    public boolean KillSocketPrivateTimer(long hRudp, long event) {
        boolean bRet = false;
        if (event >= SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal()) {
            SGAssert.isTrue(false);
        } else {
            long id = hRudp + (event << 24);
            bRet = m_multiTimer.killTimer(id);
        }
        return bRet;
    }

    /**
     * Queues a datagram for the send thread instead of sending inline. The array is stored, not
     * copied, so the caller must leave it unchanged until ThreadSend has passed it on; ThreadSend
     * sends nLen bytes from index 0.
     */
    public void sendTo(SGRudpAddrT RemoteAddr, byte[] Buf, int noffset, int nLen) {
        OUT_BUF outBuf = new OUT_BUF();
        outBuf.Buf = Buf;
        outBuf.nLen = nLen;
        outBuf.addrRemote = RemoteAddr;
        this.lstSendBuffer.offer(outBuf);
    }

    /**
     * Queues a callback for ThreadCallback, so user callbacks run later on the callback thread, in
     * posting order.
     */
    public void PostCallbackMsg(SGMsg msg) {
        this.lstCallbackMsgQueue.offer(msg);
    }

    /**
     * Returns true only when the timer, the callback thread and the send thread all started; a
     * failure after init rolls back through init and returns false.
     */
    public boolean StartImp(SGRudpServiceListenter Sink) {
        boolean bRet = false;

        if (m_bRunning) {
            // NOTE: Instance is already running.
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else {

            // init runs even for a first start, so each start that passes the running check pauses
            // about a second.
            init();

            if (m_multiThread.getThreadCount() > 0) {
                // NOTE: Threads are already allocated.
                trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
            } else {

                SGAssert.isTrue(Sink != null);

                m_listenter = Sink;

                // Set before the threads begin, because their loops exit at once while it is
                // false.
                m_bRunning = true;

                // Timer events are routed to the inner MultipleTimeListenter before the timer is
                // started.
                m_multiTimer.setListenter(m_timeListenter);
                // On failure, init clears the running flag and empties all state again.
                if (!m_multiTimer.beginTimer(1)) {
                    trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                            Thread.currentThread().getStackTrace()[2].getMethodName(),
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                    init();
                } else if (1 != m_multiThread.beginSomeThread(SGRudpTypes.TT_TYPE.TT_CALLBACK.value(), 1, "CALLBACK_THREAD", null, 0)) {
                    trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                            Thread.currentThread().getStackTrace()[2].getMethodName(),
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                    init();
                } else if (1 != m_multiThread.beginSomeThread(SGRudpTypes.TT_TYPE.TT_SEND.value(), 1, "SEND_THREAD", null, 0)) {
                    trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                            Thread.currentThread().getStackTrace()[2].getMethodName(),
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                    init();
                } else {
                    bRet = true;
                }

            }
        }

        return bRet;
    }

    public boolean StopImp() {
        init();
        return true;
    }

    /**
     * Registers a listening session on a channel and returns its handle, or -1 when that channel
     * already has a listener. The key is a freshly constructed SGRudpAddrT plus the channel, so
     * OnRecvEntry can find the listener for a SYN from any peer.
     */
    public long AcceptImp(short ChannelId, Object oParam, long lParam, int nBacklog, int nMTU, int nRecvBuf) {

        m_MyLock.lock();
        LocalLock("__AcceptImp__");

        // Early returns inside the try still pass through finally, so the service lock is released
        // on every path.
        long hRet = -1;
        try {

            SGDefaultRudpSession Rudp = null;

            // 查找监听端口是否被占用，不允许多个监听公用一个本地接口
            // NOTE: Disallow multiple listeners on the same local address.
            SGRudpCSockAddr addr = new SGRudpCSockAddr();
            SGRudpAddrT ra = new SGRudpAddrT();
            addr.set(ra, ChannelId);
            if (m_mapRudpSockAddr2RudpSocket.containsKey(addr)) {
                trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
                return -1;
            }

            Rudp = new SGDefaultRudpSession(this);
            if (Rudp == null) {
                trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
                return -1;
            }

            // The handle is allocated and stored in both maps under the same hold of the service
            // lock, so no other caller can be given the same number.
            hRet = AllocRudpHandle();

            Rudp = new SGDefaultRudpSession(this);

            Rudp.accept0(ChannelId, hRet, nBacklog, nMTU, nRecvBuf);

            // Both idle clocks start now, so the unsend and unrecv timers measure from
            // registration.
            long lTick = System.currentTimeMillis();
            Rudp.SetLastRecvMM(lTick);
            Rudp.SetLastSendMM(lTick);
            m_mapRudpSockAddr2RudpSocket.put(addr, Rudp);
            m_mapHandle2RudpSocket.put((int) hRet, Rudp);
            Rudp.setId(hRet);

        } finally {
            m_MyLock.unlock();
            LocalUnLock("__AcceptImp__");
        }

        return hRet;
    }

    /**
     * Starts an outgoing connection on the session from createConnect and returns its new handle,
     * or -1. The key is remote address plus channel, so a second live connection to the same peer
     * channel is refused.
     */
    public long ConnectImp(SGRudpAddrT RemoteAddr, short ChannelId, Object oParam, long lParam, int nMTU, int nRecvBuf) {

        m_MyLock.lock();
        LocalLock("__ConnectImp__");

        // Every return inside the try releases the service lock in finally; a return inside the
        // inner try first releases the old session's lock.
        long hRudp = -1;
        try {

            SGDefaultRudpSession Rudp = null;

            // 查找监听端口是否被占用，不允许多个监听公用一个本地接口
            // NOTE: Disallow multiple connections on the same address.
            SGRudpCSockAddr addr = new SGRudpCSockAddr();
            addr.set(RemoteAddr, ChannelId);
            // An existing entry is only replaced once CloseImp has marked it removed; a removed
            // session past SS_ESTABLISHED is unmapped here and its tick timer killed, freeing the
            // key for the new registration.
            Rudp = m_mapRudpSockAddr2RudpSocket.get(addr);
            if (Rudp != null) {
                Rudp.LOCK();
                LocalLock("__ConnectImp__  Rudp");
                try {
                    if (!Rudp.IsRemoved()) {
                        // NOTE: A socket that is still in use already holds
                        // this address.
                        trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                                Thread.currentThread().getStackTrace()[2].getMethodName(),
                                Thread.currentThread().getStackTrace()[2].getLineNumber());
                        return -1;
                    } else if (Rudp.GetStatus().ordinal() > SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED.ordinal()) {
                        // NOTE: The old connection is dead so we delete it.
                        MyTrack("TPRE Abort Connection");
                        // The old entry is removed by its own stored foreign address and handle,
                        // not by the new key.
                        SGRudpCSockAddr sockaddr = Rudp.GetForeignAddr();
                        int hRudp1 = Rudp.getId();
                        KillSocketPrivateTimer(hRudp1, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal());
                        m_mapRudpSockAddr2RudpSocket.remove(sockaddr);
                        m_mapHandle2RudpSocket.remove(Integer.valueOf(hRudp1));
                    }
                } finally {
                    Rudp.UNLOCK();
                    LocalUnLock("__ConnectImp__  Rudp");
                }
            }

            // Allocation precedes connect0 so the session knows its handle; if connect0 fails
            // nothing is registered and the handle stays free.
            hRudp = AllocRudpHandle();

            // Uses m_session rather than a new object, so ConnectImp fails with a null m_session
            // if createConnect was not called.
            Rudp = m_session;

            m_session.setId(hRudp);

            boolean bRet = Rudp.connect0(RemoteAddr, ChannelId, hRudp, nMTU, nRecvBuf);

            if (!bRet) {
                // NOTE: Could not startup connection.
                trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
                return -1;
            }

            long lTick = System.currentTimeMillis();
            Rudp.SetLastRecvMM(lTick);
            Rudp.SetLastSendMM(lTick);

            // Registered only after connect0 succeeded.
            m_mapRudpSockAddr2RudpSocket.put(addr, Rudp);
            m_mapHandle2RudpSocket.put((int) hRudp, Rudp);

        } finally {
            m_MyLock.unlock();
            LocalUnLock("__ConnectImp__");
        }

        return hRudp;
    }

    /**
     * Passes data to a session and returns send0's result; sending is allowed in SS_ESTABLISHED
     * and SS_CLOSE_WAIT, and unknown handles or other states return false.
     */
    public boolean SendImp(long hRudp, byte[] buf, int offset, long len, boolean bPush, Object oSendParam) {

        m_MyLock.lock();
        LocalLock("__SendImp__");

        boolean bRet = false;

        // The long handle is narrowed to int to match the map keys; handles stay below 65536, so
        // nothing is lost.
        SGDefaultRudpSession Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
        if (Rudp == null) {
            m_MyLock.unlock();
            LocalUnLock("__SendImp__");
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else {
            // Lock hand-off: the session lock is taken before the service lock is dropped, so
            // CloseImp and the TIME_WAIT timer, which both need this session lock, cannot remove
            // it between lookup and use, while the service lock is held only briefly.
            Rudp.LOCK();
            LocalLock("__SendImp__ Rudp");
            m_MyLock.unlock();
            LocalUnLock("__SendImp__");

            SGRudpTypes.RUDP_STATUS eStatus = Rudp.GetStatus();
            if ((eStatus.ordinal() == SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED.ordinal()) || (eStatus.ordinal() == SGRudpTypes.RUDP_STATUS.SS_CLOSE_WAIT.ordinal())) {

                bRet = Rudp.send0(buf, offset, (int) len, bPush, oSendParam);
                // Refreshing the send time postpones the unsend timer, which measures against this
                // value.
                Rudp.SetLastSendMM(System.currentTimeMillis());
                Rudp.UNLOCK();
                LocalUnLock("__SendImp__ Rudp");
                // A pushed send is expected to succeed; a false result with bPush trips the
                // assertion after the lock is released.
                if (bPush) {
                    SGAssert.isTrue(bRet);
                }
            } else {
                Rudp.UNLOCK();
                LocalUnLock("__SendImp__ Rudp");
                trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }

        return bRet;
    }

    /**
     * Forwards iNoticeLen to the session's postReceive0 and returns its result; an unknown handle
     * returns false quietly, and a session past SS_ESTABLISHED is refused.
     */
    public boolean PostReceiveImp(long hRudp, int iNoticeLen) {
        boolean bRet = false;

        m_MyLock.lock();
        LocalLock("__PostReceiveImp__");

        SGDefaultRudpSession Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
        if (Rudp == null) {
            m_MyLock.unlock();
            LocalUnLock("__PostReceiveImp__");
            // 允许错误，代表本地连接已经被删除.
        } else {
            Rudp.LOCK();
            LocalLock("__PostReceiveImp__ Rudp");
            m_MyLock.unlock();
            LocalUnLock("__PostReceiveImp__");

            // Relies on the declaration order of RUDP_STATUS: every state declared after
            // SS_ESTABLISHED is refused here.
            if (Rudp.GetStatus().ordinal() > SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED.ordinal()) {
                Rudp.UNLOCK();
                LocalUnLock("__PostReceiveImp__ Rudp");
                trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
            } else {
                bRet = Rudp.postReceive0(iNoticeLen);
                Rudp.UNLOCK();
                LocalUnLock("__PostReceiveImp__ Rudp");
            }

        }

        return bRet;
    }

    /**
     * Closes a session by handle and returns close0's result. The session is marked removed first,
     * so a repeated close or ConnectImp sees it as gone, and all its timers except the tick are
     * cancelled.
     */
    public boolean CloseImp(long hRudp) {

        boolean bRet = false;

        m_MyLock.lock();
        LocalLock("__CloseImp__");

        SGDefaultRudpSession Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
        if (Rudp == null) {
            m_MyLock.unlock();
            LocalUnLock("__CloseImp__");
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else {
            Rudp.LOCK();
            LocalLock("__CloseImp__ Rudp");
            m_MyLock.unlock();
            LocalUnLock("__CloseImp__");

            // A repeated close is rejected here and returns false.
            if (Rudp.IsRemoved()) {
                Rudp.UNLOCK();
                LocalUnLock("__CloseImp__ Rudp");
                trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
            } else {

                Rudp.SetRemoved(true);

                // Idle and time-wait timers go first; the tick timer keeps running until the
                // session reaches SS_CLOSED.
                KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal());
                KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal());
                KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TIME_WAIT.ordinal());
                // Cancels every user timer slot from RUDP_EVENT_BASE up to event 31, whether or
                // not it was set, using the same hRudp + (event << 24) ids.
                for (int i = SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal(); i < 32; i++) {
                    long event = i << 24;
                    m_multiTimer.killTimer(hRudp + event);
                }

                bRet = Rudp.close0();

                // Only a fully closed session is unmapped now; otherwise it stays in both maps
                // with its tick timer, and the paths here that remove it later are the TIME_WAIT
                // timer event and ConnectImp's cleanup of a removed session.
                if (Rudp.GetStatus().ordinal() == SGRudpTypes.RUDP_STATUS.SS_CLOSED.ordinal()) {
                    // The address is read while the session is still locked so the map entry can
                    // be found afterwards.
                    SGRudpCSockAddr addr = Rudp.GetForeignAddr();
                    // The session lock is dropped before the service lock is retaken, keeping the
                    // service-then-session order that the other methods use.
                    Rudp.UNLOCK();
                    LocalUnLock("__CloseImp__ Rudp");

                    m_MyLock.lock();
                    LocalLock("__CloseImp__");

                    m_mapRudpSockAddr2RudpSocket.remove(addr);
                    SGDefaultRudpSession session = m_mapHandle2RudpSocket.remove(Integer.valueOf((int) hRudp));
                    m_MyLock.unlock();
                    LocalUnLock("__CloseImp__");
                    // The tick timer is killed outside both locks, after the session can no longer
                    // be looked up.
                    KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal());
                } else {
                    Rudp.UNLOCK();
                    LocalUnLock("__CloseImp__ Rudp");
                    trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                            Thread.currentThread().getStackTrace()[2].getMethodName(),
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                }

            }

        }

        return bRet;
    }

    /**
     * Arms a one-shot idle timer that fires onRudpUnsendTimer when nothing has been sent for
     * lMilliseconds; the interval is passed both as the delay and as the data that timerEvent
     * reads back to re-arm it. Handle -1 returns false.
     */
    public boolean SetUnsendTimerImp(long hRudp, long lMilliseconds) {
        boolean bRet = false;

        if (hRudp == -1) {
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else {
            bRet = SetSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal(), lMilliseconds, lMilliseconds, false);
        }

        return bRet;
    }

    /**
     * Receive-side counterpart of SetUnsendTimerImp, measured against the last receive time.
     */
    public boolean SetUnrecvTimerImp(long hRudp, long lMilliseconds) {
        boolean bRet = false;

        if (hRudp == -1) {
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else {
            bRet = SetSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal(), lMilliseconds, lMilliseconds, false);
        }

        return bRet;
    }

    /**
     * Cancels the idle timer from SetUnsendTimerImp and returns killTimer's result.
     */
    public boolean KillUnsendTimerImp(long hRudp) {
        boolean bRet = false;

        if (hRudp == -1) {
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else {
            bRet = KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal());
        }

        return bRet;
    }

    /**
     * Cancels the idle timer from SetUnrecvTimerImp and returns killTimer's result.
     */
    public boolean KillUnrecvTimerImp(long hRudp) {
        boolean bRet = false;

        if (hRudp == -1) {
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else {
            bRet = KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal());
        }

        return bRet;
    }

    /**
     * Arms a user timer numbered from 0 to below MAX_EXTERNAL_TIMER_COUNT; data is handed to the
     * timer object, and timerEvent forwards its first object parameter to onRudpTimer. Handle -1
     * and out-of-range events return false.
     */
    public boolean SetSocketTimerImp(long hRudp, long event, long lMilliseconds, Object data, boolean repeat) {
        boolean bRet = false;

        if (hRudp == -1) {
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else if (event >= SGRudpConstants.MAX_EXTERNAL_TIMER_COUNT) {
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else {
            // Addition binds tighter than the shift, so this is (event + RUDP_EVENT_BASE) << 24:
            // user event 0 lands in the first slot above the internal events, and timerEvent
            // subtracts the base again. With base b, handle 5 and user event 1 give 5 + ((1 + b)
            // << 24).
            long l = event + SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal() << 24;
            bRet = m_multiTimer.setTimer(hRudp + l, lMilliseconds, data, null, 0, repeat, null);
        }

        return bRet;
    }

    public boolean KillSocketTimerImp(long hRudp, long event) {
        boolean bRet = false;

        if (hRudp == -1) {
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else if (event >= SGRudpConstants.MAX_EXTERNAL_TIMER_COUNT) {
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else {
            // Must build exactly the id SetSocketTimerImp built, including the precedence of +
            // over <<.
            long l = event + SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal() << 24;
            bRet = m_multiTimer.killTimer(hRudp + l);
        }

        return bRet;
    }

    /**
     * Stores oParam on the session under its lock; an unknown handle trips SGAssert and yields
     * false if execution continues.
     */
    public boolean SetSocketOParamImp(long hRudp, Object oParam) {
        boolean bRet = false;

        m_MyLock.lock();
        LocalLock("__SetSocketOParamImp__");

        SGDefaultRudpSession Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
        if (Rudp != null) {
            Rudp.LOCK();
            LocalLock("__SetSocketOParamImp__ Rudp");
            m_MyLock.unlock();
            LocalUnLock("__SetSocketOParamImp__");
            Rudp.SetOParam(oParam);
            Rudp.UNLOCK();
            LocalUnLock("__SetSocketOParamImp__ Rudp");
            bRet = true;
        } else {
            m_MyLock.unlock();
            LocalUnLock("__SetSocketOParamImp__");
            SGAssert.isTrue(false);
        }

        return bRet;
    }

    /**
     * Same lookup and locking as SetSocketOParamImp, for the long parameter.
     */
    public boolean SetSocketLParamImp(long hRudp, long lParam) {
        boolean bRet = false;

        m_MyLock.lock();
        LocalLock("__SetSocketLParamImp__");

        SGDefaultRudpSession Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
        if (Rudp != null) {
            Rudp.LOCK();
            LocalLock("__SetSocketLParamImp__ Rudp");
            m_MyLock.unlock();
            LocalUnLock("__SetSocketLParamImp__");
            Rudp.SetLParam(lParam);
            Rudp.UNLOCK();
            LocalUnLock("__SetSocketLParamImp__ Rudp");
            bRet = true;
        } else {
            m_MyLock.unlock();
            LocalUnLock("__SetSocketLParamImp__");
            SGAssert.isTrue(false);
        }

        return bRet;
    }

    /**
     * Fills the caller's arrays through the session's GetParam; timerEvent passes one-element
     * arrays, so each array needs at least one slot.
     */
    public boolean GetSocketParamImp(long hRudp, Object[] oParam, long[] lParam) {
        boolean bRet = false;

        m_MyLock.lock();
        LocalLock("__GetSocketParamImp__");

        SGDefaultRudpSession Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
        if (Rudp != null) {
            Rudp.LOCK();
            LocalLock("__GetSocketParamImp__ Rudp");
            m_MyLock.unlock();
            LocalUnLock("__GetSocketParamImp__");
            Rudp.GetParam(oParam, lParam);
            Rudp.UNLOCK();
            LocalUnLock("__GetSocketParamImp__ Rudp");
            bRet = true;
        } else {
            m_MyLock.unlock();
            LocalUnLock("__GetSocketParamImp__");
            SGAssert.isTrue(false);
        }

        return bRet;
    }

    /**
     * Copies the session's foreign address into RemoteAddr, which must be an SGRudpAddrT; returns
     * false when it is not, or when the session has no address.
     */
    public boolean GetSocketAddrImp(long hRudp, Object RemoteAddr, int nLen) {

        m_MyLock.lock();
        LocalLock("__GetSocketAddrImp__");

        boolean bOk = false;

        SGDefaultRudpSession Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
        if (Rudp != null) {
            Rudp.LOCK();
            LocalLock("__GetSocketAddrImp__ Rudp");
            m_MyLock.unlock();
            LocalUnLock("__GetSocketAddrImp__");

            SGRudpCSockAddr addr = Rudp.GetForeignAddr();

            SGRudpAddrT Addr = addr.GetAddr();

            if ((Addr != null) && (RemoteAddr instanceof SGRudpAddrT)) {
                SGRudpAddrT addrT = (SGRudpAddrT) RemoteAddr;
                addrT.operatorEquals(Addr);
                bOk = true;
            }

            Rudp.UNLOCK();
            LocalUnLock("__GetSocketAddrImp__ Rudp");

        } else {
            m_MyLock.unlock();
            LocalUnLock("__GetSocketAddrImp__");
            SGAssert.isTrue(false);
        }

        return bOk;
    }

    /**
     * Returns the session's loss rate, or 0 for an unknown handle if execution continues past the
     * assertion.
     */
    public float GetLossRateImp(long hRudp, Object RemoteAddr) {

        m_MyLock.lock();
        LocalLock("__GetLossRateImp__");

        float fLossRate = 0;

        SGDefaultRudpSession Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
        if (Rudp != null) {
            Rudp.LOCK();
            LocalLock("__GetLossRateImp__ Rudp");
            m_MyLock.unlock();
            LocalUnLock("__GetLossRateImp__");

            fLossRate = Rudp.GetLossRate();

            Rudp.UNLOCK();
            LocalUnLock("__GetLossRateImp__ Rudp");
        } else {
            m_MyLock.unlock();
            LocalUnLock("__GetLossRateImp__");
            SGAssert.isTrue(false);
        }

        return fLossRate;
    }

    /**
     * Parses one inbound datagram into a receive entry and routes it at once through OnRecvEntry;
     * short or out-of-range input is dropped with a trace.
     */
    public void OnRecvFromImp(SGRudpAddrT RemoteAddr, byte[] Buf, int offset, int nRecvlen) {

        SGAssert.isTrue((Buf != null) && (nRecvlen > 0));

        // The bound is written as offset > Buf.length - nRecvlen so it cannot overflow as offset +
        // nRecvlen could; for a 100-byte array, offset 90 with length 20 is refused because 90 >
        // 80.
        if ((Buf == null) || (offset < 0) || (nRecvlen < SGRudpHeader.getSize())
                || (offset > Buf.length - nRecvlen)) {
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
            return;
        }

        // Header fields sit at fixed positions after offset: flags at byte 0, channel at 1,
        // sequence at 2..5, acknowledgement at 6..9, receive window at 10..11, decoded by
        // SGMemoryStream.
        SGRudpHeader hdr = new SGRudpHeader();

        hdr.sFlags = SGMemoryStream.readUByte(Buf, offset);

        hdr.sChannelId = SGMemoryStream.readUByte(Buf, offset + 1);

        hdr.seqSeq = SGMemoryStream.readInt(Buf, offset + 2);

        hdr.seqAck = SGMemoryStream.readInt(Buf, offset + 6);

        hdr.winRecv = SGMemoryStream.readUShort(Buf, offset + 10);

        SGRudpCRecvEntry RecvEntry = null;
        // The entry gets its own copy of the whole datagram, header included, so the caller may
        // reuse Buf after this returns.
        if (nRecvlen >= 0) {
            RecvEntry = new SGRudpCRecvEntry();
            RecvEntry.nError = SGNetError.SUCCESS.ordinal();
            RecvEntry.Packet = new SGRudpInPacket();
            // nLen counts the header as well; the payload is nDataLen bytes starting at index
            // nOffset of data, so a 112-byte datagram with header size H gives nLen 112, nDataLen
            // 112 - H and nOffset H.
            RecvEntry.Packet.nLen = nRecvlen;
            RecvEntry.Packet.nDataLen = nRecvlen - SGRudpHeader.getSize();
            RecvEntry.Packet.nOffset = SGRudpHeader.getSize();
            RecvEntry.Packet.hdr = hdr;
            RecvEntry.Packet.data = new byte[RecvEntry.Packet.nLen];
            System.arraycopy(Buf, offset, RecvEntry.Packet.data, 0, nRecvlen);

            RecvEntry.addrFrom = new SGRudpCSockAddr();
            // The routing key is sender address plus the channel byte from the header, the same
            // form ConnectImp registers.
            RecvEntry.addrFrom.set(RemoteAddr, RecvEntry.Packet.hdr.sChannelId);
        } else if (nRecvlen == SGNetError.FAIL.ordinal()) {

            RecvEntry = new SGRudpCRecvEntry();
            RecvEntry.Packet = null;

            RecvEntry.nError = SGNetError.FAIL.ordinal();
            MyTrack("wgle {0}", RecvEntry.nError);
        } else {
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
            return;
        }

        OnRecvEntry(RecvEntry);
    }

    /**
     * Delivers one received packet first to the service listener with no lock held, then to the
     * session's handler under the session lock after storing the message's parameters on the
     * session. The payload length is nLen minus the header size, equal to nDataLen from
     * OnRecvFromImp.
     */
    protected void HandleUserRecvData(SGRudpError nError, long hRudp, SGRudpInPacket Packet, Object oParam, long lParam) {
        long lRecvLen = Packet.nLen - SGRudpHeader.getSize();

        if (m_listenter != null) {
            m_listenter.onRudpRecv(nError, hRudp, Packet.data, Packet.nOffset, (int) lRecvLen);
        }

        m_MyLock.lock();
        LocalLock("__HandleUserRecvData__");

        // The session may have been closed while the listener ran; that case is tolerated and only
        // the listener sees the data.
        SGDefaultRudpSession Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
        if (Rudp == null) {
            m_MyLock.unlock();
            LocalUnLock("__HandleUserRecvData__");
            // 允许错误，代表本地连接已经被删除
        } else {
            Rudp.LOCK();
            LocalLock("__HandleUserRecvData__ Rudp");
            m_MyLock.unlock();
            LocalUnLock("__HandleUserRecvData__");
            Rudp.SetOParam(oParam);
            Rudp.SetLParam(lParam);
            if (Rudp.getHandler() != null) {
                Rudp.getHandler().onRecv(nError, hRudp, Packet.data, Packet.nOffset, (int) lRecvLen);
            }
            Rudp.OnUserRecv(Packet);
            Rudp.UNLOCK();
            LocalUnLock("__HandleUserRecvData__ Rudp");
        }
    }

    /**
     * Drains buffered received data through the consumers: AsyncDoRecvStep1 hands out a buffer
     * under the session lock, the consumers run with no lock and each returns how many bytes it
     * took, and AsyncDoRecvStep2 returns the next buffer or null to stop.
     */
    protected void HandleUserRecvNotice(SGRudpError nError, long hRudp) {

        m_MyLock.lock();
        LocalLock("__HandleUserRecvNotice__");

        SGDefaultRudpSession Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
        if (Rudp == null) {
            m_MyLock.unlock();
            LocalUnLock("__HandleUserRecvNotice__");
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else {
            Rudp.LOCK();
            LocalLock("__HandleUserRecvNotice__ Rudp");
            m_MyLock.unlock();
            LocalUnLock("__HandleUserRecvNotice__");

            SGRudpSOCKETBUF socketBuf = Rudp.AsyncDoRecvStep1();
            // A null first buffer means nothing to deliver and is traced as a failure.
            if (socketBuf != null) {
                Rudp.UNLOCK();
                LocalUnLock("__HandleUserRecvNotice__ Rudp");

                // Both locks are released before calling out, so a consumer can call back into the
                // service, such as SendImp, while no lock is held.
                boolean bStop = false;
                while (!bStop) {
                    SGAssert.isTrue(socketBuf.Buf != null);

                    if (m_listenter != null) {
                        int nRecvLen = m_listenter.onRudpRecv(nError, hRudp, socketBuf.Buf, (int) socketBuf.lOffset, (int) socketBuf.lDataLen);
                        SGAssert.isTrue(socketBuf.lDataLen >= nRecvLen);
                        // The listener and then the handler share one buffer: with lOffset 0 and
                        // lDataLen 500, a listener that consumes 300 leaves offset 300 and 200
                        // bytes for the handler; consuming more than remains trips the assertion.
                        socketBuf.lOffset += nRecvLen;
                        socketBuf.lDataLen -= nRecvLen;
                    }
                    if (Rudp.getHandler() != null) {
                        int nRecvLen = Rudp.getHandler().onRecv(nError, hRudp, socketBuf.Buf, (int) socketBuf.lOffset, (int) socketBuf.lDataLen);
                        SGAssert.isTrue(socketBuf.lDataLen >= nRecvLen);
                        socketBuf.lOffset += nRecvLen;
                        socketBuf.lDataLen -= nRecvLen;
                    }

                    // The session is looked up again by handle because it may have been closed
                    // during the callbacks; if it is gone the buffer is dropped and delivery
                    // stops.
                    m_MyLock.lock();
                    LocalLock("__HandleUserRecvNotice__");
                    Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
                    if (Rudp == null) {
                        m_MyLock.unlock();
                        LocalUnLock("__HandleUserRecvNotice__");
                        socketBuf.Buf = null;
                        trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                                Thread.currentThread().getStackTrace()[2].getMethodName(),
                                Thread.currentThread().getStackTrace()[2].getLineNumber());
                        return;
                    } else {
                        Rudp.LOCK();
                        LocalLock("__HandleUserRecvNotice__ Rudp");
                        m_MyLock.unlock();
                        LocalUnLock("__HandleUserRecvNotice__");
                        // Step 2 receives the buffer with its advanced offset and reduced length
                        // and returns the next buffer, or null to end the loop.
                        socketBuf = Rudp.AsyncDoRecvStep2(socketBuf);
                        if (socketBuf == null) {
                            bStop = true;
                        }
                    }

                    Rudp.UNLOCK();
                    LocalUnLock("__HandleUserRecvNotice__ Rudp");
                }
                return;
            }
            Rudp.UNLOCK();
            LocalUnLock("__HandleUserRecvNotice__ Rudp");
            trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    /**
     * Routes each managed thread to its loop by thread type; an unknown type returns at once.
     */
    class MultipleThreadManager extends SGMultipleThread {
        @Override
        protected int threadRun(Thread thread, int threadType, Object oParam, long lParam) {

            if (threadType == SGRudpTypes.TT_TYPE.TT_SEND.value()) {
                ThreadSend(thread, threadType, oParam, lParam);
            } else if (threadType == SGRudpTypes.TT_TYPE.TT_RECEIVE.value()) {
                ThreadReceive(thread, threadType, oParam, lParam);
            } else if (threadType == SGRudpTypes.TT_TYPE.TT_CALLBACK.value()) {
                ThreadCallback(thread, threadType, oParam, lParam);
            }
            return 0;
        }

        /**
         * Returns false for every type; the loops stop by observing m_bRunning, which init clears.
         */
        @Override
        protected boolean isCanInterruptByEnd(int threadType) {
            return false;
        }
    }

    /**
     * Send loop: hands every queued datagram to the listener, then sleeps 1 ms, until m_bRunning
     * is cleared or the thread is interrupted. The flag is rechecked before each item so a stop
     * does not wait for a long queue; with no listener, polled datagrams are discarded.
     */
    protected void ThreadSend(Thread thread, int threadType, Object oParam, long lParam) {

        System.out.println("[THREAD] ThreadSend is start!");

        while (m_bRunning) {

            while (true) {

                if (!(m_bRunning)) {
                    break;
                }

                OUT_BUF OutBuf = this.lstSendBuffer.poll();

                if (OutBuf == null) {
                    break;
                }

                if (m_listenter != null) {
                    m_listenter.sendTo(OutBuf.addrRemote, OutBuf.Buf, 0, OutBuf.nLen);
                }

            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }

        System.out.println("[THREAD] ThreadSend is stop!");

    }

    /**
     * Same drain-and-sleep pattern for lstRecvBuffer, feeding each entry to OnRecvEntry as
     * onRecvFrom would.
     */
    protected void ThreadReceive(Thread thread, int threadType, Object oParam, long lParam) {

        System.out.println("[THREAD] ThreadReceive is start!");

        while (m_bRunning) {
            while (true) {

                if (!this.m_bRunning) {
                    break;
                }

                SGRudpCRecvEntry RecvEntry = this.lstRecvBuffer.poll();

                if (RecvEntry == null) {
                    break;
                }

                OnRecvEntry(RecvEntry);
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }

        }

        System.out.println("[THREAD] ThreadReceive is stop!");

    }

    /**
     * Same pattern for callback messages; since StartImp starts one such thread, DispatchMsg calls
     * are serialised and run in queue order.
     */
    protected void ThreadCallback(Thread thread, int threadType, Object oParam, long lParam) {

        System.out.println("[THREAD] ThreadCallback is start!");

        while (m_bRunning) {

            while (true) {

                if (!this.m_bRunning) {
                    break;
                }

                SGMsg msg = this.lstCallbackMsgQueue.poll();

                if (msg == null) {
                    break;
                }

                DispatchMsg(msg);
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }

        }

        System.out.println("[THREAD] ThreadCallback is stop!");

    }

    /**
     * Delivers one posted callback by message type. For error, connect and send, the service
     * listener is called first, then the session's handler if the handle is still mapped, after
     * the service lock is released. Accept goes only to the service listener, and the two receive
     * types go to the Handle methods; a message whose oParam has the wrong type is dropped and an
     * unknown type asserts.
     */
    protected void DispatchMsg(SGMsg msg) {

        if (msg.message == SGRudpTypes.CALLBACK_TYPE.Callback_OnError.value()) {
            if (msg.oParam instanceof SGRudpCallbackErrorT) {
                SGRudpCallbackErrorT Param = (SGRudpCallbackErrorT) msg.oParam;

                if (m_listenter != null) {
                    m_listenter.onRudpError(Param.nError, Param.hRudp);
                }

                m_MyLock.lock();
                LocalLock("__DispatchMsg__");

                // The lookup only confirms the handle is still mapped; the handler is invoked
                // without the session lock.
                SGDefaultRudpSession session = m_mapHandle2RudpSocket.get((int) Param.hRudp);
                if (session != null) {
                    m_MyLock.unlock();
                    LocalUnLock("__DispatchMsg__");
                    if (session.getHandler() != null) {
                        session.getHandler().onError(Param.nError, Param.hRudp);
                    }
                } else {
                    m_MyLock.unlock();
                    LocalUnLock("__DispatchMsg__");
                }
            }
        } else if (msg.message == SGRudpTypes.CALLBACK_TYPE.Callback_OnAccept.value()) {
            if (msg.oParam instanceof SGRudpCallbackAcceptT) {
                SGRudpCallbackAcceptT Param = (SGRudpCallbackAcceptT) msg.oParam;

                if (m_listenter != null) {
                    // The accepted peer's address and channel come from the message's addr field.
                    m_listenter.onRudpAccept(Param.nError, Param.hRudp, Param.addr.m_pAddr.RudpAddr, Param.addr.m_pAddr.ChannelId);
                }
            }
        } else if (msg.message == SGRudpTypes.CALLBACK_TYPE.Callback_OnConnect.value()) {
            if (msg.oParam instanceof SGRudpCallbackConnectT) {
                SGRudpCallbackConnectT Param = (SGRudpCallbackConnectT) msg.oParam;

                if (m_listenter != null) {
                    m_listenter.onRudpConnect(Param.nError, Param.hRudp);
                }

                m_MyLock.lock();
                LocalLock("__DispatchMsg__");

                SGDefaultRudpSession session = m_mapHandle2RudpSocket.get((int) Param.hRudp);
                if (session != null) {
                    m_MyLock.unlock();
                    LocalUnLock("__DispatchMsg__");
                    if (session.getHandler() != null) {
                        session.getHandler().onConnect(Param.nError, Param.hRudp);
                    }
                } else {
                    m_MyLock.unlock();
                    LocalUnLock("__DispatchMsg__");
                }

            }
        } else if (msg.message == SGRudpTypes.CALLBACK_TYPE.Callback_OnSend.value()) {
            if (msg.oParam instanceof SGRudpCallbackSendT) {
                SGRudpCallbackSendT Param = (SGRudpCallbackSendT) msg.oParam;

                if (m_listenter != null) {
                    m_listenter.onRudpSend(Param.nError, Param.hRudp);
                }

                m_MyLock.lock();
                LocalLock("__DispatchMsg__");

                SGDefaultRudpSession session = m_mapHandle2RudpSocket.get((int) Param.hRudp);
                if (session != null) {
                    m_MyLock.unlock();
                    LocalUnLock("__DispatchMsg__");
                    if (session.getHandler() != null) {
                        session.getHandler().onSend(Param.nError, Param.hRudp);
                    }
                } else {
                    m_MyLock.unlock();
                    LocalUnLock("__DispatchMsg__");
                }
            }
        } else if (msg.message == SGRudpTypes.CALLBACK_TYPE.Callback_OnRecv.value()) {
            if (msg.oParam instanceof SGRudpCallbackRecvT) {
                SGRudpCallbackRecvT Param = (SGRudpCallbackRecvT) msg.oParam;

                HandleUserRecvData(Param.nError, Param.hRudp, Param.Data, Param.oParam, Param.lParam);
            }
        } else if (msg.message == SGRudpTypes.CALLBACK_TYPE.Callback_OnRecvNotice.value()) {
            if (msg.oParam instanceof SGRudpCallbackRecvNoticeT) {
                SGRudpCallbackRecvNoticeT Param = (SGRudpCallbackRecvNoticeT) msg.oParam;

                HandleUserRecvNotice(Param.nError, Param.hRudp);
            }
        } else {
            SGAssert.isTrue(false);
        }

    }

    /**
     * Routes a receive entry to its session, creating one when a valid SYN reaches a listening
     * channel. The service lock covers lookup and registration; the packet itself is processed
     * under the session lock alone.
     */
    private void OnRecvEntry(SGRudpCRecvEntry RecvEntry) {

        m_MyLock.lock();
        LocalLock("__OnRecvEntry__");

        SGDefaultRudpSession Rudp = m_mapRudpSockAddr2RudpSocket.get(RecvEntry.addrFrom);
        if (Rudp == null) {
            // The SYN test requires every bit of CF_SYN to be set, so other flags alongside it do
            // not matter.
            SGRudpHeader hdr = RecvEntry.Packet.hdr;

            // NOTE: Only a SYN with a matching version may open a new session.
            if (((hdr.sFlags & SGRudpTypes.RUDPControlFlags.CF_SYN.value()) != SGRudpTypes.RUDPControlFlags.CF_SYN.value())
                    || !SGDefaultRudpSession.CheckVer(RecvEntry.Packet)) {
                m_MyLock.unlock();
                LocalUnLock("__OnRecvEntry__");
                trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
                return;
            }

            // NOTE: A listener must exist on the packet's channel.
            SGRudpCSockAddr addr = new SGRudpCSockAddr();
            SGRudpAddrT ra = new SGRudpAddrT();
            // The listener key mirrors AcceptImp, a freshly constructed address plus the header's
            // channel, so any peer can reach the listener for that channel.
            addr.set(ra, hdr.sChannelId);
            SGDefaultRudpSession AcceptedRudp;
            if ((m_mapRudpSockAddr2RudpSocket.size() == 0)
                    || ((AcceptedRudp = m_mapRudpSockAddr2RudpSocket.get(addr)) == null)) {
                m_MyLock.unlock();
                LocalUnLock("__OnRecvEntry__");
                trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
                return;
            }

            // Whatever is found under that key is expected to be in SS_LISTEN.
            SGAssert.isTrue(AcceptedRudp.GetStatus() == SGRudpTypes.RUDP_STATUS.SS_LISTEN);

            Rudp = new SGDefaultRudpSession(this);
            if (Rudp == null) {
                m_MyLock.unlock();
                LocalUnLock("__OnRecvEntry__");
                trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
                return;
            }

            // Each accepted peer gets its own handle and session; the listener stays mapped for
            // further SYNs.
            long hRudp = AllocRudpHandle();
            if (hRudp == -1) {
                m_MyLock.unlock();
                LocalUnLock("__OnRecvEntry__");
                trace_failed(Thread.currentThread().getStackTrace()[2].getFileName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
                return;
            }

            // If accept rejects the SYN, nothing is registered and the handle remains free.
            if (!Rudp.accept(RecvEntry.addrFrom.GetAddr(), hRudp, hdr, System.currentTimeMillis())) {
                m_MyLock.unlock();
                LocalUnLock("__OnRecvEntry__");
                return;
            }

            // Registered under the sender's key, so later packets from that peer and channel skip
            // this branch.
            m_mapRudpSockAddr2RudpSocket.put(RecvEntry.addrFrom, Rudp);
            m_mapHandle2RudpSocket.put((int) hRudp, Rudp);
        }

        // Hand-off as in SendImp; DoInPacket then processes the packet, including the SYN that
        // created a new session.
        Rudp.LOCK();
        LocalLock("__OnRecvEntry__ Rudp");
        m_MyLock.unlock();
        LocalUnLock("__OnRecvEntry__");
        Rudp.DoInPacket(RecvEntry.Packet);
        Rudp.UNLOCK();
        LocalUnLock("__OnRecvEntry__ Rudp");
    }

    /**
     * Receives every timer the service arms and sorts it by the event number in the high bits of
     * the id.
     */
    class MultipleTimeListenter implements SGMultipleTimerListenter {

        @Override
        public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam) {

            // Low 24 bits are the handle and the rest the event, so id 33554437 gives handle 5 and
            // event 2.
            int hRudp = (int) ((long) 0x00FFFFFF & eventId);
            int lType = (int) (eventId >> 24);

            m_MyLock.lock();
            LocalLock("__timerEvent__");

            SGDefaultRudpSession Rudp = m_mapHandle2RudpSocket.get(hRudp);
            // A timer can still fire for a handle already removed; it is only traced.
            if (Rudp == null) {
                m_MyLock.unlock();
                LocalUnLock("__timerEvent__");
                MyTrack("TPRE h={0} ev={1} da={2}", hRudp, lType, lParam);
            } else {
                Rudp.LOCK();
                LocalLock("__timerEvent__ Rudp");
                // Time-wait expiry removes the session from both maps and stops its tick while
                // holding both locks.
                if (lType == SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TIME_WAIT.ordinal()) {
                    SGRudpCSockAddr addr = Rudp.GetForeignAddr();
                    m_mapRudpSockAddr2RudpSocket.remove(addr);
                    m_mapHandle2RudpSocket.remove(Integer.valueOf(hRudp));
                    KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal());

                    Rudp.UNLOCK();
                    LocalUnLock("__timerEvent__ Rudp");
                    m_MyLock.unlock();
                    LocalUnLock("__timerEvent__");
                    MyTrack("hRudp {0} is deleted", Rudp.getId());
                } else {
                    // Other events need only the session lock, so the service lock is released
                    // here.
                    m_MyLock.unlock();
                    LocalUnLock("__timerEvent__");

                    long lm;
                    Object[] op = new Object[1];
                    long[] lp = new long[1];
                    Rudp.GetParam(op, lp);
                    if (lType == SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal()) {
                        // lParam is treated as the full interval, matching the data
                        // SetUnsendTimerImp supplies. If the last send is at least that old, the
                        // clock is reset, the timer re-armed for a full interval and
                        // onRudpUnsendTimer fired; otherwise it is re-armed for the remaining
                        // time, so an interval of 1000 with the last send 200 ms ago re-arms for
                        // 800 ms.
                        lm = System.currentTimeMillis() - Rudp.GetLastSendMM();
                        if (lm >= lParam) {
                            Rudp.SetLastSendMM(System.currentTimeMillis());
                            lm = lParam;

                            Rudp.UNLOCK();
                            LocalUnLock("__timerEvent__ Rudp");
                            // Re-armed outside the session lock and before the callback, which
                            // runs with no lock held.
                            SetSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal(), lm, lParam, false);
                            MyTrack("RUDP_EVENT_UNSEND h={0}", hRudp);
                            m_listenter.onRudpUnsendTimer(SGRudpError.RUDP_E_SUCCESS, hRudp);
                        } else {
                            lm = lParam - lm;

                            Rudp.UNLOCK();
                            LocalUnLock("__timerEvent__ Rudp");
                            SetSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal(), lm, lParam, false);
                        }

                    } else if (lType == SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal()) {
                        // Same scheme against the last receive time, firing onRudpUnrecvTimer.
                        lm = System.currentTimeMillis() - Rudp.GetLastRecvMM();
                        if (lm >= lParam) {
                            Rudp.SetLastRecvMM(System.currentTimeMillis());
                            lm = lParam;

                            Rudp.UNLOCK();
                            LocalUnLock("__timerEvent__ Rudp");
                            SetSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal(), lm, lParam, false);
                            MyTrack("RUDP_EVENT_UNRECV h={0}", hRudp);
                            m_listenter.onRudpUnrecvTimer(SGRudpError.RUDP_E_SUCCESS, hRudp);
                        } else {
                            lm = lParam - lm;
                            // 肯定会有误差，比如本来lm = 1000 - 200 = 800
                            // 但是由于延时，成了1001，1002
                            Rudp.UNLOCK();
                            LocalUnLock("__timerEvent__ Rudp");
                            SetSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal(), lm, lParam, false);
                        }
                    } else if (lType == SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal()) {
                        // The periodic tick drives the session's own timing work under its lock.
                        Rudp.OnTimer();
                        Rudp.UNLOCK();
                        LocalUnLock("__timerEvent__ Rudp");
                    } else {
                        Rudp.UNLOCK();
                        LocalUnLock("__timerEvent__ Rudp");
                        if (m_listenter != null) {
                            // The base is subtracted so the listener sees the event number that
                            // was given to SetSocketTimerImp, together with the attached object.
                            m_listenter.onRudpTimer(hRudp, lType - SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal(), oParam1);
                        }
                    }
                }
            }
        }

    }

    /**
     * Empty hooks paired with each lock and unlock of m_MyLock or a session, labelled with the
     * call site; they do nothing.
     */
    public void LocalLock(String str) {

    }

    public void LocalUnLock(String str) {

    }

    /**
     * Finds a handle in 0..65535 that is absent from m_mapHandle2RudpSocket, scanning upward from
     * m_NextUSocket and wrapping at 65536, and leaves m_NextUSocket just past it. With
     * m_NextUSocket at 7 and handles 7 and 8 in use, it returns 9 and the next search starts at
     * 10. Callers hold the service lock, since the map and counter are used without further
     * locking.
     */
    private long AllocRudpHandle() {
        long l = -1;

        // RudpSocketOld marks the value just before the starting point; the loop condition
        // compares it with each candidate before incrementing.
        long RudpSocketOld = (m_NextUSocket - 1) % 65536;
        long hRudp = -1;
        do {

            m_NextUSocket = m_NextUSocket % 65536;

            if (m_NextUSocket == -1) {
                if (m_NextUSocket == RudpSocketOld) {
                    return l;
                }
                m_NextUSocket++;
                m_NextUSocket = m_NextUSocket % 65536;
            }

            // A handle is free when no session is mapped to it under its int key.
            if (m_mapHandle2RudpSocket.containsKey((int) m_NextUSocket) == false) {
                hRudp = m_NextUSocket;
                m_NextUSocket = hRudp + 1;
                m_NextUSocket = m_NextUSocket % 65536;
                break;
            }

        } while (RudpSocketOld != m_NextUSocket++);

        SGAssert.isTrue(hRudp != -1);

        l = hRudp;

        return l;
    }

    /**
     * Index 2 of the stack trace at each call site is the caller of the method that called
     * trace_failed, so the reported location is one frame above the failing method.
     */
    public void trace_failed(String strFileName, String strMethodName, int nLineNumber) {
        MyTrack("<Error> FileName:{0} MethodName:{1} LineNumber:{2}!", strFileName, strMethodName, nLineNumber);
    }

    /**
     * Formatting sink for traces; its body is empty, so traces produce no output.
     */
    public void MyTrack(String format, Object... args) {

    }

    /**
     * Reports the running flag, which is true from StartImp's setup until init clears it,
     * including while a failed start is rolling back.
     */
    @Override
    public boolean isActive() {
        return m_bRunning;
    }

}
