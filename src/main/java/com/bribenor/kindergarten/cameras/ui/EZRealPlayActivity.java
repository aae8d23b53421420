/*
 * Plays one camera's live stream. onCreate reads the camera from the intent, creates a player for
 * its ID and binds it to the SurfaceView's holder. onResume starts playback and onPause stops it,
 * so the stream runs only while the screen is in front. onDestroy releases the player. The player
 * reports its results to mHandler, which turns success and failure into the status text.
 */
package com.bribenor.kindergarten.cameras.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.widget.TitleBar;

/**
 * Live view of one hk camera. MonitorActivity hands over the camera as the Parcelable extra
 * "com.videogo.EXTRA_CAMERA_INFO"; the title shows its name and the EZOpenSDK player plays it
 * while the screen is in front.
 */
public class EZRealPlayActivity extends AbstractActivity {

    private EZPlayer mPlayer;
    private TextView mStatusTv;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EZPlayer.MSG_REALPLAY_PLAY_SUCCESS:
                    mStatusTv.setText("正在播放");
                    break;
                case EZPlayer.MSG_REALPLAY_PLAY_FAIL:
                    mStatusTv.setText("视频播放失败");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ez_realplay);
        // The extra must be present: with a null cameraInfo, the title and player lines below
        // throw.
        EZCameraInfo cameraInfo = getIntent().getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");

        TitleBar titleBar = (TitleBar) findViewById(R.id.realplay_title_bar);
        titleBar.setTitle(cameraInfo.getCameraName());
        titleBar.addBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EZRealPlayActivity.this.finish();
            }
        });
        mStatusTv = (TextView) findViewById(R.id.realplay_status_tv);

        mPlayer = EZOpenSDK.getInstance().createPlayer(cameraInfo.getCameraId());
        // The handler is attached before onResume first calls startRealPlay, so the first success
        // or failure message already reaches it.
        mPlayer.setHandler(mHandler);
        mPlayer.setSurfaceHold(((SurfaceView) findViewById(R.id.realplay_sv)).getHolder());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume, so after returning from the background the text shows the
        // reconnect until the player reports again.
        mStatusTv.setText("正在连接视频");
        mPlayer.startRealPlay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayer.stopRealPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPlayer.release();
        // Dropping queued messages after release keeps a late player result from updating the
        // views of a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
    }
}
