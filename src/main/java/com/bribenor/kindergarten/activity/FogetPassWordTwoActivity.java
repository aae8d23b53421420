/*
 * Runs the second step of a forgot-password flow: it shows the phone number handed over by the
 * previous screen, lets the user ask for an SMS code, and submits a six-digit code. Both requests
 * are Volley JSON POSTs built as json_text.parameter with forgot_pw set to Y. Each reply carries a
 * "result" string that holds a JSON object, and its "code" field chooses a toast; "0000" from the
 * matching call opens step three. A Messenger bound to WebService is kept for two AsyncTask
 * classes, which send command objects to the service and block for up to eight seconds for the
 * reply. Each request's wait dialog is created after the request is queued and is dismissed by
 * that request's response or error callback.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.command.PreRegisterCommand;
import com.bribenor.kindergarten.command.RequestVerificationCodeCommand;
import com.bribenor.kindergarten.service.WebService;
import com.bribenor.kindergarten.utils.AppUtil;
import com.bribenor.kindergarten.utils.SmartKindSharedPreference;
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

/***
 * 功能描述：忘记密码第二步
 **/
public class FogetPassWordTwoActivity extends AbstractActivity{

    /**
     * Tag for the lifecycle, service-connection and task logs in this class.
     */
    private static final String TAG = FogetPassWordTwoActivity.class.getSimpleName();

    /**
     * Comes from the "phone_num" extra and must be non-empty, otherwise onCreate throws; it is
     * sent in both requests, passed on to the next screens and overwritten by the task
     * constructors.
     */
    private String mPhoneNum;
    /**
     * Written only by the PreRegisterTask constructor and read by its doInBackground when it
     * builds the command.
     */
    private String mCode;

    private LinearLayout mBackLayout;
    private TextView mtitle;
    private EditText mCodeText;
    private ImageView mGetCodeButton;
    private AutoCompleteTextView mUsernameText;
    private RadioGroup mTypeRadioGroup;
    private Button mSubmitButton;
    private TextView mTextView;

    private SmartKindSharedPreference mSmartKindSharedPreference;

    /**
     * Null until onServiceConnected runs and null again after onServiceDisconnected; both tasks
     * check it before sending and fail with false when it is null.
     */
    private Messenger mWebServiceMessenger;

