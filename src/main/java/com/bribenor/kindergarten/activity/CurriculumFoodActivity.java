/*
 * Lists course and meal entries fetched from the server page by page in a pull-to-refresh list,
 * and opens a row's location URL in CurriculumFoodDetailActivity. onCreate, onRefresh and the
 * load-more listener all go through getCurriculumFood with a page number kept in the shared
 * indexPage field. The Volley reply goes to parseJson, which reads indexPage and mLoginData again
 * to choose between replacing and appending the adapter's rows. tvNoData is shown whenever a
 * failure leaves the adapter empty. A broadcast receiver is registered with the application object
 * in initView and unregistered in onDestroy.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.adapder.CurriculumFoodAdapter;
import com.bribenor.kindergarten.bean.CurriculumFoodBean;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.widget.RefreshLayout;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.yuntongxun.common.utils.ToastUtil;
import com.videogo.androidpn.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurriculumFoodActivity extends AbstractActivity implements SwipeRefreshLayout.OnRefreshListener {
    private TextView mTitleTextView;
    private LinearLayout mBackButton;
    private BroadcastReceiver mBroadcastReceiver;
    private RefreshLayout rlCurriculumFood;
    ListView lvCurrFood;
    private CurriculumFoodAdapter mAdapter;
    /**
     * One-based page counter: reset to 1 on create and refresh, raised by load-more. parseJson
     * reads the value the field holds when the reply arrives, not the page that was requested.
     */
    int indexPage = 1;
    /**
     * Set from the application's stored login on each request; parseJson reads its type, so it
     * stays null until the first getCurriculumFood call.
     */
    private LoginData mLoginData;
    private TextView tvNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A null saved state is swapped for an empty Bundle before it reaches the base class.
        Bundle savedInstanceState2 = savedInstanceState == null ? new Bundle() : savedInstanceState;
        setContentView(R.layout.activity_curriculum);
        super.onCreate(savedInstanceState2);
        initView();
        // With no network no request is sent, and the no-data label is shown at once.
        if (NetworkUtil.isNetworkAvaible(CurriculumFoodActivity.this)) {
            indexPage = 1;
            getCurriculumFood(indexPage);
        } else {
            ToastUtil.showMessage("网络不可用");
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.curriculum);
        mBackButton = (LinearLayout) findViewById(R.id.back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        mAdapter = new CurriculumFoodAdapter(this);
        tvNoData=(TextView)$(R.id.tv_no_data);

        rlCurriculumFood = (RefreshLayout) $(R.id.rl_curriculum);
        rlCurriculumFood.setOnRefreshListener(this);
        rlCurriculumFood.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        //这里对上拉加载更多做了下处理
        rlCurriculumFood.setOnLoadListener(new RefreshLayout.OnLoadListener() {

            @Override
            public void onLoad() {
                // After one second, ask for the next page; setLoading(false) runs as soon as the
                // request is queued, before its reply arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkUtil.isNetworkAvaible(CurriculumFoodActivity.this)) {
                            indexPage++;
                            getCurriculumFood(indexPage);
                            rlCurriculumFood.setLoading(false);

                        } else {
                            ToastUtil.showMessage("网络不可用");
                            rlCurriculumFood.setLoading(false);
                        }
                    }
                }, 1000);
            }
        });

        lvCurrFood = (ListView) findViewById(R.id.lv_curriculum);
        View mEmptyView = getLayoutInflater().inflate(R.layout.activity_announce_item_empty, null);
        lvCurrFood.setEmptyView(mEmptyView);
        lvCurrFood.setAdapter(mAdapter);
        lvCurrFood.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's backing list directly; the row's location becomes
                // the "url" extra that CurriculumFoodDetailActivity loads.
                CurriculumFoodBean info = (CurriculumFoodBean) mAdapter.getDatas().get(position);
                Intent intent = new Intent(CurriculumFoodActivity.this, CurriculumFoodDetailActivity.class);
                intent.putExtra("url", info.getLocation());
                startActivity(intent);
            }
        });
        // Listens for the network-change and curriculum-data-change actions; registration goes
        // through the application object, so onDestroy unregisters through it too.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("smartkind.intent.action.network_reachable_change");
        mIntentFilter.addAction("smartkind.intent.action.db.curriculum_food_change");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("smartkind.intent.action.db.curriculum_food_change" == intent.getAction()) {
                }
            }
        };
        SmartKindApplication.getInstance().registerBroadcastReceiver(mBroadcastReceiver, mIntentFilter);
    }

    //请求网络得到数据
    private void getCurriculumFood(int thePage) {
        // Hide the label up front; the failure paths below show it again when the list is still
        // empty.
        tvNoData.setVisibility(View.GONE);
        // Login info is read again for each request, so a changed login takes effect on the next
        // page or refresh.
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        Long Atime = System.currentTimeMillis();  //时间戳
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            // The stored title is itself a JSON string holding account and userflag, and both are
            // copied into the cookies object. If parsing fails the label is shown, but the request
            // is still sent with whatever was built so far.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phone_num = mLoginData.getPhoneNum();
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);

            person.put("phone_num", phone_num);
            // Only type S users send a page number; for any other type the server gets no page and
            // parseJson always replaces the list.
            if ("S".equals(mLoginData.getType())) {
                person.put("page", thePage);
            }
            // Resulting body: {cookies:{account,userflag}, json_text:{parameter:{phone_num[,
            // page]}}}.
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            LogUtil.i("----", "----课程餐饮jsonObject---" + userMessge);
        } catch (JSONException e) {
            e.printStackTrace();
            tvNoData.setVisibility(View.VISIBLE);
        }

        String url = Config.WEB_URL + "user_courses";
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        LogUtil.i("-----", "---课程餐饮数据-----" + jsonObject);
                        parseJson(jsonObject);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.i("-----", "---失败-----" + volleyError);
                // A failed request shows the label only while nothing is displayed, so rows from
                // earlier pages stay visible after a failed load-more.
                if (mAdapter.getCount() == 0) {
                    tvNoData.setVisibility(View.VISIBLE);
                }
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
        // Queued through the base class; Volley then calls one of the listeners above with the
        // reply or the error.
        addRequestQueue(jsonRequest);
    }


    //解析json数据
    private void parseJson(JSONObject jsonObject) {
        try {
            // The reply is read as {result:{code, data:{curriculum_food_list:[...]}}}. code picks
            // the branch: 0000 carries rows, 0504 and 0503 both mean there is nothing more, and
            // any other code changes nothing.
            JSONObject date = jsonObject.optJSONObject("result");
            String code = date.getString("code");
            // data may be absent; jsonArray then stays null, and the 0000 branch reports that
            // there is no more data.
            JSONArray jsonArray = date.optJSONObject("data") == null ? null : date.optJSONObject("data").optJSONArray("curriculum_food_list");
            if ("0000".equals(code)) {
                if (jsonArray == null || "NULL".equals(jsonArray.toString())) {
                    ToastUtil.showMessage("没有更多数据！");
                } else {
                    List<CurriculumFoodBean> list = new ArrayList<CurriculumFoodBean>();
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        // optString gives an empty string for a missing field, so a partial row
                        // still becomes a bean.
                        String location = jsonObj.optString("location");
                        String grade = jsonObj.optString("grade");
                        String timestamp = jsonObj.optString("timestamp");
                        String publish_time = jsonObj.optString("publish_time");
                        CurriculumFoodBean announceBean = new CurriculumFoodBean(location, grade, timestamp, publish_time);
                        LogUtil.i("----------", "----announceBean----集合---" + announceBean.toString());
                        list.add(announceBean);
                    }
                    // Example: a type S user on page 2 who receives 10 rows keeps the earlier rows
                    // and gets the 10 appended. On page 1, or for any other type, the list is
                    // replaced.
                    if ("S".equals(mLoginData.getType())) {
                        if (indexPage == 1) {
                            mAdapter.clearData();
                            mAdapter.setDatas(list);
                        } else {
                            // Appends straight into the adapter's list; notifyDataSetChanged below
                            // redraws it.
                            mAdapter.getDatas().addAll(list);
                        }
                    } else {
                        mAdapter.clearData();
                        mAdapter.setDatas(list);
                    }
                    mAdapter.notifyDataSetChanged();
                    // An empty first page leaves the adapter empty, so the label is shown.
                    if (mAdapter.getCount() == 0) {
                        tvNoData.setVisibility(View.VISIBLE);
                    }
                    LogUtil.i("----------", "----请假嘱托个数---" + list.size());
                }
            } else if ("0504".equals(code)) {
                ToastUtil.showMessage("没有更多数据！");
                if (mAdapter.getCount() == 0) {
                    tvNoData.setVisibility(View.VISIBLE);
                }

            } else if ("0503".equals(code)) {
                ToastUtil.showMessage("没有更多数据！");
                if (mAdapter.getCount() == 0) {
                    tvNoData.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            // A malformed row drops the whole page: none of its rows are added, and the label is
            // shown only if the list was already empty.
            e.printStackTrace();
            if (mAdapter.getCount() == 0) {
                tvNoData.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters through the same application object that registered the receiver in
        // initView.
        if (mBroadcastReceiver != null) {
            SmartKindApplication.getInstance().unregisterBroadcastReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh waits 1.2 seconds, then starts again at page 1. The spinner stops once
        // the request is queued, not when the reply comes back.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtil.isNetworkAvaible(CurriculumFoodActivity.this)) {
                    indexPage = 1;
                    getCurriculumFood(indexPage);
                    rlCurriculumFood.setRefreshing(false);
                } else {
                    ToastUtil.showMessage("网络不可用");
                    rlCurriculumFood.setRefreshing(false);
                }
            }
        }, 1200);
    }
}
