/*
 * Runs commands sent by bound clients on one background thread and reports each outcome through
 * the sender's reply Messenger. onCreate starts the handler thread and wraps its handler in the
 * Messenger whose binder onBind returns, so incoming messages are handled one at a time by
 * WebServiceHandler. Each message must carry a Command in obj and a reply Messenger in replyTo.
 * When the application reports the network unreachable, the command is skipped and a failure reply
 * is sent. A command failing with code 5 triggers one re-login from stored credentials and a
 * single retry, and a receiver registered in onCreate and removed in onDestroy records
 * reachability broadcasts.
 */
package com.bribenor.kindergarten.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.command.LoginCommand;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandExecutorException;

public class WebService extends Service {
    private static final String TAG = WebService.class.getSimpleName();

    /**
     * Values placed in the reply's what field; the handler only ever sends CMD_EXECUTE_SUCCESS or
     * CMD_EXECUTE_FAIL.
     */
    public static final int CMD_EXECUTE_UNKNOWN = 0;
    public static final int CMD_EXECUTE_SUCCESS = 1;
    public static final int CMD_EXECUTE_FAIL = 2;
    public static final int CMD_EXECUTE_FAIL_USER_USER_NAME_PASSORD_ERROR = 3;

    /**
     * Failure reasons placed in the reply's obj as a boxed Integer; the shown handler sends only
     * NETWORK_NOT_REACHABLE, and only on the unreachable path.
     */
    public static final int CMD_EXECUTE_FAIL_REASON_NETWORK_NOT_REACHABLE = 1;
    public static final int CMD_EXECUTE_FAIL_REASON_CONNECT_SERVER_ERROR = 2;
    public static final int CMD_EXECUTE_FAIL_REASON_UNKNOWN = 100;

    /**
     * Returned to clients through onBind; messages they send are queued on mHandler and run on
     * mHandlerThread.
     */
    private Messenger mCommandMessenger;

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Set from the reachability broadcast's result extra by processNetworkReachableEvent.
     */
    private boolean mNetworkReachable;
    private boolean mServiceConnectionOk;

    private BroadcastReceiver mBroadcastReceiver;

    private SharedPreferences mPreferences;

    public void onCreate() {
        Log.d(TAG, "onCreate");

        super.onCreate();

        mPreferences = getSharedPreferences("info", Context.MODE_PRIVATE);
        mHandlerThread = new HandlerThread("web_service");
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that was never started.
        mHandlerThread.start();
        mHandler = new WebServiceHandler(mHandlerThread.getLooper());
        mCommandMessenger = new Messenger(mHandler);

        registerBoardReceiver();
    }

    /**
     * Bound to the background looper, so a command, its re-login and its retry all finish before
     * the next queued message is handled.
     */
    class WebServiceHandler extends Handler {

        public WebServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int what = msg.what;

