/*
 * Shows live camera channels for one camera, either as a 2x2 grid of monitor cells or as a single
 * cell scaled to 4:3, and allows viewing only inside the morning or afternoon open periods passed
 * in through the Intent. onCreate reads the camera info and converts the period strings to minutes
 * since midnight before it builds the views and the 2x2 channels map. onResume runs the period
 * check, hands the grid to the player controller and defers cell sizing to the first layout pass.
 * The check reschedules itself on handler, or shows a blocking alert whose confirm button returns
 * to MainActivity. handler, which is also given to CM_SDKDevCenter, turns permission and reconnect
 * message codes into finishing or returning.
 */
package com.bribenor.kindergarten.yst.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivino.monitor.center.audiomgr.CM_AudioManagerListener;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.monitor.util.CM_Channel;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.activity.MainActivity;
import com.bribenor.kindergarten.bean.LimitVideoInfo;
import com.bribenor.kindergarten.yst.center.MyPlayerController;
import com.bribenor.kindergarten.yst.center.videomgr.CM_PlayerController;
import com.bribenor.kindergarten.yst.center.videomgr.MonitorContainer;
import com.bribenor.kindergarten.yst.center.videomgr.MonitorView;
import com.bribenor.kindergarten.yst.center.videomgr.PlayerData;
import com.bribenor.kindergarten.yst.center.videomgr.PlayerData.MonitorStatus;
import com.bribenor.kindergarten.yst.sdkdevcenter.CM_SDKDevCenter;
import com.bribenor.kindergarten.yuntongxun.common.dialog.ECAlertDialog;
import com.bribenor.kindergarten.yuntongxun.common.dialog.ECProgressDialog;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

@SuppressLint("UseSparseArrays")
public class CM_MonitorActivity extends CM_BaseActivity implements View.OnClickListener,CM_AudioManagerListener {
	
	
	/**
	 * Finishes the activity; a 1086 message with arg1 0 posts it 5000 ms later, and a later 1086
	 * with nonzero arg1 removes it if still pending.
	 */
	protected static final int		USER_PERM_CHANGED		= 2;
	/**
	 * Posted 1000 ms after goToLoginView; handling it calls onBackBtn.
	 */
	protected static final int		TO_LOGIN_VIEW			= 3;
	private LinearLayout			monitorFrame;

	/**
	 * Row key (1..2) to column key (1..2) to MonitorView, built once in initMonitorContent; each
	 * view's tag holds its MonitorContainer, which the layout and highlight code cast back.
	 */
	private HashMap<Integer, HashMap<Integer, MonitorView>> channels;
	/**
	 * True when showMonitorViews last laid out the grid, false for the single view.
	 */
	private boolean					isMutipleMonitor		= false;


	private TextView				titleTextView;
	private TextView				tvPlaylimit;
	private CM_PannelControl		pannel;
	private ViewGroup				pannel_layout, navi_layout;
	private Button					back_btn, exit_btn;

	public String					tag						= "CM_MonitorActivity";
	/**
	 * One listener instance shared by all four MonitorViews.
	 */
	private MonitorActionAdapter	monitorActionAdapter	= new MonitorActionAdapter();
	private CM_PlayerController playerController;

	private CM_SDKDevCenter			appSDKDevCenter;

	/**
	 * Filled from the Intent in initData; if the extras carry no bundle, the strings stay "" and
	 * the minute bounds stay 0.
	 */
	private LimitVideoInfo mCameraInfo = null;
	private String camera_ip = "";
	private String camera_user = "";
	private String camera_name = "";
    private String limit_am_begin = "";
    private String limit_am_end = "";
    private String limit_pm_begin = "";
    private String limit_pm_end = "";
    
    /**
     * Both timers are cancelled in onDestroy.
     */
    Timer timer = new Timer();
    Timer playTimer = new Timer();
    
    
    private LinearLayout		monitorBackground;
    
