/*
 * Shows the signed-in user's attendance counts for one month at a time. The month starts at the
 * current one and is stepped back or forward by the buttons. changeMonths is the state everything
 * shares. onClick moves it, showMonth turns it into a first-to-last-day date range and resets the
 * counters, and getMonthInfo posts that range. The response fills the counters only if
 * changeMonths has not moved since the request was sent. The next-month button never moves past
 * the current month.
 */
package com.bribenor.kindergarten.activity;

import android.os.Bundle;
import android.view.View;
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
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史考勤: the teacher's own attendance (出勤 / 请假 / 缺勤 days) month by month, from this month back.
 * The teacher signs in with stuid "0" (AttendanceActivity), so the month query uses stuid "0" too.
 */
public class ActivityAttendanceHistory extends AbstractActivity implements View.OnClickListener {

    private TextView topText;
    private TextView tv_attendance_count, tv_outwork_count, tv_leave_count;
    private LoginData mLoginData;

    /**
     * 0 means the current month. It only grows through the previous-month button, and it only
     * shrinks while above 0, so it is never negative.
     */
    private int changeMonths = 0; // 往前的月数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_history);
        // Read once per screen. getTitle() holds a JSON object whose account and userflag become
        // the cookies of each month query.
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();

        ((TextView) findViewById(R.id.title)).setText("历史考勤");
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_prev_month).setOnClickListener(this);
        findViewById(R.id.btn_next_month).setOnClickListener(this);
        topText = (TextView) findViewById(R.id.tv_month);
        tv_attendance_count = (TextView) findViewById(R.id.tv_attendance_count);
        tv_outwork_count = (TextView) findViewById(R.id.tv_outwork_count);
        tv_leave_count = (TextView) findViewById(R.id.tv_leave_count);

        showMonth();
    }

    /** 显示并查询 changeMonths 个月以前的那个月 */
    private void showMonth() {
        Calendar c = Calendar.getInstance();
        // The month arithmetic starts from the 1st, so the calendar always lands on the first day
        // of the target month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Months borrow from the year. For example, January 2024 with changeMonths 2 becomes
        // November 2023.
        c.add(Calendar.MONTH, -changeMonths);
        int year_c = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to get 1 to 12 for display and for the
        // query.
        int month_c = c.get(Calendar.MONTH) + 1;
        topText.setText(year_c + "年" + month_c + "月");
        // Counters go back to "0" at once, so the previous month's figures never show under the
        // new month's heading. They stay "0" if the request fails or returns a non-"0000" code.
        tv_attendance_count.setText("0");
        tv_outwork_count.setText("0");
        tv_leave_count.setText("0");

        // Zero-pads the month. For February 2024 the range is "2024-02-01" to "2024-02-29",
        // because getActualMaximum gives the real length of that month, leap years included.
        String month = month_c > 9 ? "" + month_c : "0" + month_c;
        getMonthInfo(year_c + "-" + month + "-01", year_c + "-" + month + "-" + c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /**
     * 月份查询: {"parameter":{"inttime":"yyyy-MM-01","outtime":"yyyy-MM-<last>","name":phone,"stuid":"0"}}
     */
    private void getMonthInfo(String inttime, String outtime) {
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            // A JSONException in this block is only printed. The request is still sent, with
            // whatever fields were put before the failure.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", js.getString("account"));
            ocookie.put("userflag", js.getString("userflag"));
            person.put("inttime", inttime);
            person.put("outtime", outtime);
            person.put("name", mLoginData.getPhoneNum());
            person.put("stuid", "0");
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Snapshot of the month this request is for. If the user taps previous twice quickly, the
        // first answer arrives with changeMonths already changed, and it is dropped at the check
        // below instead of overwriting the newer month.
        final int requestMonths = changeMonths;
        String url = Config.WEB_URL + Config.ATTENDANCE_MONTH;
        JsonRequest<JSONObject> jsonRequest = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST, url, userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (requestMonths == changeMonths) {
                            parseJson(jsonObject);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The error toast is not filtered by month, so a failure of an older
                        // request still shows it. The counters keep their "0".
                        ToastUtil.showShort(ActivityAttendanceHistory.this, "暂时没有获取到信息");
                    }
                });
        addRequestQueue(jsonRequest);
    }

    /** "0000" → data.type {chuqin, qinjia, queqin} */
    private void parseJson(JSONObject jsonObject) {
        try {
            JSONObject result = jsonObject.getJSONObject("result");
            String code = result.getString("code");
            // Only code "0000" fills the counters. Any other code shows a toast and leaves the
            // zeros set by showMonth.
            if ("0000".equals(code)) {
                JSONObject type = result.getJSONObject("data").getJSONObject("type");
                // chuqin goes to the attendance counter, qinjia to the leave counter and queqin to
                // tv_outwork_count.
                tv_attendance_count.setText(type.getString("chuqin"));
                tv_leave_count.setText(type.getString("qinjia"));
                tv_outwork_count.setText(type.getString("queqin"));
            } else {
                ToastUtil.showShort(this, "暂时没有查询到数据!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showShort(this, "暂时没有获取到信息");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_prev_month:
                // There is no lower bound, so the user can keep stepping into earlier months.
                changeMonths += 1;
                showMonth();
                break;
            case R.id.btn_next_month:
                // Going forward stops at the current month (changeMonths 0). Past that point only
                // a toast is shown and no request is sent.
                if (changeMonths > 0) {
                    changeMonths -= 1;
                    showMonth();
                } else {
                    ToastUtil.showShort(this, "不能查询未来的哟");
                }
                break;
        }
    }
}
