/*
 * Implements a reliable-UDP session on top of a socket session: reliable data is cut into 512-byte
 * packages that stay in a send list until acknowledged, and unreliable data is framed and sent at
 * once. Incoming datagrams arrive through NetHandler, which delivers unreliable packages on the
 * spot and queues everything else for a processing thread that calls processReceiveBuffer. That
 * method dispatches ping responses, connect responses, acks and data packages. Data packages wait
 * in a map keyed by package id until processHasReadyData hands them out in order, while
 * modifyPkgIdArray and getAck track what to acknowledge. udpSend paces sending and resending and
 * is driven by processSendBuffer and by every incoming ack. Send-side state is guarded by
 * sendLocker and receive-side state by recvLocker.
 */
package com.mivino.net;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGUByte;
import com.mivino.util.SGAssert;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * UDP连接
 */
class SGNetRudpConnectorSession extends SGAbstractNetRudpSession {

	/**
	 * Holds one acknowledgement, either decoded from the wire or built for sending. lastProcessId
	 * is the highest id received in order, and 4294967295 means no such part is present. Ids
	 * received out of order are carried either as a list of up to 17 ids or as a bitmap of up to
	 * 68 bytes counted from minPkgId.
	 */
	class AckInfo {
		/**
		 * Left at 4294967295 when getAck only acknowledges the single package, so sendAck writes
		 * no list and the peer removes just that pkgId.
		 */
		long lastProcessId = 4294967295L;
		boolean storeByBits = false;
		long minPkgId = 0;
		int bitsArraySize = 0;
		int pkgArraySize = 0;
		/**
		 * Capacity 17 caps both the decoded list and the copy made in getAck; bits2Array stops
		 * filling once it is full.
		 */
		long[] recvPkgIdArray = new long[17];
		/**
		 * 68 bytes give 544 bits after minPkgId, which covers the span limit of under 543 that
		 * getAck checks before choosing the bitmap.
		 */
		byte[] bitsArray = new byte[68];
	}

	// 解析接收的数据包
	class NetHandler extends SGNetHandlerAdapter {

		@Override
		public int onReceive(SGNetError error, SGNetSession session, byte[] buffer, int len) {
			// Both receive callbacks share handle; onReceive passes a null remote, which the cast
			// to InetSocketAddress below accepts.
			handle(error, session, buffer, len, null);
			return len;
		}

		@Override
		public void onReceiveFrom(SGNetError error, SGNetSession session, byte[] buffer, int len,
				SocketAddress remote) {
			handle(error, session, buffer, len, remote);
		}

		/**
		 * Works only while the session is active. Receive time and byte count are updated for
		 * every datagram, including ones dropped afterwards.
		 */
		private void handle(SGNetError error, SGNetSession session, byte[] buffer, int len,
				SocketAddress remote) {
			if (isActive()) {
				lastRecvTime = System.currentTimeMillis();
				readBytes += len;
				// A 0xFF datagram of at least 6 bytes whose command word is not 0x0100 (ack) or
				// 0x0104 (connect response) may be an unreliable package and is parsed here on the
				// network thread. Anything else, including acks, connect responses, reliable data
				// and ping replies, falls through to the queue.
				if (SGUByte.byte2UByte(buffer[0]) == 0xFF) {
					if (len < 6) {
						return;
					}
					int subcmd = SGByteStream.readUShort(buffer, 4);
					if (subcmd != 0x0100 && subcmd != 0x0104) {
						// Skips the leading 0xFF marker, so the fixed head is read from the second
						// byte on.
						SGByteStream os = new SGByteStream(buffer, 1, len - 1, true);
						FixedHead fixedHead = new FixedHead();
						if (!readFixedHead(os, fixedHead)) {
							return;
						}

						// 不可靠数据包直接处理
						if (fixedHead.mask == 6) {
							// The pdulen in the head must equal the datagram length, because
							// senders patch the total length into it. An unreliable package
							// failing this check, or one without connection ids, is dropped and
							// not queued.
							if ((fixedHead.pdulen == len) && fixedHead.isUsedConnId) {
								SGAssert
										.isTrue(fixedHead.localConnId == remoteConnId);
								// Payload length comes from the head's len field and is read
								// straight after the fixed head.
								byte[] recvData = new byte[fixedHead.len];
								os.readBytes(recvData, 0, fixedHead.len);
								getRudpService().onHandleData(
										SGNetRudpConnectorSession.this, fixedHead.cmd,
										recvData);
							}
							return;
						}
					}
				}

				// 其余数据放入接收队列,由处理线程处理
				ReceiverBuffer recvBuffer = new ReceiverBuffer();
				recvBuffer.session = SGNetRudpConnectorSession.this;
				recvBuffer.udpSession = (SGAbstractNetSocketSession) session;
				recvBuffer.remoteAddress = (InetSocketAddress) remote;
				// The bytes are copied so that the queued entry does not share the array handed to
				// the callback.
				recvBuffer.buffer = new byte[len];
				System.arraycopy(buffer, 0, recvBuffer.buffer, 0, len);
				getPoolInfo().lstRecvBuffer.offer(recvBuffer);
			}
		}
	};

	/**
	 * The constructor installs this handler on udpSession only for sessions that own their socket
	 * session.
	 */
	private final NetHandler netHandler = new NetHandler();

	// rudp自身需要处理的数据的控制信息
	private final UdpSendControl sendCtrl = new UdpSendControl();
	/**
	 * sendCtrl is only touched under sendLocker and recvCtrl only under recvLocker. Callbacks such
	 * as onHandleData, onConnectError and onConnectSend run while one of these locks is held.
	 */
	private final UdpRecvControl recvCtrl = new UdpRecvControl();

	private final ReentrantLock sendLocker = new ReentrantLock();
	private final ReentrantLock recvLocker = new ReentrantLock();

	// 网络连接上的属性与连接相关
	final SGAbstractNetSocketSession udpSession;
	/**
	 * Destination for sendTo when isAccpetorSessionCreate is true. processPingResponse casts it to
	 * InetSocketAddress, so it must already be set to one before a ping reply arrives.
	 */
	SocketAddress remoteAddress = null;

	// 建立连接时需要的参数
	long connectTimeout = 0;
	long connectFirstSendTime = 0;
	long connectLastSendTime = 0;

	// 连接断开判断时间,发送的包超过这个时间没有得到确认就认为连接断开
	long breakTime = 18000L;

	// 远端地址分配的会话id，用于连接确定
	int remoteConnId = 0;

	// udp连接的类别
	short channelType = 0;

	/**
	 * When true, the socket session is shared and not owned. Every send then goes through
	 * sendTo(remoteAddress), close0 leaves udpSession alive, no handler is installed, and
	 * processUdpConnectRequest asserts this flag.
	 */
	boolean isAccpetorSessionCreate = false;

