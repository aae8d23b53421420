/*
 * Second registration step: the phone number from the previous screen is shown, the user asks the
 * server to text a verification code, and the typed code is sent back for matching. Both server
 * calls build the same nested JSON body, POST it through addRequestQueue, and dismiss their own
 * progress dialog in both the success and error callbacks. Each reply carries a "result" string
 * that holds further JSON, whose "code" picks a toast. Only a "0000" reply to the matching call
 * opens step three. The activity binds WebService in onCreate and unbinds it in onDestroy.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.service.WebService;
import com.bribenor.kindergarten.utils.AppUtil;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册第二步
 * 
 */
public class RegisterStepTwoActivity extends AbstractActivity{

	/**
	 * Used as the tag for the android Log calls and in the service connection messages.
	 */
	private static final String TAG = RegisterStepTwoActivity.class.getSimpleName();

	private LinearLayout mBackLayout;
	private TextView mtitle;
	private ImageView mGetCodeButton;
	private EditText mCodeText;
	private AutoCompleteTextView mUsernameText;
	private Button mSubmitButton;

	/**
	 * Created on each get-code click and dismissed only by the SMS request callbacks; it is not
	 * cancelable, so those callbacks are what close it.
	 */
	private ProgressDialog mWaitGetCodeDialog;
	/**
	 * Same pattern as mWaitGetCodeDialog, but dismissed by the code-matching request callbacks.
	 */
	private ProgressDialog mWaitRegisterDialog;
	/**
	 * Set when WebService connects and reset to null when it disconnects.
	 */
	private Messenger mWebServiceMessenger;
	private RadioGroup mTypeRadioGroup;
	private String mCode;
	private TextView mTextView;
	/**
	 * Required extra "phone_num"; it is reused in both request bodies and forwarded to step three.
	 */
	private String mPhoneNum;

	/**
	 * Wires the views and listeners, reads the phone number, then binds WebService; the bind
	 * happens only if the phone number check passes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step_two);
		OnClickListener clickListener = new OnClickListener();
		mBackLayout = (LinearLayout) findViewById(R.id.back);
		mtitle = (TextView) findViewById(R.id.title);
		mtitle.setText("注册第二步(共三步)");
		mBackLayout.setOnClickListener(clickListener);
		mCodeText = (EditText) findViewById(R.id.verification_code);
		mCodeText.addTextChangedListener(inputCodeWatch);
		
		mGetCodeButton = (ImageView) findViewById(R.id.get_register_code);
		mGetCodeButton.setOnClickListener(clickListener);
		mSubmitButton = (Button) $(R.id.btn_register_two_submit);
		mTextView = (TextView) findViewById(R.id.tv_register_two_phone);
		mSubmitButton.setOnClickListener(clickListener);
		mPhoneNum = getIntent().getStringExtra("phone_num");
		mTextView.setText(mPhoneNum);
		// An empty or absent extra throws here, after the text view has been set and before any
		// service bind.
		if (TextUtils.isEmpty(mPhoneNum)) {
			throw new IllegalArgumentException("phone_num not passed in");
		}
		// BIND_AUTO_CREATE creates the service if it is not already running; the matching
		// unbindService call is in onDestroy.
		Intent bindIntent=new Intent(RegisterStepTwoActivity.this, WebService.class);
		bindService(bindIntent, mConnection, Service.BIND_AUTO_CREATE);
		
	
		}
		private ServiceConnection mConnection = new ServiceConnection() {
	        public void onServiceConnected(ComponentName className,
	        		IBinder  service) {
	            Log.d(TAG, "onServiceConnected, component=" +className);
	            mWebServiceMessenger=new Messenger(service);
	        }
	        public void onServiceDisconnected(ComponentName className) {
	            Log.d(TAG, "onServiceDisconnected, component=" +className);
	            mWebServiceMessenger=null;
	        }

	    };
		@Override
		protected void onStop() {
			Log.d(TAG, "onStop");
			super.onStop();
		}
	
		@Override
		protected void onDestroy() {

			super.onDestroy();
			unbindService(mConnection);
		}
		/**
		 * Picks the action by comparing the clicked view's identity against the stored fields, so
		 * one instance serves the back layout, the get-code image and the submit button.
		 */
		class OnClickListener implements View.OnClickListener {
			
