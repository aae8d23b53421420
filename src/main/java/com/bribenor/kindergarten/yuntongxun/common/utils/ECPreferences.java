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

    /**
     * Saves value under the setting's key; commit writes it at once, otherwise it is written in
     * the background.
     *
     * @throws InvalidClassException if value is not a String, the type of every setting
     */
    public static void savePreference(ECPreferenceSettings setting, Object value, boolean commit)
            throws InvalidClassException {
        if (!(value instanceof String)) {
            throw new InvalidClassException(setting.getId() + " takes a String value");
        }
        SharedPreferences.Editor editor = getSharedPreferences().edit()
                .putString(setting.getId(), (String) value);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
