package com.bribenor.kindergarten.yuntongxun.common.utils;

import com.bribenor.kindergarten.yuntongxun.common.CCPAppManager;

import java.io.File;

/**
 * The chat module's folders, in the app's own files.
 */
public class FileAccessor {

    /** Where CrashHandler writes its reports. */
    public static File getCrashDir() {
        return new File(CCPAppManager.getContext().getFilesDir(), "crash");
    }

    /** Creates the folders; CCPAppManager must have the context already. */
    public static void initFileAccess() {
        getCrashDir().mkdirs();
    }
}
