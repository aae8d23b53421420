package com.mivino.monitor.center.devmgr;

import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.util.CM_Channel;
import com.mivino.monitor.util.CM_Device;
import com.mivino.monitor.util.CM_DeviceGroup;

//功能数据回调函数。
public interface CM_DevManagerListener {
	// 初始化的时候，所有结构信息准备好了。
	void onDevDataReady(int result);
	
	// 通过查询某一个设备组获得的结果，可能是空组。
	void onGetGroupByID(int result, CM_DeviceGroup group);
	
	// 通过查询某一个设备获得的结果，可能是空设备。
	void onGetDeviceByID(int result, CM_Device device);
	
	// 通知某一个设备状态改。
	void onNotifyDeviceStatus(CM_Device device, CM_Constants.DEV_STATUS deviceStatus);
	
	
	// 通知某一个设备的名字改了。
	void onNotifyDeviceNameChanged(CM_Device device, String deviceName);
	
	// 通知某一个通道的名字改了。
	void onNotifyChannelNameChanged(CM_Channel channel, String channelName);
}
