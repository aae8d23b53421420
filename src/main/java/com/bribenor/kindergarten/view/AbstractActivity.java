/*
 * Base activity that, on creation, registers a broadcast receiver through the application object
 * and takes the shared Volley request queue. Subclasses send requests through addRequestQueue.
 * onStop and onDestroy call cancelAll(this), and Volley then cancels only the queued requests
 * whose tag is this activity. The receiver shows a network toast or starts installing a downloaded
 * upgrade APK, and onDestroy unregisters it. It also forwards resume and pause to JPush, shows and
 * hides one progress dialog, and offers a typed findViewById.
 */
package com.bribenor.kindergarten.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.activity.MyRequestQueue;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.yuntongxun.common.dialog.ECProgressDialog;

import java.io.File;

public abstract class AbstractActivity extends Activity {
    private ECProgressDialog mPostingdialog;
    private BroadcastReceiver mBroadcastReceiver;
    private RequestQueue mQueue;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver instance is kept in mBroadcastReceiver so onDestroy can unregister that
        // same object.
        registerBoardReceiver();
        mQueue = MyRequestQueue.getInstance(this);
    }

    /**
     * The request is cancelled on stop or destroy only if its tag is this activity; requests with
     * another tag keep running.
     */
    protected void addRequestQueue(Request request) {
        mQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        SmartKindApplication.getInstance().unregisterBroadcastReceiver(mBroadcastReceiver);
        super.onDestroy();
        // Called after super.onDestroy, still matching requests by this activity as tag.
        mQueue.cancelAll(this);
        Log.i("----------", "--------注销网络请求---");
        System.gc();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here as well means leaving the screen, not only destroying it, drops pending
        // requests tagged with this activity.
        mQueue.cancelAll(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // JPush resume and pause calls are made in pairs on every visible activity that extends
        // this class.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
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
                if ("smartkind.intent.action.network_reachable_change" == intent.getAction()) {
                    // Any network-change broadcast shows the network_error string as a long toast;
                    // the extras of the intent are not read.
                    ToastUtil.show(AbstractActivity.this, R.string.network_error, Toast.LENGTH_LONG);
                } else if ("smartkind.intent.action.notify_new_app_upgrade_download_finish" == intent.getAction()) {
                    // The full path of the downloaded APK comes from the extra key defined on
                    // SmartKindApplication.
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
            ToastUtil.showLong(AbstractActivity.this, "要安装的文件不存在，请检查路径");
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
            startActivity(i);
        }
    }

    /**
     * 显示一个正在提交中的loading
     *
     * @param tips
     */
    public void showCommonProcessDialog(String tips) {
        // Each call builds a new dialog and keeps only the latest one, which is the one
        // dismissCommonPostingDialog closes.
        mPostingdialog = new ECProgressDialog(this, tips);
        mPostingdialog.show();
    }

    /**
     * 关闭正在提交中的loading
     */
    public void dismissCommonPostingDialog() {
        // Does nothing before any dialog was shown, or once it is already closed.
        if (mPostingdialog != null && mPostingdialog.isShowing()) {
            mPostingdialog.dismiss();
        }
    }

    /**
     * The unchecked cast lets the caller's variable type choose T; if the view has another type,
     * ClassCastException is thrown where the result is assigned.
     */
    public <T extends View> T $(int resId) {
        return (T) super.findViewById(resId);
    }
}
