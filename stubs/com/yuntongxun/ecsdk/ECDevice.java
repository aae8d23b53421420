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

    /** Code of a successful login. */
    public static final int SUCCESS = 200;
    /** Code of a login without account or password. */
    public static final int ERROR_NO_ACCOUNT = 400;

    public enum ECConnectState {
        CONNECTING, CONNECT_SUCCESS, CONNECT_FAILED
    }

    /** Told the outcome of a login: the state and the code (SUCCESS or an error). */
    public interface OnECDeviceConnectListener {
        void onConnectState(ECConnectState state, int code);
    }

    /** The params of the login in progress or signed in; null when signed out. */
    private static ECInitParams sSession;

    /**
     * Signs params' account in; the outcome goes to its listener later, on the main looper. A
     * login or logout before then drops that outcome.
     */
    public static void login(final ECInitParams params) {
        sSession = params;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sSession != params) {
                    return;
                }
                OnECDeviceConnectListener listener = params.getOnDeviceConnectListener();
                if (TextUtils.isEmpty(params.getUserid()) || TextUtils.isEmpty(params.getPwd())) {
                    sSession = null;
                    listener.onConnectState(ECConnectState.CONNECT_FAILED, ERROR_NO_ACCOUNT);
                } else {
                    listener.onConnectState(ECConnectState.CONNECT_SUCCESS, SUCCESS);
                }
            }
        });
    }

    /** Signs the account out at once. */
    public static void logout() {
        sSession = null;
    }
}
