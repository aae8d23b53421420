/*
 * Forwards user-manager listener callbacks to an Android Handler as Messages. Each forwarding
 * callback puts its result code in arg1 and a boolean flag, when there is one, in arg2 as 1 or 0.
 * The two balance-info callbacks do nothing. After removeHandler clears the handler, every
 * forwarding callback returns early, so nothing reaches the old Handler.
 */
package com.bribenor.kindergarten.yst.center.usermgr;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mivino.monitor.center.usermgr.CM_UserManagerListenerAdapter;

public class CM_UserManagerInterface extends CM_UserManagerListenerAdapter {

    private static final String TAG = "--->SG_UserManager<---";
    /**
     * Set once in the constructor and nulled by removeHandler; every forwarding callback checks it
     * first.
     */
    private Handler mHandler;

    public CM_UserManagerInterface(Handler handler) {
        // An assert only runs when assertions are enabled, so a null handler can still be stored,
        // and then every callback returns early.
        assert handler != null;
        this.mHandler = handler;
    }

    public void removeHandler() {
        assert mHandler != null;
        Log.i(TAG, "remove handler");
        // Once cleared, later callbacks are dropped instead of forwarded.
        mHandler = null;
        // Only a request to the runtime; dropping the reference is what stops delivery.
        System.gc();
    }

    @Override
    public void onUserDataReady(int result) {
        if (mHandler == null) return;
        Log.i(TAG, "onUserDataReady");
        // obtainMessage(what, arg1, arg2) takes a pooled Message already targeted at this handler;
        // the result goes in arg1 and arg2 is unused.
        Message msgSend = mHandler.obtainMessage(1801, result, 0);
        mHandler.sendMessage(msgSend);
    }

    @Override
    public void onConnectError(int result) {
        if (mHandler == null) return;
        Log.i(TAG, "onConnectError");
        Message msgSend = mHandler.obtainMessage(1803, result, 0);
        mHandler.sendMessage(msgSend);
    }

    @Override
    public void onNotifyClientReconnectFailed(int result) {
        if (mHandler == null) return;
        Log.i(TAG, "onNotifyClientReconnectFailed");
        Message msgSend = mHandler.obtainMessage(1802, result, 0);
        mHandler.sendMessage(msgSend);
    }

    @Override
    public void onUnrecvError(int result) {
        if (mHandler == null) return;
        Log.i(TAG, "onUnrecvError");
        Message msgSend = mHandler.obtainMessage(1804, result, 0);
        mHandler.sendMessage(msgSend);
    }

    @Override
    public void onGetAccountBalanceInfo(int result, long uiAccountID, long ulCHCnt) {
        //不做处理
    }

    @Override
    public void onGetOwnerPermDataReply(int result, boolean bMonitorPerm) {
        if (mHandler == null) return;
        Log.i(TAG, "onGetOwnerPermDataReply");
        // The monitor-permission flag is encoded in arg2, so a true flag with result 0 sends arg1
        // 0 and arg2 1.
        Message msgSend = mHandler.obtainMessage(1805, result,
                bMonitorPerm ? 1 : 0);
        mHandler.sendMessage(msgSend);
    }

    @Override
    public void onNotifyPermChange(boolean bMonitorPerm, boolean bPTZPerm) {
        if (mHandler == null) return;
        // Both flags are encoded, the monitor permission in arg1 and the PTZ permission in arg2;
        // there is no result code.
        Message msgSend = mHandler.obtainMessage(1090, bMonitorPerm ? 1 : 0,
                bPTZPerm ? 1 : 0);
        mHandler.sendMessage(msgSend);
    }

    @Override
    public void onSyncLogonAccountBalanceInfo(long uiAccountID, long ulCHCnt) {
        //不做处理
    }

    @Override
    public void onChangePasswordResponse(int result) {
        if (mHandler == null) return;
        Message msgSend = mHandler.obtainMessage(1088, result, 0);
        mHandler.sendMessage(msgSend);
    }

    @Override
    public void onNotifyClientLogout(int result) {
        if (mHandler == null) return;
        Message msgSend = mHandler.obtainMessage(1089, result, 0);
        mHandler.sendMessage(msgSend);
    }

}