	// 连接请求中使用的验证key
	String keyString = UUID.randomUUID().toString().replace("-", "");

	SGNetRudpAcceptorSession acceptorSession = null;

	public SGNetRudpConnectorSession(SGAbstractNetService rudpService, int id,
			SGAbstractNetSocketSession udpSession,
			boolean isAccpetorSessionCreate) {
		super(rudpService, id);
		
		this.isAccpetorSessionCreate = isAccpetorSessionCreate;
		this.udpSession = udpSession;
		if (!this.isAccpetorSessionCreate) {
			// Only an owned socket session routes its datagrams into this session's NetHandler.
			this.udpSession.setHandler(netHandler);
		}
	}

	@Override
	boolean close0() {
		if (!isAccpetorSessionCreate) {
			// The socket session is disposed only when this session owns it.
			udpSession.getService().dispose(udpSession);
		}
		sendLocker.lock();
		try {
			// Pending unacknowledged packages and buffered received packages are discarded under
			// their own locks. Nothing queued here is sent or delivered after close.
			sendCtrl.lstSendBuffer.clear();
		} finally {
			sendLocker.unlock();
		}
		recvLocker.lock();
		try {
			recvCtrl.mapRecvBuffer.clear();
		} finally {
			recvLocker.unlock();
		}
		channelStatus = -1;
		
		return true;
	}

	@Override
	public SocketAddress getLocalAddress() {
		return udpSession.getLocalAddress();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return udpSession.getRemoteAddress();
	}

	@Override
	public SGSocketType getSocketType() {
		return SGSocketType.RUDP;
	}

	/**
	 * Reliable data is only queued here, and transmission happens later in udpSend. For example,
	 * len 1300 gives pkgCount 3 with package sizes 512, 512 and 276. Mask flag 1 asks for an ack
	 * (see getAck), flag 2 marks the first package and flag 3 the last. A len of 0 queues nothing
	 * and still returns true.
	 */
	boolean send0(int cmd, byte[] buf, int offset, int len, boolean isArrived) {
		if (isArrived) {
			// 可靠的包需要加入发送缓冲区
			sendLocker.lock();
			try {
				int pkgCount = 0;
				if (len % 512 == 0)
					pkgCount = len / 512;
				else
					pkgCount = len / 512 + 1;

				for (int i = 0; i < pkgCount; i++) {
					UdpPackage udpPkg = new UdpPackage();
					udpPkg.isUsedConnId = true;
					udpPkg.localConnId = getId();
					udpPkg.remoteConnId = remoteConnId;
					udpPkg.mask = setMask(udpPkg.mask, 1, true);
					udpPkg.mask = setMask(udpPkg.mask, 2, i == 0);
					udpPkg.mask = setMask(udpPkg.mask, 3, i == (pkgCount - 1));
					udpPkg.isMore = false;

					udpPkg.cmd = cmd;
					udpPkg.pkgCount = pkgCount;
					// Every package takes its own id from getPkgSequence, and multi-package
					// messages are later reassembled by consecutive ids starting at the first one.
					udpPkg.pkgId = getPkgSequence();
					udpPkg.buffer = new byte[i == pkgCount - 1 ? len
							- i * 512 : 512];
					System.arraycopy(buf, i * 512 + offset,
							udpPkg.buffer, 0, udpPkg.buffer.length);
					sendCtrl.lstSendBuffer.addLast(udpPkg);
				}

				// Clearing isCanSend lets removePkgFromSendBuffer fire onConnectSend once when the
				// list drains again.
				if (pkgCount > 0) {
					// 发送缓冲区中有待确认的数据
					sendCtrl.isCanSend = false;
				}
			} finally {
				sendLocker.unlock();
			}
		} else {
			// 数据过长时直接丢弃
			if ((len + 64) >= 2048) {
				return false;
			}

			// 不可靠包直接发送
			SGMemoryStream os = new SGMemoryStream();
			os.init();
			os.writeUByte((short) 0xFF);
			os.writeUShort(0);// pdulen
			os.writeBool(false);// isMore
			os.writeUShort(cmd);
			os.writeUShort(len);
			os.writeBool(true);// isUsedConnId
			os.writeInt(getId()); // src
			os.writeInt(remoteConnId); // dst
			// pkgId 0xFFFFFFFF together with mask 6 marks the package as unreliable. NetHandler
			// delivers it without queueing, and getAck never acknowledges that id.
			os.writeUInt(0xFFFFFFFFL); // pkgId
			os.writeInt(6); // mask
			os.writeUShort(1); // pkgcount
			if (len > 0) {
				os.writeBytes(buf, offset, len);
			}
			// Patches pdulen, just after the marker byte, with the total frame length, which
			// receivers compare against the datagram length.
			SGByteStream.writeUShort(os.getData(), os.getOffset() + 1, os.tell());
			boolean result = true;
			if (isAccpetorSessionCreate) {
				result = udpSession.sendTo(remoteAddress, os.getData(),
						os.getOffset(), os.tell()) != -1;
			} else {
				result = udpSession.send(os.getData(), os.getOffset(), os
						.tell());
			}
			// The byte count and send time are updated whether or not the send succeeded.
			writtenBytes += os.tell();
			lastSendTime = System.currentTimeMillis();

			return result;
		}

		return true;
	}

	/**
	 * Sends a short 0xA2 0xFF datagram carrying the socket session id and this session's id.
	 * processPingResponse matches the 0xA3 reply against these same two ids.
	 */
	boolean sendUDPPingEvent() {
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		os.writeUByte((short) 0xA2);
		os.writeUByte((short) 0xFF);
		os.writeInt(udpSession.getId());// 数据传送通道的id
		os.writeInt(getId());// rudp channel session id
		lastSendTime = System.currentTimeMillis();
		writtenBytes += os.tell();

		return isAccpetorSessionCreate ? udpSession.sendTo(remoteAddress, os
				.getData(), os.getOffset(), os.tell()) != -1
				: udpSession.send(os
						.getData(), os.getOffset(), os.tell());
	}

