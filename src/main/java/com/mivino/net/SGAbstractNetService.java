/*
 * Base class for the network services: it starts and stops the service, keeps sessions in locked
 * pools, and runs every service and channel timer on one shared timer. Each pool pairs a HashMap
 * of sessions with its own ReentrantLock. A session id stores its pool index in the top 8 bits, so
 * any session can be found again from its id. Timer ids pack the session id into the high 32 bits
 * and an event id into the low 32. Non-negative event ids are user events, and negative ones are
 * internal keep-alive, connect-timeout, delayed-connect and delayed-send events. Subclasses supply
 * the transport through the abstract methods and the bodies of worker threads through threadRun.
 */
package com.mivino.net;

import com.mivino.util.SGAssert;
import com.mivino.util.SGMsgQueue;
import com.mivino.util.SGMultipleThread;
import com.mivino.util.SGMultipleTimer;
import com.mivino.util.SGMultipleTimerListenter;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

abstract class SGAbstractNetService implements SGNetService {
	// 多线程索引。
	static final int THREAD_SELECTER = 100;
	// 多线程索引。
	static final int THREAD_ACCEPT = 101;
	// 多线程索引。
	static final int THREAD_SEND = 102;
	// 多线程索引。
	static final int THREAD_RECV = 103;
	// 多线程索引。
	static final int THREAD_WORK = 104;
	// 频道处理通道类型。
	static final int SLOWPROCESSCHANNEL = 1;
	/**
	 * getAppropriateChannelPool uses these type values to pick a pool range: slow pools at [0,
	 * slow), fast at [slow, slow+fast), rudp from slow+fast to the end of channelPool.
	 */
	static final int FASTPROCESSCHANNEL = 0;
	static final int RUDPPROCESSCHANNEL = 2;
	// 对于指定状态的频道实施连接超时定时器，避免频道无法释放。
	static final int CONNTIMEOUT_TIME_EVENT0 = Integer.MIN_VALUE+2;
	// 连接超时定时器，超时后关闭正在连接的频道。
	static final int CONNTIMEOUT_TIME_EVENT = Integer.MIN_VALUE+3;
	// 对于延迟连接的频道进行数据处理。
	static final int DELAYCONNECT_TIME_EVENT = Integer.MIN_VALUE+4;
	// 对方一定的时间没有发送消息过来(即 UNRECV_TIME_EVENT 的时间内)，所以连接不再有效。
	static final int UNRECV_TIME_EVENT = Integer.MIN_VALUE;
	// 给对方发送消息不能超过一定的时间即（UNSEND_TIME_EVENT * 单位时间），用来要求保证频道之间的连接状态。
	static final int UNSEND_TIME_EVENT = Integer.MIN_VALUE+1;
	// 能够最小的延迟发送基准id。
	static final int DELAY_SEND_MIN_TIME_EVENT = Integer.MIN_VALUE + 99;
	// 能够发送的最大延迟发送id。
	static final int DELAY_SEND_MAX_TIME_EVENT = Integer.MIN_VALUE + 65634;
	// 最小自定义定时器基准位置。
	static final int CUSTOM_BASE_TIME_EVENT = Integer.MIN_VALUE + 99;
	// 延迟发送的基准通道id。
	static Integer baseDelaySendId = new Integer(DELAY_SEND_MIN_TIME_EVENT);
	// 产生连接基准句柄号。
	static Integer baseConnHandle = new Integer(1 + (int)(Math.random() * 0x00FFFFFF));
	
	// 频道进程处理通道分池信息。
	class ChannelPoolInfo {
		// 处理频道的数据。
		final HashMap<Integer, SGAbstractNetSession> mapSession;
		// 锁。
		final ReentrantLock locker;
		// 频道池是否退出。
		boolean isStop;
		// 是否快速处理。
		boolean fastProcess;
		/**
		 * Each pool's map is read or changed only while its locker is held, both here and in
		 * timerEvent.
		 */
		ChannelPoolInfo() {
			mapSession = new HashMap<Integer, SGAbstractNetSession>();
			locker = new ReentrantLock();
			isStop = false;
			fastProcess = false;
		}
	}
	
