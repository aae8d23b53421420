/*
 * Shows the signed-in user's orders as a paged list with pull-to-refresh and load-more. onCreate
 * reads account, userflag and phone number from stored login data, then posts page 1 to
 * alipay_getOrderlog. A successful response with rows merges its finish and unfinished arrays into
 * OrderInfo objects. These replace the adapter data on page 1 or are appended on later pages, and
 * indexPage then advances. Pull-to-refresh resets indexPage to 1; load-more asks for whatever page
 * indexPage holds. Both wait one second before sending.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.adapder.OrderListsAdapter;
import com.bribenor.kindergarten.bean.OrderInfo;
import com.bribenor.kindergarten.circle.listener.SwpipeListViewOnScrollListener;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.utils.VolleyJsonUtil;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.widget.RefreshLayout;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.videogo.androidpn.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表的页面
 */
public class OrderListActivity extends AbstractActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    protected static final String TAG = OrderListActivity.class.getSimpleName();

    private LinearLayout mBackButton;
    private TextView mTitle;
    private ListView mOrderListsLv;
    private RefreshLayout mSwipeRefreshLayout;
    private TextView tvNoData;
    // 接口请求的变量数据
    private LoginData mLoginData;
    /**
     * Replaced with a new list for each response, so it holds only the rows of the latest page,
     * never the accumulated list.
     */
    private List<OrderInfo> orderInfoLists;

    /**
     * Holds every page loaded so far; its count decides where appended rows start and whether the
     * empty-state text shows.
     */
    private OrderListsAdapter mAdapter;

    String phoneNum;
    String saccount;
    String suserflag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        // Order matters: initData must fill saccount, suserflag and phoneNum before the request
        // body is built, and initView must create mAdapter before a response can use it.
        initData();
        initView();
        indexPage = 1;
        getOrderLists();
        // The request is asynchronous, so this runs before any response has arrived.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void initView() {
        mTitle = (TextView) $(R.id.title);
        tvNoData = (TextView) $(R.id.tv_no_data);
        mTitle.setText("订单中心");
        mBackButton = (LinearLayout) $(R.id.back);
        mBackButton.setOnClickListener(this);

        mOrderListsLv = (ListView) $(R.id.lv_order_lists);
        mSwipeRefreshLayout = (RefreshLayout) $(R.id.rl_order_lists);
        
        mOrderListsLv.setOnScrollListener(new SwpipeListViewOnScrollListener(mSwipeRefreshLayout));
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Load-more waits 1000 ms, then requests the page indexPage points to; the loading
        // indicator is cleared right after queueing, not when the response comes back.
        mSwipeRefreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkUtil.isNetworkAvaible(OrderListActivity.this)) {
                            getOrderLists();
                            mSwipeRefreshLayout.setLoading(false);
                        } else {
                            ToastUtil.showShort(OrderListActivity.this, "网络不可用");
                            mSwipeRefreshLayout.setLoading(false);
                        }
                    }
                }, 1000);
            }
        });
        mAdapter = new OrderListsAdapter(this);
        mOrderListsLv.setAdapter(mAdapter);
    }

    private void initData() {
        // 接口请求的变量数据
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        phoneNum = mLoginData.getPhoneNum();
        try {
            // If account or userflag is missing, getString throws and both stay null until the
            // next onCreate.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            saccount = js.getString("account");
            suserflag = js.getString("userflag");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Page to request next: 1 means the response replaces the list. It advances only after a page
     * with at least one order, so an empty page or an error leaves it unchanged and the next
     * load-more asks for the same page again.
     */
    int indexPage=1;//默认取第一页面的数据
    private void getOrderLists() {
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);//账号
            ocookie.put("userflag", suserflag);//用户标示
            // The phone number is sent under both "hone_num" and "phone_num", with the same value.
            person.put("hone_num", phoneNum);//手机号码
            person.put("page", indexPage);
            person.put("phone_num", phoneNum);//手机号码
            userInfo.put("parameter", person);//参数体
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            LogUtil.i("------", "---orderListsRequst---jsonObject---" + userMessge);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestUrl = Config.WEB_URL + "alipay_getOrderlog";
        JsonRequest orderListsRequst = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST, requestUrl, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    LogUtil.i("------", "----请求返回的数据---" + jsonObject);
                    // Unlike the home image call, "result" here is read as an object. A code other
                    // than "0000" changes nothing and shows no message.
                    JSONObject result = jsonObject.optJSONObject("result");
                    String c = result.optString("code");
                    if ("0000".equals(c)) {
                        orderInfoLists = new ArrayList<>();
                        orderInfoLists.clear();

                        JSONObject data = result.optJSONObject("data");
                        JSONObject allLists = data.optJSONObject("list");
                        // If either array is absent, optJSONArray returns null and length()
                        // throws; the catch below swallows it and the list, page and empty-state
                        // text stay as they were.
                        JSONArray completedList = allLists.optJSONArray("finish");//已完成订单的列表
                        JSONArray notPaidList = allLists.optJSONArray("unfinished");//未支付订单的列表

                        // Finished orders are added first, then unfinished ones, each in server
                        // order, so a page lists all completed orders before any unpaid ones.
                        if(completedList.length()>0) {
                            int stuListLen = completedList.length();
                            for (int i = 0; i < stuListLen; i++) {
                                JSONObject jsonObj = completedList.getJSONObject(i);
                                OrderInfo orderInfo = new OrderInfo();
                                orderInfo.setOrderid(jsonObj.optString("orderid"));
                                orderInfo.setSubject(jsonObj.optString("subject"));
                                orderInfo.setMoney(jsonObj.optString("money"));
                                orderInfo.setOrderstate(jsonObj.optString("orderstate"));
                                orderInfo.setPaytype(jsonObj.optString("paytype"));
                                orderInfo.setStarttime(jsonObj.optString("starttime"));
                                orderInfo.setEndtime(jsonObj.optString("endtime"));
                                orderInfo.setPartner(jsonObj.optString("partner"));
                                orderInfoLists.add(orderInfo);
                            }
                        }

                        if(notPaidList.length()>0) {
                            int stuListLen = notPaidList.length();
                            for (int i = 0; i < stuListLen; i++) {
                                JSONObject jsonObj = notPaidList.getJSONObject(i);
                                OrderInfo orderInfo = new OrderInfo();
                                orderInfo.setOrderid(jsonObj.optString("orderid"));
                                orderInfo.setSubject(jsonObj.optString("subject"));
                                orderInfo.setMoney(jsonObj.optString("money"));
                                orderInfo.setOrderstate(jsonObj.optString("orderstate"));
                                orderInfo.setPaytype(jsonObj.optString("paytype"));
                                orderInfo.setStarttime(jsonObj.optString("starttime"));
                                orderInfo.setEndtime(jsonObj.optString("endtime"));
                                orderInfo.setPartner(jsonObj.optString("partner"));
                                orderInfoLists.add(orderInfo);
                            }
                        }

                        // An empty page only shows the toast; adapter and indexPage stay
                        // untouched.
                        if(orderInfoLists.size()==0){
                            ToastUtil.showShort(OrderListActivity.this,"没有更多订单信息了");
                        }else{
                            // Captured before adding: on page 1 it is 0; on page 2 with 10 rows
                            // already shown it is 10, the first row of the new page.
                            int theSelectPosition = indexPage == 1 ? 0 : mAdapter.getCount();
                            if (indexPage == 1) {
                                mAdapter.setData(orderInfoLists);
                            } else {
                                // Appends to the list the adapter returns from getData; the
                                // notifyDataSetChanged call below redraws the list with the new
                                // rows.
                                mAdapter.getData().addAll(orderInfoLists);
                            }
                            LogUtil.i("第几页"+indexPage+"selectionPosition"+theSelectPosition);
                            mOrderListsLv.setSelection(theSelectPosition);
                            mAdapter.notifyDataSetChanged();
                            // Advanced only after rows were shown, so the next load-more asks for
                            // the following page.
                            indexPage++;
                        }

                        // Checked after merging, so on a later page that adds nothing the text
                        // stays hidden while earlier rows remain.
                        if(mAdapter.getCount()==0){
                            tvNoData.setVisibility(View.VISIBLE);
                        } else {
                            tvNoData.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Only the toast shows; indexPage is unchanged, so the next refresh or load-more
                // retries the same page.
                ToastUtil.showShort(OrderListActivity.this, "网络请求错误");
            }
        });
        addRequestQueue(orderListsRequst);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Skips a second finish() when the activity is already closing.
                if (!isFinishing()) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Waits 1000 ms, then resets to page 1 so the response replaces the adapter data; the
        // spinner is cleared right after queueing, before the response arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                indexPage=1;
                getOrderLists();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
    }

}
