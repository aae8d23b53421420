/*
 * Shows a teacher the list of leave and entrust requests and lets the teacher confirm one.
 * requestTeacherEntrust posts the login's account, userflag and phone number to the server,
 * parseJson turns the reply into LeaveInfoBean rows in mData, and TeacherEntrustListAdapter draws
 * mData. Tapping a row sends leaveConfirmByTeacher, and its success opens
 * EntrustLeaveDetailActivity. On return, onActivityResult may show a spinner that the next list
 * reply dismisses. A broadcast about local database changes reloads mData from the entrust-leave
 * table through findList.
 */
package com.bribenor.kindergarten;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.bean.LeaveInfoBean;
import com.bribenor.kindergarten.command.GetEntrustLeaveListCommand.EntrustLeaveInfo;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: TeacherEntrustLeaveInfoActivity
 * @Description: 教师端的请假和嘱托情况
 * 
 */
public class TeacherEntrustLeaveInfoActivity extends AbstractActivity {
	private static String TAG = TeacherEntrustLeaveInfoActivity.class .getSimpleName();
	/**
	 * Registered through the application in onCreate and unregistered in onDestroy. Only the
	 * database-change action triggers a reload; the network action is received but ignored.
	 */
	private BroadcastReceiver mBroadcastReceiver;

