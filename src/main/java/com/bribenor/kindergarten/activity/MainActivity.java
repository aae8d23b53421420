/*
 * Hosts the app's main screen: a title bar, a settings icon and a row of bottom radio buttons that
 * swap five content fragments inside one container. onCreate reads the stored login info, builds
 * the views, derives push tags from the stored account, class ids and phone number, and registers
 * a receiver for server-connection results. Tags and an alias travel as messages through mHandler
 * to the JPush API, and their callbacks requeue them one minute later on a timeout. Each onResume
 * re-shows the tab recorded in num, requests the user's avatar over Volley and schedules a silent
 * update check.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.jpush.ExampleUtil;
import com.bribenor.kindergarten.utils.ImageLoaderTool;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractMainActivity;
import com.bribenor.kindergarten.view.PhoneActivity;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends AbstractMainActivity implements View.OnClickListener {
    /**
     * Values for Message.what, telling mHandler whether msg.obj holds an alias String or a tag
     * Set.
     */
    private static final int MSG_SET_ALIAS = 1001;
    private static final int MSG_SET_TAGS = 1002;
    private static final String TAG = MainActivity.class.getSimpleName();

    private ImageView mSettingButton;

    //主容器内容部分显示
    private MainFragment mMainFragment;
    private ChatActivity mChatActivity;
    private LocationActivity mLocationActivity;
    private MonitorActivity mMonitorActivity;
    private PhoneActivity mPhoneActivity;

    private TextView titleView;
    //底部导航按钮部分
    private RadioButton homeButton;
    private RadioButton phoneButton;
    private RadioButton chatButton;
    private RadioButton locateButton;
    private RadioButton monitorButton;

    private FragmentManager mFragmentManager;
    /**
     * Index of the tab last chosen in onClick (1 home, 2 phone, 3 chat, 4 monitor, 5 location),
     * read by onResume to re-show that fragment; the Settings icon leaves it unchanged.
     */
    private int num;
    private LoginData mLoginData;
    List<String> grade_id_list;

    /**
     * Filled by getStudentInfomation and turned into a de-duplicated set by setTag.
     */
    List<String> tag_list;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);



        // Must run before initView and getStudentInfomation, because getStudentInfomation and the
        // later getUserHeader parse mLoginData's title JSON.
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        initView();
        getStudentInfomation();
        registerBoardReceiver();
    }

    private void initView() {
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.app_name);
        //初始化底部导航按钮部分
        homeButton = $(R.id.home_rb);
        chatButton = $(R.id.chat);
        locateButton = $(R.id.locate);  //定位
        monitorButton = $(R.id.monitor);
        phoneButton = $(R.id.network_phone_rb);

        mSettingButton= $(R.id.settings_iv);

        locateButton.setVisibility(View.GONE);  //隐藏定位按钮

        homeButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        locateButton.setOnClickListener(this);
        monitorButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        mSettingButton.setOnClickListener(this);


        mFragmentManager = getFragmentManager();
        // Looks up fragments the FragmentManager restored after the activity was recreated, so
        // onClick shows them instead of adding a second copy under the same tag.
        mMainFragment = (MainFragment) mFragmentManager.findFragmentByTag("main");
        mChatActivity = (ChatActivity) mFragmentManager.findFragmentByTag("chat");
        mLocationActivity = (LocationActivity) mFragmentManager.findFragmentByTag("locate");
        mMonitorActivity = (MonitorActivity) mFragmentManager.findFragmentByTag("monitor");
        mPhoneActivity = (PhoneActivity) mFragmentManager.findFragmentByTag("phone");
        // Each onClick commits its own transaction; the second call's hideAllFragment hides the
        // newly added chat fragment again, so home ends up visible and num ends at 1.
        onClick(chatButton); //先加载聊天模块，再切换到首页
        onClick(homeButton);

        SmartKindApplication.getInstance().notifyMainActivityStarted();
    }
/**
 * Builds the push tags. The stored grade_id_list value is treated as a bracketed list string: the
 * first and last characters are cut off and the rest is split on commas. Example: stored
 * "[12,15]", account "p01", userflag "2" gives "p01122" and "p01152", then "p01" and the phone
 * number are appended. An empty stored value skips the loop. Any exception (bad JSON, missing key)
 * returns before setTag, so no tags are sent.
 */
