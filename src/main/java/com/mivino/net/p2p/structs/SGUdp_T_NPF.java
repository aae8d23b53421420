/*
 * Enum of two flags with codes 1 and 2, each a single distinct bit.
 */
package com.mivino.net.p2p.structs;

public enum SGUdp_T_NPF {
	UDP_T_NPF_UP(1), 	//0x00000001
	UDP_T_NPF_DOWN(2); 	//0x00000002
	
	private final int value;
	
	private SGUdp_T_NPF(int value) {
		this.value = value;	
	}
	
	public int value() {
		return this.value;	
	}		
}
