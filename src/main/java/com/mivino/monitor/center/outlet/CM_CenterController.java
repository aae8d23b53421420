/*
 * Builds and holds the login, user, device, video and audio managers and an IO service, and passes
 * itself to each manager so they can reach one another. Incoming network data goes through
 * sendNetMessage to every registered handler, in the order init added them. Outgoing PDUs go
 * through the command-channel handler. Timers are set and killed on the IO service. init must run
 * before the other calls: until then every manager, the handler list and the IO service are null,
 * and the getters return null.
 */
package com.mivino.monitor.center.outlet;

import com.mivino.ioframe.IOService;
import com.mivino.ioframe.IOSession;
import com.mivino.ioframe.IOSocketService;
import com.mivino.lang.SGMemoryStream;
import com.mivino.monitor.center.CM_AsyncEventHandler;
import com.mivino.monitor.center.CM_Protocol;
import com.mivino.monitor.center.audiomgr.CM_AudioManager;
import com.mivino.monitor.center.devmgr.CM_DevManager;
import com.mivino.monitor.center.login.CM_LoginManager;
import com.mivino.monitor.center.net.CM_CommandChannelHandler;
import com.mivino.monitor.center.usermgr.CM_UserManager;
import com.mivino.monitor.center.usermgr.CM_UserMgrProtocol;
import com.mivino.monitor.center.videomgr.CM_VideoManager;
import com.mivino.net.SGNetResult;
import com.mivino.util.SGMd5;
import com.mivino.util.SGMultipleTimerListenter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CM_CenterController
{
	
	/**
	 * Handlers that receive every message passed to sendNetMessage. init fills it in the order
	 * login, user, device, video, audio.
	 */
	private ArrayList<CM_AsyncEventHandler> lstEventHandler;
	
	private IOService ioService;
	
	private SGMultipleTimerListenter timerListenter;
	
	private String loginName;
	
	/**
	 * CM_UserManager uses this string as the cipher key for the login exchange. A successful
	 * change-password response replaces it with the new MD5 string.
	 */
	private String loginPassword;
	
	private String loginServerIP;
	
	private short loginPort;
	
	private CM_CommandChannelHandler commandChannelHandler;
	
	private CM_LoginManager loginManager;
	
	private CM_UserManager userManager;
	
	private CM_DevManager devManager;
			
	private CM_VideoManager videoManager;
	
	private CM_AudioManager listenManager;
	
	
	public CM_CenterController()
	{
		lstEventHandler = null;
		ioService = null;
		timerListenter = null;
		loginName = "";
		loginPassword = "";
		loginServerIP = "";
		loginPort = 0;
		commandChannelHandler = null;
		loginManager = null;
		userManager = null;
		devManager = null;
		videoManager = null;
		listenManager = null;
	}
	
	
	/**
	 * Each part is created only if it is still null, so repeated calls add no duplicate handlers.
	 * The result is true only when this call created the IO service and start succeeded. A second
	 * call finds the service already present and returns false, even though everything is ready.
	 */
	public synchronized boolean init(int workThreadNums, int video_threadCount)
	{
		boolean result = false;
		if (null == lstEventHandler)
			lstEventHandler = new ArrayList<CM_AsyncEventHandler>();
		
		if (null == commandChannelHandler)
			commandChannelHandler = new CM_CommandChannelHandler(this);
		
		if (null == loginManager)
		{
			loginManager = new CM_LoginManager(this);
			lstEventHandler.add(loginManager);
		}
		if (null == userManager)
		{
			userManager = new CM_UserManager(this);
			lstEventHandler.add(userManager);
		}
		if (null == devManager)
		{
			devManager = new CM_DevManager(this);
			lstEventHandler.add(devManager);
		}
		if (null == videoManager)
		{
			videoManager = new CM_VideoManager(this, video_threadCount);
			lstEventHandler.add(videoManager);
		}
		if (null == listenManager)
		{
			listenManager = new CM_AudioManager(this);
			lstEventHandler.add(listenManager);
		}
		if (null == timerListenter)
			timerListenter = new MultipleTimerListenter();
		
		if (null == ioService)
		{
			ioService = IOSocketService.factory.getIoService();
			result = ioService.start(workThreadNums, false, 0);
		}
		
		return result;
	}
	
	/**
	 * Needs a prior init. Shuts down video first, then the command channel, then the IO service.
	 */
	public void unInit()
	{
		videoManager.uninitialize();
		stopNet();
		ioService.stop();
	}
	
	public String getVersion()
	{
		return CM_Constants.CM_USERMGR_SRV_VERSION;
	}
	
	/**
	 * Writes a static field, so the new value is seen through every controller, not just this one.
	 */
	public void setVersion(String versioString)
	{
		CM_Constants.CM_USERMGR_SRV_VERSION = versioString;
	}
	
	public boolean isOnline()
	{
		 return getCommandChannelHandler().isOnline();
	}
	
	public IOService getNetService()
	{
		return ioService;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginPassword(String loginPassword)
	{
		this.loginPassword = loginPassword;
	}

	public String getLoginPassword()
	{
		return loginPassword;
	}

	public void setLoginServerIP(String loginServerIP)
	{
		this.loginServerIP = loginServerIP;
	}

	public String getLoginServerIP()
	{
		return loginServerIP;
	}

	public void setLoginPort(short loginPort)
	{
		this.loginPort = loginPort;
	}
	
	/**
	 * Autoboxes the stored short, so the result is never null.
	 */
	public Short getLoginPort()
	{
		return loginPort;
	}
	
	public void stopNet()
	{
		getCommandChannelHandler().stopNet();
	}


	public CM_CommandChannelHandler getCommandChannelHandler()
	{
		return commandChannelHandler;
	}
	
	public CM_LoginManager getLoginManager()
	{
		return loginManager;
	}
	
	public CM_UserManager getUserManager()
	{
		return userManager;
	}
	
	public CM_DevManager getDevManager()
	{
		return devManager;
	}
	
	public CM_VideoManager getVideoManager()
	{
		return videoManager;
	}
	
	public CM_AudioManager getListenManager()
	{
		return listenManager;
	}
	
	/**
	 * The event number doubles as the timer id passed to the IO service, and killeTimer takes that
	 * same number. lParam is always 0 and the listener is always timerListenter.
	 */
	public boolean setTimer(CM_AsyncEventHandler eventHandler, int event, int delay, Object oParam, boolean oneShot)
	{
		return getNetService().setTimer(
				event,
				delay,
				eventHandler,
				oParam,
				0L,
				oneShot,
				timerListenter);
	}
	
	public boolean killeTimer(int event)
	{
		return getNetService().killTimer(event);
	}
	
	
	/**
	 * Hands the message to each handler in turn and ignores what each returns. The result is
	 * always HR_SUCCESS, so a caller cannot tell whether any handler recognised cmd. Each handler
	 * filters by cmd itself; for example, CM_UserManager answers HR_UNKNOW for anything but 4296,
	 * 4096, 4097 and 4115.
	 */
	public SGNetResult sendNetMessage(int sessionId, int cmd, byte[] buffer, int offset, int len)
	{
		IOSession session = ioService.getIOSession(sessionId);
		
		int i = 0;
		for (; i < lstEventHandler.size(); i++)
		{
			lstEventHandler.get(i).netEvent(session, cmd, buffer, offset, len);
		}
		
		return SGNetResult.HR_SUCCESS;
	}
	
	//请求修改帐号密码			
	public boolean changePassword(String oldPwd, String newPwd)
	{
		// The handler is null until init, so an early call returns false instead of sending.
		if(null == commandChannelHandler) 
			return false;
		
		// Starts as the failure code, so only a sendData result equal to the success code makes
		// the method return true.
		int result = CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
		// encode old password and new password by md5
		SGMd5 md5 = new SGMd5();
		// Both passwords are sent as the 32-byte MD5 results of their ASCII bytes, turned into
		// strings just below. The new one is what CM_UserManager stores once the server confirms.
		byte[] arryOldPwdMd5 = md5.getMD5ofStr32Byte(oldPwd, "ASCII");
		byte[] arryNewPwdMd5 = md5.getMD5ofStr32Byte(newPwd, "ASCII");
		String strOldMd5Pwd, strNewMd5Pwd;
		try
		{
			strOldMd5Pwd = new String(arryOldPwdMd5, "UTF8");
			strNewMd5Pwd = new String(arryNewPwdMd5, "UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return false;
		}
		try
		{
			CM_Protocol chgPwdProtocol = new CM_Protocol(CM_UserMgrProtocol.PDU_CHANGE_PASSWORD_REQUEST, 0L);
			SGMemoryStream os = new SGMemoryStream();
			os.init();
			// Reserves 4 bytes at the head of the buffer. The length passed to sendData subtracts
			// them, so they are not counted in it.
			os.skip(4);
			
			chgPwdProtocol.serializeTo(os);
			os.writeString(strOldMd5Pwd);
			os.writeString(strNewMd5Pwd);
			
			// Goes out on command 4096, the command on which CM_UserManager handles
			// PDU_CHANGE_PASSWORD_RESPONSE.
			result = commandChannelHandler.sendData(4096, os.getData(), os.getOffset(), os.tell() - 4);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return result == CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS);
	}
	
	/**
	 * Listener passed with every setTimer call. Its timerEvent ignores all of its arguments.
	 */
	class MultipleTimerListenter implements SGMultipleTimerListenter
	{
		@Override
		public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam)
		{
		
		}
		
	}
	
}
