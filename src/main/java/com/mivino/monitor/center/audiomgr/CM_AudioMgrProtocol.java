/*
 * Sub-protocol codes for listen PDUs on command 4100. CM_AudioManager sends the start and stop
 * requests and handles their responses.
 */
package com.mivino.monitor.center.audiomgr;

public final class CM_AudioMgrProtocol {
	//dvs dev listen
	  public final static short PDU_DVS_DEV_START_LISTEN_REQUEST = 0x05;
	  public final static short PDU_DVS_DEV_START_LISTEN_RESPONSE = 0x06;
	  public final static short PDU_DVS_DEV_STOP_LISTEN_REQUEST = 0x07;
	  public final static short PDU_DVS_DEV_STOP_LISTEN_RESPONSE = 0x08;
	  public final static short PDU_DVS_DEV_LISTEN_START_NOTIFY = 0x09;
}
