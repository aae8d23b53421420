/*
 * Shows a parent one child's attendance for the current day and month, and lets the parent record
 * that child's arrival at school. The child list comes from stored login data and fills a name
 * spinner. Each selection resets both status buttons and sends two JSON POST requests: one for
 * today's in/out times, one for month totals. Their callbacks update the buttons and counters. A
 * per-child "last check-in date" string is kept in shared preferences. It is written when the
 * daily query reports an arrival or a check-in succeeds, and read to block a second check-in that
 * day.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.utils.calendar.SpecialCalendar;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.view.CustomDialog;
import com.bribenor.kindergarten.yuntongxun.common.dialog.ECAlertDialog;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *家长-考勤
 */
public class ActivityParentAttendance extends AbstractActivity implements View.OnClickListener {
    private LinearLayout mBackButton;
    private TextView mTitle;
    private TextView mTextView;
    private ListView mGrade;
    private PopupWindow popupWindow;

    /**
     * Selected child (by display name) and the chosen pick-up mode; the mode is sent with a
     * check-in as the selected item object.
     */
    private Spinner spinner_parent_baby, spinner_parent_way;
    /**
     * The arrival button accepts clicks; its text and background show either the default prompt or
     * the recorded time.
     */
    private TextView tv_attendance_in,
            tv_attendance_out;
    private TextView tv_unit1, tv_unit2, tv_unit3; // 天数的单位
    private LinearLayout btn_prev_month;
    private LinearLayout btn_next_month;
    private TextView topText;
    /**
     * Refreshed from the shared preferences before every request, so each call uses the latest
     * stored login.
     */
    private LoginData mLoginData;
    /**
     * Id and class of the child last picked in the name spinner, or of the child whose check-in
     * just succeeded.
     */
    private String theStuID;
    private String theStuGrade;
    private String grades;
    private TextView tv_attendance_count, tv_outwork_count, tv_leave_count;
    /**
     * Three parallel lists filled in the same loop, so one spinner position indexes the name, id
     * and class of the same child.
     */
    List<String> nameList = new ArrayList<String>();
    List<String> stuIdList = new ArrayList<String>();
    List<String> grade_list = new ArrayList<String>();
    // 年月日
    private TextView tv_week = null;
    /**
     * Today's date formatted by sdf without zero padding, and the source for year_c, month_c and
     * day_c.
     */
    private String currentDate = "";
    private SpecialCalendar sc = null;
    private boolean isLeapyear = false; // 是否为闰年
    private int daysOfMonth = 0; // 某月的天数
    /**
     * Current year, 1-based month and day, set once when the activity is constructed; all monthly
     * queries use this month.
     */
    private int year_c = 0;
    private int month_c = 0;
    private int day_c = 0;
    private Date date = new Date();//当前时间
    /**
     * The single "M" and "d" produce no leading zero, so the month and day split out of
     * currentDate can be parsed as plain ints.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");//设置日期格式
    /**
     * Marker stored per child after a check-in, in the form year年month月day日; onClick rebuilds the
     * same form to compare against it.
     */
    private String timeStr;

    //签到相关
    ECAlertDialog goSchooleAlert, goHomeAlert;

    {
        // Runs before the constructor body, so the date fields are ready before onCreate.
        // Splitting on "-" gives year, month and day at indexes 0, 1 and 2.
        currentDate = sdf.format(date); // 当期日期
        year_c = Integer.parseInt(currentDate.split("-")[0]);
        month_c = Integer.parseInt(currentDate.split("-")[1]);
        day_c = Integer.parseInt(currentDate.split("-")[2]);
        timeStr = year_c + "年" + month_c + "月" + day_c + "日";

    }

