/*
 * Runs the client end of a reliable session that is carried over an existing UDP session. Reliable
 * payloads are split into 512-byte packages and queued in sendCtrl.lstSendBuffer. udpSend
 * transmits and retransmits them, and the peer's acks, handled by processAckPackage and
 * removePackageFromSendBuffer, prune that queue. Incoming datagrams enter through
 * processReceiveBuffer, which routes them by sub-command to ack, connect-response or data
 * handling; data packages are buffered by id in recvCtrl.mapRecvBuffer, acknowledged through
 * sendAckPackage, and delivered in order, reassembled, by processHasReadyData. The handshake runs
 * ping request, then processPingResponse queues a connect request, then processConnectResponse
 * sets remoteConnId and breakTime before onConnectSuccess.
 */
package com.mivino.ioframe;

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

/**
 * Relies on inherited helpers (getPkgSequence, setMask/getMask, readFixedHead, MAX_UDP_SEQUENCE,
 * UdpPackage) that every send and receive path here uses.
 */
final class IORudpConnectorSession extends IORudpSession {

	// log
	private final static boolean LOG_INFO = true;

	// 字节流状态
	final UdpSendControl sendCtrl = new UdpSendControl();
	/**
	 * Receive state shared by processUdpData, modifyPackageIdArray, getAckPackage and
	 * processHasReadyData: buffered packages, the last delivered id, the last contiguous id and
	 * the sorted list of out-of-order ids.
	 */
	final UdpRecvControl recvCtrl = new UdpRecvControl();

	// 底层UDP会话
	final IOSession udpSession;

	// 服务器端的RUDP会话
	IORudpAcceptorSession acceptorSession = null;

	// 服务器端的Session组的服务器UDP地址
	SocketAddress remoteAddress = null;

	// 连接超时
	long connectTimeout = 3000 * 6;

	// 连接首次请求时间
	long connectFirstSendTime = 0;

	// 连接最后请求时间
	long connectLastSendTime = 0;

	// 断裂时间
	long breakTime = 3000 * 6;

	// 连接ID
	int remoteConnId = 0;

	// 渠道类型
	short channelType = 0;

	// acceptor的session是否创建
	boolean isAccpetorSessionCreate = false;

	// 连接请求key字符串
	String keyString = UUID.randomUUID().toString().replace("-", "");

	/**
	 * isAccpetorSessionCreate must be true for processConnectRequest, which asserts it.
	 */
	public IORudpConnectorSession(IOAbstractService service, int idSession, IOHandler handler, IOSession udpSession,
			boolean isAccpetorSessionCreate) {
		super(service, idSession, handler);
		this.udpSession = udpSession;
		this.isAccpetorSessionCreate = isAccpetorSessionCreate;
	}

	/**
	 * The reliable branch only queues packages and returns true; nothing reaches the wire until
	 * udpSend runs. For example, len 1300 gives 1300 % 512 = 276, so pkgCount is 3 with sizes 512,
	 * 512 and 276. Each package takes its own sequence id, and mask bits 2 and 3 mark the first
	 * and last fragment. With len 0, pkgCount is 0, nothing is queued and true is still returned.
	 */
	public boolean send0(int cmd, byte[] buf, int offset, int len, boolean isArrived) {
		if (isArrived) {
			// RUDP延时发送
			int pkgCount = 0;
			if (len % 512 == 0) {
				pkgCount = len / 512;
			} else {
				pkgCount = (len / 512) + 1;
			}

			for (int i = 0; i < pkgCount; i++) {
				// 构建Rudp发送包
				IORudpSession.UdpPackage udpPkg = new IORudpSession.UdpPackage();
				udpPkg.isUsedConnId = true;
				udpPkg.localConnId = this.idIoSession;
				udpPkg.remoteConnId = this.remoteConnId;
				udpPkg.mask = this.setMask(udpPkg.mask, 1, true);
				udpPkg.mask = this.setMask(udpPkg.mask, 2, i == 0);
				udpPkg.mask = this.setMask(udpPkg.mask, 3, i == pkgCount - 1);
				udpPkg.isMore = false;
				udpPkg.cmd = cmd;
				udpPkg.pkgCount = pkgCount;
				udpPkg.pkgId = this.getPkgSequence();
				// Only the last fragment is short: len - i * 512, which is 276 in the 1300-byte
				// example.
				udpPkg.buffer = new byte[i == pkgCount - 1 ? len - i * 512 : 512];
				System.arraycopy(buf, i * 512 + offset, udpPkg.buffer, 0, udpPkg.buffer.length);
				sendCtrl.lstSendBuffer.addLast(udpPkg);
			}

			return true;
		} else {
			// UDP数据发送
			if (len + 64 >= 2048) {
				return false;
			}

			// Uses the same header layout as udpSend. The package id 0xFFFFFFFF marks the frame as
			// unsequenced, and getAckPackage in this class never acks that id.
			SGMemoryStream os = new SGMemoryStream();
			os.init();
			os.writeUByte((short) 255);
			// Two-byte placeholder for the frame length, patched once the frame is complete.
			os.writeUShort(0);
			os.writeBool(false);
			os.writeUShort(cmd);
			os.writeUShort(len);
			os.writeBool(true);
			os.writeInt(this.idIoSession);
			os.writeInt(remoteConnId);
			os.writeUInt(0xFFFFFFFFL);
			os.writeInt(6);
			os.writeUShort(1);
			if (len > 0) {
				os.writeBytes(buf, offset, len);
			}

			// Writes the total frame length at byte 1, just after the leading 255 marker, which is
			// where readFixedHead's pdulen is later checked against the datagram size.
			SGByteStream.writeUShort(os.getData(), os.getOffset() + 1, os.tell());

			lastSendTime = System.currentTimeMillis();

			return udpSession.sendTo(remoteAddress, os.getData(), os.getOffset(), os.tell()) != -1;
		}
	}

