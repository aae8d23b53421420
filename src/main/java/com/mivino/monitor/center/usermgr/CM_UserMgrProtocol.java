/*
 * Sub-protocol numbers carried in the CM_Protocol header. netEvent reads them within a command id:
 * the permission pair 100–102 on 4097, the balance numbers 50–52 on 4115, the rest on 4096. Each
 * request's response number is one higher, for example login 0 and 1, auth 2 and 3, password 10
 * and 11.
 */
package com.mivino.monitor.center.usermgr;

public final class CM_UserMgrProtocol
{
	public static final short PDU_DVS_LOGIN_REQUEST					=		0x00;
	public static final short PDU_DVS_LOGIN_RESPONSE				=		0x01;
	public static final short PDU_DVS_AUTH_REQUEST					=		0x02;
	public static final short PDU_DVS_AUTH_RESPONSE					=		0x03;
	public static final int PDU_CHANGE_PASSWORD_REQUEST				=		0x0A;
	public static final int PDU_CHANGE_PASSWORD_RESPONSE			=		0x0B;
	public static final int PDU_NOTIFY_CLIENT_RECONNECT_FAILED		=		1000;
	public static final int PDU_NOTIFY_CLIENT_CONNECT_ERROR			=		999;
	public static final short PDU_NOTIFY_CLIENT_LOGOUT				=		1001;
	public static final short PDU_AD_GET_OWNER_PERMDATA_REQUEST		=		100;
	public static final short PDU_AD_GET_OWNER_PERMDATA_REPLY		=		101;
	public static final short PDU_AD_NOTIFY_PERM_CHANGE				=		102;
	public static final short PDU_BPT_ANDROID_GET_ACCOUNT_BALANCE_INFO_REQ		=		50;;
	public static final short PDU_BPT_ANDROID_GET_ACCOUNT_BALANCE_INFO_RESP		=		51;
	public static final short PDU_BPT_ANDROID_SYNC_LOGON_ACCOUNT_BALANCE_INFO	=		52;
	
	//用户共享使用的协议
	public static final short PDU_ANDROID_GETINFO_BY_GROUPID_REQ	= 		600;
	public static final short PDU_ANDROID_GETINFO_BY_GROUPID_REPLY	=		601;
}
