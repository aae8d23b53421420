package com.mivino.util;

/**
 * 操作消息对象.
 * 
 *
 */
public final class SGMsg {

	/** 退出消息. */
	public static final int MSG_QUIT = 1;

	/** 消息标识. */
	public int message = 0;

	/** 消息参数对象. */
	public Object oParam = null;

	/** 消息参数数值. */
	public long lParam = 0;
}
