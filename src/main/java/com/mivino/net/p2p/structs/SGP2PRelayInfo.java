/*
 * Describes a relay endpoint: an address, a relay kind held as an int matching RELAY_UDP or
 * RELAY_TCP, and two 256-byte auth buffers, each paired with its used length. equals requires both
 * addresses to be non-null and compares address, kind and both auth buffers, the buffers through
 * the static memcmp helper.
 */
package com.mivino.net.p2p.structs;

import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;

public class SGP2PRelayInfo {
	public SGRudpAddrT addrRelay = new SGRudpAddrT();
	public int eRelay; // #define enum {RELAY_UDP = 0, RELAY_TCP = 1} ERelay;
	public static final int RELAY_UDP = 0; 
	public static final int RELAY_TCP = 1;
	public int SrcAuthLen = 0;
	public byte[] szSrcAuth = new byte[256];
	public int DesAuthLen = 0;
	public byte[] szDesAuth = new byte[256];
	
	static public final int AF_INET = 2;
	
	/**
	 * Returns false when the lengths differ; otherwise compares every byte of the whole first
	 * array, not only the first _l1 bytes. Example: two buffers with length 3 and equal first
	 * bytes that differ at index 10 compare unequal.
	 */
	public static boolean memcmp(byte[] _b1, int _l1, byte[] _b2, int _l2) {
		if (_l1 == _l2) {
			for (int i = 0; i < _b1.length;i++) {
				if (_b1[i] != _b2[i])
					return false;
			}
			
			return true;
		}		
		
		return false;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof SGP2PRelayInfo) {
			SGP2PRelayInfo otherRelayInfo = (SGP2PRelayInfo)other;
			
			if (addrRelay == null || otherRelayInfo.addrRelay == null)		
				return false;
			
			if (!addrRelay.equals(otherRelayInfo.addrRelay) ||
			   eRelay != otherRelayInfo.eRelay ||
			   !memcmp(szSrcAuth, SrcAuthLen, otherRelayInfo.szSrcAuth, otherRelayInfo.SrcAuthLen) ||
			   !memcmp(szDesAuth, DesAuthLen, otherRelayInfo.szDesAuth, otherRelayInfo.DesAuthLen) )
				return false;
			return true;
		}
			
		return false;
	}
}
