/*
 * Data holder that pairs a remote user name with an SGP2PStatus for progress callbacks.
 */
package com.mivino.net.p2p.structs;

public class SGCallbackProgressT {
	public String strRemoteUser;
	public SGP2PStatus eStatus;
};
