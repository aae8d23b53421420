/*
 * Draws one channel's picture and state for the monitor grid. Worker threads deliver frames
 * through onNotifyVideoData, which copies each one into a reused bitmap under this view's lock.
 * Status callbacks set the volatile infoText or recording flag, and every change ends in
 * postInvalidate. onDraw then runs on the UI thread and reads the same state under the same lock.
 * Touches go through a GestureDetector that reports taps, double taps and long presses to the
 * MonitorActionListener.
 */
package com.bribenor.kindergarten.yst.center.videomgr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bribenor.kindergarten.R;
import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.monitor.center.videomgr.VideoData;
import com.mivino.monitor.center.videomgr.VidoeError;
import com.mivino.monitor.util.CM_Channel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shows one channel: the decoded pictures (RGB565), a line of state text over them and a red dot
 * while recording. The video and channel callbacks come from worker threads, so they only change
 * the state and post a redraw.
 */
public class MonitorView extends View {

    /**
     * Gets this view's gestures: a single tap, a double tap and a long press each call their
     * method with this view. It is set by setOnClickMonitorListener, and gestures are dropped
     * while it is null.
     */
    public interface MonitorActionListener {
        void onClickMonitorView(View v);

        void setMonitorType(CM_Channel channel);

        void onDoubleClickMonitorView(View v);

        void onLongClickMonitorView(View v);

        void onClickCloseBtn();

        void onDividerItemSecected(View view);
    }

    private MonitorActionListener listener;
    private final GestureDetector gestureDetector;

    /** The last picture; guarded by this view's lock. */
    private Bitmap frame;
    /**
     * The size of frame; onNotifyVideoData compares each incoming picture with it to decide
     * whether the bitmap must be made again.
     */
    private int video_width = 0;
    private int video_height = 0;

