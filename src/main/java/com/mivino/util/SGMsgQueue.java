package com.mivino.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 消息循环队列.
 * 
 * 
 */
public final class SGMsgQueue {
	private final LinkedBlockingQueue<SGMsg> queueMsg;

	/**
	 * 构造消息循环队列.
	 * 
	 * <pre>
	 * 创建限制大小容量.
	 * </pre>
	 * 
	 * @param capacity
	 *            消息容量大小
	 */
	public SGMsgQueue(int capacity) {
		// When full, offer returns false instead of blocking.
		queueMsg = new LinkedBlockingQueue<SGMsg>(capacity);
	}

	/**
	 * 构造消息循环队列.
	 * 
	 * <pre>
	 * 创建大小不受限制容量.
	 * </pre>
	 */
	public SGMsgQueue() {
		queueMsg = new LinkedBlockingQueue<SGMsg>();
	}

	/**
	 * 获取消息数量.
	 * 
	 * @return 返回消息数量.
	 */
	public int getMsgCount() {
		return queueMsg.size();
	}

	/**
	 * 发送退出消息到队列.
	 * 
	 * <pre>
	 * 先清空队列.
	 * </pre>
	 * 
	 * @return 返回TRUE发送成功, 返回FALSE发送失败.
	 */
	public boolean postQuitMsg() {
		return postQuitMsg(true);
	}

	/**
	 * 发送退出消息到队列.
	 * 
	 * @param isClear
	 *            是否清空队列.
	 * @return 返回TRUE发送成功, 返回FALSE发送失败.
	 */
	public boolean postQuitMsg(boolean isClear) {
		// Clearing drops every pending message, so the quit message is taken next.
		if (isClear) {
			queueMsg.clear();
		}
		SGMsg msg = new SGMsg();
		msg.message = SGMsg.MSG_QUIT;
		msg.oParam = null;
		msg.lParam = 0;
		return queueMsg.offer(msg);
	}

	/**
	 * 发送多条退出消息到队列.
	 * 
	 * <pre>
	 * 先清空队列.
	 * </pre>
	 * 
	 * @param count
	 *            退出消息数量.
	 * @return 返回TRUE发送成功, 返回FALSE发送失败.
	 */
	public boolean postQuitMsg(int count) {
		return postQuitMsg(count, true);
	}

	/**
	 * 发送多条退出消息到队列.
	 * 
	 * @param count
	 *            退出消息数量.
	 * @param isClear
	 *            是否清空队列.
	 * @return 返回TRUE发送成功, 返回FALSE发送失败.
	 */
	public boolean postQuitMsg(int count, boolean isClear) {
		// Returns true even when a full bounded queue rejects some of the quit messages.
		if (isClear) {
			queueMsg.clear();
		}
		for (int i = 0; i < count; ++i) {
			SGMsg msg = new SGMsg();
			msg.message = SGMsg.MSG_QUIT;
			msg.oParam = null;
			msg.lParam = 0;
			queueMsg.offer(msg);
		}
		return true;
	}

	/**
	 * 发送消息到队列.
	 * 
	 * @param message
	 *            消息标识.
	 * @param oParam
	 *            消息参数对象.
	 * @param lParam
	 *            消息参数数值.
	 * @return 返回TRUE发送成功, 返回FALSE发送失败.
	 */
	public boolean postMsg(int message, Object oParam, long lParam) {
		boolean ret;
		// Posting MSG_QUIT here clears the queue and ignores oParam and lParam.
		if (message == SGMsg.MSG_QUIT) {
			ret = postQuitMsg();
		} else {
			SGMsg msg = new SGMsg();
			msg.message = message;
			msg.oParam = oParam;
			msg.lParam = lParam;
			ret = queueMsg.offer(msg);
		}
		return ret;
	}

	/**
	 * 发送多条消息到队列.
	 * 
	 * @param msg
	 *            消息数组.
	 * @return 返回TRUE发送成功, 返回FALSE发送失败.
	 */
	public boolean postMsg(SGMsg[] msg) {
		// Stops at the first rejected message; earlier ones stay queued. A null element throws.
		for (int i = 0; i < msg.length; ++i) {
			if (!queueMsg.offer(msg[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取队列消息
	 * 
	 * <pre>
	 * 队列没消息时会死等.
	 * </pre>
	 * 
	 * @param msg
	 *            消息对象.
	 * @return 返回TRUE接收消息成功, 返回FALSE接收消息失败.
	 */
	public boolean getMsg(SGMsg msg) {
		// Blocks until a message arrives. Returns false both for a quit message, which is consumed
		// and copied into msg, and on interrupt.
		try {
			SGMsg msg2 = queueMsg.take();
			msg.message = msg2.message;
			msg.oParam = msg2.oParam;
			msg.lParam = msg2.lParam;
			if (msg.message != SGMsg.MSG_QUIT) {
				return true;
			}
			return false;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * 查看队列消息.
	 * 
	 * <pre>
	 * 不会等待直接获取一条队列消息.
	 * </pre>
	 * 
	 * @param msg
	 *            消息对象.
	 * @return 返回TRUE查看消息成功, 返回FALSE查看消息失败.
	 */
	public boolean peekMsg(SGMsg msg) {
		// Leaves the message in the queue. Returns false when the queue is empty, with msg
		// untouched, or when a quit message is at the head.
		SGMsg msg2 = queueMsg.peek();

		if (msg2 != null) {
			msg.message = msg2.message;
			msg.oParam = msg2.oParam;
			msg.lParam = msg2.lParam;
			return msg.message != SGMsg.MSG_QUIT;
		}

		return false;
	}
}
