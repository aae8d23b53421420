/*
 * Runs a peer-to-peer transport layer over one UDP IOSession, one TCP IOSession and one RUDP
 * session, reaching remote users either directly or through a relay. start() builds these parts in
 * a fixed order, and cleanUp() tears them down again. Incoming UDP datagrams arrive through
 * IOHandlerListenter. OnUdpRecvFrom splits them by their first type byte and hands each one to the
 * RUDP service, to a remote user object or to a channel. Remote users live in m_mapUser2Channel,
 * and open channels are registered in two mirrored maps between (remote user, channel id) keys and
 * socket handles; the RUDP and TCP event handlers use these maps to send an event either straight
 * to the application listener or to a transport still being set up. Most application events are
 * queued on m_CallBackMsg and delivered by one callback thread, while a timer probes the public
 * address and ticks every remote user, and most access to the shared maps happens between LOCK and
 * UNLOCK on one reentrant lock.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IOError;
import com.mivino.ioframe.IOHandlerAdapter;
import com.mivino.ioframe.IOService;
import com.mivino.ioframe.IOSession;
import com.mivino.ioframe.IOSessionType;
import com.mivino.ioframe.IOSocketService;
import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGSerializableList;
import com.mivino.lang.SGUShort;
import com.mivino.net.SGNetIPLimit;
import com.mivino.net.SGProxyType;
import com.mivino.net.SGSocketStatus;
import com.mivino.net.p2p.rudp.SGDefaultRudpService;
import com.mivino.net.p2p.rudp.SGRudpError;
import com.mivino.net.p2p.rudp.SGRudpResult;
import com.mivino.net.p2p.rudp.SGRudpService;
import com.mivino.net.p2p.rudp.SGRudpServiceListenterAdapter;
import com.mivino.net.p2p.rudp.SGRudpSession;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.structs.SGCallbackErrorT;
import com.mivino.net.p2p.structs.SGCallbackProgressT;
import com.mivino.net.p2p.structs.SGCallbackResponseType;
import com.mivino.net.p2p.structs.SGCallbackUdpConnectT;
import com.mivino.net.p2p.structs.SGCallbackUdpRecvT;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGChannelType;
import com.mivino.net.p2p.structs.SGConnectStatus;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.net.p2p.structs.SGP2PSocketHandle;
import com.mivino.net.p2p.structs.SGP2PSocketKey;
import com.mivino.net.p2p.structs.SGP2PSocketType;
import com.mivino.net.p2p.structs.SGP2PStatus;
import com.mivino.net.p2p.structs.SGPARAM;
import com.mivino.net.p2p.structs.SGProxyInfo;
import com.mivino.net.p2p.structs.SGRelaySYN_ACK;
import com.mivino.net.p2p.structs.SGRelaySYN_RSP;
import com.mivino.net.p2p.structs.SGRudpWorkStatus;
import com.mivino.net.p2p.structs.SGSYN_REQ;
import com.mivino.net.p2p.structs.SGTcpPduType;
import com.mivino.net.p2p.structs.SGTcpSYN;
import com.mivino.net.p2p.structs.SGTimerType;
import com.mivino.net.p2p.structs.SGUnion;
import com.mivino.util.SGAssert;
import com.mivino.util.SGMsg;
import com.mivino.util.SGMultipleThread;
import com.mivino.util.SGMultipleTimer;
import com.mivino.util.SGMultipleTimerListenter;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class SGDefaultP2PService implements SGP2PService {
	
	/**
	 * Builds a dotted-decimal string from the first four bytes of IPAddr. Masking with 0xFF reads
	 * each byte as unsigned, so a byte holding -1 prints as 255 rather than -1. The array must
	 * hold at least four bytes, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	public static String getAddress( byte[] IPAddr )  
	{  
		String address = new String();  
		for ( int i = 0; i < 4; i++ )  
		{  
			if ( i == 3 )  
				address += IPAddr[i] & 0xFF;  
			else  
				address += (IPAddr[i] & 0xFF) + ".";
		}  
		return address;  
	} 
	
	/**
	 * Factory handed out to callers. Each getService() call builds a separate service with its own
	 * lock, maps, timer and callback thread.
	 */
	public static SGP2PServiceFactory factory = new SGP2PServiceFactory() {
		@Override
		public SGP2PService getService() {
			return new SGDefaultP2PService();
		}
	};
	
	/**
	 * Thread type passed to beginSomeThread in start() and matched in MultipleThread.threadRun to
	 * run ThreadCallback.
	 */
	public static final int TT_CALLBACK = 0;	
	
	public static final int RUDP_PDU_KEEP_ALIVE				= 1;

	/**
	 * Seed for createSessionId, shared by all instances and starting at a random value. One plus a
	 * fraction in [0,1) times 0xffffff, truncated to int, gives a value from 1 to 0xffffff
	 * inclusive.
	 */
	static Integer baseConnHandle = new Integer((int)(1 + (Math.random() * ((0xffffff - 1) + 1))));
			
	/**
	 * Pool index for the next session. createConnect passes it to createSessionId and then
	 * increments it, so it ends up in the top byte of the session id.
	 */
	volatile int index = 0;
			
	public static final String THIS_FILE = "SGDefaultP2PService";
	
	/**
	 * Reports the caller of trace_failed. In getStackTrace(), element 0 is getStackTrace itself, 1
	 * is trace_failed and 2 is the method that called it. The message goes to __Log__, whose body
	 * is empty, so nothing is written.
	 */
	public static void trace_failed() {		
		String fileName = Thread.currentThread().getStackTrace()[2].getFileName() ;
		String methodName = Thread.currentThread().getStackTrace()[2].getMethodName() ;
		int lineNumber = Thread.currentThread().getStackTrace()[2].getLineNumber() ;
		__Log__("<Error> FileName:{0} MethodName:{1} LineNumber:{2}!", fileName, methodName, lineNumber);
	}
	/**
	 * Guards the user map, the two socket handle maps and the connection maps. It is reentrant, so
	 * code that already holds it may call helpers that lock again.
	 */
	private ReentrantLock m_Lock = null;
	/**
	 * True only after start() has finished every step. It blocks a second start() and makes stop()
	 * return false until then; cleanUp resets it through init().
	 */
	private boolean isStarting = false;
	/**
	 * Loop condition of the callback thread. It is set before that thread is started and is the
	 * first thing cleanUp clears, so the thread leaves its loop.
	 */
	private boolean m_bRunning = false;
	
	private IOService m_IoService = null;
	private SGRudpService m_rudpService = null;
	/**
	 * Local user name that incoming frames are checked against. It is assigned last in start(), so
	 * frames checked before then do not match it.
	 */
	private String m_strLocalUser = null;
	/**
	 * Name of the remote user most recently added by AddRemoteUser.
	 */
	private String m_strRemoteUser = null;
	/**
	 * UDP port to bind. start() overwrites it with the port read back from the bound session, so
	 * the addresses advertised by InitLocalInfo use the port actually in use.
	 */
	private int m_nLocalUdpPort = 0;
	/**
	 * TCP port paired with each local address by InitLocalInfo. It is used as given, with no
	 * read-back as for the UDP port.
	 */
	private int m_nLocalTcpPort = 0;
	private int m_iDelayConnCount = 0;
	
	private SGMultipleTimer m_Timer = null;	
	
	private SGMultipleTimerListener m_TimerListener = null;
	
	private MultipleThread m_MultipleThread = null;
	
	private IOHandlerListenter m_IoHandlerListenter = null;
	
	private RudpServiceListenter m_RudpServiceListenter = null;
	
	private SGP2PServiceListenter m_P2PServicelistenter = null;
	
	private IOSession m_udpSession = null;
	private IOSession m_tcpSession = null;
	private SGRudpSession rudpSession = null;
	
	/**
	 * Session most recently returned by createConnect. It is passed as the session argument of
	 * every listener callback.
	 */
	private SGP2PSession m_session = null;
	
	/**
	 * True when the caller supplied the IOService. cleanUp then leaves that service running and
	 * only destroys the sessions created on it.
	 */
	private boolean isExternalNetService;
	/**
	 * Gateway server address set by setProbeGatewayAddressParam and returned by getGatewayAddress.
	 */
	private SocketAddress probeGatewaySrvAddr = null;
	private SocketAddress RemoteUserAddr = null;
	/**
	 * Latest public UDP address from a UDP_T_NPF_DOWN reply, read by GetPublicAddr.
	 */
	private SocketAddress m_addrPublicLast = null;
	/**
	 * UDP server address set by SetParam. SendProbePublicAddr sends its probe to this host at port
	 * + 2.
	 */
	private SocketAddress m_addrUdpSrv = null;
	private Object m_khproxy = null;
	/**
	 * Proxy entries set by SetProxyInfo, which keeps at most one. start() reads this list to pick
	 * a proxy type.
	 */
	private SGSerializableList<SGProxyInfo> m_arrProxyInfo = null;
	/**
	 * Public UDP address learned from the server. It is replaced as a whole on each reply and
	 * written out by SGByteStreamLocalNetInfo.
	 */
	private List<SocketAddress> m_arrPublicAddrUdp = null;
	/**
	 * Local IPv4 addresses paired with the UDP port, filled by InitLocalInfo. SendProbePublicAddr
	 * refuses to probe while this list is empty.
	 */
	private List<SocketAddress> m_arrPrivateAddrUdp = null;
	private List<SocketAddress> m_arrPrivateAddrTcp = null;
	/**
	 * Maps each remote user name to its SGRemoteUser, one entry per peer, which holds that peer's
	 * channels.
	 */
	private HashMap<String,SGRemoteUser> m_mapUser2Channel = null; 
	/**
	 * Maps (user, channel) keys to socket handles. A channel appears here once its socket is
	 * registered, and m_mapP2PHandle2Socket holds the reverse entry. P2PSocketAdd, P2PSocketUpdate
	 * and P2PSocketRemove change both maps together.
	 */
	private HashMap<SGP2PSocketKey, SGP2PSocketHandle> m_mapP2PSocket2Handle = null;
	private HashMap<SGP2PSocketHandle, SGP2PSocketKey> m_mapP2PHandle2Socket = null;
	/**
	 * Lock-free queue of callback messages. IO, timer and API threads fill it, and ThreadCallback
	 * drains it, so most listener callbacks run on that one thread.
	 */
	private Queue<SGMsg> m_CallBackMsg = null;	
	/**
	 * Maps each RUDP handle to the transport still negotiating it. The RUDP callbacks consult it
	 * only when the handle is not yet a registered socket.
	 */
	public HashMap<Long, SGTransportRudp> m_mapRudpConn = null;
	/**
	 * Maps each TCP session to its transport. A null value marks a session accepted by OnTcpAccept
	 * that has not yet sent its SYN.
	 */
	public HashMap<IOSession, SGTransportTcp> m_mapTcpConn = null;
	
	public SGDefaultP2PService() {
		// Creates the containers and listeners but opens no socket and starts no thread; start()
		// does that.
		m_Lock = new ReentrantLock();
		isExternalNetService = false;
		m_IoService = null;				
		m_rudpService = null;
		m_IoHandlerListenter = new IOHandlerListenter();
		m_RudpServiceListenter = new RudpServiceListenter();
		m_TimerListener = new SGMultipleTimerListener();		
		m_CallBackMsg = new ConcurrentLinkedQueue<SGMsg>();		
		m_udpSession = null;
		m_tcpSession = null;
		rudpSession = null;
		m_session = null;
		probeGatewaySrvAddr = null;
		m_Timer = new SGMultipleTimer();
		m_MultipleThread = new MultipleThread();
		m_arrProxyInfo = new SGSerializableList<SGProxyInfo>(SGProxyInfo.class);
		m_arrPublicAddrUdp = new ArrayList<SocketAddress>();
		m_arrPrivateAddrUdp = new ArrayList<SocketAddress>();
		m_arrPrivateAddrTcp = new ArrayList<SocketAddress>();
		m_mapUser2Channel = new HashMap<String, SGRemoteUser>();
		m_mapP2PSocket2Handle = new HashMap<SGP2PSocketKey, SGP2PSocketHandle>();
		m_mapP2PHandle2Socket = new HashMap<SGP2PSocketHandle, SGP2PSocketKey>();
		m_mapRudpConn = new HashMap<Long, SGTransportRudp>();
		m_mapTcpConn = new HashMap<IOSession, SGTransportTcp>();		
	}
	
	@Override
	public boolean start(IOService IoService, String localUser,
			int LocalUdpPort, int LocalTcpPort) {
		// Each step below depends on the earlier ones. Any failure calls cleanUp, which stops
		// whatever was started and resets the fields through init(), leaving the object ready for
		// another start().
		if (isStarting) {
			return false;
		}
		__Log__("P2PStarting......");
		m_nLocalUdpPort = LocalUdpPort;
		m_nLocalTcpPort = LocalTcpPort;
		SGProxyInfo Proxy = new SGProxyInfo();
		SGProxyType type = SGProxyType.PT_INVALID;
		m_Timer.setListenter(m_TimerListener);
		if (!m_Timer.beginTimer()) {
			cleanUp();
			return false;
		}
		// Must be true before the callback thread begins, or ThreadCallback would see false and
		// return at once.
		m_bRunning = true;
		// One TT_CALLBACK thread is requested; if fewer than one starts, start() fails.
		if (m_MultipleThread.beginSomeThread(TT_CALLBACK, 1, "TT_CALLBACK", null, 0) < 1) {
			cleanUp();
			return false;
		}
		// Without a caller-supplied service, the existing instance service is reused or a new one
		// is created, and it is then started. A service passed in by the caller sets
		// isExternalNetService, so cleanUp will not stop it.
		if (IoService == null) {
			isExternalNetService = false;
			if (m_IoService == null) {
				m_IoService = IOSocketService.factory.getIoService();
			}
			if (!m_IoService.start(1, false, 0)) {
				cleanUp();
				return false;
			}
		}
		else {
			isExternalNetService = true;
			m_IoService = IoService;
		}
		// A stored proxy entry is mapped from its eType code (0 to 4) onto SGProxyType. Code 0
		// leaves PT_INVALID, and more than one entry or an unknown code trips an assertion.
		if (m_arrProxyInfo.size() > 0){
			SGAssert.isTrue(m_arrProxyInfo.size() == 1);
				Proxy = m_arrProxyInfo.get(0);
			switch(Proxy.eType){
			case 0:
				break;	
			case 1:
				type = SGProxyType.PT_SOCKS4;
				break;
			case 2:
				type = SGProxyType.PT_SOCKS5;
				break;
			case 3:
				type = SGProxyType.PT_HTTPCONNECT;
				break;
			case 4:
				type = SGProxyType.PT_HTTPTUNNEL;
				break;
			default:
				SGAssert.isTrue(false);
				break;				
		}
		}
		// The UDP session carries all direct, relay and probe traffic and is bound to
		// LocalUdpPort. postReceive(1) arms its first receive.
		m_udpSession = m_IoService.createIOSession(IOSessionType.IST_UDP, null, LocalUdpPort, m_IoHandlerListenter);
		if (m_udpSession == null) {
			cleanUp();
			return false;
		}
		if (!m_udpSession.postReceive(1))
		{
			cleanUp();
			return false;
		}
		// Read back after binding because InitLocalInfo, called below, builds the advertised UDP
		// addresses from m_nLocalUdpPort.
		m_nLocalUdpPort = ((InetSocketAddress) m_udpSession.getLocalAddress()).getPort();	

		// The TCP session is created without a local port. Later TCP sends, receives and connects
		// in this class go through it.
		m_tcpSession = m_IoService.createIOSession(IOSessionType.IST_TCP,m_IoHandlerListenter);
		if (m_tcpSession == null)
		{
			cleanUp();
			return false;
		}
		if(!InitLocalInfo()) {
			cleanUp();
			return false;
		}
		// An RUDP service left from before is reused only if it is still active. A new one gets
		// this instance's listener, so its callbacks reach RudpServiceListenter.
		if (m_rudpService == null) {
			m_rudpService = SGDefaultRudpService.factory.getService();
			m_rudpService.setListenter(m_RudpServiceListenter);
			if (!m_rudpService.start()) {
				cleanUp();
				return false;
			}
		}
		else {
			SGAssert.isTrue(m_rudpService.isActive());
			if (!m_rudpService.isActive()) {
				cleanUp();
				return false;
			}
		}
		// A single RUDP session is created and shared by every RUDP channel. P2PSend,
		// P2PPostReceive and the timer methods all use it.
		rudpSession = m_rudpService.createConnect();
		if (rudpSession == null) {
			cleanUp();
			return false;
		}
		// A repeating TIMER_TICK every 100 ms drives SGRemoteUser.OnTick for each remote user.
		m_Timer.setTimer(SGTimerType.TIMER_TICK.ordinal(), 100, null, null, 0, true);
		// The local user is set only here, after every earlier step succeeded.
		m_strLocalUser = localUser;
		isStarting = true;
		__Log__("P2PStart Complete!");
		return true;
	}

	@Override
	public boolean stop() {
		__Log__("P2PStop!");
		// Returns false if start() never completed. Otherwise it runs the same cleanUp used on
		// start failures.
		if (!isStarting) {			
			return false;
		}
		cleanUp();	
		return true;
	}

	@Override
	public SGP2PSession createConnect() {		
		// Each call makes a new session and replaces m_session, so later callbacks name the newest
		// session. Example: with index 0 the id is 0x00 followed by the 24-bit counter; the next
		// call uses index 1 and gives 0x01 followed by the counter.
		int sessionid = createSessionId(index++);
		m_session = new SGDefaultP2PSession(this, sessionid);
		return m_session;
	}

	@Override
	public boolean dispose(SGP2PSession session) {
		// The cast means only sessions made by this class can be disposed. Any other SGP2PSession
		// implementation throws ClassCastException.
		SGDefaultP2PSession P2PSession = (SGDefaultP2PSession) session;
		P2PSession.DestroyDefaultP2PSession();
		return true;
	}

	@Override
	public SocketAddress getGatewayAddress() {
		return probeGatewaySrvAddr;
	}

	@Override
	public byte[] getLocalNetInfo(String RemoteUser, short ChannelId) {
		SGAssert.isTrue(!RemoteUser.isEmpty()||ChannelId < 0 );
		return GetLocalNetInfo(RemoteUser,ChannelId);
	}

	@Override
	public void remoteUserOffline(String remoteUser) {
		RemoveRemoteUser(remoteUser);
	}

	@Override
	public boolean setListenter(SGP2PServiceListenter listenter) {
		m_P2PServicelistenter = listenter;
		return true;
	}

	@Override
	public boolean setProbeGatewayAddressParam(SocketAddress serverAddress) {
		// Casts to InetSocketAddress and passes the host name and port on. getHostName may trigger
		// a reverse lookup when the address was given as an IP.
		InetSocketAddress address = (InetSocketAddress) serverAddress;
		return setProbeGatewayAddressParam(address.getHostName(), address.getPort());
	}

	@Override
	public boolean setProbeGatewayAddressParam(String serverIp, int udpPort) {
		
		InetAddress addr = null;
		try {
			// A failed resolution returns false before any field changes.
			addr = InetAddress.getByName(serverIp);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		}
		
		InetSocketAddress address = new InetSocketAddress(addr,udpPort);
		// The same host and port also become the UDP server through SetParam, which starts public
		// address probing against it.
		probeGatewaySrvAddr = address;

		SGPARAM param = new SGPARAM();
		param.UdpSrvAddr = serverIp;
		param.UdpSrvPort = udpPort;

		SetParam(param);
		return true;
	}
	
	public void init() {
		// Resets the scalar and reference fields but not the collections. cleanUp clears the
		// collections before calling here.
		isStarting = false;
		isExternalNetService = false;
		m_bRunning = false;
		m_IoService = null;				
		m_rudpService = null;
		m_strLocalUser = null;
		m_strRemoteUser = null;
		m_nLocalUdpPort = 0;
		m_nLocalTcpPort = 0;
		m_iDelayConnCount = 0;
		m_udpSession = null;
		m_tcpSession = null;
		rudpSession = null;
		m_session = null;
		probeGatewaySrvAddr = null;
		RemoteUserAddr = null;
		m_addrPublicLast = null;
		m_addrUdpSrv = null;
		m_khproxy = null;
	}	

	public IOSession getUdpSession(){
		return m_udpSession;
	}
	
	public IOSession getTcpSession(){
		return m_tcpSession;
	}
	public SGRudpSession getRudpSession(){
		return rudpSession;
	}
	public IOService getIoService(){
		return m_IoService;
	}
	
	public SGRudpService getRudpService(){
		return m_rudpService;
	}
	
	public void setRemoteUserAddr(SocketAddress socketAddress) {
		RemoteUserAddr = socketAddress;
	}
	
	public SocketAddress getRemoteUserAddr(){
		return RemoteUserAddr;
	}
	public class Data{
		public byte[] RecvData = null;
		public long lRecvLen = 0;
	}
	
	class SGMultipleTimerListener implements SGMultipleTimerListenter {

		@Override
		public void timerEvent(long eventId, Object oParam1, Object oParam2,
				long lParam) {
			// Dispatches on the SGTimerType ordinal used when each timer was set. The probe and
			// update timers send the same probe packet; only their intervals differ (200 ms while
			// probing, 30 000 ms once a reply arrived).
			if (eventId == SGTimerType.TIMER_PROBE_PUBLIC_ADDR.ordinal()) {
				SendProbePublicAddr();
			}
			else if (eventId == SGTimerType.TIMER_UPDATE_PUBLIC_ADDR.ordinal()) {
				SendUpdatePublicAddr();
			}
			else if (eventId == SGTimerType.TIMER_TICK.ordinal()) {
				// Each remote user's OnTick runs with m_Lock held. Because the lock is reentrant,
				// OnTick may call locking methods of this service, but a slow OnTick delays every
				// other thread that needs the lock.
				LOCK();
				try {
					Iterator<Map.Entry<String, SGRemoteUser>> iter = m_mapUser2Channel.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, SGRemoteUser> temp = iter.next();
						SGRemoteUser pRemoteUser = temp.getValue();
						pRemoteUser.OnTick();
					}
				} finally {
					UNLOCK();
				}
			}
			else {
				SGAssert.isTrue(false);
			}
		}		
	}
	
	class RudpServiceListenter extends SGRudpServiceListenterAdapter{

		@Override
		public void onRudpAccept(SGRudpError error, long hRudp,
				SGRudpAddrT remote, short channel) {			
			// Incoming RUDP accepts are not expected here; one that arrives trips the assertion
			// and is otherwise ignored.
			SGAssert.isTrue(false);
		}

		@Override
		public void onRudpConnect(SGRudpError error, long hRudp) {
			// Only handles with a pending transport in m_mapRudpConn are notified. The lock is
			// released before the call, so the transport runs without holding m_Lock.
			LOCK();
			SGTransportRudp pRudp = m_mapRudpConn.get(hRudp);
			if (pRudp == null) {
				UNLOCK();
				return;
			}
			UNLOCK();		
			SGAssert.isTrue(SGChannelStatus.CHANNEL_CONNECTING == pRudp.m_eStatus);
			__Log__("Rudp Connected!");
			pRudp.OnRudpConnect(error, hRudp, null, 0);
		}

		@Override
		public void onRudpError(SGRudpError error, long hRudp) {
			// A handle of type P2P_SOCKET_RUDP wrapping hRudp is the lookup key into the reverse
			// socket map. If the handle already belongs to a registered channel, the error goes
			// straight to the application listener. Otherwise a negotiating transport in
			// m_mapRudpConn gets it, and an unknown handle is ignored.
			SGP2PSocketHandle handle = new SGP2PSocketHandle();
			handle.eType = SGP2PSocketType.P2P_SOCKET_RUDP;
			handle.union = new SGUnion<Object>(hRudp);
			LOCK();
			SGP2PSocketKey key = m_mapP2PHandle2Socket.get(handle);
			if (key != null) {
				UNLOCK();
				m_P2PServicelistenter.onP2PError(SockErr2IOErr(error.ordinal()), key.strRemoteUser, key.ChannelId, m_session);
				return;
			}
			SGTransportRudp pRudp = m_mapRudpConn.get(hRudp);
			if (pRudp == null) {
				UNLOCK();
				return;
			}
			UNLOCK();
			pRudp.OnRudpError(error, hRudp, null, 0);
		}

		@Override
		public int onRudpRecv(SGRudpError error, long hRudp, byte[] buffer,
				int offset, int len) {
			// The returned count comes from whoever handled the data: the application listener for
			// a registered channel, or else the negotiating transport. If neither exists, len is
			// returned unchanged.
			SGP2PSocketHandle handle = new SGP2PSocketHandle();
			handle.eType = SGP2PSocketType.P2P_SOCKET_RUDP;
			handle.union = new SGUnion<Object>(hRudp);
			__Log__("[RudpRecv] onRudpRecv recvLen=" + len +"!");
			LOCK();
			SGP2PSocketKey key = m_mapP2PHandle2Socket.get(handle);
			if (key != null) {
				UNLOCK();
				len = m_P2PServicelistenter.onP2PReceive(SockErr2IOErr(error.ordinal()), key.strRemoteUser,
						key.ChannelId, m_session, buffer, offset, len);
				 return len;				
			}
			SGTransportRudp pRudp = m_mapRudpConn.get(hRudp);
			if (pRudp == null) {
				UNLOCK();
				return len;
			}
			UNLOCK();			
			len = (int) pRudp.OnRudpRecv(error, hRudp, buffer, offset, len, null, 0);
			return len;
		}

		@Override
		public void onRudpSend(SGRudpError error, long hRudp) {
			SGP2PSocketHandle handle = new SGP2PSocketHandle();
			handle.eType = SGP2PSocketType.P2P_SOCKET_RUDP;
			handle.union = new SGUnion<Object>(hRudp);
			LOCK();
			SGP2PSocketKey key = m_mapP2PHandle2Socket.get(handle);
			if (key != null) {
				UNLOCK();
				m_P2PServicelistenter.onP2PSend(SockErr2IOErr(error.ordinal()),
						key.strRemoteUser, key.ChannelId, m_session);
				return;
			}

			SGTransportRudp pRudp = m_mapRudpConn.get(hRudp);
			if (pRudp == null) {
				UNLOCK();
				return;
			}
			UNLOCK();
			pRudp.OnRudpSend(error, hRudp, null, 0, 0, 0);
		}

		@Override
		public void onRudpTimer(long hRudp, int event, Object data) {
			// Timer events are forwarded to the application only for registered channels; events
			// for unregistered handles are dropped.
			SGP2PSocketHandle handle = new SGP2PSocketHandle();
			handle.eType = SGP2PSocketType.P2P_SOCKET_RUDP;
			handle.union = new SGUnion<Object>(hRudp);
			LOCK();
			SGP2PSocketKey key = m_mapP2PHandle2Socket.get(handle);
			if (key != null) {
				UNLOCK();
				m_P2PServicelistenter.onP2PTimer(key.strRemoteUser, key.ChannelId, m_session,
						event, data);
				return;
			}
			UNLOCK();
		}

		@Override
		public void onRudpUnrecvTimer(SGRudpError error, long hRudp) {
			// Same routing as onRudpTimer, for the unreceived-data timeout.
			SGP2PSocketHandle handle = new SGP2PSocketHandle();
			handle.eType = SGP2PSocketType.P2P_SOCKET_RUDP;
			handle.union = new SGUnion<Object>(hRudp);
			LOCK();
			SGP2PSocketKey key = m_mapP2PHandle2Socket.get(handle);
			if (key != null) {
				UNLOCK();
				m_P2PServicelistenter.onP2PUnrecvTimer(SockErr2IOErr(error.ordinal()), key.strRemoteUser,
						key.ChannelId, m_session);
				return;
			}
			UNLOCK();
		}

		@Override
		public void onRudpUnsendTimer(SGRudpError error, long hRudp) {
			// Same routing as onRudpTimer, for the unsent-data timeout.
			SGP2PSocketHandle handle = new SGP2PSocketHandle();
			handle.eType = SGP2PSocketType.P2P_SOCKET_RUDP;
			handle.union = new SGUnion<Object>(hRudp);
			LOCK();
			SGP2PSocketKey key = m_mapP2PHandle2Socket.get(handle);
			if (key != null) {
				UNLOCK();
				m_P2PServicelistenter.onP2PUnsendTimer(SockErr2IOErr(error.ordinal()), key.strRemoteUser,
						key.ChannelId, m_session);
				return;
			}
			UNLOCK();
		}

		@Override
		public SGRudpResult sendTo(SGRudpAddrT address, byte[] buffer, int offset, int len) {
			// Frames an outgoing RUDP packet for the UDP socket inside a 2048-byte buffer, so len
			// must stay under 2048 with room for the relay header.
			SGAssert.isTrue(len < 2048);	
			byte[] buf = new byte[2048];
			SGByteStream os = new SGByteStream(buf, 0, 2048, false);
			String strRemoteUser = m_strRemoteUser;
			LOCK();
			SGRemoteUser pRemoteUser = null;
			// The target is matched to a remote user by exact address. An unknown address returns
			// RUDP_RET_ERROR to the RUDP service.
			for (SGRemoteUser temp : m_mapUser2Channel.values()) {
				if (temp.m_addrRemote != null && temp.m_addrRemote.equals(address.socketaddress)) {
					pRemoteUser = temp;
					break;
				}
			}
			if (pRemoteUser == null) {
				UNLOCK();
				return SGRudpResult.RUDP_RET_ERROR;
			}
			// A known user that is not connected gets RUDP_RET_SUCCESS, although nothing is sent.
			if (pRemoteUser.m_eStatus != SGChannelStatus.CHANNEL_CONNECTED) {
				UNLOCK();
				return SGRudpResult.RUDP_RET_SUCCESS;
			}
			SocketAddress m_addrRemote = (SocketAddress)pRemoteUser.m_addrRemote;
			// A relayed peer needs the relay header first, so the frame is [relay type][connection
			// id][udpt_p2p_rudp][payload]; a direct peer gets only [udpt_p2p_rudp][payload].
			// Example: a relayed peer with a connection id below 0x10000 and a 100-byte payload
			// yields 1+2+1+100 = 104 bytes, and OnUdpRecvFrom on the far side skips the first 4.
			if (!pRemoteUser.m_bDirect) {
				WriteStream(os,(long) pRemoteUser.m_lConnId);
			}
			os.writeUByte((short) SGRudpWorkStatus.udpt_p2p_rudp.value());
			os.writeBytes(buffer, offset, len);
			UNLOCK();
			// The lock is released before sending. A negative result from the UDP session maps to
			// RUDP_RET_ERROR.
			int nRet = m_udpSession.sendTo(address.getHostName(), address.getPort(), os.getData(), 0, os.tell());
			return nRet >= 0 ? SGRudpResult.RUDP_RET_SUCCESS : SGRudpResult.RUDP_RET_ERROR;
		}		
	}
	
	/**
	 * Adapter that forwards each IO event from the UDP and TCP sessions to the matching On* method
	 * of the service.
	 */
	class IOHandlerListenter extends IOHandlerAdapter {
		public IOHandlerListenter(){
		}
		@Override
		public void onAccept(IOError error, IOSession session, IOSession acceptSession) {			
			OnTcpAccept(error, acceptSession, session);
		}
		@Override
		public void onConnect(IOError error, IOSession session) {
			OnTcpConnect(error, session);
		}
		@Override
		public void onError(IOError error, IOSession session) {
			OnTcpError(error, session);
		}
		
		@Override
		public int onReceive(IOError error, IOSession session, byte[] buffer,int offset,
				int len) {
			return OnTcpRecv(error,session, buffer,offset, len);
		}
		
		@Override
		public int onReceiveRudp(IOError error, IOSession session, int cmd,
				byte[] buffer, int len) {
			// RUDP-typed receives are left to the adapter's default handling.
			return super.onReceiveRudp(error, session, cmd, buffer, len);
		}

		@Override
		public void onReceiveFrom(IOError error, IOSession session,
				byte[] byteBuf, int len, SocketAddress remote) {
			// Copies exactly len bytes into a new array starting at 0, because OnUdpRecvFrom reads
			// fixed offsets from 0 and treats len as the whole datagram.
			int RecvDataLen = len;
			byte[] RecvData = new byte[RecvDataLen];
			System.arraycopy(byteBuf, 0, RecvData, 0, RecvDataLen);
			OnUdpRecvFrom(error, session, RecvData, RecvDataLen,remote, 0);
		}

		@Override
		public void onSend(IOError error, IOSession session) {
			OnTcpSend(error, session);
		}
		@Override
		public void onTimer(IOSession session, int event, Object data) {
			OnTcpTimer(session, event, data);
		}

		
		@Override
		public void onUnrecvTimer(IOError error, IOSession session) {
			OnTcpUnrecvTimer(error, session);
		}
		@Override
		public void onUnsendTimer(IOError error, IOSession session) {
			OnTcpUnsendTimer(error, session);
		}		
	}
	/**
	 * Hosts the worker threads. Only TT_CALLBACK is known, and it runs ThreadCallback until
	 * m_bRunning turns false; any other type trips the assertion.
	 */
	class MultipleThread extends SGMultipleThread {		
		@Override
		protected int threadRun(Thread thread, int threadType, Object oParam,
				long lParam) {
			switch (threadType) {
			case TT_CALLBACK:
				ThreadCallback(thread,threadType,oParam,lParam);
				break;
			default:
				SGAssert.isTrue(false);
			}	
			return 0;
		}				
		@Override
		protected boolean isCanInterruptByEnd(int threadType) {
			return false;
		}
	}
	
	/**
	 * Logging hook with an empty body. Every __Log__ call in this class, including the formatted
	 * ones, produces no output.
	 */
	public static void __Log__(String format, Object...args) {
	}
	
	public static SGP2PError SockErr2P2PErr0(int iErr) {
		// Callers pass an enum ordinal, so ordinal 0 maps to P2P_E_SUCCESS and any other value to
		// P2P_E_UNKNOWN. The detail of the original error is not kept.
		SGP2PError e;
		switch (iErr) {
			case 0:
				e = SGP2PError.P2P_E_SUCCESS;
				break;
			default:
				e = SGP2PError.P2P_E_UNKNOWN;
				break;
		}
		return e;
	}
	
	public static IOError SockErr2IOErr(int iErr) {
		// Same rule as SockErr2P2PErr0, but mapping to IOError: ordinal 0 becomes SUCCESS and
		// anything else FAIL.
		IOError e;
		switch (iErr) {
			case 0:
				e = IOError.SUCCESS;
				break;
			default:
				e = IOError.FAIL;
				break;
		}
		return e;
	}	

	/**
	 * UDP_T_NPF_UP is the first byte of the public-address probe sent to the UDP server.
	 * UDP_T_NPF_DOWN marks the server's reply, which OnUDP_T_NPF_DOWN handles.
	 */
	public static final byte UDP_T_NPF_UP = 0x01;
	public static final byte UDP_T_NPF_DOWN = 0x02;		
	/**
	 * Swaps the two bytes of a 16-bit port and returns the result as an unsigned int. Example:
	 * 0x1F90 gives (0x90 << 8) | 0x1F = 0x901F, returned as 36895 rather than a negative short.
	 * SGByteStreamRemoteNetInfo applies it to every port it reads.
	 */
	public int Net2Addr(short nPort) {
		return SGUShort.short2UShort(
			(short)((((nPort) & ( short ) 0xff) << 8) |
			((nPort) >> 8 & ( short ) 0xff ))
		);
	}
	
	public void WriteStream(SGByteStream os,long lConnId) {		
		// Writes the relay header in the smaller of two forms. Below 0x10000 it is a
		// udpt_relay_data1 byte plus a 2-byte id (3 bytes); below 0x1000000 it is a
		// udpt_relay_data2 byte plus 3 bytes (4 bytes). Example: id 0xFFFF takes the first form
		// and 0x10000 the second; ids of 0x1000000 and up trip the assertion and write nothing.
		if (lConnId < 0x10000) {
			os.writeUByte((short)SGRudpWorkStatus.udpt_relay_data1.value());
			os.writeUShort((int) lConnId);
		}
		else if (lConnId < 0x1000000) {	
			// The id goes through a 4-byte writeUInt, and only the first 3 bytes are copied.
			// OnUdpRecvFrom reads them back into a zeroed 4-byte array before calling readUInt.
			byte[] b = new byte[4];
			SGByteStream.writeUInt(b, 0, lConnId);
			os.writeUByte((short)SGRudpWorkStatus.udpt_relay_data2.value());
			os.writeBytes(b, 0, 3);
		}
		else {
			SGAssert.isTrue(false);
		}
	}		
	
	private void DoUdpRecvFromRelay(IOError iError,byte[] RecvData,int offset, int RecvLen,SocketAddress socketAddress) {
		// Handles relay handshake packets, given the bytes after the udpt_relay_syn type byte. The
		// first byte is a connect status, and a region shorter than 2 bytes is ignored.
		if (RecvLen > 1) {
			InetSocketAddress sockAddress = (InetSocketAddress)socketAddress;
			SGMemoryStream is = new SGMemoryStream(RecvData,offset, RecvLen, true);
			short ConnectStatus = is.readUByte();
			// Each status names a struct whose src_user picks the remote user. Unknown users are
			// skipped, and the handler runs with m_Lock held. The keep-alive request reuses the
			// SGRelaySYN_RSP layout.
			if (ConnectStatus == SGConnectStatus.connect_rsp.value()) {
				SGRelaySYN_RSP rsp = new SGRelaySYN_RSP();
				rsp.serializeFrom(is);
				LOCK();
				SGRemoteUser pRemoteUser = m_mapUser2Channel.get(rsp.src_user);
				if (pRemoteUser != null) {
					pRemoteUser.OnRelayRecvRsp(rsp, sockAddress);	
				}
				UNLOCK();
			}
			else if (ConnectStatus == SGConnectStatus.connect_ack.value()) {
				SGRelaySYN_ACK ack = new SGRelaySYN_ACK();
				ack.serializeFrom(is);
				LOCK();
				SGRemoteUser pRemoteUser = 	m_mapUser2Channel.get(ack.src_user);	
				if (pRemoteUser != null) { 
					pRemoteUser.OnRelayRecvAck(ack, sockAddress);
				}
				UNLOCK();
			}
			else if (ConnectStatus == SGConnectStatus.keep_alive_req.value()) {
				SGRelaySYN_RSP req = new SGRelaySYN_RSP();
				req.serializeFrom(is);
				LOCK();
				SGRemoteUser pRemoteUser = 	m_mapUser2Channel.get(req.src_user);
				if (pRemoteUser != null) {
					pRemoteUser.OnRelayRecvAliveReq(req, sockAddress);
				}
				UNLOCK();
			}
			else {
				SGAssert.isTrue(false);
			}
		}	
	}

	private void DoChannelUdpRecv(IOError iError, byte[] RecvData, int offset,
			int RecvLen, SocketAddress socketAddress, int Num) {
		// Handles raw UDP channel data laid out as a source user string, a destination user
		// string, a 4-byte length and then the payload.
		if (iError != IOError.SUCCESS) {
			return;
		}
		if (RecvLen == 0)
		{
			return;
		}
		SGMemoryStream is = new SGMemoryStream(RecvData, offset, RecvLen, true);
	
		String strSrc = is.readString();
		String strDst = is.readString();
		long lLen = is.readUInt();
		// Frames for another local user, frames with zero length and frames whose length exceeds
		// the whole received region are dropped. Example: with RecvLen 40, an lLen of 50 is
		// rejected, while an lLen of 20 passes and 20 bytes are copied out.
		if (!strDst.equals(m_strLocalUser)) {
			return;
		}
		if (lLen == 0) {
			return;
		}
		if (lLen > RecvLen) {
			trace_failed();
			return;
		}
		LOCK();
		// Data counts only if the source user has a registered UDP channel socket; otherwise it is
		// discarded here.
		SGP2PSocketHandle pHandle = P2PSocketFind(strSrc, (short)SGChannelType.CHANNEL_UDP.value());
		if (pHandle == null) {
			UNLOCK();
			return;
		}
		UNLOCK();
	
		// The payload is copied into its own array and queued as Callback_OnUdpRecv, so the
		// listener sees it later on the callback thread instead of the IO thread.
		SGCallbackUdpRecvT pParam = (SGCallbackUdpRecvT)new SGCallbackUdpRecvT();
		pParam.nError = IOError.SUCCESS;
		pParam.strRemoteUser = strSrc;
		pParam.Data = new byte[(int) lLen];
		is.readBytes(pParam.Data,0, (int)lLen);
		pParam.lLen = lLen;
	
		SGMsg msg = new SGMsg();
		msg.message = SGCallbackResponseType.Callback_OnUdpRecv.value();
		msg.oParam = pParam;
		msg.lParam = 0;
		m_CallBackMsg.offer(msg);
	}
	
	private void DoUdpNotifyReq(IOError iError, byte[] RecvData, int offset,
			int RecvLen, SocketAddress socketAddress) {
		// Parses an SGSYN_REQ. If it targets the local user and the source user has a UDP channel,
		// that channel's OnUdpNotifyReq is called while m_Lock is held.
		if (iError != IOError.SUCCESS) {
			return;
		}
		if (RecvLen == 0) {
			return;
		}	
	
		SGSYN_REQ UdpNotifyReq = new SGSYN_REQ();
		SGMemoryStream is = new SGMemoryStream(RecvData, offset, RecvLen, true);	
		UdpNotifyReq.serializeFrom(is);
	
		if (!UdpNotifyReq.des_user.equals(m_strLocalUser)) {
			return;
		}

		LOCK();
		SGRemoteUser pRemoteUser = FindRemoteUser(UdpNotifyReq.src_user);
		if (pRemoteUser == null) {
			UNLOCK();
			return;
		}	
		if (!pRemoteUser.m_mapChannelInfo.containsKey((short)SGChannelType.CHANNEL_UDP.value())) {
			UNLOCK();
			return;
		}	
		SGChannel pChannel = pRemoteUser.m_mapChannelInfo.get((short)SGChannelType.CHANNEL_UDP.value());
		
		pChannel.OnUdpNotifyReq();
		UNLOCK();
	}
	
	private void DoUdpNotifyRsp(IOError iError, byte[] RecvData, int offset,
			int RecvLen, SocketAddress socketAddress) {
		// Same checks as DoUdpNotifyReq for the response, ending in the channel's OnUdpNotifyRsp.
		if (iError != IOError.SUCCESS) {
			return;
		}
		if (RecvLen == 0)
		{
			return;
		}

		SGSYN_REQ UdpNotifyRsp = new SGSYN_REQ();
		SGMemoryStream is = new SGMemoryStream(RecvData, offset, RecvLen, true);	
		UdpNotifyRsp.serializeFrom(is);

		if (!UdpNotifyRsp.des_user.equals(m_strLocalUser)) {
			return;
		}	
		LOCK();
		SGRemoteUser pRemoteUser = FindRemoteUser(UdpNotifyRsp.src_user);
		if (pRemoteUser == null) {
			UNLOCK();
			return;
		}
		if (!pRemoteUser.m_mapChannelInfo.containsKey((short)SGChannelType.CHANNEL_UDP.value())) {
			UNLOCK();
			return;
		}
		SGChannel pChannel = pRemoteUser.m_mapChannelInfo.get((short)SGChannelType.CHANNEL_UDP.value());	
		pChannel.OnUdpNotifyRsp();
		UNLOCK();
	}
	
	private void OnTcpAccept(IOError errCode, IOSession acceptSession,IOSession session) {
		// For a newly accepted TCP session: arms IO timer event 2 with a 75 000 ms period, posts a
		// 2-byte receive for the frame length prefix, and records the session with a null
		// transport. The null marks it as unbound until OnTcpRecv reads a SYN naming its channel.
		// If postReceive fails, the session is closed without being recorded.
		IOError e = IOError.SUCCESS;
		session.setTimer(2, 75*1000, 0, true);		
		if (!session.postReceive(2))
		{
			CloseSocket(session);
			return;
		}
		LOCK();
		m_mapTcpConn.put(session, null);
		UNLOCK();
	}

	private void OnTcpConnect(IOError errCode, IOSession session) {
		// Completion of an outgoing connect. The session must have been recorded with its
		// transport by TcpConnect, or it is closed.
		IOError e = IOError.SUCCESS;
		LOCK();
		SGTransportTcp pChannelTcp = m_mapTcpConn.get(session);
		if (pChannelTcp == null) {
			UNLOCK();
			CloseSocket(session);
			return;
		}
		UNLOCK();	
		pChannelTcp.OnTcpConnect(SGP2PError.P2P_E_SUCCESS,session,null,0);	
	}

	private int OnTcpRecv(IOError errCode,IOSession session, byte[] buf,int offset, int len) {
		// Reads TCP frames laid out as a 2-byte total length, a 1-byte PDU type and a body. The
		// return value tells the IO layer how many bytes were handled, and 0 means wait for more.
		// Sessions not yet registered as channel sockets take the handshake branch; registered
		// ones deliver data.
		IOError e = IOError.SUCCESS;
		
		SGP2PSocketHandle handle = new SGP2PSocketHandle();
		handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
		handle.union = new SGUnion<Object>(session);
		SGTransportTcp pChannelTcp;
		
		SGMemoryStream is = new SGMemoryStream(buf,offset,len, true);
		// The header is read before any check, so the received region must hold at least 3 bytes.
		int nLen = is.readUShort();
		int nTcpPduType = is.readUByte();
		
		LOCK();
		SGP2PSocketKey key = m_mapP2PHandle2Socket.get(handle);
		if (key == null && (handle.eType != SGP2PSocketType.P2P_SOCKET_TCP_SEND)) {
			UNLOCK();
			pChannelTcp = m_mapTcpConn.get(session);
			// A session missing from m_mapTcpConn was never accepted or connected here, so it is
			// closed.
			if (!m_mapTcpConn.containsKey(session)) {
				CloseSocket(session);
				return len;
			}
			if (pChannelTcp == null) {
				// An unbound accepted session needs the whole SYN frame. If nLen exceeds what
				// arrived, a receive of nLen bytes is posted and 0 is returned. Example: a 40-byte
				// SYN frame with only 2 bytes received posts postReceive(40).
				if (nLen > len) {
					if (!session.postReceive(nLen)) {
						CloseSocket(session);
						return len;
					}
					return 0;
				}
				
				SGByteStream is1 = new SGByteStream(buf,2,nLen-2,true);
				
				__Log__("try");
				SGTcpSYN syn = new SGTcpSYN();
				short nPdu =  is1.readUByte();
				// The SYN must be TCP_PDU_SYN_REQ, addressed to the local user (ignoring case),
				// sent by a known remote user, for a channel that user has. Any mismatch removes
				// and closes the session through TcpDisconnect.
				if(nPdu != SGTcpPduType.TCP_PDU_SYN_REQ.ordinal()) {
					TcpDisconnect(session);
					return len;
				}
				syn.serializeFrom(is1);
				if (syn.des_user.compareToIgnoreCase(m_strLocalUser) != 0){
					TcpDisconnect(session);
					return len;
				}	
				SGRemoteUser pRemoterUser = m_mapUser2Channel.get(syn.src_user);	
				if (pRemoterUser == null) {
					TcpDisconnect(session);
					return len;
				}
				if(!pRemoterUser.m_mapChannelInfo.containsKey(syn.ChannelId)) {
					TcpDisconnect(session);
					return len;
				}
				// The accepted session is handed to that channel's TCP transport, which receives
				// the whole buffer.
				SGChannel pRemoteUser = pRemoterUser.m_mapChannelInfo.get(syn.ChannelId);
				pChannelTcp = pRemoteUser.m_TransportTcp;
			}	
			pChannelTcp.OnTcpRecv(SockErr2P2PErr0(errCode.ordinal()),session,buf,len,null,0);
			return len;
		}
		else {	
			UNLOCK();
			// For registered sockets, an IO error becomes a queued OnP2PError, and channels other
			// than CHANNEL_UDP pass the bytes unframed to the application.
			if (errCode != IOError.SUCCESS) {	
				OnP2PError(errCode,key.strRemoteUser,key.ChannelId,null,0);
				return len;
			}
			if (key.ChannelId != SGChannelType.CHANNEL_UDP.value()){
				m_P2PServicelistenter.onP2PReceive(errCode,key.strRemoteUser,key.ChannelId,m_session,buf,offset,len);
				return len;
			}
			// CHANNEL_UDP carried over TCP keeps the length framing: wait for the whole frame,
			// then deliver it or drop it.
			if (nLen > len) {
				if (!session.postReceive(nLen)) {
					m_P2PServicelistenter.onP2PError(errCode,key.strRemoteUser,key.ChannelId,m_session);
					return len;
				}
				else {
					return 0;
				}
			}
			else {	
				if (nTcpPduType == SGTcpPduType.TCP_PDU_DATA.ordinal()) {	
					// The payload is nLen minus the 2-byte length and the 1-byte type, and it
					// starts at buffer offset 3. Example: a frame with nLen 13 delivers 10 bytes
					// and returns 13 as handled.
					long nRef = nLen - 2 - 1;
					m_P2PServicelistenter.onP2PReceive(errCode,key.strRemoteUser,key.ChannelId,m_session,buf,3,(int)nRef);
					len = nLen;
				}
				else {
					SGAssert.isTrue(nTcpPduType == SGTcpPduType.TCP_PDU_KEEPALIVE.ordinal());
					len = nLen;
				}
		}
		// A new 2-byte receive is posted for the next frame's length; a failure is queued as an
		// error.
		if (!session.postReceive(2)) {
			OnP2PError(errCode,key.strRemoteUser,key.ChannelId,null,0);
		}
	}
	return len;
	}
	
	private int OnTcpRecv(IOError errCode, IOSession session, int cmd,
			byte[] buf, int len) {
		return 0;
	}
	
	private void OnUdpRecvFrom(IOError errCode, IOSession session, byte[] buf, int len,SocketAddress remote, int index) {
		// Splits every UDP datagram by its first byte. Receive errors and datagrams of one byte or
		// less are dropped.
		InetSocketAddress SockAddress = (InetSocketAddress)remote;		
		if (errCode != IOError.SUCCESS) {
			__Log__("net err={0}\n",errCode.ordinal());
			return;
		}		
		if (len <= 1) {
			trace_failed();
			return;
		}	
		int nType = SGByteStream.readUByte(buf, 0);
		// For direct RUDP, the sender must be a connected, direct remote user at exactly this
		// address, and the bytes after the type byte go to the RUDP service.
		if (nType == SGRudpWorkStatus.udpt_p2p_rudp.value()) {
			SGRemoteUser pRemoteUser = null;
			boolean bFound = false;
			LOCK();
			for (Map.Entry<String, SGRemoteUser> temp : m_mapUser2Channel.entrySet()) {
				pRemoteUser = temp.getValue();
				if (pRemoteUser.m_addrRemote == null) {
					continue;
				}
				if (!pRemoteUser.m_addrRemote.equals(SockAddress)) {
					continue;
				}					
				if (pRemoteUser.m_eStatus != SGChannelStatus.CHANNEL_CONNECTED) {
					continue;				
				}					
				if (!pRemoteUser.m_bDirect) {
					continue;
				}
				bFound = true;
				
				break;
			}	
			if (!bFound) {
				UNLOCK();
				trace_failed();		
				return;
			}			
			SGRudpAddrT pRudpAddr = new SGRudpAddrT();
			pRudpAddr.socketaddress = SockAddress;			
			// The lock is released before onRecvFrom, whose processing may call back into sendTo
			// or the RUDP listener, both of which lock again.
			UNLOCK();
			int offset = 1;
			int DataLen = len - offset;
			m_rudpService.onRecvFrom(pRudpAddr, buf, offset, DataLen);
			return;
		}	
		// The udp, notify and relay_syn handlers all get the buffer from offset 1, skipping the
		// type byte.
		if (nType == SGRudpWorkStatus.udpt_p2p_udp.value()) {
			DoChannelUdpRecv(errCode, buf, 1, len - 1, SockAddress, 0);
		}
		else if (nType == SGRudpWorkStatus.udpt_p2p_udp_notify_req.value()) {
			DoUdpNotifyReq(errCode, buf, 1, len - 1, SockAddress);
		}
		else if (nType == SGRudpWorkStatus.udpt_p2p_udp_notify_rsp.value()) {
			DoUdpNotifyRsp(errCode, buf, 1, len - 1, SockAddress);
		}	
		else if (nType == SGRudpWorkStatus.udpt_relay_syn.value()) {
			DoUdpRecvFromRelay(errCode, buf, 1, len - 1, SockAddress);
		}
		else if (nType == SGRudpWorkStatus.udpt_relay_data1.value()) {
			// Relay form 1 is [type][2-byte connection id][inner type][data], so data starts at
			// offset 4 and at least 5 bytes are needed. The inner type then picks the same
			// handlers as the direct case.
			if (len > 4) {
				long lConnId = SGByteStream.readUShort(buf, 1);			
				__Log__("udpt_relay_data1");
				int nUdptType = SGByteStream.readUByte(buf, 3);
				if (nUdptType == SGRudpWorkStatus.udpt_p2p_rudp.value()) {
					SGRemoteUser pRemoteUser = null;
					boolean bFound = false;
					LOCK();				
					for (Map.Entry<String, SGRemoteUser> temp : m_mapUser2Channel.entrySet()) {						
						pRemoteUser = temp.getValue();					
						if (pRemoteUser.m_addrRemote == null)
						{
							continue;
						}
						if (!pRemoteUser.m_addrRemote.equals(SockAddress))
						{
							continue;
						}
						// A relayed RUDP packet must match the address, the connection id, a
						// non-direct route and the connected state, all for the same remote user.
						if (lConnId != pRemoteUser.m_lConnId) {
							continue;
						}
						if (pRemoteUser.m_bDirect) {
							continue;
						}
						if (pRemoteUser.m_eStatus != SGChannelStatus.CHANNEL_CONNECTED) {
							continue;
						}
						bFound = true;
						break;
					}

					if (!bFound) {
						UNLOCK();
						trace_failed();
						return;					
					}
				
					SGRudpAddrT pRudpAddr = new SGRudpAddrT();
					SocketAddress remote1 = (InetSocketAddress)remote;
					pRudpAddr.socketaddress = (InetSocketAddress) remote1;				
					UNLOCK();					
					int offset = 4;
					int DataLen = len - offset;
					m_rudpService.onRecvFrom(pRudpAddr, buf, offset, DataLen);
					return;
				}
				else if (nUdptType == SGRudpWorkStatus.udpt_p2p_udp.value()) {
					DoChannelUdpRecv(errCode, buf, 4, len - 4, SockAddress, 0);
				}
				else if (nUdptType == SGRudpWorkStatus.udpt_p2p_udp_notify_req.value()) {
					DoUdpNotifyReq(errCode, buf, 4, len - 4, SockAddress);
				}
				else if (nUdptType == SGRudpWorkStatus.udpt_p2p_udp_notify_rsp.value()) {
					DoUdpNotifyRsp(errCode, buf, 4, len - 4, SockAddress);
				}
				else {
					SGAssert.isTrue(false);
				}
			}
			else {
				trace_failed();				
			}
		}
		else if (nType == SGRudpWorkStatus.udpt_relay_data2.value()) {
			// Relay form 2 carries a 3-byte connection id, so the inner type sits at offset 4 and
			// data at offset 5; at least 6 bytes are needed.
			if (len > 5) {		
				byte[] b = new byte[4];
				SGByteStream is = new SGByteStream(buf, 1, len - 1, true);

				// The 3 id bytes fill b[0..2] while b[3] stays 0 before readUInt, the reverse of
				// what WriteStream sends.
				is.readBytes(b, 0, 3);
				long lConnId = SGByteStream.readUInt(b, 0);
				__Log__("udpt_relay_data2");
				int nUdptType = is.readUByte();
				if (nUdptType == SGRudpWorkStatus.udpt_p2p_rudp.value()) {
					SGRemoteUser pRemoteUser = null;				
					boolean bFound = false;
					LOCK();
					for (Map.Entry<String, SGRemoteUser> entry : m_mapUser2Channel.entrySet()) {
						pRemoteUser = entry.getValue();					
						if (pRemoteUser.m_addrRemote == null) {
							continue;
						}
						if(!pRemoteUser.m_addrRemote.equals(SockAddress)) {
							continue;
						}
						if (lConnId != pRemoteUser.m_lConnId) {
							continue;
						}
						if (pRemoteUser.m_bDirect) {
							continue;
						}
						if ((pRemoteUser.m_eStatus!= SGChannelStatus.CHANNEL_CONNECTED)){
							continue;
						}
						bFound = true;
						break;
					}
					if (!bFound) {
						UNLOCK();
						trace_failed();
						return;
					}				
					SGRudpAddrT pRudpAddr = new SGRudpAddrT();
					SocketAddress remote1 = (InetSocketAddress)remote;
					pRudpAddr.socketaddress = (InetSocketAddress) remote1;
					UNLOCK();
					int offset = 5;
					int DataLen = len - offset;
					m_rudpService.onRecvFrom(pRudpAddr, buf, offset, DataLen);
					return;
				}
				else if (nUdptType == SGRudpWorkStatus.udpt_p2p_udp.value()) {
					DoChannelUdpRecv(errCode, buf, 5, len - 5, SockAddress, 0);
				}
				else if (nUdptType == SGRudpWorkStatus.udpt_p2p_udp_notify_req.value()) {
					DoUdpNotifyReq(errCode, buf, 5, len - 5, SockAddress);
				}
				else if (nUdptType == SGRudpWorkStatus.udpt_p2p_udp_notify_rsp.value()) {
					DoUdpNotifyRsp(errCode, buf, 5, len - 5, SockAddress);
				}
				else {
					SGAssert.isTrue(false);
				}
			}
			else {
				trace_failed();			
			}
		}
		else if(nType == SGRudpWorkStatus.udpt_p2p_syn.value()) {
			// Direct SYN and keep-alive packets carry an SGSYN_REQ after the type byte. The remote
			// user named by src_user handles it under m_Lock, together with the sender's address.
			SGByteStream is = new SGByteStream(buf, 1, len-1, true);
			SGSYN_REQ req = new SGSYN_REQ();
			req.serializeFrom(is);	
			LOCK();
			SGRemoteUser pRemoteUser = m_mapUser2Channel.get(req.src_user);
			if (pRemoteUser != null) {
				pRemoteUser.OnDirectRecvSynReq(req, SockAddress);
			}
			UNLOCK();
		}
		else if(nType == SGRudpWorkStatus.udpt_p2p_keepalive.value()) {
			SGByteStream is = new SGByteStream(buf, 1, len-1, true);
			SGSYN_REQ req = new SGSYN_REQ();
			req.serializeFrom(is);
			LOCK();
			SGRemoteUser pRemoteUser = m_mapUser2Channel.get(req.src_user);			
			if (pRemoteUser != null) {
				pRemoteUser.OnDirectRecvAliveReq(req, SockAddress);
			}
			else {
				trace_failed();
			}
			UNLOCK();
			}
		else if (nType == UDP_T_NPF_DOWN) {
			// The UDP server's reply to the public-address probe.
			SGByteStream is = new SGByteStream(buf, 1, len-1, true);
			OnUDP_T_NPF_DOWN(is);
		}
		else {
			// Any other type byte trips the assertion.
			SGAssert.isTrue(false);
		}
		return;		
	}
	
	private void OnTcpSend(IOError errCode,IOSession session) {		
		// Send completion for a TCP session. For a registered socket, an error is queued and a
		// non-UDP channel's completion goes to the application; a CHANNEL_UDP socket over TCP
		// needs nothing more.
		if (errCode!= IOError.SUCCESS) {
			__Log__("OnTcpSend net s={0} err={1}\n", session.getID(), errCode.ordinal());
		}
		SGP2PSocketHandle handle = new SGP2PSocketHandle();
		handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
		handle.union = new SGUnion<Object>(session);
		LOCK();
		SGP2PSocketKey key = m_mapP2PHandle2Socket.get(handle);
		if (key!= null) {
			UNLOCK();
			if (errCode != IOError.SUCCESS) {		
				OnP2PError(errCode,key.strRemoteUser,key.ChannelId,null,0);
				return;
			}
			if (key.ChannelId != SGChannelType.CHANNEL_UDP.value()) {
				m_P2PServicelistenter.onP2PSend(errCode,key.strRemoteUser,key.ChannelId,m_session);
				return;
			}		
		}
		else {
			// For an unregistered session, the lookup is repeated as P2P_SOCKET_TCP_SEND, and a
			// match is ignored. Otherwise the transport from m_mapTcpConn receives the completion,
			// and a session without one is closed.
			handle.eType = SGP2PSocketType.P2P_SOCKET_TCP_SEND;
			if (m_mapP2PHandle2Socket.containsKey(handle))
			{
				UNLOCK();
				return;
			}
			SGTransportTcp pChannelTcp= m_mapTcpConn.get(session);
			if (pChannelTcp == null) {
				UNLOCK();
				CloseSocket(session);
				trace_failed();
				return;
			}
			UNLOCK();
			pChannelTcp.OnTcpSend(SockErr2P2PErr0(errCode.ordinal()),session,null,0,0,0);
		}	
	}
	
	private void OnTcpError(IOError errCode,IOSession session) {
		// Errors on registered sockets become a queued OnP2PError. Otherwise an unknown session is
		// closed, an accepted session that never bound (null transport) is removed and closed, and
		// a bound transport is told the error with SS_ERROR.
		IOError e = IOError.SUCCESS;
		SGP2PSocketHandle handle =  new SGP2PSocketHandle();
		handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
		handle.union = new SGUnion<Object>(session);
		LOCK();
		SGP2PSocketKey key =  m_mapP2PHandle2Socket.get(handle);
		if (key != null) {
			UNLOCK();
			OnP2PError(errCode,key.strRemoteUser,key.ChannelId,null,0);
			return;
		}
		SGTransportTcp pChannelTcp = m_mapTcpConn.get(session);
		if (!m_mapTcpConn.containsKey(session)) {
			UNLOCK();
			CloseSocket(session);
			trace_failed();
			return;
		}
		if (pChannelTcp == null) {
			m_mapTcpConn.remove(session);
			UNLOCK();
			CloseSocket(session);
			trace_failed();
			return;
		}
		UNLOCK();	
		SGP2PError nError = SockErr2P2PErr0(errCode.ordinal());
		pChannelTcp.OnTcpError(nError,session,SGSocketStatus.SS_ERROR,null,0);	
	}
	
	private void OnTcpTimer(IOSession session,int event,Object data) {
		// IO timer events. Here handle.eType is P2P_SOCKET_TCP, so the first branch runs whenever
		// the session is not a registered socket and follows the same transport lookup as
		// OnTcpError. Registered sockets forward the event to the application.
		SGP2PSocketHandle handle = new SGP2PSocketHandle();
		handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
		handle.union = new SGUnion<Object>(session);
		LOCK();
		if (!m_mapP2PHandle2Socket.containsKey(handle) && (handle.eType != SGP2PSocketType.P2P_SOCKET_TCP_SEND)) {
			SGTransportTcp pChannelTcp = m_mapTcpConn.get(session);
			if (!m_mapTcpConn.containsKey(session)) {
				UNLOCK();
				CloseSocket(session);
				trace_failed();
				return;
			}
			if (pChannelTcp == null) {
				m_mapTcpConn.remove(session);
				UNLOCK();
				CloseSocket(session);
				trace_failed();
				return;
			}
			UNLOCK();
			pChannelTcp.OnTcpTimer(session,event,data,null,0);
		}
		else {
			SGP2PSocketKey key = m_mapP2PHandle2Socket.get(handle);
			UNLOCK();
			m_P2PServicelistenter.onP2PTimer(key.strRemoteUser, key.ChannelId, m_session, event, data);		
		}
	}
		
	private void OnTcpUnrecvTimer(IOError errCode, IOSession session) {
		// Unregistered sessions are ignored. A non-UDP channel reports the unreceived-data timeout
		// to the application, while a CHANNEL_UDP socket over TCP reports it as a queued connect
		// callback carrying errCode.
		SGP2PSocketKey key;
		SGP2PSocketHandle handle = new SGP2PSocketHandle();
		handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
		handle.union = new SGUnion<Object>(session);
		LOCK();
		key = m_mapP2PHandle2Socket.get(handle);
		if (key == null && (handle.eType != SGP2PSocketType.P2P_SOCKET_TCP_SEND)) {
			UNLOCK();
			return;
		}
		UNLOCK();
		if (key.ChannelId != SGChannelType.CHANNEL_UDP.value()) {
			m_P2PServicelistenter.onP2PUnrecvTimer(errCode,key.strRemoteUser,key.ChannelId,m_session);
			return;
		}
		OnP2PConnect(errCode,key.strRemoteUser,key.ChannelId,null,0);
	}
	
	private void OnTcpUnsendTimer(IOError errCode, IOSession session) {
		// Unregistered sessions are ignored, and non-UDP channels report the unsent-data timeout
		// to the application. A CHANNEL_UDP socket over TCP instead sends a keep-alive frame.
		SGP2PSocketKey key;
		SGP2PSocketHandle handle = new SGP2PSocketHandle();
		handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
		handle.union = new SGUnion<Object>(session);
		LOCK();
		if ((key = m_mapP2PHandle2Socket.get(handle)) == null
			&& (handle.eType != SGP2PSocketType.P2P_SOCKET_TCP_SEND))
		{
			UNLOCK();
			return;
		}
		UNLOCK();
		if (key.ChannelId != SGChannelType.CHANNEL_UDP.value()) {	
			m_P2PServicelistenter.onP2PUnsendTimer(errCode, key.strRemoteUser,	key.ChannelId, m_session);
			return;
		}
		// The keep-alive is the bare 3-byte header: two skipped bytes later filled with the length
		// 3, then the TCP_PDU_KEEPALIVE type. On the far side, OnTcpRecv consumes it without
		// delivering data.
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		os.skip(2);
		os.writeUByte((short) SGTcpPduType.TCP_PDU_KEEPALIVE.ordinal());
		int nLen = os.tell();
		SGMemoryStream.writeUShort(os.getData(), 0, nLen);
		SendPdu(session,os.getData(),nLen);	
	}
	
	private void SendProbePublicAddr() {
		// Sends the 7-byte probe (UDP_T_NPF_UP, then a zero 4-byte field and a zero 2-byte field)
		// to the UDP server's host at port + 2. Example: a server set with port 5000 receives the
		// probe on 5002. m_addrUdpSrv must already be set, which SetParam does before arming the
		// probe timer.
		byte[] buffer = new byte[7];

		if (m_arrPrivateAddrUdp.size() <= 0){
			trace_failed();
			return;
		}

		SGMemoryStream.writeUByte(buffer, 0, UDP_T_NPF_UP);
		SGMemoryStream.writeUInt(buffer, 1, 0);
		SGMemoryStream.writeUShort(buffer, 5, 0);
		InetSocketAddress Addr = (InetSocketAddress) m_addrUdpSrv;
		InetSocketAddress inetSocketAddr = new InetSocketAddress(Addr.getAddress(), Addr.getPort()+2);
		SendTo(inetSocketAddr, buffer, buffer.length);
	}

	private void SendUpdatePublicAddr() {
		// The update timer sends the same probe. After a reply it fires every 30 000 ms instead of
		// the 200 ms probing rate.
		SendProbePublicAddr();
	}

	private void OnUDP_T_NPF_DOWN(SGByteStream is) {		
		// Reads the server's reply: 4 address bytes and a 2-byte port, used as read without the
		// Net2Addr swap. That single public address replaces the list, the fast probe timer is
		// killed and a 30 000 ms update timer is armed, so probing slows once a reply arrives.
		LOCK();
		try {
			byte[] IPAddr = new byte[4];
			is.readBytes(IPAddr, 0, IPAddr.length);
			int nPort = is.readUShort();
			
			InetAddress addr = null;
			try {
				addr = InetAddress.getByName(getAddress(IPAddr));
			} catch (UnknownHostException e) {
				// If resolution fails, addr stays null, and an InetSocketAddress built with a null
				// address uses the wildcard address.
				e.printStackTrace();
			}
			
			InetSocketAddress address = new InetSocketAddress(addr,nPort);		
			m_arrPublicAddrUdp.clear();
			m_arrPublicAddrUdp.add(address);
			m_Timer.killTimer(SGTimerType.TIMER_PROBE_PUBLIC_ADDR.ordinal());
			m_Timer.setTimer(SGTimerType.TIMER_UPDATE_PUBLIC_ADDR.ordinal(), 30*1000, null, null, 0, true);
			if (m_addrPublicLast == null || !m_addrPublicLast.equals(address)) {
				m_addrPublicLast = address;
			}		
		} finally {
			UNLOCK();
		}
	}
	
	private List<SGRudpAddrT> SGByteStreamRemoteNetInfo(SGByteStream is,SGRemoteUser pRemoteUser) {
		// Parses the peer's address blob in the layout SGByteStreamLocalNetInfo writes: public
		// UDP, private UDP and private TCP sections, each a 1-byte count followed by 7-byte
		// entries. Each entry holds 4 address bytes, a skipped marker byte and a 2-byte port
		// passed through Net2Addr. UDP entries replace the remote user's peer lists, and TCP
		// entries are returned for the caller. Example: counts of 1, 2 and 2 take 3 + 5 × 7 = 38
		// bytes.
		pRemoteUser.m_arrPeerPrivate.clear();
		pRemoteUser.m_arrPeerPublic.clear();		
		int publicAddrUdpSize  = is.readUByte();
		for (int loop = 0 ; loop < publicAddrUdpSize; loop++  ) {
			
			byte[] IPAddr = new byte[4];
			is.readBytes(IPAddr, 0, 4);
			
			InetAddress addr = null;
			try {
				addr = InetAddress.getByName(getAddress(IPAddr));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			is.readUByte();
			
			int nPort = is.readUShort();
			nPort = Net2Addr((short)nPort);
			
			SGRudpAddrT sockaddr = new SGRudpAddrT();
			sockaddr.socketaddress = new InetSocketAddress(addr,nPort);
			
			pRemoteUser.m_arrPeerPublic.add(sockaddr);			
		}
		int privateAddrUdpSize = is.readUByte();
		for (int loop = 0 ; loop < privateAddrUdpSize; loop++  ) {
			byte[] IPAddr = new byte[4];
			is.readBytes(IPAddr, 0, 4);
			
			InetAddress addr = null;
			try {
				addr = InetAddress.getByName(getAddress(IPAddr));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			is.readUByte();
			int nPort = is.readUShort();
			nPort = Net2Addr((short)nPort);
			
			SGRudpAddrT sockaddr = new SGRudpAddrT();
			sockaddr.socketaddress = new InetSocketAddress(addr,nPort);
			pRemoteUser.m_arrPeerPrivate.add(sockaddr);
		}
		List<SGRudpAddrT> arrPrivateAddrTcp = new ArrayList<SGRudpAddrT>();
		arrPrivateAddrTcp.clear();
		int privateAddrTcpSize = is.readUByte();
		SGRudpAddrT sockaddr;
		for (int loop = 0 ; loop < privateAddrTcpSize; loop++  ) {
			byte[] IPAddr = new byte[4];
			is.readBytes(IPAddr, 0, 4);	
			
			InetAddress addr = null;
			try {
				addr = InetAddress.getByName(getAddress(IPAddr));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			is.readByte();
			int nPort = is.readUShort();
			nPort = Net2Addr((short)nPort);
			sockaddr = new SGRudpAddrT();
			sockaddr.socketaddress = new InetSocketAddress(addr,nPort);
			arrPrivateAddrTcp.add(sockaddr);
		}
		return arrPrivateAddrTcp;
	}
	
	private void SGByteStreamLocalNetInfo(SGByteStream os) {
		// Writes the local address blob that SGByteStreamRemoteNetInfo reads: for each list a
		// count byte, then for each address its 4 IPv4 bytes, the 0xEE marker and the 2-byte port.
		// Exactly 4 bytes of each address are written, so only IPv4 entries fit.
		os.writeUByte((byte)m_arrPublicAddrUdp.size());
		for(int loop = 0 ; loop < m_arrPublicAddrUdp.size(); loop++) {
			os.writeBytes(((InetSocketAddress)m_arrPublicAddrUdp.get(loop)).getAddress().getAddress(), 0, 4);
			os.writeByte((byte)0xEE);
			os.writeUShort(((InetSocketAddress)m_arrPublicAddrUdp.get(loop)).getPort());
		}
		os.writeUByte((byte)m_arrPrivateAddrUdp.size());
		for ( int loop = 0 ; loop < m_arrPrivateAddrUdp.size(); loop++) {
			os.writeBytes(((InetSocketAddress)m_arrPrivateAddrUdp.get(loop)).getAddress().getAddress(), 0, 4);
			os.writeByte((byte)0xEE);
			os.writeUShort(((InetSocketAddress)m_arrPrivateAddrUdp.get(loop)).getPort());
		}
		os.writeUByte((byte)m_arrPrivateAddrTcp.size());
		for ( int loop = 0 ; loop < m_arrPrivateAddrTcp.size(); loop++) {			
			os.writeBytes(((InetSocketAddress)m_arrPrivateAddrTcp.get(loop)).getAddress().getAddress(), 0, 4);
			os.writeByte((byte)0xEE);
			os.writeUShort(((InetSocketAddress)m_arrPrivateAddrTcp.get(loop)).getPort());
		}
	}
	
	public boolean InitLocalInfo(){
		// Collects every non-loopback IPv4 address of every network interface and pairs each one
		// with the local UDP port and with the local TCP port. If enumeration throws, the
		// addresses gathered so far are kept. The method returns true even when no address was
		// found.
		List<InetAddress> allAddrLst = new ArrayList<InetAddress>();
		try {			
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
					en.hasMoreElements();)
			{				
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
						enumIpAddr.hasMoreElements();) {					
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						allAddrLst.add(inetAddress);
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
	
		List<SocketAddress> AddrLst = new ArrayList<SocketAddress>();
		m_arrPrivateAddrUdp.clear();
		AddrLst.clear();
		for (int i = 0; i < allAddrLst.size(); i++) {
			InetAddress addr = allAddrLst.get(i);
			if (addr == null) {
				continue;
			}
			InetSocketAddress SocketAddress = new InetSocketAddress(addr, m_nLocalUdpPort);
			m_arrPrivateAddrUdp.add(SocketAddress);
			AddrLst.add(SocketAddress);
		}
		SGP2PCommonMethod.OutputSockAddr("Local Addr For Udp\n",AddrLst,AddrLst.size());
		m_arrPrivateAddrTcp.clear();
		AddrLst.clear();
		for (int j = 0; j < allAddrLst.size(); j++) {
			InetAddress addr = allAddrLst.get(j);
			if (addr == null) {
				continue;
			}			
			InetSocketAddress SocketAddress = new InetSocketAddress(addr, m_nLocalTcpPort);
			m_arrPrivateAddrTcp.add(SocketAddress);
			AddrLst.add(SocketAddress);
		}
		SGP2PCommonMethod.OutputSockAddr("Local Addr For Tcp\n",AddrLst,AddrLst.size());
		return true;
	}
	
	public int SendTo(SocketAddress target,byte[] buf,int len) {
		// Returns -1 when no UDP session exists; otherwise returns whatever the session's sendTo
		// returns.
		if (m_udpSession == null) {
			return -1;
		}
		return m_udpSession.sendTo(target, buf, 0, len);
	}

	public boolean SendPdu(IOSession sSession,byte[] buf,int len) {
		return sSession.send(buf, 0, len, 0);
	}

	public boolean PostReceive(IOSession sSession,long len) {
		return sSession.postReceive((int)len);
	}

	public void CloseSocket(IOSession sSession) {		
		// Destroys the session through the IO service only. Callers that tracked it in
		// m_mapTcpConn remove it themselves, as TcpDisconnect does.
		m_IoService.destroyIOSession(sSession);
		return;
	}

	public SGP2PSocketHandle P2PSocketFind(String RemoteUser, short ChannelId) {
		// Builds a key from the user and channel id and looks it up. Most callers hold m_Lock
		// while calling it.
		SGP2PSocketKey key = new SGP2PSocketKey();
		key.strRemoteUser = RemoteUser;
		key.ChannelId = ChannelId;
		SGP2PSocketHandle pP2PSocket = m_mapP2PSocket2Handle.get(key);
		if (pP2PSocket == null) {
			return null;
		}
		return pP2PSocket;
	}

	public boolean P2PSocketAdd(String RemoteUser, short ChannelId,SGP2PSocketHandle info) {
		// Registers a channel socket in both maps at once. A key that is already present leaves
		// the maps unchanged and returns false.
		if (P2PSocketFind(RemoteUser, ChannelId) != null)	{
			return false;
		}
		SGP2PSocketHandle pHandle = info;
		SGP2PSocketKey key = new SGP2PSocketKey();
		key.strRemoteUser = RemoteUser;
		key.ChannelId = ChannelId;
		m_mapP2PSocket2Handle.put(key, pHandle);
		m_mapP2PHandle2Socket.put(info, key);
		return true;
	}

	public boolean P2PSocketUpdate(String RemoteUser, short ChannelId,SGP2PSocketHandle info) {
		// Replaces the handle for an existing key. The old handle's reverse entry is removed
		// first, so it no longer resolves to this key, and then both directions are written with
		// the new handle. Returns false if the key is absent.
		if (P2PSocketFind(RemoteUser, ChannelId) == null){
			return false;	
		}
		SGP2PSocketKey key = new SGP2PSocketKey();
		key.strRemoteUser = RemoteUser;
		key.ChannelId = ChannelId;
		m_mapP2PHandle2Socket.remove(m_mapP2PSocket2Handle.get(key));	
		m_mapP2PSocket2Handle.put(key, info);
		m_mapP2PHandle2Socket.put(info, key);
		return true;
	}

	public boolean P2PSocketRemove(String RemoteUser, short ChannelId) {
		// Removes a registration from both maps; returns false if the key was not present.
		if (P2PSocketFind(RemoteUser, ChannelId) == null) {		
			return false;	
		}
		SGP2PSocketKey key = new SGP2PSocketKey();
		key.strRemoteUser = RemoteUser;
		key.ChannelId = ChannelId;
		SGP2PSocketHandle pHandle = m_mapP2PSocket2Handle.get(key);
		m_mapP2PSocket2Handle.remove(key);
		m_mapP2PHandle2Socket.remove(pHandle);
		return true;
	}

	public SGRemoteUser FindRemoteUser(String RemoteUser) {
		SGRemoteUser pRemoteUser = m_mapUser2Channel.get(RemoteUser);
		if (pRemoteUser == null)
		{
			return null;
		}
		return pRemoteUser;
	}

	public boolean AddRemoteUser(String RemoteUser,SGRemoteUser pRemoteUser) {
		// A name that is already present trips the assertion and returns false without replacing
		// the user. A new user also becomes m_strRemoteUser.
		if (FindRemoteUser(RemoteUser) != null){
			SGAssert.isTrue(false);
			return false;
		}
		m_mapUser2Channel.put(RemoteUser,pRemoteUser);
		m_strRemoteUser = RemoteUser;

		return true;
	}

	public SGRemoteUser RemoveRemoteUser(String RemoteUser) {
		// Returns the removed user so the caller can UnInit it. An unknown name trips the
		// assertion and yields null.
		SGRemoteUser pRemoteUser = FindRemoteUser(RemoteUser);
		if (pRemoteUser == null) {
			SGAssert.isTrue(false);
			return null;
		}	
		m_mapUser2Channel.remove(RemoteUser);
		return pRemoteUser;
	}

	public boolean TcpConnect(IOSession sConn,SGTransportTcp Channel, InetSocketAddress addrTcpRelay) {
		// Starts a connect to the relay address on m_tcpSession. If it starts, sConn is recorded
		// with its transport so OnTcpConnect, OnTcpSend and OnTcpError can reach it. Channel must
		// be non-null and sConn not yet recorded.
		SGAssert.isTrue(Channel != null);	
		if (!m_tcpSession.connect(addrTcpRelay)){
			return false;
		}
		SGAssert.isTrue(!m_mapTcpConn.containsKey(sConn));
		m_mapTcpConn.put(sConn, Channel);	
		return true;
	}

	public void TcpDisconnect(IOSession sConn) {
		// Forgets the session and closes it; it must be in m_mapTcpConn.
		SGAssert.isTrue(m_mapTcpConn.containsKey(sConn));
		m_mapTcpConn.remove(sConn);
		CloseSocket(sConn);
	}

	public void TcpRemove(Socket sConn) {
		// Forgets the entry without closing anything.
		SGAssert.isTrue(m_mapTcpConn.containsKey(sConn));
		m_mapTcpConn.remove(sConn);	
	}

	public Object GetProxy() {
		return m_khproxy;
	}

	public int GetTcpDelayConnCount(){
		return m_iDelayConnCount;
	}

	public SGP2PSession getP2PSession() {
		return m_session;
	}

	public boolean ConnectUdp(SGTransportUdp Channel, Object oParam, long lParam) {
		// Registers the UDP channel of the transport's remote user with a handle wrapping that
		// transport, then queues a successful Callback_OnUdpConnect. From then on P2PSend can
		// route to the transport, and the listener learns of the connect on the callback thread.
		SGP2PSocketHandle handle = new SGP2PSocketHandle();
		handle.eType = SGP2PSocketType.P2P_SOCKET_UDP;
		handle.union = new SGUnion<Object>(Channel);
		P2PSocketAdd(Channel.getRemoteUser(), (short)SGChannelType.CHANNEL_UDP.value(), handle);
		SGCallbackUdpConnectT pParam = new SGCallbackUdpConnectT();
		pParam.nError = IOError.SUCCESS;
		pParam.strRemoteUser = Channel.getRemoteUser();
		pParam.oParam = oParam;
		pParam.lParam = lParam;
		SGMsg msg = new SGMsg();
		msg.message = SGCallbackResponseType.Callback_OnUdpConnect.value();
		msg.oParam = pParam;
		msg.lParam = 0;
		m_CallBackMsg.offer(msg);
		return true;
	}

	public SGRudpAddrT CreateRudpAddr(String strRemoteUser) {
		// Returns the user's known remote address as an RUDP address, or null for an unknown user.
		// The name must not be empty.
		SGAssert.isTrue(strRemoteUser.length() > 0);
		SGRemoteUser remoteUser = m_mapUser2Channel.get(strRemoteUser);
		if (remoteUser == null) {
			return null;
		}
		SGRudpAddrT RudpAddr = new SGRudpAddrT();
		RudpAddr.socketaddress = (InetSocketAddress) remoteUser.m_addrRemote;
		return RudpAddr;
	}

	public void DestroyRudpAddr(SGRudpAddrT RudpAddr) {
	}

	public void DeleteQueueMsg(SGMsg Msg) {
		// Drops the references a callback message holds: the payload of a UDP receive, or the
		// whole parameter for the error, connect, UDP-connect and progress types. Any other type
		// trips the assertion.
		if (Msg.message == SGCallbackResponseType.Callback_OnUdpRecv.value()) {
			SGCallbackUdpRecvT Param = (SGCallbackUdpRecvT) Msg.oParam;
			if (Param.Data != null) {
				Param.Data = null;
			}
		}
		else if (Msg.message != SGCallbackResponseType.Callback_OnError.value()
				&& Msg.message != SGCallbackResponseType.Callback_OnConnect.value()
				&& Msg.message != SGCallbackResponseType.Callback_OnUdpConnect.value()
				&& Msg.message != SGCallbackResponseType.Callback_OnProcess.value()) {
			SGAssert.isTrue(false);
		}
		else {
			Msg.oParam = null;
		}
	}
	
	// description 设置UDP服务器地址
	public boolean SetParam(SGPARAM Param) {
		// The port must be positive. If host name and port equal the current server, nothing
		// restarts and true is returned. Otherwise the address is stored, the probe timer is armed
		// at 200 ms and a first probe is sent at once rather than after the first tick.
		SGAssert.isTrue(Param.UdpSrvPort > 0);
		boolean bRet = false;
		LOCK();	
		try{
			try {
				// A failed lookup is only printed. The InetSocketAddress below resolves the name
				// again and stays unresolved if that fails too.
				InetAddress.getByName(Param.UdpSrvAddr);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			InetSocketAddress address = new InetSocketAddress(Param.UdpSrvAddr,Param.UdpSrvPort);		
			if (m_addrUdpSrv!= null && address.getHostName().equals(((InetSocketAddress)m_addrUdpSrv).getHostName()) && address.getPort() == ((InetSocketAddress)m_addrUdpSrv).getPort()) {
				return true;
			}
			m_addrUdpSrv = address;
			m_Timer.setTimer(SGTimerType.TIMER_PROBE_PUBLIC_ADDR.ordinal(), 200, null, null, 0, true);
			SendProbePublicAddr();	
			__Log__("SetParam srv={0}:{1}\n",Param.UdpSrvAddr, Param.UdpSrvPort);
			return true;
		}
		finally {
			UNLOCK();
		}
	}
	
	// description 设置代理信息
	public void SetProxyInfo(SGProxyInfo ProxyInfo) {
		// Keeps exactly one proxy entry, replacing any earlier one. start() reads it, so it must
		// be set before start(); null is ignored.
		LOCK();
		if (ProxyInfo == null) {
			UNLOCK();
			return;
		}
		try{
			m_arrProxyInfo.clear();
			m_arrProxyInfo.add(ProxyInfo);
		}finally {
			UNLOCK();	
		}		
	}

	// description 设置远端用户离线
	public int OnUserOffline(String RemoteUser) {	
		// Removes remote users that have no channels left and keeps users with open channels. A
		// null name sweeps all users, an unknown name returns -1, and otherwise the result is 0.
		LOCK();	
		try {
			if (RemoteUser != null) {
				SGRemoteUser pRemoteUser = m_mapUser2Channel.get(RemoteUser);
				if (!m_mapUser2Channel.containsKey(RemoteUser)) {
					return -1;
				}			
				if (pRemoteUser.m_mapChannelInfo.size() == 0) {
					m_mapUser2Channel.remove(RemoteUser);
				}
			}
			else {				
				Iterator<Map.Entry<String, SGRemoteUser>> iter = m_mapUser2Channel.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, SGRemoteUser> temp = iter.next();
					SGRemoteUser pRemoteUser = temp.getValue();
					if (pRemoteUser.m_mapChannelInfo.size() == 0) {
						iter.remove();						
					}
				}
			}	
		}finally{
			UNLOCK();
		}
		return 0;
	}

	// description 获取本地网络信息
	public byte[] GetLocalNetInfo(String RemoteUser, short ChannelId) {
		// Builds the blob a peer passes to SetRemoteNetInfo: the address sections from
		// SGByteStreamLocalNetInfo, then two 4-byte status words. The first is the remote user's
		// transport status and the second the channel's status; each is the CHANNEL_NULL ordinal
		// when the user or channel is unknown.
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		SGMemoryStream os1 = os;
		SGByteStreamLocalNetInfo(os1);
		long lUdpTransportStatus = SGChannelStatus.CHANNEL_NULL.ordinal();
		long lChannelStatus = SGChannelStatus.CHANNEL_NULL.ordinal();
		SGRemoteUser pRemoteUser = m_mapUser2Channel.get(RemoteUser);
		if (pRemoteUser != null) {
			lUdpTransportStatus = pRemoteUser.m_eStatus.ordinal();
			if (pRemoteUser.m_mapChannelInfo.containsKey(ChannelId)) {
				SGChannel pInfo = pRemoteUser.m_mapChannelInfo.get(ChannelId);
				lChannelStatus = pInfo.m_eStatus.ordinal();
			}
		}
		os1.writeUInt(lUdpTransportStatus);
		os1.writeUInt(lChannelStatus);
		return os1.getData();
	}
	
	// description 设置远端网络信息
	public boolean SetRemoteNetInfo(String RemoteUser, short ChannelId, byte[] RemoteNetInfo,
			int offset, int nLen, SGP2PRelayInfo[] RelayInfo, int nCnt) {
		// The lock covers only the user lookup; parsing and the calls into the user and channel
		// run without it. Returns false only for an unknown user, and true once parsed even if the
		// channel does not exist.
		SGAssert.isTrue((RemoteUser != null) && (RemoteNetInfo != null) && (nLen >0));
		boolean nRet = false;
		LOCK();
		SGRemoteUser pRemoteUser;
		try {
			pRemoteUser = m_mapUser2Channel.get(RemoteUser);
			if (pRemoteUser == null) {
				return nRet;
			}
		} finally {
			UNLOCK();
		}
		SGByteStream is = new SGByteStream(RemoteNetInfo, offset, nLen, true);
		List<SGRudpAddrT> arrPrivateAddrTcp = SGByteStreamRemoteNetInfo(is, pRemoteUser);
		// These two status words are the ones GetLocalNetInfo appended on the peer side. The
		// transport status syncs this user, and the channel status goes to the channel.
		long lPeerUdpTransportStatus = is.readUInt();
		long lPeerChannelStatus = is.readUInt();
		pRemoteUser.SyncStatus((int) lPeerUdpTransportStatus);
		SGChannel Channel = pRemoteUser.m_mapChannelInfo.get(ChannelId);
		if (Channel != null) {
			int nCount = arrPrivateAddrTcp.size();
			// The channel's TCP peer list is replaced, not merged, with this blob's addresses. The
			// relay entries are added before OnPeerInfoRecevied, so the channel has both when it
			// is notified.
			Channel.m_TransportTcp.m_arrPeerPrivate.clear();
			for (int i = 0; i < nCount; i++) {
				Channel.m_TransportTcp.m_arrPeerPrivate.add(arrPrivateAddrTcp.get(i));
			}
			Channel.AddRelayInfo(RelayInfo, nCnt);
			Channel.OnPeerInfoRecevied((int) lPeerChannelStatus);
		}
		nRet = true;
		__Log__("SetRemoteNetInfo peer={0} ch={1} len={2} cnt={3} ret={4}\n",
				RemoteUser, ChannelId, nLen, nCnt, nRet);
		return nRet;
	}
	
	// description 本地网络信息已被对端接收
	public boolean OnLocalNetInfoReceived(String RemoteUser, short ChannelId) {
		// Tells the channel that the peer received the local blob; returns false if the user or
		// channel is unknown.
		SGAssert.isTrue(RemoteUser != null);	
		boolean nRet = false;	
		SGRemoteUser pRemoteUser = m_mapUser2Channel.get(RemoteUser);
		if(pRemoteUser == null) {
			return nRet;
		}
		if(!pRemoteUser.m_mapChannelInfo.containsKey(ChannelId)) {
			return nRet;
		}
		SGChannel pChannel = pRemoteUser.m_mapChannelInfo.get(ChannelId);
		pChannel.OnLocalInfoRecevied();
		nRet = true;
		__Log__("OnLocalNetInfoReceived peer={0} ch={1} ret={2}\n",RemoteUser, ChannelId, nRet);
		return nRet;
	}
	
	// description 连接远端网络
	public boolean P2PConnect(String RemoteUser, short ChannelId, SGP2PRelayInfo[] RelayInfo,
			int nCnt, Object oParam, long lParam) {
		// The channel id must be CHANNEL_UDP or lie outside the reserved range. If the channel is
		// already registered as a socket, the call fails. Otherwise the remote user is created and
		// initialised with both names if it is missing, and the channel is added with the caller's
		// parameters and relay list.
		SGAssert.isTrue((RemoteUser != null) && ((ChannelId == SGChannelType.CHANNEL_UDP.value())
			|| (ChannelId < SGChannelType.MIN_CHANNEL_RESERVED.value()) || (ChannelId > SGChannelType.MAX_CHANNEL_RESERVED.value())));
		
		boolean bRet = false;	
		LOCK();
		try{
			SGP2PSocketHandle P2PSocket = P2PSocketFind(RemoteUser, ChannelId);	
			if (P2PSocket != null) {
				return bRet;
			}	
			SGRemoteUser pRemoteUser = FindRemoteUser(RemoteUser);
			if (pRemoteUser != null) {
				if(!pRemoteUser.AddChannelId(ChannelId,oParam,lParam,RelayInfo,nCnt)) {	
					return bRet;
				}
			}
			else {
				pRemoteUser = new SGRemoteUser(this);
				if (pRemoteUser == null) {					
					return bRet;
				}
				pRemoteUser.Init(m_strLocalUser,RemoteUser);			
				if(!AddRemoteUser(RemoteUser, pRemoteUser)) {					
					return bRet;
				}				
				if(!pRemoteUser.AddChannelId(ChannelId,oParam,lParam,RelayInfo,nCnt)) {				
					return bRet;
				}
			}	
			bRet = true;
			__Log__("P2PConnect peer={0} ch={1} cnt={2} l={3} ret={4}\n",
					RemoteUser, ChannelId, nCnt, lParam,
					SGP2PCommonMethod.LookupBool(bRet));
		}finally{
			UNLOCK();		
		}
		return bRet;
	}
	
	// description 发送数据
	public boolean P2PSend(String RemoteUser, short ChannelId, byte[] buf,int offset,int len){
		// The handle is found under the lock, and the send runs after the lock is released. The
		// handle type picks the path.
		boolean bRet = false;
		LOCK();
		SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
		if (pHandle == null) {
			UNLOCK();
			return false;
		}
		UNLOCK();	
		bRet = true;
		switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				// Every RUDP channel sends through the one shared rudpSession.
				bRet = rudpSession.send(buf, offset, len, 0);
				break;
			case P2P_SOCKET_UDP:	
				if (pHandle.union.getClassHandle() instanceof SGTransportUdp) {					
					bRet = ((SGTransportUdp) pHandle.union.getClassHandle()).Send(buf, offset, len);
				}		
				break;
			case P2P_SOCKET_TCP_SEND:
				// A TCP_SEND registration is promoted to plain TCP and true is returned; the bytes
				// in buf are not sent in this call.
				if (pHandle != null) {
					SGP2PSocketHandle handle = pHandle;
					handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
					LOCK();
					P2PSocketUpdate(RemoteUser, ChannelId, handle);
					UNLOCK();
				}			
				break;
			case P2P_SOCKET_TCP:		
				// Non-UDP channels send raw bytes. CHANNEL_UDP over TCP gets the 3-byte
				// length-and-type header that OnTcpRecv expects. Example: 10 payload bytes produce
				// a 13-byte frame whose first two bytes hold 13.
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = m_tcpSession.send(buf, offset, len);
					break;
				}
				SGMemoryStream os = new SGMemoryStream();
				os.init();
				os.skip(2);
				os.writeUByte((short) SGTcpPduType.TCP_PDU_DATA.ordinal());
				os.writeBytes(buf, offset, len);			
				SGMemoryStream.writeUShort(os.getData(), 0, len + 2 + 1);
				bRet = m_tcpSession.send(os.getData(), 0, os.tell());	
				break;
			default:
				SGAssert.isTrue(false);
				return false;
		}
		return bRet;
	}
	
	// description 接收远端数据
	public boolean P2PPostReceive(String RemoteUser, short ChannelId,int nNoticeLen){
		// UDP channels need no posting because their data is pushed through the callback queue.
		// CHANNEL_UDP over TCP reposts its own receives in OnTcpRecv. Both cases therefore just
		// report true.
		boolean bRet;
		LOCK();
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle == null) {
				return false;
			}
			bRet = true;
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				__Log__("postReceive channelID={0} NoticeLen={1} RemoteUser={2}",ChannelId,nNoticeLen,RemoteUser);
				bRet = rudpSession.postReceive(nNoticeLen);	
				break;
			case P2P_SOCKET_UDP:
				bRet = true;
				break;
			case P2P_SOCKET_TCP_SEND:			
			case P2P_SOCKET_TCP:
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = m_tcpSession.postReceive(nNoticeLen);
				}
				break;
			default:
				SGAssert.isTrue(false);
				return false;}		
		}finally {
			UNLOCK();
		}
		
		return bRet;
	}
	
	// description 关闭Socket
	public boolean P2PClose(String RemoteUser, short ChannelId) {
		// Unregisters the socket first, then removes the channel from its user. When
		// RemoveChannelId returns 0 and the user is not connected, the user is also removed and
		// uninitialised. The result is false for an unknown user or when RemoveChannelId returns
		// -1, and true otherwise.
		boolean bRet = true;
		LOCK();	
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);		
			if (pHandle != null) {
				P2PSocketRemove(RemoteUser, ChannelId);
			}
			SGRemoteUser pRemoteUser = FindRemoteUser(RemoteUser);
			if (pRemoteUser == null) {
				return false;
			}
			int nRet = pRemoteUser.RemoveChannelId(ChannelId);
			if (0 == nRet) {
				if (pRemoteUser.m_eStatus != SGChannelStatus.CHANNEL_CONNECTED) {
					SGRemoteUser RemoteUserID = RemoveRemoteUser(RemoteUser);
					RemoteUserID.UnInit();
				}
				return bRet;
			} else if (-1 != nRet) {
				return bRet;
			}		
		} finally {
			UNLOCK();
		}
		return false;
	}
	
	// description 关闭所有Socket
	public void P2PAllClose() {
		// Walks every registered socket, removes each channel from its user and drops users left
		// unconnected, as P2PClose does. Both socket maps are cleared after the loop rather than
		// entry by entry during it. Users without a registered socket are not visited.
		LOCK();
		try {
			Iterator<Map.Entry<SGP2PSocketKey, SGP2PSocketHandle>> iter = m_mapP2PSocket2Handle.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<SGP2PSocketKey, SGP2PSocketHandle> temp = iter.next();
				SGP2PSocketKey socketKey = temp.getKey();
				SGRemoteUser pRemoteUser = FindRemoteUser(socketKey.strRemoteUser);
				if (pRemoteUser != null) {				
					int nRet = pRemoteUser.RemoveChannelId(socketKey.ChannelId);
					if (0 == nRet) {
						if (pRemoteUser.m_eStatus != SGChannelStatus.CHANNEL_CONNECTED) {
							SGRemoteUser RemoteUserID = RemoveRemoteUser(socketKey.strRemoteUser);
							RemoteUserID.UnInit();
						}
					}		
				}		
			}	
			m_mapP2PSocket2Handle.clear();
			m_mapP2PHandle2Socket.clear();
		} finally {
			UNLOCK();
		}
	}
	
	// description 设置通道超时
	public boolean P2PSetChannelTimeout(String RemoteUser, short ChannelId,
			long lMilliseconds) {
		// Passes the timeout to the channel object itself, so unlike the timer methods below it
		// works whether or not a socket is registered.
		boolean bRet = false;
		LOCK();
		try {
			SGRemoteUser pRemoteUser = FindRemoteUser(RemoteUser);
			if (pRemoteUser == null) {
				return bRet;
			}
			if (!pRemoteUser.m_mapChannelInfo.containsKey(ChannelId)) {
				return bRet;
			}
			SGChannel pChannel = pRemoteUser.m_mapChannelInfo.get(ChannelId);
			pChannel.SetTimeout(lMilliseconds);
			bRet = true;
		} finally {
			UNLOCK();
		}
		return bRet;
	}

	// description 设置未发送数据计时器
	public boolean P2PSetUnsendTimer(String RemoteUser, short ChannelId,
			long lMilliseconds) {
		// Plain UDP channels and CHANNEL_UDP over TCP have no unsent-data timer and return false.
		// RUDP sockets use the shared rudpSession, and other TCP channels use the shared TCP
		// session.
		boolean bRet = false;
		LOCK();
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle == null) {
				return bRet;
			}
			bRet = true;
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_UDP:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				bRet = rudpSession.setUnsendTimer((int) lMilliseconds);
				break;
			case P2P_SOCKET_TCP_SEND:
			case P2P_SOCKET_TCP:
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = m_tcpSession.setUnsendTimer((int) lMilliseconds);
					break;
				}
				bRet = false;
				break;
			default:
				SGAssert.isTrue(false);
			}
		} finally {
			UNLOCK();
		}
		return bRet;
	}

	// description 设置未接收数据计时器
	public boolean P2PSetUnrecvTimer(String RemoteUser, short ChannelId,long lMilliseconds) {
		// Same routing as P2PSetUnsendTimer, for the unreceived-data timer.
		boolean bRet = false;
		LOCK();
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);			
			if (pHandle == null) {
				return bRet;
			}
			bRet = true;
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_UDP:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				bRet = rudpSession.setUnrecvTimer((int) lMilliseconds);
				break;
			case P2P_SOCKET_TCP_SEND:
			case P2P_SOCKET_TCP:
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = m_tcpSession.setUnrecvTimer((int) lMilliseconds);
					break;
				}
				bRet = false;
				break;
			default:
				SGAssert.isTrue(false);
			}
		} finally {
			UNLOCK();
		}
		return bRet;
	}
	
	// description 删除未发送计时器
	public boolean P2PKillUnsendTimer(String RemoteUser, short ChannelId) {
		// Same routing as P2PSetUnsendTimer, removing the unsent-data timer instead of setting it.
		boolean bRet = false;
		LOCK();
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle == null) {
				return bRet;
			}
			bRet = true;
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_UDP:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				bRet = rudpSession.killUnsendTimer();
				break;
			case P2P_SOCKET_TCP_SEND:
			case P2P_SOCKET_TCP:
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = m_tcpSession.killUnsendTimer();
					break;
				}
				bRet = false;
				break;
			default:
				SGAssert.isTrue(false);
			}
		} finally {
			UNLOCK();
		}
		return bRet;
	}
	
	// description 删除未接收计时器
	public boolean P2PKillUnrecvTimer(String RemoteUser, short ChannelId) {
		// Same routing as P2PSetUnrecvTimer, removing the unreceived-data timer instead of setting
		// it.
		boolean bRet = false;
		LOCK();
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle == null) {
				return bRet;
			}
			bRet = true;
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_UDP:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				bRet = rudpSession.killUnrecvTimer();
				break;
			case P2P_SOCKET_TCP_SEND:
			case P2P_SOCKET_TCP:
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = m_tcpSession.killUnrecvTimer();
					break;
				}
				bRet = false;
				break;
			default:
				SGAssert.isTrue(false);
			}
		} finally {
			UNLOCK();
		}
		return bRet;
	}

	// description 设置计时器
	public boolean P2PSetSocketTimer(String RemoteUser, short ChannelId,long event, long lMilliseconds, Object data, boolean repeat) {
		// Same routing as the other timer methods. The RUDP session receives repeat as given,
		// while the TCP session receives !repeat.
		boolean bRet = false;
		LOCK();
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);				
			if (pHandle == null) {
				return bRet;
			}
			bRet = true;
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_UDP:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				bRet = rudpSession.setTimer((int) event,(int)lMilliseconds, data, repeat);
				break;
			case P2P_SOCKET_TCP_SEND:
			case P2P_SOCKET_TCP:
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = m_tcpSession.setTimer((int)event,(int)lMilliseconds,data, !repeat);
					break;
				}
				bRet = false;
				break;
			default:
				SGAssert.isTrue(false);
			}
		} finally {
			UNLOCK();
		}
		return bRet;
	}
	
	// description 删除计时器
	public boolean P2PKillSocketTimer(String RemoteUser, short ChannelId,
			long event) {
		// Same routing as P2PSetSocketTimer, removing the timer with the given event id.
		boolean bRet = false;
		LOCK();
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle == null) {
				return bRet;
			}
			bRet = true;
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_UDP:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				bRet = rudpSession.killTimer((int) event);
				break;
			case P2P_SOCKET_TCP_SEND:
			case P2P_SOCKET_TCP:
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = m_tcpSession.killTimer((int) event);
					break;
				}
				bRet = false;
				break;
			default:
				SGAssert.isTrue(false);
			}
		} finally {
			UNLOCK();
		}
		return bRet;
	}
	
	// description 设置Socket OParam
	public boolean P2PSetSocketOParam(String RemoteUser, short ChannelId, Object oParam) {
		// The switch only checks the handle type. The result depends on the remote user existing
		// and accepting the value for the channel, even when no socket is registered.
		boolean bRet = true;
		LOCK();
		try {			
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);	
			if (pHandle != null) {
				switch (pHandle.eType) {
				case P2P_SOCKET_NONE:
					break;
				case P2P_SOCKET_UDP:
					break;
				case P2P_SOCKET_RUDP:					
					break;
				case P2P_SOCKET_TCP_SEND:
				case P2P_SOCKET_TCP:			
					break;
				default:
					SGAssert.isTrue(false);
					return false;
				}
			}
			if (bRet) {					
				SGRemoteUser pRemoteUser = m_mapUser2Channel.get(RemoteUser);
				if (pRemoteUser != null) {
					if (!pRemoteUser.SetSocketOParam(ChannelId, oParam)) {
						bRet = false;
					}
				}
				else {
					bRet = false;
				}
			}
		} finally {
			UNLOCK();
		}
		return bRet;
	}
	
	// description 设置Socket LParam
	public boolean P2PSetSocketLParam(String RemoteUser, short ChannelId,long lParam) {
		// Same as P2PSetSocketOParam, for the long parameter.
		boolean bRet = true;
		LOCK();
		try {	
			 SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);	
			if (pHandle != null) {
				switch (pHandle.eType) {
				case P2P_SOCKET_NONE:
					break;
				case P2P_SOCKET_UDP:
					break;
				case P2P_SOCKET_RUDP:
					break;
				case P2P_SOCKET_TCP_SEND:
				case P2P_SOCKET_TCP:
					break;
				default:
					SGAssert.isTrue(false);
					return false;
				}
			}
			if (bRet) {
				
				SGRemoteUser pRemoteUser = m_mapUser2Channel.get(RemoteUser);
				if (pRemoteUser != null) {
					if (!pRemoteUser.SetSocketLParam(ChannelId, lParam)) {
						bRet = false;
					}
				}
				else {
					bRet = false;
				}
			}
		} finally {
			UNLOCK();
		}
		return bRet;
	}	
	
	// description 根据ChannelId获取通道参数
	public boolean P2PGetSocketParam(String RemoteUser, short ChannelId,
			Object oParam, long lParam) {
		// Returns true only when the remote user exists and GetSocketParam succeeds for the
		// channel.
		boolean bRet = false;
		LOCK();
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle != null) {
				switch (pHandle.eType) {
				case P2P_SOCKET_NONE:
					break;
				case P2P_SOCKET_UDP:
					break;
				case P2P_SOCKET_RUDP:
					break;
				case P2P_SOCKET_TCP_SEND:
				case P2P_SOCKET_TCP:
					break;
				default:
					SGAssert.isTrue(false);
					return false;
				}
			}
			if (!bRet) {
				SGRemoteUser pRemoteUser = m_mapUser2Channel.get(RemoteUser);
				if (pRemoteUser != null) {
					if (pRemoteUser.GetSocketParam(ChannelId, oParam, lParam)) {
						bRet = true;
					}
				}
			}
		} finally {
			UNLOCK();
		}
		return bRet;
	}
	
	// description 获取Socket通道数据类型
	public SGP2PSocketType GetP2P_SOCKETType(String RemoteUser, short ChannelId) {
		// Returns P2P_SOCKET_NONE when no socket is registered for the key.
		SGP2PSocketType nRet = SGP2PSocketType.P2P_SOCKET_NONE;
		LOCK();
		try {
			SGP2PSocketHandle pP2PSocket = P2PSocketFind(RemoteUser, ChannelId);
			if (pP2PSocket == null) {
				return nRet;
			}
			nRet = pP2PSocket.eType;
		} finally {
			UNLOCK();
		}
		return nRet;
	}
	
	// description 获取公共地址
	public String GetPublicAddr() {
		// Host name of the last reported public address, or "" before any reply. getHostName may
		// perform a reverse lookup.
		LOCK();
		String HostName = ""; 
		try {
			HostName= m_addrPublicLast == null ? "" : ((InetSocketAddress)m_addrPublicLast).getHostName();
			
		} finally {
			UNLOCK();
		}
		return HostName;
	}

	
	public void OnP2PConnect(IOError nError, String RemoteUser,
			short ChannelId, Object oParam, long lParam) {
		// Queues the connect result for the callback thread instead of calling the listener on the
		// current thread. OnP2PConnectTcp and OnP2PError below queue the same structure under
		// their own message types.
		SGCallbackErrorT pParam = new SGCallbackErrorT();
		pParam.nError = nError;
		pParam.strRemoteUser = RemoteUser;
		pParam.ChannelId = ChannelId;
		pParam.oParam = oParam;
		pParam.lParam = lParam;
		SGMsg msg = new SGMsg();
		msg.message = SGCallbackResponseType.Callback_OnConnect.value();
		msg.oParam = pParam;
		msg.lParam = 0;
		m_CallBackMsg.offer(msg);
	}
	
	// description 连接TCP回调地址
	public void OnP2PConnectTcp(IOError nError, String RemoteUser,
			short ChannelId, Object oParam, long lParam) {
		// TCP connects use their own message type, so ThreadCallback can promote a TCP_SEND
		// registration to TCP after notifying the listener.
		SGCallbackErrorT pParam = new SGCallbackErrorT();
		pParam.nError = nError;
		pParam.strRemoteUser = RemoteUser;
		pParam.ChannelId = ChannelId;
		pParam.oParam = oParam;
		pParam.lParam = lParam;		
		SGMsg msg = new SGMsg();
		msg.message = SGCallbackResponseType.Callback_OnConnectTcp.value();
		msg.oParam = pParam;
		msg.lParam = 0;
		m_CallBackMsg.offer(msg);
	}
	
	// description 错误回调地址
	public void OnP2PError(IOError nError, String RemoteUser, short ChannelId,
			Object oParam, long lParam) {
		SGCallbackErrorT pParam = new SGCallbackErrorT();
		pParam.nError = nError;
		pParam.strRemoteUser = RemoteUser;
		pParam.ChannelId = ChannelId;
		pParam.oParam = oParam;
		pParam.lParam = lParam;		
		SGMsg msg = new SGMsg();
		msg.message = SGCallbackResponseType.Callback_OnError.value();
		msg.oParam = pParam;
		msg.lParam = 0;		
		m_CallBackMsg.offer(msg);
	}
	
	// description 进度回调地址
	public void OnP2PProgress(String RemoteUser, SGP2PStatus eStatus) {
		// The three start-of-attempt statuses are dropped; every other status is queued as a
		// progress message.
		if ((eStatus == SGP2PStatus.P2P_STATUS_START_TRY_DIRECT_PRIVATE)
				|| (eStatus == SGP2PStatus.P2P_STATUS_START_TRY_DIRECT_PUBLIC)
				|| (eStatus == SGP2PStatus.P2P_STATUS_START_TRY_UDP_RELAY)) {
			return;
		}
		SGCallbackProgressT pParam = new SGCallbackProgressT();
		pParam.strRemoteUser = RemoteUser;
		pParam.eStatus = eStatus;		
		SGMsg msg = new SGMsg();
		msg.message = SGCallbackResponseType.Callback_OnProcess.value();
		msg.oParam = pParam;
		msg.lParam = 0;
		m_CallBackMsg.offer(msg);
	}
	
	// description 处理线程
	private void ThreadCallback(Thread pThread, int threadType, Object oParam,
			long lParam) {
		// Runs on the TT_CALLBACK thread. It drains the queue, sleeps 10 ms and drains again,
		// until m_bRunning is false or the thread is interrupted. Every listener call made here
		// uses the current m_session.
		System.out.println("[THREAD] P2PThreadCallback is start!") ;
		SGMsg msg;
		while(m_bRunning)
		{	
			while (m_bRunning)
			{
				msg=m_CallBackMsg.poll();
				if (msg == null)
				{
					break;
				}			
				__Log__("CallBackMsg Size:"+ m_CallBackMsg.size());
				if (msg.message == SGCallbackResponseType.Callback_OnError.value()){
					SGCallbackErrorT Param = (SGCallbackErrorT)msg.oParam;
					m_P2PServicelistenter.onP2PError(Param.nError,Param.strRemoteUser,Param.ChannelId,m_session);
					msg.lParam = 0;
				}
				else if ( msg.message == SGCallbackResponseType.Callback_OnProcess.value()){
					SGCallbackProgressT Param = (SGCallbackProgressT)msg.oParam;	
					m_P2PServicelistenter.onProgress(Param.strRemoteUser,Param.eStatus);
					msg.lParam = 0;
				}
				else if ( msg.message == SGCallbackResponseType.Callback_OnConnect.value()){
					SGCallbackErrorT Param = (SGCallbackErrorT)msg.oParam;				
					m_P2PServicelistenter.onP2PConnect(Param.nError,Param.strRemoteUser,Param.ChannelId,m_session);
					msg.lParam = 0;
				}
				else if (msg.message == SGCallbackResponseType.Callback_OnConnectTcp.value()){
					SGCallbackErrorT Param = (SGCallbackErrorT)msg.oParam;		
					m_P2PServicelistenter.onP2PConnect(Param.nError,Param.strRemoteUser,Param.ChannelId,m_session);
					// After the listener hears of a TCP connect, a TCP_SEND registration for that
					// channel is promoted to TCP under the lock.
					LOCK();
					SGP2PSocketHandle Handle = P2PSocketFind(Param.strRemoteUser,Param.ChannelId);
					if (Handle != null) {
						if (Handle.eType == SGP2PSocketType.P2P_SOCKET_TCP_SEND) {	
							SGP2PSocketHandle handle = Handle;
							handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
							P2PSocketUpdate(Param.strRemoteUser,Param.ChannelId,handle);
						}
					}
					UNLOCK();
					msg.lParam = 0;
				}
				else if (msg.message == SGCallbackResponseType.Callback_OnUdpConnect.value()){				
					SGCallbackUdpConnectT Param = (SGCallbackUdpConnectT)msg.oParam;
					m_P2PServicelistenter.onP2PConnect(Param.nError,Param.strRemoteUser,(short)SGChannelType.CHANNEL_UDP.value(),m_session);
					msg.lParam = 0;
				}
				else if (msg.message == SGCallbackResponseType.Callback_OnUdpRecv.value()){
					SGCallbackUdpRecvT Param = (SGCallbackUdpRecvT)msg.oParam;
					// A UDP receive message that carries an error is skipped without calling the
					// listener.
					if (Param.nError != IOError.SUCCESS) {
						continue;
					}
					 m_P2PServicelistenter.onP2PReceive(Param.nError,Param.strRemoteUser,
							(short)SGChannelType.CHANNEL_UDP.value(),m_session,Param.Data,0,(int) Param.lLen);
					msg.lParam = 0;
				}
				else {
					// An unknown message trips the assertion and ends this drain; the remaining
					// messages wait for the next round.
					SGAssert.isTrue(false);
					break;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		System.out.println("[THREAD] P2PThreadCallback is stop!") ;
	}
	
	// description 探测网关地址
	private BigInteger probeGatewayAddress(SocketAddress serverAddress) {		
		// Returns null until a gateway address is set. Otherwise it converts the IP of the given
		// address, not the gateway's, to a BigInteger through SGNetIPLimit.
		if (probeGatewaySrvAddr == null){
			return null;
		}
		SGAssert.isTrue(m_udpSession!=null);
		
		String localIp = ((InetSocketAddress)serverAddress).getAddress().getHostAddress();
		
		BigInteger bigInt = SGNetIPLimit.StringToBigInt(localIp);
		
		return bigInt;
	}
	
	// description 校验数据
	private int CheckData(byte[] RecvData, int offset, int RecvLen, SGRemoteUser pRemoteUser, SocketAddress socketAddress) {
		// Skips the header that follows the two user names: 10 bytes either way. It is one skip
		// when source and destination match this user pair, and otherwise two 4-byte reads and one
		// 2-byte read. Returns the stream position after that header.
		SGByteStream is = new SGByteStream(RecvData, offset, RecvLen, true);
		String strSrc = is.readString();
		String strDst = is.readString();		
		if( strSrc.equals(pRemoteUser.m_strRemoteUser)
			&&strDst.equals(m_strLocalUser)) {
			is.skip(10);
		}
		else {		
			is.readUInt();
			is.readUInt();
			is.readUShort();
			SGAssert.isTrue(pRemoteUser.m_strLocalUser.equals(m_strLocalUser));
			InetSocketAddress address = (InetSocketAddress)socketAddress;
		}
		return is.tell();
	}
	
    /**
     * Puts the pool index in the top byte above a 24-bit counter. It takes the current counter,
     * then advances it, wrapping to 1 once it passes 0xffffff. Example: poolIndex 2 with counter
     * 0x000010 gives 0x02000010, and the next call uses 0x000011. A poolIndex of 128 or more sets
     * the sign bit.
     */
    protected static int createSessionId(int poolIndex) {
        synchronized (SGDefaultP2PService.class) {
            int sessionid = baseConnHandle;
            
            baseConnHandle  = baseConnHandle + 1;
            
            if (baseConnHandle< 1 || baseConnHandle>0xffffff){
            	baseConnHandle = 1;
            }
            
            return (poolIndex << 24) | sessionid;
        }
    }
	
	// description 清除所有资源
	protected void cleanUp() {
		// Tears down in an order that lets the threads finish first. m_bRunning is cleared so
		// ThreadCallback leaves its loop, the timer ends, and a 1 s pause gives the thread time to
		// leave its 10 ms sleep before endAllThread. Only then are users uninitialised and the
		// maps cleared.
		m_bRunning = false;		
		m_Timer.endTimer();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		m_MultipleThread.endAllThread();
		Iterator<Map.Entry<String, SGRemoteUser>> iter = m_mapUser2Channel.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, SGRemoteUser> temp = iter.next();
			SGRemoteUser RemoterUser = temp.getValue();
			RemoterUser.UnInit();
		}
		m_mapUser2Channel.clear();
		m_mapP2PSocket2Handle.clear();
		m_mapRudpConn.clear();
		m_CallBackMsg.clear();
		// The IO service is stopped only when this instance created it; the sessions are destroyed
		// in both cases.
		if (m_IoService != null && ! isExternalNetService) {
			m_IoService.stop();
		}		
		if (m_IoService != null) {
			if(m_tcpSession != null) {
				m_IoService.destroyIOSession(m_tcpSession);
				m_tcpSession = null;
			}
			if(m_udpSession != null) {
				m_IoService.destroyIOSession(m_udpSession);
				m_udpSession = null;
			}
		}		
		// The RUDP service is stopped before its session is disposed; a failed stop is only
		// traced.
		if (m_rudpService != null) {
			if(!m_rudpService.stop()) {
				trace_failed();
			}
		}
	
		if(rudpSession != null) {
			m_rudpService.dispose(rudpSession);
			rudpSession = null;
		}
		isStarting = false;
		m_mapP2PHandle2Socket.clear();
		m_arrProxyInfo.clear();
		m_arrPrivateAddrUdp.clear();
		m_arrPublicAddrUdp.clear();
		m_arrPrivateAddrTcp.clear();
		// init() finally nulls the services and sessions, so the next start() builds fresh ones.
		init();
	}
	
	// description 获取锁
	private void LOCK() {
		// Blocks until m_Lock is held. Because the lock is reentrant, a thread already inside a
		// locked section can call it again and must then call UNLOCK as many times.
		m_Lock.lock();
	}
	
	// description 尝试获取锁
	private void TRYLOCK(){
		m_Lock.tryLock();
	}
	
	// description 解锁
	private void UNLOCK(){
		// Must be called by the thread holding m_Lock; ReentrantLock throws
		// IllegalMonitorStateException otherwise.
		m_Lock.unlock();
	}
}