    /**
     * Written by callbacks on other threads and read by onDraw, hence volatile; null shows no
     * text.
     */
    private volatile String infoText;
    private volatile boolean recording = false;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint recordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MonitorView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Sized in scaled pixels so the text follows the user's font size; the record dot is sized
        // from this too.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        recordPaint.setColor(Color.RED);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector receive the rest of the
                // gesture; returning false would lose single taps, double taps and long presses
                // alike.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once no second tap can follow, so a double tap never also reports a
                // single click.
                if (listener != null)
                    listener.onClickMonitorView(MonitorView.this);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null)
                    listener.onDoubleClickMonitorView(MonitorView.this);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null)
                    listener.onLongClickMonitorView(MonitorView.this);
            }
        });
    }

    public void setOnClickMonitorListener(MonitorActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /** The picture always fills the view, so there is nothing to work out again. */
    public void setResetFlag(boolean resetFlag) {
    }

    /**
     * Synchronized like frame; onNotifyVideoData calls these while it already holds the lock,
     * which works because Java locks are reentrant.
     */
    public synchronized void setVideo_width(int video_width) {
        this.video_width = video_width;
    }

    public synchronized void setVideo_height(int video_height) {
        this.video_height = video_height;
    }

    public void showInitInfoText() {
        infoText = getResources().getString(R.string.monitor_connecting);
        postInvalidate();
    }

    /**
     * Any status but MONITORING drops the last picture; the state text stays.
     */
    public void showBackground(PlayerData.MonitorStatus status) {
        // MONITORING keeps the last picture on screen; IDLE, INIT, CONNECTING and PAUSE blank it
        // to the black background.
        if (status != PlayerData.MonitorStatus.MONITORING) {
            synchronized (this) {
                frame = null;
            }
        }
        postInvalidate();
    }

    public void showIdleBackGround() {
        synchronized (this) {
            frame = null;
        }
        infoText = null;
        postInvalidate();
    }

    public void showRecordingStatusInfo(boolean isRecording) {
        recording = isRecording;
        postInvalidate();
    }

    public void onChannelConnectResponse(int result) {
        // Success sets nothing, so the connecting text stays until the first picture clears it.
        if (CM_DVS_Center_Error.valueOf(result) != CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS) {
            infoText = errorText(result);
            postInvalidate();
        }
    }

    public void onChannelDisconnetResponse(int result, CM_Constants.UI_MODULE_ID caller) {
        if (CM_DVS_Center_Error.valueOf(result) == CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS) {
            // Only a successful disconnect blanks the view; after a failure the last picture and
            // text stay.
            showIdleBackGround();
        }
    }

    public void onChannelError(VidoeError error) {
        // Reconnect errors get their own message, and every other error shows as a connect error.
        // The enum goes back through valueOf to its int code, so errorText looks it up like a
        // connect result.
        CM_DVS_Center_Error code = (error == VidoeError.RECONNECT_ERROR)
                ? CM_DVS_Center_Error.CM_RECONNECT_ERROE : CM_DVS_Center_Error.CM_CONNECT_ERROR;
        infoText = errorText(CM_DVS_Center_Error.valueOf(code));
        postInvalidate();
    }

    public void onNotifyDeviceStatus(CM_Constants.DEV_STATUS status) {
        // Other statuses leave the text as it is but still redraw.
        if (status == CM_Constants.DEV_STATUS.DEV_OFFLINE) {
            infoText = getResources().getString(R.string.dev_offline);
        } else if (status == CM_Constants.DEV_STATUS.DEV_ABNORMAL) {
            infoText = getResources().getString(R.string.dev_abnormal);
        }
        postInvalidate();
    }

    /**
     * Takes a decoded picture: data holds width x height RGB565 pixels.
     */
    public void onNotifyVideoData(PlayerData playerData, VideoData data) {
        synchronized (this) {
            // The bitmap is reused while the size stays the same. It is made anew on the first
            // picture or on a size change, e.g. a switch from 640x480 to 1280x720.
            if (frame == null || data.width != video_width || data.height != video_height) {
                setVideo_width(data.width);
                setVideo_height(data.height);
                frame = Bitmap.createBitmap(data.width, data.height, Bitmap.Config.RGB_565);
            }
            // RGB565 takes two bytes per pixel, so data must hold at least width x height x 2
            // bytes, which is 614,400 for 640x480; a shorter buffer makes copyPixelsFromBuffer
            // throw.
            frame.copyPixelsFromBuffer(ByteBuffer.wrap(data.data));
        }
        // A picture arriving means the channel plays, so any connecting or error text is removed.
        infoText = null;
        postInvalidate();
    }

    /**
     * Writes the last picture to path as a JPEG; false if there is none or it can't be written.
     */
    public synchronized boolean saveCurrentView(String path) {
        if (frame == null) {
            return false;
        }
        // Try-with-resources closes the file on every path, and a path that can't be opened comes
        // back as false through the catch.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality is 90 of 100, and the result is compress's own success flag.
            return frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {
            if (frame != null) {
                // A null source rectangle scales the whole picture to the view, stretching it when
                // the aspect ratios differ.
                canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
            }
        }
        // Read once into a local, so a worker clearing infoText between the check and the draw
        // can't pass null to drawText.
        String text = infoText;
        if (text != null) {
            // ascent is negative, so this centres the glyphs vertically: with height 200, ascent
            // -13 and descent 3, y = 100 + 5 = 105.
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, getWidth() / 2f, y, textPaint);
        }
        if (recording) {
            // The dot's radius is a third of the text size, and its centre is 2r from the top and
            // left edges, leaving a gap of r on both sides; a textSize of 28 gives r of about 9.3.
            float r = textPaint.getTextSize() / 3f;
            canvas.drawCircle(2 * r, 2 * r, r, recordPaint);
        }
    }

    /** The message for a result code, as CM_ActivityUtil words it. */
    private String errorText(int result) {
        String message = CM_DVS_Center_Error.valueOfString(
                getResources().getStringArray(R.array.error_code_list), CM_DVS_Center_Error.valueOf(result));
        // When valueOfString finds no message for the code, the text is the default message
        // followed by the number, e.g. result 17 appends 17.
        if (message == null) {
            message = getResources().getString(R.string.default_error_code) + result;
        }
        return message;
    }
}
