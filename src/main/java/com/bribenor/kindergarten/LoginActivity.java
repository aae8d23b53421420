/*
 * Runs phone-and-password sign-in as two server requests followed by an SDK login. A tap on the
 * sign-in button checks both fields and posts the phone number with the encoded password.
 * parseJson then stores the class grades, login data and VoIP credentials from the reply, and
 * confirmLogin posts a confirmation for the same number. A confirmed login passes the stored
 * credentials to YTX.login, but the screen only moves on once a broadcast reports a successful SDK
 * connection. The receiver registered in onCreate and the service bound in initView are both
 * released in onDestroy.
 */
package com.bribenor.kindergarten;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.cqyanyu.yuntongxun.YTX;
import com.cqyanyu.yuntongxun.common.utils.ECPreferenceSettings;
import com.cqyanyu.yuntongxun.common.utils.ECPreferences;
import com.cqyanyu.yuntongxun.core.ContactsCache;
import com.cqyanyu.yuntongxun.model.UserVoipEntiy;
import com.cqyanyu.yuntongxun.storage.ContactSqlManager;
import com.cqyanyu.yuntongxun.ui.SDKCoreHelper;
import com.cqyanyu.yuntongxun.ui.contact.ContactLogic;
import com.cqyanyu.yuntongxun.ui.contact.ECContacts;
import com.bribenor.kindergarten.cofig.Config;
import com.bribenor.kindergarten.service.WebService;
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

/**
 * LoginActivity
 * <p/>
 * A login screen that offers login via phone number/password.
 */