	// 回复连接请求的响应,并确认收到的请求包
	void processUdpConnectRequest(int mask, long pkgId, int recvlen, byte[] key) {
		// Runs only on acceptor-created sessions. It queues a reliable connect response with
		// command 260 whose 16-byte body (peer id, own id, 2000, breakTime) matches what
		// processConnectResponse reads on the other side.
		SGAssert.isTrue(isAccpetorSessionCreate);

		UdpPackage udpPkg = new UdpPackage();
		udpPkg.isUsedConnId = true;
		udpPkg.localConnId = getId();
		udpPkg.remoteConnId = remoteConnId;
		udpPkg.mask = setMask(udpPkg.mask, 1, true);
		udpPkg.mask = setMask(udpPkg.mask, 2, true);
		udpPkg.mask = setMask(udpPkg.mask, 3, true);
		udpPkg.isMore = false;

		udpPkg.cmd = 260;
		udpPkg.pkgCount = 1;
		udpPkg.pkgId = getPkgSequence();
		udpPkg.buffer = new byte[16];
		SGByteStream.writeInt(udpPkg.buffer, 0, remoteConnId);// 远端会话ID
		SGByteStream.writeInt(udpPkg.buffer, 4, getId());// 本地会话ID
		SGByteStream.writeInt(udpPkg.buffer, 8, 2000);// msgLstProcLimit
		SGByteStream.writeInt(udpPkg.buffer, 12, (int) breakTime);// breakTime

		sendLocker.lock();
		try {
			sendCtrl.lstSendBuffer.addLast(udpPkg);
		} finally {
			sendLocker.unlock();
		}

		recvLocker.lock();
		try {
			// Moving last_preocess_id and last_inorder_id up to the request's id makes later data
			// count as in order from there.
			if (recvCtrl.last_preocess_id < pkgId) {
				recvCtrl.last_preocess_id = pkgId;
			}
			recvCtrl.last_inorder_id = recvCtrl.last_preocess_id;
			// The request carries no connection ids, so the ack goes out with command 259,
			// isUsedConnId false and the request's key in their place.
			sendAck(259, mask, pkgId, recvlen, 1,
					false, key, false);
		} finally {
			recvLocker.unlock();
		}
	}

	SGNetHandler getNetHandler() {
		return netHandler;
	}

	/**
	 * Dispatches on the first byte: 163 (0xA3) is a ping reply and 255 is a framed package, which
	 * is further split by the command word at offset 4. 256 is an ack, 260 a connect response, and
	 * anything else a data package. A 0xFF buffer shorter than 6 bytes or an unknown first byte
	 * yields false.
	 */
	@Override
	boolean processReceiveBuffer(ReceiverBuffer recvBuffer) {
		boolean result = false;

		SGUByte cmd = new SGUByte(recvBuffer.buffer[0]);
		switch (cmd.valueOfUByte()) {
		case 163:
			result = processPingResponse(recvBuffer);
			break;

		case 255:
			if (recvBuffer.buffer.length >= 6) {
				int subcmd = SGByteStream.readUShort(
						recvBuffer.buffer, 4);
				switch (subcmd) {
				case 256:
					result = processPkgheadResponse(recvBuffer);
					break;

				case 260:
					result = processConnectResponse(recvBuffer);
					break;

				default:
					// 一般的数据包
					result = processUdpData(recvBuffer);
					break;
				}
			}
			break;

		default:
			// 不应出现的命令
			SGAssert.isFalse(true);
			break;
		}

		return result;
	}

	@Override
	boolean processSendBuffer() {
		// udpSend requires sendLocker to be held. A result of -1 means a package stayed
		// unacknowledged longer than breakTime, and it is reported here as false.
		sendLocker.lock();
		try {
			return udpSend() != -1;
		} finally {
			sendLocker.unlock();
		}
	}

	@Override
	/**
	 * 按包序号顺序处理接收缓存中的数据,直到缺少下一个包
	 */
	boolean processHasReadyData() {
		// Returns false only when a multi-package message has been incomplete for at least 20
		// seconds. Otherwise it returns true, including when the session is inactive or the next
		// id is missing. count limits the loop to the number of buffered packages.
		boolean ret = true;
		long waitingprocessPkgId;
		UdpPackage udpPkg;

		recvLocker.lock();
		try {
			if (!isActive) {
				return true;
			}

			int count = recvCtrl.mapRecvBuffer.size();
			while (count > 0) {
				waitingprocessPkgId = recvCtrl.last_preocess_id + 1;
				SGAssert.isTrue(waitingprocessPkgId <= MAX_UDP_SEQUENCE);

				udpPkg = recvCtrl.mapRecvBuffer.get(waitingprocessPkgId);
				if (udpPkg == null) {
					return ret;
				}

				int cmd = udpPkg.cmd;
				int pkgCount = udpPkg.pkgCount;

				// A package whose pkgCount is not 1 is taken as the first of a message made of
				// pkgCount consecutive ids. Nothing is delivered until all of them are buffered.
				if (pkgCount != 1) {
					boolean dataReady = true;
					long key = 0;
					long minPkgId = waitingprocessPkgId;
					int i = 0, len = 0;
					// The wait clock starts the first time an incomplete message is seen and is
					// reset once a message is assembled.
					if (recvCtrl.waiting_exec_time == 0) {
						recvCtrl.waiting_exec_time = System.currentTimeMillis();
					}
					for (i = 0; i < pkgCount; i++) {
						key = 0;
						// Ids past MAX_UDP_SEQUENCE continue at 255. With minPkgId =
						// MAX_UDP_SEQUENCE - 1, i = 1 gives MAX_UDP_SEQUENCE and i = 2 gives 2 - 1
						// - 1 + 255 = 255.
						if ((i + minPkgId) > MAX_UDP_SEQUENCE) {
							// 超过0xffffff00后pkgid循环到255
							key = (i + minPkgId - MAX_UDP_SEQUENCE);
							key = key - 1 + 255;// 0xff
						} else {
							key = (i + minPkgId);
						}

						udpPkg = recvCtrl.mapRecvBuffer.get(key);
						if (udpPkg == null) {
							dataReady = false;
							break;
						} else {
							len += udpPkg.buffer.length;
						}
					}

					if (dataReady) {
						recvCtrl.waiting_exec_time = 0;
						byte[] buffer = new byte[len];
						len = 0;
						for (i = 0; i < pkgCount; i++) {
							key = 0;
							if ((i + minPkgId) > MAX_UDP_SEQUENCE) {
								// 超过0xffffff00后pkgid循环到255
								key = (i + minPkgId - MAX_UDP_SEQUENCE);
								key = key - 1 + 255;// 0xff
							} else {
								key = (i + minPkgId);
							}

							udpPkg = recvCtrl.mapRecvBuffer.remove(key);
							System
									.arraycopy(udpPkg.buffer, 0, buffer, len,
											udpPkg.buffer.length);
							len += udpPkg.buffer.length;
							count--;
						}
						// When the last fragment used MAX_UDP_SEQUENCE, 254 is stored, so the next
						// waiting id becomes 255, in line with the wrap above.
						recvCtrl.last_preocess_id = ((key == MAX_UDP_SEQUENCE) ? 254
								: key);
						
						// Delivery runs while recvLocker is held, so the handler must not block on
						// receive-side work of this session.
						getRudpService().onHandleData(this, cmd, buffer);
					} else {
						if (recvCtrl.waiting_exec_time != 0) {
							if (System.currentTimeMillis()
									- recvCtrl.waiting_exec_time >= 20 * 1000) {
								ret = false;
								break;
							}
						}
						break;
					}
				} else {
					// 单包数据直接处理
					if (waitingprocessPkgId == MAX_UDP_SEQUENCE) {
						// 超过0xffffff00后pkgid循环到255
						recvCtrl.last_preocess_id = 254;
					} else {
						recvCtrl.last_preocess_id = waitingprocessPkgId;
					}
					count--;
					recvCtrl.mapRecvBuffer.remove(waitingprocessPkgId);
					
					getRudpService().onHandleData(this, cmd,
							udpPkg.buffer);
				}
			}

			return ret;
		} finally {
			recvLocker.unlock();
		}
	}

