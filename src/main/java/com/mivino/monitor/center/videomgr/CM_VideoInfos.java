/*
 * Holds the per-channel state that CM_VideoService keeps in its map under the channel key:
 * listeners, decoder and decode thread, draw and recorder queues, connection details and recording
 * flags. The constructor creates the listener list and the two concurrent queues and records the
 * key. Every other reference starts null, and the service fills it in after construction.
 */
package com.mivino.monitor.center.videomgr;

import com.mivino.monitor.center.outlet.CM_Constants;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CM_VideoInfos {
	//channel key
	public long channel_key;

	//connect info
	public VideoConnectInfo connectInfo;

	//caller module
	public CM_Constants.UI_MODULE_ID caller;
	
	//listener
	public ArrayList<CM_VideoManagerListener> listeners;
	
	//wait queue
	public Queue<VideoData> queueWaitDraw;
	
	//recorder queue
	public Queue<VideoData> queueRecorder;
	public Queue<VideoData> queueRecorderEncode;
	
	//VideoDecoder
	public VideoDecoder videoDecoder;
	
	//threadDecode
	public CM_ThreadDecode threadDecode;
	
	//is recording
	public boolean isRecording = false;
	
  //recorder lock
  public byte[] recordingLock = new byte[0];
  public String recordingFilePath = null;
	  
	//channel handler
	public VideoChannelHandler handler;
	
	public long averageDrawTime = 0;//average frame draw time
	public long drawFrameCount = 0;
	public long firstFrameLocalTime = 0L;
	public long firstFrameRemoteTime = 0L;
	public boolean timescaleResetFlag = true;

	public CM_VideoInfos(long channelKey) {
		this.listeners = new ArrayList<CM_VideoManagerListener>();
		// ConcurrentLinkedQueue lets a producer thread offer frames while another thread polls
		// them, without any outside locking.
		this.queueWaitDraw = new ConcurrentLinkedQueue<VideoData>();
		this.queueRecorder = new ConcurrentLinkedQueue<VideoData>();
		queueRecorderEncode = null;
		isRecording = false;
		// This zero-length array is used only as a monitor: CM_VideoService's isRecording,
		// startRecorder and stopRecorder synchronize on it to read or change isRecording and
		// recordingFilePath.
		recordingLock = new byte[0];
		recordingFilePath = null;
		channel_key = channelKey;
	}
}
