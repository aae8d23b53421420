/*
 * Shows one day's attendance for a class and lets the teacher record the class's morning check-in
 * and its dismissal. Class names come from a stored list, and the first one is selected on start.
 * getStuAttendanceInfo posts the class and a zero-padded yyyy-MM-dd date, and parseJson fills the
 * present, absent and leave counts and the two name lists. The day buttons move an offset back
 * from today and query again, and the options popup switches class for the shown date. Check-in
 * and dismissal each ask for confirmation, post to their own endpoint, and store today's date so
 * that a later tap that day only shows a toast.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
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
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.utils.calendar.CalendarAdapter;
import com.bribenor.kindergarten.utils.calendar.SpecialCalendar;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.view.CustomDialog;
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
 * 考勤系统
 */
public class AttendanceActivity extends AbstractActivity implements View.OnClickListener{

	/**
	 * Re-read from the application's stored login info before each request; its title must hold a
	 * JSON object with account and userflag, which every request sends as its cookies part.
	 */
	private LoginData mLoginData;
	private TextView mTextView;
	private TextView mTitle;
	private LinearLayout mBackButton;
	private TextView tv_unit1;
	private TextView tv_unit2;
	private TextView tv_unit3;
	private TextView tv_week;
	private CalendarAdapter calV = null;
	private SpecialCalendar sc = null;
	private TextView topText;

