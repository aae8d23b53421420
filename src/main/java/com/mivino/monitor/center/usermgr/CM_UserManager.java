/*
 * Handles user-management traffic. netEvent receives each message the controller fans out, acts on
 * commands 4296, 4096, 4097 and 4115, decodes the CM_Protocol header and dispatches on its
 * sub-protocol. Login takes two steps: the login response carries a 32-byte block that is
 * decrypted and re-encrypted with the stored password into an auth request, and the auth response
 * ends with onUserDataReady. Permission flags, the change-password right and the balance count are
 * cached for the getters. Each update is reported to the listeners, walked from last to first.
 */
package com.mivino.monitor.center.usermgr;

import com.mivino.ioframe.IOSession;
import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGDateTime;
import com.mivino.lang.SGMemoryStream;
import com.mivino.monitor.center.CM_AsyncEventHandlerAdapter;
import com.mivino.monitor.center.CM_Protocol;
import com.mivino.monitor.center.outlet.CM_CenterController;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.net.SGNetResult;
import com.mivino.util.SGRijndael;

import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Calendar;

public class CM_UserManager extends CM_AsyncEventHandlerAdapter
{
	private final CM_CenterController application;
	
	/**
	 * addListener skips a listener already present. Iterating from the end lets a listener remove
	 * itself during its callback without another being skipped.
	 */
	private ArrayList<CM_UserManagerListener> lstListeners;
	
	private SGDateTime dateTime;
	
	private boolean perm;
	
	private boolean ptzPerm;
	
	private boolean permForChangePwd;
	
	private boolean recordPerm;
	
	private boolean catchPerm;
	
	/**
	 * Stays -1 until a 4115 balance message stores a count.
	 */
	private long ulCHCnt; //bpt

	public CM_UserManager(CM_CenterController cmCenterController)
	{
		perm = false;
		ptzPerm = false;
		permForChangePwd = false;
		recordPerm = false;
		catchPerm = false;
		ulCHCnt = -1;
		application = cmCenterController;
		lstListeners = new ArrayList<CM_UserManagerListener>();
		dateTime = new SGDateTime();
	}
	
	public void addListener(CM_UserManagerListener listener)
	{
		if(!lstListeners.contains(listener))
			lstListeners.add(listener);
	}
	
	public void removeListener(CM_UserManagerListener listener)
	{
		lstListeners.remove(listener);
	}
	
