/*
 * Final registration screen: the user enters and confirms a password, which is sent with the phone
 * number from the launching intent to the User_register service. When that reply's code is "0000"
 * the activity runs three chained POSTs (register, user_login, user_loginConfirm), each started
 * from the previous response handler, and stores login, grade, camera and VoIP data along the way.
 * After confirmation it logs into the YTX account and waits for the SDK-connect broadcast. Only
 * that broadcast, with a successful connect state and error 200, syncs contacts and opens
 * MainActivity.
 */
package com.bribenor.kindergarten.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Messenger;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.cofig.Config;
import com.bribenor.kindergarten.utils.AppUtil;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.PasswordUtil;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.yuntongxun.YTX;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.yuntongxun.core.ContactsCache;
import com.bribenor.kindergarten.yuntongxun.model.UserVoipEntiy;
import com.bribenor.kindergarten.yuntongxun.storage.ContactSqlManager;
import com.bribenor.kindergarten.yuntongxun.ui.SDKCoreHelper;
import com.bribenor.kindergarten.yuntongxun.ui.contact.ContactLogic;
import com.bribenor.kindergarten.yuntongxun.ui.contact.ECContacts;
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

    private static final String TAG = RegisterStepThreeActivity.class.getSimpleName();

    /**
     * Watches the first password field. An invalid password disables submit and shows the error,
     * and clearing the field also empties the confirmation field, which in turn fires inputWatch.
     */
    TextWatcher inputpwdWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field directly rather than s and trims it, so leading or trailing spaces
            // do not count toward validity.
            String pwd = mPasswordText.getText().toString().trim();
            if (!AppUtil.isValidPassword(pwd)) {
                notEnough(mPasswordText);
            }
            // Length is checked on the untrimmed text, so a field holding only spaces is not
            // treated as empty here.
            if (s.toString().length() == 0) {
                mPasswordConfirmText.setText("");
            }
        }
    };

    /**
     * Watches the confirmation field and is the only place that re-enables the submit button. Both
     * fields are trimmed and compared, and the button turns on only when they are equal and the
     * password passes AppUtil.isValidPassword. For example "abc123" against "abc12" calls
     * setWrongPwd and keeps submit disabled.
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
            String pwdText = mPasswordConfirmText.getText().toString().trim();
            String pwdText2 = mPasswordText.getText().toString().trim();
            if (pwdText2.equals(pwdText)) {
                if (AppUtil.isValidPassword(pwdText2)) {
                    mSubmitButton.setEnabled(true);
                } else {
                    setWrongPwd(mPasswordConfirmText);
                }

            } else {
                setWrongPwd(mPasswordConfirmText);
            }

        }
    };

    /**
     * Comes from the "phone_num" intent extra and is reused as the account key by all three
     * requests (register, login and confirm).
     */
    private String mPhoneNum;
    private String mTitle;
    private String mType;
    private AutoCompleteTextView mUsernameText;
    private EditText mPasswordText;
    private EditText mPasswordConfirmText;
    private Button mSubmitButton;
    private ProgressDialog mWaitRegisterDialog;
    private Messenger mWebServiceMessenger;
    private RadioGroup mTypeRadioGroup;
    private TextView mTitleTextView;
    /**
     * The unencoded password is kept after submit so loginButton and successToLogin can encode it
     * again for the login request and the saved LoginData.
     */
    private String mPlainPassword;
    private SharedPreferences mPreferences;
    private LinearLayout mBackLayout;
    private TextView title;
    /**
     * Grade names collected from the login reply. The list is index-aligned with grade_id_list and
     * is saved to SPUtils as "student_grade_list".
     */
    public List<String> grade_list;
    public List<String> grade_id_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step_three);
        grade_list = new ArrayList<>();
        grade_id_list = new ArrayList<>();
        // One listener instance serves both the back layout and the submit button, which onClick
        // tells apart by reference.
        OnClickListener clickListener = new OnClickListener();
        title = (TextView) findViewById(R.id.title);
        title.setText(R.string.register_step_3_input_title);
        mBackLayout = (LinearLayout) findViewById(R.id.back);
        mBackLayout.setOnClickListener(clickListener);
        mPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mPasswordText = (EditText) findViewById(R.id.register_three_password);
        mPasswordText.addTextChangedListener(inputpwdWatch);
        mPasswordText.requestFocus();
        mPasswordConfirmText = (EditText) findViewById(R.id.register_three_password_confirm);
        mPasswordConfirmText.addTextChangedListener(inputWatch);
        mSubmitButton = $(R.id.btn_register_three_submit);
        mSubmitButton.setOnClickListener(clickListener);
        mPhoneNum = getIntent().getStringExtra("phone_num");

        // The title and type are fixed here, so the guard below can only throw when the phone_num
        // extra is missing or empty.
        mTitle="注册";
        mType="P";


        if (TextUtils.isEmpty(mPhoneNum) || TextUtils.isEmpty(mTitle) || TextUtils.isEmpty(mType)) {
            // Starting this screen without a phone number stops onCreate with an exception instead
            // of sending a registration with no number.
            throw new IllegalArgumentException("argument passed in");
        }
        getString("T".equals(mType) ? R.string.teacher : R.string.parent);
        mTitleTextView.setText("注册最后一步(共三步)");

        // Registers for the SDK-connect action, plus the kick-off action that registerReceiver
        // always adds. This has to be in place before YTX.login runs in confirmLogin, or the
        // connect broadcast that leads to MainActivity would be missed.
        registerReceiver(new String[]{"com.yuntongxun.Intent_Action_SDK_CONNECT"});
    }
    /**
     * Shared error path for a password that fails validation: disables submit, marks the field in
     * red and moves focus to it.
     */
    private void notEnough(EditText et) {
        mSubmitButton.setEnabled(false);
        mSubmitButton.setFocusable(false);
        et.setError(Html.fromHtml("<font color='red'>" + getString(R.string.register_not_enough) + "</font>"));
        et.requestFocus();
    }
    /**
     * Same as notEnough but with the mismatch message. Called by inputWatch whenever the two
     * trimmed values differ or the password is invalid.
     */
    private void setWrongPwd(EditText editText) {
        mSubmitButton.setEnabled(false);
        mSubmitButton.setFocusable(false);
        editText.setError(Html.fromHtml("<font color='red'>" + getString(R.string.register_step_3_password_not_match) + "</font>"));
        editText.requestFocus();
    }

    class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            //返回界面
            if (v == mBackLayout) {
                if (!isFinishing()) {
                    finish();
                }
            }
            //点击提交
            else if (v == mSubmitButton) {
                // Unlike the watchers, the click handler compares untrimmed text. With "abc123 "
                // and "abc123" the watcher enables the button, but this check still reports a
                // mismatch.
                String passwordConfirm = mPasswordConfirmText.getText().toString();
                String password = mPasswordText.getText().toString();
                if (!AppUtil.isValidPassword(password)) {
                    mPasswordText.setError(Html.fromHtml("<font color='red'>" + getString(R.string.register_step_3_invalid_password) + "</font>"));
                    mPasswordText.requestFocus();
                } else if (!password.equals(passwordConfirm)) {
                    mPasswordConfirmText.setError(Html.fromHtml("<font color='red'>" + getString(R.string.register_step_3_password_not_match) + "</font>"));
                    mPasswordConfirmText.requestFocus();
                } else {
                    // Saved before the request is queued, because the login step later re-encodes
                    // this exact value.
                    mPlainPassword = password;
                    RegisterUser(mPlainPassword);
                    // The spinner is built after the request is queued. The response arrives
                    // later, and the null checks in RegisterUser's listeners cover the moment
                    // before it exists. It cannot be cancelled, so only those listeners dismiss
                    // it.
                    mWaitRegisterDialog = new ProgressDialog(RegisterStepThreeActivity.this);
                    mWaitRegisterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mWaitRegisterDialog.setMessage(getString(R.string.wait_register));
                    mWaitRegisterDialog.setIndeterminate(false);
                    mWaitRegisterDialog.setCancelable(false);
                    mWaitRegisterDialog.show();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG,"onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroys");
        // Balances the registration made in onCreate. internalReceiver is set there whenever the
        // action array is non-null, which onCreate always passes.
        unregisterReceiver(internalReceiver);
        super.onDestroy();
    }

    /*
    密码注册
     */
    private void RegisterUser(String Nwpassword){
        // The password is run through PasswordUtil's MD5 helper and then its BASE64 helper, and
        // the plain text never goes into the request body. The login request repeats the same
        // encoding, so both services receive the same string.
        String password =PasswordUtil.encodeBASE64(PasswordUtil.encodeMD5(Nwpassword));
        JSONObject person = new JSONObject();
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge =new JSONObject();
        // The body is nested as {"json_text":{"parameter":{...}}}. The same wrapper shape is built
        // by loginButton and confirmLogin.
        try {
            person.put("phone_num",mPhoneNum);
            person.put("password",password);
            // "N" marks this as a registration rather than a password reset.
            person.put("forgot_pw","N");
            userInfo.put("parameter",person);
            userMessge.put("json_text",userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("-密码注册所需的json数据---", "phone_num=" + mPhoneNum);
        String registerUrl= Config.WEB_URL + "User_register";
        LogUtil.i("密码注册请求地址--->",""+registerUrl);
        JsonObjectRequest registerJsonRequest = new JsonObjectRequest(Request.Method.POST,
                registerUrl,
                userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // On success the spinner is dismissed before parsing, so the dialog goes
                        // away even if parseJson then fails on the body.
                        if (mWaitRegisterDialog != null) {
                            mWaitRegisterDialog.dismiss();
                        }
                        Log.i("-密码注册请求地址成功返回的數據---", ""+jsonObject);
                        parseJson(jsonObject);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.i("failed reason 失敗原因----", ""+volleyError);
                        if (mWaitRegisterDialog != null) {
                            mWaitRegisterDialog.dismiss();
                        }
                        // Any Volley failure, such as a timeout or an HTTP error, ends in this
                        // single generic toast and nothing is retried.
                        ToastUtil.showShort(RegisterStepThreeActivity.this, getString(R.string.service_error));
                    }
                } ) {
            // Declares a JSON body and asks for a JSON reply. The same headers are repeated in the
            // other two requests.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // addRequestQueue is inherited from AbstractActivity. The request runs asynchronously, and
        // its listeners are the next step of the flow.
        addRequestQueue(registerJsonRequest);

    }

    /**
     * 解析服务反馈数据
     */

    private void parseJson(JSONObject jsonString){
        try {
            // The reply's "result" field holds a JSON string rather than an object, so it is
            // parsed a second time to reach "code".
            String origin_result = jsonString.getString("result");
            Log.i("--------", "-----result\u05b5-----"+ origin_result);
            JSONObject jresulr = new JSONObject(origin_result);
            String code = jresulr.getString("code");
            Log.i("--------", "密码注册请求地址返回的code\u05b5-----"+ code);
            // Each known failure code maps to its own string resource. Only "0000" continues to
            // the automatic login, and "0512" or any unknown code shows the raw code, for example
            // "注册失败:[0999]".
            if ("0507".equals(code)){//失败
                ToastUtil.showShort(RegisterStepThreeActivity.this, getString(R.string.invalid_phone_num));
            }else if ("0100".equals(code)) {
                ToastUtil.showShort(RegisterStepThreeActivity.this, getString(R.string.number_format_error));
            }else if ("0609".equals(code)) {
                ToastUtil.showShort(RegisterStepThreeActivity.this, getString(R.string.information_storage_failed));
            }else if ("0000".equals(code)) {
                ToastUtil.showShort(RegisterStepThreeActivity.this, getString(R.string.congratulation_register));
                ToastUtil.showShort(RegisterStepThreeActivity.this, "正在为您登录，请稍后！");
                // Registration success goes straight into login with the same phone number and the
                // saved mPlainPassword, so the user never types the credentials again.
                loginButton();

            }else if ("0512".equals(code)){
                ToastUtil.showShort(RegisterStepThreeActivity.this,"注册失败:["+code+"]");
            } else {//失败
                ToastUtil.showShort(RegisterStepThreeActivity.this,"注册失败:["+code+"]");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showShort(RegisterStepThreeActivity.this, getString(R.string.service_error));
        }

    }

    /*
         确定登录数据
          */
    private void loginButton() {

        // Re-encodes the password kept from submit, so the result matches what was sent when
        // registering.
        String loginPassword =PasswordUtil.encodeBASE64(PasswordUtil.encodeMD5(mPlainPassword));

        JSONObject person = new JSONObject();
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        try {
            person.put("phone_num",mPhoneNum);
            person.put("password",loginPassword);
            userInfo.put("parameter",person);
            userMessge.put("json_text",userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.i("--------", "-----userMessge-----phone_num="+ mPhoneNum);
        String loginUrl=Config.WEB_URL + "user_login";
        LogUtil.i("确认登录请求地址--->",""+loginUrl);
        JsonObjectRequest loginJsonRequest = new JsonObjectRequest(Request.Method.POST,
                loginUrl,
                userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        String jsonString = jsonObject.toString();
                        // The reply is turned back into a string and parsed again inside
                        // successToLogin.
                        successToLogin(jsonString);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network failure at this step only shows a dialog. loginFailed is not
                        // called and the activity stays open.
                        new AlertDialog.Builder(RegisterStepThreeActivity.this).setMessage(getString(R.string.network_error)).show();
                    }
                } ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        addRequestQueue(loginJsonRequest);

    }

    /**
     * Parses the user_login reply. Only code "0000" stores data and goes on to confirmLogin, and
     * the other handled codes just show a dialog. On success it saves cameraway, the student list
     * and both grade lists through SPUtils, then the LoginData with encoded password, user type
     * and cookies, then the first VoIP account.
     */
    private void successToLogin(String jsonString) {
        try {
            JSONObject jb=new JSONObject(jsonString);
            String origin_result = jb.getString("result");
            Log.i("--------", "-----登录获取返回值-----" + origin_result);
            JSONObject jresulr = new JSONObject(origin_result);
            String code = jresulr.getString("code");
            Log.i("--------", "-----登录获取返回code-----" + code);
            if ("0302".equals(code)) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.login_user_not_registered)).show();
            } else if ("0505".equals(code)) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.login_user_not_password)).show();
            } else if ("0302".equals(code)) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.login_user_not_registered)).show();
            } else if ("0505".equals(code)) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.login_user_not_password)).show();
            } else if ("0000".equals(code)) {
                // "data", like "result", arrives as a JSON string and needs its own parse.
                String result = jresulr.getString("data");
                JSONObject data = new JSONObject(result);
                String user_type =data.getString("user_type");
                String cameraway = data.getString("cameraway");
                SPUtils.put(this, "cameraway", cameraway);
                Log.i("---------", "--------登录-user-type---"+ user_type);
                // The lists are emptied first so that repeated logins in the same activity do not
                // append onto the entries from an earlier run.
                if (grade_list.size()>0){
                    grade_list.clear();
                }
                if (grade_id_list.size()>0){
                    grade_id_list.clear();
                }
                // For "P&T" student grades are added first and class grades after them. For
                // example two students and one class give three entries in each list, with ids at
                // the same indexes as names.
                if ("P&T".equals(user_type)){
                    JSONArray studs = data.getJSONArray("stud_list");
                    // Only the branches that read stud_list save it. For a user type other than
                    // "P&T" or "P", the SPUtils "stud_list" key is left unchanged.
                    SPUtils.put(this, "stud_list", studs.toString());
                    for (int i = 0; i < studs.length(); i++) {
                        JSONObject jobjects=studs.getJSONObject(i);
                        String student_grade =jobjects.getString("grade");
                        grade_list.add(student_grade);
                        String student_grade_id=jobjects.getString("gradeId");
                        grade_id_list.add(student_grade_id);
                    }

                    JSONArray classArray =data.getJSONArray("class_list");
                    for (int i = 0; i < classArray.length(); i++) {
                        JSONObject classObjects=classArray.optJSONObject(i);
                        String class_grade =classObjects.getString("grade");
                        grade_list.add(class_grade);
                        String class_grade_id=classObjects.getString("gradeId");
                        grade_id_list.add(class_grade_id);
                    }

                }else if ("P".equals(user_type)){
                    JSONArray studs = data.getJSONArray("stud_list");
                    SPUtils.put(this, "stud_list", studs.toString());
                    for (int i = 0; i < studs.length(); i++) {
                        JSONObject jobjects=studs.getJSONObject(i);
                        String student_grade =jobjects.getString("grade");
                        grade_list.add(student_grade);
                        String student_grade_id=jobjects.getString("gradeId");
                        grade_id_list.add(student_grade_id);
                        Log.i("--------", "-------学生班级---" + student_grade);
                    }
                }else {
                    JSONArray classArray =data.getJSONArray("class_list");
                    for (int i = 0; i < classArray.length(); i++) {
                        JSONObject classObjects=classArray.getJSONObject(i);
                        String class_grade =classObjects.getString("grade");
                        grade_list.add(class_grade);
                        String class_grade_id=classObjects.getString("gradeId");
                        grade_id_list.add(class_grade_id);
                    }
                }
                SPUtils.put(this, "student_grade_list", grade_list);
                SPUtils.put(this, "grade_id_list", grade_id_list);
                Log.i("--------", "------得到存储的班级名称---" + SPUtils.get(this, "student_grade_list", ""));
                Log.i("--------", "------得到存储的班级Id---" + SPUtils.get(this, "grade_id_list", ""));
                // A missing "cookies" field throws at this point, after the grade lists were
                // already saved, and loginFailed then clears the SPUtils store.
                String cookies =jresulr.getString("cookies");
                Log.i("-----------", "-----cookies--登录获取的--"+ !TextUtils.isEmpty(cookies));
                SmartKindApplication.getInstance().getSharedPreferences().saveLoginInfo(new LoginData(mPhoneNum,
                        PasswordUtil.encodeBASE64(PasswordUtil.encodeMD5(mPlainPassword)), user_type,cookies));
                //保存voip数据
                JSONArray voip_list = data.getJSONArray("voip_list");
                // An empty voip_list skips saving, and confirmLogin later reads whatever getVoip
                // returns.
                if (voip_list.length() > 0) {
                    UserVoipEntiy voip = new UserVoipEntiy();
                    // The first voip_list entry is read as an object. If that throws, it is read
                    // as a nested array and its first object is used, so both reply shapes are
                    // handled.
                    try {
                        voip.voip = voip_list.getJSONObject(0).getString("voip");
                        voip.voippw = voip_list.getJSONObject(0).getString("voipPw");
                        voip.nickname = voip_list.getJSONObject(0).getString("name");
                    }catch (Exception e) {
                        voip.voip = voip_list.getJSONArray(0).getJSONObject(0).getString("voip");
                        voip.voippw = voip_list.getJSONArray(0).getJSONObject(0).getString("voipPw");
                        voip.nickname = voip_list.getJSONArray(0).getJSONObject(0).getString("name");
                    }
                    SmartKindApplication.getInstance().getSharedPreferences().saveVoip(voip);
                }
                // Confirmation runs only after the VoIP data is saved, because its success handler
                // reads that data back through getVoip.
                confirmLogin();
            } else if ("0506".equals(code)) {
                new AlertDialog.Builder(this).setMessage("此用户已经登录").show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showShort(RegisterStepThreeActivity.this,"登录失败！");
            loginFailed();
        }
    }

    /**
     * Third request of the chain: it reports login state "1" for the phone number. Only code
     * "0000" goes on to the YTX login, and every other outcome ends in loginFailed.
     */
    public void confirmLogin(){
        JSONObject person = new JSONObject();
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        try {
            person.put("phone_num",mPhoneNum);
            person.put("state", "1");
            userInfo.put("parameter",person);
            userMessge.put("json_text",userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.i("确认登录请求参数--->",""+userMessge);
        String postUrl=Config.WEB_URL + "user_loginConfirm";
        LogUtil.i("确认登录请求地址--->",""+postUrl);
        JsonObjectRequest confirmJsonRequest = new JsonObjectRequest(Request.Method.POST,
                postUrl,
                userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        String jsonString = jsonObject.toString();
                        try{
                            JSONObject jb=new JSONObject(jsonString);
                            String origin_result = jb.getString("result");
                            Log.i("--------", "-----确认登录获取返回值-----" + origin_result);
                            JSONObject jresulr = new JSONObject(origin_result);
                            String code = jresulr.getString("code");
                            Log.i("--------", "-----确认登录获取返回code-----" + code);
                            if ("0000".equals(code)) {
                                UserVoipEntiy voip =SmartKindApplication.getInstance().getSharedPreferences().getVoip();
                                // 登陆云通讯账户
                                YTX.login(RegisterStepThreeActivity.this,voip.voip,voip.voippw);
                            } else {
                                ToastUtil.showShort(RegisterStepThreeActivity.this,"登录失败！");
                                loginFailed();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.showShort(RegisterStepThreeActivity.this,"登录失败！");
                            loginFailed();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastUtil.showShort(RegisterStepThreeActivity.this,"登录失败！");
                        loginFailed();
                    }
                } ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        addRequestQueue(confirmJsonRequest);

    }

    /**
     * Undoes a partial login. It clears the SPUtils store, notifies the application of logout, and
     * empties the shared Config.WORK_Messages collection.
     */
    public void loginFailed(){
        SPUtils.clear(this);
        SmartKindApplication.getInstance().notifyUserLogout();
        // Elements are removed through the iterator, which lets the collection be emptied while it
        // is being traversed without a ConcurrentModificationException.
        for (Iterator iter = Config.WORK_Messages.iterator(); iter.hasNext();) {
            String element = (String)iter.next();
            iter.remove();
            Log.i("-------", "------退出-list-删除集合--" + element);
        }
    }

    /**
     * 注册broadcastReceiver
     * @param actions
     */
    protected final void registerReceiver(String[] actions) {
        // A null array registers nothing and leaves internalReceiver null, and onDestroy then
        // passes that null to unregisterReceiver.
        if(actions != null) {
            IntentFilter intentfilter = new IntentFilter();
            // 把登录账号挤掉消息加入到广播接收器
            intentfilter.addAction("com.yuntongxun.Intent_ACTION_KICK_OFF");
            //增加行为
            for(String action : actions) {
                intentfilter.addAction(action);
            }
            // A single receiver instance is reused, so onDestroy can unregister exactly the object
            // that was registered.
            if(internalReceiver == null) {
                internalReceiver = new InternalReceiver();
            }
            registerReceiver(internalReceiver, intentfilter);
        }
    }

    private InternalReceiver internalReceiver;

    /**
     * Drops null intents and intents without an action, and hands the rest to handleReceiver.
     */
    private class InternalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) return ;
            if(intent.getAction() != null) {
                handleReceiver(context,intent);
            }

        }
    }

    protected void handleReceiver(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        //账号被挤掉时关闭界面
        if ("com.yuntongxun.Intent_ACTION_KICK_OFF".equals(intent.getAction())) {
            finish();
        }

        // A missing "error" extra gives -1, which can never satisfy the == 200 test below.
        int error = intent.getIntExtra("error", -1);

        // All three conditions must hold: the connect action, SDKCoreHelper reporting
        // CONNECT_SUCCESS, and error 200. A connect broadcast that does not meet them leaves the
        // screen waiting with no message.
        if ("com.yuntongxun.Intent_Action_SDK_CONNECT".equals(intent.getAction()) && SDKCoreHelper.getConnectState() == ECDevice.ECConnectState.CONNECT_SUCCESS && error == 200) {
            //注册同步联系人
            ArrayList<ECContacts> objects = ContactLogic.initContacts();
            // Contacts are written to the database and loaded into ContactsCache before
            // MainActivity starts, so the main screen opens with the cache already filled.
            ContactSqlManager.insertContacts(ContactLogic.converContacts(objects));
            ContactsCache.getInstance().load();
            //连接成功，进入主界面
            stepActivity();
        }
    }

    private void stepActivity() {
        Intent mainIntent = new Intent(RegisterStepThreeActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task, so pressing back in MainActivity does
        // not return to the registration screens.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        finish();
    }


}