    /**
     * Static, so it is shared by every instance of this activity; onDestroy removes runnable from
     * it as well as from handler.
     */
    static Handler				limit_handler	= new Handler();  
    
    
  
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monitor_frame_layout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);         // 保持屏幕长亮
		
		// Must run before initView, which shows camera_name and the limit strings in the title and
		// period text.
		initData();
		
		
		playerController=MyPlayerController.getMyPlayerController(this).getPlayerController();

		// Receives this activity's handler; its user listener is added here and removed in
		// onDestroy, onBackBtn and goToLoginView.
		appSDKDevCenter = new CM_SDKDevCenter(this,handler);

		initView();
		appSDKDevCenter.addUserListener();
		
	}

	
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy");
		appSDKDevCenter.removeUserListener();
		// Clears the pending period recheck and every delayed message, so a queued
		// USER_PERM_CHANGED or TO_LOGIN_VIEW cannot run after destruction.
		limit_handler.removeCallbacks(runnable);
		handler.removeCallbacksAndMessages(null);
		timer.cancel();
		playTimer.cancel();
	}
	
	
	
	

	@Override
	protected void onResume() {
		// Runs first, so an out-of-period visit shows the blocking alert on every resume.
		judgePeriod();
		
		playerController.displayAllChannel(channels);
		
		// Landscape hides the panel and navigation bar and shows only the current cell; any other
		// requested orientation keeps them and picks the grid or the single cell.
		int curOrient = getRequestedOrientation();

		if (curOrient == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {

			pannel_layout.setVisibility(View.GONE);
			navi_layout.setVisibility(View.GONE);

			// The frame has no size yet at this point and showMonitorViews does nothing while
			// width or height is 0, so sizing waits for the next global layout pass.
			ViewTreeObserver vObserver = monitorFrame.getViewTreeObserver();
			vObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {

					// The listener removes itself so it fires once per resume instead of on every
					// later layout.
					monitorFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					showMonitorViews(false);

				}
			});

		} else {
			
			 
			pannel_layout.setVisibility(View.VISIBLE);
			navi_layout.setVisibility(View.VISIBLE);

			ViewTreeObserver vObserver = monitorFrame.getViewTreeObserver();
			vObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Log.d("debug", "cm_monitor4 onGlobalLayout");

					monitorFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					Log.i(tag, "in layout monitor count = " + playerController.monitoringNum() + " current Status = "
							+ playerController.currentStatus());

					// For example, two channels monitoring gives the grid, one channel playing
					// gives the single cell, and nothing playing (IDLE) gives the grid.
					if (playerController.monitoringNum() > 1 || playerController.currentStatus() == MonitorStatus.IDLE) {

						showMonitorViews(true);

					} else {

						showMonitorViews(false);

					}
				}
			});

		}
		// Highlights the container of the current monitor view, if any.
		PlayerData data = playerController.currentPlayerData();
		if (data != null && data.player != null) {
			showSelectedBackground(data.player);
		}
		updateUIStatus();

		super.onResume();
	}

	


	@Override
	protected void onPause() {
		super.onPause();
	}

	

	private void initView() {

		pannel_layout = (ViewGroup) findViewById(R.id.pannel);

		navi_layout = (ViewGroup) findViewById(R.id.navigation_bar);

		back_btn = (Button) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);

		monitorFrame = (LinearLayout) findViewById(R.id.monitor_frame);
		monitorFrame.setBackgroundColor(MonitorContainer.getDefaultColor());
		monitorBackground=(LinearLayout) findViewById(R.id.monitor_background);

		titleTextView = (TextView) findViewById(R.id.textTitle);

		initMonitorContent();

		tvPlaylimit = (TextView) findViewById(R.id.tv_play_limit);

		titleTextView.setText(camera_name);
		// Picks the text by which limits are empty: with empty morning strings and afternoon
		// "14:00" and "16:00" it shows only "14:00-16:00", and with all four empty the text is
		// cleared.
		if(limit_am_begin.equals("")&&limit_am_end.equals("")&&limit_pm_begin.equals("")&&limit_pm_end.equals("")){
			tvPlaylimit.setText("");
		}else if(limit_am_begin.equals("")&&limit_am_end.equals("")){
			tvPlaylimit.setText("开放时间段为:"+limit_pm_begin+"-"+limit_pm_end);
		}else if(limit_pm_begin.equals("")&&limit_pm_end.equals("")){
			tvPlaylimit.setText("开放时间段为:"+limit_am_begin+"-"+limit_am_end);
		}else{
			tvPlaylimit.setText("开放时间段为:"+limit_am_begin+"-"+limit_am_end+";"+limit_pm_begin+"-"+limit_pm_end);
		}

		
		
	}

	

	/**
	 * Builds 2 rows of 2 containers; each starts INVISIBLE with 0x0 layout params until
	 * showMonitorViews sizes it.
	 */
	private void initMonitorContent() {
		channels = new HashMap<Integer, HashMap<Integer, MonitorView>>();
		for (int i = 1; i <= (2); i++) {
			LayoutParams row_params = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout row = new LinearLayout(this);
			row.setLayoutParams(row_params);
			row.setBackgroundColor(MonitorContainer.getDefaultColor());
			HashMap<Integer, MonitorView> hashMap = new HashMap<Integer, MonitorView>();

			for (int j = 1; j <= (2); j++) {
				MonitorContainer monitorContainer = new MonitorContainer(this);
				monitorContainer.setVisible(View.INVISIBLE);

				MonitorView monitorView = monitorContainer.getMonitorView();
				// The tag links the view back to its container for the casts in showMonitorViews
				// and showSelectedBackground.
				monitorView.setTag(monitorContainer);
				monitorView.setOnClickMonitorListener(monitorActionAdapter);
				hashMap.put(j, monitorView);
				LayoutParams cell_params = new LayoutParams(0, 0);
				row.addView(monitorContainer, cell_params);
			}
			channels.put(i, hashMap);
			monitorFrame.addView(row);
		}
	}


	/**
	 * Portrait becomes landscape; every other requested orientation, including unspecified,
	 * becomes portrait.
	 */
	private void fullScreenChanged() {
		int curOrient = getRequestedOrientation();
		if (curOrient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	private void showMonitorViews(boolean isMutipleView) {
		this.isMutipleMonitor = isMutipleView;
		int frameWidth = monitorFrame.getWidth();
		int frameHeight = monitorFrame.getHeight();
		// Does nothing before the frame has been laid out.
		if (frameWidth != 0 && frameHeight != 0) {
			if (!isMutipleView) {
				setMonitorFrameMargin(0);
				int monitorHeight = 0;
				int monitorWidth = 0;
				
				int monitorMarginTop = 0;
				int monitorMarginLeft = 0;
				MonitorView default_monitor=playerController.getCurrentMonitorView();
				
				Pair<Integer, Integer> viewRatio=new Pair<Integer, Integer>(4, 3);
				if(viewRatio==null)
					new Pair<Integer, Integer>(4, 3);
				else{
					// Tries full width first, then full height. For a 1920x1080 frame the height
					// at full width is 1920*3/4 = 1440 > 1080, so the cell is 1440x1080 with left
					// margin (1920-1440)/2 = 240. For 1080x900 it is 1080x810 with top margin 45.
					int singleViewHeight = frameWidth* ((Integer) viewRatio.second).intValue()/ ((Integer) viewRatio.first).intValue();
					int singleViewWidth = frameHeight * ((Integer) viewRatio.first).intValue()/ ((Integer) viewRatio.second).intValue();
					if (singleViewHeight <= frameHeight) {
						monitorWidth = frameWidth;
						monitorHeight = singleViewHeight;
						monitorMarginTop = (frameHeight - monitorHeight) / 2;
					} else {
						monitorHeight = frameHeight;
						monitorWidth = singleViewWidth;
						monitorMarginLeft = (frameWidth - monitorWidth) / 2;
					}
				}
				
				

				LayoutParams params = new LayoutParams(monitorWidth,monitorHeight);
				params.setMargins(monitorMarginLeft, monitorMarginTop, 0, 0);
				
				// Zero-size params collapse every cell other than the current one.
				LayoutParams params0 = new LayoutParams(0, 0);

				Iterator<Map.Entry<Integer, HashMap<Integer, MonitorView>>> iterator = channels.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<Integer, HashMap<Integer, MonitorView>> temp = iterator.next();
					for (Map.Entry<Integer, MonitorView> views : temp.getValue().entrySet()) {
						// If there is no current monitor view, every cell is collapsed and nothing
						// is shown.
						if (default_monitor != views.getValue()) {
							MonitorContainer monitorContainer = (MonitorContainer) views.getValue().getTag();
							monitorContainer.setLayoutParams(params0);
							monitorContainer.setVisible(View.GONE);
						}
					}
				}

				if (default_monitor != null) {
					MonitorContainer monitorContainer = (MonitorContainer) (default_monitor.getTag());
					monitorContainer.setLayoutParams(params);
					monitorContainer.setVisible(View.VISIBLE);
					monitorContainer.setMonitorViewMargin(0);
					
					monitorContainer.getMonitorView().setResetFlag(true);
					monitorContainer.resetMonitorViewLayoutParams(params.width, params.height);

				}
				
				// The first row's margins are cleared so the single cell's own margin places it in
				// the frame.
				if(monitorFrame.getChildCount()>0){
					LayoutParams firstLayout = (LayoutParams) monitorFrame.getChildAt(0).getLayoutParams();
					firstLayout.setMargins(0, 0, 0, 0);
				}
				
			} else {
				// The 2x2 grid: each cell takes half the frame's width and height, and its view keeps
				// the margin of 2 in which the selected cell's color shows.
				for (HashMap<Integer, MonitorView> row : channels.values()) {
					for (MonitorView monitorView : row.values()) {
						// For example, a 1080x800 frame gives 540x400 cells.
						LayoutParams params = new LayoutParams(frameWidth / 2, frameHeight / 2);
						MonitorContainer monitorContainer = (MonitorContainer) monitorView.getTag();
						monitorContainer.setLayoutParams(params);
						monitorContainer.setVisible(View.VISIBLE);
						monitorContainer.setMonitorViewMargin(2);
						monitorContainer.resetMonitorViewLayoutParams(params.width, params.height);
					}
				}
			}
		}
	}
	
	 
//	 frameMargin 框架和屏幕都好留的距离
	 private void setMonitorFrameMargin(int frameMargin){
	    	// The background gets left and right margins only, the frame all four; the casts
	    	// require monitorBackground to sit in a RelativeLayout and monitorFrame in a
	    	// LinearLayout.
	    	if(monitorBackground != null){
	    		//设置面板的位置
	    	  RelativeLayout.LayoutParams backParams =(RelativeLayout.LayoutParams) monitorBackground.getLayoutParams();
	    	  backParams.setMargins(frameMargin, 0, frameMargin, 0);
	    	  
	    	  if(monitorFrame != null){
		    	   //设置panel与所设置的margin
		    	  LayoutParams frameParams =(LayoutParams) monitorFrame.getLayoutParams();
		    	   frameParams.setMargins(frameMargin, frameMargin, frameMargin, frameMargin);
	    	  }

	    	}	    	
	    }

	 

	
	@Override
	public void onClick(View v) {
		// Only the back button is handled here; cell clicks go through MonitorActionAdapter.
		if (v == back_btn ) {
			onBackBtn();
		} 

	}

	 /**
	  * Shared exit path for the back button, the back key, TO_LOGIN_VIEW and the alert's confirm
	  * button: stops every monitor, then starts MainActivity and finishes.
	  */
	 private void onBackBtn(){
		 playerController.closeAllMonitor();
		 appSDKDevCenter.removeUserListener();
		 startActivity(new Intent (this,MainActivity.class));
		 finish();
	 }

	private void onClickExit(View v) {
		playerController.closeCurrentMonitor();
		updateUIStatus();
	}


	private void reConnectAllMonitorView() {
		// Runs only when a 1801 message reports success.
		playerController.reConnectAllChannel();	
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returns true so the default back handling does not also run; other keys go to the
			// superclass.
			onBackBtn();
			return true;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the previous current view before the caller changes it, resets that container to the
	 * default color and paints v's container with the click color; if v is already current, the
	 * same container is reset and repainted.
	 */
	private void showSelectedBackground(View v) {
		Object parent = v.getTag();
		assert parent instanceof MonitorContainer;

		MonitorContainer container = (MonitorContainer) parent;

		MonitorView preMonitorView =playerController.getCurrentMonitorView();

		// A view with no tag leaves every color unchanged.
		if (parent != null) {

			if (preMonitorView == null) {

				container.setBackgroundColor(MonitorContainer.getClickColor());

			} else {

				View default_parent = (View) preMonitorView.getTag();

				default_parent.setBackgroundColor(MonitorContainer.getDefaultColor());
				container.setBackgroundColor(MonitorContainer.getClickColor());

			}
		}

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case USER_PERM_CHANGED: {
				finish();
			}
				break;
			case TO_LOGIN_VIEW: {
				onBackBtn();
			}
				break;
				
				
				// monitor permission changed
				case 1086:{
					   // arg1 0 means the permission was withdrawn: finish in 5 s unless a later
					   // grant cancels it.
					   boolean bMonitorPerm = false;
					   	if (msg.arg1 == 0) {
							bMonitorPerm = false;
					   	} else {
							bMonitorPerm = true;
						}
						if (!bMonitorPerm) {
							handler.sendEmptyMessageDelayed(USER_PERM_CHANGED, 5000);
						}
						else{
							handler.removeMessages(USER_PERM_CHANGED);
						}
				}
				break;
				
			// reconnect result
			case 1801: {
				int result = msg.arg1;
				// arg1 is mapped through CM_DVS_Center_Error; any result other than success takes
				// the login path.
				if (CM_DVS_Center_Error.valueOf(result) == CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS) {
					reConnectAllMonitorView();
				}else {
					goToLoginView();
				}
			}
				break;
			// Codes 1802 to 1804 all take the login path; arg1 is read but not used.
			case 1802:
			{
				goToLoginView();
			}
				break;
			case 1803:
			{
				int ret = msg.arg1;
				goToLoginView();
			}
				break;
			case 1804:
			{
				goToLoginView();
				int ret = msg.arg1;
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};


	public void goToLoginView() {
		// The exception is created only so the log shows the calling stack.
		Log.e(tag, "goToLoginView", new RuntimeException());
		appSDKDevCenter.removeUserListener();
		// Monitors are closed here only when the controller reports them in the background;
		// onBackBtn later closes all of them anyway.
		if (playerController.isMonitorInBackground()) {
			playerController.closeAllMonitor();
		}
		// The 1000 ms delay lets the current message finish before onBackBtn leaves the screen.
		handler.sendEmptyMessageDelayed(TO_LOGIN_VIEW, 1000);
	}
	

	/**
	 * 监视界面由全屏切换到后台线程
	 */
	public void pauseAllMonitor() {
		// Pauses the channels instead of closing them, then leaves the activity.
		playerController.pauseAllChannel();
		finish();
	}


	private void updateUIStatus() {
		PlayerData data = playerController.currentPlayerData();
		if (data != null && data.channel != null) {
			// Replaces the camera name in the title with the current channel's text; with no
			// current channel the title keeps its earlier text.
			titleTextView.setText(data.channel.toString());
		}
		Log.i(tag, "current listen status = " + playerController.isListenning()
				+ "video status = " + playerController.isRecording());

		if (playerController.isRecording()) {
		}
		if (playerController.isListenning()) {
		}

	}

	class MonitorActionAdapter implements MonitorView.MonitorActionListener{



		@Override
		public void onClickMonitorView(View v) {
			showSelectedBackground(v);
			// Must follow showSelectedBackground, which needs the previously current view to reset
			// its color.
			playerController.setCurrentMonitorView((MonitorView) v);
			// Clicking while nothing plays pauses every channel and closes the screen.
			if (playerController.currentStatus() == MonitorStatus.IDLE) {
				pauseAllMonitor();
			}
			updateUIStatus();
		}
		@Override
		public void setMonitorType(CM_Channel channel) {
			CM_Channel currentChannel = playerController.currentChannel();
			// Returns early when either channel is null or both have the same key.
			if(currentChannel == null|| channel == null || channel.getKey() == currentChannel.getKey()){
				return;
			}
			
		}

		@Override
		public void onDoubleClickMonitorView(View v) {

			// Only the requested orientation changes here; onResume picks the layout for it.
			fullScreenChanged();

		}

		@Override
		public void onLongClickMonitorView(View v) {
			showSelectedBackground(v);
		}

		@Override
		public void onClickCloseBtn() {

			updateUIStatus();

		}

		@Override
		public void onDividerItemSecected(View view) {
		}

	}
	


	/**
	   * 从Intent接收ip,user及开放时间段等信息
	 */
	 
	private void initData(){
		
		mCameraInfo = new LimitVideoInfo();
		// getExtras() must be non-null; the Bundle stored under "EXTRA_CAMERA_INFO" carries a
		// serialized LimitVideoInfo under "limitVideoInfo", which must also be non-null before the
		// getters below run.
		Bundle bundle = (Bundle) getIntent().getExtras().get("EXTRA_CAMERA_INFO");
		if (bundle != null){
			mCameraInfo = (LimitVideoInfo) bundle.getSerializable("limitVideoInfo");
			mCameraInfo = (LimitVideoInfo) bundle.getSerializable("limitVideoInfo");
			// The "" + prefix stores a null getter result as the text "null".
			camera_ip		=	""+mCameraInfo.getIp();
			camera_user		=	""+mCameraInfo.getUser();
			camera_name		=	""+mCameraInfo.getName();
			limit_am_begin = ""+mCameraInfo.getAmstarttime();
			limit_am_end = ""+mCameraInfo.getAmendtime();
			limit_pm_begin = ""+mCameraInfo.getPmstarttime();
			limit_pm_end = ""+mCameraInfo.getPmendtime();
			
			LogUtil.d("mCameraInfo:", mCameraInfo.toString()+"");
			LogUtil.d("camera_ip---:", camera_ip+"");
			LogUtil.d("camera_user---:", camera_user+"");
			LogUtil.d("camera_name---:", camera_name+"");
			LogUtil.d("limit_am_begin---:", limit_am_begin+"");
			LogUtil.d("limit_am_end---:", limit_am_end+"");
			LogUtil.d("limit_pm_begin---:", limit_pm_begin+"");
			LogUtil.d("limit_pm_end---:", limit_pm_end+"");
	
			// The "" + prefix above turns a null getter result into the text "null", which has no
			// ':' part. A half-day pair either holds a time in both strings or is skipped below.
			am_begin=limit_am_begin.split(":");
			am_end=limit_am_end.split(":");
			pm_begin=limit_pm_begin.split(":");
			pm_end=limit_pm_end.split(":");
			
			// Converts "H:M" into minutes since midnight. For example, "8:30" gives 8*60+30 = 510
			// and "14:0" gives 840. A pair whose strings do not both split on ':' into at least
			// two parts is skipped, and its minutes stay 0.
			if(am_begin.length>1 && am_end.length>1){
			// Integer.valueOf throws NumberFormatException on parts that are not plain digits,
			// such as " 30"; a third part, as in "8:30:00", is ignored.
			if(((""+am_begin[1]).equals("0"))){
				am_b_min=(Integer.valueOf(am_begin[0]))*60;
			}else{
				am_b_min=(Integer.valueOf(am_begin[0]))*60+(Integer.valueOf(am_begin[1]));
			}
			if(((""+am_end[1]).equals("0"))){
			am_e_min=(Integer.valueOf(am_end[0]))*60;
			}else{
			am_e_min=(Integer.valueOf(am_end[0]))*60+(Integer.valueOf(am_end[1]));
			}
			}
			
			if(pm_begin.length>1 && pm_end.length>1){
			if(((""+pm_begin[1]).equals("0"))){
			 pm_b_min=(Integer.valueOf(pm_begin[0]))*60;
			}else{
			 pm_b_min=(Integer.valueOf(pm_begin[0]))*60+(Integer.valueOf(pm_begin[1]));
			}
			
			if(((""+pm_end[1]).equals("0"))){
			 pm_e_min=(Integer.valueOf(pm_end[0]))*60;
			}else{
			 pm_e_min=(Integer.valueOf(pm_end[0]))*60+(Integer.valueOf(pm_end[1]));
			}
			}
			
			
		}
		
	}
	

	String[]  am_begin;
	String[]  am_end;
	String[]  pm_begin;
	String[]  pm_end;
	/**
	 * Period bounds in minutes since midnight; they stay 0 when a pair is missing or skipped,
	 * which makes that period empty.
	 */
	int am_b_min;
	int am_e_min;
	int pm_b_min;
	int pm_e_min;
	/**
	 * Minutes left in the current period at the last check; static, so it is shared across
	 * instances.
	 */
	private static int minCounts;
	

	
	
	/**
	 * 判断当前时间是否在上午或下午的开放时间段内
	 */
	private void judgePeriod(){
		// Drops any pending recheck so that one at most is queued.
		handler.removeCallbacks(runnable);
		Calendar cal = Calendar.getInstance(); 

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		// For example, 10:15 gives 10*60+15 = 615.
		int minuteOfDay=hour*60+minute;
			
		System.out.println("---"+Arrays.toString(am_begin));
		// Both bounds are exclusive: with a morning of 8:30-11:30 (510-690), both 510 and 690 fall
		// outside and show the alert.
		if (minuteOfDay > am_b_min && minuteOfDay < am_e_min) {
			
			minCounts = am_e_min-minuteOfDay;
			System.out.println("---在上午范围内,距离结束还剩余:"+minCounts);
			
			if(minCounts >= 1){
				if (minCounts > 5) {
					// With more than 5 minutes left the next check comes in 5 minutes, otherwise
					// in 1. With 10 minutes left the checks run at 680, 685 and then each minute,
					// and the one at 690 shows the alert.
					handler.postDelayed(runnable, 5 * 60 * 1000);
				} else { 
					handler.postDelayed(runnable, 1 * 60 * 1000);
				}
			}else{
				cannotlook();
			}
			
		}else if (minuteOfDay > pm_b_min && minuteOfDay < pm_e_min) {
			
			minCounts = pm_e_min-minuteOfDay;
			System.out.println("---在下午范围内,距离结束还剩余:"+minCounts);
			
			if(minCounts >= 1){
				if (minCounts > 5) {
					handler.postDelayed(runnable, 5 * 60 * 1000);
				} else { 
					handler.postDelayed(runnable, 1 * 60 * 1000);
				}
			}else{
				cannotlook();
			}
			
		}else{
			System.out.println("---在范围外");
			// With all bounds 0, for example when the Intent carried no camera bundle, every time
			// of day lands here.
			cannotlook();
		}
		
	}
	
	
	/**
	 * Reruns the period check, which schedules the next run on handler. onDestroy removes pending
	 * posts of this runnable from both handler and limit_handler.
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			// judgePeriod posts the next run itself, so the chain continues until a check falls
			// outside both periods.
			judgePeriod();
			System.out.println("update---" + minCounts);
			int minute=1;
			int delay_time=minute*60*1000;
		}
	};

	
	ECAlertDialog errorAlert;
	/**
	 * Each call builds a new alert that cannot be cancelled by touch or back; only its confirm
	 * button closes it, which also leaves the screen through onBackBtn.
	 */
	private void cannotlook(){
		errorAlert = ECAlertDialog.buildAlert(this, "当前时间段不可观看", getString(R.string.dialog_btn_confim),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						errorAlert.dismiss();
						onBackBtn();
					}
				});
		errorAlert.setTitle("提示");
		errorAlert.setCanceledOnTouchOutside(false);
		errorAlert.setCancelable(false);
		errorAlert.show();
	}
	
	
	   private ECProgressDialog mPostingdialog;

	    public void showCommonProcessDialog(String tipContent) {
	            // Each call creates a new dialog and keeps only the latest in mPostingdialog;
	            // dismissCommonPostingDialog closes that one and only if it is showing.
	            mPostingdialog = new ECProgressDialog(this,tipContent);
	            mPostingdialog.show();
	    }

	    public void dismissCommonPostingDialog() {
	        if (mPostingdialog != null && mPostingdialog.isShowing()) {
	            mPostingdialog.dismiss();
	        }
	    }

	
	    
	    
}
