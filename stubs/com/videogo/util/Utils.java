// Stand-in for the EZVIZ client's toast helpers. Only the members the app calls.
package com.videogo.util;

import android.content.Context;
import android.widget.Toast;

public class Utils {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId, int errorCode) {
        Toast.makeText(context, getErrorTip(context, resId, errorCode), Toast.LENGTH_SHORT).show();
    }

    /** The text of resId followed by the error code, e.g. "... (110001)". */
    public static String getErrorTip(Context context, int resId, int errorCode) {
        return context.getString(resId) + " (" + errorCode + ")";
    }
}
