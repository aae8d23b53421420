/*
 * Wraps one SGRudpSockAddr, which pairs an address with a channel id. The copy constructor and
 * both operatorEqual overloads replace the wrapped value with a new SGRudpSockAddr built from the
 * source, so two wrappers do not share one instance. equals and hashCode delegate to the wrapped
 * value, so two wrappers with equal contents compare equal.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.rudp.structs.SGRudpSockAddr;
import com.mivino.util.SGAssert;

public class SGRudpCSockAddr {

	public SGRudpSockAddr m_pAddr;

	public SGRudpCSockAddr() {
		m_pAddr = new SGRudpSockAddr();
	}

	/**
	 * A null rhs leaves m_pAddr null; equals and hashCode treat that as a valid state.
	 */
	public SGRudpCSockAddr(SGRudpCSockAddr rhs) {
		if (rhs != null) {
			m_pAddr = new SGRudpSockAddr(rhs.m_pAddr);
		}
	}

	public SGRudpCSockAddr operatorEqual(SGRudpCSockAddr rhs) {
		// When rhs already equals this, the existing wrapped object is kept rather than copied.
		if (!this.equals(rhs)) {
			m_pAddr = new SGRudpSockAddr(rhs.m_pAddr);
		}
		return this;
	}

	public SGRudpCSockAddr operatorEqual(SGRudpSockAddr rhs) {
		m_pAddr = new SGRudpSockAddr(rhs);
		return this;
	}

	/**
	 * Creates the wrapped address on first use, so set works even after the null-source copy
	 * constructor.
	 */
	public void set(SGRudpAddrT sockaddr, short ChannelId) {
		SGAssert.isTrue(sockaddr != null);

		if (m_pAddr != null) {
			m_pAddr.ChannelId = ChannelId;
			m_pAddr.RudpAddr = sockaddr;
		} else {
			m_pAddr = new SGRudpSockAddr();
			m_pAddr.ChannelId = ChannelId;
			m_pAddr.RudpAddr = sockaddr;
		}

	}

	public SGRudpSockAddr GetSockAddr() {
		return m_pAddr;
	}

	public SGRudpAddrT GetAddr() {
		return m_pAddr.RudpAddr;
	}
	
	public boolean equals(Object obj){
		boolean b = false;
		if (obj instanceof SGRudpCSockAddr){
			SGRudpCSockAddr cSockAddr=(SGRudpCSockAddr)obj;
			b=this.m_pAddr == null ? cSockAddr.m_pAddr == null : this.m_pAddr.equals(cSockAddr.m_pAddr);
		}else{
			b=super.equals(obj);
		}		
		return b;
	}
	
	public int hashCode() {		
		return m_pAddr == null ? 0 : m_pAddr.hashCode()  ;
	}

}
