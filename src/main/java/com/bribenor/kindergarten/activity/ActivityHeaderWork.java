/*
 * Shows a paged list of homework entries fetched from the server's homework_query endpoint with
 * Volley POST requests. Two fields drive every request: indexPage and grade. getHomeWorkJson reads
 * indexPage to decide whether the results replace the list or are appended to it. Pull-to-refresh
 * resets the page to 1, load-more increments it, and picking a grade from the popup resets the
 * page and refetches. Users whose login type is not "S" get a grade list from shared preferences,
 * with the first grade preselected. initView must run before getGradeList and getHomeWork, because
 * it sets loginData, grade_list and tvNoData.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.adapder.GradeWorkAdapder;
import com.bribenor.kindergarten.adapder.HeaderWorkAdapter;
import com.bribenor.kindergarten.bean.WorkBean;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.SPUtils;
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

/**
 * 园长查看作业列表
 */
public class ActivityHeaderWork extends AbstractActivity implements SwipeRefreshLayout.OnRefreshListener {

    private LoginData loginData;
    ListView lvHeader;
    private HeaderWorkAdapter mAdapter;
    private TextView tvNoData;
    private RefreshLayout rlHeader;
    /**
     * One-based page number sent with the next request; 1 means the results replace the list, and
     * any higher page appends to it.
     */
    int indexPage = 1;
    private List<String> grade_list;
    private LinearLayout mBackButton;
    private TextView mTitleTextView, mTitleRightView;
    private ListView mGrade;
    private PopupWindow popupWindow;
    /**
     * Grade filter sent with each request; it stays empty when no stored grade exists or the login
     * type is "S".
     */
    private String grade = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Replaces a null bundle with an empty one, so super.onCreate always receives a non-null
        // Bundle.
        if (savedInstanceState == null) savedInstanceState = new Bundle();
        setContentView(R.layout.activity_header);
        super.onCreate(savedInstanceState);
        initView();
        // Type "S" skips grade loading, so the title stays plain and requests carry an empty
        // grade.
        if (!"S".equals(loginData.getType())) {
            getGradeList();
        }
        if (NetworkUtil.isNetworkAvaible(this)) {
            // The first load always starts at page 1 so the adapter is filled rather than appended
            // to.
            indexPage = 1;
            getHomeWork(indexPage);
        } else {
            ToastUtil.showMessage("网络不可用");
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        // The login info read here supplies the type check in onCreate and the credentials used in
        // getHomeWork.
        loginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        grade_list = new ArrayList<>();
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText("作业");
        mBackButton = (LinearLayout) findViewById(R.id.back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        mAdapter = new HeaderWorkAdapter(this);
        tvNoData = (TextView) $(R.id.tv_no_data);
        rlHeader = (RefreshLayout) $(R.id.rl_header);
        rlHeader.setOnRefreshListener(this);
        rlHeader.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        rlHeader.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more waits 1000 ms, then requests the next page; the loading indicator is
                // cleared as soon as the request is queued, not when the response arrives.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (NetworkUtil.isNetworkAvaible(ActivityHeaderWork.this)) {
                            indexPage++;
                            getHomeWork(indexPage);
                            rlHeader.setLoading(false);
                        } else {
                            ToastUtil.showMessage("网络不可用");
                            rlHeader.setLoading(false);
                        }
                    }
                }, 1000);
            }
        });
        lvHeader = (ListView) findViewById(R.id.lv_header);
        // The inflated empty view is shown by the ListView whenever the adapter has no rows.
        View mEmptyView = getLayoutInflater().inflate(R.layout.activity_announce_item_empty, null);
        lvHeader.setEmptyView(mEmptyView);
        lvHeader.setAdapter(mAdapter);
    }

    private void getGradeList() {
        // Defaults to an empty string, which is shorter than 2 characters and so skips parsing.
        Object studList = SPUtils.get(this, "student_grade_list", "");
        // stored as "[a, b, ...]"; nothing to parse when empty
        if (studList.toString().length() >= 2) {
            // Strips the brackets and splits on commas, e.g. "[A, B]" becomes "A" and " B",
            // keeping the leading space. "[]" yields a single empty-string entry.
            String[] lisGrade = studList.toString().substring(1, studList.toString().length() - 1).split(",");
            for (int i = 0; i < lisGrade.length; i++) {
                System.out.println("--" + lisGrade[i]);
                grade_list.add(lisGrade[i]);
            }
        }
        mTitleRightView = (TextView) findViewById(R.id.title_right);
        // With exactly one grade there is nothing to choose, so the selector is hidden, but that
        // grade is still used as the filter.
        if (grade_list.size() > 0) {
            if(grade_list.size() == 1){
                mTitleRightView.setVisibility(View.GONE);
            }
            String st = grade_list.get(0);
            grade = st;
            mTitleTextView.setText(st + "作业");
        } else {
            mTitleTextView.setText("作业");
        }
        mTitleRightView.setText("班级选择");
        mTitleRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPopupWindow();
                if (popupWindow != null) {
                    popupWindow.showAsDropDown(v);
                }
            }
        });
    }

    //园长获取作业
    private void getHomeWork(int thePage) {
        //cookies内放userflag:

        tvNoData.setVisibility(View.GONE);

        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();

        try {
            // loginData.getTitle() must hold a JSON string with "account" and "userflag"; if
            // either is missing, the catch shows the no-data text.
            JSONObject js = new JSONObject(loginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phone_num = loginData.getPhoneNum();
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            person.put("phone_num", phone_num);
            person.put("grade", grade);
            person.put("page", thePage);
            // Builds the body
            // {"cookies":{account,userflag},"json_text":{"parameter":{phone_num,grade,page}}}.
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            LogUtil.i("------", "---园长获取作业---" + userMessge);
        } catch (JSONException e) {
            e.printStackTrace();
            tvNoData.setVisibility(View.VISIBLE);
        }

        // Both callbacks run after addRequestQueue hands the request off: success goes to
        // getHomeWorkJson, and failure only shows the no-data text.
        String url = Config.WEB_URL + "homework_query";
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                LogUtil.i("-----", "---园长成功拿到作业-----" + jsonObject);
                getHomeWorkJson(jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.i("-----", "---失败-----" + volleyError);
                tvNoData.setVisibility(View.VISIBLE);
            }
        }) {
            // Overrides the headers so the server receives and returns JSON in UTF-8.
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

    private void getHomeWorkJson(JSONObject jsonObject) {
        try {
            JSONObject da = jsonObject.optJSONObject("result");
            String code = da.getString("code");
            JSONObject date = da.optJSONObject("data");
            // Code "0000" means entries were returned; "0613" is handled below as the end of data;
            // other codes change nothing.
            if ("0000".equals(code)) {
                JSONArray jsonArray = date.getJSONArray("homework_list");
                // Also treats an array whose text is "NULL" as having no entries.
                if (jsonArray != null && !"NULL".equals(jsonArray.toString())) {
                    List<WorkBean> list = new ArrayList<>();
                    if (list.size() > 0) {
                        list.clear();
                    }
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        String username = object.getString("username");
                        String time = object.getString("time");
                        String text = object.getString("text");
                        String id = object.getString("id");
                        // WorkBean takes text before time, unlike the order in which they are read
                        // above.
                        WorkBean workBean = new WorkBean(username, text, time, id);
                        list.add(workBean);
                    }
                    if (list.size() == 0) {
                        com.bribenor.kindergarten.utils.ToastUtil.showShort(this, "没有更多了");
                    }
                    // Page 1 (first load, refresh or grade change) replaces the adapter contents;
                    // later pages append to the list returned by getDatas.
                    if (indexPage == 1) {
                        mAdapter.clearData();
                        mAdapter.setDatas(list);
                    } else {
                        mAdapter.getDatas().addAll(list);
                    }
                    mAdapter.notifyDataSetChanged();
                    LogUtil.i("----------", indexPage + "--页--作业个数---" + list.size());
                    // The no-data text is shown only when nothing has been loaded at all, not when
                    // a later page comes back empty.
                    if (mAdapter.getCount() == 0) {
                        tvNoData.setVisibility(View.VISIBLE);
                    }
                } else {
                    ToastUtil.showMessage("没有更多数据！");
                }
            } else if ("0613".equals(code)) {
                com.bribenor.kindergarten.utils.ToastUtil.showShort(this, "没有更多数据了");
                // Stops the refresh spinner when the server reports there is no more data.
                rlHeader.setRefreshing(false);
                if (mAdapter.getCount() == 0) {
                    tvNoData.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed response keeps the rows already loaded and shows the no-data text only
            // if the list is empty.
            if (mAdapter.getCount() == 0) {
                tvNoData.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Refresh waits 1200 ms, then reloads page 1 with the current grade; the spinner is
        // cleared right after the request is queued.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (NetworkUtil.isNetworkAvaible(ActivityHeaderWork.this)) {
                    indexPage = 1;
                    getHomeWork(indexPage);
                    rlHeader.setRefreshing(false);
                } else {
                    ToastUtil.showMessage("网络不可用");
                    rlHeader.setRefreshing(false);
                }
            }
        }, 1200);
    }
    /**
     * The first call builds the window; later calls dismiss the existing one, and the click
     * handler then shows it again.
     */
    private void getPopupWindow() {
        if (null != popupWindow) {
            popupWindow.dismiss();
        } else {
            initPopuptWindow();
        }
    }
    private void initPopuptWindow() {
        View popupWindow_view = getLayoutInflater().inflate(R.layout.itm_popu_window, null, false);
        GradeWorkAdapder adapder = new GradeWorkAdapder(this, grade_list);
        // With no grades, popupWindow stays null and the click handler's null check skips showing
        // it.
        if (grade_list.size() != 0) {
            // The height is 100 px per grade, e.g. 3 grades gives a window 200 px wide and 300 px
            // tall.
            int popHeight = grade_list.size() * 100;
            popupWindow = new PopupWindow(popupWindow_view, 200, popHeight, true);
            popupWindow.setFocusable(true);
            // A background drawable is set so the focusable window can be dismissed by touching
            // outside it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            mGrade = (ListView) popupWindow_view.findViewById(R.id.grade_rb);
            mGrade.setAdapter(adapder);
            mGrade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Trims the leading space left by the comma split, so " B" is sent as "B".
                    String s = grade_list.get(position).trim();
                    grade = s;
                    // Switching grade restarts at page 1 so the new grade's entries replace the
                    // old list.
                    indexPage = 1;
                    getHomeWork(indexPage);
                    mTitleTextView.setText(s + "作业");
                    popupWindow.dismiss();
                }
            });
        }
    }
}
