/*
 * Lets the user set a new password after phone verification, then logs them back in. A submit
 * checks that both entries match, stores the plain password, and posts its hashed form to
 * User_register with forgot_pw set. On code "0000" it logs in again through user_login, saves
 * login data, class grades and VOIP credentials, and confirms through user_loginConfirm. It then
 * passes the VOIP account to YTX.login and waits for an SDK connect broadcast before opening
 * MainActivity. mPlainPassword and mPhoneNum are the state that every step shares. A bound
 * WebService also supplies a Messenger to two AsyncTasks that each wait up to 8 seconds for a
 * reply.
 */
package com.bribenor.kindergarten.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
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
import com.bribenor.kindergarten.yuntongxun.YTX;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.yuntongxun.core.ContactsCache;
import com.bribenor.kindergarten.yuntongxun.model.UserVoipEntiy;
import com.bribenor.kindergarten.yuntongxun.storage.ContactSqlManager;
import com.bribenor.kindergarten.yuntongxun.ui.SDKCoreHelper;
import com.bribenor.kindergarten.yuntongxun.ui.contact.ContactLogic;
import com.bribenor.kindergarten.yuntongxun.ui.contact.ECContacts;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.cofig.Config;
import com.bribenor.kindergarten.command.LoginCommand;
import com.bribenor.kindergarten.command.RegisterCommand;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the phone number passed in from the earlier step and the password entered here; every
 * later request in the chain reads them back from the fields below.
 */
public class FogetPassWordThreeActivity extends AbstractActivity {

    private static final String TAG = FogetPassWordThreeActivity.class
            .getSimpleName();
    private EditText mPasswordText;
    private EditText mPasswordConfirmText;
    private RadioGroup mTypeRadioGroup;
    private ImageView mSubmitButton;
    private LinearLayout mBackLayout;
    private TextView title;
    private ProgressDialog mWaitRegisterDialog;
    private SharedPreferences mPreferences;
    private AutoCompleteTextView mUsernameText;
    /**
     * Set to "P" in onCreate; it picks the role string there and is stored as the user type by the
     * Messenger-based login task.
     */
    private String mType;
    private String mTitle;
    /**
     * Comes from the "phone_num" intent extra; onCreate throws if it is empty, and every request
     * body sends it under the key phone_num.
     */
    private String mPhoneNum;
    /**
     * Unhashed password saved when a submit passes validation, so that loginButton and
     * successToLogin can hash it again after the reset succeeds.
     */
    private String mPlainPassword;
    /**
     * Comes from the "change_way" intent extra; "0" selects the three-step title, and any other
     * value selects the reset title.
     */
    private String mChangeWay;
    /**
     * Created on first use by registerReceiver and released in onDestroy; one instance serves
     * every action it is registered for.
     */
    private InternalReceiver internalReceiver;
    private TextView mTitleTextView;
    /**
     * Grades gathered from the login reply; it is cleared before each fill, so a repeated login
     * does not append to old entries.
     */
    public List<String> grade_list;

