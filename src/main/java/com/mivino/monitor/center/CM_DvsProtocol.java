/*
 * Integer codes for embedded DVS packet types: alarm, index ping, device find, task and
 * listening-task request/response/data triples, and a large video data package.
 */
package com.mivino.monitor.center;

public class CM_DvsProtocol {
	public final static int PDU_EMBED_DVS_ALARM = 0;
	public final static int PDU_EMBED_DVS_INDEX_PING = 0x0004;
	public final static int PDU_EMBED_DVS_NEW_TASK_REQ = 200;
	public final static int PDU_EMBED_DVS_NEW_TASK_RESP = 201;
	public final static int PDU_EMBED_DVS_TASK_DATA = 202;
	public final static int PDU_EMBED_DVS_DEV_FIND = 101;
	/**
	 * Listening tasks use 209 to 211, a triple that parallels the 200 to 202 task request,
	 * response and data codes.
	 */
	public final static int PDU_EMBED_DVS_NEW_LISTEN_TASK_REQ = 209;
	public final static int PDU_EMBED_DVS_NEW_LISTEN_TASK_RESP = 210;
	public final static int PDU_EMBED_DVS_LISTEN_TASK_DATA = 211;
	public final static int PDU_VIDEO_BIG_DATA_PACKAGE = 0x00cc;
}
