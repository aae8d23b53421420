/*
 * Contract for an I/O service. It is started with a worker count and stopped. It creates sessions
 * by type, optionally bound to an address and port and given a reader type, finds them by ID and
 * destroys them. It also schedules and cancels timers that report to a listener.
 */
package com.mivino.ioframe;

import com.mivino.util.SGMultipleTimerListenter;

public interface IOService {
	// 约定 IO service 占用[0,NETSERVICE_MAX_TIMER_EVENT] 作为内部计时器事件。
	public static final int IOSERVICE_MIN_TIMER_EVENT	= 0;
	/**
	 * 2147483647 equals Integer.MAX_VALUE, so the reserved range covers every non-negative int.
	 */
	public static final int NETSERVICE_MAX_TIMER_EVENT	= 2147483647;

	public boolean start(int workers, boolean daemon, int priority);
	public void stop();
	
	public IOSession createIOSession(IOSessionType type, IOHandler handler);
	public IOSession createIOSession(IOSessionType type, String address, int port, IOHandler handler);
	public IOSession createIOSession(IOSessionType type, String address, int port, IOHandler handler,
			int readerType);
	public IOSession getIOSession(int id);
	public void destroyIOSession(IOSession session);

	public boolean setTimer(int id, int event, Object obj, Object obj2, long delay, boolean daemon,
			SGMultipleTimerListenter listener);
	public boolean killTimer(int id);

	
}
