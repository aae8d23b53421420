/*
 * Spreads scheduled callbacks, keyed by a long event id, over a pool of java.util.Timer threads
 * that beginTimer must create first. The setTimer overloads put each task on the least loaded
 * timer and record it in a concurrent map. A new task replaces and cancels any older one with the
 * same id. killTimer removes tasks by full id or by either 32-bit half of it, and endTimer cancels
 * everything. A firing task calls its own listener, or else the instance listener.
 */
package com.mivino.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @ClassName: SGMultipleTimer 
 * @Description: 多个timer，可以设置多个task来处理
 */
public final class SGMultipleTimer {
	private static final int ERROR_RANGE = 1000; // 误差范围,单位:毫秒
		
	private boolean isStarting = false;//是否启动
	private MyTimer[] timers = null; //多个定时器
	private SGMultipleTimerListenter multipleTimerListenter = null;//回调函数
	
	/**
	 * Maps each event id to its live task; run() checks this map to decide whether a task is still
	 * current.
	 */
	private final ConcurrentHashMap<Long, MyTimerTask> mapTask = new ConcurrentHashMap<Long, MyTimerTask>();//保证线程安全的hashMap容器
	
	/**
	 * Static, so all instances share one tick: beginTimer resets it to wall-clock time and each
	 * firing task sets it to its scheduled time.
	 */
	private static long m_nLatestTick = System.currentTimeMillis();//当前时间，毫秒

	/**
	 * @Title: setListenter 
	 * @Description: 设置回调函数
	 */
	public void setListenter(SGMultipleTimerListenter listerter) {
		multipleTimerListenter = listerter;
	}
	
	/**
	 * @Title: beginTimer 
	 * @Description: 初始化/begin多个定时器
	 */
	public boolean beginTimer() {
		return beginTimer(1);
	}

	public boolean beginTimer(int count) {
		// Refuses, changing nothing, if already started or if count is zero or negative.
		if (isStarting == false && count > 0) {
			m_nLatestTick = System.currentTimeMillis();//获得时间戳,毫秒
			
			timers = new MyTimer[count];
			for (int i = 0; i < count; ++i) {
				timers[i] = new MyTimer();
			}
			
			isStarting = true;
			return true;
		}
		
		return false;
	}
	
	/**
	 * @Title: endTimer 
	 * @Description: 结束定时器
	 */
	public void endTimer() {
		if (isStarting) {
			Set<Map.Entry<Long, MyTimerTask>> entries = mapTask.entrySet(); //返回这个键值对
			Iterator<Map.Entry<Long, MyTimerTask>> iter = entries.iterator(); //遍历这个键值对
			while (iter.hasNext()) { //遍历所有键值对
				Map.Entry<Long, MyTimerTask> entry = (Map.Entry<Long, MyTimerTask>) iter.next(); //next
				MyTimerTask task = (MyTimerTask)entry.getValue();
				task.cancel();
			}
			mapTask.clear();
			 									
			for (int i = 0; i < timers.length; ++i) {
				timers[i].cancel();
			}
			// With the array gone, every setTimer and killTimer returns false until beginTimer
			// runs again.
			timers = null;
			
			isStarting = false;
		}
	}

	public boolean setTimer(long eventId, long delay, Object oParam1, Object oParam2, long lParam, boolean repeat) {
		if (timers == null) {
			return false;
		}
		
		SGAssert.isTrue(delay > 0);
		// The one delay value serves as both the first delay and the repeat period.
		return _setTimer(eventId, delay, delay, oParam1, oParam2, lParam, repeat, null);
	}

	public boolean setTimer(long eventId, long delay, Object oParam1, Object oParam2, long lParam, boolean repeat, SGMultipleTimerListenter listenter) {
		if (timers == null) {
			return false;
		}
		
		SGAssert.isTrue(delay > 0);
		return _setTimer(eventId, delay, delay, oParam1, oParam2, lParam, repeat, listenter);
	}

	public boolean setTimer(long eventId, long delay, long period, Object oParam1, Object oParam2, long lParam) {
		if (timers == null) {
			return false;
		}
		
		return _setTimer(eventId, delay, period, oParam1, oParam2, lParam, true, null);
	}

	public boolean setTimer(long eventId, long delay, long period, Object oParam1, Object oParam2, long lParam, SGMultipleTimerListenter listenter) {
		if (timers == null) {
			return false;
		}
		
		SGAssert.isTrue(delay > 0);
		SGAssert.isTrue(period > 0);
		return _setTimer(eventId, delay, period, oParam1, oParam2, lParam, true, listenter);
	}
	