	@Override
	public SGNetResult netEvent(IOSession session, int cmd, byte[] buffer, int offset, int len)
	{
		// keep-alive heartbeat
		if (4296 == cmd)
		{
			return SGNetResult.HR_SUCCESS;
		}
		else if (4096 == cmd) 
		{
			SGByteStream is = new SGByteStream(buffer, offset, len, true);
			
			CM_Protocol protocol = new CM_Protocol();
			protocol.serializeFrom(is);
			// Each case reads its payload from this same stream, just past the header. The private
			// handlers get is.tell() + offset as the absolute index of that point in buffer.
			switch(protocol.getSubProtocal())
			{
			case CM_UserMgrProtocol.PDU_DVS_LOGIN_RESPONSE:
				return onLoginResponse(session, is.getData(), is.tell() + offset, len);
				
			case CM_UserMgrProtocol.PDU_DVS_AUTH_RESPONSE:
				return onAuthResponse(session, is.getData(), is.tell() + offset, len);
				
			case CM_UserMgrProtocol.PDU_CHANGE_PASSWORD_RESPONSE:
				// Success is judged on the decoded code, but listeners receive the raw value
				// either way.
				int changeRet = is.readInt();
				
				boolean ret = false;
				if (CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS == CM_DVS_Center_Error.valueOf(changeRet))
					ret = true;
				
				if (ret)
				{
					// The old MD5 string comes first and is discarded. Only the new one becomes
					// the password used at the next login.
					is.readString();
					String strNewMd5Pwd = is.readString();
					
					application.setLoginPassword(strNewMd5Pwd);
				}
				
				for(int i = lstListeners.size() - 1; i >= 0; i --)
					lstListeners.get(i).onChangePasswordResponse(changeRet);
				
				return SGNetResult.HR_SUCCESS;
				
			case CM_UserMgrProtocol.PDU_NOTIFY_CLIENT_CONNECT_ERROR:
				int error = is.readInt();
				// stopNet runs before any listener is told of the error.
				application.stopNet();
				
				for(int i = lstListeners.size() - 1; i >= 0; i --)
					lstListeners.get(i).onConnectError(error);
				
				return SGNetResult.HR_SUCCESS;
				
			case CM_UserMgrProtocol.PDU_NOTIFY_CLIENT_LOGOUT:
				return onNotifyClientLogout(session, is.getData(), is.tell() + offset, len);
				
			case CM_UserMgrProtocol.PDU_NOTIFY_CLIENT_RECONNECT_FAILED:
				// No payload is read. Listeners get the local CM_RECONNECT_ERROE code instead of a
				// server value.
				application.stopNet();
				for(int i = lstListeners.size() - 1; i >= 0; i --)
					lstListeners.get(i).onNotifyClientReconnectFailed(CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_RECONNECT_ERROE));
				
				return SGNetResult.HR_SUCCESS;
			}
		}
		else if(4097 == cmd)
		{
			SGByteStream is = new SGByteStream(buffer, offset, len, true);
			CM_Protocol protocol = new CM_Protocol();
			protocol.serializeFrom(is);

			switch (protocol.getSubProtocal())
			{
			case CM_UserMgrProtocol.PDU_AD_GET_OWNER_PERMDATA_REPLY:
				{
					// Payload order is the result code, then the perm, PTZ, record and catchPerm
					// flags. Listeners get only the code and perm; the other flags are available
					// through the getters.
					int resultCode = is.readInt();
					perm = is.readBool();
					ptzPerm = is.readBool();
					recordPerm = is.readBool();
					catchPerm=is.readBool();

					for (int i = lstListeners.size() - 1; i >= 0; i--)
						lstListeners.get(i).onGetOwnerPermDataReply(resultCode,
								perm);

					return SGNetResult.HR_SUCCESS;
				}
			case CM_UserMgrProtocol.PDU_AD_NOTIFY_PERM_CHANGE:
				{
					// Same four flags in the same order as the reply, but with no leading result
					// code.
					perm = is.readBool();
					ptzPerm = is.readBool();
					recordPerm = is.readBool();
					catchPerm=is.readBool();

					for (int i = lstListeners.size() - 1; i >= 0; i--)
						lstListeners.get(i).onNotifyPermChange(perm, ptzPerm);

					return SGNetResult.HR_SUCCESS;
				}
			}
		}
		else if (4115 == cmd)
		{
			SGByteStream is = new SGByteStream(buffer, offset, len, true);
			CM_Protocol protocol = new CM_Protocol();
			protocol.serializeFrom(is);

			switch (protocol.getSubProtocal())
			{
			case CM_UserMgrProtocol.PDU_BPT_ANDROID_GET_ACCOUNT_BALANCE_INFO_RESP:
				{
					// The reply carries a result code, account id and count. The sync message
					// below carries the same fields without the code.
					int resultCode = is.readInt();
					long uiAccountID = is.readUInt();
					ulCHCnt = is.readUInt();
					
					for (int i = lstListeners.size() - 1; i >= 0; i--)
						lstListeners.get(i).onGetAccountBalanceInfo(resultCode, uiAccountID, ulCHCnt);
					
					return SGNetResult.HR_SUCCESS;
				}
				
			case CM_UserMgrProtocol.PDU_BPT_ANDROID_SYNC_LOGON_ACCOUNT_BALANCE_INFO:
				{
					long uiAccountID = is.readUInt();
					ulCHCnt = is.readUInt();
					
					for (int i = lstListeners.size() - 1; i >= 0; i--)
						lstListeners.get(i).onSyncLogonAccountBalanceInfo(uiAccountID, ulCHCnt);
					
					return SGNetResult.HR_SUCCESS;
				}
			}
		}
		