	private LinearLayout mBackView;
	private TextView mTitleTextView;
	private TeacherEntrustListAdapter mAdapter;
	/**
	 * Rows drawn by the adapter; parseJson and findList replace the whole list rather than editing
	 * it in place.
	 */
	private List<LeaveInfoBean> mData = new ArrayList<LeaveInfoBean>();
	private ListView lv_teacher_entrust;
	/**
	 * Created only in onActivityResult; both callbacks of each request dismiss it if it exists.
	 */
	private ProgressDialog mWaitRegisterDialog;
	private RelativeLayout mInfo1Layout;
	private Messenger mWebServiceMessenger;
	private LoginData mLoginData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrust_leave_info);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText(R.string.entrust_leave_info);

		mBackView = (LinearLayout) findViewById(R.id.back);
		OnClickListener listener = new OnClickListener();
		mBackView.setOnClickListener(listener);

		mAdapter = new TeacherEntrustListAdapter();
		lv_teacher_entrust = (ListView) findViewById(R.id.lv_teacher_entrust);
		// Shown by the list view while the adapter reports no rows.
		View mEmptyView = getLayoutInflater().inflate(R.layout.activity_announce_item_empty, null);
		lv_teacher_entrust.setEmptyView(mEmptyView);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartkind.intent.action.network_reachable_change");
		filter.addAction("smartkind.intent.action.db.entrust_leave_change");
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("smartkind.intent.action.db.entrust_leave_change".equals(intent .getAction())) {
					findList();
				}
			}
		};
		SmartKindApplication.getInstance().registerBroadcastReceiver(mBroadcastReceiver, filter);
		
		// Must be read before requestTeacherEntrust, which parses the login title as JSON.
		this.mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
		// onResume calls this as well, so a fresh list is requested each time the screen returns
		// to the foreground.
		requestTeacherEntrust();
		
		
	}

	/**
	 * The body holds cookies with account and userflag taken from the login title. Its
	 * json_text.parameter holds phone_num, the current time in milliseconds as version_stamp, and
	 * student_id "0". If the title is not JSON or lacks a key, the exception is only printed and
	 * the partly filled body is still posted.
	 */
	public void requestTeacherEntrust() {
		Long curDate =System.currentTimeMillis();
		JSONObject userInfo = new JSONObject();
		JSONObject userMessge = new JSONObject();
		JSONObject person = new JSONObject();
		JSONObject js;
		try {
			js = new JSONObject(this.mLoginData.getTitle());
			String saccount = js.getString("account");
			String suserflag = js.getString("userflag");
			String phone_num = this.mLoginData.getPhoneNum();
			// 封装头部cookie
			JSONObject ocookie = new JSONObject();
			ocookie.put("account", saccount);
			ocookie.put("userflag", suserflag);
			
			person.put("phone_num", phone_num);
			person.put("version_stamp", curDate);
			person.put("student_id","0");
			userInfo.put("parameter", person);
			userMessge.put("cookies", ocookie);
			userMessge.put("json_text", userInfo);

			Log.i("------", "----封装json---userMessge---" + userMessge);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = "http://203.0.113.24:8081/ZhiHuiAdmin/user_leaveInfo";
		JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Method.POST,
				url, userMessge, 
				new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonObject) {
							// Dismisses the spinner that onActivityResult may have shown; it is
							// null when none was created.
							if (mWaitRegisterDialog != null) {
								mWaitRegisterDialog.dismiss();
							}
							String jsonStr = jsonObject.toString();
							Log.i("-----", "---成功-----" + jsonStr);
							parseJson(jsonStr);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							if (mWaitRegisterDialog != null) {
								mWaitRegisterDialog.dismiss();
							}
							Log.i("-----", "---失败-----" + volleyError);
						}
					}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=utf-8");
				return headers;
			}
		};
		// Queued through the base activity; Volley delivers both callbacks on the main thread.
		addRequestQueue(jsonRequest);
	}

	/**
	 * @Description 解析数据
	 */
	private void parseJson(String jsonStr) {
		try {
			JSONObject object = new JSONObject(jsonStr);
			String result = object.getString("result");
			JSONObject data = new JSONObject(result);
			
			String code = data.getString("code");
			Log.i("----------", "----code----" + code);
			if ("0000".equals(code)) {
				String jsondata = data.getString("data");
				JSONObject jsonlist = new JSONObject(jsondata);
				Log.i("----------", "----jsondata----集合---"+ jsondata.toString());
				JSONArray jsonArray = jsonlist.getJSONArray("entrust_leave_list");
				Log.i("--------", "----entrust_leave_list------"+ jsonArray); 
				final List<LeaveInfoBean> mWorks = new ArrayList<LeaveInfoBean>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);//每一条数据
					Log.i("--------", "----请假嘱托的每一条数据------"+ jsonObj);
					String id = jsonObj.getString("id");
					String date_range = jsonObj.getString("date_range");
					String confirm_time = jsonObj.getString("confirm_time");
					String request_time = jsonObj.getString("request_time");
					String grade = jsonObj.getString("grade");
					String student = jsonObj.getString("student");
					String status = jsonObj.getString("status");
					String type = jsonObj.getString("type");
					String text = jsonObj.getString("text");
					String version_stamp = jsonObj.getString("version_stamp");
					Log.i("--------", "----下行------"+ jsonObj);
					LeaveInfoBean  leaveInfoBean = new LeaveInfoBean(id, date_range, confirm_time, request_time, grade, student, status, type, text, version_stamp);
					Log.i("----------", "----leaveInfoBean----集合---"+ leaveInfoBean.toString());
					mWorks.add(leaveInfoBean);
					
					
					// Each pass posts a runnable, but every runnable assigns the same mWorks list.
					// They run on this thread's looper 50 ms later, after this method has
					// returned, so each one sees every item parsed.
					if (mWorks.size() > 0) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mData = mWorks;
								mAdapter.notifyDataSetChanged();
							}
						}, 50);
					}
					Log.i("----------", "----mData--"+ mData);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Runs after every reply, including replies whose code is not 0000. The list view is
		// handed the adapter again, and an empty adapter is swapped for a new one over the same
		// mData.
		if (mAdapter.isEmpty())
			mAdapter = new TeacherEntrustListAdapter();
		lv_teacher_entrust.setAdapter(mAdapter);
		lv_teacher_entrust.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Looks up the tapped row in mData by position and asks the server to confirm it.
				mAdapter.notifyDataSetChanged();
				 LeaveInfoBean info = (LeaveInfoBean) mData.get(position);
				leaveConfirmByTeacher(info);
			}
		});

	}

	/**
	 * @Description 请假嘱托的通知并返回确认
	 */

	private void leaveConfirmByTeacher(final LeaveInfoBean info) {
		JSONObject userInfo = new JSONObject();
		JSONObject userMessge = new JSONObject();
		JSONObject person = new JSONObject();
		JSONObject js;
		try {
			js = new JSONObject(this.mLoginData.getTitle());
			String saccount = js.getString("account");
			String suserflag = js.getString("userflag");
			String phone_num = this.mLoginData.getPhoneNum();
			// 封装头部cookie
			JSONObject ocookie = new JSONObject();
			ocookie.put("account", saccount);
			ocookie.put("userflag", suserflag);
			Log.i("------", "----发送的封装json---ocookie---" + ocookie);		
			person.put("phone_num", phone_num);
			person.put("version_stamp", info.getVersion_stamp());
			person.put("id",info.getId());
			userInfo.put("parameter", person);
			userMessge.put("cookies", ocookie);
			userMessge.put("json_text", userInfo);
			Log.i("------", "----发送的封装json---userMessge---" + userMessge);
			
			String url = "http://203.0.113.24:8081/ZhiHuiAdmin/user_leaveConfirm";
			JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Method.POST,
					url,userMessge, 
					new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject jsonObject) {
								if (mWaitRegisterDialog != null) {
									mWaitRegisterDialog.dismiss();
								}

								String jsonStr = jsonObject.toString();
								Log.i("-----", "---请求确认-----" + jsonStr);

								try {
									JSONObject object;
									String result;
									object = new JSONObject(jsonStr);
									result = object.getString("result");
									JSONObject data;
									data = new JSONObject(result);
									String code = data.getString("code");
									Log.i("----------", "----code----" + code);
									if ("0000".equals(code) || "0610".equals(code)) {
										Intent intent = new Intent(TeacherEntrustLeaveInfoActivity.this, EntrustLeaveDetailActivity.class);
										String typeStr;

										// Any type other than TYPE_LEAVE, compared ignoring case,
										// is treated as an entrust.
										if (EntrustLeaveInfo.TYPE_LEAVE.equalsIgnoreCase(info.getType())) {
											typeStr = "请假";
										} else {
											typeStr = "嘱托";
										}
										String title = typeStr;

										// The time paragraph stays blank when the row has no date
										// range.
										String s = "";
										if (!TextUtils.isEmpty(info.getDate_range())) {
											s = "时间:" + TextUtils.htmlEncode(info.getDate_range());
										}
										// Values are HTML-escaped before Html.fromHtml, so a
										// student name such as a<b> appears as literal text
										// instead of markup.
										CharSequence charContent = Html .fromHtml("<p>姓名:"+ htmlText(info.getStudent())
																				+ "</p><p> 类型:"+ typeStr
																				+ "</p><p>"+ s
																				+ "</p><p> 内容:"+ htmlText(info.getText())
																				+ "</p><p> 申请时间: "+ htmlText(info.getRequest_time())
																				+ "</p>");
										// The detail screen receives the title, the record id
										// under ID, and the styled content.
										Bundle bundle = new Bundle();
										bundle.putString("title", title);
										bundle.putString("ID", info.getId());
										bundle.putCharSequence("content", charContent);
										intent.putExtras(bundle);
										Log.i("bungle所带参数---->", "" + bundle);
										// onActivityResult does not check request code 100; it
										// handles any RESULT_OK reply.
										startActivityForResult(intent, 100);
									} else {
										ToastUtil
												.showShort(
														TeacherEntrustLeaveInfoActivity.this,
														"暂时查看不了，请稍后再试！");
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
					}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								Log.i("-----","---失败-----" + volleyError.getMessage());
								ToastUtil.showShort(TeacherEntrustLeaveInfoActivity.this,"暂时查看不了，请稍后再试！");
							}
						}){
						@Override
						public Map<String, String> getHeaders() throws AuthFailureError {
							HashMap<String, String> headers = new HashMap<String, String>();
							headers.put("Accept", "application/json");
							headers.put("Content-Type","application/json; charset=utf-8");
							return headers;
						}
				};
			addRequestQueue(jsonRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Escapes angle brackets, ampersands and quotes. A null value stays null, and the string
	 * concatenation above then renders it as the text null.
	 */
	private static String htmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * 从另一Activity返回后的回调方法
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		Log.d(TAG, "onActivityResult resultCode=" + resultCode);
		// Only a RESULT_OK whose status is anything other than STATUS_READ shows the spinner.
		// onResume runs after this callback and starts the list request whose reply or error
		// dismisses the spinner.
		if (Activity.RESULT_OK == resultCode) {
			
			   data.getIntExtra("uid", 0);
               data.getLongExtra("version_stamp", 0);
               String status = data.getStringExtra("status");
        
               if (!EntrustLeaveInfo.STATUS_READ.equalsIgnoreCase(status)) { // 未阅读
            	   SmartKindApplication.getInstance().getLoginData().getPhoneNum();
            	  
                   mWaitRegisterDialog = new ProgressDialog(this);
                   mWaitRegisterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                   mWaitRegisterDialog.setMessage(getString(R.string.refreshing_prompt));
                   mWaitRegisterDialog.setIndeterminate(false);
                   // Not cancelable, so it stays on screen until a requestTeacherEntrust callback
                   // dismisses it.
                   mWaitRegisterDialog.setCancelable(false);
                   mWaitRegisterDialog.show();
               }
		}
	}
	
	/**
	 * 查询列表
	 */
	private void findList() {
		// Reloads rows from the local entrust-leave table; an empty table leaves the current mData
		// untouched. As in parseJson, the swap is posted 50 ms later on the calling thread's
		// looper.
		List<EntrustLeaveInfo> list = SmartKindApplication.getInstance().getEntrustLeaveDB().getAllEntrustLeave();
		if (list.size() > 0) {
			final List<LeaveInfoBean> works = new ArrayList<LeaveInfoBean>();
			for (EntrustLeaveInfo info : list) {
				works.add(new LeaveInfoBean(info));
			}
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mData = works;
					mAdapter.notifyDataSetChanged();
				}
			}, 50);
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Null only if onCreate did not reach the registration.
		if (mBroadcastReceiver != null) {
			SmartKindApplication.getInstance().unregisterBroadcastReceiver( mBroadcastReceiver);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		requestTeacherEntrust();
	}

	/**
	 * 事件回调户listener
	 * 
	 */
	class OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only the back view uses this listener; the isFinishing check skips finish when the
			// activity is already closing.
			if (v == mBackView && !isFinishing()) {// 后退按钮
				finish();
			}
		}
	}

	/**
	 * Reads mData on every call, so replacing mData and calling notifyDataSetChanged is enough to
	 * redraw the list.
	 */
	private class TeacherEntrustListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int index) {
			return mData == null ? null : mData.get(index);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Inflates and caches the row's views once; a recycled view brings its ViewHolder back
			// through the tag, so findViewById is not repeated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate( R.layout.activity_announce_info_item, parent, false);

				holder = new ViewHolder();
				holder.mTitle = (TextView) convertView.findViewById(R.id.id_title);
				holder.mDate = (TextView) convertView.findViewById(R.id.id_date);
				holder.mWapper = (RelativeLayout) convertView.findViewById(R.id.id_item_ly);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String typeStr,status,content,otherInfo;
			// The row title has the form [student][ type][status], for example [name][ 请假][未阅读].
			// Any status other than STATUS_READ, compared ignoring case, counts as unread.
			if (EntrustLeaveInfo.TYPE_LEAVE.equalsIgnoreCase( mData.get(position).getType())){
				typeStr = "请假";
			}else{
				typeStr = "嘱托";
			}
			if (EntrustLeaveInfo.STATUS_READ
					.equalsIgnoreCase(mData.get(position).getStatus())) {
				status = "已阅读";
			} else {
				status = "未阅读";
			}
			// 请假嘱托
			content = "[" + mData.get(position).getStudent() + "][ " + typeStr
					+ "][" + status + "]";
			// The second line shows the request time exactly as the server sent it.
			otherInfo = mData.get(position).getRequest_time();
			Log.i("----------", "----content--" + content);
			Log.i("----------", "----otherInfo--" + otherInfo);
			holder.mTitle.setText(content);
			holder.mDate.setText(otherInfo);
			return convertView;
		}

		/** View 容器*/
		private final class ViewHolder {
			TextView mTitle;
			TextView mDate;
			RelativeLayout mWapper;
		}
	}

	
}