	// 连接注册响应数据
	//
	// 注册事件响应::message struct::
	// offset content
	// +0 uint8 0xa3
	// +1 uint8 0xff
	// +2 int32 src session id
	// +6 int32 dst session id
	// +10 uint16 session of d port
	private boolean processPingResponse(ReceiverBuffer recvBuffer) {
		// The reply is accepted when either echoed id matches, even if processPingSession refuses
		// it. Only an accepted ping session goes on to send the connect request.
		boolean result = false;
		SGByteStream os = new SGByteStream(recvBuffer.buffer, 1,
				recvBuffer.buffer.length - 1, true);
		short marker = os.readUByte();
		// 注册事件响应::message struct::
		if (recvBuffer.buffer.length == 12
				&& marker == 0xff) {
			// 和目前的session进行一个验证
			int udpSessionId = os.readInt();
			int rudpSessionId = os.readInt();
			int port = os.readUShort();
			if (udpSessionId == udpSession.getId() || rudpSessionId == this.id) {
				if (getRudpService().processPingSession(this)) {
					// When the reply names a different port, the socket session reconnects to the
					// same IP on that port before the connect request is queued.
					if (port != ((InetSocketAddress)remoteAddress).getPort()) {
						String ip = ((InetSocketAddress) remoteAddress)
								.getAddress().getHostAddress();
						remoteAddress = new InetSocketAddress(ip, port);

						// 使用新端口重新连接
						udpSession.disconnect0();
						udpSession.connect0(remoteAddress, 0);
					}

					// Only queues the request; it is transmitted by the next udpSend.
					sendUdpConnectRequest(remoteAddress);
				}

				result = true;
			}
		}

		return result;
	}

	// 确认包响应
	// 固定包头之后依次为:
	// uint16 subcmd
	// uint32 最大连续成功接收序列号
	// 如果该序列号不是0xFFFFFFFF:
	// bool 是否按位存放已接收的包序号
	// 按位存放时: uint32 最小序列号, 不为0时再跟 uint16 字节数 + byte[...] bits
	// 否则: uint16 包序号个数 + uint32[n] 包序号
	private boolean processPkgheadResponse(ReceiverBuffer recvBuffer) {
		// Decodes the ack format described above and removes the acknowledged packages from the
		// send list. Before remoteConnId is known (still 0), acks are not filtered by connection
		// id.
		boolean result = false;
		SGByteStream os = new SGByteStream(recvBuffer.buffer, 1,
				recvBuffer.buffer.length - 1, true);

		FixedHead fixedHead = new FixedHead();
		if (!readFixedHead(os, fixedHead)) {
			return result;
		}

		if (fixedHead.pdulen != recvBuffer.buffer.length) {
			return result;
		}

		// 用于包过滤
		if (fixedHead.isUsedConnId && (remoteConnId != 0)) {
			if (fixedHead.localConnId == remoteConnId) {
				result = true;
			}
			SGAssert.isTrue(result);
		}

		AckInfo ack = new AckInfo();
		int i = 0x0;
		// Skips the acknowledged command word, which nothing here uses.
		os.readUShort();
		ack.lastProcessId = os.readUInt();
		if (ack.lastProcessId != 4294967295L) {
			ack.storeByBits = os.readBool();
			if (ack.storeByBits) {
				ack.minPkgId = os.readUInt();
				if (ack.minPkgId != 0) {
					ack.bitsArraySize = os.readUShort();
					// Counts larger than the fixed AckInfo arrays are rejected before reading, so
					// a malformed ack changes nothing.
					if (ack.bitsArraySize > ack.bitsArray.length) {
						return false;
					}
					if (ack.bitsArraySize > 0) {
						for (i = 0; i < ack.bitsArraySize; i++) {
							// 0表示未到 1表示已到
							ack.bitsArray[i] = (byte)os.readByte();
						}
					}
				}

				// The bitmap is turned into the same id list as the plain form, so
				// removePkgFromSendBuffer handles a single format.
				bits2Array(ack);
			} else {
				ack.pkgArraySize = os.readUShort();
				if (ack.pkgArraySize > ack.recvPkgIdArray.length) {
					return false;
				}
				for (i = 0; i < ack.pkgArraySize; i++) {
					ack.recvPkgIdArray[i] = os.readUInt();
				}
			}
		}

		// 发送完成并接收到返回数据,把数据包从发送缓冲区中删除
		sendLocker.lock();
		try {
			removePkgFromSendBuffer(fixedHead.localConnId, fixedHead.pkgId, ack);
		} finally {
			sendLocker.unlock();
		}
		
		result = true;
		return result;
	}

	// Connect 响应
	// 固定包头之后依次为:
	// int32 : the local assigned session id
	// int32 : the assigned session id from the remote server
	// uint32 : the msgLstProcLimit
	// uint32 : the time to break the connect
	private boolean processConnectResponse(ReceiverBuffer recvBuffer) {
		// Takes the peer's connection id and breakTime from the response, acknowledges it with
		// connection ids, and reports onConnectSuccess. The first int must equal this session's
		// id, and the third value (2000 on the acceptor side) is skipped.
		boolean result = false;
		SGByteStream os = new SGByteStream(recvBuffer.buffer, 1,
				recvBuffer.buffer.length - 1, true);
		FixedHead fixedHead = new FixedHead();
		if (!readFixedHead(os, fixedHead)) {
			return result;
		}

		if (fixedHead.pdulen != recvBuffer.buffer.length) {
			return result;
		}

		// 数据包正确性检测
		SGAssert.isTrue(fixedHead.pkgCnt == 1);// 在这暂不进行第一个数据包是否存在的确认

		// A body shorter than 16 bytes leaves the session unconnected and returns false.
		if (os.getUnusedBufSize() >= 16) {
			int localConnId = os.readInt();
			remoteConnId = os.readInt();
			if (getId() == localConnId) {
				result = true;
			}
			SGAssert.isTrue(result);
			os.readUInt();
			breakTime = os.readUInt();

			// 发送确认数据包
			recvLocker.lock();
			try {
				// As on the acceptor side, receive tracking is moved up to the response id so that
				// following data counts as in order.
				if (recvCtrl.last_preocess_id < fixedHead.pkgId) {
					recvCtrl.last_preocess_id = fixedHead.pkgId;
				}
				recvCtrl.last_inorder_id = recvCtrl.last_preocess_id;
				sendAck(fixedHead.cmd, fixedHead.mask, fixedHead.pkgId,
						fixedHead.len, fixedHead.pkgCnt, true, null, false);
			} finally {
				recvLocker.unlock();
			}

			getRudpService().onConnectSuccess(this);
		} else {
			return result;
		}

		result = true;
		return result;
	}

