// Stand-in for the EZVIZ live player (camera device). No camera can be reached here: a live play
// starts when an access token was set (EZOpenSDK.setAccessToken) and fails otherwise; the stand-in
// sends no picture to the surface. The outcome is posted to the handler.
package com.videogo.openapi;

import android.os.Handler;
import android.view.SurfaceHolder;

public class EZPlayer {

    public static final int MSG_REALPLAY_PLAY_SUCCESS = 1;
    public static final int MSG_REALPLAY_PLAY_FAIL = 2;

    private final String mCameraId;
    private final String mAccessToken;
    private Handler mHandler;
    private SurfaceHolder mSurfaceHolder;
    private boolean mPlaying;

    EZPlayer(String cameraId, String accessToken) {
        mCameraId = cameraId;
        mAccessToken = accessToken;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setSurfaceHold(SurfaceHolder holder) {
        mSurfaceHolder = holder;
    }

    public boolean startRealPlay() {
        mPlaying = mCameraId != null && mAccessToken != null && mAccessToken.length() > 0;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(mPlaying ? MSG_REALPLAY_PLAY_SUCCESS : MSG_REALPLAY_PLAY_FAIL);
        }
        return mPlaying;
    }

    public boolean stopRealPlay() {
        mPlaying = false;
        return true;
    }
}