	/**
	 * @Title: _setTimer 
	 * @Description: 真正去设置timer
	 */
	private boolean _setTimer(long eventId, long delay, long period, Object oParam1, Object oParam2, long lParam, boolean repeat, SGMultipleTimerListenter listenter) {
		MyTimerTask task = new MyTimerTask(eventId, oParam1, oParam2, lParam, repeat, listenter);
		
		// 选择任务数最少的定时器
		int index = 0;
		// Holds the smallest count seen so far. With counts [2,0,1], index 1 is chosen and the
		// loop stops, since zero cannot be beaten.
		int max = Integer.MAX_VALUE;
		for (int i = 0; i < timers.length; ++i) {
			if (timers[i].taskCount.intValue() < max) {
				max = timers[i].taskCount.intValue();
				index = i;
				
				if (max == 0) {
					break;
				}
			}
		}
		
		// The replaced task's count is taken off the timer it was on, which may differ from the
		// new one.
		timers[index].taskCount.getAndIncrement();
		
		MyTimerTask old = mapTask.put(eventId, task);
		if (old != null) {
			old.cancel();
			timers[old.index].taskCount.getAndDecrement();
		}
		// Set before scheduling, because run() and the kill methods use it to find which count to
		// lower.
		task.index = index;
		
		if (repeat) {
			timers[index].schedule(task, delay, period);
		}
		else {
			timers[index].schedule(task, delay);
		}

		return true;
	}

	public boolean killTimer(long eventId) {
		if (timers == null) {
			return false;
		}
		
		// Removing from the map first means a task firing at the same moment no longer sees itself
		// as current; unknown ids still return true.
		MyTimerTask task = mapTask.remove(eventId);
		if (task != null) {
			task.cancel();
			timers[task.index].taskCount.getAndDecrement();
		}
		
		return true;
	}

	/**
	 * A bare int argument lands here and is matched against the high 32 bits.
	 */
	public boolean killTimer(int eventIdHiByte) {
		if (timers == null) {
			return false;
		}
		
		return killTimer(eventIdHiByte, true);
	}

	public boolean killTimer(int eventId, boolean isHiByte) {
		if (timers == null) {
			return false;
		}
		
		Set<Map.Entry<Long, MyTimerTask>> entries = mapTask.entrySet(); //返回这个键值对
		Iterator<Map.Entry<Long, MyTimerTask>> iter = entries.iterator(); //遍历这个键值对
		while (iter.hasNext()) {
			Map.Entry<Long, MyTimerTask> entry = (Map.Entry<Long, MyTimerTask>) iter.next(); 
			MyTimerTask task = entry.getValue();
			
			if (isHiByte) {
				// Example: id 0x0000000500000007L has high part 5 and low part 7, so killTimer(5)
				// or killTimer(7, false) removes it.
				if ((int)(task.eventId >>> 32) == eventId) {
					iter.remove();
					
					task.cancel();
					timers[task.index].taskCount.getAndDecrement();
				}
			}
			else {
				if ((int)(task.eventId & 0xFFFFFFFFL) == eventId) {
					iter.remove();
					
					task.cancel();
					timers[task.index].taskCount.getAndDecrement();
				}
			}
		}

		return true;
	}

	public long GetCurrTick() {
		return m_nLatestTick;
	}
	
	/**
	 * Timer that counts its assigned tasks, so _setTimer can pick the least loaded one.
	 */
	private class MyTimer extends Timer {
		AtomicInteger taskCount = new AtomicInteger(0);
	}
	
	private class MyTimerTask extends TimerTask {
		int		index;
		long    eventId;
		Object  oParam1;
		Object  oParam2;		
		long    lParam;
		boolean repeat;
		SGMultipleTimerListenter listenter;
		
		public MyTimerTask(long eventId, Object oParam1, Object oParam2, long lParam, boolean repeat, SGMultipleTimerListenter listenter) {
			this.eventId = eventId;
			this.oParam1 = oParam1;
			this.oParam2 = oParam2;
			this.lParam = lParam;
			this.repeat = repeat;
			this.listenter = listenter;
		}
		
		@Override
		public void run() {
			// A repeating task only checks that it is still the entry for its id. A one-shot task
			// removes itself atomically, and remove(key, value) leaves a newer task under the same
			// id untouched. A replaced or killed task therefore never calls back.
			if (repeat ? mapTask.get(eventId) == this : mapTask.remove(eventId, this)) {
				if (!repeat) {
					// Only one-shot tasks free their slot here; repeating ones free it when killed
					// or replaced.
					timers[index].taskCount.getAndDecrement();
				}
				m_nLatestTick = scheduledExecutionTime();
				
				if (listenter != null) {
					listenter.timerEvent(eventId, oParam1, oParam2, lParam);
				}
				else if(multipleTimerListenter != null){
					multipleTimerListenter.timerEvent(eventId, oParam1, oParam2, lParam);
				}
			}

		}
		
	}
}
