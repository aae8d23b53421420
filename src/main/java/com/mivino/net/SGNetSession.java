package com.mivino.net;

import java.net.SocketAddress;

public interface SGNetSession {

	/**
	 * This is the lower bound of the channel timer event range, so the range starts at zero rather
	 * than one. Fields of an interface are implicitly public static final. A compile-time constant
	 * like this is copied into the classes that read it, so changing the value takes effect only
	 * after those classes are recompiled.
	 */
	public final static int CHANNEL_MIN_TIMER_EVENT = 0;
	/**
	 * 2147483647 equals Integer.MAX_VALUE, which is 2^31 - 1. With the lower bound of 0, the range
	 * covers every non-negative int. An int can never exceed this bound, so a check against it
	 * alone rejects nothing. Only negative values fall outside the range.
	 */
	public final static int CHANNEL_MAX_TIMER_EVENT = 2147483647;

	/**
	 * 方法描述: 获得服务。
	 * 
	 * @return 返回服务。
	 */
	public SGNetService getService();

	/**
	 * 方法描述: 连接对象。
	 * 
	 * @param address
	 *            地址。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean connect(SocketAddress address);

	/**
	 * 方法描述: 连接对象。
	 * 
	 * @param address
	 *            地址。
	 * @param timeout
	 *            超时时间，单位为毫秒。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean connect(SocketAddress address, int timeout);

	/**
	 * 方法描述: 连接对象。
	 * 
	 * @param host
	 *            地址。
	 * @param port
	 *            端口。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean connect(String host, int port);

	/**
	 * 方法描述: 连接对象。
	 * 
	 * @param host
	 *            地址。
	 * @param port
	 *            端口。
	 * @param timeout
	 *            超时时间，单位为毫秒。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean connect(String host, int port, int timeout);

	/**
	 * 方法描述: 连接对象。
	 * 
	 * @param address
	 *            地址。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean connectTo(SocketAddress address);

	/**
	 * 方法描述: 连接对象。
	 * 
	 * @param host
	 *            地址。
	 * @param port
	 *            端口。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean connectTo(String host, int port);

	/**
	 * 方法描述: 断开连接。
	 * 
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean DisconnectTo();

	/**
	 * 方法描述: 延时连接对象。
	 * 
	 * @param address
	 *            地址。
	 * @param millis
	 *            延时时间，单位为毫秒。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean delayConnect(SocketAddress address, long millis);

	/**
	 * 方法描述: 延时连接对象。
	 * 
	 * @param address
	 *            地址。
	 * @param millis
	 *            延时时间，单位为毫秒。
	 * @param timeout
	 *            超时时间，单位为毫秒。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean delayConnect(SocketAddress address, long millis, int timeout);

	/**
	 * 方法描述: 延时连接对象。
	 * 
	 * @param host
	 *            地址。
	 * @param port
	 *            端口。
	 * @param millis
	 *            延时时间，单位为毫秒。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean delayConnect(String host, int port, long millis);

	/**
	 * 方法描述: 延时连接对象。
	 * 
	 * @param host
	 *            地址。
	 * @param port
	 *            端口。
	 * @param millis
	 *            延时时间，单位为毫秒。
	 * @param timeout
	 *            超时时间，单位为毫秒。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean delayConnect(String host, int port, long millis, int timeout);

	/**
	 * 方法描述: 关闭对象。
	 * 
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean close();

	/**
	 * 方法描述: 是否活跃。
	 * 
	 * @return 活跃则返回true, 不活跃则返回false。
	 */
	public boolean isActive();

	/**
	 * 方法描述: 是否已关闭。
	 * 
	 * @return 已关闭则返回true, 未关闭则返回false。
	 */
	public boolean isClosed();

	/**
	 * 方法描述: 是否已连接。
	 * 
	 * @return 已连接则返回true, 未连接则返回false。
	 */
	public boolean isConnected();

	/**
	 * 方法描述: 获得编号。
	 * 
	 * @return 返回编号。
	 */
	public int getId();

	/**
	 * 方法描述: 获得对象。
	 * 
	 * @param key
	 *            键。
	 * @return 返回对象。
	 */
	public Object getAttribute(Object key);

