package com.bribenor.kindergarten.yuntongxun.common.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bribenor.kindergarten.yuntongxun.common.CCPAppManager;

import java.io.InvalidClassException;

/**
 * The chat module's settings, kept in the app's default shared preferences.
 */
public class ECPreferences {

    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(CCPAppManager.getContext());
    }

    /** Saves value (a String, as every setting holds) under the setting's key. */
    public static void savePreference(ECPreferenceSettings setting, Object value, boolean commit)
            throws InvalidClassException {
        getSharedPreferences().edit().putString(setting.getId(), (String) value).commit();
    }
}
