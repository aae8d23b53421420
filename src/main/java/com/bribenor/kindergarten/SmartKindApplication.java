/*
 * Acts as the process-wide Android application object. At startup it installs multidex, starts
 * third-party SDKs, the image loader and the WebService, and holds the local databases,
 * preferences and network state that other components reach through the static getInstance. Server
 * heartbeats arrive as a decimal bitmask string in handleHeartBeatSyncData, which decodes it with
 * AppSyncData and runs the matching sync methods; each one fetches a list through a command,
 * stores it in a database and announces the change with a local broadcast. App upgrades pass
 * through three steps: syncAppVersion broadcasts the server's version, the in-class receiver saves
 * it when it is newer, and a one-minute timer downloads the APK over Wi-Fi and then asks the user
 * to install it. Login data is read from preferences until notifyMainActivityStarted caches it,
 * and notifyUserLogout drops that cache.
 */
package com.bribenor.kindergarten;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.bribenor.kindergarten.bean.AppUpgradeInfo;
import com.bribenor.kindergarten.command.GetAnnounceListCommand;
import com.bribenor.kindergarten.command.GetAppUpgradeInfoCommand;
import com.bribenor.kindergarten.command.GetAttendRecordListCommand;
import com.bribenor.kindergarten.command.GetChatUserListCommand;
import com.bribenor.kindergarten.command.GetCurriculumFoodListCommand;
import com.bribenor.kindergarten.command.GetEntrustLeaveListCommand;
import com.bribenor.kindergarten.command.GetStudentListCommand;
import com.bribenor.kindergarten.command.LoginCommand;
import com.bribenor.kindergarten.command.SyncFeedbackCommand;
import com.bribenor.kindergarten.dao.AnnounceDB;
import com.bribenor.kindergarten.dao.AttendRecordDB;
import com.bribenor.kindergarten.dao.ChatContactDB;
import com.bribenor.kindergarten.dao.ChatMessageDB;
import com.bribenor.kindergarten.dao.ChatRoomMessageDB;
import com.bribenor.kindergarten.dao.CurriculumFoodDB;
import com.bribenor.kindergarten.dao.EntrustLeaveDB;
import com.bribenor.kindergarten.dao.StudentDB;
import com.bribenor.kindergarten.dao.WorkMessageDB;
import com.bribenor.kindergarten.service.WebService;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.SmartKindSharedPreference;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandExecutorException;
import com.bribenor.kindergarten.yuntongxun.common.CCPAppManager;
import com.bribenor.kindergarten.yuntongxun.common.utils.CrashHandler;
import com.bribenor.kindergarten.yuntongxun.common.utils.ECPreferenceSettings;
import com.bribenor.kindergarten.yuntongxun.common.utils.ECPreferences;
import com.bribenor.kindergarten.yuntongxun.common.utils.FileAccessor;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.videogo.constant.Config;
import com.videogo.openapi.EZOpenSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * getInstance returns null until onCreate of this class has run, so static helpers and other
 * classes depend on the application having been created first.
 */
public class SmartKindApplication extends MultiDexApplication {

    /**
     * Sent by syncAppVersion with the upgrade URL and version code extras, and handled by the
     * receiver registered in registerMyBroadcastReceiver.
     */
    public static final String INTENT_ACTION_DB_APP_UPGRADE_CHANGED = "smartkind.intent.action.db.app_new_version";
    public static final String INTENT_ACTION_DB_CHAT_CONTACT_CHANGE = "smartkind.intent.action.db.chat_contact_change";
    public static final String INTENT_ACTION_DB_STUDENT_CHANGE = "smartkind.intent.action.db.student_change";
    public static final String INTENT_ACTION_DB_ANNOUNCE_CHANGE = "smartkind.intent.action.db.announce_change";
    public static final String INTENT_ACTION_DB_ATTENDANCE_CHANGE = "smartkind.intent.action.db.attendance_change";
    public static final String INTENT_ACTION_DB_CURRICULUM_FOOD_CHANGE = "smartkind.intent.action.db.curriculum_food_change";

    public static final String INTENT_ACTION_DB_MUC_CHANGE = "smartkind.intent.action.db.muc_change";