	/**
	 * 方法描述: 设置对象。
	 * 
	 * @param key
	 *            键。
	 * @param value
	 *            值。
	 * @return 返回对象。
	 */
	public Object setAttribute(Object key, Object value);

	/**
	 * 方法描述: 替换对象。
	 * 
	 * @param key
	 *            键。
	 * @param value
	 *            值。
	 * @return 返回对象。
	 */
	public Object replaceAttribute(Object key, Object value);

	/**
	 * 方法描述: 是否包含对应键的对象。
	 * 
	 * @param key
	 *            键。
	 * @return 包含则返回true, 不包含则返回false。
	 */
	public boolean containsAttribute(Object key);

	/**
	 * 方法描述: 删除对象。
	 * 
	 * @param key
	 *            键。
	 * @return 返回对象。
	 */
	public Object removeAttribute(Object key);

	/**
	 * 方法描述: 删除所有。
	 */
	public void removeAllAttribute();

	/**
	 * 方法描述: 投递接收数据请求。
	 * 
	 * @param size
	 *            投递尺寸。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean postReceive(int size);

	/**
	 * 方法描述: 获得接收流量。
	 * 
	 * @return 返回接收流量。
	 */
	public long getReadBytes();

	/**
	 * 方法描述: 获得接收消息数量。
	 * 
	 * @return 返回接收消息数量。
	 */
	public long getReadMessages();

	/**
	 * 方法描述: 获得发送流量。
	 * 
	 * @return 返回发送流量。
	 */
	public long getWrittenBytes();

	/**
	 * 方法描述: 获得发送消息数量。
	 * 
	 * @return 返回发送消息数量。
	 */
	public long getWrittenMessages();

	/**
	 * 方法描述: 获得本地地址。
	 * 
	 * @return 返回本地地址。
	 */
	public SocketAddress getLocalAddress();

	/**
	 * 方法描述: 获得远程地址。
	 * 
	 * @return 返回远程地址。
	 */
	public SocketAddress getRemoteAddress();

	/**
	 * 方法描述: 获得接收缓冲区的大小。
	 * 
	 * @return 返回接收缓冲区的大小。
	 */
	public int getReceiveBufferSize();

	/**
	 * 方法描述: 设置接收缓冲区的大小。
	 * 
	 * @param size
	 *            大小。
	 */
	public void setReceiveBufferSize(int size);

	/**
	 * 方法描述: 获得发送缓冲区的大小。
	 * 
	 * @return 返回发送缓冲区的大小。
	 */
	public int getSendBufferSize();

	/**
	 * 方法描述: 设置发送缓冲区的大小。
	 * 
	 * @param size
	 *            大小。
	 */
	public void setSendBufferSize(int size);

	/**
	 * 方法描述: 获得网络对象类型。
	 * 
	 * @return 网络对象类型。
	 */
	public SGSocketType getSocketType();

	/**
	 * 方法描述: 获得处理器。
	 * 
	 * @return 处理器。
	 */
	public SGNetHandler getHandler();

	/**
	 * 方法描述: 设置处理器。
	 * 
	 * @param handler
	 *            处理器。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean setHandler(SGNetHandler handler);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean send(byte[] data, int offset, int length);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @param timeout
	 *            超时。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean send(byte[] data, int offset, int length, long timeout);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param host
	 *            主机。
	 * @param port
	 *            端口。
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @return 返回发送结果。
	 */
	public int sendTo(String host, int port, byte[] data, int offset,
			int length);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param address
	 *            地址。
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @return 返回发送结果。
	 */
	public int sendTo(SocketAddress address, byte[] data, int offset, int length);

