/*
 * Plain data holder for an error callback: remote user, numeric and object parameters, an IOError
 * and a channel id.
 */
package com.mivino.net.p2p.structs;

import com.mivino.ioframe.IOError;

public class SGCallbackErrorT {
	public String strRemoteUser;
	public long lParam;
	public IOError nError;
	public Object oParam;
	public short ChannelId;   
}
