/*
 * Manages sessions spread across an array of channel pools, each a session map guarded by its own
 * lock, and routes every session operation by the pool index packed into the session id. Each
 * package-level safe entry point checks isStart, locks the pool, looks the session up and either
 * calls the matching abstract overload with the lock still held or, when a delay is given, parks
 * the request on poolTimer. poolTimerEvent later unpacks the timer key into session id and event,
 * replays delayed connects and sends, applies the idle timeouts and then calls the session's
 * handler outside the lock. Subclasses supply the transport work through the abstract overloads.
 */
package com.mivino.ioframe;

import com.mivino.util.SGAssert;
import com.mivino.util.SGFunction;
import com.mivino.util.SGMultipleTimer;
import com.mivino.util.SGMultipleTimerListenter;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

abstract class IOAbstractService implements IOService {
	/**
	 * Reserved event numbers occupy the lowest ints: UNRECV is Integer.MIN_VALUE, UNSEND is MIN+1,
	 * delayed connect is MIN+2, and delayed sends run from MIN+3 through MIN+65538, 65536 ids in
	 * all; caller timer events must stay outside this block or poolTimerEvent treats them as
	 * internal.
	 */
	static final int DELAY_CONNECT_TIME_EVENT = -2147483646;
	static final int DELAY_SEND_MIN_TIME_EVENT = -2147483645;
	static final int DELAY_SEND_MAX_TIME_EVENT = -2147418110;
	static final int UNRECV_TIME_EVENT = Integer.MIN_VALUE;
	static final int UNSEND_TIME_EVENT = -2147483647;
	/**
	 * Next id handed to a delayed send; it cycles through the DELAY_SEND range under
	 * delaySendIdLock and, being static, is shared by every service instance.
	 */
	static Integer baseDelaySendId = new Integer(DELAY_SEND_MIN_TIME_EVENT);
	/**
	 * Rolling 16-bit counter for the low part of session ids, starting at a random value below
	 * 0xffff and shared by all instances under connHandleLock.
	 */
	static Integer baseConnHandle = new Integer((int) (Math.random() * 0xffff));
	private static final Object delaySendIdLock = new Object();
	private static final Object connHandleLock = new Object();
	/**
	 * Backs setTimer and killTimer, which return false while it is null.
	 */
	protected SGMultipleTimer gloabalTimer = null;
	/**
	 * Timer for per-session events; its keys carry the session id in the low int and the event in
	 * the high int, and its listener is attached in the constructor.
	 */
	protected final SGMultipleTimer poolTimer = new SGMultipleTimer();
	protected final GloabalMultipleTimerListenter gloabalTimerListenter = new GloabalMultipleTimerListenter();
	protected final PoolMultipleTimerListenter poolTimerListenter = new PoolMultipleTimerListenter();
	/**
	 * Indexed by the top byte of a session id.
	 */
	protected ChannelPoolInfo[] arChannelPool = null;
	/**
	 * Read without a lock at the start of every entry point; when false they return false or -1
	 * and poolTimerEvent drops the event.
	 */
	protected volatile boolean isStart = false;

	/**
	 * Holds the sessions of one pool; mapSession is a plain HashMap, so every read and write goes
	 * through locker.
	 */
	protected class ChannelPoolInfo {
		final HashMap<Integer, IOAbstractSession> mapSession = new HashMap<Integer, IOAbstractSession>();
		final ReentrantLock locker = new ReentrantLock();
	}

	/**
	 * Packs poolIndex into bits 24 and up, type into bits 16 to 23 and the counter into the low 16
	 * bits; for example pool 2, type 1, counter 0x1234 gives 0x02011234. The counter is read
	 * before the increment and wraps to 0 past 0xffff, so low parts repeat after 65536 ids, and a
	 * type above 0xff would spill into the pool bits.
	 */
	static protected int createSessionId(int type, int poolIndex) {
		synchronized (connHandleLock) {
			int sessionid = baseConnHandle;
			++baseConnHandle;
			if (baseConnHandle < 0 || baseConnHandle > 0xffff)
				baseConnHandle = 0;
			return (poolIndex << 24) | (type << 16) | sessionid;
		}
	}

	/**
	 * Shifts the pool bits back down; 0x02011234 gives 2.
	 */
	static protected int getPoolIndex(int idSession) {
		return idSession >> 24;
	}

	/**
	 * Masks out bits 16 to 23; 0x02011234 gives 1.
	 */
	static protected int getSessionType(int idSession) {
		return (idSession >> 16) & 0xff;
	}

