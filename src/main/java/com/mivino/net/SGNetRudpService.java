/*
 * Runs reliable-UDP sessions on top of a UDP socket service, which is either passed in or started
 * internally as SGNetNioService. Sessions are spread over channel pools, and each pool has a
 * receive thread, a send thread, a work thread, a message queue and a data-timer slot. Every
 * session registration and channelStatus change happens under the pool's locker, while the
 * processing of send, receive and ready data runs outside the lock. Callbacks to the service
 * listener and to session handlers are only ever raised from the pool's work thread, which drains
 * the messages the other paths post. A connector moves from -1 through 0 (waiting for ping) and 2
 * to 3 (connected); a failure or timeout sets it back to -1.
 */
package com.mivino.net;

import com.mivino.lang.SGPair;
import com.mivino.util.SGAssert;
import com.mivino.util.SGMsg;
import com.mivino.util.SGMsgQueue;
import com.mivino.util.SGMultipleTimer;
import com.mivino.util.SGMultipleTimerListenter;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

// RUDP连接服务实现
public final class SGNetRudpService extends SGAbstractNetService {
	/**
	 * The constructor is private, so this factory is the only way to get an instance, and each
	 * getService call returns a fresh, unstarted service.
	 */
	public static SGNetServiceFactory factory = new SGNetServiceFactory() {

		@Override
		public SGNetRudpService getService() {
			return new SGNetRudpService();
		}
	};
	/**
	 * The send thread is not driven by SENDDATA_LOOP_TIME; it loops with a 1 ms sleep, while
	 * HANDLEDATA_LOOP_TIME sets the period of each pool's data timer.
	 */
	private static final int					HANDLEDATA_LOOP_TIME			= 50;				// 处理接收数据循环时间(单位是毫秒)
	private static final int					SENDDATA_LOOP_TIME				= 50;				// 处理发送数据循环时间(单位是毫秒)
	/**
	 * The ping timer fires every PING_LOOP_TIME ms under event id PING_LOOP_TIME_EVENT; that id
	 * must not equal any pool index, because pool timers use the pool index as their id.
	 */
	private static final int					PING_LOOP_TIME					= 200;				// PING等待时间
	private static final int					PING_LOOP_TIME_EVENT			= 1000;				// PING循环时间事件
	/**
	 * These are thread-type ids passed to beginOneThread and matched in threadRun; the work thread
	 * uses the literal 104.
	 */
	private static final int					THREAD_RECVDATA_PROCESS			= 100;				// 接收数据处理线程
	private static final int					THREAD_SENDDATA_PROCESS			= 101;				// 发送数据处理线程

	/**
	 * These are message ids for msgQueue, and processWorkThread turns each one into a listener or
	 * handler callback.
	 */
	private static final int					MESSAGE_HANDLEDATA				= 2;				// 消息处理数据
	private static final int					MESSAGE_ACCEPTCONNECTOR			= 3;				// 创建新的连入连接
	private static final int					MESSAGE_CONNECTERROR			= 4;				// 连接出错
	private static final int					MESSAGE_CONNECTTIMEOUT			= 5;				// 连接超时
	private static final int					MESSAGE_CONNECTSUCCESS			= 6;				// 连接成功
	private static final int					MESSAGE_ONSENDDATA				= 7;				// 已发送数据
	private static final int					MESSAGE_DISPOSEERROR			= 8;				// 关闭通道时的错误回调

	/**
	 * When true, stopNet0 only drops the reference to the UDP service and does not stop it.
	 */
	private boolean								isUsedExternalService			= false;			// 是否使用外部服务
	private SGNetService						netService						= null;				// UDP连接服务
	// ---------------------------------等待ping组--------------------------------------------------
	final ConcurrentLinkedQueue<SGNetRudpConnectorSession> waitPingSession				= new ConcurrentLinkedQueue<SGNetRudpConnectorSession>();
	/**
	 * There is one timer for the whole service; it carries one periodic event per pool plus the
	 * shared ping event.
	 */
	private final SGMultipleTimer				handleDataTimer					= new SGMultipleTimer();				// 处理接收数据定时器
	private final HandleDataTimerListenter		handleDataTimerListenter		= new HandleDataTimerListenter();		// 处理接收数据监听

	// //////////////////////////////////连接通道缓存////////////////////////////////////////////
	class RudpChannelPoolInfo extends ChannelPoolInfo {
		/**
		 * This queue is concurrent because other threads offer buffers to it, while this pool's
		 * receive thread polls it.
		 */
		final Queue<ReceiverBuffer> lstRecvBuffer = new ConcurrentLinkedQueue<ReceiverBuffer>();
		/**
		 * This is a plain LinkedList that handleDataTimerEvent fills under the lock and drains
		 * outside it; cleanChannelPool also clears it.
		 */
		final Queue<SGAbstractNetRudpSession> handleDataSessionQueue = new LinkedList<SGAbstractNetRudpSession>();
	}

	/**
	 * Routes the single timer's events: the ping event goes to processWaitPingSession, and every
	 * other id is a pool index for handleDataTimerEvent.
	 */
	private class HandleDataTimerListenter implements SGMultipleTimerListenter {

