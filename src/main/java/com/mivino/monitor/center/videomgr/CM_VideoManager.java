/*
 * Sends stakeout start and stop requests and monitor-mode requests over the command channel with
 * action ID 4100, and parses the matching responses that arrive through netEvent. Each request is
 * a CM_Protocol header plus a body, written after 4 reserved bytes. Per-channel bookkeeping,
 * listener fan-out, device connection and recording are delegated to a CM_VideoService created in
 * the constructor. Its worker threads start in the constructor and stop in uninitialize. A
 * successful connect response stores the returned address, session and credentials and starts the
 * device connection before listeners are notified.
 */
package com.mivino.monitor.center.videomgr;

import android.util.Log;

import com.mivino.ioframe.IOSession;
import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.monitor.center.CM_AsyncEventHandlerAdapter;
import com.mivino.monitor.center.CM_Protocol;
import com.mivino.monitor.center.outlet.CM_CenterController;
import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.monitor.util.CM_Channel;
import com.mivino.monitor.util.CM_Device;
import com.mivino.net.SGNetResult;

public class CM_VideoManager extends CM_AsyncEventHandlerAdapter{
	public String tag="CM_VideoManager";
  //video
  private CM_VideoService videoService;   

  //Application
  private CM_CenterController application;
	
	/**
	 * Starts the service with a single worker thread; the other constructor lets the caller choose
	 * the count.
	 */
	public		CM_VideoManager(CM_CenterController app){
		application = app;
		videoService = new CM_VideoService(application);
		videoService.initialize(1);
	}
	
	public CM_VideoManager(CM_CenterController cmCenterController, int threadCount) {
		application = cmCenterController;
		videoService = new CM_VideoService(application);
		videoService.initialize(threadCount);
	}

	public void uninitialize(){
		videoService.uninitialize();
	}
	