    /**
     * The order below matters. Views must be bound before the default button styles are applied,
     * and the spinners need their adapters before any selection callback can fire.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_attendance);

        initView();
        // Puts both buttons in their default look until a query result arrives.
        setToSchoolDefault();
        setOutSchoolDefault();
        initSpinnerSelect();


    }


    /**
     * 最近一次签到不是今天时恢复默认状态
     */
    private void judgeState() {
        // Uses the selected spinner item as the preferences key. If the stored date is not today's
        // marker, both buttons go back to their defaults.
        if (!timeStr.equals(SmartKindApplication.getInstance().getSharedPreferences().getParentQianDao("" + spinner_parent_baby.getSelectedItem()))) {
            setToSchoolDefault();
            setOutSchoolDefault();

        }
    }


    /**
     * Binds the views, registers this activity as the click listener for back, arrival and
     * departure, and hides the month navigation so only today is shown.
     */
    public void initView() {
        goSchooleAlert = new ECAlertDialog(this);
        goHomeAlert = new ECAlertDialog(this);


        tv_attendance_in = (TextView) findViewById(R.id.tv_attendance_parent_in);
        tv_attendance_out = (TextView) findViewById(R.id.tv_attendance_parent_out);
        mTitle = (TextView) findViewById(R.id.title);

        spinner_parent_baby = (Spinner) findViewById(R.id.spinner_parent_baby);
        spinner_parent_way = (Spinner) findViewById(R.id.spinner_parent_way);

        mBackButton = (LinearLayout) findViewById(R.id.back);
        mBackButton.setOnClickListener(this);

        tv_attendance_in.setOnClickListener(this);
        tv_attendance_out.setOnClickListener(this);

        tv_unit1 = (TextView) findViewById(R.id.tv_unit1);
        tv_unit2 = (TextView) findViewById(R.id.tv_unit2);
        tv_unit3 = (TextView) findViewById(R.id.tv_unit3);
        tv_unit1.setText("天");
        tv_unit2.setText("天");
        tv_unit3.setText("天");

        btn_prev_month = (LinearLayout) findViewById(R.id.btn_prev_month);
        btn_next_month = (LinearLayout) findViewById(R.id.btn_next_month);
        btn_prev_month.setVisibility(View.GONE);
        btn_next_month.setVisibility(View.GONE);

        // 获得当天日期str
        topText = (TextView) findViewById(R.id.tv_month);
        // Shows today's date as currentDate, without zero padding.
        topText.setText(currentDate);
        //获取当天 星期
        tv_week = (TextView) findViewById(R.id.tv_title_week);
        tv_week.setVisibility(View.VISIBLE);
        // getWeek falls back to the current time when its argument does not parse, so the label
        // shows a weekday in either case.
        tv_week.setText(getWeek(topText.toString().trim()));

        tv_attendance_count = (TextView) findViewById(R.id.tv_attendance_count);
        tv_outwork_count = (TextView) findViewById(R.id.tv_outwork_count);
        tv_leave_count = (TextView) findViewById(R.id.tv_leave_count);


    }

