/*
 * Holds an enabled flag, an int timeout and a long dwTS as public fields, with no methods.
 */
package com.mivino.net.p2p.rudp.structs;

public class SGRudpTIMER
{
	public boolean bEnable;
	public int nTimeout;
	public long dwTS;
}
