package com.bribenor.kindergarten.yuntongxun.common.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.bribenor.kindergarten.yuntongxun.common.CCPAppManager;

/**
 * The app's notifications.
 */
public class ECNotificationManager {

    private static ECNotificationManager sInstance;

    private ECNotificationManager() {
    }

    public static synchronized ECNotificationManager getInstance() {
        if (sInstance == null) {
            sInstance = new ECNotificationManager();
        }
        return sInstance;
    }

    /** Removes every notification the app shows (at logout they belong to the user who left). */
    public void forceCancelNotification() {
        NotificationManager manager = (NotificationManager) CCPAppManager.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