	/**
	 * Delivers only the package whose id is last_preocess_id + 1, then repeats. Each pass takes
	 * one whole message. A single-package message is handed straight to onHandleData. A
	 * multi-package message is held until all pkgCount consecutive ids are buffered. The method
	 * returns false only when a multi-package message has stayed incomplete for 20 s.
	 */
	@Override
	boolean processHasReadyData() {
		boolean ret = true;

		// count limits the loop to the packages present on entry; each delivered fragment
		// decrements it.
		int count = recvCtrl.mapRecvBuffer.size();

		while (count > 0) {
			long waitingprocessPkgId = recvCtrl.last_preocess_id + 1;
			SGAssert.isTrue(waitingprocessPkgId <= MAX_UDP_SEQUENCE);
			UdpPackage udpPkg = recvCtrl.mapRecvBuffer.get(waitingprocessPkgId);
			if (udpPkg == null) {
				break;
			}

			int cmd = udpPkg.cmd;
			int pkgCount = udpPkg.pkgCount;
			if (pkgCount == 1) {
				// 单个包
				if (waitingprocessPkgId == MAX_UDP_SEQUENCE) {
					// Sequence ids wrap from MAX_UDP_SEQUENCE to 0x00FF, not to 0. The same rule
					// appears in the key computation below and in modifyPackageIdArray.
					recvCtrl.last_preocess_id = 0x00FFL;
				} else {
					recvCtrl.last_preocess_id = waitingprocessPkgId;
				}
				--count;
				recvCtrl.mapRecvBuffer.remove(waitingprocessPkgId);

				if (LOG_INFO) {
					System.out.println("LOG_INFO processHasReadyData:cmd=" + cmd);
				}

				// 调用接收RUDP通知
				getRudpService().onHandleData(this, cmd, udpPkg.buffer);
			} else {
				// 组合多个包
				boolean dataReady = true;
				long key = 0;
				long minPkgId = waitingprocessPkgId;
				int len = 0;

				// Starts the 20 s clock the first time a partial message is seen; it is cleared
				// only after that message is completely assembled.
				if (recvCtrl.waiting_exec_time == 0) {
					recvCtrl.waiting_exec_time = System.currentTimeMillis();
				}

				for (int i = 0; i < pkgCount; i++) {
					// Wrapped key example: with minPkgId = MAX_UDP_SEQUENCE - 1, i = 2 gives 2 +
					// MAX - 1 - MAX - 1 + 0xFF = 0xFF, so the fragments are MAX-1, MAX, 0xFF.
					if (i + minPkgId > MAX_UDP_SEQUENCE) {
						key = i + minPkgId - MAX_UDP_SEQUENCE - 1 + 0x00FFL;
					} else {
						key = minPkgId + i;
					}

					udpPkg = recvCtrl.mapRecvBuffer.get(key);
					if (udpPkg == null) {
						dataReady = false;
						break;
					}

					len += udpPkg.buffer.length;
				}

				if (!dataReady) {
					if (recvCtrl.waiting_exec_time != 0) {
						if (System.currentTimeMillis() - recvCtrl.waiting_exec_time >= 20000L) {
							ret = false;
						}
					}
					// Returning here leaves every later package buffered, because delivery must
					// stay strictly in order behind the incomplete message.
					return ret;
				}

				recvCtrl.waiting_exec_time = 0;

				// 组合多数据包
				byte[] buffer = new byte[len];
				len = 0;
				for (int i = 0; i < pkgCount; i++) {
					if (i + minPkgId > MAX_UDP_SEQUENCE) {
						key = i + minPkgId - MAX_UDP_SEQUENCE - 1 + 0x00FFL;
					} else {
						key = minPkgId + i;
					}

					udpPkg = recvCtrl.mapRecvBuffer.remove(key);
					System.arraycopy(udpPkg.buffer, 0, buffer, len, udpPkg.buffer.length);
					len += udpPkg.buffer.length;
					--count;
				}

				// key still holds the id of the last fragment, so the next expected id follows the
				// whole message.
				recvCtrl.last_preocess_id = (key == MAX_UDP_SEQUENCE) ? 0x00FFL : key;
				if (LOG_INFO) {
					System.out.println("LOG_INFO processHasReadyData:cmd=" + cmd);
				}

				// 调用接收RUDP通知
				getRudpService().onHandleData(this, cmd, buffer);
			}
		}

		return ret;
	}

	/**
	 * Accepts only frames whose first byte is 255. The sub-command is the unsigned short at byte
	 * 4, after the marker, the 2-byte length and the 1-byte flag. 256 is an ack, 260 is a connect
	 * response, and anything else is treated as data. Frames shorter than 6 bytes return false.
	 */
	@Override
	boolean processReceiveBuffer(ReceiverBuffer recvBuffer) {
		boolean ret = false;
		SGUByte cmd = new SGUByte(recvBuffer.buffer[0]);
		switch (cmd.valueOfUByte()) {
		case 255:
			if (recvBuffer.buffer.length >= 6) {
				int subcmd = SGByteStream.readUShort(recvBuffer.buffer, 4);
				switch (subcmd) {
				case 256:
					ret = processAckPackage(recvBuffer);
					break;
				case 260:
					ret = processConnectResponse(recvBuffer);
					break;
				default:
					ret = processUdpData(recvBuffer);
					break;
				}
			}
			break;
		default:
			SGAssert.isTrue(false);
			break;
		}

		return ret;
	}

