/*
 * Callback a fired timer calls with its event id and stored parameters.
 */
package com.mivino.util;

public interface SGMultipleTimerListenter {

	/**
	 * @Title: timerEvent 
	 * @Description: 创建一个多个定时器需要的入口参数
	 */
	public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam);
}
