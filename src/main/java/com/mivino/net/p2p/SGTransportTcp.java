/*
 * Opens TCP sessions toward one remote user, both through relay servers and straight to its
 * private addresses, and settles on the first session that completes a SYN handshake. Connect arms
 * two tick countdowns in m_arrTimer; OnTick lowers them, and when one reaches zero OnTimer dials
 * every stored relay or private address and records each started session in m_mapTcp. The I/O
 * callbacks then drive each session: a finished connect sends a SYN, a valid SYN or KEEPALIVE
 * reply completes the link, and a failure closes only that session. OnError gives up and tells the
 * listener only once m_mapTcp is empty, so a single surviving session keeps the attempt alive.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IOSession;
import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.net.SGSocketStatus;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGChannelType;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.net.p2p.structs.SGP2PSocketHandle;
import com.mivino.net.p2p.structs.SGP2PSocketType;
import com.mivino.net.p2p.structs.SGTcpErrorCode;
import com.mivino.net.p2p.structs.SGTcpPduType;
import com.mivino.net.p2p.structs.SGTcpSYN;
import com.mivino.net.p2p.structs.SGUnion;
import com.mivino.util.SGAssert;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tries TCP links to the remote user through relay servers and directly to its private
 * addresses, driven by two countdown timers in m_arrTimer. Every pending session is kept in
 * m_mapTcp, and the first one that finishes the SYN/keepalive exchange is reported to the
 * listener.
 */
public class SGTransportTcp extends SGStatus {
    public static final String THIS_FILE = "SGTransportTcp";

    public String m_strRemoteUser = null;
    public String m_strLocalUser = null;
    /**
     * Channel id written into every SYN sent and required to match in every SYN received; its
     * default is the UDP channel value, which selects the udp-over-tcp setup once the link
     * completes.
     */
    public short m_ChannelId = (short) SGChannelType.CHANNEL_UDP.value();
    public Object m_oParam = null;
    public long m_lParam = 0;

    /**
     * Private addresses of the peer, each dialed directly when the TIMER_TCP_DIRECT countdown
     * expires.
     */
    public List<SGRudpAddrT> m_arrPeerPrivate = null;
    /**
     * Relay servers dialed when TIMER_TCP_RELAY expires; within this class the list grows only
     * through AddRelayInfo.
     */
    public List<SGP2PRelayInfo> m_arrTcpRelayInfo = null;

    /**
     * Sessions this channel owns, each mapped to itself; membership decides whether a callback's
     * session is ours and whether OnError may still give up.
     */
    public HashMap<IOSession, IOSession> m_mapTcp = null; //HashMap<Session,Session>

    public long m_lLastRecvTS = 0;

    /**
     * Per-timer tick countdowns indexed by TIMER_TCP_STATUS ordinal; 0 means the timer is off.
     */
    public long[] m_arrTimer = null;

    public int m_iCurConnCount = 0;

    public SGDefaultP2PService m_P2PClientRef = null;

    public SGTransportTcpListenterAdapter m_TransportTcpListener = null;

    /**
     * TIMER_NUM is a count rather than a timer: it sizes m_arrTimer and bounds the loop in OnTick.
     */
    public enum TIMER_TCP_STATUS {
        TIMER_TCP_RELAY,
        TIMER_TCP_DIRECT,
        TIMER_NUM
    }

    public SGTransportTcp(SGDefaultP2PService P2PClient) {
        m_P2PClientRef = P2PClient;
        m_eStatus = SGChannelStatus.CHANNEL_INIT;

        m_arrTimer = new long[TIMER_TCP_STATUS.TIMER_NUM.ordinal()];
        Arrays.fill(m_arrTimer, 0L);

        m_arrPeerPrivate = new ArrayList<>();
        m_arrTcpRelayInfo = new ArrayList<>();
        m_mapTcp = new HashMap<>();
    }

    public void SetSink(SGTransportTcpListenterAdapter TcpListenter) {
        m_TransportTcpListener = TcpListenter;
    }

