/*
 * Stand-in for the chat and call SDK of package com.yuntongxun.ecsdk (a chat and call sign-in
 * service), which can't be had here. Plain own code with only what the app calls: a login that
 * reports, as the service's callback would, on the main looper after the call returns, that the
 * account is connected (CONNECT_SUCCESS, code 200). An empty account or password is refused
 * (CONNECT_FAILED, code 400). There is no server behind it: no chat messages or calls ever arrive.
 */
package com.yuntongxun.ecsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class ECDevice {

    public enum ECConnectState {
        CONNECT_SUCCESS, CONNECT_FAILED
    }

    /** Told the outcome of a login: the state and the code (200 or an error). */
    public interface OnECDeviceConnectListener {
        void onConnectState(ECConnectState state, int code);
    }

    /** Signs params' account in; the outcome goes to its listener later, on the main looper. */
    public static void login(final ECInitParams params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(params.getUserid()) || TextUtils.isEmpty(params.getPwd())) {
                    params.getOnDeviceConnectListener().onConnectState(ECConnectState.CONNECT_FAILED, 400);
                } else {
                    params.getOnDeviceConnectListener().onConnectState(ECConnectState.CONNECT_SUCCESS, 200);
                }
            }
        });
    }
}