            boolean executeOk;
            // Reachability is asked of the application for each message; when it is false, msg.obj
            // is never read and the reply is FAIL with reason NETWORK_NOT_REACHABLE.
            if (!SmartKindApplication.getInstance().isNetworkReachable()) {
                Messenger callbackMessenger = msg.replyTo;
                Message cbMsg = new Message();
                cbMsg.what = CMD_EXECUTE_FAIL;
                cbMsg.obj = CMD_EXECUTE_FAIL_REASON_NETWORK_NOT_REACHABLE;
                try {
                    // Precondition: the client set replyTo, because a null reply Messenger throws
                    // NullPointerException on the handler thread.
                    callbackMessenger.send(cbMsg);
                } catch (RemoteException e) {
                    Log.e(TAG, "Messenger.send", e);
                }
            } else {
                // Precondition: obj holds a Command; any other type throws ClassCastException
                // here.
                Command cmd = (Command) msg.obj;

                Log.d(TAG, "begin to execute command:" + cmd.getCommand());

                // Starts true and is cleared on every path where the command's exception is not
                // recovered by a successful login and retry.
                executeOk = true;
                try {
                    cmd.execute(SmartKindApplication.getInstance());
                } catch (CommandExecutorException e) {
                    Log.e(TAG, "execute command error first, e ", e);
                    // code 5: session timed out, log in again and retry once
                    if (e.getCode() == 5) {
                        Log.d(TAG, "try to login after session timeout... ");
                        // The login runs synchronously on this handler thread; a retry happens
                        // only when it succeeds, and a second failure is not retried again.
                        boolean loginOk = loginAfterSessionTimeout();
                        if (loginOk) {
                            Log.d(TAG, "login ok... ");
                            try {
                                cmd.execute(SmartKindApplication.getInstance());
                            } catch (CommandExecutorException e1) {
                                executeOk = false;
                                Log.e(TAG, "execute command again error ", e1);
                            }
                        } else {
                            Log.d(TAG, "login after session timeout fail... ");
                            executeOk = false;
                        }
                    } else {
                        executeOk = false;
                    }
                }

                // Only success or failure is sent back; the command's result code is logged but
                // not put in the reply. For example, a failure with code 5 followed by a
                // successful retry replies CMD_EXECUTE_SUCCESS.
                Log.d(TAG, "execute command result =" + cmd.getResultCode());
                Messenger callbackMessenger = msg.replyTo;
                Message cbMsg = new Message();
                cbMsg.what = executeOk ? CMD_EXECUTE_SUCCESS : CMD_EXECUTE_FAIL;
                try {
                    callbackMessenger.send(cbMsg);
                } catch (RemoteException e) {
                    Log.e(TAG, "Messenger.send", e);
                }
            }
        }
    }

    /**
     * Registration goes through the application object and listens for two custom actions.
     */
    private void registerBoardReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("smartkind.intent.action.network_reachable_change");
        filter.addAction("smartkind.intent.action.main_activity_started");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("smartkind.intent.action.network_reachable_change".equals(intent.getAction())) {

                    // A missing result extra counts as not reachable.
                    boolean nr = intent.getBooleanExtra("result", false);

                    Log.d(TAG, "onReceive network_reachable=" + nr);
                    processNetworkReachableEvent(nr);
                } else if ("smartkind.intent.action.main_activity_started".equals(intent.getAction())) {
                    Log.d(TAG, "onReceive user registered ");
                    processUserRegisteredEvent();
                }
            }
        };

        SmartKindApplication.getInstance().registerBroadcastReceiver(mBroadcastReceiver, filter);
    }

    private void processUserRegisteredEvent() {
    }

    private void processNetworkReachableEvent(boolean networkReachable) {
        mNetworkReachable = networkReachable;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand reconnect");

        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        if (mBroadcastReceiver != null) {
            SmartKindApplication.getInstance().unregisterBroadcastReceiver(mBroadcastReceiver);
        }

        if (mHandler != null) {
            // A null token removes every pending message, so commands still queued at destroy time
            // are never run and get no reply.
            mHandler.removeCallbacksAndMessages(null);
        }

        mHandlerThread.quit();

        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mCommandMessenger.getBinder();
    }

    /**
     * Returns false when no complete login is stored. Otherwise it runs a LoginCommand
     * synchronously with this service as context and returns true only when execute throws nothing
     * and isRunSuccess reports success.
     */
    private boolean loginAfterSessionTimeout() {
        SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();

        Message msg = new Message();
        LoginData ld = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        if (ld == null) {
            return false;
        }

        LoginCommand mCommand = new LoginCommand(
                ld.getPhoneNum(), ld.getPassword());

        msg.obj = mCommand;
        boolean loginOk = true;
        try {
            mCommand.execute(this);
        } catch (CommandExecutorException e) {
            loginOk = false;
            return loginOk;
        }

        if (!mCommand.isRunSuccess()) {
            loginOk = false;
        }

        return loginOk;
    }
}