public class LoginActivity extends AbstractActivity implements View.OnClickListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    public static final int ACTIVITY_QUIT = -1;
    public static final int ACTIVITY_STAY = 1;

    private ImageView mClear;

    private EditText mPhoneView;

    private EditText mPasswordView;

    private TextView mRegisterButton;

    private TextView mFogetView;

    private ImageView mPhoneNumSignInButton;

    /**
     * Captured on each sign-in tap and read again by parseJson and confirmLogin, so both later
     * requests use the number from the latest tap.
     */
    private String mPhoneNum;

    /**
     * Kept as typed so parseJson can store it in the same encoded form that was sent.
     */
    private String mPlainPassword;

    /**
     * Set and cleared only by mConnection; it is null until the WebService binding completes.
     */
    private Messenger mWebServiceMessenger;

    private ProgressDialog mWaitLoginDialog;

    /**
     * Created lazily by registerReceiver(String[]) and unregistered in onDestroy, so one
     * registration in onCreate pairs with one removal.
     */
    private InternalReceiver internalReceiver;

    public ProgressDialog dialog = null;

    public ProgressDialog imDialog = null;

    public ProgressDialog confirmDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        initView();
        // Listens for the SDK connect broadcast; registerReceiver(String[]) also adds the kick-off
        // action, so both reach handleReceiver.
        registerReceiver(new String[]{"com.yuntongxun.Intent_Action_SDK_CONNECT"});
    }

    public void initView() {
        // Created here because parseJson fills it, and parseJson can only run after a click that
        // follows onCreate, so the list is never null there.
        grade_list = new ArrayList<String>();
        mPhoneView = (EditText) findViewById(R.id.phone);
        mPasswordView = (EditText) findViewById(R.id.password);
        mClear = (ImageView) findViewById(R.id.clear_iv);
        mRegisterButton = (TextView) findViewById(R.id.register_button);
        mFogetView = (TextView) findViewById(R.id.forget_num_pass_tv);
        mPhoneNumSignInButton = (ImageView) findViewById(R.id.sign_in_button);
        mClear.setOnClickListener(this);
        mPhoneNumSignInButton.setOnClickListener(this);
        mRegisterButton.setOnClickListener(this);
        mFogetView.setOnClickListener(this);
        // BIND_AUTO_CREATE starts WebService if needed; the matching unbindService call is in
        // onDestroy.
        bindService(new Intent(this, WebService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                loginButton();
                break;
            case R.id.clear_iv:
                mPhoneView.setText("");
                mPasswordView.setText("");
                break;
            case R.id.forget_num_pass_tv:
                //忘记密码
                Intent intent1 = new Intent(LoginActivity.this, FogetPassWord.class);
                startActivity(intent1);
                break;
            case R.id.register_button:
                Intent intent = new Intent(LoginActivity.this, RegisterStepOneActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 登录按钮
     */
    private void loginButton() {

        // Fields are checked in order, so if both are invalid only the phone error is shown and
        // the password is left unchecked.
        mPhoneNum = mPhoneView.getText().toString();
        mPlainPassword = mPasswordView.getText().toString();
        if (!AppUtil.isValidMobileNO(mPhoneNum)) {
            mPhoneView
                    .setError(Html.fromHtml("<font color='red'>"
                            + getString(R.string.invalid_phone_num) + "</font>"));
            mPhoneView.requestFocus();
        } else if (!AppUtil.isValidPassword(mPlainPassword)) {
            mPasswordView.setError(Html.fromHtml("<font color='red'>"
                    + getString(R.string.register_step_3_invalid_password) + "</font>"));
            mPasswordView.requestFocus();
        } else {
            // The dialog stays up across both requests: this login reply dismisses it, and the
            // confirm reply dismisses it again.
            showCommonProcessDialog("正在登陆...");

            // Only the result of encodeMD5 followed by encodeBASE64 is sent; the plain password
            // never goes into the request body.
            String encodedPassword = PasswordUtil.encodeBASE64(PasswordUtil.encodeMD5(mPlainPassword));


            // The body nests as {"json_text":{"parameter":{"phone_num":…,"password":…}}}; a
            // JSONException here is only printed, so the request is still sent.
            JSONObject person = new JSONObject();
            JSONObject userInfo = new JSONObject();
            JSONObject userMessge = new JSONObject();
            try {
                person.put("phone_num", mPhoneNum);
                person.put("password", encodedPassword);
                userInfo.put("parameter", person);
                userMessge.put("json_text", userInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "http://203.0.113.24:8081/ZhiHuiAdmin/user_login";
            Log.i("------", "----登录地址---" + url);
            // 请求Json返回值
            final JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            dismissCommonPostingDialog();
                            String jsonString = jsonObject.toString();
                            parseJson(jsonString);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A network or HTTP failure shows the generic failure dialog and nothing is
                    // stored.
                    dismissCommonPostingDialog();
                    new AlertDialog.Builder(LoginActivity.this).setMessage("登录失败！")
                            .show();
                }
            }) {

                /**
                 * 设置头信息
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Both requests in this screen override the headers the same way, asking for
                    // JSON back and labelling the body as UTF-8 JSON.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            addRequestQueue(jsonRequest);
        }
    }

    /**
     * 解析返回json ----登录
     *
     * @param jsonString
     */
    private void parseJson(String jsonString) {
        try {
            // "result" is read with getString and parsed a second time, so this works whether the
            // server sends it as a nested object or as an encoded JSON string.
            JSONObject jb = new JSONObject(jsonString);
            String result = jb.getString("result");
            Log.i("--------", "-----获取返回值-----" + result);
            JSONObject jsonresult = new JSONObject(result);
            String code = jsonresult.getString("code");
            Log.i("--------", "-----获取返回code-----" + code);
            // Codes 0302, 0505 and 0506 each show their own dialog, 0000 continues the login, and
            // any other code marks the password field as wrong.
            if ("0302".equals(code)) {
                new AlertDialog.Builder(LoginActivity.this).setMessage(
                        getString(R.string.login_user_not_registered)).show();
            } else if ("0505".equals(code)) {
                new AlertDialog.Builder(LoginActivity.this).setMessage(
                        getString(R.string.login_user_not_password)).show();
            } else if ("0000".equals(code)) {
                String data = jsonresult.getString("data");
                JSONObject jsondata = new JSONObject(data);
                String type = jsondata.getString("user_type");
                Log.i("---------", "--------登录-user-type---" + type);
                // Emptied first so that tapping sign-in again on the same screen does not keep the
                // grades from an earlier reply.
                if (grade_list.size() > 0) {
                    grade_list.clear();
                }
                // "P&T" collects grades from both stud_list and class_list, in that order, and
                // keeps duplicates. For example, stud_list [{grade:"A"}] with class_list
                // [{grade:"B"}] gives ["A","B"].
                if ("P&T".equals(type)) {
                    JSONArray jsonArray = jsondata.getJSONArray("stud_list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        String studgrade = jsonObj.getString("grade");
                        grade_list.add(studgrade);
                        Log.i("--------", "-------学生班级---" + studgrade);
                    }
                    JSONArray jsonlist = jsondata.getJSONArray("class_list");
                    for (int i = 0; i < jsonlist.length(); i++) {
                        JSONObject jsonClass = jsonlist.getJSONObject(i);
                        String gradeclass = jsonClass.getString("grade");
                        grade_list.add(gradeclass);
                        Log.i("--------", "-------学生班级---" + gradeclass);
                    }
                } else if ("P".equals(type)) {
                    // Only the "P" type also keeps the raw stud_list JSON under the "stud_list"
                    // key, for later screens to read.
                    JSONArray jsonstud = jsondata.getJSONArray("stud_list");
                    SPUtils.put(LoginActivity.this, "stud_list", jsonstud.toString());
                    for (int i = 0; i < jsonstud.length(); i++) {
                        JSONObject jsonObj = jsonstud.getJSONObject(i);
                        String studgrade = jsonObj.getString("grade");
                        grade_list.add(studgrade);
                        Log.i("--------", "-------学生班级---" + studgrade);
                    }
                } else {
                    // T班级老师
                    JSONArray jsonlist = jsondata.getJSONArray("class_list");
                    for (int i = 0; i < jsonlist.length(); i++) {
                        JSONObject jsonClass = jsonlist.getJSONObject(i);
                        String gradeclass = jsonClass.getString("grade");
                        grade_list.add(gradeclass);
                        Log.i("--------", "-------学生班级---" + gradeclass);
                    }
                }

                String studs[] = new String[grade_list.size()];
                String[] ss = grade_list.toArray(studs);
                // The collected grades are stored under "student_grade_list" before any VoIP data
                // is read, so a later parse failure still leaves them saved.
                SPUtils.put(LoginActivity.this, "student_grade_list", grade_list);
                Log.i("--------", "------得到存储的班级信息---" + SPUtils.get(LoginActivity.this, "student_grade_list", ""));

                String cookies = jsonresult.getString("cookies");
                // The login data stores the same MD5-then-Base64 form of the password that was
                // sent, along with the user type and the server's cookies.
                SmartKindApplication.getInstance().getSharedPreferences()
                        .saveLoginInfo(new LoginData(mPhoneNum, // 登陆
                                PasswordUtil.encodeBASE64(PasswordUtil.encodeMD5(mPlainPassword)),// 编码存储密码
                                type, cookies));
                JSONArray voip_list = jsondata.getJSONArray("voip_list");
                // If voip_list is empty, nothing is saved here and confirmLogin still runs.
                if (voip_list.length() > 0) {
                    // 保存
                    UserVoipEntiy userVoipEntiy = new UserVoipEntiy();

                    // The first voip_list entry is read as an object. If that throws, the entry is
                    // read as a nested array instead and its first object is used. If the fallback
                    // also throws, the outer catch shows the failure dialog.
                    try {
                        userVoipEntiy.voip = voip_list.getJSONObject(0).getString("voip");
                        userVoipEntiy.voippw = voip_list.getJSONObject(0).getString("voipPw");
                        userVoipEntiy.nickname = voip_list.getJSONObject(0).getString("name");
                    } catch (Exception e) {
                        userVoipEntiy.voip = voip_list.getJSONArray(0).getJSONObject(0).getString("voip");
                        userVoipEntiy.voippw = voip_list.getJSONArray(0).getJSONObject(0).getString("voipPw");
                        userVoipEntiy.nickname = voip_list.getJSONArray(0).getJSONObject(0).getString("name");
                    }

                    SmartKindApplication.getInstance().getSharedPreferences().saveVoip(userVoipEntiy);
                }
                // Runs only on code 0000, after the credentials are saved, because confirmLogin's
                // success path reads them back from preferences.
                confirmLogin();
            } else if ("0506".equals(code)) {
                new AlertDialog.Builder(LoginActivity.this).setMessage("此用户已经登录").show();
            } else {
                mPasswordView.setError(Html.fromHtml("<font color='red'>"
                        + getString(R.string.error_incorrect_password) + "</font>"));
                mPasswordView.requestFocus();
                // Re-enables the field so the user can correct the password and try again.
                mPasswordView.setEnabled(true);
            }

        } catch (JSONException e) {
            // A missing key or malformed reply at any step ends here; anything already stored
            // before the failure stays stored.
            e.printStackTrace();
            new AlertDialog.Builder(LoginActivity.this).setMessage("登录失败！").show();
        }
    }

    public List<String> grade_list;

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {

        // Undoes the binding and receiver registration from initView and onCreate before the
        // activity is torn down.
        unbindService(mConnection);
        unregisterReceiver(internalReceiver);
        super.onDestroy();
    }


    @Override
    public void onNewIntent(Intent intent) {
        // Fills in the number only when the sender marks it as already registered, then moves
        // focus to the password field.
        if (intent.getBooleanExtra("already_registered", false)) {
            mPhoneView.setText(intent.getStringExtra("phone_num"));
            mPasswordView.requestFocus();
        }
        super.onNewIntent(intent);
    }

    /**
     * onActivityResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ACTIVITY_QUIT has the same value as Activity.RESULT_OK, so any result returned with
        // RESULT_OK closes this screen unless it is already finishing.
        if (resultCode == ACTIVITY_QUIT && !isFinishing()) {
            finish();
        }
    }

    /**
     * 确认登录
     */
    public void confirmLogin() {
        // Sends the same phone number with state "1", nested as {"json_text":{"parameter":{…}}}
        // like the login request.
        JSONObject person = new JSONObject();
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();

        try {
            person.put("phone_num", mPhoneNum);
            person.put("state", "1");
            userInfo.put("parameter", person);
            userMessge.put("json_text", userInfo);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("确认登录请求参数--->", userMessge + "");
        String url = "http://203.0.113.24:8081/ZhiHuiAdmin/user_loginConfirm";
        // 请求Json返回值
        final JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        dismissCommonPostingDialog();
                        String jsonString = jsonObject.toString();

                        try {
                            JSONObject jb = new JSONObject(jsonString);
                            String result = jb.getString("result");
                            Log.i("--------", "-----确认登录获取返回值-----" + result);
                            JSONObject jsonresult = new JSONObject(result);
                            String code = jsonresult.getString("code");
                            Log.i("--------", "-----确认登录获取返回code-----" + code);
                            // Success does not navigate here: YTX.login starts the SDK connection,
                            // and stepActivity runs only when handleReceiver sees the connect
                            // broadcast.
                            if ("0000".equals(code)) {

                                // Reads back the credentials parseJson saved from voip_list.
                                UserVoipEntiy userVoipEntiy = SmartKindApplication.getInstance().getSharedPreferences().getVoip();
                                //  正在等待登录
                                YTX.login(LoginActivity.this, userVoipEntiy.voip,
                                        userVoipEntiy.voippw);

                            } else {

                                ToastUtil.showShort(LoginActivity.this, "登录失败！");
                                // Any non-0000 code, parse error or network error leads to the
                                // same toast and loginFailed.
                                loginFailed();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.showShort(LoginActivity.this, "登录失败！");
                            loginFailed();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissCommonPostingDialog();
                ToastUtil.showShort(LoginActivity.this, "登录失败！");
                loginFailed();
            }
        }) {

            /**
             * 设置头信息
             */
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

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Checks the component name so only the WebService binder is wrapped in a Messenger;
            // onServiceDisconnected clears it the same way.
            if (WebService.class.getName().equals(className.getClassName())) {
                mWebServiceMessenger = new Messenger(service);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (WebService.class.getName().equals(className.getClassName())) {
                mWebServiceMessenger = null;
            }
        }
    };

    private String getAutoRegistAccount() {
        // Reads the key given by SETTINGS_REGIST_AUTO's id and falls back to that setting's
        // default value when nothing is stored.
        SharedPreferences sharedPreferences = ECPreferences.getSharedPreferences();
        ECPreferenceSettings registAuto = ECPreferenceSettings.SETTINGS_REGIST_AUTO;
        String registAccount = sharedPreferences.getString(registAuto.getId(),
                (String) registAuto.getDefaultValue());

        return registAccount;
    }


    public void loginFailed() {
        // Clears the stored preferences and signals logout before the screen restarts, so the new
        // login screen starts with nothing stored.
        SPUtils.clear(this);
        SmartKindApplication.getInstance().notifyUserLogout();
        // 删除 活动消息
        for (Iterator<String> it = Config.WORK_Messages.iterator(); it.hasNext(); ) {
            String turple = (String) it.next();
            // 删除消息集合
            it.remove();
            Log.i("-------", "------退出-list-删除集合--" + turple);
        }

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops the whole current task, so Back cannot return to anything
        // from the failed attempt.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private class InternalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no intent or no action are ignored before they reach handleReceiver.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            handleReceiver(context, intent);
        }
    }

    /**
     * 处理广播
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    protected void handleReceiver(Context context, Intent intent) {
        if (intent != null) {

            // A kick-off broadcast closes this screen.
            if ("com.yuntongxun.Intent_ACTION_KICK_OFF".equals(intent.getAction())) {
                finish();
            }

            // The default of -1 means a broadcast without an "error" extra can never satisfy the
            // error == 200 check below.
            int error = intent.getIntExtra("error", -1);

            // Navigation needs all three conditions together: the connect action, SDKCoreHelper
            // reporting CONNECT_SUCCESS, and an error extra of 200.
            if ("com.yuntongxun.Intent_Action_SDK_CONNECT".equals(intent.getAction()) && SDKCoreHelper.getConnectState() == ECDevice.ECConnectState.CONNECT_SUCCESS && error == 200) {//连接成功
                // Contacts are built, converted and inserted into SQL storage, and
                // ContactsCache.load runs only after that insert.
                ArrayList<ECContacts> objects = ContactLogic.initContacts();
                ContactSqlManager.insertContacts(ContactLogic.converContacts(objects));

                ContactsCache.getInstance().load();

                stepActivity();

            }
        }
    }

    /**
     * 如果接收到登录的广播，跳转到 首页
     */
    private void stepActivity() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // Clears the task so MainActivity becomes its root and Back does not lead to the login
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * 监听登录广播以及踢出信息广播
     *
     * @param actionArray
     */
    protected final void registerReceiver(String[] actionArray) {
        if (actionArray != null) {
            IntentFilter intentfilter = new IntentFilter();
            // The kick-off action is always added, whatever actions are passed in; a null array
            // registers nothing at all.
            intentfilter.addAction("com.yuntongxun.Intent_ACTION_KICK_OFF");
            for (String action : actionArray) {
                intentfilter.addAction(action);
            }

            // Reuses an existing receiver, so repeated calls add filters to one instance instead
            // of creating several.
            if (internalReceiver == null) {
                internalReceiver = new InternalReceiver();
            }

            registerReceiver(internalReceiver, intentfilter);
        }
    }
}
