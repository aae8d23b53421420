/*
 * Shows announcements fetched from the server's user_notice endpoint in a pull-to-refresh list. A
 * fetch runs on create, on every resume and on each swipe refresh. Each fetch builds a JSON body
 * from the stored login's account and userflag plus the current time, posts it through the
 * activity's request queue, and hands the reply to parseJson, which replaces the adapter's items
 * with entries whose status is "1". Tapping an item opens the detail screen with that item's url,
 * and logins of type "S" also get an edit button that opens the rich editor.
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
import android.widget.AbsListView;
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
import com.bribenor.kindergarten.adapder.AnnounceInfoAdapter;
import com.bribenor.kindergarten.bean.AnnounceBean;
import com.bribenor.kindergarten.richeditor.RichEditorActivity;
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

public class AnnounceInformationActivity extends AbstractActivity implements SwipeRefreshLayout.OnRefreshListener {
    private TextView mTitleTextView;
    private TextView titleRight;

    private AnnounceInfoAdapter mAdapter;

    private ListView contactListView;

    private RefreshLayout rlAnnounceInfo;
    private LoginData mLoginData;

    private TextView tvNoData;
    /**
     * Page counter, reset to 1 before every fetch and printed in parseJson's log line.
     */
    int indexPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement);
        // Login info is read before initView because the edit-button check and every fetch read
        // it.
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        // Views must exist before the first fetch, since getAnnounceInfomation and its callbacks
        // toggle tvNoData.
        initView();
        if (NetworkUtil.isNetworkAvaible(this)) {
            indexPage = 1;
            getAnnounceInfomation(indexPage);
        } else {
            ToastUtil.showMessage("网络不可用");
            tvNoData.setVisibility(View.VISIBLE);
        }

    }


    private LinearLayout mBackView;
    private BroadcastReceiver mBroadcastReceiver;

    private void initView() {
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.announcement);

        titleRight = (TextView) findViewById(R.id.title_right);
        // Only a login whose type equals "S" gets a visible edit button; every other type,
        // including null, hides it.
        if ("S" != null && "S".equals(mLoginData.getType())) {
            titleRight.setVisibility(View.VISIBLE);
            titleRight.setText("编辑");
            titleRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentgrowth = new Intent(AnnounceInformationActivity.this,  RichEditorActivity.class);
                    startActivity(intentgrowth);
                }
            });
        } else {
            titleRight.setVisibility(View.GONE);
        }
        rlAnnounceInfo = (RefreshLayout) $(R.id.rl_announce_info);
        // Swiping down calls this activity's onRefresh.
        rlAnnounceInfo.setOnRefreshListener(this);
        rlAnnounceInfo.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        mAdapter = new AnnounceInfoAdapter(this);

        contactListView = (ListView) findViewById(R.id.id_listview_ann);
        tvNoData = (TextView) $(R.id.tv_no_data);
        contactListView.setAdapter(mAdapter);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.notifyDataSetChanged();
                // The clicked position indexes the adapter's current data list, which parseJson
                // last replaced.
                AnnounceBean info = (AnnounceBean) mAdapter.getDatas().get(position);
                Intent intent = new Intent(AnnounceInformationActivity.this, AnnounceDetailActivity.class);
                // The detail screen receives only the item's url under the "url" key.
                intent.putExtra("url", info.getUrl());
                startActivity(intent);
            }
        });

        contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh only when the list is scrolled to the top
                if (firstVisibleItem == 0) {
                    rlAnnounceInfo.setEnabled(true);
                } else {
                    rlAnnounceInfo.setEnabled(false);
                }

            }
        });
        mBackView = (LinearLayout) findViewById(R.id.back);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a second finish call while the activity is already closing.
                if (!isFinishing()) {
                    finish();
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("smartkind.intent.action.network_reachable_change");
        filter.addAction("smartkind.intent.action.db.announce_change");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("smartkind.intent.action.db.announce_change" == intent.getAction()) {

                }
            }
        };
        // The receiver is registered through the application object, so onDestroy has to
        // unregister this same instance.
        SmartKindApplication.getInstance().registerBroadcastReceiver(mBroadcastReceiver, filter);

    }

    private void getAnnounceInfomation(int thePage) {
        // The empty-state text is hidden at the start of every fetch and shown again only by a
        // failure path or an empty result.
        tvNoData.setVisibility(View.GONE);
        // Wall-clock milliseconds, sent as version_stamp.
        final Long curDate = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectall = new JSONObject();
        JSONObject parameterObject = new JSONObject();

        try {
            // getTitle must hold a JSON string with account and userflag fields, or the catch
            // below shows the empty-state text. The body then looks like
            // {"cookies":{"account":A,"userflag":U},"json_text":{"parameter":{"version_stamp":T}}}.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");

            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);

            // 封装parameter对象
            parameterObject.put("version_stamp", curDate);
            // 封装json_text对象
            jsonObject.put("parameter", parameterObject);

            jsonObjectall.put("cookies", ocookie);
            jsonObjectall.put("json_text", jsonObject);
            LogUtil.i("------", "----封装json---jsonObject---" + jsonObjectall);
        } catch (JSONException e) {
            e.printStackTrace();
            tvNoData.setVisibility(View.VISIBLE);
        }

        // Endpoint is the configured base URL with user_notice appended.
        String url = Config.WEB_URL + "user_notice";

        JsonRequest<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObjectall, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Volley delivers this callback on the main thread, so parseJson can update the
                // adapter and views directly.
                parseJson(jsonObject);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any network or HTTP failure shows the empty-state text but leaves the current
                // list items in place.
                tvNoData.setVisibility(View.VISIBLE);
                LogUtil.i("-----", "---失败-----" + volleyError);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers tell the server the body is UTF-8 JSON and ask for JSON back.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        addRequestQueue(jsonObjectRequest);
    }

    private void parseJson(JSONObject jsonObject) {
        try {
            // The reply is expected as {"result":{"code":...,"data":{"announce_list":[...]}}}.
            JSONObject data = jsonObject.optJSONObject("result");
            String code = data.getString("code");
            JSONObject da = data.optJSONObject("data");

            // Only code "0000" replaces the list; any other code leaves the old items and the
            // hidden empty-state text as they are.
            if ("0000".equals(code)) {
                JSONArray jsonArray = da.getJSONArray("announce_list");
                LogUtil.i("----------", "第" + indexPage + "--页--校园资讯---" + jsonArray);

                List<AnnounceBean> list = new ArrayList<AnnounceBean>();
                list.clear();
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                    // Only entries with status "1" are kept. For example, statuses "1","0","1"
                    // give two beans. An entry missing any read field throws and aborts the whole
                    // parse, so the adapter is not changed.
                    if (jsonObj.getString("status").equals("1")) {
                        String status = jsonObj.getString("status");
                        String timestamp = jsonObj.getString("timestamp");
                        String url = jsonObj.getString("url");
                        String id = jsonObj.getString("id");
                        String title = jsonObj.getString("title");
                        String date = jsonObj.getString("date");

                        AnnounceBean announceBean = new AnnounceBean(timestamp, id, title, date,url, status);
                        list.add(announceBean);
                    }
                }

                // Clearing before setDatas makes each successful fetch replace the list instead of
                // appending to it.
                mAdapter.clearData();
                mAdapter.setDatas(list);
                mAdapter.notifyDataSetChanged();
                // With zero kept entries, the empty-state text is shown over the now empty list.
                if (mAdapter.getCount() == 0) {
                    tvNoData.setVisibility(View.VISIBLE);
                }

                LogUtil.i("----------", "----校园资讯个数---" + list.size());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            tvNoData.setVisibility(View.VISIBLE);

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView.
        if (mBroadcastReceiver != null) {
            SmartKindApplication.getInstance().unregisterBroadcastReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onRefresh() {
        // The fetch starts 1200 ms after the swipe. The spinner is stopped as soon as the request
        // is queued, not when the reply arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtil.isNetworkAvaible(AnnounceInformationActivity.this)) {
                    indexPage = 1;
                    getAnnounceInfomation(indexPage);
                    rlAnnounceInfo.setRefreshing(false);
                } else {
                    ToastUtil.showMessage("网络不可用");
                    rlAnnounceInfo.setRefreshing(false);
                }
            }
        }, 1200);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the foreground, so the list is fetched again
        // after returning from the rich editor or the detail screen.
        if (NetworkUtil.isNetworkAvaible(this)) {
            indexPage = 1;
            getAnnounceInfomation(indexPage);
        } else {
            ToastUtil.showMessage("网络不可用");
        }

    }
}
