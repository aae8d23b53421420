/*
 * Lets a parent send an entrust note or a leave request for one of their children and pages
 * through the requests already sent for the selected child. The student list comes from a JSON
 * array in shared preferences and fills a spinner and a parallel id list. Choosing a radio button
 * opens an input panel, and the send button validates it and posts the text and date range.
 * Listing and sending both post a JSON body of cookies plus a "json_text.parameter" object, and
 * the shared page counter decides whether a reply replaces or extends the list.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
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
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.widget.RefreshLayout;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.yuntongxun.common.utils.ToastUtil;
import com.videogo.androidpn.NetworkUtil;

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
 * Handles pull-to-refresh itself through onRefresh and page loading through a listener on the same
 * RefreshLayout, so both paths end in requestParentEntrust.
 */
public class Parent2EntrustLeaveActivity extends AbstractActivity implements
        SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = Parent2EntrustLeaveActivity.class
            .getSimpleName();
    private String mContent;

    /**
     * Holds "L" for a leave request or "E" for an entrust note; it is set in
     * handleSendEntrustRequest from mIsLeaveSelected.
     */
    private String mType;

    /**
     * Set by showSubView when a radio button is checked and read when sending to choose the type
     * code and to decide whether the date fields are checked.
     */
    private boolean mIsLeaveSelected = false;

    private String mPhoneNum;

    /**
     * True while the input panel is open; the back button uses it to close the panel first and
     * only finish the activity on a second press.
     */
    private boolean closeOption = false;

    private Messenger mWebServiceMessenger;

    private TextView mLeaveTextView;

    private LinearLayout mBackView;
    private TextView mTitleTextView;

    private ImageView mSendButtonView;

    private EditText mContentView;

    private RadioButton entrustButton;
    private RadioButton LeaveButton;
    private RadioGroup radioGroup;
    private LinearLayout linearLayout;
    private LoginData mLoginData;

    private Spinner mStudentSpinner;
    private ProgressDialog mWaitRegisterDialog;

    private EditText et_from_year;
    private EditText et_from_month;
    private EditText et_from_day;
    private EditText et_from_hour;

    private EditText et_to_year;
    private EditText et_to_month;
    private EditText et_to_day;
    private EditText et_to_hour;

    private EditText et_total_day;
    private EditText et_total_hour;

    private RefreshLayout rlParentLeave; // 下拉刷新控件
    private ListView lv_parent_entrust;
    private TextView tvNoData;
    private BroadcastReceiver mBroadcastReceiver;
    private TeacherEntrustListAdapter mAdapter;
    private List<LeaveInfoBean> mData;

    private String theStuGrade;
    private String theStuID;

    /**
     * Page of the request list last asked for, starting at 1; parseJson reads it when a reply
     * arrives to decide between replacing and appending rows.
     */
    int indexPage = 1;

    /**
     * Filled in step with stuIdList by initSpinnerSelect, so index i in both lists refers to the
     * same child and the spinner position can index stuIdList directly.
     */
    List<String> nameList = new ArrayList<String>();
    List<String> stuIdList = new ArrayList<String>();
    List<String> grade_list = new ArrayList<String>();

    /**
     * Login data is read before initView and initSpinnerSelect because both list requests and
     * sends take the account and phone from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrust2);
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences()
                .getLoginInfo();
        initView();
        initSpinnerSelect();
    }

    public void initView() {
        et_from_year = (EditText) findViewById(R.id.et_from_year);
        et_from_month = (EditText) findViewById(R.id.et_from_month);
        et_from_day = (EditText) findViewById(R.id.et_from_day);
        et_from_hour = (EditText) findViewById(R.id.et_from_hour);

        et_to_year = (EditText) findViewById(R.id.et_to_year);
        et_to_month = (EditText) findViewById(R.id.et_to_month);
        et_to_day = (EditText) findViewById(R.id.et_to_day);
        et_to_hour = (EditText) findViewById(R.id.et_to_hour);

        et_total_day = (EditText) findViewById(R.id.et_total_day);
        et_total_hour = (EditText) findViewById(R.id.et_total_hour);

        linearLayout = (LinearLayout) findViewById(R.id.buttom_input_lv);
        // The input panel stays hidden until a radio button is checked, which calls showSubView.
        linearLayout.setVisibility(View.GONE);

        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.entrust);

        mBackView = (LinearLayout) findViewById(R.id.back);
        // One listener instance serves both the back view and the send button and tells them apart
        // by comparing the clicked view.
        OnClickListener listener = new OnClickListener();
        mBackView.setOnClickListener(listener);

        mSendButtonView = (ImageView) findViewById(R.id.send_button);
        mSendButtonView.setOnClickListener(listener);

        mContentView = (EditText) findViewById(R.id.content);

        radioGroup = (RadioGroup) findViewById(R.id.typeRadioGroup);
        entrustButton = (RadioButton) findViewById(R.id.radioEntrust);
        LeaveButton = (RadioButton) findViewById(R.id.radioLeave);
        // Checking either button opens the panel; only the leave button also shows the date
        // fields.
        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedid) {
                        switch (checkedid) {
                            case R.id.radioEntrust:
                                showSubView(false);
                                break;
                            case R.id.radioLeave:
                                showSubView(true);
                                break;
                            default:
                                break;
                        }
                    }
                });
        // 获取学生姓名
        mStudentSpinner = (Spinner) findViewById(R.id.spinner_parent_baby);

        // listview相关
        tvNoData = $(R.id.tv_no_data);
        rlParentLeave = $(R.id.rl_parent_leave);

        rlParentLeave.setOnRefreshListener(this);
        rlParentLeave.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Page loading waits one second, then asks for the next page of the selected child; with
        // no students on record it just stops the loading indicator.
        rlParentLeave.setOnLoadListener(new RefreshLayout.OnLoadListener() {

            @Override
            public void onLoad() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (stuIdList.isEmpty()) {
                            rlParentLeave.setLoading(false);
                        } else if (NetworkUtil.isNetworkAvaible(Parent2EntrustLeaveActivity.this)) {
                            // The page counter is raised before the request, so the reply is
                            // appended: from page 1 this asks for page 2.
                            indexPage++;
                            requestParentEntrust(
                                    stuIdList.get(mStudentSpinner.getSelectedItemPosition()), indexPage);
                            // The loading indicator is cleared as soon as the request is queued,
                            // not when its reply arrives.
                            rlParentLeave.setLoading(false);
                        } else {
                            ToastUtil.showMessage("网络不可用");
                            rlParentLeave.setLoading(false);
                        }
                    }
                }, 1000);

            }
        });

        mAdapter = new TeacherEntrustListAdapter(Parent2EntrustLeaveActivity.this);
        lv_parent_entrust = (ListView) findViewById(R.id.id_listview_entrust);
        // The inflated empty view is handed to the ListView without being added to the layout
        // here; tvNoData is the view this class shows and hides itself.
        View mEmptyView = getLayoutInflater().inflate(R.layout.activity_announce_item_empty, null);
        lv_parent_entrust.setEmptyView(mEmptyView);
        lv_parent_entrust.setAdapter(mAdapter);
        lv_parent_entrust.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening a request resets the radio buttons and hides the input panel, so the
                // screen is back in list mode when the detail page returns.
                entrustButton.setChecked(false);
                LeaveButton.setChecked(false);
                radioGroup.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.GONE);
                // Reads from the adapter's own list, which matches the rows on screen after
                // appends made by parseJson.
                LeaveInfoBean info = mAdapter.getDatas().get(position);
                // 点击某条申请，跳转至 Entruse 详情页
                Intent intent = new Intent(Parent2EntrustLeaveActivity.this, EntrustLeaveDetailActivity.class);
                // 准备传递的参数
                String typeStr = GetEntrustLeaveListCommand.EntrustLeaveInfo.TYPE_LEAVE
                        .equalsIgnoreCase(info.getType()) ? "请假" : "嘱托";
                String title = typeStr;
                // The time line is left out of the detail text when the request has no date range,
                // as for entrust notes sent without leave dates.
                String s = TextUtils.isEmpty(info.getDate_range()) ? "" : "时间:"
                        + info.getDate_range();
                // Builds a small HTML block of name, type, optional time, content and request
                // time; Html.fromHtml turns it into styled text passed as a CharSequence extra.
                CharSequence charContent = Html.fromHtml("<p>姓名:"
                        + info.getStudent() + "</p><p> 类型:" + typeStr
                        + "</p><p>" + s + "</p>" + "<p> 内容:" + info.getText()
                        + "</p><p> 申请时间: " + info.getRequest_time() + "</p>");
                // 把需要传递给 EntrustLeaveDetailActivity 的参数打到 Bundle 里面
                Bundle bundle = new Bundle();
                // The detail page gets the title, the request id and the formatted text under the
                // keys "title", "ID" and "content".
                bundle.putString("title", title);
                bundle.putString("ID", info.getId());
                bundle.putCharSequence("content", charContent);
                intent.putExtras(bundle);
                Log.i("bungle所带参数---->", "" + bundle);

                Parent2EntrustLeaveActivity.this.startActivityForResult(intent, 100);

            }
        });
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Accepts content of 2 to 100 characters inclusive: "ok" passes, a single character fails, and
     * 101 characters fail.
     */
    private boolean isValidContent(String content) {
        return (content.length() >= 2 && content.length() <= 100);
    }

    /**
     * Treats null, empty and whitespace-only strings as empty, so a field holding only spaces
     * counts as not filled.
     */
    private boolean isEmpty(String s) {
        return ((s == null) || (s.trim().length() == 0));
    }

    /**
     * Validates the open form, builds the request body and posts it; it returns early without
     * showing the dialog on bad input, which the click handler relies on.
     */
    private void handleSendEntrustRequest() {

        // For an entrust note the date range stays as the current time in milliseconds; only a
        // leave request replaces it with readable text.
        Long curDate = System.currentTimeMillis();
        String dateRangeText = "" + curDate;
        mContent = mContentView.getText().toString();
        mType = mIsLeaveSelected ? "L" : "E";

        Log.i(TAG + "----mContent------", mContent);
        Log.i(TAG + "----mType-------", mType);
        // Entrust only check if content is in range
        if (!isValidContent(mContent)) {
            // Content is checked first for both types, and focus moves to the content box so the
            // parent can correct it.
            com.bribenor.kindergarten.utils.ToastUtil.showShort(this, R.string.entrust_leave_content_invalid);
            mContentView.requestFocus();
            return;
        }

        // Only leave requests check the date fields; entrust notes skip straight to building the
        // request.
        if (mIsLeaveSelected) {
            // check leave date range
            String leaveFromYear = et_from_year.getText().toString();
            String leaveFromMonth = et_from_month.getText().toString();
            String leaveFromDay = et_from_day.getText().toString();
            String leaveFromHour = et_from_hour.getText().toString();

            String leaveToYear = et_to_year.getText().toString();
            String leaveToMonth = et_to_month.getText().toString();
            String leaveToDay = et_to_day.getText().toString();
            String leaveToHour = et_to_hour.getText().toString();

            String leaveTotalDay = et_total_day.getText().toString();
            String leaveTotalHour = et_total_hour.getText().toString();

            Log.i(TAG + "----leaveFromYear:", leaveFromYear);
            Log.i(TAG + "----leaveFromMonth:", leaveFromMonth);
            Log.i(TAG + "----leaveFromDay:", leaveFromDay);
            Log.i(TAG + "----leaveFromHour:", leaveFromHour);

            Log.i(TAG + "----leaveToYear:", leaveToYear);
            Log.i(TAG + "----leaveToMonth:", leaveToMonth);
            Log.i(TAG + "----leaveToDay:", leaveToDay);
            Log.i(TAG + "----leaveToHour:", leaveToHour);

            Log.i(TAG + "----leaveTotalDay:", leaveTotalDay);
            Log.i(TAG + "----leaveTotalHour:", leaveTotalHour);

            // Year, month and day are required on both ends; the hours are optional and checked
            // next.
            if (isEmpty(leaveFromYear) || isEmpty(leaveFromMonth)
                    || isEmpty(leaveFromDay) || isEmpty(leaveToYear)
                    || isEmpty(leaveToMonth) || isEmpty(leaveToDay)) {
                com.bribenor.kindergarten.utils.ToastUtil.showShort(this,
                        R.string.entrust_leave_date_range_invalid);
                return;
            }

            // Hours must be given on both ends or on neither: a start hour of 9 with an empty end
            // hour is rejected with the same toast as a missing date.
            if (isEmpty(leaveFromHour) != isEmpty(leaveToHour)) {
                com.bribenor.kindergarten.utils.ToastUtil.showShort(this,
                        R.string.entrust_leave_date_range_invalid);
                return;
            }

            // Empty totals are sent as zero, so leaving both total fields blank gives "总共请假0天0小时"
            // at the end of the text.
            if (isEmpty(leaveTotalDay)) {
                leaveTotalDay = "0";
            }

            if (isEmpty(leaveTotalHour)) {
                leaveTotalHour = "0";
            }

            // Without hours the text holds dates only; with hours each date gets its hour followed
            // by "时".
            if (isEmpty(leaveFromHour)) {
                dateRangeText = "自" + leaveFromYear + "-" + leaveFromMonth
                        + "-" + leaveFromDay + "至" + leaveToYear + "-"
                        + leaveToMonth + "-" + leaveToDay + ", " + "总共请假"
                        + leaveTotalDay + "天" + leaveTotalHour + "小时";

            } else {
                dateRangeText = "自" + leaveFromYear + "-" + leaveFromMonth
                        + "-" + leaveFromDay + " " + leaveFromHour + "时 " +
                        "至" + leaveToYear + "-" + leaveToMonth
                        + "-" + leaveToDay + " " + leaveToHour + "时, "
                        + "总共请假" + leaveTotalDay + "天" + leaveTotalHour
                        + "小时";
            }
        }

        Log.i(TAG, "dataRangeText =" + dateRangeText);

        // The body is nested as cookies with account and userflag, plus json_text.parameter with
        // the phone, the student name and id, the content, the type and the date range.
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        // 封装头部Cookie
        try {
            // The login title is itself a JSON string, and the account and userflag are read out
            // of it for the cookie object.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phone_num = mLoginData.getPhoneNum();
            String studentName = mStudentSpinner.getSelectedItem().toString(); // 获取学生姓名
            // The student id is looked up by spinner position in stuIdList, which relies on that
            // list being filled in the same order as the spinner names.
            String stuId = stuIdList.get(mStudentSpinner
                    .getSelectedItemPosition()); // 获取学生Id

            Log.i("查看姓名和ID是否一致----", "学生姓名" + studentName + "对应学生ID"
                    + stuId);

            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            person.put("phone_num", phone_num);
            person.put("student", studentName);
            person.put("student_id", stuId);
            person.put("content", mContent);
            person.put("type", mType);
            person.put("date_range", dateRangeText);
            // 封装参数和Cookie值
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            Log.i("------", "----发送的封装json---userMessge---" + userMessge);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = Config.WEB_URL + "user_leave";

        // The dialog is not cancelable, so it stays up until the success or error listener
        // dismisses it.
        mWaitRegisterDialog = new ProgressDialog(this);
        mWaitRegisterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (mIsLeaveSelected) {
            mWaitRegisterDialog
                    .setMessage(getString(R.string.send_entrust_leave_prompt));
        } else {
            mWaitRegisterDialog.setMessage(getString(R.string.send_entrust_leave_prompt));
        }
        mWaitRegisterDialog.setIndeterminate(false);
        mWaitRegisterDialog.setCancelable(false);
        mWaitRegisterDialog.show();
        // Volley posts userMessge as the JSON body and calls one of the two listeners with the
        // reply or the failure.
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(
                Request.Method.POST, url, userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // 关闭等待对话框
                        if (mWaitRegisterDialog != null) {
                            mWaitRegisterDialog.dismiss();
                        }
                        String jsonStr = jsonObject.toString();
                        Log.i("-----", "---成功-----" + jsonStr);
                        JSONObject jobject;
                        try {
                            jobject = new JSONObject(jsonStr);
                            // The "result" value is read as a string and parsed again into an
                            // object before its "code" is checked.
                            String result = jobject.getString("result");
                            JSONObject jresult = new JSONObject(result);

                            String code = jresult.getString("code");
                            Log.i("----------", "----code----" + code);
                            // 成功
                            if ("0000".equals(code)) {
                                // After a successful send the page counter returns to 1 and the
                                // first page of the selected child is fetched again, so the new
                                // request appears at the top of a fresh list.
                                com.bribenor.kindergarten.utils.ToastUtil.showShort(Parent2EntrustLeaveActivity.this, "发送成功！");
                                // 清空之前的列表数据
                                indexPage = 1;
                                requestParentEntrust(stuIdList
                                        .get(mStudentSpinner
                                                .getSelectedItemPosition()), indexPage);

                            } else {
                                // Any other code only shows a failure toast; the list and the form
                                // are left unchanged.
                                com.bribenor.kindergarten.utils.ToastUtil.showShort(Parent2EntrustLeaveActivity.this, "发送失败！");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // 关闭等待对话框
                if (mWaitRegisterDialog != null) {
                    mWaitRegisterDialog.dismiss();
                }
                // A network or server failure gets a plain alert dialog with no buttons set here.
                new AlertDialog.Builder(Parent2EntrustLeaveActivity.this)
                        .setMessage(getString(R.string.network_error)).show();
            }
        }) {

            // Both requests send the same JSON Accept and Content-Type headers through this
            // override.
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        // The request is handed to a queue through the helper from AbstractActivity and runs
        // without blocking this method.
        addRequestQueue(jsonRequest);
    }

    class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == mLeaveTextView) {
                return;
            } else if (v == mBackView) {
                // With the panel open, back clears the radio buttons and closes the panel instead
                // of leaving the screen.
                if (closeOption) {
                    entrustButton.setChecked(false);
                    LeaveButton.setChecked(false);
                    radioGroup.setVisibility(View.VISIBLE);
                    linearLayout.setVisibility(View.GONE);
                    closeOption = false;
                } else {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            } else if (v == mSendButtonView) {
                // The panel is closed only when the progress dialog is showing, which happens only
                // after validation passed and the request was queued; on invalid input the panel
                // stays open for correction.
                handleSendEntrustRequest();
                if (mWaitRegisterDialog == null || !mWaitRegisterDialog.isShowing()) {
                    return;
                }
                entrustButton.setChecked(false);
                LeaveButton.setChecked(false);
                radioGroup.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the input panel for the chosen type and shows the date rows only for leave requests.
     */
    private void showSubView(boolean isLeave) {
        linearLayout.setVisibility(View.VISIBLE);
        mIsLeaveSelected = isLeave;
        closeOption = true;
        // The date rows are looked up on each call instead of being kept in fields.
        View dateRangeDetailLayout = (View) findViewById(R.id.leave_date_detail_layout);
        View dateRangeSumLayout = (View) findViewById(R.id.leave_date_sum_layout);

        dateRangeDetailLayout.setVisibility(isLeave ? View.VISIBLE : View.GONE);
        dateRangeSumLayout.setVisibility(isLeave ? View.VISIBLE : View.GONE);

        // Each time leave is chosen the dates are reset: the start is today, the end is tomorrow,
        // the hours are cleared and the totals read 1 day and 0 hours.
        if (isLeave) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());

            int fromYear = calendar.get(Calendar.YEAR);
            // Calendar months start at 0, so one is added to show January as 1.
            int fromMonth = calendar.get(Calendar.MONTH) + 1;
            int fromDay = calendar.get(Calendar.DAY_OF_MONTH);
            // Adding one day to the calendar carries over month and year, so on the last day of a
            // month the end date becomes the first day of the next month.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            int toYear = calendar.get(Calendar.YEAR);
            int toMonth = calendar.get(Calendar.MONTH) + 1;
            int toDay = calendar.get(Calendar.DAY_OF_MONTH);

            et_from_year.setText(String.valueOf(fromYear));
            et_from_month.setText(String.valueOf(fromMonth));
            et_from_day.setText(String.valueOf(fromDay));
            et_from_hour.setText("");

            et_to_year.setText(String.valueOf(toYear));
            et_to_month.setText(String.valueOf(toMonth));
            et_to_day.setText(String.valueOf(toDay));
            et_to_hour.setText("");

            et_total_day.setText("1");
            et_total_hour.setText("0");
        }

    }

    /**
     * Pull-to-refresh waits one second, then reloads page 1 of the selected child, which makes
     * parseJson replace the list.
     */
    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stuIdList.isEmpty()) {
                    rlParentLeave.setRefreshing(false);
                } else if (NetworkUtil.isNetworkAvaible(Parent2EntrustLeaveActivity.this)) {
                    indexPage = 1;
                    requestParentEntrust(
                            stuIdList.get(mStudentSpinner.getSelectedItemPosition()), indexPage);
                    // As with page loading, the refresh indicator stops right after the request is
                    // queued.
                    rlParentLeave.setRefreshing(false);
                } else {
                    ToastUtil.showMessage("网络不可用");
                    rlParentLeave.setRefreshing(false);
                }
            }
        }, 1000);
    }


    /**
     * Reads the stored student array, fills the name and id lists, binds the names to the spinner
     * and requests page 1 for the first child.
     */
    private void initSpinnerSelect() {
        String jsonStudent = "";
        LogUtil.i("--------", "-------获取到的SPUtils---" + SPUtils.get(this, "stud_list", jsonStudent));

        // The stored value is turned into a string and parsed as a JSON array; if parsing fails
        // the catch leaves the lists with only the students read before the failure.
        Object studList = SPUtils.get(this, "stud_list", jsonStudent);
        try {
            // 封装String 为 JSONArray
            JSONArray jsonstud = new JSONArray(studList.toString());
            // Each element needs "grade", "id" and "name"; getString throws on a missing key, so a
            // student is added to both lists or to neither.
            for (int i = 0; i < jsonstud.length(); i++) {
                JSONObject jsonObj = jsonstud.getJSONObject(i);
                String studgrade = jsonObj.getString("grade");
                String student_id = jsonObj.getString("id");
                String student_name = jsonObj.getString("name");

                Log.i("--------", "-------学生班级---" + studgrade);
                Log.i("--------", "-------学生ID---" + student_id);
                Log.i("--------", "-------学生姓名---" + student_name);

                // 姓名和Id对应起来
                nameList.add(student_name);
                stuIdList.add(student_id);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(" nameList----", nameList + " tiaoshu:" + nameList.size());
        // The spinner shows nameList in order, so spinner position i matches stuIdList index i.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, nameList);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStudentSpinner.setAdapter(dataAdapter);
        mStudentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            LogUtil.i("position---"+mStudentSpinner.getSelectedItemPosition());
                            // Choosing a student stores that child's id and reloads the list from
                            // page 1, replacing the previous child's requests.
                            theStuID = stuIdList.get(
                                    mStudentSpinner.getSelectedItemPosition());
                            LogUtil.i("查看姓名和ID是否一致----", "学生姓名" + mStudentSpinner
                                    .getSelectedItem() + "\n对应学生ID:" + theStuID);

                            // 清空之前的列表数据
                            indexPage = 1;
                            requestParentEntrust(theStuID, indexPage);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });


        // 默认查询第一个学生
        if (stuIdList.isEmpty()) {
            // With no students there is nothing to request, so the empty-list hint is shown at
            // once.
            tvNoData.setVisibility(View.VISIBLE);
        } else if (NetworkUtil.isNetworkAvaible(this)) {
            // Starts from page 1 with the first student, which is the spinner's first entry.
            indexPage = 1;
            theStuID = stuIdList.get(0);
            requestParentEntrust(theStuID, indexPage);
        } else {
            ToastUtil.showMessage("网络不可用");
        }

    }


    /**
     * Posts a list request for one student and page and leaves the handling of the reply to
     * parseJson; the caller sets indexPage before calling so the reply is merged the right way.
     */
    public void requestParentEntrust(String stuId, int thePage) {

        // The empty-list hint is hidden while a request is in flight and shown again on failure or
        // when the result is empty.
        tvNoData.setVisibility(View.GONE);
        // The current time in milliseconds is sent as version_stamp on each list request.
        Long curDate = System.currentTimeMillis(); // 获得系统当前时间的毫秒数
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        // 封装头部Cookie
        try {

            // The cookie is built the same way as for sending, from the account and userflag in
            // the login title.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");

            String phone_num = mLoginData.getPhoneNum();

            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            person.put("phone_num", phone_num);
            person.put("version_stamp", curDate);
            person.put("student_id", stuId);
            person.put("page", thePage);

            // 封装参数和Cookie值
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            LogUtil.i("------", "----封装json---userMessge---" + userMessge);
        } catch (JSONException e) {
            e.printStackTrace();
            tvNoData.setVisibility(View.VISIBLE);
        }

        // Posts to the "user_leaveInfo" endpoint, while sending uses "user_leave".
        String url = Config.WEB_URL + "user_leaveInfo";

        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(
                Request.Method.POST, url, userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        //获取成功后隐藏无数据提示图
                        tvNoData.setVisibility(View.GONE);
                        parseJson(jsonObject);
                        LogUtil.i("---", "---请假嘱托---" + jsonObject);


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.i("-----", "---失败-----" + volleyError);
                // A failed list request shows the empty-list hint but keeps any rows already in
                // the adapter.
                tvNoData.setVisibility(View.VISIBLE);
            }
        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        addRequestQueue(jsonRequest);

    }

    /**
     * Turns one page of results into LeaveInfoBean rows and merges them into the adapter using the
     * current value of indexPage.
     */
    private void parseJson(JSONObject jsonObject) {
        try {
            // The "result" object holds the "code", and on success "data.entrust_leave_list" holds
            // the rows of this page.
            JSONObject date = jsonObject.optJSONObject("result");
            String code = date.getString("code");
            JSONObject jsondata = date.optJSONObject("data");
            if ("0000".equals(code)) {

                // Missing string fields in a row become empty strings through optString, so a
                // partial row is still added.
                JSONArray jsonArray = jsondata.getJSONArray("entrust_leave_list");

                List<LeaveInfoBean> mWorks = new ArrayList<LeaveInfoBean>();
                mWorks.clear();
                int len = jsonArray.length();
                // 遍历数组，读取其中JSON中的数据
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                    String id = jsonObj.optString("id");
                    String date_range = jsonObj.optString("date_range");
                    String confirm_time = jsonObj.optString("confirm_time");
                    String request_time = jsonObj.optString("request_time");
                    String grade = jsonObj.optString("grade");
                    String student = jsonObj.optString("student");
                    String status = jsonObj.optString("status");
                    String type = jsonObj.optString("type");
                    String text = jsonObj.optString("text");
                    String version_stamp = jsonObj.optString("version_stamp");

                    LeaveInfoBean leaveInfoBean = new LeaveInfoBean(id,
                            date_range, confirm_time, request_time, grade,
                            student, status, type, text, version_stamp);

                    mWorks.add(leaveInfoBean);
                }

                // Page 1 replaces the adapter contents; later pages are appended to its existing
                // list.
                if (indexPage == 1) {
                    mAdapter.clearData();
                    mAdapter.setDatas(mWorks);
                } else {
                    mAdapter.getDatas().addAll(mWorks);
                    // Scrolls to the first new row, assuming every earlier page had as many rows
                    // as this one: 10 rows on page 3 gives position 10 × 2 = 20.
                    lv_parent_entrust.setSelection(mWorks.size() * (indexPage - 1));
                }
                // Redraws the list after either replace or append, then shows the hint if the
                // adapter holds no rows at all.
                mAdapter.notifyDataSetChanged();
                if (mAdapter.getCount() == 0) {
                    tvNoData.setVisibility(View.VISIBLE);
                }
                LogUtil.i("----------", "----请假嘱托个数---" + mWorks.size());
            } else if ("0606".equals(code)) {
                // A "0606" code only shows the no-more-data toast; the list and page counter are
                // left as they are.
                com.bribenor.kindergarten.utils.ToastUtil.showShort(this, "没有更多数据了");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse error the hint appears only if the list is empty, so rows from earlier
            // pages stay visible.
            if (mAdapter.getCount() == 0) {
                tvNoData.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