    /**
     * Sent by setNetworkReachable only when reachability flips, with a boolean "result" extra
     * holding the new value.
     */
    public static final String INTENT_ACTION_NETWORK_REACHABLE_CHANGE = "smartkind.intent.action.network_reachable_change";
    public static final String INTENT_ACTION_DB_ENTRUST_LEAVE_CHANGE = "smartkind.intent.action.db.entrust_leave_change";
    /**
     * Broadcast by notifyUserLogout after all preferences are cleared, so receivers already see no
     * stored login.
     */
    public static final String INTENT_ACTION_USER_LOGOUT = "smartkind.intent.action.user_logout";
    public static final String INTENT_ACTION_NOTIFY_WEB_SERVER_CONNECTION_RESULT = "smartkind.intent.action.notify_web_server_connection_result";
    public static final String INTENT_ACTION_NOTIFY_XMPP_SERVER_CONNECTION_RESULT = "smartkind.intent.action.notify_server_connection_result";
    public static final String INTENT_ACTION_MAIN_ACTIVITY_STARTED = "smartkind.intent.action.main_activity_started";
    /**
     * Carries the downloaded APK path under INTENT_KEY_APP_APP_UPGRADE_FILE_FULL_PATH. The timer
     * resends it on every tick while a downloaded upgrade is still not installed.
     */
    public static final String INTENT_ACTION_NOTIFY_APP_UPGRADE_DOWNLOAD_FINISH = "smartkind.intent.action.notify_new_app_upgrade_download_finish";
    /**
     * Computed once when the class loads, from the external storage root plus fixed folder names.
     * It ends with a separator, so a file name can be appended directly.
     */
    public static final String DEFAULT_SAVE_IMAGE_PATH = Environment
            .getExternalStorageDirectory()
            + File.separator
            + "CircleDemo"
            + File.separator + "Images" + File.separator;
    public static final String TAG = SmartKindApplication.class.getSimpleName();

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Set by syncStudent to whether the last fetched student list had any entries, and reset to
     * false by notifyUserLogout.
     */
    private boolean hasAppData = false;
    /**
     * Once true, getLoginData returns the cached mLoginData instead of reading preferences on each
     * call; notifyUserLogout clears it again.
     */
    private boolean mainActivityStarted = false;
    private LoginData mLoginData;

    private EntrustLeaveDB mEntrustLeaveDB;
    private CurriculumFoodDB mCurriculumFoodDB;
    private ChatMessageDB mChatMessageDB;
    private WorkMessageDB mWorkMessageDB;
    private ChatContactDB mChatContactDB;
    private ChatRoomMessageDB mChatRoomMessageDB;
    private StudentDB mStudentDB;
    private AnnounceDB mAnnounceDB;
    private AttendRecordDB mAttendRecordDB;
    private ConnectivityManager mConnectivityManager;
    /**
     * Written by setNetworkReachable and by onCreate, and read by the upgrade timer task on the
     * timer's own thread before each download attempt.
     */
    private boolean mNetworkReachable;
    /**
     * Only meaningful while mNetworkReachable is true; setNetworkReachable sets it to false on
     * every disconnect.
     */
    private boolean mNetworkTypeIsWifi;
    private boolean mDownloadTaskRunning;
    private SmartKindSharedPreference mSharedPreferences;
    private LocalBroadcastManager mLocalBroadcastManager;
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * These extra keys link syncAppVersion, which fills them, to the receiver, which reads them. A
     * missing version extra reads as 0, which handleAppUpgrade then drops as not newer.
     */
    private static String INTENT_KEY_APP_NEW_UPGRADE_URL = "APP_NEW_UPGRADE_URL";
    private static String INTENT_KEY_APP_NEW_UPGRADE_VERSION_CODE = "APP_NEW_UPGRADE_VERSION_CODE";
    public static String INTENT_KEY_APP_APP_UPGRADE_FILE_FULL_PATH = "APP_UPGRADE_FILE_FULL_PATH";
    public static String HK_APP_KEY = "YOUR_EZVIZ_APP_KEY";
    /**
     * Assigned right after super.onCreate, so every later startup step and every static helper can
     * reach the instance.
     */
    private static SmartKindApplication _INSTANCE;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so that classes held in secondary dex files can be
        // loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "onCreate");
        super.onCreate();
        _INSTANCE = this;
        CCPAppManager.setContext(_INSTANCE);
        FileAccessor.initFileAccess();
        setChattingContactId();
        initImageLoader();
        CrashHandler.getInstance().init(this);

        SDKInitializer.initialize(_INSTANCE);

        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

        Config.LOGGING = false;

