// Stand-in for the JPush push service client: the callback that JPushInterface.setAliasAndTags answers.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    void gotResult(int code, String alias, Set<String> tags);
}
