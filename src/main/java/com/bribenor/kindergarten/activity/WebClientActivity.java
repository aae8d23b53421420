/*
 * Plays one camera's video through a local HTML player page in a WebView, only inside a morning
 * and an afternoon viewing window. initData turns the four limits from the intent's LimitVideoInfo
 * into minutes after midnight, and initView loads the player page and starts the playback timers.
 * After each page load the camera ip and user go to the page's getMonitor function. One second
 * after setup a loading dialog appears, and four seconds later startPlay runs and the screen turns
 * landscape. judgePeriod runs on each resume and re-posts itself while inside a window; outside
 * one, a blocking dialog closes the screen.
 */
package com.bribenor.kindergarten.activity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.LimitVideoInfo;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.yuntongxun.common.dialog.ECAlertDialog;
import com.bribenor.kindergarten.yuntongxun.common.dialog.ECProgressDialog;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
* 课程视频播放
* 
*/
public class WebClientActivity extends AbstractActivity {

    /**
     * Static, so it is shared by every instance; the chain of period checks is posted here and
     * removed in onPause.
     */
    static Handler handler = new Handler();

    private LinearLayout mBackView;
    private TextView mTitleTextView;
    private WebView mWebView;

    private LimitVideoInfo mCameraInfo = null;

    private String camera_ip = "";
    private String camera_user = "";
    private String camera_name = "";
    private String limit_am_begin = "";
    private String limit_am_end = "";
    private String limit_pm_begin = "";
    private String limit_pm_end = "";
    // 不可点击返回
    private RelativeLayout leave_top;
    private TextView mTitleRight;
    ECAlertDialog errorAlert;
    private ECProgressDialog mPostingdialog;

    private TextView tvPlayTitle;
    private TextView tvPlaylimit;

    /**
     * timer fires the one-second start task and playTimer fires the four-second play task; both
     * are cancelled in onDestroy.
     */
    Timer timer = new Timer();
    Timer playTimer = new Timer();

