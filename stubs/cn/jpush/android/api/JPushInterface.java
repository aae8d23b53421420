// Stand-in for the JPush push service client (cn.jpush.android.api.JPushInterface): no push
// service can be reached here, so it keeps nothing and pushes nothing. Only the calls the app makes.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /**
     * The stand-in accepts every alias and tag set and answers 0 (success) at once.
     */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        callback.gotResult(0, alias, tags);
    }
}
