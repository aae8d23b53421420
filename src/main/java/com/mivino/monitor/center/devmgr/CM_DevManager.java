/*
 * Keeps a cached tree of device groups, devices and channels loaded from the center over the
 * command channel, and tells registered listeners when data arrives or changes. Requests are built
 * in an SGMemoryStream and sent through the controller's command channel handler. Replies and
 * notifications come back through netEvent, which dispatches on command (4096 or 4099) and
 * sub-protocol to handlers that update rootGroup, mapGroup and mapDevice before calling listeners.
 * getRootInfoFromCenter starts a load by clearing the caches and asking for group 1. Separately,
 * the UDP handler takes discovery datagrams, probes each found device with a TCP connect, and
 * records the serial numbers that answered; device-info replies then mark a device as intranet if
 * its serial is on that list.
 */
package com.mivino.monitor.center.devmgr;

import android.util.Log;

import com.mivino.ioframe.IOError;
import com.mivino.ioframe.IOHandler;
import com.mivino.ioframe.IOHandlerAdapter;
import com.mivino.ioframe.IOService;
import com.mivino.ioframe.IOSession;
import com.mivino.ioframe.IOSessionType;
import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGSerializableList;
import com.mivino.monitor.center.CM_AsyncEventHandlerAdapter;
import com.mivino.monitor.center.CM_Protocol;
import com.mivino.monitor.center.outlet.CM_CenterController;
import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.monitor.util.CM_Channel;
import com.mivino.monitor.util.CM_Device;
import com.mivino.monitor.util.CM_DeviceGroup;
import com.mivino.net.SGNetResult;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class CM_DevManager extends CM_AsyncEventHandlerAdapter {
	/**
	 * Registered callbacks, kept free of duplicates by addListener.
	 */
	private ArrayList<CM_DevManagerListener> lstListeners = null;
	/**
	 * Flat index of every group loaded from a reply, by ID; the root is not stored here, replies
	 * for ID 1 go to rootGroup instead.
	 */
	private HashMap<Long, CM_DeviceGroup> mapGroup = new HashMap<Long, CM_DeviceGroup>();
	/**
	 * Flat index of every device loaded from a group reply, by ID; notifications for IDs not found
	 * here are dropped.
	 */
	private HashMap<Long, CM_Device> mapDevice = new HashMap<Long, CM_Device>();
	/**
	 * Serial numbers of devices that accepted a TCP probe; every access locks on the list itself
	 * because the UDP handler's callbacks add to it.
	 */
	private ArrayList<String> intranetDeviceSNList=new ArrayList<String>();
	
	public void clearIntranetDevList()
	{
		synchronized(intranetDeviceSNList)
		{
			intranetDeviceSNList.clear();
		}
	}
	
	private final CM_CenterController application;
	private CM_DeviceGroup rootGroup;
	
	class DvsUdpChannelHandler extends IOHandlerAdapter
	{
		/**
		 * Session attribute key under which start() stores the serial number so onConnect can read
		 * it back for the same probe.
		 */
		private String sessionKey="sn";
		@Override
		public void onReceiveFrom(IOError error, IOSession session,
				byte[] buf,int len, SocketAddress remoteAddress) {
			// Datagram layout: unsigned short command at byte 0, unsigned short body length at
			// byte 2, body from byte 4.
			int cmd = SGByteStream.readUShort(buf, 0);
			int buflen = SGByteStream.readUShort(buf, 2);
				int pdulen=buflen+4;
			// Drops datagrams shorter than header plus body; e.g. body length 20 needs 24 bytes,
			// so a 22-byte datagram is ignored.
			if (len < pdulen) {
				return;
			} else {
				handlePdu(session, cmd, buf, 4, buflen);
			}
		}
		@Override
		public void onSend(IOError error,IOSession session){
			super.onSend(error, session);
		}
		/**
		 * A successful connect means the device answered the probe, so its serial number is
		 * recorded once, compared ignoring case.
		 */
		@Override
		public void onConnect(IOError error, IOSession session) {
		try
		{
			if(error!=IOError.SUCCESS)
			{
				Log.i(sessionKey, "error onconnect ");
			}
			else
			{
				Object snValue=session.getAttribute(sessionKey);
				if((snValue != null))
				{		
					synchronized(intranetDeviceSNList)
					{
						String deviceSN = (String)snValue;
						boolean isAdd=true;
						for (String snString : intranetDeviceSNList) 
						{
							if(snString.equalsIgnoreCase(deviceSN))
							{
								isAdd=false;
								// Leaving the loop on a duplicate still runs the finally block, so
								// the session is destroyed either way.
								return;
							}
						}
						if(isAdd)
						{
							intranetDeviceSNList.add(deviceSN);
						}						
					}
				}
			}
		}
		finally 
		{
			// the session only probes reachability; always release it
			IOService ioService=application.getNetService();
			ioService.destroyIOSession(session);
		}
		}
		
		@Override
		public void onError(IOError error, IOSession session) {
		}		
		
		@Override
		public void onTimer(IOSession session, int event, Object data) {
		}
		
		@Override
		public void onUnrecvTimer(IOError error, IOSession session) {
			// Also destroys the session on this timer event, as onConnect does.
			application.getNetService().destroyIOSession(session);
		}		
		
		private SGNetResult handlePdu(IOSession session, int cmd, byte[] data,
				int offset, int len) {
			SGNetResult result = SGNetResult.HR_UNKNOW;

			// Only command 101 is handled; any other command leaves the result at HR_UNKNOW.
			switch (cmd) {
			case 101:
						result=onDvsDevFind(session, data, offset, len);
					break;
			default:
				break;
			}

			return result;
		}
		
		/**
		 * Opens a TCP session tagged with the serial number and starts connecting; returns false
		 * when no session is created or connect returns false, and the outcome arrives later in
		 * onConnect.
		 */
		public boolean start(String address,int port,String sn,int delay)
		{
			boolean result=false;
			IOService ioService = application.getNetService();
			IOSession testSession = ioService.createIOSession(IOSessionType.IST_TCP,this);
			if(testSession != null)
			{
				testSession.setAttribute(sessionKey, sn);
				result = testSession.connect(address, port, delay);
			}
			return result;
		}
		
		private SGNetResult onDvsDevFind(IOSession session, byte[] data, int offset, int len)
		{
			SGByteStream is = new SGByteStream(data, offset, len, true);			
			CM_Dvs_Data dvsData=new CM_Dvs_Data();
			CM_Dvs_Data.FindDevInfo newDevInfo=dvsData.new FindDevInfo();
			newDevInfo.serializeFrom(is);
			
			// The probe outcome is only seen asynchronously in onConnect, so this always returns
			// HR_SUCCESS.
			start(newDevInfo.IpConfigInfo.IPAddr, newDevInfo.ServerConfigInfo.dataPort, newDevInfo.deviceSN, 0);
			
			return SGNetResult.HR_SUCCESS;
		}
				
	}
	
	private IOHandler udpHandler=null;
	
	/**
	 * Creates the UDP handler on the first call and returns that same instance afterwards.
	 */
	public IOHandler udpHandler() {
		if (udpHandler == null) {
			udpHandler = new DvsUdpChannelHandler();
		}
		return udpHandler;
	}
	
	final ReentrantLock locker = new ReentrantLock();

	public CM_DevManager(CM_CenterController app) {
		application = app;
		lstListeners = new ArrayList<CM_DevManagerListener>();
		// The root group is created once; reloads clear it rather than replace it, so the object
		// from getRootGroup stays the same.
		rootGroup = new CM_DeviceGroup("rootGroup");
	}

	public CM_DeviceGroup getRootGroup() {
		return rootGroup;
	}

	public void getGroupInfoByID(long groupID) {
		int result = CM_DVS_Center_Error
				.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS);
		CM_DeviceGroup group = null;
		if (mapGroup.containsKey(groupID)) {
			group = mapGroup.get(groupID);
		}
		// Answers from the cache only for a known group marked empty by an earlier reply; any
		// other group, including one already filled, is requested again with command 4096,
		// sub-protocol 600 and the group ID.
		if (group == null || !group.isEmptyType()) {
			SGMemoryStream os = new SGMemoryStream();
			os.init();
			// Reserves 4 bytes at the front; the length passed to sendData is tell() minus these
			// 4.
			os.skip(4);

			CM_Protocol protocol = new CM_Protocol(600, 0);
			protocol.serializeTo(os);
			os.writeUInt(groupID);
			application.getCommandChannelHandler().sendData(
					4096, os.getData(), os.getOffset(),
					os.tell() - 4);
		} else {
			// Listeners run from last to first, so one removing itself during its callback does
			// not make the loop skip another.
			for (int i = lstListeners.size() - 1; i >= 0; --i) {
				lstListeners.get(i).onGetGroupByID(result, group);
			}
		}
	}

	public void monSelChannelPtzCtrl(CM_Channel channel, int iType, int iIntensity) {
		// A null channel sends nothing; an intensity of 0 is replaced by MC_PTZ_CTRL_SPEED (50).
		if (channel != null) {
			if (0 == iIntensity) {
				iIntensity = MC_PTZ_CTRL_SPEED;
			}
			
			SGMemoryStream os = new SGMemoryStream();
			os.init();
			os.skip(4);

			// Body is the sub-protocol 77 header, channel ID, type and intensity, sent as command
			// 4099; replies (78) go to onNotifyPTZReply.
			CM_Protocol protocol = new CM_Protocol(
					CM_DevManagerProtocol.PDU_DEV_CTRL_PTZ_REQ, 0);
			protocol.serializeTo(os);
			CM_Channel.CM_ChannelID channelID = new CM_Channel.CM_ChannelID(channel);
			channelID.serializeTo(os);
			os.writeInt(iType);
			os.writeInt(iIntensity);
			application.getCommandChannelHandler().sendData(4099, os.getData(), os.getOffset(),
					os.tell() - 4);			
		}
	}
	
	final int MC_PTZ_CTRL_SPEED = 50;

	public void getDeviceInfoByID(long deviceID) {
		int result = CM_DVS_Center_Error
				.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS);
		CM_Device device = null;
		if (mapDevice.containsKey(deviceID)) {
			device = mapDevice.get(deviceID);
		}
		// A device counts as cached only when known and already holding channels; otherwise
		// sub-protocol 602 with the device ID is sent and the answer comes back through
		// onGetInfoByDeviceID.
		if (device == null || device.getChildren().size() == 0) {
			SGMemoryStream os = new SGMemoryStream();
			os.init();
			os.skip(4);

			CM_Protocol protocol = new CM_Protocol(
					CM_DevManagerProtocol.PDU_ANDROID_GETINFO_BY_DEVID_REQ, 0);
			protocol.serializeTo(os);
			os.writeUInt(deviceID);

			application.getCommandChannelHandler().sendData(
					4099, os.getData(), os.getOffset(),
					os.tell() - 4);
		} else {
			for (int i = lstListeners.size() - 1; i >= 0; --i) {
				lstListeners.get(i).onGetDeviceByID(result, device);
			}
		}
	}

	public CM_DeviceGroup getGroupByID(long groupID) {
		if (mapGroup.containsKey(groupID)) {
			return mapGroup.get(groupID);
		} else {
			return null;
		}
	}

	public CM_Device getDeviceByID(long deviceID) {
		return mapDevice.get(deviceID);
	}

	public void addListener(CM_DevManagerListener listener) {
		if (!lstListeners.contains(listener)) {
			lstListeners.add(listener);
		}
	}

	public void removeListener(CM_DevManagerListener listener) {
		lstListeners.remove(listener);
	}

	@Override
	public SGNetResult netEvent(IOSession session, int cmd, byte[] data,
			int offset, int len) {
		// Command 4096 is matched only for sub-protocol 601 and 4099 only for the device
		// sub-protocols; anything else returns HR_UNKNOW.
		if (4096 == cmd) {
			SGByteStream is = new SGByteStream(data, offset, len, true);
			CM_Protocol protocol = new CM_Protocol();
			protocol.serializeFrom(is);
			switch (protocol.getSubProtocal()) {
			case 601:
				// Handlers get the position just past the protocol header, computed as is.tell()
				// plus offset.
				return onGetInfoByGroupIDReply(session, is.getData(),
						is.tell() + offset, len);
			default:
				break;
			}
		}

		if (4099 == cmd) {
			SGByteStream is = new SGByteStream(data, offset, len, true);
			CM_Protocol protocol = new CM_Protocol();
			protocol.serializeFrom(is);
			switch (protocol.getSubProtocal()) {
			case CM_DevManagerProtocol.PDU_ANDROID_GETINFO_BY_DEVID_REPLY:
				return onGetInfoByDeviceID(session, is.getData(),
						is.tell() + offset, len);
			case CM_DevManagerProtocol.PDU_ANDROID_DEV_STATUS_NOTIFY:
				return onNotifyDeviceStatus(session, is.getData(),
						is.tell() + offset, len);
			case CM_DevManagerProtocol.PDU_ANDROID_DEV_NAME_CHANGE_NOTIFY:
				return onNotifyDeviceNameChanged(session, is.getData(),
						is.tell() + offset, len);
			case CM_DevManagerProtocol.PDU_ANDROID_CHNL_NAME_CHANGE_NOTIFY:
				return onNotifyChannelNameChanged(session, is.getData(),
						is.tell() + offset, len);
			case CM_DevManagerProtocol.PDU_DEV_CTRL_PTZ_REPLY:
				return onNotifyPTZReply(session, is.getData(),
						is.tell() + offset, len);				
			default:
				break;
			}
		}

		return SGNetResult.HR_UNKNOW;
	}

	@Override
	public void timerEvent(int event, Object data) {
		super.timerEvent(event, data);
	}

	public void getRootInfoFromCenter() {
		// 这里应该判断状态了
		rootGroup.clear();
		// After clearing, replies for earlier non-root groups find no parent and fail, and the
		// root is refilled from scratch.
		mapGroup.clear();
		mapDevice.clear();

		SGMemoryStream os = new SGMemoryStream();
		os.init();
		os.skip(4);

		CM_Protocol protocol = new CM_Protocol(600, 0);
		protocol.serializeTo(os);
		// Group ID 1 is the root; onGetInfoByGroupIDReply maps it to rootGroup and answers with
		// onDevDataReady.
		os.writeUInt(1);
		application.getCommandChannelHandler().sendData(
				4096, os.getData(), os.getOffset(),
				os.tell() - 4);
	}

	private SGNetResult onGetInfoByGroupIDReply(IOSession session, byte[] data,
			int i, int len) {
		SGByteStream is = new SGByteStream(data, i, len, true);

		// Reply layout: int result, unsigned int group ID, then on success a device list followed
		// by a subgroup list, read in that order.
		int result = is.readInt();
		long GroupID = is.readUInt();
		CM_DeviceGroup groupParent = null;
		if (1 == GroupID) {
			groupParent = rootGroup;
		} else {
			groupParent = mapGroup.get(GroupID);
		}
		// An unknown parent turns any result into failure, so nothing is read past the ID.
		if (groupParent == null) {
			result = CM_DVS_Center_Error
					.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
		}
		if (CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS == CM_DVS_Center_Error
				.valueOf(result)) {
			SGSerializableList<CM_CommonInfo> listDev = new SGSerializableList<CM_CommonInfo>(
					CM_CommonInfo.class);
			SGSerializableList<CM_CommonInfo> listGroup = new SGSerializableList<CM_CommonInfo>(
					CM_CommonInfo.class);
			listDev.serializeFrom(is);
			listGroup.serializeFrom(is);

			for (int index = 0; index < listDev.size(); ++index) {
				CM_CommonInfo commonInfo = listDev.get(index);
				// Known devices are only renamed, their status left as is; new ones get the
				// reported status and are entered both in the parent and in mapDevice.
				if (groupParent.getDeviceMap().containsKey(commonInfo.ID)) {
					((CM_Device) groupParent.getDeviceMap().get(commonInfo.ID))
							.setName(commonInfo.name);
				} else {
					CM_Device device = new CM_Device(groupParent,
							commonInfo.ID, commonInfo.name);
					device.setDeviceStatus(CM_Constants.DEV_STATUS
							.valueOf(commonInfo.deviceStatus));
					groupParent.getDeviceMap().put(commonInfo.ID, device);
					mapDevice.put(commonInfo.ID, device);
				}
			}

			for (int index = 0; index < listGroup.size(); ++index) {
				CM_CommonInfo commonInfo = listGroup.get(index);
				if (groupParent.getDeviceGroupMap().containsKey(commonInfo.ID)) {
					((CM_DeviceGroup) groupParent.getDeviceGroupMap().get(
							commonInfo.ID)).setName(commonInfo.name);
				} else {
					// New subgroups go into the parent's map and mapGroup; their contents are
					// fetched only when getGroupInfoByID asks for them.
					CM_DeviceGroup group = new CM_DeviceGroup(
							commonInfo.ID, commonInfo.name);
					groupParent.getDeviceGroupMap().put(commonInfo.ID, group);
					mapGroup.put(commonInfo.ID, group);
				}
			}
			
			// A reply with no devices and no subgroups marks the group empty, which lets
			// getGroupInfoByID answer later calls from the cache.
			if(listDev.size() == 0 && listGroup.size() == 0)
			{
				groupParent.setEmptyType(true);
			}
		}

		// The root reply goes to onDevDataReady; any other goes to onGetGroupByID, with a null
		// group when the parent was unknown.
		if (1 == GroupID) {
			for (int index = lstListeners.size() - 1; index >= 0; --index) {
				lstListeners.get(index).onDevDataReady(result);
			}
		} else {
			for (int index = lstListeners.size() - 1; index >= 0; --index) {
				lstListeners.get(index).onGetGroupByID(result, groupParent);
			}
		}
		
		return SGNetResult.HR_SUCCESS;
	}
	
	public boolean findSNinIntranetList(String snString)
	{
		boolean result=false;
		// Comparison ignores case; a null argument matches nothing, since equalsIgnoreCase(null)
		// is false.
		synchronized(intranetDeviceSNList)
		{
			for (String string : intranetDeviceSNList) 
			{
				if(string.equalsIgnoreCase(snString))
				{
					result=true;
					break;
				}
			}
		}
		
		return result;
	}

	private SGNetResult onGetInfoByDeviceID(IOSession session, byte[] data,
			int i, int len) {
		SGByteStream is = new SGByteStream(data, i, len, true);

		// Reply layout: int result, unsigned int device ID, int status; on success also a channel
		// list, IP string, serial string and a boolean.
		int result = is.readInt();
		long deviceID = is.readUInt();
		int deviceStatus = is.readInt();

		// An unknown device ID reports failure with a null device and reads nothing further.
		if (!mapDevice.containsKey(deviceID)) {
			result = CM_DVS_Center_Error
					.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
			for (int index = lstListeners.size() - 1; index >= 0; --index) {
				lstListeners.get(index).onGetDeviceByID(result, null);
			}
			return SGNetResult.HR_SUCCESS;
		}

		CM_Device deviceParent = mapDevice.get(deviceID);
		if (deviceParent == null) {
			result = CM_DVS_Center_Error
					.valueOf(CM_DVS_Center_Error.CM_DCE_OPERATE_FAILED);
			for (int index = lstListeners.size() - 1; index >= 0; --index) {
				lstListeners.get(index).onGetDeviceByID(result, deviceParent);
			}
			return SGNetResult.HR_SUCCESS;
		}
		// The status is applied before the result is checked, so it updates even when the reply
		// reports failure.
		deviceParent.setDeviceStatus(CM_Constants.DEV_STATUS
				.valueOf(deviceStatus));

		if (CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS == CM_DVS_Center_Error
				.valueOf(result)) {
			SGSerializableList<CM_ChannelInfo> listChannel = new SGSerializableList<CM_ChannelInfo>(
					CM_ChannelInfo.class);

			listChannel.serializeFrom(is);

			// A device without channels takes the list as is; otherwise channels are merged by ID:
			// matches renamed, new IDs appended, and channels missing from the reply kept.
			if (deviceParent.getChildren().isEmpty()) {
				for (int index = 0; index < listChannel.size(); ++index) {
					CM_ChannelInfo channelInfo = listChannel.get(index);
					CM_Channel channel = new CM_Channel(deviceParent,
							channelInfo.ID, channelInfo.name);
					deviceParent.getChildren().add(channel);
				}
			} else {
				for (int index = 0; index < listChannel.size(); ++index) {
					CM_ChannelInfo channelInfo = listChannel.get(index);
					boolean bFind = false;

					for (int nIndex = 0; nIndex < deviceParent.getChildren()
							.size(); ++nIndex) {
						CM_Channel channel = (CM_Channel) deviceParent
								.getChildren().get(nIndex);
						if (channel.getID() == channelInfo.ID) {
							channel.setName(channelInfo.name);
							bFind = true;
						}
					}
					if (!bFind) {
						CM_Channel channel = new CM_Channel(deviceParent,
								channelInfo.ID, channelInfo.name);
						deviceParent.getChildren().add(channel);
					}
				}
			}

			String deviceIP = is.readString();
			String deviceSN = is.readString();
			deviceParent.setDeviceIP(deviceIP);
			deviceParent.setDeviceSN(deviceSN);
			// True only if a UDP discovery probe to this serial number connected earlier and
			// clearIntranetDevList has not emptied the list since.
			deviceParent.setIntranet(findSNinIntranetList(deviceParent.getDeviceSN()));
			boolean isLimitedDevice=is.readBool();
			deviceParent.setLimitedByMonitorNum(isLimitedDevice);
		} else {
			// A failed reply for a device whose status is not normal is reported as
			// CM_DCE_DEVICE_OFFLINE instead of the center's code.
			if (!deviceParent.isDeviceNormal()) {
				result = CM_DVS_Center_Error
						.valueOf(CM_DVS_Center_Error.CM_DCE_DEVICE_OFFLINE);
			}
		}

		for (int index = lstListeners.size() - 1; index >= 0; --index) {
			lstListeners.get(index).onGetDeviceByID(result, deviceParent);
		}
		return SGNetResult.HR_SUCCESS;
	}

	private SGNetResult onNotifyDeviceStatus(IOSession session, byte[] data,
			int i, int len) {
		SGByteStream is = new SGByteStream(data, i, len, true);

		// Layout: unsigned int device ID, unsigned short status, IP string; all three are read
		// before the device is looked up.
		long deviceID = is.readUInt();
		int deviceStatus = is.readUShort();
		String deviceIP = is.readString();

		if (!mapDevice.containsKey(deviceID)) {
			return SGNetResult.HR_SUCCESS;
		}

		CM_Device device = mapDevice.get(deviceID);
		if (device == null) {
			return SGNetResult.HR_SUCCESS;
		}
		
		// The IP is updated silently, with no listener call.
		if(device.getDeviceIP()==null || !device.getDeviceIP().equalsIgnoreCase(deviceIP))
		{
			device.setDeviceIP(deviceIP);
		}
	
		// Compares the enum ordinal with the raw value; e.g. ordinal 1 and value 1 do nothing,
		// value 2 sets the new status and notifies listeners.
		if(device.getDeviceStatus().ordinal()!=deviceStatus)
		{
			device.setDeviceStatus(CM_Constants.DEV_STATUS
				.valueOf(deviceStatus));
			for (int index = lstListeners.size() - 1; index >= 0; --index) {
			lstListeners.get(index).onNotifyDeviceStatus(device,
					device.getDeviceStatus());
			}
		}
		
		return SGNetResult.HR_SUCCESS;
	}

	private SGNetResult onNotifyDeviceNameChanged(IOSession session,
			byte[] data, int i, int len) {
		SGByteStream is = new SGByteStream(data, i, len, true);

		long deviceID = is.readUInt();
		String deviceName = is.readString();

		if (!mapDevice.containsKey(deviceID)) {
			return SGNetResult.HR_SUCCESS;
		}

		CM_Device device = mapDevice.get(deviceID);
		if (device == null) {
			return SGNetResult.HR_SUCCESS;
		}
		// Compares the device's toString() with the new name ignoring case, so a change from
		// "Cam1" to "CAM1" neither renames nor notifies.
		if (!device.toString().equalsIgnoreCase(deviceName)) {
			device.setName(deviceName);
			for (int index = lstListeners.size() - 1; index >= 0; --index) {
				lstListeners.get(index).onNotifyDeviceNameChanged(device,
						deviceName);
			}
		}
		
		return SGNetResult.HR_SUCCESS;
	}

	private SGNetResult onNotifyPTZReply(IOSession session,
			byte[] data, int i, int len) {
		return null;
	}	
	
	private SGNetResult onNotifyChannelNameChanged(IOSession session,
			byte[] data, int i, int len) {
		SGByteStream is = new SGByteStream(data, i, len, true);

		// Layout: unsigned int device ID, unsigned int channel ID, name string; an unknown device
		// or channel is ignored.
		long deviceID = is.readUInt();
		long channelID = is.readUInt();
		String channelName = is.readString();

		if (!mapDevice.containsKey(deviceID)) {
			return SGNetResult.HR_SUCCESS;
		}

		CM_Device device = mapDevice.get(deviceID);
		if (device == null) {
			return SGNetResult.HR_SUCCESS;
		}
		
		CM_Channel channel=device.getChannelByID(channelID);
		if(channel==null)
		{
			return SGNetResult.HR_SUCCESS;
		}

		// Same case-insensitive test as for device renames: only a real difference renames the
		// channel and notifies listeners.
		if (!channel.toString().equalsIgnoreCase(channelName)) {
			channel.setName(channelName);
			for (int index = lstListeners.size() - 1; index >= 0; --index) {
				lstListeners.get(index).onNotifyChannelNameChanged(channel,
						channelName);
			}
		}
		
		return SGNetResult.HR_SUCCESS;
	}
}