	public IOAbstractService() {
		poolTimer.setListenter(poolTimerListenter);
	}

	/**
	 * Forwards to the five-argument createIOSession with null and 0 for the address and 0 for the
	 * last argument.
	 */
	public IOSession createIOSession(IOSessionType type, IOHandler handler) {
		return createIOSession(type, null, 0, handler, 0);
	}

	public IOSession createIOSession(IOSessionType type, String ipString,
			int port, IOHandler handler) {
		return createIOSession(type, ipString, port, handler, 0);
	}

	/**
	 * The global timer takes the inverse of oneShot, so a repeating timer is requested by passing
	 * false here.
	 */
	public boolean setTimer(int event, int milliseconds, Object data,
			Object oParam, long lParam, boolean oneShot,
			SGMultipleTimerListenter listenter) {
		if (!isStart)
			return false;
		return gloabalTimer != null ? gloabalTimer.setTimer(event,
				milliseconds, data, oParam, lParam, !oneShot, listenter) : false;
	}

	public boolean killTimer(int event) {
		if (!isStart)
			return false;
		return gloabalTimer != null ? gloabalTimer.killTimer((long) event)
				: false;
	}

	/**
	 * Like every id-based entry point below, it resolves the pool from the id, returns false if
	 * the session is no longer in that pool's map, and calls the abstract overload while still
	 * holding the pool lock, so implementations run with that lock held.
	 */
	boolean safeListen(int idSession) {
		if (!isStart)
			return false;
		int poolIndex = getPoolIndex(idSession);
		ChannelPoolInfo pool = arChannelPool[poolIndex];
		pool.locker.lock();
		try {
			IOAbstractSession ioSession = pool.mapSession.get(idSession);
			if (ioSession == null)
				return false;
			return safeListen(pool, ioSession);
		} finally {
			pool.locker.unlock();
		}

	}

	/**
	 * A positive delay only schedules a poolTimer event keyed by the session and
	 * DELAY_CONNECT_TIME_EVENT with target as data; the session is looked up when it fires, so the
	 * return value here only reports whether the timer was set.
	 */
	boolean safeConnect(int idSession, SocketAddress target, long delay) {
		if (!isStart)
			return false;
		if (delay <= 0) {
			int poolIndex = getPoolIndex(idSession);
			ChannelPoolInfo pool = arChannelPool[poolIndex];
			pool.locker.lock();
			try {
				IOAbstractSession ioSession = pool.mapSession.get(idSession);
				if (ioSession == null)
					return false;
				return safeConnect(pool, ioSession, target);
			} finally {
				pool.locker.unlock();
			}
		} else {
			return poolTimer.setTimer(SGFunction.makeLong(idSession,
					DELAY_CONNECT_TIME_EVENT), delay, target, null, 0, false);
		}
	}

	boolean safeSend(int idSession, byte[] buf, int offset, int len, long delay) {
		if (!isStart)
			return false;
		if (delay <= 0) {
			int poolIndex = getPoolIndex(idSession);
			ChannelPoolInfo pool = arChannelPool[poolIndex];
			pool.locker.lock();
			try {
				IOAbstractSession ioSession = pool.mapSession.get(idSession);
				if (ioSession == null)
					return false;
				return safeSend(pool, ioSession, buf, offset, len);
			} finally {
				pool.locker.unlock();
			}
		} else {
			// Takes the next id from the shared DELAY_SEND range and wraps to its start after the
			// last, so pending delayed sends on one session get distinct timer keys while fewer
			// than 65536 are outstanding.
			int id = 0;
			synchronized (delaySendIdLock) {
				id = baseDelaySendId;
				if (id + 1 >= DELAY_SEND_MIN_TIME_EVENT
						&& id + 1 <= DELAY_SEND_MAX_TIME_EVENT)
					baseDelaySendId = id + 1;
				else
					baseDelaySendId = DELAY_SEND_MIN_TIME_EVENT;
			}

			// Copies the bytes now so the caller may reuse buf; the copy starts at 0, which is why
			// lParam carries offset 0 in its high int and len in its low int, matching how
			// poolTimerEvent unpacks it, and Boolean false marks a plain send.
			byte[] bb = new byte[len];
			System.arraycopy(buf, offset, bb, 0, len);
			return poolTimer.setTimer(SGFunction.makeLong(idSession, id),
					delay, bb, new Boolean(false),
					SGFunction.makeLong(len, 0), false);
		}
	}