		// Reached for any other command, and for a handled command whose sub-protocol has no case
		// above.
		return SGNetResult.HR_UNKNOW;
	}
	
	@Override
	public void timerEvent(int event, Object data)
	{
		super.timerEvent(event, data);
	}
	
	/**
	 * First login step. On success the server time, the 32-byte block and the user name are read,
	 * and an auth request is sent on command 4096.
	 */
	private SGNetResult onLoginResponse(IOSession session, byte[] buffer, int offset, int len)
	{
		SGByteStream is = new SGByteStream(buffer, offset, len, true);
		int result = is.readInt();
		// On failure listeners get the server code and the connection is stopped; the rest of the
		// payload is not read.
		if (CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS != CM_DVS_Center_Error.valueOf(result))
		{
			for(int i = lstListeners.size() - 1; i >= 0; i --)
				lstListeners.get(i).onUserDataReady(result);
			
			application.stopNet();
			return SGNetResult.HR_SUCCESS;
		}
		
		String strUserName = is.readString();	
		
		//get server login time
		Calendar calendar = Calendar.getInstance();
		// Server time arrives as eight unsigned shorts: year, month, day, day of week, hour,
		// minute, second, milliseconds. The day of week is read only to move the stream past it.
		int Year = is.readUShort();
		int Month = is.readUShort();
		int Day = is.readUShort();
			is.readUShort();	// wDayOfWeek
		int Hour = is.readUShort();
		int Minute = is.readUShort();
		int Second = is.readUShort();
		int Milliseconds = is.readUShort();
		
		// Wire months start at 1 and Calendar months at 0, so 12 becomes 11.
		calendar.set(Year, Month - 1, Day, Hour, Minute, Second);
		dateTime.setTime((int) calendar.getTimeInMillis());
		dateTime.setTime(Milliseconds);
		
		byte[] aucEncryptKey = new byte[32];
		is.readBytes(aucEncryptKey, 0, 32);
		
		// getBytes uses the platform default charset. The stored password string is the key for
		// both cipher steps below.
		byte[] passmd5 = application.getLoginPassword().getBytes();
		try
		{
			// The server block is decrypted with the password as key, and the result is encrypted
			// again with the same key. The 32 bytes written into the auth request are this second
			// result.
			byte[] decRandPass = SGRijndael.blockDecrypt(passmd5, aucEncryptKey, SGRijndael.blockSize());
			byte[] encryptDes = SGRijndael.blockEncrypt(decRandPass, passmd5, SGRijndael.blockSize());
			
			SGMemoryStream os = new SGMemoryStream();
			os.init();
			os.skip(4);
			CM_Protocol protocol = new CM_Protocol(CM_UserMgrProtocol.PDU_DVS_AUTH_REQUEST, 0L);
			protocol.serializeTo(os);
			
			os.writeString(strUserName);
			os.writeBytes(encryptDes, 0, 32);
			
			application.getCommandChannelHandler().sendData(4096, os.getData(), os.getOffset(), os.tell() - 4);
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
			// A key the cipher rejects is reported like a failed login: listeners get
			// CM_DCE_OPERATE_FAILED and the connection is stopped.
			result = CM_DVS_Center_Error.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
			for(int i = lstListeners.size() - 1; i >= 0; i --)
				lstListeners.get(i).onUserDataReady(result);
			
			application.stopNet();
			return SGNetResult.HR_SUCCESS;
		}
		
		return SGNetResult.HR_SUCCESS;
	}
	
	private SGNetResult onAuthResponse(IOSession session, byte[] buffer, int offset, int len)
	{
		SGByteStream is = new SGByteStream(buffer, offset, len, true);
		int result = is.readInt();
		// A failed auth still reaches the listeners below with its code, after stopNet.
		if (CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS != CM_DVS_Center_Error.valueOf(result))
		{
			application.stopNet();
		}
		else
		{
			// These fields must be read in this order to reach perm_level, the only value kept.
			int usModuleID = is.readInt();
			int Type = is.readInt();
			
			String ProtocolVer = is.readString();
			String Name = is.readString();
			String License = is.readString();
			String CompanyName = is.readString();
			String UserData = is.readString();
			String LicenseVerifyDate = is.readString();
			String UserName = is.readString();
			String Org = is.readString();
			long Perm_MaxLongrgns = is.readUInt();
			long Perm_MaxSubUser = is.readUInt();
			long Perm_MaxDevice = is.readUInt();
			int ThreadPoolSize = is.readInt();
			int TQLength = is.readInt();
			int AccountType = is.readInt();
			int Reserve = is.readInt();
			boolean bAutoCleanInvalideUserList = is.readBool();
			long perm_level = is.readUInt();				
			// Levels 0 and 1 may change the password; 2 and above may not.
			permForChangePwd = perm_level <= 1L;
		}
		
		for(int i = lstListeners.size() - 1; i >= 0; i --)
			lstListeners.get(i).onUserDataReady(result);
		
		return SGNetResult.HR_SUCCESS;
	}
	
	/**
	 * Passes the server's logout code to listeners and leaves the connection running.
	 */
	private SGNetResult onNotifyClientLogout(IOSession session, byte[] buffer, int offset, int len)
	{
		SGByteStream is = new SGByteStream(buffer, offset, len, true);
		int resultCode = is.readInt();
		for(int i = lstListeners.size() - 1; i >= 0; i --)
			lstListeners.get(i).onNotifyClientLogout(resultCode);
		
		return SGNetResult.HR_SUCCESS;
	}

	//获取本地用户数据
	public void getOwnerPermData()
	{
		// Sends a header-only request on command 4097. The reply comes back through netEvent's
		// 4097 branch and refreshes the four flags.
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		os.skip(4);
		
		CM_Protocol protocol = new CM_Protocol(
				CM_UserMgrProtocol.PDU_AD_GET_OWNER_PERMDATA_REQUEST, 0L);
		protocol.serializeTo(os);
		
		application.getCommandChannelHandler().sendData(4097, os.getData(), os.getOffset(), os.tell() - 4);
	}
	
	public void getAccountBalanceInfo()
	{
		// Same pattern on command 4115. The reply sets ulCHCnt.
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		os.skip(4);
		
		CM_Protocol protocol = new CM_Protocol(
				CM_UserMgrProtocol.PDU_BPT_ANDROID_GET_ACCOUNT_BALANCE_INFO_REQ, 0L);
		protocol.serializeTo(os);
		
		application.getCommandChannelHandler().sendData(4115, os.getData(), os.getOffset(), os.tell() - 4);
	}

	public boolean isPerm()
	{
		return perm;
	}

	public boolean isPTZPerm()
	{
		return ptzPerm;
	}

	public boolean isRecordPerm()
	{
		return recordPerm;
	}
	
	public boolean isCatchPerm()
	{
		return catchPerm;
	}

	public long getUlCHCnt() 
	{
		return ulCHCnt;
	}

	/**
	 * False until an auth response arrives. After that it is true only if perm_level was 0 or 1.
	 */
	public boolean isPermForChangePwd()
	{
		return permForChangePwd;
	}
}
