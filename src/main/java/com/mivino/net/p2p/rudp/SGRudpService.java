package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;

/**
 * 定义NetworkService的顶级接口
 */
public interface SGRudpService {

	/**
	 * 绑定服务的监听对象
	 * 
	 * @param listener 监听对象
	 * @return 成功否
	 */
	boolean setListenter(SGRudpServiceListenter listener);

	/**
	 * 启动服务
	 * 
	 * @return 成功否
	 */
	boolean start();

	/**
	 * 停止服务
	 * 
	 * @return 成功否
	 */
	boolean stop();

	/**
	 * 创建Rudp会话
	 * 
	 * @return Rudp会话
	 */
	SGRudpSession createConnect();


	/**
	 * 抛弃已经结束的Rudp资源
	 * 
	 * @param rudp
	 *            要抛弃的Rudp会话
	 * @return 是否成功.
	 */
	boolean dispose(SGRudpSession rudp);

	/**
	 * 是否正在运行
	 * 
	 * @return 是否正在运行
	 */
	boolean isActive();

	/**
	 * 从UDP层接收处理(接收实现)
	 * @param sockaddr UDP地址
	 * @param b 数据
	 * @param off 偏移
	 * @param len 长度
	 */
	void onRecvFrom(SGRudpAddrT sockaddr,byte[] b, int off, int len);
}
