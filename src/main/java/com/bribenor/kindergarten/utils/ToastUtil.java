/*
 * Thin wrappers over Toast.makeText that build a toast and show it at once. showShort and showLong
 * fix the duration, while the show overloads take it from the caller.
 */
package com.bribenor.kindergarten.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast with a text or a string resource.
 */
public class ToastUtil {

    public static void showShort(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * resId must name a string resource, which Toast looks up through the context.
     */
    public static void showShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * duration is passed straight through and is expected to be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void show(Context context, CharSequence message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }
}