	// 慢处理通道的线程数量。
	protected int slowProcessThreadCount = 0;
	// 快处理处理通道的线程数量。
	protected int fastProcessThreadCount = 0;
	// rudp处理通道的线程数量。
	protected int rudpProcessthreadCount = 0;
	// 频道池信息。
	protected ChannelPoolInfo[] channelPool = null;
	// 消息队列。
	protected SGMsgQueue[] msgQueue = null;
	// 监听消息。
	protected SGNetServiceListenter listenter = null;
	// 自定义定时器。
	protected final SGMultipleTimer timer = new SGMultipleTimer();
	// 多线程。
	protected final MultipleThread multipleThread = new MultipleThread();
	// 定时器监听对象。
	private final MultipleTimerListenter timerListenter = new MultipleTimerListenter();
	// Server是否初始化成功，如果初始化成功则为true。
	protected volatile boolean isActive = false;
	
	/**
	 * The timer listener is registered at construction, so it is in place before any startNet call
	 * runs beginTimer.
	 */
	public SGAbstractNetService() {
		timer.setListenter(timerListenter);
	}
	
	/**
	 * 启动网络。rudpProcessthreadCount必须大于0。
	 */
	boolean startNetForRudp(int rudpProcessthreadCount) {
		boolean ret = false;
		
		if (!isActive && rudpProcessthreadCount > 0) {
			this.slowProcessThreadCount = 0;
			this.fastProcessThreadCount = 0;
			this.rudpProcessthreadCount = rudpProcessthreadCount;
			// 当前Server初始化成功。
			isActive = true;
			// isActive is set before startNet0 runs and cleared again if it fails, so a failed
			// start leaves the service able to be started again; the timer begins only after
			// startNet0 succeeds.
			if (startNet0(0, 0, false)) {
				timer.beginTimer();
				ret = true;
			} else {
				isActive = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * 启动网络服务。
	 * @return
	 */
	public boolean startNet() {
		return startNet(false);
	}
	
	/**
	 * 启动网络服务。
	 * @return
	 */
	public boolean startNet(boolean isUsedRudp) {
		return startNet(1, 0, isUsedRudp);
	}
	
	/**
	 * 启动网络SW物理server。
	 */
	public boolean startNet(int slowProcessthreadCount, int fastProcessthreadCount, boolean isUsedRudp) {
		boolean ret = false;
		
		if (!isActive) {
			SGAssert.isTrue(slowProcessthreadCount >= 0 && fastProcessthreadCount >= 0);
			// A start with zero slow and zero fast threads is refused and returns false; counts
			// are left unchanged and isActive stays false.
			if (slowProcessthreadCount + fastProcessthreadCount == 0) {
				// 至少为一个处理线程。
				return ret;
			}
			// 填充Server相关属性。
			this.slowProcessThreadCount = slowProcessthreadCount;
			this.fastProcessThreadCount = fastProcessthreadCount;
			// In this form a single rudp processing thread is used when isUsedRudp is true,
			// otherwise none.
			this.rudpProcessthreadCount = isUsedRudp ? 1 : 0;
			// 当前Server初始化成功。
			isActive = true;
			if (startNet0(slowProcessthreadCount, fastProcessthreadCount, isUsedRudp)) {
				timer.beginTimer();
				ret = true;
			} else {
				isActive = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * 启动网络SW物理server。
	 */
	public boolean startNet(int slowProcessthreadCount,
			int fastProcessthreadCount, int rudpProcessthreadCount,
			int slowRudpProcessthreadCount, int fastRudpProcessthreadCount) {
		boolean ret = false;
		
		if (!isActive) {
			SGAssert.isTrue(slowProcessthreadCount >= 0 && fastProcessthreadCount >= 0
					&& rudpProcessthreadCount >= 0 && slowRudpProcessthreadCount >= 0 && fastRudpProcessthreadCount >= 0);
			// Both an rudp thread count and at least one of the slow or fast rudp counts must be
			// non-zero, or nothing starts.
			if (rudpProcessthreadCount == 0 || slowRudpProcessthreadCount + fastRudpProcessthreadCount == 0) {
				// 至少为一个处理线程。
				return ret;
			}
			// 填充Server相关属性。
			this.slowProcessThreadCount = slowProcessthreadCount;
			this.fastProcessThreadCount = fastProcessthreadCount;
			this.rudpProcessthreadCount = rudpProcessthreadCount;
			// A zero slow or fast rudp count falls back to the matching plain count, e.g.
			// slowRudp=2, fastRudp=0, fast=3 passes (2, 3, true) to startNet0.
			slowRudpProcessthreadCount = slowRudpProcessthreadCount == 0 ? slowProcessthreadCount : slowRudpProcessthreadCount;
			fastRudpProcessthreadCount = fastRudpProcessthreadCount == 0 ? fastProcessthreadCount : fastRudpProcessthreadCount;
			// 当前Server初始化成功。
			isActive = true;
			if (startNet0(slowRudpProcessthreadCount, fastRudpProcessthreadCount, true)) {
				timer.beginTimer();
				ret = true;
			} else {
				isActive = false;
			}
		}
		
		return ret;
	}

	/**
	 * 停止网络。
	 * @return
	 */
	public boolean stopNet() {
		boolean ret = false;
		
		// stopNet returns false when the service is not active, so a second call does nothing.
		if (isActive) {
			isActive = false;
			// Sessions are first gathered and marked inactive under each pool lock, and the maps
			// are cleared, so no session stays findable while the network shuts down.
			ArrayList<SGAbstractNetSession> arSession = new ArrayList<SGAbstractNetSession>();
			int i = 0;
			// 获取session；之所以不直接close session，目的是让所有session都知道网络已经关闭，避免在并发情况下不同session时不同时的知道。
			for (i = 0; i < channelPool.length; ++i) {
				ChannelPoolInfo poolInfo = channelPool[i];
				poolInfo.locker.lock();
				try {
					Set<Map.Entry<Integer,SGAbstractNetSession>> entries = poolInfo.mapSession.entrySet();
					for(Iterator<Map.Entry<Integer,SGAbstractNetSession>> iter = entries.iterator(); iter.hasNext();) {
						Map.Entry<Integer,SGAbstractNetSession> entry = iter.next();
						SGAbstractNetSession session = (SGAbstractNetSession)entry.getValue();
						arSession.add(session);
						// 相关channel停止使用。
						session.isActive = false;
					}
					poolInfo.mapSession.clear();
				} finally {
					poolInfo.locker.unlock();
				}
			}
			// The subclass transport stops before the timer ends and the worker queues are told to
			// quit.
			stopNet0();
			// 结束自定义定时器。
			timer.endTimer();
			// 清空队列数据。
			if (msgQueue != null) {
				// Each queue gets a quit message count equal to the number of work threads, so
				// every work thread reading that queue can receive one.
				for (i = 0; i < msgQueue.length; ++i)
					msgQueue[i].postQuitMsg(multipleThread.getThreadCount(THREAD_WORK));
			}
			// 停止关闭通道池；之所以不直接关闭session，目的是让所有session都知道网络已经关闭，避免在并发情况下不同session时不同时的知道。
			for (i = 0; i < channelPool.length; ++i) {
				ChannelPoolInfo poolInfo = channelPool[i];
				poolInfo.locker.lock();
				try {
					// cleanChannelPool runs while the pool lock is held and isStop is set.
					poolInfo.isStop = true;
					cleanChannelPool(i);
				} finally {
					poolInfo.locker.unlock();
				}
			}
			// 等待结束所有线程。
			multipleThread.endAllThread();
			// 开始关闭所有session，之所以不放在关闭通道池这外面关是为了避免死锁。
			for (i = 0; i < arSession.size(); ++i)
				arSession.get(i).close0();
			// Sessions are closed only after endAllThread returns and outside every pool lock;
			// channelPool is null afterwards, so the pool-indexed methods need a started service.
			arSession.clear();
			// 清理频道池资源。
			channelPool = null;
			
			ret = true;
		}
		
		return ret;
	}

	/**
	 * 相关网络事件监听对象。
	 */
	public boolean setListenter(SGNetServiceListenter listenter) {
		this.listenter = listenter;
		return true;
	}
	
	/**
	 * 当前Server是否处于激活状态。
	 * @return
	 */
	public boolean isActive() {
		return isActive;
	}
	
	/**
	 * 通过 id 获取相应的 session。
	 * @param sessionId
	 * @return
	 */
	public SGNetSession getSession(int sessionId) {
		// The pool index is read from the top 8 bits of the id, e.g. 0x02000123 >>> 24 gives pool
		// 2; the unsigned shift keeps indexes 128 to 255 positive.
		int poolIndex = sessionId >>> 24;
		channelPool[poolIndex].locker.lock();
		try {
			return channelPool[poolIndex].mapSession.get(sessionId);
		} finally {
			channelPool[poolIndex].locker.unlock();
		}
	}
	
	/**
	 * 内部定时器发生定时事件。
	 * @param id 64位高32位为相应通道id，低32位为相应事件id。<br>
	 * 	如果通道id为0，则相应的事件为非通道相关定时事件。
	 * 	如果通道id不为0，则为通道相关的定时器事件，负值的事件id为内部定时事件。
	 * @param oParam1
	 * @param oParam2
	 * @param lParam1
	 */
	void timerEvent(long id, Object oParam1, Object oParam2, long lParam1) {
		// The high 32 bits hold the session id and the low 32 the event id; a channel id of 0
		// marks a service-level timer, because createSessionId never yields 0.
		int channelId = (int)(id >>> 32);
		// The mask keeps only the low 32 bits, so negative internal event ids come back with their
		// original value after the cast.
		int eventId = (int)(id & 0x00000000FFFFFFFFl);
		if (channelId != 0) {
			// 处理频道的定时事件。
			SGAbstractNetSession session = (SGAbstractNetSession)oParam1;
			boolean ret = false;
			// Channel events carry the session as oParam1, which gives the pool whose lock guards
			// the membership check and the re-arming.
			final ChannelPoolInfo pool = channelPool[session.getPoolIndex()];
			pool.locker.lock();
			try {
				// Events for a session no longer in its pool map, such as after stopNet cleared
				// it, are dropped without any callback.
				if (pool.mapSession.containsKey(session.getId())) {
					if (eventId == UNRECV_TIME_EVENT) {
						long now = System.currentTimeMillis();
						// lParam1 is the period. E.g. period 30000 and last receive 12000 ms ago
						// re-arms for 18000 with no callback; 31000 ms ago fires the callback,
						// resets lastRecvTime and re-arms for 30000.
						int delay = (int)(now - session.lastRecvTime);
						if (delay >= lParam1) {
							session.lastRecvTime = now;
							delay = (int)(lParam1);
							ret = true;
						} else {
							ret = false;
							delay = (int)(lParam1 - delay);
						}
						// The timer is re-armed here on every firing with the computed delay, so
						// the check keeps repeating.
						timer.setTimer(id, delay, oParam1, null, lParam1, false);
					} else if (eventId == UNSEND_TIME_EVENT) {
						long now = System.currentTimeMillis();
						int delay = (int)(now - session.lastSendTime);
						if (delay >= lParam1) {
							session.lastSendTime = now;
							delay = (int)(lParam1);
							ret = true;
						} else {
							ret = false;
							delay = (int)(lParam1 - delay);
						}
						timer.setTimer(id, delay, oParam1, null, lParam1, false);
					} else if (eventId == DELAYCONNECT_TIME_EVENT) {
						// 处理延迟连接事件。
						ret = true;
					} else if (eventId == CONNTIMEOUT_TIME_EVENT0) {
						// 处理连接超时事件。
						if (session.channelStatus == SGAbstractNetSession.CHANNEL_StartConnect) {
							// This first-stage timeout only closes a session still in
							// StartConnect; ret stays false, so no timeout callback is sent.
							session.channelStatus = SGAbstractNetSession.CHANNEL_WaitClose;
							session.close0();
						}
					} else if (eventId == CONNTIMEOUT_TIME_EVENT) {
						// 处理连接超时事件。
						if (session.channelStatus == SGAbstractNetSession.CHANNEL_Connecting) {
							session.channelStatus = SGAbstractNetSession.CHANNEL_WaitClose;
							// A session still Connecting is closed and ret is set, so TIMEOUT is
							// reported to the listener and handler after the lock is released.
							session.close0();
							ret = true;
						}
					} else if (eventId >= DELAY_SEND_MIN_TIME_EVENT && eventId <= DELAY_SEND_MAX_TIME_EVENT) {
						// 延迟发送。
						ret = true;
					} else if (eventId <= Integer.MAX_VALUE) {
						ret = true;
					}
				}
			} finally {
				pool.locker.unlock();
			}
			
			// Listener, handler, connect and send calls all run after the pool lock is released,
			// so that code never runs while this pool is locked.
			if (ret) {
				if (eventId == UNRECV_TIME_EVENT) {
					if (listenter != null)
						listenter.onChannelUnrecvTimer(SGNetError.SUCCESS, session);
					if (session.handler != null)
						session.handler.onUnrecvTimer(SGNetError.SUCCESS, session);
				} else if (eventId == UNSEND_TIME_EVENT) {
					if (listenter != null)
						listenter.onChannelUnsendTimer(SGNetError.SUCCESS, session);
					if (session.handler != null)
						session.handler.onUnsendTimer(SGNetError.SUCCESS, session);
				} else if (eventId == DELAYCONNECT_TIME_EVENT) {
					// 执行延迟连接。
					session.connect((SocketAddress)oParam2, (int)lParam1);
				} else if (eventId == CONNTIMEOUT_TIME_EVENT) {
					// 通知连接超时。
					if (listenter != null)
						listenter.onChannelError(SGNetError.TIMEOUT, session);
					if (session.handler != null)
						session.handler.onError(SGNetError.TIMEOUT, session);
				} else if (eventId >= DELAY_SEND_MIN_TIME_EVENT && eventId <= DELAY_SEND_MAX_TIME_EVENT) {
					// 延迟发送；lParam1高32位为发送方式，低32位为命令。
					final byte[] buf = (byte[])oParam2;
					// The high 32 bits of lParam1 select the send mode: 0 is a plain send, 1 is
					// sendRudp with isArrived true, 2 is sendRudp with isArrived false; the low 32
					// bits hold the rudp command.
					if ((lParam1 >>> 32) == 0) {
						send(session, buf, 0, buf.length);
					} else if ((lParam1 >>> 32) == 1) {
						int cmd = (int)(lParam1 & 0xFFFFFFFFL);
						sendRudp(session, cmd, buf, 0, buf.length, true);
					} else if ((lParam1 >>> 32) == 2) {
						int cmd = (int)(lParam1 & 0xFFFFFFFFL);
						sendRudp(session, cmd, buf, 0, buf.length, false);
					}
				} else if (eventId <= Integer.MAX_VALUE) {
					if (listenter != null)
						listenter.onChannelTimer(session, eventId, oParam2);
					if (session.handler != null)
						session.handler.onTimer(session, eventId, oParam2);
				}
			}
		} else {
			// Service-level timers go only to the service listener, with the data given to
			// setTimer as oParam1.
			if (listenter != null)
				listenter.onTimer(eventId, oParam1);
		}
	}
	
	/**
	 * 设置定时器，定时器信息会更新。
	 * @param milliseconds 单位：毫秒。
	 * @param oneShot
	 */
	public boolean setTimer(int event, int milliseconds, Object data, boolean oneShot) {
		// Service timers use channel id 0 and a non-negative event id, so they cannot match the
		// negative internal events, and OR-ing the id adds no sign extension; the timer is given
		// !oneShot as its last argument.
		SGAssert.isTrue(event >= 0 && event <= Integer.MAX_VALUE);
		long id = 0;
		id <<= 32;
		id |= event;
		return timer.setTimer(id, milliseconds, data, null, 0, !oneShot);
	}
	
	/**
	 * kill定时器。
	 * @param event
	 * @return
	 */
	public boolean killTimer(int event) {
		SGAssert.isTrue(event >= 0 && event <= Integer.MAX_VALUE);
		long id = 0;
		id <<= 32;
		id |= event;
		return timer.killTimer(id);
	}
	
	/**
	 * 获取当前Server定时器对象。
	 * @return
	 */
	public SGMultipleTimer getTimer() {
		return timer;
	}
	
	/**
	 * 设置相应的频道定时器。
	 * @param milliseconds 单位：毫秒。
	 * @param oneShot
	 */
	boolean setChannelTimer(SGNetSession session, int eventId, int milliseconds, Object oParam, boolean oneShot) {
		// User channel event ids must be non-negative; negative ids are kept for internal events.
		// The session is passed as oParam1 so timerEvent can find its pool.
		SGAssert.isTrue(eventId >= 0 && eventId <= Integer.MAX_VALUE);
		long id = session.getId();
		id <<= 32;
		id |= eventId;
		return timer.setTimer(id, milliseconds, session, oParam, 0, !oneShot);
	}
	
	/**
	 * 设置频道接收定时器。
	 * @param milliseconds 单位：毫秒。
	 */
	boolean setChannelUnrecvTimer(SGNetSession session, int milliseconds) {
		// The period is used both as the first delay and as lParam1, which timerEvent reads as the
		// period when it re-arms.
		long id = session.getId();
		id <<= 32;
		// UNRECV_TIME_EVENT is negative, so without the mask it would widen to 0xFFFFFFFF80000000
		// and the OR would overwrite the session id in the high 32 bits.
		id |= UNRECV_TIME_EVENT & 0xFFFFFFFFL;
		return timer.setTimer(id, milliseconds, session, null, milliseconds, false);
	}
	
	/**
	 * 设置频道发送定时器。
	 * @param milliseconds 单位：毫秒。
	 */
	boolean setChannelUnsendTimer(SGNetSession session, int milliseconds) {
		long id = session.getId();
		id <<= 32;
		id |= UNSEND_TIME_EVENT & 0xFFFFFFFFL;
		return timer.setTimer(id, milliseconds, session, null, milliseconds, false);
	}
	
	/**
	 * kill频道定时器。
	 * @param eventId
	 * @return
	 */
	boolean killChannelTimer(SGNetSession session, int eventId) {
		// The result of killTimer is not used; this always returns true after the assertion.
		SGAssert.isTrue(eventId >= 0 && eventId <= Integer.MAX_VALUE);
		long id = session.getId();
		id <<= 32;
		id |= eventId;
		timer.killTimer(id);
		
		return true;
	}
	
	/**
	 * kill频道接收定时器。
	 * @return
	 */
	boolean killChannelUnrecvTimer(SGNetSession session) {
		long id = session.getId();
		id <<= 32;
		id |= UNRECV_TIME_EVENT & 0xFFFFFFFFL;
		timer.killTimer(id);
		
		return true;
	}
	
	/**
	 * kill频道发送定时器。
	 * @return
	 */
	boolean killChannelUnsendTimer(SGNetSession session) {
		long id = session.getId();
		id <<= 32;
		id |= UNSEND_TIME_EVENT & 0xFFFFFFFFL;
		timer.killTimer(id);
		
		return true;
	}
	
	/**
	 * 产生相应的id。
	 * @param poolIndex
	 * @return
	 */
	protected static int createSessionId(int poolIndex) {
		synchronized (SGAbstractNetService.class) {
			// The counter stays in 1..0x00FFFFFF: it starts there, and after the increment it
			// wraps to 1 once it leaves that range.
			int sessionId = baseConnHandle;
			++baseConnHandle;
			if (baseConnHandle < 1 || baseConnHandle > 0x00FFFFFF)
				baseConnHandle = 1;
			// For the index to come back unchanged through getSession, poolIndex must be below
			// 256, e.g. pool 2 with counter 0x000123 gives 0x02000123.
			sessionId = (poolIndex << 24) | sessionId;
			return sessionId;
		}
	}
	
	/**
	 * 获取最合适的通道。
	 * @param startPos
	 * @param endpos
	 * @return
	 */
	private int __getAppropriateChannelPool(int startPos, int endpos) {
		// This returns the first empty pool in [startPos, endpos), else the one with the fewest
		// sessions; ties keep the lower index. E.g. sizes [3,1,1] give index 1, and an empty range
		// gives 0.
		synchronized (channelPool) {
			int ret = 0;
			// 选择session最少的pool。
			int max_value = Integer.MAX_VALUE;
			for (int i = startPos; i < endpos; ++i) {
				ChannelPoolInfo poolInfo = channelPool[i];
				HashMap<Integer, SGAbstractNetSession> mapSession = poolInfo.mapSession;
				poolInfo.locker.lock();
				try {
					if (mapSession.size() == 0) {
						ret = i;
						break;
					} else if (mapSession.size() < max_value) {
						ret = i;
						max_value = mapSession.size();
					}
				} finally {
					poolInfo.locker.unlock();
				}
			}
				
			return ret;
		}
	}
	
	/**
	 * 获取最合适的通道。
	 * @return
	 */
	protected int getAppropriateChannelPool(int processChannelType) {
		int ret = 0;
		// Each type falls back to another non-empty range when its own has no threads; the
		// fallback ranges begin at 0 only when the ranges before them have zero threads.
		if (processChannelType == FASTPROCESSCHANNEL) {
			if (fastProcessThreadCount != 0)
				ret =  __getAppropriateChannelPool(slowProcessThreadCount, slowProcessThreadCount + fastProcessThreadCount);
			else if (slowProcessThreadCount != 0)
				ret =  __getAppropriateChannelPool(0, slowProcessThreadCount);
			else if (rudpProcessthreadCount != 0)
				ret =  __getAppropriateChannelPool(0, rudpProcessthreadCount);
			else
				SGAssert.isFalse(true);
		} else if (processChannelType == SLOWPROCESSCHANNEL) {
			if (slowProcessThreadCount != 0)
				ret = __getAppropriateChannelPool(0, slowProcessThreadCount);
			else if (fastProcessThreadCount != 0)
				ret = __getAppropriateChannelPool(0, fastProcessThreadCount);
			else if (rudpProcessthreadCount != 0)
				ret =  __getAppropriateChannelPool(0, rudpProcessthreadCount);
			else
				SGAssert.isFalse(true);
		} else if (processChannelType == RUDPPROCESSCHANNEL) {
			// Rudp pools take the tail of channelPool after the slow and fast pools.
			if (rudpProcessthreadCount != 0)
				ret = __getAppropriateChannelPool(slowProcessThreadCount + fastProcessThreadCount, channelPool.length);
			else if (fastProcessThreadCount != 0)
				ret = __getAppropriateChannelPool(slowProcessThreadCount, slowProcessThreadCount + fastProcessThreadCount);
			else if (slowProcessThreadCount != 0)
				ret =  __getAppropriateChannelPool(0, slowProcessThreadCount);
			else
				SGAssert.isFalse(true);
		} else {
			SGAssert.isFalse(true);
		}
		
		return ret;
	}
	
	/**
	 * 延迟发送。
	 * @param session
	 * @param buf
	 * @param offset
	 * @param len
	 * @param delay
	 * @return
	 */
	boolean send(SGNetSession session, byte[] buf, int offset, int len, long delay) {
		boolean ret = false;
		// A delay of zero or less sends at once; otherwise a copy of the bytes is sent later by a
		// timer.
		if (delay <= 0) {
			ret = send(session, buf, offset, len);
		} else {
			// 延迟发送处理。
			int id;
			synchronized (SGAbstractNetService.class) {
				id = baseDelaySendId;
				// Delay ids cycle through the 65536 values from DELAY_SEND_MIN_TIME_EVENT to
				// DELAY_SEND_MAX_TIME_EVENT, shared by all sessions under the class lock, and wrap
				// back to the minimum after the maximum.
				if (id + 1 >= DELAY_SEND_MIN_TIME_EVENT && id + 1 <= DELAY_SEND_MAX_TIME_EVENT)
					baseDelaySendId = id + 1;
				else
					baseDelaySendId = DELAY_SEND_MIN_TIME_EVENT; 
			}
			// The bytes are copied now, so the caller may reuse buf before the timer fires.
			final byte[] bs = new byte[len];
			System.arraycopy(buf, offset, bs, 0, len);
			long sessionId = session.getId();
			sessionId <<= 32;
			sessionId |= id & 0xFFFFFFFFL;
			ret = timer.setTimer(sessionId, delay, session, bs, 0, false);
		}
		
		return ret;
	}
	
	/**
	 * 延迟发送。
	 * @param session
	 * @param buf
	 * @param offset
	 * @param len
	 * @param delay
	 * @return
	 */
	boolean sendRudp(SGNetSession session, int cmd, byte[] buf, int offset, int len, long delay, boolean isArrived) {
		boolean ret = false;
		if (delay <= 0) {
			ret = sendRudp(session, cmd, buf, offset, len, isArrived);
		} else {
			// 延迟发送处理。
			int id;
			synchronized (SGAbstractNetService.class) {
				id = baseDelaySendId;
				if (id + 1 >= DELAY_SEND_MIN_TIME_EVENT && id + 1 <= DELAY_SEND_MAX_TIME_EVENT)
					baseDelaySendId = id + 1;
				else
					baseDelaySendId = DELAY_SEND_MIN_TIME_EVENT; 
			}
			final byte[] bs = new byte[len];
			System.arraycopy(buf, offset, bs, 0, len);
			long sessionId = session.getId();
			sessionId <<= 32;
			sessionId |= id & 0xFFFFFFFFL;
			// The send mode goes in the high 32 bits of lParam1 (1 when isArrived, else 2) and cmd
			// in the low bits; a plain delayed send passes 0, which timerEvent treats as mode 0.
			ret = timer.setTimer(sessionId, delay, session, bs, ((isArrived ? 1l : 2) << 32) | cmd, false);
		}
		
		return ret;
	}
	
	/**
	 * 延迟连接。
	 * @param session
	 * @param target
	 * @param connectTimeoutInMillis
	 * @param delay
	 * @return
	 */
	boolean delayConnect(SGNetSession session, SocketAddress target, 
			int connectTimeoutInMillis, long delay) {
		boolean ret = false;
		// With no delay this connects at once through the subclass connect.
		if (delay <= 0) {
			ret = connect(session, target, connectTimeoutInMillis);
		} else {
			// 延迟连接处理。
			long sessionId = session.getId();
			sessionId <<= 32;
			sessionId |= DELAYCONNECT_TIME_EVENT & 0xFFFFFFFFL;
			// The target is stored as oParam2 and the connect timeout as lParam1; timerEvent
			// passes both to session.connect when the timer fires.
			ret = timer.setTimer(sessionId, delay, session, target, connectTimeoutInMillis, false);
		}
		
		return ret;
	}
	
	/**
	 * 发送数据给对方，不保证一定能够到达对方。
	 * @param session
	 * @param buf
	 * @return
	 */
	abstract boolean send(SGNetSession session, byte[] buf, int offset, int len);
	
	/**
	 * 发送数据给对方，保证数据到达或者到达有序。
	 * @param session
	 * @param buf
	 * @return
	 */
	abstract boolean sendRudp(SGNetSession session, int cmd, byte[] buf, int offset, int len, boolean isArrived);
	
	/**
	 * 主动连接对方。
	 * @param session
	 * @param target
	 * @param connectTimeoutInMillis
	 * @return
	 */
	abstract boolean connect(SGNetSession session, SocketAddress target, int connectTimeoutInMillis);
	
	/**
	 * 主动连接对方。
	 * @param session
	 * @param target
	 * @return
	 */
	abstract boolean connectTo(SGNetSession session, SocketAddress target);
	
	/**
	 * 断开与对方的连接。
	 * @param session
	 */
	abstract boolean DisconnectTo(SGNetSession session);
	
	/**
	 * 发送相应的消息。
	 * @param session
	 * @param target
	 * @param buf
	 * @param offset
	 * @param len
	 * @return
	 */
	abstract int sendTo(SGNetSession session, SocketAddress target, byte[] buf, int offset, int len);
	
	/**
	 * 投递接收请求。
	 * @param count
	 * @return
	 */
	abstract boolean postReceive(SGNetSession session, int count);
	
	/**
	 * 启动网络。
	 * @param slowProcessThreadCount
	 * @param fastProcessThreadCount
	 * @param isUsedRudp
	 * @return
	 */
	abstract boolean startNet0(int slowProcessThreadCount, int fastProcessThreadCount, boolean isUsedRudp);
	
	/**
	 * 停止网络。
	 */
	abstract void stopNet0();
	
	/**
	 * 清理频道池的相关数据。
	 * @param poolIndex
	 */
	abstract void cleanChannelPool(int poolIndex);
	
	/**
	 * 线程执行函数。
	 * @param thread
	 * @param threadType
	 * @return
	 */
	abstract int threadRun(Thread thread, int threadType, Object oParam, long lParams);
	
	class MultipleThread extends SGMultipleThread {
		/**
		 * Thread bodies are forwarded to the service's threadRun with their thread type.
		 */
		protected int threadRun(Thread thread, int threadType, Object oParam, long lParams) {
			return SGAbstractNetService.this.threadRun(thread, threadType, oParam, lParams);
		}

		/**
		 * This returns false only for work threads; stopNet ends those by posting quit messages to
		 * each queue.
		 */
		protected boolean isCanInterruptByEnd(int threadType) {
			return threadType != THREAD_WORK; 
		}
	}

	// 定时器监听器。
	private class MultipleTimerListenter implements SGMultipleTimerListenter {
		/**
		 * Every timer firing is routed to the service's timerEvent.
		 */
		public void timerEvent(long id, Object oParam1, Object oParam2, long lParam1) {
			SGAbstractNetService.this.timerEvent(id, oParam1, oParam2, lParam1);
		}
	}}