			@Override
			public void onClick(View v) {
				if (v == mBackLayout) {
					if (!RegisterStepTwoActivity.this.isFinishing()) {
						RegisterStepTwoActivity.this.finish();
					}
				} else if (v == mGetCodeButton) {
					// Clearing the field fires inputCodeWatch, which sees length 0 and disables
					// submit until a new code is typed.
					mCodeText.setText("");
					SendSMSCode(mPhoneNum);
					
					// The request above is asynchronous, so its callbacks run later on the main
					// thread, after this dialog has been assigned and shown.
					mWaitGetCodeDialog = new ProgressDialog(RegisterStepTwoActivity.this);
					mWaitGetCodeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mWaitGetCodeDialog.setMessage(getString(R.string.register_step_2_waiting_code));
					mWaitGetCodeDialog.setIndeterminate(false);
					mWaitGetCodeDialog.setCancelable(false);
					mWaitGetCodeDialog.show();
				} else if (v == mSubmitButton) {
					String code=mCodeText.getText().toString();
					// Format rules live in AppUtil; a failing code leaves no request sent and no
					// dialog shown.
					if (!AppUtil.isValidRegisterCode(code)) {
						// The error text is wrapped in an HTML font tag so that setError renders
						// it in red.
						mCodeText.setError(Html.fromHtml("<font color='red'>"+getString(R.string.register_step_one_register_code_format_error)+"</font>"));
						mCodeText.requestFocus();
					
					
				}else{
					// The request is sent only for a non-blank trimmed code; the text passed is
					// the trimmed form.
					if(mCodeText.getText().toString().trim()!= null&&mCodeText.getText().toString().trim().length()>0){
					RegisterTwo(mPhoneNum, mCodeText.getText().toString().trim());
					}
					mWaitRegisterDialog=new ProgressDialog(RegisterStepTwoActivity.this);
					mWaitRegisterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mWaitRegisterDialog.setMessage(getString(R.string.register_step_2_waiting_code));
					mWaitRegisterDialog.setIndeterminate(false);
					mWaitRegisterDialog.setCancelable(false);
					mWaitRegisterDialog.show();
		
					}
				}
			}
		}
		
	
	/**
	 * For example, " 123456 " trims to 6 characters and enables submit, while "12345" or "1234567"
	 * disables it.
	 */
	TextWatcher inputCodeWatch = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// the submit button is only enabled for a six-character code
			if (s.toString().trim().length() == 6) {
				mSubmitButton.setEnabled(true);
			
			} else {
				mSubmitButton.setEnabled(false);
				// Focusability is removed only in this branch and is not restored when the button
				// is enabled again.
				mSubmitButton.setFocusable(false);
			}

		}

	};
	
	
	
	/**
	 * Sends a body shaped as {"json_text":{"parameter":{"phone_num":…,"forgot_pw":"N"}}} to
	 * Config.WEB_URL + "User_request". The parameter shadows the field of the same name.
	 */
	private void SendSMSCode(String mPhoneNum){
		JSONObject person=new JSONObject();
		JSONObject userInfo=new JSONObject();
		JSONObject userMessge=new JSONObject();
		try {
			person.put("phone_num", mPhoneNum);
			person.put("forgot_pw", "N");
			userInfo.put("parameter", person);
			userMessge.put("json_text", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.i("发送验证码所需的json数据---","" + userMessge);
		String url=Config.WEB_URL + "User_request";
		JsonRequest<JSONObject> jsonRequest=new JsonObjectRequest(Method.POST, url,userMessge, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				// The null check covers a callback that arrives while the dialog field is still
				// unset.
				if (mWaitGetCodeDialog != null) {
					mWaitGetCodeDialog.dismiss();
				}
				LogUtil.i("发送验证码返回的數據---","" + jsonObject);
				parseJson(jsonObject);
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				if (mWaitGetCodeDialog != null) {
					mWaitGetCodeDialog.dismiss();
				}
				ToastUtil.showShort(RegisterStepTwoActivity.this, getString(R.string.service_error));
			}
		}){
			// Both requests send these same two headers, declaring a JSON request and a JSON
			// reply.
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
	 * Reads "result" as a string, parses that string as a second JSON object and compares its
	 * "code" field against fixed values. A code matching none of the branches shows nothing. A
	 * missing key or bad inner JSON is only printed.
	 */
	private void parseJson(JSONObject jsonString){		
		String text;
		try {
			text = jsonString.getString("result");
			LogUtil.i("--------","-----result\u05b5-----" + text);
			// The second parse is needed because the server nests the payload as a string, not as
			// an object.
			JSONObject jsonObject = new JSONObject((String) text);
			String code = jsonObject.getString("code");

			LogUtil.i("--------","-----code\u05b5-----" + code);
			if ("0507".equals(code)) {// 无效的手机号／手机号不存在
				ToastUtil.showShort(RegisterStepTwoActivity.this,
						getString(R.string.invalid_phone_num));
			}else if ("0100".equals(code)) {
				ToastUtil.showShort(RegisterStepTwoActivity.this, getString(R.string.number_format_error));
			} else if ("0508".equals(code)) {// 用户已经注册
				ToastUtil.showShort(RegisterStepTwoActivity.this,
							getString(R.string.login_user_been_registered));
			}else if ("0510".equals(code)) {// 发送短信异常
				ToastUtil.showShort(RegisterStepTwoActivity.this,
						getString(R.string.unable_to_send_sms));
			}else if ("0000".equals(code)) {// 短信验证码发送成功				
				ToastUtil.showShort(RegisterStepTwoActivity.this,
						getString(R.string.success_send_sms));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
	}
	/**
	 * Builds the same envelope as SendSMSCode with an added "verif_code", and posts it to
	 * Config.WEB_URL + "User_matching"; the reply is handled by nextToThree.
	 */
	private void RegisterTwo(String phoneNum,String verif_code){
	
		JSONObject person=new JSONObject();
		JSONObject userInfo=new JSONObject();
		JSONObject userMessge=new JSONObject();
		try {
			person.put("phone_num", phoneNum);
			person.put("verif_code", verif_code);
			person.put("forgot_pw", "N");
			userInfo.put("parameter", person);
			userMessge.put("json_text", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.i("-匹配验证码所需的json数据---","" + userMessge);
		String url=Config.WEB_URL + "User_matching";
		LogUtil.i("匹配验证码请求地址--->","" + url);
		JsonRequest<JSONObject> jsonRequest=new JsonObjectRequest(Method.POST, url,userMessge, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				if (mWaitRegisterDialog != null) {
					mWaitRegisterDialog.dismiss();
				}
				
				Log.i("匹配验证码返回的數據---","" + jsonObject);
				nextToThree(jsonObject);
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// The Volley error is logged here before the generic service-error toast.
				Log.i("failed reason 失敗原因----", ""+volleyError);
				if (mWaitRegisterDialog != null) {
					mWaitRegisterDialog.dismiss();
				}
				ToastUtil.showShort(RegisterStepTwoActivity.this, getString(R.string.service_error));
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
		addRequestQueue(jsonRequest);
	}
	/**
	 * Decodes the reply the same way as parseJson, with two levels of parsing. "0510" maps to an
	 * expired-code message here, unlike in parseJson.
	 */
	private void nextToThree(JSONObject jsonString){		
		String text;
		try {
			text = jsonString.getString("result");
			Log.i("--------", "-----result\u05b5-----" + text);
			JSONObject jsonObject = new JSONObject((String) text);
			String code = jsonObject.getString("code");

			Log.i("--------", "-----code\u05b5-----" + code);
			if ("0508".equals(code)) {// 已经注册
				ToastUtil.showShort(RegisterStepTwoActivity.this,
						getString(R.string.login_user_been_registered));
			} else if ("0302".equals(code)) {// 用户名不存在
				ToastUtil.showShort(RegisterStepTwoActivity.this,
						getString(R.string.login_user_not_registered));
			} else if ("0100".equals(code)) {
				ToastUtil.showShort(RegisterStepTwoActivity.this, getString(R.string.number_format_error));
			} else if ("0511".equals(code)) {// 验证码错误
				ToastUtil.showShort(RegisterStepTwoActivity.this, getString(R.string.error_code));
			} else if ("0510".equals(code)) {// 验证码过期
				ToastUtil.showShort(RegisterStepTwoActivity.this, getString(R.string.expired_send_sms));
			}else if ("0000".equals(code)) {// 短信验证码验证成功		
				
				// The phone number is passed under the same "phone_num" key this activity reads.
				// This activity is not finished, so going back returns here.
				Intent intent = new Intent(RegisterStepTwoActivity.this, RegisterStepThreeActivity.class)
				.putExtra("phone_num",mPhoneNum);
				startActivity(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	}
