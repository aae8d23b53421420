/*
 * Collects a phone number as the first of three registration steps and checks it with the server
 * before moving on to step two. A valid number is posted as nested JSON to the User_check endpoint
 * through Volley while a modal spinner is shown. parseJson then acts on the returned code.
 * CheckPhoneNumStatusTask is a second route to the same decision: it sends a GetPhoneStatusCommand
 * to the bound WebService through a Messenger and blocks its worker thread on a lock condition
 * until a reply arrives or eight seconds pass.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.command.GetPhoneStatusCommand;
import com.bribenor.kindergarten.service.WebService;
import com.bribenor.kindergarten.utils.AppUtil;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStepOneActivity extends AbstractActivity {
    private static final String TAG = RegisterStepOneActivity.class.getSimpleName();

    /**
     * Set from the text field on each submit and read later by parseJson and the task to pass the
     * number on to the next screen, so it must hold the submitted value when the reply arrives.
     */
    private String mPhoneNum;
    private LinearLayout mBack;
    private EditText mPhoneNumText;
    private Button mSubmitButton;
    /**
     * Replaced on each submit and dismissed by whichever reply path finishes first; it is not
     * cancelable, so only a reply or error dismisses it.
     */
    private ProgressDialog mWaitRegisterDialog;
    /**
     * Null until onServiceConnected runs and again after a disconnect; the task checks it and
     * fails with false when it is null.
     */
    private Messenger mWebServiceMessenger;
    private TextView title;

    /**
     * Enables the submit button only when the trimmed text is exactly 11 characters, so 10 or 12
     * characters disable it; format checking happens later in onClick.
     */
    TextWatcher inputWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().trim().length() == 11) {
                mSubmitButton.setEnabled(true);
            }else{
                mSubmitButton.setEnabled(false);
                // Clearing focusability here means a button that was disabled and then enabled
                // again is still not focusable.
                mSubmitButton.setFocusable(false);
            }
        }
    } ;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "onServiceConnected, component=" + name);
            // Wraps the service binder so commands can be posted to the service as Message
            // objects.
            mWebServiceMessenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d(TAG, "onServiceDisconnected, component=" + name);
            mWebServiceMessenger = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step_one);
        title = (TextView) findViewById(R.id.title);
        title.setText("第一步(共三步)");
        OnClickListener clickListener = new OnClickListener();
        mBack = (LinearLayout) findViewById(R.id.back);
        mBack.setOnClickListener(clickListener);
        mPhoneNumText = (EditText) findViewById(R.id.et_register_one_phone);
        mPhoneNumText.addTextChangedListener(inputWatch);
        mSubmitButton = (Button) $(R.id.btn_register_one_submit);
        mSubmitButton.setOnClickListener(clickListener);
        Intent bindIntent = new Intent(this, WebService.class);
        // The bind is asynchronous, so mWebServiceMessenger stays null until the connection
        // callback runs.
        bindService(bindIntent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate so the connection is not leaked when the
        // activity goes away.
        unbindService(mConnection);
    }

    /**
     * Despite its name, url carries the phone number. The body becomes
     * {"json_text":{"parameter":{"phone_num":<number>}}}; a JSONException only prints a stack
     * trace, and the request is sent with whatever was built.
     */
    private void RegisterOne(String url){
        JSONObject person = new JSONObject();
        JSONObject user_info = new JSONObject();
        JSONObject userMessge = new JSONObject();
        try{
            person.put("phone_num", url);
            user_info.put("parameter", person);
            userMessge.put("json_text",user_info);
        }catch(JSONException e) {
            e.printStackTrace();
        }
        LogUtil.i("-請求所需的json数据---", "" + userMessge);

        // The endpoint is the configured base address with User_check appended, so the base is
        // expected to end in a path separator.
        String reqUrl = Config.WEB_URL + "User_check";

        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, reqUrl,userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        // Volley delivers this callback on the main thread after onClick has
                        // returned, so the dialog created right after the request has been queued
                        // exists by then.
                        if (mWaitRegisterDialog != null) {
                            mWaitRegisterDialog.dismiss();
                        }

                        LogUtil.i("-成功返回的數據---", "" + jsonObject);

                        // Navigation and messages for the reply all happen in parseJson; this
                        // callback only clears the spinner and logs.
                        parseJson(jsonObject);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        LogUtil.i("failed reason 失敗原因----", "" + volleyError);

                        if (mWaitRegisterDialog != null) {
                            mWaitRegisterDialog.dismiss();
                        }
                        // Any transport or HTTP failure reaches this branch and gives the same
                        // generic service-error toast, and the user stays on this screen.
                        ToastUtil.showShort(RegisterStepOneActivity.this, getString(R.string.service_error));
                    }
                }) {
            // Overrides Volley's default headers so the server is told to return JSON and that the
            // body is UTF-8 JSON.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        addRequestQueue(jsonRequest);
    }

    /**
     * The reply's result field is itself a JSON string and is parsed a second time to get code. A
     * code that matches no branch does nothing, and a missing field or bad inner JSON only prints
     * a stack trace, so in both cases the user gets no message.
     */
    private void parseJson(JSONObject jsonString){
        try {
            String result = jsonString.getString("result");
            LogUtil.i("--------","-----result\u05b5-----" + result);
            JSONObject obj = new JSONObject(result);
            String rtnCode = obj.getString("code");
            LogUtil.i("--------","-----code\u05b5-----" + rtnCode);
            // 手机号码格式错误
            if("0507".equals(rtnCode)){
                ToastUtil.showShort(this, getString(R.string.invalid_phone_num));
            }
            else if("0100".equals(rtnCode)){
                ToastUtil.showShort(this, getString(R.string.number_format_error));
            }
            // 手机号码已注册
            else if("0508".equals(rtnCode)){
                // Choosing to go to login opens LoginActivity and finishes this screen; closing
                // the dialog any other way keeps the user here.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.register_step_one_already_registered)
                        .setPositiveButton(R.string.register_step_one_go_to_login, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                Intent intent = new Intent(RegisterStepOneActivity.this, LoginActivity.class);
                                startActivity(intent);
                                RegisterStepOneActivity.this.finish();
                            }
                        })
                        .show();
            }
            // 手机号码填写成功
            else if("0000".equals(rtnCode)){
                // Passes the mPhoneNum field, set at submit, instead of a value from the reply.
                // This screen stays on the back stack.
                Intent intent = new Intent(this, RegisterStepTwoActivity.class).putExtra("phone_num", mPhoneNum);
                startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 检查手机号码状态
    class CheckPhoneNumStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The lock and condition let the worker thread wait for a reply delivered on the main
         * thread; the result field is written and read only while the lock is held.
         */
        private Lock mResultLock;
        private Condition mResultCondition;
        /**
         * Stays 0 unless the service replies, so a timeout or a failed send both end as false in
         * doInBackground.
         */
        private int mExecuteResult;

        private GetPhoneStatusCommand mCommand;
        private String phoneNum;

        private String mPassword;

        public CheckPhoneNumStatusTask(String phoneNum) {
            super();
            mResultLock = new ReentrantLock();
            mResultCondition = mResultLock.newCondition();
            // Writes the activity's mPhoneNum, which is the value the command and the later
            // intents read.
            mPhoneNum = phoneNum;
            mExecuteResult = 0;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mWebServiceMessenger != null) {
                try {
                    Message msg = new Message();
                    mCommand = new GetPhoneStatusCommand(mPhoneNum);
                    msg.obj = mCommand;
                    // The reply handler runs on the main looper, so it can signal the waiting
                    // worker thread without deadlocking it.
                    msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // Copies the reply's what code and wakes the waiting worker; only a
                            // value of 1 counts as success.
                            mResultLock.lock();
                            try {
                                mExecuteResult = msg.what;
                                mResultCondition.signal();
                            } finally {
                                mResultLock.unlock();
                            }
                        }
                    });
                    LogUtil.d(TAG, "send command msg to service");
                    // The lock is taken only after the send, so a reply that signals before await
                    // starts is missed and the worker waits the full timeout.
                    mWebServiceMessenger.send(msg);
                    // wait execute result
                    mResultLock.lock();
                    try {
                        // Waits up to 8 seconds; when it times out or is interrupted the code is
                        // still 0, so the task reports failure.
                        mResultCondition.await(8, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG, "Condition.await" + e);
                    } finally {
                        mResultLock.unlock();
                    }

                    // For example, a reply with what == 1 gives true; no reply in time leaves 0
                    // and gives false.
                    return mExecuteResult == 1;
                } catch (RemoteException e) {
                    LogUtil.e(TAG, "call Messenger.send fail" + e);
                }
            } else {
                LogUtil.e(TAG, "Messenger == null");
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean executeSuccess) {
            // Clears the spinner before showing any result dialog so the two never stack.
            if (mWaitRegisterDialog != null) {
                mWaitRegisterDialog.dismiss();
            }
            // A missing messenger, a failed send, a timeout and a non-1 reply all give the same
            // network-error dialog.
            if (!executeSuccess) {
                new AlertDialog.Builder(RegisterStepOneActivity.this)
                        .setMessage(getString(R.string.network_error))
                        .show();
            } else {
                // The returned value is discarded; only isRunSuccess and getStatusCode decide the
                // branch below.
                mCommand.getResultCode();
                if (mCommand.isRunSuccess()) {
                    String statusCode = mCommand.getStatusCode();
                    LogUtil.d(TAG, "phone number status code= " + statusCode);

                    // 手机号码没有注册
                    if ("NR".equals(statusCode)) {
                        // Same hand-off as the 0000 path in parseJson, carrying the submitted
                        // number to step two.
                        Intent intent = new Intent(RegisterStepOneActivity.this, RegisterStepTwoActivity.class)
                                .putExtra("phone_num", mPhoneNum);
                        startActivity(intent);
                    }

                    // 手机号码已经注册
                    else if ("AR".equals(statusCode)) {
                        new AlertDialog.Builder(RegisterStepOneActivity.this)
                                .setMessage(R.string.register_step_one_already_registered)
                                .setPositiveButton(R.string.register_step_one_go_to_login, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int which) {
                                        Intent intent = new Intent(RegisterStepOneActivity.this, LoginActivity.class);
                                        // Clears activities above an existing LoginActivity, and
                                        // the extras let login know the number is already
                                        // registered.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("already_registered", true);
                                        intent.putExtra("phone_num", mPhoneNum);
                                        startActivity(intent);
                                        RegisterStepOneActivity.this.finish();
                                    }
                                })
                                .show();
                    }

                    // 手机号码不在系统中
                    else if ("NE".equals(statusCode)) {
                        // The dialog appends the submitted number to the message, and confirming
                        // puts focus back in the field so it can be edited.
                        new AlertDialog.Builder(RegisterStepOneActivity.this)
                                .setMessage(getString(R.string.register_step_one_not_in_sys) + mPhoneNum)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mPhoneNumText.requestFocus();
                                    }
                                })
                                .show();
                    }
                    // 手机号码填写错误
                    else if ("FE".equals(statusCode)) {
                        new AlertDialog.Builder(RegisterStepOneActivity.this)
                                .setMessage(getString(R.string.register_step_one_invalid_phone_num) + mPhoneNum)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mPhoneNumText.requestFocus();
                                    }
                                })
                                .show();
                    }
                } else {
                    // The service answered but the command did not run successfully, which is told
                    // apart from the network failure above.
                    new AlertDialog.Builder(RegisterStepOneActivity.this)
                            .setMessage(getString(R.string.system_error))
                            .show();
                }
            }
        }
    }

    /**
     * Shared by the back area and the submit button, which are told apart by reference.
     */
    class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The isFinishing check keeps repeated taps from calling finish again while the
            // activity is closing.
            if (v == mBack) {
                if (!RegisterStepOneActivity.this.isFinishing()) {
                    RegisterStepOneActivity.this.finish();
                }
            } else if (v == mSubmitButton) {
                // Read without trimming, so the length check in the watcher and this validation
                // can see different strings.
                mPhoneNum = mPhoneNumText.getText().toString();
                // check phone number is valid or not.
                if(!AppUtil.isValidMobileNO(mPhoneNum)){
                    // Shows the error inline on the field in red instead of as a toast, and no
                    // request is sent.
                    mPhoneNumText.setError(Html.fromHtml("<font color='red'>"+ getString(R.string.invalid_phone_num)+"</font>"));
                    mPhoneNumText.requestFocus();
                }else{
                    // The request is queued before the dialog is built; because replies come back
                    // on the main thread after this handler ends, the dismiss in the callbacks
                    // still finds the new dialog.
                    RegisterOne(mPhoneNum);
                    if (mWaitRegisterDialog != null) {
                        mWaitRegisterDialog.dismiss();
                    }
                    // Any earlier dialog was dismissed just above, so only one spinner is showing
                    // at a time.
                    mWaitRegisterDialog = new ProgressDialog(RegisterStepOneActivity.this);
                    mWaitRegisterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mWaitRegisterDialog.setMessage(getString(R.string.register_step_one_wait_server));
                    mWaitRegisterDialog.setIndeterminate(false);
                    // Not cancelable, so the user cannot leave the wait; only a reply or an error
                    // callback dismisses it.
                    mWaitRegisterDialog.setCancelable(false);
                    mWaitRegisterDialog.show();
                }
            }
        }
    }
}