    /**
     * Only arms both countdowns, and hProxy is not used; the actual dialing happens later in
     * OnTimer when a countdown reaches zero.
     */
    public void Connect(Object hProxy) {
        SetStatus("TransportTcp", SGChannelStatus.CHANNEL_CONNECTING);
        EnableTimer(TIMER_TCP_STATUS.TIMER_TCP_RELAY, true);
        EnableTimer(TIMER_TCP_STATUS.TIMER_TCP_DIRECT, true);
    }

    public void Disconnect() {
        // A repeated Disconnect skips the state change and expects no sessions to be left.
        if (m_eStatus != SGChannelStatus.CHANNEL_DISCONNECTED) {
            SetStatus("TransportTcp", SGChannelStatus.CHANNEL_DISCONNECTED);

            EnableTimer(TIMER_TCP_STATUS.TIMER_TCP_RELAY, false);
            EnableTimer(TIMER_TCP_STATUS.TIMER_TCP_DIRECT, false);
        } else {
            SGAssert.isTrue(m_mapTcp.size() == 0);
        }

        // Each owned session is passed to the client's TcpDisconnect before the map is cleared, so
        // no later callback finds it in m_mapTcp.
        Iterator<Map.Entry<IOSession, IOSession>> mapIter = m_mapTcp.entrySet().iterator();
        while (mapIter.hasNext()) {
            Map.Entry<IOSession, IOSession> temp = mapIter.next();
            IOSession Session = temp.getValue();
            m_P2PClientRef.TcpDisconnect(Session);
        }

        m_mapTcp.clear();
    }

    // only relay entries with eRelay == 1 are kept, without duplicates
    public void AddRelayInfo(SGP2PRelayInfo[] RelayInfo, int nCnt) {
        // nCnt must not exceed RelayInfo.length; duplicates are found with equals against the
        // whole stored list, so each entry costs a linear scan.
        for (int i = 0; i < nCnt; i++) {
            boolean IsAddRelayInfo = true;
            if (RelayInfo[i].eRelay == 1) {
                for (int j = 0; j < m_arrTcpRelayInfo.size(); j++) {
                    if (m_arrTcpRelayInfo.get(j).equals(RelayInfo[i])) {
                        IsAddRelayInfo = false;
                        break;
                    }
                }
                if (IsAddRelayInfo) {
                    m_arrTcpRelayInfo.add(RelayInfo[i]);
                }
            }
        }
    }

