package com.bribenor.kindergarten.yuntongxun.common.utils;

import android.util.Log;

/**
 * The app's log. Messages without a tag of their own go under TAG. A null message is logged as
 * "null", so that logging never throws.
 */
public class LogUtil {
    public static final String TAG = "SmartKind";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
