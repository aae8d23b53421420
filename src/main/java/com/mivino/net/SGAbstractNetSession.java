/*
 * Holds the state that every session kind shares and forwards each user call to the owning
 * service. Every network, timer, key and close call first checks the volatile isActive flag. When
 * that flag is false, the call returns false (or -1 for sendTo) without contacting the service.
 * The connect, send and timer overloads fill in defaults, build InetSocketAddress values or
 * prepend a small binary header. They then make one service call that does the real work. Traffic
 * counters, timestamps, attributes and the key copy are fields here, while subclasses implement
 * close0.
 */
package com.mivino.net;

import com.mivino.lang.SGByteStream;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;

/**
 * 网络会话和连接信道抽象类
 * 
 * <p>
 * <code>SGAbstractNetSession</code> 类是一个抽象类，本身不能实例化，只有衍生类可以。
 * </p>
 */
abstract class SGAbstractNetSession implements SGNetSession {
	/**
	 * Default buffer size in bytes: 1024 * 128 = 131072.
	 */
	final static int DEFAULT_BUFFER_LEN = 1024 * 128;

	/**
	 * Connect timeout in milliseconds (60000). Overloads that take no timeout use it, and connect
	 * uses it in place of any negative timeout.
	 */
	final static int DEFAULT_TIMEOUT = 60 * 1000;
	/**
	 * Channel state codes. A session starts at CHANNEL_Invalid in channelStatus, and nothing in
	 * this class moves it off that value.
	 */
	final static int CHANNEL_Invalid = -1;
	final static int CHANNEL_Ping = 0;
	final static int CHANNEL_StartConnect = 1;
	final static int CHANNEL_Connecting = 2;
	final static int CHANNEL_Connected = 3;
	final static int CHANNEL_Timeout = 4;
	final static int CHANNEL_WaitClose = 5;
	final static int CHANNEL_Closed = 6;

	/**
	 * Session id. It is also the whole of hashCode and equals, and its top 8 bits give
	 * getPoolIndex.
	 */
	int id = 0;
	int channelStatus = CHANNEL_Invalid;
	/**
	 * Traffic counters exposed by the getters below; this class only reads them.
	 */
	long readBytes = 0;
	long writtenBytes = 0;
	long readMessages = 0;
	long writtenMessages = 0;
	/**
	 * Set at construction and reset when setUnrecvTimer or setUnsendTimer arms its timer, so idle
	 * time is measured from that point.
	 */
	long lastRecvTime = System.currentTimeMillis();
	long lastSendTime = System.currentTimeMillis();
	int noticeLen = 0;
	/**
	 * Checked at the start of each network call. It is volatile so that a change made on one
	 * thread is seen by the others.
	 */
	volatile boolean isActive = true;
	/**
	 * Per-session attribute store. close clears it before the service disposes of the session.
	 * Because it is a plain HashMap, setAttribute and replaceAttribute behave the same.
	 */
	final HashMap<Object,Object> mapAttribute = new HashMap<Object,Object>();
	SGNetHandler handler = null;
	/**
	 * Private copy made by setSecretKey; null until then.
	 */
	byte[] secretKey = null;
	/** 宿主服务对象的引用 */
	final SGAbstractNetService service;

	/**
	 * 构造函数.
	 * 
	 * @param service
	 *            宿主服务对象的引用
	 * @param sessionId
	 *            会话ID
	 */
	public SGAbstractNetSession(SGAbstractNetService service, int sessionId) {
		this.service = service;
		this.id = sessionId;
	}

