/*
 * Keeps a map from channel key to CM_VideoInfos and manages each entry's lifetime.
 * iniChannelConnect builds an entry with its handler, decoder and a decode thread chosen by key;
 * clearRes and delInfos tear it down; uninitialize empties the map and stops the worker threads.
 * Entry creation, removal and listener removal take the decode thread's locker, and recording
 * state is guarded by each entry's recordingLock. Frames pass through pushVideoData into the
 * decoder's list and, depending on recording state, into the recorder queue. Connect, disconnect,
 * error and data events are forwarded to every listener of the channel.
 */
package com.mivino.monitor.center.videomgr;

import android.util.Log;

import com.mivino.ioframe.IOHandler;
import com.mivino.ioframe.IOService;
import com.mivino.ioframe.IOSession;
import com.mivino.ioframe.IOSessionType;
import com.mivino.monitor.center.outlet.CM_CenterController;
import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.monitor.util.CM_Channel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CM_VideoService {
	private String tag = "CM_VideoService";
  //io service
  private IOService ioService;
  
  //MultipleThread
  private CM_MultipleThread workThread;  
  /**
   * This is a plain HashMap. Only addListener and removeListener synchronize on this object; entry
   * creation and removal hold the entry's decode-thread locker instead.
   */
  private final HashMap<Long, CM_VideoInfos> videoInfos = new HashMap<Long, CM_VideoInfos>();

	//application
  private CM_CenterController application;
  
	public CM_VideoService(CM_CenterController cmCenterController) {
		application = cmCenterController;
	}

  /** 
   * initialize it. 
   */
	public void initialize(int threadCount) {
		// Must run before iniChannelConnect, which asks workThread to pick a decode thread.
		workThread = new CM_MultipleThread(this);
		workThread.start(threadCount);
  }

  /** 
   * uninitialize it. 
   */
  public void uninitialize(){
    // Each entry is torn down while its decode thread's locker is held. The map is then cleared
    // and the worker threads are stopped.
    Set<Map.Entry<Long, CM_VideoInfos>> entrys = videoInfos.entrySet();
    Iterator<Map.Entry<Long, CM_VideoInfos>> it = entrys.iterator();
    while (it.hasNext())
    {
      CM_VideoInfos videoInfo = it.next().getValue();
      CM_ThreadDecode threadDecode = videoInfo.threadDecode;
      if( threadDecode != null )
          threadDecode.locker.lock();
      try {
      videoInfo.listeners.clear();
      if( videoInfo.handler != null )
      {
          videoInfo.handler.stop();
      }
      videoInfo.threadDecode = null;
      videoInfo.handler = null;
      videoInfo.listeners = null;
      videoInfo.connectInfo = null;
      videoInfo.caller = null;
      videoInfo.videoDecoder = null;
      // Removing through the iterator is what allows removal during iteration without a
      // ConcurrentModificationException.
      it.remove();
      } finally {
          if( threadDecode != null )
              threadDecode.locker.unlock();
      }
    }
    videoInfos.clear();
    workThread.stop();
  }

  /** 
   * add listener to videoRes
   */
  public synchronized void addListener(long key, CM_VideoManagerListener listener){
	  // Does nothing for an unknown key, and ignores a listener that is already registered, so
	  // each listener appears once per channel.
	  if( videoInfos.get(key) != null){
	      CM_VideoInfos video = videoInfos.get(key);
	      if( !video.listeners.contains(listener) ) {
	        	Log.i("", "add channel key ");
	        	video.listeners.add(listener);
	        }
	  }
  }

  /** 
   * remove listener from videoRes 
   */
  public synchronized void removeListener(long key, CM_VideoManagerListener listener){
	  if( videoInfos.get(key) != null)
      {
	      CM_VideoInfos video = videoInfos.get(key);
	      if( video.listeners.contains(listener) )
	      {
	    	  // Removal happens under the same locker that guards creating and deleting the entry,
	    	  // when the entry has a decode thread.
	    	  if(videoInfos.get(key).threadDecode != null)
	    	  {
	    		  videoInfos.get(key).threadDecode.locker.lock();
	    		  try{
	    			  video.listeners.remove(listener);
	    		  }finally{
	    			  videoInfos.get(key).threadDecode.locker.unlock();
	    		  } 
	    	  }
	    	  else{
	    		  video.listeners.remove(listener);
	    	  }
	      }
      }
  }
  
  /** 
   * init channel connect  
   * @param channel
   *            device {struct CM_Channel} 
   * @param caller
   *            caller {struct UI_MODULE_ID} 
   * @param listener
   *            adapter {struct CM_VideoManagerListener}
   * @return is channel exist : <code> true </code> is not
   *         				     <code> false</code> is exist
   */
  public boolean iniChannelConnect(CM_Channel channel,  CM_Constants.UI_MODULE_ID caller, CM_VideoManagerListener listener){
	  boolean bRetval;
	  long key=channel.getKey();
      // A new entry gets the caller, its first listener, a handler, a decoder and a decode thread
      // selected by key. It is inserted into the map only while that thread's locker is held.
      if( videoInfos.get(key) == null){
    	  CM_VideoInfos video = new CM_VideoInfos(key);
          video.caller = caller;
          video.listeners.add(listener);
    	  video.handler = new VideoChannelHandler(this, key);
          video.videoDecoder = new VideoDecoder();
          video.threadDecode = workThread.selectThread(key);//start decode thread 
          //add key to list depend on queue
          video.threadDecode.locker.lock();
          try {
        	  videoInfos.put(channel.getKey(), video);
          }
          finally{
        	  video.threadDecode.locker.unlock();
          }
          bRetval = true;
      }
      else{
    	  addListener(key, listener);
    	  bRetval = false;
      }
      return bRetval;
  }
	
	
  /** 
   * clear video res 
   */
  public void clearRes(long key)
  {
	  // Does nothing for an unknown key. After deletion, the entry's decode-thread reference is
	  // dropped even though the entry is already out of the map.
	  CM_VideoInfos infos = videoInfos.get(key);
      if(infos != null){
    	  CM_ThreadDecode threadDecode = infos.threadDecode;
          if( threadDecode != null )
          {
              threadDecode.locker.lock();
              try {
            	  delInfos(infos);
              }
              finally{
                  threadDecode.locker.unlock();
              }
          }
          else{
              delInfos(infos);
          }
          infos.threadDecode = null;
      }
  }
  
  /**
   * Removes the entry from the map, clears its listeners, detaches the key from the decode thread,
   * stops the handler and clears the draw queue; queueRecorder is left as is. If the key is not in
   * the map, it prints a message and leaves the entry untouched.
   */
  public void delInfos(CM_VideoInfos infos) {
      if( videoInfos.containsKey(infos.channel_key) )
      {
          videoInfos.remove(infos.channel_key);
          infos.listeners.clear();
          if( infos.threadDecode != null )
              infos.threadDecode.removeKey(infos.channel_key);
          if( infos.handler != null ){
              infos.handler.stop();
              infos.handler = null;
          }
          infos.connectInfo = null;
          infos.caller = null;
          infos.videoDecoder = null;
          infos.queueWaitDraw.clear();
      }
      else{
    	  System.out.print("videoInfos does nor contains key "+ infos.channel_key);
      }
	}
  
  /** 
	 * gets video connect information
	 */	
	public VideoConnectInfo getConnectInfo(long channelKey) {
		CM_VideoInfos videoInfo = videoInfos.get(channelKey);
		return videoInfo == null ? null : videoInfo.connectInfo; 
	}
	/** 
	 * set video connect information
	 */
	public void setConnectInfo(long channelKey, VideoConnectInfo connectInfo) {
		CM_VideoInfos videoInfo = videoInfos.get(channelKey);
		// Does nothing when the channel has no entry.
		if(videoInfo != null) videoInfo.connectInfo = connectInfo;
	}
	
	//---------------------------------------------------
	public void connectToDevice(long channelKey, long localSeconds){
		CM_VideoInfos res = videoInfos.get(channelKey);
        if( res != null ){
            res.handler.start((int) localSeconds);
        }
	}
	
	//---------------------------------------------------
    public IOSession createTcpSession(IOHandler listener) {
        // The IOService obtained here is stored and later used by destroySession.
        ioService = application.getNetService();
        IOSession retval = ioService.createIOSession(IOSessionType.IST_TCP, listener);
        return retval;
    }
	
	//---------------------------------------------------
	public CM_MultipleThread getWorkThrad() {
        return workThread;
    }

	//---------------------------------------------------
    public void destroySession(IOSession videoSession)
    {
      ioService.destroyIOSession(videoSession);
    }	

	//---------------------------------------------------
	/**
	 * push video data to decoder
	 */
	public void pushVideoData(long channelKey, VideoData videoData) {
		// Frames are ignored when the channel has no entry or no decoder.
		CM_VideoInfos videoInfo = videoInfos.get(channelKey);
		if(videoInfo != null && videoInfo.videoDecoder != null) {
			boolean isNewKey = videoData.isKey;
			// On a key frame, the decoder is opened if it is closed, or closed and reopened if the
			// size changed. For example, with a decoder at 640x480, a 1280x720 key frame reopens
			// it and records the new width and height.
			if (isNewKey){
				if (!videoInfo.videoDecoder.decoder.isOpen())
					videoInfo.videoDecoder.decoder.open();
				else if (videoData.width != videoInfo.videoDecoder.width
						|| videoData.height != videoInfo.videoDecoder.height) {
					videoInfo.videoDecoder.decoder.close();
					videoInfo.videoDecoder.decoder.open();
				}
				videoInfo.videoDecoder.width = videoData.width;
				videoInfo.videoDecoder.height = videoData.height;
			}

			// Every frame is appended to the decoder list, whether or not it is a key frame.
			videoInfo.videoDecoder.lstVideoDatas.add(videoData);

			//if is recording , add to recorder queue
			
			if(isRecording(channelKey))
			{
			  //add to recorder
	            //non-data return
	            if(videoData.width!=0 &&videoData.height!=0){
	          	  VideoData newData = new VideoData();
		          newData.width  = videoData.width;
		          newData.height = videoData.height;
		          newData.index  = videoData.index;
		          newData.isKey  = videoData.isKey;
		          
		          // The bytes are copied, so the recorder queue never shares an array with the
		          // decoder's list.
		          newData.data = new byte[videoData.data.length];
		          System.arraycopy(videoData.data, 0, newData.data, 0, videoData.data.length);
		          videoInfo.queueRecorder.offer(newData);
	            }
	            else{
	            	Log.e(CM_VideoService.this.tag, "height error");
	            }
			}
			else
			{
				// While not recording, the queue is cleared on each key frame and holds only a
				// copy of that frame, so a recording that starts later finds the latest key frame
				// already queued.
				if(videoData.isKey)
				{
					videoInfo.queueRecorder.clear();
					VideoData newData = new VideoData();
					newData.width  = videoData.width;
					newData.height = videoData.height;
					newData.index  = videoData.index;
					newData.isKey  = videoData.isKey;
						          
					newData.data = new byte[videoData.data.length];
					System.arraycopy(videoData.data, 0, newData.data, 0, videoData.data.length);
					videoInfo.queueRecorder.offer(newData);
				}
			}
		}
	}

	//---------------------------------------------------
	public void onChannelConnectResponse(int errCode, CM_Channel channel, CM_Constants.UI_MODULE_ID caller, IOSession session)
	{
		CM_VideoInfos videoInfo = videoInfos.get(channel.getKey());

		if(videoInfo != null){
			//for all listen
			for(int i = 0; i < videoInfo.listeners.size(); i++){
				videoInfo.listeners.get(i).onChannelConnectResponse(errCode, channel.getKey(), channel, caller, session);
			}
		}
	}

	//---------------------------------------------------
	public void onChannelDisconnetResponse(Long key, int errCode, CM_Constants.UI_MODULE_ID caller)
	{
		CM_VideoInfos videoInfo = videoInfos.get(key);

		if(videoInfo != null){			
			//for all listen
			for(int i = 0; i < videoInfo.listeners.size(); i++){
				videoInfo.listeners.get(i).onChannelDisconnetResponse(errCode, key, caller);
			}
		}
	}
	//--------------------------------------------------
	public void onChannelError(Long channelKey, VidoeError error) {
		CM_VideoInfos videoInfo = videoInfos.get(channelKey);
		if(videoInfo != null){
			//for all listen
		  for(int i = 0; i < videoInfo.listeners.size(); i++){
			  videoInfo.listeners.get(i).onChannelError(channelKey, error);
		  }
	  }
	}
	
	//--------------------------------------------------
	public void onNotifyVideoData(long channelKey, VideoData vData) {
		CM_VideoInfos videoInfo = videoInfos.get(channelKey);
		if(videoInfo != null){
			//for all listen
		  for(int i = 0; i < videoInfo.listeners.size(); i++){
			  videoInfo.listeners.get(i).onNotifyVideoData(channelKey, vData);
		  }
		}
	}
	
	//---------------------------------------------------
	public CM_VideoInfos getVideoInfos(long key)
	{
		return videoInfos.get(key);
	}
	
	/**
	 * Returns true only when the listener is registered, connection info exists and this listener
	 * is the only one. With no connection info, the entry is cleared at once. With several
	 * listeners, this listener immediately gets a success disconnect callback and is removed. For
	 * example, with two listeners, the first call returns false and a later call for the remaining
	 * listener returns true.
	 */
	public boolean isNeedDisconnectChannel(long key, CM_VideoManagerListener listener, CM_Constants.UI_MODULE_ID caller)
	{
	    	boolean bIsNeedDisconnect = false;
	    	//for all 
        CM_VideoInfos videoInfo = videoInfos.get(key);
	      if( videoInfo != null )
        {
          if( videoInfo.listeners.contains(listener) )
          {
            if(videoInfo.connectInfo == null ){
              clearRes(key);
            }
            else{
            	if( videoInfo.listeners.size() > 1 ){
            		listener.onChannelDisconnetResponse( CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS), key, caller);
            		removeListener(key, listener);
            	}
            	else
            		bIsNeedDisconnect = true;
            }
          }
        }	      
	      return bIsNeedDisconnect;
	}
	
	
	//---------------------------------------------------
	public int getInfosSize()
	{
		return videoInfos.size();
	}
	
	//---------------------------------------------------
	public CM_ThreadDecode getThreadDecode(long channelKey)
	{
		// Returns null when the channel has no entry.
		CM_VideoInfos infos =videoInfos.get(channelKey);
		if(infos == null)
		{
			System.out.print(tag + "getThreadDecode infos==null");
			return null;
		}else
		{
			return infos.threadDecode;
		}
		
	}
	
	public boolean isRecording(long key)
	{
	  // An unknown key counts as not recording.
	  CM_VideoInfos recInfos=getVideoInfos(key);
	  if(recInfos != null)
	  {
	    synchronized(recInfos.recordingLock)
	    {
	      return recInfos.isRecording;
	    }
	  }else
	  {
      return false;
    }
	}
	public void startRecorder(long key, String filePath)
	{
    CM_VideoInfos recInfos=getVideoInfos(key);
    if(recInfos != null)
    {
      synchronized(recInfos.recordingLock)
      {
        // The flag and path are set under the lock. The record thread is started after the lock is
        // released.
        recInfos.isRecording=true;
        recInfos.recordingFilePath=filePath;    
      }
      workThread.startRecordThread(key,filePath);
    }
	}
	public void stopRecorder(long key)
	{
		    CM_VideoInfos recInfos=getVideoInfos(key);
        if(recInfos != null)
        {
          synchronized(recInfos.recordingLock)
          {
          	// Acts only while recording, so a second stop is a no-op. The record thread is stopped
          	// while the lock is held.
          	if(recInfos.isRecording == true )
          	{
		         workThread.stopRecordThread(key);
		         recInfos.isRecording=false;	
          	}
          }
                    
        }
	}
	
	public String getRecorderFileName(long key)
	{
		CM_VideoInfos recInfos=getVideoInfos(key);
		if(recInfos != null)
        {
			// stopRecorder does not clear the path, so the last file name is still returned after
			// recording stops.
			String strFileName = recInfos.recordingFilePath;
            return strFileName;
        }else
        {	
        	return null;
        }
	}
}
