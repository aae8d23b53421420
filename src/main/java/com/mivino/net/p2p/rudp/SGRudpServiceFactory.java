package com.mivino.net.p2p.rudp;

/**
 * NetworkService工厂，概化了NetworkService的实例化过程。
 */
public interface SGRudpServiceFactory {

	/**
	 * 获取NetworkService服务对象
	 * 
	 * @return NetworkService 服务对象
	 */
	public SGRudpService getService();

}