	/**
	 * 得到会话所在服务的序号
	 * 
	 * @return 会话所在服务的序号
	 */
	public int getPoolIndex() {
		// The unsigned shift keeps only the top 8 bits, so the result is 0 to 255 even for
		// negative ids. For example, id 0x03000010 gives 3.
		return id >>> 24;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		// Two sessions are equal when their ids match, which is consistent with hashCode. Any
		// other kind of object falls back to Object identity comparison.
		return (obj instanceof SGAbstractNetSession) ? (this.id == ((SGAbstractNetSession) obj).id) : super.equals(obj);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public SGNetService getService() {
		return service;
	}

	@Override
	public SGNetHandler getHandler() {
		return handler;
	}

	@Override
	public boolean setHandler(SGNetHandler newHandler) {
		// Replaces the handler unconditionally, even on an inactive session, and always reports
		// success.
		this.handler = newHandler;
		boolean ret = true;

		return ret;
	}

	@Override
	public boolean connect(String target, int port) {
		return connect(new InetSocketAddress(target, port), DEFAULT_TIMEOUT);
	}

	@Override
	public boolean connect(SocketAddress target) {
		return connect(target, DEFAULT_TIMEOUT);
	}

	@Override
	public boolean connect(String target, int port, int connectTimeoutInMillis) {
		return connect(new InetSocketAddress(target, port), connectTimeoutInMillis);
	}

	@Override
	public boolean connect(SocketAddress target, int connectTimeoutInMillis) {
		boolean ret = false;

		if (isActive) {
			// A negative timeout becomes DEFAULT_TIMEOUT, while zero and positive values are
			// passed as given.
			ret = service.connect(this, target, connectTimeoutInMillis < 0 ? DEFAULT_TIMEOUT : connectTimeoutInMillis);
		}

		return ret;
	}

	@Override
	public boolean delayConnect(String target, int port, long delay) {
		return delayConnect(new InetSocketAddress(target, port), delay);
	}

	@Override
	public boolean delayConnect(String target, int port, long delay, int connectTimeoutInMillis) {
		return delayConnect(new InetSocketAddress(target, port), delay, connectTimeoutInMillis);
	}

	@Override
	public boolean delayConnect(SocketAddress target, long delay) {
		return delayConnect(target, delay, DEFAULT_TIMEOUT);
	}

	@Override
	public boolean delayConnect(SocketAddress target, long delay, int connectTimeoutInMillis) {
		boolean ret = false;

		if (isActive) {
			// Unlike connect, this does not check the timeout for negative values. The service
			// takes the timeout argument before the delay.
			ret = service.delayConnect(this, target, connectTimeoutInMillis, delay);
		}

		return ret;
	}

	@Override
	public boolean connectTo(SocketAddress target) {
		boolean ret = false;

		if (isActive) {
			ret = service.connectTo(this, target);
		}

		return ret;
	}

	@Override
	public boolean connectTo(String target, int port) {
		return connectTo(new InetSocketAddress(target, port));
	}

	@Override
	public boolean DisconnectTo() {
		boolean ret = false;

		if (isActive) {
			ret = service.DisconnectTo(this);
		}

		return ret;
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public boolean send(byte[] buf, int offset, int len) {
		boolean ret = false;

		if (isActive) {
			ret = service.send(this, buf, offset, len);
		}

		return ret;
	}

	@Override
	public boolean send(byte[] buf, int offset, int len, long delay) {
		boolean ret = false;

		if (isActive) {
			ret = service.send(this, buf, offset, len, delay);
		}

		return ret;
	}

	//
	// 保留接口
	//
	@Override
	@Deprecated
	public boolean send4(int cmd, byte[] buf, int offset, int len) {
		// Legacy framing. It defaults to no encryption and to a buffer that has 4 spare bytes
		// before the payload.
		return send4(cmd, buf, offset, len, false);
	}

	@Override
	@Deprecated
	public boolean send4(int cmd, byte[] buf, int offset, int len, boolean encrypt) {
		return send4(cmd, buf, offset, len, encrypt, true);
	}

	@Override
	@Deprecated
	public boolean send4(int cmd, byte[] buf, int offset, int len, boolean encrypt, boolean have4BytesSpace) {
		boolean ret = false;

		if (isActive) {
			// The frame is cmd (2 bytes), payload length (2 bytes), then the payload. With
			// reserved space, buf[offset..offset+3] is overwritten and the payload must start at
			// offset+4. len counts the payload only, so len 10 sends 14 bytes.
			if (have4BytesSpace) {
				if (encrypt) {
					// encryptData runs on the payload before the header is written, so the header
					// bytes are never passed to it.
					encryptData(buf, offset + 4, len);
				}

				SGByteStream.writeUShort(buf, offset, cmd);
				SGByteStream.writeUShort(buf, offset + 2, len);
				ret = service.send(this, buf, offset, len + 4);
			} else {
				// Here encryptData works on the caller's array in place, before the data is copied
				// into a new buffer len + 4 long.
				if (encrypt) {
					encryptData(buf, offset, len);
				}

				byte[] buffer = new byte[len + 4];
				System.arraycopy(buf, offset, buffer, 4, len);

				SGByteStream.writeUShort(buffer, 0, cmd);
				SGByteStream.writeUShort(buffer, 2, len);
				ret = service.send(this, buffer, 0, len + 4);
			}
		}

		return ret;
	}

	@Override
	@Deprecated
	public boolean send4(int cmd, byte[] buf, int offset, int len, long delay) {
		return send4(cmd, buf, offset, len, delay, false);
	}

	@Override
	@Deprecated
	public boolean send4(int cmd, byte[] buf, int offset, int len, long delay, boolean encrypt) {
		return send4(cmd, buf, offset, len, delay, encrypt, true);
	}

	@Override
	@Deprecated
	public boolean send4(int cmd, byte[] buf, int offset, int len, long delay, boolean encrypt, boolean have4BytesSpace) {
		boolean ret = false;

		// Same framing as the non-delayed send4, with delay passed through to the service.
		if (!isActive) {
		} else if (have4BytesSpace) {
			if (encrypt) {
				encryptData(buf, offset + 4, len);
			}

			SGByteStream.writeUShort(buf, offset, cmd);
			SGByteStream.writeUShort(buf, offset + 2, len);
			ret = service.send(this, buf, offset, len + 4, delay);
		} else {
			if (encrypt) {
				encryptData(buf, offset, len);
			}

			byte[] buffer = new byte[len + 4];
			System.arraycopy(buf, offset, buffer, 4, len);

			SGByteStream.writeUShort(buffer, 0, cmd);
			SGByteStream.writeUShort(buffer, 2, len);
			ret = service.send(this, buffer, 0, len + 4, delay);
		}

		return ret;
	}

	@Override
	@Deprecated
	public boolean send7(int cmd, byte[] buf, int offset, int len) {
		return send7(cmd, buf, offset, len, false);
	}

	@Override
	@Deprecated
	public boolean send7(int cmd, byte[] buf, int offset, int len, boolean encrypt) {
		return send7(cmd, buf, offset, len, encrypt, true);
	}

	@Override
	@Deprecated
	public boolean send7(int cmd, byte[] buf, int offset, int len, boolean encrypt, boolean have7BytesSpace) {
		boolean ret = false;

		if (isActive) {
			// The frame is total length (2 bytes, len + 7), encrypt flag (1 byte), cmd (2 bytes),
			// payload length (2 bytes), then the payload. For len 10, offset gets 17, offset+2 the
			// flag, offset+3 cmd and offset+5 gets 10. In total, 17 bytes go out.
			if (have7BytesSpace) {
				if (encrypt) {
					encryptData(buf, offset + 7, len);
				}

				SGByteStream.writeUShort(buf, offset, len + 7);
				SGByteStream.writeBool(buf, offset + 2, encrypt);
				SGByteStream.writeUShort(buf, offset + 3, cmd);
				SGByteStream.writeUShort(buf, offset + 5, len);
				ret = service.send(this, buf, offset, len + 7);
			} else {
				// Without reserved space, the caller's buf is passed to encryptData in place. It
				// is then copied behind a fresh 7-byte header.
				if (encrypt) {
					encryptData(buf, offset, len);
				}

				byte[] buffer = new byte[len + 7];
				System.arraycopy(buf, offset, buffer, 7, len);

				SGByteStream.writeUShort(buffer, 0, len + 7);
				SGByteStream.writeBool(buffer, 2, encrypt);
				SGByteStream.writeUShort(buffer, 3, cmd);
				SGByteStream.writeUShort(buffer, 5, len);
				ret = service.send(this, buffer, 0, len + 7);
			}
		}

		return ret;
	}

	@Override
	@Deprecated
	public boolean send7(int cmd, byte[] buf, int offset, int len, long delay) {
		return send7(cmd, buf, offset, len, delay, false);
	}

	@Override
	@Deprecated
	public boolean send7(int cmd, byte[] buf, int offset, int len, long delay, boolean encrypt) {
		return send7(cmd, buf, offset, len, delay, encrypt, true);
	}

	@Override
	@Deprecated
	public boolean send7(int cmd, byte[] buf, int offset, int len, long delay, boolean encrypt, boolean have7BytesSpace) {
		boolean ret = false;

		// Delayed variant of the 7-byte framing; only the final service call differs.
		if (!isActive) {
		} else if (have7BytesSpace) {
			if (encrypt) {
				encryptData(buf, offset + 7, len);
			}

			SGByteStream.writeUShort(buf, offset, len + 7);
			SGByteStream.writeBool(buf, offset + 2, encrypt);
			SGByteStream.writeUShort(buf, offset + 3, cmd);
			SGByteStream.writeUShort(buf, offset + 5, len);
			ret = service.send(this, buf, offset, len + 7, delay);
		} else {
			if (encrypt) {
				encryptData(buf, offset, len);
			}

			byte[] buffer = new byte[len + 7];
			System.arraycopy(buf, offset, buffer, 7, len);

			SGByteStream.writeUShort(buffer, 0, len + 7);
			SGByteStream.writeBool(buffer, 2, encrypt);
			SGByteStream.writeUShort(buffer, 3, cmd);
			SGByteStream.writeUShort(buffer, 5, len);
			ret = service.send(this, buffer, 0, len + 7, delay);
		}

		return ret;
	}

	@Override
	public boolean sendRudp(int cmd, byte[] buf, int offset, int len) {
		// Defaults encrypt to false and goes through the deprecated overload below.
		return sendRudp(cmd, buf, offset, len, false);
	}

	@Override
	public boolean sendRudpTo(int cmd, byte[] buf, int offset, int len) {
		// Passes false as the last service argument, whereas the sendRudp overloads pass true.
		return isActive ? service.sendRudp(this, cmd, buf, offset, len, false) : false;
	}

	@Override
	@Deprecated
	public boolean sendRudp(int cmd, byte[] buf, int offset, int len, boolean encrypt) {
		boolean ret = false;

		if (!isActive) {
		} else {
			if (encrypt) {
				encryptData(buf, offset, len);
			}

			ret = service.sendRudp(this, cmd, buf, offset, len, true);
		}

		return ret;
	}

	@Override
	public boolean sendRudp(int cmd, byte[] buf, int offset, int len, long delay) {
		return sendRudp(cmd, buf, offset, len, false, delay);
	}

	@Override
	public boolean sendRudpTo(int cmd, byte[] buf, int offset, int len, long delay) {
		return isActive ? service.sendRudp(this, cmd, buf, offset, len, delay, false) : false;
	}

	@Override
	@Deprecated
	public boolean sendRudp(int cmd, byte[] buf, int offset, int len, boolean encrypt, long delay) {
		boolean ret = false;

		if (!isActive) {
		} else {
			if (encrypt) {
				encryptData(buf, offset, len);
			}

			ret = service.sendRudp(this, cmd, buf, offset, len, delay, true);
		}

		return ret;
	}

	@Override
	public int sendTo(SocketAddress target, byte[] buf, int offset, int len) {
		// When inactive, returns -1 without contacting the service; otherwise it returns the
		// service's int result.
		return isActive ? service.sendTo(this, target, buf, offset, len) : -1;
	}

	@Override
	public int sendTo(String target, int port, byte[] buf, int offset, int len) {
		// The address is built only when the session is active. An inactive session returns -1
		// before any host name lookup happens.
		return isActive ? sendTo(new InetSocketAddress(target, port), buf, offset, len) : -1;
	}

	@Override
	public long getReadBytes() {
		return this.readBytes;
	}

	@Override
	public long getWrittenBytes() {
		return this.writtenBytes;
	}

	@Override
	public long getReadMessages() {
		return this.readMessages;
	}

	@Override
	public long getWrittenMessages() {
		return this.writtenMessages;
	}

	@Override
	public boolean postReceive(int noticeLen) {
		boolean ret = false;

		if (isActive) {
			ret = service.postReceive(this, noticeLen);
		}

		return ret;
	}

	@Override
	public boolean setTimer(int event, int milliseconds, Object data, boolean oneShot) {
		boolean ret = false;

		if (isActive) {
			ret = service.setChannelTimer(this, event, milliseconds, data, oneShot);
		}

		return ret;
	}

	@Override
	public boolean setUnrecvTimer(int milliseconds) {
		boolean ret = false;

		if (!isActive) {
		} else {
			// Reset before arming, so the unreceived-data timer counts from this call rather than
			// from construction or an earlier receive.
			lastRecvTime = System.currentTimeMillis();
			ret = service.setChannelUnrecvTimer(this, milliseconds);
		}

		return ret;
	}

	@Override
	public boolean setUnsendTimer(int milliseconds) {
		boolean ret = false;

		if (!isActive) {
		} else {
			// Reset before arming, so the unsent-data timer counts from this call.
			lastSendTime = System.currentTimeMillis();
			ret = service.setChannelUnsendTimer(this, milliseconds);
		}

		return ret;
	}

	@Override
	public boolean killTimer(int event) {
		boolean ret = false;

		if (isActive) {
			ret = service.killChannelTimer(this, event);
		}

		return ret;
	}

	@Override
	public boolean killUnrecvTimer() {
		boolean ret = false;

		if (isActive) {
			ret = service.killChannelUnrecvTimer(this);
		}

		return ret;
	}

	@Override
	public boolean killUnsendTimer() {
		boolean ret = false;

		if (isActive) {
			ret = service.killChannelUnsendTimer(this);
		}

		return ret;
	}

	@Override
	public Object setAttribute(Object key, Object value) {
		// Returns the previous value for key, or null if there was none.
		return mapAttribute.put(key, value);
	}

	@Override
	public Object getAttribute(Object key) {
		return mapAttribute.get(key);
	}

	@Override
	public Object removeAttribute(Object key) {
		return mapAttribute.remove(key);
	}

	@Override
	public void removeAllAttribute() {
		mapAttribute.clear();
	}

	@Override
	public Object replaceAttribute(Object key, Object value) {
		return mapAttribute.put(key, value);
	}

	@Override
	public boolean containsAttribute(Object key) {
		return mapAttribute.containsKey(key);
	}

	@Override
	public boolean setSecretKey(byte[] key) {
		boolean ret = false;

		if (isActive) {
			// Stores a copy, so later changes to the caller's array do not affect the session. A
			// null key throws NullPointerException.
			secretKey = new byte[key.length];
			System.arraycopy(key, 0, secretKey, 0, key.length);
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean close() {
		boolean ret = false;

		if (!isActive) {
		} else {
			// Attributes are cleared before dispose is called, and only while the session is
			// active. An inactive session returns false and keeps its attributes.
			removeAllAttribute();
			ret = getService().dispose(this);

		}
		return ret;
	}

	private void encryptData(byte[] buf, int offset, int len) {
	}

	/**
	 * Subclass hook for closing the underlying channel; nothing in this class calls it.
	 */
	abstract boolean close0();
}
