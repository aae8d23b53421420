/*
 * Turns device-center callbacks, which may arrive on any thread, into messages on the looper of
 * the thread that built the listener, then hands results to abstract methods a subclass
 * implements. Each callback packs its result code and object into a Message for the inner handler,
 * which checks the code and calls onGetDevData, getGroupList, showDeviceList or showGroupList. The
 * root group's children, kept in data_group, are shared by the data-ready, device-status and
 * name-change cases. The subclass must set mDevManager by the time data-ready is handled, since
 * that case reads the root group from it.
 */
package com.mivino.monitor.center.devmgr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.monitor.util.CM_Channel;
import com.mivino.monitor.util.CM_Device;
import com.mivino.monitor.util.CM_DeviceGroup;
import com.mivino.monitor.util.CM_DeviceInterface;

import java.util.ArrayList;

/**
 * SG_GetDevListInterface 是用来监听从中心获取到数据的回调的类。
 */

public abstract class CM_GetDevListInterface extends CM_DevManagerListenerAdapter {
    protected Context context;
    protected CM_DevManager mDevManager;

    private static final String tag = "-->SG_GetDevListInterface<--"; //日志标签

    /**
     * Root group's child list as returned by getChildren. It is set only in the DATA_READY case
     * and stays null until then, which is why the status and name-change cases check for null
     * first.
     */
    private ArrayList<CM_DeviceInterface<?, ?>> data_group;

    private static final int DATA_READY = 1;  //中心数据已就绪
    private static final int GET_DEVICE = 2;  //通过id获取到设备
    private static final int GET_GROUP = 3; //通过id获取到分组
    private static final int NOTIFY_DEVICE_STATUS = 4; //监听设备状态变化
    private static final int NOTIFY_DEVICE_NAME_CHANGED = 5; //监听设备名变更
    private static final int NOTIFY_CHANNEL_NAME_CHANGED = 6;//监听通道名变更

    public CM_GetDevListInterface() {
        // Runs before myHandler exists, so callbacks routed through the handler must not come
        // before the constructor returns. The context and mDevManager fields still hold their
        // default null when they are passed here.
        this.initListener(context, mDevManager);
        Log.i(tag, "SG_GetDevListInterface");
        // Binds delivery to the constructing thread's looper, so that thread needs a Looper or the
        // Handler constructor throws. All handling then runs on that one thread.
        myHandler = new SG_MessageHandler(Looper.myLooper());
        myHandler.removeMessages(0);
    }

    /**
     * 初始化监听器
     */
    public abstract void initListener(Context context, CM_DevManager mDevManager);

    /**
     * 已获取到中心数据
     */
    public abstract void onGetDevData();

    /**
     * 展示设备列表
     */
    public abstract void showDeviceList(CM_Device device);


    /**
     * 获取到根组
     */
    public abstract void getGroupList(ArrayList<CM_DeviceInterface<?, ?>> deviceList);


    /**
     * 展示Group
     */
    public abstract void showGroupList(CM_DeviceGroup group);

    @Override
    public void onDevDataReady(int nResult) {
        Log.i(tag, "--->onDevDataReady");
        // The result code travels in arg1 and arg2 is unused, matching the GET_GROUP and
        // GET_DEVICE messages that set arg1 by hand.
        Message msg = myHandler.obtainMessage(DATA_READY, nResult, 0);
        myHandler.sendMessage(msg);
    }

    @Override
    public void onGetGroupByID(int nResult, CM_DeviceGroup group) {
        Log.i(tag, "--->ConGetGroupByID");
        Message msg = myHandler.obtainMessage(GET_GROUP, group);
        msg.arg1 = nResult;
        myHandler.sendMessage(msg);
    }

    @Override
    public void onGetDeviceByID(int nResult, CM_Device device) {
        Log.i(tag, "--->onGetDeviceByID");
        Message msg = myHandler.obtainMessage(GET_DEVICE, device);
        msg.arg1 = nResult;
        myHandler.sendMessage(msg);
    }

    @Override
    public void onNotifyDeviceStatus(CM_Device device, CM_Constants.DEV_STATUS nStatus) {
        Log.i(tag, "--->onNotifyDeviceStatus");
        // Only the device is forwarded; the new status value is dropped, so handlers must read it
        // from the device itself.
        Message msg = myHandler.obtainMessage(NOTIFY_DEVICE_STATUS, device);
        myHandler.sendMessage(msg);
    }

