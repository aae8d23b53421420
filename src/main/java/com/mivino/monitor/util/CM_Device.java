/*
 * A physical device in the monitoring tree, sitting under a device group and owning a list of
 * channels. It keeps identity and status data (ID, name, IP, serial number, intranet flag, status)
 * and builds its path from its parent group. Its hasRequested flag, read by the group's recursive
 * check, tracks which parts of the tree have already been requested.
 */
package com.mivino.monitor.util;

import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.ui.CM_DevNode;

import java.util.ArrayList;

public class CM_Device implements Comparable<CM_Device>, CM_DeviceInterface<CM_DeviceGroup, CM_Channel> {
    
    private long deviceID = 0;
    
    /**
     * New devices start abnormal, so isDeviceNormal and the group's online count treat them as
     * offline until a status is set.
     */
    private CM_Constants.DEV_STATUS deviceStatus = CM_Constants.DEV_STATUS.DEV_ABNORMAL;
    
    private String deviceName;
    private String deviceIP;
    private String deviceSN;
    
    private boolean Intranet = false;
    
    private boolean isLimitedByMonitorNum = true;

	private String path;// 该设备节点在树中的路径

    private ArrayList<CM_Channel> listChannel = new ArrayList<CM_Channel>();

    /**
     * 设备树节点
     */
    private CM_DevNode treeNode = null;

    /**
     * DeviceGroup节点
     */
    private CM_DeviceGroup parent;
    
    /**
     * Public flag, read directly by CM_DeviceGroup.isAllSubRequested and returned by
     * isAllSubRequested here.
     */
    public boolean hasRequested=false;

    public CM_Device(final CM_DeviceGroup parentNode, final long deviceID,
                     final String deviceName) {
        this.parent = parentNode;
        this.deviceID = deviceID;
        this.deviceName = deviceName;
        // The path is "group path/name", or just the name without a parent. It is not recomputed
        // by setName or setParent.
        setPath();
    }
    
    public CM_Device(final CM_DeviceGroup parentNode, final long deviceID,
    				final String deviceName, boolean intranet) {
        this.parent = parentNode;
        this.deviceID = deviceID;
        this.deviceName = deviceName;
        this.Intranet = intranet;
        setPath();
    }
    
    public CM_Device(final CM_DeviceGroup parentNode,
    		final ArrayList<CM_Channel> channels, final String name) {
        this.parent = parentNode;
        // Stores the given list itself in place of the default empty list, so later changes to
        // either one are shared.
        this.listChannel =channels;
        this.deviceName = name;
        setPath();
}

    /**
     * 设置父类路径
     */
    private void setPath() {
        if (getParent() == null) {
            path = deviceName;
        } else {
            path = getParent().getPath() + "/" + deviceName;
        }
    }

    /**
     * 设置设备名称
     *
     * @param deviceName
     */
    public void setName(final String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * 重写设备名称输出格式
     */
    @Override
    public String toString() {
        return deviceName;
    }

    public CM_Constants.DEV_STATUS getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(CM_Constants.DEV_STATUS deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public boolean isDeviceNormal() {
    	return CM_Constants.DEV_STATUS.DEV_NORMAL == this.deviceStatus; 
    }

    public String getDeviceIP() {
        return deviceIP;
    }

    public void setDeviceIP(String deviceIP) {
        this.deviceIP = deviceIP;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public boolean isIntranet() {
        return Intranet;
    }

    public void setIntranet(boolean Intranet) {
        this.Intranet = Intranet;
    }

	@Override
	public ArrayList<CM_Channel> getChildren() {
		return listChannel==null?listChannel:listChannel;
	}

	@Override
	public DEVICE_NODE_TYPE getDeviceNodeType() {
		return DEVICE_NODE_TYPE.DEVICE;
	}

	@Override
	public CM_DeviceGroup getParent() {
		return parent;
	}

	@Override
	public String getPath() {
		return path;
	}

    @Override
    public int compareTo(CM_Device another) {
        return 0;
    }
    
    public long getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(long deviceID) {
        this.deviceID = deviceID;
    }

    public void setParent(CM_DeviceGroup parent) {
        this.parent = parent;
    }
    
    /**
     * Scans the list in order and returns the first channel with a matching ID, or null when none
     * matches.
     */
    public CM_Channel getChannelByID(final long channelID) {
    	CM_Channel channel = null;
    	for(CM_Channel c : listChannel) {
    		if (channelID == c.getID()) {
    			channel = c;
    			break;
    		}
    	}
    	return channel;
    }
    
    /**
     * This overload is used only when the argument's static type is CM_Device; collections calling
     * equals(Object) still compare identity.
     */
    public boolean equals(CM_Device others) {
        return this.deviceID == others.getDeviceID();
    }

	public boolean isLimitedByMonitorNum() {
		return isLimitedByMonitorNum;
	}

	public void setLimitedByMonitorNum(boolean isLimitedByMonitorNum) {
		this.isLimitedByMonitorNum = isLimitedByMonitorNum;
	}

	@Override
	public String getTreeNodeID() {
		// Device 7 gives "7_device". Unlike channel tree-node IDs, this one does not include the
		// parent.
		return String.format("%d_device", this.getDeviceID());
	}

	@Override
	public CM_DevNode getTreeNode() {
		return this.treeNode;
	}
	
	public boolean isAllSubRequested(){
		return this.hasRequested;
	}

	public boolean isParentRequested(){
		// A device with no group counts as having its parent requested. Otherwise the parent group
		// must report all its subgroups and devices requested.
		boolean result = true;
		if(this.parent!=null){
			result=this.parent.isAllSubRequested();
		}
		return result;
	}

}