    TimerTask task = new TimerTask() {
        public void run() {
            // Timer tasks run on the timer's background thread, so the WebView calls and the
            // dialog are posted to the UI thread.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    if(mWebView.canGoBack()){
                        mWebView.goBack();
                    }
                    showCommonProcessDialog("正在加载视频");
                    // 等待4秒，待页面加载完成
                    playTimer.schedule(playTask, 4000);
                }
            });
        }
    };

    TimerTask playTask = new TimerTask() {
        public void run() {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the loading dialog from the start task before asking the page to
                    // begin playback; the landscape request then switches the activity's
                    // orientation.
                    dismissCommonPostingDialog();
                    String playcall = "javascript:startPlay()";
                    mWebView.loadUrl(playcall);
                    WindowManager windowManager = getWindowManager();
                    Display display = windowManager.getDefaultDisplay();

                    int screenWidth = display.getWidth();
                    int screenHeight = display.getHeight();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            });
        }
    };

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // 在此添加执行的代码判断，judgePeriod 会按剩余时间重新安排下一次
            judgePeriod();
            System.out.println("update---" + minCounts);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_client);

        mCameraInfo = new LimitVideoInfo();

        // The camera info arrives as a Bundle stored under this extra key, which itself holds the
        // LimitVideoInfo under "limitVideoInfo". Without it the fields keep their empty defaults
        // and all minute bounds stay 0, so the first judgePeriod in onResume finds the time out of
        // range and shows the closing dialog.
        Bundle bundle = (Bundle) getIntent().getExtras()
                .get("EXTRA_CAMERA_INFO");
        if (bundle != null) {
            initData(bundle);
        } else {
            ToastUtil
                    .showShort(WebClientActivity.this, "貌似有点小问题，请退出重新进入");
        }
        initView();
    }

    private void initData(Bundle bundle) {
        mCameraInfo = (LimitVideoInfo) bundle.getSerializable("limitVideoInfo");
        // Prefixing "" turns each value into text; a null getter result becomes the text "null"
        // rather than an empty string, and the empty checks in initView and testMethod do not
        // match that text.
        camera_ip = "" + mCameraInfo.getIp();
        camera_user = "" + mCameraInfo.getUser();
        camera_name = "" + mCameraInfo.getName();
        limit_am_begin = "" + mCameraInfo.getAmstarttime();// 08:20
        limit_am_end = "" + mCameraInfo.getAmendtime();
        limit_pm_begin = "" + mCameraInfo.getPmstarttime();
        limit_pm_end = "" + mCameraInfo.getPmendtime();

        LogUtil.d("mCameraInfo:", mCameraInfo.toString());

        LogUtil.d("camera_ip---:", camera_ip);
        LogUtil.d("camera_user---:", camera_user);
        LogUtil.d("camera_name---:", camera_name);

        LogUtil.d("limit_am_begin---:", limit_am_begin);
        LogUtil.d("limit_am_end---:", limit_am_end);
        LogUtil.d("limit_pm_begin---:", limit_pm_begin);
        LogUtil.d("limit_pm_end---:", limit_pm_end);

        // Each limit is expected as "H:MM" or "HH:MM" and converted to minutes after midnight,
        // e.g. "08:20" gives 8*60+20 = 500. A period with a value without ':' is treated as closed.
        am_begin = limit_am_begin.split(":");
        am_end = limit_am_end.split(":");
        pm_begin = limit_pm_begin.split(":");
        pm_end = limit_pm_end.split(":");
        // If either end of a period lacks ':', both arrays are set to {"0","0"}, so begin and end
        // are both 0 and the test now >= begin && now < end can never hold.
        if (am_begin.length < 2 || am_end.length < 2) {
            am_begin = am_end = new String[] { "0", "0" };
        }
        if (pm_begin.length < 2 || pm_end.length < 2) {
            pm_begin = pm_end = new String[] { "0", "0" };
        }

        // 早上开始有可能左边有零也有可能没有
        if (("" + am_begin[1]).equals("0")) {
            am_b_min = Integer.valueOf(am_begin[0]) * 60;
        } else {
            am_b_min = Integer.valueOf(am_begin[0]) * 60
                    + Integer.valueOf(am_begin[1]);
        }

        // 结束有可能是整点不带零，判断一下
        if (("" + am_end[1]).equals("0")) {
            am_e_min = Integer.valueOf(am_end[0]) * 60;
        } else {
            am_e_min = Integer.valueOf(am_end[0]) * 60
                    + Integer.valueOf(am_end[1]);
        }

        // ==================================PM=====================================
        if (("" + pm_begin[1]).equals("0")) {
            pm_b_min = Integer.valueOf(pm_begin[0]) * 60;
        } else {
            pm_b_min = Integer.valueOf(pm_begin[0]) * 60
                    + Integer.valueOf(pm_begin[1]);
        }

        if (("" + pm_end[1]).equals("0")) {
            pm_e_min = Integer.valueOf(pm_end[0]) * 60;
        } else {
            pm_e_min = Integer.valueOf(pm_end[0]) * 60
                    + Integer.valueOf(pm_end[1]);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        judgePeriod();
    }

    private void initView() {
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(camera_name);
        // 返回键
        leave_top = (RelativeLayout) $(R.id.leave_top);
        leave_top.setVisibility(View.GONE);
        mTitleRight = (TextView) findViewById(R.id.title_right);

        tvPlayTitle = (TextView) findViewById(R.id.tv_play_title);
        tvPlaylimit = (TextView) findViewById(R.id.tv_play_limit);

        tvPlayTitle.setText(camera_name);

        // The label lists the morning and afternoon periods and leaves out a period only when both
        // of its limits are empty; with all four limits empty it is blank.
        if (limit_am_begin.equals("") && limit_am_end.equals("")
                && limit_pm_begin.equals("") && limit_pm_end.equals("")) {
            tvPlaylimit.setText("");
        } else if (limit_am_begin.equals("") && limit_am_end.equals("")) {
            tvPlaylimit.setText("开放时间段为:" + limit_pm_begin + "-" + limit_pm_end);
        } else if (limit_pm_begin.equals("") && limit_pm_end.equals("")) {
            tvPlaylimit.setText("开放时间段为:" + limit_am_begin + "-" + limit_am_end);
        } else {
            tvPlaylimit.setText("开放时间段为:" + limit_am_begin + "-" + limit_am_end
                    + ";" + limit_pm_begin + "-" + limit_pm_end);
        }

        mBackView = (LinearLayout) findViewById(R.id.back);
        mWebView = (WebView) findViewById(R.id.webView);

        // setLayerType exists from API level 11, so older devices skip this call; on newer ones
        // the WebView is drawn in software.
        if (Build.VERSION.SDK_INT >= 11) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mWebView.getSettings().setSupportZoom(false); // 设置是否支持缩放。
        mWebView.getSettings().setBuiltInZoomControls(false); // 设置网页放大缩小，默认为true。
        mWebView.getSettings().setUseWideViewPort(true); // 将图片调整到适合WebView的大小。
        mWebView.getSettings().setLoadWithOverviewMode(true); // 缩小至屏幕的大小。
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 支持加载本地js文件和html文件解析和排版
        mWebView.getSettings().setDomStorageEnabled(true);// 加载本地文件本语句必须加入
        mWebView.setWebChromeClient(new WebChromeClient() {
        });
        // 走本地的方法，不走网络
        mWebView.loadUrl("file:///android_asset/videoplayer.html");

        mWebView.setWebViewClient(new WebViewClient() {

            // Returning true after loading the URL here keeps navigation inside this WebView; each
            // finished load, these included, triggers onPageFinished below.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mWebView.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);

                // Runs after every page load, so the camera parameters are handed again to
                // whichever page has just loaded.
                testMethod(camera_ip, camera_user);
            }
        });
        mBackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back steps through WebView history first and closes the screen only when no
                // earlier page exists.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else if (!isFinishing()) {
                    finish();
                }
            }
        });
        // Starts the playback sequence one second after setup; a TimerTask can be scheduled only
        // once, so task and playTask each run at most once per activity.
        timer.schedule(task, 1000);
    }

    /**
     * 旋转的结果更新布局
     * 
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 检查实际的屏幕方向
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    private void testMethod(String wd1, String wd2) {
        LogUtil.d("testMethod---:", "ip" + wd1 + "user:" + wd2);
        // The JavaScript call is made only when both ip and user are non-empty.
        if (wd1.equals("") || wd2.equals("")) {

        } else {
            // Each value is escaped and wrapped in double quotes, e.g. ip abc and user a"b give
            // javascript:getMonitor("abc","a\"b").
            String call = "javascript:getMonitor(\"" + escapeJs(wd1) + "\",\"" + escapeJs(wd2)
                    + "\")";
            mWebView.loadUrl(call);

        }
    }

    // 转义后放入 JS 字符串字面量
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped. In the other order the backslash
        // added before each quote would be doubled again: a"b must become a\"b, not a\\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Calendar.AM_PM is 0 before noon and 1 from noon on, in the device's default time zone.
     */
    private int amOrPm() {
        GregorianCalendar ca = new GregorianCalendar();
        System.out.println(ca.get(GregorianCalendar.AM_PM)); // 0是上午，1是下午
        return ca.get(GregorianCalendar.AM_PM);
    }

    int am_b_min;
    int am_e_min;
    int pm_b_min;
    int pm_e_min;
    String am_begin[];
    String am_end[];
    String pm_begin[];
    String pm_end[];

    /**
     * Static count of minutes left in the current window, set by judgePeriod and printed by
     * runnable.
     */
    private static int minCounts = 0;

    /**
     * 判断现在时间是否在接口返回时间段之间
     */
    private void judgePeriod() {
        // java中获得当前时间
        Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY runs from 0 to 23, which matches the minutes-after-midnight bounds computed
        // in initData.
        int hour = cal.get(Calendar.HOUR_OF_DAY);// 当前时
        int minute = cal.get(Calendar.MINUTE);// 当前分
        // 将时间单位都转换为分钟
        int now_time = hour * 60 + minute;

        if (am_begin != null) System.out.println("---" + am_begin[1]);

        // 如果这里时间在范围内,则判断，取得距离的时间差，如果五分钟内，每分钟更新一次，
        // 如果五分钟外，五分钟后更新,，等五分钟之后，再每分钟更新一次
        if (now_time >= am_b_min && now_time < am_e_min) {
            minCounts = am_e_min - now_time;
            System.out.println("---在上午范围内,距离结束还剩余:" + minCounts);
            if (minCounts >= 1) {
                if (minCounts > 5) {
                    handler.postDelayed(runnable, 5 * 60 * 1000);
                } else {
                    handler.postDelayed(runnable, 60 * 1000);
                }
            } else {
                cannotlook();
            }
        } else if (now_time >= pm_b_min && now_time < pm_e_min) {
            minCounts = pm_e_min - now_time;
            System.out.println("---在下午范围内,距离结束还剩余:" + minCounts);
            if (minCounts >= 1) {
                if (minCounts > 5) {
                    handler.postDelayed(runnable, 5 * 60 * 1000);
                } else {
                    handler.postDelayed(runnable, 60 * 1000);
                }
            } else {
                cannotlook();
            }
        } else {
            System.out.println("---在范围外");
            cannotlook();
        }
    }

    /**
     * 无法查看时，弹出提示框
     */

    private void cannotlook() {
        // Neither the back key nor an outside touch can dismiss the dialog, so the confirm button
        // is the only way out, and it also finishes the activity.
        errorAlert = ECAlertDialog.buildAlert(WebClientActivity.this, "当前时间段不可观看",
                getString(R.string.dialog_btn_confim),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        errorAlert.dismiss();
                        finish();
                    }
                });
        errorAlert.setTitle("提示");
        errorAlert.setCanceledOnTouchOutside(false);
        errorAlert.setCancelable(false);
        errorAlert.show();
    }

    @Override
    public void showCommonProcessDialog(String tips) {
        // Each call builds a new dialog and replaces the field, so dismissCommonPostingDialog
        // closes only the most recent one.
        mPostingdialog = new ECProgressDialog(this, tips);
        mPostingdialog.show();
    }

    @Override
    public void dismissCommonPostingDialog() {
        if (mPostingdialog != null && mPostingdialog.isShowing()) {
            mPostingdialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending check here keeps a second chain from starting when onResume calls
        // judgePeriod again.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timer.cancel discards tasks not yet started, so neither timer task begins after this
        // point.
        timer.cancel();
        playTimer.cancel();

        // The WebView is hidden, emptied and destroyed after the activity's teardown; the field is
        // null afterwards.
        mWebView.setVisibility(View.GONE);
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;

        System.gc();
    }
}
