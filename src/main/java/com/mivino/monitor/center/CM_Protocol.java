/*
 * Main protocol codes for user, permission, heartbeat, device, media, billing and client-detect
 * commands, plus one error code. The class is also a header object that reads and writes itself on
 * an SGByteStream. The header carries a sub-protocol, a calling-module value and two reserved
 * values. Any field that a constructor does not set starts at zero.
 */
package com.mivino.monitor.center;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

//----------------------------------------------------------------------
public final class CM_Protocol implements SGStreamObject {
	// 主协议
	public static final int CM_PDU_USERMGR_CMD = 0x1000;
	public static final int CM_PDU_PERMMGR_CMD = 0x1001;
	public static final int CM_PDU_USER_HEARTBEAT_CMD = 0x1002;
	public static final int CM_PDU_DEVMGR_CMD = 0x1003;
	public static final int CM_PDU_MEDIAMGR_CMD = 0x1004;

	public static final int CM_PDU_BILLING_CMD = 0x1013;
	public static final int CM_PDU_CLIENT_DETECT_CMD = 0x1014;

	// 错误协议
	public static final int CM_ERROR_UNRECV = 0x10C8;

	public enum CM_HeartbeatProtocol {
		CM_PDU_DVS_HEART_BEAT_REQUEST,
		CM_PDU_DVS_HEART_BEAT_RESPONSE,
	};

	public enum CM_VersionDetectProtocol {
		CM_PDU_VERSION_DETECT_REQUEST,
		CM_PDU_VERSION_DETECT_RESPONSE,
	};

	/**
	 * The sub-protocol is read and written as an unsigned short. The other three fields use
	 * unsigned ints.
	 */
	private int subProtocal;
	private long callModule;
	private long reservered1;
	private long reservered2;

	public CM_Protocol() {
		subProtocal = 0;
		callModule = 0;
		reservered1 = 0;
		reservered2 = 0;
	}

	public CM_Protocol(int subProtocal, long callModule) {
		this.subProtocal = subProtocal;
		this.callModule = callModule;
		this.reservered1 = 0;
		this.reservered2 = 0;
	}

	public CM_Protocol(int subProtocal, long callModule, long reservered1, long reservered2) {
		this.subProtocal = subProtocal;
		this.callModule = callModule;
		this.reservered1 = reservered1;
		this.reservered2 = reservered2;
	}

	/**
	 * Reads the fields in exactly the order that serializeTo writes them. Changing one order
	 * without the other misaligns every field after the change.
	 */
	@Override
	public void serializeFrom(SGByteStream is) {
		subProtocal = is.readUShort();
		callModule = is.readUInt();
		reservered1 = is.readUInt();
		reservered2 = is.readUInt();
	}

	@Override
	public void serializeTo(SGByteStream os) {
		// The reserved values are written even when they are zero, so the header always has the
		// same field layout.
		os.writeUShort(subProtocal);
		os.writeUInt(callModule);
		os.writeUInt(reservered1);
		os.writeUInt(reservered2);
	}

	public int getSubProtocal() {
		return subProtocal;
	}

	public long getCallModule() {
		return callModule;
	}

}
