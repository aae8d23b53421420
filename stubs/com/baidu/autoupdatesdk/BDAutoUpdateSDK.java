// Stand-in for the Baidu auto-update service client: no update service can be reached here, so a
// silent update check finds no new version and does nothing. Only the call the app makes.
package com.baidu.autoupdatesdk;

import android.content.Context;

public class BDAutoUpdateSDK {

    public static void silenceUpdateAction(Context context) {
    }
}
