/*
 * Shows the growth records of the user's classes, one server page at a time. The refresh listener,
 * the load listener and both request callbacks share indexPage, mRequestSeq and mRequesting. Each
 * request gets a new sequence number, and only callbacks carrying the latest number touch the page
 * counter, the busy flag or the list. Page 1 replaces the adapter's rows and later pages are
 * appended. A "0704" answer or a failed load steps indexPage back, so the next pull asks for the
 * same page again.
 */
package com.bribenor.kindergarten.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.cofig.Config;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.VolleyJsonUtil;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.widget.RefreshLayout;
import com.bribenor.kindergarten.yuntongxun.common.utils.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成长记录: the growth records of the user's classes, as the server keeps them (newest first, a page
 * at a time: pull down reloads page 1, pulling up at the bottom loads the next page).
 */
public class GrowthRecordActivity extends AbstractActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RefreshLayout rlGrowthRecord;
    private TextView tvNoData;
    private GrowthRecordAdapter mAdapter;
    private LoginData mLoginData;
    /**
     * The page most recently requested, starting at 1. It moves up on pull-up, resets to 1 on
     * pull-down, and moves back when a page fails or is empty.
     */
    int indexPage = 1;
    /**
     * Incremented before every request. A callback whose captured number differs from this field
     * belongs to a superseded request and is ignored.
     */
    private int mRequestSeq;
    /**
     * True from sending a request until the latest request answers. Only the load-more path checks
     * it; a pull-down refresh sends a new request regardless.
     */
    private boolean mRequesting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_record);
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        ((TextView) $(R.id.title)).setText("成长记录");
        $(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvNoData = (TextView) $(R.id.tv_no_data);
        rlGrowthRecord = (RefreshLayout) $(R.id.rl_growth_record);
        rlGrowthRecord.setOnRefreshListener(this);
        rlGrowthRecord.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // The loading footer is cleared at once, so no footer spinner stays up while the
                // next page is fetched.
                rlGrowthRecord.setLoading(false);
                // Ignoring pull-ups while a request is pending stops indexPage from being advanced
                // twice for one page.
                if (mRequesting) {
                    return;
                }
                // For example, with page 1 shown, the first pull-up asks for page 2.
                indexPage++;
                getGrowthRecord(indexPage);
            }
        });
        mAdapter = new GrowthRecordAdapter();
        ((ListView) $(R.id.lv_growth_record)).setAdapter(mAdapter);
        getGrowthRecord(indexPage);
    }

    /**
     * 查询班级的成长记录:
     * {"cookies":{"account":…,"userflag":…},"json_text":{"parameter":{"phone_num":…,"page":1}}}
     */
    private void getGrowthRecord(int thePage) {
        // Hidden for every new request. parseJson or the error callback shows it again when there
        // is nothing to show.
        tvNoData.setVisibility(View.GONE);
        // Pre-increment, so the first request carries 1. A refresh sent while a page load is
        // pending makes the older callbacks return early. mRequesting then stays true until the
        // newer request answers.
        final int seq = ++mRequestSeq;
        mRequesting = true;
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", js.getString("account"));
            ocookie.put("userflag", js.getString("userflag"));
            person.put("phone_num", mLoginData.getPhoneNum());
            person.put("page", thePage);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = Config.WEB_URL + Config.GET_ALL_RECORD_DATA;
        JsonRequest<JSONObject> jsonRequest = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST, url, userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // Stale answers return before mRequesting is cleared, so the flag keeps
                        // tracking only the newest request.
                        if (seq != mRequestSeq) {
                            return;
                        }
                        mRequesting = false;
                        parseJson(jsonObject);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (seq != mRequestSeq) {
                            return;
                        }
                        mRequesting = false;
                        // A failed page n (n > 1) moves back to n - 1, so the next pull-up retries
                        // n. A failed page 1 stays at 1.
                        if (indexPage > 1) {
                            indexPage--;
                        }
                        // Shown on any failure of the latest request, even when rows from earlier
                        // pages are still listed.
                        tvNoData.setVisibility(View.VISIBLE);
                    }
                });
        addRequestQueue(jsonRequest);
    }

    /**
     * "0000" → data.file_list [{username, student, time, text, picUrl}]; page 1 replaces the list,
     * later pages add to it. "0704": no more records.
     */
    private void parseJson(JSONObject jsonObject) {
        try {
            JSONObject result = jsonObject.optJSONObject("result");
            String code = result.getString("code");
            if ("0000".equals(code)) {
                JSONArray jsonArray = result.getJSONObject("data").getJSONArray("file_list");
                List<GrowthRecord> list = new ArrayList<GrowthRecord>();
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    GrowthRecord record = new GrowthRecord();
                    record.username = jsonObj.optString("username");
                    record.student = jsonObj.optString("student");
                    record.time = jsonObj.optString("time");
                    record.text = jsonObj.optString("text");
                    record.picUrl = jsonObj.optString("picUrl");
                    list.add(record);
                }
                // indexPage is read when the answer arrives. The sequence check ensures this is
                // the page that was asked for, so a refresh clears the old rows only once its page
                // 1 is in hand.
                if (indexPage == 1) {
                    mAdapter.records.clear();
                }
                mAdapter.records.addAll(list);
                mAdapter.notifyDataSetChanged();
            } else if ("0704".equals(code)) {
                // Going past the last page undoes the step. For example, with 3 pages, a pull-up
                // asks for page 4, gets "0704", and indexPage returns to 3.
                indexPage--;
                ToastUtil.showMessage("没有更多了");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after every parsed answer, whatever the code, so an empty adapter always ends with
        // the no-data text visible.
        if (mAdapter.getCount() == 0) {
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // The refresh spinner is dismissed immediately. The old rows stay on screen until the page
        // 1 answer replaces them.
        rlGrowthRecord.setRefreshing(false);
        indexPage = 1;
        getGrowthRecord(indexPage);
    }

    /** 一条成长记录 */
    static class GrowthRecord {
        String username;
        String student;
        String time;
        String text;
        String picUrl;
    }

    private class GrowthRecordAdapter extends BaseAdapter {
        /**
         * Owned by the adapter but edited directly by parseJson, which calls notifyDataSetChanged
         * afterwards.
         */
        List<GrowthRecord> records = new ArrayList<GrowthRecord>();

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Every text and the image visibility are set on each call, so a
            // reused row never keeps another record's values.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_growth_record, parent, false);
            }
            GrowthRecord record = records.get(position);
            ((TextView) convertView.findViewById(R.id.tv_growth_name)).setText(record.username);
            ((TextView) convertView.findViewById(R.id.tv_growth_student)).setText(record.student);
            ((TextView) convertView.findViewById(R.id.tv_growth_time)).setText(record.time);
            ((TextView) convertView.findViewById(R.id.tv_growth_text)).setText(record.text);
            ImageView ivPic = (ImageView) convertView.findViewById(R.id.iv_growth_pic);
            // An empty picUrl, which is also what a missing key yields, hides the picture. Any
            // other value is loaded by ImageLoader into the row's view.
            if (record.picUrl.length() == 0) {
                ivPic.setVisibility(View.GONE);
            } else {
                ivPic.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(record.picUrl, ivPic);
            }
            return convertView;
        }
    }
}