	/**
	 * Returns -1 when stopped or when the session is gone, otherwise whatever the overload
	 * returns.
	 */
	int safeSendTo(int idSession, SocketAddress target, byte[] buf,
			int offset, int len) {
		if (!isStart)
			return -1;
		int poolIndex = getPoolIndex(idSession);
		ChannelPoolInfo pool = arChannelPool[poolIndex];
		pool.locker.lock();
		try {
			IOAbstractSession ioSession = pool.mapSession.get(idSession);
			if (ioSession == null)
				return -1;
			return safeSendTo(pool, ioSession, target, buf, offset, len);
		} finally {
			pool.locker.unlock();
		}
	}

	boolean safeSendRudp(int idSession, int cmd, byte[] buf, int offset,
			int len, long delay) {
		if (!isStart)
			return false;
		if (delay <= 0) {
			int poolIndex = getPoolIndex(idSession);
			ChannelPoolInfo pool = arChannelPool[poolIndex];
			pool.locker.lock();
			try {
				IOAbstractSession ioSession = pool.mapSession.get(idSession);
				if (ioSession == null)
					return false;
				return safeSendRudp(pool, ioSession, cmd, buf, offset, len,
						true);
			} finally {
				pool.locker.unlock();
			}
		} else {
			// Same id allocation and copy as in safeSend, but oParam2 is true and lParam packs cmd
			// in the high int and len in the low int; for cmd 7 and len 100 the timer replays
			// safeSendRudp(pool, session, 7, copy, 0, 100, true).
			int id = 0;
			synchronized (delaySendIdLock) {
				id = baseDelaySendId;
				if (id + 1 >= DELAY_SEND_MIN_TIME_EVENT
						&& id + 1 <= DELAY_SEND_MAX_TIME_EVENT)
					baseDelaySendId = id + 1;
				else
					baseDelaySendId = DELAY_SEND_MIN_TIME_EVENT;
			}
			byte[] bb = new byte[len];
			System.arraycopy(buf, offset, bb, 0, len);
			return poolTimer.setTimer(SGFunction.makeLong(idSession, id),
					delay, bb, new Boolean(true),
					SGFunction.makeLong(len, cmd), false);
		}
	}

	/**
	 * Has no delay and calls the same overload as safeSendRudp, but with isRudp false.
	 */
	boolean safeSendRudpTo(int idSession, int cmd, byte[] buf, int offset,
			int len) {
		if (!isStart)
			return false;
		int poolIndex = getPoolIndex(idSession);
		ChannelPoolInfo pool = arChannelPool[poolIndex];
		pool.locker.lock();
		try {
			IOAbstractSession ioSession = pool.mapSession.get(idSession);
			if (ioSession == null)
				return false;
			return safeSendRudp(pool, ioSession, cmd, buf, offset, len, false);
		} finally {
			pool.locker.unlock();
		}
	}

	int safeGetUnSendNum(int idSession) {
		if (!isStart)
			return -1;
		int poolIndex = getPoolIndex(idSession);
		ChannelPoolInfo pool = arChannelPool[poolIndex];
		pool.locker.lock();
		try {
			IOAbstractSession ioSession = pool.mapSession.get(idSession);
			if (ioSession == null)
				return -1;
			return safeGetUnSendNum(pool, ioSession);
		} finally {
			pool.locker.unlock();
		}
	}

	/**
	 * The key joins the session id with the caller's event, so setting the same event again on a
	 * session reuses one key; oneShot is inverted for the timer as in setTimer. The lookup only
	 * guards scheduling, and poolTimerEvent checks the session again when it fires.
	 */
	boolean safeSetTimer(int idSession, int event, int milliseconds,
			Object data, boolean oneShot) {
		if (!isStart)
			return false;
		int poolIndex = getPoolIndex(idSession);
		ChannelPoolInfo pool = arChannelPool[poolIndex];
		pool.locker.lock();
		try {
			IOAbstractSession ioSession = pool.mapSession.get(idSession);
			if (ioSession == null)
				return false;
			return poolTimer.setTimer(SGFunction.makeLong(idSession, event),
					milliseconds, data, null, 0, !oneShot);
		} finally {
			pool.locker.unlock();
		}
	}

	/**
	 * lParam stores the timeout itself, which poolTimerEvent compares with the time since
	 * lastRecvTime; the first check happens one full timeout after this call.
	 */
	boolean safeSetUnrecvTimer(int idSession, int milliseconds) {
		if (!isStart)
			return false;
		int poolIndex = getPoolIndex(idSession);
		ChannelPoolInfo pool = arChannelPool[poolIndex];
		pool.locker.lock();
		try {
			IOAbstractSession ioSession = pool.mapSession.get(idSession);
			if (ioSession == null)
				return false;
			return poolTimer.setTimer(SGFunction.makeLong(idSession,
					UNRECV_TIME_EVENT), milliseconds, null, null,
					milliseconds, false);
		} finally {
			pool.locker.unlock();
		}
	}

