/*
 * Drives the login screen: it checks the phone number, posts an MD5-then-Base64 hash of the
 * password to user_login, and parses the reply. On success it caches class lists, cookies and the
 * voip account, then posts user_loginConfirm and on success calls YTX.login. The activity then
 * waits for the SDK connect broadcast; when that reports a connected state with error 200, it
 * stores the contacts and opens MainActivity. mPhoneNum and mPlainPassword are set in loginButton
 * and read later by parseJson and confirmLogin, so the steps must run in that order. A kick-off
 * broadcast finishes the activity at any point.
 */
package com.bribenor.kindergarten.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.cofig.Config;
import com.bribenor.kindergarten.service.WebService;
import com.bribenor.kindergarten.utils.AppUtil;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.PasswordUtil;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.utils.VolleyJsonUtil;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.yuntongxun.YTX;
import com.bribenor.kindergarten.yuntongxun.common.utils.ECPreferenceSettings;
import com.bribenor.kindergarten.yuntongxun.common.utils.ECPreferences;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.yuntongxun.core.ContactsCache;
import com.bribenor.kindergarten.yuntongxun.model.UserVoipEntiy;
import com.bribenor.kindergarten.yuntongxun.storage.ContactSqlManager;
import com.bribenor.kindergarten.yuntongxun.ui.SDKCoreHelper;
import com.bribenor.kindergarten.yuntongxun.ui.contact.ContactLogic;
import com.bribenor.kindergarten.yuntongxun.ui.contact.ECContacts;
import com.yuntongxun.ecsdk.ECDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the sign-in, register and forgot-password taps itself through onClick, and owns one
 * receiver and one service binding that live from onCreate to onDestroy.
 */
