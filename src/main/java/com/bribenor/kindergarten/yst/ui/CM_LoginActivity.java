/*
 * Login screen for a camera account: it takes the camera info handed over by the previous screen,
 * fills in the user name, and logs in through CM_SDKDevCenter on background threads. A login
 * starts automatically on every resume with an empty password, and again from the login button
 * with the typed values. Results come back as Handler messages to getAction on the main thread,
 * which opens CM_MainActivity on success and otherwise shows the error. The user listener is
 * removed in onPause and re-added by each userLogin call, and SDK resources are released in
 * onDestroy.
 */
package com.bribenor.kindergarten.yst.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.activity.MainActivity;
import com.bribenor.kindergarten.bean.LimitVideoInfo;
import com.bribenor.kindergarten.yst.sdkdevcenter.CM_SDKDevCenter;
import com.bribenor.kindergarten.yst.util.CM_ActivityUtil;

@SuppressLint("NewApi")
public class CM_LoginActivity extends CM_BaseActivity implements View.OnClickListener {
    private static final String TAG = "-->CM_LoginActivity<--";
	private String login_ip;
	private String login_port;
	private Handler handler;
	private CM_SDKDevCenter appCenter = null;
	private EditText edit_name;
	private EditText edit_password;
	
	private String user_name;
	private String user_pwd;
	
	private LimitVideoInfo mCameraInfo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_cm);

		mCameraInfo = new LimitVideoInfo();
		//获取上一个activity传过来的bundle
		Bundle bundle = (Bundle) getIntent().getExtras().get("EXTRA_CAMERA_INFO");
		if (bundle != null) { 
			//得到传过来的摄像头的信息
			mCameraInfo = (LimitVideoInfo) bundle.getSerializable("limitVideoInfo");
			user_name = ""+mCameraInfo.getUser();
		}
		
		initView();

		// Created on the main thread, so handleMessage, and thus getAction, runs there and may
		// touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				getAction(msg);
			}
		};
		// The constructor creates the shared listener from this handler, so it must run before
		// addUserListener registers it.
		appCenter = new CM_SDKDevCenter(this, handler);
		CM_SDKDevCenter.addUserListener();

	}
	
	@Override
    protected void onResume() {
        super.onResume();
		// Login runs off the main thread; its outcome arrives through the handler rather than
		// through the return value.
		Thread t = new Thread(new Runnable(){
			@Override
			public void run(){
				 // Short.parseShort("6666") gives 6666, within the short range of -32768 to 32767.
				 CM_SDKDevCenter.userLogin(user_name, "", "camera.host.example", Short.parseShort("6666"));
			}
		});
		t.start();
    }

	@Override
	protected void onPause() {
		super.onPause();
    	CM_SDKDevCenter.removeUserListener();
	}

	
	/**
	 * Clears the SDK's cached managers and unregisters this screen's listener.
	 */
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	if (appCenter != null) {
    		appCenter.releaseSDKDevRes();
    	}
    }
	
	

	/**
	 * The host and port set here are used only by the login button path.
	 */
	private void initView() {
		//登录按钮
		findViewById(R.id.login).setOnClickListener(this);
		
		edit_name = ((EditText) findViewById(R.id.userName));
		edit_password = ((EditText) findViewById(R.id.user_passWord));
		
		edit_name.setText(user_name);
		edit_password.setText("");
		
		login_ip = "camera.host.example";
		login_port = "6666";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			onLoginButton(v);
			break;
		default:
			break;
		}
	}

	/**
	 * login_port is parsed on each press; a value above 32767 would throw NumberFormatException
	 * inside the thread.
	 */
	public void onLoginButton(View v) {
		Thread t = new Thread(new Runnable(){
				@Override
				public void run(){
					user_name = edit_name.getText().toString();
					user_pwd = edit_password.getText().toString();
					
					int result = CM_SDKDevCenter.userLogin(user_name, user_pwd, login_ip, Short.parseShort(login_port));
					Log.i(TAG, "login result" + Integer.toString(result));
				}
			});
			t.start();
	}

	 /**
	  * Only message 1801 whose arg1 maps to CM_DCE_OPERATE_SUCCESS moves on; any other message, or
	  * 1801 with another code, passes arg1 to showErrorMessage.
	  */
	 private void getAction(Message msg)
	    {
	    	Log.i(TAG,"login result" + msg.arg1);
	        switch (msg.what)
	        {
	            case 1801:
	            {
	            	int result = msg.arg1;
	            	if (CM_DVS_Center_Error.valueOf(result) == CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS) {
	            		Intent intent = new Intent(this,CM_MainActivity.class);
	            		Log.i(TAG, "------>startActivity");
	            		
	    				// The camera info goes out under the same keys it arrived with, so the
	    				// next screen can read it the same way.
	    				Bundle bundle = new Bundle(); 
	    				bundle.putSerializable("limitVideoInfo", mCameraInfo);
	    				//将参数放到Intent中
	    				intent.putExtra("EXTRA_CAMERA_INFO", bundle);
	    				
	            		startActivity(intent);
	            		handler = null;
	            		finish();
	            	}else {
	            		CM_ActivityUtil.showErrorMessage(this, result);
	            	}
	                break;
	            }
	            case 1802:
	            {
	            	int result = msg.arg1;
	            	CM_ActivityUtil.showErrorMessage(this, result);
	                break;
	            }
	            case 1803:
	            {
	            	int result = msg.arg1;
	            	CM_ActivityUtil.showErrorMessage(this, result);
	                break;
	            }
	            case 1804:
	            {
	            	int result = msg.arg1;
	            	CM_ActivityUtil.showErrorMessage(this, result);
	                break;
	            }
	            default:
	            {
	            	int result = msg.arg1;
	            	CM_ActivityUtil.showErrorMessage(this, result);
	                break;
	            }
	        }
	    }
	 
	 
	 /**
	  * Back opens MainActivity explicitly and returns true so the default back handling does not
	  * also run.
	  */
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	         if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	 Log.d(TAG, "----->onKeyDown");
	        	 handler = null;
		         startActivity(new Intent(CM_LoginActivity.this, MainActivity.class));
		         finish();
		         return true;
		    }
	         return super.onKeyDown(keyCode, event);
	    }
	 
	 
	

}