    /**
     * Each tap on the get-code button replaces this dialog with a new one, and the callbacks
     * dismiss whichever dialog the field holds at that moment.
     */
    private ProgressDialog mWaitGetCodeDialog;
    /**
     * Created on every valid submit and dismissed by the RegisterTwo callbacks or by
     * PreRegisterTask.onPostExecute.
     */
    private ProgressDialog mWaitRegisterDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fogetpass_word_two);

        // One listener instance serves the back, get-code and submit views, and onClick tells them
        // apart by reference.
        OnClickListener clickListener = new OnClickListener();

        mBackLayout = (LinearLayout)findViewById(R.id.back);
        mtitle = (TextView) findViewById(R.id.title);
        mtitle.setText("找回密码第二步(共三步)");
        mBackLayout.setOnClickListener(clickListener);

        mCodeText = (EditText) findViewById(R.id.forget_verification_code);
        // Attached here so that every edit to the code field, including the clears done in code,
        // re-evaluates whether submit is enabled.
        mCodeText.addTextChangedListener(inputCodeWatch);
        mGetCodeButton = (ImageView)findViewById(R.id.get_verification_code);
        mGetCodeButton.setOnClickListener(clickListener);
        mSubmitButton = (Button) $(R.id.btn_fogot_two_submit);
        mTextView=(TextView) findViewById(R.id.tv_foget_two_phone);

        mSubmitButton.setOnClickListener(clickListener);

        // get extra
        mPhoneNum = getIntent().getStringExtra("phone_num");
        // The text is set before the check below, so a missing extra puts null in the view and
        // then aborts creation with the exception.
        mTextView.setText(mPhoneNum);
        if (TextUtils.isEmpty(mPhoneNum)) {
            throw new IllegalArgumentException("phone_num not passed in");
        }

        // init service
        Intent bindIntent = new Intent(this, WebService.class);
        // Binding is asynchronous: mWebServiceMessenger stays null until mConnection receives the
        // binder, and BIND_AUTO_CREATE starts WebService if it is not running. onDestroy releases
        // this binding.
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate so the service connection does not outlive the
        // activity.
        unbindService(mConnection);
    }

    /** 验证码输入变更 */
    TextWatcher inputCodeWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override
        public void afterTextChanged(Editable s) {
            // 设置提交按钮是否可用
            if(s.toString().trim().length()==6){
                mSubmitButton.setEnabled(true);
            }else{
                mSubmitButton.setEnabled(false);
                mSubmitButton.setFocusable(false);
            }
        }
    };

    class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Back closes the screen; the isFinishing guard skips a second finish when the view is
            // tapped again.
            if(v == mBackLayout) {
                if(!isFinishing()) {
                    finish();
                }
            }else if (v == mGetCodeButton) {
                // Clearing the field triggers inputCodeWatch, so submit is disabled until a new
                // six-digit code is typed.
                mCodeText.setText("");
                // The request is queued before the dialog is built. The dialog cannot be
                // cancelled, so the user waits until a SendSMSCode callback dismisses it.
                SendSMSCode(mPhoneNum);
                mWaitGetCodeDialog = new ProgressDialog(FogetPassWordTwoActivity.this);
                mWaitGetCodeDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                mWaitGetCodeDialog.setMessage(getString(R.string.register_step_2_waiting_code));
                mWaitGetCodeDialog.setIndeterminate(false);
                mWaitGetCodeDialog.setCancelable(false);
                mWaitGetCodeDialog.show();
            }else if(v == mSubmitButton){
                // Format checking is left to AppUtil.isValidRegisterCode. On failure the error is
                // shown in red on the field and focus moves there, and nothing is sent.
                String code = mCodeText.getText().toString();
                if (!AppUtil.isValidRegisterCode(code)) {
                    mCodeText.setError(Html
                            .fromHtml("<font color='red'>"
                                    + getString(R.string.register_step_one_register_code_format_error)
                                    + "</font>"));
                    mCodeText.requestFocus();
                }else{
                    // Only the trimmed code is sent, so surrounding spaces never reach the server.
                    if(mCodeText.getText().toString().trim()!= null && mCodeText.getText().toString().trim().length()>0){
                        RegisterTwo(mPhoneNum,mCodeText.getText().toString().trim());
                    }

                    // This wait dialog reuses the waiting-code message from the get-code step, and
                    // only the RegisterTwo callbacks dismiss it.
                    mWaitRegisterDialog = new ProgressDialog(FogetPassWordTwoActivity.this);
                    mWaitRegisterDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                    mWaitRegisterDialog.setMessage(getString(R.string.register_step_2_waiting_code));
                    mWaitRegisterDialog.setIndeterminate(false);
                    mWaitRegisterDialog.setCancelable(false);
                    mWaitRegisterDialog.show();
                }
            }
        }
    }

    /**
     * 发送验证码
     */
    private void SendSMSCode(String phoneNum) {

        // Builds a body shaped {"json_text":{"parameter":{"phone_num":<number>,"forgot_pw":"Y"}}},
        // which the server reads as a code request for a password reset.
        JSONObject userMessge = null;
        {
            JSONObject person = new JSONObject();
            JSONObject userInfo = new JSONObject();
            userMessge = new JSONObject();
            try {

                person.put("phone_num", phoneNum);
                person.put("forgot_pw", "Y");
                userInfo.put("parameter", person);
                userMessge.put("json_text", userInfo);

            } catch (JSONException e) {
                // A failed put is only logged, and the partly built object is still posted below.
                e.printStackTrace();
            }
            LogUtil.i("发送验证码所需的json数据---", userMessge+"");
        }

        // The endpoint name is appended to the shared base URL from Config.
        String url = Config.WEB_URL + "User_request";

        // Volley sends userMessge as the JSON body of a POST. The first listener receives a parsed
        // JSONObject, and the error listener receives network, HTTP and parse failures.
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if(mWaitGetCodeDialog!=null){
                            mWaitGetCodeDialog.dismiss();
                        }
                        LogUtil.i("-发送验证码返回的數據---", jsonObject+"");
                        // The outcome is decided by the code inside the response body, not by the
                        // HTTP status, so a delivered response may still carry an error code.
                        parseJson(jsonObject);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(mWaitGetCodeDialog!=null){
                    mWaitGetCodeDialog.dismiss();
                }
                // Every Volley failure, whatever its cause, gives the same generic service-error
                // toast.
                ToastUtil.showShort(FogetPassWordTwoActivity.this,getString(R.string.service_error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        // Queues the request through the AbstractActivity helper, and the callbacks above report
        // its outcome.
        addRequestQueue(jsonRequest);


    }

    /**
     * 解析发送验证码返回的数据
     */
    private void parseJson(JSONObject jsonString) {
        try {
            // "result" is a string that itself contains JSON, so it is parsed a second time. A
            // missing key or malformed text throws JSONException, which is only logged, and no
            // toast appears.
            String result = jsonString.getString("result");
            Log.i("--------", "-----result\u05b5-----" + result);
            JSONObject obj = new JSONObject(result);

            String code = obj.getString("code");
            Log.i("--------", "-----code\u05b5-----" + code);

            // Each listed code maps to exactly one toast resource. A code not listed here ends the
            // method with no message to the user.
            if ("0507".equals(code)) {
                ToastUtil.showShort(FogetPassWordTwoActivity.this,getString(R.string.invalid_phone_num));


            } else if ("0100".equals(code)) {
                ToastUtil.showShort(FogetPassWordTwoActivity.this,getString(R.string.number_format_error));

            } else if ("0508".equals(code)) {
                ToastUtil.showShort(FogetPassWordTwoActivity.this,getString(R.string.login_user_been_registered));

            } else if ("0510".equals(code)) {
                ToastUtil.showShort(FogetPassWordTwoActivity.this,getString(R.string.unable_to_send_sms));

            } else if ("0000".equals(code)) {

                ToastUtil.showShort(FogetPassWordTwoActivity.this,getString(R.string.success_send_sms));

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /** 验证码输入后第二步 */
    private void RegisterTwo(String phoneNum,String verif_code) {
        // Uses the same envelope as SendSMSCode with verif_code added, for example
        // {"json_text":{"parameter":{"phone_num":<number>,"verif_code":"123456","forgot_pw":"Y"}}}.
        JSONObject userMessge = null;
        {
            JSONObject person = new JSONObject();
            JSONObject userInfo = new JSONObject();
            userMessge = new JSONObject();
            try {
                person.put("phone_num", phoneNum);
                person.put("verif_code", verif_code);
                person.put("forgot_pw", "Y");
                userInfo.put("parameter", person);
                userMessge.put("json_text", userInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i("-請求所需的json数据---", userMessge+"");
        }
        // The code is checked at a separate endpoint from the one used to request it.
        String url = Config.WEB_URL + "User_matching";

        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if(mWaitRegisterDialog!=null){
                            mWaitRegisterDialog.dismiss();
                        }
                        Log.i("-成功返回的數據---", jsonObject+"");

                        // Whether the flow moves on to step three depends only on the code that
                        // nextToThree reads from this body.
                        nextToThree(jsonObject);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("failed reason 失敗原因----", volleyError+"");
                if(mWaitRegisterDialog!=null){
                    mWaitRegisterDialog.dismiss();
                }
                // As in SendSMSCode, every transport failure collapses into the generic
                // service-error toast after the dialog is dismissed.
                ToastUtil.showShort(FogetPassWordTwoActivity.this,getString(R.string.service_error));
            }
        }) {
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

    /** 成功提交下一步 */
    private void nextToThree(JSONObject jsonString) {
        try {

            // Parses "result" twice in the same way as parseJson, and a JSONException here leaves
            // the user on this screen with no message.
            String result = jsonString.getString("result");
            Log.i("--------", "-----result\u05b5-----" + result);
            JSONObject obj = new JSONObject(result);

            String code = obj.getString("code");
            Log.i("--------", "-----code\u05b5-----" + code);

            // Each recognised error code gives a single toast and leaves the entered code in place
            // so the user can retry; unlisted codes do nothing.
            if ("0508".equals(code)) {
                ToastUtil.showShort(FogetPassWordTwoActivity.this,getString(R.string.login_user_been_registered));


            }else if ("0302".equals(code)) {

                ToastUtil.showShort(FogetPassWordTwoActivity.this,getString(R.string.login_user_not_registered));

            }else if ("0100".equals(code)) {
                ToastUtil.showShort(FogetPassWordTwoActivity.this,getString(R.string.number_format_error));

            }else if ("0511".equals(code)) {
                ToastUtil.showShort(FogetPassWordTwoActivity.this,getString(R.string.error_code));


            }else if ("0510".equals(code)) {
                ToastUtil.showShort(FogetPassWordTwoActivity.this,getString(R.string.expired_send_sms));

            }else if ("0000".equals(code)) {
                // Step three receives the phone number and change_way "0". This activity is not
                // finished, so pressing back from step three returns here.
                Intent intent = new Intent(this, FogetPassWordThreeActivity.class);
                intent.putExtra("phone_num", mPhoneNum);
                intent.putExtra("change_way", "0");
                startActivity(intent);

            }



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a RequestVerificationCodeCommand to WebService from a background thread, blocks until
     * the service replies or eight seconds pass, then reports the outcome on the UI thread.
     */
    class GetCodeTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Created in doInBackground and read in onPostExecute for the result code, so
         * onPostExecute relies on doInBackground having got past the messenger check before it
         * returned true.
         */
        private RequestVerificationCodeCommand mCommand;
        private String phoneNum;

        /**
         * The lock and condition let the worker thread sleep while the reply handler on the main
         * thread records the service's answer and wakes it.
         */
        private Lock mResultLock = new ReentrantLock();
        private Condition mResultCondition = mResultLock.newCondition();
        private int mExecuteResult;

        /**
         * Stores the number in the activity's mPhoneNum, which doInBackground then passes to the
         * command.
         */
        public GetCodeTask(String phoneNum) {
            FogetPassWordTwoActivity.this.mPhoneNum = phoneNum;
            // 0 stands for no reply yet; only a reply whose what equals 1 counts as success.
            this.mExecuteResult = 0;
        }


        @Override
        protected Boolean doInBackground(Void... nothings) {

            if (mWebServiceMessenger != null) {
                try {
                    Message msg = new Message();
                    this.mCommand = new RequestVerificationCodeCommand(mPhoneNum);
                    msg.obj = this.mCommand;
                    // The reply handler runs on the main looper and not on the blocked worker
                    // thread, so it can take the lock and signal while doInBackground waits.
                    msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()){
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            mResultLock.lock();
                            try {
                                // The service's verdict travels in msg.what, and the command
                                // object holds the detailed result code.
                                mExecuteResult = msg.what;
                                mResultCondition.signal();
                            } finally {
                                mResultLock.unlock();
                            }
                        }
                    });
                    // send msg to service
                    Log.d(TAG, "send command msg to service");
                    mWebServiceMessenger.send(msg);
                    // wait for result
                    mResultLock.lock();
                    try {
                        // The wait ends on a signal or after eight seconds, and the result is read
                        // from mExecuteResult either way. If a reply with what 1 arrives before
                        // the worker takes the lock, the signal is missed, the worker waits the
                        // full eight seconds and then still returns true.
                        mResultCondition.await(8, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Condition.await", e);
                    } finally {
                        mResultLock.unlock();
                    }
                    // return result
                    if (mExecuteResult == 1){
                        return true;
                    } else {
                        return false;
                    }

                } catch (RemoteException e) {
                    // A RemoteException means the service side could not be reached, and it falls
                    // through to the default false.
                    Log.e(TAG, "call Messenger.send fail", e);
                }
            } else {
                Log.e(TAG, "Messenger == null");
            }
            // default result is false
            return false;

        }

        @Override
        protected void onPostExecute(Boolean executeSuccess) {
            Log.i("----GetCodeTask------","-----onPostExecute--------");
            if (mWaitGetCodeDialog != null) {
                mWaitGetCodeDialog.dismiss();
            }
            // False covers a missing messenger, a failed send, a timeout and a non-1 reply alike,
            // so each of them shows the same network-error dialog.
            if (!executeSuccess) {
                new AlertDialog.Builder(FogetPassWordTwoActivity.this)
                        .setMessage(getString(R.string.network_error)).show();
                return;
            } else {
                // isRunSuccess is checked before the codes. A result that is neither a success nor
                // one of the three listed codes shows nothing.
                String resultCode = this.mCommand.getResultCode();
                // success
                if (this.mCommand.isRunSuccess()) {
                    Toast.makeText(FogetPassWordTwoActivity.this, R.string.register_step_2_code_sent, Toast.LENGTH_SHORT).show();
                } else if ("0501"
                        .equals(resultCode)) {
                    new AlertDialog.Builder(FogetPassWordTwoActivity.this)
                            .setMessage(getString(R.string.register_step_2_phone_num_not_in_sys))
                            .show();
                    return;
                } else if ("0518"
                        .equals(resultCode)) {
                    new AlertDialog.Builder(FogetPassWordTwoActivity.this)
                            .setMessage(getString(R.string.register_step_2_request_verification_too_frequent))
                            .show();
                    return;
                } else if ("0502"
                        .equals(resultCode)) {
                    new AlertDialog.Builder(FogetPassWordTwoActivity.this)
                            .setMessage(getString(R.string.system_error))
                            .show();
                    return;
                }


            }
        }

    }

    /**
     * Works like GetCodeTask but sends a PreRegisterCommand with the phone number and code. On
     * success it opens RegisterStepThreeActivity with the title and type the command returned.
     */
    class PreRegisterTask extends AsyncTask<Void, Void, Boolean> {

        private PreRegisterCommand mCommand;
        private String phoneNum;

        private Lock mResultLock = new ReentrantLock();
        private Condition mResultCondition = mResultLock.newCondition();
        private int mExecuteResult;

        /**
         * Writes both values into the activity's fields, and doInBackground reads them from there
         * to build the command.
         */
        public PreRegisterTask(String phoneNum, String code) {
            FogetPassWordTwoActivity.this.mPhoneNum = phoneNum;
            FogetPassWordTwoActivity.this.mCode = code;
            this.mExecuteResult = 0;
        }
        @Override
        protected Boolean doInBackground(Void... nothings) {
            if (mWebServiceMessenger != null) {
                try {
                    Message msg = new Message();
                    mCommand = new PreRegisterCommand(mPhoneNum, mCode);
                    msg.obj = mCommand;
                    msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()){
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            mResultLock.lock();
                            try {
                                mExecuteResult = msg.what;
                                mResultCondition.signal();
                            } finally {
                                mResultLock.unlock();
                            }
                        }
                    });
                    // send msg to service
                    Log.d(TAG, "send command msg to service");
                    mWebServiceMessenger.send(msg);
                    // wait for result
                    mResultLock.lock();
                    try {
                        // The same eight-second bounded wait as in GetCodeTask. A timeout leaves
                        // mExecuteResult at 0, so the task reports false.
                        mResultCondition.await(8, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Condition.await", e);
                    } finally {
                        mResultLock.unlock();
                    }
                    // return result
                    if (mExecuteResult == 1){
                        return true;
                    } else {
                        return false;
                    }

                } catch (RemoteException e) {
                    Log.e(TAG, "call Messenger.send fail", e);
                }
            } else {
                Log.e(TAG, "Messenger == null");
            }
            // default result is false
            return false;
        }

        @Override
        protected void onPostExecute(Boolean executeSuccess) {
            // Dismisses the submit wait dialog whatever the outcome, before any message or
            // navigation.
            if (mWaitRegisterDialog != null) {
                mWaitRegisterDialog.dismiss();
            }
            if (!executeSuccess) {
                new AlertDialog.Builder(FogetPassWordTwoActivity.this)
                        .setMessage(getString(R.string.network_error)).show();
                return;
            } else {
                String resultCode = this.mCommand.getResultCode();
                // success
                if (this.mCommand.isRunSuccess()) {
                    Log.d(TAG, "pre-verify success ");
                    String title = mCommand.getTitle();
                    String type = mCommand.getType();
                    Log.d(TAG, "pre-verify title=" + title + ", type=" + type);
                    // Passes the command's title and type, which are logged just above, and the
                    // phone number on to the registration step three screen.
                    Intent intent = new Intent(FogetPassWordTwoActivity.this, RegisterStepThreeActivity.class)
                            .putExtra("title", title)
                            .putExtra("type", type)
                            .putExtra("phone_num", FogetPassWordTwoActivity.this.mPhoneNum);
                    startActivity(intent);
                } else if ("0501"
                        .equals(resultCode)) {
                    new AlertDialog.Builder(FogetPassWordTwoActivity.this)
                            .setMessage(getString(R.string.register_step_2_phone_num_not_in_sys))
                            .show();
                    return;
                } else if ("0303"
                        .equals(resultCode)) {
                    // For this code the dialog's button opens LoginActivity with CLEAR_TOP, so
                    // existing instances above it are removed, and passes already_registered true
                    // and the phone number.
                    new AlertDialog.Builder(FogetPassWordTwoActivity.this)
                            .setMessage(R.string.register_step_2_already_registered)
                            .setPositiveButton(R.string.register_step_2_go_to_login,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(FogetPassWordTwoActivity.this, LoginActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("already_registered", true);
                                            intent.putExtra("phone_num", FogetPassWordTwoActivity.this.mPhoneNum);
                                            startActivity(intent);
                                        }
                                    }).show();
                    return;
                } else if ("0506"
                        .equals(resultCode)
                        || "0514"
                        .equals(resultCode)
                        || "0504"
                        .equals(resultCode)) {
                    // These three codes share one invalid-code dialog. Confirming clears the
                    // field, which disables submit through inputCodeWatch, and moves focus back to
                    // it.
                    new AlertDialog.Builder(FogetPassWordTwoActivity.this)
                            .setMessage(getString(R.string.register_step_2_invalid_code))
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // clear code input
                                            mCodeText.setText("");
                                            mCodeText.requestFocus();
                                        }
                                    }).show();
                } else{
                    // Any code not matched above is shown as a system error, so this task, unlike
                    // GetCodeTask, always shows a message on a non-success result.
                    new AlertDialog.Builder(FogetPassWordTwoActivity.this)
                            .setMessage(getString(R.string.system_error))
                            .show();
                    return;
                }
            }
        }
    }

    /**
     * Keeps mWebServiceMessenger in step with the binding: it is set when the service connects and
     * cleared when the connection is lost.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "onServiceConnected, component=" + componentName);
            // Wrapping the binder in a Messenger requires the service's onBind to return a
            // Messenger's binder; commands then go to the service's handler.
            mWebServiceMessenger = new Messenger(iBinder);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected, component=" + componentName);
            // This runs when the service's process goes away unexpectedly. Tasks started
            // afterwards find a null messenger and report false until the system reconnects.
            mWebServiceMessenger = null;
        }
    };
}
