/*
 * Shows a list of announcements fetched from a server and opens the tapped one's page in
 * AnnounceDetailActivity. onCreate wires up the list, the back button and a broadcast receiver,
 * then builds a JSON body from the stored login info and queues a Volley POST. The response goes
 * to parseJson, which keeps announcements whose status is "1" and swaps them into mDatas. The
 * inner ListAdapter reads mDatas directly, so any replacement of that field must be followed by
 * notifyDataSetChanged. The receiver is registered with the application object in onCreate and
 * unregistered in onDestroy.
 */
package com.bribenor.kindergarten;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.bribenor.kindergarten.bean.AnnounceBean;
import com.bribenor.kindergarten.command.GetAnnounceListCommand;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.view.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnounceInformationActivity extends AbstractActivity {

    private TextView mTitleTextView;
    private ListAdapter mAdapter;
    private ListView contactListView;
    /**
     * Starts empty, so the adapter reports zero rows and the empty view shows until a server
     * response replaces the list.
     */
    private List<AnnounceBean> mDatas = new ArrayList<>();
    private BroadcastReceiver mBroadcastReceiver;
    private LinearLayout mBackView;
    private LoginData mLoginData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement);

        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.announcement);
        mAdapter = new ListAdapter();
        contactListView = (ListView) findViewById(R.id.id_listview_ann);

        // The empty view is added to the list's parent because setEmptyView only toggles
        // visibility; the view must already be in the hierarchy to be seen.
        View mEmptyView = getLayoutInflater().inflate(R.layout.activity_announce_item_empty, null);
        ((ViewGroup) contactListView.getParent()).addView(mEmptyView);
        contactListView.setEmptyView(mEmptyView);
        contactListView.setAdapter(mAdapter);


        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mAdapter.notifyDataSetChanged();
                // position indexes mDatas directly, matching getItem in the adapter, so this is
                // the bean of the tapped row.
                AnnounceBean info = mDatas.get(position);

                Intent intent = new Intent(AnnounceInformationActivity.this, AnnounceDetailActivity.class);
                // The detail screen reads the page address from the "url" extra.
                intent.putExtra("url", info.getUrl());
                startActivity(intent);

            }
        });

        findInfo();
        //返回
        mBackView = (LinearLayout) findViewById(R.id.back);
        mBackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        // Both actions are subscribed, but only the announce change action triggers a refresh; the
        // network change action is received and ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("smartkind.intent.action.network_reachable_change");
        filter.addAction("smartkind.intent.action.db.announce_change");
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if ("smartkind.intent.action.db.announce_change".equals(intent.getAction())) {
                    findInfo();
                }
            }

        };
        // Registration goes through the application object, so onDestroy must pass this same
        // receiver to its matching unregister call.
        SmartKindApplication.getInstance().registerBroadcastReceiver(mBroadcastReceiver, filter);


        //用户身份信息获取
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();

        Long curDate = System.currentTimeMillis();
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            // The login title holds a JSON string whose account and userflag are copied into a
            // cookie object. If the string is not valid JSON or lacks a key, the catch below only
            // logs it, and the request still goes out with whatever fields were put before the
            // failure.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            Log.i("------", "----封装json---ocookie---" + ocookie);

            // Resulting body shape:
            // {"cookies":{"account":...,"userflag":...},"json_text":{"parameter":{"version_stamp":<current
            // millis>}}}.
            person.put("version_stamp", curDate);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            Log.i("------", "----封装json---jsonObject---" + userMessge);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //服务器地址
        String url = "http://203.0.113.24:8081/ZhiHuiAdmin/user_notice";

        // Volley sends userMessge as the POST body and hands the parsed JSON reply to the
        // listener. Errors are only logged, so the list stays as it was.
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                userMessge,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        String jsonStr = jsonObject.toString();
                        parseJson(jsonStr);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        Log.i("-----", "---失败-----" + volleyError);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // These two headers declare JSON for both the request body and the expected reply.
                HashMap<String, String> headers = new HashMap<>(); //用于header如需header则配置
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }

        };

        // The request is only sent once it is added to the queue here; addRequestQueue is
        // inherited from AbstractActivity.
        addRequestQueue(jsonRequest);

    }

    /**
     * Expects "result" to hold JSON text with "code" and "data", and "data" to hold JSON text with
     * the "announce_list" array, so each level is parsed again from a string. A code other than
     * "0000" leaves mDatas untouched.
     */
    private void parseJson(String jsonStr) {


        try {
            JSONObject object = new JSONObject(jsonStr);
            String result = object.getString("result");
            JSONObject data = new JSONObject(result);
            String code = data.getString("code");
            if ("0000".equals(code)) {
                String jsondata = data.getString("data");
                JSONObject jsonlist = new JSONObject(jsondata);
                jsonlist.getString("announce_list");
                Log.i("----------", "----jsondata----集合---" + jsondata.toString());

                // getJSONArray throws if announce_list is absent or not an array; the catch below
                // only logs it and the displayed list is kept.
                JSONArray jsonArray = jsonlist.getJSONArray("announce_list");
                Log.i("--------", "----announce_list------" + jsonArray);

                //创建接收list集合的对象
                List<AnnounceBean> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String sta = jsonObj.getString("status");
                    Log.i("----------", "----获取list----集合---" + sta.toString());
                    // Only entries with status "1" are shown. For example, an array with statuses
                    // "1", "0", "1" yields two beans in source order.
                    if (sta.equals("1")) {
                        Log.i("----------", "----sta----集合---" + sta.toString());
                        String status = jsonObj.getString("status");
                        String timestamp = jsonObj.getString("timestamp");
                        String url = jsonObj.getString("url");
                        String id = jsonObj.getString("id");
                        String title = jsonObj.getString("title");
                        String date = jsonObj.getString("date");
                        // Argument order follows AnnounceBean's constructor: timestamp, id, title,
                        // date, url, status.
                        AnnounceBean announceBean = new AnnounceBean(timestamp, id, title, date, url, status);
                        Log.i("----------", "----announceBean----集合---" + announceBean.toString());
                        list.add(announceBean);
                        // A runnable is posted after each accepted entry, but all of them capture
                        // the same list object, so each installs whatever the list holds when it
                        // runs. The handler is bound to the looper of the thread running
                        // parseJson. The swap and the notify happen in one runnable, so the
                        // adapter is told about every list it counts. If no entry has status "1",
                        // nothing is posted and the previous list remains.
                        if (list.size() > 0) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mDatas = list;
                                    mAdapter.notifyDataSetChanged();
                                }
                            }, 50);
                        }
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    class AnnounceResultBean {
        private List<AnnounceBean> announce_list;

    }


    /**
     * Reads every stored announcement but uses only the count: if there are any, it schedules
     * notifyDataSetChanged 50 ms later. mDatas is not changed here, so the rows shown still come
     * from the server response.
     */
    private void findInfo() {

        List<GetAnnounceListCommand.AnnounceInfo> list = SmartKindApplication.getInstance().getAnnounceDB().getAllAnnounce();
        if (list.size() > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            }, 50);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();;
        // The null check covers an onCreate that ended before the receiver was created.
        if (mBroadcastReceiver != null){
            SmartKindApplication.getInstance().unregisterBroadcastReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Backed by the activity's mDatas field rather than its own copy, so it reflects whichever
     * list parseJson last assigned.
     */
    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so ids do not stay attached to an announcement when
            // the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AnnounceBean announceInfo = mDatas.get(position);
            announceInfo.getId();
            ViewHolder viewHolder = null;
            // Rows are recycled: a view is inflated only when ListView has none to reuse, and its
            // child views are looked up once and cached in the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.activity_announce_info_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.mTitle = (TextView) convertView.findViewById(R.id.id_title);
                viewHolder.mDate = (TextView) convertView.findViewById(R.id.id_date);
                viewHolder.mWapper = (RelativeLayout) convertView.findViewById(R.id.id_item_ly);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.mTitle.setText(mDatas.get(position).getTitle());
            // The label is a localized prefix from resources followed by the date string exactly
            // as the server sent it.
            viewHolder.mDate.setText(getText(R.string.title_announce_publish_date) + mDatas.get(position).getDate());

            return convertView;
        }

        private final class ViewHolder {
            TextView mTitle;
            TextView mDate;
            BadgeView badgeView;
            RelativeLayout mWapper;
        }
    }
}
