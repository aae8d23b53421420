/*
 * Holds one video frame as pushed by the channel handler to the video service: key flag,
 * timestamp, size, data type, index, payload and model type.
 */
package com.mivino.monitor.center.videomgr;

import com.mivino.monitor.util.CM_Channel;

/**
 * 存储数据类
 * 
 */

public class VideoData {

    public int index = 0;

    public boolean isKey = false;
    public long time = 0;
    public int width = 0;
    public int height = 0;
    public int datatype = 0;
    public byte[] data = null;

    public CM_Channel.CM_MONITOR_MODEL_TYPE model_type = null;
}
