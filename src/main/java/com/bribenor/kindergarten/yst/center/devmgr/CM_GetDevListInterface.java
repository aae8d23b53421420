/*
 * Receives device-manager callbacks, posts each one as a Handler message, and dispatches the
 * messages to abstract UI hooks that subclasses implement. The Handler is bound to the Looper of
 * the thread that constructs the object, so every hook runs on that thread whatever thread the
 * callbacks arrive on. On a successful DATA_READY the handler reads the root group from
 * mDevManager, marks it as the root, keeps its children in data_group and calls onGetDevData and
 * then getGroupList. Device-status notifications call showGroupList only when that kept list holds
 * channels of the reported device. Name-change notifications only wake threads waiting on
 * data_group.
 */
package com.bribenor.kindergarten.yst.center.devmgr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivino.monitor.center.devmgr.CM_DevManager;
import com.mivino.monitor.center.devmgr.CM_DevManagerListenerAdapter;
import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.monitor.util.CM_Channel;
import com.mivino.monitor.util.CM_Device;
import com.mivino.monitor.util.CM_DeviceGroup;
import com.mivino.monitor.util.CM_DeviceInterface;

import java.util.ArrayList;

/**
 * 设备列表获取 回调
 * 1.继承于 CM_DevManagerListenerAdapter 监听类，执行其回调方法onDevDataReady()
 * 2.回调消息处理  initListener(Context context, CM_DevManager devManager);
 */
public abstract class CM_GetDevListInterface extends CM_DevManagerListenerAdapter {
    private static final String tag = "-->SG_GetDevListInterface<--";
    private static final int DATA_READY = 1;
    private static final int GET_DEVICE = 2;
    private static final int GET_GROUP = 3;

    private static final int NOTIFY_DEVICE_STATUS = 4;
    private static final int NOTIFY_DEVICE_NAME_CHANGED = 5;
    private static final int NOTIFY_CHANNEL_NAME_CHANGED = 6;

    protected CM_DevManager mDevManager;
    protected Context context;// 上下文
    /**
     * Created in the constructor; every callback posts through it, so all hook calls are
     * serialized on the constructing thread.
     */
    private SG_MessageHandler myHandler;
    /**
     * Set only by a successful DATA_READY; until then the status and name-change messages do
     * nothing.
     */
    private ArrayList<CM_DeviceInterface<?, ?>> data_group;

    //获取消息队列
    public CM_GetDevListInterface() {
        // Runs before the subclass's constructor body and field initializers, and both arguments
        // are still null at this point; DATA_READY later dereferences mDevManager, so it must be
        // assigned by then, for example inside the override.
        initListener(context, mDevManager);// 消息回调处理，
        Log.i(tag, "SG_GetDevListInterface");
        // The constructing thread must already have a Looper (the main thread does), because
        // messages are delivered on that thread.
        myHandler = new SG_MessageHandler(Looper.myLooper());
        myHandler.removeMessages(0);// 移除what为0的消息
    }

    /**
     * 下载设备管理器结果回调
     * 
     * @param retval
     *            错误值
     */
    @Override
    public void onDevDataReady(int retval) {
        Log.i(tag, "--->onDevDataReady");
        // The error code travels in arg1 and is only turned into CM_DVS_Center_Error on the
        // handler thread.
        Message msg = myHandler.obtainMessage(DATA_READY, retval, 0);
        myHandler.sendMessage(msg);
    }

    /**
     * 接口回调用于获取群组
     * 
     * @param retval
     *            服务器返回错误值
     * @param devicegroup
     *            设备组
     */
    @Override
    public void onGetGroupByID(int retval, CM_DeviceGroup devicegroup) {
        Log.i(tag, "--->ConGetGroupByID");
        Message msg = myHandler.obtainMessage(GET_GROUP, devicegroup);
        msg.arg1 = retval;
        myHandler.sendMessage(msg);
    }

    /**
     * 接口回调用于获取设备。
     * 
     * @param retval
     *            服务器返回错误值
     * @param device
     *            设备
     */
    @Override
    public void onGetDeviceByID(int retval, CM_Device device) {
        Log.i(tag, "--->onGetDeviceByID");
        Message msg = myHandler.obtainMessage(GET_DEVICE, device);
        msg.arg1 = retval;
        myHandler.sendMessage(msg);
    }

    /**
     * 当设备状态改变时的回调.
     * 
     * @param device
     *            已改变的设备.
     * @param status
     *            当前状态.
     */
    @Override
    public void onNotifyDeviceStatus(CM_Device device, CM_Constants.DEV_STATUS status) {
        Log.i(tag, "--->onNotifyDeviceStatus");
        // Only the device is forwarded; the new status is not put in the message, so the handler
        // has to rely on the device object itself.
        Message msg = myHandler.obtainMessage(NOTIFY_DEVICE_STATUS, device);
        myHandler.sendMessage(msg);
    }

    /**
     * 当设备名称改变时的回调.
     * 
     * @param device
     *            已改变的设备.
     * @param devName
     *            当前名称.
     */
    @Override
    public void onNotifyDeviceNameChanged(CM_Device device, String devName) {
        Log.i(tag, "--->onNotifyDeviceNameChanged");
        // The new name is not forwarded; the handler only wakes threads waiting on data_group.
        myHandler.sendEmptyMessage(NOTIFY_DEVICE_NAME_CHANGED);
    }

