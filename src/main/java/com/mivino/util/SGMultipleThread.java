package com.mivino.util;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 多线程工作对象.
 * 
 *
 */
public abstract class SGMultipleThread {

	/**
	 * A concurrent queue, so the end and count methods can iterate while threads are being added.
	 */
	private final ConcurrentLinkedQueue<SingleThread> lstThread;

	/**
	 * 构造多线程工作对象.
	 */
	public SGMultipleThread() {
		lstThread = new ConcurrentLinkedQueue<SingleThread>();
	}
	/**
	 * 线程需要执行的函数.
	 * @param thread 运行的线程(一般用不到)
	 * @param threadType  线程类型
	 * @param oParam 线程参数对象
	 * @param lParam 线程参数数值
	 * @return 返回执行结果.
	 */
	protected abstract int threadRun(Thread thread, int threadType, Object oParam, long lParam);
	
	/**
	 * 线程结束时,线程是否需要强制中断.
	 * @param threadType 线程类型
	 * @return 返回TRUE需要强制中断, 返回FALSE不需要强制中断.
	 */
	protected abstract boolean isCanInterruptByEnd(int threadType);
	
	/**
	 * 创建单个工作线程.
	 * @param threadType 线程类型
	 * @param name       线程名称
	 * @param oParam     线程参数对象
	 * @param lParam     线程参数数值
	 * @return 返回线程标识(id).
	 */
	public long beginOneThread(int threadType, String name, Object oParam, long lParam) {
		SingleThread singleThread = new SingleThread();
		singleThread.oParam = oParam;
		singleThread.lParam = lParam;
		singleThread.threadType = threadType;
		singleThread.setName(name);
		// The thread starts before it is listed, so threadRun may run before getThreadCount counts
		// it.
		singleThread.startWork();
		lstThread.add(singleThread);
		return singleThread.getId();
	}
	
	/**
	 * 创建一批单个工作线程.
	 * @param threadType  线程类型
	 * @param threadCount 线程数量
	 * @param name        线程名称
	 * @param oParam      线程参数对象
	 * @param lParam      线程参数数值
	 * @return 返回创建线程数量.
	 */
	public int beginSomeThread(int threadType, int threadCount, String name, Object oParam, long lParam) {
		// Threads are named name + index, e.g. "worker0", "worker1".
		for( int index = 0; index < threadCount; ++index ) {
			beginOneThread(threadType, name + Integer.toString(index), oParam, lParam);
		}
		return threadCount;
	}
	
	/**
	 * 结束所有的工作线程.
	 */
	public void endAllThread() {
		// First signal every thread, then join them all, so they shut down in parallel instead of
		// one by one.
		Iterator<SingleThread> iter = lstThread.iterator();
		while (iter.hasNext()) {
			SingleThread singleThread = iter.next();
			// stopWork only clears running, so threadRun must poll isThreadStop to exit. Threads
			// that have already finished are not interrupted.
			if(singleThread.stopWork()) {
				if(isCanInterruptByEnd(singleThread.threadType)) {
					// Interrupt only where the subclass allows it, e.g. for threads blocked in a
					// wait or take.
					singleThread.interrupt();
				}
			}
		}
		iter = lstThread.iterator();
		while (iter.hasNext()) {
			joinUninterruptibly(iter.next());
		}
		// Cleared only after every thread has been joined.
		lstThread.clear();
	}
	
	/**
	 * 结束指定类型的工作线程.
	 * @param threadType 线程类型
	 */
	public void endSomeThread(int threadType) {
		Iterator<SingleThread> iter = lstThread.iterator();
		while (iter.hasNext()) {
			SingleThread singleThread = iter.next();
			if(singleThread.threadType == threadType) {
				if(singleThread.stopWork()) {
					if(isCanInterruptByEnd(singleThread.threadType)) {
						singleThread.interrupt();
					}
				}
			}
		}
		iter = lstThread.iterator();
		while (iter.hasNext()) {
			SingleThread singleThread = iter.next();
			if(singleThread.threadType == threadType) {
				// Removed before the join, so counts drop right away.
				iter.remove();
				joinUninterruptibly(singleThread);
			}
		}
	}
	
	/**
	 * 结束指定的工作线程.
	 * @param thread 需要结束的工作线程对象
	 */
	public void endOneThread(Thread thread) {
		// The thread must come from this object, or the cast throws. A thread that has already
		// stopped is removed but not joined.
		SingleThread singleThread = (SingleThread) thread;
		if(lstThread.remove(singleThread)) {
			if(singleThread.stopWork()) {
				if(isCanInterruptByEnd(singleThread.threadType)) {
					singleThread.interrupt();
				}
				joinUninterruptibly(singleThread);
			}
		}
	}

	/**
	 * Waits for the thread to end even when this one is interrupted, then restores the interrupt.
	 */
	private static void joinUninterruptibly(Thread thread) {
		boolean interrupted = false;
		while (true) {
			try{
				thread.join();
				break;
			}catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if(interrupted) {
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * 获取所有工作线程数量.
	 * @return 返回所有工作线程数量.
	 */
	public int getThreadCount() {
		return lstThread.size();
	}
	
	/**
	 * 获取指定类型工作线程数量.
	 * @param threadType 指定线程类型
	 * @return 返回指定类型工作线程数量.
	 */
	public int getThreadCount(int threadType) {
		int count = 0;
		Iterator<SingleThread> iter = lstThread.iterator();
		while (iter.hasNext()) {
			SingleThread tmpSingleThread = iter.next();
			if(tmpSingleThread.threadType == threadType) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * 线程是否已经停止运行.
	 * @param thread 指定需要查看的线程
	 * 
	 * @return 返回TRUE已经停止运行, 返回FALSE还在运行中.
	 */
	public boolean isThreadStop(Thread thread) {
		// True once threadRun has returned or a stop was requested.
		return !((SingleThread)thread).running;
	}

	/**
	 * 构造单个工作线程.
	 * 
	 *
	 */
	class SingleThread extends Thread{
		int threadType = 0;
		Object oParam = null;
		long lParam = 0;
		volatile boolean running = false;
		
		/**
		 * 开始线程.
		 */
		public void startWork() {
			// Guards against starting the same Thread twice, which Thread.start would reject.
			if(!running) {
				running = true;
				this.start();
			}
		}
		
		/**
		 * 结束线程.
		 * @return 返回TRUE结束线程成功, 返回FALSE结束线程失败.
		 */
		public boolean stopWork() {
			if(running) {
				running = false;
				return true;
			}
			return false;
		}

		@Override
		public void run() {
			threadRun(this, threadType, oParam, lParam);
			// Cleared after threadRun returns, so a thread that exits on its own reports stopped.
			running = false;
		}
	}

}
