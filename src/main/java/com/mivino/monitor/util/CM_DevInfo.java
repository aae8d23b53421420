/*
 * A simple tree entry for a device or its channels, holding a name, an optional index, a node type
 * and a list of child entries of its own class. The display name adds index + 1 when an index is
 * set. Only the constructor that takes a name builds the path from the parent's path, and the
 * entry has no tree node or tree-node ID.
 */
package com.mivino.monitor.util;

import com.mivino.monitor.ui.CM_DevNode;

import java.util.ArrayList;

public class CM_DevInfo implements Comparable<CM_DevInfo>, CM_DeviceInterface<CM_DevInfo, CM_DevInfo> {

	private int index = -1;
	private String name = "默认设备";
	private int channel_num;
	private ArrayList<CM_DevInfo> channelList=null;
	private DEVICE_NODE_TYPE id;
	private String path;// 该设备节点在树中的路径
	private CM_DevInfo parent;

	public CM_DevInfo() {
		super();
	}
	
	public CM_DevInfo(int index) {
		super();
		this.index = index;
	}

	public CM_DevInfo(int index, ArrayList<CM_DevInfo> channel) {
		super();
		this.index = index;
		this.channelList = channel;
	}

	public CM_DevInfo(final CM_DevInfo parentNode, final DEVICE_NODE_TYPE type) {
		this.parent = parentNode;
		this.id = type;
	}

	public CM_DevInfo(final CM_DevInfo parentNode,
			final ArrayList<CM_DevInfo> channel, final DEVICE_NODE_TYPE type) {
		this.parent = parentNode;
		this.channelList = channel;
		this.id = type;
	}

	public CM_DevInfo(final CM_DevInfo parentNode,
			final ArrayList<CM_DevInfo> channels, 
			final DEVICE_NODE_TYPE type,
			final String name) {
		this.parent = parentNode;
		this.channelList =channels;
		this.id = type;
		this.name = name;
		setPath();
	}

	public CM_DevInfo(String name) {
		this.name = name;
	}

	public CM_DevInfo(ArrayList<CM_DevInfo> channel, DEVICE_NODE_TYPE type) {
		this.channelList = channel;
		this.id = type;
	}

	@Override
	public String toString() {
		// An index of -1 means none; otherwise the number shown is one-based, so name "Cam" with
		// index 0 gives "Cam1".
		return index >= 0 ? this.name + (index + 1) : this.name;
	}

	public int getChannel_num() {
		return channel_num;
	}

	public void setChannel_num(int channelNum) {
		channel_num = channelNum;
	}

	public ArrayList<CM_DevInfo> getChannelList() {
		return channelList;
	}
	
	@Override
	public ArrayList<CM_DevInfo> getChildren() {
		return channelList;
	}
	
	public void setChannelList(ArrayList<CM_DevInfo> channelList) {
		this.channelList = channelList;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int compareTo(CM_DevInfo another) {
		return 0;
	}

	@Override
	public DEVICE_NODE_TYPE getDeviceNodeType() {
		// Returns null for entries built through constructors that do not take a node type.
		return this.id;
	}
	
	public void setId(DEVICE_NODE_TYPE id) {
		this.id = id;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public CM_DevInfo getParent() {
		return parent;
	}
	
	private void setPath() {
		if (getParent() == null) {
			// Unlike the other node classes, this path starts with "/": a root named "A" with a
			// child "B" gives "/A/B".
			path = "/" + this;
		} else {
			path = getParent().getPath() + "/" + this;
		}
	}

	public void setParent(CM_DevInfo parent) {
		this.parent = parent;
	}

	@Override
	public CM_DevNode getTreeNode() {
		return null;
	}

	@Override
	public String getTreeNodeID() {
		return null;
	}

}
