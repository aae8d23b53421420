/*
 * Lets a parent send an entrust ("E") or leave ("L") message about one of their students, and
 * lists the messages already on record. onCreate builds the views, fills the student spinner from
 * the saved student list, binds WebService and listens for database-change broadcasts, then
 * fetches the list. requestParentEntrust posts to the "user_leaveInfo" endpoint, and parseJson
 * fills mData, attaches the list adapter and makes each row open EntrustLeaveDetailActivity. The
 * radio group opens an input panel. The send button validates the input, posts it to "user_leave"
 * and reloads the list on success. The back button closes an open panel before it finishes the
 * activity.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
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
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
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

public class ParentEntrustLeaveActivity extends AbstractActivity {
	private static final String TAG = ParentEntrustLeaveActivity.class
			.getSimpleName();
	private ProgressDialog mWaitRegisterDialog;
	private LinearLayout mBackView;
	private TextView mTitleTextView;
	private ImageView mSendButtonView;
	private LoginData mLoginData;
	private TextView mLeaveTextView;
	private String mPhoneNum;
	private String mContent;
	private String mType;
	private EditText mContentView;
	/**
	 * Decides whether a send uses type "L" and reads the date fields, or uses type "E" and skips
	 * them.
	 */
	private boolean mIsLeaveSelected = false;
	private Spinner mStudentSpinner;
	private RadioButton entrustButton;
	private RadioButton LeaveButton;
	private LinearLayout linearLayout;
	private List<LeaveInfoBean> mData;
	private RadioGroup radioGroup;
	private ListView lv_parent_entrust;
	private EntrustListAdapter mAdapter;
	private Messenger mWebServiceMessenger;
	private BroadcastReceiver mBroadcastReceiver;
    /**
     * True while the input panel is open, so the back button closes the panel instead of finishing
     * the activity.
     */
    private boolean closeOption = false;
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
    /**
     * nameList and stuIdList are parallel lists: the spinner shows nameList, and its selected
     * position is used as an index into stuIdList to find the matching student id.
     */
    List<String> nameList = new ArrayList();
	List<String> stuIdList = new ArrayList();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parent_entrust);
		// initView must run first, because requestParentEntrust reads mLoginData, mStudentSpinner
		// and stuIdList, which initView sets up.
		initView();
		requestParentEntrust();
	}

	/**
	 * 初始化界面
	 * 
	 */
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
		// The input panel stays hidden until the user picks entrust or leave in the radio group.
		linearLayout.setVisibility(View.GONE);

		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText(R.string.entrust);

		mBackView = (LinearLayout) findViewById(R.id.back);
		// One listener instance serves both the back and send views and tells them apart by object
		// identity.
		OnClickListener listener = new OnClickListener();
		mBackView.setOnClickListener(listener);

		mSendButtonView = (ImageView) findViewById(R.id.send_button);
		mSendButtonView.setOnClickListener(listener);

		mContentView = (EditText) findViewById(R.id.content);

		radioGroup = (RadioGroup) findViewById(R.id.typeRadioGroup);
		entrustButton = (RadioButton) findViewById(R.id.radioEntrust);
		LeaveButton = (RadioButton) findViewById(R.id.radioLeave);

		// 选中事件
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Either choice opens the panel; only the leave choice also shows and prefills the
				// date rows.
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

		Intent intent = new Intent(this, WebService.class);
		// The connection stores a Messenger for the service in mWebServiceMessenger; onDestroy
		// undoes the binding.
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction("smartkind.intent.action.network_reachable_change");
		filter.addAction("smartkind.intent.action.db.entrust_leave_change");
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Both actions are registered, but only the entrust/leave database change reloads
				// the list; the network change action is received and ignored.
				if ("smartkind.intent.action.db.entrust_leave_change".equals(intent
						.getAction())) {
					findList();
				}
			}
		};
		SmartKindApplication.getInstance().registerBroadcastReceiver(
				mBroadcastReceiver, filter);
		mLoginData = SmartKindApplication.getInstance().getSharedPreferences()
				.getLoginInfo();

		String jsonStudent = "";
		Log.i("--------",
				"-------获取到的SPUtils---"
						+ SPUtils.get(this, "stud_list", jsonStudent));
		// The default is the empty string, so when nothing is stored, new JSONArray("") throws
		// JSONException, both lists stay empty, and requestParentEntrust later returns early
		// because the spinner has no selection.
		Object studList = SPUtils.get(this, "stud_list", jsonStudent);

		try {
			JSONArray jsonstud = new JSONArray(studList.toString());
			for (int i = 0; i < jsonstud.length(); i++) {

				JSONObject jsonObj = jsonstud.getJSONObject(i);
				// getString throws when a key is missing, which ends the loop. Entries parsed
				// before that point are kept, and since name and id are only added after all three
				// reads succeed, the two lists keep equal lengths.
				String studgrade = jsonObj.getString("grade");
				String student_id = jsonObj.getString("id");
				String student_name = jsonObj.getString("name");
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
		mStudentSpinner = (Spinner) findViewById(R.id.spinner_parent_baby);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, nameList);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStudentSpinner.setAdapter(dataAdapter);

		// 绑定数据

		mAdapter = new EntrustListAdapter();
		lv_parent_entrust = (ListView) findViewById(R.id.id_listview_entrust);
		View mEmptyView = getLayoutInflater().inflate(
				R.layout.activity_announce_item_empty, null);
		lv_parent_entrust.setEmptyView(mEmptyView);
	}

	/**
	 * Opens the input panel in the chosen mode and sets closeOption. For leave it prefills a
	 * one-day range, from today to tomorrow.
	 */
	private void showSubView(boolean isLeave) {
		linearLayout.setVisibility(View.VISIBLE);
		mIsLeaveSelected = isLeave;
		closeOption = true;

		View dateRangeDetailLayout = findViewById(R.id.leave_date_detail_layout);
		View dateRangeSumLayout = findViewById(R.id.leave_date_sum_layout);
		int visibility = isLeave ? View.VISIBLE : View.GONE;

		dateRangeDetailLayout.setVisibility(visibility);
		dateRangeSumLayout.setVisibility(visibility);
		if (isLeave) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());

			int fromYear = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so 1 is added to show the usual month number (0
			// becomes 1 for January).
			int fromMonth = calendar.get(Calendar.MONTH) + 1;
			int fromDay = calendar.get(Calendar.DAY_OF_MONTH);

			// add rolls the month and year over, so on the last day of a month the end date
			// becomes day 1 of the next month.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			int toYear = calendar.get(Calendar.YEAR);
			int toMonth = calendar.get(Calendar.MONTH) + 1;
			int toDay = calendar.get(Calendar.DAY_OF_MONTH);

			et_from_year.setText(String.valueOf(fromYear));
			et_from_month.setText(String.valueOf(fromMonth));
			et_from_day.setText(String.valueOf(fromDay));
			// Both hours start blank, which means a whole-day range; the send check accepts both
			// hours or neither.
			et_from_hour.setText("");

			et_to_year.setText(String.valueOf(toYear));
			et_to_month.setText(String.valueOf(toMonth));
			et_to_day.setText(String.valueOf(toDay));
			et_to_hour.setText("");

			
		    // Matches the prefilled range: 1 day and 0 hours.
		    et_total_day.setText("1");
		    et_total_hour.setText("0");
		}
	}

	/**
	 * Rebuilds the list from the local entrust/leave database. Swapping mData and refreshing the
	 * adapter are deferred by 50 ms through a Handler.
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
		// The bounds are inclusive and count UTF-16 chars: "ok" (2) passes, while one char or 101
		// chars fail.
		return content.length() >= 2 && content.length() <= 100;
	}

	private boolean isEmpty(String s) {
		// A null value or one with only whitespace counts as empty.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Validates the content and, in leave mode, the date fields. It builds the date_range text and
	 * the JSON body, shows a blocking progress dialog and queues a POST to "user_leave".
	 */
	private void handleSendEntrustRequest() {
		Long curDate = System.currentTimeMillis();

		// For an entrust message, date_range keeps this value: the current time in milliseconds as
		// text.
		String dateRangeText = curDate + "";
		mContent = mContentView.getText().toString();
		mType = mIsLeaveSelected ? "L" : "E";
		Log.i(TAG + "----mContent------", mContent);
		Log.i(TAG + "----mType-------", mType);
		if (isValidContent(mContent)) {

			if (mIsLeaveSelected) {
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

				// All six date parts (year, month and day at each end) are required; if any is
				// blank, a toast is shown and nothing is sent.
				if (isEmpty(leaveFromYear) || isEmpty(leaveFromMonth)
						|| isEmpty(leaveFromDay) || isEmpty(leaveToYear)
						|| isEmpty(leaveToMonth) || isEmpty(leaveToDay)) {

					ToastUtil.showShort(this,R.string.entrust_leave_date_range_invalid);
				    return ;
				}
				// Hours must be given at both ends or at neither: a from-hour of "9" with a blank
				// to-hour is rejected.
				if (isEmpty(leaveFromHour) != isEmpty(leaveToHour)) {
					ToastUtil.showShort(this,R.string.entrust_leave_date_range_invalid);
				    return ;
				}

				// Blank totals are sent as "0" rather than rejected.
				if (isEmpty(leaveTotalDay)) {
					leaveTotalDay = "0";
				}
				if (isEmpty(leaveTotalHour)) {
					leaveTotalHour = "0";
				}

				// Without hours the text reads "自Y-M-D至Y-M-D, 总共请假N天H小时". With hours, "<hour>时"
				// follows each date, for example from-hour 9 gives "… -D 9时 至…".
				if (isEmpty(leaveFromHour)) {
					dateRangeText = "自" + leaveFromYear + "-" + leaveFromMonth + "-" + leaveFromDay 
							+"至"+leaveToYear + "-" + leaveToMonth + "-" + leaveToDay 
							+", 总共请假"+ leaveTotalDay + "天"+ leaveTotalHour + "小时";
				} else {
					dateRangeText = "自" + leaveFromYear + "-" + leaveFromMonth + "-" + leaveFromDay 
							+" " + leaveFromHour + "时 "+"至"+leaveToYear + "-" + leaveToMonth + "-" + leaveToDay 
							+" " + leaveToHour + "时"+", 总共请假"+ leaveTotalDay + "天"+ leaveTotalHour + "小时";
				}
			}
			Log.i(TAG, "dataRangeText =" + dateRangeText);
			JSONObject userInfo = new JSONObject();
			JSONObject userMessge = new JSONObject();
			JSONObject person = new JSONObject();
			try {
				// The login title holds a JSON object whose account and userflag are forwarded as
				// the request's cookies.
				JSONObject js = new JSONObject(mLoginData.getTitle());
				String saccount = js.getString("account");
				String suserflag = js.getString("userflag");
				String phone_num = mLoginData.getPhoneNum();
				String studentName = mStudentSpinner.getSelectedItem()
						.toString();
				// Uses the same spinner position as the name, which relies on the parallel lists
				// staying aligned.
				String stuId = stuIdList.get(mStudentSpinner
						.getSelectedItemPosition());

				Log.i("查看姓名和ID是否一致----", "学生姓名" + studentName + "对应学生ID"
						+ stuId);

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
				// Body shape:
				// {"cookies":{"account","userflag"},"json_text":{"parameter":{phone_num, student,
				// student_id, content, type, date_range}}}.
				userInfo.put("parameter", person);
				userMessge.put("cookies", ocookie);
				userMessge.put("json_text", userInfo);
				
				Log.i("------", "----发送的封装json---userMessge---"
						+ userMessge);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The dialog cannot be cancelled and is dismissed in both the success and error
			// callbacks. The click handler checks whether it is showing to know that a send
			// actually started.
			mWaitRegisterDialog = new ProgressDialog(this);
			mWaitRegisterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mWaitRegisterDialog.setMessage(getString(R.string.send_entrust_leave_prompt));
			mWaitRegisterDialog.setIndeterminate(false);
			mWaitRegisterDialog.setCancelable(false);
			mWaitRegisterDialog.show();

			String url = Config.WEB_URL + "user_leave";

			// The success listener re-parses the response's "result" value, reads its "code", and
			// treats "0000" as accepted.
			JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.POST,
					url, userMessge, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(final JSONObject response) {
							if (mWaitRegisterDialog != null) {
								mWaitRegisterDialog.dismiss();
							}
							String str = response.toString();
							Log.i("-----", "---成功-----" + str);

							try {
								JSONObject js = new JSONObject(str);
								String result = js.getString("result");
								JSONObject data = new JSONObject(result);
								String code = data.getString("code");

								Log.i("----------", "----code----" + code);

								if ("0000".equals(code)) {
									ToastUtil.showShort(
											ParentEntrustLeaveActivity.this,
											"发送成功！");
									// An accepted message reloads the list from the server so the
									// new entry appears.
									requestParentEntrust();
								} else {
									ToastUtil.showShort(
											ParentEntrustLeaveActivity.this,
											"发送失败！");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (mWaitRegisterDialog != null) {
								mWaitRegisterDialog.dismiss();
							}
							// Any transport error only shows a network-error dialog; the entered
							// content stays in place so it can be sent again.
							new AlertDialog.Builder(
									ParentEntrustLeaveActivity.this)
									.setMessage(
											getString(R.string.network_error))
									.show();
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
			// The request is handed to the inherited queue helper; the response arrives later
			// through the listeners above.
			addRequestQueue(jsonRequest);
		} else {
			ToastUtil.showShort(this, R.string.entrust_leave_content_invalid);
			mContentView.requestFocus();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Undoes the service binding and the receiver registration made in initView.
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}
		if (mBroadcastReceiver != null) {
			SmartKindApplication.getInstance().unregisterBroadcastReceiver(
					mBroadcastReceiver);
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mWebServiceMessenger = new Messenger(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mWebServiceMessenger = null;
		}
	};

	/**
	 * Handles the back and send clicks. Back first closes an open panel, and send collapses the
	 * panel only once a request has gone out.
	 */
	class OnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if (v == mLeaveTextView) {
			} else if (v == mBackView) {
				// With the panel open, back clears both radio buttons and hides the panel instead
				// of leaving the screen.
				if (closeOption) {
					entrustButton.setChecked(false);
					LeaveButton.setChecked(false);
					radioGroup.setVisibility(View.VISIBLE);
					linearLayout.setVisibility(View.GONE);
					closeOption = false;
				} else if (!isFinishing()) {
					ParentEntrustLeaveActivity.this.finish();
				}
			} else if (v == mSendButtonView) {
				handleSendEntrustRequest();
				// If validation failed, no dialog was shown, so the method returns here and the
				// panel stays open for correction.
				if (mWaitRegisterDialog == null || !mWaitRegisterDialog.isShowing()) {
					return;
				}
				// After a send starts, the radio buttons are cleared and the panel is hidden;
				// closeOption is not reset here.
				entrustButton.setChecked(false);
				LeaveButton.setChecked(false);
				radioGroup.setVisibility(View.VISIBLE);
				linearLayout.setVisibility(View.GONE);
			}
		}
	}

	// 请求数据的方法
	public void requestParentEntrust() {
		// The current time in milliseconds is sent as version_stamp.
		Long curDate = System.currentTimeMillis();

		JSONObject userInfo = new JSONObject();
		JSONObject userMessge = new JSONObject();
		JSONObject person = new JSONObject();
		try {
			JSONObject js = new JSONObject(mLoginData.getTitle());
			String saccount = js.getString("account");
			String suserflag = js.getString("userflag");
			String phone_num = mLoginData.getPhoneNum();

			// A negative position means the spinner has no selection (for example, no students
			// were loaded). The method then returns, and no request is built or sent.
			int position = mStudentSpinner.getSelectedItemPosition();
			if (position < 0) {
				return;
			}
			String stuId = stuIdList.get(position);

			JSONObject ocookie = new JSONObject();
			ocookie.put("account", saccount);
			ocookie.put("userflag", suserflag);
			person.put("phone_num", phone_num);
			person.put("version_stamp", curDate);
			person.put("student_id", stuId);
			userInfo.put("parameter", person);
			userMessge.put("cookies", ocookie);
			userMessge.put("json_text", userInfo);
			Log.i("------", "----封装json---userMessge---" + userMessge);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Uses the same cookies/json_text wrapper as a send, with phone_num, version_stamp and
		// student_id as parameters.
		String url = Config.WEB_URL + "user_leaveInfo";

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.POST, url,
				userMessge, new Response.Listener<JSONObject>() {

					public void onResponse(final JSONObject response) {

						String str = response.toString();
						Log.i("-----", "---成功-----" + str);

						// The raw response text is parsed by parseJson, which also attaches the
						// adapter and the row click handler.
						parseJson(str);

					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						Log.i("-----", "---失败-----" + error);
						new AlertDialog.Builder(ParentEntrustLeaveActivity.this)
								.setMessage(getString(R.string.network_error))
								.show();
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
	 * Expects result.code and, when it is "0000", result.data.entrust_leave_list: an array whose
	 * items each carry ten string fields that go into a LeaveInfoBean.
	 */
	private void parseJson(String str) {
		try {
			JSONObject object = new JSONObject(str);
			// getString gives the text form of the value, so it can be re-parsed as an object
			// whether "result" is nested or sent as a string.
			String result = object.getString("result");
			JSONObject data = new JSONObject(result);
			String code = data.getString("code");

			Log.i("----------", "----code----" + code);

			if ("0000".equals(code)) {
				String jsondata = data.getString("data");
				JSONObject jsonlist = new JSONObject(jsondata);
				Log.i("----------", "----jsondata----集合---"
						+ jsondata.toString());
				// mData is reset to an empty list before parsing, so an empty array leaves the
				// list blank.
				mData = new ArrayList<LeaveInfoBean>();

				JSONArray jsonArray = jsonlist.getJSONArray("entrust_leave_list");
				Log.i("--------", "----entrust_leave_list------" + jsonArray);
				
				List<LeaveInfoBean> mWorks = new ArrayList<LeaveInfoBean>();
				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject jsonObj = jsonArray.getJSONObject(i);
					String id = jsonObj.getString("id");
					
					String date_range = jsonObj
							.getString("date_range");
					String confirm_time = jsonObj.getString("confirm_time");
					String request_time = jsonObj.getString("request_time");
					String grade = jsonObj.getString("grade");
					String student = jsonObj.getString("student");
					String status = jsonObj.getString("status");
					String type = jsonObj.getString("type");
					String text = jsonObj.getString("text");
					String version_stamp = jsonObj.getString("version_stamp");

					LeaveInfoBean leaveInfoBean = new LeaveInfoBean(
							id, date_range, confirm_time,
							request_time, grade, student, status,
							type, text, version_stamp);

					Log.i("----------", "----leaveInfoBean----集合---"
							+ leaveInfoBean.toString());

					mWorks.add(leaveInfoBean);
					// Each parsed item schedules its own 50 ms swap. Every swap publishes the same
					// mWorks list object, so the last one to run shows all parsed items.
					if (mWorks.size() > 0) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								mData = mWorks;
								mAdapter.notifyDataSetChanged();
							}
						}, 50);
					}
					Log.i("----------", "----mData--" + mData);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// An empty adapter is replaced with a new one, and the adapter is then attached on every
		// parse.
		if (mAdapter.isEmpty()) {
			mAdapter = new EntrustListAdapter();
		}
		lv_parent_entrust.setAdapter(mAdapter);
		
		// Each call to parseJson installs a new click listener, which replaces the previous one.
		lv_parent_entrust.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mAdapter.notifyDataSetChanged();
        		entrustButton.setChecked(false);
				LeaveButton.setChecked(false);
				radioGroup.setVisibility(View.VISIBLE);
				linearLayout.setVisibility(View.GONE);
				
		        // The click position indexes mData, the same list that the adapter shows.
		        LeaveInfoBean info = mData.get(position);
			
				Intent intent = new Intent(ParentEntrustLeaveActivity.this,EntrustLeaveDetailActivity.class);
				// The type is compared to TYPE_LEAVE ignoring case; any other value is shown as an
				// entrust.
				String typeStr = GetEntrustLeaveListCommand.EntrustLeaveInfo.TYPE_LEAVE.equalsIgnoreCase(info.getType()) ? "请假" : "嘱托";
				String title = typeStr;
				String s = "";
				if (!TextUtils.isEmpty(info.getDate_range())) {
					s = "时间: " + info.getDate_range();
				}
				
				// The detail content is an HTML paragraph list of name, type, an optional time
				// line, the content and the request time. The time line is empty when date_range
				// is blank.
				CharSequence charContent = Html.fromHtml("<p>姓名: " + info.getStudent() +
						"</p><p> 类型: " + typeStr + "</p>" +
						"<p>" + s +"</p><p> 内容: "+ info.getText() +
						"</p><p> 申请时间:  " +info.getRequest_time()+"</p>");
				
		
				Bundle bundle = new Bundle();
                bundle.putString("title",title);
                bundle.putString("ID",info.getId());
				bundle.putCharSequence("content", charContent);
				intent.putExtras(bundle);
				
				Log.i("bungle所带参数---->",bundle+"");
				// The detail screen is started with request code 100.
				startActivityForResult(intent,100);
				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is fetched again each time the activity returns to the foreground, in addition
		// to the fetch in onCreate.
		requestParentEntrust();
	}

	/**
	 * Reads mData live, so replacing mData and then calling notifyDataSetChanged is enough to
	 * refresh the rows; the count is 0 while mData is null.
	 */
	protected class EntrustListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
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

			// Inflates a row only when there is no recycled view; a recycled row reuses the
			// ViewHolder stored in its tag.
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

			LeaveInfoBean info = (LeaveInfoBean) mData.get(position);
			String  dateRangeText = "";
			if ( !ParentEntrustLeaveActivity.this.isEmpty(info.getDate_range())) {
				dateRangeText = info.getDate_range();
			}
			String typeStr = GetEntrustLeaveListCommand.EntrustLeaveInfo.TYPE_LEAVE.equalsIgnoreCase(info.getType()) ? "请假" : "嘱托";
			// Only STATUS_SENT (compared ignoring case) shows "已发送"; every other status shows
			// "已读".
			String statusStr = GetEntrustLeaveListCommand.EntrustLeaveInfo.STATUS_SENT
					.equalsIgnoreCase(info.getStatus()) ? "已发送" : "已读";
			
			// The row title reads "[student][ type][status]", and the second line shows the
			// request time.
			String content = "[" + info.getStudent() + "][ " + typeStr + "][" + statusStr + "]" ;
			holder.mTitle.setText(content);
			
				String otherInfo = info.getRequest_time();
				holder.mDate.setText(otherInfo);
			
			return convertView;
		}

		private final class ViewHolder {
			TextView mTitle;
			TextView mDate;
			RelativeLayout mWapper;
		}
	}

}
