/*
 * Drives live audio listening on a device channel. A start request goes out over the central
 * command channel, and its reply supplies an address, port and auth string; a separate TCP audio
 * session is then opened to that address. After connecting, the session sends the auth string.
 * Once the device accepts the listen task, the session keeps a heartbeat going and passes incoming
 * audio frames to CMAudioPlayer. The one active listen record and the listening flag are shared
 * between the public calls and the network callbacks, guarded by audioLocker. Connect failures and
 * session errors retry on a 3-second timer up to a limit; after that the listen is stopped and a
 * stop request is sent.
 */
package com.mivino.monitor.center.audiomgr;

import android.util.Log;

import com.mivino.ioframe.IOError;
import com.mivino.ioframe.IOHandler;
import com.mivino.ioframe.IOService;
import com.mivino.ioframe.IOSession;
import com.mivino.ioframe.IOSessionType;
import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.monitor.center.CM_AsyncEventHandler;
import com.mivino.monitor.center.CM_Protocol;
import com.mivino.monitor.center.outlet.CM_CenterController;
import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.monitor.util.CM_Channel;
import com.mivino.net.SGNetResult;

import java.net.SocketAddress;
import java.util.Timer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class CM_AudioManager implements CM_AsyncEventHandler, IOHandler{
	/**
	 * Set by createTcpSession and used by destroySession, so a session must have been created
	 * before one can be destroyed.
	 */
	private IOService ioService;

	private final CM_CenterController centerController;
	/**
	 * The single active listen. startListen sets its channel, caller and listener, and the start
	 * reply then sets address, port and auth. It is null when no channel is listened to.
	 */
	private CM_ListenRealTimeData m_pListenRealTimeData = null;
	private final CMAudioPlayer audioPlayer;
	private Timer audioTaskTimer = null;
	private IOSession audioSession = null;
	/**
	 * Counts reConnectToDevice calls. reconnect stops scheduling retries once the count passes 2,
	 * and a successful listen-task reply resets it to 0.
	 */
	private int reconnetNum = 0;
	private String tag = "CM_AudioManager";
	private boolean isListenning = false;
	/**
	 * Lock object guarding m_pListenRealTimeData and isListenning across the public calls and the
	 * session callbacks.
	 */
	private byte[] audioLocker = new byte[0];

	public CM_AudioManager(CM_CenterController centerController) {
		this.centerController = centerController;
		audioPlayer = new CMAudioPlayer();
	} 

	/**
	 * Only command 4100 from the command channel is parsed here. Its CM_Protocol sub-protocol
	 * picks start- or stop-listen handling, and everything else returns HR_UNKNOW.
	 */
	public SGNetResult netEvent(IOSession session, int cmd, byte[] buffer,
			int offset, int len) {
		if(4100 == cmd) {
			SGByteStream is = new SGByteStream(buffer,offset,len,true);
			CM_Protocol protocol = new CM_Protocol();
			protocol.serializeFrom(is);

			switch(protocol.getSubProtocal()) {
			case CM_AudioMgrProtocol.PDU_DVS_DEV_START_LISTEN_RESPONSE:
				return HandleDevStartListenResp(protocol, session, is.getData(), is.tell()+offset, len);
			case CM_AudioMgrProtocol.PDU_DVS_DEV_STOP_LISTEN_RESPONSE:
				return HandleDevStopListenResp(protocol, session, is.getData(), is.tell()+offset, len);
			}
		}

		return SGNetResult.HR_UNKNOW;
	}

	private SGNetResult HandleDevStopListenResp(CM_Protocol protocol, IOSession session, byte[] data, int i, int len) {
		return null;
	}

	/**
	 * Reply layout: int result (non-zero fails), auth string, channel id, target address, unsigned
	 * short port and UDP flag. The reply is accepted only if it names the channel of the pending
	 * listen, so a reply for a channel that has since been replaced is dropped.
	 */
	private SGNetResult HandleDevStartListenResp(CM_Protocol protocol, IOSession session, byte[] buffer, int offset,
			int len) {
		SGByteStream is = new SGByteStream(buffer, offset, len, true);
		int result = is.readInt();
		if(result != 0){
			return SGNetResult.HR_ERROR;
		}
		else{
			String m_strAuth = is.readString();
			CM_Channel.CM_ChannelID channelID =new CM_Channel.CM_ChannelID();
			channelID.serializeFrom(is);
			String m_strObjAddr = is.readString();
			int m_usPort = is.readUShort();
			boolean m_bIsUdp = is.readBool();

			synchronized (audioLocker) {
				if (m_pListenRealTimeData==null||m_pListenRealTimeData.channel==null
						||m_pListenRealTimeData.channel.getID()!= channelID.getId()){
					Log.e(tag, "channel id error channelid = "
							+ (m_pListenRealTimeData == null || m_pListenRealTimeData.channel == null
									? "null" : String.valueOf(m_pListenRealTimeData.channel.getID()))
							+ " channelID'id = "+ channelID.getId());
					return SGNetResult.HR_ERROR;
				}
				m_pListenRealTimeData.m_strAuth =m_strAuth;
				m_pListenRealTimeData.m_strObjAddr =m_strObjAddr;
				m_pListenRealTimeData.m_usPort=m_usPort;
				m_pListenRealTimeData.m_bIsUdp=m_bIsUdp;
				isListenning = true;
			}
			
			// Any previous audio session is destroyed before a new TCP session connects to the
			// address and port from the reply.
			if(audioSession != null){
				destroySession(audioSession);
			}
			audioSession =  createTcpSession(this);
			audioSession.connect(m_strObjAddr, m_usPort, 0);
			return SGNetResult.HR_SUCCESS;
		}
	}

	/**
	 * Runs from the retry timer. It reconnects only if a start reply has already stored an address
	 * and auth, and it counts each attempt.
	 */
	public void reConnectToDevice(){
		synchronized (audioLocker) {
			if (m_pListenRealTimeData==null ||
					m_pListenRealTimeData.m_strObjAddr==null||
					m_pListenRealTimeData.m_strAuth==null)
				return;

			if(audioSession != null){
				destroySession(audioSession);
			}
			audioSession =  createTcpSession(this);
			audioSession.connect(m_pListenRealTimeData.m_strObjAddr, m_pListenRealTimeData.m_usPort, 0);
		}
		reconnetNum ++;
	}

	/**
	 * Always creates a TCP session from the controller's network service, and keeps that service
	 * for destroySession.
	 */
	public IOSession createTcpSession(IOHandler listener) {
		ioService = centerController.getNetService();
		IOSession videoSession = ioService.createIOSession(IOSessionType.IST_TCP, listener);
		return videoSession;
	}

	public void destroySession(IOSession videoSession) {
		ioService.destroyIOSession(videoSession);
	}
	
	@Override
	public void timerEvent(int timerId, Object param) {

	}

	/**
	 * If the same channel key is already being listened to, this returns HR_ERROR. Any other
	 * active listen is closed first: the player is stopped, a stop request is sent and the session
	 * is destroyed. The request reserves 4 bytes, then writes the protocol header, the channel id
	 * and true for non-intranet channels; the length sent leaves out the 4 reserved bytes. The
	 * audio session itself opens later, in HandleDevStartListenResp.
	 */
	public SGNetResult startListen(CM_Channel channel, CM_Constants.UI_MODULE_ID eCaller, CM_AudioManagerListener listener)
	{
		if (channel == null)
			return SGNetResult.HR_ERROR;
		synchronized (audioLocker) {
			if (m_pListenRealTimeData!=null){
				if (m_pListenRealTimeData.channel !=null && m_pListenRealTimeData.channel.getKey() == channel.getKey())
					return SGNetResult.HR_ERROR;
				audioPlayer.stop();
				SendCloseListen(m_pListenRealTimeData, eCaller);
				isListenning = false;
				m_pListenRealTimeData = null;
				if (audioSession != null) {
					destroySession(audioSession);
				}
			}
			m_pListenRealTimeData = new CM_ListenRealTimeData();
			m_pListenRealTimeData.m_bIsUdp =false;
			m_pListenRealTimeData.m_eCaller =eCaller;
			m_pListenRealTimeData.channel = channel;
			m_pListenRealTimeData.listener = listener;
		}

		SGMemoryStream os =new SGMemoryStream();
		os.init();
		os.skip(4);

		CM_Protocol protocol =new CM_Protocol(CM_AudioMgrProtocol.PDU_DVS_DEV_START_LISTEN_REQUEST, eCaller.ordinal());
		protocol.serializeTo(os);

		CM_Channel.CM_ChannelID channelID =new CM_Channel.CM_ChannelID(channel);
		channelID.serializeTo(os);

		os.writeBool(!channel.isIntranet());
		centerController.getCommandChannelHandler().sendData(4100, os.getData(), os.getOffset(), os.tell()-4);
		Log.i("AudioTest", "startListen success");
		return SGNetResult.HR_SUCCESS;
	}

	/**
	 * Acts only when the channel key matches the active listen; otherwise it returns HR_ERROR.
	 */
	public SGNetResult stopListen(CM_Channel channel,CM_Constants.UI_MODULE_ID eCaller)
	{
		if (channel == null)
			return SGNetResult.HR_ERROR;
		synchronized (audioLocker) {
			if (m_pListenRealTimeData!=null && m_pListenRealTimeData.channel != null && m_pListenRealTimeData.channel.getKey() == channel.getKey()){
				audioPlayer.stop();
				SendCloseListen(m_pListenRealTimeData, eCaller);
				isListenning=false;
				m_pListenRealTimeData = null; 
				if (audioSession != null) {
					destroySession(audioSession);
				}
			}
			else{
				return SGNetResult.HR_ERROR;
			}
		}
		return SGNetResult.HR_SUCCESS;
	}

	@Override
	public void onAccept(IOError error, IOSession listenSession,
			IOSession acceptedSession) {
	}

	/**
	 * On success, the first PDU (command 209) carries the auth string after 4 reserved bytes that
	 * sendPdu fills with the header. A 4-byte read is then posted for the next PDU header.
	 */
	@Override
	public void onConnect(IOError error, IOSession session) {
		Log.i(tag, "onConnect error = "+error);
		if (error == IOError.SUCCESS)  {
			synchronized (audioLocker) {
				if (m_pListenRealTimeData == null) {
					System.out.print(tag + "onConnect connectInfo==null \n");
				} else {
					SGMemoryStream os =new SGMemoryStream();
					os.init();
					os.writeInt(0);
					os.writeString(m_pListenRealTimeData.m_strAuth);

					sendData(209, os.getData(), os.getOffset(), os.tell()-4, 0);
					session.postReceive(4);
				}
			}
		} else {
			System.out.print(tag + "audio session onConnect failed \n");
			if(!reconnect(session,error)){
				stopCurrentListen();
			}
		}
	}

	/**
	 * While reconnetNum is at most 2, this schedules timer 2 for 3000 ms, which onTimer turns into
	 * reConnectToDevice. Each attempt advances the count, so once it reaches 3 this returns false
	 * and the caller stops the listen.
	 */
	private boolean reconnect(IOSession session,IOError error){
		boolean result = true;
		if(reconnetNum<=2){
			session.setTimer(2, 3000, 0, true);
		}else{
			result = false;
		}
		return result;
	}

	/**
	 * Taking audioLocker again inside stopListen works because Java monitors are reentrant.
	 */
	private void stopCurrentListen(){
		synchronized (audioLocker) {
			if (m_pListenRealTimeData != null)
				stopListen(m_pListenRealTimeData.channel, m_pListenRealTimeData.m_eCaller);
		}
	}

	@Override
	public void onError(IOError error, IOSession session) {
		if(!reconnect(session,error)){
			stopCurrentListen();
		}
	}

	/**
	 * Each PDU is a 2-byte command, a 2-byte body length, then the body. If fewer than length+4
	 * bytes are buffered, it asks for the whole PDU and returns 0, so nothing is consumed.
	 * Otherwise it returns length+4 and posts a 4-byte read for the next header.
	 */
	@Override
	public int onReceive(IOError error, IOSession session, byte[] buffer,
			int offset, int len) {
		int cmd = SGByteStream.readUShort(buffer, offset);
		int buflen = SGByteStream.readUShort(buffer, offset+2);
		int pdulen = buflen + 4;

		if(len < pdulen){
			session.postReceive(pdulen);
			return 0;
		}else if(cmd == 0xffff){
			if(buflen < 10){
				session.postReceive(4);
				return pdulen;
			}
			Inflater decompressor = new Inflater();
			decompressor.setInput(buffer, offset + 4 + 10, buflen - 10);
			byte[] decBuffer = new byte[buflen * 3];
			int decLen;
			try {
				decLen = decompressor.inflate(decBuffer);
			} catch (DataFormatException e) {
				e.printStackTrace();
				decompressor.end();
				session.postReceive(4);
				return pdulen;
			}
			if(decLen >= 4){
				int compressCmd = SGByteStream.readUShort(decBuffer, 0);
				int compressLen = SGByteStream.readUShort(decBuffer, 2);
				// The inner PDU has its own 4-byte header and is dispatched only if its declared
				// length fits in the inflated bytes.
				if(compressLen <= decLen - 4){
					handlePdu(session, compressCmd, decBuffer, 4, compressLen);
				}
			}
			// end() releases the Inflater's native memory; the exception path above calls it too.
			decompressor.end();
			session.postReceive(4);
		}else{
			handlePdu(session, cmd, buffer, offset + 4, buflen);
			session.postReceive(4);
		}

		return pdulen;
	}

	@Override
	public void onReceiveFrom(IOError error, IOSession session, byte[] buffer,
			int len, SocketAddress from) {

	}

	@Override
	public int onReceiveRudp(IOError error, IOSession session, int cmd,
			byte[] buffer, int len) {
		return 0;
	}

	@Override
	public void onSend(IOError error, IOSession session) {
	}

	@Override
	public void onTimer(IOSession session, int timerId, Object param) {
		// Timer 2 is the reconnect retry. The heartbeat timer sends an empty command-4 PDU, which
		// is the same ping command that handlePdu accepts.
		if(timerId == 2){
			reConnectToDevice();
		}
		else if (timerId == CM_Constants.TIMEREVENT.TEVT_HEARTBIT.ordinal())
		{
			SGMemoryStream os =new SGMemoryStream();
			os.init();
			os.writeInt(0);
			sendData(4, os.getData(), 0, os.tell()-4, 0);
		}
	}

	@Override
	public void onUnrecvTimer(IOError error, IOSession session) {

	}

	@Override
	public void onUnsendTimer(IOError error, IOSession session) {

	}

	/**
	 * Returns CM_DCE_OPERATE_FAILED when there is no audio session. The buffer must hold 4
	 * reserved bytes ahead of the len-byte body.
	 */
	public int sendData(int cmd, byte[] buffer, int offset, int len, long timeout){
		return audioSession!=null?sendPdu(audioSession,cmd,buffer,offset,len,timeout):CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
	}

	/**
	 * Writes the command and body length as unsigned shorts at bytes 0 and 2 of the backing array,
	 * then sends len+4 bytes starting at offset.
	 */
	private int sendPdu(IOSession session, int cmd, byte[] buffer, int offset, int len, long timeout){
		SGByteStream os=new SGByteStream(buffer, offset, len,true);
		SGMemoryStream.writeUShort(os.getData(), 0, cmd);
		SGMemoryStream.writeUShort(os.getData(), 2, len);
		return session.send(buffer, offset, len+4, timeout)?CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS):CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
	}

	/**
	 * Commands: 0x0004 is ping, 0x00d2 is the reply to the 209 auth PDU, and 0x00d3 is audio data.
	 * Any other command gives HR_UNKNOW.
	 */
	private SGNetResult handlePdu(IOSession session, int cmd, byte[] buffer, int offset, int len){
		Log.i("AudioTest", "handlePdu cmd = "+cmd);
		SGNetResult result;
		switch(cmd)
		{
		case 0x0004:
			result = onIndexPing(session, buffer, offset, len);
			break;
		case 0x00d2:
			result = HandleDvsNewListenTaskResp(session, buffer, offset, len);
			break;
		case 0x00d3:
			result = HandleDvsListenTaskDataResp(session, buffer, offset, len);
			break;
		default:
			result = SGNetResult.HR_UNKNOW;
			break;
		}

		return result;
	}

	/**
	 * Body layout: bool, unsigned short sample rate, two unsigned ints (seconds and timestamp), an
	 * unsigned byte flag, then raw audio to the end. Only the audio bytes, timestamp and flag are
	 * passed to the player.
	 */
	private SGNetResult HandleDvsListenTaskDataResp(IOSession session, byte[] buffer, int offset, int len) {
		SGByteStream os =new SGByteStream(buffer, offset, len,true);
		boolean milli =os.readBool();
		int sampleRate =os.readUShort();
		long timeSecond =os.readUInt();
		long timeStamp =os.readUInt();
		short nFlag = os.readUByte();
		int dataLen =os.getUnusedBufSize();
		byte[] data = new byte[dataLen];
		os.readBytes(data, 0, dataLen);
		
		audioPlayer.handleAudioStream(data,0,dataLen,0,timeStamp,nFlag);
		return SGNetResult.HR_SUCCESS;
	}

	private SGNetResult onIndexPing(IOSession session, byte[] buffer,
			int offset, int len) {
		return SGNetResult.HR_SUCCESS;
	}

	/**
	 * On result 0, this starts the heartbeat timer (2000 ms) and a 2-minute (120000 ms) receive
	 * timeout. It then echoes the result and auth back as command 210, resets the retry count and
	 * starts the player. It returns HR_SUCCESS whatever the result.
	 */
	private SGNetResult HandleDvsNewListenTaskResp(IOSession session, byte[] buffer,
			int offset, int len) {
		SGByteStream is = new SGByteStream(buffer,offset,len,true);
		int nResult=0;
		nResult=is.readInt();
		String authString = is.readString();
		Log.i(tag, "HandleDvsNewListenTaskResp result = "+nResult);
		if(nResult==0){
			session.setTimer(CM_Constants.TIMEREVENT.TEVT_HEARTBIT.ordinal(), 2000, 0, false);
			session.setUnrecvTimer(2*60*1000);
			SGMemoryStream os =new SGMemoryStream();
			os.init();
			os.writeInt(0);
			os.writeInt(nResult);
			os.writeString(authString);
			
			sendData(210, os.getData(),  os.getOffset(), os.tell()-4, 0);

			reconnetNum = 0;
			audioPlayer.start();
		}
		else
		{
			System.out.print(tag + "HandleDvsNewListenTaskResp failed" + "\n");
		}
		
		return SGNetResult.HR_SUCCESS;
	}

	/**
	 * Same frame as the start request, except it ends with the auth string instead of the intranet
	 * flag.
	 */
	private void SendCloseListen(CM_ListenRealTimeData lpData, CM_Constants.UI_MODULE_ID eCaller)
	{
		if (lpData==null)
			return;

		SGMemoryStream os =new SGMemoryStream();
		os.init();
		os.skip(4);

		CM_Protocol protocol =new CM_Protocol(CM_AudioMgrProtocol.PDU_DVS_DEV_STOP_LISTEN_REQUEST, eCaller.ordinal());
		protocol.serializeTo(os);

		CM_Channel.CM_ChannelID m_ChannelID =new CM_Channel.CM_ChannelID(lpData.channel);
		m_ChannelID.serializeTo(os);

		os.writeString(lpData.m_strAuth);

		centerController.getCommandChannelHandler().sendData(4100, os.getData(), os.getOffset(), os.tell()-4);
	}

	/**
	 * True only when the given channel's key matches the active listen and the start reply has set
	 * the listening flag.
	 */
	public boolean isListenning(CM_Channel channel){
		boolean result = false;
		if (m_pListenRealTimeData !=null && m_pListenRealTimeData.channel != null 
				&&channel != null && m_pListenRealTimeData.channel.getKey() == channel.getKey()){
			Log.i(tag, "m_pListenRealTimeData.channel.getKey() = "+m_pListenRealTimeData.channel.getKey()+" channel.getKey() = "+channel.getKey());
			result = isListenning;
		}
		Log.i(tag, "result = "+result+" isListenning = "+isListenning);
		return result;
	}
}
