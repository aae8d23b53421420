/*
 * Shows a teacher's paged list of leave and entrust items fetched from the server, with
 * pull-to-refresh and pull-up paging. requestTeacherEntrust posts the login credentials and a page
 * number, and parseJson fills or extends the adapter from the reply. The shared indexPage field
 * links the two: callers set it before a request, parseJson reads it to choose between replacing
 * and appending, and failure paths step it back. Tapping an item (login type "T" only) sends a
 * confirm request and, on an accepted code, opens EntrustLeaveDetailActivity. When that screen
 * returns RESULT_OK with a status other than STATUS_READ, a blocking spinner is shown and page 1
 * is reloaded.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.adapder.TeacherEntrustListAdapter;
import com.bribenor.kindergarten.bean.LeaveInfoBean;
import com.bribenor.kindergarten.command.GetEntrustLeaveListCommand;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.widget.RefreshLayout;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.yuntongxun.common.utils.ToastUtil;
import com.videogo.androidpn.NetworkUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherEntrustLeaveInfoActivity extends AbstractActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Tag for the log lines written in onActivityResult and onDestroy.
     */
    private static String TAG = TeacherEntrustLeaveInfoActivity.class.getSimpleName();

    TeacherEntrustLeaveInfoActivity activity;

    private LoginData mLoginData;
    private BroadcastReceiver mBroadcastReceiver;
    private Messenger mWebServiceMessenger;

    private TextView mTitleTextView;
    private LinearLayout mBackView;
    private RelativeLayout mInfo1Layout;

    /**
     * Created only in onActivityResult; both listeners of the list request dismiss it when
     * present, so once shown it stays up until the reload answers or fails.
     */
    private ProgressDialog mWaitRegisterDialog;

    WeakReference<Activity> weak;
    /**
     * 1-based number of the last requested list page. parseJson reads this field rather than the
     * page passed to the request, so it must hold the requested page before requestTeacherEntrust
     * is called.
     */
    int indexPage = 1;
    private TextView tvNoData;
    private RefreshLayout rlTeacherLeave;
    private TeacherEntrustListAdapter mAdapter;
    private ListView lv_teacher_entrust;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entrust_leave_info);

        initView();

        //第一次进入时，加载数据
        if (!NetworkUtil.isNetworkAvaible(this)) {
            // With no network on first entry, nothing is requested and only the no-data text is
            // shown; the user can then pull to refresh.
            ToastUtil.showMessage("网络不可用");
            tvNoData.setVisibility(View.VISIBLE);
        } else {
            indexPage = 1;
            requestTeacherEntrust(indexPage);
        }
    }

    private void initView() {
        // Read once here; its type decides whether taps act, and its title JSON and phone number
        // go into every request body.
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        // 设置页头
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.entrust_leave_info);
        mBackView = (LinearLayout) findViewById(R.id.back);
        OnClickListener listener = new OnClickListener();
        mBackView.setOnClickListener(listener);
        tvNoData = (TextView) $(R.id.tv_no_data);
        rlTeacherLeave = (RefreshLayout) $(R.id.rl_teacher_leave);
        //下拉刷新
        rlTeacherLeave.setOnRefreshListener(this);
        rlTeacherLeave.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        //上拉加载更多
        rlTeacherLeave.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more waits 1000 ms on the main thread, then advances the page and queues
                // the request; the loading indicator is cleared as soon as the request is queued,
                // not when it answers.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //网络不可用的情况下
                        if (!NetworkUtil.isNetworkAvaible(TeacherEntrustLeaveInfoActivity.this)) {
                            com.bribenor.kindergarten.utils.ToastUtil.showShort(TeacherEntrustLeaveInfoActivity.this, "网络不可用");
                            rlTeacherLeave.setLoading(false);
                        } else {
                            //加载数据
                            indexPage++;
                            // Example: with pages 1 and 2 shown, indexPage goes from 2 to 3 and
                            // page 3 is requested; if that fails or returns "0606", it is stepped
                            // back to 2 so the next pull-up asks for 3 again.
                            requestTeacherEntrust(indexPage);
                            rlTeacherLeave.setLoading(false);
                        }
                    }
                }, 1000);
            }
        });
        mAdapter = new TeacherEntrustListAdapter(this);
        lv_teacher_entrust = (ListView) findViewById(R.id.lv_teacher_entrust);
        View mEmptyView = getLayoutInflater().inflate(R.layout.activity_announce_item_empty, null);
        lv_teacher_entrust.setEmptyView(mEmptyView);
        lv_teacher_entrust.setAdapter(mAdapter);
        // ListView 监听
        lv_teacher_entrust.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.notifyDataSetChanged();
                // Only login type "T" acts on a tap, and the tapped position indexes straight into
                // the adapter's data list.
                if ("T".equals(mLoginData.getType())) {//接受者
                    LeaveInfoBean info = mAdapter.getDatas().get(position);
                    leaveConfirmByTeacher(info);
                }
            }
        });
    }

    /**
     * Posts to Config.WEB_URL + "user_leaveInfo" with a body shaped as cookies{account, userflag}
     * plus json_text{parameter{phone_num, version_stamp, student_id, page}}. The reply goes to
     * parseJson, which fills the list; the no-data text is hidden first and shown again only by a
     * failure or an empty result.
     */
    public void requestTeacherEntrust(int thePage) {
        tvNoData.setVisibility(View.GONE);
        //使用当前时间戳
        Long curDate = System.currentTimeMillis();
        // 1.封装最外层的 json
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            // The login title is itself a JSON string holding account and userflag; if it cannot
            // be parsed, the catch shows the no-data text.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");

            String suserflag = js.getString("userflag");

            //用户名
            String phone_num = mLoginData.getPhoneNum();

            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);

            person.put("phone_num", phone_num);
            // Here version_stamp is the current time in milliseconds, not an item's stamp as in
            // the confirm request.
            person.put("version_stamp", curDate);
            person.put("student_id", "0"); //老师端默认为0

            //页面加载
            person.put("page", thePage);

            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            LogUtil.i("------", "----封装json---userMessge---" + userInfo);

        } catch (JSONException e) {
            e.printStackTrace();
            tvNoData.setVisibility(View.VISIBLE);
        }

        String url = Config.WEB_URL + "user_leaveInfo";
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest
                (Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The dialog exists only after a return from the detail screen; dismissing
                        // it here ends the spinner started in onActivityResult.
                        if (mWaitRegisterDialog != null) {
                            mWaitRegisterDialog.dismiss();
                        }
                        parseJson(jsonObject);
                        LogUtil.i("---", "---请假嘱托---" + jsonObject);
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (mWaitRegisterDialog != null) {
                            mWaitRegisterDialog.dismiss();
                        }
                        LogUtil.i("-----", "---失败-----" + volleyError);
                        // A failed load-more steps the page back so the same page is retried next
                        // time; page 1 is never decremented below 1.
                        if (indexPage > 1) {
                            indexPage--;
                        }
                        tvNoData.setVisibility(View.VISIBLE);
                    }

                }) {
            // Both request types send the same two JSON headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        //添加进请求队列
        addRequestQueue(jsonRequest);
    }

    /**
     * Reads result.code from the reply. On "0000", each entrust_leave_list entry becomes a
     * LeaveInfoBean built from ten string fields; a missing field throws and lands in the catch,
     * so nothing from that reply is shown.
     */
    private void parseJson(JSONObject jsonObject) {
        try {
            JSONObject date = jsonObject.optJSONObject("result");
            //得到code
            String code = date.getString("code");
            //获取数据
            JSONObject jsondata = date.optJSONObject("data");

            if ("0000".equals(code)) {
                JSONArray jsonArray = jsondata.getJSONArray("entrust_leave_list");

                List<LeaveInfoBean> mWorks = new ArrayList<LeaveInfoBean>();
                mWorks.clear();
                int len = jsonArray.length();

                for (int i = 0; i < len; i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String id = jsonObj.getString("id");
                    String date_range = jsonObj.getString("date_range");
                    String confirm_time = jsonObj.getString("confirm_time");
                    String request_time = jsonObj.getString("request_time");
                    String grade = jsonObj.getString("grade");
                    String student = jsonObj.getString("student");
                    String status = jsonObj.getString("status");
                    String type = jsonObj.getString("type");
                    String text = jsonObj.getString("text");
                    String version_stamp = jsonObj.getString("version_stamp");
                    LeaveInfoBean leaveInfoBean = new LeaveInfoBean(id, date_range, confirm_time, request_time, grade, student, status, type, text, version_stamp);
                    mWorks.add(leaveInfoBean);
                }

                // Page 1 replaces the adapter's rows, as after a refresh or a return from details;
                // later pages are appended to the existing list.
                if (indexPage == 1) {
                    mAdapter.clearData();
                    mAdapter.setDatas(mWorks);
                } else {
                    mAdapter.getDatas().addAll(mWorks);
                    // Scrolls to the first newly added row, for example 10 old rows plus 10 new
                    // gives size 20, selection 20 - 10 = 10.
                    lv_teacher_entrust.setSelection(mAdapter.getDatas().size() - mWorks.size());
                }
                mAdapter.notifyDataSetChanged();
                // The no-data text appears only when the adapter is still empty after the update.
                if (mAdapter.getCount() == 0) {
                    tvNoData.setVisibility(View.VISIBLE);
                }
                LogUtil.i("----------", "----请假嘱托个数---" + mWorks.size());

            } else if ("0606".equals(code)) {
                // "0606" rolls the page back and shows a "no more data" toast; any code other than
                // "0000" and "0606" leaves the list and page unchanged.
                if (indexPage > 1) {
                    indexPage--;
                }
                com.bribenor.kindergarten.utils.ToastUtil.showShort(TeacherEntrustLeaveInfoActivity.this, "没有更多数据了");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure keeps the rows already shown and only reveals the no-data text when
            // there are none.
            if (mAdapter.getCount() == 0) {
                tvNoData.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Posts the item's id and version_stamp to Config.WEB_URL + "user_leaveConfirm" with the same
     * cookie block as the list request. On code "0000" or "0610" it opens
     * EntrustLeaveDetailActivity for the tapped item. On any other code, or on a network error, it
     * shows a "cannot view for now" toast.
     */
    private void leaveConfirmByTeacher(final LeaveInfoBean info) {
        // 1.封装最外层的 json
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");

            String suserflag = js.getString("userflag");

            //用户名
            String phone_num = mLoginData.getPhoneNum();

            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);

            person.put("phone_num", phone_num);
            // Unlike the list request, the stamp sent here is the item's own value from the
            // server.
            person.put("version_stamp", info.getVersion_stamp());
            person.put("id", info.getId());

            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            LogUtil.i("------", "----发送的封装json---userMessge---" + userInfo);

            String url = Config.WEB_URL + "user_leaveConfirm";
            JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest
                    (Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            if (mWaitRegisterDialog != null) {
                                mWaitRegisterDialog.dismiss();
                            }
                            // The reply is turned back into text and parsed again, and result is
                            // read as a string before being parsed as an object.
                            String s = jsonObject.toString();
                            LogUtil.i("-----", "---请求确认-----" + s);
                            try {
                                JSONObject js = new JSONObject(s);
                                String result = js.getString("result");
                                JSONObject js2 = new JSONObject(result);
                                String code = js2.getString("code");
                                LogUtil.i("----------", "----code----" + code);
                                if ("0000".equals(code) || "0610".equals(code)) {
                                    //跳转到请假嘱托详情页面
                                    Intent intent = new Intent(TeacherEntrustLeaveInfoActivity.this, EntrustLeaveDetailActivity.class);
                                    String typeStr = GetEntrustLeaveListCommand.EntrustLeaveInfo.TYPE_LEAVE
                                            .equalsIgnoreCase(info.getType()) ? "请假" : "嘱托";
                                    String title = typeStr;
                                    // The time line is included only when date_range is non-empty;
                                    // otherwise an empty paragraph is left in its place.
                                    String s1 = !TextUtils.isEmpty(info.getDate_range()) ? "时间:" + htmlText(info.getDate_range()) : "";
                                    // Every item field passes through htmlText first, so
                                    // characters such as < or & in a name or text show literally
                                    // instead of being read as markup by Html.fromHtml.
                                    CharSequence charContent = Html.fromHtml(
                                            "<p>姓名:" + htmlText(info.getStudent()) + "</p>"+
                                            "<p> 类型:" + typeStr + "</p>" +
                                            "<p>" + s1 + "</p>" +
                                            "<p> 内容:" + htmlText(info.getText()) + "</p>" +
                                            "<p> 申请时间: " + htmlText(info.getRequest_time()) + "</p>");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", title);
                                    //带入ID
                                    bundle.putString("ID",info.getId());
                                    // The detail screen receives version_stamp as a long, so the
                                    // item's stamp string has to be a decimal number.
                                    bundle.putLong("version_stamp", Long.parseLong(info.getVersion_stamp()));
                                    bundle.putString("status", info.getStatus());
                                    bundle.putCharSequence("content", charContent);
                                    intent.putExtras(bundle);
                                    LogUtil.i("bungle所带参数---->", bundle + "");
                                    // Request code 100; the reply arrives in onActivityResult,
                                    // which acts on any RESULT_OK without checking the code.
                                    startActivityForResult(intent, 100);
                                } else {
                                    com.bribenor.kindergarten.utils.ToastUtil.showShort(TeacherEntrustLeaveInfoActivity.this, "暂时查看不了，请稍后再试！");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            LogUtil.i("-----", "---失败-----" + volleyError.getMessage());
                            com.bribenor.kindergarten.utils.ToastUtil.showShort(TeacherEntrustLeaveInfoActivity.this, "暂时查看不了，请稍后再试！");

                        }

                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };

            //添加进请求队列
            addRequestQueue(jsonRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * HTML-escapes a value for the detail content; a null value becomes the literal text "null"
     * instead of failing.
     */
    private static String htmlText(String value) {
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult resultCode=" + resultCode);

        // Only a RESULT_OK whose returned status differs from STATUS_READ (ignoring case) triggers
        // a reload; other results leave the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            int uid = data.getIntExtra("uid", 0);
            long version_stamp = data.getLongExtra("version_stamp", 0);
            String status = data.getStringExtra("status");
            if (!GetEntrustLeaveListCommand.EntrustLeaveInfo.STATUS_READ.equalsIgnoreCase(status)) {
                LoginData loginData = SmartKindApplication.getInstance().getLoginData();
                String phoneNum = loginData.getPhoneNum();
                // The spinner cannot be cancelled with back; it is dismissed by the list request's
                // success or error listener.
                mWaitRegisterDialog = new ProgressDialog(this);
                // 设置进度条风格，风格为圆形，旋转的
                mWaitRegisterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // 设置ProgressDialog 提示信息
                mWaitRegisterDialog.setMessage(getString(R.string.refreshing_prompt));
                // 设置ProgressDialog 的进度条是否不明确
                mWaitRegisterDialog.setIndeterminate(false);
                // 设置ProgressDialog 是否可以按退回按键取消
                mWaitRegisterDialog.setCancelable(false);
                // 让ProgressDialog显示
                mWaitRegisterDialog.show();
                // Resetting to page 1 makes parseJson replace the whole list, which brings in the
                // changed item.
                indexPage = 1;
                requestTeacherEntrust(indexPage);
            }
        }
    }

    private void findList() {
        List<GetEntrustLeaveListCommand.EntrustLeaveInfo> list = SmartKindApplication.getInstance().getEntrustLeaveDB().getAllEntrustLeave();
        if (list.size() > 0) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            }, 50);
        }
    }

    /**
     * 建立View监听
     */
    class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // Back closes the screen unless it is already finishing.
            if (arg0 == mBackView) {
                if (!isFinishing()) {
                    TeacherEntrustLeaveInfoActivity.this.finish();
                }
            }
        }
    }

    //SwipeRefresh 下拉监听
    @Override
    public void onRefresh() {
        //使用延迟线程处理下拉刷新的问题
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //网络不可用的情况下
                if (!NetworkUtil.isNetworkAvaible(TeacherEntrustLeaveInfoActivity.this)) {
                    ToastUtil.showMessage("网络不可用");
                    rlTeacherLeave.setRefreshing(false);
                } else {
                    // Pull-to-refresh waits 1000 ms, then reloads page 1 as a full replacement;
                    // the refresh spinner stops once the request is queued.
                    indexPage = 1;
                    requestTeacherEntrust(indexPage);
                    rlTeacherLeave.setRefreshing(false);
                }
            }
        }, 1000);

    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
        // Unregisters only when a receiver has been set.
        if (mBroadcastReceiver != null) {
            SmartKindApplication.getInstance().unregisterBroadcastReceiver(mBroadcastReceiver);
        }

    }

}
