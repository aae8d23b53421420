/*
 * A device group in the monitoring tree, holding subgroups and devices in two maps keyed by ID.
 * getChildren flattens both maps into one list and sets this group as each child's parent along
 * the way, so parent links and subgroup paths depend on it being called. The group also counts its
 * direct devices for the "online/total" label. It recursively checks whether every descendant
 * device has been requested.
 */
package com.mivino.monitor.util;

import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.ui.CM_DevNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CM_DeviceGroup implements Comparable<CM_DeviceGroup>, CM_DeviceInterface<CM_DeviceGroup, CM_DeviceInterface<?, ?>> {
    
    private long groupID = -1;
    
	private String path;// 该节点在树中的路径

    private String groupName = "";
    
    private boolean emptyType = false; //是否为空组
    
    private Boolean isRootNode = false;

    /**
     * 设备组map
     */
    private Map<Long, CM_DeviceGroup> deviceGroupMap = new TreeMap<Long, CM_DeviceGroup>();// 子设备群组

    /**
     * 实体设备map
     */
    private Map<Long, CM_Device> deviceMap = new TreeMap<Long, CM_Device>();// 该群组下设备

    /**
     * 设备树节点
     */
    private CM_DevNode treeNode = null;

    /**
     * DeviceGroup节点
     */
    private CM_DeviceGroup parent;
    
    public boolean hasRequested = false;

    public CM_DeviceGroup(final long groupID, final String groupName) {
        this.groupID = groupID;
        this.groupName = groupName;
        setPath();
    }

    public CM_DeviceGroup(final String groupName) {
        // Groups made from a name alone all get ID 1, so they share the tree-node ID "1_group" and
        // are equal under equals.
        this.groupID = 1;
        this.groupName = groupName;
        setPath();
    }

    public Map<Long, CM_DeviceGroup> getDeviceGroupMap() {
        return deviceGroupMap;
    }

    public Map<Long, CM_Device> getDeviceMap() {
        return deviceMap;
    }

    /**
     * 设置群组名称
     *
     * @param groupName
     */
    public void setName(final String groupName) {
        this.groupName = groupName;
    }

	@Override
	public ArrayList<CM_DeviceInterface<?, ?>> getChildren() { 
		// Subgroups come first, then devices, each in ascending ID order because both maps are
		// TreeMaps.
		ArrayList<CM_DeviceInterface<?, ?>> results = new ArrayList<CM_DeviceInterface<?, ?>>();
		for(Map.Entry<Long, CM_DeviceGroup> set : deviceGroupMap.entrySet()) {
			CM_DeviceGroup group =  set.getValue();
			// Setting the parent recomputes this subgroup's own path from this group's path, but
			// not its descendants' paths. Devices only get the parent, and their paths stay as
			// built.
			group.setParent(this);
			results.add(group);
		}
		
		for(Map.Entry<Long, CM_Device> set : deviceMap.entrySet()) {
			CM_Device device =  set.getValue();
			device.setParent(this);
			results.add(device);
		}
		return results;
	}


	@Override
	public DEVICE_NODE_TYPE getDeviceNodeType() {
		return DEVICE_NODE_TYPE.GROUP;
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
    public int compareTo(CM_DeviceGroup another) {
        return 0;
    }
    
    public void setEmptyType(final boolean emptyType){
    	this.emptyType = emptyType;
    }
    
    public boolean isEmptyType(){
    	return this.emptyType;
    }
    
    public long getGroupID() {
		return groupID;
	}

	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}

    public void setParent(final CM_DeviceGroup parent) {
        this.parent = parent;
        setPath();
    }

    /**
     * 设置父类路径
     */
    private void setPath() {
        if (getParent() == null) {
            path = groupName;
        } else {
            path = getParent().getPath() + "/" + groupName;
        }
    }
    
    /**
     * 重写群组名称输出格式
     */
    @Override
    public String toString() {
        return groupName;
    }

    public void setRootNode(final boolean isRootNode) {
        this.isRootNode = isRootNode;
    }

    public boolean isRootNode() {
        return isRootNode;
    }

    public boolean equals(CM_DeviceGroup others) {
        return this.groupID == others.getGroupID();
    }
    
    public void clear() {
    	if (deviceGroupMap != null) {
    		deviceGroupMap.clear();
    	}
    	
    	if (deviceMap != null) {
    		deviceMap.clear();
    	}
    	
    	// Resets the empty-group flag along with both maps. Name, ID, parent and path are kept.
    	emptyType = false;
    }
    
    public int getTotalSubDeviceCount() {
    	int result = 0;
    	// Counts only devices directly in this group, not those in subgroups.
    	if(!deviceMap.isEmpty()){
    		result+=deviceMap.size();
    	}
    	return result;
    }
    
    public int getOnlineSubDeviceCount() {
    	int result = 0;
    	for(Map.Entry<Long, CM_Device> set : deviceMap.entrySet()) {
			CM_Device device =  set.getValue();
			// Only DEV_NORMAL counts as online; any other status, including the default
			// DEV_ABNORMAL, counts as offline.
			if(device.getDeviceStatus() == CM_Constants.DEV_STATUS.DEV_NORMAL){
				result++;
			}
		}
    	return result;
    }
    
	@Override
	public String getTreeNodeID() {
		return String.format("%d_group", this.getGroupID());
	}

	@Override
	public CM_DevNode getTreeNode() {
		return this.treeNode;
	}

	public boolean isAllSubRequested(){
		// Starts true, so a group with no subgroups and no devices counts as fully requested. The
		// group's own hasRequested flag is not read here.
		boolean result = true;
		Iterator<Map.Entry<Long, CM_DeviceGroup>> iterator = deviceGroupMap.entrySet().iterator();
		while(iterator.hasNext())
		{
			final Map.Entry<Long, CM_DeviceGroup> set = iterator.next();
			final CM_DeviceGroup group = set.getValue();
			// Recurses into each subgroup, and the first one not fully requested stops the loop.
			if(!group.isAllSubRequested()){
				result = false;
				break;
			}
		}
		
    	for(final Map.Entry<Long, CM_Device> set : deviceMap.entrySet()) {
			final CM_Device device =  set.getValue();
			// Each device is checked by its flag directly; one unrequested device makes the result
			// false.
			if(!device.hasRequested){
				result = false;
				break;
			}
		}

		return result;
	}
	
	public boolean isParentRequested(){
		boolean result = true;
		if(this.parent!=null){
			result=this.parent.isAllSubRequested();
		}
		return result;
	}

}
