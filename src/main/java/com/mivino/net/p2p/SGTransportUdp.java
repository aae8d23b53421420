/*
 * Drives one UDP channel between a local and a remote user through connect, connected and timeout
 * states, over either a direct peer path or a relay. TryConnect arms countdown timers, and the
 * OnDirectRecv and OnRelayRecv handlers, fed packets by the owning SGDefaultP2PService, move the
 * state forward. A case-insensitive comparison of the two user names gives the two sides different
 * roles in each handshake. OnTick decrements the shared m_arrTimer counters, and OnTimer retries
 * SYNs, sends keep-alives or declares a timeout. Once connected, Send frames payloads for the
 * chosen path, and the listener set through SetSink hears of connect and disconnect.
 */
package com.mivino.net.p2p;

import com.mivino.lang.SGMemoryStream;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGConnectStatus;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.net.p2p.structs.SGRelaySYN_ACK;
import com.mivino.net.p2p.structs.SGRelaySYN_REQ;
import com.mivino.net.p2p.structs.SGRelaySYN_RSP;
import com.mivino.net.p2p.structs.SGRudpWorkStatus;
import com.mivino.net.p2p.structs.SGSYN_REQ;
import com.mivino.util.SGAssert;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SGTransportUdp extends SGStatus{
    public static final String THIS_FILE ="SGTransportUdp";

    /**
     * Names the countdown slots of m_arrTimer; each constant's ordinal is its index in that array.
     */
    public enum TIMER_UDP_STATUS
    {
        TIMER_UDP_RELAY,			//到时后开始经UDP中转发送syn
        TIMER_SYN,				//如果超时发送的syn,在一个阶段内可以定时发送syn_req
        TIMER_KEEP_ALIVE,			//保持连接的定时器，一段时间内发送KeepAliveReq
        TIMER_UNRECV_UDP,			//超过一段时间无法接收UDP，断开连接
        /**
         * Not a timer: its ordinal, 4, is the slot count that sizes m_arrTimer and bounds the
         * OnTick loop.
         */
        TIMER_NUM,
    }
    public String m_strRemoteUser = null;
    public String m_strLocalUser = null;

    public SGDefaultP2PService m_P2PClientRef = null;
    /**
     * The public list gains each new sender of a direct SYN seen by the later-named side; both
     * lists are checked so the same host and port is not recorded twice.
     */
    public List<SGRudpAddrT> m_arrPeerPrivate = null;
    public List<SGRudpAddrT> m_arrPeerPublic = null;
    /**
     * Relay servers that SendSyn contacts; filled only through AddRelayInfo.
     */
    public List<SGP2PRelayInfo> m_arrUdpRelayInfo = null;
    public boolean m_bDirect = false;          // 是直连还是中转

    /**
     * Target of Send, notifications and keep-alives: the peer itself when m_bDirect, otherwise the
     * relay address that the accepted relay packet came from.
     */
    public SocketAddress m_addrRemote = null;
    /**
     * Relay connection id taken from the ACK or relay keep-alive that completed the handshake;
     * written ahead of relayed packets and into relay keep-alives.
     */
    public long m_lConnId = 0;         // 连接标志

    /**
     * Remaining ticks per TIMER_UDP_STATUS slot; zero means stopped, and OnTick fires a slot when
     * it counts down from 1 to 0.
     */
    public long m_arrTimer[] = null;

    /**
     * Must be set through SetSink before a connection completes or times out, because OnConnected
     * and the timeout path call it without a null check.
     */
    public SGTransportUdpListenterAdapter m_TransportUdpListener = null;

    public long m_timeCreate=0;

    /**
     * Starts in CHANNEL_INIT with empty address lists and all timers stopped; the user names,
     * remote address and listener are left for the owner to fill.
     */
    public SGTransportUdp(SGDefaultP2PService P2PClient){
        m_P2PClientRef = P2PClient;
        m_eStatus = SGChannelStatus.CHANNEL_INIT;
        m_arrPeerPrivate = new ArrayList<SGRudpAddrT>();
        m_arrPeerPublic = new ArrayList<SGRudpAddrT>();
        m_arrUdpRelayInfo = new ArrayList<SGP2PRelayInfo>();
        m_arrTimer = new long[TIMER_UDP_STATUS.TIMER_NUM.ordinal()];
        Arrays.fill(m_arrTimer,0); //初始所有的定时器都是没启动
    }
    /**
     * Converts milliseconds to 100 ms ticks, rounding up: 1000 gives (1000+99)/100 = 10, and 150
     * gives 249/100 = 2, so a positive delay never becomes zero ticks.
     */
    public static long MS2TICK(long ms)
    {
        return (ms + 100 - 1)/100;
    }

    public void SetSink(SGTransportUdpListenterAdapter listenter)
    {
        m_TransportUdpListener = listenter;
    }

    /**
     * SYN retry period, 10 ticks.
     */
    public static long TICK_SYN()
    {
        return MS2TICK(1000);
    }
    /**
     * Length of the phase before relay SYNs begin, 10 ticks.
     */
    public static long TICK_PHASE_UDP_RELAY()
    {
        return MS2TICK(1000);
    }
    public static long TICK_PHASE_TCP_RELAY()
    {
        return MS2TICK(2000);
    }
    /**
     * 60 ticks between keep-alives.
     */
    public static long TICK_KEEP_ALIVE_PERIOD()
    {
        return MS2TICK(6000);
    }
    /**
     * 750 ticks (75 s) without a keep-alive before the channel is dropped.
     */
    public static long TICK_UNRECV_UDP()
    {
        return MS2TICK(75000);
    }
    /**
     * Acts only in CHANNEL_CONNECT, so a repeated call while connecting or connected is ignored.
     * It arms the 75 s silence timeout, the 1 s relay phase and the 1 s SYN retry. The SendSyn
     * call at the end finds the relay slot still at 10 and sends nothing, so the first relay SYNs
     * leave when that slot runs out.
     */
    public void TryConnect(){
        if (m_eStatus == SGChannelStatus.CHANNEL_CONNECT){
            SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECTING);
            EnableTimer(TIMER_UDP_STATUS.TIMER_UNRECV_UDP, true);
            EnableTimer(TIMER_UDP_STATUS.TIMER_UDP_RELAY, true);
            EnableTimer(TIMER_UDP_STATUS.TIMER_SYN, true);
            SendSyn();
        }
    }
    public void Disconnect()
    {
        if (this.m_eStatus != SGChannelStatus.CHANNEL_DISCONNECTED)
        {
            SetStatus("TransportUdp", SGChannelStatus.CHANNEL_DISCONNECTED);
        }
        // Replacing the array stops every timer at once, so no retry, keep-alive or timeout fires
        // afterwards until TryConnect rearms them.
        m_arrTimer = new long[TIMER_UDP_STATUS.TIMER_NUM.ordinal()];
    }
    /**
     * Takes the peer's channel status as an ordinal. If this side is connected but the peer
     * reports CONNECT or below, or DISCONNECTED or beyond, the channel is torn down.
     */
    public void SyncStatus( int nPeerStatus)
    {
        if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED && (nPeerStatus<= SGChannelStatus.CHANNEL_CONNECT.ordinal() || nPeerStatus>= SGChannelStatus.CHANNEL_DISCONNECTED.ordinal()))
        {
            myprintf("reconnect\n");
            // Disconnect clears the timers first; the status is then moved back to CONNECT because
            // TryConnect only starts from there.
            this.Disconnect();
            SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECT);
        }
    }
    /**
     * Adds only relays whose eRelay is 0, skipping any equal to a stored entry; nCnt must not
     * exceed the array length.
     */
    public void AddRelayInfo( SGP2PRelayInfo [] RelayInfo, int nCnt)
    {
        for (int i = 0; i < nCnt; ++i)
        {
            boolean bIsAddRelayInfo=true;
            if (RelayInfo[i].eRelay ==0)
            {
                for (int j=0; j < m_arrUdpRelayInfo.size(); ++j) {
                    if(m_arrUdpRelayInfo.get(j).equals(RelayInfo[i])){
                        bIsAddRelayInfo = false;
                        break;
                    }
                }
                if(bIsAddRelayInfo) {
                    m_arrUdpRelayInfo.add(RelayInfo[i]);
                }

            }
        }
    }

    /**
     * Frames one payload and hands it to the service: the relay prefix when relayed, then the
     * udpt_p2p_udp type byte, both user names, the length and the bytes. Returns true unless
     * SendTo reports -1. A negative len trips the assertion.
     */
    public boolean Send(byte[] buf,int offset, int len)
    {
        boolean bSent = false;
        SGAssert.isTrue(len >= 0);

        SGMemoryStream os = new SGMemoryStream();
        os.init();
        if (!m_bDirect)
        {
            // Relayed packets carry the connection id, written by the service ahead of the type
            // byte; direct packets start with the type byte.
            m_P2PClientRef.WriteStream(os, m_lConnId);
        }
        os.writeUByte((short)SGRudpWorkStatus.udpt_p2p_udp.value());
        os.writeString(m_strLocalUser);
        os.writeString(m_strRemoteUser);
        os.writeUInt(len);
        os.writeBytes(buf, offset, len);

            if (m_P2PClientRef.SendTo(m_addrRemote, os.getData(),(int) os.tell()) == -1)
            {
                System.out.println("SGTransportUdp Send Fail!");
            }
            else
            {
                bSent = true;
            }

        return bSent;
    }

    /**
     * Sends a notify request carrying both user names over the current path, only while connected;
     * a failed send is only logged.
     */
    public void SendUdpNotifyReq()
    {
        if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED)
        {
            SGSYN_REQ UdpNotifyReq = new SGSYN_REQ();
            UdpNotifyReq.src_user = m_strLocalUser;
            UdpNotifyReq.des_user = m_strRemoteUser;
            SGMemoryStream os = new SGMemoryStream();
            os.init();
            if (!m_bDirect)
            {
                m_P2PClientRef.WriteStream(os, m_lConnId);
            }
            os.writeUByte((short) SGRudpWorkStatus.udpt_p2p_udp_notify_req.value());
            UdpNotifyReq.serializeTo(os);

            if (m_P2PClientRef.SendTo(m_addrRemote, os.getData(),(int) os.tell()) == -1)
            {
                System.out.println("SGTransportUdp SendUdpNotifyReq Send Fail!");
            }
            InetSocketAddress remoteAddr=(InetSocketAddress) m_addrRemote;

        }
    }
    /**
     * Reply counterpart of SendUdpNotifyReq, with the same framing and the udpt_p2p_udp_notify_rsp
     * type.
     */
    public void SendUdpNotifyRsp()
    {
        if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED)
        {
            SGSYN_REQ UdpNotifyRsp = new SGSYN_REQ();
            UdpNotifyRsp.src_user = m_strLocalUser;
            UdpNotifyRsp.des_user = m_strRemoteUser;
            SGMemoryStream os = new SGMemoryStream();
            os.init();
            if (!m_bDirect)
            {
                m_P2PClientRef.WriteStream(os, m_lConnId);
            }
            os.writeUByte((short) SGRudpWorkStatus.udpt_p2p_udp_notify_rsp.value());
            UdpNotifyRsp.serializeTo(os);

            if (m_P2PClientRef.SendTo(m_addrRemote, os.getData(),(int) os.tell()) == -1)
            {
                System.out.println("SGTransportUdp SendUdpNotifyRsp Send Fail!");
            }
            InetSocketAddress remoteAddr=(InetSocketAddress) m_addrRemote;
        }
    }
    /*! 派生的UDP渠道的事件回调函数 */
    public void OnDirectRecvSynReq(SGSYN_REQ req,SocketAddress socketAddress){
        // Drops packets that are not sent from the expected remote user to the local user.
        if (this.m_strLocalUser.equals(req.des_user) && this.m_strRemoteUser.equals(req.src_user)){
            InetSocketAddress sockAddress=(InetSocketAddress) socketAddress;
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECT || m_eStatus == SGChannelStatus.CHANNEL_CONNECTING){
                myprintf("DSynReq from={0}:{1}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());
                // Roles are split by case-insensitive name order. The side whose name sorts equal
                // or later records the sender and answers with its own SYN. The earlier side
                // treats the incoming SYN as proof of a direct path and connects. For example,
                // with local bob and remote alice, bob answers; alice connects on bob's SYN.
                if (m_strLocalUser.compareToIgnoreCase(m_strRemoteUser)>=0)
                {
                    // The sender counts as new only if no public or private entry has the same
                    // host name and port.
                    boolean bAdded=true;
                    int nCnt = m_arrPeerPublic.size();
                    for (int i=0; i<nCnt; ++i){
                        if (m_arrPeerPublic.get(i).getHostName().equals(sockAddress.getHostName()) && m_arrPeerPublic.get(i).getPort()==sockAddress.getPort()){
                            bAdded = false;
                            break;
                        }
                    }

                    nCnt = m_arrPeerPrivate.size();
                    for (int i=0; i<nCnt; ++i){
                        if (m_arrPeerPrivate.get(i).getHostName().equals(sockAddress.getHostName()) && m_arrPeerPrivate.get(i).getPort()==sockAddress.getPort()){
                            bAdded = false;
                            break;
                        }
                    }
                    if (bAdded){
                        myprintf("Add {0}:{1}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());
                        SGRudpAddrT sockaddr=new SGRudpAddrT();
                        sockaddr.socketaddress=sockAddress;
                        this.m_arrPeerPublic.add(sockaddr);
                    }

                    SendSyn(sockAddress);

                }
                else{
                    // From here, Send omits the relay prefix; setRemoteUserAddr passes the peer's
                    // address to the service before the state change and OnConnected.
                    this.m_bDirect=true;
                    this.m_addrRemote=sockAddress;
                    this.m_P2PClientRef.setRemoteUserAddr(socketAddress);
                    SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECTED);
                    SendKeepAlive();
                    OnConnected();
                }
                return;
            }
            // Once connected, only packets from the current direct peer keep the exchange going:
            // the earlier-named side answers with a keep-alive and the later one with a SYN.
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED){
                myprintf("DSynReq from={0}:{1}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());
                if (!m_addrRemote.equals(sockAddress))
                    return ;
                if (!m_bDirect)
                    return ;
                if (m_strLocalUser.compareToIgnoreCase(m_strRemoteUser)<0)//小的先发包
                {
                    SendKeepAlive();
                }
                else{
                    SendSyn(sockAddress);
                }
                return ;
            }
            mytrace("OnDirectRecvSynReq", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
            return ;
        }
        mytrace("OnDirectRecvSynReq", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());


    }
    /**
     * A keep-alive from the expected peer while connecting means the earlier-named side has
     * connected directly, so the later-named side adopts the sender as its direct address.
     */
    public void  OnDirectRecvAliveReq(SGSYN_REQ req,SocketAddress socketAddress){
        if (this.m_strLocalUser.equals(req.des_user) && this.m_strRemoteUser.equals(req.src_user)){
            InetSocketAddress sockAddress=(InetSocketAddress) socketAddress;

            if ( m_eStatus == SGChannelStatus.CHANNEL_CONNECTING){
                myprintf("DAliveReq from={0}:{1}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());
                // Only the later-named side connects here; the earlier side connects in
                // OnDirectRecvSynReq.
                if (m_strRemoteUser.compareToIgnoreCase(m_strLocalUser)<0){//小的
                    m_bDirect=true;
                    m_addrRemote=sockAddress;
                    SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECTED);
                    OnConnected();
                }
                else {
                    mytrace("OnDirectRecvAliveReq", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
                }
            }
            // Not an else: right after connecting above, the same packet also passes this check.
            // Each keep-alive from the current direct peer restarts the 750-tick silence timeout.
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED&&m_addrRemote.equals(sockAddress)&&m_bDirect){
                myprintf("DAliveReq from={0}:{1}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());
                m_arrTimer[(TIMER_UDP_STATUS.TIMER_UNRECV_UDP.ordinal())] = TICK_UNRECV_UDP();
            }
        }
        else{
            mytrace("OnDirectRecvAliveReq", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());

        }
    }
    /**
     * Handles a relay's response to a SYN request. The later-named side answers with an ACK that
     * carries the response's conn_id, sent back to the address the response came from.
     */
    public void OnRelayRecvRsp(SGRelaySYN_RSP rsp,SocketAddress socketAddress){

        if (this.m_strLocalUser.equals(rsp.des_user) && this.m_strRemoteUser.equals(rsp.src_user)){
            InetSocketAddress sockAddress=(InetSocketAddress) socketAddress;
            if (m_strRemoteUser.compareToIgnoreCase(m_strLocalUser)<0){
                myprintf("RRecvRsp from={0}:{1}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());
                SGMemoryStream os=new SGMemoryStream();
                os.init();
                SGRelaySYN_ACK ack=new SGRelaySYN_ACK();
                ack.src_user=m_strLocalUser;
                ack.des_user=m_strRemoteUser;
                ack.src_time = System.currentTimeMillis();
                ack.conn_id = rsp.conn_id;
                ack.tVersion.lProtocol = 1;
                ack.tVersion.lCode = 1;
                os.writeUByte( (short)SGRudpWorkStatus.udpt_relay_syn.value());
                os.writeUByte( (short)SGConnectStatus.connect_ack.ordinal());
                ack.serializeTo(os);

                // The ACK goes out only while connecting, or when already connected through this
                // same relay address; responses during a direct connection or from other addresses
                // get no ACK.
                if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING || (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED && m_addrRemote.equals(sockAddress)&&!m_bDirect)){
                    int Ret;

                    Ret = m_P2PClientRef.SendTo(socketAddress, os.getData(), (int) os.tell());

                    if (Ret < 0)
                    {
                        System.out.println("connect_ack Send Fail!");

                    }

                }
            }
        }
        else{
            mytrace("OnRelayRecvRsp", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
        }
    }
    /**
     * On an ACK, the earlier-named side connects through the relay, taking the sender address and
     * the ACK's conn_id. An ACK reaching the later-named side while connecting trips the
     * assertion.
     */
    public void OnRelayRecvAck(SGRelaySYN_ACK ack,SocketAddress socketAddress){
        InetSocketAddress sockAddress=(InetSocketAddress) socketAddress;
        if (this.m_strLocalUser.equals(ack.des_user) && this.m_strRemoteUser.equals(ack.src_user)) {
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECT || m_eStatus == SGChannelStatus.CHANNEL_CONNECTING){
                myprintf("RRecvAck from={0}:{1}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());
                if (m_strLocalUser.compareToIgnoreCase(m_strRemoteUser)<0){//小的
                    m_bDirect=false;
                    m_addrRemote=sockAddress;
                    m_lConnId=ack.conn_id;
                    SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECTED);

                    SendKeepAlive();
                    OnConnected();
                }
                else{
                    SGAssert.isTrue(false);
                }
                return ;
            }
            // While connected through this relay, a repeated ACK makes the earlier side send a
            // keep-alive; direct channels and other addresses ignore it.
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED){
                if (!m_addrRemote.equals(sockAddress))
                    return ;
                if (m_bDirect)
                    return ;
                if (m_strLocalUser.compareToIgnoreCase(m_strRemoteUser)<0)//小的先发包
                {
                    SendKeepAlive();
                }
                return ;
            }
        }
        else{
            mytrace("OnRelayRecvAck", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
        }
    }
    /**
     * Handles a relay keep-alive. While connecting, the later-named side connects through the
     * relay with the packet's conn_id. As in the direct case, each keep-alive from the current
     * relay address then restarts the silence timeout.
     */
    public void OnRelayRecvAliveReq(SGRelaySYN_RSP req,SocketAddress socketAddress){
        InetSocketAddress sockAddress=(InetSocketAddress) socketAddress;
        if (this.m_strLocalUser.equals(req.des_user) && this.m_strRemoteUser.equals(req.src_user)){
            if ((m_eStatus == SGChannelStatus.CHANNEL_CONNECTING)){
                myprintf("RAliveReq from={0}:{1} conn_id {2}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort(),req.conn_id);
                if (m_strRemoteUser.compareToIgnoreCase(m_strLocalUser)<0){//小的
                    m_bDirect=false;
                    m_lConnId=req.conn_id;
                    m_addrRemote=sockAddress;
                    SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECTED);
                    OnConnected();
                }
            }
            // Also runs right after the connect above, for the same packet.
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED&&m_addrRemote.equals(sockAddress)&&!m_bDirect){
                myprintf("RAliveReq from={0}:{1} conn_id {2}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort(),req.conn_id);
                m_arrTimer[(TIMER_UDP_STATUS.TIMER_UNRECV_UDP.ordinal())] = TICK_UNRECV_UDP();
            }
        }
        else{
            mytrace("OnRelayRecvAliveReq", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());

        }
    }
    /**
     * Advances every running timer by one tick. MS2TICK counts 100 ms per tick, so the durations
     * hold only if this is called every 100 ms. A slot fires once when it goes from 1 to 0, and it
     * stays stopped unless something rearms it.
     */
    public void OnTick(){
        // 定时器
        for (int i=0; i < TIMER_UDP_STATUS.TIMER_NUM.ordinal(); ++i)
        {
            if (m_arrTimer[i] > 0)
            {
                --m_arrTimer[i];
                if (m_arrTimer[i] == 0)
                {
                    OnTimer(i);
                }
            }

        }
    }
    private void OnTimer(int nTimer){
        boolean bOk=true;
        // The relay phase has ended and its slot is now 0, so SendSyn actually sends relay SYNs.
        if ( nTimer == TIMER_UDP_STATUS.TIMER_UDP_RELAY.ordinal()){
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING){
                SendSyn();
            }
           }
        else if (nTimer == TIMER_UDP_STATUS.TIMER_SYN.ordinal()){
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING){
                // Rearms itself for another 10 ticks, so SYN retries repeat every second for as
                // long as the channel stays in CONNECTING.
                EnableTimer(TIMER_UDP_STATUS.TIMER_SYN, true);
                SendSyn();
            }
        }
        else if ( nTimer == TIMER_UDP_STATUS.TIMER_KEEP_ALIVE.ordinal() )
        {
            if ( m_eStatus == SGChannelStatus.CHANNEL_CONNECTED)
            {
                // SendKeepAlive resets the 60-tick slot, which keeps keep-alives periodic.
                SendKeepAlive();
            }
            else
            {
                mytrace("OnTimer", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
            }

        }
        else if (nTimer == TIMER_UDP_STATUS.TIMER_UNRECV_UDP.ordinal()){
            // Silence timeout: the other timers stop, then the channel moves to DISCONNECTED and
            // the listener gets P2P_E_NET_TIMEOUT.
            EnableTimer(TIMER_UDP_STATUS.TIMER_SYN, false);
            EnableTimer(TIMER_UDP_STATUS.TIMER_UDP_RELAY, false);
            EnableTimer(TIMER_UDP_STATUS.TIMER_KEEP_ALIVE, false);
            myprintf("udp unrecv\n");
            // States ordered below CONNECTED, that is the connecting phases, also end in a
            // timeout; reaching this point in INIT trips the assertion.
            if (m_eStatus.ordinal() < SGChannelStatus.CHANNEL_CONNECTED.ordinal())
            {
                bOk = true;
                if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING)
                {
                }
                else if (m_eStatus == SGChannelStatus.CHANNEL_CONNECT)
                {
                    mytrace("OnTimer", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
                }
                else
                {
                    SGAssert.isTrue(m_eStatus != SGChannelStatus.CHANNEL_INIT);
                }
                if (bOk)
                {
                    SetStatus("TransportUdp", SGChannelStatus.CHANNEL_DISCONNECTED);

                    m_TransportUdpListener.OnTransportUdpDisconnected(SGP2PError.P2P_E_NET_TIMEOUT);
                }
            }
            else if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED)
            {
                SetStatus("TransportUdp", SGChannelStatus.CHANNEL_DISCONNECTED);

                m_TransportUdpListener.OnTransportUdpDisconnected(SGP2PError.P2P_E_NET_TIMEOUT);
            }
            else
            {
                // Any other state, such as one already disconnected, trips the assertion but is
                // still reported as a timeout.
                SGAssert.isTrue(false);
                SetStatus("TransportUdp", SGChannelStatus.CHANNEL_DISCONNECTED);

                m_TransportUdpListener.OnTransportUdpDisconnected(SGP2PError.P2P_E_NET_TIMEOUT);
            }

        }
        else
        {
            SGAssert.isTrue(false);
        }
    }

    public String getRemoteUser() {
        return m_strRemoteUser;
    }

    public String getLocalUser() {
        return m_strLocalUser;
    }

    /**
     * Shared finish of every handshake path. It arms the keep-alive by writing the slot directly,
     * because EnableTimer asserts against enabling TIMER_KEEP_ALIVE. It then stops the SYN and
     * relay timers, starts the 75 s silence timeout, sends two keep-alives, and only then notifies
     * the listener.
     */
    private void OnConnected(){
        InetSocketAddress sockAddress=(InetSocketAddress) m_addrRemote;
        if (m_bDirect)
        {
            myprintf("Direct {0}:{1}",  SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());
        }
        else
        {
            myprintf("Relay {0}:{1} conn_id {2}",  SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort(),m_lConnId);
        }
        m_arrTimer[(TIMER_UDP_STATUS.TIMER_KEEP_ALIVE.ordinal())] = TICK_KEEP_ALIVE_PERIOD();

        EnableTimer(TIMER_UDP_STATUS.TIMER_SYN, false);
        EnableTimer(TIMER_UDP_STATUS.TIMER_UDP_RELAY, false);
        EnableTimer( TIMER_UDP_STATUS.TIMER_UNRECV_UDP, true);

        // Each keep-alive also resets the keep-alive slot to 60 ticks.
        SendKeepAlive();
        SendKeepAlive();

        m_TransportUdpListener.OnTransportUdpConnected();


    }
    /**
     * Sets a slot to its standard period, or to 0 to stop it; callers pass the enum, not an index.
     */
    private void EnableTimer(TIMER_UDP_STATUS nTimer, boolean bEnable){
        boolean bNone = false;
        long lZero = 0;
        switch (nTimer)
        {
            case TIMER_UDP_RELAY:
            {
                m_arrTimer[nTimer.ordinal()] = bEnable ? TICK_PHASE_UDP_RELAY() : lZero;
                break;
            }
            case TIMER_SYN:
            {
                m_arrTimer[nTimer.ordinal()] = bEnable ? TICK_SYN() : lZero;
                break;
            }
            case TIMER_KEEP_ALIVE:
            {
                // bNone is always false, so this passes only when disabling; enabling
                // TIMER_KEEP_ALIVE here trips the assertion.
                SGAssert.isTrue(!bEnable ? true : bNone);
                m_arrTimer[nTimer.ordinal()] = bEnable ? TICK_KEEP_ALIVE_PERIOD() : lZero;
                break;
            }
            case TIMER_UNRECV_UDP:
            {
                m_arrTimer[(TIMER_UDP_STATUS.TIMER_UNRECV_UDP.ordinal())] = bEnable ? TICK_UNRECV_UDP() : lZero;
                break;

            }
            default:
                SGAssert.isTrue(false);
                break;
        }
    }

    /**
     * Sends a relay SYN request to every stored relay, but only once the relay-phase slot has
     * reached 0; while that slot is still counting, the call sends nothing.
     */
    private void SendSyn(){
        myprintf("SendSyn\n");
        if (m_arrTimer[(TIMER_UDP_STATUS.TIMER_UDP_RELAY.ordinal())] == 0 )//需要中转
        {

            SGRelaySYN_REQ RelaySynReq=new SGRelaySYN_REQ();
            RelaySynReq.src_user=m_strLocalUser;
            RelaySynReq.des_user=m_strRemoteUser;
            RelaySynReq.src_time = System.currentTimeMillis();
            SGMemoryStream os=new SGMemoryStream();
            os.init();
            int nCnt = m_arrUdpRelayInfo.size();

            for (int k = 0; k < nCnt; ++k)
            {
                SGP2PRelayInfo Relay = m_arrUdpRelayInfo.get(k);
                if (Relay!=null)
                {
                    RelaySynReq.src_auth = m_arrUdpRelayInfo.get(k).szSrcAuth.toString();
                    RelaySynReq.des_auth = m_arrUdpRelayInfo.get(k).szDesAuth.toString();
                    // Each relay gets the auth strings from its own entry, so the stream is
                    // rewound and rewritten for each relay before sending.
                    os.seek(0);
                    os.writeUByte( (short)SGRudpWorkStatus.udpt_relay_syn.value());
                    os.writeUByte( (short)SGConnectStatus.connect_req.ordinal());
                    RelaySynReq.serializeTo(os);
                    InetSocketAddress inetSocketAddr = new InetSocketAddress(m_arrUdpRelayInfo.get(k).addrRelay.getInetAddress(),m_arrUdpRelayInfo.get(k).addrRelay.getPort());
                    m_P2PClientRef.SendTo(inetSocketAddr, os.getData(),(int) os.tell());
                }
            }
            return;
        }

    }

    /**
     * Sends a direct SYN with protocol and code version 1 to one given peer address; the result of
     * SendTo is not checked.
     */
    private void SendSyn(SocketAddress socketAddress)
    {
            SGMemoryStream os=new SGMemoryStream();
            os.init();
           SGSYN_REQ SynReq=new SGSYN_REQ();
            SynReq.src_user=m_strLocalUser;
            SynReq.des_user=m_strRemoteUser;
            SynReq.tVersion.lProtocol = 1;
            SynReq.tVersion.lCode = 1;
            os.writeUByte((short)SGRudpWorkStatus.udpt_p2p_syn.value());
            SynReq.serializeTo(os);
            m_P2PClientRef.SendTo(socketAddress, os.getData(),(int) os.tell());


            InetSocketAddress address=(InetSocketAddress)socketAddress;




    }
    /**
     * The keep-alive format follows the path. A direct keep-alive uses the udpt_p2p_keepalive type
     * with an SGSYN_REQ. A relayed one uses the relay SYN type with keep_alive_req, a timestamp
     * and m_lConnId. It requires CONNECTED.
     */
    private void SendKeepAlive(){
        SGAssert.isTrue(m_eStatus == SGChannelStatus.CHANNEL_CONNECTED);
        InetSocketAddress m_addrRemote=(InetSocketAddress) this.m_addrRemote;
        SGMemoryStream os=new SGMemoryStream();
        os.init();
        if (m_bDirect){
            SGSYN_REQ req=new SGSYN_REQ();
            req.src_user=m_strLocalUser;
            req.des_user=m_strRemoteUser;
            os.writeUByte( (short)SGRudpWorkStatus.udpt_p2p_keepalive.value());
            req.serializeTo(os);
        }
        else{
            SGRelaySYN_RSP req=new SGRelaySYN_RSP();
            req.src_time = System.currentTimeMillis();
            req.src_user = m_strLocalUser;
            req.des_user=m_strRemoteUser;
            req.conn_id = m_lConnId;
            os.writeUByte((short)SGRudpWorkStatus.udpt_relay_syn.value());
            os.writeUByte((short)SGConnectStatus.keep_alive_req.value());

            req.serializeTo(os);
        }
        m_P2PClientRef.SendTo(this.m_addrRemote, os.getData(),(int) os.tell());


        // Each send pushes the next keep-alive 60 ticks out, whether the send came from the timer
        // or from a handshake reply.
        m_arrTimer[(TIMER_UDP_STATUS.TIMER_KEEP_ALIVE.ordinal())] = TICK_KEEP_ALIVE_PERIOD();

    }

    /**
     * Chooses a packet size from the remote address: 1480 for the IPv4 private ranges 10/8,
     * 172.16/12 and 192.168/16, otherwise 572.
     */
    protected int GetMTU(){
        int mtu;
        InetSocketAddress sockaddr = (InetSocketAddress)m_addrRemote;
        byte sin_addr[] =  sockaddr.getAddress().getAddress();
        short b1,b2;
        // 按无符号字节比较地址段
        b1 = (short) (sin_addr[0] & 0xFF);
        b2 = (short) (sin_addr[1] & 0xFF);
        if(b1 == 10 || (b1 == 172 && b2 >= 16 &&  b2 <= 31) || (b1 == 192 && b2 == 168) ){//内网
            mtu = 1480;
        }
        else{
            mtu =572;
        }


        return mtu;
    }

}