    /**
     * binder to webservice service
     */
    private Messenger mWebServiceMessenger;
    /**
     * Keeps the service Messenger only while bound. Both AsyncTasks test it for null, so a task
     * that runs before onServiceConnected returns false without sending anything.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the service's binder so that Message objects carrying commands can be sent to
            // WebService.
            mWebServiceMessenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mWebServiceMessenger = null;
        }
    };

    /**
     * Reads the extras and wires the views and listeners, then binds WebService and registers the
     * broadcast receiver; onDestroy undoes the last two.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foget_password_three);
        // Must be present and non-empty, or the argument check below throws and the activity never
        // finishes its setup.
        mPhoneNum = getIntent().getStringExtra("phone_num");
        mChangeWay = getIntent().getStringExtra("change_way");
        grade_list = new ArrayList<>();

        OnClickListener clickListener = new OnClickListener();
        // title and mTitleTextView are found by the same id, so this text is replaced by the one
        // chosen from mChangeWay below.
        title = (TextView) findViewById(R.id.title);
        title.setText(R.string.register_step_3_input_title);

        mBackLayout = (LinearLayout) findViewById(R.id.back);
        mBackLayout.setOnClickListener(clickListener);

        // Private "login" preferences file opened for this activity.
        mPreferences = getSharedPreferences("login", Activity.MODE_PRIVATE);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mPasswordText = (EditText) findViewById(R.id.foget_three_password);
        mPasswordConfirmText = (EditText) findViewById(R.id.foget_three_password_confirm);
        mSubmitButton = (ImageView) findViewById(R.id.iv_foget_three_submit);
        mSubmitButton.setOnClickListener(clickListener);
        //获取页面title、type
        mTitle = "找回密码";
        // mTitle and mType are assigned constants just above, so the following check can only fail
        // on the phone number.
        mType = "P";
        if (TextUtils.isEmpty(mPhoneNum) || TextUtils.isEmpty(mTitle)
                || TextUtils.isEmpty(mType)) {
            throw new IllegalArgumentException("argument passed in");
        }
        getString("T".equals(mType) ? R.string.teacher : R.string.parent);
        // "0" marks the forgot-password path and shows the step title; other values show the plain
        // reset title.
        if (mChangeWay.equals("0")) {
            mTitleTextView.setText("找回密码最后一步(共三步)");
        } else {
            mTitleTextView.setText("重设密码");
        }
        //绑定WebService服务
        Intent bindIntent = new Intent(this, WebService.class);
        // BIND_AUTO_CREATE starts the service if needed; mWebServiceMessenger stays null until
        // onServiceConnected runs.
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        // Registers the SDK connect action; registerReceiver also adds the kick-off action to the
        // same filter.
        registerReceiver(new String[]{"com.yuntongxun.Intent_Action_SDK_CONNECT"});
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * Releases the receiver and the service binding that onCreate set up, so neither outlives the
     * activity.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroys");
        unregisterReceiver(internalReceiver);
        super.onDestroy();
        unbindService(mConnection);
    }

    //找回密码最后一步，注册用户
    private void RegisterUser(String password) {
        //加密转换
        password = PasswordUtil.encodeBASE64(PasswordUtil
                .encodeMD5(password));
        // The body nests three levels:
        // {"json_text":{"parameter":{"phone_num":...,"password":...,"forgot_pw":"Y"}}}, the same
        // wrapper used by the other requests.
        JSONObject person = new JSONObject();
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        try {
            person.put("phone_num", mPhoneNum);
            person.put("password", password);
            person.put("forgot_pw", "Y");
            userInfo.put("parameter", person);
            userMessge.put("json_text", userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Endpoint is the configured base URL followed by User_register; forgot_pw "Y" marks the
        // call as a password reset.
        String url = Config.WEB_URL + "User_register";
        LogUtil.i("-输入密码请求地址---", "" + url);
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Both listeners dismiss the wait dialog that onClick shows once this request is
                // queued; the null check covers a dialog that was never created.
                if (mWaitRegisterDialog != null) {
                    mWaitRegisterDialog.dismiss();
                }
                LogUtil.i("-输入密码请求后返回的數據---", "" + jsonObject);
                // Further handling depends on the code carried inside the reply.
                parseJson(jsonObject);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                //错误提示
                if (mWaitRegisterDialog != null) {
                    mWaitRegisterDialog.dismiss();
                }
                // A network or server failure only shows a toast; mPlainPassword keeps its value,
                // so the next submit simply overwrites it.
                ToastUtil.showShort(FogetPassWordThreeActivity.this, getString(R.string.service_error));
            }
        }) {
            // Declares JSON both ways; the login and confirm requests send the same headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        // Hands the request to the activity's queue and returns at once; the listeners above run
        // when the reply arrives.
        addRequestQueue(jsonRequest);

    }

    //解析输入密码后返回的数据
    private void parseJson(JSONObject jsonString) {
        JSONObject jb;
        try {
            jb = jsonString;
            String result = jb.getString("result");
            LogUtil.i(
                    "--------",
                    "-----result\u05b5-----"
                            + result);
            // A missing "result" or text that does not parse lands in the catch and shows the
            // generic failure toast.
            JSONObject jsonresult = new JSONObject(result);
            String code = jsonresult.getString("code");
            LogUtil.i(
                    "--------",
                    "-输入密码请求后返回的code\u05b5-----" + code);
            // "0507", "0100" and "0609" each show their own message and stop; only "0000" moves on
            // to the login step.
            if ("0507".equals(code)) {
                ToastUtil.showShort(this, getString(R.string.invalid_phone_num));
                return;
            } else if ("0100".equals(code)) {
                ToastUtil.showShort(this, getString(R.string.number_format_error));
                return;
            } else if ("0609".equals(code)) {
                ToastUtil.showShort(this, getString(R.string.information_storage_failed));
                return;
            } else if ("0000".equals(code)) {
                ToastUtil.showShort(this, "修改密码成功，正在为您重新登录，请稍后！");
                loginButton();
            } else {
                // Any other code shows the generic failure toast and sends no login request.
                ToastUtil.showShort(this, "修改失败，请稍后再试！");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showShort(this, "修改失败，请稍后再试！");
        }
    }

    /**
     * Logs in again with the new password taken from mPlainPassword and hashed as in RegisterUser.
     * The raw reply goes to successToLogin as a string; a network error only shows an alert and
     * leaves stored data as it was.
     */
    private void loginButton() {
        String password = mPlainPassword;
        password = PasswordUtil.encodeBASE64(PasswordUtil.encodeMD5(password));
        JSONObject person = new JSONObject();
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        try {
            person.put("phone_num", mPhoneNum);
            person.put("password", password);
            userInfo.put("parameter", person);
            userMessge.put("json_text", userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same body layout as the reset request, but without forgot_pw, sent to user_login.
        String url = Config.WEB_URL + "user_login";
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                String jsonString = jsonObject.toString();
                successToLogin(jsonString);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                new AlertDialog.Builder(FogetPassWordThreeActivity.this)
                        .setMessage(getString(R.string.network_error)).show();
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

    /**
     * Parses the login reply in the same two levels as parseJson. Code "0000" fills grade_list
     * according to user_type, then saves the grades, the login data with cookies and the first
     * VOIP entry, and calls confirmLogin. "0302", "0505" and "0506" show alerts, and other codes
     * do nothing. A JSONException calls loginFailed, even when some data was already saved.
     */
    private void successToLogin(String jsonString) {
        JSONObject jb;
        try {
            jb = new JSONObject(jsonString);
            String result = jb.getString("result");
            LogUtil.i(
                    "--------",
                    "-----获取返回值-----"
                            + result);
            JSONObject jsonresult = new JSONObject(result);
            String code = jsonresult.getString("code");
            LogUtil.i(
                    "--------",
                    "-----获取返回code-----" + code);
            if ("0302".equals(code)) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.login_user_not_registered)).show();
            } else if ("0505".equals(code)) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.login_user_not_password)).show();
            } else if ("0000".equals(code)) {
                String data = jsonresult.getString("data");
                JSONObject jsondata = new JSONObject(data);
                String type = jsondata.getString("user_type");
                LogUtil.i(
                        "---------",
                        "--------登录-user-type---"
                                + type);
                // Clearing first keeps grades from an earlier reply out of this list.
                if (grade_list.size() > 0) {
                    grade_list.clear();
                }
                // "P&T" takes student grades first and then class grades, without removing
                // duplicates. For example, stud_list grades [A] and class_list grades [B, A] give
                // [A, B, A].
                if ("P&T".equals(type)) {
                    JSONArray jsonArray = jsondata.getJSONArray("stud_list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        String studgrade = jsonObj.getString("grade");
                        grade_list.add(studgrade);
                        Log.i(
                                "--------",
                                "-------学生班级---" + studgrade);

                    }
                    JSONArray jsonlist = jsondata.getJSONArray("class_list");
                    for (int i = 0; i < jsonlist.length(); i++) {
                        JSONObject jsonClass = jsonlist.getJSONObject(i);
                        String gradeclass = jsonClass.getString("grade");
                        grade_list.add(gradeclass);
                        Log.i(
                                "--------",
                                "-------学生班级---" + gradeclass);

                    }
                } else if ("P".equals(type)) {
                    // Parents also have the raw stud_list saved as a string under "stud_list"; the
                    // other branches do not write that key.
                    JSONArray jsonstud = jsondata.getJSONArray("stud_list");
                    SPUtils.put(this, "stud_list", jsonstud.toString());
                    for (int i = 0; i < jsonstud.length(); i++) {
                        JSONObject jsonObj = jsonstud.getJSONObject(i);
                        String studgrade = jsonObj.getString("grade");
                        grade_list.add(studgrade);
                        Log.i(
                                "--------",
                                "-------学生班级---" + studgrade);

                    }
                } else {
                    // Any other user_type reads class_list only; if that key is missing, the
                    // JSONException goes to the catch and calls loginFailed.
                    JSONArray jsonlist = jsondata.getJSONArray("class_list");

                    for (int i = 0; i < jsonlist.length(); i++) {
                        JSONObject jsonClass = jsonlist.getJSONObject(i);
                        String gradeclass = jsonClass.getString("grade");
                        grade_list.add(gradeclass);
                        Log.i(
                                "--------",
                                "-------学生班级---" + gradeclass);
                    }
                }
                String[] strArr = new String[grade_list.size()];
                strArr = grade_list.toArray(strArr);
                //存储登录到的用户的班级
                SPUtils.put(this, "student_grade_list", grade_list);
                Log.i(
                        "--------",
                        "------得到存储的班级信息---" + SPUtils.get(this, "student_grade_list", ""));
                // cookies is required in the reply; if it is missing, nothing below runs and
                // loginFailed is called.
                String cookies = jsonresult.getString("cookies");
                //保存登录信息
                LoginData loginUser = new LoginData(mPhoneNum,
                        PasswordUtil.encodeBASE64(PasswordUtil
                                .encodeMD5(mPlainPassword)),
                        type, cookies);
                SmartKindApplication.getInstance().getSharedPreferences()
                        .saveLoginInfo(loginUser);
                // 保存VOIP帐号密码
                JSONArray voip_list = jsondata.getJSONArray("voip_list");
                // An empty voip_list skips saving, and confirmLogin then reads whatever getVoip
                // already holds.
                if (voip_list.length() > 0) {
                    UserVoipEntiy userVoipEntiy = new UserVoipEntiy();
                    // Each entry is read first as an object with voip and voipPw. If that throws,
                    // the first element is read as an array whose first object carries the fields.
                    // If both reads fail, the JSONException reaches the outer catch.
                    try {
                        userVoipEntiy.voip = voip_list.getJSONObject(0)
                                .getString("voip");
                        userVoipEntiy.voippw = voip_list.getJSONObject(0)
                                .getString("voipPw");
                    } catch (Exception e) {
                        userVoipEntiy.voip = voip_list.getJSONArray(0)
                                .getJSONObject(0).getString("voip");
                        userVoipEntiy.voippw = voip_list.getJSONArray(0)
                                .getJSONObject(0).getString("voipPw");
                    }
                    SmartKindApplication.getInstance().getSharedPreferences()
                            .saveVoip(userVoipEntiy);
                }
                // Runs only after the VOIP entry is stored, because confirmLogin reads it back
                // from the shared preferences.
                confirmLogin();

            } else if ("0506".equals(code)) {
                new AlertDialog.Builder(this)
                        .setMessage("此用户已经登录").show();

            }
        } catch (JSONException e) {
            // Clears everything through loginFailed, including what SPUtils and the login store
            // may already hold from this reply.
            e.printStackTrace();
            ToastUtil.showShort(this, "登录失败！");
            loginFailed();
        }


    }

    /**
     * Reports the login to user_loginConfirm with state "1". On code "0000" it passes the saved
     * VOIP account to YTX.login, and the activity then waits in handleReceiver for the connect
     * broadcast. Any other code, a parse error or a network error shows a failure toast and calls
     * loginFailed.
     */
    public void confirmLogin() {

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
        LogUtil.i("确认登录请求参数--->", userMessge + "");
        String url = Config.WEB_URL + "user_loginConfirm";

        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                String jsonString = jsonObject.toString();
                JSONObject jb;
                try {
                    // The reply is turned back into text and parsed again, then "result" is
                    // decoded a second time, as in successToLogin.
                    jb = new JSONObject(jsonString);
                    String result = jb.getString("result");
                    LogUtil.i(
                            "--------",
                            "-----确认登录获取返回值-----"
                                    + result);
                    JSONObject jsonresult =
                            new JSONObject(result);
                    String code = jsonresult.getString("code");
                    LogUtil.i(
                            "--------",
                            "-----确认登录获取返回code-----" + code);
                    if ("0000".equals(code)) {
                        // Reads back the entry saved in successToLogin; the account fields are
                        // passed to YTX.login as they are.
                        UserVoipEntiy userVoipEntiy = SmartKindApplication.getInstance().getSharedPreferences().getVoip();
                        // 登陆云通讯账户
                        YTX.login(FogetPassWordThreeActivity.this, userVoipEntiy.voip, userVoipEntiy.voippw);
                    } else {
                        ToastUtil.showShort(FogetPassWordThreeActivity.this, "登录失败！");
                        loginFailed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showShort(FogetPassWordThreeActivity.this, "登录失败！");
                    loginFailed();

                }
            }
        }, new Response.ErrorListener() {
            // A network failure here also undoes local login state, unlike the error listener in
            // loginButton, which only shows an alert.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showShort(FogetPassWordThreeActivity.this, "登录失败！");
                loginFailed();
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

    /**
     * Undoes local login state. It clears the SPUtils storage, tells the application the user has
     * logged out, and empties Config.WORK_Messages.
     */
    public void loginFailed() {
        SPUtils.clear(this);
        SmartKindApplication.getInstance().notifyUserLogout();
        String str;
        Iterator<String> it_1 = Config.WORK_Messages.iterator();
        // Removing through the iterator rather than the collection keeps the loop valid while
        // entries are dropped.
        while (it_1.hasNext()) {
            str = it_1.next();
            it_1.remove();
            LogUtil.i(
                    "-------",
                    "------退出-list-删除集合--" + str);
        }
    }

    /**
     * 添加BroadcastReceiver过滤动作
     *
     * @param paramArrayOfString 需要监听的动作集合
     */
    protected final void registerReceiver(String[] paramArrayOfString) {
        // A null array registers nothing; otherwise the kick-off action is always added next to
        // the given actions.
        if (paramArrayOfString != null) {
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter
                    .addAction("com.yuntongxun.Intent_ACTION_KICK_OFF");
            for (String str : paramArrayOfString) {
                localIntentFilter.addAction(str);
            }
            // Reuses one receiver, so onDestroy's single unregister matches this registration.
            if (this.internalReceiver == null)
                this.internalReceiver = new InternalReceiver();
            registerReceiver(this.internalReceiver, localIntentFilter);
        }
    }

    /**
     * The kick-off action finishes the activity. A connect action counts only when SDKCoreHelper
     * reports CONNECT_SUCCESS and the "error" extra is 200. The extra defaults to -1 when absent,
     * so such a broadcast is ignored. Only the success path loads contacts and moves on to
     * MainActivity.
     */
    protected void handleReceiver(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if ("com.yuntongxun.Intent_ACTION_KICK_OFF".equals(intent.getAction())) {
            /*
             * 账号在其他地方登录/Token不正确 注销成功重新登录
			 */
            finish();
        }

        // Read for every action, but it is checked only inside the connect branch.
        int error = intent.getIntExtra("error", -1);

        if ("com.yuntongxun.Intent_Action_SDK_CONNECT".equals(intent.getAction())
                && SDKCoreHelper.getConnectState() == ECDevice.ECConnectState.CONNECT_SUCCESS) {
            if (error == 200) {

                // Contacts are built, written to the SDK database, and then loaded into the memory
                // cache; the cache load follows the insert so it sees the new rows.
                ArrayList<ECContacts> objects = ContactLogic.initContacts();
                // 初始化SDK联系人数据库
                ContactSqlManager.insertContacts(ContactLogic
                        .converContacts(objects));
                // 初始化联系人内存缓存
                ContactsCache.getInstance().load();

                stepActivity();
            }
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK makes MainActivity the only activity in a fresh task, so
     * Back cannot return to the reset screens; finish also ends this one.
     */
    private void stepActivity() {

        Intent intent = new Intent(FogetPassWordThreeActivity.this,
                MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }

    /**
     * Login Task, Service must start ,bind first;
     */
    class WebServiceLoginTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The lock and condition let doInBackground block until the reply Handler on the main
         * thread stores msg.what and signals, or until 8 seconds pass.
         */
        private Lock mResultLock = new ReentrantLock();
        private Condition mResultCondition = mResultLock.newCondition();
        private LoginCommand mCommand;
        /**
         * Starts at 0 and becomes the reply's what; only 1 counts as success, so a timeout with no
         * reply yields false.
         */
        private int mExecuteResult;
        private Activity mActivity;

        private String mPhoneNum;
        private String mPassword;

        private ProgressDialog mWaitDialog;

        public WebServiceLoginTask(Activity activity, ProgressDialog dialog,
                                   String phoneNum, String password) {
            mActivity = activity;
            mWaitDialog = dialog;

            mPhoneNum = phoneNum;
            mPassword = password;

            mExecuteResult = 0;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a bound service, nothing is sent and the task reports false.
            if (mWebServiceMessenger != null) {
                Message msg;
                try {
                    msg = new Message();
                    mCommand = new LoginCommand(mPhoneNum, mPassword);
                    msg.obj = mCommand;
                    // The reply Handler runs on the main looper while this method blocks a worker
                    // thread, so the main thread is free to deliver the result.
                    msg.replyTo = new Messenger(new Handler(Looper
                            .getMainLooper()) {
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

                    Log.d(TAG, "send command msg to service");
                    mWebServiceMessenger.send(msg);
                    // If the reply is handled before this thread reaches await, the signal finds
                    // no waiter; mExecuteResult is already set, so the result still holds once the
                    // 8-second wait ends.
                    mResultLock.lock();
                    try {
                        // The return value of await is ignored; success is decided only by what
                        // the reply stored.
                        mResultCondition.await(
                                8L,
                                TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Condition.await", e);
                    } finally {
                        mResultLock.unlock();
                    }
                    return mExecuteResult == 1 ? true
                            : false;
                } catch (RemoteException e) {
                    Log.e(TAG, "call Messenger.send fail", e);
                }
            } else {
                Log.e(TAG, "mWebServiceMessenger is null");
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean executeSuccess) {

            // The dialog is dismissed only while the activity is not finishing.
            if (mWaitDialog != null && !mActivity.isFinishing()) {
                mWaitDialog.dismiss();
            }


            // false shows a network error; true with a command that did not succeed shows a system
            // error instead.
            if (!executeSuccess) {
                new AlertDialog.Builder(FogetPassWordThreeActivity.this)
                        .setMessage(getString(R.string.network_error)).show();
                return;
            } else {
                mCommand.getResultCode();
                if (mCommand.isRunSuccess()) {
                    // 登录成功添加登录信息
                    LoginData loginUser = new LoginData(mPhoneNum,
                            PasswordUtil.getBase64Md5Password(mPlainPassword),
                            mType, mTitle);
                    SmartKindApplication.getInstance().getSharedPreferences()
                            .saveLoginInfo(loginUser);
                    Intent intent = new Intent(FogetPassWordThreeActivity.this,
                            MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    new AlertDialog.Builder(FogetPassWordThreeActivity.this)
                            .setMessage(getString(R.string.system_error))
                            .show();
                }
            }
        }
    }

    /**
     * Register Task, Service must start ,bind first;
     */
    class UserRegisterTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Same wait-for-reply scheme as the login task: the Handler on the main looper signals,
         * and this thread waits at most 8 seconds.
         */
        private Lock mResultLock = new ReentrantLock();
        private Condition mResultCondition = mResultLock.newCondition();
        private RegisterCommand mCommand;
        private int mExecuteResult;

        private String mPhoneNum;
        private String mPassword;

        public UserRegisterTask(String phoneNum, String password) {
            mPhoneNum = phoneNum;
            mPassword = password;
            mExecuteResult = 0;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mWebServiceMessenger != null) {
                Message msg;
                try {
                    msg = new Message();
                    // Device string joins five Build fields with colons:
                    // MANUFACTURER:BRAND:DEVICE:PRODUCT:MODEL.
                    String phoneDevice = Build.MANUFACTURER + ":"
                            + Build.BRAND + ":" + Build.DEVICE + ":"
                            + Build.PRODUCT + ":" + Build.MODEL;
                    mCommand = new RegisterCommand(mPhoneNum, phoneDevice,
                            mPassword);
                    msg.obj = mCommand;
                    msg.replyTo = new Messenger(new Handler(Looper
                            .getMainLooper()) {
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
                    LogUtil.d(TAG, "send command msg to service");
                    mWebServiceMessenger.send(msg);
                    mResultLock.lock();
                    try {
                        mResultCondition.await(
                                8L,
                                TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG + "Condition.await", e.toString());
                    } finally {
                        mResultLock.unlock();
                    }
                    // Only a reply whose what is 1 counts; a timeout leaves 0 and returns false.
                    return mExecuteResult == 1;
                } catch (RemoteException e) {
                    LogUtil.e(TAG + "call Messenger.send fail", e.toString());
                }
            } else {
                LogUtil.e(TAG + "Messenger == null");
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean executeSuccess) {
            // On success it chains into WebServiceLoginTask. "0501", "0303" and "0506" show their
            // own dialogs, and any other failure shows a system error.
            if (!executeSuccess) {
                new AlertDialog.Builder(FogetPassWordThreeActivity.this)
                        .setMessage(getString(R.string.network_error)).show();
                return;
            } else {
                String resultCode = mCommand.getResultCode();
                if (mCommand.isRunSuccess()) {
                    //成功
                    Log.d(TAG, "register success ");
                    String password = mPlainPassword;
                    // The login task receives the hashed password, and it hashes mPlainPassword
                    // again itself when saving login data.
                    password = PasswordUtil.getBase64Md5Password(password);
                    // 进行登录操作
                    new WebServiceLoginTask(FogetPassWordThreeActivity.this, mWaitRegisterDialog,
                            mPhoneNum, password).execute((Void) null);
                } else if ("0501".equals(resultCode)) {
                    //手机号不存在
                    new AlertDialog.Builder(FogetPassWordThreeActivity.this)
                            .setMessage(
                                    getString(R.string.register_step_3_phone_num_not_in_sys))
                            .show();
                } else if ("0303".equals(resultCode)) {
                    //已经被注册，提示直接登录
                    new AlertDialog.Builder(FogetPassWordThreeActivity.this)
                            .setMessage(R.string.register_step_3_already_registered)
                            .setPositiveButton(
                                    R.string.register_step_3_go_to_login,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            Intent intent = new Intent(
                                                    FogetPassWordThreeActivity.this,
                                                    LoginActivity.class);
                                            // LoginActivity receives the already_registered flag
                                            // and this phone number.
                                            intent.putExtra(
                                                    "already_registered",
                                                    true);
                                            intent.putExtra(
                                                    "phone_num",
                                                    mPhoneNum);
                                            // CLEAR_TOP removes the activities above LoginActivity
                                            // if it is already in the back stack.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }).show();
                } else if ("0506".equals(resultCode)) {
                    new AlertDialog.Builder(FogetPassWordThreeActivity.this)
                            .setMessage(
                                    getString(R.string.register_step_3_invalid_code))
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            Intent intent = new Intent(
                                                    FogetPassWordThreeActivity.this,
                                                    LoginActivity.class);
                                            // Unlike the "0303" case, this does not finish the
                                            // current activity.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    }).show();
                } else {
                    new AlertDialog.Builder(FogetPassWordThreeActivity.this)
                            .setMessage(getString(R.string.system_error))
                            .show();
                }
            }
        }
    }

    //监听广播
    private class InternalReceiver extends BroadcastReceiver {
        /**
         * Private constructor; only registerReceiver creates the instance.
         */
        private InternalReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are dropped before handleReceiver sees them.
            if ((intent != null) && (intent.getAction() != null))
                FogetPassWordThreeActivity.this.handleReceiver(context, intent);
        }
    }

    /**
     * 页面事件处理
     *
     */
    class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Back ends the activity; the finishing check avoids a second finish on repeated taps.
            if (v == mBackLayout) {
                if (!isFinishing()) {
                    finish();
                }
            } else if (v == mSubmitButton) {
                //注册按钮点击事件
                String passwordConfirm = mPasswordConfirmText.getText()
                        .toString();
                String password = mPasswordText.getText().toString();


                //验证密码是否符合要求
                if (!AppUtil.isValidPassword(password)) {
                    // The error is shown inline on the field in red, and focus moves there so the
                    // user can correct it.
                    mPasswordText.setError(Html
                            .fromHtml("<font color='red'>"
                                    + getString(R.string.register_step_3_invalid_password)
                                    + "</font>"));
                    mPasswordText.requestFocus();
                    return;
                }

                //检验两次输入的密码是否一致
                if (!password.equals(passwordConfirm)) {
                    // The match check runs after validation, so a valid first entry that differs
                    // from the second flags the confirm field.
                    mPasswordConfirmText.setError(Html
                            .fromHtml("<font color='red'>"
                                    + getString(R.string.register_step_3_password_not_match)
                                    + "</font>"));
                    mPasswordConfirmText.requestFocus();
                    return;
                }

                // Stored before the request is sent, because the login after a successful reset
                // rehashes this same value.
                mPlainPassword = password;
                // The request is only queued here; the wait dialog below is created in the same
                // click, before any reply is handled.
                RegisterUser(mPlainPassword);

                //重新注册加载框
                mWaitRegisterDialog = new ProgressDialog(
                        FogetPassWordThreeActivity.this);
                //设置样式
                mWaitRegisterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mWaitRegisterDialog.setMessage(getString(R.string.wait_register));
                mWaitRegisterDialog.setIndeterminate(false);
                // Not cancelable, so only the response listeners in RegisterUser close it, and it
                // blocks further taps while the reset is pending.
                mWaitRegisterDialog.setCancelable(false);
                mWaitRegisterDialog.show();
            }
        }
    }

}