	/**
	 * When iniChannelConnect returns false, the channel already has an entry, the listener has
	 * just been attached and success is returned without sending anything. Otherwise the start
	 * request is sent, and the result of sendData is returned.
	 */
	public int ChannelConnect(CM_Channel channel, CM_Constants.UI_MODULE_ID caller, CM_VideoManagerListener listener) {
		assert (null!=channel) && (null != caller) && (null != listener);
		//is need new start channel firstly ??
		//	 if not then only attach user
		if(!videoService.iniChannelConnect(channel, caller, listener)) {
			return CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS);
		}
		else {
			SGMemoryStream stream = new SGMemoryStream();
			stream.init();
			// The first 4 bytes are reserved, so the length handed to sendData is tell() - 4,
			// which covers only the header and body.
			stream.skip(4);
			
			//add head
			CM_Protocol protocol = new CM_Protocol(CM_VideoMgrProtocol.PDU_DVS_CHANNEL_START_STAKEOUT_REQUEST, caller.ordinal());
			protocol.serializeTo(stream);
			
			//add body
			CM_Channel.CM_ChannelID channelID = new CM_Channel.CM_ChannelID(channel);
			channelID.serializeTo(stream);
			stream.writeBool(true);		
			// The first flag is always true; the second is true when the channel is not on the
			// intranet.
			stream.writeBool(channel.isIntranet() == false);
			
			byte[] outData = stream.getData();
			
			//is need start channel
			return application.getCommandChannelHandler().sendData(4100, outData, stream.getOffset(), stream.tell() - 4);		
		}		
  }

	//disconnect
	public void ChannelDisconnect(CM_Channel channel, CM_Constants.UI_MODULE_ID caller, CM_VideoManagerListener listener)
	{
		// Recording is stopped synchronously, before the background thread decides whether the
		// channel must be torn down.
		boolean bIsRecording = application.getVideoManager().isRecording(channel.getKey());
		if(bIsRecording)
		{
			  application.getVideoManager().stopRecorder(channel.getKey());
		}
		
		// Runs on a new thread. A stop request is sent only when isNeedDisconnectChannel reports
		// that this listener is the last one and connection info exists; clearRes then removes the
		// channel's entry.
		new Thread()
		{
		public void run() {
		    if( videoService.isNeedDisconnectChannel(channel.getKey(), listener,  caller))
		    {
		    	SGMemoryStream stream = new SGMemoryStream();
				stream.init();
				stream.skip(4);
				
				//add head
				CM_Protocol protocol = new CM_Protocol(CM_VideoMgrProtocol.PDU_DVS_CHANNEL_STOP_STAKEOUT_REQUEST, caller.ordinal());
				protocol.serializeTo(stream);
				
				//add body
				CM_Channel.CM_ChannelID channelID = new CM_Channel.CM_ChannelID(channel);
				channelID.serializeTo(stream);

				VideoConnectInfo connectInfo = videoService.getConnectInfo(channel.getKey());
				if(connectInfo != null)
				{
					// The auth string from the stored connection info ends the body. When no
					// connection info exists, nothing is sent and clearRes is not called here.
					stream.writeString(connectInfo.getAuthString());
					application.getCommandChannelHandler().sendData(4100, stream.getData(), stream.getOffset(), stream.tell() - 4);		
					videoService.clearRes(channel.getKey());
				}
		    }
			}
		}.start();
	}
		
	/**
	 * Body layout: device ID, channel ID, ordinal of the current model type, frame rate. The
	 * result of sendData is returned.
	 */
	public int SetConnectModel(CM_Channel channel, CM_Constants.UI_MODULE_ID caller)
	{
		SGMemoryStream stream = new SGMemoryStream();
		stream.init();
		stream.skip(4);
		
		//add head
		CM_Protocol protocol = new CM_Protocol(CM_VideoMgrProtocol.PDU_DVS_SET_MONITOR_MODEL, caller.ordinal());
		protocol.serializeTo(stream);
		
		stream.writeUInt(channel.getParent().getDeviceID());
		stream.writeUInt(channel.getID());
		stream.writeInt(channel.getCurrentModelType().ordinal());
		stream.writeInt(channel.getFrameRate());

		return application.getCommandChannelHandler().sendData(4100, stream.getData(), stream.getOffset(), stream.tell() - 4);		
	}
	
	//video	
	@Override
	public SGNetResult netEvent(IOSession session, int nActionID,
			byte[] data, int offset, int len) {
		// Only action 4100 is handled. Any other action, and any sub-protocol other than the two
		// stakeout responses, returns HR_UNKNOW.
		if(4100 == nActionID)
		{
			SGByteStream stream = new SGByteStream(data, offset, len, true);
			CM_Protocol protocol = new CM_Protocol();
			protocol.serializeFrom(stream);
			
			switch(protocol.getSubProtocal())
			{
				case CM_VideoMgrProtocol.PDU_DVS_CHANNEL_START_STAKEOUT_RESPONSE:
				{
					// The handler gets the bytes that follow the header: the offset moves forward
					// and the length shrinks by the number of bytes already read.
					return onChannelConnectResponse(protocol, session, stream.getData(), offset + stream.tell(), len - stream.tell());
				}
				case CM_VideoMgrProtocol.PDU_DVS_CHANNEL_STOP_STAKEOUT_RESPONSE:
				{
					return onChannelDisconnectResponse(protocol, session, stream.getData(), offset + stream.tell(), len - stream.tell());
				}
			}
		}
		
		return SGNetResult.HR_UNKNOW;
	}

	@Override
	public void timerEvent(int event, Object data) {
		
	}

	/* handle for network respond */
	private SGNetResult onChannelConnectResponse(CM_Protocol protocol, IOSession session,
			byte[] data, int offset, int len) {
		// Response layout: int error code and channel ID. On success these are followed by session
		// ID, IP, unsigned short port, intranet flag, user name and password.
		SGByteStream stream = new SGByteStream(data, offset, len, true);

		int err_code = stream.readInt();
		Log.i("videoconn", "onChannelConnectResponse result = " + err_code);
		
		CM_Channel.CM_ChannelID channelID = new CM_Channel.CM_ChannelID();
		channelID.serializeFrom(stream);
		
		CM_Device device =  application.getDevManager().getDeviceByID(channelID.getDeviceID());
		// An unknown device, channel or caller module ends handling with HR_SUCCESS, and no
		// listener is notified.
		if(null == device){
			for(int i = offset; i < offset + len; i++){
			}
			return SGNetResult.HR_SUCCESS;
		}
		
		CM_Channel channel =  device.getChannelByID(channelID.getId());
		if(null == channel)		return SGNetResult.HR_SUCCESS;
		
		CM_Constants.UI_MODULE_ID caller = callerOf(protocol);
		if(null == caller)		return SGNetResult.HR_SUCCESS;
									
		if (CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS == CM_DVS_Center_Error.valueOf(err_code)){
			//VIDEO
			String videoSessionId = stream.readString();			
			String ip = stream.readString();
			int port = stream.readUShort();
			//intranet flag
			stream.readBool();
			String userName = stream.readString();
			String password = stream.readString();
			VideoConnectInfo connectInfo = videoService.getConnectInfo(channel.getKey());
			
			// Existing connection info is updated in place. A new object is stored only through
			// setConnectInfo, which ignores keys with no entry.
			if(connectInfo != null)
			{
				connectInfo.setVideoConnectInfo(ip, port, videoSessionId, userName, password);
			}else{
				VideoConnectInfo connect_info = new VideoConnectInfo(ip, port, videoSessionId, userName, password);
				videoService.setConnectInfo(channel.getKey(), connect_info);
			}
			
			// Passing 0 as local seconds starts the channel handler for the stored connection.
			videoService.connectToDevice(channel.getKey(), 0);
		}

		// Listeners are notified for both success and failure codes.
		videoService.onChannelConnectResponse(err_code, channel, caller, session);			
		return SGNetResult.HR_SUCCESS;
  }
	
	/**
	 * Reads the error code, channel ID and one string, then looks up the device and caller. It
	 * returns HR_SUCCESS in every case and notifies no listener.
	 */
	private SGNetResult onChannelDisconnectResponse(CM_Protocol protocol, IOSession session,
			byte[] data, int offset, int len) {
		SGByteStream stream = new SGByteStream(data, offset, len, true);
		
		int err_code = stream.readInt();
		CM_Channel.CM_ChannelID channelID = new CM_Channel.CM_ChannelID();
		channelID.serializeFrom(stream);
		stream.readString();
		CM_Device device=application.getDevManager().getDeviceByID(channelID.getDeviceID());
		if(null == device)	return SGNetResult.HR_SUCCESS;
		device.getChannelByID(channelID.getId());
		
		CM_Constants.UI_MODULE_ID caller = callerOf(protocol);
		if(null == caller)	return SGNetResult.HR_SUCCESS;
		CM_DVS_Center_Error.valueOf(err_code);
		
		return SGNetResult.HR_SUCCESS;
	}
	
	/**
	 * Treats the header's call module number as an ordinal of UI_MODULE_ID. For example, with 3
	 * enum values, module 2 maps to the third value and module 3 or -1 yields null.
	 */
	private static CM_Constants.UI_MODULE_ID callerOf(CM_Protocol protocol) {
		CM_Constants.UI_MODULE_ID[] modules = CM_Constants.UI_MODULE_ID.values();
		long module = protocol.getCallModule();
		if(module < 0 || module >= modules.length) {
			return null;
		}
		return modules[(int) module];
	}
	
	//is recording
	public boolean isRecording(long channelKey) {
		return videoService.isRecording(channelKey);
	}
	public void startRecorder(long channelKey, String recorderFileName){
		videoService.startRecorder(channelKey,recorderFileName);
	}
	public void stopRecorder(long channelKey){
		videoService.stopRecorder(channelKey);
	}
	public String getRecorderFileName(long channelKey){
		return videoService.getRecorderFileName(channelKey);
	}
}