	/** 处理普通数据包 */
	private boolean processUdpData(ReceiverBuffer recvBuffer) {
		// Stores new data packages for processHasReadyData and acknowledges every valid one.
		// Packages without connection ids are rejected here.
		SGByteStream os = new SGByteStream(recvBuffer.buffer, 1,
				recvBuffer.buffer.length - 1, true);

		FixedHead fixedHead = new FixedHead();
		if (!readFixedHead(os, fixedHead))
			return false;

		if (fixedHead.pdulen != recvBuffer.buffer.length)
			return false;

		// 用于包过滤
		if (fixedHead.isUsedConnId == false)
			return false;

		SGAssert.isTrue(fixedHead.localConnId == remoteConnId);

		recvLocker.lock();
		try {
			boolean haveModifyPkgId = false;

			// An id already delivered or already buffered counts as a duplicate and is not stored
			// again, yet it is still acknowledged below so the sender can stop resending it.
			if (recvCtrl.last_preocess_id >= fixedHead.pkgId
					|| recvCtrl.mapRecvBuffer.containsKey(fixedHead.pkgId)) {
				// 旧udp包
				recvCtrl.recv_same_count++; // 重复包数量+1
			} else {
				UdpPackage udpPkg = new UdpPackage();
				udpPkg.cmd = fixedHead.cmd;
				udpPkg.pkgId = fixedHead.pkgId;
				udpPkg.mask = fixedHead.mask;
				udpPkg.pkgCount = fixedHead.pkgCnt;
				udpPkg.sendCount = 0;
				udpPkg.lastSendTime = 0;
				udpPkg.firstSendTime = 0;

				// 读取数据
				udpPkg.buffer = new byte[fixedHead.len];
				os.readBytes(udpPkg.buffer, 0, udpPkg.buffer.length);

				recvCtrl.mapRecvBuffer.put(fixedHead.pkgId, udpPkg);

				recvCtrl.recv_diff_count++;
				// Tracking is updated here while the package is already in the map, and
				// haveModifyPkgId stops getAck from doing it a second time.
				modifyPkgIdArray(fixedHead.pkgId);
				haveModifyPkgId = true;
			}

			sendAck(fixedHead.cmd, fixedHead.mask,
					fixedHead.pkgId, fixedHead.len, fixedHead.pkgCnt,
					fixedHead.isUsedConnId, fixedHead.key, haveModifyPkgId);
		} finally {
			recvLocker.unlock();
		}

		return true;
	}

	/**
	 * Must be called with sendLocker held. last_send_pos is the index of the last package
	 * examined; scanning resumes after it and restarts from the head every 500 ms, when it runs
	 * past the end, or when blocking is serious. Returns the number of datagrams sent, or -1 when
	 * a package has been waiting longer than breakTime.
	 */
	private int udpSend() {
		int sended = 0;
		int waitingAckSended = 0;
		UdpPackage udpPkg = null;
		// Blocking is serious when packages sent but not yet acknowledged reach four times
		// avg_send_count. New packages are then held back, and only resends go out.
		boolean blockSerious = (sendCtrl.diff_wait_count >= sendCtrl.avg_send_count * 4);// 迟滞的包过多
		long curTime = System.currentTimeMillis();
		SGAssert.isFalse(sendCtrl.last_send_pos < -1);

		if (sendCtrl.last_send_pos >= sendCtrl.lstSendBuffer.size()) {
			sendCtrl.last_send_pos = -1;
		}
		if (blockSerious
				|| (curTime - sendCtrl.last_send_head_pkg_time) >= 500) {
			sendCtrl.last_send_pos = -1;
			sendCtrl.last_send_head_pkg_time = curTime;
		}
		if (sendCtrl.lstSendBuffer.size() == 0) {
			return 0;
		}

		// The resend timeout is resend_wait_time clamped by the first matching rule. For example,
		// 3000 with breakTime 18000 becomes 2250 (breakTime / 8), 1500 stays 1500, and 50 becomes
		// 100. The 2000 cap applies only when the value does not exceed breakTime / 8.
		long maxWaitTime = sendCtrl.resend_wait_time;
		if (maxWaitTime > (breakTime / 8)) {
			maxWaitTime = breakTime / 8;
		} else if (maxWaitTime > 2 * 1000) {
			maxWaitTime = 2 * 1000;
		} else if (maxWaitTime < 100) {
			maxWaitTime = 100;
		}

		ListIterator<UdpPackage> iterSend = sendCtrl.lstSendBuffer
				.listIterator(sendCtrl.last_send_pos + 1);
		while (iterSend.hasNext()) {
			udpPkg = iterSend.next();

			sendCtrl.last_send_pos++;
			if (udpPkg.sendCount == 0) /* new pkg */
			{
				if (blockSerious) {
					// Steps back so that the held-back new package is looked at again on the next
					// call.
					sendCtrl.last_send_pos--;
					break;
				} else {
					sendCtrl.diff_wait_count++;
					udpPkg.firstSendTime = udpPkg.lastSendTime = curTime;
				}
			} else {
				if ((curTime - udpPkg.firstSendTime) > breakTime) {
					sended = -1;
					break;
				} else if ((waitingAckSended + sended) > sendCtrl.avg_send_count) {
					break;
				} else if ((curTime - udpPkg.lastSendTime) <= maxWaitTime) {
					waitingAckSended++;
					continue;
				} else {
					// Every resend lengthens the timeout by 1 ms, and the average in
					// removePkgFromSendBuffer pulls it back down.
					sendCtrl.resend_wait_time = sendCtrl.resend_wait_time + 1;
					udpPkg.lastSendTime = curTime;
				}
			}

			SGMemoryStream os = new SGMemoryStream();
			os.init();
			os.writeUByte((short) 0xFF);
			os.writeUShort(0);// pdulen
			os.writeBool(udpPkg.isMore);
			os.writeUShort(udpPkg.cmd);
			os.writeUShort(udpPkg.buffer.length);
			os.writeBool(udpPkg.isUsedConnId);
			if (udpPkg.isUsedConnId) {
				os.writeInt(udpPkg.localConnId); // src
				os.writeInt(udpPkg.remoteConnId); // dst
			} else {
				os.writeBytes(udpPkg.key, 0, udpPkg.key.length);
			}
			os.writeUInt(udpPkg.pkgId); // pkgId

			// 发送列表中的最后一个数据包要加上结束标示
			if (iterSend.hasNext() == false) {
				os.writeInt(setMask(udpPkg.mask, 4, true));
			} else {
				os.writeInt(udpPkg.mask);
			}

			os.writeUShort(udpPkg.pkgCount); // pkgcount
			if (udpPkg.buffer.length > 0) {
				os.writeBytes(udpPkg.buffer, 0, udpPkg.buffer.length);
			}
			SGByteStream.writeUShort(os.getData(), os.getOffset() + 1, os.tell());

			if (isAccpetorSessionCreate) {
				udpSession.sendTo(remoteAddress, os.getData(),
						os.getOffset(), os.tell());
			} else {
				udpSession
						.send(os.getData(), os.getOffset(), os
								.tell());
			}
			writtenBytes += os.tell();
			lastSendTime = System.currentTimeMillis();
			sendCtrl.pkg_send_all_count++;

			udpPkg.sendCount++;
			// sendAllCount records the running send counter at the time of this package's latest
			// transmission.
			udpPkg.sendAllCount = sendCtrl.pkg_send_all_count;
			sended++;
			if ((waitingAckSended + sended) > sendCtrl.avg_send_count) {
				break;
			}
		}

		return sended;
	}

