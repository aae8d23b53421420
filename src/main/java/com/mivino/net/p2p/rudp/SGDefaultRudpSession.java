package com.mivino.net.p2p.rudp;

import com.mivino.lang.SGInt64;
import com.mivino.lang.SGMemoryStream;
import com.mivino.net.p2p.rudp.SGRudpTypes.CALLBACK_TYPE;
import com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_ENENT;
import com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS;
import com.mivino.net.p2p.rudp.SGRudpTypes.TM_TYPE;
import com.mivino.net.p2p.rudp.SGRudpTypes.VER;
import com.mivino.net.p2p.rudp.SGRudpTypes.WAIT_TYPE;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackAcceptT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackConnectT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackErrorT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackRecvNoticeT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackRecvT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackSendT;
import com.mivino.net.p2p.rudp.structs.SGRudpHeader;
import com.mivino.net.p2p.rudp.structs.SGRudpInPacket;
import com.mivino.net.p2p.rudp.structs.SGRudpOutPacket;
import com.mivino.net.p2p.rudp.structs.SGRudpSACK;
import com.mivino.net.p2p.rudp.structs.SGRudpSOCKETBUF;
import com.mivino.net.p2p.rudp.structs.SGRudpSYN;
import com.mivino.net.p2p.rudp.structs.SGRudpTIMER;
import com.mivino.net.p2p.rudp.structs.SGSACK;
import com.mivino.util.SGAssert;
import com.mivino.util.SGMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import static com.mivino.net.p2p.rudp.SGRudpError.RUDP_E_REMOTE_DISCONNECT;
import static com.mivino.net.p2p.rudp.SGRudpError.RUDP_E_SUCCESS;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDPControlFlags.CF_ACK;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDPControlFlags.CF_FIN;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDPControlFlags.CF_KA;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDPControlFlags.CF_KAS;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDPControlFlags.CF_PROBE;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDPControlFlags.CF_PROBEACK;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDPControlFlags.CF_SACK;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDPControlFlags.CF_SYN;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.SS_ABORTED;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.SS_CLOSED;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.SS_CLOSE_WAIT;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.SS_CLOSING;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.SS_FIN_WAIT_1;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.SS_FIN_WAIT_2;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.SS_LAST_ACK;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.SS_LISTEN;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.SS_SYN_RCVD_ACTIVE;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.SS_SYN_RCVD_PASSIVE;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.SS_SYN_SENT;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.SS_TIME_WAIT;
import static com.mivino.net.p2p.rudp.SGRudpTypes.WAIT_TYPE.WAIT_2MSL;
import static com.mivino.net.p2p.rudp.SGRudpTypes.WAIT_TYPE.WAIT_REMOVE;

public class SGDefaultRudpSession implements SGRudpSession
{
	public static final String THIS_FILE = "SGDefaultRudpSession";
	/**
	 * Only read by isActive(); nothing in this class ever assigns it, so it stays true for the
	 * life of the object.
	 */
	volatile boolean isActive = true;
 
	/**
	 * Owning service: every datagram goes out through its sendTo, and timers, callbacks and trace
	 * output all go through it as well.
	 */
	private SGDefaultRudpService m_RudpMgr	= null;
	private SGRudpHandler m_Handler = null;
	/**
	 * Peer address paired with the channel id; init replaces it with a fresh object, so a
	 * reference obtained earlier keeps the old address.
	 */
	private SGRudpCSockAddr m_addrForeign = null;

	/**
	 * Channel id stamped into the header of every packet this session builds.
	 */
	private short m_ID;
	/**
	 * True outside a loss-recovery episode; FastRetransmit and OnRexmt clear it and record
	 * m_seqRecover, and DoAck sets it again once an ack reaches m_seqRecover, so ssthresh is cut
	 * at most once per episode.
	 */
	private boolean					m_bNoRecover;
	private int						m_nMTU;
	private int						m_nRecvBuf;
	/**
	 * Set while the user holds m_sbRbuf after AsyncDoRecvStep1; while set, HandleInPacket parks
	 * in-order packets in m_lstInPacketToUser instead of appending to the buffer.
	 */
	private boolean					m_bRbufLockFlag;
	/**
	 * Bytes after the header for every datagram sendto emits, retransmissions included, against
	 * bytes removed from the queue by cumulative acks; GetLossRate compares the two.
	 */
	private SGInt64					m_i64RealSendTotal;
	private SGInt64					m_i64AckRecvTotal;
	/**
	 * True once a receive notice has been posted for the current threshold, so HandleInPacket
	 * posts at most one notice per threshold.
	 */
	private boolean					m_bNoticed;
	/**
	 * A send callback is owed: send0 set it because the window had no room, and the ack and window
	 * paths post OnRudpSend and clear it once CanAdd reports room.
	 */
	private boolean					m_bOnSend;
	private RUDP_STATUS				m_eStatus;
	private SGRudpSOCKETBUF			m_sbRbuf;
	private Object					m_oSendParam;
	private Object					m_oParam;
	private long					m_lParam;
	/**
	 * Byte threshold set by postReceive0; zero means no receive is posted, which keeps
	 * HandleInPacket from posting notices.
	 */
	private long					m_lNoticeLen;
	/**
	 * Refreshed by every sendto; OnUnsend compares it with the clock to decide on a keepalive.
	 */
	private long					m_lLastSendTick;
	/**
	 * Refreshed by DoData and by DoAck for any plausible ack; OnUnrecv aborts the session when it
	 * grows older than 75000 ms.
	 */
	private long					m_lLastRecvTick;
	private long					m_lLastSendMM;
	private long					m_lLastRecvMM;
	private boolean					m_bRemoved;
	/**
	 * Next queued packet TrySendPacket will consider, held as Object and cast on use; null means
	 * nothing in the queue is waiting to be sent.
	 */
	private Object					m_oSendingNext;
	private int						m_nSendingNextID;
	/**
	 * Sequence of the next byte send0 will queue; m_seqUnack <= m_seqNextSend <= m_seqNext holds,
	 * m_seqNextSend being the first byte never transmitted.
	 */
	private long					m_seqNext;
	private long					m_seqNextSend;
	/**
	 * Oldest unacknowledged sequence; the head of m_lstOutPacket always starts here, as
	 * TrySendPacket and DoAck assert.
	 */
	private long					m_seqUnack;
	private int						m_nMSS;
	/**
	 * Smoothed RTT and variance in milliseconds; an m_srtt of 0 means no sample yet, which
	 * UpdateRTT tests before blending.
	 */
	private double					m_srtt;
	private double					m_rttvar;
	/**
	 * Retransmission timeout in ms, capped at 5000 by UpdateRTT and by the doubling in OnRexmt.
	 */
	private int						m_rto;
	private long					m_rtt;
	/**
	 * Consecutive retransmission timeouts; cumulative acks reset it, and OnRexmt uses the values
	 * 1, 2 and 3 to pick its reaction.
	 */
	private int						m_nRexmtCnt;
	/**
	 * Congestion window in bytes, kept between four MSS and m_lSendWnd by UpdateCwnd.
	 */
	private long					m_lCwnd;
	/**
	 * The initial value marks that no threshold has been computed yet; FastRetransmit and OnRexmt
	 * test for it before blending the old threshold with the new one.
	 */
	private long					m_lSsthresh;
	/**
	 * m_lSendWnd is the peer's window at handshake and caps m_lCwnd; m_lAdvSendWnd is the window
	 * the peer last advertised, reduced as acks consume it.
	 */
	private long					m_lSendWnd;
	private long					m_lAdvSendWnd;
	/**
	 * Sequence up to which bytes have been handed to the user buffer; the gap to m_seqRecvNext is
	 * data received in order but not yet delivered.
	 */
	private long					m_seqRecvUserNext;
	private long					m_seqRecvNext;
	/**
	 * Receive capacity in bytes and the part of it last advertised; GetAwnd recomputes the
	 * advertised part on each outgoing ack.
	 */
	private long					m_lAdvRecvWnd;
	private long					m_lRecvWnd;
	/**
	 * Ack value at which m_lAdvSendWnd was last raised; DoAck does not shrink the window for an
	 * ack equal to it, because that window already reflects that ack.
	 */
	private long					m_seqUpdateWnd;
	/**
	 * m_lSend counts bytes sent once and not yet acked; m_lSending counts bytes sent in the
	 * current burst round against m_lCwnd, and is reset when sending is rewound.
	 */
	private long					m_lSend;
	private long					m_lSending;
	private long					m_seqIss;
	private long					m_seqIrs;
	/**
	 * m_seqNextSend at the previous timeout; OnRexmt measures how much of what was sent since then
	 * got acked.
	 */
	private long					m_seqRexmtSend;
	private long					m_seqRecover;
	/**
	 * Acks seen since the last timeout; OnRexmt doubles m_rto only when this is positive, so a
	 * silent peer keeps the current timeout.
	 */
	private long					m_lAcksPerTimeout;
	private long					m_lSendPerTimeout;
	
	/**
	 * Packets queued or sent but unacked, in ascending sequence, starting at m_seqUnack.
	 */
	List<SGRudpOutPacket>			m_lstOutPacket	=   new ArrayList<SGRudpOutPacket>();
	/**
	 * Out-of-order arrivals above m_seqRecvNext, sorted by sequence with no duplicate starting
	 * sequence.
	 */
	List<SGRudpInPacket>			m_lstInPacket			= new ArrayList<SGRudpInPacket>();
	/**
	 * In-order packets waiting for the user to release m_sbRbuf; AsyncDoRecvStep2 drains them.
	 */
	List<SGRudpInPacket>			m_lstInPacketToUser	= new ArrayList<SGRudpInPacket>();
	/**
	 * Merged ranges of held out-of-order bytes, ascending, reported to the peer by SocketSendSACK.
	 */
	List<SGSACK>					m_lstSACK				= new ArrayList<SGSACK>();

	/**
	 * Indexed by TM_TYPE ordinal; only bEnable and dwTS are used, and EnableTimer asserts that
	 * REXMT never runs together with IDLE or WINPROBE.
	 */
	private SGRudpTIMER	[]					m_arrTM				= new SGRudpTIMER[TM_TYPE.TM_MAX.ordinal()];
	
	class debug_param 
	{
		/*unsigned int*/long	lTSFirst;
		/*unsigned int*/long	lTSLastDump;
		/*unsigned int*/long	LTSLastPack;
		/*unsigned int*/long	LastNextSendPdu;
		/*unsigned int*/long	LastUnackPdu;
		/*unsigned int*/long	LastNextSendDump;
		/*unsigned int*/long	LastUnackDump;
	};
	private debug_param	m_dbg = null;

	private ReentrantLock m_MyLock  = new ReentrantLock();

	final HashMap<Object, Object> mapAttribute = new HashMap<Object, Object>();

	/**
	 * Exposed for callers; no method in this class acquires the lock itself.
	 */
	public void LOCK()
	{
		m_MyLock.lock();
	}
	
	public void UNLOCK()
	{
		m_MyLock.unlock();
	}	 
	
	/**
	 * The body is empty, so every __Log__ call has no effect, though string concatenation in its
	 * arguments still runs.
	 */
	public static void __Log__(final String format, final Object ...params)
	{
	}
	
// Handle of this session in the service
private long m_hRudp;

// Sequence numbers are compared by the sign of their difference,
// so only values close to each other compare meaningfully.

public boolean SEQ_LT(long x, long y)
{
	// Works on the long difference, e.g. SEQ_LT(5, 10) is -5 < 0, true; sequences here are never
	// masked, so this is ordinary ordering while values stay close.
	return ((x - y) < 0);
}
public boolean SEQ_LE(long x, long y)
{
	return ((x - y) <= 0);
}
public boolean SEQ_GT(long x, long y)
{
	return ((x - y) > 0);
}
public boolean SEQ_GE(long x, long y)
{
	return ((x - y) >= 0);
}

public long RUDP_BYTE_TO_WIN(long bytes)
{
	// Windows travel in 1024-byte units and round down: 65536 bytes gives 64, 1500 gives 1.
	return (bytes >> 10);
}
public long RUDP_WIN_TO_BYTE(long win)
{
	return (win << 10);
}


// Appends data to the receive buffer, growing it to at least nLen bytes when needed.
public SGRudpSOCKETBUF my_realloc(int nLen, byte[] NewBuf, int nNewOffset, int nNewLen)
{
	// Grows only when the space after lOffset cannot hold the result; then a new array of
	// max(nLen, lDataLen + nNewLen) bytes receives the old data at offset 0 followed by the new
	// data, so a notice length always fits. Example: lBufLen 100, lOffset 60, lDataLen 30, 20 new
	// bytes gives 40 < 50, so a 50-byte array is built; with 10 new bytes the data is appended in
	// place at 90.
	int noffset = 0;

	if (nNewLen == 0) 
	{				
		return this.m_sbRbuf;
	}
	else
	{
		// Passing the notice length as nLen sizes a new buffer for the whole threshold at once.
		int nTotal = (int) max(nLen, this.m_sbRbuf.lDataLen + nNewLen);

		if ((this.m_sbRbuf.lBufLen - this.m_sbRbuf.lOffset) < nTotal)
		{
			byte NewBuffer[] = new byte[nTotal];
			if (this.m_sbRbuf.lDataLen > 0)
			{
				// Buf -> NewBuf
				System.arraycopy(this.m_sbRbuf.Buf, (int) this.m_sbRbuf.lOffset, NewBuffer, noffset, (int) this.m_sbRbuf.lDataLen);
				noffset += this.m_sbRbuf.lDataLen;
			}

			System.arraycopy(NewBuf, nNewOffset, NewBuffer, noffset, nNewLen);

			if (this.m_sbRbuf.Buf != null)
			{
				this.m_sbRbuf.Buf = null;
			}
			this.m_sbRbuf.Buf = NewBuffer;
			this.m_sbRbuf.lBufLen = nTotal;
			this.m_sbRbuf.lDataLen += nNewLen;
			this.m_sbRbuf.lOffset = 0;
		}
		else
		{
			System.arraycopy(NewBuf, nNewOffset, this.m_sbRbuf.Buf, (int) this.m_sbRbuf.lOffset + (int) this.m_sbRbuf.lDataLen, nNewLen);
			this.m_sbRbuf.lDataLen += nNewLen;
		}
		return this.m_sbRbuf;
	}
}
	
public long max(long l1,  long l2)
{
	return (l1 < l2) ? l2 : l1;
}

public long min(long l1,  long l2)
{
	return (l1 < l2) ? l1 : l2;
}

/**
 * Other values trip the assert; if SGAssert does not throw, null is returned.
 */
public String LookupErr(SGRudpError nError)
{
	String Str = null;

	if ( nError == SGRudpError.RUDP_E_SUCCESS )
	{
		Str = "RUDP_E_SUCCESS" ;
	}
	else if ( nError == SGRudpError.RUDP_E_UNKNOWN )
	{
		Str = "RUDP_E_UNKNOWN" ;
	}
	else if ( nError == SGRudpError.RUDP_E_REMOTE_DISCONNECT )
	{
		Str = "RUDP_E_REMOTE_DISCONNECT" ;
	}
	else if ( nError == SGRudpError.RUDP_E_RETRANSMIT_TIMEOUT )
	{
		Str = "RUDP_E_RETRANSMIT_TIMEOUT" ;
	}
	else
	{
		SGAssert.isTrue(false);
	}

	return Str ;
}

/**
 * Used only for the status text logged by SetStatus.
 */
public String LookupRudpStatus(RUDP_STATUS eStatus)
{
	String Str = null;

	switch(eStatus)
	{
	case SS_CLOSED:			{Str= "SS_CLOSED" ;} break;
	case SS_LISTEN:			{Str= "SS_LISTEN" ;} break;
	case SS_SYN_RCVD_PASSIVE: {Str= "SS_SYN_RCVD_PASSIVE" ;} break;
	case SS_SYN_RCVD_ACTIVE:  {Str= "SS_SYN_RCVD_ACTIVE" ;} break;
	case SS_SYN_SENT:			{Str= "SS_SYN_SENT" ;} break;
	case SS_ESTABLISHED:		{Str= "SS_ESTABLISHED" ;} break;
	case SS_FIN_WAIT_1:		{Str= "SS_FIN_WAIT_1" ;} break;
	case SS_FIN_WAIT_2:		{Str= "SS_FIN_WAIT_2" ;} break;
	case SS_CLOSING:			{Str= "SS_CLOSING" ;} break;
	case SS_TIME_WAIT:			{Str= "SS_TIME_WAIT" ;} break;
	case SS_CLOSE_WAIT:		{Str= "SS_CLOSE_WAIT" ;} break;
	case SS_LAST_ACK:			{Str= "SS_LAST_ACK" ;} break;
	case SS_ABORTED:			{Str= "SS_ABORTED" ;} break;
	default:				SGAssert.isTrue( false ) ; break;
	}

	return Str ;
}
 
