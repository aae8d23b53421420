/*
 * Implements every listener callback as an empty method, so a subclass overrides only the events
 * it handles and ignores the rest. Both onChannelRecv overloads return 0, and every other callback
 * does nothing.
 */
package com.mivino.net;

import java.net.SocketAddress;

public class SGNetServiceListenterAdapter implements SGNetServiceListenter
{
	@Override
	public void onChannelError(SGNetError errCode, SGNetSession session)
	{
	}

	@Override
	public void onTimer(int event, Object data)
	{
	}

	@Override
	public void onChannelConnect(SGNetError errCode, SGNetSession session)
	{
	}

	@Override
	public void onAccept(SGNetError errCode, SGNetSession acceptSession,
			SGNetSession session)
	{
	}

	/**
	 * Returns 0 because this adapter handles none of the received bytes.
	 */
	@Override
	public int onChannelRecv(SGNetError errCode, SGNetSession acceptSession,
			byte[] buf, int size) {
		return 0;
	}

	@Override
	public int onChannelRecv(SGNetError errCode, SGNetSession acceptSession,
			int cmd, byte[] buf, int size) {
		return 0;
	}
	@Override
	public void onChannelRecvFrom(SGNetError errCode,
			SGNetSession acceptSession, byte[] buf, int size,
			SocketAddress remote)
	{
	}

	@Override
	public void onChannelSend(SGNetError errCode, SGNetSession session)
	{
	}

	@Override
	public void onChannelUnrecvTimer(SGNetError errCode, SGNetSession session)
	{
	}

	@Override
	public void onChannelUnsendTimer(SGNetError errCode, SGNetSession session)
	{
	}

	@Override
	public void onChannelTimer(SGNetSession session, int event, Object data)
	{
	}
}