	/**
	 * Same as the unrecv timer, but measured from lastSendTime under UNSEND_TIME_EVENT.
	 */
	boolean safeSetUnsendTimer(int idSession, int milliseconds) {
		if (!isStart)
			return false;
		int poolIndex = getPoolIndex(idSession);
		ChannelPoolInfo pool = arChannelPool[poolIndex];
		pool.locker.lock();
		try {
			IOAbstractSession ioSession = pool.mapSession.get(idSession);
			if (ioSession == null)
				return false;
			return poolTimer.setTimer(SGFunction.makeLong(idSession,
					UNSEND_TIME_EVENT), milliseconds, null, null, milliseconds,
					false);
		} finally {
			pool.locker.unlock();
		}
	}

	/**
	 * Rebuilds the key used by safeSetTimer; the reserved idle timers have their own kill methods
	 * below.
	 */
	boolean safekillTimer(int idSession, int event) {
		if (!isStart)
			return false;
		int poolIndex = getPoolIndex(idSession);
		ChannelPoolInfo pool = arChannelPool[poolIndex];
		pool.locker.lock();
		try {
			IOAbstractSession ioSession = pool.mapSession.get(idSession);
			if (ioSession == null)
				return false;
			return poolTimer.killTimer(SGFunction.makeLong(idSession, event));
		} finally {
			pool.locker.unlock();
		}
	}

	boolean safeKillUnrecvTimer(int idSession) {
		if (!isStart)
			return false;
		int poolIndex = getPoolIndex(idSession);
		ChannelPoolInfo pool = arChannelPool[poolIndex];
		pool.locker.lock();
		try {
			IOAbstractSession ioSession = pool.mapSession.get(idSession);
			if (ioSession == null)
				return false;
			return poolTimer.killTimer(SGFunction.makeLong(idSession,
					UNRECV_TIME_EVENT));
		} finally {
			pool.locker.unlock();
		}
	}

	boolean safeKillUnsendTimer(int idSession) {
		if (!isStart)
			return false;
		int poolIndex = getPoolIndex(idSession);
		ChannelPoolInfo pool = arChannelPool[poolIndex];
		pool.locker.lock();
		try {
			IOAbstractSession ioSession = pool.mapSession.get(idSession);
			if (ioSession == null)
				return false;
			return poolTimer.killTimer(SGFunction.makeLong(idSession,
					UNSEND_TIME_EVENT));
		} finally {
			pool.locker.unlock();
		}
	}

	abstract boolean safeListen(ChannelPoolInfo pool, IOAbstractSession ioSession);

	abstract boolean safeConnect(ChannelPoolInfo pool, IOAbstractSession ioSession,
			SocketAddress target);

	abstract boolean safeSend(ChannelPoolInfo pool, IOAbstractSession ioSession, byte[] buf,
			int offset, int len);

	abstract boolean safeSendRudp(ChannelPoolInfo pool, IOAbstractSession ioSession, int cmd,
			byte[] buf, int offset, int len, boolean isRudp);

	abstract int safeSendTo(ChannelPoolInfo pool, IOAbstractSession ioSession,
			SocketAddress target, byte[] buf, int offset, int len);

	abstract int safeGetUnSendNum(ChannelPoolInfo pool, IOAbstractSession ioSession);

	abstract boolean safePostReceive(int idSession, int noticeLen);

	/**
	 * Forwards global timer callbacks to gloabalTimerEvent so subclasses can override that method.
	 */
	private class GloabalMultipleTimerListenter implements
			SGMultipleTimerListenter {

		public void timerEvent(long eventId, Object oParam1, Object oParam2,
				long lParam) {
			gloabalTimerEvent(eventId, oParam1, oParam2, lParam);
		}
	}

	private class PoolMultipleTimerListenter implements
			SGMultipleTimerListenter {

		public void timerEvent(long eventId, Object oParam1, Object oParam2,
				long lParam) {
			poolTimerEvent(eventId, oParam1, oParam2, lParam);
		}
	}

	/**
	 * Does nothing here; subclasses can override it.
	 */
	void gloabalTimerEvent(long eventId, Object oParam1, Object oParam2,
			long lParam) {

	}

