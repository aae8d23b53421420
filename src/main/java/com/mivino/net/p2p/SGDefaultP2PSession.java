/*
 * Wraps one SGDefaultP2PService under a session id, together with an event handler and a map of
 * caller attributes. Each peer operation is keyed by remote user name and channel id. It is
 * forwarded to the service only while isActive is true; otherwise it returns false or null without
 * touching the service. DestroyDefaultP2PSession ends that state: it closes all of the service's
 * connections, clears the attributes and drops the service and handler references. After that, the
 * forwarding methods keep answering false or null.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.util.SGAssert;

import java.util.HashMap;

public class SGDefaultP2PSession implements SGP2PSession {

	//--------------------------------------------------------------------------
	public SGDefaultP2PSession(SGP2PService p2pService, int SessionID) {
		m_SessionID = SessionID;
		// The cast means the constructor accepts only SGDefaultP2PService instances; any other
		// SGP2PService implementation throws ClassCastException here.
		m_P2PService = (SGDefaultP2PService) p2pService;
	}

	//--------------------------------------------------------------------------
	public void DestroyDefaultP2PSession() {
		// The guard turns a repeated call into a no-op once the first one has finished, so
		// P2PAllClose and the clearing are not repeated.
		if (isActive) {
			//1.所有的连接
			m_P2PService.P2PAllClose();

			//2.数据
			mapAttribute.clear();
			
			// Every forwarding method tests isActive before using m_P2PService. Clearing it here
			// means they return false or null afterwards instead of reaching the reference nulled
			// two lines below.
			isActive = false;
			// After destruction getId reports 0 and getService returns null.
			m_SessionID = 0;
			m_P2PService = null;
			m_handler = null;
		}
	}

	//--------------------------------------------------------------------------
	public boolean close(String RemoteUser, short ChannelId) {
		boolean ret = false;

		if (false == isActive) {
			ret = false;
		} else {
			ret = m_P2PService.P2PClose(RemoteUser, ChannelId);
		}

		return ret;
	}

	public boolean connect(String RemoteUser, short ChannelId,
			SGP2PRelayInfo[] rsInfo) {
		boolean ret = false;

		if (false == isActive) {
			ret = false;
		} else {
			SGAssert.isTrue(m_P2PService != null);

			// A null relay array is passed with a count of 0; otherwise the count is the array
			// length, so two relays give 2. The last two arguments are always null and 0L from
			// this method.
			if (rsInfo == null) {
				ret = m_P2PService.P2PConnect(RemoteUser, ChannelId, null, 0, null, 0L);
			} else {
				ret = m_P2PService.P2PConnect(RemoteUser, ChannelId, rsInfo, rsInfo.length, null, 0L);
			}
		}

		return ret;
	}

	//--------------------------------------------------------------------------
	public boolean containsAttribute(Object key) {
		return mapAttribute.containsKey(key);
	}

	public Object getAttribute(Object key) {
		return mapAttribute.get(key);
	}

	/**
	 * The attribute methods ignore isActive, so they keep working on the cleared map after
	 * destruction. put returns the value previously stored under the key, or null if there was
	 * none.
	 */
	public Object setAttribute(Object key, Object value) {
		return mapAttribute.put(key, value);
	}

	public Object removeAttribute(Object key) {
		return mapAttribute.remove(key);
	}

	public SGP2PHandler getHandler() {
		return m_handler;
	}

	public int getId() {
		return m_SessionID;
	}

	public byte[] getLocalNetInfo(String RemoteUser, short ChannelId) {
		byte[] szInfo = null;

		if (false == isActive) {
			szInfo = null;
		} else {
			szInfo = m_P2PService.GetLocalNetInfo(RemoteUser, ChannelId);
		}

		return szInfo;
	}

	public SGP2PService getService() {
		return m_P2PService;
	}

	public com.mivino.net.p2p.structs.SGP2PSocketType getSocketType(String RemoteUser, short ChannelId) {
		com.mivino.net.p2p.structs.SGP2PSocketType szType = null;

		if (false == isActive) {

			szType = null;

		} else {
			szType = m_P2PService.GetP2P_SOCKETType(RemoteUser, ChannelId);
		}

		return szType;
	}

	public boolean isActive() {
		return isActive;
	}

	public boolean killTimer(String RemoteUser, short ChannelId, int event) {
		boolean ret;

		if (false == isActive) {
			ret = false;

		} else {
			ret = m_P2PService.P2PKillSocketTimer(RemoteUser, ChannelId, event);
		}
		return ret;
	}

	public boolean killUnrecvTimer(String RemoteUser, short ChannelId) {
		boolean ret;

		if (false == isActive) {
			ret = false;

		} else {
			ret = m_P2PService.P2PKillUnrecvTimer(RemoteUser, ChannelId);
		}
		return ret;
	}

	public boolean killUnsendTimer(String RemoteUser, short ChannelId) {
		boolean ret;

		if (false == isActive) {
			ret = false;

		} else {
			ret = m_P2PService.P2PKillUnsendTimer(RemoteUser, ChannelId);
		}
		return ret;
	}

	public boolean onLocalNetInfoReceived(String RemoteUser, short ChannelId) {
		boolean ret;

		if (false == isActive) {
			ret = false;

		} else {
			ret = m_P2PService.OnLocalNetInfoReceived(RemoteUser, ChannelId);
		}
		return ret;
	}

	public boolean postReceive(String RemoteUser, short ChannelId, int noticeLen) {
		boolean ret;

		if (false == isActive) {
			ret = false;

		} else {
			ret = m_P2PService.P2PPostReceive(RemoteUser, ChannelId, noticeLen);
		}
		return ret;
	}

	public boolean send(String RemoteUser, short ChannelId, byte[] buffer, int offset, int len) {
		boolean ret;

		if (false == isActive) {
			ret = false;

		} else {
			ret = m_P2PService.P2PSend(RemoteUser, ChannelId, buffer, offset, len);
		}
		return ret;
	}

	public boolean setHandler(SGP2PHandler h) {
		m_handler = h;
		// Any earlier handler is replaced; null is accepted and simply stored.
		return true;
	}

	public boolean setRemoteNetInfo(String RemoteUser, short ChannelId, byte[] info, int offset, int len,
			SGP2PRelayInfo[] rsInfo) {

		boolean ret;

		if (false == isActive) {
			ret = false;

		} else {
			// rsInfo.length is read directly here, so unlike connect, this method needs a non-null
			// rsInfo while the session is active.
			ret = m_P2PService.SetRemoteNetInfo(RemoteUser, ChannelId, info, offset, len, rsInfo, rsInfo.length);
		}
		return ret;
	}

	public boolean setTimer(String RemoteUser, short ChannelId, int event, int milliseconds, Object userData, boolean bRepeat) {
		boolean ret;

		if (false == isActive) {
			ret = false;

		} else {
			ret = m_P2PService.P2PSetSocketTimer(RemoteUser, ChannelId, event, milliseconds, userData, bRepeat);
		}
		return ret;
	}

	public boolean setUnrecvTimer(String RemoteUser, short ChannelId, int milliseconds) {
		boolean ret;

		if (false == isActive) {
			ret = false;

		} else {
			ret = m_P2PService.P2PSetUnrecvTimer(RemoteUser, ChannelId, milliseconds);
		}
		return ret;
	}

	public boolean setUnsendTimer(String RemoteUser, short ChannelId, int milliseconds) {
		boolean ret;

		if (false == isActive) {
			ret = false;

		} else {
			ret = m_P2PService.P2PSetUnsendTimer(RemoteUser, ChannelId, milliseconds);
		}
		return ret;
	}

	//--------------------------------------------------------------------------
	/**
	 * 会话的事件处理器
	 */
	private SGP2PHandler m_handler = null;// 默认为空

	private SGDefaultP2PService m_P2PService = null;
	private int m_SessionID = 0;
	
	/**
	 * 当前链接的是否OK
	 */
	volatile boolean isActive = true;

	//SGP2PSession的属性存储
	final HashMap<Object, Object> mapAttribute = new HashMap<Object, Object>();
}
