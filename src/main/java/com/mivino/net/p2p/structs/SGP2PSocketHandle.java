/*
 * Identifies a socket by a type tag plus an SGUnion wrapper, so handles can serve as hash keys.
 * Handles are equal when the type ordinals match and the unions are equal; the hash XORs the
 * union's hash with the type ordinal.
 */
package com.mivino.net.p2p.structs;

import com.mivino.util.SGAssert;

public class SGP2PSocketHandle {
	public SGP2PSocketType eType = SGP2PSocketType.P2P_SOCKET_NONE;
	public SGUnion<?> union = null;
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SGP2PSocketHandle) {
			SGP2PSocketHandle other = (SGP2PSocketHandle) obj;
			if (eType.ordinal() == other.eType.ordinal() &&
					union.equals(other.union)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// A null union trips SGAssert before its hash is taken.
		if (union == null) {
			SGAssert.isTrue(false);
		}
		
		int nHash = union.hashCode();
		return ((int) nHash) ^ eType.ordinal();
	}
}
