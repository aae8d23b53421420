/*
 * Shows a device tree of groups, devices and channels as a list and, once a channel is chosen,
 * opens CM_MonitorActivity for it. onCreate builds the SDK center with this activity's Handler,
 * requests user permission data and shows the progress bar; the handler's permission branch then
 * asks the device manager for the root tree. The inner MyGetDevManager listener installs each new
 * list adapter and opens its first entry through queryDevInfo, so a tree can be walked down to its
 * first channel without user input. Back navigation rebuilds the list from the grandparent of the
 * first shown item and switches the back label between back and relogin, a label onKeyDown reads
 * to decide whether to finish. The listener is registered in onResume and removed in onPause.
 */
package com.bribenor.kindergarten.yst.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivino.monitor.center.devmgr.CM_DevManager;
import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.monitor.util.CM_Channel;
import com.mivino.monitor.util.CM_Device;
import com.mivino.monitor.util.CM_DeviceGroup;
import com.mivino.monitor.util.CM_DeviceInterface;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.LimitVideoInfo;
import com.bribenor.kindergarten.yst.center.MyPlayerController;
import com.bribenor.kindergarten.yst.center.devmgr.CM_DevListAdapter;
import com.bribenor.kindergarten.yst.center.devmgr.CM_GetDevListInterface;
import com.bribenor.kindergarten.yst.center.videomgr.CM_PlayerController;
import com.bribenor.kindergarten.yst.sdkdevcenter.CM_SDKDevCenter;
import com.bribenor.kindergarten.yst.util.CM_ActivityUtil;

import java.util.ArrayList;

/**
 * Acts as both the button click listener and the list item click listener; one Handler carries SDK
 * result codes and the local UI codes.
 */