	public SGDefaultRudpSession(long hRudp, SGDefaultRudpService SocketMgr)
	{
		m_RudpMgr = SocketMgr;
		m_hRudp=hRudp;
		init();
	}

	/**
	 * The handle stays -1 until setId or accept0/connect0 assigns one.
	 */
	public SGDefaultRudpSession(SGDefaultRudpService SocketMgr)
	{
		m_RudpMgr = SocketMgr;
		m_hRudp=-1l;
		init();
	}
	
	/**
	 * Returns every field to a closed session: status SS_CLOSED, empty queues, fresh buffers,
	 * counters and timers; the constructors call it, and close calls it after the service closes
	 * the handle.
	 */
	public void init() 
	{	
		m_addrForeign = new SGRudpCSockAddr();
		
		m_eStatus				= SS_CLOSED ;
		m_ID						= 0; 
		m_lNoticeLen			= 0 ;
		m_bRbufLockFlag		= false ;
		m_bNoticed				= false; 
		m_bOnSend				= false ;
		m_oSendParam			= null;
		m_oParam					= null; 
		m_lParam					= 0 ;
		m_lLastSendTick	 		= 0 ;
		m_lLastRecvTick	 		= 0 ;
		m_lLastSendMM				= 0 ;
		m_lLastRecvMM 			= 0 ;
		m_bRemoved				= false ;

		m_oSendingNext			= null ;
		m_nSendingNextID		= 0 ;
		m_seqNext					= 0 ;
		m_seqNextSend			= 0 ;
		m_seqUnack				= 0 ;

		// Same formula connect0 applies to a caller's mtu: 572 less 28 and the header size.
		m_nMSS 					= 572 - (28 + SGRudpHeader.getSize()) ;

		m_srtt=  0.0 ;
		// Variance 750 and timeout 3000 ms hold until UpdateRTT takes its first sample.
		m_rttvar = 750.0f ;
		m_rto					= 3000 ;
		m_rtt					= 3000 ;

		m_nRexmtCnt			= 0 ;
		// Starts at four segments, the same floor UpdateCwnd, OnIdle and OnRexmt enforce.
		m_lCwnd 				= m_nMSS * 4 ;
		m_lSsthresh			= 0x7fffffff ;
		m_lSendWnd			= 65536 ;
		m_lAdvSendWnd		= 65536 ;
		m_seqRecvUserNext	= 0 ;
		m_seqRecvNext		= 0 ;
		m_lAdvRecvWnd		= 65536 ; // 64k
		m_lRecvWnd			= 65536 ; // 64k
		m_seqUpdateWnd  	= 0 ;

		// Every slot gets a new timer object with its flag cleared; slots below TM_COUNTER_START
		// are allocated but EnableTimer rejects them.
		for(int index=0;index<TM_TYPE.TM_MAX.ordinal();index++)
		{
			m_arrTM[index] = new  SGRudpTIMER() ;
		}
		
		for(int i=0; i<TM_TYPE.TM_MAX.ordinal(); i++)
		{
			m_arrTM[i].bEnable = false;
		}						
		
		m_lSend				= 0 ;
		m_lSending			= 0 ;
		m_seqIss				= 0 ;

		m_seqIrs = 0xffffffff ;

		m_lAcksPerTimeout		= 0 ;
		m_lSendPerTimeout		= 0 ;
		// Starts equal to m_seqNextSend, so the first timeout in OnRexmt computes a send rate of
		// zero.
		m_seqRexmtSend		= m_seqNextSend ;	 // last sent seq for retransmit
		m_bNoRecover		= true ;
		m_nMTU 				= 0 ;
		m_nRecvBuf			= 0 ;
		m_i64RealSendTotal	= new SGInt64(); 
		m_i64AckRecvTotal	= new SGInt64();

		m_sbRbuf			= new SGRudpSOCKETBUF() ;
		m_dbg				= new debug_param() ;

		m_lstInPacket.clear();
		m_lstInPacketToUser.clear();
		m_lstSACK.clear();
		m_lstOutPacket.clear();
	}
	

    public boolean accept(short channel) {
    	// Defaults: backlog 0, MTU 572, 65536-byte receive buffer.
    	return accept(channel, 0, 572, 65536) ;
    }

    public boolean accept(short channel, int backlog, int mtu, int recvBufferSize)
    {
    	 // Success means AcceptImp returned any handle other than -1.
    	 return m_RudpMgr.AcceptImp(channel, null, 0, backlog, mtu, recvBufferSize) != -1L ;
    }
    
    /**
     * Binds this session to the peer of an incoming header: takes the channel id from the header
     * and the handle from the caller, stamps both activity clocks with lTick so OnUnrecv starts
     * fresh, and starts the 50 ms repeating tick; DoInPacket then expects the SYN in SS_LISTEN.
     */
    public boolean accept(SGRudpAddrT RemoteAddr, long hRudp, SGRudpHeader hdr, long lTick)
    {
    	this.SetStatus("RUDP", SS_LISTEN);

		m_ID					= hdr.sChannelId;
		m_addrForeign.set(RemoteAddr, m_ID);

		m_hRudp				= hRudp;
		m_lLastSendTick		= lTick;
		m_lLastRecvTick		= lTick;
		
		this.m_RudpMgr.SetSocketPrivateTimer(hRudp, RUDP_ENENT.RUDP_EVENT_TICK.ordinal(), 50L, 0, true);
		__Log__("Accept h=" + hRudp);
		
		return true;
    }
    

    public boolean close() 
    {
    	// init runs whatever CloseImp returned, so the session is reset even when the close
    	// failed.
    	boolean bRet = this.m_RudpMgr.CloseImp(m_hRudp);
    	init();
    	return bRet;
    }

    public long connect(SGRudpAddrT remote, short channel) {
    	return this.connect(remote, channel, 572, 65536) ;
    }

    public long connect(SGRudpAddrT remote, short channel, int mtu, int recvBufferSize) {
    		
    		// The result is the service's return value, passed through unchanged.
    		long nRet = m_RudpMgr.ConnectImp(remote, channel, null, 0, mtu, recvBufferSize);

    		return nRet;
     }

   
    public boolean send(byte[] buffer, int offset, int len, Object oSendParam) 
    {
    		// push defaults to true, so send0 queues the data even when the advertised window is
    		// full.
    		return send(buffer, offset, len, true, oSendParam);
    }


    public boolean send(byte[] buffer, int offset, int len, boolean push, Object oSendParam) 
    {
    		return m_RudpMgr.SendImp(m_hRudp, buffer, offset, len, push, oSendParam);
    
    }
    
    public boolean containsAttribute(Object key) {
        return false;
    }

    public Object getAttribute(Object key) {
        return null;
    }


    public boolean setHandler(SGRudpHandler h) {
        m_Handler = h;
        return false;
    }
    
    public SGRudpHandler getHandler() 
    {
        return m_Handler;
    }

    public void setId(long hRudp) 
    {
        m_hRudp = hRudp;
    }
    
    /**
     * Narrows the long handle to int.
     */
    public int getId() {
        return (int) m_hRudp;
    }
    
	public SGRudpService getService()
    {
        return m_RudpMgr;
    }

    /**
     * Returns <tt>true</tt> if this session is active.
     */
    public boolean isActive() {
        return isActive;
    }

    public boolean setTimer(int event, int milliseconds, Object data, boolean repeat) 
    {
    		return m_RudpMgr.SetSocketTimerImp(m_hRudp, event, milliseconds, data, repeat);
    }
 
    public boolean setUnrecvTimer(int milliseconds)
    {
		return m_RudpMgr.SetUnrecvTimerImp(m_hRudp, milliseconds);
    }

    public boolean setUnsendTimer(int milliseconds)
    {
		return m_RudpMgr.SetUnsendTimerImp(m_hRudp, milliseconds);
    }

    public boolean killTimer(int event)
    {
    		return this.m_RudpMgr.KillSocketTimerImp(m_hRudp, event);
    }

    public boolean killUnrecvTimer() 
    {
		return this.m_RudpMgr.KillUnrecvTimerImp(m_hRudp);
    }

    public boolean killUnsendTimer() 
    {
 		return this.m_RudpMgr.KillUnsendTimerImp(m_hRudp);
    }
  
    public boolean postReceive(int noticeLen) 
    {
		return this.m_RudpMgr.PostReceiveImp(m_hRudp, noticeLen);
    }


	public Object removeAttribute(Object key) {
	     return null;
	}

	public Object setAttribute(Object key, Object value) {
	     return null;
	}
 
	public int GetMTU()
	{
		return m_nMTU;
	}

	public int GetRecvBuf()
	{
		return m_nRecvBuf;
	}


	public void SetOParam(Object oParam)
	{
		m_oParam = oParam;
	}

	public void SetLParam(long lParam)
	{
		m_lParam = lParam;
	}

	/**
	 * One-element arrays act as out-parameters; each must have at least one slot.
	 */
	public void GetParam(Object[] oParam, /*unsigned*/long[] lParam) 
	{
		oParam[0] = m_oParam;
		lParam[0] = m_lParam;
	}
 
	public RUDP_STATUS GetStatus()
	{
		return m_eStatus;
	}
	
	public Object GetSendParam()
	{
		return m_oSendParam;
	}
	
	public long GetLastSendMM() 
	{
		return m_lLastSendMM;
	}
	
	public void SetLastSendMM(long lVal)
	{
		m_lLastSendMM = lVal;
	}
	
	public long GetLastRecvMM() 
	{
		return m_lLastRecvMM;
	}
	
	public void SetLastRecvMM(long lVal)
	{
		m_lLastRecvMM = lVal;
	}
	 
	public boolean IsRemoved()
	{
		return (m_bRemoved);
	}
	
	public void SetRemoved(boolean bRemoved)
	{
		m_bRemoved = bRemoved ;
	}
	
	public SGRudpCSockAddr GetForeignAddr()
	{
		return m_addrForeign ;
	}
	
	public float GetLossRate() 
	{
		// Unacked fraction of bytes sent, e.g. 1000 sent and 900 acked gives 0.1; zero when
		// nothing was sent or acks caught up. Retransmissions and SACK bodies count as sent, so
		// resending raises the rate.
		return m_i64RealSendTotal.valueOfInt64() > m_i64AckRecvTotal.valueOfInt64() ? 
			(float)(m_i64RealSendTotal.valueOfInt64() - m_i64AckRecvTotal.valueOfInt64()) / m_i64RealSendTotal.valueOfInt64() : 0f;
	}
	
	/**
	 * Runs every time-based check in turn; each compares the clock with its own stamp, so they
	 * fire only as finely as OnTimer is called.
	 */
	public void OnTimer() 
	{
		OnRexmt() ;
		OnWinProbe() ;
		OnIdle() ;
		OnUnrecv() ;
		OnUnsend() ;
	}

