package com.mivino.net;

import java.net.SocketAddress;

/**
 * 网络会话和连接信道抽象类
 * 
 * <p>
 * <code>SGAbstractNetSocketSession</code> 类是一个抽象类，本身不能实例化，只有衍生类可以。
 * </p>
 */
abstract class SGAbstractNetSocketSession extends SGAbstractNetSession {

	/**
	 * 构造函数.
	 * 
	 * @param service
	 *            宿主服务对象的引用
	 * @param id
	 *            会话ID
	 */
	public SGAbstractNetSocketSession(SGAbstractNetService service, int id) {
		// Sessions of this type are disposed through the socket service's dispose0, not through
		// the RUDP service.
		super(service, id);
	}

	abstract boolean connect0(SocketAddress target, long delay);

	abstract boolean disconnect0();
}