    public void OnTcpConnect(SGP2PError iError, IOSession sConn, Object oParam, long lParam) {
        // The session is expected to have been recorded in m_mapTcp by OnTimer when its dial
        // started.
        SGAssert.isTrue(m_mapTcp.containsKey(sConn));
        if (iError != SGP2PError.P2P_E_SUCCESS) {
            myprintf("OnTcpConnect h={0} e={1}\n", sConn, iError.ordinal());

            // CloseSocket removes the session from m_mapTcp first, so OnError sees the reduced
            // count and gives up only if this was the last pending session.
            CloseSocket(sConn);
            OnError(iError);
        } else if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING) {
            // Our SYN goes out first, then a 2-byte receive waits for the unsigned-short length
            // prefix of the peer's reply.
            SendSyn(sConn);

            if (!m_P2PClientRef.PostReceive(sConn, 2L)) {
                mytrace("OnTcpConnect", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
                myprintf("P2P_E_UNKNOWN OnTcpConnect sock={0} nError={1} PostReceive false\n", sConn, iError.ordinal());

                CloseSocket(sConn);
                OnError(SGP2PError.P2P_E_UNKNOWN);
            }
        } else {
            mytrace("OnTcpConnect", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
            myprintf("P2P_E_UNKNOWN OnTcpConnect sock={0} nError={1} status={2}\n", sConn, iError.ordinal(), m_eStatus.ordinal());

            // A connect that finishes after the channel left CONNECTING is not closed here;
            // OnError acts only if m_mapTcp is already empty.
            OnError(SGP2PError.P2P_E_UNKNOWN);
        }
    }

    public void OnTcpRecv(SGP2PError iError, IOSession sConn, byte[] RecvData, long lRecvLen, Object oParam, long lParam) {
        if (iError != SGP2PError.P2P_E_SUCCESS) {
            CloseSocket(sConn);
            OnError(iError);
        } else {
            // Every PDU starts with an unsigned-short length, then a one-byte PDU type, then the
            // body.
            SGByteStream recvStream = new SGByteStream(RecvData, 0, RecvData.length, true);

            long usLen = recvStream.readUShort();
            // When the length field exceeds the bytes delivered, another receive of usLen bytes is
            // posted and nothing else is parsed; e.g. a prefix of 40 with only 2 bytes received
            // posts a receive of 40.
            if (usLen > lRecvLen) {
                if (!m_P2PClientRef.PostReceive(sConn, usLen)) {
                    mytrace("OnTcpRecv", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
                    myprintf("P2P_E_UNKNOWN OnTcpRecv sock={0} nError={1} PostReceive flase\n", sConn, iError.ordinal());

                    CloseSocket(sConn);
                    OnError(SGP2PError.P2P_E_UNKNOWN);
                }
            } else {
                short ucPdu = recvStream.readUByte();
                if (ucPdu == SGTcpPduType.TCP_PDU_SYN_REQ.ordinal()) {
                    myprintf("syn\n");

                    SGTcpSYN syn = new SGTcpSYN();
                    syn.serializeFrom(recvStream);

                    // The SYN must carry this channel id, come from m_strRemoteUser and be
                    // addressed to m_strLocalUser, with both names compared case-insensitively.
                    if (syn.ChannelId != m_ChannelId
                            || syn.src_user.compareToIgnoreCase(m_strRemoteUser) != 0
                            || syn.des_user.compareToIgnoreCase(m_strLocalUser) != 0) {
                        myprintf("ch={0} src={1} dst={2}\n", syn.ChannelId, syn.src_user, syn.des_user);

                        // Ownership is captured before CloseSocket removes the session, so a
                        // stranger's incoming session is dropped without counting as a failure of
                        // this channel.
                        boolean bOwnConn = m_mapTcp.containsKey(sConn);
                        CloseSocket(sConn);
                        if (bOwnConn) {
                            OnError(SGP2PError.P2P_E_UNKNOWN);
                        }

                        return;
                    }

                    // A SYN whose result is not TCP_SUCCESS drops the session even when its names
                    // match.
                    if (syn.lRet != SGTcpErrorCode.TCP_SUCCESS.ordinal()) {
                        mytrace("OnTcpRecv", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
                        myprintf("P2P_E_UNKNOWN OnTcpRecv sock={0} syn.ulRet={1} \n", sConn, syn.lRet);

                        CloseSocket(sConn);
                        OnError(SGP2PError.P2P_E_UNKNOWN);

                        return;
                    }

                    // A SYN on a session this channel did not dial means the peer connected to us;
                    // the client is expected to list that session in m_mapTcpConn with no channel
                    // bound yet.
                    if (!m_mapTcp.containsKey(sConn)) {
                        if (m_P2PClientRef.m_mapTcpConn.containsKey(sConn)) {
                            SGTransportTcp Channel = m_P2PClientRef.m_mapTcpConn.get(sConn);
                            SGAssert.isTrue(Channel == null);
                        } else {
                            SGAssert.isTrue(false);
                        }

                        // An incoming session is adopted only while the channel is still trying to
                        // connect; otherwise it is left as it is.
                        if (m_eStatus != SGChannelStatus.CHANNEL_CONNECT
                                && m_eStatus != SGChannelStatus.CHANNEL_CONNECTING) {
                            return;
                        }
                        m_P2PClientRef.m_mapTcpConn.put(sConn, this); // register this channel for the connection
                        m_mapTcp.put(sConn, sConn);
                        // Replying with our own SYN lets the peer run the same checks on us.
                        SendSyn(sConn);
                    }

                    // Tie-break: the side whose local user sorts lower case-insensitively
                    // completes on the SYN and sends a KEEPALIVE, while the other side falls
                    // through to a 2-byte receive and completes when that KEEPALIVE arrives; e.g.
                    // local "user1" and remote "user2" complete here.
                    if (m_strLocalUser.compareToIgnoreCase(m_strRemoteUser) < 0) {
                        if (m_eStatus != SGChannelStatus.CHANNEL_CONNECT
                                && m_eStatus != SGChannelStatus.CHANNEL_CONNECTING) {
                            mytrace("OnTcpRecv", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
                            return;
                        }

                        if (!m_strLocalUser.equalsIgnoreCase(m_strRemoteUser)) {
                            myprintf("ska\n");

                            SGMemoryStream os = new SGMemoryStream();
                            os.init();
                            // reserve two bytes for the length
                            os.skip(2);
                            // The KEEPALIVE PDU is just the 2 reserved length bytes plus the type
                            // byte, so nLen is 3.
                            os.writeUByte((short) SGTcpPduType.TCP_PDU_KEEPALIVE.ordinal());

                            int nLen = os.tell();
                            m_P2PClientRef.SendPdu(sConn, os.getData(), nLen);
                        }

                        // Only the relay countdown is stopped; a direct countdown that is still
                        // running can fire later.
                        EnableTimer(TIMER_TCP_STATUS.TIMER_TCP_RELAY, false);

                        Iterator<Map.Entry<IOSession, IOSession>> iter = m_mapTcp.entrySet().iterator();

                        while (iter.hasNext()) {
                            Map.Entry<IOSession, IOSession> temp = iter.next();
                            IOSession value = temp.getValue();
                        }

                        SGP2PSocketHandle handle = new SGP2PSocketHandle();
                        handle.eType = SGP2PSocketType.P2P_SOCKET_TCP_SEND;
                        handle.union = new SGUnion<>(sConn);
                        // Cancels timer 2, the timer that OnTimer starts for each dial.
                        m_P2PClientRef.getIoService().killTimer(2);
                        // Registers the winning session as the TCP send socket for m_strRemoteUser
                        // on this channel id.
                        m_P2PClientRef.P2PSocketAdd(m_strRemoteUser,
                                m_ChannelId,
                                handle);

                        long lRecv = 0;
                        // For the UDP channel id the link carries udp-over-tcp: the next receive
                        // asks for a 2-byte length prefix, and the P2P session's unsend and unrecv
                        // timers are armed; other channel ids post a receive of 0.
                        if (m_ChannelId != SGChannelType.CHANNEL_UDP.value()) {
                        } else {
                            // udp over tcp
                            lRecv = 2;
                            m_P2PClientRef.getP2PSession().setUnsendTimer(m_strRemoteUser, (short) 3, 15 * 1000);
                            m_P2PClientRef.getP2PSession().setUnrecvTimer(m_strRemoteUser, (short) 2, 75 * 1000);
                        }

                        // Both outcomes report to the listener directly rather than through
                        // OnError, and neither closes the other sessions still in m_mapTcp.
                        if (m_P2PClientRef.PostReceive(sConn, lRecv)) {
                            SetStatus("TransportTcp", SGChannelStatus.CHANNEL_CONNECTED);
                            m_TransportTcpListener.TransportTcpOnConnected();
                            return;
                        } else {
                            SetStatus("TransportTcp", SGChannelStatus.CHANNEL_DISCONNECTED);

                            myprintf("P2P_E_UNKNOWN TCP_PDU_KEEPALIVE sock={0} \n", sConn);
                            m_TransportTcpListener.TransportTcpOnError(SGP2PError.P2P_E_UNKNOWN);

                            return;
                        }
                    }
                } else if (ucPdu == SGTcpPduType.TCP_PDU_KEEPALIVE.ordinal()) {
                    myprintf("ka\n");
                    // Only the side whose name sorts higher expects to receive a KEEPALIVE, by the
                    // tie-break in the SYN branch.
                    SGAssert.isTrue(m_strRemoteUser.compareToIgnoreCase(m_strLocalUser) < 0);
                    if (m_eStatus != SGChannelStatus.CHANNEL_CONNECT
                            && m_eStatus != SGChannelStatus.CHANNEL_CONNECTING) {
                        mytrace("OnTcpRecv", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
                        return;
                    }

                    if (m_strLocalUser.compareToIgnoreCase(m_strRemoteUser) < 0) {
                        myprintf("ska\n");

                        SGMemoryStream os = new SGMemoryStream();
                        os.init();
                        os.skip(2);
                        os.writeUByte((short) SGTcpPduType.TCP_PDU_KEEPALIVE.ordinal());
                        int nLen = os.tell();

                        m_P2PClientRef.SendPdu(sConn, os.getData(), nLen);
                    }

                    // From here on, completion mirrors the SYN branch: stop the relay countdown,
                    // cancel timer 2, register the send socket and post the next receive.
                    EnableTimer(TIMER_TCP_STATUS.TIMER_TCP_RELAY, false);

                    Iterator<Map.Entry<IOSession, IOSession>> iter = m_mapTcp.entrySet().iterator();

                    while (iter.hasNext()) {
                        Map.Entry<IOSession, IOSession> temp = iter.next();
                        IOSession value = temp.getValue();
                    }

                    SGP2PSocketHandle handle = new SGP2PSocketHandle();
                    handle.eType = SGP2PSocketType.P2P_SOCKET_TCP_SEND;
                    handle.union = new SGUnion<>(sConn);
                    m_P2PClientRef.getIoService().killTimer(2);
                    m_P2PClientRef.P2PSocketAdd(m_strRemoteUser,
                            m_ChannelId,
                            handle);

                    long lRecv = 0;
                    if (m_ChannelId != SGChannelType.CHANNEL_UDP.value()) {

                    } else {
                        // udp over tcp
                        lRecv = 2;
                        m_P2PClientRef.getP2PSession().setUnsendTimer(m_strRemoteUser, (short) 3, 15 * 1000);
                        m_P2PClientRef.getP2PSession().setUnrecvTimer(m_strRemoteUser, (short) 2, 75 * 1000);
                    }

                    if (m_P2PClientRef.PostReceive(sConn, lRecv)) {
                        SetStatus("TransportTcp", SGChannelStatus.CHANNEL_CONNECTED);
                        m_TransportTcpListener.TransportTcpOnConnected();
                        return;
                    } else {
                        SetStatus("TransportTcp", SGChannelStatus.CHANNEL_DISCONNECTED);

                        myprintf("P2P_E_UNKNOWN TCP_PDU_KEEPALIVE sock={0} \n", sConn);
                        m_TransportTcpListener.TransportTcpOnError(SGP2PError.P2P_E_UNKNOWN);

                        return;
                    }
                } else {
                    // Any PDU type other than SYN_REQ or KEEPALIVE is unexpected.
                    SGAssert.isTrue(false);
                }

                // Reached after a SYN that did not complete the link, so a 2-byte receive waits
                // for the next prefix, normally the peer's KEEPALIVE.
                if (!m_P2PClientRef.PostReceive(sConn, 2L)) {
                    CloseSocket(sConn);

                    myprintf("P2P_E_UNKNOWN OnTcpRecv catch sock={0} m_P2PClientRef.m_pSocketMgr->PostReceive false\n", sConn);
                    OnError(SGP2PError.P2P_E_UNKNOWN);

                    return;
                }
            }
        }
    }

    public void OnTcpSend(SGP2PError iError, IOSession sConn, Object oParam, long lParam, long SendParam, long iUnSendBufNum) {
        // A successful send needs no action; a failed send drops only this session.
        SGAssert.isTrue(m_mapTcp.containsKey(sConn));

        if (iError != SGP2PError.P2P_E_SUCCESS) {
            myprintf("OnTcpSend h={0} e={1}\n", sConn, iError.ordinal());

            CloseSocket(sConn);

            OnError(iError);
        }
    }

    public void OnTcpError(SGP2PError iError, IOSession sConn, SGSocketStatus status, Object oParam, long lParam) {
        // Errors for sessions that this channel does not own are only traced.
        if (!m_mapTcp.containsKey(sConn)) {
            mytrace("OnTcpError", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
        } else {
            if (iError != SGP2PError.P2P_E_SUCCESS) {
                myprintf("OnTcpError h={0} e={1}\n", sConn, iError.ordinal());

                CloseSocket(sConn);

                OnError(iError);
            }
        }
    }

    public void OnTcpTimer(IOSession sConn, long event, Object data, Object oParam, long lParam) {
        // The only expected event is the one armed by setTimer(2, ...) in OnTimer; it drops the
        // session and reports P2P_E_NET_TIMEOUT through OnError.
        SGAssert.isTrue(m_mapTcp.containsKey(sConn));
        if (event == 2) // connect timeout
        {
            myprintf("OnTcpTimer h={0}\n", sConn);

            CloseSocket(sConn);

            OnError(SGP2PError.P2P_E_NET_TIMEOUT);
        } else {
            SGAssert.isTrue(false);
        }
    }

    public void OnError(SGP2PError iError) {
        // Acts only when no session is left: CONNECTING or CONNECTED becomes DISCONNECTED and
        // notifies the listener, any other state except DISCONNECTED becomes DISCONNECTED
        // silently, and DISCONNECTED is left unchanged.
        if (m_mapTcp.size() <= 0) {
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING
                    || m_eStatus == SGChannelStatus.CHANNEL_CONNECTED) {
                SetStatus("TransportTcp", SGChannelStatus.CHANNEL_DISCONNECTED);

                m_TransportTcpListener.TransportTcpOnError(iError);
            } else if (m_eStatus != SGChannelStatus.CHANNEL_DISCONNECTED) {
                mytrace("OnError", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());

                SetStatus("TransportTcp", SGChannelStatus.CHANNEL_DISCONNECTED);
            }
        }
    }

    public void CloseSocket(IOSession s) {
        // The session leaves m_mapTcp before the client calls, so a later OnError sees the updated
        // count.
        m_mapTcp.remove(s);

        m_P2PClientRef.TcpDisconnect(s);

        m_P2PClientRef.CloseSocket(s);
    }

    public void SendSyn(IOSession sConn) {
        // Builds a SYN_REQ PDU from 2 reserved length bytes, the type byte and the serialized
        // SGTcpSYN with protocol 1, code 1 and a TCP_SUCCESS result; nLen covers all of it.
        SGMemoryStream os = new SGMemoryStream();
        os.init();

        SGTcpSYN SynReq = new SGTcpSYN();
        SynReq.src_user = m_strLocalUser;
        SynReq.des_user = m_strRemoteUser;
        SynReq.ChannelId = m_ChannelId;
        SynReq.lRet = SGTcpErrorCode.TCP_SUCCESS.ordinal();

        SynReq.tVersion.lProtocol = 1;
        SynReq.tVersion.lCode = 1;

        // reserve two bytes for the length
        os.skip(2);
        os.writeUByte((short) SGTcpPduType.TCP_PDU_SYN_REQ.ordinal());
        SynReq.serializeTo(os);

        int nLen = os.tell();
        m_P2PClientRef.SendPdu(sConn, os.getData(), nLen);
    }

    public void OnTick() {
        // Each positive countdown drops by one per tick and fires OnTimer once, at zero; e.g. a
        // count of 3 fires on the third tick and then stays 0 until re-armed. A count of 0 never
        // fires, and the relay countdown is handled before the direct one within a tick.
        for (int i = 0; i < TIMER_TCP_STATUS.TIMER_NUM.ordinal(); i++) {
            if (m_arrTimer[i] > 0) {
                m_arrTimer[i] -= 1;
                if (m_arrTimer[i] == 0) {
                    OnTimer(i);
                }
            }
        }
    }

    public void OnTimer(int nTimer) {
        if (nTimer == TIMER_TCP_STATUS.TIMER_TCP_RELAY.ordinal()) {
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING) {
                // Relays are dialed only while CONNECTING, and each relay gets a fresh session
                // from the client.
                int nTcpRelay = m_arrTcpRelayInfo.size();
                for (int i = 0; i < nTcpRelay; i++) {
                    IOSession session = m_P2PClientRef.getTcpSession();
                    if (session == null) {
                        mytrace("OnTimer", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
                    } else {
                        InetSocketAddress address = new InetSocketAddress(
                                m_arrTcpRelayInfo.get(i).addrRelay.getHostName(),
                                m_arrTcpRelayInfo.get(i).addrRelay.getPort());

                        // A dial that starts gets timer 2 and joins m_mapTcp; a dial that fails is
                        // closed at once and never enters the map.
                        if (m_P2PClientRef.TcpConnect(session, this, address))
                        {
                            m_P2PClientRef.getIoService().setTimer(2, 75 * 1000, 0, null, 0L, true, null);
                            m_mapTcp.put(session, session);
                        } else {
                            mytrace("OnTimer", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());

                            m_P2PClientRef.CloseSocket(session);
                        }
                        myprintf("connect relay server s={0}, addr={1}", session.getID(), address.toString());
                    }
                }
            }

            // If no session is pending after the relay pass, the attempt fails through OnError;
            // this check runs whatever the status was.
            if (m_mapTcp.size() == 0) {
                myprintf("P2P_E_UNKNOWN TIMER_TCP_RELAY (m_mapTcp.GetCount() == 0)");
                OnError(SGP2PError.P2P_E_UNKNOWN);
            }
        }
        // CHANNEL_TCP_DIR
        else if (nTimer == TIMER_TCP_STATUS.TIMER_TCP_DIRECT.ordinal()) {
            int nTcpPrivate = m_arrPeerPrivate.size();
            // Each private address of the peer gets a fresh session and is dialed in the same way
            // as a relay.
            for (int i = 0; i < nTcpPrivate; i++) {
                IOSession session = m_P2PClientRef.getTcpSession();
                if (session == null) {
                    mytrace("OnTimer", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
                } else {
                    InetSocketAddress address = new InetSocketAddress(
                            m_arrPeerPrivate.get(i).getHostName(),
                            m_arrPeerPrivate.get(i).getPort());

                    if (m_P2PClientRef.TcpConnect(session, this, address))
                    {
                        m_P2PClientRef.getIoService().setTimer(2, 75 * 1000, 0, null, 0L, true, null);
                        m_mapTcp.put(session, session);
                    } else {
                        mytrace("OnTimer", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());

                        m_P2PClientRef.CloseSocket(session);
                    }
                }
            }
        } else {
            SGAssert.isTrue(false);
        }
    }

    /**
     * Sets a countdown to the client's GetTcpDelayConnCount value, or clears it to 0; both timers
     * take the same count, so when armed together they expire on the same tick.
     */
    public void EnableTimer(TIMER_TCP_STATUS nTimer, boolean bEnable) {
        int i = 0;
        switch (nTimer) {
            case TIMER_TCP_RELAY:
                m_arrTimer[nTimer.ordinal()] = (bEnable ? m_P2PClientRef.GetTcpDelayConnCount() : i);
                break;
            case TIMER_TCP_DIRECT:
                m_arrTimer[nTimer.ordinal()] = (bEnable ? m_P2PClientRef.GetTcpDelayConnCount() : i);
                break;
            default:
                SGAssert.isTrue(false);
                break;
        }

    }
}
