/*
 * Kinds of socket a session reports through getSocketType, including accepted TCP and RUDP.
 */
package com.mivino.net;

/**
 * 文件描述: 网络对象类型枚举。
 */
public enum SGSocketType {
	UNKNOW, TCP, UDP, ACCEPT_TCP, RUDP, ACCEPT_RUDP
}
