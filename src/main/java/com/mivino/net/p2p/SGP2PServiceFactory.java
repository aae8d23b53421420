/*
 * Supplies an SGP2PService instance to callers through a single accessor.
 */
package com.mivino.net.p2p;

public interface SGP2PServiceFactory {
	public SGP2PService getService();
}
