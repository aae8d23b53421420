/*
 * Tree node whose payload is a device-tree entry: a group, device or channel. It builds its two
 * description texts from that payload and returns the payload typed as CM_DeviceInterface.
 */
package com.mivino.monitor.ui;

import com.mivino.monitor.util.CM_DeviceGroup;
import com.mivino.monitor.util.CM_DeviceInterface;

public class CM_DevNode extends TreeNode {

	public CM_DevNode(TreeNode parent, String oid, CM_DeviceInterface<?, ?> value,boolean isLeaf,
            final int icon,final int exIcon,final int foIcon,final int detailIcon) {
		super(parent, oid, value, isLeaf, icon, exIcon, foIcon, detailIcon);
	}
	
	 
	@Override
	public String getDescription() {
		// When no payload is set this returns a fixed message. Otherwise it returns the payload's
		// toString, which is the name for groups, devices and channels.
		String result = "节点对象为空！";
		if (valueObject != null) {
			result = valueObject.toString();
		}
		return result;
	}

	@Override
	public String getDescription1() {
		// Only groups get a second description, "online/total" over their direct devices; for
		// example, 3 of 5 devices online gives "3/5". Devices, channels and other payloads give an
		// empty string.
		String result = "";
		if(valueObject instanceof CM_DeviceInterface){
			final CM_DeviceInterface<?,?> value = (CM_DeviceInterface<?,?>)valueObject;
			if (value != null) {
				final CM_DeviceInterface.DEVICE_NODE_TYPE devType=value.getDeviceNodeType();
				if(devType==CM_DeviceInterface.DEVICE_NODE_TYPE.GROUP){
					CM_DeviceGroup devGroup = (CM_DeviceGroup)valueObject;
					result = String.format("%d/%d", devGroup.getOnlineSubDeviceCount(),devGroup.getTotalSubDeviceCount());

				}
			}
		}
		return result;
	}

	public void setValue(final CM_DeviceInterface<?, ?> value) {
		this.valueObject = value;
	}
	
	@Override
	public CM_DeviceInterface<?, ?> getValue(){
		CM_DeviceInterface<?, ?> result=null;
		if(valueObject instanceof CM_DeviceInterface){
			result=(CM_DeviceInterface<?, ?>) valueObject;
		}
		return result;
	}
}
