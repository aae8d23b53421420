/*
 * Sub-protocol codes carried inside command-channel messages; CM_DevManager sends 602 and 77 as
 * requests and matches 603, 606, 607, 608 and 78 in netEvent under command 4099.
 */
package com.mivino.monitor.center.devmgr;

public class CM_DevManagerProtocol {
	// 通过设备ID查询设备通道信息
	public static final short PDU_ANDROID_GETINFO_BY_DEVID_REQ = 602;
	public static final short PDU_ANDROID_GETINFO_BY_DEVID_REPLY = 603;

	// 设备状态发生变化的通知
	public static final short PDU_ANDROID_DEV_STATUS_NOTIFY = 606;

	// 设备名称发生变化的通知
	public static final short PDU_ANDROID_DEV_NAME_CHANGE_NOTIFY = 607;

	// 通道名称发生变化的通知
	public static final short PDU_ANDROID_CHNL_NAME_CHANGE_NOTIFY = 608;
	
	//通道选择PTZ指令
	public static final short PDU_DEV_CTRL_PTZ_REQ = 77;	

	//回复
	public static final short PDU_DEV_CTRL_PTZ_REPLY = 78;
}
