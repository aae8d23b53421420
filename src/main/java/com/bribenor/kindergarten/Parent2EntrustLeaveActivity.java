/*
 * Lets a parent pick one of their children, see that child's entrust and leave messages from the
 * server, and send a new entrust or leave request. onCreate runs initView first, because
 * initSpinnerSelect needs the spinner and login data it sets up; initView also binds WebService
 * and registers a receiver that reloads the list from the local database. Choosing a student calls
 * requestParentEntrust, whose reply passes through parseJson into mData, which EntrustListAdapter
 * draws. The send button runs handleSendEntrustRequest, which checks the form, posts a JSON body
 * and reloads the list when the server answers with code "0000". The activity shares its state in
 * fields: the parallel student lists, mData and the compose-panel flags.
 */
package com.bribenor.kindergarten;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.cqyanyu.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.bean.LeaveInfoBean;
import com.bribenor.kindergarten.command.GetEntrustLeaveListCommand;
import com.bribenor.kindergarten.service.WebService;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  Parent2EntrustLeaveActivity extends AbstractActivity {

    private static final String TAG = Parent2EntrustLeaveActivity.class
            .getSimpleName();
    private TextView mTitleTextView;
    private ImageView mSendButtonView;
    private EditText mContentView;
    private LinearLayout mBackView;
    private TextView mLeaveTextView;
    private RadioGroup radioGroup;
    private RadioButton entrustButton;
    private RadioButton LeaveButton;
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
    private Messenger mWebServiceMessenger;

    // 是否选择了请假
    private boolean mIsLeaveSelected = false;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * True while the compose panel is open. The back button then closes the panel instead of
     * finishing the activity.
     */
    private boolean closeOption = false;

    private Spinner mStudentSpinner;
    /**
     * nameList and stuIdList are filled in the same loop, so index i of one matches index i of the
     * other and the spinner position.
     */
    List<String> nameList = new ArrayList<String>();     //学生姓名
    List<String> stuIdList = new ArrayList<String>();     //学生ID
    List<String> grade_list = new ArrayList<String>();
    private ProgressDialog mWaitRegisterDialog;
    private LoginData mLoginData;
    private String theStuID;
    private String theStuGrade;
    private EntrustListAdapter mAdapter;
    private ListView lv_parent_entrust;
    /**
     * Replaced as a whole by findList and parseJson and read by the adapter and the item-click
     * handler; null means no rows.
     */
    private List<LeaveInfoBean> mData;
    private LinearLayout linearLayout;
    private String mContent;
    private String mType;
    private String mPhoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrust2);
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
        // The bottom input panel stays hidden until the parent checks entrust or leave.
        linearLayout.setVisibility(View.GONE);

        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.entrust);

        mBackView = (LinearLayout) findViewById(R.id.back);
        // One listener instance serves both the back and send views; onClick tells them apart by
        // comparing view identity.
        OnClickListener listener = new OnClickListener();
        mBackView.setOnClickListener(listener);

        mSendButtonView = (ImageView) findViewById(R.id.send_button);
        mSendButtonView.setOnClickListener(listener);

        mContentView = (EditText) findViewById(R.id.content);
        radioGroup = (RadioGroup) findViewById(R.id.typeRadioGroup);

        entrustButton = (RadioButton) findViewById(R.id.radioEntrust);
        LeaveButton = (RadioButton) findViewById(R.id.radioLeave);

        // Checking either radio button opens the panel; only leave also shows the date fields.
        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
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

        // The binding is released in onDestroy; BIND_AUTO_CREATE starts the service if it is not
        // already running.
        Intent intent = new Intent(this, WebService.class);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("smartkind.intent.action.network_reachable_change");
        filter.addAction("smartkind.intent.action.db.entrust_leave_change");
        // Both actions are registered, but only the entrust/leave database change triggers a
        // reload; the network change action is received and ignored.
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("smartkind.intent.action.db.entrust_leave_change".equals(intent
                        .getAction())) {
                    findList();
                }
            }
        };
        // Registered through the application object and unregistered through it in onDestroy.
        SmartKindApplication.getInstance().registerBroadcastReceiver(
                mBroadcastReceiver, filter);

        // Read once here; requests later parse its title as JSON with "account" and "userflag"
        // keys.
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        mStudentSpinner = (Spinner) findViewById(R.id.spinner_parent_baby);

        mAdapter = new EntrustListAdapter();
        lv_parent_entrust = (ListView) findViewById(R.id.id_listview_entrust);
        // The empty view is added to the list's parent so the ListView can show it in place of
        // rows whenever the adapter count is 0.
        View mEmptyView = getLayoutInflater().inflate(R.layout.activity_announce_item_empty, null);
        ((ViewGroup) lv_parent_entrust.getParent()).addView(mEmptyView);
        lv_parent_entrust.setEmptyView(mEmptyView);

    }

    /**
     * Opens the compose panel, records the chosen type, and for leave fills the date fields with
     * today and tomorrow so the parent only edits what differs.
     */
    private void showSubView(boolean isLeave) {
        linearLayout.setVisibility(View.VISIBLE);
        mIsLeaveSelected = isLeave;
        closeOption = true;
        View dateRangeDetailLayout = findViewById(R.id.leave_date_detail_layout);
        View dateRangeSumLayout = findViewById(R.id.leave_date_sum_layout);

        dateRangeDetailLayout.setVisibility(isLeave ? View.VISIBLE : View.GONE);
        dateRangeSumLayout.setVisibility(isLeave ? View.VISIBLE : View.GONE);


        if (isLeave) {//初始化默认的起始结束日期
            int fromYear = 0;
            int fromMonth = 0;
            int fromDay = 0;
            int toYear = 0;
            int toMonth = 0;
            int toDay = 0;
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(new Date());
            fromYear = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so one is added; January gives 0 and is shown as "1".
            fromMonth = calendar.get(Calendar.MONTH) + 1;
            fromDay = calendar.get(Calendar.DAY_OF_MONTH);

            // 默认结束日期为起始日期往后 +1天
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            toYear = calendar.get(Calendar.YEAR);
            toMonth = calendar.get(Calendar.MONTH) + 1;
            toDay = calendar.get(Calendar.DAY_OF_MONTH);

            et_from_year.setText(String.valueOf(fromYear));
            et_from_month.setText(String.valueOf(fromMonth));
            et_from_day.setText(String.valueOf(fromDay));
            // Blank hours mean whole-day leave; sending accepts both hours blank or both filled.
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
     * Rebuilds the list from the local entrust/leave database instead of the server. The list is
     * built at once, and the swap into mData is posted 50 ms later on a Handler tied to the
     * calling thread's looper.
     */
    private void findList() {
        final List<LeaveInfoBean> works = new ArrayList<LeaveInfoBean>();
        for (GetEntrustLeaveListCommand.EntrustLeaveInfo info : SmartKindApplication.getInstance()
                .getEntrustLeaveDB().getAllEntrustLeave()) {
            works.add(new LeaveInfoBean(info));
        }

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                mData = works;
                mAdapter.notifyDataSetChanged();

            }
        }, 50);
    }

    private boolean isValidContent(String content) {
        // Accepts 2 to 100 characters inclusive, without trimming: "ok" passes, a single character
        // fails, and spaces count toward the length.
        return content.length() >= 2 && content.length() <= 100;
    }


    private boolean isEmpty(String s) {
        // Whitespace-only text counts as empty, so "  " in a date field is treated as missing.
        return s == null || s.trim().length() == 0;
    }


    /**
     * Checks the form, builds a JSON body and posts it, showing a progress dialog until the reply
     * arrives. The caller reads that dialog's visibility to learn whether a request was actually
     * sent.
     */
    private void handleSendEntrustRequest() { //发送请求给服务器，使得家长发送托管或者请假给老师
        Long curDate = System.currentTimeMillis();
        // For an entrust message this current-millis string is sent as date_range; leave replaces
        // it with readable text below.
        String dateRangeText = "" + curDate;

        mContent = mContentView.getText().toString();
        // The server receives "L" for leave and "E" for entrust.
        mType = mIsLeaveSelected ? "L" : "E";
        Log.i(TAG + "----mContent------", mContent);
        Log.i(TAG + "----mType-------", mType);
        if (isValidContent(mContent)) {
            if (mIsLeaveSelected) {// 如果为请假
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

                // All six year, month and day fields are required; any blank one stops the send
                // with a toast before a dialog is created.
                if (isEmpty(leaveFromYear) || isEmpty(leaveFromMonth)
                        || isEmpty(leaveFromDay) || isEmpty(leaveToYear)
                        || isEmpty(leaveToMonth) || isEmpty(leaveToDay)) {
                    ToastUtil.showShort(this,
                            R.string.entrust_leave_date_range_invalid);
                    return;
                }
                // The hour fields must both be blank or both be filled: a start hour "9" with a
                // blank end hour makes the two isEmpty results differ, so the send is rejected.
                if (isEmpty(leaveFromHour) != isEmpty(leaveToHour)) {
                    ToastUtil.showShort(this,
                            R.string.entrust_leave_date_range_invalid);
                    return;
                }

                // Blank totals are sent as "0" instead of being rejected.
                if (isEmpty(leaveTotalDay)) {
                    leaveTotalDay = "0";
                }
                if (isEmpty(leaveTotalHour)) {
                    leaveTotalHour = "0";
                }
                // Without hours the text has only dates. With start hour 9, end hour 17 and totals
                // 1 and 8, the other branch ends with "9时 至…17时, 总共请假1天8小时".
                if (isEmpty(leaveFromHour)) {
                    dateRangeText = "自" + leaveFromYear + "-" + leaveFromMonth + "-"
                            + leaveFromDay + "至" + leaveToYear + "-"
                            + leaveToMonth + "-" + leaveToDay + ", 总共请假"
                            + leaveTotalDay + "天" + leaveTotalHour + "小时";
                } else {
                    dateRangeText = "自" + leaveFromYear + "-" + leaveFromMonth + "-"
                            + leaveFromDay + " " + leaveFromHour + "时 至" + leaveToYear
                            + "-" + leaveToMonth + "-" + leaveToDay + " " + leaveToHour
                            + "时, 总共请假" + leaveTotalDay + "天" + leaveTotalHour + "小时";
                }
            }
            Log.i(TAG, "dataRangeText =" + dateRangeText);

            // Json数据封装请求发送
            JSONObject userInfo = new JSONObject();
            JSONObject userMessge = new JSONObject();
            JSONObject person = new JSONObject();
            try {
                JSONObject js = new JSONObject(mLoginData.getTitle());
                String saccount = js.getString("account");
                String suserflag = js.getString("userflag");
                String phone_num = mLoginData.getPhoneNum();
                String studentName = mStudentSpinner.getSelectedItem().toString();
                // The ID is taken by spinner position, which lines up with nameList because both
                // lists were filled in the same order.
                String stuId = stuIdList.get(mStudentSpinner.getSelectedItemPosition());       //这个是学生ID

                Log.i("查看姓名和ID是否一致----", "学生姓名" + studentName + "对应学生ID" + stuId);

                JSONObject ocookie = new JSONObject();
                ocookie.put("account", saccount);
                ocookie.put("userflag", suserflag);
                Log.i("------", "----发送的封装json---ocookie---" + ocookie);

                person.put("phone_num", phone_num);
                person.put("student", studentName);
                person.put("student_id", stuId);
                person.put("content", mContent);
                person.put("type", mType);
                person.put("date_range", dateRangeText);

                userInfo.put("parameter", person);
                userMessge.put("cookies", ocookie);
                userMessge.put("json_text", userInfo);
                Log.i("------", "----发送的封装json---userMessge---" + userMessge);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A new non-cancelable dialog is created for each send and is dismissed in both the
            // success and error listeners.
            mWaitRegisterDialog = new ProgressDialog(this);
            mWaitRegisterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mWaitRegisterDialog.setMessage(getString(R.string.send_entrust_leave_prompt));
            mWaitRegisterDialog.setIndeterminate(false);
            mWaitRegisterDialog.setCancelable(false);
            mWaitRegisterDialog.show();

            String url = "http://203.0.113.24:8081/ZhiHuiAdmin/user_leave";
            JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(
                    Request.Method.POST, url, userMessge,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            // Volley delivers this on the main thread after onClick has returned,
                            // so the dialog is still showing when onClick checks it.
                            if (mWaitRegisterDialog != null) {
                                mWaitRegisterDialog.dismiss();
                            }

                            String jsonStr = jsonObject.toString();
                            Log.i("-----", "---成功-----" + jsonStr);

                            try {
                                JSONObject jsonObj = new JSONObject(jsonStr);
                                // The server's "result" value is JSON text, not an object, so it
                                // is parsed a second time to reach "code".
                                String result = jsonObj.getString("result");
                                JSONObject jsonObj1 = new JSONObject(result);
                                String code = jsonObj1.getString("code");
                                Log.i("----------", "----code----" + code);

                                // "0000" is the success code; the list is then reloaded for
                                // whichever student the spinner shows now.
                                if ("0000".equals(code)) {
                                    ToastUtil.showShort(Parent2EntrustLeaveActivity.this, "发送成功！");
                                    requestParentEntrust(stuIdList.get(mStudentSpinner.getSelectedItemPosition()));      //重新获取请假嘱托列表
                                } else {
                                    ToastUtil.showShort(Parent2EntrustLeaveActivity.this, "发送失败！");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // When the server sent an error body, it is logged as text before the generic
                    // network-error dialog is shown.
                    if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                        byte[] theHtmlBody = volleyError.networkResponse.data;
                        LogUtil.i("错误日志--->" + new String(theHtmlBody));
                    }

                    if (mWaitRegisterDialog != null) {
                        mWaitRegisterDialog.dismiss();
                    }
                    Log.i("-----", "---失败-----" + volleyError);
                    new AlertDialog.Builder(Parent2EntrustLeaveActivity.this).setMessage(getString(R.string.network_error)).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-Type",
                            "application/json; charset=utf-8");
                    return headers;
                }
            };
            addRequestQueue(jsonRequest);
        } else {
            ToastUtil.showShort(this, R.string.entrust_leave_content_invalid);
            mContentView.requestFocus();
        }
    }

    /**
     * Loads the parent's students from the "stud_list" preference into the parallel name and ID
     * lists, then attaches them to the spinner. Selecting an entry fetches that student's
     * messages.
     */
    private void initSpinnerSelect() {
        //从SPUtils 获取学生信息
        String jsonStudent = "";
        Log.i("--------", "-------获取到的SPUtils---" + SPUtils.get(this, "stud_list", jsonStudent));
        Object studList = SPUtils.get(this, "stud_list", jsonStudent);

        String student_name = null;
        String student_id = null;
        String studgrade = null;
        try {
            // The stored value must be a JSON array of objects with "grade", "id" and "name". A
            // parse error ends the loop, and students added before the error stay in the lists.
            JSONArray jsonstud = new JSONArray(studList.toString());
            for (int i = 0; i < jsonstud.length(); i++) {

                JSONObject jsonObj = jsonstud.getJSONObject(i);
                studgrade = jsonObj.getString("grade");
                student_id = jsonObj.getString("id");
                student_name = jsonObj.getString("name");
                Log.i("--------", "-------学生班级---" + studgrade);
                Log.i("--------", "-------学生ID---" + student_id);
                Log.i("--------", "-------学生姓名---" + student_name);

                nameList.add(student_name);
                stuIdList.add(student_id);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(" nameList----", nameList + " tiaoshu:" + nameList.size());

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nameList);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        mStudentSpinner.setAdapter(dataAdapter);

        // Android normally calls this once after the adapter is attached, so the first student's
        // list loads without a tap.
        mStudentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                //获取学生的ID号
                LogUtil.i("position" + mStudentSpinner.getSelectedItemPosition());
                LogUtil.i("position % " + mStudentSpinner.getSelectedItemPosition() % nameList.size());
                // For any valid position the modulo leaves it unchanged; with two students,
                // position 1 gives 1 % 2 = 1, the second ID.
                theStuID = stuIdList.get(mStudentSpinner.getSelectedItemPosition() % nameList.size());

                LogUtil.i("查看姓名和ID是否一致----", "学生姓名" + mStudentSpinner.getSelectedItem() + "\n对应学生ID:" + theStuID);
                requestParentEntrust(theStuID);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Undoes the binding from initView and the receiver registration, so the service and the
     * application no longer keep references to this activity.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();


        // mServiceConnection is set by its field initializer, so this check passes for every
        // instance.
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }

        if (mBroadcastReceiver != null) {
            SmartKindApplication.getInstance().unregisterBroadcastReceiver(
                    mBroadcastReceiver);
        }
    }

    /**
     * Asks the server for one student's entrust and leave messages; the success listener passes
     * the raw reply to parseJson. Unlike sending, no progress dialog is shown. It is called from
     * spinner selection, onResume and after a successful send.
     */
    public void requestParentEntrust(String stuId) { //发送请求给服务器，使得家长获取请假嘱托的信息
        Long curDate = System.currentTimeMillis();

        // Json数据封装请求发送
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phone_num = mLoginData.getPhoneNum();

            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);

            person.put("phone_num", phone_num);
            // The current time in milliseconds is sent as version_stamp with each list request.
            person.put("version_stamp", curDate);
            person.put("student_id", stuId);

            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            Log.i("------", "----封装json---userMessge---" + userMessge);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "http://203.0.113.24:8081/ZhiHuiAdmin/user_leaveInfo";
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(
                Request.Method.POST, url, userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        String jsonStr = jsonObject.toString();
                        Log.i("-----", "---成功-----" + jsonStr);

                        parseJson(jsonStr);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("-----", "---失败-----" + volleyError);
                new AlertDialog.Builder(Parent2EntrustLeaveActivity.this).setMessage(getString(R.string.network_error)).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type",
                        "application/json; charset=utf-8");
                return headers;
            }
        };
        addRequestQueue(jsonRequest);
    }

    /**
     * Expects {"result": text}, where the text holds {"code", "data": text} and that data text
     * holds an "entrust_leave_list" array. Each array item becomes a LeaveInfoBean, and the list
     * is then bound to the ListView with a fresh item-click handler.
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

                // Set right away to an empty list; if the array is empty or its first item fails
                // to parse, mData stays empty.
                mData = new ArrayList<LeaveInfoBean>();
                JSONArray jsonArray = jsonlist.getJSONArray("entrust_leave_list");

                String id = null;
                String date_range = null;
                String confirm_time = null;
                String request_time = null;
                String grade = null;
                String student = null;
                String status = null;
                String type = null;
                String text = null;
                String version_stamp = null;
                final List<LeaveInfoBean> mWorks = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                    // Each of these ten keys is required; getString throws on a missing key, which
                    // ends the loop and skips the later items.
                    id = jsonObj.getString("id");
                    date_range = jsonObj.getString("date_range");
                    confirm_time = jsonObj.getString("confirm_time");
                    request_time = jsonObj.getString("request_time");
                    grade = jsonObj.getString("grade");
                    student = jsonObj.getString("student");
                    status = jsonObj.getString("status");
                    type = jsonObj.getString("type");
                    text = jsonObj.getString("text");
                    version_stamp = jsonObj.getString("version_stamp");

                    //实例化类
                    LeaveInfoBean leaveInfoBean = new LeaveInfoBean(id, date_range, confirm_time, request_time, grade, student, status, type, text, version_stamp);

                    mWorks.add(leaveInfoBean);
                    // A runnable is posted for every item, but all of them set the same mWorks
                    // list. That list is complete by the time any runs 50 ms later, so each sets
                    // the same full list.
                    if (mWorks.size() > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                mData = mWorks;
                                mAdapter.notifyDataSetChanged();
                            }
                        }, 50);
                    }

                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();

        }

        // isEmpty is true when getCount is 0; the new adapter reads the same mData field, so it
        // shows the same rows once they are posted.
        if (mAdapter.isEmpty()) {
            mAdapter = new EntrustListAdapter();
        }

        // Re-binding on every parse makes the ListView pick up the adapter and the click handler
        // attached here.
        lv_parent_entrust.setAdapter(mAdapter);
        lv_parent_entrust
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // A row tap also closes any open compose panel and unchecks both radio
                        // buttons before opening the detail screen.
                        mAdapter.notifyDataSetChanged();
                        entrustButton.setChecked(false);
                        LeaveButton.setChecked(false);
                        radioGroup.setVisibility(View.VISIBLE);
                        linearLayout.setVisibility(View.GONE);

                        // position is the row index in the adapter, which reads mData, so the
                        // tapped bean is looked up there.
                        LeaveInfoBean info = mData.get(position);

                        Intent intent = new Intent(Parent2EntrustLeaveActivity.this, EntrustLeaveDetailActivity.class);

                        // equalsIgnoreCase is false for null or any other value, so every type
                        // except leave is shown as entrust.
                        String typeStr = GetEntrustLeaveListCommand.EntrustLeaveInfo.TYPE_LEAVE
                                .equalsIgnoreCase(info.getType()) ? "请假" : "嘱托";
                        String title = typeStr;

                        String s = TextUtils.isEmpty(info.getDate_range()) ? ""
                                : "时间:" + info.getDate_range();
                        // The detail screen gets HTML with one paragraph each for name, type,
                        // optional time range, content and request time. The date line is left
                        // empty when date_range is blank.
                        CharSequence charContent = Html.fromHtml("<p>姓名:"
                                + (info.getStudent()) + "</p><p> 类型:" + typeStr
                                + "</p><p>" + s + "</p><p> 内容:" + info.getText()
                                + "</p><p> 申请时间: " + info.getRequest_time() + "</p>");

                        Bundle bundle = new Bundle();
                        bundle.putString("title", title);
                        bundle.putString("ID", info.getId());
                        bundle.putCharSequence("content", charContent);
                        intent.putExtras(bundle);
                        Log.i("bungle所带参数---->", bundle + "");
                        // Opened with request code 100; the detail screen gets its title, the
                        // message ID and the formatted content through the bundle.
                        startActivityForResult(intent, 100);


                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        int position = mStudentSpinner.getSelectedItemPosition();
        // The range check skips the request when the spinner has no selection, which returns -1,
        // or when the position falls outside the ID list.
        if (position >= 0 && position < stuIdList.size()) {
            requestParentEntrust(stuIdList.get(position));
        }
    }


    /**
     * Draws mData as one row per message, recycling row views through a ViewHolder stored in each
     * view's tag.
     */
    protected class EntrustListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null mData gives 0 rows, which lets the empty view show before the first load.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.activity_announce_info_item, parent, false);

                holder = new ViewHolder();
                holder.mTitle = (TextView) convertView
                        .findViewById(R.id.id_title);
                holder.mDate = (TextView) convertView.findViewById(R.id.id_date);
                holder.mWapper = (RelativeLayout) convertView
                        .findViewById(R.id.id_item_ly);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LeaveInfoBean info = mData.get(position);

            String dataRange = isEmpty(info.getDate_range()) ? ""
                    : info.getDate_range();

            String typeStr = GetEntrustLeaveListCommand.EntrustLeaveInfo.TYPE_LEAVE
                    .equalsIgnoreCase(info.getType()) ? "请假" : "嘱托";
            // Only the sent status shows "已发送"; every other status, including null, is shown as
            // "已读".
            String statusStr = GetEntrustLeaveListCommand.EntrustLeaveInfo.STATUS_SENT
                    .equalsIgnoreCase(info.getStatus()) ? "已发送" : "已读";

            // Row titles look like "[name][ type][status]", and the request time is shown as the
            // second line.
            String content = "[" + (info.getStudent()) + "][ " + typeStr + "][" + statusStr + "]";

            holder.mTitle.setText(content);

            String otherInfo =  info.getRequest_time();
            holder.mDate.setText(otherInfo);

            return convertView;
        }

        private final class ViewHolder {
            TextView mTitle;
            TextView mDate;

            RelativeLayout mWapper;

        }

    }

    /**
     * Handles back and send. Back first closes an open compose panel and only finishes the
     * activity when none is open.
     */
    class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (view == mLeaveTextView) {
                // 无操作
            } else if (view == mBackView) {

                if (closeOption) {
                    entrustButton.setChecked(false);
                    LeaveButton.setChecked(false);
                    radioGroup.setVisibility(View.VISIBLE);
                    linearLayout.setVisibility(View.GONE);
                    closeOption = false;
                } else {
                    // The isFinishing check keeps a second tap during shutdown from calling finish
                    // again.
                    if (!isFinishing()) {
                        finish();
                    }
                }
            } else if (view == mSendButtonView) {
                handleSendEntrustRequest();
                // A showing dialog means the checks passed and a request was queued. On a failed
                // check the method returns earlier without a dialog, so the panel and the typed
                // text stay for correction.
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
     * Wraps the service binder in a Messenger when the bind from initView completes and clears it
     * if the service disconnects.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mWebServiceMessenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mWebServiceMessenger = null;
        }

    };

}
