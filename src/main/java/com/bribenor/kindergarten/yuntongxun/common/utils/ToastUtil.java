package com.bribenor.kindergarten.yuntongxun.common.utils;

import android.widget.Toast;

import com.bribenor.kindergarten.yuntongxun.common.CCPAppManager;

/**
 * Short toasts on the application context, for callers that have no Context at hand.
 */
public class ToastUtil {

    public static void showMessage(String msg) {
        Toast.makeText(CCPAppManager.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
