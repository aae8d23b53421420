/*
 * Settings menu whose items open the about, personal and password screens or log the user out.
 * Logout and password change both go through sendLogout, which posts the stored account, user flag
 * and phone number to the server. Its isOut flag decides whether parseJson checks the reply or the
 * password screen simply opens. A confirmed logout clears saved preferences, the application's
 * login state, the messaging SDK session and Config.WORK_Messages, then restarts at LoginActivity
 * as a fresh task.
 */
package com.bribenor.kindergarten;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.cqyanyu.yuntongxun.ui.SDKCoreHelper;
import com.bribenor.kindergarten.cofig.Config;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AbstractActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    private TextView mCardsButton;
    private TextView mChangePwButton;
    private TextView mLogoutButton;
    private TextView personalButton;
    private TextView mAboutButton;
    private TextView mFeedBack;

    /**
     * Saved login, read once in onCreate; both requests take their account fields and phone number
     * from it.
     */
    private LoginData mLoginData;

    private LinearLayout mBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ((TextView) findViewById(R.id.title)).setText(R.string.action_settings);
        mBackButton = (LinearLayout) findViewById(R.id.back);
        mCardsButton = (TextView) findViewById(R.id.cards);
        mChangePwButton = (TextView) findViewById(R.id.changepw);
        mLogoutButton = (TextView) findViewById(R.id.logout);
        personalButton = (TextView) findViewById(R.id.personal_bt);
        mAboutButton = (TextView) findViewById(R.id.about);
        mFeedBack = (TextView) findViewById(R.id.feedback_tv);

        OnClickListener listener = new OnClickListener();

        mBackButton.setOnClickListener(listener);
        mCardsButton.setOnClickListener(listener);
        mChangePwButton.setOnClickListener(listener);
        mLogoutButton.setOnClickListener(listener);
        mAboutButton.setOnClickListener(listener);
        personalButton.setOnClickListener(listener);
        mFeedBack.setOnClickListener(listener);

        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Builds {"cookies":{"account":…,"userflag":…},"json_text":{"parameter":{"phone_num":…}}}. The
     * account and userflag values come from the JSON text stored as the login data's title. If
     * that text fails to parse or lacks a key, the exception is caught and the request is still
     * sent with whatever was added before the failure.
     */
    private void sendLogout(final boolean isOut) {
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phone_num = mLoginData.getPhoneNum();
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            Log.i("------", "----封装json---ocookie---" + ocookie);

            person.put("phone_num", phone_num);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            Log.i("------", "---退出登录---jsonObject---" + userMessge);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String requestURL = "http://203.0.113.1:8081/ZhiHuiAdmin/user_exit";
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, requestURL, userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        String jsonStr = jsonObject.toString();
                        Log.i("-----", "---成功-----" + jsonStr);
                        Log.i("------", "---是退出登录---" + isOut);
                        // When isOut is false, any reply that reaches this listener opens the
                        // password screen; its content is not examined.
                        if (isOut) {
                            parseJson(jsonStr);
                        } else {
                            // 修改密码------
                            String intentPhoneNum = mLoginData.getPhoneNum();
                            Intent changePwIntent = new Intent(SettingsActivity.this, FogetPassWordThreeActivity.class);
                            changePwIntent.putExtra("phone_num", intentPhoneNum);
                            changePwIntent.putExtra("change_way", "1");// 1表示修改密码
                            startActivity(changePwIntent);

                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.i("-----", "---失败-----" + volleyError);
                        // A network failure shows a dialog whose wording depends on isOut: one
                        // message for a failed logout and a shorter one for the password path.
                        new AlertDialog.Builder(SettingsActivity.this).setMessage(isOut ? "无法连接服务器，退出失败!" : "无法连接服务器!").show();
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
     * Parses the reply's "result" string as a second JSON object and acts on its "code". "0000"
     * completes the logout, "0301" shows a not-logged-in toast, and other codes do nothing. A
     * reply that fails to parse shows a logout-failed toast.
     */
    private void parseJson(String jsonStr) {

        try {
            JSONObject js = new JSONObject(jsonStr);
            String restult = js.getString("result");
            JSONObject jsc = new JSONObject(restult);
            String c = jsc.getString("code");

            if ("0000".equals(c)) {
                SPUtils.clear(this);
                // 清空Application
                SmartKindApplication.getInstance().notifyUserLogout();

                // 退出云通讯
                SDKCoreHelper.logout(false);

                // 清空集合消息
                Iterator<String> it = Config.WORK_Messages.iterator();
                // Removing through the iterator empties the shared list in place without a
                // ConcurrentModificationException, and logs each entry as it goes.
                while (it.hasNext()) {
                    String str = it.next();
                    it.remove();
                    Log.i("-------", "------退出-list-删除集合--" + str);
                }

                Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back from the
                // login screen cannot return to screens used while logged in.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                // finish
                finish();
            }

            if ("0301".equals(c)) {
                Toast.makeText(SettingsActivity.this, "还没有登陆！", Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(SettingsActivity.this, "退出失败!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Routes taps by comparing the clicked view with each field; the back row finishes the screen
     * unless it is already finishing.
     */
    class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == mBackButton) {
                if (!isFinishing()) {
                    finish();
                }
                // 退出登录(注销)
            } else if (v == mLogoutButton) {
                sendLogout(true);
                // 修改密码
            } else if (v == mChangePwButton) {
                // A password change first sends the same exit request as logout. The password
                // screen opens only after the server replies.
                sendLogout(false);
            } else if (v == mFeedBack) {
                ToastUtil.show(SettingsActivity.this, "在开发当中。。。", Toast.LENGTH_LONG);

            } else if (v == mAboutButton) {
                Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intent);

            } else if (v == personalButton) {
                Intent intent = new Intent(SettingsActivity.this, PersonalActivity.class);
                startActivity(intent);
            }
        }
    }

}
