package com.bribenor.kindergarten.yuntongxun.ui;

import android.content.Context;
import android.content.Intent;

import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECInitParams;

/**
 * Keeps the chat account's connection to the sign-in service and tells the app's screens about it
 * with the broadcast ACTION_SDK_CONNECT: int extra "error" is the service's code, 200 when
 * connected; getConnectState() already gives the new state when the broadcast goes out.
 */
public class SDKCoreHelper implements ECDevice.OnECDeviceConnectListener {

    public static final String ACTION_SDK_CONNECT = "com.yuntongxun.Intent_Action_SDK_CONNECT";

    private static SDKCoreHelper sInstance;

    private Context mContext;
    private ECDevice.ECConnectState mConnect = ECDevice.ECConnectState.CONNECT_FAILED;

    private SDKCoreHelper() {
    }

    private static synchronized SDKCoreHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SDKCoreHelper();
        }
        return sInstance;
    }

    /** Signs the account in; the outcome comes as ACTION_SDK_CONNECT. */
    public static void init(Context context, String userid, String pwd) {
        SDKCoreHelper helper = getInstance();
        helper.mContext = context.getApplicationContext();

        ECInitParams params = new ECInitParams();
        params.setUserid(userid);
        params.setPwd(pwd);
        params.setOnDeviceConnectListener(helper);
        ECDevice.login(params);
    }

    public static ECDevice.ECConnectState getConnectState() {
        return getInstance().mConnect;
    }

    /** The chat is signed out. */
    public static void logout(boolean notify) {
        getInstance().mConnect = ECDevice.ECConnectState.CONNECT_FAILED;
    }

    @Override
    public void onConnectState(ECDevice.ECConnectState state, int code) {
        mConnect = state;
        Intent intent = new Intent(ACTION_SDK_CONNECT);
        intent.putExtra("error", code);
        mContext.sendBroadcast(intent);
    }
}
