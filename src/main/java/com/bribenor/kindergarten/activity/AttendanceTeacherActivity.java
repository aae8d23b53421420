/*
 * Shows one day's attendance for the logged-in user in three expandable lists: leave, morning
 * check and afternoon check. It starts at today and lets the user step back one day at a time,
 * then forward again but never past today. Each day change builds a zero-padded yyyy-MM-dd string
 * and passes it to getStuAttendanceInfo, which POSTs it with the account, userflag and phone from
 * the stored login data. The response goes to parseJson, which rebuilds the three group lists and
 * refreshes their adapters. The shown day is held as changeDays, the number of days before today,
 * together with year_c, month_c and day_c, which every step overwrites.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.adapder.AttendanceAMAdapter;
import com.bribenor.kindergarten.adapder.AttendanceGroupAdapter;
import com.bribenor.kindergarten.adapder.AttendancePMAdapter;
import com.bribenor.kindergarten.bean.AttendanceGroupBean;
import com.bribenor.kindergarten.bean.ChildBean;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.utils.VolleyJsonUtil;
import com.bribenor.kindergarten.utils.calendar.CalendarAdapter;
import com.bribenor.kindergarten.utils.calendar.SpecialCalendar;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师考勤
 */
public class AttendanceTeacherActivity extends AbstractActivity implements View.OnClickListener {

    private TextView mTitle;
    private LinearLayout mBackButton;
    private LinearLayout btn_prev_month, btn_next_month;

    private ExpandableListView elvLeave;
    private ExpandableListView elvAm;
    private ExpandableListView elvPm;
    private LoginData mLoginData;
    /**
     * Group lists filled by parseJson, one group per key of the matching "leave", "AMcheck" or
     * "PMcheck" object in the response; onCreate creates them before initView sends the first
     * request.
     */
    private List<AttendanceGroupBean> leaveBean;
    private List<AttendanceGroupBean> amBean;
    private List<AttendanceGroupBean> pmBean;
    private AttendanceGroupAdapter mLeaveAdapter;
    private AttendanceAMAdapter mAMAdapter;
    private AttendancePMAdapter mPMAdapter;
    private String grades;
    private ListView mGrade;
    private PopupWindow popupWindow;
    private CalendarAdapter calV = null;
    private TextView tv_week = null;

    private SpecialCalendar sc = null;

    private boolean isLeapyear = false; // 是否为闰年
    private int daysOfMonth = 0; // 某月的天数

    private String currentDate = "";
    /**
     * How many days before today the shown day is; 0 means today, and it never goes below 0
     * because the forward button only decrements while it is positive.
     */
    private int changeDays = 0;
    private Date date = new Date();  //转化时间为String类型
    /**
     * Pattern "yyyy-M-d" gives an unpadded month and day, so the fifth of March prints its last
     * two parts as "3" and "5"; they are padded before any request is sent.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
    private String changeDay;


    private TextView topText;  // 显示当前年列
    private String year_c;
    private String month_c;
    private String day_c;
    private String timeStr;


    /**
     * Field initializers run before this body, so date and sdf are already set here; currentDate
     * stays fixed at construction, while the day parts split from it are later overwritten by each
     * step.
     */
    public AttendanceTeacherActivity() {
        this.currentDate = sdf.format(date);//当期日期
        this.changeDay = currentDate.toString();//需要更改的时间
        this.year_c = currentDate.split("-")[0];//当前年份
        this.month_c = currentDate.split("-")[1];//当前月份
        this.day_c = currentDate.split("-")[2];//当前天数
        this.timeStr = year_c + "年" + month_c + "月" + day_c + "日";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_teacher);

        leaveBean = new ArrayList<>();
        amBean = new ArrayList<>();
        pmBean = new ArrayList<>();