	/**
	 * Unpacks the key into session id (low int) and event (high int), does all map and timer work
	 * under the pool lock, then calls the handler after unlocking, so handler code never runs
	 * while this pool is locked. Events for sessions no longer in the map are dropped.
	 */
	void poolTimerEvent(long eventId, Object oParam1, Object oParam2,
			long lParam) {
		if (!isStart)
			return;
		int idSession = SGFunction.loINT(eventId);
		int event = SGFunction.hiINT(eventId);
		ChannelPoolInfo pool = arChannelPool[getPoolIndex(idSession)];
		boolean isCallback = false;
		IOAbstractSession ioSession;
		pool.locker.lock();
		try {
			ioSession = pool.mapSession.get(idSession);
			if (ioSession == null)
				return;
			// Idle check: once the time since the last receive reaches the timeout, it resets
			// lastRecvTime and reports; otherwise it rearms for the remainder, so a 5000 ms
			// timeout with 3000 ms elapsed rearms for 2000. After reporting, it is not rearmed
			// here.
			if (event == UNRECV_TIME_EVENT) {
				long curTime = System.currentTimeMillis();
				long nextDelay = curTime - ioSession.lastRecvTime;
				if (nextDelay >= lParam) {
					ioSession.lastRecvTime = curTime;
					isCallback = true;
				} else {
					nextDelay = lParam - nextDelay;
					poolTimer.setTimer(eventId, nextDelay, oParam1, oParam2,
							lParam, false);
				}
			} else if (event == UNSEND_TIME_EVENT) {
				long curTime = System.currentTimeMillis();
				long nextDelay = curTime - ioSession.lastSendTime;
				if (nextDelay >= lParam) {
					ioSession.lastSendTime = curTime;
					isCallback = true;
				} else {
					nextDelay = lParam - nextDelay;
					poolTimer.setTimer(eventId, nextDelay, oParam1, oParam2,
							lParam, false);
				}
			} else if (event == DELAY_CONNECT_TIME_EVENT) {
				// Delayed operations replay through the locked overloads, and their results are
				// ignored.
				safeConnect(pool, ioSession, (SocketAddress) oParam1);
			} else if (event >= DELAY_SEND_MIN_TIME_EVENT
					&& event <= DELAY_SEND_MAX_TIME_EVENT) {
				// oParam2 tells a plain send (false) from an rudp send (true); lParam was packed
				// by safeSend or safeSendRudp.
				Boolean isRudp = (Boolean) oParam2;
				if (!isRudp.booleanValue()) {
					safeSend(pool, ioSession, (byte[]) oParam1,
							SGFunction.hiINT(lParam), SGFunction.loINT(lParam));
				} else {
					safeSendRudp(pool, ioSession, SGFunction.hiINT(lParam),
							(byte[]) oParam1, 0, SGFunction.loINT(lParam),
							true);
				}
			} else if (event <= Integer.MAX_VALUE) {
				isCallback = true;
			}
		} finally {
			pool.locker.unlock();
		}
		// ioSession is set whenever isCallback is true, since the flag is raised only after a
		// successful lookup.
		if (isCallback) {
			SGAssert.isTrue(ioSession != null);
			if (event == UNRECV_TIME_EVENT) {
				if (ioSession.getType() == IOSessionType.IST_TCP)
					System.out
							.println("Tcp Channel UNRECV_TIME_EVENT errorXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
				ioSession.getHandler().onUnrecvTimer(IOError.SUCCESS,
						ioSession);
			} else if (event == UNSEND_TIME_EVENT) {
				ioSession.getHandler().onUnsendTimer(IOError.SUCCESS,
						ioSession);
			} else if (event <= Integer.MAX_VALUE) {
				ioSession.getHandler().onTimer(ioSession, event, oParam1);
			}
		}
	}

	/**
	 * Picks the index in [startPos, endpos) whose pool holds the fewest sessions, stopping at the
	 * first empty pool; ties keep the lower index and an empty range returns 0, so sizes 3, 1, 1
	 * give the second index. Locking the array serializes concurrent callers, while each pool lock
	 * is held only to read its size.
	 */
	int getAppropriateChannelPool(int startPos, int endpos) {
		int index = 0;
		synchronized (arChannelPool) {
			int max_value = Integer.MAX_VALUE;
			for (int i = startPos; i < endpos; ++i) {
				ChannelPoolInfo pool = arChannelPool[i];
				pool.locker.lock();
				try {
					if (pool.mapSession.size() == 0) {
						index = i;
						break;
					} else if (pool.mapSession.size() < max_value) {
						max_value = pool.mapSession.size();
						index = i;
					}
				} finally {
					pool.locker.unlock();
				}
			}
		}
		return index;
	}
}
