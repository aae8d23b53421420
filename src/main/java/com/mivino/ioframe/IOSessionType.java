package com.mivino.ioframe;

/**
 * Kind of an IO session. The ordinal is packed into bits 16-23 of every session id, so add new
 * kinds only at the end.
 */
public enum IOSessionType {
	IST_UNKNOW, IST_TCP, IST_UDP, IST_ACCEPT_TCP, IST_RUDP, IST_ACCEPT_RUDP
}