		@Override
		public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam) {
			if (eventId == PING_LOOP_TIME_EVENT) {
				processWaitPingSession(eventId, oParam1, oParam2, lParam);
			} else {
				handleDataTimerEvent(eventId, oParam1, oParam2, lParam);
			}
		}

	}

	/**
	 * Instances are created only through factory.
	 */
	private SGNetRudpService() {

	}

	/**
	 * 启动网络服务
	 * 
	 * @param netService
	 *            udp网络服务。内部使用不完全信任的udp传递数据。
	 *            <p>
	 *            不完全信任是指：数据包可能丢失、错序、重复。
	 *            <p>
	 *            当netService==null时，启动SGNetRudpService内部使用的UDP服务，此时rudpProcessthreadCount表示处理RUDP的线程数。<br>
	 *            当netService!=null时，表示使用外部的UDP服务。
	 * @return true表示成功
	 */
	private boolean startNet2(SGNetService netService) {
		// 为每个通道启动收发数据线程和工作线程
		channelPool = new RudpChannelPoolInfo[slowProcessThreadCount + fastProcessThreadCount];
		// The listener is attached before beginTimer and setTimer, so no event can fire without a
		// handler.
		handleDataTimer.setListenter(handleDataTimerListenter);
		handleDataTimer.beginTimer();
		// There is one message queue per pool, indexed the same way as channelPool, so a session's
		// getPoolIndex selects both its lock and its queue.
		msgQueue = new SGMsgQueue[channelPool.length];

		for (int i = 0; i < channelPool.length; i++) {
			msgQueue[i] = new SGMsgQueue();
			channelPool[i] = new RudpChannelPoolInfo();
			multipleThread.beginOneThread(THREAD_RECVDATA_PROCESS, "SGNetRudpService:" + "THREAD_RECVDATA_PROCESS", null, i);
			multipleThread.beginOneThread(THREAD_SENDDATA_PROCESS, "SGNetRudpService:" + "THREAD_SENDDATA_PROCESS", null, i);
			// Type 104 is the work thread, which threadRun sends to processWorkThread.
			multipleThread.beginOneThread(104, "SGNetRudpService:" + "THREAD_WORK", null, i);

			// The timer id is the pool index i, and the first delay grows with i, for example 50,
			// 100 and 150 ms for three pools, so the pools' data ticks start at different times
			// and then repeat every 50 ms.
			handleDataTimer.setTimer(i, (i + 1) * HANDLEDATA_LOOP_TIME, HANDLEDATA_LOOP_TIME, null, null, 0);
		}
		// A single event covers all connecting sessions; processWaitPingSession walks the whole
		// waitPingSession queue on each tick.
		handleDataTimer.setTimer(PING_LOOP_TIME_EVENT, PING_LOOP_TIME, null, null, 0, true);

		if (netService != null) {
			// An external service must already be an active socket service, because later code
			// casts netService to SGAbstractNetSocketService to create UDP channels.
			SGAssert.isTrue(netService instanceof SGAbstractNetSocketService);
			SGAssert.isTrue(netService.isActive());
			isUsedExternalService = true;
			this.netService = netService;
		} else {
			isUsedExternalService = false;
			// An internal service created by an earlier start is reused, but the next assertion
			// requires that it is no longer active.
			if (this.netService == null) {
				this.netService = SGNetNioService.factory.getService();
			}
			SGAssert.isTrue(this.netService != null);
			SGAssert.isFalse(this.netService.isActive());
			// The inner service is started with rudpProcessthreadCount; on failure false is
			// returned while the threads and timers started above stay in place.
			if (((SGAbstractNetService) this.netService).startNetForRudp(rudpProcessthreadCount) == false) {
				return false;
			}
			// The count is zeroed after a successful internal start, so a later startNet0 returns
			// false until rudpProcessthreadCount is set above zero again.
			rudpProcessthreadCount = 0;
		}

		return true;
	}

	// 启动网络,使用外部提供的 netService
	boolean startUseExternalNetService(SGNetService netService, int slowRudpProcessthreadCount, int fastRudpProcessthreadCount) {
		// isActive is raised before startNet2 starts threads and timers, and lowered again if the
		// start fails; the base timer is started only on success.
		boolean result = true;
		this.slowProcessThreadCount = slowRudpProcessthreadCount;
		this.fastProcessThreadCount = fastRudpProcessthreadCount;
		isActive = true;
		if (this.startNet2(netService)) {
			timer.beginTimer();
		} else {
			isActive = false;
			result = false;
		}

		return result;
	}

	/**
	 * Registers a connector already marked active with status 3, the connected state, so it needs
	 * no ping handshake before onHandleData and the data timer accept it.
	 */
	SGNetRudpConnectorSession createRudpConnectorSession(SGAbstractNetSocketSession udpSession, boolean fastProcess) {
		// Passes 0 for a fast session and 1 for a slow session to pick the pool; the session id is
		// created from that pool index.
		int index = getAppropriateChannelPool(fastProcess ? 0 : 1);
		int sessionId = this.createSessionId(index);
		SGNetRudpConnectorSession rudpSession = new SGNetRudpConnectorSession(this, sessionId, udpSession, true);
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[index];
		poolInfo.locker.lock();
		try {
			rudpSession.isActive = true;
			rudpSession.channelStatus = 3;
			poolInfo.mapSession.put(rudpSession.getId(), rudpSession);
		} finally {
			poolInfo.locker.unlock();
		}
		return rudpSession;
	}

	// 处理接收到数据的UDP连接
	void onHandleData(SGNetRudpConnectorSession session, int cmd, byte[] buffer) {
		// Data is queued for the work thread only while the session is still registered and
		// connected; otherwise the buffer is dropped without a callback.
		ChannelPoolInfo poolInfo = channelPool[session.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			if (poolInfo.mapSession.containsKey(session.getId()) && session.channelStatus == 3) {
				SGPair<SGNetRudpConnectorSession, byte[]> pair = new SGPair<SGNetRudpConnectorSession, byte[]>(session, buffer);
				msgQueue[session.getPoolIndex()].postMsg(MESSAGE_HANDLEDATA, pair, cmd);
			}
		} finally {
			poolInfo.locker.unlock();
		}
	}

	// 创建新的连入连接
	void onAcceptConnecter(SGNetRudpAcceptorSession acceptSession, SGNetRudpConnectorSession connectorSession) {
		ChannelPoolInfo poolInfo = channelPool[acceptSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			// The check uses the acceptor's pool and lock, but the message goes to the connector's
			// pool queue, so onAccept runs on the new connector's work thread.
			if (poolInfo.mapSession.containsKey(acceptSession.getId()) && acceptSession.channelStatus == 3) {
				SGPair<SGNetRudpAcceptorSession, SGNetRudpConnectorSession> pair = new SGPair<SGNetRudpAcceptorSession, SGNetRudpConnectorSession>(
						acceptSession, connectorSession);
				msgQueue[connectorSession.getPoolIndex()].postMsg(MESSAGE_ACCEPTCONNECTOR, pair, 0);
			}
		} finally {
			poolInfo.locker.unlock();
		}
	}

	// 连接成功
	void onConnectSuccess(SGNetRudpConnectorSession connectorSession) {
		ChannelPoolInfo poolInfo = channelPool[connectorSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			// Only a session in status 2, after a successful ping, becomes connected; a repeat
			// call finds status 3 and posts nothing.
			if (poolInfo.mapSession.containsKey(connectorSession.getId()) && connectorSession.channelStatus == 2) {
				System.out.println("onConnectSuccess " + connectorSession);
				connectorSession.channelStatus = 3;
				msgQueue[connectorSession.getPoolIndex()].postMsg(MESSAGE_CONNECTSUCCESS, connectorSession, 0);
			}
		} finally {
			poolInfo.locker.unlock();
		}
	}

	// 连接出错
	void onConnectError(SGNetRudpConnectorSession connectorSession) {
		ChannelPoolInfo poolInfo = channelPool[connectorSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			if (poolInfo.mapSession.containsKey(connectorSession.getId())) {
				// A failure while still in status 2 is reported as a connect timeout, whereas a
				// failure after connecting is reported as a channel error.
				if (connectorSession.channelStatus == 2) {
					connectorSession.channelStatus = -1;
					msgQueue[connectorSession.getPoolIndex()].postMsg(MESSAGE_CONNECTTIMEOUT, connectorSession, 0);
				} else if (connectorSession.channelStatus != -1) {
					connectorSession.channelStatus = -1;
					msgQueue[connectorSession.getPoolIndex()].postMsg(MESSAGE_CONNECTERROR, connectorSession, 0);
				}
			}
		} finally {
			poolInfo.locker.unlock();
		}
	}

	// 通道中的session发送了数据
	void onConnectSend(SGNetRudpConnectorSession connectorSession) {
		ChannelPoolInfo poolInfo = channelPool[connectorSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			if (poolInfo.mapSession.containsKey(connectorSession.getId()) && connectorSession.channelStatus == 3) {
				msgQueue[connectorSession.getPoolIndex()].postMsg(MESSAGE_ONSENDDATA, connectorSession, 0);
			}
		} finally {
			poolInfo.locker.unlock();
		}
	}

	// 处理 ping 成功的session
	boolean processPingSession(SGNetRudpConnectorSession connectorSession) {
		// Only sessions opened by connect go through the ping wait; connectors created for an
		// acceptor must not reach here.
		SGAssert.isFalse(connectorSession.isAccpetorSessionCreate);
		ChannelPoolInfo poolInfo = channelPool[connectorSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			// Moves 0 to 2 only once; a false return means the session was disposed or had already
			// left the ping wait, for example through a timeout.
			if (poolInfo.mapSession.containsKey(connectorSession.getId()) && connectorSession.channelStatus == 0) {
				waitPingSession.remove(connectorSession);
				connectorSession.channelStatus = 2;
			} else {
				return false;
			}
		} finally {
			poolInfo.locker.unlock();
		}

		return true;
	}

	@Override
	boolean startNetForRudp(int rudpProcessthreadCount) {
		// This service cannot be started through startNetForRudp, so the assertion is made
		// unconditionally.
		SGAssert.isFalse(true);
		return true;
	}

	// //////////////////////////////////////////服务相关////////////////////////////////////////////
	/**
	 * 启动网络服务，内部使用SGNetNioService提供的UDP服务
	 * 
	 * @param slowRudpProcessthreadCount
	 *            慢速处理通道个数
	 * @param fastRudpProcessthreadCount
	 *            快速处理通道个数
	 * @return true表示成功
	 */
	@Override
	public boolean startNet0(int slowRudpProcessthreadCount, int fastRudpProcessthreadCount, boolean isUsedRudp) {
		boolean result;
		// The field is read instead of a parameter: a positive rudpProcessthreadCount must be set
		// before this call, and it is used as the inner UDP service's thread count.
		if (SGNetRudpService.this.rudpProcessthreadCount <= 0) {
			result = false;
		} else {
			this.slowProcessThreadCount = slowRudpProcessthreadCount;
			this.fastProcessThreadCount = fastRudpProcessthreadCount;
			result = startNet2(null);
		}

		return result;
	}

	@Override
	public void stopNet0() {
		// 停止定时器
		handleDataTimer.endTimer();

		// An internal service is owned and stopped here; an external one is only released.
		if (isUsedExternalService) {
			netService = null;
		} else {
			netService.stopNet();
		}

		// Connecting sessions are forgotten so that the ping walk has nothing left, although they
		// stay registered in their pools.
		waitPingSession.clear();
	}

	/**
	 * 服务端创建一个监听连接通道
	 */
	@Override
	public SGNetSession accept(int port) {
		// Plain socket accepts are not supported by this service; the assertion is unconditional
		// and null is returned.
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 服务端创建一个监听连接通道
	 * 
	 * @param fastProcess
	 *            true--发送和接收的数据使用快速处理通道；false--发送和接收的数据使用慢速处理通道
	 */
	@Override
	public SGNetSession accept(int port, boolean fastProcess) {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 服务端创建一个监听连接通道
	 */
	@Override
	public SGNetSession accept(String localAddr, int port) {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 服务端创建一个监听连接通道
	 * 
	 * @param fastProcess
	 *            true--发送和接收的数据使用快速处理通道；false--发送和接收的数据使用慢速处理通道
	 */
	@Override
	public SGNetSession accept(String localAddr, int port, boolean fastProcess) {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 服务端创建一个监听连接通道
	 */
	@Override
	public SGNetSession accept(SocketAddress address) {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 服务端创建一个监听连接通道
	 * 
	 * @param fastProcess
	 *            true--发送和接收的数据使用快速处理通道；false--发送和接收的数据使用慢速处理通道
	 */
	@Override
	public SGNetSession accept(SocketAddress address, boolean fastProcess) {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 客户端创建一个连接
	 */
	@Override
	public SGNetSession createChannel() {
		// Delegates to the fast-process overload, which is itself unsupported here.
		return createChannel(false);
	}

	/**
	 * 客户端创建一个连接
	 * 
	 * @param fastProcess
	 *            true--发送和接收的数据使用快速处理通道；false--发送和接收的数据使用慢速处理通道
	 */
	@Override
	public SGNetSession createChannel(boolean fastProcess) {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 客户端创建一个连接
	 */
	@Override
	public SGNetSession createUdpChannel() {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 客户端创建一个连接
	 * 
	 * @param fastProcess
	 *            true--发送和接收的数据使用快速处理通道；false--发送和接收的数据使用慢速处理通道
	 */
	@Override
	public SGNetSession createUdpChannel(boolean fastProcess) {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 客户端创建一个连接
	 */
	@Override
	public SGNetSession createUdpChannel(int localPort) {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 客户端创建一个连接
	 * 
	 * @param fastProcess
	 *            true--发送和接收的数据使用快速处理通道；false--发送和接收的数据使用慢速处理通道
	 */
	@Override
	public SGNetSession createUdpChannel(int localPort, boolean fastProcess) {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 客户端创建一个连接
	 */
	@Override
	public SGNetSession createUdpChannel(String localAddr, int localPort) {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 客户端创建一个连接
	 * 
	 * @param fastProcess
	 *            true--发送和接收的数据使用快速处理通道；false--发送和接收的数据使用慢速处理通道
	 */
	@Override
	public SGNetSession createUdpChannel(String localAddr, int localPort, boolean fastProcess) {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 客户端创建一个连接
	 */
	@Override
	public SGNetSession createUdpChannel(SocketAddress local) {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 客户端创建一个连接
	 * 
	 * @param fastProcess
	 *            true--发送和接收的数据使用快速处理通道；false--发送和接收的数据使用慢速处理通道
	 */
	@Override
	public SGNetSession createUdpChannel(SocketAddress local, boolean fastProcess) {
		SGAssert.isFalse(true);
		return null;
	}

	/**
	 * 创建一个连接
	 * 
	 * @param channelType
	 *            连接类型
	 */
	@Override
	public SGNetSession createRudpChannel(int channelType) {
		// The overloads below build a SocketAddress and all end in createRudpChannel(channelType,
		// address, fastProcess); a null address is passed on unchanged.
		return createRudpChannel(channelType, (SocketAddress) null);
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, boolean fastProcess) {
		return createRudpChannel(channelType, (SocketAddress) null, fastProcess);
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, int port) {
		// new InetSocketAddress(port) gives the wildcard local address on that port.
		return createRudpChannel(channelType, new InetSocketAddress(port));
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, int port, boolean fastProcess) {
		return createRudpChannel(channelType, new InetSocketAddress(port), fastProcess);
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, String ip, int port) {
		return createRudpChannel(channelType, new InetSocketAddress(ip, port));
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, String ip, int port, boolean fastProcess) {
		return createRudpChannel(channelType, new InetSocketAddress(ip, port), fastProcess);
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, SocketAddress address) {
		return createRudpChannel(channelType, address, false);
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, SocketAddress address, boolean fastProcess) {
		// A UDP channel is created first, so a failure there returns null before any RUDP session
		// or id is made.
		SGNetSession udpSession = ((SGAbstractNetSocketService) netService).createUdpChannel(address, 2);
		if (udpSession == null) {
			return null;
		}

		// Passes 0 for a fast session and 1 for a slow session to pick the pool; the session id is
		// created from that pool index.
		int index = getAppropriateChannelPool(fastProcess ? 0 : 1);
		int sessionId = createSessionId(index);
		SGNetRudpConnectorSession rudpSession = new SGNetRudpConnectorSession(this, sessionId, (SGAbstractNetSocketSession) udpSession, false);
		rudpSession.channelType = (short) channelType;
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[index];
		poolInfo.locker.lock();
		try {
			// Registered as active, but its status is not changed here; connect proceeds only when
			// the status is -1.
			poolInfo.mapSession.put(rudpSession.getId(), rudpSession);
			rudpSession.isActive = true;
		} finally {
			poolInfo.locker.unlock();
		}

		return rudpSession;
	}

	@Override
	boolean connect(SGNetSession session, SocketAddress target, int connectTimeoutInMillis) {
		// Accepts only connectors; acceptor sessions and null return false.
		if (session == null || !(session instanceof SGNetRudpConnectorSession)) {
			return false;
		}

		SGNetRudpConnectorSession rudpSession = (SGNetRudpConnectorSession) session;

		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[rudpSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			// A second connect, or a connect on a session that is connecting or connected, returns
			// false and leaves the session unchanged.
			if (!poolInfo.mapSession.containsKey(rudpSession.getId()) || rudpSession.channelStatus != -1) {
				return false;
			}

			// All of these steps run under the lock, so the ping timer cannot see the session in
			// status 0 without its timestamps and timeout being set.
			rudpSession.udpSession.connect0(target, 0);
			rudpSession.channelStatus = 0;
			rudpSession.connectTimeout = connectTimeoutInMillis;
			rudpSession.remoteAddress = target;
			// connectFirstSendTime measures the timeout, and connectLastSendTime times the ping
			// resend; both start at the same moment.
			rudpSession.connectFirstSendTime = rudpSession.connectLastSendTime = System.currentTimeMillis();
			rudpSession.udpSession.postReceive(1);
			// 发送连接数据包
			rudpSession.sendUDPPingEvent();
			// Adding to waitPingSession last hands the session to the 200 ms ping timer for
			// resends and the timeout check.
			waitPingSession.add(rudpSession);
		} finally {
			poolInfo.locker.unlock();
		}

		return true;
	}

	/**
	 * 服务端在指定的地址上创建一个RUDP监听通道
	 * 
	 * @param address
	 *            监听的本地地址
	 * @return 创建的监听通道，失败时返回null
	 */
	@Override
	public SGNetSession acceptRudp(SocketAddress[] address) {
		return acceptRudp(address, false);
	}

	@Override
	public SGNetSession acceptRudp(SocketAddress[] address, boolean fastProcess) {
		// There is one UDP channel per address; for example, with two addresses where the second
		// fails, the first is disposed and null is returned.
		SGNetSession udpSessions[] = new SGNetSession[address.length];
		for (int i = 0; i < udpSessions.length; i++) {
			udpSessions[i] = ((SGAbstractNetSocketService) netService).createUdpChannel(address[i], 2);
			if (udpSessions[i] == null) {
				for (int j = 0; j < i; j++) {
					((SGAbstractNetSocketService) netService).dispose(udpSessions[j]);
				}
				return null;
			}
		}

		int index = getAppropriateChannelPool(fastProcess ? 0 : 1);
		int sessionId = createSessionId(index);
		SGNetRudpAcceptorSession rudpSession = new SGNetRudpAcceptorSession(this, sessionId, udpSessions, fastProcess);
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[index];
		poolInfo.locker.lock();
		try {
			rudpSession.isActive = true;
			// An acceptor is registered as connected at once, which is the status
			// onAcceptConnecter requires before it posts accepts.
			rudpSession.channelStatus = 3;
			poolInfo.mapSession.put(rudpSession.getId(), rudpSession);
		} finally {
			poolInfo.locker.unlock();
		}

		return rudpSession;
	}

	@Override
	public SGNetSession acceptRudp(int port) {
		// Wraps the single local port in a one-element address array for the array overload.
		SocketAddress[] SocketAddresses = new SocketAddress[1];
		SocketAddresses[0] = new InetSocketAddress(port);
		return this.acceptRudp(SocketAddresses);
	}

	@Override
	public SGNetSession acceptRudp(int port, boolean fastProcess) {
		SocketAddress[] SocketAddresses = new SocketAddress[1];
		SocketAddresses[0] = new InetSocketAddress(port);
		return this.acceptRudp(SocketAddresses, fastProcess);
	}

	@Override
	public SGNetSession acceptRudp(String localAddr, int port) {
		SocketAddress[] SocketAddresses = new SocketAddress[1];
		SocketAddresses[0] = new InetSocketAddress(localAddr, port);
		return this.acceptRudp(SocketAddresses);
	}

	@Override
	public SGNetSession acceptRudp(String localAddr, int port, boolean fastProcess) {
		SocketAddress[] SocketAddresses = new SocketAddress[1];
		SocketAddresses[0] = new InetSocketAddress(localAddr, port);
		return this.acceptRudp(SocketAddresses, fastProcess);
	}

	@Override
	public boolean dispose(SGNetSession session) {
		return dispose(session, false);
	}

	@Override
	public boolean dispose(SGNetSession session, boolean isCallback) {
		// Accepts any RUDP session, connector or acceptor; other session types return false.
		if (session == null || !(session instanceof SGAbstractNetRudpSession)) {
			return false;
		}

		SGAbstractNetRudpSession rudpSession = (SGAbstractNetRudpSession) session;
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[rudpSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			// A session that is unknown or already disposed returns false, so disposing twice
			// reports false the second time and sends no callback.
			if (!poolInfo.mapSession.containsKey(rudpSession.getId())) {
				return false;
			}

			// The base timer is keyed by session id, and its entry is cancelled before the session
			// is closed.
			timer.killTimer(rudpSession.getId());
			rudpSession.isActive = false;
			poolInfo.mapSession.remove(rudpSession.getId());
			rudpSession.close0();
			// A session that is still pinging is removed at once; the ping walk would also drop it
			// once it is no longer in mapSession.
			if (rudpSession.channelStatus == 0) {
				waitPingSession.remove(rudpSession);
			}

			if (rudpSession instanceof SGNetRudpConnectorSession) {
				SGNetRudpConnectorSession connectorSession = (SGNetRudpConnectorSession) rudpSession;
				// A connector made for an acceptor is also detached from that acceptor, together
				// with its UDP session.
				if (connectorSession.isAccpetorSessionCreate) {
					SGAssert.isTrue(connectorSession.acceptorSession != null);
					connectorSession.acceptorSession.closeConnectorSession(connectorSession, connectorSession.udpSession);
				}
			}

			// The error callback is queued, not called here, so it runs on the work thread after
			// the lock is released.
			if (isCallback) {
				msgQueue[rudpSession.getPoolIndex()].postMsg(MESSAGE_DISPOSEERROR, session, 0);
			}
		} finally {
			poolInfo.locker.unlock();
		}

		return true;
	}

	@Override
	boolean connectTo(SGNetSession session, SocketAddress target) {
		SGAssert.isFalse(true);
		return false;
	}

	@Override
	boolean DisconnectTo(SGNetSession session) {
		SGAssert.isFalse(true);
		return false;
	}

	@Override
	boolean send(SGNetSession session, byte[] bytes, int offset, int len) {
		SGAssert.isFalse(true);
		return false;
	}

	@Override
	boolean sendRudp(SGNetSession session, int cmd, byte[] bytes, int offset, int len, boolean isArrived) {
		if (session == null || !(session instanceof SGNetRudpConnectorSession)) {
			return false;
		}

		SGNetRudpConnectorSession rudpSession = (SGNetRudpConnectorSession) session;
		// Connection state is checked before locking; membership is checked again under the lock
		// because a dispose may run in between.
		if (!rudpSession.isConnected()) {
			return false;
		}

		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[rudpSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			// send0 runs under the pool lock and its result is passed straight through; an
			// unregistered session returns false.
			if (poolInfo.mapSession.containsKey(rudpSession.getId())) {
				return rudpSession.send0(cmd, bytes, offset, len, isArrived);
			}
		} finally {
			poolInfo.locker.unlock();
		}

		return false;
	}

	@Override
	int sendTo(SGNetSession session, SocketAddress target, byte[] bytes, int offset, int len) {
		SGAssert.isFalse(true);
		// 不可能进来这里
		return -1;
	}

	@Override
	boolean postReceive(SGNetSession session, int noticeLen) {
		// Returns true without doing anything for every session.
		return true;
	}

	// 清空所有通道的接收缓存和待处理队列
	@Override
	void cleanChannelPool(int index) {
		// Every pool's receive buffers and ready-data queue are emptied on each call.
		for (int i = 0; i < channelPool.length; ++i) {
			RudpChannelPoolInfo poolInfo2 = (RudpChannelPoolInfo) channelPool[i];
			poolInfo2.lstRecvBuffer.clear();
			poolInfo2.handleDataSessionQueue.clear();
		}
	}

	@Override
	int threadRun(Thread t, int threadType, Object oParam, long lParam) {
		// lParam is the pool index given to beginOneThread, and each thread type works only on
		// that pool.
		if (threadType == THREAD_RECVDATA_PROCESS) {
			return processRecviveDataThread(t, oParam, lParam);
		} else if (threadType == THREAD_SENDDATA_PROCESS) {
			return processSendDataThread(t, oParam, lParam);
		} else if (threadType == 104) {
			return processWorkThread(t, oParam, lParam);
		}

		return 0;
	}

	// //////////////////////////////////////////收发数据线程/////////////////////////////////////////////////
	private int processSendDataThread(Thread t, Object oParam, long lParam) {
		// tempQueue is local to this thread, so it is filled under the lock and drained without
		// it.
		Queue<SGAbstractNetRudpSession> tempQueue = new LinkedList<SGAbstractNetRudpSession>();
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[(int) lParam];
		long times = 0;
		// Each pass selects sessions whose id matches times modulo 50; for example, session id 123
		// is handled when times % 50 == 23, that is once every 50 passes, or at least 50 ms apart
		// with the 1 ms sleep.
		while (!multipleThread.isThreadStop(t) && isActive()) {
			// 组合需要发送信息的session列表
			poolInfo.locker.lock();
			try {
				Set<Map.Entry<Integer, SGAbstractNetSession>> entries = poolInfo.mapSession.entrySet();
				Iterator<Map.Entry<Integer, SGAbstractNetSession>> iter = entries.iterator();
				while (iter.hasNext()) {
					Map.Entry<Integer, SGAbstractNetSession> entry = iter.next();
					SGAbstractNetRudpSession session = (SGAbstractNetRudpSession) entry.getValue();
					if (session.channelStatus != -1) {
						if (session.getId() % 50 == times % 50) {
							tempQueue.add(session);
						}
					}
				}
			} finally {
				poolInfo.locker.unlock();
			}

			// 逐个处理session的发送缓冲
			while (true) {
				SGAbstractNetRudpSession session = tempQueue.poll();
				if (session == null) {
					break;
				}

				// Stops draining as soon as the service goes inactive; sessions left in tempQueue
				// are kept for the next pass.
				if (isActive() == false) {
					break;
				}

				// processSendBuffer runs outside the pool lock; when it returns false,
				// onConnectError records the failure once.
				if (!session.processSendBuffer()) {
					onConnectError((SGNetRudpConnectorSession) session);
				}
			}

			try {
				// times is only counted after a sleep that was not interrupted, and an interrupt
				// ends the thread.
				Thread.sleep(1);
				times++;
			} catch (InterruptedException e1) {
				return 0;
			}

		}

		return 0;
	}

	private int processRecviveDataThread(Thread t, Object oParam, long lParam) {
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[(int) lParam];
		while (!multipleThread.isThreadStop(t) && isActive()) {
			while (!multipleThread.isThreadStop(t)) {

				// Drains every queued buffer before sleeping, so a burst is handled in one pass.
				ReceiverBuffer recvBuffer = poolInfo.lstRecvBuffer.poll();
				if (recvBuffer == null) {
					break;
				}
				// Each buffer must belong to this thread's pool, because it is checked against
				// this pool's map and lock.
				SGAssert.isTrue((int) lParam == recvBuffer.session.getPoolIndex());
				boolean isCall = false;
				poolInfo.locker.lock();
				try {
					// The check is done under the lock, but processReceiveBuffer runs after the
					// unlock, so receive work does not block the pool's other users.
					if (poolInfo.mapSession.containsKey(recvBuffer.session.getId()) && recvBuffer.session.channelStatus != -1) {
						isCall = true;
					}
				} finally {
					poolInfo.locker.unlock();
				}
				// A buffer for a removed or failed session is dropped without processing.
				if (isCall) {
					if (!recvBuffer.session.processReceiveBuffer(recvBuffer)) {
						onConnectError((SGNetRudpConnectorSession) recvBuffer.session);
					}
				}
			}

			// 切换线程
			try {
				Thread.sleep(1);
			} catch (InterruptedException e1) {
				return 0;
			}
		}

		return 0;
	}

	// 定时器
	private void handleDataTimerEvent(long eventId, Object oParam1, Object oParam2, long lParam) {
		if (isActive() == false) {
			return;
		}

		// The event id is the pool index set in startNet2, so each timer event serves one pool.
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[(int) eventId];
		poolInfo.locker.lock();
		try {
			Set<Map.Entry<Integer, SGAbstractNetSession>> entries = poolInfo.mapSession.entrySet();
			Iterator<Map.Entry<Integer, SGAbstractNetSession>> iter = entries.iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, SGAbstractNetSession> entry = iter.next();
				SGAbstractNetRudpSession session = (SGAbstractNetRudpSession) entry.getValue();
				// Only connected sessions, status 3, are polled for ready data.
				if (session.channelStatus == 3) {
					poolInfo.handleDataSessionQueue.add(session);
				}
			}
		} finally {
			poolInfo.locker.unlock();
		}

		// Ready data is processed outside the pool lock; a false result goes through
		// onConnectError, which takes the lock again.
		while (true) {
			SGAbstractNetRudpSession session = poolInfo.handleDataSessionQueue.poll();
			if (session == null) {
				break;
			}

			if (!session.processHasReadyData()) {
				onConnectError((SGNetRudpConnectorSession) session);
			}
		}
	}

	// 定时器
	private void processWaitPingSession(long eventId, Object oParam1, Object oParam2, long lParam) {
		if (isActive() == false) {
			return;
		}

		// The queue is concurrent, so connect and dispose can add or remove entries while this
		// walk is running.
		Iterator<SGNetRudpConnectorSession> iter = waitPingSession.iterator();
		while (iter.hasNext()) {
			SGNetRudpConnectorSession rudpSession = iter.next();

			ChannelPoolInfo poolInfo = channelPool[rudpSession.getPoolIndex()];
			poolInfo.locker.lock();
			try {
				// Sessions that were disposed, or whose status already left 0 (for example through
				// processPingSession), are simply dropped from the wait.
				if (!poolInfo.mapSession.containsKey(rudpSession.getId()) || rudpSession.channelStatus != 0) {
					iter.remove();
					continue;
				}

				// One timestamp is used for both checks, and the timeout is checked first, so an
				// expired session is never pinged again.
				long currentTime = System.currentTimeMillis();

				// 判断是否已经超过connectTimeout
				if (currentTime - rudpSession.connectFirstSendTime > rudpSession.connectTimeout) {
					rudpSession.channelStatus = -1;
					msgQueue[rudpSession.getPoolIndex()].postMsg(MESSAGE_CONNECTTIMEOUT, rudpSession, 0);
					iter.remove();
					continue;
				}

				// 重新发送ping链接请求
				if (currentTime - rudpSession.connectLastSendTime > PING_LOOP_TIME + PING_LOOP_TIME / 2) {
					// A resend happens only after more than 300 ms (200 + 200/2); with 200 ms
					// ticks, that usually means every second tick.
					rudpSession.connectLastSendTime = currentTime;
					rudpSession.sendUDPPingEvent();
				}
			} finally {
				poolInfo.locker.unlock();
			}
		}
	}

	// ///////////////////////////////////工作线程////////////////////////////////////////////////////////////////
	private int processWorkThread(Thread t, Object oParam, long lParam) {
		// One SGMsg is reused for every message; the loop ends when the service is inactive or
		// getMsg returns false.
		SGMsg msg = new SGMsg();
		// lParam is the pool index, so this thread serves only its own pool's queue, and callbacks
		// for one pool run in the order they were posted.
		while (isActive() && msgQueue[(int) lParam].getMsg(msg)) {
			if (msg.message == MESSAGE_HANDLEDATA) {
				@SuppressWarnings("unchecked")
				SGPair<SGNetRudpConnectorSession, byte[]> pair = (SGPair<SGNetRudpConnectorSession, byte[]>) msg.oParam;
				// A session disposed after the message was posted is inactive, so its data is
				// dropped here without callbacks.
				if (pair.getFirst().isActive) {
					if (listenter != null) {
						// lParam carries the command from onHandleData, and the length is the
						// whole array length.
						listenter.onChannelRecv(SGNetError.SUCCESS, pair.getFirst(), (int) msg.lParam, pair.getSecond(), pair.getSecond().length);
					}
					if (pair.getFirst().handler != null) {
						pair.getFirst().handler.onReceive(SGNetError.SUCCESS, pair.getFirst(), (int) msg.lParam, pair.getSecond(),
								pair.getSecond().length);
						pair.getFirst().handler.onReceive(SGNetError.SUCCESS, pair.getFirst(), (int) msg.lParam, pair.getSecond(),
								pair.getSecond().length, msgQueue[(int) lParam].getMsgCount());
					}
				}
			} else if (msg.message == MESSAGE_ACCEPTCONNECTOR) {
				@SuppressWarnings("unchecked")
				SGPair<SGNetRudpAcceptorSession, SGNetRudpConnectorSession> pair = (SGPair<SGNetRudpAcceptorSession, SGNetRudpConnectorSession>) msg.oParam;
				// The accept is delivered only while the acceptor is still active; the connector's
				// state is not checked.
				if (pair.getFirst().isActive) {
					if (listenter != null) {
						listenter.onAccept(SGNetError.SUCCESS, pair.getFirst(), pair.getSecond());
					}
				}
			} else if (msg.message == MESSAGE_DISPOSEERROR) {
				// Posted by dispose after the session was made inactive, so it is delivered without
				// the active check.
				if (listenter != null) {
					listenter.onChannelError(SGNetError.FAIL, (SGNetSession) msg.oParam);
				}
				if (msg.oParam instanceof SGNetRudpConnectorSession) {
					SGNetRudpConnectorSession session = (SGNetRudpConnectorSession) msg.oParam;
					if (session.handler != null) {
						session.handler.onError(SGNetError.FAIL, session);
					}
				}
			} else if (msg.message == MESSAGE_CONNECTERROR) {
				// These three cases check the session's isActive() rather than reading the field
				// directly, before calling back.
				SGNetRudpConnectorSession session = (SGNetRudpConnectorSession) msg.oParam;
				if (session.isActive()) {
					if (listenter != null) {
						listenter.onChannelError(SGNetError.FAIL, session);
					}

					if (session.handler != null) {
						session.handler.onError(SGNetError.FAIL, session);
					}
				}
			} else if (msg.message == MESSAGE_CONNECTTIMEOUT) {
				// A connect timeout is reported through the connect callbacks with FAIL, not
				// through the error callbacks.
				SGNetRudpConnectorSession session = (SGNetRudpConnectorSession) msg.oParam;
				if (session.isActive) {
					if (listenter != null) {
						listenter.onChannelConnect(SGNetError.FAIL, session);
					}

					if (session.handler != null) {
						session.handler.onConnect(SGNetError.FAIL, session);
					}
				}
			} else if (msg.message == MESSAGE_CONNECTSUCCESS) {
				// The service listener is called before the session's own handler, as in every
				// branch.
				SGNetRudpConnectorSession session = (SGNetRudpConnectorSession) msg.oParam;
				if (session.isActive()) {
					if (listenter != null) {
						listenter.onChannelConnect(SGNetError.SUCCESS, session);
					}

					if (session.handler != null) {
						session.handler.onConnect(SGNetError.SUCCESS, session);
					}
				}
			} else if (msg.message == MESSAGE_ONSENDDATA) {
				// This is posted by onConnectSend only while the session was registered and
				// connected.
				SGNetRudpConnectorSession session = (SGNetRudpConnectorSession) msg.oParam;
				if (session.isActive()) {
					if (listenter != null) {
						listenter.onChannelSend(SGNetError.SUCCESS, session);
					}

					if (session.handler != null) {
						session.handler.onSend(SGNetError.SUCCESS, session);
					}
				}
			}
		}

		return 0;
	}
}