	// 获取年月日
	private int changeDays = 0;// 用来增加天数
	/**
	 * Today's date in the unpadded yyyy-M-d form, for example 2024-3-5; it is fixed at
	 * construction and used only for display and logging.
	 */
	private String currentDate = "";//今天的日期
	/**
	 * year_c, month_c and day_c start as the unpadded parts of currentDate and are later
	 * overwritten with the parts of the day being queried, with month and day padded to two
	 * digits.
	 */
	private String year_c;// 年
	private String month_c;// 月
	private String day_c;// 日
	private Date date = new Date();
	/**
	 * Formats without leading zeros, so every date shown in topText looks like 2024-3-5; the query
	 * strings are padded separately.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
	private int daysOfMonth = 0; // 某月的天数
	private String changeDay;
	// 考勤数量
	private TextView tv_attendance_count;// 已到园
	private TextView tv_outwork_count;// 缺勤
	private TextView tv_leave_count;// 请假
	// 上下学点名
	private TextView tv_attendance_work_start;//上学点名
	private TextView tv_attendance_teacherself;//历史考勤
	private TextView tv_attendance_teacher_out;//放学点名
	private String grades;
	private ListView mGrade;
	private PopupWindow popupWindow;
	/**
	 * Filled once in initView; index 0 is the default class, and the popup lists the classes in
	 * this order.
	 */
	private List<String> grade_list;
	/**
	 * Today's date as 2024年3月5日, computed once in the constructor. It is the value stored after
	 * check-in and dismissal, and it must match the string onClick builds from Time for the
	 * already-done check to succeed.
	 */
	private String timeStr;
	//请假名单跟缺勤名单
    private TextView tv_attendance_teacher_leave_menu;
    private TextView tv_attendance_teacher_out_work_menu;
	/**
	 * Runs before onCreate, so every date field reflects the day the activity object was created,
	 * not the day a button is tapped.
	 */
	public AttendanceActivity(){
		currentDate = sdf.format(date);// 当期日期
		changeDay = currentDate.toString();
		// Splitting on "-" always gives three parts, because sdf emits only year, month and day
		// separated by hyphens.
		year_c = currentDate.split("-")[0];
		month_c = currentDate.split("-")[1];
		day_c = currentDate.split("-")[2];
		timeStr = year_c +"年"+month_c+ "月"+day_c+"日";
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.bribenor.kindergarten.R.layout.activity_attendance);
		// grade_list must exist before initView, which both fills it and reads it.
		grade_list = new ArrayList<String>();
		initView();
	}
	/**
	 * Wires the views, picks the default class, shows today with its weekday, and sends the first
	 * query. The class list must be parsed before the title is set and the query is sent.
	 */
	public void initView(){
		//选择的后台传递的班级
		Object studList = SPUtils.get(this, "student_grade_list", "");
		// The stored value is treated as a bracketed, comma-separated list: the first and last
		// characters are dropped and the rest is split on commas. So "[A, B]" yields "A" and " B",
		// the second keeping a leading space, which is trimmed only when picked from the popup. A
		// value of length 0 or 1 yields no classes.
		String[] lisGrade = studList.toString().length() > 1 ? studList.toString().substring(1, studList.toString().length()-1).split(",") : new String[0];
		//添加班级到集合中去
		for (int i = 0; i < lisGrade.length; i++) {
			System.out.println("--"+lisGrade[i]);
			grade_list.add(lisGrade[i]);
		}
		/*
		 * 导航部分
		 */
			//导航标题
			mTitle = (TextView)findViewById(R.id.title);
			//选项按钮
			mTextView = (TextView)findViewById(R.id.title_right);
			mTextView.setVisibility(View.VISIBLE);
			if(grade_list.size() > 0){
				//只有一个班级,直接隐藏
				if(grade_list.size() == 1){
					// With a single class there is nothing to switch to, so the options button is
					// hidden.
					mTextView.setVisibility(View.GONE);
				}
				//有班级,默认取出第一个班级
				final String st = grade_list.get( 0 );
				grades = st;
				mTitle.setText(grades);
			}else{
				mTitle.setText("考勤");
			}
			mTextView.setText("选项");
			mBackButton = (LinearLayout)findViewById(R.id.back);
			mBackButton.setOnClickListener(this);
			mTextView.setOnClickListener(this);
		/**
		 * 考勤数量布局内容
		 */
	
		tv_attendance_count =(TextView) findViewById(R.id.tv_attendance_count);
		tv_outwork_count =(TextView) findViewById(R.id.tv_outwork_count);
		tv_leave_count =(TextView) findViewById(R.id.tv_leave_count);
		tv_attendance_work_start = (TextView) findViewById(R.id.tv_attendance_work_start);
		tv_attendance_teacherself = (TextView) findViewById(R.id.tv_attendance_teacherself);
		tv_attendance_teacher_out = (TextView) findViewById(R.id.tv_attendance_teacher_out);
		tv_attendance_teacher_out_work_menu = (TextView) findViewById(R.id.tv_attendance_teacher_out_work_menu);
        tv_attendance_teacher_leave_menu = (TextView) findViewById(R.id.tv_attendance_teacher_leave_menu);
		tv_attendance_work_start.setOnClickListener(this);
		tv_attendance_teacherself.setOnClickListener(this);
		tv_attendance_teacher_out.setOnClickListener(this);
		
		// These buttons step one day at a time despite their month ids: prev goes a day back, next
		// goes a day forward toward today.
		btn_prev_month = (LinearLayout) this.findViewById(R.id.btn_prev_month);
		btn_next_month = (LinearLayout) this.findViewById(R.id.btn_next_month);
		btn_prev_month.setOnClickListener(this);
		btn_next_month.setOnClickListener(this);
        /*****************************************************************************/
		topText = (TextView) this.findViewById(R.id.tv_month);
		// topText holds the displayed date and is what the popup re-reads when the class changes,
		// so it must always show the queried day.
		topText.setText(currentDate);// 显示日期
		
		// 显示星期几
		tv_week = (TextView) findViewById(R.id.tv_title_week);
		tv_week.setVisibility(View.VISIBLE);
		tv_week.setText(getWeek(topText.toString().trim()));
		
		tv_unit1 = (TextView) findViewById(R.id.tv_unit1);
		tv_unit2 = (TextView) findViewById(R.id.tv_unit2);
		tv_unit3 = (TextView) findViewById(R.id.tv_unit3);
		tv_unit1.setText("人");
		tv_unit2.setText("人");
		tv_unit3.setText("人");
		
		// Pads the parts to the server's two-digit form, so 2024-3-5 is sent as 2024-03-05.
		if (month_c.length() == 1) {
			month_c = "0" + month_c;
		}
		if (day_c.length() == 1) {
			day_c = "0" + day_c;
		}
		LogUtil.i("下一天的天数--->" + year_c+"-" + month_c + "-" + day_c);
		//请求单日班级的信息
		if (grade_list.size() > 0) {
			// Only the first class is queried on start; with no classes no request is sent and the
			// counts stay empty.
			getStuAttendanceInfo(grade_list.get(0),year_c+"-" + month_c + "-" + day_c);
		}
		/*******************************************************/
	}
	/**
	 *  班级考勤请求
	 *  selectedGrade--->班级
	 *  inttime--->查询的日期
	 */
	private void getStuAttendanceInfo(String selectedGrade, String inttime) {
		//获取一个LoginData对象
		mLoginData = SmartKindApplication.getInstance().getSharedPreferences()
				.getLoginInfo();
		// The body is {cookies:{account,userflag}, json_text:{parameter:{inttime, grade, name,
		// stuid:"0"}}}, where name carries the login phone number. A JSONException is only
		// printed, and the request is still sent with whatever fields were filled in.
		JSONObject userInfo = new JSONObject();
		// 添加请求包
		JSONObject userMessge = new JSONObject();
		JSONObject person = new JSONObject();
		try {
			JSONObject js = new JSONObject(mLoginData.getTitle());
			String saccount = js.getString("account");
			String suserflag = js.getString("userflag");

			String phoneNum = mLoginData.getPhoneNum();

			JSONObject ocookie = new JSONObject();

			ocookie.put("account", saccount);
			ocookie.put("userflag", suserflag);

			person.put("inttime", inttime);
			person.put("grade", selectedGrade);//班级
			person.put("name", phoneNum);
			person.put("stuid","0");

			userInfo.put("parameter", person);
			userMessge.put("cookies", ocookie);
			userMessge.put("json_text", userInfo);
			Log.i("------", "----查询单个班级的信息---jsonObject---"
					+ userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = Config.WEB_URL + "check_patriarcheck";

		Log.i("------", "----查询单个班级的请求地址---url---" + url);
		JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(
				Request.Method.POST, // 服务器请求方式
				url, // 请求url，如果是Get方式，请求参数附在url地址后边
				userMessge, // POST/PUT请求需要的参数
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// "数据响应"
						String jsonStr = jsonObject.toString().toString();
						// Volley delivers responses on the main thread, so parseJson can update
						// the views directly.
						parseJson(jsonStr);

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// No retry is made, and the counts and lists keep whatever they showed
						// before.
						ToastUtil.showShort(AttendanceActivity.this,"暂时没有获取到信息");
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// 设置请求的参数需要加上字符编码
				HashMap<String, String> headers = new HashMap<String, String>();
				// The request declares JSON both ways with a UTF-8 body; Volley serialises
				// userMessge as that body.
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=utf-8");
				return headers;
			}
		};
		addRequestQueue(jsonRequest);
	}
	/**
	 * 解析单个班级考勤数据
	 */
	private void parseJson(String jsonStr) {
		// Expects {result:{code, data:{type:{...}}}}. result and data are read with getString and
		// parsed again, so they may arrive either as nested objects or as JSON text. Codes other
		// than 0000, 0303 and 0302 leave the screen unchanged and show no message.
		try {
			LogUtil.i("老师单天信息考勤查询获取消息--->"+jsonStr);
			JSONObject jsonObject = new JSONObject(jsonStr);
			String result = jsonObject.getString("result");
			JSONObject date = new JSONObject(result);
			String code = date.getString("code");
			String jsonDate = date.getString("data");
			JSONObject da = new JSONObject(jsonDate);
			if ("0000".equals(code)) {
			    String data_type = da.getString("type");
			    JSONObject type_detail = new JSONObject(data_type);
                String chuqinCount = type_detail.getString("chuqin");
                String qinjiaCount = type_detail.getString("qinjia");
                String queqinCount = type_detail.getString("queqin");
                // The counts are shown exactly as the server returns them: chuqin is present,
                // queqin is absent and qinjia is on leave.
                tv_attendance_count.setText(chuqinCount);
                tv_outwork_count.setText(queqinCount);
                tv_leave_count.setText(qinjiaCount);
                // 设置请假人员名单
                JSONArray qmenu = type_detail.optJSONArray("qinjiaren");
                StringBuilder leaveMenuName = new StringBuilder("");
                if (qmenu != null && qmenu.length() > 0) {
                    LogUtil.i("直接获取的json格式" + qmenu);
                    for (int i = 0; i < qmenu.length(); i++) {
                        JSONObject qinMenuObj = qmenu.getJSONObject(i);
                        // optString never returns null; a JSON null comes back as the text "null",
                        // and the second test filters that out. For example,
                        // [{"student":"A"},{"student":null}] gives "A  ".
                        if (qinMenuObj.optString("student") != null
                                && !qinMenuObj.optString("student").equals("null")) {
                            leaveMenuName.append(qinMenuObj.optString("student") + "  ");
                        }
                        LogUtil.i("循环的JSONObject得到的请假名单"
                                + qinMenuObj.optString("student"));
                    }
                    tv_attendance_teacher_leave_menu.setText(leaveMenuName);
                } else {
                    tv_attendance_teacher_leave_menu.setText("暂无请假人");
                }
                //设置缺勤人员名单
                JSONArray queqinren = type_detail.optJSONArray("queqinren");
                StringBuilder outMenuName = new StringBuilder("");
                if (queqinren != null && queqinren.length() > 0) {
                    LogUtil.i("直接获取的json格式" + queqinren);
                    for (int i = 0; i < queqinren.length(); i++) {
                        JSONObject queMenuObj = queqinren.getJSONObject(i);
                        // Absent children are named by cname rather than student, and they are
                        // joined with one space instead of two.
                        if (queMenuObj.optString("cname") != null
                                && !queMenuObj.optString("cname").equals("null")) {
                            outMenuName.append(queMenuObj.optString("cname") + " ");
                        }
                        LogUtil.i("循环的JSONObject得到的缺勤名单"
                                + queMenuObj.optString("cname"));
                    }
                    tv_attendance_teacher_out_work_menu.setText(outMenuName);
                } else {
                    tv_attendance_teacher_out_work_menu.setText("暂无缺勤人");
                }
                
		} else if ("0303".equals(code)) {
			ToastUtil.showShort(AttendanceActivity.this,"暂时没有查询到数据!");
			} else if ("0302".equals(code)) {
				ToastUtil.showShort(AttendanceActivity.this,"参数不正确");
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		// The selected class is read from the title, which initView and the popup keep set to the
		// current choice.
		String selectedGradeName = mTitle.getText().toString();
		Time t = new Time();
		t.setToNow(); // 取得系统时间。

		// Time.month is zero-based, so March gives 2 and becomes 3. str then has the same layout
		// as timeStr, for example 2024年3月5日.
		int lastmonth = t.month + 1;

		String str = t.year + "年" + lastmonth + "月" + t.monthDay + "日";

		switch (v.getId()) {
		case R.id.tv_attendance_teacherself:
			startActivity(new Intent(this, ActivityAttendanceHistory.class));
			break;
		// 上学点名
		case R.id.tv_attendance_work_start:
			// Check-in dates are stored per class, under "teacherhadbegin" followed by the title,
			// so each class is tracked separately.
			String checkInDate = SmartKindApplication.getInstance().getSharedPreferences().getTeacherQianDao("teacherhadbegin"+mTitle.getText().toString());
			// A missing value is replaced by a label that can never equal str, so the confirmation
			// dialog is shown.
			if (checkInDate == null) {
				checkInDate = "第一次签到";
			} 
			LogUtil.i("老师点击签到查询的key--->" + selectedGradeName);
			LogUtil.i("老师点击签到获取的时间" + checkInDate);
			LogUtil.i("老师上课判断" + checkInDate.equals(str));
			// The stored date equals today, so this class was already checked in today and only a
			// toast is shown.
			if (checkInDate.equals(str)) {
				ToastUtil.showShort(AttendanceActivity.this, checkInDate+"已确认签到!");
			}else{
				// 确认签到的时候
				CustomDialog.Builder builder = new CustomDialog.Builder(AttendanceActivity.this);
				builder.setMessage("确认签到");
				builder.setTitle("提示");
				builder.setPositiveButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The check-in request is sent only after the teacher confirms; the
						// negative button just closes the dialog.
						attendanceIn();
					}
				});
				builder.setNegativeButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
			break;// 放学接口
		case R.id.tv_attendance_teacher_out:
			// The dismissal date is stored under a single key for all classes, so once any class
			// is dismissed, this button reports done for every class that day.
			String checkOutDate = SmartKindApplication.getInstance().getSharedPreferences().getteaOutTime();
			if (checkOutDate == null) {
				checkOutDate = "放学";
			} 
			LogUtil.i("老师放学查询的key--->" + selectedGradeName);
			LogUtil.i("老师放学获取的时间" + checkOutDate);
			LogUtil.i("老师放学判断" + checkOutDate.equals(str));
			if (checkOutDate.equals(str)) {
				ToastUtil.showShort(AttendanceActivity.this, checkOutDate+"已确认放学!");
			}else{
				// 确认放学的时候
				CustomDialog.Builder builder = new CustomDialog.Builder(AttendanceActivity.this);
				builder.setMessage("尊敬的老师，现在放学吗？");
				builder.setTitle("警告");
				builder.setPositiveButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						attendanceOut();
					}
				});
				builder.setNegativeButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
			break;
			/**
			 * 前一天后一天
			 */
		case R.id.btn_prev_month:
			LogUtil.i("今天----" + currentDate);
			
			// changeDays counts how many days before today are shown, and 0 means today. Each tap
			// moves one day further back, so going from 0 to 1 shows yesterday.
			changeDays += 1;
			LogUtil.i("更改的日期数量----" + changeDays);
			// 我要改变的日期
			String prevDays = sdf.format(getChangeTime(changeDays));
			LogUtil.i("上一天的日期为----" + prevDays);
			topText.setText(prevDays);
			
			// The weekday is taken from the newly shown date, so it always matches topText.
			tv_week.setText(getWeek(topText.getText().toString().trim()));
			//获取选择的天数
			year_c = prevDays.split("-")[0];
			month_c = prevDays.split("-")[1];
			day_c = prevDays.split("-")[2];

			if (month_c.length() == 1) {
				month_c = "0" + month_c;
			}
			if (day_c.length() == 1) {
				day_c = "0" + day_c;
			}
			LogUtil.i("上一天--->" + year_c+"-" + month_c + "-" + day_c);
			// The query uses the class currently in the title.
			getStuAttendanceInfo(mTitle.getText().toString(),year_c+"-" + month_c + "-" + day_c);
			break;
		case R.id.btn_next_month:
			//获得日期If判断
			if(changeDays > 0){
				changeDays -= 1;
				LogUtil.i("今天----" + currentDate);
				LogUtil.i("下一天的日期数量----" + changeDays);
				// 我要改变的日期
				String nextDays = sdf.format(getChangeTime(changeDays));
				LogUtil.i("下一天的日期为----" + nextDays);
				topText.setText(nextDays);
				
				tv_week.setText(getWeek(topText.getText().toString().trim()));
				//获取选择的天数
				year_c = nextDays.split("-")[0];
				month_c = nextDays.split("-")[1];
				day_c = nextDays.split("-")[2];

				if (month_c.length() == 1) {
					month_c = "0" + month_c;
				}
				if (day_c.length() == 1) {
					day_c = "0" + day_c;
				}
				LogUtil.i("下一天的天数--->" + year_c+"-" + month_c + "-" + day_c);
				//请求单日班级的信息
				getStuAttendanceInfo(mTitle.getText().toString(),year_c+"-" + month_c + "-" + day_c);
			}else{
				ToastUtil.showShort(this, "不能查询未来的哟");
			}
			break;
		case R.id.back:
			// finish is skipped when the activity is already finishing.
			if (!isFinishing())
				finish();
			break;
		case R.id.title_right:
			// The first tap builds the popup. Later taps find it already built: getPopupWindow
			// dismisses it, and the next line shows it again under the button.
			getPopupWindow();
			popupWindow.showAsDropDown(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the check-in for the class in the title, with cname set to the login phone number, a
	 * fixed way value and stuid "0". It uses the same cookies part as the other requests.
	 */
	private void attendanceIn() {
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		System.out.print(dateFormater.format(date));
		// 获取一个LoginData对象
		mLoginData = SmartKindApplication.getInstance().getSharedPreferences()
				.getLoginInfo();

		JSONObject userInfo = new JSONObject();
		// 添加请求包
		JSONObject userMessge = new JSONObject();
		JSONObject person = new JSONObject();
		try {
			JSONObject js = new JSONObject(mLoginData.getTitle());
			String saccount = js.getString("account");
			String suserflag = js.getString("userflag");

			String phoneNum = mLoginData.getPhoneNum();

			JSONObject ocookie = new JSONObject();

			ocookie.put("account", saccount);
			ocookie.put("userflag", suserflag);

			person.put("cname", phoneNum);
			person.put("way", "校车接送");
			person.put("stuid", "0");
			person.put("grade",mTitle.getText().toString());
			userInfo.put("parameter", person);
			userMessge.put("cookies", ocookie);
			userMessge.put("json_text", userInfo);
			LogUtil.i("------", "----老师签到---jsonObject---"
					+ userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = Config.WEB_URL + "check_incheck";
		JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(
				Request.Method.POST, // 服务器请求方式
				url, // 请求url，如果是Get方式，请求参数附在url地址后边
				userMessge, // POST/PUT请求需要的参数
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						try {
							Time t = new Time();
							t.setToNow(); // 取得系统时间。

							int lastmonth = t.month + 1;

							String s = t.year + "年" + lastmonth + "月"
									+ t.monthDay + "日";
							LogUtil.i("老师签到获取消息--->"+jsonObject);
							String result = jsonObject.getString("result");
							JSONObject date = new JSONObject(result);
							String code = date.getString("code");

							// Success (0000) and 0706, which the toast reports as already checked
							// in today, both store timeStr under the per-class key, so later taps
							// that day skip the dialog. The key uses the title at the moment the
							// response arrives.
							if ("0000".equals(code)) {
								LogUtil.i("老师签到签到的key--->" + mTitle.getText().toString());
								LogUtil.i("老师签到签到value日期---->" + timeStr);
								SmartKindApplication.getInstance()
										.getSharedPreferences()
										.saveTeacherQianDao("teacherhadbegin"+mTitle.getText().toString(), timeStr);
								ToastUtil.showShort(AttendanceActivity.this,"成功");

							} else if("0706".equals(code)){
								SmartKindApplication.getInstance()
										.getSharedPreferences()
										.saveTeacherQianDao("teacherhadbegin"+mTitle.getText().toString(), timeStr);
								ToastUtil.showShort(AttendanceActivity.this,"你今天已经签到！");
							} else {
								// Any other code stores nothing, so the next tap shows the dialog
								// again.
								ToastUtil.showShort(AttendanceActivity.this,"失败");
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						ToastUtil.showShort(AttendanceActivity.this,"签到失败");
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// 设置请求的参数需要加上字符编码
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=utf-8");
				return headers;
			}
		};
		addRequestQueue(jsonRequest);
	}

	/**
	 * 放学签到
	 */
	private void attendanceOut() {
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		System.out.print(dateFormater.format(date));
		// 获取一个LoginData对象
		mLoginData = SmartKindApplication.getInstance().getSharedPreferences()
				.getLoginInfo();

		JSONObject userInfo = new JSONObject();
		// 添加请求包
		JSONObject userMessge = new JSONObject();
		JSONObject person = new JSONObject();
		try {
			JSONObject js = new JSONObject(mLoginData.getTitle());
			String saccount = js.getString("account");
			String suserflag = js.getString("userflag");

			String phoneNum = mLoginData.getPhoneNum();

			JSONObject ocookie = new JSONObject();

			ocookie.put("account", saccount);
			ocookie.put("userflag", suserflag);

			// Unlike check-in, the dismissal body carries only cname and stuid and names no class.
			person.put("cname", phoneNum);
			person.put("stuid", "0");

			userInfo.put("parameter", person);
			userMessge.put("cookies", ocookie);
			userMessge.put("json_text", userInfo);
			Log.i("------", "----放学签到---jsonObject---" + userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = Config.WEB_URL + "check_outcheck";
		JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(
				Request.Method.POST, // 服务器请求方式
				url, // 请求url，如果是Get方式，请求参数附在url地址后边
				userMessge, // POST/PUT请求需要的参数
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						String jsonStr = jsonObject.toString().toString();
						// The response is handled by checkOut, which stores the dismissal date and
						// clears the screen on success.
						checkOut(jsonStr);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						ToastUtil.showShort(AttendanceActivity.this,"签到失败");
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// 设置请求的参数需要加上字符编码
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=utf-8");
				return headers;
			}
		};
		addRequestQueue(jsonRequest);
	}
	/**
	 * 放学签到
	 */
	private void checkOut(String jsonStr) {
		// On 0000 it stores timeStr under the single dismissal key, zeroes the three counts and
		// resets both name lists, whatever day is being viewed. A parse failure is only printed,
		// with no toast.
		try {
			LogUtil.i("放学签到获取消息--->"+jsonStr);
			JSONObject jsonObject2 = new JSONObject(jsonStr);
			String result = jsonObject2.getString("result");
			JSONObject date = new JSONObject(result);
			String code = date.getString("code");
			if ("0000".equals(code)) {
				LogUtil.i("签到得到服务器返回的成功---->"+mTitle.getText().toString());
				LogUtil.i("老师放学签到得到服务器返回的日期---->"+timeStr);
				SmartKindApplication.getInstance().getSharedPreferences().saveteaOutTime(timeStr);
				tv_attendance_count.setText("0");// 已到园
				tv_outwork_count.setText("0");// 缺勤
				tv_leave_count.setText("0");// 请假
				tv_attendance_teacher_leave_menu.setText("暂无请假人");
                tv_attendance_teacher_out_work_menu.setText("暂无缺勤人");
				ToastUtil.showShort(AttendanceActivity.this,"放学成功");
			} else {
				ToastUtil.showShort(AttendanceActivity.this,"放学失败");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/***
	 * 改变时间
	 * 
	 * @return
	 */
	public long getChangeTime(int days) {
		// Returns the current time moved back by the given number of whole days, keeping the time
		// of day. Calendar is lenient by default, so a day of zero or less rolls into the previous
		// month: on March 1 with days = 1, DATE becomes 0, which is the last day of February.
		Calendar c = Calendar.getInstance();
		// 设置天
		c.set(Calendar.DATE, c.get(Calendar.DATE) - days);
		return c.getTimeInMillis();
	}
	/**
	 * 显示星期几
	 * @param pTime
	 * @return
	 */
	private String getWeek(String pTime) {

		// Maps DAY_OF_WEEK, from 1 for Sunday to 7 for Saturday, to a Chinese weekday name;
		// exactly one test matches. Parsing with yyyy-MM-dd also accepts unpadded text such as
		// 2024-3-5. If parsing fails, c keeps the current time, so today's weekday is returned.
		String Week = "";

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(format.parse(pTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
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
	 * 选择班级
	 */
	private void getPopupWindow() {
		// Builds the popup only once; when it already exists it is dismissed here, and the caller
		// shows it again.
		if (null != popupWindow) {
			popupWindow.dismiss();
			return;
		} else {
			initPopuptWindow();
		}
	}
	/**
	 * Builds the class popup; a window is created only when at least one class exists.
	 */
	private void initPopuptWindow() {
		// 获取自定义布局文件itm_popu_window.xml的视图
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.itm_popu_window,null,false);
		final GradeWorkAdapder adapder = new GradeWorkAdapder(AttendanceActivity.this, grade_list);
		if (grade_list.size() != 0) {
			// 创建PopupWindow实例,宽度200,高度按班级数计算
			int popHeight = grade_list.size() * 100;
			popupWindow = new PopupWindow(popupWindow_view, 200, popHeight,
					true);
			// 点击其他地方消失
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			mGrade = (ListView) popupWindow_view.findViewById(R.id.grade_rb);
			mGrade.setAdapter(adapder);

			mGrade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// trim removes the leading space left by the comma split in initView.
					String s = grade_list.get(position).trim();
					grades = s;
					// The date is read back from topText, so switching class keeps the day being
					// viewed; it is padded as elsewhere before the query.
					changeDay = topText.getText().toString().trim();
					year_c = changeDay.split("-")[0];
					month_c = changeDay.split("-")[1];
					day_c = changeDay.split("-")[2];
					if (month_c.length() == 1) {
						month_c = "0" + month_c;
					}
					if (day_c.length() == 1) {
						day_c = "0" + day_c;
					}
					LogUtil.i("请求的天数--->" + year_c+"-" + month_c + "-" + day_c);
					getStuAttendanceInfo(s,year_c+"-" + month_c + "-" + day_c);
					// Updating the title makes later check-in, dismissal and day changes use the
					// new class.
					mTitle.setText(s);
					popupWindow.dismiss();
				}
			});
		}
	}

	/**
	 * 得到某年的某月的天数
	 * 
	 * @param year
	 * @param month
	 */
	private int getMonthCount(int year, int month) {
		// Asks SpecialCalendar whether the year is a leap year and how many days the month has. It
		// keeps the results in sc, isLeapyear and daysOfMonth and returns the day count.
		sc = new SpecialCalendar();
		isLeapyear = sc.isLeapYear(year); // 是否为闰年
		daysOfMonth = sc.getDaysOfMonth(isLeapyear, month); // 某月的总天数
		return daysOfMonth;
	}

	/** 是否为闰年 */
	private boolean isLeapyear = false;

	// 日历逻辑部分
	/************************************************************************************************/
	private LinearLayout btn_prev_month;
	private LinearLayout btn_next_month;
}
