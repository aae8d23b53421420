/*
 * Gives typed access to the default SharedPreferences: login credentials, a VoIP account,
 * web-session cookies, app-upgrade info, and per-key check-in strings. Most methods lock on the
 * preferences object and write with commit, which stores synchronously, so a read after a save
 * sees the new values. Keys mostly come from string resources through mContext, while VoIP,
 * teacher-out-time and check-in entries use literal or caller-supplied keys. Session cookies are
 * stored as strings produced by ObjectStringSerializeUtil and rebuilt from them on read.
 */
package com.bribenor.kindergarten.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.bean.AppUpgradeInfo;
import com.bribenor.kindergarten.yuntongxun.model.UserVoipEntiy;

import java.io.IOException;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;

public class SmartKindSharedPreference {
    private Context mContext;
    private SharedPreferences mPref;

    private static String TAG = SmartKindApplication.class.getSimpleName();

    public SmartKindSharedPreference(Context c) {
        mContext = c;
        mPref = PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * Returns null unless phone, password and type are all non-empty, and the title may be null.
     * For example, a stored phone and password with no type give null, which
     * WebService.loginAfterSessionTimeout treats as a failed login.
     */
    public LoginData getLoginInfo() {
        LoginData info = null;
        synchronized (mPref) {
            String phoneNum = mPref.getString(mContext.getString(R.string.pref_user_phone_num_key), null);
            String password = mPref.getString(mContext.getString(R.string.pref_user_password_key), null);
            String type = mPref.getString(mContext.getString(R.string.pref_user_type), null);
            String title = mPref.getString(mContext.getString(R.string.pref_user_title), null);
            if (!TextUtils.isEmpty(phoneNum) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(type)) {
                info = new LoginData(phoneNum, password, type, title);
            }

            return info;
        }
    }

    /**
     * info must be non-null. A null field such as getTitle is written through putString with null,
     * which removes that key.
     */
    public void saveLoginInfo(LoginData info) {
        Log.d(TAG, "saveLoginInfo");
        synchronized (mPref) {
            mPref.edit().putString(mContext.getString(R.string.pref_user_phone_num_key), info.getPhoneNum())
                    .putString(mContext.getString(R.string.pref_user_password_key), info.getPassword())
                    .putString(mContext.getString(R.string.pref_user_type), info.getType())
                    .putString(mContext.getString(R.string.pref_user_title), info.getTitle())
                    .commit();
        }
    }

    /**
     * userVoipEntiy must be non-null, and its three fields go under literal keys that getVoip
     * reads back.
     */
    public void saveVoip(UserVoipEntiy userVoipEntiy){
        Log.d(TAG, "saveVoip");
        synchronized (mPref){
            mPref.edit().putString("pref_user_voip",userVoipEntiy.voip)
                    .putString("pref_user_vopwd",userVoipEntiy.voippw)
                    .putString("pref_user_nickname",userVoipEntiy.nickname)
                    .commit();
        }
    }
    /**
     * Never returns null, but each field is null when nothing was saved.
     */
    public UserVoipEntiy getVoip(){
        synchronized (mPref){
            UserVoipEntiy userVoipEntiy=new UserVoipEntiy();
            userVoipEntiy.voip=   mPref.getString("pref_user_voip", null);
            userVoipEntiy.voippw= mPref.getString("pref_user_vopwd", null);
            userVoipEntiy.nickname= mPref.getString("pref_user_nickname", null);
            return  userVoipEntiy;
        }
    }

    /**
     * Looks up the default preferences again instead of using mPref, and does so without the lock.
     * Returns null when either cookie string is empty, when the received time is missing and so
     * reads as -1, or when deserialization fails.
     */
    public SessionCookieData getWebServiceSessionInfo() {
        SessionCookieData data;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String sessionIdCookieStr = pref.getString(mContext.getString(R.string.pref_session_id_cookie), null);
        String csrfTokenCookieStr = pref.getString(mContext.getString(R.string.pref_csrf_token_cookie), null);
        long cookieRecvDatetime = pref.getLong(mContext.getString(R.string.pref_cookie_received_datetime), -1);
        String uriStr = pref.getString(mContext.getString(R.string.pref_cookie_uri), null);

        if (TextUtils.isEmpty(sessionIdCookieStr) || TextUtils.isEmpty(csrfTokenCookieStr) || cookieRecvDatetime == -1) {
            data = null;
        } else {
            SerializableCookie sessionIdCookie;
            SerializableCookie csrfTokenCookie;
            URI uri;

            try {
                sessionIdCookie = (SerializableCookie) ObjectStringSerializeUtil.fromString(sessionIdCookieStr);
                csrfTokenCookie = (SerializableCookie) ObjectStringSerializeUtil.fromString(csrfTokenCookieStr);
                uri = (URI) ObjectStringSerializeUtil.fromString(uriStr);
            } catch (IOException e) {
                Log.e(TAG, "deserialize exception", e);
                return null;
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "deserialize exception", e);
                return null;
            }

            Calendar cl = Calendar.getInstance();
            // The stored epoch milliseconds are turned back into the Date that sessionExpired
            // counts from.
            cl.setTimeInMillis(cookieRecvDatetime);
            Date recvTime = cl.getTime();
            // The stored SerializableCookie wrappers are unwrapped to the cookies
            // SessionCookieData holds.
            data = new SessionCookieData(uri, sessionIdCookie.getCookie(), csrfTokenCookie.getCookie(), recvTime);
        }
        return data;
    }
    /**
     * Clears every key in the default preferences, including check-in entries and any key this
     * class does not manage.
     */
    public void cleanAll() {
        synchronized (mPref) {
            mPref.edit().clear().commit();
        }
    }
    /**
     * sessionData and both of its cookies must be non-null, because the log lines read their max
     * age. All three values are serialized before the lock, so a serialization failure returns
     * before anything is written and leaves the four keys as they were.
     */
    public void saveWebServiceSessionInfo(SessionCookieData sessionData) {
        Log.d(TAG, "saveSessionCookie: session id cookie maxAge=" + sessionData.getSessionIdCookie().getMaxAge());
        Log.d(TAG, "csrf cookie maxAge=" + sessionData.getCsrfTokenCookie().getMaxAge());
        String sessionIdTxt;
        String csrfTokenTxt;
        String uriTxt;
        try {
            sessionIdTxt = ObjectStringSerializeUtil.toString(new SerializableCookie(sessionData.getSessionIdCookie()));
            csrfTokenTxt = ObjectStringSerializeUtil.toString(new SerializableCookie(sessionData.getCsrfTokenCookie()));
            uriTxt = ObjectStringSerializeUtil.toString(sessionData.getUri());
        } catch (IOException e) {
            Log.e(TAG, "save session cookie error", e);
            return;
        }
        // Stored as epoch milliseconds; getWebServiceSessionInfo treats a missing value, read as
        // -1, as no session.
        long cookieReceivedDatetime = sessionData.getRecvTime().getTime();
        synchronized (mPref) {
            mPref.edit().putString(mContext.getString(R.string.pref_session_id_cookie), sessionIdTxt)
                    .putString(mContext.getString(R.string.pref_csrf_token_cookie), csrfTokenTxt)
                    .putString(mContext.getString(R.string.pref_cookie_uri), uriTxt)
                    .putLong(mContext.getString(R.string.pref_cookie_received_datetime), cookieReceivedDatetime)
                    .commit();
        }
    }

