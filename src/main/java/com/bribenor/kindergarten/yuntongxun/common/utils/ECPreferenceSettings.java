package com.bribenor.kindergarten.yuntongxun.common.utils;

/**
 * The chat module's settings: each has its key in ECPreferences and a default value. All of them
 * hold Strings.
 */
public enum ECPreferenceSettings {

    /** The account signed in automatically. */
    SETTINGS_REGIST_AUTO("com.bribenor.kindergarten.yuntongxun.regist_auto", ""),
    /** The contact whose chat is open; reset to "" when the app starts. */
    SETTING_CHATTING_CONTACTID("com.bribenor.kindergarten.yuntongxun.chatting_contactid", "");

    private final String mId;
    private final Object mDefaultValue;

    ECPreferenceSettings(String id, Object defaultValue) {
        mId = id;
        mDefaultValue = defaultValue;
    }

    public String getId() {
        return mId;
    }

    public Object getDefaultValue() {
        return mDefaultValue;
    }
}
