package com.bribenor.kindergarten.yuntongxun.common;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

/**
 * What the chat module shares: the application context (set by the application when it starts)
 * and the name generator of the image disk cache.
 */
public class CCPAppManager {

    public static final FileNameGenerator md5FileNameGenerator = new Md5FileNameGenerator();

    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