	// 收到确认：当收到服务器返回的确认消息
	// 1.从发送列表中删除收到的数据包信息
	// 2.发送新的数据包
	// 3.刷新用于确认的一些信息
	private void removePkgFromSendBuffer(int localConnId, long pkgId,
			AckInfo ack) {
		// Cumulative ack: removes every package from the head with an id up to lastProcessId, then
		// removes each listed id. Without a cumulative part (4294967295), only the package
		// matching the ack header's pkgId is removed. last_send_pos is decremented for removals at
		// or before it, so it keeps pointing at the same package.
		int deletePkgCount = 0;
		UdpPackage udpPkg = null;

		if (sendCtrl.lstSendBuffer.size() == 0) {
			return;
		}

		ListIterator<UdpPackage> iterSedBuf = sendCtrl.lstSendBuffer
				.listIterator();

		if (ack.lastProcessId != 4294967295L) {
			while (iterSedBuf.hasNext()) {
				udpPkg = iterSedBuf.next();

				if (udpPkg.pkgId > ack.lastProcessId) {
					iterSedBuf.previous();
					break;
				} else {
					if (sendCtrl.last_send_pos >= iterSedBuf.nextIndex() - 1) {
						sendCtrl.last_send_pos--;
					}
					deletePkgCount++;
					iterSedBuf.remove();

					// Only packages never resent update the timeout, as an average weighted 7 to
					// 1. For example, 400 old and 80 measured give (2800 + 80) / 8 = 360.
					if (udpPkg.firstSendTime == udpPkg.lastSendTime) {
						sendCtrl.resend_wait_time = (sendCtrl.resend_wait_time * 7 + System
								.currentTimeMillis() - udpPkg.firstSendTime) / 8;
					}
				}
			}

			// Makes a single forward pass in step with the listed ids. It steps back after
			// overshooting, so the next id starts from the same package.
			for (int i = 0; i < ack.pkgArraySize; i++) {
				while (iterSedBuf.hasNext()) {
					udpPkg = iterSedBuf.next();

					if (udpPkg.pkgId > ack.recvPkgIdArray[i]) {
						iterSedBuf.previous();
						break;
					} else if (udpPkg.pkgId == ack.recvPkgIdArray[i]) {
						if (sendCtrl.last_send_pos >= iterSedBuf.nextIndex() - 1) {
							sendCtrl.last_send_pos--;
						}
						iterSedBuf.remove();
						deletePkgCount++;
						calcDelaytime(udpPkg);

						if (udpPkg.firstSendTime == udpPkg.lastSendTime) {
							sendCtrl.resend_wait_time = (sendCtrl.resend_wait_time * 7 + System
									.currentTimeMillis() - udpPkg.firstSendTime)
									/ 8;
						}
						break;
					}
				}
			}
		} else {
			while (iterSedBuf.hasNext()) {
				udpPkg = iterSedBuf.next();

				if (udpPkg.pkgId > pkgId) {
					break;
				} else if (udpPkg.pkgId == pkgId) {
					if (sendCtrl.last_send_pos >= iterSedBuf.nextIndex() - 1) {
						sendCtrl.last_send_pos--;
					}
					deletePkgCount++;
					iterSedBuf.remove();
					calcDelaytime(udpPkg);

					if (udpPkg.firstSendTime == udpPkg.lastSendTime) {
						sendCtrl.resend_wait_time = (sendCtrl.resend_wait_time * 7 + System
								.currentTimeMillis() - udpPkg.firstSendTime) / 8;
					}
					break;
				}
			}
		}

		sendCtrl.pkg_recv_all_count += deletePkgCount;
		sendCtrl.diff_wait_count -= deletePkgCount;

		// The per-window send and receive counters are reset after more than 2 seconds since the
		// last reset.
		if (sendCtrl.last_adjust_time == 0) {
			sendCtrl.last_adjust_time = System.currentTimeMillis();
		} else if ((System.currentTimeMillis() - sendCtrl.last_adjust_time) > 2 * 1000) {
			sendCtrl.pkg_recv_all_count = 0;
			sendCtrl.pkg_send_all_count = 0;
			sendCtrl.pkg_send_all_count1 = 0;
			sendCtrl.last_adjust_time = System.currentTimeMillis();
		}

		// Every ack immediately pushes more packages out. onConnectSend fires once each time the
		// list drains after send0 cleared isCanSend.
		if (udpSend() == -1) {
			getRudpService().onConnectError(this);
		} else if (sendCtrl.lstSendBuffer.isEmpty() && !sendCtrl.isCanSend) {
			sendCtrl.isCanSend = true;
			getRudpService().onConnectSend(this);
		}
	}

	// 计算包从首次发送到收到确认的延迟时间
	private void calcDelaytime(UdpPackage udpPkg) {
		// avg_delay_time holds the latest sample, not a running average. Because of else-if, a
		// single sample updates at most one of min and max.
		int delaytime = (int) (System.currentTimeMillis() - udpPkg.firstSendTime);
		sendCtrl.avg_delay_time = delaytime;

		if (sendCtrl.min_delay_time > delaytime) {
			sendCtrl.min_delay_time = delaytime;
		} else if (sendCtrl.max_delay_time < delaytime) {
			sendCtrl.max_delay_time = delaytime;
		}
	}