        initView();
    }

    public void initView() {
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText("考勤");

        mBackButton = (LinearLayout) findViewById(R.id.back);
        mBackButton.setOnClickListener(this);

        btn_prev_month = (LinearLayout) findViewById(R.id.btn_prev_month);
        btn_next_month = (LinearLayout) findViewById(R.id.btn_next_month);

        btn_prev_month.setOnClickListener(this);
        btn_next_month.setOnClickListener(this);

        elvLeave = (ExpandableListView) findViewById(R.id.elv_leave_list);
        elvAm = (ExpandableListView) findViewById(R.id.elv_am_list);
        elvPm = (ExpandableListView) findViewById(R.id.elv_pm_list);

        mLeaveAdapter = new AttendanceGroupAdapter(this);
        mAMAdapter = new AttendanceAMAdapter(this);
        mPMAdapter = new AttendancePMAdapter(this);

        elvLeave.setAdapter(mLeaveAdapter);
        elvLeave.setGroupIndicator(null);
        elvAm.setAdapter(mAMAdapter);
        elvAm.setGroupIndicator(null);
        elvPm.setAdapter(mPMAdapter);
        elvPm.setGroupIndicator(null);

        topText = (TextView) findViewById(R.id.tv_month);
        topText.setText(currentDate); //显示当前时间
        tv_week = (TextView) findViewById(R.id.tv_title_week);
        tv_week.setVisibility(View.VISIBLE);
        tv_week.setText(getWeek(topText.toString().trim()));

        // Pads single digits so the request time is always yyyy-MM-dd, e.g. month "3" and day "5"
        // become "03" and "05".
        if (month_c.length() == 1) {
            month_c = "0" + month_c;
        }
        if (day_c.length() == 1) {
            day_c = "0" + day_c;
        }
        LogUtil.i("下一天的天数--->" + year_c + "-" + month_c + "-" + day_c);
        getStuAttendanceInfo(year_c + "-" + month_c + "-" + day_c);
    }

    /**
     * Builds the body
     * {"cookies":{"account","userflag"},"json_text":{"parameter":{"time","phone"}}} and posts it
     * to the check_RecordQuery endpoint. A successful response goes to parseJson; any Volley error
     * shows a short toast.
     */
    private void getStuAttendanceInfo(String inttime) {
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();

        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();

        try {
            // The login data's title must hold a JSON object with account and userflag; getString
            // throws if either is absent. That exception only prints a stack trace, and the
            // request is still queued with whatever fields were filled before it.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phoneNum = mLoginData.getPhoneNum();

            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);

            person.put("time", inttime);
            person.put("phone", phoneNum);

            userInfo.put("parameter", person);

            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            Log.i("------", "----查询单个班级的信息---jsonObject---" + userMessge);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Config.WEB_URL + "check_RecordQuery";
        Log.i("------", "----查询单个班级的请求地址---url---" + url);
        JsonRequest jsonRequest = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The response object is serialized here and parsed again inside parseJson.
                String jsonStr = jsonObject.toString();
                parseJson(jsonStr);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showShort(AttendanceTeacherActivity.this, "暂时没有获取到信息");
            }
        });
        addRequestQueue(jsonRequest);
    }

    /**
     * Only code "0000" touches the lists. All three are cleared first, so a new day replaces the
     * previous groups rather than adding to them. "0303" (no data) and "0302" (bad parameters)
     * each show a toast, and any other code is ignored.
     */
    private void parseJson(String jsonStr) {
        try {
            LogUtil.i("老师单天信息考勤查询获取消息--->" + jsonStr);
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject result = jsonObject.optJSONObject("result");
            String code = result.getString("code");
            if ("0000".equals(code)) {
                leaveBean.clear();
                amBean.clear();
                pmBean.clear();
                JSONObject data = result.optJSONObject("data");
                JSONObject leave_list = data.optJSONObject("leave");
                JSONObject aMcheck_list = data.optJSONObject("AMcheck");
                JSONObject pMcheck_list = data.optJSONObject("PMcheck");

                {

                    // 迭代器，用来遍历各分组
                    Iterator<String> leave_it = leave_list != null ? leave_list.keys() : new ArrayList<String>().iterator();
                    // A section missing from the data gets an empty iterator, so its adapter is
                    // still handed an empty list and refreshed.
                    Iterator<String> aMcheck_it = aMcheck_list != null ? aMcheck_list.keys() : new ArrayList<String>().iterator();
                    Iterator<String> pMcheck_it = pMcheck_list != null ? pMcheck_list.keys() : new ArrayList<String>().iterator();
                    // Each key becomes a group title, and each element of its array, read as a
                    // string, becomes one ChildBean; e.g. {"A":["x","y"]} yields group "A" with
                    // two children.
                    while (leave_it.hasNext()) {
                        String key = leave_it.next();
                        JSONArray array = leave_list.optJSONArray(key);//数据
                        List<ChildBean> childLeaveList = new ArrayList<>();
                        int lenA = array.length();
                        for (int i = 0; i < lenA; i++) {
                            System.out.println("array---value:" + array.optString(i));
                            ChildBean childBean = new ChildBean(array.optString(i));
                            childLeaveList.add(childBean);
                        }
                        AttendanceGroupBean agbLeave = new AttendanceGroupBean(key, childLeaveList);
                        leaveBean.add(agbLeave);
                    }
                    // Each adapter is given its list and refreshed as soon as its own section is
                    // built, before the next section is parsed.
                    mLeaveAdapter.setGroupLists(leaveBean);
                    mLeaveAdapter.notifyDataSetChanged();
                    // Same conversion as the leave section, for the morning check groups.
                    while (aMcheck_it.hasNext()) {
                        String aMcheck_key = aMcheck_it.next();
                        JSONArray aMcheck_array = aMcheck_list.optJSONArray(aMcheck_key);
                        List<ChildBean> childAMList = new ArrayList<>();
                        int lenA = aMcheck_array.length();
                        for (int j = 0; j < lenA; j++) {
                            System.out.println("aMcheck_array---value:" + aMcheck_array.optString(j));
                            ChildBean childBean = new ChildBean(aMcheck_array.optString(j));
                            childAMList.add(childBean);
                        }
                        AttendanceGroupBean agbAM = new AttendanceGroupBean(aMcheck_key, childAMList);
                        amBean.add(agbAM);
                    }
                    mAMAdapter.setGroupLists(amBean);
                    mAMAdapter.notifyDataSetChanged();
                    // Same conversion again, for the afternoon check groups.
                    while (pMcheck_it.hasNext()) {
                        String pMcheck_key = pMcheck_it.next();
                        JSONArray pMcheck_array = pMcheck_list.optJSONArray(pMcheck_key);
                        List<ChildBean> childPMList = new ArrayList<>();
                        int lenA = pMcheck_array.length();
                        for (int k = 0; k < lenA; k++) {
                            System.out.println("pMcheck_array---value:" + pMcheck_array.optString(k));
                            ChildBean childBean = new ChildBean(pMcheck_array.optString(k));
                            childPMList.add(childBean);
                        }
                        AttendanceGroupBean agbPM = new AttendanceGroupBean(pMcheck_key, childPMList);
                        pmBean.add(agbPM);
                    }
                    mPMAdapter.setGroupLists(pmBean);
                    mPMAdapter.notifyDataSetChanged();
                }
            } else if ("0303".equals(code)) {
                ToastUtil.showShort(this, "暂时没有查询到数据!");
            } else if ("0302".equals(code)) {
                ToastUtil.showShort(this, "参数不正确");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int year = t.year;
        int lastmonth = t.month + 1;
        int day = t.monthDay;
        String s = year + "年" + lastmonth + "月" + day + "日";
        // Both day buttons turn changeDays into a date through getChangeTime, update the date and
        // weekday labels, pad the parts and request that day; the back button finishes the
        // activity.
        switch (v.getId()) {//根据点击不同的年月进行相应的设计
            case R.id.btn_prev_month: {
                LogUtil.i("今天----" + currentDate);
                // Incrementing before computing means the first press from today (0 to 1) shows
                // yesterday.
                changeDays++;
                LogUtil.i("更改的日期数量----" + changeDays);
                String prevDays = sdf.format(getChangeTime(changeDays));
                LogUtil.i("上一天的日期为----" + prevDays);
                topText.setText(prevDays);
                // The weekday is read from the label text, which holds the unpadded sdf output.
                tv_week.setText(getWeek(topText.getText().toString().trim()));
                year_c = prevDays.split("-")[0];//当前年份
                month_c = prevDays.split("-")[1];//当前月份
                day_c = prevDays.split("-")[2];//当前天数

                if (month_c.length() == 1) {
                    month_c = "0" + month_c;
                }
                if (day_c.length() == 1) {
                    day_c = "0" + day_c;
                }
                LogUtil.i("上一天--->" + year_c + "-" + month_c + "-" + day_c);
                getStuAttendanceInfo(year_c + "-" + month_c + "-" + day_c);
            }
            break;
            case R.id.btn_next_month: {
                // At changeDays 0 the shown day is already today, so a further forward press only
                // toasts; at 1 it drops to 0 and reloads today.
                if (changeDays > 0) {
                    changeDays--;
                    LogUtil.i("今天----" + currentDate);
                    LogUtil.i("下一天的日期数量----" + changeDays);
                    String nextDays = sdf.format(getChangeTime(changeDays));
                    LogUtil.i("下一天的日期为----" + nextDays);
                    topText.setText(nextDays);
                    tv_week.setText(getWeek(topText.getText().toString().trim()));

                    year_c = nextDays.split("-")[0];//当前年份
                    month_c = nextDays.split("-")[1];//当前月份
                    day_c = nextDays.split("-")[2];//当前天数
                    if (month_c.length() == 1) {
                        month_c = "0" + month_c;
                    }
                    if (day_c.length() == 1) {
                        day_c = "0" + day_c;
                    }
                    LogUtil.i("下一天的天数--->" + year_c + "-" + month_c + "-" + day_c);
                    getStuAttendanceInfo(year_c + "-" + month_c + "-" + day_c);
                } else {
                    ToastUtil.showShort(this, "不能查询未来的哟");
                }
            }
            break;
            case R.id.back:
                finish();
                break;
        }
    }

    //获取星期的方法
    private String getWeek(String pTime) {

        String Week = "";

        // Unpadded text such as a month of "3" still parses with this pattern, because numeric
        // fields accept fewer digits when parsing. On a ParseException the calendar keeps the
        // current time, so today's weekday is returned.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(format.parse(pTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so exactly one of these checks
        // matches.
        if (c.get(Calendar.DAY_OF_WEEK) == 1) {
            Week += "星期天";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 2) {
            Week += "星期一";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 3) {
            Week += "星期二";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 4) {
            Week += "星期三";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 5) {
            Week += "星期四";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 6) {
            Week += "星期五";
        }

        if (c.get(Calendar.DAY_OF_WEEK) == 7) {
            Week += "星期六";
        }
        return Week;
    }

    //获取从今天往前推days天的时间
    public long getChangeTime(int days) {
        Calendar c = Calendar.getInstance();
        // Counts back from the clock at call time, not from currentDate. The calendar is lenient,
        // so a day number below 1 rolls into the previous month: on March 1 of a non-leap year,
        // days = 2 sets day -1, which gives February 27.
        c.set(Calendar.DATE, c.get(Calendar.DATE) - days);
        return c.getTimeInMillis();
    }

    /**
     * Creates a new SpecialCalendar on each call, and besides returning the day count leaves it
     * and the leap-year flag in daysOfMonth and isLeapyear.
     */
    private int getMonthCount(int year, int month) { //获取一个月中总的天数
        sc = new SpecialCalendar();
        isLeapyear = sc.isLeapYear(year);
        daysOfMonth = sc.getDaysOfMonth(isLeapyear, month);
        return daysOfMonth;
    }

}
