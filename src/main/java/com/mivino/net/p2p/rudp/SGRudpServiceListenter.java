package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;

/**
 * Service-wide events for every session, plus the outgoing transport. sendTo is where datagrams
 * leave through the UDP layer and returns an SGRudpResult. Incoming datagrams enter through
 * SGRudpService.onRecvFrom instead. onRudpAccept also reports the remote address and channel id of
 * a passively opened session, which the other callbacks do not carry.
 */
public interface SGRudpServiceListenter {

	
	/**
	 * onRudpAccept
	 * @param error Error code.
	 * @param hRudp The Rudp session handle.
	 * @param remote Remote address.
	 * @param channel Channel id.
	 */
	void onRudpAccept(final SGRudpError error, final long hRudp, final SGRudpAddrT remote, final short channel);

	/**
	 * onRudpConnect
	 * @param error Error code.
	 * @param hRudp The Rudp session handle.
	 */
	void onRudpConnect(final SGRudpError error, final long hRudp);

	
	/**
	 * onRudpError
	 * @param error Error code.
	 * @param hRudp The Rudp session handle.
	 */
	void onRudpError(final SGRudpError error, final long hRudp);

	
	/**
	 * onRudpRecv
	 * @param nError Error code.
	 * @param hRudp The Rudp session handle.
	 * @param buf Data buffer.
	 * @param off Offset.
	 * @param len Data length.
	 */
	int onRudpRecv(final SGRudpError nError, final long hRudp, final byte[] buf, final int off, final int len);

	/**
	 * onRudpSend
	 * @param error Error code.
	 * @param hRudp The Rudp session handle.
	 */
	public void onRudpSend(final SGRudpError error, final long hRudp);

	
	/**
	 * onRudpTimer
	 * @param hRudp The Rudp session handle.
	 * @param event Timer event.
	 * @param context Context when the timer created.
	 */
	public void onRudpTimer(final long hRudp, final int event, final Object context);

	
	/**
	 * onRudpUnrecvTimer
	 * @param error Error code.
	 * @param hRudp The Rudp session handle.
	 */
	public void onRudpUnrecvTimer(final SGRudpError error, final long hRudp);

	
	/**
	 * onRudpUnsendTimer
	 * @param error Error code.
	 * @param hRudp The Rudp session handle.
	 */
	public void onRudpUnsendTimer(final SGRudpError error, final long hRudp);
	
		
		/**
	 * 通过UDP层发送数据(发送实现)
	 * @param sockaddr UDP地址
	 * @param b 数据
	 * @param off 偏移
	 * @param len 长度
	 */
	public SGRudpResult sendTo(SGRudpAddrT sockaddr,byte[] b, int off, int len);
	

}