    @Override
    public void onNotifyDeviceNameChanged(CM_Device device, String strName) {
        Log.i(tag, "--->onNotifyDeviceNameChanged");
        // The device and new name are discarded; only the kind of change reaches the handler.
        myHandler.sendEmptyMessage(NOTIFY_DEVICE_NAME_CHANGED);
    }

    @Override
    public void onNotifyChannelNameChanged(CM_Channel channel, String strName) {
        Log.i(tag, "--->onNotifyChannelNameChanged");
        myHandler.sendEmptyMessage(NOTIFY_CHANNEL_NAME_CHANGED);
    }



    // 消息处理队列
    class SG_MessageHandler extends Handler {
        public SG_MessageHandler(Looper looper) {
            super(looper);
            Log.i(tag, "消息队列");
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DATA_READY:
                    Log.i(tag, "-->DATA_READY");
                    final int result = msg.arg1;
                    // Any code other than success is ignored, so no subclass method runs for a
                    // failed load.
                    if(CM_DVS_Center_Error.valueOf(result) == CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS) {
                        CM_DeviceGroup rootDeviceGroup = mDevManager.getRootGroup();
                        // A root with null children also skips onGetDevData, so that method runs
                        // only when there is a list to pass on.
                        if(rootDeviceGroup != null && rootDeviceGroup.getChildren() != null){
                            onGetDevData();
                            rootDeviceGroup.setRootNode(true);
                            data_group = rootDeviceGroup.getChildren();
                            getGroupList(data_group);
                        }
                    }
                    break;
                case GET_DEVICE:
                    Log.i(tag, "-->GET_DEVICE");
                    final CM_Device device = (CM_Device) msg.obj;
                    // Only success reaches showDeviceList; every other code falls out of the inner
                    // switch silently.
                    switch(CM_DVS_Center_Error.valueOf(msg.arg1)){
                        case CM_DCE_OPERATE_SUCCESS:
                            showDeviceList(device);
                            break;
                    }
                    break;
                case GET_GROUP:
                    Log.i(tag, "-->GET_GROUP");
                    CM_DeviceGroup group = (CM_DeviceGroup) msg.obj;
                    switch(CM_DVS_Center_Error.valueOf(msg.arg1)){
                        case CM_DCE_OPERATE_SUCCESS:
                            showGroupList(group);
                            break;
                    }
                    break;
                case NOTIFY_DEVICE_STATUS :
                    Log.i(tag, "-->NOTIFY_DEVICE_STATUS");
                    final CM_Device device_status = (CM_Device) msg.obj;
                    // Acts only when the first entry of the stored list is a channel whose parent
                    // device equals the changed device. In that case the device's parent group is
                    // shown again; any other shape of list ignores the notification.
                    if(data_group != null && data_group.size() > 0){
                        CM_DeviceInterface<?, ?> tem = data_group.get(0);
                        if(tem instanceof CM_Channel){
                            if(tem.getParent() instanceof CM_Device) {
                                CM_Device deviceParent = (CM_Device) tem.getParent();
                                if (deviceParent.equals(device_status)) {
                                    showGroupList(device_status.getParent());
                                }
                            }
                        }
                    }
                    break;
                case NOTIFY_DEVICE_NAME_CHANGED:
                    Log.i(tag, "-->NOTIFY_DEVICE_NAME_CHANGED");
                    if (data_group != null) {
                        // notifyAll needs the list's monitor held, or it throws
                        // IllegalMonitorStateException. It wakes any thread waiting on this same
                        // list object.
                        synchronized (data_group) {
                            data_group.notifyAll();
                        }
                    }
                    break;
                case NOTIFY_CHANNEL_NAME_CHANGED:
                    Log.i(tag, "-->NOTIFY_CHANNEL_NAME_CHANGED");
                    if (data_group != null) {
                        synchronized (data_group) {
                            data_group.notifyAll();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Set once in the constructor. Every callback above posts through it, so its looper decides
     * where the abstract methods run.
     */
    private SG_MessageHandler myHandler;

}
