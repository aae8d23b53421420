/*
 * Gives every CM_DevManagerListener callback an empty body, so a subclass overrides only the
 * events it needs and can be passed to CM_DevManager.addListener; callbacks left alone simply
 * ignore the result, group, device, status or name they receive.
 */
package com.mivino.monitor.center.devmgr;

import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.util.CM_Channel;
import com.mivino.monitor.util.CM_Device;
import com.mivino.monitor.util.CM_DeviceGroup;

public class CM_DevManagerListenerAdapter implements CM_DevManagerListener {

	@Override
	public void onDevDataReady(int result) {
		
	}

	@Override
	public void onGetGroupByID(int result, CM_DeviceGroup group) {
		
	}

	@Override
	public void onGetDeviceByID(int result, CM_Device device) {
		
	}

	@Override
	public void onNotifyDeviceStatus(CM_Device device, CM_Constants.DEV_STATUS deviceStatus) {
		
	}

	@Override
	public void onNotifyDeviceNameChanged(CM_Device device, String deviceName) {
		
	}

	@Override
	public void onNotifyChannelNameChanged(CM_Channel channel, String channelName) {
		
	}
}
