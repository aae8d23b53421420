/*
 * Holds the session-id and CSRF cookies for a URI together with the time they were received.
 * sessionExpired adds the session cookie's max age, in seconds and narrowed to int, to recvTime
 * and reports expiry when that moment is not after now. For example, cookies received at 10:00
 * with a max age of 3600 stay live until 11:00 and count as expired from exactly 11:00 on.
 * recvTime and sessionIdCookie must be non-null when it is called.
 */
package com.bribenor.kindergarten.utils;

import android.util.Log;

import java.net.URI;
import java.util.Calendar;
import java.util.Date;

public class SessionCookieData {
    private static final String TAG = "[" + SessionCookieData.class.getName() + "]";
    private URI uri;
    private SimpleCookie sessionIdCookie;
    private SimpleCookie csrfTokenCookie;
    private Date recvTime;

    public URI getUri() {
        return uri;
    }

    public SimpleCookie getSessionIdCookie() {
        return sessionIdCookie;
    }

    public SimpleCookie getCsrfTokenCookie() {
        return csrfTokenCookie;
    }

    public Date getRecvTime() {
        return recvTime;
    }

    public SessionCookieData(URI uri,
                             SimpleCookie sessionIdCookie,
                             SimpleCookie csrfTokenCookie,
                             Date recvTime) {
        this.uri = uri;
        this.sessionIdCookie = sessionIdCookie;
        this.csrfTokenCookie = csrfTokenCookie;
        this.recvTime = recvTime;
    }

    public boolean sessionExpired() {
        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(recvTime.getTime());

        Log.d(TAG, "recv time= " + recvTime);
        Log.d(TAG, "max age = " + sessionIdCookie.getMaxAge());
        long maxAge = sessionIdCookie.getMaxAge();
        cl.add(Calendar.SECOND, (int) maxAge);

        return !cl.getTime().after(new Date());
    }
}
