// Stand-in for the EZVIZ live player (camera device). No camera can be reached here: a live play
// starts when an access token was set (EZOpenSDK.setAccessToken) and fails otherwise; the stand-in
// sends no picture to the surface. The outcome is posted to the handler.
package com.videogo.openapi;

import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;

public class EZPlayer {

    public static final int MSG_REALPLAY_PLAY_SUCCESS = 1;
    public static final int MSG_REALPLAY_PLAY_FAIL = 2;

    private final String mAccessToken;
    private Handler mHandler;

    EZPlayer(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setSurfaceHold(SurfaceHolder holder) {
    }

    public void startRealPlay() {
        mHandler.sendEmptyMessage(TextUtils.isEmpty(mAccessToken) ? MSG_REALPLAY_PLAY_FAIL : MSG_REALPLAY_PLAY_SUCCESS);
    }

    public void stopRealPlay() {
    }

    public void release() {
    }
}