    /**
     * After this, getAppUpgradeInfo returns null until new info is saved.
     */
    public void cleanAppUpgradeInfo() {
        synchronized (mPref) {
            mPref.edit()
                    .remove(mContext.getString(R.string.pref_app_upgrade_url))
                    .remove(mContext.getString(R.string.pref_app_upgrade_version_code))
                    .commit();
        }
    }

    public void saveAppUpgradeInfo(AppUpgradeInfo info) {
        synchronized (mPref) {
            mPref.edit()
                    .putString(mContext.getString(R.string.pref_app_upgrade_url), info.getUrl())
                    .putInt(mContext.getString(R.string.pref_app_upgrade_version_code), info.getVersionCode())
                    .commit();
        }
    }

    /**
     * Returns null when no URL is stored; a missing version code reads as 0.
     */
    public AppUpgradeInfo getAppUpgradeInfo() {
        AppUpgradeInfo info = null;
        synchronized (mPref) {
            String url = mPref.getString(mContext.getString(R.string.pref_app_upgrade_url), null);
            int versionCode = mPref.getInt(mContext.getString(R.string.pref_app_upgrade_version_code), 0);

            if (!TextUtils.isEmpty(url)) {
                info = new AppUpgradeInfo(url, versionCode);
            }

            return info;
        }
    }

    public void saveteaOutTime(String todayTime) {
        synchronized (mPref) {
            // Uses the literal key "TeacherOutTime" rather than a resource key.
            mPref.edit().putString( "TeacherOutTime", todayTime).commit();
        }

    }
    public String getteaOutTime(){
        synchronized (mPref){
            String today= mPref.getString("TeacherOutTime", null);
            // An empty stored string is reported as null, so callers check for null only.
            if( TextUtils.isEmpty(today)){
                today=null;
            }
            return  today;
        }
    }
    //保存家长签到信息
    public void saveParentQianDao(String key,String pqd){
        // Caller-supplied keys share the namespace of every other preference, so a key equal to a
        // resource key overwrites that entry.
        synchronized (mPref){
            mPref.edit().putString(key,pqd).commit();
        }
    }
    public String getParentQianDao(String key){
        synchronized (mPref){
            String p_qd = mPref.getString(key, null);
            // An empty or missing value comes back as null.
            if( TextUtils.isEmpty(p_qd)){
                p_qd=null;
            }
            return p_qd;
        }
    }
    //保存老师签到信息
    public void saveTeacherQianDao(String key,String tqd){
        // Same pattern as saveParentQianDao, under the caller's key.
        synchronized (mPref){
            mPref.edit().putString(key,tqd).commit();
        }
    }
    public String getTeacherQianDao(String key){
        synchronized (mPref){
            String t_qd = mPref.getString(key, null);
            // An empty or missing value comes back as null.
            if( TextUtils.isEmpty(t_qd)){
                t_qd=null;
            }
            return t_qd;
        }
    }
    //保存老师签退信息
    public void saveTeacherGoHome(String key,String tgh){
        // Same pattern as the check-in savers, under the caller's key.
        synchronized (mPref){
            mPref.edit().putString(key,tgh).commit();
        }
    }
    public String getTeacherGoHome(String key){
        synchronized (mPref){
            String t_gh = mPref.getString(key, null);
            // An empty or missing value comes back as null.
            if( TextUtils.isEmpty(t_gh)){
                t_gh=null;
            }
            return t_gh;
        }
    }
}