	@Override
	boolean processSendBuffer() {
		// Fails only when udpSend reports -1, which means some queued package went unacknowledged
		// for longer than breakTime.
		return udpSend() != -1;
	}

	@Override
	void close0() {
		// Drops queued and buffered packages without delivering or notifying anything.
		sendCtrl.lstSendBuffer.clear();
		recvCtrl.mapRecvBuffer.clear();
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
	public int getReceiveBufferSize() {
		// Reports 0 and ignores setters when there is no underlying UDP session.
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

	// -----------------------------------------------------------
	// 内部接口
	// -----------------------------------------------------------
	public boolean sendUdpPingRequest() {
		// The ping request is 10 bytes: 162, 255, the UDP session id and this session's id.
		// processPingResponse accepts the reply if either id echoes back.
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		os.writeUByte((short) 162);
		os.writeUByte((short) 255);
		os.writeInt(udpSession.getID());
		os.writeInt(idIoSession);

		lastSendTime = System.currentTimeMillis();
		return udpSession.sendTo(remoteAddress, os.getData(), os.getOffset(), os.tell()) != -1;
	}

	/**
	 * Acceptor-side answer to a connect request. It queues a cmd 260 package whose 16-byte body
	 * holds the peer's id, this id, a 2000 ms ping timeout and breakTime. It then marks the
	 * request's id as processed and acks it with cmd 259, passing the request key because
	 * isUsedConnId is false.
	 */
	public void processConnectRequest(int mask, long pkgId, int len, byte[] key) {
		// 连接请求
		SGAssert.isTrue(isAccpetorSessionCreate);

		// 创建UDPL连接
		IORudpSession.UdpPackage udpPkg = new IORudpSession.UdpPackage();
		udpPkg.isUsedConnId = true;
		udpPkg.localConnId = this.getID();
		udpPkg.remoteConnId = this.remoteConnId;
		udpPkg.mask = this.setMask(udpPkg.mask, 1, true);
		udpPkg.mask = this.setMask(udpPkg.mask, 2, true);
		udpPkg.mask = this.setMask(udpPkg.mask, 3, true);
		udpPkg.isMore = false;
		udpPkg.cmd = 260;
		udpPkg.pkgCount = 1;
		udpPkg.pkgId = this.getPkgSequence();
		udpPkg.buffer = new byte[16];
		SGByteStream.writeInt(udpPkg.buffer, 0, this.remoteConnId);
		SGByteStream.writeInt(udpPkg.buffer, 4, this.getID());
		SGByteStream.writeInt(udpPkg.buffer, 8, 2 * 1000);
		SGByteStream.writeInt(udpPkg.buffer, 12, (int) this.breakTime); // 设置断裂时间

		sendCtrl.lstSendBuffer.addLast(udpPkg);
		// Moves forward only, so a replayed request with an older id cannot rewind delivery.
		if (recvCtrl.last_preocess_id < pkgId) {
			recvCtrl.last_preocess_id = pkgId;
		}
		// Setting the in-order id equal to the processed id makes the next full ack cover the
		// request.
		recvCtrl.last_inorder_id = recvCtrl.last_preocess_id;
		this.sendAckPackage(259, mask, pkgId, len, 1, false, key, false);
	}

	/**
	 * The frame must parse, its pdulen must equal the datagram length, and it must carry a 16-byte
	 * body. Otherwise false is returned and the connection stays pending.
	 */
	private boolean processConnectResponse(ReceiverBuffer recvBuffer) {
		boolean ret = false;
		System.out.println("processConnectResponse");

		// Offset 1 skips the 255 marker, so the header is read from the length field onward.
		SGByteStream os = new SGByteStream(recvBuffer.buffer, 1, recvBuffer.buffer.length - 1, true);
		FixedHead fixedHead = new FixedHead();
		if (!readFixedHead(os, fixedHead)) {
			return ret;
		}

		if (fixedHead.pdulen != recvBuffer.buffer.length) {
			return ret;
		}

		SGAssert.isTrue(fixedHead.pkgCnt == 1);
		if (os.getUnusedBufSize() >= 16) {
			int localConnId = os.readInt();
			remoteConnId = os.readInt();
			SGAssert.isTrue(getID() == localConnId);

			os.readUInt(); // ping超时时间
			// breakTime is the break timeout udpSend uses; it also caps the resend wait at
			// breakTime / 8.
			breakTime = os.readUInt(); // 断裂时间

			if (recvCtrl.last_preocess_id < fixedHead.pkgId) {
				recvCtrl.last_preocess_id = fixedHead.pkgId;
			}
			recvCtrl.last_inorder_id = recvCtrl.last_preocess_id;
			this.sendAckPackage(fixedHead.cmd, fixedHead.mask, fixedHead.pkgId, fixedHead.len, fixedHead.pkgCnt, true,
					null, false);

			getRudpService().onConnectSuccess(this);
			ret = true;
		}

		return ret;
	}

	// 每四次ack发送一次完整ack,或者间隔400ms发送完整ack
	private void sendAckPackage(int cmd, int mask, long pkgId, int recvlen, int pkgCnt, boolean isUsedConnId,
			byte[] key, boolean hasModifyPkgId) {
		// A null result means no ack at all: for ack frames, for packages without mask bit 1 and
		// for the unsequenced id. A non-null ack whose lastProcessId is still 0xFFFFFFFF yields a
		// short ack with no range data.
		AckPackage ack = getAckPackage(cmd, mask, pkgId, hasModifyPkgId);

		if (ack != null) {
			SGMemoryStream os = new SGMemoryStream();
			os.init();
			os.writeUByte((short) 255);
			// Reserves the length field, which is filled in after all optional parts are written.
			os.skip(2);
			os.writeBool(false);
			os.writeUShort(256);
			os.writeUShort(recvlen);
			os.writeBool(isUsedConnId);
			if (isUsedConnId) {
				os.writeInt(this.getID());
				os.writeInt(remoteConnId);
			} else {
				// Without a connection id, exactly 32 key bytes are written, matching the
				// 32-character key that sendUdpConnectRequest sends.
				os.writeBytes(key, 0, 32);
			}
			os.writeUInt(pkgId);
			os.writeInt(mask);
			os.writeUShort(pkgCnt);
			os.writeUShort(cmd);
			os.writeUInt(ack.lastProcessId);

			// Range data follows only in a full ack, that is, when lastProcessId was filled in.
			if (ack.lastProcessId != 0xFFFFFFFFL) {
				os.writeBool(ack.storeByBits);
				if (ack.storeByBits) {
					os.writeUInt(ack.minPkgId);
					// minPkgId 0 signals an empty bitmap, which array2Bits produces for an empty
					// list.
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

			SGByteStream.writeUShort(os.getData(), os.getOffset() + 1, os.tell());

			udpSession.sendTo(remoteAddress, os.getData(), os.getOffset(), os.tell());
			lastSendTime = System.currentTimeMillis();
		}
	}

	/**
	 * ack_count counts every ackable package. A full ack (in-order id plus out-of-order ids) goes
	 * out on every 4th package, or once 400 ms have passed since the last full ack. A 68-byte
	 * bitmap covers ids up to 544 past the first. The bitmap is used only for two or more ids
	 * whose span is under 543; for example, first 1000 and last 1542 still fit, ending in byte 67.
	 */
	private AckPackage getAckPackage(int cmd, int mask, long pkgId, boolean hasModifyPkgId) {
		AckPackage ack = null;
		if (cmd == 256) {
			return null;
		}

		if (!getMask(mask, 1)) {
			return null;
		}

		// 判断是否需要发送ACK包
		if (pkgId == 0xFFFFFFFFL) {
			return null;
		}

		ack = new AckPackage();
		++recvCtrl.ack_count;
		// processUdpData has already updated the id list for a new package; this step prevents a
		// second insertion.
		if (!hasModifyPkgId) {
			modifyPackageIdArray(pkgId);
		}

		if (recvCtrl.ack_count % 4 == 0
				|| System.currentTimeMillis() - recvCtrl.last_send_ack_time >= 400L) {
			ack.lastProcessId = recvCtrl.last_inorder_id;

			// bitsets压缩
			ack.storeByBits = recvCtrl.large_pkg_count > 1;
			if (ack.storeByBits) {
				long firstPkgId = recvCtrl.large_pkg_array[0];
				long lastPkgId = recvCtrl.large_pkg_array[recvCtrl.large_pkg_count - 1];

				// 超出位图范围则按数组存储
				if (lastPkgId <= firstPkgId || lastPkgId - firstPkgId >= 543L) {
					ack.storeByBits = false;
				}
			}

			if (ack.storeByBits) {
				array2Bits(ack);
			} else {
				ack.pkgArraySize = recvCtrl.large_pkg_count;
				System.arraycopy(recvCtrl.large_pkg_array, 0, ack.recvPkgIdArray, 0, recvCtrl.large_pkg_count);
			}
			recvCtrl.last_send_ack_time = System.currentTimeMillis();
		}

		return ack;
	}

	// 将收包编号数组压缩为位图
	private void array2Bits(AckPackage ack) {
		int arraySize = recvCtrl.large_pkg_count;
		long[] storeArray = recvCtrl.large_pkg_array;

		if (arraySize <= 1) {
			ack.bitsArraySize = 0;
			if (arraySize <= 0) {
				ack.minPkgId = 0;
			} else {
				ack.minPkgId = storeArray[0];
			}

			return;
		}

		ack.minPkgId = storeArray[0];
		// Rounds the span up to whole bytes.
		ack.bitsArraySize = (int) ((storeArray[arraySize - 1] - storeArray[0] + 8 - 1) / 8);
		Arrays.fill(ack.bitsArray, 0, ack.bitsArraySize, (byte) 0);
		for (int index = 1; index < arraySize; ++index) {
			int delta = (int) (storeArray[index] - storeArray[0]);
			int arIndex = (delta - 1) / 8;
			ack.bitsArray[arIndex] |= 1 << (8 - (delta - 1) % 8 - 1);
		}
	}

	// 将位图还原为收包编号数组
	private void bits2Array(AckPackage ack) {
		ack.pkgArraySize = 0;
		if (ack.minPkgId == 0 || ack.bitsArraySize == 0) {
			return;
		}

		ack.recvPkgIdArray[ack.pkgArraySize++] = ack.minPkgId;

		for (int index = 0; index < ack.bitsArraySize; ++index) {
			for (int k = 8 - 1; k >= 0; --k) {
				if (((ack.bitsArray[index]) & (1 << k)) >>> k == 1) {
					if (ack.pkgArraySize >= ack.recvPkgIdArray.length) {
						return;
					}
					ack.recvPkgIdArray[ack.pkgArraySize++] = ack.minPkgId + 8 * index + (8 - k);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private void modifyPackageIdArray(long newPkgId) {
		{
			int deleteElemIndex = 0;
			for (; deleteElemIndex < recvCtrl.large_pkg_count; ++deleteElemIndex) {
				if (recvCtrl.large_pkg_array[deleteElemIndex + 17] > 16L) {
					break;
				}
			}

			for (int index = deleteElemIndex; index < recvCtrl.large_pkg_count - 1; ++index) {
				recvCtrl.large_pkg_array[index] = recvCtrl.large_pkg_array[index + 1];
				recvCtrl.large_pkg_array[index + 17] = recvCtrl.large_pkg_array[index + 1 + 17];
			}
			if (deleteElemIndex < recvCtrl.large_pkg_count) {
				--recvCtrl.large_pkg_count;
			}
		}

		int removeCount = 0;
		while (true) {
			long newInorderId = recvCtrl.last_inorder_id + 1;
			if (newInorderId > MAX_UDP_SEQUENCE) {
				newInorderId = 0x00FFL;
			}

			boolean isFindFromPkgIdArray = false;
			if (removeCount < recvCtrl.large_pkg_count && recvCtrl.large_pkg_array[removeCount] == newInorderId) {
				isFindFromPkgIdArray = true;
			}

			if (isFindFromPkgIdArray || newPkgId == newInorderId
					|| recvCtrl.mapRecvBuffer.containsKey(new Long(newInorderId))) {
				if (isFindFromPkgIdArray) {
					++removeCount;
				}

				recvCtrl.last_inorder_id = newInorderId;
				continue;
			}

			// 删除
			if (removeCount > 0) {
				for (int index = removeCount; index < recvCtrl.large_pkg_count; ++index) {
					recvCtrl.large_pkg_array[index - removeCount] = recvCtrl.large_pkg_array[index];
					recvCtrl.large_pkg_array[index - removeCount + 17] = recvCtrl.large_pkg_array[index + 17];
				}

				recvCtrl.large_pkg_count -= removeCount;
			}

			// 增加计数器
			for (int index = 0; index < recvCtrl.large_pkg_count; ++index) {
				++recvCtrl.large_pkg_array[index + 17];
			}

			// 增加
			if (newPkgId > recvCtrl.last_inorder_id) {
				int insertIndex = 0;
				// Scans from the end and inserts after the last smaller id; if none is smaller,
				// insertIndex stays 0.
				for (int index = recvCtrl.large_pkg_count - 1; index >= 0; --index) {
					// 不在数组中, 将其增加到数组中
					if (newPkgId == recvCtrl.large_pkg_array[index]) {
						// 已经在数组中
						return;
					}

					// An id already listed returns before the shift, so the list holds no
					// duplicates.
					if (newPkgId > recvCtrl.large_pkg_array[index]) {
						insertIndex = index + 1;
						break;
					}
				}

				for (int index = recvCtrl.large_pkg_count; index > insertIndex; --index) {
					recvCtrl.large_pkg_array[index] = recvCtrl.large_pkg_array[index - 1];
					recvCtrl.large_pkg_array[index + 17] = recvCtrl.large_pkg_array[index - 1 + 17];
				}

				recvCtrl.large_pkg_array[insertIndex] = newPkgId;
				recvCtrl.large_pkg_array[insertIndex + 17] = 1;
				++recvCtrl.large_pkg_count;
			}

			break;
		}
	}

	/**
	 * Reads the original cmd and lastProcessId, then either a bitmap or an id list. The method
	 * returns false when the declared bitmap size exceeds 68 bytes or the list size exceeds 17. A
	 * short ack carrying 0xFFFFFFFF has no range data, so only its own pkgId is matched later.
	 */
	private boolean processAckPackage(ReceiverBuffer recvBuffer) {
		boolean ret = false;
		SGByteStream os = new SGByteStream(recvBuffer.buffer, 1, recvBuffer.buffer.length - 1, true);
		FixedHead fixedHead = new FixedHead();
		if (!readFixedHead(os, fixedHead)) {
			return ret;
		}

		if (fixedHead.pdulen != recvBuffer.buffer.length) {
			return ret;
		}

		// The peer's local id must match the connection id learned from the connect response, once
		// that id is known.
		if (fixedHead.isUsedConnId && remoteConnId != 0) {
			SGAssert.isTrue(fixedHead.localConnId == remoteConnId);
		}

		AckPackage ack = new AckPackage();

		int cmd = os.readUShort();

		if (LOG_INFO) {
			System.out.println("LOG_INFO Recv Rudp Ack ori cmd:" + cmd + " session id:" + this.idIoSession);
		}

		ack.lastProcessId = os.readUInt();
		if (ack.lastProcessId != 0xFFFFFFFFL) {
			ack.storeByBits = os.readBool();
			if (ack.storeByBits) {
				ack.minPkgId = os.readUInt();
				if (ack.minPkgId != 0) {
					ack.bitsArraySize = os.readUShort();
					if (ack.bitsArraySize > ack.bitsArray.length) {
						return ret;
					}
					if (ack.bitsArraySize > 0) {
						for (int i = 0; i < ack.bitsArraySize; i++) {
							ack.bitsArray[i] = os.readByte();
						}
					}
				}

				// Converts the bitmap to a list so removePackageFromSendBuffer handles a single
				// form.
				bits2Array(ack);
			} else {
				ack.pkgArraySize = os.readUShort();
				if (ack.pkgArraySize > ack.recvPkgIdArray.length) {
					return ret;
				}
				for (int i = 0; i < ack.pkgArraySize; i++) {
					ack.recvPkgIdArray[i] = os.readUInt();
				}
			}
		}

		removePackageFromSendBuffer(fixedHead.localConnId, fixedHead.pkgId, ack);
		ret = true;

		return ret;
	}

	/**
	 * With a full ack, it first removes every package up to lastProcessId. It then removes the
	 * listed ids in one forward pass, which works because both sequences ascend. With a short ack,
	 * only pkgId is removed. For packages sent exactly once, resend_wait_time is smoothed as (7 *
	 * old + rtt) / 8; for example, old 200 and rtt 120 give 190. A udpSend result of -1 raises
	 * onConnectError.
	 */
	private void removePackageFromSendBuffer(int localConnId, long pkgId, AckPackage ack) {
		if (sendCtrl.lstSendBuffer.size() == 0) {
			return;
		}

		int deletePkgCount = 0;
		ListIterator<UdpPackage> iter = sendCtrl.lstSendBuffer.listIterator();
		if (ack.lastProcessId != 0xFFFFFFFFL) {
			while (iter.hasNext()) {
				UdpPackage udpPkg = iter.next();
				if (udpPkg.pkgId > ack.lastProcessId) {
					iter.previous();
					break;
				}

				// nextIndex() - 1 is the index of the element just returned. Decrementing
				// last_send_pos when it points at or past that element keeps the position on the
				// same package after the removal.
				if (sendCtrl.last_send_pos >= iter.nextIndex() - 1) {
					--sendCtrl.last_send_pos;
				}

				++deletePkgCount;
				iter.remove();
				if (LOG_INFO) {
					System.out.println(
							"LOG_INFO remove RudpSend package 1:" + udpPkg.cmd + " session id:" + this.idIoSession);
				}
				if (udpPkg.firstSendTime == udpPkg.lastSendTime) {
					sendCtrl.resend_wait_time = (7 * sendCtrl.resend_wait_time
							+ System.currentTimeMillis() - udpPkg.firstSendTime) / 8;
				}
			}

			for (int i = 0; i < ack.pkgArraySize; ++i) {
				while (iter.hasNext()) {
					UdpPackage udpPkg = iter.next();
					// Stops at the first queued package past this id and steps back so the next
					// listed id resumes there.
					if (udpPkg.pkgId > ack.recvPkgIdArray[i]) {
						iter.previous();
						break;
					}

					if (udpPkg.pkgId != ack.recvPkgIdArray[i]) {
						continue;
					}

					if (sendCtrl.last_send_pos >= iter.nextIndex() - 1) {
						--sendCtrl.last_send_pos;
					}

					iter.remove();
					++deletePkgCount;
					if (LOG_INFO) {
						System.out.println(
								"LOG_INFO remove RudpSend package 2:" + udpPkg.cmd + " session id:" + this.idIoSession);
					}
					calcDelaytime(udpPkg);

					if (udpPkg.firstSendTime == udpPkg.lastSendTime) {
						sendCtrl.resend_wait_time = (7 * sendCtrl.resend_wait_time
								+ System.currentTimeMillis() - udpPkg.firstSendTime) / 8;
					}
					break;
				}
			}
		} else {
			while (iter.hasNext()) {
				UdpPackage udpPkg = iter.next();
				if (udpPkg.pkgId > pkgId) {
					break;
				}

				if (udpPkg.pkgId == pkgId) {
					if (sendCtrl.last_send_pos >= iter.nextIndex() - 1) {
						--sendCtrl.last_send_pos;
					}

					++deletePkgCount;
					iter.remove();
					if (LOG_INFO) {
						System.out.println(
								"LOG_INFO remove RudpSend package 3:" + udpPkg.cmd + " session id:" + this.idIoSession);
					}
					calcDelaytime(udpPkg);

					if (udpPkg.firstSendTime == udpPkg.lastSendTime) {
						sendCtrl.resend_wait_time = (7 * sendCtrl.resend_wait_time
								+ System.currentTimeMillis() - udpPkg.firstSendTime) / 8;
					}

					break;
				}
			}
		}

		sendCtrl.pkg_recv_all_count += deletePkgCount;
		sendCtrl.diff_wait_count -= deletePkgCount;
		if (sendCtrl.last_adjust_time == 0) {
			sendCtrl.last_adjust_time = System.currentTimeMillis();
		} else if (System.currentTimeMillis() - sendCtrl.last_adjust_time > 2000L) {
			// Every 2 s the throughput counters restart, so they reflect only recent traffic.
			sendCtrl.pkg_recv_all_count = 0;
			sendCtrl.pkg_send_all_count = 0;
			sendCtrl.pkg_send_all_count1 = 0;

			sendCtrl.last_adjust_time = System.currentTimeMillis();
		}

		if (udpSend() == -1) {
			getRudpService().onConnectError(this);
		}
	}

	/**
	 * avg_delay_time takes the latest sample as is. Because of the else-if, a sample that lowers
	 * the minimum is not also compared with the maximum.
	 */
	private void calcDelaytime(UdpPackage udpPkg) {
		int delaytime = (int) (System.currentTimeMillis() - udpPkg.firstSendTime);
		sendCtrl.avg_delay_time = delaytime;
		if (sendCtrl.min_delay_time > delaytime) {
			sendCtrl.min_delay_time = delaytime;
		} else if (sendCtrl.max_delay_time < delaytime) {
			sendCtrl.max_delay_time = delaytime;
		}
	}

	/**
	 * Accepts only a 12-byte reply whose byte 1 is 255, followed by two ints and a port. If either
	 * id matches, the peer-supplied port replaces the one in remoteAddress, keeping the IP.
	 * remoteAddress must therefore be an InetSocketAddress. The connect request is then queued.
	 */
	void processPingResponse(IOSession udpSession, byte[] buffer, int len, SocketAddress remote) {
		SGByteStream os = new SGByteStream(buffer, 1, len - 1, true);

		int udpSessionId = 0;
		int rudpSessionId = 0;
		short f = os.readUByte();
		if (len == 12 && f == 255) {
			udpSessionId = os.readInt();
			rudpSessionId = os.readInt();
			int port = os.readUShort();

			if (udpSessionId == udpSession.getID() || rudpSessionId == this.idIoSession) {
				if (port != ((InetSocketAddress) remoteAddress).getPort()) {
					String ip = ((InetSocketAddress) remoteAddress).getAddress().getHostAddress();
					remoteAddress = new InetSocketAddress(ip, port);
				}

				channelStatus = 2;

				// 发送连接请求
				this.sendUdpConnectRequest();
			}
		}
	}

	/**
	 * Has no connection id yet, so the 32-character key travels in the header instead. The 20-byte
	 * body holds this id and channelType, with the remaining bytes left zero. The request is only
	 * queued; udpSend sends and retries it like any reliable package.
	 */
	private void sendUdpConnectRequest() {
		UdpPackage udpPkg = new UdpPackage();
		udpPkg.isUsedConnId = false;
		udpPkg.mask = this.setMask(udpPkg.mask, 1, true);
		udpPkg.mask = this.setMask(udpPkg.mask, 2, true);
		udpPkg.mask = this.setMask(udpPkg.mask, 3, true);
		udpPkg.isMore = false;
		udpPkg.cmd = 259;
		udpPkg.pkgCount = 1;
		udpPkg.pkgId = this.getPkgSequence();
		udpPkg.buffer = new byte[4 * 5];
		SGByteStream.writeInt(udpPkg.buffer, 0, getID());
		SGByteStream.writeShort(udpPkg.buffer, 4, channelType);

		// 使用KEY
		try {
			udpPkg.key = keyString.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		sendCtrl.lstSendBuffer.addLast(udpPkg);
	}

	/**
	 * Rejects frames without a connection id or with a mismatched length. A new package is
	 * buffered and recorded in the id list. A duplicate only increments recv_same_count, but it is
	 * still acked so the peer can stop resending. Delivery is attempted only after a new package
	 * arrives.
	 */
	private boolean processUdpData(ReceiverBuffer recvBuffer) {
		SGByteStream os = new SGByteStream(recvBuffer.buffer, 1, recvBuffer.buffer.length - 1, true);

		FixedHead fixedHead = new FixedHead();
		if (!readFixedHead(os, fixedHead)) {
			return false;
		}

		if (fixedHead.pdulen != recvBuffer.buffer.length) {
			return false;
		}

		if (fixedHead.isUsedConnId) {
			SGAssert.isTrue(fixedHead.localConnId == remoteConnId);
		} else {
			return false;
		}

		if (LOG_INFO) {
			System.out.println("LOG_INFO recv pkgId:" + fixedHead.pkgId + " cmd:" + fixedHead.cmd);
		}

		boolean hasModifyPkgId = false;

		// 收到不重复的包
		if (recvCtrl.last_preocess_id < fixedHead.pkgId
				&& !recvCtrl.mapRecvBuffer.containsKey(new Long(fixedHead.pkgId))) {
			UdpPackage udpPkg = new UdpPackage();

			udpPkg.cmd = fixedHead.cmd;
			udpPkg.pkgId = fixedHead.pkgId;
			udpPkg.mask = fixedHead.mask;
			udpPkg.pkgCount = fixedHead.pkgCnt;
			udpPkg.sendCount = 0;
			udpPkg.lastSendTime = 0;
			udpPkg.firstSendTime = 0;
			udpPkg.buffer = new byte[fixedHead.len];
			os.readBytes(udpPkg.buffer, 0, udpPkg.buffer.length);

			// 插入新的包
			recvCtrl.mapRecvBuffer.put(fixedHead.pkgId, udpPkg);
			++recvCtrl.recv_diff_count;

			modifyPackageIdArray(fixedHead.pkgId);
			hasModifyPkgId = true;
		} else {
			++recvCtrl.recv_same_count;
		}

		this.sendAckPackage(fixedHead.cmd, fixedHead.mask, fixedHead.pkgId, fixedHead.len, fixedHead.pkgCnt,
				fixedHead.isUsedConnId, fixedHead.key, hasModifyPkgId);
		if (hasModifyPkgId) {
			processHasReadyData();
		}

		return true;
	}

	/**
	 * Returns the number of packages sent, 0 for an empty queue, or -1 once a package has gone
	 * unacknowledged past breakTime. Blocking is serious when the outstanding count reaches four
	 * times avg_send_count; then unsent packages are held back. The scan restarts from the head
	 * when blocking is serious, every 500 ms, or when last_send_pos is out of range.
	 */
	@SuppressWarnings("unused")
	private int udpSend() {
		// 获取阻塞状态
		boolean blockSerious = sendCtrl.diff_wait_count >= sendCtrl.avg_send_count * 4;

		// 获取是否重置头指针
		long curTime = System.currentTimeMillis();
		SGAssert.isFalse(sendCtrl.last_send_pos < -1);
		if (sendCtrl.last_send_pos >= sendCtrl.lstSendBuffer.size()) {
			sendCtrl.last_send_pos = -1;
		}

		if (blockSerious || curTime - sendCtrl.last_send_head_pkg_time >= 500L) {
			sendCtrl.last_send_pos = -1;
			sendCtrl.last_send_head_pkg_time = curTime;
		}

		// 获取最长重发等待时间
		int sended = 0;
		if (sendCtrl.lstSendBuffer.size() == 0) {
			return sended;
		}

		// The order of the clamps matters. With breakTime 18000, a wait of 3000 becomes 18000 / 8
		// = 2250, because the first branch wins. A wait of 1500 stays 1500, and a wait of 50 is
		// raised to 100.
		long maxWaitTime = sendCtrl.resend_wait_time;
		if (maxWaitTime > breakTime / 8) {
			maxWaitTime = breakTime / 8;
		} else if (maxWaitTime > 2000L) {
			maxWaitTime = 2000L;
		} else if (maxWaitTime < 100L) {
			maxWaitTime = 100L;
		}

		int waitingAckSended = 0;
		ListIterator<UdpPackage> iterSend = sendCtrl.lstSendBuffer.listIterator(sendCtrl.last_send_pos + 1);
		while (iterSend.hasNext()) {
			UdpPackage udpPkg = iterSend.next();
			++sendCtrl.last_send_pos;

			// 未发送过, 则未等待包
			if (udpPkg.sendCount == 0) {
				if (blockSerious) {
					--sendCtrl.last_send_pos;
					break;
				}

				// diff_wait_count counts packages awaiting an ack; removePackageFromSendBuffer
				// subtracts the acked ones.
				++sendCtrl.diff_wait_count;
				udpPkg.firstSendTime = curTime;
				udpPkg.lastSendTime = udpPkg.firstSendTime;
			} else {
				// 超时时间已过
				if (curTime - udpPkg.firstSendTime > breakTime) {
					return -1;
				}

				// 发送个数已经达到
				if (waitingAckSended + sended > sendCtrl.avg_send_count) {
					break;
				}

				// 判断是否等待
				if (curTime - udpPkg.lastSendTime <= maxWaitTime) {
					++waitingAckSended;
					continue;
				}

				// 重发
				++sendCtrl.resend_wait_time;
				udpPkg.lastSendTime = curTime;
			}

			// 发送rudp包
			SGMemoryStream os = new SGMemoryStream();
			os.init();
			os.writeUByte((short) 255);
			os.writeUShort(0);
			os.writeBool(udpPkg.isMore);
			os.writeUShort(udpPkg.cmd);
			os.writeUShort(udpPkg.buffer.length);
			os.writeBool(udpPkg.isUsedConnId);
			if (udpPkg.isUsedConnId) {
				os.writeInt(udpPkg.localConnId);
				os.writeInt(udpPkg.remoteConnId);
			} else {
				os.writeBytes(udpPkg.key, 0, udpPkg.key.length);
			}

			os.writeUInt(udpPkg.pkgId);

			// The last package in the queue carries mask bit 4 in its sent copy; the stored mask
			// is left unchanged.
			if (!iterSend.hasNext()) {
				os.writeInt(this.setMask(udpPkg.mask, 4, true));
			} else {
				os.writeInt(udpPkg.mask);
			}

			os.writeUShort(udpPkg.pkgCount);
			if (udpPkg.buffer.length > 0) {
				os.writeBytes(udpPkg.buffer, 0, udpPkg.buffer.length);
			}

			SGByteStream.writeUShort(os.getData(), os.getOffset() + 1, os.tell());
			udpSession.sendTo(remoteAddress, os.getData(), os.getOffset(), os.tell());

			if (LOG_INFO) {
				System.out.println("LOG_INFO RudpSend cmd:" + udpPkg.cmd);
			}
			lastSendTime = System.currentTimeMillis();

			// 记录发送包的数量
			++sendCtrl.pkg_send_all_count;

			// 设置所有发送次数
			++udpPkg.sendCount;
			udpPkg.sendAllCount = sendCtrl.pkg_send_all_count;
			// Stops once the sent and waiting packages exceed the per-call budget.
			if (waitingAckSended + ++sended > sendCtrl.avg_send_count) {
				break;
			}
		}

		return sended;
	}

	/**
	 * Holds the content of one ack, both the one being built and the one being parsed.
	 */
	class AckPackage {
		// 所有按顺序processId
		long lastProcessId = 0xFFFFFFFFL;

		// 是否按位接收
		boolean storeByBits = false;

		// (存储开始)处理包编号
		long minPkgId = 0;

		// 编码数组大小
		int bitsArraySize = 0;
		/**
		 * pkgArraySize is the number of valid entries in recvPkgIdArray, which has 17 slots.
		 */
		int pkgArraySize = 0;
		long[] recvPkgIdArray = new long[17];

		// 此编号下一个开始
		static final int BYTES_BITSET_SIZE = 68;
		/**
		 * The 68 bytes give 544 bits, which is the range limit checked in getAckPackage.
		 */
		byte[] bitsArray = new byte[BYTES_BITSET_SIZE];
	}
}
