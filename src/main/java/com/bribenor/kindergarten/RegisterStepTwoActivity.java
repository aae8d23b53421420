/*
 * Second of three registration screens: it takes a phone number from the previous screen, lets the
 * user ask for an SMS code for it, then sends the typed code. Both actions post a nested JSON body
 * through addRequestQueue and show a spinner that cannot be cancelled. The Volley callbacks
 * dismiss the spinner and pass the reply to parseJson or nextToThree, which map the server's
 * "code" field to a toast. Only a "0000" reply to the submit opens RegisterStepThreeActivity, with
 * the same phone number. A WebService binding is opened in onCreate and released in onDestroy, and
 * its Messenger is held in a field while connected.
 */
package com.bribenor.kindergarten;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.cqyanyu.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.service.WebService;
import com.bribenor.kindergarten.utils.AppUtil;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStepTwoActivity extends AbstractActivity {

    private static final String TAG = RegisterStepTwoActivity.class.getSimpleName();

    /**
     * Phone number from the "phone_num" extra. It does not change while the screen is open and is
     * reused by both requests and by the step-three intent.
     */
    private String mPhoneNum;
    private String mCode;

    private EditText mCodeText;
    private ImageView mGetCodeButton;
    private ImageView mSubmitButton;
    private TextView mTextView;

    private RadioGroup mTypeRadioGroup;
    private AutoCompleteTextView mUsernameText;

    private LinearLayout mBackLayout;
    private TextView mtitle;

    /**
     * The click handler creates these spinners, and the matching Volley callbacks dismiss them.
     * The callbacks check for null first because each field is assigned only on the first tap of
     * its button.
     */
    private ProgressDialog mWaitGetCodeDialog;
    private ProgressDialog mWaitRegisterDialog;

    /**
     * Set when WebService connects and cleared on disconnect, so it is non-null only while the
     * binding is live.
     */
    private Messenger mWebServiceMessenger;
    /**
     * Binding callbacks for WebService; they only track the Messenger and start no work of their
     * own.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            Log.d(TAG, "onServiceConnected, component=" + component);
            mWebServiceMessenger = new Messenger(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            Log.d(TAG, "onServiceDisconnected, component=" + component);
            mWebServiceMessenger = null;
        }
    };

    /**
     * Wires the views to one shared click listener, reads the phone number the screen needs and
     * binds WebService. BIND_AUTO_CREATE starts the service if it is not already running.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step_two);

        // A single listener instance serves back, get-code and submit; OnClickListener.onClick
        // tells them apart by view identity.
        OnClickListener clickListener = new OnClickListener();

        mBackLayout = (LinearLayout) findViewById(R.id.back);
        mtitle = (TextView) findViewById(R.id.title);
        // The title marks this as the second of three registration steps.
        mtitle.setText("注册第二步(共三步)");
        mBackLayout.setOnClickListener(clickListener);

        mCodeText = (EditText) findViewById(R.id.verification_code);
        mGetCodeButton = (ImageView) findViewById(R.id.get_register_code);
        mGetCodeButton.setOnClickListener(clickListener);
        mSubmitButton = (ImageView) findViewById(R.id.iv_register_two_submit);

        mTextView = (TextView) findViewById(R.id.tv_register_two_phone);

        mSubmitButton.setOnClickListener(clickListener);

        mPhoneNum = getIntent().getStringExtra("phone_num");

        mTextView.setText(mPhoneNum);

        // An empty or absent "phone_num" extra stops creation with IllegalArgumentException, so
        // the previous step has to pass it.
        if (TextUtils.isEmpty(mPhoneNum)) {
            throw new IllegalArgumentException("phone_num not passed in");
        }
        // The binding lasts until onDestroy calls unbindService with the same mConnection.
        Intent bindIntent = new Intent(this, WebService.class);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the server to send an SMS code to phoneNum. The fields are nested twice; for "123" the
     * body is {"json_text":{"parameter":{"phone_num":"123","forgot_pw":"N"}}}. The reply goes to
     * parseJson, and any network or HTTP error shows the service_error toast instead.
     */
    private void SendSMSCode(String phoneNum) {

        JSONObject person = new JSONObject();
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        try {

            person.put("phone_num", phoneNum);
            person.put("forgot_pw", "N");

            userInfo.put("parameter", person);
            userMessge.put("json_text", userInfo);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        LogUtil.i("发送验证码所需的json数据---", "" + userMessge);
        // 获取验证码
        String url = "http://203.0.113.1:8081/ZhiHuiAdmin/User_request";
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (mWaitGetCodeDialog != null) {
                            mWaitGetCodeDialog.dismiss();
                        }
                        LogUtil.i("发送验证码返回的數據---", "" + jsonObject);
                        parseJson(jsonObject);

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (mWaitGetCodeDialog != null) {
                            mWaitGetCodeDialog.dismiss();
                        }

                        ToastUtil.showShort(RegisterStepTwoActivity.this,
                                RegisterStepTwoActivity.this.getString(R.string.service_error));
                    }
                }) {
            // Replaces Volley's default headers so the body is sent as UTF-8 JSON and a JSON reply
            // is requested.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // 加入队列
        addRequestQueue(jsonRequest);
    }

    /**
     * Reads the reply's "result" member as a string, then parses that string again as JSON to get
     * "code". For {"result":"{\"code\":\"0508\"}"} it shows login_user_been_registered. Codes not
     * listed here show nothing. A missing key raises a JSONException, which is caught and logged
     * without a toast.
     */
    private void parseJson(JSONObject jsonString) {
        try {
            String result = jsonString.getString("result");
            LogUtil.i("--------", "-----result\u05b5-----" + result);
            String code = new JSONObject(result).getString("code");
            LogUtil.i("--------", "-----code\u05b5-----" + code);

            if ("0507".equals(code)) {
                ToastUtil.showShort(this, getString(R.string.invalid_phone_num));
            } else if ("0100".equals(code)) {
                ToastUtil.showShort(this, getString(R.string.number_format_error));
            } else if ("0508".equals(code)) {
                ToastUtil.showShort(this, getString(R.string.login_user_been_registered));
            } else if ("0510".equals(code)) {
                ToastUtil.showShort(this, getString(R.string.unable_to_send_sms));
            } else if ("0000".equals(code)) {
                ToastUtil.showShort(this, getString(R.string.success_send_sms));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the typed code for checking. The body uses the same envelope as SendSMSCode with
     * "verif_code" added to "parameter", and a reply is passed to nextToThree.
     */
    private void RegisterTwo(String phoneNum, String verif_code) {

        JSONObject person = new JSONObject();
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        try {

            person.put("phone_num", phoneNum);
            person.put("verif_code", verif_code);
            person.put("forgot_pw", "N");

            userInfo.put("parameter", person);
            userMessge.put("json_text", userInfo);

        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        LogUtil.i("-匹配验证码所需的json数据---", "" + userMessge);
        String url = "http://203.0.113.1:8081/ZhiHuiAdmin/User_matching";
        LogUtil.i("匹配验证码请求地址--->", "" + url);

        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        if (mWaitRegisterDialog != null) {
                            mWaitRegisterDialog.dismiss();

                        }
                        Log.i("匹配验证码返回的數據---", "" + jsonObject);
                        nextToThree(jsonObject);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.i("failed reason 失敗原因----", "" + volleyError);
                        if (mWaitRegisterDialog != null) {
                            mWaitRegisterDialog.dismiss();
                        }
                        ToastUtil.showShort(RegisterStepTwoActivity.this,
                                RegisterStepTwoActivity.this.getString(R.string.service_error));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        addRequestQueue(jsonRequest);

    }

    /**
     * Uses the same two-level parse as parseJson but its own code table. "0508" and "0511" both
     * show login_user_been_registered, "0510" shows expired_send_sms, and only "0000" moves on.
     * This screen is not finished after step three starts, so Back returns here.
     */
    private void nextToThree(JSONObject jsonString) {
        try {

            String result = jsonString.getString("result");
            Log.i("--------", "-----result\u05b5-----" + result);

            String code = new JSONObject(result).getString("code");
            Log.i("--------", "-----code\u05b5-----" + code);

            if ("0508".equals(code)) {
                ToastUtil.showShort(this, getString(R.string.login_user_been_registered));
            } else if ("0302".equals(code)) {
                ToastUtil.showShort(this, getString(R.string.login_user_not_registered));
            } else if ("0100".equals(code)) {
                ToastUtil.showShort(this, getString(R.string.number_format_error));
            } else if ("0511".equals(code)) {
                ToastUtil.showShort(this, getString(R.string.login_user_been_registered));
            } else if ("0510".equals(code)) {
                ToastUtil.showShort(this, getString(R.string.expired_send_sms));
            } else if ("0000".equals(code)) {
                // Step three receives the phone number under the same "phone_num" key that this
                // screen reads.
                Intent intent = new Intent(RegisterStepTwoActivity.this, RegisterStepThreeActivity.class)
                        .putExtra("phone_num", mPhoneNum);
                startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shared click handler. Views are compared by reference, so a view that matches no branch is
     * ignored.
     */
    class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == mBackLayout) {
                // The isFinishing check stops a second tap from calling finish again while the
                // screen is already closing.
                if (!isFinishing()) {
                    finish();
                }
            } else if (v == mGetCodeButton) {
                // clear
                mCodeText.setText("");

                // fetch service
                SendSMSCode(mPhoneNum);

                // wait code dialog
                mWaitGetCodeDialog = new ProgressDialog(RegisterStepTwoActivity.this);
                // With Volley's default delivery on the main thread, the reply cannot be handled
                // until this handler returns. So the dialog is shown before the callback that
                // dismisses it runs.
                mWaitGetCodeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mWaitGetCodeDialog.setMessage(getString(R.string.register_step_2_waiting_code));
                mWaitGetCodeDialog.setIndeterminate(false);
                // Not cancellable, so it closes only when one of the request callbacks dismisses
                // it.
                mWaitGetCodeDialog.setCancelable(false);
                mWaitGetCodeDialog.show();

            }

            else if (v == mSubmitButton) {
                String code = mCodeText.getText().toString();
                // A code that fails AppUtil.isValidRegisterCode is not sent. The field gets a red
                // error message and the input focus instead.
                if (!AppUtil.isValidRegisterCode(code)) {
                    mCodeText.setError(Html.fromHtml("<font color='red'>"
                            + getString(R.string.register_step_one_register_code_format_error) + "</font>"));
                    mCodeText.requestFocus();
                } else {
                    // 验证码不为空
                    if (mCodeText.getText().toString().trim() != null && mCodeText.getText().toString().trim().length() > 0) {

                        // The trimmed text is sent, so spaces the user typed around the code are
                        // dropped.
                        RegisterTwo(mPhoneNum, mCodeText.getText().toString().trim());
                    }
                    // Uses the same waiting message as the get-code spinner, but this one is
                    // dismissed by RegisterTwo's callbacks.
                    mWaitRegisterDialog = new ProgressDialog(RegisterStepTwoActivity.this);
                    mWaitRegisterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mWaitRegisterDialog.setMessage(getString(R.string.register_step_2_waiting_code));
                    mWaitRegisterDialog.setIndeterminate(false);
                    mWaitRegisterDialog.setCancelable(false);
                    mWaitRegisterDialog.show();

                }
            }
        }
    }

    /**
     * Only logs; the service binding stays in place across stop and restart.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate; after this, mConnection gets no further connect
        // or disconnect calls.
        unbindService(mConnection);
    }
}
