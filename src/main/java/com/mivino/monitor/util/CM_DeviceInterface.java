/*
 * Shared view of device-tree entries: node kind, parent of type P, children of type C, path and
 * tree-node ID.
 */
package com.mivino.monitor.util;

import com.mivino.monitor.ui.CM_DevNode;

import java.util.ArrayList;

public interface CM_DeviceInterface<P, C> {
    
	static enum DEVICE_NODE_TYPE {
		GROUP,
		DEVICE,
		CHANNEL
	}
	
	ArrayList<C> getChildren();
	
	DEVICE_NODE_TYPE getDeviceNodeType();
	
	P getParent();
	
	String getPath();

	String getTreeNodeID();

    CM_DevNode getTreeNode();
}