public class LoginActivity extends AbstractActivity implements
		View.OnClickListener {
	private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * onActivityResult finishes this activity when a child activity returns this result code.
	 */
	public static final int ACTIVITY_QUIT = -1;
	public static final int ACTIVITY_STAY = 1;
	private Messenger mWebServiceMessenger;
	public ProgressDialog dialog = null;
	public ProgressDialog imDialog = null;
	public ProgressDialog confirmDialog = null;
    /**
     * Captured from the input fields on each sign-in tap; the asynchronous callbacks later read
     * these fields, so they hold the values of the most recent tap.
     */
    private String mPhoneNum;
	private String mPlainPassword;
	/**
	 * These are parallel lists: index i of grade_list and index i of grade_id_list come from the
	 * same JSON entry. parseJson clears and refills them on each successful login.
	 */
	public List<String> grade_list;
	public List<String> grade_id_list;
	private ProgressDialog mWaitLoginDialog;
	private EditText mPhoneView;
	private EditText mPasswordView;
	private ImageView mPhoneNumSignInButton;
	private TextView mRegisterButton;
	private TextView mFogetView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_new);

		initView();

        // The helper below also adds the kick-off action to the filter, so the receiver hears both
        // actions; onDestroy unregisters it, so registration and unregistration must stay paired.
        registerReceiver(new String[] {
                "com.yuntongxun.Intent_Action_SDK_CONNECT"
        });
	}

	/**
	 * Binds the views and click listeners, then binds WebService with BIND_AUTO_CREATE. It runs
	 * once from onCreate, and the view fields stay null until it has run.
	 */
	public void initView() {
		grade_list = new ArrayList<String>();
		grade_id_list = new ArrayList<String>();
		mPhoneView = (EditText) findViewById(R.id.cet_phone);
		mPasswordView = (EditText) findViewById(R.id.cet_pwd);
		mRegisterButton = (TextView) findViewById(R.id.register_button);
		mFogetView = (TextView) findViewById(R.id.forget_num_pass_tv);
		mPhoneNumSignInButton = (ImageView) findViewById(R.id.sign_in_button);
		mPhoneNumSignInButton.setOnClickListener(this);
		mRegisterButton.setOnClickListener(this);
		mFogetView.setOnClickListener(this);
		// Clearing the phone field also clears the password (see afterTextChanged).
		mPhoneView.addTextChangedListener(inputWatch);
		//初始化服务，与服务通信
		bindService(new Intent(this, WebService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the view id; sign-in runs the login flow, and the other two ids only start
		// their activities.
		switch (v.getId()) {
		case R.id.sign_in_button:
			loginButton();
			break;
		case R.id.forget_num_pass_tv:
			//跳转至找回密码界面
			Intent intent1 = new Intent(this, FogetPassWord.class);

			startActivity(intent1);

			break;
		case R.id.register_button:
			Intent intent = new Intent(this, RegisterStepOneActivity.class);

			startActivity(intent);

			break;
		default:

			break;
		}
	}

	TextWatcher inputWatch = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Fires only when the text becomes empty, for example after deleting the last digit;
			// partial edits keep the password.
			if (s.length() == 0) {
				mPasswordView.setText("");
			}
		}
	};

	private void loginButton() {

		mPhoneNum = mPhoneView.getText().toString();
		mPlainPassword = mPasswordView.getText().toString();
		// An invalid number shows a red error on the phone field and sends no request; no progress
		// dialog is shown in that case.
		if (!AppUtil.isValidMobileNO(mPhoneNum)) {
			mPhoneView.setError(Html.fromHtml("<font color='red'>"
					+ getString(R.string.invalid_phone_num) + "</font>"));
			mPhoneView.requestFocus();
		} else {
			//显示用户登录进度条
			showCommonProcessDialog("正在登陆...");
			// The password is never sent in plain form: it is first MD5-digested and then
			// Base64-encoded. The same derivation is repeated when the login data is saved.
			String str = PasswordUtil.encodeMD5(mPlainPassword);
			String encodedString = PasswordUtil.encodeBASE64(str);
			//封装
			JSONObject person = new JSONObject();
			JSONObject userInfo = new JSONObject();
			JSONObject userMessge = new JSONObject();
			try {
				person.put("phone_num", mPhoneNum);
				person.put("password", encodedString);
				userInfo.put("parameter", person);
				userMessge.put("json_text", userInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String url = Config.WEB_URL + "user_login";

			LogUtil.i("------", "----登录地址---"+url);

			// Both callbacks dismiss the progress dialog. On success the response is turned into a
			// string and handed to parseJson; a network failure only shows an alert. The request
			// runs asynchronously once queued.
			JsonRequest userLoginRequest = VolleyJsonUtil
					.createJsonObjectRequest(Request.Method.POST, url,userMessge,
							new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject jsonObject) {
									dismissCommonPostingDialog();
									String jsonString=jsonObject.toString();
									parseJson(jsonString);
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError volleyError) {
									dismissCommonPostingDialog();
									new AlertDialog.Builder(LoginActivity.this)
											.setMessage("网络请求异常,登录失败！").show();

								}
							});
			addRequestQueue(userLoginRequest);
		}
	}
	/*
	* json解析
	* */
	private void parseJson(String jsonString){
		// The reply's "result" field is itself a JSON string and is parsed a second time to read
		// "code". A missing key makes getString throw, which ends in the catch at the bottom with
		// a failure toast.
		try {
			JSONObject jb = new JSONObject(jsonString);
			String result = jb.getString("result");
			LogUtil.i("--------", "-----获取返回值-----"+result );

			JSONObject jsonresult = new JSONObject(result);
			String code = jsonresult.getString("code");
			LogUtil.i("--------", "-----获取返回code-----"+code );
			// Codes 0302 and 0505 show their resource messages and 0506 shows an already-logged-in
			// alert. Any code other than these and 0000 puts an error on the password field.
			if ("0302".equals(code)) {
				new AlertDialog.Builder(LoginActivity.this)
						.setMessage(getString(R.string.login_user_not_registered)).show();
			} else if ("0505".equals(code)) {
				new AlertDialog.Builder(LoginActivity.this)
						.setMessage(getString(R.string.login_user_not_password)).show();
			} else if ("0302".equals(code)) {
				new AlertDialog.Builder(LoginActivity.this)
						.setMessage(getString(R.string.login_user_not_registered)).show();
			} else if ("0505".equals(code)) {
				new AlertDialog.Builder(LoginActivity.this)
						.setMessage(getString(R.string.login_user_not_password)).show();
			} else if ("0000".equals(code)) {

				// optString returns an empty string when "data" is missing, and new JSONObject("")
				// throws, so a 0000 reply without data ends in the failure toast.
				String data = jsonresult.optString("data");
				JSONObject jsondata=new JSONObject(data);
				//获取user_type,cameraway
				String type = jsondata.optString("user_type");
              	String cameraway = jsondata.optString("cameraway");
				// cameraway is stored before the type branch, so it is saved for every user type.
				SPUtils.put(LoginActivity.this, "cameraway", cameraway);
				LogUtil.i("---登录-user_type---"+type);
				LogUtil.i("---登录-cameraway---"+cameraway);

				// Clearing keeps entries from an earlier login attempt out of the lists.
				if (grade_list.size() > 0) {
					grade_list.clear();}
				if (grade_id_list.size() > 0) {
					grade_id_list.clear();}
				//判断用户权限
				if ("P&T".equals(type)) {
					JSONArray jsonArray=jsondata.optJSONArray("stud_list");
					SPUtils.put(LoginActivity.this, "stud_list", jsonArray.toString());
					//家长
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObj = jsonArray.optJSONObject(i);
						String studgrade = jsonObj.optString("grade");
						grade_list.add(studgrade);
						String gradeId=jsonObj.optString("gradeId");
						grade_id_list.add(gradeId);
					}
					//老师
					JSONArray jsonlist=jsondata.getJSONArray("class_list");
					for (int i = 0; i < jsonlist.length(); i++) {
						JSONObject jsonClass = jsonlist.optJSONObject(i);
						String gradeclass = jsonClass.getString("grade");
						grade_list.add(gradeclass);
						String gradeId=jsonClass.getString("gradeId");
						grade_id_list.add(gradeId);
					}
				} else if ("P".equals(type))//家长
				{
					// For "P", only stud_list is read, and every key is required through
					// getString.
					JSONArray jsonstud=jsondata.getJSONArray("stud_list");
					SPUtils.put(LoginActivity.this, "stud_list", jsonstud.toString());
					for (int i = 0; i < jsonstud.length(); i++) {
						JSONObject jsonObj = jsonstud.getJSONObject(i);
						String studgrade = jsonObj.getString("grade");
						grade_list.add(studgrade);
						String gradeId=jsonObj.getString("gradeId");
						grade_id_list.add(gradeId);
						LogUtil.i("--------", "-------学生班级---"+studgrade );

					}
				} else//老师
				{
					// Any other type, including an empty one, reads only class_list.
					JSONArray jsonlist=jsondata.getJSONArray("class_list");
					for (int i = 0; i < jsonlist.length(); i++) {
						JSONObject jsonClass = jsonlist.getJSONObject(i);
						String gradeclass = jsonClass.getString("grade");
						grade_list.add(gradeclass);
						String gradeId=jsonClass.getString("gradeId");
						grade_id_list.add(gradeId);

					}
				}
				//缓存班级,id
				SPUtils.put(LoginActivity.this, "student_grade_list", grade_list);
				SPUtils.put(LoginActivity.this, "grade_id_list", grade_id_list);

				LogUtil.i("--------", "------得到存储的班级名称---"+SPUtils.get(LoginActivity.this,"student_grade_list",""));
				LogUtil.i("--------", "------得到存储的班级Id---"+SPUtils.get(LoginActivity.this,"grade_id_list",""));
				//缓存登录用户信息
				String cookies=jsonresult.getString("cookies");
				// The stored password is derived the same way as the one sent, MD5 then Base64,
				// and is never kept in plain form.
				SmartKindApplication.getInstance().getSharedPreferences().saveLoginInfo
						(new LoginData(mPhoneNum, PasswordUtil.encodeBASE64(PasswordUtil.encodeMD5(mPlainPassword)), type,cookies));


				//对接容联服务器
				JSONArray voip_list = jsondata.optJSONArray("voip_list");
				LogUtil.i("-----------","voip_list:"+voip_list);

				if (voip_list != null && voip_list.length()>0) {

					UserVoipEntiy userVoipEntiy = new UserVoipEntiy();
					// The first element is normally an object, as in [{"voip":...}]. If it is a
					// nested array such as [[{"voip":...}]], optJSONObject(0) returns null, the
					// getString call throws, and the catch reads the first object of the inner
					// array instead.
					try {

						userVoipEntiy.voip = voip_list.optJSONObject(0).getString("voip");
						userVoipEntiy.voippw = voip_list.optJSONObject(0).getString("voipPw");
						userVoipEntiy.nickname = voip_list.optJSONObject(0).getString("name");

					} catch (Exception e) {

						userVoipEntiy.voip = voip_list.optJSONArray(0).getJSONObject(0).getString("voip");
						userVoipEntiy.voippw = voip_list.optJSONArray(0).getJSONObject(0).getString("voipPw");
						userVoipEntiy.nickname = voip_list.optJSONArray(0).getJSONObject(0).getString("name");

					}
					SmartKindApplication.getInstance().getSharedPreferences().saveVoip(userVoipEntiy);
				}
				// The confirm step runs only on code 0000, after all the data above has been
				// cached.
				confirmLogin();
			}else if ("0506".equals(code)){
				new AlertDialog.Builder(LoginActivity.this)
						.setMessage("此用户已经登录").show();
			}else {
				// setEnabled(true) makes the password field editable again for a retry.
				mPasswordView.setError(Html.fromHtml("<font color='red'>"
						+ getString(R.string.error_incorrect_password) + "</font>"));
				mPasswordView.requestFocus();
				mPasswordView.setEnabled(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showShort(LoginActivity.this,"登录失败！");
		}
	}

	// 绑定获取WebService的Messenger对象
	private ServiceConnection mConnection = new ServiceConnection() {

		// The class-name check ties the messenger's lifetime to WebService in particular.
		@Override
		public void onServiceDisconnected(ComponentName name) {

			if (WebService.class.getName().equals(name.getClassName()))
				mWebServiceMessenger = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			if (WebService.class.getName().equals(name.getClassName()))
				mWebServiceMessenger = new Messenger(service);
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in initView and the receiver registered in onCreate.
		unbindService(mConnection);
		unregisterReceiver(internalReceiver);

		super.onDestroy();
		System.gc();
	}

	private InternalReceiver internalReceiver;

	@Override
	public void onNewIntent(Intent intent) {
		// An intent with already_registered set prefills the phone number and moves focus to the
		// password, so the user only has to type the password.
		if (intent.getBooleanExtra("already_registered", false)) {
			mPhoneView.setText(intent.getStringExtra("phone_num"));
			mPasswordView.requestFocus();
		}

		super.onNewIntent(intent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finishes only for ACTIVITY_QUIT and only if the activity is not already finishing; any
		// other result code keeps it open.
		if (resultCode == ACTIVITY_QUIT && !isFinishing())
			finish();
	}
	/**
	 * Sends a second request with the same phone number and state "1". On 0000 it logs in with the
	 * saved voip credentials. On any other code, a parse error or a network error, it shows a
	 * toast and calls loginFailed. Moving to the main screen happens only later, through the SDK
	 * connect broadcast.
	 */
	public void confirmLogin(){

		//封装
		JSONObject person = new JSONObject();
		JSONObject userInfo = new JSONObject();
		JSONObject userMessge = new JSONObject();
		try {
			person.put("phone_num", mPhoneNum);
			person.put("state", "1");
			userInfo.put("parameter", person);
			userMessge.put("json_text", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.i("确认登录请求参数--->",""+userMessge);
		String url = Config.WEB_URL + "user_loginConfirm";
		JsonRequest userConfirmRequest = VolleyJsonUtil
		.createJsonObjectRequest(Request.Method.POST, url,userMessge,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						dismissCommonPostingDialog();
						String jsonString=jsonObject.toString();
						try {
							JSONObject jb = new JSONObject(jsonString);
							String result = jb.getString("result");
							LogUtil.i("--------", "-----确认登录获取返回值-----"+result );

							JSONObject jsonresult = new JSONObject(result);
							String code = jsonresult.getString("code");
							LogUtil.i("--------", "-----确认登录获取返回code-----"+code );
							if("0000".equals(code)){
								// Reads the voip account that parseJson saved through saveVoip.
								UserVoipEntiy userVoipEntiy=SmartKindApplication.getInstance().getSharedPreferences().getVoip();
              					YTX.login(LoginActivity.this,userVoipEntiy.voip,userVoipEntiy.voippw);
							}
							else{
								ToastUtil.showShort(LoginActivity.this,"登录失败！");
								loginFailed();
							}
						}catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.showShort(LoginActivity.this,"登录失败！");
                            loginFailed();
                        }

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						dismissCommonPostingDialog();
						ToastUtil.showShort(LoginActivity.this,"登录失败！");
						loginFailed();

					}
				});
		addRequestQueue(userConfirmRequest);
	}
	private String getAutoRegistAccount() {

		SharedPreferences sharedPreferences = ECPreferences.getSharedPreferences();
		ECPreferenceSettings registAuto = ECPreferenceSettings.SETTINGS_REGIST_AUTO;
		// Returns the stored value of the auto-register setting, or the setting's default when
		// nothing is stored.
		return sharedPreferences.getString(registAuto.getId(), (String)registAuto.getDefaultValue());
	}
	/**
	 * Resets the session: clears the SPUtils storage, notifies the application of logout, empties
	 * Config.WORK_Messages, and restarts this screen as a fresh task.
	 */
	public void loginFailed() {
		//清除文件-user , voip
		SPUtils.clear(LoginActivity.this);
		SmartKindApplication.getInstance().notifyUserLogout();
		//清空列表
					Iterator<String> it = Config.WORK_Messages.iterator();
					// Iterator.remove is used so that elements can be deleted during the iteration
					// without a ConcurrentModificationException.
					while (it.hasNext()) {
						String x = it.next();
						it.remove();
						LogUtil.i("-------", "------退出-list-删除集合--" + x);
					}
		Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
		// CLEAR_TASK together with NEW_TASK drops the whole back stack, so the new login screen is
		// the only activity left.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	private class InternalReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Ignores intents without an action before handing the rest to handleReceiver.
			if (intent == null || intent.getAction() == null) {
				return;
			}
			handleReceiver(context, intent);
		}
	}

	protected final void registerReceiver(String[] actionArray) {

		// A null array registers nothing, not even the kick-off action.
		if (actionArray == null)
			return;

		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.yuntongxun.Intent_ACTION_KICK_OFF");
		for (String action : actionArray) {
			intentfilter.addAction(action);
		}

		// One InternalReceiver instance is reused, which is the same object that onDestroy
		// unregisters.
		if (internalReceiver == null) {
			internalReceiver = new InternalReceiver();
		}

		registerReceiver(internalReceiver, intentfilter);
	}

	protected void handleReceiver(Context context, Intent intent) {

		if (intent == null) {
			return;
		}

		// finish() does not return from this method; the action check below simply does not match
		// a kick-off intent.
		if ("com.yuntongxun.Intent_ACTION_KICK_OFF".equals(intent.getAction())) {
			// 异地登录
			finish();
		}

		// The default of -1 means that a connect broadcast without an "error" extra never passes
		// the check below.
		int error = intent.getIntExtra("error", -1);

		if ("com.yuntongxun.Intent_Action_SDK_CONNECT".equals(intent.getAction())) {
			// Both the connected state and error 200 are required. Contacts are inserted into the
			// database before the cache loads, so that the cache can read them, and only then does
			// navigation happen.
			if (SDKCoreHelper.getConnectState() == ECDevice.ECConnectState.CONNECT_SUCCESS&&error==200) {
				ArrayList<ECContacts> objects = ContactLogic.initContacts();
				// 把通讯录的信息本地化
				ContactSqlManager.insertContacts(ContactLogic
						.converContacts(objects));

				ContactsCache.getInstance().load();

                 stepActivity();

			}
		}
	}
    /**
     * Opens MainActivity in a new, cleared task and finishes this activity, so Back does not
     * return to the login screen.
     */
    private void stepActivity(){

		Intent intent = new Intent(this,MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		this.finish();
	}
}