        EZOpenSDK.initLib(this, HK_APP_KEY, "");
        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        mSharedPreferences = new SmartKindSharedPreference(this);
        mEntrustLeaveDB = new EntrustLeaveDB(this);
        mStudentDB = new StudentDB(this);
        mAnnounceDB = new AnnounceDB(this);
        mCurriculumFoodDB = new CurriculumFoodDB(this);
        mChatContactDB = new ChatContactDB(this);
        mAttendRecordDB = new AttendRecordDB(this);
        // The manager must exist before registerMyBroadcastReceiver and before any network or sync
        // broadcast, which is why it is set ahead of those calls.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        startService(new Intent(this, WebService.class));
        // Check if we have connectivity at start
        boolean hasConnectivity = false;
        NetworkInfo networkInfo = mConnectivityManager
                .getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network. Reachability then
        // starts false and the Wi-Fi flag keeps its default false.
        if(networkInfo != null){
            hasConnectivity = networkInfo.getState() == NetworkInfo.State.CONNECTED;
            mNetworkTypeIsWifi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
        LogUtil.d(TAG, "initialize network reachable to " + hasConnectivity);
        // Set directly instead of through setNetworkReachable, so no change broadcast is sent for
        // the starting state.
        mNetworkReachable = hasConnectivity;
        registerCallbacks();
        registerMyBroadcastReceiver();
        // The first tick runs 30 seconds after this call and then once a minute on a background
        // timer thread.
        scheduleAppUpgradeTimer();
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // One builder is shared and reused by syncAttendRecord for every attendance notification.
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        mNotificationBuilder =
                new NotificationCompat.Builder(this);
        mNotificationBuilder
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.logo_icon);
        // commit writes synchronously, so the temp image entry is gone before any activity can
        // read it.
        removeTempFromPref();
    }

    private void removeTempFromPref() {
        SharedPreferences sp = getSharedPreferences("myApp", Context.MODE_PRIVATE);
        sp.edit().remove("pref_temp_images").commit();
    }

    private void registerMyBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_ACTION_DB_APP_UPGRADE_CHANGED);
        // Registered through the local broadcast manager, so it only receives intents sent from
        // inside this process.
        mBroadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(INTENT_ACTION_DB_APP_UPGRADE_CHANGED == intent.getAction()){
                    // The version extra falls back to 0 when it is absent, which makes
                    // handleAppUpgrade treat the offer as not newer.
                    handleAppUpgrade(intent.getStringExtra(INTENT_KEY_APP_NEW_UPGRADE_URL), intent.getIntExtra(INTENT_KEY_APP_NEW_UPGRADE_VERSION_CODE, 0));
                }
            }
        };
        registerBroadcastReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Stores upgrade info only when the offered version code is strictly higher than the installed
     * one. With 12 installed, 13 is saved while 12 or 11 is dropped. A save builds a new
     * AppUpgradeInfo from the URL and version and replaces whatever the preference held.
     */
    private void handleAppUpgrade(String fileUrl, int versionCode) {
        LogUtil.d(TAG, "handleAppUpgrade...");
        PackageInfo pi;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            int currentVersionCode = pi.versionCode;
            if(versionCode <= currentVersionCode){
                Log.d(TAG, "Not a new version");
                return;
            }
            mSharedPreferences.saveAppUpgradeInfo(new AppUpgradeInfo(fileUrl, versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get package info", e);
            return;
        }
    }

    /**
     * Returns 0 when package info cannot be read. That value only matches saved upgrade info whose
     * version code is also 0.
     */
    private int getCurrentAppVersionCode(){
        int versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get package info", e);
        }
        return versionCode;
    }

    /**
     * Each tick reads the upgrade state from preferences and does at most one of these: clear it,
     * prompt an install, or try a download. Because the state lives in preferences, progress
     * survives a process restart.
     */
    private void scheduleAppUpgradeTimer() {
        Timer mServerTickTimer = new Timer();
        TimerTask task = new TimerTask(){
            @Override
            public void run() {
                Log.d(TAG, "scheduleAppUpgradeTimer Start to run app upgrade timer task");
                AppUpgradeInfo info = mSharedPreferences.getAppUpgradeInfo();
                if(info == null){
                    Log.d(TAG, "scheduleAppUpgradeTimer No app info found");
                    return;
                }
                int currentVersionCode=getCurrentAppVersionCode();
                // Equal version codes mean the upgrade is now installed, so the stored info is
                // removed and later ticks stop at the null check above.
                if(currentVersionCode==info.getVersionCode()){
                    Log.d(TAG,"apk upgrade success  versionCode="+info.getVersionCode());
                    mSharedPreferences.cleanAppUpgradeInfo();
                    return;
                }
                // Once the APK is downloaded, every tick sends the install broadcast until the
                // installed version matches the saved one.
                if(info.getStep() == AppUpgradeInfo.UPGRADE_STEP_DOWNLOADED){
                    Log.d(TAG, "scheduleAppUpgradeTimer downloaded but not installed, notify user to install");
                    notifyUserInstallUpgradeVersion(info.getApkPath());
                    return;
                }
                if(!isNetworkReachable()){
                    Log.d(TAG, "scheduleAppUpgradeTimer: network is unreachable");
                    return;
                }
                // Downloads only start over Wi-Fi; the flag comes from the latest connectivity
                // update.
                if(!mNetworkTypeIsWifi){
                    Log.d(TAG, "scheduleAppUpgradeTimer: not wifi");
                    return;
                }
                // For example, version 13 is saved as smartkind-13.apk inside the smartkind/data
                // folder under external storage.
                String saveFileName = "smartkind-" + info.getVersionCode() + ".apk";
                String saveDirectory=getAppDownloadDirectory();
                // On failure the stored info stays as it was, so the next tick a minute later
                // tries again.
                if(downloadFile(info.getUrl(), saveDirectory, saveFileName)) {
                    Log.d(TAG, "download success, set app upgrade info to downloaded");
                    // Built from the same directory and file name that downloadFile wrote, so the
                    // install broadcast points at the file that was just saved.
                    info.setApkPath(saveDirectory + "/" + saveFileName);
                    info.setStep(AppUpgradeInfo.UPGRADE_STEP_DOWNLOADED);
                    mSharedPreferences.saveAppUpgradeInfo(info);
                }else {
                    Log.d(TAG, "download apk fail, try again later");
                }
            }

            // Opens an HTTP connection, creates the target directory if needed, replaces any file
            // with the same name and copies the response into it in 1024-byte chunks. Returns true
            // only after the whole stream has been copied and the streams closed. A malformed URL
            // or any I/O error is logged and gives false.
            public boolean downloadFile(String urlStr, String saveDirectory, String saveFileName)  {
                try {

                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // The connection and its response stream are opened before the directory is
                    // checked.
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    File file = new File(saveDirectory);
                    Log.e(TAG,"test = "+file.exists());
                    if(!file.exists()){
                        Log.e("test1",file.exists()+"");
                       // mkdirs returns false when the folders cannot be created, and the download
                       // is then abandoned with false.
                       boolean createResult = file.mkdirs();
                        Log.e(TAG,"test2 ="+ file.exists());
                        if(!createResult){
                            Log.e(TAG, "test3 create directory fail, " + saveDirectory);
                            return false;
                        }
                    }
                    String apkFile = saveDirectory + "/" + saveFileName;
                    Log.e(TAG,"apkFile="+ apkFile);
                    File apk = new File(apkFile);
                    if(apk.exists()){
                        Log.d(TAG, "file already exist, delete it.");
                        // The old file is removed so that createNewFile and the output stream
                        // start from an empty file.
                        apk.delete();
                    }
                    apk.createNewFile();
                    FileOutputStream fos = new FileOutputStream(apk);
                    try {
                        byte buf[] = new byte[1024];
                        int numRead;
                        // read returns -1 at the end of the stream, which ends the loop.
                        while((numRead=is.read(buf))>0){
                            fos.write(buf, 0, numRead);
                        }
                    } finally {
                        try {
                            fos.close();
                        } finally {
                            try {
                                is.close();
                            } finally {
                                conn.disconnect();
                            }
                        }
                    }
                    return true;

                } catch (MalformedURLException e) {
                    Log.e(TAG, "download file fail", e);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "download file fail", e);
                }
                return false;
            }
        };
        // The delay is 30000 ms and the period 60000 ms. With fixed-rate scheduling, ticks delayed
        // by a long download run back to back afterwards to catch up.
        mServerTickTimer.scheduleAtFixedRate(task, 30000, 1000 * 60);
    }

    private void registerCallbacks() {
        // The callbacks only log each activity lifecycle step for every activity in the process;
        // they are removed again in onTerminate.
        mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(TAG, "----onActivityCreated " + activity.getClass());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "----onActivityStarted " + activity.getClass());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "----onActivityResumed " + activity.getClass());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "----onActivityCreated " + activity.getClass());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, "----onActivityStopped " + activity.getClass());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d(TAG, "-----onActivitySaveInstanceState " + activity.getClass());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, "----onActivityDestroyed " + activity.getClass());
            }
        };
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    public SmartKindSharedPreference getSharedPreferences(){
        return mSharedPreferences;
    }

    public ChatContactDB getChatUserDB(){
        return mChatContactDB;
    }

    public StudentDB getStudentDB(){
        return mStudentDB;
    }

    public AnnounceDB getAnnounceDB() {return mAnnounceDB; }

    public AttendRecordDB getAttendRecordDB() {return mAttendRecordDB; }

    public CurriculumFoodDB getCurriculumFoodDB() {
        return mCurriculumFoodDB;
    }

    public ChatMessageDB getChatMessageDB() {
        return mChatMessageDB;
    }

    public WorkMessageDB getWorkMessageDB() {  return  mWorkMessageDB;  }

    public EntrustLeaveDB getEntrustLeaveDB() {
        return mEntrustLeaveDB;
    }
    public ChatRoomMessageDB getChatRoomMessageDB(){
        return mChatRoomMessageDB;
    }

    /**
     * Returns null before onCreate has run; isInstanciated tests exactly this.
     */
    public static SmartKindApplication getInstance() {
        return _INSTANCE;
    }

    public boolean isAppForeground() {
        return true;
    }

    public boolean hasAppData(){
        return hasAppData;
    }

    public static boolean isInstanciated() {
        return _INSTANCE != null;
    }

    /**
     * Maps a connectivity event to state. The noConnectivity flag, a null active network or a
     * DISCONNECTED state all mean unreachable and not Wi-Fi. CONNECTED means reachable, with Wi-Fi
     * taken from the network type. Other states, such as CONNECTING, leave the state unchanged.
     */
    public void connectivityChanged(ConnectivityManager cm, boolean noConnectivity) {
        Log.d(TAG, "connectivityChanged...connectivityChanged=" + noConnectivity);
        NetworkInfo eventInfo = cm.getActiveNetworkInfo();
        if (noConnectivity || (eventInfo == null) || (eventInfo.getState() == NetworkInfo.State.DISCONNECTED)) {
            Log.d(TAG, "No connectivity: setting network unreachable");
            setNetworkReachable(false, false);
        } else if (eventInfo.getState() == NetworkInfo.State.CONNECTED){
            Log.d(TAG, eventInfo.getTypeName() + " connected: setting network reachable");
            setNetworkReachable(true, eventInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
    }

    /**
     * The Wi-Fi flag is updated on every call, but a broadcast goes out only when reachability
     * changes. Moving from mobile data to Wi-Fi while staying reachable sends nothing.
     */
    private void setNetworkReachable(boolean b, boolean isWifi) {
        boolean changed = mNetworkReachable != b;
        mNetworkReachable = b;
        mNetworkTypeIsWifi = isWifi;
        if(changed){
            Log.d(TAG, "network reachable changed  to " + b);
            // LocalBroadcastManager.sendBroadcast queues the delivery on the main thread, so
            // receivers run after this method returns.
            mLocalBroadcastManager.sendBroadcast(new Intent()
                    .setAction(INTENT_ACTION_NETWORK_REACHABLE_CHANGE)
                    .putExtra("result", b));
        }
    }

    public boolean isNetworkReachable(){
        return mNetworkReachable;
    }

    /**
     * Uses the manager created in onCreate, so it cannot be called before the application has been
     * created.
     */
    public void registerBroadcastReceiver(BroadcastReceiver receiver, IntentFilter filter){
        mLocalBroadcastManager.registerReceiver(receiver, filter);
    }

    public void unregisterBroadcastReceiver(BroadcastReceiver receiver){
        mLocalBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Checks the preferences directly and leaves the cached mLoginData untouched.
     */
    public boolean hasLoginInfo(){
        return mSharedPreferences.getLoginInfo() != null;
    }

    /**
     * Caches the login only on the first call after startup or logout; later calls do nothing.
     * Login changes written to preferences after that are not seen until logout resets the flag.
     */
    public void notifyMainActivityStarted() {
        if(!mainActivityStarted) {
            mainActivityStarted = true;
            mLoginData = getSharedPreferences().getLoginInfo();
        }
    }

    /**
     * Can return null when no login is stored. Every sync method calls getPhoneNum on the result,
     * so they need stored login info.
     */
    public LoginData getLoginData() {
        return mainActivityStarted ? mLoginData : getSharedPreferences().getLoginInfo();
    }

    /**
     * Runs the command synchronously on the calling thread and never rethrows. Callers judge the
     * result through cmd.isRunSuccess. The original exception is logged even after a successful
     * retry, and any code other than 5 is only logged.
     */
    private void executeCommand(Command cmd){
        try {
            cmd.execute(this);
        } catch (CommandExecutorException e) {
            // code 5: session expired, log in again and retry once
            if(e.getCode() == 5) {
                if (loginAfterSessionTimeout()) {
                    try {
                        cmd.execute(SmartKindApplication.getInstance());
                    } catch (CommandExecutorException e1) {
                        Log.e(TAG, "execute command again error ", e1);
                    }
                }
            }
            Log.e(TAG, "execute command error ", e);
        }
    }

    /**
     * Rebuilds a LoginCommand from the stored phone number and password and runs it on the calling
     * thread. Success means isRunSuccess is true; a thrown exception counts as failure. It needs
     * stored login info.
     */
    private boolean loginAfterSessionTimeout() {
        SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        Message msg = new Message();
        LoginData loginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        LoginCommand mCommand = new LoginCommand(loginData.getPhoneNum(), loginData.getPassword());
        msg.obj = mCommand;
        boolean success = false;
        try {
            mCommand.execute(SmartKindApplication.this);
            success = mCommand.isRunSuccess();
        } catch (CommandExecutorException ex) {
            Log.e(TAG, "login again error ", ex);
        }
        return success;
    }

    /**
     * The fetched list is added to the entrust-leave database and a change broadcast is sent only
     * when the command succeeded. The return value reports that success.
     */
    private boolean syncEntrustLeave(){
        Log.d(TAG, "syncEntrustLeave begin.");
        boolean success;
        GetEntrustLeaveListCommand cmd = new GetEntrustLeaveListCommand(getLoginData().getPhoneNum(),0);
        executeCommand(cmd);
        if(cmd.isRunSuccess()) {
            List<GetEntrustLeaveListCommand.EntrustLeaveInfo> list = cmd.getEntrustLeaveList();
            Log.d(TAG, "syncEntrustLeave, found " + list.size());
            mEntrustLeaveDB.addEntrustLeaveList(list);
            mLocalBroadcastManager.sendBroadcast(new Intent().setAction(INTENT_ACTION_DB_ENTRUST_LEAVE_CHANGE));
            success = true;
        }else{
            success = false;
        }
        return success;
    }

    private boolean syncStudent(){
        Log.d(TAG, "syncStudent begin.");
        // success starts true and becomes false only when the command fails.
        boolean success = true;
        GetStudentListCommand cmd = new GetStudentListCommand(getLoginData().getPhoneNum());
        executeCommand(cmd);
        if(cmd.isRunSuccess()) {
            List<GetStudentListCommand.StudentInfo> list = cmd.getStudentList();
            Log.d(TAG, "syncStudent, found " + list.size());
            mStudentDB.addStudentList(list);
            // An empty student list sets hasAppData to false even after an earlier non-empty sync.
            hasAppData = (list.size() > 0);
            mLocalBroadcastManager.sendBroadcast(new Intent().setAction(INTENT_ACTION_DB_STUDENT_CHANGE));
        }else{
            success = false;
        }
        return success;
    }

    private boolean syncCurriculumFood(){
        Log.d(TAG, "syncCurriculumFood begin.");
        boolean success;
        GetCurriculumFoodListCommand cmd = new GetCurriculumFoodListCommand(getLoginData().getPhoneNum());
        executeCommand(cmd);
        if(cmd.isRunSuccess()) {
            List<GetCurriculumFoodListCommand.CurriculumFoodInfo> list = cmd.getInfoList();
            Log.d(TAG, "syncCurriculumFood, found " + list.size());
            mCurriculumFoodDB.addList(list);
            mLocalBroadcastManager.sendBroadcast(new Intent().setAction(INTENT_ACTION_DB_CURRICULUM_FOOD_CHANGE));
            success = true;
        }else{
            success = false;
        }
        return success;
    }

    private boolean syncChatUserList(){
        Log.d(TAG, "syncChatUserList begin.");
        boolean success;
        GetChatUserListCommand cmd = new GetChatUserListCommand(getLoginData().getPhoneNum());
        executeCommand(cmd);
        // The list is read before the success check, but it is stored through cleanAddUser only
        // when the command succeeded.
        List<GetChatUserListCommand.ChatUserInfo> list = cmd.getUserChatList();
        if(cmd.isRunSuccess()) {
            ChatContactDB db = SmartKindApplication.getInstance().getChatUserDB();
            db.cleanAddUser(list);
            mLocalBroadcastManager.sendBroadcast(new Intent().setAction(INTENT_ACTION_DB_CHAT_CONTACT_CHANGE));
            success = true;
        }else{
            success = false;
        }
        return success;
    }

    private boolean syncAnnounce(){
        Log.d(TAG, "syncAnnounce begin.");
        boolean success;
        // Passes the newest timestamp held in the announcement table to the command, as
        // syncAttendRecord does for attendance records.
        GetAnnounceListCommand cmd = new GetAnnounceListCommand(getLoginData().getPhoneNum(), mAnnounceDB.getMaxTimestamp());
        executeCommand(cmd);
        if(cmd.isRunSuccess()) {
            List<GetAnnounceListCommand.AnnounceInfo> list = cmd.getAnnounceList();
            Log.d(TAG, "syncAnnounce, found " + list.size());
            mAnnounceDB.addAnnounceList(list);
            mLocalBroadcastManager.sendBroadcast(new Intent().setAction(INTENT_ACTION_DB_ANNOUNCE_CHANGE));
            success = true;
        }else{
            success = false;
        }
        return success;
    }

    /**
     * Saves nothing itself. It broadcasts the server URL and version code, and the receiver
     * decides through handleAppUpgrade whether the version is newer. Because the broadcast is
     * queued, that decision happens later on the main thread.
     */
    private boolean syncAppVersion(){
        Log.d(TAG, "syncAppVersion begin.");
        boolean success;
        GetAppUpgradeInfoCommand cmd = new GetAppUpgradeInfoCommand(getLoginData().getPhoneNum());
        executeCommand(cmd);
        if (cmd.isRunSuccess()) {
            String fileUrl = cmd.getFileUrl();
            int versionCode = cmd.getVersionCode();
            Log.d(TAG, "syncAppVersion, fileUrl= "+fileUrl+", versionCode=" + versionCode);
            mLocalBroadcastManager.sendBroadcast(new Intent()
                    .setAction(INTENT_ACTION_DB_APP_UPGRADE_CHANGED)
                    .putExtra(INTENT_KEY_APP_NEW_UPGRADE_URL, fileUrl)
                    .putExtra(INTENT_KEY_APP_NEW_UPGRADE_VERSION_CODE, versionCode));
            success = true;
        }else{
            success = false;
        }
        return success;
    }
    /**
     * Returns true whatever the command result. A notification is raised only when at least one
     * record came back.
     */
    private boolean syncAttendRecord() {
        Log.d(TAG, "syncAttendRecord begin.");
        GetAttendRecordListCommand cmd = new GetAttendRecordListCommand(getLoginData().getPhoneNum(), mAttendRecordDB.getMaxTimestamp());
        executeCommand(cmd);
        if(cmd.isRunSuccess()) {
            List<GetAttendRecordListCommand.AttendRecordInfo> list = cmd.getRecordList();
            Log.d(TAG, "syncAttendRecord, found " + list.size());
            mAttendRecordDB.addRecordList(list);
            mLocalBroadcastManager.sendBroadcast(new Intent().setAction(INTENT_ACTION_DB_ATTENDANCE_CHANGE));
            if(list.size() > 0) {
                // Only the first list entry sets the text: an eventType of "I" selects the exit
                // title, and any other value selects the entry title.
                GetAttendRecordListCommand.AttendRecordInfo info = list.get(0);
                String eventType = info.eventType;
                String directionText = getText(R.string.title_attendance_direction_entry) + "";
                if("I".equals(eventType)) {
                    directionText = getText(R.string.title_attendance_direction_exit) + "";
                }
                mNotificationBuilder.setContentText(directionText);
                mNotificationBuilder .setTicker("智慧幼儿园考勤消息");
                mNotificationBuilder .setWhen(0);
                Notification notification = mNotificationBuilder.build();
                // This assignment replaces the flags value produced by build() with auto-cancel
                // alone, so the notification is removed when the user clicks it.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                // Builds the notification and issues it.
                mNotificationManager.notify(3, notification);
            }
        }
        return true;
    }

    /**
     * Decodes the heartbeat string into one boolean per data type. Each bit tested in the
     * constructor has the same value as the matching PUSH_ID constant.
     */
    public static class AppSyncData
    {
        public static final int PUSH_ID_ANNOUNCE  = 1;
        public static final int PUSH_ID_ENTRUST_LEAVE  = 1 << 1;
        public static final int PUSH_ID_STUDENT  = 1 << 2;
        public static final int PUSH_ID_CURRICULUM_FOOD  = 1 << 3;
        public static final int PUSH_ID_CHAT_USER = 1 << 4;
        public static final int PUSH_ID_APP_NEW_VERSION = 1 << 5;
        public static final int PUSH_ID_ATTENDANCE_EVENT = 1 << 6;
        /**
         * The sum covers bits 0 through 5 and equals 63.
         */
        public static final int PUSH_ID_ALL = PUSH_ID_ANNOUNCE + PUSH_ID_ENTRUST_LEAVE + PUSH_ID_STUDENT + PUSH_ID_CURRICULUM_FOOD + PUSH_ID_CHAT_USER + PUSH_ID_APP_NEW_VERSION;
        private boolean announceNeedSync;
        private boolean entrustLeaveNeedSync;
        private boolean studentNeedSync;
        private boolean curriculumFoodNeedSync;
        private boolean chatUserNeedSync;
        private boolean appVersionNeedSync;
        private boolean attendRecordNeedSync;

        /**
         * A null or non-numeric string makes parseInt throw NumberFormatException, leaves
         * syncNumber at 0 and sets no flag. For example, "69" is 64 + 4 + 1, which flags
         * attendance, student and announcement.
         */
        public  AppSyncData(String syncData){
            int syncNumber = 0;
            try{
                syncNumber = Integer.parseInt(syncData);
            }catch(NumberFormatException e){
                Log.d(TAG, "Not a number");
            }
            // Each test is true whenever the bit is set. Because all tested bits lie below the
            // sign bit, this also holds for negative numbers.
            if((syncNumber & 1) > 0) {
                announceNeedSync = true;
            }
            if((syncNumber & (1 << 1)) > 0){
                entrustLeaveNeedSync = true;
            }
            if((syncNumber & (1 << 2)) > 0){
                studentNeedSync = true;
            }
            if((syncNumber & (1 << 3)) > 0){
                curriculumFoodNeedSync  = true;
            }
            if((syncNumber & (1 << 4)) > 0){
                chatUserNeedSync = true;
            }
            if((syncNumber & (1 << 5)) > 0){
                appVersionNeedSync = true;
            }
            if((syncNumber & (1 << 6)) > 0){
                attendRecordNeedSync = true;
            }

        }
        public boolean isEntrustLeaveNeedSync() {
            return entrustLeaveNeedSync;
        }

        public boolean isAnnounceNeedSync() {
            return announceNeedSync;
        }

        public boolean isChatUserNeedSync() {
            return chatUserNeedSync;
        }

        public boolean isCurriculumFoodNeedSync() {
            return curriculumFoodNeedSync;
        }
        public boolean isAttendRecordNeedSync() {  return attendRecordNeedSync;  }

        public boolean isStudentNeedSync() {
            return studentNeedSync;
        }

        public boolean isAppVersionNeedSync() {
            return appVersionNeedSync;
        }

    }

    /**
     * Runs the flagged syncs in a fixed order: student, announcement, entrust leave, curriculum
     * food, chat users, app version, attendance. Each one blocks the calling thread on network
     * commands, and their results are ignored. The feedback command, when requested, is sent even
     * if syncs failed and echoes the raw heartbeat string.
     */
    public void handleHeartBeatSyncData(String syncData, boolean sendServerFeedback){
        Log.d(TAG, "handleHeartBeatSyncData start... text=" + syncData);
        AppSyncData data = new AppSyncData(syncData);

        if(data.isStudentNeedSync()) {
            syncStudent();
        }
        if(data.isAnnounceNeedSync()) {
            syncAnnounce();
        }
        if(data.isEntrustLeaveNeedSync()){
            syncEntrustLeave();
        }
        if(data.isCurriculumFoodNeedSync()){
            syncCurriculumFood();
        }
        if(data.isChatUserNeedSync()){
            syncChatUserList();
        }
        if(data.isAppVersionNeedSync()){
            syncAppVersion();
        }
        if (data.isAttendRecordNeedSync()){

            syncAttendRecord();
        }

        if(sendServerFeedback) {
            SyncFeedbackCommand cmd = new SyncFeedbackCommand(getLoginData().getPhoneNum(), syncData);
            executeCommand(cmd);
        }
        Log.d(TAG, "handleHeartBeatSyncData exit");
    }

    /**
     * After clearing preferences and the flags, getLoginData reads preferences again, and the next
     * notifyMainActivityStarted caches a fresh login. The logout broadcast goes out only after the
     * clearing is done.
     */
    public void notifyUserLogout() {
        getSharedPreferences().cleanAll();
        hasAppData = false;
        mainActivityStarted = false;
        mLocalBroadcastManager.sendBroadcast(new Intent().setAction(INTENT_ACTION_USER_LOGOUT));
    }

    public void notifyWebServerLoginResult(boolean success){
        mLocalBroadcastManager.sendBroadcast(new Intent()
                .setAction(INTENT_ACTION_NOTIFY_WEB_SERVER_CONNECTION_RESULT)
                .putExtra("result", success));
    }

    public void notifyXMPPConnectionResult(boolean success) {
        mLocalBroadcastManager.sendBroadcast(new Intent()
                .setAction(INTENT_ACTION_NOTIFY_XMPP_SERVER_CONNECTION_RESULT)
                .putExtra("result", success));
    }

    public void notifyNewChatRoomMessage(String roomId){
        mLocalBroadcastManager.sendBroadcast(new Intent().setAction(INTENT_ACTION_DB_MUC_CHANGE).putExtra("roomId", roomId));
    }

    /**
     * Called from the timer thread; the local broadcast is queued and delivered on the main
     * thread.
     */
    private void notifyUserInstallUpgradeVersion(String apkFileFullPath){
        mLocalBroadcastManager.sendBroadcast(new Intent()
                .setAction(INTENT_ACTION_NOTIFY_APP_UPGRADE_DOWNLOAD_FINISH)
                .putExtra(INTENT_KEY_APP_APP_UPGRADE_FILE_FULL_PATH, apkFileFullPath));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory");
        // System.gc only asks the runtime to collect; it does not guarantee that memory is freed.
        System.gc();
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        // Undoes the receiver, the service start and the lifecycle callbacks that were set up in
        // onCreate.
        unregisterBroadcastReceiver(mBroadcastReceiver);
        stopService(new Intent(this, WebService.class));

        unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory level:" + level);
    }

    public String getAppRootDirectory(){
        // Resolved on each call from the current external storage root; getAppDownloadDirectory
        // adds "/data" to it for upgrade downloads.
        return  Environment.getExternalStorageDirectory().getAbsolutePath() + "/smartkind";
    }

    public String getAppDownloadDirectory(){
        return getAppRootDirectory() + "/data";
    }

    private void setChattingContactId() {
        try {
            // Overwrites the chatting contact id preference on every process start. An
            // InvalidClassException from the preference helper is only printed.
            ECPreferences.savePreference(
                    ECPreferenceSettings.SETTING_CHATTING_CONTACTID,
                    "", true);
        } catch (InvalidClassException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化ImageLoader
     */
    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.color.bg_no_photo) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.color.bg_no_photo) // 设置图片加载/解码过程中错误时候显示的图片
                .showImageOnLoading(R.color.bg_no_photo) // 设置图片在加载过程中显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .imageScaleType(ImageScaleType.EXACTLY) // 设置图片以如何的编码方式显示
                .build(); // 创建配置过得DisplayImageOption对象

        // Image files are cached in a "smartkind/image" folder from the storage helper. The same
        // md5 file name generator is used for both disk cache settings.
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "smartkind/image");

        // One loader thread with LIFO order serves the most recent request first. init must run
        // once before any ImageLoader use, which is why onCreate calls this early.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)  // 此为全局配置，一般情况下只需要一个
                .threadPoolSize(1) // 线程池数量
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCache(new WeakMemoryCache()) // 缓存
                .diskCacheSize(20 * 1024 * 1024) // 缓存大小，20M
                .diskCacheFileNameGenerator(CCPAppManager.md5FileNameGenerator)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(new UnlimitedDiscCache(cacheDir, null, CCPAppManager.md5FileNameGenerator))
                .defaultDisplayImageOptions(options)
                .build(); // 结束初始化
        ImageLoader.getInstance().init(config);
    }


    /**
     * Reads the "LOGGING" manifest meta-data flag. It gives false when the key is absent, because
     * Bundle.getBoolean defaults to false, or when the app's own package cannot be found.
     */
    public boolean getLoggingSwitch() {
        boolean logging = false;
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            logging = appInfo.metaData.getBoolean("LOGGING");
            LogUtil.w("[ECApplication - getLogging] logging is: " + logging);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return logging;
    }


    /**
     * Works like getLoggingSwitch but reads the "ALPHA" meta-data flag, with the same false
     * fallbacks.
     */
    public boolean getAlphaSwitch() {
        boolean alpha = false;
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            alpha = appInfo.metaData.getBoolean("ALPHA");
            LogUtil.w("[ECApplication - getAlpha] Alpha is: " + alpha);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return alpha;
    }

    /**
     * These static helpers look up the manager through getInstance. sendBroadcastSync delivers to
     * matching receivers on the calling thread before it returns, unlike the instance methods,
     * which queue delivery.
     */
    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(getInstance()).sendBroadcastSync(intent);
    }

    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(getInstance()).registerReceiver(receiver, filter);
    }

    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getInstance()).unregisterReceiver(receiver);
    }
}
