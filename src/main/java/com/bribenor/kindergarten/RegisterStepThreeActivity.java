/*
 * Finishes a phone-number registration by taking a password twice, registering it with the server,
 * then logging the new account in. A valid submit click calls RegisterUser, whose reply goes to
 * parseJson; on success or an already-registered code, loginButton runs, successToLogin saves
 * grades, login data and VoIP credentials, and confirmLogin then signs in to the YTX messaging
 * SDK. That SDK's connect broadcast reaches InternalReceiver, and handleReceiver loads contacts
 * and opens MainActivity. mPlainPassword is set on submit and hashed again for login, grade_list
 * is refilled on each login reply, and the receiver registered in onCreate is unregistered in
 * onDestroy.
 */
package com.bribenor.kindergarten;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.cqyanyu.yuntongxun.YTX;
import com.cqyanyu.yuntongxun.common.utils.LogUtil;
import com.cqyanyu.yuntongxun.core.ContactsCache;
import com.cqyanyu.yuntongxun.model.UserVoipEntiy;
import com.cqyanyu.yuntongxun.storage.ContactSqlManager;
import com.cqyanyu.yuntongxun.ui.SDKCoreHelper;
import com.cqyanyu.yuntongxun.ui.contact.ContactLogic;
import com.cqyanyu.yuntongxun.ui.contact.ECContacts;
import com.bribenor.kindergarten.cofig.Config;
import com.bribenor.kindergarten.utils.AppUtil;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.PasswordUtil;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.yuntongxun.ecsdk.ECDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStepThreeActivity extends AbstractActivity {
    private final static String TAG = RegisterStepThreeActivity.class.getSimpleName();
    private TextView mTitleTextView;
    private EditText mPasswordText;
    private ImageView mSubmitButton;
    private ProgressDialog mWaitRegisterDialog;
    private EditText mPasswordConfirmText;
    private RadioGroup mTypeRadioGroup;
    private AutoCompleteTextView mUsernameText;
    private SharedPreferences mPreferences;
    private LinearLayout mBackLayout;
    private String mPhoneNum;
    private String mTitle;
    private TextView title;
    private String mType;
    /**
     * Plain password kept from the submit click so loginButton and successToLogin can hash it
     * again after registration succeeds.
     */
    private String mPlainPassword;
    private Messenger mWebServiceMessenger;
    /**
     * Grade names gathered from the login reply; successToLogin clears and refills it on each
     * successful login before storing it under "student_grade_list".
     */
    public List<String> grade_list;
    /**
     * Created lazily by registerReceiver and unregistered in onDestroy; onCreate registers it
     * before returning, so onDestroy has an instance to unregister.
     */
    private InternalReceiver internalReceiver;

    /**
     * Wires the back button and submit button to one shared listener, reads the phone number from
     * the launching Intent and starts listening for SDK broadcasts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step_three);
        grade_list = new ArrayList<String>();
        OnClickListener clickListener = new OnClickListener();
        title = (TextView) findViewById(R.id.title);
        title.setText(R.string.register_step_3_input_title);
        mBackLayout = (LinearLayout) findViewById(R.id.back);
        mBackLayout.setOnClickListener(clickListener);
        mPreferences = getSharedPreferences("login",
                Context.MODE_PRIVATE);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mPasswordText = (EditText) findViewById(R.id.register_three_password);
        mPasswordConfirmText = (EditText) findViewById(R.id.register_three_password_confirm);
        mSubmitButton = (ImageView) findViewById(R.id.iv_register_three_submit);
        mSubmitButton.setOnClickListener(clickListener);
        // The "phone_num" extra is required; mTitle and mType are fixed literals, so in practice
        // only a missing or empty phone number reaches the IllegalArgumentException below.
        mPhoneNum = getIntent().getStringExtra("phone_num");
        mTitle = "注册";
        mType = "P";
        if (TextUtils.isEmpty(mPhoneNum)
                || TextUtils.isEmpty(mTitle)
                || TextUtils.isEmpty(mType)) {
            throw new IllegalArgumentException("argument passed in");
        }
        getString("T".equals(mType) ? R.string.teacher : R.string.parent);
        mTitleTextView.setText("注册最后一步(共三步)");

        // Listens for the SDK connect action; registerReceiver also adds the kick-off action, so
        // both reach handleReceiver.
        registerReceiver(new String[]{"com.yuntongxun.Intent_Action_SDK_CONNECT"});
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroys");
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(internalReceiver);
        super.onDestroy();
    }

    /**
     * Posts the registration request in the envelope {"json_text":{"parameter":{phone_num,
     * password, forgot_pw:"N"}}}; success dismisses the wait dialog and hands the reply to
     * parseJson, while a network error dismisses it and shows the service error toast.
     */
    private void RegisterUser(String password) {
        //对密码先做MD5再做BASE64编码
        String passwordEncode = PasswordUtil.encodeBASE64(PasswordUtil.encodeMD5(password));
        JSONObject person = new JSONObject();
        JSONObject parameter = new JSONObject();
        JSONObject userMessge = new JSONObject();

        try {
            person.put("phone_num", mPhoneNum);
            person.put("password", passwordEncode);
            person.put("forgot_pw", "N");
            parameter.put("parameter", person);
            userMessge.put("json_text", parameter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String address = "http://203.0.113.10:8081/ZhiHuiAdmin/User_register";
        LogUtil.i("密码注册请求地址--->", address + "");

        JsonRequest<JSONObject> jr = new JsonObjectRequest(Request.Method.POST, address, userMessge,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject jsonObject) {
                        // The wait dialog is created only after this request is queued in onClick,
                        // hence the null check before dismissing it.
                        if (mWaitRegisterDialog != null) {
                            mWaitRegisterDialog.dismiss();
                        }
                        Log.i("-密码注册请求地址成功返回的數據---", jsonObject + "");
                        parseJson(jsonObject);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("failed reason 失敗原因----", "" + volleyError);
                if (mWaitRegisterDialog != null) {
                    mWaitRegisterDialog.dismiss();
                }
                ToastUtil.showShort(RegisterStepThreeActivity.this, getString(R.string.service_error));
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
        addRequestQueue(jr);
    }

    /**
     * The reply's "result" field holds JSON as a string, so it is parsed a second time to get
     * "code". Codes 0507, 0100 and 0609 show specific error toasts; 0000 (new account) and 0512
     * (already registered) both go on to loginButton; any other code shows a generic failure
     * toast. A missing "result" or "code" lands in the catch and shows the service error toast.
     */
    private void parseJson(JSONObject jsonObject) {
        try {
            String result = jsonObject.getString("result");
            Log.i("--------", "-----result\u05b5-----" + result);
            JSONObject json = new JSONObject(result);
            String code = json.getString("code");
            Log.i("--------", "密码注册请求地址返回的code\u05b5-----" + code);
            if ("0507".equals(code)) {
                ToastUtil.showShort(RegisterStepThreeActivity.this, getString(R.string.invalid_phone_num));
            } else if ("0100".equals(code)) {
                ToastUtil.showShort(RegisterStepThreeActivity.this, getString(R.string.number_format_error));
            } else if ("0609".equals(code)) {
                ToastUtil.showShort(RegisterStepThreeActivity.this, getString(R.string.information_storage_failed));
            } else if ("0000".equals(code)) {
                ToastUtil.showShort(RegisterStepThreeActivity.this, getString(R.string.congratulation_register));
                ToastUtil.showShort(RegisterStepThreeActivity.this, "正在为您登录，请稍后！");
                loginButton();
            } else if ("0512".equals(code)) {
                ToastUtil.showShort(RegisterStepThreeActivity.this, "您已注册，正在为您登录，请稍后！");
                loginButton();
            } else {
                ToastUtil.showShort(RegisterStepThreeActivity.this, "注册失败，请稍后再试！");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showShort(RegisterStepThreeActivity.this, getString(R.string.service_error));
        }
    }

    /**
     * Logs in with the same envelope as registration but without forgot_pw; it hashes
     * mPlainPassword again, which onClick sets before registration starts. The raw reply goes to
     * successToLogin; a network error shows an alert instead.
     */
    private void loginButton() {
        //对密码先做MD5再做BASE64编码
        String passwordEncode = PasswordUtil.encodeBASE64(PasswordUtil.encodeMD5(mPlainPassword));
        JSONObject person = new JSONObject();
        JSONObject parameter = new JSONObject();
        JSONObject userMessge = new JSONObject();
        try {
            person.put("phone_num", mPhoneNum);
            person.put("password", passwordEncode);
            parameter.put("parameter", person);
            userMessge.put("json_text", parameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String address = "http://203.0.113.10:8081/ZhiHuiAdmin/user_login";
        LogUtil.i("确认登录请求地址--->", address + "");

        JsonRequest<JSONObject> jr = new JsonObjectRequest(Request.Method.POST, address, userMessge,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject jsonObject) {
                        // Serialised only so successToLogin can parse it from a string.
                        String response = jsonObject.toString();
                        successToLogin(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterStepThreeActivity.this).setMessage(getString(R.string.network_error));
                dialog.show();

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
        addRequestQueue(jr);
    }

    /**
     * Handles the login reply: 0302, 0505 and 0506 show alert dialogs, 0000 stores session data
     * and calls confirmLogin, and any other code does nothing. A JSONException anywhere in the
     * 0000 path, such as a missing user_type, cookies or voip_list, shows the "login failed"
     * dialog.
     */
    private void successToLogin(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String result = json.getString("result");
            JSONObject data = new JSONObject(result);
            String code = data.getString("code");
            Log.i("--------", "-----登录获取返回code-----" + code);

            if ("0302".equals(code)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterStepThreeActivity.this).setMessage(getString(R.string.login_user_not_registered));
                dialog.show();
            } else if ("0505".equals(code)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterStepThreeActivity.this).setMessage(getString(R.string.login_user_not_password));
                dialog.show();
            } else if ("0000".equals(code)) {
                String resultdata = data.getString("data");
                JSONObject jresult = new JSONObject(resultdata);
                String usertype = jresult.getString("user_type");
                Log.i("---------", "--------登录-user-type---" + usertype);
                // grade_list is a field reused across replies; without clearing, a repeated login
                // would append the same grades again.
                if (grade_list.size() > 0) {
                    grade_list.clear();
                }
                // For "P&T" grades come from stud_list then class_list; for example two students
                // in grades A and B plus one class C give [A, B, C]. "P" reads only stud_list and
                // also saves its raw JSON; any other type reads only class_list.
                if ("P&T".equals(usertype)) {
                    JSONArray stud_list = jresult.getJSONArray("stud_list");
                    for (int i = 0; i < stud_list.length(); i++) {
                        JSONObject stud = stud_list.getJSONObject(i);
                        String grade = stud.getString("grade");
                        grade_list.add(grade);
                        Log.i("--------", "-------学生班级---" + grade);
                    }
                    JSONArray class_list = jresult.getJSONArray("class_list");
                    for (int i = 0; i < class_list.length(); i++) {
                        JSONObject clas = class_list.getJSONObject(i);
                        String grade = clas.getString("grade");
                        grade_list.add(grade);
                        Log.i("--------", "-------学生班级---" + grade);
                    }
                } else if ("P".equals(usertype)) {
                    JSONArray jsonArray = jresult.getJSONArray("stud_list");
                    SPUtils.put(RegisterStepThreeActivity.this, "stud_list", jsonArray.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject stud = jsonArray.getJSONObject(i);
                        String grade = stud.getString("grade");
                        grade_list.add(grade);
                        Log.i("--------", "-------学生班级---" + grade);
                    }
                } else {
                    JSONArray class_list = jresult.getJSONArray("class_list");
                    for (int i = 0; i < class_list.length(); i++) {
                        JSONObject clas = class_list.getJSONObject(i);
                        String grade = clas.getString("grade");
                        grade_list.add(grade);
                        Log.i("--------", "-------学生班级---" + grade);
                    }
                }
                String[] grades = new String[grade_list.size()];
                grade_list.toArray(grades);
                // Saves the list, then reads it back only to log what was stored.
                SPUtils.put(RegisterStepThreeActivity.this, "student_grade_list", grade_list);
                Object student_grade_list = SPUtils.get(RegisterStepThreeActivity.this, "student_grade_list", "");
                Log.i("--------", "------得到存储的班级信息---" + student_grade_list);
                // cookies sit on the outer "data" object, not on the nested jresult; the saved
                // LoginData holds the hashed password, not the plain one.
                String cookies = data.getString("cookies");
                SmartKindApplication.getInstance().getSharedPreferences()
                        .saveLoginInfo(new LoginData(mPhoneNum, PasswordUtil.encodeBASE64(PasswordUtil.encodeMD5(mPlainPassword)), usertype, cookies));
                // Only the first voip_list entry is used. The entry may be an object with
                // voip/voipPw or an array whose first object holds them; the catch retries with
                // the second shape, and if that fails too its JSONException reaches the outer
                // catch. An empty list saves no VoIP entry.
                JSONArray voip_list = jresult.getJSONArray("voip_list");
                if (voip_list.length() > 0) {
                    UserVoipEntiy userVoipEntiy = new UserVoipEntiy();
                    try {
                        userVoipEntiy.voip = voip_list.getJSONObject(0).getString("voip");
                        userVoipEntiy.voippw = voip_list.getJSONObject(0).getString("voipPw");
                    } catch (Exception e) {
                        userVoipEntiy.voip = voip_list.getJSONArray(0).getJSONObject(0).getString("voip");
                        userVoipEntiy.voippw = voip_list.getJSONArray(0).getJSONObject(0).getString("voipPw");
                    }
                    SmartKindApplication.getInstance().getSharedPreferences().saveVoip(userVoipEntiy);
                }
                // Runs after saveVoip because confirmLogin's success path reads the saved VoIP
                // credentials back.
                confirmLogin();
            } else if ("0506".equals(code)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterStepThreeActivity.this).setMessage("此用户已经登录");
                dialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            new AlertDialog.Builder(RegisterStepThreeActivity.this).setMessage("登录失败！").show();
        }
    }

    /**
     * Confirms the login by posting the phone number with state "1". On code 0000 it starts the
     * YTX login with the stored VoIP account, and completion arrives later as the SDK connect
     * broadcast handled in handleReceiver. Any other code, an unparsable reply or a network error
     * shows a toast and calls loginFailed.
     */
    public void confirmLogin() {
        JSONObject person = new JSONObject();
        JSONObject parameter = new JSONObject();
        JSONObject userMessge = new JSONObject();
        try {
            person.put("phone_num", mPhoneNum);
            person.put("state", "1");
            parameter.put("parameter", person);
            userMessge.put("json_text", parameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.i("确认登录请求参数--->", "" + userMessge);
        String address = "http://203.0.113.10:8081/ZhiHuiAdmin/user_loginConfirm";
        LogUtil.i("确认登录请求地址--->", address + "");

        JsonRequest<JSONObject> jr = new JsonObjectRequest(Request.Method.POST, address, userMessge,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject jsonObject) {
                        String response = jsonObject.toString();
                        try {
                            JSONObject json = new JSONObject(response);
                            String result = json.getString("result");
                            Log.i("--------", "-----确认登录获取返回值-----" + result);
                            JSONObject data = new JSONObject(result);
                            String code = data.getString("code");
                            Log.i("--------", "-----确认登录获取返回code-----" + code);
                            if ("0000".equals(code)) {
                                UserVoipEntiy userVoipEntiy = SmartKindApplication.getInstance().getSharedPreferences().getVoip();
                                YTX.login(RegisterStepThreeActivity.this,
                                        userVoipEntiy.voip,
                                        userVoipEntiy.voippw);
                            } else {
                                ToastUtil.showShort(RegisterStepThreeActivity.this, "登录失败！");
                                loginFailed();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.showShort(RegisterStepThreeActivity.this, "登录失败！");
                            loginFailed();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showShort(RegisterStepThreeActivity.this, "登录失败！");
                loginFailed();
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
        addRequestQueue(jr);
    }

    /**
     * Undoes a partial login: clears the SPUtils store, notifies the application of logout and
     * empties Config.WORK_Messages. Removal goes through the iterator because removing from the
     * list while iterating it would throw ConcurrentModificationException.
     */
    public void loginFailed() {
        SPUtils.clear(this);
        SmartKindApplication.getInstance().notifyUserLogout();
        Iterator<String> it = Config.WORK_Messages.iterator();
        while (it.hasNext()) {
            String activity_name = it.next();
            it.remove();
            Log.i("-------", "------退出-list-删除集合--" + activity_name);
        }
    }
    /**
     * Back finishes the activity unless it is already finishing. Submit checks
     * AppUtil.isValidPassword first, then that both fields match, marking the first failing field
     * with a red error and focusing it; the request is sent only when both checks pass.
     */
    class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == mBackLayout) {
                if (!isFinishing()) {
                    finish();
                }
            } else if (view == mSubmitButton) {
                String password_confirm = mPasswordConfirmText.getText().toString();
                String password = mPasswordText.getText().toString();
                // check password
                if (!AppUtil.isValidPassword(password)) {
                    mPasswordText.setError(Html.fromHtml("<font color='red'>"
                            + getString(R.string.register_step_3_invalid_password) + "</font>"));
                    mPasswordText.requestFocus();
                } else if (!password.equals(password_confirm)) {
                    mPasswordConfirmText.setError(Html.fromHtml("<font color='red'>"
                            + getString(R.string.register_step_3_password_not_match) + "</font>"));
                    mPasswordConfirmText.requestFocus();
                } else {
                    // Stored before registering because the later login step hashes this same
                    // value again.
                    mPlainPassword = password;
                    RegisterUser(mPlainPassword);
                    mWaitRegisterDialog = new ProgressDialog(RegisterStepThreeActivity.this);
                    mWaitRegisterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mWaitRegisterDialog.setMessage(getString(R.string.wait_register));
                    mWaitRegisterDialog.setIndeterminate(false);
                    // Not cancelable, so the user cannot dismiss it while the request is in
                    // flight; only RegisterUser's response and error listeners dismiss it.
                    mWaitRegisterDialog.setCancelable(false);
                    mWaitRegisterDialog.show();
                }
            }
        }
    }

    /**
     * Ignores null intents or intents without an action and passes the rest to handleReceiver.
     */
    private class InternalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            handleReceiver(context, intent);
        }

    }

    /**
     * Overload of Context.registerReceiver that always adds the kick-off action to the given ones
     * and reuses a single receiver instance; a null array registers nothing.
     */
    protected final void registerReceiver(String[] actions) {
        if (actions != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.yuntongxun.Intent_ACTION_KICK_OFF");
            for (String action : actions) {
                filter.addAction(action);
            }

            if (internalReceiver == null) {
                internalReceiver = new InternalReceiver();
            }
            registerReceiver(internalReceiver, filter);
        }
    }

    /**
     * A kick-off broadcast finishes the activity. The connect broadcast goes on only when the SDK
     * reports CONNECT_SUCCESS and the "error" extra is 200; a missing extra reads as -1 and stops
     * here. Contacts are then converted, written to the database and loaded into the cache before
     * moving to the main screen.
     */
    protected void handleReceiver(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if ("com.yuntongxun.Intent_ACTION_KICK_OFF".equals(intent.getAction())) {
            finish();
        }
        int error = intent.getIntExtra("error", -1);
        if ("com.yuntongxun.Intent_Action_SDK_CONNECT".equals(intent.getAction())
                && SDKCoreHelper.getConnectState() == ECDevice.ECConnectState.CONNECT_SUCCESS
                && error == 200) {
            ArrayList<ECContacts> contacts = ContactLogic.initContacts();
            ContactSqlManager.insertContacts(ContactLogic.converContacts(contacts));
            // 初始化联系人缓存
            ContactsCache.getInstance().load();
            stepActivity();
        }
    }

    /**
     * CLEAR_TASK with NEW_TASK clears the back stack, so Back from MainActivity cannot return to
     * these registration screens.
     */
    private void stepActivity() {
        Intent mainIntent = new Intent(RegisterStepThreeActivity.this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
        finish();
    }

}
