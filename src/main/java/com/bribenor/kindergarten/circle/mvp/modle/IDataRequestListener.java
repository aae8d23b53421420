package com.bribenor.kindergarten.circle.mvp.modle;

/**
 * 
 * @Description: 请求数据回调接口，被Modle层调用，通常在数据显示的View层实现。
 */
public interface IDataRequestListener {
	/**
	 * 
	 * @Description: 请求数据成功的回调
	 * @param data
	 *            服务器端返回的数据，在处理的时候需要进行装型处理。
	 */
	void loadSuccess(Object data);

}