	/**
	 * 方法描述: 投递发送可信数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean sendRudp(int channel, byte[] data, int offset, int length);

	/**
	 * 方法描述: 投递发送可信数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @param averageSpeed
	 *            是否平均发送速度。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean sendRudp(int channel, byte[] data, int offset, int length,
			boolean averageSpeed);

	/**
	 * 方法描述: 投递发送可信数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @param averageSpeed
	 *            是否平均发送速度。
	 * @param timeout
	 *            超时时间，单位为毫秒。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean sendRudp(int channel, byte[] data, int offset, int length,
			boolean averageSpeed, long timeout);

	/**
	 * 方法描述: 投递发送可信数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @param timeout
	 *            超时。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean sendRudp(int channel, byte[] data, int offset, int length,
			long timeout);

	/**
	 * 方法描述: 投递发送可信数据请求。
	 * 
	 * @param channel
	 *            通道。
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean sendRudpTo(int channel, byte[] data, int offset, int length);

	/**
	 * 方法描述: 投递发送可信数据请求。
	 * 
	 * @param channel
	 *            通道。
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @param timeout
	 *            超时，单位为毫秒。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean sendRudpTo(int channel, byte[] data, int offset, int length,
			long timeout);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean send4(int type, byte[] data, int offset, int length);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @param timeout
	 *            超时时间。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean send4(int type, byte[] data, int offset, int length,
			long timeout);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @param crc
	 *            是否做CRC校验。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean send4(int type, byte[] data, int offset, int length,
			boolean crc);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @param crc
	 *            是否做CRC校验。
	 * @param compress
	 *            是否进行压缩。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean send4(int type, byte[] data, int offset, int length,
			boolean crc, boolean compress);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean send7(int type, byte[] data, int offset, int length);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @param timeout
	 *            超时时间。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean send7(int type, byte[] data, int offset, int length,
			long timeout);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @param timeout
	 *            超时时间。
	 * @param averageSpeed
	 *            是否平均发送速度。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean send7(int type, byte[] data, int offset, int length,
			long timeout, boolean averageSpeed);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @param timeout
	 *            超时时间。
	 * @param averageSpeed
	 *            是否平均发送速度。
	 * @param level
	 *            发送级别。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean send7(int type, byte[] data, int offset, int length,
			long timeout, boolean averageSpeed, boolean level);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean send7(int type, byte[] data, int offset, int length,
			boolean crc);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean send7(int type, byte[] data, int offset, int length,
			boolean crc, boolean compress);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @param timeout
	 *            超时时间。
	 * @param crc
	 *            是否做CRC校验。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean send4(int type, byte[] data, int offset, int length, long timeout, boolean crc);

	/**
	 * 方法描述: 投递发送数据请求。
	 * 
	 * @param data
	 *            投递数据的内容。
	 * @param offset
	 *            投递数据的偏移量。
	 * @param length
	 *            投递数据的长度。
	 * @param timeout
	 *            超时时间。
	 * @param crc
	 *            是否做CRC校验。
	 * @param compress
	 *            是否进行压缩。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean send4(int type, byte[] data, int offset, int length,
			long timeout, boolean crc, boolean compress);

	/**
	 * 方法描述: 设置定时器。
	 * 
	 * @param timerId
	 *            定时器编号。
	 * @param interval
	 *            时间间隔。
	 * @param data
	 *            数据。
	 * @param immediate
	 *            是否立刻激活。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean setTimer(int timerId, int interval, Object data,
			boolean immediate);

	/**
	 * 方法描述: 删除定时器。
	 * 
	 * @param timerId
	 *            定时器编号。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean killTimer(int timerId);

	/**
	 * 方法描述: 设置发送超时。
	 * 
	 * @param timeout
	 *            发送超时时间，单位为毫秒。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean setUnsendTimer(int timeout);

	/**
	 * 方法描述: 删除发送超时。
	 * 
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean killUnsendTimer();

	/**
	 * 方法描述: 设置接收超时。
	 * 
	 * @param timeout
	 *            接收超时时间，单位为毫秒。
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean setUnrecvTimer(int timeout);

	/**
	 * 方法描述: 删除接收超时。
	 * 
	 * @return 成功则返回true, 失败则返回false。
	 */
	public boolean killUnrecvTimer();

	/**
	 * 方法描述: 设置加密秘钥。
	 * 
	 * @param secretKey
	 *            加密秘钥。
	 * @return 成功则返回true, 失败则返回false。
	 */
	@Deprecated
	public boolean setSecretKey(byte[] secretKey);
}