    /**
     * 当通道名称改变时的回调.
     * 
     * @param channel
     *            已改变的通道.
     * @param newChannelName
     *            当前名称.
     */
    @Override
    public void onNotifyChannelNameChanged(CM_Channel channel,
            String newChannelName) {
        Log.i(tag, "--->onNotifyChannelNameChanged");
        myHandler.sendEmptyMessage(NOTIFY_CHANNEL_NAME_CHANGED);
    }

    /**
     * 当设备数据OK时执行，UI函数回调
     * 1.重写于调用者
     * 2.在DATA_READY消息处理时执行
     */
    public abstract void onGetDevData();

    /**
     * 当设备获取完数据OK时，获取组数据OK时执行，UI函数回调
     * 
     * @param lst_group
     */
    public abstract void getGroupList(ArrayList<CM_DeviceInterface<?, ?>> lst_group);

    /**
     * 当设备获取完获取组数据，获取设备数据OK时执行，UI函数回调
     * 
     * @param device
     */
    public abstract void showDeviceList(CM_Device device);

    /**
     * 获取组数据OK或设备状态改变时执行，UI函数回调
     * 
     * @param group
     */
    public abstract void showGroupList(CM_DeviceGroup group);

    /**
     * 监听消息队列回调
     */
    class SG_MessageHandler extends Handler {
        public SG_MessageHandler(Looper looper) {
            super(looper);
            Log.i(tag, "\u6d88\u606f\u961f\u5217");
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int id = msg.what;
            switch (id) {
            case DATA_READY:
                Log.i(tag, "-->DATA_READY");
                int error = msg.arg1;
                // Any result other than CM_DCE_OPERATE_SUCCESS is dropped without calling a hook.
                if (CM_DVS_Center_Error.valueOf(error) == CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS) {
                    CM_DeviceGroup root_group = mDevManager.getRootGroup();
                    // A null root, or a root with null children, skips both hooks and leaves
                    // data_group unchanged.
                    if (root_group != null && root_group.getChildren() != null)// 判断返回设备组是否为空
                    {
                        onGetDevData();// UI函数回调
                        root_group.setRootNode(true);
                        // Keeps the root's own child list, not a copy, so later notification
                        // messages see the same object the UI received.
                        data_group = root_group.getChildren();
                        // 获取设备组数据
                        getGroupList(data_group);// UI函数回调
                    }
                }
                break;
            case GET_DEVICE:
                Log.i(tag, "-->GET_DEVICE");
                Object object = msg.obj;
                CM_Device device = (CM_Device) object;
                
                String sn = device.getDeviceSN();
                Log.i(tag, "-->GET_DEVICE S/N= " + sn);
                int retval = msg.arg1;
                CM_DVS_Center_Error c_SG_DVS_Center_Error = CM_DVS_Center_Error.valueOf(retval);
                // Only a success code reaches showDeviceList; every other code is ignored.
                switch (c_SG_DVS_Center_Error) {
                case CM_DCE_OPERATE_SUCCESS:
                    showDeviceList(device);// UI函数回调
                    break;
                default:
                    break;
                }
                break;
            case GET_GROUP:
                Log.i(tag, "-->GET_GROUP");
                Object object1 = msg.obj;
                CM_DeviceGroup group = (CM_DeviceGroup) object1;
                int retval1 = msg.arg1;
                CM_DVS_Center_Error c_SG_DVS_Center_Error1 = CM_DVS_Center_Error.valueOf(retval1);
                switch (c_SG_DVS_Center_Error1) {
                case CM_DCE_OPERATE_SUCCESS: // 接口获取组信息接口调用成功
                    showGroupList(group);// UI函数回调
                    break;
                default:
                    break;
                }
                break;
            case NOTIFY_DEVICE_STATUS:
                Log.i(tag, "-->NOTIFY_DEVICE_STATUS");
                Object object11 = msg.obj;
                CM_Device device_status = (CM_Device) object11;
                // Does nothing until data_group has been set by an earlier successful DATA_READY.
                if (data_group != null && data_group.size() > 0) {
                    // Only the first element is checked: if it is a channel whose parent equals
                    // the reported device, the whole list is treated as that device's channels.
                    // For example, with data_group = [ch1, ch2] under device D, a status for D
                    // refreshes D's parent group and a status for E does nothing.
                    CM_DeviceInterface<?, ?> tem = data_group.get(0);
                    if (tem instanceof CM_Channel
                            && tem.getParent() instanceof CM_Device) {
                        CM_Device deviceParent = (CM_Device) tem.getParent();
                        if (deviceParent.equals(device_status)) {
                            showGroupList(device_status.getParent());// UI函数回调
                        }
                    }
                }
                break;
            case NOTIFY_DEVICE_NAME_CHANGED:
                Log.i(tag, "-->NOTIFY_DEVICE_NAME_CHANGED");
                if (data_group != null) {
                    // notifyAll requires holding data_group's monitor, hence the synchronized
                    // block; when no thread is waiting, the call has no effect.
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
     * 初始化监听
     */
    public abstract void initListener(Context context, CM_DevManager m_DevManager);

}
