/*
 * Enum of callback kinds, each carrying a fixed integer code; the codes run consecutively from
 * 0x555 for Callback_OnError to 0x55a for Callback_OnProcess.
 */
package com.mivino.net.p2p.structs;

public enum SGCallbackResponseType {
	Callback_OnError(0x555),
	Callback_OnConnect(0x556),
	Callback_OnConnectTcp(0x557),
	Callback_OnUdpConnect(0x558),
	Callback_OnUdpRecv(0x559),
	Callback_OnProcess(0x55a);
	
	private final int value;
	
	private SGCallbackResponseType(int value) {
		this.value = value;	
	}
	
	public int value() {
		return this.value;
	}	
}
