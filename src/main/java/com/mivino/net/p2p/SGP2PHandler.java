package com.mivino.net.p2p;

import com.mivino.net.SGNetError;

/**
 * Per-session callbacks. Each takes the session so one handler can serve several sessions.
 */
public interface SGP2PHandler {
	
	/**
	 * 发送超时的处理<br>
	 * @param session 当前消息的会话
	 */
	public void onUnsendTimer(SGNetError error, SGP2PSession session);
	
	/**
	 * 接收超时的处理
	 */
	public void onUnrecvTimer(SGNetError error, SGP2PSession session);

	/**
	 * 设置接收到的数据处理<br>
	 * 当接收到对面的连接和对面的数据时，触发监听事件<br>
	 * 
	 * @param session 当前消息的会话
	 * @param buffer 返回数据<br>
	 * @param len 返回的数据长度<br>
	 * @return 返回数据被处理成功的那部分长度<br>
	 */
	public int onReceive(SGNetError error, SGP2PSession session, byte[] buffer, int len);
	
	/**
	 * 数据发送成功的处理
	 * 
	 * @param session 当前消息的会话
	 */
	public void onSend(SGNetError error, SGP2PSession session);
	
	/**
	 * 
	 * 通讯出错的处理情况<br>
	 * @param error 错误原因<br>
	 * @param session 当前消息的会话
	 */
	public void onError(SGNetError error, SGP2PSession session);
	
	/**
	 * 连接建立时的回应<br>
	 * 
	 * @param error 错误原因<br>
	 * @param session 当前消息的会话
	 */
	public void onConnect(SGNetError error, SGP2PSession session);
	
	/**
	 * SGP2PSession定时器事件<br>
	 * 
	 * @param session 当前消息的会话
	 * @param event 定时器事件
	 * @param data 定时器数据
	 */
	public void onTimer(SGP2PSession session, int event, Object data);
}
