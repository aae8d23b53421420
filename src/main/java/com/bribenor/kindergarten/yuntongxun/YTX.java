package com.bribenor.kindergarten.yuntongxun;

import android.content.Context;

import com.bribenor.kindergarten.yuntongxun.ui.SDKCoreHelper;

/**
 * The chat module's entry.
 */
public class YTX {

    /**
     * Signs the chat account in. The result comes as the broadcast SDKCoreHelper.ACTION_SDK_CONNECT
     * (int extra "error", 200 when connected).
     */
    public static void login(Context context, String voip, String voipPw) {
        SDKCoreHelper.init(context, voip, voipPw);
    }
}
