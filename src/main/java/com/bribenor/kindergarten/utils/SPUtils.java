package com.bribenor.kindergarten.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values of the logged-in user kept in a preferences file of their own, so that logging out can
 * clear them all at once. A value is stored as its text (a List as "[a, b]").
 */
public class SPUtils {
    private static final String FILE_NAME = "share_data";

    public static void put(Context context, String key, Object object) {
        getPreferences(context).edit().putString(key, object.toString()).commit();
    }

    /**
     * The default is a String, which is returned when nothing is stored under the key.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        return getPreferences(context).getString(key, (String) defaultObject);
    }

    public static void clear(Context context) {
        getPreferences(context).edit().clear().commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
