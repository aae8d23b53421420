/*
 * A channel of a device in the monitoring tree, holding the channel number, name, parent device
 * and viewing settings (frame rate, stream type, picture model). The parent device supplies the ID
 * used in the channel's key, tree-node ID and path, and isIntranet simply asks the parent. The
 * nested CM_ChannelID packs device ID, channel ID, a type and the stream type for writing to or
 * reading from a byte stream. getDataFlag and setDataFlag pack stream type and model into two
 * bits.
 */
package com.mivino.monitor.util;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;
import com.mivino.monitor.ui.CM_DevNode;

import java.util.ArrayList;

public class CM_Channel implements Comparable<CM_Channel>, CM_DeviceInterface<CM_Device, Object> {
	
	public static class CM_ChannelID implements SGStreamObject {
		private long deviceID = 0;
		private long id = 0;
		private short type = 0;
		private short streamType = (short) CODE_STREAM_TYPE.CST_VICE.ordinal();

		public CM_ChannelID() {
			super();
			deviceID = 0;
			id = 0;
			type = 0;
			// This sets streamType to 0, the CST_MAIN ordinal, replacing the CST_VICE value from
			// the field initializer.
			streamType = 0;
		}
		
		/**
		 * The channel's parent must be set, since the device ID is read from it. The type is
		 * always set to 0.
		 */
		public CM_ChannelID(final CM_Channel channel) {
			super();
			this.deviceID = channel.getParent().getDeviceID();
			this.id = channel.getID();
			this.type = 0;
			this.streamType = (short)channel.getStreamType();
		}
		
		public long getDeviceID() {
			return deviceID;
		}
		public void setDeviceID(long deviceID) {
			this.deviceID = deviceID;
		}
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public short getType() {
			return type;
		}
		public void setType(short type) {
			this.type = type;
		}
		public short getStreamType() {
			return streamType;
		}
		public void setStreamType(short streamType) {
			this.streamType = streamType;
		}

		@Override
		public void serializeFrom(final SGByteStream input) {
			// Fields are read in the same order serializeTo writes them: device ID, channel ID,
			// type, stream type. Changing one side without the other misaligns every later field.
			deviceID = input.readUInt();
			id = input.readUInt();
			type = input.readShort();
			streamType = input.readShort();
		}

		@Override
		public void serializeTo(final SGByteStream output) {
			output.writeUInt(deviceID);
			output.writeUInt(id);
			output.writeShort(type);
			output.writeShort(streamType);
		}
	}
	
	public enum CODE_STREAM_TYPE {
		CST_MAIN,	// 主码流
		CST_VICE	// 副码流
	};
	
	public enum CM_MONITOR_MODEL_TYPE {
		CM_MMT_QCIF,
		CM_MMT_CIF,
	};

    private long channelID = 0;
    private int frameRate = 4;
    private CM_MONITOR_MODEL_TYPE currentModelType =CM_MONITOR_MODEL_TYPE.CM_MMT_QCIF;
    private short streamType = (short) CODE_STREAM_TYPE.CST_VICE.ordinal();

	private String path;// 该设备节点在树中的路径

    /**
     * 通道名称
     */
    private String channelName;

    /**
     * 设备树节点
     */
    private CM_DevNode treeNode = null;

    /**
     * Device节点
     */
    private CM_Device parent;

    public CM_Channel(final CM_Device parentNode, final long channelID,
                     final String channelName) {
        this.parent = parentNode;
        this.channelID = channelID;
        this.channelName = channelName;
        // The path is built once here from the parent's path and this name. Later setName or
        // setParent calls leave it unchanged.
        setPath();
    }

    /**
     * 设置父类路径
     */
    private void setPath() {
        if (getParent() == null) {
            path = channelName;
        } else {
            path = getParent().getPath() + "/" + channelName;
        }
    }

    /**
     * 获得通道ID
     *
     * @return
     */
    public long getID() {
        return channelID;
    }

    /**
     * 设置通道名称
     *
     * @param deviceName
     */
    public void setName(final String deviceName) {
        this.channelName = deviceName;
    }

    /**
     * 重写通道名称输出格式
     */
    @Override
    public String toString() {
        return channelName;
    }

    public long getKey() {
        // Combines both IDs into one number: device 2, channel 5 gives (2 << 16) | 5 = 131077.
        // Keys stay distinct only while channel IDs fit in 16 bits, and equals compares these
        // keys.
        return channelID | (this.parent.getDeviceID() << 16);
    }

    public boolean isIntranet() {
        return this.parent.isIntranet();
    }

    @Override
    public ArrayList<Object> getChildren() {
        return null;
    }

    @Override
    public DEVICE_NODE_TYPE getDeviceNodeType() {
        return DEVICE_NODE_TYPE.CHANNEL;
    }


	@Override
	public CM_Device getParent() {
		return parent;
	}

	@Override
	public String getPath() {
		return path;
	}

    @Override
    public int compareTo(CM_Channel another) {
        return 0;
    }

    public void setParent(CM_Device parent) {
        this.parent = parent;
    }

    public boolean equals(CM_Channel others) {
        return this.getKey() == others.getKey();
    }

	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public CM_MONITOR_MODEL_TYPE getCurrentModelType() {
		return currentModelType;
	}

	public void setCurrentModelType(CM_MONITOR_MODEL_TYPE currentModelType) {
		this.currentModelType = currentModelType;
	}

	public short getStreamType() {
		return streamType;
	}

	public void setStreamType(short streamType) {
		this.streamType = streamType;
	}

    public int getDataFlag() {
        // Bit 1 is set for the main stream and bit 0 holds the model ordinal. Main stream with CIF
        // gives 1 << 1 | 1 = 3, and sub stream with QCIF gives 0.
        return (this.streamType == CODE_STREAM_TYPE.CST_MAIN.ordinal() ? 1 : 0) << 1 | (this.currentModelType.ordinal());
    }

    public void setDataFlag(int dataFlag) {
        // This reverses getDataFlag: any bit above bit 0 selects the main stream, and bit 0 picks
        // QCIF (0) or CIF (1). For example, 3 gives main stream and CIF, and 1 gives sub stream
        // and CIF.
        this.streamType = (short)((dataFlag >> 1) > 0 ? CODE_STREAM_TYPE.CST_MAIN.ordinal() : CODE_STREAM_TYPE.CST_VICE.ordinal());
        int modelType = dataFlag & 1;
        if (modelType == CM_MONITOR_MODEL_TYPE.CM_MMT_QCIF.ordinal()) {
            this.currentModelType = CM_MONITOR_MODEL_TYPE.CM_MMT_QCIF;
        } else if (modelType == CM_MONITOR_MODEL_TYPE.CM_MMT_CIF.ordinal()) {
            this.currentModelType = CM_MONITOR_MODEL_TYPE.CM_MMT_CIF;
        }
    }
    
	@Override
	public String getTreeNodeID() {
		// For example, channel 5 of device 2 gives "2_5_channel"; without a parent, "5_channel".
		if (getParent() == null) {
			return String.format("%d_channel", this.getID());
		}
		return String.format("%d_%d_channel", getParent().getDeviceID(), this.getID());
	}

	@Override
	public CM_DevNode getTreeNode() {
		return this.treeNode;
	}
}
