/*
 * Runs a blocking-socket network service in which fixed threads poll sessions instead of reacting
 * to readiness events. startNet2 builds one channel pool per slow, fast and rudp thread slot, each
 * with its own send and receive thread, plus one work thread that drains msgQueue[0]. Each
 * operation finds the session's pool, takes that pool's lock and goes on only while the session is
 * still in the pool's map, so removal by dispose0 ends further work on it. TCP connects and close
 * notices travel as messages 2 and 3 to the work thread, which makes the callbacks.
 */
package com.mivino.net;

import com.mivino.util.SGMsg;
import com.mivino.util.SGMsgQueue;

import java.net.SocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public final class SGNetBlockService extends SGAbstractNetSocketService {
	
	/**
	 * The constructor is private, so code outside this class gets a new instance from each
	 * getService call.
	 */
	public static SGNetServiceFactory factory = new SGNetServiceFactory() {
		@Override
		public SGNetService getService() {
			return new SGNetBlockService();
		}
	};
	
	private SGNetBlockService() {
		
	}

	private class BlockChannelPoolInfo extends SGAbstractNetService.ChannelPoolInfo {

	}

	@Override
	boolean startNet2() {
		// Pool i serves both threads started with parameter i below. With 2 slow, 2 fast and 1
		// rudp thread counts there are 5 pools and 10 polling threads. The codes 102, 103 and 104
		// are the ones threadRun dispatches on.
		this.channelPool = new BlockChannelPoolInfo[slowProcessThreadCount + fastProcessThreadCount + rudpProcessthreadCount];
		for (int i = 0; i < slowProcessThreadCount + fastProcessThreadCount + rudpProcessthreadCount; ++i) {
			this.channelPool[i] = new BlockChannelPoolInfo();
			this.multipleThread.beginOneThread(102, "ChannelMgr_Send" + Integer.toString(i), null, i);
			this.multipleThread.beginOneThread(103, "ChannelMgr_Recv" + Integer.toString(i), null, i);
		}

		this.msgQueue = new SGMsgQueue[1];
		for (int i = 0; i < 1; ++i) {
			this.msgQueue[i] = new SGMsgQueue();
		}
		this.multipleThread.beginOneThread(104, "ChannelMgr_Work", null, 0);
		return true;
	}

	@Override
	public SGNetSession accept(SocketAddress localAddr, boolean asFastChannel) {
		return null;
	}

	@Override
	SGNetSession createChannel(int processChannelType) {
		int poolIndex = getAppropriateChannelPool(processChannelType);

		int id = createSessionId(poolIndex);
		SGNetBlockTcpSession s = new SGNetBlockTcpSession(this, id);

		// 向通道池中添加新创建的channel
		channelPool[poolIndex].locker.lock();
		try {
			// Registering and activating happen together under the pool lock, and dispose0 clears
			// isActive and removes the entry under the same lock, so every session in the map is
			// active whenever the lock is held.
			channelPool[poolIndex].mapSession.put(s.getId(), s);
			s.isActive = true;
		} finally {
			channelPool[poolIndex].locker.unlock();
		}

		return (SGNetSession)s;
	}

	@Override
	SGNetSession createUdpChannel(SocketAddress localAddr, int processChannelType) {
		int poolIndex = getAppropriateChannelPool(processChannelType);

		int id = createSessionId(poolIndex);
		SGNetBlockUdpSession s;
		try {
			s = new SGNetBlockUdpSession(this, id, localAddr);
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}

		// 向通道池中添加新创建的channel
		channelPool[poolIndex].locker.lock();
		try {
			channelPool[poolIndex].mapSession.put(s.getId(), s);
			s.isActive = true;
			// Status 3 is what sendTo requires, so a UDP session can send at once; a TCP session
			// reaches 3 only after a successful connect on the work thread.
			s.channelStatus = 3;
		} finally {
			channelPool[poolIndex].locker.unlock();
		}

		return (SGNetSession)s;
	}

	@Override
	boolean connect(SGNetSession s, SocketAddress remoteAddr, int maxSecondConnect) {
		if (s == null || !(s instanceof SGNetBlockTcpSession))
			return false;
		
		SGNetBlockSession ss = (SGNetBlockSession)s;

		BlockChannelPoolInfo info =   (BlockChannelPoolInfo)channelPool[ss.getPoolIndex()];
		info.locker.lock();
		try {
			if (!info.mapSession.containsKey(ss.getId())) 
				return false;
			// Only a session still in status -1 may connect. Setting 2 before posting makes a
			// repeated call return false.
			if (ss.channelStatus != -1) 
				return false;
			ConnectParam cp = new ConnectParam();
			cp.target = remoteAddr;
			cp.s = (SGNetBlockTcpSession) ss;
			cp.timeout = maxSecondConnect;
			ss.channelStatus = 2;
			// The result only says whether the message was queued; the connect outcome arrives
			// later through onChannelConnect and onConnect.
			return msgQueue[0].postMsg(2, cp, 0);
		} finally {
			info.locker.unlock();
		}
	}
	
	@Override
	boolean connectTo(SGNetSession s, SocketAddress remoteAddr) {
		if (s == null || !(s instanceof SGNetBlockUdpSession))
			return false;
		
		SGNetBlockSession ss = (SGNetBlockSession)s;
		boolean b = false;


		BlockChannelPoolInfo info =   (BlockChannelPoolInfo)channelPool[ss.getPoolIndex()];
		info.locker.lock();
		try {
			if (!info.mapSession.containsKey(ss.getId())) 
				return b;
			// Unlike connect, the UDP connect runs on the caller's thread while the pool lock is
			// held.
			b = ss.connect0(remoteAddr, 0);
		} finally {
			info.locker.unlock();
		}

		return b;
	}

	@Override
	boolean DisconnectTo(SGNetSession s) {
		if (s == null || !(s instanceof SGNetBlockUdpSession))
			return false;
		
		SGNetBlockSession ss = (SGNetBlockSession)s;

		BlockChannelPoolInfo info =   (BlockChannelPoolInfo)channelPool[ss.getPoolIndex()];
		info.locker.lock();
		try {
			if (!info.mapSession.containsKey(ss.getId())) 
				return false;
			return ss.disconnect0();
		} finally {
			info.locker.unlock();
		}
	}

	@Override
	boolean dispose0(SGNetSession sss, boolean bNotify) {
		if (sss == null || !(sss instanceof SGNetBlockSession))
			return false;
		SGNetBlockSession s = (SGNetBlockSession)sss;

		BlockChannelPoolInfo info =   (BlockChannelPoolInfo)channelPool[s.getPoolIndex()];
		info.locker.lock();
		try {
			// Teardown under the pool lock goes: timer killed, socket closed, isActive cleared,
			// map entry removed. Polling threads check map membership under this lock, and session
			// code checks isActive before calling back. With bNotify the close is reported later
			// on the work thread as message 3.
			if (!info.mapSession.containsKey(s.getId())) 
				return false;
			// 清除计时
			timer.killTimer(s.getId());
			s.close0();
			// 标记为非激活，之后不再回调
			s.isActive = false;
			info.mapSession.remove(s.getId());
			// 发送通知消息
			if(bNotify)
				msgQueue[0].postMsg(3, s, 0);
		} finally {
			info.locker.unlock();
		}
		
		return true;
	}

	@Override
	void cleanChannelPool(int poolIndex) {
	}

	@Override
	boolean send(SGNetSession s, byte[] buf, int offset, int len) {
		if (s == null || !(s instanceof SGNetBlockSession))
			return false;

		SGNetBlockSession ss = (SGNetBlockSession)s;

		BlockChannelPoolInfo info =   (BlockChannelPoolInfo)channelPool[ss.getPoolIndex()];
		info.locker.lock();
		try {
			if (!info.mapSession.containsKey(ss.getId())) 
				return false;
			// put queues a copy; the pool's send thread writes it later, so true means queued, not
			// sent.
			ss.put(buf, offset, len);
		} finally {
			info.locker.unlock();
		}
		return true;
	}

	@Override
	int sendTo(SGNetSession s, SocketAddress remoteAddr, byte[] buf, int offset, int len) {
		if (s == null || !(s instanceof SGNetBlockUdpSession))
			return -1;
		
		SGNetBlockSession ss = (SGNetBlockSession)s;
		// Only unconnected UDP sessions in status 3 are served; every other case returns -1.
		if(ss.isConnected())
			return -1;

		BlockChannelPoolInfo info =   (BlockChannelPoolInfo)channelPool[ss.getPoolIndex()];
		info.locker.lock();
		try {
			if (!info.mapSession.containsKey(ss.getId())) 
				return -1;
			if (ss.channelStatus != 3) 
				return -1;
			return ss.sendTo0(buf, offset, len, remoteAddr);
		} finally {
			info.locker.unlock();
		}

	}

	@Override
	int threadRun(Thread t, int msg, Object param1, long param2) {

		if (msg == 102) {
			threadSend(t, param1, param2);
		} else if (msg == 103) {
			threadRecv(t, param1, param2);
		} else if (msg == 104) {
			threadWork(t, param1, param2);
		}

		return 0;
	}

	/**
	 * Each round copies the pool's sessions into queueTemp under the lock, then for each one
	 * checks again under the lock that the pool runs and the session is still registered, and
	 * calls send0 outside the lock. The TCP send0 writes one queued buffer per call, so a session
	 * with three buffers needs three rounds, with two 10 ms sleeps between them. A stopped pool
	 * ends the thread.
	 */
	private void threadSend(Thread t, Object param1, long param2) {

		Queue<SGNetBlockSession> queueTemp = new LinkedList<SGNetBlockSession>();
		HashMap<Integer, SGAbstractNetSession> mapSession = channelPool[(int) param2].mapSession;

		while (true) {
			if ( multipleThread.isThreadStop(t) )
				break;//这样就优雅地终止了
			
			channelPool[(int) param2].locker.lock();
			try {

				// 我们采用的是快照的方式遍历的

				Set<Map.Entry<Integer, SGAbstractNetSession>> entries = mapSession.entrySet();// 返回所有的映射
				for(Iterator<Map.Entry<Integer, SGAbstractNetSession>> iter = entries.iterator();iter.hasNext();){
			
				    // 为了发送，这里使用一个快照。这组装过程要原子化！
					Map.Entry<Integer, SGAbstractNetSession> entry = (Map.Entry<Integer, SGAbstractNetSession>) iter.next();

					SGNetBlockSession session = (SGNetBlockSession)entry.getValue();

					queueTemp.add(session);
				}

			} finally {
				channelPool[(int) param2].locker.unlock();
			}

			boolean isStop = false;
			while (true) { 
				if (queueTemp.isEmpty())
					break;
				SGNetBlockSession session = queueTemp.remove();

				channelPool[(int) param2].locker.lock();
				try {
					// The rest of the snapshot is dropped and the outer loop exits after this
					// inner loop.
					if (channelPool[(int) param2].isStop) {// 池已停止
						isStop = true;
						break;
					}

					if (!mapSession.containsKey(session.getId())) // 已从池中移除的session，跳过
					{
						continue;
					}
				} finally {
					channelPool[(int) param2].locker.unlock();
				}

				session.send0(listenter);
			}

			//需要停止
			if (isStop)
				break;

			try {
				// 如果需要，其实这里是可以有系统时间的间隔.数值为毫秒。
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// 被中断时继续循环，是否退出由 isThreadStop 决定
			}

		}

	}

	/**
	 * Works like threadSend but calls recv0. A TCP recv0 can wait up to its 200 ms read timeout,
	 * so one round over 5 idle sessions can take about 1 second before the 10 ms sleep.
	 */
	private void threadRecv(Thread t, Object param1, long param2) {

		Queue<SGNetBlockSession> queueTemp = new LinkedList<SGNetBlockSession>();
		HashMap<Integer, SGAbstractNetSession> mapSession = channelPool[(int) param2].mapSession;

		while (true) {
			
			if ( multipleThread.isThreadStop(t) )
				break;//这样就优雅地终止了
			
			channelPool[(int) param2].locker.lock();
			try {

				// 我们采用的是快照的方式遍历的

				Set<Map.Entry<Integer, SGAbstractNetSession>> entries = mapSession.entrySet();// 返回所有的映射
				for(Iterator<Map.Entry<Integer, SGAbstractNetSession>> iter = entries.iterator();iter.hasNext();){

				    // 为了接收，这里使用一个快照。这组装过程要原子化！
					Map.Entry<Integer, SGAbstractNetSession> entry = (Map.Entry<Integer, SGAbstractNetSession>) iter.next();

					SGNetBlockSession session = (SGNetBlockSession)entry.getValue();

					queueTemp.add(session);
				}

			} finally {
				channelPool[(int) param2].locker.unlock();
			}
			
			boolean isStop = false;
			while (true) { 
				if (queueTemp.isEmpty())
					break;
				SGNetBlockSession session = queueTemp.remove();

				channelPool[(int) param2].locker.lock();
				try {
					if (channelPool[(int) param2].isStop) {// 池已停止
						isStop = true;
						break;
					}

					if (!mapSession.containsKey(session.getId()))
					// 已从池中移除的session，跳过
					{
						continue;
					}
				} finally {
					channelPool[(int) param2].locker.unlock();
				}

				session.recv0(listenter);
			}
			//需要停止
			if (isStop)
				break;
			
			try {
				// 如果需要，其实这里是可以有系统时间的间隔.数值为毫秒。
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// 被中断时继续循环，是否退出由 isThreadStop 决定
			}
			
		}

	}

	@Override
	boolean postReceive(SGNetSession s, int typeSize) {
		if (s == null || !(s instanceof SGNetBlockSession))
			return false;
		SGNetBlockSession ss = (SGNetBlockSession)s;

		BlockChannelPoolInfo info =   (BlockChannelPoolInfo)channelPool[ss.getPoolIndex()];
		info.locker.lock();
		try {
			if (!info.mapSession.containsKey(ss.getId())) 
				return false;
			// The TCP receive path reads nothing while noticeLen is 0 and calls back only once at
			// least that many bytes are buffered.
			return ss.setNoticeLen(typeSize);
		} finally {
			info.locker.unlock();
		}

	}

	/**
	 * Runs until getMsg returns false. The blocking connect0 runs without the pool lock, so the
	 * pool is checked before and after it. A break leaves the while loop and a continue skips to
	 * the next message, in both cases after the finally has unlocked.
	 */
	private void threadWork(Thread t, Object param1, long param2) {
		SGMsg msg = new SGMsg();
		
		while (msgQueue[0].getMsg(msg) ) {
			
			if (msg.message == 2) // Message_Connect
			{
				final ConnectParam cp = (ConnectParam) msg.oParam;
				BlockChannelPoolInfo info =   (BlockChannelPoolInfo)channelPool[cp.s.getPoolIndex()];
				{
					
					info.locker.lock();
					try {
						//不连接已经标识关闭的池里面的东西
						if(info.isStop)
							break;
						// 会话已被移除，跳过该消息
						if (!info.mapSession.containsKey(cp.s.getId())) 
							continue;
					} finally {
						info.locker.unlock();
					}

					boolean isSuccess = cp.s.connect0(cp.target, cp.timeout);
					if (isSuccess) {
						cp.s.channelStatus = 3;
					}

					// 连接后再次检查：池已停止或会话已移除则不回调

					info.locker.lock();
					try {
						//不触发已经标识关闭的池里面的东西
						if(info.isStop)
							break;
						if (!info.mapSession.containsKey(cp.s.getId()))
							continue;
					} finally {
						info.locker.unlock();
					}
					
					
					// Listener and handler get the same result. A session removed, or a pool
					// stopped, during the connect gets no callback.
					if (listenter != null)
						listenter.onChannelConnect(isSuccess ? SGNetError.SUCCESS : SGNetError.FAIL, (SGNetSession)cp.s);
					if (cp.s.handler != null)
						cp.s.handler.onConnect(isSuccess ? SGNetError.SUCCESS : SGNetError.FAIL, (SGNetSession)cp.s);

				}
			} else if (msg.message == 3) // Message_Close
			{
				// dispose0 already removed the session; this only reports CALLBACK through
				// onChannelError and the handler's onConnect.
				SGNetBlockSession s = (SGNetBlockSession) msg.oParam;
				
				if (listenter != null)
					listenter.onChannelError(SGNetError.CALLBACK, (SGNetSession)s);
				if (s.handler != null)
					s.handler.onConnect(SGNetError.CALLBACK, (SGNetSession)s);

			}
		}
	}

	/**
	 * Carries a queued TCP connect from connect to threadWork; connect overwrites the 60000
	 * default.
	 */
	private class ConnectParam {
		SGNetBlockTcpSession s = null;
		SocketAddress target = null;
		int timeout = 60000;
	}

}