	public void DoInPacket(SGRudpInPacket PacketRef) 
	{
		// Trace-only classification; the __Log__ calls in this block have no effect.
		final SGRudpHeader hdr = PacketRef.hdr;

		if ( ( hdr.sFlags & CF_SYN.value() ) == CF_SYN.value() )
		{
			if ( ( hdr.sFlags & CF_ACK.value() ) == CF_ACK.value() )
			{
				__Log__( "SYN|ACK" ) ;
			}
			else
			{
				__Log__( "SYN" ) ;
			}
		}
		else if ( ( hdr.sFlags & CF_FIN.value() ) == CF_FIN.value() )
		{
			if ( ( hdr.sFlags & CF_ACK.value() ) == CF_ACK.value() )
			{
				__Log__( "FIN|ACK" ) ;
			}
			else
			{
				__Log__( "FIN" ) ;
			}
		}

		// Data and acks for an open send side are handled here first; the state switch below still
		// runs afterwards unless DoData consumed the packet.
		if ( this.m_eStatus == SS_ESTABLISHED
				|| this.m_eStatus == SS_FIN_WAIT_1 )
		{
			do
			{
				UpdateSendWnd( hdr ) ;
				if ( ( hdr.sFlags & CF_ACK.value() ) == CF_ACK.value() )
				{
					// A datagram no longer than its header is a pure ack, the only kind that
					// counts as a duplicate for fast retransmit.
					DoAck( hdr, PacketRef.nLen == SGRudpHeader.getSize() ? true : false, PacketRef ) ;
				}

				// SACK datagrams carry ranges rather than payload, so their extra length is not
				// treated as data.
				if ( ( hdr.sFlags & CF_SACK.value() ) != CF_SACK.value()
						&& PacketRef.nLen > SGRudpHeader.getSize() )
				{
					// DoData returns null when it consumed the packet (delivered it or stored it
					// out of order); then nothing else applies to it.
					PacketRef = DoData( hdr, PacketRef ) ;
					if ( PacketRef == null )
					{
						return ;
					}
				}
			}while(false) ;
		}

		do
		{
			// Only a SYN with a valid version moves a listening session on; anything else is
			// traced and dropped.
			if ( this.m_eStatus == SS_LISTEN )
			{
				if ( ( hdr.sFlags & CF_SYN.value() ) != CF_SYN.value() )
				{
					// Index 2 of the stack trace is normally the caller of DoInPacket (0 is
					// getStackTrace, 1 this method), so the trace names where the packet came
					// from.
					m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
							Thread.currentThread().getStackTrace()[2].getMethodName(),
							Thread.currentThread().getStackTrace()[2].getLineNumber());
					__Log__("trace_failed=1");
					break ;
				}

				if ( !CheckVer( PacketRef ) )
				{
					m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
							Thread.currentThread().getStackTrace()[2].getMethodName(),
							Thread.currentThread().getStackTrace()[2].getLineNumber());
					__Log__("trace_failed=2");
					break ;
				}

				// The peer's SYN body occupies sequence space, so the first expected data byte is
				// irs plus the SYN size; with irs 0 data starts at SGRudpSYN.getSize().
				m_seqIrs = hdr.seqSeq ;

				// Following variables may change during communication
				m_seqRecvNext = m_seqIrs + SGRudpSYN.getSize() ;
				m_seqRecvUserNext = m_seqRecvNext ;
				m_lAdvSendWnd = RUDP_WIN_TO_BYTE( hdr.winRecv ) ;
				m_seqUpdateWnd = m_seqIrs ;
				m_lSendWnd = m_lAdvSendWnd ;

				SetStatus( "RUDP", SS_SYN_RCVD_PASSIVE ) ;

				// Replies SYN|ACK; SendSyn also resets this side's sequence space to 0.
				SendSyn( true ) ;
			}
			else if ( this.m_eStatus == SS_SYN_SENT )
			{
				if ( ( hdr.sFlags & CF_SYN.value() ) != CF_SYN.value() )
				{
					m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
							Thread.currentThread().getStackTrace()[2].getMethodName(),
							Thread.currentThread().getStackTrace()[2].getLineNumber());
					__Log__("trace_failed=3");
					break ;
				}
				if ( !CheckVer( PacketRef ) )
				{
					m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
							Thread.currentThread().getStackTrace()[2].getMethodName(),
							Thread.currentThread().getStackTrace()[2].getLineNumber());
					__Log__("trace_failed=4");
					break ;
				}

				// An ACK on the reply must cover exactly our SYN, i.e. equal m_seqNextSend; a
				// stale or foreign ack is dropped.
				if ( ( hdr.sFlags & CF_ACK.value() ) == CF_ACK.value()
						&& hdr.seqAck != this.m_seqNextSend )
				{
					m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
							Thread.currentThread().getStackTrace()[2].getMethodName(),
							Thread.currentThread().getStackTrace()[2].getLineNumber());
					__Log__("trace_failed=5");
					break ;
				}

				m_seqIrs = hdr.seqSeq ;

				// Following variables may change during communication
				m_seqRecvNext = m_seqIrs + SGRudpSYN.getSize() ;
				m_seqRecvUserNext = m_seqRecvNext ;
				m_lAdvSendWnd = RUDP_WIN_TO_BYTE( hdr.winRecv ) ;
				m_seqUpdateWnd = m_seqIrs ;
				m_lSendWnd = m_lAdvSendWnd ;

				// A bare SYN means both sides opened at once: the queued SYN is turned into
				// SYN|ACK and resent, and the handshake finishes when its ACK arrives.
				if ( ( hdr.sFlags & ( CF_SYN.value() | CF_ACK.value() ) ) == CF_SYN.value() )
				{
					this.SetStatus( "RUDP", SS_SYN_RCVD_ACTIVE ) ;

					m_lstOutPacket.get(0).hdr.sFlags |= CF_ACK.value();
					m_lstOutPacket.get(0).hdr.seqAck	= this.m_seqRecvNext;

					SGAssert.isTrue( this.m_lstOutPacket.size() == 1 );
					this.SocketSendPacket(this.m_lstOutPacket.get(0)) ;
				}
				else
				{
					// SYN|ACK completes the active open: the SYN leaves the queue, m_seqUnack
					// moves past it, the retransmit timer stops and the final ACK is sent before
					// the connect callback.
					this.SetStatus( "RUDP", SS_ESTABLISHED ) ;

					SGRudpOutPacket Packet = this.m_lstOutPacket.remove( 0 );
					SGAssert.isTrue( ( Packet.hdr.sFlags & CF_SYN.value() )
							== CF_SYN.value() );
					SGAssert.isTrue( Packet.ulDataLen == SGRudpSYN.getSize() );
					SGAssert.isTrue( Packet.hdr.seqSeq == this.m_seqUnack );
					SGAssert.isTrue( this.m_lstOutPacket.size() == 0 );

					// SocketSendPacket added the SYN size to m_lSend on first send; subtracting it
					// brings the flight back to zero, as the asserts check.
					m_lSend -= Packet.ulDataLen;
					SGAssert.isTrue( m_lSending == 0 );
					SGAssert.isTrue( m_lSend == 0 );

					m_nRexmtCnt = 0 ;
					m_seqUnack += Packet.ulDataLen ;

					if ( m_seqUnack == m_seqNextSend )
					{
						DisableTimer(TM_TYPE.TM_REXMT.ordinal()) ;
						__Log__("trace_failed=6  TM_REXMT is Disabled");
					}

					SocketSendACK() ;

					this.OnRudpConnect( SGRudpError.RUDP_E_SUCCESS ) ;
				}
			}
			else if ( this.m_eStatus == SS_SYN_RCVD_PASSIVE
					|| this.m_eStatus == SS_SYN_RCVD_ACTIVE )
			{
				// A repeated bare SYN with the same irs means our SYN|ACK was not received, so the
				// single queued packet is sent again.
				if ( ( hdr.sFlags & ( CF_SYN.value() | CF_ACK.value() ) )
						== CF_SYN.value() )
				{
					do
					{
						if ( !CheckVer( PacketRef ) )
						{
							m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
									Thread.currentThread().getStackTrace()[2].getMethodName(),
									Thread.currentThread().getStackTrace()[2].getLineNumber());
							__Log__("trace_failed=7");
							break ;
						}

						SGAssert.isTrue( PacketRef.nDataLen == SGRudpSYN.getSize() );

						if ( hdr.seqSeq != m_seqIrs )
						{
							break ;
						}

						SGAssert.isTrue( this.m_lstOutPacket.size() == 1 );
						SocketSendPacket( this.m_lstOutPacket.get( 0 ) );

						m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
								Thread.currentThread().getStackTrace()[2].getMethodName(),
								Thread.currentThread().getStackTrace()[2].getLineNumber());
						__Log__("trace_failed=8");
					}while(false) ;
				}
				else if ((hdr.sFlags & CF_ACK.value()) == CF_ACK.value()
						&& hdr.seqAck == m_seqNextSend
						&& ((hdr.sFlags & CF_SYN.value()) != CF_SYN.value()
						|| hdr.seqSeq == m_seqIrs)
						&& ((hdr.sFlags & CF_SYN.value()) == CF_SYN.value()
						|| hdr.seqSeq == m_seqRecvNext))
				{
					SGRudpOutPacket Packet = m_lstOutPacket.remove(0);
					SGAssert.isTrue( Packet.hdr.seqSeq == m_seqUnack );
					SGAssert.isTrue( Packet.ulDataLen == SGRudpSYN.getSize() );
					SGAssert.isTrue( Packet.hdr.seqSeq == m_seqUnack );
					SGAssert.isTrue( m_lstOutPacket.size() == 0 );

					m_lSend -= Packet.ulDataLen;
					SGAssert.isTrue( m_lSend == 0 );
					SGAssert.isTrue( m_lSending == 0 );

					m_seqUnack += Packet.ulDataLen ;
					m_nRexmtCnt = 0 ;

					if ( m_seqUnack == m_seqNextSend )
					{
						DisableTimer(TM_TYPE.TM_REXMT.ordinal()) ;
						__Log__( "trace_failed=10 TM_REXMT is Disabled" ) ;
					}

					// The callback reports the side that opened: connect for the simultaneous-open
					// path, accept for the listener.
					if ( this.m_eStatus == SS_SYN_RCVD_ACTIVE )
					{
						this.OnRudpConnect(SGRudpError.RUDP_E_SUCCESS);
					}
					else if ( m_eStatus == SS_SYN_RCVD_PASSIVE )
					{
						this.OnRudpAccept(SGRudpError.RUDP_E_SUCCESS);
					}
					else
					{
						SGAssert.isTrue( false );
					}

					this.SetStatus( "RUDP", SS_ESTABLISHED ) ;
				}
				else
				{
					m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
							Thread.currentThread().getStackTrace()[2].getMethodName(),
							Thread.currentThread().getStackTrace()[2].getLineNumber());
					__Log__("trace_failed=9");
					break ;
				}
			}
			else if ( this.m_eStatus ==  SS_FIN_WAIT_2  )
			{
				do
				{
					UpdateSendWnd( hdr ) ;

					if ( ( PacketRef.nLen - SGRudpHeader.getSize() <= 0
							&& ( PacketRef.hdr.sFlags & CF_FIN.value() ) != CF_FIN.value() )
							|| DoData( hdr, PacketRef ) != null )
					{
						// No Data or Once DoData
					}
					else
					{
						break;
					}
				}while(false) ;
			}
			else if (this.m_eStatus == SS_CLOSING)
			{
				do
				{
					UpdateSendWnd(hdr);
					
					if ( (hdr.sFlags & CF_SACK.value()) != CF_SACK.value()
							&& (PacketRef.nLen - SGRudpHeader.getSize() > 0
							|| (PacketRef.hdr.sFlags & CF_FIN.value()) == CF_FIN.value()))
					{
						PacketRef = DoData(hdr, PacketRef);
						if(PacketRef == null)
						{
							break ;
						}
					}	

					if ((hdr.sFlags & CF_ACK.value()) == CF_ACK.value())
					{
						this.DoAck	(hdr, PacketRef.nLen == SGRudpHeader.getSize() ? true : false, PacketRef);
					}
				}while(false);
			}
			else if (this.m_eStatus == SS_TIME_WAIT)
			{
				do
				{
					UpdateSendWnd(hdr);
					
					if ( PacketRef.nLen - SGRudpHeader.getSize() <= 0 
							&& (PacketRef.hdr.sFlags & CF_FIN.value()) != CF_FIN.value())
					{
						// No Data
					}						
					else if(DoData(hdr, PacketRef) == null)
					{
						break ;
					}

					SocketSendACK();
				}while(false);
			}
			else if (this.m_eStatus == SS_LAST_ACK)
			{
				
				do
				{
					UpdateSendWnd(hdr);

					if ( (hdr.sFlags & CF_SACK.value()) != CF_SACK.value()
							&& (PacketRef.nLen - SGRudpHeader.getSize() > 0
							|| (PacketRef.hdr.sFlags & CF_FIN.value()) == CF_FIN.value()))
					{
						PacketRef = DoData(hdr, PacketRef);
						if(PacketRef == null)
						{
							break ;
						}
					}							

					if ((hdr.sFlags & CF_ACK.value()) == CF_ACK.value())
					{
						this.DoAck(hdr, PacketRef.nLen == SGRudpHeader.getSize() ? true : false, PacketRef);
					}
				
				}while(false);
			}
			else
			{
				if ((PacketRef.hdr.sFlags & CF_FIN.value()) == CF_FIN.value())
				{
					UpdateSendWnd(hdr);
					
					// Only an exact FIN, at the next expected byte and acking all we sent, closes:
					// queue our FIN, push it, and schedule removal with the 1 ms wait. Unlike
					// HandleInPacket this path posts no error callback.
					if (this.m_eStatus == SS_ESTABLISHED
							&& hdr.seqSeq == this.m_seqRecvNext
							&& hdr.seqAck == this.m_seqNextSend)
					{
						SetStatus("RUDP", SS_CLOSE_WAIT) ;
						AddOutPacket(CF_FIN.value(), null, 0, 0);
						SendPacket();
						SetTimeWait(WAIT_REMOVE) ;
					}						
				}
					
			}
		}while(false);
	}
	
	/**
	 * Advances the delivered pointer and sends a window-update ACK when the last advertisement
	 * fell below a quarter of capacity and undelivered plus advertised bytes fit in half. Example:
	 * capacity 65536, advertised 10000 (< 16384), nothing pending gives 10000 <= 32768, so an ACK
	 * goes out.
	 */
	public void OnUserRecv(SGRudpInPacket Packet) 
	{
		m_seqRecvUserNext += (long) Packet.nDataLen;
		SGAssert.isTrue(SEQ_LE(m_seqRecvUserNext, m_seqRecvNext));
		if ( (this.m_lAdvRecvWnd < this.m_lRecvWnd / 4) &&
				(this.m_seqRecvNext - this.m_seqRecvUserNext + this.m_lAdvRecvWnd <= this.m_lRecvWnd / 2) )
		{
			SocketSendACK();
		}
	}
 
	/**
	 * Returns m_sbRbuf and locks it when a notice threshold is set and met; returns null and
	 * clears m_bNoticed when the buffer is still short, and null without changes when no receive
	 * is posted.
	 */
	public SGRudpSOCKETBUF AsyncDoRecvStep1() 
	{
		SGRudpSOCKETBUF socketbuf = null;

		if (this.m_lNoticeLen > 0)
		{
			if(this.m_lNoticeLen > this.m_sbRbuf.lDataLen)
			{
				this.m_bNoticed = false;
				return socketbuf;
			}
			else
			{
				this.m_lNoticeLen = 0;
				this.m_bRbufLockFlag = true;
				socketbuf = this.m_sbRbuf;				
			}
		}
		else 
		{
			return socketbuf;			
		}		
		return  socketbuf;	 		
	}
	
	/**
	 * Called after the user has processed the buffer handed out by step 1. An empty buffer with no
	 * new threshold unlocks it; a buffer already holding the new threshold is returned again,
	 * still locked; otherwise parked packets are appended until the threshold is met. Null always
	 * means the buffer was unlocked.
	 */
	public SGRudpSOCKETBUF AsyncDoRecvStep2(SGRudpSOCKETBUF sbRbuf) 
	{
		boolean bRestart = false;
		if (sbRbuf.lDataLen == 0)
		{
			if (this.m_lNoticeLen == 0)
			{
				this.m_bNoticed = false;
				this.m_bRbufLockFlag = false;
				return null;
			}
			bRestart = true;
		}
		else if (sbRbuf.lDataLen > 0)
		{
			if (this.m_lNoticeLen > 0 && sbRbuf.lDataLen >= this.m_lNoticeLen)
			{
				this.m_lNoticeLen = 0;
				return sbRbuf;				
			}
			else if (this.m_lNoticeLen > 0)
			{
				bRestart = true;				
			}
		}
		else
		{
			SGAssert.isTrue(false);
		}
		
		if ( bRestart )
		{
			do
			{
				// Running out of parked packets before the threshold unlocks the buffer; later
				// arrivals then append directly and HandleInPacket posts the notice.
				if (this.m_lstInPacketToUser.size() <= 0)
				{
					this.m_bNoticed = false;
					this.m_bRbufLockFlag = false;
					return null;
				}
				else
				{
					SGRudpInPacket Packet = m_lstInPacketToUser.remove(0);
					SGAssert.isTrue(Packet.data != null && Packet.nDataLen > 0);
					
					// The threshold is passed as the minimum size, so one reallocation can hold
					// all of it.
					this.m_sbRbuf = my_realloc((int)this.m_lNoticeLen, Packet.data, Packet.nOffset, Packet.nDataLen);
					
					OnUserRecv(Packet);
				}
			} while(this.m_sbRbuf.lDataLen < this.m_lNoticeLen);
			SGRudpSOCKETBUF m_sbRbuf = this.m_sbRbuf;
			// Clearing the threshold means a further notice needs another postReceive0.
			this.m_lNoticeLen = 0;
			return m_sbRbuf;
		}
		this.m_bNoticed = false;
		this.m_bRbufLockFlag = false;
		return null;
	}
	
	/**
	 * Accepts only a SYN whose body is exactly the SYN size and whose version equals VER_1;
	 * SendSyn writes that version byte first followed by a 4-byte zero.
	 */
	public static boolean CheckVer(SGRudpInPacket Packet) 
	{		
		boolean bResult = false;
		
		SGAssert.isTrue( (Packet.hdr.sFlags & CF_SYN.value() ) == CF_SYN.value());

		if(Packet.nDataLen == SGRudpSYN.getSize())
		{
			SGRudpSYN Syn = new SGRudpSYN(Packet.data, Packet.nOffset, Packet.nDataLen);				
			__Log__("Version {0}  {1}", Syn.nVer, Syn.lCodeVer);

			if (Syn.nVer == VER.VER_1.value())
			{
				bResult = true;
			}
		}
		
		return bResult;
	}

	/**
	 * Counts every queued byte, sent or not, against the advertised window. Example: m_seqNext
	 * 70000, m_seqUnack 10000 gives 60000 < 65536, so more may be queued.
	 */
	private boolean CanAdd()
	{
		boolean bRet = false;
		SGAssert.isTrue( SEQ_GE( this.m_seqNext, this.m_seqUnack ) );
		long lSended = this.m_seqNext - this.m_seqUnack ;
		if ( lSended < this.m_lAdvSendWnd )
		{
			bRet = true ;
		}
		return bRet ;
	}

	/**
	 * Checks only the start sequence against the right edge m_seqRecvNext + m_lAdvRecvWnd.
	 */
	private boolean CanRecv(long lSeq) 
	{
		boolean bCanRecv = false;		
		
		if(SEQ_LT(lSeq, this.m_seqRecvNext + this.m_lAdvRecvWnd))
		{
			bCanRecv = true;
		}
		else
		{
			__Log__("> Upper "+ (this.m_seqRecvNext + this.m_lAdvRecvWnd) );
		}
		
		return bCanRecv;
	}
 


	private boolean SendPacket()
	{
		// Releases at most two segments' worth per call.
		return TrySendPacket(m_nMSS * 2);
	}
	
	/**
	 * Walks the queue from m_oSendingNext, sending until the window's right edge, the burst budget
	 * or a failed send stops it; the caller must ensure m_oSendingNext is non-null. Every exit
	 * posts an owed send callback when the window has room in SS_ESTABLISHED.
	 */
	private boolean TrySendPacket(long lBurst) 
	{
		boolean bResult = false;

		SGAssert.isTrue(m_oSendingNext != null);

		int nCnt = m_lstOutPacket.size(); 
		if (nCnt <= 0)
		{
			bResult = false;
		}
		else if (m_lSending >= m_lCwnd)
		{
			bResult = false;
		}
		else if (this.m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable)
		{
			// Nothing is sent while a window probe is running; SocketSendPacket asserts this too.
			bResult = false;
		}
		else
		{
			// Budget is the unused congestion window, capped by the burst. Example: cwnd 2000, in
			// flight 1500, burst 1000 gives 500, so a 528-byte packet stops the walk.
			long lCanSend = min(m_lCwnd - m_lSending, lBurst);
			SGRudpOutPacket Packet = null;
			
			if(m_oSendingNext instanceof SGRudpOutPacket)
			{
				Packet = (SGRudpOutPacket)(m_oSendingNext);
			}
			
			SGAssert.isTrue(m_seqUnack == m_lstOutPacket.get(0).hdr.seqSeq);
			SGAssert.isTrue(SEQ_LE(m_seqUnack, Packet.hdr.seqSeq));
			
			// Highest sequence the peer's last advertised window allows, measured from the oldest
			// unacked byte.
			long seqRightEdge = m_seqUnack + m_lAdvSendWnd;

			bResult = true;
			int nSendCnt = 0;
			long Td = System.currentTimeMillis();
			while (m_oSendingNext != null)
			{
				if(m_oSendingNext instanceof SGRudpOutPacket)
				{
					Packet = (SGRudpOutPacket)(m_oSendingNext);
				}
								
				if ( Packet.nCnt == 0)
				{
					if(Packet.hdr.seqSeq != m_seqNextSend)
					{
						__Log__("TrySendPacket1 is Fail!");
					}
				}
				else
				{
					if( !SEQ_LE(Packet.hdr.seqSeq + Packet.ulDataLen, this.m_seqNextSend))
					{
						__Log__("TrySendPacket2 is Fail!");
					}
				}
					// A packet that would end beyond the peer's window stops the walk; packets are
					// never split.
					if  ( SEQ_GT(Packet.hdr.seqSeq + Packet.ulDataLen, seqRightEdge) )
					{
						bResult = false;
						if ( m_bOnSend && CanAdd() && (this.m_eStatus == SS_ESTABLISHED) )
						{
							m_bOnSend = false;
							OnRudpSend(RUDP_E_SUCCESS);
						}								
						
						__Log__("send cnt: "+nSendCnt);
						return bResult;
					}

					// A packet larger than the remaining budget also stops the walk, even if a
					// part of it would fit.
					if (Packet.ulDataLen > lCanSend)
					{
						bResult = false;
						if ( m_bOnSend && CanAdd() && (this.m_eStatus == SS_ESTABLISHED) )
						{
							m_bOnSend = false ;
							OnRudpSend(RUDP_E_SUCCESS);
						}								
						
						__Log__("send cnt: "+nSendCnt);
						
						return bResult;
					}
					
					
					Td = System.currentTimeMillis();
					long lElapsed = (Td - Packet.ulLastTS);
					// After OnRexmt or a probe ack rewinds sending to the head, packets resent
					// within the last rto are skipped without using budget.
					if ((Packet.nCnt > 0) && lElapsed < m_rto)
					{
						int nCurrSendingID = m_lstOutPacket.indexOf(m_oSendingNext);		
						
						if (nCurrSendingID + 1 < m_lstOutPacket.size())
						{
							m_nSendingNextID = nCurrSendingID + 1;							
							m_oSendingNext = (Object) m_lstOutPacket.get(m_nSendingNextID);							
						}
						else
						{
							m_oSendingNext = null;							
						}
						continue ;
					}													

					if (!SocketSendPacket(Packet))
					{
						bResult = false;
						if ( m_bOnSend && CanAdd() && (this.m_eStatus == SS_ESTABLISHED) )
						{
							m_bOnSend = false;
							OnRudpSend(RUDP_E_SUCCESS);
						}	
						
						__Log__("send cnt: "+nSendCnt);
						return bResult;
					}

					// Recording ulSending per packet lets DoAck and DoSACK subtract exactly what
					// this round put in flight.
					m_lSending += Packet.ulDataLen ;
					Packet.ulSending = Packet.ulDataLen ;
					lCanSend -= Packet.ulDataLen;
					nSendCnt++;
					
					if(m_oSendingNext != null)
					{
						
						// The position is found again by identity because acks may have removed
						// packets in front of it.
						if(m_lstOutPacket.contains(m_oSendingNext))
						{
							int nCurrSendingID = m_lstOutPacket.indexOf(m_oSendingNext);
							if (nCurrSendingID + 1 < m_lstOutPacket.size())
							{
								m_nSendingNextID = nCurrSendingID + 1;
								m_oSendingNext = (Object) m_lstOutPacket.get(m_nSendingNextID);
							}
							else
							{
								m_oSendingNext = null;
							}							
						}
					}
			}

			if (m_bOnSend && CanAdd() && (this.m_eStatus == SS_ESTABLISHED) )
			{
				m_bOnSend = false;
				OnRudpSend(RUDP_E_SUCCESS);
			}	

			__Log__("send cnt: "+nSendCnt);			
		}

		return bResult;
	}

	/**
	 * Copies the payload, numbers it at m_seqNext and appends it; a zero-length packet such as FIN
	 * takes no sequence space. seqAck and winRecv are filled at send time, and the packet becomes
	 * m_oSendingNext when nothing was waiting.
	 */
	private boolean AddOutPacket(int nFlags, byte[] Data, int noffset, int nLen) 
	{    			
		// Callers split data so no packet exceeds one MSS.
		SGAssert.isTrue( nLen >= 0 && nLen <= m_nMSS );

		long lSeq = this.m_seqNext ;
		SGRudpOutPacket	OutPacket = new SGRudpOutPacket() ;
		OutPacket.ulDataLen 		= nLen;
		OutPacket.nCnt				= 0;
		OutPacket.ulDupAcks 		= 0;
		OutPacket.seqRecover 		= 0;
		OutPacket.ulSending 		= 0;
		OutPacket.ulFirstTS 		= 0;
		OutPacket.hdr = new SGRudpHeader();
		OutPacket.hdr.sFlags		|=	nFlags;
		OutPacket.hdr.seqSeq		= lSeq;
		OutPacket.hdr.sChannelId	= m_ID;
		
		if (nLen > 0)
		{
			OutPacket.data = new byte[nLen];
			System.arraycopy(Data, noffset, OutPacket.data , 0,nLen);
		}
		
		m_seqNext += (long)nLen;		
		m_lstOutPacket.add(OutPacket);	
		
		if (m_oSendingNext == null)
		{
			m_oSendingNext = OutPacket;
			SGAssert.isTrue(OutPacket.hdr.seqSeq == m_seqNextSend);
		}
		
		return true;
	}

	/**
	 * Fills ack and window just before serialising, so every retransmission carries current
	 * values.
	 */
	private void UpdateIfHasAckFlag(SGRudpHeader hdr)
	{
		if ((hdr.sFlags & CF_ACK.value()) == CF_ACK.value())
		{
			hdr.seqAck = m_seqRecvNext;
			hdr.winRecv = (short) GetAwnd();
		}				
	}

	/**
	 * Counts duplicate acks per queued packet; the third one resends it and, outside recovery,
	 * lowers ssthresh. Example: cwnd 4000, flight 6000 gives 4500; with a previous ssthresh of
	 * 8000 the result is (24000 + 4500) / 4 = 7125, never below two MSS. Later duplicates resend
	 * again only once the recovery condition or an rto has passed.
	 */
	private void FastRetransmit(SGRudpOutPacket Packet)
	{
		SGAssert.isTrue( SEQ_LT(Packet.hdr.seqSeq, m_seqNextSend) );
	
		if (Packet.ulDupAcks + 1 == 3)
		{							

			if (SocketSendPacket(Packet)) 
			{	
				if (m_bNoRecover == true)
				{
					m_bNoRecover = false;
					m_seqRecover = m_seqNextSend;

					long lSsthresh = max(m_lCwnd, m_lSend) * 3 / 4;
					if (m_lSsthresh != 0x7fffffff)
						lSsthresh = (m_lSsthresh * 3 + lSsthresh) / 4;
					m_lSsthresh = max(lSsthresh, m_nMSS * 2);
				}
				else if (SEQ_GT(m_seqNextSend, m_seqRecover))
				{
					m_seqRecover = m_seqNextSend;
				}
				
				// Resending the head restarts the retransmit timer from this send.
				if(Packet.hdr.seqSeq == m_seqUnack)
				{
					m_arrTM[TM_TYPE.TM_REXMT.ordinal()].dwTS = Packet.ulLastTS;
				}

				// The count moves past 2 only after a successful resend, so a failed send is
				// retried on the next duplicate.
				Packet.ulDupAcks += 1;					
				Packet.seqRecover = m_seqNextSend;								
				__Log__("Fast Transmit 1: "+Packet.hdr.seqSeq);
			}						
		}
		else if (Packet.ulDupAcks >= 3)
		{
			if ((SEQ_GE(Packet.hdr.seqSeq, Packet.seqRecover) ||
					System.currentTimeMillis() - Packet.ulLastTS >= m_rto) &&
					SocketSendPacket(Packet))
			{
				Packet.seqRecover = m_seqNextSend;
				__Log__("Fast Transmit 2: "+Packet.hdr.seqSeq);
			}
		}
		else
		{
			Packet.ulDupAcks += 1;
		}
	}

	/**
	 * Resets this side's sequence space to 0 and queues a SYN whose body, version byte then a
	 * 4-byte zero, takes SYN-size sequence bytes; the window advertised is the current receive
	 * window in 1024-byte units. The packet is sent at once and stays queued until acked.
	 */
	private boolean SendSyn(boolean bAck)
	{
		int nFlags = CF_SYN.value();
		if(bAck)  nFlags |= CF_ACK.value();
		m_seqIss = 0 ;
		
		m_seqNext = m_seqIss;
		m_seqUnack = m_seqIss;
		m_seqNextSend = m_seqIss;

		SGRudpOutPacket OutPacket = new SGRudpOutPacket();
		OutPacket.hdr = new SGRudpHeader();
		OutPacket.hdr.sFlags	|=	nFlags;
		OutPacket.hdr.seqSeq		= m_seqNext;
		OutPacket.hdr.sChannelId	= m_ID;
		OutPacket.hdr.winRecv	=(int)RUDP_BYTE_TO_WIN(this.m_lAdvRecvWnd);
		OutPacket.ulDataLen 	= SGRudpSYN.getSize();
		OutPacket.data 			= new byte[SGRudpSYN.getSize()];
		SGMemoryStream.writeUByte(OutPacket.data, 0, (short)VER.VER_1.value());
		SGMemoryStream.writeUInt(OutPacket.data, 1, 0L);

		m_seqNext += SGRudpSYN.getSize();

		m_lstOutPacket.add(OutPacket);		
		SocketSendPacket(OutPacket);
		return true;
	}
	
	/**
	 * Turns off idle and probe timers before arming REXMT, since EnableTimer asserts REXMT runs
	 * alone; the FIN|ACK takes no sequence space and is pushed through the normal queue.
	 */
	private boolean SendFin() 
	{
	
		if(this.m_arrTM[TM_TYPE.TM_IDLE.ordinal()].bEnable)
		{
			DisableTimer(TM_TYPE.TM_IDLE.ordinal());
		}		

		if(this.m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable)
		{
			DisableTimer(TM_TYPE.TM_WINPROBE.ordinal());
		}

		if(!this.m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable)
		{
			EnableTimer(TM_TYPE.TM_REXMT.ordinal());
		}

		AddOutPacket(CF_FIN.value() | CF_ACK.value(), null, 0, 0);					
		SendPacket();
		return true;
	}
	
	/**
	 * Serialises header and payload and sends them. A packet's first send stamps its timestamps
	 * and, when it is the next unsent packet, advances m_seqNextSend and m_lSend; later sends only
	 * refresh ulLastTS. Any send arms REXMT if it is off.
	 */
	private boolean SocketSendPacket(SGRudpOutPacket Packet) 
	{	

		boolean bResult = false;
		
		if (Packet.nCnt == 0)
		{
			if(Packet.hdr.seqSeq != m_seqNextSend)
			{
				__Log__("SocketSendPacket0 is fail!");
			}
		}
		else
		{
			if(!SEQ_LE(Packet.hdr.seqSeq + Packet.ulDataLen, m_seqNextSend))
			{
				__Log__("SocketSendPacket1 is fail!");
			}
		}
		
		SGAssert.isTrue(!m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable);
		
		int nLen = 0;
		SGMemoryStream os = null;
		do
		{
			// A packet claiming payload without a buffer is not sent and the call returns false.
			if (Packet.data == null && Packet.ulDataLen > 0)
			{
				break;
			}

			UpdateIfHasAckFlag(Packet.hdr) ;

			nLen = SGRudpHeader.getSize() + (int)Packet.ulDataLen ;
			os = new SGMemoryStream();
			os.init();
			Packet.hdr.serializeTo(os);
			if (Packet.ulDataLen > 0)
			{
				os.writeBytes(Packet.data, 0, (int)Packet.ulDataLen);
			}
			
			if (sendto(Packet.hdr, os.getData(), os.tell()) == 0)
			{
				m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
						Thread.currentThread().getStackTrace()[2].getMethodName(),
						Thread.currentThread().getStackTrace()[2].getLineNumber());
				break;
			}					
			
			// Reset by OnRexmt; counts datagrams sent since the last timeout.
			m_lSendPerTimeout++;					
			__Log__("***** SocketSendPacket len="+nLen+" sendcount="+m_lSendPerTimeout+" time="+ System.currentTimeMillis());
			
			if (Packet.nCnt == 0)
			{
				Packet.ulFirstTS = System.currentTimeMillis();
				Packet.ulLastTS = Packet.ulFirstTS;	
				
				if(Packet.hdr.seqSeq != m_seqNextSend)
				{
					int i=0;
					for (int index=0;index<this.m_lstOutPacket.size();index++)
					{
						SGRudpOutPacket p = this.m_lstOutPacket.get(index);
						__Log__("{0} seq={1} len={2} cnt={3}", ++i, p.hdr.seqSeq, p.ulDataLen, p.nCnt);
					}
					__Log__("failed {0} seq={1} ns={2}", "SocketSendPacket", Packet.hdr.seqSeq, m_seqNextSend);
				}						

				if(Packet.hdr.seqSeq != m_seqNextSend)
				{
					__Log__("SocketSendPacket3 is fail!");
				}
			}				
			else
			{
				Packet.ulLastTS = System.currentTimeMillis();
				long seqLast = Packet.hdr.seqSeq + Packet.ulDataLen;	

				if(! SEQ_LE(seqLast, m_seqNextSend))
				{
					__Log__("SocketSendPacket4 is fail!");
				}
			}
			// Counting sends lets acks know whether the RTT sample is clean: only packets sent
			// once (nCnt 1) update the estimate.
			Packet.nCnt++;				
			
			if (!m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable)
			{
				if(m_arrTM[TM_TYPE.TM_IDLE.ordinal()].bEnable)
				{
					DisableTimer(TM_TYPE.TM_IDLE.ordinal());
				}										
				EnableTimer(TM_TYPE.TM_REXMT.ordinal());
			}
			else
			{
				SGAssert.isTrue(!m_arrTM[TM_TYPE.TM_IDLE.ordinal()].bEnable);
			}
					
			if (Packet.hdr.seqSeq == m_seqNextSend)
			{
				m_seqNextSend += Packet.ulDataLen;
				m_lSend += Packet.ulDataLen;
			}
			
			if(!SEQ_LE(Packet.hdr.seqSeq + Packet.ulDataLen, m_seqNextSend))
			{
				__Log__("SocketSendPacket5 is fail!");
			}
			bResult = true;
		}while(false);

		return bResult;
	}

	/**
	 * Header-only ACK at m_seqNextSend; it is never queued, so it is never retransmitted.
	 */
	private boolean SocketSendACK() 
	{		
		SGRudpHeader hdr = new SGRudpHeader();
		hdr.sFlags = (short) CF_ACK.value();
		hdr.sChannelId = m_ID;
		hdr.seqSeq =  m_seqNextSend;
		
		UpdateIfHasAckFlag(hdr);
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		hdr.serializeTo(os);
		
		if (sendto(hdr,os.getData(), os.tell()) == 0)
		{
			 m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
						Thread.currentThread().getStackTrace()[2].getMethodName(),
						Thread.currentThread().getStackTrace()[2].getLineNumber());
			 return false;
		}
			
		return true;
	}
	
	/**
	 * Reports at most 8 ranges from m_lstSACK, lowest first, with the cumulative ack and window
	 * filled in; callers must hold at least one range, as the assert requires.
	 */
	private boolean SocketSendSACK() 
	{
		SGRudpSACK rudpsack = new SGRudpSACK();
		rudpsack.hdr = new SGRudpHeader();
		rudpsack.hdr.sFlags = (short) (CF_ACK.value() | CF_SACK.value());
		rudpsack.hdr.sChannelId = m_ID;
		rudpsack.hdr.seqSeq = m_seqNextSend;

		UpdateIfHasAckFlag(rudpsack.hdr);

		int nCnt = (int) min(8, this.m_lstSACK.size());
		SGAssert.isTrue( nCnt > 0 );
		rudpsack.nCnt = (short) nCnt;   
		SGAssert.isTrue( SEQ_GE(rudpsack.hdr.seqAck, this.m_seqRecvNext) );
		int index = 0;
		int i = 0;
		for (; i < nCnt; i ++)
		{
			rudpsack.Ack[i] = this.m_lstSACK.get(index ++);
			SGAssert.isTrue( SEQ_LT(this.m_seqRecvNext, rudpsack.Ack[i].seqBegin) );
			SGAssert.isTrue( SEQ_LT(rudpsack.Ack[i].seqBegin, this.m_seqRecvNext + 65536) );
		}

		SGAssert.isTrue( rudpsack.Ack[i-1].seqBegin != -33686019 );
		SGAssert.isTrue( rudpsack.Ack[i-1].seqEnd != -33686019 );
		
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		rudpsack.serializeTo(os);

		if (sendto(rudpsack.hdr, os.getData(), os.tell()) == 0)
		{
			 m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
						Thread.currentThread().getStackTrace()[2].getMethodName(),
						Thread.currentThread().getStackTrace()[2].getLineNumber());
			 return false;
		}

		return true;
	}	
	
	/**
	 * Header-only probe built outside the queue; ack and window are set directly since the ACK
	 * flag is fixed here.
	 */
	private boolean SocketSendWinProbe() 
	{
		SGRudpHeader hdr = new SGRudpHeader();
		hdr.sFlags = (short) (CF_ACK.value() | CF_PROBE.value());
		hdr.sChannelId = m_ID;
		hdr.seqSeq = m_seqNextSend;
		hdr.seqAck = m_seqRecvNext;
		hdr.winRecv = (short) GetAwnd();

		if (sendto(hdr, hdr.getBytes(), SGRudpHeader.getSize()) == 0)
		{
			 m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
						Thread.currentThread().getStackTrace()[2].getMethodName(),
						Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
		else
		{
		 m_RudpMgr.MyTrack( "SocketSendWinProbe" , "send WinProbe" ) ;
			return true;
			
		}

		return false;
	}

	private boolean SocketSendWinProbeAck() 
	{	
		SGRudpHeader hdr = new SGRudpHeader();
		hdr.sFlags = (short) (CF_ACK.value() | CF_PROBEACK.value());
		hdr.sChannelId = m_ID;
		hdr.seqSeq = m_seqNextSend;
		hdr.seqAck = m_seqRecvNext;
		hdr.winRecv = (short) GetAwnd();

		if (sendto(hdr, hdr.getBytes(), SGRudpHeader.getSize()) == 0)
		{
			 m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
						Thread.currentThread().getStackTrace()[2].getMethodName(),
						Thread.currentThread().getStackTrace()[2].getLineNumber());
			 return false;
		}

		return true;
	}
	
	/**
	 * Keepalive sent by OnUnsend; the peer answers with KAs, which DoAck only logs.
	 */
	private boolean SocketSendKA() 
	{	
		boolean bResult = false;

		SGRudpHeader hdr = new SGRudpHeader();
		hdr.sFlags = (short) (CF_ACK.value() | CF_KA.value());
		hdr.sChannelId = m_ID;
		hdr.seqSeq = m_seqNextSend;
		hdr.seqAck = m_seqRecvNext;
		hdr.winRecv = (short) GetAwnd();
		
		if (sendto(hdr, hdr.getBytes(), SGRudpHeader.getSize()) == 0)
		{
			 m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
						Thread.currentThread().getStackTrace()[2].getMethodName(),
						Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
		else
		{
			m_RudpMgr.MyTrack( "SocketSendKA" , "send ka" ) ;
			bResult = true;
		}

		return bResult;
	}
	
	private boolean SocketSendKAs() 
	{	
		boolean bResult = false;

		SGRudpHeader hdr = new SGRudpHeader();
		hdr.sFlags = (short) (CF_ACK.value() | CF_KAS.value());
		hdr.sChannelId = m_ID;
		hdr.seqSeq = m_seqNextSend;
		hdr.seqAck = m_seqRecvNext;
		hdr.winRecv = (short) GetAwnd();

		if (sendto(hdr, hdr.getBytes(), SGRudpHeader.getSize()) == 0)
		{
			 m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
						Thread.currentThread().getStackTrace()[2].getMethodName(),
						Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
		else
		{
			m_RudpMgr.MyTrack( "SocketSendKAs" , "send kas" ) ;
			bResult = true;
		}

		return bResult;
	}
	
	
	/**
	 * Stops the timer once everything is acked. In SS_ESTABLISHED and later-ordinal states, a
	 * timeout lowers cwnd and possibly ssthresh, rewinds sending to the head and resends; during
	 * the handshake or close it only repeats the lone SYN or FIN every 200 ms.
	 */
	private boolean OnRexmt()
	{	
		if ( this.m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable )
		{
			if ( this.m_seqUnack == this.m_seqNextSend )
			{
				this.m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable = false;
				return true;
			}

			long now = System.currentTimeMillis();
			if(m_eStatus.ordinal() >= RUDP_STATUS.SS_ESTABLISHED.ordinal())
			{
				if (now - this.m_arrTM[TM_TYPE.TM_REXMT.ordinal()].dwTS >= m_rto)
				{
					SGAssert.isTrue(!m_arrTM[TM_TYPE.TM_IDLE.ordinal()].bEnable);
					SGAssert.isTrue(!m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable);
							

					this.m_nRexmtCnt += 1;
					float dRateSend;
					
					dRateSend = 0 ;
					
					// Fraction of bytes sent since the previous timeout that have been acked.
					// Example: previous mark 1000, unack 1900, next 2000 gives 900/1000 = 0.9,
					// which is not above 0.9, so the halving branch applies.
					if (m_seqRexmtSend < m_seqNextSend && m_seqRexmtSend < m_seqUnack)
					{
						dRateSend = (float)(m_seqUnack - m_seqRexmtSend) / (m_seqNextSend - m_seqRexmtSend);
					}
					
					m_seqRexmtSend = m_seqNextSend;
					
					// The second consecutive timeout starts recovery: ssthresh comes from the
					// larger of flight and cwnd, cut by the send rate and blended with any
					// previous threshold.
					if (m_nRexmtCnt == 2 && m_bNoRecover)
					{
						m_bNoRecover = false;
						m_seqRecover = m_seqNextSend;
						long lSsthresh = (long)max(m_lSend, m_lCwnd);
						if (m_lSsthresh != 0x7fffffff)
						{				
							if (dRateSend > 0.9)
							{
								lSsthresh = max(lSsthresh * 3 / 4, m_nMSS * 4);
							}
							else if (dRateSend > 0.5)
							{
								lSsthresh = max(lSsthresh / 2, m_nMSS * 4);
							}
							m_lSsthresh = (m_lSsthresh * 3 + lSsthresh) / 4;
						}
						else
						{
							if (dRateSend > 0.9)
							{
								m_lSsthresh = max(lSsthresh * 3 / 4, m_nMSS * 4);
							}
							else if (dRateSend > 0.5)
							{
								m_lSsthresh = max(lSsthresh / 2, m_nMSS * 4);
							}
							else
							{
								m_lSsthresh = lSsthresh;
							}
						}
					}

					if (m_nRexmtCnt == 1)
					{
						// Avoid too much data packets on network
						m_lCwnd = max(m_lCwnd / 2, m_nMSS * 4);
					}



					// Rewinds to the oldest unacked packet; clearing every sent packet's ulSending
					// lets TrySendPacket count the resends afresh.
					this.m_oSendingNext = (Object) this.m_lstOutPacket.get(0);
					
					if (m_oSendingNext != null)
					{	
						SGRudpOutPacket Packet = (SGRudpOutPacket)(m_oSendingNext); 
						SGAssert.isTrue(Packet.hdr.seqSeq == m_seqUnack);

						m_lSending = 0;							

						for(int index=0; index < this.m_lstOutPacket.size();index++)
						{
							SGRudpOutPacket Pack = this.m_lstOutPacket.get(index);							
							if(Pack.hdr.seqSeq == this.m_seqNextSend)
							{
								SGAssert.isTrue(Pack.ulSending == 0);
								break;
							}
							else
							{	
								SGAssert.isTrue(SEQ_LT(Pack.hdr.seqSeq, this.m_seqNextSend));
								Pack.ulSending = 0;
							}					
						}

						// From the third consecutive timeout on, the burst shrinks from four to
						// two segments.
						if (m_nRexmtCnt >= 3)
						{
							TrySendPacket(m_nMSS * 2);
						}
						else
						{
							TrySendPacket(m_nMSS * 4);
						}

						//Reset TM_REXMT timer

						SGRudpOutPacket p = (SGRudpOutPacket)(this.m_lstOutPacket.get(0));
						// The next timeout counts from the head's latest send and its duplicate
						// count restarts.
						m_arrTM[TM_TYPE.TM_REXMT.ordinal()].dwTS =  p.ulLastTS;
						p.ulDupAcks = 0;

						// The timeout doubles, up to 5000 ms, only when acks arrived since the
						// previous timeout.
						if (m_lAcksPerTimeout > 0)
						{
							m_rto <<= 1;
							if (m_rto >= 5000)
							{
								m_rto = 5000;
							}
						}
						m_lAcksPerTimeout = 0;
						m_lSendPerTimeout  = 0;

						__Log__("rxmt seq={0} cnt={1} retry={2} cwnd={3} ssthresh={4} flight={5} sending={6} radio={7} rtt={8} rto={9} srtt={10} rttvar={11}", 
								Packet.hdr.seqSeq, Packet.nCnt,  m_nRexmtCnt, m_lCwnd, 
								m_lSsthresh, m_lSending, m_lSend, dRateSend, 
								m_rtt, m_rto, m_srtt, m_rttvar);		
					}
					else
					{
						SGAssert.isTrue(false);
						m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable = false;
					}
				}
			}
			else
			{
				// Before SS_ESTABLISHED only a lone SYN or FIN is resent, every 200 ms regardless
				// of m_rto, with the stamp reset on each send.
				SGRudpOutPacket Packet = m_lstOutPacket.get(0);
				if (this.m_lstOutPacket.size() == 1
						&& (Packet.hdr.sFlags & (CF_SYN.value() | CF_FIN.value()) ) > 0)
				{
					if (now - m_arrTM[TM_TYPE.TM_REXMT.ordinal()].dwTS >= 200)
					{
						m_nRexmtCnt += 1 ;
						m_arrTM[TM_TYPE.TM_REXMT.ordinal()].dwTS = System.currentTimeMillis();
								
						this.m_oSendingNext = null;
						SocketSendPacket( Packet ) ;
					}
				}
			}
		}

		return true ;
	}
	
	private boolean OnWinProbe()
	{	

		long now = System.currentTimeMillis();	
		// The stamp is not refreshed here, so once 2 * rto has passed a probe goes out on every
		// OnTimer call until a probe ack or a window update disables the timer.
		if (m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable && 
				(now - m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].dwTS > m_rto * 2))
		{
			SGAssert.isTrue(!m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable);
			SocketSendWinProbe();
		}

		return true;
	}
	
	private void OnIdle()
	{
		long Cur = System.currentTimeMillis();					

		// After 16 rto of idling, e.g. 48000 ms at the initial 3000 ms, cwnd drops back to four
		// segments and the idle timer stops.
		if (m_arrTM[TM_TYPE.TM_IDLE.ordinal()].bEnable && Cur - m_arrTM[TM_TYPE.TM_IDLE.ordinal()].dwTS > m_rto * 16)
		{
			SGAssert.isTrue(!m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable && 
				!m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable);	

			__Log__("Idle");

			m_lCwnd = m_nMSS * 4;

			DisableTimer( TM_TYPE.TM_IDLE.ordinal());
		}
	}

	
	private void OnUnsend()
	{
		long Cur = System.currentTimeMillis();

		// Because sendto refreshes m_lLastSendTick, an idle established session sends about one
		// keepalive per 6000 ms.
		if (Cur - m_lLastSendTick > 6000 &&
				this.m_eStatus == SS_ESTABLISHED &&
				this.m_lstOutPacket.size() == 0)
		{
			SocketSendKA();
		}
	}
	
	
	
	/**
	 * After 75000 ms with no data or ack received, the session gives up. An established session
	 * reports RUDP_E_RETRANSMIT_TIMEOUT as an error, an opening one reports it as a failed
	 * connect or accept, and any other is closed and removed.
	 */
	private void OnUnrecv()
	{
		long Cur = System.currentTimeMillis();	
		// Listening sessions never time out; a session already set to SS_ABORTED here falls into
		// the last branch on a later tick, where it is closed and scheduled for removal.
		if (Cur - m_lLastRecvTick > 75000 && this.m_eStatus != SS_LISTEN)
		{	
			__Log__("OnUnrecv");

			if  ( this.m_eStatus == SS_ESTABLISHED)
			{
				this.SetStatus("RUDP", SS_ABORTED);
				this.OnRudpError(SGRudpError.RUDP_E_RETRANSMIT_TIMEOUT);
			}
			else if  ( this.m_eStatus == SS_SYN_RCVD_ACTIVE || 
					this.m_eStatus == SS_SYN_SENT )
			{
				this.SetStatus("RUDP", SS_ABORTED);
				this.OnRudpConnect(SGRudpError.RUDP_E_RETRANSMIT_TIMEOUT);
			}
			else if  ( this.m_eStatus == SS_SYN_RCVD_PASSIVE )
			{
				this.SetStatus("RUDP", SS_ABORTED);
				this.OnRudpAccept(SGRudpError.RUDP_E_RETRANSMIT_TIMEOUT);
			}
			else
			{
				this.SetStatus("RUDP", SS_CLOSED);
				SetTimeWait(WAIT_REMOVE);
			}
			// Stops retransmissions so an aborted session sends nothing further.
			DisableTimer( TM_TYPE.TM_REXMT.ordinal());
		}
	}

	
	/**
	 * A SACK is sent whenever out-of-order packets are held, so the peer learns about the holes.
	 */
	private void OnSendAck()
	{
		if (m_lstInPacket.size() == 0)
		{
			SocketSendACK();
		}
		else
		{
			SocketSendSACK();
		}
	}
	
	/**
	 * Sample is the time since the packet's last send; m_rtt keeps it raw, the estimator uses it
	 * capped at 5000. Example: srtt 100, rttvar 20, sample 200 gives rttvar 15 + 25 = 40, srtt
	 * 87.5 + 25 = 112.5, and rto 112.5 + max(160, 50) = 272.
	 */
	private void UpdateRTT(SGRudpOutPacket Packet)
	{	
		long nRTT = System.currentTimeMillis() - Packet.ulLastTS;
		m_rtt = nRTT;

		double srtt = this.m_srtt;
		double rttvar = this.m_rttvar;

		if (nRTT > 5000)
		{
			nRTT = 5000;
		}                                                                                                                           

		if (this.m_srtt == 0)
		{                                                                                                                                
			srtt = nRTT;
			rttvar = nRTT / 2.0;
		}
		else
		{
			double alpha = 0.125;
			double beta = 0.25;
			rttvar = (1 - beta) * rttvar + beta * Math.abs(srtt - nRTT);
			srtt = (1 - alpha) * srtt + alpha * nRTT;
		}
				
		this.m_srtt = srtt;
		this.m_rttvar = rttvar;
		this.m_rto = ComputeRto();

		if (this.m_rto >= 5000)
		{
			this.m_rto = 5000;
		}				
	}

	/**
	 * At or below ssthresh the window grows by the bytes acked; above it, by 3 * acked * MSS /
	 * cwnd, e.g. MSS 500, cwnd 10000, 500 acked adds 75. The result stays between four MSS and
	 * m_lSendWnd.
	 */
	private void UpdateCwnd(long lAcked)
	{
		if (lAcked != 0)
		{
			if (this.m_lCwnd <= this.m_lSsthresh)
			{
				this.m_lCwnd += lAcked;
			}
			else
			{
				this.m_lCwnd += 3 * lAcked * m_nMSS / this.m_lCwnd;
			}

			if (this.m_lCwnd < m_nMSS * 4)
			{
				this.m_lCwnd = m_nMSS * 4;
			}
			else if (this.m_lCwnd > this.m_lSendWnd)
			{
				this.m_lCwnd = this.m_lSendWnd;
			}	
			
			
			__Log__("update acked={0} cwnd={1} ssthresh={2} flight={3} sending={4} advsend={5}", lAcked, this.m_lCwnd, 
					this.m_lSsthresh, this.m_lSending, this.m_lSend, this.m_lAdvSendWnd);
		}
	}

	/**
	 * Only raises the advertised send window, and only for an ACK that is neither old in sequence
	 * nor behind m_seqUnack; decreases happen in DoAck as acks consume it. A rise ends a window
	 * probe, rearms REXMT for unacked data, pushes the queue and posts an owed send callback.
	 */
	private void UpdateSendWnd(SGRudpHeader hdr)
	{
		if ( ( hdr.sFlags & CF_ACK.value() ) == CF_ACK.value()
				&& !SEQ_LT( hdr.seqSeq, this.m_seqRecvNext )
				&& !SEQ_LT( hdr.seqAck, this.m_seqUnack ) )
		{
			long lNew = RUDP_WIN_TO_BYTE( hdr.winRecv ) ;
			if ( lNew > this.m_lAdvSendWnd )
			{
				this.m_lAdvSendWnd = lNew ;

				this.m_seqUpdateWnd = hdr.seqAck ;

				if ( this.m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable )
				{
					this.DisableTimer( TM_TYPE.TM_WINPROBE.ordinal() ) ;
					__Log__("Disable WinProbe");
				}

				if ( !this.m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable && this.m_seqUnack != this.m_seqNextSend )
				{
					EnableTimer( TM_TYPE.TM_REXMT.ordinal() ) ;
				}			

				if ( this.m_oSendingNext != null )
				{
					SendPacket() ;							
				}
						
				if ( this.m_eStatus == SS_ESTABLISHED && m_bOnSend && CanAdd() )
				{
					m_bOnSend = false;
					OnRudpSend(RUDP_E_SUCCESS);
				}					
			}
		}						
	}

	/**
	 * Pushes the queue when something waits and posts an owed send callback when there is room.
	 */
	private void TrySendPacket()
	{
		if (this.m_oSendingNext != null)
		{
			SendPacket() ;							
		}

		if ( m_bOnSend && CanAdd() && (this.m_eStatus == SS_ESTABLISHED) )
		{
			this.m_bOnSend = false;
			this.OnRudpSend(RUDP_E_SUCCESS);
		}
	}

	private int ComputeRto()
	{
		// The variance term is at least 50 ms, so with a steady RTT the timeout stays 50 ms above
		// srtt.
		return (int)(m_srtt + max((long)(4 * m_rttvar), 50L));
	}
	
	/**
	 * One-shot service timer carrying the wait type as data: 60000 ms for WAIT_2MSL, 1 ms for
	 * WAIT_REMOVE.
	 */
	private void SetTimeWait(WAIT_TYPE eType) 
		{
			if(eType == WAIT_TYPE.WAIT_2MSL)
			{
				m_RudpMgr.SetSocketPrivateTimer(m_hRudp, RUDP_ENENT.RUDP_EVENT_TIME_WAIT.ordinal(), 60000L,  eType.ordinal() , false);
			}
			else if (eType == WAIT_TYPE.WAIT_REMOVE )
			{
				m_RudpMgr.SetSocketPrivateTimer(m_hRudp, RUDP_ENENT.RUDP_EVENT_TIME_WAIT.ordinal(), 1, eType.ordinal() , false);
			}
			else
			{
				SGAssert.isTrue(false);
			}								
		}
	
	/**
	 * First merges the packet's range into m_lstSACK, then inserts the packet into m_lstInPacket
	 * by sequence; returns false when the bytes are already held. Example: ranges [100,200) and
	 * [300,400) with a packet at 200 of length 100 merge into one range [100,400).
	 */
	private boolean AddInPacket(SGRudpInPacket Packet)
	{
		boolean bResult = false;

		int curInsert = 0;
		int prev = this.m_lstSACK.size(); // begin from the last element
		SGSACK sack;
		int cur;
		// Scans from the highest range down: a packet beyond a range's end gets a new range after
		// it, one starting at its end extends it, one starting inside it is a duplicate, and one
		// ending at its start extends it backwards, merging with the previous range when that
		// range ends at the packet's start.
		while (prev > 0) //compare with last element to first element
		{
			cur = prev;
			 sack = this.m_lstSACK.get(--prev);
			if (SEQ_GT(Packet.hdr.seqSeq, sack.seqEnd))
			{
				SGSACK sackNew = new SGSACK();
				sackNew.seqBegin = Packet.hdr.seqSeq;
				sackNew.seqEnd = Packet.hdr.seqSeq + Packet.nDataLen;
				this.m_lstSACK.add(cur, sackNew); //insert a new block after this one
				curInsert = cur + 1;
				break;
			}
			
			if (Packet.hdr.seqSeq == sack.seqEnd) //just extend this block's seqEnd
			{
				sack.seqEnd += (long)Packet.nDataLen;
				curInsert = cur;
				break;
			}
					
			if (SEQ_GE(Packet.hdr.seqSeq, sack.seqBegin)) // already in sack, just return
			{
				SGAssert.isTrue(SEQ_LE(Packet.hdr.seqSeq + Packet.nDataLen, sack.seqEnd)); //If in sack, must be in this block
				return bResult;
			}

			if (Packet.hdr.seqSeq + Packet.nDataLen != sack.seqBegin) //before this ack block
			{
				continue ;
			}

			if (prev > 0) 
			{
				SGSACK sackPrev = this.m_lstSACK.get(prev - 1);
				if (sackPrev.seqEnd == Packet.hdr.seqSeq)
				{
					sackPrev.seqEnd = sack.seqEnd;
					this.m_lstSACK.remove(cur - 1);
					curInsert = prev;
				}
				else
				{
					curInsert = cur;
					sack.seqBegin = Packet.hdr.seqSeq;
				}
			} 
			else 
			{				
				curInsert = cur;
				sack.seqBegin = Packet.hdr.seqSeq;
			}

			break;	
		}

		// Reached only when the list was empty or every range lay above the packet without
		// touching it, so the new range goes first.
		if (curInsert == 0) 
		{
			SGSACK sackNew = new SGSACK();
			sackNew.seqBegin = Packet.hdr.seqSeq;
			sackNew.seqEnd = Packet.hdr.seqSeq + Packet.nDataLen;
			this.m_lstSACK.add(0, sackNew); //if no ack block here, just insert it to the first.
		}
		
		SGRudpInPacket node = null;

		prev = m_lstInPacket.size();
		cur = 0;

		// Finds the last held packet whose sequence is not above this one; the new packet goes
		// after it unless it has the same sequence, in which case it is dropped.
		while (prev > 0)
		{
			curInsert = prev;
			node = m_lstInPacket.get(--prev);
			if (SEQ_LE(node.hdr.seqSeq, Packet.hdr.seqSeq)) //first inserted packet must have small seq!
			{
				cur = curInsert; // the object index for the packet that <= currect packet.
				break;
			}
		}  
			
		if (cur == 0) //always insert to the begin
		{
			m_lstInPacket.add(0,Packet);
			bResult = true;
		}
		else if (Packet.hdr.seqSeq != node.hdr.seqSeq) // if the packet already recved, just drop it!
		{
			m_lstInPacket.add(cur, Packet);
			bResult = true;
		}
		
		return bResult;
	}

	/**
	 * Advertised window in 1024-byte units: capacity minus bytes received but not yet delivered,
	 * also stored in bytes in m_lAdvRecvWnd. Example: capacity 65536, 10000 undelivered gives
	 * 55536, advertised as 54. When undelivered bytes reach capacity it returns 0 and leaves
	 * m_lAdvRecvWnd unchanged.
	 */
	private int GetAwnd()
	{
		int i = 0;
		SGAssert.isTrue( SEQ_GE( this.m_seqRecvNext, this.m_seqRecvUserNext ) );
		if ( !SEQ_LE(m_lRecvWnd + this.m_seqRecvUserNext, this.m_seqRecvNext ) )
		{
			this.m_lAdvRecvWnd = this.m_lRecvWnd
					+ this.m_seqRecvUserNext - this.m_seqRecvNext ;

			if (this.m_lAdvRecvWnd <= this.m_lRecvWnd)
			{
				i = 1;
			}
			
			SGAssert.isTrue( i != 0 ) ;
			i = (int)RUDP_BYTE_TO_WIN( this.m_lAdvRecvWnd )  ;
		}

		return i;
	}
	
	/**
	 * Walks the send queue and the SACK blocks together, both ascending, removing packets lying
	 * inside a block. Removing the head is left to the cumulative DoAck(seqUnack); other removals
	 * update flight, RTT, cwnd and fast-retransmit earlier packets. A block ending beyond anything
	 * sent makes it ignore the whole SACK.
	 */
	private int DoSACK(  SGRudpSACK sack )
	{
		int nDeletedRet = 0 ;
		SGRudpOutPacket Packet;
		int index = 0;
		SGRudpOutPacket beginPack = this.m_lstOutPacket.isEmpty() ? null : this.m_lstOutPacket.get(index);
		if (beginPack == null)
		{
			SGAssert.isTrue(this.m_lstOutPacket.size() == 0);
		}
		else
		{
			if (SEQ_GT(sack.Ack[sack.nCnt - 1].seqEnd, this.m_seqNextSend))
			{
				return nDeletedRet;
			}

			boolean bIsUnack = false;
			long seqUnack = -1;
			long lAcked = 0L;

			SGAssert.isTrue( sack.Ack[sack.nCnt - 1].seqBegin != -33686019 ) ;
			SGAssert.isTrue( sack.Ack[sack.nCnt - 1].seqEnd != -33686019 ) ;

			int i = 0;
			for (; i < sack.nCnt && index < this.m_lstOutPacket.size(); ) 
			{
				SEQ_GE(sack.hdr.seqAck, sack.Ack[i].seqBegin);
				SEQ_LT(sack.hdr.seqAck + 65536, sack.Ack[i].seqBegin);
				SEQ_LT(sack.Ack[i].seqBegin, this.m_seqUnack - 65536);

				Packet = this.m_lstOutPacket.get(index);

				// A packet below the block is skipped; a packet at or past the block's end moves
				// to the next block.
				if (SEQ_LT(Packet.hdr.seqSeq, sack.Ack[i].seqBegin))
				{
					SGAssert.isTrue(SEQ_LE(Packet.hdr.seqSeq + Packet.ulDataLen, sack.Ack[i].seqBegin));
					index++;
					continue ;
				}
				else if (SEQ_GE(Packet.hdr.seqSeq, sack.Ack[i].seqEnd))
				{
					i++;
					continue ;
				}

				// Packet.hdr.seqSeq + Packet.ulDataLen <= sack.Ack[i].seqEnd
				
				int cur = index;
				// Remembered so m_oSendingNext can move past the removed packet, and so the
				// fast-retransmit loop knows where to stop.
				SGRudpOutPacket nextHead = (index + 1 < this.m_lstOutPacket.size()) ? this.m_lstOutPacket.get(index + 1) : null;
				SGRudpOutPacket curHead = this.m_lstOutPacket.remove(cur);
				
				if(m_oSendingNext instanceof SGRudpOutPacket)
				{
					SGRudpOutPacket curOne = (SGRudpOutPacket)m_oSendingNext;
					if (curHead.equals(curOne))
					{
						m_oSendingNext = nextHead;			
					}
				}
				
				SGAssert.isTrue( SEQ_LE(Packet.hdr.seqSeq + Packet.ulDataLen, m_seqNextSend) );
				SGAssert.isTrue( Packet.hdr.seqSeq + Packet.ulDataLen <= sack.Ack[i].seqEnd );
				// Shrinking the block by the removed packet lets the next packet in the same block
				// match at its new start.
				sack.Ack[i].seqBegin = sack.Ack[i].seqBegin + Packet.ulDataLen;
				if (sack.Ack[i].seqBegin == sack.Ack[i].seqEnd)
				{
					i++;	
				}

				if (Packet.hdr.seqSeq == this.m_seqUnack)
				{
					SGAssert.isTrue(SEQ_LE(this.m_seqUnack + Packet.ulDataLen, this.m_seqNextSend) );
					bIsUnack = true ;
					seqUnack = this.m_seqUnack + Packet.ulDataLen;							
					// The head goes through DoAck(seqUnack) after the walk, so its accounting and
					// the fast-retransmit loop are skipped here.
					continue ;
				}
				else
				{
					SGAssert.isTrue( SEQ_GT(Packet.hdr.seqSeq, this.m_seqUnack) );
					SGAssert.isTrue( SEQ_LT(Packet.hdr.seqSeq, this.m_seqNextSend) ) ;
					SGAssert.isTrue( Packet.nCnt > 0 ) ;

					m_lSend -= Packet.ulDataLen;
					lAcked += Packet.ulDataLen; 
					SGAssert.isTrue(m_lSending >= Packet.ulSending);
					m_lSending -= Packet.ulSending ;

					if (Packet.nCnt == 1)
					{
						this.UpdateRTT( Packet ) ;
					}

					this.UpdateCwnd( Packet.ulDataLen ) ;
				}						
					
				// Fast-retransmit the packets still queued before the next one
				for (int index1 = 0; index1 < this.m_lstOutPacket.size(); index1++)
				{
					SGRudpOutPacket eachPack = this.m_lstOutPacket.get(index1);
					// Only packets before the one just sacked, and already sent, count a duplicate
					// ack.
					if (eachPack.equals(nextHead) || SEQ_GE(eachPack.hdr.seqSeq, this.m_seqNextSend))
					{
						break;
					}										
					FastRetransmit(eachPack); 																				
				}												
			}

			if (bIsUnack)
			{
				SGAssert.isTrue(this.m_lstOutPacket.size() > 0);
				DoAck(seqUnack);
			}

			TrySendPacket() ;

			if (nDeletedRet > 3) // trace msg
			{
				__Log__("sacked cnt=" + nDeletedRet + " len=" + lAcked);
			}
		}					

		return nDeletedRet;
	}
	
	/**
	 * Handles the ACK side of an incoming header. bAckOnly is true when the packet carries no
	 * payload; only such pure ACKs count toward fast retransmit of the head. The SACK blocks are
	 * read from inPacket, which holds the whole datagram.
	 */
	private void DoAck(SGRudpHeader hdr, boolean bAckOnly, SGRudpInPacket inPacket) 
	{		
		this.m_lAcksPerTimeout++;											

		// An ack beyond anything sent is ignored entirely, without even refreshing
		// m_lLastRecvTick.
		if ( SEQ_GT(hdr.seqAck, m_seqNextSend) )
		{
			__Log__("failed:ack="+hdr.seqAck+" ns="+m_seqNextSend);
			return ;
		}

		m_lLastRecvTick = System.currentTimeMillis();

		int nSackDrop = 0;

		if ((hdr.sFlags & CF_SACK.value()) == CF_SACK.value())
		{
			SGRudpSACK sack = new SGRudpSACK();
			sack.hdr = new SGRudpHeader(hdr);
			sack.serializeFrom(new SGMemoryStream(inPacket.data, 0, inPacket.nLen, true));
			
			nSackDrop = DoSACK( sack );
		}

		do
		{
			// Probe, keepalive and plain acks are handled separately; a probe ack is acted on only
			// while this side is probing.
			if ( ( hdr.sFlags & ( CF_PROBE.value() | CF_PROBEACK.value() ) ) > 0 )
			{
				if((hdr.sFlags & CF_PROBE.value()) == CF_PROBE.value())
				{
					__Log__("WinProbe");
					SocketSendWinProbeAck();				
				}
				else if (this.m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable)
				{
					__Log__("WinProbe Ack");
											
					// Once the window holds at least one segment, probing ends and sending is
					// rewound to the head, with flight and duplicate counts cleared, as after a
					// timeout.
					if (this.m_lAdvSendWnd >= m_nMSS)
					{
						DisableTimer(TM_TYPE.TM_WINPROBE.ordinal());				
						if(this.m_seqUnack != this.m_seqNextSend)
						{
							EnableTimer(TM_TYPE.TM_REXMT.ordinal());
						}
						this.m_lSending = 0;
						int index = 0;
						SGRudpOutPacket nextPack = this.m_lstOutPacket.isEmpty() ? null : this.m_lstOutPacket.get(index);
						this.m_oSendingNext = nextPack;
										
						for(; index < this.m_lstOutPacket.size();)
						{
							SGRudpOutPacket Packet = this.m_lstOutPacket.get(index++);
							if (Packet.hdr.seqSeq == this.m_seqNextSend)
							{
								break ;
							}											
							SGAssert.isTrue(SEQ_LT(Packet.hdr.seqSeq, this.m_seqNextSend));
							Packet.ulSending = 0;  
							Packet.ulDupAcks = 0;
						}
									
						TrySendPacket() ;
									
						break ;
					}
				}
			}
			else if ( ( hdr.sFlags & ( CF_KA.value() | CF_KAS.value() ) ) > 0 )
			{
				if((hdr.sFlags & CF_KA.value()) == CF_KA.value())
				{
					__Log__("KA");
					SocketSendKAs();
				}
				else
				{
					__Log__("KAs");
				}
			}
			else
			{
				// A new cumulative ack advances the queue; a pure ack repeating m_seqUnack counts
				// as a duplicate for the head.
				if ( SEQ_GT(hdr.seqAck, this.m_seqUnack) )
				{
					DoAck( hdr.seqAck );
				}
				else if (hdr.seqAck == this.m_seqUnack)
				{
					if (bAckOnly == true)
					{
						if(this.m_lstOutPacket.size() > 0)
						{
							SGRudpOutPacket Packet = this.m_lstOutPacket.get(0);
							FastRetransmit( Packet ) ;
						}							

						UpdateCwnd( m_nMSS * nSackDrop ) ;	
						
						TrySendPacket() ;
					}
				}
				else if ( nSackDrop == 0 ) 
				{
					__Log__("Ack < m_ulUnaSeq: seq="+hdr.seqSeq+" ack="+hdr.seqAck+" unack="+this.m_seqUnack);
					UpdateCwnd( m_nMSS) ;	
					TrySendPacket() ;						
				}
			}
		} while (false);
	}
	
	
	/**
	 * Removes every queued packet ending at or before seqAck, samples RTT from those sent once,
	 * returns their ulSending to m_lSending and moves m_oSendingNext past them. Caller ensures the
	 * queue is non-empty and seqAck is not beyond m_seqNextSend.
	 */
	private void DoAck(/*unsigned int */long seqAck) 
	{		

		m_nRexmtCnt = 0;

		SGAssert.isTrue( SEQ_LE( seqAck, this.m_seqNextSend ) );
		SGAssert.isTrue( this.m_lstOutPacket.size() > 0);

		long lAcked = 0;
		SGRudpOutPacket Packet;
		if(m_oSendingNext instanceof SGRudpOutPacket)
		{
			SGRudpOutPacket curOne = (SGRudpOutPacket)m_oSendingNext;
		}
		while ( this.m_lstOutPacket.size() > 0 )
		{
			int head = 0 ;
			SGRudpOutPacket nextPack = null;
			Packet = this.m_lstOutPacket.get(head++);

			if (head < this.m_lstOutPacket.size())
			{
				nextPack = this.m_lstOutPacket.get(head);
			}
			SGRudpOutPacket curPack = Packet;
			if (SEQ_GE(Packet.hdr.seqSeq, seqAck))
			{
				break ;
			}

			SGAssert.isTrue( SEQ_LE(Packet.hdr.seqSeq + Packet.ulDataLen, seqAck) ) ;
			
			this.m_lstOutPacket.remove(0);							

			SGAssert.isTrue( SEQ_LT(Packet.hdr.seqSeq, this.m_seqNextSend) );
			SGAssert.isTrue( Packet.nCnt > 0 );						

			if (Packet.nCnt == 1)
			{
				this.UpdateRTT( Packet ) ;
			}

			lAcked += Packet.ulDataLen; 
			SGAssert.isTrue(this.m_lSending >= Packet.ulSending);
			this.m_lSending -= Packet.ulSending ;
			
			if(m_oSendingNext instanceof SGRudpOutPacket)
			{
				SGRudpOutPacket curOne = (SGRudpOutPacket)m_oSendingNext;
				if (curOne.equals(curPack))
				{						
					m_oSendingNext = nextPack;						
				}
			}
			
		}

		m_i64AckRecvTotal = new SGInt64( m_i64AckRecvTotal.valueOfInt64() + lAcked);
		this.m_lSend -= lAcked;
		
		// Newly acked bytes use up the advertised window unless seqAck is the ack the window was
		// last raised at. Example: window 8192, unack 1000, ack 3000 gives 6192.
		if (seqAck != m_seqUpdateWnd)
		{
			long lLen = seqAck - this.m_seqUnack ;
			if ( lLen < this.m_lAdvSendWnd )
			{
				this.m_lAdvSendWnd -= lLen ;
			}
			else
			{
				this.m_lAdvSendWnd = 0 ;
			}
		}

		if (this.m_lstOutPacket.size() == 0)
		{
			SGAssert.isTrue( this.m_lSend == 0 ) ;
			SGAssert.isTrue( this.m_lSendWnd >= this.m_lAdvSendWnd ) ;						
		}
		else
		{
			SGAssert.isTrue( this.m_lstOutPacket.get(0).hdr.seqSeq == seqAck ) ;
		}
	
		if (this.m_lstOutPacket.size() == 0)
		{
			if (this.m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable)
			{
				DisableTimer(TM_TYPE.TM_REXMT.ordinal());
			}

			if (this.m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable)
			{
				DisableTimer(TM_TYPE.TM_WINPROBE.ordinal());
			}

			// When the queue empties during closing, the state moves on and the method returns
			// before m_seqUnack, cwnd and the send path below are updated.
			if (this.m_eStatus == SS_FIN_WAIT_1 )
			{
				SetStatus("RUDP", SS_FIN_WAIT_2);
				return ;							
			}
			else if(this.m_eStatus == SS_CLOSING)
			{
				SetStatus("RUDP", SS_TIME_WAIT);							
				SetTimeWait(WAIT_2MSL);
				return ;
			}
			else if(this.m_eStatus == SS_LAST_ACK)
			{
				SetStatus("RUDP", SS_TIME_WAIT);
				SetTimeWait(WAIT_REMOVE);
				return ;
			}
		}

		// Recovery ends once the cumulative ack reaches the point recorded when it began.
		if (!this.m_bNoRecover && SEQ_GE(seqAck, m_seqRecover))
		{
			this.m_bNoRecover = true ;
		}

		this.UpdateCwnd( lAcked ) ;

		this.m_seqUnack = seqAck ;

		if (this.m_oSendingNext != null)
		{
			SGAssert.isTrue(this.m_lstOutPacket.size() > 0);
		}

		TrySendPacket() ;
			
		if ( m_bOnSend && CanAdd() && (this.m_eStatus == SS_ESTABLISHED) )
		{
			this.m_bOnSend = false ;
			this.OnRudpSend(RUDP_E_SUCCESS);
		}

		if (this.m_seqUnack == this.m_seqNextSend)
		{
			SGAssert.isTrue(this.m_lSend == 0 ) ;
			SGAssert.isTrue(this.m_lSending == 0 ) ;

			if (this.CanAdd() )
			{
				if ( this.m_eStatus == SS_ESTABLISHED )
				{
					m_bOnSend = false;
					OnRudpSend(RUDP_E_SUCCESS);
				}								
			} 
			else if (this.m_lAdvSendWnd >= this.m_nMSS)
			{				
				SGAssert.isTrue( this.m_bOnSend == true );
				SGAssert.isTrue( this.m_seqUnack != this.m_seqNext );
				SGAssert.isTrue( this.m_lstOutPacket.size() > 0 );							
			} 
			
			this.DisableTimer( TM_TYPE.TM_REXMT.ordinal() ) ;
						
			
			if (this.m_lstOutPacket.size() == 0)
			{
				SGAssert.isTrue( this.m_oSendingNext == null );
			}
			else
			{
				SGAssert.isTrue( this.m_oSendingNext != null );
			}
			
			// With everything acked, a window below one segment starts probing; an empty queue
			// with room starts the idle timer instead.
			if ( this.m_lAdvSendWnd < this.m_nMSS )
			{
				this.EnableTimer( TM_TYPE.TM_WINPROBE.ordinal() ) ;
			}
			else if ( this.m_lstOutPacket.size() == 0 )
			{
				SGAssert.isTrue( this.m_lAdvSendWnd <= this.m_lSendWnd );
				this.EnableTimer( TM_TYPE.TM_IDLE.ordinal() ) ;
			}
		}
		else if (this.m_lstOutPacket.size() > 0 )
		{
			Packet = this.m_lstOutPacket.get( 0 ) ;
			// The new head is resent early if its last send is already older than rto, and the
			// retransmit timer counts from its latest send.
			if ( SEQ_LT( Packet.hdr.seqSeq , this.m_seqNextSend ) )
			{
				if (System.currentTimeMillis() - Packet.ulLastTS >= m_rto)
				{
					this.SocketSendPacket(Packet);
				}
			}	

			this.m_arrTM[TM_TYPE.TM_REXMT.ordinal()].dwTS =  Packet.ulLastTS;
					
			if ( m_bOnSend && CanAdd() && (this.m_eStatus == SS_ESTABLISHED) )
			{
				this.m_bOnSend = false ;
				this.OnRudpSend(RUDP_E_SUCCESS);
			}			
		}					
	}
	
	
	/**
	 * Returns null when the packet was consumed (delivered in order or stored out of order) and
	 * returns it otherwise, for duplicates, out-of-window data or already-held data. Every call
	 * refreshes m_lLastRecvTick, and every path acknowledges.
	 */
	private SGRudpInPacket DoData(SGRudpHeader hdr, SGRudpInPacket PacketRef) 
	{	
		boolean isDuplicatedPacket = SEQ_LT(hdr.seqSeq, m_seqRecvNext);
		
		m_lLastRecvTick = System.currentTimeMillis();

		if(isDuplicatedPacket)
		{
			__Log__("Packet Received: "+hdr.seqSeq);
			OnSendAck();
		}
		else if(!CanRecv(hdr.seqSeq))
		{
			OnSendAck();
		}
		else
		{
			SGRudpInPacket inPacket = (SGRudpInPacket)PacketRef;

			// In-order data is delivered, then held packets that have become contiguous are
			// delivered too.
			if ( hdr.seqSeq == m_seqRecvNext )
			{
				m_lLastRecvMM = System.currentTimeMillis();
				PacketRef = null;
				
				m_seqRecvNext += (long)inPacket.nDataLen;
				
				if (m_lstInPacket.size() > 0)
				{
					__Log__("recv seq delayed "+hdr.seqSeq);
				}
				
				HandleInPacket(inPacket);
				// No holes remain, so a plain ACK suffices.
				if (this.m_lstInPacket.size() == 0)
				{
					SocketSendACK();
					return PacketRef;
				}
				
				
				while (this.m_lstInPacket.size() > 0 )
				{
					int nHead = 0 ;
					SGRudpInPacket inPacket1 = this.m_lstInPacket.get(nHead);							

					SGAssert.isTrue( inPacket1 != null ) ;
					SGAssert.isTrue( SEQ_GE( inPacket1.hdr.seqSeq, m_seqRecvNext ) ) ;

					if (inPacket1.hdr.seqSeq == this.m_seqRecvNext)
					{
						inPacket = this.m_lstInPacket.remove(nHead);

						this.m_seqRecvNext += (long)inPacket.nDataLen;

						HandleInPacket(inPacket);
					}
					else
					{
						break;
					}

				}

				if ( !this.m_lstSACK.isEmpty() )
				{
					// Draining contiguous packets leaves m_seqRecvNext at the end of the lowest
					// range, so only that range can have been filled and is dropped.
					SGSACK sack =this.m_lstSACK.get( 0 ) ;	
							
					if ( sack.seqEnd <= this.m_seqRecvNext )
					{
						SGAssert.isTrue( sack.seqEnd == this.m_seqRecvNext );
						this.m_lstSACK.remove( 0 ) ;
					}
				}
			
				OnSendAck();
			}
			else
			{
				if ( !AddInPacket( inPacket ) )
				{
					__Log__("DuplicatedPacket: "+hdr.seqSeq);
				}
				else
				{
					PacketRef = null;
					__Log__("May Lose Data: "+m_seqRecvNext +" Ahead: "+hdr.seqSeq);
				}

				// A SACK is sent even for a duplicate out-of-order packet, repeating the held
				// ranges.
				SocketSendSACK() ;
			}	
		}
		return PacketRef ;
	}
	

	/**
	 * A FIN is acked and advances the close state; the established side also posts
	 * RUDP_E_REMOTE_DISCONNECT. Data goes to the parked list while the user holds the buffer,
	 * otherwise it is appended and may post the receive notice.
	 */
	private void HandleInPacket( SGRudpInPacket Packet )
	{
		boolean bFalse = false;
		if ( ( Packet.hdr.sFlags & CF_FIN.value() ) == CF_FIN.value() )
		{
			SocketSendACK();

			if ( this.m_eStatus == SS_ESTABLISHED )
			{
				this.SetStatus("RUDP" , SS_CLOSE_WAIT ) ;
				this.OnRudpError(RUDP_E_REMOTE_DISCONNECT);
			}
			else if ( this.m_eStatus == SS_FIN_WAIT_1 )
			{
				this.SetStatus("RUDP", SS_CLOSING ) ;
			}
			else if ( this.m_eStatus == SS_FIN_WAIT_2 )
			{
				this.SetStatus("RUDP" , SS_TIME_WAIT ) ;
				this.SetTimeWait(WAIT_2MSL);
			}
			else
			{
				SGAssert.isTrue( false ) ;
			}
		}
		else
		{
			SGAssert.isTrue(Packet.nLen - SGRudpHeader.getSize() > 0);

			if ( m_bRbufLockFlag )
			{
				m_lstInPacketToUser.add(Packet);
			}
			else
			{	
				SGAssert.isTrue(Packet.data != null && Packet.nDataLen > 0 ? true : bFalse);				
				m_sbRbuf = my_realloc((int)this.m_lNoticeLen, Packet.data, Packet.nOffset, Packet.nDataLen);
				this.OnUserRecv(Packet);
				
				// Notify once when enough data is buffered
				if  ( ( this.m_lNoticeLen != 0 ) && ( this.m_bNoticed == false ) && ( this.m_sbRbuf.lDataLen >= this.m_lNoticeLen ) )
				{
					// m_bNoticed stays set until a receive step resets it, so further arrivals do
					// not repeat the notice.
					this.m_bNoticed = true ;
					this.OnRudpRecvNotice(RUDP_E_SUCCESS);
				}											
			}						
		}
	}
	
	/**
	 * Enforces that REXMT never runs together with IDLE or WINPROBE, then enables the timer and
	 * stamps it now; re-enabling an enabled timer restarts its stamp.
	 */
	private void EnableTimer( int nTimer )
	{
		SGAssert.isTrue(nTimer > TM_TYPE.TM_COUNTER_START.ordinal() && nTimer < TM_TYPE.TM_MAX.ordinal()
				&& nTimer != TM_TYPE.TM_TIMER_START.ordinal() ) ;	
		if ( nTimer == TM_TYPE.TM_WINPROBE.ordinal() )
		{
			SGAssert.isTrue( !this.m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable ? true :false);
		}
		else if ( nTimer == TM_TYPE.TM_IDLE.ordinal() )
		{
			SGAssert.isTrue( !this.m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable ? true :false );
		}
		else if ( nTimer == TM_TYPE.TM_REXMT.ordinal() )
		{
			SGAssert.isTrue( !this.m_arrTM[TM_TYPE.TM_IDLE.ordinal()].bEnable ) ;
			SGAssert.isTrue( !this.m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable ? true :false );													
		}

		this.m_arrTM[nTimer].bEnable = true ;
			
		this.m_arrTM[nTimer].dwTS = System.currentTimeMillis();

	}
	
	/**
	 * Clears only the flag; dwTS keeps its value until the next EnableTimer.
	 */
	private void DisableTimer(int nTimer)
	{
		if (!this.m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable && !this.m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable)
		{
			SGAssert.isTrue(nTimer > TM_TYPE.TM_COUNTER_START.ordinal() && nTimer < TM_TYPE.TM_MAX.ordinal()
						&& nTimer != TM_TYPE.TM_TIMER_START.ordinal());										
		}

		this.m_arrTM[nTimer].bEnable = false ;						
	}

	/**
	 * Every datagram passes here: it refreshes m_lLastSendTick, adds the bytes after the header to
	 * the sent total and hands the buffer to the service; the value returned is always nLen.
	 */
	private int sendto(SGRudpHeader hdr, byte[] Buf, int nLen)
	{

		// The header sequence must lie within 65536 of m_seqUnack and not beyond m_seqNextSend.
		SGAssert.isTrue(SEQ_GE(hdr.seqSeq, this.m_seqUnack));
		SGAssert.isTrue(SEQ_LT(hdr.seqSeq, this.m_seqUnack + 65536));
		SGAssert.isTrue(SEQ_LE(hdr.seqSeq, this.m_seqNextSend));

		this.m_lLastSendTick = System.currentTimeMillis();		
		
		this.m_i64RealSendTotal = new SGInt64( this.m_i64RealSendTotal.valueOfInt64() + nLen - SGRudpHeader.getSize() );
			
		m_RudpMgr.sendTo(m_addrForeign.GetAddr(),Buf, 0, nLen);

		return nLen;
	}
	

	/**
	 * The first argument only tags the log line.
	 */
	private void SetStatus(String strFormat, RUDP_STATUS eStatus)
	{
		String strOld = this.LookupRudpStatus(this.m_eStatus) ;
		String strNew = this.LookupRudpStatus(eStatus) ;

		__Log__( "[{0}] Status {1}->{2}" , strFormat , strOld , strNew ) ;

		this.m_eStatus = eStatus ;
	}
	
	/**
	 * Each callback builds a parameter object and hands it to the service's PostCallbackMsg
	 * instead of calling m_Handler directly.
	 */
	protected void OnRudpAccept( final SGRudpError nError)
	{
		SGRudpCallbackAcceptT Param = new 	SGRudpCallbackAcceptT();
		Param.nError = nError ;
		Param.hRudp =m_hRudp;
		Param.oParam = m_oParam;
		Param.lParam = m_lParam;
		// Passes the session's own address object rather than a copy.
		Param.addr =m_addrForeign;
				
		SGMsg msg = new SGMsg();
		msg.message = CALLBACK_TYPE.Callback_OnAccept.value();
		msg.oParam = (Object)Param;
		msg.lParam = 0;
		
		m_RudpMgr.PostCallbackMsg(msg);
	}
	
	protected void OnRudpConnect(SGRudpError nError)
	{
		SGRudpCallbackConnectT Param = new  SGRudpCallbackConnectT();
		
		Param.nError = nError;
		Param.hRudp =m_hRudp;
		
		Param.oParam = m_oParam;
		Param.lParam= m_lParam;
		
		SGMsg msg = new SGMsg();
		
		msg.message =CALLBACK_TYPE.Callback_OnConnect.value();		
		msg.oParam = (Object)Param;
		msg.lParam = 0;
		
		m_RudpMgr.PostCallbackMsg(msg);
	}
	
	//Not Feed but post
	protected void OnRudpRecv(SGRudpError nError, SGRudpInPacket Packet) 
	{		
		// Requires a packet with payload; the packet object itself becomes the callback data.
		SGAssert.isTrue(Packet != null && (Packet.nLen - SGRudpHeader.getSize() > 0));
		
		SGRudpCallbackRecvT Param = new SGRudpCallbackRecvT();
		Param.nError = nError;
		Param.hRudp =m_hRudp;
		Param.Data = Packet;
		Param.oParam	= m_oParam;
		Param.lParam	= m_lParam;
		
		
		
		SGMsg msg = new SGMsg();
		msg.message = CALLBACK_TYPE.Callback_OnRecv.value();		
		msg.oParam= (Object)Param;
		msg.lParam = 0;		
		m_RudpMgr.PostCallbackMsg(msg);
	}
	
	protected void OnRudpRecvNotice(SGRudpError nError)
	{
		// Unlike the other callbacks, it carries no user parameters.
		SGRudpCallbackRecvNoticeT Param = new SGRudpCallbackRecvNoticeT();
		Param.nError = nError;
		Param.hRudp =m_hRudp;
		
		SGMsg msg = new SGMsg();
		msg.message = CALLBACK_TYPE.Callback_OnRecvNotice.value();		
		msg.oParam= (Object)Param;
		msg.lParam = 0;	
		
		m_RudpMgr.PostCallbackMsg(msg);
	}
	
	
	protected void OnRudpSend(SGRudpError nError)
	{
		SGRudpCallbackSendT Param  = new SGRudpCallbackSendT();
		Param.nError = nError;
		Param.hRudp = m_hRudp;
		
		Param.oParam = m_oParam;
		Param.lParam = m_lParam;
		
		// Carries the oSendParam of the latest accepted send0.
		Param.oSendParam = m_oSendParam;
		
		SGMsg msg = new SGMsg();
		msg.message = CALLBACK_TYPE.Callback_OnSend.value();		
		msg.oParam= (Object)Param;
		msg.lParam = 0;
		
		m_RudpMgr.PostCallbackMsg(msg);
	}
	 
	protected void OnRudpError(SGRudpError nError)
	{	
		SGRudpCallbackErrorT Param = new SGRudpCallbackErrorT();
		Param.nError = nError;
		Param.hRudp =m_hRudp;
		Param.oParam = m_oParam;
		Param.lParam= m_lParam;
		
		SGMsg msg = new SGMsg();
		msg.message = CALLBACK_TYPE.Callback_OnError.value();		
		msg.oParam= (Object)Param;
		msg.lParam = 0;
		
		m_RudpMgr.PostCallbackMsg(msg);
	}
	
	/**
	 * Sets up a listening session with an empty remote address; mtu and buffer size are only
	 * stored for GetMTU and GetRecvBuf, so MSS and windows keep their init values. The SYN is
	 * handled by DoInPacket in SS_LISTEN.
	 */
	public boolean accept0(short channel, long hRudp, int backlog, int mtu, int recvBufferSize)
	    {
	    		SGRudpAddrT ra = new SGRudpAddrT();
	    		m_addrForeign.set(ra, channel);
	    		  


	    		m_ID = channel;
	    		m_hRudp = hRudp;
	    		
	    		m_nMTU = mtu;
	    		m_nRecvBuf = recvBufferSize;
	    		m_lLastRecvTick  =  m_lLastSendTick =  System.currentTimeMillis();
	    		

	    		SetStatus("RUDP", SS_LISTEN) ;
	    		m_RudpMgr.SetSocketPrivateTimer(hRudp, RUDP_ENENT.RUDP_EVENT_TICK.ordinal(), 50L, 0, true);

	    		return true;
	    }
 
	    public boolean connect0(SGRudpAddrT remote, short channel, long hRudp, int mtu, int recvBufferSize) 
	    {
	    		// The receive buffer must exceed four MTUs and 1024 bytes, so the advertised
	    		// window is never below one unit.
	    		SGAssert.isTrue(recvBufferSize > mtu * 4);
	    		SGAssert.isTrue(recvBufferSize > 1024);

	    		m_addrForeign.set(remote, channel);
	    		
	    		m_ID 			=channel;
	    		m_hRudp 		=hRudp; 			
	    		
	    		// With mtu 572 this gives the same MSS as init.
	    		m_nMSS 				= mtu - 28 - SGRudpHeader.getSize();
	    		m_lRecvWnd 			=recvBufferSize;
	    		m_lAdvRecvWnd 		=recvBufferSize;
	    		
	    		m_lLastRecvTick  =  m_lLastSendTick =  System.currentTimeMillis();
	    				
	    		m_RudpMgr.SetSocketPrivateTimer(hRudp, RUDP_ENENT.RUDP_EVENT_TICK.ordinal(), 50L, 0, true);

	    		SetStatus("RUDP", SS_SYN_SENT) ;
	    		
	    		// Status is SS_SYN_SENT before the SYN goes out, so a fast reply finds the right
	    		// state.
	    		SendSyn(false);
	    		__Log__("Connect ch={0} h={1} mtu={2} rb={3}", channel, hRudp, mtu, recvBufferSize);
	    		return true;
	    }
	    
	    /**
	     * Accepts data when the window has room or push is set, so the queue may run past the
	     * advertised window, though TrySendPacket still stops at its edge. Data is cut into
	     * MSS-sized packets, e.g. 1200 bytes with MSS 500 become 500, 500 and 200 and take 1200
	     * sequence bytes.
	     */
	    public boolean send0(byte[] buffer, int offset, int len, boolean push, Object oSendParam)
	    {
	    		boolean bResult = false;
	    		
	    		SGAssert.isTrue(buffer != null && len > 0);

	    		if(CanAdd() || push)
	    		{
	    			m_oSendParam = oSendParam;
	    			int nOff = offset;
	    			
	    			 int i;
	    			while( len > 0)
	    			{
	    				if ( m_nMSS > len )
	    				{
	    					i = len;
	    				}
	    				else
	    				{
	    					i = m_nMSS;
	    				}
	    			
	    				AddOutPacket( CF_ACK.value() , buffer, nOff, (int)i ) ;							
	    				nOff += i;
	    				len -= i;
	    			}

	    			if (this.m_lstOutPacket.size() > 0)
	    			{
	    				SGAssert.isTrue(this.m_lstOutPacket.get(0).hdr.seqSeq == this.m_seqUnack);
	    			}

	    			if ( this.m_oSendingNext != null )
	    			{
	    				this.SendPacket() ;							
	    			}

	    			// With room left the send callback is posted at once; otherwise m_bOnSend
	    			// defers it to the ack and window-update paths.
	    			if (CanAdd() )
	    			{	
	    				m_bOnSend = false ;
	    				this.OnRudpSend(RUDP_E_SUCCESS);
	    			}
	    			else
	    			{
	    				// A Java assert, checked only when assertions are enabled.
	    				assert this.m_seqUnack != this.m_seqNextSend;
	    				m_bOnSend = true ;
	    			}
	    			bResult = true;
	    		}
	    		else
	    		{
	    			// A rejected send still sets m_bOnSend, so a send callback arrives once the
	    			// window opens.
	    			m_bOnSend = true ;
	    		}
    		
	    		return bResult ;
	    }
	    
	    /**
	     * Only one receive can be posted at a time; a second call while a threshold is pending
	     * fails. A zero threshold is traced but still returns true and posts nothing.
	     */
	    public boolean postReceive0(int noticeLen)
	    {
	    		boolean bResult = true;

	    		if(this.m_lNoticeLen > 0)
	    		{
	    			m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
							Thread.currentThread().getStackTrace()[2].getMethodName(),
							Thread.currentThread().getStackTrace()[2].getLineNumber());
	    			bResult = false;
	    		} 
	    		else
	    		{
	    			this.m_lNoticeLen = noticeLen ;
	    		
	    			if (this.m_lNoticeLen == 0)
	    			{
	    				m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
								Thread.currentThread().getStackTrace()[2].getMethodName(),
								Thread.currentThread().getStackTrace()[2].getLineNumber());
	    			}
	    			else if (this.m_bRbufLockFlag == false && this.m_sbRbuf.lDataLen >= this.m_lNoticeLen)
	    			{
	    				this.m_bNoticed = true ;
	    				this.OnRudpRecvNotice( RUDP_E_SUCCESS ) ;
	    			}
	    		}
	    		return bResult;
	    }
	    
	    /**
	     * Chooses the close by state: opening or listening sessions and aborted ones close and are
	     * scheduled for removal; an open side sends FIN and waits; a closed or already-closing
	     * session is traced and returns false.
	     */
	    public boolean close0() 
	    {
	    		boolean bResult = false;
	    		
	    		if ( this.m_eStatus == SS_CLOSED )
	    		{
	    			m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
							Thread.currentThread().getStackTrace()[2].getMethodName(),
							Thread.currentThread().getStackTrace()[2].getLineNumber());
	    		}
				else if ( m_eStatus == SS_LISTEN || 
							this.m_eStatus == SS_SYN_SENT || 
							this.m_eStatus == SS_SYN_RCVD_PASSIVE ||
							this.m_eStatus == SS_SYN_RCVD_ACTIVE) 
				{
					this.SetStatus("RUDP", SS_CLOSED) ;
					this.SetTimeWait(WAIT_REMOVE) ;
					bResult = true;
				}
				else if ( m_eStatus == SS_ESTABLISHED ) 
				{
					// SendFin runs before the status changes, so any send callback it triggers
					// still sees SS_ESTABLISHED.
					SendFin();
					this.SetStatus("RUDP", SS_FIN_WAIT_1) ;
					bResult = true;
				}
				else if ( m_eStatus == SS_CLOSE_WAIT ) 
				{
					SendFin();
					this.SetStatus("RUDP", SS_LAST_ACK) ;
					bResult = true;
				}
				else if ( m_eStatus == SS_ABORTED ) 
				{
					this.SetStatus("RUDP", SS_CLOSED) ;
					SetTimeWait(WAIT_REMOVE);
					bResult = true;
				}
				else
				{
					m_RudpMgr.trace_failed( Thread.currentThread().getStackTrace()[2].getFileName(),
							Thread.currentThread().getStackTrace()[2].getMethodName(),
							Thread.currentThread().getStackTrace()[2].getLineNumber());
				}								
	    	   
				return bResult;
	    }
    };
