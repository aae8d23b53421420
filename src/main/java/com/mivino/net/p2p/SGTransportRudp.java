/*
 * Drives one rudp connection for a channel to a remote user and reports the result to a listener
 * set by SetSink. Connect asks the service's rudp session to connect to an address built from the
 * remote user name. It then registers this object in the service's m_mapRudpConn under the
 * returned handle, which Disconnect removes. Each callback first compares the two user names
 * case-insensitively, and a callback arriving on the unexpected side hits an assert. Any failure
 * sets DISCONNECTED and calls TransportRudpOnError. SetSink must be called before Connect, because
 * a failed connect calls the listener at once.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.rudp.SGRudpError;
import com.mivino.net.p2p.rudp.SGRudpSession;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PSocketHandle;
import com.mivino.net.p2p.structs.SGUnion;
import com.mivino.util.SGAssert;

public class SGTransportRudp extends SGStatus{
	public static final String THIS_FILE ="SGTransportRudp";
	public String 						m_strRemoteUser = null;
	public String 						m_strLocalUser = null;
	public short 						m_ChannelId = 0;
	public Object 						m_oParam = null;
	public long 						m_lParam = 0;

	/**
	 * Starts at 0, holds the handle after a successful connect and is reset to -1 after
	 * Disconnect.
	 */
	public long m_hRudp = (long)0;
	public SGRudpSession m_RudpSession = null;
	public com.mivino.net.p2p.SGDefaultP2PService m_P2PClientRef = null;

	public SGTransportRudpListenterAdapter m_TransportRudpListener = null;

	public SGTransportRudp(SGDefaultP2PService P2PClient)
	{
		m_P2PClientRef = P2PClient;
		m_eStatus = SGChannelStatus.CHANNEL_INIT;
	}

	public void SetSink(SGTransportRudpListenterAdapter RudpListenter)
	{
		m_TransportRudpListener = RudpListenter;
	}

	public void Connect()
	{
		SetStatus("TransportRudp", SGChannelStatus.CHANNEL_CONNECTING);

		SGRudpAddrT RudpAddr; 

		RudpAddr = m_P2PClientRef.CreateRudpAddr(m_strRemoteUser);
		long hRudp = m_P2PClientRef.getRudpSession().connect(RudpAddr
				, m_ChannelId
				, 768
				, 65536);
		// On failure neither the session reference nor the map entry is set, so a later Disconnect
		// skips the close.
		if (hRudp == -1)
		{
			SetStatus("TransportRudp", SGChannelStatus.CHANNEL_DISCONNECTED);				
			m_TransportRudpListener.TransportRudpOnError(SGP2PError.P2P_E_NET_TIMEOUT);
		}
		else
		{
			m_RudpSession = m_P2PClientRef.getRudpSession();
			m_P2PClientRef.m_mapRudpConn.put(hRudp, this);
			m_hRudp = hRudp;
		}
	}

	public void Disconnect()
	{
		// Avoids logging a repeated DISCONNECTED transition.
		if (m_eStatus != SGChannelStatus.CHANNEL_DISCONNECTED)
		{
			SetStatus("TransportRudp", SGChannelStatus.CHANNEL_DISCONNECTED);
		}
		// Resetting the handle to -1 and the session to null makes a second Disconnect leave the
		// session alone.
		if (m_RudpSession != null && m_hRudp != -1)
		{
			m_P2PClientRef.m_mapRudpConn.remove(m_hRudp);
			m_RudpSession.close();
			m_RudpSession = null;
			m_hRudp = -1;
		}
	}

	// The side whose user name sorts lower sends a one-byte handshake; the other side waits for it.
	public void OnRudpConnect(SGRudpError nError, 
			long hRudp,
			Object oParam,
			long lParam)
	{
		// A negative result means the local name sorts lower. For example, local "alice" against
		// remote "Bob" compares 'a' with 'b' and goes down this branch.
		if (m_strLocalUser.compareToIgnoreCase(m_strRemoteUser)<0)
		{
			if (nError != SGRudpError.RUDP_E_SUCCESS)
			{
				SetStatus("TransportRudp", SGChannelStatus.CHANNEL_DISCONNECTED);
				myprintf("P2P_E_UNKNOWN OnRudpConnect rudpSock={0} nError={1}",hRudp, nError.ordinal());
				m_TransportRudpListener.TransportRudpOnError(SGP2PError.P2P_E_UNKNOWN);
				return;
			}

			byte[] bPdu = {(byte) 0x01};

			// Registers the handle with the service as the RUDP socket for this user and channel
			// before the handshake byte is sent.
			SGP2PSocketHandle handle = new SGP2PSocketHandle();
			handle.eType = com.mivino.net.p2p.structs.SGP2PSocketType.P2P_SOCKET_RUDP;
			handle.union = new SGUnion<Long>((Long)hRudp);
			m_P2PClientRef.P2PSocketAdd(this.m_strRemoteUser, this.m_ChannelId,
					handle);

			if (nError == SGRudpError.RUDP_E_SUCCESS)
			{
				boolean bRet = m_RudpSession.send(bPdu
						, 0
						, bPdu.length,true, 0);
				if (!bRet)
				{
					SGAssert.isTrue(bRet);
				}
			}

			// Reports connected as soon as the send is queued; a send failure arrives later in
			// OnRudpSend.
			SetStatus("TransportRudp", SGChannelStatus.CHANNEL_CONNECTED);
			m_TransportRudpListener.TransportRudpOnConnected();
		}
		else
		{
			// On the higher-name side, one receive buffer is posted to wait for the handshake
			// byte; if posting fails, the side disconnects and reports P2P_E_UNKNOWN.
			boolean bRet = m_RudpSession.postReceive(1);
			if (!bRet)
			{
				mytrace("OnRudpConnect", THIS_FILE,  Thread.currentThread().getStackTrace()[1].getLineNumber());

				SetStatus("TransportRudp", SGChannelStatus.CHANNEL_DISCONNECTED);	
				myprintf("P2P_E_UNKNOWN OnRudpConnect rudpSock={0} PostReceive false",hRudp);				
				m_TransportRudpListener.TransportRudpOnError(SGP2PError.P2P_E_UNKNOWN);
			}
		}
	}

	public long OnRudpRecv(SGRudpError nError, 
			long hRudp,
			byte[] RecvData, int offset, int RecvLen,
			Object oParam,
			long lParam)
	{
		// Handles data only on the side whose remote name sorts lower, that is, the side waiting
		// for the handshake.
		if (m_strRemoteUser.compareToIgnoreCase(m_strLocalUser)<0)
		{
			if (nError == SGRudpError.RUDP_E_SUCCESS)
			{
				if (RecvData[offset] == 0x01)
				{
					// Only the single handshake byte is counted, and RecvLen is returned to the
					// caller.
					RecvLen = 1;

					boolean bRet = m_RudpSession.postReceive(0); 
					SGAssert.isTrue(bRet );

					SGP2PSocketHandle handle = new SGP2PSocketHandle();
					handle.eType = com.mivino.net.p2p.structs.SGP2PSocketType.P2P_SOCKET_RUDP;
					handle.union = new SGUnion<Long>((Long)hRudp);
					m_P2PClientRef.P2PSocketAdd(this.m_strRemoteUser, this.m_ChannelId,
							handle);

					SetStatus("TransportRudp", SGChannelStatus.CHANNEL_CONNECTED);	
					m_TransportRudpListener.TransportRudpOnConnected();
				}
				else
				{
					// A first byte other than 0x01 trips the assert and leaves the status
					// unchanged.
					SGAssert.isTrue(false);
				}
			}
			else
			{									
				SetStatus("TransportRudp", SGChannelStatus.CHANNEL_DISCONNECTED);	
				myprintf("P2P_E_UNKNOWN OnRudpRecv rudpSock={0} nError={1}",hRudp, nError.ordinal());		
				m_TransportRudpListener.TransportRudpOnError(SGP2PError.P2P_E_UNKNOWN);
			}
		}
		else
		{
			SGAssert.isTrue(false);
		}
		return RecvLen;
	}

	public void OnRudpSend(SGRudpError nError, 
			long hRudp,
			Object oParam,
			long lParam,
			long wSendParam,
			long iUnSendBufNum)
	{
		// Send completions are expected only on the lower-name side; success needs no action
		// there.
		if (m_strLocalUser.compareToIgnoreCase(m_strRemoteUser)<0)
		{
			if (nError != SGRudpError.RUDP_E_SUCCESS)
			{
				mytrace("OnRudpSend", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());

				SetStatus("TransportRudp", SGChannelStatus.CHANNEL_DISCONNECTED);			
				myprintf("P2P_E_UNKNOWN OnRudpSend rudpSock={0} nError={1}\n",hRudp,nError.ordinal());	
				m_TransportRudpListener.TransportRudpOnError(SGP2PError.P2P_E_UNKNOWN);
			}
		}
		else
		{
			SGAssert.isTrue(false);
		}
	}

	public void OnRudpError(SGRudpError nError, 
			long hRudp,
			Object oParam,
			long lParam)
	{
		if (m_strRemoteUser.compareToIgnoreCase(m_strLocalUser)<0)
		{
			// Errors are expected only while the higher-name side is still CONNECTING.
			SGAssert.isTrue(m_eStatus == SGChannelStatus.CHANNEL_CONNECTING);
			
			SetStatus("TransportRudp", SGChannelStatus.CHANNEL_DISCONNECTED);				
			myprintf("P2P_E_UNKNOWN OnRudpError rudpSock={0} nError={1}\n",hRudp,nError.ordinal());			
			m_TransportRudpListener.TransportRudpOnError(SGP2PError.P2P_E_UNKNOWN);
		}
		else
		{
			SGAssert.isTrue(false);
		}
	}
}