public class CM_MainActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
     private TextView list_title;
     private ProgressBar progress_bar;
     private Button back_btn, set_btn;
     private ListView listView;
     private CM_DevManager devManager;
     private CM_GetDevListInterface mGetDevMgr;
     private CM_PlayerController playerController;
     private CM_SDKDevCenter appCenter;
     /**
      * Camera info taken from the starting intent and passed unchanged to the monitor activity; it
      * keeps an empty LimitVideoInfo when the intent carries no bundle.
      */
     private LimitVideoInfo mCameraInfo = null;

     private static final String TAG = "-->CM_MainActivity<--";
     /**
      * Local message codes are 1 to 5, so they cannot collide with the SDK codes 1801–1805 handled
      * in the same switch.
      */
     protected static final int SHOW_PROGRESS_BAR = 0x001;
     protected static final int TO_LOGIN_VIEW = 0x002;
     private static final int RELOGIN_EVENT = 0x003;
     private static final int SHOW_RESPONSE_INFO = 0x004;
     private static final int SHOW_TIP_TEXT = 0x005;

     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         Log.i(TAG, "--->onCreate");
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.root_device_list);
         mCameraInfo = new LimitVideoInfo();

         // The starting intent must carry extras: if getExtras() returns null, the chained get
         // throws NullPointerException.
         Bundle bundle = (Bundle) this.getIntent().getExtras().get("EXTRA_CAMERA_INFO");
         if(null!=bundle)
         {
             mCameraInfo = (LimitVideoInfo) bundle.getSerializable("limitVideoInfo");
         }
         // The center gets this activity's handler; that handler's switch is where the 1801–1805
         // result codes are handled.
         appCenter = new CM_SDKDevCenter(this, handler);
         playerController = MyPlayerController.getMyPlayerController(this).getPlayerController();
         devManager = CM_SDKDevCenter.getDevManager();
         initView();
         // Starts the permission request; the 1805 branch reads a permission result and loads the
         // root tree only when monitoring is allowed.
         appCenter.getUserPermData();
         devManager.getRootGroup().setName("设备列表");
         // 初始化成员变量“设备列表”观察者
         mGetDevMgr = new MyGetDevManager();
         // 发送列表请求前先启动等待框
 		 showProgress(true); 
     }

     @Override
     public void onPause() {
         super.onPause();
         Log.i(TAG, "--->onPause");
         // Undoes the registrations made in onResume, so device-list callbacks are not delivered
         // to this screen while it is paused.
         CM_SDKDevCenter.removeDevListener(mGetDevMgr);
         CM_SDKDevCenter.removeUserListener();
     }

     @Override
     public void onResume() {
         Log.i(TAG, "--->onResume");
         CM_SDKDevCenter.addDevListener(mGetDevMgr);
         CM_SDKDevCenter.addUserListener();
         // The adapter is null until the first list callback has arrived. Setting the same adapter
         // again makes the ListView rebuild its rows.
         CM_DevListAdapter<CM_DeviceInterface<?, ?>> adapter = (CM_DevListAdapter<CM_DeviceInterface<?, ?>>) listView
                 .getAdapter();
         if (adapter != null) {
             adapter.notifyDataSetChanged();
             listView.setAdapter(adapter);
         }
         super.onResume();
     }

     @Override
     public void onDestroy() {
         super.onDestroy();
         Log.i(TAG, "--->onDestroy");
         if (appCenter != null) {
             appCenter.releaseSDKDevRes();
         }
     }

     /**
      * The nav bar is hidden, but its buttons are still looked up and wired, because onKeyDown and
      * onClickBack read and change back_btn's text.
      */
     private void initView() {
         Log.i(TAG, "--->initView");
         View v = findViewById(R.id.nav_bar);
         v.setVisibility(View.GONE);
         back_btn = (Button) v.findViewById(R.id.back);
         set_btn = (Button) v.findViewById(R.id.app_set);
         progress_bar = (ProgressBar) findViewById(R.id.progressBar);
         back_btn.setOnClickListener(this);
         set_btn.setOnClickListener(this);
         list_title = (TextView) findViewById(R.id.list_title);
         listView = (ListView) findViewById(R.id.list_item);
         listView.setOnItemClickListener(this);
     }

     @Override
     public void onClick(View v) {
         // Only the back button has an action; set_btn clicks reach the default case and do
         // nothing.
         switch (v.getId()) {
         case R.id.back:
             onClickBack();
             break;
         default:
             break;
         }
     }

     @Override
     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         Log.i(TAG, "--->onItemClick" + position + ";" + id);
         queryDevInfo(parent, position);
     }

     /**
      * Dispatches on the clicked node's type without changing the list itself. A GROUP asks for
      * that group by ID, and a DEVICE asks for its info only while its status is DEV_NORMAL. The
      * list changes later, when the listener's getGroupList or showDeviceList installs a new
      * adapter. A CHANNEL starts monitoring directly.
      */
     private void queryDevInfo(AdapterView<?> parent, int position) {
         Log.i(TAG, "--->queryDevInfo");
         Adapter adapter = parent.getAdapter();
         CM_DevListAdapter<CM_DeviceInterface<?, ?>> listAdapter = (CM_DevListAdapter<CM_DeviceInterface<?, ?>>) adapter;
         CM_DeviceInterface<?, ?> data = listAdapter.getItem(position);
         CM_Device device;
         switch (data.getDeviceNodeType()) {
         case GROUP:
             Log.d(TAG, "--->queryDevInfo--->GROUP");
             CM_DeviceGroup group = (CM_DeviceGroup) data;
             devManager.getGroupByID(group.getGroupID());
             break;
         case DEVICE:
             Log.d(TAG, "--->queryDevInfo--->DEVICE");
             device = (CM_Device) data;
             if (device.getDeviceStatus() == CM_Constants.DEV_STATUS.DEV_NORMAL) {
                 devManager.getDeviceInfoByID(device.getDeviceID());
             }
             break;
         case CHANNEL:
             Log.d(TAG, "--->queryDevInfo--->CHANNEL");
             // The position must be stored first, because startMonitor reads the channel back
             // through getSelect_position.
             listAdapter.setSelect_Position(position);
             System.out.println();
             startMonitor();
             break;
         default:
             break;
         }
     }

     /**
      * Does nothing without monitor permission or when the selected node is not a channel. A
      * channel that is already live only updates the title. Any other channel gets data flag 0 and
      * is added to the player controller. On success the camera info is forwarded under the same
      * keys onCreate reads, and this activity finishes.
      */
     private void startMonitor() {
         Log.i(TAG, "--->startMonitor");
         boolean perm = CM_SDKDevCenter.getUserManager().isPerm();
         if (perm) {
             Adapter adapter = listView.getAdapter();
             assert adapter instanceof CM_DevListAdapter;
             CM_DevListAdapter<CM_DeviceInterface<?, ?>> devlistAdapter = (CM_DevListAdapter<CM_DeviceInterface<?, ?>>) adapter;
             if (devlistAdapter.getSelectNodeType() == CM_DeviceInterface.DEVICE_NODE_TYPE.CHANNEL) {
                 CM_Channel channel = (CM_Channel) devlistAdapter
                         .getItem(devlistAdapter.getSelect_position());
                 if (channel != null) {
                     if (playerController.isRealMonitor(channel.getKey())) {
                         list_title.setText(channel.getPath());
                     } else {
                         channel.setDataFlag(0);
                         boolean success = playerController
                                 .addChannelToController(channel);
                         if (success) {
                             Intent intent = new Intent();
                             intent.setClass(this, CM_MonitorActivity.class);
                             Bundle bundle = new Bundle();
                             bundle.putSerializable("limitVideoInfo", mCameraInfo);
                             intent.putExtra("EXTRA_CAMERA_INFO", bundle);
                             this.startActivity(intent);
                             finish();
                         }
                     }
                 }
             }
         }

     }

     public void onNothingSelected(AdapterView<?> parent) {

         list_title.setText("");
     }

     /**
      * Moves up one level. Example: the list shows channels of device D in group G. Item 0's
      * parent is D and D's parent is G, so the list becomes G's children and the title G. If D has
      * no parent, the activity finishes.
      */
     @SuppressWarnings("unchecked")
     private void onClickBack() {
         Adapter adapter = listView.getAdapter();
         // With no adapter or an empty list, the back action does nothing.
         if(null!=adapter  && adapter.getCount()>0)
         {
         CM_DeviceInterface<?, ?> data = (CM_DeviceInterface<?, ?>) adapter.getItem(0);
         if(null!=data.getParent())
         {
 		CM_DeviceInterface<CM_DeviceInterface<?, ?>, ?> parent = (CM_DeviceInterface<CM_DeviceInterface<?, ?>, ?>) data.getParent();
 		if(null!=parent)
 		{
 			CM_DeviceInterface<CM_DeviceInterface<?, ?>, ?> pparent = (CM_DeviceInterface<CM_DeviceInterface<?, ?>, ?>) parent
 					.getParent();
 			// No grandparent means the current list is already top level, so back leaves the
 			// screen.
 			if (null == pparent) {
 				finish();
 				return;
 			}
 			listView.setAdapter(new CM_DevListAdapter(CM_MainActivity.this,
 					R.layout.device_list_items, pparent.getChildren()));
 			list_title.setText(pparent.toString());
 			if (pparent.getDeviceNodeType() == CM_DeviceInterface.DEVICE_NODE_TYPE.GROUP) {
 				CM_DeviceGroup group = (CM_DeviceGroup) (Object) pparent;
 				CM_DeviceGroup rootGroup = CM_SDKDevCenter.getDevManager().getRootGroup();
 				// Group IDs are compared rather than object references. At the root the label
 				// becomes relogin, so the next hardware back press finishes the activity.
 				if (rootGroup.getGroupID() == group.getGroupID()) 
 				{
 					Log.e("-->CM_MainActivity<--",""+"---->group.getGroupID()"+group.getGroupID());
 					Log.e("-->CM_MainActivity<--",""+"---->rootGroup.getGroupID()"+rootGroup.getGroupID());
 					if(back_btn.getText().equals(getResources()
 							.getString(R.string.back)))
 					{
 						back_btn.setText(getResources().getString(R.string.relogin));
 						}
 				}
 				else {
 					back_btn.setText(getResources().getString(R.string.back));
 				}
 			} 
 		}
          }}

     }

    

     /**
      * Posts through the handler instead of touching the view directly, so calls from listener
      * callbacks are applied on the handler's thread.
      */
     public void showProgress(Boolean show) {
         Message message = handler.obtainMessage(SHOW_PROGRESS_BAR, show);
         handler.sendMessage(message);
     }

     /**
      * Created during field initialisation with no looper argument, so it is bound to the thread
      * that constructs the activity.
      */
     public Handler handler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
             switch (msg.what) {
             case 1801:
                 // user data ready: request the permission data next
                 final int value = msg.arg1;
                 if (CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS == CM_DVS_Center_Error
                         .valueOf(value)) {
                     Log.d(TAG, "onUserDataReady");
                     appCenter.getUserPermData();
                     showProgress(true);
                 }
                 break;
             case 1802:
             case 1803:
             case 1804:
                 // error results reported by the SDK
                 int errorCode = msg.arg1;
                 CM_ActivityUtil.showErrorMessage(CM_MainActivity.this, errorCode);
                 break;
             case 1805:
                 // permission data: load the device tree if monitoring is allowed
                 int permValue = msg.arg1;
                 // Any nonzero arg2 grants monitor permission. A success without permission only
                 // hides the progress bar and leaves the list empty.
                 boolean bMonitorPerm = msg.arg2 == 0 ? false : true;
                 if (CM_DVS_Center_Error.valueOf(permValue) == CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS) {
                     if (bMonitorPerm) {
                         devManager.getRootInfoFromCenter();
                         showProgress(true);
                     } else {
                         showProgress(false);
                     }
                 } else {
                     showProgress(false);
                     CM_ActivityUtil.showErrorMessage(CM_MainActivity.this, permValue);
                 }

                 break;
             // The object comes from showProgress. Unboxing a null Boolean here would throw
             // NullPointerException.
             case SHOW_PROGRESS_BAR:
                 Boolean show = (Boolean) msg.obj;
                 if (show) {
                     progress_bar.setBackgroundColor(Color.GRAY);
                     progress_bar.setVisibility(View.VISIBLE);
                 } else {
                     progress_bar.setVisibility(View.GONE);
                 }
                 break;
             // Logs the user out before closing, so no session is left open behind a finished
             // activity.
             case RELOGIN_EVENT:
                 appCenter.userLogout();
                 finish();
                 break;
             case SHOW_RESPONSE_INFO:
                 String str = (String) msg.obj;
                 break;

             case SHOW_TIP_TEXT:
                 if (msg.arg1 > 0) {
                 }
                 String text = (String) msg.obj;
                 break;
             default:
                 break;
             }
             // The superclass handler runs after every case, including the SDK codes.
             super.handleMessage(msg);
         }

     };

     /**
      * Connects device-manager callbacks to this activity's list, title and progress bar. Its
      * instance is the one added and removed in onResume and onPause.
      */
     class MyGetDevManager extends CM_GetDevListInterface {
         @Override
         public void initListener(Context context, CM_DevManager mDevManager) {
             // Ignores both arguments and binds to this activity and its devManager field.
             // getGroupList and showDeviceList build adapters with this context.
             this.context = CM_MainActivity.this;
             this.mDevManager = devManager;
         }

         @Override
         public void onGetDevData() {
             Log.i(TAG, "--->MyGetDevManager-->onGetDevData");
             // Requests account balance info only; the list is left unchanged here.
             CM_SDKDevCenter.getUserManager().getAccountBalanceInfo();
         }

         /**
          * Installs the group list, hides the progress bar and opens entry 0. That entry may
          * request a group or a device, or start monitoring, so loading cascades down the first
          * branch.
          */
         @Override
         public void getGroupList(
                 ArrayList<CM_DeviceInterface<?, ?>> data_group) {
             Log.i(TAG, "--->MyGetDevManager-->getGroupList");
             CM_DevListAdapter<CM_DeviceInterface<?, ?>> adapter = new CM_DevListAdapter<CM_DeviceInterface<?, ?>>(
                     context, R.layout.device_list_items, data_group);
            adapter.setOnline(true);
             adapter.notifyDataSetChanged();
             listView.setAdapter(adapter);
             showProgress(false);
             if (adapter.getCount() > 0)
                 queryDevInfo(listView, 0);
         }

         @Override
         public void showGroupList(CM_DeviceGroup data_group) {
              Log.i(TAG, "--->MyGetDevManager-->showGroupList");
         }

         /**
          * Shows the device's channels and resets the button label to back, since a device list is
          * never the root. Opening entry 0 selects the first channel and calls startMonitor on it
          * at once.
          */
         @Override
         public void showDeviceList(CM_Device device) {
             Log.i(TAG, "showDeviceList " + device.toString());
             CM_DevListAdapter<CM_Channel> adapter = new CM_DevListAdapter<CM_Channel>(
                     context, R.layout.device_list_items, device.getChildren());
            adapter.setOnline(true);
             adapter.notifyDataSetChanged();
             listView.setAdapter(adapter);
             System.out.println(device.getDeviceID() + "\n"
                     + device.getDeviceSN() + "\n" + device.getDeviceIP()
                     + "\n" + device.getDeviceStatus() + "\n"
                     + device.getPath());
             list_title.setText(device.toString());
             back_btn.setText(getResources().getString(R.string.back));
             if (adapter.getCount() > 0)
                 queryDevInfo(listView, 0);
         }

     }

     /**
      * The hardware back key is always consumed. At the root (label relogin) it finishes;
      * otherwise it moves up one level through onClickBack.
      */
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         if (keyCode == KeyEvent.KEYCODE_BACK) {
             Log.d(TAG,"----->onKeyDown");
             if (back_btn.getText().equals(getResources().getString(R.string.relogin))) {
                 Log.i(TAG, "退出");
                 finish();
             }
             else {
                 onClickBack();
             }
             return true;
         } else {
             return super.onKeyDown(keyCode, event);
         }
     }   
}
