/*
 * Keeps one shared static list of VideoData in a copy-on-write list, so readers iterate a snapshot
 * while other threads add or remove.
 */
package com.bribenor.kindergarten.yst.center.videomgr;

import com.mivino.monitor.center.videomgr.VideoData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CM_VideoDatas {
	public static List<VideoData> lstVideoDatas = new CopyOnWriteArrayList<VideoData>();
}
