/*
 * ActivityGroup base with the same behaviour as AbstractActivity. On create it registers the
 * network-change and upgrade-download receiver and takes the shared Volley queue. Requests are
 * cancelled by this activity as tag on stop and on destroy. It has no JPush hooks and no progress
 * dialog.
 */
package com.bribenor.kindergarten.view;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.activity.MyRequestQueue;
import com.bribenor.kindergarten.utils.ToastUtil;

import java.io.File;

public abstract class AbstractMainActivity extends ActivityGroup {
    private RequestQueue mQueue;
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receiver is registered before the queue is taken; onDestroy unregisters the same
        // receiver instance.
        registerBoardReceiver();
        mQueue = MyRequestQueue.getInstance(this);

    }

    protected void addRequestQueue(Request request) {
        mQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        SmartKindApplication.getInstance().unregisterBroadcastReceiver(mBroadcastReceiver);
        super.onDestroy();
        // cancelAll matches requests by this activity as tag, so only requests tagged with it are
        // dropped.
        mQueue.cancelAll(this);
        Log.i("----------", "--------注销网络请求---");
        System.gc();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending tagged requests are also cancelled whenever the group leaves the screen.
        mQueue.cancelAll(this);
    }


    /*
  * 注册动态广播
  */
    private void registerBoardReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("smartkind.intent.action.notify_new_app_upgrade_download_finish");
        filter.addAction("smartkind.intent.action.network_reachable_change");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Network-change broadcasts show the network_error string as a long toast.
                if ("smartkind.intent.action.network_reachable_change" == intent.getAction()) {
                    ToastUtil.show(AbstractMainActivity.this, R.string.network_error, Toast.LENGTH_LONG);
                } else if ("smartkind.intent.action.notify_new_app_upgrade_download_finish" == intent.getAction()) {
                    String apkPath = intent.getStringExtra(SmartKindApplication.INTENT_KEY_APP_APP_UPGRADE_FILE_FULL_PATH);
                    installApk(apkPath);
                }
            }
        };
        SmartKindApplication.getInstance().registerBroadcastReceiver(mBroadcastReceiver, filter);
    }

    private void installApk(String apkPath) {
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            ToastUtil.showLong(AbstractMainActivity.this, "要安装的文件不存在，请检查路径");
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
            startActivity(i);
        }
    }

    /**
     * T comes from the caller's variable type; if the view has another type, ClassCastException is
     * thrown at the assignment.
     */
    public <T extends View> T $(int resId) {
        return (T) super.findViewById(resId);
    }

}