private void getStudentInfomation(){
     grade_id_list = new ArrayList<>();
    if(grade_id_list.size()>0){
        grade_id_list.clear();
    }
     tag_list = new ArrayList<>();
    if(tag_list.size()>0){
        tag_list.clear();
    }
    String saccount;
    String suserflag;
    String phoneNum;
    try {
        JSONObject js = new JSONObject(mLoginData.getTitle());
         saccount = js.getString("account");
         suserflag = js.getString("userflag");
        phoneNum = mLoginData.getPhoneNum();
        LogUtil.i("--------","------得到存储的班级Id---"+ SPUtils.get(this,"grade_id_list",""));
        Object studList = SPUtils.get(this,"grade_id_list","");
       if( studList.toString().length()>0){
           String[] lisGrade = studList.toString().substring(1, studList.toString().length() - 1).split(",");
           for (int i = 0; i < lisGrade.length; i++) {
               tag_list.add(saccount + lisGrade[i] + suserflag);

           }

       }
    }catch (Exception e){
        e.printStackTrace();
        return;
    }
    //学生的
    tag_list.add(saccount);
    //手机号的
    tag_list.add(phoneNum);
    LogUtil.i(" tag_list----",tag_list+" counts:"+tag_list.size());
    setTag();
}
    /**
     * The LinkedHashSet drops duplicate tags while keeping insertion order, so an account equal to
     * the phone number is registered once; the set reaches JPush as msg.obj via mHandler.
     */
    private void setTag() {
        // 检查 tag 的有效性
        final Set<String> tagSet = new LinkedHashSet<String>();
        for (String tag : tag_list) {
            tagSet.add(tag);
        }
        if(TextUtils.isEmpty(tagSet.toString())){
            LogUtil.e("tag为:"+tagSet);
        }else {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS, tagSet));
        }


    }

    /**
     * Goes through the same handler path as tags, so a timeout retry in mAliasCallback reuses
     * MSG_SET_ALIAS.
     */
    private void setAlias() {
        String alias = "a_alias";

        // 调用 Handler 来异步设置别名
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Fragment visibility is restored from num on every resume, which re-shows the current tab
     * after the Settings icon hid all fragments; the avatar request also repeats on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        getUserHeader();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        //显示之前显示的界面
        if(num==1) {
            transaction.show(mMainFragment);
        }
        if(num==2) {
            transaction.show(mPhoneActivity);
        }
        if(num==3) {
            transaction.show(mChatActivity);
        }
        if(num==4) {
            transaction.show(mMonitorActivity);
        }
        if(num==5) {
            transaction.show(mLocationActivity);
        }
        transaction.commit();
        LogUtil.i("----------","---onResume---123---");

        // 延迟10毫秒后执行静默更新检查
        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                BDAutoUpdateSDK.silenceUpdateAction(MainActivity.this);
            }
        }, 10);
    }

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * The receiver is registered through the application object rather than the activity, so
     * onDestroy must unregister it through the same object. Only a server-connection result whose
     * boolean "result" extra is false shows the long toast; a missing extra defaults to false and
     * also shows it. The other two actions produce no effect here.
     */
    private void registerBoardReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("smartkind.intent.action.notify_web_server_connection_result");
        filter.addAction("smartkind.intent.action.notify_server_connection_result");
        filter.addAction("smartkind.intent.action.network_reachable_change");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if("smartkind.intent.action.network_reachable_change".equals(intent.getAction())) {
                } else if("smartkind.intent.action.notify_server_connection_result".equals(intent.getAction())) {
                    boolean result = intent.getBooleanExtra("result", false);
                    if(!result) {
                        ToastUtil.show(MainActivity.this, R.string.service_unavailable, Toast.LENGTH_LONG);
                    }
                }

            }
        };
        SmartKindApplication.getInstance().registerBroadcastReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Clearing all messages drops pending tag or alias requests, including a 60-second timeout
     * retry, so JPush is not called after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        SmartKindApplication.getInstance().unregisterBroadcastReceiver(mBroadcastReceiver);
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        LogUtil.i("----------","---onDestroy------");
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction transaction = mFragmentManager
                .beginTransaction();
        hideAllFragment(transaction);
        switch (v.getId()) {
            case R.id.home_rb:
                titleView.setText(R.string.app_name);
                num=1;
                if (mMainFragment == null) {
                    mMainFragment = new MainFragment();
                    transaction.add(R.id.main_layout, mMainFragment, "main");
                } else {
                    transaction.show(mMainFragment);
                }
                // Called explicitly because initView triggers onClick in code, not by a touch, and
                // the radio button must still show as selected; only home and chat do this.
                homeButton.setChecked(true);
                break;
            case R.id.chat:
                titleView.setText(R.string.chat);
                num=3;
                if (mChatActivity == null) {
                    mChatActivity = new ChatActivity();
                    transaction.add(R.id.main_layout, mChatActivity, "chat");
                } else {
                    transaction.show(mChatActivity);
                }
                chatButton.setChecked(true);
                break;
            case R.id.locate:
                titleView.setText(R.string.location);
                num=5;
                if (mLocationActivity == null) {
                    mLocationActivity = new LocationActivity();
                    transaction.add(R.id.main_layout, mLocationActivity, "locate");
                } else {
                    transaction.show(mLocationActivity);
                }
                break;
            case R.id.monitor:
                titleView.setText(R.string.monitor);
                num=4;
                if (mMonitorActivity == null) {
                    mMonitorActivity = new MonitorActivity();
                    transaction.add(R.id.main_layout, mMonitorActivity, "monitor");
                } else {
                    transaction.show(mMonitorActivity);
                }
                break;
            case R.id.network_phone_rb:
                titleView.setText(R.string.network_phone);
                num=2;
                if (mPhoneActivity == null) {
                    mPhoneActivity = new PhoneActivity();
                    transaction.add(R.id.main_layout, mPhoneActivity, "phone");
                } else {
                    transaction.show(mPhoneActivity);
                }
                break;
            case R.id.settings_iv:
                Intent intent=new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        transaction.commit();
    }

    // 将所有的Fragment都置为隐藏状态。
    private void hideAllFragment(FragmentTransaction transaction) {
        if (mMainFragment != null) {
            transaction.hide(mMainFragment);
        }
        if (mPhoneActivity != null) {
            transaction.hide(mPhoneActivity);
        }
        if (mChatActivity != null) {
            transaction.hide(mChatActivity);
        }
        if (mMonitorActivity != null) {
            transaction.hide(mMonitorActivity);
        }
        if (mLocationActivity != null) {
            transaction.hide(mLocationActivity);
        }
    }

    /**
     * Time in ms of the last back press that showed the exit toast; 0 means none yet.
     */
    private long exitTime = 0;

    /**
     * Back is always consumed. A press more than 2000 ms after the last toast shows the toast
     * again and records the time; a press within 2000 ms finishes. Example: a press at t=10000
     * (diff 10000) shows the toast and stores 10000; a press at 11500 (diff 1500) finishes; a
     * press at 12500 instead would toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
    请求获取用户头像
     */
    private void getUserHeader() {
        final JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phoneNum = mLoginData.getPhoneNum();
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            person.put("phone_num", phoneNum);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d("getUserHeader-userMessge--"+userMessge);
            String requestUrl = Config.WEB_URL + "Person_getPhoto";
        // On result.code "0000" the picPath from data is used unless it is the string "NULL" or
        // empty; it is saved under "Person_getPhoto" and loaded into the settings icon. Any other
        // code, a missing key or a parse error leaves the icon unchanged.
        JsonRequest<JSONObject> getUserHeaderRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, requestUrl, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                try {
                    LogUtil.d("getUserHeader---"+jsonObject);
                    JSONObject restult = jsonObject.getJSONObject("result");
                    String code = restult.optString("code");
                    if ("0000".equals(code)) {
                        JSONObject data = restult.getJSONObject("data");
                        String headPic =data.getString("picPath");
                        if(!"NULL".equals(headPic)&&!headPic.equals("")){
                            LogUtil.d("headPic---"+headPic);
                            SPUtils.put(MainActivity.this,"Person_getPhoto",headPic);
                          ImageLoaderTool.loadImageAnimate(headPic, mSettingButton);
                        }



                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {
            // Network errors are ignored; the next onResume sends the request again.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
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
        // Queued through a helper inherited from AbstractMainActivity.
        addRequestQueue(getUserHeaderRequest);
    }
// JPush
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs ;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    LogUtil.i(TAG, logs);
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    LogUtil.i(TAG, logs);
                    if (ExampleUtil.isConnected(getApplicationContext())) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    } else {
                        LogUtil.i(TAG, "No network");
                    }
                    break;

                default:
                    logs = "Failed with errorCode = " + code;
                    LogUtil.e(TAG, logs);
            }

        }

    };

    /**
     * Same handling as mAliasCallback, except that a timeout re-sends the tag set with
     * MSG_SET_TAGS. Each further timeout schedules another retry, so attempts repeat every minute
     * until a different code arrives or onDestroy clears the handler.
     */
    private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs ;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    LogUtil.i(TAG, logs);
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    LogUtil.i(TAG, logs);
                    if (ExampleUtil.isConnected(getApplicationContext())) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_TAGS, tags), 1000 * 60);
                    } else {
                        LogUtil.i(TAG, "No network");
                    }
                    break;

                default:
                    logs = "Failed with errorCode = " + code;
                    LogUtil.e(TAG, logs);
            }

        }

    };

    /**
     * Created as a field while the activity is constructed on the main thread, so it runs on the
     * main looper. It funnels both kinds of requests to setAliasAndTags, passing null for the part
     * not being set.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    LogUtil.d(TAG, "Set alias in handler.");
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                    break;

                case MSG_SET_TAGS:
                    LogUtil.d(TAG, "Set tags in handler.");
                    JPushInterface.setAliasAndTags(getApplicationContext(), null, (Set<String>) msg.obj, mTagsCallback);
                    break;

                default:
                    LogUtil.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };
}
