/*
 * Settings screen that sends each tapped row to another screen, and for logout or password change
 * first posts the current account to the server's user_exit endpoint. onCreate attaches one shared
 * click listener and loads the saved login record. sendLogout builds the request body from that
 * record, and its response either goes to parseJson (logout) or opens the password-reset screen
 * (change password). A logout the server confirms with code 0000, or one whose body cannot be
 * built, ends in settingOutWay, which clears local state and restarts at the login screen.
 * mTagsCallback and mHandler form a retry loop for push tag registration: a timeout result
 * schedules MSG_SET_TAGS, and the handler registers again with the same callback.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.jpush.ExampleUtil;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.yuntongxun.common.utils.ECNotificationManager;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.yuntongxun.ui.SDKCoreHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AbstractActivity {
    private LinearLayout mBackButton;
    private TextView mLogoutButton;
    private TextView mChangePwButton;
    private TextView mFeedBack;
    private TextView personalButton;
    private TextView mAboutButton;
    private TextView tvRecharge;
    private TextView tvOrders;
    private LoginData mLoginData;
    private TextView mCardsButton;
    /**
     * Message code posted to mHandler to retry setting push tags.
     */
    private static final int MSG_SET_TAGS = 1002;
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Result of a JPush tag/alias registration. Code 0 is logged as success. Code 6002 (timeout)
     * schedules a retry only if the device is connected, otherwise it is just logged. Any other
     * code is logged as an error.
     */
    private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    String logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    // 延迟 60 秒来调用 Handler 设置别名
                    if (ExampleUtil.isConnected(getApplicationContext())) {
                        // The tags from the failed attempt ride in msg.obj so the handler can
                        // resend the same set; the delay is 1000 * 60 = 60000 ms.
                        mHandler.sendMessageDelayed(
                                mHandler.obtainMessage(MSG_SET_TAGS, tags), 1000 * 60);
                    } else {
                        Log.i(TAG, "No network");
                    }
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(TAG, logs);
            }
        }

    };

    /**
     * Created with the no-argument constructor during activity construction, so it runs on the
     * main thread's looper. It passes mTagsCallback again, so another timeout schedules another
     * retry.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_TAGS:
                    Log.d(TAG, "Set tags in handler.");
                    JPushInterface.setAliasAndTags(getApplicationContext(), null, (Set<String>) msg.obj, mTagsCallback);
                    break;
                default:
                    Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };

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
        tvRecharge = (TextView) findViewById(R.id.tv_setting_recharge);
        tvOrders = (TextView) findViewById(R.id.tv_setting_orders);
        // One listener instance serves every row; it picks the action by comparing the clicked
        // view by reference.
        OnClickListener listener = new OnClickListener();

        mBackButton.setOnClickListener(listener);
        mCardsButton.setOnClickListener(listener);
        mChangePwButton.setOnClickListener(listener);
        mLogoutButton.setOnClickListener(listener);
        mAboutButton.setOnClickListener(listener);
        personalButton.setOnClickListener(listener);
        mFeedBack.setOnClickListener(listener);
        tvRecharge.setOnClickListener(listener);
        tvOrders.setOnClickListener(listener);

        SmartKindApplication application = SmartKindApplication.getInstance();
        // Read once here. sendLogout dereferences it inside its try block, so a null record or a
        // missing field lands in that method's catch.
        mLoginData = application.getSharedPreferences().getLoginInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == mBackButton) {
                // The isFinishing check keeps repeated taps from calling finish on an activity
                // that is already closing.
                if (!SettingsActivity.this.isFinishing()) {
                    SettingsActivity.this.finish();
                }
            } else if (v == mLogoutButton) {
                // The progress dialog stays up until parseJson, settingOutWay or the error
                // listener dismisses it.
                showCommonProcessDialog("正在为您退出...");
                sendLogout(true);
            } else if (v == mChangePwButton) {
                // Changing the password also posts user_exit, and the reset screen opens only
                // after the server answers successfully.
                sendLogout(false);
            } else if (v == mFeedBack) {
                ToastUtil.show(SettingsActivity.this, "在开发当中。。。", 1);
            } else if (v == mAboutButton) {
                Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                SettingsActivity.this.startActivity(intent);
            } else if (v == personalButton) {
                Intent intent = new Intent(SettingsActivity.this, PersonalActivity.class);
                SettingsActivity.this.startActivity(intent);
            }else if(v==tvRecharge){
                Intent intent=new Intent(SettingsActivity.this,PayOrderActivity.class);
                SettingsActivity.this.startActivity(intent);

            } else if(v==tvOrders){
                Intent intent=new Intent(SettingsActivity.this,OrderListActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
        }
    }

    /**
     * 发送退出或改密请求
     *
     * @param isOut 是否是退出
     */
    private void sendLogout(final boolean isOut) {
        // Body shape: {"cookies":{"account","userflag"},"json_text":{"parameter":{"phone_num"}}}.
        // account and userflag come from the JSON string stored as the login record's title.
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();

        try {
            // getString throws JSONException if either key is absent, and that is caught below.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phone_num = mLoginData.getPhoneNum();

            //封装json---cookie---
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            Log.i("------", "----封装json---ocookie---");

            //封装json---person---
            person.put("phone_num", phone_num);
            userInfo.put("parameter", person);

            userMessge.put("cookies", ocookie);//封装cookies
            userMessge.put("json_text", userInfo);//封装json_text
            Log.i("------", "---退出登录---jsonObject---");
        } catch (Exception e) {
            e.printStackTrace();
            if (isOut) {
                settingOutWay();
            }
            return;
        }

        // Both logout and password change use this same endpoint.
        String url = Config.WEB_URL + "user_exit";
        // Volley delivers both listeners on the main thread. The captured isOut flag decides
        // whether a success response means "log out" or "open the reset screen".
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                String jsonStr = jsonObject.toString();
                LogUtil.i("-----", "---成功-----" + jsonStr);
                LogUtil.i("------", "---是退出登录---" + isOut);
                if (isOut) {
                    parseJson(jsonStr);//网络解析
                } else {
                    // The reset screen gets the stored phone number plus change_way "1".
                    String intentPhoneNum = mLoginData.getPhoneNum();
                    Intent changePwIntent = new Intent(SettingsActivity.this, FogetPassWordThreeActivity.class);
                    changePwIntent.putExtra("phone_num", intentPhoneNum);
                    changePwIntent.putExtra("change_way", "1");
                    startActivity(changePwIntent);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.i("-----", "---失败-----" + volleyError);
                // The error message wording depends on isOut; either way the user stays on this
                // screen.
                dismissCommonPostingDialog();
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
        // addRequestQueue from AbstractActivity enqueues the request; nothing is sent before this
        // call.
        addRequestQueue(jsonRequest);
    }

    /**
     * 拿到退出登录返回的code---0000是退出成功,0301为未登录
     *
     * @param jsonStr 服务器返回的消息
     */
    private void parseJson(String jsonStr) {
        // "result" is read as a string and parsed a second time, so it may arrive as a nested
        // object or as a JSON-encoded string, e.g. {"result":{"code":"0000"}}. Code 0000 logs out
        // locally, 0301 shows a not-logged-in toast, and any other code or parse error shows a
        // failure toast. Every non-success path dismisses the dialog and keeps the user here.
        try {
            JSONObject object = new JSONObject(jsonStr);
            String restult = object.getString("result");
            JSONObject object1 = new JSONObject(restult);
            String code = object1.getString("code");
            if ("0000".equals(code)) {
                settingOutWay();
            } else if ("0301".equals(code)) {
                dismissCommonPostingDialog();
                Toast.makeText(this, "还没有登陆！", Toast.LENGTH_SHORT).show();
            } else {
                dismissCommonPostingDialog();
                Toast.makeText(this, "退出失败!", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dismissCommonPostingDialog();
            Toast.makeText(this, "退出失败!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 退出登录的所有步骤
     */
    private void settingOutWay() {
        // Steps run in order: cancel notifications, clear stored preferences, notify the
        // application, log out of SDKCoreHelper, and dismiss the dialog, all before leaving.
        ECNotificationManager.getInstance().forceCancelNotification();//notification
        SPUtils.clear(this);
        SmartKindApplication.getInstance().notifyUserLogout();
        SDKCoreHelper.logout(false);
        dismissCommonPostingDialog();
        Intent intent = new Intent(this,LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with NEW_TASK. Together they remove
        // the whole back stack, so Back from the login screen cannot return to logged-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();

    }

}
