/*
 * Hosts a bottom tab bar whose radio buttons swap five fragments inside main_layout, plus a
 * settings icon that opens a separate screen. onCreate inflates the layout, then initView wires
 * the clicks, recovers fragments already attached under their tags and selects a default tab, then
 * registerBoardReceiver subscribes to connection broadcasts through the application object;
 * onDestroy unsubscribes the same receiver. Every tab switch is one FragmentTransaction: hide each
 * fragment that exists, then add or show the chosen one. The field num remembers the last chosen
 * tab so onResume can show its fragment again, and onResume also schedules a silent update check.
 */
package com.bribenor.kindergarten;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractMainActivity;
import com.bribenor.kindergarten.view.PhoneActivity;

@SuppressLint("NewApi")
public class MainActivity extends AbstractMainActivity implements View.OnClickListener
{
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Created in registerBoardReceiver and passed unchanged to unregisterBroadcastReceiver in
     * onDestroy, so both calls see the same instance.
     */
    private BroadcastReceiver mBroadcastReceiver;

    private RadioButton homeButton;
    private RadioButton chatButton;
    private RadioButton locateButton;
    private RadioButton monitorButton;
    private RadioButton phoneButton;
    private ImageView mSettingButton;
    private TextView titleView;

    private FragmentManager mFragmentManager;
    private MainFragment mMainFragment;
    private PhoneActivity mPhoneActivity;
    private ChatActivity mChatActivity;
    private MonitorActivity mMonitorActivity;
    private LocationActivity mLocationActivity;
    private LoginData mLoginData;
    /**
     * Last chosen tab: 1 home, 2 phone, 3 chat, 4 monitor, 5 location; 0 until the first tab
     * click, and the settings click leaves it unchanged.
     */
    private int num;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_new);
		initView();
		// Runs after initView, so the tabs and the login data are set up before any broadcast can
		// show a toast.
		registerBoardReceiver();
	}

	private void initView(){
	    titleView = (TextView) findViewById(R.id.title);
	    titleView.setText(R.string.app_name);
	    homeButton = (RadioButton) findViewById(R.id.home_rb);
	    chatButton = (RadioButton) findViewById(R.id.chat);
	    locateButton = (RadioButton) findViewById(R.id.locate);
	    monitorButton = (RadioButton) findViewById(R.id.monitor);
	    phoneButton = (RadioButton) findViewById(R.id.network_phone_rb);
	    mSettingButton = (ImageView) findViewById(R.id.settings_iv);
	    //若需要定位则注释此行代码即可
	    locateButton.setVisibility(View.GONE);
	    
	    homeButton.setOnClickListener(this);
	    chatButton.setOnClickListener(this);
	    locateButton.setOnClickListener(this);
	    monitorButton.setOnClickListener(this);
	    phoneButton.setOnClickListener(this);
	    mSettingButton.setOnClickListener(this);
        // Looking fragments up by the same tags used in onClick picks up instances the
        // FragmentManager restored after the activity was recreated, so a new copy is not added on
        // top of a restored one; on a fresh start all five are null.
        mFragmentManager = getFragmentManager();
        mMainFragment = (MainFragment) mFragmentManager.findFragmentByTag("main");
        mChatActivity = (ChatActivity) mFragmentManager.findFragmentByTag("chat");
        mLocationActivity = (LocationActivity) mFragmentManager.findFragmentByTag("locate");
        mMonitorActivity = (MonitorActivity) mFragmentManager.findFragmentByTag("monitor");
        mPhoneActivity = (PhoneActivity) mFragmentManager.findFragmentByTag("phone");
        //设置默认聊天界面
        onClick(chatButton);
        //设置默认界面
        onClick(homeButton);
	    
		// 获取用户登录信息
		mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
		// Tells the application that the main screen is up, after the default tab and login data
		// are in place.
		SmartKindApplication.getInstance().notifyMainActivityStarted();
	}

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }
	@Override
	public void onResume()
	{
	    super.onResume();
	    // The settings branch of onClick hides every fragment before starting SettingsActivity, so
	    // on return this re-shows the fragment matching num; if num is 0 the transaction is
	    // committed empty.
	    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        if(num==1){fragmentTransaction.show(mMainFragment);}
        if(num==2){fragmentTransaction.show(mPhoneActivity);}
        if(num==3){fragmentTransaction.show(mChatActivity);}
        if(num==4){fragmentTransaction.show(mMonitorActivity);}
        if(num==5){fragmentTransaction.show(mLocationActivity);}
        fragmentTransaction.commit();
        Log.i("----------","---onResume---123---");
        //自动更新检测
        Handler handler = new Handler();  
        Runnable runnable = new Runnable(){  
            @Override  
            public void run() {

              BDAutoUpdateSDK.silenceUpdateAction(MainActivity.this);
            }  
        };  
        handler.postDelayed(runnable,10);
        
	}
	private void registerBoardReceiver()
    {
        // Of the three actions, the web server result has no branch and the reachability change
        // has an empty one, so neither has a visible effect here.
        IntentFilter filter = new IntentFilter();
        filter.addAction("smartkind.intent.action.notify_web_server_connection_result");
        filter.addAction("smartkind.intent.action.notify_server_connection_result");
        filter.addAction("smartkind.intent.action.network_reachable_change");
        mBroadcastReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent)
            {
                if ("smartkind.intent.action.network_reachable_change" == intent.getAction())
                {
                }
                else if ("smartkind.intent.action.notify_server_connection_result" == intent.getAction())
                {
                    // A missing extra reads as false, so a broadcast without result also shows the
                    // service-unavailable toast.
                    boolean result = intent.getBooleanExtra("result", false);
                    if (!result)
                    {
                        ToastUtil.show(MainActivity.this, R.string.service_unavailable, Toast.LENGTH_LONG);
                    }
                }
            }

        };
        // Registered through the application instance, not this activity, which is why onDestroy
        // must unregister it there as well.
        SmartKindApplication.getInstance().registerBroadcastReceiver(mBroadcastReceiver, filter);
    }
	@Override
	protected void onDestroy()
	{
		// Unregistered before super.onDestroy so no broadcast reaches this activity once it is
		// torn down.
		SmartKindApplication.getInstance().unregisterBroadcastReceiver(mBroadcastReceiver);
		super.onDestroy();
		Log.i("----------","---onDestroy------");
	}

	@Override
    public void onClick(View v){
        // One transaction per click: everything is hidden first, then the chosen fragment is added
        // or shown; the settings and default cases commit it with only the hides, leaving the
        // container empty until onResume.
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        hideAllFragment(fragmentTransaction);
        // Each tab case sets the title and num, then creates its fragment on first use under the
        // tag initView searches for, or shows the existing one.
        switch(v.getId()){
            case R.id.home_rb:
                titleView.setText(R.string.app_name);
                num=1;
                if(mMainFragment==null){
                    mMainFragment=new MainFragment();
                    fragmentTransaction.add(R.id.main_layout,mMainFragment,"main");
                } else {
                    fragmentTransaction.show(mMainFragment);
                }
                // initView calls onClick directly, which does not toggle a radio button, so home
                // and chat are checked here; the other tabs only arrive through a real tap, which
                // checks the button itself.
                homeButton.setChecked(true);
                break;
            case R.id.chat:
                titleView.setText(R.string.chat);
                num=3;
                if(mChatActivity==null){
                    mChatActivity=new ChatActivity();
                    fragmentTransaction.add(R.id.main_layout,mChatActivity,"chat");
                } else {
                    fragmentTransaction.show(mChatActivity);
                }
                chatButton.setChecked(true);
                break;
            case R.id.locate:
                titleView.setText(R.string.location);
                num=5;
                if(mLocationActivity==null){
                    mLocationActivity=new LocationActivity();
                    fragmentTransaction.add(R.id.main_layout,mLocationActivity,"locate");
                } else {
                    fragmentTransaction.show(mLocationActivity);
                }
                break;
            case R.id.monitor:
                titleView.setText(R.string.monitor);
                num=4;
                if(mMonitorActivity==null){
                    mMonitorActivity=new MonitorActivity();
                    fragmentTransaction.add(R.id.main_layout,mMonitorActivity,"monitor");
                } else {
                    fragmentTransaction.show(mMonitorActivity);
                }
                break;
            case R.id.network_phone_rb:
                titleView.setText(R.string.network_phone);
                num=2;
                if(mPhoneActivity==null){
                    mPhoneActivity=new PhoneActivity();
                    fragmentTransaction.add(R.id.main_layout,mPhoneActivity,"phone");
                } else {
                    fragmentTransaction.show(mPhoneActivity);
                }
                break;
            case R.id.settings_iv:
                Intent intent = new Intent(this,SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        fragmentTransaction.commit();
    }


    /**
     * Fragments never created are still null and are skipped, so the transaction only touches
     * fragments the manager holds.
     */
    private void hideAllFragment(FragmentTransaction fragmentTransaction){
        if(mMainFragment!=null){
            fragmentTransaction.hide(mMainFragment);
        }
        if(mPhoneActivity!=null){
            fragmentTransaction.hide(mPhoneActivity);
        }
        if(mChatActivity!=null){
            fragmentTransaction.hide(mChatActivity);
        }
        if(mMonitorActivity!=null){
            fragmentTransaction.hide(mMonitorActivity);
        }
        if(mLocationActivity!=null){
            fragmentTransaction.hide(mLocationActivity);
        }
        
    }
    /**
     * The back key sets RESULT_OK and returns true, consuming the event, so it does not reach the
     * default handling; every other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean rtn = false;
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            setResult(RESULT_OK);
            rtn =true;
        } else {
            rtn = super.onKeyDown(keyCode, event);
        }
        return rtn;
    }
}
