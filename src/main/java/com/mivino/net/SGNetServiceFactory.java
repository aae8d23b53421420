/*
 * Supplies an SGNetService instance to callers.
 */
package com.mivino.net;

public interface SGNetServiceFactory {
	SGNetService getService();
}
