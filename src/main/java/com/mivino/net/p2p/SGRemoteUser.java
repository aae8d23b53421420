/*
 * Represents one remote user: a UDP transport plus the channels opened to that user, keyed by
 * channel id. The constructor installs an inner adapter as the UDP sink, so UDP connect and
 * disconnect events fan out to every channel in the map. Init must run before AddChannelId,
 * because each new channel is initialized with the stored local and remote names. OnTick drives
 * the base transport first and then each channel. UnInit disconnects and uninitializes every
 * channel before disconnecting the UDP transport itself.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.util.SGAssert;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SGRemoteUser extends SGTransportUdp{
	/**
	 * Holds at most one channel per id, because AddChannelId refuses an id that is already
	 * present.
	 */
	public HashMap<Short,SGChannel> m_mapChannelInfo = null;
	public SGDefaultP2PService m_P2PClient = null;

	private UdpListenterAdapter m_Listenter = null;

	public SGRemoteUser(SGDefaultP2PService P2PClient)
	{
		super(P2PClient);
		m_P2PClient = P2PClient;
		m_mapChannelInfo = new HashMap<Short,SGChannel>();
		m_Listenter = new UdpListenterAdapter();
		// Routes UDP transport events to the inner adapter, which forwards them to the channels.
		this.SetSink(m_Listenter);
	}

	public void Init(String strLocalUser, String strRemoteUser)
	{
		m_strLocalUser = strLocalUser;
		m_strRemoteUser = strRemoteUser;
	}

	public void UnInit()
	{
		Iterator<Map.Entry<Short, SGChannel>> iter = m_mapChannelInfo.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Short, SGChannel> temp = iter.next();
			SGChannel pChannel = temp.getValue();
			pChannel.Disconnect();
			pChannel.unInit();
		}
		super.Disconnect();
	}

	/**
	 * Returns false for a duplicate id. Otherwise it builds the channel, initializes it and adds
	 * nCnt relay entries when RelayInfo is non-null. It connects the channel and stores it in the
	 * map only after Connect has returned.
	 */
	public boolean AddChannelId(short ChannelId,
			Object oParam, long lParam,
			SGP2PRelayInfo RelayInfo[], int nCnt)
	{
		boolean bRet=true;
		SGChannel pChannel;

		if (m_mapChannelInfo.containsKey(ChannelId))
		{
			bRet = false;
		}
		else
		{
			pChannel = new SGChannel(m_P2PClientRef, this);
			if (pChannel == null)
			{
				bRet = false;
			}
			else
			{
				pChannel.Init(m_strLocalUser, m_strRemoteUser,ChannelId,
						oParam,lParam);
				if (RelayInfo != null )
					pChannel.AddRelayInfo(RelayInfo, nCnt);
				pChannel.Connect();

				m_mapChannelInfo.put(ChannelId, pChannel);
			}
		}
		return bRet;
	}

	/**
	 * Returns -1 for an unknown id, otherwise the number of channels left. For example, removing
	 * one of two channels returns 1, and removing the last one returns 0.
	 */
	public int RemoveChannelId(short ChannelId)
	{
		int nRet;
		SGChannel pChannel;

		if (!m_mapChannelInfo.containsKey(ChannelId))
		{
			nRet = -1;
		}
		else
		{
			pChannel = m_mapChannelInfo.remove(ChannelId);

			pChannel.Disconnect();
			pChannel.unInit();

			nRet = m_mapChannelInfo.size();
		}
		return nRet;
	}

	/**
	 * Returns false for an unknown id, otherwise whatever the channel's own GetSocketParam
	 * returns; the two setters below follow the same pattern.
	 */
	public boolean GetSocketParam(short ChannelId,
			Object oParam, long lParam)
	{
		boolean bRet;
		SGChannel pChannel;

		if (!m_mapChannelInfo.containsKey(ChannelId))
		{
			bRet = false;
		}
		else
		{
			pChannel = m_mapChannelInfo.get(ChannelId);

			bRet = pChannel.GetSocketParam(oParam,lParam);
		}

		return bRet;
	}

	public boolean SetSocketOParam(short ChannelId, Object oParam)
	{
		boolean bRet = false;

		if (!m_mapChannelInfo.containsKey(ChannelId))
		{
			bRet = false;
		}
		else
		{
			SGChannel pChannel = m_mapChannelInfo.get(ChannelId);

			bRet = pChannel.SetSocketOParam(oParam);
		}
		return bRet;
	}

	public boolean SetSocketLParam(short ChannelId, long lParam)
	{
		boolean bRet = false;
		SGChannel pChannel;

		if (!m_mapChannelInfo.containsKey(ChannelId))
		{
			bRet = false;
		}
		else
		{
			pChannel = m_mapChannelInfo.get(ChannelId);

			bRet = pChannel.SetSocketLParam(lParam);
		}
		return bRet;
	}

	@Override
	public void OnTick()
	{
		// Ticks the base transport before the channels.
		super.OnTick();

		Iterator<Map.Entry<Short, SGChannel>> iter = m_mapChannelInfo.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Short, SGChannel> temp = iter.next();
			SGChannel pChannel = temp.getValue();
			pChannel.OnTick();
		}
	}
	public class UdpListenterAdapter extends SGTransportUdpListenterAdapter
	{
		@Override
		public void OnTransportUdpConnected()
		{
			// Expects the inherited status to be CONNECTED by the time this event arrives.
			SGAssert.isTrue(m_eStatus == SGChannelStatus.CHANNEL_CONNECTED);

			Iterator<Map.Entry<Short, SGChannel>> iter = m_mapChannelInfo.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Short, SGChannel> temp = iter.next();
				SGChannel pChannel = temp.getValue();
				pChannel.OnTransportUdpConnected();
			}
		}

		@Override
		public void OnTransportUdpDisconnected(SGP2PError iErr)
		{
			Iterator<Map.Entry<Short, SGChannel>> iter = m_mapChannelInfo.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Short, SGChannel> temp = iter.next();
				SGChannel pChannel = temp.getValue();
				// Reports a UDP disconnection to every channel as an error carrying the same code.
				pChannel.OnError(iErr);
			}
		}
	}
}
