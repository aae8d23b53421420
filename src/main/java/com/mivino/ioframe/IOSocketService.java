/*
 * Runs the socket side of the I/O framework on Java NIO. start builds one pool per worker, each
 * with its own selector thread, plus a final pool served by a thread that polls UDP sessions.
 * Sessions are created into a pool's locked session map. Other threads never change a selector
 * directly: they queue RegisterEvent entries and wake the selector, whose thread applies them in
 * registerChannelEvent after each select. The selector thread then sends connect, write, read and
 * accept readiness to handler callbacks, while receive delivery is gated by a per-session notice
 * length set through safePostReceive. RUDP sessions are handed to a separate IORudpService when it
 * is enabled.
 */
package com.mivino.ioframe;

import com.mivino.util.SGAssert;
import com.mivino.util.SGMultipleThread;
import com.mivino.util.SGMultipleTimer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IOSocketService extends IOAbstractService
{
	/**
	 * Shared factory that returns a new, unstarted service on each call.
	 */
	public static IOFrameFactory factory = new IOFrameFactory()
	{
	    @Override
		public IOService getIoService()
		{
			return new IOSocketService();
		}
	};

	/**
	 * Thread type codes passed to beginOneThread; threadRun routes them to the selector loop or
	 * the UDP polling loop.
	 */
	static final int THREAD_SELECTER		= 100;
	static final int THREAD_UDP_BLOCK_RECV	= 101;

	/**
	 * Owns the worker threads started by start; stop ends all of them through endAllThread.
	 */
	private final MultipleThread multipleThread = new MultipleThread();
	/**
	 * Tracks blocking connect threads so stop can interrupt any that are still running. The
	 * copy-on-write list lets threads add and remove themselves while stop iterates over it.
	 */
	private final CopyOnWriteArrayList<ConnectThread> lstConnectThread = new CopyOnWriteArrayList<ConnectThread>();

	/**
	 * Set only when start is called with RUDP enabled. RUDP create, destroy and lookup calls are
	 * forwarded to it, and they return null or do nothing while it is null.
	 */
	private IORudpService rudpService = null;
	/**
	 * Adapter that sends each started thread into the outer threadRun and lets every thread type
	 * be interrupted when threads are ended.
	 */
	private class MultipleThread extends SGMultipleThread
	{
		@Override
		protected boolean isCanInterruptByEnd(int threadType)
		{
			return true;
		}

		@Override
		protected int threadRun(Thread thread, int threadType, Object oParam, long lParam)
		{
			return IOSocketService.this.threadRun(thread, threadType, oParam, lParam);
		}
	}

	/**
	 * Creates the global timer and attaches its listener up front; start begins the timer and
	 * shares it with the RUDP service.
	 */
	public IOSocketService(){
		gloabalTimer = new SGMultipleTimer();
		gloabalTimer.setListenter(gloabalTimerListenter);
	}

	/**
	 * Returns false if already started. Builds workThreadNums + 1 pools. Indexes 0 to
	 * workThreadNums - 1 each get a selector, a register queue and a selector thread whose lParam
	 * is the pool index. The last index gets no selector and is served by the single UDP receive
	 * thread. For example, with 2 workers, pools 0 and 1 serve TCP and pool 2 serves UDP. Failing
	 * to open a selector returns false immediately.
	 */
	@Override
	public boolean start(int workThreadNums, boolean isUseRudp, int rudpWorkThreadNums)
	{
		if (isStart)
			return false;
		isStart = true;
		
		// Setting this property to false makes IPv4 addresses preferred over IPv6 ones when both
		// are available.
		System.setProperty("java.net.preferIPv6Addresses", "false");

		arChannelPool = null;
		rudpService = null;

		arChannelPool = new ChannelPoolInfo[workThreadNums + 1];

		for ( int i = 0; i < workThreadNums + 1; ++i )
		{
			arChannelPool[i] = new SocketChannelPoolInfo();
			// Only the last index skips selector setup, so code that needs a selector iterates
			// only up to length - 1.
			if (i != workThreadNums)
			{
				((SocketChannelPoolInfo)arChannelPool[i]).queueWaitRegEvent = new ConcurrentLinkedQueue<RegisterEvent>();
				try
				{
					((SocketChannelPoolInfo)arChannelPool[i]).selector = Selector.open();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return false;
				}

				// The pool index travels as lParam so the selector thread knows which pool it
				// serves.
				multipleThread.beginOneThread(THREAD_SELECTER, "ChannelMgr_Selector" + Integer.toString(i), null, i);
			}
			else
			{
				multipleThread.beginOneThread(THREAD_UDP_BLOCK_RECV, "ChannelMgr_UdpReceive", null, 0);
			}
		}

		// Both timers begin only after the pools are built; the RUDP service, if created, reuses
		// the global timer.
		poolTimer.setListenter(poolTimerListenter);
		poolTimer.beginTimer();
		gloabalTimer.beginTimer();

		if (isUseRudp)
		{
			rudpService = new IORudpService();
			rudpService.start(rudpWorkThreadNums, this, gloabalTimer);
		}

		return isStart;
	}

	/**
	 * Tears down in a fixed order: the RUDP service, the timers and any pending connect threads
	 * first. Then it wakes each selector so its thread returns from select and sees isStart false,
	 * and ends all threads. Finally it marks every remaining session inactive and closes it under
	 * its pool lock. Pending register events are discarded.
	 */
	@Override
	public void stop()
	{
		if (!isStart)
			return;
		// Cleared first so every loop that polls isStart begins to exit.
		isStart = false;

		if (rudpService != null)
			rudpService.stop();
		poolTimer.endTimer();
		gloabalTimer.endTimer();

		for(ConnectThread t : lstConnectThread)
			t.interrupt();
		lstConnectThread.clear();

		//强制唤醒阻塞在select上的事件
		for ( int i = 0; i < arChannelPool.length - 1; ++i )
		{
			SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo)arChannelPool[i];
			poolInfo.locker.lock();
			try
			{
				poolInfo.queueWaitRegEvent.clear();
				if(poolInfo.selector != null)
				{
					try
					{
						if(!poolInfo.selector.isOpen())
							poolInfo.selector.close();
						poolInfo.selector.wakeup();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			finally
			{
				poolInfo.locker.unlock();
			}
		}

		// Threads are ended only after the wakeups above, so no selector thread is left blocked in
		// select.
		multipleThread.endAllThread();

		// Covers every pool, including the UDP one. isActive is cleared before close0 on each
		// session.
		for ( int i = 0; i < arChannelPool.length; ++i )
		{
			ChannelPoolInfo poolInfo = arChannelPool[i];
			poolInfo.locker.lock();
			try
			{
				Set<Map.Entry<Integer, IOAbstractSession>> entries = poolInfo.mapSession.entrySet();
				Iterator<Map.Entry<Integer, IOAbstractSession>> iter = entries.iterator();
				while(iter.hasNext())
				{
					Map.Entry<Integer, IOAbstractSession> entry = iter.next();
					IOAbstractSession session = entry.getValue();
					session.isActive = false;
					session.close0();
				}
				poolInfo.mapSession.clear();
			}
			finally
			{
				poolInfo.locker.unlock();
			}
		}
	}

	/**
	 * Picks a pool, builds the session, then publishes it in the pool map under the lock and marks
	 * it active. Later lookups find the pool again from the id alone, since getPoolIndex and
	 * getSessionType read the values that createSessionId packed in. TCP and accepting TCP pick a
	 * pool through getAppropriateChannelPool; UDP always uses the last pool. Returns null when the
	 * service is not started, when no pool is found or when construction throws; an unknown type
	 * trips the assertion and returns null.
	 */
	@Override
	public IOSession createIOSession(IOSessionType type, String ipString, int port, IOHandler handler, int typeRudpChannel)
	{
		IOSession session = null;
		if (!isStart)
			return null;

		if (type == IOSessionType.IST_TCP)
		{
			int index = getAppropriateChannelPool(0, arChannelPool.length-1);
			if (index == -1)
				return null;

			int idSession = createSessionId(type.ordinal(), index);
			ChannelPoolInfo poolInfo = arChannelPool[index];

			IOTcpSession tcpSession = null;

			try
			{
				tcpSession = new IOTcpSession(this, idSession, handler);
				session = tcpSession;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}

			poolInfo.locker.lock();
			try
			{
				poolInfo.mapSession.put(idSession, tcpSession);
				tcpSession.isActive = true;
			}
			finally
			{
				poolInfo.locker.unlock();
			}
		}
		else if (type == IOSessionType.IST_ACCEPT_TCP)
		{
			int index = getAppropriateChannelPool(0, arChannelPool.length - 1);
			if (index == -1)
				return null;

			int idSession = createSessionId(type.ordinal(), index);
			ChannelPoolInfo poolInfo = arChannelPool[index];

			IOTcpAcceptSession acceptSession = null;
			try
			{
				// A null ipString binds the wildcard address at the given port.
				if (ipString != null)
				{
					acceptSession = new IOTcpAcceptSession(this, idSession, handler, new InetSocketAddress(ipString, port));
					session = acceptSession;
				}
				else
				{
					acceptSession = new IOTcpAcceptSession(this, idSession, handler, new InetSocketAddress(port));
					session = acceptSession;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}

			poolInfo.locker.lock();
			try
			{
				poolInfo.mapSession.put(idSession, acceptSession);
				acceptSession.isActive = true;
			}
			finally
			{
				poolInfo.locker.unlock();
			}
		}
		else if (type == IOSessionType.IST_UDP)
		{
			// All UDP sessions share the last pool, which the UDP receive thread scans.
			int index = arChannelPool.length - 1;
			if (index < 0)
				return null;

			ChannelPoolInfo poolInfo = arChannelPool[index];
			int idSession = createSessionId(type.ordinal(), index);
			IOUdpSession udpSession = null;
			try
			{
				if (ipString != null)
				{
					udpSession = new IOUdpSession(this, idSession, handler, new InetSocketAddress(ipString, port));
					session = udpSession;
				}
				else
				{
					udpSession = new IOUdpSession(this, idSession, handler, new InetSocketAddress(port));
					session = udpSession;
				}
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
			// session is still null here only when the constructor threw.
			if(session == null)
				return null;

			poolInfo.locker.lock();
			try
			{
				// UDP sessions get status 3 at creation, the value TCP sessions reach after
				// connect or accept, so safePostReceive accepts them without a connect step.
				udpSession.channelStatus = 3;
				poolInfo.mapSession.put(idSession, udpSession);
				udpSession.isActive = true;
			}
			finally
			{
				poolInfo.locker.unlock();
			}
		}
		else if (type == IOSessionType.IST_RUDP || type == IOSessionType.IST_ACCEPT_RUDP)
		{
			// RUDP creation is delegated; with RUDP disabled this falls through and returns null.
			if(rudpService != null)
				return rudpService.createIOSession(type, ipString, port, handler, typeRudpChannel);
		}
		else
		{
			SGAssert.isFalse(true);
		}

		return session;
	}

	/**
	 * Removes the session from its pool map and kills its pool timer. Later selector callbacks
	 * check map membership, so they ignore the session from then on. TCP sessions are not closed
	 * here: a CANCEL_KEY event is queued, and the selector thread closes the channel and cancels
	 * the key after its select. Other sessions are closed at once under the lock. Ids not found in
	 * the map are ignored.
	 */
	@Override
	public void destroyIOSession(IOSession session)
	{
		if (!isStart || session == null)
			return;

		IOSessionType type = session.getType();
		if (type == IOSessionType.IST_ACCEPT_RUDP || type == IOSessionType.IST_RUDP)
		{
			if (rudpService != null)
				rudpService.destroyIOSession(session);
			return;
		}

		SocketChannelPoolInfo pool = (SocketChannelPoolInfo)arChannelPool[getPoolIndex(session.getID())];
		pool.locker.lock();
		try
		{
			IOAbstractSession ioSession = pool.mapSession.get(session.getID());
			if (ioSession != null)
			{
				ioSession.isActive = false;
				// The pool timer is keyed by session id.
				poolTimer.killTimer(session.getID(), false);
				pool.mapSession.remove(session.getID());

				if (type == IOSessionType.IST_ACCEPT_TCP || type == IOSessionType.IST_TCP)
				{
					RegisterEvent regEvent = new RegisterEvent();
					regEvent.session = (IOTcpSession)ioSession;
					regEvent.type = RegisterEvent.CANCEL_KEY;
					pool.queueWaitRegEvent.add(regEvent);
					pool.selector.wakeup();
					return;
				}
				ioSession.close0();
			}
		}
		finally
		{
			pool.locker.unlock();
		}
	}

	/**
	 * Routes by the type read from the id: RUDP ids go to the RUDP service, and all others read
	 * the map of the pool encoded in the id.
	 */
	@Override
	public IOSession getIOSession(int idSession)
	{
		IOSession session = null;
		if (!isStart)
			return null;

		int type = getSessionType(idSession);
		if (type == IOSessionType.IST_RUDP.ordinal() || type == IOSessionType.IST_ACCEPT_RUDP.ordinal())
		{
			if (rudpService == null)
				return null;
			session = rudpService.getIOSession(idSession);
		}
		else
		{
			ChannelPoolInfo pool = arChannelPool[getPoolIndex(idSession)];
			pool.locker.lock();
			try
			{
				session = pool.mapSession.get(idSession);
			}
			finally
			{
				pool.locker.unlock();
			}
		}
		return session;
	}

	/**
	 * Runs one blocking connect off the selector thread, registering itself for the duration so
	 * stop can interrupt it.
	 */
	private class ConnectThread extends Thread
	{
		ConnectParam param = null;

		@Override
		public void run()
		{
			lstConnectThread.add(this);
			connect0(param);
			lstConnectThread.remove(this);
		}
	}

	/**
	 * A TCP connect starts a new thread on each call and returns true at once; the outcome reaches
	 * the handler later through onConnect. A UDP connect is done inline and its result returned.
	 * Other types return false.
	 */
	@Override
	boolean safeConnect(ChannelPoolInfo pool, IOAbstractSession ioSession, SocketAddress target)
	{
		if (ioSession.getType() == IOSessionType.IST_TCP)
		{
			ConnectParam param = new ConnectParam();
			param.session = (IOTcpSession) ioSession;
			param.target = target;

			ConnectThread connectThread = new ConnectThread();
			connectThread.param = param;
			connectThread.start();
			return true;
		}
		else if (ioSession.getType() == IOSessionType.IST_UDP)
		{
			IOUdpSession udpSession = ((IOUdpSession) ioSession);

			boolean result = udpSession.connect0(target);
			return result;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Only accepting TCP sessions can listen. Status is set before the REG_ACCEPT event is queued
	 * because registerChannelEvent registers OP_ACCEPT only at status 3. The wakeup makes the
	 * selector apply the registration without waiting for other traffic.
	 */
	@Override
	boolean safeListen(ChannelPoolInfo pool, IOAbstractSession ioSession)
	{
		if (ioSession.getType() != IOSessionType.IST_ACCEPT_TCP)
			return false;

		ioSession.channelStatus = 3;
		RegisterEvent regEvent = new RegisterEvent();
		regEvent.session = (IOTcpSession) ioSession;
		regEvent.type = RegisterEvent.REG_ACCEPT;
		((SocketChannelPoolInfo) pool).queueWaitRegEvent.add(regEvent);
		((SocketChannelPoolInfo) pool).selector.wakeup();
		return true;
	}

	/**
	 * Sets how many bytes the caller wants before the next onReceive. The lock is handled by hand
	 * and released on every path, because one path must drop it before calling processRecvData. A
	 * second post while one is pending returns false, and zero just clears the request. While the
	 * handler is inside onReceive (isLockRecvbuf), only the length is stored, and processRecvData
	 * picks it up after the handler returns. Otherwise, buffered data that already covers the
	 * length is delivered at once; failing that, OP_READ is enabled.
	 */
	@Override
	boolean safePostReceive(int idSession, int noticeLen)
	{
		if (!isStart)
			return false;

		ChannelPoolInfo pool = arChannelPool[getPoolIndex(idSession)];
		pool.locker.lock();
		IOAbstractSession ioSession = pool.mapSession.get(idSession);
		if (ioSession == null || ioSession.channelStatus != 3)
		{
			pool.locker.unlock();
			return false;
		}
		if(ioSession instanceof IOTcpSession)
		{
			IOTcpSession tcpSession = (IOTcpSession) ioSession;
			if (tcpSession.noticeLen > 0)
			{
				pool.locker.unlock();
				return false;
			}
			tcpSession.noticeLen = noticeLen;

			if (noticeLen == 0)
			{
				pool.locker.unlock();
				return true;
			}
			if (tcpSession.isLockRecvbuf)
			{
				pool.locker.unlock();
				return true;//只锁定已通知
			}

			// Data buffered earlier already covers the new length, so it is delivered from the
			// buffer with no read. The lock is released first because processRecvData takes it
			// itself.
			if(tcpSession.recvlength >= noticeLen)
			{
				//之前数据超出了，处理之前数据，在通知结束时处理
				pool.locker.unlock();
				// True means the handler posted a new length that still needs data, so reading is
				// resumed through the queue.
				if(processRecvData(tcpSession, null, 0))
				{
					RegisterEvent regEvent = new RegisterEvent();
					regEvent.session = tcpSession;
					regEvent.type = RegisterEvent.REG_READ;
					((SocketChannelPoolInfo) pool).queueWaitRegEvent.add(regEvent);
					((SocketChannelPoolInfo) pool).selector.wakeup();
				}
			}
			else
			{
				// Interest ops are changed directly only on this pool's own selector thread. Other
				// threads go through the queue so the change is applied after select returns.
				if (Thread.currentThread().getId() == ((SocketChannelPoolInfo) pool).selectThreadid && tcpSession.selectKey != null)
					tcpSession.selectKey.interestOps(tcpSession.selectKey.interestOps() | SelectionKey.OP_READ);
				else
				{
					RegisterEvent regEvent = new RegisterEvent();
					regEvent.session = (IOTcpSession) ioSession;
					regEvent.type = RegisterEvent.REG_READ;
					((SocketChannelPoolInfo) pool).queueWaitRegEvent.add(regEvent);
					((SocketChannelPoolInfo) pool).selector.wakeup();
				}
				pool.locker.unlock();
			}
			return true;
		}
		else if(ioSession instanceof IOUdpSession)
		{
			IOUdpSession udpSession = (IOUdpSession) ioSession;
			// For UDP the length is only stored.
			udpSession.noticeLen = noticeLen;
			pool.locker.unlock();
			return true;
		}

		pool.locker.unlock();
		return false;
	}

	/**
	 * TCP data is copied into its own array and queued, so the caller may reuse buf right away;
	 * processWrite drains the queue as the channel becomes writable. OP_WRITE is requested only
	 * when not already set: directly when on the selector thread with a key, otherwise through a
	 * REG_WRITE event. UDP data goes out at once through send0 on the calling thread.
	 */
	@Override
	boolean safeSend(ChannelPoolInfo pool, IOAbstractSession ioSession, byte[] buf, int offset, int len)
	{
		if(ioSession instanceof IOTcpSession)
		{
			if (ioSession.channelStatus != 3)
				return false;
			IOTcpSession tcpSession = (IOTcpSession) ioSession;
			if (!tcpSession.isOpen0() || !tcpSession.isConnected0())
				return false;

			// For offset 10 and len 5, bytes 10 to 14 of buf become a new five-byte array.
			byte[] sendBuf = new byte[len];
			System.arraycopy(buf, offset, sendBuf, 0, len);
			tcpSession.queueSend.add(sendBuf);

			if(tcpSession.selectKey == null || (tcpSession.selectKey.interestOps() & SelectionKey.OP_WRITE) == 0)
			{
				if (tcpSession.selectKey == null || Thread.currentThread().getId() != ((SocketChannelPoolInfo) pool).selectThreadid)
				{
					RegisterEvent regEvent = new RegisterEvent();
					regEvent.session = tcpSession;
					regEvent.type = RegisterEvent.REG_WRITE;
					((SocketChannelPoolInfo) pool).queueWaitRegEvent.add(regEvent);
					((SocketChannelPoolInfo) pool).selector.wakeup();
				}
				else
					tcpSession.selectKey.interestOps(tcpSession.selectKey.interestOps() | SelectionKey.OP_WRITE);
			}
			return true;
		}
		else if(ioSession instanceof IOUdpSession)
		{
			IOUdpSession udpSession = (IOUdpSession) ioSession;
			if(!udpSession.isOpen0() || !udpSession.isConnected0())
				return false;

			boolean result = udpSession.send0(buf, offset, len);
			return result;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Plain sockets carry no RUDP commands, so this always returns false.
	 */
	@Override
	boolean safeSendRudp(ChannelPoolInfo pool, IOAbstractSession ioSession, int cmd, byte[] buf, int offset, int len, boolean isArrived)
	{
		return false;
	}

	/**
	 * Only UDP sessions can send to an arbitrary address; any other type returns -1, otherwise the
	 * result of sendTo0 is returned.
	 */
	@Override
	int safeSendTo(ChannelPoolInfo pool, IOAbstractSession ioSession, SocketAddress target, byte[] buf, int offset, int len)
	{
		if(!(ioSession instanceof IOUdpSession))
			return -1;
		IOUdpSession udpSession = (IOUdpSession) ioSession;
		int result = udpSession.sendTo0(buf, offset, len, target);
		return result;
	}

	/**
	 * Counts the queued TCP arrays not yet moved into sendBuffer, so the array being written is
	 * not included. Returns -1 for non-TCP sessions or any status other than 3.
	 */
	@Override
	int safeGetUnSendNum(ChannelPoolInfo pool, IOAbstractSession ioSession)
	{
		if (ioSession == null || !(ioSession instanceof IOTcpSession))
			return -1;
		IOTcpSession tcpSession = (IOTcpSession) ioSession;
		if (tcpSession.channelStatus != 3)
			return -1;
		return tcpSession.queueSend.size();
	}

	//-----------------------------------------------------------------------------------------------socket 网络通信线程

	public int threadRun(Thread thread, int threadType, Object oParam, long lParam)
	{
		// Sends each worker thread to its loop by thread type; an unknown type returns -1.
		if (threadType == THREAD_SELECTER)
			return threadSlector(thread, threadType, oParam, lParam);
		else if(threadType == THREAD_UDP_BLOCK_RECV)
			return threadUdpReceive(thread, threadType, oParam, lParam);
		return -1;
	}

	/**
	 * Polling loop for the UDP sessions in the last pool. Each pass copies the sessions into a
	 * queue under the lock, then calls recv0 on each outside the lock so handlers can call back
	 * into the service. onReceiveFrom or onReceive is delivered only while the session is still
	 * active. Passes are separated by a 1 ms sleep, and the loop exits once isStart is false.
	 */
	private int threadUdpReceive(Thread thread, int threadType, Object oParam, long lParam)
	{
		SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo)arChannelPool[arChannelPool.length - 1];
		// Reused across passes; the inner loop empties it unless stop interrupts the pass.
		Queue<IOUdpSession> queueTemp = new LinkedList<IOUdpSession>();
		while (isStart)
		{
			//挂阻塞recv到queue
			{
				poolInfo.locker.lock();
				try
				{
					Set<Map.Entry<Integer, IOAbstractSession>> entries = poolInfo.mapSession.entrySet();
					Iterator<Map.Entry<Integer, IOAbstractSession>> iter = entries.iterator();
					while(iter.hasNext())
					{
						Map.Entry<Integer, IOAbstractSession> entry = iter.next();
						// The cast relies on the last pool holding only UDP sessions.
						IOUdpSession session = (IOUdpSession) entry.getValue();
						queueTemp.add(session);
					}
				}
				finally
				{
					poolInfo.locker.unlock();
				}
			}

			while(!queueTemp.isEmpty())
			{
				if (!isStart)
					break;
				IOUdpSession session = queueTemp.remove();
				IOUdpSession.UdpRecvInfo recvInfo = session.recv0();

				if (recvInfo != null && session.isActive)
				{
					if(recvInfo.isRecvfrom)
						session.handler.onReceiveFrom(IOError.SUCCESS, session, recvInfo.buffer, recvInfo.recvlen, recvInfo.remote);
					else
						session.handler.onReceive(IOError.SUCCESS, session, recvInfo.buffer, 0, recvInfo.recvlen);
				}
			}

			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
			}
		}
		return 0;
	}

	/**
	 * Loop of one selector thread; lParam must be a selector pool index, otherwise -1 is returned.
	 * It records its own thread id so other methods can tell when they run on it. After every
	 * select, queued register events are applied. Then each ready key gets one action, checked in
	 * the order connect, write, read, accept. A key both writable and readable is only written
	 * this round. A select failure or stop ends the loop and closes the selector.
	 */
	private int threadSlector(Thread thread, int threadType, Object oParam, long lParam)
	{
		if ((lParam >=0) && (lParam < arChannelPool.length - 1))
		{
			SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo) arChannelPool[(int) lParam];

			poolInfo.selectThreadid = Thread.currentThread().getId();
			while (isStart)
			{
				int keysNum;
				try
				{
					keysNum = poolInfo.selector.select();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					break;
				}

				// Must run before the keysNum check: a wakeup with nothing ready returns zero
				// keys, and that is how queued events arrive.
				registerChannelEvent((int)lParam);

				if (keysNum == 0)
				{
					continue;
				}

				Iterator<SelectionKey> keyIterator = poolInfo.selector.selectedKeys().iterator();

				while (keyIterator.hasNext() && isStart)
				{
					SelectionKey key = keyIterator.next();
					if (key.isValid())
					{
						if (key.isConnectable()) // 连接事件
						{
							processConnect(key);
						}
						else if (key.isWritable()) // 写事件
						{
							processWrite(key);
						}
						else if (key.isReadable()) // 读事件
						{
							processRead(key);
						} // 连接事件
						else if (key.isAcceptable())
						{
							processAccept(key);
						}
					}
					// Removed even when invalid, so the key does not appear again in the next
					// selected set.
					keyIterator.remove();
				}
			}

			try
			{
				poolInfo.selector.close();
			}
			catch (IOException e)
			{
			}
			return 0;
		}

		return -1;
	}

	/**
	 * Request for the selector thread to change a session's registration; CANCEL_KEY instead
	 * closes the session and cancels its key.
	 */
	private class RegisterEvent
	{
		static final int REG_CONNECT = 0;// registers SelectionKey.OP_CONNECT
		static final int REG_WRITE = 1; // registers SelectionKey.OP_WRITE
		static final int REG_READ = 2; // registers SelectionKey.OP_READ
		static final int REG_ACCEPT = 4; // registers SelectionKey.OP_ACCEPT
		static final int CANCEL_KEY = 3;

		IONioSession session;
		int type;
	}

	private class ConnectParam
	{
		IOTcpSession session;
		SocketAddress target;
	}

	/**
	 * Per-pool selector state. The selector thread writes selectThreadid when it starts, and other
	 * methods compare against it to decide whether they may change keys directly.
	 */
	private class SocketChannelPoolInfo extends ChannelPoolInfo
	{
		Queue<RegisterEvent> queueWaitRegEvent = null;
		Selector selector = null;
		long selectThreadid = 0;
	}

	/**
	 * Drains the queue on the selector thread. CANCEL_KEY runs without the lock, as its session
	 * has already been removed from the map by destroyIOSession. Every other event applies only if
	 * the session is still in the map and its status matches: 2 for connect, 3 for the rest. Write
	 * and read add to the interest set of a valid key, or register a new key when none exists; a
	 * key that exists but is no longer valid is left alone.
	 */
	private void registerChannelEvent(int i)
	{
		SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo)arChannelPool[i];

		while (true)
		{
			RegisterEvent regEvent = poolInfo.queueWaitRegEvent.poll();
			if (regEvent == null)
			{
				break;
			}

			if (regEvent.type == RegisterEvent.CANCEL_KEY)
			{
				regEvent.session.close0();
				if (regEvent.session.selectKey != null && regEvent.session.selectKey.isValid())
					regEvent.session.selectKey.cancel();

				continue;
			}

			poolInfo.locker.lock();
			try
			{
				if (poolInfo.mapSession.containsKey(regEvent.session.getID()))
				{
					if (regEvent.type == RegisterEvent.REG_CONNECT && regEvent.session.channelStatus == 2)
						regEvent.session.selectKey = regEvent.session.register0(poolInfo.selector, SelectionKey.OP_CONNECT, regEvent.session);
					else if (regEvent.type == RegisterEvent.REG_WRITE && regEvent.session.channelStatus == 3)
					{
						if(regEvent.session.selectKey != null && regEvent.session.selectKey.isValid())
						{
							regEvent.session.selectKey.interestOps(regEvent.session.selectKey.interestOps() | SelectionKey.OP_WRITE);
						}
						else if(regEvent.session.selectKey == null)
						{
							regEvent.session.selectKey = regEvent.session.register0(poolInfo.selector, SelectionKey.OP_WRITE, regEvent.session);
						}
					}
					else if (regEvent.type == RegisterEvent.REG_READ && regEvent.session.channelStatus == 3)
					{
						if(regEvent.session.selectKey != null && regEvent.session.selectKey.isValid())
						{
							regEvent.session.selectKey.interestOps(regEvent.session.selectKey.interestOps() | SelectionKey.OP_READ);
						}
						else if(regEvent.session.selectKey == null)
						{
							regEvent.session.selectKey = regEvent.session.register0(poolInfo.selector, SelectionKey.OP_READ, regEvent.session);
						}
					}
					else if (regEvent.type == RegisterEvent.REG_ACCEPT && regEvent.session.channelStatus == 3)
						regEvent.session.selectKey = regEvent.session.register0(poolInfo.selector, SelectionKey.OP_ACCEPT, regEvent.session);
				}
			}
			finally
			{
				poolInfo.locker.unlock();
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	private void processAccept(SelectionKey key)
	{
		// Accepts one connection per readiness event and puts the new TCP session in a chosen pool
		// with status 3, without registering it with any selector; reads start only once the
		// handler posts a receive length. onAccept runs outside the lock. Nothing is accepted
		// while the listening session is inactive.
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel)key.channel();

		IOTcpAcceptSession acceptSession = (IOTcpAcceptSession)key.attachment();
		if(!acceptSession.isActive) //??是否需要加锁
			return;

		try
		{
			SocketChannel socketChannel = serverSocketChannel.accept();

			int index = getAppropriateChannelPool(0, arChannelPool.length - 1);
			int idSession = createSessionId(IOSessionType.IST_TCP.ordinal(), index);

			SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo)arChannelPool[index];

			IOTcpSession newSession = null;
			poolInfo.locker.lock();
			try
			{
				newSession = new IOTcpSession(IOSocketService.this, idSession, acceptSession.handler, socketChannel);
				newSession.channelStatus = 3;

				poolInfo.mapSession.put(idSession, newSession);
			}
			finally
			{
				poolInfo.locker.unlock();
			}

			if (newSession != null)
			{
				newSession.handler.onAccept(IOError.SUCCESS, newSession, acceptSession);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Finishes a pending connect and reports it once through onConnect. Status 2 becomes 3 on
	 * success or -1 on failure, with both activity times reset. Status 4 is reported as TIMEOUT
	 * and set to -1. A session no longer in the map gets no callback. Afterwards the key drops
	 * OP_CONNECT, or is cancelled when the connect did not finish.
	 */
	private void processConnect(SelectionKey key)
	{
		SocketChannel socketChannel = (SocketChannel)key.channel();

		IONioSession nioSession = (IONioSession)key.attachment();
		SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo)arChannelPool[getPoolIndex(nioSession.getID())];

		boolean isConnectSuccess = false;
		if (socketChannel.isConnectionPending())
		{
			try
			{
				isConnectSuccess = socketChannel.finishConnect(); //连接完成返回true，未完成返回false，失败则抛出异常
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		boolean isCallback = false;
		IOError error = IOError.FAIL;
		poolInfo.locker.lock();
		try
		{
			if (!poolInfo.mapSession.containsKey(nioSession.getID()))
				return;

			if (nioSession.channelStatus == 2)
			{
				nioSession.channelStatus = isConnectSuccess ? 3 : -1;
				nioSession.lastRecvTime = nioSession.lastSendTime = System.currentTimeMillis();
				isCallback = true;
				if(isConnectSuccess)
					error = IOError.SUCCESS;
			}
			else if(nioSession.channelStatus == 4)
			{
				isCallback = true;
				nioSession.channelStatus = -1;
				error = IOError.TIMEOUT;
			}

		}
		finally
		{
			poolInfo.locker.unlock();
		}

		if(isCallback)
		{
			// Called outside the lock so the handler may call back into the service.
			nioSession.handler.onConnect(error, nioSession);
		}

		if(key.isValid())
		{
			if(!isConnectSuccess)
			{
				key.cancel();
			}
			else
			{
				//取消对connect事件的注册和订阅
				key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);
			}
		}
	}

	/**
	 * Does one write per readiness event, so a long queue drains over several events. When
	 * sendBuffer is empty, the next queued array is taken first. If buffer and queue are already
	 * empty, onSend fires without a write. Once both are empty after a write, OP_WRITE is dropped
	 * so the selector stops reporting writable, and onSend fires. A negative write length sets
	 * status -1 and fires onError instead. Callbacks run after the lock is released.
	 */
	private void processWrite(SelectionKey key)
	{
		IONioSession nioSession = (IONioSession)key.attachment();
		SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo)arChannelPool[getPoolIndex(nioSession.getID())];
		boolean isCallback = false;
		boolean isError = false;

		poolInfo.locker.lock();
		try
		{
			if (!poolInfo.mapSession.containsKey(nioSession.getID()))
				return;
			if(nioSession.channelStatus != 3)
				return;

			if(!nioSession.sendBuffer.hasRemaining() && nioSession.queueSend.isEmpty())
			{
				isCallback = true;
			}
			else
			{
				if(!nioSession.sendBuffer.hasRemaining())
					nioSession.sendBuffer = ByteBuffer.wrap(nioSession.queueSend.remove());
	
				int sendlen = nioSession.write0(nioSession.sendBuffer);
				if(sendlen < 0)
				{
					System.out.println("Tcp Channel processWrite errorXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
					isError = true;
					nioSession.sendBuffer.clear();
					nioSession.channelStatus = -1;
				}
				else
				{
					if (sendlen != 0)
						nioSession.lastSendTime = System.currentTimeMillis();
					if (!nioSession.sendBuffer.hasRemaining() && nioSession.queueSend.isEmpty())
					{
						if (key.isValid())
							key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
	
						isCallback = true;
					}
				}
			}
		}
		finally
		{
			poolInfo.locker.unlock();
		}

		if(isError)
		{
			nioSession.handler.onError(IOError.FAIL, nioSession);
		}
		else if (isCallback)
		{
			nioSession.handler.onSend(IOError.SUCCESS, nioSession);
		}
	}

	/**
	 * Turns OP_READ off before reading so no more read events arrive while the handler works. It
	 * is turned back on only when processRecvData reports a pending receive length. Reads up to
	 * 4096 bytes per event, and a read of zero or less counts as failure: status -1 and onError.
	 */
	private void processRead(SelectionKey key)
	{
		IONioSession nioSession = (IONioSession)key.attachment();
		SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo)arChannelPool[getPoolIndex(nioSession.getID())];

		// The lock is handled by hand because it must be released before processRecvData, which
		// takes it again.
		poolInfo.locker.lock();
		if (!poolInfo.mapSession.containsKey(nioSession.getID()))
		{
			poolInfo.locker.unlock();
			return;
		}
		if(nioSession.channelStatus != 3)
		{
			poolInfo.locker.unlock();
			return;
		}

		nioSession.selectKey.interestOps(nioSession.selectKey.interestOps() & ~SelectionKey.OP_READ);

		byte[] buffer = new byte[4096];
		ByteBuffer recvByteBuffer = ByteBuffer.wrap(buffer);
		recvByteBuffer.clear();
		int readlen = nioSession.read0(recvByteBuffer);
		if(readlen > 0)
		{
			nioSession.lastRecvTime = System.currentTimeMillis();
			poolInfo.locker.unlock();

			if(processRecvData(nioSession, buffer, readlen))
			{
				poolInfo.locker.lock();
				try
				{
					if (poolInfo.mapSession.containsKey(nioSession.getID()) &&
						nioSession.channelStatus == 3)
					{
						nioSession.selectKey.interestOps(nioSession.selectKey.interestOps() | SelectionKey.OP_READ);
					}
				}
				finally
				{
					poolInfo.locker.unlock();
				}
			}

			return;
		}
		else
		{
			nioSession.channelStatus = -1;
			poolInfo.locker.unlock();

			nioSession.handler.onError(IOError.FAIL, nioSession);
			return;
		}
	}

	/**
	 * Delivers received bytes in chunks sized by the posted noticeLen. Bytes that still fall short
	 * of noticeLen are added to recvData and held. Once enough have arrived, buffered and new
	 * bytes are joined and passed to onReceive with the lock released and isLockRecvbuf set; the
	 * handler returns how many bytes it used. Leftover bytes are passed again at once if a newly
	 * posted length is already met; otherwise they are kept. Returns true when a new length is
	 * pending.
	 */
	private boolean processRecvData(IONioSession nioSession, byte[] recvData, int len)
	{
		SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo)arChannelPool[getPoolIndex(nioSession.getID())];
		poolInfo.locker.lock();
		if (!poolInfo.mapSession.containsKey(nioSession.getID()) ||
			nioSession.channelStatus != 3)
		{
			poolInfo.locker.unlock();
			return false;
		}

		SGAssert.isTrue(nioSession.noticeLen > 0); //没有通知接收,不应该数据到达,要么是没有套准事件
		int noticeLen = nioSession.noticeLen;
		SGAssert.isFalse(nioSession.isLockRecvbuf);
		SGAssert.isTrue(noticeLen > 0);

		// With 100 bytes buffered, 60 new and noticeLen 200, allRecvLen is 160 and all 160 are
		// kept in a new 200-byte buffer; with noticeLen 150, the handler gets the 160 at once.
		int allRecvLen = nioSession.recvlength + len;
		if (allRecvLen < noticeLen)
		{
			SGAssert.isTrue(recvData != null && len > 0);
			byte[] newBuffer = new byte[noticeLen];

			if (nioSession.recvlength > 0)
				System.arraycopy(nioSession.recvData, 0, newBuffer, 0, nioSession.recvlength);
			System.arraycopy(recvData, 0, newBuffer, nioSession.recvlength, len);

			nioSession.recvData = newBuffer;
			nioSession.bufferSize = noticeLen;
			nioSession.recvlength = allRecvLen;

			poolInfo.locker.unlock();
			return true;
		}


		byte[] tempBuffer = nioSession.recvData;
		int lockRecvbuflen = nioSession.bufferSize;
		int tempRecvLen = nioSession.recvlength;
		int offset = 0;
		// Buffer ownership moves to locals; the session count stays zero while the handler runs,
		// which the asserts after onReceive check.
		nioSession.recvlength = 0;

		while (true)
		{
			// Each onReceive uses up the posted length, so the handler must post again through
			// safePostReceive, which stores the length without reading while isLockRecvbuf is set.
			nioSession.noticeLen = 0;
			nioSession.isLockRecvbuf = true;
			poolInfo.locker.unlock();

			//把之前缓存的数据与本次数据合并
			if(tempRecvLen > 0)
			{
				// Joins only when new bytes came in; when called from safePostReceive len is 0 and
				// the buffered array is passed as it is. This block runs on the first pass only,
				// since tempRecvLen is then zeroed.
				if (len > 0)
				{
					byte[] newBuffer = new byte[allRecvLen];
					System.arraycopy(tempBuffer, 0, newBuffer, 0, tempRecvLen);
					System.arraycopy(recvData, offset, newBuffer, tempRecvLen, len);

					tempBuffer = newBuffer;
					lockRecvbuflen = allRecvLen;
				}
				tempRecvLen = 0;
				recvData = tempBuffer;
				len = allRecvLen;
			}

			int hasHandlelen = nioSession.handler.onReceive(IOError.SUCCESS, nioSession, recvData, offset, len);

			poolInfo.locker.lock();
			// The handler may have destroyed the session or changed its status; the loop then
			// stops and false is returned.
			if (!poolInfo.mapSession.containsKey(nioSession.getID()) ||
				nioSession.channelStatus != 3)
			{
				break;
			}

			noticeLen = nioSession.noticeLen;
			SGAssert.isTrue(nioSession.recvlength == 0);
			SGAssert.isTrue(nioSession.isLockRecvbuf);
			nioSession.isLockRecvbuf = false;
			// Everything was consumed: the session gets its buffer fields back with a length of
			// zero.
			if (hasHandlelen >= len)
			{
				nioSession.recvData = tempBuffer;
				nioSession.recvlength = tempRecvLen;
				nioSession.bufferSize = lockRecvbuflen;
				poolInfo.locker.unlock();
				return noticeLen > 0;
			}
			if (hasHandlelen > 0)
			{
				len -= hasHandlelen;
				offset += hasHandlelen;

				// With len 160, if the handler uses 100 and posts 50, 60 remain; since 60 >= 50,
				// the loop passes those 60 from offset 100 without a new read.
				if (nioSession.noticeLen > 0 && len >= nioSession.noticeLen)
					continue;
			}

			//保存未处理完的数据
			if (len > 0)
			{
				// Leftover bytes go into a new buffer sized to the larger of the posted length and
				// the leftover; 30 left with noticeLen 200 gives a 200-byte buffer holding 30.
				nioSession.bufferSize = noticeLen >= len ? noticeLen : len;
				nioSession.recvData = new byte[nioSession.bufferSize];
				System.arraycopy(recvData, offset, nioSession.recvData, 0, len);
				nioSession.recvlength = len;
			}
			else
			{
				nioSession.recvlength = 0;
			}
			poolInfo.locker.unlock();
			return noticeLen > 0;
		}

		poolInfo.locker.unlock();
		return false;
	}

	/**
	 * Runs on a ConnectThread. Moves an open, unconnected session from status -1 to 1, then
	 * connects through connect0 outside the lock. If the session is still present and still at 1,
	 * it sets 2 and queues REG_CONNECT so processConnect finishes the connect on the selector
	 * thread. Any failed step reports onConnect here, as TIMEOUT when status has become 4 and as
	 * FAIL otherwise. A session already gone from the map at the first check gets no callback.
	 */
	private void connect0(ConnectParam param)
	{
		IOTcpSession ioSession =  param.session;
		SocketChannelPoolInfo pool = (SocketChannelPoolInfo)arChannelPool[getPoolIndex(ioSession.getID())];
		boolean success = true;

		pool.locker.lock();
		try
		{
			if (!pool.mapSession.containsKey(ioSession.getID()))
				return;
			if(ioSession.isOpen0() && !ioSession.isConnected0() && ioSession.channelStatus == -1)
				ioSession.channelStatus = 1;
			else
			{
				success = false;
			}
		}
		finally
		{
			pool.locker.unlock();
		}


		if(success)
		{
			success = false;
			if( ioSession.connect0(param.target))
			{
				pool.locker.lock();
				try
				{
					if (pool.mapSession.containsKey(ioSession.getID()))
					{
						// Rechecked because the lock was not held during connect0, so the status
						// could have changed meanwhile.
						if(ioSession.channelStatus == 1)
						{
							ioSession.channelStatus = 2;

							RegisterEvent regEvent = new RegisterEvent();
							regEvent.session = ioSession;
							regEvent.type = RegisterEvent.REG_CONNECT;
							pool.queueWaitRegEvent.add(regEvent);
							success = true;

							pool.selector.wakeup();
						}
					}
				}
				finally
				{
					pool.locker.unlock();
				}
			}
		}

		if(!success)
		{
			ioSession.handler.onConnect(ioSession.channelStatus == 4?IOError.TIMEOUT:IOError.FAIL, ioSession);
		}
	}
}