    /**
     * Builds the child list and both spinners, then wires their selection listeners. Selecting a
     * child triggers the daily and monthly queries for that child.
     */
    private void initSpinnerSelect() {

        // 获取登录时保存的学生列表（班级、ID、姓名）
        String jsonStudent = "";
        // A default of "" is passed. If nothing was stored under "stud_list", the JSONArray
        // constructor throws and the lists stay empty.
        Object studList = SPUtils.get(this, "stud_list", jsonStudent);

        JSONArray jsonstud;
        try {
            // Each element must have "grade", "id" and "name". A missing key throws before any add
            // for that element, so the lists stay aligned. Earlier elements are kept.
            jsonstud = new JSONArray(studList.toString());
            for (int i = 0; i < jsonstud.length(); i++) {
                // 得到第i个jsonobject对象
                JSONObject jsonObj = jsonstud.getJSONObject(i);
                String studgrade = jsonObj.getString("grade");
                String student_id = jsonObj.getString("id");
                String student_name = jsonObj.getString("name");
                Log.i("--------", "-------学生班级---" + studgrade);
                Log.i("--------", "-------学生ID---" + student_id);
                Log.i("--------", "-------学生姓名---" + student_name);
                nameList.add(student_name);
                stuIdList.add(student_id);
                grade_list.add(studgrade);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(" nameList----",nameList+" tiaoshu:"+nameList.size());


        // The adapter is backed by nameList itself, so spinner positions match the indexes of
        // stuIdList and grade_list.
        ArrayAdapter<String> stuNameAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, nameList);
        spinner_parent_baby.setAdapter(stuNameAdapter);

        // Fixed choices for pick-up mode: school bus or own pick-up. The selected string is sent
        // as "way" in a check-in.
        String[] sendWayArr = {"校车接送", "自己接送"};
        ArrayAdapter<String> sendWayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sendWayArr);
        spinner_parent_way.setAdapter(sendWayAdapter);

        // Fires for the initial selection after the adapter is set, and again on every change.
        // Each time it resets the buttons and queries both today's record and the month totals for
        // the chosen child.
        spinner_parent_baby.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Looks up id and class by the spinner position, which relies on the parallel
                // lists built above.
                theStuID = stuIdList.get(spinner_parent_baby.getSelectedItemPosition());
                theStuGrade = grade_list.get(spinner_parent_baby.getSelectedItemPosition());

                mTitle.setText(spinner_parent_baby.getSelectedItem().toString());

                LogUtil.i("查看姓名和ID是否一致----","学生姓名"+spinner_parent_baby.getSelectedItem()+"\n对应学生ID:"+theStuID+"\n对应学生班级:"+theStuGrade);


                LogUtil.i("接送方式" + spinner_parent_way.getSelectedItem());
                // Clears any previous child's times before the asynchronous reply for this child
                // arrives.
                setOutSchoolDefault();
                setToSchoolDefault();

                //查询相关考勤情况
                getStuAttendanceInfo(theStuGrade, theStuID);


                //公共 月调用这个接口

                if (month_c > 9) {
                    // The query range ends on the month's last day. For months 10 to 12 the month
                    // is used as is; for example, month 11 gives year-11-30 when the month has 30
                    // days.
                    getStuMonthInfo(year_c + "-" + month_c + "-" + getMonthCount(year_c, month_c), theStuID);
                } else {
                    // Months 1 to 9 get a leading zero. For month 3 with 31 days this builds
                    // year-03-31, matching the zero-padded first day built in getStuMonthInfo.
                    getStuMonthInfo(year_c + "-0" + month_c + "-" + getMonthCount(year_c, month_c), theStuID);
                }


            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getApplicationContext(), "没有改变的处理", Toast.LENGTH_LONG).show();

            }
        });


        // Changing the pick-up mode only logs the current child and mode. The mode is read again
        // when a check-in is sent.
        spinner_parent_way.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String stuId = stuIdList.get(spinner_parent_baby.getSelectedItemPosition());
                String stuGrade = grade_list.get(spinner_parent_baby.getSelectedItemPosition());
                LogUtil.i("查看姓名和ID是否一致----","学生姓名"+spinner_parent_baby.getSelectedItem()+"\n对应学生ID:"+stuId+"\n对应学生班级:"+stuGrade);
                LogUtil.i("接送方式" + spinner_parent_way.getSelectedItem());
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getApplicationContext(), "没有改变的处理", Toast.LENGTH_LONG).show();
            }
        });

        // Runs after the adapters are set. It resets the buttons when the selected child's stored
        // marker is not today's.
        judgeState();

    }

    /**
     * 查询具体的接送时间
     */
    private void getStuAttendanceInfo(final String selectedGrade, final String selectedStuID) {
        // Format used for the "inttime" parameter, zero-padded unlike sdf.
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        System.out.print(dateFormater.format(date));
        // Reads the login record; its title is parsed as JSON to get the account and userflag sent
        // as cookies.
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();    //先从登录成功的信息获取cookie
        //第一层
        JSONObject userInfo = new JSONObject();
        //第二层
        JSONObject userMessge = new JSONObject();
        //第三层
        JSONObject person = new JSONObject();
        try {
            // If this parse or any put throws, the exception is only printed and the request is
            // still sent with whatever was built so far.
            JSONObject js = new JSONObject(mLoginData.getTitle());    //先从登录成功的信息获取cookie
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phoneNum = mLoginData.getPhoneNum();

            //cookie
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            //parameter
            person.put("inttime", dateFormater.format(date));
            // Request shape: cookies {account, userflag} and json_text {parameter {inttime, grade,
            // name, stuid}}. The parent's phone number goes in "name".
            person.put("grade", selectedGrade);
            person.put("name", phoneNum);
            person.put("stuid", selectedStuID);

            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);

            Log.i("------", "----查询单个学生的信息---jsonObject---" + person);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The endpoint name is appended to the base URL from Config.
        final String url = Config.WEB_URL + "check_patriarcheck";
        Log.i("------", "----查询单个学生的请求地址---url---" + url);
        // Volley calls the listeners on the main thread, so the response handler can update views
        // directly.
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {


            @Override
            public void onResponse(JSONObject jsonObject) {
                String jsonStr = jsonObject.toString();
                // The reply object is turned back into a string and parsed in parseJson.
                parseJson(jsonStr);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showShort(ActivityParentAttendance.this, "failed");
            }
        }) {
            // Adds JSON Accept and Content-Type headers to this request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // Hands the request to the queue provided by the base activity.
        addRequestQueue(jsonRequest);
    }

    /**
     * 解析具体的接送地址 具体的时间
     *
     * @param jsonStr
     */
    private void parseJson(String jsonStr) {
        try {
            LogUtil.i("单个学生信息考勤查询获取消息--->" + jsonStr);
            JSONObject replyJSON = new JSONObject(jsonStr);
            // "result" is read with getString and parsed again, so it may arrive as a nested
            // object or as a JSON string. "data" is parsed before the code is checked, so a reply
            // without "data" ends in the catch with a "failed" toast.
            String result = replyJSON.getString("result");

            JSONObject date = new JSONObject(result);
            String code = date.getString("code");
            String jsonDate = date.getString("data");
            JSONObject da = new JSONObject(jsonDate);

            // Code "0000" means a record was returned; "0704" and "0302" only show a toast and
            // leave the buttons unchanged.
            if ("0000".equals(code)) {
                LogUtil.i("当前存储的key--->"+spinner_parent_baby.getSelectedItem());
                LogUtil.i("当前存储的value--->"+timeStr);

                // "type" holds an array, and only its first element is read.
                String data_type = da.getString("type");
                JSONArray type_detail = new JSONArray(data_type);
                if(type_detail.length() > 0){
                    String getbackway = "";
                    // "way" is optional; if it is empty, the shown text ends with an empty line
                    // instead of the pick-up mode.
                    if(!type_detail.optJSONObject(0).optString("way").isEmpty()){
                         getbackway = type_detail.getJSONObject(0).getString("way");//校车接送
                    }
                    // A time longer than 10 characters is taken as date plus time. The first 10
                    // characters are the date, so substring(10).trim() keeps the time part of a
                    // value shaped like "yyyy-MM-dd HH:mm". A recorded arrival also stores today's
                    // marker, which blocks another check-in.
                    if(type_detail.optJSONObject(0).optString("inttime").length() > 10){
                        SmartKindApplication.getInstance().getSharedPreferences().saveParentQianDao(spinner_parent_baby.getSelectedItem().toString().trim(),
                                timeStr);
                        String getbacktime = type_detail.getJSONObject(0).getString("inttime");
                        setToSchoolChange("去学校\n"+getbacktime.substring(10).trim()+"\n"+getbackway);
                    }else {
                        setToSchoolDefault();
                    }
                    // Departure follows the same length rule. With no usable departure time, the
                    // button keeps the default "放学时间".
                    if(type_detail.optJSONObject(0).optString("outtime").length() > 10){
                        String gethometime = type_detail.getJSONObject(0).getString("outtime");
                        setToHomeChange("回家\n"+gethometime.substring(10).trim()+"\n"+getbackway);
                    }else {
                        setOutSchoolDefault();
                    }
                }else{
                    // An empty array resets only the arrival button; the departure button was
                    // already reset when the child was selected.
                    setToSchoolDefault();
                }

                ToastUtil.showShort(this, "success");

            } else if ("0704".equals(code)) {
                ToastUtil.showShort(this, "暂时没有查询到数据!");
            } else if ("0302".equals(code)) {
                ToastUtil.showShort(this, "参数不正确");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showShort(this, "failed");
        }
    }

    /**
     * 查询 整个月份的 考勤时间
     */
    private void getStuMonthInfo(String outtime, final String selectedStuID) {
        // Builds the month query. It covers the first day of month_c through the end date passed
        // in as outtime.
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        System.out.print(dateFormater.format(date));

        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();    //先从登录成功的信息获取cookie
        //第一层
        JSONObject userInfo = new JSONObject();
        //第二层
        JSONObject userMessge = new JSONObject();
        //第三层
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());    //先从登录成功的信息获取cookie
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phoneNum = mLoginData.getPhoneNum();

            //cookie
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            //parameter
            if (month_c > 9) {
                // Month 10 to 12 is used as is, and months below 10 get a leading zero. For
                // example, month 3 gives year-03-01.
                person.put("inttime", year_c + "-" + month_c + "-01");

            } else {
                person.put("inttime", year_c + "-0" + month_c + "-01");

            }
            // The end-of-month date comes from the selection listener, already zero-padded the
            // same way.
            person.put("outtime", outtime);
            person.put("name", phoneNum);
            person.put("stuid", selectedStuID);

            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);

            Log.i("------", "----家长获取月份查询---jsonObject---" + person);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The month-summary endpoint. Its reply goes to getmonthInfo, which fills the three
        // counters.
        final String url = Config.WEB_URL + "check_recordquery";
        Log.i("------", "----家长获取月份查询---url---" + url);
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {


            @Override
            public void onResponse(JSONObject jsonObject) {
                String jsonStr = jsonObject.toString();
                getmonthInfo(jsonStr);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showShort(ActivityParentAttendance.this, "failed");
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
        addRequestQueue(jsonRequest);
    }

    /***
     *
     * 月份查询 具体情况
     *  查询整个月的  出勤 旷课 请假情况
     * @param jsonStr
     */
    private void getmonthInfo(String jsonStr) {
        // Parses the month summary. "type" is an object whose "chuqin", "qinjia" and "queqin"
        // strings go straight into the counter views.
        try {
            LogUtil.i("整个月的考勤查询获取消息--->" + jsonStr);
            JSONObject replyJSON = new JSONObject(jsonStr);
            String result = replyJSON.getString("result");

            JSONObject date = new JSONObject(result);
            String code = date.getString("code");
            String jsonDate = date.getString("data");
            JSONObject da = new JSONObject(jsonDate);

            if ("0000".equals(code)) {
                String data_type = da.getString("type");
                // Unlike the daily reply, here "type" is a single object rather than an array.
                JSONObject type_detail = new JSONObject(data_type);

                String chuqinCount = type_detail.getString("chuqin");//出勤
                String qinjiaCount = type_detail.getString("qinjia");//请假
                String queqinCount = type_detail.getString("queqin");//旷课

                // The mapping is chuqin to the attendance counter, queqin to the absence counter
                // and qinjia to the leave counter, each shown in days.
                tv_attendance_count.setText(chuqinCount);
                tv_outwork_count.setText(queqinCount);
                tv_leave_count.setText(qinjiaCount);

                ToastUtil.showShort(this, "今日学生考勤信息成功");

            } else if ("0303".equals(code)) {
                // This endpoint uses "0303" for "no data", while the daily query uses "0704".
                ToastUtil.showShort(this, "暂时没有查询到数据!");
            } else if ("0302".equals(code)) {
                ToastUtil.showShort(this, "参数不正确");
            }
        } catch (JSONException e) {
            // A parse failure here is only printed; no toast is shown and the counters keep their
            // previous values.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Builds today's marker at click time in the same form as timeStr. Time.month is 0-based,
        // hence the +1.
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int lastmonth = t.month+1;
        String str = t.year + "年" + lastmonth + "月" + t.monthDay + "日";
        switch (v.getId()) {
            case R.id.tv_attendance_parent_in:
                // 取出该学生最后一次签到的日期，与当前日期相同则不允许再次签到
                String checkDate = SmartKindApplication.getInstance().getSharedPreferences()
                        .getParentQianDao(spinner_parent_baby.getSelectedItem().toString().trim());

                // A child with no stored marker gets a placeholder that never matches today's
                // marker, so the check-in goes ahead.
                if (checkDate == null){
                    checkDate = "第一次签到";
                }

                LogUtil.i("点击签到查询的key--->"+spinner_parent_baby.getSelectedItem());
                LogUtil.i("以及点击签到获取的时间"+checkDate );

                LogUtil.i("不可签到"+checkDate.equals(str));


                // If the child's marker already equals today's, the check-in is refused before any
                // dialog or request.
                if (checkDate.equals(str)){
                    ToastUtil.showShort(this,spinner_parent_baby.getSelectedItem()+checkDate+"上学已签到!");
                    return;
                }

                // The request is only sent after the parent confirms in this dialog; cancelling
                // just closes it.
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setMessage("确认 " + spinner_parent_baby.getSelectedItem() + " 上学");
                builder.setTitle("提示");
                builder.setPositiveButton(new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        /*
                        去学校签到
                         */
                        attendanceIn();

                    }
                });
                builder.setNegativeButton(new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                builder.create().show();

                break;


            // Closes the screen unless it is already finishing.
            case R.id.back://返回
                if (!isFinishing())
                	finish();
                break;


        }
    }

    /**
     * 到校签到可更改的
     * @param str
     */
    private void setToSchoolChange(String str){
        // Shows a recorded arrival: the given multi-line text in the theme color on the "done"
        // background.
        tv_attendance_in.setText(str);
        tv_attendance_in.setTextColor(getResources().getColor(R.color.zhuti));
        // 设置背景
        tv_attendance_in.setBackground(getResources().getDrawable(R.drawable.parent_over_style));
    }

    /**
     * 回家签到可更改的
     * @param str
     */
    private void setToHomeChange(String str){
        tv_attendance_out.setText(str);
        tv_attendance_out.setTextColor(getResources().getColor(R.color.zhuti));
        // 设置背景
        tv_attendance_out.setBackground(getResources().getDrawable(R.drawable.parent_over_style));
    }

    /**
     * 到校签到默认
     */
    private void setToSchoolDefault(){
        // Restores the arrival button's prompt text, white color and initial background.
        tv_attendance_in.setText("到校签到");
        tv_attendance_in.setTextColor(getResources().getColor(R.color.white));
        // 设置背景
        tv_attendance_in.setBackground(getResources().getDrawable(R.drawable.parent_begin_style));
    }

    /**
     *  放学时间默认
     */
    private void setOutSchoolDefault(){
        // Restores the departure button's default text, color and background.
        tv_attendance_out.setText("放学时间");
        tv_attendance_out.setTextColor(getResources().getColor(R.color.white));
        // 设置背景
        tv_attendance_out.setBackground(getResources().getDrawable(R.drawable.parent_begin_style));
    }

    /**
     * 家长单个学生签到 ，
     */
    private void attendanceIn() {

        // Sends today's check-in for the selected child and pick-up mode. On success it refreshes
        // the daily record and stores today's marker for that child.
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        System.out.print(dateFormater.format(date));
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();

        // Id used only for logging; the request reads the id and class again from the same spinner
        // position.
        String stuId = stuIdList.get(spinner_parent_baby.getSelectedItemPosition());
        LogUtil.i("查看姓名和ID是否一致----","学生姓名"+spinner_parent_baby.getSelectedItem()+"对应学生ID"+stuId);
        LogUtil.i("接送方式" + spinner_parent_way.getSelectedItem());

        JSONObject userInfo = new JSONObject();//第一层
        JSONObject userMessge = new JSONObject();//第二层
        JSONObject person = new JSONObject();//第三层
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());    //先从登录成功的信息获取cookie
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phoneNum = mLoginData.getPhoneNum();
            //cookie
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            //parameter
            person.put("stuid", stuIdList.get(spinner_parent_baby.getSelectedItemPosition()));
            // Request parameters are stuid, grade, cname (the parent's phone number) and way.
            person.put("grade", grade_list.get(spinner_parent_baby.getSelectedItemPosition()));
            person.put("cname", phoneNum);
            // Puts the spinner's selected item object directly into the JSON.
            person.put("way", spinner_parent_way.getSelectedItem());

            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);

            Log.i("------", "----上学签到---jsonObject---" + person);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Check-in endpoint. Only the "code" inside "result" is examined in the reply.
        String url = Config.WEB_URL + "check_incheck";
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                try {
                    LogUtil.i("学生签到获取消息--->" + jsonObject);
                    String result = jsonObject.getString("result");
                    JSONObject data = new JSONObject(result);
                    String code = data.getString("code");
                    // On "0000" the buttons are reset and the daily record is queried again, so
                    // the arrival time shown is the server's. The marker then blocks repeat
                    // check-ins today.
                    if ("0000".equals(code)) {
                        theStuID = stuIdList.get(spinner_parent_baby.getSelectedItemPosition());
                        theStuGrade = grade_list.get(spinner_parent_baby.getSelectedItemPosition());

                        setOutSchoolDefault();
                        setToSchoolDefault();

                        //查询相关考勤情况
                        getStuAttendanceInfo(theStuGrade, theStuID);

                        LogUtil.i("签到得到服务器返回的成功---->"+ spinner_parent_baby.getSelectedItem().toString().trim());
                        LogUtil.i("签到得到服务器返回的日期---->"+timeStr);;
                        // 签到成功后存储当天日期
                        SmartKindApplication.getInstance().getSharedPreferences().saveParentQianDao(
                                spinner_parent_baby.getSelectedItem().toString().trim(),timeStr);

                        ToastUtil.showShort(ActivityParentAttendance.this, "成功");
                    }else if("0202".equals(code)){
                        ToastUtil.showShort(ActivityParentAttendance.this, "今日已签到！");

                    }else {
                        ToastUtil.showShort(ActivityParentAttendance.this, "失败");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showShort(ActivityParentAttendance.this, "签到失败");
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
        addRequestQueue(jsonRequest);
    }


    /**
     * 返回星期几
     *
     * @param
     * @return
     */
    private String getWeek(String pTime) {

        // Returns the Chinese weekday name for a "yyyy-MM-dd" string; each DAY_OF_WEEK value from
        // 1 (Sunday) to 7 matches exactly one branch.
        String Week = "";

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        try {
            // On a ParseException the calendar keeps the current time from getInstance, so today's
            // weekday is returned.
            c.setTime(format.parse(pTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Calendar numbers the days from Sunday = 1 to Saturday = 7.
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


    /**
     * 获取当前日期往前 days 天的时间戳
     *
     * @return
     */
    public long getChangeTime(int days) {

        // Returns the millisecond time "days" days before now, keeping the current time of day.
        Calendar c = Calendar.getInstance();
        // The lenient Calendar normalizes a day below 1 into the previous month. For example, day
        // 3 minus 5 gives day -2, which rolls back to the month before.
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - days);
        return c.getTimeInMillis();
    }

    /**
     * 根据年 月 获取对应的月份 天数
     */
    private int getMonthCount(int year, int month) {
        // Asks SpecialCalendar for the length of the given 1-based month. It also stores sc,
        // isLeapyear and daysOfMonth in fields as a side effect.
        sc = new SpecialCalendar();
        isLeapyear = sc.isLeapYear(year); // 是否为闰年
        daysOfMonth = sc.getDaysOfMonth(isLeapyear, month); // 某月的总天数
        return daysOfMonth;

    }


}