	// 将连接请求包加入发送缓冲区
	private void sendUdpConnectRequest(SocketAddress remoteAddress) {
		// Queues the connect request with command 259. It has no connection ids yet, so udpSend
		// writes the 32-character ASCII keyString in their place. The 20-byte body holds this
		// session's id and channelType at offset 4, and the rest stays zero.
		UdpPackage udpPkg = new UdpPackage();
		udpPkg.isUsedConnId = false;// UdpConnectRequest连接时是第一个数据包没有连接ID
		udpPkg.mask = setMask(udpPkg.mask, 1, true);
		udpPkg.mask = setMask(udpPkg.mask, 2, true);
		udpPkg.mask = setMask(udpPkg.mask, 3, true);

		udpPkg.isMore = false;

		udpPkg.cmd = 259;
		udpPkg.pkgCount = 1;
		udpPkg.pkgId = getPkgSequence();
		udpPkg.buffer = new byte[20];
		SGByteStream.writeInt(udpPkg.buffer, 0, getId());
		SGByteStream.writeShort(udpPkg.buffer, 4, channelType);
		try {
			udpPkg.key = keyString.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		sendLocker.lock();
		try {
			sendCtrl.lstSendBuffer.addLast(udpPkg);
		} finally {
			sendLocker.unlock();
		}
	}

	// array to bits,按位编码
	private void array2Bits(AckInfo ack) {
		// Encodes the sorted out-of-order ids as a bitmap after the first id, most significant bit
		// first. For example, ids 100, 101 and 109 give minPkgId 100 and (109 - 100 + 7) / 8 = 2
		// bytes. 101 sets 0x80 in byte 0 and 109 sets 0x80 in byte 1.
		int arraySize = recvCtrl.large_pkg_count;
		long[] storeArray = recvCtrl.large_pkg_array;
		if (arraySize <= 1) {
			ack.bitsArraySize = 0;
			if (arraySize <= 0) {
				ack.minPkgId = 0;
			} else {
				ack.minPkgId = storeArray[0];
			}
		} else {
			long index = 0;
			ack.minPkgId = storeArray[0];
			ack.bitsArraySize = (int)((storeArray[arraySize - 1] - storeArray[0] + 8 - 1) / 8);
			Arrays.fill(ack.bitsArray, 0, ack.bitsArraySize, (byte) 0);

			for (int i = 1; i < arraySize; i++) {
				index = storeArray[i] - storeArray[0];
				int h = (int)(index - 1) / 8;
				// 从高位向低位,已收到的包置1
				ack.bitsArray[h] |= 1 << (8 - ((int)(index - 1) % 8) - 1);
			}
		}
	}

	/**
	 * Reverses array2Bits: bit j of byte i stands for minPkgId + 8 * i + (8 - j). For example,
	 * byte 1 with j = 7 gives 100 + 8 + 1 = 109. Output stops at 17 ids without error.
	 */
	private void bits2Array(AckInfo ack) {
		ack.pkgArraySize = 0;

		if (ack.minPkgId != 0 && ack.bitsArraySize != 0) {
			ack.recvPkgIdArray[ack.pkgArraySize++] = ack.minPkgId;
			for (int i = 0; i < ack.bitsArraySize; i++) {
				for (int j = 7; j >= 0; j--) {
					if (((ack.bitsArray[i] & (1 << j)) >>> j) == 1) {
						if (ack.pkgArraySize >= ack.recvPkgIdArray.length) {
							return;
						}
						ack.recvPkgIdArray[ack.pkgArraySize++] = ack.minPkgId
								+ 8 * i + (8 - j);
					}
				}
			}
		}
	}

	/**
	 * large_pkg_array holds the sorted out-of-order ids at 0..count-1 and their ages at the same
	 * index plus 17. Each call drops at most one entry older than 16 calls, advances
	 * last_inorder_id, removes the head entries it consumed, ages the rest and inserts newPkgId in
	 * sorted place with age 1.
	 */
	private void modifyPkgIdArray(long newPkgId) {
		int i;

		int deleteElemIndex = 0;
		while (deleteElemIndex < recvCtrl.large_pkg_count) {
			if (recvCtrl.large_pkg_array[deleteElemIndex
					+ 17] <= 16) {
				deleteElemIndex++;// 跳过没有超过丢弃次数上限的元素
			} else {
				break;
			}
		}

		// 删除第一个超过丢弃次数上限的元素
		for (i = deleteElemIndex; i < recvCtrl.large_pkg_count - 1; i++) {
			recvCtrl.large_pkg_array[i] = recvCtrl.large_pkg_array[i + 1];
			recvCtrl.large_pkg_array[i + 17] = recvCtrl.large_pkg_array[i + 1
					+ 17];
		}
		if (deleteElemIndex < recvCtrl.large_pkg_count) {
			recvCtrl.large_pkg_count--;
		}

		int removeCount = 0;
		long newInorderId = 0;
		boolean isFindFromPkgIdArray = true;
		// Advances while the next id is at the head of the list, equals newPkgId or is buffered.
		// For example, with last_inorder_id 10, list [12] and new id 11, it moves to 11, then to
		// 12 (consuming the entry), and stops at 13.
		while (true) {
			newInorderId = recvCtrl.last_inorder_id + 1;
			if (newInorderId > MAX_UDP_SEQUENCE) {
				newInorderId = 255;
			}
			if (removeCount < recvCtrl.large_pkg_count
					&& recvCtrl.large_pkg_array[removeCount] == newInorderId) {
				isFindFromPkgIdArray = true;
			} else {
				isFindFromPkgIdArray = false;
			}

			if ((!isFindFromPkgIdArray) && (newPkgId != newInorderId)
					&& (!recvCtrl.mapRecvBuffer.containsKey(newInorderId)))
			{
				break;
			}
			if (isFindFromPkgIdArray)
				removeCount++;
			recvCtrl.last_inorder_id = newInorderId;
		}

		// 删除已经按序接收的元素
		if (removeCount > 0) {
			for (i = removeCount; i < recvCtrl.large_pkg_count; i++) {
				recvCtrl.large_pkg_array[i - removeCount] = recvCtrl.large_pkg_array[i];
				recvCtrl.large_pkg_array[i - removeCount
						+ 17] = recvCtrl.large_pkg_array[i
						+ 17];
			}
			recvCtrl.large_pkg_count = recvCtrl.large_pkg_count - removeCount;
		}

		for (i = 0; i < recvCtrl.large_pkg_count; i++) {
			recvCtrl.large_pkg_array[i + 17]++;
		}

		// An id already in the list returns here, after all entries have been aged.
		if (newPkgId > recvCtrl.last_inorder_id) {
			int insertPos = 0;
			for (i = recvCtrl.large_pkg_count - 1; i >= 0; i--) {
				if (newPkgId == recvCtrl.large_pkg_array[i]) {
					return;
				} else if (newPkgId < recvCtrl.large_pkg_array[i])
				{
					continue;
				} else {
					insertPos = i + 1;
					break;
				}
			}

			for (i = recvCtrl.large_pkg_count; i > insertPos; i--) {
				recvCtrl.large_pkg_array[i] = recvCtrl.large_pkg_array[i - 1];
				recvCtrl.large_pkg_array[i + 17] = recvCtrl.large_pkg_array[i
						- 1 + 17];
			}
			recvCtrl.large_pkg_array[insertPos] = newPkgId;
			recvCtrl.large_pkg_array[insertPos + 17] = 1;
			recvCtrl.large_pkg_count++;
		}
	}

	/**
	 * Returns null when no ack is due: for acks themselves, packages without mask flag 1, and
	 * unreliable id 4294967295. On an active session the full receive state is filled in only on
	 * every 4th ack or after 400 ms; otherwise the bare AckInfo makes the peer remove just that
	 * pkgId.
	 */
	private AckInfo getAck(int cmd, int mask, long pkgId, boolean hasModifyPkgId) {
		AckInfo ack = null;

		if (cmd == 256) {
			// 确认包本身不需要确认
		} else if (!getMask(mask, 1)) {
			// pkg is not require response,or pkg is only response,
		} else {
			if (pkgId == 4294967295L) {
				// 不需要确认
			} else if (isActive) {
				ack = new AckInfo();
				recvCtrl.ack_count++;
				if (!hasModifyPkgId)
					modifyPkgIdArray(pkgId);

				if ((recvCtrl.ack_count % 4 != 0)
						&& ((System.currentTimeMillis() - recvCtrl.last_send_ack_time) < 400)) {
					// 每4个报文反馈,或每隔400mS反馈一次
				} else {
					ack.lastProcessId = recvCtrl.last_inorder_id;
					// The bitmap is used only when there are at least two out-of-order ids and
					// their span is below 543, so it fits in 68 bytes. Otherwise the id list is
					// copied.
					ack.storeByBits = recvCtrl.large_pkg_count > 1;
					if (ack.storeByBits) {
						// 转成bits前需要判断数值范围
						long firstPkgId = recvCtrl.large_pkg_array[0];
						long lastPkgId = recvCtrl.large_pkg_array[recvCtrl.large_pkg_count - 1];
						if (lastPkgId > firstPkgId
								&& (lastPkgId - firstPkgId) < 543) {
							// 范围内可以按位存放
						} else {
							ack.storeByBits = false;
						}
					}

					if (ack.storeByBits) {
						array2Bits(ack);
					} else {
						ack.pkgArraySize = recvCtrl.large_pkg_count;
						System.arraycopy(recvCtrl.large_pkg_array, 0,
								ack.recvPkgIdArray, 0, recvCtrl.large_pkg_count);
					}

					recvCtrl.last_send_ack_time = System.currentTimeMillis();
				}
			} else if (cmd > 260) {
				// 不需要确认
			}
			// 只能单包接收的处理
			else if (getMask(mask, 4)) {
				// An inactive session acknowledges only commands up to 260 that carry flag 4, and
				// it sends a bare per-package ack.
				ack = new AckInfo();
			} else {
				// 不需要确认
			}
		}

		return ack;
	}

	// 发送ack确认消息
	// 固定包头(subcmd为确认包)之后依次为:
	// uint16 被确认包的cmd
	// uint32 最大连续成功接收序列号
	// 如果该序列号不是0xFFFFFFFF:
	// bool 是否按位存放已接收的包序号
	// 按位存放时: uint32 最小序列号, 不为0时再跟 uint16 字节数 + byte[...] bits
	// 否则: uint16 包序号个数 + uint32[n] 包序号
	private void sendAck(int cmd, int mask, long pkgId, int recvlen,
			int pkgCount, boolean isUsedConnId, byte[] key, boolean hasModifyPkgId) {
		// Echoes the acknowledged package's head (len, ids or key, pkgId, mask, pkgCount) under
		// command 256. The peer's processPkgheadResponse uses the echoed pkgId when no cumulative
		// part is present.
		AckInfo ack = getAck(cmd, mask, pkgId, hasModifyPkgId);

		if (ack == null)
			return;

		SGMemoryStream os = new SGMemoryStream();
		os.init();
		os.writeUByte((short) 0xFF);
		os.skip(2);// pdulen
		os.writeBool(false);// isMore
		os.writeUShort(256);
		os.writeUShort(recvlen);
		os.writeBool(isUsedConnId);
		if (isUsedConnId) {
			os.writeInt(getId()); // src
			os.writeInt(remoteConnId); // dst
		} else {
			// Exactly 32 key bytes are written, which matches the 32-character keyString used in
			// connect requests.
			os.writeBytes(key, 0, 32);
		}
		os.writeUInt(pkgId); // pkgId
		os.writeInt(mask);

		os.writeUShort(pkgCount); // pkgcount
		os.writeUShort(cmd);
		os.writeUInt(ack.lastProcessId);
		if (ack.lastProcessId != 4294967295L) {
			os.writeBool(ack.storeByBits);
			if (ack.storeByBits) {
				os.writeUInt(ack.minPkgId);
				if (ack.minPkgId != 0) {
					os.writeUShort(ack.bitsArraySize);
					os.writeBytes(ack.bitsArray, 0, ack.bitsArraySize);
				}
			} else {
				os.writeUShort(ack.pkgArraySize);
				for (int i = 0; i < ack.pkgArraySize; i++) {
					os.writeUInt(ack.recvPkgIdArray[i]);
				}
			}
		}
		// pdulen was skipped above and is filled in once the frame length is known.
		SGByteStream.writeUShort(os.getData(), os.getOffset() + 1, os.tell());

		if (isAccpetorSessionCreate) {
			udpSession.sendTo(remoteAddress, os.getData(),
					os.getOffset(), os.tell());
		} else {
			udpSession.send(os.getData(), os.getOffset(), os
					.tell());
		}
		writtenBytes += os.tell();
		lastSendTime = System.currentTimeMillis();
	}

	@Override
	public int getReceiveBufferSize() {
		// The buffer size getters and setters delegate to the socket session and report 0 when
		// there is none.
		return udpSession != null ? udpSession.getReceiveBufferSize() : 0;
	}

	@Override
	public int getSendBufferSize() {
		return udpSession != null ? udpSession.getSendBufferSize() : 0;
	}

	@Override
	public void setReceiveBufferSize(int size) {
		if (udpSession != null) {
			udpSession.setReceiveBufferSize(size);
		}
	}

	@Override
	public void setSendBufferSize(int size) {
		if (udpSession != null) {
			udpSession.setSendBufferSize(size);
		}
	}
}
