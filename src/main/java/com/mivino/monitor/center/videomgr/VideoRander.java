/*
 * Pairs an H264Decoder with width, height and index fields and a copy-on-write list of VideoData
 * frames.
 */
package com.mivino.monitor.center.videomgr;

import com.mivino.h264decoder.H264Decoder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoRander {
    int width = 0;
    int height = 0;
    int index = 0;
    H264Decoder decoder = new H264Decoder();

    List<VideoData> lstVideoDatas = new CopyOnWriteArrayList<VideoData>();

}
