/*
 * Keeps one process-wide copy of the login fields and the session cookie state, with each cookie
 * and the URI held as text. saveSessionCookie turns a SessionCookieData into those strings through
 * ObjectStringSerializeUtil and stores its receive time as epoch milliseconds.
 * getSessionCookieData turns them back into a SessionCookieData, and isLoggedOn counts any
 * non-null result as logged in. cleanSessionInfo and cleanAllUserInfo set the fields to null,
 * after which getSessionCookieData returns null. The methods here that read or write the cookie
 * and login fields are synchronized on the single instance that getInstance hands out.
 */
package com.bribenor.kindergarten.utils.command;

import android.util.Log;

import com.bribenor.kindergarten.utils.ObjectStringSerializeUtil;
import com.bribenor.kindergarten.utils.SerializableCookie;

import java.io.IOException;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;

public class SessionManager {
    /**
     * Log tag made of the fully qualified class name in square brackets.
     */
    private static final String TAG = "[" + SessionManager.class.getName() + "]";

    // broadcast intent
    public static final String INTENT_ACTION_NOTIFY_LOGIN_RESULT = "bieneye.intent.action.NOTIFY_LOGIN_RESULT";
    public static final String INTENT_ACTION_REQUEST_LOGIN = "bieneye.intent.action.REQUEST_LOGIN";

    private boolean mNetworkReachable;

    public boolean isNetworkReachable() {

        return mNetworkReachable;
    }

    private static SessionManager instance;

    public static final String DEVICE_TYPE_HANDSET = "H";
    public static final String DEVICE_TYPE_TABLET = "T";

    // 是否已经主动退出
    private static boolean sExited = false;


    /**
     * Creates the instance lazily on first call; the method is synchronized on the class, so two
     * threads calling it at once still end up with one instance.
     */
    public static final synchronized SessionManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new SessionManager();
            return instance;
        }
    }


    // 登录信息
    String login_info_user_code;
    String login_info_user_passwd;
    String login_info_country_code;
    String login_info_is_family_admin;
    String login_info_phone_num;

    // session cookie
    String session_id_cookie;
    String session_csrf_token_cookie;
    /**
     * Boxed so that null can mean no receive time; getSessionCookieData turns null into -1 and
     * then treats the session as absent.
     */
    Long session_cookie_recv_datetime;
    String session_cookie_uri;

 
    /**
     * Both calls take the lock on the same object, which this thread already holds, so they run
     * without blocking.
     */
    public synchronized void cleanAllUserInfo() {
        cleanSessionInfo();
        cleanLoginInfo();
    }

    private synchronized void cleanLoginInfo() {
        login_info_user_code = null;
        login_info_user_passwd = null;
        login_info_country_code = null;
        login_info_is_family_admin = null;
        login_info_phone_num = null;
    }

    public synchronized void cleanSessionInfo() {
        Log.d(TAG, "clean session info");
        session_id_cookie = null;
        session_csrf_token_cookie = null;
        session_cookie_recv_datetime = null;
        session_cookie_uri = null;
    }

  
 
    /**
     * Both null and "" count as empty.
     */
    private boolean isEmptyString(String a) {
        return a == null || a.length() == 0;
    }


    /**
     * Returns null when either cookie string is empty, when no receive time is stored, or when
     * decoding throws; otherwise it rebuilds both cookies, the URI and the receive time into a new
     * SessionCookieData.
     */
    public synchronized SessionCookieData getSessionCookieData() {
        SessionCookieData data = null;

        String sessionIdCookieStr = session_id_cookie;
        String csrfTokenCookieStr = session_csrf_token_cookie;
        long cookieRecvDatetime; // timestamp
        if (session_cookie_recv_datetime != null) {
            cookieRecvDatetime = session_cookie_recv_datetime.longValue();
        } else {
            // -1 marks a missing time for the check below, so a stored value of exactly -1 also
            // reads as no session.
            cookieRecvDatetime = -1L;
        }
        String uriStr = session_cookie_uri;


        // All three must be present; for example, a stored session id with a null CSRF token still
        // returns null.
        if (isEmptyString(sessionIdCookieStr) || isEmptyString(csrfTokenCookieStr) || cookieRecvDatetime == -1L) {
            // has no cookie info saved
            return data;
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
                return data;
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "deserialize exception", e);
                return data;
            }

            // Turns the stored epoch milliseconds back into a Date; for example, 0 becomes the
            // 1970-01-01 UTC epoch.
            Calendar cl = Calendar.getInstance();
            cl.setTimeInMillis(cookieRecvDatetime);
            Date recvTime = cl.getTime();

            data = new SessionCookieData(
                    uri,
                    sessionIdCookie.getCookie(),
                    csrfTokenCookie.getCookie(),
                    recvTime
            );

            return data;
        }
    }

    /**
     * Only checks that the stored cookies exist and decode; neither cookie maxAge nor the receive
     * time is compared with the current time.
     */
    public boolean isLoggedOn() {
        SessionCookieData sd = getSessionCookieData();
        return sd != null;
    }

    public synchronized void saveSessionCookie(SessionCookieData sessionData) {

        // These calls dereference sessionData and both cookies, so a null one throws
        // NullPointerException before anything is stored.
        Log.d(TAG, "saveSessionCookie: session id cookie maxAge=" + sessionData.getSessionIdCookie().getMaxAge());
        Log.d(TAG, "csrf cookie maxAge=" + sessionData.getCsrfTokenCookie().getMaxAge());

        String sessionIdTxt;
        String csrfTokenTxt;
        String uriTxt;
        try {
            // Each cookie is wrapped in SerializableCookie before being encoded as text;
            // getSessionCookieData reverses this with getCookie.
            sessionIdTxt = ObjectStringSerializeUtil.toString(new SerializableCookie(sessionData.getSessionIdCookie()));
            csrfTokenTxt = ObjectStringSerializeUtil.toString(new SerializableCookie(sessionData.getCsrfTokenCookie()));
            uriTxt = ObjectStringSerializeUtil.toString(sessionData.getUri());
        } catch (IOException e) {
            Log.e(TAG, "save session cookie error", e);
            // An encoding failure returns early and leaves the previously saved session untouched.
            return;
        }

        long cookieRecvDatetime = sessionData.getRecvTime().getTime();

        // The fields are assigned only after all three encodings have succeeded, so a failure
        // never leaves old and new values mixed.
        session_id_cookie = sessionIdTxt;
        session_csrf_token_cookie = csrfTokenTxt;
        session_cookie_recv_datetime = cookieRecvDatetime;
        session_cookie_uri = uriTxt;
    }
}
