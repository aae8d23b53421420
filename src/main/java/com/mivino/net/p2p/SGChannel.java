/*
 * Runs one peer connection that races a shared UDP transport and its own TCP and RUDP transports,
 * and keeps whichever wins. Connect() arms the channel timeout and marks the transports CONNECT.
 * Once both info callbacks have fired, OnConnecting tries UDP and starts TCP. The first transport
 * to report success moves the channel to CONNECTED, stops its rival and notifies the outer
 * service; for UDP channel ids, a notify request/response handshake between the two users decides
 * the UDP win. OnTick must be called periodically to count down the two timers in m_arrTimer, in
 * the 100 ms ticks that MS2TICK assumes.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IOError;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGChannelType;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.util.SGAssert;

import java.util.Arrays;

public class SGChannel extends SGStatus {
	public static final String THIS_FILE = "SGChannel"; //this class source file name

	/**
	 * Each ordinal indexes m_arrTimer; TIMER_NUM is only the count (2), not a timer.
	 */
	public enum TIMER_CHANNEL_STATUS
	{
		TIMER_UDP_NOTIFY,
		TIMER_CHANNEL_TIMEOUT,
		TIMER_NUM
	};


	/**
	 * 1500 ms gives 15 ticks, the interval between resent UDP notify requests.
	 */
	public static long TICK_UDP_NOFITY() {
		return MS2TICK(1500);
	}

	/**
	 * 75000 ms gives 750 ticks, the default channel timeout.
	 */
	public static long TICK_CHANNEL_TIMEOUT() {
		return MS2TICK(75000);
	}

	/**
	 * Rounds up to whole ticks: 150 ms gives (150+99)/100 = 2 ticks and 0 ms gives 0, which leaves
	 * a timer disabled because OnTick skips zero counts.
	 */
	public static long MS2TICK(long ms) {
		return (ms + 100 - 1) / 100;
	}

	/**
	 * Compares against enum ordinals; an unknown value hits the assertion and, if that returns,
	 * yields null.
	 */
	static public String LookupChannelStatus(int iStatus) {
		String name = null;

		if (iStatus == SGChannelStatus.CHANNEL_INIT.ordinal()) {
			name = "INIT";
		} else if (iStatus == SGChannelStatus.CHANNEL_CONNECT.ordinal()) {
			name = "CONNECT";
		} else if (iStatus == SGChannelStatus.CHANNEL_CONNECTING.ordinal()) {
			name = "CONNECTING";
		} else if (iStatus == SGChannelStatus.CHANNEL_CONNECTING_UDP.ordinal()) {
			name = "CONNECTING_UDP";
		} else if (iStatus == SGChannelStatus.CHANNEL_CONNECTED.ordinal()) {
			name = "CONNECTED";
		} else if (iStatus == SGChannelStatus.CHANNEL_DISCONNECTED.ordinal()) {
			name = "DISCONNECTED";
		} else if (iStatus == SGChannelStatus.CHANNEL_NULL.ordinal()) {
			name = "NULL";
		} else {
			SGAssert.isTrue(false);
		}

		return name;
	}

	/**
	 * Only 0, 1 and 2 map to distinct errors; every other code, negatives included, becomes FAIL.
	 */
	public static IOError LookupIOErr(int code) {
		IOError result;
		switch (code) {

			case 0://IOERROR_SUCCESS
				result = IOError.SUCCESS;
				break;

			case 1://IOERROR_FAIL
				result = IOError.FAIL;
				break;


			case 2://IOERROR_TIMEOUT
				result = IOError.TIMEOUT;
				break;

			default:
				result = IOError.FAIL;
				break;
		}
		return result;
	}

	//---------------------------------------------------------------------
	public String m_strRemoteUser; //remote user
	public String m_strLocalUser; //my user
	public short m_ChannelId; //channel id
	public Object m_oParam;		//upper object
	public long m_lParam;	//upper param

	public class TcpListenterAdapter extends SGTransportTcpListenterAdapter {
		@Override
		public void TransportTcpOnConnected() {
			// Accepts success in CONNECT or CONNECTING; in any later status the callback is
			// dropped, so a TCP success after UDP or RUDP has won changes nothing.
			if (m_ChannelId != SGChannelType.CHANNEL_UDP.value()) {
				if (m_eStatus == SGChannelStatus.CHANNEL_CONNECT ||
						m_eStatus == SGChannelStatus.CHANNEL_CONNECTING) {
					myprintf("use tcp");
					SetStatus("Channel_TransportTcp", SGChannelStatus.CHANNEL_CONNECTED);
					EnableTimer(TIMER_CHANNEL_STATUS.TIMER_CHANNEL_TIMEOUT, false);
					m_TransportRudp.Disconnect();
					// TCP success is reported through OnP2PConnectTcp, while the RUDP path reports
					// through OnP2PConnect.
					m_P2PClientRef.OnP2PConnectTcp(IOError.SUCCESS, m_strRemoteUser,
							m_ChannelId, m_oParam, m_lParam);
				}
			} else {
				if (m_eStatus == SGChannelStatus.CHANNEL_CONNECT ||
						m_eStatus == SGChannelStatus.CHANNEL_CONNECTING) {
					myprintf("use t");
					SetStatus("Channel_TransportTcp", SGChannelStatus.CHANNEL_CONNECTED);
					EnableTimer(TIMER_CHANNEL_STATUS.TIMER_CHANNEL_TIMEOUT, false);
					m_P2PClientRef.OnP2PConnectTcp(IOError.SUCCESS, m_strRemoteUser,
							m_ChannelId, m_oParam, m_lParam);
				}
			}
		}

		@Override
		public void TransportTcpOnError(SGP2PError iError) {
			OnError(iError);
		}
	}

	;

	/**
	 * Sink for the RUDP transport, which Connect only starts for non-UDP channel ids.
	 */
	public class RudpListenterAdapter extends SGTransportRudpListenterAdapter {

		@Override
		public void TransportRudpOnConnected() {
			SGAssert.isTrue(m_ChannelId != SGChannelType.CHANNEL_UDP.value());
			// Unlike the TCP sink, this acts only in CONNECTING, the status OnConnecting sets
			// before OnTransportUdpConnected can start RUDP.
			if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING) {
				SGDefaultP2PService.__Log__("use rudp");
				SetStatus("Channel_" + "TransportRudp", SGChannelStatus.CHANNEL_CONNECTED);
				EnableTimer(TIMER_CHANNEL_STATUS.TIMER_CHANNEL_TIMEOUT, false);

				// Stops TCP so that only the winning transport stays up.
				m_TransportTcp.Disconnect();

				myprintf("OnP2PConnect peer={0} ch={1} e={2}({3}) l={4}\n",
						m_strRemoteUser, m_ChannelId, IOError.SUCCESS,
						SGP2PCommonMethod.LookupIOErr(IOError.SUCCESS), m_lParam);

				m_P2PClientRef.OnP2PConnect(IOError.SUCCESS, m_strRemoteUser,
						m_ChannelId, m_oParam, m_lParam);
			}
		}

		@Override
		public void TransportRudpOnError(SGP2PError iError) {
			OnError(iError);
		}

	}

	;
	/**
	 * Held in ticks, not milliseconds, and loaded into the timer by EnableTimer.
	 */
	public long m_lChannelTimeout; //channel timeout

	//---------------------------------------------------------------------
	public SGDefaultP2PService m_P2PClientRef;			//outer ref
	public SGTransportUdp m_TransportUdp; //udp channel
	public SGTransportTcp m_TransportTcp;//tcp channel
	public SGTransportRudp m_TransportRudp;//rudp channel
	public RudpListenterAdapter m_RudpListenter;
	public TcpListenterAdapter m_TcpListenter;

	public boolean m_bLocalInfoRecevied;	//local network info recevied
	public boolean m_bPeerInfoRecevied; //remote network info recevied

	/**
	 * Remaining ticks per timer; 0 means disabled.
	 */
	public long[] m_arrTimer; //timer

	//construction

	public SGChannel(SGDefaultP2PService P2PClient, SGTransportUdp UdpChannel) {
		// The UDP transport comes from the caller, while TCP and RUDP are created per channel.
		// Their sinks are inner-class adapters, so transport callbacks act on this channel's
		// status and timers. The channel id is UDP until Init runs.
		m_strRemoteUser = null;
		m_strLocalUser = null;
		m_ChannelId = (short) SGChannelType.CHANNEL_UDP.value();
		m_oParam = null;
		m_lParam = 0;
		m_bLocalInfoRecevied = false;
		m_bPeerInfoRecevied = false;
		m_P2PClientRef = null;
		m_TransportUdp = null;
		m_TransportTcp = null;
		m_TransportRudp = null;
		m_RudpListenter = null;
		m_TcpListenter = null;
		m_lChannelTimeout = 0;

		m_P2PClientRef = P2PClient;
		m_TransportUdp = UdpChannel;//udp channel
		m_TransportRudp = new SGTransportRudp(P2PClient);//rudp channel
		m_TransportTcp = new SGTransportTcp(P2PClient);//tcp channel
		m_RudpListenter = new RudpListenterAdapter();
		m_TcpListenter = new TcpListenterAdapter();

		m_TransportRudp.SetSink(m_RudpListenter);//rudp channel
		m_TransportTcp.SetSink(m_TcpListenter);//tcp channel

		// One countdown slot per real timer.
		m_arrTimer = new long[TIMER_CHANNEL_STATUS.TIMER_NUM.ordinal()];
		Arrays.fill(m_arrTimer, 0);

		m_bLocalInfoRecevied = false;
		m_bPeerInfoRecevied = false;

		m_lChannelTimeout = TICK_CHANNEL_TIMEOUT();

		m_eStatus = SGChannelStatus.CHANNEL_INIT;
	}

	//---------------------------------------------------------------------
	public void Init(String LocalUser, String RemoteUser, short ChannelId,
					 Object oParam, long lParam) {
		// Copies identity and params into the TCP and RUDP transports so that their reports carry
		// the same values. The UDP handshake paths call compareToIgnoreCase on both user names, so
		// these must be non-null before those paths run.
		m_strLocalUser = LocalUser;
		m_strRemoteUser = RemoteUser;
		m_ChannelId = ChannelId;
		m_oParam = oParam;
		m_lParam = lParam;

		m_TransportRudp.m_strLocalUser = LocalUser;
		m_TransportRudp.m_strRemoteUser = RemoteUser;
		m_TransportRudp.m_ChannelId = ChannelId;
		m_TransportRudp.m_oParam = oParam;
		m_TransportRudp.m_lParam = lParam;

		m_TransportTcp.m_strLocalUser = LocalUser;
		m_TransportTcp.m_strRemoteUser = RemoteUser;
		m_TransportTcp.m_ChannelId = ChannelId;
		m_TransportTcp.m_oParam = oParam;
		m_TransportTcp.m_lParam = lParam;

		myprintf("ch init peer={0} ChannelId={1}", RemoteUser, ChannelId);
	}

	public void unInit() {
		m_TransportTcp.Disconnect();
		m_TransportRudp.Disconnect();
	}

	/**
	 * Stores both values on the channel only; the transports keep their earlier copies, unlike
	 * with the two setters below.
	 */
	public boolean GetSocketParam(Object oParam, long lParam) {
		m_oParam = oParam;
		m_lParam = lParam;

		return true;
	}

	public boolean SetSocketOParam(Object oParam) {
		m_oParam = oParam;

		m_TransportRudp.m_oParam = oParam;
		m_TransportTcp.m_oParam = oParam;
		return true;
	}

	public boolean SetSocketLParam(long lParam) {
		m_lParam = lParam;

		m_TransportRudp.m_lParam = lParam;
		m_TransportTcp.m_lParam = lParam;
		return true;
	}

	public void SetTimeout(long lMilliseconds) {
		// Affects only the next time the timeout timer is enabled, not a countdown already
		// running.
		m_lChannelTimeout = MS2TICK(lMilliseconds);
	}

	public void Connect() {
		// The UDP transport is shared, so it is moved to CONNECT only when idle or disconnected.
		if (m_TransportUdp.m_eStatus == SGChannelStatus.CHANNEL_INIT ||
				m_TransportUdp.m_eStatus == SGChannelStatus.CHANNEL_DISCONNECTED) {
			m_TransportUdp.SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECT);
		}
		SetStatus("Channel", SGChannelStatus.CHANNEL_CONNECT);

		// note: start channel timeout
		EnableTimer(TIMER_CHANNEL_STATUS.TIMER_CHANNEL_TIMEOUT, true);

		// note: always connect tcp
		m_TransportTcp.SetStatus("TransportTcp", SGChannelStatus.CHANNEL_CONNECT);

		// RUDP runs only for non-UDP channel ids; UDP ids race UDP against TCP.
		if (m_ChannelId != SGChannelType.CHANNEL_UDP.value()) {
			m_TransportRudp.SetStatus("TransportRudp", SGChannelStatus.CHANNEL_CONNECT);
		}
	}

	public void Disconnect() {
		// Stops transports first, then sets status and clears both timers so OnTick cannot fire a
		// stale timeout.
		m_TransportTcp.Disconnect();

		if (m_ChannelId != SGChannelType.CHANNEL_UDP.value()) {
			m_TransportRudp.Disconnect();
		}

		// Avoids repeating the transition when the channel is already disconnected.
		if (m_eStatus != SGChannelStatus.CHANNEL_DISCONNECTED) {
			SetStatus("Channel", SGChannelStatus.CHANNEL_DISCONNECTED);
		}

		EnableTimer(TIMER_CHANNEL_STATUS.TIMER_CHANNEL_TIMEOUT, false);
		EnableTimer(TIMER_CHANNEL_STATUS.TIMER_UDP_NOTIFY, false);
	}

	public void OnLocalInfoRecevied() {
		// Sets the peer flag, while OnPeerInfoRecevied sets the local one, so whichever of the two
		// arrives second triggers OnConnecting; later calls trigger it again.
		m_bPeerInfoRecevied = true;
		if (m_bLocalInfoRecevied && m_bPeerInfoRecevied) {
			OnConnecting();
		}
	}

	public void OnPeerInfoRecevied(int ePeerStatus) {
		myprintf("OnPeerInfoRecevied status={0}\n", LookupChannelStatus(ePeerStatus));

		m_bLocalInfoRecevied = true;
		if (m_bLocalInfoRecevied && m_bPeerInfoRecevied) {
			OnConnecting();
		}
	}

	public void AddRelayInfo(SGP2PRelayInfo[] RelayInfo, int nCnt) {
		m_TransportUdp.AddRelayInfo(RelayInfo, nCnt);
		m_TransportTcp.AddRelayInfo(RelayInfo, nCnt);
	}

	/**
	 * UDP is retried on every call, but the TCP start and status change happen only from CONNECT,
	 * so repeated calls do not restart TCP.
	 */
	public void OnConnecting() {
		// note: always udp
		m_TransportUdp.TryConnect();

		if (m_eStatus == SGChannelStatus.CHANNEL_CONNECT) {
			SetStatus("Channel", SGChannelStatus.CHANNEL_CONNECTING);

			// note:  always tcp
			m_TransportTcp.Connect(m_P2PClientRef.GetProxy());

			// If UDP is already up, continue as though it had just connected.
			if (m_TransportUdp.m_eStatus == SGChannelStatus.CHANNEL_CONNECTED) {
				OnTransportUdpConnected();
			}
		}
	}

	protected void OnTransportUdpConnected() {
		if (m_ChannelId == SGChannelType.CHANNEL_UDP.value()) {
			if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING) {
				// The side whose local name sorts lower, ignoring case, is the initiator: local
				// "alice" and remote "Bob" give "alice" < "bob", so this side enters
				// CONNECTING_UDP and sends requests every 15 ticks. With equal names neither side
				// initiates.
				if (m_strLocalUser.compareToIgnoreCase(m_strRemoteUser) < 0) {
					myprintf("[info] use udp connected!");

					SetStatus("Channel", SGChannelStatus.CHANNEL_CONNECTING_UDP);

					EnableTimer(TIMER_CHANNEL_STATUS.TIMER_UDP_NOTIFY, true);
					m_TransportUdp.SendUdpNotifyReq();

					// note: stop tcp
					m_TransportTcp.Disconnect();
				}
			}//if
		} else {
			if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING) {
				// RUDP is started over UDP once and only while it is still in CONNECT.
				if (m_TransportRudp.m_eStatus == SGChannelStatus.CHANNEL_CONNECT) {
					myprintf("Rudp Connecting...");
					m_TransportRudp.Connect();
				}
			}
		}
	}

	/**
	 * Responder side of the UDP handshake, reached when the initiator's request arrives.
	 */
	protected void OnUdpNotifyReq() {
		SGAssert.isTrue(m_ChannelId == SGChannelType.CHANNEL_UDP.value());

		// note: if not connected yet
		if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING) {
			// note: if remote user is smaller
			if (m_strRemoteUser.compareToIgnoreCase(m_strLocalUser) < 0) {
				SGDefaultP2PService.__Log__("use udp");

				// note: connected
				SetStatus("Channel", SGChannelStatus.CHANNEL_CONNECTED);
				EnableTimer(TIMER_CHANNEL_STATUS.TIMER_UDP_NOTIFY, false);
				EnableTimer(TIMER_CHANNEL_STATUS.TIMER_CHANNEL_TIMEOUT, false);

				m_P2PClientRef.ConnectUdp(m_TransportUdp, m_oParam, m_lParam);

				// note: stop tcp
				m_TransportTcp.Disconnect();
			}
		}

		// The reply is sent in any status whose ordinal lies between CONNECTING and CONNECTED, so
		// the initiator can finish through OnUdpNotifyRsp even after this side has connected.
		if (m_eStatus.ordinal() >= SGChannelStatus.CHANNEL_CONNECTING.ordinal() &&
				m_eStatus.ordinal() <= SGChannelStatus.CHANNEL_CONNECTED.ordinal()) {
			// note: always response
			m_TransportUdp.SendUdpNotifyRsp();
		}
	}

	protected void OnUdpNotifyRsp() {
		SGAssert.isTrue(m_ChannelId == SGChannelType.CHANNEL_UDP.value());

		// The initiator completes only in CONNECTING_UDP; repeated responses after CONNECTED are
		// ignored.
		if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING_UDP) {
			if (m_strLocalUser.compareToIgnoreCase(m_strRemoteUser) < 0) {
				myprintf("use udp");

				SetStatus("Channel", SGChannelStatus.CHANNEL_CONNECTED);

				EnableTimer(TIMER_CHANNEL_STATUS.TIMER_UDP_NOTIFY, false);
				EnableTimer(TIMER_CHANNEL_STATUS.TIMER_CHANNEL_TIMEOUT, false);

				m_P2PClientRef.ConnectUdp(m_TransportUdp, m_oParam, m_lParam);
				// note: stop tcp
				m_TransportTcp.Disconnect();
			}
		}//if
	}

	/**
	 * Acts only once no transport is still working: it returns while TCP, or the UDP or RUDP
	 * transport that matches the channel id, has an ordinal between CONNECT and CONNECTED.
	 */
	public void OnError(SGP2PError iError) {
		// note: only act when tcp and the udp/rudp transport are both outside the connecting range
		if (!(m_TransportTcp.m_eStatus.ordinal() < SGChannelStatus.CHANNEL_CONNECT.ordinal() ||
				m_TransportTcp.m_eStatus.ordinal() > SGChannelStatus.CHANNEL_CONNECTED.ordinal())) {
			return;
		}
		if (m_ChannelId == SGChannelType.CHANNEL_UDP.value()) {
			if (!(m_TransportUdp.m_eStatus.ordinal() < SGChannelStatus.CHANNEL_CONNECT.ordinal() ||
					m_TransportUdp.m_eStatus.ordinal() > SGChannelStatus.CHANNEL_CONNECTED.ordinal())) {
				return;
			}
		} else {
			if (!(m_TransportRudp.m_eStatus.ordinal() < SGChannelStatus.CHANNEL_CONNECT.ordinal() ||
					m_TransportRudp.m_eStatus.ordinal() > SGChannelStatus.CHANNEL_CONNECTED.ordinal())) {
				return;
			}
		}

		// Before CONNECTING it only traces. The stack frame at index 1 gives the current line
		// number for the log.
		if (m_eStatus.ordinal() < SGChannelStatus.CHANNEL_CONNECTING.ordinal()) {
			mytrace("OnError", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
		} else if (m_eStatus.ordinal() < SGChannelStatus.CHANNEL_CONNECTED.ordinal()) {
			// Errors during setup are reported as a failed connect, and errors after CONNECTED as
			// a channel error.
			m_P2PClientRef.OnP2PConnect(LookupIOErr(iError.value()),
					m_strRemoteUser, m_ChannelId, m_oParam, m_lParam);
		} else if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED) {
			m_P2PClientRef.OnP2PError(LookupIOErr(iError.value()),
					m_strRemoteUser, m_ChannelId, m_oParam, m_lParam);
		} else {
			mytrace("OnError", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
		}

		if (m_eStatus != SGChannelStatus.CHANNEL_DISCONNECTED) {
			SetStatus("Channel", SGChannelStatus.CHANNEL_DISCONNECTED);
		}
	}

	/**
	 * Enabling loads a fresh countdown and disabling writes 0; either way a running countdown is
	 * replaced.
	 */
	protected void EnableTimer(TIMER_CHANNEL_STATUS nTimer, boolean bEnable) {
		switch (nTimer) {
			case TIMER_UDP_NOTIFY:
				m_arrTimer[nTimer.ordinal()] = bEnable ? TICK_UDP_NOFITY() : 0;
				break;

			case TIMER_CHANNEL_TIMEOUT:
				m_arrTimer[nTimer.ordinal()] = bEnable ? m_lChannelTimeout : 0;
				break;

			default:
				SGAssert.isTrue(false);
				break;
		}
	}

	protected void OnTimer(int nTimer) {
		if (nTimer == TIMER_CHANNEL_STATUS.TIMER_UDP_NOTIFY.ordinal()) {
			// Re-arms itself, so the request is resent every 15 ticks until a response moves the
			// channel out of CONNECTING_UDP.
			if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING_UDP) {
				SGAssert.isTrue(m_strLocalUser.compareToIgnoreCase(m_strRemoteUser) < 0 ? true : false);
				EnableTimer(TIMER_CHANNEL_STATUS.TIMER_UDP_NOTIFY, true);
				m_TransportUdp.SendUdpNotifyReq();
			}
		} else if (nTimer == TIMER_CHANNEL_STATUS.TIMER_CHANNEL_TIMEOUT.ordinal()) {
			// In-progress statuses report a connect timeout and CONNECTED reports an error; either
			// way the channel is then disconnected.
			if (m_eStatus.ordinal() >= SGChannelStatus.CHANNEL_CONNECT.ordinal() &&
					m_eStatus.ordinal() < SGChannelStatus.CHANNEL_CONNECTED.ordinal()) {
				m_P2PClientRef.OnP2PConnect(IOError.TIMEOUT, m_strRemoteUser, m_ChannelId, m_oParam, m_lParam);
			} else {
				if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED) {
					m_P2PClientRef.OnP2PError(IOError.TIMEOUT, m_strRemoteUser, m_ChannelId, m_oParam, m_lParam);
				}
			}

			Disconnect();
		} else {
			SGAssert.isTrue(false);
		}
	}

	public void OnTick() {
		// Decrements each nonzero slot and fires on reaching 0. A timer re-armed inside OnTimer is
		// not decremented again in the same tick because the loop has moved past its index.
		for (int i = 0; i < TIMER_CHANNEL_STATUS.TIMER_NUM.ordinal(); i++) {
			if (m_arrTimer[i] > 0) {
				--m_arrTimer[i];
				if (m_arrTimer[i] == 0) {
					OnTimer(i);
				}
			}
		}

		// TCP keeps its own timing and is ticked after the channel timers.
		m_TransportTcp.OnTick();
	}
}
